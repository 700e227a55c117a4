package com.dalteria.myreader.func.adskip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.common.widgets.gridgrag.MenuManageActivityTest;
import com.dalteria.common.widgets.gridgrag.entry.MenuEntity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.ext.PrivacyPolicyDialog;
import com.dalteria.myreader.services.UpdateService;
import com.dalteria.myreader.utils.PreferencesUtils;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

/** 跳过广告 from the start menu, the accessibility service clicking a "跳过" control. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoClickADSkipServiceTest.ShadowSealedNodeInfo.class)
public class AutoClickADSkipServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferencesUtils.putBoolean(app, PrivacyPolicyDialog.KEY_PRIVACY_POLICY_CHECKED, true);
        UpdateService update = Robolectric.buildService(UpdateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UpdateService.class), update.onBind(new Intent()));
    }

    static AccessibilityNodeInfo node(String pkg, CharSequence text, CharSequence desc, String cls) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setPackageName(pkg);
        n.setText(text);
        n.setContentDescription(desc);
        n.setClassName(cls);
        return n;
    }

    static AccessibilityNodeInfo splash(String pkg, AccessibilityNodeInfo skip) {
        AccessibilityNodeInfo root = node(pkg, null, null, "android.widget.FrameLayout");
        AccessibilityNodeInfo banner = node(pkg, "今日推荐", null, "android.widget.TextView");
        AccessibilityNodeInfo box = node(pkg, null, null, "android.widget.LinearLayout");
        shadowOf(root).addChild(banner);
        shadowOf(root).addChild(box);
        if (skip != null) shadowOf(box).addChild(skip);
        return root;
    }

    /** Nodes the system hands out are sealed. */
    static AccessibilityNodeInfo sealed(AccessibilityNodeInfo n) {
        n.setSealed(true);
        return n;
    }

    /** Robolectric hands out children as unsealed copies; the system's are sealed. */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowSealedNodeInfo extends ShadowAccessibilityNodeInfo {
        @Implementation
        @Override
        protected AccessibilityNodeInfo getChild(int index) {
            AccessibilityNodeInfo child = super.getChild(index);
            if (child != null) child.setSealed(true);
            return child;
        }
    }

    static AccessibilityEvent event(String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        return e;
    }

    static boolean clicked(AccessibilityNodeInfo n) {
        return shadowOf(n).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
    }

    @Test
    public void skipadsStartsServiceThatClicksSkip() throws Exception {
        MenuManageActivity menu = Robolectric.buildActivity(MenuManageActivity.class,
                MenuManageActivityTest.menuIntentFromStart(app)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) { }
        ExpandableListView elv = menu.findViewById(R.id.expandableListView);
        GridView tools = elv.getExpandableListAdapter().getChildView(1, 0, true, null, elv).findViewById(R.id.gv_menu);
        int i = 0;
        while (!"skipads".equals(((MenuEntity) tools.getAdapter().getItem(i)).getId())) i++;
        tools.performItemClick(tools.getAdapter().getView(i, null, tools), i, i);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AccessService.class.getName(), started.getComponent().getClassName());
        java.util.Set<String> settings = new java.util.HashSet<>();
        for (Intent a; (a = shadowOf(app).getNextStartedActivity()) != null; ) settings.add(a.getAction());
        assertTrue(settings.contains(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        assertTrue(settings.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));

        // The service runs in the foreground; an event from another app's splash gets its 跳过 clicked.
        ServiceController<AccessService> sc = Robolectric.buildService(AccessService.class, started).create().startCommand(0, 1);
        AccessService service = sc.get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        AccessibilityNodeInfo skip = node("com.example.news", "跳过 3", null, "android.widget.TextView");
        shadowOf(service).setRootInActiveWindow(sealed(splash("com.example.news", skip)));
        service.onAccessibilityEvent(event("com.example.news"));
        assertTrue(clicked(skip));

        // The notification reopens the menu with its restart action, which starts both services again
        // (without turning them off).
        Intent restart = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("restartAccessibilityService", restart.getAction());
        Robolectric.buildActivity(MenuManageActivity.class, restart).setup();
        Intent s1 = shadowOf(app).getNextStartedService();
        while (s1 != null && !AutoClickADSkipService.class.getName().equals(s1.getComponent().getClassName()))
            s1 = shadowOf(app).getNextStartedService();
        assertNotNull(s1);
        assertNull(s1.getAction());
        assertEquals(AutoClickADSkipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        sc.withIntent(s1).startCommand(0, 2);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void skipControlSearch() throws Exception {
        AutoClickADSkipService service = Robolectric.buildService(AutoClickADSkipService.class,
                new Intent(app, AutoClickADSkipService.class)).create().startCommand(0, 1).get();
        // Text containing 跳过, deep in the tree.
        AccessibilityNodeInfo text = node("com.example.a", "点击跳过", null, "android.widget.TextView");
        shadowOf(service).setRootInActiveWindow(sealed(splash("com.example.a", text)));
        service.onAccessibilityEvent(event("com.example.a"));
        assertTrue(clicked(text));
        // A description 跳过 only.
        AccessibilityNodeInfo desc = node("com.example.b", null, "跳过", "android.widget.ImageView");
        shadowOf(service).setRootInActiveWindow(sealed(splash("com.example.b", desc)));
        service.onAccessibilityEvent(event("com.example.b"));
        assertTrue(clicked(desc));
        // The first match in pre-order wins; a later one is left alone.
        AccessibilityNodeInfo first = node("com.example.c", "跳过广告", null, "android.widget.Button");
        AccessibilityNodeInfo root = splash("com.example.c", first);
        AccessibilityNodeInfo second = node("com.example.c", "跳过", null, "android.widget.Button");
        shadowOf(root).addChild(second);
        shadowOf(service).setRootInActiveWindow(sealed(root));
        service.onAccessibilityEvent(event("com.example.c"));
        assertTrue(clicked(first));
        assertFalse(clicked(second));
        // Skip-listed packages and this app are left alone; a window without 跳过 gets no click.
        for (String pkg : new String[]{"com.tencent.mm", "com.dalteria.myreader", "com.android.systemui"}) {
            AccessibilityNodeInfo n = node(pkg, "跳过", null, "android.widget.TextView");
            shadowOf(service).setRootInActiveWindow(sealed(splash(pkg, n)));
            service.onAccessibilityEvent(event(pkg));
            assertFalse(pkg, clicked(n));
        }
        AccessibilityNodeInfo plain = node("com.example.d", "继续阅读", null, "android.widget.TextView");
        shadowOf(service).setRootInActiveWindow(sealed(splash("com.example.d", plain)));
        service.onAccessibilityEvent(event("com.example.d"));
        assertFalse(clicked(plain));

        // The 1 s poll also clicks (no event): the active window's root is searched.
        AccessibilityNodeInfo polled = node("com.example.e", "跳过", null, "android.widget.TextView");
        shadowOf(service).setRootInActiveWindow(sealed(splash("com.example.e", polled)));
        for (int i = 0; i < 40 && !clicked(polled); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        assertTrue(clicked(polled));
    }
}
