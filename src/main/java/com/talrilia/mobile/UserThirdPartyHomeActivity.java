/*
 * Sits between a third-party sign-in and the choice to bind an existing account or register a new
 * one. It keeps the "sMap" extra it was started with and passes the same object to whichever child
 * it opens with request code 0. onActivityResult forwards a child's result only when the code is
 * 200, passing the data on and closing, so a child that returns 200 closes this screen too; any
 * other code, such as a plain back press, leaves it open.
 */
package com.talrilia.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;

public class UserThirdPartyHomeActivity extends AppCompatActivity {
    private SerializableMap mySMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_thirdparty_home);
        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_thirdparty_home, menu);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == 200) {
            setResult(resultCode, data);
            finish();
        }
    }

    public void btnGoBack_click(View v) {
        finish();
    }

    public void btnBind_click(View v) {
        // Both buttons only check MyValidate.IsCanShortClick; no request runs on this screen, so
        // there is no in-flight state to guard.
        MyValidate myValidate = new MyValidate();
        if(myValidate.IsCanShortClick()) {
            final Intent iSubActivity = new Intent(UserThirdPartyHomeActivity.this, UserThirdPartyBindActivity.class);
            iSubActivity.putExtra("sMap", mySMap);
            startActivityForResult(iSubActivity, 0);
        }
    }

    public void btnRegister_click(View v) {
        MyValidate myValidate = new MyValidate();
        if(myValidate.IsCanShortClick()) {
            final Intent iSubActivity = new Intent(UserThirdPartyHomeActivity.this, UserThirdPartyRegisterActivity.class);
            iSubActivity.putExtra("sMap", mySMap);
            startActivityForResult(iSubActivity, 0);
        }
    }

    private void Init() {
        Intent iPage = getIntent();
        mySMap = (SerializableMap)iPage.getSerializableExtra("sMap");
    }
}
