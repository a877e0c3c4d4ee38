/*
 * Robolectric tests for the start-up path: AppHomeActivity, the guide on a first start, the
 * recommend screen on later starts, the news home, the double-back exit, the upgrade prompt and
 * login. query reads one value straight from the app database. startedBy builds a fresh
 * AppHomeActivity and returns the class name of the screen it starts, so a test can check where a
 * second start leads. Tests reach a later start in one of two ways: pressing the guide's start
 * button, or inserting appConfig row _id=1 with isFirstStartup false.
 */
package com.talrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;

import com.talrilia.app.MyDB;
import com.talrilia.functions.MyHotSearchKeyword;
import com.talrilia.news.MyNews;
import com.talrilia.user.MyUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppStartTest extends ScreenTest {

    /**
     * Returns the first column of the first row, or null for an empty result; the try block closes
     * the cursor.
     */
    private static String query(String sql) {
        SQLiteDatabase db = new MyDB(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static <T extends Activity> String startedBy(Class<T> cls) {
        return started(nextStarted(Robolectric.buildActivity(cls).setup().get()));
    }

    @Test
    public void firstStartWithNoServerStillMovesOnToTheGuideAndTheNewsHome() {
        server.stop();
        server = null;
        // With no server at all, a first start still goes to the guide.
        Intent guide = nextStarted(Robolectric.buildActivity(AppHomeActivity.class).setup().get());
        assertEquals(AppGuideActivity.class.getName(), started(guide));
        Activity step = follow(guide);
        tapText(step, "立即体验");
        // Follows each started intent in turn, whatever screens come in between, and stops only at
        // a NewsHomeActivity.
        while (!((step = follow(nextStarted(step))) instanceof NewsHomeActivity)) { }
        assertFalse(step.isFinishing());
    }

    @Test
    public void firstStartLandsOnTheGuideAndStoresTheStartUpInfo() {
        AppHomeActivity home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        Intent next = nextStarted(home);
        assertEquals(AppGuideActivity.class.getName(), next.getComponent().getClassName());
        // The start-up info fills local stores: five news types, the store's hot keywords, and
        // classifications with two top-level rows, those with an empty parentId.
        assertEquals(5, new MyNews().NewsTypeList(home).size());
        assertTrue(new MyHotSearchKeyword().HotSearchKeywordList(home, "store").contains("机械键盘"));
        assertEquals("2", query("select count(*) from storeCommoditiesClassifications where parentId=''"));
        assertEquals("键盘", query("select name from storeCommoditiesClassifications where id='s11'"));

        // A second start replaces the classifications instead of adding to them, so the top-level
        // count stays 2 and not 4.
        startedBy(AppHomeActivity.class); // a second start replaces the classifications
        assertEquals("2", query("select count(*) from storeCommoditiesClassifications where parentId=''"));
    }

    @Test
    public void theGuidesStartButtonSavesTheFirstStartFlagAndOpensTheNewsHome() throws Exception {
        server.catalogue().getJSONObject("appInfo").getJSONObject("recommend").put("imgUrl", ""); // nothing to recommend
        Activity guide = follow(nextStarted(Robolectric.buildActivity(AppHomeActivity.class).setup().get()));
        tapText(guide, "立即体验");
        Intent next = nextStarted(guide);
        assertEquals(NewsHomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // The start button stores isFirstStartup as the string false in appConfig row 1, so the
        // next start skips the guide.
        assertEquals("false", query("select isFirstStartup from appConfig where _id=1"));
        assertEquals(NewsHomeActivity.class.getName(), startedBy(AppHomeActivity.class)); // no guide at the next start
    }

    @Test
    public void aLaterStartShowsTheCachedRecommendImageThenTheNewsHome() throws Exception {
        // Row _id=1 is inserted by hand with isFirstStartup false, so this start counts as a later
        // one without going through the guide.
        ContentValues config = new ContentValues();
        config.put("_id", 1);
        config.put("viewMode", "day");
        config.put("imageMode", "default");
        config.put("imageQuality", "high");
        config.put("isFirstStartup", "false");
        new MyDB(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("appConfig", null, config);

        Intent next = nextStarted(Robolectric.buildActivity(AppHomeActivity.class).setup().get());
        assertEquals(AppRecommendActivity.class.getName(), next.getComponent().getClassName());
        AppRecommendActivity recommend = follow(next);
        // The count-down starts at 3 seconds.
        assertEquals("剩余 3 秒", text(recommend, R.id.app$recommend_timer_txt));
        ready();
        // Tapping the image opens the in-app browser at the recommend page on the server.
        click(recommend, R.id.app$recommend_recommend_img);
        Intent browser = nextStarted(recommend);
        assertEquals(MyBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(server.base() + "/web/recommend", browser.getStringExtra("webUrl"));

        // The news home follows the browser intent, and the recommend screen finishes after
        // starting it.
        Intent home = nextStarted(recommend); // after the count-down
        assertEquals(NewsHomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(recommend.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsThroughTheAppHome() {
        // The controller is kept so that the exit intent can later be delivered to this same root
        // with newIntent.
        ActivityController<AppHomeActivity> root = Robolectric.buildActivity(AppHomeActivity.class).setup();
        nextStarted(root.get());
        NewsHomeActivity news = start(NewsHomeActivity.class, new Intent().putExtra("newAppData", ""));
        // The first back press only shows a toast and starts nothing.
        news.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> "再按一次返回键退出应用".equals(toast()));
        assertNull(shadowOf(news).getNextStartedActivity());
        news.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The second press starts AppHomeActivity with FLAG_ACTIVITY_CLEAR_TOP. Delivering that
        // intent to the root makes it finish.
        Intent exit = nextStarted(news);
        assertEquals(AppHomeActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        root.newIntent(exit);
        assertTrue(root.get().isFinishing());
    }

    @Test
    public void theUpgradePromptShowsOncePerRun() throws Exception {
        Intent guide = nextStarted(Robolectric.buildActivity(AppHomeActivity.class).setup().get());
        // Both news screens get the same newAppData extra that the home start passed on.
        Intent toNews = new Intent().putExtra("newAppData", guide.getStringExtra("newAppData"));
        start(NewsHomeActivity.class, toNews);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("发现新版本 1.1.0", shadowOf(prompt).getTitle().toString());
        // The prompt is dismissed with its negative button before the second run.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        start(NewsHomeActivity.class, toNews);
        // A second news home with the same data does not show the prompt again; the latest dialog
        // is the one already dismissed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Fills in account and password and taps the login button, leaving the caller to wait for the
     * outcome.
     */
    private UserLoginActivity login(String account, String password) throws Exception {
        UserLoginActivity login = start(UserLoginActivity.class, null);
        type(login, R.id.user$login_account_etxt, account);
        type(login, R.id.user$login_password_etxt, password);
        tapText(login, "登录");
        return login;
    }

    @Test
    public void loginWithTheSeededAccountStoresTheSession() throws Exception {
        UserLoginActivity login = login("tester", "123456");
        waitUntil(login::isFinishing);
        // A successful login returns result code 200 with type login to the caller.
        assertEquals(200, shadowOf(login).getResultCode());
        assertEquals("login", shadowOf(login).getResultIntent().getStringExtra("type"));
        assertTrue(MyUser.isLogined);
        assertEquals("13800000000", MyUser.myUserPhone);
        // On the server, the stored SSO token maps to the seeded tester account. The same token is
        // also saved in the myUser table.
        assertEquals(server.account("userName", "tester"), server.sessions().get(MyUser.myUserSSO));
        assertEquals(MyUser.myUserSSO, query("select userSSO from myUser"));
        assertEquals("登录成功", toast());
    }

    @Test
    public void loginTakesPhoneOrEmailAndShowsTheServersErrorForAWrongPassword() throws Exception {
        UserLoginActivity wrong = login("tester", "654321");
        waitUntil(() -> "账号或密码错误".equals(toast()));
        // A wrong password keeps the screen open and signed out, and hides the progress bar again.
        assertFalse(wrong.isFinishing());
        assertFalse(MyUser.isLogined);
        assertEquals(View.GONE, wrong.findViewById(R.id.user$login_progressbar).getVisibility());

        // Logging in with the phone number or with the email address reaches the same account,
        // shown by myUserName.
        for (String account : new String[] {"13800000000", "tester@example.com"}) {
            UserLoginActivity login = login(account, "123456");
            waitUntil(login::isFinishing);
            assertEquals("tester", MyUser.myUserName);
        }
    }
}
