/*
 * Stores search keywords in table mySearchKeyword, one row per type, plate and keyword, with an
 * updateDate used for ordering. InsertOrUpadteDB either refreshes an existing row's date or
 * inserts a new row. KeywordList reads one type and plate's keywords newest first, and DeleteDB
 * clears them.
 */
package com.talrilia.functions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrilia.app.MyDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Search history per type ("store" / "bbs") and BBS plate ("" for none), newest first.
 */
public class MySearchKeyword {
	/**
	 * Table name used by every query in this class.
	 */
	private String myDBName = "mySearchKeyword";

	//新增关键字，已有则更新时间
	public void InsertOrUpadteDB(Context context, String type, String bbsPlateId, String keyword) {
		SQLiteDatabase db = new MyDB(context).getWritableDatabase();
		String[] whereArgs = new String[] { type, bbsPlateId, keyword };
		Cursor curKeyword = db.query(myDBName, null, "type=? and bbsPlateId=? and keyword=?", whereArgs, null, null, "");
		ContentValues cvKeyword = new ContentValues();
		// The fixed-width, zero-padded pattern makes text order match time order, which the
		// "updateDate desc" sort relies on.
		cvKeyword.put("updateDate", new MyFunctions().DateTimeNow("yyyy-MM-dd HH:mm:ss.SSS"));
		// A repeated search only refreshes the date, so the keyword moves to the top instead of
		// appearing twice.
		if (curKeyword.getCount() > 0) {
			db.update(myDBName, cvKeyword, "type=? and bbsPlateId=? and keyword=?", whereArgs);
		} else {
			cvKeyword.put("type", type);
			cvKeyword.put("bbsPlateId", bbsPlateId);
			cvKeyword.put("keyword", keyword);
			db.insert(myDBName, null, cvKeyword);
		}
		curKeyword.close();
		db.close();
	}

	//搜索历史，最近的在前
	public List<String> KeywordList(Context context, String type, String bbsPlateId) {
		List<String> keywordList = new ArrayList<String>();
		SQLiteDatabase db = new MyDB(context).getWritableDatabase();
		// There is no limit: every stored keyword of this type and plate is returned.
		Cursor curKeywords = db.query(myDBName, null, "type=? and bbsPlateId=?", new String[] { type, bbsPlateId }, null, null, "updateDate desc");
		while (curKeywords.moveToNext()) {
			keywordList.add(curKeywords.getString(curKeywords.getColumnIndex("keyword")));
		}
		curKeywords.close();
		db.close();
		return keywordList;
	}

	//删除该类型、该版块的搜索历史
	public void DeleteDB(Context context, String type, String bbsPlateId) {
		SQLiteDatabase db = new MyDB(context).getWritableDatabase();
		db.delete(myDBName, "type=? and bbsPlateId=?", new String[] { type, bbsPlateId });
		db.close();
	}
}
