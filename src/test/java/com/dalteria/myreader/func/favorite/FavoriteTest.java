package com.dalteria.myreader.func.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dalteria.myreader.MainActivity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.func.browser.BrowserActivityTest;
import com.dalteria.stubs.StandInServer;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 网页书签 — add (one, a batch), refuse empty, list, sort, search, edit, delete, copy, subscribe, 推荐. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static FavoriteActivity openFromStart() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        RecyclerView list = findRecycler(main.findViewById(R.id.viewpager));
        list.getChildAt(3).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(FavoriteActivity.class.getName(), i.getComponent().getClassName());
        FavoriteActivity f = Robolectric.buildActivity(FavoriteActivity.class, i).setup().get();
        idle();
        return f;
    }

    static RecyclerView page(FavoriteActivity f) {
        return findRecycler(((ViewPager) f.findViewById(R.id.viewpager)).getChildAt(0));
    }

    public static RecyclerView findRecycler(android.view.View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = findRecycler(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    static List<String> titles(RecyclerView r) {
        IViewAdapter a = (IViewAdapter) r.getAdapter();
        List<String> t = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) t.add(((Map<String, String>) a.getData(i)).get("title"));
        return t;
    }

    /** Runs AddFavoriteActivity with the given text until its AsyncTask finishes it. */
    static AddFavoriteActivity save(Intent start, String text) throws Exception {
        AddFavoriteActivity add = Robolectric.buildActivity(AddFavoriteActivity.class, start).setup().get();
        if (text != null) ((EditText) add.findViewById(R.id.et_url)).setText(text);
        add.findViewById(R.id.unBlack_btn).performClick();
        for (int i = 0; i < 200 && !add.isFinishing(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(add.isFinishing());
        return add;
    }

    @Test
    public void addBatchListSortSearch() throws Exception {
        try (StandInServer web = new StandInServer().serveDir("/", new File("src/test/resources/favorite"))) {
            FavoriteActivity f = openFromStart();
            f.findViewById(R.id.fab).performClick();
            ShadowActivity.IntentForResult req = shadowOf(f).getNextStartedActivityForResult();
            assertEquals(AddFavoriteActivity.class.getName(), req.intent.getComponent().getClassName());

            // an empty field (and nothing to paste) cannot be saved
            AddFavoriteActivity empty = Robolectric.buildActivity(AddFavoriteActivity.class, req.intent).setup().get();
            assertFalse(empty.findViewById(R.id.unBlack_btn).isEnabled());

            // one URL without a title: the title comes from the page
            AddFavoriteActivity add = save(req.intent, web.url() + "/page.html");
            assertEquals(1, shadowOf(add).getResultIntent().getIntExtra("RET_CODE", -1));
            shadowOf(f).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
            RecyclerView list = page(f);
            assertEquals(List.of("书签页面"), titles(list));
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(new File(DirectoryHelper.getFavoriteFolder(), "书签页面"))) {
                p.load(in);
            }
            assertEquals(web.url() + "/page.html", p.getProperty("url"));

            // a batch of [title==url] lines; comments skipped
            save(req.intent, "#注释\n[甲乙==" + web.url() + "/a.html]\n[丙/丁==" + web.url() + "/c.html]");
            for (int i = 0; i < 100 && new File(DirectoryHelper.getFavoriteFolder()).list().length < 3; i++) Thread.sleep(25);
            assertTrue(new File(DirectoryHelper.getFavoriteFolder(), "丙丁").isFile()); // '/' cannot be in a name

            // sort: by title, descending
            shadowOf(f).clickMenuItem(R.id.action_sort_by);
            ShadowActivity.IntentForResult sort = shadowOf(f).getNextStartedActivityForResult();
            OrderByFavoriteActivity o = Robolectric.buildActivity(OrderByFavoriteActivity.class, sort.intent).setup().get();
            ((RadioButton) o.findViewById(R.id.ck_orderby_title)).setChecked(true);
            ((CheckBox) o.findViewById(R.id.cb_orderby)).setChecked(true);
            o.okButtonClick(null);
            shadowOf(f).receiveResult(sort.intent, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
            assertEquals(List.of("甲乙", "书签页面", "丙/丁"), titles(page(f))); // by code point, descending
            // search
            f.onQueryTextSubmit("甲");
            assertEquals(List.of("甲乙"), titles(page(f)));
            // a URL typed in the search box opens it
            f.onQueryTextSubmit(web.url() + "/page.html");
            Intent b = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(BrowserActivity.class.getName(), b.getComponent().getClassName());
        }
    }

    @Test
    public void longPressActionsAndBundledList() throws Exception {
        File dir = new File(DirectoryHelper.getFavoriteFolder());
        dir.mkdirs();
        Properties p = new Properties();
        p.put("title", "旧标题");
        p.put("url", "http://news.example.com/1.html");
        p.put("favindex", "1");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, "旧标题"))) {
            p.store(out, "");
        }
        FavoriteActivity f = openFromStart();
        RecyclerView list = page(f);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        Application app = RuntimeEnvironment.getApplication();

        // tap opens the browser with the row
        list.getChildAt(0).performClick();
        Intent b = shadowOf(app).getNextStartedActivity();
        assertEquals("http://news.example.com/1.html", b.getStringExtra("url"));

        list.getChildAt(0).performLongClick();
        assertTrue(BrowserActivityTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "复制链接"));
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://news.example.com/1.html", cm.getPrimaryClip().getItemAt(0).getText().toString());

        list.getChildAt(0).performLongClick();
        BrowserActivityTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "添加订阅");
        assertEquals(1, DataBaseProxy.getInstance(app).dbQuery("Mr_FeedFav", new StringBuffer("url=? and type=2"),
                new String[]{"http://news.example.com/1.html"}).size());

        // edit: new title renames the file
        list.getChildAt(0).performLongClick();
        BrowserActivityTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "修改");
        ShadowActivity.IntentForResult edit = shadowOf(f).getNextStartedActivityForResult();
        AddFavoriteActivity add = Robolectric.buildActivity(AddFavoriteActivity.class, edit.intent).setup().get();
        ((EditText) add.findViewById(R.id.et_title)).setText("新标题");
        add.findViewById(R.id.unBlack_btn).performClick();
        for (int i = 0; i < 200 && !add.isFinishing(); i++) { Thread.sleep(25); idle(); }
        assertEquals(2, shadowOf(add).getResultIntent().getIntExtra("RET_CODE", -1));
        assertTrue(new File(dir, "新标题").isFile());
        assertFalse(new File(dir, "旧标题").exists());

        f.onQueryTextSubmit("");
        list = page(f);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(List.of("新标题"), titles(list));
        list.getChildAt(0).performLongClick();
        BrowserActivityTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除订阅");
        assertEquals(0, DataBaseProxy.getInstance(app).dbQuery("Mr_FeedFav", new StringBuffer("url=? and type=2"),
                new String[]{"http://news.example.com/1.html"}).size());
        list.getChildAt(0).performLongClick();
        BrowserActivityTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        assertFalse(new File(dir, "新标题").exists());
        assertEquals(0, list.getAdapter().getItemCount());

        // 推荐: the bundled list from assets favs/*
        ((ViewPager) f.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        RecyclerView online = findRecycler(((ViewPager) f.findViewById(R.id.viewpager)).getChildAt(1));
        List<String> t = titles(online);
        assertTrue(t.toString(), t.contains("必应搜索") && t.contains("知乎日报") && t.size() == 3);
        online.measure(0, 0);
        online.layout(0, 0, 480, 800);
        online.getChildAt(0).performLongClick();
        assertTrue(BrowserActivityTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消收藏"));
        online.measure(0, 0);
        online.layout(0, 0, 480, 800);
        assertEquals(2, online.getAdapter().getItemCount());

        // 清空 then 取消, on either page, keeps the bookmarks and subscribes nothing
        int toasts = ShadowToast.shownToastCount();
        shadowOf(f).clickMenuItem(R.id.action_clear);
        idle();
        assertTrue(BrowserActivityTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消"));
        assertEquals(toasts, ShadowToast.shownToastCount());
        p.put("title", "传送门号");
        p.put("url", "http://chuansong.me/account/cs");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, "传送门号"))) {
            p.store(out, "");
        }
        ((ViewPager) f.findViewById(R.id.viewpager)).setCurrentItem(0);
        idle();
        f.onQueryTextSubmit("");
        assertEquals(List.of("传送门号"), titles(page(f)));
        shadowOf(f).clickMenuItem(R.id.action_clear);
        idle();
        assertTrue(BrowserActivityTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消"));
        assertTrue(DataBaseProxy.getInstance(app).dbQuery("Mr_FeedFav", new StringBuffer("type=2"), new String[0]).isEmpty());
        assertTrue(new File(dir, "传送门号").isFile());
        // 全部订阅 subscribes it
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) f.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_import_from_fav));
        menu.performIdentifierAction(R.id.action_import_from_fav, 0);
        idle();
        assertEquals(1, DataBaseProxy.getInstance(app).dbQuery("Mr_FeedFav", new StringBuffer("type=2 and url='http://chuansong.me/account/cs'"), new String[0]).size());
    }
}
