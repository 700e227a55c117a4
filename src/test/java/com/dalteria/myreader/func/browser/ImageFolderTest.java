package com.dalteria.myreader.func.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserFragment;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.ext.CommOrderByActivity;
import com.dalteria.myreader.ext.lock.ACache;
import com.dalteria.myreader.ext.lock.CreateGestureActivity;
import com.dalteria.myreader.ext.lock.GestureLockView;
import com.dalteria.myreader.ext.lock.GestureLoginActivity;
import com.dalteria.myreader.func.favorite.FavoriteTest;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Image folders — add (DirectoryChooser), list, sort, private behind a gesture, public, HTML pages of 50. */
@RunWith(RobolectricTestRunner.class)
public class ImageFolderTest {

    @org.junit.Before
    public void before() throws Exception {
        com.dalteria.myreader.TestStatics.reset();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File album(String name, int n) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "AppData/" + name);
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < n; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("img%03d.png", i)))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return dir;
    }

    static RecyclerView list(ImageFolderHtmlActivity a) {
        RecyclerView r = FavoriteTest.findRecycler(((ViewPager) a.findViewById(R.id.viewpager)).getChildAt(0));
        r.measure(0, 0);
        r.layout(0, 0, 480, 1600);
        return r;
    }

    static List<String> titles(RecyclerView r) {
        IViewAdapter ad = (IViewAdapter) r.getAdapter();
        List<String> t = new ArrayList<>();
        for (int i = 0; i < ad.getItemCount(); i++) t.add(((Map<String, String>) ad.getData(i)).get("title"));
        return t;
    }

    /** Picks sub (a folder of the chooser's current one) and confirms. */
    static void choose(ImageFolderHtmlActivity a, String sub) {
        DirectoryChooserFragment d = null;
        for (android.app.Fragment f : a.getFragmentManager().getFragments())
            if (f instanceof DirectoryChooserFragment) d = (DirectoryChooserFragment) f;
        ListView lv = d.getView().findViewById(R.id.dirchooser_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (String.valueOf(lv.getAdapter().getItem(i)).contains(sub)) lv.performItemClick(null, i, i);
        d.getView().findViewById(R.id.dirchooser_btn_confirm).performClick();
        idle();
    }

    /** Draws the dots (0-8, row by row) on the 3x3 pad as one finger stroke. */
    static void draw(GestureLockView v, int... dots) {
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = 50 + 100 * (dots[i] % 3), y = 50 + 100 * (dots[i] / 3);
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void foldersPrivateBehindGestureAndPaged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File big = album("big", 60);
        album("small", 3);
        // as 开始菜单 opens it (MenuManageActivity: activity + function_filter)
        Intent start = new Intent(app, ImageFolderHtmlActivity.class).putExtra("function_name", "图片浏览器");
        ImageFolderHtmlActivity a = Robolectric.buildActivity(ImageFolderHtmlActivity.class, start).setup().get();
        idle();

        // add two folders through the chooser (FAB and menu), one of them twice
        a.findViewById(R.id.fab).performClick();
        idle();
        choose(a, "big");
        shadowOf(a).clickMenuItem(R.id.action_addfolder);
        idle();
        choose(a, "small");
        shadowOf(a).clickMenuItem(R.id.action_addfolder);
        idle();
        choose(a, "small");
        RecyclerView r = list(a);
        assertEquals(2, r.getAdapter().getItemCount());

        // sort by title, ascending (box unchecked)
        shadowOf(a).clickMenuItem(R.id.action_sort_by);
        ShadowActivity.IntentForResult sort = shadowOf(a).getNextStartedActivityForResult();
        CommOrderByActivity o = Robolectric.buildActivity(CommOrderByActivity.class, sort.intent).setup().get();
        ((android.widget.CompoundButton) o.findViewById(R.id.ck_orderby_title)).setChecked(true);
        ((android.widget.CompoundButton) o.findViewById(R.id.cb_orderby)).setChecked(false);
        o.okButtonClick(null);
        shadowOf(a).receiveResult(sort.intent, Activity.RESULT_OK, shadowOf(o).getResultIntent());
        idle();
        r = list(a);
        assertEquals(List.of("big", "small"), titles(r));

        // make "big" private: no password yet, so the creation screen opens
        r.getChildAt(0).performLongClick();
        assertTrue(BrowserActivityTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "设置私密"));
        Intent create = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateGestureActivity.class.getName(), create.getComponent().getClassName());
        CreateGestureActivity c = Robolectric.buildActivity(CreateGestureActivity.class, create).setup().get();
        GestureLockView pad = c.findViewById(R.id.gesture_lock_view);
        draw(pad, 0, 1, 2);                     // too short
        idle();
        draw(pad, 0, 4, 8, 5);
        draw(pad, 0, 4, 8, 5);
        assertTrue(c.isFinishing());
        assertEquals(GestureLockView.toPassword("0485"), ACache.get(app).getAsString("GesturePassword"));

        // hidden from the list until 显示全部
        a.onQueryTextSubmit("");
        assertEquals(List.of("small"), titles(list(a)));
        shadowOf(a).clickMenuItem(R.id.action_showall);
        r = list(a);
        assertEquals(List.of("big", "small"), titles(r));

        // the folder's own image order (long-press 设置排序方式, request 30 through the activity): by name
        r.getChildAt(0).performLongClick();
        assertTrue(BrowserActivityTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "设置排序方式"));
        ShadowActivity.IntentForResult own = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(30, own.requestCode);
        CommOrderByActivity oo = Robolectric.buildActivity(CommOrderByActivity.class, own.intent).setup().get();
        ((android.widget.CompoundButton) oo.findViewById(R.id.ck_orderby_title)).setChecked(true);
        ((android.widget.CompoundButton) oo.findViewById(R.id.cb_orderby)).setChecked(true); // stored as "0": ImageHtmlMaker's ascending
        oo.okButtonClick(null);
        shadowOf(a).receiveResult(own.intent, Activity.RESULT_OK, shadowOf(oo).getResultIntent());
        r = list(a); // the dialog also wrote the list's imagefolder_* keys: now by title, descending
        assertEquals(List.of("small", "big"), titles(r));
        assertEquals("title", ((Map<String, String>) ((IViewAdapter) r.getAdapter()).getData(1)).get("orderby_type"));

        // tap: unlock first; a wrong pattern is refused, the right one opens the folder
        r.getChildAt(titles(r).indexOf("big")).performClick();
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(29, login.requestCode);
        GestureLoginActivity g = Robolectric.buildActivity(GestureLoginActivity.class, login.intent).setup().get();
        draw((GestureLockView) g.findViewById(R.id.gesture_lock_view), 2, 4, 6, 7);
        assertFalse(g.isFinishing());
        assertEquals("图案错误，请重新绘制", ((TextView) g.findViewById(R.id.gesture_tip)).getText().toString());
        draw((GestureLockView) g.findViewById(R.id.gesture_lock_view), 0, 4, 8, 5);
        assertTrue(g.isFinishing());
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, shadowOf(g).getResultIntent());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewImageHtmlActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(big.getPath(), view.getStringExtra("file_location"));

        // pages of 50: the first shows img000..img049, its next link goes on to the last 10, whose
        // previous link goes back to the first
        ViewImageHtmlActivity v = Robolectric.buildActivity(ViewImageHtmlActivity.class, view).setup().get();
        idle();
        WebView web = v.findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.length() > 3000 ? page.substring(0, 3000) : page, page.contains("[1].img000.png") && page.contains("[50].img049.png") && !page.contains("img050"));
        page = tapLink(web, page, "a#href_nextpage");
        assertTrue(page.contains("[51].img050.png") && page.contains("[60].img059.png") && !page.contains("img049"));
        page = tapLink(web, page, "a#href_prevpage");
        assertTrue(page.contains("[1].img000.png") && page.contains("[50].img049.png") && !page.contains("img050"));

        // make it public again
        r = list(a);
        r.getChildAt(titles(r).indexOf("big")).performLongClick();
        assertTrue(BrowserActivityTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "设置公开"));
        shadowOf(a).clickMenuItem(R.id.action_showall);
        assertEquals(List.of("small", "big"), titles(list(a)));
    }

    /** What the page's link does when tapped: its openImage(...) argument goes to the injected object. */
    static String tapLink(WebView web, String page, String link) throws Exception {
        String onClick = org.jsoup.Jsoup.parse(page).select(link).attr("onClick");
        String arg = onClick.substring(onClick.indexOf('\'') + 1, onClick.lastIndexOf('\''));
        Object js = shadowOf(web).getJavascriptInterface("injectedObject");
        js.getClass().getMethod("openImage", String.class).invoke(js, arg);
        idle();
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
