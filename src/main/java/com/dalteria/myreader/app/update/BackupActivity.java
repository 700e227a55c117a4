/*
 * Shows a form where the user enters or pastes web addresses to take offline, prefilled from the
 * launching intent's text extras. onCreate loads the shared text and tries urlTokenizer to reduce
 * two recognised share-text layouts to a bracketed title, source and address string. It then adds
 * a text watcher so the save button is enabled only while the field has text, and the paste
 * button's label switches between paste and clear. The click handlers below are bound from the
 * layout; pasteButtonClick reads that same label to decide whether to clear the field or append
 * clipboard text.
 */
package com.dalteria.myreader.app.update;

import android.app.NotificationManager;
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
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.PatternUtils;

public class BackupActivity extends AppCompatActivity {
    private Button btn_save;
    private Button btn_paste;
    private CheckBox ck_image;
    private CheckBox ck_video;
    private MyTextInputLayout mt_url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("输入要离线的网址");
        // With readAgain false, defaults from R.xml.preferences are applied only if they have
        // never been applied before, so later launches do not overwrite values the user changed.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        this.setContentView(R.layout.activity_backup_settting);

        btn_save = (Button) findViewById(R.id.unBlack_btn);
        // Starts disabled; once the field is prefilled the state is set again from its contents.
        btn_save.setEnabled(false);

        btn_paste = (Button) findViewById(R.id.addBlackUrl_btn);
        mt_url = (MyTextInputLayout) findViewById(R.id.mti_url);
        // The custom "EXTRA_TEXT" key wins; only when it is missing or empty is the standard
        // Intent.EXTRA_TEXT share key used, and a null there leaves the field empty.
        Object extra_text = getIntent().getExtras().get("EXTRA_TEXT");
        if (extra_text != null && String.valueOf(extra_text).length() > 0) {
            mt_url.setText(String.valueOf(extra_text));
        } else {
            Object text = getIntent().getExtras().get(Intent.EXTRA_TEXT);
            mt_url.setText(text == null ? "" : String.valueOf(text));
        }

        // urlTokenizer returns an empty string for text it does not recognise, so the raw shared
        // text stays in the field unless a known layout matched.
        String url = urlTokenizer(String.valueOf(mt_url.getText()));
        if (url != null && url.length() > 0) {
            mt_url.setText(url);
        }

        ck_image = (CheckBox) findViewById(R.id.ck_hosturl);
        ck_image.setChecked(true);
        ck_video = (CheckBox) findViewById(R.id.ck_video);

        // Only afterTextChanged acts, keeping both buttons in step with whether the field is empty
        // after every edit.
        mt_url.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mt_url.getText().length() == 0) {
                    btn_save.setEnabled(false);
                } else {
                    btn_save.setEnabled(true);
                }

                btn_paste.setText(mt_url.getText().length() == 0 ? "粘贴" : "清空");
            }
        });
        // The watcher fires only on later edits, so the state for the prefilled text is applied
        // here once by hand.
        btn_save.setEnabled(mt_url.getText().length() != 0);
        btn_paste.setText(mt_url.getText().length() == 0 ? "粘贴" : "清空");

    }

    /**
     * 对分享文本中的网址进行标准化
     */
    private String urlTokenizer(String url) {
        // Every path that is not a recognised layout returns an empty string, never null.
        if (url == null) {
            return "";
        }

        try {
            // 形如：标题：http://www.zhihu.com/question/xxx 分享自知乎网
            if (url.contains("http://www.zhihu.com/question") && url.contains("分享自知乎网")) {

                // The title part is everything before the address, and the address ends two
                // characters before the last occurrence of the suffix marker, so the two
                // characters just before the marker are cut off; the result has the form [title -
                // source==address].
                int posi = url.indexOf("http://");
                int end = url.lastIndexOf("分享自知乎网");

                return String.format("[%s - %s==%s]", url.substring(0, posi), "知乎网"
                        , url.substring(posi, end - 2));
            }

            // Same handling as the branch above, for the https form of the address.
            if (url.contains("https://www.zhihu.com/question") && url.contains("分享自知乎网")) {

                int posi = url.indexOf("https://");
                int end = url.lastIndexOf("分享自知乎网");

                return String.format("[%s - %s==%s]", url.substring(0, posi), "知乎网"
                        , url.substring(posi, end - 2));
            }

            if (url.contains("https://media.weibo.cn/article?") && url.contains("来自Share微博客户端")) {
                // posi is measured on the whole text but reused on the first space-separated
                // token, so the address has to start inside that token for the substring to hold.
                int posi = url.indexOf("https://");
                String[] sp = url.split(" ");
                // With no space there is no title token, so the method falls through to the empty
                // result.
                if (sp.length > 1) {
                    url = sp[0].substring(posi);
                    int end = sp[1].lastIndexOf("来自Share微博客户端");
                    // The title is the second token up to one character before the client marker,
                    // and the address is the rest of the first token.
                    return String.format("[%s - %s==%s]", sp[1].substring(0, end - 1), "微博文章"
                            , url);
                }
            }
        } catch (Exception ex) {
            // Index errors from text that only partly matches a layout end here, and the method
            // returns the same empty string as no match.
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * 关闭按钮单击
     */
    public void cancelButtonClick(View view) {
        MyReaderHelper.cancelFinish(this, getIntent());
    }

    /**
     * 粘贴按钮单击
     */
    public void pasteButtonClick(View view) {
        // The label set by the text watcher doubles as the mode flag, so changing the label
        // strings changes this check too.
        if (btn_paste.getText().equals("清空")) {
            mt_url.setText("");
        } else {
            String url =
                    MyReaderHelper.getClipboardText(BackupActivity.this);
            // Clipboard text is added only if PatternUtils accepts it as a single or batch
            // address; anything else is ignored without a message.
            if (PatternUtils.matchesUrl(url) || PatternUtils.matchesBatchUrl(url)) {
                // Each paste goes on its own line: the separator is prepended only when the field
                // already holds text.
                if (mt_url.getEditText().getText().length() == 0) {
                    mt_url.getEditText().append(url);
                } else {
                    mt_url.getEditText().append(lineSeparator() + url);
                }
            }
        }
    }

    /**
     * 确定按钮单击：取消对应的通知
     */
    public void okButtonClick(View view) {
        // -1 is the default for a missing extra, so without a notification id nothing is
        // cancelled.
        int notificationId = getIntent().getIntExtra("NOTIFICATION_ID", -1);
        if (notificationId != -1) {
            ((NotificationManager) getApplicationContext().getSystemService(
                    NOTIFICATION_SERVICE)).cancel(notificationId);
        }
    }

    /**
     * 清空按钮事件
     */
    public void clearButtonClick(View view) {
        mt_url.setText("");
    }

    public static String lineSeparator() {
        // Reads the JVM line.separator property and is used to keep pasted addresses one per line.
        return System.getProperty("line.separator");
    }

    private void startSave(String image_url, String video_url, boolean saveAs) {
    }
}
