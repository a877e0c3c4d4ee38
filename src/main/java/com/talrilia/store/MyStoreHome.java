/*
 * Builds the scrolling store home list: a header search bar found in the hosting activity, three
 * fixed rows (topic, shortcut control bar, hot-sales heading), then rows of two commodities
 * appended one page at a time. The constructor builds the fixed views and sends the icon-info and
 * first hot-sale requests through MyNetWork with the given Handler. The public Update and Bind
 * methods take the reply data. myViewList is the shared state: each entry is a map whose
 * "viewType" key the inner adapter turns into one of five row types, and GetCommoditiesData,
 * BindCommoditiesData and the adapter all read or rewrite it.
 */
package com.talrilia.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyHotSearchKeyword;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.mobile.R;
import com.talrilia.mobile.StoreCartActivity;
import com.talrilia.mobile.StoreCommoditiesFilterActivity;
import com.talrilia.mobile.StoreCouponsActivity;
import com.talrilia.mobile.UserLoginActivity;
import com.talrilia.mobile.UserOrdersShippedActivity;
import com.talrilia.mobile.UserStoreActivity;
import com.talrilia.user.MyUser;
import com.talrilia.widgets.MyImageView;
import com.talrilia.widgets.MySlide;
import com.talrilia.widgets.MyTopic;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint warning for inflating with a null root, which every inflate call in this class
 * does.
 */
@SuppressLint("InflateParams")
public class MyStoreHome
{
	//上下文
	private Context myContext;

	//内部接口
	private Handler myHandler;
	/**
	 * Public so the hosting list can be given this adapter; every change to myViewList here is
	 * followed by notifyDataSetChanged on it.
	 */
	public BaseAdapter myAdapter;

	//商品数据列表
	private List<Map<String,Object>> myCommodityList = new ArrayList<Map<String,Object>>();
	/**
	 * Page number sent as pagingFlagId, starting at 1; BindCommoditiesData steps it back when a
	 * page comes back empty.
	 */
	public int myCommodityPagingFlagId = 1;
	/**
	 * Page size, sent as the string "10" rather than a number.
	 */
	private String myCommodityCount = "10";

	//头部搜索栏
	public LinearLayout myHeadBarLayout;
	/**
	 * Shows either the fallback text or a keyword picked from myHotSearchKeywordList.
	 */
	private TextView myHeadBarSearchTxt;
	/**
	 * Its alpha is driven by UpdateHeadBarBackground as the list scrolls.
	 */
	private View myHeadBarBackgroundView;
	private List<String> myHotSearchKeywordList;
	//轮播图布局
	private RelativeLayout mySlideLayout;
	public MySlide mySlide;
	//控制条布局
	private LinearLayout myControlBarLayout;
	private RelativeLayout myControlBarCartLayout;
	private ImageView myControlBarCartImg;
	private RelativeLayout myControlBarCouponsLayout;
	private ImageView myControlBarCouponsImg;
	private RelativeLayout myControlBarLogisticsLayout;
	private ImageView myControlBarLogisticsImg;
	private RelativeLayout myControlBarStoreLayout;
	private ImageView myControlBarStoreImg;
	/**
	 * 40dp converted to pixels for the current screen, passed to every LoadImage call for the
	 * control bar icons.
	 */
	private int myControlBarIconRadian;
	//专题布局
	private RelativeLayout myTopicLayout;
	/**
	 * Public so the caller can reach the topic widget built in InitTopic.
	 */
	public MyTopic myTopic;
	//热卖头布局
	private LinearLayout myHotSalesHeadLayout;
	private LinearLayout myHotSalesHeadMoreLayout;

	//视图列表
	private List<Map<String,Object>> myViewList = new ArrayList<Map<String,Object>>();

