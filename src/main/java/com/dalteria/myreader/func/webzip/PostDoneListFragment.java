/*
 * Lists Mr_Offline rows whose state is 0, 1 or 2, optionally narrowed to titles containing the
 * search text. The rows are sorted by the field and direction that OrderByWebZipActivity stores in
 * preferences. Each refreshAdapter call runs a fresh query and installs a new adapter; a row
 * update only scrolls to that row.
 */
package com.dalteria.myreader.func.webzip;

import android.view.View;

import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.db.dao.Mr_Offline;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.PreferencesUtils;

import java.util.List;
import java.util.Map;

public class PostDoneListFragment extends MrRecyclerFragment {
	@Override
	protected void refreshAdapter(String query) {
		StringBuffer sb = new StringBuffer();
		// The where clause uses ? placeholders, filled in order from content, so the search text
		// is passed as an argument and not spliced into SQL.
		sb.append(mFormat("({0} = ? or {0} = ? or {0} = ?)", "state"));
		String[] content = new String[]{"0", "1", "2"};

		if (query != null && query.trim().length() > 0) {
			sb.append(mFormat(" and {0} like ?", "title"));
			// For the query "news" the arguments become {"0","1","2","%news%"}, matching any title
			// containing "news".
			content = JavaUtils.append(content, mFormat("%{0}%", query));
		}
		// _id DESC is kept when webzip_orderby is unset or not one of the four exact lowercase
		// values tested below, since these checks use equals.
		String orderBy = mFormat("{0} {1}", "_id", "DESC");
		boolean isDesc = PreferencesUtils.getBoolean(getContext(), "webzip_order", true);
		String sortOrder = isDesc ? "DESC":"ASC";
		String orderByField = PreferencesUtils.getString(getContext(), "webzip_orderby");
		if("title".equals(orderByField)){
			orderBy = mFormat("{0} {1}", "title", sortOrder);
		}
		else if("url".equals(orderByField)){
			orderBy = mFormat("{0} {1}", "url", sortOrder);
		}
		else if("date".equals(orderByField)){
			// "date" sorts by _id, that is, by insertion order.
			orderBy = mFormat("{0} {1}", "_id", sortOrder);
		}
		else if("size".equals(orderByField)){
			orderBy = mFormat("{0} {1}", "foldersize", sortOrder);
		}
		List<Map<String,String>> list = getDatabase().dbQuery(Mr_Offline.TABLE_NAME, sb, content, orderBy);
		recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), list, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
			@Override
			public void onClick(View view, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int postion) {
			}


			@Override
			public boolean onLongClick(View view, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int postion) {
				return false;
			}


			@Override
			public void update(Map<String, String> itemValueMap, int itemIndex) {
				//自动滚动到更新了的记录
				recyclerView.scrollToPosition(itemIndex);

			}
		}){
			@Override
			public int getResourceId() {
				return R.layout.recycler_list_task;
			}
		});
	}
}
