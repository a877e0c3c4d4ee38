/*
 * Message center screen listing up to four message categories: bbs replies, bbs private messages,
 * store topics and system notices. Init wires pull-to-refresh and calls GetData, which asks
 * MyAppMsg to fetch; the reply arrives on ClassHandler as "getAppMsgCenterData". On success,
 * BindData stores the result through MyAppMsg, reads the stored list back and reveals one row per
 * known type. On failure, FinishRequest shows the error. Each path ends by clearing the loading
 * indicators. A successful load disables pull-to-refresh, and a failure re-enables it. Row taps
 * are gated by IsCanClick and open AppMsgsActivity with the category key.
 */
package com.talrilia.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talrilia.app.MyAppMsg;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//消息中心
public class AppMsgCenterActivity extends AppCompatActivity{

    private Handler myHandler;

    /**
     * Its refreshing state and mode double as the loading and retry flags used by IsCanClick and
     * ClassHandler.
     */
    private PullToRefreshScrollView myPtrView;
    /**
     * Visible only during a non-pull fetch; IsCanClick treats it as a loading flag.
     */
    private ProgressBar myProgressBar;

    //bbs回复
    private TextView myBBSReplyDateTxt;
    /**
     * The row fields stay null until InitBBSReply runs, which only happens when the stored data
     * has a "bbs$reply" entry; BindData uses the divider's nullness to tell whether the row is
     * shown.
     */
    private TextView myBBSReplyDigestTxt;
    private View myBBSReplyDivider; //分隔条
    private LinearLayout myBBSReplyLayout;

    //bbs私信
    private TextView myBBSPMDateTxt;
    /**
     * Set only by InitBBSPM when a "bbs$pm" entry exists; null otherwise.
     */
    private TextView myBBSPMDigestTxt;
    private View myBBSPMDivider; //分隔条
    private LinearLayout myBBSPMLayout;

    //商城主题
    private TextView myStoreTopicDateTxt;
    /**
     * Set only by InitStoreTopic when a "store$topic" entry exists; null otherwise.
     */
    private TextView myStoreTopicDigestTxt;
    private View myStoreTopicDivider; //分隔条
    private LinearLayout myStoreTopicLayout;

    //系统公告
    private TextView mySystemNoticeDateTxt;
    /**
     * Set only by InitSystemNotice when a "system$notice" entry exists; null otherwise.
     */
    private TextView mySystemNoticeDigestTxt;
    private View mySystemNoticeDivider; //分隔条
    private LinearLayout mySystemNoticeLayout;

    /**
     * Shown once at least one row has been revealed.
     */
    private View myBottomDivider;

