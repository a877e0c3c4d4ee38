// Part of the stand-in for the app's backend, which is not here: the store cart, the settlement
// (amounts, express fees, the order it creates in b.state("orders")), the order's payment info and
// the shipments list. Payment itself is not rebuilt: WeChat prepay info is issued, but nothing here
// marks an order paid.
package com.talrilia.backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one in-memory cart per userId and turns each request's commodity list into checked
 * {commodityId, commodityCount} rows with items() before anything is priced or stored. Pricing
 * goes through amounts(), which takes the commodity total from CouponActions.amount, adds a
 * received coupon's discount and the currencies at 100 per ￥1, and caps the discount at that
 * total. StoreSettlement then adds the express fee, which fees() chooses by walking an address's
 * division up through parentId to its province, and appends the order to the shared
 * b.state("orders"). Only after that does it take the settled counts out of the cart, mark one
 * matching received coupon used, and debit the currencies with a feverRecords row. The payment and
 * shipment actions read those orders back by userId and orderState.
 */
public class CartActions {
    static final String WAREHOUSE_PROVINCE = "440000";
    static final BigDecimal HUNDRED = new BigDecimal(100);
    private final Backend b;
    private final Map<String, List<JSONObject>> carts = new HashMap<>(); // userId → [{commodityId, commodityCount}]

