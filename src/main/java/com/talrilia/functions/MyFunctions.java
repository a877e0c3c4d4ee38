/*
 * Collects stateless helpers used across the app: date formatting and arithmetic, MD5 hex digests,
 * decoding of escaped and full-width text, emoji tags turned into inline image spans, file and
 * folder saving, copying and deletion, sizing of list and grid views so every row shows,
 * soft-keyboard hiding, phone dialing, media-scan broadcasts, and splitting tagged rich content
 * into typed maps. The class has no fields, so a fresh instance per call works. Failures in file
 * and asset reads are mostly logged and swallowed, leaving a default return value.
 */
package com.talrilia.functions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talrilia.app.MyApp;
import com.talrilia.mobile.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("InflateParams")
public class MyFunctions {
	// 获取当前日期时间
	public String DateTimeNow(String template) {
		// Pattern letters follow SimpleDateFormat with the device default locale, so a template
		// such as yyyy-MM-dd HH:mm:ss yields the current time in that shape; an invalid pattern
		// makes the constructor throw IllegalArgumentException.
		SimpleDateFormat sDateFormat = new SimpleDateFormat(template, Locale.getDefault());
		return sDateFormat.format(new Date());
	}

	// 设置新的日期
	public Date NewDate(Date oldDate, int type, int value) {
		// type有 Calendar.DATE等，value为增加的数量
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(oldDate);
		// Calendar.add carries over into larger fields, so adding 1 to Calendar.DATE on a month's
		// last day lands on the next month's first day, and a negative value moves backwards.
		calendar.add(type, value);
		return calendar.getTime();
	}

	// 字符串转化为MD5
	@SuppressLint("DefaultLocale")
	public String StrToMD5(String str, boolean isUpperCase) {
		String tmp = "";
		try {
			// The string is hashed as UTF-8 bytes, and the 16-byte MD5 digest becomes 32 hex
			// characters.
			MessageDigest msgDigest = MessageDigest.getInstance("MD5");
			msgDigest.reset();
			msgDigest.update(str.getBytes("UTF-8"));
			byte[] byteArray = msgDigest.digest();

			StringBuffer sBuffer = new StringBuffer();
			for (int i = 0; i < byteArray.length; i++) {
				// toHexString drops leading zeros, so byte 0x0A gives "a" and is padded to "0a";
				// the 0xFF mask keeps a negative byte such as -1 from becoming ffffffff.
				if (Integer.toHexString(byteArray[i] & 0xFF).length() == 1) {
					sBuffer.append("0").append(Integer.toHexString(byteArray[i] & 0xFF));
				} else {
					sBuffer.append(Integer.toHexString(byteArray[i] & 0xFF));
				}
			}
			tmp = isUpperCase ? sBuffer.toString().toUpperCase() : sBuffer.toString().toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			// On either caught exception the result is the exception's toString() instead of a hex
			// digest.
			tmp = e.toString();
		} catch (UnsupportedEncodingException e) {
			tmp = e.toString();
		}
		return tmp;
	}

