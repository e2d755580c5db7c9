/*
 * Adds a form map and one cookie string to a Volley string request; Volley reads getParams for the
 * body and getHeaders for the headers when it sends, so setCookie must be called before the
 * request goes out.
 */
package com.torrolix.and.util;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/** A StringRequest that sends its form values and the stored session cookie. */
public class CookieStringRequest extends StringRequest {

    private final Map<String, String> params;
    /**
     * Until setCookie runs, the Cookie header is empty.
     */
    private String cookie = "";

    public CookieStringRequest(int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener, Map<String, String> params) {
        super(method, url, listener, errorListener);
        this.params = params;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        return headers;
    }
}
