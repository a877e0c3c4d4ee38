/*
 * Provides a slide-out menu container in which child 0 is the menu and child 1 is the content. The
 * menu is revealed or hidden by animating the content's left margin. ShowMenuLayout and
 * HideMenuLayout each start a MenuLayoutScrollTask, which steps the margin on a background thread
 * and pushes each step to the UI thread. A masking image, wired up in Init, is shown while the
 * menu is open and hides the menu when touched. Init must run before either method, and a layout
 * pass must already have set the layout params.
 */
package com.talrilia.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrilia.app.MyApp;
import com.talrilia.mobile.R;

/**
 * 自定义滚动菜单
 */
public class MyScrollLayout extends RelativeLayout {	
	
	private View myContentLayout, myMenuLayout; // 显示内容、菜单内容
	private RelativeLayout.LayoutParams myContentLayoutParams, myMenuLayoutParams; // 界面参数LayoutParams
	/**
	 * Margin step in pixels per iteration, and pause in milliseconds between steps.
	 */
	private int myScrollVelocity = 150, myThreadSleepTime = 1; // 移动速度、间睡眠时间
	private ImageView myMaskingImg; // 菜单弹出时背景遮罩
	/**
	 * Written from the task's background thread once a slide finishes.
	 */
	private boolean isMenuLayoutShow; // 菜单显示判断
	
	public MyScrollLayout(Context context) {
		super(context);
	}
	
	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Sizes are reassigned only when the bounds change; e.g. a 1080 px screen gives content
		// 1080 and menu 1080 / 5 * 4 = 864, with the integer division applied first.
		if (changed) {
			int screenWidth = new MyApp().ScreenWidth(getContext());
			
			myContentLayout = getChildAt(1);
			myContentLayoutParams = (LayoutParams) myContentLayout.getLayoutParams();
			myContentLayoutParams.width = screenWidth;
			myContentLayout.setLayoutParams(myContentLayoutParams);
			
			myMenuLayout = getChildAt(0);
			myMenuLayoutParams = (LayoutParams) myMenuLayout.getLayoutParams();
			myMenuLayoutParams.width = screenWidth / 5 * 4;
			myMenuLayout.setLayoutParams(myMenuLayoutParams);
		}
	}
	
	/**
	 * 初始化
	 * @param mainLayout
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void Init(RelativeLayout mainLayout) {
		myMaskingImg = (ImageView) mainLayout.findViewById(R.id.wstx_store$commodity_main_masking_img);
		myMaskingImg.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				HideMenuLayout(); // 隐藏菜单
				return true;
			}
		});
	}
	
	/**
	 * 显示菜单
	 */
	public void ShowMenuLayout() {
		myMaskingImg.setVisibility(View.VISIBLE);
		// A negative step moves the content left until its margin reaches minus the menu width.
		new MenuLayoutScrollTask().execute(-myScrollVelocity); // 调用滚动处理
	}
	
	/**
	 * 隐藏菜单
	 */
	public void HideMenuLayout() {
		myMaskingImg.setVisibility(View.GONE);
		new MenuLayoutScrollTask().execute(myScrollVelocity); // 调用滚动处理
	}
	
	/**
	 * 获取菜单状态
	 * @return boolean 是否已显示
	 */
	public boolean IsMenuLayoutShow() {
		return isMenuLayoutShow;
	}
	
	/**
	 * 菜单滚动效果休眠
	 */
	public void ThreadSleep() {
		try {
			Thread.sleep(myThreadSleepTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 滚动处理类
	 */
	public class MenuLayoutScrollTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			// Starts from the current margin, so a slide begun from a partly moved position
			// continues from there.
			int leftMargin = myContentLayoutParams.leftMargin;
			
			while (true) {
				leftMargin = leftMargin + params[0];
				// Example: with menu width 864 and step -150, the task publishes -150, -300, ...,
				// -750; the next value, -900, is clamped to -864 and not published, so
				// onPostExecute applies the final margin.
				if (leftMargin < -myMenuLayoutParams.width) {
					leftMargin = -myMenuLayoutParams.width;
					break;
				}
				
				// Hiding stops at 0, the content's resting position.
				if (leftMargin > 0) {
					leftMargin = 0;
					break;
				}
				
				publishProgress(leftMargin);
				ThreadSleep(); // 休眠
			}
			
			// The state follows the requested direction and is set only after the loop ends.
			if (params[0] > 0) {
				isMenuLayoutShow = false;
			} else {
				isMenuLayoutShow = true;
			}
			
			return leftMargin;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread; the layout params must be reapplied for the new margin to
			// take effect.
			myContentLayoutParams.leftMargin = values[0];
			myContentLayout.setLayoutParams(myContentLayoutParams); // leftMargin一直滚动
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			myContentLayoutParams.leftMargin = result;
			myContentLayout.setLayoutParams(myContentLayoutParams);
		}
	}
}
