package com.dalteria.share.fileserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.filechooser.FileChooserConfigCsv;
import com.dalteria.common.widgets.filechooser.FileChooserFragment;
import com.dalteria.common.widgets.filechooser.IOnSelectCallBack;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.TimelineRecyclerViewAdapter;
import com.dalteria.myreader.utils.MD5Utils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "我的共享": the local files the LAN file server offers (Mr_FileServer rows with state 0 and
 * req_type other than 1). The FAB adds files, a long press stops sharing one.
 */
public class MySharedFragment extends MrRecyclerFragment {

    private FileChooserFragment mFileDialog;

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
     * The FAB: pick files to share.
     */
    @Override
    public boolean okPressed() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "AppData");
        if (!root.exists()) {
            root = Environment.getExternalStorageDirectory();
        }
        FileChooserConfigCsv config = new FileChooserConfigCsv();
        try {
            config.initialDirectory(root.getCanonicalPath());
            config.allowReadOnlyDirectory(false);
            config.allowDisplaySystemFile(false);
            config.allowNewDirectoryNameModification(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mFileDialog = FileChooserFragment.newInstance(config);
        mFileDialog.setOperType(4);
        mFileDialog.setCallBack(new IOnSelectCallBack() {
            @Override
            public void onSelect(File... files) {
                try {
                    addFiles(files);
                } catch (Exception e) {
                    CrashHandler.getInstance().handleException(e);
                }
            }

            @Override
            public void onCancel() {
                mFileDialog.dismiss();
            }
        });
        mFileDialog.show(getActivity().getFragmentManager(), null);
        return true;
    }

    /**
     * Shares each file: name, path, size and MD5, one row per path.
     */
    protected void addFiles(File[] files) throws IOException {
        for (File file : files) {
            Mr_FileServer fileServer = new Mr_FileServer();
            fileServer.setTitle(file.getName());
            fileServer.setLocation(file.getPath());
            fileServer.setFolderSize(file.length());
            fileServer.setFileMD5(MD5Utils.encryptFileFast(file));

            Map<String, String> whereMap = new HashMap<>();
            whereMap.put(Mr_FileServer.FILE_LOCATION, fileServer.getLocation());
            getDatabase().dbReplace(fileServer, whereMap);
        }
        ToastUtils.show(getContext(), String.format("已共享%s个文件", files.length));
        refreshAdapter("");
    }

    @Override
    public boolean deleteItem(Map<String, String> dataMap) {
        Map<String, String> delWhereMap = new HashMap<>();
        delWhereMap.put("_id", dataMap.get("_id"));
        getDatabase().dbDelete(Mr_FileServer.TABLE_NAME, delWhereMap);
        return true;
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
