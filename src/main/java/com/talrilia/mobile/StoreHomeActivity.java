/*
 * Runs the store home screen: a pull-to-refresh list whose adapter, topic section and head bar
 * belong to a MyStoreHome created in Init with this activity's handler. Pull gestures refresh or
 * page the commodity list, and the topic section is refetched whenever it has no data. Scrolling
 * decides whether the head bar is shown. ClassHandler routes replies by "type" to MyStoreHome's
 * update methods or to FinishRequest. onResume and onPause start and stop the topic section, so
 * they rely on Init having built myStoreHome in onCreate.
 */
package com.talrilia.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.SerializableMap;
import com.talrilia.store.MyStoreHome;
import com.talrilia.widgets.MyNavigationBar;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * @note Home
 */
public class StoreHomeActivity extends AppCompatActivity
{
	//Handler
	private Handler myHandler;

	//Layout
	private PullToRefreshListView myPtrView;
	private MyNavigationBar myNavigationBar;

	//Store Home
	private MyStoreHome myStoreHome;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_home);

		Init();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.store_home, menu);
		// Returning false keeps the inflated options menu from being shown.
		return false;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		return id == R.id.action_settings ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		myStoreHome.UpdateHeadBarSearchTxt();

		// An empty topic list is fetched again on each resume; otherwise the existing topics
		// resume playing after onPause stopped them.
		if (myStoreHome.myTopic.myDataList.isEmpty())
			myStoreHome.myTopic.Update("refresh");
		else
			myStoreHome.myTopic.Play();

		if (myNavigationBar != null)
			myNavigationBar.BtnClick("store");
	}
	@Override
	protected void onPause()
	{
		super.onPause();

		// Stops the topic section while the screen is hidden, then clears the image loader's
		// memory cache.
		myStoreHome.myTopic.Stop();

		MyApplication myApplication = new MyApplication();
		myApplication.ClearImageLoaderMemoryCache();
	}

	//EVENTS
	//QRCode
	public void btnQRCode_click(View v)
	{
		Intent intent = new Intent(StoreHomeActivity.this, MyQRCodeActivity.class);
		startActivity(intent);
	}
	//Search
	public void btnSearch_click(View v)
	{
		Intent intent = new Intent(StoreHomeActivity.this, StoreSearchActivity.class);
		startActivity(intent);
	}
	//Classification
	public void btnClassification_click(View v)
	{
		Intent intent = new Intent(StoreHomeActivity.this, StoreCommoditiesClassificationsActivity.class);
		startActivity(intent);
	}

	/** 
	* @methodsName  Init
	* @description  设置控件
	* @return void
	*/
	private void Init()
	{
		myHandler = new ClassHandler(this);

		myStoreHome = new MyStoreHome(this, myHandler);

		myNavigationBar = new MyNavigationBar(this, "store");

		//show pullToRefreshListView
		myPtrView = (PullToRefreshListView) findViewById(R.id.store$home_ptrview);
		// The list shows whatever MyStoreHome binds into its own adapter.
		myPtrView.setAdapter(myStoreHome.myAdapter);
		myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// A pull-down refreshes the topic section and the commodity list together.
				myStoreHome.myTopic.Update("refresh");
				myStoreHome.GetCommoditiesData("refresh");
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// A pull-up first retries the topic section if it is still empty, then asks
				// MyStoreHome for the next commodity page.
				if (myStoreHome.myTopic.myDataList.isEmpty())
					myStoreHome.myTopic.Update("refresh");
				myStoreHome.GetCommoditiesData("load");
			}
		});
		myPtrView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>()
		{
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction)
			{
				// The head bar is hidden as soon as a pull starts.
				if (state == PullToRefreshBase.State.PULL_TO_REFRESH)
				{
					if (myStoreHome.myHeadBarLayout.getVisibility() == View.VISIBLE)
					{
						myStoreHome.myHeadBarLayout.setVisibility(View.GONE);
					}
				}else if (state == PullToRefreshBase.State.RESET)
				{
					myStoreHome.myHeadBarLayout.getVisibility();
				}
			}
		});
		myPtrView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			int slideHeight = 0;
			int controlBarHeight = 0;
			int topicHeight = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				View firstView = view.getChildAt(0);//第一个可见的view

				if (firstView != null)
				{
					int topY = firstView.getTop();

					if (firstVisibleItem >= 0 && firstVisibleItem <= 3)
					{
						if (firstVisibleItem == 1 && slideHeight == 0)
						{
							slideHeight = firstView.getHeight();
						}else if (firstVisibleItem == 2 && controlBarHeight == 0)
						{
							controlBarHeight = firstView.getHeight();
						}else if (firstVisibleItem == 3 && topicHeight == 0)
						{
							topicHeight = firstView.getHeight();
						}

						int scrollY = 0;
						if (firstVisibleItem == 1)
						{
							scrollY = -topY;
						}else if (firstVisibleItem == 2)
						{
							scrollY = slideHeight - topY;
						}else if (firstVisibleItem == 3)
						{
							scrollY = slideHeight + controlBarHeight - topY;
						}
					}

					// The head bar stays hidden while one of rows 0 to 3 is the first visible row
					// and is shown once the list scrolls past them. This runs only when the list
					// has a child view.
					if (firstVisibleItem <= 3)
					{
						myStoreHome.myHeadBarLayout.setVisibility(View.GONE);
					}else
					{
						myStoreHome.myHeadBarLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		//show pulltorefresh
		new MyPullToRefresh().Init(myPtrView);
	}

	//Finish Request
	private void FinishRequest(String msg)
	{
		// Unlike the coupon screen there is no progress bar here; this only shows a non-empty
		// message and ends the pull indicator.
		if (!msg.equals(""))
		{
			new MyMsg().ShowMessage(this, msg, false);
		}
		if (myPtrView.isRefreshing())
		{
			myPtrView.onRefreshComplete();
		}
	}

	//HANDLER
	private static class ClassHandler extends Handler
	{
		WeakReference<StoreHomeActivity> currentActivity;
		ClassHandler(StoreHomeActivity activity)
		{
			currentActivity = new WeakReference<StoreHomeActivity>(activity);
		}
		@Override
		public void handleMessage(Message message)
		{
			String type = message.getData().getString("type");
			String msg = message.getData().getString("msg");
			// If the activity has been collected, the reply is dropped.
			StoreHomeActivity activity = currentActivity.get();
			if (activity == null)
			{
				return;
			}
			// Replies are routed by type. Failed getIconsInfo and downloadImg replies have no else
			// branch, so they change nothing.
			if(type.equals("getIconsInfo"))
			{
				if(msg.equals("success"))
				{
					activity.myStoreHome.UpdateControlBar((JSONObject)((SerializableMap)message.getData().get("extra")).GetMap().get("result"));
				}
			}else if(type.equals("downloadImg"))
			{
				if(msg.equals("success"))
				{
					activity.myStoreHome.UpdateControlBarIcon(((SerializableMap) message.getData().get("extra")).GetMap());
				}
			}
			else if(type.equals("getCommodities"))
			{
				if(msg.equals("success"))
				{
					activity.myStoreHome.BindCommoditiesData((JSONObject)((SerializableMap)message.getData().get("extra")).GetMap().get("result"));
				}else
				{
					// A failed commodity page rolls back MyStoreHome's page counter, so the next
					// pull-up retries the same page.
					if(activity.myStoreHome.myCommodityPagingFlagId > 1)
					{
						activity.myStoreHome.myCommodityPagingFlagId-- ;
					}
					activity.FinishRequest(msg.replace("err：", ""));
				}
			}else if(type.equals("finishRequest"))
			{
				// "finishRequest" messages are shown as they are, with no "err：" prefix stripped.
				activity.FinishRequest(msg);
			}
		}
	}
}
