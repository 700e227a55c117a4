/*
 * Abstract base for an activity that loads a page in a WebView while keeping itself out of sight.
 * It does this by shrinking its window to 1x1 at the top-left corner and moving its task to the
 * back. onCreateContent first builds and configures the WebView, then reads the URL and mode flags
 * from the intent, starts loading, and schedules finish() after 30 or 60 seconds. The WebView
 * clients and the "injectedObject" JavaScript bridge forward events to overridable hooks such as
 * this_GetSource and this_onPageFinished, which subclasses fill in. Requests for blacklisted or
 * image URLs are answered with empty responses. afterParseSource decides whether to finish,
 * reload, or refresh the title after a page has been parsed.
 */
package com.dalteria.myreader.ext;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.dalteria.myreader.IProtectedClass;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.browser.BlackUrls;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class HooliganBrowserActivity extends MyReaderActivity {
	protected final static String  TAG = "HooliganBrowserActivity";
	
	public final static String WeixinNewest_VSCROLLPOS="WeixinNewest_vScrollPos";
	
	/**
	 * Default value that getDelayedGetSource returns and onCreateContent1 passes to
	 * webViewGetSource; subclasses can override the getter.
	 */
	private static int DELAYED_GETSOURCE = 3600;
	
	protected String mUrl;          /* Input相关参数 */
	protected String mHtml;         /* Input相关参数 */
	protected String mAuthor;
	protected String mParentId;     /* 文章Id */
	protected String mType;
	protected String mHostUrl;
	protected String mGetMore;
	protected String mAutoFinish;   /* 是否自动查询结束，true为自动结束，false为不自动结束 */
	protected String mHooligan;
	
	protected int DelayTimes    =  0;
	protected int start         =  0;
	
	protected String mCurrentTile = "";
	protected boolean isError = false;
	
    protected Map<String,String> loginUrlOpened = new HashMap<String,String>();
    
    /*界面相关参数*/
	protected CoordinatorLayout rlayout_webview;
	protected WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		// onCreateContent0 must run first, because onCreateContent1 uses webView for loading and
		// timers. Any exception from either step goes to CrashHandler instead of propagating.
		try{			
			onCreateContent0(getIntent());
			onCreateContent1(getIntent());
		} catch (Exception ex) {			
			CrashHandler.getInstance().handleException(ex);
		}		
	}

	private void onCreateContent0(Intent intent) {
		setContentView(getContentViewId());
		
		Window myWindow = this.getWindow();
		myWindow.setGravity(Gravity.TOP | Gravity.START);
		WindowManager.LayoutParams params = myWindow.getAttributes();
		
		// Shrinks the window to a 1x1 area at the top-left so the page loads almost invisibly.
		params.x = 0;
		params.y = 0;
		params.height = 1;
		params.width = 1;
		myWindow.setAttributes(params);
		
		// With false, the task is moved back only when this activity is the root of its task.
		this.moveTaskToBack(false);   //返回到后台
				
        PreferenceManager.getDefaultSharedPreferences(this);
		
		// Both views come from the layout returned by getContentViewId.
		rlayout_webview = (CoordinatorLayout) findViewById(R.id.main_content);
		webView = (WebView) findViewById(R.id.webView);
		setupWebView();		
	}
	
	protected void onCreateContent1(Intent intent) {		
		mUrl      = intent.getStringExtra("url");
		mHtml     = intent.getStringExtra("HTML");
		mAuthor   = intent.getStringExtra("title");
		mParentId = intent.getStringExtra("_id");
		mType     = intent.getStringExtra("type");
		mHostUrl  = intent.getStringExtra("hosturl");
		mGetMore  = intent.getStringExtra("myreader.EXTRA_GET_MORE");
		mAutoFinish = intent.getStringExtra("myreader.EXTRA_AUTO_FINISH");
		mHooligan = intent.getStringExtra("myreader.EXTRA_MODE_HOOLIGAN");
		
		/* url为空，无数据后退 */
		if(StringUtils.isEmpty(mUrl)) {
			// Without a URL, the activity finishes before any loading or timers are set up.
			finish();
			return;
		}
		/* host地址为空，从url获取主机域名 */
		if(StringUtils.isEmpty(mHostUrl)==true) {
			// Derives the host from the page URL when the intent gave none.
			mHostUrl = MyReaderHelper.getHostDomain(mUrl);
		}
		
		/* 加载Url地址 */
		webViewGetSource(webView, mUrl, getDelayedGetSource()); 
		
		/*线程定时处理*/
		if("true".equals(mAutoFinish)) {
			// The check is exact and case-sensitive: only "true" selects the 30000 ms limit, and
			// anything else, including null, gets 60000 ms. Either way the activity finishes when
			// the limit is reached.
			webView.postDelayed(new Runnable() {

				@Override
				public void run() { finish(); }				
				
			}, getTimeout(true));
		} else {
			webView.postDelayed(new Runnable() {

				@Override
				public void run() { finish(); }
				
			}, getTimeout(false));
		}
		
		// In this base class this call loads mUrl into the WebView, because webViewGetSource
		// itself does nothing here.
		refreshAdapter(this.mAuthor, "");
	}

	/* WebView.Settings获取Source定义 */
	public void webViewGetSource(final WebView webView, final String mUrl, long delayed_getsource){}
	
	/* WebView成功加载Layout后自动调用 */
	public void this_onPageFinished(WebView webview, String url){}
	/* WebView Source获取后自动调用 */
	public void this_GetSource(final String baseUrl, final String html) {}
	/* WebView title发生变化后自动调用 */
	public void this_onReceivedTitle(String currUrl, String title) {}
	/* WebView 进度发生变化后自动调用 */
	public void this_onProgressChanged(String currUrl, int newProgress) {}

	public void setupWebView() {
		// The name "injectedObject" is the one the script in webPageSaveAs calls to send the page
		// HTML back.
		webView.addJavascriptInterface(new JavaSourceObject(this), "injectedObject");
		webView.getSettings().setJavaScriptEnabled(true); 
		
		/* 设置是否允许访问文件 */
		webView.getSettings().setAllowFileAccess(true);
		/* 启用或禁用DOM存储API */
		webView.getSettings().setDomStorageEnabled(true);
		/* 设置应用程序Cache路径 */
		webView.getSettings().setAppCachePath(DirectoryHelper.getCacheWebViewFolder());
		/* 启用或禁用Cache */
		webView.getSettings().setAppCacheEnabled(true);
		// Uses a cached copy whenever one exists, even an expired one, and goes to the network
		// only otherwise.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		
		/* WebView活动变化时Event事件 */
		webView.setWebChromeClient(new UIWebChromeClient());
		/* WebView状态变化时Event事件 */
		webView.setWebViewClient(new UIWebViewClient());
	}
	
	/* WebView数据源类 */
    public class JavaSourceObject implements IProtectedClass{
    	protected Activity mInstance;
    	public JavaSourceObject(Activity activity) {
    		mInstance = activity;
    	}
    	
    	/**
    	 * The annotation is required for page JavaScript to call this method. Such calls arrive on
    	 * a WebView background thread, not the UI thread.
    	 */
    	@JavascriptInterface
    	public void getSource(final String baseUrl, final String html) {
    		// Blank pages, such as the one webView_stopLoading loads, are not passed on to the
    		// subclass.
    		if("about:blank".equals(baseUrl)) return;
    		this_GetSource(baseUrl, html);
    	}
    }
	
	/* WebView活动变化Event事件 */
	class UIWebChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle (WebView view, String title){
			super.onReceivedTitle(view, title);
			// Keeps the latest page title for later use.
			mCurrentTile = title;
			this_onReceivedTitle(view.getUrl(), title);
		}
        /** 
         * 得到网页的加载进度
         */  
        @Override  
        public void onProgressChanged(WebView view, int newProgress) {
        	super.onProgressChanged(view, newProgress);
        	this_onProgressChanged(view.getUrl(), newProgress);
        }
	}
	/* WebView状态变化Event事件 */
	class UIWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {	
			// Returning true cancels the navigation.
			return this_shouldOverrideUrlLoading(view, url);  
		}
		@Override  
        public void onPageFinished(WebView view, String url) {
			// Exceptions thrown by the subclass hook are sent to CrashHandler so they do not
			// escape the WebView callback.
			try{				
				super.onPageFinished(view, url);
				this_onPageFinished(view, url);				
			} catch(Exception ex) {		
				CrashHandler.getInstance().handleException(ex);
			}
        }
		@Override  
	    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
			// Asks the user about the certificate error; the page stays pending until proceed or
			// cancel is chosen.
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			String message = "访问网址证书错误，是否继续？";
			builder.setMessage(message);
			builder.setPositiveButton("继续访问", new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {  
					handler.proceed();  
		        }});  
	  
			builder.setNegativeButton("取消访问", new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {  
					handler.cancel();
				}});  
	  
			final AlertDialog dialog = builder.create();  
			dialog.show();  
        }  
		@Override  
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// A null result lets the WebView fetch the resource normally.
			return this_shouldInterceptRequest(view, url);  
        } 
	}
	
	/*WebView状态改变触发的事件*/
	public boolean this_shouldOverrideUrlLoading(WebView webview, String url) {		
		// When the preference "shouldOverrideUrlLoading" is true, every navigation inside the
		// WebView is blocked.
		boolean blockNavigation = PreferencesUtils.getBoolean(webview.getContext(), "shouldOverrideUrlLoading", false);
		if(blockNavigation == true) return true;
		
		/*封锁页面的图片或广告信息*/
		if(BlackUrls.shouldInterceptRequest(url)) {
	    	return true;
	    }		
		
		return false;
	}

	public long getTimeout(boolean autofinish){
		// Returns milliseconds, as postDelayed expects.
		return autofinish ?  30*1000 : 60*1000;
	};
	
	public long getDelayedGetSource() {
		return DELAYED_GETSOURCE;
	}
		
	public WebResourceResponse this_shouldInterceptRequest(WebView webview, String url) {
		/*封锁页面的图片或广告信息*/
	    if(url!=null && BlackUrls.shouldInterceptRequest(url)){
	    	// An empty response with no MIME type, encoding or data replaces the resource.
	    	return new WebResourceResponse(null,null,null);  
	    }	    
		
		/*封装阻挡图片显示响应对*/
	    if(url!=null && (url.matches(".*\\.(jpg|png|jpeg|gif|bmp)\\b.*") || url.matches(".*=(jpg|png|jpeg|gif|bmp)\\b.*"))) {
	    	return new WebResourceResponse(null,null,null);  
	    }
	    
		return null;
	}
	
	/* help webpage save as blank page */
	protected void webPageSaveAs() {
		/*利用JavaScript利用WebView获取网页内容*/
		webView.loadUrl("javascript:window.injectedObject.getSource(window.location.href,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
	}

	/*微信公众号，获取名称*/
	public String getAuthor(String author) {
		// Strings without the marker phrase are returned unchanged. With the phrase, the result is
		// the text from just after the character with code 12300 up to the first "」".
		if(author.contains("微小宝数据分析平台")) {
			return author.substring(author.indexOf(12300)+1, author.indexOf("」"));
		}
		return author;
	}
	
	public CharSequence getPageTitle2() {
		return "";
	}
	
	public String formatAuthor(String author) {
		// Adds the suffix only once. For example, "Foo" becomes "Foo-读乐乐", and that result is
		// returned unchanged on a second call.
		if(author.endsWith(getDisplayName())) return author;
		return String.format("%s-%s",author,this.getDisplayName());
	}
	
	public String getDisplayName() {
		return "读乐乐";
	}
	
	public String formatDate(String date) {
		try {
			// On any exception the input string is returned unchanged.
			return DateUtils.formatDateStr("yyyy-MM-dd HH:mm:ss", date);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return date;
	}
	
	@Override
	public void setupViewPager(ViewPager viewPager) {	
	
	}

	/**
	 * Synchronized on the activity instance.
	 */
	protected synchronized DataBaseProxy getDatabase() {
		return DataBaseProxy.getInstance(getContext());
	}

	protected Activity getActivity() {
		return this;
	}
	
	public Context getContext() {
		return this;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.get_feednews_actions, menu);	
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected boolean isListeningClipBoard() {
		return false;
	}

	protected boolean refreshAdapter(String _1, String _2) {		
		// Both arguments are ignored, and the page is always reloaded from mUrl.
		webView.loadUrl(mUrl);	
		
		return true;
		
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
	
		// Reapplies the 1x1 window every time the activity resumes. With true, the task is moved
		// back even when this activity is not the root.
		Window myWindow = getWindow();
		myWindow.setGravity(Gravity.TOP | Gravity.START);
		WindowManager.LayoutParams params = myWindow.getAttributes();
		params.x = 0;
		params.y = 0;
		params.height = 1;
		params.width = 1;
		myWindow.setAttributes(params);

		this.moveTaskToBack(true);
	}

	@Override
	protected String getReceiverName() {
		return null;
	}

	/**
	 * When auto-finish is "true", blocks the calling thread for the given milliseconds, then
	 * finishes and returns true. Otherwise it returns false immediately.
	 */
	protected boolean isFinishable(long timeout) {
		if("true".equals(mAutoFinish)) {
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finish();
			return true;
		}
		return false;
	}

	/**
	 * The checks run in this order and the first that applies wins: finishing, then reloading,
	 * then refreshing the title for sticky pages. For example, with mAutoFinish "false" and
	 * mGetMore "false", the page is reloaded and true is returned without refreshing the title.
	 */
	protected boolean afterParseSource(long timeout, String url, boolean sticky) {
		if(isFinishable(timeout)) {
			return true;
		}
		if(isFetchMore(url)) {
			return true;
		}
		if(sticky) {
			refreshActionBarTitle();
			return true;
		}
		return false;
	}

	protected boolean isFetchMore(String url) {
		// Only the exact string "false" stops fetching more. A null value returns false, and the
		// caller goes on.
		if("false".equals(mGetMore)) {
			refreshAdapter(url, "");
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		/* WebView释放以防止Crash等不可预期情况发生 */
		disposeWebView(webView);
	}

	/**
	 * The WebView is detached from its parent before it is destroyed. Any exception during this
	 * teardown is ignored.
	 */
	protected void disposeWebView(WebView webView) {
		if(webView==null) return;
		try{			
			webView.stopLoading();
			
			if(webView.getParent() instanceof ViewGroup) {
				((ViewGroup) webView.getParent()).removeView(webView);
			}
			if(rlayout_webview!=null) {				
				rlayout_webview.removeView(webView);
			}
			webView.removeAllViews();
			webView.destroy();			
		} catch(Exception ex) {
			
		}
	} 

	protected void sleep(long timeout) {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the current page, waits 1000 ms on the calling thread, then loads the new URL.
	 */
	protected void webView_loadUrl(String url) {
		webView_stopLoading();
		sleep(1000);
		webView.loadUrl(url);	
	}
	
	protected void webView_stopLoading() {
		// Loads a blank page, then loads empty HTML so the previous content is cleared.
		webView.loadUrl("about:blank");
		webView.loadDataWithBaseURL(null, "", "text/html", "GBK", null);
	}
	
	@Override
	public int getContentViewId() {
		// This layout must contain the main_content and webView ids that onCreateContent0 looks
		// up.
		return R.layout.activity_webview_hooligan;
	}
		
}
