/*
 * Shows the shipping progress of one order in a pull-to-refresh list. Init reads the order id from
 * the launching intent and calls GetData, which sends a "GetUserOrderLogistics" request through
 * MyNetWork; the reply comes back to ClassHandler, which passes a successful JSON result to
 * BindData or an error text to FinishRequest. BindData turns the JSON into myViewList as an info
 * row, a divider and one row per detail entry. MyAdapter then picks one of three row layouts from
 * each map's "viewType" key. A pull refresh empties the list before asking again, so the new reply
 * replaces the old rows instead of adding to them.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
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
 * 订单物流
 */
public class UserOrderLogisticsActivity extends AppCompatActivity {

    /**
     * The pulled list; isRefreshing() on it is how the code tells a pull refresh apart from the
     * first load.
     */
    private PullToRefreshListView myPtrView;
    /**
     * Spinner for loads that are not pull refreshes; while it is visible IsCanClick returns false,
     * so it also marks a request in progress.
     */
    private ProgressBar myProgressBar;
    /**
     * Taken from the "orderId" intent extra; it is sent in the request and shown in the info row.
     */
    private String myOrderId;
    /**
     * Row models backing MyAdapter, in display order; each map holds a "viewType" of "info",
     * "divider" or "detail" plus that row's display fields.
     */
    private List<Map<String,Object>> myViewList = new ArrayList<Map<String,Object>>();
    private BaseAdapter myAdapter;
    private Handler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order_logistics);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_order_logistics, menu);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void btnGoBack_click(View view)
    {
        finish();
    }


    private void Init(){

        // The handler keeps only a weak reference to this activity, so a late network reply does
        // not keep a closed screen alive.
        myHandler = new ClassHandler(this);
        myAdapter = new MyAdapter();

        myOrderId = getIntent().getStringExtra("orderId");

        myPtrView = (PullToRefreshListView) findViewById(R.id.user$order$logistics_ptrview);
        myPtrView.setAdapter(myAdapter);
        // A pull gesture reloads through the "refresh" path, which clears the current rows first.
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                GetData("refresh");
            }
        });
        new MyPullToRefresh().Init(myPtrView);

        myProgressBar = (ProgressBar) findViewById(R.id.user$order$logistics_progressbar);

        // First load: the list is not refreshing, so GetData shows the spinner instead.
        GetData("init");
    }

    private void GetData(String type){

        // Only a refresh clears the list and notifies the adapter, so old rows disappear during
        // the reload and BindData starts from an empty list.
        if(type.equals("refresh")) {
            myViewList.clear();
            myAdapter.notifyDataSetChanged();
        }

        // A pull refresh already shows its own indicator, so the spinner is only for the initial
        // load.
        if(!myPtrView.isRefreshing())
            myProgressBar.setVisibility(View.VISIBLE);

        try {

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            jsonRequest.put("orderId", myOrderId);

            // "getLogistics" is the tag ClassHandler matches on to route the reply back to
            // BindData or FinishRequest.
            new MyNetWork().SendRequest(this, myHandler, "getLogistics", "store", "GetUserOrderLogistics", jsonRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Example: a reply with a non-empty status and 3 detail entries gives 5 rows (info, divider, 3
     * details), and only the first detail is marked current. An empty status gives a single info
     * row with placeholder text and empty company fields, which getView recognises by the list
     * size of 1.
     */
    private void BindData(JSONObject json){

        try{

            String logisticsStatus = json.getString("logisticsStatus");

            if(logisticsStatus.equals("")){

                logisticsStatus = "暂无数据";
                myViewList.add(InfoMap(logisticsStatus, "", "", ""));  //绑定信息

            }else{

                myViewList.add(InfoMap(logisticsStatus, json.getString("logisticsOrderId"), json.getString("logisticsCompanyName"), json.getString("logisticsCompanyPhone")));  //绑定信息
                myViewList.add(DividerMap());   //绑定分割线

                JSONArray arr = json.getJSONArray("logisticsDetails");
                for(int i=0; i<arr.length(); i++){
                    // Index 0 is treated as the latest status; getView colours that row green and
                    // the others black or gray.
                    if(i == 0)  //当前状态
                        myViewList.add(DetailMap(arr.getJSONObject(i), true));
                    else
                        myViewList.add(DetailMap(arr.getJSONObject(i), false));
                }

            }

            myAdapter.notifyDataSetChanged();
            // An empty error string means success, so FinishRequest only stops the loading
            // indicators and shows no message.
            FinishRequest("");

        }catch(JSONException e){
            e.printStackTrace();
        }
    }


    //物流信息
    private Map<String,Object> InfoMap(String logisticsStatus, String logisticsOrderId, String logisticsCompanyName, String logisticsCompanyPhone){

        Map<String,Object> map = new HashMap<String, Object>();
        map.put("viewType", "info");
        // The order id comes from the intent field, not from the server reply.
        map.put("orderId", myOrderId);
        map.put("logisticsStatus", logisticsStatus);
        map.put("logisticsOrderId", logisticsOrderId);
        map.put("logisticsCompanyName", logisticsCompanyName);
        map.put("logisticsCompanyPhone", logisticsCompanyPhone);


        return map;
    }


    //分割线
    private Map<String,Object> DividerMap(){

        Map<String,Object> map = new HashMap<String, Object>();
        map.put("viewType", "divider");

        return map;
    }


    //物流详情
    private Map<String,Object> DetailMap(JSONObject json, boolean isCurrentStatus){

        // Extra keys are added only for "delivery" (staff name and phone) and "receive" (recipient
        // name); getView reads those keys only for the matching detailType.
        Map<String,Object> map = new HashMap<String, Object>();
        try {

            String detailType = json.getString("detailType");

            map.put("viewType", "detail");
            map.put("detailType", detailType);
            map.put("detailContent", json.getString("detailContent"));
            map.put("detailDate", json.getString("detailDate"));

            if(detailType.equals("delivery")){
                map.put("deliveryStaffName", json.getString("deliveryStaffName"));
                map.put("deliveryStaffPhone", json.getString("deliveryStaffPhone"));
            }
            else if(detailType.equals("receive")) {
                map.put("recipientName", json.getString("recipientName"));
            }

            // Stored as a Boolean, and getView casts it back to boolean when choosing colours.
            map.put("isCurrentStatus", isCurrentStatus);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return map;
    }




    //是否可以点击
    private boolean IsCanClick(){

        // Phone taps are ignored while a pull refresh runs or while the spinner is visible;
        // otherwise MyValidate's IsCanShortClick check decides.
        return !(myPtrView.isRefreshing() || myProgressBar.getVisibility() == View.VISIBLE) && new MyValidate().IsCanShortClick();
    }


    //完成请求
    private void FinishRequest(String error){

        // Any non-empty text is shown to the user through MyMsg; success callers pass "".
        if(!error.equals(""))
            new MyMsg().ShowMessage(this, error, false);

        // Both indicators are checked and closed, because a request may have been started either
        // by a pull or by the initial load.
        if(myPtrView.isRefreshing())
            myPtrView.onRefreshComplete();

        if(myProgressBar.getVisibility() == View.VISIBLE)
            myProgressBar.setVisibility(View.GONE);

    }


    //回调
    private static class ClassHandler extends Handler
    {
        /**
         * Cleared once the activity is collected; handleMessage then drops the message.
         */
        WeakReference<UserOrderLogisticsActivity> currentActivity;

        ClassHandler(UserOrderLogisticsActivity activity)
        {
            this.currentActivity = new WeakReference<UserOrderLogisticsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // The reply bundle carries the request tag under "type", the outcome under "msg" and,
            // on success, a SerializableMap under "extra".
            String type = msg.getData().getString("type");
            String result = msg.getData().getString("msg");
            UserOrderLogisticsActivity activity = currentActivity.get();
            if(activity == null)
                return;

            if(type.equals("getLogistics")){

                if(result.equals("success")){

                    // The parsed response object is stored in the SerializableMap under the key
                    // "result".
                    JSONObject json = (JSONObject) ((SerializableMap) msg.getData().get("extra")).GetMap().get("result");
                    activity.BindData(json);
                }
                else
                    activity.FinishRequest(result.replace("err：",""));
            }
        }
    }



    //自定义适配器
    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter{

        /**
         * These ids must stay within 0 to getViewTypeCount()-1, because ListView recycles views by
         * type; with three types, getViewTypeCount returns 3.
         */
        private int ViewType_Info = 0;            //物流信息
        private int ViewType_Divider = 1;          //分割线
        private int ViewType_Detail = 2;            //物流详情

        @Override
        public int getCount() {
            return myViewList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row map; the rest of this class reads myViewList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {

            // Any value other than "info" or "divider" is treated as a detail row.
            String viewType = myViewList.get(position).get("viewType").toString();

            if(viewType.equals("info"))
                return ViewType_Info;
            else if(viewType.equals("divider"))
                return ViewType_Divider;
            else
                return ViewType_Detail;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            MyViewHolder holder;

            // ListView only passes back a recycled view of the same type, so the holder fields
            // found for that layout are the ones used below.
            if (convertView == null) {

                holder = new MyViewHolder();

                if(getItemViewType(position) == ViewType_Info){

                    convertView = LayoutInflater.from(UserOrderLogisticsActivity.this).inflate(R.layout.wstx_user_order_logistics_item_info, null);

                    holder.infoOrderIdTxt = (TextView) convertView.findViewById(R.id.wstx_user$order$logistics_item_info_order_id_txt);
                    holder.infoLogisticsStatusTxt = (TextView) convertView.findViewById(R.id.wstx_user$order$logistics_item_info_logistics_status_txt);
                    holder.infoExpandingLayout = (LinearLayout) convertView.findViewById(R.id.wstx_user$order$logistics_item_info_expanding_layout);
                    holder.infoLogisticsOrderIdTxt = (TextView) convertView.findViewById(R.id.wstx_user$order$logistics_item_info_logistics_order_id_txt);
                    holder.infoLogisticsCompanyNameTxt = (TextView) convertView.findViewById(R.id.wstx_user$order$logistics_item_info_logistics_company_name_txt);
                    holder.infoLogisticsCompanyPhoneTxt = (TextView) convertView.findViewById(R.id.wstx_user$order$logistics_item_info_logistics_company_phone_txt);


                }else if(getItemViewType(position) == ViewType_Divider){

                    convertView = LayoutInflater.from(UserOrderLogisticsActivity.this).inflate(R.layout.wstx_user_order_logistics_item_divider, null);

                }else{

                    convertView = LayoutInflater.from(UserOrderLogisticsActivity.this).inflate(R.layout.wstx_user_order_logistics_item_detail, null);

                    holder.detailContentTxt = (TextView) convertView.findViewById(R.id.wstx_user$order$logistics_item_detail_content_txt);
                    holder.detailDeliveryStaffContentLayout = (LinearLayout) convertView.findViewById(R.id.wstx_user$order$logistics_item_detail_deliverystaff_content_layout);
                    holder.detailDeliveryStaffNameTxt = (TextView) convertView.findViewById(R.id.wstx_user$order$logistics_item_detail_deliverystaff_name_txt);
                    holder.detailDeliveryStaffPhoneTxt = (TextView) convertView.findViewById(R.id.wstx_user$order$logistics_item_detail_deliverystaff_phone_txt);
                    holder.detailRecipientNameTxt = (TextView) convertView.findViewById(R.id.wstx_user$order$logistics_item_detail_recipient_name_txt);
                    holder.detailDateTxt = (TextView) convertView.findViewById(R.id.wstx_user$order$logistics_item_detail_date_txt);
                }

                // The holder is stored on the view so a recycled row skips the findViewById
                // lookups.
                convertView.setTag(holder);
            }
            else
                holder = (MyViewHolder)convertView.getTag();



            if(getItemViewType(position) == ViewType_Info){

                holder.infoOrderIdTxt.setText(myViewList.get(position).get("orderId").toString());
                holder.infoLogisticsStatusTxt.setText(myViewList.get(position).get("logisticsStatus").toString());

                // A size of 1 means only the placeholder info row exists, so the company block is
                // hidden. A non-empty status with zero details still gives 2 rows and shows the
                // block.
                if(myViewList.size() == 1)
                    holder.infoExpandingLayout.setVisibility(View.GONE);
                else{

                    holder.infoExpandingLayout.setVisibility(View.VISIBLE);
                    holder.infoLogisticsOrderIdTxt.setText(myViewList.get(position).get("logisticsOrderId").toString());
                    holder.infoLogisticsCompanyNameTxt.setText(myViewList.get(position).get("logisticsCompanyName").toString());
                    holder.infoLogisticsCompanyPhoneTxt.setText(myViewList.get(position).get("logisticsCompanyPhone").toString());

                    // Listeners are set again on every bind because a recycled view may still hold
                    // one that captured an earlier position.
                    holder.infoLogisticsCompanyPhoneTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the company name and phone from this row to
                            // MyFunctions().Call.
                            if(IsCanClick())
                                new MyFunctions().Call(UserOrderLogisticsActivity.this, myViewList.get(position).get("logisticsCompanyName").toString(), myViewList.get(position).get("logisticsCompanyPhone").toString());
                        }
                    });
                }

            }else if(getItemViewType(position) == ViewType_Detail){

                holder.detailContentTxt.setText(myViewList.get(position).get("detailContent").toString());
                holder.detailDateTxt.setText(myViewList.get(position).get("detailDate").toString());

                // The latest status is shown in green; older entries get black content and a gray
                // date.
                if((boolean)myViewList.get(position).get("isCurrentStatus")){
                    holder.detailContentTxt.setTextColor(getResources().getColor(R.color.green));
                    holder.detailDateTxt.setTextColor(getResources().getColor(R.color.green));
                }else {
                    holder.detailContentTxt.setTextColor(getResources().getColor(R.color.black));
                    holder.detailDateTxt.setTextColor(getResources().getColor(R.color.gray_02));
                }

                String detailType = myViewList.get(position).get("detailType").toString();
                // Recycled detail views may still show a previous delivery or receive row, so the
                // staff and recipient fields are cleared and hidden before the current type fills
                // in its own.
                if(!detailType.equals("delivery")) {
                    holder.detailDeliveryStaffContentLayout.setVisibility(View.GONE);
                    holder.detailDeliveryStaffNameTxt.setText("");
                    holder.detailDeliveryStaffPhoneTxt.setText("");
                }
                if(!detailType.equals("receive")) {
                    holder.detailRecipientNameTxt.setText("");
                    holder.detailRecipientNameTxt.setVisibility(View.GONE);
                }

                if(detailType.equals("delivery")){

                    holder.detailDeliveryStaffContentLayout.setVisibility(View.VISIBLE);
                    holder.detailDeliveryStaffNameTxt.setText("派件人：" + myViewList.get(position).get("deliveryStaffName").toString());
                    holder.detailDeliveryStaffPhoneTxt.setText("【" + myViewList.get(position).get("deliveryStaffPhone").toString() + "】");
                    // Tapping the staff phone passes the staff name and phone to
                    // MyFunctions().Call, subject to the same IsCanClick check as the company
                    // phone.
                    holder.detailDeliveryStaffPhoneTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(IsCanClick())
                                new MyFunctions().Call(UserOrderLogisticsActivity.this, myViewList.get(position).get("deliveryStaffName").toString(), myViewList.get(position).get("deliveryStaffPhone").toString());
                        }
                    });

                    if((boolean)myViewList.get(position).get("isCurrentStatus")){
                        holder.detailDeliveryStaffNameTxt.setTextColor(getResources().getColor(R.color.green));
                    }else
                        holder.detailDeliveryStaffNameTxt.setTextColor(getResources().getColor(R.color.black));

                }else if(detailType.equals("receive")) {

                    holder.detailRecipientNameTxt.setText("签收人：" + myViewList.get(position).get("recipientName").toString());
                    holder.detailRecipientNameTxt.setVisibility(View.VISIBLE);

                    // Recipient text follows the same rule as content: green for the current
                    // status, black otherwise.
                    if((boolean)myViewList.get(position).get("isCurrentStatus")){
                        holder.detailRecipientNameTxt.setTextColor(getResources().getColor(R.color.green));
                    }else
                        holder.detailRecipientNameTxt.setTextColor(getResources().getColor(R.color.black));

                }

            }


            // Divider rows need no binding; their inflated layout is returned as is.
            return convertView;
        }


    }


    //自定义ViewHolder
    private static class MyViewHolder{

        /**
         * Only the fields for the row's own layout are looked up; the others stay null, so each
         * field must be used only for its matching view type.
         */
        TextView infoOrderIdTxt;
        TextView infoLogisticsStatusTxt;
        LinearLayout infoExpandingLayout;
        TextView infoLogisticsOrderIdTxt;
        TextView infoLogisticsCompanyNameTxt;
        TextView infoLogisticsCompanyPhoneTxt;

        TextView detailContentTxt;
        LinearLayout detailDeliveryStaffContentLayout;
        TextView detailDeliveryStaffNameTxt;
        TextView detailDeliveryStaffPhoneTxt;
        TextView detailRecipientNameTxt;
        TextView detailDateTxt;

    }

}
