/*
 * Shows the privacy policy, loaded as HTML from the app assets, in a WebView inside a top-aligned
 * window 20 px narrower than the screen. A red discard button appears three seconds after creation
 * and closes the activity. The WebView is set up before the content is loaded, and the window size
 * is applied last.
 */
package com.dalteria.myreader.ext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.AssetsUtils;

public class PrivacyPolicyActivity extends AppCompatActivity {
	protected WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("读乐乐用户隐私政策协议");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// With false, the preference defaults are applied only if they have never been set before.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		setContentView(R.layout.activity_privacy_policy);
		this.webview = (WebView) findViewById(R.id.webview);
		final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_discard);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// The discard button is coloured and made visible 3 s after creation; until then its
		// visibility is whatever the layout gives it.
		this.webview.postDelayed(new Runnable() {
			public void run() {
				fab.setBackgroundColor(ContextCompat.getColor(PrivacyPolicyActivity.this, R.color.red));
				fab.setVisibility(View.VISIBLE);
			}
		}, 3000);
		setupWebView();
		initWebView();
		
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        WindowManager.LayoutParams dialogParams = getWindow().getAttributes();
        // 10 px is removed on each side; these are raw pixels, not dp.
        dialogParams.width = screenSize.x - 10 * 2;
        dialogParams.gravity = Gravity.TOP;
        getWindow().setBackgroundDrawableResource(R.color.white);
        getWindow().setAttributes(dialogParams);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		this.webview.getSettings().setJavaScriptEnabled(true);
		this.webview.getSettings().setSupportZoom(true);
		this.webview.getSettings().setDisplayZoomControls(false);
		this.webview.getSettings().setUseWideViewPort(true);
		this.webview.getSettings().setLoadWithOverviewMode(true);
		this.webview.getSettings().setBuiltInZoomControls(true);
		this.webview.getSettings().setAllowFileAccess(true);
		this.webview.getSettings().setAllowFileAccessFromFileURLs(true);
		// setMediaPlaybackRequiresUserGesture needs API 17, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
		this.webview.getSettings().setDefaultTextEncodingName("UTF-8");
		this.webview.getSettings().setLoadsImagesAutomatically(true);
		this.webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webview.setVerticalScrollBarEnabled(true);
	}

	protected void initWebView() {
		String html = AssetsUtils.loadText(this, "privacy/PrivacyPolicy.html");
		// With a null base URL, relative references in the asset HTML do not resolve against the
		// assets folder.
		webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
	
	public void cancelButtonClick(View view) {
		// Ends the activity with a cancel result through MyReaderHelper.
		MyReaderHelper.cancelFinish(this, getIntent());
	}
	
	public void okButtonClick(View view) {
		
	}

}
