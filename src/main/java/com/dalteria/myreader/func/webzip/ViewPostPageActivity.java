/*
 * Shows a generated HTML page of one website's posts in the inherited webview and pages through
 * them. initWebView reads the POSITION, PAGECOUNT and file_location extras that
 * WebPageListFragment sets and loads file_location as page markup. A link in the page reaches
 * openImage. Links starting with http or file: pass through, and a two-field CSV link moves the
 * position and calls gotoPage. gotoPage queries that page's posts, renders them with TumblrMarker
 * and loads the result.
 */
package com.dalteria.myreader.func.webzip;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.Mr_WebPost;
import com.dalteria.myreader.func.offline.ViewOfflineActivity;
import com.dalteria.myreader.template.TumblrMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewPostPageActivity extends ViewOfflineActivity {
	protected int position;
	protected int pageCount;
	protected String query = "";
	protected String fileContent;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWebView(){
		position = getIntent().getIntExtra("POSITION", 0);
		pageCount = getIntent().getIntExtra("PAGECOUNT", 0);
		// file_location holds the markup string returned by TumblrMarker.output, not a path, and
		// setWebView loads it as data.
		fileContent = getIntent().getStringExtra("file_location");
		setWebView(fileContent);
	}
	@Override
	protected void setWebView(String filePathName) {
		// There is no base URL, so relative links in the markup do not resolve against any site.
		// The text is declared as GBK.
		webview.loadDataWithBaseURL(null, filePathName, "text/html", "GBK", null);
	}

	@Override
	public boolean openImage(String src) {
		String[] content;
		boolean result = true;
		if(src.startsWith("http") || src.startsWith("file:")){
			return true;
		}
		// 非图片链接为 "当前页,步长" 形式的翻页指令
		content = CsvUtil.csvToStringArray(src);
		// The link "3,1" gives current 3 and step 1, so the position becomes 4 and page 4 is
		// loaded. Any other field count leaves the page and returns true.
		if(content != null && content.length==2){
			int step = Integer.valueOf(content[1].trim());
			int current = Integer.valueOf(content[0].trim());
			position = current + step;
			gotoPage(position);
			result = false;
		}
		return result;
		
	}

	/**
	 * 获取数据库
	 */
	@Override
	protected synchronized DataBaseProxy getDatabase() {
		return DataBaseProxy.getInstance(this);
	}

	/**
	 * 跳转到某一页
	 * @param position 第n页
	 */
	private void gotoPage(int position) {
		// Page n (from 1) of this site covers rows pageCount*(n-1) to pageCount*n-1. With pageCount 20
		// and position 3 that is offset 40, labelled "从41到60". An empty query makes the pattern '%%'.
		String sql = String.format("SELECT * FROM %s WHERE state in %s and website_id = %s and %s like %s ORDER BY %s, %s DESC Limit %s Offset %s",
				Mr_WebPost.TABLE_NAME,
				"('3')",
				DatabaseUtils.sqlEscapeString(String.valueOf(getIntent().getStringExtra("website_id"))),
				"title", DatabaseUtils.sqlEscapeString("%" + query + "%"),
				"post_id",
				"_id",
				pageCount,
				pageCount*(position-1));
		List<Map<String,String>> dbList = getDatabase().dbQuery(sql);
		List<Mr_WebPost> dataList = new ArrayList<>();
		for(int i=0;i<dbList.size();i++){
			Mr_WebPost postInfo = new Mr_WebPost(dbList.get(i));
			dataList.add(postInfo);
		}
		try {
			fileContent = TumblrMarker.output(this, position, "从"+(pageCount*(position-1)+1)+"到"+pageCount*position, "", dataList);
			// The webview calls go to the UI thread; about:blank clears the old page before the
			// new markup is loaded.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("about:blank");
					setWebView(fileContent);
				}
			});
		} catch (Exception e) {
			// On failure the old page stays shown, although position has already been moved by
			// openImage.
			Log.e(getTag(), "生成网页失败！"+e.getMessage(), e);
			e.printStackTrace();
		}
	}

	private String getTag() {
		return ViewPostPageActivity.this.getClass().getName();
	}
}
