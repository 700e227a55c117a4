/*
 * Lists saved favorites and, for each one, shows the links found on its web page as rows of a
 * recycler list. refreshAdapter first reads every properties file in the favorite folder into a
 * map on the calling thread. It then installs an adapter over a list that starts empty. A
 * background thread fetches each favorite's page with OkHttp, parses it with Jsoup and collects
 * qualifying links, then adds them to the adapter on the UI thread. Every row carries url, title
 * and favfile, and clicks and long-press actions work from those keys.
 */
package com.dalteria.myreader.func.favorite;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.dalteria.myreader.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.DirectoryHelper;
import com.dalteria.myreader.IViewAdapter;
import com.dalteria.myreader.MrRecyclerFragment;
import com.dalteria.myreader.MyReaderHelper;
import com.dalteria.myreader.R;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.IOUtils;
import com.dalteria.myreader.widgets.dialog.ActionSheetDialog;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 收藏模块
 */
public class FavoriteNodeFragment extends MrRecyclerFragment {
    /**
     * One client is shared by every getStringFromUrl call made from the background thread.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * Does nothing when recyclerView is null; currentTypeTitle is not read here.
     */
    @Override
    protected void refreshAdapter(String currentTypeTitle) {
        if (recyclerView != null) {
            final List<Map<String, String>> favoriteMapList = new ArrayList<>();
            // listFiles gives null when the folder is missing or is not a directory, which is why
            // the null check follows.
            File[] favoriteFiles = new File(DirectoryHelper.getFavoriteFolder()).listFiles();
            if (favoriteFiles != null) {
                for (final File f : favoriteFiles) {
                    InputStream in = null;
                    try {
                        // Directories and unreadable entries are skipped. An exception while
                        // loading one file is logged and the loop goes on, so a bad file drops
                        // only its own entry.
                        if (f.exists() && f.canRead() && f.isFile()) {
                            in = new FileInputStream(f);
                            Properties prop = new Properties();
                            prop.load(in);

                            Map<String, String> map = new HashMap<>();
                            // The file name becomes the favorite's title, later used both as the
                            // row title prefix and as favfile.
                            map.put("title", f.getName());
                            map.put("url", prop.getProperty("url"));
                            map.put("favicon", prop.getProperty("favicon"));
                            map.put("favindex", prop.getProperty("favindex"));
                            map.put("timestamp", DateUtils.toDateStr(f.lastModified()));

                            favoriteMapList.add(map);
                        }
                    } catch (Exception e) {
                        Log.e(TAG(), "读取收藏夹文件失败", e);
                    } finally {
                        // Runs even when load throws; in stays null for skipped entries.
                        IOUtils.closeQuietly(in);
                    }
                }
            }

            // Backing list of the adapter; it is filled only by the background thread, and the
            // remove action looks rows up in this same list.
            final List<Map<String, String>> favoItemMapList = new ArrayList<>();

            recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), favoItemMapList, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
                @Override
                public void update(Map<String, String> item, int position) {

                }

                @Override
                public void onClick(View view, final Map<String, String> itemValueMap, final DefaultRecyclerViewAdapter.ViewHolder holder, final int position) {
                    Context context = view.getContext();
                    Intent intent = new Intent(context, BrowserActivity.class);
                    MyReaderHelper.putExtra(intent, itemValueMap);

                    context.startActivity(intent);
                }

                @Override
                public boolean onLongClick(final View rootView, final Map<String, String> itemValueMap, final DefaultRecyclerViewAdapter.ViewHolder holder, final int position) {

                    // Long press shows four actions: save page offline, copy link, remove favorite
                    // and rename.
                    new ActionSheetDialog(getActivity()).builder()
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(true)
                            .addSheetItem("离线网页", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    String url = itemValueMap.get("url");
                                    // Offline saving is asked to start its service and keep images
                                    // but not videos.
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("EXTRA_START_SERVICE", true);
                                    params.put("EXTRA_SAVE_IMAGES", true);
                                    params.put("EXTRA_SAVE_VIDEOS", false);

                                    MyReaderHelper.startOfflineService(getActivity(), url, params);
                                }
                            }).addSheetItem("复制链接", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            String text = itemValueMap.get("url");
                            // The snackbar appears only when the copy reports success.
                            if (MyReaderHelper.copyToClipboard(getContext(), text)) {
                                Snackbar.make(rootView, "复制到剪贴板中", Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }).addSheetItem("取消收藏", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            // favfile is the favorite's file name set at row creation, so this
                            // deletes the whole favorite file, not just this one link.
                            String fileName = itemValueMap.get("favfile");
                            File f = new File(DirectoryHelper.getFavoriteFolder(), fileName);
                            f.delete();

                            // indexOf matches by map equality and finds the first equal row. Only
                            // that row leaves the view; other rows taken from the same file stay
                            // until the next refresh.
                            int index = favoItemMapList.indexOf(itemValueMap);
                            if (index >= 0) {
                                favoItemMapList.remove(index);
                                recyclerView.getAdapter().notifyItemRemoved(index);
                            }
                        }
                    }).addSheetItem("重命名", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {

                        }
                    }).show();
                    return false;
                }
            }) {
                @Override
                public int getResourceId() {
                    return R.layout.recycler_list_favorite;
                }

                @Override
                public void onBindViewHolder(ViewHolder holder, int position) {
                    super.onBindViewHolder(holder, position);

                    // mValues is read at the bound position to build the status line under the
                    // title.
                    Map<String, String> itemValueMap = mValues.get(position);
                    StringBuffer status = new StringBuffer();
                    String timeStamp = itemValueMap.get("timestamp");
                    // Only values longer than 10 characters are cut. For example, a 19-character
                    // timestamp keeps its first 10 characters followed by ", ", then the url is
                    // appended.
                    if (timeStamp != null && timeStamp.length() > 10) { // 日期字符串
                        status.append(timeStamp.substring(0, 10)).append(", ");
                    }
                    status.append(itemValueMap.get("url"));

                    holder.mStatusBarView.setText(status.toString());
                }
            });

            // Network calls block, so pages are fetched here one favorite after another. A failure
            // on one favorite is printed and the loop moves to the next.
            new Thread() {
                @Override
                public void run() {
                    // Read once: this is the adapter installed just above.
                    final IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
                    for (final Map<String, String> favMap : favoriteMapList) {
                        String favUrl = favMap.get("url");
                        final String favTitle = favMap.get("title");
                        String html;
                        // LinkedHashMap keyed by url keeps links in first-seen order. A repeated
                        // url keeps its first position but takes the last title seen.
                        final Map<String, String> favItemMap = new LinkedHashMap<>();
                        try {
                            html = getStringFromUrl(favUrl);
                            Document doc = Jsoup.parse(html);
                            Elements aEles = doc.select("a");
                            // For this one host, a link's title comes from the first
                            // div.item-title inside the anchor when present, otherwise from the
                            // anchor's own text.
                            if ("aiweibang.com".equals(MyReaderHelper.getHostDomain(favUrl))) {
                                for (int i = 0; i < aEles.size(); i++) {
                                    Element aEle = aEles.get(i);
                                    String title;
                                    Elements titleEle = aEle.select("div.item-title");
                                    String url = aEle.attr("href");
                                    if (titleEle != null && titleEle.size() > 0) {
                                        title = titleEle.first().text();
                                    } else {
                                        title = aEle.text();
                                    }

                                    // Keeps only links passing checkUrl whose title is not blank.
                                    if (checkUrl(url) && !StringUtils.isBlank(title)) {
                                        favItemMap.put(url, title);
                                    }

                                }
                            } else {
                                for (int i = 0; i < aEles.size(); i++) {
                                    Element aEle = aEles.get(i);
                                    String title = aEle.text();
                                    String url = aEle.attr("href");

                                    if (checkUrl(url) && !StringUtils.isBlank(title)) {
                                        favItemMap.put(url, title);
                                    }
                                }
                            }

                            // Adapter changes must happen on the UI thread. Each favorite's links
                            // are posted as a separate batch after its map is complete.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (Iterator<Map.Entry<String, String>> iter = favItemMap.entrySet().iterator(); iter.hasNext(); )
                                    {
                                        Map.Entry<String, String> entry = iter.next();
                                        Map<String, String> itemMap = new HashMap<String, String>();

                                        itemMap.put("url", entry.getKey());
                                        // The row title joins the favorite name prefix with the
                                        // link text, e.g. "Readi - " plus the anchor text.
                                        itemMap.put("title", getTitlePrefix(favTitle) + entry.getValue());
                                        itemMap.put("favfile", favTitle);

                                        viewAdapter.addItem(-1, itemMap);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }.start();

            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                }
            });

        }

    }


    private boolean checkUrl(String url) {
        return !(url == null || url.length() == 0 || !url.startsWith("http")
                || url.contains("/about/")
                || url.contains("/contact/")
                || url.contains("/tag/"));
    }

    /**
     * Titles longer than five characters are cut to five. For example, "Reading list" gives "Readi
     * - " and "abc" gives "abc - ".
     */
    private String getTitlePrefix(String title) {
        return (title.length() > 5 ? title.substring(0, 5) : title) + " - ";
    }

    /**
     * Synchronous call, so it must not run on the main thread. The url is passed through formatUrl
     * and a "mobile" User-Agent is sent. IO errors propagate to the fetching loop, which skips
     * that favorite.
     */
    private String getStringFromUrl(String htmlUrl) throws IOException, IllegalStateException {
        Request request = new Request.Builder()
                .url(MyReaderHelper.formatUrl(htmlUrl))
                .addHeader("User-Agent", "mobile")
                .tag("TAG")
                .build();

        Response response = client.newCall(request).execute();
        // string() reads the whole body into memory whatever the status code; the body is closed
        // afterwards.
        String out = response.body().string();
        response.body().close();

        return out;
    }
}
