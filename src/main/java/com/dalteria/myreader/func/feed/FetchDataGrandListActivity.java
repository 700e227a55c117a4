/*
 * Scrapes li entries under div.article into Mr_FeedFav rows, using the page title as the account
 * name, saving each row and appending it to the adapter. Once parsing ends, the UI thread asks
 * afterParseSource whether to stop and otherwise loads the next page with start raised by 25,
 * dismissing the snackbar once start reaches 100.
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

public class FetchDataGrandListActivity extends FetchFeedNewsListActivity {

	@Override
	public int getContentViewId() {
		return R.layout.activity_weixin_newrank;
	}
	@Override
	public String getDisplayName() {
		return EnumWebHost.datagrand.name;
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
		final Elements pagedlistItem = doc.select("div.article").select("li");

		final String account = getAuthor(doc.title());
		final String hostUrl = MyReaderHelper.getHostDomain(url);

		for (int i=0;i<pagedlistItem.size();i++) {
			Element el = pagedlistItem.get(i);
			Element item = el.select("a").first(); 
			// An li without an a element produces no row and is not added to the adapter.
			if (item!=null) {
				String href = item.attr("abs:href");
				String title = item.text();
				Elements spanEles = el.select("span");
				// With three or more spans the third span holds the date; otherwise the child node
				// at index 5 is read and cast to Element.
				String timestamp  = spanEles.size()>2?spanEles.get(2).text():((Element) el.childNode(5)).text();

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
				
				// The four match keys passed to dbReplace for this article link.
				Map<String,String> where2Map = new HashMap<String,String>();
				where2Map.put("url", url);
				where2Map.put("hosturl", hostUrl);
				where2Map.put("href", feedNews.getHref());
				where2Map.put("type",String.valueOf(feedNews.getType()));
				
				getDatabase().dbReplace(feedNews,where2Map);
				((IViewAdapter)recyclerView.getAdapter()).addItem(-1, feedNews.getAttributeMap());
			}
		}
		
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (!afterParseSource(1800, account,pagedlistItem.size()==0)) {
					if (start<100) {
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
