/*
 * Works through a queue of feed accounts, one after another, on a background thread, loading each
 * account's page in a WebView, reading back the page HTML and storing the entries it finds.
 * FeedNewsThread runs asyncGetFeedSource. For each entry, getNextUrl sets mUrl and mAuthor, and
 * refreshAdapter either shows rows already stored or loads the page. Delayed JavaScript hands the
 * page HTML to JavaSourceObject.getSource and then to parseSource. parseSource saves the rows,
 * records a count in feedCountMap and clears isFeeding, which ends the wait for that account. The
 * thread and the UI thread share these fields, so UI work is posted with runOnUiThread, and the
 * activity finishes once the queue is empty.
 */
package com.dalteria.myreader.func.feed.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.myreader.IProtectedClass;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.browser.BlackUrls;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.func.feed.FeedFavsHelper;
import com.dalteria.myreader.func.feed.FetchFeedNewsListActivity;
import com.dalteria.myreader.func.offline.ViewOfflineActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.myreader.utils.WifiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * Feed-fetching screen built on FetchFeedNewsListActivity's hooks. Each queued account is handled
 * in turn: reset the WebView, pick the next URL, wait up to the configured timeout for
 * parseSource, count success or failure, then pause before the next account.
 */
public class FetchFeedListActivity extends FetchFeedNewsListActivity {
	
