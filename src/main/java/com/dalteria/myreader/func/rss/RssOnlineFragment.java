/*
 * Lists the RSS feeds bundled as properties files under the rsslist asset folder, filtered by a
 * query, and fetches articles for the feeds saved in the database. refreshAdapter reads the assets
 * and builds one attribute map per feed, then passes the maps to setupRecyclerViewAdapter, which
 * wires up clicks, the long-press action sheet, the status line and icon loading. Subscribing
 * writes a Mr_RssFeed row keyed by url. fetchNews reads the INITED feed rows, and an AsyncTask
 * loads each one with RSSReader, writes Mr_RssItem rows and posts progress to the UI thread. The
 * snackbar field is shared by the UI thread and the task: it shows progress, and clearing or
 * replacing it is the signal to cancel.
 */
package com.dalteria.myreader.func.rss;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.appcompat.view.ActionMode;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.IconProvicer;
import com.dalteria.myreader.R;
import com.dalteria.myreader.api.rss.MediaThumbnail;
import com.dalteria.myreader.api.rss.RSSFeed;
import com.dalteria.myreader.api.rss.RSSItem;
import com.dalteria.myreader.api.rss.RSSReader;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.ITimelineProvider;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.TimelineRecyclerViewAdapter;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_RssFeed;
import com.dalteria.myreader.db.dao.Mr_RssItem;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 搜索的内容需要手动调用<code>okPressed()</code>
 *
 */
public class RssOnlineFragment extends MrRecyclerFragment implements ITimelineProvider {

    /**
     * Filter that okPressed passes to fetchNews; a non-blank value restricts the fetch to saved
     * feeds whose title contains it.
     */
    private String query;

    /**
     * Written by the background fetch: taskTotal is the number of feeds selected for the current
     * run, and taskIndex is the zero-based position of the feed being loaded.
     */
    protected int taskIndex;
    protected int taskTotal;

    /**
     * Volatile because the background loop reads this reference while the UI thread replaces it or
     * sets it to null, and the loop must see those writes to stop.
     */
    private volatile Snackbar snackbar;

