/*
 * Runs the store search screen: a search box, a row of hot keywords and the saved search history,
 * shown as tappable items. Each way of searching (the search button, the keyboard's search action,
 * tapping a hot or history item) ends in Search. Search falls back to the box's hint when the text
 * is blank, saves the keyword, opens StoreCommoditiesFilterActivity with type "ByKeyword", and
 * closes this screen. Init must run before onResume, because onResume reads the hot keyword list
 * and the search box to set the hint. The reset button clears the store history both in the
 * database and on screen.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyHotSearchKeyword;
import com.talrilia.functions.MySearchKeyword;
import com.talrilia.functions.MyValidate;
import com.talrilia.store.MyStore;

import java.util.List;

public class StoreSearchActivity extends AppCompatActivity {
    private EditText mySearchETxt;
    /**
     * Loaded once in Init. It supplies the hot-keyword items and, on every resume, the hint text.
     */
    private List<String> myHotKeywordList;
    private LinearLayout myHotKeywordContentLayout;
    private LinearLayout myHotKeywordLayout;
    private LinearLayout myHistoryContentLayout;
    private LinearLayout myHistoryLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_search);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_search, menu);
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
    protected void onResume(){
        super.onResume();

        // The hint is recomputed on each resume. Because Search falls back to the hint when the
        // box is blank, the hint is also what gets searched when nothing is typed.
        String hotSearchKeyword = new MyStore().HotSearchKeyword(myHotKeywordList);
        mySearchETxt.setHint(hotSearchKeyword);
    }

    //btnGoBack_click 返回
    public void btnGoBack_click(View view) {
        finish();
    }

    ////////////////////////////////////////////////////////btnSearch_click 搜索
    public void btnSearch_click(View view) {
        // MyValidate's short-click check keeps rapid taps from starting several searches.
        if (new MyValidate().IsCanShortClick()) {
            Search(mySearchETxt.getText().toString());
        }
    }

    //btnReset_click 重置
    public void btnReset_click(View view) {
        //隐藏软键盘
        new MyFunctions().HideSoftKeyboard(this, mySearchETxt);

        // The keyboard is hidden before the click check, so it closes even when the tap is
        // rejected.
        if (new MyValidate().IsCanShortClick()) {
            //弹出
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("确定要清空搜索历史么？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        // Confirming deletes the "store" history rows first, then empties the list
                        // and hides its section; the negative button has no listener, so
                        // cancelling only closes the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //删除数据库
                            new MySearchKeyword().DeleteDB(StoreSearchActivity.this, "store","");
                            //清空搜索历史列表
                            myHistoryContentLayout.removeAllViews();
                            //隐藏layout
                            myHistoryLayout.setVisibility(View.GONE);
                        }
                    })
                    .setNegativeButton("取消", null).create();
            alertDialog.show();
        }
    }

    //Init 初始化
    @SuppressLint("InflateParams")
    private void Init() {
        //获取热搜数据源集合
        myHotKeywordList = new MyHotSearchKeyword().HotSearchKeywordList(this, "store");

        mySearchETxt = (EditText) findViewById(R.id.store$search_search_etxt);
        //设置EditText监听（搜索）
        mySearchETxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 3 is EditorInfo.IME_ACTION_SEARCH. Returning false leaves the event unconsumed,
                // so the default editor handling still runs.
                if (actionId == 3) {   //imeOptions="actionSearch"的值
                    if (new MyValidate().IsCanShortClick()) {
                        Search(v.getText().toString());
                    }
                }
                return false;
            }
        });
        myHotKeywordContentLayout = (LinearLayout) findViewById(R.id.store$search_hotkeyword_content_layout);
        myHotKeywordLayout = (LinearLayout) findViewById(R.id.store$search_hotkeyword_layout);
        myHistoryContentLayout = (LinearLayout) findViewById(R.id.store$search_history_content_layout);
        myHistoryLayout = (LinearLayout) findViewById(R.id.store$search_history_layout);

        //热门搜索
        //重复动态添加item
        if (!myHotKeywordList.isEmpty()) {
            for (String item : myHotKeywordList) {
                //加载item布局
                LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.wstx_search_hotkeyword_item, null);
                // The keyword is stored as the row's tag so the click listener reads it back from
                // the clicked view.
                itemLayout.setTag(item);
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (new MyValidate().IsCanShortClick()) {
                            Search(v.getTag().toString());
                        }
                    }
                });
                //赋值
                TextView itemContentTxt = (TextView) itemLayout.findViewById(R.id.wstx_search_hotkeyword_item_content_txt);
                itemContentTxt.setText(item);

                //添加到父容器
                myHotKeywordContentLayout.addView(itemLayout);
            }
            //显示搜索排行
            myHotKeywordLayout.setVisibility(View.VISIBLE);
        }

        //搜索历史
        //获取数据源集合
        List<String> keywordList = new MySearchKeyword().KeywordList(this, "store","");
        //重复动态添加item
        if (!keywordList.isEmpty()) {
            // Built the same way as the hot keywords, from the saved "store" history; an empty
            // history leaves its section untouched.
            for (String item : keywordList) {
                //加载item布局
                LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.wstx_search_history_item, null);
                itemLayout.setTag(item);
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (new MyValidate().IsCanShortClick()) {
                            Search(v.getTag().toString());
                        }
                    }
                });
                //赋值
                TextView itemContentTxt = (TextView) itemLayout.findViewById(R.id.wstx_search_history_item_content_txt);
                itemContentTxt.setText(item);

                //添加到父容器
                myHistoryContentLayout.addView(itemLayout);
            }
            //显示搜索历史
            myHistoryLayout.setVisibility(View.VISIBLE);
        }
    }

    //Search 搜索
    private void Search(String keyword) {
        // 如果mySearchETxt关键字为空则获取Hint
        if (new MyValidate().IsStrEmpty(keyword, true)) {
            // A blank box searches the hint instead, e.g. an empty box with hint "tea" searches
            // "tea".
            keyword = mySearchETxt.getHint().toString();
        }
        //添加/更新到数据库
        if (!keyword.equals("")) {
            new MySearchKeyword().InsertOrUpadteDB(this, "store","", keyword);
        }
        //传递参数Bundle
        Bundle bundle = new Bundle();
        bundle.putString("type", "ByKeyword");
        bundle.putString("value", keyword);
        //跳转
        Intent intent = new Intent(this, StoreCommoditiesFilterActivity.class);
        // The filter screen reads "type" and "value" from these extras.
        intent.putExtras(bundle);
        //启动
        startActivity(intent);
        // Finishing removes the search screen, so going back from the results does not return to
        // it.
        finish();
    }
}
