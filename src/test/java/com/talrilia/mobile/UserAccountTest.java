/*
 * Robolectric tests for the account screens: QQ and WeChat login, SMS-verified registration,
 * password and phone jobs, profile, avatar, feedback, the about page and the forms' error paths.
 * Flows are driven screen by screen. Each started intent is taken with `nextStarted`, launched
 * with `follow`, and its result is handed back to the screen before it with `returnTo`, so results
 * pass along the chain the way the app joins the screens. Login state lives in static `MyUser`
 * fields and is checked alongside the backend's stored accounts and state lists. `imageFolder`
 * runs before each test, and `countDownsEnded` stops the count-down threads of every SMS screen
 * recorded in `smsScreens`.
 */
package com.talrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyAppMsg;
import com.talrilia.backend.Backend;
import com.talrilia.functions.SerializableMap;
import com.talrilia.mobile.wxapi.WXEntryActivity;
import com.talrilia.user.MyUser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Area 6: the user's account, through the screens as the app joins them.
public class UserAccountTest extends ScreenTest {
    // The SMS screens opened; each one's count-down thread posts to it (held weakly) once a second.
    private final List<MySMSCodeActivity> smsScreens = new ArrayList<>();

    /**
     * Creates an `imgcaches` folder under the app's files directory and points the image-cache
     * path at it. Tests that start screens directly, rather than through the launcher, still get a
     * folder to write photos to.
     */
    @Before
    public void imageFolder() {
        // MyApp.StartUp sets this on the launcher; photos from the camera and album go there
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "imgcaches");
        folder.mkdirs();
        MyApp.mySDCardImgCacheFolderPath = folder.getPath();
    }

    // Ends each count-down as leaving its screen does, while the screen is still held, so that its
    // last message finds it rather than reaching the next test's main looper.
    @After
    public void countDownsEnded() throws Exception {
        // `isNeedTimerStop` is set by reflection, and each thread gets at most 5 s to end. A
        // screen whose timer never started has a null thread and is skipped.
        for (MySMSCodeActivity sms : smsScreens) {
            set(sms, "isNeedTimerStop", true);
            Thread countDown = (Thread) field(sms, "myThreadTimer");
            if (countDown != null) countDown.join(5000);
        }
        // Idling the main looper here handles any message the threads posted before they ended,
        // while this test's screens are still alive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- third-party login

    @Test
    public void qqLoginOfAnUnlinkedAccountOpensTheThirdPartyHomeAndBackFreesTheLoginScreen() {
        // An unlinked QQ login doesn't sign in. It opens the third-party home with an `sMap`
        // holding the type "qq", a "QQ用户…" nickname and a non-empty open id.
        UserLoginActivity login = start(UserLoginActivity.class, null);
        Intent homeIntent = qqLogin(login);
        Map<String, Object> sMap = ((SerializableMap) homeIntent.getSerializableExtra("sMap")).GetMap();
        assertEquals("qq", sMap.get("thirdPartyType"));
        assertTrue(sMap.get("userName").toString().startsWith("QQ用户"));
        assertFalse(sMap.get("qqOpenId").toString().isEmpty());
        assertFalse(MyUser.isLogined);

        Activity home = follow(homeIntent);
        tapText(home, "返回");
        // After the home is left, the login screen must have hidden its progress bar, and its own
        // back then finishes it.
        returnTo(login, homeIntent, home);
        assertEquals(View.GONE, login.findViewById(R.id.user$login_progressbar).getVisibility());
        tapText(login, "返回");
        assertTrue(login.isFinishing());
    }

    /**
     * Binds the QQ identity to the seeded account. Both screens pass their results back, and the
     * login ends with type "thirdPartyBind" and the seeded name.
     */
    @Test
    public void bindingLinksTheQQAccountSoTheNextQQLoginSignsIn() throws Exception {
        UserLoginActivity login = start(UserLoginActivity.class, null);
        Intent homeIntent = qqLogin(login);
        Activity home = follow(homeIntent);
        Activity bind = bindTheSeededAccount(home);
        expectToast("绑定账号成功");
        returnTo(home, bind.getIntent(), bind);
        returnTo(login, homeIntent, home);
        assertResult(login, "thirdPartyBind");
        assertEquals("tester", MyUser.myUserName);
        String openId = ((SerializableMap) homeIntent.getSerializableExtra("sMap")).GetMap().get("qqOpenId").toString();
        // The open id stored on the backend account must be the one the home received in its
        // `sMap`.
        assertEquals(openId, server.account("userName", "tester").getString("qqOpenId"));

        // After local sign-out, a QQ login signs in directly and finishes with type "login". It
        // takes the seeded account's phone, showing the link is read from the backend.
        signOut();
        UserLoginActivity again = start(UserLoginActivity.class, null);
        tapText(again, "QQ");
        waitUntil(again::isFinishing);
        assertResult(again, "login");
        assertTrue(MyUser.isLogined);
        assertEquals("13800000000", MyUser.myUserPhone);
    }

    /**
     * The register screen is prefilled with the QQ nickname from the home's `sMap`. The protocol
     * page is opened and checked on the way.
     */
    @Test
    public void registeringFromQQCreatesALinkedAccountThatSignsIn() throws Exception {
        UserLoginActivity login = start(UserLoginActivity.class, null);
        Intent homeIntent = qqLogin(login);
        String nickName = ((SerializableMap) homeIntent.getSerializableExtra("sMap")).GetMap().get("userName").toString();
        Activity home = follow(homeIntent);
        tapText(home, "注册新账号");
        Intent registerIntent = nextStarted(home, UserThirdPartyRegisterActivity.class);
        Activity register = follow(registerIntent);
        assertEquals(nickName, text(register, R.id.user$thirdparty$register_username));
        tapText(register, "《用户协议》");
        Activity protocol = follow(nextStarted(register, UserProtocolActivity.class));
        assertTrue(text(protocol, R.id.user$protocol_content_txt).startsWith("键鼠乐园用户协议\n"));
        type(register, R.id.user$thirdparty$register_password, "abc12345");
        tap(register, R.id.user$thirdparty$register_register_btn);
        waitUntil(register::isFinishing);
        expectToast("注册新用户成功");
        returnTo(home, registerIntent, register);
        returnTo(login, homeIntent, home);
        assertResult(login, "register");
        assertTrue(MyUser.isLogined);
        // The new account is looked up by the nickname it was registered with; it must hold a QQ
        // open id and accept the chosen password.
        JSONObject account = server.account("userName", nickName);
        assertFalse(account.getString("qqOpenId").isEmpty());
        assertLogin(nickName, "abc12345");
    }

    /**
     * An `ActivityController` is kept because the WeChat answer reaches the login screen only
     * after it is paused and resumed.
     */
    @Test
    public void weChatLoginOfAnUnlinkedAccountBindsThenSignsInDirectly() throws Exception {
        ActivityController<UserLoginActivity> controller = Robolectric.buildActivity(UserLoginActivity.class).setup();
        UserLoginActivity login = controller.get();
        weChatAnswers(login, controller);
        Intent homeIntent = nextStarted(login, UserThirdPartyHomeActivity.class);
        Map<String, Object> sMap = ((SerializableMap) homeIntent.getSerializableExtra("sMap")).GetMap();
        assertEquals("wx", sMap.get("thirdPartyType"));
        assertTrue(sMap.get("userName").toString().startsWith("微信用户"));
        Activity home = follow(homeIntent);
        // Binding stores the WeChat open id from the home's `sMap` on the seeded account. The
        // second login then finishes directly with type "login".
        bindTheSeededAccount(home);
        assertEquals(sMap.get("wxOpenId"), server.account("userName", "tester").getString("wxOpenId"));

        signOut();
        controller = Robolectric.buildActivity(UserLoginActivity.class).setup();
        weChatAnswers(controller.get(), controller);
        waitUntil(controller.get()::isFinishing);
        assertResult(controller.get(), "login");
        assertEquals("tester", MyUser.myUserName);
    }

    // 绑定已有账号 on the third-party home, then the seeded account's name and password: the bind screen, finished.
    private static Activity bindTheSeededAccount(Activity home) {
        tapText(home, "绑定已有账号");
        Activity bind = follow(nextStarted(home, UserThirdPartyBindActivity.class));
        // "tester" and "123456" are the seeded account's name and password, as the refusal test's
        // `assertLogin` confirms.
        type(bind, R.id.user$thirdparty$bind_username, "tester");
        type(bind, R.id.user$thirdparty$bind_password, "123456");
        tapText(bind, "绑定");
        waitUntil(bind::isFinishing);
        return bind;
    }

    // 微信 on the login screen, WeChat's answer through WXEntryActivity, then the screen resumes.
    private static void weChatAnswers(UserLoginActivity login, ActivityController<UserLoginActivity> controller) {
        tapText(login, "微信");
        // `WXEntryActivity` is started with the very intent the login screen sent and must finish
        // at once.
        WXEntryActivity entry = start(WXEntryActivity.class, nextStarted(login, WXEntryActivity.class));
        assertTrue(entry.isFinishing());
        controller.pause().resume();
    }

    // ---- SMS-verified jobs

    @Test
    public void registeringByPhoneSignsTheNewAccountIn() throws Exception {
        // The phone verified on the SMS screen goes through to registration. The login ends with
        // type "register", the new account signed in and that phone in `MyUser`.
        UserLoginActivity login = start(UserLoginActivity.class, null);
        tapText(login, "手机注册");
        Intent smsIntent = nextStarted(login, MySMSCodeActivity.class);
        MySMSCodeActivity sms = verifyPhone(smsIntent, "13900000001");
        Intent registerIntent = nextStarted(sms, UserRegisterActivity.class);
        Activity register = follow(registerIntent);
        type(register, R.id.user$register_username, "newuser");
        type(register, R.id.user$register_password, "abc12345");
        tap(register, R.id.user$register_register_btn);
        waitUntil(register::isFinishing);
        expectToast("注册成功");
        returnTo(sms, registerIntent, register);
        returnTo(login, smsIntent, sms);
        assertResult(login, "register");
        assertEquals("13900000001", MyUser.myUserPhone);
        assertTrue(MyUser.isLogined);
        assertLogin("newuser", "abc12345");
    }

    @Test
    public void resettingThePasswordReplacesTheOldOne() throws Exception {
        // Resetting after SMS verification finishes the reset screen.
        UserLoginActivity login = start(UserLoginActivity.class, null);
        tapText(login, "忘记密码");
        MySMSCodeActivity sms = verifyPhone(nextStarted(login, MySMSCodeActivity.class), "13800000000");
        Activity reset = follow(nextStarted(sms, UserPasswordResetActivity.class));
        type(reset, R.id.user$password$reset_newpassword_etxt, "xyz98765");
        tapText(reset, "重置密码");
        expectToast("重置密码成功");
        assertTrue(reset.isFinishing());

        // A fresh login by phone number then refuses the old password "123456" and accepts
        // "xyz98765".
        UserLoginActivity next = start(UserLoginActivity.class, null);
        type(next, R.id.user$login_account_etxt, "13800000000");
        type(next, R.id.user$login_password_etxt, "123456");
        tapText(next, "登录");
        expectToast("账号或密码错误");
        type(next, R.id.user$login_password_etxt, "xyz98765");
        tapText(next, "登录");
        waitUntil(next::isFinishing);
        assertResult(next, "login");
    }

    @Test
    public void changingThePasswordFromTheAccountCentre() throws Exception {
        // Changing the password needs SMS verification of the account's phone and then the old
        // password. The new one must be accepted by the backend afterwards.
        signIn();
        Activity centre = start(UserCenterActivity.class, null);
        tapText(centre, "修改密码");
        MySMSCodeActivity sms = verifyPhone(nextStarted(centre, MySMSCodeActivity.class), "13800000000");
        Activity change = follow(nextStarted(sms, UserPasswordChangeActivity.class));
        type(change, R.id.user$password$change_oldpassword_etxt, "123456");
        type(change, R.id.user$password$change_newpassword_etxt, "abc12345");
        type(change, R.id.user$password$change_repeatpassword_etxt, "abc12345");
        tapText(change, "修改密码");
        expectToast("修改密码成功");
        assertTrue(change.isFinishing());
        assertLogin("tester", "abc12345");
    }

    @Test
    public void unbindingAndBindingThePhone() throws Exception {
        // With a phone on the session, "手机绑定" targets unbinding. After the unbind clears the phone
        // locally and on the backend, the same entry targets binding.
        signIn();
        MyUser.myUserPhone = "13800000000";
        Activity centre = start(UserCenterActivity.class, null);
        tapText(centre, "手机绑定");
        Intent smsIntent = nextStarted(centre, MySMSCodeActivity.class);
        assertEquals("phoneUnBind", smsIntent.getStringExtra("targetPageName"));
        MySMSCodeActivity sms = verifyPhone(smsIntent, "13800000000");
        Activity unbind = follow(nextStarted(sms, UserPhoneUnBindActivity.class));
        type(unbind, R.id.user$phone$unbind_phone_etxt, "13800000000");
        tapText(unbind, "解除绑定");
        expectToast("解绑手机成功");
        assertEquals("", MyUser.myUserPhone);
        assertEquals("", server.account("userName", "tester").getString("userPhone"));

        tapText(centre, "手机绑定");
        smsIntent = nextStarted(centre, MySMSCodeActivity.class);
        assertEquals("phoneBind", smsIntent.getStringExtra("targetPageName"));
        sms = verifyPhone(smsIntent, "13900000002");
        Activity bind = follow(nextStarted(sms, UserPhoneBindActivity.class));
        // The bind screen shows the phone just verified, and confirming stores it both in `MyUser`
        // and on the backend account.
        assertEquals("13900000002", text(bind, R.id.user$phone$bind_phone_txt));
        tapText(bind, "确认绑定");
        expectToast("绑定手机成功");
        assertEquals("13900000002", MyUser.myUserPhone);
        assertEquals("13900000002", server.account("userName", "tester").getString("userPhone"));
    }

    // ---- profile, avatar, home, feedback, about

    @Test
    public void editingTheProfileStoresAndShowsNameAndSex() throws Exception {
        // The sex is set to "男" before opening, so the man option must show as checked.
        signIn();
        MyUser.myUserSex = "男";
        Activity centre = start(UserCenterActivity.class, null);
        tapText(centre, "个人资料");
        ready();
        Activity update = follow(nextStarted(centre, UserInfoUpdateActivity.class));
        assertEquals("tester", text(update, R.id.user$info$update_name));
        assertEquals(R.drawable.wstx_icon_checked, drawableOf(update, R.id.user$info$update_sex_man_img));
        type(update, R.id.user$info$update_name, "keyboard_fan");
        tap(update, R.id.user$info$update_sex_woman_img);
        tapText(update, "保存");
        expectToast("个人资料修改成功");
        assertEquals("keyboard_fan", MyUser.myUserName);
        assertEquals("女", MyUser.myUserSex);
        // Saving renames the account, so the backend account is found under the new name. The user
        // home opened afterwards shows that name.
        assertEquals("女", server.account("userName", "keyboard_fan").getString("userSex"));
        assertEquals("keyboard_fan", text(start(UserHomeActivity.class, null), R.id.user$home_username_txt));
    }

    @Test
    public void changingTheAvatarUploadsThePhotoAndStoresItsUrl() throws Exception {
        signIn();
        UserHomeActivity home = start(UserHomeActivity.class, null);
        tap(home, R.id.user$home_useravatar_img);
        choose("相册", home);
        expectToast("头像上传成功");
        assertTrue(MyUser.myUserAvatarUrl.startsWith(server.base() + "/upload/"));
        assertEquals(MyUser.myUserAvatarUrl, server.account("userName", "tester").getString("userAvatarUrl"));
    }

    @Test
    public void userHomeShowsTheLoginStateAndLeadsToItsEntries() throws Exception {
        // Signed out, the home shows the login button, and "意见反馈" leads to login first.
        UserHomeActivity out = start(UserHomeActivity.class, null);
        assertEquals(View.VISIBLE, out.findViewById(R.id.user$home_login_btn).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.user$home_info_layout).getVisibility());
        tapText(out, "意见反馈");
        nextStarted(out, UserLoginActivity.class);

        signIn();
        // `hasNewMsg` set before opening makes the message-centre button use its special drawable.
        MyAppMsg.hasNewMsg = true;
        UserHomeActivity home = start(UserHomeActivity.class, null);
        assertEquals(View.GONE, home.findViewById(R.id.user$home_login_btn).getVisibility());
        assertEquals("tester", text(home, R.id.user$home_username_txt));
        assertEquals(R.drawable.user_home_msgcenter_special, drawableOf(home, R.id.user$home_msgcenter_btn));
        String[][] entries = {{"我的收藏", "UserCollectsActivity"}, {"每日签到", "UserFeverCurrenciesActivity"},
                {"账号管理", "UserCenterActivity"}, {"意见反馈", "UserFeedBackActivity"}, {"关于我们", "UserAboutUsActivity"},
                {"设置", "AppConfigActivity"}};
        // Each entry must start the named activity, compared after the package prefix is cut. The
        // intent for the last entry, settings, is kept to deliver a "logout" result.
        Intent entered = null;
        for (String[] entry : entries) {
            tapText(home, entry[0]);
            entered = nextStarted(home, null);
            assertEquals(entry[1], entered.getComponent().getClassName().replace("com.talrilia.mobile.", ""));
        }
        // A result with code 200 and type "logout" makes the home return to its signed-out look.
        shadowOf(home).receiveResult(entered, 200, new Intent().putExtra("type", "logout"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.user$home_login_btn).getVisibility());
    }

    @Test
    public void feedbackWithAnImageIsSent() throws Exception {
        signIn();
        UserFeedBackActivity feedback = start(UserFeedBackActivity.class, null);
        GridView grid = feedback.findViewById(R.id.user$feedback_img_gridview);
        grid.performItemClick(null, 0, 0);
        choose("相机", feedback);
        expectToast("图片上传成功");
        assertEquals(2, grid.getAdapter().getCount());
        type(feedback, R.id.user$feedback_contactinfo_etxt, "13800000000");
        type(feedback, R.id.user$feedback_content_etxt, "商品页的图片加载不出来，请处理");
        tapText(feedback, "发送");
        expectToast("问题已提交，感谢您的反馈");
        assertTrue(feedback.isFinishing());
        // The backend keeps exactly one feedback, whose first image URL lies under its `/upload/`
        // path.
        List<JSONObject> sent = server.state("feedbacks");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).getJSONArray("imgs").getJSONObject(0).getString("imgUrl").startsWith(server.base() + "/upload/"));
    }

    @Test
    public void aboutUsShowsTheStyledTextFromTheAssets() {
        Activity about = start(UserAboutUsActivity.class, null);
        Spanned text = (Spanned) ((TextView) about.findViewById(R.id.user$aboutus_content_txt)).getText();
        assertTrue(text.toString().startsWith("《键鼠乐园》"));
        int n = text.length();
        assertEquals(about.getResources().getColor(R.color.red), colourAt(text, 2));
        assertEquals(about.getResources().getColor(R.color.gray_02), colourAt(text, 10));
        assertEquals(about.getResources().getColor(R.color.black), colourAt(text, n - 10));
        assertEquals(about.getResources().getColor(R.color.gray_02), colourAt(text, n - 1));
    }

    // ---- rules and error paths

    @Test
    public void smsCodeScreenChecksThePhoneAndTheCode() {
        // Checks run in order: an empty phone, an 8-digit phone, then a valid one, which gets a
        // code sent.
        MySMSCodeActivity sms = start(MySMSCodeActivity.class, new Intent().putExtra("targetPageName", "register"));
        smsScreens.add(sms);
        tap(sms, R.id.my$smscode_getsmscode_btn);
        expectToast("手机号码不能为空");
        type(sms, R.id.my$smscode_phone_etxt, "12345678");
        tap(sms, R.id.my$smscode_getsmscode_btn);
        expectToast("手机号码格式错误");
        type(sms, R.id.my$smscode_phone_etxt, "13900000003");
        tap(sms, R.id.my$smscode_getsmscode_btn);
        expectToast("短信验证码已发送，请及时查收");
        String code = smsCode("13900000003");
        // The entered code is chosen to differ from the real one: "111111" when the real code is
        // "000000", otherwise "000000". So the wrong-code path is always taken.
        type(sms, R.id.my$smscode_smscode_etxt, code.equals("000000") ? "111111" : "000000");
        tap(sms, R.id.my$smscode_nextstep_btn);
        expectToast("验证码错误");
        assertNull(shadowOf(sms).getNextStartedActivity());
    }

    @Test
    public void formsRefuseEmptyAndInvalidFields() {
        Intent extras = new Intent().putExtra("phone", "13900000004").putExtra("validcode", "123456");
        // The register screen gets the phone and code extras directly, skipping SMS. Each tap
        // meets the next rule: empty name, a phone-shaped name, a password under 6 characters,
        // then a weak one that raises a confirmation dialog.
        UserRegisterActivity register = start(UserRegisterActivity.class, extras);
        tap(register, R.id.user$register_register_btn);
        expectToast("用户名不能为空");
        type(register, R.id.user$register_username, "13900000004");
        tap(register, R.id.user$register_register_btn);
        expectToast("用户名不能为手机号码格式");
        type(register, R.id.user$register_username, "newuser");
        type(register, R.id.user$register_password, "abc");
        tap(register, R.id.user$register_register_btn);
        expectToast("密码至少需要6位");
        type(register, R.id.user$register_password, "123456");
        tap(register, R.id.user$register_register_btn);
        assertEquals("密码过于简单，是否继续？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(register, R.id.user$register_password, "abc12345");
        // Tapping the protocol flag then keeps registration from starting: the progress bar stays
        // gone and no "newuser" account exists.
        tap(register, R.id.user$register_protocol_flag_img);
        tap(register, R.id.user$register_register_btn);
        assertEquals(View.GONE, register.findViewById(R.id.user$register_progressbar).getVisibility());
        assertNull(server.account("userName", "newuser"));

        // Password change refuses an empty old password, then a repeat that differs from the new
        // one. Feedback refuses missing contact, missing text, and text under 10 characters.
        UserPasswordChangeActivity change = start(UserPasswordChangeActivity.class, null);
        tapText(change, "修改密码");
        expectToast("旧密码不能为空");
        type(change, R.id.user$password$change_oldpassword_etxt, "123456");
        type(change, R.id.user$password$change_newpassword_etxt, "abc12345");
        type(change, R.id.user$password$change_repeatpassword_etxt, "abc12346");
        tapText(change, "修改密码");
        expectToast("新密码与重复密码不一致");

        UserFeedBackActivity feedback = start(UserFeedBackActivity.class, null);
        tapText(feedback, "发送");
        expectToast("联系方式不能为空");
        type(feedback, R.id.user$feedback_contactinfo_etxt, "13800000000");
        tapText(feedback, "发送");
        expectToast("问题描述不能为空");
        type(feedback, R.id.user$feedback_content_etxt, "打不开");
        tapText(feedback, "发送");
        expectToast("问题描述不能少于10个字符");
        assertEquals(View.GONE, feedback.findViewById(R.id.user$feedback_progressbar).getVisibility());
    }

    @Test
    public void serverRefusalsAreShown() throws Exception {
        // an unlinked open id binding with a wrong password
        Map<String, Object> qq = new java.util.HashMap<>();
        qq.put("thirdPartyType", "qq");
        qq.put("userName", "QQ用户");
        qq.put("avatarUrl", "");
        qq.put("qqOpenId", "OPENID1");
        SerializableMap sMap = new SerializableMap();
        sMap.SetMap(qq);
        Activity bind = start(UserThirdPartyBindActivity.class, new Intent().putExtra("sMap", sMap));
        type(bind, R.id.user$thirdparty$bind_username, "tester");
        type(bind, R.id.user$thirdparty$bind_password, "654321");
        tapText(bind, "绑定");
        expectToast("用户名或密码错误");

        // a name already taken
        Activity register = start(UserThirdPartyRegisterActivity.class, new Intent().putExtra("sMap", sMap));
        type(register, R.id.user$thirdparty$register_username, "tester");
        type(register, R.id.user$thirdparty$register_password, "abc12345");
        tap(register, R.id.user$thirdparty$register_register_btn);
        expectToast("用户名已存在");

        // a phone that no SMS code verified
        Activity reset = start(UserPasswordResetActivity.class, new Intent().putExtra("phone", "13800000000"));
        type(reset, R.id.user$password$reset_newpassword_etxt, "abc12345");
        tapText(reset, "重置密码");
        expectToast("请先验证手机号码");
        assertLogin("tester", "123456");

        // no session
        Activity update = start(UserInfoUpdateActivity.class, null);
        type(update, R.id.user$info$update_name, "someone");
        tapText(update, "保存");
        expectToast("请先登录");

        signIn();
        Activity change = start(UserPasswordChangeActivity.class, null);
        type(change, R.id.user$password$change_oldpassword_etxt, "000000x");
        type(change, R.id.user$password$change_newpassword_etxt, "abc12345");
        type(change, R.id.user$password$change_repeatpassword_etxt, "abc12345");
        tapText(change, "修改密码");
        expectToast("旧密码错误");

        // Unbinding with a phone other than the bound one is refused, and the backend keeps the
        // seeded phone.
        Activity unbind = start(UserPhoneUnBindActivity.class, new Intent());
        type(unbind, R.id.user$phone$unbind_phone_etxt, "13900000009");
        tapText(unbind, "解除绑定");
        expectToast("手机号码与绑定的不一致");
        assertEquals("13800000000", server.account("userName", "tester").getString("userPhone"));
    }

    // ---- helpers

    // QQ login from the login screen up to the third-party home it starts (no account linked).
    private static Intent qqLogin(UserLoginActivity login) {
        tapText(login, "QQ");
        return nextStarted(login, UserThirdPartyHomeActivity.class);
    }

    // Opens the SMS screen, has a code sent to the phone, enters it (read from the server, where
    // the SMS gateway would deliver it) and goes on.
    private MySMSCodeActivity verifyPhone(Intent smsIntent, String phone) {
        MySMSCodeActivity sms = follow(smsIntent);
        // Recorded so that `countDownsEnded` stops this screen's count-down thread after the test.
        smsScreens.add(sms);
        type(sms, R.id.my$smscode_phone_etxt, phone);
        tap(sms, R.id.my$smscode_getsmscode_btn);
        expectToast("短信验证码已发送，请及时查收");
        type(sms, R.id.my$smscode_smscode_etxt, smsCode(phone));
        tap(sms, R.id.my$smscode_nextstep_btn);
        return sms;
    }

    /**
     * Returns the first code the backend recorded for the phone and fails the test if there is
     * none.
     */
    private String smsCode(String phone) {
        for (JSONObject c : server.state("smsCodes")) if (c.optString("phone").equals(phone)) return c.optString("code");
        throw new AssertionError("no SMS code for " + phone);
    }

    // Picks a source in the picture dialog. The camera writes its photo where the app asked; the
    // album answers with a picture file.
    private static void choose(String source, Activity activity) throws Exception {
        // Installs `MediaScanner` under the `MediaStore` authority before the choice, since the
        // camera path hands its file to that provider. Item 0 is the camera and item 1 the album.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        shadowOf(dialog).clickOnItem(source.equals("相机") ? 0 : 1);
        Intent intent = nextStarted(activity, null);
        // The photo is a temporary copy of the placeholder PNG. The camera path copies it to the
        // `EXTRA_OUTPUT` file and returns OK with no data; the album path returns the copy's file
        // Uri as data.
        Path photo = Files.createTempFile("photo", ".png");
        Files.copy(Paths.get("stubs/data/placeholder.png"), photo, StandardCopyOption.REPLACE_EXISTING);
        if (source.equals("相机")) {
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.copy(photo, Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        } else {
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo.toFile())));
        }
    }

    // The device's media provider, which scans a file Uri handed to the camera; here it answers
    // with the file's own Uri.
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void assertLogin(String name, String password) {
        // Logs in by name on the backend; on failure the assertion message is the whole reply
        // JSON.
        JSONObject reply = server.call("UserLogin", Backend.obj("userName", name, "userPassword", password, "loginType", "ByName"));
        assertEquals(reply.toString(), "success", reply.optString("status"));
    }

    /**
     * Clears only the local session; the backend accounts and their links are untouched.
     */
    private static void signOut() {
        MyUser.myUserSSO = MyUser.myUserName = MyUser.myUserPhone = "";
        MyUser.isLogined = false;
    }

    // The next started activity, of the given class unless null.
    private static Intent nextStarted(Activity activity, Class<?> cls) {
        Intent intent = nextStarted(activity);
        if (cls != null) assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The screen must be finishing, with result code 200 and the given "type" extra.
     */
    private static void assertResult(Activity activity, String type) {
        assertTrue(activity.isFinishing());
        assertEquals(200, shadowOf(activity).getResultCode());
        assertEquals(type, shadowOf(activity).getResultIntent().getStringExtra("type"));
    }

    /**
     * Clears the shown toasts after a match, so the next `expectToast` can't be satisfied by this
     * same toast.
     */
    private static void expectToast(String text) {
        waitUntil(() -> text.equals(toast()));
        ShadowToast.reset();
    }

    /**
     * Asks for colour spans covering the single character at `index` and requires exactly one.
     */
    private static int colourAt(Spanned text, int index) {
        ForegroundColorSpan[] spans = text.getSpans(index, index + 1, ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        return spans[0].getForegroundColor();
    }
}
