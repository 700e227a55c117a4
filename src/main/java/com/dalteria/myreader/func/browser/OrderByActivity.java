/*
 * Lets the user pick a list filter, a sort field and an ascending or descending flag. It loads the
 * current choices from preferences and writes the new ones back. The caller passes the preference
 * keys to use under the three IOrderBy extra names, so one screen can serve several lists with
 * separate settings. onCreate wires the views and their exclusivity listeners, reads those keys
 * and then calls initialize to check the stored choices. okButtonClick saves the checked choices
 * under the same keys, copies them into the launching intent as extras named by those keys, and
 * finishes through MyReaderHelper.okFinish with result code 0.
 */
package com.dalteria.myreader.func.browser;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.dao.EnumOrderBy;
import com.dalteria.myreader.utils.PreferencesUtils;

public class OrderByActivity extends AppCompatActivity {

    protected RadioButton ck_filter_all;
    private RadioButton ck_filter_unread;
    private RadioButton ck_filter_reading;
    private RadioButton ck_filter_readed;
    private RadioButton ck_orderby_title;
    private CheckBox cb_orderby;
    private RadioButton ck_orderby_src;
    private RadioButton ck_orderby_update;
    private RadioButton ck_orderby_size;
    private RadioButton ck_orderby_author;
    private RadioButton ck_orderby_create;


    /**
     * Preference keys taken from the launching intent; each one also serves as the extra name for
     * the value handed back in okButtonClick.
     */
    private String key_filter;
    private String key_order;
    private String key_order_by;

    /**
     * Extra names the caller uses to supply the three preference keys; the values sent under them
     * are key names, not the settings themselves.
     */
    public interface IOrderBy {
        String KEY_FILTER = "filter";
        String KEY_ORDER = "order";
        String KEY_ORDER_BY = "order_by";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("查看方式");

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.activity_orderby);
        this.ck_filter_all = findViewById(R.id.ck_filter_all);
        this.ck_filter_unread = findViewById(R.id.ck_filter_unread);
        this.ck_filter_reading = findViewById(R.id.ck_filter_reading);
        this.ck_filter_readed = findViewById(R.id.ck_filter_readed);

        // Keeps the filter buttons mutually exclusive: every one is cleared and then the changed
        // button is set back to its new state, so after a tap only that button stays checked.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ck_filter_all.setChecked(false);
                ck_filter_unread.setChecked(false);
                ck_filter_reading.setChecked(false);
                ck_filter_readed.setChecked(false);

