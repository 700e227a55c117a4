/*
 * A WebView that configures itself on construction: JavaScript and DOM storage on, wide viewport
 * fitted to the screen, zoom without built-in controls, file access, an app cache in the web cache
 * folder, and no scrollbars.
 */
package com.dalteria.myreader.ext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalteria.myreader.core.DirectoryHelper;

public class HooliganWebView extends WebView {

	public HooliganWebView(Context context) {
		super(context);
		initialize();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initialize() {
		WebSettings webSettings = this.getSettings();
		if (webSettings != null) {
			webSettings.setJavaScriptEnabled(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(false);
			webSettings.setAllowFileAccess(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setAppCachePath(DirectoryHelper.getCacheWebViewFolder());
			webSettings.setAppCacheEnabled(true);
			// Cached resources are served when present, even if expired; only otherwise is the
			// network used.
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}
	
}
