/*
 * Chooses HTTP header values for requests: a Referer picked by the URL's host domain, and a
 * User-Agent taken from preferences or a fixed mobile browser string.
 */
package com.dalteria.myreader.core;

import android.content.Context;

import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.StringUtils;

public class RefererMapping {

    public static String getReferer(final String url){
        // One host gets a fixed mobile site URL and another gets the literal "no-referrer". Any
        // other URL is returned as its own referer.
        if("sinaimg.cn".equals(MyReaderHelper.getHostDomain(url))){
            return "https://m.weibo.cn/";//绕过防盗链
        }else if("skeimg.com".equals(MyReaderHelper.getHostDomain(url))){
            return "no-referrer";
        }else {
            return url;
        }
    }

    public static String getUserAgent(Context context){
        // A null context or a blank or missing stored value falls back to the built-in string
        // below.
        if(context != null && StringUtils.isNotBlank(PreferencesUtils.getString(context, "User-Agent"))){
            return PreferencesUtils.getString(context, "User-Agent");
        }else{
            String userAgent = "Mozilla/5.0 (Linux; Android 9; Redmi Note 7 Pro Build/PKQ1.181203.001; wv) AppleWebKit/537.36";
            userAgent += " (KHTML, like ";
            userAgent += " Gecko) Version/4.0";
            userAgent += " Chrome/74.0.3729.136 Mobile Safari/537.36";
            return userAgent;
        }
    }
}
