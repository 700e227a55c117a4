/*
 * Hosts the favorites tabs in a view pager, together with the menu actions around them.
 * setupViewPager chooses the tabs from the inherited function_filter. The menu toggles two static
 * flags, and its add, sort and search items open other activities for a result that the inherited
 * refreshAdapter handles.
 */
package com.dalteria.myreader.func.favorite;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.func.offline.TaskResFragment;
import com.dalteria.myreader.func.search.SearchActivity;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.core.MyReaderFragment;

public class FavoriteActivity extends MyReaderActivity {

    @Override
    public void setupViewPager(ViewPager viewPager) {
        MyReaderAdapter adapter = new MyReaderAdapter(getSupportFragmentManager());
            // No filter shows the favorites and recommendation tabs, plus the resource list when
            // the enable_taskres preference is on (it defaults to off). A filter starting with the
            // FavoriteListFragment class name shows only the first two tabs, and any other filter
            // adds no tabs.
            if (function_filter == null || function_filter.length() == 0) {
                adapter.addFragment(new FavoriteListFragment(), "收藏夹");
                adapter.addFragment(new FavoriteOnlineFragment(), "推荐");

                boolean enable_taskres = PreferencesUtils.getBoolean(this, "enable_taskres", false);
                if (enable_taskres) {
                    adapter.addFragment(new TaskResFragment(), "资源列表");
                }
            } else if (function_filter.startsWith(FavoriteListFragment.class.getName())) {
                adapter.addFragment(new FavoriteListFragment(), "收藏夹");
                adapter.addFragment(new FavoriteOnlineFragment(), "推荐");
            }
        viewPager.setAdapter(adapter);
        // Starts on the page that the adapter reports as current.
        viewPager.setCurrentItem(adapter.getCurrentItem());
    }

    @Override
    protected String getReceiverName() {
        // Receiver name the base class asks for; the value sits under the offline package name.
        return "com.dalteria.myreader.func.offline.RECEIVER";
    }

    /**
     * Static, so the toggle outlives this activity instance and is shared by every instance in the
     * process.
     */
    public static boolean listenCopyLink = false;
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favorite_activity_actions, menu);
        MenuItem item_listenCopyLink = menu.findItem(R.id.action_listenCopyLink);
        if (item_listenCopyLink != null) {
            item_listenCopyLink.setChecked(listenCopyLink);
        }
        MenuItem item_no_photo = menu.findItem(R.id.action_no_photo);
        if (item_no_photo != null) {
            item_no_photo.setChecked(BrowserActivity.disableImage);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Re-reads the static image flag each time the menu is shown, because
        // BrowserActivity.disableImage is public and can change after the menu was created.
        MenuItem item = menu.findItem(R.id.action_no_photo);
        if (item != null) {
            item.setChecked(BrowserActivity.disableImage);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void openOptionsMenu() {
        super.openOptionsMenu();
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        // Add and sort come back on 1024 (MyReaderFragment.REQ_FOR_RESULT), which reloads the list.
        switch (item.getItemId()) {
            case R.id.action_no_photo:
                // The checked state is flipped by hand, then copied into the static flag held by
                // BrowserActivity.
                item.setChecked(!item.isChecked());
                BrowserActivity.disableImage = item.isChecked();
                return true;

            case R.id.action_listenCopyLink:
                item.setChecked(!item.isChecked());
                listenCopyLink = item.isChecked();
                return true;

            case R.id.action_add:
                startActivityForResult(new Intent(getApplicationContext(), AddFavoriteActivity.class), MyReaderFragment.REQ_FOR_RESULT);
                return true;

            case R.id.action_search_adv:
                // Search uses its own request code, 28, rather than the list-reload code.
                startActivityForResult(new Intent(getApplicationContext(), SearchActivity.class), 28);
                return true;

            case R.id.action_sort_by:
                startActivityForResult(new Intent(getApplicationContext(), OrderByFavoriteActivity.class), MyReaderFragment.REQ_FOR_RESULT);
                return true;

            case R.id.action_webview:
                // Opens the in-app browser on the Bing home page.
                MyReaderHelper.openBrowserActivity(getApplicationContext(), "http://cn.bing.com/?rb=0");
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getFabGoneDelay() {
        return -1;
    }

    @Override
    protected void refreshAdapter(int requestCode, int resultCode, Intent data) {
        super.refreshAdapter(requestCode, resultCode, data);
    }
}
