/*
 * Lets a user set a new password for the phone number passed in the launching intent's "phone"
 * extra. A reset click hides the keyboard and runs the debounce and password format checks. A weak
 * password first needs confirmation in a dialog; then ResetPassword shows the progress bar and
 * sends a "resetPassword" request, with the static ClassHandler as the reply target. ClassHandler
 * reads the "type" and "msg" strings from each reply: "success" shows a message and closes the
 * screen, and any other msg is shown with its error marker removed. The visible progress bar works
 * as the in-flight flag: IsCanClick refuses clicks while it shows, and FinishRequest hides it.
 */
package com.talrilia.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPasswordResetActivity extends AppCompatActivity {
    private Handler myHandler;
    /**
     * Read once in Init from the "phone" extra and sent unchanged as userPhone; the user cannot
     * edit it on this screen.
     */
    private String myPhone;

    private EditText myNewPasswordETxt;
    private ProgressBar myProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_password_reset);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_password_reset, menu);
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

    /**
     * 点返回
     *
     * @param v :
     */
    public void btnGoBack_click(View v) {
        finish();
    }

    public void btnReset_click(View v) {
        // The keyboard is hidden on every tap, including one the debounce check then rejects.
        new MyFunctions().HideSoftKeyboard(this, myNewPasswordETxt);
        if (IsCanClick()) {
            if (new MyValidate().IsPasswordRight(this, "new", myNewPasswordETxt.getText().toString())) {
                // Only a password that passed the format check reaches the weakness test. A weak
                // one is sent only after the user confirms; the cancel button has no listener, so
                // it just closes the dialog and nothing is sent.
                if (new MyValidate().IsPasswordWeak(myNewPasswordETxt.getText().toString())) {
                    new AlertDialog.Builder(this)
                            .setTitle("重置密码")
                            .setMessage("新密码过于简单，是否继续？")
                            .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ResetPassword();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .create().show();
                } else {
                    ResetPassword();
                }
            }
        }
    }

    public void Init() {
        myHandler = new ClassHandler(this);

        myNewPasswordETxt = findViewById(R.id.user$password$reset_newpassword_etxt);
        myProgressBar = findViewById(R.id.user$password$reset_progressbar);

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // getExtras returns null when the intent carries no extras, so this screen must be started
        // with a "phone" extra.
        myPhone = data.getString("phone");
    }

    private void ResetPassword() {
        // Showing the bar before sending makes IsCanClick refuse further taps until FinishRequest
        // hides it, so a double tap cannot send a second request.
        myProgressBar.setVisibility(View.VISIBLE);

        try {
            // 打包请求
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("userPhone", myPhone);
            jsonRequest.put("userNewPassword", myNewPasswordETxt.getText().toString());

            // 发出请求
            new MyNetWork().SendRequest(this, myHandler, "resetPassword", "user", "ResetUserPassword", jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void ResetPasswordSuccess() {
        // The message is shown and the bar hidden while the activity is still alive; finish then
        // closes the screen.
        FinishRequest("重置密码成功");
        finish();
    }

    /**
     * 程序去抖
     *
     * @return :
     */
    private boolean IsCanClick() {
        // A visible bar means a request is still pending, so the click is refused without
        // consulting the timing check.
        if (myProgressBar.getVisibility() == View.VISIBLE) {
            return false;
        } else {
            return new MyValidate().IsCanShortClick();
        }
    }

    /**
     * 结束请求
     */
    private void FinishRequest(String msg) {
        // An empty msg only hides the bar. For example, a reply of just "err：" becomes "" after
        // the marker is stripped and ends the request silently.
        if (!msg.equals("")) {
            new MyMsg().ShowMessage(this, msg, false);
        }

        if (myProgressBar.getVisibility() == View.VISIBLE) {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Static, with only a weak reference, so queued replies do not keep a finished activity in
     * memory; once it is collected, replies are ignored.
     */
    private static class ClassHandler extends Handler {
        WeakReference<UserPasswordResetActivity> currentActivity;

        ClassHandler(UserPasswordResetActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");
            UserPasswordResetActivity activity = currentActivity.get();
            if (activity != null && type.equals("resetPassword")) {
                if (msg.equals("success")) {
                    activity.ResetPasswordSuccess();
                } else {
                    // Every reply other than "success" is treated as an error. replace removes
                    // each occurrence of the marker, so "err：X" is shown as "X".
                    activity.FinishRequest(msg.replace("err：", ""));
                }
            }
        }
    }
}
