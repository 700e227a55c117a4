/*
 * A fragment that lists news entries scraped from the Baidu mobile home page. refreshAdapter loads
 * the stored Mr_FeedNews rows for HOST_URL, newest first and optionally filtered by title, into a
 * recycler adapter; when the unfiltered list is empty it calls okPressed, which checks
 * connectivity and then calls fetchNews. fetchNews deletes this host's rows and hands HOST_URL to
 * fetchByWebView on a background task. parseHtmlSource, given the page HTML, stores each news
 * link, appends it to the adapter, and keeps scrolling and re-reading the page to load more. The
 * snackbar field marks a running fetch or clear and is shared by these steps.
 */
package com.dalteria.myreader.func.news;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerWebViewFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.Mr_FeedNews;
import com.dalteria.myreader.func.feed.GetFeedFavListActivity;
import com.dalteria.myreader.utils.AndroidUtils;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.NetUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BaiduFeedFragment extends MrRecyclerWebViewFragment {
	/**
	 * Non-null while a fetch or clear notice is held; a shown one makes the next fetchNews call
	 * stop instead of start.
	 */
	private Snackbar snackbar;
	/**
	 * Adapter item count at the last scroll-for-more; fetchNews resets it to 0, and growth past it
	 * decides whether another page is read.
	 */
	private int lastCount;
	/**
	 * Used both as the page to fetch and as the hosturl value that groups this feed's rows in the
	 * Mr_FeedNews table.
	 */
	public static final String HOST_URL = "https://m.baidu.com/";
	
	/**
	 * The title is kept in query so a later okPressed fetch passes it on. For the title "AI", the
	 * selection is "(hosturl = ?) and title like ?" with args {HOST_URL, "%AI%"}; a blank title
	 * keeps only the host condition.
	 */
	public void refreshAdapter(String title) {
		this.query = title;
		StringBuffer where = new StringBuffer();
		String[] selectionArgs = null;
		
		where.append(mFormat("({0} = ?)", "hosturl"));
		selectionArgs = new String[] { HOST_URL };
		if (title != null && title.trim().length() > 0) {
			where.append(mFormat(" and {0} like ?", "title"));
			selectionArgs = JavaUtils.append(selectionArgs, mFormat("%{0}%", title));
		}
		String orderBy = mFormat("{0} {1}", "updatetime", "DESC");
		List<Map<String,String>> list = getDatabase().dbQuery(Mr_FeedNews.TABLE_NAME, where, selectionArgs, orderBy);
		recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(),list, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {

			@Override
			public void update(Map<String, String> itemValue, int position) {
			}

            // A tap opens GetFeedFavListActivity with the row's column values put into the intent
            // extras.
            @Override
            public void onClick(View v, Map<String, String> up,
                                DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                Context ctx = v.getContext();
                Intent intent = new Intent(ctx, GetFeedFavListActivity.class);
                MyReaderHelper.putExtra(intent, up);
                ctx.startActivity(intent);
            }

            // A long press offers offline saving of the row or opening its URL in the browser with
            // the extra FeedNews="true"; returning true consumes the press.
            @Override
           public boolean onLongClick(View v, final Map<String, String> itemValueMap,
                    DefaultRecyclerViewAdapter.ViewHolder holder, final int position) {
                new ActionSheetDialog(getActivity())
                        .builder().setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("离线保存", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        startOfflineTask(itemValueMap, position);
                    }
                }).addSheetItem("打开网页", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        String url = itemValueMap.get("url");
                        String title = itemValueMap.get("title");
                        Map<String, String> extra = new HashMap<String, String>();
                        extra.put("FeedNews", "true");
                        MyReaderHelper.openBrowserActivity(getActivity(), url, title, extra);
                    }
                }).show();
           return true;
           }
		}) {
			@Override
			public int getResourceId() {
				return R.layout.recycler_list_default;
			}
			
			// Appends a fuzzy time to the title the superclass has bound and fills the status line
			// with a 1-based index: position 0 gives "[1] , <updatetime>, <url>".
			public void onBindViewHolder(ViewHolder holder, int position) {
				super.onBindViewHolder(holder, position);
				Map<String, String> item = mValues.get(position);
				holder.mTitleView.setTextColor(holder.color.getDefaultColor());
				if (holder.mTitleView != null) {
					String updatetime = item.get("updatetime");
					updatetime = DateUtils.getFuzzy2(updatetime);
					String text = mFormat("{0} [{1}]", holder.mTitleView.getText(),updatetime);
					holder.mTitleView.setText(text);
				}
				if (holder.mStatusBarView != null) {
					StringBuffer sb = new StringBuffer();
					sb.append("[").append(position+1).append("] ");
					sb.append(", ");
					sb.append(item.get("updatetime")).append(", ");
					sb.append(item.get("url"));
					holder.mStatusBarView.setText(sb.toString());
				}
			}
		});
		// An empty unfiltered list starts a network fetch, but only when no snackbar is held, i.e.
		// no fetch or clear is in progress.
		if ((list == null || list.size() == 0) && (title == null || title.trim().length() == 0)) {
			if (snackbar == null) {
				try {
					okPressed();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * When offline, asks whether to close the activity instead of fetching; returns true in both
	 * cases.
	 */
	public boolean okPressed() throws Exception {
		 if (!NetUtils.isConnected(getContext())) {
			new AlertSheetDialog(getContext()).builder()
			.setTitle("网络无法连接！")
			.setMsg("网络无法连接！是否关闭当前页面？")
			.setPositiveButton("确认关闭", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			}).setNegativeButton("取消", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
				}
			}).show();
		 } else {
			 fetchNews(query, "");
		 }
		 return true;
	}

	/**
	 * If a notice is showing, this call only dismisses it, clears the field and returns false, so
	 * a second call acts as a stop. Otherwise it shows an indefinite notice, resets lastCount and
	 * clears this host's rows and views. It then runs fetchByWebView with 20000L on an AsyncTask
	 * background thread, and exceptions are only printed.
	 */
	public boolean fetchNews(String title,String loadUrl) {
		if (snackbar != null && snackbar.isShown()) {
			snackbar.dismiss();
			snackbar = null;
			return false;
		}
		if (snackbar != null && snackbar.isShown()) {
			snackbar.dismiss();
			snackbar = null;
		}
		snackbar = Snackbar.make(recyclerView, "开始获取新鲜事...", Snackbar.LENGTH_INDEFINITE);
		snackbar.show();
		lastCount = 0;
		StringBuffer where = new StringBuffer();
		where.append(mFormat("{0} = ?", "hosturl"));
		String[] selectionArgs = { HOST_URL };
		// Every fetch starts from an empty table for this host, so the list holds only entries
		// from the latest page.
		getDatabase().dbDelete(Mr_FeedNews.TABLE_NAME, where.toString(), selectionArgs);
		recyclerView.removeAllViews();
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					fetchByWebView(params[0], 20000L);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute(HOST_URL);
		return true;
	}
	
	@Override
	public void parseHtmlSource(final String url, String html) {
		// If the page has no "div.rn-container" yet, the source is requested again through
		// webViewGetSource with 500 on the UI thread, and parsing stops for this round.
		Document doc = Jsoup.parse(html, url);
		Elements divGroup = doc.select("div.rn-container");
		if (divGroup.size() == 0) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webViewGetSource(web_view, url, 500);
				}
			});
			return;
		}
		
		final IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
		
		for (int i = 0; i < divGroup.size(); i++) {
			// The first link of each container gives the news URL; only containers with a
			// "div.rn-h2" title are stored. A missing domain name or time becomes "", and the
			// title becomes "title - author".
			Elements divElems = divGroup.get(i).select("a[href]");
			if (divElems.isEmpty()) {
				continue;
			}
			String newsUrl = divElems.first().attr("abs:href");
			if (divElems.select("div.rn-h2").first() != null) {
				String newsTitle = divElems.select("div.rn-h2").first().text();
				Element nameElement = divElems.select("span.rn-domainName").first();
				String author = nameElement == null ? "" : nameElement.text();
				
				Element timeElement = divElems.select("span.rn-domainTime").first();
				String newsTime = timeElement == null ? "" : timeElement.text();// 3分钟前
				
				// Entries whose hot icon text is "图集" are skipped.
				Element hotElement = divElems.select("span.rn-icon-hot").first();
				if (hotElement != null && "图集".equals(hotElement.text())) {
					continue;
				}

				Mr_FeedNews dbo = new Mr_FeedNews();
				dbo.setTitle(newsTitle + " - " + author);
				dbo.setUrl(newsUrl);
				dbo.setAuthor(author);
				dbo.setAuthorUrl("");
				// Relative time text such as "3分钟前" goes through formatDate before being stored.
				dbo.setUpdateTime(formatDate(newsTime));
				dbo.setHostUrl(HOST_URL);
				dbo.setCreateStamp(System.currentTimeMillis());
				
				Map<String, String> where = new HashMap<String,String>();
				where.put("url", newsUrl);
				// Replacing by url means a re-read of the same page overwrites rows instead of
				// adding duplicates.
				getDatabase().dbReplace(dbo, where);
				
				// The adapter check keeps repeated parses from showing the same link twice. This
				// runs on the WebView bridge thread; the adapter is changed on the UI thread.
				getActivity().runOnUiThread(() -> {
				if (!viewAdapter.hasItem("url", newsUrl)) {
					viewAdapter.addItem(-1, dbo.getAttributeMap());
				}
				});
			}
		}
		if (divGroup.size() == 0) {
			return ;
		}
		// After each parse, the UI thread updates the title and decides whether to load another
		// page.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				refreshActionBarTitle();
				// Below 50 items, while the last read added some, scroll to the bottom so the page
				// loads more. One second later, read the source again through "injectedObject" so
				// the new entries get parsed. Otherwise loading stops and the notice is dismissed.
				if (viewAdapter.getItemCount() < 50 && viewAdapter.getItemCount() > lastCount) {// 下一页
					// Example: the first parse adds 12 items, so lastCount goes from 0 to 12 and a
					// scroll and a re-read follow. If the next parse leaves the count at 12, or
					// the count reaches 50, the notice is dismissed instead.
					lastCount = viewAdapter.getItemCount();
					web_view.postDelayed(new Runnable() {
						public void run() {
							AndroidUtils.webview_scrollToBottom(web_view);
						}}, 1000L);
					web_view.postDelayed(new Runnable() {
						public void run() {
							AndroidUtils.webview_source(web_view,"injectedObject");
						}}, 2000L);// 等待页面渲染
				} else {
					if (snackbar != null) snackbar.dismiss();
				}
			}
		});
	}
	
	@Override
	public boolean onOptionsItemClick(int itemId) {
		// Clearing deletes this host's rows and reloads the list. snackbar is still set while
		// refreshAdapter("") runs, so the empty list does not start an automatic fetch, and it is
		// cleared only afterwards. Every item id, action_clear included, is also passed to the
		// superclass.
		if (itemId == R.id.action_clear) {
			new AlertSheetDialog(getContext()).builder()
			.setTitle("是否清空所有内容?")
			.setMsg("是否清空所有内容?")
			.setPositiveButton("清空", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					snackbar = Snackbar.make(recyclerView, "正在删除新鲜事...", Snackbar.LENGTH_INDEFINITE);
					snackbar.show();
					StringBuffer where = new StringBuffer();
					where.append(mFormat("{0} = ?", "hosturl"));
					String[] selectionArgs = { HOST_URL };
					getDatabase().dbDelete(Mr_FeedNews.TABLE_NAME,where.toString(), selectionArgs);
					refreshAdapter("");
					snackbar.dismiss();
					snackbar = null;
				}
			}).setNegativeButton("取消", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
				}
			}).show();
		}
		return super.onOptionsItemClick(itemId);
	}
}
