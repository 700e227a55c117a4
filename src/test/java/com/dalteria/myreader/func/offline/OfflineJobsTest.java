package com.dalteria.myreader.func.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dalteria.myreader.MainActivity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.core.offline.PageSaver;
import com.dalteria.myreader.services.OfflineService;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.stubs.StandInServer;
import java.io.File;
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

/** The 离线网页 jobs, each run from MainActivity → 离线网页 on pages served by StandInServer. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer().serveDir("/", new File(getClass().getResource("/offline/site").toURI()));
    }

    @After
    public void tearDown() {
        server.close();
    }

    // ---- driving helpers ----

    OfflineActivity openOffline() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        RecyclerView list = findRecycler(main.findViewById(R.id.viewpager));
        list.getChildAt(1).performClick();
        Intent it = shadowOf(app).getNextStartedActivity();
        OfflineActivity a = Robolectric.buildActivity(OfflineActivity.class, it).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = findRecycler(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The add screen the OfflineActivity menu opens, with text typed and 保存 pressed. */
    AddOfflineActivity add(OfflineActivity a, String text) {
        shadowOf(a).clickMenuItem(R.id.action_add);
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(AddOfflineActivity.class.getName(), it.getComponent().getClassName());
        AddOfflineActivity add = Robolectric.buildActivity(AddOfflineActivity.class, it).setup().get();
        ((com.dalteria.common.widgets.text.MyTextInputLayout) add.findViewById(R.id.mti_url)).setText(text);
        add.findViewById(R.id.unBlack_btn).performClick();
        idle();
        return add;
    }

    /** Runs every OfflineService start recorded so far and waits for its queue to finish. */
    void runService() throws Exception {
        Intent it;
        while ((it = shadowOf(app).getNextStartedService()) != null) {
            if (!OfflineService.class.getName().equals(it.getComponent().getClassName())) continue;
            ServiceController<OfflineService> c = Robolectric.buildService(OfflineService.class, it).create().startCommand(0, 1);
            waitForQueue(c.get());
        }
        idle();
    }

    static void waitForQueue(OfflineService s) throws Exception {
        java.lang.reflect.Field f = OfflineService.class.getDeclaredField("executor");
        f.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor ex = (java.util.concurrent.ThreadPoolExecutor) f.get(s);
        long end = System.currentTimeMillis() + 60_000;
        while ((ex.getActiveCount() > 0 || !ex.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle();
        }
        assertTrue("service queue did not finish", ex.getActiveCount() == 0 && ex.getQueue().isEmpty());
    }

    List<Map<String, String>> rows(String table) {
        return DataBaseProxy.getInstance(app).dbQuery(table, new StringBuffer("1=1"), new String[0], "_id ASC");
    }

    // ---- jobs ----

    /** Job 1: one URL and a batch of [title==url] lines; an empty field cannot be saved. */
    @Test
    public void addOneUrlAndBatch() {
        OfflineActivity a = openOffline();
        shadowOf(a).clickMenuItem(R.id.action_add);
        AddOfflineActivity empty = Robolectric.buildActivity(AddOfflineActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertFalse(empty.findViewById(R.id.unBlack_btn).isEnabled());

        add(a, server.url() + "/page1.html");
        add(a, "[页二==" + server.url() + "/page2.html]\n[页三==" + server.url() + "/page3.html]");
        List<Map<String, String>> tasks = rows(Mr_TaskList.TABLE_NAME);
        assertEquals(3, tasks.size());
        assertEquals(server.url() + "/page1.html", tasks.get(0).get("url"));
        assertEquals("页二", tasks.get(1).get("title"));

        ViewPager pager = a.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        idle();
        TaskListFragment tasksTab = (TaskListFragment) ((com.dalteria.myreader.core.MyReaderActivity.MyReaderAdapter) pager.getAdapter()).getItem(1);
        tasksTab.refreshAdapter("");
        assertEquals(3, tasksTab.getRecyclerView().getAdapter().getItemCount());
    }

    /** Job 2: the service saves page, image and stylesheet, writes Mr_Offline and marks the task DONE. */
    @Test
    public void serviceSavesPage() throws Exception {
        OfflineActivity a = openOffline();
        add(a, server.url() + "/page1.html");
        runService();
        List<Map<String, String>> saved = rows(Mr_Offline.TABLE_NAME);
        assertEquals(1, saved.size());
        Map<String, String> row = saved.get(0);
        assertEquals("离线测试页面一", row.get("title"));
        assertEquals("3", row.get("state"));
        File dir = new File(row.get("file_location")).getParentFile();
        System.out.println("saved to " + dir + ": " + java.util.Arrays.toString(dir.list()));
        assertTrue(new File(dir, "index.html").isFile());
        assertTrue(Long.parseLong(row.get("foldersize")) > 0);
        assertEquals("3", rows(Mr_TaskList.TABLE_NAME).get(0).get("state"));
        String img = PageSaver.getFileName(server.url() + "/img/pic.png");
        String css = PageSaver.getFileName(server.url() + "/css/style.css");
        String html = FileUtils.readFileToString(new File(dir, "index.html"), "utf-8");
        assertTrue(html.contains("src=\"" + img + "\"") && html.contains("href=\"" + css + "\""));
        assertTrue(new File(dir, img).length() > 0);
        assertTrue(FileUtils.readFileToString(new File(dir, css), "utf-8").contains(PageSaver.getFileName(server.url() + "/img/bg.png")));
        boolean progress = false;
        for (Intent b : shadowOf(app).getBroadcastIntents())
            progress |= "com.dalteria.myreader.func.offline.RECEIVER".equals(b.getAction()) && b.hasExtra("addLinkToList");
        assertTrue(progress);
    }
}
