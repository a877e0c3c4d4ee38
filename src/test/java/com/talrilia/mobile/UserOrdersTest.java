/*
 * Drives the signed-in user's order screens under Robolectric against the test server's stored
 * orders. Each test starts a list, details, payment, logistics or evaluation activity, waits for
 * its asynchronous load, taps rows and buttons, confirms dialogs, and then checks both the views
 * and the server's order state. To move between screens, a test reads the next started intent and
 * either starts its target or feeds a result code back with receiveResult, so chains of screens
 * run without a real back stack. The private helpers read an order list as flat rows: a title row
 * opens each order, and the commodity, info and control rows after it belong to that order until
 * the next title. Some tests write server state directly, standing in for a payment or another
 * device, and then check how the open screen reacts.
 */
package com.talrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talrilia.app.MyApp;
import com.talrilia.functions.SerializableMap;
import com.talrilia.store.MyStore;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// Area 7: my orders: the lists, details, cancel / receive / delete, pay, buy again, logistics and
// evaluation, against the catalogue's orders of the seeded account (o101 oldest … o111 newest).
public class UserOrdersTest extends ScreenTest {
    /**
     * Layout ids the helpers key on: ALL is the all-orders list; TITLE marks the first row of each
     * order and carries its id; COMMODITY marks a commodity row; CONTROL marks the row holding the
     * order's buttons.
     */
    private static final int ALL = R.id.user$orders$all_ptrview, TITLE = R.id.wstx_user$orders_item_title_order_id_txt,
            COMMODITY = R.id.wstx_user$orders_item_commodity_name_txt, CONTROL = R.id.wstx_user$orders_item_control_close_btn;

    /**
     * Runs before every test, so each screen opens with a signed-in session and its server calls
     * fetch this account's orders.
     */
    @Before
    public void signedIn() throws Exception {
        signIn();
    }

