// Part of the stand-in for the app's backend, which is not here: the actions of the app's start
// path (start-up info, upgrade check, slides, the news lists and the account login). The news
// home's message-centre poll, GetAppMsgCenterData, is served by AppActions.
package com.talrilia.backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActions {
    private final Backend b;

    public StartActions(Backend b) {
        this.b = b;
        b.on("GetAppStartUpInfo", this::startUpInfo);
        b.on("CheckAppUpgrade", this::checkUpgrade);
        b.on("GetSlides", this::slides);
        b.on("GetNews", this::news);
        b.on("UserLogin", this::login);
    }

    // public/GetAppStartUpInfo {}: what AppHomeActivity stores; userInfo is {} when signed out.
    private JSONObject startUpInfo(Request req) throws JSONException {
        JSONObject c = b.catalogue();
        JSONObject user = b.optUser(req);
        return Backend.obj("appInfo", c.getJSONObject("appInfo"),
                "newsInfo", Backend.obj("newsTypes", c.getJSONArray("newsTypes")),
                "bbsInfo", Backend.obj("hotSearchKeywords", keywords("bbs")),
                "storeInfo", Backend.obj("hotSearchKeywords", keywords("store"),
                        "commoditiesClassifications", c.getJSONArray("classifications")),
                "userInfo", user == null ? new JSONObject() : b.profile(user));
    }

    private JSONArray keywords(String area) throws JSONException {
        JSONArray words = b.catalogue().getJSONObject("hotSearchKeywords").getJSONArray(area);
        JSONArray list = new JSONArray();
        for (int i = 0; i < words.length(); i++) list.put(Backend.obj("keyword", words.getString(i)));
        return list;
    }

    // public/CheckAppUpgrade {}: the newest version, in the form of appInfo.newApp (the app
    // compares its versionCode with its own).
    private JSONObject checkUpgrade(Request req) throws JSONException {
        return b.catalogue().getJSONObject("appInfo").getJSONObject("newApp");
    }

    // public/GetSlides {slideType}: the slides of that type.
    private JSONObject slides(Request req) {
        String type = req.str("slideType");
        JSONArray slides = new JSONArray();
        for (JSONObject s : b.rows("slides")) if (s.optString("slideType").equals(type)) slides.put(s);
        return Backend.obj("slides", slides);
    }

    // news/GetNews {newsType, pagingFlagId, newsCount}: the type's articles, newest first, paged
    // after the article pagingFlagId; each with its videos (the video page reads them).
    private JSONObject news(Request req) throws JSONException {
        String type = req.str("newsType");
        b.row("newsTypes", "newsTypeValue", type);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : b.rows("articles")) if (Backend.has(a.getJSONArray("newsTypes"), type)) list.add(a);
        list.sort(Comparator.comparing((JSONObject a) -> a.optString("articleDate")).reversed());
        JSONArray news = new JSONArray();
        for (JSONObject a : Backend.pageAfter(list, "articleId", req.opt("pagingFlagId"), req.num("newsCount", 10))) {
            JSONArray videos = new JSONArray();
            for (JSONObject v : b.rows("videos")) if (v.optString("articleId").equals(a.getString("articleId"))) videos.put(v);
            String typeName = b.row("newsTypes", "newsTypeValue", a.getJSONArray("newsTypes").getString(0)).getString("newsTypeName");
            news.put(Backend.obj("newsId", a.getString("articleId"), "newsType", typeName,
                    "newsIconUrl", a.getString("articleIconUrl"), "newsTitle", a.getString("articleTitle"),
                    "newsDate", a.getString("articleDate"), "videos", videos));
        }
        return Backend.obj("news", news);
    }

    // user/UserLogin {userName, userPhone, userEmail, userPassword, loginType}: by name, phone or
    // email as loginType says; a new session and the profile.
    private JSONObject login(Request req) throws JSONException {
        String type = req.opt("loginType");
        String field = type.equals("ByName") ? "userName" : type.equals("ByPhone") ? "userPhone" : "userEmail";
        String value = req.opt(field).trim();
        if (value.isEmpty()) throw new Fail("账号不能为空");
        JSONObject account = b.account(field, value);
        if (account == null || !account.optString("userPassword").equals(req.opt("userPassword"))) throw new Fail("账号或密码错误");
        return b.issueSession(account);
    }
}
