package com.dalteria.myreader.func.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import com.dalteria.myreader.R;
import com.dalteria.myreader.image.gif.ViewGifImageActivity;
import com.dalteria.myreader.image.png.ImageExtView;
import com.dalteria.myreader.image.png.ViewPngImageActivity;
import com.dalteria.myreader.utils.PreferencesUtils;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Images from the browser open in ViewPngImageActivity / BrowserImageActivity (save, share, delete); the GIF screen. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    /** FileProvider keeps its roots in a static cache; each test has its own external storage folder. */
    @org.junit.Before
    public void before() throws Exception {
        com.dalteria.myreader.TestStatics.reset();
    }

    static File image(String name, Bitmap.CompressFormat fmt) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "AppData/pics");
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(fmt, 90, out);
        }
        return f;
    }

    static BrowserActivity browser() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", "http://127.0.0.1/");
        return Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
    }

    static Intent next() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pngViewerSavesSharesDeletes() throws Exception {
        File png = image("a.png", Bitmap.CompressFormat.PNG);
        BrowserActivity.showImage(browser(), "file:///" + png.getPath(), "红图");
        Intent i = next();
        assertEquals(ViewPngImageActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("png", i.getStringExtra("imageType"));

        ViewPngImageActivity v = Robolectric.buildActivity(ViewPngImageActivity.class, i).setup().get();
        ImageExtView iv = v.findViewById(R.id.imageExtView);
        assertEquals(20, iv.getDrawable().getIntrinsicWidth()); // sample size 2
        assertEquals("红图", v.getSupportActionBar().getTitle());

        shadowOf(v).clickMenuItem(R.id.action_share);
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        v.findViewById(R.id.fab).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "Favorite/offline/a.png");
        assertTrue(saved.isFile());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存成功"));
        assertTrue(v.isFinishing());

        ViewPngImageActivity d = Robolectric.buildActivity(ViewPngImageActivity.class, i).setup().get();
        shadowOf(d).clickMenuItem(R.id.action_delete);
        assertTrue(BrowserActivityTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认删除"));
        assertFalse(png.exists());
        assertTrue(d.isFinishing());
    }

    @Test
    public void browserImageViewerShowsSavesDeletes() throws Exception {
        File jpg = image("b.jpg", Bitmap.CompressFormat.JPEG);
        BrowserActivity b = browser();
        PreferencesUtils.putBoolean(b, "view_image_reader", true);
        BrowserActivity.showImage(b, "file:///" + jpg.getPath(), "图");
        Intent i = next();
        assertEquals(BrowserImageActivity.class.getName(), i.getComponent().getClassName());

        BrowserImageActivity v = Robolectric.buildActivity(BrowserImageActivity.class, i).setup().get();
        WebView web = v.findViewById(R.id.webview);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<img src='file://" + jpg.getPath() + "'/>"));

        shadowOf(v).clickMenuItem(R.id.action_saveas);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Favorite/offline/b.jpg").isFile());
        shadowOf(v).clickMenuItem(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        shadowOf(v).clickMenuItem(R.id.action_delete);
        BrowserActivityTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认删除");
        assertFalse(jpg.exists());
        assertTrue(v.isFinishing());
    }

    /** The GIF decoder is native code: the screen runs up to GifDrawable, whose library cannot load on the JVM. */
    @Test
    public void gifScreenFollowedToItsDecoder() throws Exception {
        File gif = image("c.gif", Bitmap.CompressFormat.PNG); // bytes do not matter: the decoder never runs here
        BrowserActivity.showImage(browser(), "file:///" + gif.getPath(), "动图");
        Intent i = next();
        assertEquals(ViewGifImageActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<ViewGifImageActivity> c = Robolectric.buildActivity(ViewGifImageActivity.class, i).create();
        ViewGifImageActivity v = c.get();
        assertTrue(String.valueOf(v.getSupportActionBar().getSubtitle()).endsWith(" c.gif"));
        shadowOf(v).clickMenuItem(R.id.action_saveas);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Favorite/offline/c.gif").isFile());
        // turning the phone rebuilds the screen from its saved state (no configChanges)
        android.os.Bundle saved = new android.os.Bundle();
        c.saveInstanceState(saved);
        ViewGifImageActivity turned = Robolectric.buildActivity(ViewGifImageActivity.class, i).create(saved).get();
        assertTrue(String.valueOf(turned.getSupportActionBar().getSubtitle()).endsWith(" c.gif"));
        try {
            c.start().resume().visible();
            shadowOf(Looper.getMainLooper()).idle();
            throw new AssertionError("GifDrawable decoded on the JVM");
        } catch (LinkageError expected) {
            // pl.droidsonroids.gif's native library: Android only
        }
    }
}
