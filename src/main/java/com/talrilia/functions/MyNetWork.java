/*
 * Sends requests to the app's server and to outside web APIs on background threads, and posts each
 * outcome to a Handler. Every entry point first checks connectivity and answers at once when
 * offline. Otherwise a new thread runs Request, which opens an HttpURLConnection, POSTs a JSON
 * body or sends a GET, and maps timeouts, non-200 codes and I/O errors to a RequestException whose
 * message is the user-facing text. PostRequest unwraps the server envelope, and RequestBody adds
 * MyUser's static token to every server call. UploadImg takes the same path after preparing and
 * Base64-encoding an image file.
 */
package com.talrilia.functions;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;

import com.talrilia.app.MyApp;
import com.talrilia.mobile.R;
import com.talrilia.user.MyUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the app's server at R.string.my$network_server_url: POST <server>/<module>/<action>
 * with the JSON request (userSSO added), reply {"status":"success","result":{...}} or
 * {"status":"err","msg":"..."}. Replies reach the Handler through MyMsg.SendMessage with type =
 * msgKey and msg "success" or "err：" + text.
 */
public class MyNetWork {

	//连接超时（毫秒）
	private static final int myConnectTimeOut = 5 * 1000;
	//读取超时（毫秒）
	private static final int myReadTimeOut = 10 * 1000;

