/*
 * Shows the signed-in user's orders as a paged pull-to-refresh list, with per-order action
 * buttons. GetData picks a page number and asks myUserOrders for it. The reply comes back as a
 * Message to ClassHandler, which calls BindData on success or FinishRequest on failure. BindData
 * appends the raw orders to myDataList and their flattened display rows to myViewList, which
 * MyAdapter renders according to each row's "viewType". The close and receive buttons send
 * requests through the same handler, and their success triggers a full refresh. The progress bar's
 * visibility doubles as a busy flag that IsCanClick checks before any tap is acted on.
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

public class UserOrdersAllActivity extends AppCompatActivity {

    /**
     * Page number sent with each request. It is reset to 1 for init, refresh or a load on an empty
     * list, and raised by one for a load with data present. It is lowered again when a later page
     * comes back empty or the request fails.
     */
    private int myPagingFlagId = 1;
    /**
     * Raw order maps collected across all loaded pages. Whether it is empty decides if "load"
     * moves to the next page and which "no data" message BindData shows.
     */
    private List<Map<String, Object>> myDataList = new ArrayList<>();
    /**
     * Flattened display rows; each map carries a "viewType" key. Adapter positions index straight
     * into this list, so it and myDataList are cleared and filled together.
     */
    private List<Map<String, Object>> myViewList = new ArrayList<>();

    private PullToRefreshListView myPtrView;
    /**
     * Shown while a request runs when the pull-to-refresh view is not itself animating. While it
     * is visible, IsCanClick returns false, which blocks taps.
     */
    private ProgressBar myProgressBar;
    private BaseAdapter myAdapter;

    private MyUserOrders myUserOrders;

    /**
     * Created in Init before myUserOrders, because it is passed into that object and into every
     * MyUserOrder request.
     */
    private Handler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_orders_all);

        // Builds the views and starts the first page load.
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_orders_all, menu);
        // The menu is inflated, but returning false keeps it from being displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {return true;}
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause(){super.onPause(); new MyApplication().ClearImageLoaderMemoryCache();}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){if (resultCode==300) {GetData("refresh");}}

    //---基本函数（按钮事件）---

    public void btnGoBack_click(View v){finish();}

    //---基本函数（结束）---

    //---附加函数---

    private void Init(){
        myHandler = new ClassHandler(this);
        myAdapter = new MyAdapter();

        // The empty third argument is passed as is; replies reach myHandler.
        myUserOrders =new MyUserOrders(this,myHandler,"");

        myPtrView = (PullToRefreshListView)findViewById(R.id.user$orders$all_ptrview);
        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions run one ahead of myViewList indices, so the first position
                // becomes -1 and is ignored, and position 1 maps to row 0.
                position=position-1;
                //如果是有效位置，ListView未执行刷新动作，且本击事件无需验证阻断（未处于阻断时间内）
                if(position>=0&&IsCanClick()){
                    //类型为商品
                    if(myViewList.get(position).get("viewType").toString().equals("commodity")){
                        // Only commodity rows open the order detail; taps on title, info, divider
                        // and control rows do nothing.
                        GoToOrderInfoPage(myViewList.get(position).get("orderId").toString());
                    }
                }
            }
        });
        // Pulling down reloads everything from page 1; pulling up asks for the next page.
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
        // Holds back image loading while the list scrolls or flings, and resumes it when scrolling
        // stops.
        myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));

        myProgressBar = (ProgressBar)findViewById(R.id.user$orders$all_progressbar);

        // The first load uses page 1 without clearing, since both lists are still empty.
        GetData("init");
    }

    /**
     * Picks the page and sends the request. For example, with 10 orders already held, "load" moves
     * from page 2 to page 3; "init" and "refresh" always send page 1; "load" on an empty list also
     * sends page 1.
     */
    private void GetData(String type){
        if(type.equals("load") && !myDataList.isEmpty()){
            myPagingFlagId++;
        }else{
            myPagingFlagId=1;
        }
        // Clearing before the request means the results land in empty lists, so BindData treats
        // them as the first batch. notifyDataSetChanged keeps the adapter from reading rows that
        // no longer exist.
        if(type.equals("refresh")){
            myDataList.clear();
            myViewList.clear();
            myAdapter.notifyDataSetChanged();
        }
        //PRT视图未处于刷新状态，则执行显示加载控件
        if(!myPtrView.isRefreshing()){myProgressBar.setVisibility(View.VISIBLE);}

        // Returns at once; the result is handled later in ClassHandler.handleMessage.
        myUserOrders.GetData(myPagingFlagId);
    }

    /**
     * Runs on the handler's thread with the "result" JSON of a getOrders reply. Every path ends in
     * FinishRequest, which stops both loading indicators.
     */
    private void BindData(JSONObject rows){
        // Parsing is left to MyUserOrders; an empty list means the requested page held no orders.
        List<Map<String, Object>> nDataList = myUserOrders.DataList(rows);

        if(!nDataList.isEmpty()){
            for(Map<String,Object> dataMap : nDataList){
                myDataList.add(dataMap);
            }
            // The boolean is false only when this batch is the first one into an empty view list,
            // and true when its rows follow rows already shown.
            if(myViewList.isEmpty()){
                for(Map<String,Object> viewMap : myUserOrders.ViewList(nDataList,false)){
                    myViewList.add(viewMap);
                }
            }else{
                for(Map<String,Object> viewMap : myUserOrders.ViewList(nDataList,true)){
                    myViewList.add(viewMap);
                }
            }

            myAdapter.notifyDataSetChanged();

            FinishRequest("");
        }else{
            if(myPagingFlagId>1){
                // For example, if page 3 comes back empty, the page goes back to 2, so the next
                // pull-up asks for page 3 again.
                myPagingFlagId--; //如果加载结果为空，则应从新测试当前页是否有数据（例如，上一批次加载的数据正好是当前页最后一页，则当前页再无数据）
            }
            // An empty first page shows "暂无数据"; an empty later page shows "暂无新数据".
            if(myDataList.isEmpty()){
                FinishRequest("暂无数据");
            }else{
                FinishRequest("暂无新数据");
            }
        }
    }

    /**
     * Returns false while a refresh animation or the progress bar is active, so taps during a
     * request are dropped. Otherwise the answer comes from MyValidate.IsCanShortClick.
     */
    private boolean IsCanClick(){
        //PRT未处于刷新状态且未处于加载数据状态，则返回本击事件审核结果，否则始终返回false
        return !myPtrView.isRefreshing() && myProgressBar.getVisibility()!=View.VISIBLE ? new MyValidate().IsCanShortClick():false;
    }

    /**
     * Can be called whether or not a request is running, because each indicator is turned off only
     * if it is active. An empty msg shows no message.
     */
    private void FinishRequest(String msg){
        if(!msg.equals("")){
            new MyMsg().ShowMessage(this,msg,false);
        }
        if(myPtrView.isRefreshing()){
            myPtrView.onRefreshComplete();
        }
        if(myProgressBar.getVisibility()==View.VISIBLE){
            myProgressBar.setVisibility(View.GONE);
        }
    }

    private void GoToOrderInfoPage(String orderId){
        Intent intent = new Intent(this,UserOrderInfoActivity.class);
        intent.putExtra("orderId",orderId);
        // Request code 0; the detail page's result comes back through onActivityResult, where
        // result code 300 triggers a refresh.
        startActivityForResult(intent,0);
    }

    //---附加函数（结束）---

    //---自定义类---

    private static class MyViewHolder{
        /**
         * Each holder fills only the fields for the row type it was inflated for; the others stay
         * null. The binding code must therefore read only the fields that match the row's type.
         */
        TextView titleOrderIdTxt,titleOrderTypeTxt;

        View commodityDividerView;
        MyImageView commodityIconImg;
        TextView commodityNameTxt,commoditySpecificationTxt,commodityPriceTxt,commodityCountTxt;

        TextView infoAmountTxt,infoTransportationCostTxt;

        Button controlCloseBtn,controlLogisticsBtn,controlEvaluatedBtn
                ,controlPaymentBtn ,controlReceiveBtn,controlUnEvaluateBtn ,controlBuyAgainBtn ;
    }

    @SuppressLint("InflateParams")
    public class MyAdapter extends BaseAdapter {

        /**
         * Values must stay within 0 to getViewTypeCount()-1, because the list uses them to pick
         * which recycled views to reuse.
         */
        private int ViewType_Divider = 0,
                ViewType_Title = 1,
                ViewType_Commodity = 2,
                ViewType_Info = 3,
                ViewType_Control= 4;

        @Override
        public int getCount() {
            return myViewList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            String ViewType = myViewList.get(position).get("viewType").toString();
            // Any viewType other than divider, title, commodity or info falls through to the
            // control layout.
            return ViewType.equals("divider") ? ViewType_Divider :
                    ViewType.equals("title") ? ViewType_Title :
                            ViewType.equals("commodity") ? ViewType_Commodity :
                                    ViewType.equals("info") ? ViewType_Info : ViewType_Control;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of ViewType constants above, or recycled views could come back
            // with the wrong layout.
            return 5;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Final copy so the button listeners below can read the row when they are clicked.
            final int nPosition = position;
            final MyViewHolder holder;
            // A recycled convertView always has this row's type, so its holder already has the
            // matching fields.
            if (convertView == null) {
                holder = new MyViewHolder();

                if (getItemViewType(position) == ViewType_Divider) {
                    // Divider rows need no fields, and the binding code below has no divider
                    // branch.
                    convertView = LayoutInflater.from(UserOrdersAllActivity.this).inflate(R.layout.wstx_user_orders_item_divider, null);
                }else if (getItemViewType(position) == ViewType_Title) {
                    convertView = LayoutInflater.from(UserOrdersAllActivity.this).inflate(R.layout.wstx_user_orders_item_title, null);

                    holder.titleOrderIdTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_title_order_id_txt);
                    holder.titleOrderTypeTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_title_order_type_txt);
                } else if (getItemViewType(position) == ViewType_Commodity) {
                    convertView = LayoutInflater.from(UserOrdersAllActivity.this).inflate(R.layout.wstx_user_orders_item_commodity, null);

                    holder.commodityDividerView = convertView.findViewById(R.id.wstx_user$orders_item_commodity_divider_view);
                    holder.commodityIconImg = (MyImageView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_icon_img);
                    holder.commodityNameTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_name_txt);
                    holder.commoditySpecificationTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_specification_txt);
                    holder.commodityPriceTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_price_txt);
                    holder.commodityCountTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_count_txt);
                } else if (getItemViewType(position) == ViewType_Info) {
                    convertView = LayoutInflater.from(UserOrdersAllActivity.this).inflate(R.layout.wstx_user_orders_item_info, null);

                    holder.infoAmountTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_info_amount_txt);
                    holder.infoTransportationCostTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_info_transportationcost_txt);
                } else {
                    convertView = LayoutInflater.from(UserOrdersAllActivity.this).inflate(R.layout.wstx_user_orders_item_control, null);

                    holder.controlCloseBtn = (Button) convertView.findViewById(R.id.wstx_user$orders_item_control_close_btn);
                    holder.controlLogisticsBtn = (Button) convertView.findViewById(R.id.wstx_user$orders_item_control_logistics_btn);
                    holder.controlEvaluatedBtn = (Button) convertView.findViewById(R.id.wstx_user$orders_item_control_evaluated_btn);
                    holder.controlPaymentBtn = (Button) convertView.findViewById(R.id.wstx_user$orders_item_control_payment_btn);
                    holder.controlReceiveBtn = (Button) convertView.findViewById(R.id.wstx_user$orders_item_control_receive_btn);
                    holder.controlUnEvaluateBtn = (Button) convertView.findViewById(R.id.wstx_user$orders_item_control_unevaluate_btn);
                    holder.controlBuyAgainBtn = (Button) convertView.findViewById(R.id.wstx_user$orders_item_control_buyagain_btn);
                }

                // The holder travels with the view so later recycling skips the findViewById
                // calls.
                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }

            if (getItemViewType(position) == ViewType_Title) {
                holder.titleOrderIdTxt.setText(myViewList.get(position).get("orderId").toString());
                holder.titleOrderTypeTxt.setText(myViewList.get(position).get("orderType").toString());
            } else if (getItemViewType(position) == ViewType_Commodity) {
                // The value must be a Boolean; the divider is set both ways because the view may
                // be recycled.
                if((boolean)myViewList.get(position).get("hasDivider")){
                    holder.commodityDividerView.setVisibility(View.VISIBLE);
                }else{
                    holder.commodityDividerView.setVisibility(View.GONE);
                }
                // Captured per binding so the icon's click handler opens the order this row
                // currently shows.
                final String orderId = myViewList.get(position).get("orderId").toString();
                holder.commodityIconImg.Init(
                        myViewList.get(position).get("commodityIconUrl").toString()
                        ,-1
                        ,"small"
                );
                // Set again on every bind, because a recycled view would otherwise keep the
                // previous row's listener.
                holder.commodityIconImg.BindOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(IsCanClick()){
                            GoToOrderInfoPage(orderId);
                        }
                    }
                });
                holder.commodityIconImg.LoadImg();
                holder.commodityNameTxt.setText(myViewList.get(position).get("commodityName").toString());
                holder.commoditySpecificationTxt.setText(myViewList.get(position).get("commoditySpecification").toString());
                holder.commodityPriceTxt.setText("￥"+myViewList.get(position).get("commodityPrice").toString());
                holder.commodityCountTxt.setText("x"+myViewList.get(position).get("commodityCount").toString());
            } else if (getItemViewType(position) == ViewType_Info) {
                holder.infoAmountTxt.setText("￥"+myViewList.get(position).get("orderAmount").toString());
                holder.infoTransportationCostTxt.setText("（含运费￥"+myViewList.get(position).get("orderTransportationCost").toString()+"）");
            } else if (getItemViewType(position) == ViewType_Control){
                String orderType = myViewList.get(position).get("orderType").toString();

                // All buttons are hidden first, because a recycled control row keeps whatever
                // visibility its previous order left.
                holder.controlCloseBtn.setVisibility(View.GONE);
                holder.controlLogisticsBtn.setVisibility(View.GONE);
                holder.controlEvaluatedBtn.setVisibility(View.GONE);
                holder.controlPaymentBtn.setVisibility(View.GONE);
                holder.controlReceiveBtn.setVisibility(View.GONE);
                holder.controlUnEvaluateBtn.setVisibility(View.GONE);
                holder.controlBuyAgainBtn.setVisibility(View.GONE);

                //等待付款或待发货，可取消订单
                if(orderType.equals("pending") || orderType.equals("unshipped")) {
                    // This check is separate from the chain below, so a pending order shows both
                    // Close and Pay, while an unshipped order shows only Close.
                    holder.controlCloseBtn.setVisibility(View.VISIBLE);
                    holder.controlCloseBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(IsCanClick()){
                                new AlertDialog.Builder(UserOrdersAllActivity.this)
                                        .setTitle("取消订单")
                                        .setMessage("是否继续？")
                                        .setPositiveButton("继续",new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Showing the bar blocks other taps through
                                                // IsCanClick until the "closeOrder" reply reaches
                                                // FinishRequest.
                                                myProgressBar.setVisibility(View.VISIBLE);
                                                // The order id is read from myViewList when the
                                                // dialog is confirmed, not when the row was bound.
                                                new MyUserOrder().CloseOrder(UserOrdersAllActivity.this,myHandler,myViewList.get(nPosition).get("orderId").toString());
                                            }
                                        })
                                        .setNegativeButton("取消",null)
                                        .create()
                                        .show();
                            }
                        }
                    });
                }

                //等待付款，可进行付款操作
                if(orderType.equals("pending")) {
                    holder.controlPaymentBtn.setVisibility(View.VISIBLE);
                    holder.controlPaymentBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(IsCanClick()){
                                new MyUserOrder().GoToPaymentPage(UserOrdersAllActivity.this,"userOrders",myViewList.get(nPosition).get("orderId").toString());
                            }
                        }
                    });
                    //已发货，可物流查询和确认收货
                }else if(orderType.equals("shipped")) {
                    holder.controlLogisticsBtn.setVisibility(View.VISIBLE);
                    holder.controlLogisticsBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(IsCanClick()){
                                // The shipped branch offers logistics lookup and receipt
                                // confirmation.
                                new MyUserOrder().GoToLogisticsPage(UserOrdersAllActivity.this,myViewList.get(nPosition).get("orderId").toString());
                            }
                        }
                    });

                    holder.controlReceiveBtn.setVisibility(View.VISIBLE);
                    holder.controlReceiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(IsCanClick()){
                                new AlertDialog.Builder(UserOrdersAllActivity.this)
                                        .setTitle("确认收货")
                                        .setMessage("是否继续？")
                                        .setPositiveButton("继续",new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Same busy-flag handling as Close; the reply
                                                // arrives with type "receiveCommodities".
                                                myProgressBar.setVisibility(View.VISIBLE);
                                                new MyUserOrder().ReceiveCommodities(UserOrdersAllActivity.this,myHandler,myViewList.get(nPosition).get("orderId").toString());
                                            }
                                        })
                                        .setNegativeButton("取消",null)
                                        .create()
                                        .show();
                            }
                        }
                    });
                    //未评价，可进行评价操作
                }else if(orderType.equals("unevaluate")) {
                    holder.controlUnEvaluateBtn.setVisibility(View.VISIBLE);
                    holder.controlUnEvaluateBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(IsCanClick()){
                                // Same page as the finished branch's button; only the last
                                // argument differs.
                                new MyUserOrder().GoToEvaluatePage(UserOrdersAllActivity.this,myViewList.get(nPosition).get("orderId").toString(),"unevaluate");
                            }
                        }
                    });
                    //已完成，可增加评价和进行再次购买操作
                }else if(orderType.equals("finished")) {
                    holder.controlEvaluatedBtn.setVisibility(View.VISIBLE);
                    holder.controlEvaluatedBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(IsCanClick()){
                                // Passes "finished" where the unevaluate button passes
                                // "unevaluate".
                                new MyUserOrder().GoToEvaluatePage(UserOrdersAllActivity.this,myViewList.get(nPosition).get("orderId").toString(),"finished");
                            }
                        }
                    });

                    holder.controlBuyAgainBtn.setVisibility(View.VISIBLE);
                    holder.controlBuyAgainBtn.setOnClickListener(new View.OnClickListener() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onClick(View v) {
                            if(IsCanClick()){
                                // The "commodities" entry is cast to a list of maps without a
                                // check; a value of any other type fails only when it is used.
                                new MyUserOrder().BuyAgain(UserOrdersAllActivity.this,(List<Map<String,Object>>)myViewList.get(nPosition).get("commodities"));
                            }
                        }
                    });
                }
            }
            return convertView;
        }
    }

    //---自定义类（结束）---

    //---附加类---

    private static class ClassHandler extends Handler {
        /**
         * Holds the page weakly so pending messages do not keep a closed page alive. Every use
         * below reads it again after the null check.
         */
        WeakReference<UserOrdersAllActivity> currentActivity;
        ClassHandler(UserOrdersAllActivity activity) {
            currentActivity = new WeakReference<UserOrdersAllActivity>(activity);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public void handleMessage(Message message) {
            //页面已被回收，则忽略返回结果
            if(currentActivity.get()==null){
                return;
            }
            // Both keys are read from the message bundle; msg is "success" or an error text.
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");
            if(msg.equals("success")){
                if(type.equals("getOrders")){
                    SerializableMap returnExtra = (SerializableMap) message.getData().get("extra");
                    Map returnMap = returnExtra.GetMap();
                    currentActivity.get().BindData((JSONObject)returnMap.get("result"));
                }else if(type.equals("closeOrder")){
                    currentActivity.get().FinishRequest("订单已取消");
                }else if(type.equals("receiveCommodities")){
                    currentActivity.get().FinishRequest("确认收货成功");
                }

                // Any successful reply other than getOrders reloads page 1. FinishRequest has
                // already hidden the bar, and GetData shows it again.
                if(!type.equals("getOrders")){
                    currentActivity.get().GetData("refresh"); //刷新数据列表
                }
            }else{
                //如果加载数据失败，则（非初始加载）当前页数需要恢复上一页数
                if(type.equals("getOrders") && currentActivity.get().myPagingFlagId>1){
                    currentActivity.get().myPagingFlagId--;
                }

                // Removes the "err：" prefix, which uses a full-width colon, before the text is
                // shown.
                currentActivity.get().FinishRequest(msg.replace("err：",""));
            }
        }
    }

    //---附加类（结束）---
}
