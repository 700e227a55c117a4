/*
 * Lists Sogou WeChat headline articles stored in the feed news table under HOST_URL, and refills
 * them by loading that page in the fragment's web view. refreshAdapter queries the stored rows,
 * and when the unfiltered list is empty it calls fetchNews. fetchNews deletes the stored rows,
 * shows an indefinite snackbar and starts the web view load in a background task. Each page source
 * that reaches parseHtmlSource is parsed and saved keyed by url, then appended on the UI thread;
 * the web view keeps paging. The snackbar field works as the shared in-progress flag, and nulling
 * it ends the paging loop.
 */
package com.dalteria.myreader.func.news;

import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.view.ActionMode;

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
import java.util.Set;

/**
 * 搜狗微信公众号文章头条
 * http://weixin.sogou.com/
 */
public class SogouTopFragment extends MrRecyclerWebViewFragment {

    /**
     * The same value is stored in the hosturl column, passed to the parser and loaded as the start
     * page.
     */
    public static final String HOST_URL = "http://weixin.sogou.com/";

    /**
     * This field is non-null while a fetch or a clear is running. The Cancel action sets it to
     * null, which parseHtmlSource reads as the signal to stop paging.
     */
    private Snackbar snackbar;

    @Override
    public void refreshAdapter(String query) {
        // The query is kept in the field so that okPressed refetches with the current search text.
        this.query = query;
        // This builds "(hosturl = ?)" with HOST_URL, and a non-blank query adds "and title like
        // ?". For example, query "AI" gives the args [HOST_URL, "%AI%"]. Rows are ordered newest
        // updatetime first.
        StringBuffer where = new StringBuffer(mFormat("({0} = ?)", "hosturl"));
        String[] whereArgs = new String[]{HOST_URL};

        if (query != null && query.trim().length() > 0) {
            where.append(mFormat(" and {0} like ?", "title"));
            whereArgs = JavaUtils.append(whereArgs, mFormat("%{0}%", query));
        }
        String orderBy = mFormat("{0} {1}", "updatetime", "DESC");
        List<Map<String, String>> mDataMaps = getDatabase().dbQuery(Mr_FeedNews.TABLE_NAME, where, whereArgs, orderBy);
        setupTimelineRecyclerViewAdapter(mDataMaps, query);

        // An empty unfiltered result starts a fetch only while no snackbar exists. fetchNews sets the
        // snackbar before it calls back into this method, which stops it from fetching again in a
        // loop.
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
        // A second call while the snackbar shows works as a toggle: it dismisses the snackbar,
        // clears the field and returns false without fetching.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
            return false;
        }
        snackbar = Snackbar.make(recyclerView, "开始获取新鲜事...", Snackbar.LENGTH_INDEFINITE);

        // Cancel nulls the field, so the next UI update in parseHtmlSource takes the stop branch
        // instead of scrolling for more.
        snackbar.setAction("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                snackbar = null;
            }
        });
        snackbar.show();

        // 清空内容
        StringBuffer where = new StringBuffer(mFormat("{0} = ?", "hosturl"));
        String whereArgs[] = new String[]{HOST_URL};
        // The old rows are deleted before refreshAdapter(""), and the snackbar is already set, so
        // the now-empty list does not trigger a second fetch.
        getDatabase().dbDelete(Mr_FeedNews.TABLE_NAME, where.toString(), whereArgs);
        refreshAdapter("");
        refreshActionBarTitle();

        // 开始获取
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    fetchByWebView(params[0], 20000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

            }
        }.execute(new String[]{HOST_URL});
        return true;
    }

    @Override
    public void parseHtmlSource(final String html, final String url) {
        final IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
        final List<Mr_FeedNews> feedNewsList = FeedNewsHelper.parseSource(HOST_URL, html, url);

        // A null or empty parse returns here, before any saving or UI work, so no paging step is
        // scheduled.
        if (feedNewsList == null || feedNewsList.size() == 0) {
            return;
        }
        for (Mr_FeedNews daoObject : feedNewsList) {
            // dbReplace is keyed on url, so an article seen again on a later page updates its row
            // instead of adding a duplicate.
            HashMap<String, String> whereArgs = new HashMap<String, String>();
            whereArgs.put("url", daoObject.getUrl());
            getDatabase().dbReplace(daoObject, whereArgs);
        }

        // ui update
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int added = 0;
                for (Mr_FeedNews daoObject : feedNewsList) {
                    // Only urls not already listed are appended at the end (position -1) and
                    // counted. added stays 0 when a page brings nothing new, and that stops the
                    // paging below.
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
                // fewer than 150 items are listed. It scrolls, clicks "wap_more" at 1 s, scrolls again at 2 s, and at 3 s
                // re-reads the source, which calls this method again.
                if (snackbar != null && added > 0 && viewAdapter.getItemCount() < 150) {
                    AndroidUtils.webview_scrollToBottom(web_view);
                    web_view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AndroidUtils.webview_click(web_view, "wap_more");
                        }
                    }, 1000);
                    web_view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AndroidUtils.webview_scrollToBottom(web_view);
                        }
                    }, 2000);
                    web_view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AndroidUtils.webview_source(web_view, "injectedObject");
                        }
                    }, 3000);
                } else {
                    // The dismissed snackbar stays in the field. fetchNews then sees it as not
                    // shown and starts a new fetch, while refreshAdapter's empty check no longer
                    // auto-fetches.
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemClick(int id) {
        // The positive button sets the snackbar before refreshAdapter(""), so the emptied list
        // does not start a fetch. It then nulls the field so a later empty refresh can fetch
        // again.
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
        // In action mode with a selection, only the selected rows are shared and the mode is
        // finished after they are collected. Otherwise every row in the adapter is shared.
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

    @Override
    public boolean onPageSelected() {
        return false;
    }

    @Override
    public Set<Integer> getPositionSet() {
        return null;
    }

    @Override
    public ActionMode getActionMode() {
        return null;
    }

}
