/*
 * Drives the news article screen end to end against the server object: open() starts the app's
 * settings, opens an article through MyNews.GoToArticlePage and waits for its first page. The
 * tests then check the rendered rows and comment paging, like and collect as stored on the server
 * and shown on screen, sharing, the day/night switch saved in the appConfig table, writing a
 * comment with an emoji, video playback, comment checks, the login round trip and an unknown
 * article. Tests that act as a user call signIn first; liked() and collects() then query the
 * server with MyUser.myUserSSO. later() goes between taps, because the screens wait 200 ms before
 * taking the next one.
 */
package com.talrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyDB;
import com.talrilia.backend.Backend;
import com.talrilia.news.MyNews;
import com.talrilia.user.MyUser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

// Area 2: an article as MyNews.GoToArticlePage opens it, its like, collect, share, day/night
// switch, comments and videos, against the backend stand-in.
public class NewsArticleTest extends ScreenTest {
    /**
     * The pull-to-refresh list that holds every row of the article: head, body parts, share bar
     * and comments.
     */
    private static final int LIST = R.id.news$article_ptrview;

    @Test
    public void readAnArticleShowsItsPartsAndPagesItsComments() throws Exception {
        NewsArticleActivity article = open("news$home", "a1");
        List<View> rows = rowViews(article, LIST);
        assertEquals(15, rows.size()); // head, text, image, text, share bar, 10 comments
        assertEquals("新一代显卡正式发布，能效提升三成", text(rows.get(0), R.id.wstx_news$article_content_head_item_title_txt));
        assertEquals("硬件老张", text(rows.get(0), R.id.wstx_news$article_content_head_item_author_txt));
        assertEquals("2024-06-30 09:07", text(rows.get(0), R.id.wstx_news$article_content_head_item_date_txt));
        assertTrue(text(rows.get(1), R.id.wstx_news$article_content_div_item_content_txt).startsWith("从实际测试来看"));
        // The hint shows the server's total of 12 comments although only the first 10 are loaded.
        assertEquals("12评", text(article, R.id.wstx_news$article_bottombar_hint_txt));
        // Comments start at row 5, so row 6 is the second comment; it quotes another comment and
        // shows the quote block, while the first comment's quote block stays hidden.
        View second = rows.get(6);
        assertEquals("阿强", text(second, R.id.wstx_news$article_comment_item_commenter_txt));
        assertEquals("温度控制得很好,满载也不吵。", text(second, R.id.wstx_news$article_comment_item_content_txt));
        assertEquals("这个功耗对小机箱很友好。", text(second, R.id.wstx_news$article_comment_item_quote_content_txt));
        assertEquals("路人甲", text(second, R.id.wstx_news$article_comment_item_quote_creator_txt));
        assertEquals(View.VISIBLE, second.findViewById(R.id.wstx_news$article_comment_item_quote_layout).getVisibility());
        assertEquals(View.GONE, rows.get(5).findViewById(R.id.wstx_news$article_comment_item_quote_layout).getVisibility());

        // The image row opens the gallery at position 0, the first of the article's images.
        rows.get(2).findViewById(R.id.wstx_news$article_content_img_item_content_img).performClick();
        Intent gallery = nextStarted(article);
        assertEquals(MyGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(0, gallery.getIntExtra("viewPosition", -1));

        // Pulling for more appends the remaining 2 of the 12 comments: 15 + 2 = 17 rows, the last
        // at index 16; a further pull finds none left and says so in a toast.
        pull(article.findViewById(LIST), true);
        assertEquals(17, rowViews(article, LIST).size());
        assertEquals("第一次在这里评论,支持一下。", text(rowViews(article, LIST).get(16), R.id.wstx_news$article_comment_item_content_txt));
        pull(article.findViewById(LIST), true);
        assertEquals("暂无更多评论", toast());
    }

    @Test
    public void likeAndUnlikeFlipOnTheServerAndOnScreen() throws Exception {
        signIn();
        NewsArticleActivity article = open("news$home", "a1");
        click(article, R.id.wstx_news$article_bottombar_like_img);
        // The like request is asynchronous, so the test waits for its toast before asking the
        // server whether the like was stored.
        waitUntil(() -> "已点赞".equals(toast()));
        assertTrue(liked());
        assertEquals(R.drawable.wstx_menu_day_liked, drawableOf(article, R.id.wstx_news$article_bottombar_like_img));
        later();
        click(article, R.id.wstx_news$article_bottombar_like_img);
        waitUntil(() -> "已取消点赞".equals(toast()));
        assertFalse(liked());
        assertEquals(R.drawable.wstx_menu_day_unliked, drawableOf(article, R.id.wstx_news$article_bottombar_like_img));
    }

    @Test
    public void collectAndUncollectFromTheMenuAreReportedBackToMyCollects() throws Exception {
        signIn();
        // Opened from "user$collects", the screen reports the collect state back in its result
        // when it is left.
        NewsArticleActivity article = open("user$collects", "a1");
        View menu = menu(article, R.id.wstx_news$article_menu_collect_layout);
        waitUntil(() -> "收藏成功".equals(toast()));
        // After collecting, the first news collect of the signed-in user is article a1, and the
        // menu item switches to the uncollect text.
        assertEquals("a1", collects().getJSONObject(0).getString("collectObjectId"));
        assertEquals("取消收藏", ((TextView) menu.findViewById(R.id.wstx_news$article_menu_collect_txt)).getText().toString());
        later();
        menu(article, R.id.wstx_news$article_menu_collect_layout);
        waitUntil(() -> "取消收藏成功".equals(toast()));
        assertEquals(0, collects().length());
        later();
        tapText(article, "返回");
        assertEquals(200, shadowOf(article).getResultCode());
        // getBooleanExtra defaults to true here, so the assertion passes only if the screen itself
        // put false after the uncollect.
        assertFalse(shadowOf(article).getResultIntent().getBooleanExtra("isCollected", true));
    }

    @Test
    public void shareThroughTheMenuAndTheShareBar() throws Exception {
        NewsArticleActivity article = open("news$home", "a1");
        menu(article, R.id.wstx_news$article_menu_share_layout);
        // The menu's share entry starts a share screen with the article title and its web address,
        // base + "/news/a1".
        Intent sharing = nextStarted(article);
        assertEquals("新一代显卡正式发布，能效提升三成", sharing.getStringExtra("title"));
        assertEquals(server.base() + "/news/a1", sharing.getStringExtra("webUrl"));
        Activity share = follow(sharing);
        // Tapping a share target starts a further screen; following it brings the success toast.
        tapText(share, "微信好友");
        later();
        follow(nextStarted(share));
        assertEquals("分享成功", toast());

        // Clearing the toasts makes the share-bar path prove its own success toast rather than
        // match the earlier one.
        ShadowToast.reset();
        later();
        // Row 4 is the share bar in the article's content rows.
        rowViews(article, LIST).get(4).findViewById(R.id.wstx_sharebar_qq_layout).performClick();
        waitUntil(() -> "分享成功".equals(toast()));
    }

    @Test
    public void dayNightSwitchRecoloursTheArticleAndSavesTheMode() throws Exception {
        NewsArticleActivity article = open("news$home", "a1");
        menu(article, R.id.wstx_news$article_menu_light_layout);
        waitUntil(() -> "已切换为夜间模式".equals(toast()));
        int night = article.getResources().getColor(R.color.news$article$night_background);
        assertEquals(night, ((ColorDrawable) article.findViewById(R.id.news$article_main_layout).getBackground()).getColor());
        // The loop stops at the first visible row that holds the head title view, since rows are
        // found among the list's children.
        ListView list = list(article, LIST);
        TextView title = null; // the head row, among the rows on screen
        for (int i = 0; i < list.getChildCount() && title == null; i++) title = list.getChildAt(i).findViewById(R.id.wstx_news$article_content_head_item_title_txt);
        assertEquals(article.getResources().getColor(R.color.news$article$night_body_content_head_title), title.getCurrentTextColor());
        // The mode is read straight from the appConfig row with _id 1, to show the switch was
        // saved and not only drawn; try-with-resources closes the cursor.
        try (Cursor c = new MyDB(article).getReadableDatabase().rawQuery("select viewMode from appConfig where _id=1", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("night", c.getString(0));
        }
    }

    @Test
    public void commentWithAnEmojiIsStoredAndTheArticleReloadsWithIt() throws Exception {
        signIn();
        NewsArticleActivity article = open("news$home", "a1");
        click(article, R.id.wstx_news$article_bottombar_comment_layout);
        Intent writing = nextStarted(article);
        // The comment screen is told the article's category, "news".
        assertEquals("news", writing.getStringExtra("articleCategory"));
        NewsArticleCommentActivity comment = follow(writing);
        later();
        EditText input = comment.findViewById(R.id.news$article$comment_content_etxt);
        input.setText("显卡的性价比真的很高");
        // Putting the caret at the end makes the emoji token go after the typed text.
        input.setSelection(input.length());
        click(comment, R.id.news$article$comment_emojibar_input_emoji_btn);
        later();
        // The emoji bar shows two pages, one radio button each; the first cell of the first page's
        // grid is built through its adapter and clicked, adding "[r01]".
        assertEquals(2, ((RadioGroup) comment.findViewById(R.id.news$article$comment_emojibar_emoji_radiogroup)).getChildCount());
        GridView page = ((ViewGroup) comment.findViewById(R.id.news$article$comment_emojibar_emoji_viewpager)).getChildAt(0)
                .findViewById(R.id.wstx_emojibar$emoji$view_gridview);
        page.getAdapter().getView(0, null, page).findViewById(R.id.wstx_emojibar$emoji$item_emoji_img).performClick();
        assertEquals("显卡的性价比真的很高[r01]", input.getText().toString());
        later();
        tapText(comment, "发表");
        // Posting is asynchronous, so the test waits for the comment screen to finish before
        // checking the toast.
        waitUntil(comment::isFinishing);
        assertEquals("评论发表成功", toast());

        // Handing the comment screen's result to the article makes it reload; the wait ends when
        // loading is done and the first page is back to 15 rows.
        shadowOf(article).receiveResult(writing, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        waitUntil(() -> article.findViewById(R.id.news$article_progressbar).getVisibility() == View.GONE && rowViews(article, LIST).size() == 15);
        // The new comment comes first, at row 5, by "tester"; its text keeps the emoji token,
        // drawn as one ImageSpan, and the total rises from 12 to 13.
        View first = rowViews(article, LIST).get(5);
        assertEquals("tester", text(first, R.id.wstx_news$article_comment_item_commenter_txt));
        CharSequence shown = ((TextView) first.findViewById(R.id.wstx_news$article_comment_item_content_txt)).getText();
        assertEquals("显卡的性价比真的很高[r01]", shown.toString());
        assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
        assertEquals("13评", text(article, R.id.wstx_news$article_bottombar_hint_txt));
    }

    @Test
    public void playAVideoFromItsCover() throws Exception {
        // Article a26 has a video at row 2; its cover starts the player with the video's title,
        // and the play skin shows the video's ids and the playing state.
        NewsArticleActivity article = open("news$home", "a26");
        rowViews(article, LIST).get(2).findViewById(R.id.wstx_news$article_content_video_item_cover_img).performClick();
        Intent playing = nextStarted(article);
        assertEquals("开箱:星河 K87 机械键盘", playing.getStringExtra("title"));
        String shown = text(follow(playing), R.id.my$video_playskin);
        assertTrue(shown, shown.contains("uu: uu0001") && shown.contains("vu: vu0001") && shown.contains("播放中"));
    }

    @Test
    public void aCommentNeedsTenCharactersAndTheServersRefusalIsShown() throws Exception {
        signIn();
        NewsArticleActivity article = open("news$home", "a1");
        click(article, R.id.wstx_news$article_bottombar_comment_layout);
        NewsArticleCommentActivity comment = follow(nextStarted(article));
        EditText input = comment.findViewById(R.id.news$article$comment_content_etxt);
        later();
        // An empty comment and one of three characters are both refused on the screen before
        // anything is sent, the second by the 10-character minimum.
        tapText(comment, "发表");
        assertEquals("评论不能为空", toast());
        input.setText("太短了");
        later();
        tapText(comment, "发表");
        assertEquals("评论不能少于10个字符", toast());

        // Clearing the server's sessions makes it refuse the otherwise valid comment as signed
        // out; the screen shows that message and stays open.
        server.sessions().clear();
        input.setText("这条评论的长度已经足够了");
        later();
        tapText(comment, "发表");
        waitUntil(() -> "请先登录".equals(toast()));
        assertFalse(comment.isFinishing());
    }

    @Test
    public void likeOrCommentSignedOutGoesToLoginAndTheStateIsFetchedAfterIt() throws Exception {
        // A session for "tester" likes and collects a1 directly on the server, but the screen is
        // opened signed out, so the like icon shows unliked.
        JSONObject session = server.issueSession(server.account("userName", "tester"));
        String sso = session.getString("userSSO");
        server.call("NewsArticleLiked", Backend.obj("articleId", "a1", "userSSO", sso));
        server.call("UserCollect", Backend.obj("collectObjectId", "a1", "collectType", "news", "userSSO", sso));
        NewsArticleActivity article = open("news$home", "a1");
        assertEquals(R.drawable.wstx_menu_day_unliked, drawableOf(article, R.id.wstx_news$article_bottombar_like_img));
        click(article, R.id.wstx_news$article_bottombar_comment_layout);
        // Both comment and like, when signed out, start the login screen for a result.
        assertLoginForAResult(shadowOf(article).getNextStartedActivityForResult());
        later();
        click(article, R.id.wstx_news$article_bottombar_like_img);
        ShadowActivity.IntentForResult toLogin = shadowOf(article).getNextStartedActivityForResult();
        assertLoginForAResult(toLogin);
        signIn(); // and the login screen answers as MyUserLogin.LoginSuccess does
        // A result of 200 with type "login" makes the article fetch the like and collect state
        // again, now for the signed-in "tester", so the icon turns liked and the menu offers
        // uncollect.
        shadowOf(article).receiveResult(toLogin.intent, 200, new Intent().putExtra("type", "login"));
        waitUntil(() -> drawableOf(article, R.id.wstx_news$article_bottombar_like_img) == R.drawable.wstx_menu_day_liked);
        waitUntil(() -> "取消收藏".equals(text(popupMenuOf(article), R.id.wstx_news$article_menu_collect_txt)));
    }

    @Test
    public void anUnknownArticleShowsTheServersMessage() throws Exception {
        // For an unknown id the server's message is shown as a toast and no rows appear; liking
        // then is refused because no content was loaded.
        NewsArticleActivity article = open("news$home", "a99");
        assertEquals("未找到：a99", toast());
        assertEquals(0, rowViews(article, LIST).size());
        click(article, R.id.wstx_news$article_bottombar_like_img);
        assertEquals("请先获取资讯内容", toast());
    }

    // ---- helpers

    // Only a screen started for a result (request code 0 or more) hears how the login went.
    private static void assertLoginForAResult(ShadowActivity.IntentForResult started) {
        assertEquals(UserLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue("started for a result", started.requestCode >= 0);
    }

    // Starts the app's folders and settings as its start-up does, then opens the article the way
    // the news lists and My collects do, and waits for its content and first comments.
    private NewsArticleActivity open(String sourcePage, String articleId) throws Exception {
        // ready() runs first, and a plain activity hosts StartUp and the article call, so the
        // started intent can be followed into the article screen.
        ready();
        Activity host = start(Activity.class, null);
        new MyApp().StartUp(host);
        new MyNews().GoToArticlePage(host, sourcePage, articleId);
        NewsArticleActivity article = follow(nextStarted(host));
        waitUntil(() -> article.findViewById(R.id.news$article_progressbar).getVisibility() == View.GONE);
        return article;
    }

    // Lets time pass: the screens wait 200 ms in places (the main looper's clock); and lets the
    // next tap through.
    private static void later() {
        ready();
        // 300 ms on the looper's clock covers the screens' 200 ms waits.
        settle(300);
    }

    private static View popupMenuOf(NewsArticleActivity article) {
        // An already opened popup menu is reused; only when none exists yet is the action-bar menu
        // button clicked to open one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null) {
            later();
            click(article, R.id.wstx_actionbar_menu);
            popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        return popup.getContentView();
    }

    private boolean liked() throws Exception {
        // Asks the server, not the screen, whether the current user likes a1, so the check covers
        // what was stored.
        return server.call("GetUserArticleLikeStatus", Backend.obj("articleId", "a1", "userSSO", MyUser.myUserSSO))
                .getJSONObject("result").getBoolean("isLiked");
    }

    private JSONArray collects() throws Exception {
        // An empty pagingFlagId asks for the first page of the user's news collects.
        return server.call("GetUserCollects", Backend.obj("collectType", "news", "pagingFlagId", "", "userSSO", MyUser.myUserSSO))
                .getJSONObject("result").getJSONArray("collects");
    }
}
