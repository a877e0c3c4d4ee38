/*
 * Drives the store's browsing screens under Robolectric against the local backend: the store home,
 * search and its history, the classifications, the commodity list with its sorting, filters,
 * paging and grid mode, and the comments of one commodity. Most checks read rows the way the list
 * adapters build them, through the inherited adapter, row and texts helpers. They then tap with
 * tap or tapText and read the Intent the screen starts with nextStarted. Hot keywords and
 * classifications reach the local store only through startUp, so the tests that need them call it
 * before they open a screen. Paging is driven with pull, which calls the pull-to-refresh listener
 * directly and waits for the refresh to end.
 */
package com.talrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.talrilia.functions.MySearchKeyword;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

// Area 4, store browsing: the store home, search, classifications, the commodity list and its
// filters, and the commodity comments.
public class StoreBrowsingTest extends ScreenTest {

    // ---- helpers

    // Runs the app's start-up, which stores the hot keywords and the classifications.
    private static void startUp() {
        // Waiting until the app home starts its next screen is what tells the test that start-up
        // has finished storing its data.
        nextStarted(Robolectric.buildActivity(AppHomeActivity.class).setup().get());
    }

    private static Intent filterIntent(String type, String value) {
        // The type extra picks how the list is filtered, as in ByKeyword or ByClassificationId,
        // and value carries the keyword or the id; the search screen's own intents carry the same
        // two extras.
        return new Intent().putExtra("type", type).putExtra("value", value);
    }

    // ---- jobs

    @Test
    public void storeHomeShowsTopicsControlBarAndHotSalesInPages() throws Exception {
        // The intent carries only the name of the screen that opened the store home.
        StoreHomeActivity home = start(StoreHomeActivity.class, new Intent().putExtra("sourceActivityName", "NewsHomeActivity"));
        PullToRefreshAdapterViewBase<?> ptr = home.findViewById(R.id.store$home_ptrview);
        // topic, control bar and hot-sales head, then the 7 hot sales two by two, best sellers first
        waitUntil(() -> adapter(ptr).getCount() == 7);
        // Rows 0 to 2 are the topic, the control bar and the hot-sales head, so row 3 is the first
        // pair. Seven hot sales make four pairs in rows 3 to 6, giving the seven rows counted
        // above.
        View firstRow = row(ptr, 3);
        assertEquals("雷霆 M6 游戏鼠标 黑色", text(firstRow, R.id.wstx_store$home$hotsales_item_left_name));
        assertEquals("459.00", text(firstRow, R.id.wstx_store$home$hotsales_item_right_price));
        View lastRow = row(ptr, 6);
        // The seventh hot sale sits alone on the left of the last row, so that row's right side
        // shows its blank view instead of a commodity.
        assertEquals(View.VISIBLE, lastRow.findViewById(R.id.wstx_store$home$hotsales_item_right_blank_view).getVisibility());
        // The server has no further hot sales, so the pull shows a toast and adds no rows.
        pull(ptr, true);
        assertEquals("暂无新热卖商品", toast());
        assertEquals(7, adapter(ptr).getCount());

        // the topics: a commodity one opens the commodity, a web one the topic page
        ViewPager pager = row(ptr, 0).findViewById(R.id.wstx_public$topic_viewpager);
        waitUntil(() -> pager.getAdapter().getCount() == 4);
        // Running the clock on lets the pager lay out its pages before they are tapped.
        settle(100);
        // The first topic is a commodity topic and opens the commodity with id c1.
        tap(pager.getChildAt(0));
        assertEquals("c1", nextStarted(home).getStringExtra("id"));
        // The page is switched without animation so that child 1 is in place when it is tapped.
        pager.setCurrentItem(1, false);
        tap(pager.getChildAt(1));
        Intent topic = nextStarted(home);
        assertEquals(StoreTopicWebViewActivity.class.getName(), started(topic));
        // The topic's web address is built from the server's base address plus the topic path.
        assertEquals(server.base() + "/web/topic_sale", topic.getStringExtra("webUrl"));

        // a hot sale opens its commodity; "more" opens the hot-sales list
        tap(firstRow.findViewById(R.id.wstx_store$home$hotsales_item_left_commodity_layout));
        // The left item of the first pair is the best seller, c8.
        assertEquals("c8", nextStarted(home).getStringExtra("id"));
        View head = row(ptr, 2);
        tap(head.findViewById(R.id.wstx_store$home$hotsales_head_more_layout));
        Intent more = nextStarted(home);
        // The "more" link opens the filter list with the hot-sales value instead of a keyword or a
        // classification id.
        assertEquals("热卖", more.getStringExtra("value"));
    }

