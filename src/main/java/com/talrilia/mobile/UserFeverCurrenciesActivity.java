/*
 * Shows the user's check-in calendar, available count and recent records, and lets the user check
 * in once per day. Init wires the views and the handler, then GetData sends a "getInfo" request;
 * the reply comes back through ClassHandler, which calls BindData to fill the button, calendar
 * grid and record list. The check-in button sends "signIn", and a successful reply goes to
 * SignInSuccess, which marks today's cell and closes the screen. MyUser.alreadySignIn is shared
 * state: btnSignIn_click reads it, and BindData and SignInSuccess write it. FinishRequest ends the
 * request paths by showing any message and hiding the progress indicators.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talrilia.functions.MyCalendar;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUser;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppressed because both adapters inflate their item layouts with a null parent.
 */
@SuppressLint("InflateParams")
public class UserFeverCurrenciesActivity extends AppCompatActivity {
	
	/**
	 * Pull-to-refresh container whose pull calls GetData; BindData turns pulling off after a load,
	 * and ClassHandler turns it back on when a getInfo request fails.
	 */
	private PullToRefreshScrollView myPtrView; //刷新
	private LinearLayout myMainLayout; //主体
	private GridView myCalendarGridView; //日历列表
	private Button mySignInBtn; //签到按钮
	private TextView myCountValueTxt; //可用个数
	private ListView myRecordListView; //记录列表
	private ProgressBar myProgressBar; //进度
	/**
	 * Day strings from the server's signInDates; CalendarAdapter shows the check-in mark on a
	 * valid day only when the cell's text appears here exactly.
	 */
	private List<String> mySignInDateList = new ArrayList<String>(); //签到日期列表
	/**
	 * Cells built by MyCalendar; each map holds "value" (cell text), "type" ("title" for header
	 * cells) and "isValid" (a Boolean read for non-title cells).
	 */
	private List<Map<String,Object>> myCalendarDataList = new ArrayList<Map<String,Object>>(); //日期列表
	/**
	 * Rows appended by BindData with keys title, date and content, read by RecordAdapter.
	 */
	private List<Map<String,Object>> myRecordDataList = new ArrayList<Map<String,Object>>(); //记录列表
	private RelativeLayout myIllustrateLayout; //说明
	private TextView myIllustrateTitleTxt; //说明标题
	private TextView myIllustrateContentTxt; //说明内容
	/**
	 * Created in Init; receives the replies to both the "getInfo" and "signIn" requests.
	 */
	private Handler myHandler; //消息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_fevercurrencies);

		Init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_fevercurrencies, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 返回
	 * 
	 * @param v
	 */
	public void btnGoBack_click(View v) {
		finish();
	}

