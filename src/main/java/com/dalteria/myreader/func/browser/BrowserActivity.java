/*
 * Hosts an in-app web browser: a WebView loads the URL from the launching intent, and menus,
 * long-press sheets and a floating button let the user capture the page as a JPEG, save or share
 * it, block URLs or images, and toggle reading options. Page HTML is pulled out by loading a
 * javascript: URL that calls back into JavaSourceObject.getSource, with operType and the volatile
 * sourceRequested flag set beforehand to choose between offline saving and feed sharing.
 * UIWebViewClient and UIWebChromeClient set and read isError to swap between the page and a reload
 * panel. Both filter paths consult BlackUrls and the static disableImage flag unless urlGreenLight
 * is set. onCreateContent must find the views, run initWebView and then setupWebView, which loads
 * the page last.
 */
package com.dalteria.myreader.func.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.myreader.IProtectedClass;
import com.dalteria.myreader.R;
import com.dalteria.myreader.api.html.WebViewHelper;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.app.LogHandler;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.browser.BlackUrls;
import com.dalteria.myreader.func.offline.AddOfflineActivity;
import com.dalteria.myreader.image.gif.ViewGifImageActivity;
import com.dalteria.myreader.image.png.ViewPngImageActivity;
import com.dalteria.myreader.utils.AndroidUtils;
import com.dalteria.myreader.utils.NetUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.StringUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.myreader.core.MyReaderFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Handles only clicks on the reload panel through onClick; everything else is wired with listeners
 * in onCreateContent and setupWebView.
 */
public class BrowserActivity extends MyReaderActivity implements View.OnClickListener {


    /**
     * Extra keys read by initWebView from the launching intent's extras; LINK_URL and TITLE
     * override the "url" extra and the starting title, and IS_CAN_ZOOM defaults to true and feeds
     * setSupportZoom.
     */
    public static final String LINK_URL = "linkURL";

    public static final String TITLE = "title";
    public static final String IS_CAN_ZOOM = "isCanZoom";

    /**
     * Preference key for the offline-save timeout in seconds, edited from the timeout menu item
     * with a default of 20.
     */
    public static final String OFFLINE_TIMEOUT = "OFFLINE_TIMEOUT";

    protected static final String TAG = "BrowserActivity";

    static {
        // Runs once when the class loads, so whole-document drawing is switched on before this
        // activity creates any WebView; the platform requires that order, and captureWebView
        // relies on it to draw the parts of the page outside the screen.
        enableSlowWholeDocumentDraw();
    }

    private static void enableSlowWholeDocumentDraw() {
        // 绘制整个网页内容，供网页截图使用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
    }

    /**
     * mWebView and webview are both looked up by R.id.webview, so they name the same view;
     * settings, loading and teardown use mWebView, while the long-press listener, capture and
     * sharing use webview.
     */
    protected WebView mWebView;

    private ProgressBar pb_web_load_progress;

    private RelativeLayout rlayout_webview;

    private LinearLayout layout_reload;

    protected SharedPreferences preferences;


    protected String currentUrl = "";
    protected String mCurrentTile = "";
    private boolean isCanZoom = true;
    /**
     * Set by UIWebViewClient.onReceivedError, cleared when a page starts or the reload panel is
     * tapped, and read when progress hits 100 to choose between the page and the reload panel.
     */
    private boolean isError = false;


    private Intent intent;


    private TextView tv_error_msg;

    private WebView webview;

    private WebViewLongClickedListener webviewLongClickedListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {

        // The launching intent supplies "url", the TITLE subtitle and the CSV_MAP options;
        // initWebView may still replace currentUrl from the same extras.
        intent = getIntent();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_webview);

