/*
 * Shows the stored RSS feed subscriptions in a recycler list and lets the user open, pause,
 * resume, delete, add or fetch them. refreshAdapter builds a query on Mr_RssFeed from the state
 * filter, optional search terms and the sort preferences that OrderByRssReaderActivity writes. It
 * then passes the rows to setupTimelineRecyclerViewAdapter, whose callbacks handle taps, the
 * long-press action sheet and row binding. The clear and fetch-all menu items act on every row,
 * and startOfflineTask hands one feed to MyReaderHelper.startOfflineService and marks that row
 * DONE. The inherited actionMode and positionSet decide whether a tap opens a feed or toggles its
 * selection.
 */
package com.dalteria.myreader.func.rss;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.ITimelineProvider;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.TimelineRecyclerViewAdapter;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_RssFeed;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.myreader.core.MyReaderFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RssFeedListFragment extends MrRecyclerFragment implements ITimelineProvider {
    public static final String OFFLINELIST_VSCROLLPOS = "RssFeedList_vScrollPos";

    /**
     * Holds the progress bar shown while the clear-all action deletes rows; it is reset to null
     * once the deletion ends.
     */
    private Snackbar snackbar = null;

    @Override
    public void refreshAdapter(String search) {
        // Rows in INITED or PAUSE state are listed (a paused feed stays reachable to resume). Each
        // search term adds one AND clause with two placeholders, so args grows by two per term:
        // terms a and b give the state values, then "%a%", "%a%", "%b%", "%b%".
        StringBuffer where = new StringBuffer("(" + mFormat("{0} = ? or {0} = ?", "state") + ")");
        String[] args = {String.valueOf(EnumState.INITED.state), String.valueOf(EnumState.PAUSE.state)};
        if (search != null && search.trim().length() > 0) {
            String[] l = CsvUtil.csvToStringArray(search);
            for (String ss : l) {
                where.append(" and (").append(mFormat("{0} like ? or {1} like ?", "title", "url").toString()).append(")");
                args = JavaUtils.append(args, mFormat("%{0}%", ss));
                args = JavaUtils.append(args, mFormat("%{0}%", ss));
            }
        }
        // A missing "rss_order" defaults to true, giving DESC.
        String direction = PreferencesUtils.getBoolean(getContext(), "rss_order", true) ? "DESC" : "ASC";
        // This default ignores direction, so a stored key of "size", "author" or one never saved
        // sorts by updatetime DESC whatever the checkbox says. Only the four keys below use the
        // chosen direction, and "create" maps to the timestamp column.
        String format = mFormat("{0} {1}", "updatetime", "DESC");
        String orderBy = PreferencesUtils.getString(getContext(), "rss_orderby");
        if ("title".equals(orderBy)) {
            format = mFormat("{0} {1}", "title", direction);
        } else if ("url".equals(orderBy)) {
            format = mFormat("{0} {1}", "url", direction);
        } else if ("date".equals(orderBy)) {
            format = mFormat("{0} {1}", "updatetime", direction);
        } else if ("create".equals(orderBy)) {
            format = mFormat("{0} {1}", "timestamp", direction);
        }
        List<Map<String, String>> list = getDatabase().dbQuery(Mr_RssFeed.TABLE_NAME, where, args, format);
        setupTimelineRecyclerViewAdapter(list, search);
        // Scroll position is restored only for the unfiltered list (null or empty search). The
        // call is posted so it runs after the new adapter has been laid out.
        if (StringUtils.isEmpty(search)) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(getVertScrollPosition());
                }
            });
        }
    }

    protected void setupTimelineRecyclerViewAdapter(List<Map<String, String>> list, String search) {
        // The white background is set only when there are rows; an empty result leaves the current
        // background as it is.
        if (list != null && list.size() > 0) {
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        recyclerView.setAdapter(new TimelineRecyclerViewAdapter(getActivity(), list, new TimelineRecyclerViewAdapter.TimelineRecyclerItemCallBack() {

            @Override
            public void onClick(View v, Map<String, String> itemValueMap, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
                // While a selection action mode is active, a tap toggles the row's selection
                // instead of opening the feed.
                if (actionMode != null) {
                    addOrRemove(v, position);
                } else {
                    // Opens the feed's item list, passing the feed url and title as extras.
                    Intent intent = new Intent(getContext(), GetRssItemListActivity.class);
                    intent.putExtra("url", itemValueMap.get("url"));
                    intent.putExtra("title", itemValueMap.get("title"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public boolean onLongClick(View v, Map<String, String> itemValueMap, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
                ActionSheetDialog dialog = new ActionSheetDialog(getActivity()).builder().setCancelable(true).setCanceledOnTouchOutside(true);
                dialog.addSheetItem("删除", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // Deletes the row by "_id" through deleteItem, then removes it from the
                        // adapter at the same position and refreshes the action bar title.
                        deleteItem(itemValueMap);
                        ToastUtils.show(getActivity(), "删除成功!");
                        holder.getAdapter().removeItem(position);
                        refreshActionBarTitle();
                    }
                });
                // State values are compared as strings because rows arrive as string maps. A
                // paused feed is offered resume, an INITED feed is offered pause, and any other
                // state, such as DONE, gets neither item.
                if (String.valueOf(EnumState.PAUSE.state).equals(itemValueMap.get("state"))) {
                    dialog.addSheetItem("恢复订阅", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            Mr_RssFeed rssFeed = new Mr_RssFeed();
                            rssFeed.setState(EnumState.INITED);
                            rssFeed.setUpdateTime(DateUtils.getCurrentTime());

                            // The update is keyed by url rather than _id, so it applies to every
                            // row with that url.
                            Map<String, String> where = new HashMap<>();
                            where.put("url", itemValueMap.get("url"));
                            getDatabase().dbUpdate(rssFeed, where);
                            // The adapter row is replaced with the attribute map of the partly
                            // filled Mr_RssFeed, not with the original row map.
                            holder.getAdapter().updateItem(position, rssFeed.getAttributeMap());
                        }
                    });
                } else if (String.valueOf(EnumState.INITED.state).equals(itemValueMap.get("state"))) {
                    dialog.addSheetItem("暂停订阅", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            Mr_RssFeed rssFeed = new Mr_RssFeed();
                            rssFeed.setState(EnumState.PAUSE);
                            rssFeed.setUpdateTime(DateUtils.getCurrentTime());

                            Map<String, String> where = new HashMap<>();
                            where.put("url", itemValueMap.get("url"));
                            getDatabase().dbUpdate(rssFeed, where);
                            holder.getAdapter().updateItem(position, rssFeed.getAttributeMap());
                        }
                    });
                }
                // Same target and extras as a plain tap.
                dialog.addSheetItem("查看详情", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        Intent intent = new Intent(getContext(), GetRssItemListActivity.class);
                        intent.putExtra("url", itemValueMap.get("url"));
                        intent.putExtra("title", itemValueMap.get("title"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

                dialog.addSheetItem("查看源文件", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        String url = itemValueMap.get("url");
                        String title = itemValueMap.get("title");
                        // Opens the feed's url itself in a browser activity instead of the parsed
                        // item list.
                        MyReaderHelper.openBrowserActivity(getContext(), url, title);
                    }
                });
                dialog.show();
                return true;
            }

            @Override
            public void update(Map<String, String> itemValueMap, int position) {
                recyclerView.scrollToPosition(position);
            }
        }) {
            @Override
            public boolean isSelected(int position) {
                return positionSet.contains(position);
            }

            @Override
            public void onBindViewHolder(TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
                Map<String, String> mapData = mValues.get(position);
                // the feed title is shown in the author slot
                mapData.put("author", mapData.get("title"));

                super.onBindViewHolder(holder, position);
                holder.mBoundString = mapData.get("title");
                if (holder.mUserNameView != null) {
                    String _author = mapData.get("title");
                    // When the title is null or blank, the url is shown instead, so no row appears
                    // without a name.
                    if (_author != null && StringUtils.isNoneBlank(_author.trim())) {
                        holder.mUserNameView.setText(_author);
                    } else {
                        holder.mUserNameView.setText(mapData.get("url"));
                    }
                }

                if (holder.mContentView != null) {
                    holder.mContentView.setText(mapData.get("description"));
                }
            }
        });
    }

    @Override
    public boolean okPressed() throws Exception {
        // Opens the add-feed screen for a result under MyReaderFragment.REQ_FOR_RESULT; returning
        // true marks the action as handled.
        startActivityForResult(new Intent(getContext(), AddRssFeedActivity.class), MyReaderFragment.REQ_FOR_RESULT);
        return true;
    }

    @Override
    public boolean onOptionsItemClick(int item) {
        if (item == R.id.action_clear) {
            final AlertSheetDialog dialog = new AlertSheetDialog(getContext()).builder()
                    .setTitle("是否清空所有任务?").setMsg("是否清空所有任务?").setPositiveButton("清空", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar = Snackbar.make(recyclerView, "正在删除推荐任务...", Snackbar.LENGTH_INDEFINITE);
                            snackbar.show();
                            // Null where and args delete every row in the feed table. The refresh
                            // with "" then counts as an unfiltered list, so it also restores the
                            // scroll position.
                            getDatabase().dbDelete(Mr_RssFeed.TABLE_NAME,null, null);
                            refreshAdapter("");
                            refreshActionBarTitle();
                            snackbar.dismiss();
                            snackbar = null;
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
            dialog.show();
        }

        if (item == R.id.action_fetchall) {
            // Starts one offline task per row currently in the adapter, which may be a
            // search-filtered subset. Rows with an empty url are skipped inside startOfflineTask.
            IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
            for (int position = 0; position < viewAdapter.getItemCount(); position++) {
                Map<String, String> dataMap = viewAdapter.getData(position);
                startOfflineTask(dataMap, position);
            }
        }

        // Both handled actions still fall through to the superclass, so it sees every menu item.
        return super.onOptionsItemClick(item);
    }

    @Override
    public boolean startOfflineTask(Map<String, String> timelineData, int position) {
        final String url = timelineData.get("url");
        // Returns false without starting anything when the row has no url; the row is not marked
        // DONE.
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        String title = timelineData.get("title");
        Map extra = new HashMap<String, Object>();
        extra.put("EXTRA_START_SERVICE", true);
        extra.put("EXTRA_FORCE_START_SERVICE", true);
        extra.put("EXTRA_SAVE_IMAGES", true);
        extra.put("EXTRA_SAVE_VIDEOS", false);
        extra.put("EXTRA_OVER_RIDE", true);
        // A title that starts with "http" is taken to be a url rather than a real title, so it is
        // not passed as the task title.
        if (title != null && !title.startsWith("http")) {
            extra.put("EXTRA_TASK_TITLE", title);
        }
        extra.put("EXTRA_HTML_SOURCE", timelineData.get("html_src"));
        extra.put("EXTRA_TASK_AUTHOR", timelineData.get("websrc"));
        MyReaderHelper.startOfflineService(getActivity(), url, extra);

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The posted runnable stores DONE for this url and updates the row's map and
                    // adapter item. Once stored as DONE, the feed no longer matches the
                    // INITED/PAUSE clause in refreshAdapter, so it drops out of the list on the
                    // next refresh. Exceptions raised here are caught and dropped.
                    Mr_RssFeed rssFeed = new Mr_RssFeed();
                    rssFeed.setState(EnumState.DONE);

                    Map<String, String> where = new HashMap<>();
                    where.put("url", url);
                    getDatabase().dbReplace(rssFeed, where);

                    timelineData.put("state", String.valueOf(EnumState.DONE.state));
                    ((IViewAdapter) recyclerView.getAdapter()).updateItem(position, timelineData);
                } catch (Exception e) {
                }
            }
        });

        return true;
    }

    @Override
    public ActionMode getActionMode() {
        return actionMode;
    }

    @Override
    public void addOrRemove(View v, int position) {
        super.addOrRemove(v, position);
    }

    @Override
    public Set<Integer> getPositionSet() {
        return positionSet;
    }

    @Override
    public boolean deleteItem(Map<String, String> itemValueMap) {
        Map<String, String> where = new HashMap<>();
        where.put("_id", itemValueMap.get("_id"));
        // Deletes by primary key "_id", unlike pause and resume, which match on url.
        getDatabase().dbDelete(Mr_RssFeed.TABLE_NAME, where);
        return true;
    }

    @Override
    public boolean onClick(View v, Map<String, String> itemValueMap, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
        // Returning false here leaves tap handling to the adapter callback set up in
        // setupTimelineRecyclerViewAdapter.
        return false;
    }

}
