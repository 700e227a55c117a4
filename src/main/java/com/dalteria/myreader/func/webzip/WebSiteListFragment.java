/*
 * Lists saved web sites from the Mr_WebSite table and starts work on a chosen site. refreshAdapter
 * builds a filter on state plus an optional title match, picks the sort order from two
 * preferences, queries the database and installs a fresh adapter. The adapter's callbacks open
 * GetWebSiteActivity on a tap and show an action sheet on a long press, and each row gets a status
 * line. okPressed opens AddWebSiteActivity for a result.
 */
package com.dalteria.myreader.func.webzip;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.Mr_WebSite;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.core.MyReaderFragment;

import java.io.File;
import java.util.List;
import java.util.Map;

public class WebSiteListFragment extends MrRecyclerFragment {

	protected void refreshAdapter(String query) {

		// Only rows whose state is 0, 1, 2 or 3 are listed; the four placeholders pair with the
		// four arguments on the next line, so both must change together.
		StringBuffer selection = new StringBuffer(mFormat("({0} = ? or {0} = ? or {0} = ? or {0} = ?)", "state"));
		String[] selectionArgs = {"0","1","2","3"};
		// A whitespace-only query counts as no query, but a query that passes this check is used
		// untrimmed.
		if (query != null && query.trim().length() > 0) {
			selection.append(mFormat(" and {0} like ?", "title"));
			// The title filter is a bound LIKE argument wrapped in % on both sides, so "news"
			// becomes "%news%" and matches any title containing it.
			selectionArgs = JavaUtils.append(selectionArgs, mFormat("%{0}%", query));
		}

		// This default applies when webzip_orderby is unset or holds an unknown value, and it
		// always sorts newest _id first, whatever webzip_order says.
		String orderBy = mFormat("{0} {1}", "_id", "DESC");
		// A missing webzip_order flag counts as true, which means descending.
		String order = PreferencesUtils.getBoolean(getContext(), "webzip_order", true) ? "DESC" : "ASC";
		String s = PreferencesUtils.getString(getContext(), "webzip_orderby");
		// The preference names differ from the column names: "date" sorts by _id and "size" by
		// foldersize.
		if ("title".equals(s)) {
			orderBy = mFormat("{0} {1}", "title", order);
		} else if ("url".equals(s)) {
			orderBy = mFormat("{0} {1}", "url", order);
		} else if ("date".equals(s)) {
			orderBy = mFormat("{0} {1}", "_id", order);
		} else if ("size".equals(s)) {
			orderBy = mFormat("{0} {1}", "foldersize", order);
		}
		List<Map<String, String>> mWebSiteList = getDatabase().dbQuery(Mr_WebSite.TABLE_NAME,
				selection, selectionArgs, orderBy);
		
		// Each refresh builds a new adapter from the new query result instead of changing the old
		// adapter's data.
		recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), mWebSiteList,new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
			@Override
			public void onClick(View itemView, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
				Context context = itemView.getContext();
				Intent intent = new Intent(context,GetWebSiteActivity.class);
				// The tapped row's column values travel to the next screen as intent extras.
				MyReaderHelper.putExtra(intent, itemValueMap);
				context.startActivity(intent);
			}

			@Override
			public boolean onLongClick(View itemView, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder,
					int position) {
				// Back and outside touches cannot close the sheet, so it closes only through its
				// items.
				new ActionSheetDialog(getActivity()).builder().setCancelable(false).setCanceledOnTouchOutside(false)
						.addSheetItem("获取标题", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
							}
						}).addSheetItem("下载大图", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								// The download item hands this site's whole row to the
								// post-fetching service.
								MyReaderHelper.startGetPostsService(getActivity(),itemValueMap);
								
							}
						}).show();
				return true;
			}

			@Override
			public void update(Map<String, String> itemValueMap, int position) {
				recyclerView.scrollToPosition(position);
			}

		}) {
			public int getResourceId() {
				return R.layout.recycler_list_favorite;
			}

			public void onBindViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
				super.onBindViewHolder(holder, position);
				Map<String, String> valueMap = mValues.get(position);
				StringBuffer sb = new StringBuffer();
				// The status line reads "[n] size, time, url" with n counted from 1, so the third
				// row starts with "[3] "; the size part appears only when the row has a
				// file_location.
				sb.append("[").append(position + 1).append("] ");
				if (valueMap.get("file_location") != null) {
					sb.append(FileUtils.getFileSize(new File(valueMap.get("file_location")).length())).append(", ");
				}
				sb.append(DateUtils.getFuzzy(valueMap.get("timestamp"))).append(", ")
						.append(valueMap.get("url"));
				holder.mStatusBarView.setText(sb.toString());
			}
		});
	}

	@Override
	public boolean okPressed() throws Exception {
		// The request code is the shared MyReaderFragment.REQ_FOR_RESULT, the same one the
		// activity's add action uses.
		Intent intent = new Intent(getContext(), AddWebSiteActivity.class);
		startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
		return true;
	}

}
