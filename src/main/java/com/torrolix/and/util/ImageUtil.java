/*
 * Saves a remote image to a folder in external storage. A worker thread downloads and decodes it,
 * writes it as a JPEG, asks the media scanner to index the file and posts the outcome toast back
 * to the main thread; the caller gets no return value.
 */
package com.torrolix.and.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtil {

    /**
     * Downloads the image off the main thread and saves it as ShopApp/<yyyyMMdd><name> in
     * external storage, tells the media scanner and toasts 保存成功, or 保存失败 when it fails.
     */
    public static void saveGalley(final Context context, final String url) {
        // Made on the calling thread with the main looper, so the worker can show its toast on the
        // UI thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only a finished write replaces the failure text; a null decode or any exception
                // keeps it.
                String result = "保存失败";
                try (InputStream is = new URL(url).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    if (bitmap != null) {
                        File dir = new File(Environment.getExternalStorageDirectory(), "ShopApp");
                        dir.mkdirs();
                        // The name is the URL's last path segment behind the current date: a URL
                        // ending in /b.jpg gives yyyyMMddb.jpg with that day's digits.
                        String name = url.substring(url.lastIndexOf('/') + 1);
                        final File file = new File(dir, new SimpleDateFormat("yyyyMMdd").format(new Date()) + name);
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        }
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                        result = "保存成功";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String message = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }
}
