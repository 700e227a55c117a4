/*
 * Runs the new-version check as a standalone AsyncTask for callers holding any Context.
 * doInBackground fetches UpdateApk.UPDATE_URL and keeps the release only if its version is above
 * the stored UPDATE_VERSION stamp, it names a file and its vcode is not below the installed
 * version. Unlike UpdateApk.startUpdate, nothing here stamps first-run or upgrade dates before the
 * check. onPostExecute shows the offer dialog only for an Activity context, and the static
 * startUpdate enqueues the download with a receiver that stores the version and calls
 * UpdateApk.installApk once that download completes.
 */
package com.dalteria.myreader.app.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.RefererMapping;
import com.dalteria.myreader.utils.AndroidUtils;
import com.dalteria.myreader.utils.NetUtils;
import com.dalteria.myreader.utils.PreferencesUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class UpdateApkTask extends AsyncTask<String, Integer, Version_Apk> {

    /**
     * Used for the background checks and, when it is an Activity, for showing the dialog.
     */
    private Context context;

    public UpdateApkTask(Context context) {
        this.context = context;
    }

    @Override
    protected Version_Apk doInBackground(String... params) {
        try {
            if (!NetUtils.isConnected(context)) {
                return null;
            }

            // The execute arguments are ignored; the URL is always UpdateApk.UPDATE_URL.
            String json = UpdateApk.getJsonFromUrl(context, UpdateApk.UPDATE_URL);
            Gson gson = new Gson();
            Version_Apk value = gson.fromJson(json, Version_Apk.class);

            //如果已经下载过这个已发布版本，则直接返回
            if (PreferencesUtils.getLong(context, UpdateApk.UPDATE_VERSION, 0) >= value.getVersion()) {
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

        // A null result covers both "no update" and every failure, and nothing is shown for
        // either.
        if (result == null) {
            return;
        }

        // A non-Activity context gets no dialog, so a found release is dropped without notice.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new AlertSheetDialog(context).builder()
                            .setTitle("发现新版本")
                            .setText("更新内容：\n" + result.getChangeLog())
                            .setPositiveButton("开始更新", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Calls the static startUpdate below, which returns the
                                        // download id that is not used here.
                                        startUpdate(context, result);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        Toast.makeText(context, "更新失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton("忽略这次更新", new View.OnClickListener() {
                                // Ignoring stores this release's version as the stamp, so later
                                // checks skip it until a higher version is published.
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
    }

    /**
     * Static and public, so a download can be started without the dialog; returns the
     * DownloadManager id of the enqueued request.
     */
    public static long startUpdate(final Context context, final Version_Apk version) {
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
        // The same File serves as the download target and, once complete, as the package handed to
        // installApk.
        File destinationTo = new File(DirectoryHelper.getDownloadDir(), version.getFileName());
        Uri destinationUrl = Uri.fromFile(destinationTo);
        request.setDestinationUri(destinationUrl);

        DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        final long downloadId = dManager.enqueue(request); //返回下载编号(后续可以用于取消下载、查看进度、重新启动等操作)
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // The receiver hears every download-complete broadcast and acts only on this download's
        // id; then it stores the version, unregisters itself and starts the install.
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long myDwonloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == myDwonloadID) {
                    PreferencesUtils.putLong(context, UpdateApk.UPDATE_VERSION, version.getVersion());
                    context.unregisterReceiver(this);
                    UpdateApk.installApk(context, destinationTo);
                }
            }
        };

        // Registered on the application context, so it does not depend on the caller's Activity
        // staying alive.
        context.getApplicationContext().registerReceiver(br, filter);

        return downloadId;
    }

}
