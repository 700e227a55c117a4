package com.dalteria.share.fileserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserConfigCsv;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserFragment;
import com.dalteria.common.widgets.filechooser.FileChooserConfigCsv;
import com.dalteria.common.widgets.filechooser.FileChooserFragment;
import com.dalteria.common.widgets.filechooser.IOnSelectCallBack;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.TimelineRecyclerViewAdapter;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * "我的共享": the local files the LAN file server offers (Mr_FileServer rows with state 0 and
 * req_type other than 1). The FAB adds files or a folder, a long press stops sharing one.
 */
public class MySharedFragment extends WebSharedFragment {


    /**
     * 无参数构造函数
     */
    public MySharedFragment() {
    }

    @Override
    protected void refreshAdapter(String query) {
        StringBuffer selection = new StringBuffer("(state = ?) and (req_type <> ?)");
        String[] selectionArgs = new String[]{"0", "1"};
        List<Map<String, String>> data = getDatabase().dbQuery(Mr_FileServer.TABLE_NAME, selection, selectionArgs, getSortOrder());
        recyclerView.setAdapter(createAdapter(data));
        refreshActionBarTitle();
    }

    /**
     * Sort order chosen with FileServerActivity's order dialog ("MyShared_order"/"MyShared_orderby");
     * newest first until one is chosen.
     */
    private String getSortOrder() {
        String orderby = PreferencesUtils.getString(getContext(), FileServerActivity.key_orderby);
        String order = PreferencesUtils.getBoolean(getContext(), FileServerActivity.key_order, false) ? "DESC" : "ASC";
        if ("title".equals(orderby)) {
            return "title " + order;
        } else if ("url".equals(orderby)) {
            return "file_location " + order;
        } else if ("date".equals(orderby)) {
            return "updatetime " + order;
        } else if ("create".equals(orderby)) {
            return "timestamp " + order;
        } else if ("size".equals(orderby)) {
            return "CAST(foldersize AS INTEGER) " + order;
        } else if ("author".equals(orderby)) {
            return "author " + order;
        }
        return "_id DESC";
    }

    protected TimelineRecyclerViewAdapter createAdapter(List<Map<String, String>> data) {
        final String baseDir = Environment.getExternalStorageDirectory().toString();
        return new TimelineRecyclerViewAdapter(getActivity(), data, new TimelineRecyclerViewAdapter.TimelineRecyclerItemCallBack() {
            @Override
            public void update(Map<String, String> modifiedMap, int position) {
            }

            @Override
            public void onClick(View view, Map<String, String> value, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
                if (actionMode != null) {
                    addOrRemove(view, position);
                }
            }

            @Override
            public boolean onLongClick(View view, final Map<String, String> value, final TimelineRecyclerViewAdapter.TimelineViewHolder holder, final int position) {
                new ActionSheetDialog(getActivity()).builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("取消共享", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                deleteItem(value);
                                holder.getAdapter().removeItem(position);
                                refreshActionBarTitle();
                            }
                        }).show();
                return true;
            }
        }) {
            @Override
            public boolean isSelected(int position) {
                return positionSet.contains(position);
            }

            @Override
            public void onBindViewHolder(TimelineViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                if (holder.mContentView != null) {
                    // 显示相对于外部存储根目录的路径
                    String path = mValues.get(position).get("file_location");
                    if (path != null && path.startsWith(baseDir + "/")) {
                        path = path.substring(baseDir.length() + 1);
                    }
                    holder.mContentView.setText(path);
                }
            }
        };
    }

    /**
     * The FAB: share files (the file chooser) or a folder (the folder chooser).
     */
    @Override
    public boolean okPressed() throws Exception {
        new ActionSheetDialog(getActivity()).builder()
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("共享文件", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        FileChooserFragment chooser = FileChooserFragment.newInstance(chooserConfig(new FileChooserConfigCsv()));
                        chooser.setOperType(4);
                        chooser.setCallBack(new SelectCallBack(chooser));
                        chooser.show(getActivity().getFragmentManager(), null);
                    }
                })
                .addSheetItem("共享文件夹", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        DirectoryChooserFragment chooser = DirectoryChooserFragment.newInstance(chooserConfig(new DirectoryChooserConfigCsv()));
                        chooser.setOperType(3);
                        chooser.setCallBack(new SelectCallBack(chooser));
                        chooser.show(getActivity().getFragmentManager(), null);
                    }
                }).show();
        return true;
    }

    private <T extends DirectoryChooserConfigCsv> T chooserConfig(T config) {
        File root = new File(Environment.getExternalStorageDirectory(), "AppData");
        if (!root.exists()) {
            root = Environment.getExternalStorageDirectory();
        }
        try {
            config.initialDirectory(root.getCanonicalPath());
            config.allowNewDirectoryNameModification(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Shares what a chooser delivers, one row per path (WebSharedFragment.doAddFileServer).
     */
    private class SelectCallBack implements IOnSelectCallBack {
        private final android.app.DialogFragment chooser;

        SelectCallBack(android.app.DialogFragment chooser) {
            this.chooser = chooser;
        }

        @Override
        public void onSelect(File... files) {
            try {
                doAddFileServer(files);
                ToastUtils.show(getContext(), String.format("已共享%s个文件", files.length));
            } catch (Exception e) {
                CrashHandler.getInstance().handleException(e);
            }
        }

        @Override
        public void onCancel() {
            chooser.dismiss();
        }
    }

    @Override
    public boolean onFragmentResult(int requestCode, int resultCode, Intent data) {
        // 30: FileServerActivity's order dialog
        if (30 == requestCode && resultCode == Activity.RESULT_OK) {
            refreshAdapter("");
            return true;
        }
        return super.onFragmentResult(requestCode, resultCode, data);
    }
}
