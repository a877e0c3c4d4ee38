/*
 * Robolectric tests for AppConfigActivity and the MyShareActivity sheet it opens, run through
 * ScreenTest helpers against the Backend held in the server field. One test checks that each mode
 * switch updates both the MyApp statics and row _id=1 of the stored config. Others cover clearing
 * the cache, the upgrade check offering a download or reporting the current version, sharing
 * through each channel, and logout. Tests that stop the server also set server to null.
 */
package com.talrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyDB;
import com.talrilia.functions.MyMsg;
import com.talrilia.mobile.wxapi.WXEntryActivity;
import com.talrilia.user.MyUser;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

// Area 9: the settings screen and the share sheet it opens.
public class AppConfigTest extends ScreenTest {

    private AppConfigActivity openSettings() {
        appStarted();
        return start(AppConfigActivity.class, null);
    }

    /**
     * Reads one column of row _id=1 from the table named by MyApp.myDBName. This lets a test check
     * what was written to storage, not only the statics; null means the row is missing.
     */
    private static String configValue(Activity a, String column) {
        SQLiteDatabase db = new MyDB(a).getReadableDatabase();
        Cursor c = db.query(MyApp.myDBName, new String[] { column }, "_id=1", null, null, null, null);
        // moveToFirst is false on an empty result, which gives null instead of an exception from
        // getString.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    @Test
    public void switchesAreSavedInMyAppAndConfigRowOne() throws Exception {
        AppConfigActivity settings = openSettings();
        // While no user is signed in the logout button is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.app$config_logout_btn).getVisibility());
        assertEquals("1.0", text(settings, R.id.app$config_versionname_txt));

        tap(settings.findViewById(R.id.app$config_viewmode_btn));
        assertEquals("夜间模式已开启", toast());
        tap(settings.findViewById(R.id.app$config_imagemode_btn));
        assertEquals("无图模式已开启", toast());
        tap(settings.findViewById(R.id.app$config_imagequality_btn));
        assertEquals("图片质量已切换为普通", toast());
        // Each of the three taps flips one setting. It is checked twice: in the MyApp statics,
        // then in the stored row through configValue.
        assertEquals("night", MyApp.myViewMode);
        assertEquals("special", MyApp.myImageMode);
        assertEquals("low", MyApp.myImageQuality);
        assertEquals("night", configValue(settings, "viewMode"));
        assertEquals("special", configValue(settings, "imageMode"));
        assertEquals("low", configValue(settings, "imageQuality"));

        // A second tap on the same button flips view mode back to day and stores that too.
        tap(settings.findViewById(R.id.app$config_viewmode_btn));
        assertEquals("夜间模式已关闭", toast());
        assertEquals("day", configValue(settings, "viewMode"));
    }

    @Test
    public void clearCacheEmptiesTheCaches() throws Exception {
        AppConfigActivity settings = openSettings();
        // A file is planted under caches so the test can see the whole folder removed, not only
        // emptied.
        File cached = new File(MyApp.myDataFolderPath + "/caches/page.txt");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());

        tapText(settings, "清除缓存");
        assertFalse(cached.getParentFile().exists());
        assertEquals("本地缓存已清除", toast());
    }