	/**
	 * 向服务器发送请求。On success the extra map holds {"result": JSONObject}; on failure it is
	 * null.
	 */
	public void SendRequest(Context context, final Handler handler, final String msgKey, String module, String action, JSONObject requestData) {
		// When offline, the reply is sent on the calling thread before any thread starts, with a
		// null extra map.
		if (new MyApp().NetWorkType(context).equals("notconnected")) {
			new MyMsg().SendMessage(handler, msgKey, "err：" + MyMsg.Err_NetWorkIsNotConnected, null);
			return;
		}
		final String url = context.getString(R.string.my$network_server_url) + "/" + module + "/" + action;
		final String body;
		try {
			// The body is built on the caller's thread, so it carries the userSSO current at the
			// moment of the call.
			body = RequestBody(requestData);
		} catch (JSONException e) {
			new MyMsg().SendMessage(handler, msgKey, "err：" + MyMsg.Err_DataLoad, null);
			return;
		}
		// Each call starts its own thread; results reach the UI only through the Handler message.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("result", PostRequest(url, body));
					new MyMsg().SendMessage(handler, msgKey, "success", map);
				} catch (RequestException e) {
					new MyMsg().SendMessage(handler, msgKey, "err：" + e.getMessage(), null);
				}
			}
		}).start();
	}

	/**
	 * GET url?requestData on an outside web API. The extra map always holds "result": the body
	 * on success, or on failure the error text in that API's own error form
	 * {"errcode":-1,"errmsg":text}, which the callers recognise by "errcode".
	 */
	public void SendRequest(Context context, final Handler handler, final String msgKey, String url, String requestData) {
		// One map serves every path, so the offline, failure and success replies all carry
		// "result".
		final Map<String, Object> map = new HashMap<String, Object>();
		if (new MyApp().NetWorkType(context).equals("notconnected")) {
			map.put("result", ErrResult(MyMsg.Err_NetWorkIsNotConnected));
			new MyMsg().SendMessage(handler, msgKey, "err：" + MyMsg.Err_NetWorkIsNotConnected, map);
			return;
		}
		// requestData is appended unchanged, so it must already be an encoded query string such as
		// a=1&b=2.
		final String requestUrl = url + "?" + requestData;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A null body makes Request send a GET. The result is the raw response text,
					// not a parsed JSONObject as in the server form.
					map.put("result", Request(requestUrl, null));
					new MyMsg().SendMessage(handler, msgKey, "success", map);
				} catch (RequestException e) {
					map.put("result", ErrResult(e.getMessage()));
					new MyMsg().SendMessage(handler, msgKey, "err：" + e.getMessage(), map);
				}
			}
		}).start();
	}

	/**
	 * 上传图片。"camera": the photo is already at imgFilePath; "album": the picked image is first
	 * compressed and saved to imgFilePath. POST <server>/public/UploadImg {userSSO, imgData: Base64
	 * of the file}, result {imgUrl}. Reply type "uploadImg"; on success the extra map holds imgUrl
	 * and imgFilePath.
	 */
	public void UploadImg(final Context context, final Handler handler, final String imgType, final Uri imgUri, final String imgFilePath) {
		if (new MyApp().NetWorkType(context).equals("notconnected")) {
			new MyMsg().SendMessage(handler, "uploadImg", "err：" + MyMsg.Err_NetWorkIsNotConnected, null);
			return;
		}
		final String url = context.getString(R.string.my$network_server_url) + "/public/UploadImg";
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// For "album", the picked Uri is first copied to a readable path, then
					// compressed and saved to imgFilePath, so both types upload from that one
					// file.
					if (imgType.equals("album")) {
						Bitmap bitmap = new MyBitmap().CompressedBitmap(new MyApp().MediaImgPath(context, imgUri));
						new MyFunctions().SaveFile(new File(imgFilePath), bitmap, true);
					}
					File imgFile = new File(imgFilePath);
					// Catches both a camera photo that was never written and an album save that
					// produced no file.
					if (!imgFile.exists()) {
						throw new RequestException(MyMsg.Err_FileNotFound);
					}
					JSONObject requestData = new JSONObject();
					// NO_WRAP keeps the Base64 text on one line, with no line breaks inside the
					// JSON string.
					requestData.put("imgData", Base64.encodeToString(ReadFile(imgFile), Base64.NO_WRAP));
					JSONObject result = PostRequest(url, RequestBody(requestData));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("imgUrl", result.getString("imgUrl"));
					map.put("imgFilePath", imgFilePath);
					new MyMsg().SendMessage(handler, "uploadImg", "success", map);
				} catch (RequestException e) {
					new MyMsg().SendMessage(handler, "uploadImg", "err：" + e.getMessage(), null);
				} catch (Exception e) {
					// A picked file that can't be read or decoded, or a reply without imgUrl.
					new MyMsg().SendMessage(handler, "uploadImg", "err：" + MyMsg.Err_DataLoad, null);
				}
			}
		}).start();
	}

	//HttpClient，使用应用的超时设置
	public HttpClient MyHttpClient() {
		// Uses the same connect and read timeouts as Request.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(myConnectTimeOut).setSocketTimeout(myReadTimeOut).build();
		return HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
	}

	//请求内容：加上用户身份令牌
	private String RequestBody(JSONObject requestData) throws JSONException {
		// Copied through toString, so adding userSSO never changes the caller's JSONObject.
		JSONObject jsonRequest = new JSONObject(requestData.toString());
		// When nobody is logged in this is "", and it is still sent.
		jsonRequest.put("userSSO", MyUser.myUserSSO);
		return jsonRequest.toString();
	}

	//POST请求，返回服务器的result
	private JSONObject PostRequest(String url, String body) throws RequestException {
		String response = Request(url, body);
		try {
			JSONObject jsonResponse = new JSONObject(response);
			// A missing "status" or "msg" throws JSONException and is reported as Err_DataLoad.
			// Otherwise the server's msg becomes the user-facing error; for example,
			// {"status":"err","msg":"x"} reaches the Handler as "err：x".
			if (jsonResponse.getString("status").equals("success")) {
				return jsonResponse.getJSONObject("result");
			}
			throw new RequestException(jsonResponse.getString("msg"));
		} catch (JSONException e) {
			throw new RequestException(MyMsg.Err_DataLoad);
		}
	}

	//HTTP请求：body为null时GET，否则POST JSON；返回响应文本
	private String Request(String url, String body) throws RequestException {
		HttpURLConnection connection = null;
		// Tells the timeout handler below whether the time ran out while connecting or while
		// reading.
		boolean isConnected = false;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(myConnectTimeOut);
			connection.setReadTimeout(myReadTimeOut);
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			}
			// Connecting explicitly marks where a connect timeout ends; a timeout after this point
			// counts as a read timeout.
			connection.connect();
			isConnected = true;
			if (body != null) {
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(body.getBytes("UTF-8"));
				outputStream.close();
			}
			// Any status other than 200, for example 204 or 500, is reported as the site being
			// down.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RequestException(MyMsg.Err_WebSiteDown);
			}
			InputStream inputStream = connection.getInputStream();
			// The body is decoded as UTF-8 whatever charset the response declares.
			String response = new String(ReadStream(inputStream), "UTF-8");
			inputStream.close();
			return response;
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is a subclass of IOException, so it must be caught first to
			// get its own message.
			throw new RequestException(isConnected ? MyMsg.Err_NetWorkReadTimeOut : MyMsg.Err_NetWorkConTimeOut);
		} catch (IOException e) {
			throw new RequestException(MyMsg.Err_WebSiteDown);
		} finally {
			if (connection != null) {
				// Runs on every path, success or exception, so the connection is always released.
				connection.disconnect();
			}
		}
	}

	/**
	 * The whole file is read into memory before it is Base64-encoded.
	 */
	private byte[] ReadFile(File file) throws IOException {
		FileInputStream inputStream = new FileInputStream(file);
		byte[] bytes = ReadStream(inputStream);
		inputStream.close();
		return bytes;
	}

	private byte[] ReadStream(InputStream inputStream) throws IOException {
		// Reads in 1 KB chunks until read returns -1, then returns all the bytes as one array.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, length);
		}
		return outputStream.toByteArray();
	}

	//外部接口的错误格式
	private String ErrResult(String errMsg) {
		// quote escapes the text as a JSON string: errMsg a"b gives
		// {"errcode":-1,"errmsg":"a\"b"}.
		return "{\"errcode\":-1,\"errmsg\":" + JSONObject.quote(errMsg) + "}";
	}

	//请求失败，message为显示给用户的错误文字
	private static class RequestException extends Exception {
		/**
		 * The message is the text shown to the user after "err：".
		 */
		RequestException(String message) {
			super(message);
		}
	}
}
