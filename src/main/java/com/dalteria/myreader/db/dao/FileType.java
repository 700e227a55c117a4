/*
 * Tells files from folders by an integer code; getState maps 0 or 1 back, and any other code gives
 * null.
 */
package com.dalteria.myreader.db.dao;

public enum FileType {
	FILE(0),
	FOLDER(1);

	/**
	 * 序号
	 */
	public int type;

	private FileType(int type) {
		this.type = type;
	}

	public static FileType getState(int type) {
		for (FileType e : FileType.values()) {
			if (e.type == type)
				return e;
		}
		
		return null;
	}

}
