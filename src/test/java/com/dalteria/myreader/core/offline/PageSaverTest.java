package com.dalteria.myreader.core.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalteria.myreader.api.EventCallback;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.stubs.StandInServer;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PageSaver's file naming and the way it rewrites a page's links to the files it saves. */
@RunWith(RobolectricTestRunner.class)
public class PageSaverTest {

    @Test
    public void fileNaming() {
        assertEquals("favicon.ico", PageSaver.getFileName("http://h.org/favicon.ico?v=2"));
        String png = PageSaver.getFileName("http://h.org/a/pic.png");
        assertTrue(png, png.matches("dll_[0-9a-f]{32}\\.pngx"));
        assertEquals(png, PageSaver.getFileName("http://h.org/a/pic.png"));
        assertNotEquals(png, PageSaver.getFileName("http://h.org/b/pic.png"));
        assertTrue(PageSaver.getFileName("http://h.org/img?fmt=jpg").endsWith(".jpgx"));
        assertTrue(PageSaver.getFileName("http://h.org/app.js").matches("dll_[0-9a-f]{32}"));
    }

    @Test
    public void linksPointAtSavedFiles() throws Exception {
        try (StandInServer server = new StandInServer().serveDir("/", new File(getClass().getResource("/offline/site").toURI()))) {
            String base = server.url() + "/";
            String html = "<html><head><title>Links</title><link rel=\"stylesheet\" href=\"css/style.css\">"
                    + "<script src=\"app.js\"></script></head><body><img src=\"img/pic.png\">"
                    + "<iframe src=\"frame.html\"></iframe><a href=\"page2.html\">next</a></body></html>";
            List<String> events = new ArrayList<>();
            EventCallback cb = (EventCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{EventCallback.class},
                    (p, m, a) -> { events.add(m.getName() + (a == null ? "" : " " + a[0])); return null; });
            PageSaver saver = new PageSaver(RuntimeEnvironment.getApplication(), cb);
            File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page");
            assertTrue(saver.fetchPage(base + "links.html", "", html, out.getPath(), "index.html"));
            assertEquals("Links", saver.getPageTitle());

            Document doc = Jsoup.parse(new File(out, "index.html"), "utf-8");
            assertEquals(PageSaver.getFileName(base + "img/pic.png"), doc.select("img").attr("src"));
            assertEquals(PageSaver.getFileName(base + "css/style.css"), doc.select("link").attr("href"));
            assertEquals(PageSaver.getFileName(base + "app.js"), doc.select("script[src]").attr("src"));
            assertEquals(PageSaver.getFileName(base + "frame.html"), doc.select("iframe").attr("src"));
            assertEquals(base + "page2.html", doc.select("a").attr("href"));
            for (String u : new String[]{"img/pic.png", "css/style.css", "app.js", "frame.html", "img/bg.png"})
                assertTrue(u, new File(out, PageSaver.getFileName(base + u)).length() > 0);
            String css = FileUtils.readFileToString(new File(out, PageSaver.getFileName(base + "css/style.css")), "utf-8");
            assertTrue(css, css.contains(PageSaver.getFileName(base + "img/bg.png")));
            assertTrue(events.contains("onDownloadUrl " + base + "img/pic.png"));
        }
    }
}
