/*
 * Sends a request for administrative divisions of a given type and id through MyNetWork, and
 * parses a JSON object's "adminDivisions" array into row maps. Each row map holds "id", "name" and
 * an "isSelected" flag set by comparing its id with a previously chosen id. The two methods share
 * no state; the request call returns nothing itself.
 */
package com.talrilia.functions;

import android.content.Context;
import android.os.Handler;

import com.talrilia.user.MyUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAdminDivisions {

	/**
	 * 获取地区信息
	 * @param context 
	 * @param mHandler
	 * @param adminDivisionType 管理区域类型
	 * @param adminDivisionId 管理区域ID
	 */
	public void GetAdminDivisions(Context context,Handler mHandler,String adminDivisionType,String adminDivisionId){
		
		try {
			// The payload carries the current store session from MyUser along with the requested
			// division type and id, all as string fields.
			JSONObject myJSONObject = new JSONObject();
			myJSONObject.put("userStoreSession",MyUser.myUserStoreSession);
			myJSONObject.put("adminDivisionType",adminDivisionType);
			myJSONObject.put("adminDivisionId",adminDivisionId);
			
			// The request is sent under the tag "getAdminDivisions" to the "store" service method
			// "GetAdministrativeDivisions", with mHandler passed along.
			new MyNetWork().SendRequest(context, mHandler, "getAdminDivisions","store", "GetAdministrativeDivisions", myJSONObject);
			
		} catch (JSONException e) {
			// A JSON build error is only logged, and no request is sent.
			e.printStackTrace();
		}
	}
	
	/**
	 * list管理区域数据
	 * @param myAdminDivisionId 已选管理区域ID
	 * @param myJson 网络获取到的json
	 * @return 管理区域数据List
	 */
	public List<Map<String,Object>> AdminDivisionList(String myAdminDivisionId,JSONObject myJson){
		// Rows are appended in array order; if a JSONException occurs part way, the rows built
		// before it are still returned.
		List<Map<String,Object>> myDataList = new ArrayList<Map<String, Object>>();
		
		try {
			//解析AdminDivisions数据
			JSONArray adminDivisionsJSONArray = myJson.getJSONArray("adminDivisions");
			for(int i = 0;i < adminDivisionsJSONArray.length();i++){
				// Each array element must have string fields "adminDivisionId" and
				// "adminDivisionName", or parsing stops at that element.
				String id = adminDivisionsJSONArray.getJSONObject(i).getString("adminDivisionId");
				Map<String,Object> map= new HashMap<String, Object>();
				map.put("id", id);
				map.put("name", adminDivisionsJSONArray.getJSONObject(i).getString("adminDivisionName"));
				
				//没有已选的话,全设为未选定
				if(id.equals(myAdminDivisionId)){
					// Exactly one row can be marked only if ids are unique; a null selected id
					// matches nothing, so every row gets false.
					map.put("isSelected", true);
				}else{
					map.put("isSelected", false);
				}
				myDataList.add(map);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return myDataList;
	}
	
}
