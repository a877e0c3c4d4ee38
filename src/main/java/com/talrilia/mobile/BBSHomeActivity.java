/*
 * Runs the forum home screen as six swipeable pages in a ViewPager, each backed by a page object
 * built once in Init and kept for the activity's life: two special pages, three post pages and one
 * plate page. myViewPosition keeps the tab labels and the pager in step. A tab click either moves
 * to its page or, if that page is already shown, refreshes it. Selecting a page recolours the
 * tabs, clears the image-loader memory cache and resumes that page's object, while swipe offsets
 * move the scroll tab indicator.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrilia.app.MyApplication;
import com.talrilia.bbs.MyBBSHomePlatePage;
import com.talrilia.bbs.MyBBSHomePostPage;
import com.talrilia.bbs.MyBBSHomeSpecialPage;
import com.talrilia.functions.MyValidate;
import com.talrilia.widgets.MyNavigationBar;
import com.talrilia.widgets.MyScrollTabView;

import java.util.ArrayList;
import java.util.List;

public class BBSHomeActivity extends AppCompatActivity {

    private MyNavigationBar myNavigationBar;
    private TextView myWelfareBtn, myRecommendBtn, myHotBtn, myNewBtn, myEssenceBtn, myPlateBtn;
    private MyScrollTabView myScrollTabView;
    private ViewPager myViewPager;
    /**
     * Pager index of the page now shown, 0 to 5 in myViewList order. It starts at 0 to match the
     * pager's first page, which Init resumes itself.
     */
    private int myViewPosition = 0;
    /**
     * Page views in pager order. The adapter adds and removes these same instances, so a page's
     * view is reused rather than rebuilt when the pager drops and re-adds it.
     */
    private List<View> myViewList = new ArrayList<>();

    /**
     * Held as Object and cast back by MySpecialPage and MyPostPage. Special indices 0 and 1 are
     * pager positions 0 and 1, and post indices 0 to 2 are pager positions 2 to 4.
     */
    private List<Object> mySpecialPageList = new ArrayList<>();
    private List<Object> myPostPageList = new ArrayList<>();
    private MyBBSHomePlatePage myPlatePage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbs_home);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false tells Android not to display this options menu even though it was
        // inflated.
        getMenuInflater().inflate(R.menu.bbs_home, menu);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // myNavigationBar is created in Init during onCreate. Each return to the foreground marks
        // "bbs" as the selected navigation entry again.
        if(myNavigationBar != null)
            myNavigationBar.BtnClick("bbs");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The image-loader memory cache is also cleared on every page change in onPageSelected.
        new MyApplication().ClearImageLoaderMemoryCache();
    }

    public void btnWelfare_click(View v) {
        // Every click handler is gated by IsCanShortClick, and a click the gate refuses does
        // nothing.
        if (new MyValidate().IsCanShortClick()) {
            // A click on the tab already shown refreshes that page. Otherwise setCurrentItem leads
            // to onPageSelected, which recolours the tabs and resumes the new page.
            if (myViewPosition == 0)
                MySpecialPage(0).Refresh();
            else
                myViewPager.setCurrentItem(0);
        }
    }

    public void btnRecommend_click(View v) {
        if (new MyValidate().IsCanShortClick()) {
            if (myViewPosition == 1)
                MySpecialPage(1).Refresh();
            else
                myViewPager.setCurrentItem(1);
        }
    }

    public void btnHot_click(View v) {
        if (new MyValidate().IsCanShortClick()) {
            // Post pages are indexed by pager position minus 2, so Hot at position 2 is post page
            // 0.
            if (myViewPosition == 2)
                MyPostPage(0).Refresh();
            else
                myViewPager.setCurrentItem(2);
        }
    }

    public void btnNew_click(View v) {
        if (new MyValidate().IsCanShortClick()) {
            if (myViewPosition == 3)
                MyPostPage(1).Refresh();
            else
                myViewPager.setCurrentItem(3);
        }
    }

    public void btnEssence_click(View v) {
        if (new MyValidate().IsCanShortClick()) {
            if (myViewPosition == 4)
                MyPostPage(2).Refresh();
            else
                myViewPager.setCurrentItem(4);
        }
    }

    public void btnPlate_click(View v) {
        if (new MyValidate().IsCanShortClick()) {
            if (myViewPosition == 5)
                myPlatePage.Refresh();
            else
                myViewPager.setCurrentItem(5);
        }
    }

    public void btnSearch_click(View v) {
        if (new MyValidate().IsCanShortClick()) {
            Bundle bundle = new Bundle();
            // An empty plateId with sourcePage "home" opens the search screen without a plate.
            bundle.putString("plateId", "");
            bundle.putString("sourcePage", "home");
            Intent intent = new Intent(this, BBSSearchActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @SuppressLint("InflateParams")
    private void Init() {
        myNavigationBar = new MyNavigationBar(this, "bbs");

        myWelfareBtn = (TextView) findViewById(R.id.bbs$home_welfare_txt);
        myRecommendBtn = (TextView) findViewById(R.id.bbs$home_recommend_txt);
        myHotBtn = (TextView) findViewById(R.id.bbs$home_hot_txt);
        myNewBtn = (TextView) findViewById(R.id.bbs$home_new_txt);
        myEssenceBtn = (TextView) findViewById(R.id.bbs$home_essence_txt);
        myPlateBtn = (TextView) findViewById(R.id.bbs$home_plate_txt);
        myScrollTabView = (MyScrollTabView) findViewById(R.id.bbs$home_scrolltabview);
        myViewPager = (ViewPager) findViewById(R.id.bbs$home_viewpager);

        int nTabCount = 7;
        // The scroll tab view gets the tab count and red for both colour arguments.
        myScrollTabView.Init(nTabCount, getResources().getColor(R.color.red), getResources().getColor(R.color.red));

        // Each layout is inflated with no parent because the pager attaches it later in
        // instantiateItem. The shared layouts are inflated once per page, so every page object
        // owns a separate view tree.
        RelativeLayout welfareLayout = (RelativeLayout) LayoutInflater.from(BBSHomeActivity.this).inflate(R.layout.wstx_bbs_home_special_page, null);
        RelativeLayout recommendLayout = (RelativeLayout) LayoutInflater.from(BBSHomeActivity.this).inflate(R.layout.wstx_bbs_home_special_page, null);
        RelativeLayout hotLayout = (RelativeLayout) LayoutInflater.from(BBSHomeActivity.this).inflate(R.layout.wstx_bbs_home_post_page, null);
        RelativeLayout newLayout = (RelativeLayout) LayoutInflater.from(BBSHomeActivity.this).inflate(R.layout.wstx_bbs_home_post_page, null);
        RelativeLayout essenceLayout = (RelativeLayout) LayoutInflater.from(BBSHomeActivity.this).inflate(R.layout.wstx_bbs_home_post_page, null);
        RelativeLayout plateLayout = (RelativeLayout) LayoutInflater.from(BBSHomeActivity.this).inflate(R.layout.wstx_bbs_home_plate_page, null);

        myViewList.add(welfareLayout);
        myViewList.add(recommendLayout);
        myViewList.add(hotLayout);
        myViewList.add(newLayout);
        myViewList.add(essenceLayout);
        myViewList.add(plateLayout);

        // Each page object is bound to the layout at its own pager position, so the order of these
        // lists must match myViewList.
        mySpecialPageList.add(new MyBBSHomeSpecialPage(this, welfareLayout, "welfare"));
        mySpecialPageList.add(new MyBBSHomeSpecialPage(this, recommendLayout, "recommend"));

        myPostPageList.add(new MyBBSHomePostPage(this, hotLayout, "hot"));
        myPostPageList.add(new MyBBSHomePostPage(this, newLayout, "new"));
        myPostPageList.add(new MyBBSHomePostPage(this, essenceLayout, "essence"));

        myPlatePage = new MyBBSHomePlatePage(this, plateLayout);

        myViewPager.setAdapter(new ViewPagerAdapter());
        myViewPager.addOnPageChangeListener(new ViewPagerPageChangeListener());

        // Page 0 is resumed here directly, because the pager opens on it without this code
        // switching to it.
        MySpecialPage(0).Resume();
    }

    /**
     * Turns the previous tab black before storing the new position, then turns the new tab red.
     * Storing first would leave the old tab red. For example, going from 1 to 3 makes Recommend
     * black and New red. The onPageSelected code below relies on myViewPosition being updated
     * here.
     */
    private void UpdateBtnsStatus(int nViewPosition) {
        if (myViewPosition == 0)
            myWelfareBtn.setTextColor(getResources().getColor(R.color.black));
        else if (myViewPosition == 1)
            myRecommendBtn.setTextColor(getResources().getColor(R.color.black));
        else if (myViewPosition == 2)
            myHotBtn.setTextColor(getResources().getColor(R.color.black));
        else if (myViewPosition == 3)
            myNewBtn.setTextColor(getResources().getColor(R.color.black));
        else if (myViewPosition == 4)
            myEssenceBtn.setTextColor(getResources().getColor(R.color.black));
        else if (myViewPosition == 5)
            myPlateBtn.setTextColor(getResources().getColor(R.color.black));

        myViewPosition = nViewPosition;

        if (myViewPosition == 0)
            myWelfareBtn.setTextColor(getResources().getColor(R.color.red));
        else if (myViewPosition == 1)
            myRecommendBtn.setTextColor(getResources().getColor(R.color.red));
        else if (myViewPosition == 2)
            myHotBtn.setTextColor(getResources().getColor(R.color.red));
        else if (myViewPosition == 3)
            myNewBtn.setTextColor(getResources().getColor(R.color.red));
        else if (myViewPosition == 4)
            myEssenceBtn.setTextColor(getResources().getColor(R.color.red));
        else if (myViewPosition == 5)
            myPlateBtn.setTextColor(getResources().getColor(R.color.red));
    }

    private MyBBSHomeSpecialPage MySpecialPage(int position) {
        // Throws IndexOutOfBoundsException for any position other than 0 or 1.
        return (MyBBSHomeSpecialPage) mySpecialPageList.get(position);
    }

    private MyBBSHomePostPage MyPostPage(int position) {
        // Valid for positions 0 to 2 only.
        return (MyBBSHomePostPage) myPostPageList.get(position);
    }

    private class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Six pages, one per view added in Init.
            return myViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key object returned by instantiateItem is the page view itself, so plain
            // reference equality matches a view to its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(myViewList.get(position));

            // The view doubles as the pager's key for this position.
            return myViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(myViewList.get(position));
        }
    }

    private class ViewPagerPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Passes the left page index and the fraction scrolled toward the next page, so the
            // tab indicator follows the finger.
            myScrollTabView.SetOffset(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // After this call myViewPosition equals position, so the checks below test the newly
            // selected page.
            UpdateBtnsStatus(position);

            new MyApplication().ClearImageLoaderMemoryCache();

            // Picks the page object for the new position. For example, position 3 falls in the 2
            // to 4 range and resumes MyPostPage(1), the New page. Position 5 resumes the plate
            // page.
            if (myViewPosition >= 0 && myViewPosition <= 1)
                MySpecialPage(position).Resume();
            else if (myViewPosition >= 2 && myViewPosition <= 4)
                MyPostPage(position - 2).Resume();
            else if (myViewPosition == 5)
                myPlatePage.Resume();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
