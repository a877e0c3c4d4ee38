/*
 * Drives the store's cart, settlement with its pickers, payment and shipment-list screens,
 * checking what they display and what the server holds afterward. Server data is seeded and read
 * through call(), which sends the store session and fails the test on any non-success reply, and
 * through server.state() lists that tests edit in place. A checkout starts either from cart rows
 * checked in StoreCartActivity or from a commodities JSON array put straight into the settlement
 * Intent. Pickers are followed from their start Intent and their choice is handed back with
 * returnTo, after which settlement shows new amounts. The WeChat pay answer is a static switch,
 * reset after each test.
 */
package com.talrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrilia.backend.Backend;
import com.talrilia.mobile.wxapi.WXPayEntryActivity;
import com.talrilia.store.MyStore;
import com.talrilia.user.MyUser;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// Area 5: the cart, checkout (settlement and its pickers), payment and the shipments list.
public class CartCheckoutTest extends ScreenTest {
    /**
     * Row texts used to find cart and settlement rows: K87 is commodity c1 at ￥299 and M6 is c8 at
     * ￥149.
     */
    private static final String K87 = "星河 K87 机械键盘 红轴", M6 = "雷霆 M6 游戏鼠标 黑色";

    @After
    public void unpaid() {
        // payAnswersPaid is a static on the WeChat factory; setting it back to false keeps one
        // paying test from making later ones pay.
        WXAPIFactory.payAnswersPaid = false;
    }

    @Test
    public void viewCartMergesTheLocalItemsIntoTheServerCart() throws Exception {
        signIn();
        // The server cart starts with c8, while c1 x2 sits only in the local cart table.
        call("MergeStoreCartData", "commodities", items("c8", 1));
        new MyStore().InsertOrUpdateCartDB(RuntimeEnvironment.getApplication(), "c1", 2, false); // added on the commodity page
        StoreCartActivity cart = start(StoreCartActivity.class, null);
        // Opening the cart merges the local rows into the server cart after its own rows and then
        // empties the local table.
        waitUntil(() -> "购物车同步成功".equals(toast()));
        View m6 = row(cart, R.id.store$cart_ptrview, M6), k87 = row(cart, R.id.store$cart_ptrview, K87);
        assertEquals("￥149.00", text(m6, R.id.wstx_store$cart_item_info_price_txt));
        assertEquals("黑色", text(m6, R.id.wstx_store$cart_item_info_specification_txt));
        assertEquals("x2", text(k87, R.id.wstx_store$cart_item_info_count_txt));
        assertEquals(0, new MyStore().CartData(cart).length());
        assertEquals("[c8x1, c1x2]", serverCart());
    }

    @Test
    public void editCartSavesCountsAndDeletionsToTheServer() throws Exception {
        signIn();
        StoreCartActivity cart = cartWith(items("c1", 1, "c8", 1));
        tap(cart, R.id.store$cart_edit_btn);
        // Edit mode turns the button into 完成; tapping it again saves and turns it back to 编辑.
        assertEquals("完成", text(cart, R.id.store$cart_edit_btn));
        View k87 = row(cart, R.id.store$cart_ptrview, K87);
        // the count dialog takes an emptied field as 1
        tap(k87.findViewById(R.id.wstx_store$cart_item_edit_count_txt));
        Dialog countBar = ShadowDialog.getLatestDialog();
        ((EditText) countBar.findViewById(R.id.wstx_store$cart_alertbar_edit_etxt)).setText("");
        tap(countBar.findViewById(R.id.wstx_store$cart_alertbar_positive_btn));
        assertEquals("1", text(k87, R.id.wstx_store$cart_item_edit_count_txt));
        // The plus button counts up from the value the dialog set, 1 to 2.
        tap(k87.findViewById(R.id.wstx_store$cart_item_edit_add_btn));
        assertEquals("2", text(k87, R.id.wstx_store$cart_item_edit_count_txt));
        tap(row(cart, R.id.store$cart_ptrview, M6).findViewById(R.id.wstx_store$cart_item_check_btn));
        // Deleting the checked M6 row happens on screen; the server sees it once editing ends.
        tap(cart, R.id.wstx_store$cart_bottombar_delete_btn);
        tap(cart, R.id.store$cart_edit_btn);
        StoreCartActivity c = cart;
        waitUntil(() -> "编辑".equals(text(c, R.id.store$cart_edit_btn)));
        // The server cart is left with K87 at count 2 and nothing checked, so the settlement
        // button counts 0.
        assertEquals("[c1x2]", serverCart());
        assertEquals("结算(0)", text(cart, R.id.wstx_store$cart_bottombar_settlement_btn));
    }

