/*
 * Drives a single status-bar notification, ID 8, for a foreground service whose cancel button
 * sends a USER_CANCELLED extra to GithubFeedService. The call order matches the RSS variant:
 * notifySaveStarted creates the shared builder and starts the foreground, updateProgress and
 * updateText re-post changes to it, and notifyFinished or notifyFailure build a new final
 * notification after leaving the foreground. dispose tears everything down and sets a flag that
 * callers can read through isDisposed. Throwables raised inside the try blocks go to CrashHandler.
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

/**
 * 前台服务通知管理类
 */
public class NotificationTools_Update {
    // 定义一个唯一notification 的 int值，新建或更新Notification时用到
    private final int NOTIFICATION_ID = 8;
    /**
     * Set to true by dispose and never reset, so once disposed, isDisposed stays true.
     */
    private boolean disposed = false;

    private Service context;
    private NotificationManager notificationManager;

    /**
     * Assigned by notifySaveStarted, notifyFinished and notifyFailure, and read by updateProgress
     * and updateText, which therefore need a start call first.
     */
    private NotificationCompat.Builder builder;
    private NotificationHelper helper;


    public boolean isDisposed() {
        return disposed;
    }

    /**
     * 构造函数
     */
    public NotificationTools_Update(final Service context) {
        this.context = context;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        this.helper = new NotificationHelper(context);
    }

    public void notifySaveStarted(int featureCode) {
        notifySaveStarted(featureCode, "新鲜事订阅中...");
    }

    /**
     * 保存开始的时候定义一个新的Notification
     */
    public void notifySaveStarted(final int featureCode, final String contentText) {
        try {
            // Besides the RSS setup, this builder also sets auto-cancel, so a tap on the
            // notification is meant to dismiss it.
            builder = helper.getNotification(contentText, contentText, featureCode);
            // 设置通知在状态条上显示的文字
            builder.setTicker(contentText)
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(0, 1, true)
                    .setOnlyAlertOnce(true)//只在刚出现时弹框提醒
                    .setOngoing(true);//设置为一直在头部显示,不被清除

            // Adds to the builder just assigned, so it must follow that assignment.
            addCancelAction();

            // 发出通知
            context.startForeground(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }


    private void addCancelAction(){
        //取消动作
        Intent intentCancel = new Intent(context, GithubFeedService.class);
        intentCancel.putExtra("USER_CANCELLED", String.valueOf(true));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts and
        // refreshes its extras.
        PendingIntent pendingIntentCancel =PendingIntent.getService(context,0,intentCancel,PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action actionCancel = new NotificationCompat.Action(R.drawable.ic_notify_discard,"取消", pendingIntentCancel);
        builder.addAction(actionCancel);
    }

    public void updateProgress(final int max, final int progress, final boolean indeterminate, final int fileCount) {
        try {
            // The framework takes progress before max: updateProgress(100, 40, false, n) shows 40
            // of 100. When indeterminate is true, both values are ignored.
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
            // Null title or text leaves the earlier value in place, and the count badge is updated
            // every time.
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
            // A new builder drops the cancel action and the ongoing state, and it can alert again.
            builder = this.helper.getNotification("更新", info);
            builder.setTicker("更新:" + info)
                    .setSmallIcon(R.drawable.ic_notify_save)// 设置通知图标,注意这个图标必须透明底的图才能正常显示
                    .setProgress(0, 0, false)
                    .setOnlyAlertOnce(false)
                    .setOngoing(false);

            if (savePath != null && savePath.length() > 0) {
                int small_large_icon_width = context.getResources().getDimensionPixelSize(
                        android.R.dimen.notification_large_icon_width);

                // A missing or undecodable icon file makes decodeFile return null, and the
                // notification is then posted without a large icon.
                Bitmap bmp = BitmapFactory.decodeFile(savePath + File.separator + "MyReader_icon.png");//载入图片
                if (bmp != null) {
                    // Half the platform large-icon width on both sides: 96 px gives 48 x 48.
                    builder.setLargeIcon(Bitmap.createScaledBitmap(bmp, small_large_icon_width / 2, small_large_icon_width / 2, false));
                }
            }

            // 发出通知
            context.stopForeground(false);
            // The notification was kept by stopForeground(false), so this post replaces it under
            // ID 8.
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
            // The failure notification takes its title and text from NotificationHelper and then
            // gets a warning icon and no progress bar.
            builder = this.helper.getNotification("更新失败", title);

            // 设置通知在状态条上显示的文字
            builder.setTicker("更新失败：" + title)
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(android.R.drawable.stat_sys_warning);

            // stopForeground(false) leaves the foreground but keeps the notification, so the
            // failure state can replace it in place.
            context.stopForeground(false);

            //发出通知
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void cancelAll() {
        // True removes the foreground notification together with the foreground state.
        context.stopForeground(true);
    }

    public void dispose() {
        try {
            // Set before the teardown calls, so the flag stays true even if one of them throws.
            this.disposed = true;
            context.stopForeground(true);
            if (this.notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }
}
