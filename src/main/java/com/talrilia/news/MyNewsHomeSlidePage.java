/*
 * Shows one news category as a pull-to-refresh list whose first row is an image slideshow and
 * whose other rows are news items loaded page by page from the server. The constructor wires up
 * the list, the slideshow and a handler. Resume and Refresh start GetData, which sends an
 * asynchronous request. The reply arrives in ClassHandler, which passes it to BindData. BindData
 * adds the items to both myNewsList and myViewList, refreshes the adapter and ends any pull
 * animation through FinishRequest. myViewList always starts with one slide entry, followed by one
 * entry per loaded news item, in load order.
 */
package com.talrilia.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApp;
import com.talrilia.app.MyAppMsg;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.mobile.R;
import com.talrilia.widgets.MyImageView;
import com.talrilia.widgets.MyPullToRefresh;
import com.talrilia.widgets.MySlide;
import com.talrilia.widgets.MyViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 此类用于新闻Tab内容首页
 * 
 */
@SuppressLint("InflateParams")
public class MyNewsHomeSlidePage
{

	private Context myContext;
	private Handler myHandler;
	/**
	 * Holds the id of the last loaded news item during a "load" request and is empty otherwise, so
	 * an empty value asks the server for the first page.
	 */
	private String myPagingFlagId = "";
	/**
	 * Page size, sent to the server as a string; each request asks for up to this many items.
	 */
	private String myDataCount = "10";
	/**
	 * Holds the news data as parsed. Only its emptiness and its last id steer paging; rows are
	 * drawn from myViewList.
	 */
	private List<Map<String, Object>> myNewsList = new ArrayList<Map<String, Object>>();
	/**
	 * Holds the rows the adapter shows. Index 0 is the slide entry and later entries are news rows
	 * built by NewsMap, so this list is one longer than myNewsList once data has loaded.
	 */
	private List<Map<String, Object>> myViewList = new ArrayList<Map<String, Object>>();

	private MyViewPager myViewPager;
	private RelativeLayout mySlideLayout;
	private String myTypeValue;


	private BaseAdapter myAdapter;
	private PullToRefreshListView myPtrView;
	private MySlide mySlide;
	/**
	 * First visible list position, saved by Pause and restored by Resume.
	 */
	private int myFirstItemPosition;

	// 列表适配器：幻灯片与新闻两种View类型
	private class MyAdapter extends BaseAdapter
	{
		/**
		 * These two values double as indexes into the adapter's view types, so they must stay
		 * within 0 to getViewTypeCount() - 1.
		 */
		private int ViewType_Slide = 0;
		private int ViewType_News = 1;