	/**
	 * 说明
	 * 
	 * @param v
	 */
	public void btnFeverCurrenciesIllustrate_click(View v) {
		// IsCanClick blocks the toggle while a request is outstanding or when the MyValidate check
		// rejects the tap.
		if (IsCanClick()) {
			if(myIllustrateLayout.getVisibility() == View.GONE) {
				myIllustrateLayout.setVisibility(View.VISIBLE);
			} else {
				myIllustrateLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 隐藏说明
	 * 
	 * @param v
	 */
	public void btnHideFeverCurrenciesIllustrate_click(View v) {
		if (IsCanClick()) {
			myIllustrateLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 签到按钮
	 * 
	 * @param v
	 */
	public void btnSignIn_click(View v) {
		if (IsCanClick()) {
			// Skips the request when already checked in; the visible progress bar then makes
			// IsCanClick reject further taps until FinishRequest hides it.
			if(!MyUser.alreadySignIn) {
				myProgressBar.setVisibility(View.VISIBLE); //进度
				// 访问
				new MyNetWork().SendRequest(UserFeverCurrenciesActivity.this, myHandler, "signIn", "user", "UserSignIn", new JSONObject());
			}
		}
	}

	/**
	 * 记录按钮
	 *
	 * @param v
	 */
	public void btnFeverCurrenciesRecords_click(View v) {
		if (IsCanClick()) {
			Intent intent = new Intent(this, UserFeverCurrenciesRecordsActivity.class);
			startActivity(intent);
		}
	}

	// 自定义函数 ----------------------------------------------------

	/**
	 * 初始化
	 */
	private void Init() {
		// The handler must exist before GetData at the end of Init sends the first request.
		myHandler = new ClassHandler(this);
		myPtrView = (PullToRefreshScrollView) findViewById(R.id.user$fevercurrencies_ptrview);
		myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				GetData();
			}
		});
		new MyPullToRefresh().Init(myPtrView);
		myMainLayout = (LinearLayout) findViewById(R.id.user$fevercurrencies_main_layout);
		myCalendarGridView = (GridView) findViewById(R.id.user$fevercurrencies_calendar_gridview);
		mySignInBtn = (Button) findViewById(R.id.user$fevercurrencies_signin_btn);
		myCountValueTxt = (TextView) findViewById(R.id.user$fevercurrencies_count_value_txt);
		myRecordListView = (ListView) findViewById(R.id.user$fevercurrencies_record_listview);
		myProgressBar = (ProgressBar) findViewById(R.id.user$fevercurrencies_progressbar);

		myIllustrateLayout = (RelativeLayout) findViewById(R.id.wstx_fevercurrencies$illustrate_layout);
		myIllustrateTitleTxt = (TextView) findViewById(R.id.wstx_fevercurrencies$illustrate_title_txt);
		myIllustrateTitleTxt.setText("使用说明");
		myIllustrateContentTxt = (TextView) findViewById(R.id.wstx_fevercurrencies$illustrate_content_txt);
		// Loads the help text from the assets file, passes it through DBCConvertToSBC, then turns
		// each literal "$n" marker into a line break.
		myIllustrateContentTxt.setText(new MyFunctions().DBCConvertToSBC(new MyFunctions().ReadFromAssets(UserFeverCurrenciesActivity.this, "files/fevercurrenciesillustrate.txt")).replace("$n", "\n"));

		GetData();
	}

	/**
	 * 获取数据
	 */
	private void GetData() {
		// 进度
		if (!myPtrView.isRefreshing()) {
			// During a pull the pull-to-refresh view shows its own indicator, so the progress bar
			// is used only for loads not started by pulling; either state makes IsCanClick reject
			// taps.
			myProgressBar.setVisibility(View.VISIBLE);
		}
		// 访问
		new MyNetWork().SendRequest(UserFeverCurrenciesActivity.this, myHandler, "getInfo", "user", "GetUserFeverCurrenciesInfo", new JSONObject());
	}

	/**
	 * 绑定数据
	 */
	private void BindData(JSONObject jsonData) {
		// Pulling is switched off after a successful load; ClassHandler restores PULL_FROM_START
		// when a getInfo request fails, so the user can pull to retry.
		if (myPtrView.getMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
			myPtrView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
		try {
			JSONObject jsonSignInInfo = jsonData.getJSONObject("signInInfo");
			// Stores the server's check-in state in MyUser; btnSignIn_click reads it to decide
			// whether to send a request.
			MyUser.alreadySignIn = jsonSignInInfo.getBoolean("alreadySignIn");
			if(!MyUser.alreadySignIn) {
				mySignInBtn.setText("签到");
				mySignInBtn.setBackgroundResource(R.drawable.wstx_background_bottom_corner_red_special);
			} else {
				mySignInBtn.setText("已签到");
				mySignInBtn.setBackgroundResource(R.drawable.wstx_background_bottom_corner_red_alpha);
			}

			JSONArray jsonSignInDates = jsonSignInInfo.getJSONArray("signInDates");
			for (int i = 0; i < jsonSignInDates.length(); i++) {
				mySignInDateList.add(jsonSignInDates.getJSONObject(i).getString("signInDate"));
			}

			// The grid adapter is attached only after the sign-in dates are collected, because
			// CalendarAdapter reads mySignInDateList while binding each cell.
			myCalendarDataList = new MyCalendar().CalendarDataList(true);
			CalendarAdapter calendarAdapter = new CalendarAdapter();
			myCalendarGridView.setAdapter(calendarAdapter);
			// Run after setAdapter so the helper works from the cells the adapter supplies.
			new MyFunctions().SetGridViewHeightBasedOnChildren(myCalendarGridView);

			JSONObject jsonFeverCurrenciesInfo = jsonData.getJSONObject("feverCurrenciesInfo");
			myCountValueTxt.setText(jsonFeverCurrenciesInfo.getString("count"));

			JSONArray jsonRecords = jsonFeverCurrenciesInfo.getJSONArray("records");
			for (int i = 0; i < jsonRecords.length(); i++) {
				Map<String, Object> recordMap = new HashMap<String, Object>();
				recordMap.put("title", jsonRecords.getJSONObject(i).getString("recordTitle"));
				recordMap.put("date", jsonRecords.getJSONObject(i).getString("recordDate"));
				recordMap.put("content", jsonRecords.getJSONObject(i).getString("recordContent"));
				myRecordDataList.add(recordMap);
			}
			// With no records no adapter is attached, so the list shows nothing.
			if (!myRecordDataList.isEmpty()) {
				RecordAdapter recordAdapter = new RecordAdapter();
				myRecordListView.setAdapter(recordAdapter);
				new MyFunctions().SetListViewHeightBasedOnChildren(myRecordListView);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		myMainLayout.setVisibility(View.VISIBLE); //主体
		FinishRequest("");
	}

	/**
	 * 签到成功
	 *
	 * @param jsonData
	 */
	private void SignInSuccess(JSONObject jsonData) {
		// Updates the shared state and the button directly from the reply, without reloading the
		// screen data.
		MyUser.alreadySignIn = true;
		mySignInBtn.setText("已签到");
		mySignInBtn.setBackgroundResource(R.drawable.wstx_background_bottom_corner_red_alpha);
		// Finds the image that CalendarAdapter tagged in today's cell, so the check-in mark
		// appears without rebinding the grid.
		ImageView imageView = (ImageView) myCalendarGridView.findViewWithTag("calendar$today");
		imageView.setVisibility(View.VISIBLE);
		try {
			// Shows a message built from the reply's feverCurrenciesCount and then closes the
			// screen; if that key is absent, both steps are skipped.
			FinishRequest("签到成功，已领取" + jsonData.getString("feverCurrenciesCount") + "个发烧值");
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 快速操作验证
	 *
	 * @return
	 */
	private boolean IsCanClick() {
		// Returns false while a pull-refresh runs or the progress bar is visible, that is while a
		// request is outstanding; otherwise the answer comes from MyValidate's IsCanShortClick.
		return (myPtrView.isRefreshing() || myProgressBar.getVisibility() == View.VISIBLE) ? false : new MyValidate().IsCanShortClick();
	}

	/**
	 * 访问后处理
	 *
	 * @param msg
	 */
	private void FinishRequest(String msg) {
		// Callers pass an empty string when no message should be shown.
		if (!msg.equals("")) {
			new MyMsg().ShowMessage(UserFeverCurrenciesActivity.this, msg, false);
		}
		if (myPtrView.isRefreshing()) {
			myPtrView.onRefreshComplete();
		}
		if (myProgressBar.getVisibility() == View.VISIBLE) {
			myProgressBar.setVisibility(View.GONE);
		}
	}

	// 自定义类
	/**
	 * 消息处理
	 *
	 */
	private static class ClassHandler extends Handler {
		/**
		 * Held weakly so a pending reply does not keep a finished activity alive; once the
		 * reference is cleared, handleMessage drops the message.
		 */
		WeakReference<UserFeverCurrenciesActivity> currentActivity;

		ClassHandler(UserFeverCurrenciesActivity acitivity) {
			currentActivity = new WeakReference<UserFeverCurrenciesActivity>(acitivity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (currentActivity.get() == null) return;

			// Each reply carries "type" (the tag passed to SendRequest), "msg" ("success" or an
			// error text) and, on success, "extra", a SerializableMap whose "result" entry is the
			// JSON payload.
			String type = msg.getData().getString("type");
			String result = msg.getData().getString("msg");

			// 类型
			if (type.equals("getInfo")) {
				if (result.equals("success")) {
					currentActivity.get().BindData((JSONObject) ((SerializableMap) msg.getData().get("extra")).GetMap().get("result"));
				} else {
					if (currentActivity.get().myPtrView.getMode() == PullToRefreshBase.Mode.DISABLED) {
						currentActivity.get().myPtrView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					// Removes the "err：" prefix, written with a full-width colon, before showing
					// the error, so "err：timeout" is shown as "timeout".
					currentActivity.get().FinishRequest(result.replace("err：", ""));
				}
			} else if (type.equals("signIn")) {
				if (result.equals("success")) {
					currentActivity.get().SignInSuccess((JSONObject) ((SerializableMap) msg.getData().get("extra")).GetMap().get("result"));
				} else {
					currentActivity.get().FinishRequest(result.replace("err：", ""));
				}
			}

		}
	}

	/**
	 * 日历适配器
	 *
	 */
	private class CalendarAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return myCalendarDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CalendarViewHolder holder = null;
			// Reuses the holder stored on a recycled cell; otherwise inflates a new cell and
			// stores its holder as the view tag.
			if (convertView == null) {
				holder = new CalendarViewHolder();
				convertView = LayoutInflater.from(UserFeverCurrenciesActivity.this).inflate(R.layout.wstx_user_fevercurrencies_calendar_item, null);
				holder.dataTxt = (TextView) convertView.findViewById(R.id.wstx_user$fevercurrencies_calendar_item_data_txt);
				holder.signInImg = (ImageView) convertView.findViewById(R.id.wstx_user$fevercurrencies_calendar_item_signin_img);
				convertView.setTag(holder);
			} else {
				holder = (CalendarViewHolder) convertView.getTag();
			}
			String dataValue = myCalendarDataList.get(position).get("value").toString();
			holder.dataTxt.setText(dataValue);
			// Header cells are drawn red and skip the day checks below.
			if(myCalendarDataList.get(position).get("type").toString().equals("title")) {
				holder.dataTxt.setTextColor(getResources().getColor(R.color.red));
			} else {
				if ((boolean) myCalendarDataList.get(position).get("isValid")) {
					// Today's cell is drawn red and its image tagged "calendar$today" for
					// SignInSuccess; for example, when CurrentDate returns 15, the cell whose
					// value is "15" is tagged. parseInt needs every valid cell's value to be
					// numeric.
					if (Integer.parseInt(dataValue) == new MyCalendar().CurrentDate()) {
						holder.dataTxt.setTextColor(getResources().getColor(R.color.red));
						holder.signInImg.setTag("calendar$today");
					} else {
						holder.dataTxt.setTextColor(getResources().getColor(R.color.black));
					}
					// The check-in image is made visible only when this day's text is in
					// mySignInDateList.
					if (mySignInDateList.contains(dataValue)) {
						holder.signInImg.setVisibility(View.VISIBLE);
					}
				} else {
					// Cells whose isValid is false are drawn gray and skip the today and check-in
					// checks.
					holder.dataTxt.setTextColor(getResources().getColor(R.color.gray_01));
				}
			}
			return convertView;
		}

	}

	private static class CalendarViewHolder {
		TextView dataTxt; //日期
		ImageView signInImg; //签到图
	}

	/**
	 * 列表适配器
	 *
	 */
	private class RecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return myRecordDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecordViewHolder holder = null;
			if (convertView == null) {
				holder = new RecordViewHolder();
				convertView = LayoutInflater.from(UserFeverCurrenciesActivity.this).inflate(R.layout.wstx_user_fevercurrencies_record_item, null);
				holder.titleTxt = (TextView) convertView.findViewById(R.id.wstx_user$fevercurrencies_record_item_title);
				holder.dateTxt = (TextView) convertView.findViewById(R.id.wstx_user$fevercurrencies_record_item_date);
				holder.contentTxt = (TextView) convertView.findViewById(R.id.wstx_user$fevercurrencies_record_item_content);
				convertView.setTag(holder);
			} else {
				holder = (RecordViewHolder) convertView.getTag();
			}
			String contentValue = myRecordDataList.get(position).get("content").toString();
			holder.titleTxt.setText(myRecordDataList.get(position).get("title").toString());
			holder.dateTxt.setText(myRecordDataList.get(position).get("date").toString());
			holder.contentTxt.setText(contentValue);
			// Content containing "+" is drawn green and any other content red; for example "+5" is
			// green and "-3" is red.
			if (contentValue.contains("+")) {
				holder.contentTxt.setTextColor(getResources().getColor(R.color.green));
			} else {
				holder.contentTxt.setTextColor(getResources().getColor(R.color.red));
			}
			return convertView;
		}

	}

	private static class RecordViewHolder {
		TextView titleTxt; //标题
		TextView dateTxt; //日期
		TextView contentTxt; //内容
	}

}
