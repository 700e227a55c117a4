/*
 * Hosts the image-folder browser as a single ImageFolderHtmlFragment page in the inherited view
 * pager. The sort menu item opens CommOrderByActivity with the preference keys under which
 * ordering and filter choices are stored. A successful result for request code 29 is forwarded to
 * the visible page when that page implements IGestureSupport.
 */
package com.dalteria.myreader.func.browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.ext.CommOrderByActivity;
import com.dalteria.myreader.ext.lock.IGestureSupport;
import com.dalteria.myreader.core.MyReaderFragment;

/**
 * 首页：图片文件夹活动
 */
public class ImageFolderHtmlActivity extends MyReaderActivity {

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		super.onCreateContent(savedInstanceState);
	}

	@Override
	public void setupViewPager(ViewPager mViewPager) {
		// One adapter with a single titled page; onActivityResult depends on this adapter type to
		// find the fragment.
		MyReaderAdapter adapter = new MyReaderAdapter(getSupportFragmentManager());
		adapter.addFragment(new ImageFolderHtmlFragment(), "图片浏览器");
		mViewPager.setAdapter(adapter);
	}

	@Override
	protected void onInit(Bundle bundle) {
		super.onInit(bundle);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setImageResource(R.drawable.ic_add_96);
        }
	}

	@Override
	protected int getFabGoneDelay() {
		// 30 * 1000 gives 30000 as this screen's fab delay value.
		return 30 * 1000;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_imagefolder_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_sort_by:
			// The three extras name preference keys, not values, so the sort screen can read and
			// write the image-folder ordering and filter settings.
			Intent intent = new Intent(this.getApplicationContext(), CommOrderByActivity.class);
			intent.putExtra("order_key", "imagefolder_order");
			// orderby key
			intent.putExtra("orderby_key", "imagefolder_orderby");
			intent.putExtra("filter_key", "imagefolder_filter");
			this.startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	protected String getReceiverName() {
		// Returns null as this screen's receiver name.
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 29 with RESULT_OK is forwarded, and then only when the pager still
		// holds a MyReaderAdapter.
		if (29 == requestCode && resultCode == RESULT_OK) {
			if (viewPager != null && viewPager.getAdapter() instanceof MyReaderAdapter) {
                int currentPos = viewPager.getCurrentItem();
				MyReaderAdapter adapter = (MyReaderAdapter) viewPager.getAdapter();
				Fragment fragment = adapter.getItem(currentPos);
				// The result's data is passed unchanged to the current fragment's gesture handler.
				if (fragment instanceof IGestureSupport) {
					((IGestureSupport) fragment).gesture(data);
				}
			}
		}
		// super is called for every result, including those forwarded above.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
