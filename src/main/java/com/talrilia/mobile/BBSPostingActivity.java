/*
 * Runs the screen for writing a forum post. The user picks a category from the groups passed in
 * the launch extras, types a title and body, and can add emoji and uploaded images before sending.
 * Calls to MyNetWork are given myHandler, and the replies come back as Messages to ClassHandler,
 * which sends them on by their "type". The progress bar's visibility acts as the busy flag: it is
 * shown when a request starts and hidden by FinishRequest, and IsCanClick and GoBack do nothing
 * while it is visible. Each uploaded image becomes a thumbnail span in the body, and its bitmap is
 * kept until onDestroy.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrilia.app.MyApp;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.widgets.MyEmojiBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 发表帖子
@SuppressWarnings("deprecation")
public class BBSPostingActivity extends AppCompatActivity {
	private Handler myHandler;
	private InputMethodManager myInputMethodManager;
	/**
	 * myGroupId stays empty until a category is chosen in the dialog, so a post sent with the
	 * default category carries "" as groupId.
	 */
	private String myPlateId, myGroupId = "";
	private TextView myGroupNameTxt;
	private ImageView myGroupFlagImg;
	private EditText myPostTitleETxt, myPostContentETxt;
	private ProgressBar myProgressBar;
	private AlertDialog.Builder myGroupBuilder;
	private String[] myGroupNames;
	/**
	 * Init replaces this list with the one from the extras. Each map must hold "name" and "id".
	 */
	private List<Map<String, Object>> myGroupDataList = new ArrayList<>();
	// 表情条
	private MyEmojiBar myEmojiBarLayout; // 表情条
	private View myBottomView; // 底部
	private LinearLayout myEmojiInputLayout; // 输入
	private ImageView myEmojiBarInputEmojiBtn; // 表情按钮
	/**
	 * Tracks only the emoji button's icon, not the panel's visibility. Every path that changes the
	 * panel's visibility also calls SetEmojiBtnStatus so the two stay in step.
	 */
	private boolean isEmojiBarEmojiLayoutShowing;
	private RelativeLayout myEmojiBarEmojiLayout; // 表情布局
	// 图片
	private AlertDialog.Builder myAddImgBuilder;
	/**
	 * The click handler compares the chosen label with "相机" to open the camera. Any other entry
	 * opens the album.
	 */
	private String[] myImgTypes = { "相机", "相册" };
	/**
	 * Set before either picker starts. The camera writes its photo here, onActivityResult checks
	 * that the file exists, and UploadImg passes this path for both sources.
	 */
	private String myImgFilePath;
	/**
	 * Holds the thumbnails that the spans in the body display. They are recycled only in
	 * onDestroy.
	 */
	private List<Bitmap> myImgBitmapList = new ArrayList<>();
	/**
	 * Built on the first back press that needs it, then reused.
	 */
	private AlertDialog myGoBackAlertDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bbs_posting);
		
		Init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bbs_posting, menu);
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Frees the emoji bitmaps and every thumbnail, then empties the image cache folder where
		// camera photos are written.
		myEmojiBarLayout.CallRecycleEmojiBitmap();
		for (Bitmap bitmap : myImgBitmapList) {
			bitmap.recycle();
			System.gc();
		}
		new MyFunctions().ClearFolder(new File(MyApp.mySDCardImgCacheFolderPath));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the camera and 2 is the album, matching the add-image dialog.
		// resultCode is not checked: a camera result counts when the photo file exists, and an
		// album result needs a data Uri.
		if (requestCode == 1 && new MyFunctions().IsFileExists(myImgFilePath)) {// 相机
			UploadImg("camera", null);
		} else if (requestCode == 2 && data != null) { // 相册
			UploadImg("album", data.getData());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 判断是否按下返回键且是否需要重复响应
		if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
			GoBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressWarnings("unchecked")
	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	private void Init() {
		// The extras must hold "plateId" and a SerializableMap under "sMap" whose "groups" list
		// has at least one entry. The first entry is renamed to "默认" to match the label set below;
		// an empty list would throw here.
		Bundle tBundle = this.getIntent().getExtras();
		myPlateId = tBundle.getString("plateId");
		myGroupDataList = (List<Map<String, Object>>) ((SerializableMap) tBundle.getSerializable("sMap")).GetMap().get("groups");
		myGroupDataList.get(0).put("name", "默认");
		
		myHandler = new ClassHandler(this);
		myInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		myGroupNameTxt = (TextView) findViewById(R.id.bbs$posting_post_group_name_txt);
		myGroupFlagImg = (ImageView) findViewById(R.id.bbs$posting_post_group_flag_img);
		myPostTitleETxt = (EditText) findViewById(R.id.bbs$posting_post_title_etxt);
		myPostContentETxt = (EditText) findViewById(R.id.bbs$posting_post_content_etxt);
		myProgressBar = (ProgressBar) findViewById(R.id.bbs$posting_progressbar);
		// 表情条
		myBottomView = findViewById(R.id.bbs$posting_bottom_view);
		myEmojiBarLayout = (MyEmojiBar) findViewById(R.id.bbs$posting_emojibar_layout);
		myEmojiInputLayout = (LinearLayout) findViewById(R.id.bbs$posting_emojibar_input_layout);
		myEmojiBarInputEmojiBtn = (ImageView) findViewById(R.id.bbs$posting_emojibar_input_emoji_btn);
		myEmojiBarEmojiLayout = (RelativeLayout) findViewById(R.id.bbs$posting_emojibar_emoji_layout);
		
		// This array runs parallel to myGroupDataList, so the dialog's index picks both the label
		// and the id. Choosing index 2, for example, takes the third map's id and name.
		myGroupNames = new String[myGroupDataList.size()];
		for (int i = 0; i < myGroupDataList.size(); i++) {
			myGroupNames[i] = myGroupDataList.get(i).get("name").toString();
		}
		
		myGroupBuilder = new AlertDialog.Builder(this);
		myGroupBuilder.setTitle("分类");
		myGroupBuilder.setItems(myGroupNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				myGroupId = myGroupDataList.get(which).get("id").toString();
				myGroupNameTxt.setText(myGroupNames[which]);
			}
		});
		// Opening the dialog sets the "special" arrow icon, and cancelling restores the default
		// one.
		myGroupBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myGroupFlagImg.setImageResource(R.drawable.wstx_icon_down_default);
			}
		});
		myGroupBuilder.create();
		
		myAddImgBuilder = new AlertDialog.Builder(this);
		myAddImgBuilder.setTitle("选择图片来源");
		myAddImgBuilder.setItems(myImgTypes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A millisecond timestamp such as yyyyMMddHHmmssSSS.jpeg gives each pick its own
				// file name in the cache folder.
				myImgFilePath = MyApp.mySDCardImgCacheFolderPath + "/" + new MyFunctions().DateTimeNow("yyyyMMddHHmmssSSS") + ".jpeg";
				if (myImgTypes[which].equals("相机")) {
					Intent tIntent = new Intent("android.media.action.IMAGE_CAPTURE");
					tIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(myImgFilePath)));
					tIntent.putExtra("android.intent.extra.videoQuality", 1);
					startActivityForResult(tIntent, 1);
				} else {
					Intent tIntent = new Intent(Intent.ACTION_GET_CONTENT);
					tIntent.setType("image/*");
					tIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(tIntent, 2);
				}
			}
		});
		myAddImgBuilder.create();
		
		myGroupNameTxt.setText("默认");
		myGroupNameTxt.setOnClickListener(new MyGroupOnClickListener());
		myGroupFlagImg.setOnClickListener(new MyGroupOnClickListener());
		// Touching the title hides the emoji input row and the bottom view, and closes the emoji
		// panel if it is open. The keyboard is requested 200 ms after the panel is hidden.
		// Returning false lets the EditText still handle the touch.
		myPostTitleETxt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (myEmojiInputLayout.getVisibility() == View.VISIBLE) {
					myBottomView.setVisibility(View.GONE);
					myEmojiInputLayout.setVisibility(View.GONE);
				}
				if (myEmojiBarEmojiLayout.getVisibility() == View.VISIBLE) {
					SetEmojiBtnStatus();
					myEmojiBarEmojiLayout.setVisibility(View.GONE);
					myPostTitleETxt.requestFocus();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							myInputMethodManager.showSoftInput(myPostTitleETxt, InputMethodManager.SHOW_FORCED);
						}
					}, 200);
				}
				return false;
			}
		});
		// Does the same as the title's listener, except that it leaves the emoji input row as it
		// is.
		myPostContentETxt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (myEmojiBarEmojiLayout.getVisibility() == View.VISIBLE) {
					SetEmojiBtnStatus();
					myEmojiBarEmojiLayout.setVisibility(View.GONE);
					myPostContentETxt.requestFocus();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							myInputMethodManager.showSoftInput(myPostContentETxt, InputMethodManager.SHOW_FORCED);
						}
					}, 200);
				}
				return false;
			}
		});
	}
	
	public void btnGoBack_click(View v) {
		GoBack();
	}
	
	public void btnEmoji_click(View v) {
		// The keyboard is hidden first, and the panel is toggled 200 ms later. IsCanClick blocks
		// the toggle while a request runs or on a repeated click.
		HideAllSoftKeyboard();
		if (IsCanClick()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					SetEmojiBtnStatus();
					if (myEmojiBarEmojiLayout.getVisibility() == View.GONE) {
						myEmojiBarEmojiLayout.setVisibility(View.VISIBLE);
					} else {
						myEmojiBarEmojiLayout.setVisibility(View.GONE);
					}
				}
			}, 200);
		}
	}
	
	public void btnImg_click(View v) {
		HideAllSoftKeyboard();
		if (myEmojiBarEmojiLayout.getVisibility() == View.VISIBLE) {
			SetEmojiBtnStatus();
			myEmojiBarEmojiLayout.setVisibility(View.GONE);
		}
		if (IsCanClick()) {
			myAddImgBuilder.show();
		}
	}
	
	/**
	 * Checks run in order: empty title, title too short for 4, empty content, content too short
	 * for 20, then MyValidate's click limit. The first check that fails shows its message. If the
	 * click limit fails, FinishRequest("") shows nothing.
	 */
	public void btnPosting_click(View v) {
		if (IsCanClick()) {
			String tPostTitle = myPostTitleETxt.getText().toString();
			String tPostContent = myPostContentETxt.getText().toString();
			
			if (new MyValidate().IsStrEmpty(tPostTitle, true)) {
				FinishRequest("帖子标题不能为空");
			} else if (new MyValidate().IsStrLengthTooShort(tPostTitle, 4)) {
				FinishRequest("帖子标题不能少于4个字符");
			} else if (new MyValidate().IsStrEmpty(tPostContent, true)) {
				FinishRequest("帖子内容不能为空");
			} else if (new MyValidate().IsStrLengthTooShort(tPostContent, 20)) {
				FinishRequest("帖子内容不能少于20个字符");
			} else if (new MyValidate().IsCanMiddleClick(this)) {
				// The bar marks the request as in flight until ClassHandler calls FinishRequest.
				myProgressBar.setVisibility(View.VISIBLE);
				try {
					JSONObject tData = new JSONObject();
					tData.put("plateId", myPlateId);
					tData.put("groupId", myGroupId);
					tData.put("postTitle", tPostTitle);
					tData.put("postContent", tPostContent);
					new MyNetWork().SendRequest(this, myHandler, "posting", "bbs", "BBSPosting", tData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				FinishRequest("");
			}
		}
	}
	
	private void UploadImg(String type, Uri uri) {
		// ClassHandler routes a successful "uploadImg" reply to UploadImgSucess. A failed one
		// hides the bar through FinishRequest.
		myProgressBar.setVisibility(View.VISIBLE);
		new MyNetWork().UploadImg(this, myHandler, type, uri, myImgFilePath);
	}
	
	@SuppressLint("InlinedApi")
	private void UploadImgSucess(Map<String, Object> infoMap) {
		// 编辑图片前图片
		Bitmap oBitmap = BitmapFactory.decodeFile(infoMap.get("imgFilePath").toString());
		// 编辑图片后图片
		Bitmap nBitmap = Bitmap.createScaledBitmap(oBitmap, new MyApp().DPConvertToPX(this, 80), new MyApp().DPConvertToPX(this, 80), true);
		// The full-size decode is freed at once, unless it already had the size and so is the
		// scaled copy. The scaled copy stays in use by the span and is freed in onDestroy.
		if (nBitmap != oBitmap) oBitmap.recycle();
		System.gc();
		myImgBitmapList.add(nBitmap);
		// 封装到ImageSpan对象中，然后一并插入到post_content_etxt光标所在位置
		ImageSpan imageSpan = new ImageSpan(this, nBitmap);
		// The text inserted is "<img>URL</img>", and the span covers all of it. The field shows
		// the thumbnail, but getText().toString() still yields the tag, and that is what
		// btnPosting_click sends as content.
		SpannableStringBuilder ssBuilder = new SpannableStringBuilder("<img>" + infoMap.get("imgUrl") + "</img>");
		ssBuilder.setSpan(imageSpan, 0, ssBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Inserted at the start of the current selection, that is, at the cursor.
		myPostContentETxt.getText().insert(myPostContentETxt.getSelectionStart(), ssBuilder);
		FinishRequest("图片上传成功");
	}
	
	private void SetEmojiBtnStatus() {
		// Flips the flag, then shows the selected icon when it is true and the unselected one when
		// it is false.
		isEmojiBarEmojiLayoutShowing = !isEmojiBarEmojiLayoutShowing;
		if (isEmojiBarEmojiLayoutShowing) {
			myEmojiBarInputEmojiBtn.setImageResource(R.drawable.wstx_emojibar_emoji_day_selected);
		} else {
			myEmojiBarInputEmojiBtn.setImageResource(R.drawable.wstx_emojibar_emoji_day_unselected);
		}
	}
	
	/**
	 * For whichever field has focus, clears the focus and hides the keyboard from that field's
	 * window.
	 */
	private void HideAllSoftKeyboard() {
		if (myPostTitleETxt.hasFocus()) {
			myPostTitleETxt.clearFocus();
			if (myInputMethodManager.isActive()) {
				myInputMethodManager.hideSoftInputFromWindow(myPostTitleETxt.getWindowToken(), 0);
			}
		}
		if (myPostContentETxt.hasFocus()) {
			myPostContentETxt.clearFocus();
			if (myInputMethodManager.isActive()) {
				myInputMethodManager.hideSoftInputFromWindow(myPostContentETxt.getWindowToken(), 0);
			}
		}
	}
	
	/**
	 * Returns false while the progress bar is visible. Otherwise MyValidate's short-click check
	 * decides.
	 */
	private boolean IsCanClick() {
		if (myProgressBar.getVisibility() == View.VISIBLE) {
			return false;
		} else {
			return new MyValidate().IsCanShortClick();
		}
	}
	
	private void FinishRequest(String msg) {
		// An empty message shows no toast, but the bar is still hidden. This lets silent failures
		// just end the busy state.
		if (!msg.equals("")) {
			new MyMsg().ShowMessage(this, msg, false);
		}
		if (myProgressBar.getVisibility() == View.VISIBLE) {
			myProgressBar.setVisibility(View.GONE);
		}
	}
	
	private void GoBack() {
		// Does nothing while busy. If both fields are empty by IsStrEmpty, the screen closes at
		// once; otherwise a confirm dialog asks first.
		if (myProgressBar.getVisibility() == View.GONE) {
			if (new MyValidate().IsStrEmpty(myPostTitleETxt.getText().toString(), true) && new MyValidate().IsStrEmpty(myPostContentETxt.getText().toString(), true)) {
				finish();
			} else {
				if (myGoBackAlertDialog == null) {
					myGoBackAlertDialog = new AlertDialog.Builder(BBSPostingActivity.this).setTitle("提示").setMessage("存在尚未发表内容，确定要返回上一页么？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton("取消", null).create();
				}
				myGoBackAlertDialog.show();
			}
		}
	}
	
	/**
	 * Shared by the category label and its arrow icon, so a tap on either opens the same dialog.
	 */
	private class MyGroupOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			HideAllSoftKeyboard();
			if (myEmojiBarEmojiLayout.getVisibility() == View.VISIBLE) {
				SetEmojiBtnStatus();
				myEmojiBarEmojiLayout.setVisibility(View.GONE);
			}
			if (IsCanClick()) {
				myGroupFlagImg.setImageResource(R.drawable.wstx_icon_down_special);
				myGroupBuilder.show();
			}
		}
	}
	
	/**
	 * Holds the activity only through a WeakReference. A message that arrives after the activity
	 * has been collected returns early.
	 */
	private static class ClassHandler extends Handler {
		WeakReference<BBSPostingActivity> currentActivity;
		
		ClassHandler(BBSPostingActivity activity) {
			currentActivity = new WeakReference<>(activity);
		}
		
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Reads the keys "type", "msg" and, for uploads, "extra". Only "success" counts as
			// success. Any other text is shown with every "err：" removed, so "err：X" shows as "X".
			String type = msg.getData().getString("type");
			String returnVal = msg.getData().getString("msg");
			BBSPostingActivity activity = currentActivity.get();
			if (activity == null) {
				return;
			}
			if (returnVal.equals("success")) {
				if (type.equals("uploadImg")) {
					activity.UploadImgSucess(((SerializableMap) msg.getData().get("extra")).GetMap());
				} else if (type.equals("posting")) {
					activity.FinishRequest("发帖成功");
					// Result code 2 tells the caller a post was made. It is set before finish so
					// the caller receives it.
					activity.setResult(2);
					activity.finish();
				}
			} else {
				activity.FinishRequest(returnVal.replace("err：", ""));
			}
		}
	}
}
