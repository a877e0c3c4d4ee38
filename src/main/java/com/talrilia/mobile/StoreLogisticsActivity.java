/*
 * Shows a store's orders with their logistics state as a paged, pull-to-refresh list. GetData
 * sends the store session, page size and page number through MyNetWork, and the reply comes back
 * to ClassHandler. ClassHandler calls BindData, which parses orders into myDataList and flattens
 * each one into display rows (divider, head, commodities, bottom) in myViewList. MyAdapter renders
 * those rows by their "viewType". myPagingFlagId is shared by all of these: pull-up advances it,
 * refresh resets it, and an empty or failed reply rolls it back. Clicks are ignored while a
 * request is pending.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUser;
import com.talrilia.user.MyUserOrder;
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

/**
 * Covers the cast of the stored "commodities" object back to List<Map<String, Object>> in
 * BindData.
 */
@SuppressWarnings("unchecked")
public class StoreLogisticsActivity extends AppCompatActivity {

    /**
     * Receives network replies through a weak reference to this activity, so queued messages do
     * not keep a finished screen alive.
     */
    private Handler myHandler;
    private BaseAdapter myAdapter;
    private PullToRefreshListView myPtrView;
    private ProgressBar myProgressBar;

    /**
     * One-based page number sent as pagingFlagId. Example: with pages 1 and 2 loaded the value is
     * 2; a pull-up makes it 3, and if page 3 returns no orders it drops back to 2, so the next
     * pull-up asks for page 3 again.
     */
    private int myPagingFlagId = 1;
    /**
     * Page size, sent as a string in the ordersCount field.
     */
    private String myOrdersCount = "5";
    /**
     * One map per parsed order; it only decides paging and which empty-result message to show.
     */
    private List<Map<String, Object>> myDataList = new ArrayList<>();
    /**
     * Flattened rows read by MyAdapter; every map carries a "viewType" of divider, head, commodity
     * or bottom.
     */
    private List<Map<String, Object>> myViewList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_logistics);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_logistics, menu);
        // Returning false keeps the inflated menu from being displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the settings item without any action; any other item goes to the default
        // handling.
        return item.getItemId() == R.id.action_settings || super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        super.onPause();
        new MyApplication().ClearImageLoaderMemoryCache();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any activity started for a result from here that returns
        // 300 causes a full reload from page 1.
        if (resultCode == 300) {
            GetData("refresh");
        }
    }

    public void btnGoBack_click(View v) {
        finish();
    }


    private void Init() {
        myHandler = new ClassHandler(this);
        myAdapter = new MyAdapter();

        myPtrView = (PullToRefreshListView) findViewById(R.id.store$logistics_ptrview);
        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The pull-to-refresh header occupies the first list position
                int nPosition = i - 1;
                if (nPosition >= 0) {
                    // Only commodity rows open the order detail; head, divider and bottom rows
                    // ignore taps. Example: list position 1 maps to myViewList row 0, which is
                    // always a head row.
                    if (IsCanClick() && myViewList.get(nPosition).get("viewType").toString().equals("commodity")) {
                        GoToOrderInfoPage(myViewList.get(nPosition).get("orderId").toString());
                    }
                }
            }
        });
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                GetData("refresh");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                GetData("load");
            }
        });
        new MyPullToRefresh().Init(myPtrView);
        // Universal Image Loader pauses image loading while the list is scrolled or flung, and
        // resumes it when scrolling stops.
        myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));

        myProgressBar = (ProgressBar) this.findViewById(R.id.store$logistics_progressbar);
        // "Init" resets the page to 1 without clearing the lists; they are still empty at this
        // point.
        GetData("Init");
    }

    /**
     * Any type other than "load", and "load" on an empty list, resets to page 1. Example: a
     * pull-up before anything has loaded requests page 1 and appends it, like a first load.
     */
    private void GetData(String type) {
        if (type.equals("load") && (!myDataList.isEmpty())) {
            myPagingFlagId += 1;
        } else {
            myPagingFlagId = 1;
        }
        // Only a refresh clears both lists and redraws them empty before the request; "load"
        // appends its result to what is already shown.
        if (type.equals("refresh")) {
            myDataList.clear();
            myViewList.clear();
            myAdapter.notifyDataSetChanged();
        }

        // The progress bar appears only when the pull-to-refresh header is not already animating.
        // IsCanClick also treats a visible bar as a request in progress.
        if (!myPtrView.isRefreshing()) {
            myProgressBar.setVisibility(View.VISIBLE);
        }

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            jsonRequest.put("ordersCount", myOrdersCount);
            jsonRequest.put("pagingFlagId", myPagingFlagId);

            //发送网络请求
            new MyNetWork().SendRequest(this, myHandler, "getData", "store", "GetStoreLogistics", jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses into a temporary list first. An order is added only after all its fields and
     * commodities are read, so a JSONException keeps the orders completed before it and drops the
     * rest.
     */
    private void BindData(JSONObject jsonData) {
        List<Map<String, Object>> nDataList = new ArrayList<>();
        try {
            //得到所有订单信息
            JSONArray jsonOrders = jsonData.getJSONArray("orders");
            for (int i = 0; i < jsonOrders.length(); i++) {
                //得到订单中的所有商品信息
                List<Map<String, Object>> commodityList = new ArrayList<>();
                // getString and getJSONArray throw when a key is missing, which ends parsing at
                // that order.
                JSONArray jsonCommodities = jsonOrders.getJSONObject(i).getJSONArray("commodities");
                for (int j = 0; j < jsonCommodities.length(); j++) {
                    Map<String, Object> commodityMap = new HashMap<>();
                    commodityMap.put("id", jsonCommodities.getJSONObject(j).getString("commodityId"));
                    commodityMap.put("iconUrl", jsonCommodities.getJSONObject(j).getString("commodityIconUrl"));
                    commodityMap.put("name", jsonCommodities.getJSONObject(j).getString("commodityName"));
                    commodityMap.put("specification", jsonCommodities.getJSONObject(j).getString("commoditySpecification"));
                    commodityMap.put("price", jsonCommodities.getJSONObject(j).getString("commodityPrice"));
                    commodityMap.put("count", jsonCommodities.getJSONObject(j).getString("commodityCount"));
                    commodityList.add(commodityMap);
                }
                Map<String, Object> orderMap = new HashMap<>();
                orderMap.put("orderId", jsonOrders.getJSONObject(i).getString("orderId"));
                orderMap.put("orderType", jsonOrders.getJSONObject(i).getString("orderType"));
                orderMap.put("orderTransportationCost", jsonOrders.getJSONObject(i).getString("orderTransportationCost"));
                orderMap.put("orderAmount", jsonOrders.getJSONObject(i).getString("orderAmount"));
                orderMap.put("logisticsStatus", jsonOrders.getJSONObject(i).getString("logisticsStatus"));
                orderMap.put("commodities", commodityList);
                nDataList.add(orderMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!nDataList.isEmpty()) {
            for (Map<String, Object> dataMap : nDataList) {
                myDataList.add(dataMap);

                // Dividers go only between orders. Because the check is on the whole list, the
                // first order of a later page still gets a divider above it. Example: an order
                // with two commodities followed by one with one commodity gives head, commodity,
                // commodity, bottom, divider, head, commodity, bottom.
                if (!myViewList.isEmpty()) {
                    myViewList.add(DividerViewMap());
                }
                myViewList.add(HeadViewMap(dataMap.get("orderId").toString(), dataMap.get("orderType").toString(), dataMap.get("logisticsStatus").toString()));

                List<Map<String, Object>> commodityList = (List<Map<String, Object>>) dataMap.get("commodities");
                for (int i = 0; i < commodityList.size(); i++) {
                    // The first commodity has no top divider, so it sits directly under its head
                    // row; each later one has a divider above it.
                    if (i == 0) {
                        myViewList.add(CommodityViewMap(dataMap.get("orderId").toString(), commodityList.get(i), false));
                    } else {
                        myViewList.add(CommodityViewMap(dataMap.get("orderId").toString(), commodityList.get(i), true));
                    }
                }
                myViewList.add(BottomViewMap(dataMap.get("orderId").toString(), dataMap.get("orderTransportationCost").toString(), dataMap.get("orderAmount").toString()));
            }

            myAdapter.notifyDataSetChanged();
            // An empty message means FinishRequest only stops the indicators and shows no text.
            FinishRequest("");
        } else {
            // Undoes the increment from GetData so the same page is requested on the next pull-up.
            if (myPagingFlagId > 1) {
                myPagingFlagId -= 1;
            }
            // The first message covers a list that is still empty after this reply; the second
            // covers earlier pages that are already shown.
            if (myDataList.isEmpty()) {
                FinishRequest("暂无数据");
            } else {
                FinishRequest("暂无新数据");
            }
        }
    }

    private Map<String, Object> DividerViewMap() {
        Map<String, Object> viewMap = new HashMap<>();
        viewMap.put("viewType", "divider");
        return viewMap;
    }

    /**
     * Keys read by getView for the head row; orderType decides which pair of labels is shown.
     */
    private Map<String, Object> HeadViewMap(String orderId, String orderType, String logisticsStatus) {
        Map<String, Object> viewMap = new HashMap<>();
        viewMap.put("viewType", "head");
        viewMap.put("orderId", orderId);
        viewMap.put("orderType", orderType);
        viewMap.put("logisticsStatus", logisticsStatus);
        return viewMap;
    }

    /**
     * Copies commodity fields under prefixed keys. hasDivider is stored as a Boolean, and getView
     * casts it back.
     */
    private Map<String, Object> CommodityViewMap(String orderId, Map<String, Object> commodityMap, boolean hasDivider) {
        Map<String, Object> viewMap = new HashMap<>();
        viewMap.put("viewType", "commodity");
        viewMap.put("orderId", orderId);
        viewMap.put("commodityId", commodityMap.get("id").toString());
        viewMap.put("commodityIconUrl", commodityMap.get("iconUrl").toString());
        viewMap.put("commodityName", commodityMap.get("name").toString());
        viewMap.put("commoditySpecification", commodityMap.get("specification").toString());
        viewMap.put("commodityPrice", commodityMap.get("price").toString());
        viewMap.put("commodityCount", commodityMap.get("count").toString());
        viewMap.put("hasDivider", hasDivider);
        return viewMap;
    }

    /**
     * orderId is kept so the bottom row's button can open that order's logistics page.
     */
    private Map<String, Object> BottomViewMap(String orderId, String orderTransportationCost, String orderAmount) {
        Map<String, Object> viewMap = new HashMap<>();
        viewMap.put("viewType", "bottom");
        viewMap.put("orderId", orderId);
        viewMap.put("orderTransportationCost", orderTransportationCost);
        viewMap.put("orderAmount", orderAmount);
        return viewMap;
    }

    /**
     * Returns false while the refresh header animates or the progress bar shows, so rows cannot be
     * opened during a load. Otherwise it defers to MyValidate.IsCanShortClick.
     */
    private boolean IsCanClick() {
        if ((!myPtrView.isRefreshing()) && (myProgressBar.getVisibility() != View.VISIBLE)) {
            return new MyValidate().IsCanShortClick();
        } else {
            return false;
        }
    }

    /**
     * Called on success, on an empty result and on failure. It ends both loading indicators, and
     * shows a message only when one is given.
     */
    private void FinishRequest(String msg) {
        if (!msg.equals("")) {
            new MyMsg().ShowMessage(this, msg, false);
        }
        if (myPtrView.isRefreshing()) {
            myPtrView.onRefreshComplete();
        }
        if (myProgressBar.getVisibility() == View.VISIBLE) {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    private void GoToOrderInfoPage(String orderId) {
        Intent intent = new Intent(this, UserOrderInfoActivity.class);
        intent.putExtra("orderId", orderId);
        // Request code 0. A detail page that returns result 300 triggers a refresh through
        // onActivityResult.
        startActivityForResult(intent, 0);
    }


    /**
     * Static so it holds no implicit reference to the activity. If the activity has been
     * collected, the message is dropped.
     */
    private static class ClassHandler extends Handler {

        WeakReference<StoreLogisticsActivity> currentActivity;

        ClassHandler(StoreLogisticsActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // The reply bundle carries "type", "msg" and, on success, "extra".
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");
            StoreLogisticsActivity activity = currentActivity.get();
            if (activity == null) {
                return;
            }

            if (type.equals("getData")) {
                if (msg.equals("success")) {
                    // On success, "extra" is a SerializableMap whose "result" entry is the
                    // JSONObject that BindData parses.
                    Map<String, Object> jsonMap = ((SerializableMap) message.getData().get("extra")).GetMap();
                    activity.BindData((JSONObject) jsonMap.get("result"));
                } else {
                    // A failed request rolls the page back just like an empty result. The "err："
                    // prefix, with its full-width colon, is stripped before the text is shown.
                    if (activity.myPagingFlagId > 1) {
                        activity.myPagingFlagId -= 1;
                    }
                    activity.FinishRequest(msg.replace("err：", ""));
                }
            }
        }
    }


    /**
     * Maps each myViewList row to one of four layouts, using the constants below as view-type ids.
     */
    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter {

        private int ViewType_Divider = 0;
        private int ViewType_Head = 1;
        private int ViewType_Commodity = 2;
        private int ViewType_Bottom = 3;

        @Override
        public int getCount() {
            return myViewList.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position rather than the row map; nothing here reads it back.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            String viewType = myViewList.get(position).get("viewType").toString();
            // Any viewType other than divider, head or commodity renders as a bottom row.
            return viewType.equals("divider") ? ViewType_Divider : viewType.equals("head") ? ViewType_Head : viewType.equals("commodity") ? ViewType_Commodity : ViewType_Bottom;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of ids above (0 to 3) so ListView recycles views separately
            // for each type.
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyViewHolder holder;
            // Each holder fills only the fields for its own row type. Recycling is done per type,
            // so a reused convertView always has the holder fields this position needs.
            if (convertView == null) {
                holder = new MyViewHolder();

                if (getItemViewType(position) == ViewType_Divider) {
                    convertView = LayoutInflater.from(StoreLogisticsActivity.this).inflate(R.layout.wstx_store_logistics_item_divider, null);
                } else if (getItemViewType(position) == ViewType_Head) {
                    convertView = LayoutInflater.from(StoreLogisticsActivity.this).inflate(R.layout.wstx_store_logistics_item_head, null);
                    holder.headOrderIdTxt = (TextView) convertView.findViewById(R.id.wstx_store$logistics_item_head_order_id_txt);
                    holder.headOrderTypeTxt = (TextView) convertView.findViewById(R.id.wstx_store$logistics_item_head_order_type_txt);
                    holder.headLogisticsStatusTxt = (TextView) convertView.findViewById(R.id.wstx_store$logistics_item_head_logisticsstatus_txt);
                } else if (getItemViewType(position) == ViewType_Commodity) {
                    convertView = LayoutInflater.from(StoreLogisticsActivity.this).inflate(R.layout.wstx_store_logistics_item_commodity, null);
                    holder.commodityDivider = convertView.findViewById(R.id.wstx_store$logistics_item_commodity_divider);
                    holder.commodityIconImg = (MyImageView) convertView.findViewById(R.id.wstx_store$logistics_item_commodity_icon_img);
                    holder.commodityNameTxt = (TextView) convertView.findViewById(R.id.wstx_store$logistics_item_commodity_name_txt);
                    holder.commoditySpecificationTxt = (TextView) convertView.findViewById(R.id.wstx_store$logistics_item_commodity_specification_txt);
                    holder.commodityPriceTxt = (TextView) convertView.findViewById(R.id.wstx_store$logistics_item_commodity_price_txt);
                    holder.commodityCountTxt = (TextView) convertView.findViewById(R.id.wstx_store$logistics_item_commodity_count_txt);
                } else {
                    convertView = LayoutInflater.from(StoreLogisticsActivity.this).inflate(R.layout.wstx_store_logistics_item_bottom, null);
                    holder.bottomAmountTxt = (TextView) convertView.findViewById(R.id.wstx_store$logistics_item_bottom_amount_txt);
                    holder.bottomTransportationCostTxt = (TextView) convertView.findViewById(R.id.wstx_store$logistics_item_bottom_transportationcost_txt);
                    holder.bottomLogisticsBtn = (Button) convertView.findViewById(R.id.wstx_store$logistics_item_bottom_logistics_btn);
                }
                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }

            if (getItemViewType(position) == ViewType_Head) {
                holder.headOrderIdTxt.setText(myViewList.get(position).get("orderId").toString());
                // An orderType of "unshipped" shows a fixed type label and a placeholder status.
                // Any other value shows the other label with the server's logisticsStatus.
                if (myViewList.get(position).get("orderType").toString().equals("unshipped")) {
                    holder.headOrderTypeTxt.setText("待发货");
                    holder.headLogisticsStatusTxt.setText("暂无数据");
                } else {
                    holder.headOrderTypeTxt.setText("待收货");
                    holder.headLogisticsStatusTxt.setText(myViewList.get(position).get("logisticsStatus").toString());
                }
            } else if (getItemViewType(position) == ViewType_Commodity) {
                // Throws if hasDivider is missing, which would mean the row was not built by
                // CommodityViewMap.
                if ((Boolean) myViewList.get(position).get("hasDivider")) {
                    holder.commodityDivider.setVisibility(View.VISIBLE);
                } else {
                    holder.commodityDivider.setVisibility(View.GONE);
                }
                // Copied into a final local so the click listener opens the order bound to this
                // row at bind time.
                final String orderId = myViewList.get(position).get("orderId").toString();
                holder.commodityIconImg.Init(myViewList.get(position).get("commodityIconUrl").toString(), -1, "small");
                // The listener is replaced on every bind, so a recycled image view never opens the
                // order of its previous row.
                holder.commodityIconImg.BindOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (IsCanClick()) {
                            GoToOrderInfoPage(orderId);
                        }
                    }
                });
                holder.commodityIconImg.LoadImg();
                holder.commodityNameTxt.setText(myViewList.get(position).get("commodityName").toString());
                holder.commoditySpecificationTxt.setText(myViewList.get(position).get("commoditySpecification").toString());
                // Price and count are shown exactly as the server strings, with a currency prefix
                // and an "x" prefix.
                holder.commodityPriceTxt.setText("￥" + myViewList.get(position).get("commodityPrice").toString());
                holder.commodityCountTxt.setText("x" + myViewList.get(position).get("commodityCount").toString());
            } else if (getItemViewType(position) == ViewType_Bottom) {
                holder.bottomAmountTxt.setText("￥" + myViewList.get(position).get("orderAmount").toString());
                // The shipping cost is shown in parentheses after the order total.
                holder.bottomTransportationCostTxt.setText("（含运费￥" + myViewList.get(position).get("orderTransportationCost").toString() + "）");
                // Re-set on every bind. The orderId is read from myViewList at click time, using
                // this position.
                holder.bottomLogisticsBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (IsCanClick()) {
                            new MyUserOrder().GoToLogisticsPage(StoreLogisticsActivity.this, myViewList.get(position).get("orderId").toString());
                        }
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Holds the views for all four row types; only the fields of the row's own type are set, and
     * divider rows set none.
     */
    private static class MyViewHolder {
        TextView headOrderIdTxt;
        TextView headOrderTypeTxt;
        TextView headLogisticsStatusTxt;
        View commodityDivider;
        MyImageView commodityIconImg;
        TextView commodityNameTxt;
        TextView commoditySpecificationTxt;
        TextView commodityPriceTxt;
        TextView commodityCountTxt;
        TextView bottomAmountTxt;
        TextView bottomTransportationCostTxt;
        Button bottomLogisticsBtn;
    }
}
