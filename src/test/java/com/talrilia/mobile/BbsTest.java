/*
 * Drives the forum screens under Robolectric and checks three things: what the screens show, which
 * screens they start, and what they leave on the server and in the local keyword tables. Each test
 * builds a screen from an Intent carrying the extras that screen reads. It then waits for a list
 * to reach a row count and taps, pulls or feeds activity results back by hand. Started screens are
 * read back as Intents with nextStarted and opened with follow only when the test goes on into
 * them. Sign-in lives in the static MyUser.myUserSSO, so tests that post, comment or collect call
 * signIn first, and one overwrites it to reach the signed-out path.
 */
package com.talrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyDB;
import com.talrilia.backend.Backend;
import com.talrilia.functions.MyHotSearchKeyword;
import com.talrilia.functions.MySearchKeyword;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUser;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// Area 3, the forum: its screens against the backend stand-in.
public class BbsTest extends ScreenTest {

    @Test
    public void homeFeedsShowTheirPostsPageOnPullUpAndOpenAPost() throws Exception {
        // The home screen reads sourceActivityName; its pages are plain views kept by the activity
        // and reached through page() by pager position.
        BBSHomeActivity home = start(BBSHomeActivity.class, new Intent().putExtra("sourceActivityName", "news"));
        ListView welfare = list(page(home, 0), R.id.wstx_bbs$home$special_page_ptrview);
        waitUntil(() -> rows(welfare) == 5);
        // The first page at position 0 shows five rows after loading; pulling its list with true
        // brings two more, 5 to 7.
        pull(page(home, 0).findViewById(R.id.wstx_bbs$home$special_page_ptrview), true);
        waitUntil(() -> rows(welfare) == 7);

        ready();

        // btnHot_click moves to the page at position 2, which loads ten posts per page: 10 after
        // the first load, 20 after one pull.
        home.btnHot_click(null);
        ListView hot = list(page(home, 2), R.id.wstx_bbs$home$post_page_ptrview);
        waitUntil(() -> rows(hot) == 10);
        // Row 0 of the hot page shows the title with the plate name beside it.
        assertEquals("五千元装机求建议", text(row(hot, 0), R.id.wstx_bbs$home$post_page_default_item_title_txt));
        assertEquals("装机", text(row(hot, 0), R.id.wstx_bbs$home$post_page_default_item_platename_txt));
        pull(page(home, 2).findViewById(R.id.wstx_bbs$home$post_page_ptrview), true);
        waitUntil(() -> rows(hot) == 20);

        ready();
        // performItemClick is given position 1 for row 0; the post screen it starts is for bp13
        // and carries sourcePage bbs$home.
        hot.performItemClick(row(hot, 0), 1, 0);
        Intent post = nextStarted(home);
        assertEquals(BBSPostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("bp13", post.getStringExtra("postId"));
        assertEquals("bbs$home", post.getStringExtra("sourcePage"));
    }

    @Test
    public void platesShowNewTopicCountsAndOpenThePlate() throws Exception {
        signIn();
        // Posting one new topic into plate p1 right before opening the home makes p1 show a count
        // of 1 in the plate list.
        server.call("BBSPosting", Backend.obj("userSSO", MyUser.myUserSSO, "plateId", "p1", "groupId", "", "postTitle", "今天的新帖",
                "postContent", "今天发的一个新帖子，内容不少于二十个字符。"));
        BBSHomeActivity home = start(BBSHomeActivity.class, new Intent().putExtra("sourceActivityName", "news"));
        ready();
        home.btnPlate_click(null);
        // The plate page sits at pager position 5; its list opens with a heading row for the
        // category, then rows that pair two plates side by side, four rows in all.
        ListView plates = list(page(home, 5), R.id.wstx_bbs$home$plate_page_ptrview);
        waitUntil(() -> rows(plates) == 4);
        assertEquals("硬件讨论", text(row(plates, 0), R.id.wstx_bbs$home$plate_page_title_item_content_txt));
        // Row 1 holds p1 on the left with its new-topic count in brackets, and p2 on the right
        // with no count shown.
        assertEquals("显卡(1)", text(row(plates, 1), R.id.wstx_bbs$home$plate_page_content_item_left_title_txt));
        assertEquals("装机", text(row(plates, 1), R.id.wstx_bbs$home$plate_page_content_item_right_title_txt));

        // Tapping the right half of the pair opens that plate, so the Intent carries p2 and its
        // name, not the left plate's.
        tap(row(plates, 1).findViewById(R.id.wstx_bbs$home$plate_page_content_item_right_layout));
        Intent plate = nextStarted(home);
        assertEquals(BBSPlateActivity.class.getName(), plate.getComponent().getClassName());
        assertEquals("p2", plate.getStringExtra("plateId"));
        assertEquals("装机", plate.getStringExtra("plateName"));
    }

    @Test
    public void aPlateListsItsPostsByGroupAndTypeInPages() throws Exception {
        // The plate's title is taken from the plateName extra as given.
        BBSPlateActivity plate = plate("p1", "显卡");
        ListView posts = list(plate, R.id.bbs$plate_ptrview);
        waitUntil(() -> rows(posts) == 10);
        assertEquals("显卡", text(plate, R.id.bbs$plate_title));
        // The first pull adds two posts (10 to 12); the second finds none, shows the no-new-posts
        // toast and leaves the count at 12.
        pull(plate.findViewById(R.id.bbs$plate_ptrview), true);
        waitUntil(() -> rows(posts) == 12);
        pull(plate.findViewById(R.id.bbs$plate_ptrview), true);
        waitUntil(() -> "暂无新帖子".equals(toast()));
        assertEquals(12, rows(posts));

        // The group picker opens as a popup window whose entries are tagged group$layout$N; entry
        // 2 narrows the list to four posts in the 求助 group and relabels the group button.
        tap(plate, R.id.bbs$plate_group_layout);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag("group$layout$2"));
        waitUntil(() -> rows(posts) == 4);
        assertEquals("求助", text(plate, R.id.bbs$plate_group_name_txt));
        assertEquals("显卡风扇异响怎么办", text(row(posts, 0), R.id.wstx_bbs_public_post_default_item_title_txt));

        // The essence filter keeps the chosen group and cuts the list to three rows, the first
        // being post bp4.
        tap(plate, R.id.bbs$plate_type_essence_btn);
        waitUntil(() -> rows(posts) == 3);
        assertEquals("晒一下我的新显卡", text(row(posts, 0), R.id.wstx_bbs_public_post_default_item_title_txt));
        ready();
        posts.performItemClick(row(posts, 0), 1, 0);
        Intent post = nextStarted(plate);
        assertEquals("bp4", post.getStringExtra("postId"));
        // The plate name travels to the post screen together with the post id.
        assertEquals("显卡", post.getStringExtra("plateName"));
    }

