/*
 * Shows a paged list of store coupons and lets a logged-in user claim one by tapping it. GetData
 * builds a paging request and sends it through MyNetWork with myHandler. ClassHandler routes each
 * reply by its "type" and "msg" to BindData, ReceiveCouponFinished or FinishRequest. Across these
 * callbacks the code shares myPagingFlagId, myCouponList and mySelectedPosition, and the visible
 * progress bar doubles as the busy flag that IsCanClick checks. Init creates the handler and
 * adapter and looks up the views, so it has to run before any request is sent.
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
import com.talrilia.store.MyStore;
import com.talrilia.user.MyUser;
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
 * @note 店铺优惠券领取页面
 */
public class StoreCouponsActivity extends AppCompatActivity {

    //PagingFlag
    private int myPagingFlagId = 1;
    /**
     * Page size sent as the string value of couponCount in every coupon fetch; myPagingFlagId,
     * starting at 1, is the page number sent with it.
     */
    private String myCouponCount = "10";
    //Data List
    private List<Map<String, Object>> myCouponList = new ArrayList<Map<String, Object>>();
    //Handler
    private Handler myHandler;
    //Adapter
    private BaseAdapter myAdapter;
    //Layout
    private PullToRefreshListView myPtrView;
    /**
     * While visible it marks a request in flight: IsCanClick refuses taps, and FinishRequest hides
     * it once a reply arrives.
     */
    private ProgressBar myProgressBar;
    /**
     * Panel holding the usage notes, toggled by btnIllustrate_click and closed by
     * btnHideIllustrate_click.
     */
    private RelativeLayout myIllustrateLayout;
    //Data
    private int mySelectedPosition;//正被选中的会员优惠券编号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_coupons);

