/*
 * Lets the user write a comment on a news article and post it, with an emoji panel that opens in
 * place of the soft keyboard. The article id, the category and an optional digest come from the
 * intent extras read in Init. btnSend_click validates the text, shows the progress bar and sends a
 * JSON request through MyNetWork with a ClassHandler. The handler's reply either finishes the
 * activity with result 200 or hides the bar and shows the error. The visible progress bar serves
 * as the busy flag that IsCanClick checks, and GoBack asks for confirmation while unsent text
 * remains.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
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

import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.widgets.MyEmojiBar;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @module ：资讯评论
 */
public class NewsArticleCommentActivity extends AppCompatActivity {

    /**
     * Drives only the emoji button's image and is flipped apart from the panel's real visibility,
     * so every show or hide of the panel must call SetEmojiBtnStatus exactly once to keep the two
     * in step.
     */
    private boolean isEmojiBarEmojiLayoutShowing;
    private String myArticleId;
    private String myArticleCategory;
    private String myDigest;

    private InputMethodManager myInputMethodManager;
    private Handler myHandler;
    private ProgressBar myProgressBar;
    private AlertDialog myGoBackAlertDialog;
    private TextView myDigestTxt;
    private EditText myContentETxt;
    private MyEmojiBar myEmojiBarLayout;
    private ImageView myEmojiBarInputEmojiBtn;
    private RelativeLayout myEmojiBarEmojiLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_article_comment);
        Init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news_article_comment, menu);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the emoji bar release its bitmaps; the field is set in Init, so this relies on
        // onCreate having finished.
        myEmojiBarLayout.CallRecycleEmojiBitmap();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event goes through GoBack, so the unsent-text confirmation
        // applies to it; held-key repeats use the default handling.
        if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
            GoBack();
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    //返回
    public void btnGoBack_click (View v){
        GoBack();
    }

    //表情按钮
    public void btnEmoji_click (final View v) {
        // The keyboard is hidden before the click check, so it closes even when the click is
        // rejected; the panel toggles 200 ms later.
        HideSoftKeyboard();
        if(IsCanClick()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    SetEmojiBtnStatus();
                    if(myEmojiBarEmojiLayout.getVisibility() == View.GONE){
                        myEmojiBarEmojiLayout.setVisibility(View.VISIBLE);
                    }else{
                        myEmojiBarEmojiLayout.setVisibility(View.GONE);
                    }
                }
            }, 200);
        }
    }

    //评论
    public void btnSend_click (final View v) {
        if(IsCanClick()) {
            String contentStr = myContentETxt.getText().toString();
            if (new MyValidate().IsStrEmpty(contentStr,true)){
                // Validation failures only show a message here, because the progress bar is not
                // yet visible when FinishRequest is called.
                FinishRequest("评论不能为空");
            }else if (new MyValidate().IsStrLengthTooShort(contentStr, 10)) {
                FinishRequest("评论不能少于10个字符");
            } else {
                if (new MyValidate().IsCanMiddleClick(this))
                {
                    // Showing the bar marks the request as in flight; IsCanClick then rejects
                    // emoji and send taps until FinishRequest or CommentSuccess hides it.
                    myProgressBar.setVisibility(View.VISIBLE);
                    try {
                        JSONObject jsonRequest = new JSONObject();
                        jsonRequest.put("articleId", myArticleId);
                        jsonRequest.put("articleCategory", myArticleCategory);
                        jsonRequest.put("commentContent", contentStr);
                        // The reply arrives at ClassHandler as a message whose data holds "type"
                        // and "msg" strings.
                        new MyNetWork().SendRequest(this, myHandler, "comment", "news", "NewsArticleComment", jsonRequest);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    // An empty message makes FinishRequest show nothing, so a refused click is
                    // silent.
                    FinishRequest("");
                }
            }
        }
    }

    //初始化
    @SuppressLint("ClickableViewAccessibility")
    private void Init() {
        // Extras must be present and digest must not be null, because it is compared with equals
        // below; an empty digest hides the digest view.
        Bundle bundle = getIntent().getExtras();
        myArticleId = bundle.getString("articleId");
        myArticleCategory = bundle.getString("articleCategory");
        myDigest = bundle.getString("digest");
        myHandler = new ClassHandler(this);
        myInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        myDigestTxt = (TextView) findViewById(R.id.news$article$comment_digest_txt);
        myContentETxt  = (EditText) findViewById(R.id.news$article$comment_content_etxt);
        myProgressBar = (ProgressBar) findViewById(R.id.news$article$comment_progressbar);
        myEmojiBarLayout = (MyEmojiBar) findViewById(R.id.news$article$comment_emojibar_layout);
        myEmojiBarInputEmojiBtn = (ImageView) findViewById(R.id.news$article$comment_emojibar_input_emoji_btn);
        myEmojiBarEmojiLayout = (RelativeLayout) findViewById(R.id.news$article$comment_emojibar_emoji_layout);
        if(!myDigest.equals(""))
            myDigestTxt.setText(myDigest);
        else
            myDigestTxt.setVisibility(View.GONE);

        //点击输入框时收起表情栏并弹出软键盘
        myContentETxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only when the emoji panel is open does touching the input close it, reset the
                // button image, take focus and show the keyboard 200 ms later.
                if (myEmojiBarEmojiLayout.getVisibility() == View.VISIBLE) {
                    SetEmojiBtnStatus();
                    myEmojiBarEmojiLayout.setVisibility(View.GONE);
                    myContentETxt.requestFocus();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            myInputMethodManager.showSoftInput(myContentETxt, 0);
                        }
                    }, 200);
                }
                // Returning false lets the EditText still handle the touch itself, for example to
                // place the cursor.
                return false;
            }
        });
    }

    //表情按钮效果
    private void SetEmojiBtnStatus() {
        isEmojiBarEmojiLayoutShowing = !isEmojiBarEmojiLayoutShowing;
        if (isEmojiBarEmojiLayoutShowing) {
            // The selected image means the panel is open; the unselected one means it is closed.
            myEmojiBarInputEmojiBtn.setImageResource(R.drawable.wstx_emojibar_emoji_day_selected);
        } else {
            myEmojiBarInputEmojiBtn.setImageResource(R.drawable.wstx_emojibar_emoji_day_unselected);
        }
    }

    //评论成功
    private void CommentSuccess() {
        Intent intent=new Intent();
        // The caller gets result code 200 with the extra type=comment; setResult comes before
        // finish so that the result is delivered.
        intent.putExtra("type","comment");
        FinishRequest("评论发表成功");
        this.setResult(200,intent);
        this.finish();
    }

    //软键盘隐藏
    private void HideSoftKeyboard(){
        // Acts only while the input has focus; focus is cleared and the keyboard hidden through
        // the input's window token.
        if(myContentETxt.hasFocus()) {
            myContentETxt.clearFocus();
            if(myInputMethodManager.isActive())    myInputMethodManager.hideSoftInputFromWindow(myContentETxt.getWindowToken(), 0);
        }
    }

    //请求进行中时不允许再次点击
    private boolean IsCanClick() {
        // A visible progress bar means a comment request is still pending, so the click is refused
        // before MyValidate is asked.
        if(myProgressBar.getVisibility() == View.VISIBLE) return  false;
        return new MyValidate().IsCanShortClick();
    }

    //结束请求
    private void FinishRequest(String msg) {
        if(!msg.equals(""))  new MyMsg().ShowMessage(this, msg, false);
        // Hiding the bar ends the in-flight state that IsCanClick checks, which re-enables the
        // buttons.
        if(myProgressBar.getVisibility() == View.VISIBLE)  myProgressBar.setVisibility(View.GONE);
    }

    //返回，存在未发表内容时先确认
    private void GoBack() {
       if(! new MyValidate().IsStrEmpty(myContentETxt.getText().toString(),true)) {
           // The dialog is built once and reused on later back presses; confirm finishes the
           // activity, and cancel only dismisses the dialog.
           if(myGoBackAlertDialog == null)
                myGoBackAlertDialog =  new AlertDialog.Builder(this).setTitle("提示").setMessage("存在尚未发表内容，确定要返回上一页么？")
                   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           finish();
                       }
                   })
                   .setNegativeButton("取消", null).create();
           myGoBackAlertDialog.show();
       }else {
           this.finish();
       }
    }


    /**
     * Holds the activity weakly, so a pending reply does not keep a destroyed activity alive;
     * replies that arrive after it has been collected are dropped.
     */
    private static class ClassHandler extends Handler {
        WeakReference<NewsArticleCommentActivity> currentActivity;
        ClassHandler(NewsArticleCommentActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            NewsArticleCommentActivity activity = currentActivity.get();
            if(activity == null) return;
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");
            // Only "comment" replies are handled: "success" calls CommentSuccess, and any other
            // text has its "err：" prefix removed and is shown, so "err：timeout" is shown as
            // "timeout".
            if(type.equals("comment"))
                if(msg.equals("success"))
                    activity.CommentSuccess();
                else
                    activity.FinishRequest(msg.replace("err：",""));
        }
    }
}