    public CartActions(Backend b) {
        this.b = b;
        // The local pending rows are added to the user's cart; without a session they are only
        // described back.
        b.on("MergeStoreCartData", req -> {
            JSONObject user = b.optUser(req);
            List<JSONObject> cart = user == null ? new ArrayList<>() : cart(user);
            for (JSONObject c : items(req.arr("commodities"), false)) add(cart, c.getString("commodityId"), c.getInt("commodityCount"));
            return Backend.obj("commodities", describe(cart));
        });
        b.on("UpdateStoreCartData", req -> {
            JSONObject user = b.user(req);
            List<JSONObject> cart = new ArrayList<>();
            for (JSONObject c : items(req.arr("commodities"), false)) add(cart, c.getString("commodityId"), c.getInt("commodityCount"));
            carts.put(user.getString("userId"), cart);
            return new JSONObject();
        });
        b.on("GetStoreSettlementInfo", req -> {
            JSONObject user = b.user(req);
            List<JSONObject> items = items(req.arr("commodities"), true);
            BigDecimal amount = CouponActions.amount(b, items);
            JSONObject address = new JSONObject();
            for (JSONObject a : AddressActions.shown(b, user)) if (address.length() == 0 || a.optBoolean("isDefault")) address = a;
            int coupons = 0;
            for (JSONObject r : b.state("receivedCoupons")) if (Backend.mine(user, r) && CouponActions.usable(b, r, amount)) coupons++;
            int count = 0;
            for (JSONObject c : items) count += c.getInt("commodityCount");
            return Backend.obj("consigneeAddressInfo", address,
                    "commoditiesInfo", Backend.obj("count", count, "commodities", describe(items)),
                    "couponsInfo", Backend.obj("count", String.valueOf(coupons)),
                    "feverCurrenciesInfo", Backend.obj("validCount", validCurrencies(user, amount), "totalCount", user.optInt("feverCurrencies")),
                    "amountInfo", Backend.obj("commoditiesAmount", money(amount), "aggregateAmount", money(amount)));
        });
        b.on("UpdateStoreSettlementInfo", req -> {
            JSONObject user = b.user(req);
            if (!req.opt("consigneeAddressId").isEmpty()) address(user, req.opt("consigneeAddressId"));
            return amounts(user, items(req.arr("commodities"), true), req.opt("couponId"), req.num("feverCurrenciesUsedCount", 0));
        });
        b.on("GetExpressFee", req -> {
            b.user(req);
            return fees(req.str("provinceId"));
        });
        b.on("StoreSettlement", req -> {
            JSONObject user = b.user(req);
            if (req.opt("consigneeAddressId").isEmpty()) throw new Fail("请选择收货地址");
            JSONObject address = address(user, req.opt("consigneeAddressId"));
            int expressId = req.num("expressId", -1);
            if (expressId != 0 && expressId != 1) throw new Fail("请选择配送方式");
            int fee = fees(address.getString("districtId")).getInt(expressId == 0 ? "NormalCharge" : "ExpCharge");
            if (fee < 0) throw new Fail("该地区不支持此配送方式");
            String letterhead = req.opt("invoiceLetterhead").trim(), content = req.opt("invoiceContent");
            if (letterhead.isEmpty()) throw new Fail("发票抬头不能为空");
            if (!content.equals("明细") && !content.equals("电脑配件")) throw new Fail("参数错误：invoiceContent");
            List<JSONObject> items = items(req.arr("commodities"), true);
            int currencies = req.num("feverCurrenciesUsedCount", 0);
            String couponId = req.opt("couponId");
            JSONObject amounts = amounts(user, items, couponId, currencies).put("transportationCost", money(new BigDecimal(fee)));
            amounts.put("aggregateAmount", money(new BigDecimal(amounts.getString("aggregateAmount")).add(new BigDecimal(fee))));

            JSONArray commodities = describe(items);
            for (int i = 0; i < commodities.length(); i++) commodities.getJSONObject(i).put("isEvaluated", false);
            String expressName = expressId == 0 ? "标准快递" : "顺丰快递";
            JSONObject order = Backend.obj("orderId", b.nextId("o"), "userId", user.getString("userId"), "orderState", "pending",
                    "commodities", commodities, "consigneeAddressId", address.getString("consigneeAddressId"),
                    "consigneeName", address.getString("consigneeName"), "consigneePhone", address.getString("consigneePhone"),
                    "consigneeAddress", address.getString("provinceName") + address.getString("cityName") + address.getString("districtName") + "  " + address.getString("addressInfo"),
                    "invoiceLetterhead", letterhead, "invoiceContent", content, "feedback", req.opt("feedBack"),
                    "couponId", couponId, "feverCurrencies", currencies, "expressId", expressId, "expressName", expressName,
                    "createDate", Backend.now(), "payDate", "", "shipDate", "", "receiveDate", "",
                    "logistics", Backend.obj("logisticsStatus", "", "logisticsOrderId", "", "logisticsCompanyName", expressName, "logisticsDetails", new JSONArray()));
            for (String k : new String[] {"commoditiesAmount", "transportationCost", "preferentialAmount", "aggregateAmount"}) order.put(k, amounts.getString(k));
            b.state("orders").add(order);

            List<JSONObject> cart = cart(user);
            for (JSONObject c : items) add(cart, c.getString("commodityId"), -c.getInt("commodityCount"));
            for (JSONObject r : b.state("receivedCoupons")) if (couponId.equals(r.optString("couponId")) && Backend.mine(user, r) && !r.optBoolean("isUsed")) {
                r.put("isUsed", true);
                break;
            }
            if (currencies > 0) {
                user.put("feverCurrencies", user.optInt("feverCurrencies") - currencies);
                b.state("feverRecords").add(Backend.obj("userId", user.getString("userId"), "recordId", b.nextId("fr"),
                        "recordContent", "订单" + order.getString("orderId") + "抵扣", "recordCount", -currencies, "recordDate", Backend.now()));
            }
            return Backend.obj("orderId", order.getString("orderId"));
        });
        b.on("GetStoreOrderPaymentInfo", req -> {
            JSONObject order = unpaid(b.user(req), req.str("orderId"));
            JSONArray commodities = order.getJSONArray("commodities");
            StringBuilder content = new StringBuilder();
            for (int i = 0; i < commodities.length(); i++) content.append(i == 0 ? "" : "，").append(commodities.getJSONObject(i).getString("commodityName"));
            return Backend.obj("orderName", "商城订单" + order.getString("orderId"), "orderContent", content.toString(),
                    "orderAmount", order.getString("aggregateAmount"), "orderCreateDate", order.getString("createDate"));
        });
        // WeChat's prepay info for the order (kept on it); the payment stand-in still answers unpaid.
        b.on("GetStoreOrderWXPaymentInfo", req -> {
            JSONObject order = unpaid(b.user(req), req.str("orderId"));
            JSONObject info = Backend.obj("partnerId", "1900000109", "prepayId", "wx" + b.token(), "packageValue", "Sign=WXPay",
                    "nonceStr", b.token(), "timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            order.put("wxPrepayId", info.getString("prepayId"));
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The sign is an uppercase MD5 of just these five fields in this order, with no
            // merchant key appended, unlike WeChat Pay's MD5 signing, which appends the merchant's
            // API key before hashing.
            String signed = "noncestr=" + info.getString("nonceStr") + "&package=" + info.getString("packageValue") + "&partnerid="
                    + info.getString("partnerId") + "&prepayid=" + info.getString("prepayId") + "&timestamp=" + info.getString("timeStamp");
            StringBuilder sign = new StringBuilder();
            for (byte x : md5.digest(signed.getBytes("UTF-8"))) sign.append(String.format("%02X", x));
            return info.put("sign", sign.toString());
        });
        // The user's paid orders not yet received, newest first, by page.
        b.on("GetStoreLogistics", req -> {
            JSONObject user = b.user(req);
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject o : b.state("orders")) {
                String state = o.optString("orderState");
                if (Backend.mine(user, o) && (state.equals("unshipped") || state.equals("shipped"))) mine.add(0, o);
            }
            JSONArray rows = new JSONArray();
            for (JSONObject o : Backend.pageNo(mine, req.num("pagingFlagId", 1), req.num("ordersCount", 5))) {
                JSONObject logistics = o.optJSONObject("logistics");
                rows.put(Backend.obj("orderId", o.getString("orderId"), "orderType", o.getString("orderState"),
                        "orderTransportationCost", o.getString("transportationCost"), "orderAmount", o.getString("aggregateAmount"),
                        "logisticsStatus", logistics == null ? "" : logistics.optString("logisticsStatus"), "commodities", o.getJSONArray("commodities")));
            }
            return Backend.obj("orders", rows);
        });
    }

