/*
 * Models one Mr_WebSite row in the Mr_Dao attribute map, exposing url, favicon and a numeric type
 * whose TYPE_PHOTO, TYPE_VIDEO and TYPE_ALL values are stored as text.
 */
package com.dalteria.myreader.db.dao;

public class Mr_WebSite extends Mr_Dao {
	public static String TABLE_NAME = "Mr_WebSite";

	public static final String TYPE = "type";
	public static final String FAVICON = "favicon";
	public static final String SIZE = "size";

	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_ALL = 2;

	/**
	 * The type column defaults to 0, the same value as TYPE_PHOTO, when an insert leaves it out.
	 */
	public static String CREATE_TABLE_SQL = new StringBuffer()
			.append(String.format("CREATE TABLE %s (", TABLE_NAME))
			.append(String.format("%s INTEGER PRIMARY KEY, ", "_id"))
			.append(String.format("%s TEXT, ", "title"))
			.append(String.format("%s TEXT, ", FAVICON))
			.append(String.format("%s TEXT, ", "url"))
			.append(String.format("%s TEXT DEFAULT 0, ", TYPE))
			.append(String.format("%s TEXT DEFAULT 0, ", "state"))
			.append(String.format("%s TEXT DEFAULT 0, ", SIZE))
			.append(String.format("%s TEXT DEFAULT 0, ", "ishide"))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ",
					"updatetime"))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)",
					"timestamp")).toString();

	public void setUrl(String url) {
		put("url", url);
	}

	public String getUrl() {
		return get("url");
	}

	public void setFavicon(String favicon) {
		put(FAVICON, favicon);
	}

	public String getFavicon() {
		return get(FAVICON);
	}

	public void setType(int type) {
		put(TYPE, String.valueOf(type));
	}

	/**
	 * Falls back to "0" and parses with Integer.valueOf, so a stored "1" returns TYPE_VIDEO and
	 * non-numeric text throws NumberFormatException.
	 */
	public int getType() {
		return Integer.valueOf(get(TYPE, "0"));
	}
}
