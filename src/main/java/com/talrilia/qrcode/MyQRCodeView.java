/*
 * Draws the scanning overlay over the camera preview, shading everything outside the CameraManager
 * framing rectangle. Inside the rectangle it draws either the result bitmap or, while scanning,
 * green corner marks, a moving scan line, a prompt and candidate points. In scanning mode onDraw
 * posts a redraw of the frame area, so the animation keeps running until DrawResultBitmap supplies
 * a bitmap. AddResultPoints collects points between frames, and each onDraw takes the collected
 * set and draws it. DrawViewFinder clears the bitmap to resume scanning.
 */
package com.talrilia.qrcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.camera.CameraManager;
import com.talrilia.mobile.R;

import java.util.Collection;
import java.util.HashSet;

public class MyQRCodeView extends View {
	/***********************************
	 * 定义自己需要的属性
	 ***********************************/
	private float screenDensity;
	
	// 扫描结果位图
	private Bitmap resultBitmap = null;
	
	// 扫描框四个角各个边的长度
	private int cornerLength;
	/**
	 * Corner thickness is in raw pixels, while cornerLength is scaled by density in the
	 * constructor.
	 */
	private int cornerWidth = 10;
	
	// 扫描线参数及当前位置
	private int scanLineTopFlag;
	/**
	 * The scan line is 6 px tall, inset 5 px from each side of the frame, and moves 5 px per
	 * frame, all in raw pixels.
	 */
	private int scanLineWidth = 6;
	private int scanLinePadding = 5;
	private int scanLineMoveDistance = 5;
	
	/**
	 * Becomes true on the first draw that has a framing rectangle, which is when the scan line is
	 * placed at the frame top.
	 */
	private boolean isFirst = false;
	
	// 结果点收集容器
	private Collection<ResultPoint> myResultPoints;
	/**
	 * Points drawn in the previous frame; null before any are drawn and after any frame that had
	 * no new points.
	 */
	private Collection<ResultPoint> myLastResultPoints;
	
	// 颜色
	private int backgroundColor;
	private int resultColor;
	private int resultPointColor;
	
	private Paint myPaint = new Paint();

	/***********************************
	 * 定义自己需要的方法
	 * @param context 上下文
	 * @param attrs 个性化属性
	 ***********************************/
	public MyQRCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		screenDensity = context.getResources().getDisplayMetrics().density;
		// Corner marks are 20 dp long, so at density 2.0 they are 40 px.
		cornerLength = (int) (20 * screenDensity);
		
		Resources myRes = getResources();
		backgroundColor = myRes.getColor(R.color.myqrcodeview_background);
		resultColor = myRes.getColor(R.color.myqrcodeview_result);
		resultPointColor = myRes.getColor(R.color.myqrcodeview_resultpoint);
		
		myResultPoints = new HashSet<ResultPoint>(5);
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		// Without a framing rectangle nothing is drawn, not even the shading.
		Rect viewRect = CameraManager.get().getFramingRect();
		if(viewRect == null){
			return;
		}
		if(!isFirst){
			isFirst = true;
			scanLineTopFlag = viewRect.top;
		}

		int my_Width = canvas.getWidth();
		int my_Height = canvas.getHeight();
		
		// 设置画笔颜色
		int my_Color = resultBitmap != null ? resultColor : backgroundColor;
		// The shade uses the result color while a bitmap is shown; the +1 offsets leave the
		// frame's right and bottom edge pixels unshaded.
		myPaint.setColor(my_Color);
		
		// 绘制扫描框之外的地方，阴影区域
		// 上
		canvas.drawRect(0, 0, my_Width, viewRect.top, myPaint);
		// 中左
		canvas.drawRect(0, viewRect.top, viewRect.left, viewRect.bottom + 1, myPaint);
		// 中右
		canvas.drawRect(viewRect.right + 1, viewRect.top, my_Width, viewRect.bottom + 1, myPaint);
		// 下
		canvas.drawRect(0, viewRect.bottom + 1, my_Width, my_Height, myPaint);
		
