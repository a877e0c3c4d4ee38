// Stand-in for the zxing Android sample's CameraManager (com.google.zxing.camera, not part of zxing core, served by no
// registry). The camera is a device and is not rebuilt: the preview frames are read from the image file that the system
// property "qrcode.camera.image" names. Without that setting there is no camera, and openDriver fails.
package com.google.zxing.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CameraManager {

    public static final String IMAGE_PROPERTY = "qrcode.camera.image";

    private static CameraManager cameraManager;

    private final Context myContext;
    private String myImagePath;

    private CameraManager(Context context) {
        myContext = context;
    }

    public static void init(Context context) {
        cameraManager = new CameraManager(context.getApplicationContext());
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        String imagePath = System.getProperty(IMAGE_PROPERTY);
        if (imagePath == null || imagePath.equals("")) {
            throw new IOException("No camera: the system property " + IMAGE_PROPERTY + " names no image file");
        }
        myImagePath = imagePath;
    }

    public void closeDriver() {
        myImagePath = null;
    }

    // The square, three quarters of the screen's shorter side, in the middle of the screen where codes are aimed;
    // null while the camera is closed.
    public Rect getFramingRect() {
        if (myImagePath == null) {
            return null;
        }
        DisplayMetrics metrics = myContext.getResources().getDisplayMetrics();
        int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 3 / 4;
        int left = (metrics.widthPixels - side) / 2;
        int top = (metrics.heightPixels - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    // The camera's current preview frame, or null while the camera is closed or its image can't be read.
    public Bitmap TakeFrame() {
        String imagePath = myImagePath;
        if (imagePath == null) {
            return null;
        }
        try (InputStream image = new FileInputStream(imagePath)) {
            return BitmapFactory.decodeStream(image);
        } catch (IOException e) {
            return null;
        }
    }
}
