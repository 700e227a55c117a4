/*
 * Works through a queue of CSV-encoded feed entries from the intent, loading each entry's page in
 * a hidden WebView and saving the feed items parsed from its HTML. onCreateContent1 opens each
 * distinct host's own page in the main WebView, then starts a FeedNewsThread that takes one entry
 * at a time. For each entry, refreshAdapter either reuses matching database rows or opens a page,
 * and the thread then polls feedCountMap until a positive count appears or TIMEOUT_SECOND passes.
 * Page source returns through the injected JavaScript object to this_GetSource and parseSource,
 * which store rows and the count. Progress goes out as broadcasts from obtainService, and a failed
 * login check empties the queue so the worker stops.
 */
package com.dalteria.myreader.ext;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.func.feed.FeedFavsHelper;
import com.dalteria.myreader.services.FeedNewsService;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.myreader.utils.WifiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HooliganFeedNewsListActivity extends HooliganBrowserActivity{
	public static final String TAG=HooliganFeedNewsListActivity.class.getSimpleName();

	public FrameLayout webView_parent;

	/**
	 * Hidden WebViews keyed by the entry URL they load; an entry leaves the map when the delayed
	 * task after page finish runs, or when disposeWebViews clears everything.
	 */
	protected Map<String, WebView> urlWebViewMap=new HashMap<>();
	/**
	 * Pending entries, each a CSV line read for url, title and _id keys; the worker removes from
	 * the front and a login failure clears it, both while holding the activity's lock.
	 */
	private ArrayList<String> acctMapList;
	protected String SERVICE_TOKEN;
	protected AtomicInteger successCount=new AtomicInteger(0);
	protected AtomicInteger failCount=new AtomicInteger(0);

	/**
	 * Item count per URL; a positive value is what ends the worker's wait for that URL. It is set
	 * by refreshAdapter for cached rows, by parseSource after storing, and to 1 for a host's own
	 * page past 60% progress.
	 */
	protected Map<String,Integer> feedCountMap=new ConcurrentHashMap<>();
	protected Map<String,String> urlHtmlMap=new ConcurrentHashMap<>();
	protected Map<String,String> urlTitleMap=new ConcurrentHashMap<>();
	/**
	 * Load start times in milliseconds, used both to log load duration and to refuse source
	 * requests made more than TIMEOUT_SECOND after loading began.
	 */
	protected Map<String,Long> urlUseTimeMap=new ConcurrentHashMap<>();

	/**
	 * Bounds the worker's wait per URL, cuts off source requests and delays disposal of a finished
	 * hidden WebView; it is also sent in every broadcast.
	 */
	public static final int TIMEOUT_SECOND=30;

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG,"onNewIntent:"+intent);
		super.onNewIntent(intent);
		// WebViews from the previous list are disposed first so the map starts empty for the new
		// one.
		disposeWebViews();
		onCreateContent1(intent);
	}

	@Override
	protected void onCreateContent1(Intent intent) {
		SERVICE_TOKEN=intent.getStringExtra("EXTRA_SERVICE_TOKEN");
		webView_parent=(FrameLayout)findViewById(R.id.webview_parent);
		
		acctMapList = intent.getStringArrayListExtra("EXTRA_DATA_LIST");
		// A missing or empty list leaves nothing to fetch, so the activity closes before any page
		// or worker starts.
		if(this.acctMapList==null || this.acctMapList.size()==0){
			ToastUtils.show(getContext(),"无可用新鲜事!");
			finish();
			return;
		}
		String[] urls1=collectionMyUrls(this.acctMapList);
		for (String url : urls1) {
			webView_loadUrl(url);
		}

		// Interrupting the old worker makes isSupersededWorker true for it, so its loop ends and
		// its finally block, no longer matching feedNewsThread, does not finish the activity.
		if (feedNewsThread != null) {
			feedNewsThread.interrupt();
		}
		feedNewsThread = new FeedNewsThread(this);
		feedNewsThread.start();
	}

	/**
	 * Records each entry's title by URL, then maps the set of distinct host domains to the myUrl
	 * of every EnumWebHost whose hostUrl equals it; three entries on two known hosts give two
	 * URLs, and an unknown host gives none.
	 */
	private String[] collectionMyUrls(ArrayList<String> acctMapList) {
		Set<String> hostUrlSet=new HashSet<>();
		for (String acctMap : acctMapList) {
			Map<String, String> map = CsvUtil.csvToMap(acctMap);
			String url=map.get("url");
			String title=map.get("title");
			this.urlTitleMap.put(url,title);
			hostUrlSet.add(MyReaderHelper.getHostDomain(url));
		}
		if(hostUrlSet.size()==0) return new String[0];

		List<String> hostUrlList=new ArrayList<>();
		for (String hostUrl : hostUrlSet) {
			EnumWebHost[] values = EnumWebHost.values();
			for (EnumWebHost webHost : values) {
				if(webHost.hostUrl.equals(hostUrl)){
					hostUrlList.add(webHost.myUrl);
				}
			}
		}
		return hostUrlList.toArray(new String[]{});
	}

	private FeedNewsAsyncTask feedNewsAsyncTask;
	/**
	 * Volatile so the worker thread sees the UI thread replacing it, which is how an old worker
	 * learns it has been superseded.
	 */
	private volatile FeedNewsThread feedNewsThread;
    private Map<String, String> acctMap;
	/**
	 * The start time and map entry are recorded only after loadUrl returns; if building the
	 * WebView throws, the crash handler gets the error and nothing is added to the parent.
	 */
	private void openWebViewWithUrl(String url) {
		HooliganWebView webView3;
		try{
			webView3 = new HooliganWebView(getContext());
			webView3.addJavascriptInterface(new JavaSourceObject(this), "injectedObject");
			/**
			 *WebChromeClient是辅助WebView处理Javascript的对话框，网站图标，网站标题
			 *网页进载进度等等
			 *比如重写onProgressChanged可以时刻显示进载进度
			 *重写onReceivedTitle可以时刻显示标题
			 * */
			webView3.setWebChromeClient(new UIWebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					HooliganFeedNewsListActivity.this.this_onProgressChanged(view.getUrl(), newProgress);
				}
			});
			webView3.setWebViewClient(new UIWebViewClient() {
				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
					return HooliganFeedNewsListActivity.this.this_shouldInterceptRequest(view, url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView webview, String url) {
					return HooliganFeedNewsListActivity.this.this_shouldOverrideUrlLoading(webview, url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					webView_parent.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Each page is loaded once; its WebView is dropped from the map and
							// disposed on the UI thread once the loader's timeout has passed after loading finishes.
							disposeWebView(urlWebViewMap.remove(url));
						}
					}, TIMEOUT_SECOND*1000L);
				}
			});
			webView3.setBackground(webView_parent.getBackground());


			webView3.loadUrl(url);
			urlHtmlMap.put(url, "");
			urlUseTimeMap.put(url, System.currentTimeMillis());
			urlWebViewMap.put(url, webView3);
		}catch(Exception error){
			CrashHandler.getInstance().handleException(error);
			return;
		}

		// The hidden WebView must sit in the layout to load, but it is sized to its content.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		webView_parent.addView(webView3,params);
	}
    /**
     * Caller must hold the activity lock and have checked the queue is non-empty, since remove(0)
     * throws on an empty list; it sets the current URL, host, author and parent id, then
     * broadcasts a "next" notice.
     */
    private String getNextUrl() {
        acctMap = CsvUtil.csvToMap(this.acctMapList.remove(0));
        this.mUrl = acctMap.get("url");
        this.mHostUrl = MyReaderHelper.getHostDomain(mUrl);
        this.mAuthor = acctMap.get("title");
        this.mParentId = acctMap.get("_id");
        obtainService("开始获取", "next", -1);
		Log.d(TAG,String.format("开始获取%s=%s",this.mAuthor,this.mUrl));
        return mUrl;
    }


	public void obtainService(String text, String type, int i) {
		obtainService(text,type,i,mUrl,acctMap==null?null:acctMap.get("title"));
	}

	/**
	 * The broadcast is limited to this app's package and carries queue size, counters and timeout
	 * so a receiver can show progress; i travels as EXTRA_DATA.
	 */
	public void obtainService(String text, String type, int i,String url,String title) {
		Log.d(TAG,String.format("obtainService[msg=%s,type=%s]:",text,type));
		Intent intent = new Intent("com.dalteria.myreader.services.IntentFilter.feedNews").setPackage(getPackageName());
		intent.putExtra("EXTRA_SOURCE", this.getClass().getName());
		intent.putExtra("EXTRA_TEXT", text);
		intent.putExtra("EXTRA_DATA", i);
		intent.putExtra("EXTRA_TYPE",type);
		intent.putExtra("QUEUE_SIZE",this.acctMapList.size());
		intent.putExtra("TIMEOUT_SECOND",TIMEOUT_SECOND);
		intent.putExtra("SUCCESS_COUNT",this.successCount.get());
		intent.putExtra("FAIL_COUNT",this.failCount.get());
		intent.putExtra("URL",url);
		intent.putExtra("title",title);
		intent.putExtra("EXTRA_SERVICE_TOKEN",SERVICE_TOKEN);
		getBaseContext().sendBroadcast(intent);
	}

	@Override
	protected boolean refreshAdapter(String url,String title) {
		// Matches rows for this exact URL with type 0, the same host domain and INITED state,
		// newest updatetime first; a non-blank title adds a LIKE filter wrapped in % wildcards.
		StringBuffer sqlWhere=new StringBuffer(format("({0} = ? and {1} = ? and {2} = ? and {3} = ?)", "url", "type", "hosturl", "state"));
		String[] whereArgs=new String[]{url,String.valueOf(0),MyReaderHelper.getHostDomain(url), String.valueOf(EnumState.INITED.state)};
		if(title!=null && title.trim().length()>0){
			sqlWhere.append(format(" and {0} like ?", "title"));
			whereArgs=JavaUtils.append(whereArgs, format("%{0}%",title));
		}
		String orderBy=format("{0} {1}", "updatetime","DESC");
		List<Map<String, String>> list = getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, sqlWhere, whereArgs,orderBy);
		// Existing rows count as done: storing their number lets the waiting worker move on at
		// once without opening a page. Returns false then, true when a page was opened.
		if(list!=null && list.size()!=0){
			this.feedCountMap.put(url,list.size());
			return false;
		}else{
			//打开网页
			openWebViewWithUrl(url);
		}
		return true;
	}
	@Override
	protected void webView_loadUrl(String url) {
		Log.d(TAG,String.format("正在打开:(%s)%s",this.urlTitleMap.get(url),url));
		super.webView_loadUrl(url);
		this.urlHtmlMap.put(url,"");
		this.urlUseTimeMap.put(url,System.currentTimeMillis());
	}

	@Override
    public void this_onReceivedTitle(String url, final String title) {
		Log.d(TAG,String.format("onReceivedTitle:%s=%s",url,title));
    }

	private boolean mLoginPrompted = false;

	@Override
	public void this_onProgressChanged(String url, int progress) {
		Log.d(TAG,String.format("已打开%s%%,(%s)%s",progress,this.urlTitleMap.get(url),url));
		if("about:blank".equals(url)){
			return;
		}
		// Only the first failed login check acts: clearing the queue under the lock ends the
		// worker loop, the user is sent to the browser, and the activity finishes after 15
		// seconds.
		if(!mLoginPrompted && !EnumWebHost.isLogined(url)){
			mLoginPrompted = true;
			ToastUtils.showLong(getApplicationContext(),"登录失效，请重新登录！");
			synchronized (this) {
				acctMapList.clear();
			}
			Log.d(TAG,"登录状态异常,请手动登录:"+url);
			this.obtainService("登录状态异常，请手动登录","notifySaveStarted",-1);
			this.obtainService("登录状态异常，请手动登录","updateText",-1);
			MyReaderHelper.openBrowserActivity(getBaseContext(),url);
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			},15000);
			return;
		}
		
		// A host's own page needs no parsing, so once past 60% it is stopped and marked with count
		// 1.
		if (EnumWebHost.isMyUrl(url) && progress > 60) {
			/**防止加载过慢占用通道*/
			webView_stopLoading();
			this.feedCountMap.put(url, 1);
		}
	}

	@Override
	public void this_onPageFinished(WebView webView,String url) {
		// With no recorded start time, the logged duration comes out as about zero.
		long startTime = urlUseTimeMap.get(url)==null? System.currentTimeMillis():urlUseTimeMap.get(url);
		Log.d(TAG,String.format("加载完成:(%s)%s,耗时:%s",this.urlTitleMap.get(url),url,System.currentTimeMillis()-startTime));
		if("about:blank".equals(url)){
			return;
		}
		// Both the requested URL and the WebView's current URL must pass the login check;
		// otherwise FeedNewsService is asked to handle login and no source is read.
		if(EnumWebHost.isLogined(url) && EnumWebHost.isLogined(webView.getUrl())){
			webViewGetSource(webView,url,0);
		}else{
			ToastUtils.showLong(getApplicationContext(),"登录失效，请重新登录！");

			Intent intent=new Intent(this,FeedNewsService.class);
			intent.putExtra("NEED_LOGIN",true);
			intent.putExtra("URL",url);
			this.startService(intent);
		}
	}
	@Override
	public void webViewGetSource(final WebView webView,final String url,long delayed) {
		//超时的链接不再获取源码
		long startTime = urlUseTimeMap.get(url)==null? System.currentTimeMillis():urlUseTimeMap.get(url);
		long curTime = System.currentTimeMillis();
		long resTime=curTime-startTime;
		// For example, a load started at t and polled at t+31000 ms gives resTime 31000, above
		// 30000, so nothing is requested; a missing start time counts as zero elapsed.
		if (resTime > TIMEOUT_SECOND*1000) {
			Log.d(TAG,String.format("超时链接%s:(%s)%s",resTime,this.urlTitleMap.get(url),url));
			return;
		}
	    //注意调用的JS方法名要对应上
		if(delayed==0){
			// The script wraps the whole html element's markup and passes it with the page's
			// current location to injectedObject.getSource; posting runs loadUrl on the WebView's
			// own thread.
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:window.injectedObject.getSource(window.location.href,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				}
			});
		}else{
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:window.injectedObject.getSource(window.location.href,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				}
			},delayed);
		}
	}

	@Override
	public void this_GetSource(String url, String html) {
		String title=this.urlTitleMap.get(url);
		Log.d(TAG,String.format("GetSource=(%s)%s", title,url));
		
		parseSource(url,html);
	}
	

	public int parseSource(String url, String html) {
		// A host's own page reports 1 without parsing.
		if(EnumWebHost.isMyUrl(url)){
			return 1;
		}

		List<Mr_FeedFav> feednewsList = FeedFavsHelper.parseSource(this.mUrl,url,html);
		if (feednewsList == null || feednewsList.size()==0) {
			return -1;
		} else {
			Integer actualFeedCount = this.feedCountMap.get(url);
			// Repeated polls return the same list, so when the stored count already equals its
			// size nothing is written again.
			if(actualFeedCount!=null && actualFeedCount==feednewsList.size()) return feednewsList.size();
			for (Mr_FeedFav feednews : feednewsList) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("url", feednews.getUrl());
				map.put("hosturl", feednews.getHostUrl());
				map.put("href", feednews.getHref());
				map.put("type", String.valueOf(feednews.getType()));
				// Each item is written with dbReplace, passing its url, host, href and type.
				getDatabase().dbReplace(feednews, map);
			}
			// The count is set only after all rows are written, so the worker moves on only once
			// they are stored.
			this.feedCountMap.put(url, feednewsList.size());
			return feednewsList.size();
		}
	}
	

	@Override
	public void onBackPressed() {
		// Back is handled in onKeyDown instead.
		return;
	}
	/**
	 * 监听手机默认按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back without repeat sends the task to the background, keeping the worker alive; every
		// key event is consumed either way.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			moveTaskToBack(false);
			return true;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		if(webView_parent!=null){
			webView_parent.removeAllViews();
		}
		if (feedNewsAsyncTask != null) {
			feedNewsAsyncTask.cancel(true);
		}
		try{
			// Broadcasts and disposal sit in a try that swallows any exception so super.onDestroy
			// still runs.
			Log.e(TAG, "onDestory..."+(this.acctMapList==null?0:this.acctMapList.size()));
			Log.w(TAG, "准备停止FeedNewsService...");
			this.obtainService("正在重启FeedNewsService...","notifySaveStarted",-1);
			this.obtainService("pagedown","pagedown",-1);
			disposeWebViews();
		}catch (Exception e){
		}
		try{super.onDestroy();}catch (Exception e){}
	}

	protected void disposeWebViews() {
		for (WebView webview : this.urlWebViewMap.values()) {
			disposeWebView(webview);
		}
		this.urlWebViewMap.clear();
	}
	
	@Override
	protected void disposeWebView(WebView wv) {
		super.disposeWebView(wv);
		Log.d(TAG,String.format("开始销毁,还剩余实例%s", webView_parent.getChildCount()));
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("TAG","I'm Android 9.0");
	}

	/**
	 * Worker loop run off the UI thread; it stops when the queue is empty, the activity is
	 * finishing, or this thread has been superseded, and always returns 0.
	 */
	protected Integer asyncGetFeedSource(final Activity activity) {
		while(this.acctMapList.size()>0 && !activity.isFinishing() && !isSupersededWorker())
		{
			// While the network is down no entry is taken; the loop rechecks every second.
			if(!WifiUtils.isNetWorkAvailable(activity)){
				obtainService("网络不可用!正在等待网络可用...","updateText",-1);
				sleep(1000);
				continue;
			}
			final String nextUrl;
			// The size check above is outside the lock, and a failed login can clear the queue in
			// between, so emptiness is checked again here.
			synchronized (this) {
				if(this.acctMapList.isEmpty()) break;
				nextUrl=getNextUrl();
			}
			// refreshAdapter creates WebViews and so must run on the UI thread; the worker does
			// not wait for it and starts polling at once.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
						refreshAdapter(nextUrl,"");
				}
			});
			long sendTime = System.currentTimeMillis();
			// For example, a count appearing at 12 s ends the wait early; with none, the worker
			// moves on after 30 s without marking the entry.
			while (System.currentTimeMillis()-sendTime < TIMEOUT_SECOND*1000 &&!activity.isFinishing() && !isSupersededWorker()) {
				Integer feedCount = HooliganFeedNewsListActivity.this.feedCountMap.get(nextUrl);
				if(feedCount!=null && feedCount>0) break;
				//超过5秒后每秒轮询一次
				long offset=System.currentTimeMillis()-sendTime;
				// For the first 5 seconds the page-finish callback is relied on; after that the
				// source is requested once a second.
				if (offset > 5000) {
					Log.d(TAG,String.format("定时轮询%s:(%s)%s",offset,this.urlTitleMap.get(nextUrl),nextUrl));
					WebView webView2 = HooliganFeedNewsListActivity.this.urlWebViewMap.get(nextUrl);
					// The WebView is removed from the map some time after its page finishes, so late polls
					// may find nothing to ask.
					if(webView2!=null){
						webViewGetSource(webView2, nextUrl,0);
					}
				}
				sleep(1000);
			}
		}
		return 0;//默认执行成功
	}

	/**
	 * True only on a FeedNewsThread that has been replaced or interrupted; on any other thread it
	 * is always false.
	 */
	private boolean isSupersededWorker() {
		Thread current = Thread.currentThread();
		return current instanceof FeedNewsThread && (current != feedNewsThread || current.isInterrupted());
	}
	/**异步任务*/
	class FeedNewsAsyncTask extends AsyncTask<String, Integer, Integer> {
		private final WeakReference<Activity> weakActivity;
		FeedNewsAsyncTask(Activity activity) {  
	        weakActivity = new WeakReference<Activity>(activity);  
	    }  
		@Override
		protected Integer doInBackground(String... urls1) {
			final Activity activity=weakActivity.get();
			// The loop runs only if the activity is still alive; otherwise -1 is returned, and
			// onPostExecute finishes the activity whatever the result.
			if(activity!=null && !activity.isFinishing() && !activity.isDestroyed()){
				return asyncGetFeedSource(activity);
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			finish();
		}
	}
	/**自实现线程，调用回调函数*/
	class FeedNewsThread extends Thread{
		private final WeakReference<Activity> weakActivity;
		FeedNewsThread(Activity activity) {  
	        weakActivity = new WeakReference<Activity>(activity);  
	    }  
		@Override
		public void run() {
			final Activity activity=weakActivity.get();
			if(activity!=null && !activity.isFinishing() && !activity.isDestroyed()){
				try {
					asyncGetFeedSource(activity);
				}finally {
					// Finishing is posted to the UI thread and done only if this thread is still
					// the current worker, so a replaced worker leaves the new run alone.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (feedNewsThread == FeedNewsThread.this) finish();
						}
					});
				}
			}
		}
	}

	@Override
	public long getTimeout(boolean isBTestVar) {
		// Returns 36000 ms when the flag is set and 60000 ms otherwise.
		return isBTestVar?36000L:60000L;
	}
}
