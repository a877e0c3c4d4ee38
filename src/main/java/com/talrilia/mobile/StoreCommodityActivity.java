/*
 * Shows one store commodity, chosen by the "id" intent extra, and lets the user browse its images,
 * promotions, prompts, comments, recommendations and sibling specifications. From the same screen
 * the user can follow the commodity, add it to the cart, buy it now or open customer service.
 * Every server call goes through MyNetWork with myHandler, and ClassHandler matches each reply's
 * type string and hands it to a success, failure or status method on the main thread.
 * GetMainInfoSuccess stores the commodity fields first and then fills the head bar, the sections,
 * the bottom bar and the right-side sliding menu, all of which read those fields. Boolean
 * in-flight flags block repeat recommendation, specification and follow requests until the handler
 * clears them. Login-gated buttons open UserLoginActivity, and a result code of 200 triggers a
 * fresh follow-status query.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyBrowser;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.store.MyStore;
import com.talrilia.user.MyUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single commodity. List rows and the side menu are inflated with a null parent,
 * which the suppressed lint warning covers, so their layout parameters come from the later addView
 * call or are set explicitly.
 */
@SuppressLint("InflateParams")
public class StoreCommodityActivity extends AppCompatActivity {

    //Handler
    private Handler myHandler;

    //参数
    private String myCommodityId;
    /**
     * Retry dialog for a failed main-info load. It is built on the first failure and shown again
     * on later ones; its Retry button reruns GetMainInfo and Cancel only dismisses it.
     */
    private AlertDialog myMainAlertDialog;

    //主界面
    private ImageView myMainRefreshBtn;
    /**
     * Image carousel for the head bar, fed by MyMainHeadBarImgsPagerAdapter from the views in
     * myMainImgViewList.
     */
    private ViewPager myMainHeadBarImgsViewPager;
    /**
     * Dot indicator for the carousel: one non-clickable RadioButton per image, with ids offset
     * from myMainImgsRadioButtonBaseId so a page index maps straight to a button id.
     */
    private RadioGroup myMainHeadBarImgsRadioGroup;
    private TextView myMainHeadBarCommodityNameTxt,myMainHeadBarCommodityIntroductionTxt;
    private TextView myMainHeadBarCommodityPriceTxt,myMainHeadBarCommoditySalesCount;
    /**
     * Promotion section wrapper, made visible only after at least one promotion row has been added
     * to its content layout.
     */
    private LinearLayout myMainSalesPromotionInfosLayout;
    private LinearLayout myMainSalesPromotionInfosContentLayout;
    private TextView myMainSpecificationContentTxt;
    /**
     * Prompt section wrapper; like the promotion one, it becomes visible only when at least one
     * prompt row exists.
     */
    private LinearLayout myMainPromptsLayout;
    private LinearLayout myMainPromptsContentLayout;
    /**
     * Specification section, which InitMainSpecification always shows, even when the text it
     * receives is empty.
     */
    private LinearLayout myMainSpecificationLayout;
    /**
     * Comment block. It is shown once the comment info has parsed, while its inner list appears
     * only if there are comments.
     */
    private LinearLayout myMainCommentInfoLayout;
    private LinearLayout myMainCommentInfoContentLayout;
    /**
     * Recommendation strip. The first UpdateMainRecommends call makes it visible, and later calls
     * scroll it back to the start instead.
     */
    private LinearLayout myMainRecommendsLayout;
    private HorizontalScrollView myMainRecommendsHorScrollView;
    /**
     * Four fixed recommendation slots. Each tag holds the commodity id shown in the slot, or an
     * empty string while the slot is unfilled, which MyMainRecommendsCommodityClickListener treats
     * as nothing to open.
     */
    private LinearLayout myMainRecommendCommodity1Layout,myMainRecommendCommodity2Layout;
    private LinearLayout myMainRecommendCommodity3Layout,myMainRecommendCommodity4Layout;
    /**
     * Layout made visible by GetMainInfoSuccess once the sections above it have been filled.
     */
    private LinearLayout myMainPullLayout;
    private ImageView myMainBottomBarAttentionBtn;
    /**
     * The add-to-cart and buy-now buttons sit inside myMainBottomBarControlLayout; UpdateBottomBar
     * hides that whole group and shows the no-commodity button when the commodity is not valid.
     */
    private Button myMainBottomBarAddToCartBtn,myMainBottomBarBuyNowBtn,myMainBottomBarNoCommodityBtn;
    private LinearLayout myMainBottomBarControlLayout;
    private WebView myMainDetailsWebView;
    /**
     * Hidden helper page for customer service. Its page script is run through CallCustomServices
     * once a page has finished loading in it.
     */
    private WebView myMainCustomServicesWebView;
    /**
     * Set true by the customer-service WebViewClient when a page finishes loading. Until then, a
     * customer-service tap loads the helper page instead of calling its script.
     */
    private boolean isMainCustomServicesWebViewPageFinished;
    /**
     * Overlay shown by btnMainSpecification_click while the side menu is open; the menu's close
     * listener hides it again.
     */
    private ImageView myMainMaskingImg;
    /**
     * Base for the indicator RadioButton ids, drawn once in Init as (nextInt(9999) % 9000) + 1000,
     * which always lies between 1000 and 9999. For example, a draw of 9500 gives 500 + 1000 =
     * 1500, so image i gets id 1500 + i.
     */
    private int myMainImgsRadioButtonBaseId;
    /**
     * Image URLs in carousel order, each held as a one-entry map under imgUrl and handed to the
     * gallery page. Index i here matches index i in myMainImgViewList and in myCommodityImgs.
     */
    private List<Map<String,Object>> myMainImgList = new ArrayList<>();
    /**
     * One ImageView per carousel page, all created up front. Only page 0 has its image loaded at
     * once; the others are loaded when their page is selected.
     */
    private List<View> myMainImgViewList = new ArrayList<>();
    /**
     * Recommendation batch currently on screen, starting at 1 for the batch delivered with the
     * main info. A refresh asks for this value + 1, and only a successful reply increments it.
     * After two successful refreshes the next request asks for batch 4, and a failed request is
     * retried with the same number.
     */
    private int myMainRecommendBatchCount = 1;
    /**
     * True while a recommendation request is outstanding. ClassHandler clears it on any
     * getMainRecommends reply, whether it succeeded or failed.
     */
    private boolean isMainUpdatingRecommends;
    /**
     * Commodity fields saved by GetMainInfoSuccess before any view is filled, because the head
     * bar, the bottom bar and the menu all read them.
     */
    private String myCommodityIconUrl;
    private String myCommodityName;
    private String myCommodityPrice;
    /**
     * Server image list. InitMainHeadBar and the page-change listener read the imgUrl of entry i
     * for carousel page i.
     */
    private JSONArray myCommodityImgs;
    /**
     * Whether the logged-in user follows this commodity. ClassHandler flips it after each
     * successful follow or unfollow request and replaces it with the server value after a status
     * query.
     */
    private boolean isCommodityAttention;
    /**
     * True from a follow or unfollow tap until its reply arrives, so further taps during that time
     * send nothing.
     */
    private boolean isMainUpdatingAttentionStatus;
    /**
     * Whether the commodity can be bought. When false, add-to-cart and buy-now are blocked, and
     * both the bottom bar and the menu switch to their no-commodity buttons.
     */
    private boolean isCommodityValid;

    //侧边菜单
    private SlidingMenu myMenu;
    /**
     * Root of the side menu layout, inflated in Init and handed to the SlidingMenu as its menu
     * view.
     */
    private FrameLayout myMenuLayout;
    /**
     * Menu refresh button. It is hidden while specifications are requested and shown again by
     * ClassHandler only when that request fails.
     */
    private ImageView myMenuRefreshBtn;
    private ImageView myMenuCommodityIconImg;
    private TextView myMenuCommodityNameTxt,myMenuCommodityPriceTxt;
    private LinearLayout myMenuCommodityLayout;
    /**
     * Specification rows. Its child count is the "already loaded" check used when the menu opens
     * and by the menu's add-to-cart button.
     */
    private LinearLayout myMenuSpecificationsLayout;
    private Button myMenuAddToCartBtn,myMenuNoCommodityBtn;
    /**
     * True while a specification request is outstanding; ClassHandler clears it on any
     * getMenuSpecifications reply.
     */
    private boolean isMenuGettingSpecifications;

