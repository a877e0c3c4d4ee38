/*
 * Drives one pull-to-refresh list of news for a single category value. The constructor wires the
 * adapter, the pull-down and pull-up listeners, row clicks and image pausing on scroll. Resume
 * loads the first page when nothing is loaded. Pull-down reloads from the start, and pull-up asks
 * for items after the last loaded id. GetData sends the request with myHandler. ClassHandler then
 * calls BindData on success or FinishRequest with the error text. myNewsList is shared by the
 * adapter, the click handlers and the paging logic, so each change to it must be followed by
 * notifyDataSetChanged.
 */
package com.talrilia.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.mobile.R;
import com.talrilia.widgets.MyImageView;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyNewsHomeNewsPage {
	private Context myContext;
	private String myTypeValue;
	private Handler myHandler;
	private List<Map<String, Object>> myNewsList;
	private BaseAdapter myAdapter;
	private PullToRefreshListView myPtrView;
	/**
	 * Paging cursor sent to the server: the id of the last loaded item, or empty to start from the
	 * first item.
	 */
	private String myPagingFlagId = "";
	/**
	 * Page size, sent as a string.
	 */
	private String myDataCount = "10";

	// page必须传入context，view和页面类型（value）
	public MyNewsHomeNewsPage(Context context, LinearLayout pageLayout,
			String typeValue) {
		myNewsList = new ArrayList<Map<String, Object>>();
		myContext = context;
		myHandler = new ClassHandler(MyNewsHomeNewsPage.this);
		myAdapter = new MyAdapter();
		myTypeValue = typeValue;

		myPtrView = (PullToRefreshListView) pageLayout
				.findViewById(R.id.wstx_news$home_news_page_ptrview);

		myPtrView.setAdapter(myAdapter);

		myPtrView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					// 下拉刷新
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						GetData("refresh");
					}

					// 上拉加载
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						GetData("load");
					}
				});

		myPtrView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (IsCanClick()) {
							// Click positions are offset by one from myNewsList: position 0 is
							// ignored, and position n opens item n-1.
							if (position > 0) {
								GoToArticlePage(myNewsList.get(position - 1)
										.get("id").toString());
							}
						}
					}
				});

		// Pauses image loading while the list scrolls and while it flings.
		myPtrView.getRefreshableView().setOnScrollListener(
				new PauseOnScrollListener(new MyApplication().ImageLoader(),
						true, true));

		new MyPullToRefresh().Init(myPtrView);
	}

	public void Resume() {
		// Loads only when the list is empty, so coming back to the page keeps the items already
		// loaded.
		if (myNewsList.isEmpty()) {
			GetData("init");
		}
	}

	public void Refresh() {
		GetData("refresh"); // 刷新
	}

	private void GetData(String type) {
		// 刷新，初始，都从第一条取起
		if (type.equals("load") && !myNewsList.isEmpty()) {
			myPagingFlagId = myNewsList.get(myNewsList.size() - 1).get("id")
					.toString();
		} else {
			myPagingFlagId = "";
		}

		// 刷新时清空原来的信息
		if (type.equals("refresh")) {
			// BindData always appends, so without this clear a refresh would add fresh items after
			// the stale ones.
			myNewsList.clear();
			myAdapter.notifyDataSetChanged();
		}

		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("newsType", myTypeValue);
			jsonRequest.put("pagingFlagId", myPagingFlagId);
			jsonRequest.put("newsCount", myDataCount);

			MyNetWork myNetWork = new MyNetWork();
			// The reply comes back to myHandler tagged "getData", which is the type ClassHandler
			// handles.
			myNetWork.SendRequest(myContext, myHandler, "getData", "news",
					"GetNews", jsonRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void BindData(JSONObject jsonData) {
		List<Map<String, Object>> nNewsList = new ArrayList<Map<String, Object>>();

		try {
			// A missing "news" array or a bad element keeps only the items parsed so far; if none
			// were parsed, this counts as no content.
			JSONArray jsonNews = jsonData.getJSONArray("news");
			for (int i = 0; i < jsonNews.length(); i++) {
				Map<String, Object> newsMap = new HashMap<String, Object>();
				newsMap.put("id", jsonNews.getJSONObject(i)
						.getString("newsId"));
				newsMap.put("type", jsonNews.getJSONObject(i).getString(
						"newsType"));
				newsMap.put("iconUrl", jsonNews.getJSONObject(i).getString(
						"newsIconUrl"));
				newsMap.put("title", jsonNews.getJSONObject(i).getString(
						"newsTitle"));
				newsMap.put("date", jsonNews.getJSONObject(i).getString(
						"newsDate"));

				nNewsList.add(newsMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 有更多内容
		if (!nNewsList.isEmpty()) {
			// 随机清缓存
			if (!myNewsList.isEmpty()) {
				// Only a RandomNum result of 0 clears the image memory cache; the call takes the
				// current item count and 50.
				int ri = new MyFunctions().RandomNum(myNewsList.size(), 50);
				if (ri == 0) {
					new MyApplication().ClearImageLoaderMemoryCache();
				}
			}

			// 把新请求的数据保存
			for (Map<String, Object> nDataMap : nNewsList) {
				myNewsList.add(nDataMap);
			}

			myAdapter.notifyDataSetChanged();

			FinishRequest("");
		} else {
			// 刷新或初始时暂无内容
			if (myNewsList.isEmpty()) {
				FinishRequest("暂无内容");
			} else {
				// 上拉时暂无更多内容
				FinishRequest("暂无更多内容");
			}
		}
	}

	/**
	 * Clicks are refused while a refresh or load is running; otherwise MyValidate.IsCanShortClick
	 * decides.
	 */
	private boolean IsCanClick() {
		if (myPtrView.isRefreshing()) {
			return false;
		} else {
			return new MyValidate().IsCanShortClick();
		}
	}

	/**
	 * An empty msg shows nothing. The refresh indicator is stopped in every case, which ends both
	 * the success path and the error path.
	 */
	private void FinishRequest(String msg) {
		if (!msg.equals("")) {
			new MyMsg().ShowMessage(myContext, msg, false);
		}

		if (myPtrView.isRefreshing()) {
			myPtrView.onRefreshComplete();
		}
	}
    
	private void GoToArticlePage(String articleId){
		// myContext must be an Activity, or this cast throws.
		new MyNews().GoToArticlePage((Activity)myContext, "news$home", articleId);
	}
	
	/**
	 * Holds the page only through a WeakReference, and drops messages that arrive after the page
	 * is gone.
	 */
	private static class ClassHandler extends Handler {

		WeakReference<MyNewsHomeNewsPage> currentPage;

		ClassHandler(MyNewsHomeNewsPage page) {
			currentPage = new WeakReference<MyNewsHomeNewsPage>(page);
		}

		@Override
		public void handleMessage(Message message) {
			if (currentPage.get() == null) return;
			String type = message.getData().getString("type");
			String msg = message.getData().getString("msg");

			if (type.equals("getData")) {
				// Any msg other than "success" counts as an error; its "err：" prefix is removed
				// before it is shown.
				if (msg.equals("success")) {
					currentPage
							.get()
							.BindData(
									(JSONObject) ((SerializableMap) message
											.getData().get("extra")).GetMap()
											.get("result"));
				} else {
					currentPage.get().FinishRequest(msg.replace("err：", ""));
				}
			}
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return myNewsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the item map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			MyViewHolder holder;

			if (view == null) {
				holder = new MyViewHolder();

				view = LayoutInflater.from(myContext).inflate(
						R.layout.wstx_news_home_news_item, null);
				holder.iconImg = (MyImageView) view
						.findViewById(R.id.wstx_news$home_news_item_icon);
				holder.titleTxt = (TextView) view
						.findViewById(R.id.wstx_news$home_news_item_title);
				holder.dateTxt = (TextView) view
						.findViewById(R.id.wstx_news$home_news_item_date);
				holder.typeTxt = (TextView) view
						.findViewById(R.id.wstx_news$home_news_item_type);

				view.setTag(holder);
			} else {
				holder = (MyViewHolder) view.getTag();
			}

			// The row view is recycled, so the icon listener is bound again each time with this
			// row's id.
			final String articleId = myNewsList.get(position).get("id")
					.toString();

			holder.iconImg.Init(
					myNewsList.get(position).get("iconUrl").toString(), 0,
					"small");
			holder.iconImg.BindOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (IsCanClick()) {
						GoToArticlePage(articleId);
					}
				}
			});
			holder.iconImg.LoadImg();

			holder.titleTxt.setText(myNewsList.get(position).get("title")
					.toString());
			holder.dateTxt.setText(myNewsList.get(position).get("date")
					.toString());
			holder.typeTxt.setText(myNewsList.get(position).get("type")
					.toString());

			return view;
		}
	}

	/**
	 * Stored on each row view with setTag, so a recycled row reuses its child views without
	 * calling findViewById again.
	 */
	private static class MyViewHolder {
		MyImageView iconImg;
		TextView titleTxt;
		TextView dateTxt;
		TextView typeTxt;
	}
}
