/*
 * Shows the signed-in user's pending orders in a pull-to-refresh list that pages through results
 * from MyUserOrders. GetData picks the page number and starts a request, and the reply comes back
 * as a Handler message to ClassHandler. ClassHandler passes successful order data to BindData and
 * sends errors and cancel results to FinishRequest. BindData adds the raw orders to myDataList and
 * the flattened row maps to myViewList, and MyAdapter draws those rows as divider, title,
 * commodity, info or control views. Control rows can cancel an order through
 * MyUserOrder.CloseOrder, whose reply also reaches ClassHandler and triggers a full refresh, or
 * can open the payment page.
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

@SuppressWarnings("unchecked")
public class UserOrdersPendingActivity extends AppCompatActivity {

    /**
     * ClassHandler instance handed to MyUserOrders and to MyUserOrder.CloseOrder so that both
     * kinds of reply, "getOrders" and "closeOrder", are handled on this screen.
     */
    private Handler myHandler;
    private BaseAdapter myAdapter;
    private MyUserOrders myUserOrders;
    private PullToRefreshListView myPtrView;
    private ProgressBar myProgressBar;
    /**
     * 1-based page number of the latest request. GetData raises it for "load" and resets it
     * otherwise. BindData and ClassHandler step it back when a page comes back empty or fails, so
     * the next pull-up asks for the same page again.
     */
    private int myPagingFlagId = 1;
    /**
     * Raw order maps collected across pages; whether it is empty decides if "load" moves to the
     * next page and which empty-result message is shown.
     */
    private List<Map<String, Object>> myDataList = new ArrayList<Map<String, Object>>();
    /**
     * Flattened rows, several per order, each with a "viewType" key; the adapter indexes this list
     * directly by position.
     */
    private List<Map<String, Object>> myViewList = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_orders_pending);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_orders_pending, menu);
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
    protected void onPause(){
        super.onPause();
        // Frees image-loader memory whenever the screen leaves the foreground.
        new MyApplication().ClearImageLoaderMemoryCache();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 300 from a started activity is the signal to reload from page 1 with cleared
        // lists.
        if (resultCode == 300){
            GetData("refresh");
        }
    }

    public void btnGoBack_click(View view){
        this.finish();
    }

    //初始化
    private void Init(){
        myHandler = new ClassHandler(this);
        myAdapter = new MyAdapter();
        myUserOrders = new MyUserOrders(this,myHandler,"pending");

        myPtrView = (PullToRefreshListView) findViewById(R.id.user$orders$pending_ptrview);
        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list reports positions that include one leading header row,
                // so one is subtracted to index myViewList and position 0 is ignored.
                int nPosition = position - 1;
                if (nPosition >= 0){
                    if (IsCanClick()){
                        // Only commodity rows open the order detail; title, info, divider and
                        // control rows ignore item clicks.
                        if (myViewList.get(nPosition).get("viewType").toString().equals("commodity")){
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
        // With both flags true, image loading pauses while the list is being scrolled and while it
        // is flinging.
        myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(),true,true));
        myProgressBar = (ProgressBar) findViewById(R.id.user$orders$pending_progressbar);

        // The first load uses "init", which resets the page to 1 without clearing; the lists are
        // still empty here.
        GetData("init");
    }

    //获取数据
    private void GetData(String Type){
        // Example: "load" with 20 orders already on page 2 requests page 3; "load" with an empty
        // list, "init" and "refresh" all request page 1.
        if (Type.equals("load") && !myDataList.isEmpty()){
            myPagingFlagId ++;
        }else{
            myPagingFlagId = 1;
        }
        // Both lists are cleared and the adapter notified before the request, so stale rows
        // disappear at once and the adapter never indexes removed positions.
        if (Type.equals("refresh")){
            myDataList.clear();
            myViewList.clear();
            myAdapter.notifyDataSetChanged();
        }
        // The progress bar is shown only when the pull gesture isn't already showing its own
        // indicator; IsCanClick also treats a visible bar as a request in progress.
        if (!myPtrView.isRefreshing()){
            myProgressBar.setVisibility(View.VISIBLE);
        }
        // The result arrives later on myHandler, not as a return value.
        myUserOrders.GetData(myPagingFlagId);
    }

    //绑定数据
    private void BindData(JSONObject JsonData){
        // MyUserOrders turns the JSON reply into one map per order; an empty list means this page
        // had no orders.
        List<Map<String,Object>> nDataList = myUserOrders.DataList(JsonData);
        if(!nDataList.isEmpty()){
            for (Map<String,Object> nMap : nDataList){
                myDataList.add(nMap);
            }
            // ViewList gets false for the first batch and true when rows already exist, so an
            // appended page can be flattened differently from the first one.
            if (myViewList.isEmpty()){
                for (Map<String,Object> nMap : myUserOrders.ViewList(nDataList,false)){
                    myViewList.add(nMap);
                }
            }else{
                for (Map<String,Object> nMap : myUserOrders.ViewList(nDataList,true)){
                    myViewList.add(nMap);
                }
            }
            myAdapter.notifyDataSetChanged();
            FinishRequest("");
        }else{
            // Undo the increment made by GetData, e.g. page 3 came back empty, so the counter
            // returns to 2 and the next pull-up requests page 3 again.
            if (myPagingFlagId > 1){
                myPagingFlagId --;
            }
            // No orders at all gets one message, and an empty extra page after existing data gets
            // another.
            if (myDataList.isEmpty()){
                FinishRequest("暂无数据");
            }else{
                FinishRequest("暂无新数据");
            }
        }
    }

    //判断当前是否可以点击
    private boolean IsCanClick(){
        // Taps are refused while either loading indicator is active; otherwise MyValidate decides,
        // throttling rapid repeated taps.
        if (!myPtrView.isRefreshing() && myProgressBar.getVisibility() != View.VISIBLE){
            return new MyValidate().IsCanShortClick();
        }else{
            return false;
        }
    }

    //完成请求
    private void FinishRequest(String Message){
        // An empty string means finish quietly; any other text is shown to the user.
        if (!Message.equals("")){
            new MyMsg().ShowMessage(this,Message,false);
        }
        if (myPtrView.isRefreshing()){
            myPtrView.onRefreshComplete();
        }
        if (myProgressBar.getVisibility() == View.VISIBLE){
            myProgressBar.setVisibility(View.GONE);
        }
    }

    //跳转至订单详情页
    private void GoToOrderInfoPage(String OrderId){
        Intent intent = new Intent(this,UserOrderInfoActivity.class);
        intent.putExtra("orderId",OrderId);
        // Request code 0 is not checked; only the result code matters in onActivityResult.
        this.startActivityForResult(intent,0);
    }


    //## ClassHandler start ############################################
    private static class ClassHandler extends Handler {
        /**
         * Holds the activity weakly so queued messages do not keep a finished screen alive;
         * handleMessage checks it first and drops messages once it is gone.
         */
        WeakReference<UserOrdersPendingActivity> currentActivity;

        ClassHandler(UserOrdersPendingActivity activity) {
            currentActivity = new WeakReference<UserOrdersPendingActivity>(activity);
        }

        public void handleMessage(Message message) {
            //页面已销毁时忽略回调
            if (currentActivity.get() == null){
                return;
            }
            // Replies carry a "type" naming the request, a "msg" that is "success" or error text,
            // and for orders an "extra" SerializableMap whose "result" entry is the JSON reply.
            String Type = message.getData().getString("type");
            String Msg = message.getData().getString("msg");
            // Any msg other than "success" counts as an error and is shown with its "err：" prefix
            // removed.
            if (Msg.equals("success")){
                if (Type.equals("getOrders")){
                    Map<String,Object> tempMap = ((SerializableMap)message.getData().get("extra")).GetMap();
                    currentActivity.get().BindData((JSONObject)tempMap.get("result"));
                }else if (Type.equals("closeOrder")){
                    // After a successful cancel, the message is shown and the list reloads from
                    // page 1 so the cancelled order drops out.
                    currentActivity.get().FinishRequest("订单已取消");
                    currentActivity.get().GetData("refresh");
                }
            }else{
                // A failed page load rolls the page counter back the same way an empty page does;
                // failures of other request types leave it unchanged.
                if (Type.equals("getOrders") && currentActivity.get().myPagingFlagId > 1){
                    currentActivity.get().myPagingFlagId = currentActivity.get().myPagingFlagId - 1;
                }
                currentActivity.get().FinishRequest(Msg.replace("err：",""));
            }

        }
    }
    //## ClassHandler end ##############################################

    //## MyAdapter start ###############################################
    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter {
        /**
         * Type codes 0 to 4 must stay below getViewTypeCount, since Android requires view types in
         * the range [0, count).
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

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the row map; callers here read myViewList
            // directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            String nViewType = myViewList.get(position).get("viewType").toString();
            // Any viewType other than divider, title, commodity or info is drawn as a control row.
            return (nViewType.equals("divider") ? ViewType_Divider : nViewType.equals("title") ? ViewType_Title : nViewType.equals("commodity") ? ViewType_Commodity : nViewType.equals("info") ? ViewType_Info : ViewType_Control);
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MyViewHolder tempViewHolder = null;
            // A holder is built only when a layout is inflated, and only the views of that row
            // type are looked up; recycled views are reused by the list for rows of the same type,
            // so the tag's holder matches.
            if (convertView == null){
                tempViewHolder = new MyViewHolder();
                if (getItemViewType(position) == ViewType_Divider){
                    // Divider rows have no bound data, so their holder stays empty.
                    convertView = LayoutInflater.from(UserOrdersPendingActivity.this).inflate(R.layout.wstx_user_orders_item_divider,null);
                }else if (getItemViewType(position) == ViewType_Title){
                    convertView = LayoutInflater.from(UserOrdersPendingActivity.this).inflate(R.layout.wstx_user_orders_item_title,null);
                    tempViewHolder.titleOrderIdTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_title_order_id_txt);
                    tempViewHolder.titleOrderTypeTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_title_order_type_txt);
                }else if (getItemViewType(position) == ViewType_Commodity){
                    convertView = LayoutInflater.from(UserOrdersPendingActivity.this).inflate(R.layout.wstx_user_orders_item_commodity,null);
                    tempViewHolder.commodityDividerView = convertView.findViewById(R.id.wstx_user$orders_item_commodity_divider_view);
                    tempViewHolder.commodityIconImg = (MyImageView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_icon_img);
                    tempViewHolder.commodityNameTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_name_txt);
                    tempViewHolder.commoditySpecificationTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_specification_txt);
                    tempViewHolder.commodityPriceTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_price_txt);
                    tempViewHolder.commodityCountTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_commodity_count_txt);
                }else if (getItemViewType(position) == ViewType_Info){
                    convertView = LayoutInflater.from(UserOrdersPendingActivity.this).inflate(R.layout.wstx_user_orders_item_info,null);
                    tempViewHolder.infoAmountTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_info_amount_txt);
                    tempViewHolder.infoTransportationCostTxt = (TextView) convertView.findViewById(R.id.wstx_user$orders_item_info_transportationcost_txt);
                }else{
                    convertView = LayoutInflater.from(UserOrdersPendingActivity.this).inflate(R.layout.wstx_user_orders_item_control,null);
                    tempViewHolder.controlCloseBtn = (Button)convertView.findViewById(R.id.wstx_user$orders_item_control_close_btn);
                    tempViewHolder.controlPaymentBtn = (Button)convertView.findViewById(R.id.wstx_user$orders_item_control_payment_btn);
                }
                convertView.setTag(tempViewHolder);
            }else{
                tempViewHolder = (MyViewHolder)convertView.getTag();
            }

            //填充数据
            if (getItemViewType(position) == ViewType_Title){
                tempViewHolder.titleOrderIdTxt.setText(myViewList.get(position).get("orderId").toString());
                tempViewHolder.titleOrderTypeTxt.setText(myViewList.get(position).get("orderType").toString());
            }else if (getItemViewType(position) == ViewType_Commodity){
                // "hasDivider" must hold a Boolean; the cast unboxes it and shows or hides the
                // separator above this commodity.
                if ((boolean)myViewList.get(position).get("hasDivider")){
                    tempViewHolder.commodityDividerView.setVisibility(View.VISIBLE);
                }else{
                    tempViewHolder.commodityDividerView.setVisibility(View.GONE);
                }

                // Kept in a final local so the icon's click listener opens the order of the row it
                // was bound to.
                final String orderId = myViewList.get(position).get("orderId").toString();

                tempViewHolder.commodityIconImg.Init(myViewList.get(position).get("commodityIconUrl").toString(),-1,"small");
                tempViewHolder.commodityIconImg.BindOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IsCanClick()){
                            GoToOrderInfoPage(orderId);
                        }
                    }
                });
                // The image source and click listener are set before loading starts.
                tempViewHolder.commodityIconImg.LoadImg();

                tempViewHolder.commodityNameTxt.setText(myViewList.get(position).get("commodityName").toString());
                tempViewHolder.commoditySpecificationTxt.setText(myViewList.get(position).get("commoditySpecification").toString());
                // Price and amount strings come preformatted from the row map; only the currency
                // sign and the quantity prefix "x" are added here.
                tempViewHolder.commodityPriceTxt.setText("￥" + myViewList.get(position).get("commodityPrice").toString());
                tempViewHolder.commodityCountTxt.setText("x" + myViewList.get(position).get("commodityCount").toString());
            }else if (getItemViewType(position) == ViewType_Info){
                tempViewHolder.infoAmountTxt.setText("￥" + myViewList.get(position).get("orderAmount").toString());
                tempViewHolder.infoTransportationCostTxt.setText("（含运费￥" + myViewList.get(position).get("orderTransportationCost").toString() + "）");
            }else if (getItemViewType(position) == ViewType_Control){
                // Both buttons are made visible and get new listeners on every bind, because a
                // recycled control view still holds the previous row's listeners.
                tempViewHolder.controlCloseBtn.setVisibility(View.VISIBLE);
                tempViewHolder.controlCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IsCanClick()){
                            // The cancel is confirmed in a dialog first. Confirming shows the
                            // progress bar, so IsCanClick blocks further taps until FinishRequest
                            // hides it, and the reply arrives as a "closeOrder" message.
                            new AlertDialog.Builder(UserOrdersPendingActivity.this)
                                    .setTitle("取消订单")
                                    .setMessage("是否继续？")
                                    .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            myProgressBar.setVisibility(View.VISIBLE);
                                            new MyUserOrder().CloseOrder(UserOrdersPendingActivity.this,myHandler,myViewList.get(position).get("orderId").toString());
                                        }
                                    })
                                    .setNegativeButton("取消",null)
                                    .create().show();
                        }
                    }
                });
                tempViewHolder.controlPaymentBtn.setVisibility(View.VISIBLE);
                tempViewHolder.controlPaymentBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IsCanClick()){
                            // The "userOrders" argument tells the payment flow which screen it was
                            // started from.
                            new MyUserOrder().GoToPaymentPage(UserOrdersPendingActivity.this,"userOrders",myViewList.get(position).get("orderId").toString());
                        }
                    }
                });
            }

            return convertView;
        }
    }
    //## MyAdapter end #################################################

    //## MyViewHolder start ############################################
    private static class MyViewHolder {
        /**
         * Fields are grouped by row type, and only the group that matches the inflated layout is
         * filled; the rest stay null.
         */
        TextView titleOrderIdTxt;
        TextView titleOrderTypeTxt;

        View commodityDividerView;
        MyImageView commodityIconImg;
        TextView commodityNameTxt;
        TextView commoditySpecificationTxt;
        TextView commodityPriceTxt;
        TextView commodityCountTxt;

        TextView infoAmountTxt;
        TextView infoTransportationCostTxt;

        Button controlCloseBtn;
        Button controlPaymentBtn;
    }
    //## MyViewHolder end ##############################################
}
