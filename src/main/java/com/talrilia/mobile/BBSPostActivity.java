/*
 * Shows one forum post and its comments in a pull-to-refresh list, in day or night colours.
 * Loading runs as a chain: Init asks MyBBSPost for the post content, and the reply comes back
 * through ClassHandler. BindContentData then adds the content rows and asks for the first comment
 * page, which BindCommentData adds on arrival. Post content and each comment are turned into typed
 * row maps in myViewList, and MyAdapter maps each row to one of nine layouts by its "viewType"
 * key. Pulling down reloads everything, pulling up fetches the next comment page after the last
 * loaded comment id, and Back can return the collect state to the caller.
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
import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.bbs.MyBBSPost;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUserCollects;
import com.talrilia.widgets.MyImageView;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1，标题、日期、阅读数、评论数、头像、作者、楼层
 * 2，作者、楼层
 * 3，引用内容
 * 4，内容
 */
public class BBSPostActivity extends AppCompatActivity {

    /**
     * mySourcePage decides in GoBack whether a result is returned. myPostId is sent with the
     * collect-status query after a login.
     */
    private String mySourcePage, myPostId;
    /**
     * Pixel value of 24dp, given as the second argument when avatar images are initialised;
     * content and comment images pass -1 there instead.
     */
    private int myItemIconRadian;
    /**
     * Given to MyBBSPost and MyUserCollects, so their results come back as Messages handled by
     * ClassHandler on this activity.
     */
    private Handler myHandler;
    private BaseAdapter myAdapter;
    private PullToRefreshListView myPtrView;
    private ProgressBar myProgressBar;
    /**
     * Holds the loaded content map and image lists and sends the requests. An empty
     * myContentDataMap is used throughout this class to mean the post has not loaded yet.
     */
    private MyBBSPost myBBSPost;

    //评论分页取数据的标识id
    private String myCommentPagingFlagId;

    /**
     * Comment maps in load order, kept apart from the row list. The last entry's "id" is the
     * paging cursor, and the list size gives the next floor number.
     */
    private List<Map<String, Object>> myCommentDataList = new ArrayList<>();
    //页面显示的条目数据（帖子内容及评论）
    private List<Map<String, Object>> myViewList = new ArrayList<>();

