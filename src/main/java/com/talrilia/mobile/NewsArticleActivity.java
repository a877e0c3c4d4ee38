/*
 * Shows one news article as a single pull-to-refresh list: content rows first, then comment rows,
 * all drawn by MyAdapter from myViewList. Init reads the article id from the launching intent,
 * wires ClassHandler, MyNewsArticle and the list, then starts the content fetch. Network results
 * come back as handler messages. A content success runs BindContentData, which appends content
 * rows and then starts the first comment page; a comment success runs BindCommentData, which
 * appends rows and ends the request. Like and collect states are toggled or refetched through the
 * same handler, and login or comment screens report back through onActivityResult.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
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
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tencent.tauth.Tencent;
import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyVideo;
import com.talrilia.functions.SerializableMap;
import com.talrilia.news.MyNewsArticle;
import com.talrilia.user.MyUser;
import com.talrilia.user.MyUserCollects;
import com.talrilia.widgets.MyImageView;
import com.talrilia.widgets.MyPullToRefresh;
import com.talrilia.widgets.MyShareBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppression covers getView, which inflates every row layout with a null parent.
 */
@SuppressLint("InflateParams")
public class NewsArticleActivity extends AppCompatActivity {

    /**
     * Adapter over myViewList; each change to that list is followed by notifyDataSetChanged on
     * this adapter.
     */
    private BaseAdapter myAdapter;
    /**
     * ClassHandler instance passed to MyNewsArticle, MyNetWork and MyUserCollects so that their
     * results arrive on handleMessage.
     */
    private Handler myHandler;
    /**
     * Built lazily on the first tap of any share option and null until then, which is why
     * onDestroy and onActivityResult check it first.
     */
    private MyShareBar myShareBar;
    /**
     * Holds the parsed content map, the content image list, the like and collect flags, and the
     * request-finishing logic used throughout this class.
     */
    private MyNewsArticle myNewsArticle;
    /**
     * Shown by GetContentData and GetCommentData only when no pull-refresh indicator is active, so
     * only one loading indicator appears at a time.
     */
    private ProgressBar myProgressBar;
    private PullToRefreshListView myPtrView;
    /**
     * Raw comment maps in arrival order, across all pages; the last element's "id" is the paging
     * key for the next "load" request.
     */
    private List<Map<String, Object>> myCommentDataList = new ArrayList<>();
    /**
     * Every row the list renders, each map carrying a "viewType" key that getItemViewType reads;
     * content rows are appended before any comment rows.
     */
    private List<Map<String, Object>> myViewList = new ArrayList<>();