    @Test
    public void aRecycledCartRowActsOnTheItemItShows() throws Exception {
        signIn();
        // Twelve items make more rows than the list lays out at once.
        StoreCartActivity cart = cartWith(items("c1", 1, "c2", 1, "c3", 1, "c4", 1, "c5", 1, "c6", 1, "c7", 1, "c8", 1, "c9", 1, "c10", 1, "c11", 1, "c12", 1));
        ListView list = list(cart, R.id.store$cart_ptrview);
        waitUntil(() -> { // scrolled as a swipe does, rows are recycled
            list.scrollListBy(list.getHeight() / 2);
            // Scrolling by half a list height per try, until the row appears, makes the list reuse
            // row views for other items.
            return row(cart, R.id.store$cart_ptrview, "云帆 S1 办公鼠标 灰色") != null;
        });
        // Checking that row selects only that mouse, whose price is ￥39.0.
        tap(row(cart, R.id.store$cart_ptrview, "云帆 S1 办公鼠标 灰色").findViewById(R.id.wstx_store$cart_item_check_btn));
        assertEquals("￥39.0", text(cart, R.id.wstx_store$cart_bottombar_amount_value));
        // select-all reaches the rows scrolled out of sight too
        tap(cart, R.id.wstx_store$cart_bottombar_checkedall_btn);
        // ￥2538.0 is the sum of all twelve items at count 1, and the settlement button counts 12.
        assertEquals("￥2538.0", text(cart, R.id.wstx_store$cart_bottombar_amount_value));
        assertEquals("结算(12)", text(cart, R.id.wstx_store$cart_bottombar_settlement_btn));
    }

    @Test
    public void aFailedCartSaveRestoresTheRowsAndTheirTotals() throws Exception {
        signIn();
        StoreCartActivity cart = cartWith(items("c1", 1));
        tap(row(cart, R.id.store$cart_ptrview, K87).findViewById(R.id.wstx_store$cart_item_check_btn));
        tap(cart, R.id.store$cart_edit_btn);
        tap(cart, R.id.wstx_store$cart_bottombar_delete_btn);
        // Clearing the server's sessions makes the save reply with the sign-in error.
        server.sessions().clear(); // the session has expired
        tap(cart, R.id.store$cart_edit_btn);
        waitUntil(() -> "请先登录".equals(toast()));
        // After the failed save the screen leaves edit mode with K87 back and still checked:
        // ￥299.0 and a count of 1.
        assertEquals("编辑", text(cart, R.id.store$cart_edit_btn));
        assertEquals("￥299.0", text(cart, R.id.wstx_store$cart_bottombar_amount_value));
        assertEquals("结算(1)", text(cart, R.id.wstx_store$cart_bottombar_settlement_btn));
    }

