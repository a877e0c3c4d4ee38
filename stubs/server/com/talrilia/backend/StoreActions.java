// Part of the stand-in for the app's backend, which is not here: store browsing (the store home,
// classifications, the commodity list and its filters, the commodity page, its comments and
// recommendations), the user's followed commodities, and the store's coupons and their claims
// (b.state("receivedCoupons")).
package com.talrilia.backend;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreActions {
    private final Backend b;
    // newest first: {attentionId, userId, commodityId, attentionDate}
    private final List<JSONObject> attentions = new ArrayList<>();

    public StoreActions(Backend b) {
        this.b = b;
        b.on("GetStoreHomeTopics", req -> Backend.obj("topics", new JSONArray(b.rows("topics"))));
        b.on("GetStoreHomeIconsInfo", req -> Backend.obj("icons", new JSONArray(b.rows("storeHomeIcons"))));
        // {pagingFlagId, commodityCount}: the commodities sold as hot sales, the best sellers first
        b.on("GetStoreHomeHotSale", req -> Backend.obj("commodities", summaries(Backend.pageNo(
                sorted(match("ByKeyword", "热卖"), "salescount"), req.num("pagingFlagId", 1), req.num("commodityCount", 10)))));
        b.on("GetStoreCommodityClassification", req -> Backend.obj("classifications", b.catalogue().getJSONArray("classifications")));
        b.on("GetStoreCommodities", this::commodities);
        b.on("GetStoreCommoditiesFilterData", this::filterData);
        b.on("GetStoreCommodityInfo", this::commodityInfo);
        // {commodityId}: the commodities of the same product in its other specifications
        b.on("GetStoreCommoditySpecifications", req -> {
            String group = commodity(req).getString("specGroupId");
            JSONArray rows = new JSONArray();
            for (JSONObject c : b.rows("commodities")) {
                if (c.getString("specGroupId").equals(group)) {
                    rows.put(Backend.obj("commodityId", c.getString("commodityId"), "specificationTxt", c.getString("commoditySpecification")));
                }
            }
            return Backend.obj("specifications", rows);
        });
        // {commodityId, batchCount}: the batchCount-th four recommendations, from the first again after the last
        b.on("GetStoreCommodityRecommends", req -> {
            int batch = req.num("batchCount", 0);
            if (batch < 1) throw new Fail("参数错误：batchCount");
            return Backend.obj("commodities", recommends(commodity(req), batch));
        });
        b.on("GetUserCommodityAttentionStatus", req -> Backend.obj("isAttention", attention(b.user(req), commodity(req)) != null));
        b.on("UserCommodityAttention", req -> {
            JSONObject user = b.user(req), c = commodity(req);
            if (attention(user, c) == null) {
                attentions.add(0, Backend.obj("attentionId", b.nextId("at"), "userId", user.getString("userId"),
                        "commodityId", c.getString("commodityId"), "attentionDate", Backend.today()));
            }
            return new JSONObject();
        });
        b.on("UserCommodityUnAttention", req -> {
            JSONObject a = attention(b.user(req), commodity(req));
            if (a == null) throw new Fail("未关注该商品");
            attentions.remove(a);
            return new JSONObject();
        });
        b.on("GetUserCommodityAttentions", this::userAttentions);
        b.on("UserDeleteCommodityAttention", req -> {
            JSONObject user = b.user(req);
            for (JSONObject a : attentions) {
                if (a.getString("attentionId").equals(req.str("attentionId")) && Backend.mine(user, a)) {
                    attentions.remove(a);
                    return new JSONObject();
                }
            }
            throw new Fail("未找到该关注");
        });
        b.on("GetStoreCommodityComments", this::comments);
        b.on("GetStoreCoupons", this::coupons);
        b.on("UserReceiveCoupon", req -> {
            JSONObject user = b.user(req);
            JSONObject coupon = b.row("coupons", "couponId", req.str("couponId"));
            String state = couponState(user, coupon);
            if (state.equals("unreceived")) {
                b.state("receivedCoupons").add(Backend.obj("userId", user.getString("userId"), "couponId",
                        coupon.getString("couponId"), "receivedDate", Backend.today(), "isUsed", false));
            }
            return Backend.obj("couponId", coupon.getString("couponId"), "receiveResult", state.equals("unreceived") ? "success" : "err$" + state);
        });
    }

    // store/GetStoreCommodities {filterType, filterValue, categoryId (the price range "start$end" or
    // ""), filterBrandId, filterOrderBy, pagingFlagId, commodityCount}
    private JSONObject commodities(Request req) throws JSONException {
        BigDecimal[] range = priceRange(req.opt("categoryId"));
        String brand = req.opt("filterBrandId");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : match(req.str("filterType"), req.opt("filterValue"))) {
            BigDecimal price = new BigDecimal(c.getString("commodityPrice"));
            if (range != null && (price.compareTo(range[0]) < 0 || price.compareTo(range[1]) > 0)) continue;
            if (!brand.isEmpty() && !c.getString("brandId").equals(brand)) continue;
            list.add(c);
        }
        JSONArray rows = new JSONArray();
        for (JSONObject c : Backend.pageNo(sorted(list, req.opt("filterOrderBy")), req.num("pagingFlagId", 1), req.num("commodityCount", 10))) {
            List<JSONObject> comments = comments(c);
            rows.put(summary(c).put("commodityOverallRate", overallRate(comments)).put("commodityCommentCount", String.valueOf(comments.size())));
        }
        return Backend.obj("commodities", rows);
    }

    // store/GetStoreCommoditiesFilterData {filterType, filterValue}: the price ranges and brands
    // that the query's commodities fall in
    private JSONObject filterData(Request req) throws JSONException {
        List<JSONObject> list = match(req.str("filterType"), req.opt("filterValue"));
        JSONArray ranges = new JSONArray();
        JSONArray all = b.catalogue().getJSONArray("priceRanges");
        for (int i = 0; i < all.length(); i++) {
            BigDecimal[] range = priceRange(all.getString(i));
            for (JSONObject c : list) {
                BigDecimal price = new BigDecimal(c.getString("commodityPrice"));
                if (price.compareTo(range[0]) >= 0 && price.compareTo(range[1]) <= 0) {
                    ranges.put(Backend.obj("priceRange", all.getString(i)));
                    break;
                }
            }
        }
        Set<String> brandIds = new LinkedHashSet<>();
        for (JSONObject c : list) brandIds.add(c.getString("brandId"));
        JSONArray brands = new JSONArray();
        for (JSONObject brand : b.rows("brands")) if (brandIds.contains(brand.getString("brandId"))) brands.put(brand);
        return Backend.obj("priceRanges", ranges, "brands", brands);
    }

    // store/GetStoreCommodityInfo {commodityId, userStoreSession}
    private JSONObject commodityInfo(Request req) throws JSONException {
        JSONObject c = commodity(req), user = b.optUser(req);
        JSONArray imgs = new JSONArray(), prompts = new JSONArray(), latest = new JSONArray();
        for (int i = 0; i < c.getJSONArray("commodityImgs").length(); i++) imgs.put(Backend.obj("imgUrl", c.getJSONArray("commodityImgs").getString(i)));
        for (int i = 0; i < c.getJSONArray("prompts").length(); i++) prompts.put(Backend.obj("prompt", c.getJSONArray("prompts").getString(i)));
        List<JSONObject> comments = comments(c);
        for (JSONObject m : comments.subList(0, Math.min(2, comments.size()))) {
            latest.put(Backend.obj("commentStarRank", m.getInt("commentRate"), "commentContent", m.getString("commentContent"),
                    "commentDate", m.getString("commentDate"), "commenter", m.getString("commenter")));
        }
        return summary(c).put("commodityImgs", imgs).put("isAttention", user != null && attention(user, c) != null)
                .put("isValid", c.getBoolean("isValid")).put("commodityIntroductionTxt", c.getString("commodityIntroductionTxt"))
                .put("commoditySalesPromotionInfos", c.getJSONArray("promotions")).put("commoditySpecification", c.getString("commoditySpecification"))
                .put("commodityPrompts", prompts)
                .put("commodityCommentInfo", Backend.obj("overallRate", overallRate(comments), "totalCount", String.valueOf(comments.size()), "comments", latest))
                .put("commodityRecommends", recommends(c, 1))
                .put("commodityIntroductionWebUrl", b.base() + "/web/commodity_details?commodityId=" + c.getString("commodityId"));
    }

    // store/GetUserCommodityAttentions {userStoreSession, pagingFlagId, attentionCount}
    private JSONObject userAttentions(Request req) throws JSONException {
        JSONObject user = b.user(req);
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject a : attentions) if (Backend.mine(user, a)) mine.add(a);
        JSONArray rows = new JSONArray();
        for (JSONObject a : Backend.pageNo(mine, req.num("pagingFlagId", 1), req.num("attentionCount", 10))) {
            JSONObject c = b.row("commodities", "commodityId", a.getString("commodityId"));
            rows.put(summary(c).put("attentionId", a.getString("attentionId")).put("attentionInfo", "关注于" + a.getString("attentionDate"))
                    .put("isValid", c.getBoolean("isValid")));
        }
        return Backend.obj("attentions", rows);
    }

    // store/GetStoreCommodityComments {commodityId, commentType ("", positive, neutral, negative),
    // commentCount, pagingFlagId}: the counts per type and a page of that type, newest first
    private JSONObject comments(Request req) throws JSONException {
        String type = req.opt("commentType");
        if (!type.isEmpty() && !type.equals("positive") && !type.equals("neutral") && !type.equals("negative")) throw new Fail("参数错误：commentType");
        List<JSONObject> all = comments(commodity(req)), shown = new ArrayList<>();
        int[] counts = new int[3];
        for (JSONObject m : all) {
            String t = rateType(m.getInt("commentRate"));
            counts[t.equals("positive") ? 0 : t.equals("neutral") ? 1 : 2]++;
            if (type.isEmpty() || type.equals(t)) shown.add(m);
        }
        JSONArray rows = new JSONArray();
        for (JSONObject m : Backend.pageNo(shown, req.num("pagingFlagId", 1), req.num("commentCount", 10))) {
            rows.put(Backend.obj("commentId", m.getString("commentId"), "commentRate", String.valueOf(m.getInt("commentRate")),
                    "commentContent", m.getString("commentContent"), "commenterId", m.optString("commenterId"),
                    "commentName", m.getString("commenter"), "commentDate", m.getString("commentDate")));
        }
        return Backend.obj("totalCount", String.valueOf(all.size()), "positiveCount", String.valueOf(counts[0]),
                "neutralCount", String.valueOf(counts[1]), "negativeCount", String.valueOf(counts[2]), "comments", rows);
    }

    // store/GetStoreCoupons {pagingFlagId, couponCount}: each coupon with its state for the signed-in
    // user (received) or for everyone (unreceived, locked, unvalid)
    private JSONObject coupons(Request req) throws JSONException {
        JSONObject user = b.optUser(req);
        JSONArray rows = new JSONArray();
        for (JSONObject c : Backend.pageNo(b.rows("coupons"), req.num("pagingFlagId", 1), req.num("couponCount", 10))) {
            JSONObject row = new JSONObject(c.toString()).put("couponStatus", couponState(user, c));
            row.remove("couponTotal");
            rows.put(row);
        }
        return Backend.obj("coupons", rows);
    }

    private String couponState(JSONObject user, JSONObject coupon) throws JSONException {
        int taken = 0;
        for (JSONObject r : b.state("receivedCoupons")) {
            if (!r.getString("couponId").equals(coupon.getString("couponId"))) continue;
            if (user != null && Backend.mine(user, r)) return "received";
            taken++;
        }
        if (!CouponActions.isCurrent(coupon)) return "unvalid";
        return taken >= coupon.getInt("couponTotal") ? "locked" : "unreceived";
    }

    // The valid commodities of a keyword (every word in the name or keywords; "" = all) or a classification.
    private List<JSONObject> match(String type, String value) throws JSONException {
        if (type.equals("ByClassificationId")) classification(value);
        else if (!type.equals("ByKeyword")) throw new Fail("参数错误：filterType");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : b.rows("commodities")) {
            if (!c.getBoolean("isValid")) continue;
            if (type.equals("ByClassificationId") ? c.getString("classificationId").equals(value) : hasWords(c, value)) list.add(c);
        }
        return list;
    }

    private static boolean hasWords(JSONObject c, String keyword) throws JSONException {
        String text = (c.getString("commodityName") + " " + c.getString("commodityKeywords")).toLowerCase();
        for (String word : keyword.trim().toLowerCase().split("\\s+")) if (!text.contains(word)) return false;
        return true;
    }

    private void classification(String id) throws JSONException {
        for (JSONObject parent : b.rows("classifications")) {
            JSONArray childs = parent.getJSONArray("childs");
            for (int i = 0; i < childs.length(); i++) if (childs.getJSONObject(i).getString("childId").equals(id)) return;
        }
        throw new Fail("商品分类不存在");
    }

    private static List<JSONObject> sorted(List<JSONObject> list, String orderBy) {
        List<JSONObject> out = new ArrayList<>(list);
        Comparator<JSONObject> price = Comparator.comparing(c -> new BigDecimal(c.optString("commodityPrice")));
        switch (orderBy) {
            case "salescount": out.sort(Comparator.comparingInt((JSONObject c) -> c.optInt("salesCount")).reversed()); break;
            case "price$asc": out.sort(price); break;
            case "price$desc": out.sort(price.reversed()); break;
            default: throw new Fail("参数错误：filterOrderBy");
        }
        return out;
    }

    // "" = no range; else {start, end}
    private static BigDecimal[] priceRange(String range) {
        if (range.isEmpty()) return null;
        String[] parts = range.split("\\$");
        try {
            if (parts.length == 2) return new BigDecimal[] {new BigDecimal(parts[0]), new BigDecimal(parts[1])};
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new Fail("价格区间错误");
    }

    // Four other valid commodities, those of the same classification first, then the best sellers.
    private JSONArray recommends(JSONObject c, int batch) throws JSONException {
        List<JSONObject> others = new ArrayList<>();
        for (JSONObject o : sorted(b.rows("commodities"), "salescount")) {
            if (o.getBoolean("isValid") && o != c) others.add(o);
        }
        others.sort(Comparator.comparing((JSONObject o) -> !o.optString("classificationId").equals(c.optString("classificationId"))));
        List<JSONObject> four = new ArrayList<>();
        for (int i = 0; i < Math.min(4, others.size()); i++) four.add(others.get(((batch - 1) * 4 + i) % others.size()));
        return summaries(four);
    }

    // The commodity's comments, newest first.
    private static List<JSONObject> comments(JSONObject c) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray arr = c.getJSONArray("comments");
        for (int i = 0; i < arr.length(); i++) list.add(arr.getJSONObject(i));
        list.sort(Comparator.comparing((JSONObject m) -> m.optString("commentDate")).reversed());
        return list;
    }

    private static String rateType(int rate) {
        return rate >= 4 ? "positive" : rate == 3 ? "neutral" : "negative";
    }

    // The share of good comments in percent, "100" with none.
    private static String overallRate(List<JSONObject> comments) throws JSONException {
        int good = 0;
        for (JSONObject m : comments) if (rateType(m.getInt("commentRate")).equals("positive")) good++;
        return String.valueOf(comments.isEmpty() ? 100 : Math.round(good * 100f / comments.size()));
    }

    private JSONObject commodity(Request req) {
        return b.row("commodities", "commodityId", req.str("commodityId"));
    }

    private JSONObject attention(JSONObject user, JSONObject c) throws JSONException {
        for (JSONObject a : attentions) {
            if (Backend.mine(user, a) && a.getString("commodityId").equals(c.getString("commodityId"))) return a;
        }
        return null;
    }

    private static JSONObject summary(JSONObject c) {
        return Backend.obj("commodityId", c.optString("commodityId"), "commodityName", c.optString("commodityName"),
                "commodityIconUrl", c.optString("commodityIconUrl"), "commodityPrice", c.optString("commodityPrice"));
    }

    private static JSONArray summaries(List<JSONObject> list) {
        JSONArray rows = new JSONArray();
        for (JSONObject c : list) rows.put(summary(c));
        return rows;
    }
}
