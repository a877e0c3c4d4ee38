/*
 * Forwards each candidate point that the ZXing decoder reports to MyQRCodeView, which holds it
 * until its next onDraw shows it.
 */
package com.talrilia.qrcode;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public class MyQRCodeResultPointCallback implements ResultPointCallback {
	/***********************************
	 * 定义自己需要的属性
	 ***********************************/
	private MyQRCodeView myView;
	
	public MyQRCodeResultPointCallback(MyQRCodeView vw){
		myView = vw;
	}

	public void foundPossibleResultPoint(ResultPoint p) {
		myView.AddResultPoints(p);
	}

}
