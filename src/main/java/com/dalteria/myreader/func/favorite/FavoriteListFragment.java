/*
 * Lists the user's favorites, each stored as a properties file in the favorites folder and turned
 * into one row map with title, url, _id (the file's canonical path), favicon, favindex and
 * timestamp. refreshAdapter either opens a URL-shaped pattern straight in the browser, or reads
 * every file, filters by the pattern, sorts by two preferences and installs a new
 * DefaultRecyclerViewAdapter. The adapter's callbacks open, copy, delete, edit or subscribe a row.
 * Deleting a row here or through deleteItem removes its file, so the folder is the list's only
 * store. The options menu subscribes all listed rows or empties the folder and rebuilds the list.
 */
package com.dalteria.myreader.func.favorite;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.IOUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.myreader.core.MyReaderFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Specify: 收藏列表
 */
public class FavoriteListFragment extends MrRecyclerFragment {

    /**
     * Rebuilds the whole list from disk on each call and keeps nothing between calls; the new
     * adapter replaces the old one, so row positions always refer to the list just built.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void refreshAdapter(String pattern) {
        // With no RecyclerView there is nowhere to attach an adapter, so the call does nothing.
        if (this.recyclerView == null) {
            return;
        }
        // EditText有内容，并且是URL, 则直接打开链接
        if (StringUtils.isNoneBlank(pattern) && PatternUtils.matchesUrl(pattern)) {
            // A URL-shaped pattern is treated as navigation, not as a filter, and the current
            // adapter is left as it was.
            MyReaderHelper.openBrowserActivity(getContext(), pattern);
            return;
        }
        final List<Map<String, String>> modelList = new ArrayList<>();
        File rootDir = new File(DirectoryHelper.getFavoriteFolder());
        // listFiles gives null when the folder is missing, is not a directory or cannot be read;
        // the list then stays empty, and an empty adapter is still installed.
        File[] listedFiles = rootDir.listFiles();
        if (listedFiles != null) {
            for (final File file : listedFiles) {
                // Declared outside the try so that the finally block can close the stream on every
                // path, including the filter's continue and a failed load.
                FileInputStream fis = null;
                try {
                    // Subdirectories and unreadable entries are skipped without logging.
                    if (file.exists() && file.canRead() && file.isFile()) {
                        fis = new FileInputStream(file);
                        Properties props = new Properties();
                        // Keys absent from the file read as null, so url, favicon and favindex may
                        // be null in the row map.
                        props.load(fis);
                        String url = props.getProperty("url");
                        String title = props.getProperty("title");
                        // An empty title falls back to the file name; for example, a file named
                        // "news" with no title key is shown and filtered as "news".
                        if (StringUtils.isEmpty(title))
                            title = file.getName();
                        // The filter is a case-sensitive substring test; when url is null,
                        // StringUtils.contains is false, so only the title can match.
                        if (StringUtils.isNotBlank(pattern)) {
                            // Filter: skip entries whose title and url both miss the pattern
                            if (!title.contains(pattern) && !StringUtils.contains(url, pattern)) {
                                continue;
                            }
                        }
                        Map<String, String> model = new HashMap<>();
                        model.put("title", StringUtils.isEmpty(title)? file.getName() : title);
                        model.put("url", url);
                        // _id is how the delete actions and deleteItem find this row's file again.
                        model.put("_id", file.getCanonicalPath());
                        model.put("favicon", props.getProperty("favicon"));
                        model.put("favindex", props.getProperty("favindex")); // 权重
                        // The "date" sort compares this formatted text as a string, and the row's
                        // status line shows its first 10 characters.
                        model.put("timestamp", DateUtils.toDateStr(file.lastModified())); // 最后修改时间
                        modelList.add(model);
                    }
                } catch (Exception e) {
                    // A file that fails to load is logged and skipped, and the remaining files are
                    // still read.
                    Log.e(TAG(), "读取收藏夹文件失败", e);
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            }
        }

        // 排序
        final boolean favoriteOrder = !PreferencesUtils.getBoolean(getContext(), "favorite_order", true);
        // favorite_order true (OrderByFavoriteActivity's checked box, the default) means descending. favorite_orderby picks the key: title, url, date
        // (timestamp) or size (favindex). Any other value keeps the order the files were listed
        // in.
        final String favoriteOrderBy = PreferencesUtils.getString(getContext(), "favorite_orderby");
        // An unknown or missing orderby value makes every comparison 0; Collections.sort is
        // stable, so rows then keep listFiles order. Any exception from sorting is only printed,
        // and the list is still shown.
        try {
            Collections.sort(modelList, new Comparator<Map<String, String>>() {
                @Override
                public int compare(Map<String, String> o1, Map<String, String> o2) {
                    String v1 = null, v2 = null;
                    if ("title".equals(favoriteOrderBy)) {
                        v1 = o1.get("title");
                        v2 = o2.get("title");
                        return favoriteOrder? compareTo(v1, v2) : compareTo(v2, v1);
                    } else if ("url".equals(favoriteOrderBy)) {
                        v1 = o1.get("url");
                        v2 = o2.get("url");
                        return favoriteOrder? compareTo(v1, v2) : compareTo(v2, v1);
                    } else if ("date".equals(favoriteOrderBy)) {
                        v1 = o1.get("timestamp");
                        v2 = o2.get("timestamp");
                        return favoriteOrder? compareTo(v1, v2) : compareTo(v2, v1);
                    } else if ("size".equals(favoriteOrderBy)) {
                        v1 = o1.get("favindex");
                        v2 = o2.get("favindex");
                        // favindex is compared as text, not as a number: ascending, "10" comes
                        // before "9" because '1' < '9'.
                        return favoriteOrder? compareTo(v1, v2) : compareTo(v2, v1);
                    }
                    return 0;
                }
                // Null values sort first when ascending; for example, compareTo(null, "a") returns
                // -1. With the arguments swapped for descending order, nulls go last.
                private int compareTo(String v1, String v2) {
                    if (v1 == null) {
                        return v2 == null ? 0 : -1;
                    }
                    if (v2 == null) {
                        return 1;
                    }
                    return v1.compareTo(v2);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each refresh builds a new adapter around modelList; the callbacks close over this list's
        // rows and positions.
        this.recyclerView.setAdapter(
            new DefaultRecyclerViewAdapter(getActivity(), modelList, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
                @Override
                public void onClick(View view, Map<String, String> model, DefaultRecyclerViewAdapter.ViewHolder viewHolder, int position) {
                    // While an action mode is active, a tap toggles the row's selection through
                    // addOrRemove instead of opening it.
                    if (actionMode != null) {
                        addOrRemove(view, position);
                    } else {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, BrowserActivity.class);
                        // The whole row map is passed to BrowserActivity through
                        // MyReaderHelper.putExtra.
                        MyReaderHelper.putExtra(intent, model);
                        context.startActivity(intent);
                    }
                }

                @Override
                public boolean onLongClick(final View v, Map<String, String> itemValueMap, final DefaultRecyclerViewAdapter.ViewHolder holder, final int position) {
                    // A long press shows the row's action sheet; returning true marks the event as
                    // handled.
                    new ActionSheetDialog(getActivity())
                            .builder()
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(true)
                            .addSheetItem("复制链接", ActionSheetDialog.SheetItemColor.Blue,
                                    new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            String url = itemValueMap.get("url");
                                            // The Snackbar is shown only when copyToClipboard
                                            // reports success.
                                            if (MyReaderHelper.copyToClipboard(getContext(), url)) {
                                                Snackbar.make(v, "复制到剪贴板中", Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                    })
                            .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Red,
                                    new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            try {
                                                File file = new File(itemValueMap.get("_id"));
                                                // The row is removed only if its file was deleted,
                                                // which keeps the list in step with the folder;
                                                // position is the one captured when the long press
                                                // happened.
                                                if (file.delete()) {
                                                    holder.getAdapter().removeItem(position);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                            .addSheetItem("修改", ActionSheetDialog.SheetItemColor.Blue,
                                    new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            // Opens the editor in modify mode, prefilled with the
                                            // row's title and url, and passes the row index as a
                                            // string so that the result can refer back to this
                                            // row.
                                            Intent intent = new Intent(getContext(), AddFavoriteActivity.class);
                                            intent.putExtra("title", itemValueMap.get("title"));
                                            intent.putExtra("url", itemValueMap.get("url"));
                                            intent.putExtra("EXTRA_TEXT", itemValueMap.get("url"));
                                            intent.putExtra("myreader.EXTRA_MODIFY", true);
                                            // 当前列表行
                                            intent.putExtra("#EXTRA_POSITION", String.valueOf(position));
                                            startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
                                        }
                                    })
                            .addSheetItem("添加订阅", ActionSheetDialog.SheetItemColor.Blue,
                                    new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            String url = itemValueMap.get("url");
                                            String hostUrl = MyReaderHelper.getHostDomain(url);
                                            String title = itemValueMap.get("title");
                                            // Subscribes the favorite as a type-2 Mr_FeedFav
                                            // record with its host domain; dbReplace receives the
                                            // url and type 2 as the match keys.
                                            Mr_FeedFav feedFav = new Mr_FeedFav();
                                            feedFav.setTitle(title);
                                            feedFav.setUrl(url);
                                            feedFav.setHostUrl(hostUrl);
                                            feedFav.setType(2);
                                            Map<String, String> whereMap = new HashMap<>();
                                            whereMap.put("url", url);
                                            whereMap.put("type", String.valueOf(2));
                                            getDatabase().dbReplace(feedFav, whereMap);
                                        }
                                    })
                            .addSheetItem("删除订阅", ActionSheetDialog.SheetItemColor.Blue,
                                    new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            String url = itemValueMap.get("url");
                                            Map<String, String> whereMap = new HashMap<>();
                                            whereMap.put("url", url);
                                            whereMap.put("type", String.valueOf(2));
                                            // Unsubscribing deletes Mr_FeedFav rows whose url and
                                            // type 2 match this row. It goes through the
                                            // DataBaseProxy singleton rather than getDatabase().
                                            DataBaseProxy.getInstance(getContext()).dbDelete(Mr_FeedFav.TABLE_NAME, whereMap);
                                        }
                                    })
                            .show();
                    return true;
                }

                @Override
                public void update(Map<String, String> valueMap, int position) {
                    // Keeps the updated row in view by scrolling to it.
                    recyclerView.scrollToPosition(position);
                }
            }) {
                /**
                 * 重新绑定ViewHolder
                 */
                @Override
                public void onBindViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                    // Builds the status line as "[n] " with a 1-based index, then the first 10
                    // characters of a timestamp longer than 10 characters followed by ", ", then
                    // the url. Row 0 with no timestamp reads "[1] " followed by its url, and a
                    // null url is appended as the text "null".
                    super.onBindViewHolder(holder, position);
                    Map<String, String> valueMap = mValues.get(position);
                    StringBuffer fullUrlBuffer = new StringBuffer();
                    fullUrlBuffer.append("[").append((position + 1)).append("] ");
                    String timestamp = valueMap.get("timestamp");
                    if (timestamp != null && timestamp.length() > 10) {
                        fullUrlBuffer.append(timestamp.substring(0, 10)).append(", ");
                    }
                    fullUrlBuffer.append(valueMap.get("url"));
                    holder.mStatusBarView.setText(fullUrlBuffer.toString());
                }

                @Override
                public boolean isSelected(int position) {
                    // The highlight follows the fragment's positionSet, which addOrRemove updates
                    // during action mode.
                    return positionSet.contains(position);
                }

                @Override
                public int getResourceId() {
                    return R.layout.recycler_list_favorite;
                }
            });
    }

    /**
     * 启动添加收藏页面
     */
    @Override
    public boolean okPressed() throws Exception {
        // Opens the editor in add mode, with the modify flag false and no row index.
        Intent intent = new Intent(getContext(), AddFavoriteActivity.class);
        intent.putExtra("myreader.EXTRA_MODIFY", false);
        startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
        return true;
    }

    @Override
    public boolean onOptionsItemClick(int id) {
        // action_import_from_fav subscribes the listed favorites; action_clear only asks to
        // clear. The pass runs later on the UI thread and reads the adapter as it is at that time.
        if (id == R.id.action_import_from_fav) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                    ToastUtils.show(getContext(), sFormat("发现%s条收藏记录，正在订阅...", adapter.getItemCount()));
                    // Only rows whose host domain passes isSupportedUrl are written, yet both
                    // toasts report getItemCount, the number of all listed rows.
                    for (int i=0; i<adapter.getItemCount(); i++) {
                        Map<String, String> itemValueMap = adapter.getData(i);
                        String url = itemValueMap.get("url");
                        String hostUrl = MyReaderHelper.getHostDomain(url);
                        if (MyReaderHelper.isSupportedUrl(hostUrl)) {
                            String title = itemValueMap.get("title");
                            Mr_FeedFav feedFav = new Mr_FeedFav();
                            feedFav.setTitle(title);
                            feedFav.setUrl(url);
                            feedFav.setHostUrl(hostUrl);
                            feedFav.setType(2);
                            Map<String, String> whereMap = new HashMap<>();
                            whereMap.put("url", url);
                            whereMap.put("type", String.valueOf(2));
                            getDatabase().dbReplace(feedFav, whereMap);
                        }
                    }
                    ToastUtils.show(getContext(), sFormat("%s条收藏记录已成功订阅！", adapter.getItemCount()));
                }
            });
        }
        if (id == R.id.action_clear) {
            // A confirmation dialog: the positive button empties the favorites folder, rebuilds
            // with an empty pattern and updates the title, while the negative button only closes
            // it.
            new AlertSheetDialog(getContext())
                    .builder()
                    .setTitle("URL 已经存在，是否覆盖?")
                    .setText("是否清空收藏夹内容？")
                    .setPositiveButton("清空", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                FileUtils.cleanDirectory(new File(DirectoryHelper.getFavoriteFolder()));
                                refreshAdapter("");
                                refreshActionBarTitle();
                            } catch (IOException e) {
                                // If cleaning fails, the error is only printed and the list is not
                                // rebuilt.
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .show();
        }
        // Every id, handled here or not, is also passed on to the superclass.
        return super.onOptionsItemClick(id);
    }

    /**
     * Returns whether the file was actually removed; a missing file or an already-deleted one
     * gives false.
     */
    @Override
    public boolean deleteItem(Map<String, String> valueMap) {
        // _id is the canonical path of the row's file.
        return new File(valueMap.get("_id")).delete();
    }

}
