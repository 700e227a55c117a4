/*
 * Lets the user add a shared URL and, optionally, its host domain to a green list, or remove them
 * from it. inGreenlist serves as both query and mutator: code 0 reports whether a URL is already
 * listed, and codes 1 and 2 add and remove it. A text watcher keeps origurl synced with the field
 * and flips the two buttons between add and remove for valid URLs. The click handlers reject
 * anything that fails PatternUtils.matchesUrl before touching the list.
 */
package com.dalteria.myreader.func.browser;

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
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.ToastUtils;

/**
 * 加入绿名单
 */
public class AddUnlimitedUrlActivity extends AppCompatActivity {
    protected MyTextInputLayout mt_url;
    /**
     * Kept in sync with the field by the text watcher, so the click handlers read this field
     * instead of the view.
     */
    protected String origurl;
    protected CheckBox ck_hosturl;
    protected Button btn_addUrl;
    protected Button btn_delUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("输入要加入绿网址");
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.activity_add_unlimitedurl);

        btn_addUrl = (Button)findViewById(R.id.addBlack_btn);
        btn_delUrl = (Button)findViewById(R.id.unBlack_btn);

        mt_url = (MyTextInputLayout) findViewById(R.id.mti_url);

        Object tmpurl = getIntent().getExtras().get("EXTRA_TEXT");
        if (tmpurl != null && String.valueOf(tmpurl).length() > 0) {
            mt_url.setText(String.valueOf(tmpurl));
        } else {
            tmpurl = getIntent().getExtras().get(Intent.EXTRA_TEXT);
            mt_url.setText(tmpurl == null ? "" : String.valueOf(tmpurl));
        }

        origurl = mt_url.getValue().toString().trim();

        ck_hosturl = findViewById(R.id.ck_hosturl);
        ck_hosturl.setChecked(true);

        mt_url.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Updated on every edit, even when the text is not a valid URL, so a later click
                // still validates it.
                origurl = mt_url.getValue().toString().trim();

                // Button states change only for text matching a URL; for partial input they keep
                // their previous values.
                if (PatternUtils.matchesUrl(origurl)) {
                    // Code 0 is used as a membership query: a listed URL can only be removed, and
                    // an unlisted one only added.
                    boolean flag = DirectoryHelper.inGreenlist(origurl, 0);

                    btn_addUrl.setEnabled(!flag);
                    btn_delUrl.setEnabled(flag);
                }
            }
        });

        // The initial state uses the same query with no pattern check, so the add button is
        // enabled whenever the prefilled text is not listed.
        btn_delUrl.setEnabled(DirectoryHelper.inGreenlist(origurl, 0));
        btn_addUrl.setEnabled(!btn_delUrl.isEnabled());
    }

    public void cancelButtonClick(View view) {
        MyReaderHelper.cancelFinish(this, this.getIntent());
    }

    public void addBlackBtnClick(View view) {
        try {
            // Guards against editing the list with non-URL text, for example a blank field.
            if (!PatternUtils.matchesUrl(origurl)) {
                ToastUtils.show(this, "请输入正确的网址!");
                return;
            }
            DirectoryHelper.inGreenlist(origurl, 1);
            if (ck_hosturl.isChecked()) {
                // Unlike the blacklist screen, the host is derived from the current URL at click
                // time.
                DirectoryHelper.inGreenlist(MyReaderHelper.getHostDomain(origurl), 1);
            }
            // Failures inside inGreenlist are caught and printed, and the activity then stays
            // open.
            MyReaderHelper.okFinish(this, this.getIntent(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unBlackBtnClick(View view) {
        try {
            if (!PatternUtils.matchesUrl(origurl)) {
                ToastUtils.show(this, "请输入正确的网址!");
                return;
            }
            // Same flow as adding, with code 2 for removal.
            DirectoryHelper.inGreenlist(origurl, 2);
            if (ck_hosturl.isChecked()) {
                DirectoryHelper.inGreenlist(MyReaderHelper.getHostDomain(origurl), 2);
            }
            MyReaderHelper.okFinish(this, this.getIntent(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
