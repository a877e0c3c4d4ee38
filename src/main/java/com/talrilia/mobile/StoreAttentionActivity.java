/*
 * Lists the signed-in user's followed commodities in a pull-to-refresh list, loaded page by page
 * from the server, and lets the user open a commodity, add a valid one to the cart, or remove a
 * followed one that is no longer valid. Each request goes out through MyNetWork with this
 * activity's handler. ClassHandler routes "getData" and "deleteAttention" replies to BindData or
 * DeleteAttentionSuccess, and routes failures to FinishRequest. myAttentionList backs the adapter,
 * myPagingFlagId tracks the page, and mySelectedPosition carries the delete target from request to
 * reply. A visible progress bar or a running refresh blocks taps through IsCanClick.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApp;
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

public class StoreAttentionActivity extends AppCompatActivity {

    private Handler myHandler;
    private PullToRefreshListView myPtrView;
    private BaseAdapter myAdapter;
    private ProgressBar myProgressBar;

    /**
     * Page number sent as pagingFlagId. GetData resets it to 1 or increments it, and it is stepped
     * back when a page comes back empty or fails. For example, with pages 1 and 2 loaded, a
     * pull-up sends 3, and if 3 is empty it returns to 2 so the next pull-up asks for 3 again.
     */
    private int myPagingFlagId = 1;

    /**
     * Page size sent to the server as attentionCount; it is kept as a string rather than an int.
     */
    private String myAttentionCount = "10";
    /**
     * Adapter data. Each map holds string values under id, info, commodityId, commodityIconUrl,
     * commodityName and commodityPrice, and a Boolean under isValid, all filled by BindData.
     */
    private List<Map<String, Object>> myAttentionList = new ArrayList<>();

    /**
     * Set by DeleteAttention and read by DeleteAttentionSuccess, because the delete reply itself
     * carries no row index.
     */
    private int mySelectedPosition;

    /**
     * Price layout for valid rows, given a -3dp left margin in Init; one instance is shared by
     * every row.
     */
    private RelativeLayout.LayoutParams myItemPriceValidParams;
    /**
     * Price layout for invalid rows, with no margin; swapping between the two shifts the price
     * text.
     */
    private RelativeLayout.LayoutParams myItemPriceUnValidParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_attention);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_attention, menu);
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
            // Consumes the settings item without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Empties the image loader's memory cache every time the activity leaves the foreground,
        // so icons load again on return.
        new MyApplication().ClearImageLoaderMemoryCache();
    }

    // 返回按钮
    public void btnGoBack_click(View v) {
        finish();
    }

    // 初始化
    private void Init() {
        // The handler holds this activity only weakly; see ClassHandler.
        myHandler = new ClassHandler(StoreAttentionActivity.this);
        myAdapter = new MyAdapter();

        myPtrView = (PullToRefreshListView) findViewById(R.id.store$attention_ptrview);
        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are offset by one from myAttentionList indexes, so position 1
                // maps to index 0 and position 0 gives -1, which is ignored.
                final int nPosition = position - 1;
                if (nPosition >= 0) {
                    if (IsCanClick()) {
                        GoToCommodityPage(nPosition);
                    }
                }
            }
        });
        // OnRefreshListener2 separates the two gestures: pull-down reloads from page 1, and
        // pull-up asks for the next page.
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
        // Pauses image loading while the list scrolls or flings, and resumes it when scrolling
        // stops.
        myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));

        myProgressBar = (ProgressBar) findViewById(R.id.store$attention_progressbar);

        myItemPriceValidParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The -3dp margin is converted to pixels for the current screen density.
        myItemPriceValidParams.setMargins(new MyApp().DPConvertToPX(StoreAttentionActivity.this, -3.0F), 0, 0, 0);

        myItemPriceUnValidParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The first load resets the page to 1; the list is still empty, so nothing needs clearing.
        GetData("init"); // 初始化绑定参数
    }

    // 获取数据
    private void GetData(String type) {
        // Only "load" with rows already shown moves to the next page, and every other case
        // restarts at 1. So a pull-up on an empty list requests page 1 rather than page 2.
        if (type.equals("load") && !myAttentionList.isEmpty()) {
            myPagingFlagId++;
        } else {
            myPagingFlagId = 1;
        }
        // Only a pull-down clears the rows at once; "load" appends to them, and "init" starts on
        // an empty list.
        if (type.equals("refresh")) {
            myAttentionList.clear();
            myAdapter.notifyDataSetChanged();
        }
        // The progress bar is skipped during a pull gesture, which already shows its own
        // indicator. Either indicator makes IsCanClick refuse taps until FinishRequest clears it.
        if (!myPtrView.isRefreshing()) {
            myProgressBar.setVisibility(View.VISIBLE);
        }
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            jsonRequest.put("pagingFlagId", myPagingFlagId);
            jsonRequest.put("attentionCount", myAttentionCount);

            // The reply comes back to myHandler tagged "getData".
            new MyNetWork().SendRequest(StoreAttentionActivity.this, myHandler, "getData", "store", "GetUserCommodityAttentions", jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 绑定数据
    private void BindData(JSONObject jsonData) {
        // Rows are parsed into a temporary list first. A JSONException part way through keeps the
        // entries parsed before it, and the rest are dropped.
        List<Map<String, Object>> nAttentionList = new ArrayList<>();
        try {
            JSONArray jsonAttentions = jsonData.getJSONArray("attentions");
            for (int i = 0; i < jsonAttentions.length(); i++) {
                Map<String, Object> attentionMap = new HashMap<>();
                attentionMap.put("id", jsonAttentions.getJSONObject(i).getString("attentionId"));
                attentionMap.put("info", jsonAttentions.getJSONObject(i).getString("attentionInfo"));
                attentionMap.put("commodityId", jsonAttentions.getJSONObject(i).getString("commodityId"));
                attentionMap.put("commodityIconUrl", jsonAttentions.getJSONObject(i).getString("commodityIconUrl"));
                attentionMap.put("commodityName", jsonAttentions.getJSONObject(i).getString("commodityName"));
                attentionMap.put("commodityPrice", jsonAttentions.getJSONObject(i).getString("commodityPrice"));
                attentionMap.put("isValid", jsonAttentions.getJSONObject(i).getBoolean("isValid"));

                nAttentionList.add(attentionMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty string tells FinishRequest to show no message.
        String nErrMsgFlagStatus = "";
        if (!nAttentionList.isEmpty()) {
            for (Map<String, Object> nAttentionMap : nAttentionList) {
                myAttentionList.add(nAttentionMap);
            }
            myAdapter.notifyDataSetChanged();
        } else {
            // An empty page undoes the increment made for "load". Page 1 is never decremented, so
            // the counter stays at 1 or above.
            if (myPagingFlagId > 1) {
                myPagingFlagId--; // 若无数据则停止
            }
            // Tells "nothing followed at all" apart from "no further pages".
            nErrMsgFlagStatus = (myAttentionList.isEmpty()) ? "暂无数据" : "暂无新数据";
        }

        FinishRequest(nErrMsgFlagStatus);
    }

    // 删除关注
    private void DeleteAttention(int position) {
        // Remembered so DeleteAttentionSuccess can remove the same row when the reply arrives.
        mySelectedPosition = position; // 临时存储选中POSITION

        myProgressBar.setVisibility(View.VISIBLE);
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            jsonRequest.put("attentionId", myAttentionList.get(mySelectedPosition).get("id").toString());

            // The reply comes back tagged "deleteAttention"; this call goes to the "public"
            // module, while the listing uses "store".
            new MyNetWork().SendRequest(StoreAttentionActivity.this, myHandler, "deleteAttention", "public", "UserDeleteCommodityAttention", jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 删除关注成功
    private void DeleteAttentionSuccess() {
        // The row is removed locally instead of reloading the list, so the paging state is left
        // unchanged.
        myAttentionList.remove(mySelectedPosition);
        myAdapter.notifyDataSetChanged();

        FinishRequest("移除关注成功");
    }

    // 是否可点击
    private boolean IsCanClick() {
        // A tap counts only when no pull refresh is running, no request has the progress bar
        // showing, and MyValidate's short-click check allows it.
        return !myPtrView.isRefreshing() && myProgressBar.getVisibility() != View.VISIBLE && new MyValidate().IsCanShortClick();
    }

    // 结束请求
    private void FinishRequest(String msg) {
        // An empty msg suppresses the message and only ends the busy state.
        if (!msg.equals("")) {
            new MyMsg().ShowMessage(StoreAttentionActivity.this, msg, false);
        }
        // Ends both kinds of busy indicator, so IsCanClick allows taps again.
        if (myPtrView.isRefreshing()) {
            myPtrView.onRefreshComplete();
        }
        if (myProgressBar.getVisibility() == View.VISIBLE) {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    // 跳转商品页
    private void GoToCommodityPage(int position) {
        // Opens the commodity by the commodityId string stored for that row.
        new MyStore().GoToCommodityPage(StoreAttentionActivity.this, myAttentionList.get(position).get("commodityId").toString());
    }

    // 适配器类
    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter {

        /**
         * Row count follows myAttentionList directly, so every change to the list must be followed
         * by notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            return myAttentionList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row map; callers index myAttentionList
            // on their own.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MyViewHolder holder;
            // View-holder reuse: children are looked up once at inflation, cached in the tag, and
            // reused when a row is recycled.
            if (convertView == null) {
                holder = new MyViewHolder();
                // Inflating with a null parent means the layout attributes on the item's root
                // element are not applied.
                convertView = LayoutInflater.from(StoreAttentionActivity.this).inflate(R.layout.wstx_store_attention_item, null);

                holder.commodityIconImg = (MyImageView) convertView.findViewById(R.id.wstx_store$attention_item_commodity_icon_img);
                holder.unValidTxt = (TextView) convertView.findViewById(R.id.wstx_store$attention_item_unvalid_txt);
                holder.commodityNameTxt = (TextView) convertView.findViewById(R.id.wstx_store$attention_item_commodity_name_txt);
                holder.infoTxt = (TextView) convertView.findViewById(R.id.wstx_store$attention_item_info_txt);
                holder.commodityPriceTxt = (TextView) convertView.findViewById(R.id.wstx_store$attention_item_commodity_price_txt);
                holder.cartImg = (ImageView) convertView.findViewById(R.id.wstx_store$attention_item_cart_img);
                holder.deleteImg = (ImageView) convertView.findViewById(R.id.wstx_store$attention_item_delete_img);

                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }

            // 图片
            holder.commodityIconImg.Init(myAttentionList.get(position).get("commodityIconUrl").toString(), -1, "middle");
            // Listeners are bound again on every getView so they capture this row's position; a
            // recycled view would otherwise act on its previous row.
            holder.commodityIconImg.BindOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (IsCanClick()) {
                        GoToCommodityPage(position);
                    }
                }
            });
            holder.commodityIconImg.LoadImg();

            // 商品名
            holder.commodityNameTxt.setText(myAttentionList.get(position).get("commodityName").toString());

            // 关注信息
            String info = myAttentionList.get(position).get("info").toString();
            // The else branch must set VISIBLE again, because a recycled row may have had the text
            // hidden.
            if (info.equals("")) {
                holder.infoTxt.setVisibility(View.GONE);
            } else {
                holder.infoTxt.setText(info);
                holder.infoTxt.setVisibility(View.VISIBLE);
            }

            // 商品是否有效
            if ((Boolean) myAttentionList.get(position).get("isValid")) { // 有效
                holder.unValidTxt.setVisibility(View.GONE);
                holder.commodityNameTxt.setTextColor(getResources().getColor(R.color.black));
                // 商品报价
                holder.commodityPriceTxt.setLayoutParams(myItemPriceValidParams);
                holder.commodityPriceTxt.setText("￥" + myAttentionList.get(position).get("commodityPrice").toString());
                holder.commodityPriceTxt.setTextColor(getResources().getColor(R.color.red));
                // 添加到购物车按钮
                holder.cartImg.setVisibility(View.VISIBLE);
                holder.cartImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IsCanClick()) {
                            // Adds the commodity to the cart with a quantity of 1.
                            new MyStore().InsertOrUpdateCartDB(StoreAttentionActivity.this, myAttentionList.get(position).get("commodityId").toString(), 1, true);
                        }
                    }
                });
                // 删除关注按钮
                holder.deleteImg.setVisibility(View.GONE);
            } else { // 无效
                holder.unValidTxt.setVisibility(View.VISIBLE);
                holder.commodityNameTxt.setTextColor(getResources().getColor(R.color.gray_01));
                // 商品报价
                holder.commodityPriceTxt.setLayoutParams(myItemPriceUnValidParams);
                holder.commodityPriceTxt.setText("暂无报价");
                holder.commodityPriceTxt.setTextColor(getResources().getColor(R.color.gray_01));
                // 添加到购物车按钮
                holder.cartImg.setVisibility(View.GONE);
                // 删除关注按钮
                holder.deleteImg.setVisibility(View.VISIBLE);
                // Only invalid commodities offer removal, and only after the dialog is confirmed;
                // the null negative listener just dismisses it.
                holder.deleteImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IsCanClick()) {
                            new AlertDialog.Builder(StoreAttentionActivity.this)
                                    .setTitle("移除关注")
                                    .setMessage("是否继续？")
                                    .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Uses the position captured when the row was bound.
                                            DeleteAttention(position);
                                        }
                                    })
                                    .setNegativeButton("取消", null).create().show();
                        }
                    }
                });
            }

            return convertView;
        }
    }

    // View Holder 类
    private static class MyViewHolder {
        MyImageView commodityIconImg;
        TextView unValidTxt;

        TextView commodityNameTxt;
        TextView infoTxt;
        TextView commodityPriceTxt;

        ImageView cartImg;
        ImageView deleteImg;
    }

    // 静态Handler类
    private static class ClassHandler extends Handler {
        WeakReference<StoreAttentionActivity> currentActivity;

        ClassHandler(StoreAttentionActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // Replies put a "type" and a "msg" in the bundle; "success" marks an accepted request,
            // and anything else is error text.
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");
            StoreAttentionActivity activity = currentActivity.get();
            if (activity == null) {
                return;
            }

            if (msg.equals("success")) {
                if (type.equals("getData")) { // 获取关注
                    // The parsed JSONObject sits under "result" inside the SerializableMap stored
                    // as "extra".
                    activity.BindData((JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
                } else if (type.equals("deleteAttention")) { // 删除关注
                    activity.DeleteAttentionSuccess();
                }
            } else {
                if (type.equals("getData")) {
                    // A failed page load undoes the increment, as an empty page does, so the same
                    // page is requested again.
                    if (activity.myPagingFlagId > 1) {
                        activity.myPagingFlagId--; // 若失败则停止~
                    }
                }
                // Removes the "err：" prefix (with its full-width colon) before the text is shown.
                activity.FinishRequest(msg.replace("err：", ""));
            }
        }
    }

}
