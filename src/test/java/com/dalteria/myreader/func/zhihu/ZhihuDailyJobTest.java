package com.dalteria.myreader.func.zhihu;

import static com.dalteria.myreader.func.rss.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.dalteria.myreader.MainActivity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.stubs.ZhihuDailyStandIn;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 知乎日报 from the function list, against the Zhihu Daily stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZhihuDailyJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Today's list and an earlier day, dated from today. */
    private File apiData() throws Exception {
        File dir = tmp.newFolder("zhihu");
        FileUtils.copyDirectory(new File(resource("zhihu"), "news"), new File(dir, "news"));
        String[][] days = {{"latest.json", DateUtils.getDate("yyyyMMdd", 0)}, {"earlier.json", DateUtils.getDate("yyyyMMdd", -2)}};
        for (String[] d : days) {
            String json = new String(Files.readAllBytes(new File(resource("zhihu"), d[0]).toPath()), StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(dir, "days/" + d[1] + ".json"), json.replace("DATE", d[1]), StandardCharsets.UTF_8);
        }
        return dir;
    }

    /** Waits for the sync's AsyncTask (AsyncTask's serial executor) and runs what it posted. */
    private static void syncDone() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, java.util.concurrent.TimeUnit.SECONDS));
        idle();
    }

    @Test
    public void syncListOpenAndSave() throws Exception {
        freshDatabase();
        Application app = RuntimeEnvironment.getApplication();
        try (ZhihuDailyStandIn api = new ZhihuDailyStandIn(apiData())) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
            idle();
            TextView entry = findText(main.getWindow().getDecorView(), "知乎日报");
            assertNotNull(entry);
            ((android.view.View) entry.getParent()).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(ZhihuDailyActivity.class.getName(), started.getComponent().getClassName());

            org.robolectric.android.controller.ActivityController<ZhihuDailyActivity> screen =
                    Robolectric.buildActivity(ZhihuDailyActivity.class, started).setup();
            ZhihuDailyActivity a = screen.get();
            RecyclerView list = recycler(a.findViewById(R.id.viewpager));
            // the empty list syncs by itself: latest, then before/<day> back to the stored date
            String last = "/api/4/news/before/" + DateUtils.getDate("yyyyMMdd", -15);
            waitFor("sync", 20000, () -> api.server.requests.contains(last) && list.getAdapter().getItemCount() == 3
                    && shown(list, "url").get(0) != null);
            List<Map<String, String>> rows = rows(app, "select nid, title, share_url, updatetime from Mr_ZhihuNews order by updatetime desc, nid");
            assertEquals("9720001", rows.get(0).get("nid"));
            assertEquals("http://daily.zhihu.com/story/9720001", rows.get(0).get("share_url"));
            assertEquals(DateUtils.getDate("yyyy-MM-dd", 0), rows.get(0).get("updatetime"));
            assertEquals("9719990", rows.get(1).get("nid"));
            assertEquals(DateUtils.getDate("yyyy-MM-dd", -2), rows.get(1).get("updatetime"));
            assertTrue(api.server.requests.contains("/api/4/news/latest"));

            // a second sync stops at the newest stored day
            api.server.requests.clear();
            a.findViewById(R.id.fab).performClick();
            waitFor("second sync", 20000, () -> api.server.requests.size() == 6);
            Thread.sleep(300);
            idle();
            assertEquals("[/api/4/news/latest, /api/4/news/9720001, /api/4/news/9720002, /api/4/news/before/"
                    + DateUtils.getDate("yyyyMMdd", 0) + ", /api/4/news/9719990, /api/4/news/9720002]", api.server.requests.toString());

            tap(list, 0);
            Intent browser = shadowOf(app).getNextStartedActivity();
            assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
            assertEquals("http://daily.zhihu.com/story/9720001", browser.getStringExtra("url"));

            longPress(list, 0);
            tapInDialog("离线保存");
            List<Map<String, String>> task = rows(app, "select title, url from Mr_TaskList");
            assertEquals(1, task.size());
            assertEquals("瞎扯 · 如何正确地吐槽 - 知乎日报", task.get(0).get("title"));
            assertEquals("3", rows(app, "select state from Mr_ZhihuNews where nid = '9720001'").get(0).get("state"));

            // leaving the screen mid-sync: the sync still runs to its end, without the screen
            syncDone();
            api.server.requests.clear();
            a.findViewById(R.id.fab).performClick();
            screen.pause().stop().destroy();
            syncDone();
            assertTrue(api.server.requests.toString(), api.server.requests.contains("/api/4/news/before/" + DateUtils.getDate("yyyyMMdd", 0)));
        }
    }
}
