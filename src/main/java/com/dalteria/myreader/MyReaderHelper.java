package com.dalteria.myreader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.dalteria.myreader.db.Database;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.func.offline.ViewOfflineActivity;
import com.dalteria.myreader.services.FetchPostsService;
import com.dalteria.myreader.services.OfflineService;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileType;
import com.dalteria.myreader.utils.FilenameUtils;
import com.dalteria.myreader.utils.IOUtils;
import com.dalteria.myreader.utils.MD5Util;
import com.dalteria.myreader.utils.NetUtils;
import com.dalteria.myreader.widgets.dialog.AlertSheetDialog;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers shared by activities and services: task queuing, browser and settings launching,
 * clipboard access, favicon and resource caching.
 */
public class MyReaderHelper {
    /**
     * Extra keys shared between the callers here and the services and activities they start.
     */
    public final static String EXTRA_TEXT = "myreader.EXTRA_TEXT";
    public final static String EXTRA_BUNDLE_POSTS = "EXTRA_BUNDLE_POSTS";
    public final static String EXTRA_POST_TITLE = "EXTRA_POST_TITLE";
    public final static String EXTRA_POST_URL = "EXTRA_POST_URL";
    public final static String EXTRA_OVER_RIDE = "EXTRA_OVER_RIDE";
    public final static String EXTRA_TASK_TITLE = "EXTRA_TASK_TITLE";
    public final static String EXTRA_START_SERVICE = "EXTRA_START_SERVICE";
    public final static String EXTRA_SAVE_IMAGES = "EXTRA_SAVE_IMAGES";
    public final static String EXTRA_SAVE_VIDEOS = "EXTRA_SAVE_VIDEOS";

    /**
     * The webzip and offline actions are set on the service intents built below.
     */
    public static final String RECEIVER_WEBZIP = "com.dalteria.myreader.func.webzip.RECEIVER";
    public static final String RECEIVER_CLIPBOARD = "com.dalteria.myreader.ClipBoardReceiver";
    public static final String RECEIVER_OFFLINE = "com.dalteria.myreader.func.offline.RECEIVER";

