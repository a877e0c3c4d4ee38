/*
 * Sends collect, uncollect, collect-status and collect-list requests to the "user" module through
 * MyNetWork, and turns a list reply into row maps. Collect, UnCollect and GetStatus all go through
 * SendRequest. It builds one body of collectObjectId and collectType, and only the message key and
 * action name change between the three. GetData builds its own body with collectType and
 * pagingFlagId. The class has no fields, so the calls share no state and need no order.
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
 * The user's collects. collectType is "news", "post" or "product"; collectObjectId is the id of
 * the article, post or commodity.
 */
public class MyUserCollects
{
    //收藏
    public void Collect(Context context, Handler handler, String collectObjectId, String collectType)
    {
        SendRequest(context, handler, "userCollect", "UserCollect", collectObjectId, collectType);
    }

    //取消收藏
    public void UnCollect(Context context, Handler handler, String collectObjectId, String collectType)
    {
        SendRequest(context, handler, "userUnCollect", "UserUnCollect", collectObjectId, collectType);
    }

    //获取收藏状态，result.isCollected
    public void GetStatus(Context context, Handler handler, String collectObjectId, String collectType)
    {
        // The body is the same as for Collect and UnCollect; only the key getCollectStatus and the
        // action GetUserCollectStatus tell this request apart.
        SendRequest(context, handler, "getCollectStatus", "GetUserCollectStatus", collectObjectId, collectType);
    }

    //获取收藏列表，pagingFlagId为空取第一页，否则取该收藏之后的一页
    public void GetData(Context context, Handler handler, String collectType, String pagingFlagId)
    {
        try
        {
            JSONObject jsonRequest = new JSONObject();

            jsonRequest.put("collectType", collectType);
            // JSONObject.put with a null value removes the key, so a null pagingFlagId leaves the
            // field out of the body, while an empty string sends it as empty.
            jsonRequest.put("pagingFlagId", pagingFlagId);

            new MyNetWork().SendRequest(context, handler, "getUserCollects", "user", "GetUserCollects", jsonRequest);
        }
        catch (JSONException e)
        {
            // If building the body fails, the exception is only printed: no request is sent and
            // nothing reaches the handler.
            e.printStackTrace();
        }
    }

    //收藏列表：result.collects[]
    public List<Map<String, Object>> DataList(JSONObject result)
    {
        // The list is created before parsing so that a list, perhaps empty, is returned even when
        // parsing fails.
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

        try
        {
            // getJSONArray throws when collects is missing or is not an array, and the catch below
            // then returns the empty list.
            JSONArray jsonCollects = result.getJSONArray("collects");
            for (int i = 0; i < jsonCollects.length(); i++)
            {
                JSONObject jsonCollect = jsonCollects.getJSONObject(i);

                Map<String, Object> dataMap = new HashMap<String, Object>();
                // Each field is read with a throwing getter, so an entry that lacks any key stops
                // the loop. Earlier rows are kept and that row and later ones are dropped; if the
                // third of five entries lacks isValid, two rows come back. isValid is stored as a
                // Boolean and the other four as Strings.
                dataMap.put("collectObjectId", jsonCollect.getString("collectObjectId"));
                dataMap.put("collectObjectIconUrl", jsonCollect.getString("collectObjectIconUrl"));
                dataMap.put("collectObjectTitle", jsonCollect.getString("collectObjectTitle"));
                dataMap.put("collectDate", jsonCollect.getString("collectDate"));
                dataMap.put("isValid", jsonCollect.getBoolean("isValid"));
                dataList.add(dataMap);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return dataList;
    }

    /**
     * msgKey and action are passed on unchanged to MyNetWork, together with the module name user
     * and the two-field body.
     */
    private void SendRequest(Context context, Handler handler, String msgKey, String action, String collectObjectId, String collectType)
    {
        try
        {
            JSONObject jsonRequest = new JSONObject();

            jsonRequest.put("collectObjectId", collectObjectId);
            jsonRequest.put("collectType", collectType);

            new MyNetWork().SendRequest(context, handler, msgKey, "user", action, jsonRequest);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
