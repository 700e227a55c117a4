/*
 * Shows Zhihu Daily stories that are stored in the local database as a timeline list, and fills
 * that store by downloading story lists over HTTP. refreshAdapter queries rows of type 0 and
 * rebuilds the adapter. When the list is empty and no sync is running, it calls okPressed.
 * okPressed runs an AsyncTask that saves each fetched story and appends it to the current adapter
 * on the UI thread. The snackbar field doubles as the "sync in progress" flag: the day loop stops
 * once it becomes null. The list's scroll position is kept in preferences, saved on item click and
 * reset to 0 after a sync.
 */
package com.dalteria.myreader.func.zhihu;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.api.zhihu.ZhihuDetailEntity;
import com.dalteria.myreader.api.zhihu.ZhihuNewsList;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.ITimelineProvider;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.TimelineRecyclerViewAdapter;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_ZhihuNews;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.GsonUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.NetUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ZhihuDailyFragment extends MrRecyclerFragment implements ITimelineProvider {
    public static final String URL_LATEST = "http://news-at.zhihu.com/api/4/news/latest";
    public static final String URL_DETAIL = "http://news-at.zhihu.com/api/4/news/";
    /**
     * A yyyyMMdd date string is appended to this in the day loop of okPressed.
     */
    public static final String URLDEFORE = "http://news.at.zhihu.com/api/4/news/before/";
    public static final String ZHIHUDAILYLIST_VSCROLLPOS = "ZhihuDailyList_vScrollPos";

    /**
     * Non-null while a sync or a clear is in progress. It is read from the background thread to
     * stop the day loop, and checked by refreshAdapter so that an empty list does not start a
     * second sync.
     */
    private Snackbar snackbar;

    /**
     * 按查询条件重新查询数据库，并为列表设置新的adapter。
     *
     * @param s 查询条件
     */
    @Override
    public void refreshAdapter(String s) {
        // Only rows whose type is "0" are listed. Each search value adds an AND clause, so if the
        // CSV text parses into a and b, the condition is "(type = ?) and title like ? and title
        // like ?" with args {"0", "%a%", "%b%"}.
        StringBuffer condition = new StringBuffer(mFormat("({0} = ?)", "type"));  // 类型
        String[] args = {"0"};
        // 构造查询条件
        if (s != null && s.trim().length() > 0) {
            String[] array = CsvUtil.csvToStringArray(s);
            for (String valueOrArray : array) {
                condition.append(mFormat(" and {0} like ?", "title"));
                args = JavaUtils.append(args, mFormat("%{0}%", valueOrArray));
            }
        }
        String order = mFormat("{0} {1}", "updatetime", "DESC");
        List<Map<String, String>> data = getDatabase().dbQuery(Mr_ZhihuNews.TABLE_NAME, condition, args, order);
        // Every row gets a fixed author, and its url is copied from share_url before it is handed
        // to the adapter.
        for (Map<String, String> map : data) {
            map.put("author", "知乎日报");
            map.put("url", map.get("share_url"));
        }

        setupTimelineRecyclerViewAdapter(data, s);

        // 滚动
        if (StringUtils.isEmpty(s)) {
            // Posted, so the scroll runs after the new adapter is set and after any code still
            // running in the current UI message. Unfiltered lists only.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(getVertScrollPosition());
                }
            });

        }
        // An empty result triggers an automatic sync, but only when no snackbar exists. This stops
        // the refreshes made during or at the end of a sync from starting another one.
        if (data == null || data.size() == 0) {
            if (snackbar == null) {
                try {
                    okPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    protected void setupTimelineRecyclerViewAdapter(List<Map<String, String>> data, String s) {
        // 设置列表展示
        if (data != null && data.size() > 0) {
            // The white background is applied only when there are rows.
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        recyclerView.setAdapter(new TimelineRecyclerViewAdapter(getActivity(), this, data) {
            @Override
            public boolean isSelected(int position) {
                // Selection state comes from the fragment's positionSet, which is the same set
                // returned by getPositionSet.
                return positionSet.contains(position);
            }

            @Override
            public void onBindViewHolder(TimelineViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Map<String, String> map = mValues.get(position);
                if (holder.mContentView != null) {
                    // 显示文件标题和更新日期
                    StringBuffer text = new StringBuffer().append(map.get("title")).append(" [")
                            .append(DateUtils.getFuzzy2(map.get("timestamp"))).append("]");
                    holder.mContentView.setText(text.toString());
                    // 如果已经离线，文字显示为灰色
                    if (String.valueOf(EnumState.DONE.state).equals(map.get("state"))) {
                        holder.mContentView.setTextColor(ContextCompat.getColor(context, R.color.gray_50));
                    } else {
                        holder.mContentView.setTextColor(holder.color.getDefaultColor());
                    }
                }
            }
        });
    }

    /**
     * Returns defaultValue for any parse failure, for example "abc" or null.
     */
    protected long parseLong(String time, long defaultValue) {
        try {
            return Long.parseLong(time);
        } catch (Exception e) {
            return defaultValue;
        }
    }


    /**
     * 同步知乎日报最新的文章。
     *
     * @return 是否开始同步
     */
    @Override
    public boolean okPressed() throws Exception {
        // 如果当前网络不可访问
        if (!NetUtils.isConnected(getContext())) {
            // With no network, a close-page dialog is shown and no sync starts.
            new AlertSheetDialog(getContext())
                    .builder()
                    .setTitle("网络无法连接！")
                    .setMsg("网络无法连接！是否关闭当前页面？")
                    .setPositiveButton("确认关闭", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().finish();
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();
            return false;
        }

        // 如果当前已经在获取知乎日报则关闭提示框，停止获取，并拦截Ok确认动作。
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
            return false;
        }

        // 显示进度条
        snackbar = Snackbar.make(recyclerView, "正在获取知乎日报内容...", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();

        // 获取数据库中最晚的已更新数据的日期
        StringBuffer condition = new StringBuffer(mFormat("({0} = ?)", "type"));  // 类型

        // "Limit 1" is appended to the order clause, so the query returns at most the single
        // newest row. The last element read below is therefore that row.
        String order = mFormat("{0} DESC Limit 1", "updatetime");
        List<Map<String, String>> data = getDatabase().dbQuery(Mr_ZhihuNews.TABLE_NAME, condition, new String[]{"0"}, order);
        String maxUpdateTimeStr = "";
        if ((data != null) && (data.size() > 0)) {
            Map<String, String> lateset = data.get(data.size() - 1);
            // The stored yyyy-MM-dd value becomes yyyyMMdd, the format the day loop compares
            // against. With no rows it stays "", so the loop runs its full range.
            maxUpdateTimeStr = lateset.get("updatetime").replace("-", "");
        }
        final String finalMaxUpdateTimeStr = maxUpdateTimeStr;

        new AsyncTask<String, Integer, Map<String, String>>() {
            int totalCount = 0;

            @Override
            protected Map<String, String> doInBackground(String... params) {

                // 最新的数据
                try {
                    // Failures here are only printed. The UI refresh and the day loop still run.
                    this.fetchZhihuNews(URL_LATEST, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 更新最新的数据到界面上
                        refreshAdapter("");
                    }
                });

                // 每天的数据
                int dayInc = 0;
                // dayInc runs from 0 down to -15, giving at most 16 daily requests. The loop ends
                // early when the snackbar is cleared or when the day just fetched equals the
                // newest stored date, so that day is still refreshed. An exception skips only that
                // day, because the decrement sits outside the try.
                do {
                    try {
                        if (dayInc < -15 || snackbar == null) break;
                        String date = DateUtils.getDate("yyyyMMdd", dayInc);
                        String url = URLDEFORE + date;
                        fetchZhihuNews(url, dayInc);
                        if (date.equals(finalMaxUpdateTimeStr)) break; // 如果要刷新的时间等于已经最晚的时间，跳出循环
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    dayInc--;
                } while (true);

                Map<String, String> result = new HashMap<>();
                result.put("size", String.valueOf(totalCount));
                return result;
            }

            // Fetches one story list, then one detail request per story to get its share URL. Each
            // story is written with dbReplace using its nid as the condition, and the stories are
            // then pushed to the UI.
            private void fetchZhihuNews(String url, int dayInc) throws Exception {
                String result = MyReaderHelper.getStringFromUrl(url);
                ZhihuNewsList zhihuNewsList = (ZhihuNewsList) GsonUtils.getEntity(result, ZhihuNewsList.class);
                // An unparseable or story-less response adds nothing to totalCount.
                if (zhihuNewsList == null || zhihuNewsList.stories == null) {
                    return;
                }
                ArrayList<ZhihuNewsList.ZhihuNews> items = zhihuNewsList.stories;
                // 将内容保存到数据库中
                String date = DateUtils.format(zhihuNewsList.date, "yyyyMMdd", "yyyy-MM-dd");
                final List<Mr_ZhihuNews> addObjList = new ArrayList<>();
                for (ZhihuNewsList.ZhihuNews item : items) {
                    Mr_ZhihuNews zhihuNews = new Mr_ZhihuNews();
                    zhihuNews.setNID(String.valueOf(item.id));
                    zhihuNews.setTitle(item.title);
                    zhihuNews.setType(item.type);
                    zhihuNews.setGaPrefix(item.ga_prefix);
                    zhihuNews.setUpdateTime(date);
                    // 获取详情
                    String url_detail = URL_DETAIL + item.id;
                    // When the detail cannot be parsed, the story is saved without a share URL.
                    String detail = MyReaderHelper.getStringFromUrl(url_detail);
                    ZhihuDetailEntity detailEntity = (ZhihuDetailEntity) GsonUtils.getEntity(detail, ZhihuDetailEntity.class);
                    if (detailEntity != null) {
                        zhihuNews.setShareUrl(detailEntity.share_url);
                    }
                    Map<String, String> condition = new HashMap<>();
                    condition.put("nid", String.valueOf(item.id));
                    getDatabase().dbReplace(zhihuNews, condition);
                    addObjList.add(zhihuNews);  // 为了增量刷新列表
                }
                final String message = sFormat("获取到知乎日报(%s)的文章列表，总共%s项", date, items.size());
                // 为了将新的内容刷新到界面上
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (snackbar != null) {
                            snackbar.show();
                            snackbar.setText(message);
                        }
                        // The adapter is fetched inside the loop, so items go to whichever adapter
                        // is current when the runnable runs. This includes the one that
                        // refreshAdapter rebuilds mid-sync.
                        for (Mr_ZhihuNews item : addObjList) {
                            IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                            adapter.addItem(-1, item.getAttributeMap());
                        }
                    }
                });
                // Counts every story in each successfully parsed list, including stories saved
                // again on a later day.
                totalCount += items.size();
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                // Skips all UI work if the fragment is no longer attached.
                if (getActivity() == null) {
                    return;
                }
                if (result != null && snackbar != null) {
                    String message = sFormat("知乎日报获取完毕，总共%s项", result.get("size"));
                    snackbar.setText(message);
                }
                // 刷新列表
                refreshAdapter("");
                refreshActionBarTitle();
                putVertScrollPosition(0);  // 滚动到顶部
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
            }

        }.execute("");

        return true;
    }

    @Override
    public boolean onOptionsItemClick(int itemId) {
        // The delete runs synchronously on the UI thread. The snackbar is set before
        // refreshAdapter, so the now-empty list does not trigger a sync, and it is cleared
        // afterwards.
        if (itemId == R.id.action_clear_all) {
            new AlertSheetDialog(getContext())
                    .builder()
                    .setTitle("是否清空所有知乎内容?")
                    .setMsg("是否清空所有知乎内容?")
                    .setPositiveButton("清空", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar = Snackbar.make(recyclerView, "正在删除新鲜事...", Snackbar.LENGTH_INDEFINITE);
                            snackbar.show();
                            Map<String, String> condition = new HashMap<>();
                            condition.put("type", String.valueOf(0));
                            getDatabase().dbDelete(Mr_ZhihuNews.TABLE_NAME, condition);
                            refreshAdapter("");
                            snackbar.dismiss();
                            snackbar = null;
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();
        }
        // The superclass handler runs for every item, including after the clear dialog is shown.
        return super.onOptionsItemClick(itemId);
    }

    @Override
    public void addOrRemove(View view, int position) {
        super.addOrRemove(view, position);
    }

    @Override
    public ActionMode getActionMode() {
        return this.actionMode;
    }

    @Override
    public Set<Integer> getPositionSet() {
        return this.positionSet;
    }


    /**
     * 开始后台下载任务
     */
    @Override
    public boolean startOfflineTask(final Map<String, String> itemValueMap, final int position) {
        // Starts the offline download for the item's share_url, then marks matching rows as done.
        // This method returns false on both the success path and the failure path.
        try {
            final String url = itemValueMap.get("share_url");
            final String title = itemValueMap.get("title") + " - 知乎日报";
            Map<String, Object> extraParams = new HashMap<>();
            extraParams.put("EXTRA_START_SERVICE", true); // 直接开始后台任务
            extraParams.put("EXTRA_SAVE_IMAGES", true);  // 是否需要下载图片
            extraParams.put("EXTRA_SAVE_VIDEOS", false); // 是否需要下载视频
            extraParams.put("EXTRA_TASK_TITLE", title); // 离线任务的标题
            extraParams.put("EXTRA_TASK_AUTHOR", "知乎日报"); // 设置作者

            // 将任务添加到后台去执行
            MyReaderHelper.startOfflineService(getActivity(), url, extraParams);

            // 在界面线程中更新条目状态
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 将任务状态置为已完成
                        Mr_ZhihuNews zhihuNews = new Mr_ZhihuNews();
                        zhihuNews.setState(EnumState.DONE);
                        Map<String, String> condition = new HashMap<>();
                        condition.put("share_url", url);
                        getDatabase().dbReplace(zhihuNews, condition);

                        // 刷新当前已离线条目的状态-->已离线
                        itemValueMap.put("state", String.valueOf(EnumState.DONE.state));
                        ((IViewAdapter) recyclerView.getAdapter()).updateItem(position, itemValueMap);
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e) {
            // Failures raised while starting the service are reported to the crash handler and
            // shown to the user as a toast.
            CrashHandler.getInstance().handleException(e);
            ToastUtils.show(getActivity(), "离线失败!请重试!");
        }

        return false;
    }

    @Override
    public boolean onClick(View view, Map<String, String> itemValueMap, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
        // 记录当前的滚动条位置
        putVertScrollPosition(position);
        return false;
    }


    @Override
    public int getVertScrollPosition() {
        // Returns 0, the top of the list, when no position has been stored.
        return PreferencesUtils.getInt(getContext(), getScrollPositionKey(), 0);
    }

    private void putVertScrollPosition(int position) {
        PreferencesUtils.putInt(getContext(), getScrollPositionKey(), position);
    }

    /**
     * One fixed key, so every instance of this fragment shares a single stored position.
     */
    private String getScrollPositionKey() {
        return ZHIHUDAILYLIST_VSCROLLPOS;
    }
}
