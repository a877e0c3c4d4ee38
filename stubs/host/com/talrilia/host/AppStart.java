// The stand-in for the host (the device) that runs the app: Robolectric plays the phone. It starts
// the backend stand-in where the app's setting points (R.string.my$network_server_url), launches
// the manifest's launcher, AppHomeActivity, and follows start-up as a person opening the app for
// the first time would (the guide's start button is tapped, an upgrade prompt is put off), then
// prints the texts on the screen it lands on and saves that screen as target/start.png.
// Run it with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.talrilia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talrilia.backend.Backend;
import com.talrilia.mobile.AppGuideActivity;
import com.talrilia.mobile.AppHomeActivity;
import com.talrilia.mobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.my$network_server_url);
        Backend server = Backend.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        try {
            Activity screen = Robolectric.buildActivity(AppHomeActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            // each screen that start-up opens, until one stays
            for (Intent next; (next = nextStarted(screen)) != null; ) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                System.out.println("opened: " + screen.getClass().getSimpleName());
                if (screen instanceof AppGuideActivity) {
                    run(1000);
                    withText(screen.getWindow().getDecorView(), "立即体验").performClick();
                }
            }
            run(3000); // the lists and images load
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            if (prompt != null && prompt.isShowing()) {
                System.out.println("prompt: " + shadowOf(prompt).getTitle() + " / " + shadowOf(prompt).getMessage());
                prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                run(500);
            }
            View root = screen.getWindow().getDecorView();
            System.out.println("landed on: " + screen.getClass().getSimpleName());
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png").getAbsoluteFile();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved: " + png);
        } finally {
            server.stop();
        }
    }

    // The next screen started, waiting up to 8 s (the recommend page shows for 3 s), else null.
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    // Runs the main looper for a while, as time passes on the device.
    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // The texts a person sees: shown, on screen, not empty (input boxes give their hint).
    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence text = t instanceof EditText && t.getText().length() == 0 ? t.getHint() : t.getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
