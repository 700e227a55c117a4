/*
 * Hosts the web-zip screens as four tabs in a view pager and connects the action bar to them. The
 * floating button stays visible only on the first tab, the site list. The add action opens
 * AddWebSiteActivity for a result, just as the site list's okPressed does.
 */
package com.dalteria.myreader.func.webzip;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderFragment;

public class WebZipActivity extends MyReaderActivity {

	public void setupViewPager(ViewPager viewPager) {
		MyReaderAdapter adapter = new MyReaderAdapter(getSupportFragmentManager());
		// Tab order matters: refreshActionBarTitle treats index 0 as this site list.
		adapter.addFragment(new WebSiteListFragment(), "网站列表");
		adapter.addFragment(new WebPageListFragment(), "网页网页");
		adapter.addFragment(new PostSyncListFragment(), "活动任务");
		adapter.addFragment(new PostDoneListFragment(), "历史记录");
		viewPager.setAdapter(adapter);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webzip_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void refreshActionBarTitle() {
		super.refreshActionBarTitle();
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		if (viewPager == null)
			return;
		// The button is toggled only when the pager has more than one child view; with zero or one
		// child it keeps its earlier visibility.
		if (viewPager.getChildCount() > 1) {
			int index = viewPager.getCurrentItem();
			FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
			if (fab == null)
				return;
			if (index == 0) {
				fab.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE hides the button but keeps its layout space.
				fab.setVisibility(View.INVISIBLE);
			}
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_settings:
			return true;
		case R.id.action_add:
			Intent intent = new Intent(getApplicationContext(), AddWebSiteActivity.class);
			startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String getReceiverName() {
		return "com.dalteria.myreader.func.webzip.RECEIVER";
	}
}
