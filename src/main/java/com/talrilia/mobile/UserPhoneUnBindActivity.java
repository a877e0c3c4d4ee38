/*
 * Unbinds a phone number from the current account after the user types it in. btnContinue_click
 * hides the keyboard and runs the debounce and phone format checks. It then shows the progress bar
 * and sends an "unBindPhone" request with the typed number, using the static ClassHandler as the
 * reply target. On a "success" reply, UnBindPhoneSuccess clears the static MyUser phone, calls
 * WriteDataToDB, reports success and closes the screen. Any other reply is shown as a message and
 * the bar is hidden; unlike the bind screen, no intent extras are needed.
 */
package com.talrilia.mobile;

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
import com.talrilia.user.MyUser;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPhoneUnBindActivity extends AppCompatActivity {
    private Handler myHandler;

    private EditText myPhoneETxt;
    private ProgressBar myProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_phone_unbind);

        Init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_phone_unbind, menu);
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

    /**
     * 点下一步
     *
     * @param v :
     */
    public void btnContinue_click(View v) {
        new MyFunctions().HideSoftKeyboard(this, myPhoneETxt);
        if (IsCanClick()) {
            // Read once, so the value that is validated and the value that is sent are the same
            // string.
            String userPhone = myPhoneETxt.getText().toString();
            // Only a number passing IsPhoneNumRight reaches the request; otherwise the bar stays
            // hidden and nothing is sent.
            if (new MyValidate().IsPhoneNumRight(this, userPhone)) {
                // The visible bar makes IsCanClick refuse further taps until FinishRequest hides
                // it.
                myProgressBar.setVisibility(View.VISIBLE);
                try {
                    // 打包请求
                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("userPhone", userPhone);

                    // 发出请求
                    new MyNetWork().SendRequest(this, myHandler, "unBindPhone", "user", "UnBindUserPhone", jsonRequest);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void Init() {
        myHandler = new ClassHandler(this);

        myPhoneETxt = findViewById(R.id.user$phone$unbind_phone_etxt);
        myProgressBar = findViewById(R.id.user$phone$unbind_progressbar);
    }

    private void UnBindPhoneSuccess() {
        // Cleared locally to an empty string rather than read from the reply, since the handler
        // reads no result for this request. It is set before WriteDataToDB so the write includes
        // it.
        MyUser.myUserPhone = "";
        new MyUser().WriteDataToDB(this);
        // The message is shown and the bar hidden before finish closes the screen.
        FinishRequest("解绑手机成功");
        finish();
    }

    /**
     * 程序去抖
     *
     * @return :
     */
    private boolean IsCanClick() {
        // A visible bar marks a pending request, so the tap is refused before the timing check
        // runs.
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
        // An empty msg, such as a reply of just "err：" after stripping, hides the bar without a
        // message.
        if (!msg.equals("")) {
            new MyMsg().ShowMessage(this, msg, false);
        }

        if (myProgressBar.getVisibility() == View.VISIBLE) {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Static, with a weak reference, so queued replies do not keep a finished activity in memory.
     */
    private static class ClassHandler extends Handler {
        WeakReference<UserPhoneUnBindActivity> currentActivity;

        ClassHandler(UserPhoneUnBindActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");
            UserPhoneUnBindActivity activity = currentActivity.get();
            // Replies that arrive after the activity was collected are dropped here, before any
            // view is touched.
            if (activity == null) {
                return;
            }
            if (type.equals("unBindPhone")) {
                if (msg.equals("success")) {
                    activity.UnBindPhoneSuccess();
                } else {
                    // Any reply other than "success" is an error; every "err：" marker is removed,
                    // so "err：X" is shown as "X".
                    activity.FinishRequest(msg.replace("err：", ""));
                }
            }
        }
    }
}
