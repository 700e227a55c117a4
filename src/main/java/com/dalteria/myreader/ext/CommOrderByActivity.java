/*
 * Lets the user pick a reading-status filter, a sort field and a descending flag, then saves the
 * choices to shared preferences and returns them on the launch intent. The caller passes two
 * things in intent extras: the preference key names, which are read with the *_KEY constants, and
 * the current values, which are read with the *_PREF constants. onCreate wires two groups of radio
 * buttons so that each group acts as one exclusive choice. initialize then checks the buttons that
 * match the passed values. okButtonClick turns the checked buttons back into strings, writes each
 * one under its key, and finishes through MyReaderHelper.
 */
package com.dalteria.myreader.ext;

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

public class CommOrderByActivity extends AppCompatActivity {
	
	/**
	 * Names of the intent extras that carry the preference key names. These keys decide where
	 * okButtonClick stores each result, both in preferences and on the returned intent.
	 */
	public final static String ORDER_KEY="order_key";
	public final static String ORDERBY_KEY="orderby_key";
	public final static String FILTER_KEY="filter_key";
	/**
	 * Names of the intent extras that carry the current values used to preselect the buttons in
	 * initialize.
	 */
	public final static String ORDER_PREF="order_pref";
	public final static String ORDERBY_PREF="orderby_pref";
	public final static String FILTER_PREF="filter_pref";
	
	private CheckBox cb_orderby;
	protected RadioButton ck_filter_all;
	private RadioButton ck_filter_unread;
	private RadioButton ck_filter_reading;
	private RadioButton ck_filter_readed;

	private RadioButton ck_orderby_title;
	private RadioButton ck_orderby_size;
	private RadioButton ck_orderby_src;
	private RadioButton ck_orderby_updatedate;
	private RadioButton ck_orderby_createdate;

	private RadioButton ck_orderby_author;
	
	/**
	 * Preference key names taken from the intent. Each one is used both as a preference key and as
	 * the result extra name.
	 */
	private String orderKey	;			 
	private String orderbyKey;		
	private String filterKey;	
	/**
	 * Current values taken from the intent. Any of them is null when its extra is absent.
	 */
	private String orderPref;
	private String orderbyPref;
	private String filterPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("查看方式");
		// With readAgain false, the XML defaults are applied only if they have not been applied
		// before, so saved values are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		setContentView(R.layout.activity_orderby_offline);
		
		orderKey     =    this.getIntent().getStringExtra(ORDER_KEY);
		orderbyKey   =    this.getIntent().getStringExtra(ORDERBY_KEY);
		filterKey    =    this.getIntent().getStringExtra(FILTER_KEY);
		orderPref    =    this.getIntent().getStringExtra(ORDER_PREF);
		orderbyPref  =    this.getIntent().getStringExtra(ORDERBY_PREF);
		filterPref   =    this.getIntent().getStringExtra(FILTER_PREF);
		
		ck_filter_all=(RadioButton) findViewById(R.id.ck_filter_all);
		ck_filter_unread=(RadioButton) findViewById(R.id.ck_filter_unread);
		ck_filter_reading=(RadioButton) findViewById(R.id.ck_filter_reading);
		ck_filter_readed=(RadioButton) findViewById(R.id.ck_filter_readed);
		
