/*
 * Lists feed sources whose state is DONE in a recycler view, optionally filtered by a title search
 * and ordered by saved preferences. refreshAdapter builds the WHERE clause, its arguments and the
 * ORDER BY, queries the feed source table through getDatabase, and installs a new adapter on every
 * call. Tapping a row opens BrowserActivity with the row's values as extras, and each bound row
 * shows a numbered status line.
 */
package com.dalteria.myreader.func.feed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dalteria.myreader.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.MrRecyclerFragment;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_FeedSrc;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.PreferencesUtils;

import java.util.List;
import java.util.Map;

public class FeedListFragment extends MrRecyclerFragment {

	@Override
	protected void refreshAdapter(String query) {
		// The state placeholder is bound by whereArgs[0]; a title filter appends a second
		// placeholder and its argument in the same order.
		StringBuffer where = new StringBuffer(mFormat("({0} = ?)","state"));
		String[] whereArgs = new String[]{String.valueOf(EnumState.DONE.state)};
		
		if (query!=null && query.trim().length()>0) {
			where.append(mFormat(" and {0} like ?", "title"));
			// Wraps the query for a substring match, e.g. "news" becomes "%news%".
			whereArgs = JavaUtils.append(whereArgs, mFormat("%{0}%",query));
		}

		// Fallback order when feed_orderby is unset or unrecognised; feed_order defaults to true,
		// which gives DESC.
		String orderBy = mFormat("{0} {1}","title","DESC");
		String prefOrder = PreferencesUtils.getBoolean(getContext(), "feed_order",true)?"DESC":"ASC";
		String prefOrderBy = PreferencesUtils.getString(getContext(), "feed_orderby");
		if ("title".equals(prefOrderBy)) {
			orderBy = mFormat("{0} {1}","title",prefOrder);
		} else if ("src".equals(prefOrderBy)) {
			orderBy = mFormat("{0} {1}","url",prefOrder);
		} else if ("date".equals(prefOrderBy)) {
			// The "date" choice sorts by the _id column, e.g. feed_order false gives "_id ASC".
			orderBy = mFormat("{0} {1}","_id",prefOrder);
		}

		List<Map<String, String>> dataMapList = getDatabase().dbQuery(Mr_FeedSrc.TABLE_NAME, where, whereArgs, orderBy);

		recyclerView.setAdapter( new DefaultRecyclerViewAdapter(getActivity(),dataMapList,new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
			
			@Override
			public void update(Map<String, String> itemValueMap, int position) {
			}
			
			@Override
			public void onClick(View v, Map<String, String> itemValueMap,
					DefaultRecyclerViewAdapter.ViewHolder holder, int itemPosition) {
				Context context = v.getContext();
				Intent intent = new Intent(context,BrowserActivity.class);
				MyReaderHelper.putExtra(intent, itemValueMap);
				context.startActivity(intent);
			}
			
			@Override
			public boolean onLongClick(View v, Map<String, String> itemValueMap,
					DefaultRecyclerViewAdapter.ViewHolder holder, int itemPosition) {
				// Returning false leaves long presses unhandled.
				return false;
			}
		})  { 
			
			@Override
			public int getResourceId() {
				return R.layout.recycler_list_favorite;
			}

			@Override
			public void onBindViewHolder(final ViewHolder holder, final int position) {
				super.onBindViewHolder(holder, position);
				final Map<String, String> key = mValues.get(position);

				if (holder.mStatusBarView!=null) {
					StringBuffer status = new StringBuffer();
					// Numbers rows from one, so position 0 shows "[1] ".
					status.append("[").append(position+1).append("] ");
					status.append(DateUtils.getFuzzy2(key.get("updatetime")));
					status.append(", ");
					status.append(DateUtils.getFuzzy2(key.get("url")));
					holder.mStatusBarView.setText(status.toString());
				}
			}

		});
	}
	
	@Override
	public boolean okPressed() throws Exception {
		return true;
	}
	
}
