/*
 * Keeps the news categories in a local SQLite table and opens the article screen.
 * UpdateNewsTypesDB replaces the whole table with entries from a JSON array, and NewsTypeList
 * reads the rows back as maps in ascending _id order. Each database method opens its own
 * connection and closes it before returning. GoToArticlePage passes the source page and article id
 * to NewsArticleActivity in a Bundle.
 */
package com.talrilia.news;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.talrilia.app.MyDB;
import com.talrilia.mobile.NewsArticleActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MyNews {
	/**
	 * Table name used by both NewsTypeList and UpdateNewsTypesDB.
	 */
	private String myNewsTypesDBName = "newsTypes";

	// 取新闻类型列表
	public List<Map<String, Object>> NewsTypeList(Context context) {
		// Each map holds the string columns name, value and pageType; an empty table yields an
		// empty list.
		List<Map<String, Object>> newsTypeList = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = new MyDB(context).getWritableDatabase();

		// 从表中取数据
		Cursor curNewsTypes = db.query(myNewsTypesDBName, null, "", null, null,
				null, "_id asc");
		if (curNewsTypes.getCount() > 0) {
			while (curNewsTypes.moveToNext()) {
				Map<String, Object> newsTypeMap = new HashMap<String, Object>();

				newsTypeMap.put("name", curNewsTypes.getString(curNewsTypes
						.getColumnIndex("name")));
				newsTypeMap.put("value", curNewsTypes.getString(curNewsTypes
						.getColumnIndex("value")));
				newsTypeMap.put("pageType", curNewsTypes.getString(curNewsTypes
						.getColumnIndex("pageType")));

				newsTypeList.add(newsTypeMap);
			}
		}
		curNewsTypes.close();

		db.close();
		return newsTypeList;
	}

	// 更新新闻类型表
	public void UpdateNewsTypesDB(Context context, JSONArray jsonNewsTypes) {
		// The delete runs outside the try, so the old rows are gone even if parsing fails.
		SQLiteDatabase db = new MyDB(context).getWritableDatabase();

		// 清空原来的表
		db.delete(myNewsTypesDBName, null, null);

		// No transaction wraps these inserts, so a JSONException at element i keeps the rows
		// inserted before i and drops the rest.
		try {
			// 添加新的
			for (int i = 0; i < jsonNewsTypes.length(); i++) {

				ContentValues cvNewsType = new ContentValues();
				// Each element must have newsTypeName, newsTypeValue and pageType, or getString
				// throws and the loop stops.
				cvNewsType.put("name", jsonNewsTypes.getJSONObject(i)
						.getString("newsTypeName"));
				cvNewsType.put("value", jsonNewsTypes.getJSONObject(i)
						.getString("newsTypeValue"));
				cvNewsType.put("pageType",
						jsonNewsTypes.getJSONObject(i).getString("pageType"));

				db.insert(myNewsTypesDBName, null, cvNewsType);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public void GoToArticlePage(Activity activity, String sourcePage,
			String articleId) {
		Bundle bundle = new Bundle();
		bundle.putString("sourcePage", sourcePage);
		bundle.putString("articleId", articleId);
		Intent intent = new Intent(activity, NewsArticleActivity.class);
		intent.putExtras(bundle);
		// Only the "user$collects" source starts the article for a result (request code 0); every
		// other source starts it plainly. sourcePage must not be null.
		if (sourcePage.equals("user$collects")) {
			activity.startActivityForResult(intent, 0);
		} else {
			activity.startActivity(intent);
		}
	}
}
