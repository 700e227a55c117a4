package com.dalteria.myreader.api.post;

import com.dalteria.myreader.db.dao.Mr_WebPost;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads a Tumblr-style site through its read API, http://host/api/read?start=N&num=50, an XML
 * list of posts: one Mr_WebPost per photo (each photo of a photoset), and with saveVideos one per
 * video whose player names a file.
 */
public class TumblrGetter implements IPostGetter {
    private static final int PAGE_SIZE = 50;
    private static final int TIMEOUT = 20000;
    private boolean saveVideos;

    @Override
    public void setSaveVideos(boolean saveVideos) {
        this.saveVideos = saveVideos;
    }

    @Override
    public List<Mr_WebPost> fetchWebPosts(String host, int maxPages, AsyncTaskCallBack callBack) throws IOException {
        // Only the host part is used, whatever path the site url had.
        String site = host.split("/")[0];
        List<Mr_WebPost> webPosts = new ArrayList<>();
        int start = 0;
        try {
            for (int page = 0; maxPages < 0 || page < maxPages; page++) {
                String url = String.format(Locale.US, "http://%s/api/read?start=%d&num=%d%s",
                        site, start, PAGE_SIZE, saveVideos ? "" : "&type=photo");
                Document doc = Jsoup.connect(url).timeout(TIMEOUT).maxBodySize(0)
                        .ignoreContentType(true).parser(Parser.xmlParser()).get();
                Element posts = doc.selectFirst("posts");
                if (posts == null) {
                    throw new IOException("No post list at " + url);
                }
                List<Element> postElements = children(posts, "post");
                if (postElements.isEmpty()) {
                    break;
                }
                List<Mr_WebPost> pagePosts = new ArrayList<>();
                for (Element post : postElements) {
                    readPost(post, pagePosts);
                }
                webPosts.addAll(pagePosts);
                if (callBack != null && !pagePosts.isEmpty()) {
                    callBack.handleTask(pagePosts);
                }
                start += postElements.size();
                long total = parseLong(posts.attr("total"));
                if (postElements.size() < PAGE_SIZE || (total > 0 && start >= total)) {
                    break;
                }
            }
        } catch (IOException e) {
            if (callBack != null) {
                callBack.showToask("获取失败:" + e.getMessage());
            }
            throw e;
        }
        if (callBack != null) {
            callBack.showToask(String.format("获取到%s项", webPosts.size()));
        }
        return webPosts;
    }

    private void readPost(Element post, List<Mr_WebPost> out) {
        String type = post.attr("type");
        if ("photo".equals(type)) {
            String caption = childText(post, "photo-caption");
            List<Element> sources = new ArrayList<>();
            Element photoset = child(post, "photoset");
            if (photoset != null) {
                sources.addAll(children(photoset, "photo"));
            }
            if (sources.isEmpty()) {
                sources.add(post);
            }
            for (Element source : sources) {
                List<Element> sizes = children(source, "photo-url");
                if (sizes.isEmpty()) {
                    continue;
                }
                Element largest = sizes.get(0);
                Element smallest = sizes.get(0);
                for (Element size : sizes) {
                    if (parseLong(size.attr("max-width")) > parseLong(largest.attr("max-width"))) {
                        largest = size;
                    }
                    if (parseLong(size.attr("max-width")) < parseLong(smallest.attr("max-width"))) {
                        smallest = size;
                    }
                }
                out.add(newPost(post, caption, largest.text().trim(), smallest.text().trim(), 0));
            }
        } else if ("video".equals(type) && saveVideos) {
            for (Element player : children(post, "video-player")) {
                Document html = Jsoup.parse(player.wholeText(), post.attr("url"));
                Element source = html.selectFirst("video source[src], video[src]");
                if (source != null) {
                    Element video = html.selectFirst("video");
                    String poster = video == null ? "" : video.absUrl("poster");
                    out.add(newPost(post, childText(post, "video-caption"), source.absUrl("src"), poster, 1));
                    break;
                }
            }
        }
    }

    private Mr_WebPost newPost(Element post, String caption, String fileUrl, String thumbnailUrl, int type) {
        Mr_WebPost webPost = new Mr_WebPost();
        String title = Jsoup.parse(caption).text().trim();
        if (title.isEmpty()) {
            title = post.attr("slug").replace('-', ' ').trim();
        }
        webPost.setTitle(title.isEmpty() ? post.attr("id") : title);
        webPost.setPostId(post.attr("id"));
        webPost.setPostUrl(post.attr("url"));
        webPost.setPhotoUrl(fileUrl);
        webPost.setThumbnailUrl(thumbnailUrl);
        webPost.setCaption(caption);
        webPost.setType(type);
        long seconds = parseLong(post.attr("unix-timestamp"));
        Date date = seconds > 0 ? new Date(seconds * 1000L) : new Date();
        webPost.setTimestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date));
        return webPost;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Element element : parent.children()) {
            if (element.tagName().equals(tag)) {
                list.add(element);
            }
        }
        return list;
    }

    private static Element child(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String childText(Element parent, String tag) {
        Element element = child(parent, tag);
        return element == null ? "" : element.wholeText().trim();
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
