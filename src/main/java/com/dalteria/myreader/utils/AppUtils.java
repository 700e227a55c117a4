package com.dalteria.myreader.utils;

import android.content.Context;

public class AppUtils {

    /**
     * versionCode of the installed app.
     */
    public static int getVersionCode(Context context) {
        return AndroidUtils.getLocalVersion(context);
    }
}
