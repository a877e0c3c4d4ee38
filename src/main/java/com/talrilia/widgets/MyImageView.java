/*
 * ImageView that shows an image through the Universal Image Loader singleton. Init must run before
 * LoadImg: it sets the URL, the corner radius and the placeholder for the view size. LoadImg
 * prefers a disk-cached file. Otherwise it loads the URL directly in "default" image mode, or
 * shows the placeholder and loads only on a long press. SetGalleryMode makes a tap open
 * MyGalleryActivity at this image's index in the given list.
 */
package com.talrilia.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.mobile.MyGalleryActivity;
import com.talrilia.mobile.R;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MyImageView extends ImageView {
	
	private Context myContext;
	
	private String myImgUrl;
	private int myImgUnLoadedId;
	private int myImgRadian;
	
	private int myGalleryPosition;
	private List<Map<String, Object>> myGalleryDataList;
	
	public MyImageView(Context context) {
		super(context);
		myContext = context;
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myContext = context;
	}

	public void Init(String imgUrl, int imgRadian, String imgViewSize) {
		myImgUrl = imgUrl;
		// 0 takes the application's default radius; -1 turns off rounding in LoadImg.
		myImgRadian = imgRadian == 0 ? 
				new MyApplication().myImgRadian : imgRadian;		
		// A size other than small, middle or big leaves the placeholder id at 0.
		if (imgViewSize.equals("small")) {
			myImgUnLoadedId = R.drawable.wstx_icon_unloaded_small;
		}
		else if (imgViewSize.equals("middle")) {
			myImgUnLoadedId = R.drawable.wstx_icon_unloaded_middle;
		}
		else if (imgViewSize.equals("big")) {
			myImgUnLoadedId = R.drawable.wstx_icon_unloaded_big;
		}
	}
	
	public void BindOnClickListener(OnClickListener clickListener) {
		this.setOnClickListener(clickListener);
	}
	
	public void SetGalleryMode(int viewPosition, List<Map<String, Object>> galleryDataList) {
		myGalleryDataList = galleryDataList;
		// Finds the list index whose "viewPosition" equals the given one, e.g. entries with 3, 5
		// and 8 and viewPosition 5 give index 1; with no match the previous index stays, 0 at
		// first.
		for (int i = 0; i < myGalleryDataList.size(); i++) {
			if (Integer.parseInt(myGalleryDataList.get(i).get("viewPosition").toString()) == viewPosition) {
				myGalleryPosition = i;
				break;
			}
		}
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (new MyValidate().IsCanShortClick()) {
					// The gallery gets the whole list plus this view's index, so it opens on this
					// image.
					SerializableMap sMap = new SerializableMap();
					sMap.SetMap("imgs", myGalleryDataList);
					Bundle bundle = new Bundle();
					bundle.putString("imgLoadType", "byUrl");
					bundle.putSerializable("sMap", sMap);
					bundle.putString("viewMode", "default");
					bundle.putInt("viewPosition", myGalleryPosition);
					Intent intent = new Intent(myContext, MyGalleryActivity.class);
					intent.putExtras(bundle);
					myContext.startActivity(intent);
				}
			}
		});
	}
	
	public void LoadImg() {
		if (ImageLoader.getInstance() != null) {
			final DisplayImageOptions.Builder builder = new MyApplication().DisImgOptionsBuilder();
			if (myImgRadian != -1) {
				builder.displayer(new RoundedBitmapDisplayer(myImgRadian));
			}
			if (myImgUrl.equals("")) {
				// Placeholder drawable referenced by its resource id
				ImageLoader.getInstance().displayImage("drawable://2130837727", this, builder.build());
			}
			else {
				// Looks up the cache file for the URL; if it exists it is shown by file path
				// without a network load.
				File imgFile = ImageLoader.getInstance().getDiskCache().get(myImgUrl);
				if (imgFile.exists()) {
					ImageLoader.getInstance().displayImage("file://"
							+ imgFile.getAbsolutePath(), this, builder.build());
				}
				else {
					// Caches the download on disk, so a later LoadImg finds the file through the
					// lookup above.
					builder.cacheOnDisc(true);
					if (MyApp.myImageMode.equals("default")) {
						ImageLoader.getInstance().displayImage(myImgUrl, this, builder.build());
					}
					else {
						// In any other image mode the URL loads only on a long press, which reuses
						// the same options builder; the placeholder is shown until then.
						this.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View arg0) {
								ImageLoader.getInstance().displayImage(myImgUrl, MyImageView.this, builder.build());
								return true;
							}
						});
						ImageLoader.getInstance().displayImage(
								"drawable://" + myImgUnLoadedId, this, builder.build());
					}
				}
			}
		}
	}
}
