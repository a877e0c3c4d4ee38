/*
 * Edits the invoice title and invoice content for a store checkout. Init reads both values from
 * the intent extras, fills the title field and highlights the matching content option. The two
 * option listeners switch myInvoiceContent between 明细 and 电脑配件 and swap their highlight styles.
 * btnConfirm_click reads the title field, rejects an empty title, and returns both strings under
 * result code 102.
 */
package com.talrilia.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyValidate;

/**
 * 商城-发票
 */
public class StoreSettlementInvoiceActivity extends AppCompatActivity
{
	/**
	 * Title input; its text is copied into myInvoiceLetterhead only when the user confirms.
	 */
	private EditText myLetterheadETxt;
	private TextView myIllustrateContentTxt;
	private RelativeLayout myIllustrateLayout;
	private TextView myContentParticularsTxt;		//发票内容：明细
	private TextView myContentComputerComponentsTxt;//发票内容：电脑配件
	
	private String myInvoiceLetterhead;				//发票抬头
	private String myInvoiceContent;				//发票内容
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_settlement_invoice);
		
		Init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.store_settlement_invoice, menu);
		// Returning false keeps the options menu from being displayed.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	//返回事件
	public void btnGoBack_click(View v)
	{
		finish();
	}
	
	
	//显示/隐藏 说明
	public void btnIllustrate_click(View v)
	{
		// The keyboard is hidden before the click check, so it closes even when the tap is
		// rejected.
		new MyFunctions().HideSoftKeyboard(this, myLetterheadETxt);
		if (!new MyValidate().IsCanShortClick())
		{
			return;
		}
		
		if (myIllustrateLayout.getVisibility() == View.GONE)
		{
			myIllustrateLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			myIllustrateLayout.setVisibility(View.GONE);
		}
	}
	
	//隐藏 说明
	public void btnHideIllustrate_click(View v)
	{
		if (!new MyValidate().IsCanShortClick())
		{
			return;
		}
		
		myIllustrateLayout.setVisibility(View.GONE);
	}
	
	
	//确认
	public void btnConfirm_click(View v)
	{
		if (!new MyValidate().IsCanShortClick())
		{
			return;
		}
		
		//验证数据
		myInvoiceLetterhead = myLetterheadETxt.getText().toString();
		// With an empty title the activity stays open and shows a message, and nothing is returned
		// to the caller.
		if (new MyValidate().IsStrEmpty(myInvoiceLetterhead, true))
		{
			new MyMsg().ShowMessage(this, "发票抬头不能为空", false);
			return;
		}
		
		//返回发票信息
		Bundle bundle = new Bundle();
		bundle.putString("invoiceLetterhead", myInvoiceLetterhead);
		bundle.putString("invoiceContent", myInvoiceContent);
		
		Intent intent = new Intent();
		intent.putExtras(bundle);
		// The caller reads invoiceLetterhead and invoiceContent from the extras under result code
		// 102.
		setResult(102, intent);
		finish();
	}
	
	
	//初始化发票信息
	private void Init()
	{
		//接收参数
		Bundle bundle = getIntent().getExtras();
		// The caller must pass invoiceContent, since it is compared with equals below and in both
		// option listeners.
		myInvoiceLetterhead = bundle.getString("invoiceLetterhead");
		myInvoiceContent = bundle.getString("invoiceContent");	
		
		//初始化组件
		myLetterheadETxt = (EditText) findViewById(R.id.store$settlement$invoice_letterhead_etxt);
		myLetterheadETxt.setText(myInvoiceLetterhead);
		
		myContentParticularsTxt = (TextView) findViewById(R.id.store$settlement$invoice_content_particulars_txt);
		myContentParticularsTxt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//隐藏软键盘
				new MyFunctions().HideSoftKeyboard(StoreSettlementInvoiceActivity.this, myLetterheadETxt);
				
				// Tapping the option that is already selected does nothing.
				if (!new MyValidate().IsCanShortClick() || myInvoiceContent.equals("明细"))
				{
					return;
				}
				
				//修改发票内容信息
				myInvoiceContent = "明细";
				myContentParticularsTxt.setTextColor(getResources().getColor(R.color.red));
				myContentParticularsTxt.setBackgroundResource(R.drawable.wstx_border_corner_selected);
				myContentComputerComponentsTxt.setTextColor(getResources().getColor(R.color.black));
				myContentComputerComponentsTxt.setBackgroundResource(R.drawable.wstx_border_corner_default);
			}
		});
		
		myContentComputerComponentsTxt = (TextView) findViewById(R.id.store$settlement$invoice_content_computercomponents_txt);
		myContentComputerComponentsTxt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//隐藏软键盘
				new MyFunctions().HideSoftKeyboard(StoreSettlementInvoiceActivity.this, myLetterheadETxt);
				
				if (!new MyValidate().IsCanShortClick() || myInvoiceContent.equals("电脑配件"))
				{
					return;
				}
				
				//修改发票内容信息
				myInvoiceContent = "电脑配件";
				myContentParticularsTxt.setTextColor(getResources().getColor(R.color.black));
				myContentParticularsTxt.setBackgroundResource(R.drawable.wstx_border_corner_default);
				myContentComputerComponentsTxt.setTextColor(getResources().getColor(R.color.red));
				myContentComputerComponentsTxt.setBackgroundResource(R.drawable.wstx_border_corner_selected);
			}
		});
		
		myIllustrateContentTxt = (TextView) findViewById(R.id.wstx_invoice$illustrate_content_txt);
		// The help text is read from an asset file, with each literal $n marker turned into a line
		// break.
		myIllustrateContentTxt.setText(new MyFunctions().DBCConvertToSBC(new MyFunctions().ReadFromAssets(this, "files/invoiceillustrate.txt")).replace("$n", "\n"));
		
		myIllustrateLayout = (RelativeLayout) findViewById(R.id.wstx_invoice$illustrate_layout);
		
		//设置发票内容的默认状态
		if (myInvoiceContent.equals("明细"))
		{
			// Any content value other than 明细 highlights 电脑配件; the option not chosen keeps the
			// styling from the layout.
			myContentParticularsTxt.setTextColor(getResources().getColor(R.color.red));
			myContentParticularsTxt.setBackgroundResource(R.drawable.wstx_border_corner_selected);
		}
		else
		{
			myContentComputerComponentsTxt.setTextColor(getResources().getColor(R.color.red));
			myContentComputerComponentsTxt.setBackgroundResource(R.drawable.wstx_border_corner_selected);
		}
	}
}
