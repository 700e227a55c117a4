/*
 * Shows the app's preference screen from R.xml.preferences inside a toolbar activity. The
 * SETTING_* constants are preference keys. SettingsFragment matches them on click: three keys open
 * system settings pages, the listed checkbox keys are copied into PreferencesUtils, and the
 * capture-quality text is checked and stored as an int. The fragment is added only on first
 * creation, and the toolbar's up button closes the activity.
 */
package com.dalteria.myreader.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.StringUtils;

public class SettingsActivity extends MyReaderActivity {
	/**
	 * Preference keys that onPreferenceTreeClick compares with Preference.getKey().
	 */
	public final static String SETTING_APP_INFO = "app_info";
	public final static String SETTING_APP_UPDATE = "app_update";
	public final static String SETTING_APP_WEIBO = "app_weibo";
	public final static String SETTING_APP_GITHUB = "app_github";
	public final static String SETTING_APP_LOGOUT = "app_logout";
	public final static String SETTING_TOOLBAR_ENTERALWAYS = "toolbar_enteralways";
	public final static String SETTING_ENABLE_EXITSAFE_WEBVIEW = "enable_exitsafe_webview";
	public final static String SETTING_FETCH_BY_WEBVIEW = "fetch_by_webview";
	public final static String SETTING_WEBVIEW_OPTIMIZED_READ = "webview_optimized_read";
	public final static String SETTING_VIEW_IMAGE_READER = "view_image_reader";
	public final static String SETTING_VIEW_IMAGE_FLEX = "view_image_flex";
	public final static String SETTING_OFFLINE_TYPE_WIFI = "offline_type_wifi";
	public final static String SETTING_NOTIFY_CLIPBOARD = "notify_clipboard";
	public final static String SETTING_NOTIFY_OFFLINETASK = "notify_offlinetask";
	public final static String SETTING_WEBSAVER_NOTIFY_FINISHED = "offline_notify_finished";
	public final static String SETTING_WEBSAVER_DOWNLOADMANAGER = "pagesaver_downloadmanager";
	public final static String SETTING_OFFLINE_RENAME_MD5BYTES = "offline_rename_md5bytes";
	public final static String SETTING_OFFLINE_CLEAR_SCRIPTS = "offline_clear_scripts";
	public final static String SETTING_OFFLINE_SAVE_FRAMES = "offline_save_frames";
	public final static String SETTING_ENABLE_TASKRES = "enable_taskres";
	public final static String SETTING_OFFLINE_CAPTURE_QUALITY = "offline_capture_quality";
	public final static String SETTING_DMR_INFO = "dmr_info";
	public final static String SETTING_STORAGE_INFO = "storage_info";
	public final static String SETTING_OFFLINE_BEAUTIFUL_HTML = "offline_beautiful_html";
	public final static String SETTING_OFFLINE_BEAUTIFUL_HTML_IMAGEFLAG = "offline_beautiful_html_imagesflag";
	public final static String SETTING_MD5_BLACKLIST = "enable_black_md5";
	public final static String SETTING_DELETE_MD5_FILES = "delete_md5_files";
	public final static String SETTING_REMOVE_SVG_TAG = "remove_svg_tag";

