/*
 * Lists each website that has posts in state '3', one row per website with its post count. Tapping
 * a row renders the first pageCount posts through TumblrMarker and opens ViewPostPageActivity with
 * the row's values plus POSITION, PAGECOUNT and the rendered markup. A long press shows an action
 * sheet whose second item starts the get-posts service for that website. okPressed opens
 * AddWebSiteActivity for a result.
 */
package com.dalteria.myreader.func.webzip;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Log;
import android.view.View;

import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.Mr_WebPost;
import com.dalteria.myreader.template.TumblrMarker;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.core.MyReaderFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebPageListFragment extends MrRecyclerFragment {
	/**
	 * Page size for the first page, also passed as PAGECOUNT so ViewPostPageActivity pages with
	 * the same size.
	 */
	public int pageCount = 20;
	@Override
	protected void refreshAdapter(String query) {
		//自定义列表的功能
		StringBuffer sb = new StringBuffer();
		// Joins each post to its website and groups the rows by website, so size is the number of
		// state-'3' posts for that site. SQLite takes the other columns from one row of each
		// group.
		sb.append(" SELECT p.*,s.*,count(*) as size");
		sb.append(" FROM Mr_WebPost p,Mr_WebSite s");
		sb.append(" WHERE p.website_id = s._id AND p.state= '3'");
		sb.append(" GROUP BY website_id");
		List<Map<String,String>> list = getDatabase().dbQuery(sb.toString());
		recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), list, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
			@Override
			public void onClick(View view, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int postion) {
				//生成网页，并跳转到指定的页面
				Context context = view.getContext();
				Intent intent = new Intent(context, ViewPostPageActivity.class);
				// Every value of the row becomes an extra, which is how website_id reaches
				// ViewPostPageActivity's queries.
				MyReaderHelper.putExtra(intent, itemValueMap);
				String websiteId = itemValueMap.get("website_id");
				// The same query as ViewPostPageActivity.gotoPage for page 1 (offset 0), without
				// its title filter.
				String sql = String.format("SELECT * FROM %s WHERE state in %s and website_id = %s ORDER BY %s, %s DESC Limit %s Offset %s",
					Mr_WebPost.TABLE_NAME,
					"('3')",
					DatabaseUtils.sqlEscapeString(String.valueOf(websiteId)),
					"post_id",
					"_id",
						pageCount,
						0);
				List<Map<String,String>> dbList = getDatabase().dbQuery(sql);
				List<Mr_WebPost> dataList = new ArrayList<>(dbList.size());
				for(int i=0;i<dbList.size();i++){
					Mr_WebPost entity = new Mr_WebPost(dbList.get(i));
					dataList.add(entity);
				}
				try {
					// With pageCount 20 the label is "从1到20". The returned markup is handed on as
					// file_location.
					String fileName = TumblrMarker.output(getActivity(), 1, "从1"+"到"+pageCount, "", dataList);
					// POSITION is the tapped row's index plus one.
					intent.putExtra("POSITION", postion+1);
					intent.putExtra("PAGECOUNT", pageCount);
					intent.putExtra("file_location", fileName);
					context.startActivity(intent);
				} catch (Exception e) {
					Log.e(getTag(), "生成网页失败！"+e.getMessage(), e);
					e.printStackTrace();
				}
			}

			@Override
			public boolean onLongClick(View view, final Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int postion) {
				new ActionSheetDialog(getActivity()).builder()
						.setCancelable(false)
						.setCanceledOnTouchOutside(false)
						.addSheetItem("获取标题", ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {

									}
								})
						.addSheetItem("下载大图", ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										// The long-pressed row's values are given to the get-posts
										// service; itemValueMap is final so this inner listener
										// can use it.
										MyReaderHelper.startGetPostsService(getActivity(), itemValueMap);
									}
								}).show();
				return true;
			}


			@Override
			public void update(Map<String, String> itemValueMap, int itemIndex) {
				//自动滚动到更新了的记录
				recyclerView.scrollToPosition(itemIndex);

			}
		}){

			@Override
			public int getItemCount() {
				return mValues.size();
			}

			@Override
			public void onBindViewHolder(ViewHolder holder, int position) {
				super.onBindViewHolder(holder,position);
				Map<String,String> item = mValues.get(position);
				StringBuffer sb = new StringBuffer();
				sb.append("[").append(position+1).append("] ");
				// The post count is shown only when the row has a size value.
				if(item.get("size") != null) {
					sb.append(String.format("(%s)", item.get("size")));
					sb.append(", ");
				}
				sb.append(DateUtils.getFuzzy(item.get("timestamp")));
				sb.append(", ").append(item.get("url"));
				// Only the first row also shows the total number of websites, e.g. "[1] (12),
				// <fuzzy time>, <url>, 总数=5".
				if(position==0){
					sb.append(", 总数=").append(getItemCount());
				}
				holder.mStatusBarView.setText(sb.toString());
			}

			@Override
			public int getResourceId() {
				return R.layout.recycler_list_favorite;
			}
		});
	}

	@Override
	public boolean okPressed() throws Exception {
		startActivityForResult(new Intent(getContext(), AddWebSiteActivity.class), MyReaderFragment.REQ_FOR_RESULT);
		return true;
	}
}
