package com.dalteria.myreader.api.zhihu;

/**
 * A Zhihu Daily story answer (news/&lt;id&gt;); only its share url is read.
 */
public class ZhihuDetailEntity implements ZhihuEntity {
    public String share_url;
}
