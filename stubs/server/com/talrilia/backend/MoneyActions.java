// Part of the stand-in for the app's backend, which is not here: the user's store hub (order
// counts from b.state("orders")), fever currencies (the account's "feverCurrencies" balance, its
// "signInDates" and b.state("feverRecords")) and the administrative divisions of the catalogue.
package com.talrilia.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoneyActions {
    static final int SIGN_IN_AWARD = 5;
    private final Backend b;

    public MoneyActions(Backend b) {
        this.b = b;
        b.on("GetUserStoreInfo", this::storeInfo);
        b.on("GetUserFeverCurrenciesInfo", this::feverCurrenciesInfo);
        b.on("UserSignIn", this::signIn);
        b.on("GetUserFeverCurrenciesRecords", req -> Backend.obj("records",
                records(b.user(req), req.opt("pagingFlagId"), req.num("recordCount", 10))));
        b.on("GetAdministrativeDivisions", this::adminDivisions);
    }

    // user/GetUserStoreInfo {}: the count of the user's orders in each state the hub shows.
    private JSONObject storeInfo(Request req) throws JSONException {
        String userId = b.user(req).getString("userId");
        String[][] types = {{"pending", "pending"}, {"unshipped", "unshipped"}, {"shipped", "shipped"}, {"unevaluate", "unevaluated"}};
        JSONArray info = new JSONArray();
        for (String[] t : types) {
            int count = 0;
            for (JSONObject o : b.state("orders")) {
                if (o.optString("userId").equals(userId) && o.optString("orderState").equals(t[1])) count++;
            }
            info.put(Backend.obj("orderType", t[0], "orderCount", count));
        }
        return Backend.obj("ordersInfo", info);
    }

    // user/GetUserFeverCurrenciesInfo {}: this month's sign-in days (day numbers), the balance and
    // the latest records.
    private JSONObject feverCurrenciesInfo(Request req) throws JSONException {
        JSONObject user = b.user(req);
        JSONArray days = days(user);
        String month = Backend.today().substring(0, 8);
        JSONArray dates = new JSONArray();
        for (int i = 0; i < days.length(); i++) {
            String day = days.getString(i);
            if (day.startsWith(month)) dates.put(Backend.obj("signInDate", String.valueOf(Integer.parseInt(day.substring(8)))));
        }
        return Backend.obj("signInInfo", Backend.obj("alreadySignIn", Backend.has(days, Backend.today()), "signInDates", dates),
                "feverCurrenciesInfo", Backend.obj("count", String.valueOf(user.optInt("feverCurrencies")),
                        "records", records(user, "", 5)));
    }

    // user/UserSignIn {}: once a day; the day joins the sign-ins and the award the balance and records.
    private JSONObject signIn(Request req) throws JSONException {
        JSONObject user = b.user(req);
        JSONArray days = days(user);
        if (Backend.has(days, Backend.today())) throw new Fail("今天已经签到过了");
        days.put(Backend.today());
        user.put("feverCurrencies", user.optInt("feverCurrencies") + SIGN_IN_AWARD);
        b.state("feverRecords").add(Backend.obj("userId", user.getString("userId"), "recordId", b.nextId("fr"),
                "recordContent", "每日签到", "recordCount", SIGN_IN_AWARD, "recordDate", Backend.now()));
        return Backend.obj("feverCurrenciesCount", String.valueOf(SIGN_IN_AWARD));
    }

    // The account's sign-in days (yyyy-MM-dd), kept on the account.
    private static JSONArray days(JSONObject user) throws JSONException {
        if (!user.has("signInDates")) user.put("signInDates", new JSONArray());
        return user.getJSONArray("signInDates");
    }

    // The user's records, newest first, after the record pagingFlagId: the title is the record's
    // content and the content its signed count ("+5", "-100").
    private JSONArray records(JSONObject user, String pagingFlagId, int count) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject r : b.state("feverRecords")) if (Backend.mine(user, r)) mine.add(r);
        Collections.reverse(mine);
        JSONArray rows = new JSONArray();
        for (JSONObject r : Backend.pageAfter(mine, "recordId", pagingFlagId, count)) {
            int n = Integer.parseInt(r.optString("recordCount"));
            rows.put(Backend.obj("recordId", r.getString("recordId"), "recordTitle", r.optString("recordContent"),
                    "recordDate", r.optString("recordDate"), "recordContent", (n > 0 ? "+" : "") + n));
        }
        return rows;
    }

    // store/GetAdministrativeDivisions {adminDivisionType "" | "province" | "city", adminDivisionId}:
    // the provinces, or the cities of a province, or the districts of a city.
    private JSONObject adminDivisions(Request req) {
        String type = req.opt("adminDivisionType"), id = req.opt("adminDivisionId");
        int level = type.isEmpty() ? 0 : type.equals("province") ? 1 : type.equals("city") ? 2 : -1;
        if (level < 0) throw new Fail("参数错误：adminDivisionType");
        if (level != depth(id)) throw new Fail("参数错误：adminDivisionId");
        JSONArray rows = new JSONArray();
        for (JSONObject d : b.rows("adminDivisions")) {
            if (d.optString("parentId").equals(id)) {
                rows.put(Backend.obj("adminDivisionId", d.optString("adminDivisionId"), "adminDivisionName", d.optString("adminDivisionName")));
            }
        }
        return Backend.obj("adminDivisions", rows);
    }

    // 0 for "" (the top), 1 for a province, 2 for a city, 3 for a district; -1 if unknown.
    private int depth(String id) {
        if (id.isEmpty()) return 0;
        for (JSONObject d : b.rows("adminDivisions")) {
            if (d.optString("adminDivisionId").equals(id)) {
                int up = depth(d.optString("parentId"));
                return up < 0 ? -1 : up + 1;
            }
        }
        return -1;
    }
}
