/*
 * Scrapes an article list page loaded in the WebView and pages through it by itself. Each time the
 * page source comes back through the JavaScript bridge, parseSource turns every div.list-txt entry
 * into a feed row, stores it keyed by URL and adds it to the list unless it is already shown.
 * While a read finds more entries than the previous read and fewer than 150, it scrolls, clicks
 * the more button and asks for the source again, which re-enters parseSource. afterPageFinished
 * starts this cycle for each loaded page and resets the count the reads are compared against.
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

public class GetSougouWeixinListActivity extends GetWeiXinNewsListActivity{

    protected int start = 1;

    /**
     * Entry count of the previous read. parseSource writes it on the bridge thread and
     * afterPageFinished resets it on the UI thread, so it is volatile to keep both threads seeing
     * the latest value.
     */
    private volatile int lastReadCount = 0;

    public GetSougouWeixinListActivity(){
    }

    public String getDisplayName(){
        return EnumWebHost.wxsogou.name;
    }

    @Override
    public void parseSource(String baseUri, String html) {
        Document doc = Jsoup.parse(html, baseUri);

        Elements pagedlistItem = doc.select("div.list-txt");

        // The adapter is taken once per read, before the loop, and every posted add in this read
        // goes to that same instance.
        final IViewAdapter adapter = ((IViewAdapter) recyclerView.getAdapter());

        // A div.list-txt without an a[href], a span[data-sourcename] or a
        // span[data-lastmodified] is skipped.
        for (int i = 0; i < pagedlistItem.size(); i++) {
            Element linksItem = pagedlistItem.get(i);
            Elements links = linksItem.select("a[href]");
            if (links.isEmpty() || linksItem.select("span[data-sourcename]").isEmpty()
                    || linksItem.select("span[data-lastmodified]").isEmpty()) {
                continue;
            }
            String title = links.first().text();
            String url = links.first().attr("abs:href");
            String author = linksItem.select("span[data-sourcename]").first().text();
            String updatetime = linksItem.select("span[data-lastmodified]").first().text();

            Mr_FeedNews news = new Mr_FeedNews();
            // The stored title joins title and author, so "Foo" by "Bar" becomes "Foo - Bar"; the
            // author is also kept in its own field.
            news.setTitle(title + " - " + author);
            news.setUrl(url);
            news.setAuthor(author);
            news.setAuthorUrl("");
            news.setUpdateTime(formatDate(updatetime));
            // Tagging the row with the list URL lets refreshAdapter and the delete action in the
            // base class find it by hosturl.
            news.setHostUrl(mUrl);
            news.setCreateStamp(System.currentTimeMillis());

            // Replacing by url means an article seen again on a later read updates its row instead
            // of adding a second one.
            Map<String, String> whereClause = new HashMap<>();
            whereClause.put("url", url);
            getDatabase().dbReplace(news, whereClause);

            // This runs on the WebView bridge thread; the adapter is changed on the UI thread.
            runOnUiThread(() -> {
            if(!adapter.hasItem("url", url)){
                adapter.addItem(-1, news.getAttributeMap());
            }
            });
        }

        // An empty read ends the paging loop; a read that adds nothing ends it and hides the notice.
        int readCount = pagedlistItem.size();
        if(readCount == 0){
            return;
        }
        // Each read counts every entry in the whole page source. For example, 20 then 40 keeps
        // paging, while 40 then 40 stops it.
        final boolean grew = readCount > lastReadCount;
        lastReadCount = readCount;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Below 150 items it scrolls, clicks "wap_more" at 1 s, scrolls at 2 s and reads
                // the source at 3 s, which re-enters this method; paging repeats until 150 items
                // or a read that is empty or adds nothing.
                if (grew && pagedlistItem.size() < 150) {
                    AndroidUtils.webview_scrollToBottom(webView);
                    //请求更多
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AndroidUtils.webview_click(webView, "wap_more"); //nextPage
                        }
                    }, 1000);
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //反复刷新
                            AndroidUtils.webview_scrollToBottom(webView);
                        }
                    }, 2000);
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AndroidUtils.webview_source(webView, "injectedObject");
                        }
                    }, 3000);
                }else {
                    if(snackbar != null){
                        snackbar.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public void afterPageFinished(WebView view, String url) {
        // Resetting to zero makes the first non-empty read of a newly loaded page always count as
        // growth.
        lastReadCount = 0;
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // "injectedObject" must match the bridge name registered in the base class's
                // setupWebView, or the source never reaches parseSource.
                AndroidUtils.webview_source(webView, "injectedObject");
            }
        }, 1000);
    }

    @Override
    protected Activity getActivity() {
        // The base class uses this for its dialogs, database access, toasts and intents.
        return this;
    }
}
