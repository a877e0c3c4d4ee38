/*
 * Robolectric tests for the store hub, fever-currency sign-in and history, coupons, collects and
 * consignee addresses, run against an in-process backend. Most tests seed the backend's state
 * lists directly, start a screen and use waitUntil for its asynchronous load. They then check
 * views, toasts, started intents and the backend rows, which some tests read back after the UI
 * changes them. Moves between screens go through inherited helpers: nextStarted, follow, returnTo.
 * The private helpers at the end open the fever screen, find a seeded address, build the edit
 * intent and walk the region pickers.
 */
package com.talrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrilia.backend.Backend;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Area 8: the store hub, fever currencies, coupons, collects and consignee addresses.
public class UserStoreMoneyTest extends ScreenTest {

    /**
     * Of the six seeded orders, u1 has two pending and one each unshipped, unevaluated and
     * finished, and u2 has one shipped; the asserted counts match u1's orders, so the badges count
     * only the signed-in user's orders.
     */
    @Test
    public void storeHubCountsTheUsersOrdersPerState() throws Exception {
        signIn();
        List<JSONObject> orders = server.state("orders");
        // Without clearing, orders already in the catalogue would add to the badge counts and the
        // expected numbers would drift.
        orders.clear(); // the catalogue's orders aside
        String[][] rows = {{"u1", "pending"}, {"u1", "pending"}, {"u1", "unshipped"}, {"u1", "unevaluated"}, {"u1", "finished"}, {"u2", "shipped"}};
        for (String[] r : rows) orders.add(Backend.obj("orderId", server.nextId("o"), "userId", r[0], "orderState", r[1]));
        UserStoreActivity hub = start(UserStoreActivity.class, null);
        // Only the pending badge is waited for, so the other badges must already be filled in the
        // same update when it reads 2.
        waitUntil(() -> text(hub, R.id.wstx_user$store_orderbar_pending_count_txt).equals("2"));
        assertEquals("1", text(hub, R.id.wstx_user$store_orderbar_unshipped_count_txt));
        assertEquals("1", text(hub, R.id.wstx_user$store_orderbar_unevaluate_count_txt));
        // The one shipped order belongs to u2, so u1's shipped count is zero, and the badge is
        // hidden rather than showing "0".
        assertEquals(View.GONE, hub.findViewById(R.id.wstx_user$store_orderbar_shipped_count_txt).getVisibility());
        tapText(hub, "我的优惠券");
        assertEquals(UserCouponsActivity.class.getName(), nextStarted(hub).getComponent().getClassName());
    }

    @Test
    public void dailySignInAwardsCurrenciesAndMarksTheDay() throws Exception {
        signIn();
        // The balance starts at 100 and one sign-in adds 5, so both the screen and the backend
        // should then show 105.
        UserFeverCurrenciesActivity screen = openFeverCurrencies();
        assertEquals("100", text(screen, R.id.user$fevercurrencies_count_value_txt));
        assertEquals("签到", text(screen, R.id.user$fevercurrencies_signin_btn));
        tap(screen.findViewById(R.id.user$fevercurrencies_signin_btn));
        // The screen finishes after a successful sign-in, so waiting for that confirms the reply
        // has arrived before the toast and calendar are read.
        waitUntil(screen::isFinishing);
        assertEquals("签到成功，已领取5个发烧值", toast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.user$fevercurrencies_calendar_gridview).findViewWithTag("calendar$today").getVisibility());
        assertEquals(105, server.account("userName", "tester").getInt("feverCurrencies"));

