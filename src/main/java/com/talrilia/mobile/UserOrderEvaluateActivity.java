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
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.store.MyStore;
import com.talrilia.user.MyUser;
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

public class UserOrderEvaluateActivity extends AppCompatActivity {
    private Handler myHandler;

    private PullToRefreshListView myPtrView;
    private ProgressBar myProgressBar;
    private BaseAdapter myAdapter;
    private int myUnEvaluatePosition;
    private int myEvaluatedCount = 0;
    private String myOrderId;
    private List<Map<String, Object>> myCommodityList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order_evaluate);

        Init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_order_evaluate, menu);
        // Returning false keeps the inflated menu from being displayed.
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
    protected void onPause() {
        super.onPause();

        // Image memory is released whenever the screen leaves the foreground.
        MyApplication myApplication = new MyApplication();
        myApplication.ClearImageLoaderMemoryCache();
    }

    /**
     * 回调函数
     *
     * @param requestCode 请求Code
     * @param resultCode  返回Code
     * @param data        Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 200 from the evaluation screen counts one more commodity as evaluated.
        // The request code is not checked, so any screen started for a result that returns 200 is
        // counted. The counter also includes commodities already evaluated at load. For example,
        // with 3 commodities of which 1 was already evaluated, the count starts at 1, and the
        // second successful return makes it 3.
        if (resultCode == 200) {
            myEvaluatedCount++;

            // The list stays open while some commodity is still unevaluated. Once every commodity
            // is evaluated, the caller gets 300 and this screen closes.
            if (myEvaluatedCount != myCommodityList.size()) {
                // myUnEvaluatePosition is set when the unevaluate button is tapped, so this marks
                // the row that was opened. The adapter then shows its evaluated button.
                myCommodityList.get(myUnEvaluatePosition).put("isEvaluated", true);
                myAdapter.notifyDataSetChanged();
            } else {
                setResult(300);
                finish();
            }
        }
    }

    /**
     * 返回按钮Click事件
     *
     * @param v View
     */
    public void btnGoBack_click(View v) {
        finish();
    }


    /**
     * 初始化
     */
    private void Init() {
        Intent intent = getIntent();
        myOrderId = intent.getStringExtra("orderId");

        myHandler = new ClassHandler(this);
        myAdapter = new MyAdapter();

        myPtrView = (PullToRefreshListView) findViewById(R.id.user$order$evaluate_ptrview);
        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                GetData();
            }
        });
        MyPullToRefresh myPullToRefresh = new MyPullToRefresh();
        myPullToRefresh.Init(myPtrView);

        // Image loading pauses while the list is being scrolled or flung.
        myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));

        myProgressBar = (ProgressBar) findViewById(R.id.user$order$evaluate_progressbar);

        GetData();
    }

    /**
     * 获取用户订单商品评价数据
     */
    private void GetData() {
        // A pull already shows its own indicator, so the progress bar is used only for loads not
        // started by a pull.
        if (!myPtrView.isRefreshing()) {
            myProgressBar.setVisibility(View.VISIBLE);
        }

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            jsonRequest.put("orderId", myOrderId);

            MyNetWork myNetWork = new MyNetWork();
            myNetWork.SendRequest(this, myHandler, "getData", "user", "GetUserOrderEvaluate", jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 数据绑定
     *
     * @param jsonData JSONObject
     */
    private void BindData(JSONObject jsonData) {
        // After the first successful load, pull-to-refresh is switched off. BindData appends to
        // myCommodityList and adds to myEvaluatedCount without resetting either, so a second load
        // would duplicate rows and inflate the count. The handler switches pull back on only when
        // a load fails, so the user can retry.
        if (myPtrView.getMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            myPtrView.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        // A bad field stops the loop, but rows added before it are kept. The adapter is still
        // notified and the loading state is still cleared.
        try {
            JSONArray jsonCommodities = jsonData.getJSONArray("commodities");

            for (int i = 0; i < jsonCommodities.length(); i++) {
                boolean isEvaluated = jsonCommodities.getJSONObject(i).getBoolean("isEvaluated");

                Map<String, Object> commodityMap = new HashMap<>();
                commodityMap.put("id", jsonCommodities.getJSONObject(i).getString("commodityId"));
                commodityMap.put("iconUrl", jsonCommodities.getJSONObject(i).getString("commodityIconUrl"));
                commodityMap.put("name", jsonCommodities.getJSONObject(i).getString("commodityName"));
                commodityMap.put("specification", jsonCommodities.getJSONObject(i).getString("commoditySpecification"));
                commodityMap.put("isEvaluated", isEvaluated);

                if (isEvaluated) {
                    myEvaluatedCount++;
                }

                myCommodityList.add(commodityMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        myAdapter.notifyDataSetChanged();

        // An empty message ends the loading state without showing anything.
        FinishRequest("");
    }

    /**
     * 当前是否可以操作
     */
    private boolean IsCanClick() {
        // Taps are ignored while a load is in progress, whether shown by the pull indicator or the
        // progress bar. Otherwise the short-click check limits repeated taps.
        if (myPtrView.isRefreshing() || (myProgressBar.getVisibility() == View.VISIBLE)) {
            return false;
        } else {
            MyValidate myValidate = new MyValidate();
            return myValidate.IsCanShortClick();
        }
    }

    /**
     * 完成Request
     *
     * @param msg String
     */
    private void FinishRequest(String msg) {
        // An empty message means success, and no message is shown.
        if (!msg.equals("")) {
            MyMsg myMsg = new MyMsg();
            myMsg.ShowMessage(this, msg, false);
        }

        if (myPtrView.isRefreshing()) {
            myPtrView.onRefreshComplete();
        }

        if (myProgressBar.getVisibility() == View.VISIBLE) {
            myProgressBar.setVisibility(View.GONE);
        }
    }


    /**
     * 自定义Handler类
     */
    private static class ClassHandler extends Handler {
        /**
         * Held weakly so that pending messages do not keep a closed activity in memory.
         */
        WeakReference<UserOrderEvaluateActivity> currentActivity;

        /**
         * 构造函数
         *
         * @param activity UserOrderEvaluateActivity
         */
        ClassHandler(UserOrderEvaluateActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        /**
         * 接收消息，并处理
         *
         * @param message Message
         */
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message message) {
            if (currentActivity.get() == null) return;
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");

            // Only "getData" replies are handled. Any other msg value is treated as an error, and
            // its "err：" prefix is removed before it is shown.
            if (type.equals("getData")) {
                if (msg.equals("success")) {
                    SerializableMap serializableMap = (SerializableMap) message.getData().get("extra");
                    Map<String, Object> jsonMap = serializableMap.GetMap();

                    JSONObject jsonObject = (JSONObject) jsonMap.get("result");
                    currentActivity.get().BindData(jsonObject);
                } else {
                    if (currentActivity.get().myPtrView.getMode() == PullToRefreshBase.Mode.DISABLED) {
                        currentActivity.get().myPtrView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }

                    currentActivity.get().FinishRequest(msg.replace("err：", ""));
                }
            }
        }
    }

    /**
     * 内部类MyAdapter，数据适配器
     */
    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return myCommodityList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the commodity map, so callers must index myCommodityList
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MyViewHolder myViewHolder;

            // Row views are recycled. Every view and listener below is reset on each call so that
            // a reused row never keeps another position's state.
            if (convertView == null) {
                myViewHolder = new MyViewHolder();

                convertView = LayoutInflater.from(UserOrderEvaluateActivity.this).inflate(R.layout.wstx_user_order_evaluate_item, null);
                myViewHolder.topDivider = convertView.findViewById(R.id.wstx_user$order$evaluate_item_top_divider);
                myViewHolder.iconImg = (MyImageView) convertView.findViewById(R.id.wstx_user$order$evaluate_item_icon_img);
                myViewHolder.nameTxt = (TextView) convertView.findViewById(R.id.wstx_user$order$evaluate_item_name_txt);
                myViewHolder.unevaluateBtn = (Button) convertView.findViewById(R.id.wstx_user$order$evaluate_item_unevaluate_btn);
                myViewHolder.evaluatedBtn = (Button) convertView.findViewById(R.id.wstx_user$order$evaluate_item_evaluated_btn);
                myViewHolder.bottomDivider = convertView.findViewById(R.id.wstx_user$order$evaluate_item_bottom_divider);


                convertView.setTag(myViewHolder);
            } else {
                myViewHolder = (MyViewHolder) convertView.getTag();
            }

            // The top divider is hidden on the first row, and the bottom divider is shown only on
            // the last row. This way, adjacent rows never draw two dividers.
            if (position == 0) {
                myViewHolder.topDivider.setVisibility(View.GONE);
            } else {
                myViewHolder.topDivider.setVisibility(View.VISIBLE);
            }

            myViewHolder.iconImg.Init(myCommodityList.get(position).get("iconUrl").toString(), -1, "small");
            myViewHolder.iconImg.BindOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (IsCanClick()) {
                        MyStore myStore = new MyStore();
                        myStore.GoToCommodityPage(UserOrderEvaluateActivity.this, myCommodityList.get(position).get("id").toString());
                    }
                }
            });
            myViewHolder.iconImg.LoadImg();

            myViewHolder.nameTxt.setText(myCommodityList.get(position).get("name").toString());

            // Already evaluated commodities open a view-only screen, and no result is expected
            // from it.
            if ((boolean) myCommodityList.get(position).get("isEvaluated")) {
                myViewHolder.evaluatedBtn.setVisibility(View.VISIBLE);
                myViewHolder.evaluatedBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IsCanClick()) {
                            SerializableMap sMap = new SerializableMap();
                            sMap.SetMap(myCommodityList.get(position));

                            Bundle bundle = new Bundle();
                            bundle.putString("orderId", myOrderId);
                            bundle.putSerializable("sMap", sMap);

                            Intent intent = new Intent(UserOrderEvaluateActivity.this, UserOrderCommodityEvaluatedActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                });
                myViewHolder.unevaluateBtn.setVisibility(View.GONE);
            } else {
                myViewHolder.evaluatedBtn.setVisibility(View.GONE);
                myViewHolder.unevaluateBtn.setVisibility(View.VISIBLE);
                myViewHolder.unevaluateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IsCanClick()) {
                            // Remembered so onActivityResult knows which row to mark as evaluated.
                            myUnEvaluatePosition = position;

                            SerializableMap sMap = new SerializableMap();
                            sMap.SetMap(myCommodityList.get(position));

                            Bundle bundle = new Bundle();
                            bundle.putString("orderId", myOrderId);
                            bundle.putSerializable("sMap", sMap);

                            Intent intent = new Intent(UserOrderEvaluateActivity.this, UserOrderCommodityUnEvaluateActivity.class);
                            intent.putExtras(bundle);
                            // Started for a result so that a successful evaluation returns 200 to
                            // onActivityResult.
                            startActivityForResult(intent, 0);
                        }
                    }
                });
            }

            if (position == myCommodityList.size() - 1) {
                myViewHolder.bottomDivider.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.bottomDivider.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * 内部类MyViewHolder
     */
    private static class MyViewHolder {
        /**
         * Caches the row's child views in the row's tag, so findViewById runs only when a row is
         * first inflated.
         */
        View topDivider;
        MyImageView iconImg;
        TextView nameTxt;
        Button unevaluateBtn;
        Button evaluatedBtn;
        View bottomDivider;
    }
}
