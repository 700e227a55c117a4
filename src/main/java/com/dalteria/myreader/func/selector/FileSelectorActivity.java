package com.dalteria.myreader.func.selector;

import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalteria.myreader.R;
import com.dalteria.myreader.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Browses the folders of external storage: a folder opens, "../" goes up, a file opens in its
 * viewer app. The title is the "function_name" extra.
 */
public class FileSelectorActivity extends AppCompatActivity {
    private File rootDir;
    private File currentDir;
    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView tvPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_selector);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            String title = getIntent().getStringExtra("function_name");
            if (title != null && title.length() > 0) {
                actionBar.setTitle(title);
            }
        }
        tvPath = findViewById(R.id.tv_path);
        ListView listView = findViewById(R.id.lv_files);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    showDir(file);
                } else {
                    FileUtils.openFile(file, FileSelectorActivity.this);
                }
            }
        });
        rootDir = Environment.getExternalStorageDirectory();
        showDir(rootDir);
    }

    private void showDir(File dir) {
        currentDir = dir;
        tvPath.setText(dir.getAbsolutePath());
        files.clear();
        List<String> names = new ArrayList<>();
        if (!dir.equals(rootDir) && dir.getParentFile() != null) {
            files.add(dir.getParentFile());
            names.add("../");
        }
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    if (f1.isDirectory() != f2.isDirectory()) {
                        return f1.isDirectory() ? -1 : 1;
                    }
                    return f1.getName().compareToIgnoreCase(f2.getName());
                }
            });
            for (File child : children) {
                if (child.isHidden()) {
                    continue;
                }
                files.add(child);
                names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
            }
        }
        adapter.clear();
        adapter.addAll(names);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (currentDir != null && !currentDir.equals(rootDir) && currentDir.getParentFile() != null) {
            showDir(currentDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
