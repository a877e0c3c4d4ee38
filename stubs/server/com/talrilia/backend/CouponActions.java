// Part of the stand-in for the app's backend, which is not here: the coupons a user has received
// (b.state("receivedCoupons")), as the user's coupon list and the settlement's coupon picker ask
// for them.
package com.talrilia.backend;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponActions {
    private final Backend b;

    public CouponActions(Backend b) {
        this.b = b;
        // {userStoreSession, commodities: [{commodityId, commodityCount}] or "[]"}: the user's
        // coupons; with commodities, a coupon is valid only when their amount reaches its limit.
        b.on("GetUserCoupons", req -> {
            JSONObject user = b.user(req);
            JSONArray commodities = req.arr("commodities");
            List<JSONObject> items = new ArrayList<>();
            for (int i = 0; i < commodities.length(); i++) items.add(commodities.getJSONObject(i));
            BigDecimal amount = items.isEmpty() ? null : amount(b, items);
            JSONArray rows = new JSONArray();
            for (JSONObject r : b.state("receivedCoupons")) {
                if (!Backend.mine(user, r)) continue;
                JSONObject coupon = new JSONObject(b.row("coupons", "couponId", r.getString("couponId")).toString());
                rows.put(coupon.put("isValid", usable(b, r, amount)).put("isUsed", r.optBoolean("isUsed")));
            }
            return Backend.obj("coupons", rows);
        });
    }

    // The amount of the commodities [{commodityId, commodityCount}] at the catalogue's prices.
    public static BigDecimal amount(Backend b, List<JSONObject> items) throws Exception {
        BigDecimal amount = BigDecimal.ZERO;
        for (JSONObject c : items) {
            String price = b.row("commodities", "commodityId", c.getString("commodityId")).getString("commodityPrice");
            amount = amount.add(new BigDecimal(price).multiply(new BigDecimal(c.getString("commodityCount"))));
        }
        return amount;
    }

    // A received coupon that is unused and current, and whose limit the amount reaches (null: no
    // amount to check).
    public static boolean usable(Backend b, JSONObject received, BigDecimal amount) throws Exception {
        if (received.optBoolean("isUsed")) return false;
        JSONObject coupon = b.row("coupons", "couponId", received.getString("couponId"));
        return isCurrent(coupon) && (amount == null || amount.compareTo(new BigDecimal(coupon.getString("couponLimitPrice"))) >= 0);
    }

    // Today lies within the coupon's dates.
    public static boolean isCurrent(JSONObject coupon) {
        String today = Backend.today();
        return coupon.optString("couponStartDate").compareTo(today) <= 0 && coupon.optString("couponEndDate").compareTo(today) >= 0;
    }
}
