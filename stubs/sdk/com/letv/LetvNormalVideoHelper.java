// Stand-in for the LeCloud player SDK's LetvNormalVideoHelper (com.letv), which no registry serves. The LeCloud player
// and its video service are not rebuilt: the helper hands the video's ids to the skin view, which shows them and
// whether the screen's lifecycle has it playing, paused or released.
package com.letv;

import android.app.Activity;
import android.os.Bundle;

import com.letv.skin.v4.V4PlaySkin;

public class LetvNormalVideoHelper {

    private V4PlaySkin mySkin;

    public void init(Activity activity, Bundle params, V4PlaySkin skin) {
        mySkin = skin;
        mySkin.ShowVideo(params.getString(LetvParamsUtils.NAME), params.getString(LetvParamsUtils.UU),
                params.getString(LetvParamsUtils.VU));
    }

    public void onResume() {
        mySkin.ShowState("播放中");
    }

    public void onPause() {
        mySkin.ShowState("已暂停");
    }

    public void onDestroy() {
        mySkin.ShowState("已停止");
    }
}
