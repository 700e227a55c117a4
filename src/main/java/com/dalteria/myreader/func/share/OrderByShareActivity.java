/*
 * Shows a dialog-style screen where the user picks one reading-state filter, one sort field and a
 * descending/ascending flag for the share list, and stores them as preferences. onCreate finds the
 * views and wires two listeners that keep each radio group to a single choice. It then calls
 * initialize, which reads "share_filter", "share_orderby" and "share_order" and checks the
 * matching buttons. okButtonClick writes the same keys back in the same lowercase words, so the
 * next initialize finds them again. cancelButtonClick leaves the preferences untouched.
 */
package com.dalteria.myreader.func.share;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.PreferencesUtils;

public class OrderByShareActivity extends AppCompatActivity {

    protected RadioButton ck_filter_all;
    private RadioButton ck_filter_unread;
    private RadioButton ck_filter_reading;
    private RadioButton ck_filter_readed;
    private RadioButton ck_orderby_title;
    private RadioButton ck_orderby_src;

    /**
     * Checked means descending: its state is saved directly as "share_order", and initialize
     * checks it when that preference is true.
     */
    private CheckBox cb_orderby;
    private RadioButton ck_orderby_size;
    private RadioButton ck_orderby_update;
    private RadioButton ck_orderby_create;
    private RadioButton ck_orderby_author;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("查看方式");
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.activity_orderby_share);

        ck_filter_all = (RadioButton) findViewById(R.id.ck_filter_all);
        ck_filter_unread = (RadioButton) findViewById(R.id.ck_filter_unread);
        ck_filter_reading = (RadioButton) findViewById(R.id.ck_filter_reading);
        ck_filter_readed = (RadioButton) findViewById(R.id.ck_filter_readed);
        // Clears all four filter buttons, then re-applies the new state of the button that fired,
        // which the clearing had just unchecked. Only that button can end up checked.
        CompoundButton.OnCheckedChangeListener filterListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ck_filter_all.setChecked(false);
                ck_filter_unread.setChecked(false);
                ck_filter_reading.setChecked(false);
                ck_filter_readed.setChecked(false);
                buttonView.setChecked(isChecked);
            }
        };
        ck_filter_all.setOnCheckedChangeListener(filterListener);
        ck_filter_unread.setOnCheckedChangeListener(filterListener);
        ck_filter_reading.setOnCheckedChangeListener(filterListener);
        ck_filter_readed.setOnCheckedChangeListener(filterListener);

        ck_orderby_title = (RadioButton) findViewById(R.id.ck_orderby_title);
        ck_orderby_src = (RadioButton) findViewById(R.id.ck_orderby_src);
        ck_orderby_update = (RadioButton) findViewById(R.id.ck_orderby_updatedate);
        ck_orderby_create = (RadioButton) findViewById(R.id.ck_orderby_createdate);
        ck_orderby_size = (RadioButton) findViewById(R.id.ck_orderby_size);
        ck_orderby_author = (RadioButton) findViewById(R.id.ck_orderby_author);
        // Same single-choice rule as the filter listener, over the six sort buttons.
        CompoundButton.OnCheckedChangeListener orderByListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ck_orderby_title.setChecked(false);
                ck_orderby_src.setChecked(false);
                ck_orderby_update.setChecked(false);
                ck_orderby_create.setChecked(false);
                ck_orderby_size.setChecked(false);
                ck_orderby_author.setChecked(false);
                buttonView.setChecked(isChecked);
            }
        };
        ck_orderby_title.setOnCheckedChangeListener(orderByListener);
        ck_orderby_src.setOnCheckedChangeListener(orderByListener);
        ck_orderby_update.setOnCheckedChangeListener(orderByListener);
        ck_orderby_create.setOnCheckedChangeListener(orderByListener);
        ck_orderby_size.setOnCheckedChangeListener(orderByListener);
        ck_orderby_author.setOnCheckedChangeListener(orderByListener);

        cb_orderby = (CheckBox) findViewById(R.id.cb_orderby);

        // Must run after every view lookup and listener above, because it checks buttons through
        // these fields and the listeners enforce single choice while it does.
        initialize();
    }

    protected void initialize() {
        // The order flag defaults to true, so a fresh install shows descending with the checkbox
        // checked.
        String order = PreferencesUtils.getBoolean(getApplicationContext(), "share_order", true) ? "DESC" : "ASC";
        String orderby = PreferencesUtils.getString(getApplicationContext(), "share_orderby");
        String filter = PreferencesUtils.getString(getApplicationContext(), "share_filter");

        cb_orderby.setChecked("DESC".equalsIgnoreCase(order));

        // Matching ignores case, so a stored "Unread" still selects the unread button. A missing
        // or unknown value falls through to "all".
        if ("all".equalsIgnoreCase(filter)) {
            ck_filter_all.setChecked(true);
        } else if ("reading".equalsIgnoreCase(filter)) {
            ck_filter_reading.setChecked(true);
        } else if ("unread".equalsIgnoreCase(filter)) {
            ck_filter_unread.setChecked(true);
        } else if ("readed".equalsIgnoreCase(filter)) {
            ck_filter_readed.setChecked(true);
        } else {
            ck_filter_all.setChecked(true);
        }

        // The stored words differ from the button names: "url" selects the source button and
        // "date" selects the update-date button. An unknown or missing value falls back to the
        // update-date button.
        if ("title".equalsIgnoreCase(orderby)) {
            ck_orderby_title.setChecked(true);
        } else if ("url".equalsIgnoreCase(orderby)) {
            ck_orderby_src.setChecked(true);
        } else if ("date".equalsIgnoreCase(orderby)) {
            ck_orderby_update.setChecked(true);
        } else if ("create".equalsIgnoreCase(orderby)) {
            ck_orderby_create.setChecked(true);
        } else if ("size".equalsIgnoreCase(orderby)) {
            ck_orderby_size.setChecked(true);
        } else if ("author".equalsIgnoreCase(orderby)) {
            ck_orderby_author.setChecked(true);
        } else {
            ck_orderby_update.setChecked(true);
        }
    }

    /**
     * Leaves without saving and hands the launching intent to MyReaderHelper.cancelFinish.
     */
    public void cancelButtonClick(View v) {
        MyReaderHelper.cancelFinish(this, getIntent());
    }

    public void okButtonClick(View v) {
        // Starts at "all" and keeps it when neither reading, unread nor readed is checked, so some
        // filter is always saved.
        String filter = "all";
        if (!ck_filter_all.isChecked()) {
            if (ck_filter_reading.isChecked()) {
                filter = "reading";
            } else if (ck_filter_unread.isChecked()) {
                filter = "unread";
            } else if (ck_filter_readed.isChecked()) {
                filter = "readed";
            }
        }
        PreferencesUtils.putString(getApplicationContext(), "share_filter", filter);

        // Starts at "title". If no sort button is checked, "title" is saved rather than the "date"
        // fallback that initialize uses.
        String orderby = "title";
        if (!ck_orderby_title.isChecked()) {
            if (ck_orderby_src.isChecked()) {
                orderby = "url";
            } else if (ck_orderby_update.isChecked()) {
                orderby = "date";
            } else if (ck_orderby_size.isChecked()) {
                orderby = "size";
            } else if (ck_orderby_create.isChecked()) {
                orderby = "create";
            } else if (ck_orderby_author.isChecked()) {
                orderby = "author";
            }
        }
        PreferencesUtils.putString(getApplicationContext(), "share_orderby", orderby);
        PreferencesUtils.putBoolean(getApplicationContext(), "share_order", cb_orderby.isChecked());

        // Called only after all three preferences have been written, so the caller sees the new
        // values once it gets the result.
        MyReaderHelper.okFinish(this, getIntent(), 0);
    }
}
