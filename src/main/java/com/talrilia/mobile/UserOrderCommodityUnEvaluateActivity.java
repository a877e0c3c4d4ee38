/*
 * Lets a user rate one commodity from an order, write a review, attach photos and submit it.
 * Photos come from the camera or an image picker through onActivityResult and are uploaded with
 * MyNetWork. Every network reply arrives as a Message on ClassHandler, which sends it to
 * UploadImgSuccess, EvaluateSuccess or FinishRequest. myImgList and the image views in
 * myShareImgContentLayout are both inserted at index 0 and removed at the same index, so their
 * positions line up. The progress bar's visibility also works as a busy flag: IsCanClick refuses
 * clicks while it is shown, and FinishRequest hides it again.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.store.MyStore;
import com.talrilia.user.MyUser;
import com.talrilia.widgets.MyImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs the extras "orderId" and a SerializableMap under "sMap" describing the commodity; Init
 * reads both before anything else runs.
 */
public class UserOrderCommodityUnEvaluateActivity extends AppCompatActivity {

    /**
     * Labels for the image-source dialog; onClick compares the picked label with the first one to
     * open the camera, and any other choice opens the picker.
     */
    private String[] myImgTypes ={"相机","相册"};

    /**
     * Rebuilt on each source pick. The camera writes to this path, and UploadImg passes it along
     * for both sources.
     */
    private String myImgFilePath;
    private AlertDialog.Builder myAddImgBuilder;
    private Handler myHandler;
    private InputMethodManager myInputMethodManager;
    /**
     * One shared 60dp square with a 10dp right margin, created on the first successful upload and
     * reused for every thumbnail.
     */
    private LinearLayout.LayoutParams myImgParams;

    private String myOrderId;
    private Map<String,Object> myCommodityMap;
    /**
     * Uploaded images, newest first; each map holds the server "imgUrl" and the local "filePath".
     * The gallery receives this list, and the evaluate request sends its urls.
     */
    private List<Map<String,Object>> myImgList = new ArrayList<>();

