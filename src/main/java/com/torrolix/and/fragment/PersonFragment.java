/*
 * Builds the user's profile screen: a header of native views (nickname, avatar, balance, earnings,
 * UID) above an embedded X5 web view that shows the account page. onViewCreated wires the header
 * buttons, then calls init(), which pushes the stored login cookies into the web view's cookie
 * store and configures it, then calls getPersonInfo(), which fetches the balance figures
 * asynchronously with Volley, and finally loads the account page. All these steps share the "sqgw"
 * SharedPreferences file, which holds the cookie string, nickname, avatar URL and shop id. Logout
 * runs as confirm dialog, then server request, then a handler that clears local login state and
 * opens the login activity.
 */
package com.torrolix.and.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.torrolix.and.R;
import com.torrolix.and.activity.PersonWebActivity;
import com.torrolix.and.util.CommonUtil;
import com.torrolix.and.util.CookieStringRequest;
import com.torrolix.and.util.X5WebView;
import com.torrolix.and.view.UrlImageView;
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
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fragment for the signed-in user's profile; every link the page or the header buttons open is
 * pushed to PersonWebActivity instead of being followed here.
 */
public class PersonFragment extends BaseFragment {

    private ImageButton btnLogout;
    private X5WebView mWebView;

    private SharedPreferences sPref;

    private String openid = "", unionid = "";

