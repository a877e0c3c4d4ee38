/*
 * Robolectric tests for the commodity page and the screens it leads to, run against a test backend
 * reached through `server`. Each test starts an activity with an intent and waits for its
 * asynchronous loads with `waitUntil`. It then taps views or calls WebView and
 * JavaScript-interface hooks by hand, and checks view text, the intents the page starts, toasts,
 * the local cart from `MyStore`, and backend state. The session is the static one in `MyUser`, so
 * session-bound steps come after `signIn()` and read whatever session it left.
 */
package com.talrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.talrilia.backend.Backend;
import com.talrilia.functions.MyJavaScriptInterface;
import com.talrilia.functions.SerializableMap;
import com.talrilia.store.MyStore;
import com.talrilia.user.MyUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

// Area 4, the commodity page and what hangs off it: follows, the cart, buying, the followed list,
// coupons, the topic pages and the QR scanner.
public class StoreCommodityTest extends ScreenTest {

    /**
     * Starts the page for commodity `id` and waits until the head-bar name has no full-width
     * colon. The placeholder form carries one ("商品名称：加载失败" in the failure test), so the wait ends
     * once the real name is shown. It then settles for 50 before returning.
     */
    private StoreCommodityActivity open(String id) {
        StoreCommodityActivity page = start(StoreCommodityActivity.class, new Intent().putExtra("id", id));
        waitUntil(() -> !text(page, R.id.wstx_store$commodity_main_headbar_name_txt).contains("："));
        settle(50);
        return page;
    }

    /**
     * Asks the backend rather than the page, so the follow state is checked where the page's taps
     * store it. Throws if the reply has no `result.isAttention`.
     */
    private boolean followed(String id) throws Exception {
        return call("GetUserCommodityAttentionStatus", id).getJSONObject("result").getBoolean("isAttention");
    }

    /**
     * `MyUser.myUserStoreSession` is read at call time, so a call made before `signIn()` carries
     * the signed-out session.
     */
    private JSONObject call(String action, String commodityId) {
        return server.call(action, Backend.obj("userStoreSession", MyUser.myUserStoreSession, "commodityId", commodityId));
    }

