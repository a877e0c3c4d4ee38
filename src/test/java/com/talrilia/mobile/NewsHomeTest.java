/*
 * Drives the news home screen under Robolectric and checks what it shows and what it starts: a
 * news tab's paged list, the slide pager, the video page, the bottom navigation bar and the
 * message-centre poll. Each test opens the screen through openNewsHome, which first stores the
 * server's news types. The test then finds views by id and runs the main looper with waitUntil
 * until replies from background threads have landed. It reads the Intent the screen launches with
 * nextStarted. The helpers tapTab, tapRow and pullUp act as a finger would, and each tap is
 * preceded by ready so the app's interval between taps does not drop it.
 */
package com.talrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrilia.app.MyAppMsg;
import com.talrilia.backend.Backend;
import com.talrilia.news.MyNews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NewsHomeTest extends ScreenTest {

    // The news home as start-up opens it: the news types stored, no upgrade data.
    private NewsHomeActivity openNewsHome() throws Exception {
        // The types are stored before start, which runs the whole setup from create to resume, so
        // they are already present while the screen builds its tabs and pages.
        new MyNews().UpdateNewsTypesDB(RuntimeEnvironment.getApplication(), server.catalogue().getJSONArray("newsTypes"));
        return start(NewsHomeActivity.class, new Intent().putExtra("newAppData", ""));
    }

    /**
     * The tab index is a child position in the head bar layout, counted from 0.
     */
    private static void tapTab(NewsHomeActivity home, int tab) {
        ready(); // the app takes taps 200 ms apart
        ((ViewGroup) home.findViewById(R.id.news$home_headbar_layout)).getChildAt(tab).performClick();
    }

    // The texts of the list's rows, in order (the rows are laid out as on screen).
    private static List<String> texts(View view) {
        List<String> list = new ArrayList<>();
        // Depth first: a TextView's own text goes in before any of its children's, and a view that
        // is neither a TextView nor a ViewGroup adds nothing, so a row of plain images gives an
        // empty list.
        if (view instanceof TextView) list.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) list.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return list;
    }

    // Taps the row that shows the text.
    private static void tapRow(ListView list, String text) {
        ready();
        // Only rows laid out as children are searched, so a row scrolled out of view cannot be
        // found and ends in the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                // The position passed is counted from the list's first visible position and
                // includes header rows, matching what a real tap on that child would report to the
                // item click listener.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    // Swipes the list up, as a finger does, until it is pulled past its end and loads the next page.
    private static void pullUp(PullToRefreshListView ptr) {
        // The finger starts at the horizontal centre, 10 px above the bottom edge; with a height
        // of 500 it goes down at y 490 and lifts at y 190.
        float x = ptr.getWidth() / 2f, y = ptr.getHeight() - 10;
        // Each swipe is a down, ten moves of 30 px each 100 ms apart, and an up 300 px higher.
        // Swiping stops as soon as the view reports refreshing so that only one page load is set
        // off. After ten swipes without a refresh it simply returns, and the caller's waitUntil
        // then times out.
        for (int swipe = 0; swipe < 10 && !ptr.isRefreshing(); swipe++) {
            long t = SystemClock.uptimeMillis();
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++) ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y - 300, 0));
        }
    }

    @Test
    public void aNewsTabListsTheServersNewsOfItsTypePagesOnAndOpensAnArticle() throws Exception {
        NewsHomeActivity home = openNewsHome();
        tapTab(home, 1); // 资讯
        PullToRefreshListView ptr = home.findViewById(R.id.wstx_news$home_news_page_ptrview);
        ListView list = ptr.getRefreshableView();
        // The header and footer are children too, so more than two children means at least one
        // article row has been laid out.
        waitUntil(() -> list.getChildCount() > 2); // rows laid out beside the header and footer
        List<String> first = texts(list);
        assertTrue(first.contains("新一代显卡正式发布，能效提升三成"));
        assertTrue(first.contains("2024-06-30 09:07"));
        assertFalse(first.contains("电源新能效认证标准公布")); // the 12th, on the next page

        // The first pull loads the second page, which holds the twelfth article.
        pullUp(ptr);
        waitUntil(() -> list.getCount() == 12 + 2); // the type's 12 articles, and the list's header and footer
        pullUp(ptr);
        // The second pull goes past the last page, so the list answers with the end-of-list toast
        // instead of adding rows.
        waitUntil(() -> "暂无更多内容".equals(toast()));

        tapRow(list, "电源新能效认证标准公布");
        Intent article = nextStarted(home);
        assertEquals(NewsArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("a12", article.getStringExtra("articleId"));
    }

    @Test
    public void theSlidePageShowsTheServersSlidesAndAByIdSlideOpensItsArticle() throws Exception {
        NewsHomeActivity home = openNewsHome();
        ViewPager slides = home.findViewById(R.id.wstx_public$slide_viewpager);
        // The radio group holds one indicator per slide, so it is expected to have as many
        // children as the pager has slides.
        waitUntil(() -> slides.getAdapter().getCount() == 4);
        assertEquals(4, ((ViewGroup) home.findViewById(R.id.wstx_public$slide_radiogroup)).getChildCount());
        ListView list = list(home, R.id.wstx_news$home_slide_page_ptrview);
        waitUntil(() -> texts(list).contains("新一代显卡正式发布，能效提升三成"));

        ready();
        // ready comes first because the slide's click goes through the same tap interval as every
        // other tap.
        slides.getChildAt(0).performClick(); // the first slide: byId a1
        Intent article = nextStarted(home);
        assertEquals(NewsArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("a1", article.getStringExtra("articleId"));
        assertEquals("news$slide", article.getStringExtra("sourcePage"));
    }

    @Test
    public void aVideoCoverOpensThePlayerWithItsTitleAndIds() throws Exception {
        NewsHomeActivity home = openNewsHome();
        tapTab(home, 4); // 视频
        ListView list = list(home, R.id.wstx_news$home_video_page_ptrview);
        waitUntil(() -> texts(list).contains("开箱：星河 K87 机械键盘"));
        ready();
        ((ViewGroup) list.getChildAt(list.getHeaderViewsCount() + 1)).getChildAt(0).performClick(); // the first cover
        Intent video = nextStarted(home);
        assertEquals(MyVideoActivity.class.getName(), video.getComponent().getClassName());
        // The title is checked against the server's first video row, while the uu and vu ids are
        // fixed values expected for that same video.
        JSONObject v1 = server.rows("videos").get(0);
        assertEquals(v1.getString("videoTitle"), video.getStringExtra("title"));
        assertEquals("uu0001", video.getStringExtra("uu"));
        assertEquals("vu0001", video.getStringExtra("vu"));
    }

    @Test
    public void theNavigationBarOpensTheOtherHomesAndANewsHomeOpenedFromItStarts() throws Exception {
        NewsHomeActivity home = openNewsHome();
        // Each entry holds the bar button's id, the screen it should start and the drawable
        // resource the button's tag should carry once it is highlighted.
        Object[][] tabs = {{R.id.wstx_navigationbar_bbs, BBSHomeActivity.class, R.drawable.wstx_bitmap_navigationbar_bbs_selected},
                {R.id.wstx_navigationbar_store, StoreHomeActivity.class, R.drawable.wstx_bitmap_navigationbar_store_selected},
                {R.id.wstx_navigationbar_user, UserHomeActivity.class, R.drawable.wstx_bitmap_navigationbar_user_selected}};
        for (Object[] tab : tabs) {
            click(home, (Integer) tab[0]);
            Intent next = nextStarted(home);
            assertEquals(((Class<?>) tab[1]).getName(), next.getComponent().getClassName());
            assertEquals("news", next.getStringExtra("sourceActivityName"));
            assertEquals(tab[2], home.findViewById((Integer) tab[0]).getTag()); // the highlight follows
        }

        // the news home that the BBS home's bar opens gets no upgrade data; its BBS button goes back
        NewsHomeActivity fromBar = start(NewsHomeActivity.class, new Intent().putExtra("sourceActivityName", "bbs"));
        click(fromBar, R.id.wstx_navigationbar_bbs);
        // Because this screen was opened from the BBS home, its BBS button finishes it instead of
        // starting another BBS home.
        assertTrue(fromBar.isFinishing());
    }

    @Test
    public void theMessageCentrePollStoresTheNewestOfEachTypeAndFlagsOnlyNewMessages() throws Exception {
        // The session statics are set before the screen starts, so the poll that the screen starts
        // runs as the seeded account.
        signIn();
        Context app = RuntimeEnvironment.getApplication();
        openNewsHome();
        waitUntil(() -> MyAppMsg.hasNewMsg);
        Map<String, String> digests = new HashMap<>();
        // One stored row is kept per message type, keyed here by type, and each row carries the
        // digest of that type's newest message.
        for (Map<String, Object> row : new MyAppMsg().MyMsgCenterDataList(app)) digests.put(row.get("type").toString(), row.get("nMsgDigest").toString());
        assertEquals("阿强：满载七十度左右。", digests.get("bbs$reply"));
        assertEquals(4, digests.size());
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only one notification is posted for the whole poll, however many types had new messages.
        assertEquals(1, shadowOf(notices).getAllNotifications().size());

        // The server's messages are unchanged, so this poll finds nothing newer than what is
        // stored and clears the flag.
        start(NewsHomeActivity.class, new Intent().putExtra("newAppData", "")); // polls again: nothing new
        waitUntil(() -> !MyAppMsg.hasNewMsg);
        // A message dated now is newer than every stored one, so the next screen's poll sets the
        // flag again.
        server.state("messages").add(Backend.obj("msgId", "m99", "msgType", "system$notice", "userName", "",
                "systemNoticeContent", "新版本已发布。", "systemNoticeDate", Backend.now()));
        start(NewsHomeActivity.class, new Intent().putExtra("newAppData", ""));
        waitUntil(() -> MyAppMsg.hasNewMsg);
    }
}