	public static final String FEEDNEWS_TIMEOUT = "FEEDNEWS_TIMEOUT";
	/**
	 * Delay in milliseconds (3600, that is 3.6 s) that onPageFinished waits, through
	 * getDelayedGetSource, before it reads the page source.
	 */
	private static int DELAYED_GETSOURCE=60*60;
	public static final String WeixinNewest_VSCROLLPOS = "WeixinNewest_vScrollPos";
	protected static final String TAG = FetchFeedNewsListActivity.class.getSimpleName();
	/**
	 * Static, so the show-HTML toggle is shared by every instance of this screen and lasts for the
	 * whole process.
	 */
	public static boolean showWebView = true;
    protected RecyclerView recyclerView;
    private int DelayTimes = 0;
    protected WebView webView;
    /**
     * Remaining queue of CSV-encoded account rows; getNextUrl removes entries from the front, and
     * onSaveInstanceState saves what is left.
     */
    private ArrayList<String> acctMapList;
    private Map<String, String> acctMap;
    protected AtomicInteger totalCount = new AtomicInteger(0);
    protected AtomicInteger successCount = new AtomicInteger(0);
    protected AtomicInteger failCount = new AtomicInteger(0);
    /**
     * True while the worker waits for the current account; parseSource or a long press on the
     * refresh button sets it false, which ends that account's polling loop early.
     */
    protected AtomicBoolean isFeeding = new AtomicBoolean(false);
    /**
     * Maps a page URL to the number of rows found for it; asyncGetFeedSource counts an account as
     * failed when its entry is missing or zero.
     */
    protected Map<String, Integer> feedCountMap = new ConcurrentHashMap<String, Integer>();
    protected Map<String, String> urlHtmlMap = new ConcurrentHashMap<String, String>();
    protected Map<String, String> urlTitleMap = new ConcurrentHashMap<String, String>();
    protected Map<String, Long> urlUseTimeMap = new ConcurrentHashMap<String, Long>();
    protected int start = 0;
    protected boolean isError = false;
	protected Snackbar snackbar;
	private FeedNewsThread feedNewsThread;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    /**
     * Saves a copy of the still-unprocessed queue, so that a recreated activity resumes with only
     * the remaining accounts.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if(acctMapList!=null){
    		outState.putStringArrayList("EXTRA_DATA_LIST", new ArrayList<String>(acctMapList));
    	}
    }
    @Override
    public String getDisplayName() {
    	return EnumWebHost.gsdata.name;
    }
    /**
     * Called from the JavaScript bridge thread with the page HTML. It stores each parsed entry,
     * records the count for the URL and then wakes the worker by clearing isFeeding.
     */
    @Override
    public void parseSource(String url, String source) {
    	
    	// An empty or null result returns before isFeeding is cleared, so the worker keeps polling
    	// until the timeout and the account counts as failed.
    	final List<Mr_FeedFav> feedFavs = FeedFavsHelper.parseSource(url, url, source);
    	if(feedFavs==null || feedFavs.size()==0){
    		return;
    	}
    	if(feedFavs.size()==0){
    		return;
    	}
    	for(Mr_FeedFav feedFav : feedFavs){
    		// The match map passed to dbReplace is made of url, hosturl, href and type, so
    		// fetching the same item again goes through dbReplace instead of adding a new row.
    		Map<String, String> map = new HashMap<String, String>();
    		map.put("url", feedFav.getUrl());
    		map.put("hosturl", feedFav.getHostUrl());
    		map.put("href", feedFav.getHref());
    		map.put("type", String.valueOf(feedFav.getType()));
    		getDatabase().dbReplace(feedFav, map);
    	}
    	// Recorded before the WebView is reset and isFeeding is cleared, so the worker sees a
    	// non-zero count when it leaves its wait loop.
    	feedCountMap.put(url, feedFavs.size());
    	//添加结束防止重复抓取,置空
    	resetWebView();
    	// parseSource runs on the JavaScript bridge thread, so the list refresh and the toast are
    	// posted to the UI thread.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshAdapter(recyclerView, mAuthor, "");
				ToastUtils.show(getApplicationContext(), String.format("%s获取到%s条新鲜事", mAuthor, feedFavs.size()));
			}
		});
    	// Clearing this last lets the polling loop in asyncGetFeedSource break on its next check.
    	isFeeding.set(false);
    	
    }
    /**
     * Builds the views and then starts the worker thread. The account list must come from the
     * intent or the saved state, because its size() is read without a null check.
     */
    @Override
   	protected void onCreateContent(Bundle savedInstanceState) {
    	setContentView(getContentViewId());
    	
        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        
        String dataListStr = "EXTRA_DATA_LIST";
        // A fresh start reads the queue from the intent; recreation uses the remaining queue that
        // onSaveInstanceState saved.
        if(savedInstanceState == null){
            acctMapList = this.getIntent().getStringArrayListExtra(dataListStr);
        } else{
        	acctMapList = savedInstanceState.getStringArrayList(dataListStr);
        }
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        
        //标题栏双击事件
        toolbar.setOnClickListener(new View.OnClickListener() {
			private long lastClickTime = 0L;

			@Override
			public void onClick(View v) {
				// Two toolbar clicks less than 300 ms apart count as a double click; every click
				// updates the timestamp.
				if (System.currentTimeMillis() - lastClickTime < 300) {
					titleBarDoubleClick();
				}
				lastClickTime = System.currentTimeMillis();
			}
        });
        
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title shows how many accounts are queued; refreshActionBarTitle later replaces it as
        // entries are taken.
        getSupportActionBar().setTitle(String.format("还剩%s项", acctMapList.size()));
        getSupportActionBar().setSubtitle("1.第一项");
        
       TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        
        PreferenceManager.getDefaultSharedPreferences(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        recyclerView.setHasFixedSize(true);
        
        webView = (WebView) findViewById(R.id.webView);
        
        FloatingActionButton refreshButton = (FloatingActionButton) findViewById(R.id.fab_refresh);
        if(refreshButton!=null){
			refreshButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	try {
	            		webView.reload();
	                } catch (Exception e) {
	                	CrashHandler.getInstance().handleException(e);
	                }
	            }
	        });
	        // A long press abandons the wait for the current account by clearing isFeeding; the
	        // worker then counts that account and moves on.
	        refreshButton.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View view) {
	            	isFeeding.set(false);
	                return true;
	            }
	        });
        }
        
        MyReaderHelper.addOnOffsetChangedListener(appBarLayout, tabLayout, recyclerView, actionBarSize);
        
        setupWebView();
        
        // The worker runs until the queue is empty and then posts finish(). Its constructor also
        // creates the indefinite snackbar that later code updates.
        if(feedNewsThread!=null){
        	feedNewsThread.interrupt();
		}
        feedNewsThread = new FeedNewsThread(this);
        feedNewsThread.start();
        totalCount.set(acctMapList.size());
    }
    @Override
    protected void showToast() {
    	ToastUtils.show(getApplicationContext(), "新鲜事订阅成功!");
    }
	/**
	 * Configures the shared WebView. The JavaScript interface name injectedObject must match the
	 * name used in the script that webViewGetSource loads.
	 */
	@Override
   	public void setupWebView() {
		webView.addJavascriptInterface(new JavaSourceObject(this),"injectedObject");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 允许JavaScript执行
        webSettings.setSupportZoom(true);      //支持缩放
        webSettings.setDisplayZoomControls(false); //隐藏原生的缩放控件
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        
        webSettings.setAllowFileAccess(true);
        //设置数据库开启
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setTextZoom(100);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //是否允许缓存
        webSettings.setAppCacheEnabled(true);
        // 开启 Application Caches 功能
        String appCachePath = getApplicationContext().getCacheDir().getPath();
        webSettings.setAppCachePath(appCachePath);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Every progress update is passed to this_onProgressChanged, which checks the
                // login state for the current feed URL.
                this_onProgressChanged(view.getUrl(), newProgress);
            }
        });    
        // UIWebViewClient starts the delayed source read when a page finishes and blocks listed or
        // image requests.
        webView.setWebViewClient(new UIWebViewClient());
        webView.setVisibility(showWebView?WebView.VISIBLE:WebView.GONE);
    }
   
    /**
     * The check is keyed on the field mUrl, not on the url argument. When the login check fails,
     * it shows a toast, opens the browser at mUrl and then ends the whole process.
     */
    @Override
    protected void this_onProgressChanged(String url, int newProgress) {
    	if("about:blank".equals(mUrl)) return;
    	if(!EnumWebHost.isLogined(mUrl)){
    		ToastUtils.showLong(getActivity(), "登录失效，请重新登录！");
    		MyReaderHelper.openBrowserActivity(getBaseContext(), mUrl);
    		//关闭进程
    		android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
    	}
	}
    @Override
   	protected synchronized DataBaseProxy getDatabase(){
   		return DataBaseProxy.getInstance(getActivity());
   	}
    /**
     * Lists the stored rows for the current mUrl with type 0, newest updatetime first. A non-blank
     * keyword adds a title LIKE condition, with the keyword wrapped in % on both sides as a third
     * value.
     */
    @Override
    protected void refreshAdapter(final RecyclerView recyclerView, String author, String keyword) {
    	StringBuffer where = new StringBuffer(format("({0} = ? and {1} = ?)", "url", "type"));
	    String[] whereValues = {mUrl, String.valueOf(0)};
	    if(keyword!=null && keyword.trim().length()>0){
	    	where.append(format(" and {0} like ?", "title"));
	    	whereValues = JavaUtils.append(whereValues, format("%{0}%", keyword));
	     }
	    String order = format("{0} {1}", "updatetime", "DESC");
   		List<Map<String, String>> list = getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, where, whereValues, order);
        // Tapping a row opens a sheet with two choices, save offline or open in the browser with
        // FeedNews=true; a long press starts the offline save directly.
        recyclerView.setAdapter(new DefaultRecyclerViewAdapter(this, list, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
				@Override
				public void onClick(View view, final Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
					new ActionSheetDialog(getActivity()).builder()
														.setCancelable(true)
														.setCanceledOnTouchOutside(true)
														.addSheetItem("离线保存", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
										                    @Override
										                    public void onClick(int which) {
										                    	startOfflineService(itemValueMap);
										                    }
										                })
										                .addSheetItem("打开网页", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
										                    @Override
										                    public void onClick(int which) {
										                		String url = itemValueMap.get("href");
										                		String title = itemValueMap.get("title");
										                		Map<String, String> extras = new HashMap<String, String>();
										                		extras.put("FeedNews", "true");
										                		MyReaderHelper.openBrowserActivity(getActivity(), url, title, extras);
										                    }
									                	}).show();
				}
				@Override
				public boolean onLongClick(View view,
						final Map<String, String> map,
						DefaultRecyclerViewAdapter.ViewHolder holder,
						int position) {
					ToastUtils.show(view.getContext(), "开始保存网页:"+map.get("title"));
					startOfflineService(map);
					return true;
				}
				@Override
				public void update(Map<String, String> map, int position) {}
		}){
			@Override
			public View getContentView() {
				return recyclerView;
			}

			@Override
			public void onBindViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
				super.onBindViewHolder(holder, position);
				Map<String, String> map = mValues.get(position);
				holder.mTitleView.setTextColor(holder.color.getDefaultColor());
				if(holder.mTitleView!=null){
					// The title gets the fuzzy updatetime in brackets. Because the title view's
					// current text is used, the suffix is built on whatever super.onBindViewHolder
					// put there.
					String updateTimeFormated = DateUtils.getFuzzy2(map.get("updatetime"));
					String title = FetchFeedListActivity.this.format("{0} [{1}]", holder.mTitleView.getText(), updateTimeFormated);
					holder.mTitleView.setText(title);
				}
				if(holder.mStatusBarView!=null){
					StringBuffer sb = new StringBuffer();
					// For position 0 the status line starts "[1] , " and then shows updatetime and
					// href, separated by commas.
					sb.append("[").append(position+1).append("] ").append(", ")
					.append(map.get("updatetime")).append(", ")
					.append(map.get("href"));
					holder.mStatusBarView.setText(sb.toString());
				}
			}
			@Override
			public boolean onBindImageViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, Map<String, String> map) {
				String href = map.get("href");
				// Rows whose href matches PatternUtils.isMpWeixin get a fixed icon; returning
				// false leaves the image to the default handling.
				if(StringUtils.isNotBlank(href) && PatternUtils.isMpWeixin(href)){
					Glide.with(holder.mImageView.getContext())
	                .load(R.drawable.favicon_weixin)
	                .error(R.drawable.icon_website_large)
	                .fitCenter()
	                .into(holder.mImageView);
					return true;
		    	}
				return false;
			}
		});
        
        // With an empty list and no snackbar yet, okPressed starts a load of mUrl; any exception
        // there is printed and ignored.
        if ((list==null || list.size()==0) && snackbar==null) {
        	try{
        		okPressed();//自动刷新
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
        refreshActionBarTitle();
    }
    @Override
   	public boolean onCreateOptionsMenu(Menu menu) {
       // Inflate the menu; this adds items to the action bar if it is present.
       getMenuInflater().inflate(R.menu.get_feednews_actions, menu);
       
       final MenuItem checkable_menu = menu.findItem(R.id.action_showHtml);
       if (null != checkable_menu) {
      	 checkable_menu.setChecked(showWebView);
      }

       return true;
   	}
    @Override
   	public boolean onOptionsItemSelected(MenuItem item) {
       // Handle item selection
       switch (item.getItemId()) {
           // Deletes every displayed row from the database by _id, one at a time, and then empties
           // the adapter.
           case R.id.action_clear:
        	   if(recyclerView.getAdapter() instanceof IViewAdapter){
            		IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
            		for(int i=0;i<adapter.getItemCount();i++){
            			Map<String, String> map = adapter.getData(i);
            			Map<String, String> whereValuesMap = new HashMap<String, String>();
            			whereValuesMap.put("_id", map.get("_id"));
		         		getDatabase().dbDelete(Mr_FeedFav.TABLE_NAME, whereValuesMap);
            		}
            		adapter.getDataMaps().clear();
    		    	adapter.refreshItems();
           	   }
        	   refreshActionBarTitle();
               return true;
           case R.id.action_savesrc:
           	// Reads the live DOM's html innerHTML and shares it as plain text after
           	// jsValueToString turns the JavaScript result into a string.
           	webView.evaluateJavascript("document.getElementsByTagName('html')[0].innerHTML", new ValueCallback<String>() {

				@Override
				public void onReceiveValue(String value) {
					String src = MyReaderHelper.jsValueToString(value);
					MyReaderHelper.shareSysText(getActivity(), src);
				}
			});
        	   
               return true;
           case R.id.action_showHtml:
               item.setChecked(!item.isChecked());
               // Updates the static flag as well, so the choice also applies to WebViews set up
               // later.
               showWebView = item.isChecked();
               webView.setVisibility(showWebView?WebView.VISIBLE:WebView.GONE);
               return true;
           case R.id.action_timeout:
           	// Asks for a new per-account timeout in seconds, with 30 as the default shown. Only
           	// digit-only input is stored, so a blank entry or a negative value shows the hint
           	// toast instead.
           	final EditText editText = new EditText(this);
               AlertDialog.Builder inputDialog = 
               new AlertDialog.Builder(this);
               int feednews_timeout = PreferencesUtils.getInt(getApplicationContext(), FEEDNEWS_TIMEOUT, 30*1);
               inputDialog.setTitle(String.format("请输入超时时间(%s)秒", feednews_timeout)).setIcon(android.R.drawable.sym_def_app_icon).setView(editText);
               inputDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
      					@Override
      					public void onClick(DialogInterface dialog, int which) {
      						if(StringUtils.isNumeric(editText.getText().toString())){
      							PreferencesUtils.putInt(getApplicationContext(), FEEDNEWS_TIMEOUT, Integer.valueOf(editText.getText().toString()));
	      						ToastUtils.show(getApplicationContext(), "设置成功!");
	      					}else{
	      						ToastUtils.show(getApplicationContext(), "请输入超时时间!");
	      					}
      					}
      			}).setNegativeButton("取消", null).show();
               return true;
           default:
               return super.onOptionsItemSelected(item);
       }
   	}
    /**
     * Shows the current queue size, which shrinks as getNextUrl takes entries, so it counts
     * accounts not yet started.
     */
    @Override
	public void refreshActionBarTitle() {
		if(getSupportActionBar()!=null){
			getSupportActionBar().setTitle(String.format("总共%s项", acctMapList.size()));
		}
	}
	@Override
	public CharSequence getPageTitle2() {
		return recyclerView!=null
				&& recyclerView.getAdapter()!=null
				? String.format("[%s项]", recyclerView.getAdapter().getItemCount())
						: "";
	}
    /**
     * If a snackbar is showing, a press only dismisses it and returns false. Otherwise it clears
     * the list, shows an indefinite progress snackbar with the optional index extra and reloads
     * mUrl.
     */
    @Override
   	public boolean okPressed() throws Exception {
       	if(snackbar!=null && snackbar.isShown()){
       		snackbar.dismiss();
       		snackbar = null;
       		return false;
       	}
       	if(recyclerView.getAdapter() instanceof IViewAdapter){
       		IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
       		adapter.getDataMaps().clear();
	    	adapter.refreshItems();
       	}
       	final String integer = getIntent().getStringExtra("myreader.EXTRA_INDEX_STR");
       	final String message = String.format("正在获取新鲜事%s...", integer==null?"":integer);
       	
       	snackbar = Snackbar.make(recyclerView, message, Snackbar.LENGTH_INDEFINITE);
       	snackbar.show();//显示提示
       	//waiting for final result
       	webView.loadUrl(mUrl);
       return true;
   	}
    
    /**
     * When the page title contains the site marker and both corner brackets, it returns the text
     * between the first 「 and the first 」; for example, "…「Foo」…" gives "Foo". Any other title is
     * returned unchanged.
     */
    @Override
    public String getAuthor(String pageTitle) {
       	if(pageTitle.contains("微小宝数据分析平台") && pageTitle.contains("「") && pageTitle.contains("」")){
   			int x1 = pageTitle.indexOf("「")+1;
   			int x2 = pageTitle.indexOf("」");
   			String author = pageTitle.substring(x1, x2);
   			return author;
   		}
   		return pageTitle;
    }
    @Override
    public long getDelayedGetSource() {
    	return DELAYED_GETSOURCE;
    }
    public void obtainService(String message, String stype, int updateTimes) {
   		obtainService(message, stype, updateTimes, mUrl, acctMap.get("title"));
   	}
    public void obtainService(String message, String stype, int updateTimes, String mUrl, String title) {
    	
    }
   	/**
   	 * Adds "-" and the display name only once; for example, "Foo" becomes "Foo-" plus the display
   	 * name, and a name that already ends with it is returned unchanged.
   	 */
   	@Override
    public String formatAuthor(String author) {
   		if(author.endsWith(getDisplayName())){
   			return author;
   		}
   		return String.format("%s-%s", author, getDisplayName());
   	}
   	@Override
    public String formatTitle(String title) {
   		if(title.endsWith(getDisplayName())){
   			return title;
   		}
   		return String.format("%s | %s", title, getDisplayName());
   	}
   	/**
   	 * Any parse failure returns the input string unchanged.
   	 */
   	@Override
	public String formatDate(String dateString) {
		try{
			return DateUtils.formatDateStr("yyyy-MM-dd HH:mm:ss", dateString);
		}catch(Exception e){
			e.printStackTrace();
			return dateString;
		}
	}
	/**
	 * The offline task title joins the item title and the current author with an underscore.
	 * Images are saved and videos are not; errors are reported and shown as a retry toast.
	 */
	private void startOfflineService(Map<String, String> map) {
    	try{
        	String url = map.get("href");
    		String title = String.format("%s_%s", map.get("title"), mAuthor);
    		
    		Map<String, Object> extras = new HashMap<String, Object>();
    		extras.put("EXTRA_START_SERVICE", true);
    		extras.put("EXTRA_SAVE_IMAGES", true);
    		extras.put("EXTRA_SAVE_VIDEOS", false);
    		extras.put("EXTRA_TASK_TITLE", title);
    		extras.put("EXTRA_TASK_AUTHOR", mAuthor);
    		MyReaderHelper.startOfflineService(getActivity(), url, extras);
    	}catch(Exception e){
    		CrashHandler.getInstance().handleException(e);
    		ToastUtils.show(getActivity(), "离线失败!请重试!");
    	}
    }
    
    /**
     * Only acts when mAutoFinish is "true". It sleeps on the calling thread for the given delay
     * before finishing, so it blocks whichever thread calls it.
     */
    @Override
    protected boolean isFinishable(long delayed) {
    	if(!"true".equals(mAutoFinish)){
    		return false;
    	}
    	if (snackbar != null) {
    		snackbar.dismiss();
    	}
    	sleep(delayed);
    	finish();
    	return true;
    }
   	/**
   	 * The checks run in a fixed order: auto-finish first, then the no-more-pages refresh, then
   	 * success handling. The first one that applies returns true.
   	 */
   	@Override
   	protected boolean afterParseSource(long timeout, String url, boolean success){
       	if (isFinishable(timeout)) {
       		return true;
       	}
       	if (isFetchMore(url)) {
       		return true;
       	}
       	if (success) {
       		if (snackbar != null) {
       			snackbar.dismiss();
       		}
       		refreshActionBarTitle();
       		return true;
       	}
       	return false;
   	}
    /**
	 * 获取更多
	 */
	@Override
	protected boolean isFetchMore(String url) {
	   	//获取更多
		if ("false".equals(mGetMore)) {//如果为新增模式，手动刷新列表
	   		// When mGetMore is "false", the list is reloaded from the database instead of fetching
	   		// more pages.
	   		if (snackbar != null) {
	   			snackbar.dismiss();
	   		}
	   		refreshAdapter(recyclerView, url, "");
	   		
	   		return true;
	   	}
	   	return false;
	}
	/**
	 * An interrupt is caught and printed here, so interrupting a caller only cuts the current
	 * sleep short and does not stop its loop.
	 */
	@Override
	protected void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The script must run on the main thread, so it is posted to the WebView with the given delay
	 * instead of being loaded directly.
	 */
	@Override
    public void webViewGetSource(final WebView webView, final String url, long mills) {
    	//和js交互, 必须在主线程中使用
    	webView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// This skips the read if the WebView has since moved on, for example to
				// about:blank or to the next account, so a late callback does not report the wrong
				// page.
				if(PatternUtils.isSameUrl(url, webView.getUrl())){
					String js = "javascript:window.injectedObject.getSource(window.location.href,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');";
					webView.loadUrl(js);
				}
			}
		}, mills);
    }
	/**
	 * Skips the insert when a row with the same url value is already in the adapter; this assumes
	 * the adapter is an IViewAdapter.
	 */
	@Override
	public void addRecyclerViewItem(int position, Map<String, String> map) {
		if(!((IViewAdapter) recyclerView.getAdapter()).hasItem("url", map.get("url"))){
			((IViewAdapter) recyclerView.getAdapter()).addItem(position, map);
		}
	}
	/**
	 * Interrupting the worker only wakes it from a sleep; it then stops on its own isDestroyed
	 * checks. The WebView is detached from its parent before it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(feedNewsThread!=null){
			feedNewsThread.interrupt();
		}
		if(webView!=null){
			webView.stopLoading();
			if(webView.getParent() instanceof ViewGroup){
				((ViewGroup) webView.getParent()).removeView(webView);
			}
			webView.removeAllViews();
			webView.destroy();
		}
	}
	@Override
    protected Activity getActivity() {
    	return this;
    }

	@Override
	public void setupViewPager(ViewPager viewPager) {
		
	}
	@Override
	public int getContentViewId() {
		return R.layout.activity_weixin_newrank;
	}
	@Override
	protected String getReceiverName() {
		return null;
	}
	/**
	 * Bridge object exposed to page JavaScript as injectedObject; getSource is called on the
	 * WebView's JavaScript thread, not the UI thread.
	 */
	public class JavaSourceObject implements IProtectedClass {
		protected Activity mInstance;
        public JavaSourceObject(Activity instance) {
        	this.mInstance = instance;
        }
        /**
         * Ignores reports from about:blank, the page that resetWebView loads between accounts.
         */
        @JavascriptInterface 
        public void getSource(String url, String html) {
        	if("about:blank".equals(url)) return;
        	parseSource(url, html);
        }
    }
	/**
	 * Controls navigation and resource loading for the fetch WebView.
	 */
	class UIWebViewClient extends WebViewClient{
        //页面加载的时候
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself, and true blocks the
            // navigation.
            if("about:blank".equals(url)) return false;
            //不跳转浏览器
            boolean shouldOverrideUrlLoading = PreferencesUtils.getBoolean(view.getContext(), "shouldOverrideUrlLoading", false);
            // When the shouldOverrideUrlLoading preference is true, every link navigation is
            // blocked; otherwise only URLs matched by BlackUrls are blocked.
            if(shouldOverrideUrlLoading){
                return true;
            }
            if(BlackUrls.shouldInterceptRequest(url)){
            	return true;
            }
            return false;  
        }  
        /**
         * Schedules the source read for mUrl after getDelayedGetSource() plus DelayTimes
         * milliseconds; with DelayTimes at 0 that is 3.6 s.
         */
        @Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			webViewGetSource(webView, mUrl, getDelayedGetSource()+DelayTimes);
		}
        /**
         * The user decides for each certificate error whether the load continues or stops.
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error){
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage("访问网址证书错误，是否继续？");
                builder.setPositiveButton("继续访问", new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                handler.proceed();
                        }
                });
                builder.setNegativeButton("取消访问", new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                        }
                });
                builder.create().show();
        }
        @Override
    	public WebResourceResponse shouldInterceptRequest(WebView view, final String url)
    	{
    		// A listed URL gets an empty response, and the refusal is logged from the UI thread.
    		if(url!=null && BlackUrls.shouldInterceptRequest(url)){
    			runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.w(ViewOfflineActivity.class.getSimpleName(), "请求被拒绝："+url);
					}
    			});
    			return new WebResourceResponse(null, null, null);
    		}
    		//拦截图片请求
    		if((url!=null && url.toLowerCase(Locale.CHINA).matches(".*\\.(jpg|png|jpeg|gif|bmp).*")) 
    			|| url.toLowerCase(Locale.CHINA).matches(".*=(jpg|png|jpeg|gif|bmp).*")){
    			// Reached for URLs whose lowercased text contains an image extension after a dot
    			// or an equals sign, such as "a.PNG?w=1" or "fmt=jpeg"; an empty response keeps
    			// images from loading.
    			return new WebResourceResponse(null, null, null);
    		}
    		
    		// null lets the WebView fetch everything else normally.
    		return null;
        }

    }
	/**
	 * Removes the head of the queue and sets mUrl, mHostUrl, mAuthor and mParentId from its url,
	 * title and _id columns. The caller must check first that the queue is not empty.
	 */
	private String getNextUrl() {
		acctMap = CsvUtil.csvToMap(acctMapList.remove(0));
		
		mUrl = acctMap.get("url");
		mHostUrl = MyReaderHelper.getHostDomain(mUrl);
	    mAuthor = acctMap.get("title");
	    mParentId = acctMap.get("_id");
		obtainService("开始获取", "next", -1);
		Log.d(TAG, String.format("开始获取%s=%s", mAuthor, mUrl));
		return mUrl;
	}
	/**
	 * Runs on the UI thread for each new account. It looks for stored rows with this url, type 0,
	 * the URL's host and INITED state; with none it loads the page and returns true. With rows
	 * present it records their count, so the account counts as a success without a fetch.
	 */
	protected boolean refreshAdapter(final String url, String author) {
		StringBuffer where = new StringBuffer(format("({0} = ? and {1} = ? and {2} = ? and {3} = ?)"
				, "url"
				, "type"
				, "hosturl"
				, "state"));
	    String[] whereValues = {url, String.valueOf(0), MyReaderHelper.getHostDomain(url), String.valueOf(EnumState.INITED.state)};
	    if(author!=null && author.trim().length()>0){
	    	where.append(format(" and {0} like ?", "title"));
	    	whereValues = JavaUtils.append(whereValues, format("%{0}%", author));
	     }
	    String order = format("{0} {1}", "updatetime", "DESC");
		List<Map<String, String>> list = getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, where, whereValues, order);
		recyclerView.setAdapter(new DefaultRecyclerViewAdapter(this, list, null));
		
		if(list==null ||  list.size()==0){
			webView.loadUrl(url);
			return true;
		}else{
			feedCountMap.put(url, list.size());
		}
		return false;
	}
	/**
	 * Worker loop run from FeedNewsThread, one pass per queued account. It stops when the queue is
	 * empty or the activity is finishing or destroyed. While the network is down it waits a second and retries
	 * without taking an entry off the queue.
	 */
	protected Integer asyncGetFeedSource(Activity activity) {
		// The queue is only taken from inside the loop after the network check, so a network
		// outage waits without consuming entries.
		while(acctMapList.size()>0){
            if(activity.isFinishing() || activity.isDestroyed()) break;
            isFeeding.set(true);
            if(!WifiUtils.isNetWorkAvailable(activity)){
            	obtainService("网络不可用!正在等待网络可用...", "updateText", -1);
            	sleep(1000);
            	continue;
            }
            // Clearing the WebView first keeps the previous account's page from being read as this
            // account's source.
            resetWebView();//每次重置
            final String nextUrl = getNextUrl();
			//开始抓取某个网页
            activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshSubtitle();
					refreshAdapter(nextUrl, "");
				}
			});
			//超时控制, 默认30s
			int feednews_timeout = PreferencesUtils.getInt(getApplicationContext(), FEEDNEWS_TIMEOUT, 30*1);
			// Waits for up to the configured timeout, one second per step, and stops early when
			// parseSource or a long press clears isFeeding.
			for(int progress=0;progress<feednews_timeout;progress++){
				if(!isFeeding.get() || activity.isDestroyed()) break;
				
				// Every third second the source is read again with no delay; with the default 30
				// that is at seconds 3, 6, … 27, nine polls in all.
				if(progress>0 && progress %3 ==0){
					Log.d(TAG, String.format("定时轮询%s:(%s)%s", progress, urlTitleMap.get(nextUrl), nextUrl));
					webViewGetSource(webView, nextUrl, 0);
				}
				sleep(1000);
				final String startMsg = String.format("正在获取%s的新鲜事[%s秒]...", mAuthor, progress+1);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (snackbar != null) {
							snackbar.show();
							snackbar.setText(startMsg);
						}
					}
				});
			}
			// Success is decided only by feedCountMap for this URL, so a count left from an
			// earlier identical URL in the queue also counts as a success.
			if(feedCountMap.get(nextUrl)==null || feedCountMap.get(nextUrl)==0) {
				failCount.incrementAndGet();
			}else{
				successCount.incrementAndGet();
			}
			
            activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshSubtitle();
				}
			});
			// Pauses between accounts for 3000 ms up to just under 8000 ms, picked at random.
			sleep((long) (3000+Math.random()*(5000)));
		}
		return 0;
	}
	/**
	 * Background runner for asyncGetFeedSource that holds the activity only weakly.
	 */
	class FeedNewsThread extends java.lang.Thread {
	    // Weak reference to the activity
	    private final WeakReference<Activity> weakActivity;
	    
	    FeedNewsThread(Activity instance) {
		    weakActivity = new WeakReference<Activity>(instance);
	    	snackbar = Snackbar.make(recyclerView, "正在获取新鲜事", Snackbar.LENGTH_INDEFINITE);
			snackbar.show();
	    }

	    /**
	     * Returns without working if the activity is already gone. Otherwise finish() is posted in
	     * finally, so the screen closes when the queue ends or the loop throws.
	     */
	    public void run() {
	    	Activity activity = weakActivity.get();
	        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
	            return;
	        }
	        try{
	        	asyncGetFeedSource(activity);
	        }finally{
	        	activity.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					finish();
    				}
    			});
	        }
	    }
	}
	/**
	 * 异步获取新鲜事的任务
	 */
    class FeedNewsAsyncTask extends AsyncTask<String, Integer, Integer> {
        // Weak reference to the activity to avoid a memory leak
        private final WeakReference<Activity> weakActivity;
        
        /**
         * Another runner for the same loop, as an AsyncTask. It returns -1 without fetching when
         * the activity is gone, and it finishes the activity on completion.
         */
        FeedNewsAsyncTask(Activity instance) {
        	this.weakActivity = new WeakReference<Activity>(instance);
        }
        @Override
        protected Integer doInBackground(String... params) {
            Activity activity = weakActivity.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return -1;//取消抓取
            }
        	return asyncGetFeedSource(activity);
        }
        @Override
        protected void onPostExecute(Integer result) {
        	finish();
        }
    }

	/**
	 * The number is the count of accounts done plus one; for example, 2 successes and 1 failure
	 * give "#4 author [2/1]".
	 */
	protected void refreshSubtitle() {
    	int i = successCount.get()+failCount.get()+1;
    	getSupportActionBar().setSubtitle(String.format("#%s %s [%s/%s]"
		, i
		, mAuthor
		, successCount
		, failCount));
	}

    /**
     * Posted to the UI thread because the worker and the JavaScript bridge call it. It stops the
     * current load and shows about:blank, which the other handlers ignore.
     */
    protected void resetWebView() {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.stopLoading();
    			webView.loadUrl("about:blank");//顺便擦除
			}
		});
    }

}
