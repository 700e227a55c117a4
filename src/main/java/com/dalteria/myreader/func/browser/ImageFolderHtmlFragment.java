/*
 * Lists image folders saved in the Mr_ImageFolder table as a timeline and opens the selected one
 * in ViewImageHtmlActivity. refreshAdapter builds a filtered, sorted query and hands the rows to
 * setupTimelineRecyclerViewAdapter, whose anonymous adapter binds each row and handles clicks,
 * long clicks and tag taps. Folders enter through okPressed's directory chooser and
 * doAddFileFolder, and leave through deleteItem or the clear-all menu action. Folders in the
 * hidden state open only after a gesture check that returns through gesture(Intent). Per-folder
 * sort choices come back from a separate activity through onFragmentResult with request code 30.
 */
package com.dalteria.myreader.func.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserConfigCsv;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserFragment;
import com.dalteria.common.widgets.filechooser.IOnSelectCallBack;
import com.dalteria.common.widgets.flowtag.TagAdapter;
import com.dalteria.myreader.IconProvicer;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.ITimelineProvider;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.TimelineRecyclerViewAdapter;
import com.dalteria.myreader.db.dao.EnumOrderBy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_ImageFolder;
import com.dalteria.myreader.ext.lock.ACache;
import com.dalteria.myreader.ext.lock.CreateGestureActivity;
import com.dalteria.myreader.ext.lock.GestureLoginActivity;
import com.dalteria.myreader.ext.lock.IGestureSupport;
import com.dalteria.myreader.func.offline.OfflineActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.share.fileserver.DownloadFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ImageFolderHtmlFragment extends MrRecyclerFragment implements ITimelineProvider, IGestureSupport {

    /**
     * Preference key under which the list's vertical scroll position is stored and read back.
     */
    public static final String IMAGEFOLDER_VSCROLLPOS = "ImageFolder_vScrollPos";
    public int pageCount = 50;
    private DirectoryChooserFragment mDirDialog;
    public static final String key_order = "imagefolder_order";
    public static final String key_orderby = "imagefolder_orderby";
    public static final String key_filter = "imagefolder_filter";
    /**
     * Static, so the show-all toggle is shared by every instance of this fragment and lasts for
     * the life of the process.
     */
    private static boolean showAll;
    /**
     * Cache that holds the gesture password under "GesturePassword"; it is set in onCreate and
     * read by the click handlers.
     */
    private ACache aCache;
    /**
     * Only non-null while the clear-all delete runs.
     */
    private Snackbar snackbar;

    @Override
    public boolean startOfflineTask(Map<String, String> stringStringMap, int convertInt) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any item click, because hidden-item handling reads the gesture password
        // from this cache.
        aCache = ACache.get(getContext());
    }

    @Override
    public void refreshAdapter(String filter) {
        // By default only rows whose state is 0 are listed; the show-all toggle widens this to
        // states 0 and 4.
        StringBuffer whereClause = new StringBuffer(mFormat("({0} = ?)", "state"));
        String[] queryParamArr = new String[]{String.valueOf(0)};
        if (showAll) {
            whereClause = new StringBuffer(mFormat("({0} = ? or {0} = ?)", "state"));
            queryParamArr = new String[]{"0", "4"};
        }

        if (filter != null && filter.trim().length() > 0) {
            // Each CSV token adds one more title LIKE condition, so every token must match. For
            // example, a filter that yields the tokens cat and dog produces "(state = ?) and title
            // like ? and title like ?" with parameters ["0", "%cat%", "%dog%"].
            for (String _param : CsvUtil.csvToStringArray(filter)) {
                whereClause.append(mFormat(" and {0} like ?", "title"));
                queryParamArr = JavaUtils.append(queryParamArr, mFormat("%{0}%", _param));
            }
        }
        // the sort dialog's choice (ImageFolderHtmlActivity action_sort_by): title, url, size or else date; checked = DESC
        String orderBy = PreferencesUtils.getString(getContext(), key_orderby);
        // Sizes are cast to INTEGER so they sort as numbers and not as text; as text "10" would
        // sort before "9". The key_order preference defaults to true, which means DESC, and any
        // unknown key_orderby value falls back to updatetime.
        String orderColumn = mFormat("{0} {1}", "title".equals(orderBy) ? "title" : "url".equals(orderBy) ? "file_location"
                : "size".equals(orderBy) ? "CAST(foldersize AS INTEGER)" : "updatetime", PreferencesUtils.getBoolean(getContext(), key_order, true) ? "DESC" : "ASC");
        List<Map<String, String>> results = getDatabase().dbQuery(Mr_ImageFolder.TABLE_NAME, whereClause, queryParamArr, orderColumn);
        setupTimelineRecyclerViewAdapter(results, filter);
    }

    @Override
    public int getVertScrollPosition() {
        // The default is 0 (top of the list) when no position has been saved yet.
        return PreferencesUtils.getInt(getContext(), getScrollPositionKey(), 0);
    }

    private void putVertScrollPosition(int vPosition) {
        PreferencesUtils.putInt(getContext(), getScrollPositionKey(), vPosition);
    }

    @Override
    public boolean deleteItem(Map<String, String> itemValueMap) {
        Map<String, String> whereClause = new HashMap<>();
        // Deletes by _id only; returns true when at least one row was removed.
        whereClause.put("_id", itemValueMap.get("_id"));

        int _d = getDatabase().dbDelete(Mr_ImageFolder.TABLE_NAME, whereClause);
        return _d > 0;
    }


    protected void setupTimelineRecyclerViewAdapter(List<Map<String, String>> fileNodes, String filter) {
        if (fileNodes != null && fileNodes.size() > 0) {
            // The white background is set only when there are rows, so an empty list keeps
            // whatever background it already has.
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }

        recyclerView.setAdapter(new TimelineRecyclerViewAdapter(getActivity(), fileNodes, new TimelineRecyclerViewAdapter.TimelineRecyclerItemCallBack() {

            @Override
            public void onClick(View view, Map<String, String> itemValueMap, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
                // While an action mode is active, a tap toggles the item's selection instead of
                // opening the folder.
                if(actionMode != null){
                    //正在操作模式，点击就是选择item
                    addOrRemove(view, position);
                } else {
                    // Integer.valueOf throws if the row has no state value.
                    int state = Integer.valueOf(itemValueMap.get("state"));
                    if (EnumState.HIDE.state == state) {
                        // A hidden folder asks for the gesture only when a password is stored.
                        // Without one, control falls through and the folder opens directly.
                        String gesture = aCache.getAsString("GesturePassword");
                        if (!StringUtils.isEmpty(gesture)) {
                            Intent intent = new Intent(getContext(), GestureLoginActivity.class);
                            // The whole row travels as CSV under request code 29, so
                            // gesture(Intent) can rebuild the map and open it after login.
                            intent.putExtra("EXTRA_CSV_DATA", CsvUtil.mapToCsv(itemValueMap));
                            getActivity().startActivityForResult(intent, 29);
                            return;
                        }
                    }
                    openImageHtml(itemValueMap);
                }


            }

            @Override
            public boolean onLongClick(View view, Map<String, String> itemValueMap, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
                ActionSheetDialog dialog = new ActionSheetDialog(getActivity()).builder();
                dialog.setCancelable(false).setCanceledOnTouchOutside(true);
                dialog.addSheetItem("删除", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // A row whose tags contain this specific tag cannot be deleted;
                                // the user is told to remove the tag first.
                                if (itemValueMap.get("tags") != null && itemValueMap.get("tags").contains("读乐乐")) {
                                    ToastUtils.showLong(getActivity(), "删除失败！请先删除【读乐乐】标签");
                                } else {
                                    deleteItem(itemValueMap);
                                    // The count is read before removeItem, so subtracting one
                                    // gives the size after removal; with 5 items the toast shows
                                    // "[4项]".
                                    int count = recyclerView.getAdapter().getItemCount() - 1;
                                    ToastUtils.show(getContext(), "删除成功！" + String.format("[%s项]", count));
                                    holder.getAdapter().removeItem(position);
                                    refreshActionBarTitle();
                                }
                            }
                        })
                        .addSheetItem("设置排序方式", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                String orderType = itemValueMap.get("order_type");
                                String orderByType = itemValueMap.get("orderby_type");
                                // Request code 30 ties the sort activity's result to
                                // onFragmentResult, which stores the choice on this row's _id.
                                MyReaderHelper.openOrderByActivity(getActivity(), key_order, key_orderby, key_filter, orderType, orderByType, "all", itemValueMap, 30);
                            }
                        });
                // The third sheet item depends on the row's state: hidden rows get "make public",
                // all other rows get "make private".
                if (String.valueOf(EnumState.HIDE.state).equals(itemValueMap.get("state"))) {
                    dialog.addSheetItem("设置公开", ActionSheetDialog.SheetItemColor.Green, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            // Only the state field is set, so the update writes just that change
                            // to the row matching _id.
                            Mr_ImageFolder _mrFileCatalog = new Mr_ImageFolder();
                            _mrFileCatalog.setState(EnumState.INITED);

                            Map<String, String> whereClause = new HashMap<>();
                            whereClause.put("_id", itemValueMap.get("_id"));

                            getDatabase().dbUpdate(_mrFileCatalog, whereClause);
                            // The adapter row is updated in place from the new object's attribute
                            // map, so the list does not need a full reload.
                            holder.getAdapter().updateItem(position, _mrFileCatalog.getAttributeMap());
                        }
                    });
                } else {
                    dialog.addSheetItem("设置私密", ActionSheetDialog.SheetItemColor.Green, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            String password = aCache.getAsString("GesturePassword");
                            // With no stored password, gesture creation is launched; the hide
                            // update below still runs in this same click.
                            if (password == null || "".equals(password)) {
                                Intent intent = new Intent(getContext(), CreateGestureActivity.class);
                                startActivity(intent);
                            }
                            Mr_ImageFolder _mrFileCatalog = new Mr_ImageFolder();
                            _mrFileCatalog.setState(EnumState.HIDE);

                            Map<String, String> whereClause = new HashMap<>();
                            whereClause.put("_id", itemValueMap.get("_id"));

                            getDatabase().dbUpdate(_mrFileCatalog, whereClause);
                            holder.getAdapter().updateItem(position, _mrFileCatalog.getAttributeMap());
                        }
                    });
                }
                dialog.show();

                return true;
            }

            @Override
            public void update(final Map<String, String> map, int position) {
                // Keeps the list scrolled to a row when the adapter reports an update at that
                // position.
                recyclerView.scrollToPosition(position);
            }
        }) {
            @Override
            public boolean isSelected(int position) {
                // Selection state lives in the fragment's positionSet, which action mode fills
                // through addOrRemove.
                return ImageFolderHtmlFragment.this.positionSet.contains(position);
            }

            @Override
            public boolean onBindImageViewHolder(TimelineRecyclerViewAdapter.TimelineViewHolder holder, Map<String, String> itemValueMap) {
                String author = "http://www.dulele.com/myreader";
                Integer iconResource = IconProvicer.getIconResource(author);
                // Every row shows the same folder drawable; the icon from IconProvicer is used
                // only if that load fails.
                Glide.with(holder.mAvatarView.getContext())
                        .load(R.drawable.ic_folder2)
                        .error(iconResource)
                        .fitCenter()
                        .into(holder.mAvatarView);
                // Returning true tells the base adapter the avatar has already been handled here.
                return true;
            }

            @Override
            public void onBindViewHolder(final TimelineRecyclerViewAdapter.TimelineViewHolder holder, final int position) {
                Map<String, String> values = mValues.get(position);
                // The title is copied into "author" before the base binding runs, so the base
                // adapter's author field shows the folder title. This changes the stored row map
                // itself.
                values.put("author", values.get("title"));
                super.onBindViewHolder(holder, position);

                if (holder.mContentView != null) {
                    // The content line shows a shortened folder path; hidden rows are greyed out
                    // and all others use the holder's default colour.
                    String value = DirectoryHelper.getShortPath(values.get("file_location"));
                    holder.mContentView.setText(value);

                    if (String.valueOf(EnumState.HIDE.state).equals(values.get("state"))) {
                        holder.mContentView.setTextColor(ContextCompat.getColor(context, R.color.gray_50));
                    } else {
                        holder.mContentView.setTextColor(holder.color.getDefaultColor());
                    }
                }

                if (holder.mTimeSource != null) {
                    StringBuffer value = new StringBuffer();
                    // Shows a 1-based index: with an item offset of 0, position 0 is shown as
                    // "[1]".
                    value.append("[").append(position + getItemOffset() + 1).append("] ");
                    if (StringUtils.isNoneBlank(EnumState.getTitle(values.get("state")))) {
                        value.append(EnumState.getTitle(values.get("state"))).append(", ");
                    }
                    if (values.get("file_location") != null) {
                        // Reads the folder from disk each time the row is bound, so the count
                        // shown can differ from the folder size saved at import.
                        value.append(FileUtils.getFileList(new File(values.get("file_location")))).append("个").append(", ");
                    }
                    value.append(DateUtils.getFuzzy2(values.get("updatetime"))).append(", ")
                            .append(EnumOrderBy.getTitle(values.get("orderby_type"))).append(", ")
                            .append("1".equals(values.get("order_type")) ? "升序" : "降序");
                    holder.mTimeSource.setText(value.toString());
                }

                String value = values.get("tags");
                // Blank or whitespace-only tags hide the tag strip; the strip is hidden explicitly
                // because views are recycled and could keep an earlier row's tags.
                if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(value.trim())) {
                    TagAdapter tagAdapter = new TagAdapter<String>(ImageFolderHtmlFragment.this.getContext(), R.layout.tag_recycler_item) {
                        @Override
                        public void onItemClick(View view, int position) {
                            // Tapping a tag opens OfflineActivity filtered to that tag through
                            // DownloadFragment's tag filter.
                            String s = (String) getItem(position);
                            ToastUtils.show(ImageFolderHtmlFragment.this.getContext(), "搜索标签:" + s);
                            Intent intent = new Intent(context, OfflineActivity.class);
                            intent.putExtra("function_name", s);
                            intent.putExtra("function_filter", DownloadFragment.class.getName() + "#filtertag");
                            intent.putExtra("function_tags", s);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ImageFolderHtmlFragment.this.getContext().startActivity(intent);
                        }
                    };
                    holder.mFlowTags.setAdapter(tagAdapter);
                    // Mode 0 is passed to setTagCheckedMode for the tag strip.
                    holder.mFlowTags.setTagCheckedMode(0);
                    List<Object> objects = new ArrayList<>();
                    objects.addAll(Arrays.asList(Mr_ImageFolder.getTags(value)));
                    tagAdapter.onlyAddAll(objects);
                    holder.mFlowTags.setVisibility(View.VISIBLE);
                } else {
                    holder.mFlowTags.setVisibility(View.GONE);
                }


            }

            @Override
            public int getResourceId() {
                return R.layout.recycler_list_timeline;
            }
        });
    }

    @Override
    public boolean okPressed() throws Exception {
        File mPath;
        // The chooser starts in AppData under external storage when that folder exists, otherwise
        // at the external storage root.
        String mSavPath = Environment.getExternalStorageDirectory().toString();

        mPath = new File(mSavPath + "/AppData/");
        if (!mPath.exists()) {
            mPath = new File(mSavPath);
        }
        DirectoryChooserConfigCsv config = new DirectoryChooserConfigCsv();
        try {
            // getCanonicalPath can throw; the error is printed and the chooser is still created
            // with the config as it stands.
            config.initialDirectory(mPath.getCanonicalPath());
            config.allowReadOnlyDirectory(false);
            config.allowDisplaySystemFile(false);
            config.allowNewDirectoryNameModification(true);

        } catch (IOException e) {
            e.printStackTrace();
        }

        mDirDialog = DirectoryChooserFragment.newInstance(config);
        mDirDialog.setOperType(3);
        mDirDialog.setData("importFile");
        mDirDialog.setCallBack(new IOnSelectCallBack() {
            @Override
            public void onSelect(File... files) {
                try {
                    // Any failure during import goes to the crash handler, and the finally block
                    // closes the dialog on success and on error alike.
                    doAddFileFolder(files);
                } catch (Exception e) {
                    CrashHandler.getInstance().handleException(e);
                } finally {
                    mDirDialog.dismiss();
                }

            }

            @Override
            public void onCancel() {
                mDirDialog.dismiss();
            }
        });
        // The chooser is shown with the activity's framework fragment manager, not a support one.
        mDirDialog.show(getActivity().getFragmentManager(), null);

        // Always returns true once the chooser has been shown.
        return true;
    }

    /**
     * Each chosen folder becomes one row per location. The title is the folder name, the location its path,
     * and the size its file count at import time. The list is refreshed once, after all inserts.
     */
    protected void doAddFileFolder(File[] files) throws IOException {
        for (int i = 0; i < files.length; i++) {
            // A new object per folder, so no values carry over from one folder to the next.
            Mr_ImageFolder _mrFileCatalog = new Mr_ImageFolder();
            _mrFileCatalog.setTitle(files[i].getName());
            _mrFileCatalog.setLocation(files[i].getPath());
            _mrFileCatalog.setFolderSize(FileUtils.getFileList(files[i]));

            Map<String, String> whereClause = new HashMap<>();
            // The replace is keyed on file_location, so it targets the row for the same path when
            // that path is imported again.
            whereClause.put("file_location", _mrFileCatalog.getLocation());
            getDatabase().dbReplace(_mrFileCatalog, whereClause);
        }
        refreshAdapter("");
        refreshActionBarTitle();

    }

    @Override
    public boolean onOptionsItemClick(MenuItem item) {
        // Id-based actions such as add folder and clear all are tried first; show-all is handled
        // only when they do not claim the item.
        if (onOptionsItemClick(item.getItemId())) {
            return true;
        }

        if (item.getItemId() == R.id.action_showall) {
            // Flips the static flag, reloads without a filter and syncs the menu check mark to the
            // new value.
            showAll = !showAll;
            refreshAdapter("");
            refreshActionBarTitle();
            item.setChecked(showAll);
            return true;

        }
        return super.onOptionsItemClick(item);
    }

    @Override
    public boolean onOptionsItemClick(int id) {
        if (id == R.id.action_addfolder) {
            try {
                // Opens the directory chooser; any failure goes to the crash handler and the
                // action still counts as handled.
                okPressed();
            } catch (Exception e) {
                CrashHandler.getInstance().handleException(e);
            }
            return true;

        } else if (id == R.id.action_clear_all) {
            new AlertSheetDialog(getContext()).builder()
                    .setTitle("是否清空所有文件夹位置?")
                    .setMsg("是否清空所有文件夹位置?")
                    .setPositiveButton("清空", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An indefinite snackbar stays up for the length of the delete and is
                            // dismissed and cleared right after.
                            snackbar = Snackbar.make(recyclerView, "正在删除文件夹位置...", Snackbar.LENGTH_INDEFINITE);
                            snackbar.show();

                            Map<String, String> whereClause = new HashMap<>();
                            // Only rows with state 0 are removed, so rows in any other state, such
                            // as hidden ones, stay in the table.
                            whereClause.put("state", String.valueOf(0));

                            getDatabase().dbDelete(Mr_ImageFolder.TABLE_NAME, whereClause);
                            refreshAdapter("");
                            snackbar.dismiss();
                            snackbar = null;
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).

                    show();
        }
        // The clear-all branch does not return here; after the dialog is shown it also passes the
        // id to the base class.
        return super.onOptionsItemClick(id);
    }

    @Override
    public void addOrRemove(View view, int position) {
        super.addOrRemove(view, position);
    }

    @Override
    public ActionMode getActionMode() {
        return actionMode;
    }

    @Override
    public Set<Integer> getPositionSet() {
        return positionSet;
    }


    @Override
    public void gesture(Intent intent) {
        // Acts only when the gesture activity reports success and sent back the CSV row packed by
        // the click handler.
        if (intent.getBooleanExtra("GesturePassword", false)) {
            if (intent.hasExtra("EXTRA_CSV_DATA")) {
                Map<String, String> map = CsvUtil.csvToMap(intent.getStringExtra("EXTRA_CSV_DATA"));
                openImageHtml(map);
            }
        }
    }

    @Override
    public boolean onFragmentResult(int requestCode, int resultCode, Intent data) {
        if (30 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Only handles request 30 when the result is OK and RET_CODE is 0; anything else
                // goes to the base class.
                if (data.getIntExtra("RET_CODE", -1) == 0) {
                    Map<String, String> map = CsvUtil.csvToMap(data.getStringExtra("EXTRA_CSV_DATA"));
                    String key_order_value = data.getStringExtra(key_order);
                    String key_orderby_value = data.getStringExtra(key_orderby);

                    if (map.containsKey("_id")) {
                        Mr_ImageFolder _mrFileCatalog = new Mr_ImageFolder();
                        // A "true" order value, meaning descending, is stored as "0" and anything
                        // else as "1"; the row binding reads "1" as ascending.
                        _mrFileCatalog.setOrder("true".equals(key_order_value) ? "0" : "1");
                        _mrFileCatalog.setOrderBy(key_orderby_value);

                        Map<String, String> whereClause = new HashMap<>();
                        whereClause.put("_id", map.get("_id"));

                        getDatabase().dbUpdate(_mrFileCatalog, whereClause);
                    }

                    // Reloads the list even when the returned map has no _id and nothing was
                    // written.
                    refreshAdapter("");
                    return true;
                }
            }

        }
        return super.onFragmentResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onClick(View view, final Map<String, String> map, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
        // Saves the clicked position under the shared scroll key so getVertScrollPosition can
        // restore it later.
        putVertScrollPosition(position);

        return false;
    }


    private String getScrollPositionKey() {
        // One fixed key, so every instance of this fragment reads and writes the same saved
        // position.
        return IMAGEFOLDER_VSCROLLPOS;
    }


    private void openImageHtml(final Map<String, String> map){
        Intent intent = new Intent(getContext(), ViewImageHtmlActivity.class);
        try {
            String file_location = map.get("file_location");
            String order_type = map.get("order_type");
            String orderby_type = map.get("orderby_type");
            // Integer.valueOf throws on a missing or non-numeric image_position; the catch below
            // then logs it and the viewer is not opened.
            int image_position = Integer.valueOf(map.get("image_position"));

            // The position is sent twice, as a raw string under POSITION and as a parsed int under
            // image_position; the page count is fixed at 50.
            intent.putExtra("POSITION", map.get("image_position"));
            intent.putExtra("PAGECOUNT", 50);
            intent.putExtra("_id", map.get("_id"));
            intent.putExtra("title", DirectoryHelper.getShortPath(file_location));
            // The viewer gets this folder's own sort settings, not the list-wide preference sort.
            intent.putExtra("order_type", order_type);
            intent.putExtra("orderby_type", orderby_type);
            intent.putExtra("image_position", image_position);
            intent.putExtra("file_location", file_location);
            getContext().startActivity(intent);

        } catch (Exception e) {
            Log.e(getTag(), "生成网页失败！" + e.getMessage(), e);
            e.printStackTrace();
        }

    }


}
