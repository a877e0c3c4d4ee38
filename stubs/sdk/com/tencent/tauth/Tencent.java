// Stand-in for the QQ SDK's Tencent (com.tencent.tauth), which no registry serves. QQ, a sign-in service, is not
// rebuilt: login and the shares call the given IUiListener back on the main thread, as QQ would, without a QQ app. The
// one QQ account on this device has an open id made from the app id, and each login issues a new access token.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Tencent {

    // Seconds a login's access token lasts.
    private static final long EXPIRES_IN = 7776000L;

    private final String myAppId;
    private String myOpenId;
    private String myAccessToken;

    private Tencent(String appId) {
        myAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", OpenIdOf(myAppId));
            response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Answer(listener, response);
    }

    public void logout(Context context) {
        myOpenId = null;
        myAccessToken = null;
    }

    public String getOpenId() {
        return myOpenId;
    }

    public void setOpenId(String openId) {
        myOpenId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        myAccessToken = accessToken;
    }

    public QQToken getQQToken() {
        return new QQToken(myAppId, myOpenId, myAccessToken);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Answer(listener, new JSONObject());
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        Answer(listener, new JSONObject());
    }

    // QQ's answers come straight to the listener here, so there is no activity result to read.
    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
    }

    // Hands the answer to the listener on the main thread, after the caller's call returns.
    public static void Answer(final IUiListener listener, final Object response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    private static String OpenIdOf(String appId) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(("qq-user:" + appId).getBytes(StandardCharsets.UTF_8));
            StringBuilder openId = new StringBuilder();
            for (byte b : digest) {
                openId.append(String.format("%02X", b));
            }
            return openId.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
