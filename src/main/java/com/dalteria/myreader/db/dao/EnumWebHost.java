/*
 * Registry of supported sites, each with the host domain used to recognise links, a display name
 * and a start address. Lookups scan the constants in declaration order and return the first exact
 * match or null. The two hot-map builders key sample addresses by the domain
 * MyReaderHelper.getHostDomain derives from each, and isLogined screens an address against two
 * known login pages.
 */
package com.dalteria.myreader.db.dao;

import com.dalteria.myreader.core.MyReaderHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存超链接Host与映射成启动url,网站相关的处理参数
 */
public enum EnumWebHost {
	datagrand("datagrand.com", "达观", "datagrand.com"),
	newrank("newrank.cn", "新榜", "https://www.newrank.cn/account/user/user.html"),
	chuansong("chuansong.me", "传送门", "chuansong.me"),
	wxsogou("weixin.sogou.com", "搜狗微信", "weixin.sogou.com"),
	gsdata("gsdata.cn", "清博指数", "http://www.gsdata.cn/user/limit"),
	wxb("wxb.com", "微小宝", ""),
	zhangzishi("zhangzishi.cc", "涨姿势", "zhangzishi.cc"),
	zhangzishi_com("zhangzisi.com", "涨姿势", "zhangzisi.com"),
	bhsb("bh.sb", "博海拾贝", "bh.sb"),
	aiweibang("aiweibang.com", "爱微帮", "aiweibang.com")
	;

	/**
	 * 站点域名
	 */
	public String hostUrl;
	
	/**
	 * 站点显示名称
	 */
	public String name;
	
	/**
	 * 站点的首页地址
	 */
	public String myUrl;

	private EnumWebHost(String hostUrl, String name, String myUrl) {
		this.hostUrl = hostUrl;
		this.name = name;
		this.myUrl = myUrl;
	}

	/**
	 * Exact, case-sensitive comparison against hostUrl, so the argument must already be a bare
	 * domain, as isLogined passes in.
	 */
	public static EnumWebHost getWebUrl(String hostUrl) {
		for (EnumWebHost e : EnumWebHost.values()) {
			if (e.hostUrl.equals(hostUrl))
				return e;
		}
		return null;
	}

	/**
	 * Two constants share the name 涨姿势; declaration order makes this return zhangzishi for it.
	 */
	public static EnumWebHost getWebName(String webName) {
		for (EnumWebHost e : EnumWebHost.values()) {
			if (e.name.equals(webName))
				return e;
		}
		return null;
	}
	
	/**
	 * 构造热点网址
	 * @return
	 */
	public static Map<String, String> getLoginHostHotMap() {
		// Keys come from getHostDomain, so two addresses with the same domain would leave only the
		// later entry.
		Map<String, String> map = new HashMap<>();
		
		map.put(MyReaderHelper.getHostDomain("http://www.gsdata.cn/rank/wxdetail?wxname=cQmB1DySYJnqdi4n"), "http://www.gsdata.cn/rank/wxdetail?wxname=cQmB1DySYJnqdi4n");
		map.put(MyReaderHelper.getHostDomain("https://www.newrank.cn/public/info/detail.html?account=rmrbwx"), "https://www.newrank.cn/public/info/detail.html?account=rmrbwx");

		return map;
	}
	
	/**
	 * 构造Demo热点网址
	 * @return
	 */
	public static Map<String, String> getDemoHostHotMap() {
		// Builds the same two entries as getLoginHostHotMap.
		Map<String, String> map = new HashMap<>();

		map.put(MyReaderHelper.getHostDomain("http://www.gsdata.cn/rank/wxdetail?wxname=cQmB1DySYJnqdi4n"), "http://www.gsdata.cn/rank/wxdetail?wxname=cQmB1DySYJnqdi4n");
		map.put(MyReaderHelper.getHostDomain("https://www.newrank.cn/public/info/detail.html?account=rmrbwx"), "https://www.newrank.cn/public/info/detail.html?account=rmrbwx");

		return map;
	}

	/**
	 * True only when the address equals some constant's myUrl exactly.
	 */
	public static boolean isMyUrl(String url) {
		for (EnumWebHost e : EnumWebHost.values()) {
			if (e.myUrl.equals(url)) return true;
		}
		
		return false;
	}
	
	/**
	 * A null or empty address counts as logged in; only the two login-page patterns yield false,
	 * and every later check also ends in true.
	 */
	public static boolean isLogined(String url) {
		if (url == null || url.length() == 0) return true;
		if (url.matches("^(http|https)\\://u.gsdata.cn/member/login.*")) return false;
		if (url.matches("^(http|https)\\://www.newrank.cn/public/login/login.*")) return false;
		
		if (EnumWebHost.getWebUrl(MyReaderHelper.getHostDomain(url)) == null) return true; // 不处理的站点默认当作登陆了。
		
		if (url.matches("^(http|https)\\://www.gsdata.cn/rank/wxdetail\\?wxname=.*")) return true;
		if (url.matches("^(http|https)\\://www.newrank.cn/public/info/detail.html\\?account=.*")) return true;
		
		return true;
	}

}
