package com.dalteria.myreader.api.rss;

import android.net.Uri;

/**
 * One media:thumbnail of an RSS item.
 */
public class MediaThumbnail {
    private final Uri url;

    public MediaThumbnail(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
