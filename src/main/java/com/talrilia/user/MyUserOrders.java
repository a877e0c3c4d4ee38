/*
 * Loads one type of a user's orders from the store server and reshapes the reply for display.
 * GetData sends the request; the reply is meant for DataList, which builds one map per order
 * holding a list of commodity maps. ViewList then flattens those orders into a list of row maps,
 * each tagged by "viewType" as divider, title, commodity, info or control. The order type and page
 * size are fixed at construction and read from the session in MyUser.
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

public class MyUserOrders
{
    //订单类型
    private String myOrdersType = "";

    //请求的订单数量
    private String myOrdersCount = "5";

    //上下文
    private Context myContext;
    //句柄
    private Handler myHandler;

    //构造函数
    public MyUserOrders(Context context, Handler handler, String ordersType)
    {
        myContext = context;
        myHandler = handler;
        myOrdersType = ordersType;
    }

    //获取用户订单
    public void GetData(int pagingFlagId)
    {
        try
        {
            JSONObject jsonRequest = new JSONObject();

            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            jsonRequest.put("ordersType", myOrdersType);
            jsonRequest.put("ordersCount", myOrdersCount);
            // pagingFlagId is sent as a number, while ordersCount is sent as a string.
            jsonRequest.put("pagingFlagId", pagingFlagId);

            MyNetWork myNetWork = new MyNetWork();
            myNetWork.SendRequest(myContext, myHandler, "getOrders", "store", "GetUserOrders", jsonRequest);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    //创建数据列表
    public List<Map<String, Object>> DataList(JSONObject result)
    {
        // Returns the orders parsed before any JSONException, never null. A missing key in order i
        // drops that order and every later one, and an empty "orders" array gives an empty list.
        List<Map<String, Object>> tmpDataList = new ArrayList<>();

        try
        {
            //订单数组
            JSONArray jsonArrayOrders = result.getJSONArray("orders");

            for (int i = 0; i < jsonArrayOrders.length(); i++)
            {
                //商品列表
                List<Map<String, Object>> tmpCommodityList = new ArrayList<>();

                //商品数组
                JSONArray jsonArrayCommodities = jsonArrayOrders.getJSONObject(i).getJSONArray("commodities");

                for (int j = 0; j < jsonArrayCommodities.length(); j++)
                {
                    //商品
                    Map<String, Object> tmpCommodityMap = new HashMap<>();

                    // Server keys are renamed, for example commodityId to "id", and every value is
                    // kept as a string, including price and count.
                    tmpCommodityMap.put("id", jsonArrayCommodities.getJSONObject(j).getString("commodityId"));
                    tmpCommodityMap.put("iconUrl", jsonArrayCommodities.getJSONObject(j).getString("commodityIconUrl"));
                    tmpCommodityMap.put("name", jsonArrayCommodities.getJSONObject(j).getString("commodityName"));
                    tmpCommodityMap.put("specification", jsonArrayCommodities.getJSONObject(j).getString("commoditySpecification"));
                    tmpCommodityMap.put("price", jsonArrayCommodities.getJSONObject(j).getString("commodityPrice"));
                    tmpCommodityMap.put("count", jsonArrayCommodities.getJSONObject(j).getString("commodityCount"));

                    tmpCommodityList.add(tmpCommodityMap);
                }

                //订单
                Map<String, Object> tmpOrderMap = new HashMap<>();

                tmpOrderMap.put("orderId", jsonArrayOrders.getJSONObject(i).getString("orderId"));
                tmpOrderMap.put("orderType", jsonArrayOrders.getJSONObject(i).getString("orderType"));
                // The server key is read with a capital "O" and stored under the lower-case
                // "orderTransportationCost".
                tmpOrderMap.put("orderTransportationCost", jsonArrayOrders.getJSONObject(i).getString("OrderTransportationCost"));
                tmpOrderMap.put("orderAmount", jsonArrayOrders.getJSONObject(i).getString("orderAmount"));
                tmpOrderMap.put("commodities", tmpCommodityList);

                tmpDataList.add(tmpOrderMap);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return tmpDataList;
    }

    //创建订单列表
    //将数据列表中的每一个订单分成每一个视图
    //data:数据列表
    //type:type=true-所有项上方绘制分隔线   type=false-第一项上方不绘制分隔线
    public List<Map<String, Object>> ViewList(List<Map<String, Object>> data, boolean type)
    {
        // Example with type false, where order 1 has two commodities and order 2 has one: the rows
        // are title, commodity, commodity, info, control, divider, title, commodity, info,
        // control, which makes 10. With type true, a divider also comes before the first title,
        // which makes 11.
        List<Map<String, Object>> tmpViewList = new ArrayList<>();

        for (int i = 0; i < data.size(); i++)
        {
            Map<String, Object> tmpDataMap = data.get(i);

            if (type)
            {
                //在所有项上方绘制分隔线
                tmpViewList.add(DividerViewMap());
            }
            else
            {
                //不在首项上方绘制分隔线
                if (i != 0)
                    tmpViewList.add(DividerViewMap());
            }

            //订单标题
            tmpViewList.add(TitleViewMap(tmpDataMap.get("orderId").toString(), tmpDataMap.get("orderType").toString()));

            //订单商品
            List<Map<String, Object>> tmpViewCommodityList = (List<Map<String, Object>>) tmpDataMap.get("commodities");

            for (int j = 0; j < tmpViewCommodityList.size(); j++)
            {
                //第一个商品上方不绘制分隔线
                if (j == 0)
                {
                    tmpViewList.add(CommodityViewMap(tmpDataMap.get("orderId").toString(), tmpViewCommodityList.get(j), false));
                }
                else
                {
                    tmpViewList.add(CommodityViewMap(tmpDataMap.get("orderId").toString(), tmpViewCommodityList.get(j), true));
                }
            }

            //订单信息
            tmpViewList.add(InfoViewMap(tmpDataMap.get("orderTransportationCost").toString(), tmpDataMap.get("orderAmount").toString()));

            //订单操作栏
            tmpViewList.add(ControlViewMap(tmpDataMap.get("orderId").toString(), tmpDataMap.get("orderType").toString(), tmpViewCommodityList));
        }

        return tmpViewList;
    }

    //分隔线视图Map
    private Map<String, Object> DividerViewMap()
    {
        Map<String, Object> nViewMap = new HashMap<>();
        nViewMap.put("viewType", "divider");

        return nViewMap;
    }

    //标题视图Map
    private Map<String, Object> TitleViewMap(String orderId, String orderType)
    {
        Map<String, Object> nViewMap = new HashMap<>();
        nViewMap.put("viewType", "title");
        nViewMap.put("orderId", orderId);

        // Each of the four known codes gets its own label. Any other value, including an empty
        // one, gets the label in the final branch.
        if (orderType.equals("pending"))
        {
            nViewMap.put("orderType", "待付款");
        }
        else if (orderType.equals("unshipped"))
        {
            nViewMap.put("orderType", "待发货");
        }
        else if (orderType.equals("shipped"))
        {
            nViewMap.put("orderType", "待收货");
        }
        else if (orderType.equals("unevaluate"))
        {
            nViewMap.put("orderType", "待评价");
        }
        else
        {
            nViewMap.put("orderType", "已完成");
        }

        return nViewMap;
    }

    //商品视图Map
    private Map<String, Object> CommodityViewMap(String orderId, Map<String, Object> commodity, boolean hasDivider)
    {
        Map<String, Object> nViewMap = new HashMap<>();
        nViewMap.put("viewType", "commodity");
        nViewMap.put("orderId", orderId);
        nViewMap.put("commodityId", commodity.get("id").toString());
        nViewMap.put("commodityIconUrl", commodity.get("iconUrl").toString());
        nViewMap.put("commodityName", commodity.get("name").toString());
        nViewMap.put("commoditySpecification", commodity.get("specification").toString());
        nViewMap.put("commodityPrice", commodity.get("price").toString());
        nViewMap.put("commodityCount", commodity.get("count").toString());
        // hasDivider is stored as a Boolean, while every other value in this row is a String.
        nViewMap.put("hasDivider", hasDivider);

        return nViewMap;
    }

    //信息视图Map
    private Map<String, Object> InfoViewMap(String orderTransportationCost, String orderAmount)
    {
        Map<String, Object> nViewMap = new HashMap<>();
        nViewMap.put("viewType", "info");
        nViewMap.put("orderTransportationCost", orderTransportationCost);
        nViewMap.put("orderAmount", orderAmount);

        return nViewMap;
    }

    //控制栏视图Map
    private Map<String, Object> ControlViewMap(String orderId, String orderType, List<Map<String, Object>> commodities)
    {
        Map<String, Object> nViewMap = new HashMap<>();
        nViewMap.put("viewType", "control");
        nViewMap.put("orderId", orderId);
        // The control row keeps the raw code, such as "pending", while the title row holds the
        // display label.
        nViewMap.put("orderType", orderType);
        nViewMap.put("commodities", commodities);

        return nViewMap;
    }
}
