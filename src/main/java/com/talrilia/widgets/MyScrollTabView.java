/*
 * Draws a gradient bar one tab wide that follows a tab pager's scroll. SetOffset records the tab
 * position and the fractional offset, and onDraw places the bar (position + offset) tab widths
 * from the left. Init must supply the tab count and colors before the first draw.
 */
package com.talrilia.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 导航栏标签滑动渐变指示条
 */
public class MyScrollTabView extends View {
	
	private int myTabCurrentNum = 0; // 当前title编号
	private int myTabTotalNum; // 总的title数量
	/**
	 * These are passed straight to LinearGradient, so they must be ARGB color values, not resource
	 * ids.
	 */
	private int myBeginColorId, myEndColorId; // 通过开始颜色、结束颜色，不同效果
	private Paint myPaint; // 画笔，自定义样式的固定配置
	private float myOffset, myWidth, myTabWidth;
	
	public MyScrollTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The width is measured once, on the first draw, and cached; e.g. 1080 px and 3 tabs give
		// 360 px per tab.
		if (myTabWidth == 0) {
			myWidth = getWidth();
			myTabWidth = myWidth / myTabTotalNum;
		}
		
		// With 360 px tabs, position 1 and offset 0.5 give left 540 and right 900.
		float left = myTabWidth * (myTabCurrentNum + myOffset);
		float right = left + myTabWidth;
		float top = getPaddingTop();
		float bottom = getHeight() - getPaddingBottom();
		
		// The gradient runs horizontally across the bar only; CLAMP extends the end colors beyond
		// it.
		myPaint.setShader(new LinearGradient(left, getHeight(), right, getHeight(), myBeginColorId, myEndColorId, Shader.TileMode.CLAMP));
		canvas.drawRect(left, top, right, bottom, myPaint);
	}
	
	/**
	 * 初始化
	 * @param tabNum 总的title数量
	 * @param beginColorId 开始颜色
	 * @param endColorId 结束颜色
	 */
	public void Init(int tabNum, int beginColorId, int endColorId) {
		myTabTotalNum = tabNum;
		myBeginColorId = beginColorId;
		myEndColorId = endColorId;
	}
	
	/**
	 * 进行动画效果偏移
	 * @param position 位置
	 * @param positionOffset 偏移量
	 */
	public void SetOffset(int position, float positionOffset) {
		// An offset of exactly 0 keeps the stored position and offset and skips the redraw.
		if (positionOffset != 0) {
			myTabCurrentNum = position;
			myOffset = positionOffset;
			invalidate();
		}
	}
}