    @Test
    public void controlBarAndHeadBarShortcutsAskForLoginExceptCoupons() throws Exception {
        StoreHomeActivity home = start(StoreHomeActivity.class, null);
        // The control bar row is built fresh from adapter position 1 with a null parent; it is not
        // on screen, but its click listeners are attached and can be tapped.
        View bar = adapter((PullToRefreshAdapterViewBase<?>) home.findViewById(R.id.store$home_ptrview)).getView(1, null, null);
        int[] gated = {R.id.wstx_store$home_controlbar_cart_layout, R.id.wstx_store$home_controlbar_logistics_layout,
                R.id.wstx_store$home_controlbar_store_layout};
        // With no one signed in, each of these three shortcuts starts the login screen instead of
        // its own screen.
        for (int id : gated) {
            tap(bar.findViewById(id));
            assertEquals(UserLoginActivity.class.getName(), started(nextStarted(home)));
        }
        tap(bar.findViewById(R.id.wstx_store$home_controlbar_coupons_layout));
        assertEquals(StoreCouponsActivity.class.getName(), started(nextStarted(home)));
        // The bar was built before signIn, yet the taps below reach the real screens, so the login
        // check happens at tap time and reads the session statics.
        signIn();
        tap(bar.findViewById(R.id.wstx_store$home_controlbar_cart_layout));
        assertEquals(StoreCartActivity.class.getName(), started(nextStarted(home)));
        tap(bar.findViewById(R.id.wstx_store$home_controlbar_logistics_layout));
        assertEquals(UserOrdersShippedActivity.class.getName(), started(nextStarted(home)));
        tap(bar.findViewById(R.id.wstx_store$home_controlbar_store_layout));
        assertEquals(UserStoreActivity.class.getName(), started(nextStarted(home)));
        // the head bar: search, the QR scanner and the classifications
        tap(home, R.id.wstx_store$home$headbar_search_txt);
        assertEquals(StoreSearchActivity.class.getName(), started(nextStarted(home)));
        // These two shortcuts are found by the words they show rather than by id.
        tapText(home, "扫一扫");
        assertEquals(MyQRCodeActivity.class.getName(), started(nextStarted(home)));
        tapText(home, "分类");
        assertEquals(StoreCommoditiesClassificationsActivity.class.getName(), started(nextStarted(home)));
    }

    @Test
    public void searchSavesTheKeywordAndOpensTheListAndClearsItsHistory() throws Exception {
        startUp();
        StoreSearchActivity search = start(StoreSearchActivity.class, null);
        LinearLayout hot = search.findViewById(R.id.store$search_hotkeyword_content_layout);
        // The hot keyword layout shows the five keywords that start-up stored for the store.
        assertEquals(5, hot.getChildCount());
        tap(hot.getChildAt(0));
        Intent next = nextStarted(search);
        assertEquals(StoreCommoditiesFilterActivity.class.getName(), started(next));
        assertEquals("ByKeyword", next.getStringExtra("type"));
        assertEquals("机械键盘", next.getStringExtra("value"));
        // Starting a search also finishes the search screen.
        assertTrue(search.isFinishing());

        // typed, then from the history; an empty box searches the hint
        search = start(StoreSearchActivity.class, null);
        ((EditText) search.findViewById(R.id.store$search_search_etxt)).setText("耳机");
        tapText(search, "搜索");
        // A typed keyword is sent as it is, and it is saved to the history.
        assertEquals("耳机", nextStarted(search).getStringExtra("value"));
        search = start(StoreSearchActivity.class, null);
        LinearLayout history = search.findViewById(R.id.store$search_history_content_layout);
        // The history lists the newest search first: the typed keyword comes before the hot
        // keyword searched earlier.
        assertEquals(List.of("耳机", "机械键盘"), List.of(text(history.getChildAt(0), R.id.wstx_search_history_item_content_txt),
                text(history.getChildAt(1), R.id.wstx_search_history_item_content_txt)));
        tap(history.getChildAt(1));
        assertEquals("机械键盘", nextStarted(search).getStringExtra("value"));
        search = start(StoreSearchActivity.class, null);
        // With the box left empty, the search sends the hint, which the hint test below shows to
        // be a hot keyword.
        String hint = ((EditText) search.findViewById(R.id.store$search_search_etxt)).getHint().toString();
        tapText(search, "搜索");
        assertEquals(hint, nextStarted(search).getStringExtra("value"));

        search = start(StoreSearchActivity.class, null);
        tapText(search, "清空");
        // The positive button of the confirm dialog clears the stored store history, and the
        // history layout is then hidden.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(new MySearchKeyword().KeywordList(search, "store", "").isEmpty());
        assertEquals(View.GONE, search.findViewById(R.id.store$search_history_layout).getVisibility());
    }

