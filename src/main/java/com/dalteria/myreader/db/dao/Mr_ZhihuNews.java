/*
 * Holds one Mr_ZhihuNews row in the Mr_Dao attribute map, with accessors for nid, share_url,
 * gaprefix and type that each read or write a single column key.
 */
package com.dalteria.myreader.db.dao;

public class Mr_ZhihuNews extends Mr_Dao {
	public static String TABLE_NAME = "Mr_ZhihuNews";

	public static final String NID = "nid";
	public static final String GAPREFIX = "gaprefix";
	public static final String TYPE = "type";
	public static final String SHAREURL = "share_url";

	/**
	 * Built at class load from TABLE_NAME and the column constants. state, type and ishide default
	 * to 0, and only the last fragment closes the column list.
	 */
	public static String CREATE_TABLE_SQL = new StringBuffer()
			.append(String.format("CREATE TABLE %s (", TABLE_NAME))
			.append(String.format("%s INTEGER PRIMARY KEY, ", "_id"))
			.append(String.format("%s TEXT, ", NID))
			.append(String.format("%s TEXT, ", "title"))
			.append(String.format("%s TEXT, ", "url"))
			.append(String.format("%s TEXT, ", GAPREFIX))
			.append(String.format("%s TEXT, ", SHAREURL))
			.append(String.format("%s TEXT DEFAULT 0, ", "state"))
			.append(String.format("%s TEXT DEFAULT 0, ", TYPE))
			.append(String.format("%s TEXT DEFAULT 0, ", "ishide"))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ",
					"updatetime"))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)",
					"timestamp")).toString();

	public void setNID(String nid) {
		put(NID, nid);
	}

	public String getNID() {
		return get(NID);
	}

	public void setGaPrefix(String gaprefix) {
		put(GAPREFIX, gaprefix);
	}

	/**
	 * Stores the int as decimal text, so 5 becomes "5".
	 */
	public void setType(int type) {
		put(TYPE, String.valueOf(type));
	}

	public void setShareUrl(String shareUrl) {
		put(SHAREURL, shareUrl);
	}

	public String getShareUrl() {
		return get(SHAREURL);
	}
}
