// Part of the stand-in for the app's backend, which is not here: the user's consignee addresses,
// as MyUserConsigneeAddresses sends them; one default address at a time.
package com.talrilia.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressActions {
    static final String[] FIELDS = {"consigneeName", "consigneePhone", "provinceId", "provinceName", "cityId", "cityName",
            "districtId", "districtName", "addressInfo"};
    private final Backend b;
    private final List<JSONObject> addresses;

    public AddressActions(Backend b) {
        this.b = b;
        addresses = b.state("consigneeAddresses");
        b.on("GetUserConsigneeAddresses", req -> Backend.obj("consigneeAddresses", new JSONArray(shown(b, b.user(req)))));
        b.on("UserAddOrUpdateConsigneeAddress", req -> {
            JSONObject user = b.user(req);
            String id = req.opt("consigneeAddressId");
            JSONObject a = id.isEmpty() ? null : find(user, id);
            if (a == null) {
                if (!id.isEmpty()) throw new Fail("收货地址不存在");
                a = Backend.obj("consigneeAddressId", b.nextId("ca"), "userId", user.getString("userId"), "isDefault", false);
                addresses.add(a);
            }
            for (String f : FIELDS) {
                if (req.str(f).trim().isEmpty()) throw new Fail("参数错误：" + f);
                a.put(f, req.str(f));
            }
            List<JSONObject> mine = mine(user);
            if (req.data.optBoolean("isDefault") || mine.size() == 1) {
                for (JSONObject o : mine) o.put("isDefault", o == a);
            }
            return new JSONObject();
        });
        b.on("UserDeleteConsigneeAddress", req -> {
            JSONObject user = b.user(req);
            JSONObject a = find(user, req.str("consigneeAddressId"));
            if (a == null) throw new Fail("收货地址不存在");
            addresses.remove(a);
            List<JSONObject> mine = mine(user);
            if (a.getBoolean("isDefault") && !mine.isEmpty()) mine.get(0).put("isDefault", true);
            return new JSONObject();
        });
    }

    // The user's addresses, in the order they were added.
    public List<JSONObject> mine(JSONObject user) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : addresses) if (Backend.mine(user, a)) list.add(a);
        return list;
    }

    // The user's addresses as the app gets them (without the owner), in the order they were added.
    public static List<JSONObject> shown(Backend b, JSONObject user) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : b.state("consigneeAddresses")) {
            if (!Backend.mine(user, a)) continue;
            JSONObject row = new JSONObject(a.toString());
            row.remove("userId");
            list.add(row);
        }
        return list;
    }

    public JSONObject find(JSONObject user, String id) throws Exception {
        for (JSONObject a : mine(user)) if (a.getString("consigneeAddressId").equals(id)) return a;
        return null;
    }
}
