/*
 * Lists scraped web items in a RecyclerView and fetches page HTML through a hidden WebView for
 * subclasses to parse. fetchByWebView runs on a worker thread: it posts WebView creation and
 * loading to the UI thread, then waits on webgetLock until the timeout ends. When the page
 * finishes, UIWebViewClient schedules webViewGetSource, which injects JavaScript that calls
 * JavaSourceObject.getSource. getSource passes the HTML to parseHtmlSource, then sets webgetDone
 * and wakes the waiting fetch. In the default list, a tap opens the browser and a long press shows
 * an action sheet whose offline item calls startOfflineTask, which starts the offline service and
 * marks the record DONE in the database and the list.
 */
package com.dalteria.myreader.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.myreader.IProtectedClass;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.browser.BlackUrls;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_FeedNews;
import com.dalteria.myreader.func.feed.FeedNewestFragment;
import com.dalteria.myreader.func.offline.ViewOfflineActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 网络Web抓取Recycler列表
 * 
 */
public abstract class MrRecyclerWebViewFragment extends MrRecyclerFragment implements ITimelineProvider {
	public static final String QUERY_SHOWFAILS = "!SHOWFAILS";
	public static final String LIST_VSCROLLPOS = "FeedNewsList_vScrollPos";
	protected static final String TAG = FeedNewestFragment.class.getSimpleName();

	/**
	 * Looked up from the activity layout in afterInit; fetchByWebView adds the hidden WebView to
	 * it, so afterInit must run before the first fetch.
	 */
	protected FrameLayout web_container;
	/**
	 * Created by the first fetchByWebView on the UI thread, reused by every later fetch, and
	 * released in onDestroy.
	 */
	protected WebView web_view;
	protected int taskIndex, taskTotal;
	protected String query;
	protected boolean isError = false;

	@Override
	public void afterInit() throws Exception {
		web_container = (FrameLayout) getActivity().findViewById(R.id.web_container);
	}

	@Override
	public boolean onClick(View item, Map<String, String> mRecord, TimelineRecyclerViewAdapter.TimelineViewHolder mViewHolder, int position) {
		return false;
	}

	protected boolean this_onBindImageViewHolder(TimelineRecyclerViewAdapter.TimelineViewHolder holder, Map<String, String> mRecord) {
		return false;
	}

