/*
 * Shows the user's shipped orders in a pull-to-refresh list that pages through results from
 * MyUserOrders, and lets the user open an order, view its logistics or confirm receipt. GetData
 * picks a page number and starts a request. The reply comes back as a Message on ClassHandler,
 * which calls BindData to append rows or FinishRequest to show a message and stop the loading
 * indicators. Two lists grow in step: myDataList keeps the raw order maps, and myViewList keeps
 * the flattened rows that MyAdapter draws according to each row's "viewType". IsCanClick blocks
 * taps while a request is running.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUserOrder;
import com.talrilia.user.MyUserOrders;
import com.talrilia.widgets.MyImageView;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserOrdersShippedActivity extends AppCompatActivity {

    /**
     * Receives the replies from both MyUserOrders and MyUserOrder. It is created first in Init
     * because the MyUserOrders constructor takes it.
     */
    private Handler myHandler;

    private BaseAdapter myAdapter;
    private PullToRefreshListView myPtrView;
    private ProgressBar myProgressBar;

    private MyUserOrders myUserOrders;

    /**
     * Page number sent with each order request. It starts at 1 and goes up by one on "load". It is
     * stepped back when a page comes back empty or fails, so the next pull-up asks for that same
     * page again.
     */
    private int myPagingFlagId;

    /**
     * Raw order maps from every page loaded so far. GetData uses it to tell whether a "load" may
     * move past page 1.
     */
    private List<Map<String, Object>> myDataList;
    /**
     * Display rows that back the adapter. Each map has a "viewType" key plus the fields that its
     * row layout needs.
     */
    private List<Map<String, Object>> myViewList;

    public UserOrdersShippedActivity() {
        myPagingFlagId = 1;

        myDataList = new ArrayList<Map<String, Object>>();
        myViewList = new ArrayList<Map<String, Object>>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_orders_shipped);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_orders_shipped, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Empties the image loader's memory cache each time the activity pauses, reached through a
        // new MyApplication instance.
        MyApplication nApp = new MyApplication();
        nApp.ClearImageLoaderMemoryCache();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result code of 300 from an activity started here, such as the order info page,
        // reloads the list from page 1. Any other result leaves the list as it is.
        if (resultCode == 300) {
            GetData("refresh");
        }
    }

    /**
     * 返回键钮------------------------------------------事件
     */
    public void btnGoBack_click(View view) {
        this.finish();
    }


    /**
     * 初始化
     */
    private void Init() {
        // The order matters: the handler must exist before MyUserOrders, and the list view and
        // progress bar must be found before GetData("init") at the end, because GetData reads
        // both.
        myHandler = new ClassHandler(this);

        myAdapter = new MyAdapter();

        myUserOrders = new MyUserOrders(this, myHandler, "shipped");

        myPtrView = (PullToRefreshListView) findViewById(R.id.user$orders$shipped_ptrview);
        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list positions are shifted down by one to index myViewList. Position 0 gives
                // -1 and is ignored, so it never reaches myViewList.get.
                int nPosition = position - 1;

                if (nPosition >= 0) {
                    if (IsCanClick()) {
                        // Only commodity rows open the order page. Taps on divider, title, info
                        // and control rows do nothing here.
                        if (myViewList.get(nPosition).get("viewType").toString().equals("commodity")) {
                            GoToOrderInfoPage(myViewList.get(nPosition).get("orderId").toString());
                        }
                    }
                }
            }
        });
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
        // Pauses image loading while the list scrolls or is flung, and resumes it when scrolling
        // stops.
        myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));

        myProgressBar = (ProgressBar) findViewById(R.id.user$orders$shipped_progressbar);

        GetData("init");
    }

    /**
     * 获取数据
     */
    private void GetData(String type) {
        // "load" moves to the next page only when something is already loaded, so a pull-up on an
        // empty list asks for page 1. "init" and "refresh" always reset to page 1. Example: after
        // pages 1 and 2, "load" asks for 3, and "refresh" asks for 1.
        if (type.equals("load") && !myDataList.isEmpty()) {
            myPagingFlagId += 1;
        } else {
            myPagingFlagId = 1;
        }

        // A refresh empties both lists and redraws before the request goes out, so page 1 is not
        // appended after stale rows.
        if (type.equals("refresh")) {
            myDataList.clear();
            myViewList.clear();
            myAdapter.notifyDataSetChanged();
        }

        // The spinner is shown only when the pull gesture isn't already showing its own indicator.
        // IsCanClick treats either indicator as meaning "busy".
        if (!myPtrView.isRefreshing()) {
            myProgressBar.setVisibility(View.VISIBLE);
        }
        myUserOrders.GetData(myPagingFlagId);
    }

    /**
     * 绑定数据
     */
    private void BindData(JSONObject jsonData) {
        // New order maps are appended after those from earlier pages. The view rows are built only
        // from this batch, so earlier rows stay untouched.
        List<Map<String, Object>> nDataList = myUserOrders.DataList(jsonData);

        if (!nDataList.isEmpty()) {
            for (Map<String, Object> dataMap : nDataList) {
                myDataList.add(dataMap);
            }

            // The second argument to ViewList is false only when the view list is empty and true
            // when rows are being appended to existing ones.
            if (myViewList.isEmpty()) {
                for (Map<String, Object> viewMap : myUserOrders.ViewList(nDataList, false)) {
                    myViewList.add(viewMap);
                }
            } else {
                for (Map<String, Object> viewMap : myUserOrders.ViewList(nDataList, true)) {
                    myViewList.add(viewMap);
                }
            }

            myAdapter.notifyDataSetChanged();

            FinishRequest("");
        } else {
            // For an empty page, the page number is stepped back but never below 1. Example: page
            // 3 comes back empty, so the counter returns to 2, and the next pull-up asks for 3
            // again. The message reads "no data yet" when nothing is loaded and "no new data" when
            // earlier pages exist.
            if (myPagingFlagId > 1) {
                myPagingFlagId -= 1;
            }
            if (myDataList.isEmpty()) {
                FinishRequest("暂无数据");
            } else {
                FinishRequest("暂无新数据");
            }
        }
    }

    /**
     * 是否可点击
     */
    private boolean IsCanClick() {
        boolean result = false;

        // Returns false while a pull refresh or the spinner is active. Otherwise
        // MyValidate.IsCanShortClick gives the final answer.
        if (!myPtrView.isRefreshing() && myProgressBar.getVisibility() != View.VISIBLE) {
            MyValidate nValidate = new MyValidate();
            result = nValidate.IsCanShortClick();
        }

        return result;
    }

    /**
     * 完成请求
     */
    private void FinishRequest(String msg) {
        // An empty string means success with nothing to show. Both indicators are checked
        // separately because a request may have been started from either one.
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

    /**
     * 跳转到订单信息页面
     */
    private void GoToOrderInfoPage(String orderId) {
        // The page is started for a result so that onActivityResult can reload the list when the
        // page returns code 300.
        Intent nActivity = new Intent(this, UserOrderInfoActivity.class);
        nActivity.putExtra("orderId", orderId);
        startActivityForResult(nActivity, 0);
    }

    /**
     * 处理器
     */
    private static class ClassHandler extends Handler {

        /**
         * Held weakly so that a late reply does not keep a finished activity alive. handleMessage
         * drops the message once the activity has been collected.
         */
        WeakReference<UserOrdersShippedActivity> currentActivity;

        ClassHandler(UserOrdersShippedActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            if (currentActivity.get() == null) return;
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");

            // On success, a "getOrders" reply carries its JSON under "result" in the
            // SerializableMap stored as "extra". A "receiveCommodities" reply shows a success
            // notice and then reloads from page 1. FinishRequest runs first, which hides the
            // spinner from the confirm dialog, and GetData then shows it again for the reload.
            if (msg.equals("success")) {
                if (type.equals("getOrders")) {
                    SerializableMap nMap = (SerializableMap) message.getData().get("extra");
                    JSONObject jsonData = (JSONObject) nMap.GetMap().get("result");

                    currentActivity.get().BindData(jsonData);
                } else if (type.equals("receiveCommodities")) {
                    currentActivity.get().FinishRequest("确认收货成功");
                    currentActivity.get().GetData("refresh");
                }
            } else {
                // Only a failed order fetch steps the page number back, matching BindData's
                // handling of an empty page. The error text is shown with its "err：" prefix
                // removed. Note that this prefix uses a full-width colon.
                if (type.equals("getOrders")) {
                    if (currentActivity.get().myPagingFlagId > 1) {
                        currentActivity.get().myPagingFlagId -= 1;
                    }
                }

                currentActivity.get().FinishRequest(msg.replace("err：", ""));
            }
        }
    }

    /**
     * 列表--------------------------------------------------------------适配器
     */
    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter {

        /**
         * These values must stay within 0 to getViewTypeCount() - 1, which is 0 to 4 here, because
         * ListView keeps a recycled-view pool for each type.
         */
        private int ViewType_Divider = 0;
        private int ViewType_Title = 1;
        private int ViewType_Commodity = 2;
        private int ViewType_Info = 3;
        private int ViewType_Control = 4;

        @Override
        public int getCount() {
            return myViewList.size();
        }

        /**
         * Returns the position itself rather than the row map. Callers read myViewList directly.
         */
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
            // Any unrecognised "viewType" string is drawn as a control row.
            String viewType = myViewList.get(position).get("viewType").toString();

            if (viewType.equals("divider")) {
                return ViewType_Divider;
            } else if (viewType.equals("title")) {
                return ViewType_Title;
            } else if (viewType.equals("commodity")) {
                return ViewType_Commodity;
            } else if (viewType.equals("info")) {
                return ViewType_Info;
            } else {
                return ViewType_Control;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        /**
         * A layout is inflated only when no recycled view is available, and its child views are
         * cached in a MyViewHolder stored as the view's tag. Because ListView recycles views by
         * getItemViewType, a reused view always has a holder of the same type. The rest of the
         * method fills in the row for the current position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MyViewHolder myViewHolder;
            if (convertView == null) {
                myViewHolder = new MyViewHolder();

                if (getItemViewType(position) == ViewType_Divider) {
                    convertView = LayoutInflater.from(UserOrdersShippedActivity.this).inflate(R.layout.wstx_user_orders_item_divider, null);
                } else if (getItemViewType(position) == ViewType_Title) {
                    convertView = LayoutInflater.from(UserOrdersShippedActivity.this).inflate(R.layout.wstx_user_orders_item_title, null);
                    myViewHolder.titleOrderIdTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_title_order_id_txt);
                    myViewHolder.titleOrderTypeTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_title_order_type_txt);
                } else if (getItemViewType(position) == ViewType_Commodity) {
                    convertView = LayoutInflater.from(UserOrdersShippedActivity.this).inflate(R.layout.wstx_user_orders_item_commodity, null);
                    myViewHolder.commodityDividerView = convertView.findViewById(R.id.wstx_user$orders_item_commodity_divider_view);
                    myViewHolder.commodityIconImg = (MyImageView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_icon_img);
                    myViewHolder.commodityNameTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_name_txt);
                    myViewHolder.commoditySpecificationTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_specification_txt);
                    myViewHolder.commodityPriceTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_price_txt);
                    myViewHolder.commodityCountTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_count_txt);
                } else if (getItemViewType(position) == ViewType_Info) {
                    convertView = LayoutInflater.from(UserOrdersShippedActivity.this).inflate(R.layout.wstx_user_orders_item_info, null);
                    myViewHolder.infoAmountTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_info_amount_txt);
                    myViewHolder.infoTransportationCostTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_info_transportationcost_txt);
                } else {
                    convertView = LayoutInflater.from(UserOrdersShippedActivity.this).inflate(R.layout.wstx_user_orders_item_control, null);
                    myViewHolder.controlLogisticsBtn = (Button) convertView.findViewById(R.id.wstx_user$orders_item_control_logistics_btn);
                    myViewHolder.controlReceiveBtn = (Button) convertView.findViewById(R.id.wstx_user$orders_item_control_receive_btn);
                }

                convertView.setTag(myViewHolder);
            } else {
                myViewHolder = (MyViewHolder) convertView.getTag();
            }

            if (getItemViewType(position) == ViewType_Title) {
                myViewHolder.titleOrderIdTxt.setText(myViewList.get(position).get("orderId").toString());
                myViewHolder.titleOrderTypeTxt.setText(myViewList.get(position).get("orderType").toString());
            } else if (getItemViewType(position) == ViewType_Commodity) {
                // "hasDivider" must hold a Boolean. It is unboxed here and switches the separator
                // inside the commodity row on or off.
                if ((boolean) myViewList.get(position).get("hasDivider")) {
                    myViewHolder.commodityDividerView.setVisibility(View.VISIBLE);
                } else {
                    myViewHolder.commodityDividerView.setVisibility(View.GONE);
                }

                // The listeners are attached again on every bind, so a recycled row always opens
                // the order now shown in it, not the order it showed before.
                final String orderId = myViewList.get(position).get("orderId").toString();
                // 图标
                myViewHolder.commodityIconImg.Init(myViewList.get(position).get("commodityIconUrl").toString(), -1, "small");
                // Tapping the icon does the same thing as tapping the commodity row, including the
                // IsCanClick gate.
                myViewHolder.commodityIconImg.BindOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IsCanClick()) {
                            GoToOrderInfoPage(orderId);
                        }
                    }
                });
                myViewHolder.commodityIconImg.LoadImg();
                // 名称
                myViewHolder.commodityNameTxt.setText(myViewList.get(position).get("commodityName").toString());
                // 规格
                myViewHolder.commoditySpecificationTxt.setText(myViewList.get(position).get("commoditySpecification").toString());
                // 价格
                myViewHolder.commodityPriceTxt.setText("￥" + myViewList.get(position).get("commodityPrice").toString());
                // 数量
                myViewHolder.commodityCountTxt.setText("x" + myViewList.get(position).get("commodityCount").toString());
            } else if (getItemViewType(position) == ViewType_Info) {
                // 实付
                myViewHolder.infoAmountTxt.setText("￥" + myViewList.get(position).get("orderAmount").toString());
                // 运费
                myViewHolder.infoTransportationCostTxt.setText("（含运费￥" + myViewList.get(position).get("orderTransportationCost").toString() + "）");
            } else if (getItemViewType(position) == ViewType_Control) {
                // 查看物流
                myViewHolder.controlLogisticsBtn.setVisibility(View.VISIBLE);
                // The order id is read from myViewList when the button is clicked, using the
                // position captured when the row was bound.
                myViewHolder.controlLogisticsBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IsCanClick()) {
                            MyUserOrder nOrder = new MyUserOrder();
                            nOrder.GoToLogisticsPage(UserOrdersShippedActivity.this, myViewList.get(position).get("orderId").toString());
                        }
                    }
                });
                // 确认收货
                myViewHolder.controlReceiveBtn.setVisibility(View.VISIBLE);
                myViewHolder.controlReceiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IsCanClick()) {
                            // Only the positive button sends the request. The spinner is made
                            // visible first, so IsCanClick blocks other taps until the handler's
                            // reply calls FinishRequest.
                            AlertDialog nDialog = new AlertDialog.Builder(UserOrdersShippedActivity.this)
                                    .setTitle("确认收货")
                                    .setMessage("是否继续？")
                                    .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            myProgressBar.setVisibility(View.VISIBLE);

                                            MyUserOrder nOrder = new MyUserOrder();
                                            nOrder.ReceiveCommodities(UserOrdersShippedActivity.this, myHandler, myViewList.get(position).get("orderId").toString());
                                        }
                                    }).setNegativeButton("取消", null).create();
                            nDialog.show();
                        }
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Only the fields for the inflated row type are filled in, and the rest stay null. getView
     * touches only the fields that match the row's type.
     */
    private static class MyViewHolder {
        // 标头
        TextView titleOrderIdTxt;
        TextView titleOrderTypeTxt;
        // 商品
        View commodityDividerView;
        MyImageView commodityIconImg;
        TextView commodityNameTxt;
        TextView commoditySpecificationTxt;
        TextView commodityPriceTxt;
        TextView commodityCountTxt;
        // 信息
        TextView infoAmountTxt;
        TextView infoTransportationCostTxt;
        // 控制
        Button controlLogisticsBtn;
        Button controlReceiveBtn;
    }
}
