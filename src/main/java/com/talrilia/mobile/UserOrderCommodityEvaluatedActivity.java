/*
 * Shows the evaluation already left for one commodity of an order. The commodity's icon, name and
 * specification come from the "sMap" extra, while the rating, text and shared images are fetched
 * from the server. Init reads the extras and views, and then GetData shows the progress bar and
 * sends a request whose reply reaches ClassHandler as a "getData" message. Success goes to
 * BindData, which fills the views and reveals the content; failure shows the message and a refresh
 * button that retries GetData. While the progress bar is visible, it blocks every click guarded by
 * IsCanClick.
 */
package com.talrilia.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.store.MyStore;
import com.talrilia.user.MyUser;
import com.talrilia.widgets.MyImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOrderCommodityEvaluatedActivity extends AppCompatActivity {
    private String myOrderId;
    private Handler myHandler;
    private Map<String,Object> myCommodityMap;
    private ProgressBar myProgressBar;
    private LinearLayout myContentLayout, myShareImgLayout, myShareImgContentLayout;
    private ImageView myRefreshBtn;
    private MyImageView myCommodityIconImg;
    private TextView myCommodityNameTxt, myCommoditySpecificationTxt, myEvaluateContentTxt;
    private RatingBar myEvaluateRatingBar;
    private LinearLayout.LayoutParams myImgParams;
    private List<Map<String,Object>> myImgList=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order_commodity_evaluated);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_order_commodity_evaluated, menu);
        // Returning false keeps the inflated menu from being displayed.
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
    protected void onPause(){
        super.onPause();
        // The shared image loader's in-memory cache is emptied each time this screen pauses.
        new MyApplication().ClearImageLoaderMemoryCache();
    }

    public void btnGoBack_click(View v){
        finish();
    }

    public void btnRefresh_click(View v){
        if(IsCanClick()){
            // The button is hidden during the retry, and the handler shows it again only if this
            // request also fails.
            myRefreshBtn.setVisibility(View.GONE);
            GetData();
        }
    }

    public void btnCommodityIcon_click(View v){
        if(IsCanClick()){
            // The commodity page is chosen by the string form of the map's "id" entry.
            new MyStore().GoToCommodityPage(this,myCommodityMap.get("id").toString());
        }
    }

    //初始化
    private void Init(){
        // The caller must supply "orderId" and a SerializableMap under "sMap". The map is later
        // read for "id", "iconUrl", "name" and "specification", and a missing entry throws when
        // toString is called on it.
        Bundle bundle=getIntent().getExtras();
        myOrderId=bundle.getString("orderId");
        myCommodityMap=((SerializableMap)bundle.getSerializable("sMap")).GetMap();
        myHandler=new ClassHandler(this);
        myContentLayout=(LinearLayout)findViewById(R.id.user$order$commodity$evaluated_content_layout);
        myRefreshBtn=(ImageView)findViewById(R.id.user$order$commodity$evaluated_refresh_img);
        myCommodityIconImg=(MyImageView)findViewById(R.id.user$order$commodity$evaluated_commodity_icon_img);
        myCommodityNameTxt=(TextView)findViewById(R.id.user$order$commodity$evaluated_commodity_name_txt);
        myCommoditySpecificationTxt=(TextView)findViewById(R.id.user$order$commodity$evaluated_commodity_specification_txt);
        myEvaluateRatingBar=(RatingBar)findViewById(R.id.user$order$commodity$evaluated_evaluate_ratingbar);
        myEvaluateContentTxt=(TextView)findViewById(R.id.user$order$commodity$evaluated_evaluate_content_txt);
        myShareImgLayout=(LinearLayout)findViewById(R.id.user$order$commodity$evaluated_shareimg_layout);
        myShareImgContentLayout=(LinearLayout)findViewById(R.id.user$order$commodity$evaluated_shareimg_content_layout);
        myProgressBar=(ProgressBar)findViewById(R.id.user$order$commodity$evaluated_progressbar);
        // Loading starts as soon as the views are found; the content layout is made visible only
        // by BindData.
        GetData();
    }

    //获取数据
    private void GetData(){
        // Showing the bar first makes IsCanClick refuse clicks until FinishRequest hides it again.
        myProgressBar.setVisibility(View.VISIBLE);
        try{
            JSONObject jsonRequest=new JSONObject();
            // The session comes from the static MyUser.myUserStoreSession and is sent with the
            // order and commodity ids.
            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            jsonRequest.put("orderId",myOrderId);
            jsonRequest.put("commodityId",myCommodityMap.get("id").toString());
            // The reply is posted to myHandler with type "getData", which is the only type the
            // handler acts on.
            new MyNetWork().SendRequest(this,myHandler,"getData","user","GetUserOrderCommodityEvaluate",jsonRequest);
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    //绑定数据
    private void BindData(JSONObject jsonData){
        //基本信息
        myCommodityIconImg.Init(myCommodityMap.get("iconUrl").toString(), -1, "small");
        // Tapping the icon repeats the check and navigation of btnCommodityIcon_click.
        myCommodityIconImg.BindOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(IsCanClick()) {
                    new MyStore().GoToCommodityPage(UserOrderCommodityEvaluatedActivity.this, myCommodityMap.get("id").toString());
                }
            }
        });
        myCommodityIconImg.LoadImg();
        myCommodityNameTxt.setText(myCommodityMap.get("name").toString());
        myCommoditySpecificationTxt.setText(myCommodityMap.get("specification").toString());
        //评价信息
        try{
            // evaluateRate is read as an int, so a response value of 4.5 would be coerced to 4
            // before it is set as the rating.
            myEvaluateRatingBar.setRating(jsonData.getInt("evaluateRate"));
            myEvaluateContentTxt.setText(jsonData.getString("evaluateContent"));
            JSONArray jsonShareImgs=jsonData.getJSONArray("shareImgs");
            for(int j=0;j<jsonShareImgs.length();j++){
                String shareImgUrl=jsonShareImgs.getJSONObject(j).getString("imgUrl");
                Map<String,Object> imgMap=new HashMap<>();
                imgMap.put("imgUrl",shareImgUrl);
                // Each URL is appended to myImgList in the same order as its view is added, so a
                // view's index in the content layout matches its entry in the list given to the
                // gallery.
                myImgList.add(imgMap);
                // A single LayoutParams is built for the first image and reused for every image
                // view: 60dp square with a 10dp right margin.
                if(myImgParams == null) {
                    myImgParams=new LinearLayout.LayoutParams(new MyApp().DPConvertToPX(this, 60), new MyApp().DPConvertToPX(this, 60));
                    myImgParams.setMargins(0, 0, new MyApp().DPConvertToPX(this, 10), 0);
                }
                ImageView iconImg=new ImageView(this);
                iconImg.setLayoutParams(myImgParams);
                iconImg.setScaleType(ImageView.ScaleType.FIT_XY);
                // Opens MyGalleryActivity with the whole image list, starting at the tapped view's
                // position; for the third image, indexOfChild gives 2.
                new MyApplication().LoadImage(iconImg,shareImgUrl, -1, "small", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (IsCanClick()) {
                            SerializableMap sMap = new SerializableMap();
                            sMap.SetMap("imgs", myImgList);
                            Bundle bundle = new Bundle();
                            bundle.putString("imgLoadType", "byUrl");
                            bundle.putSerializable("sMap", sMap);
                            bundle.putString("viewMode","default");
                            bundle.putInt("viewPosition",myShareImgContentLayout.indexOfChild(v));
                            Intent intent = new Intent(UserOrderCommodityEvaluatedActivity.this, MyGalleryActivity.class);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 0);
                        }
                    }
                });
                myShareImgContentLayout.addView(iconImg);
            }
            // The shared-image section stays hidden when the response lists no images.
            if(myShareImgContentLayout.getChildCount()>0){
                myShareImgLayout.setVisibility(View.VISIBLE);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        // These steps come after the catch, so a parse error partway through still shows the
        // content and hides the bar. Any images added before the error remain.
        myContentLayout.setVisibility(View.VISIBLE);
        FinishRequest("");
    }

    //验证防重复点击
    private boolean IsCanClick(){
        // Clicks are refused while a request is running; otherwise MyValidate.IsCanShortClick
        // decides.
        if(myProgressBar.getVisibility()==View.VISIBLE){
            return false;
        }else{
            return new MyValidate().IsCanShortClick();
        }
    }

    //统一请求和处理结束的处理
    private void FinishRequest(String msg){
        // An empty message, as BindData passes, only hides the progress bar.
        if(!msg.equals("")){
            new MyMsg().ShowMessage(this,msg,false);
        }
        if(myProgressBar.getVisibility()==View.VISIBLE){
            myProgressBar.setVisibility(View.GONE);
        }
    }

    //静态内部类
    private static class ClassHandler extends Handler {
        /**
         * Held weakly so a pending reply does not keep a closed activity alive; replies that
         * arrive after it is collected are dropped.
         */
        WeakReference<UserOrderCommodityEvaluatedActivity> currentActivity;

        ClassHandler(UserOrderCommodityEvaluatedActivity activity) {
            currentActivity=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            UserOrderCommodityEvaluatedActivity activity=currentActivity.get();
            if(activity==null){
                return;
            }
            String handleType = msg.getData().getString("type");
            String result=msg.getData().getString("msg");
            // Message types other than "getData" are ignored.
            if(handleType.equals("getData")){
                if(result.equals("success")){
                    // On success, the "result" entry of the "extra" map must be a JSONObject.
                    currentActivity.get().BindData((JSONObject) ((SerializableMap)msg.getData().get("extra")).GetMap().get("result"));
                }else{
                    currentActivity.get().myRefreshBtn.setVisibility(View.VISIBLE);
                    // On failure, the refresh button comes back so the user can retry, and the
                    // "err：" prefix is removed from the message shown.
                    currentActivity.get().FinishRequest(result.replace("err：",""));
                }
            }
        }
    }
}
