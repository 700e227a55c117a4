/*
 * Loads a page in the inherited browser, waits until it finishes loading or a timeout expires,
 * then captures its HTML and either hands it back to the service that started the activity or
 * passes the raw source to the offline service. taskUrlList holds the URLs still pending. A page
 * finish, or a delayed timeout task that first removes the URL from that list, calls
 * webPageSaveAs, and this_GetSource handles the captured HTML. after_GetSource then drops the
 * current URL and either loads the next pending one with a fresh timeout or finishes the activity.
 * For some hosts, scripts click the page's expand buttons and the capture waits longer.
 */
package com.dalteria.myreader.ext;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.dalteria.myreader.api.html.HtmlMaker;
import com.dalteria.myreader.api.html.WebViewHelper;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.app.LogHandler;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.WifiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HooliganHtmlSaverActivity extends HooliganBrowserActivity {
	/**
	 * Single worker with an unbounded queue, so any tasks handed to it run one at a time, in
	 * order.
	 */
	ThreadPoolExecutor executor;
	/**
	 * URL taken from the "url" extra; after_GetSource removes it from taskUrlList and then
	 * replaces it with the next pending URL.
	 */
	private String srcUrl;
	private String startServiceName;
	/**
	 * Milliseconds before a pending page is saved in whatever state it has reached; 55000 when the
	 * extra is absent.
	 */
	private int serviceTimeout;
	/**
	 * Returned with the HTML in the broadcast and appended to the temp file name in saveHtmlFile.
	 */
	private String serviceToken;
	/**
	 * Pending URLs. Timeout tasks check contains() and remove the entry before saving, so of
	 * several tasks for one URL only the first one saves.
	 */
	private List<String> taskUrlList = new CopyOnWriteArrayList<String>();
	/**
	 * Timeout tasks that are still allowed to fire; this_GetSource clears it in service mode,
	 * which turns the stopTask created in onCreateContent into a no-op.
	 */
	private List<Runnable> runnableList = new ArrayList<Runnable>();
	/**
	 * Weibo article URLs that have finished loading once.
	 */
	private List<String> weiboArticleUrls = new ArrayList<String>();

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		super.onCreateContent(savedInstanceState);
		executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,  
	            new LinkedBlockingDeque<Runnable>());  
		PreferenceManager.getDefaultSharedPreferences(this);
		// A fresh launch reads the intent extras, and a recreated activity reads the same keys
		// from saved state, both with the 55000 ms default.
		if (savedInstanceState == null) {
			this.startServiceName = getIntent().getStringExtra("EXTRA_START_SERVICE");
			this.serviceTimeout = getIntent().getIntExtra("EXTRA_SERVICE_TIMEOUT", 55000);
			this.serviceToken = getIntent().getStringExtra("EXTRA_SERVICE_TOKEN");
			this.srcUrl = getIntent().getStringExtra("url");
		} else {
			this.startServiceName = savedInstanceState.getString("EXTRA_START_SERVICE");
			this.serviceTimeout = savedInstanceState.getInt("EXTRA_SERVICE_TIMEOUT", 55000);
			this.serviceToken = savedInstanceState.getString("EXTRA_SERVICE_TOKEN");
			this.srcUrl = savedInstanceState.getString("url");
		}
		// mUrl comes from the base class and is registered here as the first pending URL.
		taskUrlList.add(this.mUrl);
			// Save whatever has loaded once the timeout expires
			final Runnable stopTask = new Runnable() {
				public void run() {
					// Fires only while still registered, while the webview still shows mUrl and
					// while mUrl is still pending; removing it before saving means later timeout
					// tasks for it do nothing.
					if (runnableList.contains(this)) {
						if (mUrl != null && mUrl.equals(webView.getUrl()) && taskUrlList.contains(HooliganHtmlSaverActivity.this.mUrl)) {
							taskUrlList.remove(HooliganHtmlSaverActivity.this.mUrl);
							webView.stopLoading();
							webPageSaveAs();
						}
					}
				}
			};
			this.runnableList.add(stopTask);
			// The timeout is counted from creation, not from when the page starts loading.
			this.webView.postDelayed(stopTask, serviceTimeout);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			String url = intent.getStringExtra("url");
			// A URL that is already pending is ignored, so a repeated request neither reloads nor
			// adds more timeouts.
			if (taskUrlList.contains(url)) {
				return;
			}
			this.srcUrl = intent.getStringExtra("url");
			this.startServiceName = intent.getStringExtra("EXTRA_START_SERVICE");
			this.serviceTimeout = intent.getIntExtra("EXTRA_SERVICE_TIMEOUT", 55000);
			this.serviceToken = intent.getStringExtra("EXTRA_SERVICE_TOKEN");
			taskUrlList.add(this.mUrl);
			// The new page is loaded only when the webview is idle (no URL) or has finished
			// (progress 100); otherwise the current load continues.
			if (StringUtils.isEmpty(webView.getUrl()) || webView.getProgress() == 100) {
				webView.loadUrl(mUrl);
			}
			// mUrl stays pending throughout the loop, so every pass posts a task. With 55000 ms
			// there are 11 passes (55000, 50000 … 5000), all posting with the full 55000 ms delay,
			// and only the first to run saves. A timeout of 0 or less posts none.
			for (int timeout = serviceTimeout; timeout > 0; timeout -= 5000) {
				if (taskUrlList.contains(mUrl)) {
					this.webView.postDelayed(new Runnable() {
						public void run() {
							if (taskUrlList.contains(mUrl)) {
								taskUrlList.remove(mUrl);
								webView.stopLoading();
								webPageSaveAs();
							}
						}
					}, serviceTimeout);
				}else {
					break;
				}
			}
		} catch (Exception e) {
			// Failures are reported to the crash handler instead of leaving the activity.
			CrashHandler.getInstance().handleException(e);
		}
	}

	@Override
	protected boolean refreshAdapter(String title, String desc) {
		// Reports success whatever the superclass does.
		super.refreshAdapter(title, desc);
		return true;
	}

	@Override
	public void this_onPageFinished(WebView view, String url) {
		// Runs for every finished page, before any host-specific handling.
		WebViewHelper.optimizationRead(view, url);
		// This pattern clicks only the first "jump" element (the loop breaks), then one second
		// later the first "expand" element, and returns without saving; the save is left to a
		// later page finish or to the timeout.
		if (PatternUtils.isStartWithBaiduKnowpageReact(url)) {
			StringBuffer jsBuffer = new StringBuffer();
			jsBuffer.append("var x = document.getElementsByClassName(\"jump\");")
					.append("for(var i = 0; i < x.length; i++) {")
					.append("  var evt = document.createEvent('Event');")
					.append("  evt.initEvent('click',true,true);")
					.append("  x[i].dispatchEvent(evt);")
					.append("  break;")
					.append("};");
			webView.loadUrl("javascript:" + jsBuffer.toString());
			jsBuffer = new StringBuffer();
			jsBuffer.append("var y = document.getElementsByClassName(\"expand\");")
					.append("for(var i = 0; i < y.length; i++) {")
					.append("  var evt = document.createEvent('Event');")
					.append("  evt.initEvent('click',true,true);")
					.append("  y[i].dispatchEvent(evt);")
					.append("  break;")
					.append("};");
			final String expandJs = "javascript:" + jsBuffer.toString();
			webView.postDelayed(new Runnable() {
				public void run() {
					webView.loadUrl(expandJs);
				}
			}, 1000);
			return;
		}
		if(PatternUtils.isStartWithBaiduKnowpageReply(url)){
			// When the reply page is not the original task URL, the task row keyed by mUrl is
			// marked DELETED with empty HTML before the new page is saved.
			if(!url.equals(mUrl)){
				Mr_TaskList task = new Mr_TaskList();
				task.setState(EnumState.DELETED);
				task.setTitle(mCurrentTile);
				task.setHtmlSrc("");
				Map<String, String> keys = new HashMap<String, String>();
				keys.put("url", mUrl);
				getDatabase().dbUpdate(task, keys);
			}
			webPageSaveAs();
			return;
		}
		// The first finish of a Weibo article URL only records it in weiboArticleUrls. The second
		// finish of the same URL goes on to save.
		if (PatternUtils.isStartWithWeiboArticle(url) && !weiboArticleUrls.contains(url)) {
			weiboArticleUrls.add(url);
			return;
		}
		// Fixed pauses after the injected clicks give them time to take effect before capture.
		// wallstreetcn gets a 5 s pause with no script; Zhihu waits out the clicks optimizationRead
		// posted over 4.5 s.
		int saveDelay = 0;
		if (PatternUtils.isStartWithZhihu(url)) {
			saveDelay += 4500;
		}
		if (PatternUtils.isStartWithBaijiahao(url)) {
			StringBuffer jsBuffer = new StringBuffer();
			// Unlike the first branch, these scripts click every matching element, not just the
			// first.
			jsBuffer.append("var x = document.getElementsByClassName(\"packupArrow\");")
					.append("for(var i = 0; i < x.length; i++) {")
					.append("  var evt = document.createEvent('Event');")
					.append("  evt.initEvent('click',true,true);")
					.append("  x[i].dispatchEvent(evt);")
					.append("};");
			webView.loadUrl("javascript:" + jsBuffer.toString());
			saveDelay += 2000;
		} 
		if (PatternUtils.isStartWithHost("wallstreetcn.com", url)) {
			saveDelay += 5000;
		}
		if (PatternUtils.isStartWithHost("m.sohu.com", url)) {
			StringBuffer jsBuffer = new StringBuffer();
			jsBuffer.append("var x = document.getElementsByClassName(\"look-all\");")
					.append("for(var i = 0; i < x.length; i++) {")
					.append("  var evt = document.createEvent('Event');")
					.append("  evt.initEvent('click',true,true);")
					.append("  x[i].dispatchEvent(evt);")
					.append("};");
			webView.loadUrl("javascript:" + jsBuffer.toString());
			saveDelay += 2000;
		}
		if (PatternUtils.isStartWithHost("m.hexun.com", url)) {
			StringBuffer jsBuffer = new StringBuffer();
			jsBuffer.append("var x = document.getElementsByClassName(\"openall\");")
					.append("for(var i = 0; i < x.length; i++) {")
					.append("  var evt = document.createEvent('Event');")
					.append("  evt.initEvent('click',true,true);")
					.append("  x[i].dispatchEvent(evt);")
					.append("};");
			webView.loadUrl("javascript:" + jsBuffer.toString());
			saveDelay += 2000;
		}
		if (PatternUtils.isStartWithHost("36kr.com", url)) {
			StringBuffer jsBuffer = new StringBuffer();
			jsBuffer.append("var x = document.getElementsByClassName(\"show-more\");")
					.append("for(var i = 0; i < x.length; i++) {")
					.append("  var evt = document.createEvent('Event');")
					.append("  evt.initEvent('click',true,true);")
					.append("  x[i].dispatchEvent(evt);")
					.append("};");
			webView.loadUrl("javascript:" + jsBuffer.toString());
			saveDelay += 2000;
		}
		// Compares the exact host domain, whereas the other checks test a URL prefix; the button
		// is selected by id.
		if ("netsmell.com".equals(MyReaderHelper.getHostDomain(url))) {
			StringBuffer jsBuffer = new StringBuffer();
			jsBuffer.append("var x = document.querySelectorAll(\"#rest-butt\");")
					.append("for(var i = 0; i < x.length; i++) {")
					.append("  var evt = document.createEvent('Event');")
					.append("  evt.initEvent('click',true,true);")
					.append("  x[i].dispatchEvent(evt);")
					.append("};");
			webView.loadUrl("javascript:" + jsBuffer.toString());
			saveDelay += 2000;
		}
		if (saveDelay > 0) {
			webView.postDelayed(new Runnable() {
				public void run() {
					webPageSaveAs();
				}
			}, saveDelay);
		} else {
			webPageSaveAs();
		}
	}
	
	// Detects an anti-bot interstitial page that redirects by itself
	private boolean checkAccessing(String url, String clientHtml) {
		 // Plain, case-sensitive substring tests on the page HTML; any one phrase is enough.
		 if (clientHtml.contains("Checking your browser before accessing")) {
			 return true;
		 }else if (clientHtml.contains("process_is_automatic")) {
			return true;
		}else if (clientHtml.contains("This process is automatic")) {
			return true;
		}else if (clientHtml.contains("You Browser will redirect to you requested content shortly")) {
			return true;
		}
		return false;
	}
	
	@Override
	public void this_GetSource(String url, String clientHtml) {
		// With no network, nothing is captured and no next URL is loaded.
		if (!WifiUtils.isNetWorkAvailable(getApplicationContext())) {
			LogHandler.debug("网络不可用，等待网络可用...");
			return;
		}
		
		// Interstitial pages are not passed on. The capture is retried after 3 s, which gives the
		// page time to redirect itself to the real content.
		if (checkAccessing(url, clientHtml)) {
			webView.postDelayed(new Runnable() {
				public void run() {
					webPageSaveAs();
				}
			}, 3000);
			return;
		}
		super.this_GetSource(url, clientHtml);
		try {
			// The beautified HTML is used when it is not blank, otherwise the raw source. Parsing
			// with the page URL as base lets relative links resolve.
			String beautifulHtml = HtmlMaker.beautifulHtml(this, clientHtml, url);
			Document doc;
			if (StringUtils.isNotBlank(beautifulHtml)) {
				doc = WebViewHelper.simplify(this, Jsoup.parse(beautifulHtml, url), null, url);
			} else {
				doc = WebViewHelper.simplify(this, Jsoup.parse(clientHtml, url), null, url);
			}
			// For a charset other than UTF-8 (say gbk), `content="text/html; charset=gbk` becomes
			// `content="text/html; charset=utf-8` and the result is reparsed. The original name is
			// stored as the html_charset attribute. Only that exact text form is rewritten.
			String charset = MyReaderHelper.getHtmlCharset(doc);
			if (StringUtils.isNoneBlank(charset)) {
				if (!"utf-8".equalsIgnoreCase(charset)) {
					LogHandler.debug(MyReaderHelper.getHostDomain(url) + " 原编码:" + charset);
					doc.attr("html_charset", charset);
					String html = doc.html();
					html = html.replace("content=\"text/html; charset=" + charset, "content=\"text/html; charset=utf-8");
					doc = Jsoup.parse(html, url);
				}
			}
			// When a service started this activity, the HTML goes out with the token by a broadcast to
			// this app alone, is written to a temp file, the pending timeout is cleared, and the activity
			// finishes. Otherwise the raw source goes to the offline service.
			if (StringUtils.isNoneBlank(startServiceName)) {
				// setPackage limits the broadcast to receivers in this app.
				Intent retrieve = new Intent("com.dalteria.myreader.services.IntentFilter.htmlSaver").setPackage(getPackageName());
				retrieve.putExtra("HTML", doc.html());
				retrieve.putExtra("URL", url);
				retrieve.putExtra("TOKEN", serviceToken);
				sendBroadcast(retrieve);
				// Reads back the same HTML string that was just put into the intent.
				String html = retrieve.getStringExtra("HTML");
				saveHtmlFile(html);
				runnableList.clear();
				// Called before finish() so that its isFinishing check still passes and its UI
				// task is posted; that task then sees the activity finishing and returns.
				after_GetSource();
				finish();
			} else {
				// The offline service gets the raw clientHtml, not the simplified document, and
				// the page title serves as both the title and the author.
				HashMap<String, Object> ext = new HashMap<String, Object>();
				ext.put("EXTRA_START_SERVICE", true);
				ext.put("EXTRA_SAVE_IMAGES", true);
				ext.put("EXTRA_SAVE_VIDEOS", false);
				ext.put("EXTRA_TASK_TITLE", mCurrentTile);
				ext.put("EXTRA_TASK_AUTHOR", mCurrentTile);
				ext.put("EXTRA_HTML_SOURCE", clientHtml);
				if (PatternUtils.isStartWithBaiduNewspageReact(url)) {
					ext.put("EXTRA_DOWNLOADMANAGER", true);
				}
				MyReaderHelper.startOfflineService(getBaseContext(), url, ext);
				after_GetSource();
			}
		} catch (Throwable e) {
			CrashHandler.getInstance().handleException(e);
		}
	}

	protected void saveHtmlFile(String html) throws IOException {
		// The name is "HtmlSaver" plus the token; a null token gives "HtmlSavernull".
		String fileName = "HtmlSaver" + this.serviceToken;
		File htmlFile = new File(DirectoryHelper.getTempFolder(), fileName);
		// Rejects tokens that change the name, e.g. "a/b" makes File.getName() return "b", so the
		// write never leaves the temp folder.
		if (!fileName.equals(htmlFile.getName())) {
			throw new IOException("Invalid file name: " + fileName);
		}
		FileUtils.writeStringToFile(
				htmlFile, 
				html, "utf-8");
	}

	protected void after_GetSource() {
		// Checked again on the UI thread, because finish() may run between posting and running.
		if (isFinishing()) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (isFinishing()) {
						return;
					}
					// Removing srcUrl ends the current task. An empty list finishes the activity;
					// otherwise the first remaining URL becomes srcUrl, is loaded, and gets its
					// own timeout.
					taskUrlList.remove(srcUrl);
					if (taskUrlList.size() == 0) {
						finish();
					} else {
						String getUrl = taskUrlList.get(0);
						srcUrl = getUrl;
						webView.loadUrl(getUrl);
						webView.postDelayed(new Runnable() {
							public void run() {
								if (taskUrlList.contains(getUrl)) {
									taskUrlList.remove(getUrl);
									webView.stopLoading();
									webPageSaveAs();
								}
							}
						}, serviceTimeout);
					}
				} catch (Throwable e) {
					CrashHandler.getInstance().handleException(e);
				}
			}
		});
	}
}
