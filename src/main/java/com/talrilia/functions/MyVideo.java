/*
 * Loads video cover images with Universal Image Loader and builds click listeners that open
 * MyVideoActivity. LoadCover picks a source in order: a placeholder for an empty URL, then the
 * disk-cached file when present, otherwise the network URL. That URL loads at once or only on long
 * press, depending on MyApp.myImageMode. MyDisImgOptionsBuilder supplies the base options that
 * each call extends. MyOnClickListener throttles taps through MyValidate's static short-click
 * timestamp.
 */
package com.talrilia.functions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.mobile.MyVideoActivity;
import com.talrilia.mobile.R;

import java.io.File;

public class MyVideo {
    //封面加载
    public void LoadCover(ImageView coverImg, final String coverUrl, int coverRadian, View.OnClickListener coverOnClickListener) {
        if (ImageLoader.getInstance() != null) {
            // A coverRadian of 0 means use the app default radius and -1 means no rounding; any
            // other value is passed to RoundedBitmapDisplayer.
            if (coverRadian == 0) {//使用默认圆角
                coverRadian = new MyApplication().myImgRadian;
            }

            DisplayImageOptions.Builder builder = MyDisImgOptionsBuilder();
            if (coverRadian != -1) {
                builder.displayer(new RoundedBitmapDisplayer(coverRadian));//图片圆角
            }

            if (coverUrl.equals("")) {
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.wstx_icon_video_cover, coverImg, builder.build());
            } else {
                File imgCache = ImageLoader.getInstance().getDiskCache().get(coverUrl);//取缓存的图片
                if (imgCache.exists()) {//磁盘上存在缓存文件
                    ImageLoader.getInstance().displayImage("file://" + imgCache.getAbsolutePath(), coverImg, builder.build());//显示图片的绝对地址(且不用再次缓存)
                } else {
                    // Disk caching is turned on only on this network path, so a later call finds
                    // the file through the cache lookup above.
                    builder.cacheOnDisc(true);

                    if (MyApp.myImageMode.equals("default")) {//默认
                        ImageLoader.getInstance().displayImage(coverUrl, coverImg, builder.build());
                    } else {//无图:长按加载
                        // In any mode other than default, the cover shows a placeholder and the
                        // real image loads on long press. The listener reuses this builder, which
                        // already has disk caching on.
                        coverImg.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                ImageLoader.getInstance().displayImage(coverUrl, coverImg, builder.build());
                                return true;
                            }
                        });
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.wstx_icon_img_nomal, coverImg, builder.build());
                    }
                }
            }

            // A null listener leaves any click listener already on the view in place.
            if (coverOnClickListener != null) {
                coverImg.setOnClickListener(coverOnClickListener);
            }
        }
    }

    private DisplayImageOptions.Builder MyDisImgOptionsBuilder() {
        // A new builder per call, so the rounding or disk caching added for one cover never
        // carries over to another.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);//图片缩放模式
        builder.showImageOnLoading(R.drawable.wstx_icon_img_loading);//加载中
        builder.showImageForEmptyUri(R.drawable.wstx_icon_video_cover);//空地址
        builder.showImageOnFail(R.drawable.wstx_icon_video_cover);//加载失败
        // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel.
        builder.bitmapConfig(Bitmap.Config.RGB_565);//Bitmap 的解码方式
        builder.cacheInMemory(true);
        return builder;
    }

    public View.OnClickListener MyOnClickListener(final Activity activity, final String title, final String uu, final String vu) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap within 200 ms of any earlier accepted IsCanShortClick call is ignored,
                // because the timestamp is static.
                if (new MyValidate().IsCanShortClick()) {
                    //Bundle:传递数据
                    Bundle bundle = new Bundle();
                    // title, uu and vu are stored under keys of the same names.
                    bundle.putString("title", title);
                    bundle.putString("uu", uu);
                    bundle.putString("vu", vu);

                    //Intent:打开视频Activity
                    Intent intent = new Intent(activity, MyVideoActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
            }
        };
        return onClickListener;
    }
}
