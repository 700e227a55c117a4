/*
 * Lists saved feed entries grouped under their source accounts, built from the Mr_FeedFav table,
 * and lets the user save pages offline, share them, retry accounts that have nothing stored, and
 * pause or resume accounts. refreshAdapter drives every listing: it reads the account rows on the
 * calling thread, installs an empty adapter, and lets an AsyncTask query each account's entries
 * and append a header plus its entries through runOnUiThread. The snackbar field is shared with
 * that background loop: it shows progress, and setting it to null stops the loop. The list scroll
 * position is stored in preferences per host, saved in onPause and after a long-press save, and
 * restored while or after rows load. The same activity is the ActionMode.Callback for
 * multi-select, which collects adapter positions in positionSet.
 */
package com.dalteria.myreader.func.feed;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.ActionSheetDialog.OnSheetItemClickListener;
import com.dalteria.common.widgets.dialog.ActionSheetDialog.SheetItemColor;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.IconProvicer;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter.RecyclerItemCallBack;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter.ViewHolder;
import androidx.recyclerview.widget.DividerItemDecoration;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as its own ActionMode.Callback, so a mode started with startSupportActionMode(this)
 * reports its create, click and destroy events back here and keeps actionMode and positionSet in
 * step.
 */
public class GetFeedFavListActivity extends MyReaderActivity implements ActionMode.Callback {

    /**
     * Prefix of the preference key that stores the first visible row; mHostUrl is appended so each
     * host keeps its own position, and a null host gives the suffix "null".
     */
    public static final String FEEDFAVLIST_VSCROLLPOS = "FeedFavList_vScrollPos";
    /**
     * Sentinel passed as queryStr to refreshAdapter. It is never put into SQL; it switches the
     * listing to accounts that have no stored entries.
     */
    public static final String QUERY_SHOWFAILS = "SHOWFAILS";
    /**
     * Preference key for the wait, in seconds, between retries in refreshFails; every reader falls
     * back to 30 when it is unset.
     */
    public static final String   FEEDNEWS_TIMEOUT = "FEEDNEWS_TIMEOUT";
    protected String mUrl;
    protected String mTitle;
    protected String mParentId;
    protected String mType;
    protected String mHostUrl;
    protected int    hScrollPosition = -1; // 左右位置
    private RecyclerView recyclerView;
    private Snackbar     snackbar;
    private boolean      hideNonDone    = false;
    /**
     * Selects the listing that onResume and onQueryTextSubmit load: "shownewest", "showfail", or
     * the full list for any other value.
     */
    private String       mQueryStr      = "";
    /**
     * Map key added to each entry row, holding the title of the account header it is grouped
     * under.
     */
    public static final String GROUP_NAME     = "titletitle";
    /**
     * Non-null only while multi-select is active. Item clicks check it to toggle a selection
     * instead of opening the action sheet.
     */
    private ActionMode          actionMode;
    /**
     * Adapter positions selected in multi-select; cleared when the action mode is destroyed.
     */
    public  Set<Integer>        positionSet  = new HashSet<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreateContent( Bundle savedInstanceState) {
        setContentView(R.layout.activity_website_get);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        Toolbar toolbar;
        // On a fresh start the parameters come from the launch Intent; after recreation they come
        // from the saved Bundle instead.
        if (savedInstanceState == null) {
            mUrl = getIntent().getStringExtra("url");
            mTitle = getIntent().getStringExtra("title");
            mParentId = getIntent().getStringExtra("_id");
            mType = getIntent().getStringExtra("type");
            mHostUrl = getIntent().getStringExtra("hosturl");
            mQueryStr = getIntent().getStringExtra("mQueryStr");
           
        } else {
            mUrl = savedInstanceState.getString("url");
            mTitle = savedInstanceState.getString("title");
            mParentId = savedInstanceState.getString("_id");
            mType = savedInstanceState.getString("type");
            mHostUrl = savedInstanceState.getString("hosturl");
            // Read from the Intent in both branches; getIntent returns the same Intent after
            // recreation, so the listing mode is kept.
            mQueryStr = getIntent().getStringExtra("mQueryStr");
           
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            // Held by this one listener, so the double-click window is measured between
            // consecutive clicks on the toolbar only.
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long currentTimeMillis = System.currentTimeMillis();
                // Two clicks less than 300 ms apart count as a double click; a click at 0 ms and
                // another at 250 ms triggers it, one at 400 ms does not.
                if (currentTimeMillis - lastClickTime < 300) {
                    titleBarDoubleClick();
                }
                // Updated on every click, so a third quick click pairs with the second one and
                // fires again.
                lastClickTime = System.currentTimeMillis();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title carries today's month and day; the subtitle is later replaced with the item
        // count when a load finishes.
        getSupportActionBar().setTitle(format("新鲜收藏[{0}]", DateUtils.getCurrentDate("MM-dd")));
        getSupportActionBar().setSubtitle(mTitle);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        PreferenceManager.getDefaultSharedPreferences(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);

        FloatingActionButton fab_refresh = (FloatingActionButton) findViewById(R.id.fab_refresh);
        if (fab_refresh != null) {
            fab_refresh.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            // Both buttons get empty handlers and stay hidden, so no action here depends on them.
            fab_refresh.setVisibility(View.GONE);
        }
        FloatingActionButton fab_start = (FloatingActionButton) findViewById(R.id.fab_start);
        if (fab_start != null) {
            fab_start.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            fab_start.setVisibility(View.GONE);
        }

        MyReaderHelper.addOnOffsetChangedListener(appBarLayout, tabLayout, recyclerView, actionBarSize);
    }

    @Override
    public void titleBarDoubleClick() {
        // Posting defers the jump until the list has laid out, so findFirstVisibleItemPosition
        // reads current layout state.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.post(new Runnable() {

                @Override
                public void run() {
                    int position = findFirstVisibleItemPosition();
                    int scrollPos = 0;
                    // Acts as a toggle: near the top (first fully visible row below 20) it jumps
                    // to the saved position, otherwise to the top. At row 5 with 42 saved it goes
                    // to 42; at row 42 it goes to 0. A result of -1 also counts as near the top.
                    if (position < 20) {
                        // 读取上次离开时的滚动条位置
                        scrollPos = PreferencesUtils.getInt(GetFeedFavListActivity.this.getApplication(), FEEDFAVLIST_VSCROLLPOS + mHostUrl, 0);
                    } else {
                        scrollPos = 0;
                    }
                    recyclerView.scrollToPosition(scrollPos);
                }
            });
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // The typed query is not passed on. Filtering happens in refreshAdapter through the
        // inherited searchText, so the current listing mode is reloaded with it.
        if ("shownewest".equals(mQueryStr)) {
            showNewest();
        } else if ("showfail".equals(mQueryStr)) {
            showFails();
        } else {
            refreshAdapter(recyclerView, mParentId, "");
        }

