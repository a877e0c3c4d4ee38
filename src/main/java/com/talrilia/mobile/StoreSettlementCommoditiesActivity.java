/*
 * Lists the commodities handed over in the intent extras, under a header showing the item total.
 * Init reads the "count" value and the "commodities" list from a SerializableMap extra; MyAdapter
 * then renders one row per list entry, reusing row views through MyViewHolder. Images load through
 * MyImageView, and the scroll listener pauses loading while the list scrolls or flings. The image
 * loader's memory cache is cleared whenever the screen is paused.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.SerializableMap;
import com.talrilia.widgets.MyImageView;

import java.util.List;
import java.util.Map;

public class StoreSettlementCommoditiesActivity extends AppCompatActivity {
    /**
     * Taken as-is from the "count" extra and used only for the header; it is not computed from the
     * list.
     */
    private int myCommodityCount;
    /**
     * Each entry must hold "iconUrl", "name", "specification", "price" and "count", because
     * getView calls toString on each of them.
     */
    private List<Map<String, Object>> myCommodityList;

    private TextView myCountTxt;
    private ListView myListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_settlement_commodities);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_settlement_commodities, menu);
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
        //清空MemoryCache
        new MyApplication().ClearImageLoaderMemoryCache();
    }

    //btnGoBack_click 返回
    public void btnGoBack_click(View view){
        finish();
    }

    //Init
    private void Init() {
        // 获取Bundle
        Bundle bundle = this.getIntent().getExtras();

        // 初始化
        myCommodityCount = bundle.getInt("count");
        SerializableMap sMap = (SerializableMap) bundle.getSerializable("sMap");
        Map<String, Object> map = sMap.GetMap();
        // An unchecked cast: the "commodities" entry must be a List of maps, or reading it fails
        // at runtime.
        myCommodityList = (List<Map<String, Object>>) map.get("commodities");

        myCountTxt = (TextView) findViewById(R.id.store$settlement$commodities_count_txt);
        // e.g. a count of 3 gives "共3件".
        myCountTxt.setText("共" + myCommodityCount + "件");

        myListView = (ListView) findViewById(R.id.store$settlement$commodities_listview);
        myListView.setAdapter(new MyAdapter());
        // The two true flags pause image loading while the list is being scrolled and while it
        // flings, and resume it when the list stops.
        myListView.setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));
    }

    /**
     * 内部类MyAdapter
     */
    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One row per commodity in the list passed in.
            return myCommodityList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the commodity map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            MyViewHolder holder;
            // A new row is inflated only when the list has none to recycle; recycled rows bring
            // their holder back from the tag, so findViewById runs once per row view.
            if (view == null) {
                holder = new MyViewHolder();
                // 加载item布局
                view = LayoutInflater.from(StoreSettlementCommoditiesActivity.this).inflate(R.layout.wstx_store_settlement_commodities_item, null);
                holder.commodityIconImg = (MyImageView) view.findViewById(R.id.wstx_store$settlement$commodities_item_icon_img);
                holder.commodityNameTxt = (TextView) view.findViewById(R.id.wstx_store$settlement$commodities_item_name_txt);
                holder.commoditySpecificationTxt = (TextView) view.findViewById(R.id.wstx_store$settlement$commodities_item_specification_txt);
                holder.commodityPriceTxt = (TextView) view.findViewById(R.id.wstx_store$settlement$commodities_item_price_txt);
                holder.commodityCountTxt = (TextView) view.findViewById(R.id.wstx_store$settlement$commodities_item_count_txt);

                view.setTag(holder);
            } else {
                holder = (MyViewHolder) view.getTag();
            }

            //加载图片
            holder.commodityIconImg.Init(myCommodityList.get(position).get("iconUrl").toString(), -1, "small");
            holder.commodityIconImg.LoadImg();
            holder.commodityNameTxt.setText(myCommodityList.get(position).get("name").toString());
            holder.commoditySpecificationTxt.setText(myCommodityList.get(position).get("specification").toString());
            // e.g. price "12.5" and count 2 show as "￥12.5" and "x2".
            holder.commodityPriceTxt.setText("￥" + myCommodityList.get(position).get("price").toString());
            holder.commodityCountTxt.setText("x" + myCommodityList.get(position).get("count").toString());

            return view;
        }
    }

    /**
     * 内部类MyViewHolder
     */
    private static class MyViewHolder {
        /**
         * Cached in the row view's tag by getView and filled in once when the row is first
         * inflated.
         */
        MyImageView commodityIconImg;
        TextView commodityNameTxt;
        TextView commoditySpecificationTxt;
        TextView commodityPriceTxt;
        TextView commodityCountTxt;
    }
}
