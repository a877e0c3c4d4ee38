/*
 * Finishes sign-up for a user arriving from a WeChat or QQ login. The launching intent's "sMap"
 * map supplies the login type, avatar URL, suggested user name and open id, and Init shows the
 * avatar and name from it. The register button validates the input, may ask about a weak password,
 * then Register posts a JSON request through MyNetWork with myHandler. ClassHandler routes
 * "register" replies to RegisterSuccess, which fills the static MyUser session, saves it and
 * returns result 200, or to FinishRequest with the error text. A visible progress bar marks a
 * request in flight and blocks further clicks.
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

import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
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

/**
 * 第三方账户注册页
 */
public class UserThirdPartyRegisterActivity extends AppCompatActivity {

    /**
     * Agreement to the user protocol starts as accepted; btnRegister_click does nothing while this
     * is false.
     */
    private boolean isAllowRegister = true;
    private Handler myHandler;
    /**
     * Keys read here are thirdPartyType, avatarUrl, userName and wxOpenId or qqOpenId; each is
     * read with toString(), so a missing key throws NullPointerException.
     */
    private Map<String, Object> myDataMap;
    private String myThirdPartyType;

    private ImageView myUserAvatarImg, myProtocolFlagBtn;
    private EditText myUserNameETxt, myPasswordETxt;
    private Button myRegisterBtn;
    private ProgressBar myProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_thirdparty_register);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_thirdparty_register, menu);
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
    protected void onPause() {
        super.onPause();
        // The image loader's memory cache is cleared every time this page pauses.
        new MyApplication().ClearImageLoaderMemoryCache();
    }

    public void btnGoBack_click(View v) {
        finish();
    }

    /**
     * 切换同意《用户协议》状态
     */
    public void btnProtocolFlag_click(View v) {
        HideAllSoftKeyboard();
        // The button background swap is only visual; registration is gated by isAllowRegister
        // itself.
        isAllowRegister = !isAllowRegister;
        if (isAllowRegister) {
            myProtocolFlagBtn.setImageResource(R.drawable.user_register_selected);
            myRegisterBtn.setBackgroundResource(R.drawable.wstx_background_corner_red_special);
        }
        else {
            myProtocolFlagBtn.setImageResource(R.drawable.user_register_unselected);
            myRegisterBtn.setBackgroundResource(R.drawable.wstx_background_corner_red_alpha);
        }
    }

    /**
     * 查看《用户协议》页面
     */
    public void btnProtocolPage_click(View v) {
        HideAllSoftKeyboard();
        if (IsCanClick()) {
            Intent intent = new Intent(this, UserProtocolActivity.class);
            startActivity(intent);
        }
    }

    public void btnRegister_click(View v) {
        HideAllSoftKeyboard();
        // The busy/debounce check comes before the agreement and input checks, so a second tap
        // during a request is dropped silently.
        if (!IsCanClick() || !isAllowRegister) return;
        if (!new MyValidate().IsUserNameRight(this, myUserNameETxt.getText().toString())) return;
        if (!new MyValidate().IsPasswordRight(this, "", myPasswordETxt.getText().toString())) return;

        // On a weak password, Register runs only if the user taps "继续"; "取消" just closes the
        // dialog.
        if (new MyValidate().IsPasswordWeak(myPasswordETxt.getText().toString())) {
            new AlertDialog.Builder(this).setTitle("注册").setMessage("密码过于简单，是否继续？").
                    setPositiveButton("继续", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Register();
                        }
                    }).setNegativeButton("取消", null).create().show();
        }
        else {
            Register();
        }
    }

    private void Init() {
        myHandler = new ClassHandler(this);
        // Assumes the intent carries an "sMap" SerializableMap extra; without it this line throws.
        myDataMap = ((SerializableMap) getIntent().getSerializableExtra("sMap")).GetMap();
        myThirdPartyType = myDataMap.get("thirdPartyType").toString();

        myUserAvatarImg = (ImageView) findViewById(R.id.user$thirdparty$register_useravatar);
        myUserNameETxt = (EditText) findViewById(R.id.user$thirdparty$register_username);
        myPasswordETxt = (EditText) findViewById(R.id.user$thirdparty$register_password);
        myProtocolFlagBtn = (ImageView) findViewById(R.id.user$thirdparty$register_protocol_flag_img);
        myRegisterBtn = (Button) findViewById(R.id.user$thirdparty$register_register_btn);
        myProgressBar = (ProgressBar) findViewById(R.id.user$thirdparty$register_progressbar);

        // 80dp is converted to pixels and passed as the avatar's corner radius.
        int avatarRadian = new MyApp().DPConvertToPX(this, 80.0F);
        String avatarUrl = myDataMap.get("avatarUrl").toString();
        // An empty avatar URL falls back to the bundled default avatar drawable.
        if (!avatarUrl.equals(""))
            new MyApplication().LoadImage(myUserAvatarImg, avatarUrl, avatarRadian, "small", null);
        else
            new MyApplication().LoadImage(myUserAvatarImg, R.drawable.wstx_icon_avatar, avatarRadian, null);

        myUserNameETxt.setText(myDataMap.get("userName").toString());
    }

    private void Register() {
        // Showing the bar first makes IsCanClick return false until FinishRequest hides it.
        myProgressBar.setVisibility(View.VISIBLE);

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("registerSource", myThirdPartyType);
            jsonRequest.put("userName", myUserNameETxt.getText().toString());
            jsonRequest.put("userAvatarUrl", myDataMap.get("avatarUrl").toString());
            jsonRequest.put("userPassword", myPasswordETxt.getText().toString());
            // Only "wx" and "qq" add an open id; any other login type sends the request without
            // one.
            if (myThirdPartyType.equals("wx"))
                jsonRequest.put("wxOpenId", myDataMap.get("wxOpenId").toString());
            else if (myThirdPartyType.equals("qq"))
                jsonRequest.put("qqOpenId", myDataMap.get("qqOpenId").toString());

            new MyNetWork().SendRequest(this, myHandler, "register", "user", "UserThirdPartyRegister", jsonRequest);
        } catch (JSONException e) {
            e.toString();
        }
    }

    private void RegisterSuccess(JSONObject jsonData) {
        try {
            // getString throws JSONException on any missing key, leaving the MyUser fields set
            // before it already changed.
            MyUser.myUserSSO = jsonData.getString("userSSO");
            MyUser.myUserStoreSession = jsonData.getString("userStoreSession");
            MyUser.myUserName = jsonData.getString("userName");
            MyUser.myUserSex = jsonData.getString("userSex");
            MyUser.myUserPhone = jsonData.getString("userPhone");
            // Email is blanked, and the avatar comes from the third-party data, not from the
            // server reply.
            MyUser.myUserEmail = "";
            MyUser.myUserAvatarUrl = myDataMap.get("avatarUrl").toString();
            MyUser.myUserStoreLevel = jsonData.getString("userStoreLevel");
            MyUser.myUserBBSLevel = jsonData.getString("userBBSLevel");
            MyUser.myUserLoginDate = new MyFunctions().DateTimeNow("yyyy-MM-dd HH:mm:ss.SSS");
            // The user is marked logged in but not yet signed in for the day, then the session is
            // saved to the database.
            MyUser.alreadySignIn = false;

            MyUser.isLogined = true;
            new MyUser().WriteDataToDB(this);

            FinishRequest("注册新用户成功");

            Intent intent = new Intent();
            intent.putExtra("type", "register");
            // Returns result code 200 with extra "type" = "register" to the activity that started
            // this one.
            setResult(200, intent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void HideAllSoftKeyboard() {
        new MyFunctions().HideSoftKeyboard(this, myUserNameETxt);
        new MyFunctions().HideSoftKeyboard(this, myPasswordETxt);
    }

    private boolean IsCanClick() {
        // A visible progress bar means a request is still pending.
        if (myProgressBar.getVisibility() == View.VISIBLE) return false;
        return new MyValidate().IsCanShortClick();
    }

    /**
     * An empty msg shows nothing and only hides the progress bar.
     */
    private void FinishRequest(String msg) {
        if (!msg.equals(""))
            new MyMsg().ShowMessage(this, msg, false);
        if (myProgressBar.getVisibility() == View.VISIBLE)
            myProgressBar.setVisibility(View.GONE);
    }

    private static class ClassHandler extends Handler {
        WeakReference<UserThirdPartyRegisterActivity> currentActivity;

        ClassHandler(UserThirdPartyRegisterActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            UserThirdPartyRegisterActivity activity = currentActivity.get();
            // The weak reference lets the activity be collected; a reply arriving after that is
            // dropped.
            if (activity == null) return;
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");

            // Only "register" messages are handled. "success" passes the "result" JSONObject from
            // the "extra" map; any other msg has every "err：" removed, so "err：xyz" shows as
            // "xyz".
            if (type.equals("register")) {
                if (msg.equals("success"))
                    activity.RegisterSuccess((JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
                else
                    activity.FinishRequest(msg.replace("err：", ""));
            }
        }
    }
}