    private List<JSONObject> cart(JSONObject user) throws Exception {
        return carts.computeIfAbsent(user.getString("userId"), k -> new ArrayList<>());
    }

    // Adds count to the cart's row of the commodity; a row at 0 or below leaves the cart.
    private static void add(List<JSONObject> cart, String id, int count) throws Exception {
        JSONObject row = null;
        for (JSONObject r : cart) if (r.getString("commodityId").equals(id)) row = r;
        if (row == null) cart.add(row = Backend.obj("commodityId", id, "commodityCount", 0));
        row.put("commodityCount", row.getInt("commodityCount") + count);
        if (row.getInt("commodityCount") <= 0) cart.remove(row);
    }

    // The request's [{commodityId, commodityCount}] checked against the catalogue: each id known, each
    // count a whole number from 1; for a settlement also non-empty and every commodity on sale.
    private List<JSONObject> items(JSONArray arr, boolean settling) throws Exception {
        if (settling && arr.length() == 0) throw new Fail("请选择要结算的商品");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.getJSONObject(i);
            JSONObject row = b.row("commodities", "commodityId", c.optString("commodityId"));
            int count;
            try {
                count = Integer.parseInt(c.optString("commodityCount").trim());
            } catch (NumberFormatException e) {
                count = 0;
            }
            if (count < 1) throw new Fail("参数错误：commodityCount");
            if (settling && !row.optBoolean("isValid")) throw new Fail("商品已下架：" + row.getString("commodityName"));
            list.add(Backend.obj("commodityId", row.getString("commodityId"), "commodityCount", count));
        }
        return list;
    }

    // Rows with the catalogue's icon, name, specification and price.
    private JSONArray describe(List<JSONObject> items) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject c : items) {
            JSONObject row = b.row("commodities", "commodityId", c.getString("commodityId"));
            rows.put(Backend.obj("commodityId", row.getString("commodityId"), "commodityIconUrl", row.getString("commodityIconUrl"),
                    "commodityName", row.getString("commodityName"), "commoditySpecification", row.getString("commoditySpecification"),
                    "commodityPrice", row.getString("commodityPrice"), "commodityCount", String.valueOf(c.getInt("commodityCount"))));
        }
        return rows;
    }

    // Commodities, discount (coupon + currencies, 100 = ￥1) and what is left to pay, freight aside.
    private JSONObject amounts(JSONObject user, List<JSONObject> items, String couponId, int currencies) throws Exception {
        BigDecimal amount = CouponActions.amount(b, items), discount = BigDecimal.ZERO;
        if (!couponId.isEmpty()) {
            JSONObject received = null;
            for (JSONObject r : b.state("receivedCoupons")) if (couponId.equals(r.optString("couponId")) && Backend.mine(user, r) && CouponActions.usable(b, r, amount)) received = r;
            if (received == null) throw new Fail("该优惠券不可用");
            discount = new BigDecimal(b.row("coupons", "couponId", couponId).getString("couponDiscountPrice"));
        }
        if (currencies != 0 && currencies != validCurrencies(user, amount)) throw new Fail("发烧币数量不正确");
        discount = discount.add(new BigDecimal(currencies).divide(HUNDRED)).min(amount);
        return Backend.obj("commoditiesAmount", money(amount), "preferentialAmount", money(discount), "aggregateAmount", money(amount.subtract(discount)));
    }

    // Whole hundreds of the user's currencies, at most a tenth of the commodities' amount.
    private static int validCurrencies(JSONObject user, BigDecimal amount) {
        int cap = amount.multiply(new BigDecimal(10)).intValue(); // 10% of the amount, in currencies
        int valid = Math.min(user.optInt("feverCurrencies"), cap);
        return valid - valid % 100;
    }

    private JSONObject address(JSONObject user, String id) throws Exception {
        for (JSONObject a : AddressActions.shown(b, user)) if (a.optString("consigneeAddressId").equals(id)) return a;
        throw new Fail("收货地址不存在");
    }

    // Fees by the province of any division id: within the warehouse's province less, elsewhere more.
    private JSONObject fees(String divisionId) {
        JSONObject d = null;
        for (String id = divisionId; !id.isEmpty(); id = d.optString("parentId")) {
            d = null;
            for (JSONObject r : b.rows("adminDivisions")) if (r.optString("adminDivisionId").equals(id)) d = r;
            if (d == null) throw new Fail("该地区暂不支持配送");
        }
        if (d == null) throw new Fail("请选择收货地址");
        boolean local = d.optString("adminDivisionId").equals(WAREHOUSE_PROVINCE);
        return Backend.obj("NormalCharge", local ? 6 : 10, "ExpCharge", local ? 12 : 20);
    }

    private JSONObject unpaid(JSONObject user, String orderId) {
        for (JSONObject o : b.state("orders")) {
            if (!Backend.mine(user, o) || !o.optString("orderId").equals(orderId)) continue;
            if (!o.optString("orderState").equals("pending")) throw new Fail("该订单无需支付");
            return o;
        }
        throw new Fail("订单不存在");
    }

    static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
