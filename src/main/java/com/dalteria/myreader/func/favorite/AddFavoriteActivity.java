/*
 * Collects a URL and a title, saves each favorite as a properties file in the favorites folder,
 * and returns the saved fields to the caller. The input may hold several lines; each is handled as
 * a single URL, a bracketed title==URL pair, or a bare address that gets an http prefix. In edit
 * mode, startSave first rewrites the file named after the original title. In every case a
 * background task then writes the title, URL, favicon path and index, renames the file after the
 * final title, and finishes the activity with the fields as CSV.
 */
package com.dalteria.myreader.func.favorite;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.PatternUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class AddFavoriteActivity extends AppCompatActivity {
	
	private boolean mode_edit = true;	// true:修改收藏, false:添加收藏

	private Button btn_paste;
	private Button btn_save;
	
	private EditText edit_origurl;
	private EditText edit_title;
	private String origurl;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("请输入要收藏的网址");
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		setContentView(R.layout.activity_add_favorite);
		btn_save = (Button) findViewById(R.id.unBlack_btn);	// 保存按钮
		btn_save.setEnabled(false);
		btn_paste = (Button) findViewById(R.id.addBlackUrl_btn);	// 粘贴按钮
		edit_origurl = (EditText) findViewById(R.id.et_url);	// 网址输入编辑框

		Intent in = getIntent();
		String url = in.getStringExtra("EXTRA_TEXT");
		edit_origurl.setText(url);
		edit_title = (EditText) findViewById(R.id.et_title);
		String title = in.getStringExtra("title");
		edit_title.setText(title);
		mode_edit = in.getBooleanExtra("myreader.EXTRA_MODIFY", false);
		
		this.origurl = edit_origurl.getText().toString().trim();
		edit_title.getText().toString().trim();
		
		// Keeps the save button enabled only while the URL field has text, and relabels the paste
		// button to clear when the field is non-empty and back to paste when it is empty.
		edit_origurl.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				public void afterTextChanged(Editable s) {
					if(edit_origurl.length() == 0){
						btn_save.setEnabled(false);
					}else{
						btn_save.setEnabled(true);
					}
					btn_paste.setText(edit_origurl.length()==0?"粘贴":"清空");
				}
		});
		
		// Edit mode enables save at once; in add mode an empty URL triggers a clipboard paste, and
		// otherwise focus moves to the title field.
		if (mode_edit){
			btn_save.setEnabled(true);
		}
		else if(this.origurl==null||this.origurl.length()==0){
			pasteButtonClick(btn_save);
		}else{
			edit_title.requestFocus();
			btn_save.setEnabled(true);
		}
	}

	public void cancelButtonClick(View v) {
		MyReaderHelper.cancelFinish(this, getIntent());
	}

	public void pasteButtonClick(View v) {
		// When the button reads clear, emptying the field lets the text watcher disable save and
		// restore the paste label.
		if (btn_paste.getText().equals("清空")) {
			edit_origurl.setText("");
			return;
		}

		String str = MyReaderHelper.getClipboardText(this);

		// Clipboard text is taken only if it matches the single-URL or the batch-URL pattern;
		// anything else leaves the field unchanged.
		if (PatternUtils.matchesUrl(str)) {
			edit_origurl.setText(str);
		} else if (PatternUtils.matchesBatchUrl(str)) {
			edit_origurl.setText(str);
		} else {
			// do nothing
		}
	}

	public void okButtonClick(View v) {
		Intent startIntent = getIntent();
		// -1 means the launching intent carried no notification to dismiss.
		int id = startIntent.getIntExtra("NOTIFICATION_ID", -1);
		if (id != -1) {
			NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel(id);
		}

		origurl = edit_origurl.getText().toString().trim();
		String title = edit_title.getText().toString();

		// Splits on runs of CR/LF, so blank lines between entries disappear; lines starting with #
		// are treated as comments.
		String[] url_lines = origurl.split("[\\r\\n]+");
		// Each accepted line starts its own save task, and each task finishes the activity when it
		// completes.
		for (String line : url_lines) {
			if (line == null)
				continue;
			if (line.length() == 0)
				continue;
			if (line.startsWith("#"))
				continue;
			String url = line.trim();
			// Url映射到一个标题
			if (url.length() > 0 && url.matches("\\[.*?##.*?\\]")) {
				// Do Nothing
			} else if (url.length() > 0 && url.matches("\\[.*?==.*?\\]")) {// 批量静态网址
				// For example, [Docs==host/page] loses its brackets and splits on ==, then is
				// saved with URL host/page and title Docs.
				String tmp = url;
				tmp = tmp.replaceAll("[\\[\\]]", "");
				String[] tmps = tmp.split("==");

				startSave(tmps[1], tmps[0]);

			} else if (url.length() > 0 && PatternUtils.matchesUrl(url)) {
				// 单个网址
				startSave(url, title);
			} else {
				if (url.length() > 0) {
					url = "http://" + url;
					startSave(url, title);
				}
			}

		}

	}

	private void startSave(String url, final String thiz_title) {
		Intent startIntent = getIntent();
		int id = startIntent.getIntExtra("NOTIFICATION_ID", -1);
		if (id != -1) {
			NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel(id);
		}

		// In edit mode with a title, the existing file named after the original title extra is
		// overwritten with the new fields and renamed to the new title before the background task
		// runs.
		if (mode_edit && !StringUtils.isEmpty(thiz_title)) {
			String Title = getIntent().getStringExtra("title");

			Properties properties = new Properties();
			properties.put("title", thiz_title);
			properties.put("url", url);
			properties.put("favindex", "1");

			try {
				File favorFile = new File(DirectoryHelper.getFavoriteFolder(), formatName(Title));
				if (!favorFile.getParentFile().exists()) {
					favorFile.getParentFile().mkdirs();
				}
				if (!favorFile.exists()) {
					favorFile.createNewFile();
				}
				OutputStream out = new FileOutputStream(favorFile);
				properties.store(out, "");
				out.close();

				favorFile.renameTo(new File(favorFile.getParentFile(), formatName(thiz_title)));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 异步生成快捷文档
		new AsyncTask<String, Integer, Map<String, String>>() {
			protected Map<String, String> doInBackground(String... params) {
				String url = params[0];
				
				String favorite_title = getIntent().getStringExtra("title");	// 可能是收藏标题
				// An empty title is replaced by one fetched for the URL; the file name starts from
				// the title extra if it is present, or else from that URL title.
				String urlTitle = StringUtils.isEmpty(thiz_title)?MyReaderHelper.getUrlTitle(url):thiz_title;
				if (StringUtils.isEmpty(favorite_title)){
					favorite_title = urlTitle;
				}
				File favicon = MyReaderHelper.getIconFile(AddFavoriteActivity.this, url);
				try {
					Properties properties = new Properties();
					properties.put("title", urlTitle);
					properties.put("url", url);
					// A null icon file is stored as an empty favicon path.
					properties.put("favicon",favicon==null?"":favicon.getCanonicalPath());
					properties.put("favindex", "1");

					File favorFile = new File(DirectoryHelper.getFavoriteFolder(), formatName(favorite_title));

					if (!favorFile.getParentFile().exists()) {
						favorFile.getParentFile().mkdirs();
					}
					if (!favorFile.exists()) {
						favorFile.createNewFile();
					}
					OutputStream out = new FileOutputStream(favorFile);
					properties.store(out, "");
					out.close();
					
					// The file is written under the first name and then renamed to the URL title,
					// so its final name follows the title actually stored inside it.
					favorFile.renameTo(new File(favorFile.getParentFile(), formatName(urlTitle)));
					
					Map<String,String> tmpMap = new HashMap<String,String>();
					MyReaderHelper.putAllMap(properties, tmpMap);
					
					return tmpMap;
				} catch (IOException e) {
					e.printStackTrace();
				}
	
				return null;
			}
			
			protected void onPostExecute(Map<String, String> properties) {
				getIntent().putExtra("RET_DATA", CsvUtil.mapToCsv(properties));
				// Result code 2 marks an edit and 1 an add; RET_DATA holds the stored properties
				// as CSV.
				int resultCode = mode_edit? 2: 1;
				MyReaderHelper.okFinish(AddFavoriteActivity.this,getIntent(),resultCode);
			}
			
		}.execute(url);
	}

	/**
	 * Removes characters that are invalid in a path, so a title can be used as a file name.
	 */
	private String formatName(String name){
		return PatternUtils.replaceInvalidPath(name, "");
	}
	

	public static String lineSeparator() {
		return System.getProperty("line.separator");
	}
}