		// Makes the four filter buttons behave as one group. Each change clears all of them, then
		// puts back the state of the button that fired, so at most one stays checked.
		CompoundButton.OnCheckedChangeListener l=new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton b, boolean checked) {
				ck_filter_all.setChecked(false);
				ck_filter_unread.setChecked(false);
				ck_filter_reading.setChecked(false);
				ck_filter_readed.setChecked(false);
				b.setChecked(checked);
			}
			
		};
		
		ck_filter_all.setOnCheckedChangeListener(l);
		ck_filter_unread.setOnCheckedChangeListener(l);
		ck_filter_reading.setOnCheckedChangeListener(l);
		ck_filter_readed.setOnCheckedChangeListener(l);
		
		ck_orderby_title=(RadioButton) findViewById(R.id.ck_orderby_title);
		ck_orderby_src=(RadioButton) findViewById(R.id.ck_orderby_src);
		ck_orderby_updatedate=(RadioButton) findViewById(R.id.ck_orderby_updatedate);
		ck_orderby_createdate=(RadioButton) findViewById(R.id.ck_orderby_createdate);
		ck_orderby_size=(RadioButton) findViewById(R.id.ck_orderby_size);
		
		ck_orderby_author=(RadioButton) findViewById(R.id.ck_orderby_author);
		
		// The same exclusive-group handling for the six sort-field buttons.
		l=new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton b, boolean checked) {
				ck_orderby_title.setChecked(false);
				ck_orderby_src.setChecked(false);
				ck_orderby_updatedate.setChecked(false);
				ck_orderby_createdate.setChecked(false);
				ck_orderby_size.setChecked(false);
				
				
				ck_orderby_author.setChecked(false);
				b.setChecked(checked);
			}
			
		};
		
		ck_orderby_title.setOnCheckedChangeListener(l);
		ck_orderby_src.setOnCheckedChangeListener(l);
		ck_orderby_updatedate.setOnCheckedChangeListener(l);
		ck_orderby_createdate.setOnCheckedChangeListener(l);
		ck_orderby_size.setOnCheckedChangeListener(l);
		
		ck_orderby_author.setOnCheckedChangeListener(l);
		
		cb_orderby=(CheckBox) findViewById(R.id.cb_orderby);
		
		
		initialize();
	}
	
	protected void initialize() {
		// Only the exact string "0" means descending. Any other value, including null, means
		// ascending. For example, "0" leaves the checkbox ticked, while "1" or a missing extra
		// leaves it clear.
		String _orderPref = "0".equals(orderPref) ? "DESC" : "ASC";
		
		cb_orderby.setChecked("DESC".equalsIgnoreCase(_orderPref));
		// Preselects the update-date sort before the value matching below. The else branch also
		// falls back to it when orderbyPref is null or not recognised.
		ck_orderby_updatedate.setChecked(true);
		
		// Matching ignores case, and a null or unknown filter falls back to "all".
		if("all".equalsIgnoreCase(filterPref)) {
			ck_filter_all.setChecked(true);
		} else if("reading".equalsIgnoreCase(filterPref)) {
			ck_filter_reading.setChecked(true);
		} else if("unread".equalsIgnoreCase(filterPref)) {
			ck_filter_unread.setChecked(true);
		} else if("readed".equalsIgnoreCase(filterPref)) {
			ck_filter_readed.setChecked(true);
		} else {
			ck_filter_all.setChecked(true);
		}
		
		if("title".equalsIgnoreCase(orderbyPref)) {
			ck_orderby_title.setChecked(true);
		} else if("url".equalsIgnoreCase(orderbyPref)) {
			ck_orderby_src.setChecked(true);
		} else if("date".equalsIgnoreCase(orderbyPref)) {
			ck_orderby_updatedate.setChecked(true);
		} else if("create".equalsIgnoreCase(orderbyPref)) {
			ck_orderby_createdate.setChecked(true);
		} else if("size".equalsIgnoreCase(orderbyPref)) {
			ck_orderby_size.setChecked(true);
		} else if("author".equalsIgnoreCase(orderbyPref)) {
			ck_orderby_author.setChecked(true);
		} else {
			ck_orderby_updatedate.setChecked(true);
		}
	}
	
	public void cancelButtonClick(View v) {
		// Leaves without saving anything; the intent is passed unchanged.
		MyReaderHelper.cancelFinish(this, getIntent());
	}
	
	public void okButtonClick(View v) {
		// Defaults to "all", so the result is "all" both when the all button is checked and when
		// nothing is checked.
		String filter_pref = "all";
		if(!ck_filter_all.isChecked()) {
			if(ck_filter_reading.isChecked()) {
				filter_pref="reading";
			} else if(ck_filter_unread.isChecked()) {
				filter_pref="unread";
			} else if(ck_filter_readed.isChecked()) {
				filter_pref="readed";
			}
		}
		
		PreferencesUtils.putString(getApplicationContext(), filterKey, filter_pref);
		// The same value goes on the launch intent, which is later handed to okFinish as the
		// result.
		this.getIntent().putExtra(filterKey, filter_pref);
		
		
		
		// Defaults to "title" when no sort button is checked. The strings written here are the
		// same ones initialize recognises.
		String orderby_pref="title";
		if(!ck_orderby_title.isChecked()) {
			if(ck_orderby_src.isChecked()) {
				orderby_pref="url";
			} else if(ck_orderby_updatedate.isChecked()) {
				orderby_pref="date";
			} else if(ck_orderby_size.isChecked()) {
				orderby_pref="size";
			} else if(ck_orderby_createdate.isChecked()) {
				orderby_pref="create";
			} else if(ck_orderby_author.isChecked()) {
				orderby_pref="author";
			}
		}
		
		PreferencesUtils.putString(getApplicationContext(), orderbyKey, orderby_pref);
		this.getIntent().putExtra(orderbyKey, orderby_pref);
		
		// The order flag is stored as a boolean preference but sent on the intent as the string
		// "true" or "false".
		PreferencesUtils.putBoolean(getApplicationContext(), orderKey, cb_orderby.isChecked());
		this.getIntent().putExtra(orderKey, String.valueOf(cb_orderby.isChecked()));
		
		// Finishes with the intent that now carries the three chosen values.
		MyReaderHelper.okFinish(this, getIntent(), 0);
	}

}
