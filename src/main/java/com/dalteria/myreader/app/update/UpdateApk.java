/*
 * Checks a remote version file for a newer app build, offers it in a dialog, downloads it through
 * DownloadManager and opens the installer when the download completes. startUpdate stores a
 * yyyyMMddHHmm stamp in UPDATE_VERSION on first run and after each app upgrade, then an AsyncTask
 * fetches UPDATE_URL. A release is offered only if its version exceeds the stored stamp, it names
 * a file and its vcode is not below the installed one. Ignoring a release or finishing its
 * download stores its version as the stamp, so it is not offered again. updatePreference refreshes
 * per-host preferences at most once every 72 hours.
 */
package com.dalteria.myreader.app.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.RefererMapping;
import com.dalteria.myreader.preference.ComplexPreferences;
import com.dalteria.myreader.preference.PreferenceHost;
import com.dalteria.myreader.utils.AndroidUtils;
import com.dalteria.myreader.utils.AppUtils;
import com.dalteria.myreader.utils.AssetsUtils;
import com.dalteria.myreader.utils.NetUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class UpdateApk {

    public final static String UPDATE_URL = "https://github.com/sample-dev/repository/releases/download/MyReader/Version.json";
    /**
     * Preference key for a long compared numerically against each release's getVersion(), so both
     * the date stamps and the versions written here share one scale.
     */
    public static String UPDATE_VERSION = "update_version";
    public static String UPDATE_BASEDIR = "https://github.com/sample-dev/repository/raw/master/apks/com.dalteria.myreader/";

    /**
     * Preference key for the last seen app version code, used to detect an upgrade.
     */
    public static String VERSIONCODE = "VersionCode";

    //更新HOST且偏移量3天
    public static String PREFERENCE_LASTMODIFIED = "preference_lastmodified";
    /**
     * Source of the host preference list read by updatePreference.
     */
    public static String PREFERENCEHOST_JSON_URL = "https://github.com/sample-dev/repository/releases/download/MyReader/PreferenceHost.json";

    //检查新版本
    public static synchronized void startUpdate(final Activity context) {
        // The check compares against the value stored before the stamps below, so a manual check
        // (which resets it to 0) offers an already published version.
        final long lastVersion = PreferencesUtils.getLong(context, UPDATE_VERSION, 0);

        //首次安装程序时第一次运行，记录当前日期
        if (PreferencesUtils.getLong(context, UPDATE_VERSION, 0) == 0) {
            // The pattern yields twelve digits (year, month, day, hour, minute), which
            // Long.valueOf turns into the stamp.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
            String format = df.format(new Date());
            PreferencesUtils.putLong(context, UPDATE_VERSION, Long.valueOf(format));
        }

        //Application升级时，重置版本时间
        if (AppUtils.getVersionCode(context) != PreferencesUtils.getInt(context, VERSIONCODE, 0)) {
            // A differing version code covers both an upgrade and the first run with nothing
            // stored; the stamp is reset to now so releases older than this build are skipped on
            // later checks.
            PreferencesUtils.putInt(context, VERSIONCODE, AppUtils.getVersionCode(context));

            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
            String format = df.format(new Date());
            PreferencesUtils.putLong(context, UPDATE_VERSION, Long.valueOf(format));
        }

        @SuppressLint("StaticFieldLeak")
        AsyncTask<String, Integer, Version_Apk> task = new AsyncTask<String, Integer, Version_Apk>() {

            @Override
            protected Version_Apk doInBackground(String... params) {
                try {
                    // Without a connection the task returns null and no dialog appears.
                    if (!NetUtils.isConnected(context)) {
                        return null;
                    }

                    String json = UpdateApk.getJsonFromUrl(context, params[0]);
                    Gson gson = new Gson();
                    // A parse failure or a null result throws into the catch below, so any fetch
                    // or format error ends as a null result with only a logged stack trace.
                    Version_Apk value = gson.fromJson(json, Version_Apk.class);

                    //如果已经下载过这个已发布版本，则直接返回
                    if (lastVersion >= value.getVersion()) {
                        return null;
                    }

                    //如果包的下载信息为空，则直接返回
                    if (StringUtils.isEmpty(value.getFileName())) {
                        return null;
                    }

                    //如果包的版本号小于本地版本号，直接返回
                    if (AndroidUtils.getLocalVersion(context) > value.getVcode()) {
                        return null;
                    }

                    return value;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Version_Apk result) {

                // A null result covers both "no update" and every failure, and nothing is shown
                // for either.
                if (result == null) {
                    return;
                }

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertSheetDialog(context).builder()
                                .setTitle("发现新版本")
                                .setText("更新内容：\n" + result.getChangeLog())
                                .setPositiveButton("开始更新", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            // This calls the task's own startUpdate(Version_Apk)
                                            // declared below, not the enclosing static
                                            // startUpdate(Activity).
                                            startUpdate(result);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            ToastUtils.show(context, "更新失败");
                                        }
                                    }
                                })
                                .setNegativeButton("忽略这次更新", new View.OnClickListener() {
                                    // Ignoring stores this release's version as the stamp, so
                                    // later checks skip it until a higher version is published.
                                    @Override
                                    public void onClick(View v) {
                                        //忽略这次更新
                                        PreferencesUtils.putLong(context, UpdateApk.UPDATE_VERSION, result.getVersion());
                                    }
                                })
                                .show();
                    }
                });
            }

            /**
             * 开始下载更新包，返回下载编号
             */
            private long startUpdate(final Version_Apk version) {

                // Builds the same request as UpdateApkTask.startUpdate: referer and user-agent
                // headers, a notification shown on completion, mobile or Wi-Fi including metered
                // and roaming, saved under the release's file name in DirectoryHelper's download
                // folder.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(version.getUrl()));
                request.addRequestHeader("Referer", RefererMapping.getReferer(version.getUrl()));
                request.addRequestHeader("User-Agent", RefererMapping.getUserAgent(context));
                request.setDescription(version.getUrl());
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setTitle(String.format("%s(%s)", version.getTitle(), version.getFileName()));
                request.setAllowedOverMetered(true);
                request.setVisibleInDownloadsUi(true);
                request.setAllowedOverRoaming(true);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                File destinationTo = new File(DirectoryHelper.getDownloadDir(), version.getFileName());
                Uri destinationUrl = Uri.fromFile(destinationTo);
                request.setDestinationUri(destinationUrl);

                DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                final long downloadId = dManager.enqueue(request); //返回下载编号(后续可以用于取消下载、查看进度、重新启动等操作)
                IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

                // The receiver hears every download-complete broadcast, so it acts only when the
                // id matches this download; then it stores the version, unregisters itself and
                // starts the install.
                final BroadcastReceiver br = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        long myDwonloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if (downloadId == myDwonloadID) {

                            // The context parameter here shadows the Activity, so these calls use
                            // the context handed to onReceive.
                            PreferencesUtils.putLong(context, UpdateApk.UPDATE_VERSION, version.getVersion());
                            context.unregisterReceiver(this);
                            installApk(context, destinationTo);
                        }
                    }
                };

                // Registered on the application context, so the registration does not depend on
                // the Activity staying alive.
                context.getApplicationContext().registerReceiver(br, filter);

                return downloadId;
            }
        };

        // UPDATE_URL arrives in doInBackground as params[0].
        task.execute(UPDATE_URL);
    }

    /**
     * 主动检测HOST更新
     */
    public static synchronized void updatePreference(final Activity context) {

        long currentTime = System.currentTimeMillis();
        // 60*60*72*1000 is 259,200,000 ms, which is 72 hours; with nothing stored the difference
        // from 0 is large, so the first call always fetches.
        if (currentTime - PreferencesUtils.getLong(context, PREFERENCE_LASTMODIFIED, 0) < 60 * 60 * 72 * 1000) {
            return;
        }

        @SuppressLint("StaticFieldLeak")
        AsyncTask<String, Integer, PreferenceHost[]> task = new AsyncTask<String, Integer, PreferenceHost[]>() {

            @Override
            protected PreferenceHost[] doInBackground(String... params) {
                try {
                    // A missing connection or a failed fetch returns null, which onPostExecute
                    // answers with the bundled asset.
                    if (!NetUtils.isConnected(context)) {
                        return null;
                    }

                    String json = UpdateApk.getJsonFromUrl(context, params[0]);
                    Gson gson = new Gson();
                    PreferenceHost[] value = gson.fromJson(json, PreferenceHost[].class);

                    return value;
                } catch (Exception ex) {
                    //记录错误事件
                    CrashHandler.getInstance().handleException(ex);
                }

                return null;
            }

            @Override
            protected void onPostExecute(PreferenceHost[] result) {

                ComplexPreferences hostPrefs = ComplexPreferences.getComplexPreferences(context, "PreferenceHost");

                // The fallback loads assets/styler/HostStyler.json and leaves
                // PREFERENCE_LASTMODIFIED untouched, so the next call tries the network again.
                if (result == null) {
                    String json = AssetsUtils.loadText(context, "styler/HostStyler.json");
                    Gson gson = new Gson();
                    PreferenceHost[] value = gson.fromJson(json, PreferenceHost[].class);
                    result = value;
                } else {
                    // Only a successful fetch starts a new 72-hour wait, and the toast reports how
                    // many hosts arrived.
                    PreferencesUtils.putLong(context, PREFERENCE_LASTMODIFIED, System.currentTimeMillis());
                    ToastUtils.show(context, "更新成功(" + result.length + ")");
                }

                if (result == null) {
                    return;
                }

                // Each host is stored under its url, and all are written in one commit after the
                // loop.
                for (PreferenceHost host : result) {
                    hostPrefs.putObject(host.getUrl(), host);
                }

                hostPrefs.commit();
            }
        };

        task.execute(PREFERENCEHOST_JSON_URL);
    }


    /**
     * Blocking network call, so it is only made from doInBackground; connect and read each time
     * out after 20 seconds.
     */
    public static String getJsonFromUrl(Context context, String url) throws Exception {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder().url(url)
                .addHeader("User-Agent", RefererMapping.getUserAgent(context))
                .addHeader("Referer", RefererMapping.getReferer(url))
                .tag("TAG")
                .build();

        // The status code is not checked; whatever body arrives is decoded as UTF-8 and handed to
        // the caller's Gson parse.
        Response response = client.newCall(request).execute();
        byte[] bytes = response.body().bytes();

        String json = new String(bytes, "utf-8");

        return json;
    }

    /**
     * 安装下载完成的新版本
     */
    public static void installApk(Context context, File apkFile) {
        // A missing file ends quietly without opening any installer.
        if (!apkFile.exists()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri data;
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            data = FileProvider.getUriForFile(context, "com.dalteria.myreader.provider", apkFile);
        } else {
            data = Uri.fromFile(apkFile);
        }

        intent.setDataAndType(data, "application/vnd.android.package-archive");
        // Called from the download-complete receiver, whose context need not be an Activity.
        context.startActivity(Intent.createChooser(intent, "选择安装工具").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

}
