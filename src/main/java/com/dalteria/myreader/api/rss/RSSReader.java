package com.dalteria.myreader.api.rss;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Fetches an RSS 2.0 (or RSS 1.0) feed over http(s) and parses it into an RSSFeed.
 */
public class RSSReader implements Closeable {
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) MyReader RSS";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();
    private static final Pattern XML_ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

    // RFC 822 forms once the day name is cut off ("yy" also reads four digits), then ISO 8601
    // forms (dc:date) and plain ones.
    private static final String[] DATE_PATTERNS = {
            "d MMM yy HH:mm:ss Z", "d MMM yy HH:mm Z", "d MMM yy HH:mm:ss", "d MMM yy",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd"
    };

    private volatile Call call;

    public RSSFeed load(String url) throws IOException {
        return load(url, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    /**
     * Follows redirects; any answer other than 2xx, or a document with no channel and no item, is
     * an IOException. A url without a scheme (a subscription line like "example.com/feed") is
     * read over http.
     */
    public RSSFeed load(String url, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        if (!url.trim().matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            url = "http://" + url.trim();
        }
        OkHttpClient client = BASE_CLIENT.newBuilder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder().url(url.trim())
                .header("User-Agent", USER_AGENT)
                .build();
        Call current = client.newCall(request);
        call = current;
        try (Response response = current.execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + url);
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Empty response: " + url);
            }
            MediaType type = body.contentType();
            Charset headerCharset = type == null ? null : type.charset();
            byte[] bytes = body.bytes();
            return parse(bytes, headerCharset, response.request().url().toString());
        } finally {
            call = null;
        }
    }

    /**
     * Cancels a load still running on another thread; a finished reader has nothing to release.
     */
    @Override
    public void close() {
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    private static RSSFeed parse(byte[] bytes, Charset headerCharset, String feedUrl) throws IOException {
        Document doc = Jsoup.parse(new ByteArrayInputStream(bytes), charsetOf(bytes, headerCharset), feedUrl, Parser.xmlParser());
        Element channel = doc.getElementsByTag("channel").first();
        java.util.List<Element> items = doc.getElementsByTag("item");
        if (channel == null && items.isEmpty()) {
            throw new IOException("Not an RSS feed: " + feedUrl);
        }

        RSSFeed feed = new RSSFeed();
        Date feedDate = null;
        if (channel != null) {
            feed.setTitle(text(child(channel, "title")));
            feed.setLink(toUri(text(child(channel, "link")), feedUrl));
            feed.setDescription(markup(child(channel, "description")));
            feedDate = parseDate(text(firstChild(channel, "pubDate", "lastBuildDate", "dc:date")));
        }
        if (feed.getLink() == null) {
            feed.setLink(Uri.parse(feedUrl));
        }
        String base = feed.getLink().toString();
        if (feedDate == null) {
            feedDate = new Date();
        }

        for (Element element : items) {
            RSSItem item = new RSSItem();
            item.setTitle(text(child(element, "title")));
            String link = text(child(element, "link"));
            Element guid = child(element, "guid");
            if (isBlank(link) && guid != null && !"false".equalsIgnoreCase(guid.attr("isPermaLink"))) {
                link = text(guid);
            }
            item.setLink(toUri(link, base));
            item.setDescription(markup(child(element, "description")));
            item.setContent(markup(child(element, "content:encoded")));
            Date date = parseDate(text(firstChild(element, "pubDate", "dc:date")));
            item.setPubDate(date == null ? feedDate : date);
            for (Element thumbnail : element.getElementsByTag("media:thumbnail")) {
                String src = thumbnail.attr("url");
                if (!isBlank(src)) {
                    item.addThumbnail(new MediaThumbnail(toUri(src, base)));
                }
            }
            feed.addItem(item);
        }
        return feed;
    }

    /**
     * The encoding named in the XML declaration wins over the http header; UTF-8 is the default.
     * Null lets jsoup read a byte order mark.
     */
    private static String charsetOf(byte[] bytes, Charset headerCharset) {
        if (bytes.length >= 2 && ((bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB)
                || (bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF) || (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE))) {
            return null;
        }
        String head = new String(bytes, 0, Math.min(bytes.length, 512), StandardCharsets.ISO_8859_1);
        Matcher matcher = XML_ENCODING.matcher(head);
        if (matcher.find() && Charset.isSupported(matcher.group(1))) {
            return matcher.group(1);
        }
        return headerCharset != null ? headerCharset.name() : "UTF-8";
    }

    private static Element child(Element parent, String tag) {
        for (Element element : parent.children()) {
            if (element.tagName().equalsIgnoreCase(tag)) {
                return element;
            }
        }
        return null;
    }

    private static Element firstChild(Element parent, String... tags) {
        for (String tag : tags) {
            Element element = child(parent, tag);
            if (element != null && !isBlank(element.text())) {
                return element;
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element == null ? "" : element.text().trim();
    }

    /**
     * CDATA or escaped html comes back as its text; html written straight into the element comes
     * back as markup.
     */
    private static String markup(Element element) {
        if (element == null) {
            return "";
        }
        return element.children().isEmpty() ? element.wholeText().trim() : element.html().trim();
    }

    private static Uri toUri(String value, String base) {
        if (isBlank(value)) {
            return null;
        }
        String link = value.trim();
        try {
            return Uri.parse(new URL(new URL(base), link).toString());
        } catch (MalformedURLException e) {
            return Uri.parse(link);
        }
    }

    private static Date parseDate(String value) {
        if (isBlank(value)) {
            return null;
        }
        // "Sat, 07 Sep 2002 10:00:00 GMT": the day name is dropped, "UT" is GMT; ISO forms lose
        // their fraction of a second and their zone is written as +hhmm.
        String text = value.trim().replaceAll("\\s+", " ")
                .replaceFirst("^[A-Za-z]+\\.?,? ", "")
                .replaceFirst(" UT$", " GMT")
                .replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1")
                .replaceFirst("Z$", "+0000")
                .replaceFirst("(T[0-9:]+[+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
