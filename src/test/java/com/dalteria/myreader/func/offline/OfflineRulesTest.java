package com.dalteria.myreader.func.offline;

import static com.dalteria.myreader.func.offline.OfflineTestBase.clickInDialog;
import static com.dalteria.myreader.func.offline.OfflineTestBase.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.text.MyTextInputLayout;
import com.dalteria.myreader.R;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.services.OfflineService;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the 离线网页 jobs rest on: list query building, task keys and options, share texts, page checks. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRulesTest extends OfflineTestBase {

    void offline(String title, String tags, String author, long size) {
        Mr_Offline o = new Mr_Offline();
        o.setTitle(title);
        o.setUrl("http://example.org/" + title.toLowerCase());
        o.setTags(tags == null ? null : new String[]{tags});
        o.setAuthor(author);
        o.setFolderSize(size);
        o.setState(EnumState.DONE);
        DataBaseProxy.getInstance(app).dbAdd(o);
    }

    @Test
    public void listQueryBuilding() {
        offline("Alpha", "新闻稿", null, 10);
        offline("Beta", "新闻", "李四", 9);
        offline("Gamma", "独乐乐", null, 100);
        offline("Delta", ".私密", null, 1);
        OfflineActivity a = openOffline();
        OfflineListFragment list = (OfflineListFragment) tab(a, 0);
        list.refreshAdapter("");
        // #独乐乐# and ".…" tags stay hidden until searched
        assertEquals(Arrays.asList("Beta", "Alpha"), shown(list, "title"));
        String[][] cases = {{"#新闻", "Beta"}, {"#独乐乐", "Gamma"}, {"#.私密", "Delta"}, {"{李四}", "Beta"}, {"a,Be", "Beta"}};
        for (String[] c : cases) {
            list.refreshAdapter(c[0]);
            assertEquals(c[0], Collections.singletonList(c[1]), shown(list, "title"));
        }
        // size sorts as a number (9 before 10), not as text
        PreferencesUtils.putString(app, "offline_orderby", "size");
        PreferencesUtils.putBoolean(app, "offline_order", false);
        list.refreshAdapter("");
        assertEquals(Arrays.asList("Beta", "Alpha"), shown(list, "title"));
    }

    AddOfflineActivity addScreen(Intent it, String text, boolean images, boolean videos) {
        AddOfflineActivity add = Robolectric.buildActivity(AddOfflineActivity.class, it).setup().get();
        if (text != null) ((MyTextInputLayout) add.findViewById(R.id.mti_url)).setText(text);
        ((android.widget.CheckBox) add.findViewById(R.id.ck_hosturl)).setChecked(images);
        ((android.widget.CheckBox) add.findViewById(R.id.ck_video)).setChecked(videos);
        add.findViewById(R.id.unBlack_btn).performClick();
        idle();
        return add;
    }

    @Test
    public void taskKeysOptionsAndOverwrite() throws Exception {
        openOffline();
        String p1 = server.url() + "/page1.html", p2 = server.url() + "/page2.html";
        Intent it = new Intent(app, AddOfflineActivity.class);
        // videos on: the task is keyed url##EXTRA_SAVE_VIDEOS=true, the service gets the clean url
        addScreen(it, p1, true, true);
        Intent start;
        while (!OfflineService.class.getName().equals((start = shadowOf(app).getNextStartedService()).getComponent().getClassName())) { }
        Map<String, String> data = CsvUtil.csvToMap(start.getStringExtra("myreader.EXTRA_OFFLINE_DATA"));
        assertEquals(p1, data.get("EXTRA_TEXT"));
        assertEquals("true", data.get("EXTRA_SAVE_VIDEOS"));
        assertEquals("1", rows(Mr_TaskList.TABLE_NAME).get(0).get("state"));
        assertEquals(p1 + "##EXTRA_SAVE_VIDEOS=true", rows(Mr_TaskList.TABLE_NAME).get(0).get("url"));
        waitForQueue(Robolectric.buildService(OfflineService.class, start).create().startCommand(0, 1).get());
        // images off: no image is fetched
        addScreen(it, p2, false, false);
        runService();
        for (Map<String, String> t : rows(Mr_TaskList.TABLE_NAME)) assertEquals(t.get("url"), "3", t.get("state"));
        for (Map<String, String> o : rows(Mr_Offline.TABLE_NAME)) {
            File img = new File(new File(o.get("file_location")).getParentFile(), com.dalteria.myreader.core.offline.PageSaver.getFileName(server.url() + "/img/pic.png"));
            assertEquals(o.get("url"), o.get("url").equals(p1), img.exists());
        }
        // a plain line for a url already queued asks before overwriting
        addScreen(it, p2, true, false);
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
            assertFalse(OfflineService.class.getName().equals(s.getComponent().getClassName()));
        clickInDialog("覆盖");
        assertEquals(1, rows(Mr_Offline.TABLE_NAME).size());
        assertEquals(2, rows(Mr_TaskList.TABLE_NAME).size());
        assertEquals("1", rows(Mr_TaskList.TABLE_NAME).get(1).get("state"));
        // two requests reach one service while its first task still waits for the network:
        // each task saves with its own image setting
        String q1 = p1 + "?queued", q2 = p2 + "?queued";
        shadowOf(app).clearStartedServices();
        addScreen(it, q1, true, false);
        addScreen(it, q2, false, false);
        Intent first = shadowOf(app).getNextStartedService(), second = shadowOf(app).getNextStartedService();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        org.robolectric.android.controller.ServiceController<OfflineService> c = Robolectric.buildService(OfflineService.class, first).create().startCommand(0, 1);
        c.withIntent(second).startCommand(0, 2);
        shadowOf(cm).setActiveNetworkInfo(online);
        waitForQueue(c.get());
        int queued = 0;
        for (Map<String, String> o : rows(Mr_Offline.TABLE_NAME)) {
            if (!o.get("url").endsWith("?queued")) continue;
            queued++;
            File img = new File(new File(o.get("file_location")).getParentFile(), com.dalteria.myreader.core.offline.PageSaver.getFileName(server.url() + "/img/pic.png"));
            assertEquals(o.get("url"), o.get("url").equals(q1), img.exists());
        }
        assertEquals(2, queued);
    }

    @Test
    public void shareTextsAreRewritten() {
        String[][] cases = {
                {"一个问题 http://www.zhihu.com/question/1  分享自知乎网", "[一个问题  - 知乎网==http://www.zhihu.com/question/1]"},
                {"https://media.weibo.cn/article?id=1 标题。来自Share微博客户端", "[标题 - 微博文章==https://media.weibo.cn/article?id=1]"}};
        for (String[] c : cases) {
            Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, c[0]).putExtra("startService", false);
            share.setClass(app, AddOfflineActivity.class);
            AddOfflineActivity add = Robolectric.buildActivity(AddOfflineActivity.class, share).setup().get();
            assertEquals(c[1], String.valueOf(((MyTextInputLayout) add.findViewById(R.id.mti_url)).getText()));
            assertTrue(add.findViewById(R.id.unBlack_btn).isEnabled());
        }
    }

    @Test
    public void baiduErrorPageIsNotStored() throws Exception {
        OfflineService s = Robolectric.buildService(OfflineService.class).create().get();
        File page = new File(app.getCacheDir(), "index.html");
        FileUtils.writeStringToFile(page, "<p>您访问的页面有异常</p>", "utf-8");
        Mr_Offline o = new Mr_Offline();
        o.setLocation(page.getPath());
        o.setUrl("https://mbd.baidu.com/newspage/data/landingsuper?id=1");
        assertFalse(s.checkOffline(o));
        o.setUrl("https://example.org/s?id=1");
        assertTrue(s.checkOffline(o));
    }
}
