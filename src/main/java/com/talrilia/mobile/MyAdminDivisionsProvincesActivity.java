/*
 * Lists the top-level divisions and, when one is tapped, opens MyAdminDivisionsCitiesActivity for
 * it, then passes a result with code 200 back up with the chosen province added. Init reads the
 * province, city and district ids from the launching intent, wires up the list, and calls GetData;
 * ClassHandler delivers the reply to BindData or, on error, to FinishRequest, and both end the
 * loading indicators. This screen closes with a result only when the child returns code 200; any
 * other result leaves it open so the user can choose again.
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

public class MyAdminDivisionsProvincesActivity extends AppCompatActivity {

    private PullToRefreshListView myPtrView;
    private ProgressBar myProgressBar;
    private BaseAdapter myAdapter;
    private Handler myHandler;
    private String myProvinceId = "";
    private String myProvinceName = "";
    /**
     * cityId and districtId are not used on this screen; they are only forwarded to the city
     * screen when a province is tapped.
     */
    private String myCityId = "";
    private String myDistrictId = "";
    /**
     * Index of the row flagged isSelected, or -1; the click handler and getView keep it up to
     * date.
     */
    private int myItemSelectedPosition = -1;
    private List<Map<String, Object>> myAdminDivisionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_admindivisions_provinces);

        Init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_admindivisions_provinces, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 200 counts as a completed pick. The child's extras are reused, so data
        // must carry extras, and provinceId and provinceName are added, giving the caller whatever
        // the child returned plus this level in one bundle.
        if (resultCode == 200) {
            Bundle bundle = data.getExtras();
            // These hold the last tapped province, because the click handler set them before
            // starting the child.
            bundle.putString("provinceId", myProvinceId);
            bundle.putString("provinceName", myProvinceName);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(resultCode, intent);
            finish();
        }
    }

    public void btnGoBack_click(View v) {
        finish();
    }

    private void Init() {
        Bundle bundle = getIntent().getExtras();
        myProvinceId = bundle.getString("provinceId");
        // getExtras is dereferenced directly, so this screen must be started with extras.
        myCityId = bundle.getString("cityId");
        myDistrictId = bundle.getString("districtId");

        myHandler = new ClassHandler(MyAdminDivisionsProvincesActivity.this);
        myAdapter = new MyAdapter();

        myPtrView = (PullToRefreshListView) findViewById(R.id.my$admindivisions$provinces_ptrview);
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
                // Position 1 is the first adapter row, hence the shift by one.
                int nPosition = position - 1;

                // This screen stays open after a tap, so the red highlight set here is still
                // showing when the user comes back from the city screen.
                if (myItemSelectedPosition != -1) {
                    myAdminDivisionList.get(myItemSelectedPosition).put("isSelected", false);
                }
                myItemSelectedPosition = nPosition;
                myAdminDivisionList.get(myItemSelectedPosition).put("isSelected", true);
                myAdapter.notifyDataSetChanged();

                myProvinceId = myAdminDivisionList.get(nPosition).get("id").toString();
                myProvinceName = myAdminDivisionList.get(nPosition).get("name").toString();

                Bundle bundle = new Bundle();
                bundle.putString("provinceId", myProvinceId);
                bundle.putString("provinceName", myProvinceName);
                bundle.putString("cityId", myCityId);
                bundle.putString("districtId", myDistrictId);
                Intent intent = new Intent(MyAdminDivisionsProvincesActivity.this, MyAdminDivisionsCitiesActivity.class);
                intent.putExtras(bundle);
                // onActivityResult ignores the request code 0 and looks only at the result code.
                startActivityForResult(intent, 0);
            }
        });
        new MyPullToRefresh().Init(myPtrView);

        myProgressBar = (ProgressBar) findViewById(R.id.my$admindivisions$provinces_progressbar);

        GetData();
    }

    private void GetData() {
        // The progress bar is shown only when a pull gesture is not already showing its own
        // header.
        if (!myPtrView.isRefreshing()) {
            myProgressBar.setVisibility(View.VISIBLE);
        }

        // Empty level and id request the top-level list; the reply arrives later as a message on
        // myHandler.
        new MyAdminDivisions().GetAdminDivisions(MyAdminDivisionsProvincesActivity.this, myHandler, "", "");
    }

    private void BindData(JSONObject jsonData) {
        // Pulling is allowed only after a failed load: success turns PULL_FROM_START off here, and
        // the error branch of ClassHandler turns it back on.
        if (myPtrView.getMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            // 之前没有数据，现在添加了数据，所以需要修改此选项
            myPtrView.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        // The whole list is replaced, and it is built with the current province id along with the
        // reply before the adapter redraws.
        myAdminDivisionList = new MyAdminDivisions().AdminDivisionList(myProvinceId, jsonData);
        myAdapter.notifyDataSetChanged();

        FinishRequest("");
    }

    /**
     * Called on both success (empty msg) and failure: shows a message only for non-empty text,
     * ends any running pull animation, and hides the progress bar.
     */
    private void FinishRequest(String msg) {
        if (!msg.equals("")) {
            new MyMsg().ShowMessage(MyAdminDivisionsProvincesActivity.this, msg, false);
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
            // Returns the position, not the row map; row data is read from myAdminDivisionList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyViewHolder holder;
            // A recycled row already carries its MyViewHolder in its tag, so only new rows are
            // inflated and searched.
            if (convertView == null) {
                holder = new MyViewHolder();

                convertView = LayoutInflater.from(MyAdminDivisionsProvincesActivity.this).inflate(R.layout.wstx_my_admindivisions_item, null);
                holder.nameTxt = (TextView) convertView.findViewById(R.id.wstx_my$admindivisions_item_name_txt);
                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }

            holder.nameTxt.setText(myAdminDivisionList.get(position).get("name").toString());
            // Every row must carry a Boolean under isSelected because the cast unboxes it; drawing
            // a flagged row records its index for the next tap to clear.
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
         * A weak reference keeps a pending reply from holding a finished activity in memory.
         */
        WeakReference<MyAdminDivisionsProvincesActivity> currentActivity;

        ClassHandler(MyAdminDivisionsProvincesActivity activity) {
            this.currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            MyAdminDivisionsProvincesActivity activity = currentActivity.get();
            // A message that arrives after the activity is collected is dropped before its data is
            // read.
            if (activity == null) {
                return;
            }
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");

            // Only getAdminDivisions replies are acted on; on success the JSON is under "result"
            // in the SerializableMap stored as "extra".
            if (type.equals("getAdminDivisions")) {
                if (msg.equals("success")) {
                    SerializableMap serializableMap = (SerializableMap) message.getData().get("extra");
                    Map<String, Object> myMap = serializableMap.GetMap();
                    JSONObject jsonData = (JSONObject) myMap.get("result");

                    currentActivity.get().BindData(jsonData);
                } else {
                    if (currentActivity.get().myPtrView.getMode() == PullToRefreshBase.Mode.DISABLED) {
                        currentActivity.get().myPtrView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }

                    // The error text is shown without its err： prefix.
                    currentActivity.get().FinishRequest(msg.replace("err：", ""));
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
