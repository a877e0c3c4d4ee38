/*
 * Robolectric tests for the message centre AppMsgCenterActivity and the per-type list
 * AppMsgsActivity, run against the Backend in the server field. Signed in, the centre shows the
 * newest message of each type. Signed out, after a failed load, a pull retries and then shows only
 * the store promotion and system notice rows. The list tests cover paging up and refreshing down,
 * opening a post or a promotion page from a row, an empty list, notices that open nothing, the
 * server's error for an unknown type, and a failed load.
 */
package com.talrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.talrilia.app.MyAppMsg;
import com.talrilia.backend.Backend;
import com.talrilia.functions.MyMsg;

import org.json.JSONObject;
import org.junit.Test;

// Area 9: the message centre and the message lists.
public class AppMsgsTest extends ScreenTest {
    private static final int MSGS = R.id.app$msgs_ptrview;

    /**
     * Opens the list for one msgType, such as bbs$reply, and waits until the progress bar is gone
     * so that the first load has been handled.
     */
    private static AppMsgsActivity openList(String msgType) {
        AppMsgsActivity list = start(AppMsgsActivity.class, new Intent().putExtra("msgType", msgType));
        waitUntil(() -> list.findViewById(R.id.app$msgs_progressbar).getVisibility() == View.GONE);
        return list;
    }

    /**
     * Counts the rows the pull-to-refresh list is showing.
     */
    private static int shown(AppMsgsActivity list) {
        return rows(list.findViewById(MSGS));
    }

