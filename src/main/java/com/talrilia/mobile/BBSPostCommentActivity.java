/*
 * Provides a screen for writing a comment on a forum post, optionally quoting an earlier comment,
 * with emoji and image insertion. Typed text and uploaded image markup are sent through MyNetWork,
 * and results come back as messages to ClassHandler, which calls UploadImgSucess, CommentSuccess
 * or FinishRequest. The progress bar's visibility acts as the busy flag: UploadImg and
 * btnSend_click show it, FinishRequest hides it, and IsCanClick and GoBack refuse to act while it
 * is shown. Camera captures go to a timestamped file in the app's image cache folder, which is
 * cleared in onDestroy.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrilia.app.MyApp;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.widgets.MyEmojiBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BBSPostCommentActivity extends AppCompatActivity {

    /**
     * Order matters: the image-source dialog lists these entries, and its click handler compares
     * the chosen entry against the first one to choose the camera.
     */
    private String[] myImgTypes = new String[]{"相机","相册"};
    /**
     * Holds every thumbnail inserted into the text so onDestroy can recycle them; bitmaps are only
     * added, never removed.
     */
    private List<Bitmap> myImgBitmapList = new ArrayList<Bitmap>();

    private AlertDialog.Builder myAddImgBuilder;
    private InputMethodManager myInputMethodManager;
    private RelativeLayout myEmojiBarEmojiLayout;
    /**
     * Tracks the emoji icon's selected state, separately from the panel's visibility;
     * SetEmojiBtnStatus must be called at every visibility change to keep the two in step.
     */
    private boolean isEmojiBarEmojiLayoutShowing;
    private ImageView myEmojiBarInputEmojiBtn;
    private MyEmojiBar myEmojiBarLayout;
    private ProgressBar myProgressBar;
    private EditText myContentETxt;
    private TextView myQuoteTxt;
    private AlertDialog myGoBackAlertDialog;
    private String myQuoteId;
    private String myPostId;
    private String myQuoteContent;
    /**
     * Set freshly each time an image source is chosen, and read by both the camera result check
     * and UploadImg.
     */
    private String myImgFilePath;
    private Handler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbs_post_comment);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bbs_post_comment, menu);
        // Returning false keeps the inflated menu from being displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Thumbnails are recycled here because UploadImgSucess keeps each one alive in the list
        // for as long as the text shows it.
        myEmojiBarLayout.CallRecycleEmojiBitmap();
        for (Bitmap bitmap:myImgBitmapList){
            bitmap.recycle();
            System.gc();
        }
        // Deletes the cache folder contents, including any camera captures written during this
        // screen.
        new MyFunctions().ClearFolder(new File(MyApp.mySDCardImgCacheFolderPath));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not checked; for the camera, the existence of the target file decides. If
        // the user cancels, no file is written and nothing is uploaded.
        if (requestCode == 1 && new MyFunctions().IsFileExists(myImgFilePath)) {
            UploadImg("camera", null);
        } else if (requestCode == 2 && intent != null){
            UploadImg("album", intent.getData());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean TempReturn = false;

        // Only the first key-down of a back press is handled, so holding the key does not open the
        // discard dialog repeatedly.
        if(event.getRepeatCount() == 0 && keyCode == android.view.KeyEvent.KEYCODE_BACK)
        {
            GoBack();
            TempReturn = true;
        }
        else
        {
            TempReturn = super.onKeyDown(keyCode, event);
        }

        return TempReturn;
    }

    public void btnGoBack_click(View v){
        GoBack();
    }

    public void btnEmoji_click(View v){
        HideSoftKeyboard();

        if (IsCanClick()) {
            // The toggle runs 200 ms after the keyboard is asked to hide; the icon state is
            // flipped on every toggle so it matches the panel.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    SetEmojiBtnStatus();
                    if (myEmojiBarEmojiLayout.getVisibility() == View.GONE) {
                        myEmojiBarEmojiLayout.setVisibility(View.VISIBLE);
                    } else {
                        myEmojiBarEmojiLayout.setVisibility(View.GONE);
                    }
                }
            }, 200L);
        }
    }

    public void btnImg_click(View v){
        HideSoftKeyboard();

        // Closing the emoji panel before the dialog opens keeps the panel and icon state
        // consistent.
        if (myEmojiBarEmojiLayout.getVisibility() == View.VISIBLE){
            SetEmojiBtnStatus();
            myEmojiBarEmojiLayout.setVisibility(View.GONE);
        }

        if (IsCanClick()) {
            myAddImgBuilder.show();
        }
    }

    public void btnSend_click(View v){
        if (IsCanClick()){
            String contentStr = myContentETxt.getText().toString();

            // Checks run in order: blank, then fewer than 10 characters, then the request
            // throttle. A failed throttle check calls FinishRequest with an empty message, which
            // shows nothing.
            if (new MyValidate().IsStrEmpty(contentStr, true)){
                FinishRequest("评论不能为空");
            } else if (new MyValidate().IsStrLengthTooShort(contentStr, 10)){
                FinishRequest("评论不能少于10个字符");
            } else if (new MyValidate().IsCanMiddleClick(this)) {
                myProgressBar.setVisibility(View.VISIBLE);

                try {
                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("postId",myPostId);
                    jsonRequest.put("quoteId", myQuoteId);
                    jsonRequest.put("content", contentStr);
                    // The text sent includes any image markup inserted by UploadImgSucess, so
                    // those characters count toward the 10-character minimum.
                    new MyNetWork().SendRequest(this, myHandler, "comment", "bbs", "BBSPostComment", jsonRequest);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                FinishRequest("");
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void Init(){
        // The extras must be present, and quoteContent must not be null because equals is called
        // on it below.
        Bundle bundleTmp = getIntent().getExtras();
        myPostId = bundleTmp.getString("postId");
        myQuoteId = bundleTmp.getString("quoteId");
        myQuoteContent = bundleTmp.getString("quoteContent");

        myHandler = new ClassHandler(this);
        myInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        myQuoteTxt = (TextView)findViewById(R.id.bbs$post$comment_quote_txt);
        myContentETxt = (EditText)findViewById(R.id.bbs$post$comment_content_etxt);
        myProgressBar = (ProgressBar)findViewById(R.id.bbs$post$comment_progressbar);
        myEmojiBarLayout = (MyEmojiBar)findViewById(R.id.bbs$post$comment_emojibar_layout);
        myEmojiBarInputEmojiBtn = (ImageView)findViewById(R.id.bbs$post$comment_emojibar_input_emoji_btn);
        myEmojiBarEmojiLayout = (RelativeLayout)findViewById(R.id.bbs$post$comment_emojibar_emoji_layout);

        myAddImgBuilder = new AlertDialog.Builder(this);
        myAddImgBuilder.setTitle("选择图片来源");
        myAddImgBuilder.setItems(myImgTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The millisecond timestamp gives each selection its own file name, for example
                // yyyyMMddHHmmssSSS followed by .jpeg.
                myImgFilePath = MyApp.mySDCardImgCacheFolderPath + "/" + new MyFunctions().DateTimeNow("yyyyMMddHHmmssSSS") + ".jpeg";

                if (myImgTypes[which].equals("相机")){
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    //相机拍摄存储文件路径定义变量
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(myImgFilePath)));
                    camera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    startActivityForResult(camera, 1);
                }else{
                    Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    pickIntent.setType("image/*");
                    // setDataAndType replaces the type set on the previous line and also sets the
                    // gallery URI as the data.
                    pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(pickIntent, 2);
                }
            }
        });
        myAddImgBuilder.create();

        // An empty quote hides the quote view entirely instead of showing a blank line.
        if (!myQuoteContent.equals("")) {
            myQuoteTxt.setText(myQuoteContent);
        }else{
            myQuoteTxt.setVisibility(View.GONE);
        }

        myContentETxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the text while the emoji panel is open closes the panel and reopens the
                // keyboard after 200 ms.
                if (myEmojiBarEmojiLayout.getVisibility() == View.VISIBLE){
                    SetEmojiBtnStatus();
                    myEmojiBarEmojiLayout.setVisibility(View.GONE);

                    myContentETxt.requestFocus();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            myInputMethodManager.showSoftInput(myContentETxt,2);
                        }
                    }, 200L);
                }
                // Returning false lets the EditText still handle the touch itself, such as placing
                // the cursor.
                return false;
            }
        });
    }

    private void UploadImg(String imgType, Uri imgUri){
        myProgressBar.setVisibility(View.VISIBLE);
        // The progress bar shown here stays visible until ClassHandler reports success or an error
        // through FinishRequest.
        new MyNetWork().UploadImg(this, myHandler, imgType, imgUri, myImgFilePath);
    }

    private void UploadImgSucess(Map<String,Object> infoMap){
        // The full image is decoded, scaled to an 80 dp square, and then the original is recycled
        // unless it already was that square. Only the thumbnail is kept.
        Bitmap oBitmap = BitmapFactory.decodeFile(infoMap.get("imgFilePath").toString());
        Bitmap nBitmap = Bitmap.createScaledBitmap(oBitmap, new MyApp().DPConvertToPX(this, 80), new MyApp().DPConvertToPX(this, 80),true);
        if (nBitmap != oBitmap) oBitmap.recycle();
        System.gc();

        myImgBitmapList.add(nBitmap);

        ImageSpan imageSpan = new ImageSpan(this, nBitmap);
        // The span covers the whole markup string, so the field shows the thumbnail while its text
        // keeps the markup. For example, with the URL "a.jpg" the text is "<img>a.jpg</img>", 16
        // characters, and the span covers 0 to 16.
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder("<img>"+infoMap.get("imgUrl")+"</img>");
        ssBuilder.setSpan(imageSpan, 0, ssBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The image is inserted at the selection start, which is the cursor position when nothing
        // is selected.
        myContentETxt.getText().insert(myContentETxt.getSelectionStart(), ssBuilder);

        FinishRequest("图片上传成功");
    }

    private void SetEmojiBtnStatus(){
        isEmojiBarEmojiLayoutShowing = !isEmojiBarEmojiLayoutShowing;

        if (isEmojiBarEmojiLayoutShowing){
            myEmojiBarInputEmojiBtn.setImageResource(R.drawable.wstx_emojibar_emoji_day_selected);
        }else{
            myEmojiBarInputEmojiBtn.setImageResource(R.drawable.wstx_emojibar_emoji_day_unselected);
        }
    }

    private void CommentSuccess(){
        Intent intent = new Intent();
        intent.putExtra("type", "comment");

        FinishRequest("评论发表成功");
        // The caller receives result code 200 with type "comment" in the extras.
        setResult(200, intent);
        finish();
    }

    private void HideSoftKeyboard(){
        // The keyboard is only hidden when the text field has focus; otherwise nothing is done.
        if (myContentETxt.hasFocus()) {
            myContentETxt.clearFocus();

            if (myInputMethodManager.isActive()){
                myInputMethodManager.hideSoftInputFromWindow(myContentETxt.getWindowToken(),0) ;
            }
        }
    }

    private boolean IsCanClick(){
        // A visible progress bar means a request is in flight, so all guarded buttons are ignored
        // until FinishRequest hides it.
        if (myProgressBar.getVisibility() == View.VISIBLE){
            return false;
        }else{
            return new MyValidate().IsCanShortClick();
        }
    }

    private void FinishRequest(String msg){
        // An empty message suppresses the toast, so callers use "" to only stop the busy state.
        if (!msg.equals("")) {
            new MyMsg().ShowMessage(this, msg, false);
        }

        if (myProgressBar.getVisibility() == View.VISIBLE) {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    private void GoBack(){
        // Back is ignored while a request is in progress, so the screen cannot close mid-request.
        if (myProgressBar.getVisibility() == View.GONE) {
            if (!new MyValidate().IsStrEmpty(myContentETxt.getText().toString(), true)) {
                // The discard dialog is built once on first use and then reused.
                if (myGoBackAlertDialog == null) {
                    myGoBackAlertDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("存在尚未发表内容，确定要返回上一页么？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).setNegativeButton("取消", null).create();
                }
                myGoBackAlertDialog.show();
            } else {
                finish();
            }
        }
    }

    private static class ClassHandler extends Handler {
        /**
         * The weak reference lets the activity be garbage-collected while messages are still
         * pending; handleMessage then returns without acting.
         */
        WeakReference<BBSPostCommentActivity> currentActivity;

        ClassHandler(BBSPostCommentActivity activity) {
            currentActivity = new WeakReference<BBSPostCommentActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // Messages carry "type", "msg" and, for uploads, "extra" in their data bundle; type
            // and msg must not be null for the checks below.
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");
            BBSPostCommentActivity activity = currentActivity.get();
            if (activity == null) {
                return;
            }

            if (msg.equals("success")) {
                if (type.equals("uploadImg")){
                    // The extra map must contain "imgFilePath" and "imgUrl", which UploadImgSucess
                    // reads.
                    activity.UploadImgSucess(((SerializableMap)message.getData().get("extra")).GetMap());
                }else if(type.equals("comment")){
                    activity.CommentSuccess();
                }
            }else {
                // Any msg other than "success" is treated as an error: the "err：" prefix with a
                // full-width colon is removed and the rest is shown, and the busy state ends.
                activity.FinishRequest(msg.replace("err：",""));
            }
        }
    }
}
