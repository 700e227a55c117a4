package com.dalteria.common.widgets.filechooser;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteria.myreader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

// A dialog listing the folders and files of a folder: tap a folder to open it, tap files to
// select them (across folders), confirm to deliver the selection.
public class FileChooserFragment extends ChooserDialogFragment {

    private Pattern[] filterPatterns;

    private final List<File> mFiles = new ArrayList<>();
    private final Set<File> mSelected = new LinkedHashSet<>();
    private FileAdapter mAdapter;
    private TextView mTxtPath;
    private Button mBtnUp;
    private Button mBtnConfirm;

    public static FileChooserFragment newInstance(FileChooserConfigCsv config) {
        return withConfig(new FileChooserFragment(), config);
    }

    /**
     * Only files matching one of the patterns (such as "*.tls"; case is ignored) are listed;
     * folders are always listed.
     */
    public void setFilterExtensions(String[] extensions) {
        if (extensions == null || extensions.length == 0) {
            filterPatterns = null;
            return;
        }
        filterPatterns = new Pattern[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            StringBuilder regex = new StringBuilder();
            for (char c : extensions[i].toCharArray()) {
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '?') {
                    regex.append('.');
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            filterPatterns[i] = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filechooser, container, false);
        mTxtPath = (TextView) view.findViewById(R.id.filechooser_path);
        mBtnUp = (Button) view.findViewById(R.id.filechooser_btn_up);
        mBtnConfirm = (Button) view.findViewById(R.id.filechooser_btn_confirm);
        Button btnCancel = (Button) view.findViewById(R.id.filechooser_btn_cancel);
        ListView listView = (ListView) view.findViewById(R.id.filechooser_list);
        listView.setEmptyView(view.findViewById(R.id.filechooser_empty));

        mAdapter = new FileAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                File file = mFiles.get(position);
                if (file.isDirectory()) {
                    changeDirectory(file);
                } else {
                    if (!mSelected.remove(file)) {
                        mSelected.add(file);
                    }
                    mAdapter.notifyDataSetChanged();
                    refreshConfirmButton();
                }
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
        mFiles.clear();
        for (File file : contents) {
            if (!mConfig.allowDisplaySystemFile() && file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory() ? canOpen(file) : accept(file)) {
                mFiles.add(file);
            }
        }
        // Folders first, then files, each by name.
        Collections.sort(mFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (f1.isDirectory() != f2.isDirectory()) {
                    return f1.isDirectory() ? -1 : 1;
                }
                return f1.getName().toLowerCase(Locale.ROOT).compareTo(f2.getName().toLowerCase(Locale.ROOT));
            }
        });
        mTxtPath.setText(dir.getAbsolutePath());
        File parent = dir.getParentFile();
        mBtnUp.setEnabled(parent != null && canOpen(parent));
        mAdapter.notifyDataSetChanged();
        refreshConfirmButton();
    }

    private boolean accept(File file) {
        if (filterPatterns == null) {
            return true;
        }
        for (Pattern pattern : filterPatterns) {
            if (pattern.matcher(file.getName()).matches()) {
                return true;
            }
        }
        return false;
    }

    private void refreshConfirmButton() {
        mBtnConfirm.setEnabled(!mSelected.isEmpty());
        mBtnConfirm.setText(mSelected.isEmpty() ? "确定" : "确定(" + mSelected.size() + ")");
    }

    /** The callback set by setCallBack gets the files, or else the host activity does. */
    @Override
    protected void deliverSelection() {
        File[] files = mSelected.toArray(new File[0]);
        Activity activity = getActivity();
        if (callBack != null) {
            callBack.onSelect(files);
        } else if (activity instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) activity).onSelectFiles(files);
        }
        dismiss();
    }

    private class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public File getItem(int position) {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filechooser_item, parent, false);
            }
            File file = mFiles.get(position);
            TextView name = (TextView) convertView.findViewById(R.id.filechooser_item_name);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.filechooser_item_check);
            name.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
            check.setVisibility(file.isDirectory() ? View.INVISIBLE : View.VISIBLE);
            check.setChecked(mSelected.contains(file));
            return convertView;
        }
    }
}
