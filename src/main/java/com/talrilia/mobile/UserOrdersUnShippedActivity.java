/*
 * Shows a paged, pull-to-refresh list of unshipped orders and lets the user open an order or
 * cancel it. GetData picks the page and asks MyUserOrders for it. The reply arrives as a Message
 * on ClassHandler, which passes it to BindData. BindData appends the raw order maps to myDataList
 * and the flattened row maps to myViewList, and MyAdapter draws one row per map according to its
 * "viewType". FinishRequest hides whichever busy indicator is showing, and IsCanClick rejects taps
 * while either is visible. Cancelling goes through MyUserOrder on the same handler and then
 * reloads from page 1.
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

public class UserOrdersUnShippedActivity extends AppCompatActivity {

    /**
     * Receives the results of both the order-page requests and the cancel requests; Init creates
     * it before anything that sends a request.
     */
    private Handler myHandler;

    private PullToRefreshListView myPtrView;
    private BaseAdapter myAdapter;

    private MyUserOrders myUserOrders;
    /**
     * Page number for the next request, starting at 1. GetData advances or resets it, and it is
     * stepped back when a page comes back empty or fails, so a later pull-up asks for the same
     * page again.
     */
    private int myPagingFlagId = 1;

    /**
     * Raw order maps as returned by DataList. The code only checks whether this list is empty, to
     * decide whether a pull-up may advance the page and which empty message to show.
     */
    private List<Map<String, Object>> myDataList = new ArrayList<>();
    /**
     * One map per visible row, each with a "viewType" key; the adapter reads only this list, so it
     * must be changed together with notifyDataSetChanged.
     */
    private List<Map<String, Object>> myViewList = new ArrayList<>();

    private ProgressBar myProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_orders_unshipped);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; returning false keeps it hidden.
        getMenuInflater().inflate(R.menu.user_orders_unshipped, menu);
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

    @Override
    protected void onPause() {
        super.onPause();

        // Frees memory-cached images whenever the screen leaves the foreground.
        MyApplication myApplication = new MyApplication();
        myApplication.ClearImageLoaderMemoryCache();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //返回刷新标签
        if (resultCode == 300) {
            GetData("refresh");
        }
    }

    public void btnGoBack_click(View view) {
        finish();
    }

    private void Init() {
        // The handler and adapter must exist before the list view is wired and before the first
        // GetData call at the end.
        myHandler = new ClassHandler(this);
        myAdapter = new MyAdapter();
        myUserOrders = new MyUserOrders(this, myHandler, "unshipped");

        myPtrView = (PullToRefreshListView) findViewById(R.id.user$orders$unshipped_ptrview);
        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // The refreshable list puts its header at position 0, so list positions are one
                // ahead of myViewList; the header itself maps to -1 and is skipped.
                int nIndex = index - 1;
                // Only commodity rows open the order details, and only when no request is in
                // progress.
                if (nIndex >= 0 && IsCanClick() && myViewList.get(nIndex).get("viewType").toString().equals("commodity")) {
                    GoToOrderInfoPage(myViewList.get(nIndex).get("orderId").toString());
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

        MyPullToRefresh myPullToRefresh = new MyPullToRefresh();
        myPullToRefresh.Init(myPtrView);

        // Pauses image loading during scrolls and flings so that fast scrolling stays smooth.
        PauseOnScrollListener paListener = new PauseOnScrollListener(
                (new MyApplication()).ImageLoader(), true, true);
        myPtrView.getRefreshableView().setOnScrollListener(paListener);

        myProgressBar = (ProgressBar) findViewById(R.id.user$orders$unshipped_progressbar);

        GetData("init");
    }

    /**
     * Chooses the page, then requests it. A "load" with data already present advances the page,
     * for example 2 to 3, while any other type, or a load on an empty list, restarts at page 1.
     * Only "refresh" clears the rows first, so the new page 1 replaces the list instead of being
     * appended. "init" starts from empty lists anyway.
     */
    private void GetData(String type) {
        if (type.equals("load") && !myDataList.isEmpty()) {
            myPagingFlagId += 1;
        } else {
            myPagingFlagId = 1;
        }
        if (type.equals("refresh")) {
            myDataList.clear();
            myViewList.clear();
            myAdapter.notifyDataSetChanged();
        }

        // Shows the progress bar only when the pull indicator is not already showing, so a single
        // busy sign is visible.
        if (!myPtrView.isRefreshing()) {
            myProgressBar.setVisibility(View.VISIBLE);
        }

        myUserOrders.GetData(myPagingFlagId);
    }

    private void BindData(JSONObject jsonResult) {
        // Appends the new page to both lists. ViewList is called with false when there are no rows
        // yet and with true when the new rows follow existing ones.
        List<Map<String, Object>> nDataList = myUserOrders.DataList(jsonResult);
        if (!nDataList.isEmpty()) {
            for (Map<String, Object> nMap : nDataList) {
                myDataList.add(nMap);
            }
            if (myViewList.isEmpty()) {
                for (Map<String, Object> nMap : myUserOrders.ViewList(nDataList, false)) {
                    myViewList.add(nMap);
                }
            } else {
                for (Map<String, Object> nMap : myUserOrders.ViewList(nDataList, true)) {
                    myViewList.add(nMap);
                }
            }
            myAdapter.notifyDataSetChanged();

            FinishRequest("");
        } else {
            // An empty page undoes the advance made in GetData. For example, a pull-up that asked
            // for page 3 and got nothing resets the counter to 2, so the next pull-up asks for
            // page 3 again.
            if (myPagingFlagId > 1) {
                myPagingFlagId -= 1;
            }

            // The first message means nothing has been loaded at all; the second means earlier
            // pages are still shown but this one added nothing.
            if (myDataList.isEmpty()) {
                FinishRequest("暂无数据");
            } else {
                FinishRequest("暂无新数据");
            }
        }
    }

    /**
     * False while the pull indicator or the progress bar is visible; otherwise the answer comes
     * from MyValidate.IsCanShortClick.
     */
    private boolean IsCanClick() {
        if (!myPtrView.isRefreshing() && myProgressBar.getVisibility() != View.VISIBLE) {
            MyValidate myValidate = new MyValidate();
            return myValidate.IsCanShortClick();
        } else {
            return false;
        }
    }

    /**
     * Pass an empty string to close the busy indicators without showing a message.
     */
    private void FinishRequest(String errorMsg) {
        if (!errorMsg.equals("")) {
            MyMsg myMsg = new MyMsg();
            myMsg.ShowMessage(this, errorMsg, false);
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
        // Request code 0; whatever comes back is handled in onActivityResult by its result code.
        startActivityForResult(intent, 0);
    }

    /**
     * Holds the activity only weakly, so a reply that arrives late does not keep a closed screen
     * alive; such replies are dropped.
     */
    private static class ClassHandler extends Handler {
        WeakReference<UserOrdersUnShippedActivity> currentActivity;

        ClassHandler(UserOrdersUnShippedActivity activityObj) {
            currentActivity = new WeakReference<UserOrdersUnShippedActivity>(activityObj);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each reply carries "type" ("getOrders" or "closeOrder") and "msg", where "success"
            // marks success and anything else is error text.
            String requestType = msg.getData().getString("type");
            String requestResult = msg.getData().getString("msg");

            UserOrdersUnShippedActivity activity = currentActivity.get();
            if (activity == null) {
                return;
            }

            if (requestResult.equals("success")) {
                if (requestType.equals("getOrders")) {
                    // A successful page reply carries a SerializableMap under "extra", whose
                    // "result" entry is the JSON handed to BindData.
                    SerializableMap serializableMap = (SerializableMap) msg.getData().get("extra");
                    Map<String, Object> jsonMap = serializableMap.GetMap();
                    activity.BindData((JSONObject) jsonMap.get("result"));
                } else if (requestType.equals("closeOrder")) {
                    // After a cancel, the message is shown and the list is reloaded from page 1 so
                    // that the cancelled order drops out.
                    activity.FinishRequest("订单已取消");
                    activity.GetData("refresh");
                }
            } else {
                // A failed pull-up steps the page back just as an empty page does; the error text
                // is shown without its "err：" prefix.
                if (requestType.equals("getOrders") && activity.myPagingFlagId > 1) {
                    activity.myPagingFlagId -= 1;
                }
                activity.FinishRequest(requestResult.replace("err：", ""));
            }
        }
    }

    /**
     * A single holder class serves all five row kinds; only the fields of the kind that was
     * inflated are set, and the rest stay null.
     */
    private static class MyViewHolder {
        //titleView
        TextView titleOrderIdTxt;
        TextView titleOrderTypeTxt;

        //commodityView
        View commodityDividerView;
        MyImageView commodityIconImg;
        TextView commodityNameTxt;
        TextView commoditySpecificationTxt;
        TextView commodityPriceTxt;
        TextView commodityCountTxt;

        //infoView
        TextView infoAmountTxt;
        TextView infoTransportationCostTxt;

        //controlView
        Button controlCloseBtn;
    }

    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter {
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
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // Any viewType other than divider, title, commodity or info is drawn as a control row.
            String nType = myViewList.get(position).get("viewType").toString();
            return (nType.equals("divider")) ? ViewType_Divider : (nType.equals("title")) ? ViewType_Title
                    : (nType.equals("commodity")) ? ViewType_Commodity : (nType.equals("info")) ? ViewType_Info : ViewType_Control;
        }

        @Override
        public int getViewTypeCount() {
            //总共view类型数量
            return ViewType_Control + 1;
        }

        @Override
        public View getView(final int index, View rowView, ViewGroup parent) {
            MyViewHolder myViewHolder;

            // New rows are inflated only when no recycled view is offered. Because the type count
            // and getItemViewType are declared, a recycled view always has the same kind, so its
            // tagged holder has the right fields.
            if (rowView == null) {
                myViewHolder = new MyViewHolder();

                if (getItemViewType(index) == ViewType_Divider) {
                    //divider
                    rowView = LayoutInflater.from(UserOrdersUnShippedActivity.this).inflate(
                            R.layout.wstx_user_orders_item_divider, null);
                } else if (getItemViewType(index) == ViewType_Title) {
                    //title
                    rowView = LayoutInflater.from(UserOrdersUnShippedActivity.this).inflate(
                            R.layout.wstx_user_orders_item_title, null);

                    myViewHolder.titleOrderIdTxt = (TextView) rowView.findViewById(R.id.wstx_user$orders_item_title_order_id_txt);
                    myViewHolder.titleOrderTypeTxt = (TextView) rowView.findViewById(R.id.wstx_user$orders_item_title_order_type_txt);
                } else if (getItemViewType(index) == ViewType_Commodity) {
                    //commodity
                    rowView = LayoutInflater.from(UserOrdersUnShippedActivity.this).inflate(
                            R.layout.wstx_user_orders_item_commodity, null);

                    myViewHolder.commodityDividerView = rowView.findViewById(R.id.wstx_user$orders_item_commodity_divider_view);
                    myViewHolder.commodityIconImg = (MyImageView) rowView.findViewById(R.id.wstx_user$orders_item_commodity_icon_img);
                    myViewHolder.commodityNameTxt = (TextView) rowView.findViewById(R.id.wstx_user$orders_item_commodity_name_txt);
                    myViewHolder.commoditySpecificationTxt = (TextView) rowView.findViewById(R.id.wstx_user$orders_item_commodity_specification_txt);
                    myViewHolder.commodityPriceTxt = (TextView) rowView.findViewById(R.id.wstx_user$orders_item_commodity_price_txt);
                    myViewHolder.commodityCountTxt = (TextView) rowView.findViewById(R.id.wstx_user$orders_item_commodity_count_txt);
                } else if (getItemViewType(index) == ViewType_Info) {
                    //info
                    rowView = LayoutInflater.from(UserOrdersUnShippedActivity.this).inflate(
                            R.layout.wstx_user_orders_item_info, null);

                    myViewHolder.infoAmountTxt = (TextView) rowView.findViewById(R.id.wstx_user$orders_item_info_amount_txt);
                    myViewHolder.infoTransportationCostTxt = (TextView) rowView.findViewById(R.id.wstx_user$orders_item_info_transportationcost_txt);
                } else {
                    //control
                    rowView = LayoutInflater.from(UserOrdersUnShippedActivity.this).inflate(
                            R.layout.wstx_user_orders_item_control, null);

                    myViewHolder.controlCloseBtn = (Button) rowView.findViewById(R.id.wstx_user$orders_item_control_close_btn);
                }
                rowView.setTag(myViewHolder);
            } else {
                myViewHolder = (MyViewHolder) rowView.getTag();
            }

            // Binding runs on every call, whether the view is new or recycled; divider rows have
            // nothing to bind.
            if (getItemViewType(index) == ViewType_Title) {
                myViewHolder.titleOrderIdTxt.setText(myViewList.get(index).get("orderId").toString());
                myViewHolder.titleOrderTypeTxt.setText(myViewList.get(index).get("orderType").toString());
            } else if (getItemViewType(index) == ViewType_Commodity) {
                // "hasDivider" must hold a Boolean, since it is cast and unboxed here.
                if ((boolean) myViewList.get(index).get("hasDivider")) {
                    myViewHolder.commodityDividerView.setVisibility(View.VISIBLE);
                } else {
                    myViewHolder.commodityDividerView.setVisibility(View.GONE);
                }

                // The order id is read on every bind, so a recycled row's icon opens the order the
                // row shows now.
                final String orderId = myViewList.get(index).get("orderId").toString();
                myViewHolder.commodityIconImg.Init(myViewList.get(index).get("commodityIconUrl").toString(), -1, "small");
                myViewHolder.commodityIconImg.BindOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IsCanClick()) {
                            GoToOrderInfoPage(orderId);
                        }
                    }
                });
                myViewHolder.commodityIconImg.LoadImg();

                myViewHolder.commodityNameTxt.setText(myViewList.get(index).get("commodityName").toString());
                myViewHolder.commoditySpecificationTxt.setText(myViewList.get(index).get("commoditySpecification").toString());
                // Price and count are shown with a currency sign prefix and an "x" prefix; the
                // info row formats the total and shipping cost the same way.
                myViewHolder.commodityPriceTxt.setText("￥" + myViewList.get(index).get("commodityPrice").toString());
                myViewHolder.commodityCountTxt.setText("x" + myViewList.get(index).get("commodityCount").toString());
            } else if (getItemViewType(index) == ViewType_Info) {
                myViewHolder.infoAmountTxt.setText("￥" + myViewList.get(index).get("orderAmount").toString());
                myViewHolder.infoTransportationCostTxt.setText(
                        "（含运费￥" + myViewList.get(index).get("orderTransportationCost").toString() + "）");
            } else if (getItemViewType(index) == ViewType_Control) {
                // The cancel button is always shown, and its listener is replaced on each bind.
                myViewHolder.controlCloseBtn.setVisibility(View.VISIBLE);
                myViewHolder.controlCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (IsCanClick()) {
                            new AlertDialog.Builder(UserOrdersUnShippedActivity.this)
                                    .setTitle("取消订单")
                                    .setMessage("是否继续？")
                                    .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The progress bar is shown before the request so that
                                            // IsCanClick blocks further taps until the handler
                                            // calls FinishRequest.
                                            myProgressBar.setVisibility(View.VISIBLE);

                                            MyUserOrder myUserOrder = new MyUserOrder();
                                            myUserOrder.CloseOrder(UserOrdersUnShippedActivity.this, myHandler,
                                                    myViewList.get(index).get("orderId").toString());
                                        }
                                    })
                                    .setNegativeButton("取消", null)
                                    .create().show();
                        }
                    }
                });
            }

            return rowView;
        }
    }
}
