/*
 * Static helpers that the reader's screens and services share. They queue offline-save tasks in
 * the task table and pass them to OfflineService, and they open list, browser, offline-viewer and
 * ordering screens with a row map copied into intent extras. They also fetch pages, titles,
 * charsets and favicons over HTTP, keep a per-domain file cache of scripts, styles and fonts, save
 * images, use the clipboard, and share rows to GitHub issues, WeChat, Bluetooth or the system
 * chooser. The only static state is the lazily created OkHttpClient from getHttpClient; otherwise
 * the task table, preferences and DirectoryHelper folders hold state between calls. The network
 * methods block, so call them off the UI thread, where Android refuses network access; the methods
 * that show toasts or dialogs must run on it.
 */
package com.dalteria.myreader.core;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.mybtchat.MyBtChatActivity;
import com.dalteria.myreader.BuildConfig;
import com.dalteria.myreader.IClickCallback;
import com.dalteria.myreader.SettingsActivity;
import com.dalteria.myreader.api.github.PullFeedNewsIssueTask;
import com.dalteria.myreader.api.github.SendFeedNewsIssueTask;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.EnumTaskType;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.ext.CommOrderByActivity;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.func.feed.fragment.FetchAiweibangListActivity;
import com.dalteria.myreader.func.feed.fragment.FetchBohaishibeiListActivity;
import com.dalteria.myreader.func.feed.FetchChuanSongmeListActivity;
import com.dalteria.myreader.func.feed.fragment.FetchDataGrandListActivity;
import com.dalteria.myreader.func.feed.fragment.FetchGSDataListActivity;
import com.dalteria.myreader.func.feed.fragment.FetchNewRankListActivity;
import com.dalteria.myreader.func.feed.fragment.FetchWXBListActivity;
import com.dalteria.myreader.func.feed.fragment.FetchZhangzishiListActivity;
import com.dalteria.myreader.func.news.GetBaijiahaoListActivity;
import com.dalteria.myreader.func.news.GetChuanSongmeListActivity;
import com.dalteria.myreader.func.news.GetSougouWeixinListActivity;
import com.dalteria.myreader.func.offline.ViewOfflineActivity;
import com.dalteria.myreader.services.FetchPostsService;
import com.dalteria.myreader.services.OfflineService;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileType;
import com.dalteria.myreader.utils.DesUtils;
import com.dalteria.myreader.utils.MD5Utils;
import com.dalteria.myreader.utils.NetUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.egit.github.core.Label;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MyReaderHelper {
    /**
     * Only this key has a dotted prefix. The other keys are their own names, so keys without a
     * constant, such as EXTRA_FORCE_START_SERVICE or EXTRA_TASK_AUTHOR, appear as plain string
     * literals where they are read.
     */
    public final static String EXTRA_TEXT = "myreader.EXTRA_TEXT";
    public final static String EXTRA_BUNDLE_POSTS = "EXTRA_BUNDLE_POSTS";
    public final static String EXTRA_POST_TITLE = "EXTRA_POST_TITLE";
    public final static String EXTRA_POST_URL = "EXTRA_POST_URL";
    /**
     * Read as a string and on only when it prints as "true", so a Boolean true and the text "true"
     * from a "##" url option both work.
     */
    public final static String EXTRA_OVER_RIDE = "EXTRA_OVER_RIDE";
    public final static String EXTRA_TASK_TITLE = "EXTRA_TASK_TITLE";
    public final static String EXTRA_START_SERVICE = "EXTRA_START_SERVICE";
    public final static String EXTRA_SAVE_IMAGES = "EXTRA_SAVE_IMAGES";
    public final static String EXTRA_SAVE_VIDEOS = "EXTRA_SAVE_VIDEOS";

    /**
     * startGetPostsService uses RECEIVER_WEBZIP and startOfflineService0 uses RECEIVER_OFFLINE as
     * the intent action for their explicit service intents.
     */
    public static final String RECEIVER_WEBZIP = "com.dalteria.myreader.func.webzip.RECEIVER";
    public static final String RECEIVER_CLIPBOARD = "com.dalteria.myreader.ClipBoardReceiver";
    public static final String RECEIVER_OFFLINE = "com.dalteria.myreader.func.offline.RECEIVER";

    /**
     * Key of the shared-news rows posted as GitHub issues (DesUtils), read back by GithubFeedService.
     */
    public static final String DES_SECRETKEY = "com.dalteria.myreader.feednews";

    // Every request of this helper carries this fixed mobile browser User-Agent.
    private static final String MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; Android 5.1.1; HUAWEI P7-L09 Build/HuaweiP7-L09) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0 Mobile MQQBrowser/6.2 TBS/036557 Safari/537.36 MicroMessenger/6.3.22.821 NetType/ctlte Language/zh_CN";
    /**
     * The same id goes to WXAPIFactory.createWXAPI and to registerApp in shareToWechat.
     */
    private static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";
    private static final String GITHUB_OAUTH_TOKEN = "YOUR_GITHUB_OAUTH_TOKEN";
    /**
     * Authority passed to FileProvider.getUriForFile on API 24 and later; it must match a provider
     * declared in the app manifest, or that call throws.
     */
    private static final String FILE_PROVIDER = "com.dalteria.myreader.provider";
    // Task data larger than this goes to OfflineService through a file instead of the intent.
    private static final int MAX_EXTRA_CHARS = 64 * 1024;
    // GitHub limits an issue body to 65536 characters.
    private static final int MAX_ISSUE_BODY = 60000;

    /**
     * @param params params(key:MyReaderHelper.EXTRA_TASK_TITLE,MyReaderHelper.EXTRA_START_SERVICE, MyReaderHelper.EXTRA_SAVE_IMAGES, MyReaderHelper.EXTRA_SAVE_VIDEOS)
     */
    public static void startOfflineService(final Context context, final String origurl, final Map<String, Object> params) {
        // Delegates with no callback, so the caller is not told when a task is queued or when an
        // overwrite dialog closes.
        startOfflineService(context, origurl, params, null);
    }
    /**
     * @param params key:MyReaderHelper.EXTRA_TASK_TITLE,MyReaderHelper.EXTRA_START_SERVICE, MyReaderHelper.EXTRA_SAVE_IMAGES, MyReaderHelper.EXTRA_SAVE_VIDEOS,
     *               EXTRA_FORCE_START_SERVICE, EXTRA_OVER_RIDE, EXTRA_TASK_AUTHOR, EXTRA_HTML_SOURCE, EXTRA_DOWNLOADMANAGER
     */
    public static void startOfflineService(final Context context,
                                           final String origurl, final Map<String, Object> params , final IClickCallback callBack) {
        // Each line of the input becomes its own task. A line may end with option suffixes such
        // as "##EXTRA_SAVE_VIDEOS=true".
        String[] urls = origurl.split("[\\r\\n]+");
        // The split takes any run of CR and LF as one break, so "a.com\r\n\r\nb.com" gives two
        // lines; input that starts with a break yields one leading empty element, which the next
        // check skips along with whitespace-only lines.
        for(String line: urls) {
            if (line.trim().length() == 0) continue;
            // Each line works on its own copy, so options parsed from one line do not leak into
            // the next. params itself must be non-null, since the HashMap copy constructor throws
            // on null.
            final Map<String, Object> lineParams = new HashMap<>(params);
            final String url = parseUrlOptions(line.trim(), lineParams);
            // taskUrl is the key of the Mr_TaskList row, so the same page saved with and without
            // videos gives two separate rows.
            final String taskUrl = getTaskUrl(url, lineParams);
            // A missing key reads as the string "null", so override is off unless the value prints
            // as "true". With override on, the lookup and the dialog are skipped and the row is
            // replaced directly. A dialog needs an activity; from any other context the row is
            // replaced as well.
            final boolean overRide = "true".equals(String.valueOf(lineParams.get(EXTRA_OVER_RIDE)))
                    || !(context instanceof Activity);
            // Both an explicit override and a non-activity context make offline null here, so both
            // take the direct start branch below.
            Mr_TaskList offline = overRide ? null : findTaskListByUrl(context, taskUrl);
            // New url: the task is stored (and maybe started) at once, and the callback gets a
            // null view because no dialog was shown.
            if(offline == null) {
                startOfflineService0(context, url, lineParams);
                if(callBack != null) callBack.click(null);
            } else {
                EnumState state = offline.getState();
                // Each line with an existing row opens its own dialog; the loop does not wait for
                // it, so several dialogs can stack, each bound to its line's url and lineParams.
                new AlertSheetDialog(context).builder().setTitle("URL 已经存在，是否覆盖?").
                        setMsg(String.format("URL 已经存在，是否覆盖? [%s]", state == null ? "" : state.title))
                        .setPositiveButton("覆盖", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Overwriting drops the saved offline row first. The task row
                                // itself is replaced by url in startOfflineService0.
                                Mr_Offline offline = findOfflineByUrl(context, url);
                                if(offline != null) {
                                    // The row is deleted by its _id, so only the first match
                                    // returned by findOfflineByUrl is removed.
                                    DataBaseProxy.getInstance(context).dbDelete(Mr_Offline.TABLE_NAME, "_id=?", new String[]{offline.getId()});
                                }
                                startOfflineService0(context, url, lineParams);
                                if(callBack != null) callBack.click(v);
                            }
                        }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel stores nothing, but the callback still fires with the clicked
                        // view, the same as on overwrite, so the callback alone cannot tell the
                        // two buttons apart.
                        if(callBack != null) callBack.click(v);
                    }
                }).show();
            }
        }
    }

    /**
     * Splits "url##KEY=value##KEY=value" into the url, with the options put into params.
     */
    private static String parseUrlOptions(String line, Map<String, Object> params) {
        String[] parts = line.split("##");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // A part with no '=' or with '=' first (an empty key) is ignored; keys and values are
            // trimmed and stored as strings.
            if (eq > 0) {
                params.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
        }
        return formatUrl(parts[0].trim());
    }

    /**
     * The Mr_TaskList key: OfflineService marks a task done under url + "##EXTRA_SAVE_VIDEOS=true"
     * when videos are saved, and under the bare url otherwise.
     */
    private static String getTaskUrl(String url, Map<String, Object> params) {
        boolean saveVideos = "true".equals(String.valueOf(params.get(EXTRA_SAVE_VIDEOS)));
        return saveVideos ? url + "##" + EXTRA_SAVE_VIDEOS + "=true" : url;
    }

    /**
     * Stores or replaces the task row first, then, when the task is to start, builds the data map
     * and starts OfflineService. Returns false only when the large-data temp file cannot be
     * written; a task left queued still returns true.
     */
    private static boolean startOfflineService0(Context context, String downloadUrl, Map<String,Object> params) {
        // Defaults differ per flag. The service starts and videos are saved only on an explicit
        // "true", while images are saved unless the value is "false". With the Wi-Fi only setting
        // a task stays queued off Wi-Fi unless EXTRA_FORCE_START_SERVICE is "true".
        boolean start = "true".equals(String.valueOf(params.get(EXTRA_START_SERVICE)));
        // All three conditions must hold to hold the task back: no force flag, the Wi-Fi-only
        // preference on (default off), and no Wi-Fi now.
        if (start && !"true".equals(String.valueOf(params.get("EXTRA_FORCE_START_SERVICE")))
                && PreferencesUtils.getBoolean(context, "offline_type_wifi", false)
                && !NetUtils.isWifi(context)) {
            start = false;
        }
        boolean saveImages = !"false".equals(String.valueOf(params.get(EXTRA_SAVE_IMAGES)));
        boolean saveVideos = "true".equals(String.valueOf(params.get(EXTRA_SAVE_VIDEOS)));
        // An absent key falls back to the "offline_save_frames" preference, which defaults to
        // true; a present key counts as on only when it is "true".
        boolean saveFrames = params.get("EXTRA_SAVE_FRAMES") == null
                ? PreferencesUtils.getBoolean(context, "offline_save_frames", true)
                : "true".equals(String.valueOf(params.get("EXTRA_SAVE_FRAMES")));
        // DirectoryHelper.isUseDownloadManger can turn this on by url even when the caller did not
        // ask for it.
        boolean downloadManager = "true".equals(String.valueOf(params.get("EXTRA_DOWNLOADMANAGER")))
                || DirectoryHelper.isUseDownloadManger(downloadUrl, 0);
        // valueOfString turns a missing value into "", so none of these three is ever null; only
        // the title is trimmed.
        String taskTitle = valueOfString(params.get(EXTRA_TASK_TITLE)).trim();
        String taskAuthor = valueOfString(params.get("EXTRA_TASK_AUTHOR"));
        String htmlSource = valueOfString(params.get("EXTRA_HTML_SOURCE"));

        Mr_TaskList taskList = new Mr_TaskList();
        // A blank title falls back to the formatted url, so the row always has a title to show.
        taskList.setTitle(taskTitle.length() > 0 ? taskTitle : downloadUrl);
        // The same key that startOfflineService looks up, so the lookup, the overwrite dialog and
        // this replace all address one row per taskUrl.
        taskList.setUrl(getTaskUrl(downloadUrl, params));
        taskList.setWebSrc(taskAuthor);
        taskList.setHtmlSrc(htmlSource);
        taskList.setTaskType(EnumTaskType.OFFLINE);
        taskList.setUpdateTime(DateUtils.getCurrentTime());
        // A task held back stays INITED in the table, and nothing in this method starts it later.
        taskList.setState(start ? EnumState.DOING : EnumState.INITED);

        Map<String, String> whereMap = new HashMap<>();
        whereMap.put("url", taskList.getUrl());
        // The where map selects any existing row with this url so dbReplace writes over it rather
        // than adding a duplicate.
        DataBaseProxy.getInstance(context).dbReplace(taskList, whereMap);

        if(start) {
            // The task goes as one CSV map in myreader.EXTRA_OFFLINE_DATA, the form
            // OfflineService.onStartCommand reads; a large one through a Base64 file.
            Map<String, String> dataMap = new LinkedHashMap<>();
            // The key is the literal "EXTRA_TEXT", not the EXTRA_TEXT constant, whose value is
            // "myreader.EXTRA_TEXT".
            dataMap.put("EXTRA_TEXT", downloadUrl);
            // Sent even when empty: PageSaver reads the title as a non-null string.
            dataMap.put(EXTRA_TASK_TITLE, taskTitle);
            if (taskAuthor.length() > 0) dataMap.put("EXTRA_TASK_AUTHOR", taskAuthor);
            if (htmlSource.length() > 0) dataMap.put("EXTRA_HTML_SOURCE", htmlSource);
            // Flags go as the strings "true" or "false", since the CSV map holds only strings.
            dataMap.put(EXTRA_SAVE_IMAGES, String.valueOf(saveImages));
            dataMap.put(EXTRA_SAVE_VIDEOS, String.valueOf(saveVideos));
            dataMap.put("EXTRA_SAVE_FRAMES", String.valueOf(saveFrames));
            dataMap.put("EXTRA_DOWNLOADMANAGER", String.valueOf(downloadManager));
            String csv = CsvUtil.mapToCsv(dataMap);

            Intent serverIntent = new Intent(RECEIVER_OFFLINE, null, context, OfflineService.class);
            // The limit counts characters of the CSV text: a 70,000-character map is over the
            // 65,536 limit and goes through a file; a smaller one rides in the intent.
            if (csv.length() > MAX_EXTRA_CHARS) {
                try {
                    // nanoTime makes a fresh name for each task, so two large tasks queued
                    // together do not share a file.
                    File tmpFile = new File(DirectoryHelper.getTempFolder(), "OfflineData" + System.nanoTime());
                    FileUtils.writeStringToFile(tmpFile, Base64.encodeToString(csv.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
                    // In this case the intent carries only the file path and no
                    // myreader.EXTRA_OFFLINE_DATA extra.
                    serverIntent.putExtra("myreader.EXTRA_OFFLINE_TMPFILE", tmpFile.getPath());
                } catch (IOException e) {
                    Log.e(MyReaderHelper.class.getSimpleName(), String.valueOf(e.getMessage()), e);
                    // The task row is already stored at this point with state DOING, but the
                    // service is not started.
                    return false;
                }
            } else {
                serverIntent.putExtra("myreader.EXTRA_OFFLINE_DATA", csv);
            }
            context.startService(serverIntent);
        }
        return true;
    }

    public static void startGetPostsService(Context context, Map<String, String> itemValueMap) {
        // Every entry of the map becomes a string extra of the service intent, whose action is
        // RECEIVER_WEBZIP.
        Intent serverIntent = new Intent(RECEIVER_WEBZIP, null, context, FetchPostsService.class);
        Intent intent = putExtra(serverIntent, itemValueMap);
        context.startService(intent);
    }

    public static boolean startViewOfflineActivity(Context context, Map<String, String> itemValueMap) {
        // Without a file_location value there is nothing to view, so no screen opens and false is
        // returned.
        if(itemValueMap != null && itemValueMap.get("file_location") != null) {
            Intent intent = new Intent(context, ViewOfflineActivity.class);
            putExtra(intent, itemValueMap);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Opens the saved page for result 1024: RET_CODE 3 reports a deletion, "#EXTRA_POSITION" comes back.
     */
    public static boolean startViewOfflineActivityForResult(Fragment fragment, Map<String, String> itemValueMap) {
        if(itemValueMap != null && itemValueMap.get("file_location") != null) {
            Intent intent = new Intent(fragment.getContext(), ViewOfflineActivity.class);
            putExtra(intent, itemValueMap);
            // The result reaches this fragment's onActivityResult under
            // MyReaderFragment.REQ_FOR_RESULT.
            fragment.startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
            return true;
        }
        return false;
    }

    //查找离线记录
    private static Mr_Offline findOfflineByUrl(Context context,final String url) {
        // An empty or null result gives null; when several rows share the url, only the first is
        // used.
        List<Map<String, String>> res = DataBaseProxy.getInstance(context).dbQuery(Mr_Offline.TABLE_NAME, new StringBuffer("url=?"), new String[]{url});
        return (res == null || res.size() == 0) ? null : new Mr_Offline(res.get(0));
    }

    //查找任务记录
    public static Mr_TaskList findTaskListByUrl(Context context,final String url) {
        // A null url returns null without querying the database.
        if (url == null) return null;
        List<Map<String, String>> res = DataBaseProxy.getInstance(context).dbQuery(Mr_TaskList.TABLE_NAME, new StringBuffer("url=?"), new String[]{url});
        return (res == null || res.size() == 0) ? null : new Mr_TaskList(res.get(0));
    }

    /**
     * Whether OfflineService must first load the page in HooliganHtmlSaverActivity (a WebView)
     * to get its rendered source: never when the source came with the task; always with the
     * "fetch_by_webview" setting; otherwise for the sites that page handles.
     */
    public static boolean isHooliganOffline(Context context, String url, Map<String, Object> extras) {
        if (url == null) return false;
        // Source given with the task means the page does not need to be rendered again.
        if (extras != null && StringUtils.isNotBlank(valueOfString(extras.get("EXTRA_HTML_SOURCE")))) {
            return false;
        }
        if (PreferencesUtils.getBoolean(context, "fetch_by_webview", false)) {
            return true;
        }
        // Each check tests the url's start against a known site or page form, so a url for the
        // same site in another form is saved without the WebView step.
        return PatternUtils.isStartWithBaiduKnowpageReact(url)
                || PatternUtils.isStartWithBaiduKnowpageReply(url)
                || PatternUtils.isStartWithBaiduNewspageReact(url)
                || PatternUtils.isStartWithWeiboArticle(url)
                || PatternUtils.isStartWithBaijiahao(url)
                || PatternUtils.isStartWithHost("wallstreetcn.com", url)
                || PatternUtils.isStartWithHost("m.sohu.com", url)
                || PatternUtils.isStartWithHost("m.hexun.com", url)
                || PatternUtils.isStartWithHost("36kr.com", url);
    }

    /**
     * Browser compatibility list, same protocol as DirectoryHelper.inBlacklist
     *
     * @param state 0-check, 1-add, 2-remove
     * @return whether the url was in the list before the call
     */
    public static boolean inWhitelist(String url, int state) {
        return DirectoryHelper.inWhitelist(url, state);
    }

    public static boolean isSupportedUrl(String host) {
        // The host string is looked up as an EnumWebHost key; a host without an entry is not
        // supported.
        return EnumWebHost.getWebUrl(host) != null;
    }

    public static void okFinish(Activity activity, Intent data, int retCode) {
        // A null result intent is replaced so RET_CODE can always be added; the caller reads it
        // from the returned data.
        if (data == null) data = new Intent();
        data.putExtra("RET_CODE", retCode);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    public static void cancelFinish(Activity activity, Intent data) {
        // Unlike the other overloads, data may stay null here and no RET_CODE is added.
        activity.setResult(Activity.RESULT_CANCELED, data);
        activity.finish();
    }

    public static void cancelFinish(Activity activity, Intent data, int retCode) {
        if (data == null) data = new Intent();
        data.putExtra("RET_CODE", retCode);
        activity.setResult(Activity.RESULT_CANCELED, data);
        activity.finish();
    }

    /**
     * Opens the article list of a subscribed account: the Fetch*ListActivity of its site, with the
     * row as extras. A site without a list screen opens in the browser.
     */
    public static void openFeedListActivity(Context context, Map<String, String> itemValueMap) {
        String url = itemValueMap.get("url");
        // getHostDomain reduces the url to its registrable domain, such as "example.com", or gives
        // back the whole string when no known suffix matches.
        String hostUrl = getHostDomain(url == null ? "" : url);
        EnumWebHost host = EnumWebHost.getWebUrl(hostUrl);
        // The stored "hosturl" column is a second chance when the url's domain is not a known
        // host.
        if (host == null && itemValueMap.get("hosturl") != null) {
            host = EnumWebHost.getWebUrl(itemValueMap.get("hosturl"));
        }
        Class<?> cls = null;
        if (host != null) {
            switch (host) {
                case datagrand: cls = FetchDataGrandListActivity.class; break;
                case newrank: cls = FetchNewRankListActivity.class; break;
                case chuansong: cls = FetchChuanSongmeListActivity.class; break;
                case gsdata: cls = FetchGSDataListActivity.class; break;
                case wxb: cls = FetchWXBListActivity.class; break;
                case zhangzishi:
                // Both zhangzishi constants open the same list screen.
                case zhangzishi_com: cls = FetchZhangzishiListActivity.class; break;
                case bhsb: cls = FetchBohaishibeiListActivity.class; break;
                case aiweibang: cls = FetchAiweibangListActivity.class; break;
                default: break;
            }
        }
        // cls stays null both for an unknown host and for a known host without a list screen;
        // either way the row opens in the browser, with a null url when the row has none.
        if (cls == null) {
            openBrowserActivity(context, url, itemValueMap.get("title"));
            return;
        }
        Intent intent = new Intent(context, cls);
        putExtra(intent, itemValueMap);
        // host is non-null here, since cls is only set inside the host branch; its hostUrl is
        // filled in only when the row lacks one.
        if (StringUtils.isEmpty(itemValueMap.get("hosturl"))) {
            intent.putExtra("hosturl", host.hostUrl);
        }
        // NEW_TASK lets callers pass an application or service context, not just an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the article list screen of a WeChat directory site (Sogou, Chuansongmen, Baijiahao).
     */
    public static void openGetNewsActivity(Context context, Map<String, String> itemValueMap) {
        String url = itemValueMap.get("url");
        String host = url == null ? null : Uri.parse(url).getHost();
        Class<?> cls = null;
        if (host != null) {
            // The host is lowercased and matched by suffix, so subdomains of each site also map to
            // its screen.
            host = host.toLowerCase(Locale.getDefault());
            if (host.endsWith("weixin.sogou.com")) {
                cls = GetSougouWeixinListActivity.class;
            } else if (host.endsWith("chuansong.me")) {
                cls = GetChuanSongmeListActivity.class;
            } else if (host.endsWith("baijiahao.baidu.com")) {
                cls = GetBaijiahaoListActivity.class;
            }
        }
        // Any other host, or a url with no host, opens in the browser instead.
        if (cls == null) {
            openBrowserActivity(context, url, itemValueMap.get("title"));
            return;
        }
        Intent intent = new Intent(context, cls);
        putExtra(intent, itemValueMap);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens CommOrderByActivity for result; the preference keys and current values go as extras,
     * the row as EXTRA_CSV_DATA.
     */
    public static void openOrderByActivity(Activity activity, String orderKey, String orderbyKey, String filterKey,
                                           String orderPref, String orderbyPref, String filterPref,
                                           Map<String, String> itemValueMap, int requestCode) {
        Intent intent = new Intent(activity, CommOrderByActivity.class);
        intent.putExtra(CommOrderByActivity.ORDER_KEY, orderKey);
        intent.putExtra(CommOrderByActivity.ORDERBY_KEY, orderbyKey);
        intent.putExtra(CommOrderByActivity.FILTER_KEY, filterKey);
        intent.putExtra(CommOrderByActivity.ORDER_PREF, orderPref);
        intent.putExtra(CommOrderByActivity.ORDERBY_PREF, orderbyPref);
        intent.putExtra(CommOrderByActivity.FILTER_PREF, filterPref);
        if (itemValueMap != null) {
            // The row goes as one CSV string, not as separate extras.
            intent.putExtra("EXTRA_CSV_DATA", CsvUtil.mapToCsv(itemValueMap));
        }
        // The choice returns to this activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    //页面去掉actionBar后，根据滑动位移，重新调整子view的topMargin
    public static void addOnOffsetChangedListener(AppBarLayout appBarLayout, final TabLayout tabLayout,
                                                  final View contentView, final int actionBarSize) {
        //CoordinatorLayout适配AppBarLayout
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Only a content view laid out directly in a CoordinatorLayout is adjusted; any
                // other parent is left alone.
                if(contentView != null && contentView.getLayoutParams() != null
                        && (contentView.getLayoutParams() instanceof CoordinatorLayout.LayoutParams)) {
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) contentView.getLayoutParams();
                    // An offset of 0 means the app bar is fully expanded.
                    if(verticalOffset == 0) {
                        // With the tab strip collapsed to zero height the content is pushed down
                        // by one action bar; otherwise the same size goes to the bottom margin.
                        if(tabLayout.getLayoutParams().height == 0) {
                            layoutParams.topMargin = actionBarSize;
                        } else {
                            layoutParams.bottomMargin = actionBarSize;
                        }
                    } else {
                        layoutParams.topMargin = 0;//full screen
                        layoutParams.bottomMargin = 0;
                    }
                    // Setting the params again makes the view lay itself out with the new margins.
                    contentView.setLayoutParams(layoutParams);
                }
            }
        });
    }

    public static String getFileType(String url) {
        if(url == null || url.length() == 0) {
            return "";
        }
        if(url.startsWith("http")) {
            //?=wx_fmt=jpeg
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            // Image urls with a wx_fmt query are typed by that parameter; only the jpeg case
            // requires the '?' right before it.
            if (url.endsWith("?wx_fmt=jpeg")) {
                return "jpg";
            } else if (url.endsWith("wx_fmt=gif")) {
                return "gif";
            } else if (url.endsWith("wx_fmt=png")) {
                return "png";
            }
            // Without a query the full url is kept, and its ending is still what the checks below
            // test.
            if (fileName.contains("?")) {
                url = fileName.substring(0, fileName.lastIndexOf("?"));
            }
        }
        // The comparison is on the lowercased name. Anything not in this list gives the lowercased
        // extension of the last path segment.
        String type = url.toLowerCase(Locale.getDefault()).endsWith(".gif") ? "gif" :
                (url.toLowerCase(Locale.getDefault()).endsWith(".png") ? "png" :
                        (url.toLowerCase(Locale.getDefault()).endsWith(".jpg") ? "jpg" :
                                (url.toLowerCase(Locale.getDefault()).endsWith(".bmp") ? "bmp" :
                                        url.toLowerCase(Locale.getDefault()).endsWith(".js") ? "js" :
                                                url.toLowerCase(Locale.getDefault()).endsWith(".css") ? "css" :
                                                        url.toLowerCase(Locale.getDefault()).endsWith(".ttf") ? "ttf" :
                                                                url.toLowerCase(Locale.getDefault()).endsWith(".woff") ? "woff" :
                                                                        FileType.getFileType(url))));
        return type;
    }

    public static void openSettingActivity(Context activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        // The screen receives its title in the "function_name" extra.
        intent.putExtra("function_name", "首选项");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void openBrowserActivity(Context activity, String url) {
        openBrowserActivity(activity, url,"");
    }

    public static void openBrowserActivity(Context activity,String url,String title) {
        openBrowserActivity(activity, url, title, null);
    }

    /**
     * @param options CSV_MAP extra, e.g. FeedNews=true shows the share fab
     */
    public static void openBrowserActivity(Context activity, String url, String title, Map<String, String> options) {
        // The browser reads the address from "url", the title from BrowserActivity.TITLE and the
        // options from the CSV_MAP extra.
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra(BrowserActivity.TITLE, title);
        if (options != null) {
            intent.putExtra("CSV_MAP", CsvUtil.mapToCsv(options));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static ArrayAdapter<CharSequence> buildArrayAdapter(Context context,String[] strs) {
        // On any exception the stack trace is printed and null is returned, so callers must handle
        // a null adapter.
        ArrayAdapter adapter = null;
        try {
            adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, strs);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return adapter;
    }

    public static void doSaveImage(final Context context, final WebView.HitTestResult result) {
        doSaveImage(context, result.getExtra());
    }

    public static void doSaveImage(final Context context, final String imagePath, final String fileType) {
        String path = imagePath == null ? "" : imagePath;
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        final File srcFile = new File(path);
        try {
            // The copy goes to Favorite/offline under external storage with the source file name.
            // An extension is added only when the name has none and fileType is non-blank: "abc"
            // with "jpg" becomes "abc.jpg".
            String srcFileName = srcFile.getName();
            if(StringUtils.isBlank(FilenameUtils.getExtension(srcFileName))) {
                if(StringUtils.isNotBlank(fileType)) {
                    srcFileName += ("." + fileType);
                }
            }
            // FileUtils.copyFile creates the destination folder when it is missing, so the folder
            // need not exist beforehand.
            File destFile = new File(Environment.getExternalStorageDirectory().toString() + "/Favorite/offline/", srcFileName);
            // Checked only after the name is built, so the toast shows the original argument
            // rather than the resolved path.
            if (!srcFile.isFile()) {
                Toast.makeText(context, "保存失败,文件不存在：\n" + imagePath, Toast.LENGTH_SHORT).show();
                return;
            }
            // An existing copy is never overwritten; the user is told where it already is.
            if (destFile.exists()) {
                Toast.makeText(context, "保存已存在：\n" + destFile.getPath(), Toast.LENGTH_SHORT).show();
                return;
            }
            FileUtils.copyFile(srcFile, destFile);
            // The gallery entry is best effort; the copy is what counts.
            try {
                ContentValues values = new ContentValues(5);
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                values.put(MediaStore.Images.ImageColumns.TITLE, srcFileName);
                values.put(MediaStore.Images.ImageColumns.DESCRIPTION, srcFileName);
                // The DATA column points the gallery entry at the copied file.
                values.put(MediaStore.Images.ImageColumns.DATA, destFile.getPath());
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                Log.w(MyReaderHelper.class.getSimpleName(), String.valueOf(e.getMessage()));
            }
            Toast.makeText(context, "保存成功：" + destFile.getPath(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "保存失败：\n" + imagePath, Toast.LENGTH_SHORT).show();
        }
    }

    //复制文件到SD下
    public static void doSaveImage(final Context context, final String imagePath) {
        // An empty file type means no extension is ever added to the copied name.
        doSaveImage(context, imagePath, "");
    }

    public static boolean copyToClipboard(Context content, final String text) {
        // Null or empty text leaves the clipboard unchanged and returns false.
        if(text == null || text.length() == 0) return false;

        ClipboardManager clipboard = (ClipboardManager) content.getSystemService(Context.CLIPBOARD_SERVICE);
        // "text/plain" is the clip's label, not its MIME type; newPlainText sets the type itself.
        ClipData clip = ClipData.newPlainText("text/plain", text);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    public static String getClipboardText(Context content) {
        ClipboardManager clipboard = (ClipboardManager) content.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboard == null || clipboard.getPrimaryClip() == null) return "";
        int clipCount = clipboard.getPrimaryClip().getItemCount();
        if(clipCount == 0) {
            return "";
        } else {
            // Only the first item is read; an item with no text, such as a uri-only clip, gives
            // "".
            CharSequence cs = clipboard.getPrimaryClip().getItemAt(0).getText();
            return cs == null ? "" : cs.toString();
        }
    }

    public static File getIconFile(Context context, String urlString) {
        // Allows a download when the cached icon is missing or old.
        return getIconFile(context, urlString, true);
    }

    public static File getIconFile(Context context,String urlString,boolean fromWeb) {
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            String real = formatUrl(urlString);
            URL url = new URL(formatUrl(urlString));
            String domain = MyReaderHelper.getHostDomain(real);
            File iconFile = new File(DirectoryHelper.getIconFolder(), (domain + ".favicon.ico")
                            .replaceAll("[:]", "").replaceAll("[/]", "."));

            // An empty file is created first, so its length of 0 marks "no icon yet" for the check
            // below.
            if(!iconFile.exists())iconFile.createNewFile();
            //1年有效期
            if(iconFile.length() > 0 && (System.currentTimeMillis() - iconFile.lastModified()) < 365 * 24 * 3600 * 1000l) {
                return iconFile;
            } else if(fromWeb && NetUtils.isWifi(context)) {
                URL iconurl = new URL(url.getProtocol() + "://" + domain + "/" + "favicon.ico");
                URLConnection uc = iconurl.openConnection();
                // One-second timeouts keep a slow site from holding up the caller for long.
                uc.setReadTimeout(1000);
                uc.setConnectTimeout(1000);
                uc.connect();
                in = uc.getInputStream();
                byte[] bytes = IOUtils.toByteArray(in);
                fos = new FileOutputStream(iconFile);
                fos.write(bytes);
                fos.flush();
                return iconFile;
            }
        }catch (Exception e) {
            Log.e(MyReaderHelper.class.getSimpleName(), e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(fos);
        }
        return null;
    }

    //获取主页域名
    public static String getHostDomain(String url) {
        String pattern = "(?<=https?://|\\.)[^.]*?\\.(com|cn|net|org|biz|info|cc|tv|me|sb)(?=[.:/?#]|$)";
        // 建立Pattern对象
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        // 建立Matcher对象
        Matcher matcher = p.matcher(url);
        return matcher.find() ? matcher.group(0) : url;
    }

    //获取页面标题
    public static String getUrlTitle(String htmlUrl) {
        URL url = null;
        URLConnection connection = null;
        InputStream is = null;
        BufferedReader br = null;
        String line;// 一行HTML代码
        try {
            url = new URL(formatUrl(htmlUrl));// 创建URL
            connection = url.openConnection();
            connection.setDoInput(true);
            connection.setReadTimeout(2000);
            connection.setConnectTimeout(1000);
            connection.connect();
            is = connection.getInputStream();
            // The page is always decoded as UTF-8 whatever charset it declares.
            br = new BufferedReader(new InputStreamReader(is, "utf-8"));// utf-8编码
            // Lines are searched one at a time, so a title element that spans lines is not found
            // and the url is returned instead.
            while ((line = br.readLine()) != null) {
                Pattern pa = Pattern.compile("<title>.*?</title>",
                        Pattern.CASE_INSENSITIVE);
                Matcher ma = pa.matcher(line);
                if (ma.find()) {
                    // title
                    return outTag(ma.group());
                }
            }
        } catch (MalformedURLException e) {
            Log.e(MyReaderHelper.class.getSimpleName(), e.getMessage(), e);
        } catch (IOException e) {
            Log.e(MyReaderHelper.class.getSimpleName(), e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(br);
        }
        // The argument as passed, not the formatted url, is the fallback for every failure.
        return htmlUrl;
    }

    public static String formatUrl(String url) {
        int limit = 0;
        if(url == null) {
            return "";
        } else {
            if ((url.length() > limit && url.startsWith("http")) || url.length() == limit)
                return url;
            else if (url.length() > limit)
                url = "http://" + url;
        }
        return url;
    }

    // 过滤掉标签，留下标签的内容
    public static String outTag(String mat) {
        // Example: "<title>Hello</title>" gives "Hello"; entities such as &amp; stay encoded.
        return mat.replaceAll("<.*?>", "");
    }

    public static String getIconBase64(Context context, String urlString) {
        FileInputStream fis = null;
        try {
            // This may download the icon, so the call can block on the network.
            File file = getIconFile(context, urlString);
            if(file != null && file.exists()) {
                fis = new FileInputStream(file);
                // Base64.DEFAULT inserts line breaks into long output; the result is "" when no
                // icon file is available.
                return new String(Base64.encode(IOUtils.toByteArray(fis), Base64.DEFAULT));
            }
        } catch (Exception e) {
            Log.e(MyReaderHelper.class.getSimpleName(), e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return "";
    }

    public static Intent putExtra(Intent intent, Map<String, String> itemValueMap) {
        // The map must be non-null; every value is added as a String extra to the same intent,
        // which is also returned.
        Iterator<Map.Entry<String, String>> iter = itemValueMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> item = iter.next();
            intent.putExtra(item.getKey(), item.getValue());
        }
        return intent;
    }

    public static String getCached(String url, String type, long length, Date lastModified) throws IOException {
        file:
        {
            // Cache layout: <cache folder>/<domain>.cache/<MD5 of url>.<type>, the same path
            // addToCache writes.
            String hostDomain = getHostDomain(url);
            File parentFile = new File(DirectoryHelper.getCacheFolder(), hostDomain + ".cache");
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            // A content type that FileType cannot map falls back to the extension read from the
            // url.
            String contentType = FileType.getContentType(type);

            if (contentType == null) {
                contentType = MyReaderHelper.getFileType(url);
            }
            String urlmd5 = MD5Utils.encrypt(url) + "." + contentType;

            File cacheFile = new File(parentFile, urlmd5);
            // A hit needs an existing file whose length equals the given length, or whose
            // modification time equals lastModified to the millisecond.
            if (cacheFile.exists() && cacheFile.length() == length) {
                return cacheFile.getCanonicalPath();
            } else if(cacheFile.exists() && lastModified != null && cacheFile.lastModified() == lastModified.getTime()) {
                return cacheFile.getCanonicalPath();
            }
            // Leaving the labelled block reaches the null return, which callers treat as a miss.
            break file;
        }
        return null;
    }

    /**
     * Folder and name are built exactly as in getCached, so a file stored here is found there.
     */
    public static boolean addToCache(String url, String type, File cacheFile, Date lastModified) throws IOException {
        String hostDomain = getHostDomain(url);
        File parentFile = new File(DirectoryHelper.getCacheFolder(), hostDomain + ".cache");
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        String contentType = FileType.getContentType(type);
        if (contentType == null) {
            contentType = MyReaderHelper.getFileType(url);
        }
        // Only scripts, styles and fonts are cached; any other type returns false without copying.
        if ("js".equalsIgnoreCase(contentType)
                || "css".equalsIgnoreCase(contentType)
                || "ttf".equalsIgnoreCase(contentType)
                || "woff".equalsIgnoreCase(contentType)) {
            String urlmd5 = MD5Utils.encrypt(url) + "." + contentType;
            File destFile = new File(parentFile, urlmd5);
            FileUtils.copyFile(cacheFile, destFile);
            if (lastModified != null) {
                // Copying the server's date onto the file lets getCached match it by date even
                // when the length is not known.
                destFile.setLastModified(lastModified.getTime());
            }
            return destFile.exists();
        }
        return false;
    }

    public static Map<String, String> putAllMap(Properties properties, Map<String, String> itemValueMap) {
        // Null keys and values become "" through valueOfString; the given map is filled in place
        // and returned.
        Iterator<Map.Entry<Object, Object>> iter = properties.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<?, ?> entry = iter.next();
            itemValueMap.put(valueOfString(entry.getKey()), valueOfString(entry.getValue()));
        }
        return itemValueMap;
    }

    private static String valueOfString(Object object) {
        return object == null ? "" : String.valueOf(object);
    }

    public static String getHtml(String url) throws Exception{
        // A fresh client is made on each call, and the body is returned whatever the status code,
        // so an error page comes back as text.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", MOBILE_USER_AGENT)
                .tag("TAG")
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Adds or replaces the cached copy of url, the type taken from the response content type (or
     * the url); only the types addToCache keeps are cached. Failures are only logged.
     */
    public static void updateUrlCache(String url, String type, File file, Date lastModified) {
        // Null input or a path that is not a regular file is ignored without logging.
        if (url == null || file == null || !file.isFile()) return;
        try {
            addToCache(url, type, file, lastModified);
        } catch (IOException e) {
            Log.e(MyReaderHelper.class.getSimpleName(), String.valueOf(e.getMessage()), e);
        }
    }

    /**
     * A downloaded file whose content MD5 is in the MD5 blacklist (Blacklist/md5/&lt;md5&gt;.md5) is
     * deleted when the settings "enable_black_md5" and "delete_md5_files" are on; its name goes
     * to the name blacklist so the viewer shows the blocked-image placeholder.
     */
    public static void clearMD5BlackListFile(Context context, File file) {
        if (file == null || !file.isFile()) return;
        // The MD5 blacklist setting defaults to on, but deletion defaults to off, so nothing is
        // deleted until the user turns it on.
        if (!PreferencesUtils.getBoolean(context, "enable_black_md5", true)
                || !PreferencesUtils.getBoolean(context, "delete_md5_files", false)) {
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            String md5FileName = MD5Utils.encryptFile(fis) + ".md5";
            // The stream is closed before any delete so the file is not still open; clearing fis
            // keeps the finally block from closing it a second time.
            IOUtils.closeQuietly(fis);
            fis = null;
            if (new File(DirectoryHelper.getBlacklistMD5Folder(), md5FileName).exists()) {
                // Example: "dll_abc.jpg" is recorded as "abc" in the name blacklist.
                String name = FilenameUtils.getBaseName(file.getName());
                if (name.startsWith("dll_")) {
                    name = name.substring("dll_".length());
                }
                new File(DirectoryHelper.getBlacklistFolder(), name).createNewFile();
                // The result of delete is not checked.
                file.delete();
            }
        } catch (Exception e) {
            Log.e(MyReaderHelper.class.getSimpleName(), String.valueOf(e.getMessage()), e);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    private static OkHttpClient httpClient;

    /**
     * Synchronized so concurrent first calls still create one client, which is then reused with
     * 15-second connect and 30-second read timeouts.
     */
    private static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
            httpClient.setConnectTimeout(15, TimeUnit.SECONDS);
            httpClient.setReadTimeout(30, TimeUnit.SECONDS);
        }
        return httpClient;
    }

    /**
     * GET of a page or JSON as text, decoded with the charset of the response, or else of the
     * page's meta tag, or else UTF-8. Blocks; a failed status throws.
     */
    public static String getStringFromUrl(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", MOBILE_USER_AGENT)
                .addHeader("Referer", RefererMapping.getReferer(url))
                .build();
        Response response = getHttpClient().newCall(request).execute();
        try {
            // A non-2xx status throws before the body is read, with the code and url in the
            // message.
            if (!response.isSuccessful()) {
                throw new IOException(String.format("HTTP %s: %s", response.code(), url));
            }
            // The body is read once into bytes, since it cannot be read again, and every decoding
            // below works from these bytes.
            byte[] bytes = response.body().bytes();
            String charset = null;
            if (response.body().contentType() != null && response.body().contentType().charset() != null) {
                charset = response.body().contentType().charset().name();
            }
            if (charset == null) {
                // UTF-8 is tried first only to read the page's meta tags; if the page declares
                // UTF-8 too, this string is returned as is.
                String utf8 = new String(bytes, "utf-8");
                charset = getHtmlCharset(org.jsoup.Jsoup.parse(utf8, url));
                if ("utf-8".equalsIgnoreCase(charset)) {
                    return utf8;
                }
            }
            try {
                return new String(bytes, charset);
            } catch (java.io.UnsupportedEncodingException e) {
                return new String(bytes, "utf-8");
            }
        } finally {
            // The body is closed on every path, including the status exception.
            response.body().close();
        }
    }

    /**
     * Charset declared by the page (meta charset, or the charset of the http-equiv Content-Type
     * meta); "utf-8" when none.
     */
    public static String getHtmlCharset(Document doc) {
        // The first meta charset with a non-empty value wins over any http-equiv tag.
        Elements metas = doc.select("meta[charset]");
        for (Element meta : metas) {
            String charset = meta.attr("charset").trim();
            if (charset.length() > 0) return charset;
        }
        metas = doc.select("meta[http-equiv]");
        for (Element meta : metas) {
            if ("content-type".equalsIgnoreCase(meta.attr("http-equiv").trim())) {
                // Example: content="text/html; charset=ISO-8859-1" gives "ISO-8859-1"; the match
                // is case-insensitive.
                Matcher m = Pattern.compile("charset\\s*=\\s*([\\w\\-]+)", Pattern.CASE_INSENSITIVE).matcher(meta.attr("content"));
                if (m.find()) return m.group(1);
            }
        }
        return "utf-8";
    }

    /**
     * Reads the article title, author and publish date from the page's meta tags, or from the
     * variables WeChat article pages declare (msg_title, nickname, publish_time / ct), and stores
     * them as the document attributes html_title, html_author and html_publishdate.
     *
     * @return the title, the page title when no other is found
     */
    public static String updateMetaInfo(Document doc, String url) {
        StringBuilder scripts = new StringBuilder();
        // All inline script text is joined so the variable searches below see every script at
        // once.
        for (Element script : doc.select("script")) {
            scripts.append(script.data()).append('\n');
        }
        String title = metaContent(doc, "meta[property=og:title]", "meta[name=twitter:title]");
        if (StringUtils.isBlank(title)) title = scriptVar(scripts, "msg_title");
        String author = metaContent(doc, "meta[name=author]", "meta[property=article:author]", "meta[property=og:article:author]");
        if (StringUtils.isBlank(author)) author = scriptVar(scripts, "nickname");
        String publishDate = metaContent(doc, "meta[property=article:published_time]", "meta[itemprop=datePublished]", "meta[name=publishdate]");
        if (StringUtils.isBlank(publishDate)) publishDate = scriptVar(scripts, "publish_time");
        if (StringUtils.isBlank(publishDate)) {
            String ct = scriptVar(scripts, "ct");
            // Only a 9 to 11 digit ct counts as seconds; it is multiplied by 1000 for milliseconds
            // and formatted as "yyyy-MM-dd HH:mm:ss" in the device time zone.
            if (ct.matches("\\d{9,11}")) {
                publishDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(Long.parseLong(ct) * 1000L));
            }
        }
        // doc.title() is "" when the page has no title element, so title is never null.
        if (StringUtils.isBlank(title)) title = doc.title();
        // The values are stored as attributes of the document itself; shareFeedNewsActivity reads
        // html_author back with doc.attr.
        doc.attr("html_title", title.trim());
        doc.attr("html_author", author.trim());
        doc.attr("html_publishdate", publishDate.trim());
        return title.trim();
    }

    private static String metaContent(Document doc, String... selectors) {
        // Selectors are tried in order, and only the first element each one matches is checked; ""
        // means none had content.
        for (String selector : selectors) {
            Elements metas = doc.select(selector);
            if (metas.size() > 0 && StringUtils.isNotBlank(metas.first().attr("content"))) {
                return metas.first().attr("content");
            }
        }
        return "";
    }

    // var name = "value"; also var name = htmlDecode("value");
    private static String scriptVar(CharSequence scripts, String name) {
        // The backreference closes the value at the next quote of the same kind. Example: var
        // msg_title = htmlDecode("Hello"); gives "Hello"; only the first matching declaration
        // counts.
        Matcher m = Pattern.compile("var\\s+" + name + "\\s*=\\s*(?:htmlDecode\\()?\\s*([\"'])(.*?)\\1").matcher(scripts);
        return m.find() ? m.group(2) : "";
    }

    /**
     * Url for list lines: without the scheme and "www.", at most 30 characters.
     */
    public static String getShortUrl(String url) {
        if (url == null) return "";
        String shortUrl = url.replaceFirst("^(?i)https?://", "").replaceFirst("^(?i)www\\.", "");
        return shortUrl.length() > 30 ? shortUrl.substring(0, 30) + "..." : shortUrl;
    }

    /**
     * The site's /favicon.ico when the site serves one, otherwise "".
     */
    public static String getShortcutIcon(String link) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(formatUrl(link));
            // The authority keeps any port, unlike getIconFile, which asks only the registrable
            // domain.
            String iconUrl = url.getProtocol() + "://" + url.getAuthority() + "/favicon.ico";
            connection = (HttpURLConnection) new URL(iconUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", MOBILE_USER_AGENT);
            // Only status 200 counts; an unknown length (-1) is accepted and only an explicit
            // length of 0 is refused. The body is never downloaded.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && connection.getContentLength() != 0) {
                return iconUrl;
            }
        } catch (Exception e) {
            Log.w(MyReaderHelper.class.getSimpleName(), String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
        return "";
    }

    /**
     * Version of this build, e.g. "3.24.70"
     */
    public static String getBuildInfo() {
        return BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE;
    }

    /**
     * Label of the shared-news issues of a day: "dulelenews_yyyyMMdd" of today + dayOffset.
     */
    public static Label getGithubLabel(int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        // Calendar rolls over months and years, so offset -1 on the first of a month gives the
        // last day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        String day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(calendar.getTime());
        return new Label().setName("dulelenews_" + day).setColor("1d76db");
    }

    /**
     * Shares the rows as GitHub issues, one SendFeedNewsIssueTask per batch.
     */
    public static void shareToGithub(Context context, Activity activity, List<Map<String, String>> rows) {
        List<String> batches = encodeFeedNews(context, rows);
        // encodeFeedNews has already shown a toast when there was nothing to share.
        if (batches.isEmpty()) return;
        String device = String.format("via %s_%s", Build.MODEL, Build.USER);
        // Issues go to a repository named by the current year.
        String repo = "myreader" + DateUtils.getCurrentDate("yyyy");
        String time = DateUtils.getCurrentDate("yyyyMMddHHmmss");
        for (int i = 0; i < batches.size(); i++) {
            // Several batches get "_A", "_B", "_C" and so on in the subject; a single batch gets
            // no suffix.
            String subject = String.format("dulelenews_v%s%s[%s]", time,
                    batches.size() > 1 ? "_" + (char) ('A' + i) : "", getBuildInfo());
            // Each task is told its 1-based index and the batch count, and each gets the full row
            // list.
            new SendFeedNewsIssueTask(context, activity, i + 1, batches.size(), rows)
                    .execute("", "", subject, device, batches.get(i), "myreader", repo, "@读乐乐App", GITHUB_OAUTH_TOKEN);
        }
    }

    /**
     * Shares the rows as GitHub issues through one PullFeedNewsIssueTask.
     */
    public static void shareToGithubNew(Context context, Activity activity, List<Map<String, String>> rows) {
        List<String> batches = encodeFeedNews(context, rows);
        if (batches.isEmpty()) return;
        // One task receives every batch; rows.size() also counts rows that were skipped for having
        // no link.
        new PullFeedNewsIssueTask(context, activity, batches, rows.size()).execute();
    }

    /**
     * Each row becomes one line DES(DES_SECRETKEY, Base64(UTF-8 CSV of a Mr_FeedNews row)), the
     * form GithubFeedService reads; the lines are cut into issue bodies.
     */
    private static List<String> encodeFeedNews(Context context, List<Map<String, String>> rows) {
        List<String> batches = new ArrayList<>();
        // Null or empty input shows a toast and returns an empty list, so callers can stop on
        // isEmpty.
        if (rows == null || rows.isEmpty()) {
            Toast.makeText(context, "没有可分享的新鲜事", Toast.LENGTH_SHORT).show();
            return batches;
        }
        DesUtils desUtils = DesUtils.getInstance(DES_SECRETKEY);
        StringBuilder batch = new StringBuilder();
        for (Map<String, String> row : rows) {
            // type 0 feed rows keep the account page in url and the article in href
            String url = StringUtils.isNotBlank(row.get("href")) ? row.get("href") : row.get("url");
            // A row with neither href nor url is left out of the batches.
            if (StringUtils.isBlank(url)) continue;
            Map<String, String> news = new LinkedHashMap<>();
            news.put("title", valueOfString(row.get("title")));
            news.put("url", url);
            news.put("hosturl", StringUtils.isNotBlank(row.get("hosturl")) ? row.get("hosturl") : getHostDomain(url));
            news.put("author", StringUtils.isNotBlank(row.get("author")) ? row.get("author") : valueOfString(row.get("websrc")));
            if (StringUtils.isNotBlank(row.get("weixin_id"))) news.put("weixin_id", row.get("weixin_id"));
            // Both column spellings are accepted, and the output always uses "foldersize".
            String size = StringUtils.isNotBlank(row.get("foldersize")) ? row.get("foldersize") : row.get("folder_size");
            if (StringUtils.isNotBlank(size)) news.put("foldersize", size);
            if (StringUtils.isNotBlank(row.get("updatetime"))) news.put("updatetime", row.get("updatetime"));
            try {
                String base64 = Base64.encodeToString(CsvUtil.mapToCsv(news).getBytes("utf-8"), Base64.NO_WRAP);
                String line = desUtils.encrypt(base64);
                // Two extra characters are counted for the "\r\n" separator. Example: a
                // 59,990-character batch and a 20-character line give 60,012, over 60,000, so the
                // batch is closed first. A single line longer than the limit still forms a batch
                // by itself.
                if (batch.length() > 0 && batch.length() + line.length() + 2 > MAX_ISSUE_BODY) {
                    batches.add(batch.toString());
                    batch.setLength(0);
                }
                if (batch.length() > 0) batch.append("\r\n");
                batch.append(line);
            } catch (Exception e) {
                Log.e(MyReaderHelper.class.getSimpleName(), String.valueOf(e.getMessage()), e);
            }
        }
        if (batch.length() > 0) batches.add(batch.toString());
        return batches;
    }

    /**
     * Shares the page shown in the browser as a news item (title and author from the source).
     */
    public static void shareFeedNewsActivity(final Activity activity, final String url, String source) {
        // A null source parses as an empty page, so the title falls back to the url and the author
        // to PatternUtils.getAuthor.
        Document doc = org.jsoup.Jsoup.parse(source == null ? "" : source, url);
        String title = updateMetaInfo(doc, url);
        final Map<String, String> row = new HashMap<>();
        row.put("title", StringUtils.isBlank(title) ? url : title);
        row.put("url", url);
        row.put("hosturl", getHostDomain(url));
        row.put("author", StringUtils.isNotBlank(doc.attr("html_author")) ? doc.attr("html_author") : PatternUtils.getAuthor(url));
        row.put("updatetime", DateUtils.getCurrentTime());
        // Called from the page's JavaScript thread; the task starts on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Map<String, String>> rows = new ArrayList<>();
                rows.add(row);
                // The activity is passed both as the context for toasts and as the activity the
                // task works with.
                shareToGithubNew(activity, activity, rows);
            }
        });
    }

    /**
     * The string a WebView's evaluateJavascript hands back as a JSON string literal; the value as
     * given when it is none.
     */
    public static String jsValueToString(String value) {
        try {
            // Example: evaluateJavascript gives "\"abc\"", which becomes abc. A result of null or
            // a number is not a String, so the cast throws and the raw text, such as "null" or
            // "42", is returned.
            return (String) new org.json.JSONTokener(value).nextValue();
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        }
    }

    public static void shareSysText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, "分享");
        // A chooser started from a non-activity context needs NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    public static void shareSysFile(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        // The file is shared through a content uri, so the receiving app needs the read grant
        // added below.
        intent.putExtra(Intent.EXTRA_STREAM, getFileUri(activity, file));
        intent.putExtra(Intent.EXTRA_TITLE, file.getName());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "分享文件"));
    }

    private static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, FILE_PROVIDER, file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Shares a link through WeChat.
     *
     * @param scene 0-chat (session), 1-moments (timeline)
     */
    public static void shareToWechat(Context context, int scene, String url, String title) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
        // Without WeChat installed the user gets a toast and nothing is sent.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "没有安装微信，无法分享", Toast.LENGTH_SHORT).show();
            return;
        }
        // The app is registered before the request is sent.
        api.registerApp(WX_APP_ID);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // WeChat refuses a title over 512 bytes
        String text = title == null ? "" : title;
        // 100 characters of three-byte UTF-8 text take 300 bytes, under the 512-byte limit; the
        // description repeats the title.
        msg.title = text.length() > 100 ? text.substring(0, 100) : text;
        msg.description = msg.title;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond time makes each transaction id different.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // Any scene other than 1 is sent to a chat.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        if (!api.sendReq(req)) {
            Toast.makeText(context, "分享到微信失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a saved page (file_location, EXTRA_CSV_DATA, url, title, foldersize) over Bluetooth.
     */
    public static void shareToBluetooth(Context context, Intent data) {
        shareToBluetooth(context, data, false);
    }

    /**
     * @param urlOnly send only the link (url, title, foldersize), not the page folder
     */
    public static void shareToBluetooth(Context context, Intent data, boolean urlOnly) {
        Intent intent = new Intent(context, MyBtChatActivity.class);
        // getExtras is null for an intent with no extras; the share then carries only the flags
        // set below.
        Bundle extras = data.getExtras();
        Map<String, String> row = new LinkedHashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Only String extras are copied; extras of other types are dropped.
                if (value instanceof String) {
                    intent.putExtra(key, (String) value);
                    // "#" and "." keys are screen state, not row columns
                    if (!key.startsWith("#") && !key.startsWith(".") && !"EXTRA_CSV_DATA".equals(key)) {
                        row.put(key, (String) value);
                    }
                }
            }
        }
        // A full share without a CSV row of its own sends the row rebuilt from the string extras;
        // a link-only share never adds one.
        if (!urlOnly && intent.getStringExtra("EXTRA_CSV_DATA") == null) {
            // The intent of ViewOfflineActivity carries the Mr_Offline row itself.
            intent.putExtra("EXTRA_CSV_DATA", CsvUtil.mapToCsv(row));
        }
        // Flags go as the string "true", not as booleans.
        intent.putExtra("EXTRA_SHARED_FROM_BT", String.valueOf(true));
        if (urlOnly) {
            intent.putExtra("EXTRA_SHARED_URL_FROM_BT", String.valueOf(true));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void shareImageToBluetooth(Activity activity, String imagePath) {
        Intent intent = new Intent(activity, MyBtChatActivity.class);
        intent.putExtra("file_location", imagePath);
        intent.putExtra("EXTRA_SHARED_FROM_BT", String.valueOf(true));
        intent.putExtra("EXTRA_SHARED_IMAGE_FROM_BT", String.valueOf(true));
        // Started from an activity, so no NEW_TASK flag is needed.
        activity.startActivity(intent);
    }

    /**
     * Downloads an image of a web page in the background, then saves it as doSaveImage does.
     */
    public static void doSaveWebImage(final Activity activity, final String url) {
        // Shown on the calling thread before the download starts; the work below runs on a new
        // thread.
        Toast.makeText(activity, "正在下载图片...", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = FilenameUtils.getName(Uri.parse(url).getPath());
                if (StringUtils.isBlank(name)) {
                    name = MD5Utils.encrypt(url);
                }
                final File tmpFile = new File(DirectoryHelper.getTempFolder(), name);
                try {
                    Request request = new Request.Builder()
                            .url(url)
                            .addHeader("User-Agent", MOBILE_USER_AGENT)
                            .addHeader("Referer", RefererMapping.getReferer(url))
                            .build();
                    Response response = getHttpClient().newCall(request).execute();
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        // The body is streamed straight to the temp file without being held in
                        // memory.
                        FileUtils.copyInputStreamToFile(response.body().byteStream(), tmpFile);
                    } finally {
                        response.body().close();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Saving runs on the UI thread because doSaveImage shows toasts.
                            // getFileType(url) supplies the extension, so the example above is
                            // saved as "0.png".
                            doSaveImage(activity, tmpFile.getPath(), getFileType(url));
                            // The temp file is removed once it has been copied, or once the copy
                            // has been refused.
                            tmpFile.delete();
                        }
                    });
                } catch (final Exception e) {
                    Log.e(MyReaderHelper.class.getSimpleName(), String.valueOf(e.getMessage()), e);
                    // A partly written temp file is removed before the failure toast.
                    tmpFile.delete();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "保存失败：\n" + url, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
