/*
 * Builds the news screen's tabbed pager and adds a refresh-style floating button and a sort menu
 * action. With no function_filter, four source tabs are shown. Otherwise three tabs are shown, and
 * the filter's leading fragment class name picks which one opens first. After a page completes,
 * the floating button hides itself five seconds later.
 */
package com.dalteria.myreader.func.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.func.feed.OrderByFeedActivity;
import com.dalteria.myreader.core.MyReaderFragment;

public class NewsActivity extends MyReaderActivity {

    @Override
    public void setupViewPager(ViewPager viewPager) {
        // Tabs appear in the order of the addFragment calls, so the index values below must match
        // that order.
        MyReaderAdapter adapter = new MyReaderAdapter(getSupportFragmentManager());
        // A null or empty filter selects the default four-tab set; the else branch relies on
        // function_filter being non-null.
        if (function_filter == null || function_filter.length() == 0) {
            adapter.addFragment(new BaiduFeedFragment(), "百度订阅");
            adapter.addFragment(new SogouTopFragment(), "搜狗微信");
            adapter.addFragment(new WeixinTopFragment(), "公众号文章");
            adapter.addFragment(new BaijiaTopFragment(), "百度百家");
        } else {
            adapter.addFragment(new BaijiaTopFragment(), "百度家");
            adapter.addFragment(new SogouTopFragment(), "搜狗家");
            adapter.addFragment(new ZhuanlanTopFragment(), "知乎专栏");

            // The index stays -1 when no class-name prefix matches, and Math.max turns that into
            // 0, so an unknown filter opens the first tab. For example, a filter starting with
            // ZhuanlanTopFragment's class name gives 2, the third tab.
            int index = -1;
            if (function_filter.startsWith(BaijiaTopFragment.class.getName())) {
                index = 0;
            } else if (function_filter.startsWith(SogouTopFragment.class.getName())) {
                index = 1;
            } else if (function_filter.startsWith(ZhuanlanTopFragment.class.getName())) {
                index = 2;
            } else if (function_filter.startsWith(SogouTopFragment.class.getName())) {
                index = 3;
            }
            adapter.setCurrentItem(Math.max(index, 0));
        }
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setImageResource(R.drawable.ic_refresh_96);

            // The cast assumes the button's parent is a CoordinatorLayout; under any other parent
            // it throws ClassCastException. BOTTOM | END pins the button to the bottom trailing
            // corner.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            params.gravity = Gravity.BOTTOM | Gravity.END;
        }
    }

    @Override
    public void refreshActionBarTitle() {
        super.refreshActionBarTitle();

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            viewPager.getChildCount();
        }
    }

    @Override
    public void onPageComplete(ViewPager viewPager) {
        super.onPageComplete(viewPager);
        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null) {
            // postDelayed runs the hide on the UI thread 5000 ms later, so the button stays
            // visible for five seconds after each completed page.
            fab.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fab != null) {
                        fab.setVisibility(View.GONE);
                    }
                }
            }, 5000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feednews_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sort_by) {
            Intent intent = new Intent(getApplicationContext(), OrderByFeedActivity.class);
            // The chosen ordering comes back through onActivityResult with request code
            // REQ_FOR_RESULT. Returning true marks the item handled, so super does not also
            // process it.
            startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getReceiverName() {
        return null;
    }

}
