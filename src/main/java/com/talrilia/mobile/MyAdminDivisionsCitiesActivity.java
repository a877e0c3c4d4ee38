/*
 * Shows the cities of one province in a pull-to-refresh list and lets the user pick one, then
 * continues to a district picker. GetData asks MyAdminDivisions to load divisions for the province
 * id from the intent; the answer arrives on ClassHandler, which calls BindData on success or
 * FinishRequest with an error text. Tapping a row marks it selected, records the city id and name,
 * and starts MyAdminDivisionsDistrictsActivity for a result. When that screen returns result code
 * 200, this activity adds the chosen city to the returned extras, passes them back with the same
 * code, and finishes, so the caller receives province-level, city and district choices in one
 * bundle.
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

public class MyAdminDivisionsCitiesActivity extends AppCompatActivity
{
    private PullToRefreshListView myPtrView;
    private ProgressBar myProgressBar;

    private BaseAdapter myAdapter;
    private Handler myHandler;

    private TextView myTitleTxt;

    /**
     * Province id and name come from the intent; the id drives the data request and the name
     * becomes the title.
     */
    private String myProvinceId="";
    private String myProvinceName="";
    /**
     * Starts as the caller's cityId extra and is passed to AdminDivisionList, whose rows carry the
     * isSelected flags; a tap overwrites it with the chosen city.
     */
    private String myCityId="";
    private String myCityName="";
    /**
     * Not used on this screen beyond being forwarded to the district picker.
     */
    private String myDistrictId="";

    /**
     * Each row is a map read through the keys "id", "name" and "isSelected".
     */
    private List<Map<String,Object>> myAdminDivisionList=new ArrayList<>();
    /**
     * Index of the highlighted row in myAdminDivisionList, or -1 when none is highlighted.
     */
    private int myItemSelectedPosition=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_admindivisions_cities);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_admindivisions_cities, menu);
        // Returning false keeps the options menu from being displayed.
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
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only result code 200 is handled; any other result leaves this list open so another city
        // can be chosen.
        if(resultCode==200)
        {
            Bundle bundle=intent.getExtras();
            // The district picker's extras are reused, so whatever keys it returned stay in the
            // bundle alongside the city added here.
            bundle.putString("cityId", myCityId);
            bundle.putString("cityName", myCityName);

            Intent nIntent=new Intent();
            nIntent.putExtras(bundle);
            setResult(resultCode,nIntent);
            finish();
        }
    }

    public void btnGoBack_click(View v)
    {
        finish();
    }

    private void Init()
    {
        Bundle bundle = this.getIntent().getExtras();
        myProvinceId=bundle.getString("provinceId");
        myProvinceName=bundle.getString("provinceName");
        myCityId=bundle.getString("cityId");
        myDistrictId=bundle.getString("districtId");

        // Receives the asynchronous replies of GetAdminDivisions and hands them back to this
        // activity.
        myHandler =new ClassHandler(this);

        myAdapter =new MyAdapter();

        myTitleTxt=(TextView)findViewById(R.id.my$admindivisions$cities_title_txt);
        myTitleTxt.setText(myProvinceName);

        myPtrView=(PullToRefreshListView)findViewById(R.id.my$admindivisions$cities_ptrview);
        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull repeats the same request for the same province.
                GetData();
            }
        });
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The list view counts one leading row before the data rows, so tapping the first
                // city gives position 1 and index 0.
                int nPosition=position-1;
                if(myItemSelectedPosition!=-1)
                {
                    // The previous row's flag is cleared first so that at most one row is drawn in
                    // red.
                    myAdminDivisionList.get(myItemSelectedPosition).put("isSelected",false);
                }
                myItemSelectedPosition = nPosition;
                myAdminDivisionList.get(myItemSelectedPosition).put("isSelected",true);
                myAdapter.notifyDataSetChanged();
                myCityId=myAdminDivisionList.get(nPosition).get("id").toString();
                myCityName=myAdminDivisionList.get(nPosition).get("name").toString();
                Bundle bundle=new Bundle();
                bundle.putString("cityId", myCityId);
                bundle.putString("cityName", myCityName);
                bundle.putString("districtId", myDistrictId);
                Intent intent = new Intent(MyAdminDivisionsCitiesActivity.this, MyAdminDivisionsDistrictsActivity.class);
                intent.putExtras(bundle);
                // Request code 0 is not checked in onActivityResult; only the result code matters
                // there.
                startActivityForResult(intent,0);
            }
        });

        new MyPullToRefresh().Init(myPtrView);

        myProgressBar=(ProgressBar)findViewById(R.id.my$admindivisions$cities_progressbar);

        GetData();
    }

    private void GetData()
    {
        // During a pull the refresh header already shows progress, so the progress bar appears
        // only for the initial load.
        if(!myPtrView.isRefreshing())
        {
            myProgressBar.setVisibility(View.VISIBLE);
        }
        new MyAdminDivisions().GetAdminDivisions(this,myHandler,"province",myProvinceId);
    }

    private void BindData(JSONObject jsonData)
    {
        // Once data has loaded, pulling is turned off; the handler turns it back on after a failed
        // request so the user can retry.
        if(myPtrView.getMode()== PullToRefreshBase.Mode.PULL_FROM_START){myPtrView.setMode(PullToRefreshBase.Mode.DISABLED);}

        // The list is replaced and the old selection flags go with it. myItemSelectedPosition is
        // set again from isSelected once the new list is in place.
        myAdminDivisionList=new MyAdminDivisions().AdminDivisionList(myCityId,jsonData);
        myItemSelectedPosition=-1;
        for(int i=0;i<myAdminDivisionList.size();i++)
        {
            // If several rows are flagged, the loop leaves the last flagged index, e.g. flags at 2
            // and 5 give 5.
            if(Boolean.TRUE.equals(myAdminDivisionList.get(i).get("isSelected"))){myItemSelectedPosition=i;}
        }
        myAdapter.notifyDataSetChanged();

        FinishRequest("");
    }

    private void FinishRequest(String msg)
    {
        // An empty message means success, so nothing is shown.
        if(!msg.equals(""))
        {
            new MyMsg().ShowMessage(this,msg,false);
        }

        // Both indicators are reset here so success and failure end the request the same way.
        if(myPtrView.isRefreshing()){myPtrView.onRefreshComplete();}
        if(myProgressBar.getVisibility()==View.VISIBLE){ myProgressBar.setVisibility(View.GONE);}
    }

    private static class ClassHandler extends Handler
    {
        /**
         * A weak reference stops a pending message from keeping a finished activity alive;
         * handleMessage drops the message once it has been cleared.
         */
        WeakReference<MyAdminDivisionsCitiesActivity> currentActivity;

        ClassHandler(MyAdminDivisionsCitiesActivity activity)
        {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message)
        {
            if(currentActivity.get()==null){return;}
            String type=message.getData().getString("type");
            String msg=message.getData().getString("msg");

            if(type.equals("getAdminDivisions"))
            {
                if(msg.equals("success"))
                {
                    // On success the payload is a SerializableMap whose "result" entry holds the
                    // JSON reply.
                    SerializableMap serializableMap = (SerializableMap) message.getData().get("extra");
                    currentActivity.get().BindData((JSONObject) serializableMap.GetMap().get("result"));
                }
                else
                {
                    if(currentActivity.get().myPtrView.getMode()== PullToRefreshBase.Mode.DISABLED)
                    {
                        currentActivity.get().myPtrView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    // The "err：" prefix, written with a full-width colon, is stripped so only the
                    // reason text is shown.
                    currentActivity.get().FinishRequest(msg.replace("err：",""));
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    public  class MyAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return myAdminDivisionList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            MyViewHolder holder;
            if (convertView == null)
            {
                holder = new MyViewHolder();
                convertView = LayoutInflater.from(MyAdminDivisionsCitiesActivity.this).inflate(R.layout.wstx_my_admindivisions_item,null);
                holder.nameTxt = (TextView) convertView.findViewById(R.id.wstx_my$admindivisions_item_name_txt);
                convertView.setTag(holder);
            }
            else
            {
                // Reused rows keep their holder in the tag, so the name view is found only once
                // per inflated row.
                holder = (MyViewHolder) convertView.getTag();
            }

            holder.nameTxt.setText(myAdminDivisionList.get(position).get("name").toString());

            if((Boolean)myAdminDivisionList.get(position).get("isSelected"))
            {
                // Drawing a selected row also re-syncs the selected index with the flags.
                myItemSelectedPosition =position;
                holder.nameTxt.setTextColor(getResources().getColor(R.color.red));
            }
            else
            {
                holder.nameTxt.setTextColor(getResources().getColor(R.color.black));
            }

            return convertView;
        }
    }

    private static class MyViewHolder
    {
        TextView nameTxt;
    }
}
