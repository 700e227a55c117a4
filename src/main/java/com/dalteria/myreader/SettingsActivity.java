/*
 * Shows the preference screen inside an activity with a toolbar, and declares the key strings its
 * fragment matches against. onCreate inflates the layout, adds a SettingsFragment only on first
 * creation, and turns on the Up button, which finishes the activity. In onPreferenceTreeClick,
 * three keys open system settings pages, listed checkbox keys are copied into PreferencesUtils as
 * booleans, and the capture-quality text is stored as an int when it is a number from 11 to 100.
 * The capture-quality field also sends its change listener through that same method, so a typed
 * value is checked as soon as it is entered.
 */
package com.dalteria.myreader;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.StringUtils;

public class SettingsActivity extends MyReaderActivity {
    /**
     * Assigned only when the fragment is created here; after a restore it stays null, because the
     * restored fragment is reused.
     */
    private SettingsFragment mSettingsFragment;
    /**
     * Each constant is a preference key compared against preference.getKey(), so its value must
     * equal the key in R.xml.preferences for its branch to run.
     */
    public static final String SETTING_FETCH_BY_WEBVIEW = "fetch_by_webview";
    public static final String SETTING_DELETE_MD5_FILES = "delete_md5_files";
    public static final String SETTING_MD5_BLACKLIST = "enable_black_md5";

    public static final String SETTING_OFFLINE_BEAUTIFUL_HTML = "offline_beautiful_html";
    public static final String SETTING_OFFLINE_BEAUTIFUL_HTML_IMAGEFLAG = "offline_beautiful_html_imagesflag";
    public static final String SETTING_OFFLINE_SAVE_FRAMES = "offline_save_frames";
    public static final String SETTING_OFFLINE_RENAME_MD5BYTES = "offline_rename_md5bytes";
    public static final String SETTING_WEBVIEW_OPTIMIZED_READ = "webview_optimized_read";
    public static final String SETTING_ENABLE_TASKRES = "enable_taskres";
    public static final String SETTING_REMOVE_SVG_TAG = "remove_svg_tag";
    public static final String SETTING_WEBSAVER_DOWNLOADMANAGER = "pagesaver_downloadmanager";
    public static final String SETTING_WEBSAVER_NOTIFY_FINISHED = "offline_notify_finished";
    /**
     * Stored as an int after range checking, unlike the boolean checkbox keys.
     */
    public static final String SETTING_OFFLINE_CAPTURE_QUALITY = "offline_capture_quality";
    public static final String SETTING_OFFLINE_CLEAR_SCRIPTS = "offline_clear_scripts";
    public static final String SETTING_OFFLINE_TYPE_WIFI = "offline_type_wifi";
    public static final String SETTING_NOTIFY_CLIPBOARD = "notify_clipboard";
    public static final String SETTING_NOTIFY_OFFLINETASK = "notify_offlinetask";
    public static final String SETTING_ENABLE_EXITSAFE_WEBVIEW = "enable_exitsafe_webview";
    public static final String SETTING_TOOLBAR_ENTERALWAYS = "toolbar_enteralways";

    public static final String SETTING_VIEW_IMAGE_READER = "view_image_reader";
    public static final String SETTING_VIEW_IMAGE_FLEX = "view_image_flex";
    public static final String SETTING_APP_WEIBO = "app_weibo";
    public static final String SETTING_APP_GITHUB = "app_github";
    public static final String SETTING_APP_UPDATE = "app_update";
    public static final String SETTING_APP_LOGOUT = "app_logout";
    public static final String SETTING_APP_INFO = "app_info";
    public static final String SETTING_DMR_INFO = "dmr_info";
    public static final String SETTING_STORAGE_INFO = "storage_info";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Add the settings fragment to the 'settings_container' view.
        if (savedInstanceState == null) {
            mSettingsFragment = new SettingsFragment();
            replaceFragment(R.id.settings_container, mSettingsFragment);
        }

