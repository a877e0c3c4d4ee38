/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent register the app id and hand the
 * incoming intent to the SDK, which then calls onResp. onResp branches on the static myWXReqType:
 * "share" shows a success, cancel or failure message, and "login" stores the result in the static
 * myWXRespCode. The activity finishes after every response.
 */
package com.talrilia.mobile.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.talrilia.app.MyApp;
import com.talrilia.functions.MyMsg;

/**
 * 微信回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public static String myWXReqType = "";
    /**
     * Holds the auth code after a successful login, or the literal "onResp" after any failed one;
     * starts empty.
     */
    public static String myWXRespCode = "";

    private IWXAPI myWXApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myWXApi = WXAPIFactory.createWXAPI(this, MyApp.myWXAppId, true);
        myWXApi.registerApp(MyApp.myWXAppId);
        myWXApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates the stored intent so later getIntent calls return this one, not the first.
        setIntent(intent);
        myWXApi.handleIntent(intent, this);
    }

    /**
     * 微信请求回调
     */
    @Override
    public void onReq(BaseReq baseResp) {

    }

    /**
     * 微信返回状态
     */
    @Override
    public void onResp(BaseResp baseResp) {

        if (myWXReqType.equals("share")) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                new MyMsg().ShowMessage(this, "分享成功", false);
            }else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                new MyMsg().ShowMessage(this, "已取消分享", false);
            } else {
                new MyMsg().ShowMessage(this, "分享失败", false);
            }
        } else if (myWXReqType.equals("login")) {
            // The cast assumes a login response is a SendAuth.Resp.
            myWXRespCode = (baseResp.errCode == BaseResp.ErrCode.ERR_OK) ? ((SendAuth.Resp) baseResp).code : "onResp";
        }

        // Also closes when myWXReqType matches neither branch, for example when it is empty.
        finish();
    }

}
