/*
 * Lets the user pick how the favorites list is filtered and sorted, and saves the choice through
 * PreferencesUtils. onCreate looks up two groups of four radio buttons and the direction checkbox.
 * It gives each group a listener that keeps one button checked, then calls initialize to show the
 * stored keys "favorite_filter", "favorite_orderby" and "favorite_order". okButtonClick writes the
 * three keys back from the widgets and finishes through MyReaderHelper, while cancelButtonClick
 * finishes without storing anything. initialize reads the view fields, so it only works after
 * onCreate has assigned them.
 */
package com.dalteria.myreader.func.favorite;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.PreferencesUtils;

public class OrderByFavoriteActivity extends AppCompatActivity {

	protected RadioButton ck_filter_all;
	private RadioButton ck_filter_unread;
	private RadioButton ck_filter_reading;
	private RadioButton ck_filter_readed;
	private RadioButton ck_orderby_title;
	private RadioButton ck_orderby_src;
	private RadioButton ck_orderby_date;
	private RadioButton ck_orderby_size;
	
	private CheckBox cb_orderby;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("查看方式");
		// With readAgain false, the defaults in R.xml.preferences are applied only the first time,
		// so values already saved are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		this.setContentView(R.layout.activity_orderby_favorite);

		ck_filter_all = (RadioButton)findViewById(R.id.ck_filter_all);
		ck_filter_unread = (RadioButton)findViewById(R.id.ck_filter_unread);
		ck_filter_reading = (RadioButton)findViewById(R.id.ck_filter_reading);
		ck_filter_readed = (RadioButton)findViewById(R.id.ck_filter_readed);

		// Makes the four filter buttons mutually exclusive: every button in the group is
		// unchecked, then the one that fired is set back to the state it reported, so checking
		// "reading" leaves only "reading" checked.
		OnCheckedChangeListener li = new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ck_filter_all.setChecked(false);
				ck_filter_unread.setChecked(false);
				ck_filter_reading.setChecked(false);
				ck_filter_readed.setChecked(false);
				buttonView.setChecked(isChecked);
			}
		};
		ck_filter_all.setOnCheckedChangeListener(li);
		ck_filter_unread.setOnCheckedChangeListener(li);
		ck_filter_reading.setOnCheckedChangeListener(li);
		ck_filter_readed.setOnCheckedChangeListener(li);
		
		ck_orderby_title = (RadioButton)findViewById(R.id.ck_orderby_title);
		ck_orderby_src = (RadioButton)findViewById(R.id.ck_orderby_src);
		ck_orderby_date = (RadioButton)findViewById(R.id.ck_orderby_date);
		ck_orderby_size = (RadioButton)findViewById(R.id.ck_orderby_size);
		
		// The same one-checked rule for the four sort-field buttons.
		OnCheckedChangeListener li_1 = new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ck_orderby_title.setChecked(false);
				ck_orderby_src.setChecked(false);
				ck_orderby_date.setChecked(false);
				ck_orderby_size.setChecked(false);
				buttonView.setChecked(isChecked);
			}
		};
		
		ck_orderby_title.setOnCheckedChangeListener(li_1);
		ck_orderby_src.setOnCheckedChangeListener(li_1);
		ck_orderby_date.setOnCheckedChangeListener(li_1);
		ck_orderby_size.setOnCheckedChangeListener(li_1);
		
		cb_orderby = (CheckBox)findViewById(R.id.cb_orderby);
		
		// Runs after the listeners are attached, so each check made while restoring stored values
		// also clears the other buttons of its group.
		initialize();
	}

	/**
	 * The stored boolean defaults to true, so with nothing saved the list shows descending order
	 * with the checkbox checked; false maps to ascending and an unchecked box.
	 */
	protected void initialize() {
		boolean b = PreferencesUtils.getBoolean(getApplicationContext(), "favorite_order", true);
		String order;
		if(b) {
			order = "DESC";
		} else {
			order = "ASC";
		}
		String orderby = PreferencesUtils.getString(getApplicationContext(), "favorite_orderby");
		String filter = PreferencesUtils.getString(getApplicationContext(), "favorite_filter");
		if("DESC".equalsIgnoreCase(order)) {
			cb_orderby.setChecked(true);
		} else {
			cb_orderby.setChecked(false);
		}
		// Comparisons ignore case; a missing or unknown filter value falls back to "all".
		if("all".equalsIgnoreCase(filter)) {
			this.ck_filter_all.setChecked(true);
		} else if("reading".equalsIgnoreCase(filter)) {
			this.ck_filter_reading.setChecked(true);
		} else if("unread".equalsIgnoreCase(filter)) {
			this.ck_filter_unread.setChecked(true);
		} else if("readed".equalsIgnoreCase(filter)) {
			this.ck_filter_readed.setChecked(true);
		} else {
			this.ck_filter_all.setChecked(true);
		}

		// The source button is stored as "url"; a missing or unknown sort value falls back to
		// date.
		if("title".equalsIgnoreCase(orderby)) {
			ck_orderby_title.setChecked(true);
		} else if("url".equalsIgnoreCase(orderby)) {
			ck_orderby_src.setChecked(true);
		} else if("date".equalsIgnoreCase(orderby)) {
			ck_orderby_date.setChecked(true);
		} else if("size".equalsIgnoreCase(orderby)) {
			ck_orderby_size.setChecked(true);
		} else {
			ck_orderby_date.setChecked(true);
		}
	}

	public void cancelButtonClick(View view) {
		MyReaderHelper.cancelFinish(this, getIntent());
	}
	
	/**
	 * Each group is read in a fixed order and the first checked button wins; if none is checked
	 * the filter stays "all" and the sort field stays "title".
	 */
	public void okButtonClick(View view) {
		//filter
		String filter = "all";
		if(ck_filter_all.isChecked()) {
			filter = "all";
		} else if(ck_filter_reading.isChecked()) {
			filter = "reading";
		} else if(ck_filter_unread.isChecked()) {
			filter = "unread";
		} else if(ck_filter_readed.isChecked()) {
			filter = "readed";
		}
		
		PreferencesUtils.putString(getApplicationContext(), "favorite_filter", filter);
		
		//orderby
		String orderby = "title";
		if(ck_orderby_title.isChecked()) {
			orderby = "title";
		} else if(ck_orderby_src.isChecked()) {
			orderby = "url";
		} else if(ck_orderby_date.isChecked()) {
			orderby = "date";
		} else if(ck_orderby_size.isChecked()) {
			orderby = "size";
		}
		PreferencesUtils.putString(getApplicationContext(), "favorite_orderby", orderby);
		// The checkbox state is saved as is; checked means descending, matching how initialize
		// reads it.
		PreferencesUtils.putBoolean(getApplicationContext(), "favorite_order", cb_orderby.isChecked());
	
		MyReaderHelper.okFinish(this, getIntent(), 0);
	}
	
}
