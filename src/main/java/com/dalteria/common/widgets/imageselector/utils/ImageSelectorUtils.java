package com.dalteria.common.widgets.imageselector.utils;

import android.app.Activity;
import android.content.Intent;

import com.dalteria.common.widgets.imageselector.ImageSelectorActivity;

/**
 * Opens the image picker; the chosen paths come back in onActivityResult as the
 * ArrayList&lt;String&gt; extra SELECT_RESULT ("select_result").
 */
public class ImageSelectorUtils {
    public static final String SELECT_RESULT = "select_result";

    public static void openPhoto(Activity activity, int requestCode, boolean isSingle, int maxSelectCount) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra(ImageSelectorActivity.EXTRA_SINGLE, isSingle);
        intent.putExtra(ImageSelectorActivity.EXTRA_MAX_SELECT_COUNT, maxSelectCount);
        activity.startActivityForResult(intent, requestCode);
    }
}
