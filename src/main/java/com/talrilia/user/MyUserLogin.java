/*
 * Signs a user in from the hosting Activity, either by password or through WeChat or QQ, and
 * finishes that Activity with result 200 once the server confirms the login. Requests go out
 * through MyNetWork with the handler given to the constructor and a tag such as "login",
 * "getWXAccessToken", "getWXUserInfo" or "thirdPartyLogin". LoginSuccess and the public Handle
 * methods take the replies, so each must be called with the reply to its matching request. The
 * WeChat path runs WXLogin, GetWXAccessToken with the authorization code, HandleWXAccessToken,
 * GetWXUserInfo and HandleWXUserInfo. The QQ path runs QQLogin and two SDK listeners. Both paths
 * share the type, nickname, avatar and open-id fields reset by InitThirdParty, and both end in
 * ThirdPartyLogin and HandleThirdPartyLoginResult.
 */
package com.talrilia.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.talrilia.app.MyApp;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.SerializableMap;
import com.talrilia.mobile.R;
import com.talrilia.mobile.UserThirdPartyHomeActivity;
import com.talrilia.mobile.wxapi.WXEntryActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUserLogin
{
    //第三方登录类型
    public String myThirdPartyLoginType = "";

    //第三方用户昵称
    private String myThirdPartyNickName = "";

    //第三方用户头像链接
    private String myThirdPartyAvatarUrl = "";

    //上下文
    private Context myContext;
    //句柄
    private Handler myHandler;
    //进度条
    private ProgressBar myProgressBar;

    //微信登录
    //================================================================================================================================================================
    //微信接口对象
    private IWXAPI myWXAPI;

    //微信登录AccessToken
    private String myWXAccessToken;

    //微信登录OpenId
    private String myWXOpenId;
    //================================================================================================================================================================

    //QQ登录
    //================================================================================================================================================================
    //QQ接口对象
    public Tencent myQQTencent;

    //QQ登录IUiListener
    public QQLoginIUiListener myQQLoginIUiListener;
    //================================================================================================================================================================

    //构造函数
    public MyUserLogin(Context context, Handler handler, ProgressBar progressBar)
    {
        // The context must be an Activity, because later methods cast it to one to set a result,
        // finish, or start other activities.
        myContext = context;
        myHandler = handler;
        myProgressBar = progressBar;
    }

    //用户登录
    public void Login(String type, String userInfo, String userPassword)
    {
        // Only the variable matching the type gets userInfo, and the other two are sent as empty
        // strings. Any type other than "ByName" or "ByPhone" is treated as email. For example,
        // ("ByName", "user1", pw) sends userName "user1" with empty userPhone and userEmail, and
        // loginType "ByName".
        String userName = "";
        String userPhone = "";
        String userEmail = "";

        if (type.equals("ByName"))
        {
            userName = userInfo;
        }
        else if (type.equals("ByPhone"))
        {
            userPhone = userInfo;
        }
        else
        {
            userEmail = userInfo;
        }

        try
        {
            JSONObject jsonRequest = new JSONObject();

            jsonRequest.put("userName", userName);
            jsonRequest.put("userPhone", userPhone);
            jsonRequest.put("userEmail", userEmail);
            jsonRequest.put("userPassword", userPassword);
            jsonRequest.put("loginType", type);

            // Shown only after every put succeeds, so a JSONException leaves the bar hidden and
            // sends no request.
            myProgressBar.setVisibility(View.VISIBLE);

            MyNetWork myNetWork = new MyNetWork();
            myNetWork.SendRequest(myContext, myHandler, "login", "user", "UserLogin", jsonRequest);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    //登录成功
    public void LoginSuccess(JSONObject result)
    {
        // getString and getBoolean throw if a key is missing. An exception part-way leaves the
        // MyUser fields assigned so far in place, does not set isLogined, and does not finish the
        // Activity.
        try
        {
            //用户身份验证令牌
            MyUser.myUserSSO = result.getString("userSSO");

            //用户Store Session
            MyUser.myUserStoreSession = result.getString("userStoreSession");

            //用户昵称
            MyUser.myUserName = result.getString("userName");

            //用户性别
            MyUser.myUserSex = result.getString("userSex");

            //用户手机
            MyUser.myUserPhone = result.getString("userPhone");

            //用户邮箱
            MyUser.myUserEmail = result.getString("userEmail");

            //用户头像Url
            MyUser.myUserAvatarUrl = result.getString("userAvatarUrl");

            //用户店铺等级
            MyUser.myUserStoreLevel = result.getString("userStoreLevel");

            //用户论坛等级
            MyUser.myUserBBSLevel = result.getString("userBBSLevel");

            //用户登录日期时间
            MyUser.myUserLoginDate = new MyFunctions().DateTimeNow("yyyy-MM-dd HH:mm:ss.SSS");

            //用户是否已签到
            MyUser.alreadySignIn = result.getBoolean("alreadySignIn");

            //用户已登录
            MyUser.isLogined = true;

            //将用户信息写入DB
            MyUser tmpMyUser = new MyUser();
            // Runs only after all the static MyUser fields above, including isLogined, have been
            // assigned from this reply.
            tmpMyUser.WriteDataToDB(myContext);

            //关闭进度条
            new MyMsg().SendMessage(myHandler, "finishRequest", "登录成功", null);

            //登录成功
            Intent intent = new Intent();
            // The Activity that started this one receives result code 200 with extra "type" =
            // "login".
            intent.putExtra("type", "login");
            ((Activity) myContext).setResult(200, intent);

            //自动关闭当前登录注册页面
            ((Activity) myContext).finish();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    //初始化第三方登录
    private void InitThirdParty(String type)
    {
        // Clears everything an earlier third-party attempt may have left, so a new attempt cannot
        // send the previous nickname, avatar, token or open id. It also sets the static request
        // type on WXEntryActivity to "login" and clears its stored response code.
        myThirdPartyLoginType = type;
        myThirdPartyNickName = "";
        myThirdPartyAvatarUrl = "";
        WXEntryActivity.myWXReqType = "login";
        WXEntryActivity.myWXRespCode = "";
        myWXAccessToken = "";
        myWXOpenId = "";
    }

    //第三方登录
    private void ThirdPartyLogin()
    {
        // loginInfo is built as its own object and then put into the request as a string, so the
        // server gets nested JSON text. If the type is neither "wx" nor "qq", no open id is added.
        JSONObject jsonLoginInfo = new JSONObject();

        try
        {
            jsonLoginInfo.put("nickName", myThirdPartyNickName);
            jsonLoginInfo.put("avatarUrl", myThirdPartyAvatarUrl);

            if (myThirdPartyLoginType.equals("wx"))
            {
                jsonLoginInfo.put("wxOpenId", myWXOpenId);
            }
            else if (myThirdPartyLoginType.equals("qq"))
            {
                // For QQ, the open id is read from the SDK object, which the QQ login listener or
                // an earlier session filled.
                jsonLoginInfo.put("qqOpenId", myQQTencent.getOpenId());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The request is still sent if building loginInfo failed part-way; it then carries
        // whatever keys were added before the exception.
        try
        {
            JSONObject jsonRequest = new JSONObject();

            jsonRequest.put("loginType", myThirdPartyLoginType);
            jsonRequest.put("loginInfo", jsonLoginInfo.toString());

            MyNetWork myNetWork = new MyNetWork();
            myNetWork.SendRequest(myContext, myHandler, "thirdPartyLogin", "public", "UserThirdPartyLogin", jsonRequest);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    //处理第三方登录结果
    public void HandleThirdPartyLoginResult(JSONObject result)
    {
        try
        {
            // An empty userSSO means no account matches this third-party identity. In that case
            // the else branch opens UserThirdPartyHomeActivity instead of logging in, and
            // MyUser.myUserSSO is left as the empty string.
            MyUser.myUserSSO = result.getString("userSSO");

            if (!MyUser.myUserSSO.equals(""))
            {
                MyUser.myUserStoreSession = result.getString("userStoreSession");
                MyUser.myUserName = result.getString("userName");
                MyUser.myUserSex = result.getString("userSex");
                MyUser.myUserPhone = result.getString("userPhone");
                MyUser.myUserEmail = result.getString("userEmail");
                MyUser.myUserAvatarUrl = result.getString("userAvatarUrl");
                MyUser.myUserStoreLevel = result.getString("userStoreLevel");
                MyUser.myUserBBSLevel = result.getString("userBBSLevel");
                MyUser.myUserLoginDate = new MyFunctions().DateTimeNow("yyyy-MM-dd HH:mm:ss.SSS");
                MyUser.alreadySignIn = result.getBoolean("alreadySignIn");
                MyUser.isLogined = true;

                MyUser tmpMyUser = new MyUser();
                tmpMyUser.WriteDataToDB(myContext);

                // Unlike LoginSuccess, the message is shown directly here, not sent through the
                // handler.
                new MyMsg().ShowMessage(myContext, "登录成功", false);

                Intent intent = new Intent();
                intent.putExtra("type", "login");
                ((Activity) myContext).setResult(200, intent);

                ((Activity) myContext).finish();
            }
            else
            {
                //第三方登录类型
                String thirdPartyType = myThirdPartyLoginType;
                //用户昵称
                String userName = myThirdPartyNickName;
                //用户头像Url
                String avatarUrl = myThirdPartyAvatarUrl;

                //将变量放进Map
                Map<String, Object> dataMap = new HashMap<>();
                // The same nickname, avatar and open id that ThirdPartyLogin sent are passed on to
                // the next screen.
                dataMap.put("thirdPartyType", thirdPartyType);
                dataMap.put("userName", userName);
                dataMap.put("avatarUrl", avatarUrl);

                if (myThirdPartyLoginType.equals("wx"))
                {
                    dataMap.put("wxOpenId", myWXOpenId);
                }
                else if (myThirdPartyLoginType.equals("qq"))
                {
                    dataMap.put("qqOpenId", myQQTencent.getOpenId());
                }

                // The map is wrapped in SerializableMap so it can travel as the Intent extra
                // "sMap".
                SerializableMap sMap = new SerializableMap();
                sMap.SetMap(dataMap);

                //关闭进度条：第三方主页返回时不带结果
                myProgressBar.setVisibility(View.GONE);

                // Started for a result with request code 0. This Activity stays open, unlike the
                // success branch, which finishes it.
                Intent intent = new Intent(myContext, UserThirdPartyHomeActivity.class);
                intent.putExtra("sMap", sMap);
                ((Activity) myContext).startActivityForResult(intent, 0);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    //微信登录
    //================================================================================================================================================================
    public void WXLogin()
    {
        InitThirdParty("wx");

        // Creation and registration happen together, so registerApp runs only once per instance.
        if (myWXAPI == null)
        {
            myWXAPI = WXAPIFactory.createWXAPI(myContext, MyApp.myWXAppId, true);

            myWXAPI.registerApp(MyApp.myWXAppId);
        }

        // When WeChat is not installed, only a message is shown and no state beyond InitThirdParty
        // changes.
        if (!(myWXAPI.isWXAppInstalled()))
        {
            new MyMsg().ShowMessage(myContext, "微信未安装", false);
        }
        else
        {
            SendAuth.Req req = new SendAuth.Req();
            // The "snsapi_userinfo" scope is what lets the later /sns/userinfo call return
            // nickname and avatar.
            req.scope = "snsapi_userinfo";

            // No result comes back from this call. The authorization code arrives outside this
            // class and must then be passed to GetWXAccessToken.
            myWXAPI.sendReq(req);
        }
    }

    //获取AccessToken
    public void GetWXAccessToken(String code)
    {
        String url = myContext.getString(R.string.my$network_wx_api_url) + "/sns/oauth2/access_token";
        String appId = MyApp.myWXAppId;
        String appSecret = MyApp.myWXAppSecret;
        // Parameters are joined as a query string for the OAuth code exchange, with grant_type
        // "authorization_code". The code is inserted exactly as given.
        String requestData = "appid=" + appId + "&secret=" + appSecret + "&code=" + code + "&grant_type=authorization_code";

        myProgressBar.setVisibility(View.VISIBLE);

        MyNetWork myNetWork = new MyNetWork();
        // Uses the overload that takes a full URL and raw request data, tagged "getWXAccessToken";
        // the reply goes to HandleWXAccessToken.
        myNetWork.SendRequest(myContext, myHandler, "getWXAccessToken", url, requestData);
    }

    //处理AccessToken
    public void HandleWXAccessToken(String response)
    {
        // Any reply that contains the text "errcode" counts as a failure and sends "finishRequest"
        // to the handler. A reply that fails to parse ends the chain without sending any message.
        if (!response.contains("errcode"))
        {
            try
            {
                JSONObject jsonResponse = new JSONObject(response);

                myWXAccessToken = jsonResponse.getString("access_token");
                myWXOpenId = jsonResponse.getString("openid");

                // The chain continues only after both the token and the open id are stored,
                // because GetWXUserInfo uses both of them.
                GetWXUserInfo();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            new MyMsg().SendMessage(myHandler, "finishRequest", "获取微信AccessToken失败", null);
        }
    }

    //获取用户信息
    private void GetWXUserInfo()
    {
        String url = myContext.getString(R.string.my$network_wx_api_url) + "/sns/userinfo";
        // Tagged "getWXUserInfo" so that the reply can be passed to HandleWXUserInfo.
        String requestData = "access_token=" + myWXAccessToken + "&openid=" + myWXOpenId + "&lang=zh_CN";

        MyNetWork myNetWork = new MyNetWork();
        myNetWork.SendRequest(myContext, myHandler, "getWXUserInfo", url, requestData);
    }

    //处理用户信息
    public void HandleWXUserInfo(String response)
    {
        // ThirdPartyLogin runs even when this reply reports an error or fails to parse. The
        // nickname and avatar then stay empty, and the login goes ahead with the open id alone.
        if (!response.contains("errcode"))
        {
            try
            {
                JSONObject jsonResponse = new JSONObject(response);

                myThirdPartyNickName = jsonResponse.getString("nickname");
                myThirdPartyAvatarUrl = jsonResponse.getString("headimgurl");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        ThirdPartyLogin();
    }
    //================================================================================================================================================================

    //QQ登录
    //================================================================================================================================================================
    public void QQLogin()
    {
        InitThirdParty("qq");

        // The listener is created only together with the SDK object, so it is reused for as long
        // as myQQTencent lives.
        if (myQQTencent == null)
        {
            myQQTencent = Tencent.createInstance(MyApp.myQQAppId, myContext);

            myQQLoginIUiListener = new QQLoginIUiListener();
        }

        // A null open id means the SDK object holds no session, so the login screen opens with
        // scope "all". Otherwise the stored session is reused and the user-info step runs
        // directly.
        if (myQQTencent.getOpenId() == null)
        {
            myQQTencent.login((Activity) myContext, "all", myQQLoginIUiListener);
        }
        else
        {
            GetQQUserInfo();
        }
    }

    //QQ登录IUiListener
    public class QQLoginIUiListener implements IUiListener
    {
        /**
         * Copies openid, access_token and expires_in from the SDK reply onto myQQTencent, which
         * GetQQUserInfo then uses for its token.
         */
        @Override
        public void onComplete(Object object)
        {
            try
            {
                JSONObject jsonObject = (JSONObject) object;

                myQQTencent.setOpenId(jsonObject.getString("openid"));
                myQQTencent.setAccessToken(jsonObject.getString("access_token"), jsonObject.getString("expires_in"));

                GetQQUserInfo();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * On error or cancel, nothing further runs; the progress bar has not been shown yet on
         * this path.
         */
        @Override
        public void onError(UiError uiError)
        {

        }

        @Override
        public void onCancel()
        {

        }
    }

    private void GetQQUserInfo()
    {
        // The bar is shown here so that both QQ entry points, a fresh login or a reused session,
        // show it.
        myProgressBar.setVisibility(View.VISIBLE);

        UserInfo userInfo = new UserInfo(myContext, myQQTencent.getQQToken());
        userInfo.getUserInfo(new QQUserInfoIUiListener());
    }

    private class QQUserInfoIUiListener implements IUiListener
    {
        @Override
        public void onComplete(Object object)
        {
            try
            {
                JSONObject jsonObject = (JSONObject) object;

                // figureurl_qq_2 is preferred, and figureurl_qq_1 is used only when it is empty. A
                // missing key skips the remaining reads but still reaches ThirdPartyLogin.
                myThirdPartyNickName = jsonObject.getString("nickname");

                myThirdPartyAvatarUrl = jsonObject.getString("figureurl_qq_2");

                if (myThirdPartyAvatarUrl.equals(""))
                    myThirdPartyAvatarUrl = jsonObject.getString("figureurl_qq_1");
            }
            catch (JSONException e)
            {

            }

            // ThirdPartyLogin runs on complete, error and cancel alike, so the server call happens
            // even without a nickname or avatar.
            ThirdPartyLogin();
        }

        @Override
        public void onError(UiError uiError)
        {
            ThirdPartyLogin();
        }

        @Override
        public void onCancel()
        {
            ThirdPartyLogin();
        }
    }
    //================================================================================================================================================================
}
