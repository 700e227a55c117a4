/*
 * Lets the user type or paste one or more download URLs and returns the entry to the caller as a
 * CSV-encoded extra. A text watcher keeps the save button enabled only while the field is
 * non-empty. It also flips the second button between paste and clear, and pasteButtonClick reads
 * that label to choose its action. okButtonClick cancels any pending notification, splits the text
 * into lines and hands each line to startSave, which writes the result onto the launching intent
 * and finishes with RESULT_OK.
 */
package com.dalteria.share.fileserver;

import android.app.NotificationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.text.MyTextInputLayout;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.PatternUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 输入网址
 */
public class AddUrlActivity extends AppCompatActivity{

    private String origurl;
    private MyTextInputLayout mt_url;
    private CheckBox ck_image,ck_video;
    private Button btn_save,btn_paste;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("输入要下载的网址");

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        setContentView(R.layout.activity_add_offline);

        btn_save = (Button) findViewById(R.id.unBlack_btn);
        btn_save.setEnabled(false);
        btn_paste= (Button) findViewById(R.id.addBlackUrl_btn);

        mt_url = (MyTextInputLayout) findViewById(R.id.mti_url);
        ck_image = (CheckBox) findViewById(R.id.ck_hosturl);
        ck_video = (CheckBox) findViewById(R.id.ck_video);
        ck_image.setVisibility(View.GONE);
        ck_video.setVisibility(View.GONE);

        // Text the field starts with, used below to decide whether save starts enabled.
        origurl = mt_url.getValue().toString().trim();

        mt_url.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mt_url.getText().length() == 0) {
                    btn_save.setEnabled(false);
                } else {
                    btn_save.setEnabled(true);
                }
                // The label doubles as state: 粘贴 (paste) when the field is empty, 清空 (clear)
                // otherwise, and pasteButtonClick compares against it.
                btn_paste.setText(mt_url.getText().length() == 0 ? "粘贴" : "清空");
            }
        });

        // Replaces the false set earlier: save starts enabled only if the starting text is a URL
        // or a batch URL.
        btn_save.setEnabled(PatternUtils.matchesUrl(origurl) || PatternUtils.matchesBatchUrl(origurl));
    }

    public void cancelButtonClick(View view) {
        MyReaderHelper.cancelFinish(this, getIntent());
    }

    public void pasteButtonClick(View view) {
        if (btn_paste.getText().equals("清空")) {
            mt_url.setText("");
            return;
        }
        String clipboard = MyReaderHelper.getClipboardText(this);
        // Clipboard text matching neither pattern is ignored; otherwise it is appended, on a new
        // line if the field already has text.
        if (PatternUtils.matchesUrl(clipboard) || PatternUtils.matchesBatchUrl(clipboard))
            if (mt_url.getEditText().getText().length() == 0) {
                mt_url.getEditText().append(clipboard);
            } else {
                mt_url.getEditText().append(lineSeparator() + clipboard);
            }
    }

    public void okButtonClick(View view) {

        // -1 is the default when no notification ID was passed, so nothing is cancelled.
        int nid = getIntent().getIntExtra("NOTIFICATION_ID",-1);
        if (nid != -1) {
            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(nid);
        }
        origurl = mt_url.getValue().toString().trim(); //如果内容被编辑过，要重取值

        // Runs of CR and LF collapse, so blank lines give no entries; an empty leading element is
        // skipped by the length checks.
        String[] array = origurl.split("[\\r\\n]+");

        for (String url : array) {
            if (url.length() > 0 && url.matches("\\[.*?==.*?\\]")) { //带名称地址
                String[] arr = url.replaceAll("[\\[\\]]","").split("==");
                if (arr.length > 2) {
                    String tmp = arr[1] + "==" + arr[2];
                    startSave(tmp,arr[0],false);
                } else {
                    startSave(arr[1],arr[0],false);
                }
            } else if (url.length() > 0) {
                startSave(url, "", false);
            }
        }
    }

    private void startSave(String url,String type,boolean hostFolder) {
        Map<String,String> map = new HashMap<>();
        map.put("TYPE","fileserver");
        map.put("DATA",url);
        getIntent().putExtra("EXTRA_DATA", CsvUtil.mapToCsv(map));
        MyReaderHelper.okFinish(this,getIntent(), RESULT_OK);
    }

    public void clearButtonClick(View view) {
        mt_url.setText("");
    }
    public static String lineSeparator() {
        return System.getProperty("line.separator");
    }
}
