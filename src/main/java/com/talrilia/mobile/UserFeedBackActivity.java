/*
 * Collects a feedback form (contact info, description and optional images) and submits it to the
 * server. Images are added through a grid whose "add" tile always stays last, because AddImg
 * inserts uploaded images at index 0 and only non-add tiles can be deleted. Tapping the add tile
 * offers camera or album, onActivityResult passes the chosen image to UploadImg, and ClassHandler
 * adds the uploaded image to the grid. btnSend_click validates the fields and sends the form with
 * the URLs of every image except the trailing add tile. A visible progress bar acts as the busy
 * flag for IsCanClick.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserFeedBackActivity extends AppCompatActivity
{
	/**
	 * Receives MyNetWork replies for both the image upload ("uploadImg") and the form submission
	 * ("feedback").
	 */
	private Handler									myHandler;

	/**
	 * Built once in Init and shown again each time the add tile is tapped.
	 */
	private AlertDialog.Builder						myAddImgBuilder;
	/**
	 * Grid entries, each with a "type" of "default" (the add tile) or "img". Entries of type "img"
	 * also carry "url" and "filePath".
	 */
	private List<Map<String, Object>>				myImgList	= new ArrayList<Map<String, Object>>();
	private BaseAdapter								myAdapter;
	private int										myImgWidth;
	private RelativeLayout.LayoutParams				myImgParams;
	private EditText								myContactInfoETxt, myContentETxt;
	private ProgressBar								myProgressBar;

	/**
	 * These labels are shown in the source dialog and compared again in its click handler to
	 * choose camera or album.
	 */
	private String[]								myImgTypes	= { "相机", "相册" };
	/**
	 * A new path is generated on every source choice. The camera writes to it, and UploadImg
	 * passes it along for both sources.
	 */
	private String									myImgFilePath;
	private GridView								myImgGridView;

	private static class MyViewHolder
	{
		ImageView	contentImg;
	}

	@SuppressLint("HandlerLeak")
	private static class ClassHandler extends Handler
	{
		/**
		 * Weak reference so a late reply cannot keep a closed activity alive. Replies that arrive
		 * after the activity is collected are dropped.
		 */
		WeakReference<UserFeedBackActivity>	currentActivity;

		ClassHandler(UserFeedBackActivity activity)
		{
			currentActivity = new WeakReference<UserFeedBackActivity>(activity);
		}

		@Override
		public void handleMessage(Message message)
		{
			String type = message.getData().getString("type");
			String msg = message.getData().getString("msg");
			UserFeedBackActivity activity = currentActivity.get();
			if (activity == null)
			{
				return;
			}

			// The "msg" value is checked before the type, so a failure of any request type only
			// shows the error with its prefix removed.
			if (msg.equals("success"))
			{
				if (type.equals("uploadImg"))// 上传图片
				{
					// The upload reply's extra map must contain "imgUrl" and "imgFilePath", which
					// AddImg reads.
					activity.AddImg("img", ((SerializableMap) message.getData().get("extra")).GetMap());

					activity.FinishRequest("图片上传成功");
				}
				else if (type.equals("feedback"))// 提交反馈信息
				{
					// The message is shown before finish so the thanks toast is still raised from
					// this activity.
					activity.FinishRequest("问题已提交，感谢您的反馈");

					// 返回前一页
					activity.finish();
				}
			}
			else
			{
				activity.FinishRequest(msg.replace("err：", ""));
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_feedback);

		Init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_feedback, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		return id == R.id.action_settings || super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes 1 and 2 match the startActivityForResult calls in Init. For the camera,
		// resultCode is not checked; whether the photo file exists decides the upload.
		if (requestCode == 1)// 相机
		{
			if (new MyFunctions().IsFileExists(myImgFilePath) == true)
			{
				UploadImg("camera", null);
			}
		}
		else if (requestCode == 2)// 相册
		{
			// An album pick needs the returned Intent's data URI, so a cancelled pick with no data
			// uploads nothing.
			if (data != null)
			{
				UploadImg("album", data.getData());
			}
		}
	}

	public void btnGoBack_click(View v)
	{
		finish();
	}

	// 发送按钮点击事件
	public void btnSend_click(View v)
	{
		// Both fields drop the keyboard before anything else, even when the click is then
		// rejected.
		new MyFunctions().HideSoftKeyboard(this, myContactInfoETxt);
		new MyFunctions().HideSoftKeyboard(this, myContentETxt);

		if (IsCanClick() == true)
		{
			// The spinner is shown before validation, so every rejection branch below calls
			// FinishRequest to hide it again.
			myProgressBar.setVisibility(View.VISIBLE);

			String strContactInfo = myContactInfoETxt.getText().toString();
			String strContent = myContentETxt.getText().toString();

			if (new MyValidate().IsStrEmpty(strContactInfo, true) == true)
			{
				FinishRequest("联系方式不能为空");

			}
			else if (new MyValidate().IsStrEmpty(strContent, true) == true)
			{
				FinishRequest("问题描述不能为空");

			}
			else if (new MyValidate().IsStrLengthTooShort(strContent, 10) == true)
			{
				FinishRequest("问题描述不能少于10个字符");

			}
			else if (new MyValidate().IsCanMiddleClick(this) == true)
			{
				try
				{
					org.json.JSONArray jsArrImages = new org.json.JSONArray();
					// Stops one short of the end to skip the trailing add tile; for example, two
					// uploaded images give a size of 3, so i runs over 0 and 1.
					for (int i = 0; i < myImgList.size() - 1; i++)
					{
						org.json.JSONObject jsObjImage = new org.json.JSONObject();
						jsObjImage.put("imgUrl", myImgList.get(i).get("url").toString());

						jsArrImages.put(jsObjImage);
					}

					org.json.JSONObject JResp = new org.json.JSONObject();
					JResp.put("contactInfo", strContactInfo);
					JResp.put("content", strContent);
					JResp.put("imgs", jsArrImages);

					// "feedback" comes back as the reply type, which makes ClassHandler close the
					// page on success.
					new MyNetWork().SendRequest(this, myHandler, "feedback", "user", "UserFeedBack", JResp);
				}
				catch (org.json.JSONException e)
				{
					e.printStackTrace();
				}

			}
			else
			{
				// Throttled by IsCanMiddleClick, so the spinner is only hidden and no message is
				// shown.
				FinishRequest("");
			}
		}
	}

	// 初始化页面组件
	private void Init()
	{
		myHandler = new ClassHandler(this);
		myAdapter = new MyAdapter();

		// 图片处理对话框实例化
		myAddImgBuilder = new AlertDialog.Builder(this);
		myAddImgBuilder.setTitle("选择图片来源");
		myAddImgBuilder.setItems(myImgTypes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int item)
			{
				// Names the file after the current time down to milliseconds inside the SD-card
				// image cache folder, so each pick gets a fresh path.
				myImgFilePath = MyApp.mySDCardImgCacheFolderPath + "/" + new MyFunctions().DateTimeNow("yyyyMMddHHmmssSSS") + ".jpeg";

				if (myImgTypes[item].equals("相机") == true)
				{
					Intent intentCamera = new Intent("android.media.action.IMAGE_CAPTURE");
					// The camera writes the full-size photo to myImgFilePath, which
					// onActivityResult then checks for.
					intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(myImgFilePath)));
					intentCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
					startActivityForResult(intentCamera, 1);
				}
				else
				{
					Intent intentAlbum = new Intent(Intent.ACTION_GET_CONTENT);
					intentAlbum.setType("image/*");
					// setDataAndType overrides the plain setType above and also points the picker
					// at external image storage.
					intentAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intentAlbum, 2);
				}
			}
		});
		// The built dialog is discarded; later taps call show on the builder instead.
		myAddImgBuilder.create();

		// 计算图片的宽高
		myImgWidth = (new MyApp().ScreenWidth(this) - new MyApp().DPConvertToPX(this, 50.0F)) / 4;
		myImgParams = new RelativeLayout.LayoutParams(myImgWidth, new MyApp().DPConvertToPX(this, 60.0F));

		myContactInfoETxt = (EditText) findViewById(R.id.user$feedback_contactinfo_etxt);
		myContentETxt = (EditText) findViewById(R.id.user$feedback_content_etxt);
		myImgGridView = (GridView) findViewById(R.id.user$feedback_img_gridview);
		myImgGridView.setAdapter(myAdapter);
		myImgGridView.setColumnWidth(myImgWidth);
		myImgGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				// The add tile opens the source chooser. Any other tile asks whether to delete
				// that image.
				if (myImgList.get(position).get("type").equals("default") == true)// 选择图片来源
				{
					myAddImgBuilder.show();

				}
				else
				// 删除图片
				{
					// The map is captured here so the dialog removes the tapped image even if
					// positions have changed before the user confirms.
					final Map<String, Object> mImgMap = myImgList.get(position);
					new AlertDialog.Builder(UserFeedBackActivity.this).setTitle("提示").setMessage("是否删除此图片").setPositiveButton("是", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Removes the entry captured when the tile was tapped.
							myImgList.remove(mImgMap);
							myAdapter.notifyDataSetChanged();
						}
					}).setNegativeButton("否", null).create().show();
				}
			}
		});
		myProgressBar = (ProgressBar) findViewById(R.id.user$feedback_progressbar);

		// Seeds the single add tile. Because it is added to an empty list and later images go to
		// index 0, it stays last.
		AddImg("default", null);
	}

	// 将图片上传到服务器
	private void UploadImg(String uploadType, Uri imgUri)
	{
		// The spinner blocks further clicks until the upload reply arrives.
		myProgressBar.setVisibility(View.VISIBLE);

		// For the camera the URI is null, so the upload relies on myImgFilePath.
		new MyNetWork().UploadImg(this, myHandler, uploadType, imgUri, myImgFilePath);
	}

	// 将图片数据添加到适配器中
	private void AddImg(String imgType, Map<String, Object> objData)
	{
		Map<String, Object> nImgMap = new HashMap<String, Object>();
		nImgMap.put("type", imgType);
		// Only uploaded images store a URL and file path; the add tile holds just its type.
		if (imgType.equals("img") == true)
		{
			nImgMap.put("url", objData.get("imgUrl").toString());
			nImgMap.put("filePath", objData.get("imgFilePath").toString());
		}

		// Inserting at the front keeps the add tile as the last grid item.
		myImgList.add(0, nImgMap);
		myAdapter.notifyDataSetChanged();
	}

	// 检测是否可以点击
	private boolean IsCanClick()
	{
		// Busy whenever the spinner is showing, which covers both uploads and submission.
		// Otherwise MyValidate's short-click throttle decides.
		if (myProgressBar.getVisibility() == View.VISIBLE)
		{
			return false;
		}
		else
		{
			MyValidate myValidate = new MyValidate();
			return myValidate.IsCanShortClick();
		}
	}

	// 输出提示信息
	private void FinishRequest(String msgStr)
	{
		// An empty message only hides the spinner.
		if (msgStr.equals("") == false)
		{
			new MyMsg().ShowMessage(this, msgStr, false);
		}

		if (myProgressBar.getVisibility() == View.VISIBLE)
		{
			myProgressBar.setVisibility(View.GONE);
		}
	}

	private class MyAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return myImgList.size();
		}

		@Override
		public Object getItem(int index)
		{
			// Returns the position; the image data has to be read from myImgList.
			return index;
		}

		@Override
		public long getItemId(int index)
		{
			return index;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int index, View view, ViewGroup viewGroup)
		{
			MyViewHolder mHolder;
			if (view == null)
			{
				mHolder = new MyViewHolder();
				view = LayoutInflater.from(UserFeedBackActivity.this).inflate(R.layout.wstx_user_feedback_item, null);
				mHolder.contentImg = (ImageView) view.findViewById(R.id.wstx_user$feedback_item_content_img);
				view.setTag(mHolder);
			}
			else
			{
				mHolder = (MyViewHolder) view.getTag();
			}

			// Applied on every bind so recycled tiles keep the size computed in Init.
			mHolder.contentImg.setLayoutParams(myImgParams);
			// The add tile shows the add icon. Uploaded images are shown from their local file
			// path, not from the server URL.
			if (myImgList.get(index).get("type").toString().equals("default") == true)
			{
				new MyApplication().LoadImage(mHolder.contentImg, R.drawable.wstx_icon_img_add, -1, null);
			}
			else
			{
				new MyApplication().LoadImage(mHolder.contentImg, new File(myImgList.get(index).get("filePath").toString()), -1, null);
			}

			return view;
		}
	}
}
