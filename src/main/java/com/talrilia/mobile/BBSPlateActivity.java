/*
 * Shows one forum plate's posts in a pull-to-refresh list. The list can be filtered by a group
 * chosen from a drop-down, by a type tab (top, essence, new), or by a keyword returned from the
 * search page. Startup first requests the plate's groups, and GetPostData keeps falling back to a
 * group request until BindGroupData has run. Network replies arrive through ClassHandler, which
 * routes them by their request tag to BindGroupData or BindPostData; FinishRequest closes out post
 * loads and failures by hiding the progress bar or refresh header. Filter state lives in
 * myRequestType and myRequestValue, which UpdateBtnsStatus changes before reloading with a reset.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApplication;
import com.talrilia.bbs.MyBBS;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUser;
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

@SuppressLint("InflateParams")
public class BBSPlateActivity extends AppCompatActivity {
	private TextView myTitleTxt, myTypeTopBtn, myTypeEssenceBtn, myTypeNewBtn, myGroupNameTxt;
	private RelativeLayout myGroupLayout;
	private ImageView myGroupFlagImg;
	private PullToRefreshListView myPtrView;
	private ProgressBar myProgressBar;
	private LinearLayout myGroupPopWindowLayout;
	private PopupWindow myGroupPopWindow;
	/**
	 * Screen bounds of the group header, computed on the first touch seen by the popup and reused
	 * for all later touches.
	 */
	private Rect myGroupLayoutRect;

	private BaseAdapter myAdapter;
	private Handler myHandler;

	private String myPlateId;
	/**
	 * Set once the group reply has been handled; it gates post requests and the posting button,
	 * and makes BindGroupData ignore any repeat reply.
	 */
	private boolean isGetGroupDataSuccess;
	/**
	 * Current filter sent to the server: ByGroupId with a group id (empty for 全部), ByType with
	 * top, essence or new, or ByKeyword with the search text.
	 */
	private String myRequestType = "ByGroupId";
	private String myRequestValue = "";
	/**
	 * Paging cursor: the id of the last loaded post for a load, otherwise empty.
	 */
	private String myPagingFlagId;
	/**
	 * Page size, sent as a string in each post request.
	 */
	private String myPostCount = "10";
	/**
	 * Index 0 is the 全部 entry with an empty id added in Init, and server groups follow in reply
	 * order; popup rows are tagged with these same indexes.
	 */
	private List<Map<String, Object>> myGroupList = new ArrayList<>();
	private List<Map<String, Object>> myPostList = new ArrayList<>();
	/**
	 * Index into myGroupList of the highlighted group; UpdateBtnsStatus reads the old value before
	 * overwriting it.
	 */
	private int myGroupSelectedPosition = 0;
	private String myPlateName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bbs_plate);
		Init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bbs_plate, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings)
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops the image loader's memory cache whenever the screen leaves the foreground.
		new MyApplication().ClearImageLoaderMemoryCache();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 如果是从搜索页返回
		if (resultCode == 1) {
			// A keyword filter passes group position 0, so the header reads 全部, and the list
			// reloads from scratch.
			UpdateBtnsStatus("ByKeyword", data.getExtras().getString("keyword"), 0);
		}
		// 如果是从发帖页返回
		else if (resultCode == 2) {
			// The filter returns to the 全部 group with an empty id, so the list is rebuilt
			// unfiltered.
			UpdateBtnsStatus("ByGroupId", "", 0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyBack = false;
		// 后退键
		if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
			keyBack = true;
			// With the group popup open, back only closes it; otherwise back finishes the
			// activity. Repeated events from a held key fall through to default handling.
			if (myGroupPopWindow != null && myGroupPopWindow.isShowing())
				HideGroupPopWindow();
			else
				finish();
		} else
			keyBack = super.onKeyDown(keyCode, event);
		return keyBack;
	}

	// 后退
	public void btnGoBack_click(View v) {
		finish();
	}

	// 搜索
	public void btnSearch_click(View v) {
		// Ignored while a load is running or when taps come too fast; see IsCanClick.
		if (IsCanClick()) {
			Bundle bundle = new Bundle();
			bundle.putString("plateId", myPlateId);
			bundle.putString("sourcePage", "plate");
			Intent intent = new Intent(this, BBSSearchActivity.class);
			intent.putExtras(bundle);
			// The search page's result code 1 with a keyword extra is handled in onActivityResult.
			startActivityForResult(intent, 0);
		}
	}

	// 发帖
	public void btnPosting_click(View v) {
		if (IsCanClick()) {
			// A user who is not logged in gets the login page. Without group data the posting page
			// would have no groups to offer, so a message is shown instead.
			if (!MyUser.isLogined) {
				Intent intent = new Intent(this, UserLoginActivity.class);
				startActivityForResult(intent, 0);
			} else if (!isGetGroupDataSuccess)
				new MyMsg().ShowMessage(this, "请先获取内容", false);
			else {
				// The posting page receives the whole group list, including the 全部 entry at index
				// 0, wrapped in a SerializableMap.
				SerializableMap sMap = new SerializableMap();
				sMap.SetMap("groups", myGroupList);
				Bundle bundle = new Bundle();
				bundle.putString("plateId", myPlateId);
				bundle.putSerializable("sMap", sMap);
				Intent intent = new Intent(this, BBSPostingActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		}
	}

	// 最热
	public void btnTypeTop_click(View v) {
		// Type tabs pass group position 0, so the group header reverts to 全部.
		if (IsCanClick())
			UpdateBtnsStatus("ByType", "top", 0);
	}

	// 精华
	public void btnTypeEssence_click(View v) {
		if (IsCanClick())
			UpdateBtnsStatus("ByType", "essence", 0);
	}

	// 新帖
	public void btnTypeNew_click(View v) {
		if (IsCanClick())
			UpdateBtnsStatus("ByType", "new", 0);
	}

	// 显示下拉框
	@SuppressLint("ClickableViewAccessibility")
	public void btnGroup_click(View v) {
		if (IsCanClick()) {
			// 设置下拉框大小、透明、可点击
			if (myGroupPopWindow == null) {
				// Built on the first tap, when myGroupLayout has been laid out, so the popup can
				// take the header's width.
				myGroupPopWindow = new PopupWindow(myGroupPopWindowLayout, myGroupLayout.getWidth(),
						LinearLayout.LayoutParams.WRAP_CONTENT);
				myGroupPopWindow.setOutsideTouchable(true);
				// Returning true for touches inside the header keeps the popup from acting on
				// them, leaving the header's own click to toggle it. Any other touch, including
				// one on a popup row, returns false for normal handling and first resets the arrow
				// to the up icon.
				myGroupPopWindow.setTouchInterceptor(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean keyBack = true;
						if (myGroupLayoutRect == null) {
							myGroupLayoutRect = new Rect();
							myGroupLayout.getGlobalVisibleRect(myGroupLayoutRect);
						}
						if (!myGroupLayoutRect.contains((int) event.getRawX(), (int) event.getRawY())) {
							keyBack = false;
							myGroupFlagImg.setImageResource(R.drawable.wstx_icon_up_default);
						}
						return keyBack;
					}
				});
				// 更新状态
				myGroupPopWindow.update();
			}
			if (!myGroupPopWindow.isShowing())
				ShowGroupPopWindow();
			else
				HideGroupPopWindow();
		}
	}

	// 初始化
	private void Init() {
		// 获取参数
		Bundle bundle = this.getIntent().getExtras();
		// The launching intent must carry plateId and plateName; plateId goes into both requests
		// and plateName into the title and post navigation.
		myPlateId = bundle.getString("plateId");
		myPlateName = bundle.getString("plateName");
		// 创建消息处理器，创建适配器
		myHandler = new ClassHandler(this);
		myAdapter = new MyAdapter();
		// 给基本控件赋值
		myTitleTxt = (TextView) findViewById(R.id.bbs$plate_title);
		myTitleTxt.setText(myPlateName);
		myTypeTopBtn = (TextView) findViewById(R.id.bbs$plate_type_top_btn);
		myTypeEssenceBtn = (TextView) findViewById(R.id.bbs$plate_type_essence_btn);
		myTypeNewBtn = (TextView) findViewById(R.id.bbs$plate_type_new_btn);
		myGroupLayout = (RelativeLayout) findViewById(R.id.bbs$plate_group_layout);
		myGroupNameTxt = (TextView) findViewById(R.id.bbs$plate_group_name_txt);
		myGroupFlagImg = (ImageView) findViewById(R.id.bbs$plate_group_flag_img);
		// 设置下拉视图
		myPtrView = (PullToRefreshListView) findViewById(R.id.bbs$plate_ptrview);
		myPtrView.setAdapter(myAdapter);
		// 设置下拉视图点击事件
		myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh list places its header row at position 0, so positions shift
				// down by one and a tap on the header is ignored.
				int nPosition = position - 1;
				// 反馈
				if (IsCanClick() && nPosition >= 0)
					GoToPostPage(nPosition);
			}
		});
		// 设置下拉视图刷新事件
		myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling down clears the list and fetches the first page; pulling up appends the
				// page after the last loaded post.
				GetPostData("refresh");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				GetPostData("load");
			}
		});
		// 设置下拉视图模式
		new MyPullToRefresh().Init(myPtrView);
		// 设置加速滚动
		myPtrView.getRefreshableView().setOnScrollListener(
				new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));
		// 给进度条赋值
		myProgressBar = (ProgressBar) findViewById(R.id.bbs$plate_progressbar);
		// 给列表添加“全部”板块
		Map<String, Object> groupMap = new HashMap<>();
		// This empty id is sent as requestValue when 全部 is chosen.
		groupMap.put("id", "");
		groupMap.put("name", "全部");
		myGroupList.add(groupMap);
		// 创建下拉布局，添加“全部”板块
		myGroupPopWindowLayout = new LinearLayout(this);
		myGroupPopWindowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		myGroupPopWindowLayout.setOrientation(LinearLayout.VERTICAL);
		myGroupPopWindowLayout.setBackgroundResource(R.drawable.wstx_background_corner_white_default);
		// Row 0 is added now so the popup has 全部 before groups arrive; BindGroupData appends the
		// rest from index 1.
		myGroupPopWindowLayout.addView(GroupItemLayout(0));
		// 调用获取分组方法
		GetGroupData();
	}

	// 获取分组数据
	private void GetGroupData() {
		// While the user is pulling, the refresh header already shows progress, so the bar stays
		// hidden.
		if (!myPtrView.isRefreshing())
			myProgressBar.setVisibility(View.VISIBLE);
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("plateId", myPlateId);
			// The "getGroupData" tag comes back in the reply and makes ClassHandler call
			// BindGroupData.
			new MyNetWork().SendRequest(this, myHandler, "getGroupData", "bbs", "GetBBSPostsGroups", jsonRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 绑定分组数据
	private void BindGroupData(JSONObject jsonData) {
		// The flag is set before parsing, so a reply that fails to parse still counts as loaded
		// and keeps any groups read before the failure.
		if (isGetGroupDataSuccess)
			return;
		isGetGroupDataSuccess = true;
		try {
			JSONArray jsonGroups;
			jsonGroups = jsonData.getJSONArray("postsGroups");
			for (int i = 0; i < jsonGroups.length(); i++) {
				Map<String, Object> groupMap = new HashMap<>();
				groupMap.put("id", jsonGroups.getJSONObject(i).getString("postsGroupId"));
				groupMap.put("name", jsonGroups.getJSONObject(i).getString("postsGroupName"));
				myGroupList.add(groupMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Starts at 1 because row 0 (全部) was added in Init; with three server groups, rows 1 to 3
		// are added. The first post page is then requested as "init", which neither clears nor
		// pages.
		int i = 1;
		while (i < myGroupList.size()) {
			myGroupPopWindowLayout.addView(GroupItemLayout(i));
			i++;
		}
		// 调用获取帖子方法
		GetPostData("init");
	}

	// 下拉列表项布局
	private LinearLayout GroupItemLayout(int position) {
		LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.wstx_bbs_plate_group_item,
				null);
		// The position is encoded in the tag and parsed back on click, e.g. "group$layout$3"
		// yields 3, which indexes myGroupList.
		itemLayout.setTag("group$layout$" + position);
		itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup closes on every row tap, even when IsCanClick then rejects the
				// selection.
				HideGroupPopWindow();
				// 反馈|更新状态
				if (IsCanClick()) {
					int selectedPosition = Integer.parseInt(v.getTag().toString().replace("group$layout$", ""));
					UpdateBtnsStatus("ByGroupId", myGroupList.get(selectedPosition).get("id").toString(),
							selectedPosition);
				}
			}
		});
		TextView itemNameTxt = (TextView) itemLayout.findViewById(R.id.wstx_bbs$plate_group_item_name_txt);
		// UpdateBtnsStatus finds this text view by its "group$name$" tag to recolour it.
		itemNameTxt.setTag("group$name$" + position);
		itemNameTxt.setText(myGroupList.get(position).get("name").toString());
		// 处理默认项
		if (position == 0) {
			itemLayout.findViewById(R.id.wstx_bbs$plate_group_item_divider_view).setVisibility(View.GONE);
			itemNameTxt.setTextColor(getResources().getColor(R.color.red));
		}
		return itemLayout;
	}

	// 显示下拉框
	private void ShowGroupPopWindow() {
		myGroupFlagImg.setImageResource(R.drawable.wstx_icon_down_default);
		myGroupPopWindow.showAsDropDown(myGroupLayout, 0, 0);
	}

	// 隐藏下拉框
	private void HideGroupPopWindow() {
		myGroupFlagImg.setImageResource(R.drawable.wstx_icon_up_default);
		myGroupPopWindow.dismiss();
	}

	// 获取帖子数据
	private void GetPostData(String type) {
		// Until groups have loaded, any post request becomes a group request, and BindGroupData
		// then issues the "init" load. For "load" the cursor is the last post's id; with 20 posts
		// that is the id at index 19. Other types, and a load on an empty list, send an empty
		// cursor.
		if (!isGetGroupDataSuccess)
			GetGroupData();
		else {
			// 如果是load则获取自pagingFlagId，否则置空
			if (type.equals("load") && !myPostList.isEmpty())
				myPagingFlagId = myPostList.get(myPostList.size() - 1).get("id").toString();
			else
				myPagingFlagId = "";
			// 如果是reset或refresh则清空列表数据
			if (type.equals("reset") || type.equals("refresh")) {
				// Clearing before the request leaves the list empty until the reply; "init" and
				// "load" keep the existing rows.
				myPostList.clear();
				myAdapter.notifyDataSetChanged();
			}
			// 显示进度条
			if (!myPtrView.isRefreshing() && myProgressBar.getVisibility() == View.GONE)
				myProgressBar.setVisibility(View.VISIBLE);
			// The "getData" tag routes the reply to BindPostData, since ClassHandler sends every
			// tag other than "getGroupData" there.
			try {
				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("plateId", myPlateId);
				jsonRequest.put("requestType", myRequestType);
				jsonRequest.put("requestValue", myRequestValue);
				jsonRequest.put("postCount", myPostCount);
				jsonRequest.put("pagingFlagId", myPagingFlagId);
				new MyNetWork().SendRequest(this, myHandler, "getData", "bbs", "GetBBSPosts", jsonRequest);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 绑定帖子数据
	private void BindPostData(JSONObject jsonData) {
		// Posts are collected in a separate list, so a parse failure keeps only the posts read
		// before it and myPostList is untouched until the merge.
		List<Map<String, Object>> nPostList = new ArrayList<>();
		try {
			JSONArray jsonPosts = jsonData.getJSONArray("posts");
			for (int i = 0; i < jsonPosts.length(); i++) {
				Map<String, Object> postMap = new HashMap<>();
				postMap.put("plateId", jsonPosts.getJSONObject(i).getString("plateId"));
				postMap.put("plateName", jsonPosts.getJSONObject(i).getString("plateName"));
				postMap.put("id", jsonPosts.getJSONObject(i).getString("postId"));
				postMap.put("iconUrl", jsonPosts.getJSONObject(i).getString("postIconUrl"));
				postMap.put("title", jsonPosts.getJSONObject(i).getString("postTitle"));
				postMap.put("digest", jsonPosts.getJSONObject(i).getString("postDigest"));
				postMap.put("author", jsonPosts.getJSONObject(i).getString("postAuthor"));
				postMap.put("readCount", jsonPosts.getJSONObject(i).getInt("postReadCount"));
				postMap.put("commentCount", jsonPosts.getJSONObject(i).getInt("postCommentCount"));
				postMap.put("updateDate", jsonPosts.getJSONObject(i).getString("postUpdateDate"));
				nPostList.add(postMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 如果获取到的数据不为空
		if (!nPostList.isEmpty()) {
			// 如果不是初次加载，随机清空ImageLoader
			if (!myPostList.isEmpty() && new MyFunctions().RandomNum(myPostList.size(), 50) == 0)
				new MyApplication().ClearImageLoaderMemoryCache();
			// 合并数据、更新视图
			for (Map<String, Object> nPostMap : nPostList)
				myPostList.add(nPostMap);
			// New posts are appended; after a reset or refresh the list was already emptied, so it
			// holds just this page.
			myAdapter.notifyDataSetChanged();
			// 完成请求
			FinishRequest("");
		}
		// 如果获取到的数据为空，且列表为空，暂无帖子，否则暂无新帖子
		else {
			// An empty reply after a reset or refresh reports no posts at all because the list was
			// cleared; after a load it reports no new posts.
			if (myPostList.isEmpty())
				FinishRequest("暂无帖子");
			else
				FinishRequest("暂无新帖子");
		}
	}

	// 更新按钮状态
	private void UpdateBtnsStatus(String nRequestType, String nRequestValue, int nGroupSelectedPosition) {
		// nGroupSelectedPosition must index myGroupList, since the header text takes that group's
		// name.
		myRequestType = nRequestType;
		myRequestValue = nRequestValue;
		// 更新筛选按钮
		if (myRequestType.equals("ByType")) {
			// 最热
			if (myRequestValue.equals("top"))
				myTypeTopBtn.setTextColor(getResources().getColor(R.color.red));
			else
				myTypeTopBtn.setTextColor(getResources().getColor(R.color.black));
			// 精华
			if (myRequestValue.equals("essence"))
				myTypeEssenceBtn.setTextColor(getResources().getColor(R.color.red));
			else
				myTypeEssenceBtn.setTextColor(getResources().getColor(R.color.black));
			// 新帖
			if (myRequestValue.equals("new"))
				myTypeNewBtn.setTextColor(getResources().getColor(R.color.red));
			else
				myTypeNewBtn.setTextColor(getResources().getColor(R.color.black));
			// 默认分组恢复黑色
			myGroupNameTxt.setTextColor(getResources().getColor(R.color.black));
			((TextView) myGroupPopWindowLayout.findViewWithTag("group$name$" + myGroupSelectedPosition))
					.setTextColor(getResources().getColor(R.color.black));
		}
		// 更新列表项
		else {
			// Group and keyword filters un-highlight all three type tabs and mark the group header
			// red.
			myTypeTopBtn.setTextColor(getResources().getColor(R.color.black));
			myTypeEssenceBtn.setTextColor(getResources().getColor(R.color.black));
			myTypeNewBtn.setTextColor(getResources().getColor(R.color.black));
			// 默认分组恢复红色
			myGroupNameTxt.setTextColor(getResources().getColor(R.color.red));
			((TextView) myGroupPopWindowLayout.findViewWithTag("group$name$" + myGroupSelectedPosition))
					.setTextColor(getResources().getColor(R.color.black));
			// 选中分组准备变红色
			((TextView) myGroupPopWindowLayout.findViewWithTag("group$name$" + nGroupSelectedPosition))
					.setTextColor(getResources().getColor(R.color.red));
		}
		myGroupNameTxt.setText(myGroupList.get(nGroupSelectedPosition).get("name").toString());
		// Assigned only after recolouring, because the old position is needed to find the
		// previously highlighted row.
		myGroupSelectedPosition = nGroupSelectedPosition;
		// 开始加载新数据
		GetPostData("reset");
	}

	// 设置可点击（限制快速重复点击、加载状态）
	private boolean IsCanClick() {
		// Blocks input while the progress bar is visible or a pull is running, and also when
		// MyValidate rejects the tap as too soon.
		return !(myProgressBar.getVisibility() == View.VISIBLE || myPtrView.isRefreshing())
				&& new MyValidate().IsCanShortClick();
	}

	// 完成请求
	private void FinishRequest(String msg) {
		// An empty message closes the request without showing anything.
		if (!msg.equals(""))
			new MyMsg().ShowMessage(this, msg, false);
		if (myPtrView.isRefreshing())
			myPtrView.onRefreshComplete();
		if (myProgressBar.getVisibility() == View.VISIBLE)
			myProgressBar.setVisibility(View.GONE);
	}

	// 前往帖子页面
	private void GoToPostPage(int position) {
		// position indexes myPostList directly, so callers pass the row index without the header
		// offset.
		new MyBBS().GoToPostPage(this, "bbs$plate", myPlateName, myPostList.get(position).get("id").toString());
	}

	// 处理网络返回消息
	private static class ClassHandler extends Handler {
		/**
		 * Held weakly so queued replies do not keep a finished activity alive; replies arriving
		 * after it has been collected are dropped.
		 */
		WeakReference<BBSPlateActivity> currentActivity;

		ClassHandler(BBSPlateActivity activity) {
			currentActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			BBSPlateActivity activity = currentActivity.get();
			if (activity == null)
				return;
			// The reply carries the request tag in "type" and either "success" or an error text in
			// "msg". On success the parsed JSON sits under "result" in the SerializableMap extra.
			// Errors have the "err：" prefix stripped and are shown through FinishRequest.
			String type = message.getData().getString("type");
			String msg = message.getData().getString("msg");
			if (msg.equals("success")) {
				//绑定数据
				if (type.equals("getGroupData"))
					activity.BindGroupData(
							(JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
				else
					activity.BindPostData(
							(JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
			} else
				activity.FinishRequest(msg.replace("err：", ""));
		}
	}

	// 适配器
	private class MyAdapter extends BaseAdapter {
		/**
		 * Rows with an icon use the default layout; rows with an empty iconUrl use the special
		 * layout.
		 */
		private int ViewType_Default = 0;
		private int ViewType_Special = 1;

		// 获取列表长度
		@Override
		public int getCount() {
			return myPostList.size();
		}

		// 返回列表指定位置的数据
		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the post map; the code reads myPostList directly.
			return position;
		}

		// 根据position获取Id
		@Override
		public long getItemId(int position) {
			return position;
		}

		// 根据position返回视图类型（有图标为默认类型，无图标为特殊类型）
		@Override
		public int getItemViewType(int position) {
			return !myPostList.get(position).get("iconUrl").equals("") ? ViewType_Default : ViewType_Special;
		}

		// 获取视图类型数
		@Override
		public int getViewTypeCount() {
			// Two view types make the list recycle a row only into a view of the same layout, so
			// the stored holder has the fields getView fills.
			return 2;
		}

		// 获取视图项
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyViewHolder holder;
			// A new row inflates the layout for its type and stores a holder with only that
			// layout's views; a recycled row reuses the stored holder.
			if (convertView == null) {
				holder = new MyViewHolder();
				if (getItemViewType(position) == ViewType_Default) {
					convertView = LayoutInflater.from(BBSPlateActivity.this).inflate(
							R.layout.wstx_bbs_public_post_default_item, null);
					holder.defaultIconImg = (MyImageView) convertView
							.findViewById(R.id.wstx_bbs_public_post_default_item_icon_img);
					holder.defaultTitleTxt = (TextView) convertView
							.findViewById(R.id.wstx_bbs_public_post_default_item_title_txt);
					holder.defaultDigestTxt = (TextView) convertView
							.findViewById(R.id.wstx_bbs_public_post_default_item_digest_txt);
					holder.defaultUpdateDateTxt = (TextView) convertView
							.findViewById(R.id.wstx_bbs_public_post_default_item_updatedate_txt);
					holder.defaultAuthorTxt = (TextView) convertView
							.findViewById(R.id.wstx_bbs_public_post_default_item_author_txt);
					holder.defaultReadCountTxt = (TextView) convertView
							.findViewById(R.id.wstx_bbs_public_post_default_item_readcount_txt);
					holder.defaultCommentCountTxt = (TextView) convertView
							.findViewById(R.id.wstx_bbs_public_post_default_item_commentcount_txt);
				} else {
					convertView = LayoutInflater.from(BBSPlateActivity.this).inflate(
							R.layout.wstx_bbs_public_post_special_item, null);
					holder.specialTitleTxt = (TextView) convertView
							.findViewById(R.id.wstx_bbs_public_post_special_item_title_txt);
					holder.specialDigestTxt = (TextView) convertView
							.findViewById(R.id.wstx_bbs_public_post_special_item_digest_txt);
					holder.specialUpdateDateTxt = (TextView) convertView
							.findViewById(R.id.wstx_bbs_public_post_special_item_updatedate_txt);
					holder.specialAuthorTxt = (TextView) convertView
							.findViewById(R.id.wstx_bbs_public_post_special_item_author_txt);
					holder.specialReadCountTxt = (TextView) convertView
							.findViewById(R.id.wstx_bbs_public_post_special_item_readcount_txt);
					holder.specialCommentCountTxt = (TextView) convertView
							.findViewById(R.id.wstx_bbs_public_post_special_item_commentcount_txt);
				}
				convertView.setTag(holder);
			} else
				holder = (MyViewHolder) convertView.getTag();
			if (getItemViewType(position) == ViewType_Default) {
				// The click listener is replaced on each bind, so a recycled icon opens the post
				// it now shows rather than the one it was first bound to.
				final int itemPosition = position;
				holder.defaultIconImg.Init(myPostList.get(position).get("iconUrl").toString(), 0, "small");
				holder.defaultIconImg.BindOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (IsCanClick())
							GoToPostPage(itemPosition);
					}
				});
				holder.defaultIconImg.LoadImg();
				holder.defaultTitleTxt.setText(myPostList.get(position).get("title").toString());
				holder.defaultDigestTxt.setText(myPostList.get(position).get("digest").toString());
				holder.defaultUpdateDateTxt.setText(myPostList.get(position).get("updateDate").toString());
				holder.defaultAuthorTxt.setText(myPostList.get(position).get("author").toString());
				// Counts above 9999 are shown as "9999+": 12000 reads as 9999+, while 9999 stays
				// as is.
				holder.defaultReadCountTxt.setText(((int) myPostList.get(position).get("readCount")) > 9999 ? "9999+"
						: myPostList.get(position).get("readCount").toString());
				holder.defaultCommentCountTxt
						.setText(((int) myPostList.get(position).get("commentCount")) > 9999 ? "9999+"
								: myPostList.get(position).get("commentCount").toString());
			} else {
				// The special layout has no icon, so only the text fields are filled.
				holder.specialTitleTxt.setText(myPostList.get(position).get("title").toString());
				holder.specialDigestTxt.setText(myPostList.get(position).get("digest").toString());
				holder.specialUpdateDateTxt.setText(myPostList.get(position).get("updateDate").toString());
				holder.specialAuthorTxt.setText(myPostList.get(position).get("author").toString());
				holder.specialReadCountTxt.setText(((int) myPostList.get(position).get("readCount")) > 9999 ? "9999+"
						: myPostList.get(position).get("readCount").toString());
				holder.specialCommentCountTxt
						.setText(((int) myPostList.get(position).get("commentCount")) > 9999 ? "9999+"
								: myPostList.get(position).get("commentCount").toString());
			}
			return convertView;
		}

	}

	// 混合视图
	private static class MyViewHolder {
		/**
		 * Only the fields for the layout chosen for the row are set; the others stay null.
		 */
		MyImageView defaultIconImg;
		TextView defaultTitleTxt;
		TextView defaultDigestTxt;
		TextView defaultUpdateDateTxt;
		TextView defaultAuthorTxt;
		TextView defaultReadCountTxt;
		TextView defaultCommentCountTxt;
		TextView specialTitleTxt;
		TextView specialDigestTxt;
		TextView specialUpdateDateTxt;
		TextView specialAuthorTxt;
		TextView specialReadCountTxt;
		TextView specialCommentCountTxt;
	}
}
