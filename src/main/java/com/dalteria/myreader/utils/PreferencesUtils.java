package com.dalteria.myreader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * App values kept in their own preferences file. The settings screen copies its choices in here,
 * so its own typed values (e.g. the text of offline_capture_quality) never clash with these.
 */
public class PreferencesUtils {

    public static final String PREFERENCE_NAME = "myreader_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean putString(Context context, String key, String value) {
        return getPreferences(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static boolean putInt(Context context, String key, int value) {
        return getPreferences(context).edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, -1);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static boolean putLong(Context context, String key, long value) {
        return getPreferences(context).edit().putLong(key, value).commit();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        return getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static boolean putStringSet(Context context, String key, Set<String> values) {
        return getPreferences(context).edit().putStringSet(key, values).commit();
    }

    /**
     * Returns a copy the caller may change; an empty set when the key is missing.
     */
    public static Set<String> getStringSet(Context context, String key) {
        return getStringSet(context, key, new LinkedHashSet<String>());
    }

    /**
     * Returns a copy of the stored set, or defaultValue itself when the key is missing.
     */
    public static Set<String> getStringSet(Context context, String key, Set<String> defaultValue) {
        Set<String> values = getPreferences(context).getStringSet(key, null);
        return values == null ? defaultValue : new LinkedHashSet<>(values);
    }

    public static boolean removeStringSet(Context context, String key) {
        return getPreferences(context).edit().remove(key).commit();
    }
}
