/*
 * Shows offline resource entries in a list that starts empty and is not loaded from the database
 * here; rows arrive through the receiver callbacks. addLinkToList inserts a copy of each reported
 * item at the top. onDownloadUrl replaces every row whose adapter value equals the url with a copy
 * of the new item. refreshAdapter ignores its filter and wraps the same dataMapList in a new
 * adapter with no tap or long-press actions. okPressed opens AddOfflineActivity asking it to start
 * the service.
 */
package com.dalteria.myreader.func.offline;

import android.content.Intent;
import android.view.View;

import com.dalteria.myreader.IReceiverCallback;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.core.MyReaderFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 离线资源
 */
public class TaskResFragment extends MrRecyclerFragment implements IReceiverCallback {

    /**
     * The same list object backs every adapter that refreshAdapter creates.
     */
    List<Map<String, String>> dataMapList = new ArrayList<>();

    @Override
    protected void refreshAdapter(String filter) {
        recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), dataMapList, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
            @Override
            public boolean onLongClick(View v, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                // Long press reports not handled, and taps do nothing.
                return false;
            }

            @Override
            public void onClick(View v, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
            }

            @Override
            public void update(Map<String, String> itemValueMap, int newPosition) {
                recyclerView.scrollToPosition(newPosition);
            }
        }) {
            @Override
            public void onBindViewHolder(final ViewHolder holder, final int position) {
                super.onBindViewHolder(holder, position);
                final Map<String, String> itemValueMap = mValues.get(position);
                final String state = itemValueMap.get("state");
                // A row whose state is "1" gets a highlighted background; any other row gets the
                // adapter's default mBackground.
                if ("1".equals(state) && mainView != null) {
                    mainView.setBackgroundResource(R.color.highlighted_text_material_dark);
                } else {
                    mainView.setBackgroundResource(mBackground);
                }
                // Both the bound string and the title show the url.
                holder.mBoundString = itemValueMap.get("url");

                if (holder.mTitleView != null) {
                    holder.mTitleView.setText(itemValueMap.get("url"));
                }
                if (holder.mStatusBarView != null) {
                    // The status line is "[n] state title, size, file" with n one-based. State is
                    // added only when numeric, and length only when numeric, formatted by
                    // FileUtils.getFileSize. commons-lang3 isNumeric returns false for null, so
                    // missing values are skipped.
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("[");
                    buffer.append(position + 1);
                    buffer.append("] ");
                    if (StringUtils.isNumeric(state)) {
                        buffer.append(EnumState.getTitle(state));
                        buffer.append(", ");
                    }
                    String length = itemValueMap.get("length");
                    if (StringUtils.isNumeric(length)) {
                        buffer.append(FileUtils.getFileSize(Long.parseLong(length)));
                    }
                    if (StringUtils.isNotBlank(itemValueMap.get("file"))) { // PageSaver reports the saved file under "file"
                        buffer.append(", ");
                        buffer.append(itemValueMap.get("file"));
                    }
                    holder.mStatusBarView.setText(buffer.toString());
                }
            }

            @Override
            public int getResourceId() {
                return R.layout.recycler_list_task;
            }
        });
    }

    @Override
    public boolean okPressed() throws Exception {
        Intent intent = new Intent(getContext(), AddOfflineActivity.class);
        intent.putExtra("startService", true);
        // Same add screen as the task list, but with "startService" true.
        startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
        return true;
    }

    @Override
    public void addLinkToList(String url, Map<String, String> itemValueMap) {
        // Ignored until the list has an IViewAdapter adapter.
        if (recyclerView != null && recyclerView.getAdapter() instanceof IViewAdapter) {
            IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
            // Entries are copied into a new map, so later puts by the caller on itemValueMap do
            // not change the displayed row; index 0 puts the newest item first.
            Map<String, String> newMap = new HashMap<>();
            for (Map.Entry<String, String> entry : itemValueMap.entrySet()) {
                newMap.put(entry.getKey(), entry.getValue());
            }
            adapter.addItem(0, newMap);
        }
    }

    @Override
    public void onDownloadUrl(String url, Map<String, String> itemValueMap) {
        if (recyclerView != null && recyclerView.getAdapter() instanceof IViewAdapter) {
            IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
            Map<String, String> newMap = new HashMap<>();
            for (Map.Entry<String, String> entry : itemValueMap.entrySet()) {
                newMap.put(entry.getKey(), entry.getValue());
            }
            int size = adapter.getItemCount();
            // Every row whose value equals url is replaced, not just the first; url must be
            // non-null because equals is called on it.
            for (int i = 0; i < size; i++) {
                if (url.equals(adapter.getValueAt(i))) {
                    adapter.updateItem(i, newMap);
                }
            }
        }
    }

    @Override
    public void onProgressMessage(String message) {

    }
}
