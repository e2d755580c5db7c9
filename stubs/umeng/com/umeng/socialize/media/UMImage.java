// Stand-in for Umeng's share SDK (com.umeng.socialize): an image to share, by its URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public enum CompressStyle { SCALE, QUALITY }

    public CompressStyle compressStyle = CompressStyle.QUALITY;
    private final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public void setDescription(String description) {
        // a platform shows it beside the image; ACTION_SEND carries the share's text alone
    }

    public String getUrl() {
        return url;
    }
}