    /**
     * Replaced by the list MyAppMsg reads back on each successful BindData.
     */
    private List<Map<String,Object>> myDataList=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_msgcenter);

        //初始化
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.app_msgcenter, menu);
        // Returning false keeps the inflated menu from being shown.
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

    //返回事件(在XML绑定)
    public void btnGoBack_click(View v) {
        finish();
    }

    //BBS回复(在XML绑定)
    public void btnBBSReply_click(View v) {
        // Taps are ignored while loading or when MyValidate rejects a quick repeat tap.
        if (!IsCanClick()) {
            return;
        }

        //跳转至消息页面
        GoToMsgsPage("bbs$reply");
    }

    //BBS私信(在XML绑定)
    public void btnBBSPM_click(View v) {
        if (!IsCanClick()) {
            return;
        }

        //跳转至消息页面
        GoToMsgsPage("bbs$pm");
    }

    //商城主题(在XML绑定)
    public void btnStoreTopic_click(View v) {
        if (!IsCanClick()) {
            return;
        }

        //跳转至消息页面
        GoToMsgsPage("store$topic");
    }

    //系统公告(在XML绑定)
    public void btnSystemNotice_click(View v) {
        if (!IsCanClick()) {
            return;
        }

        //跳转至消息页面
        GoToMsgsPage("system$notice");
    }

    private static class ClassHandler extends Handler {
        WeakReference<AppMsgCenterActivity> currentActivity;
        ClassHandler(AppMsgCenterActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg){
            if (currentActivity.get() == null) return;
            String resType=msg.getData().getString("type");
            String resMsg=msg.getData().getString("msg");

            // Other reply types are ignored.
            if (resType.equals("getAppMsgCenterData")) {
                if (resMsg.equals("success")) {
                    SerializableMap myMap=(SerializableMap)msg.getData().get("extra");
                    JSONObject result=(JSONObject)myMap.GetMap().get("result");
                    currentActivity.get().BindData(result);
                } else {
                    //恢复下拉刷新模式
                    if (currentActivity.get().myPtrView.getMode() == PullToRefreshBase.Mode.DISABLED) {
                        // A success disables pull-to-refresh, so it is restored here to let the
                        // user retry after a failure.
                        currentActivity.get().myPtrView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    // Strips every "err：" (full-width colon) from the message before showing it,
                    // e.g. "err：timeout" becomes "timeout".
                    currentActivity.get().FinishRequest(resMsg.replace("err：", ""));
                }
            }
        }
    }

    //初始化
    private void Init() {
        myHandler = new ClassHandler(this);

        //初始化下拉刷新控件
        myPtrView = (PullToRefreshScrollView) findViewById(R.id.app$msgcenter_ptrview);
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A pull starts a new fetch; GetData then skips the progress bar because the view
                // is already refreshing.
                GetData();
            }
        });
        new MyPullToRefresh().Init(myPtrView);

        myProgressBar = (ProgressBar)findViewById(R.id.app$msgcenter_progressbar);
        myBottomDivider=findViewById(R.id.app$msgcenter_bottom_divider);

        //获取消息中心数据
        GetData();
    }

    //获取数据
    private void GetData() {
        //设置进度条显示
        if (!myPtrView.isRefreshing()) {
            // Only one loading indicator is shown: the pull spinner or the progress bar.
            myProgressBar.setVisibility(View.VISIBLE);
        }

        // The result comes back asynchronously on myHandler.
        new MyAppMsg().GetMsgCenterData(this, myHandler);
    }

    //绑定数据
    private void BindData(JSONObject result) {
        //禁用下拉刷新
        if (myPtrView.getMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            // After one successful load no further pulls are possible.
            myPtrView.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        // Writes the result first and then reads the list back, so the rows reflect the stored
        // data rather than the raw JSON.
        new MyAppMsg().UpdateMsgCenterData(this, result);
        myDataList=new MyAppMsg().MyMsgCenterDataList(this);

        // An empty list reveals no rows and leaves the bottom divider as it was; indicators are
        // still cleared below.
        if (!myDataList.isEmpty()) {
            for (Map<String, Object> dateMap : myDataList) {
                String type = dateMap.get("type").toString();
                String nMsgDigest = dateMap.get("nMsgDigest").toString();
                String nMsgDate = dateMap.get("nMsgDate").toString();

                // Entries with unknown types are skipped.
                if (type.equals("bbs$reply")) {
                    InitBBSReply(nMsgDate, nMsgDigest);
                } else if (type.equals("bbs$pm")) {
                    InitBBSPM(nMsgDate, nMsgDigest);
                } else if (type.equals("store$topic")) {
                    InitStoreTopic(nMsgDate, nMsgDigest);
                } else if (type.equals("system$notice")) {
                    InitSystemNotice(nMsgDate, nMsgDigest);
                }
            }

            // Hides the divider of the last shown row in screen order (system notice, store topic,
            // pm, reply); e.g. with only reply and pm shown, the pm divider is hidden and the
            // bottom divider closes the list.
            if (mySystemNoticeDivider != null) {
                mySystemNoticeDivider.setVisibility(View.GONE);
            } else if (myStoreTopicDivider != null) {
                myStoreTopicDivider.setVisibility(View.GONE);
            } else if (myBBSPMDivider != null) {
                myBBSPMDivider.setVisibility(View.GONE);
            } else if (myBBSReplyDivider != null) {
                myBBSReplyDivider.setVisibility(View.GONE);
            }
            myBottomDivider.setVisibility(View.VISIBLE);
        }

        // An empty message means success, so only the indicators are cleared.
        FinishRequest("");
    }

    //初始化BBS回复
    private void InitBBSReply(String nMsgDate, String nMsgDigest) {
        // Views are looked up only when this type is present, which keeps the fields null for
        // absent types.
        myBBSReplyDateTxt = (TextView) findViewById(R.id.app$msgcenter_bbs$reply_date_txt);
        myBBSReplyDigestTxt = (TextView) findViewById(R.id.app$msgcenter_bbs$reply_digest_txt);
        myBBSReplyDivider = findViewById(R.id.app$msgcenter_bbs$reply_divider);
        myBBSReplyLayout = (LinearLayout) findViewById(R.id.app$msgcenter_bbs$reply_layout);

        myBBSReplyDateTxt.setText(nMsgDate);
        myBBSReplyDigestTxt.setText(nMsgDigest);

        myBBSReplyLayout.setVisibility(View.VISIBLE);
    }

    //初始化BBS私信
    private void InitBBSPM(String nMsgDate, String nMsgDigest) {
        myBBSPMDateTxt = (TextView) findViewById(R.id.app$msgcenter_bbs$pm_date_txt);
        myBBSPMDigestTxt = (TextView) findViewById(R.id.app$msgcenter_bbs$pm_digest_txt);
        myBBSPMDivider = findViewById(R.id.app$msgcenter_bbs$pm_divider);
        myBBSPMLayout = (LinearLayout) findViewById(R.id.app$msgcenter_bbs$pm_layout);

        myBBSPMDateTxt.setText(nMsgDate);
        myBBSPMDigestTxt.setText(nMsgDigest);

        myBBSPMLayout.setVisibility(View.VISIBLE);
    }

    //初始化商城主题
    private void InitStoreTopic(String nMsgDate, String nMsgDigest) {
        myStoreTopicDateTxt = (TextView) findViewById(R.id.app$msgcenter_store$topic_date_txt);
        myStoreTopicDigestTxt = (TextView) findViewById(R.id.app$msgcenter_store$topic_digest_txt);
        myStoreTopicDivider = findViewById(R.id.app$msgcenter_store$topic_divider);
        myStoreTopicLayout = (LinearLayout) findViewById(R.id.app$msgcenter_store$topic_layout);

        myStoreTopicDateTxt.setText(nMsgDate);
        myStoreTopicDigestTxt.setText(nMsgDigest);

        myStoreTopicLayout.setVisibility(View.VISIBLE);
    }

    //初始化系统公告
    private void InitSystemNotice(String nMsgDate, String nMsgDigest) {
        mySystemNoticeDateTxt = (TextView) findViewById(R.id.app$msgcenter_system$notice_date_txt);
        mySystemNoticeDigestTxt = (TextView) findViewById(R.id.app$msgcenter_system$notice_digest_txt);
        mySystemNoticeDivider = findViewById(R.id.app$msgcenter_system$notice_divider);
        mySystemNoticeLayout = (LinearLayout) findViewById(R.id.app$msgcenter_system$notice_layout);

        mySystemNoticeDateTxt.setText(nMsgDate);
        mySystemNoticeDigestTxt.setText(nMsgDigest);

        mySystemNoticeLayout.setVisibility(View.VISIBLE);
    }

    //判断是否可点击
    private boolean IsCanClick() {
        //正在获取数据时不允许点击
        if ((myPtrView.isRefreshing()) || (myProgressBar.getVisibility() == View.VISIBLE)) {
            return false;
        }

        //判断是否能够点击(防止重复点击)
        if (!new MyValidate().IsCanShortClick()) {
            return false;
        }

        return true;
    }

    //请求完成
    private void FinishRequest(String resFailedMsg) {
        // A non-empty text is shown via MyMsg as a failure message.
        if (!resFailedMsg.equals("")) {
            new MyMsg().ShowMessage(this, resFailedMsg, false);
        }

        //隐藏下拉
        if (myPtrView.isRefreshing()) {
            // Ends the pull animation only when a pull triggered the fetch.
            myPtrView.onRefreshComplete();
        }
        //隐藏进度条
        if (myProgressBar.getVisibility() == View.VISIBLE) {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    //跳转至消息页面
    private void GoToMsgsPage(String msgType) {
        Intent it = new Intent(AppMsgCenterActivity.this, AppMsgsActivity.class);
        // The category key, e.g. "bbs$pm", is passed as "msgType" for the messages screen.
        it.putExtra("msgType", msgType);
        startActivity(it);//跳转
    }

}
