/*
 * Lists per-host news summaries (type 1 rows of the Mr_FeedFav table) and fills the table by
 * fetching recent articles for the subscription sources (type 2 rows in the INITED state), storing
 * each article as a type 0 row. fetchNews loads the sources, clears old rows on a normal run, and
 * starts an AsyncTask that visits the sources one at a time. The aiweibang host is downloaded over
 * HTTP and parsed with jsoup. The other listed hosts load in a hidden WebView whose HTML comes
 * back through a JavaScript interface; the background thread waits on webgetLock until the parser
 * notifies it or the timeout ends. The snackbar field is both the progress display and the run
 * flag, and FeedNewsService offers a second, service-based path.
 */
package com.dalteria.myreader.func.feed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.IProtectedClass;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.browser.BlackUrls;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.func.feed.fragment.FetchFeedListActivity;
import com.dalteria.myreader.func.offline.ViewOfflineActivity;
import com.dalteria.myreader.services.FeedNewsService;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 订阅新鲜事列表，负责获取各订阅源的最新文章
 */
public class FeedNewestFragment extends MrRecyclerFragment {
    protected static final String TAG = "FeedNewestFragment";
    /**
     * Option value for fetchNews that re-fetches only sources without article rows and keeps the
     * rows already stored.
     */
    public static final String QUERY_SHOWFAILS = "!SHOWFAILS";
    /**
     * Prefix of a per-host preference key; after fetching a host, fetchNews writes 0 under this
     * prefix plus the host.
     */
    public static final String FEEDFAVLIST_VSCROLLPOS = "FeedFavList_vScrollPos";
    /**
     * Last filter passed to refreshAdapter. startFeedNews, tryAgainPressed and fetchFeedFavsInfo
     * reuse it, so it is null until refreshAdapter has run.
     */
    private String query;
    /**
     * Progress bar of the current run and also its running flag: fetchNews and
     * startFeedNewsService treat a shown snackbar as a run to cancel, and the fetch loop stops
     * once this field is null.
     */
    private Snackbar snackbar;
    /**
     * Container in the activity layout that hosts the hidden WebView; set in afterInit.
     */
    FrameLayout web_container;
    /**
     * Hidden WebView, created on the UI thread by the first fetchByWebView call and reused after
     * that.
     */
    WebView web_view;
    /**
     * Monitor pairing the background fetch with the JavaScript callback: fetchByWebView waits on
     * it and getSource notifies it after a successful parse.
     */
    private Object webgetLock = new Object();
    /**
     * Hosts seen by checkLoginStatus. It is a field, so hosts from earlier runs stay in it and are
     * checked again on later runs.
     */
    private Set<String> loginStatusSet = new HashSet<>();
    /**
     * Written by the background loop and read by the parse methods on the JavaScript thread to
     * build the total/index progress text.
     */
    protected int taskIndex; //当前任务
    protected int taskTotal; //任务总数
    protected boolean isError=false;


    /**
     * Must run before any WebView fetch, because fetchByWebView adds the WebView to this
     * container.
     */
    @Override
    public void afterInit() throws Exception {
        web_container = getActivity().findViewById(R.id.web_container);
    }

