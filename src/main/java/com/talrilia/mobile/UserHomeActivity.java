/*
 * Shows the user's home screen: a login button or the avatar and name held in the static MyUser
 * fields, a message-center icon, and entries that open other screens. Clicks go through
 * IsCanClick, which refuses while the progress bar is visible, so the bar also acts as a busy flag
 * during an avatar upload. The avatar dialog sets a timestamped file path and launches the camera
 * (request 1) or a picker (request 2). onActivityResult passes that result to UploadAvatar, which
 * sends Base64 image data through MyNetWork. Replies come back as messages to ClassHandler, which
 * routes them by type to UploadAvatarSuccess or GetAppMsgCenterDataSuccess.
 */
package com.talrilia.mobile;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyAppMsg;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyBitmap;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUser;
import com.talrilia.widgets.MyNavigationBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UserHomeActivity extends AppCompatActivity {

    private Handler myHandler;
    /**
     * Built once in Init with the two source entries; each btnUserAvatar_click reuses it through
     * show().
     */
    private AlertDialog.Builder myAvatarBuilder;

    private MyNavigationBar myClassNavigationBar;

    private ImageView myLoginBtn,myMsgCenterBtn;
    private LinearLayout myUserInfoLayout;
    private ImageView myUserAvatarImg;
    private TextView myUserNameTxt;
    private ProgressBar myProgressBar;

    /**
     * Pixel value of 80dp, computed in Init and passed to every LoadImage call for the avatar.
     */
    private int myAvatarImgRadian;
    /**
     * Target file for the next avatar, set each time a source is chosen in the dialog.
     * onActivityResult and UploadAvatar both read it, so it must be set before request 1 or 2
     * returns.
     */
    private String myAvatarFilePath;
    /**
     * Dialog entries; the click handler compares the chosen entry with the first string to launch
     * the camera, and any other entry opens the picker.
     */
    private String[] myAvatarTypes=new String[]{"相机","相册"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_home);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_home, menu);
        // Returning false keeps the inflated menu from being displayed.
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
    protected void onResume() {
        super.onResume();
        // The name and the new-message flag are static and can be changed by other screens while
        // this one is paused, so they are re-read on every resume.
        if (myUserNameTxt!=null && !myUserNameTxt.getText().toString().equals(MyUser.myUserName))
            myUserNameTxt.setText(MyUser.myUserName);
        if(!MyAppMsg.hasNewMsg)
            myMsgCenterBtn.setImageResource(R.drawable.user_home_msgcenter_default);
        else
            myMsgCenterBtn.setImageResource(R.drawable.user_home_msgcenter_special);
        // Asks for fresh message-center data; the reply arrives at ClassHandler as type
        // getAppMsgCenterData and may switch the icon again.
        new MyAppMsg().GetMsgCenterData(this,myHandler);

        if (myClassNavigationBar!=null)
            myClassNavigationBar.BtnClick("user");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the image loader's memory cache whenever the screen leaves the foreground.
        new MyApplication().ClearImageLoaderMemoryCache();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the camera, and success is judged by whether the capture file now exists
        // rather than by resultCode. Request 2 is the picker, whose chosen image URI is in data.
        // Any other request (0, from login or settings) is handled only when resultCode is 200; a
        // type extra of logout hides the user info and any other value shows it.
        if(requestCode==1 && new MyFunctions().IsFileExists(this.myAvatarFilePath))
            UploadAvatar("camera", null);
        else if(requestCode==2 && data!=null)
            UploadAvatar("album", data.getData());
        else if (resultCode==200){
            if(!data.getStringExtra("type").equals("logout"))
                ShowUserInfoLayout();
            else
                HideUserInfoLayout();
        }
    }

    public void btnLogin_click(View view){
        if(IsCanClick()) {
            Intent intent=new Intent(this,UserLoginActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    public void btnUserAvatar_click(View view){
        if(IsCanClick())
            this.myAvatarBuilder.show();
    }

    public void btnMyCollects_click(View view){
        if(IsCanClick()){
            Intent intent=new Intent(this,UserCollectsActivity.class);
            startActivity(intent);
        }

    }

    public void btnSignIn_click(View view){
        if(IsCanClick()) {
            Intent intent=new Intent(this,UserFeverCurrenciesActivity.class);
            startActivity(intent);
        }
    }

    public void btnSet_click(View view){
        if(IsCanClick()) {
            Intent intent=new Intent(this,AppConfigActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    public void btnMsgCenter_click(View view){
        if(IsCanClick()) {
            // Clears the notification posted under the app's default id before opening the message
            // center.
            NotificationManager notifcationManager=(NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            notifcationManager.cancel(MyApp.myDefaultNotifcationId);
            Intent intent=new Intent(this, AppMsgCenterActivity.class);
            startActivity(intent);
        }
    }

    public void btnCenter_click(View view){
        if(IsCanClick()) {
            // Needs a signed-in user; otherwise login is opened with request 0, so its result
            // refreshes this screen through onActivityResult.
            if(!MyUser.isLogined) {
                Intent intent = new Intent(this, UserLoginActivity.class);
                startActivityForResult(intent, 0);
            }
            else{
                Intent intent = new Intent(this, UserCenterActivity.class);
                startActivity(intent);
            }
        }
    }

    public void btnFeedBack_click(View view){
        if(IsCanClick()) {
            if(!MyUser.isLogined){
                Intent intent = new Intent(this, UserLoginActivity.class);
                startActivityForResult(intent, 0);
            }
            else{
                Intent intent=new Intent(this,UserFeedBackActivity.class);
                startActivity(intent);
            }
        }
    }

    public void btnHelp_click(View view){
        if(IsCanClick()) {
        }
    }

    public void btnAboutUs_click(View view){
        if(IsCanClick()) {
            Intent intent=new Intent(this,UserAboutUsActivity.class);
            startActivity(intent);
        }
    }

    private void Init(){
        this.myHandler =new ClassHandler(this);
        this.myAvatarBuilder=new AlertDialog.Builder(this);
        this.myAvatarBuilder.setTitle("选择头像来源");
        this.myAvatarBuilder.setItems(myAvatarTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each choice makes a new file name from a millisecond-precision timestamp. The
                // path is set for both sources because UploadAvatar also saves a picked image to
                // it.
                myAvatarFilePath=MyApp.mySDCardImgCacheFolderPath+"/"+new MyFunctions().DateTimeNow("yyyyMMddHHmmssSSS")+".jpeg";
                if(myAvatarTypes[which].equals("相机")){
                    Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With EXTRA_OUTPUT the camera writes the full image to this file instead of
                    // returning it in data, which is why onActivityResult checks the file.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(myAvatarFilePath)));
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    startActivityForResult(intent, 1);
                }
                else{
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, 2);
                }
            }
        });
        this.myAvatarBuilder.create();
        this.myClassNavigationBar=new MyNavigationBar(this,"user" );
        this.myAvatarImgRadian=new MyApp().DPConvertToPX(this, 80);

        this.myLoginBtn=(ImageView)findViewById(R.id.user$home_login_btn);
        this.myUserInfoLayout=(LinearLayout)findViewById(R.id.user$home_info_layout);
        this.myUserAvatarImg=(ImageView)findViewById(R.id.user$home_useravatar_img);
        this.myUserNameTxt=(TextView)findViewById(R.id.user$home_username_txt);
        this.myMsgCenterBtn=(ImageView)findViewById(R.id.user$home_msgcenter_btn);
        this.myProgressBar=(ProgressBar)findViewById(R.id.user$home_progressbar);

        // The initial layout follows the static login flag: the login button when signed out, the
        // avatar and name when signed in.
        if(!MyUser.isLogined)
            this.myLoginBtn.setVisibility(View.VISIBLE);
        else
            ShowUserInfoLayout();
    }

    private void ShowUserInfoLayout(){
        // An empty avatar URL falls back to the bundled default avatar drawable.
        if(!MyUser.myUserAvatarUrl.equals(""))
            new MyApplication().LoadImage(this.myUserAvatarImg,MyUser.myUserAvatarUrl,this.myAvatarImgRadian,"small",null);
        else
            new MyApplication().LoadImage(this.myUserAvatarImg,R.drawable.wstx_icon_avatar,this.myAvatarImgRadian,null);
        this.myUserNameTxt.setText(MyUser.myUserName);

        if(this.myLoginBtn.getVisibility()==View.VISIBLE)
            this.myLoginBtn.setVisibility(View.GONE);
        this.myUserInfoLayout.setVisibility(View.VISIBLE);
    }

    private void HideUserInfoLayout(){
        // Clears the avatar and name so the previous user's data is not left on screen after
        // logout.
        this.myUserAvatarImg.setImageBitmap(null);
        this.myUserNameTxt.setText("");

        this.myLoginBtn.setVisibility(View.VISIBLE);
        if(this.myUserInfoLayout.getVisibility()==View.VISIBLE)
            this.myUserInfoLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the progress bar first, which blocks other clicks through IsCanClick until
     * FinishRequest hides it. Both sources are compressed by MyBitmap; for the picker the URI is
     * first resolved to a file path by MediaImgPath. Any exception becomes an uploadAvatar message
     * whose text starts with the err prefix, so the handler hides the bar and shows the error.
     */
    private void UploadAvatar(String avatarType,Uri uri){
        this.myProgressBar.setVisibility(View.VISIBLE);
        try {
            Bitmap bitmap;
            if(avatarType.equals("camera"))
                bitmap = new MyBitmap().CompressedBitmap(this.myAvatarFilePath);
            else
                bitmap = new MyBitmap().CompressedBitmap(new MyApp().MediaImgPath(this,uri));

            new MyFunctions().SaveFile(new File(this.myAvatarFilePath), bitmap, false);

            new MyMsg().ShowMessage(this, "头像上传中...",false);

            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            // PNG ignores the quality value of 100; the resulting bytes are then Base64-encoded
            // for the request.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            try {
                JSONObject requestData=new JSONObject();
                // Base64 text can contain '+', which URL decoding reads as a space, so each one is
                // sent as %2B.
                requestData.put("userNewAvatar", Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT).toString().replace("+","%2B"));
                new MyNetWork().SendRequest(this,this.myHandler,"uploadAvatar","user","ChangeUserAvatar",requestData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The encoded bytes are already in baos, so the bitmap's pixel memory can be released
            // before the reply arrives.
            bitmap.recycle();
            System.gc();
        } catch (Exception e) {
            new MyMsg().SendMessage(this.myHandler, "uploadAvatar", "err："+e.toString(), null);
        }
    }

    /**
     * Stores the new URL from the reply in MyUser and persists it. It then hides the progress bar
     * with a message and reloads the avatar from that URL.
     */
    private void UploadAvatarSuccess(JSONObject result){
        try {
            MyUser.myUserAvatarUrl=result.getString("userAvatarUrl");
            new MyUser().WriteDataToDB(this);
            FinishRequest("头像上传成功");
            new MyApplication().LoadImage(this.myUserAvatarImg,MyUser.myUserAvatarUrl,this.myAvatarImgRadian,"small",null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the highlighted icon and posts a notification only when new messages exist;
     * onResume restores the default icon.
     */
    private void GetAppMsgCenterDataSuccess(JSONObject result){
        new MyAppMsg().UpdateMsgCenterData(this,result);
        if(MyAppMsg.hasNewMsg){
            this.myMsgCenterBtn.setImageResource(R.drawable.user_home_msgcenter_special);
            new MyAppMsg().SendNotification(this);
        }
    }

    /**
     * Refuses clicks while the progress bar shows an upload in progress; otherwise the answer
     * comes from MyValidate.IsCanShortClick.
     */
    private boolean IsCanClick()
    {

        return this.myProgressBar.getVisibility()==View.VISIBLE ? false:new MyValidate().IsCanShortClick();
    }

    /**
     * An empty message only hides the bar; the upload error path passes the exception text with
     * its err prefix removed.
     */
    private void FinishRequest(String postMsg)
    {
        if(!postMsg.equals(""))
            new MyMsg().ShowMessage(this, postMsg, false);
        if(this.myProgressBar.getVisibility()==View.VISIBLE)
            this.myProgressBar.setVisibility(View.GONE);
    }

    /**
     * Holds the activity through a WeakReference, so queued network replies do not keep a
     * destroyed activity in memory; replies that arrive after that are dropped. Each message's
     * Bundle carries type and msg, and on success a SerializableMap under extra whose result entry
     * is the reply JSON.
     */
    private static class ClassHandler extends Handler
    {
        WeakReference<UserHomeActivity> currentActivity;

        ClassHandler(UserHomeActivity currentActivity)
        {
            this.currentActivity=new WeakReference<UserHomeActivity>(currentActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            UserHomeActivity activity=this.currentActivity.get();
            if(activity==null)
                return;
            String type=msg.getData().getString("type");
            String status=msg.getData().getString("msg");
            if(type.equals("uploadAvatar"))
            {
                // A success status carries the reply JSON. An error status such as "err：..." has
                // its prefix, which uses a full-width colon, stripped before FinishRequest shows
                // it and hides the bar.
                if(status.equals("success"))
                    activity.UploadAvatarSuccess((JSONObject)((SerializableMap)msg.getData().get("extra")).GetMap().get("result"));
                else if(status.contains("err"))
                    activity.FinishRequest(status.replace("err：", ""));
            }
            else if(type.equals("getAppMsgCenterData")){
                // Failed message-center requests are ignored, so the icon stays as onResume set
                // it.
                if(status.equals("success"))
                    activity.GetAppMsgCenterDataSuccess((JSONObject)((SerializableMap)msg.getData().get("extra")).GetMap().get("result"));
            }
        }
    }
}
