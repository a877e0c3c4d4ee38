/*
 * Shows one web page, named by the title and webUrl extras, in a WebView with JavaScript enabled,
 * with a progress bar and back and refresh buttons. Init reads the extras, sets up the WebView and
 * calls LoadPage; LoadPage shows the progress bar and loads the URL, and the WebViewClient hides
 * the bar when a page finishes. The back key walks the WebView's history before closing the
 * activity, and onDestroy tears the WebView down.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrilia.functions.MyValidate;

public class MyBrowserActivity extends AppCompatActivity {

    private TextView myTitleTxt;
    private ProgressBar myProgressBar;
    private WebView myWebView;
    private String myTitle;
    private String myWebUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_browser);

        Init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_browser, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Child views are removed and the WebView destroyed before super.onDestroy, so the WebView
        // is released together with the activity.
        if (myWebView != null) {
            myWebView.removeAllViews();
            myWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press is handled here; key repeats from holding Back fall through to
        // the default handling. For example, after following two links, Back goes back a page
        // twice and a third press finishes.
        if ((event.getRepeatCount() == 0) && (keyCode == KeyEvent.KEYCODE_BACK)) {

            if (myWebView.canGoBack()) {
                myWebView.goBack();
            } else {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void btnGoBack_click(View v) {
        finish();
    }

    public void btnRefresh_click(View v) {
        MyValidate myValidate = new MyValidate();
        // The page reloads only when IsCanShortClick returns true.
        if (myValidate.IsCanShortClick()) {
            LoadPage();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void Init() {
        Bundle bundle = getIntent().getExtras();
        myTitle = bundle.getString("title");
        myWebUrl = bundle.getString("webUrl");

        myTitleTxt = (TextView) findViewById(R.id.my$browser_title);
        myTitleTxt.setText(myTitle);

        myWebView = (WebView) findViewById(R.id.my$browser_webview);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The client uses myProgressBar, which is assigned just below; this works because
        // onPageFinished can run only after LoadPage starts a load at the end of Init.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                myProgressBar.setVisibility(View.GONE);
            }
        });
        myProgressBar = (ProgressBar) findViewById(R.id.my$browser_progressbar);

        LoadPage();
    }

    private void LoadPage() {
        if (myProgressBar.getVisibility() == View.GONE) {
            myProgressBar.setVisibility(View.VISIBLE);
        }

        // This always loads the starting myWebUrl, so refresh returns to the first page even after
        // the user has followed links.
        myWebView.loadUrl(myWebUrl);
    }
}
