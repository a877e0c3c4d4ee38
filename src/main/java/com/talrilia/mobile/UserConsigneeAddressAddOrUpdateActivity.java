/*
 * Drives a form for adding or editing one consignee address, held in a map that arrives through
 * the intent extra "sMap". Init treats an empty "id" as add mode and anything else as update mode;
 * in update mode it fills the fields and records an MD5 snapshot of the address values. Saving
 * validates the input and copies it into the same map. An unchanged update just closes the page;
 * otherwise the map is submitted through MyUserConsigneeAddresses. Replies come back through
 * ClassHandler, which shows a message, hides the progress bar and, on success, finishes with
 * result code 200. A visible progress bar acts as the busy flag that IsCanClick checks.
 */
package com.talrilia.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.user.MyUserConsigneeAddresses;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Description:用户收货地址添加或修改
 *
 */
public class UserConsigneeAddressAddOrUpdateActivity extends AppCompatActivity {

    private TextView myTitleTxt;//标题栏文字
    private EditText myConsigneeNameETxt;//收货人姓名输入框
    private EditText myConsigneePhoneETxt;//收货人电话输入框
    private EditText myAdmindivisionsETxt;//行政区域输入框
    private EditText myAddressETxt;//详细地址输入框
    private CheckBox myCheckBox;//设为默认收货地址复选框
    /**
     * The same map is read at start, changed in place by the region picker result and by saving,
     * then passed whole to the add/update request.
     */
    private Map<String, Object> myConsigneeAddressMap;//收货地址数据项集合
    private String myOperationType;//操作类型（add or update）
    /**
     * Set only in update mode and stays null in add mode; btnSave_click compares it only after
     * checking for update, so the null is never read.
     */
    private String myConsigneeAddressCacheMD5;//收货地址缓存的MD5值（用于对比收货地址是否有修改）
    private Button myDeleteBtn;//删除按钮
    /**
     * Besides showing progress, its visibility is the pending-request flag: VISIBLE blocks further
     * clicks until FinishRequest sets it to GONE.
     */
    private ProgressBar myProgressBar;//进度条对象
    private Handler myHandler;//消息处理器
    private AlertDialog myDeleteAlertDialog;//删除提示对话框
    private InputMethodManager myInputMethodManager;//输入法管理器对象


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_consigneeaddress_addorupdate);

        //初始化
        Init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_consigneeaddress_addorupdate, menu);

        // Returning false means the inflated menu is not displayed.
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
            // The settings item is consumed here and does nothing else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 200 is treated as a region selection; any other result leaves the map
        // and the region text unchanged.
        super.onActivityResult(requestCode, resultCode, data);

        //带结果的返回时需要做的处理
        if (resultCode == 200) {
            //获取返回的参数
            Bundle mBundle = data.getExtras();

            //更新行政区域数据项集合
            myConsigneeAddressMap.put("provinceId", mBundle.getString("provinceId"));
            // Both ids and names are stored: ids go into the MD5 and the submitted map, while
            // names only build the text shown in the region field.
            myConsigneeAddressMap.put("provinceName", mBundle.getString("provinceName"));
            myConsigneeAddressMap.put("cityId", mBundle.getString("cityId"));
            myConsigneeAddressMap.put("cityName", mBundle.getString("cityName"));
            myConsigneeAddressMap.put("districtId", mBundle.getString("districtId"));
            myConsigneeAddressMap.put("districtName", mBundle.getString("districtName"));

            //设置行政区域输入框文本内容
            myAdmindivisionsETxt.setText(MyAdmindivisions());
        }
    }



    //返回按钮事件处理
    public void btnGoBack_click(View view) {
        //返回用户收货地址管理页面
        GoBack(false);
    }



    //选择行政区域按钮事件处理
    public void btnAdminDivisions_click(View view) {
        //隐藏全部软键盘
        HideSoftKeyboards();

        //判断是否可以点击
        if (IsCanClick()) {
            //前往行政区域省级选择页面
            GoToAdminDivisionsPage();
        }
    }



    //删除按钮事件处理
    public void btnDelete_click(View view) {
        //隐藏全部软键盘
        HideSoftKeyboards();

        //判断是否可以点击
        if (IsCanClick() && myOperationType.equals("update")) {
            //如果删除提示对话框为空则创建对话框
            if (myDeleteAlertDialog == null) {
                //弹出提示对话框
                myDeleteAlertDialog = new AlertDialog.Builder(this).setTitle("警告").setMessage("您确定要删除此收货地址么？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    // The dialog is built once and reused, so this listener captures the fields
                    // rather than the values they held at creation.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //显示进度框
                        myProgressBar.setVisibility(View.VISIBLE);

                        //删除收货地址
                        MyUserConsigneeAddresses myUserConsigneeAddresses = new MyUserConsigneeAddresses();
                        // Deletion is only offered in update mode, so "id" is non-empty here; the
                        // outcome arrives in ClassHandler with type "deleteConsigneeAddress".
                        myUserConsigneeAddresses.DeleteConsigneeAddress(UserConsigneeAddressAddOrUpdateActivity.this, myHandler, myConsigneeAddressMap.get("id").toString());
                    }
                }).setNegativeButton("取消", null).create();
            }

            //显示删除提示对话框
            myDeleteAlertDialog.show();
        }
    }



    //保存按钮事件处理
    public void btnSave_click(View view) {
        //隐藏全部软键盘
        HideSoftKeyboards();

        //判断是否可以点击
        if (IsCanClick()) {
            //获取各项参数值
            String consigneeName = myConsigneeNameETxt.getText().toString();
            // The region text is read only so it can be validated; the region itself is already in
            // the map from the picker, so it is not stored again.
            String consigneePhone = myConsigneePhoneETxt.getText().toString();
            String adminDivisions = myAdmindivisionsETxt.getText().toString();
            String addressInfo = myAddressETxt.getText().toString();

            //实例化验证类
            MyValidate myValidate = new MyValidate();

            //检查收货地址各项信息输入是否正确
            if (myValidate.IsConsigneeAddressRight(this, consigneeName, consigneePhone, adminDivisions, addressInfo)) {
                //更新收货地址的各项值
                myConsigneeAddressMap.put("consigneeName", consigneeName);
                // isDefault is stored as a Boolean, so MyConsigneeAddressMD5 renders it as "true"
                // or "false".
                myConsigneeAddressMap.put("consigneePhone", consigneePhone);
                myConsigneeAddressMap.put("addressInfo", addressInfo);
                myConsigneeAddressMap.put("isDefault", myCheckBox.isChecked());

                //在编辑地址的情况下，判断是否有修改收货地址
                if (myOperationType.equals("update") && myConsigneeAddressCacheMD5.equals(MyConsigneeAddressMD5())) {
                    //返回用户收货地址管理页面
                    GoBack(false);
                } else {
                    //显示进度框
                    myProgressBar.setVisibility(View.VISIBLE);

                    //提交收货地址
                    MyUserConsigneeAddresses myUserConsigneeAddresses = new MyUserConsigneeAddresses();
                    // Sends the whole map, including id and region ids; the progress bar stays
                    // visible until ClassHandler calls FinishRequest.
                    myUserConsigneeAddresses.AddOrUpdateConsigneeAddress(this, myHandler, myConsigneeAddressMap);
                }
            }
        }
    }



    /**
     * 初始化
     */
    private void Init() {
        //创建消息处理器
        myHandler = new ClassHandler(this);

        //创建输入法管理器对象
        myInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        //标题栏文字
        myTitleTxt = (TextView) findViewById(R.id.user$consigneeaddress$addorupdate_title_txt);

        //收货人姓名输入框
        myConsigneeNameETxt = (EditText) findViewById(R.id.user$consigneeaddress$addorupdate_consigneename_etxt);

        //收货人电话输入框
        myConsigneePhoneETxt = (EditText) findViewById(R.id.user$consigneeaddress$addorupdate_consigneephone_etxt);

        //行政区域输入框
        myAdmindivisionsETxt = (EditText) findViewById(R.id.user$consigneeaddress$addorupdate_admindivisions_etxt);
        //输入框的点击事件
        myAdmindivisionsETxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏全部软键盘
                HideSoftKeyboards();

                //判断是否可以点击
                if (IsCanClick()) {
                    //前往行政区域省级选择页面
                    GoToAdminDivisionsPage();
                }
            }
        });

        //详细地址输入框
        myAddressETxt = (EditText) findViewById(R.id.user$consigneeaddress$addorupdate_address_etxt);

        //设为默认或取消复选框
        myCheckBox = (CheckBox) findViewById(R.id.user$consigneeaddress$addorupdate_checkbox);

        //删除按钮
        myDeleteBtn = (Button) findViewById(R.id.user$consigneeaddress$addorupdate_delete_btn);

        //进度条控件对象
        myProgressBar = (ProgressBar) findViewById(R.id.user$consigneeaddress$addorupdate_progressbar);

        //获取收货地址数据项集合
        SerializableMap sMap = (SerializableMap) getIntent().getSerializableExtra("sMap");
        // Keeps a reference to the map held by the extra, not a copy made here, so later puts
        // change that object.
        myConsigneeAddressMap = sMap.GetMap();

        //判断操作类型（add or update）
        myOperationType = myConsigneeAddressMap.get("id").toString().equals("") ? "add" : "update";

        //设置页面内容
        if (myOperationType.equals("add")) {
            // Add mode leaves the inputs empty, does not make the delete button visible and takes
            // no MD5 snapshot.
            myTitleTxt.setText("新增收货地址");
        } else {
            //标题栏文字
            myTitleTxt.setText("编辑收货地址");

            //收货人姓名输入框
            myConsigneeNameETxt.setText(myConsigneeAddressMap.get("consigneeName").toString());

            //收货人电话输入框
            myConsigneePhoneETxt.setText(myConsigneeAddressMap.get("consigneePhone").toString());

            //行政区域输入框
            myAdmindivisionsETxt.setText(MyAdmindivisions());

            //详细地址输入框
            myAddressETxt.setText(myConsigneeAddressMap.get("addressInfo").toString());

            //设为默认或取消复选框
            if ((boolean) myConsigneeAddressMap.get("isDefault")) {
                // A false isDefault leaves the checkbox in its layout state.
                myCheckBox.setChecked(true);
            }

            //删除按钮
            myDeleteBtn.setVisibility(View.VISIBLE);

            //获取收货地址缓存的MD5值
            myConsigneeAddressCacheMD5 = MyConsigneeAddressMD5();
        }
    }



    /**
     * 获取行政区域名称
     *
     * @return
     */
    private String MyAdmindivisions() {
        // Names are joined with no separator; for example "P" + "C" + "D" shows "PCD".
        return myConsigneeAddressMap.get("provinceName").toString() + myConsigneeAddressMap.get("cityName").toString() + myConsigneeAddressMap.get("districtName").toString();
    }



    /**
     * 获取收货地址的MD5值
     *
     * @return
     */
    private String MyConsigneeAddressMD5() {
        //收货地址信息拼接后的字符串
        String myConsigneeAddressStr = myConsigneeAddressMap.get("id").toString() + "$" + myConsigneeAddressMap.get("consigneeName").toString() + "$" + myConsigneeAddressMap.get("consigneePhone").toString() + "$" + myConsigneeAddressMap.get("provinceId").toString() + "$" + myConsigneeAddressMap.get("cityId").toString() + "$" + myConsigneeAddressMap.get("districtId").toString() + "$" + myConsigneeAddressMap.get("addressInfo").toString() + "$" + myConsigneeAddressMap.get("isDefault").toString();

        // Hashes a "$"-joined string such as "12$X$555$1$2$3$Room 1$true": id, name, phone, region
        // ids, address and the default flag. Region names are left out, so choosing the same
        // region again does not count as a change.
        return new MyFunctions().StrToMD5(myConsigneeAddressStr, false);
    }



    /**
     * 隐藏全部软键盘
     */
    private void HideSoftKeyboards() {
        // Only the three typed fields are checked; the region field opens the picker when clicked.
        // Only the field that has focus is cleared and has its keyboard hidden.
        if (myConsigneeNameETxt.hasFocus()) {
            myConsigneeNameETxt.clearFocus();
            if (myInputMethodManager.isActive()) {
                myInputMethodManager.hideSoftInputFromWindow(myConsigneeNameETxt.getWindowToken(), 0);
            }
        }
        if (myConsigneePhoneETxt.hasFocus()) {
            myConsigneePhoneETxt.clearFocus();
            if (myInputMethodManager.isActive()) {
                myInputMethodManager.hideSoftInputFromWindow(myConsigneePhoneETxt.getWindowToken(), 0);
            }
        }
        if (myAddressETxt.hasFocus()) {
            myAddressETxt.clearFocus();
            if (myInputMethodManager.isActive()) {
                myInputMethodManager.hideSoftInputFromWindow(myAddressETxt.getWindowToken(), 0);
            }
        }
    }



    /**
     * 判断是否可以点击
     *
     * @return
     */
    private boolean IsCanClick() {
        //判断是否显示了进度框
        if (myProgressBar.getVisibility() == View.VISIBLE) {
            // A visible progress bar means a request is still pending, so a second save or delete
            // is refused.
            return false;
        } else {
            //判断是否短时间内快速点击
            MyValidate myVa = new MyValidate();
            // Also refuses clicks that IsCanShortClick reports as too close together.
            if (!myVa.IsCanShortClick()) {
                return false;
            }
        }
        return true;
    }



    /**
     * 结束请求
     * @param msgStr 要显示的信息
     */
    private void FinishRequest(String msgStr) {
        // An empty message skips the popup and only hides the progress bar.
        if (!msgStr.equals("")) {
            MyMsg myMsg = new MyMsg();
            myMsg.ShowMessage(this, msgStr, false);
        }

        //隐藏进度条对象控件
        myProgressBar.setVisibility(View.GONE);
    }



    /**
     * 前往行政区域省级选择页面
     */
    private void GoToAdminDivisionsPage() {
        //准备要传递的参数
        Bundle mBundle = new Bundle();
        // The current ids are passed to the picker, which receives empty strings in add mode if
        // the map holds them that way.
        mBundle.putString("provinceId", myConsigneeAddressMap.get("provinceId").toString());
        mBundle.putString("cityId", myConsigneeAddressMap.get("cityId").toString());
        mBundle.putString("districtId", myConsigneeAddressMap.get("districtId").toString());

        //显示页面
        Intent mIntent = new Intent(this, MyAdminDivisionsProvincesActivity.class);
        mIntent.putExtras(mBundle);
        // Request code 0 is never checked in onActivityResult, which only looks at the result
        // code.
        startActivityForResult(mIntent, 0);
    }



    /**
     * 返回用户收货地址管理页面
     *
     * @param hasResultCode 是否带结果的返回
     */
    private void GoBack(boolean hasResultCode) {
        //如果是带结果的返回则设置结果码200
        if (hasResultCode) {
            // Code 200 marks a completed add, update or delete for the caller; the back button
            // passes false, so no result is set then.
            setResult(200);
        }

        finish();
    }



    /**
     * 消息处理器（通过静态内部类+WeakReference弱引用的方式）
     */
    private static class ClassHandler extends Handler {
        //定义弱引用
        WeakReference<UserConsigneeAddressAddOrUpdateActivity> currentActivity;

        ClassHandler(UserConsigneeAddressAddOrUpdateActivity activity) {
            // A weak reference lets the activity be collected while a request started by it is
            // still running.
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            if (currentActivity.get() == null) return;
            //返回处理类型
            String handlerType = msg.getData().getString("type");
            //返回处理结果信息
            String handlerMsg = msg.getData().getString("msg");

            // Success is the exact string "success"; any other text is an error shown with its
            // "err：" prefix removed, and the page stays open.
            if (handlerMsg.equals("success")) {
                //操作成功
                if (handlerType.equals("addOrUpdateConsigneeAddress")) {
                    if (currentActivity.get().myOperationType.equals("add")) {
                        currentActivity.get().FinishRequest("新增收货地址成功");
                    } else {
                        currentActivity.get().FinishRequest("编辑收货地址成功");
                    }
                } else if (handlerType.equals("deleteConsigneeAddress")) {
                    // A success with an unknown type shows no message but still hides nothing
                    // here; the following GoBack(true) finishes the page with code 200 either way.
                    currentActivity.get().FinishRequest("删除收货地址成功");
                }

                //返回用户收货地址管理页面
                currentActivity.get().GoBack(true);
            } else {
                //操作失败：显示服务器的错误信息，停留在当前页面
                currentActivity.get().FinishRequest(handlerMsg.replace("err：", ""));
            }
        }
    }
}
