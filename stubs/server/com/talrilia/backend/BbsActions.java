// Part of the stand-in for the app's backend, which is not here: the forum (BBS). Home feeds,
// plates and their groups, post lists, posts with their comments, posting and commenting. Bodies
// and comments are kept in the markup that the app's MyFunctions.ContentList reads, all on one
// line (<div>text</div>, <img>url</img>, <quote>text$creator</quote>), built here from the raw
// text the app sends (text with <img>url</img> and emoji codes).
package com.talrilia.backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BbsActions {
    private static final Pattern IMG = Pattern.compile("<img>(.*?)</img>");
    private static final Pattern DIV = Pattern.compile("<div>(.*?)</div>");
    private final Backend b;
    // oldest first: {commentId, postId, commenterId, commenterIconUrl, commenterNickName,
    // commenterLevelName, commentContent, commentDate, commentFrom}
    private final List<JSONObject> comments;

    public BbsActions(Backend b) {
        this.b = b;
        comments = b.rows("bbsComments");
        b.on("GetBBSHomeData", this::homeData);
        b.on("GetBBSPlates", req -> plateTypes());
        b.on("GetBBSPostsGroups", req -> Backend.obj("postsGroups", plate(req.str("plateId")).getJSONArray("postsGroups")));
        b.on("GetBBSPosts", this::posts);
        b.on("GetPostInfo", this::postInfo);
        b.on("GetPostComment", this::postComments);
        b.on("BBSPosting", this::posting);
        b.on("BBSPostComment", this::comment);
    }

    // bbs/GetBBSHomeData {dataType, dataCount, pagingFlagId}: the plates by type ("plate"), or a
    // feed of posts: hot (most read), new, or those tagged welfare, recommend or essence.
    private JSONObject homeData(Request req) throws JSONException {
        String type = req.str("dataType");
        if (type.equals("plate")) return plateTypes();
        List<JSONObject> list = newest();
        if (type.equals("hot")) list.sort(Comparator.comparingInt((JSONObject p) -> p.optInt("postReadCount")).reversed());
        else if (type.equals("welfare") || type.equals("recommend") || type.equals("essence")) list.removeIf(p -> !Backend.has(p.optJSONArray("tags"), type));
        else if (!type.equals("new")) throw new Fail("参数错误：dataType");
        return page(list, req, "dataCount");
    }

    // bbs/GetBBSPosts {plateId ("" or missing: all plates), requestType, requestValue, postCount,
    // pagingFlagId}: ByGroupId ("" = all groups), ByType (top = most read, essence, new), ByKeyword.
    private JSONObject posts(Request req) throws JSONException {
        String plateId = req.opt("plateId"), value = req.opt("requestValue");
        if (!plateId.isEmpty()) plate(plateId);
        List<JSONObject> list = newest();
        list.removeIf(p -> !plateId.isEmpty() && !p.optString("plateId").equals(plateId));
        switch (req.str("requestType")) {
            case "ByGroupId":
                list.removeIf(p -> !value.isEmpty() && !p.optString("postsGroupId").equals(value));
                break;
            case "ByType":
                if (value.equals("top")) list.sort(Comparator.comparingInt((JSONObject p) -> p.optInt("postReadCount")).reversed());
                else if (value.equals("essence")) list.removeIf(p -> !Backend.has(p.optJSONArray("tags"), "essence"));
                else if (!value.equals("new")) throw new Fail("参数错误：requestValue");
                break;
            case "ByKeyword":
                String word = value.trim().toLowerCase();
                list.removeIf(p -> !(p.optString("postTitle") + p.optString("postDigest") + p.optString("postBody")).toLowerCase().contains(word));
                break;
            default:
                throw new Fail("参数错误：requestType");
        }
        return page(list, req, "postCount");
    }

    // bbs/GetPostInfo {postId}: the post, read once more; isPostCollected for a signed-in user.
    private JSONObject postInfo(Request req) throws JSONException {
        JSONObject p = b.row("bbsPosts", "postId", req.str("postId"));
        p.put("postReadCount", p.optInt("postReadCount") + 1);
        JSONObject status = b.call("GetUserCollectStatus", new JSONObject(req.data.toString())
                .put("collectType", "post").put("collectObjectId", p.getString("postId"))).optJSONObject("result");
        JSONObject info = Backend.obj("postCommentCount", commentsOf(p).size(), "postAddress", b.base() + "/bbs/post/" + p.getString("postId"),
                "isPostCollected", status != null && status.optBoolean("isCollected"));
        for (String f : new String[] {"postTitle", "postDigest", "postAuthorIconUrl", "postAuthor", "postAuthorLevelName", "postBody",
                "postReadCount", "postUpdateDate", "postCreatedDate"}) info.put(f, p.get(f));
        return info;
    }

    // bbs/GetPostComment {postId, pagingFlagId, commentCount}: the comments, oldest first.
    private JSONObject postComments(Request req) throws JSONException {
        JSONArray rows = new JSONArray();
        List<JSONObject> list = commentsOf(b.row("bbsPosts", "postId", req.str("postId")));
        for (JSONObject c : Backend.pageAfter(list, "commentId", req.opt("pagingFlagId"), req.num("commentCount", 10))) rows.put(c);
        return Backend.obj("comments", rows);
    }

    // bbs/BBSPosting {plateId, groupId ("" = none), postTitle, postContent}: a new post of the user
    // in that plate; its first image is its icon.
    private JSONObject posting(Request req) throws JSONException {
        JSONObject user = b.user(req);
        JSONObject plate = plate(req.str("plateId"));
        String group = req.opt("groupId"), title = req.str("postTitle"), content = req.str("postContent");
        boolean known = group.isEmpty();
        JSONArray groups = plate.getJSONArray("postsGroups");
        for (int i = 0; i < groups.length(); i++) known |= groups.getJSONObject(i).getString("postsGroupId").equals(group);
        if (!known) throw new Fail("参数错误：groupId");
        if (title.trim().isEmpty()) throw new Fail("帖子标题不能为空");
        if (title.length() < 4) throw new Fail("帖子标题不能少于4个字符");
        if (content.trim().isEmpty()) throw new Fail("帖子内容不能为空");
        if (content.length() < 20) throw new Fail("帖子内容不能少于20个字符");
        String text = plain(content), id = b.nextId("bp"), now = Backend.now();
        Matcher img = IMG.matcher(content);
        b.catalogue().getJSONArray("bbsPosts").put(Backend.obj("postId", id, "plateId", plate.getString("plateId"), "postsGroupId", group,
                "postTitle", title, "postDigest", text.substring(0, Math.min(40, text.length())), "postIconUrl", img.find() ? img.group(1).trim() : "",
                "postBody", markup(content), "postAuthor", user.getString("userName"), "postAuthorIconUrl", user.optString("userAvatarUrl"),
                "postAuthorLevelName", "lv" + user.optString("userBBSLevel"), "postReadCount", 0, "postCreatedDate", now,
                "postUpdateDate", now, "tags", new JSONArray()));
        return Backend.obj("postId", id);
    }

    // bbs/BBSPostComment {postId, quoteId ("" = the post itself), content}: a comment of the user
    // under the post, quoting the comment quoteId; the author answered (of the post, or of the
    // quoted comment) gets a bbs$reply message unless it is the user.
    private JSONObject comment(Request req) throws JSONException {
        JSONObject user = b.user(req);
        JSONObject post = b.row("bbsPosts", "postId", req.str("postId"));
        String content = req.str("content"), quoteId = req.opt("quoteId");
        if (content.trim().isEmpty()) throw new Fail("评论不能为空");
        if (content.length() < 10) throw new Fail("评论不能少于10个字符");
        JSONObject quoted = null;
        for (JSONObject c : commentsOf(post)) if (c.getString("commentId").equals(quoteId)) quoted = c;
        if (!quoteId.isEmpty() && quoted == null) throw new Fail("引用的评论不存在");
        String quotedText = quoted == null ? "" : firstDiv(quoted.getString("commentContent")).replaceAll("[$＄]", "");
        String quote = quoted == null ? "" : "<quote>" + quotedText + "$" + quoted.getString("commenterNickName") + "</quote>";
        String id = b.nextId("bc"), now = Backend.now();
        comments.add(Backend.obj("commentId", id, "postId", post.getString("postId"), "commenterId", user.getString("userId"),
                "commenterIconUrl", user.optString("userAvatarUrl"), "commenterNickName", user.getString("userName"),
                "commenterLevelName", "lv" + user.optString("userBBSLevel"), "commentContent", quote + markup(content),
                "commentDate", now, "commentFrom", ""));
        String to = quoted == null ? post.getString("postAuthor") : quoted.getString("commenterNickName");
        if (!to.equals(user.getString("userName"))) {
            b.state("messages").add(Backend.obj("msgId", b.nextId("m"), "msgType", "bbs$reply", "userName", to,
                    "postId", post.getString("postId"), "postTitle", post.getString("postTitle"), "replyFrom", quoted == null ? "post" : "comment",
                    "commentContent", quotedText, "replyContent", plain(content), "replyCreatorName", user.getString("userName"), "replyDate", now));
        }
        return Backend.obj("commentId", id);
    }

    // The plate types, each with its plates: new topics are the plate's posts created today.
    private JSONObject plateTypes() throws JSONException {
        JSONArray types = new JSONArray();
        for (JSONObject t : b.rows("bbsPlateTypes")) {
            JSONArray plates = new JSONArray();
            for (JSONObject p : b.rows("bbsPlates")) {
                if (!p.getString("plateTypeId").equals(t.getString("plateTypeId"))) continue;
                int today = 0;
                String updated = "";
                for (JSONObject post : b.rows("bbsPosts")) {
                    if (!post.getString("plateId").equals(p.getString("plateId"))) continue;
                    if (post.getString("postCreatedDate").startsWith(Backend.today())) today++;
                    if (post.getString("postUpdateDate").compareTo(updated) > 0) updated = post.getString("postUpdateDate");
                }
                plates.put(Backend.obj("plateId", p.getString("plateId"), "plateName", p.getString("plateName"),
                        "plateIconUrl", p.getString("plateIconUrl"), "plateNewTopics", String.valueOf(today), "plateUpdateDate", updated));
            }
            types.put(Backend.obj("plateTypeId", t.getString("plateTypeId"), "plateTypeName", t.getString("plateTypeName"), "plates", plates));
        }
        return Backend.obj("plateTypes", types);
    }

    private JSONObject plate(String plateId) {
        return b.row("bbsPlates", "plateId", plateId);
    }

    // All posts, newest first.
    private List<JSONObject> newest() {
        List<JSONObject> list = b.rows("bbsPosts");
        list.sort(Comparator.comparing((JSONObject p) -> p.optString("postCreatedDate")).reversed());
        return list;
    }

    private List<JSONObject> commentsOf(JSONObject post) {
        List<JSONObject> list = new ArrayList<>(comments);
        list.removeIf(c -> !c.optString("postId").equals(post.optString("postId")));
        return list;
    }

    // A page of posts as the lists read them.
    private JSONObject page(List<JSONObject> list, Request req, String countKey) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject p : Backend.pageAfter(list, "postId", req.opt("pagingFlagId"), req.num(countKey, 10))) {
            JSONObject row = Backend.obj("plateName", plate(p.getString("plateId")).getString("plateName"), "postCommentCount", commentsOf(p).size());
            for (String f : new String[] {"plateId", "postId", "postIconUrl", "postTitle", "postDigest", "postAuthor", "postReadCount",
                    "postUpdateDate"}) row.put(f, p.get(f));
            rows.put(row);
        }
        return Backend.obj("posts", rows);
    }

    // Raw text to markup: each image, and each non-blank line of the text between, in order.
    static String markup(String raw) {
        StringBuilder out = new StringBuilder();
        Matcher m = IMG.matcher(raw);
        int at = 0;
        while (m.find()) {
            divs(out, raw.substring(at, m.start()));
            out.append("<img>").append(m.group(1).trim()).append("</img>");
            at = m.end();
        }
        divs(out, raw.substring(at));
        return out.toString();
    }

    private static void divs(StringBuilder out, String text) {
        for (String line : text.split("\n")) if (!line.trim().isEmpty()) out.append("<div>").append(line.trim()).append("</div>");
    }

    // Raw text without its images, on one line.
    static String plain(String raw) {
        return IMG.matcher(raw).replaceAll("").replaceAll("\\s+", " ").trim();
    }

    private static String firstDiv(String markup) {
        Matcher m = DIV.matcher(markup);
        return m.find() ? m.group(1) : "";
    }
}
