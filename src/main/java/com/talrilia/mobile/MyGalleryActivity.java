/*
 * Shows images passed in through the starting intent as swipeable full-screen pages, each titled
 * with its position. It either saves the current image into the SD card image folder or, in edit
 * mode, deletes it and hands the remaining list back to the caller. Init reads the extras, builds
 * one ImageView per list entry and binds the ViewPager. Each page selection updates myViewPosition
 * and calls Update, which sets the title and loads only the selected image. myImgList and
 * myViewList stay index-aligned, and GoBack is the single exit that sets a result in edit mode.
 */
package com.talrilia.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyGalleryActivity extends AppCompatActivity
{//====================MyGalleryActivity==========

    //定义组件变量
    private TextView myTitleTxt;
    private ImageView mySaveBtn;
    private ImageView myDeleteBtn;
    private ViewPager myViewPager;

    //定义变量
    private List<View> myViewList = new ArrayList<>();
    /**
     * Reports every page as changed on notifyDataSetChanged, so deletes re-create all pages from
     * myViewList.
     */
    private PagerAdapter myAdapter;
    /**
     * Entries are read by key: 'imgUrl' for network images and 'filePath' for local ones. Entry i
     * belongs to the view at index i of myViewList, so both lists must always be changed together.
     */
    private List<Map<String, Object>> myImgList;
    private String myImgLoadType;//加载类型：byUrl-网络图片;其他-本地图片
    private String myViewMode;//mode类型：default-image cant be deleted;edit-image can be deleted.
    /**
     * Zero-based index of the page on screen. onPageSelected keeps it current, and Update, save
     * and delete all read it; for example, index 2 is shown in the title as 3/n.
     */
    private int myViewPosition;//position of the item selected.

    //删除对话框
    private AlertDialog myDeleteADialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {//加载
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_gallery);
        this.Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {//菜单创建
        getMenuInflater().inflate(R.menu.my_gallery, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {//菜单点击
        int id=item.getItemId();
        if (id == R.id.action_settings)
        {//设置
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {//暂停
        super.onPause();
        //清除缓存
        MyApplication myApp=new MyApplication();
        // Clears the image loader's memory cache each time the screen leaves the foreground.
        myApp.ClearImageLoaderMemoryCache();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {//返回键点击
        boolean isTrue=false;
        // Only the first back key event (repeat count 0) runs GoBack, so edit-mode results are set
        // before finishing. Held-down repeats and all other keys go to the default handling.
        if(event.getRepeatCount()==0 && keyCode==KeyEvent.KEYCODE_BACK)
        {//单击->返回
            isTrue=true;
            this.GoBack();
        }
        else
        {//其他->默认处理
            isTrue=super.onKeyDown(keyCode, event);
        }
        return isTrue;
    }

    //==========组件事件==========

    public void btnGoBack_click(View v)
    {//点击返回按钮
        this.GoBack();
    }

    public void btnSave_click(View v)
    {//保存
        MyValidate myValidate=new MyValidate();
        // When IsCanShortClick returns false, the tap does nothing.
        if(myValidate.IsCanShortClick())
        {//短时间按钮轻触锁
            File imgFile;
            // The source file depends on the load type: a network image uses the file
            // MyApplication.ImageFile gives for its URL, and a local image uses its stored path.
            if(myImgLoadType.equals("byUrl"))
            {//网络图片
                MyApplication myApp=new MyApplication();//文件
                imgFile=myApp.ImageFile(myImgList.get(myViewPosition).get("imgUrl").toString());
            }
            else
            {//本地图片
                imgFile=new File(myImgList.get(myViewPosition).get("filePath").toString());
            }
            if(imgFile.exists())
            {
                // The destination name comes from MyFunctions.ImgName applied to the entry's
                // 'imgUrl' value, inside MyApp.mySDCardImgFolderPath. An existing file with that
                // name is never overwritten.
                File imgFileNew=new File(MyApp.mySDCardImgFolderPath+"/"+new MyFunctions().ImgName(myImgList.get(myViewPosition).get("imgUrl").toString()));
                if(!imgFileNew.exists())
                {
                    new MyFunctions().CopyFile(imgFile,imgFileNew);
                    // After the copy, a scan broadcast is sent for the new path so the media store
                    // can pick up the saved image.
                    new MyFunctions().SendScanFileBroadcast(this,imgFileNew.getAbsolutePath());
                    new MyMsg().ShowMessage(this, "保存成功", false);
                }
                else
                {
                    new MyMsg().ShowMessage(this, "图片已存在", false);
                }
            }
            else
            {
                new MyMsg().ShowMessage(this, "保存失败", false);
            }
        }
    }

    public void btnDelete_click(View v)
    {//删除

        MyValidate myValidate=new MyValidate();
        if(myValidate.IsCanShortClick())
        {//短时间按钮轻触锁
            // The dialog is built once and reused. Its listener reads myViewPosition when
            // confirmed, so it removes whichever page is showing at that moment.
            if(myDeleteADialog==null)
            {
                myDeleteADialog=new AlertDialog.Builder(this)
                    .setTitle("删除")
                    .setMessage("确定要删除此图片么？")
                    .setPositiveButton("确定",
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface,int which)
                            {//确定
                                // Both lists are removed from at the same index to keep them
                                // aligned. If the last image goes, GoBack returns the now empty
                                // list, because the delete button is shown only outside default
                                // mode.
                                myImgList.remove(myViewPosition);
                                myViewList.remove(myViewPosition);
                                if(myViewList.isEmpty())
                                {//无图
                                    GoBack();
                                }
                                else
                                {//有图
                                    // Update then refreshes the title count; for example, deleting
                                    // one of 5 images shows a total of 4.
                                    myAdapter.notifyDataSetChanged();
                                    Update();
                                }
                            }
                        }
                    )
                    .setNegativeButton("取消",null)
                    .create();
            }
            myDeleteADialog.show();
        }
    }

    //==========Functions==========

    private void Init()
    {//初始化
        // The extras must hold imgLoadType, sMap, viewMode and viewPosition. The 'imgs' entry of
        // the SerializableMap is cast to the image list without any check.
        this.myAdapter =new MyAdapter();

        //获取参数
        Bundle extras=this.getIntent().getExtras();

        this.myImgLoadType=extras.getString("imgLoadType");
        this.myImgList=(List<Map<String, Object>>)((SerializableMap)extras.getSerializable("sMap")).GetMap().get("imgs");
        this.myViewMode=extras.getString("viewMode");
        this.myViewPosition=extras.getInt("viewPosition");

        //创建图片视图
        ImageView imgView;
        // One ImageView is created per image and filled only when Update selects it. The pager
        // adds and removes these same instances instead of creating new ones.
        for(int i=0;i<this.myImgList.size();i++)
        {
            imgView =new ImageView(this);
            imgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);//设置图片填充方式为居中适应
            this.myViewList.add(imgView);
        }

        //初始化组件
        this.myTitleTxt=(TextView)this.findViewById(R.id.my$gallery_title);
        this.mySaveBtn=(ImageView)this.findViewById(R.id.my$gallery_save_btn);
        this.myDeleteBtn=(ImageView)this.findViewById(R.id.my$gallery_delete_btn);
        this.myViewPager=(ViewPager)this.findViewById(R.id.my$gallery_viewpager);

        // Any mode other than 'default' shows the delete button instead of the save button.
        if(this.myViewMode.equals("default"))
        {//默认
            this.mySaveBtn.setVisibility(View.VISIBLE);
        }
        else
        {//编辑
            this.myDeleteBtn.setVisibility(View.VISIBLE);
        }

        //绑定viewpager适配器
        this.myViewPager.setAdapter(this.myAdapter);
        this.myViewPager.setOnPageChangeListener(new MyPageChangeListener());
        // A non-zero position fires onPageSelected, which loads that page's image.
        this.myViewPager.setCurrentItem(this.myViewPosition);
        if(this.myViewPosition==0)
        {//首项不会触发页面选中事件，需手动加载
            this.Update();
        }
    }

    private void Update()
    {//设置标题、加载图片
        // The title shows the one-based position over the total; for example, position 0 of 4
        // images gives 1/4.
        this.myTitleTxt.setText(String.valueOf(this.myViewPosition+1)+"/"+this.myViewList.size());
        if(myImgLoadType.equals("byUrl"))
        {//网络图片
            MyApplication myApp=new MyApplication();
            // Only the selected page is loaded, and it is loaded again each time that page becomes
            // selected.
            myApp.LoadImage(
                (ImageView)this.myViewList.get(this.myViewPosition)
                ,myImgList.get(this.myViewPosition).get("imgUrl").toString()
                ,-1
                ,"big"
                ,null
            );
        }
        else
        {//本地图片
            MyApplication myApp=new MyApplication();
            myApp.LoadImage(
                (ImageView)this.myViewList.get(this.myViewPosition)
                , new File(myImgList.get(this.myViewPosition).get("filePath").toString())
                ,-1
                ,null
            );
        }
    }

    private void GoBack()
    {//返回
        // The possibly shortened list is wrapped under 'imgs' with resultPage 'gallery' and result
        // code 200, in the same shape Init reads. In default mode the screen finishes without
        // setting a result.
        if(this.myViewMode.equals("edit"))
        {//编辑模式返回图片列表
            SerializableMap sMap=new SerializableMap();
            sMap.SetMap("imgs",this.myImgList);
            Bundle bundle=new Bundle();
            bundle.putString("resultPage","gallery");
            bundle.putSerializable("sMap",sMap);
            Intent result=new Intent();
            result.putExtras(bundle);
            this.setResult(200,result);
        }
        this.finish();
    }

    //==========Classes==========

    private class MyAdapter extends PagerAdapter
    {//自定义适配器

        @Override
        public int getCount()
        {
            return myViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Pages are keyed by the view itself, because instantiateItem returns that view.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position)
        {
            ((ViewPager) container).addView(myViewList.get(position));
            return myViewList.get(position);
        }

        /**
         * Removes the same view instance that instantiateItem added. The instance stays in
         * myViewList for reuse.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {//移除该页自己的item
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getItemPosition (Object object)
        {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // which is needed after a delete shifts the indexes.
            return POSITION_NONE;
        }
    }

    private class MyPageChangeListener implements ViewPager.OnPageChangeListener
    {//自定义滑动事件

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {//显示数值
            // Keeps myViewPosition in step with the swipe, so the title, save and delete act on
            // the visible page.
            myViewPosition=position;
            Update();
        }
    }
}
