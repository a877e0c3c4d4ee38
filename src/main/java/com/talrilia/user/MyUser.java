/*
 * Holds the logged-in user's details in static fields and mirrors them to table myUser.
 * WriteDataToDB deletes every row and inserts the current statics, so the table keeps a single
 * row. ReadDataFromDB loads the first row into the statics and sets isLogined. DeleteDB removes
 * the row but leaves the statics and isLogined as they are.
 */
package com.talrilia.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrilia.app.MyDB;

/**
 * The logged-in user. The strings are "" when nobody is logged in; the single row of table myUser
 * keeps them between runs, each in the column named without "my".
 */
public class MyUser
{
    //用户身份验证令牌
    public static String myUserSSO = "";
    //用户Store Session
    public static String myUserStoreSession = "";
    //用户昵称
    public static String myUserName = "";
    //用户性别
    public static String myUserSex = "";
    //用户手机
    public static String myUserPhone = "";
    //用户邮箱
    public static String myUserEmail = "";
    //用户头像Url
    public static String myUserAvatarUrl = "";
    //用户店铺等级
    public static String myUserStoreLevel = "";
    //用户论坛等级
    public static String myUserBBSLevel = "";
    //用户登录日期时间
    public static String myUserLoginDate = "";

    //用户是否已登录
    public static boolean isLogined = false;
    //用户今日是否已签到（来自服务器，不存入数据库）
    public static boolean alreadySignIn = false;

    private String myDBName = "myUser";

    //将用户信息写入DB（只保留一行）
    public void WriteDataToDB(Context context)
    {
        SQLiteDatabase db = new MyDB(context).getWritableDatabase();
        // Deleting first keeps at most one row, so ReadDataFromDB's first row is always the latest
        // write.
        db.delete(myDBName, null, null);

        ContentValues cvUser = new ContentValues();
        cvUser.put("userSSO", myUserSSO);
        cvUser.put("userStoreSession", myUserStoreSession);
        cvUser.put("userName", myUserName);
        cvUser.put("userSex", myUserSex);
        cvUser.put("userPhone", myUserPhone);
        cvUser.put("userEmail", myUserEmail);
        cvUser.put("userAvatarUrl", myUserAvatarUrl);
        cvUser.put("userStoreLevel", myUserStoreLevel);
        cvUser.put("userBBSLevel", myUserBBSLevel);
        cvUser.put("userLoginDate", myUserLoginDate);
        // alreadySignIn and isLogined are not stored; only the ten strings are persisted.
        db.insert(myDBName, null, cvUser);
        db.close();
    }

    //从DB读取用户信息，有记录即为已登录
    public void ReadDataFromDB(Context context)
    {
        SQLiteDatabase db = new MyDB(context).getWritableDatabase();
        Cursor curUser = db.query(myDBName, null, null, null, null, null, "");
        // With no row, the statics keep their current values and isLogined is not set back to
        // false.
        if (curUser.moveToFirst())
        {
            myUserSSO = curUser.getString(curUser.getColumnIndex("userSSO"));
            myUserStoreSession = curUser.getString(curUser.getColumnIndex("userStoreSession"));
            myUserName = curUser.getString(curUser.getColumnIndex("userName"));
            myUserSex = curUser.getString(curUser.getColumnIndex("userSex"));
            myUserPhone = curUser.getString(curUser.getColumnIndex("userPhone"));
            myUserEmail = curUser.getString(curUser.getColumnIndex("userEmail"));
            myUserAvatarUrl = curUser.getString(curUser.getColumnIndex("userAvatarUrl"));
            myUserStoreLevel = curUser.getString(curUser.getColumnIndex("userStoreLevel"));
            myUserBBSLevel = curUser.getString(curUser.getColumnIndex("userBBSLevel"));
            myUserLoginDate = curUser.getString(curUser.getColumnIndex("userLoginDate"));
            // A stored row counts as logged in even when its userSSO is "".
            isLogined = true;
        }
        curUser.close();
        db.close();
    }

    //删除DB中的用户信息（退出登录）
    public void DeleteDB(Context context)
    {
        SQLiteDatabase db = new MyDB(context).getWritableDatabase();
        // Removes every row, so the next ReadDataFromDB finds none.
        db.delete(myDBName, null, null);
        db.close();
    }
}
