/*
 * Fetches the signed-in user's coupons from the network and shows them in a pull-to-refresh list,
 * with a panel explaining coupon use that can be toggled. Init sets up the handler, adapter and
 * refresh listener, then calls GetData. GetData sends a "getCoupons" request through MyNetWork
 * with myHandler. ClassHandler receives the reply and passes success to BindData and failure to
 * FinishRequest. BindData appends parsed coupons to myCouponList, which MyAdapter reads for each
 * row, and turns pulling off after a successful load. A visible progress bar or an active refresh
 * acts as the busy flag that IsCanClick checks.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class UserCouponsActivity extends AppCompatActivity
{
	/**
	 * Passed to every MyNetWork request so the reply is delivered back to ClassHandler on the UI
	 * thread.
	 */
	private Handler								myHandler;

	/**
	 * One map per coupon, keyed "id", "type", "discountPrice", "limitPrice", "startDate",
	 * "endDate" and "isValid". In this class the list is only appended to, by BindData.
	 */
	private List<Map<String, Object>>			myCouponList		= new ArrayList<Map<String, Object>>();
	private BaseAdapter							myAdapter;
	private PullToRefreshListView				myPtrView;
	private RelativeLayout						myIllustrateLayout;
	private ProgressBar							myProgressBar;

	/**
	 * Caches a row's subviews in the row's tag so recycled rows skip the findViewById lookups.
	 */
	private static class MyViewHolder
	{
		TextView	typeTxt, hintTxt, discountPriceTxt, validDateTxt;
		ImageView	stampImg;
		View		bottomView;
	}

	/**
	 * Keeps the activity through a weak reference so queued replies do not hold a finished
	 * activity in memory. handleMessage drops a reply once the activity has been collected.
	 */
	@SuppressLint("HandlerLeak")
	private static class ClassHandler extends Handler
	{
		WeakReference<UserCouponsActivity>	currentActivity;

		ClassHandler(UserCouponsActivity activity)
		{
			currentActivity = new WeakReference<UserCouponsActivity>(activity);
		}

		@Override
		public void handleMessage(Message message)
		{
			// The reply bundle carries "type", which names the request, and "msg", which is
			// "success" or error text.
			String type = message.getData().getString("type");
			String msg = message.getData().getString("msg");
			if (currentActivity.get() == null)
			{
				return;
			}

			if (type.equals("getCoupons"))// 获取优惠券列表
			{
				if (msg.equals("success"))
				{
					// On success the "extra" entry is a SerializableMap whose "result" value is
					// cast to the JSON body that BindData parses.
					currentActivity.get().BindData((org.json.JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
				}
				else
				{
					// After a successful load BindData switches pulling off. A failed load
					// switches it back on so the user can pull to retry.
					if (currentActivity.get().myPtrView.getMode() == PullToRefreshBase.Mode.DISABLED)
					{
						currentActivity.get().myPtrView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					// Strips the full-width-colon error prefix before showing the text, so
					// "err：timeout" is shown as "timeout".
					currentActivity.get().FinishRequest(msg.replace("err：", ""));
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_coupons);

		Init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_coupons, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// A tap on action_settings is reported as handled but does nothing. Any other item goes to
		// the default handling.
		return id == R.id.action_settings || super.onOptionsItemSelected(item);
	}

	public void btnGoBack_click(View v)
	{
		finish();
	}

	// 说明按钮点击事件
	public void btnIllustrate_click(View v)
	{
		// Toggling is ignored while a load is running or when MyValidate's short-click throttle
		// rejects the tap.
		if (IsCanClick() == true)
		{
			if (myIllustrateLayout.getVisibility() == View.GONE)
			{
				myIllustrateLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				myIllustrateLayout.setVisibility(View.GONE);
			}
		}
	}

	// 隐藏说明按钮点击事件
	public void btnHideIllustrate_click(View v)
	{
		if (IsCanClick() == true)
		{
			myIllustrateLayout.setVisibility(View.GONE);
		}
	}

	// 初始化页面组件
	private void Init()
	{
		// Must exist before GetData runs at the end of Init, because every request replies through
		// it.
		myHandler = new ClassHandler(this);
		myAdapter = new MyAdapter();

		myPtrView = (PullToRefreshListView) findViewById(R.id.user$coupons_ptrview);
		myPtrView.setAdapter(myAdapter);
		myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				GetData();
			}
		});
		// Tapping a coupon row has no effect.
		myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			}
		});
		new MyPullToRefresh().Init(myPtrView);
		myProgressBar = (ProgressBar) findViewById(R.id.user$coupons_progressbar);

		// The panel text is read from an asset file and passed through DBCConvertToSBC. Each
		// literal "$n" marker is then replaced with a real line break.
		myIllustrateLayout = (RelativeLayout) findViewById(R.id.wstx_public$coupons$illustrate_layout);
		((TextView) findViewById(R.id.wstx_public$coupons$illustrate_title_txt)).setText(R.string.coupons_use_illustrate);
		((TextView) findViewById(R.id.wstx_public$coupons$illustrate_content_txt)).setText(new MyFunctions().DBCConvertToSBC(new MyFunctions().ReadFromAssets(this, "files/coupons_use_illustrate.txt")).replace("$n", "\n"));

		// 获取数据
		GetData();
	}

	// 从网络获取数据
	private void GetData()
	{
		// During a pull refresh the list header already shows progress, so the spinner appears
		// only for loads the user did not start by pulling.
		if (myPtrView.isRefreshing() == false)
		{
			myProgressBar.setVisibility(View.VISIBLE);
		}

		try
		{
			org.json.JSONObject JResp = new org.json.JSONObject();
			JResp.put("userStoreSession", MyUser.myUserStoreSession);
			// Sends an empty JSON array serialized as the string "[]", not as a nested array.
			JResp.put("commodities", new org.json.JSONArray().toString());

			// "getCoupons" comes back as the reply's "type", which is how ClassHandler routes the
			// result.
			new MyNetWork().SendRequest(this, myHandler, "getCoupons", "store", "GetUserCoupons", JResp);
		}
		catch (org.json.JSONException e)
		{
			e.printStackTrace();
		}
	}

	// 将从网络中获取到的数据显示到页面中
	private void BindData(org.json.JSONObject jsData)
	{
		// Once coupons arrive, pulling is turned off, so later pulls cannot trigger another load.
		if (myPtrView.getMode() == PullToRefreshBase.Mode.PULL_FROM_START)
		{
			myPtrView.setMode(PullToRefreshBase.Mode.DISABLED);
		}

		try
		{
			// A missing "coupons" array or field throws and stops the loop. Entries parsed before
			// the error stay in the list, and the adapter refresh and FinishRequest below still
			// run.
			org.json.JSONArray jsArr_Coupons = jsData.getJSONArray("coupons");
			for (int i = 0; i < jsArr_Coupons.length(); i++)
			{
				Map<String, Object> nCouponMap = new HashMap<String, Object>();
				nCouponMap.put("id", jsArr_Coupons.getJSONObject(i).getString("couponId"));
				nCouponMap.put("type", jsArr_Coupons.getJSONObject(i).getString("couponType"));
				nCouponMap.put("discountPrice", jsArr_Coupons.getJSONObject(i).getString("couponDiscountPrice"));
				nCouponMap.put("limitPrice", jsArr_Coupons.getJSONObject(i).getString("couponLimitPrice"));
				nCouponMap.put("startDate", jsArr_Coupons.getJSONObject(i).getString("couponStartDate"));
				nCouponMap.put("endDate", jsArr_Coupons.getJSONObject(i).getString("couponEndDate"));
				// Stored as a Boolean because getView casts this value to decide the row's
				// styling.
				nCouponMap.put("isValid", jsArr_Coupons.getJSONObject(i).getBoolean("isValid"));

				myCouponList.add(nCouponMap);
			}
		}
		catch (org.json.JSONException e)
		{
			e.printStackTrace();
		}

		// Called once after the loop so the list redraws a single time for the whole batch.
		myAdapter.notifyDataSetChanged();

		// An empty message hides the loading indicators without showing a toast.
		FinishRequest("");
	}

	// 检测是否能点击
	private boolean IsCanClick()
	{
		// Busy means a refresh is running or the spinner is showing. Otherwise MyValidate decides
		// whether enough time has passed since the last click.
		if (myPtrView.isRefreshing() == true || myProgressBar.getVisibility() == View.VISIBLE)
		{
			return false;
		}
		else
		{
			MyValidate myValidate = new MyValidate();
			return myValidate.IsCanShortClick();
		}
	}

	// 输出提示信息
	private void FinishRequest(String msgStr)
	{
		// An empty string is the signal for success, so no toast is shown.
		if (msgStr.equals("") == false)
		{
			new MyMsg().ShowMessage(this, msgStr, false);
		}

		// Ends whichever indicator is active, so this works for both pull-started and Init-started
		// loads.
		if (myPtrView.isRefreshing() == true)
		{
			myPtrView.onRefreshComplete();
		}
		if (myProgressBar.getVisibility() == View.VISIBLE)
		{
			myProgressBar.setVisibility(View.GONE);
		}
	}

	private class MyAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return myCouponList.size();
		}

		@Override
		public Object getItem(int index)
		{
			// Returns the position rather than the coupon map, so callers must look the data up in
			// myCouponList themselves.
			return index;
		}

		@Override
		public long getItemId(int index)
		{
			return index;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int index, View view, ViewGroup viewGroup)
		{
			MyViewHolder mHolder;
			// Recycled views already carry a holder in their tag. Only new views are inflated and
			// looked up.
			if (view == null)
			{
				mHolder = new MyViewHolder();
				view = LayoutInflater.from(UserCouponsActivity.this).inflate(R.layout.wstx_public_coupons_item, null);
				mHolder.typeTxt = (TextView) view.findViewById(R.id.wstx_public$coupons$item_type_txt);
				mHolder.hintTxt = (TextView) view.findViewById(R.id.wstx_public$coupons$item_hint_txt);
				mHolder.discountPriceTxt = (TextView) view.findViewById(R.id.wstx_public$coupons$item_discountprice_txt);
				mHolder.validDateTxt = (TextView) view.findViewById(R.id.wstx_public$coupons$item_validdate_txt);
				mHolder.stampImg = (ImageView) view.findViewById(R.id.wstx_public$coupons$item_stamp_img);
				mHolder.bottomView = view.findViewById(R.id.wstx_public$coupons$item_bottom_view);
				view.setTag(mHolder);
			}
			else
			{
				mHolder = (MyViewHolder) view.getTag();
			}

			mHolder.typeTxt.setText(myCouponList.get(index).get("type").toString());
			// Builds the minimum-spend hint around limitPrice; for example, "100" becomes
			// "满100元可用".
			mHolder.hintTxt.setText("满" + myCouponList.get(index).get("limitPrice").toString() + "元可用");
			// Prefixes the yen sign, so "5" is shown as "￥5".
			mHolder.discountPriceTxt.setText("￥" + myCouponList.get(index).get("discountPrice").toString());
			// Shows the validity range as "start - end" using the raw strings from the server.
			mHolder.validDateTxt.setText(myCouponList.get(index).get("startDate").toString() + " - " + myCouponList.get(index).get("endDate").toString());

			// Both branches set every colour, the stamp and the bottom background, so a recycled
			// row never keeps the other state's styling.
			if ((Boolean) myCouponList.get(index).get("isValid") == true)
			{
				mHolder.typeTxt.setTextColor(getResources().getColor(R.color.black));
				mHolder.hintTxt.setTextColor(getResources().getColor(R.color.black));
				mHolder.discountPriceTxt.setTextColor(getResources().getColor(R.color.red));
				mHolder.validDateTxt.setTextColor(getResources().getColor(R.color.gray_02));

				mHolder.stampImg.setImageResource(R.drawable.wstx_public_coupons_stamp_default);
				mHolder.bottomView.setBackgroundResource(R.drawable.wstx_background_bottom_corner_red_special);
			}
			else
			{
				mHolder.typeTxt.setTextColor(getResources().getColor(R.color.gray_01));
				mHolder.hintTxt.setTextColor(getResources().getColor(R.color.gray_01));
				mHolder.discountPriceTxt.setTextColor(getResources().getColor(R.color.gray_01));
				mHolder.validDateTxt.setTextColor(getResources().getColor(R.color.gray_01));

				mHolder.stampImg.setImageResource(R.drawable.wstx_public_coupons_stamp_unvalid);
				mHolder.bottomView.setBackgroundResource(R.drawable.wstx_public_coupons_special_background);
			}

			return view;
		}
	}
}