    @Test
    public void searchingSiteWideAndInAPlateSavesTheKeyword() throws Exception {
        // Seeds five hot keywords for the forum module so the search screen's hot-keyword panel
        // has children to tap; the third of them, used later, is 键盘.
        new MyHotSearchKeyword().UpdateDB(RuntimeEnvironment.getApplication(), "bbs", Arrays.asList("显卡", "装机", "键盘", "散热", "超频"));
        // An empty plateId with sourcePage home gives a site-wide search, whose history is kept
        // under the empty plate key read by history("").
        BBSSearchActivity search = search("", "home");
        ((EditText) search.findViewById(R.id.bbs$search_search_etxt)).setText("显卡");
        ready();
        // Searching from the site-wide screen starts BBSHomePostsActivity; ten results fill one
        // page and a pull finds no more.
        search.btnSearch_click(null);
        BBSHomePostsActivity found = follow(nextStarted(search));
        ListView posts = list(found, R.id.bbs$home$posts_ptrview);
        waitUntil(() -> rows(posts) == 10);
        pull(found.findViewById(R.id.bbs$home$posts_ptrview), true);
        waitUntil(() -> "暂无新帖子".equals(toast()));
        assertEquals(Arrays.asList("显卡"), history(""));

        EditText box = found.findViewById(R.id.bbs$home$posts_search_etxt);
        box.setText("");
        ready();
        found.btnSearch_click(null);
        // With the box emptied, searching falls back to the box's hint as the keyword, and that
        // hint is what lands in the history.
        assertTrue(history("").contains(box.getHint().toString()));

        BBSPlateActivity plate = plate("p3", "外设");
        waitUntil(() -> rows(list(plate, R.id.bbs$plate_ptrview)) == 5);
        // Opened from a plate, the search screen starts no new list: tapping a hot keyword ends it
        // with result code 1 and an Intent that the plate consumes.
        search = search("p3", "plate");
        tap(((LinearLayout) search.findViewById(R.id.bbs$search_hotkeyword_content_layout)).getChildAt(2));
        assertEquals(1, shadowOf(search).getResultCode());
        // The plate reacts to result code 1 by reloading with the keyword, leaving one post drawn
        // with the special item layout.
        plate.onActivityResult(0, 1, shadowOf(search).getResultIntent());
        waitUntil(() -> rows(list(plate, R.id.bbs$plate_ptrview)) == 1);
        assertEquals("键盘换键帽记录", text(row(list(plate, R.id.bbs$plate_ptrview), 0), R.id.wstx_bbs_public_post_special_item_title_txt));
        // Plate p3's history holds only its own keyword, apart from the site-wide list.
        assertEquals(Arrays.asList("键盘"), history("p3"));
    }

