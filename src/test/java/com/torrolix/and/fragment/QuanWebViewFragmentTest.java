package com.torrolix.and.fragment;

import static com.torrolix.and.Support.loaded;
import static com.torrolix.and.Support.sys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tencent.smtt.sdk.WebViewClient;
import com.torrolix.and.R;
import com.torrolix.and.Support;
import com.torrolix.and.activity.PersonWebActivity;
import com.torrolix.and.activity.PhotoViewActivity;
import com.torrolix.and.util.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class QuanWebViewFragmentTest {

    /**
     * Page links are this prefix plus a do value and "&m=bsht_tbk"; for example, app_faquan_sucai
     * gives the start page.
     */
    static final String PAGE = "https://sc.shop.example/app/index.php?i=3&c=entry&do=";
    /**
     * ShopServer answers a path such as /products/p1.jpg from files/products/p1.jpg and gives 404
     * for a file that is not there, which the missing.jpg case relies on.
     */
    static final String IMG = "https://sc.shop.example/products/";

    /**
     * JUnit makes a new instance for every test method, so each test gets its own activity,
     * carried through create, start and resume by setup().
     */
    PersonWebActivity screen = Robolectric.buildActivity(PersonWebActivity.class,
            new Intent().putExtra("url", PAGE + "app_faquan_sucai&m=bsht_tbk").putExtra("title", "素材圈")).setup().get();
    X5WebView wv = screen.findViewById(R.id.web_filechooser_fragment_quan);
    WebViewClient client = wv.getWebViewClient();

    /**
     * Throws ClassCastException unless the view's background is a plain ColorDrawable.
     */
    private int background(int id) {
        return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
    }

    /**
     * Where a saved image is expected: the ShopApp folder under external storage, then today's
     * date as yyyyMMdd with the file name appended with no separator.
     */
    private File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "ShopApp/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + name);
    }

    @Test
    public void pageShowsTitleAndSwitchesBetweenJingxuanAndSucai() {
        assertEquals("素材圈", ((TextView) screen.findViewById(R.id.titletv_quan)).getText().toString());
        assertEquals(PAGE + "app_faquan_sucai&m=bsht_tbk", loaded(wv));
        assertEquals(2, wv.getSettings().getMixedContentMode());
        int accent = screen.getColor(R.color.colorAccent), white = screen.getColor(R.color.white);
        // The pressed button takes the accent background and white text while the other turns
        // white; btn_quan_sucai loads app_faquan_sucai1 and btn_quan_jinxuan goes back to
        // app_faquan_sucai.
        screen.findViewById(R.id.btn_quan_sucai).performClick();
        assertEquals(PAGE + "app_faquan_sucai1&m=bsht_tbk", loaded(wv));
        assertEquals(accent, background(R.id.btn_quan_sucai));
        assertEquals(white, ((Button) screen.findViewById(R.id.btn_quan_sucai)).getCurrentTextColor());
        assertEquals(white, background(R.id.btn_quan_jinxuan));
        screen.findViewById(R.id.btn_quan_jinxuan).performClick();
        assertEquals(PAGE + "app_faquan_sucai&m=bsht_tbk", loaded(wv));
        assertEquals(accent, background(R.id.btn_quan_jinxuan));
        assertEquals(white, background(R.id.btn_quan_sucai));

        // A 17-character title is cut to its first 14 characters plus "...".
        wv.getWebChromeClient().onReceivedTitle(wv, "一个很长很长很长很长很长很长的标题");
        assertEquals("一个很长很长很长很长很长很长...", ((TextView) screen.findViewById(R.id.titletv_quan)).getText().toString());
        // Once a page finishes, the fragment loads a javascript: URL into the view, so the last
        // loaded URL changes.
        client.onPageFinished(wv, PAGE + "app_faquan_sucai&m=bsht_tbk");
        assertTrue(loaded(wv).startsWith("javascript:"));
        // The first back press only warns with a toast; a second one straight after is expected to
        // end the app, which Support.assertExits checks.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("双击退出应用", ShadowToast.getTextOfLatestToast());
        Support.assertExits(() -> screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void clickedImageOpensItsGroupAtItsIndex() {
        // The fragment registers its image interface under the name imagelistner on the view that
        // sys returns.
        QuanWebViewFragment.JavascriptInterface js = (QuanWebViewFragment.JavascriptInterface) shadowOf(sys(wv)).getJavascriptInterface("imagelistner");
        for (int load = 0; load < 2; load++) { // each finished load registers the page's images anew
            // Both passes register the same three images, so the list of two asserted below shows
            // that repeated registrations do not pile up.
            client.onPageFinished(wv, PAGE + "app_faquan_sucai&m=bsht_tbk");
            js.readImageUrl(IMG + "p1.jpg", "a");
            js.readImageUrl(IMG + "p3.jpg", "b");
            js.readImageUrl(IMG + "p2.jpg", "a");
        }
        // Opening p2 in group a sends only that group's images in reported order, p1 then p2, with
        // index 1 for p2; p3 in group b is left out.
        js.openImage(IMG + "p2.jpg", "a");
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), open.getComponent().getClassName());
        Bundle bundle = open.getBundleExtra("bundle");
        assertEquals(Arrays.asList(IMG + "p1.jpg", IMG + "p2.jpg"), bundle.getStringArrayList("list_image"));
        assertEquals(1, bundle.getInt("index"));

        // The PhotoViewActivity built from that same intent must show both pages and start on the
        // second.
        ViewPager pager = Robolectric.buildActivity(PhotoViewActivity.class, open).setup().get().findViewById(R.id.photo_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void longPressSavesTheImage() throws Exception {
        shop.ShopServer.start();
        String[][] cases = {{"p1.jpg", "保存成功"}, {"missing.jpg", "保存失败"}};
        for (String[] c : cases) {
            // Fakes a long press on an image: the hit test reports IMAGE_TYPE with the image URL.
            shadowOf(sys(wv)).setHitTestResult(ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.IMAGE_TYPE, IMG + c[0]));
            // Cleared so the await below cannot match the previous case's toast.
            ShadowToast.reset();
            shadowOf(sys(wv)).getOnLongClickListener().onLongClick(sys(wv));
            assertEquals("保存图片到本地", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Support.await(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        // A failed download must leave no file behind.
        assertTrue(saved("p1.jpg").length() > 0);
        assertFalse(saved("missing.jpg").exists());
    }

    @Test
    public void shopAppLinksOpenTheAppOrItsMarketPage() {
        String jd = "openapp.jdmobile://virtual?params=1";
        // With the JD app not installed, the link is not handled in place: the test expects false
        // and a market page for the app.
        assertFalse(client.shouldOverrideUrlLoading(wv, jd));
        assertEquals("market://details?id=com.jingdong.app.mall", shadowOf(screen).getNextStartedActivity().getDataString());
        for (String app : new String[]{"com.jingdong.app.mall", "com.taobao.taobao", "com.xunmeng.pinduoduo"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(screen.getPackageManager()).installPackage(info);
        }
        String[][] links = {{jd, jd},
                {"https://t.asczwa.com/taobao?backurl=https%3A%2F%2Fitem.taobao.com%2Fitem.htm%3Fid%3D7", "taobao://item.taobao.com/item.htm?id=7"},
                {"https://mobile.yangkeduo.com/duo_coupon_landing.html?goods_id=8", "pinduoduo://com.xunmeng.pinduoduo/duo_coupon_landing.html?goods_id=8"}};
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(wv, link[0]));
            // getNextStartedActivity takes intents off the queue, so each pass sees the one its
            // own link started.
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
    }

    @Test
    public void shareCopiesTheContentAndSharesItsImage() throws Exception {
        shop.ShopServer.start();
        assertTrue(client.shouldOverrideUrlLoading(wv, "js2native://share?content=%E5%A5%BD%E7%89%A9&img=products%2Fp1.png"));
        ClipboardManager clip = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("好物", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // ShareAction.open() shows its platform list as an AlertDialog, so the dialog appearing
        // means the share image lookup is done.
        Support.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The shared text is the content, a newline and the image URL; for products/p1.png the
        // server offers shares/p1.jpg, the .jpg share image with the same base name.
        assertEquals("好物\nhttps://sc.shop.example/shares/p1.jpg", Support.shared(screen));

        // Here the shared link is the image's own URL under the shop host, not one under shares/.
        client.shouldOverrideUrlLoading(wv, "js2native://share?content=%E5%A5%BD&img=products/p2.jpg");
        assertEquals("好\nhttps://sc.shop.example/products/p2.jpg", Support.shared(screen));
    }

    @Test
    public void saveLinkSavesItsPictures() throws Exception {
        shop.ShopServer.start();
        // Each picN is a path on the shop host, and the saved file takes its last segment as its
        // name, so products/p1.jpg becomes p1.jpg.
        assertTrue(client.shouldOverrideUrlLoading(wv, "js2native://save?pic1=products%2Fp1.jpg&pic2=products%2Fp2.jpg&pic3=products%2Fp3.jpg"));
        // all six saves end with a toast (the absent pic4 to pic6 fail), so none outlives the test
        Support.await(() -> ShadowToast.shownToastCount() == 6);
        assertTrue(saved("p1.jpg").length() > 0 && saved("p2.jpg").length() > 0 && saved("p3.jpg").length() > 0);
    }
}