    private ImageView myShareImgContentAddImg;
    private LinearLayout myShareImgContentLayout;
    private MyImageView myCommodityIconImg;
    private TextView myCommodityNameTxt;
    private TextView myCommoditySpecificationTxt;
    private EditText myEvaluateContentETxt;
    private RatingBar myEvaluateRatingBar;
    private ProgressBar myProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order_commodity_unevaluate);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_order_commodity_unevaluate, menu);
        // Returning false means the inflated menu is never displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the image loader's memory cache each time the screen leaves the foreground.
        new MyApplication().ClearImageLoaderMemoryCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes the local image cache folder, which holds the camera captures named in the
        // dialog handler.
        new MyFunctions().ClearFolder(new File(MyApp.mySDCardImgCacheFolderPath));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are 1 for the camera, 2 for the picker and 0 for the gallery. A camera
        // result counts only if the file exists, so a cancelled capture that wrote nothing is
        // ignored whatever the resultCode.
        if (requestCode == 1 && new MyFunctions().IsFileExists(myImgFilePath)) {
            UploadImg("camera",null);
        } else if (requestCode == 2 && data != null) {
            UploadImg("album",data.getData());
        } else if (resultCode == 200) { //画廊查看返回时
            List<Map<String,Object>> nImgList = (List<Map<String, Object>>) ((SerializableMap)data.getSerializableExtra("sMap")).GetMap().get("imgs");
            if (nImgList.size() != myImgList.size()) { //更新图片和图片布局
                // flag keeps the starting count, so the outer loop runs once per deleted image.
                // For example, 5 before and 3 returned gives two passes, and each removes the
                // first missing image from the list and the layout at the same index.
                int flag = myImgList.size();
                for (int i=0;i<flag - nImgList.size();i++) {
                    for (int j=0;j<myImgList.size();j++) {
                        if (!nImgList.contains(myImgList.get(j))) {
                            myImgList.remove(j);
                            myShareImgContentLayout.removeViewAt(j);
                            break;
                        }
                    }
                }
                // Once the count is below six, the add button is shown again.
                if (myImgList.size() < 6) {
                    myShareImgContentAddImg.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void btnGoBack_click(View v) {
        finish();
    }

    public void btnEvaluate_click(View v) {
        HideSoftKeyboard();
        if (IsCanClick()) {
            String content = myEvaluateContentETxt.getText().toString();
            // Checks run in order: empty content, then fewer than 10 characters. Only valid text
            // shows the progress bar and sends the request.
            if (new MyValidate().IsStrEmpty(content,true)) {
                new MyMsg().ShowMessage(UserOrderCommodityUnEvaluateActivity.this,"心得不能为空",false);
            } else if (new MyValidate().IsStrLengthTooShort(content,10)) {
                new MyMsg().ShowMessage(UserOrderCommodityUnEvaluateActivity.this,"心得不能小于10个字符",false);
            } else {
                myProgressBar.setVisibility(View.VISIBLE);
                try {
                    JSONArray jsonShareImgs = new JSONArray();
                    for (Map<String,Object> imgMap:myImgList) {
                        JSONObject jsonImg = new JSONObject();
                        jsonImg.put("imgUrl",imgMap.get("imgUrl").toString());
                        jsonShareImgs.put(jsonImg);
                    }
                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("userStoreSession",MyUser.myUserStoreSession);
                    jsonRequest.put("orderId",myOrderId);
                    jsonRequest.put("commodityId",myCommodityMap.get("id").toString());
                    // A rating of 0 is sent as the string "1"; any other rating goes in as the
                    // float value.
                    jsonRequest.put("evaluateRate",myEvaluateRatingBar.getRating() == 0 ? "1" : myEvaluateRatingBar.getRating());
                    jsonRequest.put("evaluateContent",content);
                    jsonRequest.put("shareImgs",jsonShareImgs);
                    // The reply comes back to myHandler tagged with type "evaluate".
                    new MyNetWork().SendRequest(this,myHandler,"evaluate","user","UserOrderCommodityEvaluate",jsonRequest);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void btnCommodityIcon_click(View v) {
        HideSoftKeyboard();
        if (IsCanClick()) {
            new MyStore().GoToCommodityPage(this,myCommodityMap.get("id").toString());
        }
    }

    public void btnAddImg_click(View v) {
        HideSoftKeyboard();
        if (IsCanClick()) {
            // The builder and its listener are set up only once; each later click just shows it
            // again.
            if (myAddImgBuilder == null) {
                myAddImgBuilder = new AlertDialog.Builder(this);
                myAddImgBuilder.setTitle("选择图片来源");
                myAddImgBuilder.setItems(myImgTypes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A timestamp down to the millisecond gives each pick its own file name,
                        // so a new capture does not overwrite an earlier one.
                        myImgFilePath = MyApp.mySDCardImgCacheFolderPath + "/" + new MyFunctions().DateTimeNow("yyyyMMddHHmmssSSS") + ".jpeg";
                        if (myImgTypes[which].equals("相机")) {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera saves the full image to this file URI, and
                            // onActivityResult then checks that the file exists.
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(myImgFilePath)));
                            cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                            startActivityForResult(cameraIntent, 1);
                        } else {
                            Intent albumIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            albumIntent.setType("image/*");
                            // setDataAndType replaces the type set just above and points the
                            // picker at external image storage.
                            albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(albumIntent, 2);
                        }
                    }
                });
                myAddImgBuilder.create();
            }
            myAddImgBuilder.show();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void Init() {
        // Every commodity key read below (iconUrl, name, specification, id) must be present, or
        // toString throws a NullPointerException.
        Bundle bundle = getIntent().getExtras();
        myOrderId = bundle.getString("orderId");
        myCommodityMap = ((SerializableMap)bundle.getSerializable("sMap")).GetMap();
        myHandler = new ClassHandler(this);
        myInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        myCommodityIconImg = (MyImageView)findViewById(R.id.user$order$commodity$unevaluate_commodity_icon_img);
        myCommodityIconImg.Init(myCommodityMap.get("iconUrl").toString(),-1,"small");
        myCommodityIconImg.BindOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsCanClick()) {
                    new MyStore().GoToCommodityPage(UserOrderCommodityUnEvaluateActivity.this,myCommodityMap.get("id").toString());
                }
            }
        });
        myCommodityIconImg.LoadImg();

        myCommodityNameTxt = (TextView)findViewById(R.id.user$order$commodity$unevaluate_commodity_name_txt);
        myCommodityNameTxt.setText(myCommodityMap.get("name").toString());

        myCommoditySpecificationTxt = (TextView)findViewById(R.id.user$order$commodity$unevaluate_commodity_specification_txt);
        myCommoditySpecificationTxt.setText(myCommodityMap.get("specification").toString());

        myEvaluateRatingBar = (RatingBar) findViewById(R.id.user$order$commodity$unevaluate_evaluate_ratingbar);
        // Hides the keyboard on touch; returning false lets the rating bar still handle the touch
        // itself.
        myEvaluateRatingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                HideSoftKeyboard();
                return false;
            }
        });
        myEvaluateRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Keeps the rating at 1 or more: dragging to 0.5 gives (int)0.5 = 0, so the rating
                // is reset to 1.0. That reset fires this listener again with 1.0, which passes, so
                // it does not loop.
                if ((int)rating == 0) {
                    myEvaluateRatingBar.setRating(1.0f);
                }
            }
        });
        myEvaluateContentETxt = (EditText) findViewById(R.id.user$order$commodity$unevaluate_evaluate_content_etxt);
        myShareImgContentAddImg = (ImageView) findViewById(R.id.user$order$commodity$unevaluate_shareimg_content_add_img);
        myShareImgContentLayout = (LinearLayout) findViewById(R.id.user$order$commodity$unevaluate_shareimg_content_layout);
        myProgressBar = (ProgressBar) findViewById(R.id.user$order$commodity$unevaluate_progressbar);
    }

    /**
     * The visible progress bar blocks further clicks until FinishRequest hides it; imgType tells
     * the upload whether to use uri or myImgFilePath.
     */
    private void UploadImg(String imgType,Uri uri) {
        myProgressBar.setVisibility(View.VISIBLE);
        new MyNetWork().UploadImg(this,myHandler,imgType,uri,myImgFilePath);
    }

    /**
     * Called through the handler for type "uploadImg"; the map must contain "imgUrl" and
     * "imgFilePath".
     */
    private void UploadImgSuccess(Map<String,Object> imgInfoMap) {
        Map<String,Object> imgMap = new HashMap<>();
        imgMap.put("imgUrl",imgInfoMap.get("imgUrl").toString());
        imgMap.put("filePath",imgInfoMap.get("imgFilePath").toString());

        myImgList.add(0,imgMap);
        if (myImgParams == null) {
            myImgParams = new LinearLayout.LayoutParams(
                    new MyApp().DPConvertToPX(this,60),
                    new MyApp().DPConvertToPX(this,60)
            );
            myImgParams.setMargins(0,0,new MyApp().DPConvertToPX(this,10),0);
        }

        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(myImgParams);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsCanClick()) {
                    SerializableMap sMap = new SerializableMap();
                    sMap.SetMap("imgs", myImgList);
                    Bundle bundle = new Bundle();
                    bundle.putString("imgLoadType", "byFilePath");
                    bundle.putSerializable("sMap", sMap);
                    bundle.putString("viewMode", "edit");
                    // The tapped view's current index matches its entry in myImgList, because both
                    // are inserted at 0 and removed together.
                    bundle.putInt("viewPosition", myShareImgContentLayout.indexOfChild(v));
                    Intent intent = new Intent(UserOrderCommodityUnEvaluateActivity.this, MyGalleryActivity.class);
                    intent.putExtras(bundle);
                    // Uses request code 0; the gallery answers with resultCode 200, which
                    // onActivityResult handles.
                    startActivityForResult(intent, 0);
                }
            }
        });
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        new MyApplication().LoadImage(imageView,new File(imgMap.get("filePath").toString()),-1,null);
        myShareImgContentLayout.addView(imageView,0);
        // Hides the add button once the layout holds more than six children.
        if (myShareImgContentLayout.getChildCount() > 6) {
            myShareImgContentAddImg.setVisibility(View.GONE);
        }

        // Hides the progress bar and confirms the upload.
        FinishRequest("图片上传成功");
    }

    private void EvaluateSuccess(JSONObject jsonData) {
        try {
            // resultCode 200 tells the calling screen that the evaluation went through. setResult
            // and finish run first, so a missing "feverCurrenciesCount" key only drops the
            // message.
            setResult(200);
            finish();
            new MyMsg().ShowMessage(UserOrderCommodityUnEvaluateActivity.this,"评价成功，获取"+jsonData.getString("feverCurrenciesCount")+"个发烧币",false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void HideSoftKeyboard() {
        // Acts only when the review field has focus; clearing focus first keeps the field from
        // taking the keyboard back.
        if (myEvaluateContentETxt.hasFocus()) {
            myEvaluateContentETxt.clearFocus();
            if (myInputMethodManager.isActive()) {
                myInputMethodManager.hideSoftInputFromWindow(myEvaluateContentETxt.getWindowToken(),0);
            }
        }
    }

    private boolean IsCanClick() {
        // Clicks are refused while a request is in flight (progress bar visible) or when the
        // short-click check returns false.
        return !(myProgressBar.getVisibility() == View.VISIBLE) && (new MyValidate().IsCanShortClick());
    }

    private void FinishRequest(String msg) {
        // An empty msg only hides the progress bar and shows nothing.
        if (!msg.equals("")) {
            new MyMsg().ShowMessage(UserOrderCommodityUnEvaluateActivity.this,msg,false);
        }
        if (myProgressBar.getVisibility() == View.VISIBLE) {
            myProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * in memory; messages that arrive after it is collected are dropped.
     */
    private static class ClassHandler extends Handler {
        WeakReference<UserOrderCommodityUnEvaluateActivity> currentActivity;

        ClassHandler(UserOrderCommodityUnEvaluateActivity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message){
            // The data Bundle carries "type", "msg" and a SerializableMap under "extra". A
            // "success" msg is sent on by type; any other msg is error text, shown by
            // FinishRequest with its "err：" prefix removed.
            String type = message.getData().getString("type");
            String msg = message.getData().getString("msg");

            UserOrderCommodityUnEvaluateActivity activity = currentActivity.get();
            if (activity == null) {
                return;
            }

            if (msg.equals("success")) {
                if (type.equals("evaluate")) {
                    activity.EvaluateSuccess((JSONObject)((SerializableMap)message.getData().get("extra")).GetMap().get("result"));
                } else if (type.equals("uploadImg")) {
                    activity.UploadImgSuccess(((SerializableMap)message.getData().get("extra")).GetMap());
                }
            } else {
                activity.FinishRequest(msg.replace("err：", ""));
            }
        }
    }
}
