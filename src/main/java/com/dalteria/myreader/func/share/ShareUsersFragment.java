/*
 * Shows the shared news rows (those whose author_url equals AUTHOR_URL) in a timeline list, fills
 * that table from dated issues fetched from GitHub, and lets the user send items to an
 * offline-save service. refreshAdapter queries the database with the current filter and the sort
 * preferences, then rebuilds the adapter. When the result is empty and no fetch is under way, it
 * calls okPressed, which starts GithubFeedService. Messages from that service arrive in
 * handleMessage, which inserts rows, reloads the list or dismisses progress; startFetchNews is the
 * in-process route that prunes old rows and decodes issue bodies into rows. A single snackbar
 * field doubles as the fetch-in-progress flag for all these paths, and the saved scroll position
 * lives in preferences.
 */
package com.dalteria.myreader.func.share;

import android.content.Intent;
import android.os.Message;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.api.github.FetchFeedNewsIssuesTask;
import com.dalteria.myreader.core.ITimelineProvider;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.TimelineRecyclerViewAdapter;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_FeedNews;
import com.dalteria.myreader.services.GithubFeedService;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.DesUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.egit.github.core.Issue;

/**
 * Acts as its own ITimelineProvider, so the adapter built in setupTimelineRecyclerViewAdapter
 * calls back into this fragment for clicks, selection state and the action mode.
 */
public class ShareUsersFragment extends MrRecyclerFragment implements ITimelineProvider {
    /**
     * Marker stored in the author_url column of rows this fragment inserts; its queries, deletes
     * and updates all filter on it, so its work stays within those rows.
     */
    public static final String AUTHOR_URL = "github.com/myreader/";

