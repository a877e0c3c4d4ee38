/*
 * Store helpers: picking a random hot-search keyword, caching the commodity classification tree in
 * a local SQLite table, opening the commodity and topic screens through intents, sending a coupon
 * request through MyNetWork, and keeping the shopping cart in a local table. Each database method
 * opens its own writable database through MyDB and closes it before returning. Each cart row pairs
 * a commodityId with a commodityCount. InsertOrUpdateCartDB adds to an existing count,
 * InsertCartDB always appends a row, CartData returns every row as JSON, and DeleteCartDB empties
 * the table.
 */
package com.talrilia.store;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.talrilia.app.MyDB;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.mobile.StoreCommoditiesClassificationsActivity;
import com.talrilia.mobile.StoreCommodityActivity;
import com.talrilia.mobile.StoreTopicWebViewActivity;
import com.talrilia.user.MyUser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStore {
	// 购物车数据库名称
	private String myCartDBName = "storeCartCommodities";
	
	/*************************************
	 * 自定义方法
	 *************************************/
	// 热搜关键词
	public String HotSearchKeyword(List<String> hotLi) {
		// An empty list yields the empty string rather than an error.
		String keywords = "";
		
		if (!hotLi.isEmpty()) {
			// 随机选取一个关键词
			// RandomNum(min, max) draws below max: size gives every index from 0 to size-1.
			int rd = new MyFunctions()
					.RandomNum(0, hotLi.size());
			keywords = hotLi.get(rd);
		}

		return keywords;
	}

	// 写入商品分类数据到本地数据库
	public void WrireCommoditiesClassificationsDataToDB(Context cg,
			JSONArray datas) {
		// 连接数据库
		SQLiteDatabase db = new MyDB(cg).getWritableDatabase();
		// The stored classifications are replaced. A JSONException stops the loop, but rows
		// already inserted stay because there is no transaction. The database is still closed
		// afterwards.
		db.delete(StoreCommoditiesClassificationsActivity.myDBName, null, null);
		try {
			for (int i = 0; i < datas.length(); i++) {
				// 父节点
				ContentValues cvParent = new ContentValues();
				// Parent rows get empty iconUrl and parentId; children carry their parent's id.
				// Example: parent "1" with child "11" gives rows (1, name, "", "") and (11, name,
				// icon, 1).
				cvParent.put("id", datas.getJSONObject(i).getString("parentId"));
				cvParent.put("name", datas.getJSONObject(i).getString(
						"parentName"));
				cvParent.put("iconUrl", "");
				cvParent.put("parentId", "");
				db.insert(StoreCommoditiesClassificationsActivity.myDBName,
						null, cvParent);

				// 子节点
				JSONArray childs = datas.getJSONObject(i).getJSONArray("childs");
				for (int j = 0; j < childs.length(); j++) {
					ContentValues cvChild = new ContentValues();
					cvChild.put("id", childs.getJSONObject(j).getString(
							"childId"));
					cvChild.put("name", childs.getJSONObject(j).getString(
							"childName"));
					cvChild.put("iconUrl", childs.getJSONObject(j).getString(
							"childIconUrl"));
					cvChild.put("parentId", datas.getJSONObject(i).getString(
							"parentId"));
					db.insert(
							StoreCommoditiesClassificationsActivity.myDBName,
							null, cvChild);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		db.close();
	}
	
	// 跳转到商品页面
	public void GoToCommodityPage(Activity ac, String commodityId){
		Intent intent = new Intent(ac, StoreCommodityActivity.class);
		// The commodity id travels as the "id" extra.
		intent.putExtra("id", commodityId);
		ac.startActivity(intent);
	}
	
	// 跳转到商城专题页面
	public void GoToTopicWebView(Activity ac, String webTitle, String webUrl){
		// Title and URL are passed in a Bundle under the webTitle and webUrl keys.
		Bundle bundle = new Bundle();
		bundle.putString("webTitle", webTitle);
		bundle.putString("webUrl", webUrl);
		Intent intent = new Intent(ac, StoreTopicWebViewActivity.class);
		intent.putExtras(bundle);
		ac.startActivity(intent);
	}
	
	// 用户领取优惠券
	public void ReceiveCoupon(Context cg, Handler hd, String couponId) {
		try {
			// 数据处理
			JSONObject json = new JSONObject();
			// The request carries the current MyUser store session, and the handler is passed on
			// to MyNetWork with the tag receiveCoupon.
			json.put("userStoreSession", MyUser.myUserStoreSession);
			json.put("couponId", couponId);
			new MyNetWork().SendRequest(cg, hd, "receiveCoupon",
					"public", "UserReceiveCoupon", json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 插入或更新购物车数据库中商品
	public void InsertOrUpdateCartDB(Context cg, String commodityId,
			int commodityCount, boolean needPrompt) {
		// 连接数据库
		SQLiteDatabase db = new MyDB(cg).getWritableDatabase();
		
		// 查询购物车是否已有要加入的商品
		String[] whereArgs = new String[] { String.valueOf(commodityId) };
		// Rows are matched by commodityId; the empty order string leaves the default order.
		Cursor cursor = db.query(myCartDBName, null, "commodityId=?",
				whereArgs, null, null, "");
		// For an existing item only the count is written, as stored plus added: stored 2 plus 3
		// gives 5. If several rows match, the loop keeps the last row's sum, and the update writes
		// it to all of them.
		ContentValues cvCom = new ContentValues();
		// 查询到数据
		if(cursor.getCount() != 0)
		{
			// 读取购物车现有商品
			while (cursor.moveToNext()) {
				// 购物车在原数量上新增购物数量
				cvCom.put("commodityCount", cursor.getInt(cursor
						.getColumnIndex("commodityCount"))+commodityCount);
			}
			// 将修改后的购物车数据更新到购物车数据库中
			db.update(myCartDBName, cvCom, "commodityId=?", whereArgs);
		}else {
			// 准备写入购物车数据
			cvCom.put("commodityId", commodityId);
			// The count is stored exactly as given; no range is checked.
			cvCom.put("commodityCount", commodityCount);
			// 直接插入到购物车中
			db.insert(myCartDBName, null, cvCom);
		}
		
		// 关闭查询集和数据库连接
		cursor.close();
		// The cursor is closed before the database it came from.
		db.close();
		
		// The success message is shown only when asked for, after the database is closed.
		if(needPrompt){
			// 提示插入成功
			new MyMsg().ShowMessage(cg, "加入购物车成功", false);
		}
	}
	
	// 插入购物车数据库中商品
	public void InsertCartDB(Context cg, String commodityId, int commodityCount)
	{
		// 连接数据库
		SQLiteDatabase db =  new MyDB(cg).getWritableDatabase();
		
		// 准备写入购物车数据
		ContentValues cvCom = new ContentValues();
		// No lookup is made, so calling this for an id already in the cart adds a second row, and
		// CartData then returns both rows.
		cvCom.put("commodityId", commodityId);
		cvCom.put("commodityCount", commodityCount);
		// 直接插入到购物车中
		db.insert(myCartDBName, null, cvCom);
		// 关闭数据库连接
		db.close();
	}

	// 获取购物车本地数据库数据
	public JSONArray CartData(Context cg) {
		JSONArray datas = new JSONArray();

		// On a JSONException the rows read so far are returned.
		try {
			// 读取数据库购物车
			SQLiteDatabase db = new MyDB(cg).getWritableDatabase();
			// The empty selection reads every row of the cart table.
			Cursor cursor = db.query(myCartDBName, null, "", null, null,
					null, "");
			while (cursor.moveToNext()) {
				JSONObject data = new JSONObject();
				data.put("commodityId", cursor.getString(cursor
						.getColumnIndex("commodityId")));
				// The count is read as a string, so the JSON holds values such as "5" rather than
				// numbers.
				data.put("commodityCount", cursor.getString(cursor
						.getColumnIndex("commodityCount")));

				datas.put(data);
			}
			// 关闭query集
			cursor.close();
			// 关闭数据库链接
			db.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return datas;
	}
	
	// 清空本地购物车数据库商品
	public void DeleteCartDB(Context cg)
	{
		SQLiteDatabase db = new MyDB(cg).getWritableDatabase();
		// A null where clause deletes every cart row.
		db.delete(myCartDBName, null, null);
		db.close();
	}
}
