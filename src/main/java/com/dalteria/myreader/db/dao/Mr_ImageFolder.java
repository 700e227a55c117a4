/*
 * Local image folder entity: path, source address, checksum, tags, reading position and per-folder
 * sort and page settings, plus schema and index statements. Numeric fields are stored as text and
 * parsed by the typed getters with a 0 default.
 */
package com.dalteria.myreader.db.dao;

public class Mr_ImageFolder extends Mr_Dao {
	public static String TABLE_NAME = "Mr_ImageFolder";
	
	public static final String FILE_LOCATION = "file_location";
	public static final String MD5 = "md5";
	public static final String IMAGE_POS = "image_position";
	public static final String ORDER_TYPE = "order_type";
	/**
	 * Holds one of the EnumOrderBy column names; its schema default names date, the value of
	 * EnumOrderBy.DATE.
	 */
	public static final String ORDERBY_TYPE = "orderby_type";
	public static final String PAGE_SIZE = "page_size";
	
	/**
	 * Page size defaults to 30, and image position, order, size, state and hide flag default to 0.
	 */
	public static String CREATE_TABLE_SQL = new StringBuffer()
			.append(String.format("CREATE TABLE %s (", TABLE_NAME))
			.append(String.format("%s INTEGER PRIMARY KEY, ", ID)) // = rowid android必须用_id
			.append(String.format("%s TEXT, ", TITLE)) // 标题：名称
			.append(String.format("%s TEXT, ", FILE_LOCATION)) // 本地路径
			.append(String.format("%s TEXT, ", URL)) // 源网址
			.append(String.format("%s TEXT, ", MD5))
			
			.append(String.format("%s TEXT, ", TAGS)) // 自定义标签
			
			.append(String.format("%s TEXT DEFAULT 0, ", IMAGE_POS))
			.append(String.format("%s TEXT DEFAULT 0, ", ORDER_TYPE))
			.append(String.format("%s TEXT DEFAULT date, ", ORDERBY_TYPE))
			
			.append(String.format("%s TEXT DEFAULT 0, ", FOLDER_SIZE))
			
			.append(String.format("%s TEXT DEFAULT 0, ", STATE))
			.append(String.format("%s TEXT DEFAULT 0, ", IS_HIDE))

			.append(String.format("%s TEXT DEFAULT 30, ", PAGE_SIZE))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ", UPDATETIME))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)", TIMESTAMP))

			.toString();

	/**
	 * Yields CREATE INDEX Mr_ImageFolder_INDEX on Mr_ImageFolder
	 * (url,title,foldersize,state,updatetime); url leads the composite key, so lookups constrained
	 * on url can use it first.
	 */
	public static String CREATE_INDEX_SQL = new StringBuffer()
			.append("CREATE INDEX ").append(TABLE_NAME).append("_INDEX ")
			.append("on ").append(TABLE_NAME).append(" (")
			.append(URL).append(",")
			.append(TITLE).append(",")
			.append(FOLDER_SIZE).append(",")

			.append(STATE).append(",")
			.append(UPDATETIME).append(")")
			.toString();


	public String getLocation() {
		return this.get(FILE_LOCATION);
	}
	
	public void setLocation(String location) {
		this.put(FILE_LOCATION, location);
	}
	
	/**
	 * A blank size reads as 0; text that is not a whole number throws NumberFormatException.
	 */
	public long getFolderSize() {
		return Long.parseLong(this.get(FOLDER_SIZE, "0"));
	}
	
	public void setFolderSize(long folderSize) {
		this.put(FOLDER_SIZE, String.valueOf(folderSize));
	}
	
	public void setImagePos(int pos) {
		this.put(IMAGE_POS, String.valueOf(pos));
	}
	
	/**
	 * A blank position reads as 0.
	 */
	public int getImagePos() {
		return Integer.valueOf(this.get(IMAGE_POS, "0"));
	}
	
	public void setOrder(String order) {
		this.put(ORDER_TYPE, order);
	}
	
	/**
	 * Returns null until set on this object; the table default applies only to inserted rows.
	 */
	public String getOrder() {
		return this.get(ORDER_TYPE);
	}
	
	public void setOrderBy(String orderBy) {
		this.put(ORDERBY_TYPE, orderBy);
	}
	
	public String getOrderBy() {
		return this.get(ORDERBY_TYPE);
	}
	
}
