package com.dalteria.myreader.func.adskip;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Permission checks for the ad-skip feature.
 */
public class ADSUtils {

    /**
     * Whether this app may draw over other apps (always granted before Android 6).
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }
}
