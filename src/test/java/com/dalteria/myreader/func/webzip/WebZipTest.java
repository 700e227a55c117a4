package com.dalteria.myreader.func.webzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalteria.common.widgets.text.MyTextInputLayout;
import com.dalteria.myreader.MainActivity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.api.post.TumblrGetter;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_WebPost;
import com.dalteria.myreader.db.dao.Mr_WebSite;
import com.dalteria.myreader.services.FetchPostsService;
import com.dalteria.stubs.StandInServer;
import com.dalteria.stubs.TumblrStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** 国外部落: add sites, fetch their posts, download the pictures, read post pages (stand-in demo.tumblr.com). */
@RunWith(RobolectricTestRunner.class)
public class WebZipTest {
    static final File DATA = new File("src/test/resources/webzip");
    static final String SITE = "demo.tumblr.com";
    StandInServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        forgetDatabase();
        server = TumblrStandIn.start(new File(DATA, "site"), new File(DATA, "posts.xml"));
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        forgetDatabase();
    }

    /** DataBaseProxy keeps its first database in a static; each test has a new app and database. */
    static void forgetDatabase() throws Exception {
        com.dalteria.myreader.TestStatics.reset();
    }

    // ---------------------------------------------------------------- helpers

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    DataBaseProxy db() {
        return DataBaseProxy.getInstance(app);
    }

    List<Map<String, String>> query(String sql) {
        return db().dbQuery(sql);
    }

    /** MainActivity → 国外部落: the WebZipActivity the tap starts. */
    WebZipActivity openWebZip() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        idle();
        RecyclerView list = findRecycler(main.findViewById(R.id.viewpager));
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("国外部落".contentEquals(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText())) {
                row = list.getChildAt(i);
            }
        }
        row.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebZipActivity.class.getName(), started.getComponent().getClassName());
        WebZipActivity a = Robolectric.buildActivity(WebZipActivity.class, started).setup().get();
        idle();
        return a;
    }

    static RecyclerView page(WebZipActivity a, int index) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        pager.setCurrentItem(index);
        idle();
        return findRecycler(((WebZipActivity.MyReaderAdapter) pager.getAdapter()).getItem(index).getView());
    }

    static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findRecycler(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findText(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Taps the item or button with this text in the latest dialog (ActionSheetDialog / AlertSheetDialog). */
    static void clickInDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        View v = findText(d.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
        idle();
    }

    static List<Map<String, String>> rows(RecyclerView list) {
        return ((com.dalteria.myreader.core.DefaultRecyclerViewAdapter) list.getAdapter()).getDataMaps();
    }

    long addSite(String url, String title) {
        Mr_WebSite s = new Mr_WebSite();
        s.setTitle(title);
        s.setUrl(url);
        s.setType(0);
        s.setFavicon("");
        s.setState(EnumState.INITED);
        return db().dbAdd(s);
    }

    void addPost(long siteId, String postId, String photoUrl, int state, String file) {
        Mr_WebPost p = new Mr_WebPost();
        p.setSiteId(String.valueOf(siteId));
        p.setPostId(postId);
        p.setTitle("post " + postId);
        p.setPostUrl("http://" + SITE + "/post/" + postId);
        p.setPhotoUrl(photoUrl);
        p.setState(state);
        p.setTimestamp("2016-07-08 00:00:00");
        if (file != null) p.setFileLocation(file);
        db().dbAdd(p);
    }

    // ---------------------------------------------------------------- jobs

    /** 添加 opens AddWebSiteActivity; empty refused; two lines → two rows with title and favicon; again → asks. */
    @Test
    public void addSites() throws Exception {
        final WebZipActivity zip = openWebZip();
        shadowOf(zip).clickMenuItem(R.id.action_add);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AddWebSiteActivity.class.getName(), started.getComponent().getClassName());

        AddWebSiteActivity add = Robolectric.buildActivity(AddWebSiteActivity.class, started).setup().get();
        MyTextInputLayout field = add.findViewById(R.id.mti_url);
        Button save = add.findViewById(R.id.unBlack_btn);
        assertFalse("an empty field cannot be saved", save.isEnabled());
        ((RadioButton) add.findViewById(R.id.rb_website_tumblr)).setChecked(true);
        assertEquals(".tumblr.com", field.getValue());
        field.getEditText().getText().insert(0, "demo");
        field.getEditText().append("\ntumblr.com");
        assertTrue(save.isEnabled());
        save.performClick();
        waitFor(() -> add.isFinishing() && query("SELECT * FROM Mr_WebSite").size() == 2);
        assertEquals(0, shadowOf(add).getResultIntent().getIntExtra("RET_CODE", -1));

        List<Map<String, String>> sites = query("SELECT * FROM Mr_WebSite ORDER BY url");
        assertEquals(2, sites.size());
        assertEquals(SITE, sites.get(0).get("url"));
        assertEquals("Demo Photos", sites.get(0).get("title"));
        File icon = new File(sites.get(0).get("favicon"));
        assertEquals("tumblr.com.favicon.ico", icon.getName());
        assertEquals(new File(DATA, "site/favicon.ico").length(), icon.length());
        assertTrue(server.requests.contains("/favicon.ico"));

        shadowOf(zip).receiveResult(started, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitFor(() -> page(zip, 0).getAdapter().getItemCount() == 2);   // 网站列表 shows them at once

        // Adding the same url again asks before overwriting; 覆盖 replaces the row.
        AddWebSiteActivity again = Robolectric.buildActivity(AddWebSiteActivity.class,
                new Intent(app, AddWebSiteActivity.class)).setup().get();
        ((MyTextInputLayout) again.findViewById(R.id.mti_url)).setText(SITE);
        again.findViewById(R.id.unBlack_btn).performClick();
        idle();
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "URL 已经存在，是否覆盖?"));
        assertFalse(again.isFinishing());
        clickInDialog("覆盖");
        waitFor(again::isFinishing);
        assertEquals(2, query("SELECT * FROM Mr_WebSite").size());
    }

    /** Open a site: reload its posts, delete one, show done only, download the pictures, clear; download during a reload. */
    @Test
    public void sitePosts() throws Exception {
        long siteId = addSite(SITE, "Demo Photos");
        WebZipActivity zip = openWebZip();
        RecyclerView sites = page(zip, 0);
        sites.getChildAt(0).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GetWebSiteActivity.class.getName(), started.getComponent().getClassName());
        GetWebSiteActivity get = Robolectric.buildActivity(GetWebSiteActivity.class, started).setup().get();
        idle();
        RecyclerView posts = get.findViewById(R.id.recyclerview);
        assertEquals(0, posts.getAdapter().getItemCount());

        shadowOf(get).clickMenuItem(R.id.action_reload);
        waitFor(() -> query("SELECT * FROM Mr_WebPost").size() == 3 && posts.getAdapter().getItemCount() == 3);
        assertTrue(server.requests.contains("/api/read?start=0&num=50&type=photo"));
        List<Map<String, String>> stored = query("SELECT * FROM Mr_WebPost WHERE website_id='" + siteId + "' ORDER BY _id");
        assertEquals("http://demo.tumblr.com/photos/p2a_500.png", stored.get(0).get("photo_url"));
        assertEquals("Two views", stored.get(0).get("title"));

        // 删除 marks the long-pressed post DELETED; it then drops out of the list.
        int p1 = -1;
        for (int i = 0; i < 3; i++) if (rows(posts).get(i).get("photo_url").endsWith("p1_500.png")) p1 = i;
        posts.scrollToPosition(p1);
        idle();
        posts.findViewHolderForAdapterPosition(p1).itemView.performLongClick();
        clickInDialog("删除");
        shadowOf(get).clickMenuItem(R.id.action_refresh);
        waitFor(() -> posts.getAdapter().getItemCount() == 2);

        // Nothing is downloaded yet: "done only" shows nothing, and toggles back.
        shadowOf(get).clickMenuItem(R.id.action_showdone);
        assertEquals(0, posts.getAdapter().getItemCount());
        shadowOf(get).clickMenuItem(R.id.action_showdone);
        assertEquals(2, posts.getAdapter().getItemCount());

        shadowOf(get).clickMenuItem(R.id.action_download);
        waitFor(() -> query("SELECT * FROM Mr_WebPost WHERE state=3").size() == 2);
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dalteria.myreader/files/WebSite/demo.tumblr.com");
        assertEquals(74, new File(dir, "p2a_500.png").length());
        assertEquals(74, new File(dir, "p2b_500.png").length());
        assertFalse(new File(dir, "p1_500.png").exists());
        assertEquals(new File(dir, "p2b_500.png").getCanonicalPath(),
                query("SELECT * FROM Mr_WebPost WHERE photo_url LIKE '%p2b_500.png'").get(0).get("file_location"));
        shadowOf(get).clickMenuItem(R.id.action_showdone);
        assertEquals(2, posts.getAdapter().getItemCount());

        shadowOf(get).clickMenuItem(R.id.action_clear);
        clickInDialog("全部删除");
        waitFor(() -> query("SELECT * FROM Mr_WebPost").isEmpty() && posts.getAdapter().getItemCount() == 0);

        // 下载 tapped while 重新获取 runs: the fetched posts land on top of the list during the
        // download, which still takes each post that was listed at the tap.
        addPost(siteId, "201", "http://" + SITE + "/photos/p1_75.png", 0, null);
        addPost(siteId, "202", "http://" + SITE + "/photos/p2a_75.png", 0, null);
        shadowOf(get).clickMenuItem(R.id.action_showdone);   // back to all posts
        assertEquals(2, posts.getAdapter().getItemCount());
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        server.handle("/photos/p2a_75.png", exchange -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            StandInServer.send(exchange, 200, "image/png", java.nio.file.Files.readAllBytes(new File(DATA, "site/photos/p2a_75.png").toPath()));
        });
        shadowOf(get).clickMenuItem(R.id.action_reload);
        shadowOf(get).clickMenuItem(R.id.action_download);
        for (long end = System.currentTimeMillis() + 15000; !server.requests.contains("/photos/p2a_75.png"); Thread.sleep(20))
            assertTrue("first picture asked for", System.currentTimeMillis() < end);
        idle();   // the fetched posts are added on top while the first picture is still loading
        held.countDown();
        waitFor(() -> query("SELECT * FROM Mr_WebPost WHERE photo_url LIKE '%_75.png' AND state=3").size() == 2);
    }

    /**
     * 下载大图 runs FetchPostsService/WebZipper over the site's posts that are neither done nor
     * deleted, touching no other site's rows; 活动任务 shows the progress; 历史记录 lists Mr_Offline rows 0-2.
     */
    @Test
    public void downloadInBackground() throws Exception {
        long siteId = addSite("http://" + SITE, "Demo Photos");
        addPost(siteId, "101", "http://" + SITE + "/photos/p1_500.png", 0, null);
        addPost(siteId, "103", "http://" + SITE + "/photos/p2a_500.png", 0, null);
        addPost(siteId, "102", "http://" + SITE + "/photos/p2b_500.png", -1, null);
        addPost(addSite("other.tumblr.com", "Other"), "900", "http://" + SITE + "/photos/p2a_500.png", 3, "/sdcard/other.png");
        Mr_Offline pending = new Mr_Offline();
        pending.setTitle("saved page");
        pending.setUrl("http://example.com/");
        pending.setState(1);
        db().dbAdd(pending);
        Mr_Offline done = new Mr_Offline();
        done.setTitle("done page");
        done.setUrl("http://example.com/done");
        done.setState(3);
        db().dbAdd(done);

        WebZipActivity zip = openWebZip();
        RecyclerView sync = page(zip, 2);
        RecyclerView sites = page(zip, 0);
        sites.getChildAt("Demo Photos".equals(rows(sites).get(0).get("title")) ? 0 : 1).performLongClick();
        clickInDialog("下载大图");
        Intent service = shadowOf(app).getNextStartedService();
        while (!FetchPostsService.class.getName().equals(service.getComponent().getClassName()))
            service = shadowOf(app).getNextStartedService();
        assertEquals(FetchPostsService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(FetchPostsService.class, service).create().startCommand(0, 1);
        waitFor(() -> query("SELECT * FROM Mr_WebPost WHERE state=3 AND website_id='" + siteId + "'").size() == 2);

        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dalteria.myreader/files/WebSite/http..demo.tumblr.com");
        assertEquals(74, new File(dir, "p1_500.png").length());
        assertFalse(new File(dir, "p2b_500.png").exists());
        assertEquals("-1", query("SELECT * FROM Mr_WebPost WHERE post_id='102'").get(0).get("state"));
        assertEquals("/sdcard/other.png", query("SELECT * FROM Mr_WebPost WHERE post_id='900'").get(0).get("file_location"));
        page(zip, 2);
        waitFor(() -> sync.getAdapter().getItemCount() == 2
                && rows(sync).stream().allMatch(row -> "3".equals(row.get("state"))));
        for (Map<String, String> row : rows(sync)) {
            assertEquals("3", row.get("state"));
            assertEquals("74", row.get("length"));
        }
        assertEquals("http://" + SITE + "/photos/p1_500.png", rows(sync).get(0).get("url")); // newest on top

        RecyclerView history = page(zip, 3);
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals("saved page", rows(history).get(0).get("title"));

        // a later run, watched in 活动任务: its new row goes on top of the rows shown there
        addPost(siteId, "104", "http://" + SITE + "/photos/p2b_500.png", 0, null);
        sites = page(zip, 0);
        sites.getChildAt("Demo Photos".equals(rows(sites).get(0).get("title")) ? 0 : 1).performLongClick();
        clickInDialog("下载大图");
        while (!FetchPostsService.class.getName().equals((service = shadowOf(app).getNextStartedService()).getComponent().getClassName())) { }
        RecyclerView watched = page(zip, 2);
        watched.measure(0, 0); watched.layout(0, 0, 1000, 3000);
        Robolectric.buildService(FetchPostsService.class, service).create().startCommand(0, 1);
        waitFor(() -> rows(watched).size() == 3 && "3".equals(rows(watched).get(0).get("state")));
        watched.measure(0, 0); watched.layout(0, 0, 1000, 3000);
        for (int i = 0; i < 3; i++) assertEquals(rows(watched).get(i).get("url"), ((TextView) watched
                .findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txt_title)).getText().toString());
        for (int i = 0; i < 3; i++) {  // and the rows below it are numbered on
            String status = ((TextView) watched.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txt_statusbar)).getText().toString();
            assertTrue(status, status.startsWith("[" + (i + 1) + "] "));
        }
    }

    /** 网页网页 → a site's downloaded posts as pages of 20, forward and back, this site only. */
    @Test
    public void postPages() throws Exception {
        long siteId = addSite(SITE, "Demo Photos");
        long other = addSite("other.tumblr.com", "Other");
        for (int i = 0; i < 25; i++) addPost(siteId, String.format("%03d", i), "http://x/" + i + ".png", 3, "/sdcard/" + i + ".png");
        addPost(other, "900", "http://x/900.png", 3, "/sdcard/900.png");

        WebZipActivity zip = openWebZip();
        RecyclerView pages = page(zip, 1);
        assertEquals(2, pages.getAdapter().getItemCount());
        int row = "Demo Photos".equals(rows(pages).get(0).get("title")) ? 0 : 1;
        assertEquals("25", rows(pages).get(row).get("size"));
        pages.getChildAt(row).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewPostPageActivity.class.getName(), started.getComponent().getClassName());
        ViewPostPageActivity view = Robolectric.buildActivity(ViewPostPageActivity.class, started).setup().get();
        idle();
        WebView web = view.findViewById(R.id.webview);
        ShadowWebView sw = shadowOf(web);
        org.jsoup.nodes.Document page1 = org.jsoup.Jsoup.parse(sw.getLastLoadDataWithBaseURL().data);
        assertEquals("从1到20", page1.select("h1.article-title").text());
        assertEquals(20, page1.select("article.article-content img").size());
        assertEquals("file:///sdcard/0.png", page1.select("article.article-content img").first().attr("src"));
        assertEquals("openImage('1,1');", page1.select("a#href_nextpage").attr("onClick"));

        ViewOfflineJs js = new ViewOfflineJs(sw.getJavascriptInterface("injectedObject"));
        js.openImage("1,1");
        idle();
        org.jsoup.nodes.Document page2 = org.jsoup.Jsoup.parse(sw.getLastLoadDataWithBaseURL().data);
        assertEquals("从21到40", page2.select("h1.article-title").text());
        assertEquals(5, page2.select("article.article-content img").size());
        assertEquals("file:///sdcard/20.png", page2.select("article.article-content img").first().attr("src"));
        assertEquals("openImage('2,-1');", page2.select("a#href_prevpage").attr("onClick"));

        js.openImage("2,-1");
        idle();
        org.jsoup.nodes.Document back = org.jsoup.Jsoup.parse(sw.getLastLoadDataWithBaseURL().data);
        assertEquals("从1到20", back.select("h1.article-title").text());
        assertEquals("file:///sdcard/0.png", back.select("article.article-content img").first().attr("src"));
    }

    /** OrderByWebZipActivity (started directly: nothing in the app opens it) writes the keys the site list reads. */
    @Test
    public void orderBy() throws Exception {
        addSite("b.tumblr.com", "Beta");
        addSite("c.tumblr.com", "Alpha");
        addSite("a.tumblr.com", "Gamma");
        OrderByWebZipActivity order = Robolectric.buildActivity(OrderByWebZipActivity.class,
                new Intent(app, OrderByWebZipActivity.class)).setup().get();
        assertTrue(((RadioButton) order.findViewById(R.id.ck_orderby_date)).isChecked());
        ((RadioButton) order.findViewById(R.id.ck_orderby_title)).setChecked(true);
        ((CheckBox) order.findViewById(R.id.cb_orderby)).setChecked(false);
        order.okButtonClick(null);
        assertTrue(order.isFinishing());
        assertEquals(0, shadowOf(order).getResultIntent().getIntExtra("RET_CODE", -1));

        RecyclerView sites = page(openWebZip(), 0);
        assertEquals("Alpha", rows(sites).get(0).get("title"));
        assertEquals("Gamma", rows(sites).get(2).get("title"));

        order = Robolectric.buildActivity(OrderByWebZipActivity.class,
                new Intent(app, OrderByWebZipActivity.class)).setup().get();
        assertTrue(((RadioButton) order.findViewById(R.id.ck_orderby_title)).isChecked());
        ((RadioButton) order.findViewById(R.id.ck_orderby_src)).setChecked(true);
        order.okButtonClick(null);
        sites = page(openWebZip(), 0);
        assertEquals("a.tumblr.com", rows(sites).get(0).get("url"));
        assertEquals("c.tumblr.com", rows(sites).get(2).get("url"));
    }

    // ---------------------------------------------------------------- rules

    /** The read API: a photoset gives one post per photo (largest size, smallest as thumbnail); videos only with saveVideos. */
    @Test
    public void tumblrGetterReadsPostList() throws Exception {
        TumblrGetter getter = new TumblrGetter();
        List<Mr_WebPost> photos = getter.fetchWebPosts(SITE + "/some/path", -1, null);
        assertEquals(3, photos.size());
        assertEquals("Two views", photos.get(0).getTitle());
        assertEquals("http://demo.tumblr.com/photos/p2b_500.png", photos.get(1).getPhotoUrl());
        assertEquals("http://demo.tumblr.com/photos/p2b_75.png", photos.get(1).getAttributeMap().get("thumbnail_url"));
        assertEquals("103", photos.get(1).getAttributeMap().get("post_id"));
        assertEquals("red square", photos.get(2).getTitle());
        assertEquals("http://demo.tumblr.com/post/101/red-square", photos.get(2).getPostUrl());

        getter.setSaveVideos(true);
        List<Mr_WebPost> all = getter.fetchWebPosts(SITE, -1, null);
        assertEquals(4, all.size());
        assertEquals("http://demo.tumblr.com/videos/clip.mp4", all.get(2).getPhotoUrl());
        assertEquals("1", all.get(2).getAttributeMap().get("type"));
        assertTrue(server.requests.contains("/api/read?start=0&num=50"));

        // A longer list is read 50 at a time, each page handed over as it comes; maxPages stops early.
        StringBuilder xml = new StringBuilder("<tumblr><posts>");
        for (int i = 0; i < 55; i++)
            xml.append("<post id=\"").append(i).append("\" type=\"photo\" url=\"http://demo.tumblr.com/post/").append(i)
                    .append("\"><photo-url max-width=\"500\">http://demo.tumblr.com/").append(i).append(".png</photo-url></post>");
        File many = File.createTempFile("posts", ".xml");
        java.nio.file.Files.write(many.toPath(), xml.append("</posts></tumblr>").toString().getBytes("UTF-8"));
        server.close();
        server = TumblrStandIn.start(new File(DATA, "site"), many);
        List<Integer> batches = new java.util.ArrayList<>();
        TumblrGetter.AsyncTaskCallBack cb = new TumblrGetter.AsyncTaskCallBack() {
            public void showToask(String message) {
            }

            public void handleTask(Object result) {
                batches.add(((List<?>) result).size());
            }
        };
        assertEquals(55, new TumblrGetter().fetchWebPosts(SITE, -1, cb).size());
        assertEquals(java.util.Arrays.asList(50, 5), batches);
        assertTrue(server.requests.contains("/api/read?start=50&num=50&type=photo"));
        assertEquals(50, new TumblrGetter().fetchWebPosts(SITE, 1, null).size());
        many.delete();
    }

    /** Calls the @JavascriptInterface object the viewer registered, as the page's script would. */
    static class ViewOfflineJs {
        final Object target;

        ViewOfflineJs(Object target) {
            this.target = target;
        }

        void openImage(String src) throws Exception {
            target.getClass().getMethod("openImage", String.class).invoke(target, src);
        }
    }
}
