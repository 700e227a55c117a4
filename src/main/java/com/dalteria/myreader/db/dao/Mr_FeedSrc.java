/*
 * Feed source entity describing one source: title, account id, description, icon, address and
 * handler, with the schema for its table.
 */
package com.dalteria.myreader.db.dao;

/**
 * feed entity
 */
public class Mr_FeedSrc extends Mr_Dao {
	public static String TABLE_NAME = "Mr_FeedSrc";
	
	public static final String DESC = "desc";
	public static final String ICON = "icon";
	public static final String WEIXIN_ID = "weixin_id";
	/**
	 * Plain text column; this class only stores and returns it.
	 */
	public static final String HANDLER = "handler";
	public static final String TYPE = "type";
	
	/**
	 * Only state and hide flag get a 0 default; description, icon, address and handler stay null
	 * until set.
	 */
	public static String CREATE_TABLE_SQL = new StringBuffer()
			.append(String.format("CREATE TABLE %s (", TABLE_NAME))
			.append(String.format("%s INTEGER PRIMARY KEY, ", ID)) // android必须有个_id
			
			.append(String.format("%s TEXT, ", TITLE))
			.append(String.format("%s TEXT, ", WEIXIN_ID)) // 微信号
			.append(String.format("%s TEXT, ", DESC))
			.append(String.format("%s TEXT, ", ICON))
			.append(String.format("%s TEXT, ", URL))
			
			.append(String.format("%s TEXT, ", HANDLER))
			.append(String.format("%s TEXT DEFAULT 0, ", STATE))
			.append(String.format("%s TEXT DEFAULT 0, ", IS_HIDE))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ", UPDATETIME)) // 修改时间
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)", TIMESTAMP)) // 时间戳
			
			.toString();
	
	/**
	 * Getters here return null when the key is absent, with no default.
	 */
	public String getDesc() {
		return this.get(DESC);
	}
	
	public void setDesc(String desc) {
		this.put(DESC, desc);
	}
	
	public String getIcon() {
		return this.get(ICON);
	}
	
	public void setIcon(String icon) {
		this.put(ICON, icon);
	}
	
	public String getUrl() {
		return this.get(URL);
	}
	
	/**
	 * Setters pass through put, so null clears the entry.
	 */
	public void setUrl(String url) {
		this.put(URL, url);
	}
	
	public String getHandler() {
		return this.get(HANDLER);
	}
	
	public void setHandler(String handler) {
		this.put(HANDLER, handler);
	}
	
}
