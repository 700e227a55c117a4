/*
 * Saves a web page for offline reading. The page's HTML is either passed in or fetched. jsoup then
 * rewrites every image, stylesheet, script, frame, background and video reference to a local file
 * name derived from its URL, and each absolute URL is queued in one of three lists. Those lists
 * are then drained in order: frames are parsed the same way, stylesheets are rewritten and may
 * queue more files, and the remaining files are downloaded into the output directory by a
 * fixed-size thread pool, either over OkHttp or through the platform DownloadManager. Title,
 * author and date are captured while parsing and read back through getters afterwards. A volatile
 * cancel flag is polled between steps.
 */
package com.dalteria.myreader.core.offline;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.dalteria.myreader.api.EventCallback;
import com.dalteria.myreader.api.html.HtmlMaker;
import com.dalteria.myreader.api.html.WebViewHelper;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.app.LogHandler;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderCookie;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.RefererMapping;
import com.dalteria.myreader.core.browser.BlackUrls;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.func.offline.FaviconFetcher;
import com.dalteria.myreader.preference.ComplexPreferences;
import com.dalteria.myreader.preference.PreferenceHost;
import com.dalteria.myreader.utils.MD5Utils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.PreferencesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

/**
 * One instance handles one page at a time. The link lists, title fields and page icon persist
 * across calls, so resetState must run before reusing an instance: links already queued are
 * skipped as duplicates, and the icon is only looked up while pageIconUrl is empty.
 */
public class PageSaver {

    /**
     * Every OkHttp request built here carries this tag, so in-flight calls share one tag value.
     */
    public static final String HTTP_REQUEST_TAG = "TAG";
    /**
     * Volatile because worker threads read it in their failure handling while another thread sets
     * it through cancel.
     */
    private volatile boolean isCancelled = false;
    /**
     * Only set, cleared and read through the accessors below; nothing in the save flow consults
     * it.
     */
    private boolean isBreaked = false;

    // Options
    private PageSaver.SaverOptions options = new SaverOptions();

    // Files are to be grabbed
    private List<String> filesToGrab = new CopyOnWriteArrayList<String>();
    /**
     * Frame URLs are parsed as HTML pages. Both this list and cssToGrab are read by index in a
     * loop that re-reads size(), so entries appended during that loop are processed too. The
     * copy-on-write lists let the later for-each over filesToGrab iterate a snapshot without
     * ConcurrentModificationException.
     */
    private List<String> framesToGrab = new CopyOnWriteArrayList<String>();
    private List<String> cssToGrab = new CopyOnWriteArrayList<String>();

    // Current document title
    private String title = "";
    /**
     * Set only when a page matched by PatternUtils.isMpWeixin yields both an article title and an
     * author.
     */
    private String author = "";
    /**
     * Filled for PatternUtils.isMpWeixin pages from a document attribute or from fallback
     * selectors; exposed through getTimestamp.
     */
    private String postDate = "";

    // Page icon
    private String pageIconUrl = "";
    /**
     * Name under which the main page is written; frames are written under their hashed URL names
     * instead.
     */
    private String indexFileName = "index.html";

    private EventCallback eventCallback;
    private Context context;
    /**
     * Download ids from DownloadManager.enqueue, keyed by URL. It is synchronized because pool
     * threads write it concurrently, and it is exposed through getUrlToDownloadMap.
     */
    private Map<String, Long> urlToDownloadMap = Collections.synchronizedMap(new HashMap<String, Long>());

    /**
     * Shared by the page fetch and all DownloadTask workers. Cookies come from the MyReaderCookie
     * singleton jar, and redirects are followed across schemes.
     */
    private OkHttpClient client = null;

    public PageSaver(Context context, EventCallback callback) {
        super();
        this.context = context;
        this.eventCallback = callback;

        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .cookieJar(MyReaderCookie.getInstance())
                .build();
    }

    public void cancel() {
        this.isCancelled = true;
    }

    public void taskBreak() {
        this.isBreaked = true;
    }

    /**
     * Clears per-page state so the next fetchPage starts with empty link lists and a fresh icon
     * lookup; without it, URLs from the previous page would still be queued and downloaded again.
     */
    public void resetState() {
        this.filesToGrab.clear();
        this.framesToGrab.clear();
        this.cssToGrab.clear();
        this.title = "";
        this.author = "";
        this.pageIconUrl = "";
        this.isCancelled = false;
        this.isBreaked = false;
    }

    public boolean isCancelled() {
        return this.isCancelled;
    }

    public boolean isBreaked() {
        return this.isBreaked;
    }

    /**
     * Returns false when the directory cannot be created, the main page fails, or cancel was set
     * before the main page finished. It returns the main-page result (true) when cancelled later.
     * A non-empty pageTitle is kept, because title derivation only runs on an empty title, except
     * that PatternUtils.isMpWeixin pages may overwrite it. With an empty html the page is fetched
     * from url.
     */
    public boolean fetchPage(String url, String pageTitle, String html, String outputDirectoryPath, String indexFileName) {
        this.indexFileName = indexFileName;
        this.title = pageTitle;
        // Create root directory....
        File outputDirectory = new File(outputDirectoryPath);
        // mkdirs can fail even when nothing exists, so both checks are needed before reporting a
        // fatal error.
        if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
            eventCallback.onFatalError(new IOException("\u6587\u4ef6" + outputDirectoryPath + "\u521b\u5efa\u5931\u8d25!"), url);
            return false;
        }

