package com.dalteria.myreader.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.NotificationHelper;
import com.dalteria.myreader.func.favorite.AddFavoriteActivity;
import com.dalteria.myreader.func.offline.AddOfflineActivity;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.PreferencesUtils;

/**
 * Watches the clipboard while the preference notify_clipboard is on. A copied url is broadcast as
 * MyReaderHelper.RECEIVER_CLIPBOARD (extra EXTRA_TEXT) and offered in a notification: a tap saves
 * it offline, the action adds it to the favourites.
 */
public class ClipBoardService extends Service implements ClipboardManager.OnPrimaryClipChangedListener {
    private static final String NOTIFY_CLIPBOARD = "notify_clipboard";
    private static final int NOTIFICATION_ID = 1100;
    private ClipboardManager clipboard;
    private String lastUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.addPrimaryClipChangedListener(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!PreferencesUtils.getBoolean(this, NOTIFY_CLIPBOARD, true)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onPrimaryClipChanged() {
        if (!PreferencesUtils.getBoolean(this, NOTIFY_CLIPBOARD, true)) {
            stopSelf();
            return;
        }
        String text = MyReaderHelper.getClipboardText(this).trim();
        // The same url copied again is offered only once.
        if (text.equals(lastUrl) || !PatternUtils.matchesUrl(text)) {
            return;
        }
        lastUrl = text;

        Intent broadcast = new Intent(MyReaderHelper.RECEIVER_CLIPBOARD);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("EXTRA_TEXT", text);
        sendBroadcast(broadcast);

        Intent offline = new Intent(this, AddOfflineActivity.class);
        offline.putExtra("EXTRA_TEXT", text);
        offline.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent favorite = new Intent(this, AddFavoriteActivity.class);
        favorite.putExtra("EXTRA_TEXT", text);
        favorite.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        NotificationHelper helper = new NotificationHelper(this);
        NotificationCompat.Builder builder = helper.getNotification("复制了网址，点击离线保存", text)
                .setContentIntent(PendingIntent.getActivity(this, 1, offline, flags))
                .addAction(0, "收藏网页", PendingIntent.getActivity(this, 2, favorite, flags));
        helper.notify(NOTIFICATION_ID, builder);
    }

    @Override
    public void onDestroy() {
        if (clipboard != null) {
            clipboard.removePrimaryClipChangedListener(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
