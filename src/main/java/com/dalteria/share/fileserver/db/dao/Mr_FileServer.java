package com.dalteria.share.fileserver.db.dao;

import com.dalteria.myreader.db.dao.FileType;
import com.dalteria.myreader.db.dao.Mr_Dao;

import java.util.Map;

/**
 * A file or folder shared by the LAN file server (req_type 0), or one received from another device (req_type 1).
 */
public class Mr_FileServer extends Mr_Dao {
	public static String TABLE_NAME = "Mr_FileServer";

	public static final String FILE_LOCATION = "file_location";
	public static final String MD5 = "md5";
	public static final String FILE_TYPE = "filetype";
	public static final String REQ_TYPE = "req_type";

	public static String CREATE_TABLE_SQL = new StringBuffer()
			.append(String.format("CREATE TABLE %s (", TABLE_NAME))
			.append(String.format("%s INTEGER PRIMARY KEY, ", ID)) // = rowid android必须用_id
			.append(String.format("%s TEXT, ", TITLE)) // 文件名称
			.append(String.format("%s TEXT, ", FILE_LOCATION)) // 本地路径
			.append(String.format("%s TEXT, ", URL)) // 下载网址
			.append(String.format("%s TEXT, ", MD5))
			.append(String.format("%s TEXT, ", AUTHOR)) // 共享者

			.append(String.format("%s TEXT, ", TAGS)) // 自定义标签

			.append(String.format("%s TEXT DEFAULT 0, ", FILE_TYPE)) // FileType.type
			.append(String.format("%s TEXT DEFAULT 0, ", REQ_TYPE)) // 0 共享, 1 接收
			.append(String.format("%s TEXT DEFAULT 0, ", FOLDER_SIZE))

			.append(String.format("%s TEXT DEFAULT 0, ", STATE))
			.append(String.format("%s TEXT DEFAULT 0, ", IS_HIDE))

			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ", UPDATETIME))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)", TIMESTAMP))

			.toString();

	public static String CREATE_INDEX_SQL = new StringBuffer()
			.append("CREATE INDEX ").append(TABLE_NAME).append("_INDEX ")
			.append("on ").append(TABLE_NAME).append(" (")
			.append(MD5).append(",")
			.append(FILE_LOCATION).append(",")
			.append(STATE).append(",")
			.append(UPDATETIME).append(")")
			.toString();

	public Mr_FileServer() {
		super();
	}

	public Mr_FileServer(Map<String, String> attributeMap) {
		super();
		this.attributeMap = attributeMap;
	}

	public String getLocation() {
		return this.get(FILE_LOCATION);
	}

	public void setLocation(String location) {
		this.put(FILE_LOCATION, location);
	}

	public void setAuthor(String author) {
		this.put(AUTHOR, author);
	}

	public void setFolderSize(long folderSize) {
		this.put(FOLDER_SIZE, String.valueOf(folderSize));
	}

	public String getFileMD5() {
		return this.get(MD5);
	}

	public void setFileMD5(String md5) {
		this.put(MD5, md5);
	}

	public void setUrl(String url) {
		this.put(URL, url);
	}

	public void setFileType(FileType fileType) {
		this.put(FILE_TYPE, String.valueOf(fileType.type));
	}

	public void setReqType(int reqType) {
		this.put(REQ_TYPE, String.valueOf(reqType));
	}

}
