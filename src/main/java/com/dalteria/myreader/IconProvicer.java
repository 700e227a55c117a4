/*
 * Maps site host domains to drawable icon resources. The static block fills the map once, when the
 * class loads. getIconResource reduces a URL to a host domain through MyReaderHelper.getHostDomain
 * and looks that string up as an exact key. It returns null when no entry matches, so the result
 * depends on the exact form getHostDomain returns.
 */
package com.dalteria.myreader;

import com.dalteria.myreader.core.MyReaderHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class IconProvicer {
    /**
     * Public and mutable, so other code can add or replace entries at runtime. LinkedHashMap keeps
     * insertion order, and putting a key again replaces its value but keeps its first position.
     */
    public static Map<String, Integer> iconMap = new LinkedHashMap<>();

    static {
        iconMap.put("163.com", R.drawable.favicon_163);
        iconMap.put("360doc.com", R.drawable.favicon_360doc);
        iconMap.put("aiweibang.com", R.drawable.favicon_aiweibang);
        iconMap.put("baidu.com", R.drawable.favicon_baidu);
        iconMap.put("bing.com", R.drawable.favicon_bing);
        iconMap.put("bohaishibei.com", R.drawable.favicon_bohaishibei);
        iconMap.put("bh.sb", R.drawable.favicon_bohaishibei);
        iconMap.put("dulele.com", R.drawable.favicon_dulele);
        iconMap.put("21jingji.com", R.drawable.favicon_21jingji);
        iconMap.put("mydrivers.com", R.drawable.favicon_mydrivers);
        iconMap.put("chuansong.me", R.drawable.favicon_chuansongme);
        iconMap.put("cnblogs.com", R.drawable.favicon_cnblogs);
        iconMap.put("douban.com", R.drawable.favicon_douban);
        iconMap.put("fuliba.net", R.drawable.favicon_fuliba);
        iconMap.put("infzm.net", R.drawable.favicon_infzm);
        iconMap.put("jianshu.com", R.drawable.favicon_jianshu);
        iconMap.put("newrank.cn", R.drawable.favicon_newrank);
        iconMap.put("datagrand.com", R.drawable.favicon_datagrand);
        iconMap.put("mp.weixin.qq.com", R.drawable.favicon_weixin);
        iconMap.put("weixin.sogou.com", R.drawable.favicon_sogou);
        iconMap.put("oschina.net", R.drawable.favicon_oschina);
        iconMap.put("qq.com", R.drawable.favicon_qq);
        iconMap.put("sina.com", R.drawable.favicon_sina);
        iconMap.put("sina.cn", R.drawable.favicon_sina);
        iconMap.put("sogou.com", R.drawable.favicon_sogou);
        iconMap.put("tmall.com", R.drawable.favicon_tmall);
        iconMap.put("weibo.com", R.drawable.favicon_weibo);
        iconMap.put("jiemian.com", R.drawable.favicon_jiemian);
        iconMap.put("thepaper.cn", R.drawable.favicon_thepaper);
        // The lookup is an exact key match, so this entry applies only when getHostDomain yields
        // exactly "daily.zhihu.com". Any host reduced to "zhihu.com" gets the entry below.
        iconMap.put("daily.zhihu.com", R.drawable.icons_zhihudaily_96);
        iconMap.put("zhihu.com", R.drawable.favicon_zhihu);
        iconMap.put("gsdata.cn", R.drawable.favicon_gsdata);
        iconMap.put("wxb.com", R.drawable.favicon_wxb);

        iconMap.put("caibaojian.com", R.drawable.favicon_caibaojian);
        iconMap.put("coyee.com", R.drawable.favicon_coyee);
        // oschina.net, and douban.com at 356, were already put above with the same drawables, so
        // these calls leave the map unchanged.
        iconMap.put("oschina.net", R.drawable.favicon_oschina);
        iconMap.put("cnbeta.com", R.drawable.favicon_cnbeta);
        iconMap.put("douban.com", R.drawable.favicon_douban);
        iconMap.put("hexun.com", R.drawable.favicon_hexun);
        iconMap.put("infzm.com", R.drawable.favicon_infzm);
        iconMap.put("jandan.net", R.drawable.favicon_jandan);
        iconMap.put("qingniantuzhai.com", R.drawable.favicon_qingniantz);
        iconMap.put("wikihow.com", R.drawable.favicon_wikihow);

        iconMap.put("ithome.com", R.drawable.favicon_ithome);
        iconMap.put("stackoverflow.com", R.drawable.favicon_stackoverflow);
        iconMap.put("codeceo.com", R.drawable.favicon_codeceo);
        iconMap.put("zhangzishi.cc", R.drawable.favicon_zhangzishi);
        iconMap.put("zhangzishi.com", R.drawable.favicon_zhangzishi);

    }

    /**
     * Returns a boxed Integer that is null for an unknown domain, so callers must check it before
     * unboxing. For example, a URL reduced to "jianshu.com" gives R.drawable.favicon_jianshu.
     */
    public static Integer getIconResource(String url) {
        String hostDomain = MyReaderHelper.getHostDomain(url);
        return iconMap.get(hostDomain);
    }
}
