package com.ixvora.ixvora.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

import listeners.BitmapCallback;
import logging.Logger;

/**
 * Downloads an image on a worker thread and hands the bitmap to the callback on the main thread.
 * A failed download or an undecodable image is logged and never delivered.
 */
public class ImageLoadTask {
    private final BitmapCallback callback;

    public ImageLoadTask(BitmapCallback callback) {
        this.callback = callback;
    }

    public void execute(String url) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onBitmapLoaded(bitmap));
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "IR-ILT", "Error1 = " + e, 0);
            }
        }).start();
    }
}
