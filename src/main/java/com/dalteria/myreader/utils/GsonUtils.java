/*
 * Turns JSON text into Zhihu API objects with Gson. Both methods return null for null or empty
 * input and for any parse failure, after printing the stack trace.
 */
package com.dalteria.myreader.utils;

import com.google.gson.Gson;
import com.dalteria.myreader.api.zhihu.ZhihuEntity;
import com.dalteria.myreader.api.zhihu.ZhihuNewsList;

import java.util.ArrayList;

public class GsonUtils {
	
	public static ArrayList<ZhihuNewsList.ZhihuNews> getNewsList(String json) {
		if(isEmpty(json)) {
			return null;
		}
		Gson gson = new Gson();
		try {	
			// A JSON body without stories, or a "null" body, also ends in null.
			ZhihuNewsList list = gson.fromJson(json, ZhihuNewsList.class);
			if(list != null) {
				return list.stories;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static ZhihuEntity getEntity(String json, Class<?> clazz) {
		if(isEmpty(json)) {
			return null;
		}
		Gson gson = new Gson();
		try {
			// The cast sits inside the try, so a class that does not produce a ZhihuEntity also
			// yields null instead of throwing.
			return (ZhihuEntity) gson.fromJson(json, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

}
