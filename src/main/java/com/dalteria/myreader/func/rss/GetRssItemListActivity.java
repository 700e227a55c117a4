/*
 * Shows the entries of one RSS feed as a scrolling list and fetches them over the network on
 * demand. onCreateContent reads the feed address and title, then builds a RecyclerView whose rows
 * are string maps held by a TimelineRecyclerViewAdapter. refreshAdapter loads the feed on a
 * background AsyncTask, writes the feed's metadata to the database and turns each entry into an
 * Mr_RssItem. On the UI thread it then appends every entry whose "url" is not yet listed. onResume
 * starts a fetch while no rows are shown. Selection mode uses an ActionMode and positionSet, which
 * the adapter also reads to highlight rows.
 */
package com.dalteria.myreader.func.rss;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.api.html.HtmlMaker;
import com.dalteria.myreader.api.rss.MediaThumbnail;
import com.dalteria.myreader.api.rss.RSSFeed;
import com.dalteria.myreader.api.rss.RSSItem;
import com.dalteria.myreader.api.rss.RSSReader;
import com.dalteria.myreader.app.CrashHandler;
import androidx.recyclerview.widget.DividerItemDecoration;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.TimelineRecyclerViewAdapter;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_RssFeed;
import com.dalteria.myreader.db.dao.Mr_RssItem;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class GetRssItemListActivity extends MyReaderActivity implements ActionMode.Callback {

    /**
     * Feed address from the "url" extra or saved bundle; it is the address loaded, the key for the
     * feed record, and the FeedUrl stored on every item and used when clearing.
     */
    protected String mUrl;

    /**
     * Shown as the subtitle and in the fetch message, and written into each row's "author" key
     * when the row is bound.
     */
    protected String mTitle;

    private RecyclerView recyclerView;

    /**
     * Non-null only while selection mode is active; a tap then toggles selection instead of
     * opening the browser.
     */
    private ActionMode actionMode;

    /**
     * Also acts as a busy marker: refreshAdapter treats a visible snackbar as a fetch in progress.
     */
    private Snackbar snackbar;

    protected int hScrollPosition = -1;

    /**
     * Adapter positions of the selected rows, read by the adapter's isSelected and emptied in
     * onDestroyActionMode.
     */
    public Set<Integer> positionSet = new HashSet<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_website_get);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        // A null bundle means a first launch, so the values come from the starting intent.
        if (savedInstanceState == null) {
            mUrl = getIntent().getStringExtra("url");
            mTitle = getIntent().getStringExtra("title");
        } else {
            mUrl = savedInstanceState.getString("url");
            mTitle = savedInstanceState.getString("title");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        // lastClickTime belongs to this one listener; clicks at 1000 ms and then 1250 ms differ by
        // 250, which is under 300, so the second click scrolls to the top.
        toolbar.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    titleBarDoubleClick();
                }
                lastClickTime = System.currentTimeMillis();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(format("RSS帐号详情[{0}]", DateUtils.getCurrentDate("MM-dd")));
        getSupportActionBar().setSubtitle(mTitle);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        PreferenceManager.getDefaultSharedPreferences(this);
        // viewPager is not declared in this class, so this assigns the inherited field.
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The 1 is DividerItemDecoration.VERTICAL, drawing a divider under each row.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        recyclerView.setHasFixedSize(true);

        // Starts empty; rows arrive only through addItem in refreshAdapter's onPostExecute.
        final List<Map<String, String>> values = new ArrayList<Map<String, String>>();
        TimelineRecyclerViewAdapter adapter = new TimelineRecyclerViewAdapter(this, values,
                new TimelineRecyclerViewAdapter.TimelineRecyclerItemCallBack() {
                    @Override
                    public void onClick(View view,
                                        Map<String, String> itemValueMap,
                                        TimelineRecyclerViewAdapter.TimelineViewHolder holder,
                                        int position) {
                        // The same tap either opens the item's "url" or, during selection, adds or
                        // removes its position.
                        if (actionMode != null) {
                            addOrRemove(position);
                        } else {
                            MyReaderHelper.openBrowserActivity(GetRssItemListActivity.this,itemValueMap.get("url"),itemValueMap.get("title"));
                        }
                    }

                    @Override
                    public boolean onLongClick(View view,
                                               final Map<String, String> itemValueMap,
                                               TimelineRecyclerViewAdapter.TimelineViewHolder holder,
                                               final int position) {
                        // A long press ignores selection mode and always shows the sheet.
                        ActionSheetDialog actionSheetDialog = new ActionSheetDialog(GetRssItemListActivity.this)
                                .builder()
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(true);
                        actionSheetDialog.addSheetItem("离线保存", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        startOfflineService(itemValueMap, position);
                                    }
                                });
                        actionSheetDialog.addSheetItem("查看原始网页", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // This entry opens the item's "url" with the FeedNews
                                        // extra, whereas a plain tap opens it without.
                                        String feedNewsLink = itemValueMap.get("url");
                                        String feedNewsTitle = itemValueMap.get("title");
                                        Map<String, String> extras = new HashMap<String, String>();
                                        extras.put("FeedNews", "true");
                                        MyReaderHelper.openBrowserActivity(GetRssItemListActivity.this,feedNewsLink,feedNewsTitle, extras);
                                    }
                                });
                        actionSheetDialog.show();

                        return true;
                    }

                    // The adapter can ask for a row to be brought into view; this just scrolls to
                    // it.
                    @Override
                    public void update(Map<String, String> itemValueMap, int position) {
                        recyclerView.scrollToPosition(position);
                    }
                }) {
            // Ties row highlighting to positionSet, so each change to the set needs
            // notifyDataSetChanged to repaint.
            @Override
            public boolean isSelected(int position) {
                return positionSet.contains(position);
            }

            @Override
            public void onBindViewHolder(final TimelineViewHolder holder, int position) {
                Map<String, String> item = mValues.get(position);
                // This changes the stored map itself, before the base binding runs, so
                // startOfflineService later reads this title as the item's "author".
                item.put("author",mTitle);
                super.onBindViewHolder(holder, position);

                // The row text is the title, then a star line and the trimmed description if one
                // exists; title "A" with description " B " gives "A", the stars, then "B" on three
                // lines.
                if (holder.mContentView != null) {
                    StringBuffer content = new StringBuffer(item.get("title"));
                    if (StringUtils.isNoneBlank(item.get("description"))) {
                        content.append("\n" + "*********************" + "\n");
                        content.append(item.get("description").trim());
                    }
                    holder.mContentView.setText(content.toString());
                }
            }
        };
        recyclerView.setAdapter(adapter);

        // The button may be absent from the layout, hence the null check.
        FloatingActionButton fabRefresh = findViewById(R.id.fab_refresh);
        if (fabRefresh != null) {
            fabRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshAdapter(recyclerView,"");
                }
            });
        }

        FloatingActionButton fabStart = findViewById(R.id.fab_start);
        if(fabStart != null) {
            fabStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            fabStart.setVisibility(View.GONE);
        }

        MyReaderHelper.addOnOffsetChangedListener(appBarLayout,tabLayout,recyclerView,actionBarSize);
    }

    @Override
    public void titleBarDoubleClick() {
        // Posting runs the scroll after any pending layout pass instead of during this click.
        if(recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * A call while the snackbar is showing only dismisses it and returns without fetching; a task
     * already running still finishes and adds its items. findName is not read.
     */
    private void refreshAdapter(final RecyclerView recyclerView, final String findName){
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
            return;
        }
        String message = String.format("开始获取%s的RSS内容...",mTitle);
        snackbar = Snackbar.make(recyclerView, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        // Filled by doInBackground and read by onPostExecute, which AsyncTask runs only after the
        // background work has returned.
        final List<Mr_RssItem> rssItemList = new ArrayList<Mr_RssItem>();

        AsyncTask<List<Map<String, String>>, Integer, Map<String, String>> asyncTask = new AsyncTask<List<Map<String, String>>, Integer, Map<String, String>>() {
            @Override
            protected Map<String, String> doInBackground(List<Map<String, String>>... params) {
                RSSReader reader = null;
                try {
                    reader = new RSSReader();
                    RSSFeed rssFeed = reader.load(mUrl);
                    updateRssFeed(rssFeed, mUrl);
                    final String author = rssFeed.getTitle();
                    List<RSSItem> items = rssFeed.getItems();
                    for (RSSItem item : items) {
                        Mr_RssItem dbRssItem = new Mr_RssItem();
                        // Link holds the feed's own link, while url holds the entry's link, which
                        // onPostExecute uses to skip duplicates.
                        dbRssItem.setLink(rssFeed.getLink());
                        dbRssItem.setFeedUrl(mUrl);
                        dbRssItem.setAuthor(author);
                        dbRssItem.setTitle(item.getTitle());
                        dbRssItem.setUrl(item.getLink());
                        dbRssItem.setPubDate(item.getPubDate());
                        dbRssItem.setContent(item.getContent());
                        dbRssItem.setDescription(item.getDescription());
                        // pubDate is kept as given and also passed through DateUtils.formatLocal
                        // into updateTime.
                        dbRssItem.setUpdateTime(DateUtils.formatLocal(item.getPubDate()));
                        dbRssItem.setCreateStamp(System.currentTimeMillis());
                        dbRssItem.setMediaThumbnails(getThumbnails(item.getThumbnails()));
                        rssItemList.add(dbRssItem);
                    }

                    // Falls back to mUrl when the feed title is empty, for example
                    // "获取到<mUrl>的RSS内容，12项" for a twelve-entry feed without a title.
                    final String msgStr = String.format("获取到%s的RSS内容，%s项",StringUtils.isEmpty(author) ? mUrl : author,items.size());
                    // Snackbar changes must happen on the UI thread; the field may already be null
                    // if a second refresh dismissed it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (snackbar != null) {
                                snackbar.show();
                                snackbar.setText(msgStr);
                            }
                        }
                    });
                } catch (Exception e) {
                    CrashHandler.getInstance().handleException(e);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            CrashHandler.getInstance().handleException(e);
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(final Map<String, String> s) {
                if (snackbar != null) {
                    snackbar.dismiss();
                    snackbar = null;
                }

                for(final Mr_RssItem item :rssItemList) {
                    // An item listed by an earlier fetch is not added again.
                    if (!((IViewAdapter)recyclerView.getAdapter()).hasItem("url", item.getUrl()))
                        ((IViewAdapter)recyclerView.getAdapter()).addItem(-1,item.getAttributeMap());
                }

                // Returns the list to its first row after the merge.
                recyclerView.scrollToPosition(0);
            }
        };
        // The parameter is null because doInBackground reads no arguments.
        asyncTask.execute((List<Map<String, String>>) null);
    }

    /**
     * Runs on the background thread; it builds a feed record from the parsed title, link and
     * description and passes it to dbReplace with url equal to feedUrl as the match condition.
     */
    private void updateRssFeed(RSSFeed rssFeed, final String feedUrl) {
        Mr_RssFeed rss = new Mr_RssFeed();
        rss.setTitle(rssFeed.getTitle());
        rss.setLink(rssFeed.getLink());
        rss.setDescription(rssFeed.getDescription());
        Map<String, String> where = new HashMap<>();
        where.put("url", feedUrl);
        getDatabase().dbReplace(rss, where);
    }

    private String[] getThumbnails(List<MediaThumbnail> list) {
        // Gives one string per thumbnail in list order; an empty list gives an empty array, and a
        // null thumbnail URL becomes the text "null" through String.valueOf.
        final String[] thumbnails = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            thumbnails[i] = String.valueOf(list.get(i).getUrl());
        }
        return thumbnails;
    }


    private void addOrRemove(int position) {
        // Set has only remove(Object), so the int is boxed and removed by value, not treated as an
        // index.
        if (positionSet.contains(position))
            positionSet.remove(position);
        else
            positionSet.add(position);

        // Deselecting the last row ends the mode, and onDestroyActionMode then clears the set and
        // repaints; selecting 3 and then 3 again ends it this way.
        if (positionSet.size() == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(positionSet.size() + " 已选择");
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Also called from the fetch thread through updateRssFeed; the lock is the activity instance.
     */
    synchronized protected DataBaseProxy getDatabase() {
        return DataBaseProxy.getInstance(this);
    }

    /**
     * Returns the first fully visible row, which is -1 (NO_POSITION) when none is fully visible,
     * and also -1 for any layout manager other than LinearLayoutManager.
     */
    protected int findFirstVisibleItemPosition() {
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        return -1;
    }

    public void onResume() {
        super.onResume();
        // With no rows laid out, typically on the first resume, a fetch starts automatically; it
        // is posted so it runs after the current layout pass.
        if (recyclerView.getAdapter() == null || recyclerView.getChildCount() == 0) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    refreshAdapter(recyclerView,"");
                }
            });
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the ActionMode that its menu did not change.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feedfav_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up navigation goes through MyReaderHelper.cancelFinish with the starting intent
                // instead of the default parent handling.
                MyReaderHelper.cancelFinish(this,getIntent());
                return true;
            }
            case R.id.action_actionMode: {
                // startSupportActionMode calls onCreateActionMode, which sets actionMode itself;
                // the guard stops a second mode from starting.
                if (actionMode == null) {
                    actionMode = startSupportActionMode(this);
                }
                return true;
            }
            case R.id.action_clear: {
                new AlertSheetDialog(this)
                        .builder()
                        .setTitle("是否删除数据库数据?")
                        .setMsg("该操作不能回退")
                        .setPositiveButton("全部删除", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletes this feed's stored items and empties the list.
                                Mr_RssItem where = new Mr_RssItem();
                                where.setFeedUrl(mUrl);
                                // Only this feed's items match, because the where object sets
                                // nothing but FeedUrl; the adapter's backing list is then emptied
                                // and redrawn.
                                getDatabase().dbDelete(where);
                                IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                                adapter.getDataMaps().clear();
                                adapter.refreshItems();
                            }
                        })
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
                return true;
            }
            case R.id.action_refresh: {
                refreshAdapter(recyclerView,"");
                return true;
            }
            // Consumed with no action.
            case R.id.action_settings:
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // Removes the selected rows from the adapter, then ends the mode, which clears the
                // selection.
                new AlertSheetDialog(GetRssItemListActivity.this)
                        .builder()
                        .setTitle("是否清空订阅内容？")
                        .setText("是否清空订阅内容？")
                        .setPositiveButton("清空", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // 收集被选中项的值后再逐个删除
                                Set<String> itemValueSet = new HashSet<String>();
                                IViewAdapter viewAdapter = ((IViewAdapter)recyclerView.getAdapter());
                                for (int position : positionSet) {
                                    // Values are read while every position still points at the
                                    // pre-removal list, since each removeItem shifts the later
                                    // rows; the Set also merges equal values.
                                    itemValueSet.add(viewAdapter.getValueAt(position));
                                }
                                for (String itemValue : itemValueSet) {
                                    viewAdapter.removeItem(itemValue);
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
        // Accepts only one mode at a time; a second request while actionMode is set is refused.
        if (actionMode == null) {
            actionMode = mode;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_mulitchoice, menu);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        positionSet.clear();
        // Forces all rows to rebind so the selection highlight disappears.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * 启动服务
     */
    private void startOfflineService(final Map<String, String> itemValueMap, final int position) {
        try {
            String link = itemValueMap.get("url");
            String title = itemValueMap.get("title");
            String author = itemValueMap.get("author");
            String feedTime = itemValueMap.get("updatetime");
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("EXTRA_START_SERVICE", true);
            extras.put("EXTRA_SAVE_IMAGES", true);
            extras.put("EXTRA_SAVE_VIDEOS", false);
            extras.put("EXTRA_TASK_TITLE", title);
            extras.put("EXTRA_TASK_AUTHOR", author);
            // Pre-built HTML is supplied only when the description is not blank and has neither
            // "阅读全文" nor "阅读原文"; otherwise the service gets only the link and flags.
            if(StringUtils.isNotBlank(itemValueMap.get("description"))) {
                String description = itemValueMap.get("description");
                if(!(description.contains("阅读全文") || description.contains("阅读原文"))) {
                    String htmlSource = HtmlMaker.createHtml(this, link, title, author, feedTime, description);
                    extras.put("EXTRA_HTML_SOURCE", htmlSource);
                }
            }
            MyReaderHelper.startOfflineService(this,link,extras);
            // Runs after the service call has returned, setting the map's "state" to DONE and
            // redrawing the row at the position captured at the long press.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    itemValueMap.put("state", String.valueOf(EnumState.DONE.state));
                    ((IViewAdapter)recyclerView.getAdapter()).updateItem(position, itemValueMap);
                }
            });
        } catch (Exception ex) {
            CrashHandler.getInstance().handleException(ex);
            ToastUtils.show(this, "离线失败!请重试!");
        }
    }

    @Override
    protected String getReceiverName() {
        return "com.dalteria.myreader.func.webzip.RECEIVER";
    }

    @Override
    public void setupViewPager(ViewPager viewPager) {
    }
}
