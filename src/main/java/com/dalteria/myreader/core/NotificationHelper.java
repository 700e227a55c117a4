/*
 * Builds and posts this app's notifications through a wrapped Context. On Android O and later the
 * constructor registers one notification channel, and every builder made here is bound to that
 * channel's id. getNotification gives each builder a common title format, launcher icons and
 * auto-cancel, and callers may adjust it further. notify posts a finished builder through a
 * NotificationManager that is fetched lazily and then cached. The two settings methods open system
 * notification screens, but only when some activity can handle them.
 */
package com.dalteria.myreader.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.dalteria.myreader.R;

/**
 * 通知栏设置
 */
public class NotificationHelper extends ContextWrapper {

    /**
     * Builders created on O and later carry this id, so what they post lands in the channel that
     * createNotificationChannel registers.
     */
    public static final String CHANNEL_ID = "dulele";

    private static final String CHANNEL_NAME = "读乐乐App";
    private static final String CHANNEL_DESCRIPTION = "读乐乐App通知设置";
    private NotificationManager mNotificationManager;
    private NotificationChannel mNotificationChannel;

    public NotificationHelper(Context context) {
        super(context);

        // The channel is created here so that it already exists before any builder from this
        // helper is posted. Creating a channel that already exists only updates its name and
        // description.
        createNotificationChannel();
    }

    public void createNotificationChannel() {
        // Android has no channels below O, so nothing is registered there and mNotificationChannel
        // stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationChannel.setDescription(CHANNEL_DESCRIPTION);
            getNotificationManager().createNotificationChannel(mNotificationChannel);
        }
    }

    public NotificationCompat.Builder getNotification(String info, String content) {
        // A number of 0 makes formatTitle return info unchanged.
        return getNotification(info, content, 0);
    }

    public NotificationCompat.Builder getNotification(String info, String content, int number) {

        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            // With no channel available, the priority sets how prominent the notification is,
            // matching the channel's default importance.
            builder = new NotificationCompat.Builder(this);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        // The launcher bitmap is decoded again on every call. Auto-cancel dismisses the
        // notification when it is tapped, and callers may override any of these settings on the
        // returned builder.
        builder.setContentTitle(formatTitle(info, number))
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true);

        return builder;
    }

    /**
     * Send a notification.
     *
     * @param id      The ID of the notification
     * @param builder The notification builder to use
     */
    public void notify(int id, NotificationCompat.Builder builder) {
        // If getSystemService returned null, the notification is dropped without any error.
        if (getNotificationManager() != null) {
            getNotificationManager().notify(id, builder.build());
        }
    }

    /**
     * 打开指定通知渠道的设置
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void openChannelSetting(String channelId) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);

        // startActivity would throw if no activity resolved the intent, so the intent is checked
        // first and the call is skipped otherwise.
        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
            startActivity(intent);
    }

    /***
     * 打开所有通知渠道的设置
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void openNotificationSetting() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
            startActivity(intent);
    }

    /**
     * Get the notification manager.
     * <p>
     * Utility method as this helper works with it a lot.
     *
     * @return The system service NotificationManager
     */
    private NotificationManager getNotificationManager() {
        // The service is looked up on first use and then reused for every later call.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);

        }
        return mNotificationManager;
    }

    public static String formatTitle(String info, int number) {
        // Only counts above 1 get a prefix: formatTitle("Saving", 3) gives "#3 Saving", while a
        // count of 1, 0 or a negative count returns "Saving" as given.
        if (number > 1) {
            return String.format("#%s %s", number, info);
        } else {
            return info;
        }
    }

}
