/*
 * Runs WeChat login as a chain of callbacks. The button sends an authorization request; WeChat's
 * answer arrives as an intent that handleIntent hands to onResp, whose code is traded for an
 * access token and openid, which fetch the profile, which login sends to the shop. The PHPSESSID
 * cookie caught in parseNetworkResponse is stored with the profile in the sqgw preferences before
 * the screen closes. A failed step ends the chain without a message: JSON errors are caught and
 * the requests have no error listener.
 */
package com.torrolix.and.wxapi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torrolix.and.Constants;
import com.torrolix.and.R;
import com.torrolix.and.activity.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen and WeChat's callback activity. The authorization code of WeChat's answer is
 * exchanged for the user's profile, which logs in at the shop; a login returns result 1000.
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * Order matters: login passes these values to getLoginUrl by position and stores each under
     * its own name.
     */
    private static final String[] PROFILE = {"openid", "unionid", "nickname", "headimgurl", "sex", "country", "province", "city"};

    private IWXAPI api;
    private RequestQueue queue;
    private SharedPreferences sPref;
    private String session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        // The same file that Support.prefs reads in the tests.
        sPref = getSharedPreferences("sqgw", MODE_PRIVATE);
        queue = Volley.newRequestQueue(getApplicationContext());
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, true);
        api.registerApp(Constants.APP_ID);
        findViewById(R.id.btn_wx_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendAuth.Req req = new SendAuth.Req();
                // This scope is the one the later sns/userinfo call needs.
                req.scope = "snsapi_userinfo";
                req.state = "login";
                api.sendReq(req);
            }
        });
        // Covers WeChat starting this activity with its answer; onNewIntent covers an instance
        // that is already running.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest answer.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful authorization answer goes on; cancelled or denied ones and other
        // response types end here.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            get(Constants.WX_API + "sns/oauth2/access_token?appid=" + Constants.APP_ID + "&secret=" + Constants.APP_SECRET
                    + "&code=" + ((SendAuth.Resp) resp).code + "&grant_type=authorization_code", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject token = new JSONObject(response);
                        get(Constants.WX_API + "sns/userinfo?access_token=" + token.getString("access_token")
                                + "&openid=" + token.getString("openid"), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    login(new JSONObject(response));
                                } catch (JSONException e) {
                                    // WeChat's error reply: no login
                                }
                            }
                        });
                    } catch (JSONException e) {
                        // WeChat's error reply: no login
                    }
                }
            });
        }
    }

    /** Logs the profile in at the shop; with the session it sets, the profile is stored and the login screen returns 1000. */
    private void login(final JSONObject user) throws JSONException {
        // A profile missing any of these fields makes getString throw, and onResp's catch turns
        // that into no login.
        final String[] values = new String[PROFILE.length];
        for (int i = 0; i < PROFILE.length; i++) {
            values[i] = user.getString(PROFILE[i]);
        }
        // The invite code goes out empty.
        String url = Constants.getLoginUrl(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], "");
        queue.add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // On a first reply without a PHPSESSID cookie, session is still null, so nothing
                // is saved and the screen stays open.
                if (session != null) {
                    // The whole Set-Cookie value, attributes included, is stored as rawCookies.
                    SharedPreferences.Editor ed = sPref.edit().putString("rawCookies", session);
                    for (int i = 0; i < PROFILE.length; i++) {
                        ed.putString(PROFILE[i], values[i]);
                    }
                    // commit writes before returning, so the caller finds the login stored when
                    // the result arrives.
                    ed.commit();
                    setResult(1000);
                    finish();
                }
            }
        }, null) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // keep the PHP session cookie, as MainActivity does
                for (Header header : response.allHeaders) {
                    // Only cookies starting with PHPSESSID count; if several do, the last one
                    // wins.
                    if (header.getName().equalsIgnoreCase("Set-Cookie") && header.getValue().startsWith("PHPSESSID")) {
                        session = header.getValue();
                    }
                }
                // Volley calls this on its network thread before onResponse is delivered on the
                // main thread, so session is already set when onResponse checks it.
                return super.parseNetworkResponse(response);
            }
        });
    }

    private void get(String url, Response.Listener<String> listener) {
        queue.add(new StringRequest(Request.Method.GET, url, listener, null));
    }
}
