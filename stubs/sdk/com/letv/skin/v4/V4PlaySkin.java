// Stand-in for the LeCloud player SDK's V4PlaySkin (com.letv.skin.v4), which no registry serves. The player is not
// rebuilt: in place of playback this plain view, which the layout holds, shows the ids of the video it was given and
// the player's state.
package com.letv.skin.v4;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class V4PlaySkin extends TextView {

    private String myVideoText = "";

    public V4PlaySkin(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void ShowVideo(String name, String uu, String vu) {
        myVideoText = name + "\nuu: " + uu + "\nvu: " + vu;
        setText(myVideoText);
    }

    public void ShowState(String state) {
        setText(myVideoText + "\n" + state);
    }
}
