// Stand-in for the zxing Android sample's InactivityTimer (com.google.zxing.decoding, not part of zxing core, served by
// no registry): it ends the scanning screen after five minutes without a scan.
package com.google.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class InactivityTimer {

    private static final long INACTIVITY_DELAY = 5 * 60 * 1000L;

    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private final Runnable myFinisher;

    public InactivityTimer(final Activity activity) {
        myFinisher = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        onActivity();
    }

    // Starts the five minutes again.
    public void onActivity() {
        myHandler.removeCallbacks(myFinisher);
        myHandler.postDelayed(myFinisher, INACTIVITY_DELAY);
    }

    public void shutdown() {
        myHandler.removeCallbacks(myFinisher);
    }
}
