/*
 * Lists the user's collected items of one kind (news, post or product) in a pull-to-refresh list.
 * GetData sends an asynchronous request through MyUserCollects, passing myHandler. ClassHandler
 * receives the "getUserCollects" reply and calls BindData on success or FinishRequest on error.
 * The type buttons change myCollectType and reload from scratch. The adapter picks every row's
 * layout from that same current type. Opening a row records its index, so onActivityResult can
 * drop the row if the opened page reports it is no longer collected.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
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
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApplication;
import com.talrilia.bbs.MyBBS;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.news.MyNews;
import com.talrilia.user.MyUserCollects;
import com.talrilia.widgets.MyImageView;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserCollectsActivity extends AppCompatActivity
{

    /**
     * Holds the current kind of collection. The request, the adapter's view type and
     * GoToTargrtPage all read it.
     */
    private String myCollectType = "news";

    /**
     * Shared by the adapter, paging and onActivityResult. Each map is read for the keys
     * collectObjectId, collectObjectIconUrl, collectObjectTitle, collectDate and isValid (a
     * Boolean).
     */
    private List<Map<String, Object>> myDataList = new ArrayList<>();

    private Handler myHandler;

    private BaseAdapter myAdapter;
    private ProgressBar myProgressBar;

    private TextView myNewsBtn, myPostBtn, myProductBtn;
    private PullToRefreshListView myPtrView;

    /**
     * Index in myDataList of the row last opened, set by GoToTargrtPage.
     */
    private int mySelectedPosition;

    /**
     * The last loaded row's collectObjectId, sent when loading more. It is an empty string when
     * the first page is wanted.
     */
    private String myPagingFlagId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_collects);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.user_collects, menu);

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings) { return true; }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Frees cached images whenever the screen leaves the foreground.
        new MyApplication().ClearImageLoaderMemoryCache();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 200 is the result the opened page reports back. Only an isCollected value of false
        // removes the row, and mySelectedPosition is used to find it.
        if(resultCode == 200)
        {
            // 未收藏
            if(!data.getBooleanExtra("isCollected",false))
            {
                myDataList.remove(mySelectedPosition);
                myAdapter.notifyDataSetChanged();
            }
        }
    }

    // region 点击事件

    // 返回按钮
    public void btnGoBack_click(View v)
    {
        finish();
    }

    // 新闻按钮
    public void btnNews_click(View v)
    {
        CollectsTypeBtnClick("news");
    }

    // 跟帖按钮
    public void btnPost_click(View v)
    {
        CollectsTypeBtnClick("post");
    }

    // 商品按钮
    public void btnProduct_click(View v)
    {
        CollectsTypeBtnClick("product");
    }

    // 收藏的类型按钮点击
    private void CollectsTypeBtnClick(String collectsType)
    {
        // Ignores the tap while a request is running, so the type cannot change under a pending
        // reply.
        if (!IsCanClick())
        {
            return;
        }

        myCollectType = collectsType;

        // All three buttons are first reset to gray, then only the chosen one is set to red.
        myNewsBtn.setTextColor(getResources().getColor(R.color.gray_02));
        myPostBtn.setTextColor(getResources().getColor(R.color.gray_02));
        myProductBtn.setTextColor(getResources().getColor(R.color.gray_02));

        // 新闻
        if (myCollectType.equals("news"))
        {
            myNewsBtn.setTextColor(getResources().getColor(R.color.red));
        }
        // 论坛跟帖
        else if (myCollectType.equals("post"))
        {
            myPostBtn.setTextColor(getResources().getColor(R.color.red));
        }
        // 商品
        else if (myCollectType.equals("product"))
        {
            myProductBtn.setTextColor(getResources().getColor(R.color.red));
        }

        // Scrolls to the top before the reload, so the new list starts at its first row.
        myPtrView.getRefreshableView().setSelection(0);

        // "reset" clears the current rows and requests the first page of the new type.
        GetData("reset");
    }
    // 收藏的类型按钮点击

    // endregion

    // region 加载数据

    // 初始化内容
    private void Init()
    {
        // The handler must exist before the first GetData, because the request reports back
        // through it.
        myHandler = new ClassHandler(UserCollectsActivity.this);
        myAdapter = new MyAdapter();

        myNewsBtn = (TextView) findViewById(R.id.user$collects_news_btn);
        myPostBtn = (TextView) findViewById(R.id.user$collects_post_btn);
        myProductBtn = (TextView) findViewById(R.id.user$collects_product_btn);

        myPtrView = (PullToRefreshListView) findViewById(R.id.user$collects_ptrview);

        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Pulling down reloads the first page; pulling up appends the next page.
                GetData("refresh");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                GetData("load");
            }
        });
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 is not treated as a data row, so one is subtracted and negative
                // results are ignored. For example, a tap at position 3 opens myDataList row 2.
                int nPosition = position - 1;

                if (IsCanClick() && nPosition >= 0)
                {
                    GoToTargrtPage(nPosition);
                }
            }
        });

        new MyPullToRefresh().Init(myPtrView);
        // Pauses image loading while the list scrolls and while it flings (the two true flags).
        myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));

        myProgressBar = (ProgressBar) findViewById(R.id.user$collects_progressbar);

        // The first page of "news" is loaded without clearing the list.
        GetData("init");
    }
    // 初始化内容

    // 获取数据
    private void GetData(String type)
    {
        // Only "load" on a non-empty list pages onward. With 20 rows, it sends row 19's
        // collectObjectId. Every other case, including "load" on an empty list, sends "" for the
        // first page.
        if (type.equals("load") && !myDataList.isEmpty())
        {
            myPagingFlagId = myDataList.get(myDataList.size()-1).get("collectObjectId").toString();
        }
        else
        {
            myPagingFlagId = "";
        }

        // "refresh" and "reset" empty the list before the request; "init" and "load" keep existing
        // rows and append to them.
        if (type.equals("refresh") || type.equals("reset"))
        {
            myDataList.clear();
            myAdapter.notifyDataSetChanged();
        }
        // The progress bar is shown only when the pull-to-refresh header is not already showing
        // its own indicator. IsCanClick also treats the visible bar as a busy flag.
        if (!myPtrView.isRefreshing())
        {
            myProgressBar.setVisibility(View.VISIBLE);
        }

        // Returns before the data arrives; the reply comes later through myHandler.
        new MyUserCollects().GetData(UserCollectsActivity.this, myHandler, myCollectType, myPagingFlagId);
    }
    // 获取数据

    // 绑定数据
    private void BindData(JSONObject jsonData)
    {
        List<Map<String, Object>> nDataList = new MyUserCollects().DataList(jsonData);

        // New rows are appended. After a refresh or reset the list was already emptied, so they
        // form the whole list.
        if (!nDataList.isEmpty())
        {
            for (Map<String, Object> dataMap : nDataList)
            {
                myDataList.add(dataMap);
            }

            myAdapter.notifyDataSetChanged();

            FinishRequest("");
        }
        else
        {
            // The message depends on whether any rows exist: "暂无数据" (no data yet) when the list is
            // empty, and "暂无新数据" (no new data) when a later page comes back empty.
            if (myDataList.isEmpty())
            {
                FinishRequest("暂无数据");
            }
            else
            {
                FinishRequest("暂无新数据");
            }
        }
    }
    // 绑定数据

    // 是否能点击
    private boolean IsCanClick()
    {
        // A tap is allowed only when no pull refresh is running, the progress bar is hidden, and
        // MyValidate().IsCanShortClick() returns true.
        return !(myPtrView.isRefreshing() || myProgressBar.getVisibility() == View.VISIBLE) && new MyValidate().IsCanShortClick();
    }
    // 是否能点击

    // 请求完毕
    private void FinishRequest(String msg)
    {
        // An empty message shows nothing. Both busy indicators are cleared in every case, which
        // unblocks IsCanClick.
        if (!msg.equals(""))
        {
            new MyMsg().ShowMessage(UserCollectsActivity.this, msg, false);
        }

        if (myPtrView.isRefreshing())
        {
            myPtrView.onRefreshComplete();
        }
        if (myProgressBar.getVisibility() == View.VISIBLE)
        {
            myProgressBar.setVisibility(View.GONE);
        }
    }
    // 请求完毕

    // 跳转到目标页面
    private void GoToTargrtPage(int position)
    {
        // The index is stored before opening the page, so the result can find the same row later.
        mySelectedPosition = position;

        // Rows marked invalid open nothing. The "product" type opens nothing either.
        if((Boolean)myDataList.get(mySelectedPosition).get("isValid"))
        {
            // 文章
            if (myCollectType.equals("news"))
            {
                // Passes "user$collects" as the source page and the row's collectObjectId as the
                // article to open.
                new MyNews().GoToArticlePage(UserCollectsActivity.this, "user$collects", myDataList.get(mySelectedPosition).get("collectObjectId").toString());
            }
            // 论坛跟帖
            else if (myCollectType.equals("post"))
            {
                new MyBBS().GoToPostPage(UserCollectsActivity.this, "user$collects", "帖子", myDataList.get(mySelectedPosition).get("collectObjectId").toString());
            }
            // 商品
            else if (myCollectType.equals("product"))
            {
            }
        }
    }
    // 跳转到目标页面

    // endregion

    // region 内部类

    // 消息处理
    private static class ClassHandler extends Handler
    {
        /**
         * Held weakly so a pending reply does not keep a closed activity alive. Replies that
         * arrive after the activity is gone are dropped.
         */
        WeakReference<UserCollectsActivity> currentActivity;

        ClassHandler(UserCollectsActivity activity)
        {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message)
        {
            // The message bundle carries "type" and "msg". On success it also carries "extra", a
            // SerializableMap whose "result" entry is the JSON reply.
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");
            UserCollectsActivity activity = currentActivity.get();
            if (activity == null)
            {
                return;
            }

            // 获取用户收藏数据
            if (type.equals("getUserCollects"))
            {
                if (msg.equals("success"))
                {
                    activity.BindData((JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
                }
                else
                {
                    // Strips the "err：" prefix (full-width colon) before showing the error text.
                    activity.FinishRequest(msg.replace("err：", ""));
                }
            }
            // 获取用户收藏数据
        }
    }
    // 消息处理

    // 适配器
    @SuppressLint("InflateParams")
    public class MyAdapter extends BaseAdapter
    {

        /**
         * These values must stay below getViewTypeCount, which returns 2.
         */
        private int ViewType_Article = 0;
        private int ViewType_Post = 1;

        @Override
        public int getCount()
        {
            return myDataList.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself, not the row map.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            // The type comes from the list's current kind, not from each row, so every row shares
            // one type. "post" and "product" both use the post layout.
            return myCollectType.equals("news") ? ViewType_Article : ViewType_Post;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            MyViewHolder holder;

            // The ListView only passes back a recycled view of the same view type. So the holder
            // in its tag always has the fields for this row's layout.
            if (convertView == null)
            {
                holder = new MyViewHolder();

                if (getItemViewType(position) == ViewType_Article)
                {
                    convertView = LayoutInflater.from(UserCollectsActivity.this)
                            .inflate(R.layout.wstx_user_collects_article_item, null);

                    holder.articleIconImg = (MyImageView) convertView.findViewById(R.id.wstx_user$collects$article_item_icon);
                    holder.articleTitleTxt = (TextView) convertView.findViewById(R.id.wstx_user$collects$article_item_title);
                    holder.articleCollectDateTxt = (TextView) convertView.findViewById(R.id.wstx_user$collects$article_item_collectdate);
                    holder.articleInvalidImg = (ImageView) convertView.findViewById(R.id.wstx_user$collects$article_item_invalid);
                }
                else
                {
                    convertView = LayoutInflater.from(UserCollectsActivity.this)
                            .inflate(R.layout.wstx_user_collects_post_item, null);

                    holder.postTitleTxt = (TextView) convertView.findViewById(R.id.wstx_user$collects$post_item_title);
                    holder.postCollectDateTxt = (TextView) convertView.findViewById(R.id.wstx_user$collects$post_item_collectdate);
                    holder.postInvalidImg = (ImageView) convertView.findViewById(R.id.wstx_user$collects$post_item_invalid);
                }

                convertView.setTag(holder);
            }
            else
            {
                holder = (MyViewHolder) convertView.getTag();
            }

            if (getItemViewType(position) == ViewType_Article)
            {
                // A final copy is needed for the listener. The listener is bound again on every
                // call, so a recycled icon opens its current row.
                final int itemPosition = position;
                holder.articleIconImg.Init(myDataList.get(position).get("collectObjectIconUrl").toString(), 0, "small");
                holder.articleIconImg.BindOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (IsCanClick())
                        {

                            GoToTargrtPage(itemPosition);
                        }
                    }
                });
                holder.articleIconImg.LoadImg();
                holder.articleTitleTxt.setText(myDataList.get(position).get("collectObjectTitle").toString());
                holder.articleCollectDateTxt.setText(myDataList.get(position).get("collectDate").toString());

                // Both branches set the alpha, colours and marker visibility, because a recycled
                // view keeps the look of the row it showed before. Invalid rows are drawn at alpha
                // 100 of 255, and the invalid marker is shown.
                if ((Boolean) myDataList.get(position).get("isValid"))
                {
                    holder.articleIconImg.setAlpha(255);
                    holder.articleTitleTxt.setTextColor(Color.argb(255, 51, 51, 51));
                    holder.articleCollectDateTxt.setTextColor(Color.argb(255, 102, 102, 102));
                    holder.articleInvalidImg.setVisibility(View.GONE);
                }
                else
                {
                    holder.articleIconImg.setAlpha(100);
                    holder.articleTitleTxt.setTextColor(Color.argb(100, 51, 51, 51));
                    holder.articleCollectDateTxt.setTextColor(Color.argb(100, 102, 102, 102));
                    holder.articleInvalidImg.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                holder.postTitleTxt.setText(myDataList.get(position).get("collectObjectTitle").toString());
                holder.postCollectDateTxt.setText(myDataList.get(position).get("collectDate").toString());

                if ((Boolean) myDataList.get(position).get("isValid"))
                {
                    holder.postTitleTxt.setTextColor(Color.argb(255, 51, 51, 51));
                    holder.postCollectDateTxt.setTextColor(Color.argb(255, 102, 102, 102));
                    holder.postInvalidImg.setVisibility(View.GONE);
                }
                else
                {
                    holder.postTitleTxt.setTextColor(Color.argb(100, 51, 51, 51));
                    holder.postCollectDateTxt.setTextColor(Color.argb(100, 102, 102, 102));
                    holder.postInvalidImg.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }
    // 适配器

    // 视图模型
    private static class MyViewHolder
    {
        MyImageView articleIconImg;
        TextView articleTitleTxt;
        TextView articleCollectDateTxt;
        ImageView articleInvalidImg;

        TextView postTitleTxt;
        TextView postCollectDateTxt;
        ImageView postInvalidImg;
    }
    // 视图模型

    // endregion

}
