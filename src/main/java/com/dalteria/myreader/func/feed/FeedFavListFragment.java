/*
 * Lists feed subscriptions stored in the Mr_FeedFav table as rows of type 2, and lets the user
 * filter, order, open, share, pause, resume, delete and bulk-import them. refreshAdapter builds a
 * SQL selection and order clause from the filter text and preferences, queries the database and
 * installs a fresh adapter whose callbacks carry out the per-row actions. Bulk paths reach the
 * same table: .feedlist assets are imported directly, while user-chosen CSV files go through a
 * file chooser and AddFeedItemActivity. Multi-select uses the base class's actionMode and
 * positionSet and updates states in a background task.
 */
package com.dalteria.myreader.func.feed;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.common.widgets.filechooser.FileChooserConfigCsv;
import com.dalteria.common.widgets.filechooser.FileChooserFragment;
import com.dalteria.common.widgets.filechooser.IOnSelectCallBack;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.myreader.core.MyReaderFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class FeedFavListFragment extends MrRecyclerFragment{
    /**
     * Preference key written with FEEDSRC_VERSION_CODE only when the user clears every
     * subscription.
     */
    public static final String KEY_FEEDSRC_VERSION = "FeedSrc_Version";
    public static final int FEEDSRC_VERSION_CODE = 20171219;
    /**
     * Preference read by refreshAdapter, defaulting to true; when false only rows in the INITED
     * state are listed.
     */
    public static final String KEY_SHOW_PARUSE_FEEDSRC = "Show_Pause_FeedSrc";

    /**
     * Banner shown while importFromFavorites runs; an earlier visible one is dismissed first, and
     * it is dismissed and nulled when the import finishes.
     */
    private Snackbar snackbar;

    /**
     * Chooser created by importFeedFavs; onSelectFiles reads its oper type and data tag to decide
     * whether to import, so it must stay set until that background task has read it.
     */
    private FileChooserFragment mFileDialog;

    /**
     * Each call discards the old adapter and builds a new one from a fresh query, so any list
     * change made elsewhere becomes visible only after this runs.
     */
    @Override
    protected void refreshAdapter(String filterStr) {
        // The selection always starts with the type clause bound to "2"; every clause appended
        // later adds placeholders in the same order as the arguments appended with it.
        StringBuffer selection = new StringBuffer(mFormat("({0} = ?)", "type"));
        String[] selectionArgs = {String.valueOf(2)};

        // The filter is split as CSV and each key adds an AND clause, so all keys must match. For
        // "news,tech" the selection becomes "(type = ?) and (title like ? or url like ?) and
        // (title like ? or url like ?)" with args "2", "%news%", "%news%", "%tech%", "%tech%".
        if(filterStr != null && filterStr.trim().length()>0){
            String[] filterStrArray = CsvUtil.csvToStringArray(filterStr);
            for(String key : filterStrArray){
                selection.append(mFormat(" and ({0} like ? or {1} like ?)", "title", "url"));
                selectionArgs = JavaUtils.append(selectionArgs, mFormat("%{0}%", key));
                // The same pattern is appended twice because the clause has two placeholders, one
                // for title and one for url.
                selectionArgs = JavaUtils.append(selectionArgs, mFormat("%{0}%", key));
            }
        }

        if(!PreferencesUtils.getBoolean(getContext(), KEY_SHOW_PARUSE_FEEDSRC, true)){
            selection.append(mFormat(" and ({0} = ?)", "state"));
            selectionArgs = JavaUtils.append(selectionArgs, mFormat("{0}", EnumState.INITED.state));
        }

        // The default order is _id DESC regardless of feed_order; the direction preference (true
        // gives DESC) only applies when feed_orderby names one of the four known keys. For
        // feed_orderby "date" with feed_order false the result is "updatetime ASC", and an unknown
        // or missing value keeps the default.
        String feedTitle = mFormat("{0} {1}", "_id", "DESC");
        String desc = PreferencesUtils.getBoolean(getContext(), "feed_order", true) ? "DESC" : "ASC";
        String orderBy = PreferencesUtils.getString(getContext(), "feed_orderby");
        if("title".equals(orderBy)){
            feedTitle = mFormat("{0} {1}", "title", desc);
        }else if("url".equals(orderBy)){
            feedTitle = mFormat("{0} {1}", "url", desc);
        }else if("date".equals(orderBy)){
            feedTitle = mFormat("{0} {1}", "updatetime", desc);
        }else if("create".equals(orderBy)){
            feedTitle = mFormat("{0} {1}", "timestamp", desc);
        }

        List<Map<String, String>> dataList = getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, selection, selectionArgs, feedTitle);
        // Item callbacks capture the row map, holder and position, so sheet actions act on the row
        // that was tapped.
        DefaultRecyclerViewAdapter adapter = new DefaultRecyclerViewAdapter(getActivity(), dataList, new DefaultRecyclerViewAdapter.RecyclerItemCallBack(){
            @Override
            public void onClick(View view, final Map<String, String> itemValueMap, final DefaultRecyclerViewAdapter.ViewHolder holder, final int position) {
                // While multi-select is active a tap toggles selection instead of opening the
                // action sheet.
                if(actionMode != null){
                    addOrRemove(view, position);
                }else{
                    final ActionSheetDialog dialog = new ActionSheetDialog(getActivity()).builder().setCancelable(false).setCanceledOnTouchOutside(true);
                    dialog.addSheetItem("获取列表", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            // The flag is written into the row map itself before the whole map is
                            // handed over as the list request.
                            itemValueMap.put("myreader.EXTRA_GET_MORE", String.valueOf(false));
                            MyReaderHelper.openFeedListActivity(view.getContext(), itemValueMap);
                        }
                    });
                    dialog.addSheetItem("查看网页", ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    String url = itemValueMap.get("url");
                                    String title = itemValueMap.get("title");
                                    MyReaderHelper.openBrowserActivity(view.getContext(), url, title);
                                }
                            });
                    dialog.addSheetItem("分享链接", ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TITLE, itemValueMap.get("title"));
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, sFormat("[%s==%s]", itemValueMap.get("title"), itemValueMap.get("url")));
                                    startActivity(Intent.createChooser(shareIntent, "分享链接"));
                                }
                            });
                    // The pause or resume entry depends on the stored state, so a row whose state
                    // is neither PAUSE nor INITED gets neither entry.
                    if(String.valueOf(EnumState.PAUSE.state).equals(itemValueMap.get("state"))){
                        dialog.addSheetItem("恢复订阅", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Mr_FeedFav feedFav = new Mr_FeedFav();
                                feedFav.setState(EnumState.INITED);
                                feedFav.setUpdateTime(DateUtils.getCurrentTime());
                                Map<String, String> whereAttrs = new HashMap<>();
                                whereAttrs.put("url", itemValueMap.get("url"));
                                whereAttrs.put("type", String.valueOf(2));
                                // The update matches the subscription row (url, type 2). The
                                // adapter only receives the state and update time.
                                getDatabase().dbUpdate(feedFav, whereAttrs);
                                holder.getAdapter().updateItem(position, feedFav.getAttributeMap());
                            }
                        });
                    }else if(String.valueOf(EnumState.INITED.state).equals(itemValueMap.get("state"))){
                        dialog.addSheetItem("暂停订阅", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Mr_FeedFav feedFav = new Mr_FeedFav();
                                feedFav.setState(EnumState.PAUSE);
                                feedFav.setUpdateTime(DateUtils.getCurrentTime());
                                Map<String, String> whereAttrs = new HashMap<>();
                                whereAttrs.put("url", itemValueMap.get("url"));
                                whereAttrs.put("type", String.valueOf(2));
                                // Mirrors the resume path, matching on url and type 2 but setting
                                // PAUSE.
                                getDatabase().dbUpdate(feedFav, whereAttrs);
                                holder.getAdapter().updateItem(position, feedFav.getAttributeMap());
                            }
                        });
                    }
                    dialog.addSheetItem("删除", ActionSheetDialog.SheetItemColor.Red,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    new AlertSheetDialog(getContext()).builder()
                                            .setTitle("删除确认?")
                                            .setText("是否删除订阅:"+itemValueMap.get("title"))
                                            .setPositiveButton("确认删除", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The row leaves the adapter only when deleteItem
                                                    // reports success, which in this class it always
                                                    // does.
                                                    if(deleteItem(itemValueMap)){
                                                        holder.getAdapter().removeItem(position);
                                                        ToastUtils.show(getActivity(), "删除成功!");
                                                        // The title is refreshed after removal so the shown
                                                        // count follows the list.
                                                        refreshActionBarTitle();
                                                    }
                                                }
                                            }).setNegativeButton("取消", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                }
                                            }).show();
                                }
                            });
                    dialog.show();
                }
            }

            @Override
            public boolean onLongClick(View view, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                // 打开浏览器
                Context context = view.getContext();
                Intent intent = new Intent(context, BrowserActivity.class);
                MyReaderHelper.putExtra(intent, itemValueMap);
                context.startActivity(intent);
                return true;
            }

            @Override
            public void update(Map<String, String> valueMap, int position) {
            }
        }){

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Map<String, String> itemValueMap = mValues.get(position);
                if(holder.mStatusBarView!=null&&itemValueMap!=null){
                    StringBuffer statusText = new StringBuffer();
                    statusText.append("[");
                    statusText.append(position +1);
                    statusText.append("] ");
                    if(String.valueOf(EnumState.PAUSE.state).equals(itemValueMap.get("state"))){
                        statusText.append("暂停订阅");
                    }else{
                        statusText.append(DateUtils.getFuzzy2(itemValueMap.get("updatetime")));
                    }
                    if(itemValueMap.get("url") != null){
                        statusText.append(", ");
                        statusText.append(itemValueMap.get("url"));
                    }
                    holder.mStatusBarView.setText(statusText.toString());
                }

                // Title and status share one colour: the holder's default, or gray for paused
                // rows, set on each bind so recycled views don't keep a previous row's colour.
                int color = holder.color.getDefaultColor();
                if(String.valueOf(EnumState.PAUSE.state).equals(itemValueMap.get("state"))){
                    color = ContextCompat.getColor(FeedFavListFragment.this.getContext(), R.color.gray);
                }
                if(holder.mTitleView != null){
                    holder.mTitleView.setTextColor(color);
                }
                if(holder.mStatusBarView != null){
                    holder.mStatusBarView.setTextColor(color);
                }
            }

            @Override
            public boolean isSelected(int position) {
                return FeedFavListFragment.this.positionSet.contains(position);
            }
            @Override
            public int getResourceId() {
                return R.layout.recycler_list_favorite;
            }
        };
        recyclerView.setAdapter(adapter);
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean okPressed() throws Exception {
        Intent addIntent = new Intent(getContext(), AddFeedItemActivity.class);
        startActivityForResult(addIntent, MyReaderFragment.REQ_FOR_RESULT);
        return true;
    }

    /**
     * Runs on the calling thread and reads every asset under feedsrcs, parsing only names ending
     * in .feedlist as Properties. Lines look like "[Title==url]": Properties ends the key at the
     * first '=', so the key is "[Title" and the value "=url]". Keys also end at a space or colon,
     * so titles must contain none of these.
     */
    public boolean importFromFavorites() {
        if(snackbar != null && snackbar.isShown()){
            snackbar.dismiss();
            snackbar = null;
        }

        snackbar = Snackbar.make(recyclerView, "开始从收藏夹导入可订阅频道", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();

        AssetManager manager = getContext().getResources().getAssets();
        InputStream inputStream = null;
        try {
            String[] fileUrls = manager.list("feedsrcs");
            for (String url : fileUrls) {
                // One stream variable serves every file; the previous file's stream is closed
                // before the next is opened, and the last one is closed in finally.
                if(inputStream != null){
                    inputStream.close();
                }
                inputStream = manager.open("feedsrcs/"+url);
                // A new where map is made per asset file but reused across that file's entries.
                Map<String, String> whereAttrs = new HashMap<>();
                if(url.endsWith(".feedlist")){
                    Properties props = new Properties();
                    props.load(inputStream);
                    for(Map.Entry<Object, Object> entry : props.entrySet()){
                        String key = String.valueOf(entry.getKey());
                        String value = String.valueOf(entry.getValue());
                        // Entries whose key lacks a leading "[" or whose value is not "=...]" are
                        // skipped silently.
                        if(key == null || !key.matches("^\\[.*")){
                            continue;
                        }
                        if(value == null || !value.matches("^=.*\\]$")){
                            continue;
                        }
                        String title = key.substring(1);
                        String feedUrl = value.substring(1, value.length()-1);
                        Mr_FeedFav feedFav = new Mr_FeedFav();
                        feedFav.setTitle(title);
                        feedFav.setUrl(feedUrl);
                        feedFav.setHostUrl(MyReaderHelper.getHostDomain(feedUrl));
                        feedFav.setType(2);

                        // whereAttrs is reused, and only its url key is overwritten per entry. The
                        // replace is matched by url and type 2, so importing again updates existing
                        // feeds instead of adding copies.
                        whereAttrs.put("url", feedFav.getUrl());
                        whereAttrs.put("type", String.valueOf(2));
                        getDatabase().dbReplace(feedFav, whereAttrs);
                    }
                }

            }
        } catch (Exception e) {
            // Any exception ends the whole import after only a log line; rows already replaced
            // stay in the database.
            Log.e(getTag(), "读取收藏夹失败");
        } finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The list is reloaded with an empty filter whatever the outcome, and only then is the
        // banner removed.
        refreshAdapter("");
        snackbar.dismiss();
        snackbar = null;
        return true;
    }
    @Override
    public boolean onOptionsItemClick(int resId) {
        if(resId == R.id.action_import_from_fav){
            // The import is posted to the list's message queue, so it runs on the UI thread after
            // this menu callback returns; anything it throws is only printed.
            recyclerView.post(new Runnable() {

                @Override
                public void run() {
                    try{
                        ToastUtils.show(getContext(), "开始从收藏夹导入订阅列表");
                        // 从默认的订阅收藏头中导入数据
                        importFromFavorites();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }else if(resId == R.id.action_showPauseFeed){
            // This item just reloads with an empty filter and retitles, so the list reflects the
            // current show-paused preference.
            refreshAdapter("");
            refreshActionBarTitle();
            return true;
        }else if(resId == R.id.action_clear_all){
            new AlertSheetDialog(getContext()).builder()
                    .setTitle("是否清空所有订阅内容?")
                    .setMsg("是否清空所有订阅内容?")
                    .setPositiveButton("清空", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirming stores the version code, deletes every type 2 row and
                            // reloads the now empty list.
                            PreferencesUtils.putInt(getContext(), KEY_FEEDSRC_VERSION, FEEDSRC_VERSION_CODE);
                            Map<String, String> whereAttrs = new HashMap<>();
                            whereAttrs.put("type", String.valueOf(2));
                            getDatabase().dbDelete(Mr_FeedFav.TABLE_NAME, whereAttrs);
                            refreshAdapter("");
                            refreshActionBarTitle();
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).show();
            return true;
        }else if(resId == R.id.action_import_all){
            // Opens the file chooser; the import itself starts later from onSelectFiles.
            importFeedFavs();
            return true;
        }
        return super.onOptionsItemClick(resId);
    }

    @Override
    public boolean deleteItem(Map<String, String> itemValues) {
        Map<String, String> whereAttrs = new HashMap<>();
        whereAttrs.put("_id", itemValues.get("_id"));
        getDatabase().dbDelete(Mr_FeedFav.TABLE_NAME, whereAttrs);
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Only the first mode is adopted; a second one requested while actionMode is set is
        // refused by returning false.
        if(actionMode == null){
            actionMode = mode;
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.menu_mulitchoice_feedsrc, menu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // updateFeedFavStates copies the selected rows before it returns, so finishing the mode
        // right after does not change which rows are updated.
        switch (item.getItemId()) {
            case R.id.menu_init:
                initFeeds(mode);
                mode.finish();
                return true;
            case R.id.menu_pause:
                pauseFeeds(mode);
                mode.finish();
                return true;
        }
        return super.onActionItemClicked(mode, item);
    }

    private void importFeedFavs(){
        // The chooser starts in the app data directory and tags the request with oper type 4 and
        // data "importFeedFavs" for onSelectFiles to check. If the canonical path throws, the
        // remaining config calls are skipped and the chooser opens with the config's defaults.
        final File fileDir = DirectoryHelper.getAppDataDir(true);
        FileChooserConfigCsv config = new FileChooserConfigCsv();
        try {
            config.initialDirectory(fileDir.getCanonicalPath());
            config.allowReadOnlyDirectory(false);
            config.allowDisplaySystemFile(false);
            config.allowNewDirectoryNameModification(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mFileDialog = FileChooserFragment.newInstance(config);
        mFileDialog.setOperType(4);
        mFileDialog.setData("importFeedFavs");
        mFileDialog.setCallBack(new IOnSelectCallBack() {
            @Override
            public void onSelect(File... files) {
                onSelectFiles(files);
            }
            @Override
            public void onCancel() {
            }
        });
        // Shown through the activity's platform fragment manager, not a support one.
        mFileDialog.show(getActivity().getFragmentManager(), null);
    }

    private void pauseFeeds(ActionMode mode){
        updateFeedFavStates(EnumState.PAUSE);
    }

    private void initFeeds(ActionMode mode){
        updateFeedFavStates(EnumState.INITED);
    }

    /**
     * Snapshots the selected rows, updates them in the database off the UI thread, then patches
     * the adapter on the UI thread so the whole batch is redrawn once.
     */
    private void updateFeedFavStates(EnumState state){
        final Set<Map<String, String>> valueSet = new HashSet<>();
        IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
        for(int position : positionSet){
            Map<String, String> itemValueMap = adapter.getData(position);
            // The index is written into the row map so each entry carries its row position to
            // onPostExecute.
            itemValueMap.put("position", String.valueOf(position));
            valueSet.add(itemValueMap);
        }

        new AsyncTask<String, Integer, Map<String, String>>() {
            @Override
            protected Map<String, String> doInBackground(String... strings) {
                for(Map<String, String> itemValueMap : valueSet){
                    Mr_FeedFav feedFav = new Mr_FeedFav();
                    feedFav.setState(state);
                    feedFav.setUpdateTime(DateUtils.getCurrentTime());
                    Map<String, String> whereAttrs = new HashMap<>();
                    whereAttrs.put("_id", itemValueMap.get("_id"));
                    whereAttrs.put("url", itemValueMap.get("url"));
                    // Each row gets the new state and the current time, matched on both _id and
                    // url.
                    getDatabase().dbUpdate(feedFav, whereAttrs);

                }
                return null;
            }

            @Override
            protected void onPostExecute(Map<String, String> stringMap) {
                // Rows are set here, on the UI thread, and the list is redrawn once.
                for(Map<String, String> itemValueMap : valueSet){
                    // The position stored earlier finds the row again; only state is patched into
                    // the map, not the update time.
                    int position = Integer.valueOf(itemValueMap.get("position"));
                    itemValueMap.put("state", String.valueOf(state.state));
                    adapter.setItem(position, itemValueMap);
                }
                adapter.refreshItems();
            }
        }.execute("");
    }

    @Override
    public void onSelectFiles(final File[] files) {
        if(mFileDialog != null){
            mFileDialog.dismiss();
            if(mFileDialog.getOperType() == 4){
                new AsyncTask<String, Integer, String>(){
                    @Override
                    protected String doInBackground(String... strings) {
                        if("importFeedFavs".equalsIgnoreCase(String.valueOf(mFileDialog.getData()))){
                            for(File file : files){
                                try {
                                    // A file that fails to read is printed and skipped, and the
                                    // remaining files are still processed.
                                    doImportFeedFavs(file);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return "";
                    }

                    @Override
                    protected void onPostExecute(String s) {
                    }
                }.execute("");
            }
        }

    }

    protected void doImportFeedFavs(File file) throws IOException {
        // The whole file is read into one string and handed unparsed to AddFeedItemActivity as
        // EXTRA_TEXT, so each selected file starts its own activity.
        String text = FileUtils.readFileToString(file);
        Intent intent = new Intent(getContext(), AddFeedItemActivity.class);
        intent.putExtra("EXTRA_TEXT", text);
        // The NEW_TASK flag is added on every start, including calls made from onSelectFiles'
        // background task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
