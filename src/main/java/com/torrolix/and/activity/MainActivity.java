/*
 * Runs a tabbed shop site inside an X5WebView. onCreate wires the bottom navigation, arrow buttons
 * and progress bar, configures the view in init, installs the saved session cookie and loads the
 * home page. Tabs other than home read openid and unionid from the "sqgw" preferences; if either
 * is empty they start WXEntryActivity with a per-tab request code, and onActivityResult loads that
 * tab's page when result code 1000 comes back. getCookie calls the login URL and stores any
 * PHPSESSID Set-Cookie value, which setCookies replays into the cookie store on resume and after
 * each returned activity.
 */
package com.torrolix.and.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.torrolix.and.Constants;
import com.torrolix.and.R;
import com.torrolix.and.util.CommonUtil;
import com.torrolix.and.util.X5WebView;
import com.torrolix.and.wxapi.WXEntryActivity;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.smtt.utils.TbsLog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private static final String TAG = "X5Webview";
    /**
     * Limit on the title bar text, in characters, applied by onReceivedTitle.
     */
    private static final int MAX_LENGTH = 14;

    private X5WebView mWebView;
    private ProgressBar mPageLoadingProgressBar;
    private Button btn_filter;
    private ImageButton mBack;
    private ImageButton mForward;
    /**
     * Alpha values for the arrow buttons; only the look changes, the click listeners stay attached
     * either way.
     */
    private final float disable = 0.2F;
    private final float enable = 1.0F;
    private TextView titletv;
    private BottomNavigationView navigation;
    private Context context;
    /**
     * Set by every tab selection and reset by doUpdateVisitedHistory after one clear. loadUrl is
     * asynchronous, so the clearHistory right after it in the tab listener can run before the new
     * page is recorded; the deferred clear runs once that page is in history, leaving the tab's
     * page as the starting entry.
     */
    private boolean needClearHistory = false;
    private SharedPreferences sPref;
    /**
     * Cached copies of the stored ids; every check re-reads them from sPref first, so a value
     * saved by another activity is picked up.
     */
    private String openid = "";
    private String unionid = "";

    /**
     * Maps each tab to a page. Home always loads directly. Brand, quan and welfare load their page
     * only when both ids are stored, otherwise they start WXEntryActivity with request codes 5000,
     * 4000 and 3000. Person opens PersonWebActivity (request 9000) when both ids exist, else
     * WXEntryActivity (2000). Returning true shows the item as selected; an unknown id returns
     * false and leaves the selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    // The arrows are dimmed at once because the tab begins a fresh history;
                    // onPageFinished recomputes them for the new page.
                    needClearHistory = true;
                    mBack.setAlpha(disable);
                    mForward.setAlpha(disable);
                    mWebView.loadUrl("https://mall.example/app/index.php?i=3&c=entry&do=app_index&m=bsht_tbk");
                    mWebView.clearHistory();
                    return true;
                case R.id.navigation_brand:
                    needClearHistory = true;
                    mBack.setAlpha(disable);
                    mForward.setAlpha(disable);
                    openid = sPref.getString("openid", "");
                    unionid = sPref.getString("unionid", "");
                    // With either id empty the page is not loaded here; onActivityResult loads it
                    // when request 5000 returns result 1000.
                    if (openid.equals("") || unionid.equals("")) {
                        Intent intent = new Intent(MainActivity.this, WXEntryActivity.class);
                        startActivityForResult(intent, 5000);
                    } else {
                        mWebView.loadUrl("https://mall.example/app/index.php?i=3&c=entry&do=app_pinpaiguan&m=bsht_tbk");
                        mWebView.clearHistory();
                    }
                    return true;
                case R.id.navigation_quan:
                    needClearHistory = true;
                    mBack.setAlpha(disable);
                    mForward.setAlpha(disable);
                    openid = sPref.getString("openid", "");
                    unionid = sPref.getString("unionid", "");
                    if (openid.equals("") || unionid.equals("")) {
                        Intent intent = new Intent(MainActivity.this, WXEntryActivity.class);
                        startActivityForResult(intent, 4000);
                    } else {
                        mWebView.loadUrl("https://mall.example/app/index.php?i=3&c=entry&do=app_faquan_sucai&m=bsht_tbk");
                        mWebView.clearHistory();
                    }
                    return true;
                case R.id.navigation_welfare:
                    needClearHistory = true;
                    // Unlike the other tabs, welfare also wipes saved form data and the cache,
                    // including disk files because of the true argument, before deciding what to
                    // load.
                    mWebView.clearFormData();//清除自动完成填充的表单数据
                    mWebView.clearCache(true);
                    mWebView.clearHistory();
                    mBack.setAlpha(disable);
                    mForward.setAlpha(disable);
                    openid = sPref.getString("openid", "");
                    unionid = sPref.getString("unionid", "");
                    if (openid.equals("") || unionid.equals("")) {
                        Intent intent = new Intent(MainActivity.this, WXEntryActivity.class);
                        startActivityForResult(intent, 3000);
                    } else {
                        mWebView.loadUrl("https://mall.example/app/index.php?i=3&c=entry&do=app_fuli&m=bsht_tbk");
                        mWebView.clearHistory();
                    }
                    return true;
                case R.id.navigation_person:
                    needClearHistory = true;
                    mBack.setAlpha(disable);
                    mForward.setAlpha(disable);
                    openid = sPref.getString("openid", "");
                    unionid = sPref.getString("unionid", "");
                    Log.i("TAG_myurl openid uid", "load......................." + openid + unionid);
                    if (openid.equals("") || unionid.equals("")) {
                        Intent intent = new Intent(MainActivity.this, WXEntryActivity.class);
                        startActivityForResult(intent, 2000);
                    } else {
                        // With both ids present the person tab opens in its own activity instead
                        // of the shared web view; onActivityResult has no branch for request 9000,
                        // so only setCookies runs when it returns.
                        Intent intent = new Intent(MainActivity.this, PersonWebActivity.class);
                        startActivityForResult(intent, 9000);
                    }

                    return true;
            }
            return false;
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is added, so this has to stay ahead of
        // setContentView below or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        context = getApplicationContext();
        setContentView(R.layout.activity_main);

        // The private "sqgw" file is the one store shared by the tab listener, setCookies,
        // getCookie and onActivityResult for the ids, profile fields and raw cookie.
        sPref = getSharedPreferences("sqgw", MODE_PRIVATE);
        openid = sPref.getString("openid", "");
        unionid = sPref.getString("unionid", "");

        navigation = findViewById(R.id.navigation);

        // A null tint list keeps the menu icons in their own colors instead of tinting them by
        // selection state.
        navigation.setItemIconTintList(null);

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        btn_filter = findViewById(R.id.web_fiter_btn);

        titletv = findViewById(R.id.titletv);
        titletv.setText("首页");

        // The arrows and progress bar are found before init attaches the web view clients, because
        // those clients' callbacks use them as soon as a page loads.
        initBtnListener();

        initProgressBar();

        init();

        // The saved cookie is put in the store before the first loadUrl so the home page request
        // already carries the last session.
        setCookies();


        mWebView.loadUrl("https://mall.example/app/index.php?i=3&c=entry&do=app_index&m=bsht_tbk");

        openid = sPref.getString("openid", "");
        unionid = sPref.getString("unionid", "");
        // With both ids stored, getCookie refreshes the session in the background; the home page
        // above is already loading with the previously saved cookie.
        if(openid.equals("") || unionid.equals("")){

        }else{
            getCookie(sPref.getString("openid", ""), sPref.getString("unionid", ""),
                    sPref.getString("nickname", ""),  sPref.getString("headimgurl", ""),
                    sPref.getString("sex", ""), sPref.getString("country", ""),
                    sPref.getString("province", ""), sPref.getString("city", ""));
        }

        // Runtime permission requests only apply from API 23; request code 123 identifies this
        // batch in the result callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // 申请的权限配置
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.READ_LOGS,
                            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SET_DEBUG_APP,
                            Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_APN_SETTINGS},
                    123);
        }

    }

    /**
     * Copies the saved Set-Cookie string into the X5 cookie store for both the site root and the
     * profile page URL, then persists it: CookieSyncManager.sync below Lollipop,
     * CookieManager.flush from Lollipop on. Runs from onCreate (twice, once via init), onResume
     * and onActivityResult, so the store follows whatever getCookie last saved.
     */
    private void setCookies() {
        String rawCookie = sPref.getString("rawCookies","");
        Log.i("TAG_cookie", "rawCookies present: " + !rawCookie.isEmpty());
        // createInstance must run before CookieSyncManager.getInstance is used, both in the
        // pre-Lollipop branch here and in getCookie's.
        CookieSyncManager.createInstance(MainActivity.this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie("https://mall.example/app/index.php?i=3&c=entry&do=app_wode&m=bsht_tbkdl",rawCookie);
        cookieManager.setCookie("https://mall.example",rawCookie);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }


    /**
     * Configures the web view's settings and attaches three handlers: a WebViewClient for history
     * clearing, share links and arrow state, a WebChromeClient for the title, filter button and
     * progress bar, and a DownloadListener.
     */
    @SuppressLint({"ObsoleteSdkInt", "NewApi", "JavascriptInterface"})
    private void init() {

        // The cookie manager is a process-wide singleton, so it can be filled before the view is
        // looked up.
        setCookies();

        mWebView = findViewById(R.id.web_filechooser);

        WebSettings webSetting = mWebView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        // With multiple windows off, links that target a new window open in this same view.
        webSetting.setSupportMultipleWindows(false);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setGeolocationEnabled(true);
        // Long.MAX_VALUE puts no limit on the app cache size from this setting.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        // getDir creates each directory under the app's private storage if it is missing, so
        // cache, database and geolocation data stay inside the app.
        webSetting.setAppCachePath(this.getDir("appcache", MODE_PRIVATE).getPath());
        webSetting.setDatabasePath(this.getDir("databases", MODE_PRIVATE).getPath());
        webSetting.setGeolocationDatabasePath(this.getDir("geolocation", MODE_PRIVATE).getPath());
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Appends the app's version code to the default user agent; a version code of 12 gives
        // "<default UA> torrolix/12".
        String ua = webSetting.getUserAgentString()+ " torrolix/"+ CommonUtil.getVersionCode(this.getApplicationContext());
        webSetting.setUserAgentString(ua);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
            }

            // Fires after a navigation is recorded. Right after a tab switch the history is
            // cleared once here and the flag reset, so later navigations on that tab build history
            // normally.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (needClearHistory) {
                    needClearHistory = false;
                    mWebView.clearHistory();
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("shouldurl", "request.getUrl().toString() is   url" + url);

                if (url.contains("js2native://share?")) {
                    String fcode = CommonUtil.getUrlParam(url, "icode");
                    String text = "免费下载【书签购物】APP，领大额隐藏内部优惠券，每天省钱还能享高额自购、分享返佣。 免费下载链接：http://download.example/d.php?i="+fcode+"   官方邀请码："+fcode;

                    new ShareAction(MainActivity.this).withText(text)
                            .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE)
                            .setCallback(shareListener).open();
                } else {
                    return false;
                }
                return true;
            }

                // Logs each resource URL and returns the default response, so every request still
                // loads normally.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                    Log.e("should", "request.getUrl().toString() is " + request.getUrl().toString());

                    return super.shouldInterceptRequest(webView, request);
                }

                // Arrow alpha is recomputed after each page finishes; below JELLY_BEAN the arrows
                // keep whatever alpha they had.
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        changeGoForwardButton(view);
                    }

                    super.onPageFinished(view, url);
                }
            }
        );

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String s) {

                TbsLog.d(TAG, "title: " + s);

                // Titles can arrive before or after the view setup, so a missing title view simply
                // ignores them.
                if (titletv == null)
                    return;

                // The home page shows no title. Elsewhere a title longer than MAX_LENGTH is cut: a
                // 20-character title shows its first 14 characters followed by "...". A null title
                // is passed through unchanged.
                if ("https://mall.example/app/index.php?i=3&c=entry&do=app_index&m=bsht_tbk".equalsIgnoreCase(mWebView.getUrl())) {
                    titletv.setText("");
                } else {
                    if (s != null && s.length() > MAX_LENGTH) {
                        titletv.setText(s.subSequence(0, MAX_LENGTH) + "...");
                    } else {
                        titletv.setText(s);
                    }
                }
                String url = mWebView.getUrl();
                // Shown only on product-detail pages whose URL contains one of the listed
                // fragments; the match uses the current URL, not the title's page, and ignores
                // where in the URL the fragment appears.
                if (url != null && (url.contains("detail.m.tmall.com/item.htm")
                        ||
                        url.contains("/traveldetail.fliggy.com/item.htm")
                        ||
                        url.contains("item.taobao.com/item.htm")
                        ||
                        url.contains("detail.tmall.hk/hk/item.htm")
                        ||
                        url.contains("h5.m.taobao.com/trip/travel-detail/")
                        ||
                        url.contains("ju.taobao.com/m/jusp/alone/detailwap/mtp.htm")
                        ||
                        url.contains("h5.m.taobao.com/awp/core/detail.htm"))) {
                    // Each title callback on a matching page installs a fresh listener that
                    // captures this title, replacing the one before, so the button always uses the
                    // latest title.
                    btn_filter.setVisibility(View.VISIBLE);
                    btn_filter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Builds the search keyword from the page title as it was when this
                            // listener was set. The shop suffixes are stripped, then the text is
                            // Base64-encoded twice. DEFAULT mode adds a trailing newline, so "abc"
                            // becomes "YWJj\n" and then "WVdKago=\n", which is URL-encoded into
                            // the query as "WVdKago%3D%0A".
                            String val = Base64.encodeToString(s.replace(" - 天猫Tmall.com", "")
                                    .replace("-tmall.hk天猫国际", "")
                                    .replace("-淘宝网", "")
                                    .replace("- 飞猪", "")
                                    .getBytes(), Base64.DEFAULT);
                            val = Base64.encodeToString(val.getBytes(),Base64.DEFAULT);
                            mWebView.loadUrl("https://mall.example/app/index.php?i=3&c=entry&do=app_find_yongjin&m=bsht_tbk&keyword=" + Uri.encode(val));
                        }
                    });
                } else {
                    // INVISIBLE rather than GONE keeps the button's space in the layout, so the
                    // title bar does not shift between pages.
                    btn_filter.setVisibility(View.INVISIBLE);
                }
            }

            // Progress runs 0 to 100 to match the bar's max; the bar is shown for any value below
            // 100 and removed from the layout at exactly 100.
            @Override
            public void onProgressChanged(WebView webView, int i) {
                mPageLoadingProgressBar.setProgress(i);
                if (mPageLoadingProgressBar != null && i != 100) {
                    mPageLoadingProgressBar.setVisibility(View.VISIBLE);
                } else if (mPageLoadingProgressBar != null) {
                    mPageLoadingProgressBar.setVisibility(View.GONE);
                }
            }

        });

        mWebView.setDownloadListener(new
                                             DownloadListener() {
                                                 @Override
                                                 public void onDownloadStart(String url, String s1, String s2, String s3, long l) {
                                                     TbsLog.d(TAG, "url: " + url);
                                                     new AlertDialog.Builder(MainActivity.this)
                                                             .setTitle("下载提示")
                                                             .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                                                                 public void onClick(DialogInterface dialog, int i) {
                                                                     Toast.makeText(MainActivity.this,
                                                                             "fake message: i'll download...", Toast.LENGTH_SHORT).show();

                                                                 }
                                                             })
                                                             .setNegativeButton("no", new DialogInterface.OnClickListener() {
                                                                 public void onClick(DialogInterface dialog, int i) {
                                                                     Toast.makeText(MainActivity.this,
                                                                             "fake message: refuse download...", Toast.LENGTH_SHORT).show();
                                                                 }
                                                             })
                                                             .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                 public void onCancel(DialogInterface dialog) {
                                                                     Toast.makeText(MainActivity.this,
                                                                             "fake message: refuse download...", Toast.LENGTH_SHORT).show();
                                                                 }
                                                             }).show();

                                                 }
                                             });

    }

    /**
     * Looks up the arrow buttons and attaches their click handlers. Both start dimmed because the
     * web view has no history yet.
     */
    private void initBtnListener() {

        mBack = findViewById(R.id.btnBack1);

        mForward = findViewById(R.id.btnForward1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBack.setAlpha(disable);
            mForward.setAlpha(disable);
        }

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.goBack();
            }
        });

        // Forward returns early when the view is absent or has no forward entry, so a click on the
        // dimmed arrow does nothing.
        mForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView == null || !mWebView.canGoForward()) {
                    return;
                }
                mWebView.goForward();

            }
        });

    }

    /**
     * Sets each arrow's alpha from canGoBack and canGoForward, then overrides the back arrow by
     * URL: on any of the five tab start pages it is dimmed even with history, on any other page it
     * is enabled, so the final back alpha depends only on the URL. The comparison ignores case but
     * needs an exact match, so a start page with extra query parameters counts as an ordinary
     * page.
     */
    private void changeGoForwardButton(WebView view) {

        if (view.canGoBack())
            mBack.setAlpha(enable);
        else
            mBack.setAlpha(disable);

        if (view.canGoForward())
            mForward.setAlpha(enable);
        else
            mForward.setAlpha(disable);

        Log.i("mBack.setAlpha(disable)", String.valueOf(view.getUrl()));
        Log.i("mBack.setAlpha(disable)", "https://mall.example/app/index.php?i=3&c=entry&do=app_index&m=bsht_tbk");
        // the tab start pages have no back navigation
        if (view.getUrl() != null && (view.getUrl().equalsIgnoreCase("https://mall.example/app/index.php?i=3&c=entry&do=app_index&m=bsht_tbk") ||
                view.getUrl().equalsIgnoreCase("https://mall.example/app/index.php?i=3&c=entry&do=app_fuli&m=bsht_tbk") ||
                view.getUrl().equalsIgnoreCase("https://mall.example/app/index.php?i=3&c=entry&do=app_pinpaiguan&m=bsht_tbk") ||
                view.getUrl().equalsIgnoreCase("https://mall.example/app/index.php?i=3&c=entry&do=app_wode&m=bsht_tbkdl") ||
                view.getUrl().equalsIgnoreCase("https://mall.example/app/index.php?i=3&c=entry&do=app_faquan_sucai&m=bsht_tbk"))) {
            Log.i("mBack.setAlpha(disable)", view.getUrl());
            mBack.setAlpha(disable);
        } else {
            mBack.setAlpha(enable);
        }
    }


    /**
     * The max of 100 matches the 0 to 100 range that onProgressChanged receives.
     */
    private void initProgressBar() {
        mPageLoadingProgressBar = findViewById(R.id.progressBar1);
        mPageLoadingProgressBar.setMax(100);
        mPageLoadingProgressBar.setProgressDrawable(this.getResources().getDrawable(R.drawable.color_progressbar));

    }

    /**
     * Reinstalls the saved cookie each time the activity comes back to the foreground, so a value
     * written to preferences meanwhile reaches the web view store.
     */
    @Override
    public void onResume() {
        super.onResume();
        //友盟
        MobclickAgent.onResume(this);
        setCookies();

    }

    /**
     * Pairs with the MobclickAgent.onResume call so the analytics session closes when the activity
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        //友盟
        MobclickAgent.onPause(this);

    }

    /**
     * Back presses go to exit instead of super.onKeyDown; all other keys keep the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            exit();

            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True during the one-second window after a first back press; the handler below resets it.
     */
    boolean isExit = false;
    /**
     * Built during construction on the main thread, so its messages run there; any message it
     * receives resets isExit.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    /**
     * First press: sets isExit, shows a toast, schedules the reset 1000 ms later and steps the web
     * view back one page if it can. A second press while isExit holds opens the home screen and
     * ends the process. Example: presses at 0 ms and 600 ms quit; presses at 0 ms and 1500 ms are
     * both treated as first presses, each going back a page.
     */
    public void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "双击退出应用", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 1000);
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            System.exit(0);
        }
    }


    /**
     * Cookies are reinstalled first on every return so a value saved while the other activity ran
     * applies before any page loads. Only result code 1000 with requests 2000 to 5000 selects a
     * tab and loads its page; other combinations, including 9000 from PersonWebActivity, only
     * refresh cookies.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultcode, Intent data) {
        super.onActivityResult(requestCode, resultcode, data);
        Log.i("requestCode", "requestCode:" + requestCode + "resultcode:" + resultcode);
        setCookies();
        if (resultcode == 1000 && requestCode == 2000) {
            // setSelectedItemId behaves like tapping the item, so the tab listener's branch for
            // this tab, including setting needClearHistory, runs before the loadUrl below.
            navigation.setSelectedItemId(R.id.navigation_person);
            mWebView.clearFormData();
            mWebView.loadUrl("https://mall.example/app/index.php?i=3&c=entry&do=app_wode&m=bsht_tbkdl");
        }

        if (resultcode == 1000 && requestCode == 3000) {
            navigation.setSelectedItemId(R.id.navigation_welfare);
            mWebView.loadUrl("https://mall.example/app/index.php?i=3&c=entry&do=app_fuli&m=bsht_tbk");
        }

        if (resultcode == 1000 && requestCode == 4000) {
            navigation.setSelectedItemId(R.id.navigation_quan);
            mWebView.loadUrl("https://mall.example/app/index.php?i=3&c=entry&do=app_faquan_sucai&m=bsht_tbk");
        }

        if (resultcode == 1000 && requestCode == 5000) {
            navigation.setSelectedItemId(R.id.navigation_brand);
            mWebView.loadUrl("https://mall.example/app/index.php?i=3&c=entry&do=app_pinpaiguan&m=bsht_tbk");
        }
    }


    /**
     * Sends a GET to the URL Constants.getLoginUrl builds from the stored ids and profile fields,
     * with an empty last argument, on a new Volley queue. The cookie handling lives in
     * parseNetworkResponse, which Volley runs on its network thread before delivering onResponse
     * on the main thread.
     */
    private void getCookie(String openid,String unionid,String nickname,String headimgurl,String sex,String country,String province,String city) {
        String url = Constants.getLoginUrl(openid,unionid,nickname,headimgurl,sex,country,province,city,"");
        Log.i("loginUrl",url);
        StringRequest stringGetRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("TAG_getCookie", response);
                try {
                    // The body is trimmed before parsing; a non-JSON body or a missing error_code
                    // or message key throws JSONException, which is caught and ignored.
                    JSONObject object = new JSONObject(response.trim());
                    String error_code = object.getString("error_code");
                    String message = object.getString("message");
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String responseString = new String(response.data, "UTF-8");
                    Log.e("TAG_getCookie", "header count: " + response.allHeaders.size());
                    // keep the PHP session cookie for the web view
                    for(int i=0;i<response.allHeaders.size();i++){
                        Header header = response.allHeaders.get(i);
                        if(header.getName().equalsIgnoreCase("Set-Cookie")){
                            if(header.getValue().startsWith("PHPSESSID")){
                                SharedPreferences.Editor ed = sPref.edit();
                                ed.putString("rawCookies",header.getValue());
                                // commit writes synchronously, which is acceptable here because
                                // this code runs on Volley's network thread rather than the main
                                // thread; the value is on disk before the cookie store is updated.
                                ed.commit();
                                // The same value goes straight into the cookie store for both URLs
                                // that setCookies uses, so the web view gets the new session
                                // without waiting for the next setCookies call.
                                CookieManager cookieManager = CookieManager.getInstance();
                                cookieManager.setAcceptCookie(true);
                                cookieManager.setCookie("https://mall.example/app/index.php?i=3&c=entry&do=app_wode&m=bsht_tbkdl",header.getValue());
                                cookieManager.setCookie("https://mall.example",header.getValue());
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    CookieSyncManager.getInstance().sync();
                                } else {
                                    CookieManager.getInstance().flush();
                                }
                            }                        }
                    }
                    // The body is always decoded as UTF-8 whatever charset the response declares,
                    // and caching follows the response headers.
                    return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // The tag marks this request so it can be cancelled by tag through the queue it was added
        // to.
        stringGetRequest.setTag("getCookie");
        queue.add(stringGetRequest);
    }

}
