/*
 * Base for the table entities: each column value is held as a string in one map keyed by column
 * name, and typed accessors convert at the edges. Setting null removes the key, and blank values
 * fall back to caller defaults. Tags are packed into one string such as #a#,#b#.
 */
package com.dalteria.myreader.db.dao;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 读者数据库实体基类
 */
public abstract class Mr_Dao implements IReaderDao {

	/**
	 * 列名与值的映射
	 */
	protected Map<String, String> attributeMap = new HashMap<String, String>();

	public Mr_Dao() {
	}

	/**
	 * Keeps the given map itself, so later changes through either reference are seen by both.
	 */
	public Mr_Dao(Map<String, String> attributeMap) {
		this.attributeMap = attributeMap;
	}

	public String get(String key) {
		return this.attributeMap.get(key);
	}

	/**
	 * Returns the stored value unless StringUtils.isBlank rejects it, else defaultValue.
	 */
	public String get(String key, String defaultValue) {
		return !StringUtils.isBlank(this.get(key)) ? this.get(key) : defaultValue;
	}

	/**
	 * A null value deletes the key, so getters then see it as absent.
	 */
	public void put(String key, String value) {
		if (value != null) {
			this.attributeMap.put(key, value);
		} else {
			this.attributeMap.remove(key);
		}
	}

	public String getId() {
		return this.get(ID);
	}

	public void setId(String id) {
		this.put(ID, id);
	}

	/**
	 * A blank state reads as 0, which is INITED; non-numeric text throws NumberFormatException,
	 * and an unknown code gives null.
	 */
	public EnumState getState() {
		return EnumState.getState(Integer.valueOf(get(STATE, "0")));
	}

	public void setState(int state) {
		this.put(STATE, String.valueOf(state));
	}

	public void setState(EnumState state) {
		setState(state.state);
	}

	@Override
	public String getName() {
		// The simple class name equals each subclass's TABLE_NAME, for example Mr_Feed.
		return this.getClass().getSimpleName();
	}

	public String getTitle() {
		return this.get(TITLE);
	}

	public void setTitle(String title) {
		this.put(TITLE, title);
	}

	public void setUpdateTime(String updateTime) {
		this.put("updatetime", updateTime);
	}

	public String getUpdateTime() {
		return this.get("updatetime");
	}

	public String getTimestamp() {
		return this.get("timestamp");
	}

	public void setTimestamp(String timestamp) {
		put("timestamp", timestamp);
	}

	/**
	 * TAGS置为tag数组的值，置空时为""
	 * @param tags
	 */
	public void setTags(String[] tags) {
		if (tags == null) {
			this.put(TAGS, "");
			return;
		}
		
		// Example: {"a","b"} joins to a#,#b and is stored as #a#,#b#; an empty array joins to
		// blank and stores an empty string.
		String strTags = org.apache.commons.lang3.StringUtils.join(tags, "#,#");
		this.put(TAGS, !StringUtils.isBlank(strTags) ? String.format("#%s#", strTags) : "");
	}

	/**
	 * 从T.tags返回标签数组List
	 * @return
	 */
	public String[] getTags() {
		if (StringUtils.isBlank(get(TAGS)))
			return new String[0];

		String tagStr = this.get(TAGS);
		// Stripping one leading and one trailing hash turns #a#,#b# into a#,#b, which splits into
		// a and b.
		tagStr = org.apache.commons.lang3.StringUtils.removeEnd(org.apache.commons.lang3.StringUtils.removeStart(tagStr, "#"), "#");

		return tagStr.split("#,#");
	}

	public static String[] getTags(String tags) {
		if (StringUtils.isBlank(tags)) {
			return new String[0];
		}

		// Unlike the instance version, surrounding whitespace is trimmed before unpacking.
		tags = tags.trim();

		tags = org.apache.commons.lang3.StringUtils.removeEnd(org.apache.commons.lang3.StringUtils.removeStart(tags, "#"), "#");

		return tags.split("#,#");
	}
	
	public static String strTags(String[] tags) {
		if (tags == null || tags.length == 0) return "";
		
		String strTags = org.apache.commons.lang3.StringUtils.join(tags, "#,#");
		return !StringUtils.isBlank(strTags) ? String.format("#%s#", strTags) : "";
	}

	public Map<String, String> getAttributeMap() {
		return attributeMap;
	}

	@Override
	public String toString() {
		return CsvUtil.mapToCsv(attributeMap);
	}

}
