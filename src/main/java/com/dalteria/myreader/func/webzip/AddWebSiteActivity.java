/*
 * Collects one or more web addresses from a text field and saves each one as a Mr_WebSite row. The
 * field can be prefilled from shared EXTRA_TEXT, filled by pasting, or started from a site-suffix
 * radio choice. On confirm, the text is split into lines; a line already stored asks the user
 * whether to overwrite it, and every other line goes straight to a GetURLInfoTask, which fetches
 * the page title and icon off the main thread and replaces the row keyed by url. The pending and
 * saved fields are shared between the confirm loop, the dialog buttons and the tasks, so that
 * oneDone finishes with an OK result only after the last line is handled.
 */
package com.dalteria.myreader.func.webzip;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.common.widgets.text.MyTextInputLayout;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_WebSite;
import com.dalteria.myreader.utils.PatternUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 根据输入的URL网址，把网页信息保存起来。保存内容：url，页面标题，网页图标，网页类型
 *
 */
public class AddWebSiteActivity extends AppCompatActivity {
    /**
     * Entries 1 and 2 are the suffixes the radio buttons write into the field, and the field's
     * click listener compares the field's value against them.
     */
    public static final String[] sites = new String[]{"其他", ".tumblr.com", ".flick.com"};
    public static final String[] types = new String[]{"图片", "视频", "图片和视频"};
    private MyTextInputLayout mt_url;//输入URL的
    private Button btn_save;//保存按钮
    private Button btn_paste;//从剪贴板中粘贴按钮
    private CheckBox ck_video;//保存视频或图片的 选项按钮
    /**
     * Holds the initial field text from onCreate, then is overwritten with the trimmed input on
     * each confirm.
     */
    private String origurl;//原来的网址链接
    /**
     * Set to the number of lines on confirm and decremented once per line, whether that line was
     * cancelled or its task finished.
     */
    private int pending;//尚未处理完的URL数
    /**
     * Becomes true only when some task returns a non-null result, so cancelling every line never
     * finishes the activity.
     */
    private boolean saved;//本次是否有URL保存成功
    private RadioGroup rg_website;
    private RadioButton rb_other;
    private RadioButton rb_tumblr;
    private RadioButton rb_flick;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("输入要离线的网址");
        // With readAgain false, the defaults are written only if they have not been applied
        // before.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.activity_add_website);

