package com.dalteria.common.app;

import android.app.Activity;

import com.dalteria.myreader.core.MyReaderHelper;

import java.util.Map;

/**
 * App-level screen helpers for the common screens.
 */
public class MyAppHelper {

    /**
     * Opens the order/filter screen (CommOrderByActivity) for a result, as
     * MyReaderHelper.openOrderByActivity does.
     */
    public static void openOrderByActivity(Activity activity, String orderKey, String orderByKey, String filterKey,
                                           String orderPref, String orderByPref, String filterPref,
                                           Map<String, String> data, int requestCode) {
        MyReaderHelper.openOrderByActivity(activity, orderKey, orderByKey, filterKey,
                orderPref, orderByPref, filterPref, data, requestCode);
    }
}
