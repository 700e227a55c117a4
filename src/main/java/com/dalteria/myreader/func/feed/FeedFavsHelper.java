/*
 * Turns a fetched HTML page from one of six known hosts into Mr_FeedFav entries, one per listed
 * article. parseSource maps the page URL's host domain to an EnumWebHost and passes the body to
 * the matching private parser, which runs Jsoup selectors written for that host's markup. Every
 * parser fills entries the same way: article text as title, the page URL as url, the article's
 * absolute link as href, an author from formatAuthor, the host domain, type 0 and a date passed
 * through formatDate. The helpers hold no state, so calls may come in any order.
 */
package com.dalteria.myreader.func.feed;

import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.MD5Utils;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FeedFavsHelper {

    /**
     * Returns null, not an empty list, when the host domain matches none of the six handled hosts,
     * so callers must check for null. baseUrl is handed to Jsoup so that abs:href resolves
     * relative links into absolute hrefs.
     */
    public static List<Mr_FeedFav> parseSource(String url, String baseUrl, String body) {
        final EnumWebHost host = EnumWebHost.getWebUrl(MyReaderHelper.getHostDomain(url));

        if (host == EnumWebHost.datagrand) {
            return parseDatagrandNews(url, baseUrl, body);
        } else if (host == EnumWebHost.aiweibang) {
            return parseAiweibangNews(url, baseUrl, body);
        } else if (host == EnumWebHost.newrank) {
            return parseNewRankNews(url, baseUrl, body);
        } else if (host == EnumWebHost.gsdata) {
            return parseGSDataNews(url, baseUrl, body);
        } else if (host == EnumWebHost.wxb){
            return parseWXBNews(url, baseUrl, body);
        } else if (host == EnumWebHost.wxsogou){
            return parseWXSogouNews(url, baseUrl, body);
        }

        return null;
    }

    private static List<Mr_FeedFav> parseGSDataNews(String url, String baseUrl, String body) {
        Document doc = Jsoup.parse(body, baseUrl);
        // Each li.clearfix is one article; rows without a div.wxAti-cont, or without a link inside
        // it, are skipped instead of failing.
        Elements articleDivs = doc.select("li.clearfix");

        String hostTitle = doc.title();
        hostTitle = getAuthor(hostTitle);
        String hostUrl = MyReaderHelper.getHostDomain(url);

        List<Mr_FeedFav> newss = new ArrayList<>();

        for (int i = 0; i < articleDivs.size(); ++i) {
            Elements articleDiv = articleDivs.get(i).select("div.wxAti-cont");
            if (articleDiv == null || articleDiv.size() == 0) {
                continue;
            }

            Element div = articleDiv.get(0);
            // text() of an empty selection is an empty string, so a row without span.fr still
            // produces an entry, with whatever formatDate returns for that empty text.
            String date = div.select("span.fr").text();
            Elements articles = div.select("a");
            if (articles == null || articles.size() == 0) {
                continue;
            }
            String feedId = articles.get(0).text();
            String feedHref = articles.get(0).attr("abs:href");

            Mr_FeedFav news = new Mr_FeedFav();
            news.setTitle(feedId);
            news.setUrl(url);
            news.setHref(feedHref);
            news.setAuthor(formatAuthor(hostTitle, hostUrl));
            news.setHostUrl(hostUrl);
            news.setType(0);
            news.setUpdateTime(formatDate(date));

            newss.add(news);
        }

        // Placeholder entries are made only when the page lists no li.clearfix at all. The three
        // checks are independent, so a body holding several notices yields one entry per notice,
        // all with the same href and the current time.
        if (articleDivs.size() == 0) {
            Elements weibotabElement = doc.select("div#tab1");
            String weibotab = String.valueOf(weibotabElement.text());
            if (weibotab.contains("该公众号暂无数据")) {
                Mr_FeedFav news = new Mr_FeedFav();
                news.setTitle("抱歉，该公众号暂无数据");
                news.setUrl(url);

                news.setAuthor(formatAuthor(hostTitle, hostUrl));
                // The href is a fixed link plus a fragment from MD5Utils.encrypt(baseUrl), so the
                // placeholder href varies with the source page. The time is the fetch time because
                // the notice carries no date.
                news.setHref("https://weibo.example/u/0000000000#" + MD5Utils.encrypt(baseUrl));
                news.setHostUrl(hostUrl);
                news.setType(0);
                news.setUpdateTime(DateUtils.getCurrentTime());

                newss.add(news);
            }

            // This check and the next search the raw body rather than a selected element, so they
            // also match text outside div#tab1.
            if (body != null && body.contains("您没有执行此操作的权限。")) {
                Mr_FeedFav news = new Mr_FeedFav();
                news.setTitle("您没有执行此操作的权限。");
                news.setUrl(url);

                news.setAuthor(formatAuthor(hostTitle, hostUrl));
                news.setHref("https://weibo.example/u/0000000000#" + MD5Utils.encrypt(baseUrl));
                news.setHostUrl(hostUrl);
                news.setType(0);
                news.setUpdateTime(DateUtils.getCurrentTime());

                newss.add(news);
            }

            if (body != null && body.contains("请耐心等待...")) {
                Mr_FeedFav news = new Mr_FeedFav();
                news.setTitle("请耐心等待...");
                news.setUrl(url);

                news.setAuthor(formatAuthor(hostTitle, hostUrl));
                news.setHref("https://weibo.example/u/0000000000#" + MD5Utils.encrypt(baseUrl));
                news.setHostUrl(hostUrl);
                news.setType(0);
                news.setUpdateTime(DateUtils.getCurrentTime());

                newss.add(news);
            }
        }

        return newss;
    }

    private static List<Mr_FeedFav> parseDatagrandNews(String url, String baseUrl, String body) {
        Document doc = Jsoup.parse(body, baseUrl);
        // Collects every li nested in any div.article on the page.
        Elements articleDivs = doc.select("div.article").select("li");

        String hostTitle = doc.title();
        hostTitle = getAuthor(hostTitle);
        String hostUrl = MyReaderHelper.getHostDomain(url);

        List<Mr_FeedFav> newss = new ArrayList<>();

        for (int i = 0; i < articleDivs.size(); ++i) {
            final Element div = articleDivs.get(i);

            Elements aTag = div.select("a");
            Element tag = aTag.first();
            // Items with no link are skipped.
            if (tag == null) {
                continue;
            }

            String feedHref = tag.attr("abs:href");
            String feedId = tag.text();

            Elements elements = div.select("span");

            String date;
            // With more than two spans the third one holds the date, e.g. spans [a, b, date] read
            // index 2. Otherwise it falls back to the sixth child node of the item, which counts
            // text nodes too, cast to Element.
            if (elements.size() > 2) {
                Element dateTag = elements.get(2);
                date = dateTag.text();
            } else {
                Element dateTag = (Element) div.childNode(5);
                date = dateTag.text();
            }
            Mr_FeedFav news = new Mr_FeedFav();
            news.setTitle(feedId);
            news.setUrl(url);
            news.setHref(feedHref);
            news.setAuthor(formatAuthor(hostTitle, hostUrl));
            news.setHostUrl(hostUrl);
            news.setType(0);
            news.setUpdateTime(formatDate(date));

            newss.add(news);
        }

        return newss;
    }

    private static List<Mr_FeedFav> parseNewRankNews(String url, String baseUrl, String body) {
        Document doc = Jsoup.parse(body, baseUrl);
        // Only direct li children of the article list count. The author comes from the
        // account-name span rather than the page title, so getAuthor is not applied here.
        Elements articleDivs = doc.select("ul.info-detail-article-list > li");
        String hostUrl = MyReaderHelper.getHostDomain(url);
        // A page without the account name span yields an empty name.
        Element hostTitleEl = doc.select("div.info-detail-head-weixin-name > span").first();
        String hostTitle = hostTitleEl != null ? hostTitleEl.text() : "";

        List<Mr_FeedFav> newss = new ArrayList<>();

        for (int i = 0; i < articleDivs.size(); ++i) {
            final Element div = articleDivs.get(i);
            String feedHref = div.select("a").first().attr("abs:href");
            // The title is the link's title attribute, not its visible text.
            String feedId = div.select("a").first().attr("title");
            String date = div.select("span.info-detail-article-date").first().text();

            Mr_FeedFav news = new Mr_FeedFav();
            news.setTitle(feedId);
            news.setUrl(url);
            news.setHref(feedHref);
            news.setAuthor(formatAuthor(hostTitle, hostUrl));
            news.setHostUrl(hostUrl);
            news.setType(0);
            news.setUpdateTime(formatDate(date));

            newss.add(news);
        }


        return newss;
    }

    private static List<Mr_FeedFav> parseWXBNews(String url, String baseUrl, String body) {
        Document doc = Jsoup.parse(body, baseUrl);
        // Each tr.ant-table-row is one article; rows with fewer than two cells are skipped.
        Elements articleDivs = doc.select("tr.ant-table-row");

        String hostTitle = doc.title();
        hostTitle = getAuthor(hostTitle);
        String hostUrl = MyReaderHelper.getHostDomain(url);

        List<Mr_FeedFav> newss = new ArrayList<>();

        for (int i = 0; i < articleDivs.size(); ++i) {
            Elements articles = articleDivs.get(i).select("td");
            if (articles == null || articles.size() < 2) {
                continue;
            }

            // Links are gathered across all cells of the row and the first is used, while the date
            // is the text of the second cell.
            Elements els = articles.select("a");
            String feedId = els.get(0).text();
            String feedHref = els.get(0).attr("abs:href");
            String date = articles.get(1).text();

            Mr_FeedFav news = new Mr_FeedFav();
            news.setTitle(feedId);
            news.setUrl(url);
            news.setHref(feedHref);
            news.setAuthor(formatAuthor(hostTitle, hostUrl));
            news.setHostUrl(hostUrl);
            news.setType(0);
            news.setUpdateTime(formatDate(date));

            newss.add(news);
        }

        return newss;
    }

    // 搜狗
    private static List<Mr_FeedFav> parseWXSogouNews(String url, String baseUrl, String body) {
        Document doc = Jsoup.parse(body, baseUrl);
        // Each div.list-txt holds one result: its first link with an href gives title and address,
        // and the first span carrying a data-lastmodified attribute gives the date text.
        Elements articleDivs = doc.select("div.list-txt");

        String hostTitle = doc.title();
        hostTitle = getAuthor(hostTitle);
        String hostUrl = MyReaderHelper.getHostDomain(url);

        List<Mr_FeedFav> newss = new ArrayList<>();

        for (int i = 0; i < articleDivs.size(); ++i) {
            final Element div = articleDivs.get(i);

            Elements newsDivs = div.select("a[href]");
            final String feedId = newsDivs.first().text();
            final String feedHref = newsDivs.first().attr("abs:href");

            Elements dateDiv = div.select("span[data-lastmodified]");
            final String date = dateDiv.first().text();

            Mr_FeedFav news = new Mr_FeedFav();
            news.setTitle(feedId);
            news.setUrl(url);
            news.setHref(feedHref);
            news.setAuthor(formatAuthor(hostTitle, hostUrl));
            news.setHostUrl(hostUrl);
            news.setType(0);
            news.setUpdateTime(formatDate(date));

            newss.add(news);
        }

        return newss;
    }

    // 爱微帮
    private static List<Mr_FeedFav> parseAiweibangNews(String url, String baseUrl, String body) {
        Document doc = Jsoup.parse(body, baseUrl);
        // Each div.article-item is one article; its first link gives the href and div.item-title
        // the title.
        Elements articleDivs = doc.select("div.article-item");

        String hostValue = doc.title();
        hostValue = getAuthor(hostValue);
        String hostUrl = MyReaderHelper.getHostDomain(url);

        List<Mr_FeedFav> newss = new ArrayList<>();

        for (int i = 0; i < articleDivs.size(); ++i) {
            final Element div = articleDivs.get(i);

            /*
             * article-item：包含feed的链接、标题和日期
             * */
            Element articleEl = div.select("a").first();
            final String feedHref = articleEl.attr("abs:href");

            /*
             * 文章标题
             * */
            String title = div.select("div.item-title").first().text();

            // The attribute selector matches only a style value exactly equal to float:left, and
            // the first such element supplies the date text.
            String dateTemp = div.select("[style=float:left]").first().text();

            // Replaces entity names that appear as literal text in the title, e.g. "A&nbsp;B"
            // becomes "A B" and "&quot;x&quot;" becomes "\"x\"".
            if (title.contains("&nbsp;")) {
                title = title.replace("&nbsp;", " ");
            }

            if (title.contains("&quot;")) {
                title = title.replace("&quot;", "\"");
            }

            Mr_FeedFav news = new Mr_FeedFav();
            news.setTitle(title);
            news.setUrl(url);
            news.setHref(feedHref);
            news.setAuthor(formatAuthor(hostValue, hostUrl));
            news.setHostUrl(hostUrl);
            news.setType(0);
            news.setUpdateTime(formatDate(dateTemp));

            newss.add(news);
        }

        return newss;
    }

    /**
     * Strips site wording from a page title to leave the account name. Titles containing 微小宝数据分析平台
     * keep the text between the first char with code 12300 and the first 」. Titles containing the
     * 清博指数 detail suffix lose that suffix, e.g. "Foo账号详情 - 清博指数" becomes "Foo". Any other title
     * comes back unchanged.
     */
    public static String getAuthor(String title) {
        String name;
        if (title.contains("微小宝数据分析平台")) {
            name = title.substring(title.indexOf(12300) + 1, title.indexOf("」"));
        } else if (title.contains("账号详情 - 清博指数")) {
            name = title.replace("账号详情 - 清博指数", "");
        } else {
            name = title;
        }
        return name;
    }

    /**
     * Reformats the date through DateUtils.formatDateStr with the pattern yyyy-MM-dd HH:mm:ss. If
     * that throws, the stack trace is printed and the input is returned as given, so one bad date
     * never stops a parse but may be stored in its source form.
     */
    public static String formatDate(String sourceDate) {
        try {
            sourceDate = DateUtils.formatDateStr("yyyy-MM-dd HH:mm:ss", sourceDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sourceDate;
    }

    /**
     * 公众号名称如果以网站名结尾，则不加网站名
     * @param name 公众号名
     * @param url 网站
     * @return 公众号+网站名
     */
    public static String formatAuthor(String name, String url) {
        // The host is looked up from the domain passed as url, the same lookup parseSource uses.
        EnumWebHost host =  EnumWebHost.getWebUrl(url);
        // With name "Foo" and host name "Bar" the result is "Foo-Bar". A name "FooBar" already
        // ends with the host name and is returned as is. With no matching host the result is
        // "Foo-", with an empty suffix.
        if (host != null && name.endsWith(host.name)) {
            return name;
        }
        return String.format("%s-%s", name, host == null ? "" : host.name);
    }

}
