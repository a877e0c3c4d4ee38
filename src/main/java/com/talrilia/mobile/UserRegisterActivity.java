/*
 * Completes account registration for a phone number and validation code passed in as the "phone"
 * and "validcode" extras. The user enters a name and password and must keep the protocol checkbox
 * selected. isAllowRegister, toggled by btnProtocolFlag_click, gates btnRegister_click together
 * with the debounce check. After the name and password checks, and a confirmation dialog for weak
 * passwords, Register shows the progress bar and sends a "register" request. On a "success" reply,
 * ClassHandler pulls the result JSONObject from the "extra" SerializableMap; RegisterSuccess then
 * fills the static MyUser session fields, marks the user logged in, calls WriteDataToDB and
 * returns result code 200 to the caller before closing.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUser;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterActivity extends AppCompatActivity {
    private Handler myHandler;
    /**
     * Both come only from the launching intent and are sent unchanged with the registration, so
     * the screen needs both extras.
     */
    private String myPhone, myValidCode;

    private EditText myUserNameETxt, myPasswordETxt;
    private ImageView myProtocolFlagBtn;
    private Button myRegisterBtn;
    private ProgressBar myProgressBar;

    /**
     * Starts true, so registration is allowed until the user first taps the protocol checkbox.
     * Each tap flips it and swaps both the checkbox image and the register button background.
     */
    private boolean isAllowRegister = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_register, menu);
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
     * 点同意协议
     *
     * @param v :
     */
    public void btnProtocolFlag_click(View v) {
        HideAllSoftKeyboard();

        // Flipped before the drawables are chosen, so the images always match the new value.
        isAllowRegister = !isAllowRegister;
        if (isAllowRegister) {
            myProtocolFlagBtn.setImageResource(R.drawable.user_register_selected);
            myRegisterBtn.setBackgroundResource(R.drawable.wstx_background_corner_red_special);
        } else {
            myProtocolFlagBtn.setImageResource(R.drawable.user_register_unselected);
            myRegisterBtn.setBackgroundResource(R.drawable.wstx_background_corner_red_alpha);
        }
    }

    /**
     * 点详情
     *
     * @param v :
     */
    public void btnProtocolPage_click(View v) {
        HideAllSoftKeyboard();

        // The same debounce check guards opening the protocol page, so a double tap or a pending
        // registration cannot open it.
        if (IsCanClick()) {
            Intent intent = new Intent(this, UserProtocolActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 点注册
     *
     * @param v :
     */
    public void btnRegister_click(View v) {
        HideAllSoftKeyboard();

        // With the checkbox cleared the tap does nothing and shows no message; only the button
        // background shows that registering is off.
        if (IsCanClick() && isAllowRegister) {
            // The password check runs only if the name passes, because && stops at the first false
            // result. It passes "" where the reset screen passes "new".
            if (new MyValidate().IsUserNameRight(this, myUserNameETxt.getText().toString())
                    && new MyValidate().IsPasswordRight(this, "", myPasswordETxt.getText().toString())) {
                if (new MyValidate().IsPasswordWeak(myPasswordETxt.getText().toString())) {
                    new AlertDialog.Builder(this)
                            .setTitle("注册")
                            .setMessage("密码过于简单，是否继续？")
                            .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming the dialog sends the request with the password as
                                    // typed; cancelling sends nothing.
                                    Register();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .create().show();
                } else {
                    Register();
                }
            }
        }
    }

    private void Init() {
        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // getExtras returns null when the intent has no extras, so both keys must be supplied by
        // whichever screen starts this one.
        myPhone = data.getString("phone");
        myValidCode = data.getString("validcode");

        myHandler = new ClassHandler(this);

        myUserNameETxt = findViewById(R.id.user$register_username);
        myPasswordETxt = findViewById(R.id.user$register_password);
        myProtocolFlagBtn = findViewById(R.id.user$register_protocol_flag_img);
        myRegisterBtn = findViewById(R.id.user$register_register_btn);
        myProgressBar = findViewById(R.id.user$register_progressbar);
    }

    private void Register() {
        // The visible bar makes IsCanClick refuse further taps, including the protocol page link,
        // until FinishRequest hides it.
        myProgressBar.setVisibility(View.VISIBLE);

        try {
            // 打包请求
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("userName", myUserNameETxt.getText().toString());
            // The phone and validation code come from the extras, not from any field on this
            // screen.
            jsonRequest.put("userPhone", myPhone);
            jsonRequest.put("userPassword", myPasswordETxt.getText().toString());
            jsonRequest.put("validCode", myValidCode);

            // 发出请求
            new MyNetWork().SendRequest(this, myHandler, "register", "user", "UserRegister", jsonRequest);
        } catch (JSONException e) {
            e.toString();
        }
    }

    private void RegisterSuccess(JSONObject jsonData) {
        try {
            // Each getString throws JSONException when its key is missing. That skips every later
            // assignment, the write, the message and finish, while fields already assigned keep
            // their new values.
            MyUser.myUserSSO = jsonData.getString("userSSO");
            MyUser.myUserStoreSession = jsonData.getString("userStoreSession");
            MyUser.myUserName = jsonData.getString("userName");
            MyUser.myUserSex = jsonData.getString("userSex");
            MyUser.myUserPhone = jsonData.getString("userPhone");
            // Email and avatar are set to empty strings instead of being read from the reply, so a
            // new account starts with neither.
            MyUser.myUserEmail = "";
            MyUser.myUserAvatarUrl = "";
            MyUser.myUserStoreLevel = jsonData.getString("userStoreLevel");
            MyUser.myUserBBSLevel = jsonData.getString("userBBSLevel");
            // Taken from the local clock at millisecond precision, not from the server reply.
            MyUser.myUserLoginDate = new MyFunctions().DateTimeNow("yyyy-MM-dd HH:mm:ss.SSS");

            // Both flags are set before WriteDataToDB, so the write includes them along with the
            // fields above.
            MyUser.alreadySignIn = false;
            MyUser.isLogined = true;

            new MyUser().WriteDataToDB(this);

            FinishRequest("注册成功");
            Intent intent = new Intent();
            intent.putExtra("type", "register");
            // Result code 200 with a "register" type extra lets the calling screen tell a
            // completed registration from a back press. Finishing without setResult yields
            // RESULT_CANCELED.
            setResult(200, intent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏键盘
     */
    private void HideAllSoftKeyboard() {
        // Both fields are passed because either one may hold focus when a button is tapped.
        new MyFunctions().HideSoftKeyboard(this, myUserNameETxt);
        new MyFunctions().HideSoftKeyboard(this, myPasswordETxt);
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
        // An empty msg only hides the bar, which happens when a reply is just "err：".
        if (!msg.equals("")) {
            new MyMsg().ShowMessage(this, msg, false);
        }

        if (myProgressBar.getVisibility() == View.VISIBLE) {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Static, with a weak reference, so a pending registration does not keep this activity in
     * memory.
     */
    private static class ClassHandler extends Handler {
        WeakReference<UserRegisterActivity> currentActivity;

        ClassHandler(UserRegisterActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");
            // The type is checked before the weak reference is resolved; replies with any other
            // type are ignored.
            if (type.equals("register")) {
                UserRegisterActivity activity = currentActivity.get();
                if (activity == null) {
                    return;
                }
                if (msg.equals("success")) {
                    // 获取返回结果
                    Bundle data = message.getData();
                    // Only a success reply is read for "extra", a SerializableMap whose "result"
                    // entry holds the server's JSONObject.
                    SerializableMap myMap = (SerializableMap) data.get("extra");
                    Map<String, Object> map = myMap.GetMap();
                    JSONObject jsonResponse = (JSONObject) map.get("result");

                    activity.RegisterSuccess(jsonResponse);
                } else {
                    // Every "err：" marker is removed, so "err：X" is shown as "X", and the bar is
                    // hidden so the user can retry.
                    activity.FinishRequest(msg.replace("err：", ""));
                }
            }
        }
    }
}
