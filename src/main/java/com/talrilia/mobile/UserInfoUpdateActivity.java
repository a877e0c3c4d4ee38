/*
 * Lets the user edit their display name and choose one of three sex values, starting from the
 * static MyUser fields. UpdateSex keeps mySex and the three check images in step. btnSave_click
 * validates the name and sends both values through MyNetWork, showing the progress bar, which also
 * blocks further clicks. ClassHandler routes the updateInfo reply to UpdateSuccess, which copies
 * the server's values into MyUser, persists them and closes the screen, or to FinishRequest with
 * the error text.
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
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUser;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoUpdateActivity extends AppCompatActivity {

    private Handler myHandler;

    private EditText myNameETxt;
    private ImageView mySexManImg,mySexWomanImg,mySexSecretImg;
    private ProgressBar myProgressBar;

    /**
     * Starts empty, so the first UpdateSex call from Init differs from it unless the stored sex is
     * also empty, and the check marks get drawn.
     */
    private String mySex="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_update);
        Init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_info_update, menu);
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

    public void btnGoBack_click(View view){
        finish();
    }

    public void btnSexMan_click(View view){
        UpdateSex("男");
    }

    public void btnSexWoman_click(View view){
        UpdateSex("女");
    }

    public void btnSexSecret_click(View view){
        UpdateSex("保密");
    }

    public void btnSave_click(View view){
        new MyFunctions().HideSoftKeyboard(this, this.myNameETxt);

        if(!IsCanClick())
            return;

        String nName=this.myNameETxt.getText().toString();
        String nSex=this.mySex;
        // When nothing changed, the screen closes without sending a request.
        if(nName.equals(MyUser.myUserName)&&nSex.equals(MyUser.myUserSex))
            finish();
        else if(new MyValidate().IsUserNameRight(this, nName)){
            this.myProgressBar.setVisibility(View.VISIBLE);
            try {
                JSONObject requestData=new JSONObject();
                requestData.put("userName", nName);
                requestData.put("userSex", nSex);
                // The reply arrives at ClassHandler with type updateInfo.
                new MyNetWork().SendRequest(this, this.myHandler,"updateInfo","user","ChangeUserInfo", requestData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void Init(){
        this.myHandler =new ClassHandler(this);

        this.myNameETxt=(EditText)findViewById(R.id.user$info$update_name);
        this.myNameETxt.setText(MyUser.myUserName);
        this.mySexManImg=(ImageView)findViewById(R.id.user$info$update_sex_man_img);
        this.mySexWomanImg=(ImageView)findViewById(R.id.user$info$update_sex_woman_img);
        this.mySexSecretImg=(ImageView)findViewById(R.id.user$info$update_sex_secret_img);
        this.myProgressBar=(ProgressBar)findViewById(R.id.user$info$update_progressbar);

        UpdateSex(MyUser.myUserSex);
    }

    private void UpdateSex(String sex){
        new MyFunctions().HideSoftKeyboard(this, this.myNameETxt);
        if(!IsCanClick())
            return;

        // Choosing the current value again does nothing. Otherwise all three images are reset and
        // one is checked; any value other than the two named ones checks the third image, so an
        // unexpected stored value shows as that option.
        if(!this.mySex.equals(sex)){
            this.mySex=sex;
            this.mySexManImg.setImageResource(R.drawable.wstx_icon_unchecked);
            this.mySexWomanImg.setImageResource(R.drawable.wstx_icon_unchecked);
            this.mySexSecretImg.setImageResource(R.drawable.wstx_icon_unchecked);
            if(sex.equals("男"))
                this.mySexManImg.setImageResource(R.drawable.wstx_icon_checked);
            else if(sex.equals("女"))
                this.mySexWomanImg.setImageResource(R.drawable.wstx_icon_checked);
            else
                this.mySexSecretImg.setImageResource(R.drawable.wstx_icon_checked);
        }
    }

    /**
     * Takes the name and sex from the reply rather than from the sent values, so MyUser and the
     * database keep the server's form. The home screen reads MyUser again when it resumes.
     */
    private void UpdateSuccess(JSONObject result){
        try {
            MyUser.myUserName=result.getString("userName");
            MyUser.myUserSex=result.getString("userSex");
            new MyUser().WriteDataToDB(this);

            FinishRequest("个人资料修改成功");
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Refuses input while a save is in progress; otherwise MyValidate.IsCanShortClick decides.
     */
    private boolean IsCanClick()
    {

        return this.myProgressBar.getVisibility()==View.VISIBLE ? false:new MyValidate().IsCanShortClick();
    }

    private void FinishRequest(String postMsg)
    {
        if(!postMsg.equals(""))
            new MyMsg().ShowMessage(this, postMsg, false);
        if(this.myProgressBar.getVisibility()==View.VISIBLE)
            this.myProgressBar.setVisibility(View.GONE);
    }

    /**
     * Holds the activity weakly, so a pending reply cannot keep a closed screen in memory. Any
     * non-success status hides the progress bar and shows its text with the err prefix removed.
     */
    private static class ClassHandler extends Handler
    {
        WeakReference<UserInfoUpdateActivity> currentActivity;

        ClassHandler(UserInfoUpdateActivity currentActivity)
        {
            this.currentActivity=new WeakReference<UserInfoUpdateActivity>(currentActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            UserInfoUpdateActivity activity=this.currentActivity.get();
            if(activity==null)
                return;
            String type=msg.getData().getString("type");
            String status=msg.getData().getString("msg");
            if(type.equals("updateInfo")){
                if(status.equals("success"))
                    activity.UpdateSuccess((JSONObject)((SerializableMap)msg.getData().get("extra")).GetMap().get("result"));
                else
                    activity.FinishRequest(status.replace("err：", ""));
            }
        }
    }
}
