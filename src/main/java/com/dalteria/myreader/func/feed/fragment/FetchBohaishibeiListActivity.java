/*
 * Scrapes the bhsb list page directly with Jsoup instead of going through FeedFavsHelper. Each
 * "article.excerpt" element becomes a Mr_TaskList with a title, link, update time and INITED
 * state, stored with the article href as the replace key. If one article fails, the error goes to
 * CrashHandler and the loop moves on to the next. A toast then reports how many articles were
 * stored, and the inherited showToast is overridden to do nothing.
 */
package com.dalteria.myreader.func.feed.fragment;

import android.app.Activity;

import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.func.feed.FetchFeedNewsListActivity;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FetchBohaishibeiListActivity extends FetchFeedNewsListActivity {
    @Override
    public String getDisplayName() {
        return EnumWebHost.bhsb.name;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_weixin_newrank;
    }

    @Override
    protected String getReceiverName() {
        return null;
    }

    @Override
    protected void showToast() {

    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    public void parseSource(String mUrl, String source) {
        final String articleSelector = "article.excerpt";
        // Passing mUrl as the base URI lets "abs:href" below resolve relative links into absolute
        // ones.
        Document doc = Jsoup.parse(source, mUrl);
        Elements elements = doc.select(articleSelector);

        int parseCount = 0;
        for(int i = 0 ; i < elements.size() ; ++i){
            try {
                Element article = elements.get(i);

                Elements titleAs = article.select("header > h2 > a");
                // first() returns null when nothing matches, so an article without a header link
                // throws here and is not counted.
                String href = titleAs.first().attr("abs:href");
                String title = titleAs.first().text();
                // Removes a fixed prefix from the time paragraph so that formatDate receives only
                // the date text; a missing "p.time" throws the same way as a missing link.
                String updatetime = article.select("p.time").first().text().replace("张三 发布于 ", "");

                Mr_TaskList taskList = new Mr_TaskList();
                taskList.setTitle(formatTitle(title));
                taskList.setWebSrc(getDisplayName());
                taskList.setUrl(href);
                taskList.setUpdateTime(formatDate(updatetime));
                taskList.setState(EnumState.INITED);

                Map<String,String> whereArgs = new HashMap<>();
                // The replace key is the article href, so a second read replaces its row.
                whereArgs.put("url", href);
                getDatabase().dbReplace(taskList, whereArgs);
                // Incremented only after dbReplace returns, so the count includes articles that
                // replaced existing rows.
                parseCount++;
            } catch (Exception e) {
                CrashHandler.getInstance().handleException(e);
            }
        }

        // Called directly rather than through runOnUiThread. A page with no matching article
        // reports 0.
        ToastUtils.show(getApplicationContext(), String.format("已发现%s条新链接！", parseCount));
    }
}
