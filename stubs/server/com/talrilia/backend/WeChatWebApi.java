// Part of the stand-in for the app's backend: a stand-in for WeChat's web API (sign-in), which is
// not rebuilt. The app reaches it through its setting R.string.my$network_wx_api_url. It serves
// GET /sns/oauth2/access_token?appid&secret&code&grant_type → {access_token, openid} for a
// non-empty code, and GET /sns/userinfo?access_token&openid → {nickname, headimgurl} for a token it
// issued; otherwise WeChat's error form {errcode, errmsg}. The one WeChat account on this device
// has an open id made from the app id, as the QQ SDK stand-in names its user.
package com.talrilia.backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class WeChatWebApi {
    private final Backend b;
    // Issued access tokens and the open id each one is for.
    private final Map<String, String> tokens = new HashMap<>();

    WeChatWebApi(Backend b) {
        this.b = b;
    }

    // The answer to GET /sns/<name>?query.
    JSONObject answer(String name, String query) {
        Map<String, String> q = params(query);
        if (name.equals("access_token")) {
            if (q.getOrDefault("code", "").isEmpty()) return error(41008, "missing code");
            String token = UUID.randomUUID().toString().replace("-", "");
            String openId = openIdOf(q.getOrDefault("appid", ""));
            tokens.put(token, openId);
            return Backend.obj("access_token", token, "openid", openId);
        }
        if (name.equals("userinfo")) {
            String openId = tokens.get(q.getOrDefault("access_token", ""));
            if (openId == null) return error(40014, "invalid access_token");
            return Backend.obj("nickname", "微信用户" + openId.substring(0, 6), "headimgurl", b.base() + "/img/wx-" + openId + ".png");
        }
        return error(40066, "invalid url");
    }

    private static JSONObject error(int code, String msg) {
        return Backend.obj("errcode", code, "errmsg", msg);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String openIdOf(String appId) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(("wx-user:" + appId).getBytes(StandardCharsets.UTF_8));
            StringBuilder openId = new StringBuilder();
            for (byte d : digest) openId.append(String.format("%02x", d));
            return openId.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