        Init();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_coupons, menu);
        // Returning false keeps the inflated options menu from being shown.
        return false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return id == R.id.action_settings ? true : super.onOptionsItemSelected(item);
    }

    //EVENTS
    //返回
    public void btnGoBack_click(View v) {
        finish();
    }
    //使用说明
    public void btnIllustrate_click(View v) {
        // Taps made while loading, or made in quick succession, are dropped by IsCanClick before
        // the panel is toggled.
        if (IsCanClick()) {
            if (myIllustrateLayout.getVisibility() == View.GONE) {
                myIllustrateLayout.setVisibility(View.VISIBLE);
            } else {
                myIllustrateLayout.setVisibility(View.GONE);
            }
        }
    }
    //隐藏使用说明
    public void btnHideIllustrate_click(View v) {
        if (IsCanClick()) {
            myIllustrateLayout.setVisibility(View.GONE);
        }
    }

    /** 
    * @methodsName  Init
    * @description  设置控件
    * @return void
    */
    private void Init() {
        // The handler holds this activity only through a WeakReference, so a reply that arrives
        // after the activity has been collected is ignored.
        myHandler = new ClassHandler(this);
        myAdapter = new MyAdapter();
        myPtrView = (PullToRefreshListView) findViewById(R.id.store$coupons_ptrview);
        myPtrView.setAdapter(myAdapter);
        // A pull-down goes to GetData("refresh"), which returns to page 1 and clears the list; a
        // pull-up goes to GetData("load"), which fetches the next page.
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
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicked positions run one ahead of the myCouponList indices, so position 1 maps
                // to index 0 and position 0 is rejected by the >= 0 check.
                int nPosition = position - 1;
                if (IsCanClick() && nPosition >= 0) {
                    // A user who is not logged in is only sent to the login screen; after logging
                    // in they must tap the coupon again.
                    if (!MyUser.isLogined) {
                        Intent intent = new Intent(StoreCouponsActivity.this, UserLoginActivity.class);
                        StoreCouponsActivity.this.startActivity(intent);
                    } else {
                        // Only coupons still marked unreceived start a claim. The index is saved
                        // in mySelectedPosition so ReceiveCouponFinished can update the same
                        // entry, and the progress bar is shown so further taps are blocked until
                        // the reply comes back.
                        if (myCouponList.get(nPosition).get("status").toString().equals("unreceived")) {
                            mySelectedPosition = nPosition;
                            myProgressBar.setVisibility(View.VISIBLE);
                            new MyStore().ReceiveCoupon(StoreCouponsActivity.this, myHandler, myCouponList.get(mySelectedPosition).get("id").toString());
                        }
                    }
                }
            }
        });
        //show pulltorefresh
        new MyPullToRefresh().Init(myPtrView);

        // This lookup comes after the listeners are attached but before GetData, the first code
        // that runs here and touches the progress bar.
        myProgressBar = (ProgressBar) findViewById(R.id.store$coupons_progressbar);
        myIllustrateLayout = (RelativeLayout) findViewById(R.id.wstx_public$coupons$illustrate_layout);
        //set coupons receive illustrate
        ((TextView) findViewById(R.id.wstx_public$coupons$illustrate_title_txt)).setText(R.string.coupons_receive_illustrate);
        ((TextView) findViewById(R.id.wstx_public$coupons$illustrate_content_txt)).setText(new MyFunctions().DBCConvertToSBC(new MyFunctions().ReadFromAssets(this, "files/coupons_receive_illustrate.txt")).replace("$n", "\n"));

        // First fetch of page 1; unlike "refresh", it does not clear the list first.
        GetData("init");
    }
    /**
     * @methodsName GetData
     * @description 获取数据
     * @param type      get type(init.初始化  refresh.刷新  load.加载更多)
     */
    private void GetData(String type) {
        // Only a "load" with coupons already listed advances the page; "init", "refresh" and a
        // "load" on an empty list all reset to page 1. For example, after pages 1 and 2 a pull-up
        // asks for page 3, while a pull-down asks for page 1 again.
        if (type.equals("load") && !myCouponList.isEmpty()) {
            myPagingFlagId++;
        } else {
            myPagingFlagId = 1;
        }
        // Emptying the list before the request means BindData appends the fresh page 1 to an empty
        // list rather than after the old rows.
        if (type.equals("refresh")) { //清除原数据列表
            myCouponList.clear();
            myAdapter.notifyDataSetChanged();
        }
        // A pull gesture already shows its own indicator, so the progress bar is shown only for
        // calls made without one, such as "init".
        if (!myPtrView.isRefreshing()) {
            myProgressBar.setVisibility(View.VISIBLE);
        }

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("pagingFlagId", myPagingFlagId);
            jsonRequest.put("couponCount", myCouponCount);
            // The reply comes back on myHandler with type "getData"; ClassHandler passes a success
            // to BindData and rolls back the page counter on failure.
            new MyNetWork().SendRequest(this, myHandler, "getData", "store", "GetStoreCoupons", jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /** 
    * @methodsName  BindData
    * @description  绑定数据
    * @param jsonData  binding data(JSONObject)
    * @return void
    */
    private void BindData(JSONObject jsonData) {
        // Entries are parsed into a separate list first. If a JSONException stops the loop at
        // entry i, the entries before i are kept and still appended.
        List<Map<String, Object>> nCouponList = new ArrayList<Map<String, Object>>();
        try {
            JSONArray jsonCoupons = jsonData.getJSONArray("coupons");
            for (int i = 0; i < jsonCoupons.length(); i++) {
                Map<String, Object> couponMap = new HashMap<String, Object>();

                couponMap.put("id", jsonCoupons.getJSONObject(i).getString("couponId"));
                couponMap.put("status", jsonCoupons.getJSONObject(i).getString("couponStatus"));
                couponMap.put("type", jsonCoupons.getJSONObject(i).getString("couponType"));
                couponMap.put("discountPrice", jsonCoupons.getJSONObject(i).getString("couponDiscountPrice"));
                couponMap.put("limitPrice", jsonCoupons.getJSONObject(i).getString("couponLimitPrice"));
                couponMap.put("startDate", jsonCoupons.getJSONObject(i).getString("couponStartDate"));
                couponMap.put("endDate", jsonCoupons.getJSONObject(i).getString("couponEndDate"));

                nCouponList.add(couponMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // New entries are appended after the existing ones. For example, 10 coupons already shown
        // plus a page of 10 gives 20 rows after notifyDataSetChanged.
        if (!nCouponList.isEmpty()) {
            for (Map<String, Object> nCouponMap : nCouponList) {
                myCouponList.add(nCouponMap);
            }
            myAdapter.notifyDataSetChanged();

            FinishRequest("");
        } else { //暂无新数据
            // An empty page rolls the counter back, so the next pull-up asks for the same page
            // again. For example, if page 3 is empty the flag drops to 2, and the next load
            // requests 3 again.
            if (myPagingFlagId > 1) {
                myPagingFlagId--;
            }

            // The message depends on whether anything is listed at all: "no data" for an empty
            // list, "no new data" when earlier pages exist.
            if (myCouponList.isEmpty()) {
                FinishRequest("暂无数据");
            } else {
                FinishRequest("暂无新数据");
            }
        }
    }
    /**
     * @methodsName ReceiveCouponFinished
     * @description 领取优惠券完成后回调方法
     * @param jsonData      JSONObject
     */
    private void ReceiveCouponFinished(JSONObject jsonData) {
        try {
            // receiveResult sets the tapped coupon's new local status. Any value other than
            // unreceived stops further taps on that coupon and redraws it grey.
            String result = jsonData.getString("receiveResult");
            if (result.equals("success")) {//领取成功
                FinishRequest("领取成功");
                myCouponList.get(mySelectedPosition).put("status", "received");
            } else if (result.equals("err$received")) {//你已经领取过该优惠券
                FinishRequest("此优惠券已领取");
                myCouponList.get(mySelectedPosition).put("status", "received");
            } else if (result.equals("err$locked")) {//优惠券已抢完
                FinishRequest("此优惠券已抢完");
                myCouponList.get(mySelectedPosition).put("status", "locked");
            } else if (result.equals("err$unvalid")) {//优惠券已失效
                FinishRequest("此优惠券已失效");
                myCouponList.get(mySelectedPosition).put("status", "unvalid");
            }
            myAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * @methodsName IsCanClick
     * @description 是否可以点击
     * @return boolean
     */
    private boolean IsCanClick() {
        //防止下拉刷新和请求数据的时候快速点击
        if (!myPtrView.isRefreshing() && myProgressBar.getVisibility() != View.VISIBLE)
            return new MyValidate().IsCanShortClick();
        else
            return false;
    }
    /**
     * @methodsName FinishRequest
     * @description 完成请求
     * @param msg      提示信息
     */
    private void FinishRequest(String msg) {
        // An empty msg means nothing to tell the user. The pull indicator and the progress bar are
        // cleared either way, which lets IsCanClick accept taps again.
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

    //HANDLER
    private static class ClassHandler extends Handler {
        WeakReference<StoreCouponsActivity> currentActivity;
        ClassHandler(StoreCouponsActivity activity) {
            currentActivity = new WeakReference<StoreCouponsActivity>(activity);
        }
        @Override
        public void handleMessage(Message message) {
            // A collected activity means the reply is dropped.
            StoreCouponsActivity activity = currentActivity.get();
            if (activity == null) {
                return;
            }
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");
            // Only a "success" msg carries a result, taken as a JSONObject from the "extra"
            // SerializableMap under the key "result".
            if (msg.equals("success")) {
                if (type.equals("getData")) {
                    activity.BindData((JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
                } else if (type.equals("receiveCoupon")) {
                    activity.ReceiveCouponFinished((JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
                }
            } else {
                if (type.equals("getData")) {
                    // A failed page fetch rolls back the counter the same way an empty page does,
                    // so the next load retries that page.
                    if (activity.myPagingFlagId > 1) {
                        activity.myPagingFlagId--;
                    }
                }
                // The error text has its "err：" prefix (with a full-width colon) removed before
                // display. A failed claim only shows this message and leaves the coupon's status
                // unchanged.
                activity.FinishRequest(msg.replace("err：", ""));
            }
        }
    }
    //ADAPTER
    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return myCouponList.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position, not the coupon map; callers read myCouponList directly
            // instead.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyViewHolder holder;
            // New rows are inflated once and their views cached in a MyViewHolder tag; recycled
            // rows reuse the tag, so every field below must be reset for each position.
            if (convertView == null) {
                holder = new MyViewHolder();

                convertView = LayoutInflater.from(StoreCouponsActivity.this).inflate(R.layout.wstx_public_coupons_item, null);
                holder.typeTxt = (TextView) convertView.findViewById(R.id.wstx_public$coupons$item_type_txt);
                holder.hintTxt = (TextView) convertView.findViewById(R.id.wstx_public$coupons$item_hint_txt);
                holder.discountPriceTxt = (TextView) convertView.findViewById(R.id.wstx_public$coupons$item_discountprice_txt);
                holder.validDateTxt = (TextView) convertView.findViewById(R.id.wstx_public$coupons$item_validdate_txt);
                holder.stampImg = (ImageView) convertView.findViewById(R.id.wstx_public$coupons$item_stamp_img);
                holder.bottomView = convertView.findViewById(R.id.wstx_public$coupons$item_bottom_view);

                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }

            holder.typeTxt.setText(myCouponList.get(position).get("type").toString());
            // Labels are built from the map's strings. For example, limitPrice "100" and
            // discountPrice "10" display as 满100元可用 and ￥10.
            holder.hintTxt.setText("满" + myCouponList.get(position).get("limitPrice").toString() + "元可用");
            holder.discountPriceTxt.setText("￥" + myCouponList.get(position).get("discountPrice").toString());
            holder.validDateTxt.setText(myCouponList.get(position).get("startDate").toString() + " - " + myCouponList.get(position).get("endDate").toString());

            String status = myCouponList.get(position).get("status").toString();
            // Unreceived coupons get full colours and the default stamp. Every other status is
            // drawn grey with a stamp chosen by status.
            if (status.equals("unreceived")) { //未领取
                holder.typeTxt.setTextColor(getResources().getColor(R.color.black));
                holder.hintTxt.setTextColor(getResources().getColor(R.color.black));
                holder.discountPriceTxt.setTextColor(getResources().getColor(R.color.red));
                holder.validDateTxt.setTextColor(getResources().getColor(R.color.gray_02));

                holder.stampImg.setImageResource(R.drawable.wstx_public_coupons_stamp_default);
                holder.bottomView.setBackgroundResource(R.drawable.wstx_background_bottom_corner_red_special);
            } else { //已领取、已抢完或已失效(统一显示为灰色)
                holder.typeTxt.setTextColor(getResources().getColor(R.color.gray_01));
                holder.hintTxt.setTextColor(getResources().getColor(R.color.gray_01));
                holder.discountPriceTxt.setTextColor(getResources().getColor(R.color.gray_01));
                holder.validDateTxt.setTextColor(getResources().getColor(R.color.gray_01));

                // Any status other than received or locked, including unvalid, gets the unvalid
                // stamp.
                if (status.equals("received")) {
                    holder.stampImg.setImageResource(R.drawable.wstx_public_coupons_stamp_received);
                } else if (status.equals("locked")) {
                    holder.stampImg.setImageResource(R.drawable.wstx_public_coupons_stamp_locked);
                } else {
                    holder.stampImg.setImageResource(R.drawable.wstx_public_coupons_stamp_unvalid);
                }

                holder.bottomView.setBackgroundResource(R.drawable.wstx_public_coupons_special_background);
            }

            return convertView;
        }
    }
    /**
     * Caches a row's child views so getView does not call findViewById again for recycled rows.
     */
    private static class MyViewHolder {
        TextView typeTxt;
        TextView hintTxt;
        TextView discountPriceTxt;
        TextView validDateTxt;
        ImageView stampImg;
        View bottomView;
    }
}
