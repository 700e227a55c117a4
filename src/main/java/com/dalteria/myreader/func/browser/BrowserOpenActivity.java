/*
 * Browser activity that opens a URL shared as plain text. onCreateContent takes Intent.EXTRA_TEXT
 * and passes it to loadUrl, which pulls the first web address out of share boilerplate before
 * handing it to the WebView.
 */
package com.dalteria.myreader.func.browser;

import android.content.Intent;
import android.os.Bundle;

import com.dalteria.myreader.utils.PatternUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 浏览器：浏览网页活动
 */
public class BrowserOpenActivity extends BrowserActivity {
    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        // A blank or missing EXTRA_TEXT leaves the WebView without a load request.
        currentUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (mWebView != null && StringUtils.isNotBlank(currentUrl)) {
            loadUrl(currentUrl);
        }
    }


    // 从分享文本中提取网址
    protected void loadUrl(String url) {
        if (url.contains("http://www.zhihu.com/question") && url.contains("分享自知乎网")) {
            int pos = Math.max(url.indexOf("https://"), url.indexOf("http://"));
            if (pos != -1) {
                int end = url.indexOf(" ", pos);
                url = end == -1 ? url.substring(pos) : url.substring(pos, end);
            }
        } else if (url.contains("(来自Share微博客户端)")) {
            // Share微博客户端
            int pos = Math.max(url.indexOf("https://"), url.indexOf("http://"));
            if (pos != -1) {
                int end = url.indexOf(" ", pos);
                url = end == -1 ? url.substring(pos) : url.substring(pos, end);
            }
        } else if (url.contains("(分享自@读乐乐App)")) {
            // 读乐乐App
            int pos = Math.max(url.indexOf("https://"), url.indexOf("http://"));
            if (pos != -1) {
                int end = url.indexOf(" ", pos);
                url = end == -1 ? url.substring(pos) : url.substring(pos, end);
            }
        } else if (!PatternUtils.isStartWithHttp(url)) {
            // 不以http开头时提取其中的网址
            int pos = Math.max(url.indexOf("https://"), url.indexOf("http://"));

            if (pos != -1) {
                int end = url.indexOf(" ", pos);
                url = end == -1 ? url.substring(pos) : url.substring(pos, end);
            }
        } else if (!PatternUtils.matchesUrl(url)) {
            // 网址后带有其他文本
            String[] tmpUrls = url.split(" ");
            int pos = Math.max(tmpUrls[0].indexOf("https://"), tmpUrls[0].indexOf("http://"));
            if (tmpUrls.length > 1 && pos != -1) {
                url = tmpUrls[0].substring(pos);
            }
        }
        // 补全协议头
        if (!PatternUtils.isStartWithHttp(url)) {
            url = "http://" + url;
        }
        mWebView.loadUrl(url);
    }
}