	// 字符串转化为日期类型
	public Date StrToDate(String str, String template) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(template, Locale.getDefault());
		Date date = null;
		try {
			// Returns null when parsing fails; parse reads from the start of the string and
			// ignores any text after a matching date.
			date = sDateFormat.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	// 将带emoji编码的字符串转化为emoji
	public CharSequence StrToEmoji(Context context, String type, String str) {
		SpannableStringBuilder ssBuilder = new SpannableStringBuilder(str);
		// For type "news", tags look like [r05] and map to asset news_emoji/05.png at 24dp; any
		// other type uses tags like {:12_345:} mapping to bbs_emoji/12_345.png at 32dp.
		Pattern patEmoji = type.equals("news") ? Pattern.compile("\\[r\\d{2}\\]") : Pattern.compile("\\{:\\d{2}_\\d{3}:\\}");
		Matcher mcEmoji = patEmoji.matcher(str);
		while (mcEmoji.find()) {
			try {
				InputStream emojiStream;
				int emojiSize;
				if (type.equals("news")) {
					emojiStream = context.getAssets()
							.open("news_emoji/" + mcEmoji.group().replace("[r", "").replace("]", "") + ".png");
					emojiSize = 24;
				} else {
					emojiStream = context.getAssets()
							.open("bbs_emoji/" + mcEmoji.group().replace("{:", "").replace(":}", "") + ".png");
					emojiSize = 32;
				}
				Drawable emojiDrawable;
				try {
					emojiDrawable = new BitmapDrawable(BitmapFactory.decodeStream(emojiStream));
				} finally {
					emojiStream.close();
				}
				// Bounds are square, in pixels converted from dp by MyApp, so the image scales
				// with screen density; a missing asset raises IOException, which is logged and
				// leaves that tag as plain text while later tags are still processed.
				emojiDrawable.setBounds(0, 0, new MyApp().DPConvertToPX(context, emojiSize), new MyApp()
						.DPConvertToPX(context, emojiSize));
				ImageSpan imageSpan = new ImageSpan(emojiDrawable, ImageSpan.ALIGN_BASELINE);
				// The span covers exactly the matched tag so the image replaces it visually, and
				// EXCLUSIVE_EXCLUSIVE keeps it from growing over text inserted at its edges.
				ssBuilder.setSpan(imageSpan, mcEmoji.start(), mcEmoji.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ssBuilder;
	}

	// 转化unicode编码为中文
	public String UnicodeConvertToChinese(String str) {
		int myLength = str.length();
		StringBuffer sb = new StringBuffer(myLength);
		int i = 0;
		char myChar;
		while (i < myLength) {
			myChar = str.charAt(i++);
			if (myChar == '\\') {
				myChar = str.charAt(i++);
				if (myChar == 'u') {
					int value = 0;
					for (int j = 0; j < 4; j++) {
						myChar = str.charAt(i++);
						switch (myChar) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							value = (value << 4) + myChar - '0';
							break;
						case 'a':
						case 'b':
						case 'c':
						case 'd':
						case 'e':
						case 'f':
							value = (value << 4) + 10 + myChar - 'a';
							break;
						case 'A':
						case 'B':
						case 'C':
						case 'D':
						case 'E':
						case 'F':
							value = (value << 4) + 10 + myChar - 'A';
							break;
						default:
							throw new IllegalArgumentException("Malformed   \\uxxxx   encoding.");
						}
					}
					sb.append((char) value);
				} else {
					if (myChar == 't')
						myChar = '\t';
					else if (myChar == 'r')
						myChar = '\r';
					else if (myChar == 'n')
						myChar = '\n';
					else if (myChar == 'f')
						myChar = '\f';
					sb.append(myChar);
				}
			} else
				sb.append(myChar);
		}
		return sb.toString();
	}

	// 转化全角字符为半角字符
	public String DBCConvertToSBC(String str) {
		char[] myChars = str.toCharArray();
		for (int i = 0; i < myChars.length; ++i) {
			// 12288 is the ideographic space U+3000 and becomes an ASCII space; 65281 to 65374 are
			// the full-width forms of ASCII 33 to 126, so subtracting 65248 maps full-width !
			// (65281) to ! (33).
			if (myChars[i] == 12288) {
				myChars[i] = ' ';
			} else if (myChars[i] > 65280 && myChars[i] < 65375) {
				myChars[i] -= 65248;
			}
		}
		return new String(myChars);
	}

	public String ImgName(String imgUrl) {
		// split drops trailing empty strings, so "a/b/c.jpg" gives "c.jpg", "a/b/" gives "b", and
		// a string with no slash is returned whole.
		String[] strs = imgUrl.split("/");
		return strs[strs.length - 1];
	}

	// 判断文件是否存在
	public boolean IsFileExists(String path) {
		File file = new File(path);
		return file.exists();
	}

	// 创建文件路径（按文件夹创建）
	public void CreateFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			// mkdirs creates every missing parent, so the whole path becomes a directory, not a
			// file; its boolean result is ignored.
			file.mkdirs();
		}
	}

	// 保存图片到文件
	public void SaveFile(File file, Bitmap bitmap, boolean isNeedRecycle) {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// The bitmap is encoded as JPEG at quality 100 into memory first, then written in one
			// call, so any alpha channel is lost and an existing target is overwritten.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			try {
				byteArrayOutputStream.writeTo(fileOutputStream);
				fileOutputStream.flush();
			} finally {
				fileOutputStream.close();
			}
			byteArrayOutputStream.flush();
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 是否销毁图片内容
		if (isNeedRecycle) {
			// Recycling runs whether or not the write succeeded, after which the caller must not
			// draw or reuse the bitmap.
			bitmap.recycle();
			System.gc();
		}
	}

