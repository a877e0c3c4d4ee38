package com.talrilia.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyAppMsg;
import com.talrilia.backend.Backend;
import com.talrilia.user.MyUser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// Screens under Robolectric against the backend stand-in, which serves where the app's setting
// (R.string.my$network_server_url) points.
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected Backend server;
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServer() {
        String url = RuntimeEnvironment.getApplication().getString(R.string.my$network_server_url);
        server = Backend.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        // the app keeps its settings and session in statics, which outlive one test's application
        MyApp.myViewMode = "day";
        MyApp.myImageMode = "default";
        MyApp.myImageQuality = "high";
        MyApp.isAppFirstStartup = true;
        MyApp.isAppUpgradeChecked = false;
        MyAppMsg.hasNewMsg = false;
        MyUser.myUserSSO = MyUser.myUserStoreSession = MyUser.myUserName = MyUser.myUserSex = "";
        MyUser.myUserPhone = MyUser.myUserEmail = MyUser.myUserAvatarUrl = MyUser.myUserStoreLevel = "";
        MyUser.myUserBBSLevel = MyUser.myUserLoginDate = "";
        MyUser.isLogined = MyUser.alreadySignIn = false;
    }

    @After
    public void stopServer() {
        // screens left open would go on posting to the next test's main looper (timers, threads)
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already destroyed
            }
        }
        opened.clear();
        if (server != null) server.stop();
    }

    // Runs the main looper until the condition holds (replies arrive from background threads).
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    // The activity that a screen starts next, waiting for it.
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent == null ? null : intent.setClass(RuntimeEnvironment.getApplication(), cls));
        opened.add(controller);
        return controller.setup().get();
    }

    // Opens the screen that another screen started.
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Intent intent) {
        try {
            return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    // Signs the seeded account in the way a login leaves the app.
    protected void signIn() throws Exception {
        JSONObject s = server.issueSession(server.account("userName", "tester"));
        MyUser.myUserSSO = s.getString("userSSO");
        MyUser.myUserStoreSession = s.getString("userStoreSession");
        MyUser.myUserName = s.getString("userName");
        MyUser.isLogined = true;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        v.performClick();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
