/*
 * Turns the forum home JSON into list rows, builds plate titles with a coloured new-topic count,
 * and keeps the stored custom plates in step with the server. DataList walks plate types and their
 * plates, collecting every plate id. It then hands that list to ResetCustomPlatesDB, which
 * rewrites the custom-plates table so only plates still present remain. JsonCustomPlates reads the
 * same table, named by BBSHomeConfigActivity.myDBName, and serialises it as JSON. Each database
 * method opens its own MyDB connection.
 */
package com.talrilia.bbs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.talrilia.app.MyDB;
import com.talrilia.mobile.BBSHomeConfigActivity;
import com.talrilia.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBBSHome {
	
	/**
	 * Flattens "plateTypes" into rows: one "parent" row per type, then "child" rows of up to two
	 * plates each. The stored custom plates are pruned against the plate ids once all are read. On a
	 * JSONException the rows parsed so far are returned and the stored plates are left as they are.
	 */
	public List<Map<String,Object>> DataList(Context context,JSONObject json){
		List<String> plateIdList = new ArrayList<String>();
		List<Map<String,Object>> myDataList = new ArrayList<Map<String,Object>>();
		try {
			JSONArray myParentArray =json.getJSONArray("plateTypes");
			for(int i=0;i<myParentArray.length();i++){
				Map<String,Object> myParentMap = new HashMap<String,Object>();
				myParentMap.put("type", "parent");
				myParentMap.put("id", myParentArray.getJSONObject(i).getString("plateTypeId"));
				myParentMap.put("name", myParentArray.getJSONObject(i).getString("plateTypeName"));
				myDataList.add(myParentMap);
				
				JSONArray myChildArray =myParentArray.getJSONObject(i).getJSONArray("plates");
				// Each child row pairs plates 2j and 2j+1. For 3 plates, ceil(3/2.0) = 2 rows are
				// made: j=0 takes positions 0 and 1, and j=1 takes position 2 alone because 3 is
				// not below the length.
				for(int j=0;j<Math.ceil(myChildArray.length()/2.0);j++){
					int lpostion=0;
					int rpostion=0;
					List<Map<String,Object>> myChildList = new ArrayList<Map<String,Object>>();
					
					lpostion=2*j;
					rpostion=2*j+1;
					Map<String,Object> myLeftChildMap = new HashMap<String,Object>();
					myLeftChildMap.put("id", myChildArray.getJSONObject(lpostion).getString("plateId"));
					myLeftChildMap.put("name", myChildArray.getJSONObject(lpostion).getString("plateName"));
					myLeftChildMap.put("iconUrl", myChildArray.getJSONObject(lpostion).getString("plateIconUrl"));
					myLeftChildMap.put("newTopics", myChildArray.getJSONObject(lpostion).getString("plateNewTopics"));
					myLeftChildMap.put("updateDate", myChildArray.getJSONObject(lpostion).getString("plateUpdateDate"));
					myChildList.add(myLeftChildMap);
					// Ids from every plate type go into one list, so the pruning step is a single
					// membership test per stored plate.
					plateIdList.add(myLeftChildMap.get("id").toString());
					
					if(rpostion<myChildArray.length()){
						Map<String,Object> myRightChildMap = new HashMap<String,Object>();
						myRightChildMap.put("id", myChildArray.getJSONObject(rpostion).getString("plateId"));
						myRightChildMap.put("name", myChildArray.getJSONObject(rpostion).getString("plateName"));
						myRightChildMap.put("iconUrl", myChildArray.getJSONObject(rpostion).getString("plateIconUrl"));
						myRightChildMap.put("newTopics", myChildArray.getJSONObject(rpostion).getString("plateNewTopics"));
						myRightChildMap.put("updateDate", myChildArray.getJSONObject(rpostion).getString("plateUpdateDate"));
						myChildList.add(myRightChildMap);
						plateIdList.add(myRightChildMap.get("id").toString());
					}
					
					Map<String,Object> myChildMap = new HashMap<String,Object>();
					myChildMap.put("type", "child");
					myChildMap.put("dataList", myChildList);
					myDataList.add(myChildMap);
				}
			}
			ResetCustomPlatesDB(context,plateIdList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return myDataList;
	}
	
	/**
	 * Builds the plate label. With name "Tech" and newTopics "5" it returns "Tech(5)", black over
	 * 0..4 and blue rgb(0,145,253) over 4..7; with newTopics "0" it returns only the name in
	 * black.
	 */
	public SpannableStringBuilder ChildTitle(Context context,String name,String newTopics){
		SpannableStringBuilder myChildTitle;
		ForegroundColorSpan myBlackSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.black));
		ForegroundColorSpan myBlueSpan = new ForegroundColorSpan(Color.rgb(0, 145, 253));
		if(!newTopics.equals("0")){
			myChildTitle = new SpannableStringBuilder(name+"("+newTopics+")");
			myChildTitle.setSpan(myBlackSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			myChildTitle.setSpan(myBlueSpan, name.length(), (name+"("+newTopics+")").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}else{
			myChildTitle = new SpannableStringBuilder(name);
			myChildTitle.setSpan(myBlackSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return myChildTitle;
	}
	
	/**
	 * Returns the stored custom plates as a JSON array of {"plateId": id} objects in _id order, or
	 * "[]" when the table is empty. The empty selection matches every row.
	 */
	public String JsonCustomPlates(Context context){
		JSONArray myCustomPlatesArray =new JSONArray();
		try {
			SQLiteDatabase myDB =new MyDB(context).getWritableDatabase();
			Cursor myCur = myDB.query(BBSHomeConfigActivity.myDBName, null, "", null, null, null, "_id asc");
			if(myCur.getCount() > 0){
				while (myCur.moveToNext()) {
					JSONObject myCustomPlate =new JSONObject();
					myCustomPlate.put("plateId", myCur.getString(myCur.getColumnIndex("id")));
					myCustomPlatesArray.put(myCustomPlate);
				}
			}
			myCur.close();
			myDB.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return myCustomPlatesArray.toString();
	}
	
	/**
	 * Reads every stored plate into memory, empties the table, removes entries whose id is absent
	 * from plateIdList and inserts the rest back in their original order. Reinsertion assigns new
	 * _id values, but since rows go in in read order, _id asc still yields the same sequence.
	 */
	private void ResetCustomPlatesDB(Context context,List<String> plateIdList){
		List<Map<String,Object>> myCustomPlateList = new ArrayList<Map<String,Object>>();
		SQLiteDatabase myDB =new MyDB(context).getWritableDatabase();
		Cursor myCur = myDB.query(BBSHomeConfigActivity.myDBName, null, "", null, null, null, "_id asc");
		if(myCur.getCount() > 0){
			while (myCur.moveToNext()) {
				Map<String,Object> myCustomPlateMap = new HashMap<String,Object>();
				myCustomPlateMap.put("id", myCur.getString(myCur.getColumnIndex("id")));
				myCustomPlateMap.put("name", myCur.getString(myCur.getColumnIndex("name")));
				myCustomPlateList.add(myCustomPlateMap);
			}
		}
		myCur.close();
		// Clearing the whole table here loses nothing, because every row was copied into
		// myCustomPlateList above.
		myDB.delete(BBSHomeConfigActivity.myDBName, null, null);
		// drop custom plates that no longer exist on the server
		Iterator<Map<String,Object>> myCustomPlateIterator = myCustomPlateList.iterator();
		while(myCustomPlateIterator.hasNext()){
			Map<String,Object> myCustomPlateMap = myCustomPlateIterator.next();
			if(!plateIdList.contains(myCustomPlateMap.get("id").toString())){
				myCustomPlateIterator.remove();
			}
		}
		// Only id and name are written back; _id is omitted so SQLite assigns a fresh rowid for
		// each surviving plate.
		for(Map<String,Object> myCustomPlateMap : myCustomPlateList){
			ContentValues myCVcustomPlate =new ContentValues();
			myCVcustomPlate.put("id", myCustomPlateMap.get("id").toString());
			myCVcustomPlate.put("name", myCustomPlateMap.get("name").toString());
			myDB.insert(BBSHomeConfigActivity.myDBName, null, myCVcustomPlate);
		}
		myDB.close();
	}
	
}
