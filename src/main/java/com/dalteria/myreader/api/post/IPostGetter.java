package com.dalteria.myreader.api.post;

import com.dalteria.myreader.db.dao.Mr_WebPost;

import java.io.IOException;
import java.util.List;

/**
 * Reads the posts of one site into Mr_WebPost rows, page by page.
 */
public interface IPostGetter {

    void setSaveVideos(boolean saveVideos);

    /**
     * host is the site without scheme (e.g. "name.tumblr.com"); maxPages -1 reads every page.
     * Each page's posts go to callBack.handleTask as a List of Mr_WebPost as soon as they are read;
     * all of them are returned at the end.
     */
    List<Mr_WebPost> fetchWebPosts(String host, int maxPages, AsyncTaskCallBack callBack) throws IOException;

    interface AsyncTaskCallBack {
        void showToask(String message);

        void handleTask(Object result);
    }
}
