/*
 * Draws its text one character at a time, starting a new row at each newline or whenever the next
 * character does not fit the remaining width. Every row is textSize plus 20 pixels tall.
 * MeasureHeight runs the same wrapping loop without drawing, only counting rows, so the measured
 * height matches the rows onDraw paints.
 */
package com.talrilia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

public class MyTextView extends TextView {
	
	//文本相关
	private Paint myPaint = new Paint();
	/**
	 * Padding is read once in the constructor, so padding set later is not used by drawing or
	 * measuring.
	 */
	private float myPaddingLeft;
	private float myPaddingRight;
	private float myTextWidth;
	private float myTextSize;
	private String myText;
	private int myExtraTextViewHeight = 8;
	private int myExtraRowHeight = 20;
	
	public MyTextView(Context context, float textSize, int textColor) {
		
		super(context);
		
		myTextSize = textSize;
		myPaddingLeft = getPaddingLeft();		
		myPaddingRight = getPaddingRight();		
		
		myPaint.setTextSize(textSize);
		myPaint.setColor(textColor);
	    myPaint.setAntiAlias(true);//抗锯齿
	
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
		setMeasuredDimension(widthMeasureSpec, MeasureHeight(MeasureSpec.getSize(widthMeasureSpec)));		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		myText = getText().toString();
		myTextWidth = getMeasuredWidth() - myPaddingLeft - myPaddingRight;
		
		int row = 0;
		float measuredWidth = 0;
		
		char[] chars = myText.toCharArray();

		//逐一检测字符
		for(int i=0; i<chars.length; i++){

			float charWidth = myPaint.measureText(chars,i,1);
			
			//换行符直接换行,不绘制
			if(chars[i] == '\n'){
		    	row += 1;
		        measuredWidth = 0;
		    } else {
		    	//剩余宽度放不下此字符,则换行
		    	if(myTextWidth - measuredWidth < charWidth){
		    		row += 1;
		    		measuredWidth = 0;
		    	}
		    	
		    	// The baseline of row r is (textSize + 20) * (r + 1): with textSize 30, row 0 sits
		    	// at 50 and row 1 at 100.
		    	canvas.drawText(chars, i, 1, myPaddingLeft + measuredWidth, (myTextSize + myExtraRowHeight) * (row + 1), myPaint);
		    	
		    	//将当前绘制字符的宽度累加到measuredWidth
		    	measuredWidth += charWidth;
		    }
		
		}
	}
	
	// The width comes from the measure spec: getMeasuredWidth() still holds the last pass's value.
	private int MeasureHeight(int width){
		
		myText = getText().toString();
		myTextWidth = width - myPaddingLeft - myPaddingRight;
		
		int row = 0;			
		float measuredWidth = 0;
		
		char[] chars = myText.toCharArray();
		
		//逐一检测字符
		for(int i=0; i<chars.length; i++){
			
			float charWidth = myPaint.measureText(chars,i,1);
		
			//换行符直接换行
			if(chars[i] == '\n'){
		    	row += 1;
		        measuredWidth = 0;
		    } else {
		    	//剩余宽度放不下此字符,则换行
		    	if(myTextWidth - measuredWidth < charWidth){
		    		row += 1;
		    		measuredWidth = 0;
		    	}
		    	
		    	//将当前字符的宽度累加到measuredWidth
		    	measuredWidth += charWidth;
		    }
			
		}
		
		// For example, three rows at textSize 30 give 3 * 50 + 8 = 158, leaving 8 pixels below the
		// last baseline.
		return (row + 1) * (int)(myTextSize + myExtraRowHeight) + myExtraTextViewHeight;	
	}
	
}
