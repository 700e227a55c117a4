/*
 * Shows one offline-saved web page in a WebView, taking the file path, title, date, author, size,
 * source URL and tags from the launching intent in onCreate. Unless the path ends in .mht, the
 * HTML is read from disk and reworked with Jsoup in setWebView. That rework adds image click
 * handlers, swaps blocked or absent images for a bundled placeholder, applies flex and block-word
 * rules, then writes the result to a sibling .bak.html and loads that. A WebViewClient filters
 * sub-requests against sandbox mode and a file-based image blacklist, kept both by file name and
 * by MD5 of the image content. The long-press menus, image viewer routing, sharing, property
 * dialog and deletion read the same fields. The static image helpers rely on the ".fileFolder"
 * extra that setupWebView puts on the intent.
 */
package com.dalteria.myreader.func.offline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.IImageOpenHandler;
import com.dalteria.myreader.IProtectedClass;
import com.dalteria.myreader.R;
import com.dalteria.myreader.SettingsActivity;
import com.dalteria.myreader.api.html.WebViewHelper;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.func.browser.BrowserImageActivity;
import com.dalteria.myreader.image.gif.ViewGifImageActivity;
import com.dalteria.myreader.image.png.ViewPngImageActivity;
import com.dalteria.myreader.services.OfflineService;
import com.dalteria.myreader.utils.AssetsUtils;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.IOUtils;
import com.dalteria.myreader.utils.MD5Utils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.StringUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.myreader.utils.WidgetHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ViewOfflineActivity extends MyReaderActivity implements IImageOpenHandler {
	/**
	 * Bundled placeholder image for blocked or absent images; setWebView writes it as
	 * "IMG_INBLACKLIST#originalSrc,md5Name", and showImage, shareImageToBlueTooth and the delete
	 * handler parse that suffix back out.
	 */
	public static final String IMG_INBLACKLIST = "file:///android_asset/www/img_inblacklist.png";
	protected WebView webview;
	/**
	 * Only ever recycled in onDestroy when non-null.
	 */
	private Bitmap drawingCache;
	private String fileLocation;
	private Intent intent;
	private String title = null;
	private String originalUrl = null;
	private String date = null;
	/**
	 * Hit-test data read by onContextItemSelected for the link/image it acts on.
	 */
	private WebView.HitTestResult result;
	/**
	 * When true, onResume applies a colour-inverting paint to the WebView's hardware layer.
	 */
	private boolean invertedRendering;
	private WebViewLongClickedListener webviewLongClickedListener;
	private SharedPreferences preferences;
	/**
	 * Folder size in bytes as a string; every consumer checks StringUtils.isNumeric before parsing
	 * and falls back to "0 k" or to no size suffix.
	 */
	private String folderSize;
	/**
	 * Passed as the charset when setWebView writes the .bak.html copy.
	 */
	private String encoding = null;
	private String author;
	private NestedScrollView nestedScrollView;
	private String tags;

	/**
	 * Reads every extra into fields before any view work, because the listeners, setupWebView and
	 * initWebView all use them; the WebView is configured before the page is loaded.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activity_offline_view);
		setStatusBarColor(ContextCompat.getColor(this, android.R.color.white));
		title = intent.getStringExtra("title");
		fileLocation = intent.getStringExtra("file_location");
		date = intent.getStringExtra("timestamp");
		author = intent.getStringExtra("author");
		folderSize = intent.getStringExtra("foldersize");
		originalUrl = intent.getStringExtra("url");
		tags = intent.getStringExtra("tags");

		// With no file path the activity keeps its layout but skips all listener, toolbar and
		// WebView setup.
		if (fileLocation == null) {
			return;
		}
		// Tapping the button asks for confirmation through doDelete, while a long press deletes at
		// once via doDelete0; both are refused with a toast when the tags string contains the
		// reserved tag, and any exception is swallowed.
		final FloatingActionButton floatBtn = (FloatingActionButton) findViewById(R.id.fab);
		floatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
				    if (null != tags && tags.contains("读乐乐")){
						ToastUtils.showLong(getApplicationContext(), "删除失败！请先删除【读乐乐】标签");
						return;
					}
					doDelete();
				}catch (Exception e){
				}
			}
		});
		floatBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				try {
					if (null != tags && tags.contains("读乐乐")) {
						ToastUtils.showLong(getApplicationContext(), "删除失败！请先删除【读乐乐】标签");
						return true;
					}
					doDelete0();
				}catch (Exception e){
				}
				return true;
			}
		});

		nestedScrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);
		// Scrolling down (scrollY larger than oldScrollY) hides the delete button; any other
		// scroll, including upward, shows it again.
		nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				if (scrollY > oldScrollY) {
					floatBtn.hide();
				} else {
					floatBtn.show();
				}
			}
		});
		final Toolbar toolbar = findViewById(R.id.toolbar);
		// Works as a double-tap detector: a second click within 300 ms of the previous one scrolls
		// to the top; the time is recorded on every click, so three quick taps scroll twice.
		toolbar.setOnClickListener(new View.OnClickListener() {
			private long lastClickTime = 0;

			@Override
			public void onClick(View v) {
				if ((System.currentTimeMillis() - lastClickTime) < 300) {
					scrollToTop();
				}
				lastClickTime = System.currentTimeMillis();
			}
		});

		// The subtitle shows the saved title while the toolbar itself uses the default activity
		// title.
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle(title);
		WidgetHelper.setupToolbarScrollFlags(toolbar);

		webview = (WebView) findViewById(R.id.webview);

		// setupWebView must run first: it registers the JS bridge, the request filter and the
		// .fileFolder extra that image handlers need once initWebView loads the page.
		setupWebView();
		initWebView();
	}

	/**
	 * 修改状态栏及工具栏颜色，仅在6.0以上版本生效
	 *
	 * @param colorId   颜色
	 */
	public void setStatusBarColor(int colorId) {
		// Effective only on API 23 and above; below that nothing changes. Toolbar and button
		// colours are applied on all such devices, but the window status bar colour only for the
		// brand checked below. Failures are printed, not rethrown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				Window window = getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

				if ("SMARTISAN".equalsIgnoreCase(Build.BRAND)) {
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.setStatusBarColor(colorId);
				}

				Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
				if (null != toolbar) {
					toolbar.setBackgroundColor(colorId);
					toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.black));
					toolbar.setSubtitleTextColor(ContextCompat.getColor(this, android.R.color.black));
					toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
					toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_option_menu));
				}
				FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
				if (null != fab) {
					fab.setBackgroundTintList(ColorStateList.valueOf(colorId));
				}
			} catch (Exception xe) {
				xe.printStackTrace();
			}
		}
	}

	/**
	 * Settings are read from the default SharedPreferences: user_agent defaults to "mobile" and
	 * JavaScript follows getJavaScriptEnabled.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		String userAgent = preferences.getString("user_agent", "mobile");
		this.registerForContextMenu(webview);

		// populate fileFolder to have images relatively from where the original
		// file was stored
		getIntent().putExtra(".fileFolder", new File(fileLocation).getParent());

		// Exposes JavaScriptObject to page scripts under the name injectedObject, which is how
		// clicks on images reach showImage.
		webview.addJavascriptInterface(new JavaScriptObject(this), "injectedObject");
		WebSettings settings = webview.getSettings();
		settings.setUserAgentString(userAgent);
		settings.setJavaScriptEnabled(getJavaScriptEnabled());
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setDisplayZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		// Pages may load file: resources, but a file page may not read other file URLs or any
		// origin through scripts.
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		webview.getSettings().setLoadsImagesAutomatically(true);

		// Text zoom depends on originalUrl, so this call needs the intent fields already set.
		initTextZoom();

		settings.setJavaScriptCanOpenWindowsAutomatically(true);    // 支持通过JS打开新窗口
		// JavaScript alert and confirm dialogs are cancelled without showing anything, which makes
		// confirm answer false to the page.
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
				result.cancel();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				result.cancel();
				return true;
			}
		});

		webviewLongClickedListener = new WebViewLongClickedListener();
		// An empty click listener; long presses go to webviewLongClickedListener.
		webview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		webview.setOnLongClickListener(webviewLongClickedListener);
		// Intercepts every sub-resource: returning null lets the WebView load normally, while an
		// empty WebResourceResponse blocks the resource.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Inline base64 HTML documents are always allowed, even in sandbox mode.
				if (url.startsWith("data:text/html;charset=utf-8;base64,")) {
					//允许网页加载
					return null;
				}
				// With offline_sandbox_mode on (default true) any request not starting with "file"
				// is blocked and logged, so saved pages cannot reach the network.
				if (!url.startsWith("file") && preferences.getBoolean("offline_sandbox_mode", true)) {
					Log.w(ViewOfflineActivity.class.getSimpleName(), "请求被拒绝：" + url);
					return new WebResourceResponse(null, null, null);
				}
				// Only locally saved images carry the dll_ prefix; all other file requests load
				// unchanged.
				if (!url.contains("dll_")) {
					return null;
				}
				try {
					URL resUrl = new URL(url);
					String fileName = resUrl.getFile();
					fileName = fileName.substring(fileName.indexOf("dll_")).substring(4);
					fileName = FileUtils.getFileNameNoFormat(fileName);
					// A marker file with that name in the blacklist folder blocks the image by
					// name.
					if (new File(DirectoryHelper.getBlacklistFolder(), fileName).exists()) {
						return new WebResourceResponse(null, null, null);
					}
					// Second check by content: if the MD5 marker exists, the image is blocked even
					// when saved under another name. getFileMD5 returns null when MD5 checking is
					// off, so the check is skipped then.
					File file = getFileMD5(url, false);
					if (null != file && file.exists()) {
						return new WebResourceResponse(null, null, null);
					}
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from navigating on any link click; links are
				// opened only through the long-press menu.
				return true;
			}
		});
		webview.setVerticalScrollBarEnabled(true);
	}

	/**
	 * For URLs matched by either PatternUtils check the zoom is fixed at 105%; otherwise it grows
	 * by one percent per pixel above 16: TEXT_FONTSIZE 20 gives 104%, while 12 gives 100% because
	 * the excess is clamped at 0.
	 */
	private void initTextZoom() {
		if (PatternUtils.isMpWeixin(originalUrl) || PatternUtils.isStartWithHost("daily.zhihu.com", originalUrl)) {
			webview.getSettings().setTextZoom(105);
		} else {
			int fontsize = PreferencesUtils.getInt(getApplicationContext(), "TEXT_FONTSIZE", 16);
			int textZoom = 100 + Math.max(0, fontsize - 16);
			webview.getSettings().setTextZoom(textZoom);
		}
	}

	/**
	 * 返回是否启用JavaScript
	 *
	 * @return
	 */
	protected boolean getJavaScriptEnabled() {
		// Defaults to enabled when the enable_javascript preference has never been set.
		return preferences.getBoolean("enable_javascript", true);
	}

	/**
	 * 是否网页归档(.mht)文件
	 *
	 * @param fileLocation
	 * @return
	 */
	public boolean isWebArchive(String fileLocation) {
		// Case-insensitive suffix test, so "page.MHT" counts; a null path is reported as not an
		// archive.
		if (fileLocation == null)
			return false;
		String webArchiveExtension = ".mht";
		if (fileLocation.toLowerCase(Locale.getDefault()).endsWith(webArchiveExtension))
			return true;
		return false;
	}

	/**
	 * Called from onCreate and again whenever the optimized-read or image-flex menu toggles
	 * change, so the page is rebuilt from the original file each time.
	 */
	protected void initWebView() {
		// A missing file only produces a toast; loading is still attempted and the stream step
		// below fails and returns.
		if (!new File(fileLocation).exists()) {
			ToastUtils.show(getApplicationContext(), "文件已经被删除,无法查看!");
		}
		// Web archives bypass the Jsoup pipeline and load straight from their path.
		if (isWebArchive(fileLocation)) {
			webview.loadUrl("file://" + fileLocation);
		} else {
			// The stream is handed to AssetsUtils.convertStreamToString and then to setWebView; if
			// both open attempts fail the method returns with nothing loaded.
			InputStream is = null;
			try {
				is = new URL("file://" + fileLocation).openStream();
			} catch (Exception e) {
				//尝试二次访问,避免路径存在中文时的编码问题
				try {
					// Fallback: rebuilds the path with only the parent folder name URL-encoded as
					// UTF-8, keeping the grandparent and file name, and opens its canonical form.
					File parent = new File(fileLocation).getParentFile();
					String folder = URLEncoder.encode(parent.getName(), "UTF-8");
					parent = new File(parent.getParentFile(), folder);
					File newFile = new File(parent, new File(fileLocation).getName());
					is = new URL("file://" + newFile.getCanonicalPath()).openStream();
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e(getClass().getName(), ex.getMessage(), ex);
					return;
				}
			}
			// setWebView does not return the page; it writes the .bak.html copy and loads it.
			try {
				String htmlcontent = AssetsUtils.convertStreamToString(is);
				setWebView(htmlcontent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the whole file as text and loads it under originalUrl as base URL with the webarchive
	 * MIME type; if reading fails, null data is passed on.
	 */
	protected void loadWebArchive(String url) {
		String data = null;
		try {
			data = getStringFromFile(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String encoding = "UTF-8";
		String webArchiveMimeType = "application/x-webarchive-xml";
		webview.loadDataWithBaseURL(originalUrl, data, webArchiveMimeType, encoding, null);
	}

	/**
	 * Reads the file through convertStreamToString and closes the stream only when no exception
	 * was thrown.
	 */
	public String getStringFromFile(String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		fin.close();
		return ret;
	}

	/**
	 * Reads with the default charset and appends "\n" after every line, so "a\r\nb" becomes
	 * "a\nb\n"; the reader, and with it the stream, is closed at the end.
	 */
	public String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * Pipeline order: metadata, WebViewHelper.simplifyWebView, site-specific fixes, script and
	 * viewport injection, image rewriting, optional flex classes, block words, then writing and
	 * loading the .bak.html copy.
	 */
	protected void setWebView(String html) {
		Document doc = Jsoup.parse(html);
		// The intent's title is used only when the document has no title of its own.
		if (StringUtils.isBlank(doc.title())) {
			doc.title(title);
		}
		// Stores title, publish date and author as attributes on the document for
		// WebViewHelper.simplifyWebView; a blank author falls back to the host domain of
		// originalUrl.
		doc.attr("html_title", StringUtils.ifBlank(title, ""));
		doc.attr("html_publishdate", StringUtils.ifBlank(date, ""));
		if (StringUtils.isBlank(author)) {
			doc.attr("html_author", MyReaderHelper.getHostDomain(originalUrl));
		} else {
			doc.attr("html_author", author);
		}
		doc = WebViewHelper.simplifyWebView(this, doc, null, originalUrl);
		// Site-specific cleanup for pages matched by isStartWithBaiduKnowpage: drops summary
		// blocks, unhides reply blocks with a fixed margin and strips padding rules.
		if (PatternUtils.isStartWithBaiduKnowpage(originalUrl)) {
			//百度知道相关问题,移除部分DIV
			Elements elements = doc.select("div.summary-image");
			if (null != elements && elements.size() > 0) {
				for (Element elem : elements) {
					elem.remove();
				}
			}
			elements = doc.select("div.reply-content-wp");
			if (null != elements && elements.size() > 0) {
				for (Element elem : elements) {
					elem.removeClass("pk-hidden");
					elem.removeAttr("style");
					elem.attr("style", "margin: 15px");
				}
			}
			elements = doc.select("div.summary-html");
			if (null != elements && elements.size() > 0) {
				for (Element elem : elements) {
					elem.remove();
				}
			}
			//移除图片栏的 padding 边距
			elements = doc.select("div.desc-img");
			if (null != elements && elements.size() > 0) {
				for (Element elem : elements) {
					String style = elem.attr("style");
					if (null == style || style.length() == 0) {
						continue;
					}
					// Keeps every declaration that does not mention padding:
					// "padding:4px;width:10px" becomes "width:10px;".
					String[] props = style.split(";");
					StringBuffer propsBuffer = new StringBuffer();
					for (String prop : props) {
						if (prop.contains("padding")) {
							continue;
						}
						propsBuffer.append(prop).append(";");
					}
					elem.attr("style", propsBuffer.toString());
				}
			}
			//图片栏的父容器
			elements = doc.select("img");
			if (null != elements && elements.size() > 0) {
				for (Element elem : elements) {
					String style = elem.parent().attr("style");
					if (null == style || style.length() == 0) {
						continue;
					}
					String[] props = style.split(";");
					StringBuffer propsBuffer = new StringBuffer();
					for (String prop : props) {
						if (prop.contains("padding")) {
							continue;
						}
						propsBuffer.append(prop).append(";");
					}
					elem.attr("style", propsBuffer.toString());
				}
			}
		}
		// For pages matched by isStartWithBaijiahao, removes the androidStyle class and inline
		// style, all scripts and div.outmargin blocks.
		if (PatternUtils.isStartWithBaijiahao(originalUrl)) {
			//百度好文相关
			Elements elements = doc.select("div.androidStyle");
			if (null != elements && elements.size() > 0) {
				for (Element elem : elements) {
					elem.removeClass("androidStyle");
					elem.removeAttr("style");
				}
			}
			//避免样式影响
			elements = doc.select("script");
			if (null != elements && elements.size() > 0) {
				for (Element elem : elements) {
					elem.remove();
				}
			}
			elements = doc.select("div.outmargin");
			if (null != elements && elements.size() > 0) {
				for (Element elem : elements) {
					elem.remove();
				}
			}
		}

		//添加图片替换相关脚本
		Elements head = doc.getElementsByTag("head");
		// Appended after simplification so it survives it; the script loads from the app's assets.
		head.append("<script src=\"file:///android_asset/www/img_replace.js\"></script>");

		//添加图片样式
		Elements elements = head.select("meta#viewport");
		// A viewport meta and the responsive img style are added together, and only when the page
		// has no meta#viewport.
		if (elements == null || elements.size() == 0) {
			head.append("<meta id=\"viewport\" name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\">");
			head.append("<style type=\"text/css\">img{margin:5px 0;display:block;max-width:100%;height:auto}</style>");
		}
		// When both flags are true, blocked or absent images are removed outright; otherwise they
		// are replaced by the placeholder.
		boolean beautifulHtml = PreferencesUtils.getBoolean(getActivity(), "offline_beautiful_html", true);
		boolean imageHtml = PreferencesUtils.getBoolean(getActivity(), "offline_beautiful_html_imagesflag", false);

		// Every img gets a click handler unless its class is exactly "avatar"; images whose src
		// starts with dll_ are checked against the blacklist and the disk.
		elements = doc.getElementsByTag("img");
		for (Element elem : elements) {
			String imgsrc = elem.attr("src");
			if (!elem.attr("class").equals("avatar")) {
				// 为图片添加单击查看的功能事件
				elem.attr("onclick", "openImage('" + imgsrc + "')");
			}
			// Only relative dll_ sources are checked; the name is taken after the 4-character
			// prefix, as in the request filter.
			if (imgsrc.startsWith("dll_")) {
				String fileName = imgsrc.substring(4);
				fileName = FileUtils.getFileNameNoFormat(fileName);
				File inBlacklist = new File(DirectoryHelper.getBlacklistFolder(), fileName);
				// Returns null when MD5 checking is off or the hash fails, which skips the
				// content-based check and puts "null" in the placeholder suffix.
				String md5Name = getMD5FromUrl(imgsrc, false);
				File inBlacklistMd5 = null;
				if (null != md5Name) {
					inBlacklistMd5 = new File(DirectoryHelper.getBlacklistMD5Folder(), md5Name);
				}
				// Blocked when either the name marker or the MD5 marker exists in its blacklist
				// folder.
				if (inBlacklist.exists() || (inBlacklistMd5 != null && inBlacklistMd5.exists())) {
					//图片已加入黑名单
					try {
						if (beautifulHtml && imageHtml) {
							if (null != elem.parent()) {
								elem.remove();
							}
						} else {
							// The placeholder URL keeps the original src and MD5 name after '#',
							// separated by ',', e.g. "...img_inblacklist.png#dll_a.jpg,abcd.md5";
							// style, class and width are removed so the placeholder uses its
							// natural size.
							elem.attr("src", IMG_INBLACKLIST + "#" + imgsrc + "," + md5Name);
							elem.removeAttr("style");
							elem.removeAttr("class");
							elem.removeAttr("width");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Separately from the blacklist, images missing from the saved folder get the same
				// treatment.
				File file = new File(fileLocation);
				file = file.getParentFile();
				if (!new File(file, imgsrc).exists()) {
					if (beautifulHtml && imageHtml) {
						if (null != elem.parent()) {
							elem.remove();
						}
					} else {
						elem.attr("src", IMG_INBLACKLIST + "#" + imgsrc + "," + md5Name);
						elem.removeAttr("style");
						elem.removeAttr("class");
						elem.removeAttr("width");
					}
				}
			} else if (imgsrc.startsWith(IMG_INBLACKLIST)) {
				// Placeholders already in the HTML, from an earlier save, are removed when both
				// flags are set and otherwise kept.
				if (beautifulHtml && imageHtml) {
					if (null != elem.parent()) {
						elem.remove();
					}
				}
			}
		}
		//图片自适应随屏幕变化
		boolean removeImagesInJs = PreferencesUtils.getBoolean(getActivity(), "view_image_flex", false);
		// With view_image_flex on, each image that is not small and not hidden gives its parent
		// the img_flexbox class if that parent has no class.
		if (removeImagesInJs) {
			elements = doc.select("img");
			//宽度小于100px的图片不做自适应处理
			String sm = StringUtils.fixFill("100px", "0", 8);
			// The width checks compare a fixFill form of the value with a fixFill form of "100px"
			// as strings, which is how px values are judged below the limit.
			if (!isEmpty(elements)) {
				for (int j = 0; j < elements.size(); j++) {
					Element elem = elements.get(j);
					// Figure wrappers are renamed to p before the width checks.
					if (elem.hasParent() && "figure".equals(elem.parent().tagName())) {
						elem.parent().tagName("p");
					}
					// The width comes from width, else data-w, else _width; "!important" is
					// stripped. A plain number under 100, e.g. "80", skips the image.
					if (elem.hasAttr("width") || elem.hasAttr("_width") || elem.hasAttr("data-w")) {
						String width = elem.hasAttr("width") ? elem.attr("width") : (elem.hasAttr("data-w") ? elem.attr("data-w") : elem.attr("_width"));
						width = width.replace("!important", "").trim();
						if ((StringUtils.isNumeric(width) && Integer.valueOf(width) < 100)
								|| (width.contains("px") && StringUtils.fixFill(width, "0", 8).compareTo(sm) < 0)) {
							continue;
						}
					}
					// Inline styles are checked next: display:none removes the image entirely, and
					// a small inline width skips it.
					if (elem.hasAttr("style")) {
						// style="... width: 20px;..."
						String style = elem.attr("style");
						if (style.contains("display:none")) {
							WebViewHelper.remove(elem);
							continue;
						}
						// An empty result means no usable width item, so the check is skipped.
						String width = getStyleItem(style, "width");
						if (StringUtils.isNotBlank(width)) {
							width = width.replace("!important", "").trim();
							if ((StringUtils.isNumeric(width) && Integer.valueOf(width) < 100)
									|| (width.contains("px") && StringUtils.fixFill(width, "0", 8).compareTo(sm) < 0)) {
								continue;
							}
						}
					}
					// Only classless parents are tagged, so existing styling is not overwritten.
					if (elem.hasParent() && StringUtils.isBlank(elem.parent().attr("class"))) {
						elem.parent().attr("class", "img_flexbox");
					}
				}
			}
		}

		//内容屏蔽词处理
		trimBlockWords(getActivity(), doc, originalUrl);

		// The rewritten HTML goes to a sibling file, e.g. "a.html.bak.html", so the original stays
		// untouched and relative image paths still resolve from the same folder; a failed write is
		// printed and the copy on disk is loaded anyway.
		String bakFileLocation = fileLocation + ".bak.html";
		try {
			FileUtils.writeStringToFile(new File(bakFileLocation), doc.html(), encoding);
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		webview.loadUrl("file://" + bakFileLocation);
	}

	/**
	 * 屏蔽词处理
	 *
	 * @param activity
	 * @param doc
	 * @param orig_url
	 */
	private static void trimBlockWords(Context activity, Document doc, String orig_url) {
		// Block words are stored per host domain under the domain string as preference key.
		try {
			String domain = MyReaderHelper.getHostDomain(orig_url);
			Set<String> blocks = PreferencesUtils.getStringSet(activity, domain, null);
			// Nothing is removed when no set exists for the domain or it is empty.
			if (null == blocks || blocks.size() == 0) return;
			for (String block : blocks) {
				// Words shorter than 3 characters are skipped; this also ignores the empty string
				// that saving a blank dialog produces.
				if (block.length() < 3) continue;
				// Each word is used twice: as literal text for :containsOwn and as a regex for
				// :matchesOwn. The try covers the whole loop, so an exception stops all remaining
				// words.
				WebViewHelper.remove(doc.select(String.format(":containsOwn(%s)", block)));
				WebViewHelper.remove(doc.select(String.format(":matchesOwn(%s)", block)));
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Example: "width: 20px;height:5px" yields "20px". Items must start exactly with the name, so
	 * " width:20px" with a leading space is not found, and values with a second colon are skipped.
	 */
	private String getStyleItem(String style, String name) {
		// width: 20px;
		String[] arr = style.split(";");
		for (String item : arr) {
			if (item.startsWith(name) && item.split(":").length == 2) {
				style = item;
				return style.split(":")[1].trim();
			}
		}
		return "";
	}

	/**
	 * 是否为空
	 *
	 * @param listStr
	 * @return
	 */
	public static boolean isEmpty(Elements listStr) {
		// Treats null and zero-size lists alike.
		return ((listStr == null) || (listStr.size() == 0));
	}

	/**
	 * Returns the shared DataBaseProxy instance for this context.
	 */
	protected synchronized DataBaseProxy getDatabase() {
		return DataBaseProxy.getInstance(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The check marks mirror stored state: optimized read and download manager per originalUrl
		// (queried with 0), image flex from the global view_image_flex preference.
		getMenuInflater().inflate(R.menu.view_activity_actions, menu);
		MenuItem menuItem = menu.findItem(R.id.action_optimizedread);
		if (null != menuItem) {
			menuItem.setChecked(DirectoryHelper.isOptimizedRead(originalUrl, 0));
		}
		menuItem = menu.findItem(R.id.action_imageflex);
		if (null != menuItem) {
			menuItem.setChecked(PreferencesUtils.getBoolean(this, "view_image_flex", false));
		}
		menuItem = menu.findItem(R.id.action_downloader);
		if (null != menuItem) {
			menuItem.setChecked(DirectoryHelper.isUseDownloadManger(originalUrl, 0));
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shadows the field with a final local so inner classes can use it.
		final Intent intent = this.intent;
		switch (item.getItemId()) {
			case R.id.action_save_page_properties:
				showPropertiesDialog();
				return true;
			case R.id.action_settings:
				Intent startSettings = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivityForResult(startSettings, 1);
				return true;

			// Opens the original file, not the .bak.html copy, in another HTML viewer; a toast is
			// shown when none is installed.
			case R.id.action_open_file_in_external: // 本地文件唤醒外部浏览器
				Intent intent1 = new Intent(Intent.ACTION_VIEW);
				Uri data1 = Uri.fromFile(new File(fileLocation));
				intent1.setDataAndType(data1, "text/html");
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent1);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "未安装HTML文件关联程序!", Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.action_open_in_external:
				MyReaderHelper.openBrowserActivity(getBaseContext(), intent.getStringExtra("url"));
				return true;
			case R.id.action_share:
				shareOffline();
				return true;
			// Flips the global preference and rebuilds the page from the original file so
			// setWebView applies or drops the flex classes.
			case R.id.action_imageflex:
				item.setChecked(!item.isChecked());
				PreferencesUtils.putBoolean(this, "view_image_flex", item.isChecked());
				initWebView();
				return true;
			// Calls isUseDownloadManger with 1 when now checked and 2 when unchecked; nothing is
			// reloaded.
			case R.id.action_downloader:
				item.setChecked(!item.isChecked());
				DirectoryHelper.isUseDownloadManger(originalUrl, item.isChecked() ? 1 : 2);
				return true;
			case android.R.id.home:
				MyReaderHelper.cancelFinish(this, getIntent());
				return true;
			case R.id.action_viewsource:
				// Toggles: prefixes the current URL with view-source: when absent, otherwise
				// reloads the current URL.
				if ((webview.getUrl() != null) && (!webview.getUrl().startsWith("view-source:"))) {
					webview.loadUrl("view-source:" + webview.getUrl());
				} else {
					webview.loadUrl(webview.getUrl());
				}
				return true;
			// Stores the per-URL state with 1 or 2 as for the downloader item, then rebuilds the
			// page.
			case R.id.action_optimizedread:
				item.setChecked(!item.isChecked());
				DirectoryHelper.isOptimizedRead(originalUrl, item.isChecked() ? 1 : 2);
				initWebView();
				return true;
			case R.id.action_font:
				// The font size dialog is offered only while optimized read is on for this URL.
				if (!DirectoryHelper.isOptimizedRead(originalUrl, 0)) {
					ToastUtils.showLong(getApplicationContext(), "请先开启优化阅读!");
					return true;
				}
				final EditText et = new EditText(this);
				// The hint shows the current TEXT_FONTSIZE (default 16); initTextZoom reads the
				// new value only when the page is opened again.
				int textsize = PreferencesUtils.getInt(getApplicationContext(), "TEXT_FONTSIZE", 16);
				new AlertDialog.Builder(this).setTitle(String.format("请输入字体大小(%s)px", textsize))
						.setIcon(android.R.drawable.sym_def_app_icon).setView(et)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Non-numeric input is refused; numbers are stored as they are, so
								// 12 is saved even though initTextZoom treats it like 16.
								if (!StringUtils.isNumeric(et.getText().toString())) {
									ToastUtils.show(getApplicationContext(), "请输入正确的字体大小!");
									return;
								}
								PreferencesUtils.putInt(getApplicationContext(), "TEXT_FONTSIZE", Integer.valueOf(et.getText().toString()));
								ToastUtils.show(getApplicationContext(), "设置成功!请重新打开页面");
								return;
							}
						}).setNegativeButton("取消", null).show();
				return true;
			case R.id.action_delete:
				doDelete();
				return true;
			case R.id.action_blockword:
				showBlockWords();
				return true;
			case R.id.action_saveasimage:
				// Returns null on failure, which skips all further handling.
				String fileName = captureWebView(webview);
				if (!StringUtils.isBlank(fileName)) {
					File file = new File(fileName);
					// A zero-length file means the capture failed: it is deleted and a failure
					// toast shown.
					if (file.exists() && file.length() == 0) {
						file.delete();
						ToastUtils.show(this, "图片保存失败!" + fileName);
					} else {
						// 保存图片到系统相册
						ContentResolver contentResolver = this.getContentResolver();
						// Registers the JPEG in the media store under its absolute path with the
						// page title as description, then opens it in the image viewer with a
						// share caption.
						ContentValues contentValues = new ContentValues(5);
						contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
						contentValues.put(MediaStore.Images.Media.ORIENTATION, 0);
						contentValues.put(MediaStore.Images.Media.TITLE, fileName);
						contentValues.put(MediaStore.Images.Media.DESCRIPTION, webview.getTitle());
						contentValues.put(MediaStore.Images.Media.DATA, fileName);
						contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
						String shareText = title + ": " + originalUrl + " (分享自@读乐乐App)";
						showImage(this, "file:///" + fileName, shareText);
						ToastUtils.show(this, "图片保存成功!" + fileName);
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * One set of block words exists per host domain of originalUrl, the same key trimBlockWords
	 * reads.
	 */
	private void showBlockWords() {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("设置屏蔽词");
		LayoutInflater factory = getLayoutInflater();
		final View propertiesDialogView = factory.inflate(R.layout.blockword_dialog, null);
		if (propertiesDialogView == null) {
			return;
		}
		alertDialog.setView(propertiesDialogView);
		final String hostName = MyReaderHelper.getHostDomain(originalUrl);
		TextView titleView = (TextView) propertiesDialogView.findViewById(R.id.blockword_dialog_title);
		titleView.setText("适用于：" + hostName);

		final EditText locationTxt = (EditText) propertiesDialogView
				.findViewById(R.id.blockword_dialog_context);
		// Words are shown one per line, separated by CRLF, with the cursor placed at the end.
		Set<String> set = PreferencesUtils.getStringSet(getActivity(), hostName, new LinkedHashSet<String>());

		StringBuffer blockWordString = new StringBuffer();
		for (String item : set) {
			if (blockWordString.length() > 0) {
				blockWordString.append("\r\n");
			}
			blockWordString.append(item);
		}
		locationTxt.setText(blockWordString.toString());
		// 设置默认位置为末尾
		locationTxt.setSelection(blockWordString.length());
		alertDialog.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = locationTxt.getText().toString();
				// Splits on any run of CR/LF characters, so blank lines vanish; "a\r\n\r\nb"
				// becomes ["a","b"].
				String[] arr = text.split("[\\r\\n]+");
				// A HashSet merges duplicates and does not keep the typed order.
				Set<String> blocks = new HashSet<>(Arrays.asList(arr));
				PreferencesUtils.putStringSet(getActivity(), hostName, blocks);
			}
		});
		// Stores an empty set for the host and empties the text field.
		alertDialog.setNegativeButton("清空屏蔽词", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PreferencesUtils.putStringSet(getActivity(), hostName, new LinkedHashSet<String>());
				locationTxt.setText("");
			}
		});
		AlertDialog dialog = alertDialog.create();
		dialog.show();
	}

	/**
	 * CaptureWebView ,Generate image in storage
	 *
	 * @return saved image path
	 */
	private String captureWebView(WebView view) {
		// Measures the WebView with unspecified specs to get its full content height, lays it out
		// at that size and draws it into an ARGB_8888 bitmap of the same size, which is then
		// written as JPEG to the screenshots folder.
		try {
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
			// 获取WebView的截屏
			Bitmap b1 = Bitmap.createBitmap(
					view.getMeasuredWidth(),
					view.getMeasuredHeight(),
					Bitmap.Config.ARGB_8888
			);
			Canvas canvas = new Canvas(b1);
			Paint paint = new Paint();
			canvas.drawBitmap(b1, 0, view.getMeasuredHeight(), paint);
			view.draw(canvas);

			// 将图写入文件
			String fileName = DirectoryHelper.getScreenShotsFolder()
					+ "ScreenShot_" + System.currentTimeMillis() + ".jpg";
			FileOutputStream out = new FileOutputStream(fileName);
			// Default quality is 99; images taller than 10000 px use the offline_capture_quality
			// preference (default 88).
			int quality = 99;
			// HTML图像过高时，按设置的画质输出，画质不高于61时按0.618倍图片大小输出
			if (view.getMeasuredHeight() > 10000) {
				quality = PreferencesUtils.getInt(getActivity(), "offline_capture_quality", 88);
				float scale = 1.0f;
				// At quality 61 or lower both sides are scaled by 0.618: a 1080×20000 capture
				// becomes about 667×12360.
				if (quality <= 61) {
					scale = 0.618f;
				}
				if (scale < 1) {
					b1 = zoomImage(b1, view.getMeasuredWidth() * scale, view.getMeasuredHeight() * scale);
				}
			}
			// The stream is closed only on success; any exception returns null without a message.
			b1.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
			return fileName;
		} catch (Exception e) {
		} catch (OutOfMemoryError ex) {
			// Large pages can exhaust memory during bitmap creation; the user gets a toast and
			// null is returned.
			ToastUtils.show(getActivity(), "图片太大了!");
		}
		return null;
	}

	/**
	 * 等比例缩放Bitmap图片
	 *
	 * @param bgimage
	 * @param newWidth
	 * @param newHeight
	 * @return
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		// Scales each axis separately to reach newWidth×newHeight; the ratio is kept only when the
		// caller scales both sides by the same factor, as captureWebView does.
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		// Creates a filtered copy of the whole source bitmap through the scale matrix; the source
		// is left as it is.
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
		return bitmap;
	}

	/**
	 * Confirms with an action sheet naming the last path element of the title, then runs
	 * doDelete0.
	 */
	private void doDelete() {
		new AlertSheetDialog(this).builder()
					.setTitle("确认文件删除").setMsg(String.format("是否删除%s?", new File(title).getName()))
					.setPositiveButton("确认删除", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							doDelete0();
						}
					})
					.setNegativeButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						}
					})
					.show();
	}

	/**
	 * Deletes the offline record, removes its folder from disk, marks matching task entries as
	 * deleted and finishes the activity.
	 */
	private void doDelete0(){
		Intent intent = getIntent();
		Mr_Offline ent = new Mr_Offline();
		ent.setState(EnumState.DELETED);
		ent.setUpdateTime(DateUtils.getCurrentTime());
		Map<String, String> whereMap = new HashMap<String, String>();
		// The row is deleted by the _id extra.
		whereMap.put("_id",	intent.getStringExtra("_id"));
		getDatabase().dbDelete(Mr_Offline.TABLE_NAME,	whereMap);

		String filePath = intent.getStringExtra("file_location");
		// The whole folder that holds the saved file is deleted, with images and the .bak.html
		// copy.
		filePath = new File(filePath).getParentFile().getPath();
		String dest = new File(DirectoryHelper.getOfflineFolder()).getPath();
		// When the file sits directly in the offline root folder, the folder is left in place so
		// other saved pages survive.
		if (dest.equals(filePath)) {
			// 保护文件夹
		} else {
			DirectoryHelper.deleteFolder(new File(filePath));
		}

		// Task rows with the same URL are marked DELETED with an empty HTML source and a new
		// update time.
		Mr_TaskList entTaskList = new Mr_TaskList();
		entTaskList.setState(EnumState.DELETED);
		entTaskList.setUpdateTime(DateUtils.getCurrentTime());
		entTaskList.setHtmlSrc("");

		Map<String,	String> whereMapTaskList = new HashMap<String,	String>();
		whereMapTaskList.put("url", intent.getStringExtra("url"));
		getDatabase().dbUpdate(entTaskList,	whereMapTaskList);

		// Passes result code 3 to MyReaderHelper.okFinish.
		MyReaderHelper.okFinish(this, getIntent(), 3);
	}

	/**
	 * Offers system share, two chat share targets (0 and 1 passed to shareToWechat) and two
	 * Bluetooth variants; the last passes true, as the item label indicates, to share only the
	 * link.
	 */
	private void shareOffline() {
		new ActionSheetDialog(this).builder()
				.setCancelable(false).setCanceledOnTouchOutside(true)
				.addSheetItem("系统分享", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						// Size is added only when folderSize parses as a number, e.g. a formatted
						// size after a space.
						String folderSize = StringUtils.isNumeric(ViewOfflineActivity.this.folderSize) ? String.format(" %s", FileUtils.formatFileSize(Long.parseLong(ViewOfflineActivity.this.folderSize))) : "";
						// Removes the characters < > : * | / from the title before use as share
						// title.
						share.putExtra(Intent.EXTRA_TITLE, title.replaceAll("[\\<>:*|/]", "") + folderSize);
						share.putExtra(Intent.EXTRA_TEXT, title + ": " + originalUrl + "# (分享自@读乐乐App)");
						startActivity(Intent.createChooser(share, "分享链接"));
					}
				}).addSheetItem("分享给微信好友", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// Both chat targets send the title with an approximate size, "0 k" when
						// the size is not numeric.
						String descrip = StringUtils.isNumeric(ViewOfflineActivity.this.folderSize) ? FileUtils.formatFileSize(Long.parseLong(ViewOfflineActivity.this.folderSize)) : "0 k";
						descrip = String.format("%s (大概:%s)", title, descrip);
						MyReaderHelper.shareToWechat(ViewOfflineActivity.this, 0, originalUrl, descrip);
					}
				}).addSheetItem("分享到朋友圈", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						String descrip = StringUtils.isNumeric(ViewOfflineActivity.this.folderSize) ? FileUtils.formatFileSize(Long.parseLong(ViewOfflineActivity.this.folderSize)) : "0 k";
						descrip = String.format("%s (大概:%s)", title, descrip);
						MyReaderHelper.shareToWechat(ViewOfflineActivity.this, 1, originalUrl, descrip);
					}
				}).addSheetItem("分享给蓝牙好友", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// Hands the whole launching intent to the helper, which supplies the
						// record's details.
						MyReaderHelper.shareToBluetooth(ViewOfflineActivity.this, getIntent());
					}
				}).addSheetItem("分享链接给蓝牙好友", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						MyReaderHelper.shareToBluetooth(ViewOfflineActivity.this, getIntent(), true);
					}
				}).show();
	}

	/**
	 * 显示详细信息
	 */
	private void showPropertiesDialog() {
		// Shows title, path, save date, source URL and formatted size from the intent fields, with
		// the size falling back to "0 k".
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("详细信息");
		LayoutInflater factory = getLayoutInflater();
		final View propertiesDialogView = factory.inflate(
				R.layout.properties_offline_dialog, null);
		if (propertiesDialogView == null) {
			return;
		}

		alertDialog.setView(propertiesDialogView);
		TextView titleText = (TextView) propertiesDialogView
				.findViewById(R.id.properties_dialog_text_title);
		titleText.setText("标题：" + title);

		TextView locationTxt = (TextView) propertiesDialogView
				.findViewById(R.id.properties_dialog_text_file_location);
		locationTxt.setText("路径：" + fileLocation);

		TextView dateTxt = (TextView) propertiesDialogView
				.findViewById(R.id.properties_dialog_text_date);
		dateTxt.setText("保存时间：" + date);

		TextView originalUrlTxt = (TextView) propertiesDialogView
				.findViewById(R.id.properties_dialog_text_orig_url);
		originalUrlTxt.setText("来源：\r\n" + originalUrl);

		TextView folderSizeTxt = (TextView) propertiesDialogView
				.findViewById(R.id.properties_dialog_text_folder_size);
		String foldSize = StringUtils.isNumeric(folderSize) ? FileUtils.formatFileSize(Long.parseLong(folderSize)) : "0 k";
		folderSizeTxt.setText("大小：" + foldSize);
		alertDialog.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.setNegativeButton("复制路径", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Copies the original file path, labelled with the page title, to the clipboard.
				ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setPrimaryClip(ClipData.newPlainText(webview.getTitle(), fileLocation));

				ToastUtils.show(getActivity(), "路径复制成功!:" + fileLocation);
			}
		});
		alertDialog.setNegativeButton("标签", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setPrimaryClip(ClipData.newPlainText(webview.getTitle(), fileLocation));

				ToastUtils.show(getActivity(), "路径复制成功!:" + fileLocation);
			}
		});
		AlertDialog dialog = alertDialog.create();
		dialog.show();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Item ids 5, 4, 3 and 6 open, share, hand to OfflineService, or copy the extra of the
		// stored hit-test result; the call always ends in the superclass handler.
		if (item.getItemId() == 5) {
			Uri uri = Uri.parse(result.getExtra());
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else if (item.getItemId() == 4) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TITLE, webview.getTitle());
			share.putExtra(Intent.EXTRA_TEXT, result.getExtra());
			startActivity(Intent.createChooser(share, "分享链接"));
		} else if (item.getItemId() == 3) {
			Intent dIntent = new Intent(this, OfflineService.class);
			dIntent.putExtra(Intent.EXTRA_TEXT, result.getExtra());
			startService(dIntent);
		} else if (item.getItemId() == 6) {
			ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setPrimaryClip(ClipData.newPlainText(webview.getTitle(), result.getExtra()));
			Toast.makeText(this, "链接复制成功", Toast.LENGTH_SHORT).show();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected String getReceiverName() {
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Colour matrix maps each RGB channel c to 255−c and keeps alpha: white (255,255,255)
		// becomes black.
		if (invertedRendering) {
			Paint paint = new Paint();
			ColorMatrix invertedColor = new ColorMatrix(new float[]{
					-1, 0, 0, 0, 255,
					0, -1, 0, 0, 255,
					0, 0, -1, 0, 255,
					0, 0, 0, 1, 0});
			paint.setColorFilter(new ColorMatrixColorFilter(invertedColor));
			webview.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches the WebView from its parent before destroying it, then stops loading and clears
		// its children.
		if (webview != null && webview.getParent() != null)
			((ViewGroup) webview.getParent()).removeView(webview);
		if (drawingCache != null)
			drawingCache.recycle();
		if (webview != null) {
			webview.setVisibility(View.GONE);
			webview.stopLoading();
			webview.removeAllViews();
			webview.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void setupViewPager(ViewPager viewPager) {
	}

	/**
	 * Always true, so JavaScriptObject.openImage always goes on to showImage.
	 */
	@Override
	public boolean openImage(String imgsrc) {
		return true;
	}

	/**
	 * Builds a long-press menu from the WebView hit test: links get open/copy items, images get
	 * save, view, Bluetooth, block/unblock, share and delete items.
	 */
	private class WebViewLongClickedListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			final WebView.HitTestResult result = ((WebView) v).getHitTestResult();
			// Returning false leaves null and unknown hits to default WebView handling.
			if (null == result) {
				return false;
			}
			int type = result.getType();
			if (type == WebView.HitTestResult.UNKNOWN_TYPE) {
				return false;
			}

			// 只处理超链接和图片类型，其它类型直接消费长按事件
			if (type == WebView.HitTestResult.EDIT_TEXT_TYPE) {
				// Editable fields consume the press without a menu.
				return true;
			}

			ActionSheetDialog dialog = null;
			// 超链接
			if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
				// The first two link items decode the URL before use; the third opens the raw
				// extra through ACTION_VIEW.
				dialog = new ActionSheetDialog(ViewOfflineActivity.this)
						.builder().setCancelable(true)
						.setCanceledOnTouchOutside(true);
				dialog.addSheetItem("打开链接", ActionSheetDialog.SheetItemColor.Blue,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								String url = result.getExtra();
								url = Uri.decode(url);
								MyReaderHelper.openBrowserActivity(ViewOfflineActivity.this, url);
							}
						});

				dialog.addSheetItem("复制连接",
						ActionSheetDialog.SheetItemColor.Blue,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								String url = result.getExtra();
								url = Uri.decode(url);
								MyReaderHelper.copyToClipboard(ViewOfflineActivity.this, url);
							}
						});
				dialog.addSheetItem(
						"打开 " + result.getExtra(),
						ActionSheetDialog.SheetItemColor.BLACK,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								Intent startBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getExtra()));
								startActivity(startBrowser);
							}
						});
				dialog.show();
				return true;
			}
			// Any type other than image or image-link is consumed silently.
			if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
				return true;
			}

			dialog = new ActionSheetDialog(ViewOfflineActivity.this).builder()
					.setCancelable(true).setCanceledOnTouchOutside(true);
			dialog.addSheetItem("保存到手机", ActionSheetDialog.SheetItemColor.Blue,
					new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							String url = result.getExtra();
							url = Uri.decode(url);
							MyReaderHelper.doSaveImage(ViewOfflineActivity.this, url);
						}
					}).addSheetItem("查看图片", ActionSheetDialog.SheetItemColor.Blue,
							new ActionSheetDialog.OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {
									String url = result.getExtra();
									url = Uri.decode(url);
									showImage(ViewOfflineActivity.this, url);
								}
							})
					.addSheetItem("发给蓝牙好友", ActionSheetDialog.SheetItemColor.Blue,
							new ActionSheetDialog.OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {
									String url = result.getExtra();
									url = Uri.decode(url);
									shareImageToBlueTooth(ViewOfflineActivity.this, url);
								}
							});
			// Block and unblock are offered only for local file images whose name starts with dll_
			// or is the placeholder with its '#' suffix.
			final String url = Uri.decode(result.getExtra());
			if (url.startsWith("file:///")) {
				File file = new File(url);
				if (file.getName().startsWith("dll_") || file.getName().startsWith("img_inblacklist.png#")) {
					String name = file.getName();
					String md5FileName = url;
					// Recovers the original name and MD5 marker from the placeholder:
					// "img_inblacklist.png#dll_a.jpg,abcd.md5" gives name "dll_a.jpg" and
					// md5FileName "abcd.md5"; without a comma md5FileName stays the full URL.
					if (name.startsWith("img_inblacklist.png#")) {
						name = name.substring(file.getName().indexOf("#") + 1);
						String[] arr = name.split(",");
						name = arr[0];
						if (arr.length > 1) {
							md5FileName = arr[1];
						}
					}
					// For dll_ names the prefix is dropped and the rest passed through
					// getFileNameNoFormat, giving the same key as the request filter and
					// setWebView.
					String fileNameNoFormat = file.getName();
					if (name.startsWith("dll_")) {
						fileNameNoFormat = name.substring(4);
						fileNameNoFormat = FileUtils.getFileNameNoFormat(fileNameNoFormat);
					}
					final File fileInBlacklist = new File(DirectoryHelper.getBlacklistFolder(), fileNameNoFormat);
					// The item depends on the name marker only: block when it is missing, unblock
					// when it exists.
					if (!fileInBlacklist.exists()) {
						dialog.addSheetItem("屏蔽图片",
								ActionSheetDialog.SheetItemColor.Red,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										try {
											// Blocking creates the empty name marker, then the MD5
											// marker when MD5 checking is on; the page changes
											// only after it is rebuilt.
											fileInBlacklist.createNewFile();
											File file = getFileMD5(url, false);
											if (null != file && !file.exists()) {
												file.createNewFile();
											}
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								});
					} else {
						final String md5FileNameFinal = md5FileName;
						dialog.addSheetItem("解除屏蔽",
								ActionSheetDialog.SheetItemColor.Green,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										// Unblocking removes the name marker and the MD5 marker
										// recovered from the placeholder.
										fileInBlacklist.delete();
										try {
											File file = new File(DirectoryHelper.getBlacklistMD5Folder(), md5FileNameFinal);
											if (file.exists()) {
												file.delete();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
					}
				}
			}

			dialog.addSheetItem("分享图片", ActionSheetDialog.SheetItemColor.Blue,
					new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							Intent share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TITLE, webview.getTitle());
							// Shares the page's source URL as text rather than the image file.
							String htmlsrc = originalUrl;
							share.putExtra(Intent.EXTRA_TEXT, htmlsrc);
							startActivity(Intent.createChooser(share, "分享链接"));
						}
					});
			dialog.addSheetItem("删除图片", ActionSheetDialog.SheetItemColor.Blue,
					new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							String url = result.getExtra();
							url = Uri.decode(url);
							// For local images the file is resolved from the placeholder suffix,
							// between '#' and the first ',', inside the saved folder, or else from
							// the URL path.
							if (url.startsWith("file:///")) {
								try {
									File imgFile;
									if (url.startsWith(IMG_INBLACKLIST) && url.contains("#")) {
										String filename = url.substring(url.indexOf("#") + 1, url.indexOf(","));
										imgFile = new File(new File(fileLocation).getParentFile(), filename);
									} else {
										imgFile = new File(new URL(url).getFile());
									}
									// After a successful delete the folder size is recomputed and
									// written to the record found by the _id extra so the stored
									// size matches the disk.
									if (imgFile.delete()) {
										File originFile = new File(fileLocation).getParentFile();
										long size = FileUtils.getDirSize(originFile);
										ToastUtils.show(ViewOfflineActivity.this, "图片删除成功!,文件总大小：" + FileUtils.formatFileSize(size));
										if (fileLocation != null) {
											Mr_Offline ent = new Mr_Offline();
											ent.setFolderSize(size);
											Map<String, String> where = new HashMap<String, String>();
											where.put("_id", getIntent().getStringExtra("_id"));
											getDatabase().dbUpdate(ent, where);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (url.startsWith("content://")) {
								// Content URIs are mapped to a real path first; only that file is
								// deleted, without a size update.
								String filePath = FileUtils.getPath(getBaseContext(), Uri.parse(url));
								File file = new File(filePath);
								if (file.exists()) {
									if (file.delete()) {
										ToastUtils.show(getBaseContext(), "图片删除成功：" + filePath);
									}
								}
							}
						}
					});
			dialog.show();
			return true;
		}

	};

	/**
	 * 分享图片给蓝牙好友
	 *
	 * @param activity
	 * @param url
	 */
	protected static void shareImageToBlueTooth(Activity activity, String url) {
		if (url.startsWith(IMG_INBLACKLIST + "#")) {
			url = url.substring(url.indexOf("#") + 1);
			url = url.split(",")[0];
		} else if (url.startsWith("file:///")) {
			url = url.substring(8);
		} else if (!url.startsWith("http")) {
			url = activity.getIntent().getExtras().getString(".fileFolder") + File.separator + url;
		}
		File file = new File(url);
		String name = file.getName();
		name = FileUtils.getFileNameNoFormat(name);
		name = name + "." + MyReaderHelper.getFileType(url);
		// 复制到临时目录后再分享
		File bak = new File(DirectoryHelper.getBackupTmpFolder(), name);
		// The copy has the FileUtils.getFileNameNoFormat form of the name plus the type from
		// getFileType; if copying fails, the share uses the resolved path instead.
		try {
			FileUtils.copyFile(file, bak);
			url = bak.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The temporary copy is only marked for deletion when the process exits.
		bak.deleteOnExit();
		MyReaderHelper.shareImageToBluetooth(activity, url);
	}

	/**
	 * 查看图片
	 *
	 * @param activity
	 * @param url
	 */
	protected static void showImage(Activity activity, String url) {
		// Uses an empty viewer title.
		showImage(activity, url, "");
	}

	/**
	 * 查看图片
	 *
	 * @param activity
	 * @param url      图片路径
	 * @param title    标题
	 */
	protected static void showImage(Activity activity, String url, String title) {
		// Normalizes the URL as shareImageToBlueTooth does, and also maps this app's provider
		// content URIs to a real path.
		if (url.startsWith(IMG_INBLACKLIST + "#")) {
			url = url.substring(url.indexOf("#") + 1);
			url = url.split(",")[0];
		} else if (url.startsWith("file:///")) {
			url = url.substring(8);
		} else if (url.startsWith("content://com.dalteria.myreader.provider/external_files")) {
			url = FileUtils.replaceRealPath(url);
		} else if (!url.startsWith("http")) {
			url = activity.getIntent().getExtras().getString(".fileFolder") + File.separator + url;
		}
		try {
			String type = MyReaderHelper.getFileType(url);
			Intent intentImage = new Intent(activity, ViewPngImageActivity.class);
			// GIFs use BrowserImageActivity on API 24 and above and ViewGifImageActivity below;
			// other types use ViewPngImageActivity.
			if (null != type && type.equals("gif")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					intentImage = new Intent(activity, BrowserImageActivity.class);
				} else {
					intentImage = new Intent(activity, ViewGifImageActivity.class);
				}
			}
			// The view_image_reader preference sends every type to BrowserImageActivity,
			// overriding the choice above.
			if (PreferencesUtils.getBoolean(activity, "view_image_reader", false)) {
				intentImage = new Intent(activity, BrowserImageActivity.class);
			}
			intentImage.putExtra("imageUrl", url);
			intentImage.putExtra("imageType", type);
			intentImage.putExtra("title", title);
			activity.startActivity(intentImage);
		} catch (Exception e) {
			CrashHandler.getInstance().handleException(e);
			ToastUtils.show(activity, "无法查看图片:" + e.getMessage());
		}
	}

	/**
	 * Gives the inner and anonymous classes a short way to the activity as a context.
	 */
	private Activity getActivity() {
		return this;
	}

	/**
	 * Names an image by content: the MD5 of the file bytes plus ".md5". Returns null when
	 * enable_black_md5 is off and force is false, or when hashing throws.
	 */
	private String getMD5FromUrl(String url, boolean force) {
		try {
			boolean useMd5 = PreferencesUtils.getBoolean(getActivity(), "enable_black_md5", true);
			if (!force && !useMd5) {
				return null;
			}
			ContentResolver cr = getContentResolver();
			InputStream fis = null;
			if (url.startsWith("file:///")) {
				fis = cr.openInputStream(Uri.parse(url));
			} else {
				if (url.startsWith(("dll_"))) {
					File file = new File(new File(fileLocation).getParent(), url);
					fis = new FileInputStream(file);
				}
			}
			String fileName = MD5Utils.encryptFile(fis);
			fileName = fileName + ".md5";
			IOUtils.closeQuietly(fis);
			return fileName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps an image URL to its marker file in the MD5 blacklist folder, or returns null when no
	 * hash name is produced.
	 */
	private File getFileMD5(String filename, boolean force) throws FileNotFoundException, IOException {
		try {
			String md5FileName = getMD5FromUrl(filename, force);
			if (md5FileName != null) {
				return new File(DirectoryHelper.getBlacklistMD5Folder(), md5FileName);
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Object injected into pages as injectedObject; its methods are called from page scripts on
	 * the WebView's bridge thread, not the UI thread.
	 */
	public class JavaScriptObject implements IProtectedClass {

		private Activity mInstance;

		public JavaScriptObject(Activity mInstance) {
			this.mInstance = mInstance;
		}

		@SuppressLint("DefaultLocale")
		@JavascriptInterface
		public void openImage(String imgsrc) {
			// An IImageOpenHandler can veto opening by returning false; this activity always
			// returns true.
			if (mInstance instanceof IImageOpenHandler) {
				IImageOpenHandler openHandler = (IImageOpenHandler) mInstance;
				if (!openHandler.openImage(imgsrc)) {
					return;
				}
			}
			// Skips the viewer when the activity is gone or finishing.
			if (mInstance != null && !mInstance.isFinishing()) {
				showImage(mInstance, imgsrc);
			}
		}

		@SuppressLint("DefaultLocale")
		@JavascriptInterface
		public void getSource(String url, String html) {
			// Hands the page HTML to the activity, which reruns setWebView on it.
			this_GetSource(url, html);
		}
	}

	/**
	 * Runs the full setWebView pipeline on the given HTML, overwriting the .bak.html copy and
	 * reloading it.
	 */
	public void this_GetSource(String url, final String html) {
		// getSource comes on the WebView's bridge thread; the page is reloaded on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setWebView(html);
			}
		});
	}

	/**
	 * Posted so the scroll runs after pending layout passes; does nothing before the view is
	 * bound.
	 */
	protected void scrollToTop() {
		if (nestedScrollView != null) {
			final NestedScrollView nsv = nestedScrollView;
			nsv.post(new Runnable() {
				@Override
				public void run() {
					// Stops any fling in progress, then jumps to the top of the content.
					nsv.fling(0);
					nsv.fullScroll(View.FOCUS_UP);
				}
			});
		}
	}
}
