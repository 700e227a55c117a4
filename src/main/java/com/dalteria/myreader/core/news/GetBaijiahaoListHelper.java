/*
 * Turns an HTML news list page into Mr_FeedNews rows. Each matched list item yields a title, an
 * absolute link and a formatted time. Each row is upserted into the database keyed by its URL and
 * then appended to the view adapter. The matched elements are returned to the caller.
 */
package com.dalteria.myreader.core.news;

import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.Mr_FeedNews;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetBaijiahaoListHelper extends GetNewsHelper {

    public GetBaijiahaoListHelper() {
        super();
    }

    public Elements parseSource(IViewAdapter viewAdapter, DataBaseProxy dbProxy, String hostUrl, String baseUri, String response) {

        Document doc = Jsoup.parse(response, baseUri);
        Elements divs = doc.select("ul.c-news-text > li");
        for (int i = 0; i < divs.size(); i++) {
            Element div = divs.get(i);
            Elements as = div.select("a");

            String title = div.select("div.text > h2").text();
            // abs:href resolves the link against the baseUri given to Jsoup.parse, so relative
            // links are stored as full URLs.
            String url = as.first().attr("abs:href");
            String time = div.select("div.time").text();

            Mr_FeedNews news = new Mr_FeedNews();
            news.setTitle(title);
            news.setUrl(url);
            news.setAuthor("");
            news.setAuthorUrl("");
            news.setUpdateTime(formatDate(time));
            news.setHostUrl(hostUrl);
            news.setCreateStamp(System.currentTimeMillis());

            // The where map holds only url, so dbReplace updates a row that already has this URL
            // and inserts only when none matched; fetching the same page again does not add
            // duplicates.
            Map<String, String> values = new HashMap<>();
            values.put("url", url);
            dbProxy.dbReplace(news, values);

            // Added after the database write, so the adapter receives the same attribute map that
            // was stored.
            viewAdapter.addItem(-1, news.getAttributeMap());
        }
        return divs;
    }

}
