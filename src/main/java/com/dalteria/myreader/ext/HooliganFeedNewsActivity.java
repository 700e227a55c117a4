/*
 * Loads a feed page in a WebView, pulls its HTML back through a JavaScript bridge, parses it into
 * Mr_FeedFav rows, stores them and then closes. refreshAdapter decides whether a fetch is needed
 * by looking for stored rows for this page. this_onPageFinished starts source capture only when
 * the login check passes, and this_GetSource hands the captured markup to parseSource, which
 * stores the rows. Results and login problems are reported to FeedNewsService through intents.
 * When the login has expired, the activity prompts once, opens a browser on the page, cancels the
 * background work and closes itself 15 s later.
 */
package com.dalteria.myreader.ext;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.func.feed.FeedFavsHelper;
import com.dalteria.myreader.services.FeedNewsService;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HooliganFeedNewsActivity extends HooliganBrowserActivity {

	/**
	 * Set on the first login failure so the prompt, notifications and delayed close in
	 * this_onProgressChanged run only once, even though progress callbacks repeat.
	 */
	private boolean mLoginPrompted = false;

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		super.onCreateContent(savedInstanceState);
		// HTML already supplied by the base class is parsed directly and, once items are stored,
		// the activity closes without loading the page.
		if(StringUtils.isNotBlank(mHtml)){
			if(parseSource(mUrl, mHtml)){
				ToastUtils.show(getApplicationContext(), "新鲜事订阅成功!");
				finish();
			}
		}
	}
	@Override
	protected boolean refreshAdapter(String tableName, String keyword) {
			// Matches rows for this page and host with type 0 and INITED state. A keyword adds a
			// title LIKE filter with the keyword wrapped in wildcards, so "abc" becomes "%abc%".
			StringBuffer w = new StringBuffer(format("({0} = ? and {1} = ? and {2} = ? and {3} = ?)", "url", "type", "hosturl", "state"));
			String[] selectionArgs = new String[]{mUrl,String.valueOf(0),mHostUrl,String.valueOf(EnumState.INITED.state)};
			
			if(keyword != null && keyword.trim().length() > 0){
				w.append(format(" and {0} like ?", "title"));
				selectionArgs = JavaUtils.append(selectionArgs,format("%{0}%", keyword));
			}
			String order = format("{0} {1}", "updatetime","DESC");
			List<Map<String, String>> data = this.getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, w, selectionArgs,order);
			// With no stored rows the page is loaded and capture is tried after getTimeout(true)/2
			// = 18000 ms, plus the 1000 ms delay inside webViewGetSource. When rows already exist,
			// the activity closes without loading anything.
			if(data == null || data.size() == 0){
				webView.loadUrl(mUrl);
				webView.postDelayed(new Runnable(){
					
					@Override
					public void run() {
						webViewGetSource(webView, mUrl, 1000);
					}
				}, this.getTimeout(true)/2);
			}else
				finish();
			return true;
	}
	@Override
	public void this_onProgressChanged(String url,int progress) {
		Log.d(TAG, String.format("已打开%s%%,(%s)%s", progress,mAuthor,mUrl));
		if ("about:blank".equals(url))
			return;
		if(!mLoginPrompted && !EnumWebHost.isLogined(url)){
			mLoginPrompted = true;
			ToastUtils.showLong(getApplicationContext(), "登录失效，请重新登录！");
			Log.d(TAG, "登录状态异常,请手动登录:"+mUrl);
			
			// 通知用户手动登录
			obtainService("登录状态异常，请手动登录","notifySaveStarted", -1);
			obtainService("登录状态异常，请手动登录","updateText", -1);
			MyReaderHelper.openBrowserActivity(getBaseContext(), mUrl);
			
			// 取消后台静默操作
			Intent submit = new Intent(this, FeedNewsService.class);
			submit.putExtra("USER_CANCELLED", "true");
			this.startService(submit);
			
			webView.postDelayed(new Runnable(){
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			}, 15000);
		}
	}
	@Override
	public void this_onPageFinished(WebView view, String url) {
		if ("about:blank".equals(url))
			return;
		// Both the reported URL and the WebView's current URL must pass the login check before
		// capture is scheduled. Otherwise the service is started with NEED_LOGIN and the page URL.
		if (EnumWebHost.isLogined(url) && EnumWebHost.isLogined(view.getUrl())) {
			webViewGetSource(webView, mUrl,this.getDelayedGetSource()+DelayTimes);
		} else {
			ToastUtils.showLong(getApplicationContext(), "登录失效，请重新登录！");
			// 如果提取不到登录后的新闻页，尝试拉起登录窗口
			Intent service = new Intent(this, FeedNewsService.class);
			service.putExtra("NEED_LOGIN", true);
			service.putExtra("URL", url);// 传递登录页面
			this.startService(service);
		}
		
	}
	@Override
	public void webViewGetSource(final WebView webView, final String url,long delayed){
		webView.postDelayed(new Runnable(){
			@Override
			public void run() {
				// Sends the page URL and the html element's markup to injectedObject.getSource.
				// The markup is re-wrapped in html tags because innerHTML leaves out the element
				// itself.
				webView.loadUrl("javascript:window.injectedObject.getSource(window.location.href,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
			}
		}, delayed);
	}
	
	@Override
	public void this_GetSource(String url, String source) {
		// Only a successful parse reports FEEDNEWS_FINISHED and closes. On a false result the
		// activity stays open, and an empty parse has already scheduled another capture.
		if (parseSource(url, source)) {
			// 通知显示已订阅

			Intent submit = new Intent(this, FeedNewsService.class);
			submit.putExtra("FEEDNEWS_FINISHED", String.valueOf(true));
			submit.putExtra("URL", url);
			this.startService(submit);
			finish();
		}
	}
	
	/**
	 * Returns false when parsing yields null or no items, and an empty result retries capture
	 * after 1 s on the UI thread. For each item, a map of url, hosturl, href and type is built and
	 * passed to dbReplace together with the item.
	 */
	public boolean parseSource(String url, String source) {
		
		List<Mr_FeedFav> data = FeedFavsHelper.parseSource(mUrl, url, source);
		if(data == null)
			return false;
		if(data.size() == 0){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webViewGetSource(webView, mUrl, 1000);
				}
			});
			return false;
		}
		for(Mr_FeedFav e:data){
			Map<String, String> w = new HashMap<String, String>();
			w.put("url", e.getUrl());
			w.put("hosturl", e.getHostUrl());
			w.put("href", e.getHref());
			w.put("type", String.valueOf(e.getType()));
			getDatabase().dbReplace(e, w);
		}
		return true;
	}
	/**
	 * Uses mUrl and mAuthor as the URL and title.
	 */
	public void obtainService(String label, String l, int data) {
		obtainService(label, l,data, mUrl,mAuthor);
	}
	public void obtainService(String label,String l, int data,String url,String title) {
		// Each notification carries the sender's class name, the text, the type string and the
		// data, along with fixed QUEUE_SIZE 1 and TIMEOUT_SECOND 35.
		Intent notifyService = new Intent(this, FeedNewsService.class);
		notifyService.putExtra("EXTRA_SOURCE", getClass().getName());
		notifyService.putExtra("EXTRA_TEXT", label);
		notifyService.putExtra("EXTRA_DATA", data);
		notifyService.putExtra("EXTRA_TYPE", l);
		notifyService.putExtra("QUEUE_SIZE", 1);
		notifyService.putExtra("TIMEOUT_SECOND", 35);
		notifyService.putExtra("URL", url);
		notifyService.putExtra("title", title);
		getBaseContext().startService(notifyService);
	}
	@Override
	public long getTimeout(boolean isNotifySave){
		// Returns 36000 ms when notifying a save and 60000 ms otherwise; refreshAdapter halves the
		// first value.
		return isNotifySave ? 36000L : 60000L;
	}
}
