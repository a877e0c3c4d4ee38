/*
 * Loads, resizes, crops and compresses Android bitmaps. GetIcon picks a source (raw resource, file
 * path or a given bitmap), then calls ZoomBitmap and optionally clips the result to a circle. The
 * stream-based GetBitmap overloads read the whole stream into a byte array through
 * GetOutputStreamByteArray before decoding. The file-based overload of GetOutputStreamByteArray
 * also copies those bytes to disk. CompressedBitmap decodes a file and shrinks it when its
 * full-quality JPEG encoding exceeds 2048 KB.
 */
package com.talrilia.functions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyBitmap {

	
	/**
	 * 获取图片
	 * @param context
	 * @param defaultIconType 图标类型，为resources时，从资源文件获取，为file时，从本地文件获取，为bitmap时，直接使用传入的bitmap
	 * @param defaultIconResourcesId 图标资源文件地址，需指定defaultIconType为resources
	 * @param defaultIconFilePath 图标本地文件路径
	 * @param defaultIcon 图标位图文件，需指定defaultIconType为bitmap
	 * @param width 图标宽度 ，无需指定则为-1
	 * @param height 图标高度，无需指定则为-1
	 * @param isRound 图标是否为圆型
	 * @return 图标位图
	 */
	public Bitmap GetIcon(Context context,String defaultIconType,int defaultIconResourcesId,String defaultIconFilePath,Bitmap defaultIcon,int width,int height,boolean isRound ){
		
		// Any type other than "resources", "file" or "bitmap" leaves icon null.
		Bitmap icon = null;
		
		if(defaultIconType.equals("resources")){
			icon =GetBitmap(context, "resources", defaultIconResourcesId, "");
		}else if(defaultIconType.equals("file")){
			//读取文件
			icon =GetBitmap(context,"file" , -1, defaultIconFilePath);
		}else if(defaultIconType.equals("bitmap")){
			icon = defaultIcon;
		}
		
		//图片自适应
		if(width != -1 || height != -1){
			// Resizing runs when at least one dimension is given; a -1 side is derived from the
			// other by ZoomBitmap.
			icon = ZoomBitmap(icon, width, height);
		}
		
		if(isRound){
			Bitmap oriIcon = icon;
			// Round mode uses width and height directly as the canvas size, so both must be real
			// sizes here.
			icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(icon);
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			final Rect rect = new Rect(0, 0,width,height);
			final RectF rectF = new RectF(rect);
			canvas.drawOval(rectF, paint);
			// SRC_IN keeps the source pixels only where the oval was drawn, so the corners outside
			// the oval stay transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(oriIcon, rect, rectF, paint);
		}
		
		return icon;
		
	}
	
	
	/**
	 * 获取图片
	 * @param context
	 * @param type 从什么类型获取
	 * @param resourceId 资源文件id
	 * @param filePath 文件路径
	 * @return 图片
	 */
	public Bitmap GetBitmap(Context context,String type,int resourceId,String filePath){
		InputStream myIs = null;
		
		if(type.equals("resources")){
			// Raw resources are opened without a try block; only the file branch handles a missing
			// path.
			myIs = context.getResources().openRawResource(resourceId);
		}else if(type.equals("file")){
			try {
				myIs = new FileInputStream(filePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// If the file could not be opened, myIs stays null and decodeStream returns null.
		Bitmap bitmap = BitmapFactory.decodeStream(myIs);
		// The stream is closed only after decodeStream has consumed it.
		if(myIs != null){
			try {
				myIs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * 从文件流转换字节bitmap
	 * @param myIs
	 * @return
	 */
	public Bitmap GetBitmap(InputStream myIs){
		
		Bitmap imgBitmap = null;
		
		try {
			if(myIs != null){
				// The stream is read to its end into memory first, then decoded from the byte
				// array.
				byte[] outputStreamByteArray = GetOutputStreamByteArray(myIs);
				if(outputStreamByteArray != null){
					imgBitmap = BitmapFactory.decodeByteArray(outputStreamByteArray, 0, outputStreamByteArray.length);
				}
				// This method closes the caller's stream.
				myIs.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imgBitmap;
	}
	
	/**
	 * Like the single-stream overload, but the bytes are also written to file before decoding.
	 */
	public Bitmap GetBitmap(File file,InputStream myIs){
		
		Bitmap imgBitmap = null;
		
		try {
			if(myIs != null){
				byte[] outputStreamByteArray = GetOutputStreamByteArray(file, myIs);
				if(outputStreamByteArray != null){
					imgBitmap = BitmapFactory.decodeByteArray(outputStreamByteArray, 0, outputStreamByteArray.length);
				}
				myIs.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imgBitmap;
	}
	
	
	/**
	 * 调整图片大小
	 * @param src
	 * @return
	 */
	public Bitmap ZoomBitmap(Bitmap src,int newWidth,int newHeight){
		
		float scaleWidth = 1;
		float scaleHeight = 1;
		Bitmap zoomResult = null;
		
		// 定义预转换成的图片的宽度和高度 -1为按另一边比例自适应
		if(newWidth != -1 && newHeight != -1){
			// 计算缩放比例
			scaleWidth = (float)newWidth/src.getWidth();
			scaleHeight = (float)newHeight/src.getHeight();
			
		}else if(newWidth == -1){
			// Height-only case. For example, a 400x300 source with newHeight 150 gives scaleHeight
			// 0.5, newWidth ceil(200.0) = 200 and scaleWidth 0.5.
			scaleHeight = (float)newHeight/(float)src.getHeight();
			newWidth = (int)Math.ceil(src.getWidth() * scaleHeight);
			// The scale is recomputed from the rounded-up width so the matrix produces exactly
			// that integer width.
			scaleWidth = (float)newWidth/(float)src.getWidth();
		}else{
			// Width-only case, mirroring the branch above with height derived by ceil.
			scaleWidth = (float)newWidth/(float)src.getWidth();
			newHeight = (int)Math.ceil(src.getHeight() * scaleWidth);
			scaleHeight = (float)newHeight/(float)src.getHeight();
		}
		
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		zoomResult = Bitmap.createBitmap(src, 0, 0, src.getWidth(),src.getHeight(), matrix, true);
		
		return zoomResult;
		
    }

	
	
	
	/**
	 * 压缩图片
	 * @param ImgFilePath
	 * @return
	 */
	public Bitmap  CompressedBitmap(String ImgFilePath) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel and drops alpha, halving memory against ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// 读出图片
		Bitmap mBitmap = BitmapFactory.decodeFile(ImgFilePath,options);
		if(mBitmap == null){
			return null;
		}
		try {
			// 定义字节数组输出流
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			
			// The JPEG encode at quality 100 is used only to measure size; the output bytes are
			// not returned.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
			
			// 1024=1k

			double maxSize = 2048d;// 单位： kb
			// Integer division truncates to whole kilobytes, so a 2048.9 KB encoding counts as
			// 2048 and is not shrunk.
			int size = output.toByteArray().length / 1024;
			// 计算压缩比例
			if (size > maxSize) {

				// For example, a 4096 KB encoding gives scale 2.0, so a 4000x3000 bitmap is zoomed
				// to 2000x1500, keeping the aspect ratio.
				final double scale = size / (maxSize);

				mBitmap = ZoomBitmap(mBitmap,(int)((double) mBitmap.getWidth() / scale),(int)((double) mBitmap.getHeight() / scale));
			} 
			output.flush();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mBitmap;
	}
	
	/**
	 * 从文件流获取字节数组
	 * @param in
	 * @return byte[]
	 */
	public byte[] GetOutputStreamByteArray(InputStream in){
		
		ByteArrayOutputStream myBOS = new ByteArrayOutputStream();
		// The stream is copied in 1024-byte chunks until read returns -1; after an IOException the
		// bytes read so far are still returned.
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				myBOS.write(buffer, 0, len);
			}
			myBOS.flush();
			myBOS.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return myBOS.toByteArray();
	}
	
	/**
	 *  将inputStream转换为byte[],并写入到myFile
	 * @param myFile
	 * @param inputStream
	 * @return byte[]
	 */
	public byte[] GetOutputStreamByteArray(File myFile,InputStream inputStream) {
		
		ByteArrayOutputStream myOs = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = inputStream.read(buffer)) != -1) {
				myOs.write(buffer, 0, len);
			}
			
			// The file is opened only after the whole stream is buffered, and any existing content
			// is overwritten.
			FileOutputStream myFos = new FileOutputStream(myFile);
			myOs.writeTo(myFos);
			myFos.flush();
			myFos.close();
			
			myOs.flush();
			myOs.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// If the file write fails, the buffered bytes are still returned.
		return myOs.toByteArray();
	}
}
