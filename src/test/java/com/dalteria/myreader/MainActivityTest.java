package com.dalteria.myreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.myreader.func.offline.OfflineActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: MainActivity from the launcher intent shows the function list; a tap opens a function. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    static MainActivity launch() throws Exception {
        TestStatics.reset();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static RecyclerView functionList(MainActivity a) {
        return findRecycler(a.findViewById(R.id.viewpager));
    }

    static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = findRecycler(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    static boolean iconsShown(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (((android.widget.ImageView) list.getChildAt(i).findViewById(R.id.avatar)).getDrawable() == null) return false;
        return true;
    }

    /** Prints what the start screen shows and saves it as target/screenshots/start.png (the README's start command). */
    @Test
    public void startShowsFunctionList() throws Exception {
        MainActivity a = launch();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        TabLayout tabs = a.findViewById(R.id.tabs);
        RecyclerView list = functionList(a);
        StringBuilder shown = new StringBuilder("title: " + toolbar.getTitle() + "\ntabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) shown.append(' ').append(tabs.getTabAt(i).getText());
        shown.append("\nrows:");
        for (int i = 0; i < list.getChildCount(); i++)
            shown.append("\n  ").append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
        System.out.println(shown);
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals(8, list.getChildCount());
        assertEquals("功能列表", String.valueOf(tabs.getTabAt(0).getText()));
        // Glide decodes the row icons on its own threads and posts them back: wait, bounded, for all rows.
        for (int t = 0; t < 100 && !iconsShown(list); t++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("row icons shown", iconsShown(list));

        View decor = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    @Test
    public void tapOnRowStartsItsFunction() throws Exception {
        MainActivity a = launch();
        RecyclerView list = functionList(a);
        list.getChildAt(1).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OfflineActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("离线网页", started.getStringExtra("function_name"));
    }
}
