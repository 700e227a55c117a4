package com.dalteria.myreader.api.zhihu;

/**
 * Marker for the Zhihu Daily JSON objects that GsonUtils.getEntity returns.
 */
public interface ZhihuEntity {
}
