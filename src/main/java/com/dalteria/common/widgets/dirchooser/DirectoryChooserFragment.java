package com.dalteria.common.widgets.dirchooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteria.common.widgets.filechooser.ChooserDialogFragment;
import com.dalteria.common.widgets.filechooser.IOnSelectCallBack;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.myreader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

// A dialog to browse folders, create one, and confirm the folder shown; the operation type,
// source file and data set by the caller are kept for it to read back in its result handler.
public class DirectoryChooserFragment extends ChooserDialogFragment {

    private String srcFile;

    private final List<File> mDirs = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mTxtPath;
    private Button mBtnUp;
    private Button mBtnNew;
    private Button mBtnConfirm;

    public static DirectoryChooserFragment newInstance(DirectoryChooserConfigCsv config) {
        return withConfig(new DirectoryChooserFragment(), config);
    }

    public void setSrcFile(String srcFile) {
        this.srcFile = srcFile;
    }

    public String getSrcFile() {
        return srcFile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dirchooser, container, false);
        mTxtPath = (TextView) view.findViewById(R.id.dirchooser_path);
        mBtnUp = (Button) view.findViewById(R.id.dirchooser_btn_up);
        mBtnNew = (Button) view.findViewById(R.id.dirchooser_btn_new);
        mBtnConfirm = (Button) view.findViewById(R.id.dirchooser_btn_confirm);
        Button btnCancel = (Button) view.findViewById(R.id.dirchooser_btn_cancel);
        ListView listView = (ListView) view.findViewById(R.id.dirchooser_list);
        listView.setEmptyView(view.findViewById(R.id.dirchooser_empty));

        mAdapter = new ArrayAdapter<>(getActivity(), R.layout.dirchooser_item, R.id.dirchooser_item_name);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                changeDirectory(mDirs.get(position));
            }
        });
        mBtnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewFolderDialog();
            }
        });
        bindButtons(mBtnUp, mBtnConfirm, btnCancel);
        return view;
    }

    @Override
    protected void changeDirectory(File dir) {
        File[] contents = enter(dir);
        if (contents == null) {
            return;
        }
        mDirs.clear();
        for (File file : contents) {
            if (!file.isDirectory() || !canOpen(file)) {
                continue;
            }
            if (!mConfig.allowDisplaySystemFile() && file.getName().startsWith(".")) {
                continue;
            }
            mDirs.add(file);
        }
        final boolean byModified = "lastModified".equalsIgnoreCase(mConfig.getOrderBy());
        final boolean desc = "DESC".equalsIgnoreCase(mConfig.getOrderDir());
        Collections.sort(mDirs, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                int result = byModified ? Long.compare(f1.lastModified(), f2.lastModified())
                        : f1.getName().toLowerCase(Locale.ROOT).compareTo(f2.getName().toLowerCase(Locale.ROOT));
                return desc ? -result : result;
            }
        });
        mAdapter.clear();
        for (File file : mDirs) {
            mAdapter.add(file.getName());
        }
        mTxtPath.setText(dir.getAbsolutePath());
        File parent = dir.getParentFile();
        mBtnUp.setEnabled(parent != null && canOpen(parent));
        mBtnNew.setEnabled(dir.canWrite());
        mBtnConfirm.setEnabled(mConfig.allowReadOnlyDirectory() || dir.canWrite());
    }

    /**
     * Asks for a name (editable only when the config allows it), creates the folder in the one
     * shown and opens it.
     */
    private void openNewFolderDialog() {
        final EditText input = new EditText(getActivity());
        String name = mConfig.newDirectoryName();
        input.setText(name == null || name.length() == 0 ? "新建文件夹" : name);
        input.setSingleLine(true);
        input.setEnabled(mConfig.allowNewDirectoryNameModification());
        new AlertDialog.Builder(getActivity())
                .setTitle("新建文件夹")
                .setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String folderName = input.getText().toString().trim();
                        File newDir = new File(mCurrentDir, folderName);
                        if (folderName.length() > 0 && !newDir.exists() && newDir.mkdir()) {
                            changeDirectory(newDir);
                        } else {
                            Toast.makeText(getActivity(), "创建文件夹失败:" + newDir.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** The callback set by setCallBack gets the folder, or else the host activity its path. */
    @Override
    protected void deliverSelection() {
        Activity activity = getActivity();
        if (callBack != null) {
            callBack.onSelect(mCurrentDir);
        } else if (activity instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) activity).onSelectDirectory(mCurrentDir.getAbsolutePath());
        }
        dismiss();
    }
}
