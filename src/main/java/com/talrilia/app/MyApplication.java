/*
 * Sets up the process-wide Universal Image Loader singleton and the LeCloud player SDK at startup,
 * then offers helpers that the rest of the app calls to show, download, look up and clear images.
 * All helpers go through ImageLoader.getInstance(), so they depend on the init call made in
 * onCreate. That call sets a weak memory cache and an unlimited disk cache under the app's files
 * directory. The three LoadImage overloads share DisImgOptionsBuilder for placeholders and
 * decoding, add corner rounding by radius, and can attach a click listener. DownloadImg reports
 * its result to a caller-supplied Handler through MyMsg.
 */
package com.talrilia.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;

import com.lecloud.config.LeCloudPlayerConfig;
import com.letv.proxy.LeCloudProxy;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.talrilia.functions.MyMsg;
import com.talrilia.mobile.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApplication extends Application{

	/**
	 * Default corner radius in pixels for RoundedBitmapDisplayer; LoadImage uses it whenever it is
	 * given a radius of 0.
	 */
	public int myImgRadian=20;
	
	@SuppressWarnings("deprecation")
	public void onCreate() {
		super.onCreate();
		
		//ImageLoader Config
        ImageLoaderConfiguration config =
	        new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(3).threadPriority(
	        Thread.NORM_PRIORITY - 2).
	        memoryCache(new WeakMemoryCache()).
	        memoryCacheSize(1 * 1024 * 1024 * 2).
	        discCache(new UnlimitedDiskCache(new File(getApplicationContext().getFilesDir().getPath() + "/imgs"))).
	        discCacheFileNameGenerator(new HashCodeFileNameGenerator()).
	        imageDownloader(new BaseImageDownloader(getApplicationContext(), 5 * 1000, 5 * 1000)). // connectTimeout (5 s), readTimeout (5 s)
	        writeDebugLogs().
	        build();
        // The configuration above runs three loader threads at NORM_PRIORITY - 2 (5 - 2 = 3),
        // which keeps decoding below normal thread priority. It caps the memory cache at 1 * 1024
        // * 1024 * 2 = 2,097,152 bytes and names disk files by the URL's hash code.
        ImageLoader.getInstance().init(config);
	
        //乐视
        String processName = GetProcessName(this, android.os.Process.myPid());
        // Application.onCreate runs once in every process of the app, so LeCloud is initialised
        // only where the process name equals the package name. A null name from GetProcessName
        // makes equals return false, so that process skips initialisation.
        if (getApplicationInfo().packageName.equals(processName)) {
			LeCloudProxy.init(getApplicationContext());
			LeCloudPlayerConfig.getInstance().setDeveloperMode(true).setIsApp();
		}
	}
	
	/**
	 * Finds the name of the process with the given pid by scanning ActivityManager's
	 * running-process list. It returns null when the list is unavailable or no entry matches.
	 */
	public static String GetProcessName(Context cxt, int pid) {  
        ActivityManager am = (ActivityManager) cxt  
                .getSystemService(Context.ACTIVITY_SERVICE);  
        List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();  
        if (runningApps == null) {  
            return null;  
        }  
        for (RunningAppProcessInfo procInfo : runningApps) {  
            if (procInfo.pid == pid) {  
                return procInfo.processName;  
            }  
        }  
        return null;  
  
    }  
	
	/**
	 * Radius 0 selects the default of 20 and -1 keeps square corners. An empty URL shows the
	 * default drawable, and a cached file is shown from disk. Otherwise the image is downloaded,
	 * unless MyApp.myImageMode is not "default". In that case a size-specific placeholder is shown
	 * and the real load waits for a long press.
	 */
	public void LoadImage(ImageView imgView, String imgUrl, int imgRadian, final String imgSize, OnClickListener onClickListener){
		if(ImageLoader.getInstance()!=null){
			if(imgRadian==0){imgRadian = new MyApplication().myImgRadian;}
			Builder imgOptionsBuilder = this.DisImgOptionsBuilder();
			if(imgRadian!=-1){imgOptionsBuilder.displayer(new RoundedBitmapDisplayer(imgRadian));}
			if(imgUrl.equals("")){
				ImageLoader.getInstance().displayImage("drawable://"+R.drawable.wstx_icon_img_default, imgView, imgOptionsBuilder.build());
			}else{
				final String imgUrlTMP;
				
				File imgFile = ImageLoader.getInstance().getDiskCache().get(imgUrl);
				if(imgFile.exists()){
					imgUrlTMP = "file://"+imgFile.getAbsolutePath();
					ImageLoader.getInstance().displayImage(imgUrlTMP, imgView, imgOptionsBuilder.build());
				}else{
					imgUrlTMP = imgUrl;
					// Only the network path asks for disk caching; the long-press listener below
					// builds from this same builder, so a deferred load is cached too.
					imgOptionsBuilder.cacheOnDisc(true);
					if(MyApp.myImageMode.equals("default")){
						ImageLoader.getInstance().displayImage(imgUrlTMP, imgView, imgOptionsBuilder.build());
					}else{
						imgView.setOnLongClickListener(new OnLongClickListener() {
	
							@Override
							public boolean onLongClick(View v) {
								ImageLoader.getInstance().displayImage(imgUrlTMP, imgView, imgOptionsBuilder.build());
								return true;
							}
							
						});
						// An imgSize other than small, middle or big displays nothing here and
						// leaves the view as it was, although the long-press listener is still
						// set.
						if(imgSize.equals("small")){
							ImageLoader.getInstance().displayImage("drawable://"+R.drawable.wstx_icon_click_lood_samll, imgView, imgOptionsBuilder.build());
						}else if(imgSize.equals("middle")){
							ImageLoader.getInstance().displayImage("drawable://"+R.drawable.wstx_icon_click_lood_middle, imgView, imgOptionsBuilder.build());
						}else if(imgSize.equals("big")){
							ImageLoader.getInstance().displayImage("drawable://"+R.drawable.wstx_icon_click_lood_big, imgView, imgOptionsBuilder.build());
						}
					}
				}
			}
			// A null listener leaves any click listener already on the view in place.
			if(onClickListener!=null){
				imgView.setOnClickListener(onClickListener);
			}
		}
	}
	public void LoadImage(ImageView imgView, File imgFile, int imgRadian, OnClickListener onClickListener){
		if(ImageLoader.getInstance()!=null){
			if(imgRadian==0){imgRadian = new MyApplication().myImgRadian;}
			Builder imgOptionsBuilder = this.DisImgOptionsBuilder();
			if(imgRadian!=-1){imgOptionsBuilder.displayer(new RoundedBitmapDisplayer(imgRadian));}
			if(imgFile.exists()){
				String imgUrlTMP = "file://"+imgFile.getAbsolutePath();
				ImageLoader.getInstance().displayImage(imgUrlTMP, imgView, imgOptionsBuilder.build());
			}else{
				ImageLoader.getInstance().displayImage("drawable://"+R.drawable.wstx_icon_img_default, imgView, imgOptionsBuilder.build());
			}
			if(onClickListener!=null){
				imgView.setOnClickListener(onClickListener);
			}
		}
	}
	public void LoadImage(ImageView imgView, int imgDrawableId, int imgRadian, OnClickListener onClickListener){
		if(ImageLoader.getInstance()!=null){
			if(imgRadian==0){imgRadian = new MyApplication().myImgRadian;}
			Builder imgOptionsBuilder = this.DisImgOptionsBuilder();
			if(imgRadian!=-1){imgOptionsBuilder.displayer(new RoundedBitmapDisplayer(imgRadian));}
			ImageLoader.getInstance().displayImage("drawable://"+imgDrawableId, imgView, imgOptionsBuilder.build());	
			if(onClickListener!=null){
				imgView.setOnClickListener(onClickListener);
			}
		}
	}
	
	/**
	 * Returns the builder unbuilt so callers can add a displayer or disk caching before build().
	 * IN_SAMPLE_INT shrinks decodes by an integer factor. RGB_565 stores 2 bytes per pixel instead
	 * of 4, halving the memory each cached bitmap uses.
	 */
	public Builder DisImgOptionsBuilder(){
		Builder imgOptionsBuilder = new DisplayImageOptions.Builder();
		imgOptionsBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_INT).showImageOnLoading(R.drawable.wstx_icon_img_loading).showImageForEmptyUri(R.drawable.wstx_icon_img_default).showImageOnFail(R.drawable.wstx_icon_img_default);
		imgOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true);
		return imgOptionsBuilder;
	}
	
	/**
	 * Loads imgUrl without a target view and sends MyMsg tag "downloadImg" with status "success"
	 * or "err", plus a map of the given name and the URL. A cancelled load sends nothing.
	 */
	public void DownloadImg(final Handler handler, final String imgName, final String imgUrl){
		if(ImageLoader.getInstance()!=null){
			ImageLoader.getInstance().loadImage(imgUrl, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imgUrl, View view,FailReason failReason) {
					// The callback's imgUrl parameter shadows the method's, so the map carries the
					// URI as reported by the loader.
					Map<String,Object> imgInfoMap = new HashMap<String,Object>();
					imgInfoMap.put("name", imgName);
					imgInfoMap.put("url", imgUrl);
					MyMsg myMsg = new MyMsg();
					myMsg.SendMessage(handler, "downloadImg", "err", imgInfoMap);
				}
				
				@Override
				public void onLoadingComplete(String imgUrl, View view, Bitmap bitmap) {
					Map<String,Object> imgInfoMap = new HashMap<String,Object>();
					imgInfoMap.put("name", imgName);
					imgInfoMap.put("url", imgUrl);
					
					try {
						// The bitmap is written into the disk cache under its URL so ImageFile and
						// IsImageFileExist find it later; a failed write is reported as "err".
						ImageLoader.getInstance().getDiskCache().save(imgUrl, bitmap);
						MyMsg myMsg = new MyMsg();
						myMsg.SendMessage(handler, "downloadImg", "success", imgInfoMap);
					} catch (IOException e) {
						MyMsg myMsg = new MyMsg();
						myMsg.SendMessage(handler, "downloadImg", "err", imgInfoMap);
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}
	
	public void ClearImageLoaderMemoryCache(){
		if(ImageLoader.getInstance()!=null){
			ImageLoader.getInstance().clearMemoryCache();
		}
	}
	
	/**
	 * Empties the disk cache, so later LoadImage calls take the network path again and
	 * IsImageFileExist returns false until images are re-downloaded.
	 */
	public void ClearImageLoaderDiskCache(){
		if(ImageLoader.getInstance()!=null){
			ImageLoader.getInstance().clearDiskCache();
		}
	}
	
	/**
	 * After destroy the singleton has no configuration, and onCreate re-inits it only when a new
	 * process starts.
	 */
	public void DestroyImageLoader(){
		if(ImageLoader.getInstance()!=null){
			ImageLoader.getInstance().destroy();
		}
	}
	
	public ImageLoader ImageLoader(){
		return ImageLoader.getInstance();
	}
	/**
	 * Gives the file the disk cache uses for this URL whether or not it has been written yet;
	 * IsImageFileExist turns that into a cached-or-not check.
	 */
	public File ImageFile(String imgUrl){
		return ImageLoader.getInstance().getDiskCache().get(imgUrl);
	}
	public boolean IsImageFileExist(String imgUrl){
		File imgFile = ImageFile(imgUrl);
		return imgFile.exists();
	}
	
}
