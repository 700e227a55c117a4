/*
 * Represents a row of the Mr_RssFeed table as the string attribute map of Mr_Dao, with setters
 * that turn feed metadata such as dates, links and TTL into column text. The type column separates
 * the two kinds of row named by TYPE_ACCT and TYPE_ITEM. Because that column is declared DEFAULT
 * 0, a row inserted without a type takes the TYPE_ACCT value.
 */
package com.dalteria.myreader.db.dao;

import android.net.Uri;

import com.dalteria.myreader.utils.DateUtils;

import java.util.Date;
import java.util.Map;

public class Mr_RssFeed extends Mr_Dao {
	public static String TABLE_NAME = "Mr_RssFeed";

	public static final String TITLE = "title";

	public static final String LINK = "link";
	public static final String DESCRIPTION = "description";
	public static final String LANGUAGE = "language";
	public static final String LASTBUILDDATE = "lastBuildDate";
	public static final String COPYRIGHT = "copyright";
	public static final String TTL = "ttl";

	public static final String TYPE = "type"; // type,0 presenta item的来源,1 item

	public static final String TYPE_ACCT = "0";
	public static final String TYPE_ITEM = "1";

	/**
	 * Built once, at class load, from TABLE_NAME and the column constants. The final fragment
	 * closes the column list, so new columns go before it.
	 */
	public static String CREATE_TABLE_SQL = new StringBuffer()
			.append(String.format("CREATE TABLE %s (", TABLE_NAME))
			.append(String.format("%s INTEGER PRIMARY KEY, ", "_id"))
			.append(String.format("%s TEXT, ", TITLE))
			.append(String.format("%s TEXT, ", "url"))
			.append(String.format("%s TEXT, ", LINK))
			.append(String.format("%s TEXT, ", DESCRIPTION))
			.append(String.format("%s TEXT, ", LANGUAGE))
			.append(String.format("%s TEXT, ", LASTBUILDDATE))
			.append(String.format("%s TEXT, ", COPYRIGHT))
			.append(String.format("%s TEXT DEFAULT 0, ", TTL))
			.append(String.format("%s TEXT DEFAULT 0, ", "state"))
			.append(String.format("%s TEXT DEFAULT 0, ", TYPE))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ",
					"updatetime"))
			.append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)",
					"timestamp")).toString();

	public Mr_RssFeed() {
		super();
	}

	public Mr_RssFeed(Map<String, String> attributeMap) {
		super();
		this.attributeMap = attributeMap;
	}

	@Override
	public void setTitle(String title) {
		put(TITLE, title);
	}

	public void setUrl(String url) {
		put("url", url);
	}

	public String getUrl() {
		return get("url", "");
	}

	/**
	 * Stores the date as text in the yyyy-MM-dd HH:mm:ss pattern. Its fixed width and 24-hour
	 * clock make string comparison of this column follow time order.
	 */
	public void setLastBuildDate(Date date) {
		put(LASTBUILDDATE, DateUtils.format(date, "yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * A null Uri is stored as an empty string instead of being passed on.
	 */
	public void setLink(Uri link) {
		setLink(link == null ? "" : link.toString());
	}

	public void setLink(String link) {
		put(LINK, link.toString());
	}

	public void setLanguage(String language) {
		put(LANGUAGE, language);
	}

	public void setTTL(int ttl) {
		put(TTL, String.valueOf(ttl));
	}

	public void setDescription(String description) {
		put(DESCRIPTION, description);
	}
}
