package com.dalteria.mybtchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.dalteria.myreader.MainActivity;
import com.dalteria.myreader.R;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * 蓝牙传送 from MainActivity: two chat screens, each with its own MyBtChatService, joined through
 * the shadows' sockets (what one end writes is pumped into the other end's input).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyBtChatTest {
    static final String ADDR_A = "00:11:22:33:44:AA";
    static final String ADDR_B = "00:11:22:33:44:BB";

    Application app;
    BluetoothAdapter adapter;
    final List<ActivityController<MyBtChatActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        com.dalteria.myreader.TestStatics.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice peer = adapter.getRemoteDevice(ADDR_B);
        shadowOf(peer).setName("B-Phone");
        shadowOf(adapter.getRemoteDevice(ADDR_A)).setName("A-Phone");
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
    }

    @After
    public void tearDown() {
        for (ActivityController<MyBtChatActivity> c : screens) c.pause().stop().destroy();
        idle();
    }

    // ---- the way there ----

    /** MainActivity → 蓝牙传送: the intent the function list starts. */
    Intent chatIntent() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        RecyclerView list = findRecycler(main.findViewById(R.id.viewpager));
        list.getChildAt(7).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MyBtChatActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    MyBtChatActivity open(Intent intent) {
        ActivityController<MyBtChatActivity> c = Robolectric.buildActivity(MyBtChatActivity.class, intent).setup();
        screens.add(c);
        idle();
        return c.get();
    }

    static MyBtChatFragment fragment(MyBtChatActivity a) {
        return (MyBtChatFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    static MyBtChatService service(MyBtChatActivity a) {
        return ReflectionHelpers.getField(fragment(a), "mChatService");
    }

    static MessageAdapter rows(MyBtChatActivity a) {
        return (MessageAdapter) ((ListView) a.findViewById(R.id.list_msg)).getAdapter();
    }

    /** Picks B-Phone in DeviceListActivity from the menu item; then B's listener takes A's call. */
    void connect(MyBtChatActivity a, MyBtChatActivity b, int menuItem, boolean secure) throws Exception {
        shadowOf(a).clickMenuItem(menuItem);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        pickDevice(a, req);
        await(() -> service(a).getState() == MyBtChatService.STATE_CONNECTED);
        joinTo(a, b, secure);
    }

    void pickDevice(MyBtChatActivity a, ShadowActivity.IntentForResult req) {
        assertEquals(DeviceListActivity.class.getName(), req.intent.getComponent().getClassName());
        ActivityController<DeviceListActivity> dc = Robolectric.buildActivity(DeviceListActivity.class, req.intent).setup();
        ListView paired = dc.get().findViewById(R.id.paired_devices);
        assertEquals("B-Phone\n" + ADDR_B, paired.getAdapter().getItem(0));
        shadowOf(paired).performItemClick(0);
        assertTrue(dc.get().isFinishing());
        shadowOf(a).receiveResult(req.intent, shadowOf(dc.get()).getResultCode(), shadowOf(dc.get()).getResultIntent());
        dc.destroy();
        idle();
    }

    void joinTo(MyBtChatActivity a, MyBtChatActivity b, boolean secure) throws Exception {
        BluetoothSocket sa = ReflectionHelpers.getField(ReflectionHelpers.getField(service(a), "mConnectedThread"), "mmSocket");
        BluetoothServerSocket server = ReflectionHelpers.getField(
                ReflectionHelpers.getField(service(b), secure ? "mSecureAcceptThread" : "mInsecureAcceptThread"), "mmServerSocket");
        BluetoothSocket sb = shadowOf(server).deviceConnected(adapter.getRemoteDevice(ADDR_A));
        pump(shadowOf(sa).getOutputStreamSink(), shadowOf(sb).getInputStreamFeeder());
        pump(shadowOf(sb).getOutputStreamSink(), shadowOf(sa).getInputStreamFeeder());
        await(() -> service(b).getState() == MyBtChatService.STATE_CONNECTED);
    }

    static void pump(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = in.read(buf)) >= 0; ) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // ---- waiting and finding ----

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (done.call()) {
                idle(); // what the worker posted just before the condition held
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findRecycler(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView r = findText(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    static WeChatBean last(MyBtChatActivity a, WeChatBean.Direct direct) {
        MessageAdapter rows = rows(a);
        for (int i = rows.getCount() - 1; i >= 0; i--) {
            if (rows.getItem(i).getDirect() == direct) return rows.getItem(i);
        }
        return null;
    }

    // ---- jobs ----

    /** Bluetooth off asks to enable it; refused, the screen closes. No adapter: toast and close. */
    @Test
    public void bluetoothOffAsksAndNoAdapterCloses() {
        shadowOf(adapter).setEnabled(false);
        MyBtChatActivity a = open(chatIntent());
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, req.intent.getAction());
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("蓝牙设备不可用，退出", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MyBtChatActivity b = open(chatIntent());
        assertEquals("蓝牙设备不可用！", ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
    }

    /** Connect secure, the title shows the peer; text goes over in GBK; empty text is not sent. */
    @Test
    public void connectSecureAndSendText() throws Exception {
        Intent intent = chatIntent();
        MyBtChatActivity a = open(intent);
        MyBtChatActivity b = open(intent);
        connect(a, b, R.id.secure_connect_scan, true);
        assertEquals("当前已连接:B-Phone", String.valueOf(a.getSupportActionBar().getSubtitle()));
        assertEquals("当前已连接:A-Phone", String.valueOf(b.getSupportActionBar().getSubtitle()));

        ((EditText) a.findViewById(R.id.edit_text_out)).setText("");
        a.findViewById(R.id.button_send).performClick();
        ((EditText) a.findViewById(R.id.edit_text_out)).setText("你好，蓝牙 hello");
        a.findViewById(R.id.button_send).performClick();
        await(() -> last(b, WeChatBean.Direct.RECEIVE) != null);
        WeChatBean got = last(b, WeChatBean.Direct.RECEIVE);
        assertEquals(WeChatBean.Type.TXT, got.getType());
        assertEquals("你好，蓝牙 hello", got.getMsg());
        assertEquals("你好，蓝牙 hello".getBytes("GBK").length, got.getMsgLen());
        View row = rows(b).getView(rows(b).getCount() - 1, null, (ListView) b.findViewById(R.id.list_msg));
        assertEquals("你好，蓝牙 hello", ((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString());
        // only the non-empty message went out
        assertEquals(1, rows(a).getCount());
        assertEquals(1, rows(b).getCount());
        assertEquals("", ((EditText) a.findViewById(R.id.edit_text_out)).getText().toString());
    }

    /** The insecure menu item connects through the insecure listener; text flows back. */
    @Test
    public void connectInsecure() throws Exception {
        Intent intent = chatIntent();
        MyBtChatActivity a = open(intent);
        MyBtChatActivity b = open(intent);
        // B is not paired: the scan finds it
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        shadowOf(a).clickMenuItem(R.id.insecure_connect_scan);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        ActivityController<DeviceListActivity> dc = Robolectric.buildActivity(DeviceListActivity.class, req.intent).setup();
        dc.get().findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice(ADDR_B);
        shadowOf(found).setBondState(BluetoothDevice.BOND_NONE);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        ListView fresh = dc.get().findViewById(R.id.new_devices);
        assertEquals("B-Phone\n" + ADDR_B, fresh.getAdapter().getItem(0));
        shadowOf(fresh).performItemClick(0);
        shadowOf(a).receiveResult(req.intent, shadowOf(dc.get()).getResultCode(), shadowOf(dc.get()).getResultIntent());
        dc.destroy();
        await(() -> service(a).getState() == MyBtChatService.STATE_CONNECTED);
        joinTo(a, b, false);
        assertEquals("当前已连接:B-Phone", String.valueOf(a.getSupportActionBar().getSubtitle()));
        ((EditText) b.findViewById(R.id.et_sendmessage)).setText("回复");
        b.findViewById(R.id.btn_send).performClick();
        await(() -> last(a, WeChatBean.Direct.RECEIVE) != null);
        assertEquals("回复", last(a, WeChatBean.Direct.RECEIVE).getMsg());
    }

    /** 可被发现 asks for 300 s of discoverability; 蓝牙设置 opens the Bluetooth settings. */
    @Test
    public void discoverableAndSettings() {
        MyBtChatActivity a = open(chatIntent());
        shadowOf(a).clickMenuItem(R.id.discoverable);
        Intent d = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, d.getAction());
        assertEquals(300, d.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        shadowOf(a).clickMenuItem(R.id.ble_setting);
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // the emoji panel: three pages of 21 faces and a delete cell, no face twice
        androidx.viewpager.widget.ViewPager pager = a.findViewById(R.id.vPager);
        List<View> pages = ReflectionHelpers.getField(pager.getAdapter(), "views");
        java.util.Set<Object> faces = new java.util.HashSet<>();
        for (View page : pages) {
            android.widget.Adapter grid = ((android.widget.GridView) page.findViewById(R.id.gridview)).getAdapter();
            assertEquals(22, grid.getCount());
            assertEquals("delete_expression", grid.getItem(21));
            for (int i = 0; i < 21; i++) faces.add(grid.getItem(i));
        }
        assertEquals(63, faces.size());
    }

    static File write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        try (OutputStream o = new java.io.FileOutputStream(f)) {
            o.write(data);
        }
        return f;
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + 7);
        return b;
    }

    static byte[] read(File f) throws Exception {
        return java.nio.file.Files.readAllBytes(f.toPath());
    }

    /** Long-presses the row's view and clicks the sheet item of that name. */
    static void rowAction(MyBtChatActivity a, int position, int viewId, String item) {
        ListView list = a.findViewById(R.id.list_msg);
        View row = rows(a).getView(position, null, list);
        assertTrue(row.findViewById(viewId).performLongClick());
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        TextView t = findText(sheet.getWindow().getDecorView(), item);
        assertNotNull(item, t);
        t.performClick();
        idle();
    }

    static int indexOf(MyBtChatActivity a, WeChatBean bean) {
        for (int i = 0; i < rows(a).getCount(); i++) if (rows(a).getItem(i) == bean) return i;
        return -1;
    }

    /** A file, a picture and a folder go over into files with progress; the received rows' actions work. */
    @Test
    public void sendFilePictureFolderAndRowActions() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File recvFiles = new File(sd, "AppData/dulele/btchat");
        File recvPics = new File(sd, "Pictures/dulele/btchat");
        Intent intent = chatIntent();
        MyBtChatActivity a = open(intent);
        MyBtChatActivity b = open(intent);
        connect(a, b, R.id.secure_connect_scan, true);

        // a file, from the "more" panel's file chooser
        File doc = write(new File(sd, "AppData/dll/文档.txt"), bytes(40000));
        a.findViewById(R.id.btn_more).performClick();
        a.findViewById(R.id.view_file).performClick();
        idle();
        assertTrue(((android.app.DialogFragment) ReflectionHelpers.getField(fragment(a), "mFileDialog")).isAdded());
        a.onSelectFiles(new File[] {doc});
        await(() -> last(b, WeChatBean.Direct.RECEIVE) != null);
        WeChatBean file = last(b, WeChatBean.Direct.RECEIVE);
        assertEquals(WeChatBean.Type.FILE, file.getType());
        assertEquals(new File(recvFiles, "文档.txt").getCanonicalPath(), file.getMsg());
        assertEquals(40000, file.getMsgLen());
        assertTrue(java.util.Arrays.equals(bytes(40000), read(new File(file.getMsg()))));
        android.app.ProgressDialog progress = ReflectionHelpers.getField(fragment(b), "sendProgressDialog");
        assertEquals("正在接收文件", String.valueOf(shadowOf(progress).getTitle()));
        assertFalse(progress.isShowing()); // closed at 100
        await(() -> last(a, WeChatBean.Direct.SEND) != null);
        assertEquals(doc.getCanonicalPath(), last(a, WeChatBean.Direct.SEND).getMsg());

        // a picture, from the image selector's result
        File pic = new File(sd, "DCIM/p.png");
        pic.getParentFile().mkdirs();
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        try (OutputStream o = new java.io.FileOutputStream(pic)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
        }
        a.findViewById(R.id.view_photo).performClick();
        ShadowActivity.IntentForResult sel = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MyBtChat.REQUEST_CODE_SEND_IMAGE, sel.requestCode);
        ActivityController<com.dalteria.common.widgets.imageselector.ImageSelectorActivity> pc =
                Robolectric.buildActivity(com.dalteria.common.widgets.imageselector.ImageSelectorActivity.class, sel.intent).setup();
        android.widget.GridView grid = pc.get().findViewById(R.id.gv_images);
        await(() -> grid.getAdapter().getCount() == 1);
        shadowOf(grid).performItemClick(0);
        pc.get().findViewById(R.id.btn_confirm).performClick();
        assertEquals(Collections.singletonList(pic.getPath()), shadowOf(pc.get()).getResultIntent().getStringArrayListExtra("select_result"));
        shadowOf(a).receiveResult(sel.intent, shadowOf(pc.get()).getResultCode(), shadowOf(pc.get()).getResultIntent());
        pc.destroy();
        await(() -> last(b, WeChatBean.Direct.RECEIVE).getType() == WeChatBean.Type.IMAGE);
        WeChatBean image = last(b, WeChatBean.Direct.RECEIVE);
        assertEquals(new File(recvPics, "p.png").getCanonicalPath(), image.getMsg());
        assertTrue(java.util.Arrays.equals(read(pic), read(new File(image.getMsg()))));
        rowAction(b, indexOf(b, image), R.id.iv_sendPicture, "打开");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());

        // a folder, from the folder chooser
        File site = new File(sd, "AppData/site");
        write(new File(site, "index.html"), "<p>页</p>".getBytes("UTF-8"));
        write(new File(site, "img/a.bin"), bytes(3000));
        a.findViewById(R.id.view_folder).performClick();
        a.onSelectDirectory(site.getPath());
        await(() -> last(b, WeChatBean.Direct.RECEIVE).getType() == WeChatBean.Type.FOLDER);
        WeChatBean folder = last(b, WeChatBean.Direct.RECEIVE);
        File got = new File(folder.getMsg());
        assertEquals(new File(recvFiles, "site").getCanonicalPath(), got.getPath());
        assertEquals("<p>页</p>", new String(read(new File(got, "index.html")), "UTF-8"));
        assertTrue(java.util.Arrays.equals(bytes(3000), read(new File(got, "img/a.bin"))));

        // the received rows' actions: copy to, move to, delete
        File dest = new File(sd, "Download/kept");
        dest.mkdirs();
        rowAction(b, indexOf(b, folder), R.id.ll_file_container, "复制到");
        b.onSelectDirectory(dest.getPath());
        assertTrue(new File(dest, "site/img/a.bin").isFile());
        rowAction(b, indexOf(b, file), R.id.ll_file_container, "移动到");
        b.onSelectDirectory(dest.getPath());
        assertFalse(new File(recvFiles, "文档.txt").exists());
        assertEquals(new File(dest, "文档.txt").getCanonicalPath(), file.getMsg());
        rowAction(b, indexOf(b, file), R.id.ll_file_container, "删除本地文件");
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "狠心删除").performClick();
        assertFalse(new File(dest, "文档.txt").exists());

        // a zip goes as a file; its row offers 解压到
        File zip = new File(sd, "AppData/pack.zip");
        com.dalteria.myreader.utils.ZipUtil.zip(site.getPath(), zip.getPath());
        a.findViewById(R.id.view_file).performClick();
        idle();
        a.onSelectFiles(new File[] {zip});
        await(() -> last(b, WeChatBean.Direct.RECEIVE).getMsg().endsWith("pack.zip"));
        rowAction(b, rows(b).getCount() - 1, R.id.ll_file_container, "解压到");
        b.onSelectDirectory(dest.getPath());
        assertTrue(new File(dest, "site/index.html").isFile());

        // copying the sent folder's row on A copies only: the earlier folder choice is not sent again
        int sent = rows(a).getCount();
        rowAction(a, indexOf(a, last(a, WeChatBean.Direct.SEND)), R.id.ll_file_container, "复制到");
        a.onSelectDirectory(dest.getPath());
        Thread.sleep(300);
        idle();
        assertEquals(sent, rows(a).getCount());
        // a cancelled 移动到 is not run when a folder is chosen to send next
        rowAction(a, indexOf(a, last(a, WeChatBean.Direct.SEND)), R.id.ll_file_container, "移动到");
        a.onCancelChooser();
        a.findViewById(R.id.view_folder).performClick();
        a.onSelectDirectory(dest.getPath());
        await(() -> rows(a).getCount() == sent + 1);
        assertTrue(zip.isFile());
    }

    /** After a rotation: the recreated screen still passes the chosen folder on to its chat. */
    @Test
    public void folderChosenAfterRotationIsSent() throws Exception {
        File site = write(new File(Environment.getExternalStorageDirectory(), "AppData/turned/index.html"), "<p>r</p>".getBytes("UTF-8")).getParentFile();
        open(chatIntent());
        MyBtChatActivity b = screens.get(0).recreate().get();
        idle();
        java.io.DataInputStream out = new java.io.DataInputStream(shadowOf(rawPeer(b)).getOutputStreamSink());
        b.findViewById(R.id.view_folder).performClick();
        b.onSelectDirectory(site.getPath());
        await(() -> last(b, WeChatBean.Direct.SEND) != null);
        assertEquals(WeChatBean.Type.FOLDER, last(b, WeChatBean.Direct.SEND).getType());
        assertEquals(WeChatBean.Type.FOLDER.ordinal(), out.readInt());
    }

    /** 离线网页 → long-press a row → 分享给蓝牙好友: the intent shareToBluetooth starts. */
    Intent shareFromOfflineList(String item) throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        findRecycler(main.findViewById(R.id.viewpager)).getChildAt(1).performClick();
        Intent offline = shadowOf(app).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(com.dalteria.myreader.func.offline.OfflineActivity.class, offline).setup().get();
        RecyclerView[] rv = new RecyclerView[1];
        await(() -> (rv[0] = findRecycler(list.findViewById(R.id.viewpager))) != null && rv[0].getChildCount() > 0);
        assertTrue(rv[0].getChildAt(0).performLongClick());
        TextView t = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
        t.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MyBtChatActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** An offline page goes as a .dll.zip.bt with its rows; the other end imports it into 离线网页. */
    @Test
    public void shareOfflinePageImportsOnOtherEnd() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File page = write(new File(sd, "AppData/pages/页面A/index.html"), "<p>离线</p>".getBytes("UTF-8"));
        write(new File(page.getParentFile(), "img/1.png"), bytes(500));
        com.dalteria.myreader.db.DataBaseProxy db = com.dalteria.myreader.db.DataBaseProxy.getInstance(app);
        java.util.Map<String, String> row = new java.util.HashMap<>();
        row.put("title", "页面A");
        row.put("url", "http://127.0.0.1/a.html");
        row.put("file_location", page.getPath());
        row.put("foldersize", "600");
        db.dbAdd(new com.dalteria.myreader.db.dao.Mr_Offline(row));
        java.util.Map<String, String> task = new java.util.HashMap<>();
        task.put("title", "页面A");
        task.put("url", "http://127.0.0.1/a.html");
        db.dbAdd(new com.dalteria.myreader.db.dao.Mr_TaskList(task));

        Intent share = shareFromOfflineList("分享给蓝牙好友");
        assertEquals("true", share.getStringExtra("EXTRA_SHARED_FROM_BT"));
        // the row now lives only in what travels
        db.dbDelete(com.dalteria.myreader.db.dao.Mr_Offline.TABLE_NAME, java.util.Collections.singletonMap("url", "http://127.0.0.1/a.html"));

        MyBtChatActivity b = open(chatIntent());
        MyBtChatActivity a = open(share);
        pickDevice(a, shadowOf(a).getNextStartedActivityForResult());
        await(() -> service(a).getState() == MyBtChatService.STATE_CONNECTED);
        joinTo(a, b, true);
        await(() -> last(b, WeChatBean.Direct.RECEIVE) != null);
        WeChatBean got = last(b, WeChatBean.Direct.RECEIVE);
        assertEquals(WeChatBean.Type.FILE, got.getType());
        assertTrue(got.getMsg(), got.getMsg().endsWith("页面A.dll.zip.bt"));

        File imported = new File(com.dalteria.myreader.core.DirectoryHelper.getOfflineFolder(), "页面A");
        assertEquals("<p>离线</p>", new String(read(new File(imported, "index.html")), "UTF-8"));
        assertTrue(new File(imported, "img/1.png").isFile());
        assertTrue(new File(imported, "dll_offline.sql").isFile());
        assertTrue(new File(imported, "dll_tasklist.sql").isFile());
        List<java.util.Map<String, String>> rowsNow = db.dbQuery(com.dalteria.myreader.db.dao.Mr_Offline.TABLE_NAME,
                new StringBuffer("url=?"), new String[] {"http://127.0.0.1/a.html"});
        assertEquals(1, rowsNow.size());
        assertEquals("页面A", rowsNow.get(0).get("title"));
        assertEquals(new File(imported, "index.html").getPath(), rowsNow.get(0).get("file_location"));   // where it was put
        assertEquals(1, db.dbQuery(com.dalteria.myreader.db.dao.Mr_TaskList.TABLE_NAME,
                new StringBuffer("url=?"), new String[] {"http://127.0.0.1/a.html"}).size());
        assertFalse(a.getIntent().hasExtra("EXTRA_SHARED_FROM_BT"));
    }

    /** 离线网页 → a page → 分享 → 分享链接给蓝牙好友: the link arrives as a SHARE row "title，\nurl". */
    @Test
    public void shareLinkFromViewedPage() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File page = write(new File(sd, "AppData/pages/页面B/index.html"), "<p>B</p>".getBytes("UTF-8"));
        java.util.Map<String, String> row = new java.util.HashMap<>();
        row.put("title", "页面B");
        row.put("url", "http://127.0.0.1/b.html");
        row.put("file_location", page.getPath());
        row.put("foldersize", "2048");
        com.dalteria.myreader.db.DataBaseProxy.getInstance(app).dbAdd(new com.dalteria.myreader.db.dao.Mr_Offline(row));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        findRecycler(main.findViewById(R.id.viewpager)).getChildAt(1).performClick();
        Activity list = Robolectric.buildActivity(com.dalteria.myreader.func.offline.OfflineActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        RecyclerView[] rv = new RecyclerView[1];
        await(() -> (rv[0] = findRecycler(list.findViewById(R.id.viewpager))) != null && rv[0].getChildCount() > 0);
        rv[0].getChildAt(0).performClick();
        Intent view = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity viewer = Robolectric.buildActivity(com.dalteria.myreader.func.offline.ViewOfflineActivity.class, view).setup().get();
        idle();
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "分享链接给蓝牙好友").performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("true", share.getStringExtra("EXTRA_SHARED_URL_FROM_BT"));

        MyBtChatActivity b = open(chatIntent());
        MyBtChatActivity a = open(share);
        pickDevice(a, shadowOf(a).getNextStartedActivityForResult());
        // the link is out before B takes the call: B must not clear it away when it reports "connected"
        await(() -> last(a, WeChatBean.Direct.SEND) != null);
        joinTo(a, b, true);
        await(() -> last(b, WeChatBean.Direct.RECEIVE) != null);
        WeChatBean got = last(b, WeChatBean.Direct.RECEIVE);
        assertEquals(WeChatBean.Type.SHARE, got.getType());
        View shown = rows(b).getView(indexOf(b, got), null, (ListView) b.findViewById(R.id.list_msg));
        assertEquals("页面B，\nhttp://127.0.0.1/b.html", ((TextView) shown.findViewById(R.id.tv_chatcontent)).getText().toString());
        // 系统分享 on the received row sends the link with its size
        rowAction(b, indexOf(b, got), R.id.tv_chatcontent, "系统分享");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("页面B: http://127.0.0.1/b.html [2.00KB] (分享自@读乐乐App)", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- rules ----

    /** B connected to a raw peer: the test writes frames into B's input and reads B's output. */
    BluetoothSocket rawPeer(MyBtChatActivity b) throws Exception {
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(service(b), "mSecureAcceptThread"), "mmServerSocket");
        BluetoothSocket sb = shadowOf(server).deviceConnected(adapter.getRemoteDevice(ADDR_A));
        await(() -> service(b).getState() == MyBtChatService.STATE_CONNECTED);
        return sb;
    }

    static void frame(OutputStream out, WeChatBean.Type type, String name, byte[] body) throws Exception {
        byte[] n = name.getBytes("GBK");
        out.write(com.dalteria.mybtchat.utils.ConvertUtils.int2bytes(type.ordinal()));
        out.write(com.dalteria.mybtchat.utils.ConvertUtils.int2bytes(n.length));
        out.write(n);
        out.write(com.dalteria.mybtchat.utils.ConvertUtils.int2bytes(body.length));
        out.write(body);
        out.flush();
    }

    static byte[] zipOf(String... entries) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new java.util.zip.ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes("UTF-8"));
                z.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The frame [type][name length][GBK name][body length][body], 4-byte big-endian numbers, both ways. */
    @Test
    public void framingRoundTrip() throws Exception {
        assertTrue(java.util.Arrays.equals(new byte[] {0, 0, 1, 2}, com.dalteria.mybtchat.utils.ConvertUtils.int2bytes(258)));
        for (int v : new int[] {0, 258, 40000, 0x00ff80ff, Integer.MAX_VALUE}) {
            assertEquals(v, com.dalteria.mybtchat.utils.ConvertUtils.toInt(com.dalteria.mybtchat.utils.ConvertUtils.int2bytes(v)));
        }
        File sd = Environment.getExternalStorageDirectory();
        MyBtChatActivity b = open(chatIntent());
        BluetoothSocket peer = rawPeer(b);
        OutputStream in = shadowOf(peer).getInputStreamFeeder();

        // out: a text frame as B writes it
        ((EditText) b.findViewById(R.id.edit_text_out)).setText("中文");
        b.findViewById(R.id.button_send).performClick();
        java.io.DataInputStream out = new java.io.DataInputStream(shadowOf(peer).getOutputStreamSink());
        assertEquals(WeChatBean.Type.TXT.ordinal(), out.readInt());
        assertEquals(0, out.readInt());
        assertEquals(4, out.readInt());
        byte[] text = new byte[4];
        out.readFully(text);
        assertEquals("中文", new String(text, "GBK"));

        // in: a file whose name tries to leave the folder lands inside it; the same name again gets (1)
        // before the first extension, so .dll.zip.bt stays
        frame(in, WeChatBean.Type.FILE, "../../逃.txt", "x".getBytes("UTF-8"));
        frame(in, WeChatBean.Type.FILE, "p.dll.zip.bt", new byte[0]);
        frame(in, WeChatBean.Type.FILE, "p.dll.zip.bt", new byte[0]);
        await(() -> rows(b).getCount() == 4);
        File recv = new File(sd, "AppData/dulele/btchat");
        assertEquals(new File(recv, "逃.txt").getCanonicalPath(), rows(b).getItem(1).getMsg());
        assertEquals(new File(recv, "p(1).dll.zip.bt").getCanonicalPath(), rows(b).getItem(3).getMsg());

        // a folder whose zip reaches outside is not unpacked outside
        frame(in, WeChatBean.Type.FOLDER, "dir", zipOf("ok.txt", "1", "../../outside.txt", "2"));
        java.util.Map<String, String> link = new java.util.HashMap<>();
        link.put("title", "标题");
        link.put("url", "http://x/");
        frame(in, WeChatBean.Type.SHARE, "", com.dalteria.common.csv.CsvUtil.mapToCsv(link).getBytes("GBK"));
        await(() -> rows(b).getCount() == 6);
        assertEquals("标题，\nhttp://x/", ((TextView) rows(b).getView(5, null, (ListView) b.findViewById(R.id.list_msg)).findViewById(R.id.tv_chatcontent)).getText().toString());
        assertFalse(new File(recv.getParentFile(), "outside.txt").exists());
        assertFalse(new File(sd, "AppData/outside.txt").exists());

        // a header of no known type ends the connection, and the screen listens again
        frame(in, WeChatBean.Type.TXT, "", new byte[0]);
        in.write(com.dalteria.mybtchat.utils.ConvertUtils.int2bytes(99));
        in.write(new byte[12]);
        in.flush();
        await(() -> "蓝牙设备连接已断开".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> service(b).getState() == MyBtChatService.STATE_LISTEN);
    }

    /** The import of a received .dll.zip.bt: zip-slip refused, one top folder only, dll_offline.sql with title and location. */
    @Test
    public void importChecks() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File offlines = new File(com.dalteria.myreader.core.DirectoryHelper.getOfflineFolder());
        MyBtChatActivity b = open(chatIntent());
        OutputStream in = shadowOf(rawPeer(b)).getInputStreamFeeder();
        String good = android.util.Base64.encodeToString(com.dalteria.common.csv.CsvUtil.mapToCsv(new java.util.HashMap<String, String>() {{
            put("title", "T");
            put("url", "http://x/t");
            put("file_location", "/p/index.html");
        }}).getBytes(), android.util.Base64.NO_WRAP);
        String noTitle = android.util.Base64.encodeToString("url\nhttp://x/u".getBytes(), android.util.Base64.NO_WRAP);

        frame(in, WeChatBean.Type.FILE, "slip.dll.zip.bt", zipOf("s/dll_offline.sql", good, "../../slip.txt", "x"));
        frame(in, WeChatBean.Type.FILE, "two.dll.zip.bt", zipOf("a/dll_offline.sql", good, "b/x.txt", "x"));
        frame(in, WeChatBean.Type.FILE, "nosql.dll.zip.bt", zipOf("n/index.html", "x"));
        frame(in, WeChatBean.Type.FILE, "notitle.dll.zip.bt", zipOf("u/dll_offline.sql", noTitle));
        frame(in, WeChatBean.Type.FILE, "plain.zip", zipOf("z/dll_offline.sql", good));
        await(() -> rows(b).getCount() == 5);
        assertFalse(new File(sd, "Android/data/com.dalteria.myreader/slip.txt").exists());
        for (String name : new String[] {"s", "a", "b", "n", "u", "z"}) assertFalse(name, new File(offlines, name).exists());
        com.dalteria.myreader.db.DataBaseProxy db = com.dalteria.myreader.db.DataBaseProxy.getInstance(app);
        assertEquals(0, db.dbQuery(com.dalteria.myreader.db.dao.Mr_Offline.TABLE_NAME, new StringBuffer("url like ?"), new String[] {"http://x/%"}).size());

        // a good one is imported, and again into the same folder and row
        frame(in, WeChatBean.Type.FILE, "ok.dll.zip.bt", zipOf("g/dll_offline.sql", good, "g/index.html", "v1"));
        frame(in, WeChatBean.Type.FILE, "ok.dll.zip.bt", zipOf("g/dll_offline.sql", good, "g/index.html", "v2"));
        await(() -> rows(b).getCount() == 7);
        assertEquals("v2", new String(read(new File(offlines, "g/index.html")), "UTF-8"));
        assertEquals(1, db.dbQuery(com.dalteria.myreader.db.dao.Mr_Offline.TABLE_NAME, new StringBuffer("url=?"), new String[] {"http://x/t"}).size());

        // a task list without a title is not registered, yet the page still lands in the offline folder
        frame(in, WeChatBean.Type.FILE, "part.dll.zip.bt", zipOf("p/dll_offline.sql", good, "p/index.html", "v3", "p/dll_tasklist.sql", noTitle));
        await(() -> rows(b).getCount() == 8);
        List<java.util.Map<String, String>> now = db.dbQuery(com.dalteria.myreader.db.dao.Mr_Offline.TABLE_NAME, new StringBuffer("url=?"), new String[] {"http://x/t"});
        assertEquals(new File(offlines, "p/index.html").getPath(), now.get(0).get("file_location"));
        assertTrue("page moved to the offline folder", new File(offlines, "p/index.html").isFile());
        assertEquals("v3", new String(read(new File(offlines, "p/index.html")), "UTF-8"));
    }
}
