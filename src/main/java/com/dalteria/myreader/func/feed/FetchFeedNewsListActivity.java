/*
 * Shows the list of feed articles for one source URL. The list is filled either from rows cached
 * in the database or by loading the page in a hidden WebView and passing its HTML to a subclass
 * parser. When HTML arrives in the intent, it is parsed at once and the screen closes. Otherwise
 * the WebView loads mUrl, and after each page finish a delayed script sends the page's HTML back
 * through the injected JavaSourceObject into parseSource. Subclasses supply the layout, parser and
 * display name, and call addRecyclerViewItem, afterParseSource, isFetchMore and isFinishable to
 * add rows and decide when fetching ends. The snackbar field is shared by okPressed,
 * refreshAdapter and the JavaScript callback as the sign of a fetch in progress.
 */
package com.dalteria.myreader.func.feed;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.myreader.IProtectedClass;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.browser.BlackUrls;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.func.offline.ViewOfflineActivity;
import com.dalteria.myreader.utils.AndroidUtils;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Concrete feeds implement the three abstract methods. Their layout must contain the appbar,
 * toolbar, tabs, recyclerview and webView ids, because onCreateContent uses toolbar, recyclerview
 * and webView without null checks; fab_refresh is optional.
 */
public abstract class FetchFeedNewsListActivity extends MyReaderActivity {
    protected static final String TAG = FetchFeedNewsListActivity.class.getSimpleName();
    /**
     * Public key constant that nothing in this class reads.
     */
    public static final String WeixinNewest_VSCROLLPOS = "WeixinNewest_vScrollPos";

    protected String mUrl;             //url
    protected String mHtml;
    protected String mHostUrl;
    protected String mType;             //type
    protected String mAuthor;           //title
    protected String mParentId;
    /**
     * Only the literal "true" counts. It closes the page 30 seconds after creation, and it makes
     * isFinishable finish after a parse.
     */
    protected String mAutoFinish;       //自动退出
    /**
     * Only the literal "false" counts: isFetchMore then stops fetching and reloads the list from
     * the database.
     */
    protected String mGetMore;          //获取更多
    /**
     * When this is "true", the window shrinks to 1x1 pixel at the top-left corner while the page
     * loads and is parsed.
     */
    protected String mHooligan;          //流氓那啥

    /**
     * Static, so the visibility chosen in the menu carries over to every instance in the process.
     */
    public static boolean showWebView = false;
    protected WebView webView;
    protected RecyclerView recyclerView;
    /**
     * Extra milliseconds added to the delay that onPageFinished schedules. It is private and stays
     * 0, so each page finish waits the same as the first request.
     */
    private int DelayTimes = 0;

    /**
     * Delay in milliseconds before the page source is requested: 30 * 60 * 2 = 3600 ms, returned
     * by getDelayedGetSource.
     */
    private static int DELAYED_GETSOURCE = 30 * 60 * 2;

    public abstract int getContentViewId();
    public abstract void parseSource(String url, String html);
    public abstract String getDisplayName();

    /**
     * okPressed creates this to show a fetch is running. JavaSourceObject.getSource parses only
     * while it is null or still showing, and refreshAdapter starts a fetch only while it is null.
     */
    protected Snackbar snackbar;
    protected int start = 0;
    protected boolean isError = false;

    @Override
    protected String getReceiverName() {
        return null;
    }

    @Override
    public void setupViewPager(ViewPager pager) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(getContentViewId());
        AppBarLayout appBarLayout = findViewById(R.id.appbar);

