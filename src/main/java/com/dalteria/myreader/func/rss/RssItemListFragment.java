/*
 * Lists the stored RSS items in a timeline view and fetches new ones from the subscribed feeds.
 * refreshAdapter reads pending items from the item table, filtered by comma-separated keywords and
 * sorted by preferences, and builds the adapter. Fetching runs either in RssFeedService, started
 * from okPressed and reporting back through handleMessage, or in fetchNews' own AsyncTask, which
 * loads each subscribed feed, stores its items by url and reloads the list after each feed. The
 * snackbar field is shared by both paths: while it is shown, a second call cancels instead of
 * starting, and the fetch loop stops once it becomes null. Items handed to the offline service are
 * marked DONE, and clearExpireFeedFavs prunes old items at most once a day.
 */
package com.dalteria.myreader.func.rss;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.IconProvicer;
import com.dalteria.myreader.R;
import com.dalteria.myreader.api.rss.MediaThumbnail;
import com.dalteria.myreader.api.rss.RSSFeed;
import com.dalteria.myreader.api.rss.RSSItem;
import com.dalteria.myreader.api.rss.RSSReader;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.ITimelineProvider;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.TimelineRecyclerViewAdapter;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_RssFeed;
import com.dalteria.myreader.db.dao.Mr_RssItem;
import com.dalteria.myreader.services.RssFeedService;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.NetUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RssItemListFragment extends MrRecyclerFragment implements ITimelineProvider {

    /**
     * Progress display and run flag in one: startRssFeedService and fetchNews treat a shown
     * snackbar as a running fetch, and the fetchNews worker loop keeps going only while this is
     * non-null, so setting it to null from the UI stops that loop before its next feed.
     */
    private Snackbar snackbar;
    /**
     * Written by the fetchNews worker thread: taskTotal is the number of feeds to load and
     * taskIndex is the zero-based feed being loaded.
     */
    protected int taskIndex, taskTotal;

    @Override
    public void refreshAdapter(String keyword) {
        // Only items still in the INITED state are listed. Each keyword adds an AND group, so
        // every keyword must match the title or the url. For "a,b" the clause is (state = ?) and
        // (title like ? or url like ?) and (title like ? or url like ?), bound to [INITED, %a%,
        // %a%, %b%, %b%].
        StringBuffer where = new StringBuffer(mFormat("({0} = ?)", "state"));
        String[] whereValue = new String[]{String.valueOf(EnumState.INITED.state)};
        if (keyword != null && keyword.trim().length() > 0) {
            String keywords[] = CsvUtil.csvToStringArray(keyword);
            for (String k : keywords) {
                where.append(mFormat(" and ({0} like ? or {1} like ?)", "title", "url"));
                // The value is appended twice because each group has two placeholders, and
                // whereValue must stay in placeholder order.
                whereValue = JavaUtils.append(whereValue, mFormat("%{0}%", k));
                whereValue = JavaUtils.append(whereValue, mFormat("%{0}%", k));
            }
        }
        // Fallback when rss_orderby is unset or unknown: newest updatetime first, ignoring the
        // rss_order direction preference.
        String orderby = mFormat("{0} {1}", "updatetime", "DESC");
        // rss_order defaults to true, which means descending.
        boolean isDesc = PreferencesUtils.getBoolean(getContext(), "rss_order", true);
        String order = isDesc ? "DESC" : "ASC";
        String orderBy = PreferencesUtils.getString(getContext(), "rss_orderby");
        if ("title".equals(orderBy)) {
            orderby = mFormat("{0} {1}", "title", order);
        } else if ("url".equals(orderBy)) {
            orderby = mFormat("{0} {1}", "url", order);
        } else if ("date".equals(orderBy)) {
            orderby = mFormat("{0} {1}", "updatetime", order);
        } else if ("create".equals(orderBy)) {
            orderby = mFormat("{0} {1}", "timestamp", order);
        } else if ("author".equals(orderBy)) {
            orderby = mFormat("{0} {1}", "author", order);
        }
        List<Map<String, String>> list = getDatabase().dbQuery(Mr_RssItem.TABLE_NAME, where, whereValue, orderby);
        setupTimelineRecyclerViewAdapter(list, keyword);

        // The saved scroll position is restored only for the unfiltered list. The call is posted
        // so it runs after the new adapter has been attached.
        if (StringUtils.isEmpty(keyword)) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(getVertScrollPosition());
                }
            });
        }
    }

    /**
     * The white background is set only for a non-empty list. An empty result keeps whatever
     * background the view already has.
     */
    protected void setupTimelineRecyclerViewAdapter(List<Map<String, String>> list, final String keyword) {
        if (list != null && list.size() > 0) {
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        recyclerView.setAdapter(new TimelineRecyclerViewAdapter(getActivity(), this, list) {
            @Override
            public void onBindViewHolder(TimelineViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Map<String, String> map = mValues.get(position);
                if (holder.mContentView != null) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(map.get("title"));
                    // When create_stamp is missing or unparsable, the current time is used, so the
                    // item reads as just fetched.
                    long timeStamp = parseLong(map.get("create_stamp"), System.currentTimeMillis());
                    String fuzzy = DateUtils.getFuzzy2(DateUtils.toDateStr(timeStamp));
                    sb.append(" [").append(fuzzy).append("]");
                    holder.mContentView.setText(sb.toString());
                    // DONE rows, such as those sent to the offline service, are greyed. The else
                    // branch restores the default colour because view holders are recycled and
                    // would otherwise keep grey text.
                    if (String.valueOf(EnumState.DONE.state).equals(map.get("state"))) {
                        holder.mContentView.setTextColor(ContextCompat.getColor(context, R.color.gray_50));
                    } else {
                        holder.mContentView.setTextColor(holder.color.getDefaultColor());
                    }
                }
            }

            @Override
            public boolean onBindImageViewHolder(TimelineViewHolder holder, Map<String, String> map) {
                // Icon lookup order: a built-in resource matching the url, then a cached icon file
                // for the url, then the app's own default icon resource. If loading fails, Glide
                // shows icon_website_large.
                String url = map.get("url");
                DrawableTypeRequest builder = null;
                if (StringUtils.isNotBlank(url)) {
                    Integer id = IconProvicer.getIconResource(url);
                    if (id != null) {
                        builder = Glide.with(holder.mAvatarView.getContext()).load(id);
                    } else {
                        File file = MyReaderHelper.getIconFile(context, url.trim(), false);
                        if (file != null && file.exists()) {
                            builder = Glide.with(holder.mAvatarView.getContext()).load(file);
                        } else {
                            Integer iconResource = IconProvicer.getIconResource("http://www.dulele.com/myreader");
                            builder = Glide.with(holder.mAvatarView.getContext()).load(iconResource);
                        }
                    }
                } else {
                    Integer iconResource = IconProvicer.getIconResource("http://www.dulele.com/myreader");
                    builder = Glide.with(holder.mAvatarView.getContext()).load(iconResource);
                }
                builder.error(R.drawable.icon_website_large)
                        .fitCenter()// 添加这句可以保持原比例，不然会变形
                        .into(holder.mAvatarView);
                return true;
            }

            @Override
            public boolean isSelected(int position) {
                // Selection state lives in the fragment's positionSet, so it survives the adapter
                // being rebuilt by refreshAdapter.
                return positionSet.contains(position);
            }

            @Override
            protected ActionSheetDialog defaultActionSheetDialog(final Map<String, String> itemValueMap, int position){
                ActionSheetDialog dialog = super.defaultActionSheetDialog(itemValueMap, position);
                dialog.addSheetItem("只看作者", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        String url = itemValueMap.get("url");
                        String host = MyReaderHelper.getHostDomain(url);
                        RssItemListFragment.this.refreshAdapter(host);
                        RssItemListFragment.this.refreshActionBarTitle();
                    }
                });
                return dialog;
            }
        });
    }

    @Override
    public boolean okPressed() throws Exception {
        if (! NetUtils.isConnected(getContext())) {//当前网络未连接
            new AlertSheetDialog(getContext()).builder().setTitle("网络无法连接！")
                    .setMsg("网络无法连接！是否关闭当前页面？")
                    .setPositiveButton("确认关闭", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
        } else {
            startRssFeedService();
        }
        return true;
    }

    public void startRssFeedService() {
        // A visible snackbar means a service run is in progress, so this call acts as cancel. It
        // drops the snackbar and sends the service an intent flagged USER_CANCELLED_ALL instead of
        // starting a new run.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;

            Intent mIntent = new Intent("com.dalteria.myreader.func.rss.RECEIVER",null,getContext(), RssFeedService.class);
            mIntent.putExtra("USER_CANCELLED_ALL", "true");
            getContext().startService(mIntent);
            return ;
        }

        snackbar = Snackbar.make(recyclerView, "开始后台获取RSS订阅事", Snackbar.LENGTH_INDEFINITE);
        // "隐藏" only hides the snackbar and leaves the field set. Because isShown is then false,
        // the next call starts a new run rather than cancelling.
        snackbar.setAction("隐藏", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
        });
        snackbar.show();

        // Old items are pruned before the service starts adding new ones.
        clearExpireFeedFavs();

        Intent mIntent = new Intent("com.dalteria.myreader.func.rss.RECEIVER",null,getContext(), RssFeedService.class);
        getContext().startService(mIntent);
    }

    /**
     * The RssFeed_Key preference holds the yyyy-MM-dd date of the last prune, so this body runs at
     * most once per day.
     */
    protected void clearExpireFeedFavs() {
        String key = "RssFeed_Key";
        String date = PreferencesUtils.getString(getContext(), key);
        String dateStr = DateUtils.getCurrentDate("yyyy-MM-dd");
        if (dateStr.equals(date)) {
            return;
        }


        StringBuffer where = new StringBuffer(mFormat("({0} = ?)", "state"));
        String[] whereValue = new String[]{String.valueOf(EnumState.INITED.state)};
        // Deletes INITED items whose updatetime starts with none of the three date prefixes for
        // offsets 0, -1 and -2. An item stamped three days back fails all three prefixes and is
        // deleted. The date prefixes are written into the SQL text, so only the state value is
        // bound through whereValue.
        String sql = where.append(mFormat(" and ({0}", "updatetime"))
                .append(mFormat(" not like ''{0}%''", DateUtils.getDate("yyyy-MM-dd", 0)))
                .append(mFormat(" and {0}", "updatetime")).append(mFormat(" not like ''{0}%''", DateUtils.getDate("yyyy-MM-dd", -1)))
                .append(mFormat(" and {0}", "updatetime")).append(mFormat(" not like ''{0}%''", DateUtils.getDate("yyyy-MM-dd", -2)))
                .append(")").toString();
        getDatabase().dbDelete(Mr_RssItem.TABLE_NAME, sql, whereValue);

        // Every INITED item that survived is then set to DONE. Because refreshAdapter lists only
        // INITED rows, those items drop out of the list until they are fetched again.
        Mr_RssItem newFeed = new Mr_RssItem();
        newFeed.setState(EnumState.DONE);

        Map<String, String> where2 = new HashMap<>();
        where2.put("state", getStr(EnumState.INITED.state));
        getDatabase().dbUpdate(newFeed, where2);
        // Today's date is stored only after both the delete and the update have run.
        PreferencesUtils.putString(getContext(), key, DateUtils.getCurrentDate("yyyy-MM-dd"));
    }

    @Override
    public void handleMessage(Message msg) {
        // ITEM_ADDOBJ carries one fetched item as CSV in msg.obj.
        if (msg != null && msg.what == RssFeedService.ITEM_ADDOBJ) {// a single item was fetched
            // The message payload is decoded back into the same column map shape that
            // refreshAdapter rows use.
            final Map<String, String> attributeMap = CsvUtil.csvToMap(String.valueOf(msg.obj));
            if (snackbar != null) {
                snackbar.setText("获取成功:" + attributeMap.get("title"));
                snackbar.show();
            }
            // The adapter is changed on the UI thread, as RecyclerView requires.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                    // When the current count is a multiple of ten (0, 10, 20 and so on), the item
                    // goes through addItem at position 0. For other counts, such as 11, it is only
                    // appended to the list returned by getDataMaps, with no adapter call, so it
                    // appears when the list is next refreshed.
                    if (adapter.getItemCount() % 10 == 0) {
                        adapter.addItem(0, attributeMap);
                    } else {
                        adapter.getDataMaps().add(attributeMap);
                    }
                    recyclerView.scrollToPosition(0);

                    refreshActionBarTitle();
                }
            });
        } else if (msg != null && msg.what == RssFeedService.ITEM_REFRESH) {// fetching has finished
            // Fetching is complete, so the list is reloaded from the database. The snackbar is
            // cleared so the next startRssFeedService starts a run instead of cancelling.
            refreshAdapter("");

            refreshActionBarTitle();

            if (snackbar != null) {
                snackbar.dismiss();
                snackbar=null;
            }
        } else {
            super.handleMessage(msg);
        }
    }

    /**
     * regex is used as a plain LIKE substring on the feed title, not as a regular expression.
     * Returns false when the call only cancelled a running fetch, and true once a fetch has been
     * started.
     */
    public boolean fetchNews(final String regex, String result) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar=null;
            return false;
        }

        snackbar = Snackbar.make(recyclerView, "开始获取订阅内容...", Snackbar.LENGTH_INDEFINITE);
        // Cancel sets the field to null, which the worker loop checks before each feed. The feed
        // in progress still finishes.
        snackbar.setAction("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                snackbar=null;
            }
        });
        snackbar.show();

        // Forces date ordering, so refreshAdapter sorts items by updatetime in the rss_order
        // direction.
        PreferencesUtils.putString(getContext(), "rss_orderby", "date");

        // When more than 1024 items are listed, every item row in every state is deleted before
        // fetching.
        int count =recyclerView.getAdapter().getItemCount();
        if(count>1024){
            getDatabase().dbDelete(Mr_RssItem.TABLE_NAME,null,null);
            refreshAdapter("");
            refreshActionBarTitle();
        }

        StringBuffer where = new StringBuffer(mFormat("({0} = ?)", "state"));
        String[] whereValue = new String[]{String.valueOf(EnumState.INITED.state)};
        if (regex != null && regex.trim().length() > 0) {
            where.append(mFormat(" and {0} like ?", "title"));
            whereValue = JavaUtils.append(whereValue, mFormat("%{0}%", regex));
        }
        String orderBy = mFormat("{0} {1}", "updatetime", "DESC");
        // The feed list is read on the UI thread before the task starts. The worker only reads it.
        final List<Map<String, String>> rssFeedMapList = getDatabase().dbQuery(Mr_RssFeed.TABLE_NAME, where, whereValue, orderBy);
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                RSSReader rssReader = new RSSReader();
                try {
                    taskTotal = rssFeedMapList.size();
                    int totalCount = 0;
                    // The snackbar field is read from the worker thread on each pass. Cancelling
                    // or finishing elsewhere ends the loop.
                    for (int i = 0; i < taskTotal && snackbar!=null; i++) {
                        taskIndex = i;
                        Map<String, String> map = rssFeedMapList.get(i);
                        final String rssUrl = map.get("url");
                        String title = map.get("title");
                        // Each feed has its own try, so one failing feed is reported and the loop
                        // moves on to the next one.
                        try {
                            RSSFeed rssFeed = rssReader.load(rssUrl);

                            updateRssFeed(rssFeed, rssUrl);
                            List<RSSItem> rssItems = rssFeed.getItems();
                            for (RSSItem newsItem : rssItems) {
                                Mr_RssItem rssItem = new Mr_RssItem();
                                rssItem.setLink(rssFeed.getLink());
                                rssItem.setFeedUrl(rssUrl);
                                // The author column receives the subscription's own title, not the
                                // author named inside the feed.
                                rssItem.setAuthor(title);
                                // A null item title throws here. The per-feed catch then skips the
                                // rest of that feed, while items already stored from it stay in
                                // the table.
                                rssItem.setTitle(newsItem.getTitle().trim());
                                rssItem.setUrl(newsItem.getLink());
                                rssItem.setPubDate(newsItem.getPubDate());
                                rssItem.setContent(newsItem.getContent());
                                rssItem.setDescription(newsItem.getDescription());
                                // updatetime drives the sort order and is also the column the
                                // daily prune matches against date prefixes.
                                rssItem.setUpdateTime(DateUtils.formatLocal(newsItem.getPubDate()));
                                rssItem.setCreateStamp(System.currentTimeMillis());
                                rssItem.setMediaThumbnails(getThumbnails(newsItem.getThumbnails()));

                                Map<String, String> where = new HashMap<>();
                                where.put("url", rssItem.getUrl());
                                // Rows are replaced by item url, so refetching the same article
                                // overwrites its row.
                                getDatabase().dbReplace(rssItem, where);
                            }

                            String title2 = StringUtils.isEmpty(title) ? rssUrl : title;
                            // For example, with 5 feeds and the third returning 12 items, the text
                            // reads "5/3，获取到<title>的订阅内容，12项". The feed url stands in when the
                            // title is empty.
                            final String message = sFormat("%s/%s，获取到%s的订阅内容，%s项", rssFeedMapList.size(), i + 1, title2, rssItems.size());
                            // The list is reloaded from the database after every feed, so items
                            // appear as each feed completes.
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
                            // Only feeds that loaded without error add to the total.
                            totalCount += rssItems.size();
                        } catch (final Exception ex) {
                            // The failing feed url is included in the logged exception.
                            CrashHandler.getInstance().handleException("获取RSS失败："+rssUrl ,ex);
                            String title2 = StringUtils.isEmpty(title) ? rssUrl : title;
                            final String message = sFormat("%s/%s，获取%s(%s)的订阅内容失败！", rssFeedMapList.size(), i + 1, title2, title);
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
                        }
                    }
                    return getStr(totalCount);
                } catch (Exception e) {
                    CrashHandler.getInstance().handleException(e);
                    return "0";
                } finally {
                    // The reader is closed on every path, including cancellation and errors.
                    rssReader.close();
                }
            }

            // Returns an array the same length as the list. A thumbnail with a null url becomes
            // the string "null" through String.valueOf.
            private String[] getThumbnails(List<MediaThumbnail> thumbnails) {
                String[] imgs = new String[thumbnails.size()];
                for (int i = 0; i < thumbnails.size(); i++) {
                    imgs[i] = String.valueOf(thumbnails.get(i).getUrl());
                }
                return imgs;
            }

            @Override
            protected void onPostExecute(String result) {//count
                if (StringUtils.isNoneBlank(result)) {
                    ToastUtils.show(getContext(), result);
                }
                refreshAdapter("");

                refreshActionBarTitle();
                // The snackbar is dismissed but the field stays set, so later calls see it as not
                // shown and start a fresh fetch.
                if(snackbar!=null&&snackbar.isShown()){
                    snackbar.dismiss();
                }
            }
        }.execute("");


        return true;
    }

    /**
     * Copies the title, link and description from the loaded feed into the subscription row whose
     * url matches.
     */
    private void updateRssFeed(RSSFeed rssFeed, String url) {
        Mr_RssFeed feed = new Mr_RssFeed();
        feed.setTitle(rssFeed.getTitle());
        feed.setLink(rssFeed.getLink());
        feed.setDescription(rssFeed.getDescription());

        Map<String, String> whereVal = new HashMap<>();
        whereVal.put("url", url);
        getDatabase().dbReplace(feed, whereVal);
    }

    @Override
    public boolean onOptionsItemClick(int resId) {
        // Deletes every item row after confirmation. The snackbar is left null afterwards, which
        // also stops a running fetchNews loop at its next feed.
        if (resId == R.id.action_clear) {
            new AlertSheetDialog(getContext()).builder().setTitle("是否清空所有任务?")
                    .setMsg("是否清空所有任务?")
                    .setPositiveButton("清空", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
                    }).show();
        }

        // Hands each listed item to startOfflineTask in list order. Each call schedules its own
        // database update.
        if (resId == R.id.action_fetchall) {//加入离线任务
            IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                Map<String, String> map = adapter.getData(i);
                startOfflineTask(map, i);
            }
        }

        // The super implementation still runs for every menu id, including the two handled here.
        return super.onOptionsItemClick(resId);
    }

    @Override
    public boolean startOfflineTask(final Map<String, String> itemValueMap, final int position) {
        final String url = itemValueMap.get("url");
        // Items without a url are not sent and are not marked DONE.
        if (StringUtils.isEmpty(url)) return false;

        String title = itemValueMap.get("title");
        Map<String, Object> param = new HashMap<>();
        param.put("EXTRA_START_SERVICE", true);
        param.put("EXTRA_FORCE_START_SERVICE", true);
        param.put("EXTRA_SAVE_IMAGES", true);
        param.put("EXTRA_SAVE_VIDEOS", false);
        param.put("EXTRA_OVER_RIDE", true);

        // A title that starts with http is treated as a bare url and not passed, so the offline
        // task falls back to its own title.
        if (title != null && !title.startsWith("http")) {
            param.put("EXTRA_TASK_TITLE", title);
        }
        param.put("EXTRA_HTML_SOURCE", itemValueMap.get("html_src"));
        param.put("EXTRA_TASK_AUTHOR", itemValueMap.get("websrc"));
        MyReaderHelper.startOfflineService(getActivity(), url, param);

        // Marking the row DONE is posted to the UI thread so updateItem runs there after the
        // service start returns. Any error in this step is swallowed, leaving the row unchanged.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Mr_RssItem newFeed = new Mr_RssItem();
                    newFeed.setState(EnumState.DONE);
                    Map<String, String> where = new HashMap<>();
                    where.put("url", url);
                    getDatabase().dbReplace(newFeed, where);
                    //Afterwards update UI
                    itemValueMap.put("state", String.valueOf(EnumState.DONE.state));
                    ((IViewAdapter) recyclerView.getAdapter()).updateItem(position, itemValueMap);
                } catch (Exception e) {
                }
            }
        });
        return true;
    }

    @Override
    public ActionMode getActionMode() {
        // Together with getPositionSet and addOrRemove, this exposes the fragment's action mode
        // and selection set to the adapter through ITimelineProvider.
        return actionMode;
    }

    @Override
    public void addOrRemove(View view, int position) {
        super.addOrRemove(view, position);
    }

    @Override
    public Set<Integer> getPositionSet() {
        return positionSet;
    }

    @Override
    public boolean onClick(View view, Map<String, String> map, TimelineRecyclerViewAdapter.TimelineViewHolder holder,
            int position) {
        return false;
    }
}
