package com.dalteria.myreader;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.dalteria.myreader.core.csv.CsvUtil;
import com.dalteria.myreader.db.Database;
import com.dalteria.myreader.utils.ToastUtils;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for RecyclerView fragments
 * 
 */
abstract public class MrRecyclerFragment extends MyReaderFragment implements ActionMode.Callback, IProtectedClass{
	protected RecyclerView recyclerView; /* displayed view */
	protected String searchQuery = ""; /* current search keyword */

	protected int hScrollPosition = -1; /* horizontal scroll position */
	protected int vScrollPosition = -1; /* vertical scroll position */
	protected Set<Integer> positionSet = new HashSet<Integer>();  /* selected positions in multi-choice mode */
	private Database dataBase; /* database */
	protected ActionMode actionMode; /* multi-choice action mode */

	/**
	 * Returns the class name
	 * @return
	 */
	public String TAG() {
		return getClass().getSimpleName();
	}
	
	/**
	 * Returns the main layout resource id
	 */
	@Override
	public int getMainResourceId() {
		return R.layout.fragment_funclist_list;
	}
	
	@Override
	public void onInit() {
		// The host view is assumed to be a RecyclerView. The layout manager is set before the
		// decoration and the touch handling are attached.
		recyclerView = (RecyclerView) host;
		setupRecyclerView(recyclerView);
		RecyclerView.ItemDecoration itemDecoration = getItemDecoration();
		if (itemDecoration != null){
			recyclerView.addItemDecoration(itemDecoration);
		}
		registerTouchEvent(recyclerView);
	}
	
	/**
	 * Registers touch events
	 * @param v
	 */
	protected void registerTouchEvent(View v){
	}


	/**
	 * Returns the RecyclerView
	 * @return
	 */
	public RecyclerView getRecyclerView(){
		return recyclerView;
	}

	/**
	 * Returns the item divider decoration
	 * @return
	 */
	public RecyclerView.ItemDecoration getItemDecoration(){
		return new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
	}

	/**
	 * Whether to show the separator line
	 * @return
	 */
	public boolean showSeparatorLine(){
		return true;
	}

	/**
	 * Database access
	 * @return
	 */
	protected synchronized Database getDatabase(){
		// This is created lazily. The synchronized modifier keeps concurrent callers from creating
		// two Database instances.
		if ( dataBase == null ){
			dataBase = new Database(getContext());
		}
		return dataBase;
	}

	/**
	 * Returns the first completely visible position
	 * @return
	 */
	protected int findFirstVisibleItemPosition(){
		// This returns -1 for non-linear layouts and also when no item is completely visible.
		// onResume passes the value straight to scrollToPosition.
		if(recyclerView.getLayoutManager() instanceof  LinearLayoutManager){
			return ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		}else {
			return -1;
		}
	}

	/**
	 * Sets up the layout manager
	 */
	protected void setupRecyclerView(RecyclerView rv){
		rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
	}

	/**
	 * Returns the title text with the item count
	 */
	@Override
	public CharSequence getPageTitle2() {
		if (recyclerView != null && recyclerView.getAdapter() != null){
			return sFormat("[%s\u9879]", recyclerView.getAdapter().getItemCount());
		}else{
			return "";
		}
	}

	/**
	 * Returns the page subtitle
	 */
	@Override
	public String getPageSubTitle() {
		if (recyclerView != null && recyclerView.getAdapter() != null){
			return sFormat("\u5927\u7ea6 %s \u9879",recyclerView.getAdapter().getItemCount());
		}else{
			return "";
		}
	}

