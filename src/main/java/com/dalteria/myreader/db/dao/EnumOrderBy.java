/*
 * Sort choices for listings, each pairing a column name with a display label; toString gives the
 * column name.
 */
package com.dalteria.myreader.db.dao;

public enum EnumOrderBy {
	TITLE("title", "按标题排序"),
	URL("url", "按网址排序"),
	DATE("date", "按修改时间排序"),
	SIZE("size", "按文件大小排序"),
	CREATE("create", "按创建时间排序"),
	AUTHOR("author", "按作者排序");
	
	/**
	 * 排序字段
	 */
	public String value;
	
	/**
	 * 排序显示值
	 */
	public String title;

	private EnumOrderBy(String value, String title) {
		this.value = value;
		this.title = title;
	}
	
	@Override
	public String toString() {
		return value;
	}

	/**
	 * Maps a column name back to its label by exact match, giving null when nothing matches.
	 */
	public static String getTitle(String value) {
		for (EnumOrderBy e : EnumOrderBy.values()) {
			if (String.valueOf(e.value).equals(value))
				return e.title;
		}
		
		return null;
	}
}
