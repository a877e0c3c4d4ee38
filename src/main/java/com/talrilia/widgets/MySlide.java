/*
 * Runs an image slideshow in a ViewPager: it requests slide records over the network, turns each
 * record into a map and an ImageView, and adds one dot per slide to a RadioGroup when there is
 * more than one. Network replies and timer ticks reach a Handler that holds the slideshow weakly,
 * so UpdateSuccess and page moves run on the handler's thread. A background thread counts seconds,
 * and once the count reaches the duration it advances the position and posts "loadImg". When the
 * page changes, the listener calls LoadImg, which resets the count, binds the image and its click
 * handlers and checks the matching dot.
 */
package com.talrilia.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.talrilia.app.MyApp;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.mobile.R;
import com.talrilia.news.MyNews;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySlide {

	private Context myContext;
	private Handler myHandler;
	
	private PagerAdapter myAdapter;
	private String myDataType;
	private int myTimerValue;
	private int myDurTime;
	/**
	 * Read by the timer thread and written by Play and Stop from the caller's thread, hence
	 * volatile.
	 */
	private volatile boolean isNeedInterruptThread;
	/**
	 * Set by Update and cleared only in UpdateSuccess, so while a request is pending every further
	 * Update does nothing.
	 */
	private boolean isUpdating;
	/**
	 * The run loop compares this field with its own thread, so after Play replaces it the older
	 * thread leaves its loop.
	 */
	private volatile Thread myThread;
	private MyViewPager myViewPager;
	private RadioGroup myRadioGroup;
	/**
	 * Each map holds the string keys imgUrl, relevanceType, relevanceId and relevanceAddress, and
	 * index i matches page i and dot i.
	 */
	public List<Map<String, Object>> myDataList = new ArrayList<Map<String, Object>>();
	/**
	 * The adapter's pages: one view per data map, or a single placeholder while there is no data.
	 */
	private List<View> myViewList = new ArrayList<View>();
	/**
	 * Written by the timer thread when it advances and by LoadImg when a page is selected.
	 */
	private int myItemPosition;	
	private int myDefaultImgId = R.drawable.wstx_public_slide_default_1609;
	private int myLoadingImgId = R.drawable.wstx_public_slide_loading_1609;
	private long myUpdateTime;
	private long myUpdateIntervalTime = 30000;//间隔30秒刷新一次,防止无故刷新
	/**
	 * Stays null until BindNewsViewPager runs, yet every touch on a news slide dereferences it, so
	 * it must be bound before the user can touch news slides.
	 */
	private MyViewPager myNewsViewPager;
	
	public MySlide(Context context, String dataType, int durTime, RelativeLayout mainLayout) {
		
		myContext = context;		
		myHandler = new ClassHandler(this);
		myAdapter = new MyAdapter();
		myDataType = dataType;
		myDurTime = durTime;
		
		// News slides use the other pair of default and loading images, which also feeds the image
		// options built in MyDisImgOptionsBuilder.
		if(myDataType.equals("news")) {
			myDefaultImgId = R.drawable.wstx_public_slide_default_1205;
			myLoadingImgId = R.drawable.wstx_public_slide_loading_1205;
		}
		
		myViewPager = (MyViewPager)mainLayout.findViewById(R.id.wstx_public$slide_viewpager);
		myViewPager.setAdapter(myAdapter);	
		myViewPager.setOnPageChangeListener(new MyPageChangeListener());
		myRadioGroup =(RadioGroup)mainLayout.findViewById(R.id.wstx_public$slide_radiogroup);
		
		// The list is empty here, so IsCanUpdate allows the request, and any type other than
		// "refresh" keeps the list.
		Update("init");
		
	}
	
	public void Update(String updateType) {
		
		// When it allows the update, IsCanUpdate also moves myUpdateTime to now, which restarts
		// the 30-second wait.
		if(!isUpdating && IsCanUpdate()) {
			
			isUpdating = true;
			
			// Only "refresh" clears the slides. Any other type appends the response to them; the
			// views and dots are built again for the whole list.
			if(updateType.equals("refresh")) {
				
				// Stop acts only while the list holds more than one slide, so it runs before the
				// list is cleared.
				Stop();
				
				myDataList.clear();
				myViewList.clear();
				myAdapter.notifyDataSetChanged();
				myRadioGroup.removeAllViews();
				
			}
			
			try {
				
				JSONObject jObj = new JSONObject();
				jObj.put("slideType",myDataType);
				
				// The reply arrives at myHandler under the type "getData", and ClassHandler passes
				// it to UpdateSuccess.
				new MyNetWork().SendRequest(myContext, myHandler, "getData", "public", "GetSlides", jObj);
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Also called with null when the request fails, so the views are rebuilt either way and an
	 * empty list still shows its placeholder.
	 */
	private void UpdateSuccess(JSONObject resultObj) {
		
		// Stamped on failure too, so IsCanUpdate measures its wait from the last reply.
		myUpdateTime = System.currentTimeMillis();
		isUpdating = false;
		
		if(resultObj != null) {
			
			try {
				
				// A missing key throws and ends the loop, but records added before the bad one
				// stay in the list, because a map is added only after all four of its puts
				// succeed.
				JSONArray jArr = resultObj.getJSONArray("slides");				
				for (int i = 0; i < jArr.length(); i++) {						
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("imgUrl", jArr.getJSONObject(i).getString("slideUrl"));
					map.put("relevanceType", jArr.getJSONObject(i).getString("slideRelevanceType"));
					map.put("relevanceId", jArr.getJSONObject(i).getString("slideRelevanceId"));
					map.put("relevanceAddress", jArr.getJSONObject(i).getString("slideRelevanceAddress"));
					myDataList.add(map);
				}					
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		// Views and dots are rebuilt for the whole list, so data appended by a non-refresh update
		// does not leave duplicate views.
		myViewList.clear();
		myRadioGroup.removeAllViews();
		
		if(myDataList.isEmpty()) {
			// A placeholder showing the default image keeps the pager from having zero pages, and
			// LoadImg and Play are skipped below for this case.
			myViewList.add(MyImgView(true));	
		} else {
			for (int i = 0; i < myDataList.size(); i++) {
				myViewList.add(MyImgView(false));
				//多张图片显示指示点
				if(myDataList.size() > 1) {
					// Dots are 5 dp squares with 2 dp margins on each side.
					RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(new MyApp().DPConvertToPX(myContext, 5), new MyApp().DPConvertToPX(myContext, 5));
					params.setMargins(new MyApp().DPConvertToPX(myContext, 2), 0, new MyApp().DPConvertToPX(myContext, 2), 0);
					RadioButton radioButton = new RadioButton(myContext);
					radioButton.setLayoutParams(params);
					radioButton.setButtonDrawable(android.R.color.transparent);//去掉原按钮图标
					radioButton.setBackgroundResource(R.drawable.wstx_selector_radiobutton_white);
					radioButton.setClickable(false);
					myRadioGroup.addView(radioButton);
				}
			}
		}
		
		// Because getItemPosition returns POSITION_NONE, this makes the pager drop every page and
		// instantiate them again from myViewList.
		myAdapter.notifyDataSetChanged();
		myViewPager.setCurrentItem(0);	
		
		if(!myDataList.isEmpty()) {
			// Called directly because setCurrentItem(0) on the page already shown need not fire
			// onPageSelected.
			LoadImg(0);
			Play();
		}
		
	}
	
	/**
	 * An empty list always allows an update. For example, after an update at 10000 ms, a call at
	 * 25000 ms is refused because 15000 < 30000, while a call at 45000 ms is allowed and sets
	 * myUpdateTime to 45000.
	 */
	private boolean IsCanUpdate() {
		
		boolean suc = true;
		
		if(!myDataList.isEmpty()) {
			if(System.currentTimeMillis() - myUpdateTime < myUpdateIntervalTime) {
				suc = false;
			} else {
				myUpdateTime = System.currentTimeMillis();
			}
		}
		
		return suc;
		
	}
	
	/**
	 * Each call starts a new thread, and the one it replaces exits once it sees myThread no longer
	 * names it; with one slide or none, nothing starts.
	 */
	public void Play() {
		
		if(myDataList.size() > 1) {
			
			myTimerValue = 0;
			isNeedInterruptThread = false;
			myThread = new Thread(new Runnable() {
				
				@Override
				public void run() {	
					while(!isNeedInterruptThread && myThread == Thread.currentThread() && !myThread.isInterrupted()) {
						SleepThread();
					}
				}
			       
			});
			
			myThread.start();
			
		}
	}
	
	/**
	 * The interrupt cuts the current one-second sleep short. SleepThread catches it, which clears
	 * the interrupt status, so it is the flag that skips the tick and ends the run loop.
	 */
	public void Stop() {
		
		if(myDataList.size() > 1) {
			isNeedInterruptThread = true;
			if(myThread != null && !myThread.isInterrupted()) {			
				myThread.interrupt();
			}	
		}
		
	}
	
	private void SleepThread () {
		
		// Thread names are compared, so the tick runs only on the thread myThread currently refers
		// to.
		if(myThread.getName().equals(Thread.currentThread().getName())) {
			
			try {
				Thread.sleep(1000);	
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(!isNeedInterruptThread) {
			
				myTimerValue++;
				// With myDurTime 5, the fifth one-second tick advances the slide; LoadImg then
				// resets the count to zero.
				if(myTimerValue >= myDurTime) {
					myItemPosition++;
					// Wraps after the last slide: with three slides the position runs 0, 1, 2, 0.
					if(myItemPosition > myDataList.size() - 1) {
						myItemPosition = 0;
					}
					// The timer thread only changes the index; the handler moves the pager to
					// myItemPosition on its own thread.
					new MyMsg().SendMessage(myHandler, "loadImg", "", null);
				}
				
			}
			
		}
		
	}
	
	private void LoadImg(int position) {
		
		// Keeps the timer in step with a page the user swiped to, and zeroing the count restarts
		// that page's dwell time.
		myItemPosition = position;
		myTimerValue = 0;
		
		if(ImageLoader.getInstance() != null) {
		
			final DisplayImageOptions.Builder builder =  MyDisImgOptionsBuilder();
			
			ImageView imgView = (ImageView)myViewList.get(myItemPosition);
			final String imgUrl = myDataList.get(myItemPosition).get("imgUrl").toString();
			final String relevanceType = myDataList.get(myItemPosition).get("relevanceType").toString();
			final String relevanceId = myDataList.get(myItemPosition).get("relevanceId").toString();
			
			// An empty URL shows the default drawable and never goes to the network.
			if(imgUrl.equals("")) {
				ImageLoader.getInstance().displayImage("drawable://" + myDefaultImgId, imgView, builder.build());
			} else {
				// A disk cache hit is shown from the local file whatever the image mode is.
				File imgFile = ImageLoader.getInstance().getDiskCache().get(imgUrl);
				if(imgFile != null && imgFile.exists()) {
					ImageLoader.getInstance().displayImage("file://" + imgFile.getAbsolutePath(), imgView, builder.build());	
				} else {
					// Network loads are cached on disk, so the next visit takes the file branch
					// above.
					builder.cacheOnDisc(true);
					// In any mode other than "default", the network image loads only on a long
					// click, and a bundled drawable is shown until then.
					if(MyApp.myImageMode.equals("default")) {
						ImageLoader.getInstance().displayImage(imgUrl, imgView, builder.build());	
					} else {
						final ImageView imgView2 = imgView;
						//长按时才加载网络图片
						imgView.setOnLongClickListener(new View.OnLongClickListener() {
						
							@Override
							public boolean onLongClick(View v) {
								
								ImageLoader.getInstance().displayImage(imgUrl, imgView2, builder.build());	
								return true;
							
							}
						});
						ImageLoader.getInstance().displayImage("drawable://2130837752", imgView, builder.build());
					}
					
				}
			}
			
			// Replaced each time the page loads; a click opens an article only for news slides
			// whose relevanceType is "byId", and only when IsCanShortClick allows it.
			imgView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
					if(new MyValidate().IsCanShortClick()) {
						if(relevanceType.equals("byId") && myDataType.equals("news")) {
							new MyNews().GoToArticlePage((Activity)myContext, "news$slide", relevanceId);
						}
					}
					
				}
				
			});
			
		}
		
		if(myDataList.size() > 1) {
			// Checks the dot at the slide's index; dots exist only when there is more than one
			// slide.
			myRadioGroup.check(myRadioGroup.getChildAt(myItemPosition).getId());
		}
		
	}
    
    /**
     * FIT_XY stretches the image to fill the page; hasDefaultImg is true only for the empty-list
     * placeholder.
     */
    @SuppressLint("ClickableViewAccessibility")
	private ImageView MyImgView(boolean hasDefaultImg) {
		
		ImageView imgView = new ImageView(myContext);
		imgView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		if(hasDefaultImg) {
			imgView.setImageResource(myDefaultImgId);
		}
		
		if(myDataType.equals("news")) {	//解决新闻幻灯片阻止父viewPager翻动问题
			
			imgView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves the touch to the slide pager, while the bound outer
					// pager is told not to scroll.
					myNewsViewPager.SetCanScroll(false);
					return false;
				}
			});
		}		
		
		return imgView;
	
	}
	
	/**
	 * Returned unbuilt so LoadImg can add disk caching for network loads; RGB_565 uses two bytes
	 * per pixel instead of the four of ARGB_8888.
	 */
	private DisplayImageOptions.Builder MyDisImgOptionsBuilder() {
		
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();		
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		builder.showImageOnLoading(myLoadingImgId);
		builder.showImageForEmptyUri(myDefaultImgId);
		builder.showImageOnFail(myDefaultImgId);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.cacheInMemory(true);
		
		return builder;
		
	}
	
	public void BindNewsViewPager(MyViewPager newsViewPager) {
		myNewsViewPager = newsViewPager;
	}
	
	/**
	 * Only onPageSelected acts, loading the image and click handlers for the selected page.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		
		@Override
		public void onPageScrollStateChanged(int arg0) {}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		@Override
		public void onPageSelected(int position) {
			LoadImg(position);
		}
    	
    }	
       
    private class MyAdapter extends PagerAdapter{
    	
		@Override
		public int getCount() {
			return myViewList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}		
		
		/**
		 * Adds the prebuilt view for the position and returns that same view as the key, which
		 * isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(myViewList.get(position));
			return myViewList.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View)object);
		}
		
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
    } 
    
	/**
	 * Holds the slideshow weakly so a pending message does not keep it alive, and drops the
	 * message if it has been collected.
	 */
	private static class ClassHandler extends Handler {
    	
		WeakReference<MySlide> currentMySlide;
		
		ClassHandler(MySlide slide) {
			currentMySlide = new WeakReference<MySlide>(slide);
		}
		
		@Override
		public void handleMessage(Message msg) {

			MySlide slide = currentMySlide.get();
			if(slide == null) {
				return;
			}
			
			String type = msg.getData().getString("type");
			String result = msg.getData().getString("msg");

			if(type.equals("getData")) {
			
				// On success the reply's "extra" is a SerializableMap whose "result" entry is the
				// JSONObject that UpdateSuccess parses.
				if(result.equals("success")) {
					
					SerializableMap disMap = (SerializableMap)msg.getData().get("extra");
					Map<String,Object> dataMap=disMap.GetMap();
					
					currentMySlide.get().UpdateSuccess((JSONObject)dataMap.get("result"));
					
				} else {
					
					currentMySlide.get().UpdateSuccess(null);
					
				}
				
				// 负责把轮播返回图加载到轮播ViewPager
  			} else if (type.equals("loadImg")) {
				
				// Scrolls smoothly between neighbours, but wrapping back to 0 jumps instead of
				// animating across every page.
				boolean smoothScroll = false;
				if (currentMySlide.get().myItemPosition != 0) {	
					smoothScroll = true;
				}
				currentMySlide.get().myViewPager.setCurrentItem(currentMySlide.get().myItemPosition, smoothScroll);			
			
  			}
			
		}

    }	
	
}
