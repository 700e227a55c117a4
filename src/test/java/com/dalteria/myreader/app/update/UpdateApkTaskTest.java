package com.dalteria.myreader.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalteria.myreader.services.UpdateService;
import com.dalteria.myreader.services.UpdateServiceTest;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.stubs.UpdateReleaseServer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The rules the update check rests on: which release is offered, and when the service runs again. */
@RunWith(RobolectricTestRunner.class)
public class UpdateApkTaskTest {

    @Test
    public void versionComparison() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UpdateApkTask task = new UpdateApkTask(app);
        try (UpdateReleaseServer server = UpdateServiceTest.release("newer")) {
            Version_Apk v = task.doInBackground(); // nothing stored yet: offered
            assertNotNull(v);
            assertEquals(202601011200L, v.getVersion());
            assertEquals(71, v.getVcode());
            assertEquals("MyReader.apk", v.getFileName());
            PreferencesUtils.putLong(app, UpdateApk.UPDATE_VERSION, 202601011200L); // ignored or downloaded
            assertNull(task.doInBackground());
            PreferencesUtils.putLong(app, UpdateApk.UPDATE_VERSION, 202601011159L);
            assertNotNull(task.doInBackground());
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
            assertNull(task.doInBackground()); // offline: no check
        }
        try (UpdateReleaseServer server = UpdateServiceTest.release("older")) {
            PreferencesUtils.putLong(app, UpdateApk.UPDATE_VERSION, 0);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setDefaultNetworkActive(true);
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED));
            assertNull(task.doInBackground()); // versionCode 69 < installed 70
            assertEquals(Collections.singletonList(UpdateReleaseServer.RELEASE_PATH + "Version.json"), server.requests);
        }
    }

    @Test
    public void serviceRunsAgainOnceBothTasksFinished() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (UpdateReleaseServer server = UpdateServiceTest.release("newer")) {
            ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
            Intent start = new Intent(app, UpdateService.class).setAction(UpdateService.ACTION_START);
            service.withIntent(start).startCommand(0, 1);
            UpdateServiceTest.await(() -> PreferencesUtils.getLong(app, UpdateApk.PREFERENCE_LASTMODIFIED, 0) > 0);
            UpdateServiceTest.await(() -> server.requests.size() == 2);
            service.withIntent(start).startCommand(0, 2);
            // The apk check runs again; the hosts are not fetched again within 72 hours.
            UpdateServiceTest.await(() -> server.requests.size() == 3);
            Thread.sleep(500);
            assertEquals(2, Collections.frequency(server.requests, UpdateReleaseServer.RELEASE_PATH + "Version.json"));
            assertEquals(1, Collections.frequency(server.requests, UpdateReleaseServer.RELEASE_PATH + "PreferenceHost.json"));
        }
    }
}