    //当前是否需要显示提示信息
    private boolean isNeedShowPromptMsg = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbs_post);
        // Init looks up views by id, so it has to run after setContentView.
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bbs_post, menu);
        // Returning false means the inflated menu is not shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the image loader's in-memory cache each time the screen leaves the foreground,
        // calling it through a newly created MyApplication.
        new MyApplication().ClearImageLoaderMemoryCache();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //1，for login，2，其他情况刷新帖子（当新页面做处理时返回的数据）
        if (resultCode==200) {
            // Only result code 200 is handled, and data must then carry a "type" extra. The
            // collect status reply arrives later as a getCollectStatus message; any other type
            // reloads content and comments from scratch.
            if (data.getStringExtra("type").equals("login")) {
                //发请求验证用户是否已收藏
                new MyUserCollects().GetStatus(BBSPostActivity.this, myHandler, myPostId, "post");
            } else {
                GetContentData("refresh");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the first key-down of Back is handled and consumed, so holding the key does not
        // call GoBack again and again.
        if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
            GoBack();
            result = true;
        }
        else {
            // Other keys, and repeats of Back, get the default handling.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    //回退
    public void btnGoBack_click(View view) {
        // Same path as the hardware Back key.
        GoBack();
    }

    //帖子操作按钮
    public void btnMenu_click(View view) {
        // IsCanClick gates each action button, so taps do nothing while MyBBSPost reports that it
        // cannot take clicks.
        if (myBBSPost.IsCanClick()) myBBSPost.ClickMenuBtn();
    }

    //回复帖子
    public void btnComment_click(View view) {
        if (myBBSPost.IsCanClick()) {
            if (!myBBSPost.myContentDataMap.isEmpty()) {
                // An empty quote id with the post's "digest" opens the comment page as a reply to
                // the post itself. Before the content has loaded, only a prompt is shown.
                myBBSPost.GoToCommentPage("", myBBSPost.myContentDataMap.get("digest").toString());
            } else {
                myBBSPost.FinishRequest("请先获取帖子内容");
            }
        }
    }

    //初始方法
    private void Init() {
        // The starting Intent must carry sourcePage, postId and plateName extras.
        Bundle bundle = this.getIntent().getExtras();
        mySourcePage = bundle.getString("sourcePage");
        myPostId = bundle.getString("postId");
        // Converted once here and reused for every avatar row.
        myItemIconRadian = new MyApp().DPConvertToPX(this,24);
        // The handler must exist before MyBBSPost is built, because the helper is constructed with
        // it.
        myHandler = new ClassHandler(this);
        myAdapter = new MyAdapter();
        myBBSPost = new MyBBSPost(BBSPostActivity.this, myHandler, bundle.getString("plateName"), myPostId);

        //init ptrview
        myPtrView = (PullToRefreshListView) findViewById(R.id.bbs$post_ptrview);
        // The adapter reads myViewList directly, so each change to that list is followed by
        // notifyDataSetChanged.
        myPtrView.setAdapter(myAdapter);
        // Both pull directions fall back to a full initial load while no content is loaded, so a
        // failed first load can be retried either way.
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (myBBSPost.myContentDataMap.isEmpty()) {
                    GetContentData("init");
                } else {
                    // "refresh" clears all content, comment and row data before asking again,
                    // which also restarts comments from the first page.
                    GetContentData("refresh");
                }

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (myBBSPost.myContentDataMap.isEmpty()) {
                    GetContentData("init");
                } else {
                    // Asks for the next comment page with prompts on, so an empty page reports
                    // that there are no more replies.
                    GetCommentData("load",true);
                }
            }
        });
        // MyPullToRefresh applies its own set-up to the list view.
        new MyPullToRefresh().Init(myPtrView);
        //控制滚动时暂停图片加载
        ListView realListView = myPtrView.getRefreshableView();
        // The two true flags make the image loader pause during touch scrolling and during flings.
        realListView.setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(),
                true,true));

        //init progressbar
        myProgressBar = (ProgressBar) findViewById(R.id.bbs$post_progressbar);

        //加载帖子内容
        GetContentData("init");
    }

    //查询帖子内容
    private void GetContentData(String type) {
        // The progress bar is shown only when the pull header is not already showing a refresh, so
        // just one indicator is visible.
        if (!myPtrView.isRefreshing()) {
            if (myProgressBar.getVisibility()==View.GONE) myProgressBar.setVisibility(View.VISIBLE);
        }

        // On "refresh", every list is cleared and the adapter is told before the new request, so
        // the ListView keeps no rows whose maps are gone. "init" leaves existing data alone.
        if (type.equals("refresh")) {
            myBBSPost.myContentDataMap.clear();
            myBBSPost.myContentImgList.clear();
            myBBSPost.myCommentImgTotalList.clear();

            myCommentDataList.clear();

            myViewList.clear();
            myAdapter.notifyDataSetChanged();
        }

        // The reply arrives later as a getContentData message, which BindContentData handles.
        myBBSPost.GetContentData();
    }

    //绑定帖子内容
    private void BindContentData(JSONObject jsonresult) {
        //绑定帖子内容数据
        myBBSPost.BindContentData(jsonresult);
        // If binding left the content map empty, nothing is added and no comment query starts, so
        // comments are fetched only for a loaded post.
        if (myBBSPost.myContentDataMap.isEmpty()) return;
        //更新页面一
        for (Map<String, Object> map : myBBSPost.ContentViewList(myBBSPost.myContentDataMap)) {
            // Content rows are added to myViewList ahead of any comment rows that come later.
            myViewList.add(map);
        }
        myAdapter.notifyDataSetChanged();

        //查询评论
        GetCommentData("init",false);
    }

    //查询帖子评论
    private void GetCommentData(String queryType, boolean isNeedShowPromptMsg) {
        if (!myPtrView.isRefreshing()) {
            if (myProgressBar.getVisibility()==View.GONE) myProgressBar.setVisibility(View.VISIBLE);
        }

        // Kept in a field because BindCommentData runs later from the handler and must know
        // whether this request wanted prompts; each new request overwrites it.
        this.isNeedShowPromptMsg = isNeedShowPromptMsg;

        // Paging goes by the last loaded comment. For example, if the last comment's id is "87", a
        // "load" passes "87" as the cursor. "init", "refresh", or a "load" with nothing loaded yet
        // pass an empty id.
        if (queryType.equals("load") && !myCommentDataList.isEmpty()) {
            //load more
            myCommentPagingFlagId = myCommentDataList.get(myCommentDataList.size()-1).get("id").toString();
        } else {
            //refresh or first
            myCommentPagingFlagId = "";
        }

        // The page arrives as a getCommentData message, which BindCommentData handles.
        myBBSPost.GetCommentData(myCommentPagingFlagId);
    }

    //绑定帖子评论内容
    private void BindCommentData(JSONObject jsonresult) {
        // When this stays empty, FinishRequest gets no text to show.
        String resultMsg = "";

        // Each parsed comment gets its floor number and is stored before its rows are built, so
        // floors follow the total of comments loaded so far.
        List<Map<String, Object>> tempList = myBBSPost.CommentDataList(jsonresult);
        if (!tempList.isEmpty()) {
            // Floors begin at 2. The int sum is done before the string concatenation, so with 20
            // comments loaded the next one gets 20+2 = 22, labelled "22层". Each add raises the
            // size by one for the next comment.
            for (Map<String, Object> map : tempList) {
                //设置楼层
                map.put("floor", myCommentDataList.size()+2 + "层");
                //存入评论数据
                myCommentDataList.add(map);
            }

            //绑定帖子内容页面二
            for (Map<String, Object> map : myBBSPost.CommentViewList(tempList)) {
                // CommentViewList expands each comment into several typed rows, which are added
                // after the rows already present.
                myViewList.add(map);
            }
            // The adapter is told only when rows were actually added.
            myAdapter.notifyDataSetChanged();
        } else if (isNeedShowPromptMsg && myCommentDataList.isEmpty()) {
            //第一次查询时，无需要回复查询
            resultMsg = "暂无回复";
        } else if (isNeedShowPromptMsg && !myCommentDataList.isEmpty()) {
            //分页时，无更多回复，可能到底了
            resultMsg = "暂无更多回复";
        }

        // Runs on every path, including an empty page without prompts, so each comment request is
        // closed. Text is shown only for a prompted empty page, and which message appears depends
        // on whether any comment was loaded before.
        myBBSPost.FinishRequest(resultMsg);
    }

    //页面回退
    private void GoBack() {
        // A result is set only when the screen was opened from the collects page and the content
        // has loaded. Code 200 then carries the current isCollected value; otherwise finish ends
        // without a result.
        if (mySourcePage.equals("user$collects") && !myBBSPost.myContentDataMap.isEmpty()) {
            Intent intent=new Intent();
            intent.putExtra("isCollected", myBBSPost.isCollected);
            setResult(200, intent);
        }
        finish();
    }



    //逻辑处理
    private static class ClassHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep a finished activity alive. Once it
         * is cleared, messages are ignored.
         */
        WeakReference<BBSPostActivity> currentActivity;

        //弱引用传递
        ClassHandler(BBSPostActivity activity) {
            currentActivity = new WeakReference<BBSPostActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Checked once at the start; get() is called again for each use below.
            if (currentActivity.get() == null) return;
            // Each message Bundle has a "type" naming the request and a "msg" holding "success" or
            // other text. Success replies put a SerializableMap under "extra" whose "result" entry
            // is the JSONObject.
            String type = msg.getData().getString("type");
            String result = msg.getData().getString("msg");

            if (type.equals("getContentData") && result.equals("success")) {
                //获取当前帖子内容
                SerializableMap mySerializableMap = (SerializableMap) msg.getData().get("extra");
                JSONObject jsonresult = (JSONObject) mySerializableMap.GetMap().get("result");

                //绑定帖子内容数据
                currentActivity.get().BindContentData(jsonresult);
            } else if (type.equals("getCommentData") && result.equals("success")) {
                //获取当前帖子评论
                SerializableMap mySerializableMap = (SerializableMap) msg.getData().get("extra");
                JSONObject jsonresult = (JSONObject) mySerializableMap.GetMap().get("result");

                //绑定帖子评论内容
                currentActivity.get().BindCommentData(jsonresult);
            } else if (type.contains("Collect") && result.equals("success")) {
                // Any successful type that contains "Collect" lands here. getCollectStatus reads
                // the flag from the reply, and every other such type flips the local flag.
                // UpdateCollectBtnStatus gets false in the first case and true in the second.
                if (type.equals("getCollectStatus")) {
                    //获取收藏状态
                    try {
                        SerializableMap mySerializableMap = (SerializableMap) msg.getData().get("extra");
                        JSONObject jsonresult = (JSONObject) mySerializableMap.GetMap().get("result");

                        // A missing or non-boolean isCollected throws JSONException, which is only
                        // printed, so the flag and button keep their earlier state.
                        currentActivity.get().myBBSPost.isCollected = jsonresult.getBoolean("isCollected");
                        //更改收藏按钮背景
                        currentActivity.get().myBBSPost.UpdateCollectBtnStatus(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The reply is not read here; the flag is flipped from its current value.
                    currentActivity.get().myBBSPost.isCollected = !currentActivity.get().myBBSPost.isCollected;
                    //更改收藏按钮背景
                    currentActivity.get().myBBSPost.UpdateCollectBtnStatus(true);
                }
            } else if(type.equals("clickMenuBtn") && result.equals("light")) {
                // A "light" result from the menu button switches the view mode and passes the row
                // list to SetViewMode. Every other message, including failed requests of the kinds
                // above, ends the request with its msg text after any "err：" marker (with a
                // full-width colon) is removed.
                currentActivity.get().myBBSPost.SetViewMode("change", currentActivity.get().myViewList);
            } else {
                //其他情况直接结束请求并提示信息
                currentActivity.get().myBBSPost.FinishRequest(result.replace("err：",""));
            }
        }
    }

    /**
     * Maps each myViewList row to one of nine layouts. Rows are inflated with a null parent, which
     * the annotation keeps lint from flagging.
     */
    @SuppressLint("InflateParams")
    private class MyAdapter extends BaseAdapter {
        //帖子内容类型，head，div，img，foot
        private int ViewType_ContentHead = 0;
        /**
         * Each code must lie in 0 to getViewTypeCount()-1, because ListView keeps a separate pool
         * of recycled views for each type.
         */
        private int ViewType_ContentDiv = 1;
        private int ViewType_ContentImg = 2;
        private int ViewType_ContentFoot = 3;
        //评论内容类型，head，quote，div，img，foot
        private int ViewType_CommentHead = 4;
        private int ViewType_CommentQuote = 5;
        private int ViewType_CommentDiv = 6;
        private int ViewType_CommentImg = 7;
        private int ViewType_CommentFoot = 8;

        @Override
        public int getCount() {
            // One list row per map in myViewList: content rows first, then comment rows.
            return myViewList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; row data is read from myViewList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        //获取当前条目的类型值
        @Override
        public int getItemViewType(int position) {
            //根据类型标识选择显示
            String viewType = myViewList.get(position).get("viewType").toString();
            // Any unknown viewType string falls through to the comment foot code. Such a row is
            // drawn as a comment foot and has to provide "info", plus "quoteId" and "quoteContent"
            // when its reply button is tapped.
            return viewType.equals("contentHead") ? ViewType_ContentHead
                    : viewType.equals("contentDiv") ? ViewType_ContentDiv
                    : viewType.equals("contentImg") ? ViewType_ContentImg
                    : viewType.equals("contentFoot") ? ViewType_ContentFoot
                    : viewType.equals("commentHead") ? ViewType_CommentHead
                    : viewType.equals("commentQuote") ? ViewType_CommentQuote
                    : viewType.equals("commentDiv") ? ViewType_CommentDiv
                    : viewType.equals("commentImg") ? ViewType_CommentImg
                    : ViewType_CommentFoot;
        }

        //条目类型数
        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct codes above, 0 through 8.
            return 9;
        }

        /**
         * Builds a new row view or reuses one, then writes the row's data and day or night colours
         * for its type.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Because types are declared to ListView, a recycled convertView always comes from a
            // row of the same type, so its holder already has the fields this type needs.
            MyViewHolder holder;

            if (convertView==null) {
                holder = new MyViewHolder();

                // Each branch inflates one layout and sets only that type's holder fields; the
                // rest stay null.
                if (getItemViewType(position)==ViewType_ContentHead) {
                    convertView = LayoutInflater.from(BBSPostActivity.this).inflate(R.layout.wstx_bbs_post_content_head_item,null);
                    holder.contentHeadDivider = convertView.findViewById(R.id.wstx_bbs$post_content_head_item_divider);
                    holder.contentHeadTitleTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_content_head_item_title_txt);
                    holder.contentHeadDateTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_content_head_item_date_txt);
                    holder.contentHeadReadCountImg = (ImageView) convertView.findViewById(R.id.wstx_bbs$post_content_head_item_readcount_img);
                    holder.contentHeadReadCountTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_content_head_item_readcount_txt);
                    holder.contentHeadCommentCountImg = (ImageView) convertView.findViewById(R.id.wstx_bbs$post_content_head_item_commentcount_img);
                    holder.contentHeadCommentCountTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_content_head_item_commentcount_txt);
                    holder.contentHeadAuthorIconImg = (MyImageView) convertView.findViewById(R.id.wstx_bbs$post_content_head_item_author_icon_img);
                    holder.contentHeadAuthorNameTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_content_head_item_author_name_txt);
                    holder.contentHeadAuthorLevelTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_content_head_item_author_level_txt);
                    holder.contentHeadFloorTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_content_head_item_floor_txt);
                } else if (getItemViewType(position)==ViewType_ContentDiv) {
                    convertView = LayoutInflater.from(BBSPostActivity.this).inflate(R.layout.wstx_bbs_post_content_div_item,null);
                    holder.contentDivContentTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_content_div_item_content_txt);
                } else if (getItemViewType(position)==ViewType_ContentImg) {
                    convertView = LayoutInflater.from(BBSPostActivity.this).inflate(R.layout.wstx_bbs_post_content_img_item,null);
                    holder.contentImgContentImg = (MyImageView) convertView.findViewById(R.id.wstx_bbs$post_content_img_item_content_img);
                } else if (getItemViewType(position)==ViewType_ContentFoot) {
                    convertView = LayoutInflater.from(BBSPostActivity.this).inflate(R.layout.wstx_bbs_post_content_foot_item,null);
                    holder.contentFootTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_content_foot_item_content_txt);
                } else if (getItemViewType(position)==ViewType_CommentHead) {
                    convertView = LayoutInflater.from(BBSPostActivity.this).inflate(R.layout.wstx_bbs_post_comment_head_item,null);
                    holder.commentHeadDivider = convertView.findViewById(R.id.wstx_bbs$post_comment_head_item_divider);
                    holder.commentHeadCommenterIconImg = (MyImageView) convertView.findViewById(R.id.wstx_bbs$post_comment_head_item_commenter_icon_img);
                    holder.commentHeadCommenterNameTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_comment_head_item_commenter_name_txt);
                    holder.commentHeadCommenterLevelTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_comment_head_item_commenter_level_txt);
                    holder.commentHeadFloorTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_comment_head_item_floor_txt);
                } else if(getItemViewType(position)==ViewType_CommentQuote) {
                    convertView = LayoutInflater.from(BBSPostActivity.this).inflate(R.layout.wstx_bbs_post_comment_quote_item,null);
                    holder.commentQuoteContentTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_comment_quote_item_content_txt);
                    holder.commentQuoteCreatorTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_comment_quote_item_creator_txt);
                    holder.commentQuoteLayout = (LinearLayout) convertView.findViewById(R.id.wstx_bbs$post_comment_quote_item_layout);
                } else if (getItemViewType(position)==ViewType_CommentDiv) {
                    convertView = LayoutInflater.from(BBSPostActivity.this).inflate(R.layout.wstx_bbs_post_comment_div_item,null);
                    holder.commentDivContentTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_comment_div_item_content_txt);
                } else if (getItemViewType(position)==ViewType_CommentImg) {
                    convertView = LayoutInflater.from(BBSPostActivity.this).inflate(R.layout.wstx_bbs_post_comment_img_item,null);
                    holder.commentImgContentImg = (MyImageView) convertView.findViewById(R.id.wstx_bbs$post_comment_img_item_content_img);
                } else {
                    convertView = LayoutInflater.from(BBSPostActivity.this).inflate(R.layout.wstx_bbs_post_comment_foot_item,null);
                    holder.commentFootInfoTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$post_comment_foot_item_info_txt);
                    holder.commentFootReplyBtn = (TextView) convertView.findViewById(R.id.wstx_bbs$post_comment_foot_item_reply_btn);
                }

                // The holder is stored on the view so a reused view skips its findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }

            //insert data
            if (getItemViewType(position)==ViewType_ContentHead) {
                holder.contentHeadTitleTxt.setText(myViewList.get(position).get("title").toString());
                holder.contentHeadDateTxt.setText(myViewList.get(position).get("date").toString());
                holder.contentHeadReadCountTxt.setText(myViewList.get(position).get("readCount").toString());
                holder.contentHeadCommentCountTxt.setText(myViewList.get(position).get("commentCount").toString());

                // Init takes the URL, the 24dp pixel value and "small", and LoadImg is then called
                // on every bind.
                holder.contentHeadAuthorIconImg.Init(myViewList.get(position).get("authorIconUrl").toString(), myItemIconRadian, "small");
                holder.contentHeadAuthorIconImg.LoadImg();
                holder.contentHeadAuthorNameTxt.setText(myViewList.get(position).get("authorName").toString());
                holder.contentHeadAuthorLevelTxt.setText(myViewList.get(position).get("authorLevel").toString());
                holder.contentHeadFloorTxt.setText(myViewList.get(position).get("floor").toString());

                // Any mode other than "day" gets the night colours and icons.
                if (MyApp.myViewMode.equals("day")) {
                    holder.contentHeadDivider.setBackgroundColor(getResources().getColor(R.color.bbs$post$day_divider));

                    holder.contentHeadTitleTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_content_head_title));
                    holder.contentHeadDateTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_content_head_date));
                    holder.contentHeadReadCountImg.setImageResource(R.drawable.wstx_bbs_post_day_readcount);
                    holder.contentHeadReadCountTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_content_head_readcount));
                    holder.contentHeadCommentCountImg.setImageResource(R.drawable.wstx_bbs_post_day_commentcount);
                    holder.contentHeadCommentCountTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_content_head_commentcount));
                    holder.contentHeadAuthorNameTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_content_head_authorname));
                    holder.contentHeadAuthorLevelTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_content_head_authorlevel));
                    holder.contentHeadFloorTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_content_head_floor));
                } else {
                    holder.contentHeadDivider.setBackgroundColor(getResources().getColor(R.color.bbs$post$night_divider));

                    holder.contentHeadTitleTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_content_head_title));
                    holder.contentHeadDateTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_content_head_date));
                    holder.contentHeadReadCountImg.setImageResource(R.drawable.wstx_bbs_post_night_readcount);
                    holder.contentHeadReadCountTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_content_head_readcount));
                    holder.contentHeadCommentCountImg.setImageResource(R.drawable.wstx_bbs_post_night_commentcount);
                    holder.contentHeadCommentCountTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_content_head_commentcount));
                    holder.contentHeadAuthorNameTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_content_head_authorname));
                    holder.contentHeadAuthorLevelTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_content_head_authorlevel));
                    holder.contentHeadFloorTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_content_head_floor));
                }
            } else if (getItemViewType(position)==ViewType_ContentDiv) {
                // The text goes through StrToEmoji with the "bbs" argument before it is shown,
                // instead of being set raw.
                holder.contentDivContentTxt.setText(new MyFunctions().StrToEmoji(BBSPostActivity.this, "bbs", myViewList.get(position).get("content").toString()));
                if (MyApp.myViewMode.equals("day")) {
                    holder.contentDivContentTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_content_div));
                } else {
                    holder.contentDivContentTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_content_div));
                }
            } else if (getItemViewType(position)==ViewType_ContentImg) {
                // Content images pass -1 and "middle", where avatars pass the pixel value and
                // "small".
                holder.contentImgContentImg.Init(myViewList.get(position).get("url").toString(),-1,"middle");
                // Passes the row's adapter position and the post's whole content image list to
                // gallery mode.
                holder.contentImgContentImg.SetGalleryMode(position, myBBSPost.myContentImgList);
                holder.contentImgContentImg.LoadImg();
            } else if (getItemViewType(position)==ViewType_ContentFoot) {
                // Shows a fixed prefix followed by the row's "updateDate" value.
                holder.contentFootTxt.setText("最后更新于 " + myViewList.get(position).get("updateDate").toString());
                if (MyApp.myViewMode.equals("day")) {
                    holder.contentFootTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_content_foot));
                } else {
                    holder.contentFootTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_content_foot));
                }
            } else if (getItemViewType(position)==ViewType_CommentHead) {
                holder.commentHeadCommenterIconImg.Init(myViewList.get(position).get("commenterIconUrl").toString(),myItemIconRadian,"small");
                holder.commentHeadCommenterIconImg.LoadImg();
                holder.commentHeadCommenterNameTxt.setText(myViewList.get(position).get("commenterName").toString());
                holder.commentHeadCommenterLevelTxt.setText(myViewList.get(position).get("commenterLevel").toString());
                holder.commentHeadFloorTxt.setText(myViewList.get(position).get("floor").toString());

                if (MyApp.myViewMode.equals("day")) {
                    holder.commentHeadDivider.setBackgroundColor(getResources().getColor(R.color.bbs$post$day_divider));
                    holder.commentHeadCommenterNameTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_comment_head_commentername));
                    holder.commentHeadCommenterLevelTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_comment_head_commenterlevel));
                    holder.commentHeadFloorTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_comment_head_floor));
                } else {
                    holder.commentHeadDivider.setBackgroundColor(getResources().getColor(R.color.bbs$post$night_divider));
                    holder.commentHeadCommenterNameTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_comment_head_commentername));
                    holder.commentHeadCommenterLevelTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_comment_head_commenterlevel));
                    holder.commentHeadFloorTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_comment_head_floor));
                }
            } else if (getItemViewType(position)==ViewType_CommentQuote) {
                holder.commentQuoteContentTxt.setText(myViewList.get(position).get("content").toString());
                holder.commentQuoteCreatorTxt.setText(myViewList.get(position).get("creatorName").toString());

                if (MyApp.myViewMode.equals("day")) {
                    holder.commentQuoteContentTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_comment_quote_content));
                    holder.commentQuoteCreatorTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_comment_quote_creator));
                    holder.commentQuoteLayout.setBackgroundColor(getResources().getColor(R.color.bbs$post$day_body_comment_quote_background));
                } else {
                    holder.commentQuoteContentTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_comment_quote_content));
                    holder.commentQuoteCreatorTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_comment_quote_creator));
                    holder.commentQuoteLayout.setBackgroundColor(getResources().getColor(R.color.bbs$post$night_body_comment_quote_background));
                }
            } else if (getItemViewType(position)==ViewType_CommentDiv) {
                holder.commentDivContentTxt.setText(new MyFunctions().StrToEmoji(BBSPostActivity.this, "bbs", myViewList.get(position).get("content").toString()));
                if (MyApp.myViewMode.equals("day")) {
                    holder.commentDivContentTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_comment_div));
                } else {
                    holder.commentDivContentTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_comment_div));
                }
            } else if (getItemViewType(position)==ViewType_CommentImg) {
                holder.commentImgContentImg.Init(myViewList.get(position).get("url").toString(),-1,"middle");
                // Comment images pass their stored "viewPosition", not the adapter position, with
                // the image list of their own comment looked up by "commentId". "viewPosition"
                // must parse as an int.
                holder.commentImgContentImg.SetGalleryMode(Integer.parseInt(myViewList.get(position).get("viewPosition").toString()),
                        myBBSPost.CommentImgList(myViewList.get(position).get("commentId").toString()));
                holder.commentImgContentImg.LoadImg();
            } else {
                holder.commentFootInfoTxt.setText(myViewList.get(position).get("info").toString());
                // A new listener is set on every bind so a reused button acts for this row. The
                // final position is read again at click time, so the quote fields come from
                // whatever map is at that position then.
                holder.commentFootReplyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (myBBSPost.IsCanClick()) {
                            myBBSPost.GoToCommentPage(myViewList.get(position).get("quoteId").toString(),
                                    myViewList.get(position).get("quoteContent").toString());
                        }
                    }
                });


                // Reply-row colours follow the same day or night rule as the other rows.
                if (MyApp.myViewMode.equals("day")) {
                    holder.commentFootInfoTxt.setTextColor(getResources().getColor(R.color.bbs$post$day_body_comment_foot_info));
                    holder.commentFootReplyBtn.setTextColor(getResources().getColor(R.color.bbs$post$day_body_comment_foot_reply));
                } else {
                    holder.commentFootInfoTxt.setTextColor(getResources().getColor(R.color.bbs$post$night_body_comment_foot_info));
                    holder.commentFootReplyBtn.setTextColor(getResources().getColor(R.color.bbs$post$night_body_comment_foot_reply));
                }
            }

            return convertView;
        }
    }

    /**
     * One holder type covers all nine layouts, and each instance holds only the fields of the
     * layout it was created for.
     */
    private static class MyViewHolder {
        //帖子内容1
        View contentHeadDivider;
        TextView contentHeadTitleTxt, contentHeadDateTxt, contentHeadReadCountTxt, contentHeadCommentCountTxt,
                contentHeadAuthorNameTxt, contentHeadAuthorLevelTxt, contentHeadFloorTxt;
        ImageView contentHeadReadCountImg, contentHeadCommentCountImg;
        MyImageView contentHeadAuthorIconImg;

        //帖子内容2
        TextView contentDivContentTxt;
        //帖子内容3
        MyImageView contentImgContentImg;
        //帖子内容4
        TextView contentFootTxt;

        //评论内容1
        View commentHeadDivider;
        MyImageView commentHeadCommenterIconImg;
        TextView commentHeadCommenterNameTxt, commentHeadCommenterLevelTxt, commentHeadFloorTxt;

        //评论内容2
        TextView commentQuoteContentTxt, commentQuoteCreatorTxt;
        LinearLayout commentQuoteLayout;
        //评论内容3
        TextView commentDivContentTxt;
        //评论内容4
        TextView commentFootInfoTxt, commentFootReplyBtn;
        //评论内容5
        MyImageView commentImgContentImg;

    }
}
