package com.dalteria.myreader.core;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * OkHttp cookie jar backed by the WebView CookieManager, so logins made in the app's WebViews
 * apply to pages fetched with OkHttp and the other way round.
 */
public class MyReaderCookie implements CookieJar {
    private static MyReaderCookie instance;

    private MyReaderCookie() {
    }

    public static synchronized MyReaderCookie getInstance() {
        if (instance == null) {
            instance = new MyReaderCookie();
        }
        return instance;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : cookies) {
            cookieManager.setCookie(url.toString(), cookie.toString());
        }
        cookieManager.flush();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        // The manager returns "name=value; name2=value2" for the url, or null.
        String cookieHeader = CookieManager.getInstance().getCookie(url.toString());
        if (cookieHeader == null) {
            return cookies;
        }
        for (String pair : cookieHeader.split(";")) {
            Cookie cookie = Cookie.parse(url, pair.trim());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }
}
