/*
 * Lets the user choose how the offline list is filtered and sorted, stored in the preferences
 * offline_filter, offline_orderby and offline_order. onCreate wires two groups of radio buttons
 * with listeners that leave at most one button per group checked, then initialize checks the
 * buttons matching the stored values. okButtonClick writes the checked buttons back to the same
 * keys and finishes; cancel leaves the preferences untouched.
 */
package com.dalteria.myreader.func.offline;

import android.content.Context;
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

public class OrderByOfflineActivity extends AppCompatActivity {
    /**
     * Checked means descending order (offline_order true).
     */
    private CheckBox cb_orderby;
    protected RadioButton ck_filter_all;
    private RadioButton ck_filter_reading;
    private RadioButton ck_filter_unread;
    private RadioButton ck_filter_readed;
    private RadioButton ck_orderby_title;
    private RadioButton ck_orderby_src;
    private RadioButton ck_orderby_update;
    private RadioButton ck_orderby_create;
    private RadioButton ck_orderby_size;
    private RadioButton ck_orderby_author;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("查看方式");
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.activity_orderby_offline);

        ck_filter_all = (RadioButton) this.findViewById(R.id.ck_filter_all);
        ck_filter_unread = (RadioButton) this.findViewById(R.id.ck_filter_unread);
        ck_filter_reading = (RadioButton) this.findViewById(R.id.ck_filter_reading);
        ck_filter_readed = (RadioButton) this.findViewById(R.id.ck_filter_readed);
        // Unchecks every filter button, then sets the one that changed to its new state, making
        // the four buttons mutually exclusive.
        CompoundButton.OnCheckedChangeListener mChangedListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ck_filter_all.setChecked(false);
                ck_filter_unread.setChecked(false);
                ck_filter_reading.setChecked(false);
                ck_filter_readed.setChecked(false);
                compoundButton.setChecked(b);
            }
        };
        ck_filter_all.setOnCheckedChangeListener(mChangedListener);
        ck_filter_unread.setOnCheckedChangeListener(mChangedListener);
        ck_filter_reading.setOnCheckedChangeListener(mChangedListener);
        ck_filter_readed.setOnCheckedChangeListener(mChangedListener);

        ck_orderby_title = (RadioButton) this.findViewById(R.id.ck_orderby_title);
        ck_orderby_src = (RadioButton) this.findViewById(R.id.ck_orderby_src);
        ck_orderby_update = (RadioButton) this.findViewById(R.id.ck_orderby_updatedate);
        ck_orderby_create = (RadioButton) this.findViewById(R.id.ck_orderby_createdate);
        ck_orderby_size = (RadioButton) this.findViewById(R.id.ck_orderby_size);
        ck_orderby_author = (RadioButton) this.findViewById(R.id.ck_orderby_author);
        // Same exclusivity for the six sort buttons.
        CompoundButton.OnCheckedChangeListener mOrderListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ck_orderby_title.setChecked(false);
                ck_orderby_src.setChecked(false);
                ck_orderby_update.setChecked(false);
                ck_orderby_create.setChecked(false);
                ck_orderby_size.setChecked(false);
                ck_orderby_author.setChecked(false);
                compoundButton.setChecked(b);
            }
        };
        ck_orderby_title.setOnCheckedChangeListener(mOrderListener);
        ck_orderby_src.setOnCheckedChangeListener(mOrderListener);
        ck_orderby_update.setOnCheckedChangeListener(mOrderListener);
        ck_orderby_create.setOnCheckedChangeListener(mOrderListener);
        ck_orderby_size.setOnCheckedChangeListener(mOrderListener);
        ck_orderby_author.setOnCheckedChangeListener(mOrderListener);

        cb_orderby = (CheckBox) this.findViewById(R.id.cb_orderby);
        // Runs after every view is looked up and the listeners are attached, so checking the
        // stored choice also clears any other button in its group.
        initialize();
    }

    protected void initialize() {
        Context applicationContext = getApplicationContext();
        // A missing offline_order counts as descending; the boolean is turned into DESC or ASC
        // only to set the checkbox.
        boolean descending = PreferencesUtils.getBoolean(applicationContext, "offline_order", true);
        String order = descending ? "DESC" : "ASC";
        String orderby = PreferencesUtils.getString(applicationContext, "offline_orderby");
        String filter = PreferencesUtils.getString(applicationContext, "offline_filter");

        if ("DESC".equalsIgnoreCase(order)) {
            cb_orderby.setChecked(true);
        } else {
            cb_orderby.setChecked(false);
        }

        // Comparisons ignore case; a missing or unknown filter falls back to all.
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

        // Stored sort keys map to buttons as url to source, date to update date and create to
        // creation date; a missing or unknown value selects update date.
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

    public void cancelButtonClick(View view) {
        MyReaderHelper.cancelFinish(this, this.getIntent());
    }

    /**
     * Buttons are tested in order and the first checked one wins; if none is checked, the filter
     * is saved as all.
     */
    public void okButtonClick(View view) {
        String filter = "all";
        if (ck_filter_all.isChecked()) {
            filter = "all";
        } else if (ck_filter_reading.isChecked()) {
            filter = "reading";
        } else if (ck_filter_unread.isChecked()) {
            filter = "unread";
        } else if (ck_filter_readed.isChecked()) {
            filter = "readed";
        }
        PreferencesUtils.putString(getApplicationContext(), "offline_filter", filter);

        // Unlike initialize, which falls back to date, an empty sort selection is saved as title.
        String order = "title";
        if (ck_orderby_title.isChecked()) {
            order = "title";
        } else if (ck_orderby_src.isChecked()) {
            order = "url";
        } else if (ck_orderby_update.isChecked()) {
            order = "date";
        } else if (ck_orderby_size.isChecked()) {
            order = "size";
        } else if (ck_orderby_create.isChecked()) {
            order = "create";
        } else if (ck_orderby_author.isChecked()) {
            order = "author";
        }
        PreferencesUtils.putString(getApplicationContext(), "offline_orderby", order);
        PreferencesUtils.putBoolean(getApplicationContext(), "offline_order", cb_orderby.isChecked());
        // Finishes with result code 0 through MyReaderHelper.okFinish after all three preferences
        // are written.
        MyReaderHelper.okFinish(this, this.getIntent(), 0);
    }

}
