/*
 * Scrapes a news list page loaded in the inherited WebView into the inherited list and database.
 * After each page load the source is requested through injectedObject after a random delay.
 * parseSource reads each list entry, stores it and adds unseen ones to the adapter, then keeps
 * scrolling while the entry count grows. parseSourceNew instead hands the source to
 * GetBaijiahaoListHelper and pages through mUrl with a start offset.
 */
package com.dalteria.myreader.func.news;

import android.app.Activity;
import android.webkit.WebView;

import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.news.GetBaijiahaoListHelper;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_FeedNews;
import com.dalteria.myreader.utils.AndroidUtils;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetBaijiahaoListActivity extends GetWeiXinNewsListActivity {
    protected int start;
    /**
     * Entry count from the previous parse of the current page; parseSource compares against it to
     * tell whether a scroll loaded more.
     */
    private int lastListSize;

    @Override
    public String getDisplayName() {
        return EnumWebHost.chuansong.name;
    }

    public void parseSourceNew(final String baseUrl, final String html) {
        GetBaijiahaoListHelper getBaijiahaoListHelper = new GetBaijiahaoListHelper();
        // An empty result from the helper ends paging; otherwise the next page is requested on the
        // UI thread.
        if (getBaijiahaoListHelper.parseSource((IViewAdapter) recyclerView.getAdapter(),
                getDatabase(), mUrl, baseUrl, html).size() == 0) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // start is checked before it grows by 25, so offsets 25 through 150 load in turn,
                // and the call after the 150 page dismisses the snackbar.
                if (start < 150) {
                    webView.loadUrl(mUrl + "?start=" + (start += 25));
                } else {
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                }
            }
        });

    }

    @Override
    public void parseSource(final String baseUrl, final String html) {
        Document document = Jsoup.parse(html, baseUrl); //解析HTML字符串返回一个Document实现
        // Items are stored, and added unless their url is already listed, before the empty check.
        // Scrolling continues while the page holds fewer than 150 entries and the last scroll added
        // entries, rereading the source 2 s after each scroll.
        final Elements pagedlistItem = document.select("ul.c-news-text > li");
        IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
        for (int i = 0; i < pagedlistItem.size(); i++) {
            Element elem = pagedlistItem.get(i);

            Elements elems = elem.select("a");
            // Entries without a link are skipped. Title and time come from fixed child elements
            // and are empty strings when those are absent.
            if (elems.isEmpty()) {
                continue;
            }
            String title = elem.select("div.text > h2").text();
            String url = elems.first().attr("abs:href");
            String time = elem.select("div.time").text();
            Mr_FeedNews item = new Mr_FeedNews();
            item.setTitle(title);
            item.setUrl(url);
            item.setAuthor("");
            item.setAuthorUrl("");
            item.setUpdateTime(formatDate(time));
            // Rows here are tagged with mUrl as their host value.
            item.setHostUrl(mUrl);
            item.setCreateStamp(System.currentTimeMillis());
            Map<String, String> map = new HashMap<String, String>();
            map.put("url", url);
            getDatabase().dbReplace(item, map);
            // This runs on the WebView bridge thread; the adapter is changed on the UI thread.
            runOnUiThread(() -> {
            if (!viewAdapter.hasItem("url", url)) {
                viewAdapter.addItem(-1, item.getAttributeMap());
            }
            });
        }
        if (pagedlistItem.size() == 0) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: 20 entries, then 45 after a scroll, keep scrolling. A parse that finds
                // 45 again, or one that finds 150 or more, dismisses the snackbar instead.
                if (pagedlistItem.size() < 150 && pagedlistItem.size() > lastListSize) {
                    lastListSize = pagedlistItem.size();
                    AndroidUtils.webview_scrollToBottom(webView);
                    // delay exec
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AndroidUtils.webview_source(webView, "injectedObject");
                        }
                    }, 2000);
                } else {
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public void afterPageFinished(WebView webView, String url) {
        // Reset so the first parse of a newly loaded page continues whenever it finds between 1
        // and 149 entries.
        lastListSize = 0;
        // The first source read waits 5000 ms plus a random part under 5000 ms, so between 5 s and
        // just under 10 s after the page finishes.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.webview_source(webView, "injectedObject");
            }
        }, (long) (5000 + Math.random() * 5000));
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

}
