/*
 * Runs a background fetch that pulls shared articles from GitHub issues, stores them in the local
 * feed table and streams progress to a bound client. onStartCommand starts a worker thread that
 * calls startFetchNews, or shuts everything down on cancel extras, a non-empty executor queue or a
 * repeated start. startFetchNews first prunes stored rows older than the last three days, then
 * runs an issues task whose callbacks decrypt each issue line into a Mr_FeedNews row and save it.
 * Every progress event goes through obtainMessage to the handler thread, which forwards it to the
 * client Messenger registered with message 17.
 */
package com.dalteria.myreader.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.api.github.FetchFeedNewsIssuesTask;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.NotificationTools_Github;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.Mr_FeedNews;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.DesUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.egit.github.core.Issue;

/**
 * 后台service，获取github上分享的文章
 */
public class GithubFeedService extends Service {

    /**
     * Intent action that launches a fetch; any other action with no cancel extra does nothing but
     * return START_NOT_STICKY.
     */
    public static final String ACTION_START = "com.dalteria.myreader.services.Action.start";
    protected NotificationTools_Github notificationTools;

    private Handler handler;

    private final String TAG = "GithubFeedService";

    protected static Map<String, Boolean> loginStateMap = new HashMap<String, Boolean>();
    protected static Map<String, Boolean> feedStateMap = new HashMap<String, Boolean>();

    /**
     * Message what codes sent to the client: snackbar text, view refresh, one new row as CSV in
     * obj, and the final summary.
     */
    public static final int ITEM_SNACKBAR = 2047;
    public static final int ITEM_REFRESH = 2048;
    public static final int ITEM_ADDOBJ = 2049;
    public static final int ITEM_REFRESH_FINISH = 2050;

    /**
     * mActivityMessenger is the client set by a what 17 message; mServiceMessenger wraps the
     * handler and is returned from onBind.
     */
    private Messenger mActivityMessenger;
    private Messenger mServiceMessenger;

    public static final String AUTHOR_URL = "github.com/myreader/";//文章分享作者地址
    protected AtomicInteger successCount = new AtomicInteger(0), failCount = new AtomicInteger(0),
            currentTask = new AtomicInteger(1), totalCount = new AtomicInteger();

    /**新闻数*/
    final AtomicInteger feedNewsCount = new AtomicInteger(0);

    /**
     * The thread and task from the last start, kept so a new start can interrupt or cancel them.
     */
    private Thread workingThread;

    private FetchFeedNewsIssuesTask fetchIssusTask;

    protected SharedPreferences sharedPreferences;
    protected ThreadPoolExecutor executor;

    /**
     * True between an accepted start and stopService, so a second ACTION_START during a fetch
     * stops the service instead of starting a parallel one.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    public void onCreate() {
        //其中核心线程和最大线程都是3条，空闲休眠时间为1分钟
        executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS,
                new LinkedBlockingDeque());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        notificationTools = new NotificationTools_Github(this);

        //创建一个子线程用来接收消息
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // The handler runs on its own HandlerThread, so forwarding messages never blocks the fetch
        // or main thread.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                //17：注册客户端Messenger并回复18，其余消息转发给客户端
                if (msg.what == 17) {
                    // Only a message carrying replyTo replaces the registered client, so a bare 17
                    // keeps the earlier one.
                    if (msg.replyTo != null)
                        mActivityMessenger = msg.replyTo;
                    Message m = obtainMessage();
                    m.what = 18;
                    // The reply carries the sum of both arguments, e.g. arg1 3 and arg2 4 give
                    // arg1 7 in the what 18 reply.
                    m.arg1 = msg.arg1 + msg.arg2;
                    try {
                        mActivityMessenger.send(m);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // A copy is sent because the incoming message belongs to this looper and
                        // is recycled after handleMessage returns; messages are dropped while no
                        // client is registered.
                        Message m = Message.obtain(msg);
                        if (mActivityMessenger != null)
                            mActivityMessenger.send(m);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mServiceMessenger = new Messenger(handler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    /**
     * 每次start都会执行
     *
     * @param intent
     * @param flags
     * @param startId
     * @return 用来设置系统资源不足时的操作
     **/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Either cancel extra clears pending work, shuts down the executor and stops the service
        // without fetching.
        if ("true".equals(intent.getStringExtra("USER_CANCELLED")) ||
                "true".equals(intent.getStringExtra("USER_CANCELLED_ALL"))) {
            executor.getQueue().clear();
            executor.shutdownNow();
            stopService();
            return START_NOT_STICKY;
        }

