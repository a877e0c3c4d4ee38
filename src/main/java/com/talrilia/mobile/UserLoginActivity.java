/*
 * Drives account login and the "wx" and QQ third-party logins by handing the work to a MyUserLogin
 * instance built with this activity's ClassHandler and progress bar. Results come back in two
 * ways. Handler messages, whose "type" picks the next MyUserLogin step or ends the request, and
 * activity results from the SMS-code screens and the QQ SDK. The visible progress bar also acts as
 * a busy flag that blocks back and the guarded buttons. For "wx", the code left in the static
 * WXEntryActivity.myWXRespCode is picked up when this activity resumes.
 */
package com.talrilia.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.tencent.tauth.Tencent;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.mobile.wxapi.WXEntryActivity;
import com.talrilia.user.MyUserLogin;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class UserLoginActivity extends AppCompatActivity {
    private EditText myAccountETxt,myPasswordETxt;
    private Handler myHandler;
    private MyUserLogin myUserLoginClass;
    private ProgressBar myProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_login, menu);
        // Returning false keeps the inflated menu from being displayed, so the settings item below
        // is never reached through an options menu.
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
    protected void onResume(){
        super.onResume();
        //微信授权第一步获取到code之后，返回app，调用授权第二步接口
        if(myUserLoginClass.myThirdPartyLoginType.equals("wx")){
            // The code is shared through a static field; an empty value means nothing is pending,
            // and the value "onResp" is cleared without asking for a token.
            if(!WXEntryActivity.myWXRespCode.equals("")){
                String wxCode=WXEntryActivity.myWXRespCode;
                if(!wxCode.equals("onResp")){
                    myUserLoginClass.GetWXAccessToken(wxCode);
                }
                // Clearing it stops a later resume from requesting a token again with the same
                // code.
                WXEntryActivity.myWXRespCode="";
            }
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The QQ Tencent object is logged out only if a QQ login created it.
        if(myUserLoginClass.myQQTencent!=null){
            myUserLoginClass.myQQTencent.logout(this);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        // A result code of 200 is passed unchanged to this activity's caller and the screen
        // closes; 300 shows the "result" extra and clears the busy state. The request-code check
        // below still runs afterwards for either code.
        if(resultCode==200){
            setResult(resultCode,data);
            finish();
        }else if(resultCode==300){
            //传递给另一个activity的提示信息
            new MyMsg().ShowMessage(this,data.getStringExtra("result"),false);
            myProgressBar.setVisibility(View.GONE);
        }
        //QQ登录请求码
        if(requestCode==11101){
            // Forwards the QQ result to the SDK so that it reaches the listener held by
            // MyUserLogin.
            Tencent.onActivityResultData(requestCode,resultCode,data, myUserLoginClass.myQQLoginIUiListener);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            //返回按钮
            case KeyEvent.KEYCODE_BACK:
                // Only the first key-down of a press is handled. Back is consumed even when GoBack
                // does not finish, so back cannot leave the screen while a request runs.
                if (event.getRepeatCount() == 0 ){
                    //屏蔽返回按钮对切换到桌面的作用
                    GoBack();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void btnGoBack_click(View v){
        GoBack();
    }

    public void btnLogin_click(View v){
        HideAllSoftKeyboard();
        if(IsCanClick()){
            String account=myAccountETxt.getText().toString();
            String password=myPasswordETxt.getText().toString();
            // Checks run in order: empty account, password, then account format. Each failure
            // returns before any login request is made.
            if(new MyValidate().IsStrEmpty(account,true)){
                new MyMsg().ShowMessage(this,"账号不能为空",false);
                return;
            }
            if(!new MyValidate().IsPasswordRight(this, "", password)){
                return;
            }
            String loginType=new MyValidate().LoginType(account);
            // LoginType returns an empty string for an account it does not recognise; any other
            // value is passed on as the login type.
            if(loginType.equals("")){
                new MyMsg().ShowMessage(this,"账号格式错误",false);
                return;
            }
            myUserLoginClass.Login(loginType, account, password);
        }
    }

    public void btnRegister_click(View v){
        HideAllSoftKeyboard();
        if(IsCanClick()){
            // Register and password reset open the same MySMSCodeActivity and differ only in
            // "targetPageName"; its result returns through onActivityResult.
            Intent intent=new Intent(this,MySMSCodeActivity.class);
            intent.putExtra("targetPageName","register");
            startActivityForResult(intent, 0);
        }
    }

    public void btnResetPassword_click(View v){
        HideAllSoftKeyboard();
        if(IsCanClick()){
            Intent intent=new Intent(this, MySMSCodeActivity.class);
            intent.putExtra("targetPageName", "passwordReset");
            startActivityForResult(intent, 0);
        }
    }

    public void btnWX_click(View v){
        HideAllSoftKeyboard();
        // The WX and QQ buttons skip IsCanClick, so the busy state does not block them.
        myUserLoginClass.WXLogin();
    }

    public void btnQQ_click(View v){
        HideAllSoftKeyboard();
        myUserLoginClass.QQLogin();
    }

    private void Init(){
        myAccountETxt=(EditText)findViewById(R.id.user$login_account_etxt);
        myPasswordETxt=(EditText)findViewById(R.id.user$login_password_etxt);
        myProgressBar=(ProgressBar)findViewById(R.id.user$login_progressbar);
        //初始化Handler
        myHandler=new ClassHandler(this);
        //实例化
        myUserLoginClass=new MyUserLogin(this,myHandler,myProgressBar);
    }

    private void HideAllSoftKeyboard(){
        //隐藏所有页面输入框的软键盘
        new MyFunctions().HideSoftKeyboard(this, myAccountETxt);
        new MyFunctions().HideSoftKeyboard(this, myPasswordETxt);
    }

    private void GoBack(){
        // Finishes only when no request is showing the progress bar; otherwise the back press is
        // ignored.
        if(myProgressBar.getVisibility()==View.GONE){
            finish();
        }
    }

    private boolean IsCanClick(){
        // Clicks are refused while a request is running. Otherwise MyValidate.IsCanShortClick
        // decides.
        if(myProgressBar.getVisibility()==View.VISIBLE){
            return false;
        }else{
            return new MyValidate().IsCanShortClick();
        }
    }

    private void FinishRequest(String msg){
        // An empty message only hides the progress bar and shows nothing.
        if(!msg.equals("")){
            new MyMsg().ShowMessage(this,msg,false);
        }
        if(myProgressBar.getVisibility()==View.VISIBLE){
            myProgressBar.setVisibility(View.GONE);
        }
    }

    //静态内部类
    private static class ClassHandler extends Handler {
        /**
         * Held weakly so a pending message does not keep a destroyed activity alive; such messages
         * are dropped.
         */
        WeakReference<UserLoginActivity> currentActivity;

        ClassHandler(UserLoginActivity activity) {
            currentActivity=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            if (currentActivity.get() == null) return;
            // Each message carries "type" and "msg" strings. Some types also carry an "extra"
            // SerializableMap whose "result" entry holds the payload.
            String handleType = msg.getData().getString("type");
            String result=msg.getData().getString("msg");
            if(handleType.equals("finishRequest")){
                currentActivity.get().FinishRequest(result);
            }else if(handleType.equals("login")||handleType.equals("thirdPartyLogin")){
                if(result.equals("success")){
                    // On success the payload must be a JSONObject. It goes to LoginSuccess for
                    // account login or to HandleThirdPartyLoginResult for third-party login.
                    JSONObject data= (JSONObject) ((SerializableMap)msg.getData().get("extra")).GetMap().get("result");
                    if(handleType.equals("login")){
                        currentActivity.get().myUserLoginClass.LoginSuccess(data);
                    }else if(handleType.equals("thirdPartyLogin")){
                        currentActivity.get().myUserLoginClass.HandleThirdPartyLoginResult(data);
                    }
                }else{
                    // The "err：" prefix is removed before display, so "err：X" is shown as "X".
                    currentActivity.get().FinishRequest(result.replace("err：", ""));
                }
            }else if(handleType.equals("getWXAccessToken")||handleType.equals("getWXUserInfo")){
                // WX token and user-info replies are forwarded as the string form of "result",
                // without checking "msg".
                String resultStr=((SerializableMap) msg.getData().get("extra")).GetMap().get("result").toString();
                if(handleType.equals("getWXAccessToken")){
                    currentActivity.get().myUserLoginClass.HandleWXAccessToken(resultStr);
                }else{
                    currentActivity.get().myUserLoginClass.HandleWXUserInfo(resultStr);
                }
            }
        }
    }
}
