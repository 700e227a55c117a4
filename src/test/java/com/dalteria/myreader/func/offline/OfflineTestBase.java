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

/** Drives 离线网页 from MainActivity on pages served by StandInServer; each test gets its own database. */
public abstract class OfflineTestBase {
    StandInServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        com.dalteria.myreader.TestStatics.reset();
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
        while (ex.getCompletedTaskCount() < ex.getTaskCount() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("service queue did not finish", ex.getTaskCount(), ex.getCompletedTaskCount());
    }

    List<Map<String, String>> rows(String table) {
        return DataBaseProxy.getInstance(app).dbQuery(table, new StringBuffer("1=1"), new String[0], "_id ASC");
    }


    /** Taps the view showing text in the latest dialog (ActionSheetDialog, AlertSheetDialog). */
    static void clickInDialog(String text) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no dialog for " + text, d);
        View v = findText(d.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in dialog", v);
        v.performClick();
        idle();
    }

    static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findText(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Saves page1 and page2 through the add screen and the service; returns the OfflineActivity. */
    OfflineActivity saveTwo() throws Exception {
        OfflineActivity a = openOffline();
        add(a, server.url() + "/page1.html\n" + server.url() + "/page2.html");
        runService();
        assertEquals(2, rows(Mr_Offline.TABLE_NAME).size());
        return a;
    }

    static androidx.fragment.app.Fragment tab(OfflineActivity a, int i) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        pager.setCurrentItem(i);
        idle();
        return ((com.dalteria.myreader.core.MyReaderActivity.MyReaderAdapter) pager.getAdapter()).getItem(i);
    }

    static List<String> shown(com.dalteria.myreader.core.MrRecyclerFragment f, String column) {
        List<String> out = new java.util.ArrayList<>();
        com.dalteria.myreader.core.IViewAdapter ad = (com.dalteria.myreader.core.IViewAdapter) f.getRecyclerView().getAdapter();
        for (int i = 0; i < ad.getItemCount(); i++) out.add(ad.getData(i).get(column));
        return out;
    }

    void update(String table, String where, String column, String value) {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put(column, value);
        new com.dalteria.myreader.db.Database(app).getWritableDatabase().update(table, cv, where, null);
    }






    /** Queues lines through a tab's FAB (AddOfflineActivity with startService=false). */
    void queueFromFab(OfflineActivity a, int tabIndex, String text) {
        tab(a, tabIndex);
        a.findViewById(R.id.fab).performClick();
        idle();
        Intent it = shadowOf(a).getNextStartedActivityForResult().intent;
        assertFalse(it.getBooleanExtra("startService", true));
        AddOfflineActivity add = Robolectric.buildActivity(AddOfflineActivity.class, it).setup().get();
        ((com.dalteria.common.widgets.text.MyTextInputLayout) add.findViewById(R.id.mti_url)).setText(text);
        add.findViewById(R.id.unBlack_btn).performClick();
        idle();
    }

    static View row(com.dalteria.myreader.core.MrRecyclerFragment f, int pos) {
        RecyclerView rv = f.getRecyclerView();
        rv.measure(0, 0); rv.layout(0, 0, 1000, 3000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    String state(String urlEnd) {
        for (Map<String, String> t : rows(Mr_TaskList.TABLE_NAME)) if (t.get("url").endsWith(urlEnd)) return t.get("state");
        return null;
    }







    static View findClass(View v, Class<?> c) {
        if (c.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findClass(((ViewGroup) v).getChildAt(i), c);
                if (r != null) return r;
            }
        }
        return null;
    }
}
