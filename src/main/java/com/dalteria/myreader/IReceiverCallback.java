/*
 * Callback with three methods: one adds a URL with an info map, one takes a progress message and
 * one takes a download URL with a share map.
 */
package com.dalteria.myreader;

import java.util.Map;

public interface IReceiverCallback {

    void addLinkToList(String url, Map<String, String> infoMap);

    void onProgressMessage(String message);

    void onDownloadUrl(String url, Map<String, String> shareMap);
}