        rg_website = (RadioGroup) findViewById(R.id.rg_website);
        rb_other = (RadioButton) findViewById(R.id.rb_website_other);
        rb_tumblr = (RadioButton) findViewById(R.id.rb_website_tumblr);
        rb_flick = (RadioButton) findViewById(R.id.rb_website_flick);
        // Choosing tumblr or flick replaces the field with a bare suffix and puts the cursor at 0,
        // so the user types the subdomain in front of it; choosing "other" clears the field. The
        // listener reads mt_url, which is assigned below, and it only runs on later check changes.
        rg_website.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == rb_other.getId()) {//其他
                    mt_url.getEditText().setText("");
                } else if (checkedId == rb_tumblr.getId()) {//tumblr.com
                    mt_url.getEditText().setText(".tumblr.com");
                    mt_url.getEditText().setSelection(0);
                } else if (checkedId == rb_flick.getId()) {//flick.com
                    mt_url.getEditText().setText(".flick.com");
                    mt_url.getEditText().setSelection(0);
                }
                mt_url.getEditText().requestFocus();
            }
        });

        mt_url = (MyTextInputLayout) findViewById(R.id.mti_url);

        /**
         * 如果是从分享过来的，则直接取出分享的内容
         */
        String shareStr = this.getIntent().getStringExtra(Intent.EXTRA_TEXT);
        mt_url.setText(shareStr);

        // Tapping a field that holds only a bare suffix moves the cursor back to the start,
        // keeping typed text ahead of the suffix.
        mt_url.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AddWebSiteActivity.sites[1].equals(mt_url.getValue()) || AddWebSiteActivity.sites[2].equals(mt_url.getValue())) {
                    mt_url.getEditText().setSelection(0);
                }
            }
        });

        origurl = mt_url.getValue().toString().trim();
        btn_save = (Button) this.findViewById(R.id.unBlack_btn);
        // Save starts disabled; afterTextChanged turns it on once the field is non-empty.
        btn_save.setEnabled(false);
        ck_video = (CheckBox) this.findViewById(R.id.ck_video);
        btn_paste = (Button) this.findViewById(R.id.addBlackUrl_btn);
        mt_url.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mt_url.getText().length() == 0) {
                    btn_save.setEnabled(false);
                } else {
                    btn_save.setEnabled(true);
                }
                // The paste button doubles as a clear button, and pasteButtonClick decides what to
                // do by comparing this label.
                btn_paste.setText(mt_url.getText().length() == 0 ? "粘贴" : "清空");
            }
        });

    }

    /**
     * 取消按钮
     */
    public void cancelButtonClick(View view) {
        MyReaderHelper.cancelFinish(this, getIntent());
    }

    /**
     * 粘贴按钮
     */
    public void pasteButtonClick(View view) {
        if (btn_paste.getText().equals("清空"))
            mt_url.setText("");
        else {
            String txt = MyReaderHelper.getClipboardText(this);
            // Clipboard text that does not match a URL pattern is dropped without any message.
            if (!PatternUtils.matchesUrl(txt)) return;
            if (mt_url.getEditText().getText().length() == 0) {
                mt_url.getEditText().append(txt);
            } else {
                // Putting a line separator between entries keeps one URL per line, which is the
                // form okButtonClick splits on.
                mt_url.getEditText().append(AddWebSiteActivity.lineSeparator() + txt);
            }
        }
    }

    /**
     * 清空按钮
     */
    public void clearButtonClick(View view) {
        mt_url.setText("");
    }


    /**
     * 确定按钮
     */
    public void okButtonClick(View view) {
        origurl = mt_url.getText().toString().trim();
        // Whitespace around line breaks and any blank lines are absorbed by the regex, for example
        // "a.com \n\n b.com" gives ["a.com", "b.com"]; trimming first avoids an empty leading
        // element.
        String[] arrays = origurl.split("\\s*[\\r\\n]+\\s*");
        pending = arrays.length;
        saved = false;
        for (final String url : arrays) {
            // A line already in the table needs the user's answer before it is saved, so its count
            // is only settled from a dialog button.
            if (hasUrl(url)) {
                new AlertSheetDialog(this).builder()
                        .setTitle("URL 已经存在，是否覆盖?")
                        .setMsg("URL 已经存在，是否覆盖?")
                        .setPositiveButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Counts this line as handled without marking anything as saved.
                                oneDone();
                            }
                        }).setNegativeButton("覆盖",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the "覆盖" button saves; the "取消" handler only counts the URL as done.
                                startSave0(url);
                            }
                        }).show();
            } else {
                startSave0(url);
            }
        }
    }

    private void startSave0(String url) {
        // One task per URL; okFinish is called once every URL has been handled.
        new GetURLInfoTask().execute(url);
    }

    private void oneDone() {
        // For example, with three lines, two cancelled and one saved, the third call brings
        // pending to 0 with saved true, so okFinish runs; if every line is cancelled, the activity
        // stays open.
        if (--pending == 0 && saved) {
            MyReaderHelper.okFinish(this, getIntent(), 0);
        }
    }

    private boolean hasUrl(String url) {
        boolean ret = false;

        StringBuffer whereClause = new StringBuffer();
        // Produces "url = ?", and the URL itself is bound through the selection arguments.
        whereClause.append(MessageFormat.format("{0} = ?", "url"));
        /**
         * 判断数据库中是否存在
         */
        List<Map<String, String>> tmpList = DataBaseProxy.getInstance(this).dbQuery(Mr_WebSite.TABLE_NAME,
                whereClause, new String[]{url});
        // A null or empty result both count as "not stored".
        if (tmpList != null && tmpList.size() > 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * 后台任务执行方法
     */
    private class GetURLInfoTask extends AsyncTask<String, Integer, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(String... vals) {
            String url = vals[0];
            Map<String, Object> ret = new HashMap<String, Object>();
            try {
                // Runs on the background thread; the title and icon lookups happen here rather
                // than on the UI thread.
                String title = MyReaderHelper.getUrlTitle(url);
                File file = MyReaderHelper.getIconFile(AddWebSiteActivity.this, url);

                Mr_WebSite r = new Mr_WebSite();
                r.setTitle(title);
                r.setUrl(url);
                // Stores 1 when the video checkbox is ticked and 0 otherwise, reading the checkbox
                // at the moment the task runs.
                r.setType(ck_video.isChecked() ? 1 : 0);
                // When no icon file is obtained, an empty string is stored as the favicon path.
                r.setFavicon(file == null ? "" : file.getCanonicalPath());
                r.setState(EnumState.INITED);

                Map<String, String> keyMap = new HashMap<>();
                keyMap.put("url", url);
                // Replacing on the url key overwrites an existing row for the same address, which
                // is what the "覆盖" dialog path depends on.
                DataBaseProxy.getInstance(AddWebSiteActivity.this).dbReplace(r, keyMap);
            } catch (Exception ex) {
                // Failures are logged and the task returns null.
                Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
                return null;
            }
            // ret is a non-null empty map only when the save succeeded.
            return ret;
        }

        @Override
        protected void onPostExecute(Map<String, Object> vals) {
            // onPostExecute runs on the main thread, so saved and pending are updated on the same
            // thread as the dialog handlers.
            if (vals != null) {
                saved = true;
            }
            oneDone();
        }
    }

    public static String lineSeparator() {
        // The split in okButtonClick accepts both \r and \n, so whatever separator is returned
        // here still splits correctly.
        return System.getProperty("line.separator");
    }
}
