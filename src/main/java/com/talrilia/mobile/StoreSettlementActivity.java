/*
 * Runs a checkout screen for a list of commodities passed in as a JSON string extra. On create it
 * asks the server for settlement info, then fills sections for the consignee address, commodity
 * previews, invoice, buyer feedback, express options, coupon and fever-currency discounts, and
 * amounts. Each server call goes through MyNetWork with a tag (getInfo, updateInfo, getExpressFee
 * or settlement), and ClassHandler routes each reply by that tag to a matching success method, or
 * to FinishRequest with the error text. Changes to the address, coupon or fever-currency use are
 * held in cache fields and sent with UpdateData, and they are copied into the live fields only
 * when the update reply succeeds. A visible progress bar also acts as a busy lock, because
 * IsCanClick refuses every guarded click while it shows.
 */
package com.talrilia.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUser;
import com.talrilia.widgets.MyImageView;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields below are bound by each section's Init method only after the first successful
 * load. Any method that touches one of these views assumes its Init method has already run.
 */
public class StoreSettlementActivity extends AppCompatActivity {

    private InputMethodManager myInputMethodManager;
    /**
     * Parsed once in Init, then sent unchanged in every request and to the coupon picker. It stays
     * null if the extra is missing or is not valid JSON.
     */
    private JSONArray myJsonCommodities;

    private PullToRefreshScrollView myPtrView;
    private ProgressBar myProgressBar;
    private LinearLayout myConAddressInfoLayout;
    private TextView myConAddressInfoEmptyHintTxt;
    private LinearLayout myConAddressInfoDefaultLayout;
    private TextView myConAddressInfoDefaultConsigneeNameTxt;
    private TextView myConAddressInfoDefaultConsigneePhoneTxt;
    private TextView myConAddressInfoDefaultConsigneeAddressTxt;
    private LinearLayout myCommoditiesInfoLayout;
    /**
     * These are three fixed preview slots, one for each of the first three commodities. A slot's
     * content layout is shown only when a commodity fills it.
     */
    private RelativeLayout myCommoditiesInfoItem1Layout;
    private RelativeLayout myCommoditiesInfoItem1ContentLayout;
    private MyImageView myCommoditiesInfoItem1ContentIconImg;
    private RelativeLayout myCommoditiesInfoItem2Layout;
    private RelativeLayout myCommoditiesInfoItem2ContentLayout;
    private MyImageView myCommoditiesInfoItem2ContentIconImg;
    private RelativeLayout myCommoditiesInfoItem3Layout;
    private RelativeLayout myCommoditiesInfoItem3ContentLayout;
    private MyImageView myCommoditiesInfoItem3ContentIconImg;
    private ImageView myCommoditiesInfoMoreImg;
    private TextView myCommoditiesInfoCountTxt;
    private TextView myInvoiceInfoLetterheadTxt;
    private TextView myInvoiceInfoContentTxt;
    private EditText myFeedbackInfoContentETxt;
    private LinearLayout myExpressesInfoLayout;
    private TextView myExpressesInfoNormalTxt;
    private TextView myExpressesInfoExpTxt;
    private LinearLayout myPreferInfoLayout;
    private TextView myPreferInfoCouponHintTxt;
    private TextView myPreferInfoFevCurrenciesHintTxt;
    private ImageView myPreferInfoFevCurrenciesUsedBtn;
    private RelativeLayout myFevCurrenciesIllustrateLayout;
    private TextView myFevCurrenciesIllustrateTitleTxt;
    private TextView myFevCurrenciesIllustrateValidCountTxt;
    private LinearLayout myFevCurrenciesIllustrateValidCountLayout;
    private TextView myFevCurrenciesIllustrateTotalCountTxt;
    private LinearLayout myFevCurrenciesIllustrateTotalCountLayout;
    private TextView myFevCurrenciesIllustrateHintTxt;
    private TextView myFevCurrenciesIllustrateContentTxt;
    private LinearLayout myAmountInfoLayout;
    private TextView myAmountInfoCommoditiesAmountTxt;
    private TextView myAmountInfoTransportationCostTxt;
    private TextView myAmountInfoPreferentialAmountTxt;
    private RelativeLayout myBottomBarAggAmountLayout;
    private TextView myBottomBarAggAmountValueTxt;
    private Button myBottomBarSubmitBtn;
    private Handler myHandler;
    /**
     * Set to consigneeAddress, coupon or feverCurrencies before UpdateData runs. It decides which
     * single value the request takes from its cache field, and which live field UpdateDataSuccess
     * commits.
     */
    private String myUpdateDataType;

