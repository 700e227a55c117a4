/*
 * Lists the stored posts of one web site, fetches new posts from the site, downloads their photos
 * to local files, and offers per-row and multi-select actions. onCreateContent reads the site URL,
 * id and type from the intent or the saved bundle. onResume then fills the list through
 * refreshAdapter, which queries the post table by site, state and optional title text.
 * GetWebPostAsyncTask saves fetched posts and prepends them as they arrive; SaveWebPostAsyncTask
 * downloads pending photos and marks their rows done; both rebuild the list when they finish. The
 * item click handler and the action mode callbacks share positionSet and the actionMode field.
 */
package com.dalteria.myreader.func.webzip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.api.post.IPostGetter;
import com.dalteria.myreader.api.post.TumblrGetter;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.DirectoryHelper;
import androidx.recyclerview.widget.DividerItemDecoration;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_WebPost;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.func.browser.BrowserImageActivity;
import com.dalteria.myreader.image.gif.ViewGifImageActivity;
import com.dalteria.myreader.image.png.ViewPngImageActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.NetUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class GetWebSiteActivity extends MyReaderActivity implements ActionMode.Callback {

    /**
     * Site id that filters the query, tags fetched posts and scopes the bulk delete.
     */
    protected String mSiteId;
    /**
     * Compared with "1" to decide whether the fetcher also saves videos.
     */
    protected String mType;
    /**
     * Site address, shown as the toolbar subtitle, passed to the fetcher and turned into the
     * download folder name.
     */
    protected String mUrl;
    private RecyclerView recyclerView;
    private SharedPreferences sharedPreferences;
    /**
     * Non-null only while multi-select mode is active; item taps then toggle selection instead of
     * opening the post.
     */
    private ActionMode actionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_website_get);
        AppBarLayout appbarLayout = findViewById(R.id.appbar);

        // A fresh start reads the three values from the launching intent; after recreation the
        // same keys are read from the saved bundle.
        if (savedInstanceState == null) {
            mUrl = getIntent().getStringExtra("url");
            mSiteId = getIntent().getStringExtra("_id");
            mType = getIntent().getStringExtra("type");
        } else {
            mUrl = savedInstanceState.getString("url");
            mSiteId = savedInstanceState.getString("_id");
            mType = savedInstanceState.getString("type");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // two clicks within 300 ms count as a double click
        toolbar.setOnClickListener(new View.OnClickListener() {
            // Updated on every click, so in a run of fast clicks each click after the first fires
            // the double-click action.
            private long lastClickTime = 0;

            @Override
            public void onClick(View view) {
                long now = System.currentTimeMillis();
                if (now - lastClickTime < 300) {
                    titleBarDoubleClick();
                }
                lastClickTime = now;
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(mUrl);
        TabLayout tabLayout = findViewById(R.id.tabs);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        recyclerView.setHasFixedSize(true);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_start);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                }
            });
        }

        MyReaderHelper.addOnOffsetChangedListener(
                appbarLayout, tabLayout, recyclerView, actionBarSize);
    }

    @Override
    public void titleBarDoubleClick() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            // Posted so the jump to the top runs after any pending layout pass.
            recyclerView.post(new Runnable() {
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            });
        }
    }

    @Override
    public void setupViewPager(ViewPager viewPager) {
    }

    /**
     * Only the default for the preference lookup in refreshAdapter; once the preference key is
     * stored, its value decides the filter.
     */
    private boolean hideNonDone = false;

    /**
     * Replaces the adapter with a new one built from a fresh query rather than updating the old
     * one. Scroll position and selection held by the previous adapter are therefore not carried
     * over.
     */
    private void refreshAdapter(RecyclerView recyclerView, String siteId, String txtSearch) {

        // The {0} placeholders become the column name, so this starts as "website_id = ?" with
        // siteId as its only argument.
        StringBuffer whereClause = new StringBuffer(format("{0} = ?", "website_id"));

        String[] whereArgs = {siteId};

        // With the preference on, args become {siteId, "3"} and only state 3 rows show; otherwise
        // {siteId, "0", "1", "2", "3"}, so rows in any other state are left out.
        if (sharedPreferences.getBoolean("PREF_IS_HIDE_NON_DONE", hideNonDone)) {
            whereClause.append(format(" and ({0} = ?)", "state"));
            whereArgs = JavaUtils.append(whereArgs, "3");
        } else {
            whereClause.append(format(" and ({0} = ? or {0} = ? or {0} = ? or {0} = ?)", "state"));
            whereArgs = JavaUtils.append(whereArgs, "0", "1", "2", "3");
        }

        // Blank or whitespace-only text adds no title filter. Otherwise the untrimmed text is
        // wrapped for a substring match, e.g. "cat" appends "%cat%" to the args.
        if (txtSearch != null && txtSearch.trim().length() > 0) {
            whereClause.append(format(" and {0} like ?", "title"));
            whereArgs = JavaUtils.append(whereArgs, format("%{0}%", txtSearch));
        }

        // Sorting by descending _id puts the most recently inserted posts first.
        String orderBy = format("{0} DESC", "_id");

        List<Map<String, String>> datas = getDatabase().dbQuery(Mr_WebPost.TABLE_NAME, whereClause, whereArgs, orderBy);

        recyclerView.setAdapter(new DefaultRecyclerViewAdapter(this, datas, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {

            @Override
            public void onClick(View view, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder viewHolder, int position) {

                // In selection mode a tap only toggles the row and opens nothing.
                if (actionMode != null) {
                    addOrRemove(position);
                    return;
                }

                String postUrl = itemValueMap.get("post_url");
                String title = itemValueMap.get("title");
                String fileLocation = itemValueMap.get("file_location");

                // A row with a stored file opens a local viewer. The PNG viewer is the default,
                // the GIF viewer is used when the path ends in gif, and the view_image_reader
                // preference overrides both with the image browser.
                if (fileLocation != null) {
                    Intent intent = new Intent(GetWebSiteActivity.this, ViewPngImageActivity.class);
                    if (fileLocation != null && fileLocation.toLowerCase(Locale.getDefault()).endsWith("gif")) {
                        intent = new Intent(GetWebSiteActivity.this, ViewGifImageActivity.class);
                    }

                    if (PreferencesUtils.getBoolean(view.getContext(),
                            "view_image_reader", false)) {
                        intent = new Intent(view.getContext(), BrowserImageActivity.class);
                    }

                    MyReaderHelper.putExtra(intent, itemValueMap);
                    intent.putExtra("imageUrl", fileLocation);
                    intent.putExtra("srcUrl", postUrl);
                    startActivity(intent);
                } else if (NetUtils.isWifi(GetWebSiteActivity.this)) {
                    Intent intent = new Intent(GetWebSiteActivity.this, BrowserActivity.class);
                    intent.putExtra("url", postUrl);
                    intent.putExtra("title", title);
                    startActivity(intent);
                }

            }

            @Override
            public boolean onLongClick(View view, final Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder viewHolder, int position) {
                // The red item marks the row DELETED, matched by _id, instead of removing it. The
                // list is not rebuilt here, so the row stays visible until the next refresh.
                // SaveWebPostAsyncTask skips DELETED rows.
                new ActionSheetDialog(GetWebSiteActivity.this)
                        .builder().setCancelable(false).setCanceledOnTouchOutside(false)
                        .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Red,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Map<String, String> conditionMap = new HashMap<String, String>();
                                        conditionMap.put("_id", itemValueMap.get("_id"));
                                        Mr_WebPost webPost = new Mr_WebPost(itemValueMap);
                                        webPost.setState(EnumState.DELETED);

                                        getDatabase().dbUpdate(webPost, conditionMap);
                                    }
                                }).addSheetItem("查看原始网页", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent intent = new Intent(GetWebSiteActivity.this, BrowserActivity.class);
                                intent.putExtra("url", itemValueMap.get("post_url"));
                                intent.putExtra("title", itemValueMap.get("title"));
                                startActivity(intent);
                            }
                        }).show();
                return true;
            }

            @Override
            public void update(Map<String, String> data, int position) {
                // The adapter calls this with a changed row; the only response is to scroll the
                // list to that row.
                recyclerView.scrollToPosition(position);
            }
        }) {
            @Override
            public View getContentView() {
                return recyclerView;
            }

            @Override
            public void onBindViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);

                // mValues is the adapter's row list, indexed by the same position being bound.
                Map<String, String> itemValueMap = mValues.get(position);
                // The status text is a 1-based index, then the file size and a comma when a file
                // exists, then the timestamp. Row 0 with a file gives "[1] <size>, <timestamp>".
                StringBuffer statusBarInfo = new StringBuffer();
                statusBarInfo.append("[")
                        .append(position + 1)
                        .append("] ");

                String fileLocation = itemValueMap.get("file_location");
                if (fileLocation != null && fileLocation.trim().length() > 0) {
                    holder.mImageView.setVisibility(View.VISIBLE);

                    // asBitmap loads a still image, so GIF files show one frame. A tenth-size
                    // thumbnail shows first, and the site icon replaces a failed load.
                    Glide.with(holder.mImageView.getContext())
                            .load(fileLocation)
                            .asBitmap()
                            .thumbnail(0.1f)
                            .error(R.drawable.icon_website_large)
                            .fitCenter()
                            .into(holder.mImageView);

                    // File.length() returns 0 for a missing file, so a stale path shows a zero
                    // size instead of throwing.
                    statusBarInfo.append(FileUtils.getFileSize(new File(fileLocation).length())).append(", ");

                } else {
                    // INVISIBLE keeps the row layout stable. It must be set explicitly because a
                    // recycled holder may still have a visible image from an earlier row.
                    holder.mImageView.setVisibility(View.INVISIBLE);
                }
                statusBarInfo.append(itemValueMap.get("timestamp"));
                holder.mStatusBarView.setText(statusBarInfo.toString());
            }
        });
    }

    protected int hScrollPosition = -1;
    /**
     * Saved in onPause and used when onResume rebuilds the list; -1 when no item was fully
     * visible.
     */
    protected int vScrollPosition = -1;

    protected int findFirstVisibleItemPosition() {
        int firstVisibleItemPosition = -1;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Uses the first completely visible item, so a top row partly scrolled off is skipped.
            // The result is -1 for other layout managers or when no row is fully shown.
            firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        }
        return firstVisibleItemPosition;
    }

    @Override
    protected String getReceiverName() {
        return "com.dalteria.myreader.func.webzip.RECEIVER";
    }

    @Override
    public void onPause() {
        super.onPause();
        vScrollPosition = findFirstVisibleItemPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt only when it has no adapter or no row views, so returning from a
        // viewer keeps the existing list and its scroll. Posting runs the query after the current
        // layout pass.
        if (recyclerView.getAdapter() == null || recyclerView.getChildCount() == 0) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    refreshAdapter(recyclerView, mSiteId,"");
                    recyclerView.scrollToPosition(vScrollPosition);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webpost_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                MyReaderHelper.cancelFinish(this, getIntent());
                return true;
            }
            case R.id.action_download:
                // onPreExecute takes its own copy of the rows; this argument only supplies the
                // adapter that receives progress and row updates.
                SaveWebPostAsyncTask asyncTask = new SaveWebPostAsyncTask();
                asyncTask.execute((IViewAdapter) recyclerView.getAdapter());
                return true;

            case R.id.action_reload:
                // New posts appear one by one as they are saved, and then the whole list is
                // rebuilt from the database.
                new GetWebPostAsyncTask().execute(mUrl);
                return true;

            case R.id.action_actionMode: {
                // No second mode is started while one is active. onCreateActionMode also stores
                // the mode in actionMode.
                if (actionMode == null)
                    actionMode = startSupportActionMode(this);
            }

            return true;
            case R.id.action_refresh: {
                refreshAdapter(recyclerView, mSiteId, "");
            }
            return true;

            case R.id.action_clear: {
                // After confirmation, deletes every row of this site from the table, unlike the
                // long-press delete, which only changes the row's state.
                new AlertSheetDialog(GetWebSiteActivity.this)
                        .builder().setTitle("是否删除数据库数据?")
                        .setMsg("该操作不能回退")
                        .setPositiveButton("全部删除", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Passed to dbDelete with only the site id set.
                                Mr_WebPost where = new Mr_WebPost();
                                where.setSiteId(mSiteId);

                                getDatabase().dbDelete(where);

                                ToastUtils.show(GetWebSiteActivity.this, "数据已经被删除");
                                refreshAdapter(recyclerView, mSiteId,"");
                            }
                        }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
            }
            return true;

            case R.id.action_search:{

            }
            return true;

            case R.id.action_settings:{

            }
            return true;

            case R.id.action_showdone:{
                // Flips the default used by refreshAdapter's preference lookup, then rebuilds the
                // list.
                hideNonDone = !hideNonDone;
                refreshAdapter(recyclerView, mSiteId, "");
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void updateLog(String log) {
        Log.d(GetWebPostAsyncTask.class.getSimpleName(), log);
    }


    /**
     * Fetches posts for mUrl off the UI thread. Only tumblr.com addresses get a fetcher; any other
     * URL returns an empty list at once and only triggers the rebuild in onPostExecute.
     */
    class GetWebPostAsyncTask extends AsyncTask<String, Integer, List<Mr_WebPost>> {
        IPostGetter downloader = null;

        @Override
        protected List<Mr_WebPost> doInBackground(String... params) {

            final String url = params[0];
            if (url.contains("tumblr.com")) {
                downloader = new TumblrGetter();
                downloader.setSaveVideos(String.valueOf(1).equals(mType));
            }

            String webUrl = url.replaceAll("/$", "").replaceAll("^(http|https)://", "");

            if (downloader == null) {
                return Collections.emptyList();
            }

            try {
                // The callback receives batches while the fetch runs. The returned list is
                // ignored, because onPostExecute reloads from the database instead.
                return downloader.fetchWebPosts(webUrl, -1, new TumblrGetter.AsyncTaskCallBack() {

                    @Override
                    public void showToask(final String s) {
                        // Toasts must be shown on the UI thread, and showToask is called from the
                        // fetch thread.
                        GetWebSiteActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(GetWebSiteActivity.this, s);
                            }
                        });
                    }

                    @Override
                    public void handleTask(Object result) {
                        // Runs on the fetch thread. Each post is tagged with the site id and
                        // written to the database here, and only the insert at position 0 is
                        // posted to the UI thread, so the newest posts land on top. An exception
                        // stops the rest of the batch, but posts already written stay saved.
                        try {
                            List<Mr_WebPost> webPostList = (List<Mr_WebPost>) result;
                            final IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                            for (final Mr_WebPost webPost : webPostList) {
                                webPost.setSiteId(mSiteId);
                                getDatabase().dbAdd(webPost);
                                GetWebSiteActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.addItem(0, webPost.getAttributeMap());
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToask("保存失败: " + e.getMessage());
                        }
                    }
                });
            } catch (IOException e) {
                // I/O failures are only logged; the task still returns an empty list and the list
                // is rebuilt.
                Log.e("GetWebPostAsyncTask", e.getMessage(), e);
            }

            return Collections.emptyList();
        }

        @Override
        protected void onPostExecute(List<Mr_WebPost> webPostList) {
            // Replaces the rows inserted one by one with the filtered, ordered query result.
            refreshAdapter(recyclerView, mSiteId,"");
        }
    }

    /**
     * 将数据库的数据下载
     */
    class SaveWebPostAsyncTask extends AsyncTask<IViewAdapter, Integer, Map<String, Integer>> {

        /** The rows as they stood at the tap, copied on the UI thread, where the list is changed. */
        private List<Map<String, String>> rows;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so the copy is complete before
            // the loop reads it.
            IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
            if (adapter != null) rows = new ArrayList<>(adapter.getDataMaps());
        }

        @Override
        protected Map<String, Integer> doInBackground(IViewAdapter... params) {
            IViewAdapter adapter = params[0];
            // With no adapter nothing is downloaded; onPostExecute gets null and still rebuilds
            // the list.
            if (adapter == null) {
                return null;
            }

            AtomicLong completedCount = new AtomicLong(0l);
            int totalSize = rows.size();

            // Maps each attempted photo URL to 0 on success or 1 on failure, in attempt order.
            // Skipped rows get no entry, and a repeated URL keeps its last result.
            Map<String, Integer> map = new LinkedHashMap<String, Integer>();

            File saveDirectory = new File(DirectoryHelper.getWebSiteFolder(), formatUrl(mUrl));

            // Reads rows by index from the copy, which rows added to or removed from the list
            // meanwhile do not shift.
            for (int i = 0; i < totalSize; i++) {

                Mr_WebPost webPost = new Mr_WebPost(rows.get(i));

                String title = webPost.getTitle();
                String photoUrl = webPost.getPhotoUrl();
                try {
                    // DONE and DELETED rows are skipped without a message, so the index in the
                    // first message may be greater than 1.
                    if (webPost.getState() == EnumState.DONE
                            || webPost.getState() == EnumState.DELETED) {
                        continue;
                    }

                    // The count covers all copied rows, including skipped ones, e.g. "3/10" for
                    // the third of ten.
                    onUiThread(adapter, i, String.format("开始下载第%s/%s个: %s", i + 1, totalSize, title), null);
                    File dest = new File(saveDirectory, getFileName(photoUrl));
                    // The copy goes into a .tmp sibling first, so the final name appears only
                    // after the copy finishes; a failed copy leaves at most the .tmp file.
                    File tmpFile = new File(dest.getCanonicalPath() + ".tmp");
                    FileUtils.copyURLToFile(new URL(photoUrl), tmpFile, 3000, 3000);
                    tmpFile.renameTo(dest);
                    map.put(photoUrl, 0);

                    // The update is built from scratch with only state, file path, size and time
                    // set. It is matched by photo_url rather than _id, so any other row with the
                    // same photo URL matches too.
                    Mr_WebPost updateWebPost = new Mr_WebPost();
                    updateWebPost.setState(EnumState.DONE);
                    updateWebPost.setFileLocation(dest.getCanonicalPath());
                    updateWebPost.setSize(FileUtils.getFileSize(dest.length()));
                    updateWebPost.setUpdateTime(DateUtils.getCurrentTime());

                    Map<String, String> conditionMap = new HashMap<String, String>();
                    conditionMap.put("photo_url", webPost.getPhotoUrl());
                    getDatabase().dbUpdate(updateWebPost, conditionMap);
                    // The same fields go to the adapter's row i, so the list shows the file before
                    // the final rebuild.
                    onUiThread(adapter, i, null, updateWebPost.getAttributeMap());

                    completedCount.getAndAdd(1);
                    onUiThread(adapter, i, String.format("%s/%s,下载完成: %s", i + 1, totalSize, photoUrl), null);

                } catch (Exception e) {
                    e.printStackTrace();
                    onUiThread(adapter, i, String.format("第%s个%s下载失败: %s", i + 1, title, e.getMessage()), null);
                    map.put(photoUrl, 1);
                }
            }
            return map;
        }

        /** The adapter's views (snackbar, rows) belong to the UI thread. */
        private void onUiThread(final IViewAdapter adapter, final int position, final String progress, final Map<String, String> item) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (item != null) adapter.updateItem(position, item);
                    else adapter.updateProgress(position, progress);
                }
            });
        }

        private String getFileName(String url) {
            return FileUtils.getFileName(url);
        }

        public String formatUrl(String url) {
            return url.replaceAll("[:]", "")
                    .replaceAll("[/]", ".");
        }

        /**
         * Returns the text after the last slash; a string with no slash comes back whole, since
         * lastIndexOf gives -1 and the substring starts at 0.
         */
        public String getUrlName(String url) {
            return url.substring(url.lastIndexOf("/") + 1, url.length());
        }

        @Override
        protected void onPostExecute(Map<String, Integer> resultMap) {
            // The database now holds the new states and file paths, so the rebuild shows every
            // download's result.
            refreshAdapter(recyclerView, mSiteId,"");
        }
    }

    /**
     * Adapter positions selected in action mode; onDestroyActionMode clears them.
     */
    public Set<Integer> positionSet = new HashSet<>();

    /**
     * Toggles one position. Deselecting the last one ends the mode, whose destroy callback clears
     * the set and redraws. Otherwise the title shows the count, e.g. "2 已选择", and every row is
     * rebound.
     */
    private void addOrRemove(int position) {
        if (positionSet.contains(position))
            positionSet.remove(position);
        else
            positionSet.add(position);
        if (positionSet.size() == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(positionSet.size() + " 已选择");
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // Positions are first turned into ids and then removed by id, because removing by
                // position would shift later positions after each removal. The set also drops
                // duplicate ids.
                Set<String> idSet = new HashSet<>();
                IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                for (int position : positionSet) {
                    idSet.add(adapter.getValueAt(position));
                }
                for (String id : idSet) {
                    adapter.removeItem(id);
                }
                // Finishing the mode triggers onDestroyActionMode, which clears the selection.
                mode.finish();
                break;
            default:
                // Returning false leaves other items to other handlers.
                return false;
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Allows only one mode at a time; returning false cancels the second start.
        if (actionMode == null) {
            actionMode = mode;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_mulitchoice, menu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu was not changed.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing actionMode restores normal tap behavior, and the rows are redrawn after the
        // selection is dropped.
        actionMode = null;
        positionSet.clear();
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Fetched on each call instead of being cached in a field.
     */
    private DataBaseProxy getDatabase() {
        return DataBaseProxy.getInstance(this);
    }
}
