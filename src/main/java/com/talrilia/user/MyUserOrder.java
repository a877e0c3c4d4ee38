/*
 * Performs actions on one user order. DeleteOrder, CloseOrder and ReceiveCommodities each send one
 * store or user request through MyNetWork, tagged for the given handler. GoToLogisticsPage,
 * GoToEvaluatePage and GoToPaymentPage open a screen with the order id as an extra, and BuyAgain
 * refills the cart. The class keeps no state, so every method receives the context or Activity it
 * needs as a parameter.
 */
package com.talrilia.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.talrilia.functions.MyNetWork;
import com.talrilia.mobile.StoreCartActivity;
import com.talrilia.mobile.StoreOrderPaymentActivity;
import com.talrilia.mobile.UserOrderEvaluateActivity;
import com.talrilia.mobile.UserOrderLogisticsActivity;
import com.talrilia.store.MyStore;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUserOrder
{
    //删除订单
    public void DeleteOrder(Context context, Handler handler, String orderId)
    {
        try
        {
            JSONObject jsonRequest = new JSONObject();

            // The store session is read from the static MyUser fields, so a login must have filled
            // them first.
            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            jsonRequest.put("orderId", orderId);

            MyNetWork myNetWork = new MyNetWork();
            myNetWork.SendRequest(context, handler, "deleteOrder", "store", "UserDeleteOrder", jsonRequest);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    //关闭订单
    public void CloseOrder(Context context, Handler handler, String orderId)
    {
        try
        {
            JSONObject jsonRequest = new JSONObject();

            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            jsonRequest.put("orderId", orderId);

            MyNetWork myNetWork = new MyNetWork();
            myNetWork.SendRequest(context, handler, "closeOrder", "store", "UserCloseOrder", jsonRequest);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    //跳转到物流页面
    public void GoToLogisticsPage(Activity activity, String orderId)
    {
        Intent intent = new Intent(activity, UserOrderLogisticsActivity.class);
        intent.putExtra("orderId", orderId);
        activity.startActivity(intent);
    }

    //跳转到评价页面
    public void GoToEvaluatePage(Activity activity, String orderId, String type)
    {
        Intent intent = new Intent(activity, UserOrderEvaluateActivity.class);
        intent.putExtra("orderId", orderId);

        // Only type "unevaluate" opens the page for a result, with request code 0; any other type
        // opens it with no result returned.
        if (type.equals("unevaluate"))
        {
            activity.startActivityForResult(intent, 0);
        }
        else
        {
            activity.startActivity(intent);
        }
    }

    //跳转到支付页面
    public void GoToPaymentPage(Activity activity, String type, String orderId)
    {
        Bundle bundle = new Bundle();
        // The caller's type string travels as "sourcePage" beside the order id.
        bundle.putString("sourcePage", type);
        bundle.putString("orderId", orderId);

        Intent intent = new Intent(activity, StoreOrderPaymentActivity.class);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 0);
    }

    //接收货物
    public void ReceiveCommodities(Context context, Handler handler, String orderId)
    {
        try
        {
            JSONObject jsonRequest = new JSONObject();

            // Only the order id is sent here, with no userStoreSession, unlike DeleteOrder and
            // CloseOrder.
            jsonRequest.put("orderId", orderId);

            MyNetWork myNetWork = new MyNetWork();
            myNetWork.SendRequest(context, handler, "receiveCommodities", "user", "UserReceiveCommodities", jsonRequest);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    //再次购买
    public void BuyAgain(Context context, List<Map<String, Object>> commodities)
    {
        // Each map needs an "id" key and a numeric "count" string. For example, id "A1" with count
        // "2" calls InsertOrUpdateCartDB(context, "A1", 2, false). A non-numeric count throws
        // NumberFormatException, leaving earlier items in the cart and the cart screen unopened.
        for (Map<String, Object> tmpObj : commodities)
        {
            //商品Id
            String commodityId = tmpObj.get("id").toString();

            //商品数量
            int commodityCount = Integer.parseInt(tmpObj.get("count").toString());

            //将商品添加到购物车数据库
            MyStore tmpMyStore = new MyStore();
            tmpMyStore.InsertOrUpdateCartDB(context, commodityId, commodityCount, false);
        }

        // The cart screen opens after all items are written, and the context must be an Activity
        // because of the cast.
        Intent intent = new Intent(context, StoreCartActivity.class);
        ((Activity) context).startActivity(intent);
    }
}
