/*
 * Holds one Mr_RssItem row in the string attribute map of Mr_Dao, converting feed-entry values
 * such as dates, Uri links and thumbnail lists into column text. Items carry their feed in the
 * feed_url column. The getters for url, link, author and feed_url pass an empty string as their
 * fallback to get.
 */
package com.dalteria.myreader.db.dao;

import android.net.Uri;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.utils.DateUtils;

import java.util.Date;
import java.util.Map;

public class Mr_RssItem extends Mr_Dao {

	public static String TABLE_NAME = "Mr_RssItem";

	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";

	public static final String AUTHOR = "author";
	public static final String LINK = "link";
	public static final String PUBDATE = "pubDate";
	public static final String MEDIA_THUMBNAIL = "media_thumbnail";
	public static final String CONTENT_ENCODED = "content_encoded";
	public static final String FEED_URL = "feed_url";
	public static final String CREATE_STAMP = "create_stamp";
	public static final String TYPE = "type";

	public static final String TYPE_ACCT = "0";
	public static final String TYPE_ITEM = "1";

	/**
	 * Fragments are appended in column order, and only the last one closes the list. create_stamp,
	 * updatetime and timestamp default to CURRENT_TIMESTAMP when an insert omits them.
	 */
	public static String CREATE_TABLE_SQL = new StringBuffer()
			.append(String.format("CREATE TABLE %s (", TABLE_NAME))
			.append(String.format("%s INTEGER PRIMARY KEY, ", "_id"))
			.append(String.format("%s TEXT, ", FEED_URL))
			.append(String.format("%s TEXT, ", "url"))
			.append(String.format("%s TEXT, ", TITLE))
			.append(String.format("%s TEXT, ", AUTHOR))
			.append(String.format("%s TEXT, ", LINK))
			.append(String.format("%s TEXT, ", DESCRIPTION))
			.append(String.format("%s TEXT, ", PUBDATE))
			.append(String.format("%s TEXT, ", MEDIA_THUMBNAIL))
			.append(String.format("%s TEXT, ", CONTENT_ENCODED))
			.append(String.format("%s TEXT DEFAULT 0, ", "state"))
			.append(String.format("%s TEXT DEFAULT 0, ", TYPE))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ",
					CREATE_STAMP))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ",
					"updatetime"))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)",
					"timestamp")).toString();

	/**
	 * Yields "CREATE INDEX Mr_RssItem_INDEX on Mr_RssItem (url,title,state,updatetime)".
	 */
	public static String CREATE_INDEX_SQL = new StringBuffer()
			.append("CREATE INDEX ").append(TABLE_NAME).append("_INDEX ")
			.append("on ").append(TABLE_NAME).append(" (").append("url")
			.append(",").append(TITLE).append(",").append("state").append(",")
			.append("updatetime").append(")").toString();

	public Mr_RssItem() {
		super();
	}

	public Mr_RssItem(Map<String, String> attributeMap) {
		super();
		this.attributeMap = attributeMap;
	}

	public void setFeedUrl(String url) {
		put(FEED_URL, url);
	}

	public String getFeedUrl() {
		return get(FEED_URL, "");
	}

	@Override
	public void setTitle(String title) {
		put(TITLE, title);
	}

	public void setAuthor(String author) {
		put(AUTHOR, author);
	}

	public String getAuthor() {
		return get(AUTHOR, "");
	}

	/**
	 * Writes two columns from one date: pubDate as yyyy-MM-dd HH:mm:ss text and create_stamp as
	 * epoch milliseconds, so a date one second after the epoch stores "1000". Because of this, a
	 * setCreateStamp call must come after setPubDate if its value is to be kept.
	 */
	public void setPubDate(Date date) {
		put(PUBDATE, DateUtils.format(date, "yyyy-MM-dd HH:mm:ss"));
		setCreateStamp(date.getTime());
	}

	/**
	 * A null Uri becomes an empty string, the same mapping that setLink(Uri) uses.
	 */
	public void setUrl(Uri url) {
		setUrl(url == null ? "" : url.toString());
	}

	public void setUrl(String url) {
		put("url", url);
	}

	public String getUrl() {
		return get("url", "");
	}

	public void setLink(Uri link) {
		setLink(link == null ? "" : link.toString());
	}

	public void setLink(String link) {
		put(LINK, link);
	}

	public String getLink() {
		return get(LINK, "");
	}

	public void setContent(String content) {
		put(CONTENT_ENCODED, content);
	}

	public void setDescription(String description) {
		put(DESCRIPTION, description);
	}

	/**
	 * Joins the array into one CSV string through CsvUtil, since the column holds a single text
	 * value.
	 */
	public void setMediaThumbnails(String[] mediaThumbnails) {
		put(MEDIA_THUMBNAIL, CsvUtil.stringArrayToCsv(mediaThumbnails));
	}

	public void setCreateStamp(long createStamp) {
		put(CREATE_STAMP, String.valueOf(createStamp));
	}
}
