/*
 * Lists, adds or updates, and deletes the user's consignee addresses through MyNetWork's "store"
 * module, and converts a list reply into row maps. Each request puts MyUser.myUserStoreSession
 * into the body, read when the call is made. myFieldNames drives both parsing and sending, so a
 * map from ConsigneeAddressList has every key that AddOrUpdateConsigneeAddress reads back. The one
 * exception is the id, which is renamed on the way in and out. The array is the class's only
 * state.
 */
package com.talrilia.user;

import android.content.Context;
import android.os.Handler;

import com.talrilia.functions.MyNetWork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's consignee addresses. A row map holds id, consigneeName, consigneePhone, provinceId,
 * provinceName, cityId, cityName, districtId, districtName, addressInfo (Strings) and isDefault
 * (Boolean); on the wire the id is consigneeAddressId, as in settlement's consigneeAddressInfo.
 */
public class MyUserConsigneeAddresses
{
    /**
     * These nine fields are copied as strings in both directions, in this order. Adding a name
     * here makes the field required both when parsing and when sending.
     */
    private String[] myFieldNames = new String[] { "consigneeName", "consigneePhone", "provinceId", "provinceName", "cityId", "cityName", "districtId", "districtName", "addressInfo" };

    //获取收货地址列表
    public void GetConsigneeAddresses(Context context, Handler handler)
    {
        try
        {
            JSONObject jsonRequest = new JSONObject();

            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);

            new MyNetWork().SendRequest(context, handler, "getConsigneeAddresses", "store", "GetUserConsigneeAddresses", jsonRequest);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    //收货地址列表：result.consigneeAddresses[]
    public List<Map<String, Object>> ConsigneeAddressList(JSONObject result)
    {
        // The list is created before parsing so that a failed parse still returns a list of the
        // rows read so far.
        List<Map<String, Object>> consigneeAddressList = new ArrayList<Map<String, Object>>();

        try
        {
            JSONArray jsonAddresses = result.getJSONArray("consigneeAddresses");
            for (int i = 0; i < jsonAddresses.length(); i++)
            {
                JSONObject jsonAddress = jsonAddresses.getJSONObject(i);

                Map<String, Object> consigneeAddressMap = new HashMap<String, Object>();
                // The wire name consigneeAddressId is stored under id, and
                // AddOrUpdateConsigneeAddress maps it back.
                consigneeAddressMap.put("id", jsonAddress.getString("consigneeAddressId"));
                for (String fieldName : myFieldNames)
                {
                    // getString throws on a missing field, so one incomplete entry ends parsing
                    // and only the rows before it are returned.
                    consigneeAddressMap.put(fieldName, jsonAddress.getString(fieldName));
                }
                consigneeAddressMap.put("isDefault", jsonAddress.getBoolean("isDefault"));
                consigneeAddressList.add(consigneeAddressMap);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return consigneeAddressList;
    }

    //新增（id为空）或修改收货地址，isDefault为true时设为默认地址
    public void AddOrUpdateConsigneeAddress(Context context, Handler handler, Map<String, Object> consigneeAddressMap)
    {
        try
        {
            JSONObject jsonRequest = new JSONObject();

            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            // Every key, id included, must be present with a non-null value, because toString is
            // called on each value. An empty id string is still sent as consigneeAddressId.
            jsonRequest.put("consigneeAddressId", consigneeAddressMap.get("id").toString());
            for (String fieldName : myFieldNames)
            {
                jsonRequest.put(fieldName, consigneeAddressMap.get(fieldName).toString());
            }
            // The value goes through toString and parseBoolean, so Boolean.TRUE or "true" in any
            // case gives true. Anything else, such as "yes" or "1", gives false.
            jsonRequest.put("isDefault", Boolean.parseBoolean(consigneeAddressMap.get("isDefault").toString()));

            // The message key, module store and action match the list call's naming, and the reply
            // goes to the caller's handler through MyNetWork.
            new MyNetWork().SendRequest(context, handler, "addOrUpdateConsigneeAddress", "store", "UserAddOrUpdateConsigneeAddress", jsonRequest);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    //删除收货地址
    public void DeleteConsigneeAddress(Context context, Handler handler, String consigneeAddressId)
    {
        try
        {
            JSONObject jsonRequest = new JSONObject();

            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            // The id is sent as given, with no check that it names an existing address.
            jsonRequest.put("consigneeAddressId", consigneeAddressId);

            new MyNetWork().SendRequest(context, handler, "deleteConsigneeAddress", "store", "UserDeleteConsigneeAddress", jsonRequest);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
