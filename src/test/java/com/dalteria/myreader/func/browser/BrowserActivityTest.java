package com.dalteria.myreader.func.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.dalteria.myreader.MainActivity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.func.offline.AddOfflineActivity;
import com.dalteria.myreader.image.png.ViewPngImageActivity;
import com.dalteria.myreader.services.OfflineService;
import com.dalteria.myreader.utils.PreferencesUtils;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The in-app browser, opened from the start screen, a shared text and a VIEW link; its menu. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view showing text under root (ActionSheet items, dialog buttons). */
    public static boolean clickText(View root, String text) {
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            root.performClick();
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) if (clickText(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    static Intent next() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensFromToolbarAndRunsItsMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_openbrowser);
        Intent open = next();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());

        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
        idle();
        WebView web = b.findViewById(R.id.webview);
        assertEquals("https://m.baidu.com", shadowOf(web).getLastLoadedUrl());
        assertEquals("百度一下", b.getSupportActionBar().getSubtitle());

        // copy link
        shadowOf(b).clickMenuItem(R.id.action_copyLink);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://m.baidu.com", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // save as picture: the page's size is the host's part
        web.setMinimumWidth(120);
        web.setMinimumHeight(200);
        shadowOf(b).clickMenuItem(R.id.action_saveaspic);
        Intent viewer = next();
        assertEquals(ViewPngImageActivity.class.getName(), viewer.getComponent().getClassName());
        File shot = new File(viewer.getStringExtra("imageUrl"));
        assertTrue(shot.getPath(), shot.isFile() && shot.length() > 0 && shot.getName().startsWith("ScreenShot_"));

        // save offline
        shadowOf(b).clickMenuItem(R.id.action_offline);
        Intent add = next();
        assertEquals(AddOfflineActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getStringExtra("EXTRA_TEXT").endsWith("==https://m.baidu.com]"));

        // no photo, then refresh turns images back on
        shadowOf(b).clickMenuItem(R.id.action_no_photo);
        assertTrue(BrowserActivity.disableImage);
        assertNotNull(b.this_shouldInterceptRequest(web, "https://m.baidu.com/logo.png"));
        shadowOf(b).clickMenuItem(R.id.action_refresh);
        assertFalse(BrowserActivity.disableImage);
        assertEquals(null, b.this_shouldInterceptRequest(web, "https://m.baidu.com/logo.png"));

        // compatibility list
        shadowOf(b).clickMenuItem(R.id.action_compatibility);
        assertTrue(MyReaderHelper.inWhitelist("https://m.baidu.com", 0));
        shadowOf(b).clickMenuItem(R.id.action_compatibility);
        assertFalse(MyReaderHelper.inWhitelist("https://m.baidu.com", 0));

        // timeout
        shadowOf(b).clickMenuItem(R.id.action_timeout);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText et = findEdit(dlg.getWindow().getDecorView());
        et.setText("45");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(45, PreferencesUtils.getInt(app, BrowserActivity.OFFLINE_TIMEOUT, 20));

        // share: system text, then WeChat through the SDK (no WeChat app here)
        shadowOf(b).clickMenuItem(R.id.action_share);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(clickText(sheet.getWindow().getDecorView(), "系统分享"));
        Intent chooser = next();
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("https://m.baidu.com (分享自@读乐乐App)"));
        shadowOf(b).clickMenuItem(R.id.action_share);
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "分享给微信好友"));
        assertEquals("没有安装微信，无法分享", ShadowToast.getTextOfLatestToast());

        // save as page (last: the shadow takes the javascript: load for the page's url): the injected script hands over the source
        shadowOf(b).clickMenuItem(R.id.action_saveas);
        BrowserActivity.JavaSourceObject js = (BrowserActivity.JavaSourceObject) shadowOf(web).getJavascriptInterface("injectedObject");
        js.getSource("https://m.baidu.com", "<html><head><title>百度</title></head><body><p>正文</p></body></html>");
        Intent service = nextService(OfflineService.class);
        String data = service.getStringExtra("myreader.EXTRA_OFFLINE_DATA");
        assertTrue(data, data.contains("https://m.baidu.com") && data.contains("正文") && data.contains("百度一下"));

        // settings
        shadowOf(b).clickMenuItem(R.id.action_settings);
        assertEquals("com.dalteria.myreader.SettingsActivity", next().getComponent().getClassName());
    }

    /** The latest start of the given service (the app starts others at its start). */
    public static Intent nextService(Class<?> cls) {
        Intent i;
        while ((i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        throw new AssertionError("not started: " + cls);
    }

    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void sharedTextAndViewLinkOpenThroughTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "好文章 http://127.0.0.1:8080/a.html 看看");
        List<android.content.pm.ResolveInfo> r = app.getPackageManager().queryIntentActivities(send, 0);
        assertEquals(BrowserOpenActivity.class.getName(), r.get(0).activityInfo.name);
        send.setClassName(app, r.get(0).activityInfo.name);
        BrowserOpenActivity o = Robolectric.buildActivity(BrowserOpenActivity.class, send).setup().get();
        assertEquals("http://127.0.0.1:8080/a.html", shadowOf((WebView) o.findViewById(R.id.webview)).getLastLoadedUrl());

        // a shared text that starts with a link and holds a later one opens the first link
        Intent send2 = new Intent(send).putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1/a.html 看看 https://127.0.0.1/b.html");
        BrowserOpenActivity o2 = Robolectric.buildActivity(BrowserOpenActivity.class, send2).setup().get();
        assertEquals("http://127.0.0.1/a.html", shadowOf((WebView) o2.findViewById(R.id.webview)).getLastLoadedUrl());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/b.html"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        r = app.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(BrowserViewActivity.class.getName(), r.get(0).activityInfo.name);
        view.setClassName(app, r.get(0).activityInfo.name);
        BrowserViewActivity v = Robolectric.buildActivity(BrowserViewActivity.class, view).setup().get();
        assertEquals("https://127.0.0.1/b.html", shadowOf((WebView) v.findViewById(R.id.webview)).getLastLoadedUrl());

        // 优化阅读 on a Zhihu question: the page-finished call returns at once, and the page's clicks
        // follow one another on the UI thread's clock (first click, the second 500 ms later, the next round at 1500 ms)
        String question = "https://www.zhihu.com/question/1";
        Intent zhihu = new Intent(view).setData(Uri.parse(question));
        BrowserViewActivity z = Robolectric.buildActivity(BrowserViewActivity.class, zhihu).setup().get();
        shadowOf(z).clickMenuItem(R.id.action_optimizedread);
        WebView zw = z.findViewById(R.id.webview);
        long start = System.currentTimeMillis();
        shadowOf(zw).getWebViewClient().onPageFinished(zw, question);
        assertTrue("UI thread held up", System.currentTimeMillis() - start < 2000);
        idle();
        assertTrue(shadowOf(zw).getLastLoadedUrl(), shadowOf(zw).getLastLoadedUrl().contains("ContentItem-rightButton"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(shadowOf(zw).getLastLoadedUrl().contains("QuestionMainAction"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertTrue(shadowOf(zw).getLastLoadedUrl().contains("ContentItem-rightButton"));
    }
}
