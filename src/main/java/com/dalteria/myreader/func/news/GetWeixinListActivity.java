/*
 * Shows a list of articles scraped from the page named by the "url" intent extra, and gives each
 * row a menu to download it for offline reading, save its author's page as a favorite, or open it
 * in a browser. Each onResume empties the list and calls refreshAdapter, which runs a background
 * task that fetches the first page and then further pages at offsets of 25. The task parses every
 * div.pagedlist_item entry with jsoup and adds one string map per entry to the adapter on the UI
 * thread. An action mode, started from the menu, lets taps collect adapter positions in
 * positionSet so those rows can be removed together; ending the mode clears the set. On pause the
 * first fully visible position is stored in preferences under a key ending in the host URL.
 */
package com.dalteria.myreader.func.news;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalteria.myreader.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.DividerItemDecoration;
import com.dalteria.myreader.IViewAdapter;
import com.dalteria.myreader.MyReaderActivity;
import com.dalteria.myreader.MyReaderHelper;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.db.Database;
import com.dalteria.myreader.func.favorite.AddFavoriteActivity;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.myreader.widgets.dialog.ActionSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetWeixinListActivity extends MyReaderActivity implements ActionMode.Callback {
	/**
	 * Prefix of the preferences key for the saved scroll position; onPause appends mHostUrl, so
	 * each host gets its own entry.
	 */
	public static final String FEEDFAVLIST_VSCROLLPOS = "FeedFavList_vScrollPos";
	public final static String GROUP_NAME = "titletitle";
	/**
	 * Non-null only while the selection action mode is active; row taps then toggle selection
	 * instead of opening the action sheet.
	 */
	private ActionMode actionMode;
	/**
	 * Launch parameters, read from the intent on a fresh start and from the saved bundle on
	 * re-creation, under the same keys in both cases.
	 */
	protected String mUrl;
	protected String mTitle;
	protected String mParentId;
	protected String mType;
	protected String mHostUrl;
	protected int hScrollPosition = -1;
	/**
	 * Flipped by the showdone menu item, which also starts a full refetch.
	 */
	private boolean hideNonDone = false;
	private RecyclerView recyclerView;
	/**
	 * Adapter positions picked in action mode; a tap adds or removes one, and an empty set ends
	 * the mode.
	 */
	public Set<Integer> positionSet = new HashSet<Integer>();
	/**
	 * The running fetch, kept so that a new refresh can cancel it before starting another.
	 */
	private AsyncTask<String, Integer, Map<String, String>> fetchTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_weixin_get);
		final AppBarLayout appBarLayout = (AppBarLayout) this.findViewById(R.id.appbar);
		if (savedInstanceState == null) {
			mUrl = getIntent().getStringExtra("url");
			mTitle = getIntent().getStringExtra("title");
			mParentId = getIntent().getStringExtra("_id");
			mType = getIntent().getStringExtra("type");
			mHostUrl = getIntent().getStringExtra("hosturl");
		} else {
			mUrl = savedInstanceState.getString("url");
			mTitle = savedInstanceState.getString("title");
			mParentId = savedInstanceState.getString("_id");
			mType = savedInstanceState.getString("type");
			mHostUrl = savedInstanceState.getString("hosturl");
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setOnClickListener(new View.OnClickListener() {
			private long lastClickTime = 0;

			@Override
			public void onClick(View v) {
				// two clicks within 300 ms count as a double click
				if (System.currentTimeMillis() - lastClickTime < 300) {
					titleBarDoubleClick();
				}

				// The time is updated on every click, so in a run of quick clicks each click after
				// the first counts as a double click.
				lastClickTime = System.currentTimeMillis();
			}
		});
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(mTitle);
		getSupportActionBar().setSubtitle(mUrl);
		final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		PreferenceManager.getDefaultSharedPreferences(this);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
		recyclerView.setHasFixedSize(true);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_start);
		if (fab != null) {
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});
		}

		MyReaderHelper.addOnOffsetChangedListener(appBarLayout, tabLayout, recyclerView, actionBarSize);
		new Database(this);
		initRecyclerView();
	}

	@Override
	public void titleBarDoubleClick() {
		// Without an adapter there is nothing to scroll; posting the scroll lets it run after any
		// pending layout.
		if (recyclerView != null && recyclerView.getAdapter() != null) {
			recyclerView.post(new Runnable() {
				@Override
				public void run() {
					recyclerView.scrollToPosition(0);
				}
			});
		}
	}

	@Override
	public void refreshActionBarTitle() {
		CharSequence title = getPageTitle2();
		// For example a title "Feed" with 30 rows becomes "Feed[30项]".
		String newPageTitle = mTitle + title;
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(newPageTitle);

		}
	}

	/**
	 * Returns the adapter's row count in brackets, e.g. 30 rows gives "[30项]", or an empty string
	 * before the list has an adapter.
	 */
	public CharSequence getPageTitle2() {
		return recyclerView != null && recyclerView.getAdapter() != null
				? String.format("[%s项]", recyclerView.getAdapter().getItemCount()) : "";
	}

	/**
	 * The adapter starts with an empty list; rows arrive later through addItem calls made by the
	 * fetch task.
	 */
	protected void initRecyclerView() {
		List<Map<String, String>> dataMapList = new ArrayList<Map<String, String>>();
		recyclerView.setAdapter(new DefaultRecyclerViewAdapter(this, dataMapList,
				new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {

					@Override
					public void update(Map<String, String> itemValueMap, int position) {

					}

					@Override
					public boolean onLongClick(View view, final Map<String, String> itemValueMap,
							DefaultRecyclerViewAdapter.ViewHolder viewHolder, int position) {
						return false;
					}

					@Override
					public void onClick(View view, final Map<String, String> itemValueMap,
							DefaultRecyclerViewAdapter.ViewHolder viewHolder, int position) {
						// In action mode a tap only toggles the row's selection and shows no menu.
						if (actionMode != null) {
							addOrRemove(position);
							return;
						}
						new ActionSheetDialog(GetWeixinListActivity.this).builder().setCancelable(false)
								.setCanceledOnTouchOutside(false)
								.addSheetItem("离线下载", ActionSheetDialog.SheetItemColor.Blue,
										new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										try {
											// Offline download saves images but not videos; any
											// exception goes to CrashHandler and a toast asks the
											// user to retry.
											final String url = itemValueMap.get("url");
											Map<String, Object> params = new HashMap<String, Object>();
											params.put("EXTRA_START_SERVICE", true);
											params.put("EXTRA_SAVE_IMAGES", true);
											params.put("EXTRA_SAVE_VIDEOS", false);
											MyReaderHelper.startOfflineService(GetWeixinListActivity.this, url,
													params);
										} catch (Exception ex) {
											CrashHandler.getInstance().handleException(ex);
											ToastUtils.show(GetWeixinListActivity.this, "离线失败!请重试!");
										}
									}
								}).addSheetItem("收藏来源网站", ActionSheetDialog.SheetItemColor.Blue,
										new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										// "_idurl" holds the author's link and "_id" the author's
										// name, which becomes the favorite's title.
										String url = itemValueMap.get("_idurl");
										Intent i = new Intent(GetWeixinListActivity.this, AddFavoriteActivity.class);
										i.putExtra("title", itemValueMap.get("_id"));
										i.putExtra("myreader.EXTRA_TEXT", url);
										startActivity(i);
									}
								}).addSheetItem("打开网页", ActionSheetDialog.SheetItemColor.Blue,
										new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										String url = itemValueMap.get("url");
										String title = itemValueMap.get("title");
										MyReaderHelper.openBrowserActivity(GetWeixinListActivity.this, url, title);
									}
								}).show();

					}
				}) {
			@Override
			public View getContentView() {
				return GetWeixinListActivity.this.recyclerView;
			}

			@Override
			public void onBindViewHolder(final DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
				super.onBindViewHolder(holder, position);
				// After the base binding, the title gets the update time in brackets, e.g. "Title
				// [t]", and the status line shows the 1-based position, so row 0 reads "[1] name,
				// t, url".
				final Map<String, String> key = mValues.get(position);
				holder.mTitleView.setTextColor(holder.color.getDefaultColor());
				if (holder.mTitleView != null) {
					String updateTime = key.get("updatetime");

					String dateDesc = GetWeixinListActivity.this.format("{0} [{1}]", holder.mTitleView.getText(),
							updateTime);
					holder.mTitleView.setText(dateDesc);
				}
				if (holder.mStatusBarView != null) {
					StringBuffer status = new StringBuffer();
					status.append("[").append(position + 1).append("] ");
					status.append(key.get("_id"));
					status.append(", ").append(key.get("updatetime"));
					status.append(", ").append(key.get("url"));
					holder.mStatusBarView.setText(status.toString());
				}
			}
		});
	}

	protected void refreshAdapter(RecyclerView recyclerView, String mUrl, String query) {
		// The page address comes from the "url" intent extra, not from this method's arguments.
		// The title is refreshed in onPostExecute on the UI thread. Every refresh fetches all pages
		// again from the start, so an earlier fetch is cancelled and the list emptied first.
		if (fetchTask != null) {
			fetchTask.cancel(true);
		}
		if (recyclerView.getAdapter() instanceof IViewAdapter) {
			((IViewAdapter) recyclerView.getAdapter()).getDataMaps().clear();
			((IViewAdapter) recyclerView.getAdapter()).refreshItems();
		}
		// The fetch runs off the UI thread; the result map is unused and always null.
		fetchTask = new AsyncTask<String, Integer, Map<String, String>>() {
			@Override
			protected Map<String, String> doInBackground(String... params) {
				int maxNum;
				String url = getIntent().getStringExtra("url");
				fetchChuansongMe(url);
				// The root page allows 500 entries and any other page 250; with a step of 25 from
				// offset 25 that is 19 or 9 extra pages, 20 or 10 pages in all.
				if ("http://chuansong.me/".equals(url)) {
					maxNum = 500;
				} else {
					maxNum = 250;
				}
				// load the following pages, 25 items each, pausing between requests
				for (int i = 25; i < maxNum && !isCancelled(); i += 25) {
					try {
						// An interrupt is only logged; a cancelled fetch stops at the loop check.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					fetchChuansongMe(url + "?start=" + i);
				}
				return null;
			}

			// An exception while reading a page, such as an entry without a matching link, user or
			// timestamp element, ends parsing of that page; it is passed to CrashHandler and the
			// loop still tries the next page.
			private void fetchChuansongMe(String url) {
				try {
					String htmlContent = MyReaderHelper.getHtml(url);
					// Passing the page address as base URI lets "abs:href" resolve relative links
					// into absolute ones.
					Document doc = Jsoup.parse(htmlContent, url);
					Elements pagedlistItem = doc.select("div.pagedlist_item");
					for (int i = 0; i < pagedlistItem.size(); i++) {
						Element element = pagedlistItem.get(i);
						Elements questionLink = element.select("a.question_link");
						Elements user = element.select("a.user");
						String title = questionLink.text();
						String href = questionLink.first().attr("abs:href");
						String timestamp = element.select("span.timestamp").first().text();
						String userUrl = user.first().attr("abs:href");
						Map<String, String> itemMap = new HashMap<String, String>();
						itemMap.put("title", title);
						itemMap.put("_id", user.text());
						itemMap.put("url", href);
						itemMap.put("updatetime", timestamp);
						itemMap.put("_idurl", userUrl);

						// Rows are parsed here in the background; the adapter is changed on the UI
						// thread, and not at all once this fetch has been cancelled.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!isCancelled()) {
									((IViewAdapter) recyclerView.getAdapter()).addItem(-1, itemMap);
								}
							}
						});
					}
				} catch (Exception ex) {
					CrashHandler.getInstance().handleException(ex);
				}
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				// AsyncTask calls this only for a fetch that was not cancelled, so only a finished
				// fetch updates the row count in the title.
				refreshActionBarTitle();
			}
		}.execute(mUrl);

	}

	@Override
	protected String getReceiverName() {
		return "com.dalteria.myreader.func.webzip.RECEIVER";
	}

	/**
	 * Returns -1 when the layout manager is not linear, and the layout manager also reports -1
	 * when no row is fully visible.
	 */
	protected int findFirstVisibleItemPosition() {
		if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
			return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		}
		return -1;
	}

	@Override
	public void onPause() {
		super.onPause();
		// With host "h" the key is "FeedFavList_vScrollPos" followed by "h".
		PreferencesUtils.putInt(getApplication(), FEEDFAVLIST_VSCROLLPOS + mHostUrl, findFirstVisibleItemPosition());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posted so it runs after the view is laid out; every return to the screen empties the
		// list and refetches all pages.
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				if (recyclerView.getAdapter() instanceof IViewAdapter) {
					((IViewAdapter) recyclerView.getAdapter()).getDataMaps().clear();
					((IViewAdapter) recyclerView.getAdapter()).refreshItems();
				}
				refreshAdapter(recyclerView, mParentId, "");
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.weixin_activity_actions, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.action_settings:
			break;
		case R.id.action_refresh:
			refreshAdapter(recyclerView, mParentId, "");
			break;
		case R.id.action_search:
			break;
		case R.id.action_showdone:
			hideNonDone = !hideNonDone;
			refreshAdapter(recyclerView, mParentId, "");
			break;
		case R.id.action_actionMode:
			// A second request while a mode is active is ignored; onCreateActionMode also sets
			// this field.
			if (actionMode == null) {
				actionMode = this.startSupportActionMode(this);
			}
			break;
		case R.id.action_webview:
			String url = getIntent().getStringExtra("url");
			String title = getIntent().getStringExtra("title");
			MyReaderHelper.openBrowserActivity(this, url, title);
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;

	}

	@Override
	public void setupViewPager(ViewPager viewPager) {

	}

	/**
	 * Toggles a position; removing the last one finishes the mode, and onDestroyActionMode then
	 * clears state and redraws, otherwise the title shows the count, e.g. two picks give "2 已选择".
	 */
	private void addOrRemove(int position) {
		if (positionSet.contains(position)) {
			positionSet.remove(position);
		} else {
			positionSet.add(position);
		}
		if (positionSet.size() == 0) {
			actionMode.finish();
		} else {
			actionMode.setTitle(positionSet.size() + " 已选择");
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menu_delete:
			// Values are collected before any removal because removing by position would shift the
			// later positions; the set also collapses duplicate values.
			Set<String> valueSet = new HashSet<String>();
			IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
			for (int position : positionSet) {
				valueSet.add(viewAdapter.getValueAt(position));
			}
			for (String val : valueSet) {
				viewAdapter.removeItem(val);
			}
			mode.finish();
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		boolean result = false;
		// Only one mode at a time; returning false for a second one makes the framework abort
		// creating it.
		if (actionMode == null) {
			actionMode = mode;
			mode.getMenuInflater().inflate(R.menu.main_menu, menu);
			result = true;
		}
		return result;
	}

	@Override
	public void onDestroyActionMode(ActionMode arg0) {
		// Resetting the field makes the next tap open the action sheet again, and the redraw drops
		// selection marks.
		actionMode = null;
		positionSet.clear();
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	@Override
	public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
		// False tells the framework the menu needed no change.
		return false;
	}
}
