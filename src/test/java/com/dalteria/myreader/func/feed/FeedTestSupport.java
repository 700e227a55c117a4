package com.dalteria.myreader.func.feed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import com.dalteria.myreader.services.FeedNewsService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dalteria.myreader.MainActivity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.db.DataBaseProxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs the feed screens from the app's start, as the user reaches them. */
public final class FeedTestSupport {
    private FeedTestSupport() {}

    /** DataBaseProxy keeps its instance in a static field across tests; each test opens its own database. */
    public static void freshDatabase() throws Exception {
        com.dalteria.myreader.TestStatics.reset();
    }

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** MainActivity from the launcher, tap on 订阅内容, FeedActivity from the intent it started. */
    public static FeedActivity openFeedActivity() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        RecyclerView functions = findRecycler(main.findViewById(R.id.viewpager));
        functions.getChildAt(2).performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        bindService(FeedNewsService.class);
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, started).setup().get();
        idle();
        return feed;
    }

    /** The host's part of bindService: the real service is created and its binder handed to the binder. */
    public static <S extends android.app.Service> S bindService(Class<S> cls) {
        Intent intent = new Intent(app(), cls);
        S service = Robolectric.buildService(cls, intent).create().get();
        boundService = service;
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), cls), service.onBind(intent));
        return service;
    }

    public static android.app.Service boundService;

    /**
     * The host's part for every WebView under root: a page the WebView loaded is handed to the
     * object the code registered as "injectedObject" (what the injected script would do).
     * Returns how many pages were handed over; served remembers them.
     */
    public static int servePages(View root, Map<String, String> pages, java.util.Set<String> served) throws Exception {
        int n = 0;
        if (root instanceof android.webkit.WebView) {
            android.webkit.WebView web = (android.webkit.WebView) root;
            String url = shadowOf(web).getLastLoadedUrl();
            String key = System.identityHashCode(web) + url;
            if (url != null && pages.containsKey(url) && served.add(key)) {
                Object js = shadowOf(web).getJavascriptInterface("injectedObject");
                java.lang.reflect.Method m = js.getClass().getMethod("getSource", String.class, String.class);
                m.setAccessible(true);
                m.invoke(js, url, pages.get(url));
                n++;
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) n += servePages(g.getChildAt(i), pages, served);
        }
        return n;
    }

    public static <T> T page(MyReaderActivity a, int index) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        pager.setCurrentItem(index, false);
        idle();
        @SuppressWarnings("unchecked")
        T f = (T) ((MyReaderActivity.MyReaderAdapter) pager.getAdapter()).getItem(index);
        return f;
    }

    public static <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    public static Intent nextStarted() { return shadowOf(app()).getNextStartedActivity(); }

    public static RecyclerView findRecycler(View v) {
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

    /** Rows of a list as the adapter holds them (the "title" of each). */
    public static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        List<Map<String, String>> maps = ((com.dalteria.myreader.core.IViewAdapter) list.getAdapter()).getDataMaps();
        for (Map<String, String> m : maps) out.add(m.get("title"));
        return out;
    }

    /** Taps the item of the shown sheet/dialog whose text is label. */
    public static void tapInDialog(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = findText(d.getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("no '" + label + "' in the dialog");
        v.performClick();
        idle();
    }

    public static View findText(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findText(g.getChildAt(i), label);
                if (r != null) return r;
            }
        }
        return null;
    }

    public static void tapRow(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.getChildAt(position).performClick();
        idle();
    }

    public static List<Map<String, String>> query(String table, String where, String... args) {
        return DataBaseProxy.getInstance(app()).dbQuery(table, new StringBuffer(where), args, "_id ASC");
    }

    /** Waits, bounded, for the code's own threads. */
    public static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(50);
        }
    }
}
