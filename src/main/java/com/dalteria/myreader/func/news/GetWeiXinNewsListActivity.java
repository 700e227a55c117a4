/*
 * Base screen for a feed list that is kept in a database table and filled by scraping a page in a
 * WebView. refreshAdapter shows the stored rows whose hosturl equals the list URL. When there are
 * none and no snackbar is set, it starts a fetch through okPressed. A fetch clears the shown
 * items, shows an indefinite snackbar and loads the URL. The page-finished callback and the
 * JavaScript bridge object then hand control to the subclass hooks afterPageFinished and
 * parseSource. The snackbar field also acts as a busy marker that okPressed, refreshAdapter and
 * the delete action all read.
 */
package com.dalteria.myreader.func.news;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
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
import com.dalteria.myreader.db.dao.Mr_FeedNews;
import com.dalteria.myreader.func.favorite.AddFavoriteActivity;
import com.dalteria.myreader.func.offline.ViewOfflineActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.StringUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GetWeiXinNewsListActivity extends MyReaderActivity {

    public static final String WeixinNewest_VSCROLLPOS = "WeixinNewest_vScrollPos";
    protected final static String TAG = GetSougouWeixinListActivity.class.getSimpleName();

    /**
     * The list page URL. It is loaded into the WebView, shown as the toolbar subtitle, and used as
     * the hosturl value that selects and deletes rows.
     */
    protected String mUrl;
    protected String mTitle;

    /**
     * Set while a fetch or delete shows its indefinite notice. okPressed treats a visible one as a
     * request to cancel, and refreshAdapter will not start a fetch while the field is non-null.
     */
    protected Snackbar snackbar;

    protected boolean isError = false;

    protected RecyclerView recyclerView;
    protected WebView webView;

    @Override
    protected String getReceiverName() {
        return null;
    }

    public GetWeiXinNewsListActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_weixin_chuansongme);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);

        // A fresh start reads url and title from the launching intent; a recreated activity reads
        // the same keys from the saved state bundle.
        if (savedInstanceState == null) {
            mUrl = getIntent().getStringExtra("url");
            mTitle = getIntent().getStringExtra("title");
        } else {
            mUrl = savedInstanceState.getString("url");
            mTitle = savedInstanceState.getString("title");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                // Two clicks less than 300 ms apart count as a double click. For example, clicks
                // at 1000 and 1250 ms scroll to the top. lastClickTime updates on every click, so
                // a third quick click triggers the scroll again.
                if(currentTime - lastClickTime < 300){
                    titleBarDoubleClick();
                }
                lastClickTime = currentTime;
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setSubtitle(mUrl);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        PreferenceManager.getDefaultSharedPreferences(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // Orientation 1 is DividerItemDecoration.VERTICAL, matching the vertical
        // LinearLayoutManager set above.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        recyclerView.setHasFixedSize(true);

        webView = (WebView) findViewById(R.id.webView);

        FloatingActionButton fab_refresh = (FloatingActionButton) findViewById(R.id.fab_refresh);
        // The button is optional in the layout. A failure in okPressed goes to the crash handler
        // instead of escaping the click.
        if(fab_refresh != null){
            fab_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        okPressed();
                    } catch (Exception e) {
                        CrashHandler.getInstance().handleException(e);
                    }
                }
            });
        }

        MyReaderHelper.addOnOffsetChangedListener(appBarLayout, tabLayout, recyclerView, actionBarSize);

        setupWebView();
    }

    /**
     * JavaScript must be enabled for the injectedObject bridge to be called. Network images are
     * blocked here, and image URLs are also answered empty in shouldInterceptRequest.
     */
    public void setupWebView(){
        webView.addJavascriptInterface(new JavaSourceObject(this), "injectedObject");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new UIWebViewClient());
    }

    @Override
    public void setupViewPager(ViewPager viewPager) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wxnews_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void titleBarDoubleClick(){
        // Does nothing until refreshAdapter has set an adapter.
        if(recyclerView != null && recyclerView.getAdapter() != null){
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_refresh: {
                return true;
            }
            case R.id.action_clear: {
                new AlertSheetDialog(getActivity()).builder()
                        .setTitle("是否删除数据库数据?")
                        .setMsg("该操作不能回退")
                        .setPositiveButton("全部删除", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //删除始终为该url下的数据
                                snackbar = Snackbar.make(recyclerView, "正在删除新鲜事...", Snackbar.LENGTH_INDEFINITE);
                                snackbar.show();

                                StringBuffer whereClause = new StringBuffer(format("({0} = ?)", "hosturl"));
                                // Only rows whose hosturl equals this screen's mUrl are deleted;
                                // rows from other list pages stay.
                                getDatabase().dbDelete(Mr_FeedNews.TABLE_NAME, whereClause.toString(), new String[]{mUrl});
                                ToastUtils.show(getActivity(), "数据已经被删除");

                                refreshAdapter(recyclerView, mUrl, "");

                                snackbar.dismiss();
                                snackbar = null;
                            }
                        })
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reached from the JavaScript bridge thread through parseSource as well as from the UI thread.
     */
    protected synchronized DataBaseProxy getDatabase(){
        return DataBaseProxy.getInstance(getActivity());
    }

    /**
     * Rebuilds the list from the database rather than updating the current adapter. The base
     * filter is hosturl equal to data_url.
     */
    protected void refreshAdapter(RecyclerView recyclerView, String data_url, String keywords) {
        StringBuffer whereClause = new StringBuffer(format("({0} = ?)", "hosturl"));
        String[] whereArgs = {data_url};
        // keywords filter
        if(keywords != null && keywords.trim().length() > 0){
            whereClause.append(format(" and {0} like ?", "title"));
            whereArgs = JavaUtils.append(whereArgs, format("%{0}%", keywords));
        }

        // formatDate stores "yyyy-MM-dd HH:mm:ss" text, so sorting that text descending puts the
        // newest first. Values left unformatted sort by their raw text.
        String orderBy = format("{0} {1}", "updatetime", "DESC");

        List<Map<String, String>> dataMapList = getDatabase().dbQuery(Mr_FeedNews.TABLE_NAME,
                whereClause,
                whereArgs,
                orderBy);

        recyclerView.setAdapter(new DefaultRecyclerViewAdapter(this, dataMapList,
                new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {

                    @Override
                    public void onClick(View view, final Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                        // Tapping a row opens a sheet of actions; each one reads its values from
                        // that row's map.
                        new ActionSheetDialog(getActivity()).builder()
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(true)
                                .addSheetItem("离线保存", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        startOfflineService(itemValueMap);
                                    }
                                }).addSheetItem("打开网页", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                String url = itemValueMap.get("url");
                                String title = itemValueMap.get("title");
                                MyReaderHelper.openBrowserActivity(getActivity(), url, title);
                            }
                        })
                                .addSheetItem("查看作者主页", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        String url = itemValueMap.get("author_url");
                                        String title = itemValueMap.get("author");
                                        MyReaderHelper.openBrowserActivity(getActivity(), url, title);
                                    }
                                })
                                .addSheetItem("订阅作者文章", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        String url = itemValueMap.get("author_url");
                                        String title = itemValueMap.get("author");
                                        MyReaderHelper.openBrowserActivity(getActivity(), url, title);
                                    }
                                })
                                .addSheetItem("收藏作者主页", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    // Does nothing when the row has no author URL. The favourite
                                    // is titled author, "-", then the site's display name.
                                    @Override
                                    public void onClick(int which) {
                                        String url = itemValueMap.get("author_url");
                                        if (!StringUtils.isBlank(url)) {
                                            Intent intent = new Intent(getActivity(), AddFavoriteActivity.class);
                                            intent.putExtra("title", itemValueMap.get("author") + "-" + getDisplayName());
                                            intent.putExtra("EXTRA_TEXT", url);
                                            startActivity(intent);
                                        }
                                    }
                                }).show();
                    }

                    @Override
                    public void update(Map<String, String> itemValueMap, int position) {
                    }

                    @Override
                    public boolean onLongClick(View view, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                        // A long press starts the offline save at once, without the sheet, after a
                        // toast naming the title.
                        ToastUtils.show(view.getContext(), "开始保存网页:" + itemValueMap.get("title"));
                        startOfflineService(itemValueMap);
                        return true;
                    }
                }
        ) {
            public View getContentView() {
                return recyclerView;
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Map<String, String> itemMap = mValues.get(position);

                holder.mTitleView.setTextColor(holder.color.getDefaultColor());

                if (holder.mTitleView != null) {
                    String fuzzy2 = DateUtils.getFuzzy2(itemMap.get("updatetime"));
                    String txt = GetWeiXinNewsListActivity.this.format("{0} [{1}]", holder.mTitleView.getText(), fuzzy2);
                    holder.mTitleView.setText(txt);
                }
                if (holder.mStatusBarView != null) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("[");
                    // Positions are shown from 1, so the first row's status reads "[1] author",
                    // then ", date" only when create_stamp is all digits, then ", url".
                    sb.append((position + 1));
                    sb.append("] ");
                    sb.append(itemMap.get("author"));
                    if (StringUtils.isNumeric(itemMap.get("create_stamp"))) {
                        sb.append(", ");
                        sb.append(DateUtils.toDateStr(Long.valueOf(itemMap.get("create_stamp"))));
                    }
                    sb.append(", ").append(itemMap.get("url"));
                    holder.mStatusBarView.setText(sb.toString());
                }
            }
        });

        // An empty result with no notice set starts a fetch. A delete in progress, or any earlier
        // fetch whose notice is still held in the field, prevents this.
        if((dataMapList == null || dataMapList.size() == 0) && snackbar == null){
            try {
                okPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Rebuilds from the database when no adapter exists yet or no rows are attached, such as
        // on first start. The work is posted to the RecyclerView's queue instead of running inside
        // onResume.
        if (recyclerView.getAdapter() == null || recyclerView.getChildCount() == 0) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    refreshAdapter(recyclerView, mUrl, "");
                }
            });
        }
    }

    /**
     * Acts as a toggle. If a notice is showing, it only dismisses and clears it and returns false,
     * without stopping the WebView. Otherwise it starts a fetch and returns true.
     */
    public boolean okPressed() throws Exception {
        if(snackbar != null && snackbar.isShown()){
            snackbar.dismiss();
            snackbar = null;
            return false;
        }
        // Only the adapter's in-memory list is emptied; stored rows remain and are replaced by URL
        // as the new read arrives.
        if (recyclerView.getAdapter() instanceof IViewAdapter) {
            ((IViewAdapter) recyclerView.getAdapter()).getDataMaps().clear();
            ((IViewAdapter) recyclerView.getAdapter()).refreshItems();
        }
        snackbar = Snackbar.make(recyclerView, "正在获取新鲜事...", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();

        // When the page finishes loading, UIWebViewClient calls afterPageFinished, which leads on
        // to parseSource.
        webView.loadUrl(mUrl);
        return true;
    }

    /**
     * Runs on the WebView's JavaScript bridge thread, not the UI thread, so implementations must
     * post any view changes to the UI thread.
     */
    public abstract void parseSource(String baseUri, String html);

    public class JavaSourceObject implements IProtectedClass {

        protected int start = 1;
        protected Activity mInstance;

        public JavaSourceObject(Activity activity) {
            super();
            mInstance = activity;
        }

        @JavascriptInterface
        public void getSource(String baseUrl, String html) {
            parseSource(baseUrl, html);
        }

    }

    class UIWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            boolean blockNavigation = PreferencesUtils.getBoolean(view.getContext(), "shouldOverrideUrlLoading", false);
            if(blockNavigation) {
                return true;
            }
            final boolean blacklist = BlackUrls.shouldInterceptRequest(url);
            if(blacklist){
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

            GetWeiXinNewsListActivity.this.afterPageFinished(webView, url);
        }

        @Override
        public void onReceivedSslError(final WebView webView, final SslErrorHandler handler, SslError error) {
            // 显示对话确认框
            AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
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
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
            if (url != null){
                boolean blacklist = BlackUrls.shouldInterceptRequest(url);
                if(blacklist) {
                    GetWeiXinNewsListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.w(ViewOfflineActivity.class.getSimpleName(), "请求被拒绝：" + url);
                        }
                    });
                    return new WebResourceResponse(null, null, null);
                }

                // 拦截图片
                if (url.matches(".*\\.(jpg|png|jpeg|gif|bmp).*") || url.matches(".*=(jpg|png|jpeg|gif|bmp).*")){
                    return new WebResourceResponse(null, null, null);
                }
            }
            return null;
        }
    }

    /**
     * Supplies the context used for dialogs, database access, toasts and intents in this class.
     */
    protected abstract Activity getActivity();

    /**
     * Queues the page for offline saving with images but without videos. Any exception goes to the
     * crash handler and is reported with a toast.
     */
    private void startOfflineService(final Map<String, String> itemValueMap) {
        try {
            String url = itemValueMap.get("url");
            String title = itemValueMap.get("title");
            String author = itemValueMap.get("author");

            Map<String, Object> extras = new HashMap<>();
            extras.put("EXTRA_START_SERVICE", true);
            extras.put("EXTRA_SAVE_IMAGES", true);
            extras.put("EXTRA_SAVE_VIDEOS", false);
            extras.put("EXTRA_TASK_TITLE", title);
            extras.put("EXTRA_TASK_AUTHOR", author);

            MyReaderHelper.startOfflineService(getActivity(), url, extras);
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
            ToastUtils.show(getActivity(), "离线失败!请重试!");
        }
    }

    public abstract void afterPageFinished(WebView view, String url);

    /**
     * If parsing or formatting throws, the unparsed text is returned, so a row still gets some
     * updatetime.
     */
    public String formatDate(String updatetime) {
        try {
            return DateUtils.formatDateStr("yyyy-MM-dd HH:mm:ss", updatetime);
        } catch (Exception e) {
            e.printStackTrace();
            return updatetime;
        }
    }

    /**
     * Used as the site label in a saved favourite's title.
     */
    public abstract String getDisplayName();

}
