/*
 * Keeps two child views, a bottom view and the emoji bar input layout, hidden until this layout
 * grows again. The first size change only records the height, and a later change to a taller size
 * while the bottom view is GONE posts a task that makes both visible. onFinishInflate must have
 * found both children before any such later size change, since onSizeChanged uses them without a
 * null check.
 */
package com.talrilia.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talrilia.mobile.R;

public class MyBBSPostingLayout extends RelativeLayout {
	
	private int myHeight = 0;
	private View myBottomView;
	private LinearLayout myEmojiBarInputLayout;
	
	public MyBBSPostingLayout(Context context) {
		super(context);
	}

	public MyBBSPostingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyBBSPostingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// myHeight only marks whether a size has been seen, so the first onSizeChanged never
		// changes visibility; if that first height is 0, the next call is treated as the first
		// again.
		if (myHeight == 0) {
			myHeight = h;
		}
		else if (h > oldh) {
			if (myBottomView.getVisibility() == View.GONE) {
				// Posting runs the visibility changes later on the main thread's queue, not inside
				// the size-change callback of the current layout pass.
				new Handler().post(new Runnable() {
	                public void run() {
	               	 	myBottomView.setVisibility(View.VISIBLE);
	               	 	myEmojiBarInputLayout.setVisibility(View.VISIBLE);
	                }
	            });
			}
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		myBottomView = findViewById(R.id.bbs$posting_bottom_view);
		myEmojiBarInputLayout = (LinearLayout) findViewById(R.id.bbs$posting_emojibar_input_layout);
	}
}
