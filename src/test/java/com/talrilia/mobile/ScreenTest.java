package com.talrilia.mobile;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrilia.app.MyApp;
import com.talrilia.app.MyAppMsg;
import com.talrilia.backend.Backend;
import com.talrilia.functions.MyValidate;
import com.talrilia.user.MyUser;

import java.lang.reflect.Field;
import java.time.Duration;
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
        // the app keeps its settings, session and tap times in statics, which outlive one test's application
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
        ready();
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

    // The text of the TextView with this id inside a view (a row, a layout).
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        v.performClick();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- taps

    // Lets the next tap through MyValidate's short and middle intervals between taps (statics that
    // outlive screens and tests), at once rather than after a sleep.
    protected static void ready() {
        for (String name : new String[] {"myShortClickedTime", "myMiddleClickedTime"}) set(MyValidate.class, name, 0L);
    }

    // Taps a view as a user does, past MyValidate's interval: a listener or a check box takes it.
    protected static void tap(View v) {
        ready();
        assertTrue("nothing takes the tap", v.performClick() || v instanceof CompoundButton);
    }

    protected static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    // Taps the words on screen: the view that shows them, or the button or row around it that
    // takes the tap; a visible one if there is one.
    protected static void tapText(Activity activity, String text) {
        View root = activity.getWindow().getDecorView(), v = find(root, text, true, true, null);
        if (v == null) v = find(root, text, false, true, null);
        if (v == null) throw new AssertionError("no button shows " + text);
        tap(v);
    }

    // The first view under root that shows the text, a visible one if there is one; or null.
    protected static View withText(View root, String text) {
        View v = find(root, text, true, false, null);
        return v != null ? v : find(root, text, false, false, null);
    }

    // Depth first: the view showing the text (with clickable, the nearest clickable view around it).
    private static View find(View v, String text, boolean visible, boolean clickable, View around) {
        if (visible && v.getVisibility() != View.VISIBLE) return null;
        if (v.isClickable()) around = v;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text) && (!clickable || around != null)) return clickable ? around : v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text, visible, clickable, around);
            if (found != null) return found;
        }
        return null;
    }

    // Taps row i of a pull-to-refresh list, whose header takes position 0.
    protected static void itemClick(Activity activity, int ptrId, int row) {
        ready();
        list(activity, ptrId).performItemClick(null, row + 1, row + 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Taps the action bar's menu button, then the item of the menu that it pops up; returns the menu.
    protected static View menu(Activity activity, int itemId) {
        tap(activity, R.id.wstx_actionbar_menu);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(menu.findViewById(itemId));
        return menu;
    }

    // Presses a dialog's button.
    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Types into a text field, replacing what it holds.
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    // Runs the main looper's clock on by ms (animations, delayed posts).
    protected static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // ---- lists: a ListView or GridView, or the pull-to-refresh view around one

    // The list inside a pull-to-refresh list.
    protected static ListView list(Activity activity, int ptrId) {
        return ((PullToRefreshListView) activity.findViewById(ptrId)).getRefreshableView();
    }

    // The same, inside a view (a page of a pager).
    protected static ListView list(View root, int ptrId) {
        return ((PullToRefreshListView) root.findViewById(ptrId)).getRefreshableView();
    }

    // The adapter that makes the list's rows (inside the header and footer).
    protected static Adapter adapter(View list) {
        Adapter a = adapterView(list).getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static AdapterView<?> adapterView(View list) {
        return list instanceof PullToRefreshAdapterViewBase ? ((PullToRefreshAdapterViewBase<?>) list).getRefreshableView() : (AdapterView<?>) list;
    }

    // How many rows the list's adapter makes.
    protected static int rows(View list) {
        return adapter(list).getCount();
    }

    // Row i as the adapter makes it (with its listeners).
    protected static View row(View list, int i) {
        return adapter(list).getView(i, null, adapterView(list));
    }

    // Every row of a pull-to-refresh list as its adapter makes it.
    protected static List<View> rowViews(Activity activity, int ptrId) {
        View list = activity.findViewById(ptrId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rows(list); i++) rows.add(row(list, i));
        return rows;
    }

    // The texts of the view with this id, in the rows that have it.
    protected static List<String> texts(View list, int id) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < rows(list); i++) if (row(list, i).findViewById(id) != null) found.add(text(row(list, i), id));
        return found;
    }

    // A pull released past its threshold, answered as PullToRefreshBase answers one: refreshing, then
    // its single listener, or the up or down call of its two-way listener; waits until it settles.
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static void pull(PullToRefreshBase<?> ptr, boolean up) {
        PullToRefreshBase p = ptr;
        set(ptr, "mCurrentMode", up ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.PULL_FROM_START);
        ptr.setRefreshing(false);
        Object one = field(ptr, "mOnRefreshListener"), two = field(ptr, "mOnRefreshListener2");
        if (one != null) ((PullToRefreshBase.OnRefreshListener) one).onRefresh(p);
        else if (up) ((PullToRefreshBase.OnRefreshListener2) two).onPullUpToRefresh(p);
        else ((PullToRefreshBase.OnRefreshListener2) two).onPullDownToRefresh(p);
        waitUntil(() -> !ptr.isRefreshing());
    }

    // ---- reading screens

    // The drawable resource that an ImageView shows.
    protected static int drawableOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // The class name of the screen that an Intent starts.
    protected static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    // Hands a finished screen's result back to the screen that started it.
    protected static void returnTo(Activity caller, Intent started, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    // The app's start (MyApp.StartUp) has made its folders and config row 1.
    protected static void appStarted() {
        new MyApp().StartUp(Robolectric.buildActivity(Activity.class).create().get());
    }

    // The server's order of this id.
    protected JSONObject order(String orderId) {
        for (JSONObject o : server.state("orders")) if (o.optString("orderId").equals(orderId)) return o;
        throw new AssertionError("no order " + orderId);
    }

    // A field's value, private ones and those of superclasses too.
    protected static Object field(Object o, String name) {
        try {
            return declared(o.getClass(), name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // Sets a field likewise; a static one when o is its class.
    protected static void set(Object o, String name, Object value) {
        boolean isStatic = o instanceof Class;
        try {
            declared(isStatic ? (Class<?>) o : o.getClass(), name).set(isStatic ? null : o, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field declared(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
