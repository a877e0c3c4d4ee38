/*
 * Shows the user's consignee addresses in a pull-to-refresh list and lets the user open one for
 * editing, start a new one, mark one as default, or delete one. Each server call goes through
 * MyUserConsigneeAddresses with myHandler, and ClassHandler routes each reply by its "type" to
 * BindData, ItemCheckImgUpdateSuccess, ItemDeleteSuccess or FinishRequest. The list of maps is
 * shared by the adapter, the click handlers and the reply handlers. myItemSelectedPosition carries
 * the target row from a request to its reply, and a visible progress bar makes IsCanClick refuse
 * new actions until FinishRequest hides it.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUserConsigneeAddresses;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserConsigneeAddressManageActivity extends AppCompatActivity {
    private Handler myHandler;
    private BaseAdapter myAdapter;
    /**
     * One map per row with keys id, consigneeName, consigneePhone, provinceId/Name, cityId/Name,
     * districtId/Name, addressInfo and a Boolean isDefault. Adapter positions index this list
     * directly, while ListView click positions are one higher because of the header.
     */
    private List<Map<String, Object>> myConsigneeAddressList = new ArrayList<Map<String, Object>>();
    private PullToRefreshListView myPtrView;
    private ProgressBar myProgressBar;

    /**
     * Set just before a set-default or delete request and read when its success reply arrives, so
     * the reply updates the row that was clicked.
     */
    private int myItemSelectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_consigneeaddress_manage);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_consigneeaddress_manage, menu);
        // Returning false keeps the inflated menu from being displayed.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 200 reloads; "refresh" empties the list first so BindData's append does
        // not duplicate rows.
        if (resultCode == 200)
            GetData("refresh");
    }

    public void btnGoBack_click(View view) {
        finish();
    }

    /**
     * The new map has the same keys as a loaded row, with empty strings and isDefault false, so
     * the add-or-update screen receives the same shape for both new and existing addresses. The
     * request code 0 is not checked in onActivityResult.
     */
    public void btnAdd_click(View view) {
        if (IsCanClick()) {
            Map<String, Object> consigneeAddressMap = new HashMap<String, Object>();
            consigneeAddressMap.put("id", "");
            consigneeAddressMap.put("consigneeName", "");
            consigneeAddressMap.put("consigneePhone", "");
            consigneeAddressMap.put("provinceId", "");
            consigneeAddressMap.put("provinceName", "");
            consigneeAddressMap.put("cityId", "");
            consigneeAddressMap.put("cityName", "");
            consigneeAddressMap.put("districtId", "");
            consigneeAddressMap.put("districtName", "");
            consigneeAddressMap.put("addressInfo", "");
            consigneeAddressMap.put("isDefault", false);

            SerializableMap sMap = new SerializableMap();
            sMap.SetMap(consigneeAddressMap);

            Intent intent = new Intent(UserConsigneeAddressManageActivity.this, UserConsigneeAddressAddOrUpdateActivity.class);
            intent.putExtra("sMap", sMap);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Order matters: the handler, adapter and progress bar must all be assigned before the final
     * GetData, because GetData and the replies it triggers use each of them.
     */
    private void Init() {
        myHandler = new ClassHandler(UserConsigneeAddressManageActivity.this);

        myAdapter = new MyAdapter();
        myPtrView = (PullToRefreshListView) findViewById(R.id.user$consigneeaddress$manage_ptrview);
        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // "init" keeps existing rows. BindData disables pulling after a successful load
                // and the failure branch in ClassHandler re-enables it, so pulling acts as a retry
                // after a failed load.
                GetData("init");
            }
        });
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position 0 is the pull-to-refresh header
                if (IsCanClick() && position > 0) {
                    SerializableMap sMap = new SerializableMap();
                    // The clicked row's own map is passed, shifted down by one for the header; for
                    // example, ListView position 3 maps to list index 2.
                    sMap.SetMap(myConsigneeAddressList.get(position - 1));

                    Intent intent = new Intent(UserConsigneeAddressManageActivity.this, UserConsigneeAddressAddOrUpdateActivity.class);
                    intent.putExtra("sMap", sMap);
                    startActivityForResult(intent, 0);
                }
            }
        });
        new MyPullToRefresh().Init(myPtrView);

        myProgressBar = (ProgressBar) findViewById(R.id.user$consigneeaddress$manage_progressbar);

        GetData("init");
    }

    /**
     * The progress bar shows only when no pull refresh is running, so exactly one wait indicator
     * is visible; FinishRequest hides whichever one is active.
     */
    private void GetData(String type) {
        if (type.equals("refresh")) {
            myConsigneeAddressList.clear();
            myAdapter.notifyDataSetChanged();
        }

        if (!myPtrView.isRefreshing())
            myProgressBar.setVisibility(View.VISIBLE);

        new MyUserConsigneeAddresses().GetConsigneeAddresses(UserConsigneeAddressManageActivity.this, myHandler);
    }

    /**
     * Rows are appended rather than replaced, which is why callers that want a fresh list clear it
     * first. The empty message makes FinishRequest end the wait without a toast.
     */
    private void BindData(JSONObject requestResult) {
        if (myPtrView.getMode() == PullToRefreshBase.Mode.PULL_FROM_START)
            myPtrView.setMode(PullToRefreshBase.Mode.DISABLED);

        List<Map<String, Object>> consigneeAddressList = new MyUserConsigneeAddresses().ConsigneeAddressList(requestResult);
        for (Map<String, Object> consigneeAddressMap : consigneeAddressList) {
            myConsigneeAddressList.add(consigneeAddressMap);
        }
        myAdapter.notifyDataSetChanged();

        FinishRequest("");
    }

    /**
     * Marks exactly one row as default without reloading. With three rows and
     * myItemSelectedPosition 2, rows 0 and 1 get false and row 2 gets true.
     */
    private void ItemCheckImgUpdateSuccess() {
        for (int i = 0; i < myConsigneeAddressList.size(); i++) {
            if (i == myItemSelectedPosition)
                myConsigneeAddressList.get(i).put("isDefault", true);
            else
                myConsigneeAddressList.get(i).put("isDefault", false);
        }
        myAdapter.notifyDataSetChanged();

        FinishRequest("默认地址设置成功");
    }

    private void ItemDeleteSuccess() {
        // Because myItemSelectedPosition is an int, this calls remove(int) and drops the row at
        // that index. The index stays valid because the visible progress bar blocks other actions
        // until the reply arrives.
        myConsigneeAddressList.remove(myItemSelectedPosition);
        myAdapter.notifyDataSetChanged();

        FinishRequest("收货地址删除成功");
    }

    /**
     * Returns true only when no pull refresh is running, the progress bar is hidden, and
     * MyValidate's short-click check passes. The && short-circuits, so MyValidate is not consulted
     * while the screen is busy.
     */
    private boolean IsCanClick() {
        boolean isCanClick = false;
        if (!myPtrView.isRefreshing()
                && myProgressBar.getVisibility() != View.VISIBLE)
            isCanClick = new MyValidate().IsCanShortClick();

        return isCanClick;
    }

    /**
     * An empty infoContent means no message is shown. Either way, both wait indicators are
     * cleared, which re-enables IsCanClick.
     */
    private void FinishRequest(String infoContent) {
        if (!infoContent.equals(""))
            new MyMsg().ShowMessage(UserConsigneeAddressManageActivity.this, infoContent, false);

        if (myPtrView.isRefreshing())
            myPtrView.onRefreshComplete();

        if (myProgressBar.getVisibility() == View.VISIBLE)
            myProgressBar.setVisibility(View.GONE);
    }

    /**
     * Declared static and holding the activity through a WeakReference, so queued messages do not
     * keep a finished activity alive; a cleared reference makes handleMessage drop the message.
     */
    private static class ClassHandler extends Handler {
        WeakReference<UserConsigneeAddressManageActivity> currentActivity;

        ClassHandler(UserConsigneeAddressManageActivity activity) {
            currentActivity = new WeakReference<UserConsigneeAddressManageActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each reply carries its request kind under "type" and its outcome under "msg", where
            // "success" means success and anything else is an error text.
            String type = msg.getData().getString("type");
            String info = msg.getData().getString("msg");
            UserConsigneeAddressManageActivity activity = currentActivity.get();
            if (activity == null)
                return;
            if (type.equals("getConsigneeAddresses")) {
                if (info.equals("success")) {
                    SerializableMap sMap = (SerializableMap) msg.getData().get("extra");
                    // On success the payload is a SerializableMap under "extra" whose "result"
                    // entry is the JSONObject parsed by BindData.
                    JSONObject requestResult = (JSONObject) sMap.GetMap().get("result");

                    activity.BindData(requestResult);
                } else {
                    // Turns pulling back on after a failed load so the user can retry by pulling
                    // down.
                    if (activity.myPtrView.getMode() == PullToRefreshBase.Mode.DISABLED)
                        activity.myPtrView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

                    // Strips the "err：" prefix, which uses a full-width colon, so a reply "err：X"
                    // is shown as "X".
                    activity.FinishRequest(info.replace("err：", ""));
                }
            } else if (type.equals("addOrUpdateConsigneeAddress")) {
                if (info.equals("success")) {
                    // Any successful add-or-update reply is treated as a set-default success,
                    // since that is the only AddOrUpdateConsigneeAddress call made on this screen.
                    activity.ItemCheckImgUpdateSuccess();
                } else {
                    activity.FinishRequest(info.replace("err：", ""));
                }
            } else if (type.equals("deleteConsigneeAddress")) {
                if (info.equals("success")) {
                    activity.ItemDeleteSuccess();
                } else {
                    activity.FinishRequest(info.replace("err：", ""));
                }
            }
        }
    }

    /**
     * Caches one row's child views on the row via setTag, so recycled rows skip findViewById.
     */
    private static class MyViewHolder {
        TextView consigneeNameTxt;
        TextView consigneePhoneTxt;
        TextView addressTxt;
        ImageView checkImg;
        TextView checkHintTxt;
        ImageView deleteImg;
    }

    /**
     * Reads myConsigneeAddressList directly; getItem returns the position rather than the row map.
     */
    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return myConsigneeAddressList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MyViewHolder holder;

            if (convertView == null) {
                holder = new MyViewHolder();
                convertView = LayoutInflater.from(UserConsigneeAddressManageActivity.this).inflate(R.layout.wstx_user_consigneeaddress_manage_item, null);
                holder.consigneeNameTxt = (TextView) convertView.findViewById(R.id.wstx_user$consigneeaddress$manage_item_consigneename_txt);
                holder.consigneePhoneTxt = (TextView) convertView.findViewById(R.id.wstx_user$consigneeaddress$manage_item_consigneephone_txt);
                holder.addressTxt = (TextView) convertView.findViewById(R.id.wstx_user$consigneeaddress$manage_item_address_txt);
                holder.checkImg = (ImageView) convertView.findViewById(R.id.wstx_user$consigneeaddress$manage_item_check_img);
                holder.checkHintTxt = (TextView) convertView.findViewById(R.id.wstx_user$consigneeaddress$manage_item_check_hint_txt);
                holder.deleteImg = (ImageView) convertView.findViewById(R.id.wstx_user$consigneeaddress$manage_item_delete_img);
                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }

            holder.consigneeNameTxt.setText(myConsigneeAddressList.get(position).get("consigneeName").toString());
            holder.consigneePhoneTxt.setText(myConsigneeAddressList.get(position).get("consigneePhone").toString());
            // The address reads province, city and district run together, then two spaces, then
            // the detailed address.
            holder.addressTxt.setText(myConsigneeAddressList.get(position).get("provinceName").toString()
                    + myConsigneeAddressList.get(position).get("cityName").toString()
                    + myConsigneeAddressList.get(position).get("districtName").toString()
                    + "  " + myConsigneeAddressList.get(position).get("addressInfo").toString());
            // isDefault must hold a Boolean; it is cast, not parsed.
            if ((Boolean) myConsigneeAddressList.get(position).get("isDefault")) {
                holder.checkImg.setImageResource(R.drawable.wstx_icon_checked);
                holder.checkHintTxt.setText("默认地址");
            } else {
                holder.checkImg.setImageResource(R.drawable.wstx_icon_unchecked);
                holder.checkHintTxt.setText("设为默认");
            }

            // Listeners are rebound on every getView because a recycled row may now show a
            // different position, and each closure captures its own position.
            holder.checkImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps on the row that is already default are ignored. Every field is copied
                    // as a string with isDefault set to true, so the whole record is sent back as
                    // an update.
                    if (IsCanClick() && !(Boolean) myConsigneeAddressList.get(position).get("isDefault")) {
                        myItemSelectedPosition = position;

                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        dataMap.put("id", myConsigneeAddressList.get(position).get("id").toString());
                        dataMap.put("consigneeName", myConsigneeAddressList.get(position).get("consigneeName").toString());
                        dataMap.put("consigneePhone", myConsigneeAddressList.get(position).get("consigneePhone").toString());
                        dataMap.put("provinceId", myConsigneeAddressList.get(position).get("provinceId").toString());
                        dataMap.put("provinceName", myConsigneeAddressList.get(position).get("provinceName").toString());
                        dataMap.put("cityId", myConsigneeAddressList.get(position).get("cityId").toString());
                        dataMap.put("cityName", myConsigneeAddressList.get(position).get("cityName").toString());
                        dataMap.put("districtId", myConsigneeAddressList.get(position).get("districtId").toString());
                        dataMap.put("districtName", myConsigneeAddressList.get(position).get("districtName").toString());
                        dataMap.put("addressInfo", myConsigneeAddressList.get(position).get("addressInfo").toString());
                        dataMap.put("isDefault", true);

                        // Showing the bar before the request blocks further clicks until the
                        // reply's FinishRequest hides it.
                        myProgressBar.setVisibility(View.VISIBLE);

                        new MyUserConsigneeAddresses().AddOrUpdateConsigneeAddress(UserConsigneeAddressManageActivity.this, myHandler, dataMap);
                    }
                }
            });

            holder.deleteImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The busy check happens when the icon is tapped. The target position is
                    // recorded and the request sent only if the user confirms; cancel does
                    // nothing.
                    if (IsCanClick()) {
                        new AlertDialog.Builder(UserConsigneeAddressManageActivity.this)
                                .setTitle("警告")
                                .setMessage("您确定要删除此收货地址么？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        myItemSelectedPosition = position;

                                        myProgressBar.setVisibility(View.VISIBLE);

                                        // Only the row's id, converted to a string, identifies the
                                        // address to delete.
                                        new MyUserConsigneeAddresses().DeleteConsigneeAddress(UserConsigneeAddressManageActivity.this, myHandler, myConsigneeAddressList.get(position).get("id").toString());
                                    }
                                })
                                .setNegativeButton("取消", null).create().show();
                    }
                }
            });

            return convertView;
        }
    }
}
