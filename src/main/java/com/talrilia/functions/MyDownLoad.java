/*
 * Downloads files over HTTP into local folders, either one file on a background thread that
 * reports success to a handler, or a batch where every new file gets its own thread. Each file is
 * a map whose "name", "url" and "saveFolderPath" values must be present, since toString is called
 * on each, and StartSingle also needs "tag". Batch threads write an outcome string under "result"
 * in their map and each calls the synchronized CheckIsOver. When the count of processed entries
 * reaches the deduplicated list size, a summary of success and error counts goes to the handler as
 * "over".
 */
package com.talrilia.functions;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/*myDownLoad*/
public class MyDownLoad {
	/**
	 * Shared by the calling thread and every download thread; only changed inside synchronized
	 * CheckIsOver, and never reset after construction.
	 */
	private int myProcessedCount;
	private Thread mySingleThread;
	private Handler myHandler;
	private String myFileType;
	/**
	 * Deduplicated batch list; its size is the number of CheckIsOver calls needed before "over" is
	 * sent.
	 */
	private List<Map<String,Object>> myFileList;
	private Map<String,Object> myResultMap;

	public MyDownLoad(){
		myProcessedCount = 0;
	}
	
	//单文件下载
	public void StartSingle(final Handler handler,final Map<String,Object> fileMap){
		// Empty name or url makes the method return silently with no message; a file that already
		// exists is also skipped without a message.
		final String fileTag=fileMap.get("tag").toString();
		final String fileName=fileMap.get("name").toString();
		final String fileUrl=fileMap.get("url").toString();
		final String fileSaveFolderPath=fileMap.get("saveFolderPath").toString();
		//如果文件名称或下载路径为空,不进行下载
		if(!fileName.equals("") && !fileUrl.equals("")){
			//如果文件已存在,不进行下载
			if(!new MyFunctions().IsFileExists(fileSaveFolderPath+"/"+fileName)){
				//如果文件目标路径不存在,新建
				new MyFunctions().CreateFile(fileSaveFolderPath);
				//在新线程中下载文件
				mySingleThread = null;
				mySingleThread=new Thread(new Runnable(){

					@Override
					public void run() {
						// The loop body runs once: the thread interrupts itself at the end of the
						// first pass.
						while(!Thread.currentThread().isInterrupted()){
							try {
								InputStream myInputStream=GetInputStream(fileUrl);
								if(myInputStream!=null){
									// The body is buffered fully before the file is written, and
									// the success message goes out only when that write returned
									// data.
									byte[] data=GetOutputStreamByteArray(myInputStream, new File(fileSaveFolderPath+"/"+fileName));
									if(data!=null && handler!=null){
										new MyMsg().SendMessage(handler, "download$single", "success："+fileTag, null);
									}
									myInputStream.close();
								}
							} catch (IOException e) {
							}
							Thread.currentThread().interrupt();
						}
					}
					
				});
				mySingleThread.start();
			}
		}
		
	}
	
	//多文件下载
	public void StartAll(Handler handler,String fileType,List<Map<String,Object>> fileList){
		myHandler=handler;
		myFileType=fileType;
		// Must be set before the loop, because skipped entries call CheckIsOver at once and it
		// compares against this list's size.
		myFileList=MyFileList(fileList);
		for(Map<String,Object> fileMap:myFileList){
			String fileName=fileMap.get("name").toString();
			String fileUrl=fileMap.get("url").toString();
			String fileSaveFolderPath=fileMap.get("saveFolderPath").toString();
			
			//如果文件名称或下载路径为空,不进行下载
			if(fileName.equals("") || fileUrl.equals("")){
				// Entries skipped here or as existing still count as processed, so "over" can fire
				// even if no thread is started.
				fileMap.put("result", "info is lost");
				CheckIsOver();
				continue;
			}
			
			//如果文件目标路径不存在,新建
			new MyFunctions().CreateFile(fileSaveFolderPath);
			//如果文件已存在,不进行下载
			if(new MyFunctions().IsFileExists(fileSaveFolderPath+"/"+fileName)){
				fileMap.put("result", "file is exist");
				CheckIsOver();
			}else{
				// Each thread mutates its own map, which ResultMap later reads.
				new DownLoadThread(fileMap).start();
			}
		}
	}
	
	//去除List中重复元素
	private List<Map<String,Object>> MyFileList(List<Map<String,Object>> fileList){
		List<Map<String,Object>> nFileList=new ArrayList<Map<String, Object>>();
		for(Map<String,Object> map:fileList){
			// contains uses Map.equals, so two maps with equal entries count once; for [A, A', B]
			// with A equal to A', the list has 2 entries and "over" follows the second
			// CheckIsOver.
			if(!nFileList.contains(map)){
				nFileList.add(map);
			}
		}
		return nFileList;
	}
	
	//检查下载是否完成，如果完成通过handler发送“over”消息及下载结果
	private synchronized void CheckIsOver(){
		myProcessedCount++;
		// Equality, not ">=", so the summary is sent once, when the last entry is counted.
		if(myProcessedCount==myFileList.size()){
			myResultMap=ResultMap();
			new MyMsg().SendMessage(myHandler, "download$"+myFileType, "over", myResultMap);
		}
	}
	
