/*
 * Runs offline page saving as a started service. Requests arrive as start intents carrying CSV
 * text, a Base64 temp file or plain extras, and become string maps that are queued as PageSaveTask
 * runs on a one-thread executor. Each task waits for a network and may open
 * HooliganHtmlSaverActivity, then waits on the static urlSourceMap until the page source comes
 * back by broadcast, start intent or temp file. It then calls the single shared PageSaver, polls
 * DownloadManager, renames the output folder and writes database rows and metadata. Cancel and
 * break intents act on that same PageSaver; stopService stops the service only when no task is
 * waiting.
 */
package com.dalteria.myreader.services;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.R;
import com.dalteria.myreader.api.EventCallback;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.app.LogHandler;
import com.dalteria.myreader.app.MyReaderAppcation;
import com.dalteria.myreader.app.update.BackupHelper;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.NotificationTools;
import com.dalteria.myreader.core.offline.PageSaver;
import com.dalteria.myreader.db.Database;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.ext.HooliganHtmlSaverActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.WifiUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Binding yields no binder, so the service is driven through start intents and the receiver it
 * registers.
 */
public class OfflineService extends Service {

    private final String TAG = "OfflineService";

    //存放页面的source
    private static Map<String, String> urlSourceMap = new ConcurrentHashMap<>();
    //广播接收器
    private OfflineServiceReceiver offlineServiceReceiver;
    //离线状态回调
    private PageSaveEventCallback eventCallback;
    //下载核心
    private PageSaver pageSaver;
    //离线任务线程池
    private ThreadPoolExecutor executor;
    //记录保存状态的通知类
    private NotificationTools notificationTools;
    //配置
    private SharedPreferences sharedPreferences;

    /**
     * Returning null makes any bind attempt receive no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One core thread, one max thread and an unbounded deque make tasks run one at a time in
     * submission order, which the shared pageSaver, its options and its reset state rely on.
     */
    @Override
    public void onCreate() {
        //设置和线程有关的信息，包括核心线程数，最大线程数，超出最大线程数后的线程的存活时间，以及采取的阻塞队列。
        executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        eventCallback = new PageSaveEventCallback();
        // Wiring the callback here routes every progress, title and error event of every task into
        // this service's notifications and broadcasts.
        pageSaver = new PageSaver(getApplicationContext(), eventCallback);
        notificationTools = new NotificationTools(this);
        // Registered once per service instance; onDestroy is the matching unregister.
        onRegisterReceiver();
    }

