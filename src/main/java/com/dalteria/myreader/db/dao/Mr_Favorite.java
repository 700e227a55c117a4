/*
 * Bookmark row holding a title, favicon and address, along with the SQL that creates its table.
 */
package com.dalteria.myreader.db.dao;

public class Mr_Favorite extends Mr_Dao {
	public static String TABLE_NAME = "Mr_Favorite";
	
	public static final String FAVICON = "favicon";
	
	public static final String FAVINDEX = "favindex";
	
	/**
	 * Built once at class load; the hide flag defaults to 0, and both time columns default to the
	 * insert time.
	 */
	public static String CREATE_TABLE_SQL = new StringBuffer()
			.append(String.format("CREATE TABLE %s (", TABLE_NAME))
			.append(String.format("%s INTEGER PRIMARY KEY, ", ID)) // android必须有个_id
			.append(String.format("%s TEXT, ", TITLE))
			.append(String.format("%s TEXT, ", FAVICON)) 
			.append(String.format("%s TEXT, ", URL))
			
			.append(String.format("%s TEXT DEFAULT 0, ", IS_HIDE))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ", UPDATETIME)) // 修改时间
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)", TIMESTAMP)) // 时间戳
			
			.toString();

}
