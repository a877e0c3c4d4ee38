/*
 * Shows the about-us screen. Init reads "files/aboutus.txt" from assets and passes it through
 * MyFunctions.DBCConvertToSBC. It then turns each "$n" marker into a newline and colours fixed
 * character ranges of the result with spans. The styled text goes into a single TextView.
 */
package com.talrilia.mobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.talrilia.functions.MyFunctions;

public class UserAboutUsActivity extends AppCompatActivity
{

    private TextView myContentTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_aboutus);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is inflated, but returning false keeps it from being shown.
        getMenuInflater().inflate(R.menu.user_aboutus, menu);

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings)
        {
            // The settings item is consumed here and does nothing else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // region 点击事件

    // 返回按钮
    public void btnGoBack_click(View v)
    {
        finish();
    }

    // 返回按钮
    // endregion

    // region 加载数据

    // 初始化内容
    private void Init()
    {
        // The "$n" replacement runs after the conversion, so the span offsets below count the
        // newline as one character.
        String content = new MyFunctions().DBCConvertToSBC(new MyFunctions().ReadFromAssets(this, "files/aboutus.txt")).replace("$n","\n");

        ForegroundColorSpan cSpanRed = new ForegroundColorSpan(getResources().getColor(R.color.red));
        ForegroundColorSpan cSpanGray = new ForegroundColorSpan(getResources().getColor(R.color.gray_02));
        ForegroundColorSpan cSpanBlack = new ForegroundColorSpan(getResources().getColor(R.color.black));

        final SpannableStringBuilder ssBuilde = new SpannableStringBuilder(content);
        // The offsets are fixed positions. Character 0 gets no span, characters 1–4 are red, and
        // the body runs up to 18 characters before the end. For a 100-character text the ranges
        // are red [1,5), gray [5,82), black [82,98) and gray [98,100). The text must be at least
        // 23 characters long so the ranges stay in order.
        ssBuilde.setSpan(cSpanRed, 1, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssBuilde.setSpan(cSpanGray, 5, content.length()-18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssBuilde.setSpan(cSpanBlack, content.length()-18, content.length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A new span object is needed here, because calling setSpan again with cSpanGray would
        // move that span instead of adding a second range.
        ssBuilde.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_02)), content.length()-2, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        myContentTxt = (TextView) findViewById(R.id.user$aboutus_content_txt);
        myContentTxt.setText(ssBuilde);
    }

    // 初始化内容
    
    // endregion

}