	//返回下载结果Map，包含下载出错文件数，成功下载文件数，失败文件列表
	private Map<String,Object> ResultMap(){
		Map<String,Object> resultMap=null;
		if(myFileList!=null && !myFileList.isEmpty()){
			int successCount=0;
			int errCount=0;
			List<Map<String,Object>> errFileList=new ArrayList<Map<String, Object>>();
			for(Map<String,Object> fileMap:myFileList){
				// Only "success" counts as success; "file is exist" and "info is lost" land in
				// errFileList. For 3 files with 2 downloaded and 1 already present, the counts are
				// 2 and 1.
				if(fileMap.get("result").toString().equals("success")){
					++successCount;
				}else{
					++errCount;
					errFileList.add(fileMap);
				}
			}
			resultMap=new HashMap<>();
			resultMap.put("successCount", successCount);
			resultMap.put("errCount", errCount);
			resultMap.put("errFileList", errFileList);
		}
		return resultMap;
	}
	
	//线程，向服务器请求文件,添加错误信息
	public final class DownLoadThread extends Thread {
		private Map<String,Object> myFileMap;
		
		public DownLoadThread(Map<String,Object> fileMap){
			myFileMap=fileMap;
		}

		@Override
		public void run() {
			
			while(!isInterrupted()){
				HttpClient myHttpClient=new MyNetWork().MyHttpClient();
				try {
					HttpGet myHttpGet=new HttpGet(myFileMap.get("url").toString());
					HttpResponse myHttpResponse=myHttpClient.execute(myHttpGet);
					// Any other code, such as 304, is recorded as "statuscode is 304".
					if(myHttpResponse.getStatusLine().getStatusCode()==200){
						HttpEntity myHttpEntity=myHttpResponse.getEntity();
						InputStream myInputStream=myHttpEntity.getContent();
						if(myInputStream!=null){
							File file=new File(myFileMap.get("saveFolderPath").toString()+"/"+myFileMap.get("name").toString());
							FileOutputStream myFileOutputStream=new FileOutputStream(file);
							try{
								byte[] bytetemp=new byte[1024];
								int ch=0;
								while((ch=myInputStream.read(bytetemp))!=-1){
									myFileOutputStream.write(bytetemp, 0, ch);
								}
								myFileOutputStream.flush();
								myFileOutputStream.close();
								myInputStream.close();
							}catch(IOException e){
								try{ myFileOutputStream.close(); }catch(IOException ignored){}
								try{ myInputStream.close(); }catch(IOException ignored){}
								// A failed copy removes the partial file, and rethrowing lets the
								// IOException catch below record the error text.
								file.delete();
								throw e;
							}
							myFileMap.put("result", "success");
						}else{
							myFileMap.put("result", "inputstream is null");
						}
					}else{
						myFileMap.put("result", "statuscode is "+myHttpResponse.getStatusLine().getStatusCode());
						HttpEntity myHttpEntity=myHttpResponse.getEntity();
						if(myHttpEntity!=null){
							// Consuming the entity lets the connection be released even though the
							// body is unused.
							try{ myHttpEntity.consumeContent(); }catch(IOException ignored){}
						}
					}
				} catch (ClientProtocolException e) {
					myFileMap.put("result", e.toString());
				}catch(IOException e){
					myFileMap.put("result", e.toString());
				}catch(IllegalArgumentException e){
					myFileMap.put("result", e.toString());
				}

				// Runs once per thread on every outcome, since all three exceptions are caught
				// above.
				CheckIsOver();
				interrupt();
			}
		}		
	}
	
	//根据网络文件路径，得到输入流
	public InputStream GetInputStream(String fileUrl){
		HttpClient myHttpClient=new MyNetWork().MyHttpClient();
		HttpGet myHttpGet=new HttpGet(fileUrl);
		try {
			HttpResponse myHttpResponse=myHttpClient.execute(myHttpGet);
			if(myHttpResponse.getStatusLine().getStatusCode()==200){
				HttpEntity myHttpEntity=myHttpResponse.getEntity();
				return myHttpEntity.getContent();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	//输入流转字节数组，并写入文件
	public byte[] GetOutputStreamByteArray(InputStream inputStream,File file){
		ByteArrayOutputStream myByteArrayOutputStream=new ByteArrayOutputStream();
		FileOutputStream myFileOutputStream=null;
		try{
			byte[] bytetemp=new byte[1024];
			int ch=0;
			while((ch=inputStream.read(bytetemp))!=-1){
				myByteArrayOutputStream.write(bytetemp,0,ch);
			}
			// The file is opened only after the whole input is read, so a read failure leaves no
			// file behind; a write failure deletes the partial one. The input stream is left open
			// for the caller.
			myFileOutputStream=new FileOutputStream(file);
			myByteArrayOutputStream.writeTo(myFileOutputStream);
			myFileOutputStream.flush();
			myFileOutputStream.close();
			myByteArrayOutputStream.flush();
			myByteArrayOutputStream.close();
		}catch(IOException e){
			e.printStackTrace();
			if(myFileOutputStream!=null){
				try{ myFileOutputStream.close(); }catch(IOException ignored){}
				file.delete();
			}
			return null;
		}
		return myByteArrayOutputStream.toByteArray();
	}
}
