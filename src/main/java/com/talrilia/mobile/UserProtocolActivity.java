package com.talrilia.mobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.talrilia.functions.MyFunctions;

/**
 * 用户协议：shows the agreement that registration links to, from assets files/userprotocol.txt.
 */
public class UserProtocolActivity extends AppCompatActivity
{

    private TextView myContentTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_protocol);

        Init();
    }

    // 返回按钮
    public void btnGoBack_click(View v)
    {
        finish();
    }

    // 初始化内容
    private void Init()
    {
        // ReadFromAssets joins the lines, so the file marks its line breaks with "$n".
        String content = new MyFunctions().ReadFromAssets(this, "files/userprotocol.txt").replace("$n", "\n");

        myContentTxt = (TextView) findViewById(R.id.user$protocol_content_txt);
        myContentTxt.setText(content);
    }
}
