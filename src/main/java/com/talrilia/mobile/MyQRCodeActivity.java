/*
 * Runs a camera barcode scan screen built on the zxing camera and decoding classes. The camera
 * opens once the preview surface exists, and a CaptureActivityHandler drives decoding.
 * HandleResult then beeps, vibrates, shows the decoded text and closes the screen. onResume either
 * opens the camera on an existing surface or waits for surfaceCreated, while onPause stops the
 * capture handler, closes the camera driver and releases the beep player. The capture handler and
 * viewfinder view are public static fields shared beyond the instance.
 */
package com.talrilia.mobile;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.decoding.CaptureActivityHandler;
import com.google.zxing.decoding.InactivityTimer;
import com.talrilia.functions.MyMsg;
import com.talrilia.qrcode.MyQRCodeView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class MyQRCodeActivity extends AppCompatActivity implements SurfaceHolder.Callback
{//==========MyQRCodeActivity==========

    //初始化二维码ImageHandler
    public static CaptureActivityHandler myCAHandler;

    //二维码取景框视图
    public static MyQRCodeView myView;

    //surfaceview
    private SurfaceView mySurfaceView;

    /**
     * Holds a classHandler bound weakly to this activity.
     */
    private Handler myHandler;

    //检测时间
    private InactivityTimer myTimer;

    //放入编码类型的类表里
    private Vector<BarcodeFormat> decodeFormats=null;
    //字符集
    private String characterSet=null;

    //是否播放提示音
    private boolean playBeep=true;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. onResume checks it to decide whether
     * to open the camera now or wait for the surface callback.
     */
    private boolean hasSurface=false;
    /**
     * Rebuilt in every onResume and released in onPause. It is null when the sound asset fails to
     * load.
     */
    private MediaPlayer myPlayer;
    //是否需要手机震动
    private boolean hasVibrate=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qrcode);
        this.Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {//菜单创建
        getMenuInflater().inflate(R.menu.my_qrcode, menu);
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
    protected void onResume()
    {
        super.onResume();
        SurfaceHolder surfaceHolder=mySurfaceView.getHolder();
        if (this.hasSurface)
        {
            this.InitCamera(surfaceHolder);
        }
        else
        {
            // The callback stays registered, so a later surfaceCreated opens the camera.
            surfaceHolder.addCallback(this); // 设置回调
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // 非正常铃声模式时不播放提示音
        AudioManager audioService=(AudioManager)getSystemService(AUDIO_SERVICE);
        // playBeep is only ever set to false, here. Once the ringer is silent or on vibrate at any
        // resume, the beep stays off for this activity instance.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
        {
            this.playBeep=false;
        }
        this.InitBeepSound();
        this.hasVibrate=true;

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (myCAHandler != null)
        {
            // Decoding is stopped before the camera driver closes. Setting the field to null makes
            // InitCamera create a fresh handler on the next resume.
            myCAHandler.quitSynchronously();
            myCAHandler=null;
        }
        CameraManager.get().closeDriver();
        if (this.myPlayer != null)
        {
            this.myPlayer.release();
            this.myPlayer=null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        this.myTimer.shutdown();
        // The static view is cleared only while it still refers to this activity's view, so a
        // newer instance that already replaced it is left alone.
        if (myView != null && myView == findViewById(R.id.my$qrcode_view))
        {
            myView=null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Ignores repeated surface callbacks so the camera is opened only once per surface.
        if (!this.hasSurface)
        {
            this.hasSurface=true;
            this.InitCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        this.hasSurface=false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    //==========组件事件==========

    public void btnGoBack_click(View v)
    {//点击返回按钮
        this.finish();
    }

    //==========Functions==========

    public void Init()
    {//初始化
        this.myHandler=new classHandler(this);
        CameraManager.init(this);
        mySurfaceView=(SurfaceView)findViewById(R.id.my$qrcode_surfaceview);
        myView=(MyQRCodeView)findViewById(R.id.my$qrcode_view);
        this.myTimer=new InactivityTimer(this);
    }

    private void InitCamera(SurfaceHolder surfaceHolder)
    {
        try
        {
            CameraManager.get().openDriver(surfaceHolder);
        }
        catch (IOException ioe)
        {
            new MyMsg().ShowMessage(MyQRCodeActivity.this, "相机打开失败",true);
            return;
        }
        catch (RuntimeException e)
        {
            new MyMsg().ShowMessage(MyQRCodeActivity.this, "相机打开失败",true);
            return;
        }
        // Reached only after the camera opened. A failed open shows a message and creates no
        // capture handler.
        if (myCAHandler == null)
        {
            myCAHandler=new CaptureActivityHandler(this,decodeFormats,characterSet);
        }
    }

    private void InitBeepSound()
    {
        // Volume keys are bound to the music stream only when a beep will play and no player
        // exists yet. A new player is then built in either case.
        if (playBeep && myPlayer == null)
        {// 设置音量控制对声音
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        this.myPlayer=new MediaPlayer();
        this.myPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.myPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                // Rewinds after each play so the next start plays from the beginning.
                myPlayer.seekTo(0);
            }
        });

        try
        {
            AssetFileDescriptor assFile=getAssets().openFd("sounds/qrcode_beep.ogg");
            this.myPlayer.setDataSource(assFile.getFileDescriptor(), assFile.getStartOffset(), assFile.getLength());
            assFile.close();
            // The beep plays at a tenth of full volume on both channels. An IOException leaves
            // myPlayer null, which PlayBeepSoundAndVibrate checks.
            myPlayer.setVolume(0.1f, 0.1f);
            myPlayer.prepare();
        }
        catch (IOException e)
        {
            this.myPlayer=null;
        }
    }

    // 处理扫描结果
    public void HandleResult(Result result, Bitmap barcode)
    {
        //重设计时器
        myTimer.onActivity();
        //播放声音和震动
        this.PlayBeepSoundAndVibrate();
        // An empty decoded text shows a fixed notice instead; either way the screen finishes after
        // the message.
        if (result.getText().equals(""))
        {//无结果
            new MyMsg().ShowMessage(MyQRCodeActivity.this, "the result is empty",true);
        }
        else
        {
            new MyMsg().ShowMessage(MyQRCodeActivity.this, result.getText(),true);
        }

        this.finish();
    }

    private void PlayBeepSoundAndVibrate()
    {
        if (this.playBeep && this.myPlayer != null)
        {
            myPlayer.start();
        }
        if (this.hasVibrate)
        {
            Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
            // Vibrates for 200 milliseconds.
            vibrator.vibrate(200L);
        }
    }

    public void DrawViewFinder()
    {
        // Delegates to the static viewfinder view, which is null after onDestroy clears it.
        myView.DrawViewFinder();
    }

    //==========Classes==========

    private static class classHandler extends Handler
    {//自定义Handler

        WeakReference<MyQRCodeActivity> currentActivity;//为当前页面创建弱引用，防止内存溢出

        classHandler(MyQRCodeActivity activity)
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
            if(type.equals("success"))
            {//成功

            }
            else if(type.equals("err"))
            {//失败

            }
            // Whatever the type, the activity is finished at the end.
            currentActivity.get().finish();
        }
    }
}