        return super.onQueryTextSubmit(query);
    }

    /**
     * 刷新失败项
     * 
     * @param recyclerView
     * @param parentId
     *            当前分类Id
     * @param where
     */
    private void refreshFails(final RecyclerView recyclerView, final String parentId, String where) {
        // A second call while the snackbar is showing works as a cancel: dismissing and clearing
        // the field makes the background loop below stop at its next check.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
            return;
        }

        // Retries every row currently in the adapter, headers and entries alike, in list order.
        final IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
        final List<Map<String, String>> dataList = adapter.getDataMaps();
        snackbar = Snackbar.make(recyclerView, String.format("正在重试失败项，总共%s项", dataList.size()), Snackbar.LENGTH_INDEFINITE);
        snackbar.show();

        AsyncTask<List<Map<String, String>>, Integer, Map<String, String>> asyncTask = new AsyncTask<List<Map<String, String>>, Integer, Map<String, String>>() {

            @Override
            protected Map<String, String> doInBackground(List<Map<String, String>>... params) {
                List<Map<String, String>> dataList = params[0];

                int cnt = dataList.size();
                for (int i = 0; i < cnt; i++) {
                    // Checked before each item so that a cancel, or closing the activity, stops
                    // the run between sleeps.
                    if (GetFeedFavListActivity.this.snackbar == null || GetFeedFavListActivity.this.isFinishing()) {
                        break;
                    }
                    final Map<String, String> accountMap = dataList.get(i);
                    // Paused accounts are skipped, with no sleep, so they do not add to the total
                    // wait.
                    if (!String.valueOf(EnumState.PAUSE.state).equals(accountMap.get("state"))) {
                        accountMap.put("myreader.EXTRA_GET_MORE", String.valueOf(false));
                        accountMap.put("myreader.EXTRA_AUTO_FINISH", String.valueOf(true));
                        // Progress label such as "3/10"; the auto-finish flag is also passed so
                        // each opened list can close itself.
                        accountMap.put("myreader.EXTRA_INDEX_STR", String.format("%s/%s", i + 1, cnt));
                        MyReaderHelper.openFeedListActivity(recyclerView.getContext(), accountMap);

                        final String message = format("正在查询第{0}条，总共{1}条", i + 1, cnt); //$NON-NLS-1$
                        GetFeedFavListActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (GetFeedFavListActivity.this.snackbar != null) {
                                    GetFeedFavListActivity.this.snackbar.show();
                                    GetFeedFavListActivity.this.snackbar.setText(message);
                                }
                            }
                        });
                        try {
                            // Waits the configured number of seconds before the next item; with 10
                            // eligible items and the default 30 seconds a run takes about five
                            // minutes.
                            Thread.sleep(PreferencesUtils.getInt(getApplicationContext(), FEEDNEWS_TIMEOUT, 30) * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                // Clears the shared field so a later refreshAdapter or refreshFails call is not
                // taken as a cancel.
                if (GetFeedFavListActivity.this.snackbar != null) {
                    GetFeedFavListActivity.this.snackbar.dismiss();
                    GetFeedFavListActivity.this.snackbar = null;
                }

                String subtitle = null;
                int itemCount = ((IViewAdapter) recyclerView.getAdapter()).getItemCount();
                // The subtitle uses the count of all adapter rows, headers included. "*" means
                // every host; otherwise the label is picked by host, so 37 rows on the wxb host
                // reads "微小宝[37项]".
                if ("*".equals(mUrl)) {
                    subtitle = format("所有[{0}项]", itemCount); //$NON-NLS-1$
                } else if (EnumWebHost.chuansong.hostUrl.equals(mHostUrl)) {
                    subtitle = format("{0}[{1}项]", "传送门", itemCount); //$NON-NLS-2$
                } else if (EnumWebHost.aiweibang.hostUrl.equals(mHostUrl)) {
                    subtitle = format("{0}[{1}项]", "爱微帮", itemCount); //$NON-NLS-2$          
                } else if (EnumWebHost.newrank.hostUrl.equals(mHostUrl)) {
                    subtitle = format("{0}[{1}项]", "新榜", itemCount); //$NON-NLS-1$ //$NON-NLS-2$
                } else if (EnumWebHost.datagrand.hostUrl.equals(mHostUrl)) {
                    subtitle = format("{0}[{1}项]", "达观", itemCount); //$NON-NLS-1$ //$NON-NLS-2$
                } else if (EnumWebHost.gsdata.hostUrl.equals(mHostUrl)) {
                    subtitle = format("{0}[{1}项]", "清博", itemCount); //$NON-NLS-1$ //$NON-NLS-2$
                } else if (EnumWebHost.wxb.hostUrl.equals(mHostUrl)) {
                    subtitle = format("{0}[{1}项]", "微小宝", itemCount); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    subtitle = format("{0}[{1}项]", "其他", itemCount); //$NON-NLS-1$ //$NON-NLS-2$
                }

                if (subtitle != null && getSupportActionBar() != null) {
                    getSupportActionBar().setSubtitle(subtitle);
                }
            }
        };
        // A generic array cannot be created directly, so a raw List array is built and unchecked
        // for the varargs execute call.
        @SuppressWarnings("unchecked")
        List<Map<String, String>>[] params = new List[1];
        params[0] = dataList;
        asyncTask.execute(params);
    }

    /**
     * 从数据库中刷新列表
     * 
     * @param recyclerView
     * @param parentId
     *            当前分类Id
     * @param queryStr
     */
    @SuppressWarnings("unchecked")
    private void refreshAdapter(final RecyclerView recyclerView, final String parentId, final String queryStr) {
        // Same cancel toggle as in refreshFails: a call made while a load is still showing
        // progress stops that load and returns without reloading.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
            return;
        }
        List<Map<String, String>> parentDataList = new ArrayList<Map<String, String>>();
        String sql_common = "";


        // The preference defaults to true. Only when it is off is the account query limited to
        // rows in the INITED state, which hides paused accounts.
        if (!PreferencesUtils.getBoolean(this, "Show_Pause_FeedSrc", true)){//去掉暂停状态
            sql_common = "and state = " + EnumState.INITED.state;
        }else{//显示暂停状态
            sql_common = "";
        }


        // "*" selects every category row (type 2) across hosts, ordered by hosturl descending;
        // otherwise only the current host's categories are read.
        if ("*".equals(mUrl)) {
            String sql = String.format("select distinct * from %s where type = 2 %s " +
                    "order by %s DESC",  Mr_FeedFav.TABLE_NAME,
            		sql_common,
                    "hosturl");
            // The account rows are read on the calling thread; only the per-account entry queries
            // run in the background task.
            parentDataList = getDatabase().dbQuery(sql);
        } else {

            String sql = String.format("select distinct * from %s where type = 2 %s " +
            		"and hosturl = '%s'",     Mr_FeedFav.TABLE_NAME,
            		sql_common, StringUtils.replace(mHostUrl, "'", "''"));

            parentDataList = getDatabase().dbQuery(sql);

        }

        snackbar = Snackbar.make(recyclerView, String.format("从数据库中查询订阅文章，总共%s项分类", parentDataList.size()), Snackbar.LENGTH_INDEFINITE);
        snackbar.show();

        // 將會使用該變量做初始化
        final int vScrollPos = PreferencesUtils.getInt(getApplication(), FEEDFAVLIST_VSCROLLPOS + mHostUrl, 0);
        // 數據庫查詢需要或時，因此必須使用AsyncTask處理。

        AsyncTask<List<Map<String, String>>, Integer, Map<String, String>> asyncTask = new AsyncTask<List<Map<String, String>>, Integer, Map<String, String>>() {

            @Override
            protected Map<String, String> doInBackground(List<Map<String, String>>... params) {

                final List<Map<String, String>> feedCategoryList = params[0];

                // Runs once per account row. Each account issues its own entry query and posts one
                // UI update, so rows appear account by account.
                for (int index = 0; index < feedCategoryList.size(); index++) {
                    final Map<String, String> accountMap = feedCategoryList.get(index);


                    // Null means a second call or onPostExecute cleared the snackbar; the loop
                    // then stops, and any updates already posted still run.
                    if (GetFeedFavListActivity.this.snackbar == null) {
                        break;
                    }
                    // Entries are the type 0 rows that share the account's hosturl and url, bound
                    // through the two ? placeholders.
                    StringBuffer whereBuf = new StringBuffer(format("{0} = {1}", "type", 0));// 查询需要一个从节点（即FeedNews）

                    whereBuf.append(format(" and {0} = ? and {1} = ? ", "hosturl", "url"));

                    String[] whereValue = new String[] { accountMap.get("hosturl"), accountMap.get("url") };
                    // An extra condition, such as the date filter from showNewest, is appended as
                    // raw SQL. The fail sentinel is excluded because it only changes how results
                    // are used.
                    if (StringUtils.isNotBlank(queryStr) && !QUERY_SHOWFAILS.equals(queryStr)) {
                        whereBuf.append(format(" and {0} ", queryStr));
                    }

                    // Orders by hosturl, then newest updatetime first.
                    String sorder = format("{0},{1} DESC", "hosturl", "updatetime");// 倒序排序
                    List<Map<String, String>> dataList = getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, whereBuf, whereValue, sorder);

                    // In fail mode an account that has any stored entry is skipped, so only
                    // accounts with zero entries reach the list, each as a bare header.
                    if (QUERY_SHOWFAILS.equals(queryStr) && dataList != null && dataList.size() > 0) {//如果是获取失败项，只要有一项不为空即可
                        continue;
                    }
                    final String msg = format("正在查询第{0}条，总共{1}条", index + 1, feedCategoryList.size()); //$NON-NLS-1$
                    // Adapter changes must happen on the UI thread. The posted Runnable reuses
                    // accountMap, dataList and msg, captured for this iteration.
                    GetFeedFavListActivity.this.runOnUiThread(new Runnable() {


                        @Override
                        public void run() {
                            if (GetFeedFavListActivity.this.snackbar != null) {
                                GetFeedFavListActivity.this.snackbar.show();
                                GetFeedFavListActivity.this.snackbar.setText(msg);
                            }

                            // 添加头部项目（渠道项目标题）
                            String accountTitle = accountMap.get("title");
                            // The header row has type 2, which onBindViewHolder uses to draw it as
                            // a group title. It keeps state so a paused account can be marked.
                            Map<String, String> headerMap = new HashMap<String, String>();
                            headerMap.put("title", accountTitle);
                            headerMap.put("url", accountMap.get("url"));
                            headerMap.put("state", accountMap.get("state"));//用于识别项目是否暂停
                            headerMap.put("type", String.valueOf(2)); // 这里的type=2是分类标志，而不是数据类型
                            headerMap.put("updatetime", accountMap.get("updatetime"));
                            headerMap.put("author", accountTitle);

                            //这条代码是将头部项目，添加到数据列表里
                            if (StringUtils.isEmpty(searchText)) {
                                ((IViewAdapter) recyclerView.getAdapter()).addItem(-1, headerMap);
                            }
                            // 插入列表
                            for (int i = 0; i < dataList.size(); i++) {
                                Map<String, String> feedfavMap = dataList.get(i);

                                // Each entry's title gets the account title appended, e.g. "Title
                                // - Account". The search below matches against this combined
                                // title.
                                feedfavMap.put("title", feedfavMap.get("title") + " - " + accountTitle);
                                feedfavMap.put("author", accountTitle);
                                feedfavMap.put(GROUP_NAME, accountTitle);// 因为由 Header 项目＋Group 项目组成

                                // An entry is kept when there is no search text, or when its
                                // combined title or its url contains the text.
                                if (StringUtils.isEmpty(searchText)
                                        || feedfavMap.get("title").contains(searchText)
                                        || feedfavMap.get("url").contains(searchText)) //$NON-NLS-1$
                                {
                                    ((IViewAdapter) recyclerView.getAdapter()).addItem(-1, feedfavMap);// 加入到最后

                                    // When the row count reaches exactly the saved position, the
                                    // list scrolls there once, so restoring happens while later
                                    // accounts are still loading.
                                    int itemCount = recyclerView.getAdapter().getItemCount();
                                    if (itemCount == vScrollPos) {
                                        recyclerView.scrollToPosition(vScrollPos);// 滚动条回到上次的位置
                                    }
                                }
                            }

                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                // Runs after every posted Runnable has been queued. Clearing the field ends the
                // cancel toggle state for the next call.
                if (GetFeedFavListActivity.this.snackbar != null) {
                    GetFeedFavListActivity.this.snackbar.dismiss();
                    GetFeedFavListActivity.this.snackbar = null;
                }
                String subtitle = null;
                // The count includes header rows; the host-to-label mapping matches the one in
                // refreshFails.
                int itemCount = ((IViewAdapter) recyclerView.getAdapter()).getItemCount();
                if ("*".equals(mUrl)) {
                    subtitle = format("所有[{0}项]", itemCount); //$NON-NLS-1$
                } else if (EnumWebHost.chuansong.hostUrl.equals(mHostUrl)) {
                    subtitle = format("{0}[{1}项]", "传送门", itemCount); //$NON-NLS-2$
                } else if (EnumWebHost.aiweibang.hostUrl.equals(mHostUrl)) {
                    subtitle = format("{0}[{1}项]", "爱微帮", itemCount); //$NON-NLS-1$ //$NON-NLS-2$
                } else if (EnumWebHost.newrank.hostUrl.equals(mHostUrl)) {
                    subtitle = format("{0}[{1}项]", "新榜", itemCount); //$NON-NLS-1$ //$NON-NLS-2$
                } else if (EnumWebHost.datagrand.hostUrl.equals(mHostUrl)) {
                    subtitle = format("{0}[{1}项]", "达观", itemCount); //$NON-NLS-1$ //$NON-NLS-2$
                } else if (EnumWebHost.gsdata.hostUrl.equals(mHostUrl)) {
                    subtitle = format("{0}[{1}项]", "清博", itemCount); //$NON-NLS-1$ //$NON-NLS-2$
                } else if (EnumWebHost.wxb.hostUrl.equals(mHostUrl)) {
                    subtitle = format("{0}[{1}项]", "微小宝", itemCount); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    subtitle = format("{0}[{1}项]", "其他", itemCount); //$NON-NLS-1$ //$NON-NLS-2$
                }

                if (subtitle != null && getSupportActionBar() != null) {
                    getSupportActionBar().setSubtitle(subtitle);
                }

                // 滚动条回到上次的位置
                int listFirstItem = findFirstVisibleItemPosition();
                // If the list is still at the top after loading, the saved position is applied
                // again. The in-loop restore only fires when the count hits the position exactly.
                if (listFirstItem == 0) {
                    int vScrollPos = PreferencesUtils.getInt(getApplication(), FEEDFAVLIST_VSCROLLPOS + mHostUrl, 0);
                    recyclerView.scrollToPosition(vScrollPos);
                }
            }
        };
        // The task starts before the adapter is set, but its Runnables run on the UI thread only
        // after this method returns, so they always find the new adapter.
        asyncTask.execute(parentDataList);

        // Each refresh installs a fresh adapter on an empty list, so earlier rows are dropped
        // rather than merged.
        List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
        recyclerView.setAdapter(new DefaultRecyclerViewAdapter(this, dataList, new RecyclerItemCallBack() {

            @Override
            public void update(Map<String, String> newValueMap, int position) {

            }

            @Override
            public void onClick(final View view, final Map<String, String> itemValueMap, ViewHolder viewHolder, final int position) {
            	  // While multi-select is active a tap only toggles the row's selection, and the
            	  // sheet is not shown.
            	  if(actionMode!=null){
                      addOrRemove(position);
                      return;
                }
                // The sheet can be dismissed with back or by tapping outside it.
                ActionSheetDialog sheetDialog = new ActionSheetDialog(GetFeedFavListActivity.this).builder().setCancelable(true).setCanceledOnTouchOutside(true);
                sheetDialog.addSheetItem("离线保存", SheetItemColor.Blue, new OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        startOfflineService(itemValueMap, position);
                    }
                }).addSheetItem("系统分享", SheetItemColor.Blue, new OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        // Plain-text share through the system chooser, with the entry title and
                        // url in brackets as the text.
                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TITLE, itemValueMap.get("title") + " " + "(@读乐乐App)");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("[%s==%s]", itemValueMap.get("title"), itemValueMap.get("url")));

                        startActivity(Intent.createChooser(shareIntent, "分享链接"));// 系统提供了一个选择界面
                    }
                }).addSheetItem("分享微信好友", SheetItemColor.Blue, new OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        String title = itemValueMap.get("title");
                        String url = itemValueMap.get("url");
                        MyReaderHelper.shareToWechat(GetFeedFavListActivity.this, 0, url, title);
                    }
                }).addSheetItem("查看原始网页", SheetItemColor.Blue, new OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        // The original page opens from href, while the share items use url. The
                        // FeedNews extra is passed along to the browser.
                        final String url = itemValueMap.get("href");
                        final String title = itemValueMap.get("title");
                        Map<String, String> extraBundle = new HashMap<String, String>();
                        extraBundle.put("FeedNews", "true");
                        MyReaderHelper.openBrowserActivity(GetFeedFavListActivity.this, url, title, extraBundle);
                    }
                });
                // The retry item is offered only when the listing was loaded in fail mode.
                if (QUERY_SHOWFAILS.equals(queryStr)) {
                    sheetDialog.addSheetItem("重试失败项", SheetItemColor.Blue, new OnSheetItemClickListener() {

                        @Override
                        public void onClick(int which) {
                            IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
                            int cnt = viewAdapter.getItemCount();
                            // Opens the feed list for every adapter row in turn, with
                            // more-fetching off and the mode flag set, then reloads the fail
                            // listing.
                            for (int i = 0; i < cnt; i++) {
                                final Map<String, String> accountMap = viewAdapter.getData(i);
                                accountMap.put("myreader.EXTRA_GET_MORE", String.valueOf(false));
                                accountMap.put("myreader.EXTRA_MODE_HOOLIGAN", String.valueOf(true));// 流氓模式，强制返回已存在的数据
                                MyReaderHelper.openFeedListActivity(view.getContext(), accountMap);
                            }
                            refreshAdapter(recyclerView, mParentId, QUERY_SHOWFAILS);
                        }
                    });
                }
                sheetDialog.show();
            }

            @Override
            public boolean onLongClick(View view, final Map<String, String> itemValueMap, ViewHolder viewHolder, final int position) {
                // Long-press on an entry (type 0) starts an offline save and stores the first
                // visible row as this host's scroll position.
                if (String.valueOf(0).equals(itemValueMap.get("type"))) {
                    ToastUtils.show(view.getContext(), "开始保存网页:" + itemValueMap.get("title"));
                    startOfflineService(itemValueMap, position);

                    int vScrollPos = findFirstVisibleItemPosition();
                    PreferencesUtils.putInt(getApplication(), FEEDFAVLIST_VSCROLLPOS + mHostUrl, vScrollPos);
                    return true;
                } else if (String.valueOf(2).equals(itemValueMap.get("type"))) {
                    itemValueMap.put("myreader.EXTRA_GET_MORE", String.valueOf(false));
                    MyReaderHelper.openFeedListActivity(view.getContext(), itemValueMap);
                }
                return false;
            }
        }) {

            @Override
            public View getContentView() {
                return recyclerView;
            }

            @Override
            public void onBindViewHolder(final ViewHolder holder, final int position) {
                // mValues holds the adapter's row maps. type 2 rows are drawn entirely here and
                // return early; every other row uses the parent binding and is then styled.
                final Map<String, String> key = mValues.get(position);
                if (String.valueOf(2).equals(key.get("type"))) { // 组头是一个公共账号
                    // Headers are red by default; a paused header is switched to gray below.
                    holder.mTitleView.setTextColor(ContextCompat.getColor(context, R.color.item_red));
                    if (holder.mTitleView != null) {
                        String headerTitle = key.get("title") + "的新鲜事";
                        // A paused account shows "[已暂停订阅]" after its title; the others show only
                        // the title with "的新鲜事" appended.
                        if (String.valueOf(EnumState.PAUSE.state).equals(key.get("state"))) {//如果已经暂停，在标题后添加状态
                            headerTitle += "[已暂停订阅]";
                            holder.mTitleView.setText(headerTitle);
                            holder.mTitleView.setTextColor(ContextCompat.getColor(context, R.color.gray_50));  
                        }else {
                            holder.mTitleView.setText(headerTitle);
                        }                       
                    }

                    if (holder.mStatusBarView != null) {
                        holder.mStatusBarView.setText(key.get("url"));
                    }

                    // Group 项目单击，进入历史文章列表页

                    holder.mView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            ActionSheetDialog sheetDialog = new ActionSheetDialog(GetFeedFavListActivity.this).builder().setCancelable(false).setCanceledOnTouchOutside(true);
                            sheetDialog.addSheetItem("获取列表", SheetItemColor.Blue, new OnSheetItemClickListener() {

                                @Override
                                public void onClick(int which) {
                                    key.put("myreader.EXTRA_GET_MORE", String.valueOf(false));
                                    MyReaderHelper.openFeedListActivity(v.getContext(), key);
                                }
                            }).addSheetItem("查看原始网页", SheetItemColor.Blue, new OnSheetItemClickListener() {

                                @Override
                                public void onClick(int which) {
                                    final String url = key.get("url");
                                    final String title = key.get("title");
                                    MyReaderHelper.openBrowserActivity(GetFeedFavListActivity.this, url, title);
                                }
                            }).addSheetItem("移除", SheetItemColor.Blue, new OnSheetItemClickListener() {

                                @Override
                                public void onClick(int which) {
                                    holder.getAdapter().removeItem(position);
                                }
                            });

                            // Exactly one of resume or pause is offered. Each one updates the rows
                            // whose url matches the header's url, stamps updatetime, and then
                            // replaces the header in the adapter with the model's attributes.
                            if (String.valueOf(EnumState.PAUSE.state).equals(key.get("state"))) {//暂停状态        
                            	  sheetDialog.addSheetItem("恢复订阅", SheetItemColor.Blue, new OnSheetItemClickListener() {                        
                            		  
                            		  @Override
                          				public void onClick(int which) {
                            			  Mr_FeedFav model = new Mr_FeedFav();
                                          model.setState(EnumState.INITED);//切换状态
                                          model.setUpdateTime(DateUtils.getCurrentTime());
                                          Map<String, String> whereMap = new HashMap<String, String>();
                                          whereMap.put("url", key.get("url"));
                                          getDatabase().dbUpdate(model, whereMap);
                                          
                                          holder.getAdapter().updateItem(position, model.getAttributeMap());//刷新节点
                          				}                                
                                      });                              	
                            } else if (!String.valueOf(EnumState.PAUSE.state).equals(key.get("state"))) {//没有暂停
                            		sheetDialog.addSheetItem("暂停订阅", SheetItemColor.Blue, new OnSheetItemClickListener() {                        

        		                        @Override
        						     	public void onClick(int which) {
        		                         Mr_FeedFav model = new Mr_FeedFav();
        		                         model.setState(EnumState.PAUSE);//切换状态
        		                         model.setUpdateTime(DateUtils.getCurrentTime());
        		                         Map<String, String> whereMap = new HashMap<String, String>();
        		                         whereMap.put("url", key.get("url"));
        		                         getDatabase().dbUpdate(model, whereMap);
        		                         
        		                         holder.getAdapter().updateItem(position, model.getAttributeMap());//刷新节点
        						     	}
        		                    });
                            	}
                            sheetDialog.show();
                        }
                    });

                    // Long-press on a header goes straight to the account's list, the same as the
                    // first sheet item.
                    holder.mView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            key.put("myreader.EXTRA_GET_MORE", String.valueOf(false));
                            MyReaderHelper.openFeedListActivity(v.getContext(), key);
                            return true;
                        }
                    });
                    if (holder.mImageView != null) {
                        final String url = key.get("url");
                        if (StringUtils.isNotBlank(url)) {
                            // The header icon is chosen from the account url; entry rows below
                            // always use the WeChat favicon.
                            Integer resid = IconProvicer.getIconResource(url);
                            Glide.with(holder.mImageView.getContext()).load(resid).fitCenter().into(holder.mImageView);
                        }
                    }
                    return;
                }

                // The parent fills the common views, including the title text, before it is
                // recolored and extended below.
                super.onBindViewHolder(holder, position);// 父类实现holder相应项数据。否则子项目不会显示名称

                // DONE entries are drawn gray; any other state uses the holder's default color.
                if (String.valueOf(EnumState.DONE.state).equals(key.get("state"))) {
                    // 已完成项显示淡灰色
                    holder.mTitleView.setTextColor(ContextCompat.getColor(context, R.color.gray_50));
                } else {
                    // 未完成项显示默认颜色
                    holder.mTitleView.setTextColor(holder.color.getDefaultColor());
                }

                if (holder.mTitleView != null) {
                    String updateTime = key.get("updatetime");
                    // The update time is appended to the bound title, e.g. "Title - Account
                    // [updatetime]".
                    updateTime = format("{0} [{1}]", holder.mTitleView.getText(), updateTime);
                    holder.mTitleView.setText(updateTime);
                }

                if (holder.mStatusBarView != null) {
                    StringBuffer sBuf = new StringBuffer();
                    // The status line reads "[n] fuzzy-time, href", where n is the one-based row
                    // position including headers.
                    sBuf.append("[").append(position + 1).append("] ").append(DateUtils.getFuzzy2(key.get("timestamp"))).append(", ").append(key.get("href"));
                    holder.mStatusBarView.setText(sBuf.toString());
                }
       
                Glide.with(holder.mImageView.getContext()).load(R.drawable.favicon_weixin).fitCenter().into(holder.mImageView);               
            }
        });

    }

    /**
     * 找到第一个可见项目
     * 
     * @return
     */
    protected int findFirstVisibleItemPosition() {

        // Uses the first completely visible row, so a partly scrolled row is not counted.
        // LinearLayoutManager returns -1 when no row fits; other layout managers also give -1.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            return firstVisibleItemPosition;// 第一个可见项目
        }
        return -1;// 未找到可见项目
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only positions above 0 are saved, so leaving from the top, or with nothing visible,
        // keeps the earlier saved position.
        int vScrollPos = findFirstVisibleItemPosition();
        if (vScrollPos > 0) {
            PreferencesUtils.putInt(getApplication(), FEEDFAVLIST_VSCROLLPOS + mHostUrl, vScrollPos);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only when there is no adapter or no rows on screen, so returning from a child
        // screen keeps the current list and its scroll.
        if (recyclerView.getAdapter() == null || recyclerView.getChildCount() == 0) {
            recyclerView.post(new Runnable() {

                @Override
                public void run() {
                    if ("shownewest".equals(mQueryStr)) {
                        showNewest();
                    } else if ("showfail".equals(mQueryStr)) {
                        showFails();
                    } else {
                        refreshAdapter(recyclerView, mParentId, "");
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The pause-feed item's checkbox mirrors the Show_Pause_FeedSrc preference, which defaults
        // to true.
        getMenuInflater().inflate(R.menu.get_feednews_actions, menu);

        MenuItem showPauseFeedItem = menu.findItem(R.id.action_showPauseFeed);
        if (showPauseFeedItem != null) {

            if(PreferencesUtils.getBoolean(this, "Show_Pause_FeedSrc", true)){
                showPauseFeedItem.setChecked(true);
            }else{
                showPauseFeedItem.setChecked(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        // Up navigation goes through cancelFinish with the launch Intent instead of a plain
        // finish.
        case android.R.id.home:
            MyReaderHelper.cancelFinish(this, getIntent());
            return true;
        case R.id.action_actionMode:{
        	// A new mode is started only when none is active; onCreateActionMode stores it in
        	// actionMode.
        	if (actionMode == null){
        		actionMode=startSupportActionMode(this);	
            }
        	return true;
        }
        case R.id.action_refresh: {
            refreshAdapter(recyclerView, mParentId, "");
            return true;
        }
        // Asks for confirmation, showing the count of all adapter rows, before starting the timed
        // retry run.
        case R.id.action_refetchfail: {
            final IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
            new AlertSheetDialog(this).builder().setTitle("是否开始重新获取失败项目?").setMsg(String.format("总共 %s个", adapter.getItemCount())).setPositiveButton("重新获取", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    refreshFails(recyclerView, mParentId, QUERY_SHOWFAILS);
                }
            }).setNegativeButton("取消", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            }).show();
            return true;
        }
        case R.id.action_shownewest: {
            showNewest();
            return true;
        }
        case R.id.action_showfail: {
            showFails();
            return true;
        }
        case R.id.action_showPauseFeed: {
            // 取反
            item.setChecked(!item.isChecked());
            PreferencesUtils.putBoolean(this, "Show_Pause_FeedSrc", item.isChecked());
            refreshAdapter(recyclerView, mParentId, "");
            // 重新设置标题
            this.refreshActionBarTitle();
        }
        case R.id.action_settings: {
            return true;
        }
        case R.id.action_showdone: {
            // Flips the flag and reloads the list.
            hideNonDone = !hideNonDone;
            refreshAdapter(recyclerView, mParentId, "");
            return true;
        }
        case R.id.action_state_done: {
            new AlertSheetDialog(this).builder().setTitle("是否标记已完成?").setMsg("该操作不能回退").setPositiveButton("全部完成", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sets DONE on every row of type 0, across all hosts, and then reloads the
                    // list.
                    Mr_FeedFav statusModel = new Mr_FeedFav();
                    statusModel.setState(EnumState.DONE);
                    Map<String, String> whereMap = new HashMap<String, String>();
                    whereMap.put("type", String.valueOf(0));

                    getDatabase().dbUpdate(statusModel, whereMap);

                    ToastUtils.show(GetFeedFavListActivity.this, "数据已经被删除");
                    refreshAdapter(recyclerView, mParentId, "");
                }
            }).setNegativeButton("取消", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            }).show();
            break;
        }
        case R.id.action_clear: {

            new AlertSheetDialog(this).builder().setTitle("是否删除数据库数据?").setMsg("该操作不能回退").setPositiveButton("全部删除", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    snackbar = Snackbar.make(recyclerView, "正在删除新鲜事...", Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();

                    // Deletes every row whose href is not null, on the UI thread, then reloads the
                    // list.
                    StringBuffer whereBuf = new StringBuffer(format("{0} is not null", "href"));

                    getDatabase().dbDelete(Mr_FeedFav.TABLE_NAME, whereBuf.toString(), new String[0]);

                    ToastUtils.show(GetFeedFavListActivity.this, "数据已经被删除");
                    snackbar.dismiss();
                    snackbar = null;
                    refreshAdapter(recyclerView, mParentId, "");
                }
            }).setNegativeButton("取消", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            }).show();
            return true;
        }
        case R.id.action_timeout: {
            final EditText et = new EditText(this);

            // The dialog title shows the current value, 30 seconds when unset.
            int setSecond = PreferencesUtils.getInt(getApplicationContext(), FEEDNEWS_TIMEOUT, 30);
            new AlertDialog.Builder(this).setTitle(String.format("请输入超时时间(%s)秒", setSecond)).setIcon(android.R.drawable.sym_def_app_icon).setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String timeout = et.getText().toString();
                    // isNumeric accepts digits only, so empty input, signs and decimals are
                    // rejected with a prompt.
                    if (StringUtils.isNumeric(timeout)) {
                        PreferencesUtils.putInt(getApplicationContext(), FEEDNEWS_TIMEOUT, Integer.valueOf(et.getText().toString()));
                        ToastUtils.show(getApplicationContext(), "设置成功!");
                    } else {
                        ToastUtils.show(getApplicationContext(), "请输入超时时间!");
                    }
                }
            }).setNegativeButton("取消", null).show();
            return true;
        }
        default:
            return super.onOptionsItemSelected(item);
        }
        if (actionMode == null) {
            actionMode = startSupportActionMode(this);
        }
		return true;
    }

  
    private void addOrRemove(int position) {
        // Toggles the tapped position. Deselecting the last one finishes the mode, which clears
        // the set through onDestroyActionMode.
        if(positionSet.contains(position)){
            positionSet.remove(position);
        }else{
            positionSet.add(position);
        }
        
        // The title shows the count, e.g. "3 已选择", and the whole list is rebound so selection
        // marks update.
        if(positionSet.size()==0){
            actionMode.finish();
        }else{
            String title =  positionSet.size() + " 已选择";
            actionMode.setTitle(title);
            recyclerView.getAdapter().notifyDataSetChanged();
        }       
    }

  
	@Override
	public boolean onActionItemClicked(final  ActionMode mode, MenuItem item) {
		if (item.getItemId()==R.id.menu_delete){
			 new AlertSheetDialog(GetFeedFavListActivity.this).builder()
             .setTitle("URL 已经存在，是否覆盖?")
             .setText("是否清空收藏夹内容？")                                                     
             .setPositiveButton("清空", new View.OnClickListener() {
                 
                 @Override
                 public void onClick(View v) {   
                 	// Values are collected before any removal so that removing rows cannot shift
                 	// the positions still to be read. The set drops duplicate values.
                 	Set<String> urlset = new HashSet<String>();
                 	IViewAdapter adapter = ((IViewAdapter)recyclerView.getAdapter());
                 	
                 	for (Integer position:positionSet){
                 		// Each selected position is turned into the adapter's value for that row,
                 		// and rows are then removed by that value.
                 		String url = adapter.getValueAt(position);
                 		urlset.add(url);
                 		
                 	}
                 	for (String url : urlset){               		
                 		adapter.removeItem(url);
                 	}
                 		 
                    mode.finish();
                 }
             })
             .setNegativeButton("取消", new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {                              
                 }
             }).show();
               return true;
		}
		return false;
	}


	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Accepts a mode only when none is active; returning false makes the framework drop the
		// new one.
		if (this.actionMode==null){
			this.actionMode =mode;
		}else{
			return false;
		}
		mode.getMenuInflater().inflate(R.menu.menu_mulitchoice, menu);
		return true;
	}

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Nothing in the menu changes after creation, so false tells the framework no update was
        // made.
        return false;
    }
	

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clears the mode and its selection, then rebinds so no row stays marked as selected.
		this.actionMode =null;
		positionSet.clear();
       recyclerView.getAdapter().notifyDataSetChanged();
	}

	
    /**
     * 另开一个系统服务进行离线保存
     * 
     * @param itemValueMap
     */
    private void startOfflineService(final Map<String, String> itemValueMap, final int position) {

        try {
            final String url = itemValueMap.get("href");
            final String title = itemValueMap.get("title");
            final String author = itemValueMap.get("author");

            // Images are saved and videos are not. The title and author are passed so the service
            // can label the task.
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("EXTRA_START_SERVICE", true);
            extras.put("EXTRA_SAVE_IMAGES", true);
            extras.put("EXTRA_SAVE_VIDEOS", false);
            extras.put("EXTRA_TASK_TITLE", title);
            extras.put("EXTRA_TASK_AUTHOR", author);

            MyReaderHelper.startOfflineService(this, url, extras);

            // After the service starts, the row is marked DONE in the database, by href and type
            // 0, and in the adapter, so it turns gray.
            recyclerView.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        Mr_FeedFav statusModel = new Mr_FeedFav();
                        statusModel.setState(EnumState.DONE);
                        Map<String, String> whereMap = new HashMap<String, String>();
                        whereMap.put("href", url);
                        whereMap.put("type", String.valueOf(0));
                        getDatabase().dbReplace(statusModel, whereMap);

                        // The in-memory map is updated as well, so the adapter's copy matches the
                        // database without a reload.
                        itemValueMap.put("state", String.valueOf(EnumState.DONE.state));
                        ((IViewAdapter) recyclerView.getAdapter()).updateItem(position, itemValueMap);
                    } catch (Exception e) {

                    }
                }
            });

        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
            ToastUtils.show(this, "离线失败!请重试!");
        }
    }

    private void showFails() {
        refreshAdapter(recyclerView, mParentId, QUERY_SHOWFAILS);
    }

    private void showNewest() {
        // 只显示今天和昨天更新的项目
        String where = String.format("(%s like '%s%%' or %s like '%s%%')", "updatetime", DateUtils.getDate("yyyy-MM-dd", 0), "updatetime",
                DateUtils.getDate("yyyy-MM-dd", -1));
        refreshAdapter(recyclerView, mParentId, where);
    }

    @Override
    public void setupViewPager(ViewPager viewPager) {

    }

    /**
     * Every database access in this class goes through this instance obtained with the activity as
     * context.
     */
    protected DataBaseProxy getDatabase() {
        return DataBaseProxy.getInstance(this);
    }

    @Override
    protected String getReceiverName() {
        return "com.dalteria.myreader.func.webzip.RECEIVER";
    }

}
