/*
 * Shows a recommendation image for a three-second countdown and then opens NewsHomeActivity,
 * passing on the "newAppData" extra. Init reads the extras and, if the image is already on disk,
 * shows it and starts a background timer; otherwise it opens the news home screen at once. The
 * timer thread posts a "timer" message each second, and ClassHandler turns each one into
 * UpdateTimerTxt on the main thread, which opens news home once the count hits zero. The lifecycle
 * callbacks and the thread share isNeedPauseTimer and isNeedDestoryTimer to stop counting while
 * hidden and to end the loop.
 */
package com.talrilia.mobile;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

public class AppRecommendActivity extends AppCompatActivity {
    private Map<String, Object> myRecommendDataMap;
    /**
     * Seconds left on the countdown, lowered only by the timer thread.
     */
    private int myTimerNum = 3;
    private Handler myHandler;
    private TextView myTimerTxt;
    private ImageView myRecommendImg;
    private String myNewAppData;
    private Thread threadTimer;
    private boolean isNeedPauseTimer;
    private boolean isNeedDestoryTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_recommend);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_recommend, menu);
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
        isNeedPauseTimer = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isNeedPauseTimer = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isNeedDestoryTimer = true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() == 0) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The first back press is consumed, so the user can't leave this screen with the
                // back key; repeated key events go to the default handling.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private static class ClassHandler extends Handler {
        WeakReference<AppRecommendActivity> currentActivity;

        ClassHandler(AppRecommendActivity thisActivity) {
            currentActivity = new WeakReference<AppRecommendActivity>(thisActivity);
        }

        public void handleMessage(Message msg) {
            if (currentActivity.get() == null) return;
            if (msg.getData().getString("type").equals("timer")) {
                currentActivity.get().UpdateTimerTxt();
            }
        }

    }

    private void Init() {
        myHandler = new ClassHandler(AppRecommendActivity.this);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        myNewAppData = bundle.getString("newAppData");
        SerializableMap nSMap = (SerializableMap) bundle.getSerializable("sRecommendDataMap");
        myRecommendDataMap = nSMap.GetMap();

        myRecommendImg = (ImageView) findViewById(R.id.app$recommend_recommend_img);
        myTimerTxt = (TextView) findViewById(R.id.app$recommend_timer_txt);
        MyApplication myApplication = new MyApplication();
        // Only an image already saved at the file ImageFile gives for "imgUrl" is shown; nothing
        // is downloaded here.
        File localRecommendImg = myApplication.ImageFile(myRecommendDataMap.get("imgUrl").toString());
        if (localRecommendImg.exists()) {
            myRecommendImg.setImageBitmap(BitmapFactory.decodeFile(localRecommendImg.getAbsolutePath()));
            final String webUrl = myRecommendDataMap.get("webUrl").toString();
            // An empty "webUrl" leaves the image with no click action.
            if (!webUrl.equals("")) {
                myRecommendImg.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (new MyValidate().IsCanShortClick()) {
                                    Bundle nExtras = new Bundle();
                                    nExtras.putString("title", "推荐");
                                    nExtras.putString("webUrl", webUrl);
                                    Intent intent = new Intent(AppRecommendActivity.this, MyBrowserActivity.class);
                                    intent.putExtras(nExtras);
                                    startActivity(intent);
                                }
                            }
                        }
                );
            }
            // Shows "3" before the first tick, which comes about a second later.
            UpdateTimerTxt();
            StartTimer();
        } else {
            GoToNewsHome();
        }
    }

    private void StartTimer() {
        threadTimer = new Thread(new Runnable() {
            @Override
            public void run() {
                // When the destroy flag is set the thread interrupts itself, which ends this loop.
                while (!threadTimer.isInterrupted()) {
                    if (isNeedDestoryTimer) {
                        threadTimer.interrupt();
                    } else {
                        SleepTimer();
                    }
                }
            }
        });
        // 开始线程
        threadTimer.start();
    }

    private void SleepTimer() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Paused seconds still sleep but don't count, so the countdown picks up within a second of
        // onResume.
        if (!isNeedPauseTimer && !isNeedDestoryTimer) {
            myTimerNum--;
            // Setting the destroy flag at zero stops the thread after this last message; the
            // counts run 3, 2, 1, 0, and the 0 message opens news home.
            if (myTimerNum == 0) {
                isNeedDestoryTimer = true;
            }
            new MyMsg().SendMessage(myHandler, "timer", "update", null);
        }
    }

    private void UpdateTimerTxt() {
        myTimerTxt.setText("剩余 " + myTimerNum + " 秒");
        if (myTimerNum == 0) {
            GoToNewsHome();
        }
    }

    private void GoToNewsHome() {
        Intent intent = new Intent(AppRecommendActivity.this, NewsHomeActivity.class);
        intent.putExtra("newAppData", myNewAppData);
        // Finishing first takes this screen off the back stack, so back from news home does not
        // return here.
        finish();
        startActivity(intent);
    }

}