	/**
	 * Scrolls to the top on title bar double click
	 */
	@Override
	public void titleBarDoubleClick() {
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				recyclerView.scrollToPosition(0);
			}
		});
	}

	/**
	 * Saves the scroll position when the page is paused
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Only the first completely visible item is saved, so a partly scrolled top item is not
		// restored exactly.
		vScrollPosition = findFirstVisibleItemPosition();
	}


	/**
	 * Reloads the list when the page becomes visible again
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded only when nothing is shown. It is posted so the refresh, scroll and
		// title update run in that order after the current callback. The data is refreshed before
		// scrolling so the saved position exists.
		if (recyclerView.getAdapter() == null || recyclerView.getChildCount() == 0) {
			recyclerView.post(new Runnable() {
				@Override
				public void run() {
					refreshAdapter(searchQuery);
					recyclerView.scrollToPosition(vScrollPosition);
					refreshActionBarTitle();
				}
			});
		}
	}

	/**
	 * Receives the result sent back to the fragment
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// apply the added, updated or removed item from the child page
		if (1024 == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing extra yields -1, which matches no branch, so only the title is
				// refreshed.
				int result = data.getIntExtra("RET_CODE", -1); // 0-reload, 1-add, 2-update, 3-delete
				if (recyclerView != null && recyclerView.getAdapter() instanceof IViewAdapter) {
					IViewAdapter adapter = ((IViewAdapter) recyclerView.getAdapter());
					if (result == 0) { // reload
						refreshAdapter("");
					} else if (result == 1) { // add item
						adapter.addItem(-1, CsvUtil.csvToMap(data.getStringExtra("RET_DATA")));
					} else if (result == 2) { // update item
						// The position is read as an Object and checked textually, so both Integer
						// and String extras work. isNumeric rejects "" and negative values, and
						// the early return then also skips the title refresh.
						Object obj = data.getExtras().get("myreader.EXTRA_POSITION");
						if (obj != null && StringUtils.isNumeric(obj.toString())) {
							int position = Integer.valueOf(obj.toString());
							adapter.updateItem(position,
									CsvUtil.csvToMap(data.getStringExtra("RET_DATA")));
						} else {
							return;
						}
					} else if (result == 3) { // remove item
						Object obj = data.getExtras().get("myreader.EXTRA_POSITION");
						if (obj != null && StringUtils.isNumeric(obj.toString())) {
							int position = Integer.valueOf(obj.toString());
							adapter.removeItem(position);
						}else {
							return;
						}
					}

				}
			}
			// This runs for every result code of request 1024, including a cancelled result.
			refreshActionBarTitle();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	@Override
	public OperationResult beforeSubmit() throws Exception {
		return null;
	}

	@Override
	public OperationResult onSubmit(OperationResult actres) throws Exception {
		return null;
	}

	/**
	 * Starts the multi-choice action mode
	 * @return
	 */
	@Override
	public boolean onOptionsItemSelected(int id) {
		if (id == R.id.action_mulitchoice) {
			if(getActivity() instanceof AppCompatActivity){
				actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(MrRecyclerFragment.this);
			}
		}
		return super.onOptionsItemSelected(id);
	}

	/**
	 * Toggles the selection of a position
	 * @param v
	 * @param position
	 */
	protected void addOrRemove(final View v,  final int position) {

		if (positionSet.contains(position)) {
			// Set has no remove(int), so the position is boxed and removed by value.
			positionSet.remove(position);
		} else {
			positionSet.add(position);
		}
		// leave the action mode when nothing is selected, otherwise redraw the item
		if (positionSet.size() == 0) {
			// finish triggers onDestroyActionMode, which clears the selection and nulls
			// actionMode. This method therefore assumes an active action mode.
			actionMode.finish();
		} else {
			actionMode.setTitle(positionSet.size() + " \u9879\u5df2\u9009\u62e9");
			recyclerView.getAdapter().notifyItemChanged(position);
		}
	}

	/**
	 * Callback operating
	 * @param mode
	 * @param item
	 * @return
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_delete:
				// Rows are collected before anything is deleted because deletion invalidates
				// positions. Rows with equal maps collapse into one entry and are passed to
				// deleteItem only once.
				Set<Map<String, String>> mapSet = new HashSet<Map<String, String>>();
				IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
				for (int position : positionSet) {
					mapSet.add(viewAdapter.getData(position));
				}
				doDeleteActionModel(mapSet);
				refreshActionBarTitle();
				// Finishing the mode clears positionSet through onDestroyActionMode.
				mode.finish(); // Action picked, so close the CAB
				return true;
			case R.id.menu_selectall:
				viewAdapter = (IViewAdapter) recyclerView.getAdapter();
				for (int i = 0; i < viewAdapter.getItemCount(); i++) {
					positionSet.add(i);
				}
				recyclerView.getAdapter().notifyDataSetChanged();
				actionMode.setTitle(positionSet.size() + " \u9879\u5df2\u9009\u62e9");
				return true;
			case R.id.menu_deselectall:
				positionSet.clear();
				recyclerView.getAdapter().notifyDataSetChanged();
				actionMode.setTitle(positionSet.size() + " \u9879\u5df2\u9009\u62e9");
				return true;
			default:
				return false;
		}
	}

	/**
	 * Whether the given position is selected
	 * @param position
	 * @return
	 */
	public boolean isItemSelected(final int position){
		return positionSet.contains(position);
	}

	/**
	 * Deletes the selected items in action mode
	 * @param mapSet
	 */
	public void doDeleteActionModel(Set<Map<String, String>> mapSet){
		ToastUtils.show(getContext(), sFormat("\u5f00\u59cb\u5220\u9664%s\u9879\u6570\u636e...", mapSet.size()));
		for (Map<String, String> v : mapSet) {
			deleteItem(v);
			refreshActionBarTitle();
		}
		// The list is reloaded once after all deletions, because adapter positions are stale by
		// then.
		this.refreshAdapter(""); // reload the data source
		this.refreshActionBarTitle();  // refresh the action bar title
	}

	/**
	 * Deletes one item; subclasses implement the actual deletion
	 * @return
	 */
	public boolean deleteItem(Map<String, String> mapValues) {
		// The base implementation deletes nothing and reports success. Subclasses override it to
		// remove the row.
		refreshActionBarTitle();
		return true;
	}

	/**
	 * Creates the action mode
	 * @param mode
	 * @param menu
	 * @return
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Inflate the menu resource providing context menu items
		if (actionMode == null) {
			actionMode = mode;
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.main_menu, menu);
			return true;
		}
		return false;
	}

	/**
	 * Destroys the action mode
	 * @param mode
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		actionMode = null;
		positionSet.clear();
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Prepares the action mode
	 * @param mode
	 * @param menu
	 * @return
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed.
		return false;
	}

	/**
	 * MessageFormat formatting
	 * @param pattern
	 * @param objects
	 * @return
	 */
	@Deprecated
	public String format(String pattern, Object... objects) {
		return MessageFormat.format(pattern, objects);
	}

	/**
	 * MessageFormat formatting
	 * @param pattern
	 * @param objects
	 * @return
	 */
	public String mFormat(String pattern, Object... objects){
		// This uses MessageFormat placeholders, for example mFormat("{0} items", 3) gives "3
		// items". sFormat uses "%s" instead.
		return MessageFormat.format(pattern, objects);
	}

	/**
	 * String.format formatting
	 * @param pattern
	 * @param objects
	 * @return
	 */
	public String sFormat(String pattern, Object... objects){
		return String.format(pattern, objects);
	}

	/**
	 * Converts an int to a String
	 * @param values
	 * @return
	 */
	public String getStr(int values){
		return String.valueOf(values);
	}
}