		if(resultBitmap != null){
			// 绘制结果位图
			myPaint.setAlpha(255);
			// Alpha is set to 255 after the color so the bitmap is drawn opaque; this branch posts
			// no redraw, so the animation stops.
			canvas.drawBitmap(resultBitmap, viewRect.left, viewRect.top, myPaint);
		}else{
			// 绘制扫描框
			// 没有结果位图，表示在扫描中
			myPaint.setColor(Color.GREEN);
			// 左上角
			canvas.drawRect(viewRect.left, viewRect.top, viewRect.left + cornerLength, viewRect.top + cornerWidth, myPaint);
			canvas.drawRect(viewRect.left, viewRect.top, viewRect.left + cornerWidth, viewRect.top + cornerLength, myPaint);
			// 右上角
			canvas.drawRect(viewRect.right - cornerLength, viewRect.top, viewRect.right, viewRect.top + cornerWidth, myPaint);
			canvas.drawRect(viewRect.right - cornerWidth, viewRect.top, viewRect.right, viewRect.top + cornerLength, myPaint);
			// 左下角
			canvas.drawRect(viewRect.left, viewRect.bottom - cornerWidth, viewRect.left + cornerLength, viewRect.bottom, myPaint);
			canvas.drawRect(viewRect.left, viewRect.bottom - cornerLength, viewRect.left + cornerWidth, viewRect.bottom, myPaint);
			// 右下角
			canvas.drawRect(viewRect.right - cornerLength, viewRect.bottom - cornerWidth, viewRect.right, viewRect.bottom, myPaint);
			canvas.drawRect(viewRect.right - cornerWidth, viewRect.bottom - cornerLength, viewRect.right, viewRect.bottom, myPaint);
			
			// 绘制扫描线
			scanLineTopFlag += scanLineMoveDistance;
			// Example: with frame top 100 and bottom 400, the line starts at 105, reaches 400
			// after 60 frames and jumps back to 100.
			if(scanLineTopFlag >= viewRect.bottom){
				scanLineTopFlag = viewRect.top;
			}
			canvas.drawRect(viewRect.left + scanLinePadding, scanLineTopFlag - scanLineWidth / 2,
					viewRect.right - scanLinePadding, scanLineTopFlag + scanLineWidth / 2, myPaint);
			
			// 绘制扫描提示文字
			String text = getResources().getString(R.string.my$qrcode_view_prompt);
			myPaint.setColor(Color.WHITE);
			myPaint.setTextSize(16 * screenDensity);
			myPaint.setTypeface(Typeface.DEFAULT_BOLD);
			// The text is centred horizontally, with its baseline 40 dp below the frame.
			canvas.drawText(text, (my_Width - myPaint.measureText(text)) / 2, viewRect.bottom + 40 * screenDensity, myPaint);
		
			// 绘制结果点
			Collection<ResultPoint> currentPossible = myResultPoints;
			Collection<ResultPoint> currentLast = myLastResultPoints;
			if(currentPossible.isEmpty()){
				myLastResultPoints = null;
			}else {
				// A fresh set is swapped in so that points added from now on go to the next frame,
				// and the set drawn here is kept as the previous-frame points.
				myResultPoints = new HashSet<ResultPoint>(5);
				myLastResultPoints = currentPossible;
				// 当前点
				myPaint.setAlpha(255);
				myPaint.setColor(resultPointColor);
				for(ResultPoint point : currentPossible){
					// 计算扫描点在扫描框中的位置
					float pointX = viewRect.left + point.getX();
					float pointY = viewRect.top + point.getY();
					canvas.drawCircle(pointX, pointY, 6.0F, myPaint);
				}
			}
			
			// 过期的点
			if(currentLast != null){
				// Previous-frame points are drawn at radius 3, against 6 for new ones; afterwards
				// a redraw of only the frame area is posted after 10 ms.
				myPaint.setAlpha(127);
				myPaint.setColor(resultPointColor);
				for(ResultPoint point : currentLast){
					// 计算扫描点在扫描框中的位置
					float pointX = viewRect.left + point.getX();
					float pointY = viewRect.top + point.getY();
					canvas.drawCircle(pointX, pointY, 3.0F, myPaint);
				}
			}
			
			// 动画刷新
			postInvalidateDelayed(10L, viewRect.left, viewRect.top,
					viewRect.right, viewRect.bottom);
		}
	}

	// 绘制视口
	public void DrawViewFinder() {
		resultBitmap = null;
		// With the bitmap cleared, the next onDraw takes the scanning branch and starts posting
		// redraws again.
		invalidate();
	}
	
	// 绘制结果位图
	public void DrawResultBitmap(Bitmap bd) {
		resultBitmap = bd;
		// The bitmap is drawn unscaled at the frame's top-left corner.
		invalidate();
	}

	// 添加结果点
	public void AddResultPoints(ResultPoint point) {
		myResultPoints.add(point);
	}
}
