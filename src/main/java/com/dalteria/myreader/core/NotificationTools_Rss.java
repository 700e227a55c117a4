/*
 * Drives a single status-bar notification, ID 6, for a foreground service doing RSS work, through
 * start, progress, text, success and failure states. notifySaveStarted builds a builder through
 * NotificationHelper, adds a cancel button that sends a USER_CANCELLED extra back to
 * RssFeedService, and puts the service in the foreground with startForeground. updateProgress and
 * updateText then change that same shared builder and re-post it under the same ID, so
 * notifySaveStarted must run before them. notifyFinished and notifyFailure replace the builder
 * with a new one, take the service out of the foreground while keeping the notification, and post
 * the final state. Every public step except cancelAll passes any Throwable to CrashHandler instead
 * of throwing it.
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
import com.dalteria.myreader.services.RssFeedService;

import java.io.File;

/**
 * 前台服务通知管理类
 */
public class NotificationTools_Rss {
    // 定义一个唯一notification 的 int值，新建或更新Notification时用到
    private final int NOTIFICATION_ID = 6;

    /**
     * The service that owns the notification; startForeground and stopForeground are called on it.
     */
    private Service context;
    private NotificationManager notificationManager;
    /**
     * Shared state: notifySaveStarted, notifyFinished and notifyFailure assign it, and
     * updateProgress and updateText read it. It is null until one of those three runs, and a
     * NullPointerException from that ends up in CrashHandler.
     */
    private NotificationCompat.Builder builder;
    private NotificationHelper helper;

    /**
     * 构造函数
     */
    public NotificationTools_Rss(final Service context) {
        this.context = context;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        this.helper = new NotificationHelper(context);
    }

    public void notifySaveStarted(final int featureCode) {
        notifySaveStarted(featureCode, "RSS订阅中...");
    }

    /**
     * 保存开始的时候定义一个新的Notification
     */
    public void notifySaveStarted(final int featureCode, final String contentText) {
        try {
            builder = this.helper.getNotification(contentText, contentText, featureCode);
            // 设置通知在状态条上显示的文字
            builder.setTicker(contentText)
                    .setSmallIcon(android.R.drawable.stat_sys_download)// 设置通知图标,注意这个图标必须透明底的图才能正常显示
                    .setProgress(0, 1, true)//在无法确定当前进行百分比的情况下，InDeterminate应该设置为true，这样就是一个不确定进度条。
                    .setOnlyAlertOnce(true)//只在刚出现时弹框提醒
                    .setOngoing(true);//设置为一直在头部显示,不被清除

            // Must run after the builder is assigned because it adds the action to that builder.
            // The new builders made in notifyFinished and notifyFailure do not get this action, so
            // the cancel button disappears in those states.
            addCancelAction();
            // 发出通知
            context.startForeground(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    private void addCancelAction(){
        //取消动作
        Intent intentCancel = new Intent(context, RssFeedService.class);
        intentCancel.putExtra("USER_CANCELLED", String.valueOf(true));
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated starts reuse one PendingIntent
        // and refresh its extras. When tapped, it delivers the intent to the service's start
        // command.
        PendingIntent pendingIntentCancel =PendingIntent.getService(context,0,intentCancel,PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action actionCancel = new NotificationCompat.Action(R.drawable.ic_notify_discard,"取消", pendingIntentCancel);
        builder.addAction(actionCancel);
    }

    public void updateProgress(final int max, final int progress, final boolean indeterminate, final int fileCount) {
        try {
            // The arguments are reordered because the framework takes progress before max. For
            // example, updateProgress(10, 3, false, n) shows 3 of 10, and with indeterminate set
            // to true both numbers are ignored.
            builder.setProgress(progress, max, indeterminate);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }


    /**
     * 更新文本内容
     */
    public void updateText(final String contentTitle, final String contentText, final int fileCount) {
        try {
            // A null title or text keeps the value already on the builder, so a caller can change
            // just one of them. The file count is applied on every call.
            if (contentTitle != null) {
                builder.setContentTitle(NotificationHelper.formatTitle(contentTitle, fileCount));
            }
            if (contentText != null) {
                builder.setContentText(contentText);
            }
            builder.setNumber(fileCount);

            // 发出通知
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    /**
     * 保存成功
     */
    public void notifyFinished(final String info, final String savePath) {
        try {
            // Starts from a new builder, so the progress setup and cancel action from the running
            // state are not carried over. Turning off ongoing and only-alert-once lets the result
            // alert the user and be swiped away.
            builder = this.helper.getNotification("RSS订阅成功", info);
            builder.setTicker("RSS订阅:" + info)
                    .setSmallIcon(R.drawable.ic_notify_save)// 设置通知图标,注意这个图标必须透明底的图才能正常显示
                    .setProgress(0, 0, false)
                    .setOnlyAlertOnce(false)
                    .setOngoing(false);


            if (savePath != null && savePath.length() > 0) {
                int small_large_icon_width = context.getResources().getDimensionPixelSize(
                        android.R.dimen.notification_large_icon_width);

                // Looks for MyReader_icon.png inside the savePath directory. decodeFile returns
                // null when the file is absent or cannot be decoded, and in that case no large
                // icon is set.
                Bitmap bmp = BitmapFactory.decodeFile(savePath + File.separator + "MyReader_icon.png");//载入图片
                if (bmp != null) {
                    // Scaled to a square at half the platform large-icon width: a width of 128 px
                    // gives a 64 x 64 bitmap.
                    builder.setLargeIcon(Bitmap.createScaledBitmap(bmp, small_large_icon_width / 2, small_large_icon_width / 2, false));
                }
            }

            // 发出通知
            context.stopForeground(false);
            // stopForeground(false) just above takes the service out of the foreground but keeps
            // the notification, so this post under the same ID replaces its content in place.
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    /**
     * 保存失败
     */
    public void notifyFailure(final String title, final String error) {
        try {
            Log.w("NotificationTools", "通知栏信息发送失败");

            builder = this.helper.getNotification("新鲜事RSS订阅失败", title);
            // 设置通知在状态条上显示的文字
            builder.setTicker("订阅失败：" + title)
                    .setContentTitle("新鲜事RSS订阅失败")
                    .setContentText(title)
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(android.R.drawable.stat_sys_warning);

            context.stopForeground(false);
            //发出通知
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void cancelAll() {
        // Passing true also removes the notification as the service leaves the foreground.
        context.stopForeground(true);
    }

    public void dispose() {
        try {
            if (this.notificationManager != null) {
                // Cancels ID 6 but does not change the service's foreground state.
                notificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }

    }
}
