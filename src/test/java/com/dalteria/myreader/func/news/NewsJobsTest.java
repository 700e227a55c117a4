package com.dalteria.myreader.func.news;

import static com.dalteria.myreader.func.rss.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.dalteria.myreader.MainActivity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.func.feed.GetFeedFavListActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 随便看看: each tab and list screen loads its page in a WebView; the run does
 * the host's part (the injected script's getSource call, on a thread of its own like the bridge)
 * with a page of the shape the parser reads.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        freshDatabase();
        app = RuntimeEnvironment.getApplication();
    }

    static String html(String name) throws Exception {
        return new String(Files.readAllBytes(new File(resource("news"), name).toPath()), StandardCharsets.UTF_8);
    }

    static WebView webViewAt(View v, String url) {
        if (v instanceof WebView && url.equals(shadowOf((WebView) v).getLastLoadedUrl())) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webViewAt(((ViewGroup) v).getChildAt(i), url);
                if (w != null) return w;
            }
        }
        return null;
    }

    /** Waits for the WebView that loaded url, then calls injectedObject.getSource(url, page) from a bridge thread. */
    static void hostAnswers(Activity a, String url, String page) throws Exception {
        WebView[] w = new WebView[1];
        waitFor("WebView loading " + url, 25000, () -> (w[0] = webViewAt(a.getWindow().getDecorView(), url)) != null);
        Object bridge = shadowOf(w[0]).getJavascriptInterface("injectedObject");
        Thread t = new Thread(() -> {
            try {
                bridge.getClass().getMethod("getSource", String.class, String.class).invoke(bridge, url, page);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "JavaBridge");
        t.start();
        waitFor("getSource", 10000, () -> !t.isAlive());
        idle();
    }

    static List<Map<String, String>> rows(String host) {
        return com.dalteria.myreader.func.rss.Ui.rows(RuntimeEnvironment.getApplication(),
                "select * from Mr_FeedNews where hosturl = '" + host + "' order by url");
    }

    private NewsActivity openNews(String filter) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        idle();
        ((View) findText(main.getWindow().getDecorView(), "随便看看").getParent()).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), started.getComponent().getClassName());
        if (filter != null) started.putExtra("function_filter", filter);
        NewsActivity a = Robolectric.buildActivity(NewsActivity.class, started).setup().get();
        idle();
        return a;
    }

    private int offlineTasks() {
        return com.dalteria.myreader.func.rss.Ui.rows(app, "select * from Mr_TaskList").size();
    }

    /** Each tab gets its page, stores rows and lists them; open, offline-save, clear; the filtered variant's 知乎专栏. */
    @Test
    public void newsTabs() throws Exception {
        NewsActivity a = openNews(null);

        BaiduFeedFragment baidu = page(a, 0);
        hostAnswers(a, "https://m.baidu.com/", html("baidu.html"));
        List<Map<String, String>> stored = rows("https://m.baidu.com/");
        assertEquals(2, stored.size());
        assertEquals("春运首日客流创新高 - 新华网", stored.get(0).get("title"));
        assertEquals("https://m.baidu.com/sf?id=101", stored.get(0).get("url"));
        assertEquals("2026-12-16 08:30:00", stored.get(0).get("updatetime"));
        assertEquals("新能源车销量再创纪录 - 人民网", stored.get(1).get("title"));
        RecyclerView list = recycler(baidu.getView());
        assertEquals(2, list.getAdapter().getItemCount());
        tap(list, 0);
        assertEquals(GetFeedFavListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        longPress(list, 0);
        tapInDialog("离线保存");
        assertEquals(1, offlineTasks());
        shadowOf(a).clickMenuItem(R.id.action_clear);
        confirmAlertSheet();
        assertEquals(0, rows("https://m.baidu.com/").size());
        assertEquals(0, list.getAdapter().getItemCount());

        SogouTopFragment sogou = page(a, 1);
        hostAnswers(a, "http://weixin.sogou.com/", html("sogou.html"));
        stored = rows("http://weixin.sogou.com/");
        assertEquals(2, stored.size());
        assertEquals("如何读完一本难书-读书会", stored.get(0).get("title"));
        assertEquals("http://weixin.sogou.com/link?url=abc1", stored.get(0).get("url"));
        list = recycler(sogou.getView());
        assertEquals(2, list.getAdapter().getItemCount());
        tap(list, 0);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        longPress(list, 1);
        tapInDialog("离线保存");
        assertEquals(2, offlineTasks());

        WeixinTopFragment accounts = page(a, 2);
        assertEquals(13, recycler(accounts.getView()).getAdapter().getItemCount());

        BaijiaTopFragment baijia = page(a, 3);
        hostAnswers(a, BaijiaTopFragment.mUrl, html("baijia.html"));
        stored = rows("baijiahao.baidu.com");
        assertEquals(2, stored.size());
        assertEquals(Arrays.asList("雪山徒步视频", "量子计算机新突破"), shown(recycler(baijia.getView()), "title"));
        assertEquals("https://baijiahao.baidu.com/s?id=202&type=video", stored.get(1).get("url"));

        // the start menu's variant: filtered to the 知乎专栏 tab
        NewsActivity f = openNews(ZhuanlanTopFragment.class.getName() + "#zhuanlan");
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) f.findViewById(R.id.viewpager)).getCurrentItem());
        ZhuanlanTopFragment zhuanlan = page(f, 2);
        hostAnswers(f, "https://zhuanlan.zhihu.com/", html("zhuanlan.html"));
        stored = rows("zhuanlan.zhihu.com");
        assertEquals(2, stored.size());
        assertEquals("写给程序员的排版指南", stored.get(0).get("title"));
        assertEquals("https://zhuanlan.zhihu.com/p/301", stored.get(0).get("url"));
        assertEquals("排版君", stored.get(0).get("author"));
        assertEquals(2, recycler(zhuanlan.getView()).getAdapter().getItemCount());

        // 搜狗家 lists the rows fetched above: a search with no hits keeps them; closing the search lists them again
        list = recycler(((SogouTopFragment) page(f, 1)).getView());
        assertEquals(2, list.getAdapter().getItemCount());
        MenuItem search = ((Toolbar) f.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView box = (SearchView) search.getActionView();
        box.setQuery("没有这个词", true);
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(2, rows("http://weixin.sogou.com/").size());
        View close = box.findViewById(androidx.appcompat.R.id.search_close_btn);
        close.performClick();
        close.performClick();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    private <T extends Activity> T openList(Class<T> cls, Intent started) {
        assertEquals(cls.getName(), started.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, started).setup().get();
        idle();
        return a;
    }

    /** The per-site article lists, opened from 公众号文章 (and Baijiahao by its intent). */
    @Test
    public void siteLists() throws Exception {
        NewsActivity news = openNews(null);
        // the tabs around 公众号文章 fetch as they are shown; the host answers them
        hostAnswers(news, "https://m.baidu.com/", html("baidu.html"));
        WeixinTopFragment accounts = page(news, 2);
        hostAnswers(news, "http://weixin.sogou.com/", html("sogou.html"));
        hostAnswers(news, BaijiaTopFragment.mUrl, html("baijia.html"));
        RecyclerView dir = recycler(accounts.getView());

        tap(dir, 0);
        GetSougouWeixinListActivity sogou = openList(GetSougouWeixinListActivity.class, shadowOf(app).getNextStartedActivity());
        // the tab's rows share this screen's key, so the list is not empty: the refresh button fetches
        sogou.findViewById(R.id.fab_refresh).performClick();
        idle();
        hostAnswers(sogou, "http://weixin.sogou.com/", html("sogou.html"));
        assertEquals("如何读完一本难书 - 读书会", rows("http://weixin.sogou.com/").get(0).get("title"));
        RecyclerView list = sogou.findViewById(R.id.recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        tap(list, 1);
        tapInDialog("打开网页");
        assertEquals("https://mp.weixin.qq.com/s/xyz2", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        longPress(list, 0);
        assertEquals(1, offlineTasks());
        shadowOf(sogou).clickMenuItem(R.id.action_clear);
        confirmAlertSheet();
        assertEquals(0, rows("http://weixin.sogou.com/").size());
        assertEquals(0, list.getAdapter().getItemCount());

        tap(dir, 2);
        GetChuanSongmeListActivity chuansong = openList(GetChuanSongmeListActivity.class, shadowOf(app).getNextStartedActivity());
        hostAnswers(chuansong, "http://chuansong.me/select", html("chuansong.html"));
        List<Map<String, String>> stored = rows("http://chuansong.me/select");
        assertEquals(2, stored.size());
        assertEquals("http://chuansong.me/n/401", stored.get(0).get("url"));
        assertEquals("厨房日记", stored.get(1).get("author"));
        assertEquals("http://chuansong.me/account/food", stored.get(1).get("author_url"));
        list = chuansong.findViewById(R.id.recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        tap(list, 0);
        tapInDialog("查看作者主页");
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("url").startsWith("http://chuansong.me/account/"));
        // the next page is asked for
        assertEquals("http://chuansong.me/select?start=25", shadowOf((WebView) chuansong.findViewById(R.id.webView)).getLastLoadedUrl());

        String url = "https://baijiahao.baidu.com/u?app_id=1";
        GetBaijiahaoListActivity baijiahao = openList(GetBaijiahaoListActivity.class,
                new Intent(app, GetBaijiahaoListActivity.class).putExtra("url", url).putExtra("title", "百家号"));
        hostAnswers(baijiahao, url, html("baijiahao.html"));
        stored = rows(url);
        assertEquals(2, stored.size());
        assertEquals("本地新闻：地铁新线开通", stored.get(0).get("title"));
        assertEquals("2026-12-16 07:00:00", stored.get(0).get("updatetime"));
        assertEquals(2, ((RecyclerView) baijiahao.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }
}
