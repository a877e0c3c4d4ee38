/*
 * Shows the comments for one commodity as a paged pull-to-refresh list, with four header tabs that
 * filter by comment type and show a count for each type. Init wires the tabs and the list and then
 * starts the first load; GetData sends the commodity id, type, page size and page number through
 * MyNetWork, and ClassHandler passes the reply to GetDataSuccess or GetDataFail, which both end in
 * FinishRequest. The three share myCommentList, myPagingFlagId and myCommentType: the page number
 * moves forward only on a pull-up, and it is moved back when a page comes back empty or fails. The
 * header counts are rewritten only when a reply arrives while the list is empty.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUser;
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
 * The activity keeps the rows, the page number and the selected type itself between requests,
 * because each network reply only carries one page.
 */
public class StoreCommodityCommentsActivity extends AppCompatActivity
{

    ////////////上下文 Handler Adapter////////////
    private Handler myHandler;
    private BaseAdapter myAdapter;

    ////////////顶栏控件////////////
    private LinearLayout myHeadBarLayout;
    private LinearLayout myHeadBarAllLayout;
    private LinearLayout myHeadBarPositiveLayout;
    private LinearLayout myHeadBarNeutralLayout;
    private LinearLayout myHeadBarNegativeLayout;

    ////////////控件////////////
    private PullToRefreshListView myPtrView;
    private ProgressBar myProgressBar;

