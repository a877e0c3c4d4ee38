/*
 * Stores and reads hot search keywords per type in the myHotSearchKeyword table of the MyDB
 * database, opening and closing its own connection on each call. UpdateDB only appends rows, so
 * repeated calls duplicate keywords unless DeleteDB, which empties the table for every type, runs
 * first.
 */
package com.talrilia.functions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrilia.app.MyDB;

import java.util.ArrayList;
import java.util.List;

public class MyHotSearchKeyword {
	private String myDBName = "myHotSearchKeyword";

	public void UpdateDB(Context context, String type, List<String> hotSearchKeywordList) {
		SQLiteDatabase db = new MyDB(context).getWritableDatabase();
		for (String keyword : hotSearchKeywordList) {
			ContentValues cvKeyword = new ContentValues();
			cvKeyword.put("type", type);
			cvKeyword.put("keyword", keyword);
			db.insert(myDBName, null, cvKeyword);
		}
		db.close();
	}

	public void DeleteDB(Context context) {
		SQLiteDatabase db = new MyDB(context).getWritableDatabase();
		db.delete(myDBName, null, null);
		db.close();
	}

	public List<String> HotSearchKeywordList(Context context, String type) {
		List<String> hotSearchKeywordList = new ArrayList<String>();
		SQLiteDatabase db = new MyDB(context).getWritableDatabase();
		// The empty orderBy means no ORDER BY clause, so keywords come back in whatever order
		// SQLite returns rows for this type; an unknown type yields an empty list.
		Cursor curKeywords = db.query(myDBName, null, "type=?", new String[] { type }, null, null, "");
		if (curKeywords.getCount() > 0) {
			while (curKeywords.moveToNext()) {
				hotSearchKeywordList.add(curKeywords.getString(curKeywords.getColumnIndex("keyword")));
			}
		}
		curKeywords.close();
		db.close();
		return hotSearchKeywordList;
	}
}
