package com.dalteria.myreader.func.rss;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.db.DataBaseProxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowDialog;

/** What the area's tests do on screens: wait, find, tap. */
public final class Ui {
    private Ui() {}

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds; fails after ms. */
    public static void waitFor(String what, long ms, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    public static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps the entry of the sheet or dialog shown last. */
    public static void tapInDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        TextView t = findText(d.getWindow().getDecorView(), text);
        assertNotNull("no entry " + text, t);
        t.performClick();
        idle();
    }

    /** Taps the positive button of the AlertSheetDialog shown last. */
    public static void confirmAlertSheet() {
        ShadowDialog.getLatestDialog().findViewById(R.id.alertsheet_btn_pos).performClick();
        idle();
    }

    public static RecyclerView recycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = recycler(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(MyReaderActivity a, int i) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        pager.setCurrentItem(i);
        idle();
        return (T) ((MyReaderActivity.MyReaderAdapter) pager.getAdapter()).getItem(i);
    }

    /** The rows the list shows, by key. */
    public static List<String> shown(RecyclerView list, String key) {
        IViewAdapter adapter = (IViewAdapter) list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) out.add(((Map<String, String>) adapter.getData(i)).get(key));
        return out;
    }

    public static List<Map<String, String>> rows(Context c, String sql) {
        return DataBaseProxy.getInstance(c).dbQuery(sql);
    }

    /** Long-presses then taps row i of the list (the row's own views are laid out first). */
    public static void longPress(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        list.scrollToPosition(i);
        list.layout(0, 0, 720, 1280);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
        assertNotNull("row " + i + " not laid out", h);
        h.itemView.performLongClick();
        idle();
    }

    public static void tap(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        list.scrollToPosition(i);
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        idle();
    }

    /** A fresh database for each test (DataBaseProxy keeps the first context it saw). */
    public static void freshDatabase() throws Exception {
        com.dalteria.myreader.TestStatics.reset();
    }

    public static java.io.File resource(String dir) throws Exception {
        return new java.io.File(Ui.class.getResource("/" + dir).toURI());
    }
}
