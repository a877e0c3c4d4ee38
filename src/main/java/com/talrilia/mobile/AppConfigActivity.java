/*
 * A settings screen that toggles three display preferences kept in static MyApp fields. Each
 * change is saved into row _id=1 of the MyApp.myDBName table, and the matching switch image is
 * updated. The screen also clears caches, checks for upgrades, opens the share screen and logs the
 * user out. The progress bar acts as a busy flag: btnCheckUpgrade_click shows it before sending
 * the "checkUpgrade" request, IsCanClick refuses every click while it is visible, and
 * FinishRequest hides it once ClassHandler delivers the reply. Init must run after setContentView,
 * because it looks up the views and sets each switch from the current static values.
 */
package com.talrilia.mobile;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyDB;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUser;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AppConfigActivity extends AppCompatActivity
{
    /**
     * Receives network replies for this screen; Init builds it as a ClassHandler, so it holds the
     * activity only through a weak reference.
     */
    private Handler myHandler;
    /**
     * Built once in Init and shown by btnLogOut_click; only its positive button runs Logout, while
     * cancelling, tapping outside or pressing Back just dismisses it.
     */
    private android.app.AlertDialog myLogoutADialog;

    private ImageView myViewModeBtn;
    private ImageView myImageModeBtn;
    private ImageView myImageQualityBtn;
    private TextView myVersionNameTxt;
    private Button myLogoutBtn;
    private ProgressBar myProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_config);
        Init();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.app_config, menu);
        // Returning false keeps the inflated menu from being displayed.
        return false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //页面返回点击事件
    public void btnGoBack_click(View view)
    {
        this.finish();
    }

    //模式 - 日夜切换点击事件
    public void btnViewMode_click(View view)
    {
        if (!IsCanClick())
        {
            return;
        }

        // Any value other than "day" toggles to "day", so "day" becomes "night" and "night"
        // becomes "day". The static field is flipped first and then written to the single config
        // row, so the database matches it.
        MyApp.myViewMode = MyApp.myViewMode.equals("day") ? "night" : "day";
        //更新视图配置到数据库
        SQLiteDatabase db = new MyDB(this).getWritableDatabase();
        ContentValues cvConfig = new ContentValues();
        cvConfig.put("viewMode", MyApp.myViewMode);
        db.update(MyApp.myDBName, cvConfig, "_id=1", null);
        db.close();

        // The switch image follows the new value: "day" means night mode is off and shows the off
        // image, while any other value shows it on.
        if (MyApp.myViewMode.equals("day"))
        {
            new MyMsg().ShowMessage(this, "夜间模式已关闭", false);
            myViewModeBtn.setImageResource(R.drawable.wstx_icon_btn_off);
        }
        else
        {
            new MyMsg().ShowMessage(this, "夜间模式已开启", false);
            myViewModeBtn.setImageResource(R.drawable.wstx_icon_btn_on);
        }
    }

    //模式 - 无图浏览点击事件
    public void btnImageMode_click(View view)
    {
        if (!IsCanClick())
        {
            return;
        }

        // Same flip-and-save pattern as the view mode: "default" becomes "special", and anything
        // else becomes "default".
        MyApp.myImageMode = MyApp.myImageMode.equals("default") ? "special" : "default";
        //更新无图模式至数据库
        SQLiteDatabase db = new MyDB(this).getWritableDatabase();
        ContentValues cvConfig = new ContentValues();
        cvConfig.put("imageMode", MyApp.myImageMode);
        db.update(MyApp.myDBName, cvConfig, "_id=1", null);
        db.close();

        if (MyApp.myImageMode.equals("default"))
        {
            new MyMsg().ShowMessage(this, "无图模式已关闭", false);
            myImageModeBtn.setImageResource(R.drawable.wstx_icon_btn_off);
        }
        else
        {
            new MyMsg().ShowMessage(this, "无图模式已开启", false);
            myImageModeBtn.setImageResource(R.drawable.wstx_icon_btn_on);
        }
    }

    //模式 - 图片质量切换点击事件
    public void btnImageQuality_click(View view)
    {
        if (!IsCanClick())
        {
            return;
        }

        // Unlike the other two toggles, this switch shows on for the first value, "high". "high"
        // flips to "low", and anything else flips to "high".
        MyApp.myImageQuality = MyApp.myImageQuality.equals("high") ? "low" : "high";
        //更新图片质量配置到数据库
        SQLiteDatabase db = new MyDB(this).getWritableDatabase();
        ContentValues cvConfig = new ContentValues();
        cvConfig.put("imageQuality", MyApp.myImageQuality);
        db.update(MyApp.myDBName, cvConfig, "_id=1", null);
        db.close();

        if (MyApp.myImageQuality.equals("high"))
        {
            new MyMsg().ShowMessage(this, "图片质量已切换为高清", false);
            myImageQualityBtn.setImageResource(R.drawable.wstx_icon_btn_on);
        }
        else
        {
            new MyMsg().ShowMessage(this, "图片质量已切换为普通", false);
            myImageQualityBtn.setImageResource(R.drawable.wstx_icon_btn_off);
        }
    }

    //缓存 - 清除浏览缓存点击事件
    public void btnClearCaches_click(View view)
    {
        if (!IsCanClick())
        {
            return;
        }

        //清除本地缓存
        new MyApp().ClearCaches();
        new MyMsg().ShowMessage(this, "本地缓存已清除", false);
    }

    //检测 - 检查更新点击事件
    public void btnCheckUpgrade_click(View view)
    {
        if (!IsCanClick())
        {
            return;
        }

        // Showing the bar blocks further clicks through IsCanClick until FinishRequest hides it.
        // The "checkUpgrade" tag is what ClassHandler matches on the reply.
        myProgressBar.setVisibility(View.VISIBLE);
        new MyNetWork().SendRequest(this, myHandler, "checkUpgrade", "public", "CheckAppUpgrade", new JSONObject());
    }

    //分享 - 分享给朋友点击事件
    public void btnShareApp_click(View view)
    {
        if (!IsCanClick())
        {
            return;
        }

        //转到分享页面
        Bundle myBundle = new Bundle();
        myBundle.putString("title", "键鼠乐园");
        myBundle.putString("description", "键鼠乐园（www.peripheral-news.example, 原www.old-peripheral.example）是一家关于电脑外设产品的资讯站与论坛，建立于2008年。经过多年发展，键鼠乐园现已成长为专注于鼠标、键盘、耳机、硬件等电子类外设产品的综合性网站，被认为是国内最专业的电脑外设发烧友聚集地。");
        myBundle.putString("imgFilePath", "");
        myBundle.putString("webUrl", "http://www.peripheral-news.example/app");
        Intent intent = new Intent(this, MyShareActivity.class);
        intent.putExtras(myBundle);
        startActivity(intent);
        overridePendingTransition(R.anim.share_in_bottom, R.anim.share_out_bottom);
    }

    //更多 - 退出当前点击事件
    public void btnLogOut_click(View view)
    {
        if (!IsCanClick())
        {
            return;
        }

        // The actual logout runs only after the user confirms in this dialog.
        myLogoutADialog.show();
    }

    private void Init()
    {
        myHandler = new ClassHandler(this);
        //创建退出当前弹窗，并初始化事件
        myLogoutADialog = new android.app.AlertDialog.Builder(this).setTitle("退出")
                .setMessage("确定要退出当前账号么？")
                .setPositiveButton("确定", new android.content.DialogInterface.OnClickListener()
                {
                    public void onClick(android.content.DialogInterface dialog, int which)
                    {
                        Logout();
                    }
                })
                .setNegativeButton("取消", null).create(); //再创建一个取消按钮（点击空白处或按返回键也会消失）

        // The views are looked up here, so Init must follow setContentView in onCreate.
        myViewModeBtn = (ImageView) findViewById(R.id.app$config_viewmode_btn);
        myImageModeBtn = (ImageView) findViewById(R.id.app$config_imagemode_btn);
        myImageQualityBtn = (ImageView) findViewById(R.id.app$config_imagequality_btn);
        myVersionNameTxt = (TextView) findViewById(R.id.app$config_versionname_txt);
        myLogoutBtn = (Button) findViewById(R.id.app$config_logout_btn);
        myProgressBar = (ProgressBar) findViewById(R.id.app$config_progressbar);
        //根据当前配置显示各开关状态
        if (MyApp.myViewMode.equals("day"))
        {
            myViewModeBtn.setImageResource(R.drawable.wstx_icon_btn_off);
        }
        else
        {
            myViewModeBtn.setImageResource(R.drawable.wstx_icon_btn_on);
        }
        if (MyApp.myImageMode.equals("default"))
        {
            myImageModeBtn.setImageResource(R.drawable.wstx_icon_btn_off);
        }
        else
        {
            myImageModeBtn.setImageResource(R.drawable.wstx_icon_btn_on);
        }
        if (MyApp.myImageQuality.equals("high"))
        {
            myImageQualityBtn.setImageResource(R.drawable.wstx_icon_btn_on);
        }
        else
        {
            myImageQualityBtn.setImageResource(R.drawable.wstx_icon_btn_off);
        }
        myVersionNameTxt.setText(MyApp.myVersionName);

        //若已登录，显示退出当前按钮
        if (MyUser.isLogined)
        {
            // The logout button is made visible only when logged in; otherwise it keeps whatever
            // visibility the layout gives it.
            myLogoutBtn.setVisibility(View.VISIBLE);
        }
    }

    private void CheckUpgradeSuccess(JSONObject jsonData)
    {
        // Hands the raw reply JSON to MyApp.CheckUpgrade with the "appConfig" tag. It then passes
        // an empty message, so FinishRequest only hides the progress bar.
        new MyApp().CheckUpgrade(this, "appConfig", jsonData.toString());
        FinishRequest("");
    }
    private void Logout()
    {
        // Blanks every cached user field and clears both login flags before calling DeleteDB, so
        // any later read of MyUser finds no session.
        MyUser.myUserSSO = "";
        MyUser.myUserStoreSession = "";
        MyUser.myUserName = "";
        MyUser.myUserSex = "";
        MyUser.myUserPhone = "";
        MyUser.myUserEmail = "";
        MyUser.myUserAvatarUrl = "";
        MyUser.myUserStoreLevel = "";
        MyUser.myUserBBSLevel = "";
        MyUser.myUserLoginDate = "";
        MyUser.alreadySignIn = false;
        MyUser.isLogined = false;
        new com.talrilia.user.MyUser().DeleteDB(this);
        new MyMsg().ShowMessage(this, "退出成功", false);

        // Result code 200 with type "logout" lets the activity that started this screen learn,
        // through its result callback, that the account was signed out.
        Intent intent = new Intent();
        intent.putExtra("type", "logout");
        setResult(200, intent);
        finish();
    }

    /**
     * Gate for every button handler: returns false while the progress bar shows a pending request,
     * or when MyValidate reports that the click came too soon after the previous one.
     */
    private boolean IsCanClick()
    {
        //页面处于加载状态中不允许点击
        if (myProgressBar.getVisibility() == View.VISIBLE)
        {
            return false;
        }

        //验证快速点击，不允许点击
        if (!new MyValidate().IsCanShortClick())
        {
            return false;
        }

        return true;
    }
    private void FinishRequest(String message)
    {
        // An empty message means there is nothing to report, so no toast is shown.
        if (!(message).equals(""))
        {
            new MyMsg().ShowMessage(this, message, false);
        }
        if (myProgressBar.getVisibility() == View.VISIBLE)
        {
            myProgressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Static and holding a WeakReference, so queued messages do not keep a finished activity
     * alive; replies that arrive after the activity is collected are dropped.
     */
    private static class ClassHandler extends Handler
    {
        WeakReference<AppConfigActivity> currentActivity;
        ClassHandler(AppConfigActivity activity)
        {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message)
        {
            AppConfigActivity activity = currentActivity.get();
            if (activity == null)
            {
                return;
            }
            // Each reply carries "type", the tag given to SendRequest, and "msg", which is
            // "success" or an error text. Only the "checkUpgrade" type is handled here.
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");
            if (type.equals("checkUpgrade"))
            {
                if (msg.equals("success"))
                {
                    // On success, the "extra" entry is a SerializableMap whose "result" key holds
                    // the reply as a JSONObject.
                    SerializableMap sMap = (SerializableMap) message.getData().get("extra");
                    JSONObject jsonData = (JSONObject) sMap.GetMap().get("result");
                    activity.CheckUpgradeSuccess(jsonData);
                }
                else
                {
                    // Error texts arrive prefixed with "err：" (full-width colon). The prefix is
                    // stripped before the text is shown, and FinishRequest also hides the progress
                    // bar.
                    activity.FinishRequest(msg.replace("err：", ""));
                }
            }
        }
    }
}
