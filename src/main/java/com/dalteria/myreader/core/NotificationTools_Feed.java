/*
 * Drives the notification for the feed-saving FeedNewsService, always under one id.
 * notifySaveStarted builds an ongoing notification with an indeterminate progress bar, adds tap
 * and cancel actions, and makes the Service a foreground service. updateProgress and updateText
 * then change that same shared builder and post it again. notifyFinished and notifyFailure replace
 * the builder, leave the foreground state and keep the final notification visible. The update
 * methods must come after one of the methods that assign the builder; otherwise the builder is
 * null, and like every failure here the resulting exception goes to CrashHandler instead of
 * reaching the service.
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
import com.dalteria.myreader.ext.ProxyServiceActivity;
import com.dalteria.myreader.services.FeedNewsService;

import java.io.File;

public class NotificationTools_Feed {
    /**
     * After startForeground has shown the notification, later updates are posted through this
     * manager using the same id.
     */
    private NotificationManager notificationManager;
    /**
     * Update methods edit this builder in place and rebuild from it, so any field they don't touch
     * keeps its earlier value.
     */
    private NotificationCompat.Builder builder;
    private NotificationHelper helper;

    private Service context;

    /**
     * startForeground and every notify call share this id, so each post replaces the single
     * visible notification instead of adding another.
     */
    private final int NOTIFICATION_ID = 2;

    public NotificationTools_Feed(Service context) {

        this.context = context;

        // Gets an instance of the NotificationManager service
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Constructing the helper registers the channel on O and later, which has to happen before
        // startForeground posts through it.
        helper = new NotificationHelper(context);
    }

    public void notifySaveStarted(int number) {
        notifySaveStarted(number, "网页保存中...");
    }

    public void notifySaveStarted(int number, String sTitleInfo) {
        try {
            // The text is used as both title and content, and a number above 1 adds a "#n " prefix
            // to the title only.
            builder = helper.getNotification(sTitleInfo, sTitleInfo, number);

            // An ongoing notification cannot be swiped away while the save runs. Only-alert-once
            // keeps repeated updates from sounding again, and setNumber sets the count shown
            // beside the notification.
            builder.setTicker(sTitleInfo)
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(0, 1, true)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setNumber(number);

            Intent intent = new Intent(context, ProxyServiceActivity.class);
            intent.putExtra("PROXY_SERVICE", FeedNewsService.class.getName());
            intent.putExtra("PROXY_ACTION", "sleep90s");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
            // replaces its extras each time.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);
            // This must come after the builder is assigned, because it adds the action to that
            // builder.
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
            // A null argument keeps the previous text, while the count is always updated.
            // updateText("Page", null, 4) sets the title to "#4 Page" and leaves the content as it
            // was.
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

    public void notifyFinished(String Url, String directory) {
        try {
            String strInfo = "订阅成功";
            // A fresh builder is used, so the cancel action and tap intent from the start
            // notification are not carried over.
            builder = helper.getNotification(strInfo, Url);

            builder.setTicker("订阅:" + Url)
                    .setContentTitle(strInfo)
                    .setContentText(Url)
                    .setSmallIcon(R.drawable.ic_notify_save)
                    .setProgress(0, 0, false)
                    .setOnlyAlertOnce(false)
                    .setOngoing(false);

            if (directory != null && directory.length() > 0) {
                // The icon is read from MyReader_icon.png in the given directory and scaled to a
                // square half the system large-icon width. If the file is missing or can't be
                // decoded, the launcher icon set by the helper stays.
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

            // stopForeground(false) has already detached the notification, so this post under the
            // same id updates it in place.
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void notifyFailure(String source, String sMessage) {
        try {
            // This warning is logged on every call, before anything is built.
            Log.w("NotificationTools", "通知栏信息发送失败");
            builder = helper.getNotification("新鲜事订阅失败", source);

            builder.setTicker("订阅失败：" + source)
                    .setContentTitle("新鲜事订阅失败")
                    .setContentText(source)
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(android.R.drawable.stat_sys_warning);

            context.stopForeground(false);

            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void cancelAll() {
        // Passing true also removes the foreground notification.
        context.stopForeground(true);
    }

    private void addCancelAction() {
        Intent cancelIntent = new Intent(context, FeedNewsService.class);
        // The flag is stored as the string "true" rather than as a boolean, so it has to be read
        // back as a string.
        cancelIntent.putExtra("USER_CANCELLED", String.valueOf(true));
        PendingIntent pcancelIntent = PendingIntent.getService(context, 0,
                cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_notify_discard, "取消", pcancelIntent);
    }

    public void dispose() {
        try {
            if (notificationManager != null) {
                // Only the notification is cancelled; the service's foreground state is not
                // changed here.
                notificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }
}
