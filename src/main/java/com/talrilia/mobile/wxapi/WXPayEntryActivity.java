/*
 * Receives WeChat Pay results through the SDK. The same create and new-intent handling as the
 * login callback passes the intent to the SDK, and onResp reports payment outcomes with a short
 * message, records success in a static flag, and then closes the activity.
 */
package com.talrilia.mobile.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.talrilia.app.MyApp;
import com.talrilia.functions.MyMsg;

/**
 * 微信支付回调
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI myWXApi;
    /**
     * Static and only ever set to true here, so it stays true after one success until other code
     * clears it.
     */
    public static boolean isPaySuccess;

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
        setIntent(intent);
        myWXApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseResp) {
        //请求回调
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // ConstantsAPI.COMMAND_PAY_BY_WX
        if (baseResp.getType() == 5) {
            // Codes other than 0, -1 and -2 show no message, but the activity still finishes.
            if (baseResp.errCode == 0) {
                isPaySuccess = true;
                new MyMsg().ShowMessage(this, "支付成功", false);
            } else if (baseResp.errCode == -1) {
                new MyMsg().ShowMessage(this, "支付失败", false);
            } else if (baseResp.errCode == -2) {
                new MyMsg().ShowMessage(this, "已取消支付", false);
            }
        }
        // Closes after every response, including types other than payment.
        finish();
    }

}
