/*
 * Checks MainActivity under Robolectric on a freshly built activity for each test. It covers the
 * start page, user agent and permission request, how the bottom tabs choose between the login
 * screen and their pages, the stored session cookie, the title bar and progress bar, the
 * product-page filter button, arrow dimming, the invite share link, the download prompt and
 * leaving with Back. Which page is shown is read from the last URL the underlying system web view
 * loaded.
 */
package com.torrolix.and.activity;

import static com.torrolix.and.Support.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebViewClient;
import com.torrolix.and.R;
import com.torrolix.and.Support;
import com.torrolix.and.util.X5WebView;
import com.torrolix.and.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shared prefix of the shop's page URLs; the pages differ only from the do= value on.
     */
    static final String PAGE = "https://mall.example/app/index.php?i=3&c=entry&do=";
    static final String HOME = PAGE + "app_index&m=bsht_tbk";
    /**
     * Tab order here matches the request codes and page lists in the tests below; the home tab is
     * handled apart.
     */
    static final int[] TABS = {R.id.navigation_brand, R.id.navigation_quan, R.id.navigation_welfare, R.id.navigation_person};

    /**
     * JUnit makes a new instance per test, so each test gets its own fully set-up activity.
     */
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    X5WebView wv = a.findViewById(R.id.web_filechooser);
    BottomNavigationView nav = a.findViewById(R.id.navigation);
    TextView title = a.findViewById(R.id.titletv);

    @Test
    public void startShowsHomeWithFiveTabs() {
        assertEquals("首页", title.getText().toString());
        assertEquals(5, nav.getMenu().size());
        assertEquals(HOME, loaded(wv));
        assertTrue(wv.getSettings().getUserAgentString().endsWith(" torrolix/12"));
        assertEquals(123, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals("onResume " + MainActivity.class.getName(), ShadowLog.getLogsForTag("MobclickAgent").get(0).msg);
    }

    @Test
    public void tabsWithoutLoginOpenLoginScreen() {
        // Without a stored login each of these tabs opens WXEntryActivity for a result with its
        // own request code: navigation_brand 5000, navigation_quan 4000, navigation_welfare 3000,
        // navigation_person 2000.
        int[] codes = {5000, 4000, 3000, 2000};
        for (int i = 0; i < TABS.length; i++) {
            nav.setSelectedItemId(TABS[i]);
            ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(WXEntryActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(codes[i], started.requestCode);
        }
    }

    @Test
    public void tabsWithLoginLoadTheirPages() throws Exception {
        // With a stored login the first three tabs load their pages in place, home goes back to
        // HOME, and the person tab opens PersonWebActivity for result 9000 instead.
        Support.loggedIn("alice");
        String[] pages = {"app_pinpaiguan&m=bsht_tbk", "app_faquan_sucai&m=bsht_tbk", "app_fuli&m=bsht_tbk"};
        for (int i = 0; i < pages.length; i++) {
            nav.setSelectedItemId(TABS[i]);
            assertEquals(PAGE + pages[i], loaded(wv));
        }
        nav.setSelectedItemId(R.id.navigation_home);
        assertEquals(HOME, loaded(wv));
        nav.setSelectedItemId(R.id.navigation_person);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PersonWebActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(9000, started.requestCode);
    }

    @Test
    public void startCarriesStoredCookieAndRestoresSessionOnlyWithLogin() throws Exception {
        // rawCookies alone, with no openid stored, is copied into the web cookie store at start
        // but sends no login request, so nothing is logged under loginUrl.
        Support.prefs().edit().putString("rawCookies", "PHPSESSID=stored").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(CookieManager.getInstance().getCookie("https://mall.example").contains("PHPSESSID=stored"));
        assertTrue(ShadowLog.getLogsForTag("loginUrl").isEmpty());
        Support.loggedIn("bob");
        // Once bob's login is stored, a new start logs in at the stub server; rawCookies then
        // holds a fresh PHPSESSID=<word>; path=/ value that has also reached the cookie store.
        Robolectric.buildActivity(MainActivity.class).setup();
        Support.await(() -> Support.prefs().getString("rawCookies", "").matches("PHPSESSID=\\w+; path=/") && Support.sessionRestored());
    }

    @Test
    public void titleIsCutAndEmptyOnHome() {
        WebChromeClient chrome = wv.getWebChromeClient();
        // On the home page any received title is blanked.
        chrome.onReceivedTitle(wv, "首页标题");
        assertEquals("", title.getText().toString());
        wv.loadUrl(PAGE + "app_fuli&m=bsht_tbk");
        // Titles over 14 characters keep their first 14 plus "...": the 20-digit title shows
        // 12345678901234..., while a title of exactly 14 stays whole.
        chrome.onReceivedTitle(wv, "12345678901234567890");
        assertEquals("12345678901234...", title.getText().toString());
        chrome.onReceivedTitle(wv, "12345678901234");
        assertEquals("12345678901234", title.getText().toString());
        chrome.onProgressChanged(wv, 40);
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar1).getVisibility());
        chrome.onProgressChanged(wv, 100);
        assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void filterButtonOnProductPagesSearchesTheTitle() {
        View filter = a.findViewById(R.id.web_fiter_btn);
        wv.loadUrl("https://detail.m.tmall.com/item.htm?id=1");
        // On a product page whose title carries the store suffix the filter button appears, and
        // clicking it loads the commission search page with the title, encoded, as keyword.
        wv.getWebChromeClient().onReceivedTitle(wv, "abc - 天猫Tmall.com");
        assertEquals(View.VISIBLE, filter.getVisibility());
        filter.performClick();
        assertEquals(PAGE + "app_find_yongjin&m=bsht_tbk&keyword=WVdKago%3D%0A", loaded(wv));
        // Another title hides the button as INVISIBLE, not GONE.
        wv.getWebChromeClient().onReceivedTitle(wv, "佣金");
        assertEquals(View.INVISIBLE, filter.getVisibility());
    }

    @Test
    public void arrowsDimOnTabStartPages() {
        WebViewClient client = wv.getWebViewClient();
        wv.loadUrl("https://mall.example/item/1");
        // A plain item page leaves the back arrow fully opaque, while a tab start page dims back
        // and forward to 0.2.
        client.onPageFinished(wv, "https://mall.example/item/1");
        assertEquals(1.0f, a.findViewById(R.id.btnBack1).getAlpha(), 0);
        wv.loadUrl(PAGE + "app_pinpaiguan&m=bsht_tbk");
        client.onPageFinished(wv, PAGE + "app_pinpaiguan&m=bsht_tbk");
        assertEquals(0.2f, a.findViewById(R.id.btnBack1).getAlpha(), 0);
        assertEquals(0.2f, a.findViewById(R.id.btnForward1).getAlpha(), 0);
    }

    @Test
    public void inviteLinkOpensSharePanel() {
        shadowOf(a).clearNextStartedActivities();
        WebViewClient client = wv.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(wv, "https://mall.example/other"));
        assertTrue(client.shouldOverrideUrlLoading(wv, "js2native://share?icode=AB12"));
        assertTrue(Support.shared(a).endsWith("d.php?i=AB12   官方邀请码：AB12"));
    }

    @Test
    public void downloadAsksFirst() {
        shadowOf((android.webkit.WebView) wv.getView()).getDownloadListener()
                .onDownloadStart("https://mall.example/a.apk", "", "", "", 1);
        assertEquals("下载提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void backTwiceWithinASecondLeaves() {
        shadowOf(a).clearNextStartedActivities();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("双击退出应用", ShadowToast.getTextOfLatestToast());
        // Waiting a full second lets the double-press window lapse, so the next press counts as a
        // first press again and starts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        // Pressed again at once, Back launches the home screen and exits with status 0, which
        // assertExits intercepts.
        Support.assertExits(() -> a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Intent.CATEGORY_HOME, shadowOf(a).getNextStartedActivity().getCategories().iterator().next());
    }
}