    /**
     * Holds the live address as strings under id, consigneeName, consigneePhone, provinceId,
     * provinceName, cityId, cityName, districtId, districtName and addressInfo. An empty id means
     * no address is set, and submit refuses in that case.
     */
    private Map<String, Object> myConsigneeAddressMap = new HashMap<>();
    private int myCommodityCount = 0;
    private List<Map<String, Object>> myCommodityList = new ArrayList<>();
    /**
     * These defaults are shown and sent until the invoice screen returns other values with result
     * code 102.
     */
    private String myInvoiceLetterhead = "个人";
    private String myInvoiceContent = "明细";
    /**
     * Express charges from the GetExpressFee reply, as whole numbers. A value of -1 means that
     * service cannot deliver, and its option stays hidden.
     */
    private int myExpressesNormalPrice;
    private int myExpressesExpPrice;
    /**
     * Holds the chosen express: -1 for none, 0 for normal, 1 for exp. It is reset to -1 whenever
     * fees are fetched again, so after an address change submit needs a fresh choice.
     */
    private int myExpressId = -1;
    /**
     * Holds id and, once a selection is committed, discountPrice. The id is set to an empty string
     * when preferential info is first filled.
     */
    private Map<String, Object> myCouponMap = new HashMap<>();
    /**
     * This is either 0 or the full valid count, because the toggle only switches between those two
     * values.
     */
    private int myFevCurrenciesUsedCount = 0;
    private int myFevCurrenciesValidCount;
    private int myFevCurrenciesTotalCount;
    /**
     * Pending choices from child screens or from the toggle. They are sent in UpdateData and
     * copied to the live fields only on a successful update reply, so a failed update leaves the
     * live state as it was.
     */
    private Map<String, Object> myConsigneeAddressCacheMap = new HashMap<>();
    private Map<String, Object> myCouponCacheMap = new HashMap<>();
    private int myFevCurrenciesUsedCacheCount = 0;
    /**
     * The charge of the chosen express, kept apart from myAggregateAmount. The bottom bar shows
     * the sum of the two.
     */
    private float myTransportationCost = 0;
    private float myAggregateAmount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init must come after setContentView, because it looks up the pull view and the progress
        // bar in the inflated layout.
        setContentView(R.layout.activity_store_settlement);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_settlement, menu);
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

    //在onPause中重写清除Activity的图片缓存
    @Override
    protected void onPause()
    {
        super.onPause();
        new MyApplication().ClearImageLoaderMemoryCache();
    }

    //处理子Activity传递过来的数据
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Every child screen is started with request code 0, so the branch is chosen only by the
        // result code the child sets. data and its extras are read without a null check, so these
        // codes rely on the child passing extras.
        if (resultCode == 101)
        {
            //获得用户选择收货地址结果并更新收货地址信息
            myUpdateDataType = "consigneeAddress";
            // The child returns the chosen address as a SerializableMap under sMap. It stays in
            // the cache map until the server accepts it.
            SerializableMap sMap = (SerializableMap) data.getExtras().getSerializable("sMap");
            myConsigneeAddressCacheMap = sMap.GetMap();
            UpdateData();
        }
        else if (resultCode == 102)
        {
            Bundle extras = data.getExtras();
            // Invoice choices need no server round trip, so they are applied at once and only the
            // two text views are refreshed.
            myInvoiceLetterhead = extras.getString("invoiceLetterhead");
            myInvoiceContent = extras.getString("invoiceContent");
            UpdateInvoiceInfo();
        }
        else if (resultCode == 103)
        {
            //保存选择商品优惠券关联并更新商品结算信息
            myUpdateDataType = "coupon";
            SerializableMap sMap = (SerializableMap) data.getExtras().getSerializable("sMap");
            myCouponCacheMap = sMap.GetMap();
            UpdateData();
        }
        else if (resultCode == 300)
        {
            // Passes result code 300 on to this activity's own caller and closes this screen, so
            // the code keeps travelling back up the chain of screens.
            setResult(resultCode);
            finish();
        }
    }

    public void btnGoBack_click(View v)
    {
        finish();
    }

    public void btnConsigneeAddress_click(View v)
    {
        //选择收货地址
        HideFeedbackSoftKeyboard();
        // HideFeedbackSoftKeyboard runs before the click check, so the keyboard closes even when
        // the click is refused.
        if (IsCanClick())
        {
            Intent intent = new Intent(this, StoreSettlementConsigneeAddressesActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    public void btnCommoditiesInfo_click(View v)
    {
        //进入查看商品明细界面
        HideFeedbackSoftKeyboard();
        if (IsCanClick())
        {
            GoToCommoditiesInfoPage();
        }
    }

    public void btnInvoiceInfo_click(View v)
    {
        //选择是否需要发票
        HideFeedbackSoftKeyboard();
        if (IsCanClick())
        {
            Bundle bundle = new Bundle();
            bundle.putString("invoiceLetterhead", myInvoiceLetterhead);
            bundle.putString("invoiceContent", myInvoiceContent);
            Intent intent = new Intent(this, StoreSettlementInvoiceActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        }
    }

    public void btnCouponsInfo_click(View v)
    {
        //选择一张优惠券
        HideFeedbackSoftKeyboard();
        if (IsCanClick())
        {
            Intent intent = new Intent(this, StoreSettlementCouponsActivity.class);
            // The coupon picker receives the same commodity JSON string that the settlement
            // requests send.
            intent.putExtra("commodities", myJsonCommodities.toString());
            startActivityForResult(intent, 0);
        }
    }

    public void btnFeverCurrenciesIllustrate_click(View v)
    {
        //发烧币功能说明
        HideFeedbackSoftKeyboard();
        if (IsCanClick())
        {
            myFevCurrenciesIllustrateLayout.setVisibility(View.VISIBLE);
        }
    }

    public void btnHideFeverCurrenciesIllustrate_click(View v)
    {
        //关闭发烧币功能说明
        if (IsCanClick())
        {
            myFevCurrenciesIllustrateLayout.setVisibility(View.GONE);
        }
    }

    public void btnUseFeverCurrencies_click(View v)
    {
        //更新商品结算使用发烧币情况
        HideFeedbackSoftKeyboard();
        if (IsCanClick())
        {
            myUpdateDataType = "feverCurrencies";
            // Toggles the pending count between 0 and the full valid count. For example, with 250
            // valid, 0 becomes 250 and 250 becomes 0. The live count changes only after the update
            // reply succeeds.
            myFevCurrenciesUsedCacheCount = myFevCurrenciesUsedCacheCount == 0 ? myFevCurrenciesValidCount : 0;
            UpdateData();
        }
    }

    public void btnSubmit_click(View v)
    {
        //确认结算
        if (myCommodityCount == 0) return;
        HideFeedbackSoftKeyboard();
        if (IsCanClick())
        {
            // The bar is shown before validation, so FinishRequest can hide it again together with
            // the validation message. While the bar shows, IsCanClick blocks repeated submits.
            myProgressBar.setVisibility(View.VISIBLE);
            // An empty id is the no-address state written by InitConsigneeAddressInfo.
            if (myConsigneeAddressMap.get("id").toString().equals(""))
            {
                FinishRequest("请选择收货地址以确保商品顺利送达");
            }
            else if (myExpressId == -1)
            {
                FinishRequest("请选择配送方式");
            }
            else
            {
                try
                {
                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
                    jsonRequest.put("consigneeAddressId", myConsigneeAddressMap.get("id").toString());
                    jsonRequest.put("commodities", myJsonCommodities);
                    jsonRequest.put("invoiceLetterhead", myInvoiceLetterhead);
                    jsonRequest.put("invoiceContent", myInvoiceContent);
                    jsonRequest.put("feedBack", myFeedbackInfoContentETxt.getText().toString());
                    jsonRequest.put("expressId", myExpressId);
                    // An empty couponId is sent while no coupon has been committed.
                    jsonRequest.put("couponId", myCouponMap.get("id").toString());
                    jsonRequest.put("feverCurrenciesUsedCount", myFevCurrenciesUsedCount);
                    // The reply comes back tagged settlement and is handled by SettlementSuccess,
                    // or by FinishRequest on error.
                    new MyNetWork().SendRequest(this, myHandler, "settlement", "store", "StoreSettlement", jsonRequest);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void Init()
    {
        // The handler must exist before any request is sent, because every MyNetWork call is given
        // it to post replies to.
        myHandler = new ClassHandler(this);
        myInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        try
        {
            // A missing or malformed extra is only logged here, which leaves myJsonCommodities
            // null.
            myJsonCommodities = new JSONArray(getIntent().getStringExtra("commodities"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        myPtrView = (PullToRefreshScrollView)findViewById(R.id.store$settlement_ptrview);
        // Pulling to refresh repeats the initial load. GetDataSuccess turns pulling off after a
        // success, and ClassHandler turns it back on after a getInfo failure.
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                GetData();
            }
        });
        new MyPullToRefresh().Init(myPtrView);
        myProgressBar = (ProgressBar)findViewById(R.id.store$settlement_progressbar);

        GetData();
    }

    private void GetData()
    {
        // During a pull, the pull view's own indicator shows progress, so the bar appears only for
        // loads not started by a pull. As a result, IsCanClick is not blocked during a pull.
        if (!myPtrView.isRefreshing())
        {
            myProgressBar.setVisibility(View.VISIBLE);
        }
        try
        {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            jsonRequest.put("commodities", myJsonCommodities);
            // The reply is tagged getInfo, and on success GetDataSuccess fills every section from
            // its result object.
            new MyNetWork().SendRequest(this, myHandler, "getInfo", "store", "GetStoreSettlementInfo", jsonRequest);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void GetDataSuccess(JSONObject jsonData)
    {
        // Disables further pulls once data has loaded. Only the getInfo failure path turns pulling
        // back on.
        if (myPtrView.getMode() == PullToRefreshBase.Mode.PULL_FROM_START)
        {
            myPtrView.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        try
        {
            //0-consigneeadress;1-commodities;2-invoice;3-feedback;4-expresses;5-preferential;6-amount
            InitConsigneeAddressInfo(jsonData.getJSONObject("consigneeAddressInfo"));
            InitCommoditiesInfo(jsonData.getJSONObject("commoditiesInfo"));
            InitInvoiceInfo();
            InitFeedbackInfo();
            //get expresses按照收货地址的省市级ID获得
            InitExpressesInfoLayout();
            InitPreferentialInfo(jsonData.getJSONObject("couponsInfo"), jsonData.getJSONObject("feverCurrenciesInfo"));
            InitFevCurrenciesIllustrate();
            // This also binds the transport cost text and the bottom bar, which express selection
            // and address updates write to later.
            InitAmountInfoLayout(jsonData.getJSONObject("amountInfo"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Ends the pull and hides the bar without a message. A JSON error above is only logged, so
        // any sections after the failing one stay unfilled.
        FinishRequest("");
    }

    private void UpdateData()
    {
        myProgressBar.setVisibility(View.VISIBLE);
        try
        {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            // For each of the three values, the one named by myUpdateDataType comes from its cache
            // field and the others come from the committed fields. This way the server prices the
            // order with exactly one pending change.
            if (!myUpdateDataType.equals("consigneeAddress"))
            {
                jsonRequest.put("consigneeAddressId", myConsigneeAddressMap.get("id").toString());
            }
            else
            {
                jsonRequest.put("consigneeAddressId", myConsigneeAddressCacheMap.get("id").toString());
            }
            jsonRequest.put("commodities", myJsonCommodities);
            if (!myUpdateDataType.equals("coupon"))
            {
                jsonRequest.put("couponId", myCouponMap.get("id").toString());
            }
            else
            {
                jsonRequest.put("couponId", myCouponCacheMap.get("id").toString());
            }
            if (!myUpdateDataType.equals("feverCurrencies"))
            {
                jsonRequest.put("feverCurrenciesUsedCount", myFevCurrenciesUsedCount);
            }
            else
            {
                jsonRequest.put("feverCurrenciesUsedCount", myFevCurrenciesUsedCacheCount);
            }
            // The reply is tagged updateInfo and reaches UpdateDataSuccess on success.
            new MyNetWork().SendRequest(this, myHandler, "updateInfo", "store", "UpdateStoreSettlementInfo", jsonRequest);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void UpdateDataSuccess(JSONObject jsonData)
    {
        // The pending value is copied into live state only now, after the server has accepted the
        // change.
        if (myUpdateDataType.equals("consigneeAddress"))
        {
            // The cache map must hold all ten keys, because each value is read with toString
            // before it is stored.
            myConsigneeAddressMap.put("id", myConsigneeAddressCacheMap.get("id").toString());
            myConsigneeAddressMap.put("consigneeName", myConsigneeAddressCacheMap.get("consigneeName").toString());
            myConsigneeAddressMap.put("consigneePhone", myConsigneeAddressCacheMap.get("consigneePhone").toString());
            myConsigneeAddressMap.put("provinceId", myConsigneeAddressCacheMap.get("provinceId").toString());
            myConsigneeAddressMap.put("provinceName", myConsigneeAddressCacheMap.get("provinceName").toString());
            myConsigneeAddressMap.put("cityId", myConsigneeAddressCacheMap.get("cityId").toString());
            myConsigneeAddressMap.put("cityName", myConsigneeAddressCacheMap.get("cityName").toString());
            myConsigneeAddressMap.put("districtId", myConsigneeAddressCacheMap.get("districtId").toString());
            myConsigneeAddressMap.put("districtName", myConsigneeAddressCacheMap.get("districtName").toString());
            myConsigneeAddressMap.put("addressInfo", myConsigneeAddressCacheMap.get("addressInfo").toString());
            // A new address can change express charges, so after the display refresh the fees are
            // fetched again by province. This also clears the chosen express and its cost.
            UpdateConsigneeAddressInfo();
            //update expresses
            GetExpressesInfoData("update");
        }
        else if (myUpdateDataType.equals("coupon"))
        {
            myCouponMap.put("id", myCouponCacheMap.get("id").toString());
            // discountPrice feeds the coupon hint text built in UpdatePreferentialInfoCoupon.
            myCouponMap.put("discountPrice", myCouponCacheMap.get("discountPrice").toString());
            UpdatePreferentialInfoCoupon();
        }
        else if (myUpdateDataType.equals("feverCurrencies"))
        {
            myFevCurrenciesUsedCount = myFevCurrenciesUsedCacheCount;
            UpdatePreferentialInfoFeverCurrencies();
        }

        try
        {
            // The server's total is taken on every update type. It does not include transport
            // cost, which UpdateBottomBar adds.
            myAggregateAmount = Float.parseFloat(jsonData.getString("aggregateAmount"));
            // The transport row shows the current myTransportationCost, which is 0 after an
            // address update because the fees were just reset.
            UpdateAmountInfoLayout(jsonData.getString("commoditiesAmount"), jsonData.getString("preferentialAmount"));
            UpdateBottomBar();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        FinishRequest("");
    }

    private void SettlementSuccess(JSONObject jsonData)
    {
        try
        {
            Bundle bundle = new Bundle();
            // The payment screen is opened for result. When it answers with result code 300,
            // onActivityResult forwards that code and finishes this screen.
            bundle.putString("sourcePage", "StoreSettlement");
            bundle.putString("orderId", jsonData.getString("orderId"));
            Intent intent = new Intent(this, StoreOrderPaymentActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void InitConsigneeAddressInfo(JSONObject jsonInfo)
    {
        //0-未设置收货地址;1-收货姓名;2-收货电话;3-收货详细地址
        myConAddressInfoLayout = (LinearLayout)findViewById(R.id.wstx_store$settlement_main_consigneeaddressinfo_layout);
        myConAddressInfoEmptyHintTxt = (TextView)findViewById(R.id.store$settlement_main_consigneeaddressinfo_empty_hint_txt);
        myConAddressInfoDefaultLayout = (LinearLayout)findViewById(R.id.wstx_store$settlement_main_consigneeaddressinfo_default_layout);
        myConAddressInfoDefaultConsigneeNameTxt = (TextView)findViewById(R.id.wstx_store$settlement_main_consigneeaddressinfo_default_consigneename_txt);
        myConAddressInfoDefaultConsigneePhoneTxt = (TextView)findViewById(R.id.wstx_store$settlement_main_consigneeaddressinfo_default_consigneephone_txt);
        myConAddressInfoDefaultConsigneeAddressTxt = (TextView)findViewById(R.id.wstx_store$settlement_main_consigneeaddressinfo_default_consigneeaddress_txt);

        try
        {
            // getString throws at the first missing key. The catch then blanks every field, so a
            // partly filled address is never kept.
            myConsigneeAddressMap.put("id", jsonInfo.getString("consigneeAddressId"));
            myConsigneeAddressMap.put("consigneeName", jsonInfo.getString("consigneeName"));
            myConsigneeAddressMap.put("consigneePhone", jsonInfo.getString("consigneePhone"));
            myConsigneeAddressMap.put("provinceId", jsonInfo.getString("provinceId"));
            myConsigneeAddressMap.put("provinceName", jsonInfo.getString("provinceName"));
            myConsigneeAddressMap.put("cityId", jsonInfo.getString("cityId"));
            myConsigneeAddressMap.put("cityName", jsonInfo.getString("cityName"));
            myConsigneeAddressMap.put("districtId", jsonInfo.getString("districtId"));
            myConsigneeAddressMap.put("districtName", jsonInfo.getString("districtName"));
            myConsigneeAddressMap.put("addressInfo", jsonInfo.getString("addressInfo"));
        }
        catch (JSONException e)
        {
            myConsigneeAddressMap.put("id", "");
            myConsigneeAddressMap.put("consigneeName", "");
            myConsigneeAddressMap.put("consigneePhone", "");
            myConsigneeAddressMap.put("provinceId", "");
            myConsigneeAddressMap.put("provinceName", "");
            myConsigneeAddressMap.put("cityId", "");
            myConsigneeAddressMap.put("cityName", "");
            myConsigneeAddressMap.put("districtId", "");
            myConsigneeAddressMap.put("districtName", "");
            myConsigneeAddressMap.put("addressInfo", "");
        }
        UpdateConsigneeAddressInfo();
        myConAddressInfoLayout.setVisibility(View.VISIBLE);
    }

    private void UpdateConsigneeAddressInfo()
    {
        // An empty id shows only the hint. Otherwise the province, city and district names are
        // joined with no separator, and two spaces come before addressInfo, so names P, C and D
        // with addressInfo X give "PCD  X".
        if (myConsigneeAddressMap.get("id").toString().equals(""))
        {
            myConAddressInfoEmptyHintTxt.setVisibility(View.VISIBLE);
            myConAddressInfoDefaultLayout.setVisibility(View.GONE);
        }
        else
        {
            myConAddressInfoEmptyHintTxt.setVisibility(View.GONE);
            myConAddressInfoDefaultLayout.setVisibility(View.VISIBLE);
            myConAddressInfoDefaultConsigneeNameTxt.setText(myConsigneeAddressMap.get("consigneeName").toString());
            myConAddressInfoDefaultConsigneePhoneTxt.setText(myConsigneeAddressMap.get("consigneePhone").toString());
            myConAddressInfoDefaultConsigneeAddressTxt.setText(myConsigneeAddressMap.get("provinceName").toString()
                    + myConsigneeAddressMap.get("cityName").toString()
                    + myConsigneeAddressMap.get("districtName").toString() + "  "
                    + myConsigneeAddressMap.get("addressInfo").toString());
        }
    }

    private void InitCommoditiesInfo(JSONObject jsonInfo)
    {
        myCommoditiesInfoLayout = (LinearLayout)findViewById(R.id.wstx_store$settlement_main_commoditiesinfo_layout);
        myCommoditiesInfoItem1Layout = (RelativeLayout)findViewById(R.id.wstx_store$settlement_main_commoditiesinfo_item1_layout);
        myCommoditiesInfoItem1ContentLayout = (RelativeLayout)myCommoditiesInfoItem1Layout.findViewById(R.id.wstx_store$settlement_main_commoditiesinfo_item_content_layout);
        myCommoditiesInfoItem1ContentIconImg = (MyImageView)myCommoditiesInfoItem1Layout.findViewById(R.id.wstx_store$settlement_main_commoditiesinfo_item_content_icon_img);
        myCommoditiesInfoItem2Layout = (RelativeLayout)findViewById(R.id.wstx_store$settlement_main_commoditiesinfo_item2_layout);
        myCommoditiesInfoItem2ContentLayout = (RelativeLayout)myCommoditiesInfoItem2Layout.findViewById(R.id.wstx_store$settlement_main_commoditiesinfo_item_content_layout);
        myCommoditiesInfoItem2ContentIconImg = (MyImageView)myCommoditiesInfoItem2Layout.findViewById(R.id.wstx_store$settlement_main_commoditiesinfo_item_content_icon_img);
        myCommoditiesInfoItem3Layout = (RelativeLayout)findViewById(R.id.wstx_store$settlement_main_commoditiesinfo_item3_layout);
        myCommoditiesInfoItem3ContentLayout = (RelativeLayout)myCommoditiesInfoItem3Layout.findViewById(R.id.wstx_store$settlement_main_commoditiesinfo_item_content_layout);
        myCommoditiesInfoItem3ContentIconImg = (MyImageView)myCommoditiesInfoItem3Layout.findViewById(R.id.wstx_store$settlement_main_commoditiesinfo_item_content_icon_img);
        myCommoditiesInfoMoreImg = (ImageView)findViewById(R.id.wstx_store$settlement_main_commoditiesinfo_more_img);
        myCommoditiesInfoCountTxt = (TextView)findViewById(R.id.wstx_store$settlement_main_commoditiesinfo_count_txt);

        try
        {
            // count is read from the server separately from the array length. It drives the header
            // text, the submit guard and the count sent to the detail screen.
            myCommodityCount = jsonInfo.getInt("count");
            JSONArray jsonCommodities = jsonInfo.getJSONArray("commodities");
            // Each entry is stored as strings under id, iconUrl, name, specification, price and
            // count. Entries are appended to myCommodityList, and the whole list is passed to the
            // detail screen.
            for (int i = 0; i < jsonCommodities.length(); i++)
            {
                Map<String, Object> commodityMap = new HashMap<>();
                commodityMap.put("id", jsonCommodities.getJSONObject(i).getString("commodityId"));
                commodityMap.put("iconUrl", jsonCommodities.getJSONObject(i).getString("commodityIconUrl"));
                commodityMap.put("name", jsonCommodities.getJSONObject(i).getString("commodityName"));
                commodityMap.put("specification", jsonCommodities.getJSONObject(i).getString("commoditySpecification"));
                commodityMap.put("price", jsonCommodities.getJSONObject(i).getString("commodityPrice"));
                commodityMap.put("count", jsonCommodities.getJSONObject(i).getString("commodityCount"));
                myCommodityList.add(commodityMap);
            }
            // Only the first three commodities get preview icons. With five entries, slots 1 to 3
            // are filled, the loop breaks at index 3, and the more image is shown below.
            for (int i = 0; i < myCommodityList.size(); i++)
            {
                if (i == 0)
                {
                    myCommoditiesInfoItem1ContentLayout.setVisibility(View.VISIBLE);
                    // Every preview icon opens the same detail screen and is guarded by
                    // IsCanClick, just like the row itself.
                    myCommoditiesInfoItem1ContentIconImg.Init(myCommodityList.get(i).get("iconUrl").toString(), -1, "small");
                    myCommoditiesInfoItem1ContentIconImg.BindOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            if (IsCanClick())
                            {
                                GoToCommoditiesInfoPage();
                            }
                        }
                    });
                    myCommoditiesInfoItem1ContentIconImg.LoadImg();
                }
                else if (i == 1)
                {
                    myCommoditiesInfoItem2ContentLayout.setVisibility(View.VISIBLE);
                    myCommoditiesInfoItem2ContentIconImg.Init(myCommodityList.get(i).get("iconUrl").toString(), -1, "small");
                    myCommoditiesInfoItem2ContentIconImg.BindOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            if (IsCanClick())
                            {
                                GoToCommoditiesInfoPage();
                            }
                        }
                    });
                    myCommoditiesInfoItem2ContentIconImg.LoadImg();
                }
                else if (i == 2)
                {
                    myCommoditiesInfoItem3ContentLayout.setVisibility(View.VISIBLE);
                    myCommoditiesInfoItem3ContentIconImg.Init(myCommodityList.get(i).get("iconUrl").toString(), -1, "small");
                    myCommoditiesInfoItem3ContentIconImg.BindOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            if (IsCanClick())
                            {
                                GoToCommoditiesInfoPage();
                            }
                        }
                    });
                    myCommoditiesInfoItem3ContentIconImg.LoadImg();
                }
                else
                {
                    break;
                }
            }

            if (myCommodityList.size() > 3)
            {
                myCommoditiesInfoMoreImg.setVisibility(View.VISIBLE);
            }

            myCommoditiesInfoCountTxt.setText("（共" + myCommodityCount + "件）");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // The row is made visible even if parsing failed partway, so a partly filled row can show.
        myCommoditiesInfoLayout.setVisibility(View.VISIBLE);
    }

    private void InitInvoiceInfo()
    {
        myInvoiceInfoLetterheadTxt = (TextView)findViewById(R.id.wstx_store$settlement_main_invoiceinfo_letterhead_txt);
        myInvoiceInfoContentTxt = (TextView)findViewById(R.id.wstx_store$settlement_main_invoiceinfo_content_txt);
        UpdateInvoiceInfo();
    }

    private void UpdateInvoiceInfo()
    {
        myInvoiceInfoLetterheadTxt.setText(myInvoiceLetterhead);
        myInvoiceInfoContentTxt.setText(myInvoiceContent);
    }

    private void InitFeedbackInfo()
    {
        myFeedbackInfoContentETxt = (EditText)findViewById(R.id.wstx_store$settlement_main_feedbackinfo_content_etxt);
    }

    private void HideFeedbackSoftKeyboard()
    {
        // Acts only when the feedback field has focus. Focus is cleared first, then the keyboard
        // is hidden for that field's window. It expects InitFeedbackInfo to have bound the field.
        if (myFeedbackInfoContentETxt.hasFocus())
        {
            myFeedbackInfoContentETxt.clearFocus();
            if (myInputMethodManager.isActive())
            {
                myInputMethodManager.hideSoftInputFromWindow(myFeedbackInfoContentETxt.getWindowToken(), 0);
            }
        }
    }

    private void InitExpressesInfoLayout()
    {
        myExpressesInfoLayout = (LinearLayout)findViewById(R.id.wstx_store$settlement_main_expressesinfo_layout);
        myExpressesInfoNormalTxt = (TextView)findViewById(R.id.wstx_store$settlement_main_expressesinfo_normal_txt);
        // Both express options go through IsCanClick like the other controls, and they pass their
        // own text view so SelectExpressesInfoTxt can highlight it.
        myExpressesInfoNormalTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsCanClick())
                {
                    SelectExpressesInfoTxt("normal", myExpressesInfoNormalTxt);
                }
            }
        });
        myExpressesInfoExpTxt = (TextView)findViewById(R.id.wstx_store$settlement_main_expressesinfo_exp_txt);
        myExpressesInfoExpTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsCanClick())
                {
                    SelectExpressesInfoTxt("exp", myExpressesInfoExpTxt);
                }
            }
        });
        // The fee request is sent before the layout is made visible. The options themselves stay
        // hidden until UpdateExpressesInfoData shows them.
        GetExpressesInfoData("init");
        myExpressesInfoLayout.setVisibility(View.VISIBLE);
    }

    private void GetExpressesInfoData(String type)
    {
        // Clears the selection and cost first, so the total shown or submitted counts no express
        // until the user picks one from the new fees.
        myExpressId = -1;
        myTransportationCost = 0;
        //normal
        myExpressesInfoNormalTxt.setVisibility(View.GONE);
        ResetExpressesInfoTxt(myExpressesInfoNormalTxt);
        //exp
        myExpressesInfoExpTxt.setVisibility(View.GONE);
        ResetExpressesInfoTxt(myExpressesInfoExpTxt);
        myProgressBar.setVisibility(View.VISIBLE);

        // Only the update path writes to the amount row and the bottom bar. On init they are not
        // bound yet, because InitAmountInfoLayout runs after this.
        if (type.equals("update"))
        {
            // Shows the reset transport cost and recomputes the bottom total without it.
            myAmountInfoTransportationCostTxt.setText("￥0.0");
            UpdateBottomBar();
        }

        try
        {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
            // Fees depend only on the province id of the live address, and an empty id is sent
            // when no address is set.
            jsonRequest.put("provinceId", myConsigneeAddressMap.get("provinceId").toString());
            new MyNetWork().SendRequest(this, myHandler, "getExpressFee", "store", "GetExpressFee", jsonRequest);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void UpdateExpressesInfoData(JSONObject jsonData)
    {
        // This reply hides the progress bar itself, because no FinishRequest runs on this success
        // path. Errors reach FinishRequest through ClassHandler.
        myProgressBar.setVisibility(View.GONE);
        try
        {
            //-1表示不能配送
            myExpressesNormalPrice = jsonData.getInt("NormalCharge");
            myExpressesExpPrice = jsonData.getInt("ExpCharge");
            // Each option stays hidden, as reset in GetExpressesInfoData, unless its charge is not
            // -1, so a service that cannot deliver cannot be picked. A missing key skips the rest,
            // with only a log entry.
            if (myExpressesNormalPrice != -1)
            {
                myExpressesInfoNormalTxt.setText("标准快递：￥" + myExpressesNormalPrice);
                myExpressesInfoNormalTxt.setVisibility(View.VISIBLE);
            }
            if (myExpressesExpPrice != -1)
            {
                myExpressesInfoExpTxt.setText("顺丰快递：￥" + myExpressesExpPrice);
                myExpressesInfoExpTxt.setVisibility(View.VISIBLE);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void SelectExpressesInfoTxt(String textType, TextView textView)
    {
        // The clicked option turns red and the other is reset to black, so at most one option
        // looks chosen.
        textView.setTextColor(getResources().getColor(R.color.red));
        textView.setBackgroundResource(R.drawable.wstx_border_corner_red_special);
        if (textType.equals("normal"))
        {
            // With a charge of 12, myExpressId becomes 0, the cost becomes 12 and the row reads
            // ￥12.0. The bottom bar then adds 12 to the aggregate amount.
            myExpressId = 0;
            myTransportationCost = myExpressesNormalPrice;
            ResetExpressesInfoTxt(myExpressesInfoExpTxt);
            myAmountInfoTransportationCostTxt.setText("￥" + myExpressesNormalPrice + ".0");
        }
        else
        {
            // Any textType other than normal is treated as exp, with id 1.
            myExpressId = 1;
            myTransportationCost = myExpressesExpPrice;
            ResetExpressesInfoTxt(myExpressesInfoNormalTxt);
            myAmountInfoTransportationCostTxt.setText("￥" + myExpressesExpPrice + ".0");
        }
        UpdateBottomBar();
    }

    private void ResetExpressesInfoTxt(TextView textView)
    {
        textView.setTextColor(getResources().getColor(R.color.black));
        textView.setBackgroundResource(R.drawable.wstx_border_corner_black);
    }

    private void InitPreferentialInfo(JSONObject jsonCouponsInfo, JSONObject jsonFeverCurrenciesInfo)
    {
        myPreferInfoLayout = (LinearLayout)findViewById(R.id.wstx_store$settlement_main_preferentialinfo_layout);
        myPreferInfoCouponHintTxt = (TextView)findViewById(R.id.wstx_store$settlement_main_preferentialinfo_coupon_hint_txt);
        myPreferInfoFevCurrenciesHintTxt = (TextView)findViewById(R.id.wstx_store$settlement_main_preferentialinfo_fevercurrencies_hint_txt);
        myPreferInfoFevCurrenciesUsedBtn = (ImageView)findViewById(R.id.wstx_store$settlement_main_preferentialinfo_fevercurrencies_use_img);

        try
        {
            // An empty id marks that no coupon is chosen. UpdateData and submit send it as
            // couponId until a selection is committed.
            myCouponMap.put("id", "");
            // Before any coupon is chosen, the hint shows the number of available coupons in
            // black. UpdatePreferentialInfoCoupon later replaces this with the discount in red.
            myPreferInfoCouponHintTxt.setText(jsonCouponsInfo.getString("count") + "张可用");
            myPreferInfoCouponHintTxt.setTextColor(getResources().getColor(R.color.black));

            myFevCurrenciesValidCount = jsonFeverCurrenciesInfo.getInt("validCount");
            myFevCurrenciesTotalCount = jsonFeverCurrenciesInfo.getInt("totalCount");
            // With no valid currencies the toggle is hidden, so it cannot trigger
            // btnUseFeverCurrencies_click. Otherwise the hint and the toggle image follow the used
            // count.
            if (myFevCurrenciesValidCount == 0)
            {
                myPreferInfoFevCurrenciesHintTxt.setText("0发烧币可用");
                myPreferInfoFevCurrenciesHintTxt.setTextColor(getResources().getColor(R.color.black));
                myPreferInfoFevCurrenciesUsedBtn.setVisibility(View.GONE);
            }
            else
            {
                UpdatePreferentialInfoFeverCurrencies();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        myPreferInfoLayout.setVisibility(View.VISIBLE);
    }

    private void UpdatePreferentialInfoCoupon()
    {
        myPreferInfoCouponHintTxt.setText("已抵￥" + myCouponMap.get("discountPrice").toString());
        myPreferInfoCouponHintTxt.setTextColor(getResources().getColor(R.color.red));
    }

    private void UpdatePreferentialInfoFeverCurrencies()
    {
        if (myFevCurrenciesUsedCount == 0)
        {
            // Currencies convert at 100 to one currency unit, so 250 valid gives ￥2.5. Both
            // branches show the valid count, because the used count is either 0 or equal to it.
            // The used count only picks the wording, the colour and the on/off image.
            myPreferInfoFevCurrenciesHintTxt.setText("可用" + myFevCurrenciesValidCount + "发烧币抵￥" + ((double)myFevCurrenciesValidCount/100));
            myPreferInfoFevCurrenciesHintTxt.setTextColor(getResources().getColor(R.color.black));
            myPreferInfoFevCurrenciesUsedBtn.setImageResource(R.drawable.wstx_icon_btn_off);
        }
        else
        {
            myPreferInfoFevCurrenciesHintTxt.setText("已用" + myFevCurrenciesValidCount + "发烧币抵￥" + ((double)myFevCurrenciesValidCount/100));
            myPreferInfoFevCurrenciesHintTxt.setTextColor(getResources().getColor(R.color.red));
            myPreferInfoFevCurrenciesUsedBtn.setImageResource(R.drawable.wstx_icon_btn_on);
        }
    }

    private void InitFevCurrenciesIllustrate()
    {
        myFevCurrenciesIllustrateLayout = (RelativeLayout)findViewById(R.id.wstx_fevercurrencies$illustrate_layout);
        myFevCurrenciesIllustrateTitleTxt = (TextView)findViewById(R.id.wstx_fevercurrencies$illustrate_title_txt);
        myFevCurrenciesIllustrateValidCountTxt = (TextView)findViewById(R.id.wstx_fevercurrencies$illustrate_validcount_txt);
        myFevCurrenciesIllustrateValidCountLayout = (LinearLayout)findViewById(R.id.wstx_fevercurrencies$illustrate_validcount_layout);
        myFevCurrenciesIllustrateTotalCountTxt = (TextView)findViewById(R.id.wstx_fevercurrencies$illustrate_totalcount_txt);
        myFevCurrenciesIllustrateTotalCountLayout = (LinearLayout)findViewById(R.id.wstx_fevercurrencies$illustrate_totalcount_layout);
        myFevCurrenciesIllustrateHintTxt = (TextView)findViewById(R.id.wstx_fevercurrencies$illustrate_hint_txt);
        myFevCurrenciesIllustrateContentTxt = (TextView)findViewById(R.id.wstx_fevercurrencies$illustrate_content_txt);

        myFevCurrenciesIllustrateTitleTxt.setText("发烧币说明");
        // Reads the counts stored by InitPreferentialInfo, so it must run after that call.
        myFevCurrenciesIllustrateValidCountTxt.setText(String.valueOf(myFevCurrenciesValidCount));
        myFevCurrenciesIllustrateValidCountLayout.setVisibility(View.VISIBLE);
        myFevCurrenciesIllustrateTotalCountTxt.setText(String.valueOf(myFevCurrenciesTotalCount));
        myFevCurrenciesIllustrateTotalCountLayout.setVisibility(View.VISIBLE);
        myFevCurrenciesIllustrateHintTxt.setVisibility(View.VISIBLE);
        // Adds 10 dp of padding on the left, right and bottom, converted to pixels for this
        // screen's density.
        myFevCurrenciesIllustrateContentTxt.setPadding(new MyApp().DPConvertToPX(this, 10), 0, new MyApp().DPConvertToPX(this, 10), new MyApp().DPConvertToPX(this, 10));
        // The text comes from a bundled asset file. It is passed through DBCConvertToSBC, and each
        // literal $n marker is replaced by a line break.
        myFevCurrenciesIllustrateContentTxt.setText(new MyFunctions().DBCConvertToSBC(new MyFunctions().ReadFromAssets(this, "files/fevercurrenciesillustrate.txt")).replace("$n", "\n"));
    }

    private void InitAmountInfoLayout(JSONObject jsonInfo)
    {
        myAmountInfoLayout = (LinearLayout)findViewById(R.id.wstx_store$settlement_main_amountinfo_layout);
        myAmountInfoCommoditiesAmountTxt = (TextView)findViewById(R.id.wstx_store$settlement_main_amountinfo_commoditiesamount_txt);
        myAmountInfoTransportationCostTxt = (TextView)findViewById(R.id.wstx_store$settlement_main_amountinfo_transportationcost_txt);
        myAmountInfoPreferentialAmountTxt = (TextView)findViewById(R.id.wstx_store$settlement_main_amountinfo_preferentialamount_txt);

        try
        {
            // The preferential amount starts at 0.0, which UpdateAmountInfoLayout shows without a
            // minus sign.
            UpdateAmountInfoLayout(jsonInfo.getString("commoditiesAmount"), "0.0");
            myAmountInfoLayout.setVisibility(View.VISIBLE);
            // Parsed before InitBottomBar, so the first total already includes it. Transport cost
            // is 0 at this point because the fee request has just reset it.
            myAggregateAmount = Float.parseFloat(jsonInfo.getString("aggregateAmount"));
            InitBottomBar();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        myAmountInfoLayout.setVisibility(View.VISIBLE);
    }

    private void UpdateAmountInfoLayout(String commoditiesAmount, String preferentialAmount)
    {
        myAmountInfoCommoditiesAmountTxt.setText("￥" + commoditiesAmount);
        // Transport cost comes from the field, not from the reply, so this row reflects whichever
        // express is currently selected.
        myAmountInfoTransportationCostTxt.setText("￥" + myTransportationCost);
        // A zero discount prints as ￥0.0, and any other value prints as a deduction, so 5.0
        // becomes - ￥5.0. A non-numeric string would throw NumberFormatException, which is not
        // caught here.
        if (Float.parseFloat(preferentialAmount) == 0)
        {
            myAmountInfoPreferentialAmountTxt.setText("￥" + preferentialAmount);
        }
        else
        {
            myAmountInfoPreferentialAmountTxt.setText("- ￥" + preferentialAmount);
        }
    }

    private void InitBottomBar()
    {
        myBottomBarAggAmountLayout = (RelativeLayout)findViewById(R.id.wstx_store$settlement_main_bottombar_aggregateamount_layout);
        myBottomBarAggAmountValueTxt = (TextView)findViewById(R.id.wstx_store$settlement_main_bottombar_aggregateamount_value_txt);
        myBottomBarSubmitBtn = (Button)findViewById(R.id.wstx_store$settlement_main_bottombar_submit_btn);

        UpdateBottomBar();
        myBottomBarAggAmountLayout.setBackgroundColor(Color.rgb(49, 49, 49));
        myBottomBarSubmitBtn.setBackgroundColor(getResources().getColor(R.color.btn_red_selected));
    }

    private void UpdateBottomBar()
    {
        // The total is transport cost plus the server's aggregate, added as floats, so 12 + 88.5
        // shows 100.5. Sums that floats cannot hold exactly can show extra digits.
        myBottomBarAggAmountValueTxt.setText(String.valueOf(myTransportationCost + myAggregateAmount));
    }

    private boolean IsCanClick()
    {
        //定义是否可以点击
        if (myProgressBar.getVisibility() == View.VISIBLE)
        {
            return false;
        }
        else
        {
            return new MyValidate().IsCanShortClick();
        }
    }

    private void FinishRequest(String msg)
    {
        // An empty message means the request finishes silently. Any other text is shown through
        // MyMsg, and in both cases the pull and the progress bar are ended afterwards.
        if (!msg.equals(""))
        {
            //提示信息
            new MyMsg().ShowMessage(this, msg, false);
        }
        if (myPtrView.isRefreshing())
        {
            myPtrView.onRefreshComplete();
        }
        if (myProgressBar.getVisibility() == View.VISIBLE)
        {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    private void GoToCommoditiesInfoPage()
    {
        //进入查看商品明细界面
        SerializableMap sMap = new SerializableMap();
        // The list of maps is wrapped in a SerializableMap under commodities so it can travel as
        // one Bundle extra beside the count. The detail screen is started without expecting a
        // result.
        sMap.SetMap("commodities", myCommodityList);
        Bundle bundle = new Bundle();
        bundle.putInt("count", myCommodityCount);
        bundle.putSerializable("sMap", sMap);
        Intent intent = new Intent(this, StoreSettlementCommoditiesActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    //静态内部类，不会引发内存泄漏
    private static class ClassHandler extends Handler
    {
        /**
         * The weak reference lets the activity be collected while replies are still pending, and
         * each reply checks it first.
         */
        WeakReference<StoreSettlementActivity> currentActivity;

        ClassHandler(StoreSettlementActivity activity)
        {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Returns quietly if the activity is gone. The later get() calls assume it stays
            // reachable for the rest of this message.
            if (currentActivity.get() == null) return;
            // type is the tag given to SendRequest, and msg is either success or an error text. On
            // success, the parsed JSON reply sits in the extra SerializableMap under result.
            String request = msg.getData().getString("type");
            String result = msg.getData().getString("msg");
            if (request.equals("getInfo"))
            {
                if (result.equals("success"))
                {
                    //进行API请求结果逻辑处理
                    SerializableMap smap = (SerializableMap)msg.getData().get("extra");
                    currentActivity.get().GetDataSuccess((JSONObject) smap.GetMap().get("result"));
                }
                else
                {
                    //下拉刷新文本
                    if (currentActivity.get().myPtrView.getMode() == PullToRefreshBase.Mode.DISABLED)
                    {
                        // Pulling is disabled only after a successful load, so a failed load turns
                        // it back on to allow a retry.
                        currentActivity.get().myPtrView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    // The err： prefix is stripped before the text is shown. FinishRequest also
                    // ends the pull and hides the bar.
                    currentActivity.get().FinishRequest(result.replace("err：", ""));
                }
            }
            else if (request.equals("updateInfo"))
            {
                if (result.equals("success"))
                {
                    SerializableMap smap = (SerializableMap)msg.getData().get("extra");
                    currentActivity.get().UpdateDataSuccess((JSONObject) smap.GetMap().get("result"));
                }
                else
                {
                    currentActivity.get().FinishRequest(result.replace("err：", ""));
                }
            }
            else if (request.equals("getExpressFee"))
            {
                if (result.equals("success"))
                {
                    SerializableMap smap = (SerializableMap)msg.getData().get("extra");
                    currentActivity.get().UpdateExpressesInfoData((JSONObject) smap.GetMap().get("result"));
                }
                else
                {
                    currentActivity.get().FinishRequest(result.replace("err：", ""));
                }
            }
            else if (request.equals("settlement"))
            {
                if (result.equals("success"))
                {
                    SerializableMap smap = (SerializableMap)msg.getData().get("extra");
                    // A successful settlement moves on to the payment screen with the order id
                    // from the reply.
                    currentActivity.get().SettlementSuccess((JSONObject) smap.GetMap().get("result"));
                }
                else
                {
                    currentActivity.get().FinishRequest(result.replace("err：", ""));
                }
            }
        }
    }
}
