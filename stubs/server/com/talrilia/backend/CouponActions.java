// Part of the stand-in for the app's backend, which is not here: the coupons a user has received
// (b.state("receivedCoupons")), as the user's coupon list and the settlement's coupon picker ask
// for them.
package com.talrilia.backend;

import java.math.BigDecimal;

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
            BigDecimal amount = BigDecimal.ZERO;
            for (int i = 0; i < commodities.length(); i++) {
                JSONObject c = commodities.getJSONObject(i);
                JSONObject row = b.row("commodities", "commodityId", c.getString("commodityId"));
                amount = amount.add(new BigDecimal(row.getString("commodityPrice")).multiply(new BigDecimal(c.getString("commodityCount"))));
            }
            JSONArray rows = new JSONArray();
            for (JSONObject r : b.state("receivedCoupons")) {
                if (!r.getString("userId").equals(user.getString("userId"))) continue;
                JSONObject coupon = new JSONObject(b.row("coupons", "couponId", r.getString("couponId")).toString());
                boolean valid = !r.optBoolean("isUsed") && isCurrent(coupon);
                if (commodities.length() > 0) valid = valid && amount.compareTo(new BigDecimal(coupon.getString("couponLimitPrice"))) >= 0;
                rows.put(coupon.put("isValid", valid).put("isUsed", r.optBoolean("isUsed")));
            }
            return Backend.obj("coupons", rows);
        });
    }

    // Today lies within the coupon's dates.
    public static boolean isCurrent(JSONObject coupon) {
        String today = Backend.today();
        return coupon.optString("couponStartDate").compareTo(today) <= 0 && coupon.optString("couponEndDate").compareTo(today) >= 0;
    }
}