		@Override
		public int getCount()
		{
			return myViewList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getItemViewType(int position)
		{
			return myViewList.get(position).get("viewType").toString().equals("slide") ? ViewType_Slide : ViewType_News;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{

			final MyViewHolder holder;

			// A recycled view keeps its type, so a slide row always gets the single shared
			// mySlideLayout back. Its holder has null fields, and those fields are only read for
			// news rows.
			if (convertView == null)
			{
				holder = new MyViewHolder();
				if (getItemViewType(position) == ViewType_Slide)
				{
					convertView = mySlideLayout;
				} else
				{
					convertView = LayoutInflater.from(myContext).inflate(R.layout.wstx_news_home_news_item, null);
					holder.newsIconImg = (MyImageView) convertView.findViewById(R.id.wstx_news$home_news_item_icon);
					holder.newsTitleTxt = (TextView) convertView.findViewById(R.id.wstx_news$home_news_item_title);
					holder.newsDateTxt = (TextView) convertView.findViewById(R.id.wstx_news$home_news_item_date);
					holder.newsTypeTxt = (TextView) convertView.findViewById(R.id.wstx_news$home_news_item_type);
				}
				convertView.setTag(holder);
			} else
			{
				holder = (MyViewHolder) convertView.getTag();
			}

			if (getItemViewType(position) == ViewType_News)
			{
				final String articleId = myViewList.get(position).get("id").toString();
				// Each call rebinds the icon URL and the click target, because a recycled row may
				// have shown a different article before.
				holder.newsIconImg.Init(myViewList.get(position).get("iconUrl").toString(), 0, "small");
				holder.newsIconImg.BindOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (IsCanClick())
						{
							GoToArticlePage(articleId);
						}
					}
				});
				holder.newsIconImg.LoadImg();

				holder.newsTitleTxt.setText(myViewList.get(position).get("title").toString());
				holder.newsDateTxt.setText(myViewList.get(position).get("date").toString());
				holder.newsTypeTxt.setText(myViewList.get(position).get("type").toString());
			}
			return convertView;
		}

	}

	private static class MyViewHolder
	{
		MyImageView newsIconImg;
		TextView newsTitleTxt;
		TextView newsDateTxt;
		TextView newsTypeTxt;
	}



	/**
	 * The context must be an Activity, because GoToArticlePage casts it.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public MyNewsHomeSlidePage(Context context, MyViewPager viewPager, LinearLayout contentLayout, String typeValue)
	{
		myContext = context;
		myHandler = new ClassHandler(this);
		myAdapter = new MyAdapter();

		myViewPager = viewPager;

		// 绑定指定的幻灯片
		mySlideLayout = (RelativeLayout) LayoutInflater.from(myContext).inflate(R.layout.wstx_public_slide, null);
		// The slide height is the screen width times 5/12, using integer division first. For
		// example, a width of 1080 gives 1080 / 12 = 90 and 90 × 5 = 450 pixels.
		mySlideLayout.setLayoutParams(new AbsListView.LayoutParams(new MyApp().ScreenWidth(myContext), new MyApp().ScreenWidth(myContext) / 12 * 5));

		myTypeValue = typeValue;

		mySlide = new MySlide(myContext, "news", 10, mySlideLayout);
		mySlide.BindNewsViewPager(myViewPager);

		// 实例化PullToRefresh
		myPtrView = (PullToRefreshListView) contentLayout.findViewById(R.id.wstx_news$home_slide_page_ptrview);
		myPtrView.setAdapter(myAdapter);
		myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				Refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// A pull-up also retries the slideshow when it has no data yet, then asks for the
				// next page.
				if (mySlide.myDataList.isEmpty())
				{
					mySlide.Update("refresh");
				}
				GetData("load");
			}
		});

		myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (IsCanClick())
				{
					// The list reports positions one higher than myViewList indexes, so position 0
					// is skipped and position p maps to entry p - 1. The slide entry then fails
					// the "news" check.
					if (position > 0)
					{
						Map<String, Object> viewMap = myViewList.get(position - 1);
						if (viewMap.get("viewType").equals("news"))
						{
							GoToArticlePage(viewMap.get("id").toString());
						}
					}
				}
			}
		});

		myPtrView.getRefreshableView().setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning false lets the list still handle the touch after the pager is allowed
				// to scroll again.
				myViewPager.SetCanScroll(true);
				return false;
			}
		});

		// Image loading pauses while the list is scrolling or flinging.
		myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));

		new MyPullToRefresh().Init(myPtrView);

		// 获取消息中心未读消息数据
		new MyAppMsg().GetMsgCenterData(myContext, myHandler);

	}

	/**
	 * The first visit loads data. Later visits return to the saved scroll spot and resume the
	 * slideshow, or retry it if it never loaded.
	 */
	public void Resume()
	{
		if (myNewsList.isEmpty())
		{
			GetData("init");
		} else
		{
			myPtrView.getRefreshableView().setSelection(myFirstItemPosition);
		}
		if (mySlide.myDataList.isEmpty())
		{
			mySlide.Update("refresh");
		} else
		{
			mySlide.Play();
		}
	}

	public void Pause()
	{
		myFirstItemPosition = myPtrView.getRefreshableView().getFirstVisiblePosition();
		mySlide.Stop();
	}

	public void Refresh()
	{
		GetData("refresh");
		mySlide.Update("refresh");
	}

	// 从服务端获取数据并绑定
	private void GetData(String getType)
	{
		// Only a "load" with existing items pages from the last id. For example, with items a, b
		// and c loaded, the request carries "c". "init" and "refresh" send an empty id.
		if (getType.equals("load") && !myNewsList.isEmpty())
		{
			myPagingFlagId = myNewsList.get(myNewsList.size() - 1).get("id").toString();
		} else
		{
			myPagingFlagId = "";
		}

		// Both lists are cleared and the adapter is notified before the request goes out, so the
		// list never shows rows missing from myViewList.
		if (getType.equals("refresh"))
		{
			myNewsList.clear();
			myViewList.clear();
			myAdapter.notifyDataSetChanged();
		}

		// Restores the slide entry whenever the row list is empty, which keeps it at index 0.
		if (myViewList.isEmpty())
		{
			myViewList.add(SlideMap());
		}

		try
		{
			JSONObject json = new JSONObject();
			json.put("newsType", myTypeValue);
			json.put("pagingFlagId", myPagingFlagId);
			json.put("newsCount", myDataCount);

			// The request runs asynchronously. Its result comes back to ClassHandler as a
			// "getNewsData" message.
			new MyNetWork().SendRequest(myContext, myHandler, "getNewsData", "news", "GetNews", json);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	// 绑定新闻到页面中
	private void BindData(JSONObject json)
	{

		// Items are gathered first. If parsing throws partway through, the items read before the
		// bad one are still bound.
		List<Map<String, Object>> nNewsList = new ArrayList<Map<String, Object>>();
		try
		{
			JSONArray jsonNewsArr = json.getJSONArray("news");
			for (int i = 0; i < jsonNewsArr.length(); i++)
			{
				Map<String, Object> newsMap = new HashMap<String, Object>();
				newsMap.put("id", jsonNewsArr.getJSONObject(i).getString("newsId"));
				newsMap.put("type", jsonNewsArr.getJSONObject(i).getString("newsType"));
				newsMap.put("iconUrl", jsonNewsArr.getJSONObject(i).getString("newsIconUrl"));
				newsMap.put("title", jsonNewsArr.getJSONObject(i).getString("newsTitle"));
				newsMap.put("date", jsonNewsArr.getJSONObject(i).getString("newsDate"));

				nNewsList.add(newsMap);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		if (!nNewsList.isEmpty())
		{
			if (!myNewsList.isEmpty())
			{
				// The image memory cache is cleared only when RandomNum, given the current item
				// count and 50, returns 0, and only if items were already shown.
				int temp = new MyFunctions().RandomNum(myNewsList.size(), 50);
				if (temp == 0)
				{
					new MyApplication().ClearImageLoaderMemoryCache();
				}
			}

			for (Map<String, Object> newsMap : nNewsList)
			{
				myNewsList.add(newsMap);
			}

			for (Map<String, Object> newsMap : nNewsList)
			{
				myViewList.add(NewsMap(newsMap));
			}

			// A single notify covers both appended lists.
			myAdapter.notifyDataSetChanged();

			FinishRequest("");
		} else
		{
			// An empty reply means there is no content at all on a first load, or no more content
			// when paging.
			if (myNewsList.isEmpty())
			{
				FinishRequest("暂无内容");
			} else
			{
				FinishRequest("暂无更多内容");
			}
		}

	}


	// 构造ViewList幻灯片Item
	private Map<String, Object> SlideMap()
	{
		Map<String, Object> viewMap = new HashMap<String, Object>();
		viewMap.put("viewType", "slide");
		return viewMap;
	}

	// 构造ViewList新闻Item
	private Map<String, Object> NewsMap(Map<String, Object> dataMap)
	{
		// Copies each field as a string. A missing key in dataMap would throw here.
		Map<String, Object> viewMap = new HashMap<String, Object>();
		viewMap.put("viewType", "news");
		viewMap.put("id", dataMap.get("id").toString());
		viewMap.put("type", dataMap.get("type").toString());
		viewMap.put("iconUrl", dataMap.get("iconUrl").toString());
		viewMap.put("title", dataMap.get("title").toString());
		viewMap.put("date", dataMap.get("date").toString());
		return viewMap;
	}

	// 更新消息中心数据，有新消息时发送通知
	private void GetAppMsgCenterDataSuccess(JSONObject json)
	{
		new MyAppMsg().UpdateMsgCenterData(myContext, json);
		// After the update, hasNewMsg decides whether a notification is sent.
		if (MyAppMsg.hasNewMsg)
		{
			// 发送通知
			new MyAppMsg().SendNotification(myContext);
		}
	}


	/**
	 * The page is held through a WeakReference, so a pending message does not keep a discarded
	 * page alive. Messages arriving after collection are dropped.
	 */
	private static class ClassHandler extends Handler
	{

		WeakReference<MyNewsHomeSlidePage> currentPage;

		ClassHandler(MyNewsHomeSlidePage page)
		{
			currentPage = new WeakReference<MyNewsHomeSlidePage>(page);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (currentPage.get() == null) return;

			String msgType = msg.getData().getString("type");
			String result = msg.getData().getString("msg");

			if (msgType.equals("getNewsData"))
			{
				if (result.equals("success"))
				{
					SerializableMap extraMap = (SerializableMap) msg.getData().get("extra");
					JSONObject json = (JSONObject) extraMap.GetMap().get("result");
					currentPage.get().BindData(json);

				} else
				{
					// The "err：" prefix is removed before the text is shown to the user.
					currentPage.get().FinishRequest(result.replace("err：", ""));
				}
			} else if (msgType.equals("getAppMsgCenterData"))
			{
				if (result.equals("success"))
				{
					SerializableMap extraMap = (SerializableMap) msg.getData().get("extra");
					JSONObject json = (JSONObject) extraMap.GetMap().get("result");
					currentPage.get().GetAppMsgCenterDataSuccess(json);
				}
			}
		}
	}

	// 判断是否可以执行点击事件
	private boolean IsCanClick()
	{
		// Clicks are ignored during a refresh, and otherwise limited by MyValidate's short-click
		// check.
		if (myPtrView.isRefreshing())
		{
			return false;
		} else
		{
			return new MyValidate().IsCanShortClick();
		}
	}

	// 请求完成后执行
	private void FinishRequest(String msg)
	{
		// An empty message ends the pull animation silently.
		if (!msg.equals(""))
		{
			new MyMsg().ShowMessage(myContext, msg, false);
		}

		// The animation is completed only while one is running, so a plain "init" load just shows
		// its message.
		if (myPtrView.isRefreshing())
		{
			myPtrView.onRefreshComplete();
		}
	}

	// 前往新闻文章页面
	private void GoToArticlePage(String articleId)
	{
		// "news$home" is passed as the source tag for the article page.
		new MyNews().GoToArticlePage((Activity) myContext, "news$home", articleId);
	}

}
