package com.dalteria.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stands in for a Tumblr-style site the user adds in 国外部落 (demo.tumblr.com) and for
 * tumblr.com, where the app takes the favicon: both names map to 127.0.0.8 in the test hosts
 * file, and this server listens there on port 80. It serves the site folder (home page with its
 * title, favicon.ico, the photos) and the read API GET /api/read?start=N&num=M[&type=T], which
 * pages through the posts of a posts.xml file (type filter, start/num slice, total attribute).
 */
public class TumblrStandIn {
    public static final String IP = "127.0.0.8";

    public static StandInServer start(File siteDir, File postsXml) throws IOException {
        StandInServer server = new StandInServer(IP, 80, false);
        server.serveDir("/", siteDir);
        server.handle("/api/read", exchange -> read(exchange, postsXml));
        return server;
    }

    private static void read(HttpExchange exchange, File postsXml) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Document doc = Jsoup.parse(new String(Files.readAllBytes(postsXml.toPath()), StandardCharsets.UTF_8),
                "", Parser.xmlParser());
        String type = query.get("type");
        List<Element> posts = doc.select("posts > post").stream()
                .filter(p -> type == null || type.equals(p.attr("type")))
                .collect(Collectors.toList());
        int start = Integer.parseInt(query.getOrDefault("start", "0"));
        int num = Integer.parseInt(query.getOrDefault("num", "20"));
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tumblr version=\"1.0\">\n");
        out.append(String.format("<posts start=\"%d\" total=\"%d\">\n", start, posts.size()));
        for (int i = start; i < Math.min(posts.size(), start + num); i++) {
            out.append(posts.get(i).outerHtml()).append('\n');
        }
        out.append("</posts>\n</tumblr>\n");
        StandInServer.send(exchange, 200, "text/xml; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
