package com.dalteria.myreader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalteria.myreader.services.OfflineService;

import java.io.File;

/**
 * Drives the service's single foreground notification; every update reuses one id, so each call
 * replaces what is shown.
 */
public class NotificationTools {
    private final int NOTIFICATION_ID = 1;
    private android.app.Notification.Builder builder;
    private NotificationManager notificationManager;
    private Service context;


    /**
     * Set only by updateText, so it keeps later updateText calls from appending another cancel-all
     * button.
     */
    private boolean hasCancelAllAction = false;
    public NotificationTools(Service context)  {
        this.context = context;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new android.app.Notification.Builder(context);
    }
    public void notifySaveStarted(int saveQueueSize) {
        // A fresh builder drops the buttons and progress of the previous save, since addAction
        // appends to what the builder already holds.
        builder = new android.app.Notification.Builder(context);
        builder.setTicker("网页保存中...")
                .setContentTitle("网页保存中...")
                .setSmallIcon(android.R.drawable.stat_sys_download).setProgress(0, 1, true)
                .setOnlyAlertOnce(true).setOngoing(true);
        addCancelAction();
        if(saveQueueSize > 0) {
            addCancelAllAction();
        }
        // Ties the notification to the service, which keeps the service in the foreground while
        // saving.
        context.startForeground(NOTIFICATION_ID, builder.build());
    }
    public void updateProgress(int progress, int maxProgress, boolean indetermninate, int saveQueueSize) {
        // The platform order is (max, progress, indeterminate), the reverse of this method's first
        // two parameters.
        builder.setProgress(maxProgress, progress, indetermninate);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
    public void updateText(String newTitle, String newContextText, int saveQueueSize) {
        if(newTitle != null) {
            builder.setContentTitle(newTitle);
        }
        if(newContextText != null) {
            builder.setContentText(newContextText);
        }
        if(saveQueueSize > 0 && hasCancelAllAction == false) {
            hasCancelAllAction = true;
            addCancelAllAction();
        }
        // The count badge shows the queued saves, for example 3 when three pages wait.
        builder.setNumber(saveQueueSize);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
    public void notifyFinished(String pageTitle, String savePageDirLoc) {
        // 生成全新的Notification
        builder = new android.app.Notification.Builder(context);
        builder.setTicker("保存成功:" + pageTitle)
                .setContentTitle("保存成功")
                .setContentText(pageTitle)
                .setSmallIcon(R.drawable.ic_notify_save)
                .setProgress(0,0,false)
                .setOnlyAlertOnce(false).setOngoing(false);
        if(savePageDirLoc != null && savePageDirLoc.length() > 0) {
            // The large icon is scaled to half the platform large-icon size, for example 128 px
            // becomes 64 x 64.
            int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            Bitmap imageBitmap = BitmapFactory.decodeFile(savePageDirLoc + File.separator + "MyReader_icon.png");
            if(imageBitmap != null) {
                builder.setLargeIcon(Bitmap.createScaledBitmap(imageBitmap, height / 2, width / 2, false));
            }
        }
        // stopForeground(false) leaves the notification visible, so the notice below replaces the
        // ongoing one under the same id and can be swiped away.
        context.stopForeground(false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());

    }
    public void notifyFailure(String message, String pageUrl) {
        Log.w("NotificationTools", "通知栏信息发送失败");

        builder = new android.app.Notification.Builder(context);
        builder.setTicker("页面保存失败：" + message)
                .setContentTitle("页面保存失败")
                .setContentText(message).setProgress(0, 0, false)
                .setOngoing(false).setOnlyAlertOnce(true)
                .setSmallIcon(android.R.drawable.stat_sys_warning);
        if(pageUrl != null) {
            addRetryAction(pageUrl);
        }
        context.stopForeground(false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());

    }
    public void cancelAll() {
        // Passing true also removes the notification itself.
        context.stopForeground(true);
    }
    private void addCancelAction() {
        Intent intent = new Intent(context, OfflineService.class);
        // This extra is delivered to OfflineService when the button is tapped.
        intent.putExtra("USER_CANCELLED", true);

        PendingIntent operation = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_notify_discard, "取消", operation);
    }
    private void addCancelAllAction() {
        Intent intent = new Intent(context, OfflineService.class);
        intent.putExtra("USER_CANCELLED_ALL", true);

        PendingIntent operation = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_notify_discard, "全部取消", operation);
    }
    private void addRetryAction(String url) {
        Intent intent = new Intent(context, OfflineService.class);
        intent.putExtra("myreader.EXTRA_TEXT", url);

        // Request code 1 keeps the retry intent apart from the cancel intents, which use 0.
        PendingIntent operation = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_notify_retry, "重试", operation);
    }
}
