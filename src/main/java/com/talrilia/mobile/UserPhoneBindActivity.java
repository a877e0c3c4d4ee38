/*
 * Confirms binding the phone number passed in the "phone" extra to the current account. The number
 * is shown read-only. btnContinue_click runs the debounce check, shows the progress bar and sends
 * a "bindPhone" request holding that number, with the static ClassHandler as the reply target. On
 * a "success" reply the handler takes the result JSONObject from the SerializableMap under
 * "extra". BindPhoneSuccess then stores the returned userPhone in the static MyUser state, calls
 * WriteDataToDB, reports success and closes. Other replies are shown as messages and the bar is
 * hidden, which lets the button work again.
 */
package com.talrilia.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUser;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPhoneBindActivity extends AppCompatActivity {
    private Handler myHandler;

    private TextView myPhoneTxt;
    private ProgressBar myProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_phone_bind);

        Init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_phone_bind, menu);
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
        if (IsCanClick()) {
            // Setting the bar visible before sending makes IsCanClick refuse repeated taps until a
            // reply reaches FinishRequest.
            myProgressBar.setVisibility(View.VISIBLE);
            try {
                // 打包请求
                JSONObject jsonRequest = new JSONObject();
                // The number is sent exactly as displayed; this screen makes no format check of
                // its own.
                jsonRequest.put("userNewPhone", myPhoneTxt.getText().toString());

                // 发出请求
                new MyNetWork().SendRequest(this, myHandler, "bindPhone", "user", "BindUserPhone", jsonRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void Init() {
        myHandler = new ClassHandler(this);

        myPhoneTxt = findViewById(R.id.user$phone$bind_phone_txt);
        myProgressBar = findViewById(R.id.user$phone$bind_progressbar);

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // The number comes only from the launching intent, so the screen needs a "phone" extra,
        // and the user cannot change it here.
        myPhoneTxt.setText(data.getString("phone"));
    }

    private void BindPhoneSuccess(JSONObject jsonData) {
        try {
            // The stored phone is the value the server returns under userPhone, not the displayed
            // text. It is assigned before WriteDataToDB so the write includes it.
            MyUser.myUserPhone = jsonData.getString("userPhone");
            new MyUser().WriteDataToDB(this);
            FinishRequest("绑定手机成功");
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 程序去抖
     *
     * @return :
     */
    private boolean IsCanClick() {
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
        if (!msg.equals("")) {
            new MyMsg().ShowMessage(this, msg, false);
        }

        if (myProgressBar.getVisibility() == View.VISIBLE) {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Static, with a weak reference, so a pending request does not keep this activity in memory.
     */
    private static class ClassHandler extends Handler {
        WeakReference<UserPhoneBindActivity> currentActivity;

        ClassHandler(UserPhoneBindActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            UserPhoneBindActivity activity = currentActivity.get();
            // Checked first, so a reply that arrives after the activity was collected is dropped
            // without touching any view.
            if (activity == null) {
                return;
            }
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");
            if (type.equals("bindPhone")) {
                if (msg.equals("success")) {
                    // 获取返回结果
                    Bundle data = message.getData();
                    // Only a success reply is read for the "extra" SerializableMap, whose "result"
                    // entry is the server's JSONObject; error replies never reach this lookup.
                    SerializableMap myMap = (SerializableMap) data.get("extra");
                    Map<String, Object> map = myMap.GetMap();
                    JSONObject jsonResponse = (JSONObject) map.get("result");

                    activity.BindPhoneSuccess(jsonResponse);
                } else {
                    // Removes every "err：" marker, so "err：X" becomes "X". An empty result only
                    // hides the bar, with no message.
                    activity.FinishRequest(msg.replace("err：", ""));
                }
            }
        }
    }
}