    /**
     * Rebuilds the list from the type 1 summary rows, one per host as written by fetchNews, and
     * remembers the filter for later calls.
     */
    @Override
    protected void refreshAdapter(String where) {
        this.query = where;
        StringBuffer sql = new StringBuffer(mFormat("({0} = ?)", "type"));
        String[] params = {getStr(1)};
        // Each comma-separated word adds an AND'ed title LIKE clause. For example, 'a,b' gives
        // (type = ?) and title like ? and title like ?, with params 1, %a%, %b%.
        if (where != null && where.trim().length() > 0) {
            for (String title : CsvUtil.csvToStringArray(where)) {
                sql.append(mFormat(" and {0} like ?", "title"));
                params = JavaUtils.append(params, mFormat("%{0}%", title));
            }
        }
        // hosturl DESC is used when the feed_orderby preference is unset or unknown. For the known
        // fields, feed_order (default true) picks DESC or ASC, so 'date' with feed_order false
        // sorts by _id ASC.
        String orderby = mFormat("{0} {1}", "hosturl", "DESC");
        String orderOption = PreferencesUtils.getBoolean(getContext(), "feed_order", true) ?
                "DESC" : "ASC";
        String orderField = PreferencesUtils.getString(getContext(), "feed_orderby");
        if ("title".equals(orderField)) {
            orderby = mFormat("{0} {1}", "title", orderOption);
        } else if ("url".equals(orderField)) {
            orderby = mFormat("{0} {1}", "hosturl", orderOption);
        } else if ("date".equals(orderField)) {
            orderby = mFormat("{0} {1}", "_id", orderOption);
        }
        List<Map<String, String>> lstData = getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, sql, params, orderby);
        {
            //添加特殊items作为首项
            Map<String, String> repoModel = new HashMap<String, String>();
            repoModel.put("title", "所有新鲜事");
            repoModel.put("url", "*");
            repoModel.put("hosturl", "所有订阅");
            repoModel.put("updatetime", DateUtils.getCurrentTime());
            lstData.add(0, repoModel);
        }
        // Tapping a row opens an action sheet with six actions. A long press opens
        // GetFeedFavListActivity directly with the row's values.
        DefaultRecyclerViewAdapter adapter = new DefaultRecyclerViewAdapter(getActivity(), lstData, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
            @Override
            public void onClick(final View v, final Map<String, String> itemValueMap, final DefaultRecyclerViewAdapter.ViewHolder holder, int i) {
                //弹出操作菜单
                final ActionSheetDialog actionitem = new ActionSheetDialog(getActivity()).builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("查看最近订阅", ActionSheetDialog.SheetItemColor.Green,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        final Context context = v.getContext();
                                        final Intent intent = new Intent(context, GetFeedFavListActivity.class);
                                        // mQueryStr is written into the row map itself, so a later
                                        // long press on the same row also carries it until the
                                        // list is rebuilt.
                                        itemValueMap.put("mQueryStr", "shownewest");
                                        MyReaderHelper.putExtra(intent, itemValueMap);
                                        context.startActivity(intent);
                                    }
                                })
                        .addSheetItem("分享新鲜事", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        try {
                                            shareFeedNews();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                        .addSheetItem("后台重试失败项", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        try {
                                            // Starts the background service with module 0, or
                                            // cancels it when a run's snackbar is showing.
                                            startFeedNewsService(0);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                        .addSheetItem("获取新鲜事", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        try {
                                            // Fetches in this fragment; a fetch run started
                                            // earlier is cancelled instead if its snackbar is
                                            // showing.
                                            startFeedNews();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                        .addSheetItem("重试失败项目", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        fetchFailsFeedNewItems();
                                    }
                                })
                        .addSheetItem("查看失败项", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        final Context context = v.getContext();
                                        final Intent intent = new Intent(context, GetFeedFavListActivity.class);
                                        // Opens the same screen as the first action, but with
                                        // mQueryStr set to showfail.
                                        itemValueMap.put("mQueryStr", "showfail");
                                        MyReaderHelper.putExtra(intent, itemValueMap);
                                        context.startActivity(intent);
                                    }
                                });
                actionitem.show();
            }

            @Override
            public boolean onLongClick(View v, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int i) {
                final Context context = v.getContext();
                final Intent intent = new Intent(context, GetFeedFavListActivity.class);
                MyReaderHelper.putExtra(intent, itemValueMap);
                context.startActivity(intent);
                return true;
            }

            @Override
            public void update(Map<String, String> itemValueMap, int dataIndex) {

            }
        }) {
            @Override
            public void onBindViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Map<String, String> map = mValues.get(position);

                if (holder.mStatusBarView != null) {
                    StringBuffer title = new StringBuffer();
                    title.append("[");
                    title.append(position + 1);
                    title.append("] ");
                    title.append(DateUtils.getFuzzy2(map.get("updatetime")));
                    title.append(", ");
                    if (StringUtils.isNotBlank(map.get("hosturl"))) {
                        title.append(map.get("hosturl"));
                        title.append(", ");
                    }
                    holder.mStatusBarView.setText(title.toString());
                }
            }

            @Override
            public int getResourceId() {
                return R.layout.recycler_list_news;
            }
        };
        // The adapter is replaced on each call, so the parsers' refreshAdapter calls rebuild the
        // whole list from the database.
        recyclerView.setAdapter(adapter);
    }

    /**
     * Asks for confirmation when FeedNewest_Key already holds today's yyyy-MM-dd date and no
     * snackbar exists. Otherwise it calls fetchNews directly, whose empty option means old article
     * and summary rows are cleared first.
     */
    public void startFeedNews() {
        String key = PreferencesUtils.getString(getContext(), "FeedNewest_Key");
        if (snackbar == null && DateUtils.getCurrentDate("yyyy-MM-dd").equals(key)) {
            new AlertSheetDialog(getContext()).builder()
                    .setTitle("今天已经订阅过,是否重新订阅?")
                    .setMsg("今天已经订阅过,是否重新订阅?")
                    .setPositiveButton("重新订阅", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fetchNews(query, "");
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();
        } else {
            fetchNews(query, "");
        }
    }

    /**
     * Collects subscription sources (type 2, INITED) that have no type 0 row for their hosturl and
     * url. Each one becomes a CSV line, and the list goes to FetchFeedListActivity under
     * EXTRA_DATA_LIST. The queries run on the calling UI thread.
     */
    private void fetchFailsFeedNewItems() {
        //找出所有失败项,然后尝试下载
        List<Map<String, String>> allfaillist = getDatabase().dbQuery(String.format(
                "select distinct * from %s where type = %s and state = %s order by %s DESC",
                Mr_FeedFav.TABLE_NAME, 2, EnumState.INITED.state,
                "hosturl"));
        ArrayList<String> faillist = new ArrayList<>();
        for (int i = 0; i < allfaillist.size(); i++) {
            Map<String, String> map = allfaillist.get(i);
            StringBuffer sql = new StringBuffer(mFormat("{0} = {1}", "type", 0));
            sql.append(mFormat(
                    " and {0} = ? and {1} = ? ",
                    "hosturl", "url"));
            String[] params = {map.get("hosturl"), map.get("url")};
            String orderby = mFormat("{0},{1} DESC", "hosturl", "updatetime");
            List<Map<String, String>> pagelist = getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, sql, params, orderby);
            // A null or empty result counts as failed. For example, three sources of which one has
            // articles give a toast count of 2.
            if(pagelist==null || pagelist.size()==0) {
                faillist.add(CsvUtil.mapToCsv(map));
            }
        }
        ToastUtils.show(getContext(),String.format("发现%s条失败项",faillist.size()));
        Intent intent = new Intent(getContext(), FetchFeedListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putStringArrayListExtra("EXTRA_DATA_LIST", faillist);
        startActivity(intent);
        // The snackbar is cleared after the activity is started, which also stops a running fetch
        // loop at its next check.
        if(snackbar!=null && snackbar.isShown()){
            snackbar.dismiss();
            snackbar=null;
        }
    }

    /**
     * Works as a toggle. With a snackbar showing, it sends USER_CANCELLED_ALL to FeedNewsService
     * and clears the field. Otherwise it shows an indefinite snackbar and starts the service with
     * EXTRA_TYPE set to module: 0 from okPressed and the menu, 1 from dkPressed.
     */
    public void startFeedNewsService(int module) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
            //取消后台服务
            Intent intent = new Intent("com.dalteria.myreader.func.feed.RECEIVER", null, getContext(), FeedNewsService.class);
            intent.putExtra("USER_CANCELLED_ALL", "true");
            getContext().startService(intent);
        } else {
            snackbar = Snackbar.make(recyclerView, "开始后台获取新鲜事", Snackbar.LENGTH_INDEFINITE).setAction("隐藏", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding only dismisses, without stopping the service. The field stays set but
                    // isShown is then false, so the next call starts the service again rather than
                    // cancelling it.
                    if (snackbar != null) snackbar.dismiss();
                }
            });
            snackbar.show();
            Intent intent = new Intent("com.dalteria.myreader.func.feed.RECEIVER", null, getContext(), FeedNewsService.class);
            // The start action replaces the receiver action given in the constructor; the cancel
            // branch above keeps the receiver action.
            intent.setAction("com.dalteria.myreader.services.Action.start");
            intent.putExtra("EXTRA_TYPE", module);
            getContext().startService(intent);
        }
    }

    /**
     * Overload that passes isService false.
     */
    public boolean fetchNews(String query, String option) {
        return fetchNews(query, option, false);
    }

    /**
     * Starts or cancels a fetch run. It returns false after cancelling a run whose snackbar is
     * showing. Otherwise it queries the sources, prepares the table, starts an AsyncTask that
     * fetches them one at a time, and returns true at once.
     */
    public boolean fetchNews(final String query, final String option,final boolean isService) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
            //取消后台服务
            Intent intent = new Intent("com.dalteria.myreader.func.feed.RECEIVER", null, getContext(), FeedNewsService.class);
            intent.putExtra("USER_CANCELLED_ALL", "true");
            getContext().startService(intent);
            return false;
        }

        // Sources are type 2 rows in the INITED state. A query adds (title like ? or url like ?),
        // with the same %query% bound twice.
        StringBuffer sql = new StringBuffer(mFormat("({0} = ? and {1} = ?)",
                "type", "state"));
        String[] params = {getStr(2), getStr(EnumState.INITED.state)};
        if (query != null && query.trim().length() > 0) {
            sql.append(mFormat(" and ({0} like ? or {1} like ?)",
                    "title", "url"));

            params = JavaUtils.append(params, mFormat("%{0}%", query));
            params = JavaUtils.append(params, mFormat("%{0}%", query));
        }
        // Uses the same preference-driven ordering as refreshAdapter, except that 'url' sorts by
        // url and the default is _id DESC.
        String orderby = mFormat("{0} {1}", "_id", "DESC");
        String orderOption = PreferencesUtils.getBoolean(getContext(), "feed_order", true) ?
                "DESC" : "ASC";
        String orderField = PreferencesUtils.getString(getContext(), "feed_orderby");
        if ("title".equals(orderField)) {
            orderby = mFormat("{0} {1}", "title", orderOption);
        } else if ("url".equals(orderField)) {
            orderby = mFormat("{0} {1}", "url", orderOption);
        } else if ("date".equals(orderField)) {
            orderby = mFormat("{0} {1}", "_id", orderOption);
        }
        List<Map<String, String>> lstData = getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, sql, params, orderby);
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
        //开始获取
        {
            // The message counts the sources before filtering; with QUERY_SHOWFAILS the background
            // step may shrink the list.
            String taskTitle = sFormat("开始获取新鲜事，总共%s项", lstData.size());
            snackbar = Snackbar.make(recyclerView, taskTitle, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
            // A normal run deletes all type 0 articles and type 1 summaries and stores today's
            // date in FeedNewest_Key, which startFeedNews compares against. A failed-only run
            // keeps the existing rows, so sources that already succeeded stay filled.
            if (!QUERY_SHOWFAILS.equals(option)) {
                //清除旧有数据
                StringBuffer sql2 = new StringBuffer(mFormat("{0} = ? or {0} = ?", "type"));
                String[] params2 = {getStr(0), getStr(1)};
                getDatabase().dbDelete(Mr_FeedFav.TABLE_NAME, sql2.toString(), params2);
                //清除历史item记录
                recyclerView.removeAllViews();
                //记录本次获取日期
                PreferencesUtils.putString(getContext(), "FeedNewest_Key", DateUtils.getCurrentDate("yyyy-MM-dd"));
            }
        }
        AsyncTask<List<Map<String, String>>, Integer, Map<String, String>> task = new AsyncTask<List<Map<String, String>>, Integer, Map<String, String>>() {
            @Override
            protected Map<String, String> doInBackground(List<Map<String, String>>... datalistArray) {
                // This is the list queried in fetchNews, passed through execute; the failed-only
                // filter edits it in place.
                final List<Map<String, String>> datalist = datalistArray[0];
                // Failed-only runs prefix progress messages with the original source count, for
                // example '[40]'.
                String msgPrefix = QUERY_SHOWFAILS.equals(option) ?  sFormat("[%s]", datalist.size()) : "";
                {
                    if (QUERY_SHOWFAILS.equals(option)) {
                        //删除有效的,只保留失败的
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (snackbar != null) {
                                    snackbar.show();
                                    snackbar.setText("正在统计新鲜事获取失败的订阅项...");
                                }
                            }
                        });
                        List<Map<String, String>> failList = new ArrayList<>();
                        // A source counts as failed when no type 0 row shares its hosturl and url
                        // and matches the query, if one is given.
                        for (int i = 0; i < datalist.size(); i++) {
                            final Map<String, String> model = datalist.get(i);
                            StringBuffer sql = new StringBuffer(mFormat("{0} = {1}", "type", 0));
                            sql.append(mFormat(" and {0} = ? and {1} = ?", "hosturl", "url"));
                            String[] params = {model.get("hosturl"), model.get("url")};
                            if (query != null && query.trim().length() > 0) {
                                sql.append(mFormat(" and ({0} like ? or {1} like ?)", "title", "url"));
                                params = JavaUtils.append(params, mFormat("%{0}%", query));
                                params = JavaUtils.append(params, mFormat("%{0}%", query));
                            }
                            String orderby = mFormat("{0},{1} DESC", "hosturl", "updatetime");
                            List<Map<String, String>> pagelist = getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, sql, params, orderby);
                            if (pagelist == null || pagelist.size() <= 0) {
                                failList.add(model);
                            }
                        }
                        datalist.clear();
                        datalist.addAll(failList);
                    }
                }
                // taskTotal is set after filtering, so the parse callbacks report against the list
                // actually processed.
                taskTotal = datalist.size();
                //检查需要登录的
                checkLoginStatus(datalist);
                int totalCount = 0;
                int newrankNum=0;
                for (int i = 0; i < taskTotal; i++) {
                    // Cancellation point, checked between sources, so the current source finishes
                    // first. The Hide action only dismisses and leaves the field set, so it does
                    // not stop the loop.
                    if (snackbar==null) break; //用户取消时退出
                    try {
                        taskIndex = i;
                        Map<String, String> model = datalist.get(i);
                        String hrefUrl = model.get("url");
                        String rootTitle = model.get("title");
                        // The host derived from the source URL picks the fetch method below and
                        // keys the summary row.
                        String hostUrl = MyReaderHelper.getHostDomain(hrefUrl);
                        // Summary row for this host: type 1 with no url. It is keyed by hosturl
                        // and type in the dbReplace below, so several sources on one host
                        // overwrite a single row.
                        Mr_FeedFav repo = new Mr_FeedFav();
                        repo.setTitle(rootTitle);
                        repo.setHostUrl(hostUrl);
                        repo.setType(1);
                        repo.setUrl(null);
                        //更新状态
                        final String msg = sFormat("%s%s/%s，开始获取%s的新鲜事...", msgPrefix, datalist.size(), i + 1, rootTitle);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (snackbar != null) {
                                    snackbar.show();
                                    snackbar.setText(msg);
                                }
                            }
                        });
                        //获取文章列表
                        List<Mr_FeedFav> items =null;
                        String title;
                        // The aiweibang host is fetched over plain HTTP on this thread. The other
                        // listed hosts go through the hidden WebView, whose parser stores the rows
                        // itself while fetchByWebView returns null. Unlisted hosts are not
                        // fetched.
                        if(hostUrl.equals(EnumWebHost.aiweibang.hostUrl)){
                            title = EnumWebHost.aiweibang.name;
                            items = fetchAiweibang(hrefUrl);
                        }
                        else if(hostUrl.equals(EnumWebHost.chuansong.hostUrl)){
                            title = EnumWebHost.chuansong.name;
                            items = fetchByWebView(hrefUrl,20000);
                        }
                        else if(hostUrl.equals(EnumWebHost.newrank.hostUrl)){
                            title = EnumWebHost.newrank.name;
                            items = fetchByWebView(hrefUrl,20000);
                        }
                        else if(hostUrl.equals(EnumWebHost.datagrand.hostUrl)){
                            title = EnumWebHost.datagrand.name;
                            items = fetchByWebView(hrefUrl,20000);
                        }
                        else if(hostUrl.equals(EnumWebHost.gsdata.hostUrl)){
                            title = EnumWebHost.gsdata.name;
                            items = fetchByWebView(hrefUrl,20000);
                        }
                        else if(hostUrl.equals(EnumWebHost.wxb.hostUrl)){
                            title = EnumWebHost.wxb.name;
                            items = fetchByWebView(hrefUrl,20000);
                        }
                        else {
                            title = hostUrl;
                        }

                        // The summary title puts the host name first and the current time in
                        // parentheses. It is written even when no items came back, so the host
                        // still appears in the list.
                        repo.setTitle(mFormat("{1}的新鲜事(@{0}) ", DateUtils.getCurrentTime(), title));
                        HashMap<String, String> whereMap = new HashMap<>();
                        whereMap.put("hosturl", hostUrl);
                        whereMap.put("type", getStr(1));
                        getDatabase().dbReplace(repo, whereMap);
                        // With no list to store (WebView and unlisted hosts), the loop waits 1 to
                        // 4 seconds and moves on, skipping the scroll reset and the per-source
                        // delays below.
                        if(items == null) {
                            Thread.sleep((long) (1000 + Math.random() * 3000));
                            continue;
                        }
                        // Rows of type 0 are also keyed by href, so a source keeps one row per
                        // article. A row of another type is keyed without href, so the root row
                        // (type 2) replaces the subscription source row itself.
                        for (Mr_FeedFav pageFav : items) {
                            pageFav.setHostUrl(hostUrl);
                            pageFav.setUrl(hrefUrl);
                            HashMap<String, String> pageWhere = new HashMap<>();
                            pageWhere.put("url", hrefUrl);
                            pageWhere.put("hosturl", hostUrl);
                            if(pageFav.getType()== 0){
                                pageWhere.put("href", pageFav.getHref());
                            }
                            pageWhere.put("type", getStr(pageFav.getType()));
                            getDatabase().dbReplace(pageFav, pageWhere);
                        }
                        String displayTitle = hrefUrl;
                        if(!StringUtils.isEmpty(rootTitle)) {
                            displayTitle = rootTitle;
                        }
                        // The item count leaves out the root row at index 0: 21 entries report 20,
                        // and an empty list reports 0.
                        final String fmsg=sFormat("%s/%s，获取到%s(%s)的新鲜事，%s项",
                                datalist.size(), i + 1, displayTitle,
                                title, Math.max(items.size()-1,0));
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (snackbar != null) {
                                    snackbar.show();
                                    snackbar.setText(fmsg);
                                }
                                // Refreshing after each source lets new summary rows appear while
                                // the run continues; the adapter is rebuilt on the UI thread.
                                refreshAdapter("");
                            }
                        });
                        // totalCount adds the full list size, root row included, so per source it
                        // is one above the count shown in the message.
                        totalCount += items.size();
                        // Writes 0 under the scroll-position key for this host.
                        PreferencesUtils.putInt(getActivity(), FEEDFAVLIST_VSCROLLPOS + hostUrl, 0);
                        // 每处理15个新榜订阅休眠30秒
                        if(newrankNum>0 && newrankNum%15==0){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (snackbar != null) {
                                        snackbar.show();
                                        snackbar.setText("系统休眠30秒......");
                                    }
                                }
                            });
                            Thread.sleep(30*1000);
                        }
                        // Sources on the newrank host wait 10 to 15 seconds instead of the usual 5
                        // to 8.
                        if(hostUrl.equals(EnumWebHost.newrank.hostUrl))
                        {
                            newrankNum++;
                            Thread.sleep((long) (10000 + Math.random() * 5000));
                            continue;
                        }
                        //随机延迟几秒
                        Thread.sleep((long) (5000 + Math.random() * 3000));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The result carries the summed item count for onPostExecute.
                Map<String, String> result = new HashMap<>();
                result.put("size", getStr(totalCount));
                return result;
            }

            // Adds the host of each source to loginStatusSet. Then, for each host with an entry in
            // the login sample map, it loads that page through fetchByWebView, waiting up to 20
            // seconds per page.
            private void checkLoginStatus(List<Map<String, String>> datalist) {
                for (Map<String, String> model : datalist) {
                    String hrefUrl = model.get("url");
                    String hostUrl = MyReaderHelper.getHostDomain(hrefUrl);
                    loginStatusSet.add(hostUrl);
                }
                Map<String, String> map = EnumWebHost.getLoginHostHotMap();
                for (Iterator iterator = loginStatusSet.iterator();iterator.hasNext();){
                    String hostUrl = (String) iterator.next();
                    String url = map.get(hostUrl);
                    if (url == null) continue; // only the hosts with a sample page need a check
                    try {
                        // The login test itself happens in UIWebViewClient.onPageFinished, which
                        // opens the page in a browser activity when EnumWebHost.isLogined is
                        // false.
                        fetchByWebView(url,20000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Downloads the page synchronously, so it must stay off the UI thread. The list starts
            // with a type 2 root row titled from the page, followed by one row per
            // div.article-item with its absolute href, title and a date made by week2DateTime.
            private List<Mr_FeedFav> fetchAiweibang(String hrefUrl) throws Exception {
                String html = MyReaderHelper.getStringFromUrl(hrefUrl);
                Document doc = Jsoup.parse(html, hrefUrl);
                Elements items = doc.select("div.article-item");
                List<Mr_FeedFav> list = new ArrayList<>(items.size());
                Mr_FeedFav rootFav = new Mr_FeedFav();
                rootFav.setTitle(doc.title());
                rootFav.setUrl(hrefUrl);
                rootFav.setType(2);
                list.add(rootFav); //添加根目录
                for (int i = 0; i < items.size(); i++) {
                    Element item = items.get(i);
                    // A missing anchor, title or date element makes first() return null and
                    // throws. The loop's catch then skips the whole source, summary row included.
                    Element href = item.select("a").first();
                    String aiweibang_href = href.attr("abs:href");
                    String aiweibang_title = item.select("div.item-title").first().text();
                    String aiweibang_date = item.select("[style=float:left]").first().text();
                    // Literal entity text left in the title after text() is turned back into a
                    // space or a double quote.
                    if (aiweibang_title.contains("&nbsp;")) {
                        aiweibang_title = aiweibang_title.replace("&nbsp;", " ");
                    }
                    if (aiweibang_title.contains("&quot;")) {
                        aiweibang_title = aiweibang_title.replace("&quot;", "\"");
                    }
                    Mr_FeedFav repo = new Mr_FeedFav();
                    repo.setTitle(aiweibang_title);
                    repo.setHref(aiweibang_href);
                    repo.setUpdateTime(DateUtils.week2DateTime("yyyy-MM-dd", aiweibang_date));
                    list.add(repo);
                }
                return list;
            }

            // Posts a load of hrefUrl to the UI thread, creating the hidden WebView on first use,
            // then blocks this background thread on webgetLock for up to timeout milliseconds. The
            // wait ends early when JavaSourceObject.getSource parses the page and calls notify.
            // The parser writes the rows, so this method returns null either way.
            private List<Mr_FeedFav> fetchByWebView(final String hrefUrl,final long timeout) throws Exception{
                try {
                    // getSource has to hold webgetLock to notify, and it can only get the lock
                    // once wait has released it. So a notify cannot slip in between posting the
                    // load and starting to wait.
                    synchronized (webgetLock) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (web_view == null) {
                                    web_view = new WebView(getActivity());
                                    // Pages reach Java through window.injectedObject, the name the
                                    // script in webViewGetSource calls.
                                    web_view.addJavascriptInterface(new JavaSourceObject(getActivity()), "injectedObject");
                                    WebSettings webSettings = web_view.getSettings();
                                    webSettings.setJavaScriptEnabled(true);
                                    // Network images are blocked and the view is GONE, since only
                                    // the HTML text is read.
                                    webSettings.setBlockNetworkImage(true);
                                    webSettings.setAllowFileAccess(true);
                                    web_view.setWebViewClient(new UIWebViewClient());
                                    web_view.setVisibility(View.GONE);
                                    web_container.addView(web_view, new FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT,
                                            FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                                }
                                web_view.loadUrl(hrefUrl);
                            }
                        });
                        // A timeout ends the wait without an exception, so a page that never
                        // parses costs the full 20 seconds and the loop moves on.
                        webgetLock.wait(timeout);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Map<String, String> resultValue) {
                if (resultValue != null && snackbar != null) {
                    snackbar.show();
                    snackbar.setText(sFormat("新鲜事获取完毕，总共%s项", resultValue.get("size")));
                }
                refreshAdapter("");
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                setSupportActionBarSubTitle("");
            }
        };
        task.execute(lstData);
        return true;
    }

    /**
     * Does nothing when the host activity is not an AppCompatActivity or has no support action
     * bar.
     */
    public void setSupportActionBarSubTitle(String feedExecuting) {
        if(getActivity() instanceof AppCompatActivity){
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar!=null) {
                actionBar.setSubtitle(feedExecuting);
            }
        }
    }

    /**
     * Retries only sources without article rows and keeps the existing rows; onPostExecute clears
     * the subtitle set here.
     */
    public boolean tryAgainPressed() throws Exception {
        setSupportActionBarSubTitle("正在获取失败新鲜事");
        return fetchNews(query, QUERY_SHOWFAILS);
    }

    /**
     * Same steps as tryAgainPressed.
     */
    public boolean tryAgainPressedService() throws Exception {
        setSupportActionBarSubTitle("正在获取失败新鲜事");
        return fetchNews(query, QUERY_SHOWFAILS);
    }

    @Override
    public boolean okPressed() throws Exception {
        // okPressed and dkPressed start or cancel FeedNewsService with module 0 and 1.
        startFeedNewsService(0);
        return true;
    }

    @Override
    public boolean dkPressed() throws Exception {
        startFeedNewsService(1);
        return true;
    }

    /**
     * After delayMillis on the WebView's thread, injects a script that sends the current location
     * and the html element's markup, wrapped in html tags, to JavaSourceObject.getSource. It is
     * skipped when the view has moved to another URL by then, so a late read for an old page does
     * not pick up the new one.
     */
    public void webViewGetSource(final WebView webView, final String url, int delayMillis) {
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(url.equals(webView.getUrl())) {
                    webView.loadUrl("javascript:window.injectedObject.getSource(window.location.href,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            }
        }, delayMillis);
    }

    /**
     * 注入到WebView中的JS接口，接收页面源码并解析
     */
    public class JavaSourceObject implements IProtectedClass {
        protected Activity mInstance;

        public JavaSourceObject(Activity mContext) {
            this.mInstance = mContext;
        }

        /**
         * Called from page script on a WebView thread rather than the UI thread, which is why the
         * parsers post UI work through runOnUiThread. The host of the reported location picks the
         * parser. An unknown host returns without notifying, so the waiting fetch runs out its
         * timeout.
         */
        @JavascriptInterface
        public void getSource(String hrefUrl,String html) {
            String hostUrl = MyReaderHelper.getHostDomain(hrefUrl);
            // A page whose list has not rendered yet is read again later, so the waiting fetch
            // is not woken for it.
            if(EnumWebHost.chuansong.hostUrl.equals(hostUrl)){
                if(!parseChuangsongmenHtml(hrefUrl,html)) return;
            }
            else if(EnumWebHost.newrank.hostUrl.equals(hostUrl)){
                if(!parseNewRankHtml(hrefUrl,html)) return;
            }
            else if(EnumWebHost.datagrand.hostUrl.equals(hostUrl)){
                if(!parseDataGrandHtml(hrefUrl,html)) return;
            }
            else if(EnumWebHost.gsdata.hostUrl.equals(hostUrl)){
                if(!parseGSDataHtml(hrefUrl,html)) return;
            }
            else if(EnumWebHost.wxb.hostUrl.equals(hostUrl)){
                if(!parseWXBHtml(hrefUrl,html)) return;
            }
            else {
                return;
            }
            // Wakes the background loop waiting in fetchByWebView so it moves to the next source.
            try {
                synchronized (webgetLock) {
                    webgetLock.notify();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Returns false and asks for the page source again 500 ms later when no div.pagedlist_item
         * is present yet. This repeats until items appear or the view leaves the URL. Otherwise
         * each item becomes a type 0 row keyed by url, hosturl, href and type, and the status line
         * is updated.
         */
        private boolean parseChuangsongmenHtml(String hrefUrl,String html) {
            Document doc = Jsoup.parse(html, hrefUrl);
            Elements items = doc.select("div.pagedlist_item");
            if(items.size()==0){
                final String fhrefUrl = hrefUrl;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webViewGetSource(web_view, fhrefUrl,500);
                    }
                });
                return false;
            }
            String hostUrl = MyReaderHelper.getHostDomain(hrefUrl);
            for (int j = 0; j < items.size(); j++) {
                Element itemDiv = items.get(j);
                Element a = itemDiv.select("a").first();
                String article_href = a.attr("abs:href");
                String article_title = itemDiv.select("a").first().attr("title");
                // A missing date span throws out of getSource, so the waiting fetch is not
                // notified and runs to its timeout.
                String article_date = itemDiv.select("span.info-detail-article-date").first().text();
                Mr_FeedFav repo = new Mr_FeedFav();
                repo.setTitle(article_title);
                repo.setUrl(hrefUrl);
                repo.setHref(article_href);
                repo.setHostUrl(hostUrl);
                repo.setType(0);
                repo.setUpdateTime(formatDate(article_date));
                HashMap<String, String> pageWhere = new HashMap<>();
                pageWhere.put("url", hrefUrl);
                pageWhere.put("hosturl", hostUrl);
                pageWhere.put("href", repo.getHref());
                pageWhere.put("type", getStr(repo.getType()));
                getDatabase().dbReplace(repo, pageWhere);
            }
            String hrefTitle = doc.title();
            {
                //从页面中提取【】内的标题
                Pattern p = Pattern.compile("【.*?】", Pattern.CASE_INSENSITIVE);
                Matcher matcher = p.matcher(html);
                if (matcher.find()) {
                    hrefTitle = matcher.group().replaceAll("[【】]","");
                }
            }
            if(StringUtils.isEmpty(hrefTitle)) {
                hrefTitle = hrefUrl;
            }
            // Uses taskTotal and taskIndex from the background loop. The loop is blocked in
            // fetchByWebView on this source, so the numbers match the page being parsed.
            final String msg=sFormat("%s/%s，获取到%s(传送门)的新鲜事，%s项",
                    taskTotal, taskIndex+1,
                    hrefTitle, items.size());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(snackbar!=null){ snackbar.show(); snackbar.setText(msg); }
                    refreshAdapter("");
                }
            });
            return true;
        }

        /**
         * Same flow as parseChuangsongmenHtml, with li items under ul.info-detail-article-list and
         * the display name taken from the head name span.
         */
        private boolean parseNewRankHtml(String hrefUrl,String html) {
            Document doc = Jsoup.parse(html, hrefUrl);
            Elements items = doc.select("ul.info-detail-article-list > li");
            if(items.size()==0){
                final String fhrefUrl = hrefUrl;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webViewGetSource(web_view, fhrefUrl,500);
                    }
                });
                return false;
            }
            // A missing name span throws here, before any rows are written.
            String weixinName = doc.select("div.info-detail-head-weixin-name > span").first().text();
            String hostUrl = MyReaderHelper.getHostDomain(hrefUrl);
            for (int j = 0; j < items.size(); j++) {
                Element itemLi = items.get(j);
                Element a = itemLi.select("a").first();
                String article_href = a.attr("abs:href");
                String article_title = itemLi.select("a").first().attr("title");
                String article_date = itemLi.select("span.info-detail-article-date").first().text();
                Mr_FeedFav repo = new Mr_FeedFav();
                repo.setTitle(article_title);
                repo.setUrl(hrefUrl);
                repo.setHref(article_href);
                repo.setHostUrl(hostUrl);
                repo.setType(0);
                repo.setUpdateTime(formatDate(article_date));
                HashMap<String, String> pageWhere = new HashMap<>();
                pageWhere.put("url", hrefUrl);
                pageWhere.put("hosturl", hostUrl);
                pageWhere.put("href", repo.getHref());
                pageWhere.put("type", getStr(repo.getType()));
                getDatabase().dbReplace(repo, pageWhere);
            }
            if(StringUtils.isEmpty(weixinName)) {
                weixinName = hrefUrl;
            }
            final String msg=sFormat("%s/%s，获取到%s(新榜)的新鲜事，%s项",taskTotal,taskIndex+1,
                    weixinName, items.size());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(snackbar!=null) {
                        snackbar.show();
                        snackbar.setText(msg);
                    }
                    refreshAdapter("");
                }
            });
            return true;
        }

        /**
         * Reads li elements under div.article and skips those without an anchor; otherwise it
         * follows the same row and status flow as the other parsers.
         */
        private boolean parseDataGrandHtml(String hrefUrl,String html) {
            Document doc = Jsoup.parse(html, hrefUrl);
            Elements items = doc.select("div.article").select("li");
            if(items.size()==0){
                final String fhrefUrl = hrefUrl;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webViewGetSource(web_view, fhrefUrl,500);
                    }
                });
                return false;
            }
            String hrefTitle = doc.title();
            {
                // The title is cut at the first occurrence of this fixed marker text, so 'Foo' +
                // marker + 'bar' becomes 'Foo'.
                String split = "微信公众号";
                if(hrefTitle.contains(split)){
                    int index = hrefTitle.indexOf(split);
                    hrefTitle = hrefTitle.substring(0, index);
                }
            }
            String hostUrl = MyReaderHelper.getHostDomain(hrefUrl);
            for (int j = 0; j < items.size(); j++) {
                Element itemLi = items.get(j);
                Element a = itemLi.select("a").first();
                if(a!=null) {
                    String article_href = a.attr("abs:href");
                    String article_title = a.text();
                    Elements spans = itemLi.select("span");
                    // The date is the third span when there are more than two; otherwise the li's
                    // sixth child node, cast to Element, is used. A text node in that position
                    // throws a ClassCastException.
                    String article_date = spans.size() > 2 ? spans.get(2).text(): ((Element)itemLi.childNode(5)).text();
                    Mr_FeedFav repo = new Mr_FeedFav();
                    repo.setTitle(article_title);
                    repo.setUrl(hrefUrl);
                    repo.setHref(article_href);
                    repo.setHostUrl(hostUrl);
                    repo.setType(0);
                    repo.setUpdateTime(formatDate(article_date));
                    HashMap<String, String> pageWhere = new HashMap<>();
                    pageWhere.put("url", hrefUrl);
                    pageWhere.put("hosturl", hostUrl);
                    pageWhere.put("href", repo.getHref());
                    pageWhere.put("type", getStr(repo.getType()));
                    getDatabase().dbReplace(repo, pageWhere);
                }
            }
            if(StringUtils.isEmpty(hrefTitle)) {
                hrefTitle = hrefUrl;
            }
            final String msg=sFormat("%s/%s，获取到%s(达观)的新鲜事，%s项",
                    taskTotal, taskIndex+1,
                    hrefTitle,  items.size());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(snackbar!=null) {
                        snackbar.show();
                        snackbar.setText(msg);
                    }
                    refreshAdapter("");
                }
            });
            return true;
        }

        /**
         * Reads li.clearfix items and skips those lacking a div.wxAti-cont, or an anchor inside
         * it. The date comes from span.fr, and the title is cut at its fixed suffix.
         */
        private boolean parseGSDataHtml(String hrefUrl, String html) {
            Document doc = Jsoup.parse(html, hrefUrl);
            Elements items = doc.select("li.clearfix");
            if(items.size()==0){
                final String fhrefUrl = hrefUrl;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webViewGetSource(web_view, fhrefUrl,500);
                    }
                });
                return false;
            }
            String hrefTitle = doc.title();
            {
                String split = "账号详情 - 清博指数";
                if(hrefTitle.contains(split)){
                    int index = hrefTitle.indexOf(split);
                    hrefTitle = hrefTitle.substring(0, index);
                }
            }
            String hostUrl = MyReaderHelper.getHostDomain(hrefUrl);
            for (int j = 0; j < items.size(); j++) {
                Element itemLi = items.get(j);
                Elements wxaDivs = itemLi.select("div.wxAti-cont");
                if(wxaDivs==null || wxaDivs.size() ==0) continue;
                Element wxaDiv = wxaDivs.get(0);
                String article_date = wxaDiv.select("span.fr").text();
                Elements as  = wxaDiv.select("a");
                if(as==null||as.size()==0) continue;
                String article_title =as.get(0).text();
                String article_href =as.get(0).attr("abs:href");
                Mr_FeedFav repo = new Mr_FeedFav();
                repo.setTitle(article_title);
                repo.setUrl(hrefUrl);
                repo.setHref(article_href);
                repo.setHostUrl(hostUrl);
                repo.setType(0);
                repo.setUpdateTime(formatDate(article_date));
                HashMap<String, String> pageWhere = new HashMap<>();
                pageWhere.put("url", hrefUrl);
                pageWhere.put("hosturl", hostUrl);
                pageWhere.put("href", repo.getHref());
                pageWhere.put("type", String.valueOf(repo.getType()));
                getDatabase().dbReplace(repo, pageWhere);
            }
            if(StringUtils.isEmpty(hrefTitle)) {
                hrefTitle = hrefUrl;
            }
            // The reported count is the number of li items found, skipped ones included.
            final String msg=sFormat("%s/%s，获取到%s(清博)的新鲜事，%s项",
                    taskTotal, taskIndex+1,
                    hrefTitle,  items.size());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(snackbar!=null) {
                        snackbar.show();
                        snackbar.setText(msg);
                    }
                    refreshAdapter("");
                }
            });
            return true;
        }

        /**
         * Uses the same selectors, title suffix and status label as parseGSDataHtml; only the host
         * routed here differs.
         */
        private boolean parseWXBHtml(String hrefUrl, String html) {
            Document doc = Jsoup.parse(html, hrefUrl);
            Elements items = doc.select("li.clearfix");
            if(items.size()==0){
                final String fhrefUrl = hrefUrl;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webViewGetSource(web_view, fhrefUrl,500);
                    }
                });
                return false;
            }
            String hrefTitle = doc.title();
            {
                String split = "账号详情 - 清博指数";
                if(hrefTitle.contains(split)){
                    int index = hrefTitle.indexOf(split);
                    hrefTitle = hrefTitle.substring(0, index);
                }
            }
            String hostUrl = MyReaderHelper.getHostDomain(hrefUrl);
            for (int j = 0; j < items.size(); j++) {
                Element itemLi = items.get(j);
                Elements wxaDivs = itemLi.select("div.wxAti-cont");
                if(wxaDivs==null || wxaDivs.size() ==0) continue;
                Element wxaDiv = wxaDivs.get(0);
                String article_date = wxaDiv.select("span.fr").text();
                Elements as  = wxaDiv.select("a");
                if(as==null||as.size()==0) continue;
                String article_title =as.get(0).text();
                String article_href =as.get(0).attr("abs:href");
                Mr_FeedFav repo = new Mr_FeedFav();
                repo.setTitle(article_title);
                repo.setUrl(hrefUrl);
                repo.setHref(article_href);
                repo.setHostUrl(hostUrl);
                repo.setType(0);
                repo.setUpdateTime(formatDate(article_date));
                HashMap<String, String> pageWhere = new HashMap<>();
                pageWhere.put("url", hrefUrl);
                pageWhere.put("hosturl", hostUrl);
                pageWhere.put("href", repo.getHref());
                pageWhere.put("type", String.valueOf(repo.getType()));
                getDatabase().dbReplace(repo, pageWhere);
            }
            if(StringUtils.isEmpty(hrefTitle)) {
                hrefTitle = hrefUrl;
            }
            final String msg=sFormat("%s/%s，获取到%s(清博)的新鲜事，%s项",
                    taskTotal, taskIndex+1,
                    hrefTitle,  items.size());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(snackbar!=null) {
                        snackbar.show();
                        snackbar.setText(msg);
                    }
                    refreshAdapter("");
                }
            });
            return true;
        }

        /**
         * Normalises a date string to yyyy-MM-dd HH:mm:ss through DateUtils. If parsing throws,
         * the original text is stored unchanged.
         */
        public String formatDate(String sdate) {
            try {
                return DateUtils.formatDateStr("yyyy-MM-dd HH:mm:ss", sdate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sdate;
        }
    }

    /**
     * Shares the article rows dated today or yesterday, as collected by fetchFeedFavsInfo, through
     * MyReaderHelper.
     */
    private void shareFeedNews() {
        MyReaderHelper.shareToGithubNew(getContext(),getActivity(),fetchFeedFavsInfo());
    }

    /**
     * Shows a String carried in msg.obj on the current snackbar. Other payloads, or a missing
     * snackbar, are ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        if (snackbar != null && msg != null && msg.obj instanceof String) {
            snackbar.setText(String.valueOf(msg.obj));
            snackbar.show();
        }
    }

    /**
     * 获取今天和昨天的全部新鲜事
     */
    private List<Map<String, String>> fetchFeedFavsInfo() {
        //找出最近新鲜事
        String sql = String.format("(%s like '%s%%' or %s like '%s%%')", "updatetime",
                DateUtils.getDate("yyyy-MM-dd",0),
                "updatetime",
                DateUtils.getDate("yyyy-MM-dd",-1)
        );
        // Source rows are queried with the same comma-separated title filter as refreshAdapter,
        // ordered by hosturl DESC.
        StringBuffer favSql = new StringBuffer(mFormat("{0} = ?", "type"));
        String[] favParams = {getStr(2)};
        if (query != null && query.trim().length() > 0) {
            for (String title : CsvUtil.csvToStringArray(query)) {
                favSql.append(mFormat(" and {0} like ?", "title"));
                favParams = JavaUtils.append(favParams, mFormat("%{0}%", title));
            }
        }
        List<Map<String, String>> faillist = getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, favSql, favParams,
                mFormat("{0} {1}", "hosturl", "DESC"));
        // Replaces the snackbar field with a new one. A running fetch loop keeps going and now
        // writes its progress into this snackbar; Close only dismisses it.
        snackbar = Snackbar.make(recyclerView, String.format("从数据库中加载新鲜事...", faillist.size()), Snackbar.LENGTH_INDEFINITE).setAction("关闭", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (snackbar != null) snackbar.dismiss();
            }
        });
        snackbar.show();

        // Articles are type 0 rows whose updatetime starts with the yyyy-MM-dd date for day
        // offsets 0 or -1. The date text is placed in the SQL directly, so there are no bound
        // parameters.
        StringBuffer sql2 = new StringBuffer(mFormat("{0} = {1}", "type", 0));
        String[] params2 = new String[0];
        sql2.append(mFormat(" and {0} ", sql));
        String orderby = mFormat("{0},{1} DESC", "hosturl", "updatetime");
        List<Map<String, String>> pagelist = getDatabase().dbQuery(Mr_FeedFav.TABLE_NAME, sql2, params2, orderby);
        snackbar.setText(String.format("发现%s条新鲜事", pagelist.size()));
        return pagelist;
    }

    /**
     * Returns false for the multi-choice item, handles clear-all in the background, and passes
     * other items to the superclass.
     */
    @Override
    public boolean onOptionsItemClick(int itemId) {
        if (itemId == R.id.action_mulitchoice) {
            return false;
        } else if (itemId == R.id.action_clear_all) {
            AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

                @Override
                protected String doInBackground(String... words) {
                    // 清除上次获取日期
                    PreferencesUtils.putString(getContext(), "FeedNewest_Key", "");
                    //清除新鲜事
                    StringBuffer sql2 = new StringBuffer(mFormat("{0} = ? or {0} = ?", "type"));
                    // Clearing FeedNewest_Key means startFeedNews will not ask for confirmation
                    // next time. Deleting type 0 and 1 rows leaves the type 2 sources in place.
                    String[] params2 = {getStr(0), getStr(1)};
                    getDatabase().dbDelete(Mr_FeedFav.TABLE_NAME, sql2.toString(), params2);
                    return "";
                }

                @Override
                protected void onPostExecute(String value) {
                    ToastUtils.show(getContext(), "已经清除所有新鲜事！");
                }
            };
            task.execute("");
            return true;
        }
        return super.onOptionsItemClick(itemId);
    }

    /**
     * Client of the hidden WebView: it filters navigation and requests, checks login after each
     * page, and schedules the source read.
     */
    class UIWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView on its current page. This happens when the
            // shouldOverrideUrlLoading preference is set or the URL is on the BlackUrls list.
            boolean blockNavigation = PreferencesUtils.getBoolean(view.getContext(), "shouldOverrideUrlLoading", false);
            if(blockNavigation) return true;
            // 设置web的黑名单
            if (BlackUrls.shouldInterceptRequest(url)) {
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A page on a host that is not logged in is opened in the browser activity for the
            // user and is not read. Clearing the snackbar field stops the fetch loop at its next
            // check.
            boolean isSign = EnumWebHost.isLogined(url);
            if(!isSign){
                MyReaderHelper.openBrowserActivity(getContext(),url);
                snackbar=null;
                return;
            }
            // Waits 3600 ms before reading the HTML; parsers that find no items then retry every
            // 500 ms.
            final int delay = 3600;
            webViewGetSource(view,url, delay);
        }

        @Override
        public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError sslError) {

            AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
            builder.setMessage("访问网址证书错误，是否继续？");
            builder.setPositiveButton("继续访问", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }

            });
            builder.setNegativeButton("取消访问", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
            if (url != null && BlackUrls.shouldInterceptRequest(url)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(ViewOfflineActivity.class.getSimpleName(), "请求被拒绝：" + url);
                    }
                });
                return new WebResourceResponse(null, null, null);
            } else if (url != null && url.matches(".*\\.(jpg|png|jpeg|gif|bmp|ico).*")
                    || url.matches(".*=(jpg|png|jpeg|gif|bmp|ico).*")) {
                return new WebResourceResponse(null, null, null);
            }
            return null;
        }
    }
}
