/*
 * Wraps one Mr_TaskList row in the string attribute map of Mr_Dao, with accessors that write
 * columns such as url, html_src, folder_size and task_type as text. The static CREATE_TABLE_SQL is
 * assembled at class load from TABLE_NAME and the column constants. In the schema, task_type
 * defaults to 1 when no setter has supplied it.
 */
package com.dalteria.myreader.db.dao;

import java.util.Map;

public class Mr_TaskList extends Mr_Dao {
	public static String TABLE_NAME = "Mr_TaskList";

	public static final String ICON = "icon";
	public static final String HTML_SRC = "html_src";
	public static final String FOLDER_SIZE = "folder_size";
	public static final String FILE_LOCATION = "file_location";
	public static final String TASK_TYPE = "task_type";

	public static String CREATE_TABLE_SQL = new StringBuffer()
			.append(String.format("CREATE TABLE %s (", TABLE_NAME))
			.append(String.format("%s INTEGER PRIMARY KEY, ", "_id"))
			.append(String.format("%s TEXT, ", "title"))
			.append(String.format("%s TEXT, ", ICON))
			.append(String.format("%s TEXT, ", FILE_LOCATION))
			.append(String.format("%s TEXT, ", "url"))
			.append(String.format("%s TEXT, ", HTML_SRC))
			.append(String.format("%s TEXT DEFAULT 0, ", "websrc"))
			.append(String.format("%s TEXT DEFAULT 0, ", FOLDER_SIZE))
			.append(String.format("%s TEXT DEFAULT 0, ", "state"))
			.append(String.format("%s TEXT DEFAULT 0, ", "ishide"))
			.append(String.format("%s TEXT DEFAULT 1, ", TASK_TYPE))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ",
					"updatetime"))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)",
					"timestamp")).toString();

	public Mr_TaskList() {
		super();
	}

	/**
	 * Uses the caller's map itself as the row's attributes, so puts on this object show up through
	 * that map.
	 */
	public Mr_TaskList(Map<String, String> attributeMap) {
		super();
		this.attributeMap = attributeMap;
	}

	/**
	 * Stores the number as text, so 3 becomes "3". The enum overload forwards its type field here.
	 */
	public void setTaskType(int taskType) {
		put(TASK_TYPE, String.valueOf(taskType));
	}

	public void setTaskType(EnumTaskType taskType) {
		setTaskType(taskType.type);
	}

	public void setWebSrc(String websrc) {
		put("websrc", websrc);
	}

	public String getWebSrc() {
		return get("websrc");
	}

	public String getUrl() {
		return get("url");
	}

	public void setUrl(String url) {
		put("url", url);
	}

	public void setHtmlSrc(String htmlSrc) {
		put(HTML_SRC, htmlSrc);
	}

	public String getHtmlSrc() {
		return get(HTML_SRC);
	}

	/**
	 * Stored as decimal text under folder_size, a different key from the foldersize column used by
	 * Mr_Offline.
	 */
	public void setFolderSize(long folderSize) {
		put(FOLDER_SIZE, String.valueOf(folderSize));
	}

	public void setFileLocation(String fileLocation) {
		put(FILE_LOCATION, fileLocation);
	}
}
