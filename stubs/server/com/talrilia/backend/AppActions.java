// Part of the stand-in for the app's backend, which is not here: the message centre and the message
// lists, over b.state("messages") {msgId, msgType, userName ("" = everyone), the type's fields},
// newest last (the catalogue's rows and those that events add).
package com.talrilia.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppActions {
    private static final String[] TYPES = { "bbs$reply", "bbs$pm", "store$topic", "system$notice" };
    // per type: the field that dates a message, and the fields of its digest (sender, text)
    private static final String[][] FIELDS = { { "replyDate", "replyCreatorName", "replyContent" },
            { "pmDate", "pmCreatorName", "pmContent" }, { "topicDate", "", "topicTitle" },
            { "systemNoticeDate", "", "systemNoticeContent" } };
    private final Backend b;

    public AppActions(Backend b) {
        this.b = b;
        // public/GetAppMsgs {msgType, pagingFlagId}: the type's messages the user may see, newest
        // first, 10 a page after the message pagingFlagId ("" = the newest page).
        b.on("GetAppMsgs", req -> {
            int type = Arrays.asList(TYPES).indexOf(req.str("msgType"));
            if (type < 0) throw new Fail("消息类型错误");
            JSONArray msgs = new JSONArray();
            for (JSONObject m : Backend.pageAfter(visible(req, type), "msgId", req.opt("pagingFlagId"), 10)) msgs.put(m);
            return Backend.obj("msgs", msgs);
        });
        // public/GetAppMsgCenterData {}: the newest message of each type that the user may see.
        b.on("GetAppMsgCenterData", req -> {
            JSONArray msgs = new JSONArray();
            for (int type = 0; type < TYPES.length; type++) {
                List<JSONObject> list = visible(req, type);
                if (list.isEmpty()) continue;
                JSONObject m = list.get(0);
                String[] f = FIELDS[type];
                String digest = (f[1].isEmpty() ? "" : m.optString(f[1]) + "：") + m.optString(f[2]);
                msgs.put(Backend.obj("msgType", TYPES[type], "nMsgId", m.optString("msgId"), "nMsgDigest", digest,
                        "nMsgDate", m.optString(f[0])));
            }
            return Backend.obj("msgs", msgs);
        });
    }

    // The messages of a type to everyone or to the signed-in user, newest first: by date, and
    // among equal dates the later-added first.
    private List<JSONObject> visible(Request req, int type) {
        JSONObject user = b.optUser(req);
        String userName = user == null ? "" : user.optString("userName");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : b.state("messages")) {
            String to = m.optString("userName");
            if (m.optString("msgType").equals(TYPES[type]) && (to.isEmpty() || to.equals(userName))) list.add(m);
        }
        Collections.reverse(list);
        list.sort(Comparator.comparing((JSONObject m) -> m.optString(FIELDS[type][0])).reversed());
        return list;
    }
}
