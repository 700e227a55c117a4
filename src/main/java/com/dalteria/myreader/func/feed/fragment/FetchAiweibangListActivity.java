/*
 * Plugs the aiweibang host into the shared FetchFeedNewsListActivity flow by supplying its display
 * name, a layout, a null receiver name and itself as the activity. parseSource turns fetched page
 * source into Mr_FeedFav rows through FeedFavsHelper, stores each row and appends it to the list.
 * An empty result asks the web view to fetch the page again instead.
 */
package com.dalteria.myreader.func.feed.fragment;

import android.app.Activity;

import com.dalteria.myreader.R;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.func.feed.FeedFavsHelper;
import com.dalteria.myreader.func.feed.FetchFeedNewsListActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FetchAiweibangListActivity extends FetchFeedNewsListActivity {

    @Override
    public String getDisplayName() {
        return EnumWebHost.aiweibang.name;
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
    public void parseSource(String mUrl, String source) {
        // The first argument is the activity's own mUrl field; the second is the url delivered
        // with this source, which the parameter name shadows.
        List<Mr_FeedFav> feedFavList = FeedFavsHelper.parseSource(this.mUrl, mUrl, source);
        if(feedFavList == null){
            return;
        }

        // Nothing is stored on an empty result; instead the UI thread re-requests this.mUrl with a
        // delay argument of 1000L.
        if(feedFavList.size() == 0){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webViewGetSource(webView, FetchAiweibangListActivity.this.mUrl, 1000L);
                }
            });
            return;
        }

        for(Mr_FeedFav feedFav : feedFavList){
            // These four fields form the replace key, so parsing the same item again replaces its
            // row instead of adding a new one. Type is stored as its decimal string.
            Map<String,String> whereArgs = new HashMap<>();
            whereArgs.put("url", feedFav.getUrl());
            whereArgs.put("hosturl", feedFav.getHostUrl());
            whereArgs.put("href", feedFav.getHref());
            whereArgs.put("type", String.valueOf(feedFav.getType()));
            getDatabase().dbReplace(feedFav, whereArgs);

            // Passes -1 as the position for every new item.
            addRecyclerViewItem(-1, feedFav.getAttributeMap());
        }
    }
}