        //work队列不为空的时候停止所有队列
        if (executor.getQueue().size() > 0) {
            // Pending executor work is also treated as a stop request, so the start is abandoned.
            executor.getQueue().clear();
            executor.shutdownNow();
            stopService();
            return START_NOT_STICKY;
        }

        if (ACTION_START.equals(intent.getAction())) {
            // Interrupts the earlier worker and cancels its task before the running check.
            if (workingThread != null) workingThread.interrupt();
            if (fetchIssusTask != null) fetchIssusTask.cancel(true);

            //当上一次还没执行完毕时，终止
            if (isRunning.get()) {
                // A start that arrives while a fetch is running acts as a toggle and stops the
                // service.
                executor.getQueue().clear();
                executor.shutdownNow();
                stopService();
                isRunning.set(false);
                return START_NOT_STICKY;
            } else {
                isRunning.set(true);
            }

            //开子线程来处理
            workingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The counter is reset per run, so the final summary counts only rows saved by
                    // this fetch.
                    feedNewsCount.set(0);
                    startFetchNews("", "");
                }
            });
            workingThread.start();
        }
        return START_NOT_STICKY;
    }

    private DataBaseProxy getDatabase() {
        return DataBaseProxy.getInstance(this);
    }

    private Context getContext() {
        return this;
    }

    /**
     * 开始更新新闻
     */
    public boolean startFetchNews(final String username, final String password) {
        //通知开始
        notifySaveStarted("开始更新看一看新鲜事...");

        //每日清理，只保留近3天的文章
        String newest = PreferencesUtils.getString(getContext(), "ShareNewest_Key");
        // The prune runs at most once per day: the preference holds the last day it ran, and it is
        // written right after the delete.
        if (!DateUtils.getCurrentDate("yyyy-MM-dd").equals(newest)) {
            // Builds "(author_url = ?) and (timestamp not like 'D0%' and timestamp not like 'D1%'
            // and timestamp not like 'D2%')" for today and the two days before; in MessageFormat
            // the doubled quotes become single quotes, so only this author's rows from other days
            // are deleted.
            StringBuffer where = new StringBuffer(mFormat("({0} = ?)", "author_url"));
            String[] param = {AUTHOR_URL};
            where.append(mFormat(" and ({0}", "timestamp"))
                    .append(mFormat(" not like ''{0}%''", DateUtils.getDate("yyyy-MM-dd", 0)))
                    .append(mFormat(" and {0}", "timestamp"))
                    .append(mFormat(" not like ''{0}%''", DateUtils.getDate("yyyy-MM-dd", -1)))
                    .append(mFormat(" and {0}", "timestamp"))
                    .append(mFormat(" not like ''{0}%''", DateUtils.getDate("yyyy-MM-dd", -2)))
                    .append(")");
            getDatabase().dbDelete(Mr_FeedNews.TABLE_NAME, where.toString(), param);
            PreferencesUtils.putString(getContext(), "ShareNewest_Key", DateUtils.getCurrentDate("yyyy-MM-dd"));
            // After a prune the sort preferences are set to date order, and the client is told to
            // refresh.
            PreferencesUtils.putBoolean(getContext(), "share_order", true);
            PreferencesUtils.putString(getContext(), "share_orderby", "date");
            obtainMessage("", ITEM_REFRESH);//通知刷新view
        }

        //获取记录列表，存储已经获取的issue名字，防止重复
        Set<String> issueNameSets = PreferencesUtils.getStringSet(getContext(), "FetchedIssuesList");
        // Issue titles seen in this run, merged into the stored set in onPostExecute.
        final Set<String> newIssueNameSets = new HashSet<>();

        final String access_token = "YOUR_GITHUB_ACCESS_TOKEN";
        final String repos_owner = "myreader";
        // The repository name gets the current year as a suffix in every year except the one in
        // the check.
        final String repos_name = !"2018".equals(DateUtils.getCurrentDate("yyyy")) ? "myreader" + DateUtils.getCurrentDate("yyyy") : "myreader";
        // Issue titles must start with one of these prefixes, built from today, yesterday and the
        // day before in yyyyMMdd form.
        final String issue_name_today = String.format("dulelenews_v%s", DateUtils.getDate("yyyyMMdd", 0));
        final String issue_name_yesterday = String.format("dulelenews_v%s", DateUtils.getDate("yyyyMMdd", -1));
        final String issue_name_lastday = String.format("dulelenews_v%s", DateUtils.getDate("yyyyMMdd", -2));

        fetchIssusTask = new FetchFeedNewsIssuesTask(getContext(), null) {
            @Override
            protected void processNothing() {
                //提示没有新内容
                ToastUtils.show(GithubFeedService.this.getContext(), "没有新鲜事");
            }

            @Override
            protected void setProgress(String msg) {
                obtainMessage(msg, ITEM_SNACKBAR);
                updateNotificationText(msg);
            }

            @Override
            protected void processIssues(List<Issue> issues, int page) {

                // Called per page of issues; empty pages and a cancelled task save nothing.
                if (issues == null || issues.size() == 0) return;

                //任务已取消
                if (isCancelled()) return;

                DesUtils desUtils = DesUtils.getInstance(MyReaderHelper.DES_SECRETKEY);
                AtomicInteger saveCount = new AtomicInteger(0);

                String[] rows;
                String row;
                Mr_FeedNews mrFeedNews;
                Map<String, String> map;

                Map<Mr_FeedNews, Map<String, String>> failData = new HashMap<>();
                for (int j = 0; j < issues.size() && !isCancelled(); j++) {
                    Issue entity = issues.get(j);
                    if (StringUtils.isEmpty(entity.getTitle())
                            || StringUtils.isEmpty(entity.getBody())) continue;
                    //当该issue已经获取或者记录列表中存在，跳过
                    String issue_name = entity.getTitle();
                    // Titles already stored or already seen this run are skipped so an issue is
                    // parsed once.
                    if (issueNameSets.contains(issue_name) || newIssueNameSets.contains(issue_name))
                        continue;
                    // The title is recorded before the date check, so issues outside the three-day
                    // window are also remembered and skipped on later runs.
                    newIssueNameSets.add(issue_name);

                    if (issue_name.startsWith(issue_name_today)
                            || issue_name.startsWith(issue_name_yesterday)
                            || issue_name.startsWith(issue_name_lastday)) {
                        //近三天的issue
                    } else {
                        continue;
                    }

                    // The body is split on runs of line breaks; empty lines and lines starting
                    // with # are ignored.
                    rows = entity.getBody().trim().split("[\\r\\n]+");
                    for (int i = 0; i < rows.length; i++) {
                        row = rows[i];
                        if (StringUtils.isEmpty(row) || row.trim().startsWith("#")) continue;

                        map = new HashMap<>();
                        mrFeedNews = null;
                        try {
                            // Each line is decrypted, Base64-decoded as UTF-8 and parsed as one
                            // CSV record, so a line failing any step is skipped.
                            row = desUtils.decrypt(row);
                            row = new String(Base64.decode(row, Base64.NO_WRAP), "utf-8");
                            mrFeedNews = new Mr_FeedNews(CsvUtil.csvToMap(row));
                            //额外添加一列：作者链接
                            mrFeedNews.setAuthorUrl(AUTHOR_URL);
                            mrFeedNews.setCreateStamp(System.currentTimeMillis());
                            map.put("author_url", AUTHOR_URL);
                            map.put("url", mrFeedNews.getUrl());
                            // The map passed with the row holds author_url and url, which
                            // dbReplace receives alongside the row.
                            getDatabase().dbReplace(mrFeedNews, map);
                            //解析出来并存到数据库里
                            feedNewsCount.incrementAndGet();
                            saveCount.incrementAndGet();

                            // The saved row is sent back as CSV so the client can add it without
                            // reloading.
                            String newrow = CsvUtil.mapToCsv(mrFeedNews.getAttributeMap());
                            obtainMessage(newrow, ITEM_ADDOBJ);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Only rows that were parsed but failed later, such as in dbReplace,
                            // are kept for a retry.
                            if (mrFeedNews != null) {
                                failData.put(mrFeedNews, map);
                            }
                        }
                    }

                    //如果失败了，再弄一次
                    if (failData.size() > 0) {
                        // Each failed row is written once more with a 500 ms pause after each
                        // success; a second failure is only logged and the map is cleared for the
                        // next issue.
                        for (Map.Entry<Mr_FeedNews, Map<String, String>> entry : failData.entrySet()) {
                            try {
                                getDatabase().dbReplace(entry.getKey(), entry.getValue());
                                feedNewsCount.incrementAndGet();
                                saveCount.incrementAndGet();
                                Thread.sleep(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        failData.clear();
                    }

                    // The page value picks the day word: 0 today, -1 yesterday, anything else the
                    // day before.
                    String msg = String.format("已获取到%s的新鲜事[%s项]...", page == 0 ? "今天" : page == -1 ? "昨天" : "前天", saveCount.get());
                    obtainMessage(msg, ITEM_SNACKBAR);
                    updateNotificationText(msg);
                }
            }

            @Override
            protected void onPostExecute(String msg) {
                super.onPostExecute(msg);
                //通知刷新
                String msg2 = String.format("获取完成！已获取到新鲜事[%s项]...", feedNewsCount.get());
                obtainMessage(msg2, ITEM_SNACKBAR);
                updateNotificationText(msg2);
                obtainMessage("", ITEM_REFRESH);
                // The stored title set is emptied once it reaches 1024 entries before new titles
                // are added, which bounds its size.
                if (newIssueNameSets.size() > 0) {
                    //保存获取过的issue到SP
                    if (issueNameSets.size() >= 1024) issueNameSets.clear();
                    issueNameSets.addAll(newIssueNameSets);
                    PreferencesUtils.putStringSet(GithubFeedService.this.getContext(), "FetchedIssuesList", issueNameSets);
                }
                // The final message is sent before stopService, which disposes the notification
                // and cancels the task.
                obtainMessage(String.format("获取完成！已获取到新鲜事[%s项]...", feedNewsCount.get()), ITEM_REFRESH_FINISH);
                stopService();
            }
        };
        // The task receives the repository owner, name and token as its last three parameters;
        // results arrive through the overridden callbacks.
        fetchIssusTask.execute("", "", repos_owner, repos_name, access_token);

        return true;
    }

    private void notifySaveStarted(final String msg) {
        // stopService sets the notification tools to null, so a new instance is made when a later
        // start runs on this service.
        if (notificationTools == null || notificationTools.isDisposed()) {
            notificationTools = new NotificationTools_Github(this);
        }
        this.notificationTools.notifySaveStarted(1, msg);
    }

    public void updateNotificationText(String text) {
        if (notificationTools != null) {
            // The notification also shows the executor's queue length.
            notificationTools.updateText(null, text, executor.getQueue().size());
        }
    }

    /**
     * format and mFormat both use MessageFormat with {0}-style placeholders, where a single quote
     * starts a quoted section; sFormat uses printf-style placeholders.
     */
    public String format(String msg, Object... args) {
        return MessageFormat.format(msg, args);
    }

    public String mFormat(String msg, Object... args) {
        return MessageFormat.format(msg, args);
    }

    public String sFormat(String msg, Object... args) {
        return String.format(msg, args);
    }

    /**
     * Returns the decimal text of the number, not a string resource.
     */
    public String getStr(int id) {
        return String.valueOf(id);
    }

    /**
     * Posts through the service's own Messenger, so each event reaches the client in order on the
     * handler thread; a failed send is only logged.
     */
    public void obtainMessage(String msg, int what) {
        try {
            Message m = handler.obtainMessage();
            m.what = what;
            m.obj = msg;
            mServiceMessenger.send(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disposes the notification, stops the service, clears the running flag, cancels the fetch and
     * shuts down the executor after dropping queued work.
     */
    public void stopService() {
        if (notificationTools != null) {
            notificationTools.dispose();
            notificationTools = null;
        }
        stopSelf();
        isRunning.set(false);
        if (fetchIssusTask != null) {
            fetchIssusTask.cancel(true);
        }
        if (executor != null) {
            executor.getQueue().clear();
            executor.shutdown();
        }
    }

    @Override
    public void onDestroy() {
        if (notificationTools != null) {
            notificationTools.dispose();
            notificationTools = null;
        }
        if (handler != null) {
            // Quitting the looper ends the HandlerThread created in onCreate.
            handler.getLooper().quit();
        }
        super.onDestroy();
    }

}
