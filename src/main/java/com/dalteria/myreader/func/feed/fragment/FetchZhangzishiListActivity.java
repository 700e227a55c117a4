/*
 * Turns a fetched listing page into stored reading tasks. Jsoup parses the page, and each
 * "article.excerpt" entry gives a link, a title and "time.new" text. A task row in state INITED,
 * tagged with the EnumWebHost display name, is added for every link not already stored, and a
 * toast then reports how many were added.
 */
package com.dalteria.myreader.func.feed.fragment;

import android.app.Activity;

import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.func.feed.FetchFeedNewsListActivity;
import com.dalteria.myreader.utils.ToastUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 获取文章列表
 *
 */
public class FetchZhangzishiListActivity extends FetchFeedNewsListActivity {

    @Override
    public String getDisplayName() {
        return EnumWebHost.zhangzishi.name;
    }

    @Override
    public void parseSource(String url, String html) {
        // The page URL is the base URI, so "abs:href" resolves relative links into full URLs.
        Document doc = Jsoup.parse(html, url);
        Elements artList = doc.select("article.excerpt");
        int count = 0;
        for (int i = 0; i < artList.size(); i++) {
            // When "h2 > a" or "time.new" is missing, first() yields null and the resulting
            // exception is caught here. It goes to CrashHandler, so one malformed entry does not
            // stop the remaining entries.
            try {
                Element elem = artList.get(i);
                Elements a = elem.select("h2 > a");
                String href = a.first().attr("abs:href");
                String text = a.first().text();
                Element time = elem.select("time.new").first();
                String updateTime = time.text();
                // Links already stored are skipped, so parsing the same page again adds nothing
                // and count stays 0.
                if (MyReaderHelper.findTaskListByUrl(getActivity(), href) == null) {
                    Mr_TaskList taskList = new Mr_TaskList();
                    taskList.setTitle(formatTitle(text));
                    taskList.setWebSrc(getDisplayName());
                    taskList.setUrl(href);
                    taskList.setUpdateTime(formatDate(updateTime));
                    taskList.setState(EnumState.INITED);
                    getDatabase().dbAdd(taskList);
                    count ++;
                }
            } catch (Exception e) {
                CrashHandler.getInstance().handleException(e);
            }
        }
        // The toast is shown even when count is 0.
        ToastUtils.show(getApplicationContext(), String.format("已发现%s条新链接！", count));
    }

    @Override
    protected void showToast() {
    }

    @Override
    protected String getReceiverName() {
        return null;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_weixin_newrank;
    }
}
