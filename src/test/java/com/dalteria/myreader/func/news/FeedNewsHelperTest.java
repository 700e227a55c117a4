package com.dalteria.myreader.func.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalteria.myreader.db.dao.Mr_FeedNews;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The news parsers' rules on their page shapes: dispatch by host, skipped cards and entries, fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class FeedNewsHelperTest {

    @Test
    public void parserRules() throws Exception {
        // dispatch is by the exact host key; any other host has no parser
        assertNull(FeedNewsHelper.parseSource("weixin.sogou.com", "http://weixin.sogou.com/", NewsJobsTest.html("sogou.html")));

        // Baijia: cards read from last to second (the first is a header), 网址导航 skipped, title and
        // time from whichever card layout holds them, relative times ("昨天") made absolute
        List<Mr_FeedNews> cards = FeedNewsHelper.parseSource("baijiahao.baidu.com", BaijiaTopFragment.mUrl, NewsJobsTest.html("baijia.html"));
        assertEquals(2, cards.size());
        assertEquals("雪山徒步视频", cards.get(0).getAttributeMap().get("title"));
        assertEquals(com.dalteria.myreader.utils.DateUtils.getDate("yyyy-MM-dd", -1), cards.get(0).getAttributeMap().get("updatetime").substring(0, 10));
        assertEquals("旅行家", cards.get(0).getAttributeMap().get("author"));
        assertEquals("2026-12-16 09:00:00", cards.get(1).getAttributeMap().get("updatetime"));

        // Zhuanlan: an entry needs the article link and the author link
        List<Mr_FeedNews> articles = FeedNewsHelper.parseSource("zhuanlan.zhihu.com", "https://zhuanlan.zhihu.com/", NewsJobsTest.html("zhuanlan.html"));
        assertEquals(2, articles.size());
        assertEquals("https://www.zhihu.com/people/museum", articles.get(1).getAttributeMap().get("author_url"));

        // Sogou: title joined with the account, links resolved against the page
        List<Mr_FeedNews> sogou = FeedNewsHelper.parseSource("http://weixin.sogou.com/", "http://weixin.sogou.com/", NewsJobsTest.html("sogou.html"));
        assertEquals("冬季进补指南-健康时报", sogou.get(1).getAttributeMap().get("title"));
        assertEquals("2026-12-15 10:00:00", sogou.get(1).getAttributeMap().get("updatetime"));
        assertEquals("http://weixin.sogou.com/", sogou.get(1).getAttributeMap().get("hosturl"));
    }
}