    /**
     * Read from the "sourcePage" extra and compared with "user$collects" in GoBack; it must be
     * present, because a null value would throw there.
     */
    private String mySourcePage;
    /**
     * Used for the content, comment, like and collect-status requests and passed to the comment
     * page.
     */
    private String myArticleId;
    /**
     * Empty for the first page ("init" or refresh), otherwise the id of the last comment already
     * held.
     */
    private String myCommentPagingFlagId;
    /**
     * Kept as a field because comment results arrive later through the handler, and
     * BindCommentData reads the value set by the most recent GetCommentData call.
     */
    private boolean isNeedShowPromptMsg = false;//用于标记是否需要显示提示信息（通过加载更多并无新数据返回时需要显示提示信息）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before Init, because Init looks up the list and the progress bar
        // by id.
        setContentView(R.layout.activity_news_article);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news_article, menu);
        // Returning false keeps the inflated menu from being displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no action taken.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        //清理内存缓存
        MyApplication myApplication;
        myApplication = new MyApplication();
        // Runs on every pause, so images the list still needs must be fetched again through the
        // image loader when the screen returns.
        myApplication.ClearImageLoaderMemoryCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The Tencent logout and the SD-card image folder cleanup both happen only if a share
        // option was tapped during this activity's life, because myShareBar stays null otherwise.
        if (myShareBar != null) {
            //注销腾讯QQ登录
            if (myShareBar.myTencent != null) {
                myShareBar.myTencent.logout(this);
            }

            //清理SDCard中的图片缓存文件夹
            MyFunctions myFunctions;
            myFunctions = new MyFunctions();
            myFunctions.ClearFolder(new File(MyApp.mySDCardImgCacheFolderPath));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //腾讯QQ回调监听（10103：QQ分享，10104：QQ空间分享）
        if (myShareBar != null && (requestCode == 10103 || requestCode == 10104)) {
            // QQ share callbacks (request codes 10103 and 10104) go to the Tencent SDK with the
            // share bar's listener; without this forwarding, the share result would never reach
            // that listener.
            Tencent.onActivityResultData(requestCode, resultCode, data, myShareBar.myTencentIUiListener);
        }
        //登录或评论成功
        else if (resultCode == 200) {
            //若从用户登录页面跳转过来
            if (data.getStringExtra("type").equals("login")) {
                //获取当前文章的收藏状态
                MyUserCollects myUserCollects;
                myUserCollects = new MyUserCollects();
                // Returning from login with result 200 and extra type "login" refetches both the
                // collect and the like status, since they depend on the user. Any other 200 result
                // (the comment page) clears and reloads everything. Both screens are started with
                // request code 0, so only the "type" extra tells them apart, and it must be
                // non-null on a 200 result.
                myUserCollects.GetStatus(this, myHandler, myArticleId, "news");
                //获取当前文章的点赞状态
                myNewsArticle.GetLikeStatus();
            }
            //若从评论页面跳转过来
            else {
                //刷新数据列表
                GetContentData("refresh");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event (repeat count 0) is consumed and routed through GoBack so the
        // collect result can be set; held-key repeats and other keys go to the default handling.
        boolean isKeyDown = false;

        //监听返回键被点击事件，并返回相关数据
        if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
            GoBack();
            isKeyDown = true;
        } else {
            isKeyDown = super.onKeyDown(keyCode, event);
        }
        return isKeyDown;
    }

    //点击按钮--返回按钮
    public void btnGoBack_click(View v) {
        // Layout click handler; it shares GoBack with the hardware back key, so both exits set the
        // same result.
        GoBack();
    }

    //点击按钮--菜单按钮
    public void btnMenu_click(View v) {
        // IsCanClick gates every user action in this class, so taps are ignored while
        // MyNewsArticle reports it cannot accept them.
        if (myNewsArticle.IsCanClick()) {
            myNewsArticle.ClickMenuBtn();
        }
    }

    //点击按钮--评论按钮
    public void btnComment_click(View v) {
        if (myNewsArticle.IsCanClick()) {
            //判断是否获取到资讯文章内容
            if (!myNewsArticle.myContentDataMap.isEmpty()) {
                // Commenting needs loaded content, because the category and digest are read from
                // myContentDataMap. A logged-out user goes to the login page first, and that
                // page's 200 result comes back to onActivityResult.
                if (!MyUser.isLogined) //用户未登录
                {
                    Intent intent;
                    intent = new Intent(NewsArticleActivity.this, UserLoginActivity.class);
                    startActivityForResult(intent, 0);
                } else //用户已登录
                {
                    Bundle mBundle;
                    mBundle = new Bundle();
                    mBundle.putString("articleId", myArticleId);
                    // toString throws if the content map lacks "category" or "digest", so the
                    // content response must supply both.
                    mBundle.putString("articleCategory", myNewsArticle.myContentDataMap.get("category").toString());
                    mBundle.putString("digest", myNewsArticle.myContentDataMap.get("digest").toString());

                    Intent intent;
                    intent = new Intent(NewsArticleActivity.this, NewsArticleCommentActivity.class);
                    intent.putExtras(mBundle);
                    // A 200 result from the comment page triggers a full refresh in
                    // onActivityResult, so the new comment shows up.
                    startActivityForResult(intent, 0);
                }
            } else {
                // FinishRequest doubles as the prompt for the user when content has not loaded
                // yet.
                myNewsArticle.FinishRequest("请先获取资讯内容");
            }
        }
    }

    //点击按钮--点赞按钮
    public void btnLike_click(View v) {
        // Chooses the like or unlike request from the current isLiked flag. Both response tags
        // contain "Like", so the handler's toggle branch flips isLiked on success. Example:
        // isLiked false sends "userLike"; on success the handler sets it to true.
        if (myNewsArticle.IsCanClick()) {
            //判断是否获取到资讯文章内容
            if (!myNewsArticle.myContentDataMap.isEmpty()) {
                if (!MyUser.isLogined) //用户未登录
                {
                    Intent intent;
                    intent = new Intent(NewsArticleActivity.this, UserLoginActivity.class);
                    startActivityForResult(intent, 0);
                } else //用户已登录
                {
                    // Shown here unconditionally, unlike the fetch methods, because a like request
                    // never runs alongside a pull-refresh indicator.
                    myProgressBar.setVisibility(View.VISIBLE);

                    try {
                        JSONObject jsonRequest;
                        jsonRequest = new JSONObject();
                        jsonRequest.put("articleId", myArticleId);

                        //判断当前点赞状态
                        if (!myNewsArticle.isLiked)//未点赞
                        {
                            MyNetWork myNetWork;
                            myNetWork = new MyNetWork();
                            myNetWork.SendRequest(this, myHandler, "userLike", "news", "NewsArticleLiked", jsonRequest);
                        } else//已点赞
                        {
                            MyNetWork myNetWork;
                            myNetWork = new MyNetWork();
                            myNetWork.SendRequest(this, myHandler, "userUnLike", "news", "NewsArticleUnLiked", jsonRequest);
                        }
                    } catch (JSONException e) {
                        // A JSON failure only logs the trace, so no request is sent and the
                        // progress bar stays visible.
                        e.printStackTrace();
                    }
                }
            } else {
                // Same empty-content prompt as the comment button.
                myNewsArticle.FinishRequest("请先获取资讯内容");
            }
        }
    }

    //初始化
    private void Init() {
        //获取参数
        Bundle mBundle;
        // The intent must carry extras with "sourcePage" and "articleId"; a missing bundle throws
        // here. The steps below run in a fixed order: the handler exists before MyNewsArticle
        // receives it, and the progress bar is found before GetContentData reads its visibility.
        mBundle = this.getIntent().getExtras();
        mySourcePage = mBundle.getString("sourcePage");
        myArticleId = mBundle.getString("articleId");

        //消息处理程序初始化
        myHandler = new ClassHandler(this);

        //适配器初始化
        myAdapter = new MyAdapter();

        //资讯文章类初始化
        myNewsArticle = new MyNewsArticle(this, myHandler, myArticleId);

        //列表控件初始化
        myPtrView = (PullToRefreshListView) findViewById(R.id.news$article_ptrview);
        myPtrView.setAdapter(myAdapter);
        // The two-way listener lets a pull in either direction recover from a failed first load:
        // with no content yet, both directions retry "init" instead of refreshing or paging.
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (myNewsArticle.myContentDataMap.isEmpty()) {
                    GetContentData("init");
                } else {
                    // Pulling down with content already loaded runs GetContentData("refresh"),
                    // which empties every list and refetches content, and that then reloads the
                    // first comment page.
                    GetContentData("refresh");
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (myNewsArticle.myContentDataMap.isEmpty()) {
                    GetContentData("init");
                } else {
                    // Pulling up pages comments and asks for a prompt if nothing new arrives; the
                    // content fetch is not repeated.
                    GetCommentData("load", true);
                }
            }
        });
        MyPullToRefresh myPullToRefresh;
        myPullToRefresh = new MyPullToRefresh();
        // MyPullToRefresh applies its shared setup to the list after the listener and adapter are
        // attached.
        myPullToRefresh.Init(myPtrView);
        // Universal Image Loader's PauseOnScrollListener with both flags true pauses image loading
        // while the list scrolls or flings and resumes it when the list stops.
        myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));

        //进度条初始化
        myProgressBar = (ProgressBar) findViewById(R.id.news$article_progressbar);

        //获取内容数据
        GetContentData("init");
    }

    //获取内容数据
    private void GetContentData(String type) {
        //判断进度条是否已显示
        if (!myPtrView.isRefreshing() && myProgressBar.getVisibility() == View.GONE) {
            //显示进度条
            myProgressBar.setVisibility(View.VISIBLE);
        }

        //重新加载数据
        if (type.equals("refresh")) {
            // Only "refresh" clears the state. The content map, content images, comments and rows
            // are emptied and the adapter is notified, so the list never shows stale rows next to
            // the reload. "init" clears nothing, which is safe because the lists are still empty
            // at that point. Before this, the progress bar is shown only if no pull indicator is
            // running and the bar is hidden.
            myNewsArticle.myContentDataMap.clear();
            myNewsArticle.myContentImgList.clear();
            myCommentDataList.clear();
            myViewList.clear();
            myAdapter.notifyDataSetChanged();
        }

        //获取内容数据
        myNewsArticle.GetContentData();
    }

    //绑定内容数据
    private void BindContentData(JSONObject jsonData) {
        //绑定内容数据
        myNewsArticle.BindContentData(jsonData);

        //绑定视图数据源
        for (Map<String, Object> viewMap : myNewsArticle.ContentViewList(myNewsArticle.myContentDataMap)) {
            // ContentViewList turns the parsed content into rows that go after any already
            // present; after a refresh the list is empty, so for example four content rows occupy
            // indices 0–3 and comments start at index 4.
            myViewList.add(viewMap);
        }
        // Comments are fetched only after content binds, because GetCommentData reads "category"
        // from the content map; the first page passes false so an article without comments shows
        // no prompt.
        myAdapter.notifyDataSetChanged();

        //获取评论数据
        GetCommentData("init", false);
    }

    //获取评论数据
    private void GetCommentData(String type, boolean isNeedShowPromptMsg) {
        //判断进度条是否已显示
        if (!myPtrView.isRefreshing() && myProgressBar.getVisibility() == View.GONE) {
            //显示进度条
            myProgressBar.setVisibility(View.VISIBLE);
        }

        //是否需要显示提示信息
        this.isNeedShowPromptMsg = isNeedShowPromptMsg;

        //设置分页标志Id
        if (type.equals("load") && !myCommentDataList.isEmpty()) {
            // Paging is keyed on the last comment held. Example: with 20 comments loaded and the
            // last one's id "857", a "load" sends "857". "init", or "load" on an empty list, sends
            // an empty flag and so asks for the first page.
            myCommentPagingFlagId = myCommentDataList.get(myCommentDataList.size() - 1).get("id").toString();
        } else {
            // An empty flag also covers a pull-up before any comment arrived, which fetches the
            // first page again.
            myCommentPagingFlagId = "";
        }

        //获取评论数据
        myNewsArticle.GetCommentData(myNewsArticle.myContentDataMap.get("category").toString(), myCommentPagingFlagId);
    }

    //绑定评论数据
    private void BindCommentData(JSONObject jsonData) {
        // Stays empty unless a prompt applies, and FinishRequest is called with it either way, so
        // every comment response ends the request.
        String promptMsg;
        promptMsg = "";

        //获取评论数据列表
        List<Map<String, Object>> nCommentDataList;
        // Only this page's comments are turned into rows, so earlier rows are not duplicated.
        nCommentDataList = myNewsArticle.CommentDataList(jsonData);

        //判断是否有新的评论数据
        if (!nCommentDataList.isEmpty()) {
            //绑定评论数据源
            for (Map<String, Object> commentMap : nCommentDataList) {
                // The raw maps go to myCommentDataList so that the next "load" can read the last
                // id.
                myCommentDataList.add(commentMap);
            }

            //绑定视图数据源
            for (Map<String, Object> viewMap : myNewsArticle.CommentViewList(nCommentDataList)) {
                myViewList.add(viewMap);
            }
            // A single notify after both appends keeps the row count and the data in step.
            myAdapter.notifyDataSetChanged();
        } else {
            //设置提示信息--暂无评论
            if (isNeedShowPromptMsg && myCommentDataList.isEmpty()) {
                // With no comments at all, the no-comments prompt is chosen, but only when the
                // prompt flag is set. The first page sets it false, so an empty article stays
                // silent until the user pulls up.
                promptMsg = "暂无评论";
            }
            //设置提示信息--暂无更多评论
            else if (isNeedShowPromptMsg && !myCommentDataList.isEmpty()) {
                // Example: 20 comments are held, a pull-up returns none, and the no-more-comments
                // prompt is shown.
                promptMsg = "暂无更多评论";
            }
        }

        //完成获取请求
        myNewsArticle.FinishRequest(promptMsg);
    }

    //返回
    private void GoBack() {
        //判断来源页面
        if (mySourcePage.equals("user$collects") && !myNewsArticle.myContentDataMap.isEmpty()) {
            //返回结果码--收藏状态
            Intent intent;
            // The result is set only when the page was opened from the collects list and content
            // had loaded; there it reports the current isCollected so the caller can react to an
            // un-collect. In every other case no result is set, and finish still runs.
            intent = new Intent();
            intent.putExtra("isCollected", myNewsArticle.isCollected);
            setResult(200, intent);
        }

        //结束当前页面
        finish();
    }

    //*******************************************************************************************************************
    //消息处理程序
    private static class ClassHandler extends Handler {
        /**
         * The activity is held weakly, so messages still queued after the screen closes neither
         * keep it alive nor touch it once it has been collected.
         */
        WeakReference<NewsArticleActivity> currentActivity;

        ClassHandler(NewsArticleActivity activity) {
            // The handler is created in Init on the activity's thread, so handleMessage runs on
            // that thread and may update views directly.
            currentActivity = new WeakReference<NewsArticleActivity>(activity);
        }

        /**
         * Each message's data holds "type", "msg" and, on success, an "extra" SerializableMap
         * whose "result" entry is a JSONObject. The order of the branches matters: content and
         * comment successes come first, then any type containing "Like" or "Collect". Any
         * non-success message, including a failed like, reaches the final branch.
         */
        @Override
        public void handleMessage(Message message) {
            // Returns early once the activity has been collected.
            if (currentActivity.get() == null) return;
            //获取操作类型、操作结果消息
            String type;
            String msg;
            type = message.getData().getString("type");
            // "type" and "msg" must both be present, because the comparisons below call methods on
            // them.
            msg = message.getData().getString("msg");

            //绑定数据或更新UI
            if (type.equals("getContentData") && msg.equals("success")) {
                // The result is unwrapped through SerializableMap to the JSONObject and handed to
                // the activity's bind method, which extends the list.
                currentActivity.get().BindContentData((JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
            } else if (type.equals("getCommentData") && msg.equals("success")) {
                currentActivity.get().BindCommentData((JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
            } else if (type.contains("Like") && msg.equals("success")) {
                //获取当前文章的点赞状态
                if (type.equals("getLikeStatus")) {
                    try {
                        // The server state replaces the local flag; if "isLiked" is missing,
                        // getBoolean throws, the exception is logged and the flag keeps its value.
                        currentActivity.get().myNewsArticle.isLiked = ((JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap()
                                .get("result")).getBoolean("isLiked");
                        // The fetched state is applied with false here, while the toggle branch
                        // below passes true.
                        currentActivity.get().myNewsArticle.UpdateLikeBtnStatus(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //更改点赞状态，并更新界面
                    currentActivity.get().myNewsArticle.isLiked = !currentActivity.get().myNewsArticle.isLiked;
                    // A successful like or unlike flips the local flag rather than reading server
                    // state, so it relies on isLiked having matched the server when the request
                    // was sent.
                    currentActivity.get().myNewsArticle.UpdateLikeBtnStatus(true);
                }
            } else if (type.contains("Collect") && msg.equals("success")) {
                //获取当前文章的收藏状态
                if (type.equals("getCollectStatus")) {
                    try {
                        // Same pattern as the like status: set from "isCollected", left unchanged
                        // if the key is missing.
                        currentActivity.get().myNewsArticle.isCollected = ((JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap()
                                .get("result")).getBoolean("isCollected");
                        currentActivity.get().myNewsArticle.UpdateCollectBtnStatus(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //更改收藏状态，并更新界面
                    currentActivity.get().myNewsArticle.isCollected = (currentActivity.get().myNewsArticle.isCollected) ? false : true;
                    currentActivity.get().myNewsArticle.UpdateCollectBtnStatus(true);
                }
            } else if (type.equals("clickMenuBtn") && msg.equals("light")) {
                // A "light" reply to the menu button switches the view mode, with myViewList
                // passed in for the change.
                currentActivity.get().myNewsArticle.SetViewMode("change", currentActivity.get().myViewList);
            } else {
                // The fallback handles every failure and unmatched message; a leading "err：" (with
                // the full-width colon) is removed before display, so "err：timeout" shows as
                // "timeout".
                currentActivity.get().myNewsArticle.FinishRequest(msg.replace("err：", ""));
            }

        }

    }

    //*******************************************************************************************************************
    //视图控件的缓存类
    private static class MyViewHolder {
        /**
         * A holder is attached to each inflated row and fills only the fields of that row's type,
         * leaving the rest null. getView reads the fields for the same type, which is safe because
         * ListView reuses rows only within one view type.
         */
        View contentHeadDivider;
        TextView contentHeadTitleTxt;
        TextView contentHeadAuthorTxt;
        TextView contentHeadDateTxt;
        TextView contentDivContentTxt;
        MyImageView contentImgContentImg;
        ImageView contentVideoCoverImg;
        LinearLayout contentShareLayout;
        LinearLayout contentShareWXLayout;
        LinearLayout contentShareWXCircleLayout;
        LinearLayout contentShareQQLayout;
        LinearLayout contentShareQZoneLayout;
        View commentDivider;
        TextView commentQuoteContentTxt;
        TextView commentQuoteCreatorTxt;
        LinearLayout commentQuoteLayout;
        TextView commentContentTxt;
        TextView commentCommenterTxt;
        TextView commentDateTxt;
    }

    //*******************************************************************************************************************
    //自定义适配器
    private class MyAdapter extends BaseAdapter {
        //自定义ViewType
        private int ViewType_ContentHead = 0;
        /**
         * The type ids run from 0 to 5, and ListView requires each one to be below
         * getViewTypeCount.
         */
        private int ViewType_ContentDiv = 1;
        private int ViewType_ContentImg = 2;
        private int ViewType_ContentVideo = 3;
        private int ViewType_ContentShare = 4;
        private int ViewType_Comment = 5;

        @Override
        public int getCount() {
            // The row count is the whole myViewList, content and comments together.
            return myViewList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row map; callers that need data read myViewList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            //获取数据源数据类型
            String viewType;
            // Every row map must have "viewType"; any value other than the five content names
            // falls through to the comment layout.
            viewType = myViewList.get(position).get("viewType").toString();

            //匹配数据类型与ViewType
            return (viewType.equals("contentHead")) ? ViewType_ContentHead : (viewType.equals("contentDiv")) ? ViewType_ContentDiv :
                    (viewType.equals("contentImg")) ? ViewType_ContentImg : (viewType.equals("contentVideo")) ? ViewType_ContentVideo :
                            (viewType.equals("contentShare")) ? ViewType_ContentShare : ViewType_Comment;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct ids above; a larger type id would break view
            // recycling.
            return 6;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //初始化ViewHolder对象、赋值Tag属性
            MyViewHolder myViewHolder;
            // A new row is inflated only when no recycled view is available, and the layout is
            // chosen by the row's type.
            if (convertView == null) {
                myViewHolder = new MyViewHolder();

                //资讯内容--标题
                if (getItemViewType(position) == ViewType_ContentHead) {
                    convertView = LayoutInflater.from(NewsArticleActivity.this).inflate(R.layout.wstx_news_article_content_head_item, null);
                    myViewHolder.contentHeadDivider = convertView.findViewById(R.id.wstx_news$article_content_head_item_divider);
                    myViewHolder.contentHeadTitleTxt = (TextView) convertView.findViewById(R.id.wstx_news$article_content_head_item_title_txt);
                    myViewHolder.contentHeadAuthorTxt = (TextView) convertView.findViewById(R.id.wstx_news$article_content_head_item_author_txt);
                    myViewHolder.contentHeadDateTxt = (TextView) convertView.findViewById(R.id.wstx_news$article_content_head_item_date_txt);
                }
                //资讯内容--文字内容
                else if (getItemViewType(position) == ViewType_ContentDiv) {
                    convertView = LayoutInflater.from(NewsArticleActivity.this).inflate(R.layout.wstx_news_article_content_div_item, null);
                    myViewHolder.contentDivContentTxt = (TextView) convertView.findViewById(R.id.wstx_news$article_content_div_item_content_txt);
                }
                //资讯内容--图片内容
                else if (getItemViewType(position) == ViewType_ContentImg) {
                    convertView = LayoutInflater.from(NewsArticleActivity.this).inflate(R.layout.wstx_news_article_content_img_item, null);
                    myViewHolder.contentImgContentImg = (MyImageView) convertView.findViewById(R.id.wstx_news$article_content_img_item_content_img);
                }
                //资讯内容--视频内容
                else if (getItemViewType(position) == ViewType_ContentVideo) {
                    convertView = LayoutInflater.from(NewsArticleActivity.this).inflate(R.layout.wstx_news_article_content_video_item, null);
                    myViewHolder.contentVideoCoverImg = (ImageView) convertView.findViewById(R.id.wstx_news$article_content_video_item_cover_img);
                }
                //资讯内容--分享内容
                else if (getItemViewType(position) == ViewType_ContentShare) {
                    // The share bar layout is reused in the list with 10dp margins on all sides.
                    // Its four click listeners are attached only when the row is inflated, which
                    // works because each one reads myNewsArticle when it is clicked.
                    convertView = LayoutInflater.from(NewsArticleActivity.this).inflate(R.layout.wstx_sharebar, null);

                    LinearLayout.LayoutParams shareLayoutParams;
                    shareLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    shareLayoutParams.setMargins(new MyApp().DPConvertToPX(NewsArticleActivity.this, 10F),
                            new MyApp().DPConvertToPX(NewsArticleActivity.this, 10F),
                            new MyApp().DPConvertToPX(NewsArticleActivity.this, 10F),
                            new MyApp().DPConvertToPX(NewsArticleActivity.this, 10F));

                    myViewHolder.contentShareLayout = (LinearLayout) convertView.findViewById(R.id.wstx_sharebar_layout);
                    myViewHolder.contentShareLayout.setLayoutParams(shareLayoutParams);

                    myViewHolder.contentShareWXLayout = (LinearLayout) convertView.findViewById(R.id.wstx_sharebar_wx_layout);
                    myViewHolder.contentShareWXLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //判断是否可点击
                            if (myNewsArticle.IsCanClick()) {
                                if (myShareBar == null) {
                                    // The first share tap builds the bar from the title, digest,
                                    // share image path and address. After that the same bar is
                                    // reused, so a later refresh does not change the values it was
                                    // built with. Each key must exist in the loaded content.
                                    myShareBar = new MyShareBar(
                                            NewsArticleActivity.this,
                                            myNewsArticle.myContentDataMap.get("title").toString(),
                                            myNewsArticle.myContentDataMap.get("digest").toString(),
                                            myNewsArticle.ContentShareImgMap().get("imgFilePath").toString(),
                                            myNewsArticle.myContentDataMap.get("address").toString());
                                }
                                myShareBar.btnWX_click();
                            }
                        }
                    });

                    // Same lazy creation as the first option; whichever share option is tapped
                    // first builds the bar for all four.
                    myViewHolder.contentShareWXCircleLayout = (LinearLayout) convertView.findViewById(R.id.wstx_sharebar_wxcircle_layout);
                    myViewHolder.contentShareWXCircleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //判断是否可点击
                            if (myNewsArticle.IsCanClick()) {
                                if (myShareBar == null) {
                                    myShareBar = new MyShareBar(
                                            NewsArticleActivity.this,
                                            myNewsArticle.myContentDataMap.get("title").toString(),
                                            myNewsArticle.myContentDataMap.get("digest").toString(),
                                            myNewsArticle.ContentShareImgMap().get("imgFilePath").toString(),
                                            myNewsArticle.myContentDataMap.get("address").toString());
                                }
                                myShareBar.btnWXCircle_click();
                            }
                        }
                    });

                    myViewHolder.contentShareQQLayout = (LinearLayout) convertView.findViewById(R.id.wstx_sharebar_qq_layout);
                    myViewHolder.contentShareQQLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //判断是否可点击
                            if (myNewsArticle.IsCanClick()) {
                                if (myShareBar == null) {
                                    myShareBar = new MyShareBar(
                                            NewsArticleActivity.this,
                                            myNewsArticle.myContentDataMap.get("title").toString(),
                                            myNewsArticle.myContentDataMap.get("digest").toString(),
                                            myNewsArticle.ContentShareImgMap().get("imgFilePath").toString(),
                                            myNewsArticle.myContentDataMap.get("address").toString());
                                }
                                myShareBar.btnQQ_click();
                            }
                        }
                    });

                    myViewHolder.contentShareQZoneLayout = (LinearLayout) convertView.findViewById(R.id.wstx_sharebar_qzone_layout);
                    myViewHolder.contentShareQZoneLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //判断是否可点击
                            if (myNewsArticle.IsCanClick()) {
                                if (myShareBar == null) {
                                    myShareBar = new MyShareBar(
                                            NewsArticleActivity.this,
                                            myNewsArticle.myContentDataMap.get("title").toString(),
                                            myNewsArticle.myContentDataMap.get("digest").toString(),
                                            myNewsArticle.ContentShareImgMap().get("imgFilePath").toString(),
                                            myNewsArticle.myContentDataMap.get("address").toString());
                                }
                                myShareBar.btnQZone_click();
                            }
                        }
                    });
                } else {
                    convertView = LayoutInflater.from(NewsArticleActivity.this).inflate(R.layout.wstx_news_article_comment_item, null);
                    myViewHolder.commentDivider = convertView.findViewById(R.id.wstx_news$article_comment_item_divider);
                    myViewHolder.commentQuoteContentTxt = (TextView) convertView.findViewById(R.id.wstx_news$article_comment_item_quote_content_txt);
                    myViewHolder.commentQuoteCreatorTxt = (TextView) convertView.findViewById(R.id.wstx_news$article_comment_item_quote_creator_txt);
                    myViewHolder.commentQuoteLayout = (LinearLayout) convertView.findViewById(R.id.wstx_news$article_comment_item_quote_layout);
                    myViewHolder.commentContentTxt = (TextView) convertView.findViewById(R.id.wstx_news$article_comment_item_content_txt);
                    myViewHolder.commentCommenterTxt = (TextView) convertView.findViewById(R.id.wstx_news$article_comment_item_commenter_txt);
                    myViewHolder.commentDateTxt = (TextView) convertView.findViewById(R.id.wstx_news$article_comment_item_date_txt);
                }
                // The holder travels with the view, so a recycled row skips the lookups.
                convertView.setTag(myViewHolder);
            } else {
                // From here on, each branch rebinds the text and picks day or night colors from
                // MyApp.myViewMode on every call, so recycled rows take on a mode change after
                // SetViewMode.
                myViewHolder = (MyViewHolder) convertView.getTag();
            }

            //控件赋值
            //资讯内容--标题
            if (getItemViewType(position) == ViewType_ContentHead) {
                //标题
                myViewHolder.contentHeadTitleTxt.setText(myViewList.get(position).get("title").toString());

                //作者
                myViewHolder.contentHeadAuthorTxt.setText(myViewList.get(position).get("author").toString());

                //日期
                myViewHolder.contentHeadDateTxt.setText(myViewList.get(position).get("date").toString());

                //根据模型切换相关控件颜色
                if (MyApp.myViewMode.equals("day")) {
                    //分割线
                    myViewHolder.contentHeadDivider.setBackgroundColor(getResources().getColor(R.color.news$article$day_divider));

                    //标题
                    myViewHolder.contentHeadTitleTxt.setTextColor(getResources().getColor(R.color.news$article$day_body_content_head_title));

                    //作者
                    myViewHolder.contentHeadAuthorTxt.setTextColor(getResources().getColor(R.color.news$article$day_body_content_head_author));

                    //日期
                    myViewHolder.contentHeadDateTxt.setTextColor(getResources().getColor(R.color.news$article$day_body_content_head_date));
                } else {
                    //分割线
                    myViewHolder.contentHeadDivider.setBackgroundColor(getResources().getColor(R.color.news$article$night_divider));

                    //标题
                    myViewHolder.contentHeadTitleTxt.setTextColor(getResources().getColor(R.color.news$article$night_body_content_head_title));

                    //作者
                    myViewHolder.contentHeadAuthorTxt.setTextColor(getResources().getColor(R.color.news$article$night_body_content_head_author));

                    //日期
                    myViewHolder.contentHeadDateTxt.setTextColor(getResources().getColor(R.color.news$article$night_body_content_head_date));
                }

                //标题--粗体设置
                myViewHolder.contentHeadTitleTxt.getPaint().setFakeBoldText(true);
            }
            //资讯内容--文字内容
            else if (getItemViewType(position) == ViewType_ContentDiv) {
                //文字内容
                myViewHolder.contentDivContentTxt.setText(new MyFunctions().StrToEmoji(NewsArticleActivity.this, "news", myViewList.get(position).get("content").toString()));

                //根据模型切换相关控件颜色
                if (MyApp.myViewMode.equals("day")) {
                    //文字内容
                    myViewHolder.contentDivContentTxt.setTextColor(getResources().getColor(R.color.news$article$day_body_content_div));
                } else {
                    //文字内容
                    myViewHolder.contentDivContentTxt.setTextColor(getResources().getColor(R.color.news$article$night_body_content_div));
                }
            }
            //资讯内容--图片内容
            else if (getItemViewType(position) == ViewType_ContentImg) {
                //图片内容
                myViewHolder.contentImgContentImg.Init(myViewList.get(position).get("url").toString(), -1, "middle");
                // The image row registers its list position together with the article's content
                // image list for gallery mode, then starts loading.
                myViewHolder.contentImgContentImg.SetGalleryMode(position, myNewsArticle.myContentImgList);
                myViewHolder.contentImgContentImg.LoadImg();
            }
            //资讯内容--视频内容
            else if (getItemViewType(position) == ViewType_ContentVideo) {
                MyVideo myVideo;
                myVideo = new MyVideo();
                // The video row loads its cover from "coverUrl" and attaches a click listener
                // built from the row's "title", "uu" and "vu".
                myVideo.LoadCover(
                        myViewHolder.contentVideoCoverImg,
                        myViewList.get(position).get("coverUrl").toString(),
                        -1,
                        new MyVideo().MyOnClickListener(
                                NewsArticleActivity.this,
                                myViewList.get(position).get("title").toString(),
                                myViewList.get(position).get("uu").toString(),
                                myViewList.get(position).get("vu").toString()));
            }
            //资讯内容--分享内容
            else if (getItemViewType(position) == ViewType_ContentShare) {
                //分享栏无需赋值
            } else //评论项
            {
                //引用评论--内容
                if (myViewList.get(position).get("quoteContent").toString().equals("")) {
                    // An empty quote clears both texts and hides the quote block, so a recycled
                    // row cannot show a previous comment's quote.
                    myViewHolder.commentQuoteContentTxt.setText("");
                    myViewHolder.commentQuoteCreatorTxt.setText("");
                    myViewHolder.commentQuoteLayout.setVisibility(View.GONE);
                } else {
                    // A non-empty quote also needs "quoteCreatorName" in the row map.
                    myViewHolder.commentQuoteContentTxt.setText(myViewList.get(position).get("quoteContent").toString());
                    myViewHolder.commentQuoteCreatorTxt.setText(myViewList.get(position).get("quoteCreatorName").toString());
                    myViewHolder.commentQuoteLayout.setVisibility(View.VISIBLE);
                }

                //评论内容
                myViewHolder.commentContentTxt.setText(new MyFunctions().StrToEmoji(NewsArticleActivity.this, "news", myViewList.get(position).get("content").toString()));

                //评论人
                myViewHolder.commentCommenterTxt.setText(myViewList.get(position).get("commenterName").toString());

                //评论日期
                myViewHolder.commentDateTxt.setText(myViewList.get(position).get("date").toString());

                //根据模型切换相关控件颜色
                if (MyApp.myViewMode.equals("day")) {
                    //分割线
                    myViewHolder.commentDivider.setBackgroundColor(getResources().getColor(R.color.news$article$day_divider));

                    //引用评论--内容
                    myViewHolder.commentQuoteContentTxt.setTextColor(getResources().getColor(R.color.news$article$day_body_comment_quote_content));

                    //引用评论--评论人
                    myViewHolder.commentQuoteCreatorTxt.setTextColor(getResources().getColor(R.color.news$article$day_body_comment_quote_creator));

                    //引用评论--背景
                    myViewHolder.commentQuoteLayout.setBackgroundColor(getResources().getColor(R.color.news$article$day_body_comment_quote_background));

                    //评论内容
                    myViewHolder.commentContentTxt.setTextColor(getResources().getColor(R.color.news$article$day_body_comment_content));

                    //评论人
                    myViewHolder.commentCommenterTxt.setTextColor(getResources().getColor(R.color.news$article$day_body_comment_creator));

                    //评论日期
                    myViewHolder.commentDateTxt.setTextColor(getResources().getColor(R.color.news$article$day_body_comment_date));
                } else {
                    //分割线
                    myViewHolder.commentDivider.setBackgroundColor(getResources().getColor(R.color.news$article$night_divider));

                    //引用评论--内容
                    myViewHolder.commentQuoteContentTxt.setTextColor(getResources().getColor(R.color.news$article$night_body_comment_quote_content));

                    //引用评论--评论人
                    myViewHolder.commentQuoteCreatorTxt.setTextColor(getResources().getColor(R.color.news$article$night_body_comment_quote_creator));

                    //引用评论--背景
                    myViewHolder.commentQuoteLayout.setBackgroundColor(getResources().getColor(R.color.news$article$night_body_comment_quote_background));

                    //评论内容
                    myViewHolder.commentContentTxt.setTextColor(getResources().getColor(R.color.news$article$night_body_comment_content));

                    //评论人
                    myViewHolder.commentCommenterTxt.setTextColor(getResources().getColor(R.color.news$article$night_body_comment_creator));

                    //评论日期
                    myViewHolder.commentDateTxt.setTextColor(getResources().getColor(R.color.news$article$night_body_comment_date));
                }
            }

            //返回
            return convertView;
        }

    }
}
