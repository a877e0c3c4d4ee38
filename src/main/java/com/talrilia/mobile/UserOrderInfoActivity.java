/*
 * Shows the details of one order and lets the user act on it. Init reads the order id from the
 * intent, wires up pull-to-refresh and calls GetData. GetData sends a "getData" request through
 * MyNetWork with myHandler, and ClassHandler routes each reply by its "type" and "msg" to
 * BindData, GoBackWithResult or FinishRequest. BindData builds the fixed sections once and redraws
 * the status-dependent sections on every load. Close, receive and delete ask for confirmation,
 * then call MyUserOrder with the same handler; on success the activity finishes with result code
 * 300.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.store.MyStore;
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

public class UserOrderInfoActivity extends AppCompatActivity {

    /**
     * Receives replies from MyNetWork and MyUserOrder; it is created in Init before the first
     * request, because every request is given this handler.
     */
    private Handler myHandler;
    private PullToRefreshScrollView myPtrView;
    private LinearLayout myContentLayout;
    private ProgressBar myProgressBar;

    /**
     * Taken from the "orderId" intent extra and sent with every data and action request.
     */
    private String myOrderId;
    /**
     * Stays null until the first BindData, which uses null to mean "first load". After that it
     * holds the server status string that the label, the sections and the bottom bar switch on.
     */
    private String myOrderType;
    private TextView myOrderIdTxt;
    private TextView myOrderTypeTxt;
    /**
     * This view field and the grouped ones that follow stay null until their Update method first
     * runs. Each group's null check on its first field makes the findViewById lookups happen once
     * per activity.
     */
    private TextView myLogisticsInfoContentTxt;
    private LinearLayout myLogisticsInfoLayout;
    private TextView myConAddressInfoConsigneeNameTxt;
    private TextView myConAddressInfoConsigneePhoneTxt;
    private TextView myConAddressInfoConsigneeAddressTxt;
    private LinearLayout myCommoditiesContentLayout;
    /**
     * Filled once by InitCommodities on the first load; it supplies the rows and is what BuyAgain
     * receives.
     */
    private List<Map<String,Object>> myCommodityList = new ArrayList<>();
    private TextView myInvoiceInfoLetterheadTxt;
    private TextView myInvoiceInfoContentTxt;
    private LinearLayout myFeedbackInfoLayout;
    private TextView myFeedbackInfoContentTxt;
    private TextView myAmountInfoCommoditiesAmountTxt;
    private TextView myAmountInfoTransportationCostTxt;
    private TextView myAmountInfoPreferentialAmountTxt;
    private TextView myAmountInfoAggregateAmountHintTxt;
    private TextView myAmountInfoAggregateAmountValueTxt;
    private TextView myExtraInfoCreatedDateTxt;
    private LinearLayout myExtraInfoPaymentDateLayout;
    private TextView myExtraInfoPaymentDateTxt;
    private LinearLayout myBottomBarLayout;
    private Button myBottomBarDeleteBtn;
    private Button myBottomBarBuyAgainBtn;
    private Button myBottomBarEvaluatedBtn;
    private Button myBottomBarUnEvaluateBtn;
    private Button myBottomBarCloseBtn;
    private Button myBottomBarLogisticsBtn;
    private Button myBottomBarReceiveBtn;
    private Button myBottomBarPaymentBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order_info);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_order_info, menu);
        // Returning false keeps the menu from being shown, even though it has been inflated.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the image loader's memory cache each time the page is paused, through a freshly
     * created MyApplication.
     */
    protected void onPause(){
        super.onPause();

        //清除ImageLoader缓存
        MyApplication myApplication = new MyApplication();
        myApplication.ClearImageLoaderMemoryCache();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Whenever a screen started from here returns 300, this page also exits with 300 and shows
        // no message, because the message is empty.
        if(resultCode == 300){
            GoBackWithResult("");
        }
    }

    public void btnGoBack_click(View v){
        finish();
    }

    /**
     * Confirms before deleting. Showing the progress bar first also makes IsCanClick return false,
     * so further taps are ignored until FinishRequest hides the bar.
     */
    public void btnDelete_click(View v){
        if(IsCanClick()){
            new AlertDialog.Builder(UserOrderInfoActivity.this)
                    .setTitle("删除订单")
                    .setMessage("是否继续？")
                    .setPositiveButton("继续",new AlertDialog.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            myProgressBar.setVisibility(View.VISIBLE);

                            MyUserOrder myUserOrder = new MyUserOrder();
                            myUserOrder.DeleteOrder(UserOrderInfoActivity.this, myHandler, myOrderId);
                        }
                    })
                    .setNegativeButton("取消",null).create().show();
        }
    }

    /**
     * Closing (cancelling) the order follows the same confirm, show-progress and request sequence
     * as deleting; the reply comes back with type "closeOrder".
     */
    public void btnClose_click(View v){
        if(IsCanClick()){
            new AlertDialog.Builder(UserOrderInfoActivity.this)
                    .setTitle("取消订单")
                    .setMessage("是否继续？")
                    .setPositiveButton("继续",new AlertDialog.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            myProgressBar.setVisibility(View.VISIBLE);

                            MyUserOrder myUserOrder = new MyUserOrder();
                            myUserOrder.CloseOrder(UserOrderInfoActivity.this, myHandler, myOrderId);
                        }
                    })
                    .setNegativeButton("取消",null).create().show();
        }
    }

    /**
     * Opens the logistics page for this order; the logistics section's click listener does the
     * same.
     */
    public void btnLogistics_click(View v) {
        if(IsCanClick()){
            MyUserOrder myUserOrder = new MyUserOrder();
            myUserOrder.GoToLogisticsPage(UserOrderInfoActivity.this, myOrderId);
        }
    }

    /**
     * Both evaluate buttons open the same evaluate page; the current status string is passed so
     * that page can tell the two cases apart.
     */
    public void btnEvaluated_click(View v){
        if(IsCanClick()){
            MyUserOrder myUserOrder = new MyUserOrder();
            myUserOrder.GoToEvaluatePage(UserOrderInfoActivity.this, myOrderId, myOrderType);
        }
    }

    public void btnPayment_click(View v){
        if(IsCanClick()){
            MyUserOrder myUserOrder = new MyUserOrder();
            myUserOrder.GoToPaymentPage(UserOrderInfoActivity.this, "userOrderInfo", myOrderId);
        }
    }

    /**
     * Confirms receipt; a success reply with type "receiveCommodities" makes the page exit with
     * result 300.
     */
    public void btnReceive_click(View v){
        if(IsCanClick()){
            new AlertDialog.Builder(UserOrderInfoActivity.this)
                    .setTitle("确认收货")
                    .setMessage("是否继续？")
                    .setPositiveButton("继续",new AlertDialog.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            myProgressBar.setVisibility(View.VISIBLE);

                            MyUserOrder myUserOrder = new MyUserOrder();
                            myUserOrder.ReceiveCommodities(UserOrderInfoActivity.this, myHandler, myOrderId);
                        }
                    })
                    .setNegativeButton("取消",null).create().show();
        }
    }

    public void btnUnEvaluate_click(View v) {
        if(IsCanClick()){
            MyUserOrder myUserOrder = new MyUserOrder();
            myUserOrder.GoToEvaluatePage(UserOrderInfoActivity.this, myOrderId, myOrderType);
        }
    }

    /**
     * Reorders the commodities that were parsed on the first load; later refreshes do not change
     * this list.
     */
    public void btnBuyAgain_click(View v){
        if(IsCanClick()){
            MyUserOrder myUserOrder = new MyUserOrder();
            myUserOrder.BuyAgain(UserOrderInfoActivity.this, myCommodityList);
        }
    }

    /**
     * 初始化
     */
    private void Init(){
        // Must be created before GetData runs below, because the request is given this handler.
        myHandler = new ClassHandler(this);

        //接收data
        Intent intent = this.getIntent();
        myOrderId = intent.getStringExtra("orderId");

        //下拉刷新控件
        myPtrView = (PullToRefreshScrollView)findViewById(R.id.user$order$info_ptrview);
        // Each pull reloads through GetData. GetData checks isRefreshing, so the progress bar
        // stays hidden during a pull and only the pull indicator shows.
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                GetData();
            }
        });

        //下拉刷新控件样式
        MyPullToRefresh myPullToRefresh = new MyPullToRefresh();
        myPullToRefresh.Init(myPtrView);

        myContentLayout = (LinearLayout)findViewById(R.id.user$order$info_content_layout);
        myOrderIdTxt = (TextView)findViewById(R.id.user$order$info_order_id_txt);
        myOrderTypeTxt = (TextView)findViewById(R.id.user$order$info_order_type_txt);
        myProgressBar = (ProgressBar)findViewById(R.id.user$order$info_progressbar);

        // The first load; the content and the bottom bar only appear once BindData succeeds.
        GetData();
    }

    /**
     * 获取订单信息数据
     */
    private void GetData(){
        // Shows the progress bar only for loads not started by a pull, so a single indicator is
        // visible at a time.
        if(!myPtrView.isRefreshing()){
            myProgressBar.setVisibility(View.VISIBLE);
        }

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            jsonRequest.put("orderId", myOrderId);

            MyNetWork myNetWork = new MyNetWork();
            // The "getData" tag comes back as the message type, and ClassHandler uses it to route
            // the result to BindData.
            myNetWork.SendRequest(UserOrderInfoActivity.this, myHandler, "getData","user","GetUserOrderInfo", jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定数据
     * @param jsonData 数据
     */
    private void BindData(JSONObject jsonData){
        try {
            // These sections are built only on the first load. On a refresh they are skipped, so
            // commodity rows are not appended to the list and the layout a second time.
            if(myOrderType == null){
                myOrderIdTxt.setText(myOrderId);
                InitConsigneeAddressInfo(jsonData.getJSONObject("consigneeAddressInfo"));
                InitCommodities(jsonData.getJSONArray("commodities"));
                InitInvoiceInfo(jsonData.getJSONObject("invoiceInfo"));
                InitFeedbackInfo(jsonData.getString("feedback"));
            }

            // Statuses that match none of the branches below, such as "deleted", leave the label
            // text unchanged.
            myOrderType = jsonData.getString("orderType");
            if(myOrderType.equals("pending")){
                myOrderTypeTxt.setText("待付款");
            } else if(myOrderType.equals("unshipped")) {
                myOrderTypeTxt.setText("待发货");
            } else if(myOrderType.equals("shipped")){
                myOrderTypeTxt.setText("待收货");
            } else if(myOrderType.equals("unevaluate")){
                myOrderTypeTxt.setText("待评价");
            } else if(myOrderType.equals("finished")){
                myOrderTypeTxt.setText("已完成");
            }

            // Only a non-deleted order refreshes the status-dependent sections. A deleted order
            // makes the page exit with 300 and a message instead.
            if(!myOrderType.equals("deleted")) {
                UpdateLogisticsInfo(jsonData.getString("logisticsStatus"));
                UpdateAmountInfo(jsonData.getJSONObject("amountInfo"));
                UpdateExtraInfo(jsonData.getJSONObject("extraInfo"));
                UpdateBottomBar();

                if(myContentLayout.getVisibility() == View.GONE){
                    myContentLayout.setVisibility(View.VISIBLE);
                }
            } else {
                GoBackWithResult("订单已删除");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Always clears the indicators, even when GoBackWithResult has already done so.
        FinishRequest("");
    }

    /**
     * 更新物流信息
     * @param logisticsStatus 物流状态
     */
    private void UpdateLogisticsInfo(String logisticsStatus){
        if(myLogisticsInfoContentTxt == null){
            myLogisticsInfoContentTxt = (TextView)findViewById(R.id.wstx_user$order$info_logisticsinfo_content_txt);
            myLogisticsInfoLayout = (LinearLayout)findViewById(R.id.wstx_user$order$info_logisticsinfo_layout);
        }

        // Only statuses past shipping (shipped, unevaluate, finished and others) fill the
        // logistics section; for pending and unshipped it is left as is. The click listener is set
        // again on each refresh, replacing the previous one.
        if(!myOrderType.equals("pending") && !myOrderType.equals("unshipped")){
            // An empty status shows the "暂无数据" placeholder instead of blank text.
            if(logisticsStatus.equals("")){
                myLogisticsInfoContentTxt.setText("暂无数据");
            } else {
                myLogisticsInfoContentTxt.setText(logisticsStatus);
            }
            myLogisticsInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(IsCanClick()){
                        MyUserOrder myUserOrder = new MyUserOrder();
                        myUserOrder.GoToLogisticsPage(UserOrderInfoActivity.this, myOrderId);
                    }
                }
            });

            myLogisticsInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化收货地址信息
     * @param jsonInfo 数据
     */
    private void InitConsigneeAddressInfo(JSONObject jsonInfo){
        myConAddressInfoConsigneeNameTxt = (TextView)findViewById(R.id.wstx_user$order$info_consigneeaddressinfo_consigneename_txt);
        myConAddressInfoConsigneePhoneTxt = (TextView)findViewById(R.id.wstx_user$order$info_consigneeaddressinfo_consigneephone_txt);
        myConAddressInfoConsigneeAddressTxt = (TextView)findViewById(R.id.wstx_user$order$info_consigneeaddressinfo_consigneeaddress_txt);

        try {
            myConAddressInfoConsigneeNameTxt.setText(jsonInfo.getString("consigneeName"));
            myConAddressInfoConsigneePhoneTxt.setText(jsonInfo.getString("consigneePhone"));
            myConAddressInfoConsigneeAddressTxt.setText(jsonInfo.getString("consigneeAddress"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化商品资料
     * @param jsonCommodities 数据
     */
    @SuppressLint("InflateParams")
    public void InitCommodities(JSONArray jsonCommodities){
        myCommoditiesContentLayout = (LinearLayout)findViewById(R.id.wstx_user$order$info_commodities_content_layout);

        try {
            // Each array element becomes a map with six string keys. A JSONException stops the
            // parsing, but the elements already added are kept and still rendered below.
            for(int i = 0;i<jsonCommodities.length();i++){
                Map<String,Object> commodityMap = new HashMap<>();
                commodityMap.put("id", jsonCommodities.getJSONObject(i).getString("commodityId"));
                commodityMap.put("iconUrl", jsonCommodities.getJSONObject(i).getString("commodityIconUrl"));
                commodityMap.put("name", jsonCommodities.getJSONObject(i).getString("commodityName"));
                commodityMap.put("specification", jsonCommodities.getJSONObject(i).getString("commoditySpecification"));
                commodityMap.put("price", jsonCommodities.getJSONObject(i).getString("commodityPrice"));
                commodityMap.put("count", jsonCommodities.getJSONObject(i).getString("commodityCount"));

                myCommodityList.add(commodityMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Rows are built from the whole list, not only from this response. The first row hides its
        // divider, so the list starts without a separator.
        for(int i = 0;i < myCommodityList.size();i++) {
            // Copied into a final local so that each row's click listener captures its own
            // commodity id.
            final String commodityId = myCommodityList.get(i).get("id").toString();

            LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(UserOrderInfoActivity.this).inflate(R.layout.wstx_user_order_info_commodities_item, null);

            if(i == 0){
                (itemLayout.findViewById(R.id.wstx_user$order$info_commodities_item_divider)).setVisibility(View.GONE);
            }

            MyImageView iconImg = (MyImageView)itemLayout.findViewById(R.id.wstx_user$order$info_commodities_item_icon_img);
            // The icon is configured and its click handler is bound before LoadImg starts loading.
            // Tapping opens the commodity page unless IsCanClick blocks it.
            iconImg.Init(myCommodityList.get(i).get("iconUrl").toString(), -1, "small");
            iconImg.BindOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (IsCanClick()) {
                        MyStore myStore = new MyStore();
                        myStore.GoToCommodityPage(UserOrderInfoActivity.this, commodityId);
                    }
                }
            });
            iconImg.LoadImg();

            ((TextView)itemLayout.findViewById(R.id.wstx_user$order$info_commodities_item_name_txt)).setText(myCommodityList.get(i).get("name").toString());
            ((TextView)itemLayout.findViewById(R.id.wstx_user$order$info_commodities_item_specification_txt)).setText(myCommodityList.get(i).get("specification").toString());
            ((TextView)itemLayout.findViewById(R.id.wstx_user$order$info_commodities_item_price_txt)).setText("￥" + myCommodityList.get(i).get("price").toString());
            ((TextView)itemLayout.findViewById(R.id.wstx_user$order$info_commodities_item_count_txt)).setText("x" + myCommodityList.get(i).get("count").toString());

            myCommoditiesContentLayout.addView(itemLayout);
        }
    }

    /**
     * 初始化发票信息
     * @param jsonInfo 数据
     */
    private void InitInvoiceInfo(JSONObject jsonInfo){
        myInvoiceInfoLetterheadTxt = (TextView)findViewById(R.id.wstx_user$order$info_invoiceinfo_letterhead_txt);
        myInvoiceInfoContentTxt = (TextView)findViewById(R.id.wstx_user$order$info_invoiceinfo_content_txt);

        try {
            myInvoiceInfoLetterheadTxt.setText(jsonInfo.getString("letterhead"));
            myInvoiceInfoContentTxt.setText(jsonInfo.getString("content"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化订单反馈信息
     * @param feedback 反馈
     */
    private void InitFeedbackInfo(String feedback){
        myFeedbackInfoContentTxt = (TextView)findViewById(R.id.wstx_user$order$info_feedbackinfo_content_txt);
        myFeedbackInfoLayout = (LinearLayout)findViewById(R.id.wstx_user$order$info_feedbackinfo_layout);

        // Empty feedback leaves the section at whatever visibility the layout gives it.
        if(!feedback.equals("")) {
            myFeedbackInfoContentTxt.setText(feedback);
            myFeedbackInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新金额信息
     * @param jsonInfo 数据
     */
    public void UpdateAmountInfo(JSONObject jsonInfo){
        if(myAmountInfoCommoditiesAmountTxt == null){
            myAmountInfoCommoditiesAmountTxt = (TextView)findViewById(R.id.wstx_user$order$info_amountinfo_commoditiesamount_txt);
            myAmountInfoTransportationCostTxt = (TextView)findViewById(R.id.wstx_user$order$info_amountinfo_transportationcost_txt);
            myAmountInfoPreferentialAmountTxt = (TextView)findViewById(R.id.wstx_user$order$info_amountinfo_preferentialamount_txt);
            myAmountInfoAggregateAmountHintTxt = (TextView)findViewById(R.id.wstx_user$order$info_amountinfo_aggregateamount_hint_txt);
            myAmountInfoAggregateAmountValueTxt = (TextView)findViewById(R.id.wstx_user$order$info_amountinfo_aggregateamount_value_txt);
        }

        try {
            String transportationCost = jsonInfo.getString("transportationCost");
            String preferentialAmount = jsonInfo.getString("preferentialAmount");

            myAmountInfoCommoditiesAmountTxt.setText("￥" + jsonInfo.getString("commoditiesAmount"));
            // A zero cost shows without a sign: "0.00" parses to 0 and shows "￥0.00", while "8"
            // shows "+ ￥8". A non-numeric value throws NumberFormatException, which the
            // JSONException catch does not handle.
            if(Float.parseFloat(transportationCost) == 0) {
                myAmountInfoTransportationCostTxt.setText("￥" + transportationCost);
            } else {
                myAmountInfoTransportationCostTxt.setText("+ ￥" + transportationCost);
            }
            // The discount follows the same rule with a minus sign; for example, "5" shows "- ￥5".
            if(Float.parseFloat(preferentialAmount) == 0) {
                myAmountInfoPreferentialAmountTxt.setText("￥" + preferentialAmount);
            } else {
                myAmountInfoPreferentialAmountTxt.setText("- ￥" + preferentialAmount);
            }
            // The label reads "待付款" (to pay) while the order is pending, and "实付款" (paid) in every
            // other status.
            if(myOrderType.equals("pending")) {
                myAmountInfoAggregateAmountHintTxt.setText("待付款：");
            } else {
                myAmountInfoAggregateAmountHintTxt.setText("实付款：");
            }
            myAmountInfoAggregateAmountValueTxt.setText("￥" + jsonInfo.getString("aggregateAmount"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新其他信息
     * @param jsonInfo 数据
     */
    public void UpdateExtraInfo(JSONObject jsonInfo){
        if(myExtraInfoCreatedDateTxt == null){
            myExtraInfoCreatedDateTxt = (TextView)findViewById(R.id.wstx_user$order$info_extrainfo_createddate_txt);
            myExtraInfoPaymentDateTxt = (TextView)findViewById(R.id.wstx_user$order$info_extrainfo_paymentdate_txt);
            myExtraInfoPaymentDateLayout = (LinearLayout)findViewById(R.id.wstx_user$order$info_extrainfo_paymentdate_layout);
        }

        try {
            myExtraInfoCreatedDateTxt.setText(jsonInfo.getString("createdDate"));
            // Pending orders have no payment date, so the row is filled and shown only for other
            // statuses.
            if(!myOrderType.equals("pending")) {
                myExtraInfoPaymentDateTxt.setText(jsonInfo.getString("paymentDate"));
                myExtraInfoPaymentDateLayout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新粘性底栏
     */
    private void UpdateBottomBar(){
        if(myBottomBarDeleteBtn == null){
            myBottomBarDeleteBtn = (Button)findViewById(R.id.wstx_user$order$info_bottombar_delete_btn);
            myBottomBarCloseBtn = (Button)findViewById(R.id.wstx_user$order$info_bottombar_close_btn);
            myBottomBarLogisticsBtn = (Button)findViewById(R.id.wstx_user$order$info_bottombar_logistics_btn);
            myBottomBarEvaluatedBtn = (Button)findViewById(R.id.wstx_user$order$info_bottombarl_evaluated_btn);
            myBottomBarPaymentBtn = (Button)findViewById(R.id.wstx_user$order$info_bottombar_payment_btn);
            myBottomBarReceiveBtn = (Button)findViewById(R.id.wstx_user$order$info_bottombar_receive_btn);
            myBottomBarUnEvaluateBtn = (Button)findViewById(R.id.wstx_user$order$info_bottombar_unevaluate_btn);
            myBottomBarBuyAgainBtn = (Button)findViewById(R.id.wstx_user$order$info_bottombar_buyagain_btn);

            myBottomBarLayout = (LinearLayout)findViewById(R.id.wstx_user$order$info_bottombar_layout);
        }

        // Every button is hidden first, so that a status change on refresh leaves none of the
        // previous status's buttons showing.
        myBottomBarDeleteBtn.setVisibility(View.GONE);
        myBottomBarCloseBtn.setVisibility(View.GONE);
        myBottomBarLogisticsBtn.setVisibility(View.GONE);
        myBottomBarEvaluatedBtn.setVisibility(View.GONE);
        myBottomBarPaymentBtn.setVisibility(View.GONE);
        myBottomBarReceiveBtn.setVisibility(View.GONE);
        myBottomBarUnEvaluateBtn.setVisibility(View.GONE);
        myBottomBarBuyAgainBtn.setVisibility(View.GONE);

        // Pending shows close and pay; unshipped shows close; shipped shows logistics and receive;
        // unevaluate shows evaluate. Any other non-deleted status, such as finished, shows delete,
        // evaluated and buy again.
        if(myOrderType.equals("pending")){
            myBottomBarCloseBtn.setVisibility(View.VISIBLE);
            myBottomBarPaymentBtn.setVisibility(View.VISIBLE);
        } else if(myOrderType.equals("unshipped")){
            myBottomBarCloseBtn.setVisibility(View.VISIBLE);
        } else if(myOrderType.equals("shipped")){
            myBottomBarLogisticsBtn.setVisibility(View.VISIBLE);
            myBottomBarReceiveBtn.setVisibility(View.VISIBLE);
        } else if(myOrderType.equals("unevaluate")){
            myBottomBarUnEvaluateBtn.setVisibility(View.VISIBLE);
        } else {
            myBottomBarDeleteBtn.setVisibility(View.VISIBLE);
            myBottomBarEvaluatedBtn.setVisibility(View.VISIBLE);
            myBottomBarBuyAgainBtn.setVisibility(View.VISIBLE);
        }

        if(myBottomBarLayout.getVisibility() == View.GONE){
            myBottomBarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 判断是否可以点击
     * @return 反馈
     */
    private boolean IsCanClick(){
        // Taps are ignored during a pull refresh or while the progress bar is visible, which marks
        // a request in flight. Otherwise MyValidate's short-click check decides.
        if(myPtrView.isRefreshing() || myProgressBar.getVisibility() == View.VISIBLE){
            return false;
        } else {
            MyValidate myValidate = new MyValidate();
            return myValidate.IsCanShortClick();
        }
    }

    /**
     * 关闭下拉刷新和进度图标
     * @param msg 提示消息内容
     */
    private void FinishRequest(String msg){
        // An empty message means nothing is shown. Error text reaches here with the "err：" prefix
        // already removed by the handler.
        if(!msg.equals("")){
            MyMsg myMsg = new MyMsg();
            myMsg.ShowMessage(UserOrderInfoActivity.this, msg, false);
        }

        // Both indicators are checked separately, because a load may have started from either a
        // pull or the progress bar.
        if(myPtrView.isRefreshing()) {
            myPtrView.onRefreshComplete();
        }
        if(myProgressBar.getVisibility() == View.VISIBLE){
            myProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 带数据退出
     * @param msg 提示消息内容
     */
    private void GoBackWithResult(String msg){
        // Clears the indicators and shows the message before finishing, so the text is displayed
        // while the page closes.
        FinishRequest(msg);

        // 300 is the same code that onActivityResult treats as "exit too", so a chain of screens
        // unwinds together.
        setResult(300);
        finish();
    }

    //自定义handler
    private static class ClassHandler extends Handler {
        /**
         * Held weakly so that a reply arriving after the activity is gone does not keep it alive;
         * handleMessage returns early once it has been collected.
         */
        WeakReference<UserOrderInfoActivity> currentActivity;
        ClassHandler(UserOrderInfoActivity activity){
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message){
            // Each reply carries "type" (which request it answers) and "msg". The value "success"
            // selects the success branch; anything else is treated as error text.
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");
            UserOrderInfoActivity activity = currentActivity.get();
            if(activity == null){
                return;
            }

            if(msg.equals("success")){
                if(type.equals("getData")){
                    // For "getData", the result JSONObject is stored under the key "result" inside
                    // the SerializableMap at "extra".
                    activity.BindData((JSONObject)((SerializableMap)message.getData().get("extra")).GetMap().get("result"));
                } else if(type.equals("closeOrder")){
                    activity.GoBackWithResult("订单已取消");
                } else if(type.equals("receiveCommodities")) {
                    activity.GoBackWithResult("确认收货成功");
                } else if(type.equals("deleteOrder")) {
                    activity.GoBackWithResult("订单已删除");
                }
            } else {
                // A failure of any request type only clears the indicators and shows the text; the
                // page stays open with its current data.
                activity.FinishRequest(msg.replace("err：", ""));
            }
        }
    }
}
