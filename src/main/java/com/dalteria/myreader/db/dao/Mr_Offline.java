/*
 * Maps one Mr_Offline table row onto the string attribute map inherited from Mr_Dao. Each accessor
 * reads or writes one column key, converting numbers to and from text. The static SQL strings are
 * built once, at class load, from TABLE_NAME and the column constants, which is why those
 * constants are declared above them.
 */
package com.dalteria.myreader.db.dao;

import java.util.Map;

public class Mr_Offline extends Mr_Dao {
	public static String TABLE_NAME = "Mr_Offline";

	public static final String FILE_LOCATION = "file_location"; // 本地存储路径
	public static final String THUMBNAIL = "thumbnail";
	public static final String AUTHOR = "author";
	public static final String BASE_DIR = "basedir";

	/**
	 * Every column fragment ends in ", " except the last, which closes the column list, so a new
	 * column must go before the timestamp line.
	 */
	public static String CREATE_TABLE_SQL = new StringBuffer()
			.append(String.format("CREATE TABLE %s (", TABLE_NAME))
			.append(String.format("%s INTEGER PRIMARY KEY, ", "_id"))
			.append(String.format("%s TEXT, ", "title"))
			.append(String.format("%s TEXT, ", AUTHOR))
			.append(String.format("%s TEXT, ", FILE_LOCATION))
			.append(String.format("%s TEXT, ", THUMBNAIL))
			.append(String.format("%s TEXT, ", "url"))
			.append(String.format("%s TEXT, ", BASE_DIR))
			.append(String.format("%s TEXT, ", "tags"))
			.append(String.format("%s TEXT DEFAULT 0, ", "websrc"))
			.append(String.format("%s TEXT DEFAULT 0, ", "foldersize"))
			.append(String.format("%s TEXT DEFAULT 0, ", "state"))
			.append(String.format("%s TEXT DEFAULT 0, ", "ishide"))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ",
					"updatetime"))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)",
					"timestamp")).toString();

	/**
	 * Yields "CREATE INDEX Mr_Offline_INDEX on Mr_Offline
	 * (url,title,foldersize,state,updatetime)". Its column names are literals, so they must be
	 * kept in step with CREATE_TABLE_SQL by hand.
	 */
	public static String CREATE_INDEX_SQL = new StringBuffer()
			.append("CREATE INDEX ").append(TABLE_NAME).append("_INDEX ")
			.append("on ").append(TABLE_NAME).append(" (").append("url")
			.append(",").append("title").append(",").append("foldersize")
			.append(",").append("state").append(",").append("updatetime")
			.append(")").toString();

	public Mr_Offline() {
		super();
	}

	/**
	 * Keeps the caller's map itself as the attributes, so later puts on this object change that
	 * same map.
	 */
	public Mr_Offline(Map<String, String> attributeMap) {
		super();
		this.attributeMap = attributeMap;
	}

	public void setWebSrc(String webSrc) {
		put("websrc", webSrc);
	}

	public String getWebSrc() {
		return get("websrc");
	}

	public String getLocation() {
		return get(FILE_LOCATION);
	}

	public void setLocation(String location) {
		put(FILE_LOCATION, location);
	}

	public String getThumbnail() {
		return get(THUMBNAIL);
	}

	public void setThumbnail(String thumbnail) {
		put(THUMBNAIL, thumbnail);
	}

	public String getUrl() {
		return get("url");
	}

	public void setUrl(String url) {
		put("url", url);
	}

	/**
	 * Parses the stored text, passing "0" as the fallback to get. A stored "1048576" yields
	 * 1048576, and a non-numeric value throws NumberFormatException.
	 */
	public long getFolderSize() {
		return Long.parseLong(get("foldersize", "0"));
	}
	
	public void setFolderSize(long folderSize){
		put("foldersize",String.valueOf(folderSize));
	}

	public void setBaseDir(String baseDir) {
		put(BASE_DIR, baseDir);
	}

	public String getBaseDir() {
		return get(BASE_DIR);
	}

	public void setAuthor(String author) {
		put(AUTHOR,author);
	}
	
	public String getAuthor(){
		return get(AUTHOR);
	}

}
