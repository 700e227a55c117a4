/*
 * Lets the user point the list at a remote file server through a scanned code or a typed URL,
 * fetch that server's JSON file list, and show the entries in a timeline list. The search text is
 * parsed as CSV into a map, and its DATA field is normalized into a ".../files" URL. That URL is
 * requested with Ion, and the callback turns each JSON entry into a Mr_FileServer attribute map
 * for setupTimelineRecyclerViewAdapter. The searchText and snackbar fields are shared between
 * refreshAdapter and that callback. The saved scroll position lives in preferences under a key
 * built from filter and the current sort settings.
 */
package com.dalteria.share.fileserver;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.common.widgets.flowtag.TagAdapter;
import com.dalteria.common.widgets.flowtag.TagManageActivity;
import com.dalteria.myreader.IconProvicer;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.barcode.ScanerCodeActivity;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.TimelineRecyclerViewAdapter;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.MD5Utils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WebSharedFragment extends MrRecyclerFragment implements OnFragmentInteractionListener {

    /**
     * Prefix of the preference key for the saved scroll position; getScrollPositionKey appends the
     * filter and the sort settings to it.
     */
    public static final String OFFLINELIST_VSCROLLPOS = "OfflineList_vScrollPos";

    /**
     * Request code used when TagManageActivity is launched from the long-press sheet.
     */
    public static final int REQ_FOR_TAGS = 1040;

    /**
     * Last CSV search text. refreshAdapter falls back to it when given an empty parameter, and
     * getPageSubTitle reads its DATA field.
     */
    private String searchText;

    /**
     * Created lazily in refreshAdapter and set back to null after it is dismissed, so each request
     * shows a fresh indefinite snackbar.
     */
    private Snackbar snackbar;

    /**
     * Suffix for the "offline_offset" and scroll-position preference keys; when it is empty, the
     * saved scroll position is restored after binding.
     */
    private String filter;


    /**
     * 无参数构造函数
     */
    public WebSharedFragment() {
    }

    /**
     * Delegates with an empty title and subtitle.
     */
    public WebSharedFragment(String filter) {
        this(filter, "", "");
    }

    public WebSharedFragment(String filter, String title, String subTitle) {
        this.filter = filter;
    }

    @Override
    public String getPageSubTitle() {
        // A blank search text yields an empty subtitle; otherwise the subtitle is the DATA field,
        // which is null if the parsed map has no such key.
        if (StringUtils.isBlank(this.searchText)) {
            return "";
        }
        Map<String, String> dataMap = CsvUtil.csvToMap(this.searchText);
        return dataMap.get("DATA");
    }


    @Override
    protected void refreshAdapter(String param) {

        // An empty parameter reuses the previous search text, so refreshAdapter("") re-queries the
        // last server.
        if (StringUtils.isEmpty(param)) {
            param = searchText;
        }
        this.searchText = param;
        Map<String, String> dataMap = CsvUtil.csvToMap(this.searchText);
        String type = dataMap.get("TYPE");
        final String url = dataMap.get("DATA");

        // Only a TYPE of "fileserver" with a non-empty DATA starts a request; anything else
        // returns and leaves the current list as it is.
        if (!"fileserver".equals(type) || StringUtils.isEmpty(url)) {
            return;
        }
        String urlTemp = url;
        if (!urlTemp.startsWith("http://") && !urlTemp.startsWith("https://")) {
            urlTemp = "http://" + urlTemp;
        }
        if (!urlTemp.endsWith("/files")) {
            urlTemp += "/files";
        }

        // The snackbar stays up indefinitely until the finally block of the Ion callback dismisses
        // it.
        if (snackbar == null) {
            snackbar = Snackbar.make(recyclerView, "正在访问:" + urlTemp, Snackbar.LENGTH_INDEFINITE);
        }
        snackbar.setText("正在访问:" + urlTemp);
        snackbar.show();
        // The background task only starts the Ion request, which completes asynchronously;
        // doInBackground returns "" at once and the list is filled later in the callback.
        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... strings) {
                // strings[0] is the normalized ".../files" URL; the request gives up after 20
                // seconds.
                Ion.with(getContext()).load(strings[0]).setTimeout(20000).asJsonArray().setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {
                        try {
                            // A failed or timed-out request (null) and an empty array both show
                            // the same toast; the finally block still dismisses the snackbar.
                            if (result == null || result.size() == 0) {
                                ToastUtils.show(getContext(), "网络无法访问!");
                                return;
                            }
                            List<Map<String, String>> data = new ArrayList<>();
                            // Each element must carry path, name, length and md5. A missing field
                            // throws, the catch reports it, and the list is not replaced.
                            for (int i = 0; i < result.size(); i++) {
                                JsonObject obj = result.get(i).getAsJsonObject();
                                Mr_FileServer mrFileServer = new Mr_FileServer();
                                mrFileServer.setLocation(obj.get("path").getAsString());
                                mrFileServer.setTitle(obj.get("name").getAsString());
                                // AUTHOR comes from the scanned data, so every row gets the same
                                // value.
                                mrFileServer.setAuthor(dataMap.get("AUTHOR"));
                                mrFileServer.setFolderSize(obj.get("length").getAsLong());
                                mrFileServer.setFileMD5(obj.get("md5").getAsString());
                                mrFileServer.setUrl(strings[0] + "/" + mrFileServer.getFileMD5());
                                data.add(mrFileServer.getAttributeMap());
                            }
                            // Passes the field searchText, which reflects the latest refresh.
                            setupTimelineRecyclerViewAdapter(data,searchText);
                        } catch (Throwable throwable) {
                            CrashHandler.getInstance().handleException(throwable);
                        } finally {
                            // Another completed request may already have dismissed the snackbar
                            // and cleared the field.
                            if (snackbar == null) return;
                            snackbar.dismiss();
                            snackbar = null;
                        }
                    }
                });
                return "";
            }
        }.execute(urlTemp);
    }

    private void setupTimelineRecyclerViewAdapter(List<Map<String, String>> data,final String searchText) {

        // The white background is set only when there is at least one row.
        if (data != null && data.size() > 0) {
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        // Used below to show file paths relative to external storage.
        final String baseDir = Environment.getExternalStorageDirectory().toString();
        // Per-filter item offset; getItemOffset clamps negative values to 0.
        final int offline_offset = PreferencesUtils.getInt(getContext(), "offline_offset" + filter);
        TimelineRecyclerViewAdapter adapter = new TimelineRecyclerViewAdapter(getActivity(), data, new TimelineRecyclerViewAdapter.TimelineRecyclerItemCallBack() {
            @Override
            public void onClick(View v, Map<String, String> itemValueMap, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
                // A click only toggles selection while action mode is active; otherwise it does
                // nothing.
                if (actionMode != null){
                    addOrRemove(v,position);
                }
            }

            @Override
            public boolean onLongClick(View v, final Map<String, String> itemValueMap, final TimelineRecyclerViewAdapter.TimelineViewHolder holder, final int position) {

                // The long press opens a sheet with four actions and returns true so the press is
                // consumed.
                new ActionSheetDialog(getActivity()).builder()
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("下载", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // The whole row is sent as CSV in a broadcast with the
                                // START_DOWNLOAD action; the receiver is responsible for doing the
                                // download.
                                Intent intent = new Intent();
                                intent.setAction("com.dalteria.myreader.services.action.START_DOWNLOAD");
                                intent.putExtra("EXTRA_CSV_DATA", CsvUtil.mapToCsv(itemValueMap));
                                getContext().sendBroadcast(intent);
                                ToastUtils.show(getContext(), "已添加到下载任务中");
                            }
                        }).addSheetItem("分享链接", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TITLE, itemValueMap.get("title") + " (@读乐乐App)");
                                // The shared text has the form "[title==url]", where url is the
                                // per-file server URL.
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sFormat("[%s==%s]", itemValueMap.get("title"), itemValueMap.get("url")));
                                startActivity(Intent.createChooser(sendIntent, "分享链接"));
                            }
                        }).addSheetItem("分享给蓝牙好友", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // Sends the row as CSV plus its location, title, url and size
                                // fields, so the shared item is the remote link.
                                Intent intent = new Intent();
                                intent.putExtra("EXTRA_CSV_DATA", CsvUtil.mapToCsv(itemValueMap));
                                intent.putExtra("file_location", itemValueMap.get("file_location"));
                                intent.putExtra("title", itemValueMap.get("title"));
                                intent.putExtra("url", itemValueMap.get("url"));
                                intent.putExtra("foldersize", itemValueMap.get("foldersize"));
                                MyReaderHelper.shareToBluetooth(getContext(), intent, true); // a remote row: its link
                            }
                        }).addSheetItem("分组管理", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // The row CSV and its position (as a string) go to tag management, with
                        // the result delivered under REQ_FOR_TAGS.
                        Intent intent = new Intent(getContext(), TagManageActivity.class);
                        intent.putExtra("CSV_MAP", CsvUtil.mapToCsv(itemValueMap));
                        intent.putExtra("#EXTRA_POSITION", String.valueOf(position));
                        startActivityForResult(intent, REQ_FOR_TAGS);
                    }
                })
                        .show();
                return true;
            }

            @Override
            public void update(Map<String, String> cacheMap_, int itemPos) {
                recyclerView.scrollToPosition(itemPos);
            }
        }) {
            @Override
            public boolean isSelected(int position) {
                // Selection state comes from the inherited positionSet.
                return positionSet.contains(position);
            }

            @Override
            public int getItemOffset() {
                return Math.max(offline_offset, 0);
            }

            @Override
            public boolean onBindImageViewHolder(TimelineRecyclerViewAdapter.TimelineViewHolder holder, Map<String, String> userMap) {

                // Every row shows the same icon; the resource is used both as the image and as the
                // error fallback.
                Integer resId = IconProvicer.getIconResource("http://www.dulele.com/myreader");
                Glide.with(holder.mAvatarView.getContext()).load(resId).error(resId.intValue()).fitCenter().into(holder.mAvatarView);
                return true;
            }

            @Override
            public void onBindViewHolder(TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
                // Copies title into "author" in the row map itself before the base binding runs,
                // replacing the AUTHOR value set from the scanned data.
                Map<String, String> dataMap = mValues.get(position);
                dataMap.put("author", dataMap.get("title"));
                super.onBindViewHolder(holder, position);
                if (holder.mContentView != null) {
                    String path = dataMap.get("file_location");
                    String displayText = path;
                    // 显示相对于外部存储根目录的路径
                    if (path.startsWith(baseDir + File.separator)) {
                        displayText = path.substring(baseDir.length() + 1);
                    }
                    holder.mContentView.setText(displayText);
                }

                String tags = holder.getAdapter().getData(position).get("tags");
                // With null, empty or whitespace-only tags, the tag row is hidden and binding ends
                // early.
                if (StringUtils.isEmpty(tags) || StringUtils.isEmpty(tags.trim())) {
                    holder.mFlowTags.setVisibility(View.GONE);
                    return;
                }
                // Clicking a tag opens FileServerActivity filtered by that tag.
                // FLAG_ACTIVITY_NEW_TASK is added because the launch goes through the adapter's
                // context.
                TagAdapter<String> adapter = new TagAdapter<String>(WebSharedFragment.this.getContext(), R.layout.tag_recycler_item) {
                    @Override
                    public void onItemClick(View view, int position) {
                        String value = (String) getItem(position);
                        ToastUtils.show(WebSharedFragment.this.getContext(), "搜索标签:" + value);
                        Intent intent = new Intent(context, FileServerActivity.class);
                        intent.putExtra("function_name", value);
                        intent.putExtra("function_filter", WebSharedFragment.class.getName() + "#filtertag");
                        intent.putExtra("function_tags", value);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        WebSharedFragment.this.getContext().startActivity(intent);
                    }
                };
                holder.mFlowTags.setAdapter(adapter);
                holder.mFlowTags.setTagCheckedMode(0);
                List<String> tagList = new ArrayList<>();
                // Mr_FileServer.getTags splits the stored tag string into the individual tags
                // shown.
                tagList.addAll(Arrays.asList(Mr_FileServer.getTags(tags)));
                adapter.onlyAddAll(tagList);
                holder.mFlowTags.setVisibility(View.VISIBLE);
            }
        };
        recyclerView.setAdapter(adapter);
        // The saved position is restored only for the unfiltered list. It is posted so it runs
        // after the adapter is attached.
        if (StringUtils.isEmpty(filter)) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(getVertScrollPosition());
                }
            });
        }
    }

    /**
     * Reports the saved position instead of the live first visible item.
     */
    @Override
    protected int findFirstVisibleItemPosition() {
        return getVertScrollPosition();
    }

    @Override
    public void titleBarDoubleClick() {
        // Toggles between the top and the saved position. Example: saved 15 while at the top jumps
        // to 15; at item 8 it returns to 0.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                int vPos = getVertScrollPosition();
                // Calls the superclass version to get the real first visible item, because this
                // class's override returns the saved position.
                if (WebSharedFragment.super.findFirstVisibleItemPosition() == 0 && vPos > 0) {
                    // 跳转到最后一次的位置
                    recyclerView.scrollToPosition(vPos);
                    return;
                }
                recyclerView.scrollToPosition(0); // 滚动到顶部
            }
        });
    }

    /**
     * Example: empty filter, orderby "title", descending gives
     * "OfflineList_vScrollPos_title_DESC"; filter "abc" gives
     * "OfflineList_vScrollPosabc_title_DESC".
     */
    private String getScrollPositionKey() {
        String orderby = PreferencesUtils.getString(getContext(), "offline_orderby");
        // Descending is the default when no order has been stored.
        boolean desc = PreferencesUtils.getBoolean(getContext(), "offline_order", true);
        String order = desc ? "DESC" : "ASC";
        return OFFLINELIST_VSCROLLPOS + (StringUtils.isEmpty(filter) ? "" : filter) + "_" + orderby + "_" + order;
    }

    @Override
    public int getVertScrollPosition() {
        return PreferencesUtils.getInt(getContext(), getScrollPositionKey(), 0);
    }

    private void putVertScrollPosition(int position) {
        PreferencesUtils.putInt(getContext(), getScrollPositionKey(), position);
    }

    @Override
    public boolean okPressed() throws Exception {
        this.searchText = "";
        Intent intent = new Intent(getActivity(), ScanerCodeActivity.class);
        intent.putExtra("EXTRA_SOURCE_ACTIVITY", getActivity().getClass().getName());
        this.startActivityForResult(intent, 26);
        return true;
    }

    @Override
    public boolean dkPressed() throws Exception {
        // The URL entered here comes back under request code 27 and is handled like a scan result.
        Intent intent = new Intent(getActivity(), AddUrlActivity.class);
        this.startActivityForResult(intent, 27);
        return true;
    }

    /**
     * files must be non-null. Each file is hashed with MD5Utils.encryptFileFast and written with
     * dbReplace keyed on file_location, so adding the same path again replaces its row. The
     * refresh that follows re-queries the last server.
     */
    protected void doAddFileServer(File[] files) throws IOException {

        for (int i = 0; i < files.length; i++) {


            Mr_FileServer mrMusic = new Mr_FileServer();
            mrMusic.setTitle(files[i].getName());
            mrMusic.setLocation(files[i].getPath());
            mrMusic.setFolderSize(files[i].length());
            mrMusic.setFileMD5(MD5Utils.encryptFileFast(files[i]));


            Map<String, String> whereMap = new HashMap<>();
            whereMap.put("file_location", mrMusic.getLocation());
            getDatabase().dbReplace(mrMusic, whereMap);
        }
        refreshAdapter("");
        refreshActionBarTitle(); // /刷新标题
    }


    @Override
    public boolean deleteItem(Map<String, String> dataMap) {
        Map<String, String> delWhereMap = new HashMap<>();
        delWhereMap.put("_id", dataMap.get("_id"));
        getDatabase().dbDelete(Mr_FileServer.TABLE_NAME, delWhereMap);

        return true;
    }


    @Override
    public boolean onOptionsItemClick(int itemId) {
        // After confirmation, the adapter's data is cleared and then refreshAdapter("") re-queries
        // the last server, which can fill the list again.
        if (itemId == R.id.action_clear) {
            AlertSheetDialog dialog = new AlertSheetDialog(getContext());
            dialog.builder().setTitle("操作确认").setMsg("是否情况所有记录？")
                    .setPositiveButton("清空", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                            adapter.getDataMaps().clear();
                            adapter.refreshItems();
                            refreshActionBarTitle(); // /刷新标题
                            refreshAdapter("");
                        }
                    }).

                    setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
            return true;
        }
        return super.onOptionsItemClick(itemId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 26 and 27 are handled the same way. When the result is RESULT_OK, data and its
        // extras are assumed to be non-null.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 26:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String result = bundle.getString("EXTRA_DATA");
                    parseQRCode(result);
                }
                break;

            case 27: // /添加URL
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String result = bundle.getString("EXTRA_DATA");
                    parseQRCode(result);
                }
                break;
        }
    }

    private void parseQRCode(String result) {
        // Setting searchText first means an empty result also leaves refreshAdapter with an empty
        // text, so no request starts.
        this.searchText = result;
        refreshAdapter(result);
    }


    /**
     * Orders rows by their "foldersize" string; an order of "ASC" sorts ascending and any other
     * value, including null, sorts descending.
     */
    public class OfflineComparator implements Comparator<Map<String, String>> {

        private String prefOrder; // /排序方式

        public OfflineComparator(String prefOrder) {
            this.prefOrder = prefOrder;
        }

        @Override
        public int compare(Map<String, String> o1, Map<String, String> o2) {
            String foldersize1 = o1.get("foldersize");
            String foldersize2 = o2.get("foldersize");
            // Reference equality returns 0 when both values are null or are the same string
            // object; otherwise a null sorts first in either direction.
            if (foldersize1 == foldersize2)
                return 0;
            if (foldersize1 == null)
                return -1;
            if (foldersize2 == null)
                return 1;
            // When both values are digit strings they are compared as longs. Example: "100"
            // against "2048" gives -1 for ASC and 1 otherwise.
            if (StringUtils.isNumeric(foldersize1) && StringUtils.isNumeric(foldersize2)) {
                if ("ASC".equals(prefOrder)) {
                    return Long.compare(Long.valueOf(foldersize1), Long.valueOf(foldersize2));
                } else {
                    return Long.compare(Long.valueOf(foldersize2), Long.valueOf(foldersize1));
                }
            }
            // Otherwise both values are parsed with FileUtils.longFileSize; if that throws, the
            // stack trace is printed and the code falls through to a plain string comparison.
            long fileSize1 = 0, fileSize2 = 0;
            try {
                fileSize1 = FileUtils.longFileSize(foldersize1);
                fileSize2 = FileUtils.longFileSize(foldersize2);
                if ("ASC".equals(prefOrder)) {
                    return Long.compare(fileSize1, fileSize2);
                } else {
                    return Long.compare(fileSize2, fileSize1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Lexicographic fallback, so "9" sorts after "10" in ascending order.
            if ("ASC".equals(prefOrder)) {
                return !foldersize1.equals(foldersize2) ? foldersize1.compareTo(foldersize2) : 0;
            } else {
                return !foldersize1.equals(foldersize2) ? foldersize2.compareTo(foldersize1) : 0;
            }

        }
    }

}
