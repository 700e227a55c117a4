/*
 * Kinds of offline task, each with an integer code and a display label; lookups go by code or by
 * label.
 */
package com.dalteria.myreader.db.dao;

/**
 * 离线任务类型
 */
public enum EnumTaskType {
	OFFLINE(1, "离线任务"),
	WEBZIP(2, "整站下载");
	/**
	 * 序号
	 */
	public int type;
	
	/**
	 * 类型显示值
	 */
	public String title;

	private EnumTaskType(int type, String title) {
		this.type = type;
		this.title = title;
	}

	/**
	 * Returns the type with the given code, or null for any code other than 1 or 2.
	 */
	public static EnumTaskType getState(int type) {
		for (EnumTaskType e : EnumTaskType.values()) {
			if (e.type == type)
				return e;
		}
		
		return null;
	}

	/**
	 * Compares the decimal text of each code, so "2" finds WEBZIP.
	 */
	public static String getTitle(String type) {
		for (EnumTaskType e : EnumTaskType.values()) {
			if (String.valueOf(e.type).equals(type))
				return e.title;
		}
		
		return null;
	}

	/**
	 * Matches the display label exactly.
	 */
	public static EnumTaskType getState(String title) {
		for (EnumTaskType e : EnumTaskType.values()) {
			if (e.title.equals(title))
				return e;
		}
		
		return null;
	}
	
}
