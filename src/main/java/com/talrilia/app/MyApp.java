/*
 * Holds app-wide settings and folder paths in static fields, along with helpers that work from
 * them. StartUp sets the three folder paths from the activity's storage directories and creates
 * those folders. It then loads the single config row (_id 1) from appConfig, or inserts that row
 * from the current defaults, so screens opened later read the statics. CheckUpgrade compares a
 * server JSON's versionCode with the installed one. ClearCaches and MediaImgPath build on the
 * paths StartUp set. NetWorkType, DPConvertToPX and ScreenWidth keep no state.
 */
package com.talrilia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide settings and paths. The statics have non-null defaults, because screens read them even
 * when StartUp has not run in this process.
 */
public class MyApp {

	//配置表名（表appConfig，唯一一行_id=1）
	public static String myDBName = "appConfig";

	//视图模式：day / night
	public static String myViewMode = "day";
	//图片模式：default 直接加载，其他值为长按加载
	public static String myImageMode = "default";
	//图片质量：high / low
	public static String myImageQuality = "high";

	//是否首次启动
	public static boolean isAppFirstStartup = true;
	//本次运行是否已检查过更新
	public static boolean isAppUpgradeChecked = false;

	//版本名称
	public static String myVersionName = "";
	//消息中心通知Id
	public static int myDefaultNotifcationId = 1;

	//应用数据根目录
	public static String myDataFolderPath = "";
	//临时图片目录（拍照、分享缩略图）
	public static String mySDCardImgCacheFolderPath = "";
	//保存图片目录
	public static String mySDCardImgFolderPath = "";

	// 第三方平台Id：占位值，发布前换成在微信、QQ开放平台登记的Id
	public static String myWXAppId = "wx0000000000000000";
	public static String myWXAppSecret = "00000000000000000000000000000000";
	public static String myQQAppId = "1100000000";

