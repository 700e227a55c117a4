package com.dalteria.share.fileserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MrRecyclerFragment;
import com.dalteria.myreader.core.TimelineRecyclerViewAdapter;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.FileType;
import com.dalteria.myreader.services.WebServerService;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.MD5Utils;
import com.dalteria.myreader.utils.ToastUtils;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "下载管理": files that came to this device (req_type 1), uploaded from a browser or downloaded
 * from another device's file server. While it lives it downloads each START_DOWNLOAD request
 * (a row of WebSharedFragment as CSV) into the AppData folder.
 */
public class DownloadFragment extends MrRecyclerFragment {

    private static final String FOLDER_PREFIX = "[文件夹]";

    private BroadcastReceiver downloadReceiver;

    /**
     * 无参数构造函数
     */
    public DownloadFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String csv = intent.getStringExtra("EXTRA_CSV_DATA");
                if (csv != null) {
                    download(CsvUtil.csvToMap(csv));
                }
            }
        };
        IntentFilter filter = new IntentFilter(WebServerService.ACTION_START_DOWNLOAD);
        // Sent by WebSharedFragment in this app only.
        if (Build.VERSION.SDK_INT >= 33) {
            getContext().registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(downloadReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloadReceiver != null) {
            getContext().unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Fetches the row's url into the AppData folder and records it; a folder comes as a zip.
     */
    protected void download(final Map<String, String> item) {
        final String url = item.get("url");
        String name = item.get("title");
        if (url == null || name == null) {
            ToastUtils.show(getContext(), "下载失败:缺少下载地址");
            return;
        }
        if (name.startsWith(FOLDER_PREFIX)) {
            name = name.substring(FOLDER_PREFIX.length()) + ".zip";
        }
        final File target = uniqueFile(DirectoryHelper.getAppDataDir(true), name);
        final Context context = getContext().getApplicationContext();
        Ion.with(context).load(url).write(target).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File file) {
                if (e != null || file == null) {
                    target.delete();
                    ToastUtils.show(context, "下载失败:" + target.getName());
                    return;
                }
                try {
                    Mr_FileServer fileServer = new Mr_FileServer();
                    fileServer.setTitle(file.getName());
                    fileServer.setLocation(file.getPath());
                    fileServer.setFolderSize(file.length());
                    fileServer.setFileType(FileType.FILE);
                    fileServer.setFileMD5(MD5Utils.encryptFileFast(file));
                    fileServer.setUrl(url);
                    fileServer.setAuthor(item.get("author"));
                    fileServer.setState(EnumState.DONE);
                    fileServer.setReqType(1);

                    Map<String, String> whereMap = new HashMap<>();
                    whereMap.put(Mr_FileServer.FILE_LOCATION, fileServer.getLocation());
                    DataBaseProxy.getInstance(context).dbReplace(fileServer, whereMap);
                    ToastUtils.show(context, "下载完成:" + file.getName());
                    if (recyclerView != null && isAdded()) {
                        refreshAdapter("");
                    }
                } catch (Exception ex) {
                    CrashHandler.getInstance().handleException(ex);
                }
            }
        });
    }

    /**
     * An existing file is kept; the new one gets "(1)", "(2)"... before its extension.
     */
    private static File uniqueFile(File dir, String name) {
        name = FileUtils.getFileName(name).replaceAll("[\\\\/:*?\"<>|]", " ").trim();
        if (name.length() == 0) {
            name = "download";
        }
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "(" + i + ")" + ext);
        }
        return file;
    }

    @Override
    protected void refreshAdapter(String query) {
        StringBuffer selection = new StringBuffer("(req_type = ?)");
        String[] selectionArgs = new String[]{"1"};
        List<Map<String, String>> data = getDatabase().dbQuery(Mr_FileServer.TABLE_NAME, selection, selectionArgs, "_id DESC");
        final String baseDir = Environment.getExternalStorageDirectory().toString();
        recyclerView.setAdapter(new TimelineRecyclerViewAdapter(getActivity(), data, new TimelineRecyclerViewAdapter.TimelineRecyclerItemCallBack() {
            @Override
            public void update(Map<String, String> modifiedMap, int position) {
            }

            @Override
            public void onClick(View view, Map<String, String> value, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
                if (actionMode != null) {
                    addOrRemove(view, position);
                    return;
                }
                File file = new File(value.get("file_location"));
                if (file.exists()) {
                    FileUtils.openFile(file, getActivity());
                }
            }

            @Override
            public boolean onLongClick(View view, final Map<String, String> value, final TimelineRecyclerViewAdapter.TimelineViewHolder holder, final int position) {
                new ActionSheetDialog(getActivity()).builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("删除记录", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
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
                    String path = mValues.get(position).get("file_location");
                    if (path != null && path.startsWith(baseDir + "/")) {
                        path = path.substring(baseDir.length() + 1);
                    }
                    holder.mContentView.setText(path);
                }
            }
        });
        refreshActionBarTitle();
    }

    /**
     * Removes the record only; the file stays on disk.
     */
    @Override
    public boolean deleteItem(Map<String, String> dataMap) {
        Map<String, String> delWhereMap = new HashMap<>();
        delWhereMap.put("_id", dataMap.get("_id"));
        getDatabase().dbDelete(Mr_FileServer.TABLE_NAME, delWhereMap);
        return true;
    }
}
