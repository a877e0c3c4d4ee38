/*
 * Lists the user's records page by page in a pull-to-refresh list. Init attaches MyAdapter and the
 * two pull listeners, then GetData("init") requests the first page; pulling down reloads from the
 * start, and pulling up fetches the page after the last loaded record. Replies arrive through
 * ClassHandler, which hands successful payloads to BindData to append rows. FinishRequest then
 * shows any message and stops the progress indicators. myRecordList is shared by GetData, BindData
 * and the adapter.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.SerializableMap;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFeverCurrenciesRecordsActivity extends AppCompatActivity {

	private PullToRefreshListView myPtrView; //刷新列表
	private ProgressBar myProgressBar; //进度
	private BaseAdapter myAdapter; //列表适配器
	private List<Map<String,Object>> myRecordList = new ArrayList<Map<String,Object>>(); //记录列表
	/**
	 * Id of the last loaded record, sent as the cursor for the next page; an empty string asks for
	 * the first page.
	 */
	private String myPagingFlagId; //分页标志ID
	/**
	 * Page size, sent as a string in every request.
	 */
	private String myRecordCount = "10"; //记录个数
	private Handler myHandler; //消息
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_fevercurrencies_records);

		Init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_fevercurrencies_records, menu);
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
	 * 返回按钮
	 * 
	 * @param v
	 */
	public void btnGoBack_click(View v) {
		finish();
	}

	// 自定义函数 ----------------------------------------------------

	/**
	 * 初始化
	 */
	private void Init() {
		myHandler = new ClassHandler(this);

		// 初始适配器
		myAdapter = new MyAdapter();
		// 声明列表
		myPtrView = (PullToRefreshListView) findViewById(R.id.user$fevercurrencies$records_ptrview);
		// The adapter is attached before the first request, so each notifyDataSetChanged in
		// BindData refreshes a list already backed by myRecordList.
		myPtrView.setAdapter(myAdapter);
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
		new MyPullToRefresh().Init(myPtrView);

		myProgressBar = (ProgressBar) findViewById(R.id.user$fevercurrencies$records_progressbar);

		GetData("init");

	}

	/**
	 * 获取数据
	 *
	 * @param type
	 *            获取数据类型
	 */
	private void GetData(final String type) {
		// 设置分页标志
		if (type.equals("load") && !myRecordList.isEmpty()) {
			// Only a "load" with rows already present sends a cursor; if the last loaded map has
			// id "10", then "10" is sent. "init", "refresh" and a load on an empty list send "".
			myPagingFlagId = myRecordList.get(myRecordList.size() - 1).get("id").toString();
		} else {
			myPagingFlagId = "";
		}
		// 刷新时清空列表
		if (type.equals("refresh")) {
			// A refresh empties the list and notifies the adapter before the request, so the
			// returned first page replaces the old rows instead of following them.
			myRecordList.clear();
			myAdapter.notifyDataSetChanged();
		}
		// 进度
		if (!myPtrView.isRefreshing()) {
			// During a pull the list shows its own indicator, so the progress bar is used only for
			// the initial load.
			myProgressBar.setVisibility(View.VISIBLE);
		}
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("pagingFlagId", myPagingFlagId);
			jsonRequest.put("recordCount", myRecordCount);
			// 访问
			new MyNetWork().SendRequest(UserFeverCurrenciesRecordsActivity.this, myHandler, "getData", "user", "GetUserFeverCurrenciesRecords", jsonRequest);
		} catch (JSONException e) {
			// If the request body cannot be built, no request is sent.
			e.printStackTrace();
		}
	}

	/**
	 * 绑定数据
	 */
	private void BindData(JSONObject jsonData) {
		// Rows parsed before any JSON error stay in this list and are still appended below.
		List<Map<String, Object>> nRecordList = new ArrayList<Map<String, Object>>();
		try {
			JSONArray jsonRecords = jsonData.getJSONArray("records");
			for (int i = 0; i < jsonRecords.length(); i++) {
				Map<String, Object> recordMap = new HashMap<String, Object>();
				recordMap.put("id", jsonRecords.getJSONObject(i).getString("recordId"));
				recordMap.put("title", jsonRecords.getJSONObject(i).getString("recordTitle"));
				recordMap.put("date", jsonRecords.getJSONObject(i).getString("recordDate"));
				recordMap.put("content", jsonRecords.getJSONObject(i).getString("recordContent"));
				nRecordList.add(recordMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// An empty page shows the no-records message when nothing is loaded at all, for example
		// right after a refresh, and the no-new-records message when earlier pages are already
		// shown.
		if (!nRecordList.isEmpty()) {
			for (Map<String, Object> nRecordMap : nRecordList) {
				myRecordList.add(nRecordMap);
			}
			myAdapter.notifyDataSetChanged();
			FinishRequest("");
		} else {
			if (myRecordList.isEmpty()) {
				FinishRequest("暂无记录");
			} else {
				FinishRequest("暂无新记录");
			}
		}

	}

	/**
	 * 访问后处理
	 *
	 * @param msg
	 */
	private void FinishRequest(String msg) {
		if (!msg.equals("")) {
			new MyMsg().ShowMessage(UserFeverCurrenciesRecordsActivity.this, msg, false);
		}
		if (myPtrView.isRefreshing()) {
			myPtrView.onRefreshComplete();
		}
		if (myProgressBar.getVisibility() == View.VISIBLE) {
			myProgressBar.setVisibility(View.GONE);
		}
	}
	// 自定义类 ---------------------------------------------

	/**
	 * 消息处理
	 *
	 */
	private static class ClassHandler extends Handler {
		WeakReference<UserFeverCurrenciesRecordsActivity> currentActivity;

		ClassHandler(UserFeverCurrenciesRecordsActivity acitivity) {
			currentActivity = new WeakReference<UserFeverCurrenciesRecordsActivity>(acitivity);
		}

		@Override
		public void handleMessage(Message msg) {

			// Each reply carries "type", "msg" ("success" or an error text) and, on success,
			// "extra", a SerializableMap whose "result" entry is the JSON payload.
			String type = msg.getData().getString("type");
			String result = msg.getData().getString("msg");

			UserFeverCurrenciesRecordsActivity activity = currentActivity.get();
			if (activity == null) {
				return;
			}

			// 类型
			if (type.equals("getData")) {
				if (result.equals("success")) {
					activity.BindData((JSONObject) ((SerializableMap) msg.getData().get("extra")).GetMap().get("result"));
				} else {
					// Removes the "err：" prefix, written with a full-width colon, before showing
					// the error text.
					activity.FinishRequest(result.replace("err：", ""));
				}
			}

		}
	}

	/**
	 * 列表适配器
	 *
	 */
	@SuppressLint("InflateParams")
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return myRecordList.size();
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
			MyViewHolder holder = null;
			// Reuses the holder stored on a recycled row; otherwise inflates a new row and stores
			// its holder as the view tag.
			if (convertView == null) {
				holder = new MyViewHolder();
				convertView = LayoutInflater.from(UserFeverCurrenciesRecordsActivity.this).inflate(R.layout.wstx_user_fevercurrencies_records_item, null);
				holder.titleTxt = (TextView) convertView.findViewById(R.id.wstx_user$fevercurrencies$records_item_title);
				holder.dateTxt = (TextView) convertView.findViewById(R.id.wstx_user$fevercurrencies$records_item_date);
				holder.contentTxt = (TextView) convertView.findViewById(R.id.wstx_user$fevercurrencies$records_item_content);
				convertView.setTag(holder);
			} else {
				holder = (MyViewHolder) convertView.getTag();
			}
			String contentValue = myRecordList.get(position).get("content").toString();
			holder.titleTxt.setText(myRecordList.get(position).get("title").toString());
			holder.dateTxt.setText(myRecordList.get(position).get("date").toString());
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

	private static class MyViewHolder {
		TextView titleTxt; //标题
		TextView dateTxt; //日期
		TextView contentTxt; //内容
	}

}
