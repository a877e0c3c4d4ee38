/*
 * Builds a tabbed news home screen in which every entry from MyNews().NewsTypeList becomes one tab
 * in a horizontal head bar and one page in a MyViewPager, in the same index order. Each entry's
 * "pageType" picks a slide page, a video page or a news page. Tab taps and swipes both meet in
 * onPageSelected, which recolours the tabs, records the current type and position, resumes the
 * shown page and pauses the slide page when it is hidden. InitHeadBar must run before
 * InitViewPager, because tab taps and page selection look up tabs by the tags it sets. A back
 * press shows a prompt, and a second press within two seconds opens AppHomeActivity.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyValidate;
import com.talrilia.news.MyNews;
import com.talrilia.news.MyNewsHomeNewsPage;
import com.talrilia.news.MyNewsHomeSlidePage;
import com.talrilia.news.MyNewsHomeVideoPage;
import com.talrilia.widgets.MyNavigationBar;
import com.talrilia.widgets.MyScrollTabView;
import com.talrilia.widgets.MyViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewsHomeActivity extends AppCompatActivity {

	//底部标题控件
	private MyNavigationBar myNavigationBar;
	//自定义滑动条
	private MyScrollTabView myScrollTabView;
	//页面控件
	private HorizontalScrollView myHeadBarScrollView;
	private LinearLayout myHeadBarLayout;
	private MyViewPager myViewPager;
	//VIewPager页面
	private MyNewsHomeSlidePage mySlidePageClass;
	/**
	 * Only one slide object and one video object are kept, so if several entries share those
	 * types, the last one created wins.
	 */
	private MyNewsHomeVideoPage myVideoPageClass;
	//当前VIewPager滚动到的页面位置
	private int myViewPagePosition = 0;
	//记录退出时的时间
	private long myExitBtnClickTime;
	//记录新闻类型列表
	private List<Map<String, Object>> myNewsTypeList = new ArrayList<Map<String, Object>>();
	//VIewPager页面
	private List<View> myViewPageList = new ArrayList<View>();
	/**
	 * Indexes match myNewsTypeList and myViewPageList; slide and video positions hold the marker
	 * strings "slide" and "video", and only other positions hold MyNewsHomeNewsPage objects.
	 */
	private List<Object> myNewsPageClassList = new ArrayList<Object>();
	//VIewPager页面类型
	private String myViewPageType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_home);
		// Init runs after setContentView because it looks up views in that layout.
		Init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.news_home, menu);
		// Returning false means the inflated menu is never shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mySlidePageClass is assigned whenever a slide entry exists, so it is non-null whenever
		// the current type is "slide".
		if(myViewPageType.equals("slide")) { mySlidePageClass.Resume(); }
		if(myNavigationBar!=null) { myNavigationBar.BtnClick("news"); }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Null-checked because the type list may contain no slide entry.
		if(mySlidePageClass!=null){ mySlidePageClass.Pause(); }
		new MyApplication().ClearImageLoaderMemoryCache();
	}

	//监听按钮
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of zero means holding the key triggers Exit only once, and returning true
		// stops the default back handling from finishing the activity.
		if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
			Exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//页面初始化
	private void Init(){

		String newAppData = getIntent().getStringExtra("newAppData");

		// The upgrade check is skipped when the upgrade data is missing (opened from the navigation
		// bar) or empty, or MyApp.isAppUpgradeChecked is already set.
		if(newAppData!=null && !newAppData.equals("") && ! MyApp.isAppUpgradeChecked){
			new MyApp().CheckUpgrade(this, "newsHome", newAppData);
		}
		//底部标题控件
		myNavigationBar = new MyNavigationBar(this, "news");
		//页面控件
		myHeadBarScrollView = (HorizontalScrollView)this.findViewById(R.id.news$home_headbar_scrollview);
		myHeadBarLayout = (LinearLayout)this.findViewById(R.id.news$home_headbar_layout);
		myScrollTabView = (MyScrollTabView)this.findViewById(R.id.news$home_scrolltabview);
		myViewPager = (MyViewPager)this.findViewById(R.id.news$home_viewpager);
		//初始化头条栏
		InitHeadBar();
		//初始化横向滚动控件
		InitViewPager();
	}

	//初始化头条栏
	private void InitHeadBar(){

		//获取新闻类型列表
		myNewsTypeList = new MyNews().NewsTypeList(this);

		// Each tab gets the tag "newsType$" plus its index, and SelectHeadBarBtn and the click
		// handler use that tag to find it again.
		for(int a=0; a<myNewsTypeList.size(); a++){

			final int position = a;

			//代码动态生成TextView控件
			TextView nheadBarBtn = new TextView(this);
			//设置TextView控件的宽高
			nheadBarBtn.setLayoutParams(new LinearLayout.LayoutParams(new MyApp().DPConvertToPX(this, 60), LinearLayout.LayoutParams.MATCH_PARENT));
			//设置TextView控件的唯一标识
			nheadBarBtn.setTag("newsType$"+a);
			//设置TextView控件的显示样式
			nheadBarBtn.setGravity(Gravity.CENTER);
			nheadBarBtn.setText(myNewsTypeList.get(a).get("name").toString());
			nheadBarBtn.setTextSize(20);
			// The first tab starts red to match the starting position of 0.
			if(a==0){ nheadBarBtn.setTextColor(getResources().getColor(R.color.red)); }
			else{ nheadBarBtn.setTextColor(getResources().getColor(R.color.black)); }
			//添加TextView的点击事件
			nheadBarBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//设置ViewPage可以滑动
					myViewPager.SetCanScroll(true);
					if(new MyValidate().IsCanShortClick()){
						//如果当前位置与点击的位置相同，执行刷新操作
						if(myViewPagePosition==position){
							// Tapping the tab already shown refreshes that page in place; tapping
							// any other tab calls setCurrentItem, which reaches onPageSelected.
							AdjustHeadBarBtn((TextView)myHeadBarLayout.findViewWithTag("newsType$"+myViewPagePosition));
							if(myViewPageType.equals("slide")){ mySlidePageClass.Refresh(); }
							else if(myViewPageType.equals("video")){ myVideoPageClass.Refresh(); }
							else{ MyNewsPageClass(myViewPagePosition).Refresh(); }
						}
						else{ myViewPager.setCurrentItem(position); }
					}
				}
			});

			//将动态生成的控件添加到头条栏容器中
			myHeadBarLayout.addView(nheadBarBtn);
		}

		myScrollTabView.Init(myNewsTypeList.size(), getResources().getColor(R.color.red), getResources().getColor(R.color.red));
	}

	//选中头条条指定位置按钮
	private void SelectHeadBarBtn(int position){
		// This lookup still uses the old position, so myViewPagePosition must only be updated
		// after the old tab is turned black.
		TextView oHeadBarBtn = (TextView)myHeadBarLayout.findViewWithTag("newsType$"+myViewPagePosition);
		oHeadBarBtn.setTextColor(getResources().getColor(R.color.black));
		TextView nHeadBarBtn = (TextView)myHeadBarLayout.findViewWithTag("newsType$"+position);
		nHeadBarBtn.setTextColor(getResources().getColor(R.color.red));
		AdjustHeadBarBtn(nHeadBarBtn);
		// The new type is stored here because onPageSelected reads myViewPageType right after this
		// call.
		myViewPageType = myNewsTypeList.get(position).get("pageType").toString();
		myViewPagePosition = position;
	}

	//调整头条栏按钮位置
	private void AdjustHeadBarBtn(TextView headBarBtn){
		//获取屏幕的左边坐标和右边坐标
		int screenLeftFlag = 0;
		// The screen edges at 0 and the screen width form the visible window that the button must
		// fit inside.
		int screenRightFlag = new MyApp().ScreenWidth(NewsHomeActivity.this);

		//获取指定按钮的左边坐标和右边坐标
		int[] myViewLocations = new int[2];
		// Window coordinates set how far to scroll; for example, a left edge at -30 scrolls by
		// -30, and on a 1080 px screen a right edge at 1110 scrolls by 30.
		headBarBtn.getLocationInWindow(myViewLocations);
		int myViewLeftFlag = myViewLocations[0];
		int myViewRightFlag = myViewLocations[0] + headBarBtn.getWidth();

		//按钮无法完全显示的情况下调整按钮整体显示
		//完全显示(左侧)
		if((myViewLeftFlag) < screenLeftFlag){ myHeadBarScrollView.smoothScrollBy(myViewLeftFlag - screenLeftFlag, 0); }
		//完全显示(右侧)
		else if((myViewRightFlag) > screenRightFlag){ myHeadBarScrollView.smoothScrollBy(myViewRightFlag - screenRightFlag, 0); }
	}

	//初始化VIewPager的控件
	@SuppressLint("InflateParams")
	private void InitViewPager(){

		for(int a=0; a<myNewsTypeList.size(); a++){
			// Types other than "slide" and "video" all fall through to a news page.
			String viewPageType = myNewsTypeList.get(a).get("pageType").toString();
			LinearLayout nLayout;
			//第一个页面设置为当前显示的页面类型
			if(a==0){ myViewPageType = viewPageType; }
			if(viewPageType.equals("slide")){
				//调用滑动新闻页页面布局
				nLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.wstx_news_home_slide_page, null);
				//实例化自定义滑动新闻页控件
				mySlidePageClass = new MyNewsHomeSlidePage(this, myViewPager, nLayout, myNewsTypeList.get(a).get("value").toString());
				//记录新闻类对象
				myNewsPageClassList.add("slide");
			} else if(viewPageType.equals("video")){
				//调用视频页面布局
				nLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.wstx_news_home_video_page, null);
				//实例化自定义视频新闻页控件
				myVideoPageClass = new MyNewsHomeVideoPage(this,nLayout, myNewsTypeList.get(a).get("value").toString());
				//记录新闻类对象
				myNewsPageClassList.add("video");
			} else{
				//调用新闻内容页面布局
				nLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.wstx_news_home_news_page, null);
				//实例化新闻内容页类
				myNewsPageClassList.add(new MyNewsHomeNewsPage(this,nLayout, myNewsTypeList.get(a).get("value").toString()));
			}
			// Each layout is added in type order, so a pager position is also an index into
			// myNewsTypeList.
			myViewPageList.add(nLayout);
		}
		//VIewPager页面适配器
		myViewPager.setAdapter(new ViewPagerAdapter());
		//VIewPager页面滚动监听器
		myViewPager.addOnPageChangeListener(new ViewPagerPageChangeListener());
		//启动第一个页面
		if(myViewPageType.equals("video")){ myVideoPageClass.Resume(); }
		else if(myViewPageType.equals("news")){ MyNewsPageClass(0).Resume(); }
	}

	//VIewPager页面适配器
	private class ViewPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			// The pager's page count equals the number of news types.
			return myViewPageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its own view, which instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(myViewPageList.get(position));
			return myViewPageList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(myViewPageList.get(position));
		}
	}

	//VIewPager页面滚动监听器
	private class  ViewPagerPageChangeListener implements ViewPager.OnPageChangeListener {

		//state表示是否正在滑动，0：未滑动；1：正在滑动
		@Override
		public void onPageScrollStateChanged(int state) { }

		//positon表示当前显示的页面参数以0开始，如从页面0滑到页面1，则positon表示 0当前显示的页面被滑动； positionOffset表示滑动页面的百分比
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { myScrollTabView.SetOffset(position, positionOffset); }

		/**
		 * SelectHeadBarBtn runs first so myViewPageType describes the new page before the resume
		 * and pause checks.
		 */
		@Override
		public void onPageSelected(int position) { SelectHeadBarBtn(position);
			//清空图片缓存
			new MyApplication().ClearImageLoaderMemoryCache();
			//启动当前显示页面
			if(myViewPageType.equals("slide")){ mySlidePageClass.Resume(); }
			else if(myViewPageType.equals("video")){ myVideoPageClass.Resume(); }
			else{ MyNewsPageClass(position).Resume(); }
			//停止未显示的页面(非滑动页面)
			if(!myViewPageType.equals("slide") && mySlidePageClass != null){ mySlidePageClass.Pause(); };
		}
	}

	//获取新闻页类
	private MyNewsHomeNewsPage MyNewsPageClass(int position){
		// A position holding a "slide" or "video" marker would throw ClassCastException here, so
		// callers only pass positions of news pages.
		return (MyNewsHomeNewsPage)(myNewsPageClassList.get(position));
	}

	//退出
	private void Exit(){
		//如果两次点击返回键之间的时长大于2s，则给与提示
		if(System.currentTimeMillis()-myExitBtnClickTime>2000){
			// The time starts at 0, so the first press always shows the prompt; for example, a
			// second press 1500 ms later exits, while one 2500 ms later shows the prompt again.
			myExitBtnClickTime = System.currentTimeMillis();
			new MyMsg().ShowMessage(this, "再按一次返回键退出应用", false);
		}
		else{//退出应用
			Intent intent = new Intent(this, AppHomeActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP removes the activities above AppHomeActivity when it is
			// already in the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
}
