/*
 * Shows one store order's payment details fetched from the server and lets the user pay for it
 * with Alipay or WeChat. Init reads "sourcePage" and "orderId" from the intent extras, builds
 * ClassHandler and a MyStoreOrderPayment bound to that handler, then GetData sends the request.
 * Every server reply and the payment-success signal arrive as messages on ClassHandler, which
 * routes by "type" to BindData, FinishRequest, the payment helper or GoBack. The progress bar's
 * visibility and the pull-to-refresh state double as the "request in flight" flag that IsCanClick
 * checks before any payment button acts. The static WXPayEntryActivity.isPaySuccess flag is
 * cleared in Init and checked in every onResume.
 */
package com.talrilia.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.mobile.wxapi.WXPayEntryActivity;
import com.talrilia.store.MyStoreOrderPayment;
import com.talrilia.user.MyUser;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreOrderPaymentActivity extends AppCompatActivity {
    private PullToRefreshScrollView myPtrView;
    private LinearLayout myMainLayout;
    private TextView myOrderIdTxt;
    private TextView myOrderAmountTxt;
    private TextView myOrderCreatedDateTxt;
    private ProgressBar myProgressBar;

    private String mySourcePage;
    private String myOrderId;
    private String myOrderName;
    private String myOrderContent;
    private String myOrderAmount;

    private Handler myHandler;
    private MyStoreOrderPayment myStoreOrderPayment;

    /**
     * Holds the activity only weakly, so queued messages do not keep a closed activity alive. Each
     * message carries "type" and "msg" in its data bundle; "success" in msg marks success, and the
     * payload then sits under "extra" as a SerializableMap whose "result" entry is a JSONObject.
     */
    private static class ClassHandler extends Handler{
        WeakReference<StoreOrderPaymentActivity> currentActivity;

        ClassHandler(StoreOrderPaymentActivity activity){
            currentActivity=new WeakReference<StoreOrderPaymentActivity>(activity);
        }

        public void handleMessage(Message message){
            StoreOrderPaymentActivity activity=currentActivity.get();
            // The activity has already been collected, so the reply is dropped.
            if (activity==null){
                return;
            }
            String type=message.getData().getString("type");
            String msg=message.getData().getString("msg");
            if (type.equals("getOrderPaymentInfo")){
                if (msg.equals("success")){
                    SerializableMap sMap=(SerializableMap)message.getData().get("extra");
                    Map<String,Object> map2=sMap.GetMap();
                    JSONObject jsonData = (JSONObject) map2.get("result");
                    activity.BindData(jsonData);
                }
                else{
                    //下拉刷新失败，可再次刷新
                    if (activity.myPtrView.getMode() == PullToRefreshBase.Mode.DISABLED) {
                        // BindData sets the mode to DISABLED after a successful load, so
                        // re-enabling pulling from the top here is what lets the user retry after
                        // a failure.
                        activity.myPtrView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }

                    // Strips the "err：" prefix so only the message text is shown, e.g.
                    // "err：timeout" is shown as "timeout"; this also stops the spinner or the
                    // refresh animation.
                    activity.FinishRequest(msg.replace("err：", ""));
                }
            }
            else if (type.equals("getWXPaymentInfo")){
                // On success the result goes straight to the payment helper and FinishRequest is
                // not called here; on failure the error text is shown and the indicators are
                // cleared.
                if (msg.equals("success")){
                    SerializableMap sMap=(SerializableMap)message.getData().get("extra");
                    Map<String,Object> map2=sMap.GetMap();
                    JSONObject jsonData=(JSONObject)map2.get("result");

                    // 获取微信支付信息
                    activity.myStoreOrderPayment.GetWXPaymentInfoSuccess(jsonData);
                }
                else {
                    activity.FinishRequest(msg.replace("err：",""));
                }
            }
            else if (type.equals("paymentSuccess")){
                // Sent from onResume once WeChat reports a paid order; it closes the screen with
                // result code 300.
                activity.GoBack(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_order_payment);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_order_payment, menu);
        // Returning false keeps the inflated menu from being shown.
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
    protected void onResume(){
        if (myHandler!=null){
            // Init clears this static flag, so only a payment finished after this screen opened
            // posts the success message. Posting through myHandler sends it through the same
            // message path as the server replies.
            if (WXPayEntryActivity.isPaySuccess){
                //发送支付成功消息
                new MyMsg().SendMessage(myHandler,"paymentSuccess","",null);
            }
        }

        super.onResume();
    }
    //监听返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts only on the first back event (repeat count 0), so holding the key does not call
        // GoBack again; returning true consumes the event.
        if ((event.getRepeatCount() == 0) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            // sourcePage must be non-null here. Only a screen opened from "StoreSettlement" hands
            // result code 300 back to the caller; any other source just finishes.
            if (mySourcePage.equals("StoreSettlement")) {
                GoBack(true);
            }
            else{
                GoBack(false);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    //btnGoBack_click
    public void btnGoBack_click(View view){
        if (mySourcePage.equals("StoreSettlement")) {
            GoBack(true);
        }
        else{
            GoBack(false);
        }
    }
    //btnAlipay_click 支付宝支付
    public void btnAlipay_click(View view){
        // The order name, content and amount come from BindData; before a load succeeds they are
        // still null.
        if (IsCanClick()) {
            myStoreOrderPayment.AlipayPayment(myOrderName,myOrderContent,myOrderAmount);
        }
    }
    //btnWechatPay_click 微信安全支付
    public void btnWechatPay_click(View view){
        if (IsCanClick()) {
            //调起微信支付
            if (myStoreOrderPayment.myWXPrepayId.equals("")) {
                myStoreOrderPayment.GetWXPaymentInfo();
            }
            else{
                myStoreOrderPayment.WXPayment();
            }
        }
    }

    // 初始化
    private void Init() {
        // 获取Bundle
        Bundle bundle = this.getIntent().getExtras();
        // 初始化
        mySourcePage = bundle.getString("sourcePage");
        myOrderId = bundle.getString("orderId");
        // The handler must exist before MyStoreOrderPayment is built with it and before GetData
        // sends the first request.
        myHandler = new ClassHandler(this);
        myStoreOrderPayment = new MyStoreOrderPayment(this, myHandler, myOrderId);
        // Clears any success left from an earlier payment, so the first onResume does not close
        // this screen at once.
        WXPayEntryActivity.isPaySuccess = false;

        //下拉刷新
        myPtrView = (PullToRefreshScrollView) findViewById(R.id.store$order$payment_ptrview);
        // Pulling down reloads the order through the same GetData request.
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                GetData();
            }
        });
        new MyPullToRefresh().Init(myPtrView);

        myMainLayout = (LinearLayout) findViewById(R.id.store$order$payment_main_layout);
        myOrderIdTxt = (TextView) findViewById(R.id.store$order$payment_order_id_txt);
        myOrderAmountTxt = (TextView) findViewById(R.id.store$order$payment_order_amount_txt);
        myOrderCreatedDateTxt = (TextView) findViewById(R.id.store$order$payment_order_createddate_txt);

        myProgressBar = (ProgressBar) findViewById(R.id.store$order$payment_progressbar);

        // Initial load; the main layout stays hidden until BindData shows it.
        GetData();
    }

    //GetData
    private void GetData() {
        // During a pull refresh, its own animation is the indicator. Otherwise the visible
        // progress bar also blocks payment clicks until FinishRequest hides it.
        if (!myPtrView.isRefreshing()) {
            myProgressBar.setVisibility(View.VISIBLE);
        }

        try {
            //初始化请求参数
            JSONObject jsonData = new JSONObject();
            // The reply is tagged "getOrderPaymentInfo", which is how ClassHandler routes it to
            // BindData or FinishRequest.
            jsonData.put("userStoreSession", MyUser.myUserStoreSession);
            jsonData.put("orderId", myOrderId);
            //发送请求
            new MyNetWork().SendRequest(this, myHandler
                    , "getOrderPaymentInfo", "store"
                    , "GetStoreOrderPaymentInfo", jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //BindData
    private void BindData(JSONObject jsonData) {
        // After a successful load pulling is switched off; the failure branch in ClassHandler
        // switches it back on.
        if (myPtrView.getMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            myPtrView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        try {
            // These three values feed btnAlipay_click. A missing key throws and skips the
            // remaining assignments, but the main layout is still shown and the request is still
            // finished.
            myOrderName=jsonData.getString("orderName");
            myOrderContent=jsonData.getString("orderContent");
            myOrderAmount=jsonData.getString("orderAmount");

            myOrderIdTxt.setText(myOrderId);
            // e.g. an amount of "25.00" is shown as "￥25.00".
            myOrderAmountTxt.setText("￥"+myOrderAmount);
            myOrderCreatedDateTxt.setText(jsonData.getString("orderCreateDate"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //显示主内容区
        myMainLayout.setVisibility(View.VISIBLE);

        // An empty message shows nothing and only clears the refresh and progress indicators.
        FinishRequest("");
    }

    //IsCanClick
    private boolean IsCanClick() {
        // True only when no pull refresh is running, the progress bar is hidden (no request in
        // flight) and MyValidate's short-click check passes.
        return !myPtrView.isRefreshing() && myProgressBar.getVisibility() != View.VISIBLE && new MyValidate().IsCanShortClick();
    }

    //FinishRequest 完成请求
    private void FinishRequest(String msg) {
        // An empty string means no message to show.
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
    //GoBack 返回
    private void GoBack(boolean isNeedResultCode){
        if (isNeedResultCode){
            // Result code 300 goes back to the screen that started this one.
            setResult(300);
        }
        finish();
    }
}