        // Set up the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("首选项");

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Uses the platform FragmentManager because PreferenceFragment is an android.app.Fragment,
     * which the androidx support manager does not host.
     */
    public void replaceFragment(int containerViewId, Fragment fragment) {
        getFragmentManager().beginTransaction().replace(containerViewId, fragment).commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setupViewPager(ViewPager viewPager) {

    }

    @Override
    protected String getReceiverName() {
        return null;
    }

    /**
     * Shows the preferences and stores changed values.
     */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences must be inflated before findPreference below can find the
            // capture-quality entry. Its listener writes the new text into the field and passes it
            // through onPreferenceTreeClick, whose true result for this key accepts the change.
            addPreferencesFromResource(R.xml.preferences);
            // The typed value reaches the preference only when its dialog closes: mirror it then.
            findPreference(SETTING_OFFLINE_CAPTURE_QUALITY).setOnPreferenceChangeListener((p, v) -> {
                ((EditTextPreference) p).setText(String.valueOf(v)); return onPreferenceTreeClick(null, p); });
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

            // The constant is the receiver of equalsIgnoreCase, so a preference without a key
            // simply fails this test.
            if (SETTING_APP_INFO.equalsIgnoreCase(preference.getKey())) { // 应用程序信息
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds a package: URI from this class's Java package name to open the app's own
                // details page.
                intent.setData(Uri.fromParts("package", SettingsActivity.class.getPackage()
                        .getName(), null));
                startActivity(intent);
                return true;
            } else if (SETTING_DMR_INFO.equalsIgnoreCase(preference.getKey())) { // 下载信息
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Opens the details page of the system downloads provider package instead of this
                // app's page.
                intent.setData(Uri.parse("package:com.android.providers.downloads"));
                startActivity(intent);
                return true;
            } else if (SETTING_STORAGE_INFO.equalsIgnoreCase(preference.getKey())) {
                Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                startActivity(intent);
                return true;
            } else if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                switch (preference.getKey()) {
                    case SETTING_OFFLINE_BEAUTIFUL_HTML:
                    case SETTING_OFFLINE_BEAUTIFUL_HTML_IMAGEFLAG:
                    case SETTING_OFFLINE_RENAME_MD5BYTES:
                    case SETTING_OFFLINE_SAVE_FRAMES:
                    case SETTING_OFFLINE_CLEAR_SCRIPTS:
                    case SETTING_REMOVE_SVG_TAG:
                    case SETTING_OFFLINE_TYPE_WIFI:
                    case SETTING_WEBSAVER_DOWNLOADMANAGER:
                    case SETTING_WEBSAVER_NOTIFY_FINISHED:
                    case SETTING_ENABLE_TASKRES:
                    case SETTING_NOTIFY_CLIPBOARD:
                    case SETTING_NOTIFY_OFFLINETASK:
                    case SETTING_ENABLE_EXITSAFE_WEBVIEW:
                    case SETTING_TOOLBAR_ENTERALWAYS:
                    case SETTING_WEBVIEW_OPTIMIZED_READ:
                    case SETTING_VIEW_IMAGE_READER:
                    case SETTING_VIEW_IMAGE_FLEX:
                    case SETTING_FETCH_BY_WEBVIEW:
                    case SETTING_DELETE_MD5_FILES:
                    case SETTING_MD5_BLACKLIST:
                        PreferencesUtils.putBoolean(this.getActivity(), preference.getKey(),
                                checkBoxPreference.isChecked());
                        return true;
                    default:
                        break;
                }
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                switch (preference.getKey()) {
                    case SETTING_OFFLINE_CAPTURE_QUALITY:
                        // Example: "50" is numeric and within 11 to 100, so 50 is stored. "10" and
                        // "150" pass the number check but fail the range, so the stored int stays
                        // as it was. Non-numeric text stores nothing.
                        if (StringUtils.isNumeric(editTextPreference.getText())) {
                            int value = Integer.valueOf(editTextPreference.getText());
                            // 数据检查
                            if (value > 10 && value <= 100) {
                                PreferencesUtils.putInt(this.getActivity(), preference.getKey(), value);
                            }
                        }
                        // Returns true whether or not a value was stored, so the change listener
                        // accepts every edit to this field.
                        return true;
                    default:
                        break;
                }
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }
}