    /**
     * Filter text of the last refreshAdapter call; empty or null means the unfiltered list, the
     * only state in which scroll positions are saved or restored.
     */
    private String query;
    @Override
    public void refreshAdapter(String query) {
        // A non-blank query adds three LIKE clauses, each bound to the same wrapped argument.
        // Example: query "rust" gives "(author_url = ?) and (title like ? or url like ? or author
        // like ?)" with arguments AUTHOR_URL, "%rust%", "%rust%", "%rust%".
        StringBuffer where = new StringBuffer(mFormat("({0} = ?)", "author_url"));
        String[] strArr = new String[] {AUTHOR_URL};
        if (query != null && query.trim().length() > 0) {
            where.append(mFormat(" and ({0} like ? or {1} like ? or {2} like ?)", "title","url","author"));
            strArr = JavaUtils.append(strArr, mFormat("%{0}%",query));
            strArr = JavaUtils.append(strArr, mFormat("%{0}%",query));
            strArr = JavaUtils.append(strArr, mFormat("%{0}%",query));
        }
        // This newest-update-first default is used as is when share_orderby is missing or
        // unrecognised, and in that case the share_order flag is ignored.
        String orrderSql = mFormat("{0} {1}", "updatetime", "DESC");
        // share_order defaults to true, meaning descending; false switches every recognised column
        // to ASC.
        boolean desc = PreferencesUtils.getBoolean(getContext(), "share_order", true);
        String orderby = PreferencesUtils.getString(getContext(), "share_orderby");
        String asc = "DESC";
        if (!desc) {
            asc = "ASC";
        }
        if ("title".equals(orderby)) {
            orrderSql = mFormat("{0} {1}", "title", asc);
        } else if ("url".equals(orderby)) {
            orrderSql = mFormat("{0} {1}", "url", asc);
        } else if ("date".equals(orderby)) {
            orrderSql = mFormat("{0} {1}", "updatetime", asc);
        } else if("create".equals(orderby)){
            orrderSql = mFormat("{0} {1}", "timestamp", asc);
        } else if("size".equals(orderby)){
            // Cast so folder sizes sort numerically rather than as text. Example: share_orderby
            // "size" with share_order false gives "CAST (foldersize AS INTEGER) ASC".
            orrderSql = mFormat("CAST ({0} AS INTEGER) {1}", "foldersize", asc);
        } else if("author".equals(orderby)){
            orrderSql = mFormat("{0} {1}", "author", asc);
        }
        List<Map<String,String>> objs =  getDatabase().dbQuery(Mr_FeedNews.TABLE_NAME,
                where,
                strArr,
                orrderSql);
        setupTimelineRecyclerViewAdapter(objs, query);
        this.query = query;
        // The saved position is restored only for the unfiltered list; posting moves the scroll to
        // a later pass of the UI thread, after the adapter swap.
        if (StringUtils.isEmpty(query)) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(getVertScrollPosition());
                }
            });
        }
        // An empty result with no snackbar starts an automatic fetch through okPressed. A non-null
        // snackbar, even a hidden one, suppresses this, so a reload during a fetch does not start
        // another. Exceptions are printed, not rethrown.
        if ( (objs == null || objs.size() == 0) && ShareUsersFragment.this.snackbar == null) {
            try {
                okPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The white background is set only when there are rows, so an empty list keeps its existing
     * background. Each call installs a new anonymous adapter over dataMaps.
     */
    protected void setupTimelineRecyclerViewAdapter(List<Map<String,String>> dataMaps, String query) {
        if (dataMaps != null && dataMaps.size() > 0) {
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        recyclerView.setAdapter(new TimelineRecyclerViewAdapter(getActivity(), ShareUsersFragment.this, dataMaps) {

            @Override
            public boolean isSelected( int position ) {
                // Selection is read from the fragment's positionSet rather than kept in the
                // adapter.
                return positionSet.contains(position);
            }
            @Override
            public void onBindViewHolder( TimelineViewHolder holder, int position ) {
                super.onBindViewHolder( holder, position );

                // Row text is the title followed by a fuzzy age in brackets; a missing or
                // non-numeric create_stamp falls back to the current time, so such rows show as
                // just created.
                Map<String,String> item = mValues.get(position);
                if(holder.mContentView != null) {
                    StringBuffer sb = new StringBuffer().append(item.get("title"));
                    long ts = parseLong(item.get("create_stamp"), System.currentTimeMillis());
                    sb.append(" [").append(DateUtils.getFuzzy2(DateUtils.toDateStr(ts))).append("]");
                    holder.mContentView.setText(sb.toString());
                    // Rows whose state is DONE, as set by startOfflineTask, are drawn grey. Other
                    // rows get the holder's default colour back, which matters because recycled
                    // holders may still be grey.
                    if (String.valueOf(EnumState.DONE.state).equals(item.get("state"))) {
                        holder.mContentView.setTextColor(ContextCompat.getColor(context, R.color.gray_50));
                    } else {
                        holder.mContentView.setTextColor(holder.color.getDefaultColor());
                    }
                }
            }
            @Override
            protected ActionSheetDialog defaultActionSheetDialog(final Map<String, String> itemValueMap, final int position) {
                ActionSheetDialog sd = super.defaultActionSheetDialog(itemValueMap, position);
                sd.addSheetItem("只看作者", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                String author = itemValueMap.get("author");
                                if( StringUtils.isEmpty(author) ){
                                    author = MyReaderHelper.getHostDomain(itemValueMap.get("url"));
                                }
                                refreshAdapter(author);
                                refreshActionBarTitle();
                            }
                        });
                return sd;
            }

            @Override
            public boolean doLongClick(Map<String, String> itemValueMap, int position) {
                // With fast save on, a long press queues the item for offline saving and reports
                // the press as handled, skipping the inherited long-click.
                if (fastSaveImage) {
                    startOfflineTask(itemValueMap, position);
                    return true;
                }
                return super.doLongClick(itemValueMap, position);
            }
        });
    }
    /**
     * Returns defval for null or non-numeric input, because any exception from Long.parseLong is
     * swallowed.
     */
    protected long parseLong(String val, long defval){
        try{
            return Long.parseLong(val);
        }catch (Exception e){

        }
        return defval;
    }
    /**
     * Shared progress indicator. Whether it is null or shown is what refreshAdapter, the fetch
     * methods and handleMessage test to decide whether a fetch is running.
     */
    private Snackbar snackbar;
    @Override
    public void handleMessage(Message msg) {
        // Service messages can arrive after the activity has gone; they are dropped then.
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        if ( msg.what == GithubFeedService.ITEM_ADDOBJ ){
            if(msg.obj == null){
                return;
            }
            // The payload is one CSV line turned into a column map; its title is echoed only if a
            // snackbar exists.
            final Map<String, String> destMap = CsvUtil.csvToMap(String.valueOf(msg.obj));
            if (snackbar != null){
                snackbar.setText("获取成功:"+ destMap.get("title"));
                snackbar.show();
            }
            final IViewAdapter viewAdapter = (IViewAdapter)recyclerView.getAdapter();
            // Throttles scrolling. An item arriving more than 666 ms after the last scrolled
            // insert is added via the UI thread and scrolls to the top; faster ones are only
            // added. Example: items at T, T+300 and T+1000 ms: the first and third scroll, the
            // second does not.
            if (System.currentTimeMillis() - lastAddItemTime > 666) {
                lastAddItemTime = System.currentTimeMillis();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        viewAdapter.addItem(0, destMap);
                        recyclerView.scrollToPosition(0);
                        refreshActionBarTitle();
                    }
                });
            } else {
                viewAdapter.addItem(0, destMap);
                refreshActionBarTitle();
            }
        } else if ( msg.what == GithubFeedService.ITEM_REFRESH ){
            // The full reload uses an empty query, discarding any current filter.
            refreshAdapter("");
            refreshActionBarTitle();
        } else if( msg.what == GithubFeedService.ITEM_SNACKBAR ){
            // The snackbar is created only if none exists, so repeated messages reuse it.
            if(snackbar == null){
               snackbar = Snackbar.make(recyclerView, "开始获取新鲜事...", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("隐藏", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                snackbar.show();
            }
        } else if(msg.what == GithubFeedService.ITEM_REFRESH_FINISH) {
            // The service's finish text is shown as a toast. After 2.5 seconds the snackbar is
            // dismissed and the app bar collapsed; the activity is checked again then because it
            // may have gone.
            ToastUtils.showLong(getActivity(), String.valueOf(msg.obj));
            if (recyclerView != null && getActivity() != null){
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (snackbar != null && snackbar.isShown()) {
                            snackbar.dismiss();
                        }
                        if (getActivity() == null) {
                            return;
                        }
                        AppBarLayout appBarLayout = getActivity().findViewById(R.id.appbar);
                        if (appBarLayout != null) {
                            appBarLayout.setExpanded(false, true);
                        }
                    }
                }, 2500);
            }
        }
        else {
            // Any other message code goes to the base fragment.
            super.handleMessage(msg);
        }
    }
    /**
     * Expands the app bar and hands the current query to startfetchNewsService; while the snackbar
     * is showing, this cancels the running fetch instead of starting one.
     */
    @Override
    public boolean okPressed() throws Exception {
        AppBarLayout appBarLayout = getActivity().findViewById(R.id.appbar);
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true, true);
        }
        return startfetchNewsService(query, "");
    }
    public static final String SHAREUSERSLIST_VSCROLLPOS = "ShareUsersList_vScrollPos";

    /**
     * Works as a toggle that always returns true. If the snackbar is showing, it is dismissed and
     * nulled, and the service receives USER_CANCELLED_ALL. Otherwise a new snackbar is shown and
     * the service is started with the start action. The saved scroll position is reset to 0 only
     * on start, since new items arrive at the top.
     */
    public boolean startfetchNewsService(String url, String javaScript_Latest) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
            //stop
            Intent serviceIntent = new Intent("com.dalteria.myreader.func.github.RECEIVER", null, getContext(), GithubFeedService.class);
            serviceIntent.putExtra("USER_CANCELLED_ALL","true");
            getContext().startService(serviceIntent);
            return true;
        }
        snackbar = Snackbar.make(recyclerView, "开始后台获取大众分享的新鲜事", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("隐藏", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding leaves the field set. The next okPressed then sees a non-null but hidden
                // snackbar and starts a new fetch, and refreshAdapter skips its automatic fetch.
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
        });
        snackbar.show();

        Intent serviceIntent = new Intent("com.dalteria.myreader.func.github.RECEIVER", null, getContext(), GithubFeedService.class);
        serviceIntent.setAction("com.dalteria.myreader.services.Action.start");
        getContext().startService(serviceIntent);

        putVertScrollPosition(0);

        return true;
    }

    /**
     * The same toggle as startfetchNewsService, but it runs startFetchNews on a plain thread in
     * this process and returns false when it only cancels. Cancelling here just dismisses and
     * clears the snackbar. On start, feedNewsCount is reset so the title counter restarts.
     */
    public boolean fetchNews(final String url, final String javaScript_Latest) {

        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
            return false;
        }

        putVertScrollPosition(0);
        feedNewsCount.set(0);
        snackbar = Snackbar.make(recyclerView, "开始获取新鲜事...", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                startFetchNews(url, javaScript_Latest);
            }
        }).start();
        return true;
    }


    /**
     * Rows stored during the current in-process fetch. It is incremented in processIssues, whose
     * UI work is posted through runOnUiThread, and read on the UI thread for the title and
     * snackbar text.
     */
    final AtomicInteger feedNewsCount = new AtomicInteger(0);

    @Override
    public CharSequence getPageTitle2() {
        // Example: after 12 stored rows the title becomes "[12项]"; at zero the base title is kept.
        return (feedNewsCount==null || feedNewsCount.get() == 0) ? super.getPageTitle2() : String.format("[%s项]", feedNewsCount.get());
    }

    /**
     * Does database work directly and posts UI updates through runOnUiThread. On the first call of
     * a new calendar day it prunes old rows and resets sorting before starting the fetch task.
     */
    public boolean startFetchNews(String url, String javaScript_Latest) {
        String lastdatestr = PreferencesUtils.getString(getContext(),"ShareNewest_Key");
        String curDateStr = DateUtils.getCurrentDate("yyyy-MM-dd");
        if(!curDateStr.equals(lastdatestr)){
            //大于2天的清空
            StringBuffer where = new StringBuffer(mFormat("({0} = ?)", "author_url"));
            // Deletes shared rows whose timestamp begins with none of today's, yesterday's or the
            // day before's yyyy-MM-dd dates, keeping a three-day window. The dates go into the SQL
            // as quoted LIKE patterns, not bound arguments.
            String[] strArr = new String[] {AUTHOR_URL};
            where.append( mFormat(" and ({0}", "timestamp"))
                    .append(mFormat(" not like ''{0}%''", DateUtils.getDate("yyyy-MM-dd", 0)))
                    .append(mFormat(" and {0}", "timestamp"))
                    .append(mFormat(" not like ''{0}%''", DateUtils.getDate("yyyy-MM-dd", -1)))
                    .append(mFormat(" and {0}", "timestamp"))
                    .append(mFormat(" not like ''{0}%''", DateUtils.getDate("yyyy-MM-dd", -2)))
                    .append(")");
            getDatabase().dbDelete(Mr_FeedNews.TABLE_NAME,
                    where.toString(), strArr);
            // Storing today's date makes the prune run at most once per day. Sorting is reset to
            // date, descending, so the fresh items appear first.
            PreferencesUtils.putString(getContext(), "ShareNewest_Key",DateUtils.getCurrentDate("yyyy-MM-dd"));
            PreferencesUtils.putBoolean(getContext(), "share_order",true);
            PreferencesUtils.putString(getContext(), "share_orderby","date");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAdapter("");
                    refreshActionBarTitle();
                }
            });
        }
        // Titles of issues seen in earlier runs. Together with curFetchedNames, which collects
        // this run's titles, it stops an issue being decoded twice.
        Set<String> fetchedNamed = PreferencesUtils.getStringSet(getContext(), "FetchedIssuesList");
        final Set<String> curFetchedNames = new HashSet<>();
        // The author name passed to the task gets the current four-digit year appended, except in
        // one fixed year.
        String author = "myreader";
        if (!"2018".equals(DateUtils.getCurrentDate("yyyy"))) {
            author += DateUtils.getCurrentDate("yyyy");
        }
        // Only issues whose titles start with this prefix plus today's, yesterday's or the day
        // before's yyyyMMdd are decoded. Other titles are still recorded as seen.
        final String yyyyMMdd = String.format("dulelenews_v%s", DateUtils.getDate("yyyyMMdd", 0));
        final String yyyyMMdd1 = String.format("dulelenews_v%s", DateUtils.getDate("yyyyMMdd", -1));
        final String yyyyMMdd2 = String.format("dulelenews_v%s", DateUtils.getDate("yyyyMMdd", -2));
        new FetchFeedNewsIssuesTask(getContext(), getActivity()) {
            @Override
            protected void processNothing() {
                // Called when the task finds nothing; a toast reports it on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(getContext(), "没有新鲜事");
                    }
                });
            }
            @Override
            protected void setProgress(final String msg) {
                // Progress text from the task replaces the snackbar text, if a snackbar still
                // exists.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (snackbar != null) {
                            snackbar.setText(msg);
                        }
                    }
                });
            }

            @Override
            protected void processIssues(List<Issue> list, final int day) {
                // An empty batch or a finished activity ends the call before any row is stored.
                if (list == null || list.size() == 0 || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // Each body line is decrypted with this helper, Base64-decoded as UTF-8 and parsed
                // as a CSV column map.
                final DesUtils des = DesUtils.getInstance(MyReaderHelper.DES_SECRETKEY);
                // Counts rows stored from this batch (one day's list), shown in the progress text.
                AtomicInteger perIssueCount = new AtomicInteger(0);
                for (int i = 0; i < list.size(); i++) {
                    Issue issue = list.get(i);
                    // Issues without a title or body are skipped before being marked as seen, so
                    // they are examined again on the next run.
                    if (StringUtils.isEmpty(issue.getTitle()) || StringUtils.isEmpty(issue.getBody())) {
                        continue;
                    }
                    final String title = issue.getTitle();
                    if (fetchedNamed.contains(title) || curFetchedNames.contains(title)) {

                    } else {
                        curFetchedNames.add(title);
                        if (title.startsWith(yyyyMMdd)
                                || title.startsWith(yyyyMMdd1)
                                || title.startsWith(yyyyMMdd2)) {
                            // Splitting on runs of line breaks drops blank lines; lines starting
                            // with # are skipped as comments.
                            String[] lines = issue.getBody().trim().split("[\\r\\n]+");
                            for (String line : lines) {
                                if (StringUtils.isEmpty(line) || line.trim().startsWith("#")) {
                                } else {
                                    // Each decoded row is stamped with AUTHOR_URL and the current
                                    // time, then written with dbReplace, matched on author_url and
                                    // url. A line that fails to decrypt, decode or parse is
                                    // printed and skipped, and the remaining lines still run.
                                    try {
                                        String content = des.decrypt(line);
                                        content = new String(android.util.Base64.decode(content, Base64.NO_WRAP), "utf-8");
                                        final Mr_FeedNews feedNews = new Mr_FeedNews(CsvUtil.csvToMap(content));
                                        feedNews.setAuthorUrl(AUTHOR_URL);
                                        feedNews.setCreateStamp(System.currentTimeMillis());
                                        final Map<String, String> createIfNot = new HashMap<>();
                                        createIfNot.put("author_url", AUTHOR_URL);
                                        createIfNot.put("url", feedNews.getUrl());
                                        getDatabase().dbReplace(feedNews, createIfNot);//replace
                                        feedNewsCount.incrementAndGet();
                                        perIssueCount.incrementAndGet();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (snackbar != null) {
                                        String dateStr;
                                        // Day 0 is labelled today, -1 yesterday, and any other
                                        // value the day before. Example: day -1 with 7 stored rows
                                        // shows yesterday and "[7项]".
                                        if (day == 0) {
                                            dateStr = "今天";
                                        } else if (day == -1) {
                                            dateStr = "昨天";
                                        } else {
                                            dateStr = "前天";
                                        }
                                        snackbar.setText(String.format("已获取到" + dateStr + "的新鲜事[%s项]...", perIssueCount.get()));
                                        refreshActionBarTitle();
                                    }
                                }
                            });
                        }
                    }
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After each batch the list is reloaded if the batch is today's or the
                        // list still holds fewer than 20 rows. Once the screen has content, older
                        // days no longer force a reload.
                        if (day == 0 || ((IViewAdapter)recyclerView.getAdapter()).getItemCount() < 20) {
                            refreshAdapter("");
                        }
                        refreshActionBarTitle();
                    }
                });
            }

            @Override
            protected void onPostExecute(String result) {
                // The final text reports the running total from feedNewsCount, which covers all
                // days in this fetch.
                super.onPostExecute(result);
                if ( snackbar != null ){
                    snackbar.setText(String.format("获取完成！已获取到新鲜事[%s项]...", feedNewsCount.get()));
                }
                // Seen titles are saved only when this run saw any. Once the stored set reaches
                // 1024 entries it is emptied first. Example: 1030 stored plus 5 new leaves just
                // those 5.
                if (curFetchedNames.size() > 0) {
                    if (fetchedNamed.size() >= 1024) {
                        fetchedNamed.clear();
                    }
                    fetchedNamed.addAll(curFetchedNames);
                    PreferencesUtils.putStringSet(getContext(), "FetchedIssuesList", fetchedNamed);
                }
                if (recyclerView != null && getActivity() != null){
                    // Same delayed cleanup as the service's finish message: the snackbar is
                    // dismissed and the app bar collapsed 2.5 seconds later.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (snackbar != null && snackbar.isShown()) {
                                snackbar.dismiss();
                            }
                            if (getActivity() == null) {
                                return;
                            }
                            AppBarLayout appBarLayout = getActivity().findViewById(R.id.appbar);
                            if (appBarLayout != null) {
                                appBarLayout.setExpanded(false, true);
                            }
                        }
                    }, 2500);
                }
                // The list is reloaded once more only when this run saw at least one title and the
                // fragment is still attached.
                if (curFetchedNames.size() > 0 && getContext() != null) {
                    refreshAdapter("");
                    refreshActionBarTitle();
                }

            }
        }.execute(new String[]{"", "", "myreader", author, "YOUR_GITHUB_ACCESS_TOKEN"});

        return true;
    }
    /**
     * Set by the action_fastsave menu item and read on long press.
     */
    private boolean fastSaveImage = false;
    @Override
    public boolean onOptionsItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_fastsave) {
            // The check state is flipped first, and the flag copies the new state.
            item.setChecked(!item.isChecked());
            fastSaveImage = item.isChecked();
            return true;
        }

        return super.onOptionsItemClick(item);
    }

    @Override
    public boolean onOptionsItemClick(int itemId){
        // On confirmation, deletes every shared row, forgets the seen issue titles and the other
        // fetch markers so the next fetch imports again, reloads the list, then drops the
        // snackbar. This branch and the fetch-all branch still fall through to the base handler.
        if (itemId == R.id.action_clear) {
            AlertSheetDialog sd = new AlertSheetDialog(getContext());
            sd.builder()
                    .setTitle("是否清空所有任务?")
                    .setMsg("是否清空所有任务?")
            .setPositiveButton("清空", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putVertScrollPosition(0);
                    snackbar = Snackbar.make(recyclerView, "正在删除新鲜事...", Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();
                    Map<String, String> removeMaps =  new HashMap<>();
                    removeMaps.put("author_url",AUTHOR_URL);
                    getDatabase().dbDelete(Mr_FeedNews.TABLE_NAME, removeMaps);
                    PreferencesUtils.removeStringSet(getContext(),"FetchedIssuesList");
                    PreferencesUtils.removeStringSet(getContext(),"FETCHED_LABELS");
                    PreferencesUtils.putString(getContext(), "FetchedIssuesFlag","");
                    refreshAdapter("");
                    refreshActionBarTitle();
                    snackbar.dismiss();
                    snackbar = null;
                }
            }).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).show();
        }
        // Queues every row currently in the adapter for offline saving, each of which is then
        // marked done.
        if (itemId == R.id.action_fetchall) {
            IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
            for (int i = 0; i < viewAdapter.getItemCount(); i++) {
                Map item = (Map) viewAdapter.getData(i);
                startOfflineTask(item, i);
            }
        }
        if (itemId == R.id.action_fetchselected) {
            // Acts only with an active action mode and at least one selected position. Otherwise
            // it switches the base fragment into multiple choice, shows a hint and returns true.
            // After queuing, finishing the action mode ends the selection.
            if (actionMode != null && positionSet.size() > 0) {
                IViewAdapter viewAdapter = (IViewAdapter)recyclerView.getAdapter();
                for (Integer i : positionSet) {
                    Map item = (Map) viewAdapter.getData(i);
                    startOfflineTask(item, i);
                }
                actionMode.finish();
            } else {
                super.onOptionsItemClick(R.id.action_mulitchoice);
                ToastUtils.show(getContext(), "请使用多选要离线的新鲜事");
                return true;
            }

        }
        return super.onOptionsItemClick(itemId);
    }

    /**
     * Time in milliseconds of the last insert in handleMessage that scrolled to the top.
     */
    long lastAddItemTime = 0;
    @Override
    public boolean startOfflineTask(final Map<String, String> itemValueMap, final int position) {
        // Items without a url are refused with false.
        final String url = itemValueMap.get("url");
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        String title = itemValueMap.get("title");
        // The options force the offline service to start, save images but not videos, and
        // overwrite existing output. A title is passed only when it does not begin with "http".
        Map options = new HashMap<>();
        options.put("EXTRA_START_SERVICE", true);
        options.put("EXTRA_FORCE_START_SERVICE", true);
        options.put("EXTRA_SAVE_IMAGES", true);
        options.put("EXTRA_SAVE_VIDEOS", false);
        options.put("EXTRA_OVER_RIDE", true);

        if (title != null && !title.startsWith("http")) {
            options.put("EXTRA_TASK_TITLE", title);
        }
        options.put("EXTRA_HTML_SOURCE", (itemValueMap.get("html_src")));
        options.put("EXTRA_TASK_AUTHOR", itemValueMap.get("websrc"));

        MyReaderHelper.startOfflineService(getActivity(), url, options);
        // After queuing, the row is marked DONE in the database, matched on url and author_url,
        // and in the adapter's map, so onBindViewHolder greys it. Any exception is ignored and
        // leaves the row as it was.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                try{
                    Mr_FeedNews t = new Mr_FeedNews();
                    t.setState(EnumState.DONE);
                    Map<String,String> createIfNot = new HashMap<>();
                    createIfNot.put("url", url);
                    createIfNot.put("author_url",AUTHOR_URL);
                    getDatabase().dbReplace(t, createIfNot);//update
                    itemValueMap.put("state", String.valueOf(EnumState.DONE.state));
                    ((IViewAdapter)recyclerView.getAdapter()).updateItem(position, itemValueMap);
                }catch (Exception e1){
                }
            }
        });
        return true;
    }
    @Override
    public ActionMode getActionMode() {
        return this.actionMode;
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
    public void titleBarDoubleClick() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Toggles between top and saved position. Example: with 15 saved and the first
                // visible row at 0, it jumps to 15; with the first visible row at 8, it goes back
                // to 0.
                int vpos = getVertScrollPosition();
                int firstVisiblePosition = findFirstVisibleItemPosition();
                if(firstVisiblePosition == 0 && vpos > 0){
                    recyclerView.scrollToPosition(vpos);
                } else {
                    recyclerView.scrollToPosition(0);
                }
            }
        });
    }
    @Override
    public boolean onClick(View view, Map<String, String> itemValueMap, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
        // Saves the tapped position only in the unfiltered list and only past the first row.
        // Returning false reports the click as not handled here.
        if (StringUtils.isEmpty(query) && position > 0) {
            putVertScrollPosition(position);
        }
        return false;
    }
    @Override
    public int getVertScrollPosition() {
        // Reads the saved position, defaulting to 0 when none is stored.
        return PreferencesUtils.getInt(getContext(), getScrollPositionKey(), 0);
    }
    private void putVertScrollPosition(int vPos){
        PreferencesUtils.putInt(getContext(), getScrollPositionKey(),vPos);
    }

    @Override
    public void onDestroy() {

        // The snackbar is dismissed and cleared after the base teardown, so later checks of the
        // field see no fetch in progress.
        super.onDestroy();
        if(snackbar != null){
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * One fixed key shared by every instance of this fragment.
     */
    private String getScrollPositionKey(){
        return SHAREUSERSLIST_VSCROLLPOS;
    }

    // Intentionally does nothing.
    @Override
    public void scrollToPosition(int position) {
    }
}
