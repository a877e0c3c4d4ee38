/*
 * Shows the districts of one city in a pull-to-refresh list and returns the one the user taps to
 * the caller. Init reads the city and current district ids from the launching intent, wires up the
 * list, and calls GetData, which asks MyAdminDivisions for the divisions under that city and
 * passes it myHandler. ClassHandler receives the reply as a message and calls BindData on success
 * or FinishRequest with the error text; both end the loading indicators. A tap marks the row, puts
 * districtId and districtName into a result with code 200, and finishes.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrilia.functions.MyAdminDivisions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.SerializableMap;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyAdminDivisionsDistrictsActivity extends AppCompatActivity {

    private TextView myTitleTxt;
    private PullToRefreshListView myPtrView;
    private ProgressBar myProgressBar;
    private BaseAdapter myAdapter;
    private Handler myHandler;
    private String myCityId = "";
    private String myCityName = "";
    /**
     * Starts as the district id passed in by the caller and is handed to MyAdminDivisions along
     * with the JSON when the list is built; a tap overwrites it with the chosen row's id.
     */
    private String myDistrictId = "";
    private String myDistrictName = "";
    /**
     * Index into myAdminDivisionList of the row flagged isSelected, or -1 when none is known; the
     * click handler uses it to clear the old flag, and getView updates it whenever it draws a
     * flagged row.
     */
    private int myItemSelectedPosition = -1;
    /**
     * Rows behind the adapter, each a map read through the keys id, name and isSelected; BindData
     * replaces the whole list instead of filling it in place, and the adapter always reads this
     * field afresh.
     */
    private List<Map<String, Object>> myAdminDivisionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_admindivisions_districts);

        Init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_admindivisions_districts, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is reported as handled without doing anything; every other item gets
        // the default handling.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    public void btnGoBack_click(View v) {
        finish();
    }

    private void Init() {
        // getExtras is dereferenced directly, so this screen must be started with extras holding
        // cityId, cityName and districtId.
        Bundle bundle = getIntent().getExtras();
        myCityId = bundle.getString("cityId");
        myCityName = bundle.getString("cityName");
        myDistrictId = bundle.getString("districtId");

        // The handler is created on the main thread during onCreate, so its messages, and with
        // them BindData and FinishRequest, run on the UI thread.
        myHandler = new ClassHandler(MyAdminDivisionsDistrictsActivity.this);
        myAdapter = new MyAdapter();

        myTitleTxt = (TextView) findViewById(R.id.my$admindivisions$districts_title_txt);
        myTitleTxt.setText(myCityName);
        myPtrView = (PullToRefreshListView) findViewById(R.id.my$admindivisions$districts_ptrview);
        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                GetData();
            }
        });
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's positions run one ahead of the adapter's rows, so position 1 maps to
                // index 0 of myAdminDivisionList.
                int nPosition = position - 1;

                // The previous flag is cleared first so that at most one map is marked selected;
                // for example, tapping index 2 after index 0 sets index 0 false and index 2 true,
                // then redraws.
                if (myItemSelectedPosition != -1) {
                    myAdminDivisionList.get(myItemSelectedPosition).put("isSelected", false);
                }
                myItemSelectedPosition = nPosition;
                myAdminDivisionList.get(myItemSelectedPosition).put("isSelected", true);
                myAdapter.notifyDataSetChanged();

                myDistrictId = myAdminDivisionList.get(nPosition).get("id").toString();
                myDistrictName = myAdminDivisionList.get(nPosition).get("name").toString();

                Bundle bundle = new Bundle();
                bundle.putString("districtId", myDistrictId);
                bundle.putString("districtName", myDistrictName);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                // Code 200 is the success code that
                // MyAdminDivisionsProvincesActivity.onActivityResult also tests for.
                setResult(200, intent);
                finish();
            }
        });
        new MyPullToRefresh().Init(myPtrView);

        myProgressBar = (ProgressBar) findViewById(R.id.my$admindivisions$districts_progressbar);

        GetData();
    }

    private void GetData() {
        // A pull gesture already shows its own refresh header, so the progress bar appears only
        // for loads that pulling did not start, such as the first one from Init.
        if (!myPtrView.isRefreshing()) {
            myProgressBar.setVisibility(View.VISIBLE);
        }

        // Requests level "city" with myCityId; the reply arrives later as a message on myHandler,
        // not as a return value.
        new MyAdminDivisions().GetAdminDivisions(MyAdminDivisionsDistrictsActivity.this, myHandler, "city", myCityId);
    }

    private void BindData(JSONObject jsonData) {
        // Pull-to-refresh is left enabled only after a failed load: a successful bind switches
        // PULL_FROM_START off, and the error path in ClassHandler switches it back on.
        if (myPtrView.getMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            // 之前没有数据，现在添加了数据，所以需要修改此选项
            myPtrView.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        // After notifyDataSetChanged the adapter redraws from the new list, and getView picks up
        // whichever row is flagged selected.
        myAdminDivisionList = new MyAdminDivisions().AdminDivisionList(myDistrictId, jsonData);
        myAdapter.notifyDataSetChanged();

        FinishRequest("");
    }

    /**
     * Ends every request, whether it succeeded (empty msg) or failed: shows msg only when it is
     * non-empty, stops the pull animation if it is running, and hides the progress bar.
     */
    private void FinishRequest(String msg) {
        if (!msg.equals("")) {
            new MyMsg().ShowMessage(MyAdminDivisionsDistrictsActivity.this, msg, false);
        }

        if (myPtrView.isRefreshing()) {
            myPtrView.onRefreshComplete();
        }
        if (myProgressBar.getVisibility() == View.VISIBLE) {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    @SuppressLint("InflateParams")
    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return myAdminDivisionList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row map; row data is read from
            // myAdminDivisionList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyViewHolder holder;
            // A recycled row carries its MyViewHolder in its tag, so the name TextView is looked
            // up only once per inflated row.
            if (convertView == null) {
                holder = new MyViewHolder();

                convertView = LayoutInflater.from(MyAdminDivisionsDistrictsActivity.this).inflate(R.layout.wstx_my_admindivisions_item, null);
                holder.nameTxt = (TextView) convertView.findViewById(R.id.wstx_my$admindivisions_item_name_txt);
                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }

            holder.nameTxt.setText(myAdminDivisionList.get(position).get("name").toString());
            // Each row must hold a Boolean under isSelected because the cast unboxes it. Drawing a
            // flagged row records its index so a later tap can clear it, and flagged rows are red,
            // others black.
            if ((Boolean) myAdminDivisionList.get(position).get("isSelected")) {
                myItemSelectedPosition = position;
                holder.nameTxt.setTextColor(getResources().getColor(R.color.red));
            } else {
                holder.nameTxt.setTextColor(getResources().getColor(R.color.black));
            }

            return convertView;
        }
    }

    private static class ClassHandler extends Handler {

        /**
         * Held weakly so a pending reply does not keep a finished activity alive; a reply that
         * arrives after the activity is collected is dropped.
         */
        WeakReference<MyAdminDivisionsDistrictsActivity> currentActivity;

        ClassHandler(MyAdminDivisionsDistrictsActivity activity) {
            this.currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");
            MyAdminDivisionsDistrictsActivity activity = currentActivity.get();
            if (activity == null) {
                return;
            }

            // Only getAdminDivisions replies are handled. On success the JSON sits under "result"
            // in the SerializableMap stored as "extra".
            if (type.equals("getAdminDivisions")) {
                if (msg.equals("success")) {
                    SerializableMap serializableMap = (SerializableMap) message.getData().get("extra");
                    Map<String, Object> myMap = serializableMap.GetMap();
                    JSONObject jsonData = (JSONObject) myMap.get("result");

                    activity.BindData(jsonData);
                } else {
                    if (activity.myPtrView.getMode() == PullToRefreshBase.Mode.DISABLED) {
                        activity.myPtrView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }

                    // On failure the text is shown without its err： prefix, and the mode reset
                    // above lets the user pull to retry.
                    activity.FinishRequest(msg.replace("err：", ""));
                }
            }
        }
    }

    /**
     * Holds the name TextView of one inflated row, stored in that row's tag.
     */
    private static class MyViewHolder {
        TextView nameTxt;
    }
}
