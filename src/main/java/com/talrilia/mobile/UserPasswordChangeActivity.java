/*
 * Changes the user's password. The three fields are validated, a confirmation is asked for when
 * the new password is weak, and the old and new passwords are sent to the server through
 * MyNetWork. The reply comes back as a Message on ClassHandler; on success a message is shown and
 * the screen closes, otherwise the error text is shown. The progress bar also serves as the busy
 * flag, so IsCanClick rejects taps while a request is pending.
 */
package com.talrilia.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class UserPasswordChangeActivity extends AppCompatActivity {

    private Handler myHandler;

    private EditText myOldPasswordETxt;
    private EditText myNewPasswordETxt;
    private EditText myRepeatPasswordETxt;

    private ProgressBar myProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_password_change);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; returning false keeps it hidden.
        getMenuInflater().inflate(R.menu.user_password_change, menu);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void btnGoBack_click(View view) {
        finish();
    }

    public void btnChange_click(View view) {
        // Hides the keyboard on all three fields before validating, so any message that follows is
        // not covered.
        HideAllSoftKeyboard();
        // The checks run in order and stop at the first failure. The repeat field is never sent;
        // it only has to match the new one.
        if (IsCanClick() && new MyValidate().IsPasswordRight(this, "old", myOldPasswordETxt.getText().toString())
                && new MyValidate().IsPasswordRight(this, "new", myNewPasswordETxt.getText().toString())
                && new MyValidate().IsPasswordRight(this, "repeat", myRepeatPasswordETxt.getText().toString())
                && new MyValidate().IsTwoPasswordSame(this, myNewPasswordETxt.getText().toString(),
                myRepeatPasswordETxt.getText().toString())) {
            // A weak new password does not block the change; it only adds a confirmation step.
            if (new MyValidate().IsPasswordWeak(myNewPasswordETxt.getText().toString())) {
                new AlertDialog.Builder(this)
                        .setTitle("修改密码")
                        .setMessage("新密码过于简单，是否继续？")
                        .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChangePassword();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create().show();
            } else {
                ChangePassword();
            }
        }
    }

    private void Init() {
        myHandler = new ClassHandler(this);

        myOldPasswordETxt = (EditText) findViewById(R.id.user$password$change_oldpassword_etxt);
        myNewPasswordETxt = (EditText) findViewById(R.id.user$password$change_newpassword_etxt);
        myRepeatPasswordETxt = (EditText) findViewById(R.id.user$password$change_repeatpassword_etxt);

        myProgressBar = (ProgressBar) findViewById(R.id.user$password$change_progressbar);
    }

    private void ChangePassword() {
        // Shown before sending, which makes IsCanClick refuse further taps until FinishRequest
        // hides it.
        myProgressBar.setVisibility(View.VISIBLE);

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("userOldPassword", myOldPasswordETxt.getText().toString());
            jsonRequest.put("userNewPassword", myNewPasswordETxt.getText().toString());

            MyNetWork myNetWork = new MyNetWork();
            // The request type "changePassword" must match the type the handler checks, or the
            // reply is ignored.
            myNetWork.SendRequest(this, myHandler, "changePassword", "user",
                    "ChangeUserPassword", jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void HideAllSoftKeyboard() {
        MyFunctions myFunctions = new MyFunctions();
        myFunctions.HideSoftKeyboard(this, myOldPasswordETxt);
        myFunctions.HideSoftKeyboard(this, myNewPasswordETxt);
        myFunctions.HideSoftKeyboard(this, myRepeatPasswordETxt);
    }

    private boolean IsCanClick() {
        // False while a request is pending; otherwise the answer comes from
        // MyValidate.IsCanShortClick.
        if (myProgressBar.getVisibility() == View.VISIBLE) {
            return false;
        } else {
            MyValidate myValidate = new MyValidate();
            return myValidate.IsCanShortClick();
        }
    }

    private void FinishRequest(String errorMsg) {
        // An empty string hides the progress bar without showing a message.
        if (!errorMsg.equals("")) {
            MyMsg myMsg = new MyMsg();
            myMsg.ShowMessage(this, errorMsg, false);
        }

        if (myProgressBar.getVisibility() == View.VISIBLE) {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the activity weakly and drops the reply if it is gone. Only "changePassword" replies
     * are handled: "success" shows a message and closes the screen, and any other text is shown
     * without its "err：" prefix.
     */
    private static class ClassHandler extends Handler {
        WeakReference<UserPasswordChangeActivity> currentActivity;

        ClassHandler(UserPasswordChangeActivity activityObj) {
            currentActivity = new WeakReference<UserPasswordChangeActivity>(activityObj);
        }

        @Override
        public void handleMessage(Message msg) {
            String requestType = msg.getData().getString("type");
            String requestResult = msg.getData().getString("msg");

            if (requestType.equals("changePassword")) {
                UserPasswordChangeActivity activity = currentActivity.get();
                if (activity == null) {
                    return;
                }
                if (requestResult.equals("success")) {
                    activity.FinishRequest("修改密码成功");
                    activity.finish();
                } else {
                    activity.FinishRequest(requestResult.replace("err：", ""));
                }
            }
        }
    }
}