    /**
     * Rebuilds the list from the bundled assets on every call; the database is not read here, so
     * feeds saved through the action sheet do not show up unless they are also in the assets.
     */
    @Override
    public void refreshAdapter(String query) {
        if (recyclerView == null) {
            return;
        }
        // A query that looks like a URL opens that page in the browser activity and leaves the
        // current list as it is.
        if (StringUtils.isNoneBlank(query) && PatternUtils.matchesUrl(query)) {
            MyReaderHelper.openBrowserActivity(getContext(), query);
            return;
        }
        List<Map<String, String>> mapList = new ArrayList<>();
        AssetManager am = getContext().getResources().getAssets();
        try {
            // Each file under rsslist is loaded as a Properties file, so entry order within a file
            // is not kept and a key repeated in one file keeps only its last value.
            String[] list = am.list("rsslist");
            for (String sFile : list) {
                InputStream in = am.open("rsslist/" + sFile);
                Properties properties = new Properties();
                properties.load(in);

                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    String k = String.valueOf(entry.getKey());
                    String v = String.valueOf(entry.getValue());

                    if (k != null && k.matches("^\\[.*") && v != null && v.matches("^=.*\\]$")) {
                        String title = k.substring(1);
                        String url = v.substring(1, v.length() - 1);

                        if (!matchQuery(query, title, url)) {
                            continue;
                        }

                        Mr_RssFeed mrRssFeed = new Mr_RssFeed();
                        mrRssFeed.setUrl(url);
                        mrRssFeed.setTitle(title);
                        mrRssFeed.setLink(url);
                        mrRssFeed.setState(EnumState.INITED);
                        // The feed url doubles as its link, and each entry is marked INITED before
                        // it is turned into a map for the adapter.
                        mapList.add(mrRssFeed.getAttributeMap());
                    }
                }

                in.close();
            }
        } catch (Exception e) {
            Log.e(getTag(), "读取收藏夹失败");
        }
        this.setupRecyclerViewAdapter(mapList, query);
    }

    /**
     * An empty or null query matches everything; otherwise the match is a case-sensitive substring
     * test against either the title or the url.
     */
    private boolean matchQuery(String query, String title, String url) {
        if (StringUtils.isEmpty(query)) {
            return true;
        } else if (title.contains(query) || url.contains(query)) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the adapter on each call, so the selection state stays in the fragment's
     * positionSet and the adapter only reads it through isSelected.
     */
    protected void setupRecyclerViewAdapter(List<Map<String, String>> mapList, String query) {
        this.recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), mapList
                , new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
            @Override
            public void onClick(View v, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                // While an action mode is active, a tap toggles the row's selection instead of
                // opening the feed.
                if (actionMode != null) {
                    addOrRemove(v, position);
                } else {
                    // Opens the item list for this feed, passing its url and title as extras.
                    Intent intent = new Intent(getContext(), GetRssItemListActivity.class);
                    intent.putExtra("url", itemValueMap.get("url"));
                    intent.putExtra("title", itemValueMap.get("title"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public boolean onLongClick(final View v, final Map<String, String> itemValueMap, final DefaultRecyclerViewAdapter.ViewHolder holder, final int position) {
                new ActionSheetDialog(getActivity())
                        .builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("添加订阅", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // With a multi-selection active, the first entry
                                        // subscribes every selected row and then ends the action
                                        // mode; otherwise it subscribes only the long-pressed row.
                                        if (actionMode != null && positionSet.size() > 0) {
                                            IViewAdapter adapter = ((IViewAdapter) recyclerView.getAdapter());
                                            for (Integer pos : positionSet) {
                                                Map<String, String> itemValueMap = adapter.getData(pos);
                                                updateRssFeed(itemValueMap, pos);
                                            }
                                            actionMode.finish();
                                        } else {
                                            updateRssFeed(itemValueMap, position);
                                        }
                                    }
                                })
                        .addSheetItem("查看详情", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent intent = new Intent(getContext(), GetRssItemListActivity.class);
                                        intent.putExtra("url", itemValueMap.get("url"));
                                        intent.putExtra("title", itemValueMap.get("title"));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                })
                        .addSheetItem("查看源文件", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        String url = itemValueMap.get("url");
                                        String title = itemValueMap.get("title");
                                        MyReaderHelper.openBrowserActivity(getContext(), url, title);
                                    }
                                })
                        .addSheetItem("复制链接", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        String url = itemValueMap.get("url");
                                        if (MyReaderHelper.copyToClipboard(getContext(), url)) {
                                            // The snackbar is shown only when the clipboard helper
                                            // reports success.
                                            Snackbar.make(v, "复制到剪贴板中", Snackbar.LENGTH_LONG).show();
                                        }
                                    }
                                })
                        .show();
                return false;
            }

            @Override
            public void update(Map<String, String> itemValueMap, int position) {
                // The adapter calls update for a row, and the list scrolls so that row is visible.
                recyclerView.scrollToPosition(position);
            }
        }) {
            @Override
            public boolean isSelected(int position) {
                // Highlight state comes from the fragment's positionSet, which addOrRemove keeps
                // up to date.
                return positionSet.contains(position);
            }

            @Override
            public void onBindViewHolder(final ViewHolder holder, final int position) {
                super.onBindViewHolder(holder, position);
                final Map<String, String> itemValueMap = mValues.get(position);

                // 状态栏显示日期和链接
                StringBuffer sb = new StringBuffer();

                String timestamp = itemValueMap.get("timestamp");
                // Only a timestamp longer than ten characters contributes its first ten characters
                // plus ", "; a timestamp of exactly ten characters or fewer is left out entirely,
                // and the url always follows.
                if (timestamp != null && timestamp.length() > 10) {
                    sb.append(timestamp.substring(0, 10)).append(", ");
                }
                sb.append(itemValueMap.get("url"));

                holder.mStatusBarView.setText(sb.toString());
            }

            @Override
            public boolean onBindImageViewHolder(ViewHolder holder, Map<String, String> itemValueMap) {
                if (holder.mImageView != null) {
                    String iconUrl = itemValueMap.get("url");
                    DrawableTypeRequest<?> drawableTypeRequest;
                    // Icon choice runs in order: a blank url gets the bundled asset icon; a
                    // predefined resource for the url comes next; then a cached icon file that
                    // exists and is not empty; otherwise the predefined resource for a fixed site
                    // URL.
                    if (StringUtils.isNotBlank(iconUrl)) {
                        Integer iconResource = IconProvicer.getIconResource(iconUrl);
                        // 来源于Predefined
                        if (iconResource != null) {
                            drawableTypeRequest = Glide.with(holder.mImageView.getContext()).load(iconResource);
                        } else {
                            File file = MyReaderHelper.getIconFile(context, iconUrl.trim(), false);
                            if (file != null && file.exists() && file.length() > 0) {
                                drawableTypeRequest = Glide.with(holder.mImageView.getContext()).load(file);
                            } else {
                                iconResource = IconProvicer.getIconResource("http://www.dulele.com/myreader");
                                drawableTypeRequest = Glide.with(holder.mImageView.getContext()).load(iconResource);
                            }
                        }
                    } else {
                        drawableTypeRequest = Glide.with(holder.mImageView.getContext()).load("file:///android_asset/icons/icon_website_large.png");
                    }
                    // If Glide fails to load the chosen source, the website drawable is shown
                    // instead.
                    drawableTypeRequest.error(R.drawable.icon_website_large)
                            .fitCenter()
                            .into(holder.mImageView);
                }
                return true;
            }

            @Override
            public int getResourceId() {
                return R.layout.recycler_list_favorite;
            }
        });
    }

    /**
     * Keys the write on url, so subscribing to a feed whose url already has a row replaces that
     * row rather than adding a second one; the row's state is not set here.
     */
    private void updateRssFeed(Map<String, String> itemValueMap, int position) {
        Mr_RssFeed mrRssFeed = new Mr_RssFeed();
        mrRssFeed.setTitle(itemValueMap.get("title"));
        mrRssFeed.setUrl(itemValueMap.get("url"));
        mrRssFeed.setLink(itemValueMap.get("link"));
        HashMap<String, String> whereClause = new HashMap<>();
        whereClause.put("url", mrRssFeed.getUrl());
        getDatabase().dbReplace(mrRssFeed, whereClause);
    }

    @Override
    public boolean okPressed() throws Exception {
        // Fetches with the stored query as the title filter and no tags.
        return fetchNews(this.query, "");
    }

    /**
     * Works as a toggle: while a fetch snackbar is showing, a second call dismisses it, which
     * stops the running loop, and returns false; otherwise it starts a new fetch and returns true.
     */
    public boolean fetchNews(String query, String tags) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
            return false;
        }

        // The snackbar doubles as the cancel flag. The background loop checks it only between
        // feeds, so cancelling takes effect after the current feed finishes.
        snackbar = Snackbar.make(recyclerView, "开始获取订阅内容...", Snackbar.LENGTH_INDEFINITE);
        // The cancel action clears the field itself, so the background loop breaks before loading
        // its next feed.
        snackbar.setAction("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                // 置空后后台任务停止获取
                snackbar = null;
            }
        });
        snackbar.show();

        // Once the list holds more than 1024 rows, every stored RSS item is deleted before the
        // fetch, and the list and title are refreshed.
        if (recyclerView.getAdapter().getItemCount() > 1024) {
            getDatabase().dbDelete(Mr_RssItem.TABLE_NAME, null, null);

            refreshAdapter("");
            refreshActionBarTitle();
        }

        // With the query "tech", the filter becomes "(state = ?) and title like ?" with the INITED
        // state value and "%tech%" as parameters, and the newest updatetime comes first.
        StringBuffer whereClause = new StringBuffer(mFormat("({0} = ?)", "state"));
        String[] whereParams = new String[]{String.valueOf(EnumState.INITED.state)};

        if (query != null && query.trim().length() > 0) {
            whereClause.append(mFormat(" and {0} like ?", "title"));
            whereParams = JavaUtils.append(whereParams, mFormat("%{0}%", query));
        }
        String orderBy = mFormat("{0} {1}", "updatetime", "DESC");
        // The feed rows are read on the calling thread before the task starts, so feeds saved
        // during the run are not part of it.
        final List<Map<String, String>> rssFeedMapList = getDatabase().dbQuery(Mr_RssFeed.TABLE_NAME, whereClause, whereParams, orderBy);

        // The task keeps its own snackbar, so a later call that installs a different snackbar also
        // stops this loop.
        final Snackbar taskSnackbar = snackbar;
        new android.os.AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {
                int count = 0;
                RSSReader rssReader = new RSSReader();
                try {
                    taskTotal = rssFeedMapList.size();
                    for (int i = 0; i < taskTotal; i++) {
                        // Stops here once the snackbar has been cleared or replaced, either by
                        // the cancel action or by a repeated fetchNews call.
                        if (snackbar == null || snackbar != taskSnackbar) {
                            break;
                        }

                        taskIndex = i;
                        Map<String, String> itemValueMap = rssFeedMapList.get(i);

                        String url = itemValueMap.get("url");
                        String title = itemValueMap.get("title");

                        // Feeds are loaded one after another on the task's thread, and the reader
                        // is shared by every feed in the run.
                        RSSFeed rssFeed = rssReader.load(url);

                        java.util.List<RSSItem> items = rssFeed.getItems();
                        for (RSSItem item : items) {
                            Mr_RssItem mrRssItem = new Mr_RssItem();
                            // Each stored item takes its link from the feed rather than the item,
                            // and takes its author from the saved feed title; the item's own link
                            // becomes its url.
                            mrRssItem.setLink(rssFeed.getLink());
                            mrRssItem.setFeedUrl(url);
                            mrRssItem.setAuthor(title);
                            mrRssItem.setTitle(item.getTitle());
                            mrRssItem.setUrl(item.getLink());
                            mrRssItem.setPubDate(item.getPubDate());
                            mrRssItem.setContent(item.getContent());
                            mrRssItem.setDescription(item.getDescription());
                            mrRssItem.setMediaThumbnails(getThumbnails(item.getThumbnails()));
                            Map<String, String> whereClause = new HashMap<>();
                            whereClause.put("url", mrRssItem.getUrl());
                            // Items are matched on their url, so fetching the same feed again
                            // overwrites earlier copies instead of duplicating them.
                            getDatabase().dbReplace(mrRssItem, whereClause);
                        }

                        final String author = StringUtils.isEmpty(title) ? url : title;
                        // The arguments put the total first and then the one-based index, so the
                        // second of five feeds reports "5/2".
                        final String message = sFormat("%s/%s，获取到%s(%s)的订阅内容，%s项"
                                , rssFeedMapList.size(), i + 1, author, title, items.size());

                        // Progress is shown on whichever snackbar is current; if it was cleared,
                        // only the list is refreshed.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (snackbar != null) {
                                    snackbar.show();
                                    snackbar.setText(message);
                                }
                                refreshAdapter("");
                            }
                        });

                        count += items.size();
                    }
                    return getStr(count);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The reader is closed whether the loop finishes, breaks or throws.
                    rssReader.close();
                }
                return "0";
            }

            // Converts each thumbnail URL with String.valueOf, so a null URL is stored as the text
            // "null".
            private String[] getThumbnails(List<MediaThumbnail> thumbnails) {
                String[] urls = new String[thumbnails.size()];
                for (int i = 0; i < thumbnails.size(); i++) {
                    urls[i] = String.valueOf(thumbnails.get(i).getUrl());
                }
                return urls;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread after the loop, shows the result as a toast, then reloads
                // the list and title.
                if (StringUtils.isNoneBlank(result)) {
                    ToastUtils.show(getContext(), result);
                }

                refreshAdapter("");
                refreshActionBarTitle();
                // Dismisses the snackbar but keeps the reference, so the next fetchNews call sees
                // it is not shown and starts a new run.
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }
        }.execute("");

        return true;
    }

    @Override
    public boolean onOptionsItemClick(int i) {
        if (i == R.id.action_clear) {
            new AlertSheetDialog(getContext())
                    .builder()
                    .setTitle("是否清空所有任务?")
                    .setMsg("是否清空所有任务?")
                    .setPositiveButton("清空", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Replacing the field also stops any running fetch at its next check,
                            // because the new snackbar is not the one that task captured; setting
                            // it to null afterwards keeps that stop in place.
                            snackbar = Snackbar.make(recyclerView, "正在删除推荐任务...", Snackbar.LENGTH_INDEFINITE);
                            snackbar.show();
                            getDatabase().dbDelete(Mr_RssItem.TABLE_NAME, null, null);

                            refreshAdapter("");
                            refreshActionBarTitle();

                            snackbar.dismiss();
                            snackbar = null;
                        }
                    })
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .show();
        }
        // Queues an offline save for every row now in the adapter, one call per position; rows
        // without a url are skipped by startOfflineTask.
        if (i == R.id.action_fetchall) {
            IViewAdapter adapter = ((IViewAdapter) recyclerView.getAdapter());
            for (int j = 0; j < adapter.getItemCount(); j++) {
                Map<String, String> itemValueMap = adapter.getData(j);
                startOfflineTask(itemValueMap, j);
            }
        }
        return super.onOptionsItemClick(i);
    }

    /**
     * 离线保存
     * EXTRA_START_SERVICE EXTRA_FORCE_START_SERVICE
     *
     * @param itemValueMap
     * @param position
     */
    @Override
    public boolean startOfflineTask(Map<String, String> itemValueMap, int position) {
        String url = itemValueMap.get("url");
        if (StringUtils.isEmpty(url)) {
            return false;
        }

        String title = itemValueMap.get("title");

        // The flags ask the service to start even if it is already running, to save images but not
        // videos, and to overwrite earlier copies.
        Map extras = new HashMap<String, Object>();
        extras.put("EXTRA_START_SERVICE", true);
        extras.put("EXTRA_FORCE_START_SERVICE", true);
        extras.put("EXTRA_SAVE_IMAGES", true);
        extras.put("EXTRA_SAVE_VIDEOS", false);
        extras.put("EXTRA_OVER_RIDE", true);
        // A title that begins with "http" is left out, so a url used as a title is not sent as the
        // task title.
        if (title != null && !title.startsWith("http")) {
            extras.put("EXTRA_TASK_TITLE", title);
        }

        extras.put("EXTRA_HTML_SOURCE", itemValueMap.get("html_src"));
        extras.put("EXTRA_TASK_AUTHOR", itemValueMap.get("websrc"));

        MyReaderHelper.startOfflineService(getActivity(), url, extras);
        return true;
    }

    /**
     * Exposes the fragment's action mode so the ITimelineProvider side can tell whether a
     * selection is in progress.
     */
    @Override
    public ActionMode getActionMode() {
        return actionMode;
    }

    @Override
    public void addOrRemove(View v, int position) {
        super.addOrRemove(v, position);
    }

    /**
     * Returns the live selection set, not a copy, so callers see and affect the same positions
     * that isSelected reads.
     */
    @Override
    public Set<Integer> getPositionSet() {
        return positionSet;
    }

    @Override
    public boolean onClick(View v, Map<String, String> itemValueMap, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
        // Timeline row clicks are not handled here; returning false leaves them to the caller.
        return false;
    }
}
