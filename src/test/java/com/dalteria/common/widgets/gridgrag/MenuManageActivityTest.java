package com.dalteria.common.widgets.gridgrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.common.widgets.gridgrag.entry.MenuEntity;
import com.google.gson.Gson;
import com.dalteria.myreader.MainActivity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.MyReaderAppcation;
import com.dalteria.myreader.ext.PrivacyPolicyDialog;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.func.news.NewsActivity;
import com.dalteria.myreader.func.offline.OfflineActivity;
import com.dalteria.myreader.func.selector.FileSelectorActivity;
import com.dalteria.myreader.services.UpdateService;
import com.dalteria.myreader.utils.PreferencesUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The start menu (开始菜单), opened from MainActivity's function list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuManageActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The menu binds UpdateService; the binding is answered by a real service's messenger.
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UpdateService.class), service.onBind(new Intent()));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity from the launcher → tap 开始菜单 → the intent it started. */
    public static Intent menuIntentFromStart(Application app) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        RecyclerView list = findFirst(main.findViewById(R.id.viewpager), RecyclerView.class);
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && !MenuManageActivity.class.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    static ActivityController<MenuManageActivity> openMenu(Application app, Intent intent) {
        ActivityController<MenuManageActivity> c = Robolectric.buildActivity(MenuManageActivity.class, intent).setup();
        idle();
        return c;
    }

    public static <T> T findFirst(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T r = findFirst(g.getChildAt(i), cls);
                if (r != null) return r;
            }
        }
        return null;
    }

    static List<String> titles(List<MenuEntity> list) {
        List<String> t = new ArrayList<>();
        for (MenuEntity e : list) t.add(e.getTitle());
        return t;
    }

    /** The grid of a lower group, as the group's adapter builds it. */
    static GridView groupGrid(MenuManageActivity m, int group) {
        ExpandableListView elv = m.findViewById(R.id.expandableListView);
        View child = m.menuParentAdapter.getChildView(group, 0, true, null, elv);
        GridView grid = child.findViewById(R.id.gv_menu);
        return grid;
    }

    static void tapEntry(GridView grid, String title) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (title.equals(((MenuEntity) grid.getAdapter().getItem(i)).getTitle())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    static Intent nextStarted(Application app) {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The upper grid and three groups show; a tap opens what the entry names. */
    @Test
    public void menuShowsGridAndGroupsAndOpensEntries() {
        MenuManageActivity m = openMenu(app, menuIntentFromStart(app)).get();
        DragGridView grid = m.findViewById(R.id.gridview);
        assertEquals(7, grid.getAdapter().getCount());
        assertEquals("离线网页", ((MenuEntity) grid.getAdapter().getItem(0)).getTitle());
        assertTrue(grid.getChildCount() > 0);
        ExpandableListView elv = m.findViewById(R.id.expandableListView);
        assertEquals(3, elv.getExpandableListAdapter().getGroupCount());
        assertEquals("阅读广场", ((MenuEntity) elv.getExpandableListAdapter().getGroup(0)).getTitle());
        assertEquals("系统工具", ((MenuEntity) elv.getExpandableListAdapter().getGroup(1)).getTitle());
        assertEquals("使用指南", ((MenuEntity) elv.getExpandableListAdapter().getGroup(2)).getTitle());
        assertEquals("读乐乐3.24", ((TextView) m.findViewById(R.id.tv_top_title)).getText().toString());

        // A screen with function_name / function_filter.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent offline = nextStarted(app);
        assertEquals(OfflineActivity.class.getName(), offline.getComponent().getClassName());
        assertEquals("离线网页", offline.getStringExtra("function_name"));
        assertEquals("offline", offline.getStringExtra("function_filter"));

        // NewsActivity with a filter, a browser URL, a MainListFragment command.
        tapEntry(groupGrid(m, 0), "知乎专栏");
        Intent news = nextStarted(app);
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("com.dalteria.myreader.func.news.ZhuanlanTopFragment", news.getStringExtra("function_filter"));
        tapEntry(groupGrid(m, 0), "百度一下");
        Intent browser = nextStarted(app);
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://m.baidu.com", browser.getStringExtra("url"));
        tapEntry(groupGrid(m, 1), "首选项");
        Intent command = nextStarted(app);
        assertEquals(MainActivity.class.getName(), command.getComponent().getClassName());
        assertEquals("app#defaultmenu", command.getStringExtra("function_filter"));

        // The command runs in MainActivity's list and opens the file selector titled 首选项.
        Robolectric.buildActivity(MainActivity.class, command).setup();
        idle();
        Intent selector = nextStarted(app);
        while (selector != null && !FileSelectorActivity.class.getName().equals(selector.getComponent().getClassName()))
            selector = nextStarted(app);
        assertNotNull(selector);
        FileSelectorActivity fs = Robolectric.buildActivity(FileSelectorActivity.class, selector).setup().get();
        assertEquals("首选项", fs.getSupportActionBar().getTitle().toString());
    }

    /** Edit mode — drag, remove, add; the user's set comes back; 设为主页. */
    @Test
    public void editModeKeepsOrderAndSet() {
        PreferencesUtils.putBoolean(app, PrivacyPolicyDialog.KEY_PRIVACY_POLICY_CHECKED, true);
        Intent menuIntent = menuIntentFromStart(app);
        ActivityController<MenuManageActivity> c = openMenu(app, menuIntent);
        MenuManageActivity m = c.get();
        DragGridView grid = m.findViewById(R.id.gridview);
        TextView sure = m.findViewById(R.id.tv_top_sure);
        assertEquals("管理", sure.getText().toString());

        // Long-press the first cell (a real press held past the long-press time), drag it to the third.
        View from = grid.getChildAt(0), to = grid.getChildAt(2);
        long t = SystemClock.uptimeMillis();
        float x0 = from.getLeft() + from.getWidth() / 2f, y0 = from.getTop() + from.getHeight() / 2f;
        float x2 = to.getLeft() + to.getWidth() / 2f, y2 = to.getTop() + to.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("完成", sure.getText().toString());
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
        List<MenuEntity> shown = MenuManageActivity.indexSelect;
        assertEquals("离线网页", shown.get(2).getTitle());
        assertEquals("订阅内容", shown.get(0).getTitle());

        // Remove 蓝牙传送 with its delete mark: it is unmarked in its group and can be added from there.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 720, grid.getMeasuredHeight());
        View last = grid.getChildAt(6);
        assertEquals("蓝牙传送", ((TextView) last.findViewById(R.id.tv_title)).getText().toString());
        last.findViewById(R.id.iv_badge).performClick();
        assertFalse(titles(shown).contains("蓝牙传送"));
        tapEntry(groupGrid(m, 1), "文件共享");
        assertEquals("文件共享", shown.get(shown.size() - 1).getTitle());
        assertNull(nextStarted(app)); // in edit mode a tap adds, it opens nothing
        List<String> expected = titles(shown);
        assertEquals(7, expected.size());

        // Reopening the screen brings the user's set back in its order.
        c.pause().stop().destroy();
        MenuManageActivity again = openMenu(app, menuIntent).get();
        DragGridView grid2 = again.findViewById(R.id.gridview);
        List<String> reopened = new ArrayList<>();
        for (int i = 0; i < grid2.getAdapter().getCount(); i++)
            reopened.add(((MenuEntity) grid2.getAdapter().getItem(i)).getTitle());
        assertEquals(expected, reopened);
        GridView tools = groupGrid(again, 1);
        assertFalse(((MenuEntity) tools.getAdapter().getItem(0)).isSelect()); // 蓝牙传送
        assertTrue(((MenuEntity) tools.getAdapter().getItem(1)).isSelect()); // 文件共享

        // 设为主页 / 取消主页 on the title's long-press.
        again.findViewById(R.id.tv_top_title).performLongClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        findText(sheet.getWindow().getDecorView(), "设为主页").performClick();
        assertTrue(PreferencesUtils.getBoolean(app, "MENU_MANAGE_HOME", false));
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findText(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The privacy dialog shows on first start here, and not again once agreed. */
    @Test
    public void privacyDialogOnFirstStart() {
        Intent menuIntent = menuIntentFromStart(app);
        openMenu(app, menuIntent);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(d.isShowing());
        ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PreferencesUtils.getBoolean(app, PrivacyPolicyDialog.KEY_PRIVACY_POLICY_CHECKED, false));
        ShadowDialog.reset();
        openMenu(app, menuIntent);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The menu data: each asset parses into entries; saved lists read back as they were. */
    @Test
    public void menuDataParsesAndSaves() {
        PreferencesUtils.putBoolean(app, PrivacyPolicyDialog.KEY_PRIVACY_POLICY_CHECKED, true);
        MenuManageActivity m = openMenu(app, new Intent(app, MenuManageActivity.class)).get();
        for (String f : new String[]{"menulist/menu_offline", "menulist/menu_feeds", "menulist/menu_dulele", "menulist/menu_help"}) {
            List<MenuEntity> entries = m.readMenuEntries(f);
            assertFalse(f, entries.isEmpty());
            for (MenuEntity e : entries) {
                assertNotNull(f, e.getTitle());
                assertNotNull(f, e.getId());
                String a = e.getActivity();
                if ("skipads".equals(e.getId())) continue;
                try {
                    Class.forName(a);
                } catch (ClassNotFoundException ex) {
                    throw new AssertionError(f + ": " + a);
                }
                if (BrowserActivity.class.getName().equals(a)) assertTrue(e.getId().split("#").length > 1);
            }
        }
        MyReaderAppcation appContext = (MyReaderAppcation) app;
        @SuppressWarnings("unchecked")
        List<MenuEntity> all = (List<MenuEntity>) appContext.readObject("All");
        assertEquals(titles(m.readMenuEntries("menulist/menu_offline")), titles(all));
        assertNull(appContext.readObject("UsersTemp")); // nothing changed yet
        // A command entry without '#' target and an unknown class open nothing.
        MenuEntity bad = new Gson().fromJson("{\"title\":\"x\",\"id\":\"nohash\",\"activity\":\"" + BrowserActivity.class.getName() + "\"}", MenuEntity.class);
        try {
            m.openUrl(bad);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        assertNull(nextStarted(app));
    }
}
