/*
 * Fetcher for the gsdata host that follows the shared FeedFavsHelper flow but adds three things.
 * It returns its own delay of 4800L from getDelayedGetSource. It falls back to the activity's url
 * when none comes with the source. After storing, it shows a count toast and refreshes the list on
 * the UI thread.
 */
package com.dalteria.myreader.func.feed.fragment;

import android.app.Activity;

import com.dalteria.myreader.R;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.func.feed.FeedFavsHelper;
import com.dalteria.myreader.func.feed.FetchFeedNewsListActivity;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FetchGSDataListActivity extends FetchFeedNewsListActivity {
    @Override
    public String getDisplayName() {
        return EnumWebHost.gsdata.name;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_weixin_newrank;
    }

    @Override
    protected String getReceiverName() {
        return null;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    public long getDelayedGetSource() {
        // Replaces the inherited delay value with 4800L for this host.
        return 4800L;
    }

    @Override
    public void parseSource(String mUrl, String source) {
        // StringUtils.isEmpty is true for both null and "", so in either case this.mUrl is used as
        // the source url too.
        final List<Mr_FeedFav> feedFavList = FeedFavsHelper.parseSource(this.mUrl, StringUtils.isEmpty(mUrl) ? this.mUrl : mUrl, source);
        if(feedFavList == null){
            return;
        }

        // An empty result stores nothing and re-requests this.mUrl on the UI thread with a delay
        // argument of 1000L.
        if(feedFavList.size() == 0){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webViewGetSource(webView, FetchGSDataListActivity.this.mUrl, 1000L);
                }
            });
            return;
        }

        for(Mr_FeedFav feedFav : feedFavList){
            // Items are keyed on url, hosturl, href and type, so reparsing replaces rows instead
            // of duplicating them.
            Map<String,String> whereArgs = new HashMap<>();
            whereArgs.put("url", feedFav.getUrl());
            whereArgs.put("hosturl", feedFav.getHostUrl());
            whereArgs.put("href", feedFav.getHref());
            whereArgs.put("type", String.valueOf(feedFav.getType()));
            getDatabase().dbReplace(feedFav, whereArgs);

            addRecyclerViewItem(-1, feedFav.getAttributeMap());
        }
        // Runs only after every item is stored. feedFavList is final so that this Runnable can
        // read its size; for example, 5 items give a toast counting 5 for mAuthor. The list is
        // then refreshed for mAuthor with an empty second argument.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(getApplicationContext(), String.format("%s获取到%s条新鲜事", mAuthor, feedFavList.size()));
                refreshAdapter(recyclerView, mAuthor, "");
            }
        });
    }
}
