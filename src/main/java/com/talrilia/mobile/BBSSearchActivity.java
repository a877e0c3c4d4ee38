/*
 * Lets the user search forum posts by picking a hot keyword, a past search, or typing one, and
 * records each non-empty search in a history scoped to "bbs" and the plate id from the launching
 * intent. Init reads the intent extras, loads the hot keyword list and the stored history, and
 * builds one clickable row per keyword. Every entry point (search button, keyboard search action,
 * row taps) goes through Search. Search either opens BBSHomePostsActivity with the keyword or
 * returns it to the caller, depending on the sourcePage extra, and then closes this screen.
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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyHotSearchKeyword;
import com.talrilia.functions.MySearchKeyword;
import com.talrilia.functions.MyValidate;

import java.util.List;

public class BBSSearchActivity extends AppCompatActivity
{
    /**
     * Its hint also serves as the default keyword: Search falls back to the hint text when the
     * typed text is empty.
     */
    private EditText mySearchETxt;
    private LinearLayout myHotKeywordContentLayout,myHotKeywordLayout,myHistoryContentLayout,myHistoryLayout;
    /**
     * Plate id scoping both the stored search history and its deletion.
     */
    private String myPlateId;
    /**
     * Only the value "home" is treated specially by Search; any other value makes the keyword come
     * back as an activity result.
     */
    private String mySourcePage;
    /**
     * Filled once in Init, which onCreate runs before onResume reads this list to pick a hint.
     */
    private List<String> myHotKeywordList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbs_search);

        Init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bbs_search, menu);
        // Returning false keeps the options menu from being displayed.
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
    protected void onResume()
    {
        super.onResume();

        // Each time the screen resumes, the hint is set to a hot keyword picked through RandomNum
        // with the list size as its upper bound; an empty list leaves the hint unchanged.
        if(!myHotKeywordList.isEmpty()){mySearchETxt.setHint(myHotKeywordList.get(new MyFunctions().RandomNum(0,myHotKeywordList.size())));}
    }

    public void btnGoBack_click(View v)
    {
        finish();
    }

    public void btnSearch_click(View v)
    {
        // Like every other entry to Search here, this runs only when IsCanShortClick allows it.
        if(new MyValidate().IsCanShortClick()){Search(mySearchETxt.getText().toString());}
    }

    public void btnReset_click(View v)
    {
        // The soft keyboard is hidden before the confirmation dialog opens.
        new MyFunctions().HideSoftKeyboard(this,mySearchETxt);
        if(new MyValidate().IsCanShortClick())
        {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("确定要清空搜索历史么？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Stored history is deleted first, then the rows are removed and the
                            // section hidden, so the screen matches storage without reloading it.
                            new MySearchKeyword().DeleteDB(BBSSearchActivity.this,"bbs",myPlateId);
                            myHistoryContentLayout.removeAllViews();
                            myHistoryLayout.setVisibility(View.GONE);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create().show();
        }
    }

    @SuppressLint("InflateParams")
    private void Init()
    {
        Bundle bundle = this.getIntent().getExtras();
        myPlateId=bundle.getString("plateId");
        mySourcePage=bundle.getString("sourcePage");

        // Must be loaded here because onResume dereferences it right after onCreate.
        myHotKeywordList= new MyHotSearchKeyword().HotSearchKeywordList(BBSSearchActivity.this,"bbs");

        mySearchETxt=(EditText)findViewById(R.id.bbs$search_search_etxt);
        mySearchETxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(new MyValidate().IsCanShortClick()){Search(v.getText().toString());}
                }
                // Returning false leaves the editor action unconsumed even after a search has
                // started.
                return false;
            }
        });

        myHotKeywordContentLayout=(LinearLayout)findViewById(R.id.bbs$search_hotkeyword_content_layout);
        myHotKeywordLayout=(LinearLayout)findViewById(R.id.bbs$search_hotkeyword_layout);
        myHistoryContentLayout=(LinearLayout)findViewById(R.id.bbs$search_history_content_layout);
        myHistoryLayout=(LinearLayout)findViewById(R.id.bbs$search_history_layout);

        if(!myHotKeywordList.isEmpty())
        {
            LinearLayout nLayout;

            for (String keyword: myHotKeywordList)
            {
                nLayout =(LinearLayout) LayoutInflater.from(BBSSearchActivity.this).inflate(R.layout.wstx_search_hotkeyword_item,null);
                // The keyword is kept in the row's tag so the click handler reads it from the
                // clicked view rather than from the loop variable.
                nLayout.setTag(keyword);
                nLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if(new MyValidate().IsCanShortClick()){Search(v.getTag().toString());}
                    }
                });

                ((TextView)nLayout.findViewById(R.id.wstx_search_hotkeyword_item_content_txt)).setText(keyword);

                myHotKeywordContentLayout.addView(nLayout);
            }

            // The hot keyword section is only made visible when there is at least one keyword.
            myHotKeywordLayout.setVisibility(View.VISIBLE);
        }

        // History rows are built the same way as hot keyword rows, but from the saved keywords for
        // this plate.
        List<String> keywordList=new MySearchKeyword().KeywordList(BBSSearchActivity.this,"bbs",myPlateId);
        if(!keywordList.isEmpty())
        {
            LinearLayout nLayout;

            for (String keyword: keywordList)
            {
                nLayout =(LinearLayout) LayoutInflater.from(BBSSearchActivity.this).inflate(R.layout.wstx_search_history_item,null);
                nLayout.setTag(keyword);
                nLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if(new MyValidate().IsCanShortClick()){Search(v.getTag().toString());}
                    }
                });

                ((TextView)nLayout.findViewById(R.id.wstx_search_history_item_content_txt)).setText(keyword);

                myHistoryContentLayout.addView(nLayout);
            }

            myHistoryLayout.setVisibility(View.VISIBLE);
        }
    }

    private void Search(String keyword)
    {
        // Empty input (as judged by IsStrEmpty with its flag set to true) is replaced by the
        // current hint, so an untouched box searches the suggested keyword.
        if(new MyValidate().IsStrEmpty(keyword,true))
        {
            keyword=mySearchETxt.getHint().toString();
        }
        // Only a non-empty keyword is added to or updated in history.
        if(!keyword.equals(""))
        {
            new MySearchKeyword().InsertOrUpadteDB(BBSSearchActivity.this,"bbs",myPlateId,keyword);
        }

        if(mySourcePage.equals("home"))
        {
            Intent intent=new Intent(BBSSearchActivity.this,BBSHomePostsActivity.class);
            intent.putExtra("keyword",keyword);
            startActivity(intent);
        }
        else
        {
            Intent intent=new Intent();
            intent.putExtra("keyword",keyword);
            // Result code 1 tells the calling screen that the "keyword" extra holds the search
            // term.
            setResult(1,intent);
        }

        // Finishes in both branches, so after a "home" search the back stack returns to the page
        // before this one.
        finish();
    }
}
