/*
 * Shows a single Zhihu Daily fragment inside the shared pager activity. With only one page, the
 * tab strip is collapsed to zero height. The floating button gets a refresh icon, and the menu's
 * sort action opens OrderByFeedActivity for a result. The class also overrides the button's hide
 * delay and supplies no receiver name.
 */
package com.dalteria.myreader.func.zhihu;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.func.feed.OrderByFeedActivity;
import com.dalteria.myreader.core.MyReaderFragment;

public class ZhihuDailyActivity extends MyReaderActivity {

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		super.onCreateContent(savedInstanceState);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		// The tab layout and the button are looked up by id and may be missing, so each is used
		// only when found.
		if(tabLayout!=null) {
			ViewGroup.LayoutParams mParams = tabLayout.getLayoutParams();
			// Zero height takes the tab strip out of view while it stays in the layout with its
			// visibility unchanged.
			mParams.height = 0;//modify layout height
			tabLayout.setLayoutParams(mParams);
		}		
	}

	@Override
	public void setupViewPager(ViewPager viewPager) {
		MyReaderAdapter adapter = new MyReaderAdapter(getSupportFragmentManager());
		adapter.addFragment(new ZhihuDailyFragment(), "知乎日报");
		viewPager.setAdapter(adapter);
	}

	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if (fab != null) {
			fab.setImageResource(R.drawable.ic_refresh_96);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feed_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_sort_by:
	        Intent intent = new Intent(getApplicationContext(), OrderByFeedActivity.class);
	        // The sort screen is started with the shared request code, so its result comes back
	        // through the same path as other screens started for a result.
	        startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getFabGoneDelay() {
		return 60000;
	}
	
	@Override
	protected String getReceiverName() {
		return null;
	}
}