	//应用启动：建立目录，读取或新建配置
	public void StartUp(Activity activity) {
		// Internal app storage: it is always present and private to the app.
		myDataFolderPath = activity.getFilesDir().getPath();
		File sdCardFolder = activity.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is not mounted; falling back to
		// internal storage keeps the image cache path usable.
		if (sdCardFolder == null) {
			sdCardFolder = activity.getFilesDir();
		}
		mySDCardImgCacheFolderPath = sdCardFolder.getPath() + "/imgcaches";
		// The shared public Pictures directory, outside the app's own storage, used for images the
		// user saves.
		mySDCardImgFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
		MyFunctions myFunctions = new MyFunctions();
		// CreateFolder is called for all three paths before anything below or on later screens
		// writes into them.
		myFunctions.CreateFolder(myDataFolderPath);
		myFunctions.CreateFolder(mySDCardImgCacheFolderPath);
		myFunctions.CreateFolder(mySDCardImgFolderPath);

		// Stays "true" when no row exists, so a fresh install inserts "true" and ends with
		// isAppFirstStartup true.
		String isFirstStartup = "true";
		SQLiteDatabase db = new MyDB(activity).getWritableDatabase();
		Cursor curConfig = db.query(myDBName, null, "_id=?", new String[] { "1" }, null, null, "");
		if (curConfig.moveToFirst()) {
			// Stored strings replace the field defaults; with no row, the defaults above are what
			// get written.
			myViewMode = curConfig.getString(curConfig.getColumnIndex("viewMode"));
			myImageMode = curConfig.getString(curConfig.getColumnIndex("imageMode"));
			myImageQuality = curConfig.getString(curConfig.getColumnIndex("imageQuality"));
			isFirstStartup = curConfig.getString(curConfig.getColumnIndex("isFirstStartup"));
		} else {
			// 首次启动：以默认值建立配置行，其他页面只更新这一行
			ContentValues cvConfig = new ContentValues();
			cvConfig.put("_id", 1);
			cvConfig.put("viewMode", myViewMode);
			cvConfig.put("imageMode", myImageMode);
			cvConfig.put("imageQuality", myImageQuality);
			cvConfig.put("isFirstStartup", isFirstStartup);
			db.insert(myDBName, null, cvConfig);
		}
		curConfig.close();
		db.close();
		// Only the exact text "true" counts as a first start; "false" or any other stored value
		// gives false.
		isAppFirstStartup = isFirstStartup.equals("true");

		try {
			// On NameNotFoundException, myVersionName keeps its previous value, "" at process
			// start.
			myVersionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	//退出应用
	public void Exit(Activity activity) {
		// Drops decoded images held in memory before the last screen closes.
		new MyApplication().ClearImageLoaderMemoryCache();
		// AppHomeActivity is the root of the task and was brought forward with CLEAR_TOP, so
		// finishing it closes the app.
		activity.finish();
	}

	/**
	 * 检查更新。newAppJson: {versionCode:int, versionName, description, downloadUrl}. A newer
	 * versionCode than the installed one offers the download; an "appConfig" caller is told when
	 * the app is already the newest.
	 */
	public void CheckUpgrade(final Activity activity, String source, String newAppJson) {
		// Set before parsing, so even an unreadable reply counts as this run's check.
		isAppUpgradeChecked = true;
		try {
			JSONObject jsonNewApp = new JSONObject(newAppJson);
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// optInt falls back to 0 when versionCode is missing, and 0 never beats an installed
			// code. Example: server 12 against installed 11 opens the dialog; 11 against 11 does
			// not.
			if (jsonNewApp.optInt("versionCode", 0) > packageInfo.versionCode) {
				// Read before the dialog is built, so a reply without downloadUrl throws
				// JSONException, is caught below, and no dialog appears.
				final String downloadUrl = jsonNewApp.getString("downloadUrl");
				new AlertDialog.Builder(activity).setTitle("发现新版本 " + jsonNewApp.getString("versionName"))
						.setMessage(jsonNewApp.getString("description"))
						.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// ACTION_VIEW hands the URL to whichever installed app handles
								// that link.
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
							}
						})
						.setNegativeButton("以后再说", null).create().show();
			} else if (source.equals("appConfig")) {
				new MyMsg().ShowMessage(activity, "当前已是最新版本", false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	//清除本地缓存：图片缓存与数据缓存
	public void ClearCaches() {
		MyApplication myApplication = new MyApplication();
		myApplication.ClearImageLoaderMemoryCache();
		myApplication.ClearImageLoaderDiskCache();
		// Removes the data cache folder under the app's data root; the image caches were cleared
		// by the two calls above.
		new MyFunctions().DeleteFolder(new File(myDataFolderPath + "/caches"));
	}

	//网络类型：notconnected / wifi / mobile
	public String NetWorkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network; that case and a
		// network still connecting both report "notconnected".
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			return "notconnected";
		}
		// Every connected type other than Wi-Fi, for example ethernet, is reported as "mobile".
		return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/**
	 * 相册图片路径。A file Uri gives its own path; a content Uri is copied into
	 * mySDCardImgCacheFolderPath, so BitmapFactory can read it whatever provider it comes from.
	 */
	public String MediaImgPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// The file name carries the current time down to milliseconds, and the file goes into the
		// image cache folder set by StartUp.
		File imgFile = new File(mySDCardImgCacheFolderPath + "/media" + new MyFunctions().DateTimeNow("yyyyMMddHHmmssSSS") + ".jpeg");
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = context.getContentResolver().openInputStream(uri);
			outputStream = new FileOutputStream(imgFile);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The partial copy is deleted and null tells the caller there is no readable file.
			imgFile.delete();
			return null;
		} finally {
			// Each stream is closed in its own try, so a failing close of the output still lets
			// the input close.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imgFile.getPath();
	}

	//dp转px
	public int DPConvertToPX(Context context, float dp) {
		// Adding 0.5 before truncation rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
		// 0.5 = 5.0, so 5px rather than 4.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	//屏幕宽度（px）
	public int ScreenWidth(Context context) {
		// widthPixels follows the current orientation, so the value changes when the screen
		// rotates.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
