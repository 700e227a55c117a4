/*
 * Downloaded feed item entity: the text of its table schema plus setters that write location, base
 * directory, thumbnail, address and size into the shared attribute map.
 */
package com.dalteria.myreader.db.dao;

/**
 * feed entity
 */
public class Mr_Feed extends Mr_Dao {
	public static String TABLE_NAME = "Mr_Feed";
	public static final String FILE_LOCATION = "file_location";
	public static final String THUMBNAIL = "thumbnail";
	public static final String BASE_DIR = "basedir";
	/**
	 * Shadows IReaderDao.FOLDER_SIZE, so this table's size column is named folder_size rather than
	 * foldersize.
	 */
	public static final String FOLDER_SIZE = "folder_size";
	
	/**
	 * Size, state and hide flag start at 0, while update time and timestamp take the current time
	 * when a row is inserted.
	 */
	public static String CREATE_TABLE_SQL = new StringBuffer()
			.append(String.format("CREATE TABLE %s (", TABLE_NAME))
			.append(String.format("%s INTEGER PRIMARY KEY, ", ID)) // = rowid android必须用_id
			.append(String.format("%s TEXT, ", TITLE))
			.append(String.format("%s TEXT, ", FILE_LOCATION))
			.append(String.format("%s TEXT, ", THUMBNAIL))
			.append(String.format("%s TEXT, ", URL))
			.append(String.format("%s TEXT, ", BASE_DIR))
			.append(String.format("%s TEXT DEFAULT 0, ", FOLDER_SIZE))
			.append(String.format("%s TEXT DEFAULT 0, ", STATE))
			
			.append(String.format("%s TEXT DEFAULT 0, ", IS_HIDE))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ", UPDATETIME))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)", TIMESTAMP))
			
			.toString();
	
	/**
	 * Like every setter here, passing null removes the key via put.
	 */
	public void setLocation(String location) {
		this.put(FILE_LOCATION, location);
	}
	
	public void setBaseDir(String baseDir) {
		this.put(BASE_DIR, baseDir);
	}
	
	public void setThumbnail(String thumbnail) {
		put(THUMBNAIL, thumbnail);
	}
	
	public void setUrl(String url) {
		this.put(URL, url);
	}
	
	public void setFolderSize(String folderSize) {
		this.put(FOLDER_SIZE, folderSize);
	}
	
}
