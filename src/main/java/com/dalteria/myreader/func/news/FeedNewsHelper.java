/*
 * Turns a scraped page's HTML into Mr_FeedNews items, choosing a jsoup-based parser by the host
 * string the caller passes and returning null for any other host. Each parser selects one element
 * per entry and reads title, article link, author and time from it. It skips entries that lack
 * what it needs. Every item is stamped with the host and the current time in milliseconds.
 */
package com.dalteria.myreader.func.news;

import com.dalteria.myreader.db.dao.Mr_FeedNews;
import com.dalteria.myreader.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FeedNewsHelper {
    public static List<Mr_FeedNews> parseSource(String host, String baseurl, String html) {
        // Hosts are matched exactly, so the Sogou key must include its scheme and trailing slash
        // while the other two are bare host names.
        if ("baijiahao.baidu.com".equals(host)) {
            return parseBaijiaHao(host, baseurl, html);
        } else if ("http://weixin.sogou.com/".equals(host)) {
            return parseSogouWeixin(host, baseurl, html);
        } else if ("zhuanlan.zhihu.com".equals(host)) {
            return parseZhuanlan(host, baseurl, html);
        }
        return null;
    }

    private static List<Mr_FeedNews> parseZhuanlan(String host, String baseurl, String html) {
        Document document = Jsoup.parse(html, baseurl); //解析HTML字符串返回一个Document实现
        Elements links = document.select("ul.HomeArticle-List > li");
        List<Mr_FeedNews> list = new ArrayList<Mr_FeedNews>();
        for (int i = 0; i < links.size(); i++) {
            Element elem = links.get(i);

            Elements elems = elem.select("a[href]");
            // An entry needs at least two links: the first is read as the article and the last as
            // its author. abs:href resolves each against baseurl, and the update time is the parse
            // time, not one from the page.
            if (elems.size() < 2) {
                continue;
            }

            String title = elems.first().text();
            String artUrl = elems.first().attr("abs:href");
            String user = elems.last().text();
            String userurl = elems.last().attr("abs:href");
            String updateTime = DateUtils.getCurrentTime();
            Mr_FeedNews item = new Mr_FeedNews();
            item.setTitle(title);
            item.setUrl(artUrl);
            item.setAuthor(user);
            item.setAuthorUrl(userurl);
            item.setUpdateTime(updateTime);
            item.setHostUrl(host);
            item.setCreateStamp(System.currentTimeMillis());
            list.add(item);
        }
        return list;

    }

    private static List<Mr_FeedNews> parseSogouWeixin(String host, String baseurl, String html) {
        Document document = Jsoup.parse(html, baseurl); //解析HTML字符串返回一个Document实现
        Elements links = document.select("div.list-txt");
        List<Mr_FeedNews> list = new ArrayList<Mr_FeedNews>();
        for (int i = 0; i < links.size(); i++) {
            Element elem = links.get(i);

            Elements elems = elem.select("a[href]");
            // All three parts are required; an entry missing any of them is dropped rather than
            // stored half-filled.
            if (elems.isEmpty() || elem.select("span[data-sourcename]").isEmpty()
                    || elem.select("span[data-lastmodified]").isEmpty()) {
                continue;
            }
            String title = elems.first().text();
            String artUrl = elems.first().attr("abs:href");
            Elements elems2 = elem.select("span[data-sourcename]");
            String user = elems2.first().text();
            Elements elems3 = elem.select("span[data-lastmodified]");
            String updateTime = elems3.first().text();
            Mr_FeedNews item = new Mr_FeedNews();
            // The source name is appended to the title, so title "X" from source "Y" is stored as
            // "X-Y".
            item.setTitle(title + "-" + user);
            item.setUrl(artUrl);
            item.setAuthor(user);
            item.setAuthorUrl("");
            item.setUpdateTime(formatDate(updateTime));
            item.setHostUrl(host);
            item.setCreateStamp(System.currentTimeMillis());
            Map<String, String> map = new HashMap<String, String>();
            map.put("url", artUrl);
            list.add(item);
        }

        return list;
    }

    static List<Mr_FeedNews> parseBaijiaHao(String host, String baseurl, String html) {
        Document document = Jsoup.parse(html, baseurl); //解析HTML字符串返回一个Document实现
        Elements links = document.select("section#cardbox > div");
        List<Mr_FeedNews> list = new ArrayList<Mr_FeedNews>();
        // Cards are read from the last down to index 1, so the first div is not read and items
        // come out in reverse page order.
        for (int i = links.size() - 1; i > 0; i--) {
            Element elem = links.get(i);
            // Three card layouts keep the title in different divs; each is tried in turn until one
            // yields text.
            String title = elem.select("div.icard-lr-r-con").text();
            if (StringUtils.isEmpty(title)) {
                title = elem.select("div.icard-more-con").text();
            }
            if (StringUtils.isEmpty(title)) {
                title = elem.select("div.icard-text-con").text();
            }
            // The article link comes from the content box's data-url attribute, which jsoup
            // returns as an empty string when absent.
            String artUrl = elem.select("div.icard-contentbox").attr("data-url");
            String user = elem.select("h3.icard-tt").text();
            String updateTime = elem.select("p.icard-lr-r-info-time").text();
            if (StringUtils.isEmpty(updateTime)) {
                updateTime = elem.select("p.icard-text-info-time").text();
            }
            if (StringUtils.isEmpty(updateTime)) {
                updateTime = elem.select("p.icard-more-info-time").text();
            }
            // Cards with the fixed navigation header or no title are skipped; the author url
            // stored below is the host itself.
            if ("网址导航".equals(user) || StringUtils.isEmpty(title)) { // 排除导航
                continue;
            }
            Mr_FeedNews item = new Mr_FeedNews();
            item.setTitle(title);
            item.setUrl(artUrl);
            item.setAuthor(user);
            item.setAuthorUrl(host);
            item.setUpdateTime(formatDate(updateTime));
            item.setHostUrl(host);
            item.setCreateStamp(System.currentTimeMillis());
            list.add(item);
        }
        return list;
    }

    public static String formatDate(String value) {
        // The text is reformatted as yyyy-MM-dd HH:mm:ss. If DateUtils throws, the original text
        // is returned unchanged, so a stored time may keep the site's own wording.
        try {
            return DateUtils.formatDateStr("yyyy-MM-dd HH:mm:ss", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
