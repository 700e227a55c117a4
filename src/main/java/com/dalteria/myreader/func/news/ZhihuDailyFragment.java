/*
 * Recycler fragment whose refresh ignores the query and loads nothing.
 */
package com.dalteria.myreader.func.news;

import com.dalteria.myreader.MrRecyclerFragment;

public class ZhihuDailyFragment extends MrRecyclerFragment {
	@Override
	protected void refreshAdapter(String query) {

	}
}
