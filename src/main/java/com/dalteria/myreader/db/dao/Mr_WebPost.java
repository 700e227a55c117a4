/*
 * Describes one Mr_WebPost row as the string attribute map of Mr_Dao, holding site and post
 * identifiers, URLs, a caption and a file location. Setters convert typed values to text for the
 * columns built by CREATE_TABLE_SQL. The map-taking constructor hands its map to the Mr_Dao
 * constructor rather than assigning the field itself.
 */
package com.dalteria.myreader.db.dao;

import java.util.Map;

public class Mr_WebPost extends Mr_Dao {
	public static String TABLE_NAME = "Mr_WebPost";

	public static final String WEBSITE_ID = "website_id";
	public static final String POST_ID = "post_id";
	public static final String POST_URL = "post_url";
	public static final String CAPTION = "caption";
	public static final String PHOTO_URL = "photo_url";
	public static final String THUMBNAIL_URL = "thumbnail_url";
	public static final String TYPE = "type";
	public static final String FILE_LOCATION = "file_location";
	public static final String SIZE = "size";

	/**
	 * type, state, size and ishide default to 0, and updatetime and timestamp default to
	 * CURRENT_TIMESTAMP. Only the final fragment closes the column list.
	 */
	public static String CREATE_TABLE_SQL = new StringBuffer()
			.append(String.format("CREATE TABLE %s (", TABLE_NAME))
			.append(String.format("%s INTEGER PRIMARY KEY, ", "_id"))
			.append(String.format("%s TEXT, ", "title"))
			.append(String.format("%s TEXT, ", WEBSITE_ID))
			.append(String.format("%s TEXT, ", POST_ID))
			.append(String.format("%s TEXT, ", POST_URL))
			.append(String.format("%s TEXT, ", PHOTO_URL))
			.append(String.format("%s TEXT, ", THUMBNAIL_URL))
			.append(String.format("%s TEXT, ", CAPTION))
			.append(String.format("%s TEXT, ", FILE_LOCATION))
			.append(String.format("%s TEXT DEFAULT 0, ", TYPE))
			.append(String.format("%s TEXT DEFAULT 0, ", "state"))
			.append(String.format("%s TEXT DEFAULT 0, ", SIZE))
			.append(String.format("%s TEXT DEFAULT 0, ", "ishide"))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ",
					"updatetime"))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)",
					"timestamp")).toString();

	public Mr_WebPost() {
		super();
	}

	public Mr_WebPost(Map<String, String> map) {
		super(map);
	}

	public void setSiteId(String id) {
		put(WEBSITE_ID, id);
	}

	public void setPostId(String id) {
		put(POST_ID, id);
	}

	public void setPostUrl(String url){
		put(POST_URL,url);
	}
	
	public String getPostUrl(){
		return get(POST_URL);
	}
	
	public void setPhotoUrl(String url) {
		put(PHOTO_URL, url);
	}

	public String getPhotoUrl() {
		return get(PHOTO_URL);
	}

	public void setCaption(String caption) {
		put(CAPTION, caption);
	}

	public String getCaption() {
		return get(CAPTION);
	}

	public void setThumbnailUrl(String url) {
		put(THUMBNAIL_URL, url);
	}

	/**
	 * Stores the int as decimal text, so 2 becomes "2" in the type column.
	 */
	public void setType(int type) {
		put(TYPE, String.valueOf(type));
	}

	/**
	 * Unlike setType, this takes a ready-made string and stores it unchanged.
	 */
	public void setSize(String size) {
		put(SIZE, size);
	}

	public void setFileLocation(String location) {
		put(FILE_LOCATION, location);
	}

	/**
	 * Passes an empty string as the fallback to get.
	 */
	public String getFileLocation() {
		return get(FILE_LOCATION, "");
	}
	
	/**
	 * Writes the state key directly as decimal text, so 1 becomes "1".
	 */
	@Override
	public void setState(int state) {
		put("state",String.valueOf(state));
	}

	@Override
	public void setTimestamp(String timestamp) {
		put("timestamp", timestamp);
	}
}
