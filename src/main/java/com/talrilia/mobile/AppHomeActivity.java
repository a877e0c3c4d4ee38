/*
 * Startup screen that runs app startup and loads the stored user, then requests
 * "GetAppStartUpInfo" with `myHandler` as the reply target. `ClassHandler` receives the reply and
 * hands it to `UpdateAllData`, which refreshes local news, keyword, store and user data from the
 * JSON sections. If the app section holds a non-empty recommend image URL, that image is
 * downloaded before leaving. `GoToNextPage` then opens the guide, recommendation or news home
 * screen. It passes the new-app JSON and the recommend map along in a bundle.
 */
package com.talrilia.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyHotSearchKeyword;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.SerializableMap;
import com.talrilia.news.MyNews;
import com.talrilia.store.MyStore;
import com.talrilia.user.MyUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//应用主页
public class AppHomeActivity extends AppCompatActivity{

    private Handler myHandler;
    /**
     * Stays "" when the request fails or appInfo has no "newApp", and GoToNextPage forwards it as
     * is.
     */
    private String myNewAppData="";
    /**
     * Stays null unless UpdateAppInfo finds a non-empty recommend imgUrl; null means skip the
     * image download and never open the recommendation screen.
     */
    private Map<String,Object> myRecommendDataMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_home);

        //初始化
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.app_home, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A relaunch carrying FLAG_ACTIVITY_CLEAR_TOP is treated as a request to leave, so
        // MyApp.Exit is called.
        if((intent.getFlags () & Intent.FLAG_ACTIVITY_CLEAR_TOP ) != 0 ){
            new MyApp().Exit(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is consumed, so the user cannot back out of
        // the startup screen; key repeats and other keys go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            return true; //不执行父类点击事件
        }

        return super.onKeyDown(keyCode, event); //通知父类点击事件
    }

    /**
     * Holds the activity only weakly, so a late network reply does not keep a destroyed screen
     * alive; such replies are dropped by the null check.
     */
    private static class ClassHandler extends Handler {
        WeakReference<AppHomeActivity> currentActivity;

        ClassHandler(AppHomeActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (currentActivity.get() == null) return;
            String resType = msg.getData().getString("type");
            String resMsg = msg.getData().getString("msg");

            // Any "getInfo" reply whose msg is not "success" still calls UpdateAllData, with null,
            // so startup always moves on to the next screen.
            if (resType.equals("getInfo")) {
                if (resMsg.equals("success")) {
                    SerializableMap myMap = (SerializableMap) msg.getData().get("extra");
                    JSONObject result = (JSONObject) myMap.GetMap().get("result");
                    currentActivity.get().UpdateAllData(result);
                } else {
                    currentActivity.get().UpdateAllData(null);
                }
            } else if (resType.equals("downloadImg")) {
                // Navigation follows the download reply whatever its msg; GoToNextPage later
                // checks whether the image file exists.
                currentActivity.get().GoToNextPage();
            }
        }
    }

    //初始化
    private void Init() {
        // Created before the request so the reply has a target.
        myHandler = new ClassHandler(this);

        //应用启动初始化
        new MyApp().StartUp(this);
        //初始化用户信息
        new MyUser().ReadDataFromDB(this);

        //发送请求
        JSONObject jsonInputData = new JSONObject();
        new MyNetWork().SendRequest(this, myHandler, "getInfo", "public", "GetAppStartUpInfo", jsonInputData);
    }

    /**
     * Applies the startup payload; a null result skips all local updates and goes straight to the
     * download-or-navigate choice.
     */
    private void UpdateAllData(JSONObject result) {
        if (result != null) {
            //删除数据表热门搜索关键字
            new MyHotSearchKeyword().DeleteDB(this);

            // Sections run in order and getJSONObject throws on a missing key, so a missing
            // "newsInfo" skips bbs, store and user while appInfo is already applied.
            try {
                UpdateAppInfo(result.getJSONObject("appInfo"));
                UpdateNewsInfo(result.getJSONObject("newsInfo"));
                UpdateBBSInfo(result.getJSONObject("bbsInfo"));
                UpdateStoreInfo(result.getJSONObject("storeInfo"));
                UpdateUserInfo(result.getJSONObject("userInfo"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (myRecommendDataMap != null) {
            //下载图片
            new MyApplication().DownloadImg(myHandler, "", myRecommendDataMap.get("imgUrl").toString());
        } else {
            //跳转至下一页面
            GoToNextPage();
        }
    }

    //更新应用信息
    private void UpdateAppInfo(JSONObject appInfo) {
        try {
            JSONObject jsonNewAppInfo = appInfo.getJSONObject("newApp");
            myNewAppData = jsonNewAppInfo.toString();

            // A missing "recommend" object throws here after myNewAppData is already set.
            String imgUrl = appInfo.getJSONObject("recommend").getString("imgUrl");
            // An empty imgUrl means no recommendation, leaving the map null.
            if (!imgUrl.equals("")) {
                myRecommendDataMap = new HashMap<>();
                myRecommendDataMap.put("imgUrl", imgUrl);
                myRecommendDataMap.put("webUrl", appInfo.getJSONObject("recommend").getString("webUrl"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //更新新闻信息
    private void UpdateNewsInfo(JSONObject newsInfo) {
        try {
            //更新数据表新闻类型
            JSONArray jsonNewsTypes = newsInfo.getJSONArray("newsTypes");
            // An empty array leaves the stored news types untouched.
            if (jsonNewsTypes.length() > 0) {
                new MyNews().UpdateNewsTypesDB(this, jsonNewsTypes);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //更新论坛信息
    private void UpdateBBSInfo(JSONObject bbsInfo) {
        try {
            //更新数据表热门搜索关键字
            List<String> hotSearchKeywordList = new ArrayList<>();
            JSONArray jsonHotSearchKeywords = bbsInfo.getJSONArray("hotSearchKeywords");
            // Each element must be an object with "keyword"; one bad element aborts the loop, and
            // this section writes no keywords.
            for (int i = 0; i < jsonHotSearchKeywords.length(); i++) {
                hotSearchKeywordList.add(jsonHotSearchKeywords.getJSONObject(i).getString("keyword"));
            }
            new MyHotSearchKeyword().UpdateDB(this, "bbs", hotSearchKeywordList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //更新商城信息
    private void UpdateStoreInfo(JSONObject storeInfo) {
        try {
            //更新数据表热门搜索关键字
            List<String> hotSearchKeywordList = new ArrayList<>();
            JSONArray jsonHotSearchKeywords = storeInfo.getJSONArray("hotSearchKeywords");
            for (int i = 0; i < jsonHotSearchKeywords.length(); i++) {
                hotSearchKeywordList.add(jsonHotSearchKeywords.getJSONObject(i).getString("keyword"));
            }
            new MyHotSearchKeyword().UpdateDB(this, "store", hotSearchKeywordList);

            //更新数据表商品分类
            new MyStore().WrireCommoditiesClassificationsDataToDB(this, storeInfo.getJSONArray("commoditiesClassifications"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //更新用户信息
    private void UpdateUserInfo(JSONObject userInfo) {
        try {
            // These are static fields; a missing key partway through leaves the earlier fields
            // updated and the later ones unchanged.
            MyUser.myUserName = userInfo.getString("userName");
            MyUser.myUserSex = userInfo.getString("userSex");
            MyUser.myUserPhone = userInfo.getString("userPhone");
            MyUser.myUserEmail = userInfo.getString("userEmail");
            MyUser.myUserAvatarUrl = userInfo.getString("userAvatarUrl");
            MyUser.myUserStoreLevel = userInfo.getString("userStoreLevel");
            MyUser.myUserBBSLevel = userInfo.getString("userBBSLevel");
            MyUser.alreadySignIn = userInfo.getBoolean("alreadySignIn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //跳转至下一页面
    private void GoToNextPage() {
        Intent it;

        SerializableMap sRecommendDataMap = new SerializableMap();
        // The map is wrapped even when null, so receivers must handle a null map inside.
        sRecommendDataMap.SetMap(myRecommendDataMap);

        Bundle bundle = new Bundle();
        bundle.putString("newAppData", myNewAppData);
        bundle.putSerializable("sRecommendDataMap", sRecommendDataMap);

        //首次加载跳转至引导页面
        if (MyApp.isAppFirstStartup) {
            it = new Intent(AppHomeActivity.this, AppGuideActivity.class);
        } else {
            //非首次加载跳转至推荐页面或主页
            if ((myRecommendDataMap == null) || (!new MyApplication().ImageFile(myRecommendDataMap.get("imgUrl").toString()).exists())) {
                it = new Intent(AppHomeActivity.this, NewsHomeActivity.class);
            } else {
                it = new Intent(AppHomeActivity.this, AppRecommendActivity.class);
            }
        }

        it.putExtras(bundle);
        startActivity(it); //跳转
    }
}
