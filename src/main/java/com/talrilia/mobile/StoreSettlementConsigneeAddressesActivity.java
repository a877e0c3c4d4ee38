/*
 * Shows the user's saved consignee addresses during store settlement and hands the tapped one back
 * to the calling screen with result code 101. Loading goes through GetData, which asks
 * MyUserConsigneeAddresses to fetch addresses; the reply comes back as a Message to ClassHandler,
 * which routes it to BindData on success or FinishRequest on failure. Setting a default address
 * follows the same path: the row's check image sends an add-or-update request, and the handler
 * calls ItemCheckImgUpdateSuccess. While a request is running, the visible progress bar or the
 * pull-to-refresh state makes IsCanClick refuse every tap, and FinishRequest clears both when the
 * request ends.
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
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUserConsigneeAddresses;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StoreSettlementConsigneeAddressesActivity extends AppCompatActivity {
	
	private PullToRefreshListView myPtrView;      //下拉刷新视图
	private BaseAdapter myAdapter;                //适配数据到首个视图
	private ProgressBar myProgressBar;
	
    private Handler myHandler;
		
	/**
	 * Shared row store behind MyAdapter, in the same order as the list rows. It is only ever
	 * cleared or appended in place, never replaced, so the adapter always reads the current rows.
	 */
	private List<Map<String,Object>> myConsigneeAddressList = new ArrayList<Map<String,Object>>();
	 
	/**
	 * Written by the check-image click before the request is sent, and read by
	 * ItemCheckImgUpdateSuccess when the handler reports success.
	 */
	private int myItemSelectedPosition;    //获取选中的收货地址索引
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_settlement_consigneeaddresses);
		Init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.store_settlement_consigneeaddresses, menu);
		// Returning false means the inflated menu is never displayed, so the settings branch below
		// is not reached from this screen.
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
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)  
	{  
	    super.onActivityResult(requestCode, resultCode, data);  
              
	    // The add/edit screen is started with request code 0 from both btnAdd_click and the edit
	    // image. Result 200 triggers a full reload; any other result leaves the list as it is.
	    if(resultCode == 200)
	    {  
	    	GetData("refresh");
	    }   
	}
	
	//后退
	public void btnGoBack_click(View v)
	{
		finish();
	}
	
	//添加
	public void btnAdd_click(View v)
	{
		// Starts the add screen with a blank template. Every key the edit screen and getView read
		// is present, and id is empty.
		if(IsCanClick())
		{
		   Map<String,Object> consigneeAddressMap = new HashMap<String,Object>();
		   consigneeAddressMap.put("id", "");
		   consigneeAddressMap.put("consigneeName", "");
		   consigneeAddressMap.put("consigneePhone", "");
		   consigneeAddressMap.put("provinceId", "");
		   consigneeAddressMap.put("provinceName", "");
		   consigneeAddressMap.put("cityId", "");
		   consigneeAddressMap.put("cityName", "");
		   consigneeAddressMap.put("districtId", "");
		   consigneeAddressMap.put("districtName", "");
		   consigneeAddressMap.put("addressInfo", "");
		   consigneeAddressMap.put("isDefault",false);
		   SerializableMap sMap = new SerializableMap();
		   sMap.SetMap(consigneeAddressMap);
		   Intent intent = new Intent(this, UserConsigneeAddressAddOrUpdateActivity.class);
		   intent.putExtra("sMap", sMap);
		   // The outcome is handled in onActivityResult.
		   startActivityForResult(intent, 0);
		}
	}
	
	//初始化
	private void Init()
	{   
		//赋值给Handler
        myHandler = new ClassHandler(this);				
		
		//ListView适配器赋值
		myAdapter = new MyAdapter();
		
		//赋值适配器,并处理下拉与分页
		myPtrView = (PullToRefreshListView)findViewById(R.id.store$settlement$consigneeaddresses_ptrview);
		myPtrView.setAdapter(myAdapter);
		myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				GetData("init");
			}
		});
		myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@SuppressWarnings("unchecked")
			@Override  
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {     
        		// Position 0 is taken by the pull-to-refresh list's header row, so list index =
        		// position - 1. For example, tapping position 3 returns
        		// myConsigneeAddressList.get(2).
        		if(IsCanClick() && (position > 0))
        		{
        			SerializableMap sMap = new SerializableMap(); 
        			sMap.SetMap(myConsigneeAddressList.get(position - 1));
        			Intent intent = new Intent(); 
                    intent.putExtra("sMap", sMap);
                    // The caller receives code 101 and finds the chosen address map under "sMap".
                    setResult(101, intent);
                    finish();
        		}
            }    
        }); 
		//下拉刷新
		new MyPullToRefresh().Init(myPtrView);
		
		myProgressBar = (ProgressBar)findViewById(R.id.store$settlement$consigneeaddresses_progressbar);
		// First load, run once the progress bar reference exists, because GetData reads it.
		GetData("init");
	}

	//获取数据
	private void GetData(String type)
	{
		// "refresh" empties the list first because BindData only appends; "init" keeps existing
		// rows. The progress bar is shown only when the pull header is not already showing
		// activity.
		if(type.equals("refresh"))
		{	
			myConsigneeAddressList.clear();
			myAdapter.notifyDataSetChanged();
		}
		//没有下拉刷新标志显示进度条
		if(!myPtrView.isRefreshing())
		{
		    //显示进度条
		    myProgressBar.setVisibility(View.VISIBLE);  
		}
		//请求后台数据
		new MyUserConsigneeAddresses().GetConsigneeAddresses(this, myHandler);
	}
	
	//分析用户收货地址记录
	private void BindData(JSONObject jsonData)
	{
		// After a successful load, pulling is turned off. The handler turns it back on after a
		// failed load so the user can pull to retry.
		if(myPtrView.getMode() == PullToRefreshBase.Mode.PULL_FROM_START)
		{	
			myPtrView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
		List<Map<String,Object>> consigneeAddresses = new MyUserConsigneeAddresses().ConsigneeAddressList(jsonData);	
		//这个要用for（），如果直接用“myConsigneeAddressList=list”会使原有的数据丢失
        for(Map<String,Object> consigneeAddressMap : consigneeAddresses)
        {
            // Appends each parsed map to the existing list so the adapter keeps its reference to
            // the same list object.
            myConsigneeAddressList.add(consigneeAddressMap);
        }
        myAdapter.notifyDataSetChanged();			       
		//请求结束标志
		FinishRequest("");
	}
	
	//ItemCheckImg更新成功
	private void ItemCheckImgUpdateSuccess()
	{
		// Only the row at myItemSelectedPosition is marked default. For example, with 3 rows and
		// index 2 chosen, rows 0 and 1 become false and row 2 becomes true, matching the single
		// default the server now holds.
		for(int i = 0;i < myConsigneeAddressList.size();i++)
		{
			if(i == myItemSelectedPosition)
			{
				myConsigneeAddressList.get(i).put("isDefault", true);
			}
			else
			{
				myConsigneeAddressList.get(i).put("isDefault", false);
			}
		}
		
		myAdapter.notifyDataSetChanged();
		//请求结束标志
		FinishRequest("默认地址设置成功");
	}
	
	//防快速重复点击
	private boolean IsCanClick()
	{
		// Taps are blocked while a request is in flight, shown either by the pull header
		// refreshing or by the progress bar being visible.
		if(myPtrView.isRefreshing() || myProgressBar.getVisibility() == View.VISIBLE)
		{
			return false;
		}		
		else
		{
	    	// When nothing is loading, the decision is left to MyValidate's short-click check.
	    	return new MyValidate().IsCanShortClick();
		}		
	}
	
	//请求结束标志
	private void FinishRequest(String msg) 
	{
		// An empty message means a quiet success (BindData passes ""). Any other text is shown as
		// a toast.
		if(!msg.equals(""))
		{
	        //吐司提示
			new MyMsg().ShowMessage(this,msg,false);
		}
		
	    //下拉刷新：取消刷新状态
	    if (myPtrView.isRefreshing()) 
	    {
	    	// Collapses the pull header when this request came from a pull.
	    	myPtrView.onRefreshComplete();					    					      
	    }	    
	    //关闭进度条
	    if(myProgressBar.getVisibility() == View.VISIBLE)
	    {
	    	// Hiding the bar also re-enables IsCanClick for the other taps.
	    	myProgressBar.setVisibility(View.GONE);              	  
	    }
	}
	
	//Handler
	private static class ClassHandler extends Handler
	{
		/**
		 * The weak reference lets the activity be collected while a request is still pending.
		 * Replies that arrive after that are dropped by the null check.
		 */
		WeakReference<StoreSettlementConsigneeAddressesActivity> currentActivity;
		
		ClassHandler(StoreSettlementConsigneeAddressesActivity activity)
		{
			currentActivity = new WeakReference<StoreSettlementConsigneeAddressesActivity>(activity);
		}
		
        @Override
        public void handleMessage(Message message)
        {
        	//页面已被回收则不再处理
        	if(currentActivity.get() == null)
        	{
        		return;
        	}
        	// The message data carries "type" naming the request and "msg", which is "success" or
        	// an error text.
        	String type = message.getData().getString("type");   //取值为："getConsigneeAddresses"|"addOrUpdateConsigneeAddress"
        	String msg = message.getData().getString("msg");
        	if(type.equals("getConsigneeAddresses"))
        	{
        		if(msg.equals("success"))
        		{
        			// On success, "extra" holds a SerializableMap whose "result" entry is the
        			// JSONObject handed to BindData.
        			currentActivity.get().BindData((JSONObject)((SerializableMap)message.getData().get("extra")).GetMap().get("result"));
        		}
        		else
        		{
        			// Restores pulling after a failed load, since BindData disables it only on
        			// success.
        			if (currentActivity.get().myPtrView.getMode() == PullToRefreshBase.Mode.DISABLED) 
    	            {
    	            	currentActivity.get().myPtrView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    	            }
        			// Removes the "err：" prefix (full-width colon) before the toast. For example,
        			// "err：timeout" is shown as "timeout".
        			currentActivity.get().FinishRequest(msg.replace("err：", ""));
        		}
        	}
        	else if(type.equals("addOrUpdateConsigneeAddress"))
        	{
        		if(msg.equals("success"))
        		{
        			// Only on success is the local isDefault flag moved to the chosen row.
        			currentActivity.get().ItemCheckImgUpdateSuccess();
        		}
        		else
        		{
        			currentActivity.get().FinishRequest(msg.replace("err：", ""));
        		}
        	}
        }
	}

	//静态视图
	private static class MyViewHolder
	{
		/**
		 * Cached child views of one row, stored in the row's tag so recycled rows skip
		 * findViewById.
		 */
		TextView consigneeNameTxt;
		TextView consigneePhoneTxt;
		TextView addressTxt;
		ImageView checkImg;
		TextView checkHintTxt;
		ImageView editImg;
	}
	
	//适配器
	@SuppressLint("InflateParams")
	private class MyAdapter extends BaseAdapter
	{
		//此处的getCount方法很重要，如果返回0的话,listview就显示不出来了
		@Override
		public int getCount()
		{
			// The row count comes straight from the shared list, so each notifyDataSetChanged
			// reflects clears and appends.
			return myConsigneeAddressList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself, not the map. Rows are read from myConsigneeAddressList
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			MyViewHolder viewHolder;
			// A null convertView means a new row must be inflated and its holder attached;
			// otherwise the recycled row's holder is reused.
			if(convertView == null)
			{
				viewHolder = new MyViewHolder();
				convertView = LayoutInflater.from(StoreSettlementConsigneeAddressesActivity.this).inflate(R.layout.wstx_store_settlement_consigneeaddresses_item, null);
				viewHolder.consigneeNameTxt = (TextView)convertView.findViewById(R.id.wstx_store$settlement$consigneeaddresses_item_consigneename_txt);
		        viewHolder.consigneePhoneTxt = (TextView)convertView.findViewById(R.id.wstx_store$settlement$consigneeaddresses_item_consigneephone_txt);
		        viewHolder.addressTxt = (TextView)convertView.findViewById(R.id.wstx_store$settlement$consigneeaddresses_item_address_txt);
				viewHolder.checkImg = (ImageView)convertView.findViewById(R.id.wstx_store$settlement$consigneeaddresses_item_check_img);
				viewHolder.checkHintTxt = (TextView)convertView.findViewById(R.id.wstx_store$settlement$consigneeaddresses_item_check_hint_txt);
				viewHolder.editImg = (ImageView)convertView.findViewById(R.id.wstx_store$settlement$consigneeaddresses_item_edit_img);
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (MyViewHolder)convertView.getTag();
			}		      			
			viewHolder.consigneeNameTxt.setText(myConsigneeAddressList.get(position).get("consigneeName").toString());		             
			viewHolder.consigneePhoneTxt.setText(myConsigneeAddressList.get(position).get("consigneePhone").toString());
			// The address is province + city + district joined with no separator, then two spaces,
			// then addressInfo. For example, "ProvACityBDistC  No. 5 Road".
			viewHolder.addressTxt.setText(myConsigneeAddressList.get(position).get("provinceName").toString() + myConsigneeAddressList.get(position).get("cityName").toString() + myConsigneeAddressList.get(position).get("districtName").toString() + "  " + myConsigneeAddressList.get(position).get("addressInfo").toString());	
			// isDefault must hold a Boolean. The blank template and the update map both store one.
			if((boolean)myConsigneeAddressList.get(position).get("isDefault"))
	        {	
				viewHolder.checkImg.setImageResource(R.drawable.wstx_icon_checked);
				viewHolder.checkHintTxt.setText("默认地址");
	        }
	        else
	        {	        	
	        	viewHolder.checkImg.setImageResource(R.drawable.wstx_icon_unchecked);
	        	viewHolder.checkHintTxt.setText("设为默认");
	        }
		    viewHolder.checkImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(IsCanClick())
					{
					    // Tapping the current default does nothing; only non-default rows send a
					    // request.
					    if(!(boolean)myConsigneeAddressList.get(position).get("isDefault"))
					    {
					        // Remembered because the handler's success callback does not say which
					        // row was changed.
					        myItemSelectedPosition = position;
					        Map<String,Object> dataMap = new HashMap<String, Object>();
					        dataMap.put("id", myConsigneeAddressList.get(position).get("id").toString());
					        dataMap.put("consigneeName", myConsigneeAddressList.get(position).get("consigneeName").toString());
					        dataMap.put("consigneePhone", myConsigneeAddressList.get(position).get("consigneePhone").toString());
					        dataMap.put("provinceId", myConsigneeAddressList.get(position).get("provinceId").toString());
					        dataMap.put("provinceName", myConsigneeAddressList.get(position).get("provinceName").toString());
					        dataMap.put("cityId", myConsigneeAddressList.get(position).get("cityId").toString());
					        dataMap.put("cityName", myConsigneeAddressList.get(position).get("cityName").toString());
					        dataMap.put("districtId", myConsigneeAddressList.get(position).get("districtId").toString());
					        dataMap.put("districtName", myConsigneeAddressList.get(position).get("districtName").toString());
					        dataMap.put("addressInfo", myConsigneeAddressList.get(position).get("addressInfo").toString());
					        // A copy of the row with isDefault set to true is sent. The stored row
					        // keeps false until ItemCheckImgUpdateSuccess runs.
					        dataMap.put("isDefault", true);
					        // Showing the bar here makes IsCanClick reject other taps until
					        // FinishRequest hides it.
					        myProgressBar.setVisibility(View.VISIBLE);
		                    new MyUserConsigneeAddresses().AddOrUpdateConsigneeAddress(StoreSettlementConsigneeAddressesActivity.this, myHandler, dataMap);
					    }
					}
				}
			});
		    viewHolder.editImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(IsCanClick())
					{
					   SerializableMap sMap = new SerializableMap(); 
					   // Passes the stored row map to the edit screen under "sMap", the same key
					   // the add button uses.
					   sMap.SetMap(myConsigneeAddressList.get(position));
					   Intent intent = new Intent(StoreSettlementConsigneeAddressesActivity.this, UserConsigneeAddressAddOrUpdateActivity.class);
					   intent.putExtra("sMap", sMap);
					   // Request code 0 again, so a 200 result reloads the list through
					   // onActivityResult.
					   startActivityForResult(intent, 0);
					}
				}
			});
		   
		    return convertView;
		}
	}
	
}
