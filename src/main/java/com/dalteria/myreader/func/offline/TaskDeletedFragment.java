/*
 * Lists task rows whose state column equals -1 in a recycler view and offers per-row actions on
 * them. refreshAdapter builds a SQL selection from an optional comma-separated search query and
 * loads rows newest first. It installs an adapter whose callbacks share the fragment's actionMode
 * and positionSet selection state. A long press opens a sheet for permanent deletion, redownload,
 * copying the link or opening the page. deleteItem removes a single row by its _id.
 */
package com.dalteria.myreader.func.offline;

import android.content.Intent;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.core.MyReaderFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Relies on the base fragment for recyclerView, actionMode, positionSet, getDatabase and the
 * formatting helpers.
 */
public class TaskDeletedFragment extends MrRecyclerFragment {

    @Override
    protected void refreshAdapter(String searchQuery) {
        // The first placeholder is always bound to the state value, so any search clauses appended
        // below can only narrow this set.
        StringBuffer selection = new StringBuffer(mFormat("({0} = ?)",
                "state"));

        // Keep this as the first argument: later LIKE arguments are appended after it in the same
        // order as their placeholders.
        String[] selectionArgs = new String[]{"-1"};
        int limit = 100;

        // A blank or whitespace-only query keeps the 100-row cap and adds no filter.
        if (searchQuery != null && searchQuery.trim().length() > 0) {
            limit = 500;
            // 查询多个关键字
            String[] arr = CsvUtil.csvToStringArray(searchQuery);
            // Each term adds an AND clause, so a row must contain every term in its title or its
            // url. For the query "a,b" the selection becomes "(state = ?) and (title like ? or url
            // like ?) and (title like ? or url like ?)". The arguments become "-1", "%a%", "%a%",
            // "%b%", "%b%".
            for(String str : arr) {
                selection.append(mFormat(" and ({0} like ? or {1} like ?)",
                        "title", "url"));
                // Two identical arguments are added because each clause has two placeholders, one
                // for title and one for url.
                selectionArgs = JavaUtils.append(selectionArgs, mFormat("%{0}%", str));
                selectionArgs = JavaUtils.append(selectionArgs, mFormat("%{0}%", str));
            }
        }

        // The row cap is put inside the ORDER BY text, so only the newest rows by updatetime are
        // loaded, up to 100 or 500.
        String orderBy = mFormat("{0} DESC Limit {1}",
                "updatetime", limit);

        List<Map<String, String>> dataList = getDatabase().dbQuery(Mr_TaskList.TABLE_NAME,
                selection, selectionArgs, orderBy);

        recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), dataList, new DefaultRecyclerViewAdapter.RecyclerItemCallBack(){

            @Override
            public void onClick(View v, final Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                // Outside action mode a plain tap does nothing; inside it, the tap toggles this
                // position in the selection.
                if (actionMode != null) {
                    addOrRemove(v, position);
                }
            }

            @Override
            public boolean onLongClick(View v, final Map<String, String> itemValueMap, final DefaultRecyclerViewAdapter.ViewHolder holder, final int position) {

                // 删除(彻底)
                final ActionSheetDialog dialog = new ActionSheetDialog(getActivity()).builder()
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("彻底删除", ActionSheetDialog.SheetItemColor.Red,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {

                                        // The row is deleted by its _id value from the tapped
                                        // item's map.
                                        Map<String, String> whereArgs = new HashMap<>();
                                        whereArgs.put("_id", itemValueMap.get("_id"));

                                        // 真删除本地数据库
                                        getDatabase().dbDelete(Mr_TaskList.TABLE_NAME, whereArgs);

                                        // 刷新Adapter
                                        holder.getAdapter().removeItem(position);
                                    }
                                });

                    // This item acts on the whole selection while action mode has selected
                    // positions, and otherwise only on the pressed row.
                    dialog.addSheetItem("重新下载", ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    if (actionMode != null
                                            && positionSet.size() > 0) {
                                        // Selected positions are indexes into the current adapter
                                        // data, so they are resolved through the adapter rather
                                        // than through itemValueMap.
                                        IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();

                                        // 重新下载选中列表
                                        Iterator<Integer> it = positionSet.iterator();
                                        while(it.hasNext()) {
                                            Integer pos = it.next();
                                            Map<String, String> valueMap = adapter.getData(pos);
                                            String title = valueMap.get("title");
                                            String url = valueMap.get("url");

                                            // Passing true sets EXTRA_OVER_RIDE for each selected
                                            // task.
                                            startSave(url, title, true);
                                        }
                                        // Ending action mode once every selected task has been
                                        // started closes the selection mode.
                                        actionMode.finish();

                                    } else {
                                        // 打开添加离线任务窗口
                                        Intent i = new Intent(getContext(), AddOfflineActivity.class);
                                        String title = itemValueMap.get("title");
                                        String url  = itemValueMap.get("url");
                                        String text = sFormat("[%s==%s]", title, url);
                                        i.putExtra("EXTRA_TEXT", text);
                                        // Tells AddOfflineActivity not to start the service
                                        // itself, and the result comes back through
                                        // REQ_FOR_RESULT.
                                        i.putExtra("startService", false);
                                        startActivityForResult(i, MyReaderFragment.REQ_FOR_RESULT);

                                        // 刷新Adapter
                                        holder.getAdapter().removeItem(position);
                                    }
                                }

                                // Saves images but not videos, and starts the offline service for
                                // the given url with these extras.
                                private void startSave(String url, String title, boolean overrideItem) {
                                    Map<String, Object> extra = new HashMap<>();
                                    extra.put("EXTRA_START_SERVICE", true);
                                    extra.put("EXTRA_SAVE_IMAGES", true);
                                    extra.put("EXTRA_SAVE_VIDEOS", false);
                                    extra.put("EXTRA_TASK_TITLE", title);
                                    extra.put("EXTRA_OVER_RIDE", overrideItem);

                                    MyReaderHelper.startOfflineService(getActivity(), url, extra, null);
                                }

                            });

                    dialog.addSheetItem("复制链接", ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    String url = itemValueMap.get("url");
                                    // The snackbar appears only when the copy reports success.
                                    if (MyReaderHelper.copyToClipboard(getContext(), url)) {
                                        Snackbar.make(v, "复制到剪贴板中", Snackbar.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            });

                    dialog.addSheetItem("查看网页", ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    // 打开网页浏览器
                                    String title = itemValueMap.get("title");
                                    String url = itemValueMap.get("url");
                                    MyReaderHelper.openBrowserActivity(getContext(), url, title);
                                }
                            });
                    dialog.show();

                return true;
            }

            @Override
            public void update(Map<String, String> insertedItem, int position) {
                // Keeps a newly inserted item visible by scrolling the list to its position.
                recyclerView.scrollToPosition(position);
            }

        }){

            @Override
            public int getResourceId() {
                return R.layout.recycler_list_task;
            }

            @Override
            public boolean isSelected(int i) {
                // Selection highlighting follows the fragment's positionSet, so it tracks
                // positions rather than row ids.
                return positionSet.contains(i);
            }

            @Override
            public void onBindViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);

                // Runs after the default binding and only overrides the title when it is blank,
                // plus the status bar text.
                Map<String, String> itemValueMap = mValues.get(position);
                String title = itemValueMap.get("title");
                if (StringUtils.isBlank(title)) {
                    // An untitled task shows its url as the title.
                    holder.mTitleView.setText(itemValueMap.get("url"));
                }

                StringBuffer statusText = new StringBuffer();
                // Positions are numbered from 1 for display, so position 0 shows as "[1] ".
                statusText.append('[').append(position + 1).append("] ");
                if (StringUtils.isNotBlank(itemValueMap.get("state"))) {
                    // The state label is added only when the lookup returns non-empty text. For
                    // example, label "X", timestamp "T" and url "u" give "[1] X, T, u".
                    String title_state = EnumState.getTitle(itemValueMap.get("state"));
                    if (title_state != null && title_state.length() > 0) {
                        statusText.append(title_state).append(", ");
                    }
                }
                // The timestamp is appended even when it is missing, and the url follows only when
                // it is not blank.
                statusText.append(itemValueMap.get("timestamp"));
                if (StringUtils.isNotBlank(itemValueMap.get("url"))) {
                    statusText.append(", ").append(itemValueMap.get("url"));
                }
                holder.mStatusBarView.setText(statusText.toString());
            }
        });
    }

    @Override
    public boolean deleteItem(Map<String, String> item) {
        Map<String, String> whereCondition = new HashMap<>();
        whereCondition.put("_id", item.get("_id"));

        int resultCode = getDatabase().dbDelete(Mr_TaskList.TABLE_NAME, whereCondition);

        // Returns true only when dbDelete reports a positive count, so a missing _id or an already
        // removed row yields false.
        return resultCode > 0;
    }
}
