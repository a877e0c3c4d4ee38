// Part of the stand-in for the app's backend, which is not here: one request of the app, its
// action name and JSON body (the app's fields plus "userSSO"), with helpers to read the fields.
package com.talrilia.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    public final String action;
    public final JSONObject data;

    public Request(String action, JSONObject data) {
        this.action = action;
        this.data = data;
    }

    // A field the action needs; missing gives an err reply.
    public String str(String key) {
        if (!data.has(key) || data.isNull(key)) throw new Fail("缺少参数：" + key);
        return data.optString(key);
    }

    // An optional field, "" when missing.
    public String opt(String key) {
        return data.isNull(key) ? "" : data.optString(key);
    }

    // A number sent as a number or as a string ("10"); def when missing or "".
    public int num(String key, int def) {
        String v = opt(key).trim();
        if (v.isEmpty()) return def;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Fail("参数错误：" + key);
        }
    }

    // An array sent as a JSON array or as its string form ("[]"); empty when missing.
    public JSONArray arr(String key) {
        Object v = data.opt(key);
        if (v instanceof JSONArray) return (JSONArray) v;
        if (v == null || opt(key).trim().isEmpty()) return new JSONArray();
        try {
            return new JSONArray(v.toString());
        } catch (JSONException e) {
            throw new Fail("参数错误：" + key);
        }
    }
}
