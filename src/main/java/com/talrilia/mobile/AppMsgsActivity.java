/*
 * Shows a paged, pull-to-refresh list of one kind of message, picked by the "msgType" intent
 * extra, and opens a matching page when a row is tapped. Init wires up the list and calls GetData,
 * which asks MyAppMsg for a page and hands it myHandler for the reply. ClassHandler routes a
 * success to BindData, which appends the parsed rows to myMsgList and refreshes the adapter, and
 * routes an error to FinishRequest, which shows the notice and hides whichever loading indicator
 * is up. myMsgList is the state shared by the adapter, the paging cursor and the click handling,
 * while myMsgType picks the title, the row layout, the field bindings and the tap target.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApp;
import com.talrilia.app.MyAppMsg;
import com.talrilia.app.MyApplication;
import com.talrilia.bbs.MyBBS;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.store.MyStore;
import com.talrilia.widgets.MyImageView;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AppMsgsActivity extends AppCompatActivity {
	/**
	 * Rows as maps whose keys depend on myMsgType; BindData appends to it and a refresh clears it,
	 * so row positions index straight into it.
	 */
	private List<Map<String, Object>> myMsgList = new ArrayList<Map<String, Object>>();
	private Handler myHandler;
	private BaseAdapter myAdapter;
	private TextView myTitleTxt;
	private PullToRefreshListView myPtrView;
	private ProgressBar myProgressBar;
	private String myMsgType;
	/**
	 * Paging flag sent with each request: the "id" of the last loaded row for a "load", otherwise
	 * empty.
	 */
	private String myPagingFlagId;
	/**
	 * Built in Init only for "store$topic", the one row layout that applies it.
	 */
	private LinearLayout.LayoutParams myStoreTopicIconLayoutParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_msgs);
		Init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.app_msgs, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 清除图片内存缓存，避免内存溢出
		MyApplication myApplication = new MyApplication();
		myApplication.ClearImageLoaderMemoryCache();
	}

	public void btnGoBack_click(View v) {
		finish();
	}

	/**
	 * Holds the activity weakly so pending replies don't keep a closed screen alive; a reply that
	 * arrives after the activity is collected is dropped.
	 */
	private static class ClassHandler extends Handler {
		WeakReference<AppMsgsActivity> currentActivity;

		ClassHandler(AppMsgsActivity thisActivity) {
			currentActivity = new WeakReference<AppMsgsActivity>(thisActivity);
		}

		public void handleMessage(Message msg) {
			if (currentActivity.get() == null) return;
			String nType = msg.getData().getString("type");
			String nMsg = msg.getData().getString("msg");
			if (nType.equals("getAppMsgs")) {
				if (nMsg.equals("success")) {
					// On success the bundle's "extra" entry carries a SerializableMap whose
					// "result" value is the JSON reply.
					SerializableMap nSerializableMap = (SerializableMap) msg.getData().get("extra");
					JSONObject nJsonData = (JSONObject) nSerializableMap.GetMap().get("result");
					currentActivity.get().BindData(nJsonData);
				} else {
					// The "err：" prefix, with its full-width colon, is stripped so only the reason
					// is shown.
					currentActivity.get().FinishRequest(nMsg.replace("err：", ""));
				}
			}
		}

	}

	private void Init() {
		myHandler = new ClassHandler(AppMsgsActivity.this);
		myAdapter = new MyAdapter();
		Intent intent = getIntent();
		myMsgType = intent.getStringExtra("msgType");
		if (myMsgType.equals("store$topic")) {
			MyApp myApp = new MyApp();
			// Image width is the screen width less 20dp on each side, and height is width/16*7
			// with integer division first, e.g. 960px gives 60*7 = 420px.
			int nImgWidth = myApp.ScreenWidth(AppMsgsActivity.this) - myApp.DPConvertToPX(AppMsgsActivity.this, 20 * 2);
			int nImgHeight = nImgWidth / 16 * 7;
			myStoreTopicIconLayoutParams = new LinearLayout.LayoutParams(nImgWidth, nImgHeight);
			myStoreTopicIconLayoutParams.setMargins(0, myApp.DPConvertToPX(AppMsgsActivity.this, 7), 0, 0);
		}

		myTitleTxt = (TextView) findViewById(R.id.app$msgs_title_txt); // 标题
		myPtrView = (PullToRefreshListView) findViewById(R.id.app$msgs_ptrview); // 列表
		myPtrView.setAdapter(myAdapter); // 设置适配器
		// 设置 item 点击事件
		myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				position -= 1; // 因为 ListView 用了 HeaderView，position 需要减 1
				// A tap on the header would give -1 after the shift, so it is ignored.
				if (IsCanClick() && position >= 0) {
					GoToTargetPage(position);
				}
			}
		});
		// 设置刷新与加载更多事件
		myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				GetData("refresh");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				GetData("load");
			}
		});
		MyPullToRefresh myPullToRefresh = new MyPullToRefresh();
		myPullToRefresh.Init(myPtrView);
		myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true)); // 滚动时暂停加载图片
		myProgressBar = (ProgressBar) findViewById(R.id.app$msgs_progressbar); // 加载时间长时的替代控件

		// A type outside these four leaves the layout's default title.
		if (myMsgType.equals("bbs$reply")) {
			myTitleTxt.setText("我的回复");
		} else if (myMsgType.equals("bbs$pm")) {
			myTitleTxt.setText("我的私信");
		} else if (myMsgType.equals("store$topic")) {
			myTitleTxt.setText("优惠促销");
		} else if (myMsgType.equals("system$notice")) {
			myTitleTxt.setText("系统通知");
		}

		GetData("init");
	}

	private void GetData(String dataType) {
		// 获取分页起点标志
		if (dataType.equals("load") && !myMsgList.isEmpty()) {
			myPagingFlagId = myMsgList.get(myMsgList.size() - 1).get("id").toString();
		} else {
			myPagingFlagId = "";
		}
		// 刷新操作，清空列表和适配器
		if (dataType.equals("refresh")) {
			// Clearing before the request means BindData's append leaves only the new page, and
			// the adapter is told at once so it never shows removed rows.
			myMsgList.clear();
			myAdapter.notifyDataSetChanged();
		}

		// A pull gesture already shows its own indicator, so the progress bar appears only for
		// "init" and other requests made without one.
		if (!myPtrView.isRefreshing()) {
			myProgressBar.setVisibility(View.VISIBLE);
		}

		MyAppMsg myAppMsg = new MyAppMsg();
		myAppMsg.GetMsgData(AppMsgsActivity.this, myHandler, myMsgType, myPagingFlagId);
	}

	private void BindData(JSONObject jsonData) {
		List<Map<String, Object>> nMsgList = new MyAppMsg().MyMsgDataList(myMsgType, jsonData);
		// Rows are appended rather than replaced, so paged loads accumulate; a refresh already
		// emptied the list.
		if (!nMsgList.isEmpty()) {
			for (Map<String, Object> nItemMap : nMsgList) {
				myMsgList.add(nItemMap);
			}
			myAdapter.notifyDataSetChanged();
			FinishRequest("");
		} else {
			// An empty reply says "no messages" when nothing is loaded yet and "no new messages"
			// when earlier pages exist.
			if (myMsgList.isEmpty()) {
				FinishRequest("暂无消息");
			} else {
				FinishRequest("暂无新消息");
			}
		}
	}

	/**
	 * Taps are refused while either loading indicator is up, since a refresh empties myMsgList and
	 * a tapped position could then be out of range; MyValidate's short-click check must also pass.
	 */
	private boolean IsCanClick() {
		return !myPtrView.isRefreshing() && myProgressBar.getVisibility() != View.VISIBLE && new MyValidate().IsCanShortClick();
	}

	/**
	 * An empty notice means a quiet finish; both indicators are switched off whichever one was
	 * used.
	 */
	private void FinishRequest(String notice) {
		if (!notice.equals("")) {
			new MyMsg().ShowMessage(AppMsgsActivity.this, notice, false);
		}

		if (myPtrView.isRefreshing()) {
			myPtrView.onRefreshComplete();
		}

		if (myProgressBar.getVisibility() == View.VISIBLE) {
			myProgressBar.setVisibility(View.GONE);
		}
	}

	private void GoToTargetPage(int position) {
		if (myMsgType.equals("bbs$reply")) {
			// Opens the post given by the row's "postId".
			new MyBBS().GoToPostPage(AppMsgsActivity.this, "app$msgs", "帖子", myMsgList.get(position).get("postId").toString());
		} else if (myMsgType.equals("bbs$pm")) {

		} else if (myMsgType.equals("store$topic")) {
			// Opens the row's "topicWebUrl" in a topic web view.
			new MyStore().GoToTopicWebView(AppMsgsActivity.this, "专题", myMsgList.get(position).get("topicWebUrl").toString());
		} else if (myMsgType.equals("system$notice")) {

		}
	}

	@SuppressLint("InflateParams")
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return myMsgList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row map; callers read rows from myMsgList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MyViewHolder holder;
			// The layout depends only on myMsgType, which is fixed for the activity, so every
			// recycled view already holds the right layout and holder.
			if (convertView == null) {
				holder = new MyViewHolder();
				if (myMsgType.equals("bbs$reply")) {
					convertView = LayoutInflater.from(AppMsgsActivity.this).inflate(R.layout.wstx_app_msgs_bbs_reply_item, null);
					holder.bbsReplyPostTitleTxt = (TextView) convertView.findViewById(R.id.wstx_app$msgs$bbs_reply_item_posttitle_txt);
					holder.bbsReplyComContentTxt = (TextView) convertView.findViewById(R.id.wstx_app$msgs$bbs_reply_item_commentcontent_txt);
					holder.bbsReplyReplyContentTxt = (TextView) convertView.findViewById(R.id.wstx_app$msgs$bbs_reply_item_reply_content_txt);
					holder.bbsReplyReplyCreatorNameTxt = (TextView) convertView.findViewById(R.id.wstx_app$msgs$bbs_reply_item_reply_creatorname_txt);
					holder.bbsReplyReplyDateTxt = (TextView) convertView.findViewById(R.id.wstx_app$msgs$bbs_reply_item_reply_date_txt);
				} else if (myMsgType.equals("bbs$pm")) {
					convertView = LayoutInflater.from(AppMsgsActivity.this).inflate(R.layout.wstx_app_msgs_bbs_pm_item, null);
					holder.bbsPMContentTxt = (TextView) convertView.findViewById(R.id.wstx_app$msgs$bbs_pm_item_content_txt);
					holder.bbsPMCreatorNameTxt = (TextView) convertView.findViewById(R.id.wstx_app$msgs$bbs_pm_item_creatorname_txt);
					holder.bbsPMDateTxt = (TextView) convertView.findViewById(R.id.wstx_app$msgs$bbs_pm_item_date_txt);
				} else if (myMsgType.equals("store$topic")) {
					convertView = LayoutInflater.from(AppMsgsActivity.this).inflate(R.layout.wstx_app_msgs_store_topic_item, null);
					holder.storeTopicTitleTxt = (TextView) convertView.findViewById(R.id.wstx_app$msgs$store_topic_item_title_txt);
					holder.storeTopicIconContentImg = (MyImageView) convertView.findViewById(R.id.wstx_app$msgs$store_topic_item_icon_content_img);
					holder.storeTopicIconMaskingImg = (ImageView) convertView.findViewById(R.id.wstx_app$msgs$store_topic_item_icon_masking_img);
					holder.storeTopicIconLayout = (RelativeLayout) convertView.findViewById(R.id.wstx_app$msgs$store_topic_item_icon_layout);
					// Applies the 16:7 size worked out in Init to each topic image frame.
					holder.storeTopicIconLayout.setLayoutParams(myStoreTopicIconLayoutParams);
					holder.storeTopicDigestTxt = (TextView) convertView.findViewById(R.id.wstx_app$msgs$store_topic_item_digest_txt);
					holder.storeTopicDateTxt = (TextView) convertView.findViewById(R.id.wstx_app$msgs$store_topic_item_date_txt);
				} else if (myMsgType.equals("system$notice")) {
					convertView = LayoutInflater.from(AppMsgsActivity.this).inflate(R.layout.wstx_app_msgs_system_notice_item, null);
					holder.systemNoticeContentTxt = (TextView) convertView.findViewById(R.id.wstx_app$msgs$system_notice_item_content_txt);
					holder.systemNoticeDateTxt = (TextView) convertView.findViewById(R.id.wstx_app$msgs$system_notice_item_date_txt);
				}

				convertView.setTag(holder);
			} else {
				holder = (MyViewHolder) convertView.getTag();
			}

			if (myMsgType.equals("bbs$reply")) {
				holder.bbsReplyPostTitleTxt.setText(myMsgList.get(position).get("postTitle").toString());
				// Replies made to a post hide the quoted comment; text and visibility are set on
				// both paths because recycled views keep the last row's state.
				if (myMsgList.get(position).get("replyFrom").toString().equals("post")) {
					holder.bbsReplyComContentTxt.setText("");
					holder.bbsReplyComContentTxt.setVisibility(View.GONE);
				} else {
					holder.bbsReplyComContentTxt.setText(myMsgList.get(position).get("commentContent").toString());
					holder.bbsReplyComContentTxt.setVisibility(View.VISIBLE);
				}
				holder.bbsReplyReplyContentTxt.setText(myMsgList.get(position).get("replyContent").toString());
				holder.bbsReplyReplyCreatorNameTxt.setText(myMsgList.get(position).get("replyCreatorName").toString());
				holder.bbsReplyReplyDateTxt.setText(myMsgList.get(position).get("replyDate").toString());
			} else if (myMsgType.equals("bbs$pm")) {
				holder.bbsPMContentTxt.setText(myMsgList.get(position).get("pmContent").toString());
				holder.bbsPMCreatorNameTxt.setText(myMsgList.get(position).get("pmCreatorName").toString());
				holder.bbsPMDateTxt.setText(myMsgList.get(position).get("pmDate").toString());
			} else if (myMsgType.equals("store$topic")) {
				holder.storeTopicTitleTxt.setText(myMsgList.get(position).get("topicTitle").toString());
				// The image view is reset to this row's "topicIconUrl" on each bind so a recycled
				// view doesn't show an old topic.
				holder.storeTopicIconContentImg.Init(myMsgList.get(position).get("topicIconUrl").toString(), 0, "middle");
				// 绑定点击事件
				holder.storeTopicIconContentImg.BindOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (IsCanClick()) {
									GoToTargetPage(position);
								}
							}
						}
				);
				holder.storeTopicIconContentImg.LoadImg();

				// "isValid" must hold a Boolean; a false value shows the masking drawable over the
				// topic image, and a true one hides it again on a recycled view.
				if ((boolean) myMsgList.get(position).get("isValid")) {
					holder.storeTopicIconMaskingImg.setVisibility(View.GONE);
				} else {
					holder.storeTopicIconMaskingImg.setVisibility(View.VISIBLE);
					new MyApplication().LoadImage(holder.storeTopicIconMaskingImg, R.drawable.app_msgs_store_topic_masking, 0, null);
				}

				holder.storeTopicDigestTxt.setText(myMsgList.get(position).get("topicDigest").toString());
				holder.storeTopicDateTxt.setText(myMsgList.get(position).get("topicDate").toString());
			} else if (myMsgType.equals("system$notice")) {
				holder.systemNoticeContentTxt.setText(myMsgList.get(position).get("systemNoticeContent").toString());
				holder.systemNoticeDateTxt.setText(myMsgList.get(position).get("systemNoticeDate").toString());
			}
			return convertView;
		}
	}

	/**
	 * Holds the views of all four row layouts; only those for the current myMsgType are ever set,
	 * the rest stay null.
	 */
	private static class MyViewHolder {
		TextView bbsReplyPostTitleTxt;
		TextView bbsReplyComContentTxt;
		TextView bbsReplyReplyContentTxt;
		TextView bbsReplyReplyCreatorNameTxt;
		TextView bbsReplyReplyDateTxt;
		TextView bbsPMContentTxt;
		TextView bbsPMCreatorNameTxt;
		TextView bbsPMDateTxt;
		TextView storeTopicTitleTxt;
		MyImageView storeTopicIconContentImg;
		ImageView storeTopicIconMaskingImg;
		RelativeLayout storeTopicIconLayout;
		TextView storeTopicDigestTxt;
		TextView storeTopicDateTxt;
		TextView systemNoticeContentTxt;
		TextView systemNoticeDateTxt;
	}

}