    //注册监听HooliganHtmlSaverActivity等发出的广播
    protected void onRegisterReceiver() {
        offlineServiceReceiver = new OfflineServiceReceiver();

        // Carries the page source sent back by the saver activity under a token, which a waiting
        // PageSaveTask picks up.
        IntentFilter itf = new IntentFilter(INTENTFILTER_HTML_SAVER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
            // reaching this receiver.
            registerReceiver(offlineServiceReceiver, itf, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(offlineServiceReceiver, itf);
        }

        // The same receiver also gets this action, but onReceive acts only on the html-saver
        // action, so these broadcasts change nothing there.
        itf = new IntentFilter(INTENTFILTER_FEED_NEWS);
        registerReceiver(offlineServiceReceiver, itf);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any throwable goes to CrashHandler. START_NOT_STICKY stops the system from recreating
        // the service after it is killed.
        try {
            return onStartCommand0(intent, flags, startId);
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
            return START_NOT_STICKY;
        }
    }

    /**
     * Chooses a branch from string extras equal to "true", checked in order: cancel, break,
     * HTMLSAVER_FINISHED, and otherwise a new save request. The intent must not be null. Every
     * path returns START_NOT_STICKY.
     */
    public int onStartCommand0(Intent intent, int flags, int startId) {
        if ("true".equals(intent.getStringExtra("USER_CANCELLED")) || "true".equals(intent.getStringExtra("USER_CANCELLED_ALL"))) {  // 用户取消离线
            if ("true".equals(intent.getStringExtra("USER_CANCELLED_ALL"))) {
                // Cancel-all drops every waiting task before shutdown, so stopService then sees an
                // empty queue and stops the service.
                executor.getQueue().clear();
                executor.shutdown();
                stopService();
            }
            // A single cancel shuts down only when nothing else is waiting. Otherwise the queued
            // tasks go on once the current one aborts.
            if ("true".equals(intent.getStringExtra("USER_CANCELLED")) && executor.getQueue().isEmpty()) {
                executor.shutdown();
                stopService();
            }
            Log.w(TAG, "已取消");
            // cancel runs on a new thread rather than on the main thread that delivers
            // onStartCommand.
            new OfflineThread(new Runnable() {
                @Override
                public void run() {
                    pageSaver.cancel();
                }
            }).start();
        }
        // 用户中断当前任务
        else if ("true".equals(intent.getStringExtra("USER_BREAKED"))) {
            // Break affects only the running task; the source wait and download polling in
            // PageSaveTask check isBreaked.
            new OfflineThread(new Runnable() {
                @Override
                public void run() {
                    pageSaver.taskBreak();
                }
            }).start();
        } else if ("true".equals(intent.getStringExtra("HTMLSAVER_FINISHED"))) {
            try {
                // The token must equal the one the waiting task put on the activity intent, or the
                // waiter never finds the source.
                String token = intent.getStringExtra("EXTRA_SERVICE_TOKEN");
                String source = intent.getStringExtra("HTMLSAVER_FILE");
                String base64OfSource = FileUtils.readFileToString(new File(source), "utf-8");
                // The file holds the page source as Base64 text. It is decoded with the platform
                // default charset.
                String sourceCharset = new String(android.util.Base64.decode(base64OfSource, android.util.Base64.NO_WRAP));
                // The put comes before notifyAll, so a woken waiter's remove(token) finds the
                // source.
                urlSourceMap.put(token, sourceCharset);
                // notifyAll needs the map's monitor; calling it outside the synchronized block
                // would throw IllegalMonitorStateException.
                synchronized (urlSourceMap) {
                    urlSourceMap.notifyAll();
                }
            } catch (Exception e) {
                CrashHandler.getInstance().handleException(e);
            }
        } else {
            // Map, csv信息
            String bundleStr = intent.getStringExtra("myreader.EXTRA_OFFLINE_DATA");
            // A large payload comes as a temp file of Base64-encoded CSV that replaces the inline
            // extra. The file is deleted after reading. Read or decode failures are only printed,
            // which leaves bundleStr as the inline extra.
            String tmpFile = intent.getStringExtra("myreader.EXTRA_OFFLINE_TMPFILE");
            if (tmpFile != null && tmpFile.length() > 0) {
                try {
                    File file = new File(tmpFile);
                    String base64OfSource = FileUtils.readFileToString(file, "utf-8");
                    bundleStr = new String(android.util.Base64.decode(base64OfSource, android.util.Base64.NO_WRAP));
                    try {
                        file.delete();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            //保存信息
            if (bundleStr != null && bundleStr.length() > 0) {
                //prepare map
                Map<String, String> dataMap = CsvUtil.csvToMap(bundleStr);
                // The page URL is under EXTRA_TEXT. A null URL and a malformed URL get different
                // failure notifications, and neither is queued.
                String url = dataMap.get("EXTRA_TEXT");

                //prepare task
                if (url != null && PatternUtils.matchesUrl(url)) {
                    // submit only queues the task. It runs after every earlier task has finished.
                    executor.submit(new PageSaveTask(dataMap));
                } else {
                    if (url == null) {
                        notificationTools.notifyFailure("URL为空", null);
                    } else {
                        notificationTools.notifyFailure("URL非法:" + url, null);
                    }
                }

                //Option
                boolean isSaveImages = "true".equals(dataMap.get("EXTRA_SAVE_IMAGES"));
                // These options go to the shared pageSaver at once, while the task may run much
                // later. A key that is absent from the CSV counts as false here.
                pageSaver.getOptions().saveImages(isSaveImages);

                boolean isSaveVideos = "true".equals(dataMap.get("EXTRA_SAVE_VIDEOS"));
                // Video and download-manager flags are stored per URL, so a later request for
                // another URL does not overwrite them before this task runs.
                pageSaver.getOptions().saveVideos(url, isSaveVideos);

                boolean isSaveFrames = "true".equals(dataMap.get("EXTRA_SAVE_FRAMES"));
                pageSaver.getOptions().saveFrames(isSaveFrames);

                boolean isUseDownloadManager = "true".equals(dataMap.get("EXTRA_DOWNLOADMANAGER"));
                pageSaver.getOptions().useDownloadManager(url, isUseDownloadManager);
            }
            //直接保存
            else {
                // Reached when neither the inline extra nor the temp file gave CSV text. The map
                // is then filled from every intent extra.
                Map<String, String> dataMap = CsvUtil.csvToMap(bundleStr);
                // getExtras must not be null here. Each value is read with getStringExtra, so any
                // extra that is not a String becomes a null map value.
                Bundle extra = intent.getExtras();
                for (String column : extra.keySet()) {
                    dataMap.put(column, intent.getStringExtra(column));
                }
                //prepare task
                String url = intent.getStringExtra("EXTRA_TEXT");
                if (url != null && PatternUtils.matchesUrl(url)) {
                    executor.submit(new PageSaveTask(dataMap));
                } else {
                    if (url == null) {
                        notificationTools.notifyFailure("URL为空", null);
                    } else {
                        notificationTools.notifyFailure("URL非法:" + url, null);
                    }
                }
                //Option
                boolean isSaveImages = intent.getBooleanExtra("EXTRA_SAVE_IMAGES", true);
                pageSaver.getOptions().saveImages(isSaveImages);

                boolean isSaveVideos = intent.getBooleanExtra("EXTRA_SAVE_VIDEOS", false);
                pageSaver.getOptions().saveVideos(url, isSaveVideos);

                boolean isSaveFrames = intent.getBooleanExtra("EXTRA_SAVE_FRAMES", true);
                pageSaver.getOptions().saveFrames(isSaveFrames);

                boolean isUseDownloadManager = intent.getBooleanExtra("EXTRA_DOWNLOADMANAGER", false);
                pageSaver.getOptions().useDownloadManager(url, isUseDownloadManager);
            }

            // The save-request branch returns here; cancel, break and HTMLSAVER_FINISHED fall
            // through to the final return.
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * The queue holds only waiting tasks, not the running one. Called at the end of the last task,
     * it sees an empty queue and stops the service.
     */
    private void stopService() {
        if (executor.getQueue().isEmpty()) {
            stopSelf();
        }
    }


    /**
     * 1.如果offline离线文件是因为及时的网络情况出现了异常,不应该存入到数据库中
     * 2.目前只有百度新闻,出现网络异常的问题
     */
    public boolean checkOffline(Mr_Offline offline) {
        //如果网络不稳定,导致离线的文章直接就是错误的,不应该入库,或者删除
        try {
            // Only pages from the one host domain named below are checked. Every other URL, and
            // any read failure (caught as IOException), returns true.
            String hostDomain = MyReaderHelper.getHostDomain(offline.getUrl());
            boolean isBaidu = "baidu.com".equals(hostDomain);
            if (isBaidu) {
                // Reads the whole saved page. Either of the two error-page phrases makes the
                // result false, and the caller then writes no records.
                String htmlStr = FileUtils.readFileToString(new File(offline.getLocation()));
                if (htmlStr.contains("您访问的页面有异常")
                        //百度新闻出现网络异常问题
                        || htmlStr.contains("文章暂时找不到了")) {
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * A plain Thread subclass used for the one-shot cancel and break runners.
     */
    private static class OfflineThread extends Thread {

        public OfflineThread(Runnable target) {
            super(target);
        }
    }

    /**
     * shutdown still lets the running task and any already-queued tasks finish; it only refuses
     * new submissions.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed");
        if (notificationTools != null) {
            notificationTools.dispose();
        }
        // Guarded because onCreate may not have reached registration.
        if (offlineServiceReceiver != null)
            unregisterReceiver(offlineServiceReceiver);
        if (executor != null) {
            executor.shutdown();
        }
    }

    //onFatalError
    //onProgressChanged
    //onProgressMessage
    //onError
    private class PageSaveEventCallback implements EventCallback {
        /**
         * Only the action of this intent is used. Each event builds a fresh intent from it,
         * limited to this app's package.
         */
        private Intent receiverIntent = new Intent("com.dalteria.myreader.func.offline.RECEIVER");

        @Override
        public void onFatalError(Throwable exception, String title) {
            Log.e("PageSaverService", exception.getMessage(), exception);
            // stopService acts only when no task is waiting, so a fatal error in one task does not
            // drop the ones queued behind it.
            stopService();
            notificationTools.notifyFailure(exception.getMessage(), title);
        }

        @Override
        public void onProgressChanged(int progress, int max, boolean indeterminate) {
            try {
                // The waiting-task count goes to the notification so it can show how many saves
                // remain.
                notificationTools.updateProgress(progress, max, indeterminate, executor.getQueue().size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProgressMessage(String message) {
            try {
                notificationTools.updateText(null, message, executor.getQueue().size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageTitleAvailable(String title) {
            try {
                notificationTools.updateText(title, null, executor.getQueue().size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLogMessage(String message) {
            // Log messages go only to logcat; they do not reach the notification.
            Log.d("PageSaverService", message);
        }

        @Override
        public void onError(Throwable throwable) {
            // A throwable is logged at debug level. Only the string overload below logs at error
            // level.
            Log.d("PageSaverService", throwable.getMessage(), throwable);
        }

        @Override
        public void onError(String message) {
            Log.e(TAG, message);
        }

        @Override
        public void addLinkToList(String url, Map<String, String> elementAttr) {
            try {
                // Writes into the caller's map. The "method" key tells a receiver of the CSV which
                // event produced it.
                elementAttr.put("url", url);
                elementAttr.put("method", "addLinkToList");
                String csv = CsvUtil.mapToCsv(elementAttr);
                // a new Intent per event, so no extra of an earlier event travels along
                sendBroadcast(new Intent(receiverIntent.getAction()).setPackage(getPackageName()).putExtra("addLinkToList", csv));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDownloadUrl(String url, Map<String, String> elementAttr) {
            // Same broadcast pattern as addLinkToList, with the CSV under the "onDownloadUrl"
            // extra.
            try {
                elementAttr.put("url", url);
                elementAttr.put("method", "onDownloadUrl");
                String csv = CsvUtil.mapToCsv(elementAttr);
                // a new Intent per event, so no extra of an earlier event travels along
                sendBroadcast(new Intent(receiverIntent.getAction()).setPackage(getPackageName()).putExtra("onDownloadUrl", csv));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //处理离线任务
    private class PageSaveTask implements Runnable {
        /**
         * Replaced by the suffixed form after a video save, and toString then returns that form.
         */
        private String pageUrl;
        private String pageTitle;
        private String destDir;
        /**
         * The source passed in, or the one received from HooliganHtmlSaverActivity while run
         * waits.
         */
        private String pageSource;
        private String pageAuthor;
        /**
         * Opened when the task is built, on the thread that submits it, not on the executor
         * thread.
         */
        Database dataBase = new Database(OfflineService.this);
        private boolean saveWebArchive;
        /**
         * Stays null when the four-argument constructor is used directly.
         */
        Map<String, String> bundleMap = null;

        /**
         * destDir is the temp folder plus a unique name, fixed when the request is queued, not
         * when it runs.
         */
        public PageSaveTask(String url, String title, String source, String author) {
            this.pageUrl = url;
            this.pageTitle = title;
            this.pageSource = source;
            this.pageAuthor = author;

            this.destDir = DirectoryHelper.getOfflineDestTmpFolder(sharedPreferences);
            this.destDir += DirectoryHelper.createUniqueFileName();

        }

        //参数1：csv
        public PageSaveTask(Map<String, String> bundleMap) {
            //url,title,source,author
            this(bundleMap.get("EXTRA_TEXT"), bundleMap.get("EXTRA_TASK_TITLE"), bundleMap.get("EXTRA_HTML_SOURCE"), bundleMap.get("EXTRA_TASK_AUTHOR"));

            // Kept so run can rebuild the request for the hooligan check and reapply this task's
            // own image and frame flags.
            this.bundleMap = bundleMap;
        }

        @Override
        public void run() {
            try {
                // The loop has no time limit and checks only network availability, polling once a
                // second.
                while (!WifiUtils.isNetWorkAvailable(getApplicationContext())) {
                    notificationTools.updateText(null, "网络不可用，等待网络中...", executor.getQueue().size());
                    Thread.sleep(1000);
                }

                //更改缓存大小
                MyReaderAppcation.changeArrayMapCacheSize();

                //离线任务，重置状态
                pageSaver.resetState();
                // The waiting-task count is taken after this task has left the queue.
                notificationTools.notifySaveStarted(executor.getQueue().size());
                String[] userAgentArray = getResources().getStringArray(R.array.entries_list_preference);
                // With no saved preference, the second entry of the user-agent array is used.
                String userAgent = sharedPreferences.getString("user_agent", userAgentArray[1]);
                //用户代理
                pageSaver.getOptions().setUserAgent(userAgent);
                //调整任务状态 to 暂停
                Mr_TaskList updateState = new Mr_TaskList();
                // Marks the task-list row whose url column matches pageUrl as PAUSE before
                // fetching. The same condition map is used again for dbReplace.
                updateState.setState(EnumState.PAUSE);
                Map<String, String> condition = new HashMap<>();
                condition.put("url", pageUrl);
                dataBase.dbUpdate(updateState, condition);

                //需要时由HooliganHtmlSaverActivity加载页面,并等待html source
                Map<String, Object> extraMap = new HashMap<>();
                // Copies the request and overrides EXTRA_HTML_SOURCE with the current source, so
                // isHooliganOffline sees both.
                if (bundleMap != null && bundleMap.size() > 0) {
                    extraMap.putAll(bundleMap);
                }
                extraMap.put("EXTRA_HTML_SOURCE", pageSource);
                boolean isHooliganOffline = MyReaderHelper.isHooliganOffline(OfflineService.this, pageUrl, extraMap);
                if (isHooliganOffline) {
                    // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK.
                    Intent it = new Intent(OfflineService.this,HooliganHtmlSaverActivity.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.putExtra("url", pageUrl);
                    it.putExtra("title", "读乐乐");
                    it.putExtra("EXTRA_SERVICE_TIMEOUT",20*1000);
                    // The current millisecond time is the token that matches a reply in
                    // urlSourceMap or the HtmlSaver temp file.
                    String token = String.valueOf(System.currentTimeMillis());
                    it.putExtra("EXTRA_SERVICE_TOKEN", token);
                    it.putExtra("EXTRA_START_SERVICE", OfflineService.class.getName());
                    startActivity(it);

                    long st = System.currentTimeMillis();
                    long runTime = System.currentTimeMillis();
                    // The lock is held from the first remove until wait releases it, so a
                    // notifyAll sent in between blocks until this thread waits and is not lost.
                    synchronized (urlSourceMap) {
                        //如果urlSourceMap中已有token ---> source 的映射
                        pageSource = urlSourceMap.remove(token);
                        final int offlineTimeout = PreferencesUtils.getInt(getApplicationContext(), OFFLINE_TIMEOUT, 20);
                        // A greenlisted URL waits 60 s. Otherwise the OFFLINE_TIMEOUT preference
                        // in seconds is used, 20 if unset, for example 20 → 20000 ms.
                        int maxTime = DirectoryHelper.inGreenlist(pageUrl, 0) ? 60 * 1000 : offlineTimeout * 1000;
                        // Ends when a non-empty source arrives, the time limit passes or the task
                        // is broken. On timeout pageSource may still be empty, and fetchPage gets
                        // it as it is.
                        while (StringUtils.isEmpty(pageSource) && (runTime - st < maxTime)
                                && !pageSaver.isBreaked()) {
                            // Integer division shows whole seconds; 1499 ms elapsed shows as 1.
                            String msg = String.format("加载网页中[%s秒]:%s", (runTime - st) / 1000, pageUrl);
                            notificationTools.updateText(null, msg, executor.getQueue().size());
                            // Waits at most 500 ms and releases the monitor meanwhile. A notify, a
                            // timeout and a spurious wake-up all lead to the same re-check.
                            urlSourceMap.wait(500);
                            pageSource = urlSourceMap.remove(token);
                            runTime = System.currentTimeMillis();

                            //pageSource 从@HooliganHtmlSaverActivity处获得
                            File hooliganHtmlSaverActivityFile = new File(DirectoryHelper.getTempFolder(), "HtmlSaver" + token);
                            // A second channel: a non-empty file named HtmlSaver plus the token
                            // replaces any map value and is deleted after reading.
                            if (hooliganHtmlSaverActivityFile.exists() && hooliganHtmlSaverActivityFile.length() > 0) {
                                pageSource = FileUtils.readFileToString(hooliganHtmlSaverActivityFile, "utf8");
                                hooliganHtmlSaverActivityFile.delete();
                            }
                        }
                    }
                }

                //本任务自己的图片、框架选项(全局选项可能已被之后排队的请求改写);缺省为保存
                pageSaver.getOptions().saveImages(!"false".equals(bundleMap.get("EXTRA_SAVE_IMAGES")));
                // Any value but "false" turns the option on: "true" or a missing key → save,
                // "false" → skip.
                pageSaver.getOptions().saveFrames(!"false".equals(bundleMap.get("EXTRA_SAVE_FRAMES")));

                //-->总入口
                boolean isSuccessfully = pageSaver.fetchPage(pageUrl, pageTitle, pageSource, destDir, "index.html");
                // True only when this URL was registered for DownloadManager. The files that
                // fetchPage handed off are polled until done, timed out, cancelled or broken.
                if (pageSaver.getOptions().useDownloadManager(pageUrl)) {
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Map<String, Long> urlToDownloadMap = pageSaver.getUrlToDownloadMap();
                    // Copy-on-write lets the for loop remove finished URLs while it is iterating,
                    // because each iteration reads a snapshot.
                    List<String> waitUrls = new CopyOnWriteArrayList<String>(urlToDownloadMap.keySet());
                    long st = System.currentTimeMillis();
                    // Greenlisted URLs may wait up to 300 s for downloads, others 59 s.
                    int maxDur = DirectoryHelper.inGreenlist(pageUrl, 0) ? 300 * 1000 : 59 * 1000;
                    while (!waitUrls.isEmpty()
                            && (System.currentTimeMillis() - st < maxDur)
                            && !pageSaver.isCancelled() && !pageSaver.isBreaked()) {
                        for (String u : waitUrls) {
                            Long downloadId = urlToDownloadMap.get(u);
                            DownloadManager.Query query = new DownloadManager.Query();
                            //按下载编号筛选
                            query.setFilterById(downloadId);
                            Cursor cursor = dm.query(query);

                            try {
                                // break leaves only the for loop. The while condition then ends
                                // polling as well, and finally still closes the cursor.
                                if (pageSaver.isCancelled() || pageSaver.isBreaked()) break;
                                if (cursor.moveToFirst()) {
                                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                    // A running download sleeps 250 ms and a pending one 100 ms.
                                    // Other statuses such as failed or paused fall through and are
                                    // retried until the time limit.
                                    if (status == DownloadManager.STATUS_RUNNING) {
                                        notificationTools.updateText(null, "下载中:" + u, executor.getQueue().size());
                                        Thread.sleep(250);
                                    } else {
                                        status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                        if (status == DownloadManager.STATUS_PENDING) {
                                            notificationTools.updateText(null, "排队中:" + u, executor.getQueue().size());
                                            Thread.sleep(100);
                                        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                            // A finished URL leaves the list. Its file is expected
                                            // at destDir under the name PageSaver.getFileName
                                            // gives it.
                                            waitUrls.remove(u);
                                            String filename = PageSaver.getFileName(u);
                                            if (destDir != null && new File(destDir).exists()) {
                                                File f = new File(destDir, filename);
                                                String msg = String.format("已下载[%s]:%s", FileUtils.getFileSize(f.length()), u);
                                                notificationTools.updateText(null, msg, executor.getQueue().size());

                                                MyReaderHelper.updateUrlCache(u, "", f, null);
                                                Thread.sleep(250);

                                                String s = String.format("当前活动下载任务数:%s", waitUrls.size());
                                                notificationTools.updateText(null, s, executor.getQueue().size());

                                                //清除该文件的MD5黑名单记录
                                                MyReaderHelper.clearMD5BlackListFile(OfflineService.this, f);
                                            }
                                        }
                                    }
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                    // Whatever is left timed out or was cut short by cancel or break. It is logged
                    // and then removed from DownloadManager.
                    if (waitUrls.size() > 0) {
                        LogHandler.debug("下载超时:" + Arrays.toString(waitUrls.toArray(new String[0])));
                    }
                    for (String u : waitUrls) {
                        Long downloadId = urlToDownloadMap.get(u);
                        dm.remove(downloadId);
                    }
                    // The shared map and the per-URL option are cleared so the next task starts
                    // with no leftover download ids.
                    urlToDownloadMap.clear();
                    pageSaver.getOptions().removeDownloadManager(pageUrl);

                }

                // Cancel or failure deletes the temp folder. Only cancel also clears notifications
                // and tries to stop the service.
                if (pageSaver.isCancelled() || !isSuccessfully) {
                    DirectoryHelper.deleteFolder(new File(destDir));
                    if (pageSaver.isCancelled()) {
                        Log.e("OfflineService", "停止服务,删除文件:" + destDir + ",URL:" + pageUrl);
                        notificationTools.cancelAll();
                        stopService();
                    } else if (!isSuccessfully) {
                        Log.e("OfflineService", "操作失败,删除文件:" + destDir + ",URL:" + pageUrl);
                    }
                } else {
                    //prepare database infomation===>@Mr_Offline
                    notificationTools.updateText(null, "完成处理中...", executor.getQueue().size());
                    // Title order is the caller's title, then the one PageSaver extracted, then
                    // the URL itself.
                    this.pageTitle = StringUtils.isEmpty(this.pageTitle) ? pageSaver.getPageTitle() : this.pageTitle;
                    if (StringUtils.isEmpty(pageTitle)) {
                        pageTitle = pageUrl;
                    }
                    // A title under 5 characters, such as "News", gets a bracketed MMddHHmmss
                    // stamp so folder names stay distinct.
                    if (pageTitle.length() < 5) {
                        pageTitle += "[" + DirectoryHelper.createUniqueFileName("MMddHHmmss") + "]";
                    }
                    // The author PageSaver extracted wins; the one passed in is used only when
                    // none was found.
                    pageAuthor = StringUtils.isEmpty(pageSaver.getPageAuthor()) ? pageAuthor : pageSaver.getPageAuthor();
                    File dir = new File(destDir);
                    // getNewDirPath takes the parent of the path it gets, so the final folder
                    // lands in the grandparent of destDir, not beside it.
                    String renamedDestDir = getNewDirPath(pageTitle, dir.getParentFile().getPath());
                    File renamedDestDirFile = new File(renamedDestDir);

                    if (!dir.equals(renamedDestDirFile)) {
                        if (!dir.renameTo(renamedDestDirFile)) {
                            // On a failed rename, the title is cut down to CJK ideographs, digits
                            // and ASCII letters, plus parentheses, which the character class also
                            // lists.
                            String strippedTitle = pageTitle.replaceAll("[^(\\u4e00-\\u9fa5)(0-9)(a-z)(A-Z)]", "");
                            renamedDestDir = getNewDirPath(strippedTitle, dir.getParentFile().getPath());
                            renamedDestDirFile = new File(renamedDestDir);
                            // If even that folder cannot be made, the path loses two characters at
                            // a time until mkdir succeeds or one character is left.
                            if (!renamedDestDirFile.mkdir()) {
                                String tmp = renamedDestDir;
                                while (tmp.length() > 1) {
                                    tmp = tmp.substring(0, tmp.length() - 2);
                                    renamedDestDirFile = new File(tmp);
                                    if (renamedDestDirFile.mkdir() && renamedDestDirFile.exists()) {
                                        break;
                                    }
                                }
                            }
                            dir.renameTo(renamedDestDirFile);
                        }
                    }


                    Mr_Offline offline = new Mr_Offline();
                    // baseDir ends with a separator, so the file names below are simply appended.
                    String baseDir = renamedDestDirFile.getPath() + File.separator;
                    String location = baseDir + (saveWebArchive ? "index.mht" : "index.html");
                    offline.setLocation(location);
                    offline.setBaseDir(baseDir);
                    offline.setTitle(pageTitle);
                    offline.setAuthor(pageAuthor);
                    offline.setWebSrc(pageAuthor);
                    offline.setThumbnail(baseDir + "MyReaderOffline_thumbnail.png");
                    offline.setUrl(pageUrl);
                    offline.setState(EnumState.DONE);
                    offline.setFolderSize(FileUtils.getDirSize(new File(baseDir)));
                    // A timestamp that cannot be reformatted is skipped and the record is written
                    // without one.
                    if (StringUtils.isNoneBlank(pageSaver.getTimestamp())) {
                        try {
                            String srcTime = pageSaver.getTimestamp();
                            String dstTime = DateUtils.formatDateStr("yyyy-MM-dd HH:mm:ss", srcTime);
                            offline.setTimestamp(dstTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A rejected page returns before any row is written and before stopService.
                    // The renamed folder stays on disk.
                    if (!checkOffline(offline)) {
                        return;
                    }

                    //replace
                    if (saveWebArchive) {
                        dataBase.dbReplace(offline, condition);
                    }
                    //直接保存
                    else {
                        dataBase.addOffline(offline);
                    }
                    //===update == operate queue begin
                    Mr_TaskList updateQueue = new Mr_TaskList();
                    updateQueue.setUpdateTime(DateUtils.getCurrentTime());
                    updateQueue.setState(EnumState.DONE);
                    updateQueue.setTitle(pageTitle);
                    updateQueue.setWebSrc(pageAuthor);
                    updateQueue.setHtmlSrc("");
                    updateQueue.setFolderSize(offline.getFolderSize());
                    Map<String, String> uQC = new HashMap<String, String>();
                    if(pageSaver.getOptions().saveVideos(pageUrl)){
                        updateQueue.setUrl(pageUrl);
                        pageUrl+="##EXTRA_SAVE_VIDEOS=true";
                    }
                    uQC.put("url", pageUrl);
                    dataBase.dbUpdate(updateQueue, uQC);
                    write_metadata(baseDir, offline, updateQueue);
                    //===update == operate queue end
                    stopService();
                    //离线完成,按设置进行notify
                    boolean offline_notify_finished = PreferencesUtils.getBoolean(getApplicationContext(), "offline_notify_finished", false);
                    if (offline_notify_finished) {
                        notificationTools.notifyFinished(pageTitle, renamedDestDirFile.getPath());
                    }
                }
            } catch (Throwable t) {
                // Any throwable, including an interrupted sleep or wait, ends the task here
                // without later database writes.
                CrashHandler.getInstance().handleException(t);
            }

        }

        /**
         * Writes the backup metadata and then a .metadata file. That file is a CSV map from each
         * record's name to the CSV of its attributes.
         */
        private void write_metadata(String baseDir, Mr_Offline offline, Mr_TaskList updateQueue) {
            try {
                BackupHelper.write_metadata(baseDir, offline, updateQueue);
                Map<String, String> params = new HashMap<String, String>();
                params.put(offline.getName(), CsvUtil.mapToCsv(offline.getAttributeMap()));
                params.put(updateQueue.getName(), CsvUtil.mapToCsv(updateQueue.getAttributeMap()));
                FileUtils.writeStringToFile(new File(baseDir, ".metadata"), CsvUtil.mapToCsv(params), "utf-8");
            } catch (Exception e) {
            }
        }

        private String getNewDirPath(String title, String parentPath) {
            // Invalid path characters are removed, then ".v" and an eight-digit yyyyMMdd stamp are
            // appended: "Report" becomes "Report.v" followed by the stamp.
            String pageTitle = PatternUtils.replaceInvalidPath(title, "");
            pageTitle += ".v" + DirectoryHelper.createUniqueFileName("yyyyMMdd");
            File currDir = new File(parentPath);
            if (pageTitle.length() == 0) {
                pageTitle = "标题_" + DirectoryHelper.createUniqueFileName("yyyyMMddHHmmss");
            }
            // The path ends with a separator and sits under the parent of parentPath.
            final String newDir = currDir.getParentFile().getAbsolutePath() + File.separator + pageTitle + File.separator;
            return newDir;
        }

        @Override
        public String toString() {
            // Returns the page URL, which carries the video suffix once a video save has
            // completed.
            return pageUrl;
        }
    }

    /**
     * Action of the broadcast that carries URL, TOKEN and HTML extras back from the saver
     * activity.
     */
    public static final String INTENTFILTER_HTML_SAVER = "com.dalteria.myreader.services.IntentFilter.htmlSaver";
    public static final String INTENTFILTER_FEED_NEWS = "com.dalteria.myreader.services.IntentFilter.feedNews";
    /**
     * Preference key for the source wait in seconds; PageSaveTask uses 20 when unset.
     */
    public static final String OFFLINE_TIMEOUT = "OFFLINE_TIMEOUT";


    public class OfflineServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, such as the feed-news one, is ignored.
            if (INTENTFILTER_HTML_SAVER.equals(intent.getAction())) {
                String url = intent.getStringExtra("URL");
                String token = intent.getStringExtra("TOKEN");
                String source = intent.getStringExtra("HTML");
                // Stored only when both token and source are present. notifyAll is sent either
                // way, so the waiter re-checks the map and the temp file.
                if (token != null && source != null) {
                    urlSourceMap.put(token, source);
                }
                Log.d(TAG, String.format("收到%s的保存广播...", url));
                synchronized (urlSourceMap) {
                    urlSourceMap.notifyAll();
                }
            }
        }
    }
}
