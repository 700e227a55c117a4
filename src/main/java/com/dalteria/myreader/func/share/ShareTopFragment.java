/*
 * Shows shared news entries kept in the local Mr_FeedNews table, limited to rows whose author_url
 * equals AUTHOR_URL, and refills them from a remote file with one encoded entry per line.
 * refreshAdapter queries the table and binds a timeline adapter. When the unfiltered list is
 * empty, it calls okPressed, which checks connectivity and then calls fetchNews. fetchNews deletes
 * the cached rows, downloads and decodes the file in a background task, and upserts each entry. It
 * then re-runs refreshAdapter on the UI thread. The snackbar field also serves as a
 * fetch-in-progress marker that stops these calls from re-triggering each other, and item and menu
 * actions pass rows to startOfflineTask to save pages offline.
 */
package com.dalteria.myreader.func.share;

import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.ITimelineProvider;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.TimelineRecyclerViewAdapter;
import com.dalteria.myreader.db.dao.Mr_FeedNews;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.DesUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.NetUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ShareTopFragment extends MrRecyclerFragment implements ITimelineProvider {
    /**
     * Remote source of the encoded entries; fetchNews passes it to the background task as its only
     * parameter.
     */
    public static String FEEDNEWS_URL = "https://github.com/example-user/repository/releases/download/MyReader/FeedNews.Top.json";

    /**
     * Written into the author_url column of every row this screen creates, and the first condition
     * of each query, delete and upsert here, so only these rows are shown or cleared.
     */
    public static final String AUTHOR_URL = "github.com/example-user/";

    /**
     * Last search passed to refreshAdapter; okPressed reuses it when it starts a fetch.
     */
    private String query;
    /**
     * Set once a fetch or clear begins and left set afterwards; refreshAdapter only auto-fetches
     * while it is null, and only the clear action or a second fetch press while it is shown resets
     * it to null.
     */
    private Snackbar snackbar;

    /**
     * Builds a parameterised WHERE clause: the author_url match, then one AND group per CSV search
     * field, matching that field anywhere in title or url. For a query split into a and b,
     * whereArgs becomes AUTHOR_URL, %a%, %a%, %b%, %b%, one argument per placeholder in order.
     */
    @Override
    public void refreshAdapter(String query) {
        StringBuffer sb = new StringBuffer();
        sb.append(mFormat("({0} = ?)", "author_url"));
        String[] whereArgs = new String[]{AUTHOR_URL};

        if (query != null && query.trim().length() > 0) {
            String[] fields = CsvUtil.csvToStringArray(query);
            for (String field : fields) {
                sb.append(mFormat(" and ({0} like ? or {1} like ?)", "title", "url"));
                whereArgs = JavaUtils.append(whereArgs, mFormat("%{0}%", field));
                whereArgs = JavaUtils.append(whereArgs, mFormat("%{0}%", field));

            }
        }
        // Groups rows by host and lists the newest update first within each host.
        String orderBy = mFormat("{0}, {1} {2}", "hosturl", "updatetime", "DESC");

        List<Map<String, String>> list = getDatabase().dbQuery(Mr_FeedNews.TABLE_NAME, sb, whereArgs, orderBy);
        setupTimelineRecyclerViewAdapter(list, query);

        this.query = query;

        // Nothing cached yet and no search: fetch the news list automatically
        boolean empty = list == null || list.size() == 0;
        // The snackbar check prevents a loop: fetchNews sets snackbar before calling
        // refreshAdapter("") on the emptied table, so that inner call does not fetch again.
        // Exceptions from okPressed are only printed, and the empty list stays shown.
        if (empty && snackbar == null && (query == null || query.trim().length() == 0)) {
            try {
                okPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The white background is applied only when there are rows; selection state is read from the
     * shared positionSet used by the action mode.
     */
    protected void setupTimelineRecyclerViewAdapter(List<Map<String, String>> list, String query) {
        if (list != null && list.size() > 0) {
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        recyclerView.setAdapter(new TimelineRecyclerViewAdapter(getActivity(), this, list) {
            @Override
            public boolean isSelected(int pos) {
                return ShareTopFragment.this.positionSet.contains(pos);
            }
        });
    }

    /**
     * Alternative binding with the default row layout. A tap opens a sheet to save the page
     * offline or open it in the in-app browser, and a long press saves it directly.
     */
    protected void setupRecyclerViewAdapter(List<Map<String, String>> list, String query) {
        recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), list, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
            @Override
            public void onClick(View view,final Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder vh, final int position) {
                new ActionSheetDialog(getActivity())
                        .builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("离线保存", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        startOfflineTask(itemValueMap, position);
                                    }
                                })
                        .addSheetItem("打开网页", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        String url = itemValueMap.get("url");
                                        String title = itemValueMap.get("title");
                                        Map<String, String> bundle = new HashMap<String, String>();
                                        // Marks the browser launch as coming from this news list.
                                        bundle.put("FeedNews", "true");
                                        MyReaderHelper.openBrowserActivity(getActivity(), url, title, bundle);
                                    }
                                }).show();
            }

            @Override
            public boolean onLongClick(View view, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder vh, int position) {
                // The toast appears only when a task actually started, which startOfflineTask
                // refuses for rows with an empty url, such as the placeholder rows written by
                // fetchNews.
                if (startOfflineTask(itemValueMap, position)) {
                    ToastUtils.show(view.getContext(), "开始保存网页:"+itemValueMap.get("title"));
                }
                return true;
            }

            @Override
            public void update(Map<String, String> map, int position) {

            }


        }) {
            @Override
            public void onBindViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                // super fills the title first; the text read back here is extended to title_author
                // [fuzzy age].
                super.onBindViewHolder(holder, position);
                Map<String, String> value = mValues.get(position);
                holder.mTitleView.setTextColor(holder.color.getDefaultColor());
                if (holder.mTitleView != null) {
                    String time = value.get("updatetime");
                    String timeSpan = DateUtils.getFuzzy2(time);
                    String host = value.get("author");
                    String text = ShareTopFragment.this.mFormat("{0}_{1} [{2}]", holder.mTitleView.getText(), host, timeSpan);
                    holder.mTitleView.setText(text);
                }

                if (holder.mStatusBarView != null) {
                    String time = value.get("updatetime");
                    String url = value.get("url");
                    StringBuffer sb = new StringBuffer();
                    // For the third row the status line reads [3]  time, url, because position is
                    // zero-based.
                    sb.append("[").append(position+1).append("] ").append(" ").append(time).append(", ").append(url);
                    holder.mStatusBarView.setText(sb.toString());
                }
            }

            @Override
            public boolean isSelected(int pos) {
                return ShareTopFragment.this.isItemSelected(pos);
            }

            @Override
            public int getResourceId() {
                return R.layout.recycler_list_default;
            }
        }
        );
    }

    /**
     * Without a connection it only offers to close the activity; otherwise it starts a fetch with
     * the stored query, which the download itself does not use. Returns true on both paths.
     */
    @Override
    public boolean okPressed() throws Exception {
        if (!NetUtils.isConnected(getContext())) {
            new AlertSheetDialog(getContext())
                    .builder()
                    .setTitle("网络无法连接！")
                    .setMsg("网络无法连接！是否关闭当前页面？")
                    .setPositiveButton("确认关闭", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ;
                        }
                    })
                    .show();
        } else {
            this.fetchNews(query, "");
        }
        return true;
    }

    /**
     * Works as a toggle. If the progress snackbar is showing, the call dismisses it, clears the
     * field and returns false without starting a download; otherwise it returns true after
     * launching one.
     */
    public boolean fetchNews(String query, String args) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
            return false;
        }
        this.snackbar = Snackbar.make(recyclerView, "开始获取新鲜事...", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();

        // 删除当前所有
        StringBuffer sb = new StringBuffer(mFormat("{0} = ?", "author_url"));
        String[] whereArgs = new String[]{AUTHOR_URL};
        // Cached rows are wiped before the download so the list first refreshes empty; after a
        // failed fetch only a placeholder row is added.
        getDatabase().dbDelete(Mr_FeedNews.TABLE_NAME, sb.toString(), whereArgs);
        // 通知界面
        refreshAdapter("");
        refreshActionBarTitle();

        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... strings) {
                try {
                    // Connectivity is checked again inside the worker; if it is missing, a
                    // placeholder row carries the message.
                    if (!NetUtils.isConnected(getContext())) {
                        createEmptyFeedNews("网络错误获取失败");
                        return "网络未连接";
                    }

                    String content = MyReaderHelper.getHtml(strings[0]);
                    // Lines are split on any run of CR or LF characters, so empty lines between
                    // entries yield no record; the 404 and empty-content check runs before any
                    // line is decoded.
                    String[] lines = content.trim().split("[\\r\\n]+");
                    if (content.contains("404: Not Found") || StringUtils.isEmpty(content.trim())) {
                        createEmptyFeedNews("没有新鲜事");
                        return "没有新鲜事";
                    }

                    DesUtils des = new DesUtils();
                    for (String line: lines) {
                        // 解码
                        String textDecode = des.decrypt(line);
                        // Each line is decrypted with DesUtils, the result is Base64-decoded, and
                        // the bytes are read as GBK text before being parsed as a CSV record into
                        // column values.
                        textDecode = new String(Base64.decode(textDecode, Base64.NO_WRAP), "gbk");
                        Map<String, String> map = CsvUtil.csvToMap(textDecode);
                        Mr_FeedNews entry = new Mr_FeedNews(map);
                        entry.setAuthorUrl(AUTHOR_URL);

                        // 重复的时候根据唯一索引更新
                        Map<String, String> uniqueWhere = new HashMap<String, String>();
                        // Rows are keyed by author_url plus url, so an entry repeated in the file
                        // replaces the earlier row instead of adding a second one.
                        uniqueWhere.put("author_url", AUTHOR_URL);
                        uniqueWhere.put("url", entry.getUrl());
                        // 更新
                        getDatabase().dbReplace(entry, uniqueWhere);
                    }
                    // The count is the number of lines, not the number of rows stored. If an
                    // exception occurs, rows written before it stay in the table and the failure
                    // placeholder is added beside them.
                    return String.format("获取到%s条新鲜事", lines.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    createEmptyFeedNews("获取新鲜事失败");
                }
                return "获取新鲜事失败";
            }

            // Writes one status row with an empty url, whose title carries the message. Because
            // its key is author_url plus that empty url, repeated failures overwrite the same row.
            private void createEmptyFeedNews(String body) {
                Mr_FeedNews entry = new Mr_FeedNews();
                entry.setAuthorUrl(AUTHOR_URL);
                entry.setTitle(body);
                entry.setAuthor("读乐乐");
                entry.setUrl("");
                entry.setUpdateTime(DateUtils.getCurrentTime());

                // 重复的时候根据唯一索引更新
                Map<String, String> uniqueWhere = new HashMap<String, String>();
                uniqueWhere.put("author_url", AUTHOR_URL);
                uniqueWhere.put("url", entry.getUrl());
                // 更新
                getDatabase().dbReplace(entry, uniqueWhere);
            }

            // Runs on the UI thread: shows the result text, reloads the list and hides the
            // progress snackbar. The field stays set, so this refresh cannot auto-fetch again.
            @Override
            protected void onPostExecute(String s) {
                if (StringUtils.isNoneBlank(s)) {
                    ToastUtils.show(getContext(), s);
                }
                // 通知界面
                refreshAdapter("");
                refreshActionBarTitle();
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }
        }.execute(FEEDNEWS_URL);
        return true;
    }

    @Override
    public boolean onOptionsItemClick(int id) {
        // Deletes every row tagged with AUTHOR_URL. The snackbar is set for the duration so the
        // inner refreshAdapter("") does not auto-fetch, then nulled so a later empty refresh can.
        if (id == R.id.action_clear) {
            new AlertSheetDialog(getContext())
                    .builder()
                    .setTitle("是否清空所有任务?")
                    .setMsg("是否清空所有任务?")
                    .setPositiveButton("清空", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar = Snackbar.make(recyclerView, "正在删除推荐任务...", Snackbar.LENGTH_INDEFINITE);
                            snackbar.show();

                            Map<String, String> wher = new HashMap<String, String>();
                            wher.put("author_url", AUTHOR_URL);
                            getDatabase().dbDelete(Mr_FeedNews.TABLE_NAME, wher);

                            // 通知界面
                            refreshAdapter("");
                            refreshActionBarTitle();

                            snackbar.dismiss();
                            snackbar = null;
                        }
                    })
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ;
                        }
                    })
                    .show();
        }
        if (id == R.id.action_fetchall) {
            IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
            // Queues an offline save for every row currently in the adapter; startOfflineTask
            // skips rows with an empty url.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                Map<String, String> m = adapter.getData(i);
                startOfflineTask(m, i);
            }
        }
        // Both actions still fall through to the superclass handler.
        return super.onOptionsItemClick(id);
    }

    @Override
    public boolean startOfflineTask(Map<String, String> m, int position) {
        String url = m.get("url");
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        String title = m.get("title");
        Map opts = new HashMap();
        opts.put("EXTRA_START_SERVICE", true);
        opts.put("EXTRA_FORCE_START_SERVICE", true);
        opts.put("EXTRA_SAVE_IMAGES", true);
        opts.put("EXTRA_SAVE_VIDEOS", false);
        opts.put("EXTRA_OVER_RIDE", true);
        // A title that begins with http is treated as a bare link and not sent as the task title;
        // a null title is also left out.
        if (title != null && !title.startsWith("http")) {
            opts.put("EXTRA_TASK_TITLE", title);
        }
        // html_src and websrc are passed even when the row lacks them.
        opts.put("EXTRA_HTML_SOURCE", m.get("html_src"));
        opts.put("EXTRA_TASK_AUTHOR", m.get("websrc"));
        MyReaderHelper.startOfflineService(getActivity(), url, opts);
        return true;
    }

    /**
     * Exposes the base class's action mode and selection set to the timeline adapter through
     * ITimelineProvider.
     */
    @Override
    public ActionMode getActionMode() {
        return actionMode;
    }

    @Override
    public void addOrRemove(View view, int position) {
        super.addOrRemove(view, position);
    }

    @Override
    public Set<Integer> getPositionSet() {
        return positionSet;
    }

    /**
     * Returns false for every click and does nothing else.
     */
    @Override
    public boolean onClick(View v, Map<String, String> map, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
        return false;
    }
}