    @Test
    public void emptyCartAndLoggedOutSettlement() throws Exception {
        // Signed out with nothing stored locally, the cart reports it is empty.
        StoreCartActivity cart = start(StoreCartActivity.class, null);
        waitUntil(() -> "您的购物车空空如也".equals(toast()));
        new MyStore().InsertOrUpdateCartDB(cart, "c1", 1, false);
        cart = start(StoreCartActivity.class, null);
        waitUntil(() -> "购物车同步成功".equals(toast()));
        assertEquals(1, new MyStore().CartData(cart).length()); // kept locally until login
        // Settling while signed out starts the login screen instead of settlement.
        tap(row(cart, R.id.store$cart_ptrview, K87).findViewById(R.id.wstx_store$cart_item_check_btn));
        tap(cart, R.id.wstx_store$cart_bottombar_settlement_btn);
        assertEquals(UserLoginActivity.class.getName(), nextStarted(cart).getComponent().getClassName());
    }

    @Test
    public void checkoutShowsTheCheckedItemsWithAddressOffersAndFees() throws Exception {
        signIn();
        StoreCartActivity cart = cartWith(items("c1", 1, "c8", 1));
        tap(row(cart, R.id.store$cart_ptrview, K87).findViewById(R.id.wstx_store$cart_item_check_btn));
        tap(cart, R.id.wstx_store$cart_bottombar_settlement_btn);
        // Only K87 was checked, so settlement lists one piece at ￥299.00 with the default address
        // of 张三.
        StoreSettlementActivity s = settlement(nextStarted(cart));
        assertEquals("张三", text(s, R.id.wstx_store$settlement_main_consigneeaddressinfo_default_consigneename_txt));
        assertEquals("广东省广州市天河区  天河路88号", text(s, R.id.wstx_store$settlement_main_consigneeaddressinfo_default_consigneeaddress_txt));
        assertEquals("（共1件）", text(s, R.id.wstx_store$settlement_main_commoditiesinfo_count_txt));
        assertEquals("0张可用", text(s, R.id.wstx_store$settlement_main_preferentialinfo_coupon_hint_txt));
        // One hundred fever coins are offered for ￥1.0.
        assertEquals("可用100发烧币抵￥1.0", text(s, R.id.wstx_store$settlement_main_preferentialinfo_fevercurrencies_hint_txt));
        assertEquals("￥299.00", text(s, R.id.wstx_store$settlement_main_amountinfo_commoditiesamount_txt));
        assertEquals("标准快递：￥6", text(s, R.id.wstx_store$settlement_main_expressesinfo_normal_txt));
        assertEquals("顺丰快递：￥12", text(s, R.id.wstx_store$settlement_main_expressesinfo_exp_txt));
        // No delivery method is chosen yet, so the total is goods only: 299.0.
        assertEquals("299.0", text(s, R.id.wstx_store$settlement_main_bottombar_aggregateamount_value_txt));
    }

