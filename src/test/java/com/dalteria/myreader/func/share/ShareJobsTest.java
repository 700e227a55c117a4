package com.dalteria.myreader.func.share;

import static com.dalteria.myreader.func.feed.FeedTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import androidx.recyclerview.widget.RecyclerView;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.db.dao.Mr_FeedNews;
import com.dalteria.myreader.func.feed.FeedActivity;
import com.dalteria.myreader.func.feed.FeedNewestFragment;
import com.dalteria.myreader.services.GithubFeedService;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.DesUtils;
import com.dalteria.stubs.GithubIssuesStandIn;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Share 新鲜事 as a GitHub issue and read it back in ShareActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    @org.junit.Before
    public void freshData() throws Exception { freshDatabase(); }

    /** The fixed address may be held a while by another test run on this machine. */
    static GithubIssuesStandIn github() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return new GithubIssuesStandIn();
            } catch (IOException busy) {
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(500);
            }
        }
    }

    static void article(String accountUrl, String title, String href) {
        Mr_FeedFav a = new Mr_FeedFav();
        a.setTitle(title);
        a.setUrl(accountUrl);
        a.setHref(href);
        a.setHostUrl(MyReaderHelper.getHostDomain(accountUrl));
        a.setAuthor("NR-新榜");
        a.setType(0);
        a.setUpdateTime(DateUtils.getCurrentTime());
        DataBaseProxy.getInstance(app()).dbReplace(a, Map.of("href", href, "type", "0"));
    }

    @Test
    public void shareAndReadBack() throws Exception {
        String nrUrl = "https://www.newrank.cn/public/info/detail.html?account=nr";
        article(nrUrl, "分享一", "https://mp.weixin.qq.com/s/share1");
        article(nrUrl, "分享二", "https://mp.weixin.qq.com/s/share2");
        try (GithubIssuesStandIn github = github()) {
            FeedActivity feed = openFeedActivity();
            FeedNewestFragment newest = page(feed, 0);
            tapRow(findRecycler(newest.getView()), 0);
            tapInDialog("分享新鲜事");
            waitFor(() -> !github.issues.isEmpty() && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 20000);

            GithubIssuesStandIn.Kept kept = github.issues.get(0);
            assertEquals("myreader/myreader" + DateUtils.getCurrentDate("yyyy"), kept.repo);
            JsonObject issue = kept.issue;
            assertTrue(issue.get("title").getAsString(), issue.get("title").getAsString()
                    .matches("dulelenews_v" + DateUtils.getCurrentDate("yyyyMMdd") + "\\d{6}\\[" + MyReaderHelper.getBuildInfo().replace(".", "\\.") + "]"));
            assertEquals(MyReaderHelper.getGithubLabel(0).getName(),
                    issue.getAsJsonArray("labels").get(0).getAsJsonObject().get("name").getAsString());
            String[] lines = issue.get("body").getAsString().trim().split("[\\r\\n]+");
            assertEquals(4, lines.length);
            assertTrue(lines[0].startsWith("#via "));
            assertEquals("#@读乐乐App", lines[3]);
            Map<String, String> row = CsvUtil.csvToMap(new String(Base64.decode(
                    DesUtils.getInstance(MyReaderHelper.DES_SECRETKEY).decrypt(lines[1]), Base64.NO_WRAP), "UTF-8"));
            assertTrue(row.get("url").startsWith("https://mp.weixin.qq.com/s/share"));
            assertFalse(row.containsKey("_id"));

            // 随便看看: ShareActivity as its menu entry opens it, with the GithubFeedService bound
            GithubFeedService service = bindService(GithubFeedService.class);
            Intent open = new Intent(app(), ShareActivity.class)
                    .putExtra("function_name", "随便看看")
                    .putExtra("function_filter", ShareUsersFragment.class.getName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shadowOf(app()).clearStartedServices();
            org.robolectric.android.controller.ActivityController<ShareActivity> shareRun =
                    org.robolectric.Robolectric.buildActivity(ShareActivity.class, open).setup();
            idle();
            ShareActivity share = shareRun.get();
            ShareUsersFragment users = page(share, 0);
            Intent fetch = null;
            while ((fetch = shadowOf(app()).getNextStartedService()) != null
                    && !(GithubFeedService.class.getName().equals(fetch.getComponent().getClassName()) && fetch.getAction() != null)) { }
            assertNotNull("the empty list starts the fetch", fetch);
            service.onStartCommand(fetch, 0, 1);
            RecyclerView list = findRecycler(users.getView());
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 20000);
            List<Map<String, String>> news = query(Mr_FeedNews.TABLE_NAME, "author_url = ?", "github.com/myreader/");
            assertEquals(2, news.size());
            assertTrue(titles(list).containsAll(List.of("分享一", "分享二")));
            // the fetch task remembers the issue when it finishes
            waitFor(() -> com.dalteria.myreader.utils.PreferencesUtils.getStringSet(app(), "FetchedIssuesList")
                    .contains(issue.get("title").getAsString()), 20000);

            // the user leaves within 2.5 s of the end toast: the delayed app-bar collapse finds no activity
            waitFor(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("获取完成"), 20000);
            shareRun.pause().stop().destroy();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2600));
        }
    }

    /** 系统公告: the announcements file of the release downloads (DES over Base64 GBK CSV lines) fills the tab. */
    @Test
    public void announcementsFromTheReleaseFile() throws Exception {
        java.io.File release = new java.io.File(app().getCacheDir(), "release");
        release.mkdirs();
        StringBuilder lines = new StringBuilder();
        for (String t : new String[]{"公告一", "公告二"}) {
            String csv = CsvUtil.mapToCsv(Map.of("title", t, "url", "https://example.com/" + t.hashCode(), "author", "读乐乐"));
            lines.append(new DesUtils().encrypt(Base64.encodeToString(csv.getBytes("gbk"), Base64.NO_WRAP))).append('\n');
        }
        java.nio.file.Files.write(new java.io.File(release, "FeedNews.Top.json").toPath(), lines.toString().getBytes("utf-8"));
        try (com.dalteria.stubs.StandInServer github = new com.dalteria.stubs.StandInServer("127.0.0.4", 443, true)
                .serveDir("/example-user/repository/releases/download/MyReader/", release)) {
            bindService(GithubFeedService.class);
            ShareActivity share = start(ShareActivity.class, new Intent(app(), ShareActivity.class)
                    .putExtra("function_filter", ShareTopFragment.class.getName()));
            ShareTopFragment top = page(share, 1);
            RecyclerView list = findRecycler(top.getView());
            waitFor(() -> list.getAdapter() != null && titles(list).containsAll(List.of("公告一", "公告二")), 20000);
            assertEquals(2, query(Mr_FeedNews.TABLE_NAME, "author_url = ?", ShareTopFragment.AUTHOR_URL).size());
        }
    }
}
