package com.dalteria.myreader.func.offline;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.net.URL;

/**
 * Finds the icon url of a parsed page: its icon link, else another icon link (touch icon...),
 * else /favicon.ico of the page's host.
 */
public class FaviconFetcher {
    private static final FaviconFetcher INSTANCE = new FaviconFetcher();
    private static final String[] ICON_LINKS = {
            "link[rel~=(?i)^(shortcut )?icon$][href]",
            "link[rel~=(?i)\\bicon\\b][href]"
    };

    private FaviconFetcher() {
    }

    public static FaviconFetcher getInstance() {
        return INSTANCE;
    }

    /**
     * An absolute url, or "" when the page has neither an icon link nor an http(s) location.
     */
    public String getFaviconUrl(Document document) {
        for (String query : ICON_LINKS) {
            Element link = document.selectFirst(query);
            if (link != null) {
                String href = link.absUrl("href");
                if (!href.isEmpty()) {
                    return href;
                }
            }
        }
        try {
            URL page = new URL(document.location());
            if ("http".equals(page.getProtocol()) || "https".equals(page.getProtocol())) {
                return new URL(page, "/favicon.ico").toString();
            }
        } catch (Exception e) {
            // no usable location
        }
        return "";
    }
}
