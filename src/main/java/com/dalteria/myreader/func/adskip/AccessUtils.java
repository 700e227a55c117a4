package com.dalteria.myreader.func.adskip;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Accessibility-settings checks.
 */
public class AccessUtils {

    /**
     * True when the user has turned the given accessibility service of this app on in system settings.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> serviceClass) {
        String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabledServices)) {
            return false;
        }
        ComponentName expected = new ComponentName(context, serviceClass);
        // The setting is a ':'-separated list of flattened component names.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabledServices);
        for (String flattened : splitter) {
            ComponentName enabled = ComponentName.unflattenFromString(flattened);
            if (expected.equals(enabled)) {
                return true;
            }
        }
        return false;
    }
}