    @Test
    public void allOrdersListPagesNewestFirstWithEachOrdersRowsAndButtons() throws Exception {
        UserOrdersAllActivity all = start(UserOrdersAllActivity.class, null);
        // The first page holds five orders, newest first, so o111 down to o107 appear before any
        // paging.
        waitUntil(() -> ids(all, ALL).equals(List.of("o111", "o110", "o109", "o108", "o107")));
        // The type label sits in the title row of o111, so row() stops at that title row itself.
        View title = row(all, ALL, "o111", R.id.wstx_user$orders_item_title_order_type_txt);
        assertEquals("待付款", text(title, R.id.wstx_user$orders_item_title_order_type_txt));
        // row() returns the first commodity row of o111, so only its first commodity is checked
        // here.
        View k87 = row(all, ALL, "o111", COMMODITY);
        assertEquals("星河 K87 机械键盘 青轴", text(k87, COMMODITY));
        assertEquals("￥299.00", text(k87, R.id.wstx_user$orders_item_commodity_price_txt));
        assertEquals("x1", text(k87, R.id.wstx_user$orders_item_commodity_count_txt));
        View info = row(all, ALL, "o111", R.id.wstx_user$orders_item_info_amount_txt);
        assertEquals("￥564.00", text(info, R.id.wstx_user$orders_item_info_amount_txt));
        assertEquals("（含运费￥6.00）", text(info, R.id.wstx_user$orders_item_info_transportationcost_txt));
        // The control row's visible buttons differ by state: pending orders can be cancelled or
        // paid, unshipped ones only cancelled, and shipped ones tracked or received.
        assertEquals(List.of("取消订单", "去付款"), buttons(all, ALL, "o111"));
        assertEquals(List.of("取消订单"), buttons(all, ALL, "o108"));
        assertEquals(List.of("查看物流", "确认收货"), buttons(all, ALL, "o107"));

        // Pulling with true asks for the next page, which appends five more rows to the same list.
        pull(all.findViewById(ALL), true);
        waitUntil(() -> ids(all, ALL).size() == 10);
        // Eleven orders are seeded, but the closed one is skipped, so two pages give ten.
        assertEquals(List.of("o106", "o105", "o104", "o102", "o101"), ids(all, ALL).subList(5, 10)); // closed o103 is not listed
        assertEquals(List.of("去评价"), buttons(all, ALL, "o104"));
        assertEquals(List.of("查看评价", "再次购买"), buttons(all, ALL, "o101"));
        pull(all.findViewById(ALL), true);
        // A further pull finds nothing more: the list shows a toast and keeps its ten orders.
        waitUntil(() -> "暂无新数据".equals(toast()));
        assertEquals(10, ids(all, ALL).size());

        // Clicking the commodity row of o104 opens its details, with the order id passed in the
        // orderId extra.
        itemClick(all, ALL, index(all, ALL, "o104", COMMODITY));
        Intent details = nextStarted(all);
        assertEquals(UserOrderInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("o104", details.getStringExtra("orderId"));
    }

    /**
     * Each table entry holds the activity class, its list view id, the ids it must show in order,
     * and the buttons each of those orders must carry. Every state list holds exactly two of the
     * seeded orders.
     */
    @Test
    public void eachStateListShowsOnlyItsOrdersWithItsButtons() throws Exception {
        Object[][] lists = {
                {UserOrdersPendingActivity.class, R.id.user$orders$pending_ptrview, List.of("o111", "o110"), List.of("取消订单", "去付款")},
                {UserOrdersUnShippedActivity.class, R.id.user$orders$unshipped_ptrview, List.of("o109", "o108"), List.of("取消订单")},
                {UserOrdersShippedActivity.class, R.id.user$orders$shipped_ptrview, List.of("o107", "o106"), List.of("查看物流", "确认收货")},
                {UserOrdersUnEvaluateActivity.class, R.id.user$orders$unevaluate_ptrview, List.of("o105", "o104"), List.of("去评价")}};
        for (Object[] l : lists) {
            // The class comes from an Object array, so the cast is unchecked; start() still needs
            // an Activity subclass.
            @SuppressWarnings("unchecked")
            Activity list = start((Class<Activity>) l[0], null);
            int ptr = (Integer) l[1];
            // List.equals compares element by element, so both the set of orders and their
            // newest-first order must match.
            waitUntil(() -> ids(list, ptr).equals(l[2]));
            // Every order in a state list must show the same buttons as the others in that list.
            for (Object id : (List<?>) l[2]) assertEquals(l[3], buttons(list, ptr, (String) id));
        }
    }

    /**
     * Opens a shipped order from its list, the way a user would, and then a pending order
     * directly, comparing which sections each shows.
     */
    @Test
    public void orderDetailsShowTheOrderAsTheListOpensThem() throws Exception {
        UserOrdersShippedActivity shipped = start(UserOrdersShippedActivity.class, null);
        waitUntil(() -> ids(shipped, R.id.user$orders$shipped_ptrview).size() == 2);
        itemClick(shipped, R.id.user$orders$shipped_ptrview, index(shipped, R.id.user$orders$shipped_ptrview, "o106", COMMODITY));
        UserOrderInfoActivity info = follow(nextStarted(shipped));
        // Waits until the content layout is shown, which marks the end of loading; reading fields
        // earlier would see empty views.
        waitUntil(() -> info.findViewById(R.id.user$order$info_content_layout).isShown());
        assertEquals("o106", text(info, R.id.user$order$info_order_id_txt));
        assertEquals("待收货", text(info, R.id.user$order$info_order_type_txt));
        assertEquals("派送中", text(info, R.id.wstx_user$order$info_logisticsinfo_content_txt));
        assertEquals("张三", text(info, R.id.wstx_user$order$info_consigneeaddressinfo_consigneename_txt));
        assertEquals("广东省广州市天河区  天河路88号", text(info, R.id.wstx_user$order$info_consigneeaddressinfo_consigneeaddress_txt));
        LinearLayout commodities = info.findViewById(R.id.wstx_user$order$info_commodities_content_layout);
        // This order has one commodity, so the commodities layout holds exactly one inflated
        // child.
        assertEquals(1, commodities.getChildCount());
        assertEquals("雷霆 K60 机械键盘 红轴", text(commodities.getChildAt(0), R.id.wstx_user$order$info_commodities_item_name_txt));
        assertEquals("个人", text(info, R.id.wstx_user$order$info_invoiceinfo_letterhead_txt));
        // Freight is shown as an addition and the discount as zero; the total below is labelled as
        // paid because the order is already paid.
        assertEquals("+ ￥6.00", text(info, R.id.wstx_user$order$info_amountinfo_transportationcost_txt));
        assertEquals("￥0.00", text(info, R.id.wstx_user$order$info_amountinfo_preferentialamount_txt));
        assertEquals("实付款：", text(info, R.id.wstx_user$order$info_amountinfo_aggregateamount_hint_txt));
        assertEquals("￥205.00", text(info, R.id.wstx_user$order$info_amountinfo_aggregateamount_value_txt));
        assertEquals("2024-06-20 10:05:00", text(info, R.id.wstx_user$order$info_extrainfo_paymentdate_txt));
        // This order carries no feedback, so its section stays hidden.
        assertFalse(info.findViewById(R.id.wstx_user$order$info_feedbackinfo_layout).isShown());
        assertEquals(List.of("查看物流", "确认收货"), shownButtons(info.findViewById(R.id.wstx_user$order$info_bottombar_layout)));

        // a pending order: its feedback, the amount still to pay, no payment date nor logistics
        UserOrderInfoActivity pending = details("o110");
        // Unlike the shipped order, a pending one shows its feedback and labels the total as still
        // to pay.
        assertEquals("请尽快发货", text(pending, R.id.wstx_user$order$info_feedbackinfo_content_txt));
        assertEquals("待付款：", text(pending, R.id.wstx_user$order$info_amountinfo_aggregateamount_hint_txt));
        assertFalse(pending.findViewById(R.id.wstx_user$order$info_extrainfo_paymentdate_layout).isShown());
        assertFalse(pending.findViewById(R.id.wstx_user$order$info_logisticsinfo_layout).isShown());
        assertEquals(List.of("取消订单", "去付款"), shownButtons(pending.findViewById(R.id.wstx_user$order$info_bottombar_layout)));
    }

    /**
     * Cancels from the list twice and then from the details, checking after each step that the
     * server stored the order as closed.
     */
    @Test
    public void cancelOrderClosesItOnTheServerAndTheListReloads() throws Exception {
        UserOrdersPendingActivity pending = start(UserOrdersPendingActivity.class, null);
        int ptr = R.id.user$orders$pending_ptrview;
        waitUntil(() -> ids(pending, ptr).size() == 2);
        // Cancelling first asks for confirmation; confirm() presses the dialog's positive button,
        // so it must follow the tap that opened it.
        tap(button(pending, ptr, "o111", "取消订单"));
        confirm();
        // After the server call, the list reloads and the cancelled order drops out of the pending
        // state.
        waitUntil(() -> ids(pending, ptr).equals(List.of("o110")));
        assertEquals("closed", order("o111").getString("orderState"));
        tap(button(pending, ptr, "o110", "取消订单"));
        confirm();
        // Cancelling the last pending order leaves the list empty, which shows the no-data toast.
        waitUntil(() -> "暂无数据".equals(toast()));
        assertEquals("closed", order("o110").getString("orderState"));

        UserOrderInfoActivity info = details("o109"); // unshipped: paid, not yet shipped
        tapText(info, "取消订单");
        confirm();
        // From the details, a cancel finishes the screen with result code 300 and a toast instead
        // of reloading it in place.
        waitUntil(info::isFinishing);
        assertEquals("订单已取消", toast());
        assertEquals(300, shadowOf(info).getResultCode());
        assertEquals("closed", order("o109").getString("orderState"));
    }

    /**
     * Receiving an order from the list or from the details moves it to the unevaluated state,
     * where it heads that list.
     */
    @Test
    public void confirmReceiptMovesTheOrderToUnevaluated() throws Exception {
        UserOrdersShippedActivity shipped = start(UserOrdersShippedActivity.class, null);
        int ptr = R.id.user$orders$shipped_ptrview;
        waitUntil(() -> ids(shipped, ptr).size() == 2);
        tap(button(shipped, ptr, "o107", "确认收货"));
        confirm();
        // The shipped list reloads without o107, and the server now stores it as unevaluated.
        waitUntil(() -> ids(shipped, ptr).equals(List.of("o106")));
        assertEquals("确认收货成功", toast());
        assertEquals("unevaluated", order("o107").getString("orderState"));

        UserOrderInfoActivity info = details("o106");
        tapText(info, "确认收货");
        confirm();
        waitUntil(info::isFinishing);
        assertEquals(300, shadowOf(info).getResultCode());
        UserOrdersUnEvaluateActivity unevaluated = start(UserOrdersUnEvaluateActivity.class, null);
        // Newest first, the two just-received orders come before the two that were already
        // unevaluated.
        waitUntil(() -> ids(unevaluated, R.id.user$orders$unevaluate_ptrview).equals(List.of("o107", "o106", "o105", "o104")));
    }

    /**
     * Deletes a finished order, then checks that neither the list nor a fresh details screen shows
     * it.
     */
    @Test
    public void deleteFinishedOrderFromItsDetails() throws Exception {
        UserOrderInfoActivity info = details("o102");
        assertEquals("已完成", text(info, R.id.user$order$info_order_type_txt));
        // A finished order also offers delete, beside viewing the evaluation and buying again.
        assertEquals(List.of("删除订单", "查看评价", "再次购买"), shownButtons(info.findViewById(R.id.wstx_user$order$info_bottombar_layout)));
        tapText(info, "删除订单");
        confirm();
        waitUntil(info::isFinishing);
        assertEquals("订单已删除", toast());
        assertEquals(300, shadowOf(info).getResultCode());
        assertEquals("deleted", order("o102").getString("orderState"));

        UserOrdersAllActivity all = start(UserOrdersAllActivity.class, null);
        // The first page still holds five orders; only the second page shows the gap.
        waitUntil(() -> ids(all, ALL).size() == 5);
        pull(all.findViewById(ALL), true);
        // Ten listed orders minus the deleted o102 leave nine after the second page loads.
        waitUntil(() -> ids(all, ALL).size() == 9);
        assertFalse(ids(all, ALL).contains("o102"));
        // reopened (e.g. from an older screen), a deleted order's details close at once
        UserOrderInfoActivity again = start(UserOrderInfoActivity.class, new Intent().putExtra("orderId", "o102"));
        // Opening the deleted order finishes the details at once with result code 300.
        waitUntil(again::isFinishing);
        assertEquals(300, shadowOf(again).getResultCode());
    }

    /**
     * Payment is left to StoreOrderPaymentActivity. When it hands back result code 300, the list
     * reloads, while the details screen finishes and passes the same code on.
     */
    @Test
    public void payOpensThePaymentScreenAndItsResultReloads() throws Exception {
        UserOrdersPendingActivity pending = start(UserOrdersPendingActivity.class, null);
        int ptr = R.id.user$orders$pending_ptrview;
        waitUntil(() -> ids(pending, ptr).size() == 2);
        tap(button(pending, ptr, "o110", "去付款"));
        Intent pay = nextStarted(pending);
        assertEquals(StoreOrderPaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The sourcePage extra tells the payment screen where it was opened from: userOrders from
        // the list, userOrderInfo from the details.
        assertEquals("userOrders", pay.getStringExtra("sourcePage"));
        StoreOrderPaymentActivity payment = follow(pay);
        // The payment screen loads and shows the amount of o110 on its own.
        waitUntil(() -> "￥465.00".equals(text(payment, R.id.store$order$payment_order_amount_txt)));
        // Marks the order paid on the server before the result arrives, so the reload that follows
        // no longer finds it pending.
        order("o110").put("orderState", "unshipped"); // paid
        // Delivers result code 300 to the list, as if the payment screen had finished with it.
        shadowOf(pending).receiveResult(pay, 300, null);
        waitUntil(() -> ids(pending, ptr).equals(List.of("o111")));

        UserOrderInfoActivity info = details("o111");
        tapText(info, "去付款");
        Intent fromInfo = nextStarted(info);
        assertEquals("userOrderInfo", fromInfo.getStringExtra("sourcePage"));
        assertEquals("o111", fromInfo.getStringExtra("orderId"));
        shadowOf(info).receiveResult(fromInfo, 300, null);
        // receiveResult runs the details' result handling synchronously, so the finish can be
        // checked without waiting.
        assertTrue(info.isFinishing());
        assertEquals(300, shadowOf(info).getResultCode());
    }

    /**
     * Buy again merges the order's commodities into the local cart, adding to counts already
     * there, and then opens the cart screen.
     */
    @Test
    public void buyAgainAddsTheItemsToTheLocalCartAndOpensIt() throws Exception {
        // Seeds the local cart with two of c1, so the merge below can be told apart from a plain
        // insert.
        new MyStore().InsertOrUpdateCartDB(RuntimeEnvironment.getApplication(), "c1", 2, false);
        UserOrdersAllActivity all = start(UserOrdersAllActivity.class, null);
        // o101 is the oldest order, so the second page must load before its row exists.
        waitUntil(() -> ids(all, ALL).size() == 5);
        pull(all.findViewById(ALL), true);
        waitUntil(() -> ids(all, ALL).size() == 10);
        tap(button(all, ALL, "o101", "再次购买"));
        assertEquals(StoreCartActivity.class.getName(), nextStarted(all).getComponent().getClassName());
        // The cart held two of c1; o101 adds one more c1 and one c8, giving c1 a count of 3 and c8
        // a new entry of 1. Counts are stored as strings.
        assertEquals("[{\"commodityId\":\"c1\",\"commodityCount\":\"3\"},{\"commodityId\":\"c8\",\"commodityCount\":\"1\"}]",
                new MyStore().CartData(all).toString());

        UserOrderInfoActivity info = details("o102");
        tapText(info, "再次购买");
        assertEquals(StoreCartActivity.class.getName(), nextStarted(info).getComponent().getClassName());
        // Buying o102 again appends c13 after the two existing entries, at index 2.
        assertEquals("c13", new MyStore().CartData(all).getJSONObject(2).getString("commodityId"));
    }

    /**
     * Logistics rows come from the server: an info row with the carrier's number, a divider, then
     * one row per step, newest first. Each number opens a confirm dialog before dialling.
     */
    @Test
    public void trackLogisticsShowsTheTimelineAndCallsTheCarrier() throws Exception {
        UserOrdersShippedActivity shipped = start(UserOrdersShippedActivity.class, null);
        int ptr = R.id.user$orders$shipped_ptrview;
        waitUntil(() -> ids(shipped, ptr).size() == 2);
        tap(button(shipped, ptr, "o106", "查看物流"));
        UserOrderLogisticsActivity logistics = follow(nextStarted(shipped));
        int list = R.id.user$order$logistics_ptrview;
        // Three steps plus the info and divider rows make five rows.
        waitUntil(() -> rowViews(logistics, list).size() == 5); // info, divider, three steps
        View info = rowViews(logistics, list).get(0);
        assertEquals("派送中", text(info, R.id.wstx_user$order$logistics_item_info_logistics_status_txt));
        assertEquals("71000000106", text(info, R.id.wstx_user$order$logistics_item_info_logistics_order_id_txt));
        assertEquals("标准快递", text(info, R.id.wstx_user$order$logistics_item_info_logistics_company_name_txt));
        assertEquals("4000000001", text(info, R.id.wstx_user$order$logistics_item_info_logistics_company_phone_txt));
        // Index 2 is the first step after the divider, the newest, which is drawn in the green
        // colour.
        View now = rowViews(logistics, list).get(2);
        assertEquals("快件正在派送中", text(now, R.id.wstx_user$order$logistics_item_detail_content_txt));
        assertEquals(logistics.getResources().getColor(R.color.green), ((TextView) now.findViewById(R.id.wstx_user$order$logistics_item_detail_content_txt)).getCurrentTextColor());
        assertEquals("派件人：李四", text(now, R.id.wstx_user$order$logistics_item_detail_deliverystaff_name_txt));
        // The last row, index 4, is the oldest step.
        assertEquals("快件已揽收", text(rowViews(logistics, list).get(4), R.id.wstx_user$order$logistics_item_detail_content_txt));

        // Tapping the carrier's number asks for confirmation; only after confirm() does an
        // ACTION_CALL intent with a tel: uri start.
        tap(info.findViewById(R.id.wstx_user$order$logistics_item_info_logistics_company_phone_txt));
        confirm();
        Intent call = nextStarted(logistics);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000001", call.getDataString());
        // The delivery staff's number in a step row works the same way.
        tap(now.findViewById(R.id.wstx_user$order$logistics_item_detail_deliverystaff_phone_txt));
        confirm();
        assertEquals("tel:13900000001", nextStarted(logistics).getDataString());

        // an order not yet shipped has no logistics
        UserOrderLogisticsActivity none = start(UserOrderLogisticsActivity.class, new Intent().putExtra("orderId", "o108"));
        // With no logistics, the list holds only the info row, showing the no-data status.
        waitUntil(() -> rowViews(none, list).size() == 1);
        assertEquals("暂无数据", text(rowViews(none, list).get(0), R.id.wstx_user$order$logistics_item_info_logistics_status_txt));
        // The expanding part of that row is GONE, not just empty, so no carrier fields appear.
        assertEquals(View.GONE, rowViews(none, list).get(0).findViewById(R.id.wstx_user$order$logistics_item_info_expanding_layout).getVisibility());
    }

    /**
     * In o104, c14 is not yet evaluated and offers the evaluate button, while c15 is already
     * evaluated and offers to view it.
     */
    @Test
    public void evaluateAnOrderListsItsCommoditiesWithTheirFlags() throws Exception {
        UserOrderEvaluateActivity evaluate = evaluate("o104");
        View c14 = rowViews(evaluate, R.id.user$order$evaluate_ptrview).get(0), c15 = rowViews(evaluate, R.id.user$order$evaluate_ptrview).get(1);
        assertEquals("星河 G2 头戴耳机 黑色", text(c14, R.id.wstx_user$order$evaluate_item_name_txt));
        assertEquals(List.of("评价"), shownButtons(c14));
        assertEquals(List.of("查看评价"), shownButtons(c15));
        tap(c15.findViewById(R.id.wstx_user$order$evaluate_item_evaluated_btn));
        Intent view = nextStarted(evaluate);
        assertEquals(UserOrderCommodityEvaluatedActivity.class.getName(), view.getComponent().getClassName());
        // The viewing screen receives the commodity as a SerializableMap in the sMap extra; its id
        // entry names c15.
        assertEquals("c15", ((SerializableMap) view.getSerializableExtra("sMap")).GetMap().get("id"));
    }

    /**
     * Runs the full evaluation path: unevaluated list, order overview, commodity form, then back
     * up through the results.
     */
    @Test
    public void evaluateACommodityWithAlbumPhotosEarnsCurrenciesAndFinishesTheOrder() throws Exception {
        UserOrdersUnEvaluateActivity list = start(UserOrdersUnEvaluateActivity.class, null);
        int ptr = R.id.user$orders$unevaluate_ptrview;
        waitUntil(() -> ids(list, ptr).size() == 2);
        tap(button(list, ptr, "o104", "去评价"));
        Intent toEvaluate = nextStarted(list);
        UserOrderEvaluateActivity evaluate = follow(toEvaluate);
        waitUntil(() -> rowViews(evaluate, R.id.user$order$evaluate_ptrview).size() == 2);
        // Row 0 is c14, the commodity in o104 still to be evaluated.
        tap(rowViews(evaluate, R.id.user$order$evaluate_ptrview).get(0).findViewById(R.id.wstx_user$order$evaluate_item_unevaluate_btn));
        Intent toForm = nextStarted(evaluate);
        UserOrderCommodityUnEvaluateActivity form = follow(toForm);
        assertEquals("星河 G2 头戴耳机 黑色", text(form, R.id.user$order$commodity$unevaluate_commodity_name_txt));
        ((RatingBar) form.findViewById(R.id.user$order$commodity$unevaluate_evaluate_ratingbar)).setRating(4);
        ((EditText) form.findViewById(R.id.user$order$commodity$unevaluate_evaluate_content_etxt)).setText("声音干净，佩戴舒适，推荐购买。");
        // Each addPhoto adds one thumbnail, so the form holds two photos before it is sent.
        addPhoto(form, 1);
        addPhoto(form, 2);
        tapText(form, "发表");
        waitUntil(form::isFinishing);
        assertEquals("评价成功，获取10个发烧币", toast());
        // The form itself finishes with result code 200, unlike the order screens, which use 300.
        assertEquals(200, shadowOf(form).getResultCode());

        JSONObject c14 = order("o104").getJSONArray("commodities").getJSONObject(0);
        assertTrue(c14.getBoolean("isEvaluated"));
        // The server stores the rating as sent and both uploaded images.
        assertEquals(4, c14.getJSONObject("evaluation").getInt("evaluateRate"));
        assertEquals(2, c14.getJSONObject("evaluation").getJSONArray("shareImgs").length());
        // c15 was already evaluated, so evaluating c14 completes the order and the server moves it
        // to finished.
        assertEquals("finished", order("o104").getString("orderState"));
        // 110 is the balance after the 10 currencies named in the toast, and the newest fever
        // record holds that same count of 10.
        assertEquals(110, server.account("userId", "u1").getInt("feverCurrencies"));
        List<JSONObject> records = server.state("feverRecords");
        assertEquals(10, records.get(records.size() - 1).getInt("recordCount"));

        // every commodity evaluated: the overview closes with 300 and the list reloads
        shadowOf(evaluate).receiveResult(toForm, 200, null);
        assertTrue(evaluate.isFinishing());
        // Passes the overview's own result code on to the list, so the list sees exactly what the
        // overview finished with.
        shadowOf(list).receiveResult(toEvaluate, shadowOf(evaluate).getResultCode(), null);
        // o104 is now finished and leaves the unevaluated list, so only o105 remains.
        waitUntil(() -> ids(list, ptr).equals(List.of("o105")));
    }

    @Test
    public void viewAnEvaluationShowsRatingTextAndPhotos() throws Exception {
        // In o101, both commodities are evaluated; the first has one photo and the second has
        // none.
        UserOrderEvaluateActivity evaluate = evaluate("o101");
        tap(rowViews(evaluate, R.id.user$order$evaluate_ptrview).get(0).findViewById(R.id.wstx_user$order$evaluate_item_evaluated_btn));
        UserOrderCommodityEvaluatedActivity view = follow(nextStarted(evaluate));
        waitUntil(() -> view.findViewById(R.id.user$order$commodity$evaluated_content_layout).isShown());
        // The delta of 0 requires the stored rating to be exactly five stars.
        assertEquals(5f, ((RatingBar) view.findViewById(R.id.user$order$commodity$evaluated_evaluate_ratingbar)).getRating(), 0);
        assertEquals("手感很好，红轴安静，打字很舒服。", text(view, R.id.user$order$commodity$evaluated_evaluate_content_txt));
        LinearLayout photos = view.findViewById(R.id.user$order$commodity$evaluated_shareimg_content_layout);
        assertTrue(photos.isShown());
        assertEquals(1, photos.getChildCount());
        // Tapping a thumbnail opens the gallery in byUrl mode, with the server's url for that
        // image as the first entry of its imgs list.
        tap(photos.getChildAt(0));
        Intent gallery = nextStarted(view);
        assertEquals(MyGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("byUrl", gallery.getStringExtra("imgLoadType"));
        assertEquals(server.img("evaluate_1"), imgs(gallery).get(0).get("imgUrl"));

        // an evaluation without photos keeps their section hidden
        tap(rowViews(evaluate, R.id.user$order$evaluate_ptrview).get(1).findViewById(R.id.wstx_user$order$evaluate_item_evaluated_btn));
        UserOrderCommodityEvaluatedActivity plain = follow(nextStarted(evaluate));
        waitUntil(() -> plain.findViewById(R.id.user$order$commodity$evaluated_content_layout).isShown());
        assertFalse(plain.findViewById(R.id.user$order$commodity$evaluated_shareimg_layout).isShown());
    }

    @Test
    public void evaluationFormRefusesShortTextsAndASeventhPhotoAndDropsPhotosRemovedInTheGallery() throws Exception {
        UserOrderEvaluateActivity evaluate = evaluate("o105");
        tap(rowViews(evaluate, R.id.user$order$evaluate_ptrview).get(0).findViewById(R.id.wstx_user$order$evaluate_item_unevaluate_btn));
        UserOrderCommodityUnEvaluateActivity form = follow(nextStarted(evaluate));
        tapText(form, "发表");
        assertEquals("心得不能为空", toast());
        EditText content = form.findViewById(R.id.user$order$commodity$unevaluate_evaluate_content_etxt);
        // This text is 7 characters long, below the minimum of 10, so it is refused with a second
        // message.
        content.setText("还不错，挺好用");
        tapText(form, "发表");
        assertEquals("心得不能小于10个字符", toast());
        RatingBar rating = form.findViewById(R.id.user$order$commodity$unevaluate_evaluate_ratingbar);
        rating.setRating(0);
        assertEquals(1f, rating.getRating(), 0); // the lowest score is one star

        // Six photos fill the form, after which the add button is hidden.
        for (int i = 1; i <= 6; i++) addPhoto(form, i);
        View add = form.findViewById(R.id.user$order$commodity$unevaluate_shareimg_content_add_img);
        assertEquals(View.GONE, add.getVisibility()); // no seventh photo
        LinearLayout photos = form.findViewById(R.id.user$order$commodity$unevaluate_shareimg_content_layout);
        tap(photos.getChildAt(0)); // the newest
        Intent toGallery = nextStarted(form);
        assertEquals("edit", toGallery.getStringExtra("viewMode"));
        // The gallery works on a parcelled copy of the intent, so its delete cannot touch the
        // form's list; the form changes only through the result intent.
        MyGalleryActivity gallery = follow(parceled(toGallery)); // as between processes: the gallery edits its own copy
        tap(gallery.findViewById(R.id.my$gallery_delete_btn));
        confirm();
        tapText(gallery, "返回");
        // Hands the gallery's result code and intent back to the form, which rebuilds its
        // thumbnails from the kept images.
        shadowOf(form).receiveResult(toGallery, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals(6, photos.getChildCount()); // five photos and the add button
        assertEquals(View.VISIBLE, add.getVisibility());

        // The new text is 16 characters long, at least 10, so this send goes through.
        content.setText("鼠标轻巧，续航也不错，办公够用。");
        tapText(form, "发表");
        waitUntil(form::isFinishing);
        JSONObject evaluation = order("o105").getJSONArray("commodities").getJSONObject(0).getJSONObject("evaluation");
        // Setting the rating to 0 was clamped to one star, and that value is what gets sent.
        assertEquals(1, evaluation.getInt("evaluateRate"));
        JSONArray sent = evaluation.getJSONArray("shareImgs");
        assertEquals(5, sent.length());
        List<String> kept = new ArrayList<>();
        for (Map<String, Object> img : imgs(shadowOf(gallery).getResultIntent())) kept.add(img.get("imgUrl").toString());
        // The five sent images must match, in order, the list the gallery handed back.
        for (int i = 0; i < 5; i++) assertEquals(kept.get(i), sent.getJSONObject(i).getString("imgUrl"));
    }

    /**
     * The server answers some actions with a refusal message; the screen shows it as a toast,
     * stays open and hides its progress bar.
     */
    @Test
    public void actionsTheServerRefusesShowItsMessageAndKeepTheScreen() throws Exception {
        UserOrderInfoActivity info = details("o111");
        // Changes o111 on the server after its details loaded, so the open screen still shows it
        // as pending until it is refreshed.
        order("o111").put("orderState", "unshipped").put("payDate", "2024-06-27 11:00:00"); // paid meanwhile
        // o108 is set shipped before its details load, so the receive button is shown; the next
        // change then makes the server refuse the receipt.
        order("o108").put("orderState", "shipped");
        UserOrderInfoActivity shipped = details("o108");
        order("o108").put("orderState", "unevaluated"); // received on another device
        tapText(shipped, "确认收货");
        confirm();
        waitUntil(() -> "该订单不能确认收货".equals(toast()));
        assertFalse(shipped.isFinishing());
        assertEquals(View.GONE, shipped.findViewById(R.id.user$order$info_progressbar).getVisibility());

        // a pull brings the details up to date
        pull(info.findViewById(R.id.user$order$info_ptrview), false);
        waitUntil(() -> "待发货".equals(text(info, R.id.user$order$info_order_type_txt)));
        // Now unshipped, the order offers only cancel, and its payment date appears.
        assertEquals(List.of("取消订单"), shownButtons(info.findViewById(R.id.wstx_user$order$info_bottombar_layout)));
        assertEquals("2024-06-27 11:00:00", text(info, R.id.wstx_user$order$info_extrainfo_paymentdate_txt));

        start(UserOrderInfoActivity.class, new Intent().putExtra("orderId", "o999"));
        // An unknown order id gets the not-found toast.
        waitUntil(() -> "订单不存在".equals(toast()));
        // Changes the seeded account's userId on the server, so the list request finds no orders
        // for this session and shows the no-data toast.
        server.account("userId", "u1").put("userId", "u9"); // another account's orders are not shown
        start(UserOrdersAllActivity.class, null);
        waitUntil(() -> "暂无数据".equals(toast()));
    }

    // ---- helpers

    private static UserOrderInfoActivity details(String orderId) {
        // Opens the details straight from an intent, the way lists and other screens pass the
        // orderId extra.
        UserOrderInfoActivity info = start(UserOrderInfoActivity.class, new Intent().putExtra("orderId", orderId));
        // The bottom bar shows only once the order has loaded, so returning earlier would give
        // empty fields.
        waitUntil(() -> info.findViewById(R.id.wstx_user$order$info_bottombar_layout).isShown());
        return info;
    }

    // The evaluation overview of an order, as the lists and details open it.
    private static UserOrderEvaluateActivity evaluate(String orderId) {
        UserOrderEvaluateActivity evaluate = start(UserOrderEvaluateActivity.class, new Intent().putExtra("orderId", orderId));
        // Waits for at least one row, meaning the order's commodities have loaded.
        waitUntil(() -> !rowViews(evaluate, R.id.user$order$evaluate_ptrview).isEmpty());
        return evaluate;
    }

    // Picks a picture from the album: the form uploads it and shows its thumbnail.
    private static void addPhoto(UserOrderCommodityUnEvaluateActivity form, int n) throws Exception {
        // Picked images are cached in this folder; if no path is set yet, a temporary directory is
        // created once and reused by later calls.
        if (MyApp.mySDCardImgCacheFolderPath.isEmpty()) MyApp.mySDCardImgCacheFolderPath = Files.createTempDirectory("imgcaches").toString();
        LinearLayout photos = form.findViewById(R.id.user$order$commodity$unevaluate_shareimg_content_layout);
        int before = photos.getChildCount();
        tap(form.findViewById(R.id.user$order$commodity$unevaluate_shareimg_content_add_img));
        // Item 1 of the source dialog is the album choice, which starts an ACTION_GET_CONTENT
        // pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Intent.ACTION_GET_CONTENT, nextStarted(form).getAction());
        // Each n gives a distinct content uri, so the photos added in one form stay apart.
        Uri picked = Uri.parse("content://media/external/images/media/" + n);
        // Makes the shadow resolver return the placeholder image's bytes when the form opens that
        // uri.
        shadowOf(form.getContentResolver()).registerInputStream(picked, new FileInputStream("stubs/data/placeholder.png"));
        // Hands the pick back through onActivityResult with request code 2 and RESULT_OK, then
        // waits for the upload to add one thumbnail.
        form.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntil(() -> photos.getChildCount() == before + 1);
        assertEquals("图片上传成功", toast());
    }

    /**
     * Copies an intent through a Parcel, as passing it between processes would, so the extras in
     * the copy are separate objects from the original's.
     */
    private static Intent parceled(Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // Rewinds the parcel so that createFromParcel reads from the start of what was written,
        // not from past its end.
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        // The parcel is recycled only after the copy has been read from it.
        p.recycle();
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> imgs(Intent intent) {
        return (List<Map<String, Object>>) ((SerializableMap) intent.getSerializableExtra("sMap")).GetMap().get("imgs");
    }

    // The ids of the orders an order list shows, top to bottom.
    private static List<String> ids(Activity a, int ptrId) {
        List<String> ids = new ArrayList<>();
        // Only title rows hold TITLE, so each order is counted once whatever its number of
        // commodities; a list with no rows gives an empty list.
        for (View r : rowViews(a, ptrId)) if (r.findViewById(TITLE) != null) ids.add(text(r, TITLE));
        return ids;
    }

    // The index of the first row of the order that holds the view (its title, commodity, info or control row).
    private static int index(Activity a, int ptrId, String orderId, int viewId) {
        // Every title row resets in to whether it opens the wanted order. A title row that holds
        // viewId is itself returned, which is how TITLE and title-row ids find the order's first
        // row.
        List<View> rows = rowViews(a, ptrId);
        boolean in = false;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).findViewById(TITLE) != null) in = text(rows.get(i), TITLE).equals(orderId);
            if (in && rows.get(i).findViewById(viewId) != null) return i;
        }
        // Fails the test with the order id when that order has no row holding the view.
        throw new AssertionError(orderId);
    }

    /**
     * Fetches the row that index() picks, for example the first commodity row of o111 for
     * COMMODITY.
     */
    private static View row(Activity a, int ptrId, String orderId, int viewId) {
        return rowViews(a, ptrId).get(index(a, ptrId, orderId, viewId));
    }

    private static List<String> buttons(Activity a, int ptrId, String orderId) {
        // The buttons of an order are its control row's visible buttons, in layout order.
        return shownButtons(row(a, ptrId, orderId, CONTROL));
    }

    private static Button button(Activity a, int ptrId, String orderId, String label) {
        // Looks the button up in the order's control row by its label, then casts it, since
        // callers tap it as a Button.
        return (Button) withText(row(a, ptrId, orderId, CONTROL), label);
    }

    private static List<String> shownButtons(View v) {
        List<String> shown = new ArrayList<>();
        // Only the view's own visibility is checked, not its ancestors'; the walk goes depth
        // first, so buttons come out in layout order.
        if (v instanceof Button && v.getVisibility() == View.VISIBLE) shown.add(((Button) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) shown.addAll(shownButtons(((ViewGroup) v).getChildAt(i)));
        return shown;
    }

    private static void confirm() {
        // Acts on the most recent dialog, so it must come right after the tap that opened the
        // dialog being confirmed.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }
}
