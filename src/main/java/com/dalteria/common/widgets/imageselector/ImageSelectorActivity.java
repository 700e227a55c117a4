package com.dalteria.common.widgets.imageselector;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dalteria.common.widgets.imageselector.utils.ImageSelectorUtils;
import com.dalteria.myreader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the image files under external storage, newest first, and returns the chosen paths.
 */
public class ImageSelectorActivity extends AppCompatActivity {
    public static final String EXTRA_SINGLE = "single";
    public static final String EXTRA_MAX_SELECT_COUNT = "max_select_count";
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"};

    private boolean isSingle;
    private int maxCount;
    private final List<File> images = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private ImageAdapter adapter;
    private Button btnConfirm;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selector);
        isSingle = getIntent().getBooleanExtra(EXTRA_SINGLE, false);
        maxCount = getIntent().getIntExtra(EXTRA_MAX_SELECT_COUNT, 0);
        tvTitle = findViewById(R.id.tv_selector_title);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setVisibility(isSingle ? View.GONE : View.VISIBLE);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        GridView gridView = findViewById(R.id.gv_images);
        adapter = new ImageAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onImageClick(images.get(position).getAbsolutePath());
            }
        });
        updateTitle();
        loadImages();
    }

    private void loadImages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<File> found = new ArrayList<>();
                collectImages(Environment.getExternalStorageDirectory(), found);
                Collections.sort(found, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return Long.compare(f2.lastModified(), f1.lastModified());
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        images.clear();
                        images.addAll(found);
                        adapter.notifyDataSetChanged();
                        updateTitle();
                    }
                });
            }
        }).start();
    }

    private static void collectImages(File dir, List<File> found) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collectImages(file, found);
            } else if (isImage(file.getName())) {
                found.add(file);
            }
        }
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : IMAGE_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private void onImageClick(String path) {
        if (isSingle) {
            selected.clear();
            selected.add(path);
            confirm();
            return;
        }
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (maxCount > 0 && selected.size() >= maxCount) {
            Toast.makeText(this, "最多只能选" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    private void updateTitle() {
        tvTitle.setText("选择图片 (" + images.size() + ")");
        if (maxCount > 0) {
            btnConfirm.setText("确定(" + selected.size() + "/" + maxCount + ")");
        } else {
            btnConfirm.setText("确定(" + selected.size() + ")");
        }
        btnConfirm.setEnabled(!selected.isEmpty());
    }

    private void confirm() {
        Intent data = new Intent();
        data.putStringArrayListExtra(ImageSelectorUtils.SELECT_RESULT, selected);
        setResult(RESULT_OK, data);
        finish();
    }

    private class ImageAdapter extends BaseAdapter {
        private final Context context;

        ImageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public File getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.image_selector_item, parent, false);
            }
            File file = images.get(position);
            ImageView imageView = view.findViewById(R.id.iv_image);
            Glide.with(context).load(file).centerCrop().into(imageView);
            CheckBox checkBox = view.findViewById(R.id.cb_select);
            checkBox.setVisibility(isSingle ? View.GONE : View.VISIBLE);
            checkBox.setChecked(selected.contains(file.getAbsolutePath()));
            return view;
        }
    }
}
