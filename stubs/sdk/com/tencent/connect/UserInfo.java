// Stand-in for the QQ SDK's UserInfo (com.tencent.connect), which no registry serves. QQ, a sign-in service, is not
// rebuilt: getUserInfo answers on the main thread with the profile of the token's QQ account, a nickname made from its
// open id and no avatar (QQ's image servers can't be reached here).
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken myToken;

    public UserInfo(Context context, QQToken token) {
        myToken = token;
    }

    public void getUserInfo(IUiListener listener) {
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("nickname", "QQ用户" + myToken.openId.substring(0, 6));
            response.put("figureurl_qq_1", "");
            response.put("figureurl_qq_2", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Tencent.Answer(listener, response);
    }
}
