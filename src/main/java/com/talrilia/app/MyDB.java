/*
 * SQLite helper for the app's local database "WSTX", holding store, search, news, forum, user,
 * settings and message-center tables. The first getWritableDatabase on a device with no database
 * file runs onCreate, which creates all nine tables. With the version fixed at 1 and onUpgrade
 * empty, an existing database keeps the schema it was created with. DBDelete removes the file so
 * the next open runs onCreate again.
 */
package com.talrilia.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDB extends SQLiteOpenHelper{
	
	private static String myDBName ="WSTX";
	private static int myDBVersion =1;

	public MyDB(Context context) {
		super(context, myDBName, null, myDBVersion);
	}

	/**
	 * Declared lengths such as nvarchar(20) only set SQLite type affinity and are not enforced.
	 * Each _id integer primary key aliases the rowid, so SQLite fills it on insert when omitted.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table storeCommoditiesClassifications(_id integer primary key, id nvarchar(20), name nvarchar(20), iconUrl nvarchar(50), parentId nvarchar(20))");
		db.execSQL("create table storeCartCommodities(_id integer primary key, commodityId nvarchar(20), commodityCount integer)");
		db.execSQL("create table myHotSearchKeyword(_id integer primary key, type nvarchar(20), keyword nvarchar(20))");
		db.execSQL("create table mySearchKeyword(_id integer primary key, type nvarchar(20), bbsPlateId nvarchar(20), keyword nvarchar(20), updateDate text(20))");
		db.execSQL("create table newsTypes(_id integer primary key, name nvarchar(20), value nvarchar(20), pageType nvarchar(20))");
		db.execSQL("create table bbsCustomPlates(_id integer primary key, id nvarchar(20), name nvarchar(20))");
		db.execSQL("create table myUser(_id integer primary key, userSSO nvarchar(40), userStoreSession nvarchar(40), userName nvarchar(20), userSex nvarchar(10) , userPhone nvarchar(20) , userEmail nvarchar(20), userAvatarUrl nvarchar(40), userStoreLevel nvarchar(20), userBBSLevel nvarchar(20), userLoginDate text(20))");
		db.execSQL("create table appConfig(_id integer primary key, viewMode nvarchar(10), imageMode nvarchar(10), imageQuality nvarchar(10), isFirstStartup nvarchar(10))");
		db.execSQL("create table appMsgCenter(_id integer primary key, msgType nvarchar(20), nMsgId nvarchar(40), nMsgDigest nvarchar(200), nMsgDate nvarchar(20))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Deletes the whole database file by name, losing every table and row; the next open recreates
	 * empty tables through onCreate.
	 */
	public void DBDelete(Context context){
		context.deleteDatabase(myDBName);
	}
	
}
