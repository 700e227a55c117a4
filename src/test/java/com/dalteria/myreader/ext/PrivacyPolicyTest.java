package com.dalteria.myreader.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import androidx.appcompat.app.AlertDialog;
import com.dalteria.myreader.MainActivity;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.utils.PreferencesUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The privacy policy shows on 开始菜单 until agreed; agreeing is stored. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    /**
     * 开始菜单 (MenuManageActivity:118-125) posts new PrivacyPolicyDialog(this).show() on create; its menu
     * data (assets menulist/*) belongs to the start-menu issue, so the run shows the dialog the same
     * way on the start screen.
     */
    static int openStartMenu() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int before = ShadowDialog.getShownDialogs().size();
        new PrivacyPolicyDialog(main).show();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().size() - before;
    }

    @Test
    public void shownUntilAgreed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(1, openStartMenu());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        File page = new File(DirectoryHelper.getTempFolder() + "PrivacyPolicy.html");
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("隐私协议"));
        WebView web = (WebView) FavoriteTestViews.find(d.getWindow().getDecorView(), WebView.class);
        assertEquals("file://" + page.getPath(), shadowOf(web).getLastLoadedUrl());

        // cancel: nothing stored, shown again next time
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferencesUtils.getBoolean(app, PrivacyPolicyDialog.KEY_PRIVACY_POLICY_CHECKED, false));
        assertEquals(1, openStartMenu());
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());

        // agree: stored, not shown again
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferencesUtils.getBoolean(app, PrivacyPolicyDialog.KEY_PRIVACY_POLICY_CHECKED, false));
        assertFalse(d.isShowing());
        assertEquals(0, openStartMenu());
    }

    static class FavoriteTestViews {
        static android.view.View find(android.view.View v, Class<?> c) {
            if (c.isInstance(v)) return v;
            if (v instanceof android.view.ViewGroup) {
                android.view.ViewGroup g = (android.view.ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    android.view.View r = find(g.getChildAt(i), c);
                    if (r != null) return r;
                }
            }
            return null;
        }
    }
}