                buttonView.setChecked(isChecked);
            }
        };

        this.ck_filter_all.setOnCheckedChangeListener(listener);
        this.ck_filter_unread.setOnCheckedChangeListener(listener);
        this.ck_filter_reading.setOnCheckedChangeListener(listener);
        this.ck_filter_readed.setOnCheckedChangeListener(listener);

        this.ck_orderby_title = findViewById(R.id.ck_orderby_title);
        this.ck_orderby_src = findViewById(R.id.ck_orderby_src);
        this.ck_orderby_update = findViewById(R.id.ck_orderby_updatedate);
        this.ck_orderby_create = findViewById(R.id.ck_orderby_createdate);
        this.ck_orderby_size = findViewById(R.id.ck_orderby_size);
        this.ck_orderby_author = findViewById(R.id.ck_orderby_author);

        // The same exclusivity scheme, applied to the six sort-field buttons.
        CompoundButton.OnCheckedChangeListener listener2 = new CompoundButton.OnCheckedChangeListener() {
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

        this.ck_orderby_title.setOnCheckedChangeListener(listener2);
        this.ck_orderby_src.setOnCheckedChangeListener(listener2);
        this.ck_orderby_update.setOnCheckedChangeListener(listener2);
        this.ck_orderby_create.setOnCheckedChangeListener(listener2);
        this.ck_orderby_size.setOnCheckedChangeListener(listener2);
        this.ck_orderby_author.setOnCheckedChangeListener(listener2);

        this.cb_orderby = findViewById(R.id.cb_orderby);

        // Must run before initialize, which reads preferences under these keys.
        key_filter = getIntent().getStringExtra(IOrderBy.KEY_FILTER);
        key_order = getIntent().getStringExtra(IOrderBy.KEY_ORDER);
        key_order_by = getIntent().getStringExtra(IOrderBy.KEY_ORDER_BY);

        initialize();
    }

    protected void initialize() {
        // The order preference defaults to true, meaning descending, so the checkbox shows checked
        // on first use.
        boolean order = PreferencesUtils.getBoolean(getApplicationContext(), key_order, true);
        String s_order = order ? "DESC" : "ASC";

        String s_order_by = PreferencesUtils.getString(getApplicationContext(), key_order_by);
        String filter = PreferencesUtils.getString(getApplicationContext(), key_filter);

        this.cb_orderby.setChecked("DESC".equalsIgnoreCase(s_order));

        // A missing or unrecognised filter value falls back to the all button, so exactly one
        // filter button ends up checked after this chain.
        if ("all".equalsIgnoreCase(filter)) {
            this.ck_filter_all.setChecked(true);
        } else if ("reading".equalsIgnoreCase(filter)) {
            this.ck_filter_reading.setChecked(true);
        } else if ("unread".equalsIgnoreCase(filter)) {
            this.ck_filter_unread.setChecked(true);
        } else if ("readed".equalsIgnoreCase(filter)) {
            this.ck_filter_readed.setChecked(true);
        } else {
            this.ck_filter_all.setChecked(true);
        }

        // Stored values are compared case-insensitively with the EnumOrderBy values; anything
        // else, including no stored value at all, checks the update-date button.
        if (EnumOrderBy.TITLE.value.equalsIgnoreCase(s_order_by)) {
            this.ck_orderby_title.setChecked(true);
        } else if (EnumOrderBy.URL.value.equalsIgnoreCase(s_order_by)) {
            this.ck_orderby_src.setChecked(true);
        } else if (EnumOrderBy.DATE.value.equalsIgnoreCase(s_order_by)) {
            this.ck_orderby_update.setChecked(true);
        } else if (EnumOrderBy.CREATE.value.equalsIgnoreCase(s_order_by)) {
            this.ck_orderby_create.setChecked(true);
        } else if (EnumOrderBy.SIZE.value.equalsIgnoreCase(s_order_by)) {
            this.ck_orderby_size.setChecked(true);
        } else if (EnumOrderBy.AUTHOR.value.equalsIgnoreCase(s_order_by)) {
            this.ck_orderby_author.setChecked(true);
        } else {
            this.ck_orderby_update.setChecked(true);
        }
    }

    public void cancelButtonClick(View view) {
        MyReaderHelper.cancelFinish(this, getIntent());
    }

    public void okButtonClick(View view) {
        // Stays "all" if no filter button is checked.
        String fitlerFlag = "all";
        if (this.ck_filter_all.isChecked()) {
            fitlerFlag = "all";
        } else if (this.ck_filter_reading.isChecked()) {
            fitlerFlag = "reading";
        } else if (this.ck_filter_unread.isChecked()) {
            fitlerFlag = "unread";
        } else if (this.ck_filter_readed.isChecked()) {
            fitlerFlag = "readed";
        }

        PreferencesUtils.putString(getApplicationContext(), key_filter, fitlerFlag);
        getIntent().putExtra(key_filter, fitlerFlag);

        // If no sort button is checked, the saved field is TITLE, whereas initialize falls back to
        // the update-date button for an unknown value.
        String byField = EnumOrderBy.TITLE.value;
        if (this.ck_orderby_title.isChecked()) {
            byField = EnumOrderBy.TITLE.value;
        } else if (this.ck_orderby_src.isChecked()) {
            byField = EnumOrderBy.URL.value;
        } else if (this.ck_orderby_update.isChecked()) {
            byField = EnumOrderBy.DATE.value;
        } else if (this.ck_orderby_size.isChecked()) {
            byField = EnumOrderBy.SIZE.value;
        } else if (this.ck_orderby_create.isChecked()) {
            byField = EnumOrderBy.CREATE.value;
        } else if (this.ck_orderby_author.isChecked()) {
            byField = EnumOrderBy.AUTHOR.value;
        }

        PreferencesUtils.putString(getApplicationContext(), key_order_by, byField);
        getIntent().putExtra(key_order_by, byField);

        // The preference stores the flag as a boolean, but the intent extra carries it as the
        // string "true" or "false", so whoever reads the result must parse it.
        PreferencesUtils.putBoolean(getApplicationContext(), key_order, this.cb_orderby.isChecked());
        getIntent().putExtra(key_order, String.valueOf(this.cb_orderby.isChecked()));

        MyReaderHelper.okFinish(this, getIntent(), 0);
    }


}
