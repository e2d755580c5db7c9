package com.torrolix.and.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class CommonUtil {

    /** The app's versionCode from its manifest, 0 when it can't be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The raw (still encoded) value of a query parameter of the url, "" when it is absent. */
    public static String getUrlParam(String url, String name) {
        int q = url.indexOf('?');
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return "";
    }
}
