/*
 * Base fragment for a list screen whose host view is a RecyclerView. onInit adopts that view, and
 * pause/resume save and restore the vertical scroll position around a reload through
 * refreshAdapter. onActivityResult applies results from other screens: a full reload, or an add,
 * update or remove on the IViewAdapter, or a search whose terms become a CSV query. Multi-select
 * uses an ActionMode whose selected adapter positions live in positionSet. Deleting turns those
 * positions into row maps and hands each one to deleteItem, which subclasses override, and then
 * reloads.
 */
package com.dalteria.myreader.core;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.IProtectedClass;
import com.dalteria.myreader.OperationResult;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.utils.ToastUtils;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class MrRecyclerFragment extends MyReaderFragment implements ActionMode.Callback, IProtectedClass {

    /**
     * Set when multi-select starts and reset to null in onDestroyActionMode; addOrRemove and the
     * select-all items assume it is non-null.
     */
    protected ActionMode actionMode;
    protected RecyclerView recyclerView;
    /**
     * Query passed to refreshAdapter when onResume reloads; starts empty.
     */
    protected String searchQuery = "";
    protected int hScrollPosition = -1;
    /**
     * -1 means no position was saved; onPause stores the first completely visible row here.
     */
    protected int vScrollPosition = -1;

    /**
     * Adapter positions of the rows selected in action mode; isItemSelected reads it so the
     * adapter can draw selection state, and onDestroyActionMode empties it.
     */
    protected Set<Integer> positionSet = new HashSet<>();

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public String TAG() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onInit() {
        // The host view must be a RecyclerView, or the cast throws; the field is assigned before
        // setupRecyclerView and the decoration step use it.
        setupRecyclerView(recyclerView = (RecyclerView) host);

        // Subclasses may return null to get no decoration; the default divider uses orientation 1,
        // DividerItemDecoration.VERTICAL.
        RecyclerView.ItemDecoration decoration = getItemDecoration();

        if (decoration != null) {
            recyclerView.addItemDecoration(decoration);
        }

        // Empty hook that subclasses override to attach touch handling to the list.
        registerTouchEvent(recyclerView);
    }

    public RecyclerView.ItemDecoration getItemDecoration() {
        return new DividerItemDecoration(getContext(), 1);
    }

    protected synchronized DataBaseProxy getDatabase() {
        return DataBaseProxy.getInstance(getContext());
    }

    protected int findFirstVisibleItemPosition() {
        // Other layout managers give -1. So does a list with no fully visible row, e.g. one row
        // taller than the screen, because findFirstCompletelyVisibleItemPosition then returns
        // NO_POSITION.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        return -1;
    }

    protected void registerTouchEvent(View view) {
    }

    protected void setupRecyclerView(RecyclerView horzView) {
        horzView.setLayoutManager(new LinearLayoutManager(horzView.getContext()));
    }

    @Override
    public CharSequence getPageTitle2() {
        // Shows the adapter's item count, e.g. 12 rows give "[12项]"; empty until an adapter is
        // set.
        return recyclerView != null && recyclerView.getAdapter() != null ? String.format("[%s项]", recyclerView.getAdapter().getItemCount()) : "";
    }

    @Override
    public String getPageSubTitle() {
        return recyclerView != null && recyclerView.getAdapter() != null ? String.format("大约 %s 项", recyclerView.getAdapter().getItemCount()) : "";
    }

    @Override
    public void titleBarDoubleClick() {
        // Posted so the jump to the top runs after any pending layout pass.
        recyclerView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(0);
                    }
                }
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        vScrollPosition = findFirstVisibleItemPosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (canRefresh()) {
            // Deferred to the view's message queue; any failure in reload, scroll or title refresh
            // goes to CrashHandler instead of crashing the fragment.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshAdapter(searchQuery);
                        recyclerView.scrollToPosition(vScrollPosition);
                        refreshActionBarTitle();
                    } catch (Exception ex) {
                        CrashHandler.getInstance().handleException(ex);
                    }
                }
            });
        }
    }

    protected boolean canRefresh() {
        // Reload only when onPageSelected returns false and no adapter exists yet, so the first
        // resume loads data and later resumes keep the current adapter.
        return !this.onPageSelected() && this.recyclerView.getAdapter() == null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (MyReaderFragment.REQ_FOR_RESULT == requestCode) {
            int mode = -1;

            // -1 is Activity.RESULT_OK; any other result code skips the list change but still
            // refreshes the title.
            if (resultCode == -1) {
                mode = data.getIntExtra("RET_CODE", -1);
                if (recyclerView != null && recyclerView.getAdapter() instanceof IViewAdapter) {
                    IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();

                    // RET_CODE selects the change: 0 reloads everything with an empty query, 1
                    // appends the CSV row from RET_DATA, 2 replaces the row at #EXTRA_POSITION, 3
                    // removes it.
                    if (mode == 0) {
                        vScrollPosition = getVertScrollPosition();
                        refreshAdapter("");
                    } else if (mode == 1) {
                        adapter.addItem(RecyclerView.NO_POSITION, CsvUtil.csvToMap(data.getStringExtra("RET_DATA")));
                    } else if (mode == 2) {
                        Object positionObj = data.getExtras().get("#EXTRA_POSITION");
                        // StringUtils.isNumeric accepts digits only, so "-1" or "" fails here.
                        // Modes 2 and 3 then return early without refreshing the title.
                        if (positionObj != null && StringUtils.isNumeric(positionObj.toString())) {
                            adapter.updateItem(Integer.valueOf(positionObj.toString()), CsvUtil.csvToMap(data.getStringExtra("RET_DATA")));
                        } else {
                            return;
                        }
                    } else if (mode == 3) {
                        Object positionObj = data.getExtras().get("#EXTRA_POSITION");
                        if (positionObj != null && StringUtils.isNumeric(positionObj.toString())) {
                            adapter.removeItem(Integer.valueOf(positionObj.toString()).intValue());
                        } else {
                            return;
                        }
                    }
                }
            }

            refreshActionBarTitle();
        } else if (28 == requestCode) {//查询功能
            if (resultCode == -1) {
                int retCode = data.getIntExtra("RET_CODE", -1);
                if (retCode == 28) {
                    String[] searchTerms = data.getStringArrayExtra("RET_DATA_ARRAY");
                    if (searchTerms != null) {
                        refreshAdapter(CsvUtil.stringArrayToCsv(searchTerms));
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemClick(int id) {
        // Both menu ids start multi-select with this fragment as the ActionMode callback.
        if (id == R.id.action_mulitchoice || id == R.id.action_actionMode) {
            if (getActivity() instanceof AppCompatActivity) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            }
        }

        return super.onOptionsItemClick(id);
    }

    /**
     * Toggles one position. Selecting 3 and then tapping 3 again empties the set, which finishes
     * the mode. Otherwise the title shows the count and only that row is redrawn.
     */
    protected void addOrRemove(View view, int position) {
        if (positionSet.contains(position)) {
            positionSet.remove(position);
        } else {
            positionSet.add(position);
        }

        if (positionSet.size() == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(positionSet.size() + " 项已选择");
            recyclerView.getAdapter().notifyItemChanged(position);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Only the first mode is accepted; returning false when one is already active keeps a
        // second mode from starting.
        if (actionMode == null) {
            actionMode = mode;
            MenuInflater mInflater = mode.getMenuInflater();
            mInflater.inflate(R.menu.menu_mulitchoice, menu);
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu inflated once in onCreateActionMode never needs updating, so false reports no
        // change.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                new AlertSheetDialog(getContext())
                        .builder()
                        .setTitle("是否删除选中数据？")
                        .setText("是否删除选中数据？")
                        .setPositiveButton("删除", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // A HashSet of maps, so two selected rows with equal contents
                                    // are passed on as one entry.
                                    Set<Map<String, String>> datalist = new HashSet<>();
                                    IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                                    for (Integer integer : positionSet) {
                                        datalist.add(adapter.getData(integer));
                                    }

                                    doDeleteActionModel(datalist);
                                    refreshActionBarTitle();
                                    // Finishing triggers onDestroyActionMode, which clears
                                    // positionSet; the rows must be collected before this point.
                                    mode.finish();
                                } catch (Exception ex) {
                                    CrashHandler.getInstance().handleException(ex);
                                }
                            }
                        }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
                return true;
            case R.id.menu_selectall:
                IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                // Adds every position from 0 to count-1; positions already selected are ignored by
                // the set.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    positionSet.add(i);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
                actionMode.setTitle(positionSet.size() + " 项已选择");
                return true;
            case R.id.menu_deselectall:
                positionSet.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
                actionMode.setTitle(positionSet.size() + " 项已选择");
                return true;
        }

        return false;
    }

    public boolean isItemSelected(int position) {
        return positionSet.contains(position);
    }

    /**
     * Deletes each row through deleteItem, ignoring its boolean result, then reloads the full list
     * with an empty query.
     */
    public void doDeleteActionModel(Set<Map<String, String>> datalist) {
        ToastUtils.show(getContext(), String.format("开始删除%s项数据...", datalist.size()));
        for (Map<String, String> data : datalist) {
            deleteItem(data);
            refreshActionBarTitle();
        }

        refreshAdapter("");

        refreshActionBarTitle();
    }

    /**
     * Default deletes nothing and reports success; subclasses override it to remove the row from
     * storage.
     */
    public boolean deleteItem(Map<String, String> data) {
        refreshActionBarTitle();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, so selection state and row highlighting are always reset
        // together.
        actionMode = null;
        positionSet.clear();
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public int getVertScrollPosition() {
        return vScrollPosition;
    }

    public void scrollToPosition(int pos) {
        recyclerView.scrollToPosition(pos);
    }

    @Deprecated
    public String format(String fmt, Object... pattern) {
        return MessageFormat.format(fmt, pattern);
    }

    /**
     * MessageFormat placeholders, e.g. mFormat("{0} 项", 5) gives "5 项".
     */
    public String mFormat(String fmt, Object... pattern) {
        return MessageFormat.format(fmt, pattern);
    }

    /**
     * printf-style placeholders, e.g. sFormat("%s 项", 5) gives "5 项".
     */
    public String sFormat(String fmt, Object... pattern) {
        return String.format(fmt, pattern);
    }

    public String getStr(int value) {
        return String.valueOf(value);
    }

    public boolean showSeparatorLine() {
        return true;
    }

    @Override
    public int getMainResourceId() {
        return R.layout.fragment_funclist_list;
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
