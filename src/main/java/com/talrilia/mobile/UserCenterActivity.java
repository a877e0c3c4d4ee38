/*
 * Acts as a hub of buttons that open other user screens. Password change and phone bind/unbind
 * both open MySMSCodeActivity with request code 0. The "targetPageName" extra tells that screen
 * which flow to run.
 */
package com.talrilia.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.talrilia.user.MyUser;

public class UserCenterActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.user_center, menu);

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // region 点击事件

    // 返回按钮
    public void btnGoBack_click(View v)
    {
        // Closes this screen and returns to the previous one.
        finish();
    }

    // 跳转到用户信息更新页
    public void btnUpdateUserInfo_click(View v)
    {
        Intent intent = new Intent(UserCenterActivity.this, UserInfoUpdateActivity.class);
        startActivity(intent);
    }

    // 跳转到修改密码页
    public void btnUpdatePassword_click(View v)
    {
        Intent intent = new Intent(UserCenterActivity.this, MySMSCodeActivity.class);
        // The password flow is selected only through this extra value.
        intent.putExtra("targetPageName", "passwordChange");
        startActivityForResult(intent,0);
    }

    // 跳转到绑定或解绑手机页
    public void btnUpdatePhone_click(View v)
    {
        Intent intent = new Intent(UserCenterActivity.this, MySMSCodeActivity.class);
        // 绑定
        if (MyUser.myUserPhone.equals(""))
        {
            intent.putExtra("targetPageName", "phoneBind");
        }
        // 解绑
        else
        {
            intent.putExtra("targetPageName", "phoneUnBind");
        }
        startActivityForResult(intent,0);
    }

    // endregion

}
