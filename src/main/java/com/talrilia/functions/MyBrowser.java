/*
 * Opens the in-app browser screen, passing the page title and URL as Intent extras under the keys
 * "title" and "webUrl".
 */
package com.talrilia.functions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrilia.mobile.MyBrowserActivity;

public class MyBrowser {

	//打开应用内浏览器
	public void OpenBrowser(Activity activity, String title, String webUrl) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("webUrl", webUrl);
		Intent intent = new Intent(activity, MyBrowserActivity.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
}