    @Test
    public void messageCentreShowsTheNewestOfEachTypeAndOpensItsList() throws Exception {
        signIn();
        AppMsgCenterActivity centre = start(AppMsgCenterActivity.class, null);
        waitUntil(() -> centre.findViewById(R.id.app$msgcenter_progressbar).getVisibility() == View.GONE);
        assertEquals("阿强：满载七十度左右。", text(centre, R.id.app$msgcenter_bbs$reply_digest_txt));
        assertEquals("2024-06-26 09:15", text(centre, R.id.app$msgcenter_bbs$reply_date_txt));
        assertEquals("小明：你的装机配置单能发我看看吗？", text(centre, R.id.app$msgcenter_bbs$pm_digest_txt));
        assertEquals("外设特惠周", text(centre, R.id.app$msgcenter_store$topic_digest_txt));
        assertEquals("2024-06-18", text(centre, R.id.app$msgcenter_store$topic_date_txt));
        assertEquals("论坛将于6月30日凌晨进行维护。", text(centre, R.id.app$msgcenter_system$notice_digest_txt));
        assertEquals(View.GONE, centre.findViewById(R.id.app$msgcenter_system$notice_divider).getVisibility());
        assertEquals(View.VISIBLE, centre.findViewById(R.id.app$msgcenter_bottom_divider).getVisibility());
        assertTrue(MyAppMsg.hasNewMsg);
        // MyMsgCenterDataList reads back four entries for the centre.
        assertEquals(4, new MyAppMsg().MyMsgCenterDataList(centre).size());

        // The private-message row opens the list screen with msgType bbs$pm.
        tap(centre.findViewById(R.id.app$msgcenter_bbs$pm_layout));
        Intent list = nextStarted(centre);
        assertEquals(AppMsgsActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("bbs$pm", list.getStringExtra("msgType"));
    }

    @Test
    public void signedOutTheCentreShowsOnlyMessagesToEveryoneAndAFailureCanBePulledAgain() throws Exception {
        // The stopped Backend is kept so its port can be reused, letting the restarted server
        // answer at the address the app already uses.
        Backend up = server;
        server.stop();
        AppMsgCenterActivity centre = start(AppMsgCenterActivity.class, null);
        waitUntil(() -> MyMsg.Err_WebSiteDown.equals(toast()));
        PullToRefreshBase<?> ptr = centre.findViewById(R.id.app$msgcenter_ptrview);
        // After the failed load the centre can still be pulled from the start to retry.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());
        assertEquals(View.GONE, centre.findViewById(R.id.app$msgcenter_bottom_divider).getVisibility());

        server = Backend.start(up.port());
        pull(ptr, false);
        waitUntil(() -> centre.findViewById(R.id.app$msgcenter_bottom_divider).getVisibility() == View.VISIBLE);
        // Once the retry succeeds, pulling is turned off.
        assertEquals(PullToRefreshBase.Mode.DISABLED, ptr.getMode());
        // Signed out, the reply and private-message rows stay hidden and the promotion and notice
        // rows show.
        assertEquals(View.GONE, centre.findViewById(R.id.app$msgcenter_bbs$reply_layout).getVisibility());
        assertEquals(View.GONE, centre.findViewById(R.id.app$msgcenter_bbs$pm_layout).getVisibility());
        assertEquals(View.VISIBLE, centre.findViewById(R.id.app$msgcenter_store$topic_layout).getVisibility());
        assertEquals(View.VISIBLE, centre.findViewById(R.id.app$msgcenter_system$notice_layout).getVisibility());
    }

    @Test
    public void replyListIsPagedNewestFirstAndOpensThePost() throws Exception {
        signIn();
        // Adds ten replies, numbered 1 to 10 and newer than the seeded ones, to the server's
        // messages for the signed-in user.
        for (int i = 1; i <= 10; i++) {
            server.state("messages").add(Backend.obj("msgId", "r" + i, "msgType", "bbs$reply", "userName", "tester",
                    "postId", "bp4", "postTitle", "晒一下我的新显卡", "replyFrom", "post", "commentContent", "",
                    "replyContent", "回复" + i, "replyCreatorName", "小明", "replyDate", "2024-07-" + (10 + i) + " 10:00"));
        }
        AppMsgsActivity list = openList("bbs$reply");
        assertEquals("我的回复", text(list, R.id.app$msgs_title_txt));
        // The first page holds 10 rows, newest first, so row 0 is reply 10.
        assertEquals(10, shown(list));
        View first = row(list.findViewById(MSGS), 0);
        assertEquals("回复10", text(first, R.id.wstx_app$msgs$bbs_reply_item_reply_content_txt));
        // An empty commentContent hides the comment line of the row.
        assertEquals(View.GONE, first.findViewById(R.id.wstx_app$msgs$bbs_reply_item_commentcontent_txt).getVisibility());

        // A pull-up loads the page after the last row. The 2 seeded replies bring the total to 12,
        // and row 11 is the oldest of them.
        pull(list.findViewById(MSGS), true);
        assertEquals(12, shown(list));
        View last = row(list.findViewById(MSGS), 11);
        assertEquals("这卡颜值真高！", text(last, R.id.wstx_app$msgs$bbs_reply_item_reply_content_txt));
        // A further pull-up finds nothing new, shows a toast and keeps all 12 rows.
        pull(list.findViewById(MSGS), true);
        assertEquals("暂无新消息", toast());
        assertEquals(12, shown(list));

        // A pull-down reloads only the first page, which leaves 10 rows.
        pull(list.findViewById(MSGS), false);
        assertEquals(10, shown(list));

        itemClick(list, MSGS, 0);
        Intent post = nextStarted(list);
        assertEquals(BBSPostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("bp4", post.getStringExtra("postId"));
        // The post screen is told which page it was opened from.
        assertEquals("app$msgs", post.getStringExtra("sourcePage"));
    }

    @Test
    public void promotionOpensTheTopicPageAndAnEndedOneIsMasked() throws Exception {
        AppMsgsActivity list = openList("store$topic");
        assertEquals("优惠促销", text(list, R.id.app$msgs_title_txt));
        // Two promotions are shown. The ended one sorts second and carries the mask image.
        assertEquals(2, shown(list));
        View ended = row(list.findViewById(MSGS), 1);
        assertEquals("春季清仓", text(ended, R.id.wstx_app$msgs$store_topic_item_title_txt));
        assertEquals(View.VISIBLE, ended.findViewById(R.id.wstx_app$msgs$store_topic_item_icon_masking_img).getVisibility());
        View valid = row(list.findViewById(MSGS), 0);
        assertEquals(View.GONE, valid.findViewById(R.id.wstx_app$msgs$store_topic_item_icon_masking_img).getVisibility());

        itemClick(list, MSGS, 0);
        Intent topic = nextStarted(list);
        assertEquals(StoreTopicWebViewActivity.class.getName(), topic.getComponent().getClassName());
        // The row opens the topic web view with the promotion's page address and a fixed title.
        assertEquals(server.base() + "/web/topic_sale", topic.getStringExtra("webUrl"));
        assertEquals("专题", topic.getStringExtra("webTitle"));
    }

    @Test
    public void listsShowNoMessagesAndErrorRepliesAndOpenNothingForNotices() throws Exception {
        openList("bbs$pm");
        // An empty private-message list shows a toast.
        assertEquals("暂无消息", toast());

        AppMsgsActivity notices = openList("system$notice");
        assertEquals(1, shown(notices));
        itemClick(notices, MSGS, 0);
        // Tapping a notice starts no activity.
        assertEquals(null, shadowOf(notices).getNextStartedActivity());

        // Checked directly against the server: bbs$like is not an accepted msgType and gets an
        // error message.
        JSONObject reply = server.call("GetAppMsgs", Backend.obj("msgType", "bbs$like", "pagingFlagId", ""));
        assertEquals("消息类型错误", reply.getString("msg"));
        server.stop();
        server = null;
        AppMsgsActivity failed = start(AppMsgsActivity.class, new Intent().putExtra("msgType", "store$topic"));
        waitUntil(() -> MyMsg.Err_WebSiteDown.equals(toast()));
        assertEquals(0, shown(failed));
        // With no server, the list stays open and empty after the error toast.
        assertFalse(failed.isFinishing());
    }
}
