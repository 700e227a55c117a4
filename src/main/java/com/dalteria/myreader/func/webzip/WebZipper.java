package com.dalteria.myreader.func.webzip;

import android.content.Context;

import com.dalteria.myreader.api.EventCallback;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_WebPost;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.StringUtils;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads every post of one website into a folder named after it and reports progress through
 * the callback.
 */
public class WebZipper {

	private String title = "";
	private EventCallback eventCallback;
	private volatile boolean isCancelled = false;	

	public WebZipper(EventCallback cb) {
		this.eventCallback = cb;
	}
	
	public void cancel(){
		isCancelled = true;
	}
	
	public void resetState(){
		title = "";
		isCancelled = false;
	}
	
	public String getPageTitle(){
		return title;
	}
	
	public boolean isCancelled(){
		return isCancelled;
	}

	public String formatUrl(String url) {
		String s = url.replaceAll("[:]", "");
		s = s.replaceAll("[/]", ".");
		return s;
	}

	/**
	 * A URL without a slash is returned whole, and one ending in a slash gives "".
	 */
	public String getUrlName(String url) {
		return url.substring(url.lastIndexOf("/") + 1, url.length());
	}

	/**
	 * Maps each attempted URL to 0 for success or 1 for failure, in query order. Blacklisted URLs
	 * and posts already done or deleted are left out. Blank arguments or no rows give an empty,
	 * immutable map.
	 */
	public Map<String, Integer> fetchUrls(Context context, String websiteName, String _id) {
		if (StringUtils.isBlank(websiteName)||StringUtils.isBlank(_id)) {
			return Collections.emptyMap();
		}
		// This is set before the query, so getPageTitle reports the site even when nothing gets
		// downloaded.
		this.title = websiteName;
		// escape single quotes so the id cannot break out of the SQL literal
		String sql = String.format("SELECT * FROM %s WHERE %s = '%s' ORDER BY %s DESC", Mr_WebPost.TABLE_NAME,
				"website_id", _id.replace("'", "''"),"_id");
		List<Map<String, String>> rs = DataBaseProxy.getInstance(context).dbQuery(sql);
		if (rs == null || rs.size() == 0) {
			eventCallback.onProgressMessage("无下载数据:" + websiteName);
			return Collections.emptyMap();
		}
		AtomicLong finished = new AtomicLong(0);
		int size = rs.size();
		Map<String, Integer> errMap = new LinkedHashMap<>();
		File dirPath = new File(DirectoryHelper.getWebSiteFolder(), formatUrl(websiteName));
		for (int i = 0; i < size; i++) {
			if (isCancelled) break;
			String subtitle = rs.get(i).get("title");
			String url = rs.get(i).get("photo_url");
			EnumState state = new Mr_WebPost(rs.get(i)).getState();
			try {
				// Skipped URLs, and posts already done or deleted, get no progress message and no
				// entry in errMap.
				if(DirectoryHelper.inBlacklist(url, 0) || state == EnumState.DONE || state == EnumState.DELETED) continue;
				eventCallback.onProgressMessage(String.format("开始下载第%s/%s个: %s", i+1,size,subtitle));
				Map<String, String> value1Map = new HashMap<>();
				value1Map.put("title", subtitle);
				value1Map.put("state", String.valueOf(EnumState.INITED.state));
				eventCallback.addLinkToList(url, value1Map);
				
				File destFile = new File(dirPath, FileUtils.getFileName(url));
				// download to a temporary file first, then rename it to the target
				String path = destFile.getCanonicalPath()+".tmp";
				File tmpFile = new File(path);
				FileUtils.copyURLToFile(new URL(url), tmpFile, 3000, 3000);
				tmpFile.renameTo(destFile);
				// Success is recorded before the database update. If that update throws, the catch
				// overwrites this entry with 1.
				errMap.put(url, 0);
				Mr_WebPost md = new Mr_WebPost();
				md.setState(EnumState.DONE);
				md.setFileLocation(destFile.getCanonicalPath());
				md.setSize(FileUtils.getFileSize(destFile.length()));
				md.setUpdateTime(DateUtils.getCurrentTime());
				Map<String,String> whereCause = new HashMap<>();
				// The post row is matched by this site and photo_url equal to the downloaded URL.
				whereCause.put("photo_url", url);
				whereCause.put("website_id", _id);
				DataBaseProxy.getInstance(context).dbUpdate(md, whereCause);			
				finished.getAndAdd(1);
				eventCallback.onProgressMessage(String.format("%s/%s,下载完成: %s", i+1,size,url));
				value1Map.put("state", String.valueOf(EnumState.DONE.state));
				value1Map.put("length", String.valueOf(destFile.length()));
				value1Map.put("filename", destFile.getParent()+File.separator+destFile.getName());
				eventCallback.onDownloadUrl(url, value1Map);
			} catch (Exception e) {
				e.printStackTrace();
				eventCallback.onProgressMessage(String.format("第%s个%s下载失败: %s", i + 1,subtitle,e.getMessage()));
				errMap.put(url, 1);
				continue;
			}
		}
		return errMap;
	}

}