    @Test
    public void eachPickRecomputesTheAmountsAndKeepsTheFreight() throws Exception {
        signIn();
        // A second, non-default address in Beijing; choosing it changes the standard freight from
        // ￥6 to ￥10.
        server.state("consigneeAddresses").add(Backend.obj("consigneeAddressId", "ca9", "userId", "u1", "consigneeName", "李四",
                "consigneePhone", "13900000000", "provinceId", "110000", "provinceName", "北京市", "cityId", "110100", "cityName", "北京市",
                "districtId", "110105", "districtName", "朝阳区", "addressInfo", "建国路1号", "isDefault", false));
        server.state("receivedCoupons").add(Backend.obj("userId", "u1", "couponId", "cp1", "receivedDate", Backend.today(), "isUsed", false));
        // Settlement here starts from a commodities extra alone, given as JSON text.
        StoreSettlementActivity s = settlement(new Intent().putExtra("commodities", items("c1", 1).toString()));
        assertEquals("1张可用", text(s, R.id.wstx_store$settlement_main_preferentialinfo_coupon_hint_txt));

        tap(s, R.id.wstx_store$settlement_main_consigneeaddressinfo_layout);
        Intent picker = nextStarted(s);
        StoreSettlementConsigneeAddressesActivity addresses = follow(picker);
        waitUntil(() -> row(addresses, R.id.store$settlement$consigneeaddresses_ptrview, "李四") != null);
        // Row 1 of the address picker is the added Beijing address.
        itemClick(addresses, R.id.store$settlement$consigneeaddresses_ptrview, 1);
        returnTo(s, picker, addresses);
        // The freight label reads ￥10 once settlement has the new address; tapping it then picks
        // standard delivery.
        waitUntil(() -> "标准快递：￥10".equals(text(s, R.id.wstx_store$settlement_main_expressesinfo_normal_txt)) && shown(s, R.id.wstx_store$settlement_main_expressesinfo_normal_txt));
        assertEquals("李四", text(s, R.id.wstx_store$settlement_main_consigneeaddressinfo_default_consigneename_txt));
        tap(s, R.id.wstx_store$settlement_main_expressesinfo_normal_txt);
        // 299 goods + 10 freight = 309.0.
        assertEquals("309.0", text(s, R.id.wstx_store$settlement_main_bottombar_aggregateamount_value_txt));

        pickCoupon(s);
        assertEquals("已抵￥20", text(s, R.id.wstx_store$settlement_main_preferentialinfo_coupon_hint_txt));
        assertEquals("- ￥20.00", text(s, R.id.wstx_store$settlement_main_amountinfo_preferentialamount_txt));
        assertEquals("￥10.0", text(s, R.id.wstx_store$settlement_main_amountinfo_transportationcost_txt));
        // The ￥20 coupon, usable from ￥199: 299 - 20 + 10 = 289.0, with the freight unchanged.
        assertEquals("289.0", text(s, R.id.wstx_store$settlement_main_bottombar_aggregateamount_value_txt));

        tap(s, R.id.wstx_store$settlement_main_preferentialinfo_fevercurrencies_use_img);
        waitUntil(() -> "- ￥21.00".equals(text(s, R.id.wstx_store$settlement_main_amountinfo_preferentialamount_txt)));
        assertEquals("已用100发烧币抵￥1.0", text(s, R.id.wstx_store$settlement_main_preferentialinfo_fevercurrencies_hint_txt));
        assertEquals("￥10.0", text(s, R.id.wstx_store$settlement_main_amountinfo_transportationcost_txt));
        // Adding 100 coins for ￥1 brings the discount to 21: 299 - 21 + 10 = 288.0.
        assertEquals("288.0", text(s, R.id.wstx_store$settlement_main_bottombar_aggregateamount_value_txt));

        // The 说明 link opens the coin rules panel and 关闭 hides it again.
        tapText(s, "说明");
        assertTrue(shown(s, R.id.wstx_fevercurrencies$illustrate_layout));
        assertTrue(text(s, R.id.wstx_fevercurrencies$illustrate_content_txt).startsWith("1.100发烧币可抵扣1元"));
        tapText(s, "关闭");
        assertFalse(shown(s, R.id.wstx_fevercurrencies$illustrate_layout));
    }

    @Test
    public void settledCommoditiesListsThemAll() throws Exception {
        signIn();
        // Four distinct commodities and five pieces; the summary row shows a more arrow and opens
        // the full list.
        StoreSettlementActivity s = settlement(new Intent().putExtra("commodities", items("c1", 2, "c8", 1, "c13", 1, "c24", 1).toString()));
        assertTrue(shown(s, R.id.wstx_store$settlement_main_commoditiesinfo_more_img));
        tap(s, R.id.wstx_store$settlement_main_commoditiesinfo_layout);
        StoreSettlementCommoditiesActivity list = follow(nextStarted(s));
        assertEquals("共5件", text(list, R.id.store$settlement$commodities_count_txt));
        View k87 = row(list, R.id.store$settlement$commodities_listview, K87);
        assertEquals("x2", text(k87, R.id.wstx_store$settlement$commodities_item_count_txt));
        assertEquals("￥299.00", text(k87, R.id.wstx_store$settlement$commodities_item_price_txt));
        // The full list has one row per commodity, not one per piece.
        assertEquals(4, ((ListView) list.findViewById(R.id.store$settlement$commodities_listview)).getAdapter().getCount());
    }

