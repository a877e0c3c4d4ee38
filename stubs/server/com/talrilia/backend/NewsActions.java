// Part of the stand-in for the app's backend, which is not here: an article's page (its info, the
// reader's like and collect state), its comments (first seeded from the catalogue's
// "articleComments", newest first, in the markup MyFunctions.ContentList parses) and the likes.
package com.talrilia.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActions {
    private final Backend b;
    // {commentId, articleId, commenterId, commenterNickName, commentContent, commentDate}, newest first
    private final List<JSONObject> comments;
    // "userId articleId" of each like
    private final List<String> likes = new ArrayList<>();

    public NewsActions(Backend b) {
        this.b = b;
        comments = new ArrayList<>(b.rows("articleComments"));
        // news/GetArticleInfo {articleId}: the article, with the signed-in reader's like and collect
        // state (false when signed out).
        b.on("GetArticleInfo", req -> {
            JSONObject a = article(req);
            JSONObject user = b.optUser(req);
            JSONObject collected = b.call("GetUserCollectStatus", Backend.obj("collectType", "news",
                    "collectObjectId", a.getString("articleId"), "userSSO", req.opt("userSSO"))).optJSONObject("result");
            return Backend.obj("articleTitle", a.getString("articleTitle"), "articleDigest", a.getString("articleDigest"),
                    "articleBody", a.getString("articleBody"), "articleAuthor", a.getString("articleAuthor"),
                    "articleDate", a.getString("articleDate"), "articleAddress", b.base() + "/news/" + a.getString("articleId"),
                    "articleCategory", a.getJSONArray("newsTypes").getString(0),
                    "commentCount", String.valueOf(commentsOf(a.getString("articleId")).size()),
                    "isArticleLiked", user != null && likes.contains(like(user, a)),
                    "isArticleCollected", collected != null && collected.getBoolean("isCollected"));
        });
        // news/GetArticleComment {articleId, articleCategory, pagingFlagId, commentCount}: a page of
        // the article's comments after the comment pagingFlagId.
        b.on("GetArticleComment", req -> {
            JSONObject a = article(req);
            category(req, a);
            JSONArray rows = new JSONArray();
            for (JSONObject c : Backend.pageAfter(commentsOf(a.getString("articleId")), "commentId", req.opt("pagingFlagId"), req.num("commentCount", 10))) {
                rows.put(c);
            }
            return Backend.obj("comments", rows);
        });
        b.on("GetUserArticleLikeStatus", req -> Backend.obj("isLiked", likes.contains(like(b.user(req), article(req)))));
        b.on("NewsArticleLiked", req -> {
            String like = like(b.user(req), article(req));
            if (!likes.contains(like)) likes.add(like);
            return new JSONObject();
        });
        b.on("NewsArticleUnLiked", req -> {
            if (!likes.remove(like(b.user(req), article(req)))) throw new Fail("尚未点赞");
            return new JSONObject();
        });
        // news/NewsArticleComment {articleId, articleCategory, commentContent}: the signed-in user's
        // comment of 10 characters or more, kept as a <div> (one line: the markup's parts end at a
        // line break).
        b.on("NewsArticleComment", req -> {
            JSONObject user = b.user(req);
            JSONObject a = article(req);
            category(req, a);
            String text = req.str("commentContent").trim().replaceAll("\\s*\\n\\s*", " ");
            if (text.length() < 10) throw new Fail("评论不能少于10个字符");
            comments.add(0, Backend.obj("commentId", b.nextId("nc"), "articleId", a.getString("articleId"),
                    "commenterId", user.getString("userId"), "commenterNickName", user.getString("userName"),
                    "commentContent", "<div>" + text + "</div>", "commentDate", Backend.now()));
            return new JSONObject();
        });
    }

    private JSONObject article(Request req) {
        return b.row("articles", "articleId", req.str("articleId"));
    }

    // The category the client sends with a comment must be the article's own.
    private static void category(Request req, JSONObject a) throws Exception {
        if (!a.getJSONArray("newsTypes").getString(0).equals(req.str("articleCategory"))) throw new Fail("参数错误：articleCategory");
    }

    private List<JSONObject> commentsOf(String articleId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : comments) if (c.optString("articleId").equals(articleId)) list.add(c);
        return list;
    }

    private static String like(JSONObject user, JSONObject article) {
        return user.optString("userId") + " " + article.optString("articleId");
    }
}