    @Test
    public void checkForUpgradeOffersTheNewerVersionElseSaysNewest() throws Exception {
        AppConfigActivity settings = openSettings();
        tapText(settings, "检查更新");
        // The offer dialog does not appear at once, so the test polls for it before reading its
        // title.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1.0", shadowOf(offer).getTitle().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.app$config_progressbar).getVisibility());
        press(offer, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts an activity whose data is the APK path under the server's
        // base address.
        assertEquals(server.base() + "/download/talrilia-1.1.0.apk", shadowOf(settings).getNextStartedActivity().getDataString());

        // the server's version is no newer than the app's (versionCode 1)
        server.catalogue().getJSONObject("appInfo").getJSONObject("newApp").put("versionCode", 1);
        // With versionCode set to 1, equal to the app's, the same tap only shows a toast. The
        // latest dialog is still the first offer, so no second dialog was built.
        tapText(settings, "检查更新");
        waitUntil(() -> "当前已是最新版本".equals(toast()));
        assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shareTheAppThroughWeChat() throws Exception {
        AppConfigActivity settings = openSettings();
        tapText(settings, "分享给朋友");
        // The settings entry hands title and webUrl to the share sheet as extras.
        Intent share = nextStarted(settings);
        assertEquals("键鼠乐园", share.getStringExtra("title"));
        assertEquals("http://www.peripheral-news.example/app", share.getStringExtra("webUrl"));

        MyShareActivity sheet = follow(share);
        tapText(sheet, "微信好友");
        assertTrue(sheet.isFinishing());
        // The sheet has already finished; settle(200) runs pending work before the next started
        // intent is read.
        settle(200);
        Intent answer = nextStarted(sheet);
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // The static myWXReqType records that the request sent was a share.
        assertEquals("share", WXEntryActivity.myWXReqType);
        follow(answer);
        assertEquals("分享成功", toast());
    }

    @Test
    public void shareSheetSharesToQQAndQZoneWithTheGivenImage() throws Exception {
        appStarted();
        File img = new File(MyApp.mySDCardImgCacheFolderPath, "post.png");
        // A real 200x200 PNG is written into the image cache folder so the sheet has a readable
        // image file.
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(img));
        // Each channel gets a fresh sheet, since a sheet finishes after one share.
        for (String channel : new String[] { "QQ", "QQ空间" }) {
            Intent intent = new Intent().putExtra("title", "晒一下我的新显卡").putExtra("description", "新卡到手")
                    .putExtra("imgFilePath", img.getPath()).putExtra("webUrl", server.base() + "/web/recommend");
            MyShareActivity sheet = start(MyShareActivity.class, intent);
            tapText(sheet, channel);
            waitUntil(sheet::isFinishing);
            assertEquals("分享成功", toast());
        }
        // a tap outside the buttons closes the sheet
        MyShareActivity sheet = start(MyShareActivity.class, new Intent().putExtra("title", "t").putExtra("description", "d")
                .putExtra("imgFilePath", "").putExtra("webUrl", "u"));
        // A touch at (1, 1), outside the buttons, on a sheet with an empty imgFilePath.
        sheet.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void logOutClearsTheUserAndAnswersLogout() throws Exception {
        AppConfigActivity loggedOut = openSettings();
        // The first screen was built signed out. Signing in and writing the user to the database
        // before opening a second screen makes the logout button appear there.
        signIn();
        new MyUser().WriteDataToDB(loggedOut);
        AppConfigActivity settings = start(AppConfigActivity.class, null);
        View logout = settings.findViewById(R.id.app$config_logout_btn);
        assertEquals(View.VISIBLE, logout.getVisibility());

        tap(logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出当前账号么？", shadowOf(confirm).getMessage().toString());
        // The negative button keeps the user signed in and the screen open.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(MyUser.isLogined);
        assertFalse(settings.isFinishing());

        tap(logout);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("退出成功", toast());
        assertFalse(MyUser.isLogined);
        // Joining the three fields checks in one assertion that each of them is empty.
        assertEquals("", MyUser.myUserSSO + MyUser.myUserStoreSession + MyUser.myUserName);
        assertTrue(settings.isFinishing());
        // The screen returns result code 200 with type logout to whoever opened it.
        assertEquals(200, shadowOf(settings).getResultCode());
        assertEquals("logout", shadowOf(settings).getResultIntent().getStringExtra("type"));
        // Reloading from the database shows the logout was stored, not only applied to the
        // statics.
        new MyUser().ReadDataFromDB(settings);
        assertFalse(MyUser.isLogined);
    }

    @Test
    public void upgradeCheckErrorIsShownAndTheScreenUnlocks() throws Exception {
        AppConfigActivity settings = openSettings();
        // With the server stopped and the field nulled, the upgrade request cannot be answered.
        server.stop();
        server = null;
        tapText(settings, "检查更新");
        waitUntil(() -> settings.findViewById(R.id.app$config_progressbar).getVisibility() == View.GONE);
        assertEquals(MyMsg.Err_WebSiteDown, toast());
        // No dialog was shown, and the screen still handles taps after the failure.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        tap(settings.findViewById(R.id.app$config_viewmode_btn));
        assertEquals("夜间模式已开启", toast());
    }
}
