// Plain stand-in for Umeng's analytics (com.umeng.umsdk:common), whose classes fail the JVM's
// bytecode verifier under Robolectric: it logs the page visits that it would report.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    public static void onResume(Context context) {
        Log.i("MobclickAgent", "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i("MobclickAgent", "onPause " + context.getClass().getName());
    }
}
