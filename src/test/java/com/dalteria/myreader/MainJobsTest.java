package com.dalteria.myreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.mybtchat.MyBtChatActivity;
import com.dalteria.myreader.app.update.UpdateApk;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.Mr_Dao;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.func.offline.AddOfflineActivity;
import com.dalteria.myreader.services.FeedNewsService;
import com.dalteria.myreader.services.OfflineService;
import com.dalteria.myreader.services.RssFeedService;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ZipUtil;
import com.google.android.material.navigation.NavigationView;
import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's own jobs: toolbar menu, drawer, back, settings, export/import. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    Application app;

    @Before
    public void freshDatabase() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestStatics.reset();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, bounded, for the code's own background work (AsyncTasks, executors). */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    MainActivity command(String cmd) {
        Intent i = new Intent(app, MainActivity.class).putExtra("function_filter", "菜单#" + cmd);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        idle();
        return a;
    }

    static DataBaseProxy db() {
        return DataBaseProxy.getInstance(RuntimeEnvironment.getApplication());
    }

    static List<Map<String, String>> rows(String table) {
        return db().dbQuery("SELECT * FROM " + table + " ORDER BY title ASC");
    }

    static <T extends Mr_Dao> T row(T dao, String title, String url, int state) {
        dao.setTitle(title);
        dao.put("url", url);
        dao.setState(state);
        return dao;
    }

    static void deleteAll(String table) {
        for (Map<String, String> r : rows(table)) {
            Map<String, String> where = new HashMap<>();
            where.put("url", r.get("url"));
            db().dbDelete(table, where);
        }
        assertEquals(0, rows(table).size());
    }

    @Test
    public void toolbarMenuStartsTheScreensWithTheExtrasTheyRead() throws Exception {
        MainActivity a = MainActivityTest.launch();
        shadowOf(a).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        for (int k = 0; k < 40 && !drawer.isDrawerOpen(Gravity.START); k++) { // frames of the slide-in
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        shadowOf(a).clickMenuItem(R.id.action_add);
        Intent i = next();
        assertEquals(AddOfflineActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(i.hasExtra("EXTRA_TEXT")); // empty form: the screen waits for a url

        shadowOf(a).clickMenuItem(R.id.action_bluetoothchat);
        i = next();
        assertEquals(MyBtChatActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf(a).clickMenuItem(R.id.action_openbrowser);
        i = next();
        assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://m.baidu.com", i.getStringExtra("url"));
        assertEquals("百度一下", i.getStringExtra(BrowserActivity.TITLE));
    }

    @Test
    public void drawerItemsDoWhatTheyName() throws Exception {
        MainActivity a = MainActivityTest.launch();
        android.view.Menu nav = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();

        nav.performIdentifierAction(R.id.nav_setting, 0);
        Intent i = next();
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        nav.performIdentifierAction(R.id.nav_internal_storage, 0);
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, next().getAction());

        int[] links = {R.id.nav_bingrb0, R.id.nav_weibo, R.id.nav_github, R.id.nav_myweibo};
        String[] urls = {"http://cn.bing.com/?rb=0", "http://weibo.com",
                "https://github.com/example-user/example-repo/blob/master/README.md", "https://m.weibo.cn/u/1234567890"};
        for (int k = 0; k < links.length; k++) {
            nav.performIdentifierAction(links[k], 0);
            i = next();
            assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(urls[k], i.getStringExtra("url"));
        }

        // Update check: the throttle stamp is cleared so the host rules are fetched again now.
        PreferencesUtils.putLong(a, UpdateApk.PREFERENCE_LASTMODIFIED, System.currentTimeMillis());
        nav.performIdentifierAction(R.id.nav_update, 0);
        assertEquals(0, PreferencesUtils.getLong(a, UpdateApk.PREFERENCE_LASTMODIFIED, -1));

        // Exit: the download services get their cancel intent and are stopped, the process is
        // killed, and MainActivity is started with EXIT_APP, which exits the VM.
        while (shadowOf(app).getNextStartedService() != null) ; // the clipboard service of the start
        nav.performIdentifierAction(R.id.nav_exit, 0);
        Intent exit = next();
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("EXIT_APP", false));
        final boolean[] exited = {false};
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkPermission(Permission p, Object c) {}
            @Override public void checkExit(int status) { exited[0] = true; throw new SecurityException("exit"); }
        });
        try {
            Robolectric.buildActivity(MainActivity.class, exit).create();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
        assertTrue(exited[0]);
        for (Class<?> c : new Class<?>[]{OfflineService.class, FeedNewsService.class, RssFeedService.class}) {
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(c.getName(), started.getComponent().getClassName());
            assertEquals("true", started.getStringExtra("USER_CANCELLED"));
            assertEquals(c.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }

        nav.performIdentifierAction(R.id.nav_home, 0);
        assertEquals(MenuManageActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void backTwiceLeavesOnceShowsTheToast() throws Exception {
        MainActivity a = MainActivityTest.launch();
        a.onBackPressed();
        idle();
        assertEquals("再按一次返回键退出程序", toast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsScreenMirrorsCheckboxesAndCaptureQuality() throws Exception {
        MainActivity main = MainActivityTest.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_setting, 0);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, next()).setup().get();
        idle();
        PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().findFragmentById(R.id.settings_container);
        ListView list = s.findViewById(android.R.id.list);
        assertTrue(list.getAdapter().getCount() > 20);

        assertFalse(PreferencesUtils.getBoolean(s, "offline_notify_finished", false));
        clickPreference(list, "offline_notify_finished");
        assertTrue(PreferencesUtils.getBoolean(s, "offline_notify_finished", false));
        clickPreference(list, "notify_clipboard");
        assertFalse(PreferencesUtils.getBoolean(s, "notify_clipboard", true));

        EditTextPreference quality = (EditTextPreference) f.findPreference("offline_capture_quality");
        for (String typed : new String[]{"60", "150", "abc"}) {
            clickPreference(list, "offline_capture_quality");
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            quality.getEditText().setText(typed);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // 60 is in 11..100 and lands where the code reads it; 150 and "abc" leave it as it was.
        assertEquals(60, PreferencesUtils.getInt(s, "offline_capture_quality", 88));

        clickPreference(list, "storage_info");
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, next().getAction());
    }

    static void clickPreference(ListView list, String key) {
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object item = list.getAdapter().getItem(p);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
                idle();
                return;
            }
        }
        fail("no preference " + key);
    }

    @Test
    public void exportOfflinePagesToDllZipAndImportThemBack() throws Exception {
        File page = new File(DirectoryHelper.getOfflineFolder(), "Page, One/index.html");
        page.getParentFile().mkdirs();
        FileUtils.writeStringToFile(page, "<html><body>第一页, \"saved\"</body></html>");
        Mr_Offline off = row(new Mr_Offline(), "Page, \"One\"", "http://a.example/1?x=1,2", 3);
        off.setLocation(page.getPath());
        db().dbAdd(off);
        db().dbAdd(row(new Mr_TaskList(), "Page, \"One\"", "http://a.example/1?x=1,2", 3));
        Map<String, String> before = rows(Mr_Offline.TABLE_NAME).get(0);

        MainActivity a = MainActivityTest.launch();
        shadowOf(a).clickMenuItem(R.id.action_export);
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        File backup = new File(DirectoryHelper.getBackupFolder());
        // The chooser opens where import reads; the user confirms it.
        assertEquals(backup.getCanonicalPath(), ((TextView) chooser.findViewById(R.id.dirchooser_path)).getText().toString());
        chooser.findViewById(R.id.dirchooser_btn_confirm).performClick();
        waitFor("export", () -> toast().startsWith("离线文章制作完成"));
        File zip = new File(backup, "Page, One.dll.zip");
        assertTrue(zip.exists());
        Thread.sleep(300);
        idle();
        int done = 0;
        for (android.widget.Toast t : shadowOf(app).getShownToasts())
            if (String.valueOf((Object) org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(t), "text")).startsWith("离线文章制作完成")) done++;
        assertEquals("export runs once", 1, done);

        // Gone from the app, plus an archive import must skip and keep.
        deleteAll(Mr_Offline.TABLE_NAME);
        deleteAll(Mr_TaskList.TABLE_NAME);
        FileUtils.deleteDirectory(page.getParentFile());
        File other = new File(DirectoryHelper.getFilesTmpFolder(), "other");
        FileUtils.writeStringToFile(new File(other, "readme.txt"), "no dll_offline.sql here");
        File skipped = new File(backup, "other.dll.zip");
        ZipUtil.zip(other.getPath(), skipped.getPath());

        command("importoffline");
        waitFor("import", () -> toast().startsWith("离线文章解压完成") || toast().startsWith("导入失败"));
        List<Map<String, String>> offs = rows(Mr_Offline.TABLE_NAME);
        assertEquals(1, offs.size());
        for (String k : new String[]{"title", "url", "file_location", "state"})
            assertEquals(k, before.get(k), offs.get(0).get(k));
        List<Map<String, String>> tasks = rows(Mr_TaskList.TABLE_NAME);
        assertEquals(1, tasks.size());
        assertEquals("http://a.example/1?x=1,2", tasks.get(0).get("url"));
        assertEquals("<html><body>第一页, \"saved\"</body></html>", FileUtils.readFileToString(page));
        assertFalse(zip.exists());
        assertTrue("skipped archive kept", skipped.exists());
    }

    /** An archive whose dll_tasklist.sql lacks a title: the task list is skipped, the page still moves into the offline folder. */
    @Test
    public void importMovesPageWhoseTaskListIsIncomplete() throws Exception {
        File dir = new File(DirectoryHelper.getFilesTmpFolder(), "Page Two");
        FileUtils.writeStringToFile(new File(dir, "index.html"), "<p>two</p>");
        Map<String, String> m = new HashMap<>();
        m.put("title", "Page Two");
        m.put("url", "http://a.example/2");
        m.put("file_location", new File(DirectoryHelper.getOfflineFolder(), "Page Two/index.html").getPath());
        FileUtils.writeStringToFile(new File(dir, "dll_offline.sql"), Base64.encodeToString(CsvUtil.mapToCsv(m).getBytes(), Base64.NO_WRAP));
        m.remove("title");
        FileUtils.writeStringToFile(new File(dir, "dll_tasklist.sql"), Base64.encodeToString(CsvUtil.mapToCsv(m).getBytes(), Base64.NO_WRAP));
        ZipUtil.zip(dir.getPath(), new File(DirectoryHelper.getBackupFolder(), "Page Two.dll.zip").getPath());

        command("importoffline");
        waitFor("import", () -> toast().startsWith("离线文章解压完成") || toast().startsWith("导入失败"));
        assertEquals(1, rows(Mr_Offline.TABLE_NAME).size());
        assertEquals(0, rows(Mr_TaskList.TABLE_NAME).size());
        assertTrue("page moved to the offline folder", new File(DirectoryHelper.getOfflineFolder(), "Page Two/index.html").isFile());
    }

    @Test
    public void exportAndImportTaskListAndFeedSubscriptionsThroughTheChoosers() throws Exception {
        db().dbAdd(row(new Mr_TaskList(), "Task, \"one\"", "http://a.example/t1", 0));
        db().dbAdd(row(new Mr_TaskList(), "Task two\nsecond line", "http://a.example/t2", 2));
        db().dbAdd(row(new Mr_TaskList(), "Task done", "http://a.example/t3", 3));
        Mr_FeedFav feed = row(new Mr_FeedFav(), "Feed, \"A\"", "http://feeds.example/rss?a=1,2", 0);
        feed.put(Mr_FeedFav.TYPE, "0");
        db().dbAdd(feed);
        Mr_FeedFav site = row(new Mr_FeedFav(), "Site", "http://site.example/", 0);
        site.put(Mr_FeedFav.TYPE, "1");
        db().dbAdd(site);
        File appData = new File(Environment.getExternalStorageDirectory(), "AppData");
        appData.mkdirs();

        File tls = exportAndImport("exportofflinetask", "importofflinetask", Mr_TaskList.TABLE_NAME, appData);
        assertTrue(tls.getName().matches("TaskLists_\\d{8}\\.tls"));
        List<Map<String, String>> tasks = rows(Mr_TaskList.TABLE_NAME);
        assertEquals(2, tasks.size()); // state 3 is not exported
        assertEquals("Task two\nsecond line", tasks.get(0).get("title"));
        assertEquals("2", tasks.get(0).get("state"));
        assertEquals("Task, \"one\"", tasks.get(1).get("title"));
        assertEquals("http://a.example/t1", tasks.get(1).get("url"));

        File fls = exportAndImport("exportfeed", "importfeed", Mr_FeedFav.TABLE_NAME, appData);
        assertTrue(fls.getName().matches("FeedFavs_\\d{8}\\.fls"));
        List<Map<String, String>> feeds = rows(Mr_FeedFav.TABLE_NAME);
        assertEquals(1, feeds.size()); // only type 0
        assertEquals("Feed, \"A\"", feeds.get(0).get("title"));
        assertEquals("http://feeds.example/rss?a=1,2", feeds.get(0).get("url"));
    }

    /** Exports through the folder chooser (confirming its start folder), empties the table, imports the file picked in the file chooser. */
    File exportAndImport(String export, String imp, String table, File appData) throws Exception {
        command(export);
        Dialog dirs = ShadowDialog.getLatestDialog();
        assertEquals(appData.getCanonicalPath(), ((TextView) dirs.findViewById(R.id.dirchooser_path)).getText().toString());
        dirs.findViewById(R.id.dirchooser_btn_confirm).performClick();
        waitFor(export, () -> toast().startsWith("文件导出成功!"));
        File out = new File(toast().substring("文件导出成功!".length()));
        assertEquals(appData.getCanonicalFile(), out.getCanonicalFile().getParentFile());
        deleteAll(table);

        command(imp);
        Dialog files = ShadowDialog.getLatestDialog();
        // The file chooser starts in the app's dll folder; go up to the storage root, into AppData.
        TextView path = files.findViewById(R.id.filechooser_path);
        assertEquals(DirectoryHelper.getAppDataDllDir(false).getCanonicalPath(), path.getText().toString());
        String root = Environment.getExternalStorageDirectory().getCanonicalPath();
        for (int k = 0; k < 10 && !path.getText().toString().equals(root); k++)
            files.findViewById(R.id.filechooser_btn_up).performClick();
        clickRow(files, "AppData/");
        clickRow(files, out.getName());
        files.findViewById(R.id.filechooser_btn_confirm).performClick();
        waitFor(imp, () -> toast().startsWith("文件导入成功!"));
        return out;
    }

    public static void clickRow(Dialog d, String name) {
        ListView list = d.findViewById(R.id.filechooser_list);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            File f = (File) list.getAdapter().getItem(p);
            if (name.equals(f.isDirectory() ? f.getName() + "/" : f.getName())) {
                list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
                return;
            }
        }
        fail("no row " + name);
    }
}
