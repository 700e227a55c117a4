package com.dalteria.myreader.utils;

import android.content.Context;

public class WifiUtils {

    /**
     * True when any network is connected.
     */
    public static boolean isNetWorkAvailable(Context context) {
        return NetUtils.isConnected(context);
    }
}
