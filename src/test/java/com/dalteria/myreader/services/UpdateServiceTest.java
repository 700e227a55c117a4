package com.dalteria.myreader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.common.widgets.gridgrag.MenuManageActivityTest;
import com.dalteria.myreader.MainActivity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.update.UpdateApk;
import com.dalteria.myreader.ext.PrivacyPolicyDialog;
import com.dalteria.myreader.preference.ComplexPreferences;
import com.dalteria.myreader.preference.PreferenceHost;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.stubs.UpdateReleaseServer;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The update check, from the start menu (UpdateService) and from the drawer's 检查更新. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferencesUtils.putBoolean(app, PrivacyPolicyDialog.KEY_PRIVACY_POLICY_CHECKED, true);
    }

    /** The release stand-in on github.com's address; waits (bounded) if another run holds the port. */
    public static UpdateReleaseServer release(String folder) throws Exception {
        File dir = new File(UpdateServiceTest.class.getResource("/update/" + folder).toURI());
        for (int i = 0; ; i++) {
            try {
                return new UpdateReleaseServer(dir);
            } catch (BindException e) {
                if (i >= 60) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    public static View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findText(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    public static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && findText(d.getWindow().getDecorView(), text) != null;
    }

    static PreferenceHost host(Context c, String url) {
        return ComplexPreferences.getComplexPreferences(c, "PreferenceHost").getObject(url, PreferenceHost.class);
    }

    @Test
    public void menuStartsUpdateServiceThatOffersNewerVersion() throws Exception {
        try (UpdateReleaseServer server = release("newer")) {
            ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, UpdateService.class), service.get().onBind(new Intent()));
            MenuManageActivity menu = Robolectric.buildActivity(MenuManageActivity.class,
                    MenuManageActivityTest.menuIntentFromStart(app)).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            Intent start = shadowOf(app).getNextStartedService();
            while (start != null && !UpdateService.ACTION_START.equals(start.getAction()))
                start = shadowOf(app).getNextStartedService();
            assertNotNull(start);
            assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
            service.withIntent(start).startCommand(0, 1);

            await(() -> dialogShows("发现新版本") && host(app, "jianshu.com") != null);
            assertTrue(dialogShows("新的开始菜单"));
            assertEquals("data-original-src", host(app, "jianshu.com").getSaveImages()[0]);
            await(() -> "配置更新成功!".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(server.requests.contains(UpdateReleaseServer.RELEASE_PATH + "Version.json"));
            assertTrue(server.requests.contains(UpdateReleaseServer.RELEASE_PATH + "PreferenceHost.json"));

            // 开始更新 → DownloadManager fetches the APK into the download folder; on completion the
            // version is stored and the APK is offered for install.
            findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "开始更新").performClick();
            DownloadManager dm = (DownloadManager) menu.getSystemService(Context.DOWNLOAD_SERVICE);
            ShadowDownloadManager sdm = shadowOf(dm);
            assertEquals(1, sdm.getRequestCount());
            long id = 0;
            while (sdm.getRequest(id) == null && id < 10) id++;
            DownloadManager.Request req = sdm.getRequest(id);
            ShadowDownloadManager.ShadowRequest sreq = shadowOf(req);
            assertEquals("https://github.com/sample-dev/repository/releases/download/MyReader/MyReader.apk", sreq.getUri().toString());
            File apk = new File(sreq.getDestination().getPath());
            assertEquals("MyReader.apk", apk.getName());
            try (InputStream in = new URL(sreq.getUri().toString()).openStream()) { // the download manager's part
                Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            menu.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(202601011200L, PreferencesUtils.getLong(app, UpdateApk.UPDATE_VERSION, 0));
            Intent install = shadowOf(app).getNextStartedActivity();
            while (install != null && !Intent.ACTION_CHOOSER.equals(install.getAction()))
                install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, install.getAction());
            Intent view = install.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("application/vnd.android.package-archive", view.getType());
        }
    }

    @Test
    public void drawerCheckOffersPublishedVersionAndFallsBackToBundledHosts() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // 检查更新 offers the version published before now (the check itself stamps the time).
        try (UpdateReleaseServer server = release("newer")) {
            nav.getMenu().performIdentifierAction(R.id.nav_update, 0);
            await(() -> dialogShows("发现新版本") && host(app, "jianshu.com") != null);
            assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("更新成功(2)"));
            // 忽略这次更新 stores the version.
            findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "忽略这次更新").performClick();
            assertEquals(202601011200L, PreferencesUtils.getLong(app, UpdateApk.UPDATE_VERSION, 0));
        }
        // An older release is not offered; without PreferenceHost.json the bundled styler/HostStyler.json is stored.
        ShadowDialog.reset();
        try (UpdateReleaseServer server = release("older")) {
            nav.getMenu().performIdentifierAction(R.id.nav_update, 0);
            await(() -> host(app, "zhihu.com") != null);
            await(() -> server.requests.contains(UpdateReleaseServer.RELEASE_PATH + "Version.json"));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowDialog.getLatestDialog());
        }
    }
}