        // A fresh launch reads the intent extras. A recreated activity reads the same keys from
        // the saved bundle.
        if (savedInstanceState == null) {
            mUrl = getIntent().getStringExtra("url");
            mHtml = getIntent().getStringExtra("HTML");
            mAuthor = getIntent().getStringExtra("title");
            mParentId = getIntent().getStringExtra("_id");
            mType = getIntent().getStringExtra("type");
            mHostUrl = getIntent().getStringExtra("hosturl");
            mGetMore = getIntent().getStringExtra("myreader.EXTRA_GET_MORE");
            mAutoFinish = getIntent().getStringExtra("myreader.EXTRA_AUTO_FINISH");
            mHooligan = getIntent().getStringExtra("myreader.EXTRA_MODE_HOOLIGAN");
        } else {
            mUrl = savedInstanceState.getString("url");
            mHtml = savedInstanceState.getString("HTML");
            mAuthor = savedInstanceState.getString("title");
            mParentId = savedInstanceState.getString("_id");
            mType = savedInstanceState.getString("type");
            mHostUrl = savedInstanceState.getString("hosturl");
            mGetMore = savedInstanceState.getString("myreader.EXTRA_GET_MORE");
            mAutoFinish = savedInstanceState.getString("myreader.EXTRA_AUTO_FINISH");
            mHooligan = savedInstanceState.getString("myreader.EXTRA_MODE_HOOLIGAN");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            // Each tap stores its time here, and two taps less than 300 ms apart call
            // titleBarDoubleClick. Taps at 1000 and 1250 ms trigger it (250 < 300); taps at 1000
            // and 1400 ms do not.
            long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if(System.currentTimeMillis() - lastClickTime < 300){
                    titleBarDoubleClick();
                }
                lastClickTime = System.currentTimeMillis();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mAuthor);
        // The subtitle shows the source URL under the feed title.
        getSupportActionBar().setSubtitle(mUrl);

        TabLayout tabLayout = findViewById(R.id.tabs);

