package com.dalteria.myreader.func.rss;

import static com.dalteria.myreader.func.rss.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import androidx.recyclerview.widget.RecyclerView;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_RssFeed;
import com.dalteria.myreader.services.OfflineService;
import com.dalteria.myreader.services.RssFeedService;
import com.dalteria.stubs.StandInServer;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** The RSS reader, from RssReaderActivity's intent, against feeds served by a stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RssReaderJobsTest {
    private StandInServer web;
    private Application app;
    private ServiceController<RssFeedService> service;

    @Before
    public void setUp() throws Exception {
        freshDatabase();
        app = RuntimeEnvironment.getApplication();
        web = new StandInServer().serveDir("/", resource("rss"));
        service = Robolectric.buildService(RssFeedService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RssFeedService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        web.close();
    }

    private RssReaderActivity open() {
        RssReaderActivity a = Robolectric.buildActivity(RssReaderActivity.class, new Intent(app, RssReaderActivity.class)).setup().get();
        idle();
        return a;
    }

    private void subscribe(String url, EnumState state) {
        Mr_RssFeed f = new Mr_RssFeed();
        f.setUrl(url);
        f.setTitle(url);
        f.setState(state);
        Map<String, String> where = new HashMap<>();
        where.put("url", url);
        DataBaseProxy.getInstance(app).dbReplace(f, where);
    }

    /** The add screen refuses an empty field, takes one url, then a batch; rows get the feed's title, a ## line stays paused. */
    @Test
    public void addFeeds() throws Exception {
        RssReaderActivity a = open();
        RssFeedListFragment feeds = page(a, 1);
        for (String text : new String[]{web.url() + "/feed1.xml",
                "# comment\n[two##" + web.url() + "/feed2.xml]\n[three==" + web.url() + "/feed3.xml]"}) {
            a.findViewById(R.id.fab).performClick();
            idle();
            ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(AddRssFeedActivity.class.getName(), started.intent.getComponent().getClassName());
            AddRssFeedActivity add = Robolectric.buildActivity(AddRssFeedActivity.class, started.intent).setup().get();
            Button save = add.findViewById(R.id.unBlack_btn);
            assertFalse("empty field refused", save.isEnabled());
            ((EditText) add.findViewById(R.id.et_url)).setText(text);
            assertTrue(save.isEnabled());
            save.performClick();
            waitFor("add screen closes", 20000, add::isFinishing);
            shadowOf(a).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
            idle();
        }
        List<Map<String, String>> rows = rows(app, "select * from Mr_RssFeed order by url");
        assertEquals(3, rows.size());
        assertEquals("测试频道一", rows.get(0).get("title"));
        assertEquals(web.url() + "/site/", rows.get(0).get("link"));
        assertEquals("0", rows.get(0).get("state"));
        assertEquals("测试频道二", rows.get(1).get("title"));
        assertEquals(String.valueOf(EnumState.PAUSE.state), rows.get(1).get("state"));
        assertEquals("国标频道", rows.get(2).get("title"));
        assertEquals("0", rows.get(2).get("state"));
        assertTrue(new File(DirectoryHelper.getIconFolder(), "http..127.0.0.1" + web.url().replaceAll(".*:", "") + ".site..favicon.ico").isFile());
        List<String> listed = shown(recycler(feeds.getView()), "title");
        assertTrue(listed.toString(), listed.containsAll(Arrays.asList("测试频道一", "测试频道二", "国标频道")));
    }

    /** Subscription lines: the field comes from the clipboard or EXTRA_TEXT; comments and blank lines are skipped; a url without scheme is read over http. */
    @Test
    public void subscriptionLineRules() throws Exception {
        String host = web.url().substring("http://".length());
        android.content.ClipboardManager clip = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(android.content.ClipData.newPlainText("feeds", "#[old==http://" + host + "/feed2.xml]\n\n" + host + "/feed3.xml"));
        AddRssFeedActivity pasted = Robolectric.buildActivity(AddRssFeedActivity.class, new Intent(app, AddRssFeedActivity.class)).setup().get();
        assertEquals("清空", ((Button) pasted.findViewById(R.id.addBlackUrl_btn)).getText().toString());
        pasted.findViewById(R.id.unBlack_btn).performClick();
        waitFor("saved", 20000, pasted::isFinishing);

        AddRssFeedActivity shared = Robolectric.buildActivity(AddRssFeedActivity.class,
                new Intent(app, AddRssFeedActivity.class).putExtra("EXTRA_TEXT", web.url() + "/feed1.xml")).setup().get();
        assertTrue(((Button) shared.findViewById(R.id.unBlack_btn)).isEnabled());
        shared.findViewById(R.id.unBlack_btn).performClick();
        waitFor("saved", 20000, shared::isFinishing);

        List<Map<String, String>> rows = rows(app, "select url, title from Mr_RssFeed order by title");
        assertEquals(2, rows.size());
        assertEquals("国标频道", rows.get(0).get("title"));
        assertEquals(host + "/feed3.xml", rows.get(0).get("url"));
        assertEquals("测试频道一", rows.get(1).get("title"));
    }

    /** One feed's items show, once each after a refresh; one is saved offline; 全部删除 deletes the feed's stored items and empties the list. */
    @Test
    public void oneFeedsItems() throws Exception {
        Intent it = new Intent(app, GetRssItemListActivity.class).putExtra("url", web.url() + "/feed1.xml").putExtra("title", "one");
        GetRssItemListActivity a = Robolectric.buildActivity(GetRssItemListActivity.class, it).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerview);
        waitFor("items", 15000, () -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("第一篇文章", "第二篇文章"), shown(list, "title"));
        shadowOf(a).clickMenuItem(R.id.action_refresh);   // fetched again: the list keeps one row per item
        java.util.concurrent.CountDownLatch fetched = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);   // runs once the fetch is done
        assertTrue(fetched.await(15, java.util.concurrent.TimeUnit.SECONDS));
        idle();
        assertEquals(Arrays.asList("第一篇文章", "第二篇文章"), shown(list, "title"));
        longPress(list, 0);
        tapInDialog("离线保存");
        assertEquals(1, rows(app, "select * from Mr_TaskList where url = '" + web.url() + "/a/1.html'").size());
        assertEquals(web.url() + "/a/1.html", shown(list, "url").get(0));
        assertEquals(String.valueOf(EnumState.DONE.state), shown(list, "state").get(0));

        // 全部删除 deletes this feed's stored items and empties the list; another feed's items stay.
        for (String feed : new String[]{"/feed1.xml", "/feed3.xml"}) {
            com.dalteria.myreader.db.dao.Mr_RssItem stored = new com.dalteria.myreader.db.dao.Mr_RssItem();
            stored.setFeedUrl(web.url() + feed);
            stored.setUrl(web.url() + feed + "#stored");
            DataBaseProxy.getInstance(app).dbAdd(stored);
        }
        shadowOf(a).clickMenuItem(R.id.action_clear);
        confirmAlertSheet();
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor("feed's items deleted", 5000, () -> rows(app, "select * from Mr_RssItem where feed_url like '%/feed1.xml'").isEmpty());
        assertEquals(1, rows(app, "select * from Mr_RssItem where feed_url like '%/feed3.xml'").size());
    }

    /** The service fetches every active feed; the items tab lists them; search, sort, mark read, clear; delete a feed. */
    @Test
    public void fetchAllAndManage() throws Exception {
        subscribe(web.url() + "/feed1.xml", EnumState.INITED);
        subscribe(web.url() + "/feed2.xml", EnumState.PAUSE);
        subscribe(web.url() + "/feed3.xml", EnumState.INITED);
        RssReaderActivity a = open();
        RssItemListFragment items = page(a, 0);
        RecyclerView list = recycler(items.getView());
        a.findViewById(R.id.fab).performClick();
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RssFeedService.class.getName(), start.getComponent().getClassName());
        service.get().onStartCommand(start, 0, 1);
        waitFor("fetch done", 30000, () -> shadowOf(service.get()).isStoppedBySelf() && list.getAdapter().getItemCount() == 3);
        idle();
        assertEquals(3, rows(app, "select * from Mr_RssItem").size());
        assertEquals("国标频道", rows(app, "select title from Mr_RssFeed where url like '%feed3.xml'").get(0).get("title"));

        a.onQueryTextSubmit("第二");
        assertEquals(Arrays.asList("第二篇文章"), shown(list, "title"));
        a.onQueryTextSubmit("篇,/a/1");  // terms are ANDed, each on title or url
        assertEquals(Arrays.asList("第一篇文章"), shown(list, "title"));
        a.onQueryTextSubmit("");

        shadowOf(a).clickMenuItem(R.id.action_sort_by);
        ShadowActivity.IntentForResult sort = shadowOf(a).getNextStartedActivityForResult();
        OrderByRssReaderActivity by = Robolectric.buildActivity(OrderByRssReaderActivity.class, sort.intent).setup().get();
        ((RadioButton) by.findViewById(R.id.ck_orderby_title)).setChecked(true);
        ((CheckBox) by.findViewById(R.id.cb_orderby)).setChecked(false);
        by.okButtonClick(null);
        shadowOf(a).receiveResult(sort.intent, Activity.RESULT_OK, shadowOf(by).getResultIntent());
        idle();
        assertEquals(Arrays.asList("中文标题", "第一篇文章", "第二篇文章"), shown(list, "title"));

        longPress(list, 1);
        tapInDialog("离线保存");
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName().equals(OfflineService.class.getName())));
        waitFor("marked read", 5000, () -> rows(app, "select * from Mr_RssItem where state = '3'").size() == 1);
        assertEquals(3, rows(app, "select * from Mr_RssFeed").size());

        shadowOf(a).clickMenuItem(R.id.action_clear);
        confirmAlertSheet();
        assertEquals(0, rows(app, "select * from Mr_RssItem").size());
        assertEquals(0, list.getAdapter().getItemCount());

        RssFeedListFragment feeds = page(a, 1);
        RecyclerView feedList = recycler(feeds.getView());
        assertEquals(3, feedList.getAdapter().getItemCount());
        longPress(feedList, 0);
        tapInDialog("删除");
        assertEquals(2, rows(app, "select * from Mr_RssFeed").size());
    }

    /** 推荐订阅 lists the bundled feeds; subscribing one stores it. */
    @Test
    public void recommendedFeeds() throws Exception {
        RssReaderActivity a = open();
        RssOnlineFragment online = page(a, 2);
        RecyclerView list = recycler(online.getView());
        waitFor("bundled feeds", 5000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        List<String> titles = shown(list, "title");
        assertTrue(titles.toString(), titles.contains("少数派"));
        int i = titles.indexOf("少数派");
        longPress(list, i);
        tapInDialog("添加订阅");
        List<Map<String, String>> rows = rows(app, "select * from Mr_RssFeed");
        assertEquals(1, rows.size());
        assertEquals("https://sspai.com/feed", rows.get(0).get("url"));
        assertEquals("0", rows.get(0).get("state"));
    }
}
