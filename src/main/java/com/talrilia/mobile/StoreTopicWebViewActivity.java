/*
 * Shows a store topic page in a WebView and connects it to the app. Init loads webUrl from the
 * intent, sets the screen title from webTitle and exposes MyJavaScriptInterface to page scripts as
 * AppFunctions, handing it the handler and the progress bar. Coupon results for the page come back
 * to ClassHandler as receiveCoupon messages. A success is passed to the page's
 * ReceiveCouponFinished function, and both outcomes end with the interface's FinishRequest. The
 * back key steps through the WebView history before it closes the activity.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrilia.functions.MyJavaScriptInterface;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.SerializableMap;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商城 专题Web页面
 */
public class StoreTopicWebViewActivity extends AppCompatActivity
{
	private TextView myTitleTxt;
	private WebView myWebView;
	private ProgressBar myProgressBar;
	
	private MyJavaScriptInterface myJavaScriptInterface;
	private Handler myHandler;
	
	/**
	 * Address taken from the intent; the refresh button loads it again.
	 */
	private String myWebUrl;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_topic_webview);
		
		Init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.store_topic_webview, menu);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// The WebView is emptied and destroyed once the activity goes away.
		if (myWebView != null)
		{
			myWebView.removeAllViews();
			myWebView.destroy();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		//修改返回键响应事件，使网页可以返回
		boolean Handled = false;
		// Only the first back-key event is handled here; repeats and all other keys get the
		// default handling.
		if ((event.getRepeatCount() == 0) && (keyCode == KeyEvent.KEYCODE_BACK))
		{
			if (myWebView.canGoBack())
			{
				myWebView.goBack();			//返回上一页面
			}
			else
			{
				finish();
			}
			
			Handled = true;
		}
		else
		{
			Handled = super.onKeyDown(keyCode, event);
		}
		
		return Handled;
	}
	
	
	//返回事件
	public void btnGoBack_click(View v)
	{
		finish();
	}
	
	//刷新 页面
	public void btnRefresh_click(View v)
	{
		// The page is reloaded only when the JavaScript interface's IsCanClick check passes.
		if (myJavaScriptInterface.IsCanClick())
		{
			LoadWebUrl();
		}
	}
	
	
	//初始化 专题页面展示
	@SuppressLint("SetJavaScriptEnabled")
	public void Init()
	{
		//接收参数
		Bundle bundle = getIntent().getExtras();
		myWebUrl = bundle.getString("webUrl");
		
		//初始化组件引用
		myTitleTxt = (TextView) findViewById(R.id.store$topic$webview_title);
		myWebView = (WebView) findViewById(R.id.store$topic$webview_webview);
		myProgressBar = (ProgressBar) findViewById(R.id.store$topic$webview_progressbar);
		
		//初始化使用变量
		myHandler = new ClassHandler(this);
		myJavaScriptInterface = new MyJavaScriptInterface(this, myHandler, myProgressBar);
		
		//初始化组件
		myTitleTxt.setText(bundle.getString("webTitle"));
		
		// Links open inside this WebView, and the progress bar is hidden each time a page finishes
		// loading.
		myWebView.setWebViewClient(new WebViewClient()			//覆盖WebView默认通过第三方或者是系统浏览器打开网页的行为，使网页用WebView打开
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				myProgressBar.setVisibility(View.GONE);
			}
		});
		myWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				// The page's alert is dismissed at once and its text is shown through MyMsg;
				// returning true stops the WebView's own dialog.
				result.cancel();
				
				new MyMsg().ShowMessage(StoreTopicWebViewActivity.this, message, false);
				
				return true;
			}
		});
		myWebView.getSettings().setJavaScriptEnabled(true);					//设置WebView属性，能够执行JavaScript脚本
		// Page scripts must call the bridge by the name AppFunctions.
		myWebView.addJavascriptInterface(myJavaScriptInterface, "AppFunctions");	//加载JS接口，js接口的名称――AppFunctions
		
		//加载网页
		LoadWebUrl();
	}
	
		
	//加载网页
	private void LoadWebUrl()
	{
		//显示进度条
		if (myProgressBar.getVisibility() == View.GONE)
		{
			// The bar is hidden again by onPageFinished.
			myProgressBar.setVisibility(View.VISIBLE);
		}
		
		//加载最新的网页
		myWebView.loadUrl(myWebUrl);
	}
	
	
	//领取优惠券完成
	private void ReceiveCouponFinished(JSONObject jsonData)
	{
		//将JSON数据传递到Javascript（转义为JS字符串字面量）
		try
		{
			// JSONObject.quote turns each value into a quoted, escaped JavaScript string literal,
			// so couponId 12 and receiveResult ok give javascript:ReceiveCouponFinished("12",
			// "ok"); FinishRequest below is reached even if reading either key throws.
			myWebView.loadUrl("javascript:ReceiveCouponFinished(" + JSONObject.quote(jsonData.getString("couponId")) + ", " + JSONObject.quote(jsonData.getString("receiveResult")) + ")");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		//恢复调用js
		myJavaScriptInterface.FinishRequest("");
	}
	
	
	//消息处理类
	private static class ClassHandler extends Handler
	{
		WeakReference<StoreTopicWebViewActivity> currentActivity;
		ClassHandler(StoreTopicWebViewActivity activity)
		{
			currentActivity = new WeakReference<StoreTopicWebViewActivity>(activity);
		}
		
		@Override  
        public void handleMessage(Message message)
		{
			StoreTopicWebViewActivity activity = currentActivity.get();
			// Replies that arrive after the activity was collected are dropped.
			if (activity == null)
			{
				return;
			}
			
			String type = message.getData().getString("type");
			String msg  = message.getData().getString("msg");
			
			if (type.equals("receiveCoupon"))
			{
				if (msg.equals("success"))
				{
					JSONObject jsonData = (JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result");
					activity.ReceiveCouponFinished(jsonData);
				}
				else
				{
					// On failure the err： prefix is removed and the text is handed to the
					// interface, and the page function is not called.
					activity.myJavaScriptInterface.FinishRequest(msg.replace("err：", ""));
				}
			}
		}
	}
}
