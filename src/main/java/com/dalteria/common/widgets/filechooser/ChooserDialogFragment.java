package com.dalteria.common.widgets.filechooser;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserConfigCsv;

import java.io.File;

// What the file and the folder chooser share: the caller's operation type, data and callback,
// the settings they are made with, the dialog's size, the start folder and the cancel delivery.
public abstract class ChooserDialogFragment extends DialogFragment {

    private static final String ARG_CONFIG = "CONFIG";

    protected DirectoryChooserConfigCsv mConfig;
    protected IOnSelectCallBack callBack;
    protected File mCurrentDir;
    private int operType;
    private Object data;

    protected static <T extends ChooserDialogFragment> T withConfig(T fragment, DirectoryChooserConfigCsv config) {
        Bundle args = new Bundle();
        args.putString(ARG_CONFIG, config.toCsv());
        fragment.setArguments(args);
        return fragment;
    }

    public void setOperType(int operType) {
        this.operType = operType;
    }

    public int getOperType() {
        return operType;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setCallBack(IOnSelectCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String csv = getArguments() == null ? null : getArguments().getString(ARG_CONFIG);
        mConfig = new DirectoryChooserConfigCsv(CsvUtil.csvToMap(csv));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            dialog.getWindow().setLayout((int) (metrics.widthPixels * 0.9), (int) (metrics.heightPixels * 0.75));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        deliverCancel();
    }

    /** The configured folder, or its nearest existing parent, or the external storage root. */
    protected File initialDir() {
        String path = mConfig.initialDirectory();
        File dir = path == null || path.length() == 0 ? null : new File(path);
        while (dir != null && !dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        return dir != null ? dir : Environment.getExternalStorageDirectory();
    }

    protected boolean canOpen(File dir) {
        return dir.canRead() && (mConfig.allowReadOnlyDirectory() || dir.canWrite());
    }

    /**
     * Makes dir the current folder and returns its contents. An unlistable folder is not entered
     * (null); the first one is shown empty.
     */
    protected File[] enter(File dir) {
        File[] contents = dir.listFiles();
        if (contents == null) {
            if (mCurrentDir != null) {
                return null;
            }
            contents = new File[0];
        }
        mCurrentDir = dir;
        return contents;
    }

    /** Shows the folder's contents. */
    protected abstract void changeDirectory(File dir);

    /** Hands the selection to the callback or the host activity and closes. */
    protected abstract void deliverSelection();

    /** Wires the up, confirm and cancel buttons and opens the start folder. */
    protected void bindButtons(Button up, Button confirm, Button cancel) {
        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File parent = mCurrentDir.getParentFile();
                if (parent != null) {
                    changeDirectory(parent);
                }
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliverSelection();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliverCancel();
                dismiss();
            }
        });
        changeDirectory(initialDir());
    }

    protected void deliverCancel() {
        Activity activity = getActivity();
        if (callBack != null) {
            callBack.onCancel();
        } else if (activity instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) activity).onCancelChooser();
        }
    }
}