        PreferenceManager.getDefaultSharedPreferences(this);

        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);

        // webview
        webView = findViewById(R.id.webView);

        FloatingActionButton fab_refresh = findViewById(R.id.fab_refresh);
        if(fab_refresh != null){
            fab_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Refresh errors go to CrashHandler instead of crashing the activity.
                        okPressed();
                    }catch (Exception e){
                        CrashHandler.getInstance().handleException(e);
                    }
                }
            });
        }
        MyReaderHelper.addOnOffsetChangedListener(appBarLayout,tabLayout,recyclerView, actionBarSize);

        // 若有本地html数据,优先解析
        if(StringUtils.isNotBlank(mHtml)){
            // An empty adapter is installed first, because addRecyclerViewItem casts
            // recyclerView.getAdapter() and would fail with no adapter.
            recyclerView.setAdapter(new DefaultRecyclerViewAdapter(this, new ArrayList<Map<String, String>>(), null));
            parseSource(mUrl, mHtml);
            showToast();
            // The activity closes right after parsing, so on this path the list is never shown to
            // the user.
            finish();
        }else {
            setupWebView();
            // The first source request is scheduled before any page has loaded. The delayed task
            // returns early unless the WebView is already on mUrl, and onPageFinished schedules
            // another request.
            webViewGetSource(webView, mUrl, getDelayedGetSource());
            AndroidUtils.webview_scrollToBottom(webView);

            // 30秒后自动退出
            if("true".equals(mAutoFinish)){
                // Posted on the RecyclerView so it runs on the main thread. It fires 30,000 ms
                // later whatever state the fetch is in.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 30 * 1000L);
            }

            // 流氓模式
            if("true".equals(mHooligan)){
                Window window = getWindow();
                // Pins the window to the top-left corner. With width and height set to 1, the
                // WebView still loads the page but hardly any of it is visible.
                window.setGravity(Gravity.START | Gravity.TOP);
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.x = 0;
                attributes.y = 0;
                attributes.height = 1;
                attributes.width = 1;
                window.setAttributes(attributes);
            }

            // Loads the cached rows. If none exist and no fetch has started yet, refreshAdapter
            // calls okPressed, which begins loading mUrl.
            refreshAdapter(recyclerView, mAuthor, "");
        }
    }

    protected void showToast(){
        ToastUtils.show(getApplicationContext(), "新鲜事订阅成功!");
    }

    /**
     * This must run before any source request. The injected script calls window.injectedObject,
     * the name registered here, and it needs JavaScript enabled.
     */
    public void setupWebView() {
        //add original exposed object
        webView.addJavascriptInterface(new JavaSourceObject(this), "injectedObject");

        webView.getSettings().setJavaScriptEnabled(true);
        // Blocking images here, together with shouldInterceptRequest returning empty responses for
        // image URLs, keeps the page load to markup and scripts.
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setAllowFileAccess(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Every progress step goes to this_onProgressChanged, so the login check runs many
                // times during one load.
                FetchFeedNewsListActivity.this.this_onProgressChanged(view.getUrl(), newProgress);
            }
        });

        webView.setWebViewClient(new UIWebViewClient());
        webView.setVisibility(showWebView ? View.VISIBLE : View.GONE);
    }
    /**
     * Keeps navigation inside the WebView, requests source after each load, asks about certificate
     * errors and drops blocked or image requests.
     */
    class UIWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A stored preference "shouldOverrideUrlLoading" set to true cancels every navigation,
            // and so does a URL on the block list; any other URL loads in this WebView.
            if (PreferencesUtils.getBoolean(view.getContext(), "shouldOverrideUrlLoading",false)) {
                return true;
            }
            if (BlackUrls.shouldInterceptRequest(url)) {
                return true;
            }
            return false;
        }
        @Override
        public void onPageFinished(WebView view, String weburl) {
            super.onPageFinished(view, weburl);
            // 延时通过注入的JS对象获取网页源码
            webViewGetSource(webView, mUrl, getDelayedGetSource() + DelayTimes);

        }
        /**
         * 证书错误时由用户选择是否继续访问
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The load pauses until the user picks a button: the positive one calls proceed and
            // the negative one calls cancel.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext()); // 提醒用户并让其选择是否继续
            builder.setMessage("访问网址证书错误，是否继续？");
            builder.setPositiveButton("继续访问", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed(); // 继续访问
                }
            });
            builder.setNegativeButton("取消访问", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel(); // 取消访问
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // 拦截被屏蔽的地址和图片请求
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
            // The WebView calls this method on a background thread, so the log line is posted to
            // the UI thread. A response with null MIME type, encoding and data gives the page an
            // empty resource instead of the network one.
            if(url != null && BlackUrls.shouldInterceptRequest(url)){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(ViewOfflineActivity.class.getSimpleName(), "请求被拒绝：" + url);
                    }
                });
                return new WebResourceResponse(null, null, null);
            }else if((url != null && url.toLowerCase(Locale.CHINA).matches(".*\\.(jpg|png|jpeg|gif|bmp).*"))
                    || url.toLowerCase(Locale.CHINA).matches(".*=(jpg|png|jpeg|gif|bmp).*")){
                return  new WebResourceResponse(null, null, null);
            }
            return null;
        }
    }
    /**
     * Does nothing for about:blank. Otherwise, when EnumWebHost.isLogined reports false for mUrl,
     * it opens the browser activity on mUrl and then ends the whole process, because
     * exitWhenLoggedOut is the constant true.
     */
    protected void this_onProgressChanged(String url, int progress) {
        if("about:blank".equals(mUrl)){
            return;
        }
        final boolean exitWhenLoggedOut = true;
        if(!EnumWebHost.isLogined(mUrl)){
            MyReaderHelper.openBrowserActivity(getBaseContext(), mUrl);

            if(exitWhenLoggedOut){
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        }
    }

    /**
     * Synchronized on the activity. It returns the DataBaseProxy for this context.
     */
    protected synchronized DataBaseProxy getDatabase(){
        return DataBaseProxy.getInstance(getActivity());
    }

    /**
     * Queries Mr_FeedFav with "(url = ? and type = ? and hosturl = ?)" and the arguments mUrl, "0"
     * and mHostUrl, newest updatetime first. A non-blank where adds "and title like ?" with the
     * value wrapped in percent signs, so "news" becomes "%news%". The title parameter is not used.
     */
    protected void refreshAdapter(final RecyclerView recyclerView, String title, String where) {
        StringBuffer whereBuff = new StringBuffer(format("({0} = ? and {1} = ? and {2} = ?)", "url", "type", "hosturl"));
        String[] whereArgs = new String[]{this.mUrl, String.valueOf(0), this.mHostUrl};
        if(where != null && where.trim().length()>0){
            whereBuff.append(format(" and {0} like ?","title"));
            whereArgs = JavaUtils.append(whereArgs, format("%{0}%", where));
        }
        String order = format("{0} {1}", "updatetime", "DESC");
        final List<Map<String, String>> datas = getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, whereBuff, whereArgs, order);

        // Tapping a row opens a sheet to save it offline or open it in the browser. A long press
        // starts the offline save at once and consumes the event.
        recyclerView.setAdapter(new DefaultRecyclerViewAdapter(this, datas, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
            @Override
            public void onClick(View view, final Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                new ActionSheetDialog(FetchFeedNewsListActivity.this.getActivity())
                        .builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("离线保存", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        startOfflineService(itemValueMap);
                                    }
                                })
                        .addSheetItem("打开网页", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        String href = itemValueMap.get("href");
                                        String title = itemValueMap.get("title");

                                        Map<String, String> intentExtra = new HashMap<>();
                                        // Marks the browser launch as coming from a feed list.
                                        intentExtra.put("FeedNews", "true");
                                        MyReaderHelper.openBrowserActivity(FetchFeedNewsListActivity.this.getActivity(), href, title, intentExtra);
                                    }
                                }).show();
            }

            @Override
            public boolean onLongClick(View view, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                ToastUtils.show(view.getContext(), "开始保存网页:" + itemValueMap.get("title"));
                FetchFeedNewsListActivity.this.startOfflineService(itemValueMap);
                return true;
            }

            @Override
            public void update(Map<String, String> data, int position) {

            }
        }) {
            @Override
            public View getContentView(){
                return recyclerView;
            }
            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);

                Map<String, String> itemObject = mValues.get(position);

                // Holders are recycled, so the title color is reset to the holder's default on
                // every bind. The title then gets " [x]" appended, where x is DateUtils.getFuzzy2
                // of the row's updatetime.
                holder.mTitleView.setTextColor(holder.color.getDefaultColor());

                if (holder.mTitleView != null) {
                    String updatetime = itemObject.get("updatetime");
                    updatetime = DateUtils.getFuzzy2(updatetime);
                    String rightTextValue = updatetime;
                    CharSequence rightTextValueTmp = FetchFeedNewsListActivity.this.format("{0} [{1}]", holder.mTitleView.getText(), rightTextValue);
                    holder.mTitleView.setText(rightTextValueTmp);
                }
                if(holder.mStatusBarView != null){
                    // Builds the status line from the 1-based position. The third row reads "[3] ,
                    // <updatetime>, <href>".
                    StringBuffer buff = new StringBuffer().append("[").append(position + 1).append("] ");
                    buff.append(", ").append(itemObject.get("updatetime"));
                    buff.append(", ").append(itemObject.get("href"));
                    holder.mStatusBarView.setText(buff.toString());
                }
            }

            @Override
            public boolean onBindImageViewHolder(ViewHolder holder, Map<String, String> item) {
                String href = item.get("href");
                // When PatternUtils.isMpWeixin accepts the href, a fixed drawable icon is loaded
                // and true is returned. Returning false leaves the image to the adapter's default
                // handling.
                if(StringUtils.isNotBlank(href) && PatternUtils.isMpWeixin(href)){
                    Glide.with(holder.mImageView.getContext()).load(R.drawable.favicon_weixin).error(R.drawable.icon_website_large).fitCenter().into(holder.mImageView);
                    return true;
                }
                return false;
            }
        });

        // An empty result starts a network fetch only while snackbar is null. After a fetch, the
        // snackbar is dismissed but the field keeps its value, so a later refreshAdapter (for
        // example from isFetchMore) does not start the fetch again.
        if((datas == null || datas.size() == 0) && snackbar == null){
            try {
                okPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refreshActionBarTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.get_feednews_actions, menu);
        // The checked state mirrors the static showWebView flag.
        MenuItem item = menu.findItem(R.id.action_showHtml);
        if (item != null) {
            item.setChecked(showWebView);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_showHtml:
                item.setChecked(!item.isChecked());
                showWebView = item.isChecked();
                webView.setVisibility(showWebView ? View.VISIBLE : View.GONE);
                return true;

            case R.id.action_savesrc:{
                // evaluateJavascript passes the result as a JSON-encoded string. jsValueToString
                // turns it back into plain HTML before it is shared as text.
                webView.evaluateJavascript("document.getElementsByTagName('html')[0].innerHTML;", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String html) {
                        MyReaderHelper.shareSysText(getActivity(), MyReaderHelper.jsValueToString(html));
                    }
                });
                return true;
            }

            case R.id.action_clear:{
                // Deletes each row in the list from Mr_FeedFav by its _id, one delete per row. It
                // then empties the adapter, which only happens when the adapter implements
                // IViewAdapter.
                if(recyclerView.getAdapter() instanceof IViewAdapter){
                    IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        Map<String, String> itemValueMap = adapter.getData(i);
                        Map<String, String> map = new HashMap<>();
                        map.put("_id", itemValueMap.get("_id"));
                        getDatabase().dbDelete(Mr_FeedFav.TABLE_NAME, map);
                    }
                    adapter.getDataMaps().clear();
                    adapter.refreshItems();
                }
                refreshActionBarTitle();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void refreshActionBarTitle() {
        // The title is mAuthor, then today's date, then the row count. With 12 rows the suffix is
        // "[12项]".
        String title = mAuthor + DateUtils.getCurrentDate("yyyy-MM-dd") + getPageTitle2();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public CharSequence getPageTitle2() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            // Empty when there is no adapter yet, so the title then ends with the date.
            return String.format("[%s项]", (recyclerView.getAdapter()).getItemCount());
        }
        return "";
    }

    /**
     * Works as a toggle. If a fetch snackbar is showing, it is dismissed and cleared, and false is
     * returned. Otherwise the list is emptied, an indefinite snackbar shows the optional
     * EXTRA_INDEX_STR, and mUrl is reloaded, which leads to source extraction through
     * onPageFinished.
     */
    public boolean okPressed() throws Exception {
        if(snackbar != null && snackbar.isShown()){
            snackbar.dismiss();
            snackbar = null;
            return false;
        }

        if(recyclerView.getAdapter() instanceof IViewAdapter){
            ((IViewAdapter) recyclerView.getAdapter()).getDataMaps().clear();
            ((IViewAdapter) recyclerView.getAdapter()).refreshItems();
        }

        String indexStr = "";
        String extra_indexstr = getIntent().getStringExtra("myreader.EXTRA_INDEX_STR");
        if(extra_indexstr != null) {
            indexStr = extra_indexstr;
        }

        String message = String.format("正在获取新鲜事%s...", indexStr);
        snackbar = Snackbar.make(this.recyclerView, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();

        webView.loadUrl(mUrl);

        return true;
    }


    /**
     * When the text contains the marker string, it returns what lies between the first 「 and the
     * first 」; "X「Feed」Y" gives "Feed". Both brackets must be present, in that order.
     */
    public String getAuthor(String author) {
        if(author.contains("微小宝数据分析平台")){
            int startIndex = author.indexOf('「') + 1;
            int endIndex = author.indexOf("」");
            return author.substring(startIndex, endIndex);
        }
        return author;
    }

    /**
     * Subclasses can override this to change how long each page has to render before its source is
     * read.
     */
    public long getDelayedGetSource() {
        return DELAYED_GETSOURCE;
    }

    protected Activity getActivity() {
        return FetchFeedNewsListActivity.this;
    }
    /**
     * Appends "-" and the display name unless the author already ends with it. With display name
     * "Feed", "Alice" becomes "Alice-Feed" and "Alice-Feed" stays unchanged.
     */
    public String formatAuthor(String author) {
        return author.endsWith(getDisplayName()) ? author : String.format("%s-%s", author, getDisplayName());
    }

    /**
     * Same rule as formatAuthor, but with " | " as the separator.
     */
    public String formatTitle(String title) {
        return title.endsWith(getDisplayName()) ? title : String.format("%s | %s", title, getDisplayName());
    }

    /**
     * Normalizes the time to "yyyy-MM-dd HH:mm:ss". If DateUtils throws, the input comes back
     * unchanged.
     */
    public String formatDate(String inputTime) {
        try {
            return DateUtils.formatDateStr("yyyy-MM-dd HH:mm:ss", inputTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputTime;
    }

    /**
     * Starts an offline save of the row's href, with images saved, videos skipped and a task title
     * of "title_author". Any failure goes to CrashHandler and shows a retry toast.
     */
    private void startOfflineService(Map<String, String> itemValueMap) {
        try {
            String href = itemValueMap.get("href");
            String taskTitle = String.format("%s_%s", itemValueMap.get("title"), mAuthor);
            Map<String, Object> extras = new HashMap<>();
            extras.put("EXTRA_START_SERVICE", true);
            extras.put("EXTRA_SAVE_IMAGES", true);
            extras.put("EXTRA_SAVE_VIDEOS", false);
            extras.put("EXTRA_TASK_TITLE", taskTitle);
            extras.put("EXTRA_TASK_AUTHOR", mAuthor);
            MyReaderHelper.startOfflineService(getActivity(), href, extras);
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
            ToastUtils.show(getActivity(), "离线失败!请重试!");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The WebView is stopped and removed from its parent before destroy is called.
        if (webView != null) {
            webView.stopLoading();
            if(webView.getParent() instanceof ViewGroup) {
                ((ViewGroup)webView.getParent()).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
    }

    public class JavaSourceObject implements IProtectedClass{

        protected Activity mInstance;

        public JavaSourceObject(Activity activity) {
            mInstance = activity;
        }

        @JavascriptInterface
        public void getSource(final String url, final String html){
            // The WebView calls this on its own background thread, not the main thread. It parses
            // when no snackbar has been created or the current one is still showing. It always
            // passes mUrl and ignores the reported url.
            if (snackbar == null || (snackbar != null && snackbar.isShown())) {
                parseSource(mUrl, html);
            }
        }
    }

    /**
     * When auto-finish is on, it dismisses the snackbar, blocks the calling thread for millis,
     * finishes and returns true. Otherwise it does nothing and returns false.
     */
    protected boolean isFinishable(long millis) {
        if("true".equals(mAutoFinish)){
            if(snackbar != null) {
                snackbar.dismiss();
            }
            sleep(millis);

            finish();
            return true;
        }
        return false;
    }

    /**
     * Checks auto-finish first, then the "no more" mode, then isEmptyOver, and returns true as
     * soon as one of them stops fetching. False means the caller may keep fetching.
     */
    protected boolean afterParseSource(long millis, String keys, boolean isEmptyOver) {
        if (isFinishable(millis)) return true;
        if(isFetchMore(keys)) return true;
        if(isEmptyOver){
            // true: 自动结束
            if (snackbar != null) {
                snackbar.dismiss();
            }
            refreshActionBarTitle();
            return true;
        }
        return false;
    }

    /**
     * When more-fetching is disabled, it ends the fetch and reloads the list from the database,
     * passing keys as the title argument.
     */
    protected boolean isFetchMore(String keys) {
        if("false".equals(mGetMore)){
            if (snackbar != null) {
                snackbar.dismiss();
            }
            refreshAdapter(recyclerView, keys, "");
            return true;
        }
        return false;
    }

    /**
     * An interrupted sleep is logged and returns early.
     */
    protected void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * At run time the task compares url with the WebView's current URL, so a request whose page
     * has since navigated elsewhere is dropped. The script wraps innerHTML in html tags and passes
     * window.location.href to getSource.
     */
    public void webViewGetSource(final WebView webView, final String url, long delayed) {
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!PatternUtils.isSameUrl(url, webView.getUrl())){
                    return;
                }
                webView.loadUrl("javascript:window.injectedObject.getSource(window.location.href,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        }, delayed);
    }
    /**
     * Removes duplicates by href: an item whose href is already in the list is skipped. The
     * adapter must implement IViewAdapter.
     */
    public void addRecyclerViewItem(int pos, Map<String, String> map) {
        if(!((IViewAdapter) recyclerView.getAdapter()).hasItem("href",map.get("href"))){
            ((IViewAdapter) recyclerView.getAdapter()).addItem(pos, map);
        }
    }

}
