/*
 * Drives one pull-to-refresh list of forum posts on the BBS home screen. It loads pages from the
 * server by data type and shows them in two row layouts. Resume, Refresh and both pull gestures
 * call GetData, which builds the paging request and sends it through MyNetWork with ClassHandler
 * as the reply target. ClassHandler then passes a successful result to BindData, or an error text
 * to FinishRequest. myPostList is the shared state: GetData reads its last id for paging and
 * clears it on refresh, BindData appends to it, and the adapter and both click paths index into
 * it.
 */
package com.talrilia.bbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.mobile.R;
import com.talrilia.widgets.MyImageView;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBBSHomePostPage {
    private Context myContext;  //外部界面传进来的上下文，用于很多地方
    private Handler myHandler;  //用于处理网络请求返回信息
    private BaseAdapter myAdapter; //列表绑定的适配器
    private String myDataType;  //界面数据类型

    private PullToRefreshListView myPtrView; //下拉刷新列表控件
    private ProgressBar myProgressBar;//进度条控件

    /**
     * Sent as the string "10" under dataCount; BindData appends however many posts the reply
     * holds, so the list is not capped at this number.
     */
    private String myDataCount = "10"; //每一次加载多少数据
    /**
     * Each map is built in BindData with plateName, id, iconUrl, title and updateDate as strings
     * and commentCount as an Integer, kept in reply order across pages.
     */
    private List<Map<String, Object>> myPostList = new ArrayList<>();//保存帖子数据的列表
    /**
     * Sent as pagingFlagId: empty for init and refresh, and on load the id of the last post
     * currently in myPostList.
     */
    private String myPagingFlagId;  //上一次加载的最后一个id

    /*
    * 功能：  构造函数
    * 输入：  activity上下文，父级容器， 数据类型
    * 输出：  无
    *   */
    public MyBBSHomePostPage(Context context, RelativeLayout mainLayout, String dataType) {
        myContext = context;
        // The handler keeps only a weak reference to this page, so a reply that arrives after the
        // page is released is dropped instead of reaching its views.
        myHandler = new ClassHandler(this);
        myAdapter = new MyAdapter();
        myDataType = dataType;

        //列表初始化
        myPtrView = (PullToRefreshListView) mainLayout.findViewById(R.id.wstx_bbs$home$post_page_ptrview);
        myPtrView.setAdapter(myAdapter);
        //列表项点击事件
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The pull-to-refresh list puts its header at position 0, so list position 1 is
                // post 0; a tap on the header gives -1 and is ignored.
                int nPosition = position - 1;
                if (IsCanClick() && nPosition >= 0) {
                    GoToPostPage(nPosition);
                }

            }
        });
        //下拉刷新列表更新监听
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                GetData("refresh");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                GetData("load");
            }
        });
        new MyPullToRefresh().Init(myPtrView);//初始化ptrview样式

        //列表绑定滚动监听
        myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));

        //绑定进度条控件
        myProgressBar = (ProgressBar) mainLayout.findViewById(R.id.wstx_bbs$home$post_page_progressbar);

    }

    /*
    * 功能：  外部调用的唤醒界面的方法
    * 输入：  无
    * 输出：  无
    *   */
    public void Resume() {
        // Loads only when nothing is shown, so coming back to the screen keeps the posts already
        // loaded.
        if (myPostList.isEmpty()) {
            GetData("init");
        }
    }

    /*
    * 功能：  外部调用的刷新的方法
    * 输入：  无
    * 输出：  无
    *   */
    public void Refresh() {
        GetData("refresh");
    }

    /*
    * 功能：  获取数据
    * 输入：  操作类型
    * 输出：  无
    *   */
    private void GetData(String type) {
        //上拉加载时获取pagingFlagId
        if (type.equals("load") && !myPostList.isEmpty()) {
            // Load continues from the last post's id. A load on an empty list, init and refresh
            // all send an empty id, so they ask for the first page.
            myPagingFlagId = myPostList.get(myPostList.size() - 1).get("id").toString();
        } else {
            myPagingFlagId = "";
        }

        //如果是刷新，清空列表数据
        if (type.equals("refresh")) {
            // Clearing before the request means BindData appends the reply to an empty list, and
            // an empty reply then shows "暂无帖子" rather than "暂无更多帖子".
            myPostList.clear();
            myAdapter.notifyDataSetChanged();
        }

        //根据刷新状态显示进度条
        if (!myPtrView.isRefreshing()) {
            // During a pull gesture the list shows its own indicator, so the bar only appears for
            // init and for Refresh() called from outside.
            myProgressBar.setVisibility(View.VISIBLE);
        }

        //设置请求参数，向服务器请求数据
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("dataType", myDataType);
            jsonRequest.put("dataCount", myDataCount);
            jsonRequest.put("pagingFlagId", myPagingFlagId);

            // The "getData" tag comes back as the message type that ClassHandler matches; the
            // result arrives later through BindData or FinishRequest.
            new MyNetWork().SendRequest(myContext, myHandler, "getData", "bbs", "GetBBSHomeData", jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
   * 功能：  服务器请求返回，绑定数据展示到界面上
   * 输入：  服务器返回的数据
   * 输出：  无
   *   */
    private void BindData(JSONObject jsonData) {

        List<Map<String, Object>> nPostList = new ArrayList<>();
        //json转列表
        try {
            // A missing posts array or a bad field jumps to the catch and ends the loop; posts
            // parsed before the failure are still bound below.
            JSONArray jsonPosts = jsonData.getJSONArray("posts");
            for (int i = 0; i < jsonPosts.length(); i++) {
                Map<String, Object> postMap = new HashMap<String, Object>();
                postMap.put("plateName", jsonPosts.getJSONObject(i).getString("plateName"));
                postMap.put("id", jsonPosts.getJSONObject(i).getString("postId"));
                postMap.put("iconUrl", jsonPosts.getJSONObject(i).getString("postIconUrl"));
                postMap.put("title", jsonPosts.getJSONObject(i).getString("postTitle"));
                postMap.put("updateDate", jsonPosts.getJSONObject(i).getString("postUpdateDate"));
                // Stored as an Integer so getView can compare it with 9999.
                postMap.put("commentCount", jsonPosts.getJSONObject(i).getInt("postCommentCount"));
                nPostList.add(postMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //绑定数据到界面
        if (nPostList.isEmpty() == false) {
            //不定期清空图片内存缓存，防止内存过高，手机卡顿
            if (myPostList.isEmpty() == false && new MyFunctions().RandomNum(myPostList.size(), 50) == 0)
                new MyApplication().ClearImageLoaderMemoryCache();

            // New posts go after the existing ones in reply order, so a loaded page follows the
            // previous one.
            for (Map<String, Object> nPostMap : nPostList) {
                myPostList.add(nPostMap);
            }

            myAdapter.notifyDataSetChanged();

            // An empty message only closes the indicator or the bar.
            FinishRequest("");

        } else {
            // An empty reply on an empty list means the first page had nothing; otherwise paging
            // has reached the end.
            if (myPostList.isEmpty() == true) {
                FinishRequest("暂无帖子");
            } else {
                FinishRequest("暂无更多帖子");
            }
        }


    }

    /*
    * 功能： 是否能点击
    * 输入： 无
    * 输出： true：可以点击，false：不能点击
    *   */
    private boolean IsCanClick() {
        // Taps are refused while a request is in flight, because refresh has already cleared
        // myPostList and positions would not match. Otherwise the result of MyValidate's
        // IsCanShortClick decides.
        if (myProgressBar.getVisibility() != View.VISIBLE && myPtrView.isRefreshing() == false) {
            return new MyValidate().IsCanShortClick();
        } else {
            return false;
        }

    }

    /*
    * 功能： 网络请求完结操作
    * 输入： msg:提示信息
    * 输出： 无
    *   */
    private void FinishRequest(String msg) {
        //提示信息
        if (msg.equals("") == false) {
            new MyMsg().ShowMessage(myContext, msg, false);
        }
        //关闭刷新状态或进度条
        if (myPtrView.isRefreshing() == true) {
            // Both checks run so the call closes whichever indicator GetData showed, and does
            // nothing when neither is active.
            myPtrView.onRefreshComplete();
        }
        if (myProgressBar.getVisibility() == View.VISIBLE) {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    /*
    * 功能： 前往帖子页面
    * 输入： position：帖子下标
    * 输出： 无
    *   */
    private void GoToPostPage(int position) {
        // The context must be an Activity or the cast throws. Passes "bbs$home" along with the
        // post's plate name and id.
        new MyBBS().GoToPostPage((Activity) myContext, "bbs$home", myPostList.get(position).get("plateName").toString(), myPostList.get(position).get("id").toString());
    }

    /*
   * 功能： 列表数据适配器
      */
    private class MyAdapter extends BaseAdapter {
        /**
         * These values are returned by getItemViewType and must stay in the range 0 to
         * getViewTypeCount() - 1.
         */
        private int ViewType_Default = 0;//默认样式布局类型
        private int ViewType_Special = 1;//特殊样式布局类型
        @Override
        public  int getViewTypeCount(){
            // With two types, the list hands a recycled view only to a row of the same type, so
            // each ViewHolder only ever has its own layout's fields filled.
            return 2;
        }
        @Override
        public int getCount() {
            return myPostList.size();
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
        public int getItemViewType(int position){
            // A post whose iconUrl is empty uses the special layout, which has no image.
            if(myPostList.get(position).get("iconUrl").equals("")){
                return ViewType_Special;
            }
            else{
                return ViewType_Default;
            }
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A new view is inflated for this row's type and its child views are cached in a
            // ViewHolder on the tag; a recycled view reuses that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                if(getItemViewType(position) == ViewType_Default){
                    convertView = LayoutInflater.from(myContext).inflate(R.layout.wstx_bbs_home_post_page_default_item, null);
                    holder.defaultIconImg = (MyImageView) convertView.findViewById(R.id.wstx_bbs$home$post_page_default_item_icon_img);
                    holder.defaultTitleTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$home$post_page_default_item_title_txt);
                    holder.defaultUpdateDateTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$home$post_page_default_item_updatedate_txt);
                    holder.defaultPlateNameTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$home$post_page_default_item_platename_txt);
                    holder.defaultCommentCountTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$home$post_page_default_item_commentcount_txt);
                }
                else{
                         convertView = LayoutInflater.from(myContext).inflate(R.layout.wstx_bbs_home_post_page_special_item, null);
                         holder.specialTitleTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$home$post_page_special_item_title_txt);
                         holder.specialUpdateDateTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$home$post_page_special_item_updatedate_txt);
                         holder.specialPlateNameTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$home$post_page_special_item_platename_txt);
                         holder.specialCommentCountTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$home$post_page_special_item_commentcount_txt);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if(getItemViewType(position) == ViewType_Default){
                final int itemPosition = position;
                // The image and its click handler are rebound on every call, so a recycled row
                // shows and opens the post now at this position.
                holder.defaultIconImg.Init(myPostList.get(position).get("iconUrl").toString(), 0, "small");
                // The image handles its own taps, so it gets a listener that repeats the same
                // IsCanClick check the row uses.
                holder.defaultIconImg.BindOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IsCanClick()) {
                            GoToPostPage(itemPosition);
                        }
                    }
                });
                holder.defaultIconImg.LoadImg();

                holder.defaultTitleTxt.setText(myPostList.get(position).get("title").toString());
                holder.defaultUpdateDateTxt.setText(myPostList.get(position).get("updateDate").toString());
                holder.defaultPlateNameTxt.setText(myPostList.get(position).get("plateName").toString());
                // Counts above 9999 show as "9999+", e.g. 12000 → "9999+" and 42 → "42".
                holder.defaultCommentCountTxt.setText(((int) myPostList.get(position).get("commentCount")) > 9999 ? "9999+" : myPostList.get(position).get("commentCount").toString());
            }
            else{
                holder.specialTitleTxt.setText(myPostList.get(position).get("title").toString());
                holder.specialPlateNameTxt.setText(myPostList.get(position).get("plateName").toString());
                holder.specialUpdateDateTxt.setText(myPostList.get(position).get("updateDate").toString());
                holder.specialCommentCountTxt.setText(((int) myPostList.get(position).get("commentCount")) > 9999 ? "9999+" : myPostList.get(position).get("commentCount").toString());
            }

            return convertView;
        }
    }

    /*
   * 功能： 列表单项控件缓存类
   */
    private static class ViewHolder {
        TextView defaultTitleTxt, defaultPlateNameTxt, defaultUpdateDateTxt, defaultCommentCountTxt;
        MyImageView defaultIconImg;
        TextView specialTitleTxt, specialPlateNameTxt, specialUpdateDateTxt, specialCommentCountTxt;
    }

    /*
    * 功能： 网络请求处理类
    * 说明：弱引用防止因 Handler 强引用外部类，导致外部类无法销毁，从而造成内存泄漏。
    * */
    private static class ClassHandler extends Handler {
        WeakReference<MyBBSHomePostPage> currentPage;

        ClassHandler(MyBBSHomePostPage page) {
            currentPage = new WeakReference<>(page);
        }

        @Override
        public void handleMessage(Message message) {
            MyBBSHomePostPage page = currentPage.get();
            // The page has been collected, so the reply has nowhere to go.
            if (page == null) {
                return;
            }
            Bundle bundle = message.getData();
            String type = bundle.getString("type");
            String msg = bundle.getString("msg");
            // Replies with any other type tag are ignored.
            if (type.equals("getData")) {
                if (msg.equals("success")) {
                    // The parsed reply sits under "result" in the SerializableMap stored as
                    // "extra".
                    page.BindData((JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
                } else {
                    // The "err：" prefix is removed before the text is shown. FinishRequest also
                    // closes the indicator, so the list can take taps and pulls again.
                    page.FinishRequest(msg.replace("err：", ""));
                }

            }
        }
    }

}