	/**
	 * The context must be an Activity, because InitHeadBar and the item clicks cast it; any other
	 * Context fails with a ClassCastException.
	 */
	public MyStoreHome(Context context,Handler handler)
	{
		this.myContext = context;
		this.myHandler = handler;
		this.myAdapter = new MyAdapter();

		// The Init calls must run before the view entries are added, because the adapter hands out
		// the layouts they create for the fixed rows.
		InitHeadBar();
		InitControlBar();
		InitTopic();
		InitHotSalesHead();
		// Insertion order fixes the top of the list as topic, control bar, hot-sales heading; the
		// refresh path in GetCommoditiesData keeps exactly these first three entries.
		this.myViewList.add(TopicViewMap());
		this.myViewList.add(ControlBarViewMap());
		this.myViewList.add(HotSalesHeadViewMap());
		this.myAdapter.notifyDataSetChanged();

		// "init" resets the page to 1 without clearing anything.
		GetCommoditiesData("init");
	}

	private void InitHeadBar()
	{
		// Looked up in the activity's own layout rather than inflated, so the head bar sits
		// outside the list and stays in place while the list scrolls.
		this.myHeadBarLayout = (LinearLayout)((Activity)this.myContext).findViewById(R.id.wstx_store$home$headbar_layout);
		this.myHeadBarSearchTxt = (TextView)this.myHeadBarLayout.findViewById(R.id.wstx_store$home$headbar_search_txt);
		this.myHeadBarBackgroundView = this.myHeadBarLayout.findViewById(R.id.wstx_store$home$headbar_backgorund_view);

		// Loaded once here; UpdateHeadBarSearchTxt only reads this list and never reloads it.
		this.myHotSearchKeywordList = new MyHotSearchKeyword().HotSearchKeywordList(this.myContext,"store");
	}

	public void UpdateHeadBarSearchTxt()
	{
		// With no keywords the box shows the plain word for search; otherwise MyStore picks the
		// text from the list.
		if(this.myHotSearchKeywordList.isEmpty())
			this.myHeadBarSearchTxt.setText("搜索");
		else
			this.myHeadBarSearchTxt.setText(new MyStore().HotSearchKeyword(this.myHotSearchKeywordList));
	}

	public void UpdateHeadBarBackground(int offset)
	{
		// offset/6 is integer division before the float scale, so alpha rises in steps of 0.01 per
		// 6 pixels: offset 125 gives 20, then 0.2; offset 600 gives full opacity 1.0.
		this.myHeadBarBackgroundView.setAlpha(((float)(offset/6)/100));
	}