    @Test
    public void submittingCreatesThePendingOrderAndOpensPayment() throws Exception {
        signIn();
        server.state("receivedCoupons").add(Backend.obj("userId", "u1", "couponId", "cp1", "receivedDate", Backend.today(), "isUsed", false));
        call("MergeStoreCartData", "commodities", items("c1", 1, "c8", 1));
        StoreSettlementActivity s = settlement(new Intent().putExtra("commodities", items("c1", 1).toString()));

        // The invoice row is the parent of its letterhead label, so the tap goes to that parent.
        tap((View) s.findViewById(R.id.wstx_store$settlement_main_invoiceinfo_letterhead_txt).getParent());
        Intent invoiceIntent = nextStarted(s);
        StoreSettlementInvoiceActivity invoice = follow(invoiceIntent);
        ((EditText) invoice.findViewById(R.id.store$settlement$invoice_letterhead_etxt)).setText("塔瑞科技");
        tap(invoice, R.id.store$settlement$invoice_content_computercomponents_txt);
        tapText(invoice, "确定");
        // The invoice picker's result brings the letterhead and the 电脑配件 content back to
        // settlement.
        returnTo(s, invoiceIntent, invoice);
        assertEquals("塔瑞科技", text(s, R.id.wstx_store$settlement_main_invoiceinfo_letterhead_txt));
        assertEquals("电脑配件", text(s, R.id.wstx_store$settlement_main_invoiceinfo_content_txt));

        pickCoupon(s);
        tap(s, R.id.wstx_store$settlement_main_preferentialinfo_fevercurrencies_use_img);
        waitUntil(() -> "- ￥21.00".equals(text(s, R.id.wstx_store$settlement_main_amountinfo_preferentialamount_txt)));
        // SF express at ￥12 is chosen before submitting.
        tap(s, R.id.wstx_store$settlement_main_expressesinfo_exp_txt);
        ((EditText) s.findViewById(R.id.wstx_store$settlement_main_feedbackinfo_content_etxt)).setText("工作日送货");
        tap(s, R.id.wstx_store$settlement_main_bottombar_submit_btn);
        Intent pay = nextStarted(s);
        assertEquals(StoreOrderPaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("StoreSettlement", pay.getStringExtra("sourcePage"));

        JSONObject order = order(pay.getStringExtra("orderId"));
        assertEquals("pending", order.getString("orderState"));
        assertEquals("290.00", order.getString("aggregateAmount")); // 299 - 20 - 1 + 12
        assertEquals("12.00", order.getString("transportationCost"));
        assertEquals("塔瑞科技", order.getString("invoiceLetterhead"));
        assertEquals("工作日送货", order.getString("feedback"));
        assertEquals("张三", order.getString("consigneeName"));
        // Ordered commodities leave the server cart, so only c8 remains.
        assertEquals("[c8x1]", serverCart());
        // The coupon is marked used, the 100 coins are spent down to zero, and the last coin
        // record logs -100.
        assertTrue(server.state("receivedCoupons").get(0).getBoolean("isUsed"));
        assertEquals(0, server.account("userName", "tester").getInt("feverCurrencies"));
        assertEquals(-100, server.state("feverRecords").get(server.state("feverRecords").size() - 1).getInt("recordCount"));

        StoreOrderPaymentActivity payment = follow(pay);
        waitUntil(() -> shown(payment, R.id.store$order$payment_main_layout));
        // The payment screen shows the same 290.00 and the new order id.
        assertEquals("￥290.00", text(payment, R.id.store$order$payment_order_amount_txt));
        assertEquals(order.getString("orderId"), text(payment, R.id.store$order$payment_order_id_txt));
    }

    @Test
    public void settlementRulesAndErrors() throws Exception {
        signIn();
        StoreSettlementActivity s = settlement(new Intent().putExtra("commodities", items("c1", 1).toString()));
        tap(s, R.id.wstx_store$settlement_main_bottombar_submit_btn);
        // Submitting with no delivery method chosen is refused with a toast.
        assertEquals("请选择配送方式", toast());

        StoreSettlementInvoiceActivity invoice = start(StoreSettlementInvoiceActivity.class,
                new Intent().putExtra("invoiceLetterhead", "个人").putExtra("invoiceContent", "明细"));
        ((EditText) invoice.findViewById(R.id.store$settlement$invoice_letterhead_etxt)).setText(" ");
        tapText(invoice, "确定");
        assertEquals("发票抬头不能为空", toast());
        assertFalse(invoice.isFinishing());

        // With no addresses on the server, settlement asks for one, shows the empty hint and
        // refuses to submit.
        server.state("consigneeAddresses").clear();
        StoreSettlementActivity none = start(StoreSettlementActivity.class, new Intent().putExtra("commodities", items("c1", 1).toString()));
        waitUntil(() -> "请选择收货地址".equals(toast()));
        assertTrue(shown(none, R.id.store$settlement_main_consigneeaddressinfo_empty_hint_txt));
        tap(none, R.id.wstx_store$settlement_main_bottombar_submit_btn);
        assertEquals("请选择收货地址以确保商品顺利送达", toast());

        // c6 is off sale: the screen names it in a toast and hides the goods section.
        StoreSettlementActivity offSale = start(StoreSettlementActivity.class, new Intent().putExtra("commodities", items("c6", 1).toString()));
        waitUntil(() -> "商品已下架：云帆 C1 薄膜键盘 黑色".equals(toast()));
        assertFalse(shown(offSale, R.id.wstx_store$settlement_main_commoditiesinfo_layout));
    }

    @Test
    public void payingAnswersUnpaidAndTheOrderStaysPendingUnlessTheTestSwitchPays() throws Exception {
        signIn();
        // placeOrder uses standard delivery to the default address: 299 + 6 = 305.00.
        String orderId = placeOrder("c1", 1);
        ActivityController<StoreOrderPaymentActivity> controller = Robolectric.buildActivity(StoreOrderPaymentActivity.class,
                new Intent().putExtras(bundle("sourcePage", "userOrders", "orderId", orderId))).setup();
        // A controller is kept so the screen can be paused and resumed after each pay answer.
        StoreOrderPaymentActivity payment = controller.get();
        waitUntil(() -> shown(payment, R.id.store$order$payment_main_layout));
        assertEquals("￥305.00", text(payment, R.id.store$order$payment_order_amount_txt));

        // With the switch off, Alipay answers cancelled.
        tapText(payment, "支付宝支付");
        assertEquals("已取消支付", toast());

        tapText(payment, "微信支付");
        // The WeChat entry screen shows the cancelled toast, finishes itself and leaves
        // isPaySuccess false; the order stays pending.
        WXPayEntryActivity wx = follow(nextStarted(payment));
        assertEquals("已取消支付", toast());
        assertTrue(wx.isFinishing());
        assertFalse(WXPayEntryActivity.isPaySuccess);
        assertEquals("pending", order(orderId).getString("orderState"));
        // Resuming after an unpaid answer keeps the payment screen open.
        controller.pause().resume();
        assertFalse(payment.isFinishing());

        // With the switch on, the same path reports success, and the next resume finishes payment
        // with result 300.
        WXAPIFactory.payAnswersPaid = true;
        tapText(payment, "微信支付");
        follow(nextStarted(payment));
        assertEquals("支付成功", toast());
        controller.pause().resume();
        waitUntil(payment::isFinishing);
        assertEquals(300, shadowOf(payment).getResultCode());
    }

    @Test
    public void paymentOfAnUnknownOrAlreadyPaidOrderIsRefused() throws Exception {
        signIn();
        // o0 is an order id the server does not have: the screen toasts and keeps its main layout
        // hidden.
        StoreOrderPaymentActivity unknown = start(StoreOrderPaymentActivity.class, new Intent().putExtras(bundle("sourcePage", "userOrders", "orderId", "o0")));
        waitUntil(() -> "订单不存在".equals(toast()));
        assertFalse(shown(unknown, R.id.store$order$payment_main_layout));
        String orderId = placeOrder("c1", 1);
        // Marking the order unshipped makes payment refuse it as needing no payment.
        order(orderId).put("orderState", "unshipped");
        start(StoreOrderPaymentActivity.class, new Intent().putExtras(bundle("sourcePage", "userOrders", "orderId", orderId)));
        waitUntil(() -> "该订单无需支付".equals(toast()));
    }

    @Test
    public void shipmentsListShowsPaidOrdersWithTheirStatus() throws Exception {
        signIn();
        server.state("orders").clear(); // the catalogue's orders aside
        start(StoreLogisticsActivity.class, null);
        // With no paid orders, the list reports no data.
        waitUntil(() -> "暂无数据".equals(toast()));
        String unshipped = placeOrder("c1", 1), shipped = placeOrder("c8", 2);
        placeOrder("c13", 1); // still pending: not listed
        // Only unshipped and shipped orders are listed; the shipped one also gets a logistics
        // status.
        order(unshipped).put("orderState", "unshipped");
        order(shipped).put("orderState", "shipped").getJSONObject("logistics").put("logisticsStatus", "运输中");

        StoreLogisticsActivity list = start(StoreLogisticsActivity.class, null);
        // Rows are found by text, and each order's row shows its order id.
        waitUntil(() -> row(list, R.id.store$logistics_ptrview, shipped) != null);
        assertEquals("运输中", text(row(list, R.id.store$logistics_ptrview, shipped), R.id.wstx_store$logistics_item_head_logisticsstatus_txt));
        assertEquals("待收货", text(row(list, R.id.store$logistics_ptrview, shipped), R.id.wstx_store$logistics_item_head_order_type_txt));
        assertEquals("待发货", text(row(list, R.id.store$logistics_ptrview, unshipped), R.id.wstx_store$logistics_item_head_order_type_txt));
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.store$logistics_ptrview)).getRefreshableView();
        assertEquals(7, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount()); // two orders of one item
        // The ￥304.00 row is the shipped order: 2 × 149 + 6 freight.
        assertEquals("（含运费￥6.00）", text(row(list, R.id.store$logistics_ptrview, "￥304.00"), R.id.wstx_store$logistics_item_bottom_transportationcost_txt));

