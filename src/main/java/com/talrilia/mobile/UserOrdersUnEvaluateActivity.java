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

/**
 * Lists the current user's orders of the "unevaluate" kind. Pull-down reloads from page 1 and
 * pull-up appends the next page. Rows lead to the order detail page or the evaluate page.
 */
public class UserOrdersUnEvaluateActivity extends AppCompatActivity
{
    private MyUserOrders myUserOrders;
    private PullToRefreshListView myPtrView;
    private BaseAdapter myAdapter;
    private Handler myHandler;
    private ProgressBar myProgressBar;
    /**
     * Page number of the most recent request. It starts at 1 and is stepped back when a page comes
     * back empty or fails, so the next pull-up asks for the same page again.
     */
    private int myPagingFlagId = 1;

    private List<Map<String, Object>> myDataList = new ArrayList<>();
    /**
     * Flattened display rows (divider, title, commodity, info, control), several per order. The
     * adapter and the click handlers index this list, not myDataList.
     */
    private List<Map<String, Object>> myViewList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_orders_unevaluate);

        //初始化参数
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; returning false keeps it from being shown.
        getMenuInflater().inflate(R.menu.user_orders_unevaluate, menu);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        //清除所有IMG内存缓存
        (new MyApplication()).ClearImageLoaderMemoryCache();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only result code 300 from a child page reloads the list. Any other result leaves it as
        // it is.
        if (resultCode == 300)
        {
            //刷新列表
            GetData("refresh");
        }
    }

    /**
     * 按钮“返回”点击
     * @param v View
     */
    public void btnGoBack_click(View v)
    {
        finish();
    }

    /**
     * 初始化
     */
    private void Init()
    {
        //初始化Handler
        myHandler = new ClassHandler(this);

        //初始化myAdapter
        myAdapter = new MyAdapter();

        //初始化myUserOrders
        myUserOrders = new MyUserOrders(this, myHandler, "unevaluate");

        //初始化myPtrView
        myPtrView = (PullToRefreshListView)findViewById(R.id.user$orders$unevaluate_ptrview);
        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions from the refreshable list are one ahead of myViewList. Position 0 maps
                // to -1 and is ignored.
                int nPosition = position - 1;
                if (nPosition >= 0)
                {
                    if (IsCanClick() &&
                        myViewList.get(nPosition).get("viewType").toString().equals("commodity"))
                    {
                        //跳转到订单详情页面
                        GoToOrderInfoPage(myViewList.get(nPosition).get("orderId").toString());
                    }
                }
            }
        });
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                //下拉刷新
                GetData("refresh");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                //上拉加载更多
                GetData("load");
            }
        });
        (new MyPullToRefresh()).Init(myPtrView);
        // Image loading is paused while the list scrolls and while it flings, then resumed when it
        // stops.
        myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener((new MyApplication()).ImageLoader(), true, true));

        //初始化myProgressBar
        myProgressBar = (ProgressBar)findViewById(R.id.user$orders$unevaluate_progressbar);

        //获取数据
        GetData("init");
    }

    /**
     * 获取数据
     * @param type String（init：初始化；load：加载；refresh：刷新）
     */
    private void GetData(String type)
    {
        // Only a load with data already shown advances the page. With pages 1 and 2 loaded, a load
        // asks for 3. A load on an empty list, a refresh or init all restart at 1.
        if (type.equals("load") && (!myDataList.isEmpty()))
        {
            myPagingFlagId = myPagingFlagId + 1;
        }
        else
        {
            myPagingFlagId = 1;
        }

        // Only a refresh clears the lists before the request. Init relies on them starting empty.
        // A load keeps them so the new page is appended.
        if (type.equals("refresh"))
        {
            //清空列表
            myDataList.clear();
            myViewList.clear();
            myAdapter.notifyDataSetChanged();
        }

        // The progress bar is shown only when the pull-to-refresh header is not already spinning.
        // While it is visible, IsCanClick blocks row and button clicks.
        if (!myPtrView.isRefreshing())
        {
            myProgressBar.setVisibility(View.VISIBLE);
        }

        //获取数据
        myUserOrders.GetData(myPagingFlagId);
    }

    /**
     * 绑定数据
     * @param jsonData JSONObject
     */
    private void BindData(JSONObject jsonData)
    {
        // Appends the returned page to both lists. The page counter is kept only if the page had
        // rows.
        List<Map<String, Object>> nDataList = myUserOrders.DataList(jsonData);

        if (!nDataList.isEmpty())
        {
            for (Map<String, Object> dataMap : nDataList)
            {
                myDataList.add(dataMap);
            }

            // ViewList is called with false only for the first batch of rows and with true for
            // every later batch appended to existing rows.
            if (myViewList.isEmpty())
            {
                List<Map<String, Object>> viewList = myUserOrders.ViewList(nDataList, false);
                for (Map<String, Object> viewMap : viewList)
                {
                    myViewList.add(viewMap);
                }
            }
            else
            {
                List<Map<String, Object>> viewList = myUserOrders.ViewList(nDataList, true);
                for (Map<String, Object> viewMap : viewList)
                {
                    myViewList.add(viewMap);
                }
            }
            myAdapter.notifyDataSetChanged();

            //完成请求数据动作
            FinishRequest("");
        }
        else
        {
            // An empty page rolls the counter back. If page 3 is empty, it returns to 2, so the
            // next pull-up requests 3 again.
            if (myPagingFlagId > 1)
            {
                myPagingFlagId = myPagingFlagId - 1;
            }

            //完成请求数据动作
            if (myDataList.isEmpty())
            {
                FinishRequest("暂无数据");
            }
            else
            {
                FinishRequest("暂无新数据");
            }
        }
    }

    /**
     * 判断是否可以执行单击事件
     * @return boolean
     */
    private boolean IsCanClick()
    {
        // Clicks are refused while any request is pending, either a pull refresh or the progress
        // bar. MyValidate also has to allow a short click.
        return (!myPtrView.isRefreshing()
                &&
                myProgressBar.getVisibility() != View.VISIBLE
                &&
                (new MyValidate()).IsCanShortClick());
    }

    /**
     * 完成请求数据动作
     * @param msg String
     */
    private void FinishRequest(String msg)
    {
        //显示消息框
        if (!msg.equals(""))
        {
            (new MyMsg()).ShowMessage(this, msg, false);
        }

        //完成下拉刷新动作
        if (myPtrView.isRefreshing())
        {
            myPtrView.onRefreshComplete();
        }

        //隐藏进度圈
        if (myProgressBar.getVisibility() == View.VISIBLE)
        {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 跳转到订单详情页面
     * @param orderId String
     */
    private void GoToOrderInfoPage(String orderId)
    {
        // The page is started for a result so that a returning result code 300 reaches
        // onActivityResult and refreshes the list.
        Intent intent = new Intent(this, UserOrderInfoActivity.class);
        intent.putExtra("orderId", orderId);
        startActivityForResult(intent, 0);
    }

    /**
     * The activity is held through a WeakReference, so pending messages do not keep a finished
     * activity alive.
     */
    private static class ClassHandler extends Handler
    {
        WeakReference<UserOrdersUnEvaluateActivity> currentActivity;

        ClassHandler(UserOrdersUnEvaluateActivity activity)
        {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message)
        {
            if (currentActivity.get() == null) return;
            // Messages come from MyUserOrders. Only type "getOrders" is handled, with msg
            // "success" or an error text.
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");

            if (type.equals("getOrders"))
            {
                //得到订单列表成功
                if (msg.equals("success"))
                {
                    //获取resultJson
                    SerializableMap extra = (SerializableMap)message.getData().get("extra");
                    // On success the parsed response is carried under "result" inside the
                    // SerializableMap stored as "extra".
                    JSONObject resultJson = (JSONObject) extra.GetMap().get("result");

                    //绑定订单数据
                    currentActivity.get().BindData(resultJson);
                }
                //得到订单列表失败
                else
                {
                    // A failed request rolls the page counter back, as an empty page does, so the
                    // same page is retried.
                    if (currentActivity.get().myPagingFlagId > 1)
                    {
                        currentActivity.get().myPagingFlagId = currentActivity.get().myPagingFlagId - 1;
                    }

                    //完成请求数据动作
                    currentActivity.get().FinishRequest(msg.replace("err："    ,""));
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter
    {
        /**
         * These ids must stay within 0 to getViewTypeCount() - 1, which BaseAdapter requires.
         */
        private int ViewType_Divider = 0;
        private int ViewType_Title = 1;
        private int ViewType_Commodity = 2;
        private int ViewType_Info = 3;
        private int ViewType_Control = 4;

        @Override
        public int getCount()
        {
            return myViewList.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself, not the row map.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Any viewType string not matched below is drawn as a control row.
            String viewType = myViewList.get(position).get("viewType").toString();

            int viewTypeNumber = ViewType_Commodity;
            if (viewType.equals("divider"))
            {
                viewTypeNumber = ViewType_Divider;
            }
            else if (viewType.equals("title"))
            {
                viewTypeNumber = ViewType_Title;
            }
            else if (viewType.equals("commodity"))
            {
                viewTypeNumber = ViewType_Commodity;
            }
            else if (viewType.equals("info"))
            {
                viewTypeNumber = ViewType_Info;
            }
            else
            {
                viewTypeNumber = ViewType_Control;
            }

            return viewTypeNumber;
        }

        @Override
        public int getViewTypeCount()
        {
            // Must equal the number of distinct ids above (0 to 4). A smaller value breaks view
            // recycling.
            return 5;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            MyViewHolder holder = null;

            if (convertView == null)
            {
                //实例化ViewHolder
                holder = new MyViewHolder();

                // Only the holder fields for this row's type are filled. A recycled convertView
                // always comes from a row of the same type, so the fields read below are the ones
                // set here.
                if (getItemViewType(position) == ViewType_Divider)
                {
                    convertView = LayoutInflater.from(UserOrdersUnEvaluateActivity.this).inflate(R.layout.wstx_user_orders_item_divider, null);
                }
                else if (getItemViewType(position) == ViewType_Title)
                {
                    convertView = LayoutInflater.from(UserOrdersUnEvaluateActivity.this).inflate(R.layout.wstx_user_orders_item_title, null);

                    //实例化视图控件列表
                    holder.titleOrderIdTxt = (TextView)convertView.findViewById(R.id.wstx_user$orders_item_title_order_id_txt);
                    holder.titleOrderTypeTxt = (TextView)convertView.findViewById(R.id.wstx_user$orders_item_title_order_type_txt);
                }
                else if (getItemViewType(position) == ViewType_Commodity)
                {
                    convertView = LayoutInflater.from(UserOrdersUnEvaluateActivity.this).inflate(R.layout.wstx_user_orders_item_commodity, null);

                    //实例化视图控件列表
                    holder.commodityDividerView = convertView.findViewById(R.id.wstx_user$orders_item_commodity_divider_view);
                    holder.commodityIconImg = (MyImageView)convertView.findViewById(R.id.wstx_user$orders_item_commodity_icon_img);
                    holder.commodityNameTxt = (TextView)convertView.findViewById(R.id.wstx_user$orders_item_commodity_name_txt);
                    holder.commoditySpecificationTxt = (TextView)convertView.findViewById(R.id.wstx_user$orders_item_commodity_specification_txt);
                    holder.commodityPriceTxt = (TextView)convertView.findViewById(R.id.wstx_user$orders_item_commodity_price_txt);
                    holder.commodityCountTxt = (TextView)convertView.findViewById(R.id.wstx_user$orders_item_commodity_count_txt);
                }
                else if (getItemViewType(position) == ViewType_Info)
                {
                    convertView = LayoutInflater.from(UserOrdersUnEvaluateActivity.this).inflate(R.layout.wstx_user_orders_item_info, null);

                    //实例化视图控件列表
                    holder.infoAmountTxt = (TextView)convertView.findViewById(R.id.wstx_user$orders_item_info_amount_txt);
                    holder.infoTransportationCostTxt = (TextView)convertView.findViewById(R.id.wstx_user$orders_item_info_transportationcost_txt);
                }
                else
                {
                    convertView = LayoutInflater.from(UserOrdersUnEvaluateActivity.this).inflate(R.layout.wstx_user_orders_item_control, null);

                    //实例化视图控件列表
                    holder.controlUnEvaluateBtn = (Button)convertView.findViewById(R.id.wstx_user$orders_item_control_unevaluate_btn);
                }

                convertView.setTag(holder);
            }
            else
            {
                //从标签中获取ViewHolder
                holder = (MyViewHolder)convertView.getTag();
            }

            if (getItemViewType(position) == ViewType_Title)
            {
                holder.titleOrderIdTxt.setText(myViewList.get(position).get("orderId").toString());
                holder.titleOrderTypeTxt.setText(myViewList.get(position).get("orderType").toString());
            }
            else if (getItemViewType(position) == ViewType_Commodity)
            {
                // "hasDivider" must be stored as a Boolean. Any other type fails this cast.
                if ((Boolean)myViewList.get(position).get("hasDivider"))
                {
                    holder.commodityDividerView.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.commodityDividerView.setVisibility(View.GONE);
                }

                //订单ID
                final String orderId = myViewList.get(position).get("orderId").toString();

                //commodityIconImg
                holder.commodityIconImg.Init(myViewList.get(position).get("commodityIconUrl").toString(), -1, "small");
                holder.commodityIconImg.BindOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (IsCanClick())
                        {
                            //跳转到订单详情页面
                            GoToOrderInfoPage(orderId);
                        }
                    }
                });
                holder.commodityIconImg.LoadImg();

                //commodityNameTxt
                holder.commodityNameTxt.setText(myViewList.get(position).get("commodityName").toString());

                //commoditySpecificationTxt
                holder.commoditySpecificationTxt.setText(myViewList.get(position).get("commoditySpecification").toString());

                //commodityPriceTxt
                holder.commodityPriceTxt.setText("￥" + myViewList.get(position).get("commodityPrice").toString());

                //commodityCountTxt
                holder.commodityCountTxt.setText("x" + myViewList.get(position).get("commodityCount").toString());
            }
            else if (getItemViewType(position) == ViewType_Info)
            {
                //infoAmountTxt
                holder.infoAmountTxt.setText("￥" + myViewList.get(position).get("orderAmount").toString());

                //infoTransportationCostTxt
                holder.infoTransportationCostTxt.setText("（含运费￥" + myViewList.get(position).get("orderTransportationCost").toString() + "）");
            }
            else if (getItemViewType(position) == ViewType_Control)
            {
                //controlUnEvaluateBtn
                holder.controlUnEvaluateBtn.setVisibility(View.VISIBLE);
                // The listener reads myViewList at click time using this row's position. The
                // evaluate page is opened for the "unevaluate" kind.
                holder.controlUnEvaluateBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (IsCanClick())
                        {
                            //跳转到评价页面
                            (new MyUserOrder()).GoToEvaluatePage(UserOrdersUnEvaluateActivity.this, myViewList.get(position).get("orderId").toString(), "unevaluate");
                        }
                    }
                });
            }

            return convertView;
        }
    }

    private static class MyViewHolder
    {
        /**
         * 标题控件列表
         */
        TextView titleOrderIdTxt;
        TextView titleOrderTypeTxt;

        /**
         * 商品控件列表
         */
        View commodityDividerView;
        MyImageView commodityIconImg;
        TextView commodityNameTxt;
        TextView commoditySpecificationTxt;
        TextView commodityPriceTxt;
        TextView commodityCountTxt;

        /**
         * 信息控件列表
         */
        TextView infoAmountTxt;
        TextView infoTransportationCostTxt;

        /**
         * 控制控件
         */
        Button controlUnEvaluateBtn;
    }
}
