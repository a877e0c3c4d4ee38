package com.talrilia.store;

import android.app.Activity;
import android.os.Handler;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.talrilia.app.MyApp;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.user.MyUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays one order. WeChat Pay: the server issues the prepay info, then PayReq goes to WeChat,
 * whose answer reaches WXPayEntryActivity. Alipay: no Alipay SDK is part of the app, so
 * AlipayPayment is a stand-in that never pays (see there).
 */
public class MyStoreOrderPayment {

	//微信预支付Id，为空表示还未获取支付信息
	public String myWXPrepayId = "";

	private Activity myActivity;
	private Handler myHandler;
	private String myOrderId;

	//微信支付参数
	private String myWXPartnerId = "";
	private String myWXPackageValue = "";
	private String myWXNonceStr = "";
	private String myWXTimeStamp = "";
	private String myWXSign = "";

	private IWXAPI myWXAPI;

	public MyStoreOrderPayment(Activity activity, Handler handler, String orderId) {
		myActivity = activity;
		myHandler = handler;
		myOrderId = orderId;
	}

	//获取微信支付信息，回复类型getWXPaymentInfo
	public void GetWXPaymentInfo() {
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
			jsonRequest.put("orderId", myOrderId);
			new MyNetWork().SendRequest(myActivity, myHandler, "getWXPaymentInfo", "store", "GetStoreOrderWXPaymentInfo", jsonRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//保存微信支付信息，并调起微信支付
	public void GetWXPaymentInfoSuccess(JSONObject result) {
		try {
			myWXPartnerId = result.getString("partnerId");
			myWXPackageValue = result.getString("packageValue");
			myWXNonceStr = result.getString("nonceStr");
			myWXTimeStamp = result.getString("timeStamp");
			myWXSign = result.getString("sign");
			// Set last: a non-empty prepay id means every field above is there.
			myWXPrepayId = result.getString("prepayId");

			WXPayment();
		} catch (JSONException e) {
			e.printStackTrace();
			new MyMsg().ShowMessage(myActivity, "获取微信支付信息失败", false);
		}
	}

	//调起微信支付，结果由WXPayEntryActivity处理
	public void WXPayment() {
		if (myWXAPI == null) {
			myWXAPI = WXAPIFactory.createWXAPI(myActivity, MyApp.myWXAppId, true);
			myWXAPI.registerApp(MyApp.myWXAppId);
		}

		if (!myWXAPI.isWXAppInstalled()) {
			new MyMsg().ShowMessage(myActivity, "微信未安装", false);
		} else {
			PayReq payReq = new PayReq();
			payReq.appId = MyApp.myWXAppId;
			payReq.partnerId = myWXPartnerId;
			payReq.prepayId = myWXPrepayId;
			payReq.packageValue = myWXPackageValue;
			payReq.nonceStr = myWXNonceStr;
			payReq.timeStamp = myWXTimeStamp;
			payReq.sign = myWXSign;
			myWXAPI.sendReq(payReq);
		}
	}

	/**
	 * 支付宝支付：stand-in. No Alipay SDK is imported anywhere in the app, so nothing is sent and the
	 * payment always ends unpaid, reported as WXPayEntryActivity reports a cancelled payment.
	 */
	public void AlipayPayment(String orderName, String orderContent, String orderAmount) {
		new MyMsg().ShowMessage(myActivity, "已取消支付", false);
	}
}
