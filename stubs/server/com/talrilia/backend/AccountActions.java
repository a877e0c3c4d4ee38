// Part of the stand-in for the app's backend, which is not here: the user's account — QQ and
// WeChat sign-in by open id, binding and registering, SMS codes, passwords, phone, profile, avatar
// and feedback. The SMS gateway is outside: GetSMSCode prints the code on the console and keeps
// it in the state list "smsCodes" {phone, code, verified}, where tests read it.
package com.talrilia.backend;

import java.security.SecureRandom;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActions {
    private final Backend b;
    private final List<JSONObject> codes;
    private final SecureRandom random = new SecureRandom();

    public AccountActions(Backend b) {
        this.b = b;
        codes = b.state("smsCodes");
        b.on("UserThirdPartyLogin", this::thirdPartyLogin);
        b.on("UserThirdPartyBind", req -> {
            String field = openIdField(req.str("bindSource"));
            String openId = openId(req, field);
            JSONObject a = b.account("userName", req.str("userName").trim());
            if (a == null || !a.optString("userPassword").equals(req.opt("userPassword"))) throw new Fail("用户名或密码错误");
            unlinked(field, openId, a);
            a.put(field, openId);
            return b.issueSession(a);
        });
        b.on("UserThirdPartyRegister", req -> {
            String field = openIdField(req.str("registerSource"));
            String openId = openId(req, field);
            unlinked(field, openId, null);
            return b.issueSession(newAccount(req).put(field, openId).put("userAvatarUrl", req.opt("userAvatarUrl")));
        });
        b.on("GetSMSCode", req -> {
            String phone = req.str("phone");
            if (!phone.matches("1[3-8]\\d{9}")) throw new Fail("手机号码格式错误");
            codes.removeIf(c -> c.optString("phone").equals(phone));
            String code = String.format("%06d", random.nextInt(1000000));
            codes.add(Backend.obj("phone", phone, "code", code, "verified", false));
            System.out.println("SMS to " + phone + ": 验证码 " + code);
            return new JSONObject();
        });
        b.on("ValidSMSCode", req -> {
            String code = req.str("smsCode");
            for (int i = codes.size() - 1; i >= 0; i--) {
                if (codes.get(i).optString("code").equals(code)) {
                    codes.get(i).put("verified", true);
                    return new JSONObject();
                }
            }
            throw new Fail("验证码错误");
        });
        b.on("UserRegister", req -> {
            String phone = req.str("userPhone");
            JSONObject code = verified(phone);
            if (!code.optString("code").equals(req.opt("validCode"))) throw new Fail("验证码错误");
            if (b.account("userPhone", phone) != null) throw new Fail("该手机号码已注册");
            JSONObject a = newAccount(req).put("userPhone", phone);
            codes.remove(code);
            return b.issueSession(a);
        });
        b.on("ResetUserPassword", req -> {
            String phone = req.str("userPhone");
            JSONObject code = verified(phone);
            JSONObject a = b.account("userPhone", phone);
            if (a == null) throw new Fail("该手机号码未注册");
            a.put("userPassword", password(req, "userNewPassword"));
            codes.remove(code);
            return new JSONObject();
        });
        b.on("ChangeUserPassword", req -> {
            JSONObject a = b.user(req);
            if (!a.optString("userPassword").equals(req.str("userOldPassword"))) throw new Fail("旧密码错误");
            a.put("userPassword", password(req, "userNewPassword"));
            return new JSONObject();
        });
        b.on("BindUserPhone", req -> {
            JSONObject a = b.user(req);
            String phone = req.str("userNewPhone");
            JSONObject code = verified(phone);
            if (b.account("userPhone", phone) != null) throw new Fail("该手机号码已被绑定");
            a.put("userPhone", phone);
            codes.remove(code);
            return Backend.obj("userPhone", phone);
        });
        b.on("UnBindUserPhone", req -> {
            JSONObject a = b.user(req);
            if (a.optString("userPhone").isEmpty() || !a.optString("userPhone").equals(req.str("userPhone"))) {
                throw new Fail("手机号码与绑定的不一致");
            }
            a.put("userPhone", "");
            return new JSONObject();
        });
        b.on("ChangeUserInfo", req -> {
            JSONObject a = b.user(req);
            String name = req.str("userName").trim(), sex = req.str("userSex");
            if (name.isEmpty()) throw new Fail("用户名不能为空");
            JSONObject other = b.account("userName", name);
            if (other != null && other != a) throw new Fail("用户名已存在");
            if (!sex.matches("男|女|保密")) throw new Fail("性别错误");
            a.put("userName", name).put("userSex", sex);
            return Backend.obj("userName", name, "userSex", sex);
        });
        b.on("ChangeUserAvatar", req -> {
            JSONObject a = b.user(req);
            a.put("userAvatarUrl", b.saveUpload(b.base64(req.str("userNewAvatar"))));
            return Backend.obj("userAvatarUrl", a.getString("userAvatarUrl"));
        });
        b.on("UserFeedBack", req -> {
            JSONObject a = b.user(req);
            if (req.str("contactInfo").trim().isEmpty()) throw new Fail("联系方式不能为空");
            if (req.str("content").trim().length() < 10) throw new Fail("问题描述不能少于10个字符");
            String id = b.nextId("fb");
            b.state("feedbacks").add(Backend.obj("feedbackId", id, "userId", a.getString("userId"),
                    "contactInfo", req.str("contactInfo"), "content", req.str("content"), "imgs", req.arr("imgs"),
                    "feedbackDate", Backend.now()));
            return Backend.obj("feedbackId", id);
        });
    }

    // public/UserThirdPartyLogin {loginType wx|qq, loginInfo: JSON text {nickName, avatarUrl,
    // wxOpenId|qqOpenId}}: the linked account signs in; an open id linked to none answers userSSO "".
    private JSONObject thirdPartyLogin(Request req) throws JSONException {
        String field = openIdField(req.str("loginType"));
        JSONObject info;
        try {
            info = new JSONObject(req.str("loginInfo"));
        } catch (JSONException e) {
            throw new Fail("参数错误：loginInfo");
        }
        JSONObject a = b.account(field, openId(new Request(req.action, info), field));
        return a == null ? Backend.obj("userSSO", "") : b.issueSession(a);
    }

    private static String openIdField(String type) {
        if (!type.equals("wx") && !type.equals("qq")) throw new Fail("第三方类型错误");
        return type + "OpenId";
    }

    private static String openId(Request req, String field) {
        String openId = req.str(field).trim();
        if (openId.isEmpty()) throw new Fail("缺少参数：" + field);
        return openId;
    }

    private void unlinked(String field, String openId, JSONObject account) {
        JSONObject linked = b.account(field, openId);
        if (linked != null && linked != account) throw new Fail("该第三方账号已绑定其他用户");
    }

    // The phone's SMS code, once ValidSMSCode has checked it.
    private JSONObject verified(String phone) {
        for (JSONObject c : codes) if (c.optString("phone").equals(phone) && c.optBoolean("verified")) return c;
        throw new Fail("请先验证手机号码");
    }

    private static String password(Request req, String key) {
        String password = req.str(key);
        if (password.trim().length() < 6) throw new Fail("密码至少需要6位");
        return password;
    }

    // A new account from {userName, userPassword}, added to the accounts the login reads.
    private JSONObject newAccount(Request req) throws JSONException {
        String name = req.str("userName").trim();
        if (name.isEmpty()) throw new Fail("用户名不能为空");
        if (b.account("userName", name) != null) throw new Fail("用户名已存在");
        JSONObject a = Backend.obj("userId", b.nextId("u"), "userName", name, "userPassword", password(req, "userPassword"),
                "userPhone", "", "userEmail", "", "userSex", "保密", "userAvatarUrl", "", "userStoreLevel", "1",
                "userBBSLevel", "1", "feverCurrencies", 0, "signInDates", new JSONArray());
        b.accounts().add(a);
        return a;
    }
}
