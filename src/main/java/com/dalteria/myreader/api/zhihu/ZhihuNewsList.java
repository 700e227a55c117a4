package com.dalteria.myreader.api.zhihu;

import java.util.ArrayList;

/**
 * A Zhihu Daily list answer (news/latest, news/before/yyyyMMdd): the day as yyyyMMdd and its stories.
 */
public class ZhihuNewsList implements ZhihuEntity {
    public String date;
    public ArrayList<ZhihuNews> stories;

    public static class ZhihuNews {
        public long id;
        public String title;
        public int type;
        public String ga_prefix;
        public String share_url;
    }
}
