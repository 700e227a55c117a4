/*
 * Loads the intent's data URI through the inherited text-cleaning loadUrl. Because
 * super.onCreateContent first loads any EXTRA_TEXT, an intent carrying both triggers two loads,
 * and the data URI is loaded last.
 */
package com.dalteria.myreader.func.browser;

import android.os.Bundle;

import org.apache.commons.lang3.StringUtils;

/**
 * 浏览器：浏览网页活动
 */
public class BrowserViewActivity extends BrowserOpenActivity {
    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        currentUrl = getIntent().getDataString();
        if (mWebView != null && StringUtils.isNotBlank(currentUrl)) {
            loadUrl(currentUrl);
        }
    }
}
