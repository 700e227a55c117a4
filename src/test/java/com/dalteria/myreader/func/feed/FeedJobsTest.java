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

    @org.junit.Before
    public void freshData() throws Exception { freshDatabase(); }

    /** Subscriptions - add one and a batch, refuse empty, list, pause, resume, delete, share, import. */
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
        ((EditText) form.findViewById(R.id.et_url)).setText(   // "[Foo==]" has no url: skipped, the rest saved
                "[Foo==]\n[Alpha==http://www.datagrand.com/a.html]\n[Beta##https://www.newrank.cn/public/info/detail.html?account=b]\n#skip\nhttp://www.aiweibang.com/u/9");
        ((EditText) form.findViewById(R.id.et_title)).setText("Gamma");
        assertTrue(save.isEnabled());
        save.performClick();
        assertTrue(form.isFinishing());
        RecyclerView list = findRecycler(subs.getView());
        shadowOf(feed).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitFor(() -> titles(list).size() == 3, 5000);   // back on 已订阅列表 the list shows what was added
        List<Map<String, String>> rows = query(Mr_FeedFav.TABLE_NAME, "type = ?", "2");
        assertEquals(3, rows.size());
        assertEquals("Alpha", rows.get(0).get("title"));
        assertEquals("0", rows.get(0).get("state"));
        assertEquals("datagrand.com", rows.get(0).get("hosturl"));
        assertEquals("https://www.newrank.cn/public/info/detail.html?account=b", rows.get(1).get("url"));
        assertEquals("2", rows.get(1).get("state"));
        assertEquals("http://www.aiweibang.com/u/9", rows.get(2).get("url"));
        assertEquals("Gamma", rows.get(2).get("title"));

        assertEquals(List.of("Gamma", "Beta", "Alpha"), titles(list));
        // pause Gamma, resume Beta; an article of Gamma's account keeps its own state
        article("http://www.aiweibang.com/u/9", "G1", "https://mp.weixin.qq.com/s/g1", "2026-01-01 00:00:00");
        article("https://www.newrank.cn/public/info/detail.html?account=nr_demo", "N1", "https://mp.weixin.qq.com/s/n1", "2026-01-01 00:00:00");
        tapRow(list, 0);
        tapInDialog("暂停订阅");
        assertEquals("2", query(Mr_FeedFav.TABLE_NAME, "title = ?", "Gamma").get(0).get("state"));
        assertEquals("0", query(Mr_FeedFav.TABLE_NAME, "title = ?", "G1").get(0).get("state"));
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
        assertEquals("0", query(Mr_FeedFav.TABLE_NAME, "title = ?", "N1").get(0).get("type"));
        assertTrue(titles(list).contains("新榜示例"));
        assertEquals(5, list.getAdapter().getItemCount());

        // import from a file ticked in the chooser: its lines go to AddFeedItemActivity
        File file = new File(com.dalteria.myreader.core.DirectoryHelper.getAppDataDir(true), "my-feeds.txt");
        org.apache.commons.io.FileUtils.writeStringToFile(file, "[Delta==http://www.gsdata.cn/rank/wxdetail?wxname=d]\n#comment\n[Epsilon==http://chuansong.me/account/e]", "UTF-8");
        shadowOf(app()).clearNextStartedActivities();
        shadowOf(feed).clickMenuItem(R.id.action_import_all);
        idle();
        android.app.Dialog files = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        com.dalteria.myreader.MainJobsTest.clickRow(files, "my-feeds.txt");
        files.findViewById(R.id.filechooser_btn_confirm).performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, 5000);
        Intent fromFile = nextStarted();
        AddFeedItemActivity form2 = start(AddFeedItemActivity.class, fromFile);
        form2.findViewById(R.id.unBlack_btn).performClick();
        assertEquals("0", query(Mr_FeedFav.TABLE_NAME, "title = ?", "Delta").get(0).get("state"));
        assertEquals("http://chuansong.me/account/e", query(Mr_FeedFav.TABLE_NAME, "title = ?", "Epsilon").get(0).get("url"));
    }

    /** 推荐 - the bundled list, subscribe and unsubscribe, seed Mr_FeedSrc. */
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

        // multi-select: 订阅 saves the ticked rows as subscriptions, 取消订阅 takes just those rows off the list
        shadowOf(feed).clickMenuItem(R.id.action_mulitchoice);
        tapRow(list, 0);
        tapRow(list, 1);
        com.dalteria.myreader.core.IViewAdapter rows = (com.dalteria.myreader.core.IViewAdapter) list.getAdapter();
        List<String> ticked = List.of(rows.getValueAt(0), rows.getValueAt(1));
        findText(feed.getWindow().getDecorView(), "订阅").performClick();
        for (String url : ticked)
            waitFor(() -> query(Mr_FeedFav.TABLE_NAME, "type = ? and url = ?", "2", url).size() == 1, 5000);
        findText(feed.getWindow().getDecorView(), "取消订阅").performClick();
        waitFor(() -> titles(list).size() == 1, 5000);
        assertEquals(List.of(shown.get(2)), titles(list));

        // seeding is the FAB of the 推荐 page; FeedActivity shows the FAB on its first two pages only,
        // so it is pressed where 推荐 comes first: FeedActivity as the feeds menu entry opens it
        Intent menuEntry = new Intent(app(), FeedActivity.class).putExtra("function_name", "推荐订阅")
                .putExtra("function_filter", FeedOnlineFragment.class.getName());
        FeedActivity byMenu = start(FeedActivity.class, menuEntry);
        assertTrue(page(byMenu, 0) instanceof FeedOnlineFragment);
        assertEquals(android.view.View.VISIBLE, byMenu.findViewById(R.id.fab).getVisibility());
        byMenu.findViewById(R.id.fab).performClick();
        idle();
        List<Map<String, String>> srcs = query(com.dalteria.myreader.db.dao.Mr_FeedSrc.TABLE_NAME, "1 = 1");
        assertEquals(3, srcs.size());
        assertTrue(srcs.stream().anyMatch(m -> "http://www.gsdata.cn/rank/wxdetail?wxname=gs_demo".equals(m.get("url"))
                && "清博示例".equals(m.get("title"))));
        assertTrue(com.dalteria.myreader.utils.PreferencesUtils.getBoolean(app(), "feed_online_inited", false));
    }

    static String testPage(String name) throws Exception {
        String html = new String(FeedJobsTest.class.getResourceAsStream("/feed/" + name).readAllBytes(), "UTF-8");
        return html.replace("TODAY", com.dalteria.myreader.utils.DateUtils.getCurrentDate("yyyy-MM-dd"));
    }

    static void subscribe(String title, String url) {
        Mr_FeedFav fav = new Mr_FeedFav();
        fav.setTitle(title);
        fav.setUrl(url);
        fav.setHostUrl(com.dalteria.myreader.core.MyReaderHelper.getHostDomain(url));
        fav.setType(2);
        com.dalteria.myreader.db.DataBaseProxy.getInstance(app()).dbReplace(fav, Map.of("url", url, "type", "2"));
    }

    static final String[][] SITES = {
            {"newrank.html", "https://www.newrank.cn/public/info/detail.html?account=nr", "新榜文章一", "新榜号-新榜"},
            {"datagrand.html", "http://www.datagrand.com/weixin/dg.html", "达观文章一", "达观号微信公众号文章-达观"},
            {"aiweibang.html", "http://www.aiweibang.com/u/1", "爱微帮文章一", "爱微帮号-爱微帮"},
            {"gsdata.html", "http://www.gsdata.cn/rank/wxdetail?wxname=gs", "清博文章一", "清博号-清博指数"},
            {"wxb.html", "https://data.wxb.com/details/x", "微小宝文章一", "微小宝号-微小宝"},
            {"chuansong.html", "http://chuansong.me/account/cs", "传送门文章一", "传送门号-传送门"},
    };

    /** One account's article list per site: the page goes to the code's JavaScript interface. */
    @Test
    public void articleListPerSite() throws Exception {
        for (String[] site : SITES) subscribe(site[0], site[1]);
        FeedActivity feed = openFeedActivity();
        FeedFavListFragment subs = page(feed, 1);
        RecyclerView list = findRecycler(subs.getView());
        for (String[] site : SITES) {
            subs.refreshAdapter(site[0]);
            tapRow(list, 0);
            tapInDialog("获取列表");
            Intent open = nextStarted();
            FetchFeedNewsListActivity screen = (FetchFeedNewsListActivity) start(
                    (Class<FetchFeedNewsListActivity>) Class.forName(open.getComponent().getClassName()), open);
            android.webkit.WebView web = screen.findViewById(R.id.webView);
            assertEquals(site[1], shadowOf(web).getLastLoadedUrl());
            Object js = shadowOf(web).getJavascriptInterface("injectedObject");
            ((FetchFeedNewsListActivity.JavaSourceObject) js).getSource(site[1], testPage(site[0]));
            idle();
            List<Map<String, String>> stored = query(Mr_FeedFav.TABLE_NAME, "type = ? and url = ?", "0", site[1]);
            assertEquals(site[0], 2, stored.size());
            assertEquals(site[0], site[2], stored.get(0).get("title"));
            assertEquals(site[0], site[3], stored.get(0).get("author"));
            assertTrue(site[0], stored.get(0).get("updatetime").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:00:00"));
            RecyclerView articles = screen.findViewById(R.id.recyclerview);
            assertEquals(site[0], 2, articles.getAdapter().getItemCount());
            if (site[0].startsWith("newrank")) {
                shadowOf(app()).clearStartedServices();
                tapRow(articles, 0);
                tapInDialog("离线保存");
                Intent offline = shadowOf(app()).getNextStartedService();
                assertEquals(com.dalteria.myreader.services.OfflineService.class.getName(), offline.getComponent().getClassName());
                assertTrue(offline.getStringExtra("myreader.EXTRA_OFFLINE_DATA").contains("https://mp.weixin.qq.com/s/nr1,新榜文章一_"));
            }
            screen.finish();
        }
        // zhangzishi listings become offline tasks, each link once
        String zzs = "https://www.zhangzishi.cc/category/x";
        subscribe("zhangzishi", zzs);
        subs.refreshAdapter("zhangzishi");
        tapRow(list, 0);
        tapInDialog("获取列表");
        Intent open = nextStarted();
        assertEquals(com.dalteria.myreader.func.feed.fragment.FetchZhangzishiListActivity.class.getName(), open.getComponent().getClassName());
        FetchFeedNewsListActivity screen = start(com.dalteria.myreader.func.feed.fragment.FetchZhangzishiListActivity.class, open);
        FetchFeedNewsListActivity.JavaSourceObject js = (FetchFeedNewsListActivity.JavaSourceObject)
                shadowOf((android.webkit.WebView) screen.findViewById(R.id.webView)).getJavascriptInterface("injectedObject");
        js.getSource(zzs, testPage("zhangzishi.html"));
        assertEquals("已发现2条新链接！", ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> tasks = query(com.dalteria.myreader.db.dao.Mr_TaskList.TABLE_NAME, "websrc = ?", "涨姿势");
        assertEquals(2, tasks.size());
        assertEquals("https://www.zhangzishi.cc/post/1.html", tasks.get(0).get("url"));
        js.getSource(zzs, testPage("zhangzishi.html"));
        assertEquals("已发现0条新链接！", ShadowToast.getTextOfLatestToast());

        // a bh.sb subscription opens its own list, not the browser
        String bh = "https://bh.sb/category/daily/";
        subscribe("bhsb", bh);
        subs.refreshAdapter("bhsb");
        tapRow(list, 0);
        tapInDialog("获取列表");
        open = nextStarted();
        assertEquals(com.dalteria.myreader.func.feed.fragment.FetchBohaishibeiListActivity.class.getName(), open.getComponent().getClassName());
        screen = start(com.dalteria.myreader.func.feed.fragment.FetchBohaishibeiListActivity.class, open);
        ((FetchFeedNewsListActivity.JavaSourceObject) shadowOf((android.webkit.WebView) screen.findViewById(R.id.webView))
                .getJavascriptInterface("injectedObject")).getSource(bh, testPage("bhsb.html"));
        assertEquals("已发现2条新链接！", ShadowToast.getTextOfLatestToast());
        assertEquals("https://bh.sb/post/2/", query(com.dalteria.myreader.db.dao.Mr_TaskList.TABLE_NAME, "websrc = ?", "博海拾贝").get(1).get("url"));
        // reading the same page again keeps one task an article
        ((FetchFeedNewsListActivity.JavaSourceObject) shadowOf((android.webkit.WebView) screen.findViewById(R.id.webView))
                .getJavascriptInterface("injectedObject")).getSource(bh, testPage("bhsb.html"));
        assertEquals(2, query(com.dalteria.myreader.db.dao.Mr_TaskList.TABLE_NAME, "websrc = ?", "博海拾贝").size());
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String snackbarText(android.app.Activity a) {
        android.widget.TextView t = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? "" : String.valueOf(t.getText());
    }

    /** 新鲜事 in the foreground (aiweibang over plain HTTP, newrank through the WebView), then failed items and retry. */
    @Test
    public void freshNewsForeground() throws Exception {
        java.io.File dir = new java.io.File(FeedJobsTest.class.getResource("/feed").toURI());
        try (com.dalteria.stubs.StandInServer awb = new com.dalteria.stubs.StandInServer()) {
            awb.handle("/u/", ex -> com.dalteria.stubs.StandInServer.send(ex, 200, "text/html; charset=utf-8",
                    testPageUnchecked("aiweibang.html").getBytes("UTF-8")));
            String awbUrl = awb.url().replace("127.0.0.1", "www.aiweibang.com") + "/u/1";
            String nrUrl = "https://www.newrank.cn/public/info/detail.html?account=nr";
            String nr2Url = "https://www.newrank.cn/public/info/detail.html?account=nr2";
            subscribe("AWB", awbUrl);
            subscribe("NR2", nr2Url);
            subscribe("NR", nrUrl);
            FeedActivity feed = openFeedActivity();
            FeedNewestFragment newest = page(feed, 0);
            RecyclerView list = findRecycler(newest.getView());
            assertEquals("所有新鲜事", titles(list).get(0));
            tapRow(list, 0);
            tapInDialog("获取新鲜事");
            Map<String, String> pages = Map.of(nr2Url, testPage("newrank.html"),
                    "https://www.newrank.cn/public/info/detail.html?account=rmrbwx", testPage("newrank.html"));
            java.util.Set<String> served = new java.util.HashSet<>();
            boolean rendered = false;
            long end = System.currentTimeMillis() + 60000;
            while (field(newest, "snackbar") != null) {
                assertTrue("fetch timed out", System.currentTimeMillis() < end);
                servePages(feed.getWindow().getDecorView(), pages, served);
                // NR's page is first read before its article list has rendered; the list is there
                // some seconds later, when the code reads the page again (500 ms on its clock)
                android.webkit.WebView web = (android.webkit.WebView) field(newest, "web_view");
                String last = web == null ? null : shadowOf(web).getLastLoadedUrl();
                if (nrUrl.equals(last)) {
                    ((FeedNewestFragment.JavaSourceObject) shadowOf(web).getJavascriptInterface("injectedObject"))
                            .getSource(nrUrl, "<html><body></body></html>");
                    for (long t = System.currentTimeMillis() + 6000; System.currentTimeMillis() < t; Thread.sleep(100)) idle();
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
                } else if (last != null && last.startsWith("javascript:") && !rendered) {
                    ((FeedNewestFragment.JavaSourceObject) shadowOf(web).getJavascriptInterface("injectedObject"))
                            .getSource(nrUrl, testPage("newrank.html"));
                    rendered = true;
                }
                idle();
                Thread.sleep(100);
            }
            assertTrue(awb.requests.contains("/u/1"));
            List<Map<String, String>> awbRows = query(Mr_FeedFav.TABLE_NAME, "type = ? and url = ?", "0", awbUrl);
            assertEquals(2, awbRows.size());
            assertEquals("爱微帮文章一", awbRows.get(0).get("title"));
            assertEquals(2, query(Mr_FeedFav.TABLE_NAME, "type = ? and url = ?", "0", nrUrl).size());
            assertEquals(2, query(Mr_FeedFav.TABLE_NAME, "type = ? and url = ?", "0", nr2Url).size());
            List<String> shown = titles(list);
            assertEquals(3, shown.size());
            assertTrue(String.valueOf(shown), shown.get(1).startsWith("爱微帮的新鲜事") || shown.get(2).startsWith("爱微帮的新鲜事"));
        }

        // a subscription with no articles is a failed item; retry opens the batch screen
        String dgUrl = "http://www.datagrand.com/weixin/dg.html";
        subscribe("DG", dgUrl);
        FeedActivity feed = openFeedActivity();
        FeedNewestFragment newest = page(feed, 0);
        tapRow(findRecycler(newest.getView()), 0);
        tapInDialog("重试失败项目");
        assertEquals("发现1条失败项", ShadowToast.getTextOfLatestToast());
        Intent retry = nextStarted();
        assertEquals(1, retry.getStringArrayListExtra("EXTRA_DATA_LIST").size());
        com.dalteria.myreader.func.feed.fragment.FetchFeedListActivity batch =
                start(com.dalteria.myreader.func.feed.fragment.FetchFeedListActivity.class, retry);
        java.util.Set<String> served = new java.util.HashSet<>();
        Map<String, String> pages = Map.of(dgUrl, testPage("datagrand.html"));
        long end = System.currentTimeMillis() + 30000;
        while (!batch.isFinishing()) {
            assertTrue("retry timed out", System.currentTimeMillis() < end);
            servePages(batch.getWindow().getDecorView(), pages, served);
            idle();
            Thread.sleep(100);
        }
        assertEquals(2, query(Mr_FeedFav.TABLE_NAME, "type = ? and url = ?", "0", dgUrl).size());
    }

    /** The batch screen of 重试失败项目 keeps its queue when the phone turns (no configChanges). */
    @Test
    public void retryBatchSurvivesRotation() throws Exception {
        subscribe("DG", "http://www.datagrand.com/weixin/dg.html");
        FeedNewestFragment newest = page(openFeedActivity(), 0);
        tapRow(findRecycler(newest.getView()), 0);
        tapInDialog("重试失败项目");
        org.robolectric.android.controller.ActivityController<com.dalteria.myreader.func.feed.fragment.FetchFeedListActivity> batch =
                org.robolectric.Robolectric.buildActivity(com.dalteria.myreader.func.feed.fragment.FetchFeedListActivity.class, nextStarted()).setup();
        batch.recreate();
        assertTrue(String.valueOf(batch.get().getSupportActionBar().getTitle()).startsWith("还剩"));
        batch.pause().stop().destroy();
    }

    static String testPageUnchecked(String name) {
        try { return testPage(name); } catch (Exception e) { throw new RuntimeException(e); }
    }

    static Intent nextServiceIntent(Class<?> cls) {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** 新鲜事 through FeedNewsService, mode 0 (HooliganFeedNewsActivity) and mode 1 (HooliganFeedNewsListActivity). */
    @Test
    public void freshNewsService() throws Exception {
        String gsUrl = "http://www.gsdata.cn/rank/wxdetail?wxname=gs";
        subscribe("GS", gsUrl);
        Map<String, String> pages = Map.of(gsUrl, testPage("gsdata.html"));
        FeedActivity feed = openFeedActivity();
        com.dalteria.myreader.services.FeedNewsService service = (com.dalteria.myreader.services.FeedNewsService) boundService;
        page(feed, 0);
        shadowOf(app()).clearStartedServices();
        feed.findViewById(R.id.fab).performClick();   // okPressed: mode 0
        Intent start = nextServiceIntent(service.getClass());
        assertEquals(0, start.getIntExtra("EXTRA_TYPE", -1));
        service.onStartCommand(start, 0, 1);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, 10000);
        Intent open = nextStarted();
        assertEquals(com.dalteria.myreader.ext.HooliganFeedNewsActivity.class.getName(), open.getComponent().getClassName());
        android.app.Activity hooligan = start(com.dalteria.myreader.ext.HooliganFeedNewsActivity.class, open);
        assertEquals(1, servePages(hooligan.getWindow().getDecorView(), pages, new java.util.HashSet<>()));
        Intent finished = nextServiceIntent(service.getClass());
        assertEquals("true", finished.getStringExtra("FEEDNEWS_FINISHED"));
        service.onStartCommand(finished, 0, 2);
        waitFor(() -> snackbarText(feed).startsWith("获取到2条GS的新鲜事"), 20000);
        assertEquals(2, query(Mr_FeedFav.TABLE_NAME, "type = ? and url = ? and state = ?", "0", gsUrl, "0").size());

        // mode 1: the service connection drops, FeedActivity restarts the service in list mode
        com.dalteria.myreader.db.DataBaseProxy.getInstance(app()).dbDelete(Mr_FeedFav.TABLE_NAME, "type = ?", new String[]{"0"});
        java.util.concurrent.atomic.AtomicBoolean running = (java.util.concurrent.atomic.AtomicBoolean) field(service, "isRunning");
        waitFor(() -> !running.get(), 15000);   // the mode-0 task ends and stops the service
        shadowOf(app()).clearStartedServices();
        for (android.content.ServiceConnection c : new java.util.ArrayList<>(shadowOf(app()).getBoundServiceConnections()))
            c.onServiceDisconnected(new android.content.ComponentName(app(), service.getClass()));
        Intent restart = nextServiceIntent(service.getClass());   // the rebind
        if (restart.getAction() == null) restart = nextServiceIntent(service.getClass());
        assertEquals(1, restart.getIntExtra("EXTRA_TYPE", -1));
        service.onStartCommand(restart, 0, 3);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, 10000);
        Intent openList = nextStarted();
        assertEquals(com.dalteria.myreader.ext.HooliganFeedNewsListActivity.class.getName(), openList.getComponent().getClassName());
        android.app.Activity lister = start(com.dalteria.myreader.ext.HooliganFeedNewsListActivity.class, openList);
        java.util.Set<String> served = new java.util.HashSet<>();
        waitFor(() -> {
            try { servePages(lister.getWindow().getDecorView(), pages, served); } catch (Exception e) { throw new RuntimeException(e); }
            return snackbarText(feed).startsWith("获取到2条GS的新鲜事");
        }, 30000);
        assertEquals(2, query(Mr_FeedFav.TABLE_NAME, "type = ? and url = ?", "0", gsUrl).size());
        for (Intent b : shadowOf(app()).getBroadcastIntents())   // the list screen's progress and token reach this app alone
            if (com.dalteria.myreader.services.FeedNewsService.INTENTFILTER_FEED_NEWS.equals(b.getAction())) assertEquals(app().getPackageName(), b.getPackage());
        service.onStartCommand(new Intent().putExtra("USER_CANCELLED_ALL", "true"), 0, 4);
    }

    static void article(String accountUrl, String title, String href, String updatetime) {
        Mr_FeedFav a = new Mr_FeedFav();
        a.setTitle(title);
        a.setUrl(accountUrl);
        a.setHref(href);
        a.setHostUrl(com.dalteria.myreader.core.MyReaderHelper.getHostDomain(accountUrl));
        a.setType(0);
        a.setUpdateTime(updatetime);
        com.dalteria.myreader.db.DataBaseProxy.getInstance(app()).dbReplace(a, Map.of("href", href, "type", "0"));
    }

    /** Articles per account - newest, failed, mark done, clear. */
    @Test
    public void articlesPerAccount() throws Exception {
        String nrUrl = "https://www.newrank.cn/public/info/detail.html?account=nr";
        String gsUrl = "http://www.gsdata.cn/rank/wxdetail?wxname=gs";
        subscribe("NR", nrUrl);
        subscribe("GS", gsUrl);
        String today = com.dalteria.myreader.utils.DateUtils.getCurrentDate("yyyy-MM-dd");
        article(nrUrl, "Today1", "https://mp.weixin.qq.com/s/t1", today + " 08:00:00");
        article(nrUrl, "Today2", "https://mp.weixin.qq.com/s/t2", today + " 09:00:00");
        article(nrUrl, "Old", "https://mp.weixin.qq.com/s/old", "2020-01-01 08:00:00");

        FeedActivity feed = openFeedActivity();
        RecyclerView rows = findRecycler(((FeedNewestFragment) page(feed, 0)).getView());
        tapRow(rows, 0);
        tapInDialog("查看最近订阅");
        GetFeedFavListActivity newest = start(GetFeedFavListActivity.class, nextStarted());
        RecyclerView list = newest.findViewById(R.id.recyclerview);
        List<String> shown = titles(list);
        assertTrue(String.valueOf(shown), shown.containsAll(List.of("Today1 - NR", "Today2 - NR")));
        assertFalse(String.valueOf(shown), shown.contains("Old - NR"));

        tapRow(rows, 0);
        tapInDialog("查看失败项");
        GetFeedFavListActivity fails = start(GetFeedFavListActivity.class, nextStarted());
        List<String> failed = titles(fails.findViewById(R.id.recyclerview));
        assertTrue(String.valueOf(failed), failed.contains("GS"));
        assertFalse(String.valueOf(failed), failed.contains("NR") || failed.contains("Today1 - NR"));

        shadowOf(newest).clickMenuItem(R.id.action_state_done);
        tapInDialog("全部完成");
        assertEquals(3, query(Mr_FeedFav.TABLE_NAME, "type = ? and state = ?", "0", "3").size());

        shadowOf(newest).clickMenuItem(R.id.action_clear);
        tapInDialog("全部删除");
        assertTrue(query(Mr_FeedFav.TABLE_NAME, "type = ?", "0").isEmpty());
        assertEquals(2, query(Mr_FeedFav.TABLE_NAME, "type = ?", "2").size());
        waitFor(() -> !titles(list).contains("Today1 - NR") && titles(list).contains("NR"), 10000);
    }

    static void sortBy(FeedActivity feed, int field, boolean desc) {
        shadowOf(feed).clickMenuItem(R.id.action_sort_by);
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(feed).getNextStartedActivityForResult();
        assertEquals(1024, req.requestCode);
        OrderByFeedActivity form = start(OrderByFeedActivity.class, req.intent);
        ((android.widget.RadioButton) form.findViewById(field)).setChecked(true);
        ((android.widget.CheckBox) form.findViewById(R.id.cb_orderby)).setChecked(desc);
        findText(form.getWindow().getDecorView(), "确定").performClick();
        assertTrue(form.isFinishing());
        shadowOf(feed).receiveResult(req.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
    }

    /** OrderByFeedActivity's choice changes the order the lists show. */
    @Test
    public void sortOrder() throws Exception {
        subscribe("Bravo", "http://www.datagrand.com/2");
        subscribe("Alpha", "http://www.datagrand.com/3");
        subscribe("Charlie", "http://www.datagrand.com/1");
        FeedActivity feed = openFeedActivity();
        FeedFavListFragment subs = page(feed, 1);
        RecyclerView list = findRecycler(subs.getView());
        assertEquals(List.of("Charlie", "Alpha", "Bravo"), titles(list));
        sortBy(feed, R.id.ck_orderby_title, false);
        assertEquals("title", com.dalteria.myreader.utils.PreferencesUtils.getString(app(), "feed_orderby"));
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), titles(list));
        sortBy(feed, R.id.ck_orderby_src, true);
        assertEquals("url", com.dalteria.myreader.utils.PreferencesUtils.getString(app(), "feed_orderby"));
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), titles(list));
        sortBy(feed, R.id.ck_orderby_src, false);
        assertEquals(List.of("Charlie", "Bravo", "Alpha"), titles(list));
        FeedOnlineFragment online = page(feed, 2);
        online.refreshAdapter("");
        assertEquals(List.of("传送门示例", "清博示例", "新榜示例"), titles(findRecycler(online.getView())));
    }
}
