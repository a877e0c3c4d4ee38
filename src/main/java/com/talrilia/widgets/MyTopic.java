/*
 * Shows a swipeable strip of store home-page topic images with indicator dots, auto-rotation and a
 * click action per topic. The constructor binds the pager and dot group from a parent layout and
 * requests topic data; the reply reaches ClassHandler, which calls UpdateSuccess to fill
 * myDataList, build one ImageView per topic, add dots and start rotation. A background thread
 * ticks once a second and, after myDurTime ticks, advances myItemPosition and posts a "loadImg"
 * message so the page change runs on the handler's thread. Every page selection goes through
 * LoadImg, which loads that page's image, binds its click target and resets the tick counter.
 */
package com.talrilia.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.talrilia.store.MyStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//封装-商城首页-专题控件
@SuppressWarnings("all")
public class MyTopic
{
	/**
	 * Each entry holds topicType, topicValue and imgUrl strings; when data exists its indexes
	 * match myViewList and the dots in myRadioGroup.
	 */
	public List<Map<String, Object>> myDataList = new ArrayList<Map<String, Object>>();//保存商城首页-专题的数据集合
	private Context myContext;
	private RadioGroup myRadioGroup;//保存指示点的控件
	private MyViewPager myViewPager;//滑动的图片控件
	private Handler myHandler;//保存的消息管理器
	private volatile Thread myThread;//保存的线程
	private PagerAdapter myAdapter;//保存的适配器
	private List<View> myViewList = new ArrayList<View>();//保存装载图片的View集合
	/**
	 * Set when a request goes out and cleared in UpdateSuccess, which also runs on failure, so a
	 * failed request doesn't block later updates.
	 */
	private boolean isUpdating;//是否正在更新
	private long myUpdateTime;//保存的更新时间
	/**
	 * Applies only when data already exists: with 30000, a refresh 10 s after the last update is
	 * refused, while one after 35 s goes through.
	 */
	private long myUpdateIntervalTime = 30000;//保存的更新间隔(单位为：毫秒)
	/**
	 * These three are volatile because the rotation thread and the UI thread both read and write
	 * them.
	 */
	private volatile boolean isNeedInterruptThread;//标记是否需要关闭线程
	private volatile int myItemPosition;//保存的图片索引
	private volatile int myTimerValue;//保存的时间显示
	/**
	 * Counted in one-second ticks of SleepThread, so 5 means a switch roughly every 5 seconds.
	 */
	private int myDurTime;//保存的切换时间间隔

	//设置适配器
	private class MyAdapter extends PagerAdapter
	{
		//获取显示个数
		@Override
		public int getCount()
		{
			return myViewList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0,Object arg1)
		{
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View arg0,int arg1)
		{
			((ViewPager) arg0).addView(myViewList.get(arg1));
			// The returned view is the key that isViewFromObject compares by identity.
			return myViewList.get(arg1);
		}

		@Override
		public void destroyItem(ViewGroup arg0,int arg1,Object arg2)
		{
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager drop and rebuild every page after
			// notifyDataSetChanged, which a refresh needs because it replaces every view in
			// myViewList.
			return POSITION_NONE;
		}
	}

	//init
	@SuppressWarnings("deprecation")
	public MyTopic(Context context,int durTime,RelativeLayout parentLayout)
	{
		myContext = context;
		myHandler = new ClassHandler(this);
		myAdapter = new MyAdapter();
		myDurTime = durTime;

		// The cast requires the view with this id in the parent layout to be a MyViewPager.
		myViewPager = (MyViewPager) parentLayout.findViewById(R.id.wstx_public$topic_viewpager);
		myViewPager.setAdapter(myAdapter);
		myViewPager.setOnPageChangeListener(new MyPageChangeListener());
		myRadioGroup = (RadioGroup) parentLayout.findViewById(R.id.wstx_public$topic_radiogroup);

		// The first request always passes IsCanUpdate because myDataList is still empty.
		Update("init");
	}

	//页面变化监听器
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrolled(int arg0,float arg1,int arg2)
		{}

		@Override
		public void onPageScrollStateChanged(int arg0)
		{}