        // A freshly opened screen must learn of the sign-in from the server: button "已签到", count
        // 105, today still marked.
        UserFeverCurrenciesActivity again = openFeverCurrencies();
        assertEquals("已签到", text(again, R.id.user$fevercurrencies_signin_btn));
        assertEquals("105", text(again, R.id.user$fevercurrencies_count_value_txt));
        assertEquals(View.VISIBLE, again.findViewById(R.id.user$fevercurrencies_calendar_gridview).findViewWithTag("calendar$today").getVisibility());
        // Row 0 is the newest record, the +5 from this sign-in.
        View record = row((ListView) again.findViewById(R.id.user$fevercurrencies_record_listview), 0);
        assertEquals("每日签到", text(record, R.id.wstx_user$fevercurrencies_record_item_title));
        assertEquals("+5", text(record, R.id.wstx_user$fevercurrencies_record_item_content));
    }

    @Test
    public void signInIsRefusedOnceTheDayIsTaken() throws Exception {
        signIn();
        UserFeverCurrenciesActivity screen = openFeverCurrencies();
        // the same account signs in elsewhere while this screen is open
        server.call("UserSignIn", Backend.obj("userSSO", MyUser.myUserSSO));
        // The backend call above has already taken the day and paid 5, but this screen still shows
        // "签到", so its tap sends a request that the server refuses.
        tap(screen.findViewById(R.id.user$fevercurrencies_signin_btn));
        waitUntil(() -> "今天已经签到过了".equals(toast()));
        assertFalse(screen.isFinishing());
        // 105 and not 110 proves the second award was refused, while the screen stays open.
        assertEquals(105, server.account("userName", "tester").getInt("feverCurrencies"));
        // a screen that knows of the sign-in sends nothing
        UserFeverCurrenciesActivity again = openFeverCurrencies();
        assertEquals("已签到", text(again, R.id.user$fevercurrencies_signin_btn));
        // Tapping "已签到" must send nothing, which shows as the progress bar never leaving GONE.
        tap(again.findViewById(R.id.user$fevercurrencies_signin_btn));
        assertEquals(View.GONE, again.findViewById(R.id.user$fevercurrencies_progressbar).getVisibility());
    }

    @Test
    public void pointsHistoryIsPagedNewestFirst() throws Exception {
        signIn();
        for (int i = 1; i <= 12; i++) {
            // Twelve records r1..r12 dated the 11th to the 22nd; even i gives +10 and odd i gives
            // -3, so the newest, 记录12, shows "+10" and 记录11 shows "-3".
            server.state("feverRecords").add(Backend.obj("userId", "u1", "recordId", "r" + i, "recordContent", "记录" + i,
                    "recordCount", i % 2 == 0 ? 10 : -3, "recordDate", "2024-07-" + (10 + i)));
        }
        UserFeverCurrenciesRecordsActivity screen = start(UserFeverCurrenciesRecordsActivity.class, null);
        PullToRefreshListView list = screen.findViewById(R.id.user$fevercurrencies$records_ptrview);
        // The first page holds 10 rows, newest first.
        waitUntil(() -> rows(list) == 10);
        assertEquals("记录12", text(row(list, 0), R.id.wstx_user$fevercurrencies$records_item_title));
        assertEquals("+10", text(row(list, 0), R.id.wstx_user$fevercurrencies$records_item_content));
        assertEquals("-3", text(row(list, 1), R.id.wstx_user$fevercurrencies$records_item_content));
        // A pull with true appends the next page here: 10 rows become 12, ending with the oldest,
        // 记录1.
        pull(list, true);
        waitUntil(() -> rows(list) == 12);
        assertEquals("记录1", text(row(list, 11), R.id.wstx_user$fevercurrencies$records_item_title));
        // With nothing left, a further pull with true only toasts.
        pull(list, true);
        waitUntil(() -> "暂无新记录".equals(toast()));
        // A pull with false reloads from the start, so the list drops back to a single page of 10.
        pull(list, false);
        waitUntil(() -> !list.isRefreshing());
        assertEquals(10, rows(list));
    }

    @Test
    public void myCouponsShowTheirStateAndTheUsageNotes() throws Exception {
        signIn();
        // Three of the four rows belong to u1, so three coupons show: cp1 unused, cp2 used and
        // cp11, marked expired below.
        String[][] received = {{"u1", "cp1", "false"}, {"u1", "cp2", "true"}, {"u1", "cp11", "false"}, {"u2", "cp3", "false"}};
        for (String[] r : received) {
            server.state("receivedCoupons").add(Backend.obj("userId", r[0], "couponId", r[1], "receivedDate", "2024-07-01", "isUsed", Boolean.parseBoolean(r[2])));
        }
        UserCouponsActivity screen = start(UserCouponsActivity.class, null);
        PullToRefreshListView list = screen.findViewById(R.id.user$coupons_ptrview);
        waitUntil(() -> rows(list) == 3);
        View valid = row(list, 0);
        assertEquals("满199元可用", text(valid, R.id.wstx_public$coupons$item_hint_txt));
        assertEquals("￥20", text(valid, R.id.wstx_public$coupons$item_discountprice_txt));
        int[] stamps = new int[3];
        for (int i = 0; i < 3; i++) {
            // Each stamp is identified by the drawable resource the row's ImageView was set from,
            // read through its Robolectric shadow.
            stamps[i] = shadowOf(((ImageView) row(list, i).findViewById(R.id.wstx_public$coupons$item_stamp_img)).getDrawable()).getCreatedFromResId();
        }
        assertEquals(R.drawable.wstx_public_coupons_stamp_default, stamps[0]);
        assertEquals(R.drawable.wstx_public_coupons_stamp_unvalid, stamps[1]); // used
        assertEquals(R.drawable.wstx_public_coupons_stamp_unvalid, stamps[2]); // expired
        tapText(screen, "说明");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wstx_public$coupons$illustrate_layout).getVisibility());
        // Only a second numbered line is checked, so the notes text can change as long as it stays
        // a numbered list.
        assertTrue(text(screen, R.id.wstx_public$coupons$illustrate_content_txt).contains("\n2. "));
    }

    @Test
    public void signedOutScreensShowTheServersRefusal() {
        // Without signIn the requests carry no valid session, and each screen must show the
        // server's refusal as a toast.
        start(UserCouponsActivity.class, null);
        waitUntil(() -> "请先登录".equals(toast()));
        // Clearing recorded toasts makes each following wait match a new toast rather than the
        // previous screen's.
        ShadowToast.reset();
        start(UserFeverCurrenciesActivity.class, null);
        waitUntil(() -> "请先登录".equals(toast()));
        ShadowToast.reset();
        start(UserConsigneeAddressManageActivity.class, null);
        waitUntil(() -> "请先登录".equals(toast()));
    }

    @Test
    public void collectsAreListedPerTabAndARowLeavesWhenUncollectedInTheItem() throws Exception {
        signIn();
        for (String[] c : new String[][] {{"news", "a1"}, {"news", "a2"}, {"post", "bp1"}}) {
            // Collects go through the backend API rather than seeded rows, so each call must
            // report success or the setup itself is wrong.
            assertEquals("success", server.call("UserCollect", Backend.obj("userSSO", MyUser.myUserSSO, "collectType", c[0], "collectObjectId", c[1])).getString("status"));
        }
        UserCollectsActivity screen = start(UserCollectsActivity.class, null);
        PullToRefreshListView list = screen.findViewById(R.id.user$collects_ptrview);
        waitUntil(() -> rows(list) == 2);
        String title = server.row("articles", "articleId", "a2").getString("articleTitle");
        // Row 0 is a2, the later collect, so news collects are listed newest first.
        assertEquals(title, text(row(list, 0), R.id.wstx_user$collects$article_item_title));
        tap(screen.findViewById(R.id.user$collects_post_btn));
        waitUntil(() -> rows(list) == 1);
        assertEquals(server.row("bbsPosts", "postId", "bp1").getString("postTitle"), text(row(list, 0), R.id.wstx_user$collects$post_item_title));
        tap(screen.findViewById(R.id.user$collects_news_btn));
        waitUntil(() -> rows(list) == 2);

        ready();
        // The click position is the row index plus one, the same offset pick uses for this list.
        list.getRefreshableView().performItemClick(row(list, 0), 1, 0);
        Intent opened = nextStarted(screen);
        assertEquals("user$collects", opened.getStringExtra("sourcePage"));
        assertEquals("a2", opened.getStringExtra("articleId"));
        // news/GetArticleInfo is area 2's; until its branch is in, the article is read from the catalogue
        if (server.call("GetArticleInfo", new JSONObject()).optString("msg").startsWith("未知的请求")) {
            server.on("GetArticleInfo", req -> {
                JSONObject a = server.row("articles", "articleId", req.str("articleId"));
                return Backend.obj("articleTitle", a.getString("articleTitle"), "articleDigest", a.getString("articleDigest"),
                        "articleBody", a.getString("articleBody"), "articleAuthor", a.getString("articleAuthor"), "articleDate", a.getString("articleDate"),
                        "articleAddress", server.base(), "articleCategory", "news", "commentCount", "0", "isArticleLiked", false,
                        "isArticleCollected", server.call("GetUserCollectStatus", Backend.obj("userSSO", req.opt("userSSO"), "collectType", "news",
                                "collectObjectId", req.str("articleId"))).getJSONObject("result").getBoolean("isCollected"));
            });
        }
        NewsArticleActivity article = follow(opened);
        Object reader = field(article, "myNewsArticle");
        // The article's content map must be filled and its progress bar hidden before the menu is
        // used; both are read from fields of its myNewsArticle member.
        waitUntil(() -> !((Map<?, ?>) field(reader, "myContentDataMap")).isEmpty() && !((View) field(reader, "myProgressBar")).isShown());
        ready();
        article.btnMenu_click(null);
        // The menu is a PopupWindow, found as the application's latest popup; tapping collect on
        // an already collected article removes the collect.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.wstx_news$article_menu_collect_layout));
        waitUntil(() -> "取消收藏成功".equals(toast()));
        article.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        returnTo(screen, opened, article);
        // No wait follows returnTo, so the list must already have dropped a2 by then, leaving only
        // a1.
        assertEquals(1, rows(list));
        assertEquals(server.row("articles", "articleId", "a1").getString("articleTitle"), text(row(list, 0), R.id.wstx_user$collects$article_item_title));
    }

    @Test
    public void manageAddressesKeepsOneDefaultAndDeletes() throws Exception {
        signIn();
        // ca9 is added as not default beside the catalogue's ca1, which the assertions below show
        // to be the default.
        server.state("consigneeAddresses").add(Backend.obj("consigneeAddressId", "ca9", "userId", "u1", "consigneeName", "李四",
                "consigneePhone", "13900000000", "provinceId", "110000", "provinceName", "北京市", "cityId", "110100", "cityName", "北京市",
                "districtId", "110105", "districtName", "朝阳区", "addressInfo", "建国路1号", "isDefault", false));
        UserConsigneeAddressManageActivity screen = start(UserConsigneeAddressManageActivity.class, null);
        PullToRefreshListView list = screen.findViewById(R.id.user$consigneeaddress$manage_ptrview);
        waitUntil(() -> rows(list) == 2);
        // The address line joins province, city and district, then two spaces and the street: 北京市
        // + 北京市 + 朝阳区 + "  " + 建国路1号.
        assertEquals("北京市北京市朝阳区  建国路1号", text(row(list, 1), R.id.wstx_user$consigneeaddress$manage_item_address_txt));
        // Making row 1 the default must clear ca1's flag, both on screen and in the backend, so
        // exactly one default remains.
        tap(row(list, 1).findViewById(R.id.wstx_user$consigneeaddress$manage_item_check_img));
        waitUntil(() -> "默认地址设置成功".equals(toast()));
        assertEquals("设为默认", text(row(list, 0), R.id.wstx_user$consigneeaddress$manage_item_check_hint_txt));
        assertEquals("默认地址", text(row(list, 1), R.id.wstx_user$consigneeaddress$manage_item_check_hint_txt));
        assertFalse(address("ca1").getBoolean("isDefault"));
        assertTrue(address("ca9").getBoolean("isDefault"));

        tap(row(list, 0).findViewById(R.id.wstx_user$consigneeaddress$manage_item_delete_img));
        // Deletion asks for confirmation first; the positive button confirms it.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "收货地址删除成功".equals(toast()));
        assertEquals(1, rows(list));
        assertEquals("李四", text(row(list, 0), R.id.wstx_user$consigneeaddress$manage_item_consigneename_txt));
        assertEquals(1, server.state("consigneeAddresses").size());
    }

    @Test
    public void anAddressIsAddedThroughTheRegionPickers() throws Exception {
        signIn();
        UserConsigneeAddressManageActivity manage = start(UserConsigneeAddressManageActivity.class, null);
        PullToRefreshListView list = manage.findViewById(R.id.user$consigneeaddress$manage_ptrview);
        // The catalogue gives this user one address to start with.
        waitUntil(() -> rows(list) == 1);
        tapText(manage, "添加");
        Intent formIntent = nextStarted(manage);
        UserConsigneeAddressAddOrUpdateActivity form = follow(formIntent);
        assertEquals("新增收货地址", text(form, R.id.user$consigneeaddress$addorupdate_title_txt));
        type(form, R.id.user$consigneeaddress$addorupdate_consigneename_etxt, "王五");
        type(form, R.id.user$consigneeaddress$addorupdate_consigneephone_etxt, "13700000000");

        tap(form.findViewById(R.id.user$consigneeaddress$addorupdate_admindivisions_etxt));
        Intent provincesIntent = nextStarted(form);
        MyAdminDivisionsProvincesActivity provinces = follow(provincesIntent);
        // Each pick waits for the picker's expected row count (3 provinces, 2 cities, 2 districts)
        // before tapping, so a wrong catalogue fails the test there.
        Intent citiesIntent = pick(provinces, R.id.my$admindivisions$provinces_ptrview, "广东省", 3);
        MyAdminDivisionsCitiesActivity cities = follow(citiesIntent);
        assertEquals("广东省", text(cities, R.id.my$admindivisions$cities_title_txt));
        Intent districtsIntent = pick(cities, R.id.my$admindivisions$cities_ptrview, "深圳市", 2);
        MyAdminDivisionsDistrictsActivity districts = follow(districtsIntent);
        pick(districts, R.id.my$admindivisions$districts_ptrview, "南山区", 2);
        // Results are handed back innermost first, so each picker passes the chosen region outward
        // until the form shows "广东省深圳市南山区".
        returnTo(cities, districtsIntent, districts);
        returnTo(provinces, citiesIntent, cities);
        returnTo(form, provincesIntent, provinces);
        assertEquals("广东省深圳市南山区", text(form, R.id.user$consigneeaddress$addorupdate_admindivisions_etxt));

        type(form, R.id.user$consigneeaddress$addorupdate_address_etxt, "科技园1号");
        tap(form.findViewById(R.id.user$consigneeaddress$addorupdate_checkbox));
        tapText(form, "保存");
        waitUntil(form::isFinishing);
        assertEquals("新增收货地址成功", toast());
        returnTo(manage, formIntent, form);
        waitUntil(() -> rows(list) == 2);
        assertEquals("默认地址", text(row(list, 1), R.id.wstx_user$consigneeaddress$manage_item_check_hint_txt));
        assertEquals("设为默认", text(row(list, 0), R.id.wstx_user$consigneeaddress$manage_item_check_hint_txt));
        // Index 1 is the newly appended row; keeping this reference lets the last assertion see
        // that editing changes the same object in the backend.
        JSONObject added = server.state("consigneeAddresses").get(1);
        assertEquals("440305", added.getString("districtId"));
        assertEquals("科技园1号", added.getString("addressInfo"));

        ready();
        // Row index 1 means position 2, after the one-row offset.
        list.getRefreshableView().performItemClick(row(list, 1), 2, 1);
        Intent editIntent = nextStarted(manage);
        UserConsigneeAddressAddOrUpdateActivity edit = follow(editIntent);
        assertEquals("编辑收货地址", text(edit, R.id.user$consigneeaddress$addorupdate_title_txt));
        // The edit form is prefilled from the row it was opened from.
        assertEquals("王五", text(edit, R.id.user$consigneeaddress$addorupdate_consigneename_etxt));
        type(edit, R.id.user$consigneeaddress$addorupdate_address_etxt, "科技园2号");
        tapText(edit, "保存");
        waitUntil(edit::isFinishing);
        assertEquals("编辑收货地址成功", toast());
        returnTo(manage, editIntent, edit);
        waitUntil(() -> rows(list) == 2);
        assertEquals("广东省深圳市南山区  科技园2号", text(row(list, 1), R.id.wstx_user$consigneeaddress$manage_item_address_txt));
        assertEquals("科技园2号", added.getString("addressInfo"));
    }

    @Test
    public void theAddressFormChecksItsFieldsAndShowsTheServersError() throws Exception {
        signIn();
        // The form is opened as the manage screen would open ca1, so it starts in edit mode with
        // ca1's values.
        UserConsigneeAddressAddOrUpdateActivity form = start(UserConsigneeAddressAddOrUpdateActivity.class, addressIntent(address("ca1")));
        assertEquals("编辑收货地址", text(form, R.id.user$consigneeaddress$addorupdate_title_txt));
        // A null message means the value is valid, and the test types it without saving. The name
        // is made valid before the phone cases, and the phone before the blank address, so that
        // each expected message is the one that can appear.
        String[][] cases = {{"consigneename", "", "收货人不能为空"}, {"consigneename", "张三", null},
                {"consigneephone", "", "手机号码不能为空"}, {"consigneephone", "12345", "手机号码格式错误"}, {"consigneephone", "13800000000", null},
                {"address", " ", "详细地址不能为空"}};
        for (String[] c : cases) {
            // The field id is resolved from its name, for example
            // "user$consigneeaddress$addorupdate_" + "consigneephone" + "_etxt".
            type(form, form.getResources().getIdentifier("user$consigneeaddress$addorupdate_" + c[0] + "_etxt", "id", form.getPackageName()), c[1]);
            if (c[2] == null) continue;
            tapText(form, "保存");
            assertEquals(c[2], toast());
        }
        // unchanged: closes with no result
        type(form, R.id.user$consigneeaddress$addorupdate_address_etxt, "天河路88号");
        tapText(form, "保存");
        assertTrue(form.isFinishing());
        // The test only checks that the result is not 200.
        assertNotEquals(200, shadowOf(form).getResultCode());

        // the address went away meanwhile: the server's error shows and the form stays open
        UserConsigneeAddressAddOrUpdateActivity stale = start(UserConsigneeAddressAddOrUpdateActivity.class, addressIntent(address("ca1")));
        // Clearing the backend list after the form has opened makes the save target an address
        // that no longer exists.
        server.state("consigneeAddresses").clear();
        type(stale, R.id.user$consigneeaddress$addorupdate_address_etxt, "天河路99号");
        tapText(stale, "保存");
        waitUntil(() -> "收货地址不存在".equals(toast()));
        assertFalse(stale.isFinishing());
        // After the error the progress bar must be hidden again, so the form can be used once
        // more.
        assertEquals(View.GONE, stale.findViewById(R.id.user$consigneeaddress$addorupdate_progressbar).getVisibility());
    }

    // ---- helpers

    private UserFeverCurrenciesActivity openFeverCurrencies() {
        UserFeverCurrenciesActivity screen = start(UserFeverCurrenciesActivity.class, null);
        // The main layout becoming visible marks the end of the load, so callers read the count
        // and button text without waiting.
        waitUntil(() -> screen.findViewById(R.id.user$fevercurrencies_main_layout).getVisibility() == View.VISIBLE);
        return screen;
    }

    private JSONObject address(String id) throws Exception {
        // The object returned is the backend's own row, so later reads see changes the screens
        // make; an unknown id fails with the id as the message.
        for (JSONObject a : server.state("consigneeAddresses")) if (a.getString("consigneeAddressId").equals(id)) return a;
        throw new AssertionError(id);
    }

    // The intent with which the manage screen opens a row in the form.
    private static Intent addressIntent(JSONObject a) throws Exception {
        Map<String, Object> map = new HashMap<>();
        // The address id goes under "id", not under its backend field name.
        map.put("id", a.getString("consigneeAddressId"));
        for (String f : new String[] {"consigneeName", "consigneePhone", "provinceId", "provinceName", "cityId", "cityName", "districtId", "districtName", "addressInfo"}) {
            map.put(f, a.getString(f));
        }
        // isDefault is put as a boolean, while the other fields are read with getString.
        map.put("isDefault", a.getBoolean("isDefault"));
        SerializableMap sMap = new SerializableMap();
        sMap.SetMap(map);
        // The map travels wrapped in a SerializableMap under the "sMap" extra.
        return new Intent().putExtra("sMap", sMap);
    }

    // Waits for a picker's list, taps the named row and returns what that starts.
    private static Intent pick(Activity picker, int listId, String name, int count) {
        PullToRefreshListView list = picker.findViewById(listId);
        // count is the exact number of rows the picker must show before a row is chosen.
        waitUntil(() -> rows(list) == count);
        for (int i = 0; i < count; i++) {
            if (text(row(list, i), R.id.wstx_my$admindivisions_item_name_txt).equals(name)) {
                // As in the tests above, the click position is the row index plus one.
                list.getRefreshableView().performItemClick(row(list, i), i + 1, i);
                // Robolectric removes the intent it returns here from the picker's queue of
                // started activities. The district picker's returned intent is not used by the
                // caller.
                return shadowOf(picker).getNextStartedActivity();
            }
        }
        // A name missing from the loaded rows fails the test with that name.
        throw new AssertionError(name);
    }
}
