/*
 * Scrapes an account's article list into Mr_FeedFav rows: the account name from the page header,
 * and for each li in the article list the link's absolute href, its title attribute and the listed
 * date. Each row is saved with dbReplace and appended to the adapter, then the UI thread asks
 * afterParseSource whether to stop, else loads the next page with start raised by 25 until it
 * reaches 100. It keeps the inherited getReceiverName and getActivity.
 */
package com.dalteria.myreader.func.feed;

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

public class FetchNewRankListActivity extends FetchFeedNewsListActivity  {

	@Override
	public int getContentViewId() {
		return R.layout.activity_weixin_newrank;
	}
	@Override
	public String getDisplayName() {
		return EnumWebHost.newrank.name;
	}
	
	@Override
	public long getDelayedGetSource() {
		// Delegates to the inherited value unchanged.
		return super.getDelayedGetSource();
	}
	
	@Override
	public void parseSource(final String url,String html) {
		final Document doc = Jsoup.parse(html,url);
		
		final String hostUrl = MyReaderHelper.getHostDomain(url);
		// A page without the account header yields an empty account name.
		final Element accountEl = doc.select("div.info-detail-head-weixin-name > span").first();
		final String account = accountEl != null ? accountEl.text() : "";
		final Elements pagedlistItem = doc.select("ul.info-detail-article-list > li");

		for (int i=0;i<pagedlistItem.size();i++) {
			Element el = pagedlistItem.get(i);
			String href = el.select("a").first().attr("abs:href");
			// The title comes from the anchor's title attribute, not its visible text.
			String title = el.select("a").first().attr("title");
			String timestamp = el.select("span.info-detail-article-date").first().text();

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
						// Raises the shared start before use, e.g. from 25 to 50, requesting
						// ?start=50.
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
