package com.dalteria.myreader.func.feed;

import static org.junit.Assert.*;

import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.utils.DateUtils;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the feed jobs rest on: host dispatch, the parsers' edge shapes, the day label. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

    @Test
    public void parserDispatchAndEdgeShapes() {
        assertEquals("chuansong.me", MyReaderHelper.getHostDomain("http://chuansong.me/account/x"));
        assertEquals("newrank.cn", MyReaderHelper.getHostDomain("https://www.newrank.cn/public/info/detail.html?account=x"));
        // a host no parser knows gives null, not an empty list
        assertNull(FeedFavsHelper.parseSource("http://127.0.0.1:8080/a", "http://127.0.0.1:8080/a", "<html></html>"));
        // gsdata without article rows: one placeholder row per message on the page
        String gs = "http://www.gsdata.cn/rank/wxdetail?wxname=x";
        List<Mr_FeedFav> empty = FeedFavsHelper.parseSource(gs, gs,
                "<html><head><title>X账号详情 - 清博指数</title></head><body><div id=\"tab1\">抱歉，该公众号暂无数据</div></body></html>");
        assertEquals(1, empty.size());
        assertEquals("抱歉，该公众号暂无数据", empty.get(0).getTitle());
        assertEquals("X-清博指数", empty.get(0).getAuthor());
        assertTrue(empty.get(0).getHref().startsWith("https://weibo.example/u/0000000000#"));
        // datagrand with fewer than three spans takes the date from the sixth child node
        String dg = "http://www.datagrand.com/a.html";
        List<Mr_FeedFav> rows = FeedFavsHelper.parseSource(dg, dg, "<html><head><title>D</title></head><body><div class=\"article\"><ul>"
                + "<li><a href=\"/s/1\">T</a><span>x</span>a<b>b</b>c<i>2026-01-02 03:04:05</i></li></ul></div></body></html>");
        assertEquals("2026-01-02 03:04:05", rows.get(0).getUpdateTime());
        assertEquals("http://www.datagrand.com/s/1", rows.get(0).getHref());
        assertEquals("微小宝号", FeedFavsHelper.getAuthor("「微小宝号」 - 微小宝数据分析平台"));
    }

    @Test
    public void issueLabelIsTheDay() {
        assertEquals("dulelenews_" + DateUtils.getCurrentDate("yyyyMMdd"), MyReaderHelper.getGithubLabel(0).getName());
        assertEquals("dulelenews_" + DateUtils.getDate("yyyyMMdd", -2), MyReaderHelper.getGithubLabel(-2).getName());
    }
}
