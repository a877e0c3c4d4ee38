/*
 * Drives a five-button navigation bar inside the hosting activity. The constructor looks up each
 * button, attaches its click handler and highlights the button named by activityName. Each button
 * keeps the drawable id it currently shows in its tag, which lets BtnClick tell whether that
 * button is already highlighted. A click first updates the highlight. It then either starts the
 * target activity, passing the current name as the sourceActivityName extra, or finishes the
 * current activity when the target is the one it was opened from. The activity's content view must
 * already contain the five buttons when this is constructed.
 */
package com.talrilia.widgets;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.talrilia.mobile.BBSHomeActivity;
import com.talrilia.mobile.NewsHomeActivity;
import com.talrilia.mobile.R;
import com.talrilia.mobile.StoreHomeActivity;
import com.talrilia.mobile.UserHomeActivity;

/**
 * 主页导航栏
 */
public class MyNavigationBar {  
	
	private Activity myActivity;
	/**
	 * mySourceActivityName holds the sourceActivityName extra of the opening intent, or "" when
	 * the extra is absent, so the equals checks in the click handler never receive null.
	 */
	private String myActivityName, mySourceActivityName;
	private Button btnNews, btnBBS, btnStore, btnProducts, btnUser;
	
	public MyNavigationBar(Activity activity, String activityName) {
		myActivity = activity;
		myActivityName = activityName;
		mySourceActivityName = myActivity.getIntent().getStringExtra("sourceActivityName");
		if (mySourceActivityName == null) { 
			mySourceActivityName = ""; 
		}
		
		// Each field is passed in only to be replaced: Btn returns the button it finds for the
		// name, with its click listener already attached.
		btnNews = Btn("news", btnNews);
		btnBBS = Btn("bbs", btnBBS);
		btnStore = Btn("store", btnStore);
		btnProducts = Btn("products", btnProducts);
		btnUser = Btn("user", btnUser);
		
		// Setting the tag along with the background is what lets BtnClick later recognise this
		// button as selected; a name matching none of the five leaves every tag null.
		if (myActivityName.equals("news")) {
			btnNews.setTag(R.drawable.wstx_bitmap_navigationbar_news_selected);
			btnNews.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_news_selected);
		}
		else if (myActivityName.equals("bbs")) {
			btnBBS.setTag(R.drawable.wstx_bitmap_navigationbar_bbs_selected);
			btnBBS.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_bbs_selected);
		}
		else if (myActivityName.equals("store")) {
			btnStore.setTag(R.drawable.wstx_bitmap_navigationbar_store_selected);
			btnStore.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_store_selected);
		}
		else if (myActivityName.equals("products")) {
			btnProducts.setTag(R.drawable.wstx_bitmap_navigationbar_products_selected);
			btnProducts.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_products_selected);
		}
		else if (myActivityName.equals("user")) {
			btnUser.setTag(R.drawable.wstx_bitmap_navigationbar_user_selected);
			btnUser.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_user_selected);
		}
	}
	
	/**
	 * Maps a name to its view id, attaches the click handler and returns the button; btnName is
	 * final because the anonymous listener captures it.
	 */
	private Button Btn(final String btnName, Button btn) {
		if (btnName.equals("news")) {
			btn = (Button)myActivity.findViewById(R.id.wstx_navigationbar_news);
		}
		else if (btnName.equals("bbs")) {
			btn = (Button)myActivity.findViewById(R.id.wstx_navigationbar_bbs);
		}
		else if (btnName.equals("store")) {
			btn = (Button)myActivity.findViewById(R.id.wstx_navigationbar_store);
		}
		else if (btnName.equals("products")) {
			btn = (Button)myActivity.findViewById(R.id.wstx_navigationbar_products);
		}
		else if (btnName.equals("user")) {
			btn = (Button)myActivity.findViewById(R.id.wstx_navigationbar_user);
		}
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BtnClick(btnName); // 按钮点击写入，以便生效
				
				// Example: in the news activity opened from store, tapping bbs starts
				// BBSHomeActivity with source news, tapping store finishes back to store, and
				// tapping news does nothing beyond BtnClick.
				if (!myActivityName.equals(btnName) && !mySourceActivityName.equals(btnName)) {
					Intent intent = null;
					
					if (btnName.equals("news")) {
						intent = new Intent(myActivity, NewsHomeActivity.class);
					}
					else if (btnName.equals("bbs")) {
						intent = new Intent(myActivity, BBSHomeActivity.class);
					}
					else if (btnName.equals("store")) {
						intent = new Intent(myActivity, StoreHomeActivity.class);
					}
					else if (btnName.equals("products")) {
						
					}
					else if (btnName.equals("user")) {
						intent = new Intent(myActivity, UserHomeActivity.class);
					}
					
					// intent stays null for a name with no activity mapped, so nothing is started.
					if (intent != null) {
						intent.putExtra("sourceActivityName", myActivityName);
						myActivity.startActivity(intent);
						// The slide-in animation is set right after startActivity so that it
						// applies to this transition.
						myActivity.overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_transparent);
					}
				}
				else if (!myActivityName.equals(btnName)) {
					// Reached when the target is the source activity: finishing this one goes back
					// to it rather than starting another instance.
					myActivity.finish();
				}
			}
		});
		
		return btn;
	}
	
	/**
	 * Can also be called directly to move the highlight. If the tapped button's tag already equals
	 * its own selected drawable, the call changes nothing; otherwise all five buttons are reset to
	 * default and only the tapped one is set to selected, so at most one stays highlighted.
	 */
	public void BtnClick(final String btnName) {
		boolean isTrueClick = true;
		
		if (btnName.equals("news")) {
			// The null check covers a tag that was never set; the cast unboxes the stored Integer
			// before the comparison.
			if (btnNews.getTag() != null && (Integer)btnNews.getTag() == R.drawable.wstx_bitmap_navigationbar_news_selected) {
				isTrueClick = false;
			}
		}
		else if (btnName.equals("bbs")) {
			if (btnBBS.getTag() != null && (Integer)btnBBS.getTag() == R.drawable.wstx_bitmap_navigationbar_bbs_selected) {
				isTrueClick = false;
			}
		}
		else if (btnName.equals("store")) {
			if (btnStore.getTag() != null && (Integer)btnStore.getTag() == R.drawable.wstx_bitmap_navigationbar_store_selected) {
				isTrueClick = false;
			}
		}
		else if (btnName.equals("products")) {
			if (btnProducts.getTag() != null && (Integer)btnProducts.getTag() == R.drawable.wstx_bitmap_navigationbar_products_selected) {
				isTrueClick = false;
			}
		}
		else if (btnName.equals("user")) {
			if (btnUser.getTag() != null && (Integer)btnUser.getTag() == R.drawable.wstx_bitmap_navigationbar_user_selected) {
				isTrueClick = false;
			}
		}
		
		if (isTrueClick) {
			// Tags are reset together with the backgrounds so that the tag check stays in step
			// with what is shown.
			btnNews.setTag(R.drawable.wstx_bitmap_navigationbar_news_default);
			btnNews.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_news_default);
			btnBBS.setTag(R.drawable.wstx_bitmap_navigationbar_bbs_default);
			btnBBS.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_bbs_default);
			btnStore.setTag(R.drawable.wstx_bitmap_navigationbar_store_default);
			btnStore.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_store_default);
			btnProducts.setTag(R.drawable.wstx_bitmap_navigationbar_products_default);
			btnProducts.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_products_default);
			btnUser.setTag(R.drawable.wstx_bitmap_navigationbar_user_default);
			btnUser.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_user_default);
			
			if (btnName.equals("news")) {
				btnNews.setTag(R.drawable.wstx_bitmap_navigationbar_news_selected);
				btnNews.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_news_selected);
			}
			else if (btnName.equals("bbs")) {
				btnBBS.setTag(R.drawable.wstx_bitmap_navigationbar_bbs_selected);
				btnBBS.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_bbs_selected);
			}
			else if (btnName.equals("store")) {
				btnStore.setTag(R.drawable.wstx_bitmap_navigationbar_store_selected);
				btnStore.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_store_selected);
			}
			else if (btnName.equals("products")) {
				btnProducts.setTag(R.drawable.wstx_bitmap_navigationbar_products_selected);
				btnProducts.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_products_selected);
			}
			else if (btnName.equals("user")) {
				btnUser.setTag(R.drawable.wstx_bitmap_navigationbar_user_selected);
				btnUser.setBackgroundResource(R.drawable.wstx_bitmap_navigationbar_user_selected);
			}
		}
	}
}
