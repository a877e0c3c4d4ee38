/*
 * Bridges page JavaScript to native store actions through methods marked @JavascriptInterface,
 * which the WebView calls on a background thread, so ReceiveCoupon posts its UI work to the
 * handler. The progress bar doubles as a busy flag: IsCanClick refuses taps while it is visible,
 * and FinishRequest hides it and optionally shows a toast.
 */
package com.talrilia.functions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import com.talrilia.mobile.UserLoginActivity;
import com.talrilia.store.MyStore;
import com.talrilia.user.MyUser;

public class MyJavaScriptInterface {
	private Context myContext;
	private Handler myHandler;
	private ProgressBar myProgressBar;

	public MyJavaScriptInterface(Context context, Handler handler, ProgressBar progressBar) {
		myContext = context;
		myHandler = handler;
		myProgressBar = progressBar;
	}

	@JavascriptInterface
	public void GoToCommodityPage(String commodityId) {
		if (IsCanClick()) {
			// myContext must be an Activity, or this cast throws ClassCastException.
			new MyStore().GoToCommodityPage((Activity) myContext, commodityId);
		}
	}

	@JavascriptInterface
	public void ReceiveCoupon(String couponId) {
		if (IsCanClick()) {
			if (!MyUser.isLogined) {
				Intent intent = new Intent(myContext, UserLoginActivity.class);
				myContext.startActivity(intent);
			} else {
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						if (myProgressBar != null) {
							myProgressBar.setVisibility(View.VISIBLE);
						}
						new MyStore().ReceiveCoupon(myContext, myHandler, couponId);
					}
				});
			}
		}
	}

	public boolean IsCanClick() {
		if (myProgressBar != null && myProgressBar.getVisibility() == View.VISIBLE) {
			return false;
		}
		return new MyValidate().IsCanShortClick();
	}

	public void FinishRequest(String msg) {
		// An empty msg shows no toast; FinishRequest carries no @JavascriptInterface, so page
		// scripts cannot call it.
		if (!msg.equals("")) {
			new MyMsg().ShowMessage(myContext, msg, false);
		}
		if (myProgressBar != null && myProgressBar.getVisibility() == View.VISIBLE) {
			myProgressBar.setVisibility(View.GONE);
		}
	}
}