    /**
     * Returns the most recent URL handed to the WebView, including `javascript:` URLs, which later
     * tests use to see script calls the page made.
     */
    private static String lastUrl(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Checks the loaded texts, the comment and prompt lists, and the details WebView URL built
     * from the backend base and the commodity id.
     */
    @Test
    public void commodityPageShowsTheCommodityAndOpensItsLinks() throws Exception {
        StoreCommodityActivity page = open("c1");
        assertEquals("星河 K87 机械键盘 红轴", text(page, R.id.wstx_store$commodity_main_headbar_name_txt));
        assertEquals("￥299.00", text(page, R.id.wstx_store$commodity_main_headbar_price_txt));
        assertEquals("红轴", text(page, R.id.wstx_store$commodity_main_specification_content_txt));
        assertEquals("100%", text(page, R.id.wstx_store$commodity_main_commentinfo_overallrate_txt));
        assertEquals("好评（1条）", text(page, R.id.wstx_store$commodity_main_commentinfo_extrainfo_txt));
        ViewGroup comments = page.findViewById(R.id.wstx_store$commodity_main_commentinfo_content_layout);
        assertEquals("阿强", text(comments.getChildAt(0), R.id.wstx_store$commodity_main_commentinfo_item_commentername_txt));
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.wstx_store$commodity_main_prompts_content_layout)).getChildCount());
        assertEquals(server.base() + "/web/commodity_details?commodityId=c1", lastUrl(page.findViewById(R.id.wstx_store$commodity_main_details_webview)));

        // recommendations: the same classification first, then the next batch
        View slot = page.findViewById(R.id.wstx_store$commodity_main_recommends_item1_layout);
        // Each recommendation slot's tag holds the commodity id it shows, so the batch change is
        // observed through the tag going from c4 to c7.
        assertEquals("c4", slot.getTag());
        tapText(page, "换一批");
        waitUntil(() -> "c7".equals(slot.getTag()));
        assertEquals("￥459.00", text(slot, R.id.wstx_store$commodity_main_recommends_item_price_txt));
        tap(slot);
        assertEquals("c7", nextStarted(page).getStringExtra("id"));

        // the gallery, a promotion link and all comments
        ViewPager imgs = page.findViewById(R.id.wstx_store$commodity_main_headbar_imgs_viewpager);
        assertEquals(2, imgs.getAdapter().getCount());
        // Tapping the first image opens the gallery at position 0, with every gallery image (two
        // here) passed inside the `sMap` extra's "imgs" list.
        tap(imgs.getChildAt(0));
        Intent gallery = nextStarted(page);
        assertEquals(MyGalleryActivity.class.getName(), started(gallery));
        assertEquals(0, gallery.getIntExtra("viewPosition", -1));
        assertEquals(2, ((List<?>) ((SerializableMap) gallery.getSerializableExtra("sMap")).GetMap().get("imgs")).size());
        tap(((ViewGroup) page.findViewById(R.id.wstx_store$commodity_main_salespromotioninfos_content_layout)).getChildAt(0));
        Intent browser = nextStarted(page);
        assertEquals(MyBrowserActivity.class.getName(), started(browser));
        assertEquals(server.base() + "/web/topic_sale", browser.getStringExtra("webUrl"));
        tapText(page, "查看全部 >");
        Intent all = nextStarted(page);
        assertEquals(StoreCommodityCommentsActivity.class.getName(), started(all));
        assertEquals("c1", all.getStringExtra("id"));
    }

    @Test
    public void theSpecificationMenuAddsToTheCartAndSwitchesToAnotherSpecification() throws Exception {
        signIn();
        StoreCommodityActivity page = open("c1");
        // The specification row opens a menu whose three specification entries fill in
        // asynchronously, hence the wait on the child count.
        tap(page, R.id.wstx_store$commodity_main_specification_layout);
        ready();
        settle(400);
        ViewGroup specs = page.findViewById(R.id.wstx_store$commodity_menu_specifications_layout);
        waitUntil(() -> specs.getChildCount() == 3);
        assertEquals("￥299.00", text(page, R.id.wstx_store$commodity_menu_commodity_price_txt));
        tap(page, R.id.wstx_store$commodity_menu_addtocart_btn);
        assertEquals("加入购物车成功", toast());
        // One add puts a single cart line with count "1"; the cart is read from local storage
        // through `MyStore`, not from the backend.
        assertEquals("1", new MyStore().CartData(page).getJSONObject(0).getString("commodityCount"));
        // Each specification entry is tagged with its commodity id. Tapping another one opens that
        // commodity's page and finishes this one, rather than updating in place.
        TextView other = specs.findViewWithTag("c2");
        assertEquals("青轴", other.getText().toString());
        tap(other);
        assertEquals("c2", nextStarted(page).getStringExtra("id"));
        assertTrue(page.isFinishing());
    }

    /**
     * The first tap has no QQ package and only toasts. Registering a package named
     * `com.tencent.mobileqq` with the shadow package manager is enough for the second tap to load
     * the asset page.
     */
    @Test
    public void customerServiceNeedsQQAndThenCallsThePageFromTheAssets() throws Exception {
        StoreCommodityActivity page = open("c1");
        tapText(page, "客服");
        assertEquals("请先安装手机QQ客户端", toast());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(page.getPackageManager()).installPackage(qq);
        tapText(page, "客服");
        WebView web = page.findViewById(R.id.wstx_store$commodity_main_customservices_webview);
        assertEquals("file:///android_asset/customservices/customservices.html", lastUrl(web));
        // Robolectric's WebView runs no page, so `onPageFinished` is called by hand; after 600 of
        // settling the page has loaded `javascript:Call()`.
        shadowOf(web).getWebViewClient().onPageFinished(web, lastUrl(web));
        settle(600);
        assertEquals("javascript:Call()", lastUrl(web));
        String html = new String(page.getAssets().open("customservices/customservices.html").readAllBytes(), StandardCharsets.UTF_8);
        // Takes the link from the asset HTML itself: from "mqqwpa:" up to the next double quote.
        // The client must claim that URL (return true) and start an activity whose data is exactly
        // that link.
        String link = html.substring(html.indexOf("mqqwpa:"), html.indexOf('"', html.indexOf("mqqwpa:")));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, nextStarted(page).getDataString());
    }

    @Test
    public void followNeedsLoginAndThenFlipsOnTheServer() throws Exception {
        // Signed out, the follow button starts login for a result. The follow is then made
        // straight on the backend, and the result code 200 delivered to the page makes it reload
        // the state and show the followed icon.
        StoreCommodityActivity page = open("c1");
        tap(page, R.id.wstx_store$commodity_main_bottombar_attention_btn);
        Intent login = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(UserLoginActivity.class.getName(), started(login));
        // signed in (and followed before, elsewhere): the login's result brings the state
        signIn();
        call("UserCommodityAttention", "c1");
        shadowOf(page).receiveResult(login, 200, null);
        ImageView icon = page.findViewById(R.id.wstx_store$commodity_main_bottombar_attention_btn);
        waitUntil(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.wstx_store_commodity_attention);
        // Each tap flips the state on the backend: the first unfollows, the second follows again,
        // and each toast is awaited before the state is read.
        tap(icon);
        waitUntil(() -> "取消关注成功".equals(toast()));
        assertFalse(followed("c1"));
        tap(icon);
        waitUntil(() -> "关注成功".equals(toast()));
        assertTrue(followed("c1"));
        // unfollowing what is not followed is refused
        assertEquals("未关注该商品", call("UserCommodityUnAttention", "c2").getString("msg"));
    }

    /**
     * Signed out, both buttons only start login and the cart stays empty. After `signIn()` the
     * page is opened again, so the new page sees the session.
     */
    @Test
    public void addToCartAndBuyNowNeedLoginAndAValidCommodity() throws Exception {
        StoreCommodityActivity page = open("c1");
        tap(page, R.id.wstx_store$commodity_main_bottombar_addtocart_btn);
        assertEquals(UserLoginActivity.class.getName(), started(nextStarted(page)));
        tap(page, R.id.wstx_store$commodity_main_bottombar_buynow_btn);
        assertEquals(UserLoginActivity.class.getName(), started(nextStarted(page)));
        assertEquals(0, new MyStore().CartData(page).length());

        signIn();
        page = open("c1");
        tap(page, R.id.wstx_store$commodity_main_bottombar_addtocart_btn);
        assertEquals("加入购物车成功", toast());
        assertEquals("c1", new MyStore().CartData(page).getJSONObject(0).getString("commodityId"));
        tap(page, R.id.wstx_store$commodity_main_bottombar_buynow_btn);
        Intent settle = nextStarted(page);
        assertEquals(StoreSettlementActivity.class.getName(), started(settle));
        // Buying now starts settlement with a JSON list naming the commodity and a count of "1",
        // as a string.
        assertEquals("[{\"commodityId\":\"c1\",\"commodityCount\":\"1\"}]", settle.getStringExtra("commodities"));

        // an invalid commodity can't be bought
        StoreCommodityActivity gone = open("c6");
        assertEquals(View.VISIBLE, gone.findViewById(R.id.wstx_store$commodity_main_bottombar_nocommodity_btn).getVisibility());
        assertEquals(View.GONE, gone.findViewById(R.id.wstx_store$commodity_main_bottombar_control_layout).getVisibility());
        gone.findViewById(R.id.wstx_store$commodity_main_bottombar_addtocart_btn).performClick();
        assertEquals(1, new MyStore().CartData(gone).length());
    }

    /**
     * For an id the backend doesn't know, the error dialog's title carries the backend's message
     * after "发生错误：". The name keeps the failure placeholder and the refresh button is shown.
     */
    @Test
    public void anUnknownCommodityShowsTheServersErrorAndCanBeRetried() throws Exception {
        StoreCommodityActivity page = start(StoreCommodityActivity.class, new Intent().putExtra("id", "c99"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发生错误：未找到：c99", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("商品名称：加载失败", text(page, R.id.wstx_store$commodity_main_headbar_name_txt));
        assertEquals(View.VISIBLE, page.findViewById(R.id.wstx_store$commodity_main_refresh_btn).getVisibility());
    }

    /**
     * Both commodities are followed on the backend before the list opens. Row 0 is the invalid c6:
     * no price and a visible delete icon. Row 1 is c1, whose delete icon is gone.
     */
    @Test
    public void followedCommoditiesListAddsToTheCartAndRemovesAnInvalidOne() throws Exception {
        signIn();
        call("UserCommodityAttention", "c1");
        call("UserCommodityAttention", "c6");
        StoreAttentionActivity list = start(StoreAttentionActivity.class, null);
        PullToRefreshAdapterViewBase<?> ptr = list.findViewById(R.id.store$attention_ptrview);
        waitUntil(() -> adapter(ptr).getCount() == 2);
        View invalid = row(ptr, 0);
        View valid = row(ptr, 1);
        assertEquals("暂无报价", text(invalid, R.id.wstx_store$attention_item_commodity_price_txt));
        assertEquals("￥299.00", text(valid, R.id.wstx_store$attention_item_commodity_price_txt));
        assertEquals(View.GONE, valid.findViewById(R.id.wstx_store$attention_item_delete_img).getVisibility());
        tap(valid.findViewById(R.id.wstx_store$attention_item_cart_img));
        assertEquals("c1", new MyStore().CartData(list).getJSONObject(0).getString("commodityId"));
        // Deleting asks for confirmation; the positive button removes the follow on the backend
        // and drops the row, leaving one entry.
        tap(invalid.findViewById(R.id.wstx_store$attention_item_delete_img));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "移除关注成功".equals(toast()));
        assertEquals(1, adapter(ptr).getCount());
        assertFalse(followed("c6"));
        ready();
        ((android.widget.AdapterView<?>) ptr.getRefreshableView()).performItemClick(null, 1, 1);
        assertEquals("c1", nextStarted(list).getStringExtra("id"));
    }

    /**
     * The first page holds 10 coupons. A claim while signed out only starts login. After
     * `signIn()` the same click claims it, and the backend records exactly one received coupon.
     */
    @Test
    public void couponsAreClaimedOnceWhenSignedInAndShowTheirNotes() throws Exception {
        StoreCouponsActivity list = start(StoreCouponsActivity.class, null);
        PullToRefreshAdapterViewBase<?> ptr = list.findViewById(R.id.store$coupons_ptrview);
        android.widget.AdapterView<?> rows = ptr.getRefreshableView();
        waitUntil(() -> adapter(ptr).getCount() == 10);
        ready();
        rows.performItemClick(null, 1, 1);
        assertEquals(UserLoginActivity.class.getName(), started(nextStarted(list)));

        signIn();
        ready();
        rows.performItemClick(null, 1, 1);
        waitUntil(() -> "领取成功".equals(toast()));
        assertEquals(1, server.state("receivedCoupons").size());
        assertEquals(R.drawable.wstx_public_coupons_stamp_received, stamp(ptr, 0));
        assertEquals(R.drawable.wstx_public_coupons_stamp_default, stamp(ptr, 1));
        // the next page: one out of date, one all taken
        pull(ptr, true);
        assertEquals(12, adapter(ptr).getCount());
        assertEquals(R.drawable.wstx_public_coupons_stamp_unvalid, stamp(ptr, 10));
        assertEquals(R.drawable.wstx_public_coupons_stamp_locked, stamp(ptr, 11));
        // a fresh list knows what this user holds
        StoreCouponsActivity again = start(StoreCouponsActivity.class, null);
        PullToRefreshAdapterViewBase<?> ptr2 = again.findViewById(R.id.store$coupons_ptrview);
        waitUntil(() -> adapter(ptr2).getCount() == 10);
        assertEquals(R.drawable.wstx_public_coupons_stamp_received, stamp(ptr2, 0));

        // The notes panel opens with its title and numbered text and is hidden again by "我知道了".
        tapText(again, "说明");
        assertEquals(View.VISIBLE, again.findViewById(R.id.wstx_public$coupons$illustrate_layout).getVisibility());
        assertEquals("领券说明", text(again, R.id.wstx_public$coupons$illustrate_title_txt));
        assertTrue(text(again, R.id.wstx_public$coupons$illustrate_content_txt).contains("中查看。\n2."));
        tapText(again, "我知道了");
        assertEquals(View.GONE, again.findViewById(R.id.wstx_public$coupons$illustrate_layout).getVisibility());
    }

    /**
     * Returns the resource id the row's stamp drawable was made from, so each coupon state is told
     * apart by its stamp image.
     */
    private static int stamp(PullToRefreshAdapterViewBase<?> ptr, int i) {
        View row = row(ptr, i);
        return shadowOf(((ImageView) row.findViewById(R.id.wstx_public$coupons$item_stamp_img)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the topic page's HTML straight from the backend first, to confirm it calls
     * `AppFunctions.ReceiveCoupon` and defines the `ReceiveCouponFinished` callback the app
     * answers through.
     */
    @Test
    public void topicPageOpensCommoditiesAndClaimsCouponsForThePage() throws Exception {
        String url = server.base() + "/web/topic_coupon";
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("AppFunctions.ReceiveCoupon('cp1')") && html.contains("function ReceiveCouponFinished"));
        }
        StoreTopicWebViewActivity page = start(StoreTopicWebViewActivity.class, new Intent().putExtra("webTitle", "领券中心").putExtra("webUrl", url));
        WebView web = page.findViewById(R.id.store$topic$webview_webview);
        assertEquals(url, lastUrl(web));
        assertEquals("领券中心", text(page, R.id.store$topic$webview_title));
        // The interface object the activity registered as "AppFunctions" is called directly, as
        // the page's script would.
        MyJavaScriptInterface js = (MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("AppFunctions");
        shadowOf(web).getWebViewClient().onPageFinished(web, url);

        // signed out, a claim asks for login
        ready();
        js.ReceiveCoupon("cp1");
        assertEquals(UserLoginActivity.class.getName(), started(nextStarted(page)));

        signIn();
        // Each pair is a coupon id and the status the app passes back. The first claim of cp1
        // succeeds, the repeat is refused as already received, and cp12 and cp11 give the locked
        // and invalid statuses. Only one claim is stored on the backend.
        String[][] claims = {{"cp1", "success"}, {"cp1", "err$received"}, {"cp12", "err$locked"}, {"cp11", "err$unvalid"}};
        for (String[] claim : claims) {
            ready();
            js.ReceiveCoupon(claim[0]);
            // Each answer is observed as a `javascript:ReceiveCouponFinished("id", "status")` load
            // in the WebView.
            String expected = "javascript:ReceiveCouponFinished(\"" + claim[0] + "\", \"" + claim[1] + "\")";
            waitUntil(() -> expected.equals(lastUrl(web)));
        }
        assertEquals(1, server.state("receivedCoupons").size());
        ready();
        js.GoToCommodityPage("c8");
        Intent next = nextStarted(page);
        assertEquals(StoreCommodityActivity.class.getName(), started(next));
        assertEquals("c8", next.getStringExtra("id"));
    }

    /**
     * Native graphics mode is needed so the bitmap's `setPixel` and PNG compression produce a real
     * image.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrScannerShowsTheDecodedTextAndCloses() throws Exception {
        File png = File.createTempFile("qrcode", ".png");
        png.deleteOnExit();
        // Draws the encoded 240×240 QR matrix pixel by pixel, black for set modules and white
        // otherwise, and saves it as a PNG file.
        BitMatrix m = new QRCodeWriter().encode("https://example.com/store/c1", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap image = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) for (int y = 0; y < 240; y++) image.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Passes the PNG's path through the `qrcode.camera.image` system property; the finally
        // block clears it so no later test sees it.
        System.setProperty("qrcode.camera.image", png.getPath());
        // the device's player: under Robolectric a data source needs media info to play
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        try {
            MyQRCodeActivity scan = start(MyQRCodeActivity.class, null);
            SurfaceView surface = scan.findViewById(R.id.my$qrcode_surfaceview);
            SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            // The fake surface never reports creation by itself, so each registered callback gets
            // `surfaceCreated`. The scanner then decodes, toasts the text and finishes.
            for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
            waitUntil(scan::isFinishing);
            assertEquals("https://example.com/store/c1", toast());
        } finally {
            System.clearProperty("qrcode.camera.image");
        }
    }
}