    @Test
    public void theSearchHintsWorkWithASingleHotKeyword() throws Exception {
        // Each list is cut to one keyword before start-up stores them; the store and BBS search
        // screens then each show their single keyword as the hint.
        server.catalogue().getJSONObject("hotSearchKeywords").put("store", new JSONArray().put("耳机")).put("bbs", new JSONArray().put("装机"));
        startUp();
        StoreSearchActivity search = start(StoreSearchActivity.class, null);
        assertEquals("耳机", ((EditText) search.findViewById(R.id.store$search_search_etxt)).getHint().toString());
        // The BBS search screen needs a plateId extra, empty here, and a sourcePage extra.
        BBSSearchActivity bbs = start(BBSSearchActivity.class, new Intent().putExtra("plateId", "").putExtra("sourcePage", "home"));
        assertEquals("装机", ((EditText) bbs.findViewById(R.id.bbs$search_search_etxt)).getHint().toString());
    }

    @Test
    public void classificationsAreStoredOnceAndAChildOpensItsList() throws Exception {
        startUp();
        // A second start-up must not add the classifications again, so the counts below stay at
        // two parents and three children for the first parent.
        startUp();
        StoreCommoditiesClassificationsActivity page = start(StoreCommoditiesClassificationsActivity.class, null);
        AdapterView<?> parents = page.findViewById(R.id.store$commodities$classifications_parent_listview);
        AdapterView<?> childs = page.findViewById(R.id.store$commodities$classifications_child_gridview);
        assertEquals(2, parents.getAdapter().getCount());
        assertEquals(3, childs.getAdapter().getCount());
        ready();
        // Choosing the second parent swaps the grid's children for that parent's, whose first
        // child is checked next.
        parents.performItemClick(parents.getAdapter().getView(1, null, parents), 1, 1);
        assertEquals("显卡", text(childs.getAdapter().getView(0, null, childs), R.id.wstx_store$commodities$classifications_child_item_name));
        ready();
        // The child's id is sent as the value of a ByClassificationId filter.
        childs.performItemClick(null, 0, 0);
        Intent next = nextStarted(page);
        assertEquals("ByClassificationId", next.getStringExtra("type"));
        assertEquals("s21", next.getStringExtra("value"));
    }

    @Test
    public void classificationsAreFetchedWhenNoneAreStoredAndRetriedAfterAnError() {
        // The port is kept because the app's server address is fixed, so the server must come back
        // on the same port.
        int port = server.port();
        server.stop();
        // No start-up has run, so nothing is stored and the screen has to fetch the
        // classifications, which fails while the server is down.
        StoreCommoditiesClassificationsActivity page = start(StoreCommoditiesClassificationsActivity.class, null);
        View refresh = page.findViewById(R.id.store$commodities$classifications_refresh_btn);
        waitUntil(() -> refresh.getVisibility() == View.VISIBLE);
        // The failure is shown both as a toast and as the refresh button.
        assertFalse(toast().isEmpty());
        server = com.talrilia.backend.Backend.start(port);
        tap(refresh);
        AdapterView<?> parents = page.findViewById(R.id.store$commodities$classifications_parent_listview);
        waitUntil(() -> parents.getAdapter().getCount() == 2);
        // After a successful fetch the refresh button is hidden again.
        assertEquals(View.GONE, refresh.getVisibility());
        assertEquals("电脑外设", text(parents.getAdapter().getView(0, null, parents), R.id.wstx_store$commodities$classifications_partent_item_txt));
    }