        itemClick(list, R.id.store$logistics_ptrview, 1); // the first order's commodity
        Intent info = nextStarted(list);
        assertEquals(UserOrderInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(shipped, info.getStringExtra("orderId"));
        // findViewById returns the first logistics button in the list, which belongs to the
        // shipped order listed first.
        tap(list.findViewById(R.id.wstx_store$logistics_item_bottom_logistics_btn));
        Intent logistics = nextStarted(list);
        assertEquals(UserOrderLogisticsActivity.class.getName(), logistics.getComponent().getClassName());
        assertEquals(shipped, logistics.getStringExtra("orderId"));
    }

    // ---- helpers

    private JSONObject call(String action, Object... kv) throws Exception {
        // Every call carries the store session; the reply text is the assertion message, so a
        // failing action shows the server's answer.
        JSONObject reply = server.call(action, Backend.obj(kv).put("userStoreSession", MyUser.myUserStoreSession));
        assertEquals(reply.toString(), "success", reply.getString("status"));
        return reply.getJSONObject("result");
    }

    private static JSONArray items(Object... idCount) throws Exception {
        JSONArray arr = new JSONArray();
        // Arguments come as id, count pairs, so their number must be even; each count is sent as a
        // string, e.g. items("c1", 2) gives one row with commodityCount "2".
        for (int i = 0; i < idCount.length; i += 2) arr.put(Backend.obj("commodityId", idCount[i], "commodityCount", String.valueOf(idCount[i + 1])));
        return arr;
    }

