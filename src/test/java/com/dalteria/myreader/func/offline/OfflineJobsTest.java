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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The 离线网页 jobs, each run from MainActivity → 离线网页 on pages served by StandInServer. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest extends OfflineTestBase {

    /** One URL and a batch of [title==url] lines; an empty field cannot be saved. */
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

    /** The service saves page, image and stylesheet, writes Mr_Offline and marks the task DONE. */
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

    /** A page without a <title> is saved all the same, under its url. */
    @Test
    public void serviceSavesUntitledPage() throws Exception {
        server.handle("/untitled.html", ex -> StandInServer.send(ex, 200, "text/html; charset=utf-8",
                "<html><head></head><body><p>没有标题的正文</p></body></html>".getBytes("utf-8")));
        OfflineActivity a = openOffline();
        add(a, server.url() + "/untitled.html");
        runService();
        List<Map<String, String>> saved = rows(Mr_Offline.TABLE_NAME);
        assertEquals(1, saved.size());
        assertEquals(server.url() + "/untitled.html", saved.get(0).get("title"));
        assertEquals("3", rows(Mr_TaskList.TABLE_NAME).get(0).get("state"));
    }

    /** 已离线 lists, searches (title, #tag, {author}), sorts through OrderByOffline, pages. */
    @Test
    public void savedListSearchSortPage() throws Exception {
        OfflineActivity a = saveTwo();
        update(Mr_Offline.TABLE_NAME, "title='Second offline page'", "tags", "#读书#");
        update(Mr_Offline.TABLE_NAME, "title='离线测试页面一'", "author", "张三");
        OfflineListFragment list = (OfflineListFragment) tab(a, 0);
        list.refreshAdapter("");
        assertEquals(2, shown(list, "title").size());
        // a page with no source of its own shows the one its url gives, not the column default "0"
        android.widget.TextView source = row(list, shown(list, "title").indexOf("Second offline page")).findViewById(R.id.tv_username);
        assertEquals("127.0.0.1", source.getText().toString());

        Intent search = new Intent().putExtra("RET_CODE", 28);
        for (String[] q : new String[][]{{"Second", "Second offline page"}, {"#读书", "Second offline page"}, {"{张三}", "离线测试页面一"}}) {
            shadowOf(a).clickMenuItem(R.id.action_search_adv);
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                    new Intent(search).putExtra("RET_DATA_ARRAY", new String[]{q[0]}));
            idle();
            assertEquals(q[0], java.util.Collections.singletonList(q[1]), shown(list, "title"));
        }

        shadowOf(a).clickMenuItem(R.id.action_sort_by);
        Intent sortIt = shadowOf(app).getNextStartedActivity();
        OrderByOfflineActivity sort = Robolectric.buildActivity(OrderByOfflineActivity.class, sortIt).setup().get();
        ((android.widget.CompoundButton) sort.findViewById(R.id.ck_orderby_title)).setChecked(true);
        ((android.widget.CompoundButton) sort.findViewById(R.id.cb_orderby)).setChecked(false);
        sort.okButtonClick(null);
        shadowOf(a).receiveResult(sortIt, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
        idle();
        assertEquals(java.util.Arrays.asList("Second offline page", "离线测试页面一"), shown(list, "title"));

        // paging runs on a filtered list (function_filter <OfflineListFragment>#latest500)
        Intent filtered = new Intent(app, OfflineActivity.class).putExtra("function_name", "离线网页")
                .putExtra("function_filter", OfflineListFragment.class.getName() + "#latest500");
        OfflineActivity fa = Robolectric.buildActivity(OfflineActivity.class, filtered).setup().get();
        idle();
        OfflineListFragment fl = (OfflineListFragment) tab(fa, 0);
        fl.refreshAdapter("");
        assertEquals(2, shown(fl, "title").size());
        for (String[] step : new String[][]{{"下一页", "0"}, {"上一页", "2"}, {"下一页", "0"}, {"第一页", "2"}}) {
            shadowOf(fa).clickMenuItem(R.id.action_offset);
            clickInDialog(step[0]);
            assertEquals(step[0], Integer.parseInt(step[1]), shown(fl, "title").size());
        }
    }

    /** Open a saved page, see it in the WebView; properties, font size, share, delete. */
    @Test
    public void viewSavedPage() throws Exception {
        OfflineActivity a = saveTwo();
        OfflineListFragment list = (OfflineListFragment) tab(a, 0);
        list.refreshAdapter("");
        int pos = shown(list, "title").indexOf("离线测试页面一");
        RecyclerView rv = list.getRecyclerView();
        rv.measure(0, 0); rv.layout(0, 0, 1000, 3000);
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ViewOfflineActivity.class.getName(), open.intent.getComponent().getClassName());
        ViewOfflineActivity v = Robolectric.buildActivity(ViewOfflineActivity.class, open.intent).setup().get();
        idle();
        android.webkit.WebView web = v.findViewById(R.id.webview);
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("file://"));
        String page = FileUtils.readFileToString(new File(loaded.substring(7)), "utf-8");
        assertTrue(page.contains("第一篇正文") && page.contains("www/img_replace.js"));
        // a page script's confirm() is answered (cancelled), so the script goes on
        boolean[] answered = {false};
        android.webkit.JsResult confirm = new android.webkit.JsResult(r -> answered[0] = true);
        assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, loaded, "继续？", confirm));
        assertTrue("confirm() left unanswered", answered[0] || shadowOf(confirm).wasCancelled());
        // a page script hands its source over on the WebView's bridge thread; the reload runs on the UI thread
        ViewOfflineActivity.JavaScriptObject bridge = (ViewOfflineActivity.JavaScriptObject) shadowOf(web).getJavascriptInterface("injectedObject");
        Thread bridgeThread = new Thread(() -> bridge.getSource(loaded, "<html><head><title>t</title></head><body><p>脚本交回的正文</p></body></html>"));
        bridgeThread.start();
        bridgeThread.join();
        assertFalse("WebView driven from the bridge thread", shadowOf(Looper.getMainLooper()).isIdle());
        idle();
        assertTrue(FileUtils.readFileToString(new File(shadowOf(web).getLastLoadedUrl().substring(7)), "utf-8").contains("脚本交回的正文"));

        shadowOf(v).clickMenuItem(R.id.action_save_page_properties);
        android.app.Dialog props = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(findText(props.getWindow().getDecorView(), "标题：离线测试页面一"));

        shadowOf(v).clickMenuItem(R.id.action_optimizedread);
        shadowOf(v).clickMenuItem(R.id.action_font);
        androidx.appcompat.app.AlertDialog font = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.EditText et = (android.widget.EditText) findClass(font.getWindow().getDecorView(), android.widget.EditText.class);
        et.setText("20");
        font.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(20, com.dalteria.myreader.utils.PreferencesUtils.getInt(app, "TEXT_FONTSIZE", 16));

        shadowOf(v).clickMenuItem(R.id.action_share);
        clickInDialog("系统分享");
        Intent chooser = shadowOf(v).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("离线测试页面一: " + server.url() + "/page1.html"));

        File dir = new File(open.intent.getStringExtra("file_location")).getParentFile();
        shadowOf(v).clickMenuItem(R.id.action_delete);
        clickInDialog("确认删除");
        assertTrue(v.isFinishing());
        assertEquals(3, shadowOf(v).getResultIntent().getIntExtra("RET_CODE", -1));
        assertFalse(dir.exists());
        assertEquals(1, rows(Mr_Offline.TABLE_NAME).size());
        for (Map<String, String> t : rows(Mr_TaskList.TABLE_NAME))
            if (t.get("url").endsWith("page1.html")) assertEquals("-1", t.get("state"));
        shadowOf(a).receiveResult(open.intent, android.app.Activity.RESULT_OK, shadowOf(v).getResultIntent());
        idle();
        assertEquals(java.util.Collections.singletonList("Second offline page"), shown(list, "title"));
    }

    /** 离线任务 — start again, pause, resume, delete, 全部开始, 全部暂停. */
    @Test
    public void taskQueue() throws Exception {
        OfflineActivity a = openOffline();
        queueFromFab(a, 1, server.url() + "/page1.html\n" + server.url() + "/page2.html\n" + server.url() + "/page3.html");
        assertEquals(java.util.Arrays.asList("0", "0", "0"), java.util.Arrays.asList(state("page1.html"), state("page2.html"), state("page3.html")));
        for (Intent it; (it = shadowOf(app).getNextStartedService()) != null; )
            assertFalse(OfflineService.class.getName().equals(it.getComponent().getClassName()));
        TaskListFragment tasks = (TaskListFragment) tab(a, 1);
        tasks.refreshAdapter("");
        assertEquals(3, shown(tasks, "url").size());

        row(tasks, 0).performClick();
        clickInDialog("离线保存");
        assertEquals(2, shown(tasks, "url").size());
        runService();
        assertEquals("3", state("page1.html"));
        assertEquals(1, rows(Mr_Offline.TABLE_NAME).size());

        tasks.refreshAdapter("");
        row(tasks, 0).performLongClick();
        clickInDialog("全部开始");
        assertEquals("1", state("page2.html"));
        assertEquals("1", state("page3.html"));
        shadowOf(app).clearStartedServices();

        tasks.refreshAdapter("");
        int p2 = shown(tasks, "url").indexOf(server.url() + "/page2.html");
        row(tasks, p2).performClick();
        clickInDialog("暂停离线");
        assertEquals("2", state("page2.html"));
        row(tasks, p2).performClick();
        clickInDialog("恢复离线");
        assertEquals("1", state("page2.html"));

        row(tasks, 0).performLongClick();
        clickInDialog("全部暂停");
        assertEquals("2", state("page2.html"));
        assertEquals("2", state("page3.html"));

        tasks.refreshAdapter("");
        int p3 = shown(tasks, "url").indexOf(server.url() + "/page3.html");
        row(tasks, p3).performClick();
        clickInDialog("删除");
        assertEquals("-1", state("page3.html"));
        assertEquals(1, shown(tasks, "url").size());
    }

    /** 回收站 — 重新下载 back to the add screen or straight to the service, 彻底删除. */
    @Test
    public void recycleBin() throws Exception {
        OfflineActivity a = openOffline();
        queueFromFab(a, 1, "[页面一==" + server.url() + "/page1.html]\n[页面二==" + server.url() + "/page2.html]\n[页面三==" + server.url() + "/page3.html]");
        shadowOf(app).clearStartedServices();
        update(Mr_TaskList.TABLE_NAME, "1=1", "state", "-1");
        TaskDeletedFragment bin = (TaskDeletedFragment) tab(a, 2);
        bin.refreshAdapter("");
        List<String> urls = shown(bin, "url");
        assertEquals(3, urls.size());

        int p1 = urls.indexOf(server.url() + "/page1.html");
        row(bin, p1).performLongClick();
        clickInDialog("重新下载");
        Intent back = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("[页面一==" + server.url() + "/page1.html]", back.getStringExtra("EXTRA_TEXT"));
        AddOfflineActivity add = Robolectric.buildActivity(AddOfflineActivity.class, back).setup().get();
        add.findViewById(R.id.unBlack_btn).performClick();
        idle();
        assertTrue(java.util.Arrays.asList("0", "1").contains(state("page1.html")));

        bin.refreshAdapter("");
        int p2 = shown(bin, "url").indexOf(server.url() + "/page2.html");
        shadowOf(a).clickMenuItem(R.id.action_mulitchoice);
        row(bin, p2).performClick();
        row(bin, p2).performLongClick();
        clickInDialog("重新下载");
        assertEquals("1", state("page2.html"));
        runService();
        assertEquals("3", state("page2.html"));

        bin.refreshAdapter("");
        assertEquals(java.util.Collections.singletonList(server.url() + "/page3.html"), shown(bin, "url"));
        row(bin, 0).performLongClick();
        clickInDialog("彻底删除");
        assertEquals(null, state("page3.html"));
        assertEquals(0, shown(bin, "url").size());
    }

    /** Tags set on the selected page through TagMgrActivity, then a list filtered by that tag. */
    @Test
    public void tagAndFilter() throws Exception {
        OfflineActivity a = saveTwo();
        OfflineListFragment list = (OfflineListFragment) tab(a, 0);
        list.refreshAdapter("");
        int p2 = shown(list, "title").indexOf("Second offline page");
        shadowOf(a).clickMenuItem(R.id.action_mulitchoice);
        row(list, p2).performClick();
        row(list, p2).performLongClick();
        clickInDialog("设置标签");
        org.robolectric.shadows.ShadowActivity.IntentForResult tagIt = shadowOf(a).getNextStartedActivityForResult();
        com.dalteria.myreader.func.search.TagMgrActivity tags = Robolectric.buildActivity(com.dalteria.myreader.func.search.TagMgrActivity.class, tagIt.intent).setup().get();
        idle();
        com.dalteria.myreader.func.search.SearchViewLayout box = tags.findViewById(R.id.search_view_container);
        box.setExpandedText("新闻");
        box.callSearchBtnClick();
        idle();
        tags.findViewById(R.id.fab).performClick();
        idle();
        shadowOf(a).receiveResult(tagIt.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        idle();
        for (Map<String, String> r : rows(Mr_Offline.TABLE_NAME))
            assertEquals(r.get("title"), r.get("title").startsWith("Second") ? "#新闻#" : null, r.get("tags"));

        // a tag chip opens 离线网页 filtered by the tag
        Intent byTag = new Intent(app, OfflineActivity.class).putExtra("function_name", "离线网页")
                .putExtra("function_filter", OfflineListFragment.class.getName() + "#filtertag").putExtra("function_tags", "新闻");
        OfflineActivity fa = Robolectric.buildActivity(OfflineActivity.class, byTag).setup().get();
        idle();
        OfflineListFragment fl = (OfflineListFragment) tab(fa, 0);
        fl.refreshAdapter("");
        assertEquals(java.util.Collections.singletonList("Second offline page"), shown(fl, "title"));
    }

    /** 另存为文件 writes <folder>.dlls; 导入备份 brings a deleted page back from it. */
    @Test
    public void backupAndImport() throws Exception {
        OfflineActivity a = saveTwo();
        File appData = new File(android.os.Environment.getExternalStorageDirectory(), "AppData");
        assertTrue(appData.mkdirs());
        OfflineListFragment list = (OfflineListFragment) tab(a, 0);
        list.refreshAdapter("");
        int p1 = shown(list, "title").indexOf("离线测试页面一");
        Map<String, String> page = new java.util.HashMap<>(((com.dalteria.myreader.core.IViewAdapter) list.getRecyclerView().getAdapter()).getData(p1));
        File dir = new File(page.get("file_location")).getParentFile();
        row(list, p1).performLongClick();
        clickInDialog("另存为文件");
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dirchooser_btn_confirm).performClick();
        idle();
        File dlls = new File(appData, dir.getName() + ".dlls");
        assertTrue(dlls.isFile());
        Intent shared = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, shared.getAction());

        row(list, p1).performLongClick();
        clickInDialog("删除");
        assertFalse(dir.exists());
        assertEquals(1, rows(Mr_Offline.TABLE_NAME).size());

        shadowOf(a).clickMenuItem(R.id.action_import);
        idle();
        android.app.Dialog chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView files = chooser.findViewById(R.id.filechooser_list);
        files.measure(0, 0); files.layout(0, 0, 1000, 2000);
        int at = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (String.valueOf(files.getAdapter().getItem(i)).contains(".dlls")) at = i;
        assertTrue(at >= 0);
        files.performItemClick(files.getChildAt(at), at, at);
        chooser.findViewById(R.id.filechooser_btn_confirm).performClick();
        long end = System.currentTimeMillis() + 20_000;
        while (rows(Mr_Offline.TABLE_NAME).size() < 2 && System.currentTimeMillis() < end) { Thread.sleep(100); idle(); }
        Map<String, String> back = null;
        for (Map<String, String> r : rows(Mr_Offline.TABLE_NAME)) if ("离线测试页面一".equals(r.get("title"))) back = r;
        assertNotNull(back);
        assertEquals(page.get("url"), back.get("url"));
        assertTrue(new File(back.get("file_location")).isFile());

        // 多选 both pages, menu 导出, the folder chooser's 确定: a .dlls each, which import back
        File out = new File(appData, "out");
        assertTrue(out.mkdirs());
        exportBoth(a, list);
        android.app.Dialog dirs = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView dl = dirs.findViewById(R.id.dirchooser_list);
        for (int i = 0; i < dl.getAdapter().getCount(); i++)
            if ("out".equals(dl.getAdapter().getItem(i))) dl.performItemClick(dl.getAdapter().getView(i, null, dl), i, i);
        dirs.findViewById(R.id.dirchooser_btn_confirm).performClick();
        end = System.currentTimeMillis() + 20_000;
        while (!"导出成功，2条".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) { Thread.sleep(100); idle(); }
        assertEquals(2, out.listFiles((d, n) -> n.endsWith(".dlls")).length);
        new com.dalteria.myreader.db.Database(app).getWritableDatabase().delete(Mr_Offline.TABLE_NAME, null, null);
        importFiles(a, out.listFiles());
        assertEquals("导入成功，2条", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows(Mr_Offline.TABLE_NAME).size());

        // a text file named .dlls is no backup: reported as failed, no row added
        File broken = new File(out, "broken.dlls");
        FileUtils.writeStringToFile(broken, "not a backup", "utf-8");
        importFiles(a, broken);
        assertEquals("导入失败!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows(Mr_Offline.TABLE_NAME).size());
    }

    /** 多选 the list's two rows, then menu 导出: the folder chooser shows. */
    private void exportBoth(OfflineActivity a, OfflineListFragment list) throws Exception {
        list.refreshAdapter("");
        shadowOf(a).clickMenuItem(R.id.action_mulitchoice);
        row(list, 0).performClick();
        row(list, 1).performClick();
        shadowOf(a).clickMenuItem(R.id.action_export);
        idle();
    }

    /** 多选 both pages, 导出, then 取消 on the progress bar: the export's later progress does not crash the screen. */
    @Test
    public void exportCancelled() throws Exception {
        OfflineActivity a = saveTwo();
        exportBoth(a, (OfflineListFragment) tab(a, 0));
        // the export's background work waits until 取消 is tapped
        PausedExecutorService bg = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(bg);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dirchooser_btn_confirm).performClick();
        idle();
        findText(a.getWindow().getDecorView(), "取消").performClick();
        bg.runAll();
        idle();
        assertEquals("导出成功，2条", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** 导入 in the menu, the files ticked in the chooser, 确定; waits for the result toast. */
    void importFiles(OfflineActivity a, File... picked) throws Exception {
        org.robolectric.shadows.ShadowToast.reset();
        shadowOf(a).clickMenuItem(R.id.action_import);
        idle();
        android.app.Dialog chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (File f : picked) {
            if (!((android.widget.TextView) chooser.findViewById(R.id.filechooser_path)).getText().toString().equals(f.getParent()))
                com.dalteria.myreader.MainJobsTest.clickRow(chooser, f.getParentFile().getName() + "/");
            com.dalteria.myreader.MainJobsTest.clickRow(chooser, f.getName());
        }
        chooser.findViewById(R.id.filechooser_btn_confirm).performClick();
        long end = System.currentTimeMillis() + 20_000;
        while (org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) { Thread.sleep(100); idle(); }
    }

    /** With enable_taskres on, 资源列表 shows the resources the service reports while it saves. */
    @Test
    public void resourceList() throws Exception {
        com.dalteria.myreader.utils.PreferencesUtils.putBoolean(app, "enable_taskres", true);
        OfflineActivity a = openOffline();
        TaskResFragment res = (TaskResFragment) tab(a, 2);
        assertEquals("资源列表", String.valueOf(((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.tabs)).getTabAt(2).getText()));
        add(a, server.url() + "/page1.html");
        runService();
        List<String> urls = shown(res, "url");
        String img = server.url() + "/img/pic.png";
        assertTrue(urls.toString(), urls.contains(img));
        int at = urls.indexOf(img);
        String status = ((android.widget.TextView) row(res, at).findViewById(R.id.txt_statusbar)).getText().toString();
        assertTrue(status, status.contains("已完成") && status.contains(PageSaver.getFileName(img)));
    }

    /** The hooligan path — the service opens HooliganHtmlSaverActivity and saves the html its WebView hands over. */
    @Test
    public void hooliganSaver() throws Exception {
        com.dalteria.myreader.utils.PreferencesUtils.putBoolean(app, "fetch_by_webview", true);
        OfflineActivity a = openOffline();
        add(a, server.url() + "/page2.html");
        Intent it;
        while (!OfflineService.class.getName().equals((it = shadowOf(app).getNextStartedService()).getComponent().getClassName())) { }
        ServiceController<OfflineService> c = Robolectric.buildService(OfflineService.class, it).create().startCommand(0, 1);
        Intent saver = null;
        long end = System.currentTimeMillis() + 10_000;
        while (saver == null && System.currentTimeMillis() < end) { Thread.sleep(50); saver = shadowOf(app).getNextStartedActivity(); }
        assertNotNull(saver);
        assertEquals(com.dalteria.myreader.ext.HooliganHtmlSaverActivity.class.getName(), saver.getComponent().getClassName());
        com.dalteria.myreader.ext.HooliganHtmlSaverActivity h = Robolectric.buildActivity(com.dalteria.myreader.ext.HooliganHtmlSaverActivity.class, saver).setup().get();
        idle();
        android.webkit.WebView web = (android.webkit.WebView) findClass(h.getWindow().getDecorView(), android.webkit.WebView.class);
        Object js = shadowOf(web).getJavascriptInterface("injectedObject");
        String html = "<html><head><title>Rendered page two</title><link rel=\"stylesheet\" href=\"css/style.css\"></head>"
                + "<body><p>Rendered by the WebView, with its script run.</p><img src=\"img/pic.png\"></body></html>";
        java.lang.reflect.Method getSource = js.getClass().getMethod("getSource", String.class, String.class);
        getSource.setAccessible(true);
        getSource.invoke(js, server.url() + "/page2.html", html);
        idle();
        assertTrue(h.isFinishing());
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(OfflineService.INTENTFILTER_HTML_SAVER, sent.getAction());
        assertEquals("the page's html goes to this app alone", app.getPackageName(), sent.getPackage());
        waitForQueue(c.get());
        List<Map<String, String>> saved = rows(Mr_Offline.TABLE_NAME);
        assertEquals(1, saved.size());
        assertEquals("Rendered page two", saved.get(0).get("title"));
        String index = FileUtils.readFileToString(new File(saved.get(0).get("file_location")), "utf-8");
        assertTrue(index.contains("Rendered by the WebView"));
        assertTrue(index.contains(PageSaver.getFileName(server.url() + "/img/pic.png")));
    }
}