	private void InitControlBar()
	{
		// Inflated once; the adapter returns this same instance for the control bar row instead of
		// creating a new one.
		this.myControlBarLayout = (LinearLayout)LayoutInflater.from(this.myContext).inflate(R.layout.wstx_store_home_controlbar,null);

		this.myControlBarCartLayout = (RelativeLayout)this.myControlBarLayout.findViewById(R.id.wstx_store$home_controlbar_cart_layout);
		this.myControlBarCartLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//判断短时间内重复点击
				if(!new MyValidate().IsCanShortClick())
					return;
				
				//组建跳转参数
				Intent intent;
				// Cart, logistics and store shortcuts route a logged-out user to the login screen;
				// only coupons opens without a login check.
				if(!MyUser.isLogined)
					intent = new Intent(MyStoreHome.this.myContext,UserLoginActivity.class);
				else
				    intent = new Intent(MyStoreHome.this.myContext,StoreCartActivity.class);
				//跳转页面
				MyStoreHome.this.myContext.startActivity(intent);
			}
		});
		this.myControlBarCartImg = (ImageView)this.myControlBarLayout.findViewById(R.id.wstx_store$home_controlbar_cart_img);
		this.myControlBarCouponsLayout = (RelativeLayout)this.myControlBarLayout.findViewById(R.id.wstx_store$home_controlbar_coupons_layout);
		this.myControlBarCouponsLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				//判断短时间内重复点击
				if(!new MyValidate().IsCanShortClick())
					return;
				
				//组建跳转参数
				Intent intent = new Intent(MyStoreHome.this.myContext,StoreCouponsActivity.class);
				//跳转页面
				MyStoreHome.this.myContext.startActivity(intent);
			}
		});
		this.myControlBarCouponsImg = (ImageView)this.myControlBarLayout.findViewById(R.id.wstx_store$home_controlbar_coupons_img);
		this.myControlBarLogisticsLayout = (RelativeLayout)this.myControlBarLayout.findViewById(R.id.wstx_store$home_controlbar_logistics_layout);
		this.myControlBarLogisticsLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				//判断短时间内重复点击
				if(!new MyValidate().IsCanShortClick())
					return;
				
				//组建跳转参数
				Intent intent;
				if(!MyUser.isLogined)
					intent = new Intent(MyStoreHome.this.myContext,UserLoginActivity.class);
				else
					intent = new Intent(MyStoreHome.this.myContext,UserOrdersShippedActivity.class);
				//跳转页面
				MyStoreHome.this.myContext.startActivity(intent);
			}
		});
		this.myControlBarLogisticsImg = (ImageView)this.myControlBarLayout.findViewById(R.id.wstx_store$home_controlbar_logistics_img);
		this.myControlBarStoreLayout = (RelativeLayout)this.myControlBarLayout.findViewById(R.id.wstx_store$home_controlbar_store_layout);
		this.myControlBarStoreLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				//判断短时间内重复点击
				if(!new MyValidate().IsCanShortClick())
					return;
				
				//组建跳转参数
				Intent intent;
				if(!MyUser.isLogined)
					intent = new Intent(MyStoreHome.this.myContext,UserLoginActivity.class);
				else
					intent = new Intent(MyStoreHome.this.myContext,UserStoreActivity.class);
				//跳转页面
				MyStoreHome.this.myContext.startActivity(intent);
			}
		});
		this.myControlBarStoreImg = (ImageView)this.myControlBarLayout.findViewById(R.id.wstx_store$home_controlbar_store_img);

		// Computed before the icon request below, so it is ready before any icon reply can arrive.
		this.myControlBarIconRadian = new MyApp().DPConvertToPX(this.myContext,40);

		// Asks for the shortcut icon list with an empty body; the reply data is what
		// UpdateControlBar expects.
		new MyNetWork().SendRequest(this.myContext,this.myHandler,"getIconsInfo","store","GetStoreHomeIconsInfo",new JSONObject());
	}

	public void UpdateControlBar(JSONObject dataObject)
	{
		try
		{
		    // Each icon entry must carry "iconUrl" and "iconName"; a missing key throws and stops
		    // the loop, so later icons are skipped.
		    JSONArray iconsArray = dataObject.getJSONArray("icons");
		    for(int i=0;i<iconsArray.length();i++)
		    {
		        String iconUrl = iconsArray.getJSONObject(i).getString("iconUrl");
		        // An empty URL means no download for that icon, and its image stays as set by the
		        // layout.
		        if(!iconUrl.equals(""))
		             new MyApplication().DownloadImg(this.myHandler,iconsArray.getJSONObject(i).getString("iconName"),iconUrl);
		    }
		}
		catch(JSONException e)
		{
		    e.printStackTrace();
		}
	}

	public void UpdateControlBarIcon(Map<String,Object> data)
	{
		// Does nothing if the downloaded file for this URL is not yet on disk.
		File iconFile = new MyApplication().ImageFile(data.get("url").toString());
		if(iconFile.exists())
		{
			String name = data.get("name").toString();
			// Any name other than cart, coupons or logistics, including an unknown one, is loaded
			// into the store icon.
			if(name.equals("cart"))
				new MyApplication().LoadImage(this.myControlBarCartImg,iconFile,this.myControlBarIconRadian,null);
			else if(name.equals("coupons"))
				new MyApplication().LoadImage(this.myControlBarCouponsImg,iconFile,this.myControlBarIconRadian,null);
			else if(name.equals("logistics"))
				new MyApplication().LoadImage(this.myControlBarLogisticsImg,iconFile,this.myControlBarIconRadian,null);
			else
				new MyApplication().LoadImage(this.myControlBarStoreImg,iconFile,this.myControlBarIconRadian,null);
		}
	}

	private void InitTopic()
	{
		this.myTopicLayout = (RelativeLayout)LayoutInflater.from(this.myContext).inflate(R.layout.wstx_public_topic,null);
		// Fixed height of 140dp, since the row is inflated without a parent to supply layout
		// params.
		this.myTopicLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,new MyApp().DPConvertToPX(this.myContext,140)));

		this.myTopic = new MyTopic(this.myContext,10,this.myTopicLayout);
	}

	private void InitHotSalesHead()
	{
		this.myHotSalesHeadLayout = (LinearLayout)LayoutInflater.from(this.myContext).inflate(R.layout.wstx_store_home_hotsales_head,null);

		this.myHotSalesHeadMoreLayout = (LinearLayout)this.myHotSalesHeadLayout.findViewById(R.id.wstx_store$home$hotsales_head_more_layout);
		this.myHotSalesHeadMoreLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				//判断短时间内重复点击
				if(!new MyValidate().IsCanShortClick())
					return;

				//创建跳转参数包
				Bundle bundle = new Bundle();
				// Opens the filter screen as a keyword search for the hot-sale keyword.
				bundle.putString("type","ByKeyword");
				bundle.putString("value","热卖");
				//组建跳转参数
				Intent intent = new Intent(MyStoreHome.this.myContext,StoreCommoditiesFilterActivity.class);
				intent.putExtras(bundle);
				//跳转页面
				MyStoreHome.this.myContext.startActivity(intent);
			}
		});
	}

	public void GetCommoditiesData(String type)
	{
		// Only a "load" with commodities already shown moves to the next page; "init", "refresh",
		// or a "load" on an empty list all restart at page 1.
		if(type.equals("load") && !this.myCommodityList.isEmpty())
			this.myCommodityPagingFlagId++;
		else
			this.myCommodityPagingFlagId = 1;
		if(type.equals("refresh"))
		{
			this.myCommodityList.clear();
			// Removes every entry after the three fixed header rows from the end; for example, 8
			// entries give endFlag 5, leaving 3.
			int endFlag = this.myViewList.size()-3;
			for(int i=0;i<endFlag;i++)
				this.myViewList.remove(this.myViewList.size()-1);
			this.myAdapter.notifyDataSetChanged();
		}

		try
		{
			JSONObject requestDataObject = new JSONObject();
			// Only the page number and page size are sent; which rows to append is decided on the
			// reply in BindCommoditiesData.
			requestDataObject.put("pagingFlagId",this.myCommodityPagingFlagId);
			requestDataObject.put("commodityCount",this.myCommodityCount);
			new MyNetWork().SendRequest(this.myContext,this.myHandler,"getCommodities","store","GetStoreHomeHotSale",requestDataObject);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void BindCommoditiesData(JSONObject dataObject)
	{
		List<Map<String,Object>> nCommodityList = new ArrayList<Map<String,Object>>();
		try
		{
			// On a JSON error partway through, commodities parsed before the bad entry are still
			// kept and shown.
			JSONArray commoditiesArray = dataObject.getJSONArray("commodities");
			for(int i=0;i<commoditiesArray.length();i++)
			{
				Map<String,Object> commodityMap = new HashMap<String,Object>();
				commodityMap.put("id",commoditiesArray.getJSONObject(i).getString("commodityId"));
				commodityMap.put("iconUrl",commoditiesArray.getJSONObject(i).getString("commodityIconUrl"));
				commodityMap.put("name",commoditiesArray.getJSONObject(i).getString("commodityName"));
				commodityMap.put("price",commoditiesArray.getJSONObject(i).getString("commodityPrice"));
				nCommodityList.add(commodityMap);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		if(!nCommodityList.isEmpty())
		{
			for(Map<String,Object> nCommodityMap : nCommodityList)
				this.myCommodityList.add(nCommodityMap);

			// If the last row is a commodity row with an empty right slot, the first new commodity
			// fills that slot, so rows never leave a gap in the middle of the list.
			if(this.myViewList.get(this.myViewList.size()-1).get("viewType").equals("hotSalesItem"))
			{
				Map<String,Object> viewMap = this.myViewList.get(this.myViewList.size()-1);
				if(viewMap.get("rightCommodityId").toString().equals(""))
				{
				    viewMap.put("rightCommodityId",nCommodityList.get(0).get("id").toString());
				    viewMap.put("rightCommodityIconUrl",nCommodityList.get(0).get("iconUrl").toString());
					viewMap.put("rightCommodityName",nCommodityList.get(0).get("name").toString());
					viewMap.put("rightCommodityPrice",nCommodityList.get(0).get("price").toString());
					// Removed so the pairing loop below does not show it a second time.
					nCommodityList.remove(0);
				}
			}

			// Pairs the rest two per row with ceil(n/2) rows: 9 commodities give 5 rows, and the
			// fifth has left index 8 and no right item.
			for(int i=0;i< Math.ceil(nCommodityList.size() / 2.0D);i++)
			{
				Map<String,Object> leftCommodityMap = nCommodityList.get(i*2);
			    Map<String,Object> rightCommodityMap = null;
				// The right item exists only when its index is still in range; otherwise null
				// makes HotSalesItemViewMap store empty strings.
				if(((i*2)+1) < nCommodityList.size())
					rightCommodityMap = nCommodityList.get(i*2+1);

				this.myViewList.add(HotSalesItemViewMap(leftCommodityMap,rightCommodityMap));
			}
			this.myAdapter.notifyDataSetChanged();

			// An empty message signals that the request finished with new data.
			new MyMsg().SendMessage(this.myHandler,"finishRequest","",null);
		}
		else
		{
			// Undoes the increment from a "load", so the next load asks for the same page again;
			// page 1 is never reduced.
			if(this.myCommodityPagingFlagId > 1)
				this.myCommodityPagingFlagId--;
			// The message tells apart an empty store (no hot items) from running out of new ones
			// after earlier pages.
			if(this.myCommodityList.isEmpty())
				new MyMsg().SendMessage(this.myHandler,"finishRequest","暂无热卖商品",null);
			else
			    new MyMsg().SendMessage(this.myHandler,"finishRequest","暂无新热卖商品",null);
		}
	}

	private Map<String,Object> ControlBarViewMap()
	{
		Map<String,Object> viewMap = new HashMap<String,Object>();
		viewMap.put("viewType","controlBar");
		return viewMap;
	}

	private Map<String,Object> TopicViewMap()
	{
		Map<String,Object> viewMap = new HashMap<String,Object>();
		viewMap.put("viewType","topic");
		return viewMap;
	}

	private Map<String,Object> HotSalesHeadViewMap()
	{
		Map<String,Object> viewMap = new HashMap<String,Object>();
		viewMap.put("viewType","hotSalesHead");
		return viewMap;
	}

	/**
	 * Flattens one or two commodities into a single row entry; an empty rightCommodityId is what
	 * getView and BindCommoditiesData read as "no right item".
	 */
	private Map<String,Object> HotSalesItemViewMap(Map<String,Object> leftCommodityMap,Map<String,Object> rightCommodityMap)
	{
		Map<String,Object> viewMap = new HashMap<String,Object>();
		viewMap.put("viewType","hotSalesItem");
		viewMap.put("leftCommodityId",leftCommodityMap.get("id").toString());
		viewMap.put("leftCommodityIconUrl",leftCommodityMap.get("iconUrl").toString());
		viewMap.put("leftCommodityName",leftCommodityMap.get("name").toString());
		viewMap.put("leftCommodityPrice",leftCommodityMap.get("price").toString());
		viewMap.put("rightCommodityId",rightCommodityMap != null?rightCommodityMap.get("id").toString():"");
		viewMap.put("rightCommodityIconUrl",rightCommodityMap != null?rightCommodityMap.get("iconUrl").toString():"");
		viewMap.put("rightCommodityName",rightCommodityMap != null?rightCommodityMap.get("name").toString():"");
		viewMap.put("rightCommodityPrice",rightCommodityMap != null?rightCommodityMap.get("price").toString():"");
		return viewMap;
	}

	/**
	 * Maps myViewList to rows: the four fixed types reuse their single prebuilt layouts, and only
	 * commodity rows are inflated and filled per position.
	 */
	private class MyAdapter extends BaseAdapter
	{
		/**
		 * These values must stay within 0 to getViewTypeCount()-1 for the list's view recycling.
		 */
		private int ViewType_Slide = 0;
		private int ViewType_ControlBar = 1;
		private int ViewType_Topic = 2;
		private int ViewType_HotSalesHead = 3;
		private int ViewType_HotSalesItem = 4;

		@Override
		public int getCount()
		{
			return MyStoreHome.this.myViewList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getItemViewType(int position)
		{
			String viewType = MyStoreHome.this.myViewList.get(position).get("viewType").toString();
			// Any viewType string not listed here is treated as a commodity row.
			return viewType.equals("slide")?ViewType_Slide:viewType.equals("controlBar")?ViewType_ControlBar:viewType.equals("topic")?ViewType_Topic:viewType.equals("hotSalesHead")?ViewType_HotSalesHead:ViewType_HotSalesItem;
		}

		@Override
		public int getViewTypeCount()
		{
			// Must match the number of distinct values getItemViewType can return, here 0 to 4.
			return 5;
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent)
		{
			MyViewHolder holder;
			// The list only offers a convertView of the same view type, so a recycled commodity
			// row always has its holder fields filled; fixed rows get a holder whose fields stay
			// null.
			if(convertView == null)
			{
				holder = new MyViewHolder();
				if(getItemViewType(position) == ViewType_Slide)
					convertView = MyStoreHome.this.mySlideLayout;
				else if(getItemViewType(position) == ViewType_ControlBar)
					convertView = MyStoreHome.this.myControlBarLayout;
				else if(getItemViewType(position) == ViewType_Topic)
					convertView = MyStoreHome.this.myTopicLayout;
				else if(getItemViewType(position) == ViewType_HotSalesHead)
					convertView = MyStoreHome.this.myHotSalesHeadLayout;
				else
				{
					// Each commodity row gets its own inflated layout and caches its child views
					// in the holder.
					convertView = LayoutInflater.from(MyStoreHome.this.myContext).inflate(R.layout.wstx_store_home_hotsales_item,null);
					holder.leftCommodityIconImg = (MyImageView)convertView.findViewById(R.id.wstx_store$home$hotsales_item_left_icon);
					holder.leftCommodityNameTxt = (TextView)convertView.findViewById(R.id.wstx_store$home$hotsales_item_left_name);
					holder.leftCommodityPriceTxt = (TextView)convertView.findViewById(R.id.wstx_store$home$hotsales_item_left_price);
					holder.leftCommodityLayout = (RelativeLayout)convertView.findViewById(R.id.wstx_store$home$hotsales_item_left_commodity_layout);
					holder.rightCommodityIconImg = (MyImageView)convertView.findViewById(R.id.wstx_store$home$hotsales_item_right_icon);
					holder.rightCommodityNameTxt = (TextView)convertView.findViewById(R.id.wstx_store$home$hotsales_item_right_name);
					holder.rightCommodityPriceTxt = (TextView)convertView.findViewById(R.id.wstx_store$home$hotsales_item_right_price);
					holder.rightCommodityLayout = (RelativeLayout)convertView.findViewById(R.id.wstx_store$home$hotsales_item_right_commodity_layout);
					holder.rightBlankView = convertView.findViewById(R.id.wstx_store$home$hotsales_item_right_blank_view);
				}
				// Stored even for fixed rows so the recycled branch below can always read a tag.
				convertView.setTag(holder);
			}
			else
			{
				holder = (MyViewHolder)convertView.getTag();
			}

			// Only commodity rows are rebound per position; fixed rows are returned as they are.
			if(getItemViewType(position) == ViewType_HotSalesItem)
			{
			    final String leftCommodityId = MyStoreHome.this.myViewList.get(position).get("leftCommodityId").toString();
				holder.leftCommodityIconImg.Init(MyStoreHome.this.myViewList.get(position).get("leftCommodityIconUrl").toString(),0,"middle");
				holder.leftCommodityIconImg.BindOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						//判断短时间内重复点击
						if(!new MyValidate().IsCanShortClick())
							return;
						
						//跳转商品页面
						new MyStore().GoToCommodityPage((Activity)MyStoreHome.this.myContext,leftCommodityId);
					}
				});
				holder.leftCommodityIconImg.LoadImg();
				holder.leftCommodityNameTxt.setText(MyStoreHome.this.myViewList.get(position).get("leftCommodityName").toString());
				holder.leftCommodityPriceTxt.setText(MyStoreHome.this.myViewList.get(position).get("leftCommodityPrice").toString());
				holder.leftCommodityLayout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						//判断短时间内重复点击
						if(!new MyValidate().IsCanShortClick())
							return;

						//跳转商品页面
						new MyStore().GoToCommodityPage((Activity)MyStoreHome.this.myContext,leftCommodityId);
					}
				});
				final String rightCommodityId = MyStoreHome.this.myViewList.get(position).get("rightCommodityId").toString();
				// An empty right id marks a row with one commodity.
				if(!rightCommodityId.equals(""))
				{
					holder.rightCommodityIconImg.Init(MyStoreHome.this.myViewList.get(position).get("rightCommodityIconUrl").toString(),0,"middle");
					holder.rightCommodityIconImg.BindOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							//判断短时间内重复点击
							if(!new MyValidate().IsCanShortClick())
							    return;

							//跳转商品页面
							new MyStore().GoToCommodityPage((Activity)MyStoreHome.this.myContext,rightCommodityId);
						}
					});
					holder.rightCommodityIconImg.LoadImg();
					holder.rightCommodityNameTxt.setText(MyStoreHome.this.myViewList.get(position).get("rightCommodityName").toString());
					holder.rightCommodityPriceTxt.setText(MyStoreHome.this.myViewList.get(position).get("rightCommodityPrice").toString());
					holder.rightCommodityLayout.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							//判断短时间内重复点击
							if(!new MyValidate().IsCanShortClick())
							    return;

							//跳转商品页面
							new MyStore().GoToCommodityPage((Activity)MyStoreHome.this.myContext,rightCommodityId);
						}
					});
					holder.rightCommodityLayout.setVisibility(View.VISIBLE);
					holder.rightBlankView.setVisibility(View.GONE);
				}
				else
				{
					// Clears the right side and shows the blank view, so a recycled row does not
					// keep the previous row's second commodity.
					holder.rightCommodityIconImg.setImageBitmap(null);
					holder.rightCommodityNameTxt.setText("");
					holder.rightCommodityPriceTxt.setText("");
					holder.rightCommodityLayout.setVisibility(View.GONE);
					holder.rightBlankView.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches the child views of one commodity row so getView does not look them up again when the
	 * row is recycled.
	 */
	private static class MyViewHolder
	{
		MyImageView leftCommodityIconImg;
		TextView leftCommodityNameTxt;
		TextView leftCommodityPriceTxt;
		RelativeLayout leftCommodityLayout;
		MyImageView rightCommodityIconImg;
		TextView rightCommodityNameTxt;
		TextView rightCommodityPriceTxt;
		RelativeLayout rightCommodityLayout;
		View rightBlankView;
	}
}
