// Stand-in for the zxing Android sample's CaptureActivityHandler (com.google.zxing.decoding, not part of zxing core,
// served by no registry). On a background thread it decodes the camera's preview frames (CameraManager) with zxing core,
// passes candidate points to the scanning view through MyQRCodeResultPointCallback, and hands the first code found to
// MyQRCodeActivity.HandleResult on the main thread.
package com.google.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.talrilia.mobile.MyQRCodeActivity;
import com.talrilia.qrcode.MyQRCodeResultPointCallback;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Unlike the zxing sample's CaptureActivityHandler, which extends Handler and is driven by
 * messages to and from its decode thread, this stub is no Handler: it polls CameraManager's frames
 * on its own thread and stops after the first decoded code.
 */
public final class CaptureActivityHandler {

    // Milliseconds between two preview frames.
    private static final long FRAME_INTERVAL = 200;

    private final Handler myMainHandler = new Handler(Looper.getMainLooper());
    private final Thread myDecodeThread;
    private volatile boolean isRunning = true;

    // A null decodeFormats or characterSet leaves the choice to zxing.
    public CaptureActivityHandler(final MyQRCodeActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        final ResultPointCallback viewCallback = new MyQRCodeResultPointCallback(MyQRCodeActivity.myView);
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(final ResultPoint point) {
                myMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        viewCallback.foundPossibleResultPoint(point);
                    }
                });
            }
        });
        activity.DrawViewFinder();
        myDecodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DecodeFrames(activity, hints);
            }
        }, "qrcode-decode");
        myDecodeThread.start();
    }

    // Stops decoding and drops any result not yet handed on.
    public void quitSynchronously() {
        isRunning = false;
        myDecodeThread.interrupt();
        try {
            myDecodeThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        myMainHandler.removeCallbacksAndMessages(null);
    }

    private void DecodeFrames(final MyQRCodeActivity activity, Map<DecodeHintType, Object> hints) {
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        while (isRunning) {
            final Bitmap frame = CameraManager.get().TakeFrame();
            final Result result = frame == null ? null : Decode(reader, frame);
            if (result != null) {
                myMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isRunning) {
                            activity.HandleResult(result, frame);
                        }
                    }
                });
                return;
            }
            try {
                Thread.sleep(FRAME_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Result Decode(MultiFormatReader reader, Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return reader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
