package com.dalteria.myreader.app.update;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.preference.ComplexPreferences;
import com.dalteria.myreader.preference.PreferenceHost;
import com.dalteria.myreader.utils.AssetsUtils;
import com.dalteria.myreader.utils.NetUtils;
import com.dalteria.myreader.utils.PreferencesUtils;

/**
 * UpdateApk.updatePreference as a task: at most once in 72 hours fetches PreferenceHost.json (the
 * url given to execute, else UpdateApk.PREFERENCEHOST_JSON_URL) and stores each host in the
 * "PreferenceHost" ComplexPreferences; without an answer the hosts come from the asset
 * styler/HostStyler.json.
 */
public class UpdatePrefTask extends AsyncTask<String, Integer, PreferenceHost[]> {
    private static final long INTERVAL = 60 * 60 * 72 * 1000L;
    private final Context context;
    private boolean skipped;

    public UpdatePrefTask(Context context) {
        this.context = context;
    }

    @Override
    protected PreferenceHost[] doInBackground(String... params) {
        long lastModified = PreferencesUtils.getLong(context, UpdateApk.PREFERENCE_LASTMODIFIED, 0);
        if (System.currentTimeMillis() - lastModified < INTERVAL) {
            skipped = true;
            return null;
        }
        try {
            if (!NetUtils.isConnected(context)) {
                return null;
            }
            String url = params != null && params.length > 0 ? params[0] : UpdateApk.PREFERENCEHOST_JSON_URL;
            String json = UpdateApk.getJsonFromUrl(context, url);
            return new Gson().fromJson(json, PreferenceHost[].class);
        } catch (Exception ex) {
            CrashHandler.getInstance().handleException(ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(PreferenceHost[] result) {
        if (skipped) {
            return;
        }
        ComplexPreferences hostPrefs = ComplexPreferences.getComplexPreferences(context, "PreferenceHost");
        PreferenceHost[] hosts = result;
        if (hosts == null) {
            String json = AssetsUtils.loadText(context, "styler/HostStyler.json");
            hosts = new Gson().fromJson(json, PreferenceHost[].class);
        } else {
            PreferencesUtils.putLong(context, UpdateApk.PREFERENCE_LASTMODIFIED, System.currentTimeMillis());
        }
        if (hosts == null) {
            return;
        }
        for (PreferenceHost host : hosts) {
            hostPrefs.putObject(host.getUrl(), host);
        }
        hostPrefs.commit();
    }
}
