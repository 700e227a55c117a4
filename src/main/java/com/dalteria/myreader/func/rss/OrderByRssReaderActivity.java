/*
 * Lets the user pick how the RSS feed list is filtered by read state, which field sorts it and
 * whether the sort runs descending, and stores these choices as the preferences "rss_filter",
 * "rss_orderby" and "rss_order". onCreate binds the radio buttons, links each group to a listener
 * that keeps one choice checked, then calls initialize to copy the stored values into the widgets.
 * okButtonClick reads the widgets back, writes the three keys and closes through
 * MyReaderHelper.okFinish. cancelButtonClick closes without writing anything.
 */
package com.dalteria.myreader.func.rss;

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

public class OrderByRssReaderActivity extends AppCompatActivity {
    /**
     * The four ck_filter_* buttons form the read-state group and the six ck_orderby_* buttons form
     * the sort group; each group relies on its own listener in onCreate, not on the layout, to
     * stay single-choice.
     */
    protected RadioButton ck_filter_all;
    private RadioButton ck_filter_unread;
    private RadioButton ck_filter_reading;
    private RadioButton ck_filter_readed;
    private RadioButton ck_orderby_title;
    private RadioButton ck_orderby_src;
    private RadioButton ck_orderby_update;
    private RadioButton ck_orderby_create;
    private RadioButton ck_orderby_size;
    private RadioButton ck_orderby_author;
    /**
     * Checked means descending; its state is saved as the boolean "rss_order".
     */
    private CheckBox cb_orderby;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("查看方式");
        // With readAgain false, the XML defaults are applied only if they have not been applied
        // before, so values the user has already saved are left alone.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.activity_orderby_share);

        ck_filter_all = (RadioButton) findViewById(R.id.ck_filter_all);
        ck_filter_unread = (RadioButton) findViewById(R.id.ck_filter_unread);
        ck_filter_reading = (RadioButton) findViewById(R.id.ck_filter_reading);
        ck_filter_readed = (RadioButton) findViewById(R.id.ck_filter_readed);
        // keeps only one filter option checked
        CompoundButton.OnCheckedChangeListener lis = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Clearing all four and then restoring the clicked button leaves that button as
                // the only one checked; on an uncheck event the group ends up empty, which
                // okButtonClick reads as "all".
                ck_filter_all.setChecked(false);
                ck_filter_unread.setChecked(false);
                ck_filter_reading.setChecked(false);
                ck_filter_readed.setChecked(false);
                button.setChecked(checked);
            }
        };
        ck_filter_all.setOnCheckedChangeListener(lis);
        ck_filter_unread.setOnCheckedChangeListener(lis);
        ck_filter_reading.setOnCheckedChangeListener(lis);
        ck_filter_readed.setOnCheckedChangeListener(lis);

        ck_orderby_title = (RadioButton) findViewById(R.id.ck_orderby_title);
        ck_orderby_src = (RadioButton) findViewById(R.id.ck_orderby_src);
        ck_orderby_update = (RadioButton) findViewById(R.id.ck_orderby_updatedate);
        ck_orderby_create = (RadioButton) findViewById(R.id.ck_orderby_createdate);
        ck_orderby_size = (RadioButton) findViewById(R.id.ck_orderby_size);
        ck_orderby_author = (RadioButton) findViewById(R.id.ck_orderby_author);
        // keeps only one sort option checked
        CompoundButton.OnCheckedChangeListener lis0 = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The same clear-then-restore step as the filter group; if the group ends up
                // empty, okButtonClick falls back to "title".
                ck_orderby_title.setChecked(false);
                ck_orderby_src.setChecked(false);
                ck_orderby_update.setChecked(false);
                ck_orderby_create.setChecked(false);
                ck_orderby_size.setChecked(false);
                ck_orderby_author.setChecked(false);
                button.setChecked(checked);
            }
        };
        ck_orderby_title.setOnCheckedChangeListener(lis0);
        ck_orderby_src.setOnCheckedChangeListener(lis0);
        ck_orderby_update.setOnCheckedChangeListener(lis0);
        ck_orderby_create.setOnCheckedChangeListener(lis0);
        ck_orderby_size.setOnCheckedChangeListener(lis0);
        ck_orderby_author.setOnCheckedChangeListener(lis0);

        cb_orderby = (CheckBox) findViewById(R.id.cb_orderby);

        // Size cannot be chosen here, but a stored "size" still checks this hidden button in
        // initialize.
        ck_orderby_size.setVisibility(View.GONE);
        initialize();
    }

    /**
     * Must run after onCreate has found the views and attached both listeners, because each
     * setChecked(true) below passes through a group listener, which clears the rest of that group.
     */
    protected void initialize() {
        boolean order = PreferencesUtils.getBoolean(getApplicationContext(), "rss_order", true);
        String orderStr = order ? "DESC" : "ASC";
        String orderBy = PreferencesUtils.getString(getApplicationContext(), "rss_orderby");
        String rss_filter = PreferencesUtils.getString(getApplicationContext(), "rss_filter");

        // orderStr only feeds this comparison, so the box simply mirrors the stored flag: a
        // missing key gives the default true, then "DESC", then checked; a stored false gives
        // "ASC", then unchecked.
        cb_orderby.setChecked("DESC".equalsIgnoreCase(orderStr));
        if ("all".equalsIgnoreCase(rss_filter)) {
            ck_filter_all.setChecked(true);
        } else if ("reading".equalsIgnoreCase(rss_filter)) {
            ck_filter_reading.setChecked(true);
        } else if ("unread".equalsIgnoreCase(rss_filter)) {
            ck_filter_unread.setChecked(true);
        } else if ("readed".equalsIgnoreCase(rss_filter)) {
            ck_filter_readed.setChecked(true);
        } else {
            // Any other value, including a key that was never saved, selects "all".
            ck_filter_all.setChecked(true);
        }

        if ("title".equalsIgnoreCase(orderBy)) {
            ck_orderby_title.setChecked(true);
        } else if ("url".equalsIgnoreCase(orderBy)) {
            ck_orderby_src.setChecked(true);
        } else if ("date".equalsIgnoreCase(orderBy)) {
            ck_orderby_update.setChecked(true);
        } else if ("create".equalsIgnoreCase(orderBy)) {
            ck_orderby_create.setChecked(true);
        } else if ("size".equalsIgnoreCase(orderBy)) {
            ck_orderby_size.setChecked(true);
        } else if ("author".equalsIgnoreCase(orderBy)) {
            ck_orderby_author.setChecked(true);
        } else {
            // An unknown or missing sort key selects the update-date button, matching the
            // fragment's default of sorting by updatetime.
            ck_orderby_update.setChecked(true);
        }

    }

    public void cancelButtonClick(View v) {
        MyReaderHelper.cancelFinish(this, getIntent());
    }

    /**
     * Writes the keys that RssFeedListFragment.refreshAdapter reads, then finishes through
     * okFinish. For example, with only "unread" checked, ck_filter_all is false, reading is false
     * and unread is true, so "unread" is stored.
     */
    public void okButtonClick(View v) {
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
        PreferencesUtils.putString(getApplicationContext(), "rss_filter", filter);

        // If no sort button is checked, "title" is stored.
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
        PreferencesUtils.putString(getApplicationContext(), "rss_orderby", orderby);

        // The checkbox state is stored directly, so checked means DESC the next time the list is
        // queried.
        PreferencesUtils.putBoolean(getApplicationContext(), "rss_order", cb_orderby.isChecked());
        MyReaderHelper.okFinish(this, getIntent(), 0);
    }

}
