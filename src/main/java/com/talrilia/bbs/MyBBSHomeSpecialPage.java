/*
 * Drives one pull-to-refresh list of featured posts, shown as image cards whose size depends on
 * the data type. It follows the same flow as the post page: Resume, Refresh and the pull gestures
 * call GetData, which sends a paged request with ClassHandler as the reply target. The handler
 * then passes a result to BindData or an error to FinishRequest. myPostList is shared by paging,
 * binding, the adapter and both click paths, and taps are refused while a progress indicator
 * shows. The card size is computed once in the constructor and applied to every row.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApp;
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

public class MyBBSHomeSpecialPage {
    private Context myContext;  //外部界面传进来的上下文，用于很多地方
    private Handler myHandler;  //用于处理网络请求返回信息
    private BaseAdapter myAdapter; //列表绑定的适配器
    private String myDataType;  //界面数据类型

    private PullToRefreshListView myPtrView; //下拉刷新列表控件
    private ProgressBar myProgressBar;//进度条控件

    /**
     * Sent as "5" under dataCount; BindData appends however many posts the reply holds.
     */
    private String myDataCount = "5"; //每一次加载多少数据
    private List<Map<String, Object>> myPostList = new ArrayList<>();//保存帖子数据的列表
    private String myPagingFlagId;  //上一次加载的最后一个id

    /**
     * This one params object is set on every card, so all rows share the same size and 10dp
     * margins.
     */
    private LinearLayout.LayoutParams myItemLayoutParams; //列表单项控件参数
    /**
     * Corner radius in pixels, converted from 5dp and passed to every card image.
     */
    private int myItemIconRadian;//圆角弧度

    /*
    * 功能：  构造函数
    * 输入：  activity上下文，父级容器， 数据类型
    * 输出：  无
    *   */
    public MyBBSHomeSpecialPage(Context context, RelativeLayout mainLayout, String dataType) {
        myContext = context;
        myHandler = new ClassHandler(this);
        myAdapter = new MyAdapter();
        myDataType = dataType;

        //列表初始化
        myPtrView = (PullToRefreshListView) mainLayout.findViewById(R.id.wstx_bbs$home$special_page_ptrview);
        myPtrView.setAdapter(myAdapter);
        //列表项点击事件
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The list header is at position 0, so list position 1 is post 0; a tap on the
                // header gives -1 and is skipped.
                int nPosition = position - 1;
                if (IsCanClick() && nPosition >= 0) GoToPostPage(nPosition);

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
        myProgressBar = (ProgressBar) mainLayout.findViewById(R.id.wstx_bbs$home$special_page_progressbar);

        //创建列表单项控件参数，用于动态生成
        int itemLayoutWitdh = (new MyApp().ScreenWidth(myContext) - new MyApp().DPConvertToPX(myContext,20));
        // Width is the screen width minus 20dp, which matches the 10dp left and right margins set
        // below. Integer division runs first: for a 1060px width, welfare gives 1060/24=44,
        // ×5=220, ×1.5=330, and recommend gives 1060/127=8, ×60=480. Any other type keeps height
        // 0.
        int itemLayoutHeight = 0;
        if(dataType.equals("welfare")){
            itemLayoutHeight = (int) ((itemLayoutWitdh / 24 * 5) * 1.5);
        }
        else if(dataType.equals("recommend")){
            itemLayoutHeight =  itemLayoutWitdh / 127 * 60;
        }
        myItemLayoutParams = new LinearLayout.LayoutParams(itemLayoutWitdh, itemLayoutHeight);
        // 10dp on every side, each converted to pixels.
        myItemLayoutParams.setMargins(new MyApp().DPConvertToPX(myContext,10), new MyApp().DPConvertToPX(myContext,10), new MyApp().DPConvertToPX(myContext,10), new MyApp().DPConvertToPX(myContext,10));
        myItemIconRadian = new MyApp().DPConvertToPX(myContext,5);
    }

    /*
    * 功能：  外部调用的唤醒界面的方法
    * 输入：  无
    * 输出：  无
    *   */
    public void Resume() {
        // A load starts only when no posts are shown yet.
        if (myPostList.isEmpty()) GetData("init");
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
    private void GetData(String Type) {
        //上拉加载时获取pagingFlagId
        if (Type.equals("load") && myPostList.isEmpty() == false) {
            // Load continues from the last post's id; every other case sends an empty id for the
            // first page.
            myPagingFlagId = myPostList.get(myPostList.size() - 1).get("id").toString();
        } else {
            myPagingFlagId = "";
        }

        //如果是刷新，清空列表数据
        if (Type.equals("refresh")) {
            // Clearing first makes BindData append to an empty list and pick the "暂无帖子" message on
            // an empty reply.
            myPostList.clear();
            myAdapter.notifyDataSetChanged();
        }

        //根据刷新状态显示进度条
        if (myPtrView.isRefreshing() == false) {
            // The bar appears only when no pull indicator is showing, i.e. for init and external
            // Refresh() calls.
            myProgressBar.setVisibility(View.VISIBLE);
        }

        //设置请求参数，向服务器请求数据
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("dataType", myDataType);
            jsonRequest.put("dataCount", myDataCount);
            jsonRequest.put("pagingFlagId", myPagingFlagId);

            // The "getData" tag is echoed back as the message type ClassHandler checks.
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
            // A bad or missing field ends the loop through the catch; posts parsed before it are
            // still shown.
            JSONArray jsonPosts = jsonData.getJSONArray("posts");
            for (int i = 0; i < jsonPosts.length(); i++) {
                Map<String, Object> postMap = new HashMap<String, Object>();
                postMap.put("plateName", jsonPosts.getJSONObject(i).getString("plateName"));
                postMap.put("id", jsonPosts.getJSONObject(i).getString("postId"));
                postMap.put("iconUrl", jsonPosts.getJSONObject(i).getString("postIconUrl"));
                postMap.put("title", jsonPosts.getJSONObject(i).getString("postTitle"));
                postMap.put("updateDate", jsonPosts.getJSONObject(i).getString("postUpdateDate"));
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

            // New posts go after the existing ones, keeping page order.
            for (Map<String, Object> nPostMap : nPostList) {
                myPostList.add(nPostMap);
            }

            myAdapter.notifyDataSetChanged();
            FinishRequest("");
        } else {
            // An empty list means the first page was empty; otherwise the end has been reached.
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
        // Taps are refused while the bar or the pull indicator shows, since myPostList may have
        // just been cleared; otherwise MyValidate's IsCanShortClick decides.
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
            // Closes whichever indicator GetData showed.
            myPtrView.onRefreshComplete();
        }
        if ((myProgressBar.getVisibility() == View.VISIBLE)) {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    /*
    * 功能： 前往帖子页面
    * 输入： position：帖子下标
    * 输出： 无
    *   */
    private void GoToPostPage(int position) {
        // The context must be an Activity for this cast to succeed.
        new MyBBS().GoToPostPage((Activity) myContext, "bbs$home", myPostList.get(position).get("plateName").toString(), myPostList.get(position).get("id").toString());
    }

    /*
    * 功能： 列表数据适配器
    */
    private class MyAdapter extends BaseAdapter {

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

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Every row uses one layout, so any recycled view fits. The card size is applied only
            // when a view is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(myContext).inflate(R.layout.wstx_bbs_home_special_page_item, null);
                holder.parentLayout = (RelativeLayout) convertView.findViewById(R.id.wstx_bbs$home$special_page_item_layout);
                // Replaces the layout's own size with the card size computed in the constructor.
                holder.parentLayout.setLayoutParams(myItemLayoutParams);

                holder.iconImg = (MyImageView) convertView.findViewById(R.id.wstx_bbs$home$special_page_item_icon_img);

                holder.titleTxt = (TextView) convertView.findViewById(R.id.wstx_bbs$home$special_page_item_title_txt);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final int itemPosition = position;
            // Rebound on every call so a recycled card shows the current post, using the shared
            // corner radius.
            holder.iconImg.Init(myPostList.get(position).get("iconUrl").toString(), myItemIconRadian,"middle");

            // The image takes its own taps, so it repeats the IsCanClick check and opens the post
            // at this position.
            holder.iconImg.BindOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (IsCanClick()) {
                        GoToPostPage(itemPosition);
                    }
                }
            });
            holder.iconImg.LoadImg();

            holder.titleTxt.setText(myPostList.get(position).get("title").toString());

            return convertView;
        }
    }

    /*
    * 功能： 列表单项控件缓存类
    */
    private static class ViewHolder {
        TextView titleTxt;
        MyImageView iconImg;
        RelativeLayout parentLayout;
    }

    /*
   * 功能： 网络请求处理类
   * 说明：弱引用防止因 Handler 强引用外部类，导致外部类无法销毁，从而造成内存泄漏。
   * */
    private static class ClassHandler extends Handler {
        WeakReference<MyBBSHomeSpecialPage> currentPage;

        ClassHandler(MyBBSHomeSpecialPage page) {
            currentPage = new WeakReference<>(page);
        }

        @Override
        public void handleMessage(Message message) {
            // The bundle is read before the page is checked; the null check applies only to
            // getData replies.
            Bundle bundle = message.getData();
            String type = bundle.getString("type");
            String msg = bundle.getString("msg");
            if (type.equals("getData")) {
                // The page has been collected, so the reply is dropped.
                if (currentPage.get() == null) return;
                if (msg.equals("success")) {
                    // The result is taken from "result" inside the SerializableMap stored under
                    // "extra".
                    currentPage.get().BindData((JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
                } else {
                    // The "err：" prefix is stripped, and FinishRequest closes the indicator so the
                    // list is usable again.
                    currentPage.get().FinishRequest(msg.replace("err：", ""));
                }

            }
        }
    }
}
