// Part of the stand-in for the app's backend, which is not here: the user's collects of articles
// ("news"), posts ("post") and commodities ("product"), as MyUserCollects sends them.
package com.talrilia.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectActions {
    private final Backend b;
    // newest first: {userId, collectType, collectObjectId, collectDate}
    private final List<JSONObject> collects = new ArrayList<>();

    public CollectActions(Backend b) {
        this.b = b;
        b.on("UserCollect", req -> {
            JSONObject user = b.user(req);
            JSONObject object = object(req.str("collectType"), req.str("collectObjectId"));
            if (find(user, req) == null) {
                collects.add(0, Backend.obj("userId", user.getString("userId"), "collectType", req.str("collectType"),
                        "collectObjectId", req.str("collectObjectId"), "collectDate", Backend.now(), "object", object));
            }
            return new JSONObject();
        });
        b.on("UserUnCollect", req -> {
            JSONObject c = find(b.user(req), req);
            if (c == null) throw new Fail("未收藏");
            collects.remove(c);
            return new JSONObject();
        });
        b.on("GetUserCollectStatus", req -> Backend.obj("isCollected", find(b.user(req), req) != null));
        b.on("GetUserCollects", req -> {
            JSONObject user = b.user(req);
            String type = req.str("collectType");
            object(type, "");
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject c : collects) {
                if (Backend.mine(user, c) && c.getString("collectType").equals(type)) mine.add(c);
            }
            JSONArray rows = new JSONArray();
            for (JSONObject c : Backend.pageAfter(mine, "collectObjectId", req.opt("pagingFlagId"), 10)) {
                JSONObject o = c.getJSONObject("object");
                String[] f = fields(type);
                rows.put(Backend.obj("collectObjectId", c.getString("collectObjectId"), "collectObjectIconUrl", o.optString(f[2]),
                        "collectObjectTitle", o.optString(f[1]), "collectDate", c.getString("collectDate"),
                        "isValid", o.optBoolean("isValid", true)));
            }
            return Backend.obj("collects", rows);
        });
    }

    // catalogue key, title and icon fields of each collect type
    private static String[] fields(String type) {
        switch (type) {
            case "news": return new String[] {"articles", "articleTitle", "articleIconUrl", "articleId"};
            case "post": return new String[] {"bbsPosts", "postTitle", "postIconUrl", "postId"};
            case "product": return new String[] {"commodities", "commodityName", "commodityIconUrl", "commodityId"};
            default: throw new Fail("参数错误：collectType");
        }
    }

    // The collected article, post or commodity ("" checks the type only).
    private JSONObject object(String type, String id) {
        String[] f = fields(type);
        return id.isEmpty() ? null : b.row(f[0], f[3], id);
    }

    private JSONObject find(JSONObject user, Request req) throws Exception {
        for (JSONObject c : collects) {
            if (Backend.mine(user, c) && c.getString("collectType").equals(req.str("collectType"))
                    && c.getString("collectObjectId").equals(req.str("collectObjectId"))) return c;
        }
        return null;
    }
}