		@Override
		public void onPageSelected(int arg0)
		{
			// Manual swipes take the same path, so the timer resets and the next automatic switch
			// waits a full period.
			LoadImg(arg0);//加载图片
		}
	}

	//主动更新(type:init/refresh)
	public void Update(String type)
	{
		if (!isUpdating)
		{
			//判断是否可以可以更新
			if (IsCanUpdate())
			{
				isUpdating = true;
				if (type.equals("refresh"))
				{
					// Stop must run before the lists are cleared: it only acts when more than one
					// topic exists, and the rotation thread indexes these lists.
					Stop();
					myDataList.clear();
					myViewList.clear();
					myAdapter.notifyDataSetChanged();
					myRadioGroup.removeAllViews();
				}
				// The answer arrives asynchronously as a "getData" message handled by
				// ClassHandler.
				new MyNetWork().SendRequest(myContext,myHandler,"getData","store","GetStoreHomeTopics",new JSONObject());
			}
		}
	}

	//更新成功
	private void UpdateSuccess(JSONObject jsonData)
	{
		// The timestamp is stored even when jsonData is null, so a failed request also starts the
		// interval.
		myUpdateTime = System.currentTimeMillis();//保存当前的时间
		isUpdating = false;
		if (jsonData != null)
		{
			try
			{
				//保存商城首页-专题图片数据集合
				JSONArray jsonTopics = jsonData.getJSONArray("topics");
				// A missing key throws JSONException and ends the loop; entries already added
				// stay, later ones are dropped.
				for (int i = 0; i < jsonTopics.length(); i++)
				{
					//保存图片对象集合
					Map<String, Object> dataMap = new HashMap<String, Object>();
					dataMap.put("topicType", jsonTopics.getJSONObject(i).getString("topicType"));
					dataMap.put("topicValue", jsonTopics.getJSONObject(i).getString("topicValue"));
					dataMap.put("imgUrl", jsonTopics.getJSONObject(i).getString("topicImgUrl"));

					myDataList.add(dataMap);//添加到专题数据集合
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		//判断是否有数据
		if (myDataList.isEmpty())
		{
			// With no data a single default image is shown, with no dots, no click binding and no
			// rotation.
			myViewList.add(MyImgView(true));
		}
		else
		{
			//根据数据生成图片与指示点
			for (int i = 0; i < myDataList.size(); i++)
			{
				//添加到View数组
				myViewList.add(MyImgView(false));

				//自定义指示点
				if (myDataList.size() > 1)
				{
					//设置布局
					RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(new MyApp().DPConvertToPX(myContext,5.0f),new MyApp().DPConvertToPX(myContext,5.0f));
					// Each dot is a 5dp square with 2dp margins on both sides, added only when
					// there are at least two topics.
					params.setMargins(new MyApp().DPConvertToPX(myContext,2.0f),0,new MyApp().DPConvertToPX(myContext,2.0f),0);

					//自定义指示点
					RadioButton radioButton = new RadioButton(myContext);
					radioButton.setLayoutParams(params);
					// A transparent button drawable hides the radio circle so the selector
					// background alone draws the dot.
					radioButton.setButtonDrawable(android.R.color.transparent);
					radioButton.setBackgroundResource(R.drawable.wstx_selector_radiobutton_white);
					// Dots only mirror the pager position and cannot be tapped to change it.
					radioButton.setClickable(false);

					//添加到RadioGroup中
					myRadioGroup.addView(radioButton);
				}
			}
		}
		myAdapter.notifyDataSetChanged();
		myViewPager.setCurrentItem(0);

		//判断是否开启轮播
		if (!myDataList.isEmpty())
		{
			// Only the first image is loaded here; the others load when their page is selected.
			LoadImg(0);//初始化第一张图片
			Play();//开始切换广告
		}
	}

	//检查是否能更新
	private boolean IsCanUpdate()
	{
		boolean isCanUpdate = true;
		if (!myDataList.isEmpty())
		{
			long durTime = System.currentTimeMillis() - myUpdateTime;//获取当前时间段与最近更新的时间段

			//判断是否在更新间隔中
			if (durTime < myUpdateIntervalTime)
			{
				isCanUpdate = false;
			}
			else
			{
				//重新保存最近更新时间
				myUpdateTime = System.currentTimeMillis();
			}
		}
		return isCanUpdate;
	}

	//开始自动切换广告
	public void Play()
	{
		// Rotation needs at least two topics; with one, no thread is started.
		if (myDataList.size() > 1)
		{
			//重置参数
			myTimerValue = 0;
			isNeedInterruptThread = false;
			// Each call makes a new thread; an older one still running leaves its loop once
			// myThread points to the new thread.
			myThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					//判断线程是否中断
					while (!isNeedInterruptThread && myThread == Thread.currentThread() && !myThread.isInterrupted())
					{
						SleepThread();//休眠线程
					}
				}
			});
			myThread.start();//开启线程
		}
	}

	//停止自动切换广告
	public void Stop()
	{
		if (myDataList.size() > 1)
		{
			// The flag is what stops the loop, since an interrupt during sleep is caught in
			// SleepThread and does not stay set.
			isNeedInterruptThread = true;//标记中断线程
			if (myThread != null && !myThread.isInterrupted())
			{
				myThread.interrupt();//中断线程
			}
		}
	}

	//休眠线程
	private void SleepThread()
	{
		//判断当前线程名称是否等于存储的线程名称
		if (myThread.getName().equals(Thread.currentThread().getName()))
		{
			//休眠(毫秒单位)
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			//计时+1，直到设置的时间值
			synchronized (this)
			{
				// This block and the synchronized LoadImg share the instance monitor, so a tick
				// and a timer reset cannot interleave.
				if (!isNeedInterruptThread)
				{
					myTimerValue++;
					if (myTimerValue >= myDurTime)
					{
						// With 3 topics the position goes 0, 1, 2, then wraps to 0.
						myItemPosition++;
						if (myItemPosition > (myDataList.size() - 1))
						{
							myItemPosition = 0;
						}
						// The thread posts a message instead of moving the pager itself;
						// setCurrentItem then fires onPageSelected, and LoadImg resets
						// myTimerValue to 0.
						new MyMsg().SendMessage(myHandler,"loadImg","",null);
					}
				}
			}
		}
	}

	//加载图片
	private synchronized void LoadImg(int position)
	{
		myItemPosition = position;//设置图片位置

		myTimerValue = 0;

		//判断当前获取实例是否为空
		if (ImageLoader.getInstance() != null)
		{
			//加载图片
			final DisplayImageOptions.Builder disImgOptionsBuilder = MyDisImgOptionsBuilder();

			// Assumes myDataList is non-empty and as long as myViewList, which UpdateSuccess
			// ensures before any call.
			final ImageView imgView = (ImageView) myViewList.get(myItemPosition);
			final String imgUrl = myDataList.get(myItemPosition).get("imgUrl").toString();
			final String topicType = myDataList.get(myItemPosition).get("topicType").toString();
			final String topicValue = myDataList.get(myItemPosition).get("topicValue").toString();

			//判断图片是否不存在
			if (imgUrl.equals(""))
			{
				// An empty URL shows a built-in drawable instead.
				ImageLoader.getInstance().displayImage("drawable://2130837808",imgView,disImgOptionsBuilder.build());
			}
			else
			{
				//加载图片
				File imgFile = ImageLoader.getInstance().getDiskCache().get(imgUrl);
				if (imgFile.exists())
				{
					//显示本地存在的图片
					ImageLoader.getInstance().displayImage("file://" + imgFile.getAbsolutePath(),imgView,disImgOptionsBuilder.build());
				}
				else
				{
					//开启磁盘缓存
					disImgOptionsBuilder.cacheOnDisc(true);

					//判断是否全显示模式
					if (MyApp.myImageMode.equals("default"))
					{
						// In "default" image mode the network image loads at once; in any other
						// mode a placeholder is shown and the fetch waits for a long press.
						ImageLoader.getInstance().displayImage(imgUrl,imgView,disImgOptionsBuilder.build());
					}
					else
					{
						//长按时才加载网络图片
						imgView.setOnLongClickListener(new View.OnLongClickListener()
						{
							@Override
							public boolean onLongClick(View arg0)
							{
								ImageLoader.getInstance().displayImage(imgUrl,imgView,disImgOptionsBuilder.build());
								return true;
							}
						});
						ImageLoader.getInstance().displayImage("drawable://2130837752",imgView,disImgOptionsBuilder.build());
					}
				}
			}

			//绑定图片的点击事件
			imgView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//检查点击是否合法
					if (new MyValidate().IsCanShortClick())
					{
						//判断专题类型
						if (topicType.equals("ById"))
						{
							// "ById" passes topicValue to the commodity page; any other type opens
							// it in a web view titled "专题".
							new MyStore().GoToCommodityPage((Activity) myContext,topicValue);
						}
						else
						{
							new MyStore().GoToTopicWebView((Activity) myContext,"专题",topicValue);
						}
					}
				}
			});
		}

		//设置指示点状态
		if (myDataList.size() > 1)
		{
			// Checking by the child's id relies on the dots being added in the same order as
			// myDataList.
			myRadioGroup.check(myRadioGroup.getChildAt(myItemPosition).getId());
		}
	}

	//生成装载图片的View
	@SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
	private ImageView MyImgView(boolean isDefault)
	{
		ImageView imgView = new ImageView(myContext);
		imgView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Images are 128dp wide, fill the parent's height, and FIT_XY stretches them to that box.
		imgView.setLayoutParams(new ViewGroup.LayoutParams(new MyApp().DPConvertToPX(myContext,128.0f),ViewGroup.LayoutParams.MATCH_PARENT));
		if (isDefault)
		{
			imgView.setImageResource(R.drawable.wstx_public_topic_default_1205);
		}
		return imgView;
	}

	//设置显示图片选项
	private DisplayImageOptions.Builder MyDisImgOptionsBuilder()
	{
		DisplayImageOptions.Builder disImgOptionsBuilder = new DisplayImageOptions.Builder();
		disImgOptionsBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		disImgOptionsBuilder.showImageOnLoading(R.drawable.wstx_public_topic_loading_1205);
		disImgOptionsBuilder.showImageForEmptyUri(R.drawable.wstx_public_topic_default_1205);
		disImgOptionsBuilder.showImageOnFail(R.drawable.wstx_public_topic_default_1205);
		// RGB_565 uses two bytes per pixel instead of four; disk caching is turned on only in
		// LoadImg for network fetches.
		disImgOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
		disImgOptionsBuilder.cacheInMemory(true);
		return disImgOptionsBuilder;
	}

	//消息处理
	private static class ClassHandler extends Handler
	{
		/**
		 * A weak reference keeps pending messages from holding MyTopic alive; messages that arrive
		 * after it is collected are ignored.
		 */
		WeakReference<MyTopic> currentMyTopic;

		ClassHandler(MyTopic activity)
		{
			currentMyTopic = new WeakReference<MyTopic>(activity);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg)
		{
			if (currentMyTopic.get() == null) return;
			Bundle bundle = msg.getData();
			String type = bundle.getString("type");
			String msgText = bundle.getString("msg");

			//获取数据
			if (type.equals("getData"))
			{
				if (msgText.equals("success"))
				{
					@SuppressWarnings("unchecked")
					Map<String, Object> resultData = ((SerializableMap) msg.getData().get("extra")).GetMap();
					currentMyTopic.get().UpdateSuccess((JSONObject) resultData.get("result"));
				}
				else
				{
					// Failure still goes through UpdateSuccess so isUpdating resets and the
					// default image appears.
					currentMyTopic.get().UpdateSuccess(null);
				}
			}
			//加载图片
			else if (type.equals("loadImg"))
			{
				boolean isSmooth = true;
				// Wrapping from the last page back to 0 jumps without animation, e.g. 2 to 0 with
				// three topics.
				if (currentMyTopic.get().myItemPosition == 0)
				{
					isSmooth = false;
				}
				currentMyTopic.get().myViewPager.setCurrentItem(currentMyTopic.get().myItemPosition,isSmooth);
			}
		}
	}
}