    private String serverCart() throws Exception {
        // Merging an empty array adds nothing and returns the whole server cart, turned here into
        // text such as [c8x1, c1x2].
        JSONArray rows = call("MergeStoreCartData", "commodities", new JSONArray()).getJSONArray("commodities");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) s.append(i == 0 ? "" : ", ").append(rows.getJSONObject(i).getString("commodityId")).append("x").append(rows.getJSONObject(i).getString("commodityCount"));
        return "[" + s + "]";
    }

    private StoreCartActivity cartWith(JSONArray commodities) throws Exception {
        // Seeds the server cart, then opens the cart screen and waits for its sync.
        call("MergeStoreCartData", "commodities", commodities);
        StoreCartActivity cart = start(StoreCartActivity.class, null);
        waitUntil(() -> "购物车同步成功".equals(toast()) && list(cart, R.id.store$cart_ptrview).getChildCount() > 2); // rows beside the header and footer
        return cart;
    }

    private static StoreSettlementActivity settlement(Intent intent) {
        // The class name is set on the given Intent, so a bare commodities Intent opens
        // settlement; the wait ends once the delivery options show.
        StoreSettlementActivity s = ScreenTest.<StoreSettlementActivity>follow(intent.setClassName("com.talrilia.mobile", StoreSettlementActivity.class.getName()));
        waitUntil(() -> shown(s, R.id.wstx_store$settlement_main_expressesinfo_normal_txt));
        return s;
    }

    private static void pickCoupon(StoreSettlementActivity s) {
        // The coupon row is the parent of its hint label.
        tap((View) s.findViewById(R.id.wstx_store$settlement_main_preferentialinfo_coupon_hint_txt).getParent());
        Intent started = nextStarted(s);
        StoreSettlementCouponsActivity coupons = follow(started);
        // Waits for the coupon usable from ￥199, picks row 0, returns the choice and waits for the
        // 已抵 hint.
        waitUntil(() -> row(coupons, R.id.store$settlement$coupons_ptrview, "满199元可用") != null);
        itemClick(coupons, R.id.store$settlement$coupons_ptrview, 0);
        returnTo(s, started, coupons);
        waitUntil(() -> text(s, R.id.wstx_store$settlement_main_preferentialinfo_coupon_hint_txt).startsWith("已抵"));
    }

    private String placeOrder(String id, int count) throws Exception {
        // Fixed to address ca1, a personal invoice, express 0, no coupon and no coins; returns the
        // new order id.
        return call("StoreSettlement", "consigneeAddressId", "ca1", "commodities", items(id, count), "invoiceLetterhead", "个人",
                "invoiceContent", "明细", "feedBack", "", "expressId", 0, "couponId", "", "feverCurrenciesUsedCount", 0).getString("orderId");
    }

    private static Bundle bundle(String... kv) {
        Bundle b = new Bundle();
        // Keys and values alternate, and every value is stored as a string.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return b;
    }

    private static boolean shown(Activity a, int id) {
        // Compares the view's own visibility only, so a view inside a hidden parent still counts
        // as shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // The list row (of a ListView or a pull-to-refresh list) that shows the text, or null.
    private static View row(Activity a, int listId, String text) {
        View v = a.findViewById(listId);
        // Pull-to-refresh wrappers are unwrapped to their inner ListView; only laid-out children
        // are searched, so rows scrolled out of view are not found.
        ViewGroup list = v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ViewGroup) v;
        for (int i = 0; i < list.getChildCount(); i++) if (withText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        return null;
    }
}
