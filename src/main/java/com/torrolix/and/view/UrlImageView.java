/*
 * Loads a bitmap from a URL on a new thread for each call and posts it to the view's own queue, so
 * setImageBitmap runs on the UI thread.
 */
package com.torrolix.and.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.InputStream;
import java.net.URL;

/** An ImageView that shows the image of a URL, loaded off the main thread. */
public class UrlImageView extends AppCompatImageView {

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageURL(final String url) {
        // A null or empty URL leaves the current image unchanged.
        if (url == null || url.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream is = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(is);
                    // A stream that fails to decode gives a null bitmap, which clears the image.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // A failed download is only logged.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
