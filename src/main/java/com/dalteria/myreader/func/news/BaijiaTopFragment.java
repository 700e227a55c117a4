/*
 * Shows the articles stored for HOST_URL as a timeline list and refreshes them by scraping a
 * subscription page in the inherited WebView. refreshAdapter queries this host's rows, newest
 * update first. It starts a fetch itself when the query returns no rows and none is running.
 * fetchNews loads the page off the UI thread. parseHtmlSource takes the page source it is given,
 * stores the parsed items and appends new ones to the adapter. It then scrolls for more until
 * enough items exist, a batch brings no change, or the user cancels. The snackbar field doubles as
 * the running flag these methods share.
 */
package com.dalteria.myreader.func.news;

import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.ITimelineProvider;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerWebViewFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.TimelineRecyclerViewAdapter;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_FeedNews;
import com.dalteria.myreader.utils.AndroidUtils;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BaijiaTopFragment extends MrRecyclerWebViewFragment implements ITimelineProvider {
    /**
     * Serves as the hosturl value that scopes every query and delete here, and as the key that
     * makes FeedNewsHelper pick its parser for this site.
     */
    public static final String HOST_URL = "baijiahao.baidu.com";
    protected static final String mUrl = "https://mbd.baidu.com/webpage?action=icard&type=subscribe&channel=wise_home";
    protected int start;
    /**
     * Size of the last parsed batch; it is reset to 0 at each fetch so the first batch is never
     * mistaken for an unchanged one.
     */
    protected AtomicInteger successCount = new AtomicInteger(0);
    protected AtomicBoolean fetchBreak = new AtomicBoolean(false);
    /**
     * Non-null while a fetch is running. fetchNews treats a shown one as a request to cancel,
     * refreshAdapter skips its automatic fetch while it is set, and parseHtmlSource stops
     * scrolling once it becomes null.
     */
    protected Snackbar snackbar;

    @Override
    public void refreshAdapter(final String filterKey) {
        // Rows are limited to this host and, for a non-blank filter, to titles containing it:
        // filterKey "news" makes params {HOST_URL, "%news%"} for the two placeholders.
        StringBuffer whereBuffer = new StringBuffer(mFormat("({0} = ?)", "hosturl"));
        String[] params = new String[]{HOST_URL};
        if (filterKey != null && filterKey.trim().length() > 0) {
            whereBuffer.append(mFormat(" and {0} like ?", "title"));
            params = JavaUtils.append(params, mFormat("%{0}%", filterKey));
        }
        String orderby = mFormat("{0} {1}", "updatetime", "DESC");
        List<Map<String, String>> list = getDatabase().dbQuery(Mr_FeedNews.TABLE_NAME,
                whereBuffer, params, orderby);
        setupTimelineRecyclerViewAdapter(list, filterKey);
        // An empty result starts a fetch only when none is running; exceptions from it are just
        // printed. Callers that must not trigger one, such as fetchNews after purging or the clear
        // action, set snackbar first.
        if ((list == null || list.size() == 0) && snackbar == null) {
            try {
                okPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void setupTimelineRecyclerViewAdapter(List<Map<String, String>> list, String filterKey) {
        // The white background is applied only once there are rows; an empty list keeps the view's
        // existing background.
        if (list != null && list.size() > 0) {
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        recyclerView.setAdapter(new TimelineRecyclerViewAdapter(getActivity(), this, list) {
            // 当前位置是否选中
            @Override
            public boolean isSelected(int position) {
                // Selection state comes from the fragment's positionSet, the same set that
                // multi-choice mode fills.
                return BaijiaTopFragment.this.positionSet.contains(position);
            }

            @Override
            public void onBindViewHolder(final TimelineViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Map<String, String> map = mValues.get(position);
                if (holder.mContentView != null) {
                    StringBuffer sb = new StringBuffer().append(map.get("title"));
                    // create_stamp holds epoch milliseconds written at parse time; the current
                    // time is passed as the fallback value.
                    long stamp = parseLong(map.get("create_stamp"), System.currentTimeMillis());
                    sb.append(" [").append(DateUtils.getFuzzy2(DateUtils.toDateStr(stamp))).append("]");
                    holder.mContentView.setText(sb.toString());
                    // state is stored as text, so the enum's number is compared as a string. DONE
                    // rows turn gray, and others get the holder's default colour back, which a
                    // recycled holder needs.
                    if (String.valueOf(EnumState.DONE.state).equals(map.get("state"))) {
                        holder.mContentView.setTextColor(ContextCompat.getColor(context, R.color.gray_50));
                    } else {
                        holder.mContentView.setTextColor(holder.color.getDefaultColor());
                    }
                }
            }
        });

    }

    @Override
    protected boolean this_onBindImageViewHolder(final TimelineRecyclerViewAdapter.TimelineViewHolder holder,
            Map<String, String> item) {
        // Links ending in &type=video get a fixed video icon, with a fallback image on load error,
        // and the method returns true; any other link returns false without touching the avatar.
        if (item.get("url").endsWith("&type=video")) {
            Integer rid = R.drawable.favicon_baiduvideo;
            Glide.with(holder.mAvatarView.getContext()).load(rid)
                    .error(R.drawable.icon_website_large).fitCenter().into(holder.mAvatarView);
            return true;
        }
        return false;
    }

    @Override
    public boolean okPressed() throws Exception {
        // Works as a toggle: pressing again while a fetch is running cancels it and returns false.
        return fetchNews(query, "");
    }

    public boolean fetchNews(String query, String body) {
        // A visible snackbar means a fetch is in progress, so this call cancels it. Nulling the
        // field is what makes parseHtmlSource stop scrolling for more.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
            return false; //cancel
        }
        snackbar = Snackbar.make(recyclerView, "开始获取百家号文章...", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                snackbar = null;
            }
        });
        snackbar.show();
        successCount.set(0);
        IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
        // Once the list has grown past 1024 items, every stored row for this host is deleted and
        // the list reloaded before fetching. The empty reload does not start a second fetch
        // because snackbar is already set.
        if (adapter != null && adapter.getItemCount() > 1024) {
            StringBuffer whereBuffer = new StringBuffer(mFormat("{0} = ?", "hosturl"));
            String[] params = new String[]{HOST_URL};
            getDatabase().dbDelete(Mr_FeedNews.TABLE_NAME, whereBuffer.toString(), params);
            refreshAdapter("");
            refreshActionBarTitle();
        }
        // The WebView fetch runs off the UI thread with 20000L as its second argument; any
        // exception is only printed.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    fetchByWebView(params[0], 20000L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        }.execute(mUrl);
        return true;
    }

    @Override
    public void parseHtmlSource(final String baseurl, final String html) {
        final IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
        // An empty or null parse ends this round without touching the UI.
        final List<Mr_FeedNews> feedNewsList = FeedNewsHelper.parseSource(HOST_URL, baseurl, html);

        if (feedNewsList == null || feedNewsList.size() == 0) {
            return;
        }
        // A batch the same size as the previous one counts as no new content after scrolling, so
        // the list is reloaded from the database and the snackbar dismissed. Example: 20 items,
        // then 35 after a scroll, then 35 again ends the fetch.
        if (successCount.get() == feedNewsList.size()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAdapter("");
                    refreshActionBarTitle();
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                }
            });
            return; // NO CHANGE.
        }
        successCount.set(feedNewsList.size());
        for (Mr_FeedNews item : feedNewsList) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("url", item.getUrl());
            // Each item goes to dbReplace with its url in the key map.
            getDatabase().dbReplace(item, map);
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only urls not already in the adapter are appended at the end, so an article seen
                // in several batches is listed once.
                for (Mr_FeedNews item : feedNewsList) {
                    if (!viewAdapter.hasItem("url", item.getUrl())) {
                        viewAdapter.addItem(-1, item.getAttributeMap());
                    }
                }
                if (snackbar != null) {
                    snackbar.setText(String.format("获取到新鲜事[%s项]...", viewAdapter.getItemCount()));
                }
                refreshActionBarTitle();
                // Fetching stops when the user cancelled (snackbar null) or the list reaches 77
                // items, and the list is then reloaded from the database. Otherwise the page is
                // scrolled to the bottom and its source is requested again 2 s later through
                // injectedObject.
                if (snackbar == null || viewAdapter.getItemCount() >= 77) {
                    refreshAdapter("");
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                } else {
                    AndroidUtils.webview_scrollToBottom(web_view);
                    // delay exec
                    web_view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AndroidUtils.webview_source(web_view, "injectedObject");
                        }
                    }, 2000);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemClick(int itemId) {
        if (itemId == R.id.action_clear) {
            // Clearing asks for confirmation, then deletes every row for this host. snackbar is
            // set during the reload so the empty result starts no fetch, and is nulled afterwards
            // so the next fetch is not taken as a cancel.
            new AlertSheetDialog(getContext()).builder().setTitle("是否清空所有内容?")
                    .setMsg("是否清空所有内容?")
                    .setPositiveButton("清空", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar = Snackbar.make(recyclerView, "正在删除新鲜事...", Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();
                    StringBuffer whereBuffer = new StringBuffer(mFormat("{0} = ?", "hosturl"));
                    String[] params = new String[]{HOST_URL};
                    getDatabase().dbDelete(Mr_FeedNews.TABLE_NAME, whereBuffer.toString(), params);
                    refreshAdapter("");
                    refreshActionBarTitle();
                    snackbar.dismiss();
                    snackbar = null;
                }
            }).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).show();
        }
        if (itemId == R.id.action_share_news) {
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            // Sharing needs an active multi-choice selection. Without one, this switches
            // multi-choice on, shows a hint and consumes the click.
            if (actionMode == null || positionSet.size() <= 0) {
                super.onOptionsItemClick(R.id.action_mulitchoice); // 触发多选
                ToastUtils.show(getContext(), "请使用多选要分享的新鲜事");
                return true;
            } else {
                IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                for (Integer pos : positionSet) {
                    list.add(adapter.getData(pos));
                }
            }
            actionMode.finish();
            MyReaderHelper.shareToGithub(getContext(), getActivity(), list);
        }
        // Clear and a completed share also fall through to the superclass with their id.
        return super.onOptionsItemClick(itemId);
    }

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
        return this.positionSet;
    }
}
