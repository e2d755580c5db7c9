/*
 * Robolectric tests of WeChat login started from MainActivity's brand tab. The tab starts
 * WXEntryActivity for a result; the test then presses the login button and answers with a
 * SendAuth.Resp carrying a code, which the activity trades with ShopServer's OAuth and shop
 * endpoints. A known code stores the profile and session cookie in prefs and finishes with result
 * 1000, which MainActivity turns into opening the tab. An unknown code stores nothing and leaves
 * login open.
 */
package com.torrolix.and.wxapi;

import static com.torrolix.and.Support.loaded;
import static com.torrolix.and.Support.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torrolix.and.R;
import com.torrolix.and.Support;
import com.torrolix.and.activity.MainActivity;
import com.torrolix.and.util.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Kept so the test can hand the login's result back to main later.
     */
    ShadowActivity.IntentForResult started;

    /** Opens the login screen from the brand tab and answers for WeChat with the code. */
    private WXEntryActivity loginWith(String code) throws Exception {
        shop.ShopServer.start();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_brand);
        started = shadowOf(main).getNextStartedActivityForResult();
        WXEntryActivity login = Robolectric.buildActivity(WXEntryActivity.class, started.intent).setup().get();
        login.findViewById(R.id.btn_wx_login).performClick();
        // Stands for WeChat's callback; ShopServer matches the code against the code column of
        // users.tsv.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        login.onResp(resp);
        return login;
    }

    @Test
    public void loginFromTabStoresProfileAndOpensTheTab() throws Exception {
        WXEntryActivity login = loginWith("code-alice");
        // The code exchange goes over the network, so the test waits until login finishes.
        Support.await(login::isFinishing);
        assertEquals(1000, shadowOf(login).getResultCode());
        assertEquals("openid-alice", prefs().getString("openid", ""));
        assertEquals("unionid-alice", prefs().getString("unionid", ""));
        assertEquals("小爱", prefs().getString("nickname", ""));
        assertEquals("https://sc.shop-app.example/avatars/alice.png", prefs().getString("headimgurl", ""));
        assertEquals("2", prefs().getString("sex", ""));
        assertEquals("中国广东深圳", prefs().getString("country", "") + prefs().getString("province", "") + prefs().getString("city", ""));
        assertTrue(prefs().getString("rawCookies", "").startsWith("PHPSESSID="));

        // Passing result 1000 back is what makes main select the brand tab and load its page.
        shadowOf(main).receiveResult(started.intent, 1000, null);
        assertEquals(R.id.navigation_brand, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
        assertEquals("https://mall.example/app/index.php?i=3&c=entry&do=app_pinpaiguan&m=bsht_tbk",
                loaded((X5WebView) main.findViewById(R.id.web_filechooser)));
    }

    @Test
    public void unknownCodeLogsNobodyIn() throws Exception {
        WXEntryActivity login = loginWith("code-unknown");
        Support.settle();
        // ShopServer answers an unknown code with errcode 40029, after which the login screen must
        // stay open and prefs stay empty.
        assertFalse(login.isFinishing());
        assertEquals("", prefs().getString("openid", ""));
        assertEquals("", prefs().getString("rawCookies", ""));
    }
}