	protected boolean this_onBindImageViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, Map<String, String> mRecord) {
		return false;
	}

	/**
	 * The white background is set only when there is at least one value, so an empty list keeps
	 * its current background; selection state comes from the shared positionSet.
	 */
	protected void setupTimelineRecyclerViewAdapter(List<Map<String, String>> values, String query) {
		if (values != null && values.size() > 0) {
			this.recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
		}
		this.recyclerView.setAdapter(new TimelineRecyclerViewAdapter(getActivity(), this, values) {
			@Override
			public boolean isSelected(int position) {
				return positionSet.contains(position);
			}

			@Override
			public boolean onBindImageViewHolder(TimelineViewHolder holder, Map<String, String> mItem) {
				// A subclass hook that returns true has drawn the image itself; otherwise the
				// adapter's default image binding runs.
				if (this_onBindImageViewHolder(holder, mItem)) {
					return true;
				}
				return super.onBindImageViewHolder(holder, mItem);
			}
		});
	}

	/**
	 * Long.parseLong throws for null, empty, non-numeric or out-of-range text, so all of these
	 * return defaultValue, e.g. parseLong("12a", 0) gives 0.
	 */
	protected long parseLong(String text, long defaultValue) {
		try {
			return Long.parseLong(text);
		} catch (Exception e) {
		}
		return defaultValue;
	}

	/**
	 * Builds the plain list: a tap opens the record's url with its title in the browser activity,
	 * and a long press offers offline saving, opening the page, or the author's homepage.
	 */
	protected void setupRecyclerViewAdapter(List<Map<String, String>> values, String query) {
		DefaultRecyclerViewAdapter recyclerViewAdapter = new DefaultRecyclerViewAdapter(getActivity(), values, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
			@Override
			public boolean onLongClick(final View item, final Map<String, String> mRecord, DefaultRecyclerViewAdapter.ViewHolder mViewHolder, final int position) {
				new ActionSheetDialog(getActivity()).builder().setCancelable(true).setCanceledOnTouchOutside(true)
						.addSheetItem("离线保存", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								startOfflineTask(mRecord, position);
							}
						}).addSheetItem("打开网页", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						String url = mRecord.get("url");
						String title = mRecord.get("title");
						MyReaderHelper.openBrowserActivity(getActivity(), url, title);
					}
				}).addSheetItem("查看作者主页", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						String author = mRecord.get("author"), homepage = mRecord.get("author_url");
						// The author's page is opened only when author_url has visible text;
						// otherwise the item does nothing.
						if (StringUtils.isNoneBlank(homepage)) {
							MyReaderHelper.openBrowserActivity(getActivity(), homepage, author);
						}
					}
				}).show();
				return true;
			}

			@Override
			public void onClick(View item, Map<String, String> mRecord, DefaultRecyclerViewAdapter.ViewHolder mViewHolder, int position) {
				String url = mRecord.get("url");
				String title = mRecord.get("title");
				MyReaderHelper.openBrowserActivity(getActivity(), url, title);
			}

			@Override
			public void update(Map<String, String> entry, int position) {
			}
		}) {
			@Override
			public void onBindViewHolder(ViewHolder holder, int position) {
				super.onBindViewHolder(holder, position);
				Map<String, String> mRecord = mValues.get(position);
				holder.mTitleView.setTextColor(holder.color.getDefaultColor());
				if (holder.mTitleView != null) {
					// The title becomes "title [fuzzy date]", and the status line reads "[n] ,
					// updatetime, url" with a 1-based n, so position 0 shows "[1] , ...".
					String dateText = DateUtils.getFuzzy2(mRecord.get("updatetime"));
					String text = mFormat("{0} [{1}]", holder.mTitleView.getText(), dateText);
					holder.mTitleView.setText(text);
				}
				if (holder.mStatusBarView != null) {
					StringBuffer sb = new StringBuffer();
					sb.append("[").append(position + 1).append("] ").append(", ").append(mRecord.get("updatetime")).append(", ").append(mRecord.get("url"));
					holder.mStatusBarView.setText(sb.toString());
				}
			}

			@Override
			public boolean onBindImageViewHolder(ViewHolder holder, Map<String, String> mItem) {
				return this_onBindImageViewHolder(holder, mItem);
			}

			@Override
			public int getResourceId() {
				return R.layout.recycler_list_default;
			}
		};
		this.recyclerView.setAdapter(recyclerViewAdapter);
	}

	public abstract void parseHtmlSource(String url, String html);

	/**
	 * WebView获取网页源码
	 * 
	 * @param url
	 * @param timeoutMillis
	 */
	public boolean fetchByWebView(String url, long timeoutMillis) throws Exception {
		// Blocks the caller, so it must not run on the UI thread. It returns true only if
		// getSource signalled before the timeout, and false on timeout or on any exception.
		// webgetDone is reset under the lock before loading, so a true left from an earlier fetch
		// is not counted.
		try {
			synchronized (webgetLock) {
				webgetDone = false;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (web_view == null) {
							web_view = new WebView(getActivity());
							// JavaScript is enabled because source capture runs as injected
							// script, and the name "injectedObject" must match the one used in
							// webViewGetSource.
							web_view.addJavascriptInterface(new JavaSourceObject(getActivity()), "injectedObject");
							web_view.getSettings().setJavaScriptEnabled(true);
							web_view.getSettings().setBlockNetworkImage(true);
							web_view.getSettings().setAllowFileAccess(true);
							web_view.getSettings().setDomStorageEnabled(true);
							web_view.setWebViewClient(new UIWebViewClient());
							// The view stays GONE because the page is loaded only to read its
							// source.
							web_view.setVisibility(View.GONE);
							web_container.addView(web_view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
						}
						web_view.loadUrl(url);
					}
				});
				// wait releases webgetLock so getSource can enter its synchronized block and
				// notify; a timeoutMillis of 0 waits with no limit under Object.wait.
				webgetLock.wait(timeoutMillis);
			}
			return webgetDone;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	class UIWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// When the "shouldOverrideUrlLoading" preference is true, all navigation inside this
			// WebView is blocked, and blacklisted URLs are blocked either way.
			if (PreferencesUtils.getBoolean(webView.getContext(), "shouldOverrideUrlLoading", false)) {
				return true;
			}
			if (BlackUrls.shouldInterceptRequest(url)) {
				return true;
			}
			return false;
		}

		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);
			// postDelayed takes milliseconds, so 60 * 60 means the source is read 3600 ms after
			// the page finishes, which gives page scripts time to run.
			webViewGetSource(webView, url, 60 * 60);
		}

		public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
			builder.setMessage("访问网址证书错误，是否继续？");
			builder.setPositiveButton("继续访问", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			});
			builder.setNegativeButton("取消访问", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		/**
		 * Returning an empty WebResourceResponse serves nothing for that request, while null lets
		 * the WebView load it normally. Images are matched by extension or by a value such as
		 * "?fmt=png", so both "a.png?x=1" and "img?fmt=png" are dropped.
		 */
		public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
			if (url != null && BlackUrls.shouldInterceptRequest(url)) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.w(ViewOfflineActivity.class.getSimpleName(), "请求被拒绝：" + url);
					}
				});
				return new WebResourceResponse(null, null, null);
			}
			// 屏蔽图片
			else if ((url != null && url.matches(".*\\.(jpg|png|jpeg|gif|bmp|ico).*")) || url.matches(".*=(jpg|png|jpeg|gif|bmp|ico).*")) {
				return new WebResourceResponse(null, null, null);
			}
			return null;
		}

	}

	public void setSupportActionBarSubTitle(String text) {
		if (getActivity() instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setSubtitle(text);
			}
		}
	}

	/**
	 * Guards the handoff of webgetDone between the thread waiting in fetchByWebView and the
	 * JavaScript bridge thread in getSource.
	 */
	private Object webgetLock = new Object();
	private volatile boolean webgetDone;

	public class JavaSourceObject implements IProtectedClass {
		protected Activity mInstance;

		public JavaSourceObject(Activity parent) {
			this.mInstance = parent;
		}

		@JavascriptInterface
		public void getSource(String url, String html) {
			// Parsing finishes before the waiter is woken, so by the time fetchByWebView returns
			// true, parseHtmlSource has already run.
			parseHtmlSource(url, html);
			try {
				synchronized (webgetLock) {
					webgetDone = true;
					webgetLock.notify();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * At run time the WebView's current URL is checked again, so the script is skipped if another
	 * page has started loading in the meantime. The script passes window.location.href and the
	 * html element's inner HTML, wrapped again in <html> tags.
	 */
	public void webViewGetSource(final WebView webView, final String url, final int delay) {
		webView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (url.equals(webView.getUrl())) {
					webView.loadUrl("javascript:window.injectedObject.getSource(window.location.href,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				}
			}
		}, delay);
	}

	/**
	 * Returns the input text unchanged when it cannot be reformatted.
	 */
	public String formatDate(String dateText) {
		try {
			return DateUtils.formatDateStr("yyyy-MM-dd HH:mm:ss", dateText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateText;
	}

	/**
	 * 启动离线任务
	 * 
	 * @param mRecord
	 * @param position
	 */
	@Override
	public boolean startOfflineTask(final Map<String, String> mRecord, final int position) {
		// Starts the offline service with images saved, videos not saved, and a task title of
		// "title - author". It then posts a UI-thread update that sets the database row matching
		// the url to DONE and refreshes the record in the adapter. If starting fails, the error is
		// reported and shown in a toast, and the method returns false.
		try {
			final String url = mRecord.get("url");
			String title = mRecord.get("title");
			String author = mRecord.get("author");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("EXTRA_START_SERVICE", true);
			map.put("EXTRA_SAVE_IMAGES", true);
			map.put("EXTRA_SAVE_VIDEOS", false);
			map.put("EXTRA_TASK_TITLE", title + " - " + author);
			map.put("EXTRA_TASK_AUTHOR", author);
			MyReaderHelper.startOfflineService(getActivity(), url, map);
			this.recyclerView.post(new Runnable() {
				@Override
				public void run() {
					try {
						Mr_FeedNews db2 = new Mr_FeedNews();
						db2.setState(EnumState.DONE);
						Map<String, String> map2 = new HashMap<String, String>();
						map2.put("url", url);
						getDatabase().dbReplace(db2, map2);
						mRecord.put("state", String.valueOf(EnumState.DONE.state));
						((IViewAdapter) recyclerView.getAdapter()).updateItem(position, mRecord);
					} catch (Exception e) {
					}
				}
			});
			return true;
		} catch (Exception e) {
			CrashHandler.getInstance().handleException(e);
			ToastUtils.show(getActivity(), "离线失败!请重试!");
		}
		return false;
	}

	@Override
	public ActionMode getActionMode() {
		return this.actionMode;
	}

	@Override
	public void addOrRemove(View item, int position) {
		super.addOrRemove(item, position);
	}

	public Set<Integer> getPositionSet() {
		return this.positionSet;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Loading is stopped and the view is detached from its container before destroy is called.
		if (this.web_view != null) {
			this.web_view.stopLoading();// 停止加载当前页
			if (this.web_view.getParent() instanceof ViewGroup) {
				((ViewGroup) this.web_view.getParent()).removeView(this.web_view);
			}
			this.web_view.removeAllViews();
			this.web_view.destroy();
		}
	}
}