    ////////////参数相关////////////
    private String myCommodityId;
    /**
     * The selected filter, taken from a tab's tag with its "type$" prefix removed: empty for All,
     * or "positive", "neutral" or "negative". It is sent as commentType on every request.
     */
    private String myCommentType = "";
    /**
     * Page size, sent as a string in each request.
     */
    private String myCommentCount = "10";
    /**
     * Rows the adapter draws, each holding the keys id, rate, content, commenterId, commenterName
     * and date; the list is cleared on refresh and reset, and new pages are appended to it.
     */
    private List<Map<String, Object>> myCommentList = new ArrayList<>();
    /**
     * A 1-based page number; GetData moves it forward on a pull-up, and it is moved back by one
     * when that page is empty or fails.
     */
    private int myPagingFlagId = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_commodity_comments);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.store_commodity_comments, menu);
        // The menu is inflated, but returning false keeps it from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // The settings item is consumed here and nothing else is done with it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void btnGoBack_click(View v)
    {
        finish();
    }

    //初始化
    private void Init()
    {
        ///////////////////上下文///////////////////
        myCommodityId = this.getIntent().getStringExtra("id");
        // The handler keeps only a weak reference, so a network reply still pending does not hold
        // on to a finished activity.
        myHandler = new ClassHandler(this);
        myAdapter = new MyAdapter();

        ///////////////////顶栏控件///////////////////
        myHeadBarLayout = (LinearLayout) findViewById(R.id.store$commodity$comments_headbar_layout);

        myHeadBarAllLayout = (LinearLayout) findViewById(R.id.store$commodity$comments_headbar_all_layout);
        // Removing the "type$" prefix from this tag gives the empty string, which equals the
        // starting myCommentType, so All is the tab selected at start and is drawn in red.
        myHeadBarAllLayout.setTag("type$");
        myHeadBarAllLayout.setOnClickListener(new MyHeadBarClickListener());
        ((TextView) myHeadBarAllLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_type_txt)).setText("全部");
        ((TextView) myHeadBarAllLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_type_txt)).setTextColor(getResources().getColor(R.color.red));
        ((TextView) myHeadBarAllLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setTextColor(getResources().getColor(R.color.red));

        myHeadBarPositiveLayout = (LinearLayout) findViewById(R.id.store$commodity$comments_headbar_positive_layout);
        // The part after "type$" becomes myCommentType when this tab is clicked, and it is also
        // the commentType value sent to the server.
        myHeadBarPositiveLayout.setTag("type$positive");
        myHeadBarPositiveLayout.setOnClickListener(new MyHeadBarClickListener());
        ((TextView) myHeadBarPositiveLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_type_txt)).setText("好评");
        ((TextView) myHeadBarPositiveLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_type_txt)).setTextColor(getResources().getColor(R.color.black));
        ((TextView) myHeadBarPositiveLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setTextColor(getResources().getColor(R.color.black));

        myHeadBarNeutralLayout = (LinearLayout) findViewById(R.id.store$commodity$comments_headbar_neutral_layout);
        // The same tag scheme lets the click listener find the old tab again with
        // findViewWithTag("type$" + type).
        myHeadBarNeutralLayout.setTag("type$neutral");
        myHeadBarNeutralLayout.setOnClickListener(new MyHeadBarClickListener());
        ((TextView) myHeadBarNeutralLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_type_txt)).setText("中评");
        ((TextView) myHeadBarNeutralLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_type_txt)).setTextColor(getResources().getColor(R.color.black));
        ((TextView) myHeadBarNeutralLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setTextColor(getResources().getColor(R.color.black));

        myHeadBarNegativeLayout = (LinearLayout) findViewById(R.id.store$commodity$comments_headbar_negative_layout);
        // The negative tab follows the same tag scheme and starts in black, as an unselected tab.
        myHeadBarNegativeLayout.setTag("type$negative");
        myHeadBarNegativeLayout.setOnClickListener(new MyHeadBarClickListener());
        ((TextView) myHeadBarNegativeLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_type_txt)).setText("差评");
        ((TextView) myHeadBarNegativeLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_type_txt)).setTextColor(getResources().getColor(R.color.black));
        ((TextView) myHeadBarNegativeLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setTextColor(getResources().getColor(R.color.black));

        ///////////////////控件///////////////////
        myPtrView = (PullToRefreshListView) findViewById(R.id.store$commodity$comments_ptrview);
        myPtrView.setAdapter(myAdapter);
        // Pulling down reloads from page 1 and clears the rows; pulling up asks for the next page
        // and keeps the rows.
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                GetData("refresh");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                GetData("load");
            }
        });
        new MyPullToRefresh().Init(myPtrView);

        myProgressBar = (ProgressBar) findViewById(R.id.store$commodity$comments_progressbar);

        // The first load starts at page 1 and puts the header into its loading state; the list is
        // already empty, so it is not cleared.
        GetData("init");
    }

    ////////////获取数据////////////
    private void GetData(String type)
    {
        ///////////////////分页页码///////////////////
        if (!(type.equals("load") && !myCommentList.isEmpty()))
        {
            myPagingFlagId = 1;
        } else
        {
            myPagingFlagId += 1;
        }

        ///////////////////下拉刷新///////////////////
        if (!type.equals("load"))
        {
            ((TextView) myHeadBarAllLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setText("（加载中）");
            ((TextView) myHeadBarPositiveLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setText("（加载中）");
            ((TextView) myHeadBarNeutralLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setText("（加载中）");
            ((TextView) myHeadBarNegativeLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setText("（加载中）");

            // The list must be emptied before the reply arrives: then GetDataSuccess sees an empty
            // list, writes fresh counts, and the new rows replace the old ones instead of being
            // added to them.
            if (type.equals("refresh") || type.equals("reset"))
            {
                myCommentList.clear();
                myAdapter.notifyDataSetChanged();
            }
        }

        // The progress bar is shown only for requests not started by a pull, since the pull view
        // has its own indicator; IsCanClick counts either one as busy.
        if (!myPtrView.isRefreshing())
        {
            myProgressBar.setVisibility(View.VISIBLE);
        }

        try
        {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            jsonRequest.put("commodityId", myCommodityId);
            jsonRequest.put("commentType", myCommentType);
            jsonRequest.put("commentCount", myCommentCount);
            jsonRequest.put("pagingFlagId", myPagingFlagId);

            // The reply comes back through myHandler, tagged "getData", and ClassHandler checks
            // for that same tag.
            new MyNetWork().SendRequest(this, myHandler, "getData", "store", "GetStoreCommodityComments", jsonRequest);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Turns one reply page into row maps and appends them; an empty page undoes the page step and
     * shows a message instead.
     */
    private void GetDataSuccess(JSONObject jsonData)
    {
        List<Map<String, Object>> nCommentList = new ArrayList<>();

        try
        {
            // The list is empty only on the first reply after init, refresh or reset, so later
            // pages leave the header counts as they are.
            if (myCommentList.isEmpty())
            {
                ((TextView) myHeadBarAllLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setText("（" + jsonData.getString("totalCount") + "）");
                ((TextView) myHeadBarPositiveLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setText("（" + jsonData.getString("positiveCount") + "）");
                ((TextView) myHeadBarNeutralLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setText("（" + jsonData.getString("neutralCount") + "）");
                ((TextView) myHeadBarNegativeLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setText("（" + jsonData.getString("negativeCount") + "）");
            }

            // A missing key throws JSONException, which is caught below; rows parsed before the
            // bad one stay in nCommentList and are still appended. If a count key is missing, no
            // rows are parsed at all.
            JSONArray jsonComments = jsonData.getJSONArray("comments");
            for (int i = 0; i < jsonComments.length(); i++)
            {
                Map<String, Object> commentMap = new HashMap<>();
                commentMap.put("id", jsonComments.getJSONObject(i).getString("commentId"));
                commentMap.put("rate", jsonComments.getJSONObject(i).getString("commentRate"));
                commentMap.put("content", jsonComments.getJSONObject(i).getString("commentContent"));
                commentMap.put("commenterId", jsonComments.getJSONObject(i).getString("commenterId"));
                // The server field commentName is stored under commenterName, which is the key the
                // adapter reads.
                commentMap.put("commenterName", jsonComments.getJSONObject(i).getString("commentName"));
                commentMap.put("date", jsonComments.getJSONObject(i).getString("commentDate"));
                nCommentList.add(commentMap);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (!nCommentList.isEmpty())
        {
            for (Map<String, Object> nCommentMap : nCommentList)
            {
                myCommentList.add(nCommentMap);
            }
            myAdapter.notifyDataSetChanged();

            FinishRequest("");
        } else
        {
            // An empty page undoes the step forward, so the next pull-up asks for the same page
            // again. Example: page 3 comes back empty, the number goes back to 2, and the next
            // load requests 3 once more.
            if (myPagingFlagId > 1)
            {
                myPagingFlagId -= 1;
            }
            // Which message is shown depends on whether anything is listed: nothing at all, or
            // just no more pages.
            if (myCommentList.isEmpty())
            {
                FinishRequest("暂无评价");
            } else
            {
                FinishRequest("暂无新评价");
            }
        }
    }

    /**
     * On failure the page number has already been moved back in ClassHandler. The header shows a
     * failure text only when no rows are listed, so counts already shown stay on screen.
     */
    private void GetDataFail(String msg)
    {
        if (myCommentList.isEmpty())
        {
            ((TextView) myHeadBarAllLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setText("（加载失败）");
            ((TextView) myHeadBarPositiveLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setText("（加载失败）");
            ((TextView) myHeadBarNeutralLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setText("（加载失败）");
            ((TextView) myHeadBarNegativeLayout.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setText("（加载失败）");
        }

        FinishRequest(msg);
    }

    //判断是否可点击
    public boolean IsCanClick()
    {
        // Clicks are refused while either loading indicator is active, and after that MyValidate
        // can still refuse a click that comes too soon.
        boolean result = !myPtrView.isRefreshing() && myProgressBar.getVisibility() != View.VISIBLE;

        if (result)
        {
            result = new MyValidate().IsCanShortClick();
        }

        return result;
    }

    ////////////结束请求////////////
    public void FinishRequest(String msg)
    {
        // An empty msg means the request ended with nothing to report, so no message is shown.
        if (!msg.equals(""))
        {
            new MyMsg().ShowMessage(this, msg, false);
        }

        // Both indicators are checked because either one may have been the one that started,
        // depending on how the request began.
        if (myPtrView.isRefreshing())
        {
            myPtrView.onRefreshComplete();
        }

        if (myProgressBar.getVisibility() == View.VISIBLE)
        {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    /*↓各个控件的监听类↓*/

    //顶栏点击监听类
    private class MyHeadBarClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // A tab click while a request is still running is ignored, so the page number and
            // filter cannot change under a pending reply.
            if (IsCanClick())
            {
                // For example, the tag "type$neutral" gives "neutral", and the All tab's tag
                // "type$" gives "".
                String nCommentType = v.getTag().toString().replace("type$", "");

                // Clicking the tab that is already selected just reloads it. Clicking another tab
                // first colours the old one black, found through the current myCommentType, and
                // only then stores the new type; reversing the order would make the lookup find
                // the new tab.
                if (nCommentType.equals(myCommentType))
                {
                    GetData("refresh");
                } else
                {
                    ((TextView) myHeadBarLayout.findViewWithTag("type$" + myCommentType).findViewById(R.id.wstx_store$commodity$comments_headbar_item_type_txt)).setTextColor(getResources().getColor(R.color.black));
                    ((TextView) myHeadBarLayout.findViewWithTag("type$" + myCommentType).findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setTextColor(getResources().getColor(R.color.black));
                    ((TextView) v.findViewById(R.id.wstx_store$commodity$comments_headbar_item_type_txt)).setTextColor(getResources().getColor(R.color.red));
                    ((TextView) v.findViewById(R.id.wstx_store$commodity$comments_headbar_item_value_txt)).setTextColor(getResources().getColor(R.color.red));
                    myCommentType = nCommentType;
                    GetData("reset");
                }
            }
        }
    }

    //适配器
    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // The row count follows myCommentList, so every change to that list must be followed
            // by notifyDataSetChanged.
            return myCommentList.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position, not the row map; rows are read directly from myCommentList in
            // getView.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            MyViewHolder holder;
            // A recycled view keeps its holder in its tag, so the child views are looked up only
            // once, when the row view is first inflated.
            if (convertView == null)
            {
                holder = new MyViewHolder();
                // Inflating with a null parent is what the SuppressLint on the class covers.
                convertView = LayoutInflater.from(StoreCommodityCommentsActivity.this).inflate(R.layout.wstx_store_commodity_comments_listview_item, null);
                holder.rateImg = (ImageView) convertView.findViewById(R.id.wstx_store$commodity$comments_listview_item_rate_img);
                holder.contentTxt = (TextView) convertView.findViewById(R.id.wstx_store$commodity$comments_listview_item_content_txt);
                holder.dateTxt = (TextView) convertView.findViewById(R.id.wstx_store$commodity$comments_listview_item_date_txt);
                holder.commenterNameTxt = (TextView) convertView.findViewById(R.id.wstx_store$commodity$comments_listview_item_commentername_txt);

                convertView.setTag(holder);
            } else
            {
                holder = (MyViewHolder) convertView.getTag();
            }

            //评分
            String rate = myCommentList.get(position).get("rate").toString();
            // Ratings "1" to "5" each choose their own star image; any other value sets no image,
            // so the ImageView keeps the one it already had.
            if (rate.equals("1"))
            {
                holder.rateImg.setImageResource(R.drawable.wstx_icon_star_01);
            } else if (rate.equals("2"))
            {
                holder.rateImg.setImageResource(R.drawable.wstx_icon_star_02);
            } else if (rate.equals("3"))
            {
                holder.rateImg.setImageResource(R.drawable.wstx_icon_star_03);
            } else if (rate.equals("4"))
            {
                holder.rateImg.setImageResource(R.drawable.wstx_icon_star_04);
            } else if (rate.equals("5"))
            {
                holder.rateImg.setImageResource(R.drawable.wstx_icon_star_05);
            }

            //评论内容
            holder.contentTxt.setText(myCommentList.get(position).get("content").toString());

            //评论日期
            holder.dateTxt.setText(myCommentList.get(position).get("date").toString());

            //评价人名称
            holder.commenterNameTxt.setText(myCommentList.get(position).get("commenterName").toString());

            return convertView;
        }
    }

    /**
     * Caches the four child views of one row view, so getView does not search for them again when
     * the view is reused.
     */
    private static class MyViewHolder
    {
        ImageView rateImg;
        TextView contentTxt;
        TextView dateTxt;
        TextView commenterNameTxt;
    }

    //消息类
    private static class ClassHandler extends Handler
    {
        WeakReference<StoreCommodityCommentsActivity> currentActivity;

        ClassHandler(StoreCommodityCommentsActivity activity)
        {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message)
        {
            //页面已被回收时不再处理
            if (currentActivity.get() == null)
            {
                return;
            }

            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");

            // Only messages tagged "getData" are handled; any other type is ignored.
            if (type.equals("getData"))
            {
                if (msg.equals("success"))
                {
                    // The parsed reply is taken from the "result" entry of the SerializableMap
                    // stored under "extra".
                    currentActivity.get().GetDataSuccess(
                            (JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
                } else
                {
                    // A failed pull-up undoes its page step here, before GetDataFail runs, so a
                    // retry asks for the same page again.
                    if (currentActivity.get().myPagingFlagId > 1)
                    {
                        currentActivity.get().myPagingFlagId -= 1;
                    }
                    // The "err：" prefix, written with a full-width colon, is removed before the
                    // text is shown to the user.
                    currentActivity.get().GetDataFail(msg.replace("err：", ""));
                }
            }
        }
    }
}
