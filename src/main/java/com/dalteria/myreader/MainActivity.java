/*
 * Runs the app's main screen: a toolbar, a navigation drawer and a ViewPager whose single page is
 * a MainListFragment built from the function_filter intent extra. onCreateContent sets things up
 * in order: it honors an EXIT_APP extra that ends the process, then wires the drawer, the pager
 * and the tabs, and can open the drawer on request. Toolbar items and drawer items start other
 * screens. onOptionsItemClick and the file-chooser callbacks forward to the list fragment, held
 * both in mainListFragment and in the pager adapter. Back must be pressed twice within two seconds
 * to finish.
 */
package com.dalteria.myreader;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.mybtchat.MyBtChatActivity;
import com.dalteria.myreader.app.MyReaderAppcation;
import com.dalteria.myreader.app.update.UpdateApk;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.func.offline.AddOfflineActivity;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends MyReaderActivity implements
		SearchView.OnQueryTextListener, IProtectedClass,
		OnFragmentInteractionListener {
	private DrawerLayout mDrawerLayout;
	/**
	 * Time of the last back press that showed the exit hint. Zero means none yet, so the first
	 * press always shows the hint, because the current time minus zero far exceeds the interval.
	 */
	private long currentBackPressedTime = 0;
	private static final int BACK_PRESSED_INTERVAL = 2000;
	/**
	 * Same instance that setupViewPager hands to the adapter. The chooser callbacks reach it
	 * through this field and do nothing while it is still null.
	 */
	private MainListFragment mainListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);

		// Set up the toolbar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle("读乐乐");

		// Read before the exit check and before setupViewPager, which passes it to the list
		// fragment's constructor.
		function_filter = getIntent().getStringExtra("function_filter");
		boolean exitApp = getIntent().getBooleanExtra("EXIT_APP", false);
		// An EXIT_APP extra finishes the activity and kills the process. The return keeps the rest
		// of the setup from running.
		if (exitApp) {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
			return;
		}
		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Kept in a field because the home button and the drawer listener open and close it later.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		if (navigationView != null) {
			setupDrawerContent(navigationView);
		}

		// Set up the ViewPager with the sections adapter.
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		if (viewPager != null) {
			setupViewPager(viewPager);
		}

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		if (tabLayout != null) {
			// Tab titles come from MainAdapter.getPageTitle, so this must follow setupViewPager,
			// which installs the adapter.
			tabLayout.setupWithViewPager(viewPager);
		}

		boolean openDrawer = getIntent().getBooleanExtra("openDrawer", false);
		if (openDrawer) {
			mDrawerLayout.openDrawer(Gravity.START);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		// The home indicator is set to the menu icon in onCreateContent, so this button opens the
		// drawer instead of navigating up.
		case android.R.id.home:
			mDrawerLayout.openDrawer(Gravity.START);
			return true;
		case R.id.action_add:
			intent = new Intent(getApplicationContext(), AddOfflineActivity.class);
			startActivity(intent);
			return true;
		case R.id.action_bluetoothchat:
			intent = new Intent(this, MyBtChatActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		case R.id.action_openbrowser:
			MyReaderHelper.openBrowserActivity(this, "https://m.baidu.com",
					"百度一下");
			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends a menu click to the page the pager is showing. It returns false, meaning unhandled,
	 * when there is no pager, when the page is not a MainListFragment, or when the fragment
	 * throws.
	 */
	@Override
	protected boolean onOptionsItemClick(MenuItem item) {
		if (viewPager == null || viewPager.getCurrentItem() == -1) {
			return false;
		}
		int currentItem = viewPager.getCurrentItem();
		if (currentItem == -1) {
			return false;
		}
		// getItem yields the fragment on screen because instantiateItem keeps the adapter's list
		// in step with the FragmentManager.
		MainAdapter adapter = (MainAdapter) viewPager.getAdapter();
		Fragment fragment = adapter.getItem(currentItem);
		if (fragment instanceof MainListFragment) {
			try {
				return ((MainListFragment) fragment).onOptionsItemClick(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Keeps fragments and titles in two parallel lists filled only by addFragment, so index i of
	 * one matches index i of the other.
	 */
	static class MainAdapter extends FragmentPagerAdapter {
		private final List<Fragment> mFragments = new ArrayList<>();
		private final List<String> mFragmentTitles = new ArrayList<>();

		public MainAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addFragment(Fragment fragment, String title) {
			mFragments.add(fragment);
			mFragmentTitles.add(title);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		/**
		 * After recreation, the FragmentManager can return a restored fragment instead of the one
		 * that was added. Writing it back into the list keeps getItem pointing at the instance
		 * actually displayed.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			this.mFragments.set(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTitles.get(position);
		}
	}

	@Override
	public void setupViewPager(ViewPager viewPager) {
		// Only one page is added, so the pager and the tab strip each show a single entry.
		MainAdapter adapter = new MainAdapter(getSupportFragmentManager());
		mainListFragment = new MainListFragment(function_filter);
		adapter.addFragment(mainListFragment, "功能列表");
		viewPager.setAdapter(adapter);
	}

	private void setupDrawerContent(NavigationView navigationView) {
		navigationView
				.setNavigationItemSelectedListener(new NavigationItemSelectedListener());
	}

	private class NavigationItemSelectedListener implements
			NavigationView.OnNavigationItemSelectedListener {

		@Override
		public boolean onNavigationItemSelected(MenuItem item) {
			Intent intent;

			// Closes the drawer before handling the item, so it is not left open when another
			// screen starts or this one finishes.
			mDrawerLayout.closeDrawers();
			switch (item.getItemId()) {
			case R.id.nav_home:
				intent = new Intent(MainActivity.this, MenuManageActivity.class);
				MainActivity.this.startActivity(intent);
				// Finishing after the launch takes this screen off the back stack once the menu
				// management screen opens.
				MainActivity.this.finish();
				break;
			case R.id.nav_setting:
				openSettingActivity();
				break;
			case R.id.nav_internal_storage:
				intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
				MainActivity.this.startActivity(intent);
				break;
			case R.id.nav_bingrb0:
				MyReaderHelper.openBrowserActivity(MainActivity.this,
						"http://cn.bing.com/?rb=0");
				break;
			case R.id.nav_weibo:
				MyReaderHelper.openBrowserActivity(MainActivity.this,
						"http://weibo.com");
				break;
			case R.id.nav_github:
				MyReaderHelper
						.openBrowserActivity(MainActivity.this,
								"https://github.com/example-user/example-repo/blob/master/README.md");
				break;
			case R.id.nav_myweibo:
				MyReaderHelper.openBrowserActivity(MainActivity.this,
						"https://m.weibo.cn/u/1234567890");
				break;
			case R.id.nav_update:
				// Both stored update values are reset to zero before startUpdate runs;
				// updatePreference is called after it.
				PreferencesUtils.putLong(MainActivity.this,
						UpdateApk.UPDATE_VERSION, 0);
				PreferencesUtils.putLong(MainActivity.this,
						UpdateApk.PREFERENCE_LASTMODIFIED, 0);

				UpdateApk.startUpdate(MainActivity.this);
				UpdateApk.updatePreference(MainActivity.this);
				break;
			case R.id.nav_exit:
				MyReaderAppcation.forceStopPackage(MainActivity.this);
				break;
			}

			return true;
		}
	}

	// Press back twice within the interval to exit.
	@Override
	public void onBackPressed() {
		// Example: a press at 10000 ms with a stored 0 is more than 2000 apart, so it stores 10000
		// and shows the hint. A press at 11500 is 1500 apart and finishes. A press at 12500
		// instead is 2500 apart, so it shows the hint again and resets the stored time.
		if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
			currentBackPressedTime = System.currentTimeMillis();
			ToastUtils.show(this, "再按一次返回键退出程序");
		} else {
			finish();
		}
	}

	@Override
	protected String getReceiverName() {
		return null;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public void onSelectDirectory(String path) {
		// File-chooser results go only to the list fragment; before setupViewPager has run they
		// are dropped.
		if (mainListFragment != null) {
			mainListFragment.onSelectDirectory(path);
		}
	}

	@Override
	public void onSelectFiles(File[] files) {
		if (mainListFragment != null) {
			mainListFragment.onSelectFiles(files);
		}
	}

	@Override
	public void onCancelChooser() {
		if (mainListFragment != null) {
			mainListFragment.onCancelChooser();
		}
	}
}
