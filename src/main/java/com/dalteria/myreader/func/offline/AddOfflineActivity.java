/*
 * Lets the user enter one or more web addresses and queues each as an offline-save task. onCreate
 * prefills the input from the launching intent's text extra, and rewrites recognised share text
 * into a bracketed "[title==url]" line. When the intent asks for it and the text is a URL,
 * onCreate saves and finishes at once. okButtonClick splits the input into lines and passes each
 * to startSave. startSave packs the image and video checkbox choices, plus the shared startService
 * and override flags, into the extras given to MyReaderHelper.startOfflineService.
 */
package com.dalteria.myreader.func.offline;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.common.widgets.text.MyTextInputLayout;
import com.dalteria.myreader.IClickCallback;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.NetUtils;
import com.dalteria.myreader.utils.PatternUtils;

import java.util.HashMap;
import java.util.Map;

public class AddOfflineActivity extends AppCompatActivity {
    private MyTextInputLayout mt_url;
    private Button btn_save;
    private Button btn_paste;
    /**
     * Trimmed input text; set in onCreate and read again from the field on every okButtonClick.
     */
    private String origurl;
    private CheckBox ck_image;
    private CheckBox ck_video;
    /**
     * Sent as EXTRA_START_SERVICE for each task. It is read from the "startService" extra (default
     * true), then overwritten by NetUtils.isWifi for each bracketed line in okButtonClick, so that
     * value carries over to later plain lines too.
     */
    private boolean startService;
    /**
     * Override flag given to bracketed lines; plain lines always pass false instead.
     */
    private boolean override = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("输入要离线的网址");

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.activity_add_offline);

        btn_save = (Button) this.findViewById(R.id.unBlack_btn);
        btn_save.setEnabled(false);
        btn_paste = (Button) this.findViewById(R.id.addBlackUrl_btn);
        mt_url = (MyTextInputLayout) findViewById(R.id.mti_url);

        Bundle extras = getIntent().getExtras();
        // The literal key "EXTRA_TEXT" is tried first. The standard Intent.EXTRA_TEXT share extra
        // is used only when that key is missing or empty, and a null from both becomes an empty
        // string.
        Object oUrl = extras == null ? null : extras.get("EXTRA_TEXT");
        if (oUrl == null || String.valueOf(oUrl).length() <= 0) {
            oUrl = extras == null ? null : extras.get(Intent.EXTRA_TEXT);
            if (oUrl == null) {
                oUrl = "";
            }
        }
        mt_url.setText(String.valueOf(oUrl));
        // If the text matched a known share format, the field is replaced by the bracketed line;
        // otherwise urlTokenizer returns "" and the raw text stays.
        String _url = urlTokenizer(String.valueOf(mt_url.getText()));
        if (_url != null && _url.length() > 0) {
            mt_url.setText(_url);
        }

        ck_image = findViewById(R.id.ck_hosturl);
        ck_image.setChecked(true);
        ck_video = findViewById(R.id.ck_video);

        origurl = mt_url.getValue().toString().trim();
        startService = getIntent().getBooleanExtra("startService", true);
        override = getIntent().getBooleanExtra("EXTRA_OVER_RIDE", true);
        // With startService on (the default) and a valid URL prefilled, the task is queued and the
        // activity finishes without waiting for input; otherwise the form stays open.
        if (startService && origurl.length() > 0 && PatternUtils.matchesUrl(origurl)) {
            okButtonClick(btn_save);
            MyReaderHelper.okFinish(this, getIntent(), Activity.RESULT_OK);
        }
        mt_url.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Any non-empty text enables saving and switches the paste button's label to its clear
            // text; pasteButtonClick reads that label to decide what to do.
            public void afterTextChanged(Editable editable) {
                if (mt_url.getText().length() == 0) {
                    btn_save.setEnabled(false);
                } else {
                    btn_save.setEnabled(true);
                }
                btn_paste.setText(mt_url.getText().length() == 0 ? "粘贴" : "清空");
            }
        });
        // The initial state is stricter than the watcher: the prefilled text must match a
        // single-URL or batch-URL pattern.
        btn_save.setEnabled(PatternUtils.matchesUrl(origurl) || PatternUtils.matchesBatchUrl(origurl));
    }

    /**
     * Turns share text from two known sites into "[prefix - site==url]", the form okButtonClick
     * treats as a titled task; anything else, null included, yields "". For question shares, the
     * prefix is everything before the first scheme prefix, and the URL runs from there to two
     * characters before the last share marker.
     */
    private String urlTokenizer(String str) {
        if (str == null) {
            return "";
        }

        try {
            if (str.contains("http://www.zhihu.com/question") && str.contains("分享自知乎网")) {
                int i = str.indexOf("http://");
                // Example: for text "Q " + URL + " (" + marker, the prefix is "Q ", and the two
                // characters " (" before the marker are dropped, giving "[Q  - site==URL]".
                return String.format("[%s - %s==%s]", str.substring(0, i)
                        , "知乎网"
                        , str.substring(i, str.lastIndexOf("分享自知乎网") - 2));
            }

            // 知乎网 https://www.zhihu.com/question/
            else if (str.contains("https://www.zhihu.com/question") && str.contains("分享自知乎网")) {
                int i = str.indexOf("https://");
                return String.format("[%s - %s==%s]", str.substring(0, i)
                        , "知乎网"
                        , str.substring(i, str.lastIndexOf("分享自知乎网") - 2));
            }

            else if (str.contains("https://media.weibo.cn/article?") && str.contains("来自Share微博客户端")) {
                int i = str.indexOf("https://");
                // Article shares are split on spaces. The URL is cut from the first piece at the
                // scheme index found in the whole text, and the title is the second piece up to
                // one character before the client marker; with only one piece, nothing is
                // returned.
                String[] parts = str.split(" ");
                if (parts.length>1) {
                    String tmpUrl = parts[0].substring(i);
                    return String.format("[%s - %s==%s]", parts[1].substring(0, parts[1].lastIndexOf("来自Share微博客户端") - 1), "微博文章", tmpUrl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void clearButtonClick(View view) {
        mt_url.setText("");
    }

    public void cancelButtonClick(View view) {
        MyReaderHelper.cancelFinish(this, this.getIntent());
    }

    /**
     * While the field has text, the button clears it. Otherwise clipboard text is appended only if
     * it looks like a URL or URL batch, on a new line when the field already has content, so each
     * address stays a separate task.
     */
    public void pasteButtonClick(View view) {
        if (btn_paste.getText().equals("清空")) {
            mt_url.setText("");
        } else {
            String clipboardText = MyReaderHelper.getClipboardText(this);
            if (PatternUtils.matchesUrl(clipboardText) || PatternUtils.matchesBatchUrl(clipboardText)) {
                if (mt_url.getEditText().getText().length() == 0) {
                    mt_url.getEditText().append(clipboardText);
                } else {
                    mt_url.getEditText().append(lineSeparator() + clipboardText);
                }
            }
        }
    }

    public static String lineSeparator() {
        return System.getProperty("line.separator");
    }

    public void okButtonClick(View view) {
        // -1 means the launching intent carried no notification id; otherwise that notification is
        // dismissed once saving starts.
        int nId = getIntent().getIntExtra("NOTIFICATION_ID", -1);
        if (nId != -1) {
            NotificationManager mNotificationManager;
            mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(nId);
        }

        origurl = mt_url.getValue().toString().trim();
        // Each non-empty line, split on runs of CR/LF, becomes one task, so blank lines are
        // skipped.
        String[] urls = origurl.split("[\\r\\n]+");
        for (String str :
                urls) {
            // Bracketed lines come from urlTokenizer or a pasted batch. The brackets are stripped,
            // the part before the first "==" is the title, and the rest is the URL.
            if (str.length()>0 && str.matches("\\[.*?==.*?\\]")) {
                String[] datas = str.replaceAll("[\\[\\]]", "").split("==");
                this.startService = NetUtils.isWifi(AddOfflineActivity.this);
                if (datas.length > 2) {
                    startSave(datas[1] + "==" + datas[2], datas[0], override);
                } else {
                    startSave(datas[1], datas[0], override);
                }
            } else if (str.length() > 0) {
                // A bare line is saved untitled and never with override, whatever EXTRA_OVER_RIDE
                // said.
                startSave(str, "", false);
            }
        }
    }

    /**
     * Builds the task extras from the current checkbox and field state. It also encodes
     * non-default media choices into the rule string as "##KEY=value" suffixes, so rule "u" with
     * images off and videos on becomes "u##EXTRA_SAVE_IMAGES=false##EXTRA_SAVE_VIDEOS=true".
     */
    private void startSave(String ruleJson, String title, boolean override) {
        Map<String, Object> extra = new HashMap<>();
        extra.put("EXTRA_START_SERVICE", startService);
        extra.put("EXTRA_SAVE_IMAGES", ck_image.isChecked());
        extra.put("EXTRA_SAVE_VIDEOS", ck_video.isChecked());
        extra.put("EXTRA_TASK_TITLE", title);
        extra.put("EXTRA_OVER_RIDE", override);
        if (!ck_image.isChecked()) {
            ruleJson += String.format("##%s=%s", "EXTRA_SAVE_IMAGES", false);
        }
        if (ck_video.isChecked()) {
            ruleJson += String.format("##%s=%s", "EXTRA_SAVE_VIDEOS", true);
        }

        // The callback closes this screen with RESULT_OK when it is invoked.
        MyReaderHelper.startOfflineService(this, ruleJson, extra, new IClickCallback() {
            @Override
            public void click(View v) {
                MyReaderHelper.okFinish(AddOfflineActivity.this, AddOfflineActivity.this.getIntent(), Activity.RESULT_OK);
            }
        });
    }
}
