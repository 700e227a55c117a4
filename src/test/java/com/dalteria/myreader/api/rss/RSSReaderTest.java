package com.dalteria.myreader.api.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalteria.myreader.func.rss.Ui;
import com.dalteria.stubs.StandInServer;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The RSS parser on the feeds the stand-in serves: links, dates, content, thumbnails, missing fields, encodings, errors. */
@RunWith(RobolectricTestRunner.class)
public class RSSReaderTest {
    private StandInServer web;

    @Before
    public void setUp() throws Exception {
        web = new StandInServer().serveDir("/", Ui.resource("rss"));
    }

    @After
    public void tearDown() {
        web.close();
    }

    static String utc(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    @Test
    public void channelAndItemFields() throws Exception {
        RSSFeed feed = new RSSReader().load(web.url() + "/feed1.xml", 5000, 10000);
        assertEquals("测试频道一", feed.getTitle());
        assertEquals(web.url() + "/site/", feed.getLink().toString());
        assertEquals("第一个测试频道", feed.getDescription());
        assertEquals(2, feed.getItems().size());

        RSSItem first = feed.getItems().get(0);
        assertEquals("第一篇文章", first.getTitle());
        assertEquals(web.url() + "/a/1.html", first.getLink().toString());
        assertEquals("<p>摘要一</p>", first.getDescription());
        assertEquals("<p>全文一<img src=\"/img/1.jpg\"></p>", first.getContent());
        assertEquals("2026-03-03 02:30", utc(first.getPubDate()));
        assertEquals(1, first.getThumbnails().size());
        assertEquals(web.url() + "/img/t1.jpg", first.getThumbnails().get(0).getUrl().toString());

        RSSItem second = feed.getItems().get(1);
        assertEquals("http://example.org/a/2.html", second.getLink().toString());
        assertEquals("摘要二 <b>粗体</b>", second.getDescription());
        assertEquals("", second.getContent());
        assertEquals("2026-03-04 01:15", utc(second.getPubDate()));
        assertTrue(second.getThumbnails().isEmpty());
    }

    @Test
    public void missingFieldsAndEncodings() throws Exception {
        long before = System.currentTimeMillis();
        RSSFeed feed = new RSSReader().load(web.url() + "/feed2.xml");
        assertEquals(web.url() + "/feed2.xml", feed.getLink().toString());
        RSSItem item = feed.getItems().get(0);
        assertEquals("", item.getTitle());
        assertEquals("", item.getDescription());
        assertEquals(web.url() + "/b/1.html", item.getLink().toString());
        assertTrue(item.getPubDate().getTime() >= before - 1000);

        // GBK named in the XML declaration; a url without a scheme is read over http
        RSSFeed gbk = new RSSReader().load(web.url().substring("http://".length()) + "/feed3.xml");
        assertEquals("国标频道", gbk.getTitle());
        assertEquals("中文标题", gbk.getItems().get(0).getTitle());
        assertEquals("2026-03-04 12:00", utc(gbk.getItems().get(0).getPubDate()));

        for (String bad : new String[]{"/missing.xml", "/favicon.ico"}) {
            try {
                new RSSReader().load(web.url() + bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }
    }
}
