/*
 * Lifecycle states of stored rows, each with an integer code, which is saved as text in the state
 * column, and a display label.
 */
package com.dalteria.myreader.db.dao;

public enum EnumState {
	DELETED(-1, "已删除"),
	INITED(0, ""),
	DOING(1, "正在下载"),
	PAUSE(2, "暂停"),
	DONE(3, "已完成"),
	HIDE(4, "隐藏");
	
	/**
	 * 序号
	 */
	public int state;
	
	/**
	 * 状态显示值
	 */
	public String title;

	private EnumState(int state, String title) {
		this.state = state;
		this.title = title;
	}

	/**
	 * Looks up a state by numeric code; any code outside -1 to 4 gives null.
	 */
	public static EnumState getState(int state) {
		for (EnumState e : EnumState.values()) {
			if (e.state == state)
				return e;
		}
		
		return null;
	}

	public static String getTitle(String state) {
		for (EnumState e : EnumState.values()) {
			if (String.valueOf(e.state).equals(state))
				return e.title;
		}
		
		return null;
	}

	/**
	 * Unlike the int overload, this matches the display label, not the code, and gives null when
	 * nothing matches.
	 */
	public static EnumState getState(String title) {
		for (EnumState e : EnumState.values()) {
			if (e.title.equals(title))
				return e;
		}
		
		return null;
	}
}
