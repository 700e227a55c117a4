package com.dalteria.myreader.utils;

import com.dalteria.myreader.db.dao.EnumWebHost;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tests on url and name text; every method accepts null.
 */
public class PatternUtils {

    /** One url, with or without its http(s):// scheme, and nothing else. */
    private static final Pattern URL = Pattern.compile(
            "^(?:(?:https?|ftp)://)?(?:[\\w-]+@)?(?:(?:[\\w-]+\\.)+[a-zA-Z]{2,}|\\d{1,3}(?:\\.\\d{1,3}){3}|localhost)"
                    + "(?::\\d{1,5})?(?:[/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);
    /** A batch line naming a title for a url: [title==url] (or [title##url]). */
    private static final Pattern TITLED_URL = Pattern.compile("^\\[.*?(==|##).*?\\]$");
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://");
    private static final Pattern INVALID_PATH = Pattern.compile("[\\\\/:*?\"<>|\\r\\n\\t\\x00-\\x1f]");
    private static final Pattern BRACES = Pattern.compile("\\{(.*?)\\}");

    /**
     * True when url, without its scheme, starts with hostOrPrefix ("m.sohu.com",
     * "www.zhihu.com/question/").
     */
    public static boolean isStartWithHost(String hostOrPrefix, String url) {
        if (hostOrPrefix == null || url == null) {
            return false;
        }
        return trimHttpPrefix(url.trim()).toLowerCase(Locale.US).startsWith(hostOrPrefix.toLowerCase(Locale.US));
    }

    public static boolean isStartWithHttp(String url) {
        if (url == null) {
            return false;
        }
        String s = url.trim().toLowerCase(Locale.US);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    public static boolean matchesUrl(String text) {
        return text != null && URL.matcher(text.trim()).matches();
    }

    /**
     * Several lines where each non-blank line that is no comment (#...) is a url or a
     * [title==url] line, and at least one such line exists.
     */
    public static boolean matchesBatchUrl(String text) {
        if (text == null) {
            return false;
        }
        int count = 0;
        for (String line : text.split("[\\r\\n]+")) {
            String s = line.trim();
            if (s.length() == 0 || s.startsWith("#")) {
                continue;
            }
            if (!matchesUrl(s) && !TITLED_URL.matcher(s).matches()) {
                return false;
            }
            count++;
        }
        return count > 0;
    }

    public static boolean isSameUrl(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalize(a).equals(normalize(b));
    }

    private static String normalize(String url) {
        String s = trimHttpPrefix(url.trim());
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public static String trimHttpPrefix(String url) {
        if (url == null) {
            return "";
        }
        return SCHEME.matcher(url).replaceFirst("");
    }

    public static String trimHttpWWWPrefix(String url) {
        String s = trimHttpPrefix(url);
        return s.regionMatches(true, 0, "www.", 0, 4) ? s.substring(4) : s;
    }

    /**
     * Puts replacement in place of every character a file name may not hold.
     */
    public static String replaceInvalidPath(String name, String replacement) {
        if (name == null) {
            return "";
        }
        return INVALID_PATH.matcher(name).replaceAll(Matcher.quoteReplacement(replacement)).trim();
    }

    /** Text wholly in braces, as "{作者}" of the "只看作者" filter. */
    public static boolean isBetweenBraces(String text) {
        if (text == null) {
            return false;
        }
        String s = text.trim();
        return s.length() >= 2 && s.startsWith("{") && s.endsWith("}");
    }

    /** The text inside the first {...}; the text itself when it holds none. */
    public static String extractBraces(String text) {
        if (text == null) {
            return "";
        }
        Matcher m = BRACES.matcher(text);
        return m.find() ? m.group(1) : text;
    }

    /**
     * A source name for a url: the site's name when it is a known host, else its host without
     * "www."; never null.
     */
    public static String getAuthor(String url) {
        String host = getHost(url);
        if (host.length() == 0) {
            return "";
        }
        for (EnumWebHost webHost : EnumWebHost.values()) {
            if (host.equals(webHost.hostUrl) || host.endsWith("." + webHost.hostUrl)) {
                return webHost.name;
            }
        }
        if (isMpWeixin(url)) {
            return "微信公众号";
        }
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * A source name for a list row: its websrc or hosturl, else the source of its url.
     */
    public static String getAuthor(Map<String, String> item) {
        if (item == null) {
            return "";
        }
        String[] keys = {"websrc", "hosturl"};
        for (String key : keys) {
            String value = item.get(key);
            // "0" is the column's default (websrc TEXT DEFAULT 0), not a source.
            if (value != null && value.trim().length() > 0 && !"0".equals(value.trim())) {
                return value;
            }
        }
        return getAuthor(item.get("url"));
    }

    private static String getHost(String url) {
        if (url == null) {
            return "";
        }
        String s = trimHttpPrefix(url.trim());
        int end = s.length();
        for (char c : new char[]{'/', '?', '#', ':'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return s.substring(0, end).toLowerCase(Locale.US);
    }

    private static boolean hostIs(String url, String... hosts) {
        String host = getHost(url);
        for (String h : hosts) {
            if (host.equals(h) || host.endsWith("." + h)) {
                return true;
            }
        }
        return false;
    }

    /** 微信公众号文章 mp.weixin.qq.com */
    public static boolean isMpWeixin(String url) {
        return isStartWithHost("mp.weixin.qq.com", url);
    }

    /** 涨姿势: zhangzishi.cc / zhangzishi.com / zhangzisi.com, given as a domain or a url. */
    public static boolean isZhangzisi(String domainOrUrl) {
        return hostIs(domainOrUrl, "zhangzishi.cc", "zhangzishi.com", "zhangzisi.com", "zhangzisi.cc");
    }

    /** 百家号 baijiahao.baidu.com */
    public static boolean isStartWithBaijiahao(String url) {
        return isStartWithHost("baijiahao.baidu.com", url);
    }

    /** mbd.baidu.com pages */
    public static boolean isStartWithMbdBaidu(String url) {
        return isStartWithHost("mbd.baidu.com", url);
    }

    /** 百度新闻页 mbd.baidu.com/newspage/ */
    public static boolean isStartWithBaiduNewspage(String url) {
        return isStartWithHost("mbd.baidu.com/newspage/", url);
    }

    /** 百度新闻页的 react 版 mbd.baidu.com/newspage/data/landingreact */
    public static boolean isStartWithBaiduNewspageReact(String url) {
        return isStartWithHost("mbd.baidu.com/newspage/data/landingreact", url);
    }

    /** 百度知识页 mbd.baidu.com/knowpage/ */
    public static boolean isStartWithBaiduKnowpage(String url) {
        return isStartWithHost("mbd.baidu.com/knowpage/", url);
    }

    /** 百度知识页的 react 版 mbd.baidu.com/knowpage/react */
    public static boolean isStartWithBaiduKnowpageReact(String url) {
        return isStartWithHost("mbd.baidu.com/knowpage/react", url);
    }

    /** 百度知识页的回答页 mbd.baidu.com/knowpage/...reply */
    public static boolean isStartWithBaiduKnowpageReply(String url) {
        return isStartWithBaiduKnowpage(url) && url.toLowerCase(Locale.US).contains("reply");
    }

    /** Baidu pages other than 百家号 and the news pages, e.g. m.baidu.com, feed.baidu.com. */
    public static boolean isStartWithOtherBaidu(String url) {
        return hostIs(url, "baidu.com") && !isStartWithBaijiahao(url) && !isStartWithBaiduNewspage(url);
    }

    /** 知乎 www.zhihu.com / zhihu.com */
    public static boolean isStartWithZhihu(String url) {
        return isStartWithHost("www.zhihu.com", url) || isStartWithHost("zhihu.com", url);
    }

    /** 知乎专栏 zhuanlan.zhihu.com */
    public static boolean isStartWithZhihuZhuanlan(String url) {
        return isStartWithHost("zhuanlan.zhihu.com", url);
    }

    /** 微博文章 media.weibo.cn/article, weibo.com/ttarticle/, card.weibo.com/article/ */
    public static boolean isStartWithWeiboArticle(String url) {
        return isStartWithHost("media.weibo.cn/article", url)
                || isStartWithHost("weibo.com/ttarticle/", url)
                || isStartWithHost("www.weibo.com/ttarticle/", url)
                || isStartWithHost("card.weibo.com/article/", url);
    }
}
