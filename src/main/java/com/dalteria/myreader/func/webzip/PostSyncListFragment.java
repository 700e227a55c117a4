/*
 * Shows pages being synced, using the in-memory list dataMapList rather than a database query.
 * Receiver callbacks drive it: addLinkToList puts a copy of a new item's info at the top, and
 * onDownloadUrl overwrites every row whose value matches the given URL. refreshAdapter ignores the
 * search text and wraps the same list in a new adapter that shows each URL with a numbered status
 * line. okPressed opens AddWebSiteActivity.
 */
package com.dalteria.myreader.func.webzip;

import android.content.Intent;
import android.view.View;

import com.dalteria.myreader.IReceiverCallback;
import com.dalteria.myreader.OperationResult;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 显示正在同步的网页
 *
 */
public class PostSyncListFragment extends MrRecyclerFragment implements IReceiverCallback {
	/**
	 * The only data source here. refreshAdapter gives this same list to every adapter it creates.
	 */
	List<Map<String,String>> dataMapList = new ArrayList<Map<String,String>>();

	@Override
	protected void refreshAdapter(String query) {
		
		recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), dataMapList, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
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
			public void onBindViewHolder(ViewHolder holder, int position) {
				super.onBindViewHolder(holder, position);
				Map<String,String> item = mValues.get(position);
				String state = item.get("state");
				// Rows in state "1" are highlighted. Every other row is set back to mBackground
				// because recycled views may still carry the highlight.
				if("1".equals(state) && mainView != null){
					mainView.setBackgroundResource(R.color.highlighted_text_material_dark);
				}
				else{
					mainView.setBackgroundResource(mBackground);
				}
				holder.mBoundString = item.get("url");
				if (holder.mTitleView != null) {
					holder.mTitleView.setText(item.get("url"));
				}
				if (holder.mStatusBarView != null) {
					// For position 0, state "1" and length "2048" this builds "[1] ", then
					// EnumState's title for "1" and ", ", then FileUtils' text for 2048 bytes.
					// StringUtils.isNumeric is false for null or empty values, so a missing state
					// or length is left out and parseLong only gets digit strings.
					StringBuffer txt = new StringBuffer();
					txt.append("[");
					txt.append(position+1);
					txt.append("] ");
					if(StringUtils.isNumeric(state)){
						txt.append(EnumState.getTitle(state));
						txt.append(", ");
					}
					String length = item.get("length");
					if(StringUtils.isNumeric(length)){
						txt.append(FileUtils.getFileSize(Long.parseLong(length)));
					}
					holder.mStatusBarView.setText(txt.toString());
				}
			}

			@Override
			public int getResourceId() {
				return R.layout.recycler_list_task;
			}
		});
	}

	//-------------- START 实现接口  ---------------//
	@Override
	public boolean okPressed() throws Exception {
		startActivity(new Intent(getContext(), AddWebSiteActivity.class));
		return true;
	}

	@Override
	public void addLinkToList(String url, Map<String, String> info) {
		// A re-created page has no adapter until its posted refresh runs; install it now so the
		// row is not lost.
		if(!(recyclerView.getAdapter() instanceof IViewAdapter)) {
			// After this call the cast below finds the adapter in place.
			refreshAdapter(searchQuery);
		}
		IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
		// The info entries are copied into a new map, so the row does not share the caller's map.
		Map<String,String> itemValue=new HashMap<>();
		for(Map.Entry<String,String> item : info.entrySet()){
			String key=item.getKey();
			String value=item.getValue();
			itemValue.put(key,value);
		}
		// Index 0 puts the newest link at the top of the list.
		adapter.addItem(0, itemValue);
	}

	@Override
	public void onDownloadUrl(String url, Map<String, String> info) {
		if(!(recyclerView.getAdapter() instanceof IViewAdapter)) {
			refreshAdapter(searchQuery);
		}
		IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
		Map<String,String> itemValue=new HashMap<>();
		for(Map.Entry<String,String> item : info.entrySet()){
			String key=item.getKey();
			String value=item.getValue();
			itemValue.put(key,value);
		}
		// 遍历所有的URL
		int itemCount = adapter.getItemCount();
		// The loop does not stop at the first match, so every row whose value equals the URL gets
		// the same new values.
		for(int i=0;i<itemCount;i++){
			Object source = adapter.getValueAt(i);
			if(url.equals(source)){
				adapter.updateItem(i, itemValue);
			}
		}
	}

	@Override
	public void onProgressMessage(String message) {
		
	}

	@Override
	public OperationResult beforeSubmit() throws Exception {
		return null;
	}

	@Override
	public OperationResult onSubmit(OperationResult result) throws Exception {
		return null;
	}
}
