/*
 * Links a third-party sign-in, named by the map's thirdPartyType with "wx" and "qq" sending an
 * open id, to an existing account by user name and password. Init reads the "sMap" extra, loads
 * the avatar and creates ClassHandler; btnBind_click validates input, shows the progress bar and
 * sends a "bind" request. The handler routes success to BindSuccess, which copies the returned
 * profile into MyUser's static fields, saves it and closes with result code 200; failures go to
 * FinishRequest. The visible progress bar doubles as the in-flight flag that blocks repeat binds.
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

public class UserThirdPartyBindActivity extends AppCompatActivity {
    private Handler myHandler;

    /**
     * Map from the "sMap" extra; it must hold thirdPartyType and avatarUrl, and wxOpenId or
     * qqOpenId for those types, since each is read with toString.
     */
    private Map<String, Object> myDataMap;
    private String myThirdPartyType;

    private ImageView myUserAvatarImg;
    private EditText myUserNameETxt;
    private EditText myPasswordETxt;
    private ProgressBar myProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_thirdparty_bind);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_thirdparty_bind, menu);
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
        // Releases the image loader's in-memory cache whenever the screen leaves the foreground.
        MyApplication myApplication = new MyApplication();
        myApplication.ClearImageLoaderMemoryCache();
    }

    public void btnGoBack_click(View view) {
        finish();
    }

    public void btnBind_click(View view) {
        // Keyboards are hidden before the click checks, so even a refused tap dismisses them.
        HideAllSoftKeyboard();
        if(IsCanClick()) {
            String _userName = myUserNameETxt.getText().toString();
            String _password = myPasswordETxt.getText().toString();
            MyValidate myValidate = new MyValidate();
            // && short-circuits, so the password is checked only after the user name passes; the
            // password check gets an empty string as its second argument.
            if(myValidate.IsUserNameRight(UserThirdPartyBindActivity.this, _userName)
                    && myValidate.IsPasswordRight(UserThirdPartyBindActivity.this, "", _password)) {
                // Showing the bar before sending makes IsCanClick refuse further taps until
                // FinishRequest hides it.
                myProgressBar.setVisibility(View.VISIBLE);
                try {
                    JSONObject json = new JSONObject();
                    json.put("bindSource", myThirdPartyType);
                    json.put("userName", _userName);
                    json.put("userPassword", _password);
                    // Only "wx" and "qq" add an open id field; any other type sends just
                    // bindSource and the credentials.
                    if(myThirdPartyType.equals("wx")) {
                        json.put("wxOpenId", myDataMap.get("wxOpenId").toString());
                    } else if(myThirdPartyType.equals("qq")) {
                        json.put("qqOpenId", myDataMap.get("qqOpenId").toString());
                    }

                    MyNetWork myNetWork = new MyNetWork();
                    // The "bind" tag is echoed back as the reply's "type" and selects the handler
                    // branch.
                    myNetWork.SendRequest(UserThirdPartyBindActivity.this, myHandler,
                            "bind", "user", "UserThirdPartyBind", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void Init() {
        myHandler = new ClassHandler(this);

        Intent iPage = getIntent();
        SerializableMap sMap = (SerializableMap)iPage.getSerializableExtra("sMap");
        myDataMap = sMap.GetMap();
        myThirdPartyType = myDataMap.get("thirdPartyType").toString();

        myUserAvatarImg = (ImageView)findViewById(R.id.user$thirdparty$bind_useravatar);
        myUserNameETxt = (EditText)findViewById(R.id.user$thirdparty$bind_username);
        myPasswordETxt = (EditText)findViewById(R.id.user$thirdparty$bind_password);
        myProgressBar = (ProgressBar)findViewById(R.id.user$thirdparty$bind_progressbar);

        MyApp myApp = new MyApp();
        // 80 dp converted to pixels for the current screen density, passed to both avatar loads.
        int avatarRadianPX = myApp.DPConvertToPX(UserThirdPartyBindActivity.this, 80.0F);
        String avatarUrl = myDataMap.get("avatarUrl").toString();
        // An empty avatarUrl falls back to the bundled default avatar drawable; otherwise the
        // remote image is loaded with the "small" argument.
        if(!avatarUrl.equals("")) {
            MyApplication myApplication = new MyApplication();
            myApplication.LoadImage(myUserAvatarImg, avatarUrl, avatarRadianPX,
                    "small", null);
        } else {
            MyApplication myApplication = new MyApplication();
            myApplication.LoadImage(myUserAvatarImg, R.drawable.wstx_icon_avatar, avatarRadianPX, null);
        }
    }

    private void BindSuccess(JSONObject object) {
        try {
            // Each field is read with getString, so a missing key throws here and the activity
            // neither saves nor closes; fields assigned before it keep their new values.
            MyUser.myUserSSO = object.getString("userSSO");
            MyUser.myUserStoreSession = object.getString("userStoreSession");
            MyUser.myUserName = object.getString("userName");
            MyUser.myUserSex = object.getString("userSex");
            MyUser.myUserPhone = object.getString("userPhone");
            MyUser.myUserEmail = object.getString("userEmail");
            MyUser.myUserAvatarUrl = object.getString("userAvatarUrl");
            MyUser.myUserStoreLevel = object.getString("userStoreLevel");
            MyUser.myUserBBSLevel = object.getString("userBBSLevel");
            // Login time is stamped locally in yyyy-MM-dd HH:mm:ss.SSS form rather than taken from
            // the reply.
            MyUser.myUserLoginDate = new MyFunctions().DateTimeNow("yyyy-MM-dd HH:mm:ss.SSS");
            MyUser.alreadySignIn = false;
            MyUser.isLogined = true;

            MyUser myUser = new MyUser();
            myUser.WriteDataToDB(UserThirdPartyBindActivity.this);

            // Hides the progress bar and shows the success message before the result is set.
            FinishRequest("绑定账号成功");

            Intent iResult = new Intent();
            iResult.putExtra("type", "thirdPartyBind");
            // Code 200 is the value UserThirdPartyHomeActivity forwards to its own caller before
            // closing itself.
            setResult(200, iResult);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void HideAllSoftKeyboard() {
        MyFunctions myFunctions = new MyFunctions();
        myFunctions.HideSoftKeyboard(this, myUserNameETxt);
        myFunctions.HideSoftKeyboard(this, myPasswordETxt);
    }

    private boolean IsCanClick() {
        // A visible progress bar means a bind request is in flight, so the tap is refused.
        if(myProgressBar.getVisibility() == View.VISIBLE) {
            return false;
        }
        MyValidate myValidate = new MyValidate();
        return myValidate.IsCanShortClick();
    }

    private void FinishRequest(String info) {
        // Empty text skips the message; the bar is hidden either way, which re-enables binding.
        if(!info.equals("")) {
            MyMsg myMsg = new MyMsg();
            myMsg.ShowMessage(UserThirdPartyBindActivity.this, info, false);
        }
        if(myProgressBar.getVisibility() == View.VISIBLE){
            myProgressBar.setVisibility(View.GONE);
        }
    }

    //region Handler
    private static class ClassHandler extends Handler {
        WeakReference<UserThirdPartyBindActivity> currentActivity;
        ClassHandler(UserThirdPartyBindActivity activity) {
            currentActivity = new WeakReference<UserThirdPartyBindActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity is checked before the bundle is read, so replies for a destroyed screen
            // are ignored.
            UserThirdPartyBindActivity activity = currentActivity.get();
            if(activity == null) {
                return;
            }
            String type = msg.getData().getString("type");
            String result = msg.getData().getString("msg");
            if(type.equals("bind")) {
                if(result.equals("success")) {
                    SerializableMap sMap = (SerializableMap)msg.getData().get("extra");
                    JSONObject object = (JSONObject)sMap.GetMap().get("result");
                    activity.BindSuccess(object);
                } else {
                    // The "err：" prefix is stripped and the rest shown; the bar is hidden so the
                    // user can retry.
                    activity.FinishRequest(result.replace("err：", ""));
                }
            }
        }
    }
    //endregion
}
