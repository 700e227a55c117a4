/*
 * Adds one or more feed subscriptions from a URL field and an optional title. onCreate fills the
 * fields from the "EXTRA_TEXT" and "title" extras and keeps the save button enabled only while the
 * URL field has text. It may also fill the field from the clipboard. okButtonClick treats each
 * line of the URL field as one entry, parses optional bracket syntax, and passes each entry to
 * startSave, which builds an Mr_FeedFav of type 2 and writes it through DataBaseProxy. The paste
 * button doubles as a clear button, and its label decides which action pasteButtonClick takes.
 */
package com.dalteria.myreader.func.feed;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_FeedFav;
import com.dalteria.myreader.utils.PatternUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AddFeedItemActivity extends AppCompatActivity {
	
	private Button btn_save;
	private Button btn_paste;
	private EditText edit_origurl;
	private EditText edit_title;
	private boolean mode_add;
	private String origurl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("请输入要订阅的网址");
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		this.setContentView(R.layout.activity_add_favitem);

		btn_save = (Button)findViewById(R.id.unBlack_btn);
		// Starts disabled; the text watcher below and the mode checks after it are what enable it.
		btn_save.setEnabled(false);
		btn_paste = (Button)findViewById(R.id.addBlackUrl_btn);

		edit_origurl = (EditText)findViewById(R.id.et_url);
		String url = getIntent().getStringExtra("EXTRA_TEXT");
		edit_origurl.setText(url);
		edit_title = (EditText)findViewById(R.id.et_title);
		String title = getIntent().getStringExtra("title");
		edit_title.setText(title);
		
		mode_add = getIntent().getBooleanExtra("FAV_MODE_ADD", true);
		origurl = edit_origurl.getText().toString().trim();
		edit_title.getText().toString().trim();
		edit_origurl.addTextChangedListener(new TextWatcher(){
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(edit_origurl.length()==0) {
					btn_save.setEnabled(false);
				} else {
					btn_save.setEnabled(true);
				}
				// The label flips between "粘贴" and "清空" as the field empties or fills, and
				// pasteButtonClick branches on that label.
				btn_paste.setText(edit_origurl.length()==0?"粘贴":"清空");
			}
		});
		// Outside add mode, save is usable at once. With a prefilled URL, focus moves to the
		// title. Otherwise, clipboard text that matches the single or batch URL pattern is pasted
		// automatically.
		if(!mode_add) {
			btn_save.setEnabled(true);
		} else if(origurl!=null && origurl.length()!=0) {
			edit_title.requestFocus();
			btn_save.setEnabled(true);
		} else {
			String text = MyReaderHelper.getClipboardText(this);
			if(PatternUtils.matchesUrl(text) || PatternUtils.matchesBatchUrl(text)) {
				pasteButtonClick(btn_save);
			}
		}
	}
	
	public void cancelButtonClick(View view) {
		MyReaderHelper.cancelFinish(AddFeedItemActivity.this, getIntent());
	}
	
	public void pasteButtonClick(View view) {
		if(btn_paste.getText().equals("清空")) {
			edit_origurl.setText("");
		} else {
			String text = MyReaderHelper.getClipboardText(this);
			edit_origurl.setText(text);
		}
	}

	public void okButtonClick(View view) {
		origurl = edit_origurl.getText().toString().trim();
		String title = edit_title.getText().toString();
		// Splitting on runs of CR/LF makes each line one entry; empty lines and lines starting
		// with "#" are skipped, and the title field is shared by every plain line.
		String[] split = origurl.split("[\\r\\n]+");

		for(String s : split) {
			if(s==null || s.length()==0 || s.startsWith("#")) {
				continue;
			}
			
			EnumState state = null;
			String t = title;
			String url = s;
			// "[title##url]" creates a paused entry and "[title==url]" an inited one: brackets are
			// stripped and the text is split on the marker, so "[News##feed-url]" gives title
			// "News" and url "feed-url".
			if(s.length()>0 && s.matches("\\[.*?##.*?\\]")) {
				state = EnumState.PAUSE;
				String[] s1 = s.replaceAll("[\\[\\]]", "").split("##", -1);
				t = s1[0];
				url = s1[1];
			} else if(s.length()>0 && s.matches("\\[.*?==.*?\\]")) {
				state = EnumState.INITED;
				String[] s1 = s.replaceAll("[\\[\\]]", "").split("==", -1);
				t = s1[0];
				url = s1[1];
			} else if(s.length()>0 && !PatternUtils.matchesUrl(s)) {
				url = "http://" + s;
			}
			// A bracketed line with nothing after the marker, such as "[News##]", yields an empty
			// url and is skipped.
			if(url.length()==0) {
				continue;
			}
			startSave(url, t, state);
		}
		MyReaderHelper.okFinish(this, null, 0);
	}
	
	public static String lineSeparator() {
		return System.getProperty("line.separator");
	}
	
	/**
	 * An empty title is replaced by MyReaderHelper.getUrlTitle; a leading "##" is then stripped,
	 * and state is set only for bracketed lines, so plain lines leave it unset.
	 */
	private void startSave(String url, String title, EnumState state) {
		String domain = MyReaderHelper.getHostDomain(url);
		
		if(StringUtils.isEmpty(title)) {
			title = MyReaderHelper.getUrlTitle(url);
		}
		Mr_FeedFav fav = new Mr_FeedFav();
		fav.setTitle(title);
		fav.setUrl(url);
		fav.setHostUrl(domain);
		fav.setType(2);
		
		if(title!=null && title.startsWith("##")) {
			title = title.substring(2);
			fav.setTitle(title);
		}
		
		if(state!=null) {
			fav.setState(state);
		}
		// The url and type 2 are passed alongside the record to dbReplace.
		Map<String, String> args = new HashMap<String, String>();
		args.put("url", url);
		args.put("type", String.valueOf(2));
		DataBaseProxy.getInstance(this).dbReplace(fav, args);
	}

}
