/*
 * Keeps the message centre's summary, the newest message of each type, in the local table
 * appMsgCenter, and turns server replies into maps for list screens. GetMsgCenterData asks the
 * server for the summary. The caller passes the reply's result to UpdateMsgCenterData, which
 * replaces every stored row and sets the static hasNewMsg by comparing message ids with the rows
 * it replaced. SendNotification then posts a notification that opens the message centre.
 * MyMsgCenterDataList reads the stored rows back, while GetMsgData and MyMsgDataList fetch and
 * flatten one page of a single type.
 */
package com.talrilia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.talrilia.functions.MyNetWork;
import com.talrilia.mobile.AppMsgCenterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message centre: the newest message of each type (bbs$reply, bbs$pm, store$topic,
 * system$notice) is kept in table appMsgCenter; the lists of one type come from the server.
 */
public class MyAppMsg {

	//最近一次更新是否收到新消息
	public static boolean hasNewMsg = false;

	private String myDBName = "appMsgCenter";
	/**
	 * The same id is used to create the channel and to build the notification, so the notification
	 * always lands on that channel.
	 */
	private String myChannelId = "appMsg";

	//获取消息中心数据，回复类型getAppMsgCenterData
	public void GetMsgCenterData(Context context, Handler handler) {
		// The request body is empty; SendRequest adds userSSO, so the server knows whose messages
		// to summarise.
		new MyNetWork().SendRequest(context, handler, "getAppMsgCenterData", "public", "GetAppMsgCenterData", new JSONObject());
	}

	/**
	 * Replaces the stored rows with result.msgs[]: {msgType, nMsgId, nMsgDigest, nMsgDate}.
	 * hasNewMsg is set when a type is new or its nMsgId differs from the stored one.
	 */
	public void UpdateMsgCenterData(Context context, JSONObject result) {
		SQLiteDatabase db = new MyDB(context).getWritableDatabase();
		// Snapshot of the old id per type, taken before the rows are deleted, so the new ids can
		// be compared against it.
		Map<String, String> oldMsgIdMap = new HashMap<String, String>();
		Cursor curMsgs = db.query(myDBName, null, null, null, null, null, "");
		while (curMsgs.moveToNext()) {
			oldMsgIdMap.put(curMsgs.getString(curMsgs.getColumnIndex("msgType")), curMsgs.getString(curMsgs.getColumnIndex("nMsgId")));
		}
		curMsgs.close();

		boolean isNewMsg = false;
		try {
			// Read before the delete: a reply without "msgs" throws here, the stored rows stay,
			// and hasNewMsg ends false.
			JSONArray jsonMsgs = result.getJSONArray("msgs");
			db.delete(myDBName, null, null);
			for (int i = 0; i < jsonMsgs.length(); i++) {
				JSONObject jsonMsg = jsonMsgs.getJSONObject(i);
				ContentValues cvMsg = new ContentValues();
				cvMsg.put("msgType", jsonMsg.getString("msgType"));
				cvMsg.put("nMsgId", jsonMsg.getString("nMsgId"));
				cvMsg.put("nMsgDigest", jsonMsg.getString("nMsgDigest"));
				cvMsg.put("nMsgDate", jsonMsg.getString("nMsgDate"));
				db.insert(myDBName, null, cvMsg);
				// For a type that was not stored, the map gives null and equals(null) is false, so
				// the type counts as new. Example: stored bbs$pm id "41" and reply "42" sets
				// isNewMsg; "41" again does not.
				if (!jsonMsg.getString("nMsgId").equals(oldMsgIdMap.get(jsonMsg.getString("msgType")))) {
					isNewMsg = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		db.close();
		// Written once at the end, so hasNewMsg reflects every item compared before any exception.
		hasNewMsg = isNewMsg;
	}

	//发送新消息通知，点击打开消息中心
	public void SendNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26; on those versions, creating a channel whose id already
		// exists keeps the existing channel.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(myChannelId, "消息通知", NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent intent = new Intent(context, AppMsgCenterActivity.class);
		// With request code 0 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent.
		// FLAG_IMMUTABLE is required for apps targeting API 31 or later.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, myChannelId)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle("消息中心")
				.setContentText("您有新的消息")
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		// The fixed id makes each new notification replace the previous one instead of stacking.
		notificationManager.notify(MyApp.myDefaultNotifcationId, builder.build());
	}

	//消息中心数据：每类最新一条 {type, nMsgDigest, nMsgDate}
	public List<Map<String, Object>> MyMsgCenterDataList(Context context) {
		List<Map<String, Object>> msgCenterDataList = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = new MyDB(context).getWritableDatabase();
		Cursor curMsgs = db.query(myDBName, null, null, null, null, null, "");
		while (curMsgs.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			// The column msgType is exposed under the map key "type".
			map.put("type", curMsgs.getString(curMsgs.getColumnIndex("msgType")));
			map.put("nMsgDigest", curMsgs.getString(curMsgs.getColumnIndex("nMsgDigest")));
			map.put("nMsgDate", curMsgs.getString(curMsgs.getColumnIndex("nMsgDate")));
			msgCenterDataList.add(map);
		}
		curMsgs.close();
		db.close();
		return msgCenterDataList;
	}

	//获取某类消息列表，pagingFlagId为空取最新一页，否则取该Id之后较旧的一页；回复类型getAppMsgs
	public void GetMsgData(Context context, Handler handler, String msgType, String pagingFlagId) {
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("msgType", msgType);
			// The server sees pagingFlagId as given; "" asks for the newest page.
			jsonRequest.put("pagingFlagId", pagingFlagId);
			new MyNetWork().SendRequest(context, handler, "getAppMsgs", "public", "GetAppMsgs", jsonRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * result.msgs[]: msgId (the row's "id") and the fields of the type, under the same names as the
	 * row keys; store$topic also has isValid (boolean).
	 */
	public List<Map<String, Object>> MyMsgDataList(String msgType, JSONObject result) {
		List<Map<String, Object>> msgDataList = new ArrayList<Map<String, Object>>();
		String[] keys;
		// Each type has its own field list. Any msgType other than the first three, system$notice
		// included, is read with the system notice keys.
		if (msgType.equals("bbs$reply")) {
			keys = new String[] { "postId", "postTitle", "replyFrom", "commentContent", "replyContent", "replyCreatorName", "replyDate" };
		} else if (msgType.equals("bbs$pm")) {
			keys = new String[] { "pmContent", "pmCreatorName", "pmDate" };
		} else if (msgType.equals("store$topic")) {
			keys = new String[] { "topicTitle", "topicIconUrl", "topicWebUrl", "topicDigest", "topicDate" };
		} else {
			keys = new String[] { "systemNoticeContent", "systemNoticeDate" };
		}
		try {
			JSONArray jsonMsgs = result.getJSONArray("msgs");
			for (int i = 0; i < jsonMsgs.length(); i++) {
				JSONObject jsonMsg = jsonMsgs.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				// msgId becomes "id" so every type's rows share one key for the item id.
				map.put("id", jsonMsg.getString("msgId"));
				for (String key : keys) {
					// getString throws on a missing key, which ends the loop, so the list holds
					// only the items read before that one.
					map.put(key, jsonMsg.getString(key));
				}
				if (msgType.equals("store$topic")) {
					map.put("isValid", jsonMsg.getBoolean("isValid"));
				}
				msgDataList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msgDataList;
	}
}
