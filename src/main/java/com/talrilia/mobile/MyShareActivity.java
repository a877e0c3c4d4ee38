/*
 * Shows a share panel that posts a link with a title, a description and a 120x120 thumbnail to
 * WeChat chats, WeChat moments, QQ or QZone. Init reads the title, description, image path and URL
 * from the launching intent's extras. Every share path builds its thumbnail through ThumbBitmap,
 * from that image or from a bundled drawable. The WeChat buttons close the panel first and send
 * the request 200 ms later. The QQ and QZone buttons write the thumbnail as a JPEG into the image
 * cache folder and pass its path to the Tencent SDK, whose listener reports the outcome and closes
 * the panel. onActivityResult must forward results to that listener, and onDestroy logs out and
 * empties the cache folder.
 */
package com.talrilia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.talrilia.app.MyApp;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.mobile.wxapi.WXEntryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * @module ：分享
 */
public class MyShareActivity extends Activity{

    /**
     * Guards both Tencent share handlers: once either has started a share, further taps on QQ or
     * QZone do nothing for the rest of this activity's life.
     */
    private boolean isTencentSharing;
    private String myTitle;
    private String myDescription;
    /**
     * An empty string selects the bundled share thumbnail in ThumbBitmap instead of decoding a
     * file.
     */
    private String myImgFilePath;
    private String myWebUrl;
    /**
     * Stays null until the first QQ or QZone share creates it in TencentShare, which is why
     * onDestroy checks it before logging out.
     */
    private Tencent myTencent;//腾讯对象
    /**
     * Kept in a field so onActivityResult can hand the SDK the same listener instance that
     * TencentShare registered.
     */
    private TencentIUiListener myTencentIUiListener;//腾讯操作接口

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_share);
        Init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_share, menu);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event, with repeat count 0, closes the panel with its slide-down
        // animation; held-key repeats go to the default handling.
        if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
            GoBack();
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Any touch that no view in the layout consumes closes the panel, so touching an empty area
     * dismisses it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        GoBack();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cache folder cleared next also holds the timestamped thumbnails written by
        // btnQQ_click and btnQZone_click.
        if(myTencent != null)  myTencent.logout(this);
        //清空图片缓存目录
        new MyFunctions().ClearFolder(new File(MyApp.mySDCardImgCacheFolderPath));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //QQ分享、QQ空间分享的返回结果
        if(requestCode == 10103 || requestCode == 10104){
            // Passing the stored listener lets the SDK report the outcome through
            // TencentIUiListener, which shows a message and closes the panel.
            Tencent.onActivityResultData(requestCode, resultCode, data, myTencentIUiListener);
        }
    }

    //微信好友分享
    public void btnWX_click(final View v) {
        GoBack();
        // The share runs 200 ms after the panel has been finished, and it still uses this activity
        // as the context for the WeChat API.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                WXShare("session");
            }
        }, 200);
    }

    //微信朋友圈分享
    public void btnWXCircle_click(final View v) {
        GoBack();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                WXShare("timeline");
            }
        }, 200);
    }

    //QQ分享
    public void btnQQ_click(final View v) {
        if(!isTencentSharing) {
            isTencentSharing = true;
            // Naming the file by the current time, to the millisecond, keeps successive thumbnails
            // distinct.
            File thumbFile = new File(MyApp.mySDCardImgCacheFolderPath + "/" + new MyFunctions().DateTimeNow("yyyyMMddHHmmssSSS") + ".jpeg");
            // The bitmap is saved so that its absolute path can go into the imageUrl parameter;
            // each ThumbBitmap call returns a new 120x120 bitmap.
            new MyFunctions().SaveFile(thumbFile, ThumbBitmap(), true);
            final Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("appName", "外设天下客户端");
            params.putString("title", myTitle);
            params.putString("summary", myDescription);
            params.putString("imageUrl", thumbFile.getAbsolutePath());
            params.putString("targetUrl", myWebUrl);
            TencentShare("qq",params);
        }
    }

    //腾讯空间分享
    public void btnQZone_click(final View v) {
        if(!isTencentSharing) {
            isTencentSharing = true;
            File thumbFile = new File(MyApp.mySDCardImgCacheFolderPath + "/" + new MyFunctions().DateTimeNow("yyyyMMddHHmmssSSS") + ".jpeg");
            new MyFunctions().SaveFile(thumbFile, ThumbBitmap(), true);
            final ArrayList<String> imgList = new ArrayList<String>();
            imgList.add(thumbFile.getAbsolutePath());
            final Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("appName", "外设天下客户端");
            params.putString("title", myTitle);
            params.putString("summary", myDescription);
            // Unlike the QQ request, QZone takes imageUrl as a list of paths, here holding just
            // the one thumbnail.
            params.putStringArrayList("imageUrl", imgList);
            params.putString("targetUrl", myWebUrl);
            TencentShare("qzone",params);
        }
    }

    //初始化
    private void Init() {
        // The intent must carry extras; imgFilePath must not be null, because ThumbBitmap calls
        // equals on it.
        Bundle bundle = getIntent().getExtras();
        myTitle= bundle.getString("title");
        myDescription= bundle.getString("description");
        myImgFilePath= bundle.getString("imgFilePath");
        myWebUrl= bundle.getString("webUrl");
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    //微信分享
    private void WXShare(String sceneType) {
        // The thumbnail is sent as JPEG bytes inside the message, while the page itself is sent as
        // a URL.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = myWebUrl;
        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = myTitle;
        msg.description = myDescription;
        msg.thumbData =  WXBitmapToByteArray(ThumbBitmap(), true);
        final IWXAPI api = WXAPIFactory.createWXAPI(this, MyApp.myWXAppId, true);
        api.registerApp(MyApp.myWXAppId);
        if (!api.isWXAppInstalled()) {
            new MyMsg().ShowMessage(this,"微信未安装",false);
        }else {
            WXEntryActivity.myWXReqType = "share";
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Produces for example "webpage1500000000000", which is the type followed by the epoch
            // milliseconds.
            req.transaction = WXBuildTransaction("webpage");
            req.message = msg;
            // Only the exact string "session" selects a chat; any other value, including
            // "timeline", selects moments.
            req.scene = sceneType.equals("session") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            api.sendReq(req);
        }
    }

    //获取ByteArray缩略图
    private byte[] WXBitmapToByteArray(Bitmap bm, boolean isNeedRecycle) {
        byte[] result=null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Encodes at JPEG quality 100 into memory; if an exception is thrown, its stack trace
            // is printed and null is returned.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, output);
            result = output.toByteArray();
            output.close();
            if (isNeedRecycle) {
                // The caller passes true because the bitmap from ThumbBitmap is not used again
                // after encoding.
                bm.recycle();
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //生成微信请求的唯一标识
    private String WXBuildTransaction(final String type) {
        return type + String.valueOf(System.currentTimeMillis());
    }

    //腾讯分享
    private void TencentShare(String type,Bundle params) {
        // A new instance and listener are created for each share and replace the fields, so
        // onActivityResult and onDestroy act on the latest ones.
        myTencent = Tencent.createInstance(MyApp.myQQAppId, this);
        myTencentIUiListener = new TencentIUiListener();
        // Any type other than "qq" is sent to QZone.
        if(type.equals("qq"))
            myTencent.shareToQQ(this, params, myTencentIUiListener);
        else
            myTencent.shareToQzone(this, params, myTencentIUiListener);
    }

    //缩略图
    private Bitmap ThumbBitmap() {
        Bitmap abstackBitmap;
        if(myImgFilePath.equals("")) {
            abstackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wstx_share_thumb);
        }else {
            // BitmapFactory.decodeFile returns null for a missing or undecodable file, which the
            // next check turns into the bundled drawable.
            abstackBitmap = BitmapFactory.decodeFile(myImgFilePath);
            if (abstackBitmap == null)
                abstackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wstx_share_thumb);
        }

        // Scales to exactly 120x120 and ignores the aspect ratio, so a 640x480 image is squeezed
        // to a square.
        Bitmap bitmap = Bitmap.createScaledBitmap(abstackBitmap,120,
                120,
                true);
        // createScaledBitmap can return the source itself when it is already 120x120, and
        // recycling it then would destroy the result.
        if (bitmap != abstackBitmap) {
            abstackBitmap.recycle();
        }
        System.gc();
        return bitmap;
    }

    //返回
    private void GoBack() {
        this.finish();
        // Called right after finish so that this exit uses the slide-down animations.
        overridePendingTransition(R.anim.share_in_bottom, R.anim.share_out_bottom);
    }

    /******************************************************************
     * 腾讯分享回调
     ******************************************************************/
    private class TencentIUiListener implements IUiListener {
        /**
         * Cancel, success and error each show a short message and then close the panel.
         */
        @Override
        public void onCancel() {
            new MyMsg().ShowMessage(MyShareActivity.this,"已取消分享",false);
            GoBack();
        }

        @Override
        public void onComplete(Object response) {
            new MyMsg().ShowMessage(MyShareActivity.this,"分享成功",false);
            GoBack();
        }

        @Override
        public void onError(UiError e) {
            new MyMsg().ShowMessage(MyShareActivity.this,"分享失败",false);
            GoBack();
        }
    }
}