    @Test
    public void theListSortsAndFiltersByPriceRangeAndBrand() throws Exception {
        // Classification s11 holds six commodities, sold by default in order of sales count.
        StoreCommoditiesFilterActivity list = start(StoreCommoditiesFilterActivity.class, filterIntent("ByClassificationId", "s11"));
        PullToRefreshAdapterViewBase<?> ptr = list.findViewById(R.id.store$commodities$filter_main_ptrview);
        int name = R.id.wstx_store$commodities$filter_main_list_item_name;
        waitUntil(() -> adapter(ptr).getCount() == 6);
        // by sales count first
        assertEquals("雷霆 K60 机械键盘 红轴", texts(ptr, name).get(0));
        assertEquals("￥199.00", texts(ptr, R.id.wstx_store$commodities$filter_main_list_item_price).get(0));
        assertEquals("100%好评", texts(ptr, R.id.wstx_store$commodities$filter_main_list_item_overallrate).get(1));
        // The first tap on the price label sorts from cheapest to dearest, and the second tap
        // reverses it.
        tap(list, R.id.store$commodities$filter_main_price_txt);
        waitUntil(() -> adapter(ptr).getCount() == 6);
        assertEquals(List.of("￥199.00", "￥199.00", "￥299.00", "￥299.00", "￥319.00", "￥459.00"),
                texts(ptr, R.id.wstx_store$commodities$filter_main_list_item_price));
        tap(list, R.id.store$commodities$filter_main_price_txt);
        waitUntil(() -> adapter(ptr).getCount() == 6);
        assertEquals("￥459.00", texts(ptr, R.id.wstx_store$commodities$filter_main_list_item_price).get(0));

        // the menu offers the ranges and brands of this list; 100-299 of 星河, cheapest first
        tap(list, R.id.store$commodities$filter_main_filter_txt);
        // Running the clock on lets the filter menu's animation finish.
        settle(400);
        View menu = list.findViewById(R.id.wstx_store$commodities$filter_menu_content_layout);
        waitUntil(() -> menu.getVisibility() == View.VISIBLE);
        // Range and brand options are tagged as priceRange$start$end and brand$id. Only ranges and
        // brands found in this list are offered, so no option exists for 1000 to 2999 or for brand
        // b5.
        assertNull(menu.findViewWithTag("priceRange$1000$2999"));
        tap(menu.findViewWithTag("priceRange$100$299"));
        tap(menu.findViewWithTag("brand$b1"));
        assertNull(menu.findViewWithTag("brand$b5"));
        tap(list, R.id.wstx_store$commodities$filter_menu_confirm_btn);
        settle(400);
        // Within 100 to 299 and brand b1, only two commodities remain, sorted cheapest first.
        waitUntil(() -> adapter(ptr).getCount() == 2);
        assertEquals(List.of("星河 K87 机械键盘 红轴", "星河 K87 机械键盘 青轴"), texts(ptr, name));

        // a typed range replaces the preset one; a start above the end is refused
        tap(list, R.id.store$commodities$filter_main_filter_txt);
        settle(400);
        ((EditText) list.findViewById(R.id.wstx_store$commodities$filter_menu_pricerange_start_etxt)).setText("400");
        ((EditText) list.findViewById(R.id.wstx_store$commodities$filter_menu_pricerange_end_etxt)).setText("300");
        // A start of 400 above an end of 300 is refused with a toast, and the menu stays open.
        tap(list, R.id.wstx_store$commodities$filter_menu_confirm_btn);
        assertEquals("起始价格不能超过终止价格。", toast());
        ((EditText) list.findViewById(R.id.wstx_store$commodities$filter_menu_pricerange_end_etxt)).setText("500");
        // The empty brand tag drops the brand filter. Of the prices 199, 199, 299, 299, 319 and
        // 459, only 459 lies in the typed 400 to 500 range, so one commodity remains.
        tap(menu.findViewWithTag("brand$"));
        tap(list, R.id.wstx_store$commodities$filter_menu_confirm_btn);
        settle(400);
        waitUntil(() -> adapter(ptr).getCount() == 1);
        assertEquals("极光 A98 无线机械键盘 白色", texts(ptr, name).get(0));

        // 不限 picked and the menu cancelled: reopened, it shows the applied range again
        tap(list, R.id.store$commodities$filter_main_filter_txt);
        settle(400);
        // The empty range tag is the no-limit option; cancelling afterwards discards the choice,
        // so the reopened menu still shows the applied start of 400.
        tap(menu.findViewWithTag("priceRange$"));
        tapText(list, "取消");
        settle(400);
        tap(list, R.id.store$commodities$filter_main_filter_txt);
        settle(400);
        assertEquals("400", ((EditText) list.findViewById(R.id.wstx_store$commodities$filter_menu_pricerange_start_etxt)).getText().toString());
        // Confirming without changes applies the same filters again, leaving the single commodity.
        tap(list, R.id.wstx_store$commodities$filter_menu_confirm_btn);
        settle(400);

        // grid mode, then a commodity opens
        tap(list, R.id.store$commodities$filter_main_viewmode_img);
        // Grid mode shows its own item views but keeps the current filters and the dearest-first
        // order.
        assertEquals("￥459.00", texts(ptr, R.id.wstx_store$commodities$filter_main_grid_item_price).get(0));
        ready();
        ((AdapterView<?>) ptr.getRefreshableView()).performItemClick(null, 0, 0);
        // Position 0 is passed as is because the grid has no header row, unlike a pull-to-refresh
        // list.
        assertEquals("c7", nextStarted(list).getStringExtra("id"));
    }

