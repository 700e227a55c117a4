/*
 * Lists Zhihu column articles stored in the feed news table under the bare host name, and refills
 * them by loading mUrl in the fragment's web view. It follows the same query, fetch, parse and
 * page cycle as the Sogou fragment, with the snackbar field as the in-progress flag. It differs in
 * three ways: the snackbar has no cancel action, paging asks the page for more through
 * webview_zhualan_more, and paging stops at 50 listed items.
 */
package com.dalteria.myreader.func.news;

import android.os.AsyncTask;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerWebViewFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.Mr_FeedNews;
import com.dalteria.myreader.utils.AndroidUtils;
import com.dalteria.myreader.utils.JavaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 专栏文章
 */
public class ZhuanlanTopFragment extends MrRecyclerWebViewFragment {

    /**
     * The bare host, without a scheme, is what gets written to hosturl and passed to the parser.
     * It is not the address that gets loaded.
     */
    public static final String HOST_URL = "zhuanlan.zhihu.com";
    /**
     * The full https address is the page fetchByWebView loads.
     */
    protected static final String mUrl = "https://zhuanlan.zhihu.com/";

    /**
     * This field is non-null while a fetch or a clear runs, and a null value stops paging in
     * parseHtmlSource.
     */
    protected Snackbar snackbar;
    protected int start;

    @Override
    public void refreshAdapter(String query) {
        // The filter is hosturl equal to the bare host plus an optional title LIKE "%query%",
        // ordered newest updatetime first.
        StringBuffer where = new StringBuffer(mFormat("({0} = ?)", "hosturl"));
        String[] whereArgs = new String[]{HOST_URL};

        if (query != null && query.trim().length() > 0) {
            where.append(mFormat(" and {0} like ?", "title"));
            whereArgs = JavaUtils.append(whereArgs, mFormat("%{0}%", query));
        }
        String orderBy = mFormat("{0} {1}", "updatetime", "DESC");
        List<Map<String, String>> mDataMaps = getDatabase().dbQuery(Mr_FeedNews.TABLE_NAME, where, whereArgs, orderBy);
        setupTimelineRecyclerViewAdapter(mDataMaps, query);

        // An empty result fetches only for a blank query and when no snackbar exists. fetchNews
        // sets one before it calls refreshAdapter(""), which keeps the two from recursing.
        if ((mDataMaps == null || mDataMaps.size() == 0) && snackbar == null
                && (query == null || query.trim().length() == 0)) {
            try {
                okPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean okPressed() throws Exception {
        return fetchNews(query, "");
    }

    public boolean fetchNews(String query, String catalog) {
        // A second call while the snackbar shows dismisses it and returns false. With no action
        // button, this is the only way in this code to stop a running fetch early.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
            return false;
        }
        snackbar = Snackbar.make(recyclerView, "开始获取新鲜事...", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();

        // 清空内容
        StringBuffer where = new StringBuffer(mFormat("{0} = ?", "hosturl"));
        String whereArgs[] = new String[]{HOST_URL};
        // Stored rows are deleted while the snackbar is set, so refreshAdapter("") shows an empty
        // list without starting another fetch.
        getDatabase().dbDelete(Mr_FeedNews.TABLE_NAME, where.toString(), whereArgs);

        refreshAdapter("");

        refreshActionBarTitle();

        // 开始获取
        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {
                try {
                    fetchByWebView(params[0], 20 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(new String[]{mUrl});
        return true;
    }

    // 解析web source
    @Override
    public void parseHtmlSource(final String html, final String url) {
        final IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
        // The parser receives the bare host, which matches the hosturl value used in the queries.
        final List<Mr_FeedNews> feedNewsList = FeedNewsHelper.parseSource(HOST_URL, html, url);

        // A null or empty parse returns here, before saving or UI work, so no more paging is
        // requested.
        if (feedNewsList == null || feedNewsList.size() == 0) {
            return;
        }
        for (Mr_FeedNews daoObject : feedNewsList) {
            HashMap<String, String> whereArgs = new HashMap<String, String>();
            whereArgs.put("url", daoObject.getUrl());
            // Rows are replaced by url, so an article that comes back again does not create a
            // duplicate row.
            getDatabase().dbReplace(daoObject, whereArgs);
        }

        // ui update
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int added = 0;
                for (Mr_FeedNews daoObject : feedNewsList) {
                    // Only unseen urls are appended at the end and counted, and a zero count ends
                    // paging.
                    if (!viewAdapter.hasItem("url", daoObject.getUrl())) {
                        viewAdapter.addItem(-1, daoObject.getAttributeMap());
                        added++;
                    }
                }
                if (snackbar != null) {
                    snackbar.setText(String.format("获取到新鲜事[%s项]...", viewAdapter.getItemCount()));
                }

                refreshActionBarTitle();

                // Paging continues while the fetch is not cancelled, the last read added items and
                // fewer than 50 items are listed. It asks for more, then after 2 s re-reads the
                // source, which calls this method again.
                if (snackbar != null && added > 0 && viewAdapter.getItemCount() < 50) {
                    AndroidUtils.webview_zhualan_more(web_view);
                    web_view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AndroidUtils.webview_source(web_view, "injectedObject");
                        }
                    }, 2000);

                } else {
                    // The dismissed snackbar stays in the field, so fetchNews can start again, but
                    // an empty refreshAdapter no longer auto-fetches.
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemClick(int id) {
        // The snackbar is set before refreshAdapter(""), so the cleared list does not fetch.
        // Nulling it afterwards lets a later empty refresh fetch again.
        if (id == R.id.action_clear) {
            // 是否清空所有?
            new AlertSheetDialog(getContext()).builder().setTitle("是否清空所有内容?")
                    .setMsg("是否清空所有内容?")
                    .setPositiveButton("清空", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar = Snackbar.make(recyclerView, "正在删除新鲜事...", Snackbar.LENGTH_INDEFINITE);
                            snackbar.show();

                            StringBuffer where = new StringBuffer(mFormat("{0} = ?", "hosturl"));
                            String[] whereArgs = new String[]{HOST_URL};
                            getDatabase().dbDelete(Mr_FeedNews.TABLE_NAME, where.toString(), whereArgs);

                            refreshAdapter("");
                            snackbar.dismiss();
                            snackbar = null;
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();
        }
        // During action mode only the selected positions are shared and the mode is finished;
        // otherwise every listed row is shared.
        if (id == R.id.action_share_news) {
            List<Map<String,String>> list = new ArrayList<>();
            if (actionMode != null && positionSet.size() > 0) {
                IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
                for (Integer position : positionSet) {
                    list.add(viewAdapter.getData(position));
                }
                actionMode.finish();
            } else {
                IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
                list.addAll(viewAdapter.getDataMaps());
            }
            MyReaderHelper.shareToGithub(getContext(), getActivity(), list);
        }
        return super.onOptionsItemClick(id);
    }
}
