package com.dalteria.myreader.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

/**
 * App version, and small scripts run in a WebView's current page.
 */
public class AndroidUtils {

    /**
     * versionCode of the installed app; 0 when it cannot be read.
     */
    public static int getLocalVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * versionName of the installed app; "" when it cannot be read.
     */
    public static String getLocalVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hands the page's url and html to jsObjName.getSource(url, html), the object the caller
     * registered with addJavascriptInterface.
     */
    public static void webview_source(WebView webView, String jsObjName) {
        webView.loadUrl("javascript:window." + jsObjName + ".getSource(window.location.href,"
                + "'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
    }

    /** Scrolls to the end of the page, which makes lazy pages load more. */
    public static void webview_scrollToBottom(WebView webView) {
        webView.loadUrl("javascript:window.scrollTo(0,Math.max(document.body.scrollHeight,"
                + "document.documentElement.scrollHeight));");
    }

    public static void webview_scrollToTop(WebView webView) {
        webView.loadUrl("javascript:window.scrollTo(0,0);");
    }

    /** Clicks the element with the given id, when the page has one. */
    public static void webview_click(WebView webView, String elementId) {
        webView.loadUrl("javascript:(function(){var e=document.getElementById('" + elementId + "');"
                + "if(e){e.click();}})();");
    }

    /** Clicks the zhuanlan list's "more" button (a button or link whose text holds 更多). */
    public static void webview_zhualan_more(WebView webView) {
        webView.loadUrl("javascript:(function(){var x=document.querySelectorAll('button,a');"
                + "for(var i=0;i<x.length;i++){if(x[i].innerText&&x[i].innerText.indexOf('更多')>=0){"
                + "x[i].click();break;}}})();");
    }
}
