/*
 * Lets the user choose a filter and a sort field for the feed list, plus a sort direction, and
 * stores them in shared preferences under "feed_filter", "feed_orderby" and "feed_order". onCreate
 * binds two groups of four radio buttons and gives each group a listener that clears the whole
 * group before re-applying the touched button's state. It then calls initialize, which copies the
 * stored values onto the widgets. okButtonClick maps the checked buttons back to string codes,
 * writes all three preferences and finishes through MyReaderHelper.okFinish; cancelButtonClick
 * finishes without writing anything.
 */
package com.dalteria.myreader.func.feed;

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

public class OrderByFeedActivity extends AppCompatActivity {

    protected RadioButton ck_filter_all;
    private RadioButton ck_filter_unread;
    private RadioButton ck_filter_reading;

    private RadioButton ck_filter_readed;

    private RadioButton ck_orderby_title;
    private RadioButton ck_orderby_src;
    private RadioButton ck_orderby_updatedate;
    private RadioButton ck_orderby_createdate;

    private CheckBox cb_orderby;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("查看方式");
        // With false as the last argument, the defaults from R.xml.preferences are applied only if
        // they have not been applied before, so the reads in initialize can find default values.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.activity_orderby_feed);

        ck_filter_all = (RadioButton) findViewById(R.id.ck_filter_all);
        ck_filter_unread = (RadioButton) findViewById(R.id.ck_filter_unread);
        ck_filter_reading = (RadioButton) findViewById(R.id.ck_filter_reading);
        ck_filter_readed = (RadioButton) findViewById(R.id.ck_filter_readed);
        // Makes the four filter buttons mutually exclusive by hand: it unchecks all four, then
        // gives the touched button back the state b it just reported. Each button gets its own
        // instance, and the instances share no state.
        class FilterCheckChanged implements CompoundButton.OnCheckedChangeListener {
            public void onCheckedChanged(CompoundButton btn, boolean b) {
                ck_filter_all.setChecked(false);
                ck_filter_unread.setChecked(false);
                ck_filter_reading.setChecked(false);
                ck_filter_readed.setChecked(false);

                btn.setChecked(b);
            }
        }
        ck_filter_all.setOnCheckedChangeListener(new FilterCheckChanged());
        ck_filter_unread.setOnCheckedChangeListener(new FilterCheckChanged());
        ck_filter_reading.setOnCheckedChangeListener(new FilterCheckChanged());
        ck_filter_readed.setOnCheckedChangeListener(new FilterCheckChanged());

        ck_orderby_title = (RadioButton) findViewById(R.id.ck_orderby_title);
        ck_orderby_src = (RadioButton) findViewById(R.id.ck_orderby_src);
        ck_orderby_updatedate = (RadioButton) findViewById(R.id.ck_orderby_update);
        ck_orderby_createdate = (RadioButton) findViewById(R.id.ck_orderby_create);
        // Applies the same exclusive-group rule to the four sort-field buttons.
        class OrderCheckChanged implements CompoundButton.OnCheckedChangeListener {
            public void onCheckedChanged(CompoundButton btn, boolean b) {
                ck_orderby_title.setChecked(false);
                ck_orderby_src.setChecked(false);
                ck_orderby_updatedate.setChecked(false);
                ck_orderby_createdate.setChecked(false);

                btn.setChecked(b);
            }
        }
        ck_orderby_title.setOnCheckedChangeListener(new OrderCheckChanged());
        ck_orderby_src.setOnCheckedChangeListener(new OrderCheckChanged());
        ck_orderby_updatedate.setOnCheckedChangeListener(new OrderCheckChanged());
        ck_orderby_createdate.setOnCheckedChangeListener(new OrderCheckChanged());

        // The checkbox holds the sort direction; checked means descending.
        cb_orderby = (CheckBox) findViewById(R.id.cb_orderby);

        initialize();
    }

    /**
     * Must run only after onCreate has bound every view. A missing or unknown filter code falls
     * back to the "all" button, and an unknown order field falls back to the update-date button.
     * For example, a stored feed_orderby of "url" checks the source button.
     */
    protected void initialize(){
        String orderBy = PreferencesUtils.getBoolean(getApplicationContext(), "feed_order", true) ? "DESC" : "ASC";
        String orderField = PreferencesUtils.getString(getApplicationContext(), "feed_orderby");
        String filter = PreferencesUtils.getString(getApplicationContext(), "feed_filter");

        cb_orderby.setChecked("DESC".equalsIgnoreCase(orderBy));
        ck_orderby_updatedate.setChecked(true);

        if("all".equalsIgnoreCase(filter)) ck_filter_all.setChecked(true);
        else if("reading".equalsIgnoreCase(filter)) ck_filter_reading.setChecked(true);
        else if("unread".equalsIgnoreCase(filter)) ck_filter_unread.setChecked(true);
        else if("readed".equalsIgnoreCase(filter)) ck_filter_readed.setChecked(true);
        else ck_filter_all.setChecked(true);

        if("title".equalsIgnoreCase(orderField)) ck_orderby_title.setChecked(true);
        else if("url".equalsIgnoreCase(orderField)) ck_orderby_src.setChecked(true);
        else if("date".equalsIgnoreCase(orderField)) ck_orderby_updatedate.setChecked(true);
        else if("create".equalsIgnoreCase(orderField)) ck_orderby_createdate.setChecked(true);
        else ck_orderby_updatedate.setChecked(true);
    }

    /**
     * Closes through MyReaderHelper.cancelFinish with the launching intent; no preference is
     * written.
     */
    public void cancelButtonClick(View v){
        MyReaderHelper.cancelFinish(OrderByFeedActivity.this, getIntent());
    }

    public void okButtonClick(View v){
        String filter = "all";
        // The first button of each group is tested first and is also the group's default. If no
        // button in the filter group is checked, "all" is saved.
        if(!ck_filter_all.isChecked()){
            if(ck_filter_reading.isChecked()) filter = "reading";
            else if(ck_filter_unread.isChecked()) filter = "unread";
            else if(ck_filter_readed.isChecked()) filter = "readed";
        }
        PreferencesUtils.putString(getApplicationContext(), "feed_filter", filter);

        String orderField = "title";
        // Follows the same rule: with no sort button checked, "title" is saved.
        if(!ck_orderby_title.isChecked()){
            if(ck_orderby_src.isChecked()) orderField = "url";
            else if(ck_orderby_updatedate.isChecked()) orderField = "date";
            else if(ck_orderby_createdate.isChecked()) orderField = "create";
        }
        PreferencesUtils.putString(getApplicationContext(), "feed_orderby", orderField);

        // Saves the checkbox state as it is; initialize reads true back as descending.
        PreferencesUtils.putBoolean(getApplicationContext(), "feed_order", cb_orderby.isChecked());
        // Runs only after all three preferences are written, so whatever reads them after this
        // screen finishes sees the new values.
        MyReaderHelper.okFinish(OrderByFeedActivity.this, getIntent(), 0);
    }
}