        // Parsing the main page fills the three link lists; the steps that follow only consume
        // what it and later frame or CSS parsing queued.
        boolean result = downloadHtmlAndParseLinks(url, html, outputDirectoryPath, false);
        if (!isCancelled && result) {
            // Loop through the frames
            for (int i = 0; i < this.framesToGrab.size(); i++) {
                // Parsing a frame can queue further frames, which this loop reaches because size()
                // is re-read on each pass.
                String frame = this.framesToGrab.get(i);
                downloadHtmlAndParseLinks(frame, "", outputDirectoryPath, true);
                if (isCancelled) {
                    return result;
                }
            }
            // Loop throught the css files
            for (int i = 0; i < this.cssToGrab.size(); i++) {
                String css = this.cssToGrab.get(i);
                if (isCancelled) {
                    return result;
                }
                // @import rules found here append to cssToGrab, so imported stylesheets are
                // handled later in this same loop.
                downloadCssAndParse(css, outputDirectoryPath);
            }
            // Add all files to download pool
            int keepAlive = 60;
            // The idle keep-alive is 60 seconds, or 180 for URLs in DirectoryHelper's green list.
            if (DirectoryHelper.inGreenlist(url, 0)){
                keepAlive = 180;
            }
            int cpuNumbers = Runtime.getRuntime().availableProcessors();
            // Core and maximum size are both the CPU count, so at most that many downloads run at
            // once. The queue's blocking offer makes submit wait for a free worker instead of
            // rejecting the task.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(cpuNumbers,
                    cpuNumbers, keepAlive, TimeUnit.SECONDS,
                    new BlockingDownloadTaskQueue());
            if (this.getOptions().useDownloadManager(url)) {
                try {
                    PackageManager manager = context.getPackageManager();
                    // When the system download provider is disabled, its settings screen is opened
                    // for the user. Submitting still continues below, and any failure of this
                    // check is only reported to the crash handler.
                    int state = manager.getApplicationEnabledSetting("com.android.providers.downloads");
                    if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                        LogHandler.debug("Cannot download using download manager");
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:com.android.providers.downloads"));
                        context.startActivity(intent);
                    }
                } catch (Throwable t) {
                    CrashHandler.getInstance().handleException(t);
                }
            }
            for (String file : this.filesToGrab) {
                // On cancel, tasks already handed to workers get 10 seconds to finish before they
                // are interrupted.
                if (isCancelled) {
                    eventCallback.onProgressMessage("\u53d6\u6d88\u4e2d...");
                    shutdownExecutor(executor, 10, TimeUnit.SECONDS);
                    return result;
                }
                if (BlackUrls.shouldInterceptRequest(file)) {
                    continue;
                }
                debugWhiteListUrl(url, "\u6b63\u5728\u4fdd\u5b58\uff1a" + getFileName(file) + "," + file);
                this.eventCallback.onProgressMessage("\u4fdd\u5b58\u4e2d\uff1a" + PatternUtils.trimHttpWWWPrefix(file));
                // indexOf gives this file's position because addLinkToList keeps the list free of
                // duplicates; for example, the third of ten files reports 2 of 10.
                eventCallback.onProgressChanged(this.filesToGrab.indexOf(file), this.filesToGrab.size(), false);
                if (this.getOptions().useDownloadManager(url)) {
                    // A per-URL option picks DownloadManager; the default is a direct OkHttp
                    // download.
                    executor.submit(new DownloadManagerTask(file, outputDirectory));
                } else {
                    executor.submit(new DownloadTask(file, outputDirectory));
                }
            }
            // The favicon is always saved under the fixed name PageSaver_icons.pngx. When
            // pageIconUrl is empty, OkHttp's Request.Builder.url throws IllegalArgumentException,
            // and the task reports it through its error path.
            executor.submit(new DownloadTask(pageIconUrl, outputDirectory, "PageSaver_icons.pngx"));
            this.eventCallback.onProgressMessage("\u7ed3\u675f\u4e0b\u8f7d...");
            // Shut down the thread pool and await completion
            shutdownExecutor(executor, 60, TimeUnit.SECONDS);
            return result;
        }

        return false;
    }

    private boolean downloadHtmlAndParseLinks(String url, String html, String outputDirectory, boolean isFrame) {
        // A frame's file name matches the src value parseHtmlForLinks wrote into the parent page,
        // so the parent's reference resolves to this file.
        String fileName = isFrame ? getFileName(url) : this.indexFileName;
        // Add default file name if url is a directory
        String pageUrl = url.endsWith("/") ? url + fileName : url;

        try {
            // Loading state
            eventCallback.onProgressMessage(isFrame ? "\u83b7\u53d6\u7f51\u9875:" + fileName : "\u83b7\u53d6\u4e3b\u9875...");
            // Get web page
            String htmlString = (StringUtils.isBlank(html)) ? getStringFromUrl(url) : html;

            // Parse the url, removing links to images, css and js and stuff.
            eventCallback.onProgressMessage(isFrame ? "\u5904\u7406\u7f51\u9875:" + fileName : "\u5904\u7406\u4e3b\u9875...");
            htmlString = parseHtmlForLinks(htmlString, pageUrl);

            eventCallback.onProgressMessage(isFrame ? "\u4fdd\u5b58\u7f51\u9875:" + fileName : "\u4fdd\u5b58\u4e3b\u9875...");
            // Write HTML string to file in folder
            saveStringToFile(htmlString, new File(outputDirectory, fileName));
        } catch (IOException | IllegalStateException e) {
            // A failing frame is reported as a plain error and the save goes on. A failing main
            // page is fatal, and fetchPage then stops.
            if (isFrame) {
                eventCallback.onError(e);
            } else {
                eventCallback.onFatalError(e, url);
            }
            CrashHandler.getInstance().handleException(e);
            return false;
        }
        return true;
    }

    /**
     * Logs only for URLs in MyReaderHelper's whitelist, keeping per-file debug output limited to
     * those hosts.
     */
    private void debugWhiteListUrl(String url, String msg) {
        if (!MyReaderHelper.inWhitelist(url, 0)) {
            return;
        }
        LogHandler.debug(msg);
    }

    /**
     * A cached copy is preferred: it is copied into the output and still scanned so its url()
     * targets get queued. Otherwise the stylesheet is fetched, its references rewritten, and the
     * result saved and added to the cache, or the existing cache entry is updated when adding
     * returns false. Errors are reported but never stop the save.
     */
    private void downloadCssAndParse(String css, String outputDirectory) {
        String fileName = getFileName(css);
        File cssFile = new File(outputDirectory, fileName);
        try {
            debugWhiteListUrl(css, "\u83b7\u53d6Css\u6587\u4ef6:" + fileName + ", " + css);
            eventCallback.onProgressMessage("\u83b7\u53d6Css\u6587\u4ef6:" + fileName);
            String cachedFilePath = MyReaderHelper.getCached(css, "text/css", -1, null);
            if (cachedFilePath != null && cachedFilePath.length() > 0 && new File(cachedFilePath).exists()) {
                FileUtils.copyFile(new File(cachedFilePath), cssFile);
                eventCallback.onProgressMessage(String.format("\u547d\u4e2d\u7f13\u5b58CSS,\u5927\u5c0f%s:%s:", com.dalteria.myreader.utils.FileUtils.getFileSize(cssFile.length()), fileName));
                String html = FileUtils.readFileToString(cssFile);
                // The cached copy is used as-is and the rewritten text is discarded. This relies
                // on the cached file already holding the rewritten references from the download
                // that created it.
                parseCssForLinks(html, css);
            } else {
                debugWhiteListUrl(css, "\u4e0b\u8f7dCss\u6587\u4ef6:" + fileName + ", " + css);
                String html = MyReaderHelper.getStringFromUrl(css);
                debugWhiteListUrl(css, "\u5904\u7406Css\u6587\u4ef6:" + fileName + ", " + css);
                eventCallback.onProgressMessage("\u5904\u7406Css\u6587\u4ef6:" + fileName);
                html = parseCssForLinks(html, css);
                eventCallback.onProgressMessage("\u4fdd\u5b58Css\u6587\u4ef6:" + fileName);
                saveStringToFile(html, cssFile);
                if (!MyReaderHelper.addToCache(css, css, cssFile, null)) {
                    MyReaderHelper.updateUrlCache(css, "text/css", cssFile, null);
                }
            }
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
            eventCallback.onError(e);
        }
    }

    public Map<String, Long> getUrlToDownloadMap() {
        return urlToDownloadMap;
    }

    /**
     * Accepts only the RFC 1123 form used by HTTP date headers, such as "Wed, 21 Oct 2015 07:28:00
     * GMT": the lower-cased text must match the shape, and the original text is then parsed with a
     * US locale. Any other form, or a parse failure, yields null.
     */
    private Date parseDateStr(String dateStr) {
        if (dateStr == null || dateStr.length() == 0) {
            return null;
        }
        String lowerDateStr = dateStr.toLowerCase(Locale.getDefault());
        try {
            if (lowerDateStr.matches("^(mon|tue|wed|thu|fri|sat|sun),\\s\\d{1,2}\\s[a-z]{3}.*.*:\\d{2}\\s[a-z]{3}$")) {
                Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(dateStr);
                return date;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the page as a String. An empty or null url gives "" without a request.
     */
    private String getStringFromUrl(String url) throws IOException, IllegalStateException {
        if (url == null || url.length() == 0) {
            return "";
        }
        String domain = MyReaderHelper.getHostDomain(url);
        // For these two host checks the helper's own fetch is tried first; if it throws, the code
        // falls through to the OkHttp request below.
        if ("dapenti.com".equals(domain) || PatternUtils.isZhangzisi(domain)) {
            try {
                return MyReaderHelper.getStringFromUrl(url);
            } catch (Exception e) {
                CrashHandler.getInstance().handleException(e);
            }
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.tag(HTTP_REQUEST_TAG);
        builder.addHeader("User-Agent", getOptions().getUserAgent());
        builder.addHeader("Referer", RefererMapping.getReferer(url));

        Request request = builder.build();
        Response response = client.newCall(request).execute();
        byte[] bytes = response.body().bytes();
        try {
            // The bytes are decoded once with the platform default only to sniff the declared
            // charset from the markup.
            Document logdoc = Jsoup.parse(new String(bytes));
            String charset = MyReaderHelper.getHtmlCharset(logdoc);
            // For a declared non-UTF-8 charset such as gbk, the bytes are re-decoded with it, and
            // the meta text content="text/html; charset=gbk is rewritten to charset=utf-8. That
            // exact-case replace only hits when the markup spells the charset the way the helper
            // returned it. An unknown charset name throws, is swallowed, and falls back to UTF-8
            // decoding.
            if (StringUtils.isNoneBlank(charset) && !"utf-8".equalsIgnoreCase(charset)) {
                logdoc.attr("html_charset", charset);
                String html = new String(bytes, charset);
                String repl = "content=\"text/html; charset=" + charset;
                String repl1 = "content=\"text/html; charset=utf-8";
                html = html.replace(repl, repl1);
                return new String(html.getBytes("utf-8"));
            }
        } catch (Exception ee) {
          //ignore exception
        } finally {
            // The body bytes are already in memory, so closing here leaves the final UTF-8 decode
            // unaffected.
            response.body().close();
        }
        return new String(bytes, "utf-8");
    }

    /**
     * Only the first meta http-equiv=Content-Type element is examined; without one the result is
     * "utf-8".
     */
    public static String getHtmlCharset(final String html, final String baseUri) throws Exception {
        Document doc = Jsoup.parse(html, baseUri);
        Elements metas = doc.select("meta[http-equiv=Content-Type]");
        for (Element meta : metas) {
            String content = meta.toString();
            return matchCharset(content);
        }

        return "utf-8";
    }

    public static String matchCharset(String content) {
        // The greedy group runs from just after charset= to the last double quote in the string.
        // For <meta http-equiv="Content-Type" content="text/html; charset=gbk"> it yields gbk.
        // Without a match the default stays "utf-8".
        Pattern p = Pattern.compile("(?<=charset=)(.+)(?=\")");
        Matcher m = p.matcher(content);
        String charset = "utf-8";
        if (m.find()) {
            charset = m.group();
        }
        return charset;
    }

    /**
     * Reads the body line by line with the platform default charset, appending the system line
     * separator after every line, the last one included.
     */
    protected String webRequest(String urlString) throws IOException {
        String str = "";
        URLConnection connection = new URL(urlString).openConnection();
        // Set URL
        connection.addRequestProperty("Referer", RefererMapping.getReferer(urlString));
        connection.addRequestProperty("User-Agent", RefererMapping.getUserAgent(context));
        // Get data
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                str += (line + System.getProperty("line.separator"));
            }
        }
        // Return
        return str;
    }

    /**
     * An existing file is left untouched and the new string is dropped, so the first save to a
     * path wins. The text is encoded with the platform default charset.
     */
    private void saveStringToFile(String string, File file) throws IOException {
        if (file.exists()) {
            return;
        }
        // Create file
        file.createNewFile();

        // Get data
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(string.getBytes());
            fos.flush();
        }
    }

    /**
     * Derives title, author and post date from the unsimplified markup. Exceptions are only
     * printed, and the document is returned in whatever state was reached.
     */
    private Document parseHtmlTitle(Document doc, String url) {
        try {
            MyReaderHelper.updateMetaInfo(doc, url);
            if (title.isEmpty()) {
                setPageTitle(doc.title());
                // Short titles get more context. For example, "Home" (4 characters) with an
                // h1.title of "News" becomes "Home - News"; without one, the description meta
                // content is appended instead.
                if (title.length() < 10) {
                    Elements elements = doc.select("h1.title");
                    if (elements != null && elements.size() > 0) {
                        title += " - " + elements.first().text();
                    } else {
                        elements = doc.select("[name=description]");
                        if (elements != null && elements.size() > 0) {
                            title += " - " + elements.first().attr("content");
                        }
                    }
                }
            }
            if (PatternUtils.isMpWeixin(url)) {
                // Prefers html_title on the document root. When it is blank, each fallback
                // selector is tried only while the previous one produced no text.
                String articleTitle = doc.attr("html_title");
                if (StringUtils.isEmpty(articleTitle) || StringUtils.isEmpty(articleTitle.trim())) {
                    Elements ope = doc.select("h2#activity-name");
                    String tmpText = isEmpty(ope) ? "" : ope.text();
                    if (StringUtils.isEmpty(tmpText)) {
                        ope = doc.select("h2.rich_media_title");
                    }
                    tmpText = isEmpty(ope) ? "" : ope.text();
                    if (StringUtils.isEmpty(tmpText)) {
                        ope = doc.select("h2");
                    }
                    articleTitle = isEmpty(ope) ? "" : ope.first().text();
                }
                String articleAuthor = doc.attr("html_author");
                if (StringUtils.isEmpty(articleAuthor) || StringUtils.isEmpty(articleAuthor.trim())) {
                    Elements ope = doc.select("a#post-user");
                    String tmpText = isEmpty(ope) ? "" : ope.text();
                    if (StringUtils.isEmpty(tmpText)) {
                        ope = doc.select("a#profileBt");
                    }
                    tmpText = isEmpty(ope) ? "" : ope.text();
                    if (StringUtils.isEmpty(tmpText)) {
                        ope = doc.select("strong.profile_nickname");
                    }
                    tmpText = isEmpty(ope) ? "" : ope.text();
                    if (StringUtils.isEmpty(tmpText)) {
                        ope = doc.select("span#profileBt");
                    }
                    tmpText = isEmpty(ope) ? "" : ope.text();
                    if (StringUtils.isEmpty(tmpText)) {
                        ope = doc.select("span#profileBt > a");
                    }
                    // The author uses the joined text of all matches, while title and date use
                    // only the first match.
                    articleAuthor = isEmpty(ope) ? "" : ope.text();
                }
                postDate = doc.attr("html_publishdate");
                if (StringUtils.isEmpty(postDate) || StringUtils.isEmpty(postDate.trim())) {
                    Elements ope = doc.select("em#post-date");
                    postDate = isEmpty(ope) ? "" : ope.first().text();
                    if (StringUtils.isEmpty(postDate)) {
                        ope = doc.select("em#publish_time");
                    }
                    postDate = isEmpty(ope) ? "" : ope.first().text();
                    if (StringUtils.isEmpty(postDate)) {
                        ope = doc.select("em.rich_media_meta");
                    }
                    postDate = isEmpty(ope) ? "" : ope.first().text();
                }
                // When an article title was found it replaces any earlier title, with " - author"
                // appended when an author exists. Otherwise the document title is used.
                if (!StringUtils.isEmpty(articleTitle)) {
                    if (!StringUtils.isEmpty(articleAuthor)) {
                        this.author = articleAuthor;
                        articleTitle = articleTitle + " - " + articleAuthor;
                    }
                    title = articleTitle;
                } else if (!StringUtils.isEmpty(doc.title())) {
                    title = doc.title();
                }
            }
            if (StringUtils.isEmpty(title)) {
                if (PatternUtils.isStartWithWeiboArticle(url)) {
                    Elements scripts = doc.select("script");
                    if (scripts != null && scripts.size() > 0) {
                        for (int i = 0; i < scripts.size(); i++) {
                            Element script = scripts.get(i);

                            if (script.data() != null && script.data().toString().contains("$render_data =")) {
                                // The text after the "$render_data =" marker is parsed as a JSON
                                // array, and the first object's title field is taken. A parse
                                // failure falls to the method's catch.
                                String main_string = script.data().toString().split("\\$render_data =")[1];
                                JSONArray jsonArray = new JSONArray(main_string);
                                if (jsonArray.length() > 0) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    title = jsonObject.getString("title");
                                }
                            }
                        }
                    }
                } else if ("weibo.com".equals(MyReaderHelper.getHostDomain(url))) {
                    title = doc.select("h2.m-text-cut-2").text();
                    if (StringUtils.isEmpty(title)) {
                        title = doc.select("h2").text();
                    }
                }
            }
            // Last resort. This can still leave title empty when the document has no title.
            if (StringUtils.isEmpty(title)) {
                title = doc.title();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return doc;
    }

    private boolean isEmpty(Elements ope) {
        return ope == null || ope.size() == 0;
    }

    /***
     * 解析网页内容,并下载
     */
    private String parseHtmlForLinks(String html, String url) {

        String beautifulHtml = HtmlMaker.beautifulHtml(context, html, url);
        // Parse with JSoup
        Document doc;
        if (StringUtils.isNotBlank(beautifulHtml)) {
            doc = WebViewHelper.simplify(context, Jsoup.parse(beautifulHtml, url), null, url);
        } else {
            doc = WebViewHelper.simplify(context, Jsoup.parse(html, url), null, url);
        }
        // The extended escape mode writes non-ASCII and special characters as named entities where
        // jsoup has them.
        doc.outputSettings().escapeMode(Entities.EscapeMode.extended);

        // Title and meta info are read from the original html
        Document titleDoc = parseHtmlTitle(Jsoup.parse(html, url), url);
        if (titleDoc != null) {
            // Copies the meta attributes onto the simplified document's root.
            doc.attr("html_title", titleDoc.attr("html_title"));
            doc.attr("html_author", titleDoc.attr("html_author"));
            doc.attr("html_publishdate", titleDoc.attr("html_publishdate"));
        }
        eventCallback.onPageTitleAvailable(title);
        // Hosts matched by PatternUtils.isZhangzisi have their post list and related-posts blocks
        // removed.
        if (PatternUtils.isZhangzisi(url)) {
            Elements elements0 = doc.select("div.posts-xs");
            if (elements0 != null && elements0.size() > 0) {
                for (Element element : elements0) {
                    element.remove();
                }
            }
            elements0 = doc.select("div.relates");
            if (elements0 != null && elements0.size() > 0) {
                for (Element element : elements0) {
                    element.remove();
                }
            }
        }
        if (PatternUtils.isMpWeixin(url)) { //微信原文
            Elements elements = doc.select("div#js_share_content"); //分享则解析原文
            //parse share content
            if (!isEmpty(elements)) {
                // For shared articles, the linked source page is handed to the offline service as
                // a separate save job with images on, videos off and overwrite on; this page is
                // still saved as well.
                Elements elements1 = doc.select("a#js_share_source");
                if (!isEmpty(elements1)) {
                    String shareUrl = elements1.first().attr("href");
                    Map<String, Object> map = new HashMap<>();
                    map.put("EXTRA_START_SERVICE", true);
                    map.put("EXTRA_SAVE_IMAGES", true);
                    map.put("EXTRA_SAVE_VIDEOS", false);
                    map.put("EXTRA_OVER_RIDE", true);
                    MyReaderHelper.startOfflineService(context, shareUrl, map);
                }
            }
        }

        // Only the first page parsed after a reset supplies the icon, so frames never replace the
        // main page's favicon.
        if (pageIconUrl.isEmpty()) {
            // Page icon
            eventCallback.onProgressMessage("\u83b7\u53d6\u56fe\u6807...");
            pageIconUrl = FaviconFetcher.getInstance().getFaviconUrl(doc);
        }

        eventCallback.onProgressMessage("\u5904\u7406\u7f51\u9875\u4e2d...");
        ComplexPreferences prefs = ComplexPreferences.getComplexPreferences(context, "PreferenceHost");
        PreferenceHost preferenceHost = prefs.getObject(MyReaderHelper.getHostDomain(url), PreferenceHost.class);
        try {
            // The lookup keyed by the domain of the URL's host replaces the first lookup. If
            // building the URL fails, the first result stays.
            preferenceHost = prefs.getObject(MyReaderHelper.getHostDomain(new URL(url).getHost()), PreferenceHost.class);
        } catch (Exception ee) {
            CrashHandler.getInstance().handleException(ee);
        }

        if (this.getOptions().saveFrames()) {
            // Get all the frames
            Elements frames = doc.select("frame[src]");
            eventCallback.onLogMessage("\u53d1\u73b0" + frames.size() + "\u4e2a\u9875\u9762");
            for (Element frame : frames) {
                // abs:src resolves against the document's base URI, and the same absolute URL
                // later names the saved frame file.
                String href = frame.attr("abs:src");
                addLinkToList(href, this.framesToGrab); // Add to main list
                frame.attr("src", getFileName(href));
            }
            // iFrames
            frames = doc.select("iframe[src]");
            eventCallback.onLogMessage("\u53d1\u73b0" + frames.size() + "\u4e2a\u9875\u9762");
            for (Element frame : frames) {
                String href = frame.attr("abs:src");
                addLinkToList(href, this.framesToGrab); // Add to main list
                frame.attr("src", getFileName(href));
            }
        }

        // Get all the images, css, js, etc
        if (this.getOptions().saveOthers()) {
            Elements othersToGrab = doc.select("link[href]");
            eventCallback.onLogMessage("\u53d1\u73b0" + othersToGrab.size() + "\u4e2a\u94fe\u63a5");
            for (Element e : othersToGrab)
            {
                String href = e.attr("abs:href");
                // References to bundled app assets are left as they are and not downloaded.
                if (href.startsWith("file:///android_asset/"))
                    continue;
                if (e.attr("rel").equals("stylesheet")) {
                    this.cssToGrab.add(e.attr("abs:href")); // Add to css list
                } else {
                    addLinkToList(href, this.filesToGrab); // Add to main list
                }
                // A stylesheet's href becomes the same hashed name downloadCssAndParse later saves
                // it under.
                e.attr("href", getFileName(href));
            }
            // CSS Styles are handled here
            othersToGrab = doc.select("style[type=text/css]");
            eventCallback.onLogMessage("\u53d1\u73b0" + othersToGrab.size() + "\u4e2aCss\u6587\u4ef6");
            for (Element e : othersToGrab)
            {
                String css = e.data(); // DataNode
                if (css.startsWith("file:///android_asset/"))
                    continue;
                // Inline style blocks are resolved against the page URL. Only the first data node
                // is replaced, which holds the whole text for a normal style element.
                css = parseCssForLinks(css, url);
                if (e.dataNodes().size() != 0) {
                    DataNode dn = e.dataNodes().get(0);
                    dn.setWholeData(css);
                }
            }

            othersToGrab = doc.select("input[type=image]");
            eventCallback.onLogMessage("\u53d1\u73b0" + othersToGrab.size() + "\u4e2a\u56fe\u7247\u6587\u4ef6");
            for (Element e : othersToGrab) {
                String href = e.attr("abs:src"); // Get the link
                addLinkToList(href, this.filesToGrab); // Add to main list
                e.attr("src", getFileName(href));
            }

            othersToGrab = doc.select("[background]");
            eventCallback.onLogMessage("\u53d1\u73b0" + othersToGrab.size() + "\u4e2a\u80cc\u666f\u5143\u7d20");
            for (Element e : othersToGrab)
            {
                String href = e.attr("abs:background"); // Get the link
                addLinkToList(href, this.filesToGrab); // Add to main list
                e.attr("background", getFileName(href));
            }

            // Get style urls
            othersToGrab = doc.select("[style]");
            eventCallback.onLogMessage("\u53d1\u73b0" + othersToGrab.size() + "\u4e2a\u6837\u5f0f\u6587\u4ef6");
            for (Element elem : othersToGrab)
            {
                String css = elem.attr("style");
                // Parse text for "url", then convert it to pretty format
                elem.attr("style", parseCssForLinks(css, url));
            }
        }

        if (this.getOptions().saveScripts()) {
            Elements scriptsToGrab = doc.select("script[src]");
            eventCallback.onLogMessage("\u53d1\u73b0" + scriptsToGrab.size() + "\u4e2a\u811a\u672c\u6587\u4ef6");
            for (Element e : scriptsToGrab)
            {
                String href = e.attr("abs:src"); // Get the link
                addLinkToList(href, this.filesToGrab); // Add to main list
                e.attr("src", getFileName(href));
            }
        }
        // Get the links
        String domain = MyReaderHelper.getHostDomain(url);
        if (this.getOptions().saveImages()) {
            // These lazy-load attributes are checked in order; a host's PreferenceHost list
            // replaces them when it is non-empty.
            String[] attrs = {"ess-data", "original", "data-original", "data-canonical-src", "data-src", "data-canonical-src", "data-link"
            };
            if (null != preferenceHost && preferenceHost.getSaveImages() != null && preferenceHost.getSaveImages().length > 0) {
                attrs = preferenceHost.getSaveImages();
            }
            for (String attr : attrs) {
                Elements imgsToGrab = doc.select(String.format("img[%s]", attr));
                eventCallback.onLogMessage("\u53d1\u73b0" + imgsToGrab.size() + "\u56fe\u7247\u5143\u7d20,w." + attr);
                for (Element e : imgsToGrab)
                {
                    String href = e.attr(String.format("abs:%s", attr));
                    e.removeAttr(attr);
                    addLinkToList(href, this.filesToGrab); // Add to main list
                    String fileName = getFileName(href);
                    e.attr("src", fileName);
                    // The original URL is kept as img-<attr> beside the local src.
                    e.attr("img-" + attr, href);
                    // Renaming to img-bak hides these elements from the img[src] and img passes
                    // below, so they are not queued or rewritten a second time; they are renamed
                    // back to img at the end.
                    e.tagName("img-bak");
                    imgAltBlacklist(e, href, fileName);
                }
            }

            Elements imgsToGrab = doc.select("img[src]");
            eventCallback.onLogMessage("\u53d1\u73b0" + imgsToGrab.size() + "\u4e2a\u56fe\u7247\u6587\u4ef6");
            for (Element e : imgsToGrab)
            {
                String href = e.attr("abs:src"); // Get the link
                // On this host the image URL is swapped for a linked one. A single link in the
                // parent gives its href; several links pair by position with the parent's images,
                // so the second img takes the second link; no links means the org_src attribute.
                // An empty result falls back to src.
                if ("jandan.net".equals(domain)) {
                    Elements parentImg = e.parent().select("a");
                    if (parentImg != null && parentImg.size() == 1) {
                        href = parentImg.get(0).attr("abs:href");
                    } else if (parentImg != null && parentImg.size() > 0) {
                        Elements imgs = e.parent().select("img");
                        int idx = imgs.indexOf(e);
                        if (idx != -1 && idx < parentImg.size()) {
                            href = parentImg.get(idx).attr("abs:href");
                        }
                    } else {
                        href = e.attr("abs:org_src");
                    }
                    if (StringUtils.isEmpty(href)) {
                        href = e.attr("abs:src");
                    }
                    e.removeAttr("style");
                    e.removeAttr("width");
                    e.removeAttr("height");
                }
                addLinkToList(href, this.filesToGrab); // Add to main list
                e.attr("src", getFileName(href));
                e.attr("src-img", href);
                // srcset is dropped so the saved page cannot pick a remote candidate over the
                // local src.
                e.removeAttr("srcset");
            }

            // Only when no img[src] existed are span[data-src] placeholders treated as images.
            if (imgsToGrab == null || imgsToGrab.isEmpty()) {
                attrs = new String[]{"data-src"
                };
                for (String attr : attrs) {
                    imgsToGrab = doc.select(String.format("span[%s]", attr));
                    eventCallback.onLogMessage("\u53d1\u73b0" + imgsToGrab.size() + "\u56fe\u7247\u5143\u7d20,w." + attr);
                    for (Element e : imgsToGrab)
                    {
                        String href = e.attr(String.format("abs:%s", attr));
                        addLinkToList(href, this.filesToGrab); // Add to main list
                        String fileName = getFileName(href);
                        e.removeAttr("data-src");
                        e.attr("data-src", fileName);
                        e.attr("img-original-src", href);
                        imgAltBlacklist(e, href, fileName);
                    }
                }
            }

            Elements allImgs = doc.select("img");
            for (Element imgElement : allImgs) {
                for (Attribute attr : imgElement.attributes().asList()) { // a copy: jsoup 1.17 forbids changing attributes while iterating them
                    // Any attribute whose value PatternUtils.matchesUrl accepts is queued, and
                    // data-src is set to its local name. When several attributes match, the last
                    // one wins.
                    if (PatternUtils.matchesUrl(attr.getValue())) {
                        String href = attr.getValue();
                        addLinkToList(href, this.filesToGrab); // Add to main list
                        String fileName = getFileName(href);
                        imgElement.removeAttr("data-src");
                        imgElement.attr("data-src", fileName);
                        imgElement.attr("img-original-src", href);
                        imgAltBlacklist(imgElement, href, fileName);
                    }
                }
            }

            if (!PatternUtils.isStartWithZhihuZhuanlan(url)) {
                if ("zhihu.com".equalsIgnoreCase(MyReaderHelper.getHostDomain(url))) {
                    // For this host, outside the PatternUtils.isStartWithZhihuZhuanlan pages,
                    // data-actualsrc holds the image URL; it becomes the local src. All scripts
                    // are then removed from the page.
                    Elements imgElements = doc.select("img[data-actualsrc]");
                    eventCallback.onLogMessage("\u53d1\u73b0" + imgElements.size() + "\u56fe\u7247\u5143\u7d20,w.data-src");
                    for (Element imgElement : imgElements) {

                        String href = imgElement.attr("abs:data-actualsrc"); // Get the link
                        addLinkToList(href, this.filesToGrab); // Add to main list
                        String fileName = getFileName(href);
                        imgElement.attr("src", fileName);
                        imgElement.attr("img-original-src", href);
                        imgElement.removeAttr("data-actualsrc");
                        imgAltBlacklist(imgElement, href, fileName);

                    }
                    //RichContent-inner--collapsed
                    Elements script01Elements = doc.select("script");
                    if (script01Elements != null && script01Elements.size() > 0) {
                        for (Element element : script01Elements) {
                            element.remove();
                        }
                    }
                    Elements div01Elements = doc.select("div.RichContent-inner RichContent-inner--collapsed");
                    if (div01Elements != null && div01Elements.size() > 0) {
                        for (Element element : div01Elements) {
                            element.removeAttr("style");
                        }
                    }
                    div01Elements = doc.select("div.Button ContentItem-rightButton Button--plain");
                    if (div01Elements != null && div01Elements.size() > 0) {
                        for (Element element : div01Elements) {
                            element.remove();
                        }
                    }
                }
            }

            if ("jandan.net".equalsIgnoreCase(MyReaderHelper.getHostDomain(url))) {
                Elements divTexts = doc.select("div.text > p");
                if (divTexts != null && divTexts.size() > 0) {
                    for (Element element : divTexts) {
                        element.removeAttr("style");
                    }
                }
            }

            // On these feed pages mip-img elements become plain img elements with local sources,
            // and mip-i-space spacers are removed.
            if (url.startsWith("https://feed.baidu.com") || url.startsWith("http://feed.baidu.com")) {    //百家号
                Elements mipImgs = doc.select("mip-img[src]");
                for (Element mipImg : mipImgs) {
                    mipImg = mipImg.tagName("img");
                    String href = mipImg.attr("abs:src");
                    addLinkToList(href, this.filesToGrab);
                    mipImg.attr("src", getFileName(href));
                    mipImg.attr("img-original-src", href);
                    mipImg.removeAttr("srcset");
                }
                mipImgs = doc.select("mip-i-space");
                if (mipImgs != null && mipImgs.size() > 0) {
                    mipImgs.remove();
                }
            }

            if (PatternUtils.isStartWithBaiduKnowpage(url)) {
                Elements img01Elements = doc.select("img[src]");
                if (img01Elements != null && img01Elements.size() > 0) {
                    for (Element img01Element : img01Elements) {
                        img01Element.removeClass("lazy-img");
                    }
                }
            }

            if ("baidu.com".equals(MyReaderHelper.getHostDomain(url))) {
                Elements mipImgs = doc.select("mip-i-space");
                if (mipImgs != null && mipImgs.size() > 0) {
                    mipImgs.remove();
                }

                mipImgs = doc.select("div.lazy-img-box");
                if (mipImgs != null && mipImgs.size() > 0) {
                    for (Element mipImg : mipImgs) {
                        // Each lazy image box loses the element just before it; boxes without a
                        // previous sibling are skipped.
                        Element preE = mipImg.previousElementSibling();
                        if (preE != null) {
                            preE.remove();
                        }
                    }
                }
            }

            //rename img-bak to img
            WebViewHelper.rename(doc.select("img-bak"), "img");
        }

        // Off unless enabled for this exact URL string. For video without src, each child with a
        // src, such as a source element, is rewritten, and its text is replaced with a placeholder
        // label.
        if (this.getOptions().saveVideos(url)) {
            Elements vidsToGrab = doc.select("video:not([src])");
            eventCallback.onLogMessage("\u53d1\u73b0" + vidsToGrab.size() + "\u4e2a\u89c6\u9891\u6587\u4ef6");
            for (Element el : vidsToGrab)
            {
                Elements child = el.select("[src]");
                for (Element e : child)
                {
                    String href = e.attr("abs:src");
                    addLinkToList(href, this.filesToGrab); // Add to main list
                    e.attr("src", getFileName(href));
                    e.text("\u89c6\u9891\u6587\u4ef6");
                }
            }

            // Now video with src
            vidsToGrab = doc.select("video[src]");
            eventCallback.onLogMessage("\u53d1\u73b0" + vidsToGrab.size() + "\u4e2a\u89c6\u9891\u6587\u4ef6");
            for (Element el : vidsToGrab)
            {
                String href = el.attr("abs:src");
                addLinkToList(href, this.filesToGrab); // Add to main list
                el.attr("src", getFileName(href));
                el.text("\u89c6\u9891\u6587\u4ef6");
            }

            if (PatternUtils.isMpWeixin(url)) {
                vidsToGrab = doc.select("iframe[data-src]");
                for (Element el : vidsToGrab)
                {
                    String href, fileName;
                    // The element is selected by data-src but its src is read; an empty src is
                    // dropped by addLinkToList, yet the element still becomes a video with the
                    // hashed name.
                    href = el.attr("abs:src"); // Get the link
                    addLinkToList(href, this.filesToGrab); // Add to main list
                    fileName = getFileName(href);

                    el.tagName("video");
                    el.attr("src", fileName);
                    el.text("\u89c6\u9891\u6587\u4ef6");
                }
            }
        }

        if (this.getOptions().deleteRelates()) {
            Elements elements = doc.select("div.mobile-ad");
            if (elements != null && elements.size() > 0) {
                for (Element element : elements) {
                    WebViewHelper.remove(element);
                }
            }

            elements = doc.select("div.relates");
            if (elements != null && elements.size() > 0) {
                for (Element element : elements) {
                    WebViewHelper.remove(element);
                }
            }
            // The host's PreferenceHost selectors remove further elements after the fixed ad and
            // related blocks are gone.
            if (null != preferenceHost && null != preferenceHost.getDeleteRelates()) {
                String[] relates = preferenceHost.getDeleteRelates();
                for (String s : relates) {
                    elements = doc.select(s);
                    if (!isEmpty(elements)) {
                        LogHandler.debug("\u5220\u9664\u591a\u4f59\u5173\u8054:" + elements);
                        WebViewHelper.remove(elements);
                    }
                }
            }
        }

        // Make link absolute
        if (this.getOptions().makeLinksAbsolute()) {
            // Replace all links with absolute ones
            Elements allLinks = doc.select("a[href]");
            eventCallback.onLogMessage("\u94fe\u63a5\u76f8\u5bf9\u8def\u5f84\u8f6c\u5316\u4e2d,\u603b\u5171" + allLinks.size() + "\u4e2a");
            for (Element e : allLinks)
            {
                // All links to elements should be non-relative.
                e.attr("href", e.attr("abs:href"));
            }
        }

        // Return the parsed HTML
        return doc.outerHtml();
    }

    /**
     * A blocked image keeps its local name as the fragment of a bundled placeholder asset, and
     * styling that could size it away is stripped. The element is also given an alt text and a src
     * even when it is a span.
     */
    private void imgAltBlacklist(Element imgElement, String href, String fileName) {
        if (DirectoryHelper.inBlacklist(href, 0)) {
            imgElement.attr("alt", "\u56fe\u7247\u5df2\u88ab\u5c4f\u853d");
            imgElement.attr("src", "file:///android_asset/www/img_inblacklist.png#" + fileName);
            imgElement.removeAttr("style");
            imgElement.removeAttr("class");
            imgElement.removeAttr("width");
        }
    }

    private String parseCssForLinks(String css, String link) {
        // Parse url
        Pattern pattern = Pattern.compile("url(\\s*\\(\\s*['\"]*\\s*)(.*?)\\s*['\"]*\\s*\\)");
        Matcher matcher = pattern.matcher(css);
        eventCallback.onLogMessage("\u89e3\u6790Css\u6587\u4ef6...");
        String toReplace = "$2";
        while (matcher.find()) {
            String url = matcher.group().replaceAll("url(\\s*\\(\\s*['\"]*\\s*)(.*?)\\s*['\"]*\\s*\\)", "$2");
            if (url.contains("/") && !url.trim().startsWith("data:image")) {
                css = css.replace(matcher.group().replaceAll("url(\\s*\\(\\s*['\"]*\\s*)(.*?)\\s*['\"]*\\s*\\)", "$2"), getFileName(link, matcher.group().replaceAll("url(\\s*\\(\\s*['\"]*\\s*)(.*?)\\s*['\"]*\\s*\\)", "$2")));
            }
            url = matcher.group().replaceAll("url(\\s*\\(\\s*['\"]*\\s*)(.*?)\\s*['\"]*\\s*\\)", toReplace);
            // data:image URIs and references already rewritten to dll_ names are rejected by the
            // three-argument addLinkToList, so rewritten text is not queued twice.
            addLinkToList(url.trim(), link, this.filesToGrab);
        }

        // Parse import
        pattern = Pattern.compile("@(import\\s*['\"])()([^ '\"]*)");
        matcher = pattern.matcher(css);
        toReplace = "$2";
        matcher.reset();
        while (matcher.find()) {
            String url = matcher.group(3);
            if (url.contains("/")) {
                css = css.replace(url, getFileName(link, url));
            }
            // Imports go to cssToGrab, so they are downloaded and scanned as stylesheets by
            // fetchPage's loop.
            addLinkToList(url.trim(), link, this.cssToGrab);
        }

        return css;
    }

    /**
     * Besides deduplicating, this variant reports each newly queued URL to the callback with state
     * INITED. The three-argument variant adds without that notification.
     */
    private void addLinkToList(String url, List<String> list) {
        if (isLinkValid(url) && !list.contains(url)) {
            list.add(url);
            Map<String, String> params = new HashMap<>();
            params.put("state", String.valueOf(EnumState.INITED.state));
            this.eventCallback.addLinkToList(url, params);
        }
    }

    /**
     * Resolves url against pageUrl before checking validity and duplicates; a malformed URL is
     * silently skipped.
     */
    private void addLinkToList(String url, String pageUrl, List<String> list) {
        if (url.startsWith("data:image") || url.startsWith("dll_")) { // If
            // data:image
            // URI
            return; // Don't add to list
        }
        URL aURL;
        try {
            aURL = new URL(new URL(pageUrl), url); // Base URL is pageUrl, url
            // is link in a page
            if (isLinkValid(aURL.toString()) && !list.contains(aURL.toString())) {
                list.add(aURL.toString());
            }
        } catch (MalformedURLException e) {
        }
    }

    /**
     * A valid link is non-empty and starts with "http", which covers https, and BlackUrls does not
     * intercept it. data:, file: and relative links fail.
     */
    private boolean isLinkValid(String link) {
        if (link == null || link.length() == 0) {
            return false;
        }

        if (!link.startsWith("http")) {
            return false;
        }
        return !BlackUrls.shouldInterceptRequest(link);
    }

    /**
     * The name a css reference is saved under: that of the reference resolved against the css
     * file's own url, as the download of that reference uses.
     */
    private static String getFileName(String baseUrl, String ref) {
        try {
            return getFileName(new URL(new URL(baseUrl), ref.trim()).toString());
        } catch (MalformedURLException e) {
            return getFileName(ref);
        }
    }

    /**
     * Maps a URL to its local file name: "favicon.ico" for any URL containing favicon.ico,
     * otherwise "dll_" plus MD5Utils.encrypt of the full URL. Empty or null input gets the bare
     * encrypt result with no prefix.
     */
    public static String getFileName(String urlStr) {
        if (StringUtils.isNotEmpty(urlStr)) {
            if (urlStr.matches(".*favicon.ico.*")) {
                return "favicon.ico";
            }

            String suffix = "dll_";
            String filename = suffix + MD5Utils.encrypt(urlStr);
            boolean addSuffix = urlStr.matches(".*.(jpg|png|jpeg|gif|bmp).*") || urlStr.matches(".*=(jpg|png|jpeg|gif|bmp).*");
            if (addSuffix) {
                if (urlStr.contains("=gif") || urlStr.contains(".gif")) {
                    filename += ".gif";
                }
                if (urlStr.contains("=jpg") || urlStr.contains(".jpg")) {
                    filename += ".jpg";
                }
                if (urlStr.contains("=jpeg") || urlStr.contains(".jpeg")) {
                    filename += ".jpeg";
                }
                if (urlStr.contains("=png") || urlStr.contains(".png")) {
                    filename += ".png";
                }
                if (urlStr.contains("=bmp") || urlStr.contains(".bmp")) {
                    filename += ".bmp";
                }
                filename += "x";
            }
            return filename;
        } else {
            return MD5Utils.encrypt(urlStr);
        }
    }

    public PageSaver.SaverOptions getOptions() {
        return this.options;
    }

    /**
     * Defaults save images, frames, scripts and other resources, delete related blocks and make
     * links absolute. Video saving and DownloadManager use are looked up per exact URL string and
     * default to false.
     */
    public class SaverOptions {
        // Local variables
        private boolean makeLinksAbsolute = true;
        private boolean saveImages = true;
        private boolean saveFrames = true;
        private boolean saveOthers = true;
        private boolean saveScripts = true;
        private boolean deleteRelates = true;
        private String userAgent = "";
        private Map<String, Boolean> saveVideosMap = new HashMap<>();
        private Map<String, Boolean> useDownloadManagerMap = new HashMap<>();

        // Constructor defaults
        public SaverOptions() {

        }

        public String getUserAgent() {
            return this.userAgent;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }

        public boolean makeLinksAbsolute() {
            return this.makeLinksAbsolute;
        }

        public void makeLinksAbsolute(boolean set) {
            this.makeLinksAbsolute = set;
        }

        public boolean saveImages() {
            return this.saveImages;
        }

        public void saveImages(boolean set) {
            this.saveImages = set;
        }

        public boolean saveFrames() {
            return this.saveFrames;
        }

        public void saveFrames(boolean set) {
            this.saveFrames = set;
        }

        public boolean saveScripts() {
            return this.saveScripts;
        }

        public void saveScripts(boolean set) {
            this.saveScripts = set;
        }

        public boolean saveOthers() {
            return this.saveOthers;
        }

        public void saveOthers(boolean set) {
            this.saveOthers = set;
        }

        public void deleteRelates(boolean set) {
            this.deleteRelates = set;
        }

        public boolean deleteRelates() {
            return this.deleteRelates;
        }

        public boolean saveVideos(String url) {
            return saveVideosMap.get(url) == null ? false : saveVideosMap.get(url);
        }

        public void saveVideos(String url, boolean set) {
            saveVideosMap.put(url, set);
        }

        public boolean useDownloadManager(String url) {
            return useDownloadManagerMap.get(url) == null ? false : useDownloadManagerMap.get(url);
        }

        public void useDownloadManager(String url, boolean set) {
            this.useDownloadManagerMap.put(url, set);
        }

        public void removeDownloadManager(String url) {
            useDownloadManagerMap.remove(url);
        }

        public void setCache(File cacheDir, long size) {
        }

        public void clearCache() throws IOException {
        }
    }
    // Getters and setters

    public String getPageTitle() {
        return this.title;
    }

    public void setPageTitle(String title) {
        this.title = title;
    }

    public String getPageAuthor() {
        return this.author;
    }

    /**
     * shutdownNow interrupts workers still running after the wait. An interrupt of this waiting
     * thread is only reported, and the interrupt status is not restored.
     */
    private void shutdownExecutor(ExecutorService executor, int timeout, TimeUnit timeUnit) {
        executor.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait timeout seconds for existing tasks to terminate
            if (!executor.awaitTermination(timeout, timeUnit)) {
                eventCallback.onError("\u65e0\u6cd5\u4e2d\u65ad\u7ebf\u7a0b\u6c60,\u5f3a\u5236\u4e2d\u65ad\u4e2d");
                executor.shutdownNow(); // Cancel currently executing tasks
            }
        } catch (InterruptedException e) {
            eventCallback.onError(e);
        }
    }

    public String getTimestamp() {
        return postDate;
    }

    /**
     * Downloads one URL into the output directory over OkHttp, or copies a cached file instead.
     * When no name is supplied, the file name comes from getFileName, matching the rewritten
     * reference in the saved HTML.
     */
    private class DownloadTask implements Runnable {
        private String fileName;
        private String url;
        private File outputDir;

        public DownloadTask(String url, File output) {
            this.url = url;
            this.outputDir = output;
        }

        public DownloadTask(String url, File output, String fileName) {
            this.url = url;
            this.outputDir = output;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            if (fileName == null) {
                fileName = getFileName(this.url); // Get name for a file
            }

            File file = new File(outputDir, fileName); // Create the file

            try {
                // A cache hit copies the file and returns early, without the DOING or DONE
                // callbacks or the blacklist cleanup.
                String cachedFilePath = MyReaderHelper.getCached(url, fileName, -1, null);
                if (cachedFilePath != null && cachedFilePath.length() > 0 && new File(cachedFilePath).exists()) {
                    FileUtils.copyFile(new File(cachedFilePath), file);
                    String msg = String.format("\u547d\u4e2d\u7f13\u5b58,\u5927\u5c0f%s:%s:", com.dalteria.myreader.utils.FileUtils.getFileSize(file.length()), fileName);
                    eventCallback.onProgressMessage(msg);
                    debugWhiteListUrl(url, msg);
                    return;
                }
                debugWhiteListUrl(url, "\u5f00\u59cb\u4e0b\u8f7d:" + url);
                // Download the file
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.addHeader("User-Agent", getOptions().getUserAgent());
                builder.addHeader("Referer", RefererMapping.getReferer(url));
                builder.tag(HTTP_REQUEST_TAG);

                Request request = builder.build();
                Map<String, String> params = new HashMap<>();
                params.put("state", String.valueOf(EnumState.DOING.state));
                // Before the transfer, length reports the existing file's size, which is 0 when
                // the file is absent.
                params.put("length", String.valueOf(file.length()));
                params.put("file", file.getCanonicalPath());
                eventCallback.onDownloadUrl(url, params);
                try (Response response = client.newCall(request).execute();
                     InputStream inputStream = response.body().byteStream()) {
                if (!response.isSuccessful()) {
                    // Non-2xx responses become an IOException, handled by the catch below like any
                    // other download failure.
                    throw new IOException("HTTP " + response.code());
                }
                String length = response.header("Content-Length");
                String contentType = response.header("Content-Type");
                String lastModify = response.header("Last-Modified");
                String proSize = "0k";
                long totalSize = 0L;
                int readLength = 0;
                FileOutputStream fos = null;
                // The progress interval is picked once per task: nextInt(3) gives 0 to 2, so it is
                // 1000, 2000 or 3000 ms.
                long mSec = (new Random().nextInt(3) + 1) * 1 * 1000;
                if (StringUtils.isNumeric(length)) {
                    totalSize = Long.parseLong(length);
                    proSize = com.dalteria.myreader.utils.FileUtils.getFileSize(totalSize);
                }

                Date date = null;
                if (StringUtils.isNotBlank(lastModify)) {
                    date = parseDateStr(lastModify);
                }

                // A second cache lookup, keyed by content type, size and Last-Modified, runs only
                // when Content-Length is a positive number.
                if (totalSize > 0) {
                    cachedFilePath = MyReaderHelper.getCached(url, contentType, totalSize, date);
                }
                // Save file
                if (cachedFilePath != null && cachedFilePath.length() > 0 && new File(cachedFilePath).exists()) { //get cached file
                    FileUtils.copyFile(new File(cachedFilePath), file);
                    eventCallback.onProgressMessage(String.format("\u547d\u4e2d\u7f13\u5b58,\u5927\u5c0f%s:%s:", com.dalteria.myreader.utils.FileUtils.getFileSize(file.length()), fileName));
                } else {
                    fos = new FileOutputStream(file);
                    try {
                        byte[] bytes = new byte[65536];
                        int read = 0;
                        long start = System.currentTimeMillis();
                        // Streams in 64 KiB chunks. The file is opened fresh, so any earlier
                        // content at that path is overwritten.
                        while ((read = inputStream.read(bytes)) != -1) {
                            fos.write(bytes, 0, read); // Write file
                            readLength += read;
                            if (System.currentTimeMillis() - start >= mSec) {
                                start = System.currentTimeMillis();
                                eventCallback.onProgressMessage(String.format("%s/%s ; %s", proSize, com.dalteria.myreader.utils.FileUtils.getFileSize(readLength), PatternUtils.trimHttpWWWPrefix(url)));
                            }
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    long fileSize = file.length();
                    System.out.println(fileSize);
                    MyReaderHelper.updateUrlCache(url, contentType, file, date);
                }
                inputStream.close();
                response.close();
                }
                debugWhiteListUrl(url, "\u4e0b\u8f7d\u5b8c\u6210\uff1a" + url);
                params.put("state", String.valueOf(EnumState.DONE.state));
                params.put("length", String.valueOf(file.length()));
                params.put("file", file.getCanonicalPath());
                eventCallback.onDownloadUrl(url, params);
                MyReaderHelper.clearMD5BlackListFile(context, file);
            } catch (IllegalArgumentException | IOException e) {
                IOException e1 = new IOException("\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25\uff01URL:" + url + ",\u4fdd\u5b58\u8def\u5f84\uff1a" + file.getPath());
                // After a cancel the raw exception is reported. Otherwise it is wrapped in an
                // IOException naming the URL and target path.
                if (isCancelled) // Stop download on cancel
                {
                    e1.initCause(new IOException("\u53d6\u6d88\u4e0b\u8f7d").initCause(e));
                    eventCallback.onError(e);
                } else {
                    eventCallback.onError(e1.initCause(e));
                }
            } catch (Throwable t) {
                CrashHandler.getInstance().handleException(t);
            }
        }

    }

    /**
     * Hands one URL to the platform DownloadManager unless a cached copy exists. The task ends
     * right after enqueueing and records the download id in urlToDownloadMap. Headers come from
     * RefererMapping rather than the saver options.
     */
    private class DownloadManagerTask implements Runnable {

        private String fileName;
        private String url;
        private File outputDir;

        public DownloadManagerTask(String url, File output) {
            this.url = url;
            this.outputDir = output;
        }

        @Override
        public void run() {

            if (fileName == null) {
                fileName = getFileName(this.url); // Get name for a file
            }

            File file = new File(outputDir, fileName); // Create the file
            try {
                String cachedFilePath = MyReaderHelper.getCached(url, "", -1, null);
                if (cachedFilePath != null && cachedFilePath.length() > 0 && new File(cachedFilePath).exists()) {
                    FileUtils.copyFile(new File(cachedFilePath), file);
                    String msg = String.format("\u547d\u4e2d\u7f13\u5b58,\u5927\u5c0f%s:%s:", com.dalteria.myreader.utils.FileUtils.getFileSize(file.length()), fileName);
                    eventCallback.onProgressMessage(msg);
                } else {
                    // Download the file
                    Map<String, String> params = new HashMap<>();
                    params.put("state", String.valueOf(EnumState.DOING.state));
                    params.put("length", String.valueOf(file.length()));
                    params.put("file", file.getCanonicalPath());
                    eventCallback.onDownloadUrl(url, params);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.addRequestHeader("Referer", RefererMapping.getReferer(url));
                    request.addRequestHeader("User-Agent", RefererMapping.getUserAgent(context));
                    request.setTitle(url);
                    request.setDescription(fileName);
                    // The enable_taskres preference decides whether the system shows a
                    // notification for each download.
                    if (PreferencesUtils.getBoolean(context, "enable_taskres")) {
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    } else {
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    }
                    request.setAllowedOverMetered(true);
                    request.setVisibleInDownloadsUi(false);
                    request.setAllowedOverRoaming(true);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    request.setDestinationUri(Uri.fromFile(file));
                    long downloadId = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                    urlToDownloadMap.put(url, downloadId);
                    // Paces enqueues from each worker. An interrupt here, for example from
                    // shutdownNow, falls into the Throwable catch and goes to the crash handler.
                    Thread.sleep(500);
                }
            } catch (IllegalArgumentException | IOException e) {
                IOException e1 = new IOException("\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25\uff01URL:" + url + ",\u4fdd\u5b58\u8def\u5f84\uff1a" + file.getPath());
                if (isCancelled) // Stop download on cancel
                {
                    e1.initCause(new IOException("\u53d6\u6d88\u4e0b\u8f7d").initCause(e));
                    eventCallback.onError(e);
                } else {
                    eventCallback.onError(e1.initCause(e));
                }
            } catch (Throwable t) {
                CrashHandler.getInstance().handleException(t);
            }
        }
    }

    /**
     * ThreadPoolExecutor hands tasks over through offer. A plain SynchronousQueue refuses when no
     * worker is waiting, and with core and maximum size equal the task would then be rejected.
     * Blocking in put makes submit wait for a free worker instead.
     */
    private class BlockingDownloadTaskQueue<E> extends SynchronousQueue<E> {

        private static final long serialVersionUID = -1233500572007572033L;

        @Override
        public boolean offer(E e) {
            try {
                put(e);
                return true;
            } catch (InterruptedException ie) {
                // Restores the interrupt flag before reporting; returning false lets the executor
                // reject the task.
                Thread.currentThread().interrupt();
                eventCallback.onError(ie);
                return false;
            }
        }
    }
}
