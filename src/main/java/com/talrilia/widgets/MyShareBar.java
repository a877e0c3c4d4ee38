/*
 * Shares one web page (title, description, thumbnail, link) to WeChat friends or timeline, or to
 * QQ or Qzone. Each target starts from its own button method. The WeChat paths wait 200 ms, then
 * send a webpage message with a JPEG thumbnail built by ThumbBitmap. The QQ paths save that
 * thumbnail to a timestamped cache file, pass its path in a parameter Bundle and wait for
 * TencentIUiListener. The isTencentSharing flag blocks new QQ/Qzone shares until a listener
 * callback clears it. The context must be an Activity for the QQ paths, since TencentShare casts
 * it.
 */
package com.talrilia.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.talrilia.app.MyApp;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.mobile.R;
import com.talrilia.mobile.wxapi.WXEntryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

//分享条
public class MyShareBar
{
	private Context myContext;
	private String myTitle,myDescription,myImgFilePath,myWebUrl;
	public Tencent myTencent;
	public TencentIUiListener myTencentIUiListener;
	private boolean isTencentSharing;

	// 构造函数
	public MyShareBar(Context context, String title, String description, String imgFilePath, String webUrl)
	{
		myContext = context;
		myTitle = title;
		myDescription = description;
		myImgFilePath = imgFilePath;
		myWebUrl = webUrl;
	}

	public void btnWX_click()
	{
		// 为了防止快速多次点击之后启动多个微信进行分享，而显示的进行提示，这里添加了延时操作
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				WXShare("session");
			}
		}, 200); // 延迟200毫秒

	}

	public void btnWXCircle_click()
	{
		// 为了防止快速多次点击之后启动多个微信进行分享，而显示的进行提示，这里添加了延时操作
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				WXShare("timeline");
			}
		}, 200); // 延迟200毫秒

	}

	public void btnQQ_click()
	{
		// Once set, the flag stays set until onCancel, onComplete or onError on the listener
		// resets it.
		if (isTencentSharing)
			return;
		isTencentSharing = true;
		// The millisecond timestamp gives each share its own file name in the app's image cache
		// folder.
		String path = MyApp.mySDCardImgCacheFolderPath + "/" + new MyFunctions().DateTimeNow("yyyyMMddHHmmssSSS") + ".jpeg";
		File file = new File(path);
		new MyFunctions().SaveFile(file, ThumbBitmap(), true);

		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("appName", "示例客户端");
		params.putString("title", myTitle);// 标题
		params.putString("summary", myDescription);// 摘要
		params.putString("imageUrl", file.getAbsolutePath());// 图片路径
		params.putString("targetUrl", myWebUrl);// 分享链接
		TencentShare("qq", params);
	}

	public void btnQZone_click()
	{
		if (isTencentSharing)
			return;
		isTencentSharing = true;
		String path = MyApp.mySDCardImgCacheFolderPath + "/" + new MyFunctions().DateTimeNow("yyyyMMddHHmmssSSS") + ".jpeg";
		File file = new File(path);
		new MyFunctions().SaveFile(file, ThumbBitmap(), true);
		
		ArrayList<String> imgUrlList = new ArrayList<String>();
		// Qzone takes a list of image paths where QQ takes a single path string.
		imgUrlList.add(file.getAbsolutePath());// 图片路径
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", myTitle);// 标题
		params.putString("appName", "示例客户端");
		params.putString("summary", myDescription);// 摘要
		params.putStringArrayList("imageUrl", imgUrlList);
		params.putString("targetUrl", myWebUrl);// 分享链接
		TencentShare("qzone", params);
	}

	// 微信分享，scene=session(微信好友)或者scene=timeline(微信朋友圈)
	private void WXShare(String sceneType)
	{
		// 初始化一个WXWebpageObject，填写url
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = myWebUrl;

		WXMediaMessage wxMediaMessage = new WXMediaMessage(webpage);
		wxMediaMessage.title = myTitle;
		wxMediaMessage.description = myDescription;
		// The thumbnail is compressed at JPEG quality 100 and then recycled, since it is not used
		// again.
		wxMediaMessage.thumbData = WXBitmapToByteArray(ThumbBitmap(), true); // 设置缩略图
		IWXAPI api = WXAPIFactory.createWXAPI(myContext, MyApp.myWXAppId, true);
		api.registerApp(MyApp.myWXAppId);
		// If WeChat is not installed, the user sees a message and no request is sent.
		if (!api.isWXAppInstalled())
		{
			new MyMsg().ShowMessage(myContext, "微信未安装", false);
			return;
		}

		WXEntryActivity.myWXReqType = "share"; // 设置分享标识，以便在微信中们的启动页面进行回调标识进行区分
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Prefixing the type to the current time in milliseconds makes each request's transaction
		// string distinct.
		req.transaction = WXBuildTransaction("webpage");
		req.message = wxMediaMessage;
		// Any sceneType other than "session" goes to the timeline.
		req.scene = sceneType.equals("session") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline; // 发送到微信好友或则朋友圈

		api.sendReq(req);
	}

	// 把bitmap转为字节数组
	private byte[] WXBitmapToByteArray(Bitmap bitmap, boolean needRecycle)
	{
		ByteArrayOutputStream output = null;
		try
		{
			output = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
			// The bytes are copied out before the bitmap is recycled. If compressing fails, the
			// method returns null.
			byte[] result = output.toByteArray();
			output.close();
			if (needRecycle)
			{
				bitmap.recycle();
				System.gc();
			}
			return result;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private String WXBuildTransaction(final String type)
	{
		return type + System.currentTimeMillis();
	}

	private void TencentShare(String type, Bundle params) // type为qq或qzone，params为接口固定参数
	{
		// Each share creates a new Tencent instance and listener, kept in public fields.
		myTencent = Tencent.createInstance(MyApp.myQQAppId, myContext);
		myTencentIUiListener = new TencentIUiListener();
		if (type.equals("qq"))
			myTencent.shareToQQ((Activity) myContext, params, myTencentIUiListener);
		else
			myTencent.shareToQzone((Activity) myContext, params, myTencentIUiListener);
	}

	// QQ分享监听类
	public class TencentIUiListener implements IUiListener
	{
		private TencentIUiListener()
		{
		}

		@Override
		public void onCancel()
		{

			isTencentSharing = false;
			new MyMsg().ShowMessage(myContext, "已取消分享", false);
		}

		@Override
		public void onComplete(Object arg0)
		{
			isTencentSharing = false;
			new MyMsg().ShowMessage(myContext, "分享成功", false);
		}

		@Override
		public void onError(UiError arg0)
		{
			isTencentSharing = false;
			new MyMsg().ShowMessage(myContext, "分享失败", false);
		}

	}

	// 生成缩略图
	private Bitmap ThumbBitmap()
	{
		Bitmap myBitmap;
		// An empty path, or a file that does not decode, falls back to the bundled share thumbnail
		// drawable.
		if (myImgFilePath.equals(""))
		{
			myBitmap = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.wstx_share_thumb);
		} else
		{
			myBitmap = BitmapFactory.decodeFile(myImgFilePath);
			if (myBitmap == null)
				myBitmap = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.wstx_share_thumb);
		}
		// The image is scaled to 120x120 whatever its aspect ratio. The source is then recycled
		// unless it is itself the thumbnail, so only the thumbnail remains.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(myBitmap, 120, 120, true);
		if (thumbBmp != myBitmap)
			myBitmap.recycle();
		System.gc();
		return thumbBmp;
	}
}
