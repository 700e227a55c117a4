/*
 * Lists the feed sources bundled in the app's "feeds" asset folder, filtered by a query and sorted
 * by user preferences, in a recycler view. Each asset is either a ".properties" file describing
 * one source by its TITLE, URL, DESC and HANDLER keys, or a ".feedlist" file holding many "[title"
 * to "=url]" entries. refreshAdapter builds the list straight from the assets. refreshAdapterDB
 * instead reads Mr_FeedSrc rows; on first use it calls okPressed, which copies the assets into
 * that table and then rebuilds the list from the assets. Taps open sheets that browse, list or
 * subscribe, where subscriptions are Mr_FeedFav rows of type 2 keyed by url. In multi-choice mode
 * the selected rows are changed by a background task that posts its list updates back to the UI
 * thread.
 */
package com.dalteria.myreader.func.feed;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;

import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.db.dao.Mr_FeedSrc;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Uses recyclerView, actionMode, positionSet and getDatabase from MrRecyclerFragment; none are
 * declared here, so their setup belongs to the parent.
 */
public class FeedOnlineFragment extends MrRecyclerFragment {

    /**
     * Decides whether a source is shown: a null or empty query keeps everything, otherwise the
     * query must occur as a case-sensitive substring of the title or the url; for example "News"
     * matches the title "Daily News" but "news" does not.
     */
    private boolean matchQuery(String query, String title, String url) {
        if (StringUtils.isEmpty(query))
            return true;
        if (title.contains(query))
            return true;
        else if (url.contains(query))
            return true;
        return false;
    }

    @Override
    protected void refreshAdapter(String query) {
        // Rebuilds the list from the assets on every call, so nothing here reads or writes the
        // database.
        List<Map<String, String>> mapList = new ArrayList<>();
        final AssetManager assetManager = getContext().getResources().getAssets();
        try {
            for (String filename : assetManager.list("feeds")) {
                // A stream is opened for every asset, whatever its extension, and is closed at the
                // end of the loop body.
                InputStream is = assetManager.open("feeds/" + filename);
                if (filename.endsWith(".properties")) {
                    Properties props = new Properties();
                    props.load(is);
                    String title = props.getProperty("TITLE");
                    String url = props.getProperty("URL");
                    // A filtered-out source closes its stream here because the continue skips the
                    // close at the end of the loop body.
                    if (!matchQuery(query, title, url)) {
                        is.close();
                        continue;
                    }
                    Mr_FeedSrc src = new Mr_FeedSrc();
                    src.setTitle(title);
                    src.setDesc(props.getProperty("DESC"));
                    src.setUrl(url);
                    src.setHandler(props.getProperty("HANDLER"));
                    src.setState(1);//init
                    mapList.add(src.getAttributeMap());
                } else if (filename.endsWith(".feedlist")) {
                    final Properties properties = new Properties();
                    properties.load(is);
                    for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                        String key = String.valueOf(entry.getKey());
                        String value = String.valueOf(entry.getValue());
                        // Keeps only entries whose key starts with "[" and whose value starts with
                        // "=" and ends with "]"; any other line in the file is skipped.
                        if (!(key != null && key.matches("^\\[.*") && value != null && value.matches("^=.*\\]$")))
                            continue;
                        final String title = key.substring(1);
                        final String url = value.substring(1, value.length() - 1);
                        if (!matchQuery(query, title, url)) {
                            continue;
                        }
                        Mr_FeedSrc src = new Mr_FeedSrc();
                        src.setTitle(title);
                        src.setDesc("");
                        src.setUrl(url);
                        src.setState(EnumState.INITED);//init
                        mapList.add(src.getAttributeMap());
                    }
                }
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Sort
        String orderBy = "DESC";
        // The "feed_order" preference defaults to true, which means descending; false gives
        // ascending.
        orderBy = PreferencesUtils.getBoolean(getContext(), "feed_order", true) ? "DESC" : "ASC";
        final String prefOrderBy = PreferencesUtils.getString(getContext(),"feed_orderby");
        final String prefOrder = orderBy;
        // Values are compared as strings, so ascending "state" puts "10" before "9". An unknown or
        // unset "feed_orderby" leaves both values "" and every pair compares equal;
        // Collections.sort is stable, so the asset order then stays.
        Collections.sort(mapList, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> m1, Map<String, String> m2) {
                String v1 = "", v2 = "";
                if ("title".equals(prefOrderBy)) {
                    v1 = m1.get("title");
                    v2 = m2.get("title");
                } else if ("url".equals(prefOrderBy)) {
                    v1 = m1.get("url");
                    v2 = m2.get("url");
                }else if ("date".equals(prefOrderBy)) {
                    v1 = m1.get("updatetime");
                    v2 = m2.get("updatetime");
                }else if ("create".equals(prefOrderBy)) {
                    v1 = m1.get("timestamp");
                    v2 = m2.get("timestamp");
                }else if ("size".equals(prefOrderBy)) {
                    v1 = m1.get("state");
                    v2 = m2.get("state");
                }
                // A source missing the chosen field compares equal to everything rather than
                // throwing.
                if (v1 == null || v2 == null) {
                    return 0;
                }
                return "ASC".equals(prefOrder) ? v1.compareTo(v2) : v2.compareTo(v1);
            }
        });

        recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), mapList, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
            @Override
            public void onClick(View v, final Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder viewHolder, final int itemPosition) {
                // While a multi-choice action mode is open, a tap only toggles the row's selection
                // instead of opening the sheet.
                if (actionMode != null) {
                    addOrRemove(v, itemPosition);
                    return;
                }
                // The back key does not close this sheet, but a touch outside it does.
                ActionSheetDialog dialog = new ActionSheetDialog(getActivity()).builder().setCancelable(false).setCanceledOnTouchOutside(true);
                dialog.addSheetItem("获取列表", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // The feed list screen receives all of the item's values plus this flag
                        // set to "false".
                        itemValueMap.put("myreader.EXTRA_GET_MORE", String.valueOf(false));
                        MyReaderHelper.openFeedListActivity(getContext(), itemValueMap);
                    }
                });
                dialog.addSheetItem("查看网页", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        Intent intent = new Intent(getContext(), BrowserActivity.class);
                        MyReaderHelper.putExtra(intent, itemValueMap);
                        getContext().startActivity(intent);
                    }
                });

                // Looks for an existing subscription with this url and the type given by
                // getStr(2); the menu then offers either subscribe or unsubscribe for this tap.
                List<Map<String, String>> favList = null;
                StringBuffer where = new StringBuffer(mFormat("({0} = ? and {1} = ?)", "type", "url"));
                String[] values = {getStr(2), itemValueMap.get("url")};
                favList = getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, where, values);
                // A null or empty result counts as "not subscribed".
                if (favList == null || favList.size() == 0) {
                    dialog.addSheetItem("添加订阅", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            final String url = itemValueMap.get("url");
                            Mr_FeedFav favItem = new Mr_FeedFav();
                            favItem.setTitle(itemValueMap.get("title"));
                            favItem.setUrl(url);
                            favItem.setHostUrl(MyReaderHelper.getHostDomain(url));
                            // Type 2 with the url forms the match condition for dbReplace, the
                            // same pair the unsubscribe branch deletes by.
                            favItem.setType(2);
                            Map<String, String> where = new HashMap<String, String>();
                            where.put("url", url);
                            where.put("type", String.valueOf(2));
                            getDatabase().dbReplace(favItem, where);
                            // The tapped row's values are replaced by the subscription's attribute
                            // map, so the row now shows what was stored.
                            viewHolder.getAdapter().updateItem(itemPosition, favItem.getAttributeMap());
                            ToastUtils.show(getContext(), "订阅成功:" + favItem.getTitle());
                        }
                    });
                } else {
                    dialog.addSheetItem("取消订阅", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            Map<String, String> where = new HashMap<String, String>();
                            where.put("url", itemValueMap.get("url"));
                            where.put("type", String.valueOf(2));
                            // Removes the subscription rows matching url and type 2; the list row
                            // itself is left as it was.
                            getDatabase().dbDelete(Mr_FeedFav.TABLE_NAME, where);
                        }
                    });
                }
                dialog.show();
            }

            @Override
            public boolean onLongClick(final View v, final Map<String, String> itemValueMap, final DefaultRecyclerViewAdapter.ViewHolder holder, final int itemPosition) {
                // The long-press sheet always offers subscribe, without first checking for an
                // existing subscription.
                new ActionSheetDialog(getActivity()).builder().
                        setCancelable(true).setCanceledOnTouchOutside(true).
                        addSheetItem("添加订阅", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                final String url = itemValueMap.get("url");
                                final String hostUrl = MyReaderHelper.getHostDomain(url);
                                final String title = itemValueMap.get("title");
                                Mr_FeedFav favItem = new Mr_FeedFav();
                                favItem.setTitle(title);
                                favItem.setUrl(url);
                                favItem.setHostUrl(hostUrl);
                                favItem.setType(2);
                                final Map<String, String> where = new HashMap<String, String>();
                                where.put("url", url);
                                where.put("type", String.valueOf(2));
                                getDatabase().dbReplace(favItem, where);
                                holder.getAdapter().updateItem(itemPosition, favItem.getAttributeMap());
                            }
                        }).
                        addSheetItem("复制链接", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                String url = itemValueMap.get("url");
                                // The snackbar appears only when the copy helper reports success.
                                if (MyReaderHelper.copyToClipboard(getContext(), url))
                                    Snackbar.make(v, "复制到剪贴板中", Snackbar.LENGTH_LONG).show();
                            }
                        }).
                        show();
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }

            @Override
            public void update(Map<String, String> itemValueMap, int itemPosition) {

            }
        }) {
            @Override
            public void onBindViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Map<String, String> itemValue = mValues.get(position);
                if (holder.mStatusBarView != null) {
                    StringBuffer text = new StringBuffer();
                    text.append("[").append(position + 1).append("] ").append(itemValue.get("url"));
                    holder.mStatusBarView.setText(text.toString());
                }
            }

            @Override
            public int getResourceId() {
                // Both list variants share this row layout.
                return R.layout.recycler_list_favorite;
            }
        });
    }

    /*
      刷新列表（从本地数据库读取）
     */
    protected void refreshAdapterDB(String query) {
        // Reads the source table rather than the assets, showing only rows in the INITED state.
        List<Map<String, String>> mapList = null;
        StringBuffer where = new StringBuffer(mFormat("({0} = ?)", "state"));
        String[] values = {String.valueOf(EnumState.INITED.state)};
        // A whitespace-only query is ignored. A query "tech" gives the clause "(state = ?) and
        // title like ?" with the values {INITED state, "%tech%"}.
        if (query != null && query.trim().length() > 0) {
            where.append(mFormat(" and {0} like ?", "title"));
            values = JavaUtils.append(values, mFormat("%{0}%", query));
        }

        // When "feed_orderby" is unset or unknown, rows sort by title descending whatever
        // "feed_order" says. "date" sorts by _id, so insertion order stands in for date;
        // feed_order false with feed_orderby "url" gives "url ASC".
        String orderBy = mFormat("{0} {1}", "title", "DESC");
        String order = PreferencesUtils.getBoolean(getContext(), "feed_order", true) ? "DESC" : "ASC";
        String sort = PreferencesUtils.getString(getContext(),"feed_orderby");
        //根据数据库表字段排序
        if ("title".equals(sort)) {
            orderBy = mFormat("{0} {1}", "title", order);
        } else if ("url".equals(sort)) {
            orderBy = mFormat("{0} {1}", "url", order);
        }else if ("date".equals(sort)) {
            orderBy = mFormat("{0} {1}", "_id", order);
        }

        mapList = getDatabase().dbQuery(Mr_FeedSrc.TABLE_NAME, where, values, orderBy);
        recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), mapList, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
            // Here a tap opens the page directly, with no action sheet and no selection toggling.
            @Override
            public void onClick(View v, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder viewHolder, int itemPosition) {
                Context context = v.getContext();
                Intent intent = new Intent(context, BrowserActivity.class);
                MyReaderHelper.putExtra(intent, itemValueMap);
                context.startActivity(intent);
            }

            @Override
            public boolean onLongClick(final View v, final Map<String, String> itemValueMap, final DefaultRecyclerViewAdapter.ViewHolder holder, final int itemPosition) {
                new ActionSheetDialog(getActivity()).builder().
                        setCancelable(true).setCanceledOnTouchOutside(true).
                        addSheetItem("添加订阅", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                final String url = itemValueMap.get("url");
                                final String hostUrl = MyReaderHelper.getHostDomain(url);
                                final String title = itemValueMap.get("title");
                                Mr_FeedFav favItem = new Mr_FeedFav();
                                favItem.setTitle(title);
                                favItem.setUrl(url);
                                favItem.setHostUrl(hostUrl);
                                favItem.setType(2);
                                final Map<String, String> where = new HashMap<String, String>();
                                where.put("url", url);
                                where.put("type", String.valueOf(2));
                                getDatabase().dbReplace(favItem, where);
                                holder.getAdapter().updateItem(itemPosition, favItem.getAttributeMap());
                            }
                        }).
                        addSheetItem("复制链接", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                String url = itemValueMap.get("url");
                                if (MyReaderHelper.copyToClipboard(getContext(), url))
                                    Snackbar.make(v, "复制到剪贴板中", Snackbar.LENGTH_LONG).show();
                            }
                        }).addSheetItem("清空", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // Deletes from the source table with an empty condition map; the shown
                        // list is not refreshed afterwards.
                        getDatabase().dbDelete(Mr_FeedSrc.TABLE_NAME, new HashMap<String,String>());
                    }
                }).
                        show();
                return true;
            }

            @Override
            public void update(Map<String, String> itemValueMap, int itemPosition) {

            }
        }) {
            @Override
            public void onBindViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Map<String, String> itemValue = mValues.get(position);
                if (holder.mStatusBarView != null) {
                    StringBuffer text = new StringBuffer();
                    text.append("[").append(position + 1).append("] ");
                    String updateTime = itemValue.get("updatetime");
                    String dateStr = DateUtils.getFuzzy2(updateTime);
                    text.append(dateStr).append(", ");
                    text.append(itemValue.get("url"));
                    holder.mStatusBarView.setText(text.toString());
                }
            }

            @Override
            public int getResourceId() {
                return R.layout.recycler_list_favorite;
            }
        });

        // On first use the table is seeded from the assets. okPressed ends by calling
        // refreshAdapter, which replaces the adapter set just above with the asset-built list, and
        // any failure is only logged.
        if (!PreferencesUtils.getBoolean(getContext(), "feed_online_inited", false)) {
            try {
                this.okPressed();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean okPressed() throws Exception {
        //初始化本地表
        PreferencesUtils.putBoolean(getContext(), "feed_online_inited", true);
        final AssetManager assetManager = getContext().getResources().getAssets();
        Properties props = null;
        try {
            // Every asset is loaded as Properties whatever its extension, before its type is
            // checked.
            for (String filename : assetManager.list("feeds")) {
                props = new Properties();
                InputStream is = assetManager.open("feeds/" + filename);
                props.load(is);
                is.close();
                // The test is on "feedlist" without the dot, and any other name is treated as a
                // single-source file.
                if (filename.endsWith("feedlist")) {
                    for (Map.Entry<Object, Object> entry : props.entrySet()) {
                        final String title = String.valueOf(entry.getKey()).replaceAll("[\\[]", "");
                        final String url = String.valueOf(entry.getValue()).replaceAll("^=|\\]$", "");
                        Mr_FeedSrc src = new Mr_FeedSrc();
                        src.setTitle(title);
                        src.setDesc(title);
                        src.setUrl(url);
                        src.setUpdateTime(DateUtils.getCurrentTime());
                        src.setState(EnumState.INITED);
                        // Rows match on url alone, so importing again targets the same row for a
                        // url instead of keying by title.
                        Map<String, String> where = new HashMap<String, String>();
                        where.put("url", src.getUrl());
                        getDatabase().dbReplace(src, where);
                    }
                } else {
                    Mr_FeedSrc src = new Mr_FeedSrc();
                    src.setTitle(props.getProperty("TITLE"));
                    src.setDesc(props.getProperty("DESC"));
                    src.setUrl(props.getProperty("URL"));
                    src.setHandler(props.getProperty("HANDLER"));
                    src.setUpdateTime(DateUtils.getCurrentTime());
                    src.setState(EnumState.INITED);
                    Map<String, String> where = new HashMap<String, String>();
                    where.put("url", src.getUrl());
                    getDatabase().dbReplace(src, where);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Rebuilds from the assets with an empty query, so the whole bundled list is shown.
        this.refreshAdapter("");
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Only the first action mode is accepted; storing it makes item taps toggle selection. A
        // second mode is refused by returning false.
        if (actionMode == null) {
            actionMode = mode;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_mulitchoice_feedol, menu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // "Add" saves the selected rows as INITED subscriptions and "delete" removes them from the
        // source table; other items fall through to the parent.
        switch (item.getItemId()) {
            case R.id.menu_feedadd:
                updateFeedFavs(EnumState.INITED);
                return true;
            case R.id.menu_feeddel:
                updateFeedFavs(EnumState.DELETED);
                return true;
            default:
                return super.onActionItemClicked(mode, item);
        }
    }

    private void updateFeedFavs(final EnumState state) {
        // Copies the selection into a set of row maps before the background work starts, so that
        // work does not read positionSet.
        final Set<Map<String, String>> valueSet = new HashSet<>();
        final IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
        for (int pos : positionSet) {
            Map<String, String> map = viewAdapter.getData(pos);
            // The position is written into the row's map, and so into the adapter's data if
            // getData returns that same map, before the map is added. The position is therefore
            // part of each map's hash, which keeps rows with otherwise equal values apart in the
            // set.
            map.put("position", String.valueOf(pos));
            valueSet.add(map);
        }
        // Database writes run in doInBackground, off the UI thread. Every change to the list is
        // posted through recyclerView.post, because adapters must be changed on the UI thread.
        AsyncTask<String, Integer, Map<String, String>> task = new AsyncTask<String, Integer, Map<String, String>>() {
            @Override
            protected Map<String, String> doInBackground(String... params) {
                for (Map<String, String> mapValue : valueSet) {
                    // Rows without a url are skipped, since url is the key for both the delete and
                    // the replace.
                    if (StringUtils.isEmpty(mapValue.get("url"))) {
                        continue;
                    }
                    Map<String, String> where = new HashMap<String, String>();
                    where.put("url", mapValue.get("url"));
                    // The saved position is read back here for the setItem call further down; the
                    // delete branch does not use it.
                    final int position = Integer.valueOf(mapValue.get("position"));
                    // Deleting removes both the source row and the list item; the item goes by its
                    // url, on the UI thread, as positions shift after each removal. Any other state
                    // is written as a subscription with that state.
                    if (state == EnumState.DELETED) {
                        getDatabase().dbDelete(Mr_FeedSrc.TABLE_NAME, where);
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                viewAdapter.removeItem(mapValue.get("url"));
                            }
                        });
                        continue;
                    }
                    // Saved as the other subscribe actions save one: type 2, matched by url and type.
                    Mr_FeedFav feedFav = new Mr_FeedFav();
                    feedFav.setTitle(mapValue.get("title"));
                    feedFav.setUrl(mapValue.get("url"));
                    feedFav.setHostUrl(MyReaderHelper.getHostDomain(mapValue.get("url")));
                    feedFav.setType(2);
                    feedFav.setState(state);
                    feedFav.setUpdateTime(DateUtils.getCurrentTime());
                    where.put("type", String.valueOf(2));
                    getDatabase().dbReplace(feedFav, where);
                    // The row's "state" becomes the enum's numeric state, so the list shows the
                    // new state without a re-query.
                    mapValue.put("state", String.valueOf(state.state));
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Puts the updated map back at the row's saved position.
                            viewAdapter.setItem(position, mapValue);
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                // onPostExecute runs on the UI thread once the loop has finished and refreshes
                // every row.
                viewAdapter.refreshItems();
            }
        };
        // The string argument is ignored by doInBackground; AsyncTask.execute runs the task on its
        // default serial executor.
        task.execute("");
    }
}
