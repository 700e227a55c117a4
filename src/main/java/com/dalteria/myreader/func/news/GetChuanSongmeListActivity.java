/*
 * Scrapes a paged list loaded in the inherited WebView. After each page load it requests the
 * source after a random 5 to 10 s delay. parseSource stores every entry and appends it to the
 * list. While a page has entries, it loads the next one by raising the start offset by 25,
 * stopping after offset 150.
 */
package com.dalteria.myreader.func.news;

import android.app.Activity;
import android.webkit.WebView;

import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_FeedNews;
import com.dalteria.myreader.utils.AndroidUtils;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetChuanSongmeListActivity extends GetWeiXinNewsListActivity {
    /**
     * Paging offset, 0 until the first page parses, then raised by 25 for each page loaded.
     */
    protected int start;

    @Override
    public String getDisplayName() {
        return EnumWebHost.chuansong.name;
    }

    @Override
    public void parseSource(final String baseUrl, final String html) {
        Document document = Jsoup.parse(html, baseUrl); //解析HTML字符串返回一个Document实现
        final Elements links = document.select("div.pagedlist_item");
        for (int i = 0; i < links.size(); i++) {
            Element elem = links.get(i);

            // Title and link come from a.question_link, the author from a.user and the time from
            // span.timestamp.
            Elements elems = elem.select("a.question_link");
            Elements elems2 = elem.select("a.user");
            String title = elems.text();
            String url = elems.first().attr("abs:href");
            String time = elem.select("span.timestamp").first().text();
            String authorUrl = elems2.first().attr("abs:href");
            Mr_FeedNews item = new Mr_FeedNews();
            item.setTitle(title);
            item.setUrl(url);
            item.setAuthor(elems2.text().trim());
            item.setAuthorUrl(authorUrl);
            item.setUpdateTime(formatDate(time));
            item.setHostUrl(mUrl);
            item.setCreateStamp(System.currentTimeMillis());
            // The database row is keyed by url in the map passed to dbReplace, while the adapter
            // gets every entry appended with no url check.
            Map<String, String> map = new HashMap<String, String>();
            map.put("url", url);
            getDatabase().dbReplace(item, map);
            // This runs on the WebView bridge thread; the adapter is changed on the UI thread.
            runOnUiThread(() -> ((IViewAdapter) recyclerView.getAdapter()).addItem(-1, item.getAttributeMap()));
        }
        if (links.size() == 0) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // start is compared before adding 25, so loads go to start=25, 50 and so on up to
                // 150, and the next parse dismisses the snackbar.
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
    public void afterPageFinished(WebView webView, String url) {
        // Source is requested between 5 s and just under 10 s after the page finishes loading.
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
