/*
 * Scrapes an article list page: each div.article-item gives a title, absolute link and date, saved
 * as a Mr_FeedFav row and appended to the list adapter. The account name comes from the page title
 * via getAuthor. After the loop, work moves to the UI thread, where afterParseSource decides
 * whether to stop; if it does not, the next page is requested with start raised by 25 until start
 * reaches 100, after which the progress snackbar is dismissed.
 */
package com.dalteria.myreader.func.feed;

import android.app.Activity;

import com.dalteria.myreader.IViewAdapter;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.EnumWebHost;
import com.dalteria.myreader.db.dao.Mr_FeedFav;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FetchAiweibangListActivity extends FetchFeedNewsListActivity {

	@Override
	public int getContentViewId() {
		return R.layout.activity_weixin_newrank;
	}
	@Override
	public String getDisplayName() {
		return EnumWebHost.aiweibang.name;
	}
	
	@Override
	protected String getReceiverName() {
		return null;
	}
	
	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	public void parseSource(final String url,String html) {
		final Document doc = Jsoup.parse(html,url);
		final Elements pagedlistItem = doc.select("div.article-item");
		
		final String account = getAuthor(doc.title());
		final String hostUrl = MyReaderHelper.getHostDomain(url);

		for (int i=0;i<pagedlistItem.size();i++) {
			Element el = pagedlistItem.get(i);
			Elements questionLink = el.select("a"); 
			String href = questionLink.first().attr("abs:href");
			String title = el.select("div.item-title").first().text();
			String timestamp = el.select("[style=float:left]").first().text();
			// Turns entities left as literal text into characters, e.g. "a&nbsp;b" becomes "a b".
			if (title.contains("&nbsp;")) {
				title = title.replace("&nbsp;", " ");
			} 
			if (title.contains("&quot;")) {
				title = title.replace("&quot;", "\"");
			} 

			/*
			 * 把接收到的数据保存至新闻表中
			 */
			Mr_FeedFav feedNews = new Mr_FeedFav();
			feedNews.setTitle(title);
			feedNews.setUrl(url);
			feedNews.setHref(href);
			feedNews.setAuthor(formatAuthor(account));
			feedNews.setHostUrl(hostUrl);
			feedNews.setType(0);
			feedNews.setUpdateTime(formatDate(timestamp));
			
			// Match keys handed to dbReplace: the list page url, its host, the article link and
			// the type.
			Map<String,String> where2Map = new HashMap<String,String>();
			where2Map.put("url", url);
			where2Map.put("hosturl", hostUrl);
			where2Map.put("href", feedNews.getHref());
			where2Map.put("type",String.valueOf(feedNews.getType()));
			
			getDatabase().dbReplace(feedNews,where2Map);
			((IViewAdapter)recyclerView.getAdapter()).addItem(-1, feedNews.getAttributeMap());
		}
		
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (!afterParseSource(1800, account,pagedlistItem.size()==0)) {
					if (start<100) {
						// The assignment updates the shared start before building the URL: from 75
						// it becomes 100 and loads ?start=100, and on the next page start<100
						// fails so the snackbar is dismissed.
						webView.loadUrl(url+"?start="+(start=start+25));
					} else {
						if (snackbar!=null) {
							snackbar.dismiss();
						}
					}	
				}
			}
		});
	}
}