	/**
	 * Assigned only on first creation; after the activity is recreated this stays null while
	 * FragmentManager restores the fragment it already holds.
	 */
	private SettingsFragment mSettingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Adding the fragment only when there is no saved state avoids stacking a new fragment
		// over the one FragmentManager restores.
		if (savedInstanceState == null) {
			// 显示设置fragment
			mSettingsFragment = new SettingsFragment();
			replaceFragment(R.id.settings_container, mSettingsFragment);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);// 设置App默认的toolbar为actionBar
		toolbar.setTitle("首选项");// 设置App默认Toolbar标题

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * replace removes whatever fragment is in the container before adding the new one; commit
	 * schedules the transaction rather than running it immediately.
	 */
	public void replaceFragment(final int layoutId, Fragment fragment) {
		FragmentManager fm = getFragmentManager();
		fm.beginTransaction().replace(layoutId, fragment).commit(); // 提交修改
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled on the action bar arrives here and closes the settings screen.
		case android.R.id.home:// 在onCreate方法中定义的toolbar上返回按钮的回调函数
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected String getReceiverName() {
		return null;
	}

	@Override
	public void setupViewPager(ViewPager viewPager) {

	}

	/**
	 * Handles preference clicks by key: opening system pages, mirroring checkbox states into
	 * PreferencesUtils and validating the capture quality. Keys it does not handle go to the
	 * default handling.
	 */
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.preferences);
		}

		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
				Preference preference) {
			// equalsIgnoreCase returns false for a null key, so a preference without a key skips
			// these three branches.
			if (SETTING_APP_INFO.equalsIgnoreCase(preference.getKey())) {
				// 跳转到系统的应用管理界面
				Intent intent = new Intent(
						android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// Builds a package:<this app's package name> URI, so the system opens this app's
				// own details page.
				Uri uri = Uri.fromParts("package", getActivity()
						.getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
				return true;
			} else if (SETTING_DMR_INFO.equalsIgnoreCase(preference.getKey())) {
				// 跳转到系统的应用管理界面
				Intent intent = new Intent(
						android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// Opens the details page of the system downloads provider rather than this app's.
				Uri packageURI = Uri.parse("package:com.android.providers.downloads");
				intent.setData(packageURI);
				startActivity(intent);

				return true;
			} else if (SETTING_STORAGE_INFO
					.equalsIgnoreCase(preference.getKey())) {
				// 跳转到系统的存储管理界面
				Intent intent = new Intent(
						android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
				startActivity(intent);
				return true;
			} else if (preference instanceof CheckBoxPreference) {
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
				// Both case groups write the same way, the key with the current checked state; a
				// checkbox whose key is in neither group falls through to the default handling at
				// the end.
				switch (preference.getKey()) {
				case SettingsActivity.SETTING_WEBVIEW_OPTIMIZED_READ:
				case SettingsActivity.SETTING_FETCH_BY_WEBVIEW:
				case SettingsActivity.SETTING_VIEW_IMAGE_READER:
				case SettingsActivity.SETTING_VIEW_IMAGE_FLEX:
				case SettingsActivity.SETTING_OFFLINE_TYPE_WIFI:
				case SettingsActivity.SETTING_NOTIFY_OFFLINETASK:
				case SettingsActivity.SETTING_NOTIFY_CLIPBOARD:
				case SettingsActivity.SETTING_WEBSAVER_DOWNLOADMANAGER:
				case SettingsActivity.SETTING_TOOLBAR_ENTERALWAYS:
				case SettingsActivity.SETTING_ENABLE_EXITSAFE_WEBVIEW:
					PreferencesUtils.putBoolean(getActivity(),
							preference.getKey(), checkBoxPreference.isChecked());
					return true;
				case SettingsActivity.SETTING_OFFLINE_SAVE_FRAMES:
				case SettingsActivity.SETTING_OFFLINE_BEAUTIFUL_HTML:
				case SettingsActivity.SETTING_OFFLINE_BEAUTIFUL_HTML_IMAGEFLAG:
				case SettingsActivity.SETTING_ENABLE_TASKRES:
				case SettingsActivity.SETTING_OFFLINE_CLEAR_SCRIPTS:
				case SettingsActivity.SETTING_OFFLINE_RENAME_MD5BYTES:
				case SettingsActivity.SETTING_MD5_BLACKLIST:
				case SettingsActivity.SETTING_DELETE_MD5_FILES:
				case SettingsActivity.SETTING_REMOVE_SVG_TAG:
					PreferencesUtils.putBoolean(getActivity(),
							preference.getKey(), checkBoxPreference.isChecked());
					return true;
				}
			} else if (preference instanceof EditTextPreference) {
				EditTextPreference textPreference = (EditTextPreference) preference;
				switch (preference.getKey()) {
				case SettingsActivity.SETTING_OFFLINE_CAPTURE_QUALITY:
					// The value is stored only if it is numeric and within 11 to 100; "85" is
					// saved as 85, while "10" or "abc" saves nothing. The click counts as handled
					// either way.
					String quality = textPreference.getText();
					if(StringUtils.isNumeric(quality))
					{
						int qualityValue = Integer.valueOf(quality);
						if (qualityValue > 10 && qualityValue <= 100)
						{
							PreferencesUtils.putInt(getActivity(),
									preference.getKey(), qualityValue);
						}
					}
					return true;
				}
			}
			// Reached for preferences of other types and for checkbox or text keys not listed
			// above.
			return super.onPreferenceTreeClick(preferenceScreen, preference);// 调用默认的处理
		}
	}
}
