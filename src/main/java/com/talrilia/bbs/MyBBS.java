/*
 * Opens the forum post screen with the source page, plate name and post id as extras. Only when
 * the source page is "user$collects" is it started for a result, with request code 0, so the
 * caller's onActivityResult runs when the screen closes.
 */
package com.talrilia.bbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrilia.mobile.BBSPostActivity;

public class MyBBS {

	public void GoToPostPage(Activity activity,String sourcePage,String plateName,String postId){
		Bundle bundle = new Bundle();
		bundle.putString("sourcePage", sourcePage);
		bundle.putString("plateName", plateName);
		bundle.putString("postId", postId);
		Intent intent = new Intent(activity, BBSPostActivity.class);
		intent.putExtras(bundle);
		if(sourcePage.equals("user$collects")){
			activity.startActivityForResult(intent,0);
		}else{
			activity.startActivity(intent);
		}
	}
	
}