    //其他
    private long myAddToCartBtnClickedTime;


    //产生
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be in place before Init, because Init finds every main-screen control by
        // id and then starts the main info request right away.
        super.onCreate(savedInstanceState);

        //设置布局
        setContentView(R.layout.activity_store_commodity);

        //初始化
        Init();
    }
    //创建选项菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //加载菜单布局
        getMenuInflater().inflate(R.menu.store_commodity, menu);
        // Returning false keeps the options menu from being shown, even though it has been
        // inflated.
        return false;
    }
    //选项菜单项被选择
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //获取菜单项ID
        int id = item.getItemId();

        //设置菜单项能触发事件
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action; every other item goes to
            // the default handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //暂停
    @Override
    protected void onPause() {
        super.onPause();
        //清空缓存
        new MyApplication().ClearImageLoaderMemoryCache();
    }
    //销毁
    @Override
    protected void onDestroy() {
        // Both WebViews are emptied and then destroyed. The null checks cover a destroy that
        // happens before Init has assigned them.
        super.onDestroy();

        //清空WebView
        if (myMainDetailsWebView != null){
            //从当前视图管理器中删除所有的视图
            myMainDetailsWebView.removeAllViews();
            myMainDetailsWebView.destroy();
        }
        if (myMainCustomServicesWebView != null){
            //从当前视图管理器中删除所有的视图
            myMainCustomServicesWebView.removeAllViews();
            myMainCustomServicesWebView.destroy();
        }
    }
    //活动返回结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only result code 200 is acted on, and the request code is ignored. Any activity started
        // for a result that returns 200 therefore triggers a follow-status query with the current
        // session. ClassHandler applies the answer through UpdateMainAttentionStatus without
        // showing a message.
        switch (resultCode){
            case 200:
                try {
                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
                    jsonRequest.put("commodityId", myCommodityId);
                    new MyNetWork().SendRequest(StoreCommodityActivity.this, myHandler,
                            "getCommodityAttentionStatus", "store", "GetUserCommodityAttentionStatus", jsonRequest);
                }catch (JSONException err){
                    err.printStackTrace();
                }
                break;
        }
    }
    //按键按下
    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        // A first Back press (repeat count 0) closes the side menu if it is open and otherwise
        // finishes the activity. Held-key repeats and all other keys fall through to the default
        // handling.
        boolean res;
        if ((event.getRepeatCount() == 0) && (KeyCode== KeyEvent.KEYCODE_BACK)) {
            if (myMenu.isMenuShowing()){
                //侧边菜单可见时先隐藏再去之前的activity
                myMenu.toggle();
            }else {
                //返回之前的activity
                finish();
            }
            res=true;
        } else {
            res= super.onKeyDown(KeyCode, event);
        }
        return res;
    }


    //回到上一页面按钮点击事件
    public void btnMainGoBack_click(View view){
        // Closes the screen without setting a result.
        finish();
    }
    //主界面刷新按钮点击事件
    public void btnMainRefresh_click(View view){
        //验证按钮点击的有效性
        if (new MyValidate().IsCanShortClick()){
            //刷新主界面
            GetMainInfo();
        }
    }
    //规格按钮点击事件
    public void btnMainSpecification_click(View view){
        //验证按钮点击的有效性
        if (new MyValidate().IsCanShortClick()){
            //设置遮挡可见
            myMainMaskingImg.setVisibility(View.VISIBLE);
            //显示侧边菜单
            myMenu.showMenu();
        }
    }
    //评论按钮点击事件
    public void btnMainComments_click(View view){
        //验证按钮点击的有效性
        if (new MyValidate().IsCanShortClick()){
            //意图
            Intent intent = new Intent(StoreCommodityActivity.this,
                    StoreCommodityCommentsActivity.class);
            //推送商品ID
            intent.putExtra("id", myCommodityId);
            //启动活动
            startActivity(intent);
        }
    }
    //更新推荐商品按钮点击事件
    public void btnUpdateRecommends_click(View view){
        //验证按钮点击的有效性
        if (new MyValidate().IsCanShortClick()){
            // Skipped while an earlier recommendation request is still unanswered; ClassHandler
            // clears the flag when the reply arrives.
            if (!isMainUpdatingRecommends){
                //设置状态
                isMainUpdatingRecommends = true;

                try {
                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("commodityId", myCommodityId);
                    // Asks for the batch after the one on screen. myMainRecommendBatchCount itself
                    // is only advanced in GetMainRecommendsSuccess.
                    jsonRequest.put("batchCount", String.valueOf(myMainRecommendBatchCount+1));
                    //发送请求
                    new MyNetWork().SendRequest(StoreCommodityActivity.this, myHandler,
                            "getMainRecommends", "store", "GetStoreCommodityRecommends", jsonRequest);
                }catch (JSONException err){
                    err.printStackTrace();
                }
            }
        }
    }
    //客服按钮点击事件
    public void btnMainCustomService_click(View view){
        //验证按钮点击的有效性
        if (new MyValidate().IsCanShortClick()){
            //定义包管理
            PackageManager packageManager = getPackageManager();

            // getPackageInfo throws NameNotFoundException when the app package named here is not
            // installed. Control then goes to the catch below, which shows an install prompt
            // instead of opening customer service.
            try {
                //获取信息,QQ包名称为,com.tencent.mobileqq
                packageManager.getPackageInfo("com.tencent.mobileqq", 0);

                // With no network, only an error message is shown, and neither the page nor its
                // script is touched.
                if (new MyApp().NetWorkType(StoreCommodityActivity.this).equals("notconnected")){
                    //提示网络不可用
                    new MyMsg().ShowMessage(StoreCommodityActivity.this,
                            MyMsg.Err_NetWorkIsNotConnected, false);
                }else {
                    //判断页面是否加载完成
                    //未加载完成继续加载
                    if (!isMainCustomServicesWebViewPageFinished){
                        // On first use this loads the local helper page. Its onPageFinished
                        // callback then runs the script 500 ms later, so this same tap still opens
                        // customer service.
                        myMainCustomServicesWebView.loadUrl(
                                "file:///android_asset/customservices/customservices.html");
                    }else {
                        //直接调用接口
                        CallCustomServices();
                    }
                }
            }catch (PackageManager.NameNotFoundException err){
                //提示未安装QQ
                new MyMsg().ShowMessage(StoreCommodityActivity.this,
                        "请先安装手机QQ客户端", false);
            }
        }
    }
    //关注按钮点击事件
    public void btnMainAttention_click(View view){
        //验证按钮点击的有效性
        if (new MyValidate().IsCanShortClick()){
            // Without a login, the login screen opens for a result; onActivityResult then
            // refreshes the follow status.
            if (!MyUser.isLogined){
                //启动登录的intent
                Intent intent = new Intent(StoreCommodityActivity.this, UserLoginActivity.class);
                //启动之后能获得返回结果
                startActivityForResult(intent, 0);
            }else {
                // Ignored while a follow or unfollow reply is still pending.
                if (!isMainUpdatingAttentionStatus){
                    //设置状态
                    isMainUpdatingAttentionStatus = true;

                    try {
                        JSONObject jsonRequest = new JSONObject();
                        jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
                        jsonRequest.put("commodityId", myCommodityId);

                        //发送关注或取消关注请求
                        if (!isCommodityAttention) {
                            // The current flag picks the request: an unfollowed commodity sends a
                            // follow and a followed one sends an unfollow. Both reply types
                            // contain "Attention", so ClassHandler flips the flag when either
                            // succeeds.
                            new MyNetWork().SendRequest(StoreCommodityActivity.this, myHandler,
                                    "commodityAttention", "store", "UserCommodityAttention", jsonRequest);
                        }else {
                            new MyNetWork().SendRequest(StoreCommodityActivity.this, myHandler,
                                    "commodityUnAttention", "store", "UserCommodityUnAttention", jsonRequest);
                        }
                    }catch (JSONException err){
                        err.printStackTrace();
                    }
                }
            }
        }
    }
    //购物车按钮点击事件
    public void btnMainCart_click(View view){
        //验证按钮点击的有效性
        if (new MyValidate().IsCanShortClick()){
            // Opening the cart also requires a login; otherwise the login screen is started for a
            // result.
            if (!MyUser.isLogined){
                //启动登录的intent
                Intent intent = new Intent(StoreCommodityActivity.this, UserLoginActivity.class);
                //启动之后能获得返回结果
                startActivityForResult(intent, 0);
            }else {
                //意图
                Intent intent = new Intent(StoreCommodityActivity.this, StoreCartActivity.class);
                //启动活动
                startActivity(intent);
            }
        }
    }
    //主界面加入购物车按钮点击事件
    public void btnMainAddToCart_click(View view){
        //验证按钮点击的有效性
        if (IsCanAddToCart()){
            // IsCanAddToCart has already recorded this tap's time, so even a tap that is
            // redirected to login starts a new 2000 ms window.
            if (!MyUser.isLogined){
                //启动登录的intent
                Intent intent = new Intent(StoreCommodityActivity.this, UserLoginActivity.class);
                //启动之后能获得返回结果
                startActivityForResult(intent, 0);
            }else {
                //写入购物车
                new MyStore().InsertOrUpdateCartDB(StoreCommodityActivity.this, myCommodityId, 1, true);
            }
        }
    }
    //立即购买按钮点击事件
    public void btnMainBuyNow_click(View view){
        //验证按钮点击的有效性
        if (new MyValidate().IsCanShortClick() && isCommodityValid){
            // Buy now needs a passing short-click check, a valid commodity and a login, checked in
            // that order.
            if (!MyUser.isLogined){
                //启动登录的intent
                Intent intent = new Intent(StoreCommodityActivity.this, UserLoginActivity.class);
                //启动之后能获得返回结果
                startActivityForResult(intent, 0);
            }else {
                // Builds a one-item order, this commodity with a count of "1", and passes it to
                // the settlement screen as a JSON array string in the commodities extra.
                JSONArray jsonCommodities = new JSONArray();
                try {
                    //本商品
                    JSONObject jsonCommodity = new JSONObject();
                    jsonCommodity.put("commodityId", myCommodityId);
                    jsonCommodity.put("commodityCount", "1");
                    jsonCommodities.put(jsonCommodity);
                }catch (JSONException err){
                    err.printStackTrace();
                }

                //启动新页面
                Intent intent = new Intent(StoreCommodityActivity.this, StoreSettlementActivity.class);
                //传递
                intent.putExtra("commodities", jsonCommodities.toString());
                startActivity(intent);
            }
        }
    }
    //侧边菜单隐藏按钮点击事件
    public void btnMenuHide_click(View view){
        //隐藏侧边菜单
        myMenu.showContent();
    }
    //侧边菜单刷新按钮点击事件
    public void btnMenuRefresh_click(View view){
        //获取商品规格
        GetMenuSpecifications();
    }
    //侧边菜单加入购物车按钮点击事件
    public void btnMenuAddToCart_click(View view){
        //验证按钮点击的有效性
        if (IsCanAddToCart()){
            // Same shared 2000 ms tap window and login rule as the bottom-bar add-to-cart button.
            if (!MyUser.isLogined){
                //启动登录的intent
                Intent intent = new Intent(StoreCommodityActivity.this, UserLoginActivity.class);
                //启动之后能获得返回结果
                startActivityForResult(intent, 0);
            }else {
                // Writing to the cart is allowed only once the specification list has loaded;
                // otherwise the user is asked to load the specifications first.
                if (myMenuSpecificationsLayout.getChildCount() > 0){
                    //写入购物车
                    new MyStore().InsertOrUpdateCartDB(StoreCommodityActivity.this, myCommodityId, 1, true);
                }else {
                    //提示
                    new MyMsg().ShowMessage(StoreCommodityActivity.this, "请先获取商品规格", false);
                }
            }
        }

    }


    //初始化
    @SuppressLint("SetJavaScriptEnabled")
    private void Init(){
        //初始化Handler
        myHandler = new ClassHandler(StoreCommodityActivity.this);

        //获取intent数据
        Intent intent = getIntent();
        //商品ID
        myCommodityId = intent.getStringExtra("id");

        //随机生成ImgsRadioButton基础ID
        myMainImgsRadioButtonBaseId = (new Random().nextInt(9999) % 9000) + 1000;

        //获取主界面控件实例
        myMainRefreshBtn = (ImageView) findViewById(R.id.wstx_store$commodity_main_refresh_btn);
        // Every control below comes from activity_store_commodity. The four recommendation slots
        // start with an empty tag, so a tap before any recommendations arrive does nothing.
        myMainHeadBarImgsViewPager = (ViewPager) findViewById(
                R.id.wstx_store$commodity_main_headbar_imgs_viewpager);
        myMainHeadBarImgsRadioGroup = (RadioGroup) findViewById(
                R.id.wstx_store$commodity_main_headbar_imgs_radiogroup);
        myMainHeadBarCommodityNameTxt = (TextView) findViewById(
                R.id.wstx_store$commodity_main_headbar_name_txt);
        myMainHeadBarCommodityIntroductionTxt = (TextView) findViewById(
                R.id.wstx_store$commodity_main_headbar_introduction_txt);
        myMainHeadBarCommodityPriceTxt = (TextView) findViewById(
                R.id.wstx_store$commodity_main_headbar_price_txt);
        myMainHeadBarCommoditySalesCount = (TextView) findViewById(
                R.id.wstx_store$commodity_main_headbar_salescount_txt);
        myMainSalesPromotionInfosLayout = (LinearLayout) findViewById(
                R.id.wstx_store$commodity_main_salespromotioninfos_layout);
        myMainSalesPromotionInfosContentLayout = (LinearLayout) findViewById(
                R.id.wstx_store$commodity_main_salespromotioninfos_content_layout);
        myMainSpecificationLayout = (LinearLayout) findViewById(
                R.id.wstx_store$commodity_main_specification_layout);
        myMainSpecificationContentTxt = (TextView) findViewById(
                R.id.wstx_store$commodity_main_specification_content_txt);
        myMainPromptsLayout = (LinearLayout) findViewById(
                R.id.wstx_store$commodity_main_prompts_layout);
        myMainPromptsContentLayout = (LinearLayout) findViewById(
                R.id.wstx_store$commodity_main_prompts_content_layout);
        myMainCommentInfoLayout = (LinearLayout) findViewById(
                R.id.wstx_store$commodity_main_commentinfo_layout);
        myMainCommentInfoContentLayout = (LinearLayout) findViewById(
                R.id.wstx_store$commodity_main_commentinfo_content_layout);
        myMainRecommendsLayout = (LinearLayout) findViewById(
                R.id.wstx_store$commodity_main_recommends_layout);
        myMainRecommendsHorScrollView = (HorizontalScrollView) findViewById(
                R.id.wstx_store$commodity_main_recommends_horizontalscrollView);
        myMainRecommendCommodity1Layout = (LinearLayout) findViewById(
                R.id.wstx_store$commodity_main_recommends_item1_layout);
        // The empty tag marks this slot as unfilled for MyMainRecommendsCommodityClickListener
        // until UpdateMainRecommends stores a commodity id in it.
        myMainRecommendCommodity1Layout.setTag("");
        myMainRecommendCommodity1Layout.setOnClickListener(new MyMainRecommendsCommodityClickListener());
        myMainRecommendCommodity2Layout = (LinearLayout) findViewById(
                R.id.wstx_store$commodity_main_recommends_item2_layout);
        myMainRecommendCommodity2Layout.setTag("");
        myMainRecommendCommodity2Layout.setOnClickListener(new MyMainRecommendsCommodityClickListener());
        myMainRecommendCommodity3Layout = (LinearLayout) findViewById(
                R.id.wstx_store$commodity_main_recommends_item3_layout);
        myMainRecommendCommodity3Layout.setTag("");
        myMainRecommendCommodity3Layout.setOnClickListener(new MyMainRecommendsCommodityClickListener());
        myMainRecommendCommodity4Layout = (LinearLayout) findViewById(
                R.id.wstx_store$commodity_main_recommends_item4_layout);
        myMainRecommendCommodity4Layout.setTag("");
        myMainRecommendCommodity4Layout.setOnClickListener(new MyMainRecommendsCommodityClickListener());
        myMainPullLayout = (LinearLayout) findViewById(R.id.wstx_store$commodity_main_pull_layout);
        myMainBottomBarAttentionBtn = (ImageView) findViewById(
                R.id.wstx_store$commodity_main_bottombar_attention_btn);
        myMainBottomBarAddToCartBtn = (Button) findViewById(
                R.id.wstx_store$commodity_main_bottombar_addtocart_btn);
        myMainBottomBarBuyNowBtn = (Button) findViewById(R.id.wstx_store$commodity_main_bottombar_buynow_btn);
        myMainBottomBarControlLayout = (LinearLayout) findViewById(
                R.id.wstx_store$commodity_main_bottombar_control_layout);
        myMainBottomBarNoCommodityBtn = (Button) findViewById(
                R.id.wstx_store$commodity_main_bottombar_nocommodity_btn);
        // Details page settings: JavaScript on, a wide viewport with overview mode so content fits
        // the screen width, a single-column layout, and pinch zoom without the on-screen zoom
        // buttons.
        myMainDetailsWebView = (WebView) findViewById(R.id.wstx_store$commodity_main_details_webview);
        //开启JavaScript支持
        WebSettings webSettings = myMainDetailsWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // 将图片调整到适合webView的大小
        webSettings.setUseWideViewPort(true);
        // 缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        // 排列
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        //隐藏缩放控件
        webSettings.setDisplayZoomControls(false);
        // The customer-service WebView keeps local file: links inside itself and hands every other
        // URL to an ACTION_VIEW intent, so another app opens it.
        myMainCustomServicesWebView = (WebView) findViewById(
                R.id.wstx_store$commodity_main_customservices_webview);
        //设置web视图对应的客户
        myMainCustomServicesWebView.setWebViewClient(new WebViewClient(){
            //当加载的网页需要重定向的时候就会回调这个函数告知我们应用程序是否需要接管控制网页加载
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                boolean res;

                // file: URLs load in this same view. For any other URL, returning true stops the
                // WebView from loading it after the intent has been started.
                if (url.startsWith("file:")){
                    //根据传入的参数再去加载新的网页
                    view.loadUrl(url);
                    //表示当前webView可以去处理网页加载
                    res = false;
                }else {
                    //意图
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    //启动intent
                    startActivity(intent);
                    //表示由其他程序来负责处理该网址url
                    res = true;
                }

                return res;
            }
            //页面加载结束时
            @Override
            public void onPageFinished(WebView view, String url){
                //设置客服页面加载完成
                isMainCustomServicesWebViewPageFinished = true;

                // Runs for every page that finishes loading in this view, not only the first. Each
                // time, it sets the flag and schedules the script call 500 ms later on the main
                // thread's queue.
                super.onPageFinished(view, url);
                //延时调用接口
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                //调用接口
                                CallCustomServices();
                            }
                        }, 500);
            }
        });
        //支持JavaScript
        myMainCustomServicesWebView.getSettings().setJavaScriptEnabled(true);
        myMainMaskingImg = (ImageView) findViewById(R.id.wstx_store$commodity_main_masking_img);

        //加载侧边菜单
        myMenuLayout = (FrameLayout)
                LayoutInflater.from(StoreCommodityActivity.this)
                        .inflate(R.layout.wstx_store_commodity_menu, null);
        //获取菜单界面控件实例
        myMenuRefreshBtn = (ImageView) myMenuLayout.findViewById(
                R.id.wstx_store$commodity_menu_refresh_btn);
        myMenuCommodityIconImg = (ImageView) myMenuLayout.findViewById(
                R.id.wstx_store$commodity_menu_commodity_icon_img);
        myMenuCommodityNameTxt = (TextView) myMenuLayout.findViewById(
                R.id.wstx_store$commodity_menu_commodity_name_txt);
        myMenuCommodityPriceTxt = (TextView) myMenuLayout.findViewById(
                R.id.wstx_store$commodity_menu_commodity_price_txt);
        myMenuCommodityLayout = (LinearLayout) myMenuLayout.findViewById(
                R.id.wstx_store$commodity_menu_commodity_layout);
        myMenuSpecificationsLayout = (LinearLayout) myMenuLayout.findViewById(
                R.id.wstx_store$commodity_menu_specifications_layout);
        myMenuAddToCartBtn = (Button) myMenuLayout.findViewById(
                R.id.wstx_store$commodity_menu_addtocart_btn);
        myMenuNoCommodityBtn = (Button) myMenuLayout.findViewById(
                R.id.wstx_store$commodity_menu_nocommodity_btn);
        //实例化SlidingMenu
        myMenu = new SlidingMenu(StoreCommodityActivity.this);
        //设置SlidingMenu属性
        myMenu.setMode(SlidingMenu.RIGHT);//设置菜单的位置
        // The menu slides in from the right and cannot be dragged open from the content, so it
        // opens only through btnMainSpecification_click.
        myMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);//设置可以滑动的区域
        myMenu.setMenu(myMenuLayout);//设置侧边菜单
        // Menu width is four fifths of the screen, computed with integer division. A 1080 px
        // screen gives 1080 / 5 = 216, and 216 * 4 = 864 px.
        myMenu.setBehindWidth(new MyApp().ScreenWidth(StoreCommodityActivity.this) / 5 * 4);//设置菜单宽度
        myMenu.attachToActivity(StoreCommodityActivity.this,
                SlidingMenu.SLIDING_CONTENT);//附加到活动
        //菜单显示事件
        myMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener(){
            // Specifications are fetched on an opening only while the list is still empty; once
            // rows exist, later openings reuse them.
            @Override
            public void onOpened(){
                if (myMenuSpecificationsLayout.getChildCount() == 0){
                    //获取商品规格
                    GetMenuSpecifications();
                }
            }
        });
        //菜单隐藏事件
        myMenu.setOnCloseListener(new SlidingMenu.OnCloseListener(){
            // Hides the overlay shown by btnMainSpecification_click whenever the menu closes,
            // whichever way it was closed.
            @Override
            public void onClose(){
                myMainMaskingImg.setVisibility(View.GONE);
            }
        });

        //获取主界面数据
        GetMainInfo();
    }
    //获取主界面信息
    private void GetMainInfo(){
        // Hides the refresh button while the request runs; GetMainInfoFail shows it again.
        if (myMainRefreshBtn.getVisibility() == View.VISIBLE){
            myMainRefreshBtn.setVisibility(View.GONE);
        }
        // These loading placeholders replace any earlier text, including the failure text set by
        // GetMainInfoFail.
        myMainHeadBarCommodityNameTxt.setText("商品名称：加载中...");
        myMainHeadBarCommodityIntroductionTxt.setText("商品简介：加载中...");

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("commodityId", myCommodityId);
            // The session goes along with the id, and the reply's isAttention field is read
            // relative to it.
            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            //发送请求
            new MyNetWork().SendRequest(StoreCommodityActivity.this, myHandler,
                    "getMainInfo", "store", "GetStoreCommodityInfo", jsonRequest);
        }catch (JSONException err){
            err.printStackTrace();
        }
    }
    //获取主界面信息成功
    private void GetMainInfoSuccess(JSONObject jsonInfo){
        // Order matters here: the commodity fields are stored first, because InitMainHeadBar,
        // UpdateBottomBar and InitMenu read them. A missing key throws JSONException, and every
        // step after the failing one is skipped.
        try {
           //保存数据
            myCommodityIconUrl = jsonInfo.getString("commodityIconUrl");
            myCommodityName = jsonInfo.getString("commodityName");
            myCommodityPrice = jsonInfo.getString("commodityPrice");
            myCommodityImgs = jsonInfo.getJSONArray("commodityImgs");
            isCommodityAttention = jsonInfo.getBoolean("isAttention");
            isCommodityValid = jsonInfo.getBoolean("isValid");

            //商品头部信息
            InitMainHeadBar(jsonInfo.getString("commodityIntroductionTxt"), "");
            //促销信息
            InitMainSalesPromotionInfos(jsonInfo.getJSONArray("commoditySalesPromotionInfos"));
            //规格
            InitMainSpecification(jsonInfo.getString("commoditySpecification"));
            //说明
            InitMainPrompts(jsonInfo.getJSONArray("commodityPrompts"));
            //评价
            InitMainCommentInfo(jsonInfo.getJSONObject("commodityCommentInfo"));
            //推荐商品
            UpdateMainRecommends(jsonInfo.getJSONArray("commodityRecommends"));
            //显示下拉框
            myMainPullLayout.setVisibility(View.VISIBLE);
            //底边栏信息
            UpdateBottomBar();
            //商品详情
            myMainDetailsWebView.loadUrl(jsonInfo.getString("commodityIntroductionWebUrl"));

            //初始化侧边菜单
            InitMenu();
        }catch (JSONException err){
            err.printStackTrace();
        }
    }
    //获取主界面信息失败
    private void GetMainInfoFail(String err){
        // The dialog is built only when none exists yet; on later failures the same dialog is
        // shown again.
        if (myMainAlertDialog == null){
            //初始化提示对话窗
            myMainAlertDialog = new AlertDialog.Builder(StoreCommodityActivity.this)
                    .setTitle("发生错误：" + err)
                    .setPositiveButton("重试",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //获取主界面信息
                                    GetMainInfo();
                                }
                            })
                    .setNegativeButton("取消", null).create();
        }
        // Brings back the refresh button that GetMainInfo hid, giving a second way to retry
        // besides the dialog.
        myMainRefreshBtn.setVisibility(View.VISIBLE);
        myMainHeadBarCommodityNameTxt.setText("商品名称：加载失败");
        myMainHeadBarCommodityIntroductionTxt.setText("商品简介：加载失败");

        //显示对话窗
        myMainAlertDialog.show();
    }
    //初始化主界面头部栏
    private void InitMainHeadBar(String commodityIntroductionTxt, String commoditySalesNum){
        // For each server image, appends a URL map, an empty full-size ImageView and an indicator
        // dot, keeping all three in the same order. It then attaches the adapter and loads only
        // image 0. commoditySalesNum is shown right after the monthly-sales label, and the caller
        // passes an empty string.
        try {
            for (int i=0;i<myCommodityImgs.length();i++){
                //定义img列表实例
                Map<String,Object> img = new HashMap<>();
                //设置img属性
                img.put("imgUrl", myCommodityImgs.getJSONObject(i).getString("imgUrl"));
                //添加进列表
                myMainImgList.add(img);

                //初始化imgview实例
                ImageView imgView = new ImageView(StoreCommodityActivity.this);
                //设置属性
                imgView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // FIT_CENTER keeps the whole image visible inside the page without cropping.
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                //添加进列表
                myMainImgViewList.add(imgView);

                //初始化RadioButton属性
                RadioGroup.LayoutParams radioButtonLayoutParams = new RadioGroup.LayoutParams(
                        new MyApp().DPConvertToPX(StoreCommodityActivity.this, 8f),
                        new MyApp().DPConvertToPX(StoreCommodityActivity.this, 8f));
                //左右边距
                radioButtonLayoutParams.setMargins(
                        new MyApp().DPConvertToPX(StoreCommodityActivity.this, 4f), 0,
                        new MyApp().DPConvertToPX(StoreCommodityActivity.this, 4f), 0);
                //初始化radioButton实例
                RadioButton radioButton = new RadioButton(StoreCommodityActivity.this);
                //设置属性
                radioButton.setId(myMainImgsRadioButtonBaseId + i);
                // Each dot is an 8 dp square with 4 dp side margins. The transparent button
                // drawable hides the radio circle, so only the red selector background shows. The
                // dots are not clickable, so they only follow the pager.
                radioButton.setLayoutParams(radioButtonLayoutParams);
                radioButton.setButtonDrawable(android.R.color.transparent);
                radioButton.setBackgroundResource(R.drawable.wstx_selector_radiobutton_red);
                radioButton.setClickable(false);
                //添加进控件
                myMainHeadBarImgsRadioGroup.addView(radioButton);

                //首个radioButton
                if (i == 0){
                    // The first dot is checked while building, to match the pager starting on page
                    // 0.
                    myMainHeadBarImgsRadioGroup.check(myMainImgsRadioButtonBaseId);
                }
            }
            //初始化viewPager
            myMainHeadBarImgsViewPager.setAdapter(new MyMainHeadBarImgsPagerAdapter());
            // The listener loads each page's image when that page is selected, because only image
            // 0 is loaded below.
            myMainHeadBarImgsViewPager.setOnPageChangeListener(new MyMainHeadBarImgsPageChangeListener());

            //当前位于第一个视图
            myMainHeadBarImgsViewPager.setCurrentItem(0);
            //加载第一张图片作为封面
            new MyApplication().LoadImage((ImageView)myMainImgViewList.get(0),
                    myCommodityImgs.getJSONObject(0).getString("imgUrl"),
                    -1, "big", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //验证按钮点击的有效性
                            if (new MyValidate().IsCanShortClick()){
                                //跳转到商品相册页
                                GoToGalleryPage(0);
                            }
                        }
                    });

            //商品名称
            myMainHeadBarCommodityNameTxt.setText(myCommodityName);
            //商品简介
            myMainHeadBarCommodityIntroductionTxt.setText(commodityIntroductionTxt);
            //商品价格
            myMainHeadBarCommodityPriceTxt.setText("￥" + myCommodityPrice);
            //月销量
            myMainHeadBarCommoditySalesCount.setText("月销量" + commoditySalesNum);
        }catch (JSONException err){
            err.printStackTrace();
        }
    }
    //初始化主界面促销信息
    private void InitMainSalesPromotionInfos(JSONArray jsonInfos){
        // Adds one inflated row per promotion with its name and content; the section is shown only
        // if at least one row was added.
        try {
            for (int i=0;i<jsonInfos.length();i++){
                // Kept as finals so the row's click listener can read them after the loop moves
                // on.
                final String infoSrcType = jsonInfos.getJSONObject(i).getString("infoSrcType");
                final String infoSrcValue = jsonInfos.getJSONObject(i).getString("infoSrcValue");

                //初始化促销信息条目实例
                LinearLayout itemLayout = (LinearLayout)
                        LayoutInflater.from(StoreCommodityActivity.this)
                                .inflate(R.layout.wstx_store_commodity_main_salespromotioninfos_item, null);
                // Rows after the first get a 25 dp height and a 10 dp top gap; the first row keeps
                // the layout parameters that addView assigns.
                if (i != 0){
                    //设置间距
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            new MyApp().DPConvertToPX(StoreCommodityActivity.this, 25));
                    layoutParams.setMargins(0,
                            new MyApp().DPConvertToPX(StoreCommodityActivity.this, 10), 0, 0);
                    itemLayout.setLayoutParams(layoutParams);
                }
                //设置单击事件
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //验证按钮点击的有效性
                        if (new MyValidate().IsCanShortClick()){
                            // Rows whose type is ById do nothing when tapped. Any other type opens
                            // infoSrcValue in MyBrowser under the promotion title.
                            if (!infoSrcType.equals("ById")){
                                //调用函数
                                new MyBrowser().OpenBrowser(StoreCommodityActivity.this,
                                        "促销", infoSrcValue);
                            }
                        }
                    }
                });
                //设置条目内容
                ((TextView)
                        itemLayout.findViewById(R.id.wstx_store$commodity_main_salespromotioninfos_item_tag_txt))
                        .setText(jsonInfos.getJSONObject(i).getString("infoName"));
                ((TextView)
                        itemLayout.findViewById(R.id.wstx_store$commodity_main_salespromotioninfos_item_content_txt))
                        .setText(jsonInfos.getJSONObject(i).getString("infoContent"));

                //添加进视图
                myMainSalesPromotionInfosContentLayout.addView(itemLayout);
            }

            if (myMainSalesPromotionInfosContentLayout.getChildCount() > 0){
                //显示
                myMainSalesPromotionInfosLayout.setVisibility(View.VISIBLE);
            }
        }catch (JSONException err){
            err.printStackTrace();
        }
    }
    //初始化主界面规格
    private void InitMainSpecification(String jsonSpecification){
        //设置内容
        myMainSpecificationContentTxt.setText(jsonSpecification);
        //显示
        myMainSpecificationLayout.setVisibility(View.VISIBLE);
    }
    //初始化主界面说明
    private void InitMainPrompts(JSONArray jsonPrompts){
        // Same row pattern as the promotions: one row per prompt text, a 10 dp gap from the second
        // row on, and the section shown only when it is not empty.
        try {
            for (int i=0;i<jsonPrompts.length();i++){
                //初始化说明条目实例
                LinearLayout itemLayout = (LinearLayout)
                        LayoutInflater.from(StoreCommodityActivity.this)
                                .inflate(R.layout.wstx_store_commodity_main_prompts_item, null);
                if (i != 0){
                    //设置间距
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            new MyApp().DPConvertToPX(StoreCommodityActivity.this, 25));
                    layoutParams.setMargins(0,
                            new MyApp().DPConvertToPX(StoreCommodityActivity.this, 10), 0, 0);
                    itemLayout.setLayoutParams(layoutParams);
                }
                //设置条目内容
                ((TextView)
                        itemLayout.findViewById(R.id.wstx_store$commodity_main_prompts_item_content_txt))
                        .setText(jsonPrompts.getJSONObject(i).getString("prompt"));

                //添加进视图
                myMainPromptsContentLayout.addView(itemLayout);
            }

            if (myMainPromptsContentLayout.getChildCount() > 0){
                //显示
                myMainPromptsLayout.setVisibility(View.VISIBLE);
            }
        }catch (JSONException err){
            err.printStackTrace();
        }
    }
    //初始化主界面评价信息
    private void InitMainCommentInfo(JSONObject jsonInfo){
        // Fills in the recommendation rate (overallRate followed by a percent sign) and the total
        // count, then adds one row per comment.
        try {
            //商品推荐率
            ((TextView)myMainCommentInfoLayout.findViewById(
                    R.id.wstx_store$commodity_main_commentinfo_overallrate_txt))
                    .setText(jsonInfo.getString("overallRate") + "%");
            //评价数目
            ((TextView)myMainCommentInfoLayout.findViewById(
                    R.id.wstx_store$commodity_main_commentinfo_extrainfo_txt))
                    .setText("好评（" + jsonInfo.getString("totalCount") + "条）");

            //评论
            JSONArray jsonCommentsArray = jsonInfo.getJSONArray("comments");
            for (int i=0;i<jsonCommentsArray.length();i++){
                //初始化评论条目实例
                LinearLayout itemLayout = (LinearLayout)
                        LayoutInflater.from(StoreCommodityActivity.this)
                                .inflate(R.layout.wstx_store_commodity_main_commentinfo_item, null);
                //评论星级
                int commentStarRank = jsonCommentsArray.getJSONObject(i)
                        .getInt("commentStarRank");
                ImageView itemStarRankImg =
                        (ImageView) itemLayout.findViewById(
                                R.id.wstx_store$commodity_main_commentinfo_item_starrank_img);
                // Star ranks 1 to 5 select the matching star image; any other value leaves the
                // image defined in the item layout.
                if (commentStarRank == 1){
                    itemStarRankImg.setImageResource(R.drawable.wstx_icon_star_01);
                }else if (commentStarRank == 2){
                    itemStarRankImg.setImageResource(R.drawable.wstx_icon_star_02);
                }else if (commentStarRank == 3){
                    itemStarRankImg.setImageResource(R.drawable.wstx_icon_star_03);
                }else if (commentStarRank == 4){
                    itemStarRankImg.setImageResource(R.drawable.wstx_icon_star_04);
                }else if (commentStarRank == 5){
                    itemStarRankImg.setImageResource(R.drawable.wstx_icon_star_05);
                }
                //设置条目内容
                ((TextView)
                        itemLayout.findViewById(R.id.wstx_store$commodity_main_commentinfo_item_content_txt))
                        .setText(jsonCommentsArray.getJSONObject(i).getString("commentContent"));
                ((TextView)
                        itemLayout.findViewById(R.id.wstx_store$commodity_main_commentinfo_item_date_txt))
                        .setText(jsonCommentsArray.getJSONObject(i).getString("commentDate"));
                ((TextView)
                        itemLayout.findViewById(R.id.wstx_store$commodity_main_commentinfo_item_commentername_txt))
                        .setText(jsonCommentsArray.getJSONObject(i).getString("commenter"));

                //添加进视图
                myMainCommentInfoContentLayout.addView(itemLayout);
            }
            if (myMainCommentInfoContentLayout.getChildCount() > 0){
                myMainCommentInfoContentLayout.setVisibility(View.VISIBLE);
            }

            //显示整个的信息
            myMainCommentInfoLayout.setVisibility(View.VISIBLE);
        }catch (JSONException err){
            err.printStackTrace();
        }
    }
    //获取主界面推荐信息结果
    private void GetMainRecommendsSuccess(JSONObject jsonData){
        // Advances the batch counter before drawing, so it names the batch that is now on screen.
        try {
            //批次数+1
            myMainRecommendBatchCount++;

            //更新推荐商品
            UpdateMainRecommends(jsonData.getJSONArray("commodities"));
        }catch (JSONException err){
            err.printStackTrace();
        }
    }
    //更新主界面推荐商品
    private void UpdateMainRecommends(JSONArray jsonCommodities){
        // Fills the four fixed slots from entries 0 to 3 in order. Entries beyond the fourth are
        // ignored, and with fewer entries the remaining slots keep whatever they showed before.
        try {
            for (int i=0;i<jsonCommodities.length();i++){
                //商品ID
                final String commodityId = jsonCommodities.getJSONObject(i).getString("commodityId");

                // The slot stores the id in its tag for taps on the slot itself, and the icon gets
                // its own listener, so a tap on either the slot or the image opens the recommended
                // commodity.
                if (i == 0){
                    myMainRecommendCommodity1Layout.setTag(commodityId);

                    //商品主图
                    new MyApplication().LoadImage(
                            (ImageView) myMainRecommendCommodity1Layout.findViewById(
                                    R.id.wstx_store$commodity_main_recommends_item_icon_img),
                            jsonCommodities.getJSONObject(i).getString("commodityIconUrl"),
                            -1, "middle", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //验证按钮点击的有效性
                                    if (new MyValidate().IsCanShortClick()){
                                        //跳转商品页面
                                        GoToCommodityPage(commodityId);
                                    }
                                }
                            });

                    //商品名称
                    ((TextView)myMainRecommendCommodity1Layout.findViewById(
                            R.id.wstx_store$commodity_main_recommends_item_name_txt))
                            .setText(jsonCommodities.getJSONObject(i).getString("commodityName"));
                    //商品价格
                    ((TextView)myMainRecommendCommodity1Layout.findViewById(
                            R.id.wstx_store$commodity_main_recommends_item_price_txt))
                            .setText("￥" + jsonCommodities.getJSONObject(i).getString("commodityPrice"));
                }else if (i == 1){
                    myMainRecommendCommodity2Layout.setTag(commodityId);

                    //商品主图
                    new MyApplication().LoadImage(
                            (ImageView) myMainRecommendCommodity2Layout.findViewById(
                                    R.id.wstx_store$commodity_main_recommends_item_icon_img),
                            jsonCommodities.getJSONObject(i).getString("commodityIconUrl"),
                            -1, "middle", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //验证按钮点击的有效性
                                    if (new MyValidate().IsCanShortClick()){
                                        //跳转商品页面
                                        GoToCommodityPage(commodityId);
                                    }
                                }
                            });

                    //商品名称
                    ((TextView)myMainRecommendCommodity2Layout.findViewById(
                            R.id.wstx_store$commodity_main_recommends_item_name_txt))
                            .setText(jsonCommodities.getJSONObject(i).getString("commodityName"));
                    //商品价格
                    ((TextView)myMainRecommendCommodity2Layout.findViewById(
                            R.id.wstx_store$commodity_main_recommends_item_price_txt))
                            .setText("￥" + jsonCommodities.getJSONObject(i).getString("commodityPrice"));
                }else if (i == 2){
                    myMainRecommendCommodity3Layout.setTag(commodityId);

                    //商品主图
                    new MyApplication().LoadImage(
                            (ImageView) myMainRecommendCommodity3Layout.findViewById(
                                    R.id.wstx_store$commodity_main_recommends_item_icon_img),
                            jsonCommodities.getJSONObject(i).getString("commodityIconUrl"),
                            -1, "middle", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //验证按钮点击的有效性
                                    if (new MyValidate().IsCanShortClick()){
                                        //跳转商品页面
                                        GoToCommodityPage(commodityId);
                                    }
                                }
                            });

                    //商品名称
                    ((TextView)myMainRecommendCommodity3Layout.findViewById(
                            R.id.wstx_store$commodity_main_recommends_item_name_txt))
                            .setText(jsonCommodities.getJSONObject(i).getString("commodityName"));
                    //商品价格
                    ((TextView)myMainRecommendCommodity3Layout.findViewById(
                            R.id.wstx_store$commodity_main_recommends_item_price_txt))
                            .setText("￥" + jsonCommodities.getJSONObject(i).getString("commodityPrice"));
                }else if (i == 3){
                    myMainRecommendCommodity4Layout.setTag(commodityId);

                    //商品主图
                    new MyApplication().LoadImage(
                            (ImageView) myMainRecommendCommodity4Layout.findViewById(
                                    R.id.wstx_store$commodity_main_recommends_item_icon_img),
                            jsonCommodities.getJSONObject(i).getString("commodityIconUrl"),
                            -1, "middle", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //验证按钮点击的有效性
                                    if (new MyValidate().IsCanShortClick()){
                                        //跳转商品页面
                                        GoToCommodityPage(commodityId);
                                    }
                                }
                            });

                    //商品名称
                    ((TextView)myMainRecommendCommodity4Layout.findViewById(
                            R.id.wstx_store$commodity_main_recommends_item_name_txt))
                            .setText(jsonCommodities.getJSONObject(i).getString("commodityName"));
                    //商品价格
                    ((TextView)myMainRecommendCommodity4Layout.findViewById(
                            R.id.wstx_store$commodity_main_recommends_item_price_txt))
                            .setText("￥" + jsonCommodities.getJSONObject(i).getString("commodityPrice"));
                }
            }
        }catch (JSONException err){
            err.printStackTrace();
        }


        // The first call, from GetMainInfoSuccess, reveals the strip. Later calls after a refresh
        // scroll it back to the leftmost slot so the new batch starts in view.
        if (myMainRecommendsLayout.getVisibility() == View.GONE){
            myMainRecommendsLayout.setVisibility(View.VISIBLE);
        }else {
            myMainRecommendsHorScrollView.smoothScrollTo(0, 0);
        }
    }
    //更新主界面底边栏
    private void UpdateBottomBar(){
        // Only the followed icon is set here; an unfollowed commodity keeps the icon from the
        // layout.
        if (isCommodityAttention){
            myMainBottomBarAttentionBtn.setImageResource(
                    R.drawable.wstx_store_commodity_attention);
        }

        // A valid commodity gets red add-to-cart text and a red buy-now background. Otherwise the
        // whole control group is replaced by the no-commodity button.
        if (isCommodityValid){
            myMainBottomBarAddToCartBtn.setTextColor(getResources().getColor(R.color.red));
            myMainBottomBarBuyNowBtn.setBackgroundColor(getResources().getColor(R.color.red));
        }else {
            myMainBottomBarControlLayout.setVisibility(View.GONE);
            myMainBottomBarNoCommodityBtn.setVisibility(View.VISIBLE);
        }
    }
    //更新主界面关注信息
    private void UpdateMainAttentionStatus(boolean isNeedShowMsg){
        // Sets the icon from the current flag in both directions. isNeedShowMsg is true after a
        // follow or unfollow tap and false after a status query, so only user actions produce a
        // message.
        if (isCommodityAttention){
            if (isNeedShowMsg){
                //提示
                new MyMsg().ShowMessage(StoreCommodityActivity.this, "关注成功", false);
            }
            //设置图片
            myMainBottomBarAttentionBtn.setImageResource(
                    R.drawable.wstx_store_commodity_attention);
        }else {
            if (isNeedShowMsg){
                //提示
                new MyMsg().ShowMessage(StoreCommodityActivity.this, "取消关注成功", false);
            }
            //设置图片
            myMainBottomBarAttentionBtn.setImageResource(
                    R.drawable.wstx_store_commodity_unattention);
        }
    }
    //侧边菜单初始化
    private void InitMenu(){
        //商品主图标
        new MyApplication().LoadImage(myMenuCommodityIconImg,
                myCommodityIconUrl, 0, "small", null);
        //商品名称
        myMenuCommodityNameTxt.setText(myCommodityName);
        //商品价格
        myMenuCommodityPriceTxt.setText("￥" + myCommodityPrice);
        //显示商品信息
        myMenuCommodityLayout.setVisibility(View.VISIBLE);

        // An invalid commodity swaps the menu's add-to-cart button for the no-commodity button,
        // matching UpdateBottomBar.
        if (!isCommodityValid){
            myMenuAddToCartBtn.setVisibility(View.GONE);
            myMenuNoCommodityBtn.setVisibility(View.VISIBLE);
        }
    }
    //获取商品规格
    private void GetMenuSpecifications(){
        //验证按钮点击的有效性
        if (new MyValidate().IsCanShortClick()){
            // Runs only on a passing short-click check with no request already in flight;
            // ClassHandler clears the flag whatever the reply.
            if (!isMenuGettingSpecifications){
                isMenuGettingSpecifications = true;

                // The button stays hidden during the request. ClassHandler shows it again only on
                // failure, so after a success the list cannot be reloaded from the menu.
                if (myMenuRefreshBtn.getVisibility() == View.VISIBLE){
                    myMenuRefreshBtn.setVisibility(View.GONE);
                }

                try {
                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("commodityId", myCommodityId);
                    //发送请求
                    new MyNetWork().SendRequest(StoreCommodityActivity.this, myHandler,
                            "getMenuSpecifications", "store", "GetStoreCommoditySpecifications", jsonRequest);
                }catch (JSONException err){
                    err.printStackTrace();
                }
            }
        }
    }
    //获取商品规格成功
    private void GetMenuSpecificationsSuccess(JSONObject jsonData){
        // Appends one row per specification. The row for the commodity on screen is highlighted
        // and has no listener. Every other row holds its commodity id in the tag and, when tapped,
        // opens that commodity and finishes this screen.
        try {
            //Json规格数组
            JSONArray jsonSpecifications = jsonData.getJSONArray("specifications");
            for (int i=0;i<jsonSpecifications.length();i++){
                String commodityId = jsonSpecifications.getJSONObject(i).getString("commodityId");

                LinearLayout itemLayout = (LinearLayout)
                        LayoutInflater.from(StoreCommodityActivity.this)
                                .inflate(R.layout.wstx_store_commodity_menu_item, null);
                TextView itemTextView = (TextView) itemLayout.findViewById(
                        R.id.wstx_store$commodity_menu_item_content_txt);
                itemTextView.setText(
                        jsonSpecifications.getJSONObject(i).getString("specificationTxt"));
                if (commodityId.equals(myCommodityId)){
                    itemTextView.setBackgroundResource(R.drawable.wstx_border_red_special);
                } else {
                    // The target id travels in the tag and is read back from the tapped view, so
                    // the listener needs no captured variable.
                    itemTextView.setTag(commodityId);
                    itemTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //验证按钮点击的有效性
                            if (new MyValidate().IsCanShortClick()){
                                //跳转商品页面
                                new MyStore().GoToCommodityPage(
                                        StoreCommodityActivity.this, view.getTag().toString());

                                //关闭当前活动
                                finish();
                            }
                        }
                    });
                    itemTextView.setBackgroundResource(R.drawable.wstx_border_divider);
                }

                myMenuSpecificationsLayout.addView(itemLayout);
            }

            //显示规格列表
            myMenuSpecificationsLayout.setVisibility(View.VISIBLE);

            //可用的商品
            if (isCommodityValid){
                // Red text marks the menu's add-to-cart button as usable for a valid commodity;
                // for an invalid one, InitMenu has already hidden it.
                myMenuAddToCartBtn.setTextColor(getResources().getColor(R.color.red));
            }

        }catch (JSONException err){
            err.printStackTrace();
        }
    }
    //能否加入购物车
    private boolean IsCanAddToCart(){
        // Allows one add-to-cart attempt per 2000 ms and records the time only when a tap passes
        // the window. With a recorded time of 10000 ms, a tap at 11500 gives 1500 < 2000 and is
        // refused without updating the time. A tap at 12100 gives 2100, is recorded, and returns
        // isCommodityValid. Both cart buttons share this one timestamp.
        boolean res;

        // 每次点击时间间隔需大于2000ms
        if (System.currentTimeMillis() - myAddToCartBtnClickedTime < 2000){
            res = false;
        }else {
            //保存时间
            myAddToCartBtnClickedTime = System.currentTimeMillis();
            //商品有效
            res = isCommodityValid;
        }

        return res;
    }
    //跳转到相册页
    private void GoToGalleryPage(int viewPosition){
        //序列化Map
        SerializableMap sMap = new SerializableMap();
        // Wraps the URL list in a SerializableMap under "imgs" so it can travel in the Bundle. The
        // tapped page index is passed as viewPosition, together with fixed imgLoadType and
        // viewMode values.
        sMap.SetMap("imgs", myMainImgList);

        Bundle bundle = new Bundle();
        bundle.putString("imgLoadType", "byUrl");
        bundle.putSerializable("sMap", sMap);
        bundle.putString("viewMode", "default");
        bundle.putInt("viewPosition", viewPosition);

        Intent intent = new Intent(StoreCommodityActivity.this, MyGalleryActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    //跳转到商品页面
    private void GoToCommodityPage(String id){
        // Unlike a specification tap, this keeps the current screen on the back stack.
        new MyStore().GoToCommodityPage(StoreCommodityActivity.this, id);
    }
    //调用客服函数
    private void CallCustomServices(){
        // Runs the page's global Call function; this has an effect only after the customer-service
        // page has loaded.
        myMainCustomServicesWebView.loadUrl("javascript:Call()");
    }


    //主界面头部栏图片页面滚动监听
    private class MyMainHeadBarImgsPageChangeListener implements ViewPager.OnPageChangeListener{
        /**
         * Only page selection matters here; the two scroll callbacks are left empty.
         */
        @Override
        public void onPageScrollStateChanged(int arg0) {}

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageSelected(int position) {
            // Copied into a final so the click listener opens the gallery at this page.
            final int imgPosition = position;

            // Loads the selected page's image each time the page is selected and moves the dot to
            // base id + position. For example, with a base of 1500, page 2 checks id 1502.
            try {
                //加载图片
                new MyApplication().LoadImage(
                        (ImageView)myMainImgViewList.get(position),
                        myCommodityImgs.getJSONObject(position).getString("imgUrl"), -1, "big",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //验证按钮点击的有效性
                                if (new MyValidate().IsCanShortClick()){
                                    //跳转到商品相册页
                                    GoToGalleryPage(imgPosition);
                                }
                            }
                        });
                //设置选中状态
                myMainHeadBarImgsRadioGroup.check(myMainImgsRadioButtonBaseId + position);
            }catch (JSONException err){
                err.printStackTrace();
            }
        }
    }
    //主界面头部栏图片适配器
    private class MyMainHeadBarImgsPagerAdapter extends PagerAdapter {
        /**
         * Pages are the prebuilt views in myMainImgViewList. Each page's key object is its own
         * view, which is why isViewFromObject compares by identity.
         */
        @Override
        public int getCount(){return myMainImgViewList.size();}

        @Override
        public boolean isViewFromObject(View view, Object object){
            return view == object;
        }

        /**
         * Adds the stored view for this position to the pager and returns that same view as the
         * page key.
         */
        @Override
        public Object instantiateItem(View container, int position){
            ((ViewPager)container).addView(myMainImgViewList.get(position));
            return myMainImgViewList.get(position);
        }

        /**
         * Removes the stored view when the pager drops the page. The view stays in the list and is
         * added back when the page returns.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            //销毁视图
            ((ViewPager)container).removeView(myMainImgViewList.get(position));
        }
    }
    //主界面推荐商品单击监听器
    private class MyMainRecommendsCommodityClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Reads the id that UpdateMainRecommends placed in the tag. An empty tag means the
            // slot was never filled, so the tap is ignored.
            String commodityId = view.getTag().toString();

            //验证按钮点击的有效性
            if (new MyValidate().IsCanShortClick() && !commodityId.equals("")){
                //跳转商品页面
                GoToCommodityPage(commodityId);
            }
        }
    }


    //处理网络请求结果的Handler
    private static class ClassHandler extends Handler {
        //弱引用Activity
        WeakReference<StoreCommodityActivity> currentActivity;

        //构造函数
        ClassHandler(StoreCommodityActivity act){
            // The weak reference lets a closed activity be collected while replies are still
            // pending. The no-argument Handler constructor binds this handler to the looper of the
            // thread that creates it, which is the main thread in Init.
            currentActivity = new WeakReference<>(act);
        }

        //处理消息(主线程中运行)
        @Override
        public void handleMessage(Message msg) {
            //获取网络返回数据
            String type = msg.getData().getString("type");
            // Each reply carries its request type and a result. The result is either success, with
            // the parsed JSON under the extra map's result key, or an error text prefixed by
            // "err：", which is stripped before it is shown.
            String result = msg.getData().getString("msg");
            //活动已被回收时忽略结果
            if (currentActivity.get() == null){
                // Replies that arrive after the activity has been collected are dropped.
                return;
            }

            //主界面信息获取
            if (type.equals("getMainInfo")){
                // On success the main info fills the screen; any other result goes to
                // GetMainInfoFail with the prefix removed.
                if (result.equals("success")){
                    //获取商品主界面信息
                    currentActivity.get().GetMainInfoSuccess(
                            (JSONObject)((SerializableMap)msg.getData().get("extra"))
                                    .GetMap().get("result"));
                }else {
                    //显示错误
                    currentActivity.get().GetMainInfoFail(
                            result.replace("err：", ""));
                }
            }

            //主界面推荐商品获取
            else if (type.equals("getMainRecommends")){
                // The in-flight flag is cleared before the result is checked, so a refresh can be
                // sent again after either outcome.
                currentActivity.get().isMainUpdatingRecommends = false;
                if (result.equals("success")){
                    //获取商品推荐信息
                    currentActivity.get().GetMainRecommendsSuccess(
                            (JSONObject)((SerializableMap)msg.getData().get("extra"))
                                    .GetMap().get("result"));
                }else {
                    //显示错误
                    new MyMsg().ShowMessage(currentActivity.get(),
                            result.replace("err：", ""), false);
                }
            }

            //侧边菜单商品规格获取
            else if (type.equals("getMenuSpecifications")){
                // The flag is cleared before the result is checked. A failure also brings back the
                // menu refresh button, which is the only way to retry once the menu is already
                // open.
                currentActivity.get().isMenuGettingSpecifications = false;
                if (result.equals("success")){
                    //获取商品的规格信息
                    currentActivity.get().GetMenuSpecificationsSuccess(
                            (JSONObject)((SerializableMap)msg.getData().get("extra"))
                                    .GetMap().get("result"));
                }else {
                    //显示错误
                    new MyMsg().ShowMessage(currentActivity.get(),
                            result.replace("err：", ""), false);

                    //显示刷新按钮
                    currentActivity.get().myMenuRefreshBtn.setVisibility(View.VISIBLE);
                }
            }

            //关注相关
            else if (type.contains("Attention")){
                //获取商品是否关注
                if (type.equals("getCommodityAttentionStatus")){
                    // The status query replaces the flag with the server value. It leaves
                    // isMainUpdatingAttentionStatus untouched, because no follow tap set it.
                    if (result.equals("success")){
                        try {
                            //获取返回结果
                            JSONObject jsonRequestResult = (JSONObject)((SerializableMap)msg.getData()
                                    .get("extra")).GetMap().get("result");
                            //是否关注信息
                            currentActivity.get().isCommodityAttention =
                                    jsonRequestResult.getBoolean("isAttention");

                            //设置界面
                            currentActivity.get().UpdateMainAttentionStatus(false);
                        }catch (JSONException err){
                            err.printStackTrace();
                        }
                    }else {
                        //显示错误
                        new MyMsg().ShowMessage(currentActivity.get(),
                                result.replace("err：", ""), false);
                    }
                }else {
                    //取消等待
                    currentActivity.get().isMainUpdatingAttentionStatus = false;

                    // Follow and unfollow replies land here, since every other "Attention" type
                    // was matched above. On success the local flag is flipped rather than read
                    // from the reply, so the icon follows the request that was sent.
                    if (result.equals("success")){
                        //更改是否关注
                        currentActivity.get().isCommodityAttention =
                                !currentActivity.get().isCommodityAttention;
                        //设置界面
                        currentActivity.get().UpdateMainAttentionStatus(true);
                    }else {
                        //显示错误
                        new MyMsg().ShowMessage(currentActivity.get(),
                                result.replace("err：", ""), false);
                    }
                }
            }
        }
    }
}
