/*
 * Verifies a phone number by SMS code before opening one of several user pages, chosen by the
 * 'targetPageName' extra. Requesting a code sends a request tagged 'getSMSCode' and starts a
 * 60-second countdown thread that posts 'timer' messages to ClassHandler, which also receives the
 * network replies. A 'success' reply to 'validSMSCode' opens the target page with the phone and
 * code, and when that page returns, this screen closes too. isTimerStopped blocks new requests
 * while the countdown runs, and isNeedTimerStop asks the thread to end early.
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
import android.widget.Button;
import android.widget.EditText;

import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MySMSCodeActivity extends AppCompatActivity
{//==========MySMSCodeActivity==========

    //控件变量
    private EditText myPhoneETxt;
    private EditText mySMSCodeETxt;
    private Button myGetSMSCodeBtn;
    private Button myNextStepBtn;

    //Handler实例
    private Handler myHandler;
    //目标页面名称
    private String myTargetPageName;

    //定时器相关的变量
    private volatile int myTimerNum; //定义当前时间
    /**
     * Replaced by each StartTimer call; the thread ends itself by interrupting its own loop.
     */
    private volatile Thread myThreadTimer; //创建timer的线程
    /**
     * False from StartTimer until the thread sees its end condition. btnGetSMSCode_click sends a
     * new request only while this is true.
     */
    private volatile boolean isTimerStopped = true; //定义是否timer停止或者没使用
    /**
     * Set on the UI thread after a failed code request or on destroy. The timer thread clears it
     * once it stops, so the next countdown starts clean.
     */
    private volatile boolean isNeedTimerStop = false; //定义是否需要停止timer
    /**
     * Reset before each code request and set when the reply reports success.
     */
    private boolean isGetSMSCodeSuccess = false; //定义是否已成功获取验证码

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_smscode);
        this.Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {//菜单创建
        getMenuInflater().inflate(R.menu.my_smscode, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {//菜单点击
        int id=item.getItemId();
        if (id == R.id.action_settings)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        //停止定时器
        this.isNeedTimerStop=true;
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent)
    {//页面返回回调
        // Only result code 200 from the target page is passed on to this screen's caller, but any
        // return closes this screen.
        if(result==200)
        {//结果默认
            setResult(result, intent);
        }
        this.finish();
    }

    //==========组件事件==========

    public void btnGoBack_click(View v)
    {//点击返回按钮
        this.finish();
    }

    public void btnGetSMSCode_click(View v)
    {//验证码
        //关闭键盘
        this.HideAllSoftKeyboard();
        //短时间按钮轻触锁
        if(new MyValidate().IsCanShortClick())
        {
            // A new code can be requested only after the countdown has ended.
            if(this.isTimerStopped)
            {//定时器已结束
                //校验手机
                String phone=myPhoneETxt.getText().toString();
                if(new MyValidate().IsPhoneNumRight(this, phone))
                {//校验通过
                    //设置按钮背景为红色透明
                    this.myNextStepBtn.setBackgroundResource(R.drawable.wstx_background_corner_red_alpha);
                    //重置验证码获取状态
                    this.isGetSMSCodeSuccess=false;
                    //发送请求
                    try
                    {//创建上传数据对象
                        JSONObject jsonObjInfo=new JSONObject();//用户信息
                        jsonObjInfo.put("phone",phone);
                        //发送请求
                        MyNetWork myNetWork=new MyNetWork();
                        // ClassHandler handles messages whose type is 'getSMSCode', the same tag
                        // passed here.
                        myNetWork.SendRequest(MySMSCodeActivity.this,myHandler,"getSMSCode","user","GetSMSCode", jsonObjInfo);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    //启动定时器
                    StartTimer();
                }
            }
        }
    }

    public void btnNextStep_click(View v)
    {//验证码
        //关闭键盘
        this.HideAllSoftKeyboard();
        //短时间按钮轻触锁
        if(new MyValidate().IsCanShortClick())
        {
            String phone=myPhoneETxt.getText().toString();
            if(new MyValidate().IsPhoneNumRight(this, phone))
            {//校验手机
                String smsCode=mySMSCodeETxt.getText().toString();
                //校验验证码
                try
                {//创建上传数据对象
                    JSONObject jsonObjInfo=new JSONObject();//用户信息
                    // Only the code is sent for validation, under the key 'smsCode'.
                    jsonObjInfo.put("smsCode",smsCode);
                    //发送请求
                    MyNetWork myNetWork=new MyNetWork();
                    // The reply is routed in ClassHandler by the 'validSMSCode' type; success
                    // opens the target page.
                    myNetWork.SendRequest(MySMSCodeActivity.this, myHandler,"validSMSCode","user","ValidSMSCode", jsonObjInfo);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    //==========Functions==========

    private void Init()
    {//初始化

        //初始化Handler
        this.myHandler=new ClassHandler(this);
        //获取控件
        this.myPhoneETxt=(EditText)this.findViewById(R.id.my$smscode_phone_etxt);
        this.mySMSCodeETxt=(EditText)this.findViewById(R.id.my$smscode_smscode_etxt);
        this.myGetSMSCodeBtn=(Button)this.findViewById(R.id.my$smscode_getsmscode_btn);
        // The target page name read next decides which activity GoToTargetPage opens.
        this.myNextStepBtn=(Button)this.findViewById(R.id.my$smscode_nextstep_btn);
        //初始化变量
        this.myTargetPageName=this.getIntent().getStringExtra("targetPageName");
    }

    //==========事件==========

    private void GetSMSCodeSuccess()
    {//获取验证码成功
        if(!this.isGetSMSCodeSuccess)
        {
            this.isGetSMSCodeSuccess=true;
        }
        //显示短信发送成功信息
        new MyMsg().ShowMessage(MySMSCodeActivity.this,"短信验证码已发送，请及时查收",false);
        //设置下一步按钮的背景
        myNextStepBtn.setBackgroundResource(R.drawable.wstx_background_corner_red_special);
    }

    //==========Timer==========

    private void StartTimer()
    {//启动定时器
        // The countdown starts at 60 and the button shows it at once; after three ticks it reads
        // 57.
        this.myTimerNum=60;
        this.isTimerStopped=false;
        this.myGetSMSCodeBtn.setText(String.valueOf(this.myTimerNum));

        this.myThreadTimer=null;
        this.myThreadTimer=new Thread(new Runnable()
        {
            public void run()
            {
                // Each pass either ends the loop by interrupting its own thread, at zero or on a
                // stop request, or sleeps one second and ticks.
                while(!Thread.currentThread().isInterrupted())
                {
                    if(isNeedTimerStop || myTimerNum==0)
                    {//到期或需要定时器停止
                        isTimerStopped=true;
                        // Clearing the request here keeps an old stop from cutting short the next
                        // countdown.
                        isNeedTimerStop=false;
                        Thread.currentThread().interrupt();
                    }
                    else
                    {
                        SleepTimer();
                    }
                }
            }
        });
        this.myThreadTimer.start();
    }

    private void SleepTimer()
    {//睡眠定时器
        //等待一秒
        try
        {
            Thread.sleep(1000);
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
        //判断是否需要停止
        if(!isNeedTimerStop)
        {//不需要停止
            // The count drops on the timer thread, and the UI reads the new value when it handles
            // 'update'; after the first second the button shows 59.
            myTimerNum--;
            if(myTimerNum==0)
            {//计时结束
                // At zero a 'reset' restores the button label, and the loop stops on its next
                // check.
                new MyMsg().SendMessage(myHandler, "timer", "reset",null);
            }
            else
            {//按钮显示剩余时间
                new MyMsg().SendMessage(myHandler, "timer", "update",null);
            }
        }
        else
        {
            // A stop request sends 'reset' without decrementing, so the label returns at once.
            new MyMsg().SendMessage(myHandler,"timer","reset",null);
        }
    }

    //==========键盘==========

    private void HideAllSoftKeyboard()
    {//隐藏所有软键盘

        // Both fields are hidden because either one may hold focus when a button is tapped.
        new MyFunctions().HideSoftKeyboard(this, this.myPhoneETxt);
        new MyFunctions().HideSoftKeyboard(this, this.mySMSCodeETxt);
    }

    //==========页面跳转==========

    private void GoToTargetPage()
    {//跳转到目标页

        //数据打包
        Bundle bundle = new Bundle();
        bundle.putString("phone", this.myPhoneETxt.getText().toString()); //phone
        bundle.putString("validcode", this.mySMSCodeETxt.getText().toString()); //validcode
        //跳转到目标页面
        Intent intent=null;
        // Unmatched names leave no intent to start; the phone and code travel as the 'phone' and
        // 'validcode' extras.
        if(myTargetPageName.equals("register"))
        {
            intent=new Intent(MySMSCodeActivity.this,UserRegisterActivity.class);
        }
        else if(myTargetPageName.equals("passwordReset"))
        {
            intent=new Intent(MySMSCodeActivity.this,UserPasswordResetActivity.class);
        }
        else if(myTargetPageName.equals("passwordChange"))
        {
            intent=new Intent(MySMSCodeActivity.this,UserPasswordChangeActivity.class);
        }
        if(myTargetPageName.equals("phoneBind"))
        {
            intent=new Intent(MySMSCodeActivity.this,UserPhoneBindActivity.class);
        }
        if(myTargetPageName.equals("phoneUnBind"))
        {
            intent=new Intent(MySMSCodeActivity.this,UserPhoneUnBindActivity.class);
        }
        intent.putExtras(bundle);
        // Started for a result so that onActivityResult can pass it on and close this screen.
        startActivityForResult(intent,0);
    }

    //==========Classes==========

    private static class ClassHandler extends Handler
    {//自定义Handler

        WeakReference<MySMSCodeActivity> currentActivity;//为当前页面创建弱引用，防止内存溢出

        ClassHandler(MySMSCodeActivity activity)
        {//初始化对象
            currentActivity=new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {//处理消息
            // Messages that arrive after the activity has been collected are dropped.
            if (currentActivity.get() == null) return;
            String type=msg.getData().getString("type");
            String msgText=msg.getData().getString("msg");
            if(type.equals("getSMSCode"))
            {//获取验证码
                if(msgText.equals("success"))
                {//成功
                    currentActivity.get().GetSMSCodeSuccess();
                }
                else
                {//失败
                    // A failed request stops the countdown so the button resets and another code
                    // can be asked for. The 'err：' prefix is stripped from the text shown.
                    currentActivity.get().isNeedTimerStop=true;
                    new MyMsg().ShowMessage(currentActivity.get(),msgText.replace("err：",""),false);
                }
            }
            else if(type.equals("validSMSCode"))
            {//校验验证码
                if(msgText.equals("success"))
                {//成功
                    currentActivity.get().GoToTargetPage();
                }
                else
                {//失败
                    new MyMsg().ShowMessage(currentActivity.get(),msgText.replace("err：",""),false);
                }
            }
            else if(type.equals("timer"))
            {
                if(msgText.equals("reset"))
                {//停止计时
                    // Restores the label, matching the end of the countdown.
                    currentActivity.get().myGetSMSCodeBtn.setText("获取验证码");
                }
                else
                {//更新时间
                    // Shows the latest count written by the timer thread.
                    currentActivity.get().myGetSMSCodeBtn.setText(String.valueOf(currentActivity.get().myTimerNum));
                }
            }
        }
    }
}
