package com.dalteria.share.fileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.flowtag.TagManageActivity;
import com.dalteria.common.widgets.text.MyTextInputLayout;
import com.dalteria.myreader.R;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.services.WebServerService;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

/** The file server (WebServerService on 61666) as FileServerActivity runs it; a plain HTTP client is the other device. */
@RunWith(RobolectricTestRunner.class)
public class FileServerActivityTest {
    static final String BASE = "http://127.0.0.1:61666";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<FileServerActivity> activity;
    private ServiceController<WebServerService> service;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", 61666)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static String http(String method, String path, String contentType, byte[] body, int[] code) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        code[0] = c.getResponseCode();
        try (InputStream in = code[0] < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String get(String path) throws Exception {
        int[] code = new int[1];
        String body = http("GET", path, null, null, code);
        assertEquals(path, 200, code[0]);
        return body;
    }

    /** Starts the screen as the start menu entry does, and runs the service it starts. */
    private FileServerActivity start() throws Exception {
        // the host's part: binding reaches the service Robolectric builds
        service = Robolectric.buildService(WebServerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebServerService.class),
                service.get().onBind(new Intent(app, WebServerService.class)));
        Intent intent = new Intent(app, FileServerActivity.class).putExtra("function_name", "文件共享");
        activity = Robolectric.buildActivity(FileServerActivity.class, intent).setup();
        idle();
        Intent started = nextServiceIntent();
        assertEquals(WebServerService.ACTION_START_WEB_SERVICE, started.getAction());
        service.get().onStartCommand(started, 0, 1);
        waitFor(FileServerActivityTest::listening);
        return activity.get();
    }

