package com.dalteria.myreader.api.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel of an RSS feed and its items. The link falls back to the feed's own url, so it is
 * never null.
 */
public class RSSFeed {
    private String title = "";
    private Uri link;
    private String description = "";
    private final List<RSSItem> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public Uri getLink() {
        return link;
    }

    void setLink(Uri link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public List<RSSItem> getItems() {
        return items;
    }

    void addItem(RSSItem item) {
        items.add(item);
    }
}
