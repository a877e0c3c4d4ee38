/*
 * A first-run guide that pages through images from the app_guide_imgs assets folder, with one
 * non-clickable radio button per page serving as the page indicator. Init reads the "newAppData"
 * string and a recommendation map from the launching intent, picks a random base for the radio
 * button ids, and calls BindViewData to build the pages. MyPageChangeListener keeps the checked
 * radio button in step with the current page. btnEnter_click records that first start-up is over
 * and forwards the same extras to the recommendation screen or the news home.
 */
package com.talrilia.mobile;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyDB;
import com.talrilia.functions.SerializableMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppGuideActivity extends AppCompatActivity
{
    /**
     * Read from the incoming intent and passed on unchanged to the next activity.
     */
    private String myNewAppData;
    private PagerAdapter myAdapter;
    private ViewPager myViewPager;
    private RadioGroup myRadioGroup;
    private List<View> myViewList;
    /**
     * Each radio button's id is myBaseValue plus its page index, so with a base of 4321, page 2
     * uses id 4323.
     */
    private int myBaseValue;
    /**
     * btnEnter_click opens AppRecommendActivity only when this map is non-null, and opens
     * NewsHomeActivity otherwise.
     */
    private Map<String, Object> myRecommendDataMap;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_guide);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.app_guide, menu);
        return false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Only the first Back press (repeat count 0) is swallowed, so the guide can be left only
     * through btnEnter_click. Other keys and repeated events get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        //屏蔽返回键，并且不往下继续传递
        if (event.getRepeatCount() == 0)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    //立即体验 - 点击事件
    public void btnEnter_click(View view)
    {
        //将首次启动标识更新为false
        SQLiteDatabase db = new MyDB(this).getWritableDatabase();
        ContentValues cvConfig = new ContentValues();
        cvConfig.put("isFirstStartUp", "false");
        db.update(MyApp.myDBName, cvConfig, "_id=1", null);
        db.close();

        //有推荐数据时转至运营推荐页，否则转至新闻首页
        SerializableMap sRecommendDataMap = new SerializableMap();
        sRecommendDataMap.SetMap(myRecommendDataMap);
        Bundle bundle = new Bundle();
        bundle.putString("newAppData", myNewAppData);
        bundle.putSerializable("sRecommendDataMap", sRecommendDataMap);
        Intent intent;
        if (myRecommendDataMap != null)
        {
            intent = new Intent(this, AppRecommendActivity.class);
        }
        else
        {
            intent = new Intent(this, NewsHomeActivity.class);
        }
        intent.putExtras(bundle);
        // Finishing before starting the next screen removes the guide from the back stack, so Back
        // on that screen does not return here.
        this.finish();
        startActivity(intent);
    }

    private void Init()
    {
        Bundle myBundle = this.getIntent().getExtras();
        myNewAppData = myBundle.getString("newAppData");
        myRecommendDataMap = ((SerializableMap) myBundle.getSerializable("sRecommendDataMap")).GetMap();
        //初始化声明
        myAdapter = new MyAdapter();
        myViewPager = (ViewPager) findViewById(R.id.app$guide_viewpager);
        myRadioGroup = (RadioGroup) findViewById(R.id.app$guide_radiogroup);
        myViewList = new ArrayList<>();
        //生成一个1000-9999之间的随机数，用于设置单选按钮id
        myBaseValue = new Random().nextInt(9999) % 9000 + 1000;
        BindViewData();
    }
    private void BindViewData()
    {
        try
        {
            String[] fileNames = getAssets().list("app_guide_imgs");
            // The number of files in the folder sets the page count, but each page opens
            // wstx_app_guide_img1.png, img2.png and so on by number. The folder must therefore
            // hold exactly that numbered series. A failed open throws an IOException that skips
            // the remaining pages and the adapter setup.
            for (int i = 0; i < fileNames.length; i++)
            {
                //设置单选按钮的布局
                RadioGroup.LayoutParams rb_rg = new RadioGroup.LayoutParams(new MyApp().DPConvertToPX(this, 8), new MyApp().DPConvertToPX(this, 8));
                rb_rg.setMargins(new MyApp().DPConvertToPX(this, 4), 0, new MyApp().DPConvertToPX(this, 4), 0);
                RadioButton rb = new RadioButton(this);
                rb.setId(myBaseValue + i);
                rb.setLayoutParams(rb_rg);
                rb.setButtonDrawable(android.R.color.transparent);
                rb.setBackgroundResource(R.drawable.wstx_selector_radiobutton_white);
                // The dots only show the current page; tapping them does not change it.
                rb.setClickable(false);
                myRadioGroup.addView(rb);

                //添加viewpager下的图片显示
                View item_view = new View(this);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                item_view.setLayoutParams(lp);
                InputStream is = getAssets().open("app_guide_imgs/" + "wstx_app_guide_img" + (i + 1) + ".png");
                Bitmap original;
                try
                {
                    original = BitmapFactory.decodeStream(is);
                }
                finally
                {
                    is.close();
                }
                // The decoded bitmap becomes the page's background, so it stretches to fill the
                // full-size view.
                item_view.setBackgroundDrawable(new BitmapDrawable(original));
                //将图片层，加入图片集中
                myViewList.add(item_view);
            }
            //设置第一项被选中
            myRadioGroup.check(myBaseValue);

            //设置适配器及翻页监听器
            myViewPager.setAdapter(myAdapter);
            myViewPager.setOnPageChangeListener(new MyPageChangeListener());
            myViewPager.setCurrentItem(0);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private class MyAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            // One page for each image view built in BindViewData.
            return myViewList.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
        @Override
        public Object instantiateItem(View container, int position)
        {
            ((ViewPager) container).addView(myViewList.get(position));
            return myViewList.get(position);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            ((ViewPager) container).removeView(myViewList.get(position));
        }
    }
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrollStateChanged(int state) { }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        @Override
        public void onPageSelected(int position)
        {
            // Page index plus myBaseValue is the id that BindViewData gave the matching dot.
            myRadioGroup.check(myBaseValue + position);
        }
    }
}
