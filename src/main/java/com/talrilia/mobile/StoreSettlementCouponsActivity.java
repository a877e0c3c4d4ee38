/*
 * Lets the user pick one coupon during a store checkout. The commodities JSON passed in the intent
 * is sent in a getCoupons request, and the reply comes back to ClassHandler on the main thread. On
 * success BindData turns each returned coupon into a map, adds it to myCouponList and has
 * MyAdapter redraw the list. On failure the pull-to-refresh mode is turned back on so the user can
 * retry. Tapping a coupon whose isValid flag is true wraps its map in a SerializableMap and ends
 * the activity with result code 103. Clicks are refused while a load is running, which is tracked
 * by the refresh state and the progress bar's visibility.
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
 * 商城-结算 优惠券
 */
public class StoreSettlementCouponsActivity extends AppCompatActivity
{
	private ProgressBar myProgressBar;
	private PullToRefreshListView myPtrView;
	private BaseAdapter myAdapter;
	/**
	 * Backing list for MyAdapter; each map holds id, type, discountPrice, limitPrice, startDate
	 * and endDate as strings and isValid as a Boolean, which the row drawing and the item click
	 * both cast back.
	 */
	private List<Map<String, Object>> myCouponList = new ArrayList<Map<String, Object>>();
	private Handler myHandler;
	/**
	 * Commodities array taken from the intent and sent unchanged with every coupon request; it
	 * stays null if parsing the extra throws a JSONException.
	 */
	private JSONArray myJsonCommodities;
	/**
	 * Help panel that the two illustrate buttons show and hide.
	 */
	private RelativeLayout myIllustrateLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_settlement_coupons);
		
		Init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.store_settlement_coupons, menu);
		// Returning false keeps the options menu from being displayed.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	//返回事件
	public void btnGoBack_click(View v)
	{
		finish();
	}
	
	
	//显示/隐藏 说明
	public void btnIllustrate_click(View v)
	{
		// The tap is ignored while coupons are loading or when MyValidate's short-click check
		// fails.
		if (!IsCanClick())
		{
			return;
		}
		
		if (myIllustrateLayout.getVisibility() == View.GONE)
		{
			myIllustrateLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			myIllustrateLayout.setVisibility(View.GONE);
		}
	}
	
	//隐藏 说明
	public void btnHideIllustrate_click(View v)
	{
		if (!IsCanClick())
		{
			return;
		}
		
		myIllustrateLayout.setVisibility(View.GONE);
	}
	
	
	//初始化优惠券列表
	private void Init()
	{
		//初始化变量
		myHandler = new ClassHandler(this);
		// The handler must exist before GetData runs, because the network reply is delivered to
		// it.
		myAdapter = new MyAdapter();
		
		//获取传递参数
		try
		{
			myJsonCommodities = new JSONArray(getIntent().getStringExtra("commodities"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		//初始化刷新组件
		myPtrView = (PullToRefreshListView) findViewById(R.id.store$settlement$coupons_ptrview);
		myPtrView.setAdapter(myAdapter);
		myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				GetData();
			}
		});
		myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions from the refresh list are shifted by one, so position 1 maps to coupon
				// index 0 and position 0 is ignored.
				int nPosition = position - 1;
				// Coupons with isValid false are drawn grey and can't be chosen.
				if (!IsCanClick() || nPosition < 0 || !(Boolean) myCouponList.get(nPosition).get("isValid"))
				{
					return;
				}
				
				//返回所选的优惠券
				SerializableMap sMap = new SerializableMap();
				sMap.SetMap(myCouponList.get(nPosition));
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("sMap", sMap);
				
				Intent intent = new Intent();
				intent.putExtras(bundle);
				// The caller reads the chosen coupon map from the sMap extra under result code
				// 103.
				setResult(103, intent);
				finish();
			}
		});
		new MyPullToRefresh().Init(myPtrView);
		
		//初始化组件
		myProgressBar = (ProgressBar) findViewById(R.id.store$settlement$coupons_progressbar);
		// The help text is read from an asset file, and each literal $n marker in it becomes a
		// line break.
		myIllustrateLayout = (RelativeLayout) findViewById(R.id.wstx_public$coupons$illustrate_layout);
		((TextView) findViewById(R.id.wstx_public$coupons$illustrate_title_txt)).setText(R.string.coupons_use_illustrate);
		((TextView) findViewById(R.id.wstx_public$coupons$illustrate_content_txt)).setText(new MyFunctions().
				DBCConvertToSBC(new MyFunctions().ReadFromAssets(this, "files/coupons_use_illustrate.txt")).replace("$n", "\n"));
		
		//下载数据
		GetData();
	}
	
	
	//下载数据
	private void GetData()
	{
		//显示下载框
		if (!myPtrView.isRefreshing())
		{
			// The progress bar is shown only for loads that were not started by pulling, since a
			// pull already shows the list's own refresh state.
			myProgressBar.setVisibility(View.VISIBLE);
		}
		
		//下载数据
		try
		{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("commodities", myJsonCommodities);
			// The type getCoupons is the key ClassHandler matches to send this reply to BindData.
			new MyNetWork().SendRequest(this, myHandler, "getCoupons", "public", "GetUserCoupons", jsonRequest);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	//绑定数据
	private void BindData(JSONObject jsonData)
	{
		//禁用刷新组件
		if (myPtrView.getMode() == PullToRefreshBase.Mode.PULL_FROM_START)
		{
			// After a successful load, pulling is switched off; ClassHandler switches it back on
			// only after a failed request.
			myPtrView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
		
		//绑定数据
		try
		{
			JSONArray jsonCoupons = jsonData.getJSONArray("coupons");
			for (int i = 0; i < jsonCoupons.length(); i++)
			{
				// A missing key or a wrong value type throws and ends the loop, so coupons parsed
				// before it stay in the list and the rest are dropped.
				Map<String, Object> nCouponMap = new HashMap<String, Object>();
				nCouponMap.put("id", jsonCoupons.getJSONObject(i).getString("couponId"));
				nCouponMap.put("type", jsonCoupons.getJSONObject(i).getString("couponType"));
				nCouponMap.put("discountPrice", jsonCoupons.getJSONObject(i).getString("couponDiscountPrice"));
				nCouponMap.put("limitPrice", jsonCoupons.getJSONObject(i).getString("couponLimitPrice"));
				nCouponMap.put("startDate", jsonCoupons.getJSONObject(i).getString("couponStartDate"));
				nCouponMap.put("endDate", jsonCoupons.getJSONObject(i).getString("couponEndDate"));
				nCouponMap.put("isValid", jsonCoupons.getJSONObject(i).getBoolean("isValid"));
				
				myCouponList.add(nCouponMap);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		myAdapter.notifyDataSetChanged();	
		
		// An empty message shows nothing; the call only ends the refresh and hides the progress
		// bar.
		FinishRequest("");
	}
	
	
	//判断是否可以响应点击事件
	private boolean IsCanClick()
	{
		// A click is refused while either loading indicator is active, so a tap can't act on a
		// list that is still being filled.
		if (myPtrView.isRefreshing() || myProgressBar.getVisibility() == View.VISIBLE)
		{
			return false;
		}
		
		return new MyValidate().IsCanShortClick();
	}
	
	//结束请求，恢复组件
	private void FinishRequest(String msg)
	{
		// Failures pass a text to show; the success path passes an empty string.
		if (!msg.equals(""))
		{
			new MyMsg().ShowMessage(this, msg, false);
		}
		
		if (myPtrView.isRefreshing())
		{
			myPtrView.onRefreshComplete();
		}
		if (myProgressBar.getVisibility() == View.VISIBLE)
		{
			myProgressBar.setVisibility(View.GONE);
		}
	}
	
	
	//消息处理类
	private static class ClassHandler extends Handler
	{
		/**
		 * A weak reference lets a reply that arrives after the activity is gone find null instead
		 * of keeping the activity alive.
		 */
		WeakReference<StoreSettlementCouponsActivity> currentActivity;
		ClassHandler(StoreSettlementCouponsActivity activity)
		{
			currentActivity = new WeakReference<StoreSettlementCouponsActivity>(activity);
		}
		
		@Override  
		public void handleMessage(Message message)
		{
			String type = message.getData().getString("type");
			String msg  = message.getData().getString("msg");
			
			// Messages of other types are ignored, as are replies that arrive after the activity
			// was collected.
			if (type.equals("getCoupons") && currentActivity.get() != null)
			{
				if (msg.equals("success"))
				{
					// On success the server result is a JSONObject stored under result in the
					// SerializableMap passed as the extra.
					JSONObject jsonData = (JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result");
					currentActivity.get().BindData(jsonData);
				}
				else
				{
					//启用刷新组件
					if (currentActivity.get().myPtrView.getMode() == PullToRefreshBase.Mode.DISABLED)
					{
						// Pulling is switched back on so the user can retry the failed load.
						currentActivity.get().myPtrView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					
					// The err： prefix is removed before showing the message, so err：timeout is
					// shown as timeout.
					currentActivity.get().FinishRequest(msg.replace("err：", ""));
				}
			}
		}
	}
	

	/**
	 * Draws one row per entry of myCouponList, reading the outer activity's list directly.
	 */
	@SuppressLint("InflateParams")
	private class MyAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return myCouponList.size();
		}
		@Override
		public Object getItem(int position)
		{
			// The item is just its position; the click handler reads the coupon from myCouponList
			// instead.
			return position;
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final MyViewHolder holder;
			// A new row is inflated only when none is recycled; its child views are cached in a
			// MyViewHolder on the tag, so reused rows skip the lookups.
			if (convertView == null)
			{
				holder = new MyViewHolder();
				convertView = LayoutInflater.from(StoreSettlementCouponsActivity.this).inflate(R.layout.wstx_public_coupons_item, null);
				holder.typeTxt = (TextView) convertView.findViewById(R.id.wstx_public$coupons$item_type_txt);
				holder.hintTxt = (TextView) convertView.findViewById(R.id.wstx_public$coupons$item_hint_txt);
				holder.discountPriceTxt = (TextView) convertView.findViewById(R.id.wstx_public$coupons$item_discountprice_txt);
				holder.validDateTxt = (TextView) convertView.findViewById(R.id.wstx_public$coupons$item_validdate_txt);
				holder.stampImg = (ImageView) convertView.findViewById(R.id.wstx_public$coupons$item_stamp_img);
				holder.bottomView = convertView.findViewById(R.id.wstx_public$coupons$item_bottom_view);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (MyViewHolder) convertView.getTag();
			}
			
			//初始化数据
			boolean isValid = (Boolean) myCouponList.get(position).get("isValid");
			// Every text and colour is set on each bind, because a recycled row may last have
			// shown a coupon with the other validity.
			holder.typeTxt.setText(myCouponList.get(position).get("type").toString());
			holder.typeTxt.setTextColor(getResources().getColor(isValid ? R.color.black : R.color.gray_02));
			
			// limitPrice is shown as the spending threshold, so a limitPrice of 100 gives 满100元可用.
			holder.hintTxt.setText("满" + myCouponList.get(position).get("limitPrice").toString() + "元可用");
			holder.hintTxt.setTextColor(getResources().getColor(isValid ? R.color.black : R.color.gray_02));
			
			holder.discountPriceTxt.setText("￥" + myCouponList.get(position).get("discountPrice").toString());
			holder.discountPriceTxt.setTextColor(getResources().getColor(isValid ? R.color.red : R.color.gray_02));
			
			holder.validDateTxt.setText(myCouponList.get(position).get("startDate").toString() + " - " + 
					myCouponList.get(position).get("endDate").toString());
			holder.validDateTxt.setTextColor(getResources().getColor(R.color.gray_02));
			
			// Stamp and bottom background are the same for every row, whatever its validity.
			holder.stampImg.setImageResource(R.drawable.wstx_public_coupons_stamp_default);
			holder.bottomView.setBackgroundResource(R.drawable.wstx_background_bottom_corner_red_special);
			
			return convertView;
		}
	}
	/**
	 * Cached child views of one coupon row, stored in the row's tag.
	 */
	private static class MyViewHolder
	{
		public TextView typeTxt;
		public TextView hintTxt;
		public TextView discountPriceTxt;
		public TextView validDateTxt;
		
		public ImageView stampImg;
		
		public View bottomView;
	}
}
