package com.dalteria.myreader.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

/**
 * A SharedPreferences file holding objects as Gson JSON strings, one per key.
 */
public class ComplexPreferences {
    private static final Gson GSON = new Gson();
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    private ComplexPreferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static ComplexPreferences getComplexPreferences(Context context, String name) {
        return new ComplexPreferences(context, name);
    }

    /**
     * Staged until commit(); an object with no key is skipped.
     */
    public void putObject(String key, Object object) {
        if (key == null) {
            return;
        }
        editor.putString(key, GSON.toJson(object));
    }

    public boolean commit() {
        return editor.commit();
    }

    /**
     * Null when the key is absent or its value does not parse as the class.
     */
    public <T> T getObject(String key, Class<T> clazz) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }
}
