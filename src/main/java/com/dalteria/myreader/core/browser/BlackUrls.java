/*
 * Decides whether a URL should be blocked. shouldInterceptRequest returns true for a null URL, for
 * any URL that contains or starts with one of a fixed set of host and scheme fragments, for a URL
 * or host that DirectoryHelper.inBlacklist matches, and for anything PatternUtils does not accept
 * as starting with http; about:blank alone passes before any check. isBlackUrlList is a separate
 * test built from a host set saved under the URL_BLACKLIST preference and a fixed list of keyword
 * substrings.
 */
package com.dalteria.myreader.core.browser;

import android.content.Context;

import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.PreferencesUtils;

import java.util.Set;

public class BlackUrls {

    public static boolean shouldInterceptRequest(String url) {
        // Tested first, so about:blank is allowed even though it would fail the http check at the
        // end.
        if ("about:blank".equals(url)) {
            return false;
        }
        // Must stay ahead of the contains checks below, which would throw on null.
        if (url == null) {
            return true;
        }
        if (url.contains("m.baidu.com/cpro")
            || url.contains("baidustatic")
            || url.contains("jiang.com")
            || url.contains("awoobx.com")
            || url.contains("234eee.cc")
            || url.contains("pos.baidu.com")
            || url.contains("hm.baidu.com")
            || url.contains("eclick.baidu.com")
        ) {
            return true;
        }

        if (url.contains("cpro.baidu.com/cpro")) {
            return true;
        }
        if ( url.contains("doubleclick.net")
            || url.contains("googlesyndication")
            || url.contains("liuliguo.com")
            || url.contains("sh-nyt.com")
            || url.contains("xaylhg.net")
            || url.contains("9sfang.com")
            || url.contains("bafuhotel.com")
            || url.contains("zylfjg.com")
            || url.contains("qvod.com")
            || url.contains("bafuhotel.com")
            || url.contains("guchenginfo.net")
        ) {
            return true;
        }

        if (url.startsWith("vipshop://")) {
            return true;
        }

        if (url.startsWith("https://b3.jandan.net/")) {
            return true;
        }

        if (url.startsWith("https://api.growingio.com")) {
            return true;
        }

        if (url.startsWith("http://wangmeng.baidu.com/")) {
            return true;
        }

        // Both the full URL and its host go through the same lookup, so a list entry can match
        // either form.
        if (DirectoryHelper.inBlacklist(url, 0)) {
            return true;
        }

        String host = MyReaderHelper.getHostDomain(url);
        if (DirectoryHelper.inBlacklist(host, 0)) {
            return true;
        }

        // Runs after every list check, so a URL no list names is still blocked when PatternUtils
        // does not accept it as http-prefixed.
        if (!PatternUtils.isStartWithHttp(url)) {
            return true;
        }

        return false;
    }

    public static boolean isBlackUrlList(Context context, String url) {

        // The saved set is compared with the host from getHostDomain, not the full URL; a null set
        // skips this check.
        Set<String> blackList = PreferencesUtils.getStringSet(context, "URL_BLACKLIST");
        if (blackList != null && blackList.contains(MyReaderHelper.getHostDomain(url))) {
            return true;
        }

        // Plain substring tests on the URL text exactly as passed in.
        if (url.contains("汤不热")) {
            return true;
        }
        if (url.contains("技術討論")) {
            return true;
        }
        if (url.contains("人间极品")) {
            return true;
        }
        if (url.contains("美穴")) {
            return true;
        }
        if (url.contains("国产自拍")) {
            return true;
        }
        if (url.contains("动图共享")) {
            return true;
        }

        return false;
    }

}
