/*
 * Followed source entity, either a whole site or a single account as recorded in the type column,
 * with accessors for its address, author, host and link. The numeric type is kept as text and
 * parsed on read.
 */
package com.dalteria.myreader.db.dao;

import java.util.Map;

public class Mr_FeedFav extends Mr_Dao {
	public static String TABLE_NAME = "Mr_FeedFav";
	
	public static final String HOST_URL = "hosturl";
	public static final String WEIXIN_ID = "weixin_id";
	/**
	 * Same value as IReaderDao.AUTHOR, so either constant names the same column.
	 */
	public static final String AUTHOR = "author";
	public static final String AUTHOR_URL = "author_url";
	
	public static final String HREF_URL = "href";
	
	public static final String TYPE = "type";
	/**
	 * Type codes stored in TYPE; 0 is also the column default.
	 */
	public static final int TYPE_0 = 0;
	public static final int TYPE_SITE = 1;
	public static final int TYPE_ACCT = 2;

	public static String CREATE_TABLE_SQL = new StringBuffer()
			.append(String.format("CREATE TABLE %s (", TABLE_NAME))
			.append(String.format("%s INTEGER PRIMARY KEY, ", ID)) // android必须有个_id
			.append(String.format("%s TEXT, ", TITLE))
			.append(String.format("%s TEXT, ", HOST_URL))
			.append(String.format("%s TEXT, ", WEIXIN_ID))
			.append(String.format("%s TEXT, ", AUTHOR)) // 作者
			.append(String.format("%s TEXT, ", AUTHOR_URL)) // 作者网站
			.append(String.format("%s TEXT, ", URL))
			.append(String.format("%s TEXT, ", HREF_URL))
			.append(String.format("%s TEXT DEFAULT 0, ", STATE))
			.append(String.format("%s TEXT DEFAULT 0, ", TYPE)) // TYPE_0, TYPE_SITE, TYPE_ACCT
			.append(String.format("%s TEXT DEFAULT 0, ", IS_HIDE))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ", UPDATETIME)) // 修改时间
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)", TIMESTAMP)) // 时间戳
			
			.toString();
	
	public Mr_FeedFav() {
	}
	
	/**
	 * Assigns the map directly, with the same effect as Mr_Dao's map constructor.
	 */
	public Mr_FeedFav(Map<String, String> attributeMap) {
		this.attributeMap = attributeMap;
	}

	public void setUrl(String url) {
		this.put(URL, url);
	}

	/**
	 * Returns null when no address is stored, unlike getHref.
	 */
	public String getUrl() {
		return this.get(URL);
	}

	public void setAuthor(String author) {
		this.put(AUTHOR, author);
	}

	public String getAuthor() {
		return this.get(AUTHOR);
	}

	public void setType(int type) {
		this.put(TYPE, String.valueOf(type));
	}

	/**
	 * A blank type reads as 0; non-numeric text throws NumberFormatException.
	 */
	public int getType() {
		return Integer.valueOf(this.get(TYPE, "0"));
	}

	public void setHostUrl(String hostUrl) {
		this.put(HOST_URL, hostUrl);
	}

	public String getHostUrl() {
		return this.get(HOST_URL);
	}

	public void setHref(String href) {
		this.put(HREF_URL, href);
	}

	/**
	 * Falls back to an empty string when the link is blank.
	 */
	public String getHref() {
		return this.get(HREF_URL, "");
	}
}
