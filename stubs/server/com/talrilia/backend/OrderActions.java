// Part of the stand-in for the app's backend, which is not here: the user's orders in
// b.state("orders") (made by CartActions' settlement): the lists by state, the details, cancelling,
// confirming receipt, deleting, the logistics, and the evaluation of each commodity, which earns
// fever currencies. The app calls the received, not fully evaluated state "unevaluate"; the
// orders keep "unevaluated". Closed and deleted orders are no longer listed.
package com.talrilia.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActions {
    static final int EVALUATE_AWARD = 10;
    static final List<String> LISTED = Arrays.asList("pending", "unshipped", "shipped", "unevaluate", "finished");
    private final Backend b;

    public OrderActions(Backend b) {
        this.b = b;
        b.on("GetUserOrders", this::orders);
        b.on("GetUserOrderInfo", this::info);
        b.on("UserCloseOrder", req -> move(req, "该订单不能取消", "closed", "pending", "unshipped"));
        b.on("UserReceiveCommodities", req -> move(req, "该订单不能确认收货", "unevaluated", "shipped"));
        b.on("UserDeleteOrder", req -> move(req, "该订单不能删除", "deleted", "finished", "closed"));
        b.on("GetUserOrderLogistics", this::logistics);
        b.on("GetUserOrderEvaluate", req -> {
            JSONObject o = order(b.user(req), req.str("orderId"));
            if (!o.optString("orderState").equals("unevaluated") && !o.optString("orderState").equals("finished")) throw new Fail("该订单尚未收货");
            return Backend.obj("commodities", commodities(o));
        });
        b.on("UserOrderCommodityEvaluate", this::evaluate);
        b.on("GetUserOrderCommodityEvaluate", req -> {
            JSONObject c = commodity(order(b.user(req), req.str("orderId")), req.str("commodityId"));
            JSONObject e = c.optJSONObject("evaluation");
            if (e == null) throw new Fail("该商品尚未评价");
            return Backend.obj("evaluateRate", e.get("evaluateRate"), "evaluateContent", e.getString("evaluateContent"), "shareImgs", e.getJSONArray("shareImgs"));
        });
    }

    // store/GetUserOrders {ordersType ("" = all), ordersCount, pagingFlagId (page from 1)}: newest first.
    private JSONObject orders(Request req) throws JSONException {
        JSONObject user = b.user(req);
        String type = req.opt("ordersType");
        if (!type.isEmpty() && !LISTED.contains(type)) throw new Fail("参数错误：ordersType");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject o : b.state("orders")) {
            if (Backend.mine(user, o) && LISTED.contains(type(o)) && (type.isEmpty() || type.equals(type(o)))) mine.add(0, o);
        }
        JSONArray rows = new JSONArray();
        for (JSONObject o : Backend.pageNo(mine, req.num("pagingFlagId", 1), req.num("ordersCount", 5))) {
            rows.put(Backend.obj("orderId", o.getString("orderId"), "orderType", type(o), "OrderTransportationCost", o.getString("transportationCost"),
                    "orderAmount", o.getString("aggregateAmount"), "commodities", commodities(o)));
        }
        return Backend.obj("orders", rows);
    }

    // user/GetUserOrderInfo {orderId}: a deleted order still answers in full, with orderType "deleted".
    private JSONObject info(Request req) throws JSONException {
        JSONObject o = order(b.user(req), req.str("orderId"));
        return Backend.obj("orderType", type(o), "logisticsStatus", logistics(o).optString("logisticsStatus"),
                "consigneeAddressInfo", Backend.obj("consigneeName", o.getString("consigneeName"), "consigneePhone", o.getString("consigneePhone"),
                        "consigneeAddress", o.getString("consigneeAddress")),
                "commodities", commodities(o),
                "invoiceInfo", Backend.obj("letterhead", o.optString("invoiceLetterhead"), "content", o.optString("invoiceContent")),
                "feedback", o.optString("feedback"),
                "amountInfo", Backend.obj("commoditiesAmount", o.getString("commoditiesAmount"), "transportationCost", o.getString("transportationCost"),
                        "preferentialAmount", o.getString("preferentialAmount"), "aggregateAmount", o.getString("aggregateAmount")),
                "extraInfo", Backend.obj("createdDate", o.optString("createDate"), "paymentDate", o.optString("payDate")));
    }

    // store/GetUserOrderLogistics {orderId}: status "" until the order ships; details newest first.
    private JSONObject logistics(Request req) throws JSONException {
        JSONObject l = logistics(order(b.user(req), req.str("orderId")));
        JSONArray details = l.optJSONArray("logisticsDetails");
        return Backend.obj("logisticsStatus", l.optString("logisticsStatus"), "logisticsOrderId", l.optString("logisticsOrderId"),
                "logisticsCompanyName", l.optString("logisticsCompanyName"), "logisticsCompanyPhone", l.optString("logisticsCompanyPhone"),
                "logisticsDetails", details == null ? new JSONArray() : details);
    }

    // user/UserOrderCommodityEvaluate {orderId, commodityId, evaluateRate, evaluateContent, shareImgs[{imgUrl}]}
    private JSONObject evaluate(Request req) throws JSONException {
        JSONObject user = b.user(req);
        JSONObject o = order(user, req.str("orderId"));
        JSONObject c = commodity(o, req.str("commodityId"));
        if (!o.optString("orderState").equals("unevaluated")) throw new Fail("该订单不能评价");
        if (c.optBoolean("isEvaluated")) throw new Fail("该商品已评价");
        double rate;
        try {
            rate = Double.parseDouble(req.str("evaluateRate"));
        } catch (NumberFormatException e) {
            throw new Fail("参数错误：evaluateRate");
        }
        if (rate < 1 || rate > 5) throw new Fail("评分应为1到5星");
        String content = req.str("evaluateContent").trim();
        if (content.isEmpty()) throw new Fail("心得不能为空");
        if (content.length() < 10) throw new Fail("心得不能小于10个字符");
        JSONArray imgs = req.arr("shareImgs"), kept = new JSONArray();
        if (imgs.length() > 6) throw new Fail("最多上传6张图片");
        for (int i = 0; i < imgs.length(); i++) {
            String url = imgs.getJSONObject(i).optString("imgUrl");
            if (!url.startsWith(b.base() + "/upload/")) throw new Fail("参数错误：shareImgs");
            kept.put(Backend.obj("imgUrl", url));
        }
        c.put("isEvaluated", true).put("evaluation", Backend.obj("evaluateRate", rate, "evaluateContent", content, "shareImgs", kept, "evaluateDate", Backend.now()));
        boolean all = true;
        JSONArray cs = o.getJSONArray("commodities");
        for (int i = 0; i < cs.length(); i++) all &= cs.getJSONObject(i).optBoolean("isEvaluated");
        if (all) o.put("orderState", "finished");

        user.put("feverCurrencies", user.optInt("feverCurrencies") + EVALUATE_AWARD);
        b.state("feverRecords").add(Backend.obj("userId", user.getString("userId"), "recordId", b.nextId("fr"),
                "recordContent", "评价商品" + c.getString("commodityName"), "recordCount", EVALUATE_AWARD, "recordDate", Backend.now()));
        return Backend.obj("feverCurrenciesCount", String.valueOf(EVALUATE_AWARD));
    }

    // Moves the user's order from one of the given states to another.
    private JSONObject move(Request req, String refused, String to, String... from) throws JSONException {
        JSONObject o = order(b.user(req), req.str("orderId"));
        if (!Arrays.asList(from).contains(o.optString("orderState"))) throw new Fail(refused);
        o.put("orderState", to);
        if (to.equals("unevaluated")) o.put("receiveDate", Backend.now());
        return new JSONObject();
    }

    private JSONObject order(JSONObject user, String orderId) {
        for (JSONObject o : b.state("orders")) if (Backend.mine(user, o) && o.optString("orderId").equals(orderId)) return o;
        throw new Fail("订单不存在");
    }

    private static JSONObject commodity(JSONObject order, String commodityId) throws JSONException {
        JSONArray cs = order.getJSONArray("commodities");
        for (int i = 0; i < cs.length(); i++) if (cs.getJSONObject(i).optString("commodityId").equals(commodityId)) return cs.getJSONObject(i);
        throw new Fail("订单中没有该商品");
    }

    // The order's commodities as the screens read them (isEvaluated always given, no evaluation).
    private static JSONArray commodities(JSONObject order) throws JSONException {
        JSONArray cs = order.getJSONArray("commodities"), rows = new JSONArray();
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = new JSONObject(cs.getJSONObject(i).toString());
            c.remove("evaluation");
            rows.put(c.put("isEvaluated", c.optBoolean("isEvaluated")));
        }
        return rows;
    }

    private static JSONObject logistics(JSONObject order) {
        JSONObject l = order.optJSONObject("logistics");
        return l == null ? new JSONObject() : l;
    }

    private static String type(JSONObject order) {
        String state = order.optString("orderState");
        return state.equals("unevaluated") ? "unevaluate" : state;
    }
}
