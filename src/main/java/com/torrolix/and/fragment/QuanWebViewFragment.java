package com.torrolix.and.fragment;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.torrolix.and.R;
import com.torrolix.and.activity.PhotoViewActivity;
import com.torrolix.and.util.CommonUtil;
import com.torrolix.and.util.CookieStringRequest;
import com.torrolix.and.util.ImageUtil;
import com.torrolix.and.util.X5WebView;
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
import com.umeng.socialize.media.UMImage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QuanWebViewFragment extends BaseFragment {

    /**
     * Longest title shown unshortened; a 20-character page title is cut to its first 14 characters
     * plus "...", 17 characters in all.
     */
    private static final int MAX_LENGTH = 14;
    private ArrayList<String> listimg;
    /**
     * Image address and group pairs for the current page; onPageFinished clears it, readImageUrl
     * appends to it and openImage filters it by group.
     */
    private ArrayList<urlObj> urlList;
    private Button btn_sucai;
    /**
     * Preferences file whose "rawCookies" string is given to the WebView in setCookies and to the
     * share-image request.
     */
    private SharedPreferences sPref;
    private X5WebView mWebView;
    private ImageView mBack;
    private ImageView mForward;
    /**
     * Arrow opacity when there is no history in that direction; enable below is full opacity.
     */
    private final float disable = 0.2f;
    private final float enable = 1.0f;
    private ProgressBar mPageLoadingProgressBar;
    private TextView titletv;

    private Button btn_jingxuan;
    //实现双击退出程序
    boolean isExit = false;
    /**
     * Any message clears isExit; exit() posts message 0 with a 1000 ms delay to close the
     * double-press window.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };
    /**
     * Both defaults are overwritten in onViewCreated by the fragment arguments.
     */
    private String title = "素材圈";
    private String url = "https://sc.shop.example/app/index.php?i=3&c=entry&do=app_faquan_sucai&m=bsht_tbk";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_quan_webview, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment must be created with arguments holding "title" and "url"; getArguments() is
        // dereferenced with no null check.
        title = getArguments().getString("title");
        url = getArguments().getString("url");


        listimg = new ArrayList<>();
        urlList = new ArrayList<>();
        // Opened before init(), which reads the stored cookies from it.
        sPref = getActivity().getSharedPreferences("sqgw", Context.MODE_PRIVATE);
        mWebView = view.findViewById(R.id.web_filechooser_fragment_quan);
        mPageLoadingProgressBar = view.findViewById(R.id.progressBar_fragment_quan);

        //界面上面两个个按钮的设置颜色，以及点击事件
        btn_jingxuan = view.findViewById(R.id.btn_quan_jinxuan);
        // The first tab starts highlighted, matching the first listing page normally passed as the
        // start URL.
        btn_jingxuan.setBackgroundColor(getActivity().getResources().getColor(R.color.colorAccent));
        btn_jingxuan.setTextColor(getActivity().getResources().getColor(R.color.white));
        // Swaps the highlight colours onto this tab and loads the first listing page in the same
        // WebView, so it joins the back history.
        btn_jingxuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_jingxuan.setBackgroundColor(getActivity().getResources().getColor(R.color.colorAccent));
                btn_jingxuan.setTextColor(getActivity().getResources().getColor(R.color.white));
                btn_sucai.setTextColor(getActivity().getResources().getColor(R.color.black));
                btn_sucai.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                mWebView.loadUrl("https://sc.shop.example/app/index.php?i=3&c=entry&do=app_faquan_sucai&m=bsht_tbk");
            }
        });

        // Looked up after the first tab's listener is set; that listener runs only on a later
        // click, by which time this field is assigned.
        btn_sucai = view.findViewById(R.id.btn_quan_sucai);
        btn_sucai.setTextColor(getActivity().getResources().getColor(R.color.black));
        // Mirror of the first tab's listener; it loads the second listing page.
        btn_sucai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_jingxuan.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                btn_jingxuan.setTextColor(getActivity().getResources().getColor(R.color.black));
                btn_sucai.setTextColor(getActivity().getResources().getColor(R.color.white));
                btn_sucai.setBackgroundColor(getActivity().getResources().getColor(R.color.colorAccent));
                mWebView.loadUrl("https://sc.shop.example/app/index.php?i=3&c=entry&do=app_faquan_sucai1&m=bsht_tbk");
            }
        });
        // initBtnListener must come before init(), because onPageFinished calls
        // changeGoForwardButton, which uses mBack and mForward; init() must come before loadUrl so
        // cookies, settings and clients are in place for the first request.
        initBtnListener(view);
        initProgressBar(view);
        init(view);
        mWebView.loadUrl(url);
        Log.i("FRAGMENT_URL", "https://sc.shop.example/app/index.php?i=3&c=entry&do=app_faquan_sucai&m=bsht_tbk");
        //此处重写长按事件，实现保存到本地功能
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Captured as final so the dialog's button listener can read the image address
                // later, after the press has ended.
                final WebView.HitTestResult hitTestResult = mWebView.getHitTestResult();
                //如果是图片类型或者是带有图片链接的类型
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                        hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // 弹出保存图片的对话框
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("提示");
                    builder.setMessage("保存图片到本地");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //获取图片的路径
                            final String picUrl = hitTestResult.getExtra();
                            Log.i("picUrlpicUrl", picUrl);
                            // url2bitmap does network I/O, which Android forbids on the main
                            // thread, so it runs on a new thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    url2bitmap(picUrl);
                                }
                            }).start();

                        }
                    });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    // 显示
                    builder.create().show();
                    // Consumes the long press so the WebView shows no default menu of its own.
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * 将网络图片url转换成Bitmap并保存到相册
     *
     * @param url 图片地址
     */
    public void url2bitmap(String url) {
        Bitmap bitmap = null;
        try {
            // 生成连接
            URL picUrl = new URL(url);
            URLConnection urlConnection = picUrl.openConnection();
            HttpURLConnection httpConn = (HttpURLConnection) urlConnection;
            // The content length is only used as the buffer size; it is -1 when the server sends
            // no length.
            int length = httpConn.getContentLength();
            urlConnection.connect();
            // 将得到的数据转化为InputStream
            InputStream is = urlConnection.getInputStream();
            // 长度未知(分块传输)时为-1，用默认缓冲区
            BufferedInputStream bis = length > 0 ? new BufferedInputStream(is, length) : new BufferedInputStream(is);
            // 转换为Bitmap
            bitmap = BitmapFactory.decodeStream(bis);
            // 关闭数据流
            bis.close();
            is.close();
            if (bitmap != null) {
                save2Album(bitmap, url);
            }

        } catch (Exception e) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        }
    }


    /**
     * Writes the bitmap into a "ShopApp" folder at the root of external storage, named by the date
     * in yyyyMMdd followed by the last path segment of the URL. For ".../img/cat.png" the file is
     * "<yyyyMMdd>cat.png"; it is always JPEG at quality 100 whatever the extension, and the same
     * image saved twice on one day overwrites the first file.
     */
    private void save2Album(Bitmap finalBitmap, String url) {
        FileOutputStream fos = null;
        try {
            File file = new File(Environment.getExternalStorageDirectory(),
                    "ShopApp");
            if (!file.exists()) {
                file.mkdir();
            }

            // split drops trailing empty strings, so a URL ending in "/" such as "a/b/" still
            // yields "b"; a query string stays part of the name.
            String[] s = url.split("/");
            String picName = s[s.length - 1];
            String saveTime = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String path = saveTime + picName;
            File pathFile = new File(file, path);
            fos = new FileOutputStream(pathFile);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            // Only reached when compress, flush and close all succeed.
            onSaveSuccess(pathFile);//保存成功,刷新相册
        } catch (IOException e) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from the worker thread, so the broadcast and toast are posted to the UI thread; the
     * media-scanner broadcast makes the gallery list the new file.
     */
    private void onSaveSuccess(final File pathFile) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(pathFile)));
                Toast.makeText(getContext(), "保存成功", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //初始化底部按钮
    private void initBtnListener(View view) {
        mBack = view.findViewById(R.id.btnBackF_quan);
        mForward = view.findViewById(R.id.btnForwardF_quan);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBack.setAlpha(disable);
            mForward.setAlpha(disable);
        }
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("webviewbtn", v.toString());
                mWebView.goBack();
            }
        });
        mForward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("webviewbtn", v.toString());
                // Forward is only attempted when the WebView reports forward history.
                if (mWebView != null && mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        });
    }

    //更新后退前进按钮显示
    private void changeGoForwardButton(WebView view) {
        if (view.canGoBack()) {
            mBack.setAlpha(enable);
        } else {
            mBack.setAlpha(disable);
        }
        if (view.canGoForward()) {
            mForward.setAlpha(enable);
        } else {
            mForward.setAlpha(disable);
        }

        Log.i("mBack.setAlpha(disable)", String.valueOf(view.getUrl()));
        Log.i("mBack.setAlpha(disable)", "https://sc.shop.example/app/index.php?i=3&c=entry&do=app_index&m=bsht_tbk");
        // A null URL falls to the else branch and enables the back arrow.
        if (view.getUrl() != null &&
                (view.getUrl().equalsIgnoreCase("https://sc.shop.example/app/index.php?i=3&c=entry&do=app_index&m=bsht_tbk") ||
                        view.getUrl().equalsIgnoreCase("https://sc.shop.example/app/index.php?i=3&c=entry&do=app_fuli&m=bsht_tbk") ||
                        view.getUrl().equalsIgnoreCase("https://sc.shop.example/app/index.php?i=3&c=entry&do=app_pinpaiguan&m=bsht_tbk") ||
                        view.getUrl().equalsIgnoreCase("https://sc.shop.example/app/index.php?i=3&c=entry&do=app_wode&m=bsht_tbkdl")
                        || view.getUrl().equalsIgnoreCase("https://sc.shop.example/app/index.php?i=3&c=entry&do=app_faquan_sucai&m=bsht_tbk"))
                ) {
            Log.i("mBack.setAlpha(disable)", view.getUrl());
            mBack.setAlpha(disable);
        } else {
            mBack.setAlpha(enable);
        }

    }

    private void initProgressBar(View view) {
        // A maximum of 100 matches the 0 to 100 progress values passed to onProgressChanged.
        mPageLoadingProgressBar.setMax(100); // 最大值
        Drawable drawable = this.getResources().getDrawable(
                R.drawable.color_progressbar);
        mPageLoadingProgressBar.setProgressDrawable(drawable);
    }

    /**
     * Hands the saved cookie string, empty if none was stored, to the WebView cookie store for the
     * site's host. createInstance is called before CookieSyncManager.getInstance, which needs it;
     * older systems persist cookies with sync and Lollipop and later with flush, so the cookies
     * are stored before the first page request.
     */
    private void setCookies() {
        String cookies = sPref.getString("rawCookies", "");
        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie("sc.shop.example", cookies);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    /**
     * A javascript: URL runs the script in the current page without navigating. Only img elements
     * with id "showimg" are registered, and each one's name attribute is passed as its group,
     * which openImage later uses to pick the sibling images.
     */
    private void addImageClickListener() {
        // 每次页面加载完成都会重新登记，先清空上一次登记的图片
        urlList.clear();
        // 遍历id为showimg的img节点，登记图片地址并添加onclick函数，点击图片时调用本地java接口打开图片
        mWebView.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName('img'); " +
                "for(var i=0;i<objs.length;i++)  " +
                "{" +
                "  if(objs[i].id == 'showimg'){ " +
                "window.imagelistner.readImageUrl(objs[i].src,objs[i].name);  " +
                " objs[i].onclick=function() " +
                "  {  " +
                " window.imagelistner.openImage(this.src,this.name);  " +
                "  }  }" +
                "}" +
                "})()");
    }

    /**
     * Called once from onViewCreated; it depends on sPref and titletv's activity layout existing,
     * and it installs the WebViewClient, WebChromeClient and download listener.
     */
    private void init(View view) {
        setCookies();
        // The title view is looked up in the host activity's layout, not in this fragment's view,
        // so the activity must contain it.
        titletv = getActivity().findViewById(R.id.titletv_quan);
        titletv.setText(title);
        WebSettings webSetting = mWebView.getSettings();

        //设置WebView基本属性
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);
        //开启webview中缓存
        webSetting.setAppCacheEnabled(true);
        //开启DOM存储功能
        webSetting.setDomStorageEnabled(true);
        //开启JavaScript支持
        webSetting.setJavaScriptEnabled(true);
        webSetting.setGeolocationEnabled(true);
        // Long.MAX_VALUE leaves the app cache size without an app-side limit.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);

        //设置缓存路径
        webSetting.setAppCachePath(getActivity().getDir("appcache", Context.MODE_PRIVATE).getPath());
        webSetting.setDatabasePath(getActivity().getDir("databases", Context.MODE_PRIVATE).getPath());
        webSetting.setGeolocationDatabasePath(getActivity().getDir("geolocation", Context.MODE_PRIVATE)
                .getPath());
        //启动插件
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Mixed-content mode only exists from Lollipop onward, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // insecure scripts and frames are blocked
            webSetting.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //自定义UA
        webSetting.setUserAgentString(webSetting.getUserAgentString() + " shopapp/" + CommonUtil.getVersionCode(view.getContext().getApplicationContext()));

        //注册页面图片点击的js接口
        mWebView.addJavascriptInterface(new JavascriptInterface(getActivity()), "imagelistner");

        mWebView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
            }

            @Override
            public void doUpdateVisitedHistory(WebView webView, String s, boolean b) {
                super.doUpdateVisitedHistory(webView, s, b);
            }

            // Returning true means the app handled the link and the WebView does not load it;
            // false lets the WebView load it. For the three app links, when the target package is
            // missing, checkPackage opens the store page and returns false, so the WebView also
            // loads the link itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("shouldurlk", "request.getUrl().toString() is   url" + url);
                if (url.contains("openapp.jdmobile")) {
                    Log.i("shouldurljd", "request.getUrl().toString() is   url" + url);
                    if (checkPackage("com.jingdong.app.mall")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        startActivity(intent);
                        return true;
                    }
                } else if (url.contains("t.asczwa.com/taobao")) {
                    if (checkPackage("com.taobao.taobao")) {
                        String backurl = Uri.decode(CommonUtil.getUrlParam(url, "backurl")).replace("http:", "")
                                .replace("https:", "");
                        backurl = "taobao:" + backurl;
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(backurl);
                        intent.setData(content_url);
                        startActivity(intent);
                        return true;
                    }
                } else if (url.contains("mobile.yangkeduo.com/duo_coupon_landing")) {
                    if (checkPackage("com.xunmeng.pinduoduo")) {
                        String backUrl = Uri.decode(url).replace("http:", "").replace("https:", "")
                                .replace("mobile.yangkeduo.com", "com.xunmeng.pinduoduo");
                        backUrl = "pinduoduo:" + backUrl;
                        Log.i("shouldurlpin", backUrl);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(backUrl);
                        intent.setData(content_url);
                        startActivity(intent);
                        return true;
                    }
                } else if (url.trim().startsWith("js2native://share")) {
                    final String img = Uri.decode(CommonUtil.getUrlParam(url, "img"));
                    final String content = Uri.decode(CommonUtil.getUrlParam(url, "content"));
                    //获取剪贴板管理器：
                    ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
// 创建普通字符型ClipData
                    ClipData mClipData = ClipData.newPlainText("text", content);
// 将ClipData内容放到系统剪贴板里。
                    cm.setPrimaryClip(mClipData);
                    // The suffix test runs on the whole command URL, not on the img value, so the
                    // direct path is taken only when the link ends in .jpg or .jpeg, as with
                    // "...&img=a/b.jpg"; the img value is a site-relative path joined to the site
                    // root.
                    if (url.trim().endsWith(".jpg") || url.trim().endsWith(".jpeg") || url.trim().endsWith(".jpeg")) {
                        UMImage st = new UMImage(getActivity(), "https://sc.shop.example/" + img);
                        st.compressStyle = UMImage.CompressStyle.SCALE;    //大小压缩
                        st.setDescription(content);
                        Log.e("personerrrddd", url);

                        new ShareAction(getActivity()).withText(content).withMedia(st)
                                .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE).setCallback(shareListener).open();
                    } else {
                        // The image path is URL-encoded because it is sent as the url query
                        // parameter of the share-image request.
                        String urlimg = "https://sc.shop.example/app/index.php?i=3&c=entry&do=app_getshareimg&m=bsht_tbk&url=" + Uri.encode(img);
                        HashMap<String, String> map = new HashMap<>();
                        // Volley delivers both callbacks on the main thread, so toasts and the
                        // share panel can be shown directly.
                        CookieStringRequest request = new CookieStringRequest(Request.Method.GET, urlimg, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                Log.e("getImgUrl", s);
                                try {
                                    // A reply with no error_code or picurl key throws
                                    // JSONException and shows the network-error toast; an
                                    // error_code other than "0" shows nothing.
                                    JSONObject jsonObject = new JSONObject(s.trim());
                                    String error_code = jsonObject.getString("error_code");
                                    String picurl = jsonObject.getString("picurl");
                                    if (error_code.equals("0")) {
                                        UMImage st = new UMImage(getActivity(), picurl);
                                        st.compressStyle = UMImage.CompressStyle.SCALE;    //大小压缩
                                        new ShareAction(getActivity()).withText(content).withMedia(st)
                                                .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE).setCallback(shareListener).open();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
                                }

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
                            }
                        }, map);
                        // A new request queue is created for each share request.
                        RequestQueue requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
                        request.setTag("getImg");
                        // Sends the same saved cookie string the WebView uses, so the server sees
                        // the same session.
                        request.setCookie(sPref.getString("rawCookies", ""));
                        requestQueue.add(request);
                    }


                    return true;
                } else if (url.trim().startsWith("js2native://save")) {
                    // Save command: up to six parameters, pic1 to pic6, each a site-relative path
                    // that is joined to the site root and handed to ImageUtil.saveGalley.
                    String img1 = Uri.decode(CommonUtil.getUrlParam(url, "pic1"));
                    String img2 = Uri.decode(CommonUtil.getUrlParam(url, "pic2"));
                    String img3 = Uri.decode(CommonUtil.getUrlParam(url, "pic3"));
                    String img4 = Uri.decode(CommonUtil.getUrlParam(url, "pic4"));
                    String img5 = Uri.decode(CommonUtil.getUrlParam(url, "pic5"));
                    String img6 = Uri.decode(CommonUtil.getUrlParam(url, "pic6"));
                    Log.i("pic", img1);
                    ImageUtil.saveGalley(getActivity(), "https://sc.shop.example/" + img1);
                    ImageUtil.saveGalley(getActivity(), "https://sc.shop.example/" + img2);
                    ImageUtil.saveGalley(getActivity(), "https://sc.shop.example/" + img3);
                    ImageUtil.saveGalley(getActivity(), "https://sc.shop.example/" + img4);
                    ImageUtil.saveGalley(getActivity(), "https://sc.shop.example/" + img5);
                    ImageUtil.saveGalley(getActivity(), "https://sc.shop.example/" + img6);
                    return true;
                }
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only logs each resource request; returning the default response lets the WebView
                // fetch it normally.
                Log.e("should", "request.getUrl().toString() is " + request.getUrl().toString());
                return super.shouldInterceptRequest(view, request);
            }


            // Runs after every page load, including history navigation, so the image registry and
            // arrow states always follow the page being shown.
            @Override
            public void onPageFinished(WebView webView, String s) {
                // 页面加载完成后，注入图片点击的js函数
                addImageClickListener();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    changeGoForwardButton(webView);
                }


                super.onPageFinished(webView, s);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {


            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.d("title", "title: " + title);
                if (titletv == null) {
                    return;
                }
                if ("https://sc.shop.example/app/index.php?i=3&c=entry&do=app_index&m=bsht_tbk".equalsIgnoreCase(mWebView.getUrl())) {
                    titletv.setText("");
                } else {
                    if (title != null && title.length() > MAX_LENGTH) {
                        titletv.setText(title.subSequence(0, MAX_LENGTH) + "...");
                    } else {
                        titletv.setText(title);
                    }
                }

            }

            @Override
            public void onProgressChanged(WebView webView, int i) {
                mPageLoadingProgressBar.setProgress(i);
                if ((mPageLoadingProgressBar != null) && (i != 100)) {
                    mPageLoadingProgressBar.setVisibility(View.VISIBLE);
                } else if ((mPageLoadingProgressBar != null)) {
                    mPageLoadingProgressBar.setVisibility(View.GONE);
                }
            }
        });


        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                TbsLog.d("url", "url: " + downloadUrl);
                new AlertDialog.Builder(getActivity())
                        .setTitle("下载提示")
                        .setPositiveButton("yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Toast.makeText(getActivity(),
                                                "fake message: i'll download...",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                })
                        .setNegativeButton("no",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Toast.makeText(getActivity(),
                                                "fake message: refuse download...",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        Toast.makeText(getActivity(),
                                                "fake message: refuse download...",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }).show();
            }

        });

    }

    /**
     * Overrides the BaseFragment hook: the back key goes to exit() and returns false, and every
     * other key is passed on to the activity's onKeyDown.
     */
    @Override
    public boolean onKeyDown(KeyEvent ev) {
        if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }

        return getActivity().onKeyDown(ev.getKeyCode(), ev);
    }

    /**
     * First press: sets isExit, shows a hint, starts the one-second reset and steps back in the
     * page history if possible. A press before the reset, for example 500 ms after the first,
     * opens the home screen and ends the process with System.exit; a press 1000 ms or more later
     * counts as a first press again.
     */
    public void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getActivity().getApplicationContext(), "双击退出应用",
                    Toast.LENGTH_SHORT).show();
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

    public boolean checkPackage(String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            getActivity().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("taobaoP", e.getMessage());
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            return false;
        }
    }


    /**
     * Object exposed to page script as window.imagelistner; only methods with the
     * JavascriptInterface annotation can be called from script. The stored context is the activity
     * and is used to start the viewer.
     */
    class JavascriptInterface {
        private Context context;

        public JavascriptInterface(Context context) {
            this.context = context;
            Log.i("PHOTO", "----------------------------");
        }

        /**
         * 登记页面中的图片地址及其分组
         *
         * @param img 图片地址
         * @param id  图片分组
         */
        @android.webkit.JavascriptInterface
        public void readImageUrl(String img, String id) {
            Log.i("PHOTOrrrr", id + "--------------" + img);
            urlObj urlObj = new urlObj(img, id);
            urlList.add(urlObj);

        }

        @android.webkit.JavascriptInterface
        public void openImage(String img, String id) {
            Log.i("PHOTOqqq", id + "-----------1111-----------------" + img);
            ArrayList<String> imagelist = new ArrayList<>();
            for (urlObj urlObj1 : urlList) {
                if (urlObj1.id.equals(id)) {
                    imagelist.add(urlObj1.url);
                }
            }
            int p = 0;
            for (String s : imagelist) {
                Log.i("listimgids", img + p);
                if (s.equals(img)) {
                    p = imagelist.indexOf(img);
                    Log.i("listimgids", img + "   :" + p);
                }
            }
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("list_image", imagelist);
            bundle.putInt("index", p);
            intent.putExtra("bundle", bundle);
            intent.setClass(context, PhotoViewActivity.class);
            context.startActivity(intent);
        }

    }

    /**
     * One registered image: its address and the group name taken from the img element's name
     * attribute.
     */
    class urlObj {
        public String url;

        public String id;

        public urlObj(String imgurl, String id) {
            this.url = imgurl;
            this.id = id;
        }
    }


}
