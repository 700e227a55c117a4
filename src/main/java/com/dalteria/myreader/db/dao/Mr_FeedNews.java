/*
 * Fetched article entity with author, host and source address, plus a creation stamp kept apart
 * from the update and timestamp columns. Its schema uses the shared foldersize name for size.
 */
package com.dalteria.myreader.db.dao;

import java.util.Map;

public class Mr_FeedNews extends Mr_Dao {
	public static String TABLE_NAME = "Mr_FeedNews";
	public static final String HOST_URL = "hosturl";
	public static final String WEIXIN_ID = "weixin_id";
	public static final String AUTHOR = "author";
	public static final String AUTHOR_URL = "author_url";
	public static final String TYPE = "type";
	/**
	 * Set from a long via setCreateStamp; the table default is the insert time.
	 */
	public static final String CREATE_STAMP = "create_stamp";
	
	/**
	 * Type, state, hide flag and size default to 0, and the three time columns default to the
	 * insert time.
	 */
	public static String CREATE_TABLE_SQL = new StringBuffer()
			.append(String.format("CREATE TABLE %s (", TABLE_NAME))
			.append(String.format("%s INTEGER PRIMARY KEY, ", ID)) // android必须有个_id
			.append(String.format("%s TEXT, ", TITLE))
			.append(String.format("%s TEXT, ", URL))
			.append(String.format("%s TEXT, ", HOST_URL))
			.append(String.format("%s TEXT, ", WEIXIN_ID))
			.append(String.format("%s TEXT, ", AUTHOR)) // 作者
			.append(String.format("%s TEXT, ", AUTHOR_URL)) // 作者网站
			
			
			.append(String.format("%s TEXT DEFAULT 0, ", FOLDER_SIZE))
			.append(String.format("%s TEXT DEFAULT 0, ", TYPE))
			.append(String.format("%s TEXT DEFAULT 0, ", STATE))
			.append(String.format("%s TEXT DEFAULT 0, ", IS_HIDE))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ", CREATE_STAMP)) // 创建时间
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ", UPDATETIME)) // 修改时间
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)", TIMESTAMP)) // 时间戳
			
			.toString();
	
	public Mr_FeedNews() {}
	
	/**
	 * Hands the map to Mr_Dao, which keeps that same instance.
	 */
	public Mr_FeedNews(Map<String, String> map) {
		super(map);
	}
	
	public void setAuthor(String author) {
		put(AUTHOR, author);
	}
	
	public void setAuthorUrl(String authorUrl) {
		put(AUTHOR_URL, authorUrl);
	}
	
	public void setUrl(String url) {
		this.put(URL, url);
	}
	
	/**
	 * Blank addresses come back as an empty string.
	 */
	public String getUrl() {
		return this.get(URL, "");
	}
	
	public void setFolderSize(String folderSize) {
		this.put(FOLDER_SIZE, folderSize);
	}
	
	public void setHostUrl(String hostUrl) {
		this.put(HOST_URL, hostUrl);
	}
	
	/**
	 * Stored as the decimal text of the long, so 1500 becomes "1500".
	 */
	public void setCreateStamp(long createStamp) {
		this.put(CREATE_STAMP, String.valueOf(createStamp));
	}

}
