/*
 * Drives the notification for the RSS subscription work of GithubFeedService, always under one id,
 * in the same sequence as the feed tools. notifySaveStarted builds an ongoing notification with an
 * indeterminate progress bar and a cancel action and makes the Service a foreground service. The
 * update methods change the shared builder and post it again. The finish and failure methods
 * replace the builder and leave the foreground state while keeping the notification. dispose also
 * records a disposed flag that callers can check with isDisposed. If an update comes before any
 * builder has been assigned, the exception goes to CrashHandler like every other failure here.
 */
package com.dalteria.myreader.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.services.GithubFeedService;

import java.io.File;

public class NotificationTools_Github {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private NotificationHelper helper;

    private Service context;
    /**
     * Only dispose sets this flag, and it is never cleared, so a disposed instance stays disposed.
     */
    private boolean disposed;

    /**
     * This id differs from the feed tools' 2, so the notifications of both services can be shown
     * at the same time.
     */
    private final int NOTIFICATION_ID = 7;

    public NotificationTools_Github(Service context) {

        this.context = context;

        // Gets an instance of the NotificationManager service
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        this.helper = new NotificationHelper(context);
    }

    public void notifySaveStarted(int number) {
        notifySaveStarted(number, "新鲜事订阅中...");
    }

    public void notifySaveStarted(int number, String sTitle) {
        try {
            // The title text fills both title and content, and the number shows only as a "#n "
            // title prefix because setNumber is not called here.
            builder = helper.getNotification(sTitle, sTitle, number);

            // Ongoing and only-alert-once keep the running notification from being dismissed and
            // from sounding again on each update. No tap intent is set.
            builder.setTicker(sTitle)
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(0, 1, true)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);

            // The cancel action is added to the builder just assigned, and it targets
            // GithubFeedService.
            addCancelAction();
            // Displays the progress bar for the first time.
            context.startForeground(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void updateProgress(int progress, int max, boolean indeterminate, int percent) {
        try {
            // Sets the progress indicator to a max value, the
            // current completion percentage, and "determinate"
            // state
            builder.setProgress(max, progress, indeterminate);

            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    /**
     * @param sTitle   主信息，即left-top
     * @param sContent 消息行内容，即left-bottom
     * @param nNumber  右侧数值
     */
    public void updateText(String sTitle, String sContent, int nNumber) {
        try {
            // A null title or content keeps the previous text, while setNumber always updates the
            // count.
            if (sTitle != null) {
                builder.setContentTitle(NotificationHelper.formatTitle(sTitle, nNumber));
            }

            if (sContent != null) {
                builder.setContentText(sContent);
            }

            builder.setNumber(nNumber);

            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void notifyFinished(String sTitle, String directory) {
        try {
            String strInfo = "RSS订阅成功";

            // The helper fills in the fixed success title and uses sTitle as the content line, so
            // neither has to be set again below.
            builder = helper.getNotification( strInfo,sTitle);
            builder.setTicker("RSS订阅:" + sTitle)
                    .setSmallIcon(R.drawable.ic_notify_save)
                    .setProgress(0, 0, false)
                    .setOnlyAlertOnce(false)
                    .setOngoing(false);

            if (directory != null && directory.length() > 0) {
                // If the icon file in the directory can't be decoded, the helper's launcher icon
                // stays. Otherwise the icon is scaled to a square half the system large-icon
                // width.
                int nImageSize = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                String sImageName = directory + File.separator + "MyReader_icon.png";
                Bitmap downloadedBitmap = BitmapFactory.decodeFile(sImageName);
                if (downloadedBitmap != null) {
                    builder.setLargeIcon(Bitmap.createScaledBitmap(
                            downloadedBitmap, nImageSize / 2, nImageSize / 2, false));
                }
            }

            // Leave the foreground state but keep the notification
            context.stopForeground(false);

            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void notifyFailure(String sRbwUrl, String sMessage) {
        try {
            Log.w("NotificationTools", "通知栏信息发送失败");
            builder = helper.getNotification( "新鲜事RSS订阅失败",sRbwUrl);

            // The URL fills both the ticker and the content line, and the warning icon replaces
            // the launcher small icon.
            builder.setTicker("订阅失败："+sRbwUrl)
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(android.R.drawable.stat_sys_warning);

            // Leaving the foreground state without removing the notification lets the failure post
            // below update it under the same id.
            context.stopForeground(false);

            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void cancelAll() {
        context.stopForeground(true);
    }

    private void addCancelAction() {
        Intent cancelIntent = new Intent(context, GithubFeedService.class);
        // The flag is stored as the string "true", not as a boolean.
        cancelIntent.putExtra("USER_CANCELLED", String.valueOf(true));
        PendingIntent pcancelIntent = PendingIntent.getService(context, 0,
                cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_notify_discard, "取消", pcancelIntent);
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        try {
            // The flag is set first, so isDisposed reports true even if the calls below throw.
            disposed = true;

            // Stopping the foreground state with removal and then cancelling the id clears the
            // notification whether it is still in the foreground or was already detached by finish
            // or failure.
            context.stopForeground(true);

            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }
}
