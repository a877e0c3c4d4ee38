/*
 * Plays an on-demand video through the Letv player helper, shown inside the V4PlaySkin view from
 * the layout. Init builds the player parameters from the intent's "uu" and "vu" extras and binds
 * the helper to the skin. The resume, pause and destroy callbacks are forwarded to the helper once
 * it exists.
 */
package com.talrilia.mobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.letv.LetvNormalVideoHelper;
import com.letv.LetvParamsUtils;
import com.letv.skin.v4.V4PlaySkin;

/**
 * @module ：乐视云播放器
 */
public class MyVideoActivity extends AppCompatActivity {

    private Bundle myLetvBundle;
    private V4PlaySkin myPlaySkin;
    private LetvNormalVideoHelper myVideoHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_video);
        Init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_video, menu);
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
        // The helper is created only in Init, so these null checks skip forwarding whenever it was
        // never built.
        if (myVideoHelper != null)
        	myVideoHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (myVideoHelper != null)
        	myVideoHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myVideoHelper != null)
        	myVideoHelper.onDestroy();
    }

    //初始化
    private void Init() {
        Bundle bundle = getIntent().getExtras();
        // The two empty strings leave those setVodParams arguments blank; the intent must carry
        // extras, or this call throws.
        myLetvBundle = LetvParamsUtils.setVodParams(bundle.getString("uu"), bundle.getString("vu"), "", "", "外设天下");
        myPlaySkin = (V4PlaySkin) findViewById(R.id.my$video_playskin);
        myVideoHelper = new LetvNormalVideoHelper();
        myVideoHelper.init(this, myLetvBundle, myPlaySkin);
    }
}
