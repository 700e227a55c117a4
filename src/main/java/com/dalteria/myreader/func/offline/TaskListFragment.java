/*
 * Lists offline tasks from the task table, narrowed by a free-text filter, and lets the user
 * start, pause, resume, delete, open or copy them from action sheets opened by tap or long press.
 * refreshAdapter queries the database and builds a new adapter on each call. The sheet handlers
 * either act on one row, patching the displayed row in place, or, when multi-select is active with
 * selections, act on every position in positionSet, finish the action mode and requery.
 * startOfflineTask hands a row to MyReaderHelper.startOfflineService as an extras map.
 * pauseOfflineTask and resumeOfflineTask write a new state and update time to the database and
 * copy that state into the row map and adapter.
 */
package com.dalteria.myreader.func.offline;

import android.content.Intent;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DefaultRecyclerViewAdapter;
import com.dalteria.myreader.core.IViewAdapter;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_TaskList;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.JavaUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.myreader.core.MyReaderFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 离线任务
 */
public class TaskListFragment extends MrRecyclerFragment {
    /**
     * Only holds a value while the clear-all handler runs; it is shown before the deletes and set
     * back to null after dismissal.
     */
    protected Snackbar snackbar;

    @Override
    protected void refreshAdapter(String filter) {
        // The base condition keeps rows whose state column is 0, 1 or 2; rows with any other state
        // value are never listed.
        StringBuffer whereClause = new StringBuffer(mFormat("({0} = ? or {0} = ? or {0} = ?)", "state"));
        String[] whereArgs = new String[]{"0", "1", "2"};

        // The filter is split as CSV and each term adds an AND clause, so a row must contain every
        // term in its title or url. Example: filter "a,b" gives "(...) and (title like ? or url
        // like ?) and (title like ? or url like ?)" with args
        // {"0","1","2","%a%","%a%","%b%","%b%"}. A null or blank filter leaves only the state
        // condition.
        if (filter != null && filter.trim().length() > 0) {
            for (String s : CsvUtil.csvToStringArray(filter)) {
                whereClause.append(mFormat(" and ({0} like ? or {1} like ?)", "title", "url"));
                // The pattern is appended twice because each clause has two placeholders, title
                // then url, and args are bound in order.
                whereArgs = JavaUtils.append(whereArgs, mFormat("%{0}%", s));
                whereArgs = JavaUtils.append(whereArgs, mFormat("%{0}%", s));
            }
        }

        // Tasks with the oldest update time come first.
        String orderBy = mFormat("{0} ASC", "updatetime");
        // Each refresh builds a new adapter over a freshly queried list, so positions and
        // selection indexes refer to this list only.
        List<Map<String, String>> dataMapList = getDatabase().dbQuery(Mr_TaskList.TABLE_NAME, whereClause, whereArgs,
                orderBy);
        recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), dataMapList, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
            @Override
            public boolean onLongClick(View v, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                // The long-press sheet offers offline save (only when the row is not DONE), start
                // all, pause all, delete and copy link.
                ActionSheetDialog dialog = new ActionSheetDialog(getActivity()).builder();
                dialog.setCancelable(true).setCanceledOnTouchOutside(true);
                String state = itemValueMap.get("state");
                // equals is called on the row's state, so every row must carry a "state" value.
                if (!state.equals(String.valueOf(EnumState.DONE.state))) {
                    dialog.addSheetItem("离线保存", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            // With selections in multi-select mode, every selected row is started,
                            // the action mode ends and the list is requeried; otherwise only this
                            // row is started and removed from the displayed list, with no database
                            // change made here.
                            if (actionMode != null && positionSet.size() > 0) {
                                IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                                Iterator<Integer> it = positionSet.iterator();
                                while (it.hasNext()) {
                                    int p = it.next();
                                    Map<String, String> d = adapter.getData(p);
                                    startOfflineTask(d);
                                }
                                actionMode.finish();
                                refreshAdapter("");
                            } else {
                                TaskListFragment.this.startOfflineTask(itemValueMap);
                                holder.getAdapter().removeItem(position);
                            }
                        }
                    });
                }
                dialog.addSheetItem("全部开始", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // Requeries first, so the loop reads current database states instead of
                        // stale row maps.
                        refreshAdapter("");
                        IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                        // Rows in DONE or PAUSE state and rows with a blank url are skipped; any
                        // other row is started. Example: rows DONE, PAUSE, DOING with url, DOING
                        // with blank url start only the third.
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            Map<String, String> data = adapter.getData(i);
                            if (String.valueOf(EnumState.DONE.state).equals(data.get("state"))) {
                                continue;
                            } else if (String.valueOf(EnumState.PAUSE.state).equals(data.get("state"))) {
                                continue;
                            } else {
                                if (StringUtils.isBlank(data.get("url"))) {
                                    continue;
                                }
                            }
                            startOfflineTask(data);
                        }
                    }
                });
                dialog.addSheetItem("全部暂停", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // Pauses every row in the adapter whatever its state, writing PAUSE to
                        // each database row and updating the displayed row at index i.
                        IViewAdapter adapter = holder.getAdapter();
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            Map<String, String> data = adapter.getData(i);
                            TaskListFragment.this.pauseOfflineTask(data, i);
                        }
                    }
                });
                dialog.addSheetItem("删除", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // The row leaves the view only when the soft delete changed at
                                // least one database row.
                                if (TaskListFragment.this.deleteItem(itemValueMap)) {
                                    holder.getAdapter().removeItem(position);
                                }
                            }
                        });
                dialog.addSheetItem("复制链接", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                String url = itemValueMap.get("url");
                                // The snackbar, anchored to the pressed view, appears only when
                                // copyToClipboard reports success.
                                if (MyReaderHelper.copyToClipboard(getContext(), url)) {
                                    Snackbar.make(v, "复制到剪贴板中", Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }).show();
                // Returning true marks the long press as handled.
                return true;
            }

            @Override
            public void onClick(View v, Map<String, String> itemValueMap, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                // While multi-select is active, a tap only toggles the row's selection and opens
                // no sheet.
                if (actionMode != null) {
                    addOrRemove(v, position);
                    return;
                }

                // The tap sheet always offers offline save, view page and delete, plus pause for a
                // DOING row or resume for a PAUSE row.
                ActionSheetDialog dialog = new ActionSheetDialog(getActivity()).builder();
                dialog.setCancelable(true).setCanceledOnTouchOutside(true);
                dialog.addSheetItem("离线保存", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        //批量操作
                        if (actionMode != null && positionSet.size() > 0) {
                            IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                            Iterator<Integer> it = positionSet.iterator();
                            while (it.hasNext()) {
                                int p = it.next();
                                Map<String, String> d = adapter.getData(p);
                                startOfflineTask(d);
                            }
                            actionMode.finish();
                            refreshAdapter("");
                        } else {
                            // The single row is started, then removed from the displayed list
                            // only.
                            startOfflineTask(itemValueMap);
                            holder.getAdapter().removeItem(position);
                        }
                    }
                });
                String state = itemValueMap.get("state");
                // Pause is offered only for EnumState.DOING and resume only for EnumState.PAUSE;
                // other states get neither.
                if (state.equals(String.valueOf(EnumState.DOING.state))) {
                    dialog.addSheetItem("暂停离线", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            //批量操作
                            if (actionMode != null && positionSet.size() > 0) {
                                IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                                Iterator<Integer> it = positionSet.iterator();
                                while (it.hasNext()) {
                                    int p = it.next();
                                    Map<String, String> d = adapter.getData(p);
                                    // Passing the selected position p lets pauseOfflineTask update
                                    // that displayed row before the final requery.
                                    pauseOfflineTask(d, p);
                                }
                                actionMode.finish();
                                refreshAdapter("");
                            } else {
                                // pauseOfflineTask has already put PAUSE into itemValueMap and
                                // updated the row, so this updateItem sends the same map again.
                                TaskListFragment.this.pauseOfflineTask(itemValueMap, position);
                                holder.getAdapter().updateItem(position, itemValueMap);
                            }
                        }
                    });
                } else if (state.equals(String.valueOf(EnumState.PAUSE.state))) {
                    dialog.addSheetItem("恢复离线", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            //批量操作
                            if (actionMode != null && positionSet.size() > 0) {
                                IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                                Iterator<Integer> it = positionSet.iterator();
                                while (it.hasNext()) {
                                    int p = it.next();
                                    Map<String, String> d = adapter.getData(p);
                                    resumeOfflineTask(d, p);
                                }
                                actionMode.finish();
                                refreshAdapter("");
                            } else {
                                // resumeOfflineTask already writes DOING to the database and the
                                // map; the put and updateItem below apply that same value.
                                TaskListFragment.this.resumeOfflineTask(itemValueMap, position);
                                itemValueMap.put("state", String.valueOf(EnumState.DOING.state));
                                holder.getAdapter().updateItem(position, itemValueMap);
                            }
                        }
                    });
                }

                dialog.addSheetItem("查看网页", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        String title = itemValueMap.get("title");
                        String url = itemValueMap.get("url");
                        // Opens the row's url with its title through
                        // MyReaderHelper.openBrowserActivity.
                        MyReaderHelper.openBrowserActivity(getContext(), url, title);
                    }
                });
                dialog.addSheetItem("删除", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                if (TaskListFragment.this.deleteItem(itemValueMap)) {
                                    holder.getAdapter().removeItem(position);
                                }
                            }
                        });
                dialog.show();
            }

            @Override
            public void update(Map<String, String> itemValueMap, int newPosition) {
                // Scrolls the list to the position the adapter reports for a moved row.
                recyclerView.scrollToPosition(newPosition);
            }
        }) {
            @Override
            public int getResourceId() {
                return R.layout.recycler_list_task;
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                // After default binding, a blank title is replaced by the url. The status line
                // reads "[n] state, timestamp, url" with n one-based. Example: position 2 with a
                // state title, timestamp T and url U gives "[3] <state title>, T, U". A missing
                // state title or blank url drops that part and its comma; a null timestamp is
                // appended by StringBuffer as "null".
                super.onBindViewHolder(holder, position);
                Map<String, String> itemValueMap = mValues.get(position);
                if (StringUtils.isBlank(itemValueMap.get("title"))) {
                    holder.mTitleView.setText(itemValueMap.get("url"));
                }
                StringBuffer buffer = new StringBuffer();
                buffer.append("[");
                buffer.append(position + 1);
                buffer.append("] ");
                if (StringUtils.isNotBlank(itemValueMap.get("state"))) {
                    String state = EnumState.getTitle(itemValueMap.get("state"));
                    if (state != null && state.length() > 0) {
                        buffer.append(state).append(", ");
                    }
                }
                buffer.append(itemValueMap.get("timestamp"));
                if (StringUtils.isNotBlank(itemValueMap.get("url"))) {
                    buffer.append(", ");
                    buffer.append(itemValueMap.get("url"));
                }
                holder.mStatusBarView.setText(buffer.toString());
            }

            @Override
            public boolean isSelected(int position) {
                // Row highlighting follows the fragment's own record of selected positions.
                return isItemSelected(position);
            }
        });
    }

    @Override
    public boolean onOptionsItemClick(int itemId) {
        // After confirmation, rows with state 0, 1 and 2 are deleted one state at a time. whereMap
        // is reused because each put replaces the "state" key. The list and the action bar title
        // are then refreshed.
        if (itemId == R.id.action_clear) {
            new AlertSheetDialog(getContext()).builder().setTitle("是否清空所有任务?").
                    setMsg("是否清空所有任务?")
                    .setPositiveButton("清空", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The indefinite snackbar stays up until dismissed below; the deletes
                            // and refresh in between run inside this click handler.
                            snackbar = Snackbar.make(recyclerView, "正在删除离线任务...", Snackbar.LENGTH_INDEFINITE);
                            snackbar.show();
                            Map<String, String> whereMap = new HashMap<>();
                            whereMap.put("state", String.valueOf(0));
                            getDatabase().dbDelete(Mr_TaskList.TABLE_NAME, whereMap);
                            whereMap.put("state", String.valueOf(1));
                            getDatabase().dbDelete(Mr_TaskList.TABLE_NAME, whereMap);
                            whereMap.put("state", String.valueOf(2));
                            getDatabase().dbDelete(Mr_TaskList.TABLE_NAME, whereMap);
                            refreshAdapter("");
                            refreshActionBarTitle();
                            snackbar.dismiss();
                            snackbar = null;
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).show();
        }
        // Sharing needs active multi-select with at least one selection; otherwise multi-select is
        // switched on through the base handler, a hint is shown and true is returned without
        // sharing.
        if (itemId == R.id.action_share_news) {
            List<Map<String, String>> selectedItemMaps = new ArrayList<>();
            if (actionMode == null || positionSet.size() <= 0) {
                super.onOptionsItemClick(R.id.action_mulitchoice);
                ToastUtils.show(getContext(), "请使用多选要分享的新鲜事");
                return true;
            }
            IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
            // The selected row maps are collected first, then the action mode is finished, then
            // the list is passed to MyReaderHelper.shareToGithub.
            Iterator<Integer> it = positionSet.iterator();
            while (it.hasNext()) {
                int position = it.next();
                Map<String, String> data = adapter.getData(position);
                selectedItemMaps.add(data);
            }
            actionMode.finish();
            MyReaderHelper.shareToGithub(getContext(), getActivity(), selectedItemMaps);
        }
        // Apart from the early return above, the clear and share ids also reach the base handler.
        return super.onOptionsItemClick(itemId);
    }

    @Override
    public boolean okPressed() throws Exception {
        // Opens AddOfflineActivity with "startService" false and waits for a result under
        // REQ_FOR_RESULT; TaskResFragment passes true instead.
        Intent intent = new Intent(getContext(), AddOfflineActivity.class);
        intent.putExtra("startService", false);
        startActivityForResult(intent, MyReaderFragment.REQ_FOR_RESULT);
        return true;
    }

    @Override
    public boolean deleteItem(Map<String, String> itemValueMap) {
        // Soft delete: the row matched by _id gets EnumState.DELETED rather than being removed,
        // and true is returned only if dbUpdate reports at least one changed row.
        Mr_TaskList taskList = new Mr_TaskList();
        taskList.setState(EnumState.DELETED);

        Map<String, String> whereMap = new HashMap<>();
        whereMap.put("_id", itemValueMap.get("_id"));

        int size = getDatabase().dbUpdate(taskList, whereMap);
        return size > 0;
    }

    /**
     * 启动离线任务
     */
    private void startOfflineTask(Map<String, String> d) {
        // Every call sends the same fixed flags: start and force-start the service, save images,
        // do not save videos, override.
        String url = d.get("url");
        String title = d.get("title");
        Map<String, Object> extrasMap = new HashMap<>();
        extrasMap.put("EXTRA_START_SERVICE", true);
        extrasMap.put("EXTRA_FORCE_START_SERVICE", true);
        extrasMap.put("EXTRA_SAVE_IMAGES", true);
        extrasMap.put("EXTRA_SAVE_VIDEOS", false);
        extrasMap.put("EXTRA_OVER_RIDE", true);

        // The title is passed only when it is non-null and does not start with "http", so a url
        // stored in the title field is not used as the task title.
        if (title != null && !title.startsWith("http")) {
            extrasMap.put("EXTRA_TASK_TITLE", title);
        }
        // When the url's host domain is exactly "baidu.com", an empty html source is sent instead
        // of the stored html_src.
        if ("baidu.com".equals(MyReaderHelper.getHostDomain(url))) {
            extrasMap.put("EXTRA_HTML_SOURCE", "");
        } else {
            extrasMap.put("EXTRA_HTML_SOURCE", d.get("html_src"));
        }
        extrasMap.put("EXTRA_TASK_AUTHOR", d.get("websrc"));

        // The "websrc" value goes out as the task author, and the url and extras go to
        // MyReaderHelper.startOfflineService.
        MyReaderHelper.startOfflineService(getActivity(), url, extrasMap);
    }

    /**
     * 暂停离线任务
     */
    private void pauseOfflineTask(Map<String, String> data, int p) {
        //暂停任务
        Mr_TaskList taskList = new Mr_TaskList();
        // Writes PAUSE and the current time to the database row matched by _id. The state is then
        // copied into data and adapter position p is updated, so p must be the row's index in the
        // current adapter.
        taskList.setState(EnumState.PAUSE);
        taskList.setUpdateTime(DateUtils.getCurrentTime());

        Map<String, String> whereMap = new HashMap<>();
        whereMap.put("_id", data.get("_id"));

        getDatabase().dbUpdate(taskList, whereMap);
        //列表暂停
        data.put("state", String.valueOf(EnumState.PAUSE.state));
        IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
        adapter.updateItem(p, data);
    }

    /**
     * 恢复离线任务
     */
    private void resumeOfflineTask(Map<String, String> data, int p) {
        //恢复任务
        Mr_TaskList taskList = new Mr_TaskList();
        // Same steps as pauseOfflineTask but with DOING: the database row by _id first, then the
        // map and adapter position p.
        taskList.setState(EnumState.DOING);
        taskList.setUpdateTime(DateUtils.getCurrentTime());

        Map<String, String> whereMap = new HashMap<>();
        whereMap.put("_id", data.get("_id"));

        getDatabase().dbUpdate(taskList, whereMap);
        //列表恢复
        data.put("state", String.valueOf(EnumState.DOING.state));
        IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
        adapter.updateItem(p, data);
    }
}
