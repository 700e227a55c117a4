/*
 * Tracks one page save in a single notification. notifySaveStarted builds a fresh builder with an
 * indeterminate bar and a cancel button, and puts the service in the foreground. updateProgress
 * and updateText change that same builder and post it again. notifyFinished and notifyFailure
 * replace the builder, which drops the progress bar and earlier buttons, then leave the foreground
 * state while keeping the notification visible. Any Throwable goes to CrashHandler instead of
 * reaching the service. The builder and the hasCancelAllAction flag are shared across calls, so
 * updates after a finish or failure edit that final notification.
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

import java.io.File;

/**
 * Drives the service's single foreground notification; every update reuses one id, so each call
 * replaces what is shown. The buttons send their extras back to the service that owns this object.
 */
public class NotificationTools {
    /**
     * startForeground, notify and cancel all pass this id, so they address the same notification.
     */
    private final int NOTIFICATION_ID = 1;
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private NotificationHelper helper;
    private Service context;

    /**
     * Tells whether the current builder already has the cancel-all button. addAction appends, so
     * without this flag each updateText call with a queue would add another copy.
     * notifySaveStarted clears it when it builds a fresh builder.
     */
    private boolean hasCancelAllAction = false;

    public NotificationTools(Service context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        helper = new NotificationHelper(context);
        // Services that never call notifySaveStarted still update this builder.
        builder = helper.getNotification("网页保存中...", null);
    }

    public void notifySaveStarted(int saveQueueSize) {
        try {
            builder = helper.getNotification("网页保存中...", null);
            hasCancelAllAction = false;
            builder.setTicker("网页保存中...")
                    .setAutoCancel(false)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setProgress(0, 1, true)
                    .setOnlyAlertOnce(true).setOngoing(true);
            addCancelAction();
            // With saves still queued, the cancel-all button is added at once.
            if (saveQueueSize > 0) {
                hasCancelAllAction = true;
                addCancelAllAction();
            }
            context.startForeground(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void updateProgress(int progress, int maxProgress, boolean indetermninate, int saveQueueSize) {
        try {
            // The maximum comes first: a progress of 30 out of 100 becomes setProgress(100, 30,
            // false).
            builder.setProgress(maxProgress, progress, indetermninate);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    /**
     * A null title or text keeps the current value.
     */
    public void updateText(String newTitle, String newContextText, int saveQueueSize) {
        try {
            if (newTitle != null) {
                builder.setContentTitle(newTitle);
            }
            if (newContextText != null) {
                builder.setContentText(newContextText);
            }
            // Adds the cancel-all button the first time the queue grows above zero during a save.
            if (saveQueueSize > 0 && !hasCancelAllAction) {
                hasCancelAllAction = true;
                addCancelAllAction();
            }
            // Shows the queue size as the notification's count.
            builder.setNumber(saveQueueSize);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void notifyFinished(String pageTitle, String savePageDirLoc) {
        try {
            builder = helper.getNotification("保存成功", pageTitle);
            // setProgress(0, 0, false) removes the bar. Because the notification is no longer
            // ongoing, the user can dismiss it.
            builder.setTicker("保存成功:" + pageTitle)
                    .setSmallIcon(R.drawable.ic_notify_save)
                    .setProgress(0, 0, false)
                    .setOnlyAlertOnce(false).setOngoing(false);
            if (savePageDirLoc != null && savePageDirLoc.length() > 0) {
                // The saved page's icon, scaled to half the platform large-icon size.
                int size = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                Bitmap imageBitmap = BitmapFactory.decodeFile(savePageDirLoc + File.separator + "MyReader_icon.png");
                if (imageBitmap != null) {
                    builder.setLargeIcon(Bitmap.createScaledBitmap(imageBitmap, size / 2, size / 2, false));
                }
            }
            // false keeps the notification posted after the service leaves the foreground, so the
            // result stays visible.
            context.stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void notifyFailure(String message, String pageUrl) {
        try {
            Log.w("NotificationTools", "页面保存失败:" + message);
            builder = helper.getNotification("页面保存失败", message);
            builder.setTicker("页面保存失败：" + message)
                    .setProgress(0, 0, false)
                    .setOngoing(false).setOnlyAlertOnce(true)
                    .setSmallIcon(android.R.drawable.stat_sys_warning);
            // Without a page url there is nothing to retry, so no retry button is added.
            if (pageUrl != null) {
                addRetryAction(pageUrl);
            }
            context.stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void cancelAll() {
        // true also removes the notification together with the foreground state.
        context.stopForeground(true);
    }

    /**
     * Removes the notification; the service's foreground state is left as it is.
     */
    public void dispose() {
        try {
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    private void addCancelAction() {
        // The intent targets the owning service's own class, so a tap starts or re-delivers to
        // that same service.
        Intent intent = new Intent(context, context.getClass());
        // The services read the flag with getStringExtra.
        intent.putExtra("USER_CANCELLED", String.valueOf(true));
        builder.addAction(R.drawable.ic_notify_discard, "取消", servicePendingIntent(0, intent));
    }

    private void addCancelAllAction() {
        Intent intent = new Intent(context, context.getClass());
        intent.putExtra("USER_CANCELLED_ALL", String.valueOf(true));
        builder.addAction(R.drawable.ic_notify_discard, "全部取消", servicePendingIntent(2, intent));
    }

    /**
     * OfflineService reads the address from EXTRA_TEXT, FetchPostsService from url.
     */
    private void addRetryAction(String url) {
        Intent intent = new Intent(context, context.getClass());
        intent.putExtra("EXTRA_TEXT", url);
        intent.putExtra("url", url);
        intent.putExtra("EXTRA_TASK_TITLE", "");
        builder.addAction(R.drawable.ic_notify_retry, "重试", servicePendingIntent(1, intent));
    }

    /**
     * Each button has its own request code: the intents differ only in extras, and with one code
     * FLAG_UPDATE_CURRENT would give every button the extras of the last one built.
     */
    private PendingIntent servicePendingIntent(int requestCode, Intent intent) {
        // FLAG_IMMUTABLE gives the mutability flag that recent Android versions require on every
        // PendingIntent.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