    @Test
    public void theListPagesAndSearchesAgain() throws Exception {
        // An empty keyword lists every commodity, ten to the first page.
        StoreCommoditiesFilterActivity list = start(StoreCommoditiesFilterActivity.class, filterIntent("ByKeyword", ""));
        PullToRefreshBase<?> ptr = list.findViewById(R.id.store$commodities$filter_main_ptrview);
        PullToRefreshAdapterViewBase<?> grid = (PullToRefreshAdapterViewBase<?>) ptr;
        waitUntil(() -> adapter(grid).getCount() == 10);
        pull(ptr, true);
        pull(ptr, true);
        // After two further pages the list holds 25 commodities.
        assertEquals(25, adapter(grid).getCount());
        // Putting the names in a set checks that no commodity repeats across pages.
        assertEquals(25, new java.util.HashSet<>(texts(grid, R.id.wstx_store$commodities$filter_main_list_item_name)).size());
        pull(ptr, true);
        // A pull past the last page adds nothing and shows the end toast.
        assertEquals("暂无更多此类商品", toast());
        EditText box = list.findViewById(R.id.store$commodities$filter_main_search_etxt);
        box.setText("无线 耳机");
        // Action 3 is the IME search action, the way the keyboard's search key would submit the
        // box.
        box.onEditorAction(3);
        waitUntil(() -> adapter(grid).getCount() == 1);
        assertEquals("雷霆 H9 无线耳机 黑色", texts(grid, R.id.wstx_store$commodities$filter_main_list_item_name).get(0));
        box.setText("显卡 白色");
        box.onEditorAction(3);
        // A search with no match shows the empty-result toast.
        waitUntil(() -> "暂无此类商品".equals(toast()));
        // Both searches are saved, including the one that found nothing, with the newest first.
        assertEquals(List.of("显卡 白色", "无线 耳机"), new MySearchKeyword().KeywordList(list, "store", ""));
    }

    @Test
    public void commentsShowTheCountsPerRateAndEachTab() throws Exception {
        // Commodity c3 has three comments: one positive, none neutral and two negative, so the
        // three tab counts add up to the total.
        StoreCommodityCommentsActivity page = start(StoreCommodityCommentsActivity.class, new Intent().putExtra("id", "c3"));
        PullToRefreshAdapterViewBase<?> ptr = page.findViewById(R.id.store$commodity$comments_ptrview);
        waitUntil(() -> adapter(ptr).getCount() == 3);
        int value = R.id.wstx_store$commodity$comments_headbar_item_value_txt;
        assertEquals("（3）", text(page.findViewById(R.id.store$commodity$comments_headbar_all_layout), value));
        assertEquals("（1）", text(page.findViewById(R.id.store$commodity$comments_headbar_positive_layout), value));
        assertEquals("（0）", text(page.findViewById(R.id.store$commodity$comments_headbar_neutral_layout), value));
        assertEquals("（2）", text(page.findViewById(R.id.store$commodity$comments_headbar_negative_layout), value));
        assertEquals("路人甲", texts(ptr, R.id.wstx_store$commodity$comments_listview_item_commentername_txt).get(0));
        tap(page, R.id.store$commodity$comments_headbar_negative_layout);
        // The negative tab reloads the list with just its two comments.
        waitUntil(() -> adapter(ptr).getCount() == 2);
        assertEquals("阿强", texts(ptr, R.id.wstx_store$commodity$comments_listview_item_commentername_txt).get(1));
        tap(page, R.id.store$commodity$comments_headbar_neutral_layout);
        waitUntil(() -> "暂无评价".equals(toast()));
        // An empty tab clears the list instead of keeping the rows of the previous tab.
        assertEquals(0, adapter(ptr).getCount());
    }
}
