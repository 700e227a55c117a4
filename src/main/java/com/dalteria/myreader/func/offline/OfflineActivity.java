/*
 * Hosts the offline-reading screen as tabs in a ViewPager: by default saved articles, tasks, an
 * optional resource list and a recycle bin, or a single tab chosen by the inherited
 * function_filter. The options menu opens AddOfflineActivity, the sort and filter screen
 * OrderByOfflineActivity, search, and the system storage settings. Directory picks are forwarded
 * to the current fragment, and the floating button is shown only on the first two tabs.
 * repairOfflineDatas re-queues stored rows in two states through
 * MyReaderHelper.startOfflineService and deletes each row after queuing it.
 */
package com.dalteria.myreader.func.offline;

import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.func.search.SearchActivity;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.core.MyReaderFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineActivity extends MyReaderActivity implements OnFragmentInteractionListener {
    /**
     * Same extra name that AddOfflineActivity reads with getBooleanExtra to decide whether to save
     * immediately.
     */
    public static final String KEY_STARTSERVICE = "startService";

    @Override
    public void setupViewPager(ViewPager viewPager) {
        MyReaderAdapter adapter = new MyReaderAdapter(getSupportFragmentManager());
        // With no filter, every tab is added. The resource list appears only when the
        // enable_taskres preference is on (default off), which moves the recycle bin from index 2
        // to 3.
        if (function_filter==null || function_filter.length()==0) {
            adapter.addFragment(new OfflineListFragment(), "已离线");
            adapter.addFragment(new TaskListFragment(), "离线任务");
            if (PreferencesUtils.getBoolean(this, "enable_taskres", false)) {
                adapter.addFragment(new TaskResFragment(), "资源列表");
            }
            adapter.addFragment(new TaskDeletedFragment(), "回收站");
        } else {
            // A filter starting with a fragment's class name shows just that tab. For the saved
            // list, text after "#" (for example "…OfflineListFragment#abc" gives "abc") is passed
            // along with function_tags and function_query. A filter matching none of the three
            // leaves the adapter empty.
            if (function_filter.startsWith(OfflineListFragment.class.getName())) {
                String[] parts = function_filter.split("#");
                if (parts.length > 1) {
                    adapter.addFragment(new OfflineListFragment(parts[1], function_tags, function_query), "已离线");
                } else {
                    adapter.addFragment(new OfflineListFragment(), "已离线");
                }
            } else if (function_filter.startsWith(TaskListFragment.class.getName())) {
                adapter.addFragment(new TaskListFragment(), "离线任务");
            } else if (function_filter.startsWith(TaskDeletedFragment.class.getName())) {
                adapter.addFragment(new TaskDeletedFragment(), "回收站");
            }
        }
        viewPager.setAdapter(adapter);
    }

    @Override
    public TabLayout setupWithViewPager(final ViewPager viewPager) {
        TabLayout tabLayout = super.setupWithViewPager(viewPager);
        if (tabLayout!=null && viewPager!=null && function_filter!=null && function_filter.length()>0) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
            }
        }
        return tabLayout;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.offline_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSelectDirectory(String path) {
        // Nothing happens when no fragment is selected.
        if (getSelectedFragment() != null) {
            getSelectedFragment().onSelectDirectory(path);
        }
    }

    @Override
    public void refreshActionBarTitle() {
        super.refreshActionBarTitle();
        ViewPager viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        // This applies only when the pager has more than one child view. The button is visible on
        // indexes 0 and 1 and hidden on every later tab, whether index 2 is the resource list or
        // the recycle bin.
        if (viewPager!=null && viewPager.getChildCount()>1) {
            int index = viewPager.getCurrentItem();
            FloatingActionButton fab = this.findViewById(R.id.fab);
            if (fab == null) return;
            if (index == 0 || index == 1) {
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                Intent i = new Intent(getApplicationContext(), AddOfflineActivity.class);
                startActivity(i);
                return true;

            case R.id.action_sort_by:
                i = new Intent(getApplicationContext(), OrderByOfflineActivity.class);
                // Opened for a result so the list can react when the user confirms;
                // OrderByOfflineActivity writes its choices to preferences before finishing.
                startActivityForResult(i, MyReaderFragment.REQ_FOR_RESULT);
                return true;

            case R.id.action_search_adv:
                startActivityForResult(new Intent(getApplicationContext(), SearchActivity.class), 28);
                return true;

            case R.id.action_storage:
                startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean appBarAutoCollapse() {
        return true;
    }

    @Override
    protected String getReceiverName() {
        return "com.dalteria.myreader.func.offline.RECEIVER";
    }

    /**
     * Re-queues rows whose state column is 0 or 3, lowest _id first, with images on, videos off
     * and override on, copying title and websrc into the task extras.
     */
    public void repairOfflineDatas() {
        Object[] params = new Object[]{"state"};
        String where = format("({0} = ? or {0} = ?)", params);
        StringBuffer whereCauses = new StringBuffer(where);
        String[] whereStates = new String[]{"0", "3"};
        String orderby = format("{0} {1}", "_id", "ASC");

        DataBaseProxy dataBaseProxy = DataBaseProxy.getInstance(OfflineActivity.this);
        List<Map<String, String>> list = dataBaseProxy.dbQuery(Mr_Offline.TABLE_NAME
                , whereCauses, whereStates, orderby);

        for (Map<String, String> map :
                list) {
            String url = map.get("url");
            Map<String, Object> extra = new HashMap<>();
            extra.put("EXTRA_START_SERVICE", true);
            extra.put("EXTRA_SAVE_IMAGES", true);
            extra.put("EXTRA_SAVE_VIDEOS", false);
            extra.put("EXTRA_SAVE_VIDEOS", false);
            extra.put("EXTRA_OVER_RIDE", true);
            extra.put("EXTRA_TASK_TITLE", map.get("title"));
            extra.put("EXTRA_TASK_AUTHOR", map.get("websrc"));
            MyReaderHelper.startOfflineService(this, url, extra);

            // Each row is deleted by _id right after its task is started, so a row whose
            // startOfflineService call throws is not reached and stays in the table.
            Map<String, String> whereArgs = new HashMap<>();
            whereArgs.put("_id", map.get("_id"));
            dataBaseProxy.dbDelete(Mr_Offline.TABLE_NAME, whereArgs);
        }
    }

}