    @Test
    public void clearingAPlatesSearchHistoryAsksFirst() {
        // History rows are keyed by module and plate id, so the p1 entry and the site-wide entry
        // stay independent.
        new MySearchKeyword().InsertOrUpadteDB(RuntimeEnvironment.getApplication(), "bbs", "p1", "风扇");
        new MySearchKeyword().InsertOrUpadteDB(RuntimeEnvironment.getApplication(), "bbs", "", "显卡");
        BBSSearchActivity search = search("p1", "plate");
        View shown = search.findViewById(R.id.bbs$search_history_layout);
        // The history layout shows because p1 has a saved keyword.
        assertEquals(View.VISIBLE, shown.getVisibility());

        ready();

        search.btnReset_click(null);
        // Declining the confirm dialog leaves p1's history as it was.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("风扇"), history("p1"));
        ready();
        search.btnReset_click(null);
        assertEquals("确定要清空搜索历史么？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Confirming clears only p1's rows and hides the history layout; the site-wide keyword
        // under the empty key stays.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, shown.getVisibility());
        assertTrue(history("p1").isEmpty());
        assertEquals(Arrays.asList("显卡"), history(""));
    }

    @Test
    public void writingAPostWithAnEmojiAndAnAlbumPictureShowsItInThePlate() throws Exception {
        signIn();
        // MyApp.mySDCardImgCacheFolderPath is a static shared by every screen; it is set to a
        // fresh temporary directory before the posting screen opens.
        File cache = Files.createTempDirectory("imgcaches").toFile();
        MyApp.mySDCardImgCacheFolderPath = cache.getPath();
        BBSPlateActivity plate = plate("p2", "装机");
        waitUntil(() -> rows(list(plate, R.id.bbs$plate_ptrview)) == 6);
        // Plate p2 shows six posts before the new one and seven after.
        BBSPostingActivity posting = posting(plate);

        tap(posting, R.id.bbs$posting_post_group_name_txt);
        // Item 1 of the group dialog is 配置, which the server stores as group id g21.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("配置", text(posting, R.id.bbs$posting_post_group_name_txt));
        ((EditText) posting.findViewById(R.id.bbs$posting_post_title_etxt)).setText("我的第一台主机");
        EditText content = posting.findViewById(R.id.bbs$posting_post_content_etxt);
        content.setText("预算五千，配置如下，欢迎大家指点一二：");
        // The cursor goes to the end so the emoji lands after the text; the stored body reads the
        // text followed by {:01_001:}.
        content.setSelection(content.length());
        tap(posting, R.id.bbs$posting_emojibar_input_emoji_btn);
        settle(500);
        GridView emojis = posting.findViewById(R.id.wstx_emojibar$emoji$view_gridview);
        // The emoji bar's grid holds 21 cells, and tapping the first inserts the {:01_001:} code.
        assertEquals(21, emojis.getAdapter().getCount());
        tap(emojis.getAdapter().getView(0, null, emojis).findViewById(R.id.wstx_emojibar$emoji$item_emoji_img));

        ready();

        posting.btnImg_click(null);
        // Item 1 of the picture dialog picks from the album, which starts ACTION_GET_CONTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Intent.ACTION_GET_CONTENT, nextStarted(posting).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves a real PNG for the picked Uri, so the screen has bytes to
        // upload when onActivityResult arrives with request code 2 and RESULT_OK.
        shadowOf(posting.getContentResolver()).registerInputStream(picked, new FileInputStream("stubs/data/placeholder.png"));
        posting.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntil(() -> "图片上传成功".equals(toast()));

        ready();

        posting.btnPosting_click(null);
        waitUntil(posting::isFinishing);
        assertEquals("发帖成功", toast());
        // A successful post finishes with result code 2; passing that to the plate's
        // onActivityResult reloads the plate with the new post first.
        assertEquals(2, shadowOf(posting).getResultCode());
        plate.onActivityResult(0, 2, null);
        waitUntil(() -> rows(list(plate, R.id.bbs$plate_ptrview)) == 7);
        View first = row(list(plate, R.id.bbs$plate_ptrview), 0);
        assertEquals("我的第一台主机", text(first, R.id.wstx_bbs_public_post_default_item_title_txt));
        assertEquals("tester", text(first, R.id.wstx_bbs_public_post_default_item_author_txt));
        // Index 26 is the 27th post: the table held 26 before, as the refusal test also checks.
        JSONObject post = server.rows("bbsPosts").get(26);
        assertEquals("g21", post.getString("postsGroupId"));
        // The body wraps the text and emoji code in a div and appends the uploaded image URL in an
        // img tag; the file name carries a number, hence the \d+ pattern.
        assertTrue(post.getString("postBody").matches("<div>预算五千，配置如下，欢迎大家指点一二：\\{:01_001:\\}</div><img>"
                + server.base() + "/upload/img\\d+\\.jpg</img>"));
    }

    @Test
    public void postingRefusesShortTextsAndAsksToSignIn() throws Exception {
        BBSPlateActivity plate = plate("p4", "灌水");
        waitUntil(() -> rows(list(plate, R.id.bbs$plate_ptrview)) == 3);
        ready();
        // Signed out, the plate's post button starts the login screen instead of the posting
        // screen.
        plate.btnPosting_click(null);
        assertEquals(UserLoginActivity.class.getName(), nextStarted(plate).getComponent().getClassName());

        signIn();
        BBSPostingActivity posting = posting(plate);
        EditText title = posting.findViewById(R.id.bbs$posting_post_title_etxt), content = posting.findViewById(R.id.bbs$posting_post_content_etxt);
        title.setText("灌水");
        content.setText("今天天气不错，适合出门走走，大家周末都去哪里玩呢？");
        ready();
        posting.btnPosting_click(null);
        // A two-character title is refused with the four-character minimum, even though the
        // content is long enough.
        assertEquals("帖子标题不能少于4个字符", toast());
        title.setText("周末去哪里");
        content.setText("今天天气不错。");
        ready();
        posting.btnPosting_click(null);
        // Content of seven characters fails the twenty-character minimum.
        assertEquals("帖子内容不能少于20个字符", toast());

        content.setText("今天天气不错，适合出门走走，大家周末都去哪里玩呢？");
        // An SSO the server does not know makes the post call fail: the screen shows the sign-in
        // toast, stays open, and no post row is added (still 26).
        MyUser.myUserSSO = "expired";
        ready();
        posting.btnPosting_click(null);
        waitUntil(() -> "请先登录".equals(toast()));
        assertFalse(posting.isFinishing());
        assertEquals(26, server.rows("bbsPosts").size());

        ready();
        // Going back with typed text asks for confirmation first.
        posting.btnGoBack_click(null);
        assertEquals("存在尚未发表内容，确定要返回上一页么？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void readingAPostShowsItsBodyPagedCommentsAndGalleries() throws Exception {
        signIn();
        // Ten extra comments on bp4 push it past one page of comments: the first load shows 10 and
        // a pull shows the last 3 of 13.
        for (int i = 0; i < 10; i++) {
            server.call("BBSPostComment", Backend.obj("userSSO", MyUser.myUserSSO, "postId", "bp4", "quoteId", "", "content", "同问，显卡温度多少？" + i));
        }
        BBSPostActivity post = post("bp4", "bbs$plate");
        ListView rows = list(post, R.id.bbs$post_ptrview);
        // Row 0 is the post head, row 3 a body image and row 4 the footer with the last-update
        // time; comment rows follow.
        waitUntil(() -> rows(rows) > 5);
        assertEquals("显卡", text(post, R.id.wstx_actionbar_title));
        assertEquals("晒一下我的新显卡", text(row(rows, 0), R.id.wstx_bbs$post_content_head_item_title_txt));
        assertEquals("硬件老张", text(row(rows, 0), R.id.wstx_bbs$post_content_head_item_author_name_txt));
        // The read count and the 13 comments shown in the bottom bar come from the server's copy
        // of bp4.
        assertEquals("169", text(row(rows, 0), R.id.wstx_bbs$post_content_head_item_readcount_txt));
        assertEquals("楼主", text(row(rows, 0), R.id.wstx_bbs$post_content_head_item_floor_txt));
        assertEquals("最后更新于 2024-06-24 13:44", text(row(rows, 4), R.id.wstx_bbs$post_content_foot_item_content_txt));
        assertEquals("13评", text(post, R.id.bbs$post_bottombar_hint_txt));
        // Comments are counted by their floor views, since each comment spans several list rows.
        waitUntil(() -> texts(rows, R.id.wstx_bbs$post_comment_head_item_floor_txt).size() == 10);
        assertEquals("2024-06-25 10:20【来自于Android设备】", text(row(rows, 7), R.id.wstx_bbs$post_comment_foot_item_info_txt));
        assertEquals(Arrays.asList("tester"), texts(rows, R.id.wstx_bbs$post_comment_quote_item_creator_txt));
        pull(post.findViewById(R.id.bbs$post_ptrview), true);
        waitUntil(() -> texts(rows, R.id.wstx_bbs$post_comment_head_item_floor_txt).size() == 13);
        // The 13th comment sits on floor 14, because the post itself takes the first floor (楼主).
        assertEquals("14层", texts(rows, R.id.wstx_bbs$post_comment_head_item_floor_txt).get(12));
        pull(post.findViewById(R.id.bbs$post_ptrview), true);
        waitUntil(() -> "暂无更多回复".equals(toast()));

        // Tapping a body image starts MyGalleryActivity with the image list in a SerializableMap
        // and the tapped index; galleryUrl reads back the chosen URL.
        tap(row(rows, 3).findViewById(R.id.wstx_bbs$post_content_img_item_content_img));
        Intent gallery = nextStarted(post);
        assertEquals(MyGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(server.img("post_4"), galleryUrl(gallery));
        // Row 10 lies among the comments, and its image opens the gallery on that comment's
        // picture.
        tap(row(rows, 10).findViewById(R.id.wstx_bbs$post_comment_img_item_content_img));
        assertEquals(server.img("comment_2"), galleryUrl(nextStarted(post)));
    }

    @Test
    public void collectingAPostAsksToSignInThenFlipsOnTheServer() throws Exception {
        BBSPostActivity post = post("bp4", "user$collects");
        waitUntil(() -> rows(list(post, R.id.bbs$post_ptrview)) > 5);
        // Signed out, the collect menu item starts the login screen.
        menu(post, R.id.wstx_bbs$post_menu_collect_layout);
        assertEquals(UserLoginActivity.class.getName(), nextStarted(post).getComponent().getClassName());

        signIn();
        // Collecting through the server first makes bp4 already collected; result 200 with type
        // login then has the screen fetch the status, so the menu label turns to 取消收藏.
        server.call("UserCollect", Backend.obj("userSSO", MyUser.myUserSSO, "collectType", "post", "collectObjectId", "bp4"));
        post.onActivityResult(0, 200, new Intent().putExtra("type", "login"));
        TextView collect = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.wstx_bbs$post_menu_collect_txt);
        waitUntil(() -> collect.getText().toString().equals("取消收藏"));
        // Each further tap flips the state on the server, which is checked through
        // GetUserCollectStatus.
        menu(post, R.id.wstx_bbs$post_menu_collect_layout);
        waitUntil(() -> "取消收藏成功".equals(toast()));
        assertFalse(collected("bp4"));
        menu(post, R.id.wstx_bbs$post_menu_collect_layout);
        waitUntil(() -> "收藏成功".equals(toast()));
        assertTrue(collected("bp4"));

        // Going back reports result 200 with the final collected state as the isCollected extra.
        post.btnGoBack_click(null);
        assertEquals(200, shadowOf(post).getResultCode());
        assertTrue(shadowOf(post).getResultIntent().getBooleanExtra("isCollected", false));
    }

    @Test
    public void sharingAPostOpensTheShareScreenWithItsAddress() throws Exception {
        BBSPostActivity post = post("bp1", "bbs$home");
        // the menu answers once the post and its comments have loaded
        waitUntil(() -> rows(list(post, R.id.bbs$post_ptrview)) > 4 && !post.findViewById(R.id.bbs$post_progressbar).isShown());
        menu(post, R.id.wstx_bbs$post_menu_share_layout);
        Intent share = nextStarted(post);
        assertEquals(MyShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("新显卡到手，跑分分享", share.getStringExtra("title"));
        // The share address is the backend base, then /bbs/post/, then the post id.
        assertEquals(server.base() + "/bbs/post/bp1", share.getStringExtra("webUrl"));
    }

    @Test
    public void replyingToACommentQuotesItReloadsThePostAndTellsItsAuthor() throws Exception {
        BBSPostActivity post = post("bp4", "bbs$home");
        ListView rows = list(post, R.id.bbs$post_ptrview);
        // bp4 with its seeded comments loads into 16 rows; row 7 holds a comment footer with its
        // reply button.
        waitUntil(() -> rows(rows) == 16);
        tap(row(rows, 7).findViewById(R.id.wstx_bbs$post_comment_foot_item_reply_btn));
        assertEquals(UserLoginActivity.class.getName(), nextStarted(post).getComponent().getClassName());

        signIn();
        // After sign-in the same button starts BBSPostCommentActivity, which shows the quoted
        // comment's text with its emoji code.
        tap(row(rows, 7).findViewById(R.id.wstx_bbs$post_comment_foot_item_reply_btn));
        BBSPostCommentActivity comment = follow(nextStarted(post));
        assertEquals("这卡颜值真高!{:01_001:}", text(comment, R.id.bbs$post$comment_quote_txt));
        EditText content = comment.findViewById(R.id.bbs$post$comment_content_etxt);
        content.setText("确实好看");
        ready();
        comment.btnSend_click(null);
        // A reply under ten characters is refused with a toast.
        assertEquals("评论不能少于10个字符", toast());
        content.setText("确实好看，我也想入手一张");
        ready();
        comment.btnSend_click(null);
        waitUntil(comment::isFinishing);
        assertEquals("评论发表成功", toast());

        // The comment screen's own result code and Intent are fed back and the post reloads; one
        // new quoted comment adds four rows, 16 to 20.
        post.onActivityResult(0, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        waitUntil(() -> rows(rows) == 20);
        // The new reply is the fourth comment, on floor 5, and its row shows the comma as a
        // half-width one.
        assertEquals("5层", texts(rows, R.id.wstx_bbs$post_comment_head_item_floor_txt).get(3));
        assertEquals(Arrays.asList("tester", "小明"), texts(rows, R.id.wstx_bbs$post_comment_quote_item_creator_txt));
        assertEquals("确实好看,我也想入手一张", texts(rows, R.id.wstx_bbs$post_comment_div_item_content_txt).get(3));
        // The last message the server recorded is the reply notice to 小明, author of the quoted
        // comment, naming tester as the replier.
        List<JSONObject> messages = server.state("messages");
        JSONObject reply = messages.get(messages.size() - 1);
        assertEquals("bbs$reply 小明 bp4 comment 这卡颜值真高！{:01_001:} tester", String.join(" ", reply.getString("msgType"),
                reply.getString("userName"), reply.getString("postId"), reply.getString("replyFrom"), reply.getString("commentContent"),
                reply.getString("replyCreatorName")));
    }

    @Test
    public void choosingCustomPlatesKeepsAtLeastOneInTheOrderTapped() {
        // The config screen lists four rows; rows 1 and 3 each hold two plate cells.
        BBSHomeConfigActivity config = start(BBSHomeConfigActivity.class, null);
        ListView rows = list(config, R.id.bbs$home$config_ptrview);
        waitUntil(() -> rows(rows) == 4);
        int[] names = {R.id.wstx_bbs$home$config_child_item_child1_name_txt, R.id.wstx_bbs$home$config_child_item_child2_name_txt};
        // Tapping each of the four cells once leaves no plate chosen, so saving is refused with
        // the at-least-one toast.
        for (int r : new int[] {1, 3}) for (int n : names) tap(row(rows, r).findViewById(n));
        ready();
        config.btnSave_click(null);
        assertEquals("最少需选择一个版块", toast());

        // Choosing p4 (row 3, second cell) and then p1 (row 1, first cell) saves them in tap
        // order, read back by ascending _id.
        tap(row(rows, 3).findViewById(names[1]));
        tap(row(rows, 1).findViewById(names[0]));
        ready();
        config.btnSave_click(null);
        assertEquals(200, shadowOf(config).getResultCode());
        SQLiteDatabase db = new MyDB(config).getReadableDatabase();
        // The saved plates are read straight from the table named by
        // BBSHomeConfigActivity.myDBName through MyDB.
        Cursor saved = db.query(BBSHomeConfigActivity.myDBName, null, null, null, null, null, "_id asc");
        List<String> ids = new ArrayList<>();
        while (saved.moveToNext()) ids.add(saved.getString(saved.getColumnIndex("id")));
        saved.close();
        assertEquals(Arrays.asList("p4", "p1"), ids);
    }

    // ---- helpers

    private BBSPlateActivity plate(String plateId, String plateName) {
        // Opens a plate by id and display name; the tests show the name as the title and pass it
        // on to the posts the plate opens.
        return start(BBSPlateActivity.class, new Intent().putExtra("plateId", plateId).putExtra("plateName", plateName));
    }

    private static BBSSearchActivity search(String plateId, String sourcePage) {
        // Used as an empty id with home for site-wide search, and as a plate id with plate for
        // searching within that plate.
        return start(BBSSearchActivity.class, new Intent().putExtra("plateId", plateId).putExtra("sourcePage", sourcePage));
    }

    private static BBSPostActivity post(String postId, String sourcePage) {
        // Every post opened here carries plateName 显卡, which the post screen shows in its action
        // bar.
        return start(BBSPostActivity.class, new Intent().putExtra("sourcePage", sourcePage).putExtra("plateName", "显卡").putExtra("postId", postId));
    }

    // The posting screen, as the plate's post button opens it.
    private static BBSPostingActivity posting(BBSPlateActivity plate) {
        // Goes through the plate's post button so the posting screen gets the extras the plate
        // adds; a signed-in user is needed, or the login screen starts instead.
        ready();
        plate.btnPosting_click(null);
        return follow(nextStarted(plate));
    }

    private boolean collected(String postId) throws Exception {
        // Asks the server directly whether the signed-in user has collected the post.
        return server.call("GetUserCollectStatus", Backend.obj("userSSO", MyUser.myUserSSO, "collectType", "post", "collectObjectId", postId))
                .getJSONObject("result").getBoolean("isCollected");
    }

    private static List<String> history(String plateId) {
        // Keywords saved for the forum module under the given plate id; the empty id holds the
        // site-wide history.
        return new MySearchKeyword().KeywordList(RuntimeEnvironment.getApplication(), "bbs", plateId);
    }

    @SuppressWarnings("unchecked")
    private static String galleryUrl(Intent gallery) {
        // The gallery Intent carries the image list as imgs inside a SerializableMap, and the
        // shown index as viewPosition.
        List<Map<String, Object>> imgs = (List<Map<String, Object>>) ((SerializableMap) gallery.getSerializableExtra("sMap")).GetMap().get("imgs");
        return imgs.get(gallery.getIntExtra("viewPosition", -1)).get("imgUrl").toString();
    }

    // One of the forum home's pages, by pager position.
    @SuppressWarnings("unchecked")
    private static View page(BBSHomeActivity home, int position) {
        // Reads the activity's myViewList field, the list of pager pages in pager order.
        return ((List<View>) field(home, "myViewList")).get(position);
    }
}
