/*
 * Shows the store shopping cart: on start it sends the locally stored cart to the server to be
 * merged, fills a list of row maps from the reply, and lets the user check rows, see the total and
 * go to settlement. An edit mode snapshots the rows and lets counts change and rows be deleted. On
 * leaving edit mode it compares per-row fingerprints to decide whether to save, either to the
 * local cart store or to the server. Network replies come back through a handler that calls
 * BindData, UpdateDataSuccess or UpdateDataFail. The checked count, total amount and settlement
 * count are running fields kept in step with each row's isChecked flag, and taps are ignored while
 * a request or refresh is running.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyFunctions;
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

/**
 * 商城 -> 购物车 Activity
 */
public class StoreCartActivity extends AppCompatActivity {
    /**
     * Either "info" or "edit"; getView and btnEdit_click branch on it, and UpdateViewMode is the
     * only method that changes it.
     */
    private String myViewMode = "info";

    /**
     * Receives network replies as ClassHandler messages; it is created in Init and passed to every
     * SendRequest call.
     */
    private Handler myHandler;
    private InputMethodManager myInputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_cart);

        Init(); // 初始化
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_cart, menu);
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
    protected void onPause() {
        super.onPause();
        new MyApplication().ClearImageLoaderMemoryCache(); // 清除图片缓存
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes 200 and 300 from the login or settlement screens started by
        // btnSettlement_click reload the cart; any other result leaves the list as it is.
        if (resultCode == 200 || resultCode == 300) GetData("refresh");
    }

    public void btnGoBack_click(View v) {
        finish(); // 返回
    }

    public void btnEdit_click(View v) {
        // In info mode this enters edit mode. In edit mode it saves only when rows changed, and
        // otherwise just returns to info mode; after a save the switch back happens in
        // UpdateDataSuccess or UpdateDataFail.
        if (IsCanClick()) {
            if (myViewMode.equals("info")) UpdateViewMode("edit");
            else if (IsNeedUpdateData()) UpdateData();
            else UpdateViewMode("info");
        }
    }

    public void btnCheckedAll_click(View v) {
        if (IsCanClick()) {
            // Checks every row unless all are already checked, and in that case unchecks every
            // row. With 3 rows and 2 checked, all become checked; with 3 of 3 checked, all become
            // unchecked. An empty list does nothing.
            boolean isNeedCheckedAll = false;
            if (myItemsCheckedCount < myCommodityList.size()) isNeedCheckedAll = true;

            // Rows scrolled off screen have no view with that tag, so a null button is passed and
            // only the data and totals change.
            for (int i = 0; i < myCommodityList.size(); i++) ItemUpdateCheckBtnStatus((ImageView) myPtrView.findViewWithTag("checkBtn$" + i), i, isNeedCheckedAll);
        }
    }

    public void btnSettlement_click(View v) {
        // Only the checked rows go to settlement, each as commodityId and commodityCount strings
        // in a JSON array passed as the commodities extra. A user who is not logged in is sent to
        // login first instead.
        if (IsCanClick() && myItemsCheckedCount > 0) {
            Intent intent = null;

            if (!MyUser.isLogined) intent = new Intent(this, UserLoginActivity.class); // 未登录
            else {
                try {
                    JSONArray jsonCommodities = new JSONArray();
                    for (Map<String, Object> commodityMap : myCommodityList) {
                        if ((boolean)commodityMap.get("isChecked")) {
                            JSONObject jsonCommodity = new JSONObject();

                            jsonCommodity.put("commodityId", commodityMap.get("id").toString());
                            jsonCommodity.put("commodityCount", commodityMap.get("count").toString());

                            jsonCommodities.put(jsonCommodity);
                        }
                    }

                    intent = new Intent(this, StoreSettlementActivity.class);
                    intent.putExtra("commodities", jsonCommodities.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Started for a result so onActivityResult can reload the cart when the login or
            // settlement screen returns 200 or 300.
            startActivityForResult(intent, 0);
        }
    }

    public void btnDelete_click(View v) {
        // Removes checked rows from the in-memory list only. The removal reaches storage when edit
        // mode is left, because IsNeedUpdateData then sees a smaller list than the snapshot.
        if (IsCanClick() && myItemsCheckedCount > 0) {
            List<Map<String, Object>> nCommodityList = new ArrayList<>();

            for (int i = 0; i < myCommodityList.size(); i++) {
                // Each removed row is unchecked first so the checked count and totals fall back
                // before it disappears; this indexes the old list, which is why the list swap
                // comes after the loop.
                if (!(boolean)myCommodityList.get(i).get("isChecked")) nCommodityList.add(myCommodityList.get(i));
                else ItemUpdateCheckBtnStatus((ImageView) myPtrView.findViewWithTag("checkBtn$" + i), i, false);
            }

            myCommodityList = nCommodityList;
            myAdapter.notifyDataSetChanged();
        }
    }

    private TextView myEditBtn;
    private PullToRefreshListView myPtrView;
    private ProgressBar myProgressBar;
    private ImageView myCheckedAllBtn;
    private LinearLayout myAmountLayout;
    private TextView myAmountValueTxt;
    private TextView mySettlementBtn;
    private TextView myDeleteBtn;
    /**
     * Content view of the count-editing dialog, built in Init and opened from a row's count text.
     */
    private LinearLayout myAlertBarLayout;
    private ImageView myAlertBarReduceBtn;
    private EditText myAlertBarETxt;
    private ImageView myAlertBarAddBtn;
    private Button myAlertBarNegativeBtn;
    private Button myAlertBarPositiveBtn;
    private AlertDialog myAlertBarAlertDialog;

    @SuppressLint("InflateParams")
    private void Init() { // 初始化
        myEditBtn = (TextView)findViewById(R.id.store$cart_edit_btn);
        myPtrView = (PullToRefreshListView)findViewById(R.id.store$cart_ptrview);
        myProgressBar = (ProgressBar)findViewById(R.id.store$cart_progressbar);
        myCheckedAllBtn = (ImageView)findViewById(R.id.wstx_store$cart_bottombar_checkedall_btn);
        myAmountLayout = (LinearLayout)findViewById(R.id.wstx_store$cart_bottombar_amount_layout);
        myAmountValueTxt = (TextView)findViewById(R.id.wstx_store$cart_bottombar_amount_value);
        mySettlementBtn = (TextView)findViewById(R.id.wstx_store$cart_bottombar_settlement_btn);
        myDeleteBtn = (TextView)findViewById(R.id.wstx_store$cart_bottombar_delete_btn);
        // Inflated with no parent because it becomes the dialog's content view.
        myAlertBarLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.wstx_store_cart_alertbar, null);
        myAlertBarReduceBtn = (ImageView) myAlertBarLayout.findViewById(R.id.wstx_store$cart_alertbar_reduce_btn);
        myAlertBarETxt = (EditText) myAlertBarLayout.findViewById(R.id.wstx_store$cart_alertbar_edit_etxt);
        myAlertBarAddBtn = (ImageView) myAlertBarLayout.findViewById(R.id.wstx_store$cart_alertbar_add_btn);
        myAlertBarNegativeBtn = (Button) myAlertBarLayout.findViewById(R.id.wstx_store$cart_alertbar_negative_btn);
        myAlertBarPositiveBtn = (Button) myAlertBarLayout.findViewById(R.id.wstx_store$cart_alertbar_positive_btn);

        myHandler = new ClassHandler(this);
        myAdapter = new MyAdapter();

        myInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        myAlertBarAlertDialog = new AlertDialog.Builder(this).setView(myAlertBarLayout).create();
        myAlertBarAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                myInputMethodManager.showSoftInput(myAlertBarETxt, InputMethodManager.SHOW_IMPLICIT); // 显示输入键盘
            }
        });
        // Both dialog buttons close the dialog through cancel(), so this listener is the one place
        // the keyboard is hidden.
        myAlertBarAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (myAlertBarETxt.hasFocus()) {
                    myAlertBarETxt.clearFocus(); // 编辑框失去焦点

                    if (myInputMethodManager.isActive()) myInputMethodManager.hideSoftInputFromWindow(myAlertBarETxt.getWindowToken(), 0); // 隐藏输入键盘
                }
            }
        });

        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() { // 下拉刷新
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) { GetData("refresh"); }
        });
        myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true)); // 滚动时暂停加载图片
        new MyPullToRefresh().Init(myPtrView); // 初始化PullToRefresh

        // Lowers the dialog's count but never below 1; an empty field counts as 0 and is left
        // unchanged.
        myAlertBarReduceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsCanClick()) {
                    String text = myAlertBarETxt.getText().toString();
                    int count = text.isEmpty() ? 0 : Integer.parseInt(text);
                    if (count > 1) {
                        count--;
                        myAlertBarETxt.setText(String.valueOf(count));
                        // Keeps the cursor at the end of the new number.
                        myAlertBarETxt.setSelection(String.valueOf(count).length());
                    }
                }
            }
        });

        // Raises the count by one; an empty field becomes 1.
        myAlertBarAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsCanClick()) {
                    String text = myAlertBarETxt.getText().toString();
                    int count = text.isEmpty() ? 0 : Integer.parseInt(text);

                    myAlertBarETxt.setText(String.valueOf(count + 1));
                    myAlertBarETxt.setSelection(String.valueOf(count + 1).length());
                }
            }
        });

        myAlertBarNegativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsCanClick()) myAlertBarAlertDialog.cancel();
            }
        });

        myAlertBarPositiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the typed count to the row whose position was stored in the field's tag
                // when the dialog was opened.
                if (IsCanClick()) {
                    String count = myAlertBarETxt.getText().toString();
                    // An empty or zero entry becomes 1; one leading zero is then dropped, so "05"
                    // becomes "5".
                    if (count.isEmpty() || Integer.parseInt(count) == 0) count = "1";
                    if (count.substring(0, 1).equals("0")) count = count.substring(1);
                    int position = (int)myAlertBarETxt.getTag();

                    myCommodityList.get(position).put("count", count);
                    // Refreshing the fingerprint is what lets IsNeedUpdateData notice a count
                    // changed through the dialog.
                    myCommodityList.get(position).put("md5", new MyFunctions().StrToMD5(myCommodityList.get(position).get("id").toString() + "$" + count, false));
                    ((TextView) myPtrView.findViewWithTag("editCountTxt$" + position)).setText(count);
                    // Closing with cancel() also hides the keyboard through the cancel listener.
                    myAlertBarAlertDialog.cancel();
                }
            }
        });

        GetData("init"); // 获取购物车数据
    }

    /**
     * Sends the local cart plus the session to be merged on the server; the reply arrives as a
     * mergeData message handled by BindData on success or FinishRequest on error.
     */
    private void GetData(String type) { // 获取购物车数据
        // Totals and footer are reset because BindData rebuilds every row unchecked.
        myItemsCheckedCount = 0;
        myTotalAmount = 0;
        mySettlementCount = 0;

        myCheckedAllBtn.setImageResource(R.drawable.wstx_icon_unchecked);
        myAmountValueTxt.setText("￥" + myTotalAmount);
        mySettlementBtn.setText("结算" + "(" + mySettlementCount + ")");
        mySettlementBtn.setBackgroundColor(getResources().getColor(R.color.btn_red_unselected));
        myDeleteBtn.setBackgroundColor(getResources().getColor(R.color.btn_red_unselected));

        // A refresh empties the list first because BindData only appends; on the first load the
        // list is already empty.
        if (type.equals("refresh")) {
            myCommodityList.clear();
            myAdapter.notifyDataSetChanged();
        } // 下拉刷新
        // The bar is shown only when the pull view isn't showing its own indicator; while it is
        // visible, IsCanClick blocks every tap.
        if (!myPtrView.isRefreshing()) myProgressBar.setVisibility(View.VISIBLE);

        try {
            JSONObject jsonPars = new JSONObject();

            jsonPars.put("userStoreSession", MyUser.myUserStoreSession); // 会话ID
            jsonPars.put("commodities", new MyStore().CartData(this)); // 提交商品

            new MyNetWork().SendRequest(this, myHandler, "mergeData", "store", "MergeStoreCartData", jsonPars); // 发送请求 - 合并购物车数据
        } catch (JSONException je) { je.printStackTrace(); }
    }

    /**
     * Turns the merged cart into row maps that start unchecked and carry a fingerprint of id and
     * count; for example id 17 with count 2 hashes the string 17$2.
     */
    private void BindData(JSONObject jsonData) { // 绑定数据
        // A logged-in user's local cart is deleted once the merge reply arrives; a guest's stays,
        // and UpdateData rewrites it.
        if (MyUser.isLogined) new MyStore().DeleteCartDB(this); // 已登录

        try {
            JSONArray jsonCommodities = jsonData.getJSONArray("commodities");
            for (int i = 0; i < jsonCommodities.length(); i++) {
                String id = jsonCommodities.getJSONObject(i).getString("commodityId");
                String count = jsonCommodities.getJSONObject(i).getString("commodityCount");

                Map<String, Object> commodityMap = new HashMap<>();
                commodityMap.put("id", id);
                commodityMap.put("iconUrl", jsonCommodities.getJSONObject(i).getString("commodityIconUrl"));
                commodityMap.put("name", jsonCommodities.getJSONObject(i).getString("commodityName"));
                commodityMap.put("specification", jsonCommodities.getJSONObject(i).getString("commoditySpecification"));
                commodityMap.put("price", jsonCommodities.getJSONObject(i).getString("commodityPrice"));
                commodityMap.put("count", count);
                commodityMap.put("isChecked", false);
                commodityMap.put("md5", new MyFunctions().StrToMD5(id + "$" + count, false)); // 购物车数据加密码

                myCommodityList.add(commodityMap);
            }
        } catch (JSONException e) { e.printStackTrace(); }

        // A parse error keeps whatever rows were added before it, and the message shown depends
        // only on whether any row exists.
        if (!myCommodityList.isEmpty()) { // 存在商品
            myAdapter.notifyDataSetChanged();

            FinishRequest("购物车同步成功");
        } else FinishRequest("您的购物车空空如也");
    }

    private void UpdateData() { // 变更数据
        // Blocks taps until FinishRequest hides it.
        myProgressBar.setVisibility(View.VISIBLE);

        // Guests' carts are saved in the local cart store and succeed at once; logged-in users
        // send the whole current list, not only the changed rows, and wait for an updateData
        // reply.
        if (!MyUser.isLogined) { // 没有登录
            // The whole local cart is replaced, so deleted rows vanish and changed counts are
            // stored.
            new MyStore().DeleteCartDB(this); // 删除购物车数据
            for (Map<String, Object> commodityMap : myCommodityList) {
                new MyStore().InsertCartDB(this, commodityMap.get("id").toString(), Integer.parseInt(commodityMap.get("count").toString()));
            }

            UpdateDataSuccess(); // 修改数据成功
        } else {
            try {
                JSONArray jsonCommodities = new JSONArray();
                for (Map<String, Object> commodityMap : myCommodityList) {
                    JSONObject jsonCommodity = new JSONObject();

                    jsonCommodity.put("commodityId", commodityMap.get("id").toString());
                    jsonCommodity.put("commodityCount", commodityMap.get("count").toString());

                    jsonCommodities.put(jsonCommodity);
                }

                JSONObject jsonPars = new JSONObject();

                jsonPars.put("userStoreSession", MyUser.myUserStoreSession); // 会话ID
                jsonPars.put("commodities", jsonCommodities); // 提交购物车商品

                new MyNetWork().SendRequest(this, myHandler, "updateData", "store", "UpdateStoreCartData", jsonPars); // 发送请求 - 修改购物车中商品数量
            } catch (JSONException je) { je.printStackTrace(); }
        }
    }

    private void UpdateDataSuccess() { // 修改数据成功
        // Rebuilds the total and settlement count from scratch over the checked rows, since counts
        // may have changed while rows were checked. A checked row priced 12.5 with count 2 gives
        // ￥25.0 and a settlement count of 2. The checked count is not touched here.
        myTotalAmount = 0;
        mySettlementCount = 0;
        for (Map<String, Object> commodityMap : myCommodityList) {
            if ((boolean)commodityMap.get("isChecked")) { // 选中
                int count = Integer.parseInt(commodityMap.get("count").toString());

                myTotalAmount += Float.parseFloat(commodityMap.get("price").toString()) * count;
                mySettlementCount += count;
            }
        }

        myAmountValueTxt.setText("￥" + myTotalAmount);
        mySettlementBtn.setText("结算" + "(" + mySettlementCount + ")");

        UpdateViewMode("info"); // 切换编辑模式
        FinishRequest(""); // 完成请求
    }

    private void UpdateDataFail(String msg) { // 修改数据失败
        // Puts back the row maps snapshotted when edit mode began and recounts their checks, so
        // the list matches what was last saved.
        myCommodityList.clear();
        myItemsCheckedCount = 0;
        for (Map<String, Object> commodityCacheMap : myCommodityCacheList) {
            myCommodityList.add(commodityCacheMap);
            if ((boolean)commodityCacheMap.get("isChecked")) myItemsCheckedCount++;
        }

        // The restored rows keep the checks they had when editing began, so the count, totals and
        // footer follow them again.
        UpdateDataSuccess(); // 重算合计并切换编辑模式
        // The check-all icon and the settlement and delete colours are set here because
        // UpdateDataSuccess only updates the amount and settlement text.
        myCheckedAllBtn.setImageResource(myItemsCheckedCount == myCommodityList.size() ? R.drawable.wstx_icon_checked : R.drawable.wstx_icon_unchecked);
        mySettlementBtn.setBackgroundColor(getResources().getColor(mySettlementCount == 0 ? R.color.btn_red_unselected : R.color.btn_red_selected));
        myDeleteBtn.setBackgroundColor(getResources().getColor(myItemsCheckedCount == 0 ? R.color.btn_red_unselected : R.color.btn_red_selected));
        FinishRequest(msg); // 完成请求
    }

    private boolean IsNeedUpdateData() {
        // Reports a change when rows were deleted, so the sizes differ, or when any row at the
        // same index has a different fingerprint; raising a row from 2 to 3 changes its hash of
        // id$2 to id$3. Checking or unchecking rows alone never counts as a change.
        if (myCommodityCacheList.size() != myCommodityList.size()) return true;
        for (int i = 0; i < myCommodityCacheList.size(); i++) {
            if (!myCommodityCacheList.get(i).get("md5").toString().equals(myCommodityList.get(i).get("md5").toString())) return true;
        }

        return false;
    }

    private void UpdateViewMode(String nViewMode) { // 更改编辑模式
        // Entering edit mode snapshots every row into new maps, so later in-place count edits and
        // deletions leave the snapshot intact for comparison and rollback. Both modes end by
        // redrawing the list, which makes getView swap each row's info and edit layouts.
        myViewMode = nViewMode;

        if (myViewMode.equals("edit")) { // 编辑
            myEditBtn.setText("完成");

            myAmountLayout.setVisibility(View.GONE);
            mySettlementBtn.setVisibility(View.GONE);
            myDeleteBtn.setVisibility(View.VISIBLE);

            myCommodityCacheList.clear();
            for (Map<String, Object> commodityMap : myCommodityList) { // 缓存购物车列表
                Map<String, Object> commodityCacheMap = new HashMap<>();
                commodityCacheMap.put("id", commodityMap.get("id").toString());
                commodityCacheMap.put("iconUrl", commodityMap.get("iconUrl").toString());
                commodityCacheMap.put("name", commodityMap.get("name").toString());
                commodityCacheMap.put("specification", commodityMap.get("specification").toString());
                commodityCacheMap.put("price", commodityMap.get("price").toString());
                commodityCacheMap.put("count", commodityMap.get("count").toString());
                commodityCacheMap.put("isChecked", (boolean)commodityMap.get("isChecked"));
                commodityCacheMap.put("md5", commodityMap.get("md5").toString()); // 购物车数据加密码

                myCommodityCacheList.add(commodityCacheMap);
            }
        } else { // 信息
            myEditBtn.setText("编辑");

            myAmountLayout.setVisibility(View.VISIBLE);
            mySettlementBtn.setVisibility(View.VISIBLE);
            myDeleteBtn.setVisibility(View.GONE);
        }

        myAdapter.notifyDataSetChanged(); // 刷新列表
    }

    /**
     * Running totals over the checked rows: kept by ItemUpdateCheckBtnStatus, reset by GetData,
     * and rebuilt by UpdateDataSuccess and UpdateDataFail.
     */
    private float myTotalAmount;
    private int myItemsCheckedCount, mySettlementCount;

    private void ItemUpdateCheckBtnStatus(ImageView checkBtn, int position, boolean isNeedChecked) { // 变更选中商品
        // Does nothing when the row already has the wanted state. Otherwise it adds or subtracts
        // the row's count × price and its count: checking a row priced 2.5 with count 4 adds 10.0
        // to the total and 4 to the settlement count. The footer is then refreshed, and the row's
        // flag is written last.
        if (!Boolean.valueOf(myCommodityList.get(position).get("isChecked").equals(isNeedChecked))) { // 需要改变
            float price = Float.parseFloat(myCommodityList.get(position).get("price").toString());
            int count = Integer.parseInt(myCommodityList.get(position).get("count").toString());

            if (isNeedChecked) {
                myItemsCheckedCount++;

                myTotalAmount += count * price;
                mySettlementCount += count;

                if (checkBtn != null) checkBtn.setImageResource(R.drawable.wstx_icon_checked); // 不在屏幕上的行由getView绑定
            } else {
                myItemsCheckedCount--;

                myTotalAmount -= count * price;
                mySettlementCount -= count;

                if (checkBtn != null) checkBtn.setImageResource(R.drawable.wstx_icon_unchecked);
            }
            // The check-all icon shows checked only while every row is checked.
            if (myItemsCheckedCount == myCommodityList.size()) myCheckedAllBtn.setImageResource(R.drawable.wstx_icon_checked);
            else myCheckedAllBtn.setImageResource(R.drawable.wstx_icon_unchecked);
            myAmountValueTxt.setText("￥" + myTotalAmount);
            mySettlementBtn.setText("结算" + "(" + mySettlementCount + ")");
            if (mySettlementCount == 0) mySettlementBtn.setBackgroundColor(getResources().getColor(R.color.btn_red_unselected));
            else mySettlementBtn.setBackgroundColor(getResources().getColor(R.color.btn_red_selected));
            if (myItemsCheckedCount == 0) myDeleteBtn.setBackgroundColor(getResources().getColor(R.color.btn_red_unselected));
            else myDeleteBtn.setBackgroundColor(getResources().getColor(R.color.btn_red_selected));

            myCommodityList.get(position).put("isChecked", isNeedChecked);
        }
    }

    private BaseAdapter myAdapter;
    /**
     * Each row map holds id, iconUrl, name, specification, price and count as strings, isChecked
     * as a boolean, and md5; the cache list is the edit-mode snapshot.
     */
    private List<Map<String, Object>> myCommodityList = new ArrayList<>(), myCommodityCacheList = new ArrayList<>();

    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() { // 返回列表的长度
            return myCommodityList.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions serve as both item and id, since rows are read straight from
            // myCommodityList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) { // 设置绑定
            MyViewHolder myViewHolder;

            // A row is inflated only when no recycled view is offered; otherwise the holder stored
            // in its tag gives the child views without new lookups.
            if (convertView == null) {
                myViewHolder = new MyViewHolder();

                convertView = LayoutInflater.from(StoreCartActivity.this).inflate(R.layout.wstx_store_cart_item, null);

                myViewHolder.checkBtn = (ImageView) convertView.findViewById(R.id.wstx_store$cart_item_check_btn);

                myViewHolder.iconImg = (MyImageView) convertView.findViewById(R.id.wstx_store$cart_item_icon_img);
                myViewHolder.infoLayout = (LinearLayout) convertView.findViewById(R.id.wstx_store$cart_item_info_layout);
                myViewHolder.infoNameTxt = (TextView) convertView.findViewById(R.id.wstx_store$cart_item_info_name_txt);
                myViewHolder.infoSpecificationTxt = (TextView) convertView.findViewById(R.id.wstx_store$cart_item_info_specification_txt);
                myViewHolder.infoPriceTxt = (TextView) convertView.findViewById(R.id.wstx_store$cart_item_info_price_txt);
                myViewHolder.infoCountTxt = (TextView) convertView.findViewById(R.id.wstx_store$cart_item_info_count_txt);
                myViewHolder.editLayout = (LinearLayout) convertView.findViewById(R.id.wstx_store$cart_item_edit_layout);
                myViewHolder.editCountTxt = (TextView) convertView.findViewById(R.id.wstx_store$cart_item_edit_count_txt);
                myViewHolder.editReduceBtn = (ImageView) convertView.findViewById(R.id.wstx_store$cart_item_edit_reduce_btn);
                myViewHolder.editAddBtn = (ImageView) convertView.findViewById(R.id.wstx_store$cart_item_edit_add_btn);

                convertView.setTag(myViewHolder);
            } else myViewHolder = (MyViewHolder) convertView.getTag();

            // The position's tags and listeners are bound on every call, so a recycled row acts on
            // the item it now shows.
            myViewHolder.checkBtn.setTag("checkBtn$" + position);
            myViewHolder.checkBtn.setOnClickListener(new ItemCheckBtnClickListener(position));
            myViewHolder.editCountTxt.setTag("editCountTxt$" + position);
            myViewHolder.editCountTxt.setOnClickListener(new ItemEditBtnClickListener(null, "edit", position));
            myViewHolder.editReduceBtn.setOnClickListener(new ItemEditBtnClickListener(myViewHolder.editCountTxt, "reduce", position));
            myViewHolder.editAddBtn.setOnClickListener(new ItemEditBtnClickListener(myViewHolder.editCountTxt, "add", position));

            // The icon follows the row's data flag, which keeps recycled rows correct when they
            // scroll back into view.
            if ((boolean)myCommodityList.get(position).get("isChecked")) myViewHolder.checkBtn.setImageResource(R.drawable.wstx_icon_checked); // 选中
            else myViewHolder.checkBtn.setImageResource(R.drawable.wstx_icon_unchecked); // 未选中

            myViewHolder.iconImg.Init(myCommodityList.get(position).get("iconUrl").toString(), -1, "small");
            myViewHolder.iconImg.BindOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (IsCanClick()) new MyStore().GoToCommodityPage(StoreCartActivity.this, myCommodityList.get(position).get("id").toString()); // 转到商品展示界面
                }
            });
            myViewHolder.iconImg.LoadImg();

            // Which layout shows depends on the current mode, which UpdateViewMode sets before
            // redrawing the list.
            if (myViewMode.equals("info")) {
                if (myViewHolder.infoLayout.getVisibility() == View.GONE) myViewHolder.infoLayout.setVisibility(View.VISIBLE);
                if (myViewHolder.editLayout.getVisibility() == View.VISIBLE) myViewHolder.editLayout.setVisibility(View.GONE);
            } else {
                if (myViewHolder.editLayout.getVisibility() == View.GONE) myViewHolder.editLayout.setVisibility(View.VISIBLE);
                if (myViewHolder.infoLayout.getVisibility() == View.VISIBLE) myViewHolder.infoLayout.setVisibility(View.GONE);
            }
            myViewHolder.infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (IsCanClick()) new MyStore().GoToCommodityPage(StoreCartActivity.this, myCommodityList.get(position).get("id").toString()); // 转到商品展示界面
                }
            });
            myViewHolder.infoNameTxt.setText(myCommodityList.get(position).get("name").toString());
            myViewHolder.infoSpecificationTxt.setText(myCommodityList.get(position).get("specification").toString());
            myViewHolder.infoPriceTxt.setText("￥" + myCommodityList.get(position).get("price").toString());
            myViewHolder.infoCountTxt.setText("x" + myCommodityList.get(position).get("count").toString());
            myViewHolder.editCountTxt.setText(myCommodityList.get(position).get("count").toString());

            return convertView;
        }
    }

    private static class MyViewHolder {
        ImageView checkBtn;
        MyImageView iconImg;
        LinearLayout infoLayout;
        TextView infoNameTxt, infoSpecificationTxt, infoPriceTxt, infoCountTxt, editCountTxt;
        LinearLayout editLayout;
        ImageView editReduceBtn, editAddBtn;
    }

    private class ItemCheckBtnClickListener implements View.OnClickListener {
        /**
         * Flips the row's checked state; the clicked view is the row's own check icon, so it can
         * be updated directly.
         */
        int position;

        public ItemCheckBtnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (IsCanClick()) ItemUpdateCheckBtnStatus((ImageView) v, position, !(boolean)myCommodityList.get(position).get("isChecked")); // 变更选中商品
        }
    }

    private class ItemEditBtnClickListener implements View.OnClickListener {
        /**
         * The count text opens the dialog with the row position in the field's tag. The minus and
         * plus icons change the count by one in place and refresh the fingerprint, while the
         * totals are left for UpdateDataSuccess to rebuild when the change is saved.
         */
        TextView countTxt;
        String type;
        int position;

        public ItemEditBtnClickListener(TextView countTxt, String type, int position) {
            this.countTxt = countTxt;
            this.type = type;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (IsCanClick()) {
                String count = myCommodityList.get(position).get("count").toString();

                if (type.equals("edit")) { // 编辑商品数量
                    myAlertBarETxt.setTag(position);
                    myAlertBarETxt.setText(count);
                    myAlertBarETxt.setSelection(count.length());

                    myAlertBarAlertDialog.show();
                } else { // 增加减少商品数量
                    int i;

                    if (type.equals("reduce")) i = Integer.parseInt(count) - 1; // 减少
                    else i = Integer.parseInt(count) + 1;

                    // Reducing from 1 gives 0, so the count stays at 1.
                    if (i > 0) { // 合法
                        countTxt.setText(String.valueOf(i));

                        myCommodityList.get(position).put("count", String.valueOf(i));
                        myCommodityList.get(position).put("md5", new MyFunctions().StrToMD5(myCommodityList.get(position).get("id").toString() + "$" + String.valueOf(i), false));
                    }
                }
            }
        }
    }

    private boolean IsCanClick() {
        // Taps count only when no pull refresh or request is running and MyValidate allows the
        // short click.
        return !myPtrView.isRefreshing() && myProgressBar.getVisibility() != View.VISIBLE && new MyValidate().IsCanShortClick();
    }

    private void FinishRequest(String msg) { // 完成请求
        // An empty message shows nothing; either way this ends any pull refresh and hides the
        // progress bar, which re-enables taps.
        if (!msg.equals("")) new MyMsg().ShowMessage(this, msg, false);
        if (myPtrView.isRefreshing()) myPtrView.onRefreshComplete();
        if (myProgressBar.getVisibility() == View.VISIBLE) myProgressBar.setVisibility(View.GONE);
    }

    /**
     * Holds the activity weakly so a pending reply doesn't keep a finished screen alive; replies
     * that arrive after it is gone are dropped.
     */
    private static class ClassHandler extends Handler {
        WeakReference<StoreCartActivity> currentActivity;

        ClassHandler(StoreCartActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // Each message carries a type naming the request and a msg of "success" or an error; a
            // successful merge also carries an extra map whose "result" entry is the reply JSON.
            String type = message.getData().getString("type"), msg = message.getData().getString("msg");
            if (currentActivity.get() == null) return;

            // Error text arrives with the "err：" prefix, which is stripped before it is shown.
            if (type.equals("mergeData")) {
                if (msg.equals("success")) currentActivity.get().BindData((JSONObject) ((SerializableMap)message.getData().get("extra")).GetMap().get("result"));
                else currentActivity.get().FinishRequest(msg.replace("err：", ""));
            } else if (type.equals("updateData")) {
                if (msg.equals("success")) currentActivity.get().UpdateDataSuccess();
                else currentActivity.get().UpdateDataFail(msg.replace("err：", ""));
            }
        }
    }
}
