/*
 * Shows the signed-in user's store page: a pull-to-refresh scroll view, badge counts for four
 * order states, and click handlers that open order, coupon, address and attention screens. Data
 * flows from GetData, which sends a "getInfo" request through MyNetWork with ClassHandler as the
 * reply target, to handleMessage, which calls BindData on success or FinishRequest with the error
 * text. BindData fills the four badges and then also ends in FinishRequest, so every finished
 * request stops the refresh spinner. Loads happen on resume, throttled to one per five seconds,
 * and on pull, which alone asks for a result message.
 */
package com.talrilia.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStoreActivity extends AppCompatActivity {
    /**
     * Time in milliseconds of the last resume load that IsCanGetData let through; starting at 0
     * makes the first resume always pass the five-second check.
     */
    private long myActivityResumeTime = 0;
    private Handler myHandler;
    private PullToRefreshScrollView myPtrView;
    private TextView myPendingOrdersCountTxt;//待付款统计文本
    private TextView myUnShippedOrdersCountTxt;//待发货统计文本
    private TextView myShippedOrdersCountTxt;//已发货统计文本
    private TextView myUnEvaluateOrdersCountTxt;//待评价统计文本
    /**
     * Set only by the pull listener and cleared by FinishRequest, so loads started from onResume
     * finish without a message.
     */
    private boolean isNeedShowRequestResult;//指示是否需要显示请求结果

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_store);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_store, menu);
        // Returning false means the inflated menu is not displayed.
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

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while a pull refresh is running or when the last accepted resume load was under
        // five seconds ago, e.g. loads at 10000 ms and 13000 ms differ by 3000, so the second is
        // ignored.
        if(IsCanGetData()) {
            GetData();
        }
    }

    public void btnGoBack_click(View view) {
        finish();
    }

    /**
     * Each navigation handler below opens its screen only when IsCanClick allows it and passes no
     * extras.
     */
    public void btnAllOrders_click(View view) {
        if(IsCanClick()) {
            final Intent iSubActivity = new Intent(UserStoreActivity.this, UserOrdersAllActivity.class);
            startActivity(iSubActivity);
        }
    }

    public void btnPendingOrders_click(View view) {
        if(IsCanClick()) {
            final Intent iSubActivity = new Intent(UserStoreActivity.this, UserOrdersPendingActivity.class);
            startActivity(iSubActivity);
        }
    }

    public void btnUnShippedOrders_click(View view) {
        if(IsCanClick()) {
            final Intent iSubActivity = new Intent(UserStoreActivity.this, UserOrdersUnShippedActivity.class);
            startActivity(iSubActivity);
        }
    }

    public void btnShippedOrders_click(View view) {
        if(IsCanClick()) {
            final Intent iSubActivity = new Intent(UserStoreActivity.this, UserOrdersShippedActivity.class);
            startActivity(iSubActivity);
        }
    }

    public void btnUnEvaluateOrders_click(View view) {
        if(IsCanClick()) {
            final Intent iSubActivity = new Intent(UserStoreActivity.this, UserOrdersUnEvaluateActivity.class);
            startActivity(iSubActivity);
        }
    }

    public void btnSalesSupportOrders_click(View view) {
        if(IsCanClick()) {

        }
    }

    public void btnAttention_click(View view) {
        if(IsCanClick()) {
            final Intent iSubActivity = new Intent(UserStoreActivity.this, StoreAttentionActivity.class);
            startActivity(iSubActivity);
        }
    }

    public void btnCoupons_click(View view) {
        if(IsCanClick()) {
            final Intent iSubActivity = new Intent(UserStoreActivity.this, UserCouponsActivity.class);
            startActivity(iSubActivity);
        }
    }

    public void btnFeverCurrencies_click(View view) {
        if(IsCanClick()) {
            final Intent iSubActivity = new Intent(UserStoreActivity.this, UserFeverCurrenciesActivity.class);
            startActivity(iSubActivity);
        }
    }

    public void btnConsigneeAddress_click(View view) {
        if(IsCanClick()) {
            final Intent iSubActivity = new Intent(UserStoreActivity.this, UserConsigneeAddressManageActivity.class);
            startActivity(iSubActivity);
        }
    }

    private void Init() {
        // The handler must exist before any GetData call because it receives the network reply;
        // onCreate runs Init before onResume triggers the first load.
        myHandler = new ClassHandler(this);
        myPtrView = (PullToRefreshScrollView)findViewById(R.id.user$store_ptrview);
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Pull-started loads ask FinishRequest to show a message; the spinner is stopped
                // by FinishRequest on both success and error.
                isNeedShowRequestResult = true;
                GetData();
            }
        });
        MyPullToRefresh myPullToRefresh = new MyPullToRefresh();
        myPullToRefresh.Init(myPtrView);

        myPendingOrdersCountTxt = (TextView)findViewById(R.id.wstx_user$store_orderbar_pending_count_txt);
        myUnShippedOrdersCountTxt = (TextView)findViewById(R.id.wstx_user$store_orderbar_unshipped_count_txt);
        myShippedOrdersCountTxt = (TextView)findViewById(R.id.wstx_user$store_orderbar_shipped_count_txt);
        myUnEvaluateOrdersCountTxt = (TextView)findViewById(R.id.wstx_user$store_orderbar_unevaluate_count_txt);
    }

    private void GetData() {
        MyNetWork myNetWork = new MyNetWork();
        // The "getInfo" tag comes back as the reply's "type" and is what ClassHandler matches on;
        // the request body is an empty JSON object.
        myNetWork.SendRequest(UserStoreActivity.this, myHandler, "getInfo", "user", "GetUserStoreInfo", new JSONObject());
    }

    private void BindData(JSONObject object) {
        // Counts default to 0, so an order type absent from the reply hides its badge.
        int _pendingCount = 0;
        int _unShippedCount = 0;
        int _shippedCount = 0;
        int _unEvaluateCount = 0;

        try {
            JSONArray arr = object.getJSONArray("ordersInfo");
            // Entries are matched by orderType; unknown types are ignored and, if a type repeats,
            // the last entry's orderCount wins.
            for (int i = 0; i < arr.length(); i++){
                String orderType = arr.getJSONObject(i).getString("orderType");
                if(orderType.equals("pending")) {
                    _pendingCount = arr.getJSONObject(i).getInt("orderCount");
                } else if(orderType.equals("unshipped")) {
                    _unShippedCount = arr.getJSONObject(i).getInt("orderCount");
                } else if(orderType.equals("shipped")) {
                    _shippedCount = arr.getJSONObject(i).getInt("orderCount");
                } else if(orderType.equals("unevaluate")) {
                    _unEvaluateCount = arr.getJSONObject(i).getInt("orderCount");
                }
            }
        } catch (JSONException e) {
            // A malformed entry stops parsing, but counts already read are kept and the badges and
            // spinner are still updated below.
            e.printStackTrace();
        }

        UpdateOrderBarBtnStatus(myPendingOrdersCountTxt, _pendingCount);
        UpdateOrderBarBtnStatus(myUnShippedOrdersCountTxt, _unShippedCount);
        UpdateOrderBarBtnStatus(myShippedOrdersCountTxt, _shippedCount);
        UpdateOrderBarBtnStatus(myUnEvaluateOrdersCountTxt, _unEvaluateCount);

        // The success path also ends the request, so the spinner stops and a pull shows this
        // message.
        FinishRequest("数据已更新");
    }

    private void UpdateOrderBarBtnStatus(TextView countTxt, int count) {
        // Zero clears and hides the badge; e.g. count 3 shows "3", count 0 leaves nothing visible.
        if(count == 0) {
            countTxt.setText("");
            countTxt.setVisibility(View.GONE);
        } else {
            countTxt.setText(String.valueOf(count));
            countTxt.setVisibility(View.VISIBLE);
        }
    }

    private boolean IsCanClick() {
        // No navigation while refreshing; otherwise the answer is MyValidate.IsCanShortClick().
        if(myPtrView.isRefreshing()) {
            return false;
        }
        MyValidate myValidate = new MyValidate();
        return myValidate.IsCanShortClick();
    }

    private boolean IsCanGetData() {
        boolean _isCan = false;
        // Only a load that passes updates myActivityResumeTime, so the window is measured from the
        // last accepted load, not the last resume; pull refreshes do not touch it.
        if(myPtrView.isRefreshing() == false) {
            if((System.currentTimeMillis() - myActivityResumeTime) >= 5000) {
                myActivityResumeTime = System.currentTimeMillis();
                _isCan = true;
            }
        }
        return _isCan;
    }

    private void FinishRequest(String info) {
        // The flag is reset here so the next resume-triggered load stays silent; an empty info
        // string shows nothing.
        if(isNeedShowRequestResult) {
            isNeedShowRequestResult = false;
            if(!info.equals("")) {
                MyMsg myMsg = new MyMsg();
                myMsg.ShowMessage(UserStoreActivity.this, info, false);
            }
        }
        // Guarded because resume loads do not put the view into refreshing state.
        if(myPtrView.isRefreshing()) {
            myPtrView.onRefreshComplete();
        }
    }

    //region Handler
    private static class ClassHandler extends Handler {
        /**
         * A weak reference lets the activity be collected if it is destroyed while a request is
         * pending; its replies are then dropped.
         */
        WeakReference<UserStoreActivity> currentActivity;
        ClassHandler(UserStoreActivity activity) {
            currentActivity = new WeakReference<UserStoreActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            String type = msg.getData().getString("type");
            String result = msg.getData().getString("msg");
            // Only "getInfo" replies are handled, and a collected activity ends handling.
            if(type.equals("getInfo")) {
                UserStoreActivity activity = currentActivity.get();
                if(activity == null) {
                    return;
                }
                if(result.equals("success")) {
                    // On success the parsed reply sits under "result" in the SerializableMap
                    // stored as the bundle's "extra".
                    JSONObject object = (JSONObject)((SerializableMap)msg.getData().get("extra")).GetMap().get("result");
                    activity.BindData(object);
                } else {
                    // Error text arrives prefixed with "err：" (full-width colon); the prefix is
                    // removed, and the text is only shown for pull-started loads.
                    activity.FinishRequest(result.replace("err：", ""));
                }
            }
        }
    }
    //endregion
}
