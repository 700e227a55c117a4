package com.dalteria.myreader.func.feed;

import static com.dalteria.myreader.func.feed.FeedTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.dalteria.myreader.R;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import java.io.File;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The 订阅内容 jobs, each run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    /** Job 1: subscriptions - add one and a batch, refuse empty, list, pause, resume, delete, share, import. */
    @Test
    public void subscriptions() throws Exception {
        FeedActivity feed = openFeedActivity();
        FeedFavListFragment subs = page(feed, 1);
        feed.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(feed).getNextStartedActivityForResult().intent;
        assertEquals(AddFeedItemActivity.class.getName(), add.getComponent().getClassName());

        AddFeedItemActivity form = start(AddFeedItemActivity.class, add);
        Button save = form.findViewById(R.id.unBlack_btn);
        assertFalse("an empty field cannot be saved", save.isEnabled());
        ((EditText) form.findViewById(R.id.et_url)).setText(
                "[Alpha==http://www.datagrand.com/a.html]\n[Beta##https://www.newrank.cn/public/info/detail.html?account=b]\n#skip\nhttp://www.aiweibang.com/u/9");
        ((EditText) form.findViewById(R.id.et_title)).setText("Gamma");
        assertTrue(save.isEnabled());
        save.performClick();
        assertTrue(form.isFinishing());
        List<Map<String, String>> rows = query(Mr_FeedFav.TABLE_NAME, "type = ?", "2");
        assertEquals(3, rows.size());
        assertEquals("Alpha", rows.get(0).get("title"));
        assertEquals("0", rows.get(0).get("state"));
        assertEquals("datagrand.com", rows.get(0).get("hosturl"));
        assertEquals("https://www.newrank.cn/public/info/detail.html?account=b", rows.get(1).get("url"));
        assertEquals("2", rows.get(1).get("state"));
        assertEquals("http://www.aiweibang.com/u/9", rows.get(2).get("url"));
        assertEquals("Gamma", rows.get(2).get("title"));

        subs.refreshAdapter("");
        RecyclerView list = findRecycler(subs.getView());
        assertEquals(List.of("Gamma", "Beta", "Alpha"), titles(list));
        // pause Gamma, resume Beta
        tapRow(list, 0);
        tapInDialog("暂停订阅");
        assertEquals("2", query(Mr_FeedFav.TABLE_NAME, "title = ?", "Gamma").get(0).get("state"));
        tapRow(list, 1);
        tapInDialog("恢复订阅");
        assertEquals("0", query(Mr_FeedFav.TABLE_NAME, "title = ?", "Beta").get(0).get("state"));
        // share link
        tapRow(list, 2);
        tapInDialog("分享链接");
        Intent chooser = nextStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[Alpha==http://www.datagrand.com/a.html]", send.getStringExtra(Intent.EXTRA_TEXT));
        // delete Alpha
        tapRow(list, 2);
        tapInDialog("删除");
        tapInDialog("确认删除");
        assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(query(Mr_FeedFav.TABLE_NAME, "title = ?", "Alpha").isEmpty());

        // import from the bundled lists
        shadowOf(feed).clickMenuItem(R.id.action_import_from_fav);
        idle();
        List<Map<String, String>> imported = query(Mr_FeedFav.TABLE_NAME, "type = ? and hosturl = ?", "2", "newrank.cn");
        assertEquals(2, imported.size());
        assertTrue(titles(list).contains("新榜示例"));
        assertEquals(5, list.getAdapter().getItemCount());

        // import from a chosen file: its lines go to AddFeedItemActivity
        File file = new File(app().getExternalFilesDir(null), "feeds.txt");
        org.apache.commons.io.FileUtils.writeStringToFile(file, "[Delta==http://www.gsdata.cn/rank/wxdetail?wxname=d]", "UTF-8");
        shadowOf(feed).clickMenuItem(R.id.action_import_all);
        idle();
        subs.onSelectFiles(new File[]{file});
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, 5000);
        AddFeedItemActivity form2 = start(AddFeedItemActivity.class, nextStarted());
        form2.findViewById(R.id.unBlack_btn).performClick();
        assertEquals("0", query(Mr_FeedFav.TABLE_NAME, "title = ?", "Delta").get(0).get("state"));
    }

    /** Job 2: 推荐 - the bundled list, subscribe and unsubscribe, seed Mr_FeedSrc. */
    @Test
    public void recommended() throws Exception {
        FeedActivity feed = openFeedActivity();
        FeedOnlineFragment online = page(feed, 2);
        RecyclerView list = findRecycler(online.getView());
        List<String> shown = titles(list);
        assertEquals(3, shown.size());
        assertTrue(shown.containsAll(List.of("清博示例", "传送门示例", "新榜示例")));
        int cs = shown.indexOf("传送门示例");
        tapRow(list, cs);
        tapInDialog("添加订阅");
        assertEquals("订阅成功:传送门示例", ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> subs = query(Mr_FeedFav.TABLE_NAME, "type = ?", "2");
        assertEquals("http://chuansong.me/account/cs_demo", subs.get(0).get("url"));
        tapRow(list, cs);
        tapInDialog("取消订阅");
        assertTrue(query(Mr_FeedFav.TABLE_NAME, "type = ?", "2").isEmpty());

        feed.findViewById(R.id.fab).performClick();
        idle();
        List<Map<String, String>> srcs = query(com.dalteria.myreader.db.dao.Mr_FeedSrc.TABLE_NAME, "1 = 1");
        assertEquals(3, srcs.size());
        assertTrue(srcs.stream().anyMatch(m -> "http://www.gsdata.cn/rank/wxdetail?wxname=gs_demo".equals(m.get("url"))
                && "清博示例".equals(m.get("title"))));
        assertTrue(com.dalteria.myreader.utils.PreferencesUtils.getBoolean(app(), "feed_online_inited", false));
    }
}
