/*
 * Shared column-name constants and the minimal accessors every stored entity exposes, with values
 * carried as strings in an attribute map.
 */
package com.dalteria.myreader.db.dao;

import java.util.Map;

/**
 * sqlite3 android
 */
public interface IReaderDao {
	/**
	 * android数据库必须有的id字段。是sqlite3 rowid的别名
	 */
	String ID = "_id";
	
	/**
	 * view显示的名称
	 */
	String TITLE = "title";

	/**
	 * 相关网址
	 */
	String URL = "url";
	
	/**
	 * 文件下载大小
	 */
	String FOLDER_SIZE = "foldersize";
	
	/**
	 * Holds the decimal code of an EnumState, written by Mr_Dao.setState.
	 */
	String STATE = "state";
	String TIMESTAMP = "timestamp";

	/**
	 * 修改时间
	 */
	String UPDATETIME = "updatetime";
	
	/**
	 * 用户自定义标签，以#,分隔，# 然后join起来
	 * eg:"#aaa#,#bbb#,#ccc#)
	 */
	String TAGS = "tags";
	
	/**
	 * 从哪个网站(哪本书)抓取的？这里标识书名(标识的非网址)
	 */
	String WEBSRC = "websrc";
	/**
	 * Created as a text column defaulting to 0 in each table that declares it.
	 */
	String IS_HIDE = "ishide";

	/**
	 * 作者名称
	 */
	String AUTHOR = "author";
	
	public Map<String, String> getAttributeMap();
	
	public String getId();
	
	/**
	 * DB表名称
	 * @return
	 */
	public String getName();
	
	public String getTitle();
	public void setTitle(String title);
	
	public String getTimestamp();
	
}
