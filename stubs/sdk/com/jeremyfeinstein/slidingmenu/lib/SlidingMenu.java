// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry serves under this
// package: a small menu that slides a given layout in over the activity's content from the chosen side, and out again.
// It opens and closes only through its methods (swiping is not supported).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int RIGHT = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    // Milliseconds a slide takes.
    private static final long SLIDE_DURATION = 250;

    // Any mode but RIGHT puts the menu on the left.
    private int myMode;
    private int myBehindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private boolean isMenuShowing;
    private OnOpenedListener myOnOpenedListener;
    private OnCloseListener myOnCloseListener;
    private OnClosedListener myOnClosedListener;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(View.GONE);
        setClickable(true);
    }

    public void setMode(int mode) {
        myMode = mode;
    }

    // The menu can't be swiped, so every touch mode acts as TOUCHMODE_NONE.
    public void setTouchModeAbove(int touchMode) {
    }

    public void setMenu(View menu) {
        removeAllViews();
        addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBehindWidth(int width) {
        myBehindWidth = width;
        if (getLayoutParams() != null) {
            getLayoutParams().width = width;
            requestLayout();
        }
    }

    // The menu is laid over the activity's content view, on the side that the mode names.
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new FrameLayout.LayoutParams(myBehindWidth, ViewGroup.LayoutParams.MATCH_PARENT,
                myMode == RIGHT ? Gravity.RIGHT : Gravity.LEFT));
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        myOnOpenedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        myOnCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        myOnClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return isMenuShowing;
    }

    public void toggle() {
        if (isMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        if (isMenuShowing) {
            return;
        }
        isMenuShowing = true;
        setVisibility(View.VISIBLE);
        setTranslationX(OffScreenX());
        animate().translationX(0).setDuration(SLIDE_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (myOnOpenedListener != null) {
                    myOnOpenedListener.onOpened();
                }
            }
        });
    }

    public void showContent() {
        if (!isMenuShowing) {
            return;
        }
        isMenuShowing = false;
        if (myOnCloseListener != null) {
            myOnCloseListener.onClose();
        }
        animate().translationX(OffScreenX()).setDuration(SLIDE_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
                if (myOnClosedListener != null) {
                    myOnClosedListener.onClosed();
                }
            }
        });
    }

    // Where the menu sits when hidden: just past the edge of its side.
    private float OffScreenX() {
        int width = getWidth() > 0 ? getWidth() : myBehindWidth;
        return myMode == RIGHT ? width : -width;
    }
}
