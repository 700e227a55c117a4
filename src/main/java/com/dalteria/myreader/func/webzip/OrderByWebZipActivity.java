/*
 * Stores the web-zip list's view settings in preferences under webzip_filter, webzip_orderby and
 * webzip_order: a read-state filter, a sort field and a descending flag. onCreate binds two groups
 * of four radio buttons and gives each group one shared listener that keeps a single choice. It
 * then calls initialize() to load the stored values into the controls. okButtonClick writes the
 * checked choices back and closes through MyReaderHelper.okFinish, while cancelButtonClick closes
 * through cancelFinish without writing. PostDoneListFragment reads the same keys when it builds
 * its query.
 */
package com.dalteria.myreader.func.webzip;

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

public class OrderByWebZipActivity extends AppCompatActivity {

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
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		setContentView(R.layout.activity_orderby_webzip);
		ck_filter_all = (RadioButton) findViewById(R.id.ck_filter_all);
		ck_filter_unread = (RadioButton) findViewById(R.id.ck_filter_unread);
		ck_filter_reading = (RadioButton) findViewById(R.id.ck_filter_reading);
		ck_filter_readed = (RadioButton) findViewById(R.id.ck_filter_readed);
		// The buttons are not kept exclusive by a group view, so this listener does it. It
		// unchecks all four filter buttons and then puts the toggled one back to its new state b,
		// which leaves at most one of them checked.
		CompoundButton.OnCheckedChangeListener filterListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				ck_filter_all.setChecked(false);
				ck_filter_unread.setChecked(false);
				ck_filter_reading.setChecked(false);
				ck_filter_readed.setChecked(false);
				compoundButton.setChecked(b);
			}
		};
		ck_filter_all.setOnCheckedChangeListener(filterListener);
		ck_filter_unread.setOnCheckedChangeListener(filterListener);
		ck_filter_reading.setOnCheckedChangeListener(filterListener);
		ck_filter_readed.setOnCheckedChangeListener(filterListener);
		ck_orderby_title = (RadioButton) findViewById(R.id.ck_orderby_title);
		ck_orderby_src = (RadioButton) findViewById(R.id.ck_orderby_src);
		ck_orderby_date = (RadioButton) findViewById(R.id.ck_orderby_date);
		ck_orderby_size = (RadioButton) findViewById(R.id.ck_orderby_size);
		// Works like the filter listener, for the four sort-field buttons.
		CompoundButton.OnCheckedChangeListener orderListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				ck_orderby_title.setChecked(false);
				ck_orderby_src.setChecked(false);
				ck_orderby_date.setChecked(false);
				ck_orderby_size.setChecked(false);
				compoundButton.setChecked(b);
			}
		};
		ck_orderby_title.setOnCheckedChangeListener(orderListener);
		ck_orderby_src.setOnCheckedChangeListener(orderListener);
		ck_orderby_date.setOnCheckedChangeListener(orderListener);
		ck_orderby_size.setOnCheckedChangeListener(orderListener);
		cb_orderby = (CheckBox) findViewById(R.id.cb_orderby);
		// Must run after every findViewById and listener setup above: initialize() touches all the
		// fields, and its setChecked calls go through these listeners to clear the rest of each
		// group.
		initialize();
	}

	protected void initialize() {
		// Defaults to true when nothing is stored, so a fresh install shows the box checked, which
		// means descending.
		boolean order = PreferencesUtils.getBoolean(this.getApplicationContext(), "webzip_order", true);
		// The boolean becomes "DESC" or "ASC" and is compared back on the next lines, so the
		// checkbox simply ends up equal to the stored flag.
		String orderByStr = order ? "DESC" : "ASC";
		String orderby = PreferencesUtils.getString(this.getApplicationContext(), "webzip_orderby");
		String filter = PreferencesUtils.getString(this.getApplicationContext(), "webzip_filter");
		
		cb_orderby.setChecked("DESC".equalsIgnoreCase(orderByStr));
		// A missing or unrecognised filter value falls through to "all".
		if("all".equalsIgnoreCase(filter)){
			ck_filter_all.setChecked(true);
		}else if("reading".equalsIgnoreCase(filter)){
			ck_filter_reading.setChecked(true);
		}else if("unread".equalsIgnoreCase(filter)){
			ck_filter_unread.setChecked(true);
		}else if("readed".equalsIgnoreCase(filter)){
			ck_filter_readed.setChecked(true);
		}else{
			ck_filter_all.setChecked(true);
		}
		
		// Stored "url" selects the source button. A missing or unrecognised value falls through to
		// date.
		if("title".equalsIgnoreCase(orderby)){
			ck_orderby_title.setChecked(true);
		}else if("url".equalsIgnoreCase(orderby)){
			ck_orderby_src.setChecked(true);
		}else if("date".equalsIgnoreCase(orderby)){
			ck_orderby_date.setChecked(true);
		}else if("size".equalsIgnoreCase(orderby)){
			ck_orderby_size.setChecked(true);
		}else{
			ck_orderby_date.setChecked(true);
		}
		
	}

	public void cancelButtonClick(View view){
		MyReaderHelper.cancelFinish(this, getIntent());
	}
	
	public void okButtonClick(View view){
		// Each group writes its first value ("all", and "title" below) when none of its buttons is
		// checked.
		String filter = "all";
		if(ck_filter_all.isChecked()){
			filter = "all";
		}
		else if(ck_filter_reading.isChecked()){
			filter = "reading";
		}
		else if(ck_filter_unread.isChecked()){
			filter = "unread";
		}
		else if(ck_filter_readed.isChecked()){
			filter = "readed";
		}
		PreferencesUtils.putString(this.getApplicationContext(), "webzip_filter", filter);
		String orderBy = "title";
		if(ck_orderby_title.isChecked()){
			orderBy = "title";
		}
		else if(ck_orderby_src.isChecked()){
			orderBy = "url";
		}
		else if(ck_orderby_date.isChecked()){
			orderBy = "date";
		}
		else if(ck_orderby_size.isChecked()){
			orderBy = "size";
		}
		PreferencesUtils.putString(this.getApplicationContext(), "webzip_orderby", orderBy);
		// The checkbox state is stored as is; true reads back as DESC here and in the list
		// queries.
		PreferencesUtils.putBoolean(this.getApplicationContext(), "webzip_order", cb_orderby.isChecked());
		MyReaderHelper.okFinish(this, getIntent(), 0);
	}
	

}