    private UrlImageView urlHeader;
    private TextView tvname;
    private Button btnMod;
    /**
     * Shop id appended to the btnMod link; it stays empty until getPersonInfo gets a successful
     * response, so a tap before then sends an empty shopid parameter.
     */
    private String shopid = "";
    private TextView tv_uid;
    private TextView tv_yue;
    private TextView tv_shouyi;
    private TextView tv_shouyi_t;
    private TextView tv_chakan;
    private LinearLayout tv_xiangqing;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_person, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Same preferences file the login flow and getPersonInfo write to; the nickname falls back
        // to the "not logged in" text when none is stored.
        sPref = getActivity().getSharedPreferences("sqgw", Context.MODE_PRIVATE);
        tvname = view.findViewById(R.id.tv_name);
        tvname.setText(sPref.getString("nickname","未登陆"));
        tv_uid = view.findViewById(R.id.tv_uid);
        btnMod = view.findViewById(R.id.tv_sid);
        tv_chakan = view.findViewById(R.id.tv_chakan);
        tv_shouyi = view.findViewById(R.id.tv_shouyi);
        tv_shouyi_t = view.findViewById(R.id.tv_shouyi_t);
        tv_yue = view.findViewById(R.id.tv_yue);
        tv_xiangqing = view.findViewById(R.id.tv_xiangqing);
        // Every header button below opens PersonWebActivity with a fixed page address passed in
        // the "url" extra.
        btnMod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PersonWebActivity.class);
                // Reads the shopid field at tap time, not at wiring time, so it picks up the value
                // set later by getPersonInfo.
                intent.putExtra("url", "https://sc.shop-app.example/app/index.php?i=3&c=entry&do=uc_add&m=bsht_tbk&shopid=" + shopid);
                startActivity(intent);
            }
        });
        tv_xiangqing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PersonWebActivity.class);
                intent.putExtra("url", "https://sc.shop-app.example/app/index.php?i=3&c=entry&op=add&type=1&do=uc_shop_ti&m=bsht_tbkdl");
                startActivity(intent);
            }
        });
        tv_shouyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PersonWebActivity.class);
                intent.putExtra("url", "https://sc.shop-app.example/app/index.php?i=3&c=mc&a=bond&do=credits&credittype=credit2&type=record&period=1");
                startActivity(intent);
            }
        });
        tv_shouyi_t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PersonWebActivity.class);
                intent.putExtra("url", "https://sc.shop-app.example/app/index.php?i=3&c=mc&a=bond&do=credits&credittype=credit2&type=record&period=1");
                startActivity(intent);
            }
        });
        tv_chakan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PersonWebActivity.class);
                intent.putExtra("url", "https://sc.shop-app.example/app/index.php?i=3&c=entry&do=walletaccount&m=bsht_tbk");
                startActivity(intent);
            }
        });
        btnLogout = view.findViewById(R.id.btnLogout_person);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoutDialog();
            }
        });
        urlHeader = view.findViewById(R.id.iv_person_head_img_icon);
        // An empty string is passed when no avatar URL is stored.
        urlHeader.setImageURL(sPref.getString("headimgurl", ""));
        // init() must run before loadUrl below, because it assigns mWebView and installs the
        // cookies that the page request needs.
        init();
        // Asynchronous: the header figures fill in whenever the response arrives, independent of
        // the web page load.
        getPersonInfo();

        mWebView.loadUrl("https://sc.shop-app.example/app/index.php?i=3&c=entry&do=app_wode&m=bsht_tbkdl");
    }

    /**
     * Sets up the embedded web view: cookies first, then settings, then the navigation, title and
     * download callbacks.
     */
    private void init() {
        setCookies();
        // Looked up in the activity's view hierarchy rather than in the fragment's inflated view.
        mWebView = getActivity().findViewById(R.id.web_person_fragment);

        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        mWebSettings.setSupportZoom(true);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setSupportMultipleWindows(false);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setGeolocationEnabled(true);
        // Long.MAX_VALUE leaves the app cache without a practical size cap; the cache, database
        // and geolocation stores live in app-private directories that getDir creates if absent.
        mWebSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        mWebSettings.setAppCachePath(getActivity().getDir("appcache", Context.MODE_PRIVATE).getPath());
        mWebSettings.setDatabasePath(getActivity().getDir("databases", Context.MODE_PRIVATE).getPath());
        mWebSettings.setGeolocationDatabasePath(getActivity().getDir("geolocation", Context.MODE_PRIVATE).getPath());
        mWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // insecure scripts and frames are blocked
            mWebSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Appends a token with the app's version code, so the server can recognise the app; e.g.
        // version code 12 gives "<default UA> shopapp/12".
        String ua = mWebSettings.getUserAgentString();
        mWebSettings.setUserAgentString(ua + " shopapp/" + CommonUtil.getVersionCode(getActivity().getApplicationContext()));

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);

            }

            @Override
            public void doUpdateVisitedHistory(WebView webView, String s, boolean b) {
                super.doUpdateVisitedHistory(webView, s, b);
            }

            // Always returns true, so the embedded view never navigates away from the account page
            // itself. A URL containing "js2native" opens the share sheet; any other URL opens in a
            // new PersonWebActivity.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("personer", url);
                Log.e("personer", "https://sc.shop-app.example/app/index.php?i=3&c=entry&do=app_wode&m=bsht_tbkdl");
                if (url.contains("js2native")) {
                    Log.e("personer1", url);
                    // The invite code is taken from the URL's "icode" query parameter and placed
                    // twice in the share text; e.g. "...js2native?icode=AB12" yields a download
                    // link ending "i=AB12" and the code "AB12".
                    String icode=  CommonUtil.getUrlParam(url,"icode");
                    String msg = "免费下载【优品商城】APP，领大额隐藏内部优惠券，每天省钱还能享高额自购、分享返佣。 免费下载链接：http://dl.shop-app.example/d.php?i="+icode+"   官方邀请码："+icode;
                    Log.e("personerrrddds", url);
                    // Offers four share targets; the outcome goes to shareListener.
                    new ShareAction(getActivity()).withText(msg)
                            .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE).setCallback(shareListener).open();
                } else {
                    Intent intent = new Intent(getActivity(), PersonWebActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }

                return true;
            }

            // Logs each resource request the page makes; returning the super result leaves loading
            // unchanged.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                Log.e("person", "request.getUrl().toString() is " + webResourceRequest.getUrl().toString());

                return super.shouldInterceptRequest(webView, webResourceRequest);


            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
            }

        });

        // Progress updates are ignored and the page title is only logged.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                TbsLog.d("person", "title: " + title);
            }

        });

        // Asks the user before any download; "yes", "no" and dismissing the dialog each only show
        // a toast.
        mWebView.setDownloadListener(new DownloadListener() {

            @Override

            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                TbsLog.d("person", "url: " + url);
                new AlertDialog.Builder(getActivity())
                        .setTitle("下载提示")
                        .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getActivity(), "fake message: i'll download...", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("no", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getActivity(), "fake message: refuse download...", Toast.LENGTH_SHORT).show();
                            }

                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {

                                Toast.makeText(getActivity(), "fake message: refuse download...", Toast.LENGTH_SHORT).show();

                            }

                        }).show();
            }

        });
    }

    /**
     * Copies the stored cookie string into the X5 cookie manager for the site's host so the web
     * view sends the login session with its requests.
     */
    private void setCookies() {
        // Empty when no login has stored cookies, in which case the page loads without a session.
        String rawCookies = sPref.getString("rawCookies", "");
        Log.i("TAG_cookie", "cookie length: " + rawCookies.length());
        // CookieSyncManager must be created before its getInstance() is called in the pre-Lollipop
        // branch below.
        CookieSyncManager.createInstance(getActivity());
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        cm.setCookie("sc.shop-app.example", rawCookies);


//***********************设置完cookieManger后，必须调用sync 方法即将设置的cookie同步到CookieSyncManager中
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Back triggers the double-press exit and returns false; every other key is forwarded to the
     * hosting activity.
     */
    @Override
    public boolean onKeyDown(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //重写返回键的方法
                exit();

            return false;
        }
        return getActivity().onKeyDown(event.getKeyCode(), event);
    }

    /**
     * True during the one-second window after the first Back press; mHandler resets it.
     */
    boolean isExit = false;
    /**
     * Created with no looper argument, so it runs on the thread that builds the fragment; any
     * message resets isExit.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    /**
     * Double-Back exit: first press shows a toast and opens a 1000 ms window; a second press
     * inside it exits. E.g. presses at 0 s and 0.6 s exit; presses at 0 s and 1.2 s only show the
     * toast again, since the flag was reset at 1.0 s.
     */
    public void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getActivity().getApplicationContext(), "双击退出应用", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            // Brings the home screen forward before killing the process, so the user lands on the
            // launcher rather than on a blank task.
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            System.exit(0);
        }

    }

    /**
     * Local half of logout, run after the server responds: clears every web view cookie, drops the
     * stored session keys and starts the login activity.
     */
    Handler mHandlerLogout = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CookieSyncManager.createInstance(getActivity());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            // Only openid, unionid and rawCookies are removed; nickname, headimgurl and shopid
            // stay in the preferences file.
            SharedPreferences.Editor editor = sPref.edit();
            editor.remove("openid");
            editor.remove("unionid");
            editor.remove("rawCookies");
            // commit() writes synchronously, so the keys are gone before the login activity starts
            // and reads the file.
            editor.commit();
            Intent intent = new Intent(getActivity(), WXEntryActivity.class);
            // Request code 20001 marks this launch when its result comes back to onActivityResult.
            startActivityForResult(intent, 20001);
        }
    };

    /**
     * Fetches the user's balance figures with the stored cookie string and fills the header from
     * the JSON response.
     */
    private void getPersonInfo() {
        // Empty map handed to CookieStringRequest; nothing is added to it.
        final HashMap<String, String> map = new HashMap<String, String>();

        String url_server = "https://sc.shop-app.example/app/index.php?i=3&c=entry&do=app_api_wode&m=bsht_tbk";

        // Outcomes: error_code 0 fills the balance, earnings and UID views and stores shopid. Any
        // other error_code changes nothing. Malformed JSON, missing fields and transport errors
        // show the network-error toast.
        CookieStringRequest request = new CookieStringRequest(Request.Method.GET, url_server,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("getPersonInfo", response);
                        try {
                            JSONObject object = new JSONObject(response.trim());
                            int errorcode = object.getInt("error_code");
                            if (errorcode == 0) {
                                JSONObject data = object.getJSONObject("data");
                                JSONObject user = data.getJSONObject("user");
                                String credit2 = user.getString("credit2");
                                String total_credit2 = user.getString("total_credit2");
                                String uid = user.getString("uid");
                                String shopid_t = user.getString("shopid");
                                // Shop id is saved to preferences and to the field before the
                                // views update, so the btnMod link uses it from then on.
                                SharedPreferences.Editor editor = sPref.edit();
                                editor.putString("shopid", shopid_t);
                                editor.commit();
                                tv_yue.setText(credit2);
                                // The earnings view shows the lifetime total, total_credit2, while
                                // the balance view shows credit2.
                                tv_shouyi.setText(total_credit2);
                                // E.g. a uid of "1024" is shown as "UID:1024".
                                tv_uid.setText("UID:" + uid);
                                shopid = shopid_t;
                                Log.i("getPersonInfo", credit2 + "-----" + total_credit2);
                            }
                        } catch (Exception e) {
                            Log.e("getPersonInfo", e.getMessage());
                            Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                }, map);
        // A new request queue is built on every call, using the application context.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
        // The session is passed as an explicit cookie string, because Volley does not share the
        // web view's cookie store.
        request.setCookie(sPref.getString("rawCookies", ""));
        request.setTag("getPersonInfo");
        requestQueue.add(request);

    }

    /**
     * Server half of logout; on a parseable reply it hands off to mHandlerLogout, and on any
     * failure it shows the network-error toast and leaves the local session intact.
     */
    private void logout() {

        String url_server = "https://sc.shop-app.example/app/index.php?i=3&c=entry&do=app_logout&m=bsht_tbkdl";

        // A plain StringRequest with no cookie attached, unlike getPersonInfo.
        StringRequest request = new StringRequest(Request.Method.GET, url_server,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.i("getPersonInfo", response);
                            JSONObject object = new JSONObject(response.trim());
                            // a missing error_code falls through to the error toast; otherwise the local logout always runs
                            object.getString("error_code");
                            // Runs the local logout on mHandlerLogout's thread; the message code
                            // is not read by that handler.
                            mHandlerLogout.sendEmptyMessage(1);
                        } catch (Exception e) {
                            Log.e("getPersonInfo", e.getMessage());
                            Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();

                    }
                });
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());

        // The tag only matters for cancelling requests on the same queue, and each call here
        // builds its own queue.
        request.setTag("getPersonInfo");
        requestQueue.add(request);
    }

    /**
     * Confirmation dialog before logout; only the positive button calls logout(), and the negative
     * button just closes the dialog.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_action_close);
        builder.setTitle("");
        builder.setMessage("是否注销");
        builder.setPositiveButton("注销", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
        builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
}
