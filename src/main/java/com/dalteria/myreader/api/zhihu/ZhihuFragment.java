/*
 * Shows Zhihu Daily stories in a RecyclerView and records each story as a feed in the local
 * database. When Wi-Fi is up, onInit starts fetchNews, which requests the latest list and the
 * lists for today and the two days before. It parses each response into a ZhihuNewsList on a
 * background thread. Back on the main thread it adds each story to the database, with paths in a
 * folder named after its title, and shows every story's title and share url. isInsideFolder guards
 * those paths, and okPressed opens AddFavoriteActivity.
 */
package com.dalteria.myreader.api.zhihu;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.dalteria.myreader.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.DirectoryHelper;
import com.dalteria.myreader.MyReaderFragment;
import com.dalteria.myreader.OperationResult;
import com.dalteria.myreader.R;
import com.dalteria.myreader.db.Database;
import com.dalteria.myreader.db.dao.Mr_Feed;
import com.dalteria.myreader.func.favorite.AddFavoriteActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.GsonUtils;
import com.dalteria.myreader.utils.NetUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZhihuFragment extends MyReaderFragment {
    public static final String TAG = ZhihuFragment.class.getSimpleName();
    @Override
    protected void refreshAdapter(String where) {

    }

    @Override
    public int getMainResourceId() {
        return R.layout.func_feed_list;
    }

    @Override
    public void onInit() {

        // The inherited host view must be a RecyclerView, or this cast throws ClassCastException.
        RecyclerView rv = (RecyclerView)host;
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));

        // On other networks nothing is fetched, so the list gets no adapter and stays empty.
        if(NetUtils.isWifi(getContext())) {
            fetchNews(rv);
        }
    }

    private void fetchNews(final RecyclerView recyclerView) {
        // doInBackground runs the network requests off the main thread. onPostExecute runs on the
        // main thread, where the database writes and the adapter change happen.
        new AsyncTask<String, Integer, List<ZhihuNewsList>>() {
            @Override
            protected List<ZhihuNewsList> doInBackground(String... params) {
                /* 最新的网址 */
                String getLatestUrl = "http://news-at.zhihu.com/api/4/news/latest";
                // The three "before" requests use dates in yyyyMMdd form: today, then offsets of
                // -1 and -2 days.
                String todayUrl = "http://news.at.zhihu.com/api/4/news/before/" + DateUtils.getCurrentDate("yyyyMMdd");
                String yesterdayUrl = "http://news.at.zhihu.com/api/4/news/before/" + DateUtils.getDate("yyyyMMdd", -1);
                String beforeYesterdayUrl = "http://news.at.zhihu.com/api/4/news/before/" + DateUtils.getDate("yyyyMMdd", -2);
                String[] urls = new String[]{getLatestUrl, todayUrl, yesterdayUrl, beforeYesterdayUrl};
                List<ZhihuNewsList> newsList = new ArrayList<>();
                for(String url : urls) {
                    // Each URL has its own try block, so a failed fetch or parse is logged and
                    // skipped. The result can hold anywhere from zero to four lists.
                    try {
                        String content = ZhihuHelper.getUrl(getContext(), url);
                        ZhihuNewsList newsListEntity = (ZhihuNewsList) GsonUtils.getEntity(content, ZhihuNewsList.class);
                        newsList.add(newsListEntity);
                    } catch (Exception e) {
                        Log.e(TAG, "抓取知乎日报错误");
                    }
                }
                return newsList;
            }

            @Override
            protected void onPostExecute(List<ZhihuNewsList> result) {
                List<ZhihuNewsList.ZhihuNews> newsList = new ArrayList<>();
                String feedsFolder = DirectoryHelper.getFeedFolder();
                Database database = new Database(getActivity());
                for(ZhihuNewsList zhList : result) {
                    // Every story goes into the displayed list, including stories whose titles are
                    // rejected below and never saved.
                    newsList.addAll(zhList.stories);
                    for(ZhihuNewsList.ZhihuNews news : zhList.stories) {
                        // The raw title becomes a directory name, so separators or ".." in it can
                        // move the path out of the feeds folder.
                        String feedFolder = feedsFolder +  news.title + File.separator;
                        // If the feeds folder is /feeds, the title "abc" resolves to /feeds/abc
                        // and is kept. The title "../x" resolves to /x and is skipped.
                        if(!isInsideFolder(feedsFolder, feedFolder)) {
                            Log.w(TAG, "知乎日报标题不能作为目录名: " + news.title);
                            continue;
                        }
                        // The page, base dir and thumbnail paths all sit inside the story's
                        // folder.
                        Mr_Feed feed = new Mr_Feed();
                        feed.setTitle(news.title);
                        feed.setLocation(feedFolder + "index.html");
                        feed.setBaseDir(feedFolder);
                        feed.setThumbnail(feedFolder + "MyReaderOffline_thumbnail.png");
                        feed.setUrl(news.share_url);
                        feed.setFolderSize(FileUtils.getFileSize(new File(feedFolder)));
                        database.addFeed(feed);
                    }
                }
                // The collected stories are listed by title, each row keeping its share url.
                List<Map<String, String>> rows = new ArrayList<>();
                for(ZhihuNewsList.ZhihuNews news : newsList) {
                    Map<String, String> row = new HashMap<>();
                    row.put("title", news.title);
                    row.put("url", news.share_url);
                    rows.add(row);
                }
                recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), rows, null));
            }
        }.execute("");
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. If resolving fails,
     * the result is false and the caller skips the story.
     */
    private static boolean isInsideFolder(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator keeps a sibling such as /feeds2 from passing as inside
            // /feeds.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean okPressed() throws Exception {
        Intent i = new Intent(getContext(), AddFavoriteActivity.class);
        startActivity(i);

        return true;
    }

    @Override
    public OperationResult beforeSubmit() throws Exception {
        return null;
    }

    @Override
    public OperationResult onSubmit(OperationResult prevResult) throws Exception {
        return null;
    }
}
