/*
 * Exercises the person page under Robolectric against the stub shop server: the account fields
 * filled from the server's reply, links that open further PersonWebActivity screens, sharing,
 * logout, the error path for a reply that is not JSON, and the Back and download handling. open()
 * takes the app's own route to the page, so the stored login and restored session are in place
 * before the page asks the server for anything.
 */
package com.torrolix.and.fragment;

import static com.torrolix.and.Support.loaded;
import static com.torrolix.and.Support.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebViewClient;
import com.torrolix.and.R;
import com.torrolix.and.Support;
import com.torrolix.and.activity.MainActivity;
import com.torrolix.and.activity.PersonWebActivity;
import com.torrolix.and.util.X5WebView;
import com.torrolix.and.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class PersonFragmentTest {

    /**
     * Prefix of the person page's shop URLs, which use a different host than the main tabs' pages.
     */
    static final String SHOP = "https://sc.shop-app.example/app/index.php?i=3&c=";

    PersonWebActivity person;

    /** Logs alice in as the app does at start, then opens the person page as the person tab does. */
    private void open() throws Exception {
        Support.loggedIn("alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the session from the start login is in both the preferences and the cookie
        // store, so the person page's requests carry it.
        Support.await(Support::sessionRestored);
        // Drops the activities started so far, so the next one read is the one the person tab
        // sends.
        shadowOf(main).clearNextStartedActivities();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_person);
        person = Robolectric.buildActivity(PersonWebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private String text(int id) {
        return ((TextView) person.findViewById(id)).getText().toString();
    }

    /**
     * Every link checked here opens a new PersonWebActivity with its target in the url extra; this
     * returns that extra.
     */
    private String nextUrl() {
        Intent next = shadowOf(person).getNextStartedActivity();
        assertEquals(PersonWebActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("url");
    }

    @After
    public void serverBack() {
        // A non-null outage makes the stub server answer with that text, so it is reset to keep
        // tests independent.
        ShopServer.outage = null;
    }

    @Test
    public void showsTheAccountFromTheShop() throws Exception {
        open();
        assertEquals("alice", text(R.id.tv_name));
        // The name comes from stored preferences at once, while UID, balance and earnings arrive
        // with the server's reply, so the test waits for the UID before reading the others.
        Support.await(() -> text(R.id.tv_uid).equals("UID:1001"));
        assertEquals("128.50", text(R.id.tv_yue));
        assertEquals("960.00", text(R.id.tv_shouyi));
        // The reply's shop id is stored as shopid and reappears in the uc_add link below.
        assertEquals("501", prefs().getString("shopid", ""));
        assertEquals(SHOP + "entry&do=app_wode&m=bsht_tbkdl", loaded((X5WebView) person.findViewById(R.id.web_person_fragment)));
        Support.await(() -> ((ImageView) person.findViewById(R.id.iv_person_head_img_icon)).getDrawable() != null);

        person.findViewById(R.id.tv_sid).performClick();
        assertEquals(SHOP + "entry&do=uc_add&m=bsht_tbk&shopid=501", nextUrl());
        person.findViewById(R.id.tv_chakan).performClick();
        assertEquals(SHOP + "entry&do=walletaccount&m=bsht_tbk", nextUrl());
        X5WebView wv = person.findViewById(R.id.web_person_fragment);
        WebViewClient client = wv.getWebViewClient();
        // Links inside the person web view are taken over (true) and open in a new screen instead.
        assertTrue(client.shouldOverrideUrlLoading(wv, SHOP + "entry&do=orders"));
        assertEquals(SHOP + "entry&do=orders", nextUrl());
        client.shouldOverrideUrlLoading(wv, "js2native://share?icode=XY9");
        assertTrue(Support.shared(person).endsWith("d.php?i=XY9   官方邀请码：XY9"));
    }

    @Test
    public void withoutNicknameShowsNotLoggedIn() {
        // With no stored nickname the name field shows the not-logged-in text.
        person = Robolectric.buildActivity(PersonWebActivity.class).setup().get();
        assertEquals("未登陆", text(R.id.tv_name));
    }

    @Test
    public void logoutDropsTheLoginAndOpensTheLoginScreen() throws Exception {
        open();
        person.findViewById(R.id.btnLogout_person).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        // The login screen is started only after the logout call returns, so the test waits for
        // it.
        Support.await(() -> (next[0] = shadowOf(person).getNextStartedActivity()) != null);
        assertEquals(WXEntryActivity.class.getName(), next[0].getComponent().getClassName());
        // Logout clears openid, unionid and rawCookies but keeps the nickname, and removes the
        // shop's web cookies.
        assertEquals("", prefs().getString("openid", "") + prefs().getString("unionid", "") + prefs().getString("rawCookies", ""));
        assertEquals("alice", prefs().getString("nickname", ""));
        assertNull(CookieManager.getInstance().getCookie("https://mall.example"));
    }

    @Test
    public void replyThatIsNotJsonToastsNetworkError() throws Exception {
        Support.loggedIn("alice");
        // From here every server reply is this HTML page, which fails JSON parsing.
        ShopServer.outage = "<html>502 Bad Gateway</html>";
        person = Robolectric.buildActivity(PersonWebActivity.class).setup().get();
        Support.await(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        person.findViewById(R.id.btnLogout_person).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A failed logout also toasts the error and leaves the stored login in place.
        Support.await(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs().getString("openid", "").isEmpty());
    }

    @Test
    public void backTwiceLeavesAndDownloadAsks() {
        person = Robolectric.buildActivity(PersonWebActivity.class).setup().get();
        X5WebView wv = person.findViewById(R.id.web_person_fragment);
        shadowOf(Support.sys(wv)).getDownloadListener().onDownloadStart("https://sc.shop-app.example/a.apk", "", "", "", 1);
        assertNotNull(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // PersonWebActivity hands Back to its fragment: the first press toasts, and an immediate
        // second press exits with status 0.
        person.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("双击退出应用", ShadowToast.getTextOfLatestToast());
        Support.assertExits(() -> person.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