    /** The next startService intent (binding is recorded too, without an action). */
    private Intent nextServiceIntent() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null && next.getAction() == null) { }
        return next;
    }

    @org.junit.Before
    public void freshDatabase() throws Exception {
        com.dalteria.myreader.TestStatics.reset();
    }

    @After
    public void tearDown() {
        if (activity != null) activity.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The FAB of 我的共享: 共享文件 ticks the given names in the file chooser and confirms. */
    private static void shareThroughChooser(Activity a, String... names) {
        ListView list = openChooser(a, "共享文件", R.id.filechooser_list);
        for (String name : names) {
            for (int i = 0; i < list.getCount(); i++) {
                if (name.equals(((File) list.getItemAtPosition(i)).getName())) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
        }
        ((android.view.View) list.getParent()).getRootView().findViewById(R.id.filechooser_btn_confirm).performClick();
        idle();
    }

    /** 共享文件夹: opens the folder in the folder chooser and confirms it. */
    private static void shareFolder(Activity a, String name) {
        ListView list = openChooser(a, "共享文件夹", R.id.dirchooser_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(String.valueOf(list.getItemAtPosition(i)))) list.performItemClick(null, i, i);
        }
        list.getRootView().findViewById(R.id.dirchooser_btn_confirm).performClick();
        idle();
    }

    private static ListView openChooser(Activity a, String item, int listId) {
        a.findViewById(R.id.fab).performClick();
        idle();
        clickText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
        idle();
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(listId);
    }

    @Test
    public void startShowsAddressAndLeavingStopsServer() throws Exception {
        FileServerActivity a = start();
        assertTrue(get("/").contains("/scripts/index.js"));
        assertTrue(get("/scripts/index.js").contains("/progress/"));
        String shown = String.valueOf(((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.tv_popup_address)).getText());
        assertTrue(shown, shown.contains(":61666"));

        activity.pause().stop().destroy();
        activity = null;
        Intent stop = nextServiceIntent();
        assertEquals(WebServerService.ACTION_STOP_WEB_SERVICE, stop.getAction());
        service.get().onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        waitFor(() -> !listening());
    }

    @Test
    public void sharedFilesListDownloadAndDelete() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "AppData");
        write(new File(root, "notes.txt"), "hello notes");
        write(new File(root, "photos/p1.jpg"), "jpeg bytes");
        write(new File(root, "keep.bin"), "not deletable");
        FileServerActivity a = start();
        shareThroughChooser(a, "notes.txt", "keep.bin");
        shareFolder(a, "photos");

        JSONArray files = new JSONArray(get("/files"));
        assertEquals(3, files.length());
        String notesMd5 = null, folderMd5 = null, binMd5 = null;
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            if (f.getString("name").equals("notes.txt")) notesMd5 = f.getString("md5");
            if (f.getString("name").equals("[文件夹]photos")) folderMd5 = f.getString("md5");
            if (f.getString("name").equals("keep.bin")) binMd5 = f.getString("md5");
        }
        assertEquals("hello notes", get("/files/" + notesMd5));

        HttpURLConnection zip = (HttpURLConnection) new URL(BASE + "/files/" + folderMd5).openConnection();
        try (ZipInputStream in = new ZipInputStream(zip.getInputStream())) {
            boolean found = false;
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) found |= e.getName().endsWith("p1.jpg");
            assertTrue(found);
        }

        int[] code = new int[1];
        byte[] delete = "_method=delete".getBytes(StandardCharsets.UTF_8);
        http("POST", "/files/" + binMd5, "application/x-www-form-urlencoded", delete, code);
        assertEquals(403, code[0]);
        assertTrue(new File(root, "keep.bin").exists());
        http("POST", "/files/" + notesMd5, "application/x-www-form-urlencoded", delete, code);
        assertEquals(200, code[0]);
        assertFalse(new File(root, "notes.txt").exists());
        http("GET", "/files/" + notesMd5, null, null, code);
        assertEquals(404, code[0]);
    }

    @Test
    public void uploadLandsAndIsListedInDownloads() throws Exception {
        FileServerActivity a = start();
        // as the page's script sends it: the name part through encodeURIComponent, then the file,
        // polling /progress/<encoded name> while the file is still arriving
        String name = "读书 笔记.txt", encoded = java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        String boundary = "----b0undary";
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileName\"\r\n\r\n"
                + encoded + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nuploaded ").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("text\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection up = (HttpURLConnection) new URL(BASE + "/files").openConnection();
        up.setRequestMethod("POST");
        up.setDoOutput(true);
        up.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        up.setFixedLengthStreamingMode(head.length + tail.length);
        OutputStream out = up.getOutputStream();
        out.write(head);
        out.flush();
        JSONObject progress = new JSONObject();
        for (int i = 0; i < 100 && progress.length() == 0; i++, Thread.sleep(50)) progress = new JSONObject(get("/progress/" + encoded));
        assertEquals(name, progress.getString("fileName"));
        assertEquals(0.1, progress.getDouble("progress"), 0);
        out.write(tail);
        out.close();
        assertEquals(200, up.getResponseCode());
        assertEquals(1.0, new JSONObject(get("/progress/" + encoded)).getDouble("progress"), 0);   // done

        File landed = new File(com.dalteria.myreader.core.DirectoryHelper.getAppDataDir(true), name);
        assertEquals("uploaded text", new String(Files.readAllBytes(landed.toPath()), StandardCharsets.UTF_8));
        List<Map<String, String>> rows = DataBaseProxy.getInstance(a).dbQuery(Mr_FileServer.TABLE_NAME,
                new StringBuffer("req_type = ?"), new String[]{"1"});
        assertEquals(1, rows.size());
        assertEquals(landed.getPath(), rows.get(0).get("file_location"));
        // the row describes the whole file: its 13 bytes and their MD5
        assertEquals("13", rows.get(0).get(Mr_FileServer.FOLDER_SIZE));
        assertEquals(com.dalteria.myreader.utils.MD5Utils.encryptFileFast(landed), rows.get(0).get(Mr_FileServer.MD5));

        ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        DownloadFragment downloads = (DownloadFragment) a.getSupportFragmentManager().getFragments().get(2);
        downloads.refreshAdapter("");
        RecyclerView list = (RecyclerView) downloads.getView();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    private static void clickText(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) v).getText()))) {
            v.performClick();
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) clickText(((android.view.ViewGroup) v).getChildAt(i), text);
        }
    }

    @Test
    public void onlineShareScansAnotherDeviceAndDownloads() throws Exception {
        // this machine's Wi-Fi address, which the popup shows and encodes
        android.net.wifi.WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        File root = new File(Environment.getExternalStorageDirectory(), "AppData");
        write(new File(root, "remote.txt"), "from the other device");
        FileServerActivity a = start();
        shareThroughChooser(a, "remote.txt");

        // the other device photographs the QR code of the popup
        android.widget.ImageView qr = null;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.iv_popup_qrcode) != null) qr = d.findViewById(R.id.iv_popup_qrcode);
        File png = new File(app.getCacheDir(), "qr.png");
        try (OutputStream out = new java.io.FileOutputStream(png)) {
            ((android.graphics.drawable.BitmapDrawable) qr.getDrawable()).getBitmap().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        a.findViewById(R.id.fab).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        ActivityController<com.dalteria.myreader.barcode.ScanerCodeActivity> scanner =
                Robolectric.buildActivity(com.dalteria.myreader.barcode.ScanerCodeActivity.class, scan).setup();
        Intent pick = shadowOf(scanner.get()).getNextStartedActivityForResult().intent;
        shadowOf(scanner.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        Intent result = shadowOf(scanner.get()).getResultIntent();
        assertEquals("fileserver", CsvUtil.csvToMap(result.getStringExtra("EXTRA_DATA")).get("TYPE"));
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, result);

        // or the address typed in (FAB long press → AddUrlActivity) gives the same CSV
        a.findViewById(R.id.fab).performLongClick();
        Intent addUrl = shadowOf(a).getNextStartedActivityForResult().intent;
        AddUrlActivity add = Robolectric.buildActivity(AddUrlActivity.class, addUrl).setup().get();
        ((MyTextInputLayout) add.findViewById(R.id.mti_url)).getEditText().setText("127.0.0.1:61666");
        add.findViewById(R.id.unBlack_btn).performClick();
        assertEquals(CsvUtil.csvToMap(result.getStringExtra("EXTRA_DATA")).get("DATA"),
                CsvUtil.csvToMap(shadowOf(add).getResultIntent().getStringExtra("EXTRA_DATA")).get("DATA"));

        WebSharedFragment online = (WebSharedFragment) a.getSupportFragmentManager().getFragments().get(1);
        RecyclerView list = (RecyclerView) online.getView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        // 下载 from the row's long-press sheet: 下载管理 fetches it from the other device
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performLongClick();
        idle();
        android.view.View sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickText(sheet, "分享链接");
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("\\[remote.txt==http://127.0.0.1:61666/files/\\w+\\]"));
        clickText(sheet, "分组管理");
        assertEquals(TagManageActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        clickText(sheet, "下载");
        waitFor(() -> DataBaseProxy.getInstance(a).dbQuery(Mr_FileServer.TABLE_NAME,
                new StringBuffer("req_type = ?"), new String[]{"1"}).size() == 1);
        String path = DataBaseProxy.getInstance(a).dbQuery(Mr_FileServer.TABLE_NAME,
                new StringBuffer("req_type = ?"), new String[]{"1"}).get(0).get("file_location");
        assertEquals("from the other device", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void offlineExportRoutesAndLogCat() throws Exception {
        FileServerActivity a = start();
        File page = write(new File(com.dalteria.myreader.core.DirectoryHelper.getOfflineFolder(), "Page One/index.html"), "<p>one</p>");
        com.dalteria.myreader.db.dao.Mr_Offline row = new com.dalteria.myreader.db.dao.Mr_Offline();
        row.setTitle("Page One");
        row.setUrl("http://site.test/one");
        row.setLocation(page.getPath());
        row.setState(com.dalteria.myreader.db.dao.EnumState.DONE);
        long id = DataBaseProxy.getInstance(a).dbAdd(row);

        JSONObject listed = new JSONArray(get("/dll/export/list")).getJSONObject(0);
        assertEquals("Page One", listed.getString("title"));
        assertEquals(page.getParent(), listed.getString("file_location"));
        // the folder it hands out lists; a folder outside the saved pages does not
        HttpURLConnection folder = (HttpURLConnection) new URL(BASE + "/file/list").openConnection();
        folder.setRequestProperty("file", listed.getString("file_location"));
        JSONArray inFolder = new JSONArray(new String(folder.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("index.html", inFolder.getJSONObject(0).getString("name"));
        HttpURLConnection outside = (HttpURLConnection) new URL(BASE + "/file/list").openConnection();
        outside.setRequestProperty("file", com.dalteria.myreader.core.DirectoryHelper.getLogsFolder());
        assertEquals(403, outside.getResponseCode());

        HttpURLConnection zip = (HttpURLConnection) new URL(BASE + "/dll/export/" + id).openConnection();
        assertTrue(zip.getHeaderField("Content-Disposition").endsWith("Page One.dll.zip"));
        String sql = null;
        try (ZipInputStream in = new ZipInputStream(zip.getInputStream())) {
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; )
                if (e.getName().endsWith("dll_offline.sql")) sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> exported = CsvUtil.csvToMap(new String(android.util.Base64.decode(sql, android.util.Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals("http://site.test/one", exported.get("url"));
        int[] code = new int[1];
        http("GET", "/dll/export/999", null, null, code);
        assertEquals(404, code[0]);

        File log = write(new File(com.dalteria.myreader.core.DirectoryHelper.getLogsFolder(), String.format("MyReader.logcat.%s.log",
                com.dalteria.myreader.utils.DateUtils.getCurrentDate("yyyyMMdd"))), "log line");
        assertEquals("log line", get("/LogCat"));
    }

    /** Rules the routes rest on: an upload's name cannot leave the upload folder; sizes read as text. */
    @Test
    public void uploadNameGuardAndSizeText() throws Exception {
        FileServerActivity a = start();
        String body = "--xx\r\nContent-Disposition: form-data; name=\"fileName\"\r\n\r\n..%2F..%2Fevil.txt\r\n"
                + "--xx\r\nContent-Disposition: form-data; name=\"file\"; filename=\"evil.txt\"\r\n\r\nbad\r\n--xx--\r\n";
        int[] code = new int[1];
        http("POST", "/files", "multipart/form-data; boundary=xx", body.getBytes(StandardCharsets.UTF_8), code);
        File uploads = com.dalteria.myreader.core.DirectoryHelper.getAppDataDir(true);
        assertFalse(new File(uploads.getParentFile().getParentFile(), "evil.txt").exists());
        assertEquals(0, DataBaseProxy.getInstance(a).dbQuery(Mr_FileServer.TABLE_NAME,
                new StringBuffer("req_type = ?"), new String[]{"1"}).size());

        File root = new File(Environment.getExternalStorageDirectory(), "AppData");
        write(new File(root, "small.txt"), "12345");
        write(new File(root, "big.txt"), new String(new char[3 * 1024]).replace('\0', 'x'));
        shareThroughChooser(a, "small.txt", "big.txt");
        Map<String, String> sizes = new java.util.HashMap<>();
        JSONArray files = new JSONArray(get("/files"));
        for (int i = 0; i < files.length(); i++) sizes.put(files.getJSONObject(i).getString("name"), files.getJSONObject(i).getString("size"));
        assertEquals("5B", sizes.get("small.txt"));
        assertEquals("3.00KB", sizes.get("big.txt"));
    }
}
