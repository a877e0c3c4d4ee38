/*
 * Lets the user choose which forum plates are kept, saving the choice in a local SQLite table.
 * Init first loads the saved selection from the table, then GetData sends a network request; the
 * reply arrives through ClassHandler, which calls BindData. BindData flattens each plate type into
 * a header row followed by rows of up to three plates, and MyAdapter renders those rows. Tapping a
 * plate toggles it in myCustomPlateList. btnSave_click drops selections missing from the fetched
 * plates, rewrites the table and finishes with result 200. IsCanClick blocks taps and saving while
 * a request is pending.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrilia.app.MyDB;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBSHomeConfigActivity extends AppCompatActivity {

    /**
     * Table name used by the query in Init and by the delete and insert in btnSave_click.
     */
    public static String myDBName = "bbsCustomPlates";

    private Handler myHandler;
    private PullToRefreshListView myPtrView;
    private ProgressBar myProgressBar;
    private BaseAdapter myAdapter;

    /**
     * Every plate parsed from the server response, as maps with only "id" and "name" strings,
     * filled by ChildViewMap.
     */
    private List<Map<String, Object>> myPlateList = new ArrayList<>();
    /**
     * Rows shown by the adapter: "parent" maps carry a type name, and "child" maps carry a
     * three-slot "dataList".
     */
    private List<Map<String, Object>> myViewList = new ArrayList<>();
    /**
     * Current selection, held as maps of the same shape as myPlateList so that contains and remove
     * can match them by map equality.
     */
    private List<Map<String, Object>> myCustomPlateList = new ArrayList<>();
    /**
     * Set when the saved table has no rows, so that BindData selects every fetched plate by
     * default.
     */
    private boolean isFirstStartup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbs_home_config);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bbs_home_config, menu);
        // Returning false keeps the inflated menu from being displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return  true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void btnGoBack_click(View v) {
        finish();
    }

    public void btnSave_click(View v) {
        // Saving is refused while the progress bar or pull refresh shows that a request is still
        // pending.
        if (IsCanClick()) {
            if (!myPlateList.isEmpty()) {
                // Drop saved plates that no longer exist on the server
                Iterator<Map<String, Object>> plateIterator = myCustomPlateList.iterator();
                while (plateIterator.hasNext()) {
                    // HashMap equality compares contents, so a saved plate is kept only if a
                    // fetched plate has the same id and the same name; a plate renamed on the
                    // server is dropped here.
                    if (!myPlateList.contains(plateIterator.next())) {
                        plateIterator.remove();
                    }
                }
                if (myCustomPlateList.isEmpty()) {
                    new MyMsg().ShowMessage(this, "最少需选择一个版块", false);
                    return;
                }
                SQLiteDatabase db = new MyDB(this).getWritableDatabase();
                // The whole table is cleared and rewritten. Because Init reads rows in "_id asc"
                // order, the saved order is the order in which plates sit in myCustomPlateList.
                db.delete(myDBName, null, null);
                for (Map<String, Object> plateMap : myCustomPlateList) {
                    ContentValues cvPlate = new ContentValues();
                    cvPlate.put("id", plateMap.get("id").toString());
                    cvPlate.put("name", plateMap.get("name").toString());
                    db.insert(myDBName, null, cvPlate);
                }
                db.close();
                // The caller can check for result code 200 to see that a new selection was stored.
                setResult(200);
                this.finish();
            } else {
                new MyMsg().ShowMessage(BBSHomeConfigActivity.this, "请先获取数据", false);
            }
        }
    }


    private void Init() {
        myHandler = new ClassHandler(BBSHomeConfigActivity.this);
        myAdapter = new MyAdapter();

        myPtrView = (PullToRefreshListView) findViewById(R.id.bbs$home$config_ptrview);
        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                GetData();
            }
        });
        // Called after the refresh listener is set; MyPullToRefresh's own setup of the view is not
        // shown here.
        new MyPullToRefresh().Init(myPtrView);

        myProgressBar = (ProgressBar) findViewById(R.id.bbs$home$config_progressbar);

        SQLiteDatabase db  = new MyDB(this).getWritableDatabase();
        // An empty selection with null arguments reads every row of the table.
        Cursor curPlates = db.query(myDBName, null, "", null, null, null, "_id asc");
        if (curPlates.getCount() != 0) {
            while (curPlates.moveToNext()) {
                Map<String, Object> plateMap = new HashMap<>();
                plateMap.put("id", curPlates.getString(curPlates.getColumnIndex("id")));
                plateMap.put("name", curPlates.getString(curPlates.getColumnIndex("name")));
                myCustomPlateList.add(plateMap);
            }
        } else {
            isFirstStartup = true;
        }
        curPlates.close();
        db.close();

        // Runs after the saved selection is loaded, so that BindData can rely on myCustomPlateList
        // and isFirstStartup when it applies the first-startup default.
        GetData();
    }

    private void GetData() {
        // A pull refresh shows its own indicator, so the progress bar is shown only for the
        // initial load.
        if (!myPtrView.isRefreshing()) {
            myProgressBar.setVisibility(View.VISIBLE);
        }

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("plates", new JSONArray());
            // The reply is not returned here. It is delivered to myHandler as a message of type
            // "getData", and ClassHandler routes it to BindData or FinishRequest.
            new MyNetWork().SendRequest(BBSHomeConfigActivity.this, myHandler, "getData", "bbs", "GetBBSPlates", jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void BindData(JSONObject jsonData) {
        // After a successful load, pull refresh is turned off. The lists are never cleared, so a
        // second BindData would append a duplicate set of rows and plates.
        if (myPtrView.getMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            myPtrView.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        try {
            JSONArray jsonPlateTypes = jsonData.getJSONArray("plateTypes");
            for (int i = 0; i < jsonPlateTypes.length(); i++) {
                myViewList.add(ParentViewMap(jsonPlateTypes.getJSONObject(i).getString("plateTypeName")));
                JSONArray jsonPlates = jsonPlateTypes.getJSONObject(i).getJSONArray("plates");
                // Each child row holds up to three plates. With 7 plates, ceil(7/3) gives 3 rows.
                // The last row (j = 2) reads index 6, while indices 7 and 8 are out of range and
                // stay null.
                for (int j = 0; j < Math.ceil((double) jsonPlates.length() / 3); j++) {
                    int dataIndex2 = j * 3 + 1, dataIndex3 = j * 3 + 2;
                    JSONObject jsonData1 = jsonPlates.getJSONObject(j * 3 + 0);
                    JSONObject jsonData2 = null, jsonData3 = null;
                    if (dataIndex2 < jsonPlates.length())
                        jsonData2 = jsonPlates.getJSONObject(dataIndex2);
                    if (dataIndex3 < jsonPlates.length())
                        jsonData3 = jsonPlates.getJSONObject(dataIndex3);
                    myViewList.add(ChildViewMap(jsonData1, jsonData2, jsonData3));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no saved rows, every fetched plate starts out selected. A parse error above still
        // reaches this point, using whatever plates were collected before the failure.
        if (isFirstStartup) {
            for (Map<String, Object> plateMap : myPlateList) {
                myCustomPlateList.add(plateMap);
            }
        }

        myAdapter.notifyDataSetChanged();
        // The empty message shows no text; this call only stops the refresh indicator and hides
        // the progress bar.
        FinishRequest("");
    }

    private Map<String, Object> ParentViewMap(String name) {
        Map<String, Object> parentViewMap = new HashMap<>();
        parentViewMap.put("viewType", "parent");
        parentViewMap.put("name", name);
        return parentViewMap;
    }

    /**
     * Adds each non-null plate to myPlateList as it is read. The returned row always has a
     * dataList of exactly three entries, with null filling the missing slots, because getView
     * reads indices 0 to 2 without checking the size.
     */
    private Map<String, Object> ChildViewMap(JSONObject jsonChild1, JSONObject jsonChild2, JSONObject jsonChild3) {
        Map<String, Object> childViewMap = new HashMap<>();
        childViewMap.put("viewType", "child");
        try {
            Map<String, Object> dataMap1 = new HashMap<>(), dataMap2 = null, dataMap3 = null;
            dataMap1.put("id", jsonChild1.getString("plateId"));
            dataMap1.put("name", jsonChild1.getString("plateName"));
            myPlateList.add(dataMap1);
            if (jsonChild2 != null) {
                dataMap2 = new HashMap<>();
                dataMap2.put("id", jsonChild2.getString("plateId"));
                dataMap2.put("name", jsonChild2.getString("plateName"));
                myPlateList.add(dataMap2);
            }
            if (jsonChild3 != null) {
                dataMap3 = new HashMap<>();
                dataMap3.put("id", jsonChild3.getString("plateId"));
                dataMap3.put("name", jsonChild3.getString("plateName"));
                myPlateList.add(dataMap3);
            }

            List<Map<String, Object>> dataList = new ArrayList<>();
            dataList.add(dataMap1);
            dataList.add(dataMap2);
            dataList.add(dataMap3);
            childViewMap.put("dataList", dataList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return childViewMap;
    }

    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter {

        /**
         * These values must stay in the range 0 to getViewTypeCount() - 1, as ListView requires.
         */
        private int ItemType_Parent = 0;
        private int ItemType_Child = 1;

        @Override
        public int getCount() {
            return myViewList.size();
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
        public int getItemViewType(int position) {
            // Every row in myViewList must carry a "viewType" key, or this lookup fails.
            return myViewList.get(position).get("viewType").equals("parent") ? ItemType_Parent : ItemType_Child;
        }

        @Override
        public int getViewTypeCount() {
            // Two types ensure that ListView recycles a convertView only into a row of the same
            // type, so the holder always has the fields the branch below uses.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                if (getItemViewType(position) == ItemType_Parent) {
                    convertView = LayoutInflater.from(BBSHomeConfigActivity.this).inflate(R.layout.wstx_bbs_home_config_parent_item, null);
                    holder.parentName = (TextView) convertView.findViewById(R.id.wstx_bbs$home$config_parent_item_name_txt);
                } else {
                    convertView = LayoutInflater.from(BBSHomeConfigActivity.this).inflate(R.layout.wstx_bbs_home_config_child_item, null);
                    holder.childLayout1 = (RelativeLayout) convertView.findViewById(R.id.wstx_bbs$home$config_child_item_child1_layout);
                    holder.childNameTxt1 = (TextView) convertView.findViewById(R.id.wstx_bbs$home$config_child_item_child1_name_txt);
                    holder.childLayout2 = (RelativeLayout) convertView.findViewById(R.id.wstx_bbs$home$config_child_item_child2_layout);
                    holder.childNameTxt2 = (TextView) convertView.findViewById(R.id.wstx_bbs$home$config_child_item_child2_name_txt);
                    holder.childLayout3 = (RelativeLayout) convertView.findViewById(R.id.wstx_bbs$home$config_child_item_child3_layout);
                    holder.childNameTxt3 = (TextView) convertView.findViewById(R.id.wstx_bbs$home$config_child_item_child3_name_txt);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Content is rebound on every call, including for recycled views, because a holder
            // keeps stale text and listeners from its previous position.
            if (getItemViewType(position) == ItemType_Parent) {
                holder.parentName.setText(myViewList.get(position).get("name").toString());
            } else {
                List<Map<String, Object>> dataList = (List<Map<String, Object>>) myViewList.get(position).get("dataList");
                BindItemEvent(holder.childLayout1, holder.childNameTxt1, dataList.get(0));
                BindItemEvent(holder.childLayout2, holder.childNameTxt2, dataList.get(1));
                BindItemEvent(holder.childLayout3, holder.childNameTxt3, dataList.get(2));
            }

            return convertView;
        }
    }

    private static class ViewHolder {
        TextView parentName;
        RelativeLayout childLayout1;
        TextView childNameTxt1;
        RelativeLayout childLayout2;
        TextView childNameTxt2;
        RelativeLayout childLayout3;
        TextView childNameTxt3;
    }


    /**
     * Binds one of the three plate slots in a child row. A null map means an empty slot, so its
     * text and click listener are cleared and the slot is painted white.
     */
    private void BindItemEvent(RelativeLayout layout, TextView nameTxt, Map<String, Object> dataMap) {
        if (dataMap == null) {
            nameTxt.setText("");
            nameTxt.setOnClickListener(null);
            layout.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            nameTxt.setText(dataMap.get("name").toString());
            nameTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (IsCanClick()) {
                        // The membership test uses map equality. Toggling therefore stays
                        // consistent with selections loaded from the database, which are separate
                        // map objects with equal contents.
                        if (!myCustomPlateList.contains(dataMap)) {
                            myCustomPlateList.add(dataMap);
                            nameTxt.setTextColor(getResources().getColor(R.color.red));
                            layout.setBackgroundResource(R.drawable.wstx_border_corner_selected);
                        } else {
                            myCustomPlateList.remove(dataMap);
                            nameTxt.setTextColor(getResources().getColor(R.color.gray_02));
                            layout.setBackgroundResource(R.drawable.wstx_border_corner_default);
                        }
                    }
                }
            });

            // Colours are applied after the listener is set, because a recycled view may still
            // show the selected state of a different plate.
            if (!myCustomPlateList.contains(dataMap)) {
                nameTxt.setTextColor(getResources().getColor(R.color.gray_02));
                layout.setBackgroundResource(R.drawable.wstx_border_corner_default);
            } else {
                nameTxt.setTextColor(getResources().getColor(R.color.red));
                layout.setBackgroundResource(R.drawable.wstx_border_corner_selected);
            }
        }
    }

    private boolean IsCanClick() {
        // Taps are ignored while a load is in progress. After that, the decision is left to
        // MyValidate's IsCanShortClick check.
        if (myProgressBar.getVisibility() == View.VISIBLE || myPtrView.isRefreshing()) {
            return false;
        }

        return new MyValidate().IsCanShortClick();
    }

    private void FinishRequest(String msg) {
        // An empty string means success and shows no message. The indicator reset below runs in
        // both cases.
        if (!msg.equals("")) {
            new MyMsg().ShowMessage(BBSHomeConfigActivity.this, msg, false);
        }
        if (myPtrView.isRefreshing()) {
            myPtrView.onRefreshComplete();
        }
        if (myProgressBar.getVisibility() == View.VISIBLE) {
            myProgressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Holds the activity through a weak reference, so that a reply arriving late does not keep a
     * finished activity alive.
     */
    private static class ClassHandler extends Handler {
        WeakReference<BBSHomeConfigActivity> currentActivity;
        ClassHandler(BBSHomeConfigActivity activity) {
            currentActivity = new WeakReference<BBSHomeConfigActivity>(activity);
        }
        @Override
        public void handleMessage(Message message) {
            // If the activity has already been collected, the reply is dropped.
            if (currentActivity.get() == null) return;
            final String type = message.getData().getString("type");
            final String msg = message.getData().getString("msg");
            if (type.equals("getData")) {
                if (msg.equals("success")) {
                    // On success, the parsed JSON response is read from the "result" entry of the
                    // SerializableMap stored under "extra".
                    SerializableMap extra = (SerializableMap) message.getData().get("extra");
                    JSONObject data = (JSONObject) extra.GetMap().get("result");
                    currentActivity.get().BindData(data);
                } else {
                    // On failure, pull refresh is re-enabled so that the user can retry. The
                    // "err：" prefix is removed before the message is shown.
                    if (currentActivity.get().myPtrView.getMode() == PullToRefreshBase.Mode.DISABLED) {
                        currentActivity.get().myPtrView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    currentActivity.get().FinishRequest(msg.replace("err：", ""));
                }
            }
       }
    }
}