	// 复制文件
	public void CopyFile(File sourceFile, File targetFile) {
		// A missing source does nothing; an existing target is truncated by FileOutputStream
		// before the channel transfer.
		if (sourceFile.exists()) {
			try {
				FileInputStream inStream = new FileInputStream(sourceFile);
				try {
					FileChannel inFileChannel = inStream.getChannel();
					FileOutputStream outStream = new FileOutputStream(targetFile);
					try {
						FileChannel outFileChannel = outStream.getChannel();
						inFileChannel.transferTo(0, inFileChannel.size(), outFileChannel);
					} finally {
						// Closing a stream closes its channel too.
						outStream.close();
					}
				} finally {
					inStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 删除文件
	public void DeleteFile(File file) {
		if (file.exists()) {
			// File.delete returns false when it cannot delete, for example on a non-empty
			// directory, and that result is ignored.
			file.delete();
		}
	}

	// 从assets文件夹读取文件内容
	public String ReadFromAssets(Context context, String fileName) {
		String content = "";
		try {
			// readLine strips line terminators, so lines are joined with no separator: a file
			// holding a, newline, b returns "ab"; on any exception the text read so far is
			// returned.
			InputStreamReader iStreamReader = new InputStreamReader(context.getAssets().open(fileName), "utf-8");
			BufferedReader bufReader = new BufferedReader(iStreamReader);
			String line = "";
			while ((line = bufReader.readLine()) != null) {
				content += line;
			}
			iStreamReader.close();
			bufReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	// 从raw文件夹读取文件内容
	public String ReadFromRaw(Context context, int resId) {
		String content = "";
		try {
			// No charset is given here, unlike ReadFromAssets, so the platform default charset
			// decodes the resource; lines are joined the same way without separators.
			InputStreamReader iStreamReader = new InputStreamReader(context.getResources().openRawResource(resId));
			BufferedReader bufReader = new BufferedReader(iStreamReader);
			String line = "";
			while ((line = bufReader.readLine()) != null) {
				content += line;
			}
			iStreamReader.close();
			bufReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	// 创建文件夹
	public void CreateFolder(String path) {
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	// 重置文件夹（有则清空，无则创建）
	public void ResetFolder(String path) {
		File folder = new File(path);
		// An existing folder is kept but loses its direct files through ClearFolder; a missing one
		// is created along with any parents.
		if (!folder.exists()) {
			folder.mkdirs();
		} else {
			ClearFolder(folder);
		}
	}

	// 清空文件夹
	public void ClearFolder(File folder) {
		if (folder.exists()) {
			// Only direct children are deleted; File.delete fails on non-empty subdirectories, so
			// those and their contents remain.
			for (File file : folder.listFiles()) {
				file.delete();
			}
		}
	}

	// 删除文件夹
	public void DeleteFolder(File folder) {
		// Recurses depth-first so every child is gone before its parent directory is deleted,
		// since File.delete only removes empty directories; a plain file is deleted directly.
		if (folder.exists()) {
			if (!folder.isFile()) {
				for (File file : folder.listFiles()) {
					DeleteFolder(file);
				}
				folder.delete();
			} else {
				folder.delete();
			}
		}
	}

	// 动态设置ListView高度
	public void SetListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null) {
			int totalHeight = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				View view = adapter.getView(i, null, listView);
				// measure(0, 0) passes MeasureSpec.UNSPECIFIED with size 0, so each row reports
				// its natural height regardless of the list width.
				view.measure(0, 0);
				totalHeight += view.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Rows plus one divider between each pair: three 50px rows with a 2px divider give 150
			// + 2 × 2 = 154; an empty adapter gives 0.
			params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
			listView.setLayoutParams(params);
		}
	}

	// 动态设置GridView高度
	public void SetGridViewHeightBasedOnChildren(GridView gridView) {
		ListAdapter adapter = gridView.getAdapter();
		if (adapter != null) {
			int columns = 0;
			int horizontalBorderHeight = 0;
			Class<?> gridViewClass = gridView.getClass();
			try {
				// The requested column count and spacing are read from private GridView fields by
				// reflection; getDeclaredField searches only the runtime class, and any failure
				// leaves columns at 0 so the method returns without resizing.
				Field column = gridViewClass.getDeclaredField("mRequestedNumColumns");
				column.setAccessible(true);
				columns = (Integer) column.get(gridView);
				Field horizontalSpacing = gridViewClass.getDeclaredField("mRequestedHorizontalSpacing");
				horizontalSpacing.setAccessible(true);
				horizontalBorderHeight = (Integer) horizontalSpacing.get(gridView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (columns == 0) {
				return;
			}
			// Rounds up: 7 items in 3 columns give 7 % 3 = 1 > 0, so 7 / 3 + 1 = 3 rows.
			int row = adapter.getCount() % columns > 0 ? adapter.getCount() / columns + 1 : adapter.getCount() / columns;
			int totalHeight = 0;
			for (int i = 0; i < row; i++) {
				// The first row-count items are measured and their heights used as row heights, so
				// rows count as equal in height to those items.
				View view = adapter.getView(i, null, gridView);
				view.measure(0, 0);
				totalHeight += view.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = gridView.getLayoutParams();
			// The requested horizontal spacing is added once between each pair of rows: 3 rows of
			// 100px with spacing 10 give 300 + 10 × 2 = 320.
			params.height = totalHeight + horizontalBorderHeight * (row - 1);
			gridView.setLayoutParams(params);
		}
	}

	// 设置横向滚动的GridView属性参数
	public void SetHorizontalGridViewParams(GridView gridView, String parentType, int horizontalSpacing, int itemWidth, int itemHeight, int itemSize) {
		if (parentType.equals("linearLayout")) {
			// Width is itemWidth × itemSize and there are itemSize columns, so every item fits on
			// a single row; 5 items of 80px give a 400px-wide grid. Any parentType other than
			// these two keeps the existing layout params.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth * itemSize, itemHeight);
			gridView.setLayoutParams(params);
		} else if (parentType.equals("relativeLayout")) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth * itemSize, itemHeight);
			gridView.setLayoutParams(params);
		}
		gridView.setNumColumns(itemSize);
		gridView.setColumnWidth(itemWidth);
		gridView.setHorizontalSpacing(horizontalSpacing);
	}

	// 加载线条布局
	public LinearLayout LineLayout(Context context) {
		// Inflated with no parent, so the root's XML layout attributes are ignored and the
		// container supplies layout params when the view is added.
		LinearLayout lineLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.wstx_other_line, null);
		return lineLayout;
	}

	// 隐藏软键盘
	public void HideSoftKeyboard(Context context, EditText editText) {
		// Does nothing unless the field has focus; focus is cleared first, then the keyboard is
		// hidden using the field's window token.
		if (editText.hasFocus()) {
			editText.clearFocus();
			InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (im.isActive()) {
				im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
	}

	// 生成随机数
	public int RandomNum(int minNum, int maxNum) {
		// 保证maxNum>minNum
		return new Random().nextInt(maxNum) % (maxNum - minNum + 1) + minNum;
	}

	// 求余数
	public int RemainderNum(int targetNum, int flagNum) {
		// Java's % takes the dividend's sign, so RemainderNum(-7, 3) is -1, and a flagNum of 0
		// throws ArithmeticException.
		return targetNum % flagNum;
	}

	// 拨打电话
	public void Call(Activity activity, String phoneNum) {
		Intent intent = new Intent();
		// ACTION_CALL dials at once without the dialer screen and needs the CALL_PHONE permission,
		// without which startActivity throws SecurityException.
		intent.setAction(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + phoneNum));
		activity.startActivity(intent);
	}

	// 带确认的拨打电话
	public void Call(final Activity activity, final String calleeName, final String phoneNum) {
		// The call starts only from the positive button; the negative button has a null listener,
		// so it just dismisses the dialog.
		new AlertDialog.Builder(activity).setTitle(calleeName).setMessage("即将拨打电话，是否继续？")
				.setPositiveButton("继续", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + phoneNum));
						activity.startActivity(intent);
					}
				}).setNegativeButton("取消", null).create().show();
	}

	// 发送扫描文件的广播
	public void SendScanFileBroadcast(Context context, String filePath) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
	}

	// 内容数据处理
	public List<Map<String, Object>> ContentList(String content) {
		List<Map<String, Object>> contentList = new ArrayList<Map<String, Object>>();
		Map<String, Object> dataMap;
		String itemContent;
		// Matches one div, img, video or quote segment closed by the same tag; the lookahead stops
		// a match from crossing another opening of the same tag, and . excludes newlines, so
		// segments spanning lines are not found.
		Pattern pattern = Pattern.compile("<(div|img|video|quote)>(.(?!<\\1>))*?</\\1>");
		Matcher matcher = pattern.matcher(content);
		while (matcher.find()) {
			dataMap = new HashMap<String, Object>();
			itemContent = matcher.group();
			if (itemContent.indexOf("<div>") == 0) {
				dataMap.put("type", "div");
				dataMap.put("content", itemContent.replace("<div>", "").replace("</div>", ""));
			} else if (itemContent.indexOf("<img>") == 0) {
				dataMap.put("type", "img");
				dataMap.put("url", itemContent.replace("<img>", "").replace("</img>", ""));
			} else if (itemContent.indexOf("<video>") == 0) {
				// Fields are split on $: a video needs four and a quote two, otherwise indexing
				// throws ArrayIndexOutOfBoundsException; <quote>x$y</quote> gives content x and
				// creatorName y.
				String[] infos = itemContent.replace("<video>", "").replace("</video>", "").split("\\$");
				// infos[0]为coverUrl，infos[1]为title，infos[2]为uu，infos[3]为vu
				dataMap.put("type", "video");
				dataMap.put("coverUrl", infos[0]);
				dataMap.put("title", infos[1]);
				dataMap.put("uu", infos[2]);
				dataMap.put("vu", infos[3]);
			} else if (itemContent.indexOf("<quote>") == 0) {
				String[] infos = itemContent.replace("<quote>", "").replace("</quote>", "").split("\\$");
				// infos[0]为content，infos[1]为creatorName
				dataMap.put("type", "quote");
				dataMap.put("content", infos[0]);
				dataMap.put("creatorName", infos[1]);
			} else {
				return contentList;
			}
			contentList.add(dataMap);
		}
		return contentList;
	}
}