        currentUrl = intent.getStringExtra("url");

        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        // Gives the inherited viewPager a bottom margin of actionBarSize while the app bar sits at
        // offset 0 and no margin once it scrolls; nothing changes unless the pager's layout params
        // are CoordinatorLayout params.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (viewPager != null) {
                    if (viewPager.getLayoutParams() != null && viewPager.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();

                        if (verticalOffset == 0) {
                            lp.bottomMargin = actionBarSize;// 状态为expanded
                        } else {
                            lp.bottomMargin = 0;
                        }

                        viewPager.setLayoutParams(lp);
                    }
                }
            }
        });

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {

            // Time of the previous toolbar tap, kept per listener; a second tap within 300 ms,
            // e.g. taps at 1000 ms and 1200 ms, scrolls the page to the top, while a lone tap only
            // records the time.
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 300
                        && BrowserActivity.this.webview != null) {
                    AndroidUtils.webview_scrollToTop(BrowserActivity.this.webview);
                }

                lastClickTime = System.currentTimeMillis();
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(intent.getStringExtra(TITLE));

        pb_web_load_progress = (ProgressBar) findViewById(R.id.pb_web_load_progress);
        layout_reload = (LinearLayout) findViewById(R.id.ll_reload);
        tv_error_msg = (TextView) findViewById(R.id.tv_error_msg);
        webview = (WebView) findViewById(R.id.webview);

        // Order matters: initWebView must assign mWebView and the zoom flag before setupWebView
        // configures them and loads currentUrl. It is given the intent extras, not the saved
        // instance state.
        initWebView(getIntent().getExtras());

        setupWebView();

        // Only the CSV option FeedNews set to exactly "true" shows the floating button; any other
        // value, or no entry, hides it. A tap saves the page source through webPageSaveAs, and
        // errors go to CrashHandler.
        Map<String, String> options = CsvUtil.csvToMap(intent
                .getStringExtra("CSV_MAP"));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility("true".equals(options.get("FeedNews")) ? View.VISIBLE : View.GONE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        webPageSaveAs();
                    } catch (Exception e) {
                        CrashHandler.getInstance().handleException(e);
                    }
                }
            });
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
    }


    /**
     * Despite the parameter name, onCreateContent passes the intent extras here; when present they
     * override currentUrl, mCurrentTile and isCanZoom, keeping the current values if a key is
     * absent, with zoom falling back to true.
     */
    public void initWebView(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            currentUrl = savedInstanceState.getString(LINK_URL, currentUrl);
            mCurrentTile = savedInstanceState.getString(TITLE, mCurrentTile);
            isCanZoom = savedInstanceState.getBoolean(IS_CAN_ZOOM, true);
        }

        // Re-finds views already found in onCreateContent and also fetches rl_webview, the parent
        // from which onDestroy detaches the WebView.
        tv_error_msg = (TextView) findViewById(R.id.tv_error_msg);
        pb_web_load_progress = (ProgressBar) findViewById(R.id.pb_web_load_progress);
        rlayout_webview = (RelativeLayout) findViewById(R.id.rl_webview);
        mWebView = (WebView) findViewById(R.id.webview);
        layout_reload = (LinearLayout) findViewById(R.id.ll_reload);


        layout_reload.setOnClickListener(this);

        // Starts clean so the first completed load shows the page rather than the reload panel.
        isError = false;
    }

    public void setupWebView() {

        // Exposes JavaSourceObject to page scripts as window.injectedObject; shareFeedNews and
        // webPageSaveAs reach its getSource through a javascript: URL, which needs JavaScript
        // enabled just below.
        mWebView.addJavascriptInterface(new JavaSourceObject(this),
                "injectedObject");

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Zoom follows the IS_CAN_ZOOM extra while built-in zoom controls are always on; wide
        // viewport plus overview mode fit the page width to the screen, and text zoom is pinned at
        // 100 percent.
        webSettings.setSupportZoom(isCanZoom);
        webSettings.setDisplayZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        webSettings.setBuiltInZoomControls(true);
        webSettings.setTextZoom(100);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);


        mWebView.setWebChromeClient(new UIWebChromeClient());
        mWebView.setWebViewClient(new UIWebViewClient());

        // 设置Download监听
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are not fetched here: the URL is handed to whichever app handles
                // ACTION_VIEW for it.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });
        webviewLongClickedListener = new WebViewLongClickedListener();
        webview.setOnLongClickListener(webviewLongClickedListener);

        // Loading comes last so the clients, listeners and injected object are all in place before
        // the first request.
        mWebView.loadUrl(currentUrl);

    }


    @Override
    protected String getReceiverName() {
        return null;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // 输入为合法网址时才加载，缺少协议时补上http://
        if (PatternUtils.matchesUrl(query)) {

            if (!query.startsWith("http://") && !query.startsWith("https://")) {
                currentUrl = "http://" + query;
            } else {
                currentUrl = query;
            }
            mWebView.loadUrl(currentUrl);
        }
        return false;
    }


    private Snackbar snackbar;

    @Override
    protected void onDestroy() {
        // Dismisses a pending snackbar, then stops loading and removes the WebView from rl_webview
        // before destroy(), so the destroyed view is no longer part of the layout.
        super.onDestroy();
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        mWebView.stopLoading();
        rlayout_webview.removeView(mWebView);
        mWebView.removeAllViews();
        mWebView.destroy();
    }

    @Override
    public void setupViewPager(ViewPager viewPager) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_reload:
                // Clearing isError right after reload lets the next 100 percent progress show the
                // page again unless the reload itself reports an error.
                mWebView.reload();
                isError = false;
                break;
            default:
                break;
        }
    }

    // 设置右上角的填充菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Check marks mirror current state each time the menu is built: the optimized-read
        // preference, the whitelist lookup for currentUrl (skipped when currentUrl is blank), and
        // the disableImage and fastSaveImage flags.
        getMenuInflater().inflate(R.menu.browser_activity_actions, menu);

        MenuItem item = menu.findItem(R.id.action_optimizedread);
        if (item != null) {
            if (PreferencesUtils.getBoolean(this, "webview_optimized_read", false)) {
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
        }
        item = menu.findItem(R.id.action_compatibility);
        if (item != null && !StringUtils.isBlank(currentUrl)) {
            if (MyReaderHelper.inWhitelist(currentUrl, 0)) {
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
        }

        item = menu.findItem(R.id.action_no_photo);
        if (item != null) {
            item.setChecked(disableImage);
        }

        item = menu.findItem(R.id.action_fastsave);
        if (item != null) {
            item.setChecked(fastSaveImage);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void startOfflineService(String url) {
        startOfflineService(url, false);
    }

    /**
     * Builds the option map for MyReaderHelper.startOfflineService: EXTRA_START_SERVICE is the
     * inverse of disableImage, images are requested and videos not, the author comes from
     * PatternUtils.getAuthor of the URL, and saveAsHtml is passed through as given.
     */
    private void startOfflineService(String url, boolean saveAsHtml) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("EXTRA_START_SERVICE", !disableImage);
        options.put("EXTRA_SAVE_IMAGES", true);
        options.put("EXTRA_SAVE_VIDEOS", false);

        String taskAuthor = PatternUtils.getAuthor(url);
        options.put("EXTRA_TASK_AUTHOR", taskAuthor);
        options.put("EXTRA_SAVE_AS_HTML", saveAsHtml);
        MyReaderHelper.startOfflineService(this, url, options);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_saveaspic:

                // Renders the whole page to a JPEG; captureWebView returns null on any failure, in
                // which case nothing else happens. On success the file is registered with
                // MediaStore, opened in an image viewer and its path shown in a toast.
                String filePath = captureWebView(webview);
                if (!StringUtils.isBlank(filePath)) {
                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues(5);

                    long dateTaken = System.currentTimeMillis();
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
                    values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                    values.put(MediaStore.Images.ImageColumns.TITLE, filePath);
                    values.put(MediaStore.Images.ImageColumns.DESCRIPTION, webview.getTitle());
                    values.put(MediaStore.Images.ImageColumns.DATA, filePath);

                    try {
                        // scoped storage (API 29+) refuses _data; the file is saved all the same
                        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } catch (Exception e) {
                        Log.w(TAG, String.valueOf(e.getMessage()));
                    }
                    String imageName = webview.getTitle() + ": "
                            + webview.getUrl() + " (分享自@读乐乐App)";
                    showImage(this, "file:///" + filePath,
                            imageName);
                    ToastUtils.show(this, "图片保存成功!" + filePath);
                }
                return true;
            // 网页另存为
            case R.id.action_saveas:
                webPageSaveAs();
                return true;
            // 拷贝链接
            case R.id.action_copyLink:
                MyReaderHelper.copyToClipboard(this,
                        mWebView.getUrl());
                return true;
            case R.id.action_fastsave:
                item.setChecked(!item.isChecked());
                fastSaveImage = item.isChecked();
                return true;
            // Clearing urlGreenLight turns blacklist and image filtering back on after a refresh
            // bypassed them; the new disableImage value applies to requests made from now on, and
            // the item flips its own check mark.
            case R.id.action_no_photo:
                urlGreenLight = false;
                item.setChecked(!item.isChecked());
                disableImage = item.isChecked();
                return true;
            case R.id.action_compatibility:
                item.setChecked(!item.isChecked());
                // The whitelist result for the page URL with argument 0 chooses the follow-up
                // call: argument 2 when it returns true, otherwise argument 1. A null page URL
                // goes straight to the call with 1.
                if (webview.getUrl() != null
                        && MyReaderHelper.inWhitelist(
                        webview.getUrl(), 0)) {
                    MyReaderHelper.inWhitelist(webview.getUrl(),
                            2);
                } else {
                    MyReaderHelper.inWhitelist(webview.getUrl(),
                            1);
                }
                return true;
            case R.id.action_savesrc:

                // evaluateJavascript hands back the page HTML as a JSON-encoded string, so
                // jsValueToString converts it before it is shared as plain text.
                webview.evaluateJavascript(
                        "document.getElementsByTagName('html')[0].innerHTML;", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                MyReaderHelper.shareSysText(webview.getContext(), MyReaderHelper.jsValueToString(s));
                            }
                        });

                return true;
            case R.id.action_share:
                shareOffline(mWebView.getTitle(), mWebView.getUrl());
                return true;
            case R.id.action_sendFeed:
                shareFeedNews();
                return true;
            case R.id.action_refresh:
                // Refresh sets urlGreenLight and clears disableImage, so this reload and later
                // requests bypass both blacklist checks and image blocking until the no-photo item
                // is toggled again.
                urlGreenLight = true;
                disableImage = false;
                mWebView.reload();
                return true;
            // 离线保存网页内容
            case R.id.action_offline:
                Intent addOfflineIntent = new Intent(this,
                        AddOfflineActivity.class);
                addOfflineIntent.putExtra("EXTRA_TEXT",
                        String.format("[%s==%s]", mWebView.getTitle(), mWebView.getUrl()));
                addOfflineIntent.putExtra("EXTRA_OVER_RIDE",
                        false);
                addOfflineIntent.putExtra("EXTRA_DISABLE_FOCUS",
                        true);
                addOfflineIntent.putExtra("startService", true);
                startActivity(addOfflineIntent);
                return true;
            // 离线保存超时（秒）
            case R.id.action_timeout:
                final EditText et = new EditText(this);
                // The dialog title shows the stored timeout, 20 when unset; only input that
                // StringUtils.isNumeric accepts is stored, otherwise a toast asks for a timeout
                // and the old value stays.
                int timeout = PreferencesUtils.getInt(getApplicationContext(), OFFLINE_TIMEOUT, 20);
                new AlertDialog.Builder(this)
                        .setTitle(String.format("请输入超时时间(%s)秒", timeout))
                        .setIcon(android.R.drawable.sym_def_app_icon)
                        .setView(et)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (StringUtils.isNumeric(et.getText()
                                                .toString())) {
                                            PreferencesUtils.putInt(getApplicationContext(),
                                                    OFFLINE_TIMEOUT, Integer.valueOf(et.getText().toString()));
                                            ToastUtils.show(
                                                    getApplicationContext(), "设置成功!");
                                        } else {
                                            ToastUtils.show(
                                                    getApplicationContext(),
                                                    "请输入超时时间!");
                                        }
                                    }
                                }).setNegativeButton("取消", null).show();
                return true;
            // 设置
            case R.id.action_settings:
                MyReaderHelper.openSettingActivity(this);
                return true;

            case R.id.action_adweb:
                Intent intent = new Intent(this, AddBlackUrlActivity.class);
                intent.putExtra("EXTRA_TEXT", webview.getUrl());
                // Adding the page URL to the block list goes through AddBlackUrlActivity;
                // onActivityResult reloads the page when it returns RESULT_OK.
                startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
                return true;
            case R.id.action_optimizedread:
                // The preference is read in onPageFinished, so the reload is what applies the new
                // setting.
                item.setChecked(!item.isChecked());
                PreferencesUtils.putBoolean(this, "webview_optimized_read", item.isChecked());
                webview.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Each sheet item captures the title and URL passed in when the sheet was built, except the
     * Bluetooth item, which passes the launching intent instead.
     */
    private void shareOffline(final String finalTitle, final String originUrl) {
        ActionSheetDialog actionDialog = new ActionSheetDialog(this).builder().setCancelable(false)
                .setCanceledOnTouchOutside(true).addSheetItem("系统分享",
                        ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                // Removes <, >, :, *, | and / from the title extra, e.g. "A/B: C"
                                // becomes "AB C"; the text extra keeps the original title followed
                                // by the URL.
                                shareIntent.putExtra(Intent.EXTRA_TITLE, finalTitle.replaceAll("[\\<>:*|/]", ""));
                                shareIntent.putExtra(Intent.EXTRA_TEXT, finalTitle + ": "
                                        + originUrl + " (分享自@读乐乐App)");
                                startActivity(Intent.createChooser(shareIntent, "分享链接"));
                            }
                        }).addSheetItem("分享给微信好友",
                        ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                MyReaderHelper.shareToWechat(BrowserActivity.this, 0, originUrl, finalTitle);
                            }
                        }).addSheetItem("分享到朋友圈",
                        ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                MyReaderHelper.shareToWechat(BrowserActivity.this, 1, originUrl, finalTitle);
                            }
                        }).addSheetItem("分享链接给蓝牙好友",
                        ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                MyReaderHelper.shareToBluetooth(BrowserActivity.this, getIntent(), true);
                            }
                        });
        actionDialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only REQ_FOR_RESULT is handled here, and only a RESULT_OK reply reloads the page; other
        // request codes go to the superclass.
        if (MyReaderFragment.REQ_FOR_RESULT == requestCode) {
            if (resultCode == RESULT_OK) {
                webview.reload();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected static void showImage(Activity activity, String imageUrl,
                                    String title) {
        // blockedImages
        if (imageUrl.startsWith("file:///android_asset/www/img_inblacklist.png#")) {
            int start = imageUrl.indexOf("#");
            imageUrl = imageUrl.substring(start + 1).split(",")[0];
        }
        // 原来的已缓存文件夹里的图片文件
        else if (imageUrl.startsWith("file:///")) {
            imageUrl = imageUrl.substring("file:///".length());
        } else if (!imageUrl.startsWith("http")) {
            // Any other value not starting with "http" is treated as a name inside the folder from
            // the ".fileFolder" extra, so the activity must have been started with extras.
            imageUrl = activity.getIntent().getExtras()
                    .getString(".fileFolder")
                    + File.separator + imageUrl;
        }
        try {
            // The viewer is picked in order: the PNG viewer by default, the GIF viewer when the
            // file type is "gif", and BrowserImageActivity whenever the view_image_reader
            // preference is on, which overrides both.
            String type = MyReaderHelper.getFileType(imageUrl);
            Intent intent = new Intent(activity, ViewPngImageActivity.class);
            if (type != null && type.equals("gif")) {
                intent = new Intent(activity, ViewGifImageActivity.class);
            }

            if (PreferencesUtils.getBoolean(activity, "view_image_reader", false)) {
                intent = new Intent(activity, BrowserImageActivity.class);
            }
            intent.putExtra("imageUrl", imageUrl);
            intent.putExtra("imageType", type);
            intent.putExtra("title", title);
            activity.startActivity(intent);
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
            ToastUtils.show(activity, "无法查看图片:" + e.getMessage());
        }
    }

    /**
     * Static, so the value is shared by every BrowserActivity in the process and outlives this
     * one; read by startOfflineService, the options menu and this_shouldInterceptRequest.
     */
    public static boolean disableImage = false;
    /**
     * When true, long-pressing a link starts an offline save at once instead of opening the sheet.
     */
    private boolean fastSaveImage = false;
    /**
     * Set by refresh and cleared by the no-photo toggle; while true, navigation and subresource
     * requests skip all filtering.
     */
    private boolean urlGreenLight = false;


    /**
     * Returns an empty WebResourceResponse to block a request and null to let the WebView load it
     * normally. The WebView calls this off the UI thread, so the toast for a blacklisted URL is
     * posted with runOnUiThread, showing at most the first 99 characters.
     */
    public WebResourceResponse this_shouldInterceptRequest(WebView view, final String url) {
        //过滤广告请求
        if (url != null && BlackUrls.shouldInterceptRequest(url)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String blockUrl = url.length() > 99 ? url.substring(0, 99) : url;
                        ToastUtils.show(BrowserActivity.this, "已开启广告屏蔽：" + blockUrl);
                    } catch (Exception e) {
                    }
                }
            });
            return new WebResourceResponse(null, null, null);
        }
        //不加载图片
        if (disableImage && url != null) {
            if (url.toLowerCase(Locale.CHINA).matches(".*\\.(jpg|png|jpeg|gif|bmp).*") ||
                    url.toLowerCase(Locale.CHINA).matches(".*=(jpg|png|jpeg|gif|bmp).*")) {
                return new WebResourceResponse(null, null, null);
            }
        }

        return null;
    }

    /**
     * Builds a sheet from the WebView hit test: images, plain links and image links each get their
     * own sheet, UNKNOWN_TYPE falls through to the default long press, and every other type is
     * consumed without a menu.
     */
    private class WebViewLongClickedListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {

            WebView.HitTestResult hit = ((WebView) v).getHitTestResult();

            if (hit == null) {
                return false;
            }

            int type = hit.getType();

            if (type == WebView.HitTestResult.UNKNOWN_TYPE) {
                return false;
            } else if (type == WebView.HitTestResult.IMAGE_TYPE) {
                // 弹出保存图片的对话框

                ActionSheetDialog actionDialog = new ActionSheetDialog(BrowserActivity.this)
                        .builder();
                actionDialog.setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("保存到手机",
                        ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {

                                try {
                                    // Local file images are URL-decoded first, e.g. "%20" becomes
                                    // a space, before doSaveImage; http and https images go to
                                    // doSaveWebImage, and any other scheme does nothing.
                                    String str = hit.getExtra();
                                    if (str.startsWith("file://")) {
                                        str = URLDecoder.decode(str,
                                                "utf-8");
                                        MyReaderHelper.doSaveImage(BrowserActivity.this, str);
                                    } else if (str.startsWith("http")) {
                                        MyReaderHelper.doSaveWebImage(BrowserActivity.this, str);
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                // The blacklist answer for the image URL with argument 0 picks the second item: an
                // unblock item that calls again with 2, or a block item that opens
                // AddBlackUrlActivity, whose RESULT_OK reloads the page.
                if (DirectoryHelper.inBlacklist(hit.getExtra(), 0)) {
                    actionDialog.addSheetItem("解除屏蔽",
                            ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    DirectoryHelper.inBlacklist(hit.getExtra(), 2);
                                }
                            });
                } else {
                    actionDialog.addSheetItem("屏蔽图片",
                            ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    Intent intent = new Intent(BrowserActivity.this, AddBlackUrlActivity.class);
                                    intent.putExtra("EXTRA_TEXT", hit.getExtra());
                                    startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
                                }
                            });
                }

                actionDialog.addSheetItem("分享图片",
                        ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TITLE, BrowserActivity.this.webview.getTitle());
                                shareIntent.putExtra(Intent.EXTRA_TEXT, hit.getExtra());
                                startActivity(Intent.createChooser(shareIntent, "分享链接"));
                            }
                        });

                actionDialog.show();
                return true;

            } else if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                final String linkUrl = hit.getExtra();

                // With fastSaveImage on, the link is saved offline immediately and the toast shows
                // it without its http/www prefix; no sheet is shown.
                if (fastSaveImage) {
                    startOfflineService(linkUrl);
                    ToastUtils.show(getApplicationContext(),
                            "开始保存：" + PatternUtils.trimHttpWWWPrefix(linkUrl));
                    return true;
                }
                ActionSheetDialog actionDialog = new ActionSheetDialog(BrowserActivity.this)
                        .builder();
                actionDialog.setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("离线保存",
                        ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                startOfflineService(linkUrl);
                            }
                        }).addSheetItem("网页另存为",
                        ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {

                                startOfflineService(linkUrl, true);
                            }
                        }).addSheetItem("分享链接",
                        ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TITLE, BrowserActivity.this.webview.getTitle());
                                shareIntent.putExtra(Intent.EXTRA_TEXT, linkUrl);
                                startActivity(Intent.createChooser(shareIntent, "分享链接"));
                            }
                        }).addSheetItem("复制链接",
                        ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                MyReaderHelper.copyToClipboard(BrowserActivity.this, linkUrl);
                            }
                        }).addSheetItem("屏蔽链接",
                        ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent intent = new Intent(BrowserActivity.this, AddBlackUrlActivity.class);
                                intent.putExtra("EXTRA_TEXT", linkUrl);
                                startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
                            }
                        });

                // Opening in another app can fail when no activity handles the URL; that case is
                // caught and reported with a toast.
                actionDialog.addSheetItem("打开 " + linkUrl, ActionSheetDialog.SheetItemColor.BLACK,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent _intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(linkUrl));
                                try {
                                    startActivity(_intent);
                                } catch (ActivityNotFoundException e) {
                                    ToastUtils.show(BrowserActivity.this, "无法打开:" + linkUrl);
                                }
                            }
                        });
                actionDialog.show();
                return true;
            } else if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                // 通过requestFocusNodeHref取得链接地址后弹出菜单
                Message msg = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // For an image inside a link the hit extra is the image source, so the
                        // link's href comes from requestFocusNodeHref, which fills this message's
                        // data with "url" and "title" and delivers it here.
                        final String url = (String) msg.getData().get("url");
                        final String title = (String) msg.getData().get("title");

                        // No href means no menu: pending messages are cleared, and the long press
                        // has already been reported as handled.
                        if (StringUtils.isBlank(url)) {
                            removeCallbacksAndMessages(null);
                            return;
                        }

                        if (fastSaveImage) {
                            startOfflineService(url);
                            ToastUtils.show(getApplicationContext(),
                                    "开始保存：" + title);
                            return;
                        }

                        ActionSheetDialog actionDialog = new ActionSheetDialog(BrowserActivity.this)
                                .builder().setCancelable(true).setCanceledOnTouchOutside(true);

                        actionDialog.addSheetItem("离线保存",
                                ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        startOfflineService(url);
                                    }
                                });
                        actionDialog.addSheetItem("网页另存为",
                                ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {

                                        startOfflineService(url, true);
                                    }
                                });
                        actionDialog.addSheetItem("复制链接",
                                ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        MyReaderHelper.copyToClipboard(BrowserActivity.this, url);
                                    }
                                });
                        actionDialog.addSheetItem("屏蔽链接",
                                ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent intent = new Intent(BrowserActivity.this, AddBlackUrlActivity.class);
                                        intent.putExtra("EXTRA_TEXT", url);
                                        startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
                                    }
                                });
                        actionDialog.addSheetItem("分享链接", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TITLE, BrowserActivity.this.webview.getTitle());
                                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                                startActivity(Intent.createChooser(shareIntent, "分享链接"));
                            }
                        });


                        actionDialog.addSheetItem("打开 " + url,
                                ActionSheetDialog.SheetItemColor.BLACK, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent _intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(url));
                                        try {
                                            startActivity(_intent);
                                        } catch (ActivityNotFoundException e) {
                                            ToastUtils.show(BrowserActivity.this, "无法打开:" + url);
                                        }
                                    }
                                });

                        actionDialog.show();
                        // Clears anything still queued on this one-shot Handler once the sheet is
                        // on screen.
                        removeCallbacksAndMessages(null);
                        return;
                    }
                }.obtainMessage();
                // The anonymous Handler was built with no looper argument, so it uses the looper
                // of the thread running onLongClick, the UI thread, where handleMessage then runs.
                BrowserActivity.this.webview.requestFocusNodeHref(msg);

                return true;

            }

            return true;
        }

    }

    /**
     * Sets operType 1 and raises sourceRequested before injecting the script, so getSource routes
     * the page HTML, wrapped in an html element, to the feed-sharing screen.
     */
    public void shareFeedNews() {
        operType = 1;
        sourceRequested = true;
        mWebView.loadUrl("javascript:window.injectedObject.getSource(window.location.href,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
    }

    /**
     * operType selects what getSource does with the HTML, 0 for offline save and 1 for feed
     * sharing; sourceRequested is volatile because getSource runs on the WebView's JavaScript
     * bridge thread, not the UI thread.
     */
    private int operType = 0;
    private volatile boolean sourceRequested = false;
    /**
     * Largest gap in milliseconds between two back presses that still closes the browser.
     */
    private static final int BACK_PRESSED_INTERVAL = 618;
    private long currentBackPressedTime;

    /**
     * Receives page HTML from the injected javascript: URL; methods marked JavascriptInterface can
     * be called by any script in the loaded page, so getSource acts only when a request flag is
     * up.
     */
    public class JavaSourceObject implements IProtectedClass {

        protected Activity mInstance;

        public JavaSourceObject(Activity activity) {
            mInstance = activity;
        }

        @JavascriptInterface
        public void getSource(String url, String source) {
            if (!sourceRequested) {
                return;
            }
            // Clearing the flag first makes each request yield one callback; any further call is
            // ignored until shareFeedNews or webPageSaveAs raises it again.
            sourceRequested = false;
            if (operType == 0) {
                // Only pages whose text contains "charset=gbk" or "CHARSET=GBK" are reparsed; when
                // the detected charset is not utf-8, it is kept in an html_charset attribute and
                // the meta text "text/html; charset=" plus that exact charset string is rewritten
                // to charset=utf-8.
                if (source.contains("charset=gbk") || source.contains("CHARSET=GBK")) {
                    Document doc = Jsoup.parse(source, url);
                    String charset = MyReaderHelper.getHtmlCharset(doc);
                    if (StringUtils.isNotBlank(charset) && !"utf-8".equalsIgnoreCase(charset)) {
                        LogHandler.debug(MyReaderHelper.getHostDomain(url) + " 原编码:" + charset);
                        doc.attr("html_charset", charset);
                        source = doc.html().replace("content=\"text/html; charset=" + charset, "content=\"text/html; charset=utf-8");
                    }
                }

                // The offline service gets the captured HTML itself in EXTRA_HTML_SOURCE, with
                // overwrite on and the last title from onReceivedTitle as the task title.
                Map<String, Object> options = new HashMap<String, Object>();
                options.put("EXTRA_START_SERVICE", true);
                options.put("EXTRA_SAVE_IMAGES", true);
                options.put("EXTRA_SAVE_VIDEOS", false);
                options.put("EXTRA_OVER_RIDE", true);
                options.put("EXTRA_TASK_TITLE",
                        mCurrentTile);
                String taskAuthor = PatternUtils.getAuthor(url);
                options.put("EXTRA_TASK_AUTHOR",
                        taskAuthor);
                options.put("EXTRA_HTML_SOURCE",
                        source);

                MyReaderHelper.startOfflineService(BrowserActivity.this.getBaseContext(), url, options);
            } else if (operType == 1) {
                MyReaderHelper.shareFeedNewsActivity(BrowserActivity.this,url,source);
            }

            // thisGetSource and this_onPageFinished are empty here; a subclass can override them
            // to receive each delivered source and each finished page.
            thisGetSource(url, source);
        }
    }

    public void thisGetSource(String url, String source) {

    }

    // 返回键优先在网页内后退
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView history first; only with no history left does the key
        // fall through to the default handling that ends in onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Both landscape and portrait configurations request portrait, so after a
            // configuration change the screen is held in portrait; any exception is only logged.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            Log.e(TAG, "onConfigurationChanged-->exception:" + e.getMessage());
        }
    }


    /**
     * Scales a bitmap to the requested size with a separate factor per axis, e.g. 1000x4000 to
     * 618x2472 gives 0.618 on both; the source must have non-zero width and height, and a new
     * bitmap is returned.
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
        // 获取这个图片的宽和高
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
                (int) height, matrix, true);
        return bitmap;
    }

    /**
     * Measures the WebView with UNSPECIFIED specs to get its full content size, lays it out at
     * that size, draws it onto a bitmap of the same size and writes it as a JPEG into the
     * screenshots folder; returns the file path, or null after logging any exception.
     */
    private String captureWebView(WebView webView) {

        try {
            // 此处为获取WebView整个页面的高度
            int width = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int height = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            webView.measure(width, height);

            webView.layout(0, 0, webView.getMeasuredWidth(),
                    webView.getMeasuredHeight());// 必须保证执行完measure方法后调用layout方法

            webView.setDrawingCacheEnabled(true);
            webView.buildDrawingCache();

            // ARGB_8888 takes four bytes per pixel, so a 1080x20000 page needs about 86 MB before
            // compression.
            Bitmap bgimage = Bitmap.createBitmap(webView.getMeasuredWidth(),
                    webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bgimage);

            Paint paint = new Paint();
            canvas.drawBitmap(bgimage, 0, webView.getMeasuredHeight(), paint);

            webView.draw(canvas);

            // save bitmap to sdcard
            String filePath = DirectoryHelper.getScreenShotsFolder() + "ScreenShot_" + System.currentTimeMillis() + ".jpg";

            // Quality comes from offline_capture_quality, default 88. Above 61 the size is kept;
            // at 61 or below, e.g. 50, both sides are scaled by 0.618, so 1080x5000 becomes about
            // 667x3090.
            int quality = PreferencesUtils.getInt(this, "offline_capture_quality", 88);
            // 质量较低时同时缩小图片尺寸
            float scale;
            if (quality > 61) {
                scale = 1.0f;
            } else {
                scale = 0.618f;
            }
            if (scale < 1.0f) {
                bgimage = zoomImage(bgimage,
                        webView.getMeasuredWidth() * scale,
                        webView.getMeasuredHeight() * scale);
            }

            // The stream is closed in finally even if compression throws; the exception then
            // reaches the outer catch and null is returned.
            FileOutputStream fos = new FileOutputStream(filePath);
            try {
                bgimage.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            } finally {
                fos.close();
            }
            return filePath;

        } catch (Exception e) {
            Log.e(TAG, "captureWebView-->exception:" + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Sets operType 0 and raises sourceRequested before the javascript: URL runs, so getSource
     * sends the page HTML to the offline service; the floating button and the save-as menu item
     * both use it.
     */
    protected void webPageSaveAs() {
        operType = 0;
        sourceRequested = true;
        mWebView.loadUrl("javascript:window.injectedObject.getSource(window.location.href,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
    }

    class UIWebChromeClient extends WebChromeClient {


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // At 100 percent the progress bar hides and isError, set by the view client during
            // this load, decides whether the page or the reload panel shows; the panel text
            // depends on whether NetUtils reports a connection.
            if (newProgress == 100) {
                // 网页加载完成
                pb_web_load_progress.setVisibility(View.GONE);
                layout_reload.setVisibility(isError ? View.VISIBLE : View.GONE);
                mWebView.setVisibility(isError ? View.GONE : View.VISIBLE);

                if (isError) {
                    if (!NetUtils.isConnected(BrowserActivity.this)) {
                        tv_error_msg.setText("网络无法链接");
                    } else {
                        tv_error_msg.setText("点击刷新");
                    }
                }
            } else {
                pb_web_load_progress.setVisibility(View.VISIBLE);
                pb_web_load_progress.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The title is stored even when null and later becomes the offline task title in
            // getSource; only a non-null title replaces the toolbar subtitle.
            mCurrentTile = title;
            if (title != null && getSupportActionBar() != null) {

                getSupportActionBar().setSubtitle(title);
            }
        }
    }

    /**
     * Decides which navigations and subresource loads go ahead and tracks page start, error and
     * finish; currentUrl and isError written here are shared with the rest of the activity.
     */
    class UIWebViewClient extends WebViewClient {

        /**
         * Returning false lets the WebView follow the link and true cancels it. Checks run in
         * order: urlGreenLight allows everything, the shouldOverrideUrlLoading preference blocks
         * every navigation, then BlackUrls blocks matches with a toast cut to 99 characters; only
         * a link that passes updates currentUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            LogHandler.debug("要跳转URL:" + url);

            if (urlGreenLight) {
                return false;
            }

            if (PreferencesUtils.getBoolean(view.getContext(), "shouldOverrideUrlLoading", false)) {
                return true;
            }

            if (BlackUrls.shouldInterceptRequest(url)) {
                String blockUrl = url.length() > 99 ? url.substring(0, 99) : url;
                ToastUtils.show(BrowserActivity.this, "请求被拦截：" + blockUrl);
                return true;
            }
            currentUrl = url;
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.i(TAG, "onPageStarted--->url=" + url);
            // Each new page clears the error flag, so only an error reported after this point
            // shows the reload panel at 100 percent.
            isError = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Sets the flag read at 100 percent progress; the page stays hidden until a later load
            // starts or the reload panel is tapped.
            isError = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The subclass hook runs before the reading optimization, which is applied only when
            // the webview_optimized_read preference is on.
            this_onPageFinished(view, url);

            Log.i(TAG, "onPageFinished--->url=" + url);
            if (PreferencesUtils.getBoolean(view.getContext(), "webview_optimized_read", false)) {
                WebViewHelper.optimizationRead(view, url);
            }
        }

        @Override
        public void onReceivedSslError(final WebView view,
                                       final SslErrorHandler handler, SslError error) {
            // 由用户决定是否继续访问

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    view.getContext());
            builder.setMessage("访问网址证书错误，是否继续？");
            builder.setPositiveButton("继续访问",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });
            builder.setNegativeButton("取消访问",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          final WebResourceRequest request) {
            // Stores the User-Agent of each request in preferences whenever it differs from the
            // stored one, then defers to the default implementation, which passes the URL to the
            // String overload below.
            Map<String, String> headers = request.getRequestHeaders();

            if (headers != null && !StringUtils.equals(headers.get("User-Agent"),
                    PreferencesUtils.getString(view.getContext(), "User-Agent"))) {
                PreferencesUtils.putString(view.getContext(), "User-Agent", headers.get("User-Agent"));
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // urlGreenLight skips blacklist and image filtering for every subresource; otherwise
            // this_shouldInterceptRequest decides.
            if (urlGreenLight) {
                return null;
            }
            return this_shouldInterceptRequest(view, url);
        }
    }

    public void this_onPageFinished(WebView view, String url) {

    }

    @Override
    public void onBackPressed() {

        // With enable_exitsafe_webview off (it defaults to on), a single back press hands off to
        // MyReaderHelper.cancelFinish at once.
        if (!PreferencesUtils.getBoolean(this, "enable_exitsafe_webview", true)) {
            MyReaderHelper.cancelFinish(this, getIntent());
            return;
        }
        // 防止误操作
        if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
            // currentBackPressedTime starts at 0, so the first press always shows the hint.
            // Presses at most 618 ms apart, e.g. at 0 and 400 ms, close the browser; presses 700
            // ms apart show the hint again and restart the timer.
            Snackbar.make(mWebView, "双击返回键关闭浏览器", Snackbar.LENGTH_LONG).show();
            currentBackPressedTime = System.currentTimeMillis();
        } else {
            MyReaderHelper.cancelFinish(this, getIntent());
        }
    }
}
