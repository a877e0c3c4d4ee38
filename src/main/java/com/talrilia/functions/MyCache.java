/*
 * Keeps string content in text files under a per-instance subfolder of the app's caches folder,
 * each named "<name>$<yyyyMMddHHmmss>.txt". WriteToCacheFile removes older files with the same
 * name prefix before writing a new timestamped one. ReadFromCacheFile finds the first matching
 * file, derives its age from the timestamp in its name through IsOverdue, and returns the content
 * or deletes the expired file. myCacheFile is shared between calls: IsOverdue reads whichever file
 * GetCacheFile last stored there. The folder is created only by ReadFromCacheFile, so on a fresh
 * folder a read must come before a write for the write to succeed.
 */
package com.talrilia.functions;

import com.talrilia.app.MyApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.util.EncodingUtils;

public class MyCache {

	private File myCacheFolder;
	private File myCacheFile;
	//缓存时间参考时间
	private int shortCacheTime = 5;
	/**
	 * Like shortCacheTime, this is applied in minutes by IsOverdue, while longCacheTime is applied
	 * in hours.
	 */
	private int normalCacheTime = 30;
	private int longCacheTime = 24;
	
	public MyCache(String cacheFolder){
		//建立缓存文件夹对象
		this.myCacheFolder = new File(MyApp.myDataFolderPath + "/caches/" + cacheFolder);
	}
	
	/**
	 * 写入到缓存
	 * @param cacheFileName 缓存文件名
	 * @param content 缓存内容
	 */
	public void WriteToCacheFile(String cacheFileName,String content){
		
		//删除同名旧缓存文件
		File[] oldCacheFiles = myCacheFolder.listFiles();
		if(oldCacheFiles != null){
			for(File oldCacheFile : oldCacheFiles){
				// Deleting every earlier file for the name leaves at most one per name, so
				// GetCacheFile's first match is the current one.
				if(oldCacheFile.getName().startsWith(cacheFileName + "$")){
					oldCacheFile.delete();
				}
			}
		}
		
		//定义缓存文件
		myCacheFile = new File(myCacheFolder.getPath() +"/"+ cacheFileName + "$" + new MyFunctions().DateTimeNow("yyyyMMddHHmmss")+".txt");
	
		try {
			// If the folder does not exist yet, this throws IOException, which is only logged, and
			// nothing is written.
			myCacheFile.createNewFile();
			PrintStream printStream = null;
			try {
				// 打印缓存内容到文件
				printStream = new PrintStream(new FileOutputStream(myCacheFile));
				printStream.print(content);
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();

			} finally {
				if (printStream != null)
					printStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 从缓存文件获取缓存内容
	 * @param cacheFileName 缓存文件名
	 * @param cacheTimeName 缓存时间参考类型 short 5分钟 normal 30分钟 long 24小时
	 * @return 缓存内容
	 */
	public String ReadFromCacheFile(String cacheFileName,String cacheTimeName){
		
		String cacheString = "";
		
		// A missing folder is created and "" is returned without looking for a file.
		if(!myCacheFolder.exists()){
			//新建缓存文件夹
			myCacheFolder.mkdirs();
		}else{
			
			//从缓存文件夹获取缓存文件
			myCacheFile = GetCacheFile(cacheFileName);
			
			//缓存文件存在则读取缓存内容,不存在则缓存内容为""
			if(myCacheFile != null){
				//按缓存时间参考取得缓存文件是否过期
				if(!IsOverdue(cacheTimeName)){
					FileInputStream myFileInputStream = null;
					byte[] cacheByte = null;
					try {
						myFileInputStream = new FileInputStream(myCacheFile);
						// available() is taken as the whole file length so the content is read in
						// a single call.
						cacheByte = new byte[myFileInputStream.available()];
						myFileInputStream.read(cacheByte);
						myFileInputStream.close();
						// Content is decoded as UTF-8.
						cacheString = EncodingUtils.getString(cacheByte, "UTF-8");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}else{
					//删除过期缓存文件
					myCacheFile.delete();
				}
			}
		}
		
		return cacheString;
	}
	
	
	
	/**
	 * 根据名字获取缓存文件
	 * @param cacheFileName 名字
	 * @return 有则返回缓存文件
	 */
	private File GetCacheFile(String cacheFileName){
		
		File cacheFile = null;
				
		// listFiles assumes the folder exists, which the caller has already checked.
		for(int i = 0;i < myCacheFolder.listFiles().length;i++){
			// Matching is by the exact name before "$", so "user" does not match "user2$...".
			if(myCacheFolder.listFiles()[i].getName().startsWith(cacheFileName + "$")){
				cacheFile = myCacheFolder.listFiles()[i];
				break;
			}
		}
		if(cacheFile != null){
			return cacheFile;
		}else{
			return null;
		}
	}
	
	/**
	 * 获取缓存文件是否过期
	 * @return true 过期，false 未过期
	 */
	private boolean IsOverdue(String cacheTimeName){
		boolean isOverdue = false;
		
		// Removing ".txt" and splitting on "$" takes the second part, the write timestamp, so the
		// cache name itself must not contain "$".
		Date myFileCreateTime = new MyFunctions().StrToDate(myCacheFile.getName().replace(".txt", "").split("\\$")[1], "yyyyMMddHHmmss");
		// For an unknown cacheTimeName the expiry equals the creation time, so the file counts as
		// overdue once any time has passed.
		Date myFileOverdueTime = myFileCreateTime;
		
		
		if(cacheTimeName.equals("short")){
			myFileOverdueTime = new MyFunctions().NewDate(myFileCreateTime, Calendar.MINUTE, shortCacheTime);
		}else if(cacheTimeName.equals("normal")){
			myFileOverdueTime = new MyFunctions().NewDate(myFileCreateTime, Calendar.MINUTE, normalCacheTime);
		}else if(cacheTimeName.equals("long")){
			myFileOverdueTime = new MyFunctions().NewDate(myFileCreateTime, Calendar.HOUR, longCacheTime);
		}
		
		if(new Date().after(myFileOverdueTime)){
			isOverdue = true;
		}
		
		return isOverdue;
	}
	
}
