/*
 * Delivers status to handlers and users: SendMessage packs a type, a text and an optional map into
 * a Message bundle, while ShowMessage shows a short or long toast. The static strings hold the
 * user-facing error texts.
 */
package com.talrilia.functions;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.Map;

public class MyMsg {
	public static String Err_NetWorkIsNotConnected = "未连接网络";
	public static String Err_NetWorkConTimeOut = "连接超时";
	public static String Err_NetWorkReadTimeOut = "读取数据超时";
	public static String Err_WebSiteDown = "连接服务器失败";
	public static String Err_DataLoad = "数据加载失败";
	public static String Err_FileNotFound = "文件不存在";

	public void SendMessage(Handler handler, String type, String msg, Map<String, Object> map) {
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putString("msg", msg);
		SerializableMap sMap = null;
		if (map != null) {
			sMap = new SerializableMap();
			sMap.SetMap(map);
		}
		// A null map stores null under "extra", so receivers must check it before reading the
		// SerializableMap.
		bundle.putSerializable("extra", sMap);
		Message message = new Message();
		message.setData(bundle);
		handler.sendMessage(message);
	}

	public void ShowMessage(Context context, String msg, boolean isShowLongTime) {
		if (!isShowLongTime) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}
}