    /**
     * @param params params(key:MyReaderHelper.EXTRA_TASK_TITLE,MyReaderHelper.EXTRA_START_SERVICE, MyReaderHelper.EXTRA_SAVE_IMAGES, MyReaderHelper.EXTRA_SAVE_VIDEOS)
     */
    public static void startOfflineService(final Context context, final String origurl, final Map<String, Object> params) {
        startOfflineService(context, origurl, params, null);
    }
    /**
     * @param params key:MyReaderHelper.EXTRA_TASK_TITLE,MyReaderHelper.EXTRA_START_SERVICE, MyReaderHelper.EXTRA_SAVE_IMAGES, MyReaderHelper.EXTRA_SAVE_VIDEOS
     */
    public static void startOfflineService(final Context context,
                                           final String origurl, final Map<String, Object> params , final IClickCallback callBack) {
        // Each line of the input becomes its own task. A leading line break yields an empty first
        // element, and an empty input yields one empty url.
        String[] urls = origurl.split("[\\r\\n]+");
        for(final String url: urls) {
            // A missing key reads as the string "null", so override is off unless the value prints
            // as "true". With override on, the lookup and the dialog are skipped and the row is
            // replaced directly.
            final boolean overRide = "true".equals(String.valueOf(params.get(EXTRA_OVER_RIDE)));
            Mr_TaskList offline = overRide ? null : findTaskListByUrl(context, url);
            if(offline == null) {
                startOfflineService0(context, url, params);
                if(callBack != null) callBack.click(null);
            } else {
                // The dialog does not block the loop, so every existing url gets its own dialog.
                // The callback fires once per url: with null when no dialog was shown, and with
                // the clicked view otherwise.
                new AlertSheetDialog(context).builder().setTitle("URL 已经存在，是否覆盖?").
                        setMsg(String.format("URL 已经存在，是否覆盖? [%s]", offline.getState().title))
                        .setPositiveButton("覆盖", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Overwriting drops the saved offline copy first. The task row
                                // itself is replaced by url in startOfflineService0.
                                Mr_Offline offline = findOfflineByUrl(context, url);
                                if(offline != null) {
                                    new Database(context).dbDelete(offline);
                                }
                                startOfflineService0(context, url, params);
                                if(callBack != null) callBack.click(v);
                            }
                        }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(callBack != null) callBack.click(v);
                    }
                }).show();
            }
        }
    }

    private static boolean startOfflineService0(Context context, String url, Map<String,Object> params) {
        // Defaults differ per flag. The service starts and videos are saved only on an explicit
        // "true", while images are saved unless the value is "false".
        boolean start = "true".equals(String.valueOf(params.get(EXTRA_START_SERVICE)));
        boolean saveImages = !"false".equals(String.valueOf(params.get(EXTRA_SAVE_IMAGES)));
        boolean saveVideos = "true".equals(String.valueOf(params.get(EXTRA_SAVE_VIDEOS)));
        String taskTitle = url;
        if(params.get(EXTRA_TASK_TITLE) != null) {
            taskTitle = String.valueOf(params.get(EXTRA_TASK_TITLE));
        }
        String downloadUrl = formatUrl(url);

        Mr_TaskList taskList = new Mr_TaskList();
        taskList.setTitle(taskTitle);
        taskList.setUrl(downloadUrl);
        taskList.setUpdateTime(DateUtils.getCurrentTime());
        // INITED marks a queued task that has not been handed to the service.
        taskList.setState(start ? EnumState.DOING : EnumState.INITED);

        Map<String, String> whereMap = new HashMap<>();
        whereMap.put("url", downloadUrl);
        // The where clause makes the url the key for replacement.
        new Database(context).dbReplace(taskList, whereMap);

        if(start) {
            Intent serverIntent = new Intent(RECEIVER_OFFLINE, null, context, OfflineService.class);
            serverIntent.putExtra(EXTRA_TEXT, downloadUrl);
            // These option keys are literal strings, not the EXTRA_ constants above.
            serverIntent.putExtra("OPTIONS_SAVEIMAGES", saveImages);
            serverIntent.putExtra("OPTIONS_SAVEVIDEOS", saveVideos);
            context.startService(serverIntent);
        }
        return true;
    }

    public static void startGetPostsService(Context context, Map<String, String> itemValueMap) {
        Intent serverIntent = new Intent(RECEIVER_WEBZIP, null, context, FetchPostsService.class);
        Intent intent = putExtra(serverIntent, itemValueMap);
        context.startService(intent);
    }

    public static boolean startViewOfflineActivity(Context context, Map<String, String> itemValueMap) {
        // Without a file_location value, nothing is started and false is returned.
        if(itemValueMap != null && itemValueMap.get("file_location") != null) {
            Intent intent = new Intent(context, ViewOfflineActivity.class);
            putExtra(intent, itemValueMap);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    //查找离线记录
    private static Mr_Offline findOfflineByUrl(Context context,final String url) {
        List<Map<String, String>> res = new Database(context).dbQuery(Mr_Offline.TABLE_NAME, new StringBuffer("url=?"), new String[]{url});
        return (res == null || res.size() == 0) ? null : new Mr_Offline(res.get(0));
    }

    //查找任务记录
    private static Mr_TaskList findTaskListByUrl(Context context,final String url) {
        List<Map<String, String>> res = new Database(context).dbQuery(Mr_TaskList.TABLE_NAME, new StringBuffer("url=?"), new String[]{url});
        return (res == null || res.size() == 0) ? null : new Mr_TaskList(res.get(0));
    }

    //页面去掉actionBar后，根据滑动位移，重新调整子view的topMargin
    public static void addOnOffsetChangedListener(AppBarLayout appBarLayout, final TabLayout tabLayout,
                                                  final View contentView, final int actionBarSize) {
        //CoordinatorLayout适配AppBarLayout
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Only CoordinatorLayout params are adjusted; content in other layouts is left
                // alone.
                if(contentView != null && contentView.getLayoutParams() != null
                        && (contentView.getLayoutParams() instanceof CoordinatorLayout.LayoutParams)) {
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) contentView.getLayoutParams();
                    // An offset of 0 means the app bar is fully expanded. With the tab strip
                    // collapsed to height 0, the content is pushed below the bar by a top margin;
                    // otherwise the margin goes to the bottom. Any scroll offset clears both
                    // margins for full screen.
                    if(verticalOffset == 0) {
                        if(tabLayout.getLayoutParams().height == 0) {
                            layoutParams.topMargin = actionBarSize;
                        } else {
                            layoutParams.bottomMargin = actionBarSize;
                        }
                    } else {
                        layoutParams.topMargin = 0;//full screen
                        layoutParams.bottomMargin = 0;
                    }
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
            // The jpeg case needs the "?" before wx_fmt, while gif and png match the bare suffix.
            if (url.endsWith("?wx_fmt=jpeg")) {
                return "jpg";
            } else if (url.endsWith("wx_fmt=gif")) {
                return "gif";
            } else if (url.endsWith("wx_fmt=png")) {
                return "png";
            }
            if (fileName.contains("?")) {
                url = fileName.substring(0, fileName.lastIndexOf("?"));
            }
        }
        // The comparison is on the lowercased name. Anything not in this list is resolved by
        // FileType.getFileType.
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
        intent.putExtra("function_name", "首选项");
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as a service or
        // the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void openBrowserActivity(Context activity, String url) {
        openBrowserActivity(activity, url,"");
    }

    public static void openBrowserActivity(Context activity,String url,String title) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra("url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static ArrayAdapter<CharSequence> buildArrayAdapter(Context context,String[] strs) {
        // Returns null if building the adapter throws, so callers must check.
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
        final File srcFile = new File(imagePath);
        ContentResolver resolver = context.getContentResolver();
        try {
            String srcFileName = srcFile.getName();
            InputStream input = resolver.openInputStream(Uri.fromFile(srcFile));
            String baseDir = Environment.getExternalStorageDirectory().toString();
            // The MediaStore entry points at Favorite/offline under external storage with the
            // source file name. An extension is added only when the name has none and fileType is
            // non-blank: "abc" with "jpg" becomes "abc.jpg".
            String directory = baseDir + "/Favorite/offline/" + srcFile.getName();
            if(StringUtils.isBlank(FilenameUtils.getExtension(srcFileName))) {
                if(StringUtils.isNotBlank(fileType)) {
                    directory += ("." + fileType);
                    srcFileName += ("." + fileType);
                }
            }
            ContentValues values = new ContentValues(4);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
            values.put(MediaStore.Images.ImageColumns.TITLE, srcFileName);
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, srcFileName);
            values.put(MediaStore.Images.ImageColumns.DATA, directory);
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // The bytes are written through the new MediaStore uri, not copied directly to that
            // path.
            OutputStream output = resolver.openOutputStream(uri);
            IOUtils.copy(input, output);
            Toast.makeText(context, "保存成功：" + directory, Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            Toast.makeText(context, "保存失败,文件不存在：\n" + imagePath, Toast.LENGTH_SHORT).show();
        }catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "保存已存在：\n" + imagePath, Toast.LENGTH_SHORT).show();
        }
    }

    //复制文件到SD下
    public static void doSaveImage(final Context context, final String imagePath) {
        doSaveImage(context, imagePath, "");
    }

    public static boolean copyToClipboard(Context content, final String text) {
        // Null or empty text leaves the clipboard untouched and returns false.
        if(text == null || text.length() == 0) return false;

        ClipboardManager clipboard = (ClipboardManager) content.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text/plain", text);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    public static String getClipboardText(Context content) {
        ClipboardManager clipboard = (ClipboardManager) content.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first clip item is read. A missing clip, or an item with no text, gives "".
        if(clipboard == null || clipboard.getPrimaryClip() == null) return "";
        int clipCount = clipboard.getPrimaryClip().getItemCount();
        if(clipCount == 0) {
            return "";
        } else {
            CharSequence cs = clipboard.getPrimaryClip().getItemAt(0).getText();
            return cs == null ? "" : cs.toString();
        }
    }

    public static File getIconFile(Context context, String urlString) {
        return getIconFile(context, urlString, true);
    }

    public static File getIconFile(Context context,String urlString,boolean fromWeb) {
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            String real = formatUrl(urlString);
            URL url = new URL(formatUrl(urlString));
            String domain = MyReaderHelper.getHostDomain(real);
            // The file name is the domain followed by ".favicon.ico", for example
            // "example.com.favicon.ico".
            File iconFile = new File(DirectoryHelper.getIconFolder(), (domain + ".favicon.ico"
                            .replaceAll("[:]", "").replaceAll("[/]", ".")));

            // A zero-length file means no icon is stored yet, since the empty file is created
            // before any download. Only a non-empty icon younger than one year is reused. The
            // window is 365*24*3600*1000 = 31,536,000,000 ms, which is past the int limit of
            // 2,147,483,647. The trailing long literal makes the last multiply run in long.
            if(!iconFile.exists())iconFile.createNewFile();
            //1年有效期
            if(iconFile.length() > 0 && (System.currentTimeMillis() - iconFile.lastModified()) < 365 * 24 * 3600 * 1000l) {
                return iconFile;
            } else if(fromWeb && NetUtils.isWifi(context)) {
                URL iconurl = new URL(url.getProtocol() + "://" + domain + "/" + "favicon.ico");
                URLConnection uc = iconurl.openConnection();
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
            // Any failure, including a timeout, is logged and null is returned.
            Log.e(MyReaderHelper.class.getSimpleName(), e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(fos);
        }
        return null;
    }

    //获取主页域名
    public static String getHostDomain(String url) {
        String pattern = "(?<=http://|\\.)[^.]*?\\.(com|cn|net|org|biz|info|cc|tv|me)";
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
            connection.connect();
            connection.setReadTimeout(2000);
            connection.setConnectTimeout(1000);
            is = connection.getInputStream();
            br = new BufferedReader(new InputStreamReader(is, "utf-8"));// utf-8编码
            // The title must open and close on one line. The first match is returned with its tags
            // stripped. The body is always decoded as UTF-8.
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
        // When no title is found or the request fails, the input is returned as given, not
        // formatted.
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
        // The pattern is non-greedy, so each tag is removed on its own: "<title>Hi</title>" gives
        // "Hi".
        return mat.replaceAll("<.*?>", "");
    }

    public static String getIconBase64(Context context, String urlString) {
        FileInputStream fis = null;
        try {
            File file = getIconFile(context, urlString);
            if(file != null && file.exists()) {
                fis = new FileInputStream(file);
                // Base64.DEFAULT wraps lines and ends with a newline. "" comes back when no icon
                // file exists or reading fails.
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
        Iterator<Map.Entry<String, String>> iter = itemValueMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> item = iter.next();
            // Every value goes in as a String extra. The same intent is changed and returned.
            intent.putExtra(item.getKey(), item.getValue());
        }
        return intent;
    }

    public static String getCached(String url, String type, long length, Date lastModified) throws IOException {
        file:
        {
            String hostDomain = getHostDomain(url);
            // Cache entries live in one folder per host domain, such as "example.com.cache". Each
            // is named by the MD5 of the url plus the type, so getCached and addToCache must build
            // names the same way.
            File parentFile = new File(DirectoryHelper.getCacheFolder(), hostDomain + ".cache");
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            String contentType = FileType.getContentType(type);

            if (contentType == null) {
                contentType = MyReaderHelper.getFileType(url);
            }
            String urlmd5 = MD5Util.encrypt(url) + "." + contentType;

            File cacheFile = new File(parentFile, urlmd5);
            // A hit needs the file to exist and either match the expected length or carry the same
            // modification time that addToCache stamped from the server.
            if (cacheFile.exists() && cacheFile.length() == length) {
                return cacheFile.getCanonicalPath();
            } else if(cacheFile.exists() && lastModified != null && cacheFile.lastModified() == lastModified.getTime()) {
                return cacheFile.getCanonicalPath();
            }
            // Leaving the block falls through to null, meaning not cached. The folder has still
            // been created.
            break file;
        }
        return null;
    }

    public static boolean addToCache(String url, String type, File cacheFile, Date lastModified) throws IOException {
        String hostDomain = getHostDomain(url);
        File parentFile = new File(DirectoryHelper.getCacheFolder(), hostDomain + ".cache");
        if (parentFile.exists()) {
            parentFile.mkdirs();
        }

        String contentType = FileType.getContentType(type);
        if (contentType == null) {
            contentType = MyReaderHelper.getFileType(url);
        }
        // Only scripts, stylesheets and fonts are cached. Any other type returns false without
        // copying.
        if ("js".equalsIgnoreCase(contentType)
                || "css".equalsIgnoreCase(contentType)
                || "ttf".equalsIgnoreCase(contentType)
                || "woff".equalsIgnoreCase(contentType)) {
            String urlmd5 = MD5Util.encrypt(url) + "." + contentType;
            File destFile = new File(parentFile, urlmd5);
            FileUtils.copyFile(cacheFile, destFile);
            if (lastModified != null) {
                // Stamping the server's time on the copy lets the lastModified check in getCached
                // match later.
                destFile.setLastModified(lastModified.getTime());
            }
            return destFile.exists();
        }
        return false;
    }

    public static Map<String, String> putAllMap(Properties properties, Map<String, String> itemValueMap) {
        Iterator<Map.Entry<Object, Object>> iter = properties.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<?, ?> entry = iter.next();
            // Entries overwrite existing keys in the given map, which is changed in place and
            // returned.
            itemValueMap.put(valueOfString(entry.getKey()), valueOfString(entry.getValue()));
        }
        return itemValueMap;
    }

    private static String valueOfString(Object object) {
        return object == null ? "" : String.valueOf(object);
    }

    public static String getHtml(String url) throws Exception{
        OkHttpClient client = new OkHttpClient();
        // Every request carries this fixed mobile browser User-Agent.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; HUAWEI P7-L09 Build/HuaweiP7-L09) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0 Mobile MQQBrowser/6.2 TBS/036557 Safari/537.36 MicroMessenger/6.3.22.821 NetType/ctlte Language/zh_CN")
                .tag("TAG")
                .build();
        // execute() blocks, so this must not run on the main thread. A non-success status still
        // returns its body rather than throwing.
        Response response = client.newCall(request).execute();
        return response.body().string();
    }
}
