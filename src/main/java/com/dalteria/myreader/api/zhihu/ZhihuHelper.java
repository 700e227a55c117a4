/*
 * Fetches the body of a URL as a string through HttpClientUtils.get, passing null as its third
 * argument.
 */
package com.dalteria.myreader.api.zhihu;

import android.content.Context;

import com.dalteria.myreader.utils.HttpClientUtils;

import java.io.IOException;

public class ZhihuHelper {

	public static String getUrl(Context mContext,String url) throws IOException, Exception {
		return HttpClientUtils.get(mContext, url,null);
	}
}
