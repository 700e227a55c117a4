/*
 * Scrapes a list page of div.pagedlist_item entries, each yielding a title, absolute link,
 * timestamp and author that are saved as a Mr_FeedFav row and appended to the adapter. The author
 * comes from each item's a.user links, while afterParseSource receives the inherited mAuthor
 * field. Paging then continues on the UI thread in steps of 25 until start reaches 100 or a page
 * is empty.
 */
package com.dalteria.myreader.func.feed;

import android.app.Activity;

import com.dalteria.myreader.core.IViewAdapter;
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

public class FetchChuanSongmeListActivity extends FetchFeedNewsListActivity {

	@Override
	public int getContentViewId() {
		return R.layout.activity_weixin_chuansongme;
	}
	@Override
	public String getDisplayName() {
		return EnumWebHost.chuansong.name;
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
		
		final String hostUrl = MyReaderHelper.getHostDomain(url);
		final Document doc = Jsoup.parse(html,url);
		final Elements pagedlistItem = doc.select("div.pagedlist_item");

		for (int i=0;i<pagedlistItem.size();i++) {
			Element el = pagedlistItem.get(i);
			Elements questionLink = el.select("a.question_link"); 
			Elements user = el.select("a.user");

			// text() joins the text of every matched question link, while href uses only the first
			// one.
			String title = questionLink.text();
			String href = questionLink.first().attr("abs:href");
			String timestamp = el.select("span.timestamp").first().text();
			// All a.user texts are joined, then trimmed of outer whitespace before formatAuthor.
			String author = user.text().trim();

			/*
			 * 把接收到的数据保存至新闻表中
			 */
			Mr_FeedFav feedNews = new Mr_FeedFav();
			feedNews.setTitle(title);
			feedNews.setUrl(url);
			feedNews.setHref(href);
			feedNews.setAuthor(formatAuthor(author));
			feedNews.setHostUrl(hostUrl);
			feedNews.setType(0);
			feedNews.setUpdateTime(formatDate(timestamp));
			
			Map<String,String> where2Map = new HashMap<String,String>();
			where2Map.put("url", url);
			where2Map.put("hosturl", hostUrl);
			where2Map.put("href", feedNews.getHref());
			where2Map.put("type",String.valueOf(feedNews.getType()));
			
			getDatabase().dbReplace(feedNews,where2Map);
			((IViewAdapter)recyclerView.getAdapter()).addItem(-1, feedNews.getAttributeMap());
		}
		// A page with no items still calls afterParseSource and ends paging.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (!afterParseSource(1800, mAuthor,pagedlistItem.size()==0)) {
						// The size check stops paging on an empty page even when start is below
						// 100.
						if (start<100 && pagedlistItem.size()!=0) {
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
