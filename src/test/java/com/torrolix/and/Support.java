package com.torrolix.and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.tencent.smtt.sdk.CookieManager;
import com.torrolix.and.util.X5WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Shared test steps: the stub server, stored logins, waiting for replies, the web view. */
public class Support {

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sqgw", Context.MODE_PRIVATE);
    }

    /** Starts the stub server and stores a login of a user in its data file. */
    public static void loggedIn(String who) throws Exception {
        shop.ShopServer.start();
        prefs().edit().putString("openid", "openid-" + who).putString("unionid", "unionid-" + who)
                .putString("nickname", who).putString("headimgurl", "https://sc.shop-app.example/avatars/" + who + ".png").commit();
    }

    /** Whether the stored rawCookies hold a session and the cookie store has it for the shop. */
    public static boolean sessionRestored() {
        String session = prefs().getString("rawCookies", "").split(";")[0];
        return !session.isEmpty() && String.valueOf(CookieManager.getInstance().getCookie("https://mall.example")).contains(session);
    }

    /** Runs the main looper until the condition holds, while replies come from the server. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Runs the main looper for a second while replies come in. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Picks a platform in the open share panel and gives the text handed to ACTION_SEND. */
    public static String shared(Activity activity) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    public static android.webkit.WebView sys(X5WebView view) {
        return (android.webkit.WebView) view.getView();
    }

    public static String loaded(X5WebView view) {
        return shadowOf(sys(view)).getLastLoadedUrl();
    }

    /** Runs the action and checks that it ends the process, which is stopped short here. */
    @SuppressWarnings("removal")
    public static void assertExits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            action.run();
            fail("did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }
}
