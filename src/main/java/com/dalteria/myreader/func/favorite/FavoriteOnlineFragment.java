/*
 * Shows a fixed set of favorites bundled as properties files in the app's "favs" asset folder,
 * each turned into a row map with title, url, favicon and favindex. refreshAdapter either opens a
 * URL-shaped pattern in the browser or reloads every asset file and installs a new
 * DefaultRecyclerViewAdapter; there is no filtering, sorting, _id or timestamp. Long-press actions
 * start an offline save, copy the url, remove the row or subscribe it. The options menu mirrors
 * FavoriteListFragment: it subscribes the listed rows or clears the user's favorites folder, which
 * is separate from these assets.
 */
package com.dalteria.myreader.func.favorite;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.myreader.core.MyReaderFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 常用收藏
 */
public class FavoriteOnlineFragment extends MrRecyclerFragment {

    /**
     * Reloads the assets on each call; a pattern that is not URL-shaped is ignored rather than
     * used as a filter.
     */
    @Override
    protected void refreshAdapter(String pattern) {
        if (this.recyclerView == null) {
            return;
        }
        // EditText有内容，并且是URL, 则直接打开链接
        if (StringUtils.isNoneBlank(pattern) && PatternUtils.matchesUrl(pattern)) {
            MyReaderHelper.openBrowserActivity(getContext(), pattern);
            return;
        }
        final List<Map<String, String>> modelList = new ArrayList<>();
        Resources resources = getContext().getResources();
        AssetManager assetManager = resources.getAssets();
        try {
            String favorite_builtin_dir = "favs";
            // The names returned are relative to "favs", so each file is opened as "favs/" plus
            // its name.
            String[] sourceList = assetManager.list(favorite_builtin_dir);
            // Any exception inside the loop ends it, and the rows read before that point are kept.
            // For example, a file with no title key makes trim() throw, and no later file is read.
            for (String fource : sourceList) {
                Properties props = new Properties();
                InputStream inputStream = assetManager.open(favorite_builtin_dir + "/" + fource);
                props.load(inputStream);
                Map<String, String> model = new HashMap<>();
                model.put("title", props.getProperty("title").trim());
                model.put("url", props.getProperty("url"));
                model.put("favicon", props.getProperty("favicon"));
                model.put("favindex", props.getProperty("favindex"));
                modelList.add(model);
                inputStream.close();
            }
        } catch (Exception e) {
            // Only the message is logged; the exception itself is not passed to Log.e.
            Log.e(getTag(), "读取收藏夹失败");
        }
        this.recyclerView.setAdapter(
            new DefaultRecyclerViewAdapter(getActivity(), modelList, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
                @Override
                public void onClick(View view, Map<String, String> model, DefaultRecyclerViewAdapter.ViewHolder viewHolder, int position) {
                    // A tap always opens the browser with the row map; this list has no selection
                    // mode.
                    Context context = view.getContext();
                    Intent intent = new Intent(context, BrowserActivity.class);
                    MyReaderHelper.putExtra(intent, model);
                    context.startActivity(intent);
                }

                @Override
                public boolean onLongClick(final View v, Map<String, String> itemValueMap, final DefaultRecyclerViewAdapter.ViewHolder holder, final int position) {
                    new ActionSheetDialog(getActivity())
                            .builder()
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(true)
                            .addSheetItem("离线网页", ActionSheetDialog.SheetItemColor.Blue,
                                    new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            // Starts an offline save of the url with images on and
                                            // videos off; the row's title serves as both the task
                                            // title and the task author.
                                            String url = itemValueMap.get("url");
                                            Map<String, Object> args = new HashMap<>();
                                            args.put("EXTRA_START_SERVICE", true);
                                            args.put("EXTRA_SAVE_IMAGES", true);
                                            args.put("EXTRA_SAVE_VIDEOS", false);
                                            args.put("EXTRA_TASK_TITLE", itemValueMap.get("title"));
                                            args.put("EXTRA_TASK_AUTHOR", itemValueMap.get("title"));
                                            MyReaderHelper.startOfflineService(getActivity(), url, args);
                                        }
                                    })
                            .addSheetItem("复制链接", ActionSheetDialog.SheetItemColor.Blue,
                                    new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            String url = itemValueMap.get("url");
                                            if (MyReaderHelper.copyToClipboard(getContext(), url)) {
                                                Snackbar.make(v, "复制到剪贴板中", Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                    })
                            .addSheetItem("取消收藏", ActionSheetDialog.SheetItemColor.Blue,
                                    new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            // Builds a path in the user's favorites folder from
                                            // the title, so it deletes a user favorite only when
                                            // that file's name equals this title. The row is then
                                            // removed whether or not a file was deleted, and it
                                            // comes back from the assets on the next refresh.
                                            String title = itemValueMap.get("title");
                                            File file = new File(DirectoryHelper.getFavoriteFolder(), title);
                                            file.delete();
                                            ((IViewAdapter) recyclerView.getAdapter()).removeItem(position);
                                        }
                                    })
                            .addSheetItem("添加订阅", ActionSheetDialog.SheetItemColor.Blue,
                                    new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            // Same type-2 subscription as in FavoriteListFragment,
                                            // keyed by url and type 2.
                                            String url = itemValueMap.get("url");
                                            String hostUrl = MyReaderHelper.getHostDomain(url);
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
                                    })
                            .show();
                    // Returns false here, where FavoriteListFragment's long press returns true.
                    return false;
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
                    // Unlike FavoriteListFragment there is no "[n]" prefix, and asset rows carry
                    // no timestamp, so the status line is just the url, or "null" if the file had
                    // none.
                    super.onBindViewHolder(holder, position);
                    Map<String, String> valueMap = mValues.get(position);
                    StringBuffer fullUrlBuffer = new StringBuffer();

                    String timestamp = valueMap.get("timestamp");
                    if (timestamp != null && timestamp.length() > 10) {
                        fullUrlBuffer.append(timestamp.substring(0, 10)).append(", ");
                    }
                    fullUrlBuffer.append(valueMap.get("url"));
                    holder.mStatusBarView.setText(fullUrlBuffer.toString());
                }

                @Override
                public int getResourceId() {
                    return R.layout.recycler_list_favorite;
                }
            });
    }

    @Override
    public boolean okPressed() throws Exception {
        // Opens the editor without the modify flag, which FavoriteListFragment sets explicitly to
        // false for adding.
        Intent intent = new Intent(getContext(), AddFavoriteActivity.class);
        startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
        return true;
    }

    @Override
    public boolean onOptionsItemClick(int id) {
        if (id == R.id.action_import_from_fav) {
            // Subscribes the listed favorites; the clear item below only asks to clear.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the UI thread and reads the adapter as it is at that time;
                    // rows whose host fails isSupportedUrl are skipped.
                    IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                    ToastUtils.show(getContext(), sFormat("发现%s条收藏记录，正在订阅...", adapter.getItemCount()));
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
                    // The count shown is all listed rows, not only those that were subscribed.
                    ToastUtils.show(getContext(), sFormat("%s条收藏记录已成功订阅！", adapter.getItemCount()));
                }
            });
        }
        if (id == R.id.action_clear) {
            // Clears the user's favorites folder, not the assets, so the rebuilt list reloads the
            // same bundled rows.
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

}
