package com.dalteria.myreader.api.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One item of an RSS feed. Title, description and content are never null, and pubDate is set
 * by the reader even when the feed leaves it out.
 */
public class RSSItem {
    private String title = "";
    private Uri link;
    private String description = "";
    private String content = "";
    private Date pubDate;
    private final List<MediaThumbnail> thumbnails = new ArrayList<>();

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

    /**
     * The content:encoded text, or "" when the item has none.
     */
    public String getContent() {
        return content;
    }

    void setContent(String content) {
        this.content = content == null ? "" : content;
    }

    public Date getPubDate() {
        return pubDate;
    }

    void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public List<MediaThumbnail> getThumbnails() {
        return thumbnails;
    }

    void addThumbnail(MediaThumbnail thumbnail) {
        thumbnails.add(thumbnail);
    }
}
