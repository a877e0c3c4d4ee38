/*
 * Loads the forum's board list into a pull-to-refresh list. GetData sends a request through
 * MyNetWork, and the reply comes back on ClassHandler. BindData then flattens the board groups
 * into myViewList, which MyAdapter renders as rows. myViewList is the state shared between
 * BindData and the adapter, so every change to it is followed by notifyDataSetChanged. Taps are
 * ignored while a load is in progress, and a tapped board opens BBSPlateActivity with that board's
 * id and name.
 */
package com.talrilia.bbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.mobile.BBSPlateActivity;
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

public class MyBBSHomePlatePage {
	private Context myContext;
	private Handler myHandler;
	private ProgressBar myProgressBar;
	private BaseAdapter myAdapter;
	/**
	 * Flat row list read by MyAdapter; a "title" row carries "id" and "content", and a "content"
	 * row carries a "leftData" map and a "rightData" map that is null when the row has only one
	 * board.
	 */
	private List<Map<String, Object>> myViewList = new ArrayList<Map<String, Object>>();
	private PullToRefreshListView myPtrView;
	
	public MyBBSHomePlatePage(Context context, RelativeLayout mainLayout){
		myContext = context;
		// The handler holds this page only weakly, so a reply that arrives after the page has been
		// collected is dropped in handleMessage.
		myHandler = new ClassHandler(this);
		myAdapter = new MyAdapter();
		
		myPtrView = (PullToRefreshListView)mainLayout.findViewById(R.id.wstx_bbs$home$plate_page_ptrview);
		myPtrView.setAdapter(myAdapter);
		myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull gesture takes the refresh path, which clears the rows first; because the
				// list is already refreshing, GetData does not also show the progress bar.
				GetData("refresh");
			}
		});
		new MyPullToRefresh().Init(myPtrView);
		// Passing true, true makes the image loader pause both while the list scrolls and while it
		// flings.
		myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));

		myProgressBar = (ProgressBar)mainLayout.findViewById(R.id.wstx_bbs$home$plate_page_progressbar);
	}
	
	public void Resume(){
		// Data loads only while nothing is bound, so returning to the page keeps its rows, and a
		// load that bound nothing is retried on the next Resume.
		if(myViewList.isEmpty()){
			GetData("init");
		}
	}
	
	public void Refresh(){
		GetData("refresh");
	}
	
	//发送获取数据请求
	private void GetData(String type){
		// Only "refresh" clears the list, since "init" is used only when it is already empty; the
		// adapter is notified at once so the list never reads positions past the new, empty size.
		if(type.equals("refresh")){
			myViewList.clear();
			myAdapter.notifyDataSetChanged();
		}
		
		//显示等待条
		if(!myPtrView.isRefreshing()){myProgressBar.setVisibility(View.VISIBLE);}
		
		//发送请求
		try {
			// The request asks for data type "plate" with an empty count and paging id, and its
			// outcome reaches myHandler as a message of type "getData".
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("dataType", "plate");
			jsonRequest.put("dataCount", "");
			jsonRequest.put("pagingFlagId", "");
			new MyNetWork().SendRequest(myContext, myHandler, "getData", "bbs", "GetBBSHomeData", jsonRequest);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Rows are appended without clearing, so this relies on GetData having emptied the list before
	 * a refresh.
	 */
	private void BindData(JSONObject jsonData){
		try{
			//生成数据
			JSONArray jsonPlateTypes = jsonData.getJSONArray("plateTypes");			
			// Each group adds one title row, followed by its boards packed two to a row.
			for(int i = 0; i < jsonPlateTypes.length(); i++){
				myViewList.add(MyTitleMap(jsonPlateTypes.getJSONObject(i).getString("plateTypeId"), jsonPlateTypes.getJSONObject(i).getString("plateTypeName")));
				
				JSONArray jsonPlates = jsonPlateTypes.getJSONObject(i).getJSONArray("plates");

				// Example: 5 boards give ceil(2.5) = 3 rows, pairing indices (0,1), (2,3) and (4,
				// none); a group with 0 boards adds only its title row.
				for(int j = 0; j < Math.ceil(jsonPlates.length()/2.0); j++){
					int leftIndex = j * 2;
					int rightIndex = (j * 2) + 1;
					
					if(rightIndex < jsonPlates.length()){
						myViewList.add(MyContentMap(jsonPlates.getJSONObject(leftIndex), jsonPlates.getJSONObject(rightIndex)));
					}
					else{
						myViewList.add(MyContentMap(jsonPlates.getJSONObject(leftIndex), null));
					}
				}
			}

		} catch (final JSONException e) {
			e.printStackTrace();
		}
		
		//绑定数据
		myAdapter.notifyDataSetChanged();
		// The empty message means success, so loading indicators are hidden and no toast is shown.
		FinishRequest("");	
	}
	
	/**
	 * The board name is coloured black, and a new-topic count other than "0" is appended in blue.
	 * Example: name "News" with count "3" gives "News(3)", black over 0–4 and blue over 4–7.
	 */
	private SpannableStringBuilder MyPlateTitle(String plateName, String plateNewTopics){
		ForegroundColorSpan myColor1 = new ForegroundColorSpan(myContext.getResources().getColor(R.color.black));
		ForegroundColorSpan myColor2 = new ForegroundColorSpan(Color.rgb(0, 145, 253));   
		SpannableStringBuilder myPlateTitle;
		
		if(!plateNewTopics.equals("0")){
			myPlateTitle = new SpannableStringBuilder(plateName + "(" + plateNewTopics + ")");  
			myPlateTitle.setSpan(myColor1, 0, plateName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			myPlateTitle.setSpan(myColor2, plateName.length(), (plateName + "(" + plateNewTopics + ")").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
		}
		else{
			myPlateTitle = new SpannableStringBuilder(plateName);  
			myPlateTitle.setSpan(myColor1, 0, plateName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return myPlateTitle;
	}
	
	private Map<String, Object> MyTitleMap(String typeId, String typeName){
		Map<String, Object> titMap = new HashMap<String, Object>();
		titMap.put("viewType", "title");
		titMap.put("id", typeId);
		titMap.put("content", typeName);
		return titMap;
	}
	
	/**
	 * Turns one or two board objects into a content row; a null right board leaves "rightData"
	 * null, which makes getView hide the right half.
	 */
	private Map<String, Object> MyContentMap(JSONObject jsonLeftData, JSONObject jsonRightData){
		Map<String, Object> leftDataMap = new HashMap<String, Object>();
		Map<String, Object> rightDataMap = null;
		
		try {
			//封装左侧数据
			leftDataMap.put("id", jsonLeftData.getString("plateId"));	
			leftDataMap.put("iconUrl", jsonLeftData.getString("plateIconUrl"));
			leftDataMap.put("name", jsonLeftData.getString("plateName"));
			leftDataMap.put("newTopics", jsonLeftData.getString("plateNewTopics"));
			leftDataMap.put("updateDate", jsonLeftData.getString("plateUpdateDate"));
			
			//封装右侧数据
			if(jsonRightData != null){
				rightDataMap = new HashMap<String, Object>();
				rightDataMap.put("id", jsonRightData.getString("plateId"));
				rightDataMap.put("iconUrl", jsonRightData.getString("plateIconUrl"));
				rightDataMap.put("name", jsonRightData.getString("plateName"));
				rightDataMap.put("newTopics", jsonRightData.getString("plateNewTopics"));
				rightDataMap.put("updateDate", jsonRightData.getString("plateUpdateDate"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	
		//生成map并返回
		Map<String, Object> conMap = new HashMap<String, Object>();
		conMap.put("viewType", "content");
		conMap.put("leftData", leftDataMap);
		conMap.put("rightData", rightDataMap);
		return conMap;
	}
	
	@SuppressLint("InflateParams")
	private class MyAdapter extends BaseAdapter{
		/**
		 * The values 0 and 1 have to lie in 0..getViewTypeCount()-1 so the list can recycle views
		 * separately by type.
		 */
		private int ViewType_Title = 0;
		private int ViewType_Content = 1;

		@Override
		public int getCount() {
			return myViewList.size();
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
		public int getItemViewType(int position) {				
			// Any viewType other than "title" is treated as a content row.
			return myViewList.get(position).get("viewType").equals("title")?ViewType_Title:ViewType_Content;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			MyViewHolder holder;
			
			//初始化项布局对象
			if (convertView == null) {
				holder = new MyViewHolder();
				if(getItemViewType(position) == ViewType_Title){
					convertView = LayoutInflater.from(myContext).inflate(R.layout.wstx_bbs_home_plate_page_title_item,null);
					holder.titContentTxt = (TextView)convertView.findViewById(R.id.wstx_bbs$home$plate_page_title_item_content_txt);
				}
				else{
					convertView = LayoutInflater.from(myContext).inflate(R.layout.wstx_bbs_home_plate_page_content_item,null);
					holder.conLeftIconImg = (MyImageView)convertView.findViewById(R.id.wstx_bbs$home$plate_page_content_item_left_icon_img);
					holder.conLeftTitleTxt = (TextView)convertView.findViewById(R.id.wstx_bbs$home$plate_page_content_item_left_title_txt);
					holder.conLeftUpdateDateTxt = (TextView)convertView.findViewById(R.id.wstx_bbs$home$plate_page_content_item_left_updatedate_txt);
					holder.conLeftLayout = (LinearLayout)convertView.findViewById(R.id.wstx_bbs$home$plate_page_content_item_left_layout);
					holder.conRightIconImg = (MyImageView)convertView.findViewById(R.id.wstx_bbs$home$plate_page_content_item_right_icon_img);
					holder.conRightTitleTxt = (TextView)convertView.findViewById(R.id.wstx_bbs$home$plate_page_content_item_right_title_txt);
					holder.conRightUpdateDateTxt = (TextView)convertView.findViewById(R.id.wstx_bbs$home$plate_page_content_item_right_updatedate_txt);
					holder.conRightLayout = (LinearLayout)convertView.findViewById(R.id.wstx_bbs$home$plate_page_content_item_right_layout);
				}
				
				convertView.setTag(holder);
			} else {
				holder = (MyViewHolder)convertView.getTag();
			}
			
			//加载数据
			if(getItemViewType(position) == ViewType_Title){
				holder.titContentTxt.setText(myViewList.get(position).get("content").toString());
			}
			else{
				// The left board is always present in content rows built by BindData.
				final Map<String, Object> leftDataMap = (Map<String, Object>)myViewList.get(position).get("leftData");
				final String leftPlateId = leftDataMap.get("id").toString();
				final String leftPalteName = leftDataMap.get("name").toString();
				
				// The icon and the whole left area open the same board. Listeners are set again on
				// every bind because a reused holder may last have shown a different position.
				holder.conLeftIconImg.Init(leftDataMap.get("iconUrl").toString(), 0, "small");
				holder.conLeftIconImg.BindOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(IsCanClick()){GoToPlatePage(leftPlateId, leftPalteName);}
					} 
				});
				holder.conLeftIconImg.LoadImg();
				holder.conLeftTitleTxt.setText(MyPlateTitle(leftDataMap.get("name").toString(), leftDataMap.get("newTopics").toString()));
				holder.conLeftUpdateDateTxt.setText(leftDataMap.get("updateDate").toString());
				holder.conLeftLayout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(IsCanClick()){GoToPlatePage(leftPlateId, leftPalteName);}
					}
				});
				
				final Map<String, Object> rightDataMap = (Map<String, Object>)myViewList.get(position).get("rightData");
				if(rightDataMap != null){
					final String rightPlateId = rightDataMap.get("id").toString();
					final String rightPalteName = rightDataMap.get("name").toString();
					
					holder.conRightIconImg.Init(rightDataMap.get("iconUrl").toString(), 0, "small");
					holder.conRightIconImg.BindOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(IsCanClick()){GoToPlatePage(rightPlateId, rightPalteName);}
						} 
					});
					holder.conRightIconImg.LoadImg();
					holder.conRightTitleTxt.setText(MyPlateTitle(rightDataMap.get("name").toString(), rightDataMap.get("newTopics").toString()));
					holder.conRightUpdateDateTxt.setText(rightDataMap.get("updateDate").toString());
					holder.conRightLayout.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(IsCanClick()){GoToPlatePage(rightPlateId, rightPalteName);}
						}
					});
					// Visibility is set on every bind because a recycled row may last have been
					// used for a row with no right board.
					if(holder.conRightLayout.getVisibility() == View.GONE){holder.conRightLayout.setVisibility(View.VISIBLE);}
				}
				else{
					if(holder.conRightLayout.getVisibility() == View.VISIBLE){holder.conRightLayout.setVisibility(View.GONE);}
				}
			}
			return convertView;
		}
	}
	private static class MyViewHolder{
		TextView titContentTxt;
		MyImageView conLeftIconImg;
		TextView conLeftTitleTxt;
		TextView conLeftUpdateDateTxt;
		LinearLayout conLeftLayout;
		MyImageView conRightIconImg;
		TextView conRightTitleTxt;
		TextView conRightUpdateDateTxt;
		LinearLayout conRightLayout;
	}
	
	//判断是否可以单击
	private boolean IsCanClick(){
		// Taps are refused while the progress bar or the pull refresh is active, because the rows
		// may be about to be cleared; otherwise MyValidate decides whether a short click is
		// allowed.
		if(myProgressBar.getVisibility() == View.VISIBLE || myPtrView.isRefreshing()){return false;}
		return new MyValidate().IsCanShortClick();
	}
	
	//请求结束
	private void FinishRequest(String msg){
		// A non-empty message is an error text to show to the user; either way, whichever loading
		// indicator is active is turned off.
		if(!msg.equals("")){new MyMsg().ShowMessage(myContext, msg, false);}
		if(myPtrView.isRefreshing()){myPtrView.onRefreshComplete();}
		if(myProgressBar.getVisibility() == View.VISIBLE){myProgressBar.setVisibility(View.GONE);}
	}
	
	//跳转
	private void GoToPlatePage(String plateId, String plateName){
		//生成跳转数据和意图
		Bundle myBundle = new Bundle();
		// BBSPlateActivity receives the board through the "plateId" and "plateName" extras.
		myBundle.putString("plateId", plateId);
		myBundle.putString("plateName", plateName);
		Intent myIntent = new Intent(myContext, BBSPlateActivity.class);
		myIntent.putExtras(myBundle);
		
		//启动跳转
		((Activity) myContext).startActivity(myIntent);
	}
	
	//接收消息
	private static class ClassHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep the page alive.
         */
        WeakReference<MyBBSHomePlatePage> currentPage;
        
        ClassHandler(MyBBSHomePlatePage mbbshomepageactivity) {
        	currentPage = new WeakReference<MyBBSHomePlatePage>(mbbshomepageactivity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	// The message bundle carries the request "type" and a result "msg"; on success,
        	// "extra" holds a SerializableMap whose "result" entry is the reply JSONObject.
        	String type = msg.getData().getString("type");
        	String result = msg.getData().getString("msg");
        	MyBBSHomePlatePage page = currentPage.get();
        	// The page has already been collected, so the reply has nothing to bind to.
        	if(page == null){return;}
        	if(type.equals("getData")){
        		if(result.equals("success")){
        			SerializableMap myMap = (SerializableMap) msg.getData().get("extra");
        			page.BindData((JSONObject) myMap.GetMap().get("result"));
        		}
        		else{page.FinishRequest(result.replace("err\uff1a", ""));}
        	}
        }
	}	
}
