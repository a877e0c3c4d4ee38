// Stand-in for the QQ SDK's session token (what Tencent.getQQToken gives to UserInfo), which no registry serves.
package com.tencent.connect.auth;

public class QQToken {

    public String appId;
    public String openId;
    public String accessToken;

    public QQToken(String appId, String openId, String accessToken) {
        this.appId = appId;
        this.openId = openId;
        this.accessToken = accessToken;
    }
}
