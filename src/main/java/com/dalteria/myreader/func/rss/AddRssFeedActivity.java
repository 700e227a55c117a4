/*
 * Subscribes to one or more feed addresses typed or pasted by the user, with an optional title.
 * onCreate fills the fields from intent extras and, in add mode with no URL given, may paste a URL
 * from the clipboard; a text watcher keeps the save button and the paste/clear label in step with
 * the URL field. okButtonClick splits the input into lines and calls startSave for each on a
 * background thread. startSave loads the feed, writes it to the database matched by url, then
 * stores a site icon in the icon folder.
 */
package com.dalteria.myreader.func.rss;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.myreader.R;
import com.dalteria.myreader.api.rss.RSSFeed;
import com.dalteria.myreader.api.rss.RSSReader;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.EnumState;
import com.dalteria.myreader.db.dao.Mr_RssFeed;
import com.dalteria.myreader.func.offline.FaviconFetcher;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.PatternUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class AddRssFeedActivity extends AppCompatActivity {
    private Button btn_paste;
    private Button btn_save;
    private EditText edit_origurl;
    private EditText edit_title;
    /**
     * Trimmed URL field text, read in onCreate and read again when saving.
     */
    private String origurl;
    /**
     * Taken from the FAV_MODE_ADD extra, default true; when false the save button is enabled at
     * once and the clipboard is never read.
     */
    private boolean mode_add;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("请输入要订阅的网址");
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.activity_add_rssfeed);
        btn_save = ((Button) findViewById(R.id.unBlack_btn));
        btn_save.setEnabled(false);
        btn_paste = (Button) findViewById(R.id.addBlackUrl_btn);
        edit_origurl = (EditText) findViewById(R.id.et_url);
        edit_origurl.setText(getIntent().getStringExtra("EXTRA_TEXT"));
        edit_title = (EditText) findViewById(R.id.et_title);
        edit_title.setText(getIntent().getStringExtra("title"));
        mode_add = getIntent().getBooleanExtra("FAV_MODE_ADD", true);
        origurl = edit_origurl.getText().toString().trim();
        String title = edit_title.getText().toString().trim();

        edit_origurl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //没有输入
                boolean isInputtingEmpty = edit_origurl.length() == 0 ? true : false;
                // Save is enabled only while the URL field holds at least one character,
                // whitespace included.
                if (isInputtingEmpty) {
                    btn_save.setEnabled(false);
                } else {
                    btn_save.setEnabled(true);
                }
                //按钮显示粘贴或清空
                btn_paste.setText(edit_origurl.length() == 0 ? "粘贴" : "清空");
            }
        });

        /*粘贴 */
        if (mode_add) {
            //已有URL时焦点放到标题，否则尝试粘贴剪贴板中的URL
            if (origurl == null || origurl.length() == 0) {
                String clipboardText = MyReaderHelper.getClipboardText(this);
                // Leaving here ends onCreate with save still disabled when the clipboard holds
                // neither a single URL nor a batch of URLs; the watcher is already registered by
                // this point.
                if (!PatternUtils.matchesUrl(clipboardText) && !PatternUtils.matchesBatchUrl(clipboardText)) {
                    return;
                }
                // The argument is unused by pasteButtonClick; setting the field text fires the
                // watcher, which enables save and relabels the paste button.
                pasteButtonClick(btn_save);
            } else {
                edit_title.requestFocus();
                btn_save.setEnabled(true);
            }
        } else {
            btn_save.setEnabled(true);
        }
    }

    public void cancelButtonClick(View v) {
        MyReaderHelper.cancelFinish(this, getIntent());
    }

    public void pasteButtonClick(View v) {
        // The watcher sets this label to 清空 whenever the field is non-empty, so one button both
        // clears and pastes.
        if (btn_paste.getText().equals("清空")) {
            edit_origurl.setText("");
        } else {
            String output = MyReaderHelper.getClipboardText(this);
            edit_origurl.setText(output);
        }
    }

    //url格式要以下几种：
//http://www.example.com
//[名称##http://www.example.com] 	  //非初始化
//[名称==http://www.example.com]  //有初化数据
//# 开头的注释行
    public void okButtonClick(View v) throws Exception {
        // Save stays disabled for the rest of the batch; the screen finishes when the batch is
        // done.
        btn_save.setEnabled(false);
        origurl = edit_origurl.getText().toString().trim();
        // Unlike the URL, the title is not trimmed, and it applies to every plain line in a batch.
        String title = edit_title.getText().toString();
        //批量订阅
        //可以是换行
        String[] urlArray = origurl.split("[\\r\\n]+");
        // The feeds are loaded off the UI thread (no network on the main thread); the screen
        // closes once every line is done, with RET_CODE 0 so the feed list reloads.
        new Thread(() -> {
        for (String url : urlArray) {
            // Blank lines and lines beginning with # are skipped.
            if (url == null || url.length() == 0 || url.startsWith("#")) {
                continue;
            }
            EnumState initStatus = null;
            String feedTitle = title;
            // For example "[News##example.com/rss]" has all brackets removed and is split on ##,
            // giving title News, url example.com/rss and state PAUSE.
            if (url.length() > 0 && url.matches("\\[.*?##.*?\\]")) {
                String[] array = url.replaceAll("[\\[\\]]", "").split("##");
                feedTitle = array[0];
                url = array[1];
                initStatus = EnumState.PAUSE;
            } else if (url.length() > 0 && url.matches("\\[.*?==.*?\\]")) {
                String[] array = url.replaceAll("[\\[\\]]", "").split("==");
                feedTitle = array[0];
                url = array[1];
                initStatus = EnumState.INITED;
            } else if (url.length() > 0 && PatternUtils.matchesUrl(url)) {

            } else {
                if (url.length() <= 0) {
                    continue;
                } else {
                    url = "http://" + url;
                }
            }
            // A failing line is logged and the loop moves to the next one, so a single bad feed
            // does not stop the batch.
            try {
            startSave(url, feedTitle, initStatus);
            } catch (Exception e) {
                Log.e(AddRssFeedActivity.class.getSimpleName(), "cannot subscribe " + url, e);
            }
        }
        // Runs after every line, whatever the failures; finishing must happen on the UI thread.
        runOnUiThread(() -> MyReaderHelper.okFinish(this, getIntent(), 0));
        }).start();
    }

    /**
     * Returns the JVM's line.separator system property.
     */
    public static String lineSeparator() {
        return System.getProperty("line.separator");
    }

    /**
     * Exceptions from loading, the database or the icon download propagate to the caller;
     * okButtonClick catches them per line.
     */
    private void startSave(String url, String title, EnumState status) throws Exception {
        RSSReader reader = new RSSReader();
        RSSFeed feed;
        try {
            feed = reader.load(url);
        } finally {
            // The reader is closed even when load throws.
            reader.close();
        }

        //save db
        Mr_RssFeed info = new Mr_RssFeed();
        info.setUrl(url);
        info.setTitle(feed.getTitle());
        info.setLink(feed.getLink());
        info.setDescription(feed.getDescription());
        // Without bracket syntax the state is left at the Mr_RssFeed default.
        if (status != null) {
            info.setState(status);
        }
        // The row is matched by url, so subscribing the same address again goes through dbReplace
        // rather than as a separate insert.
        Map<String, String> whereMap = new HashMap<String, String>();
        whereMap.put("url", url);
        DataBaseProxy.getInstance(this).dbReplace(info, whereMap);

        /* 保存网站ICON*/
        String iconUrl = MyReaderHelper.getShortcutIcon(feed.getLink().toString());
        //找不到则从网页中解析图标
        if (StringUtils.isNoneBlank(iconUrl)) {
            // The file is named after the feed link's domain, as the readers look it up; the path
            // is checked against the icon folder before anything is written.
            File destinationFile = new File(DirectoryHelper.getIconFolder(), (MyReaderHelper.getHostDomain(feed.getLink().toString()) + ".favicon.ico").replaceAll("[:]", "").replaceAll("[/]", "."));//保存名称, as MyReaderHelper.getIconFile looks it up
            // Downloads only when the built name stays inside the icon folder, with 5000 ms
            // connect and read timeouts.
            if (isInsideIconFolder(destinationFile)) {
                FileUtils.copyURLToFile(new URL(iconUrl.trim()), destinationFile, 5000, 5000);
            }
        } else {
            // Fallback: fetches and parses the feed's link page, 5000 ms timeout, and asks
            // FaviconFetcher for an icon URL in it.
            Document document = Jsoup.parse(new URL(feed.getLink().toString()), 5000);
            iconUrl = FaviconFetcher.getInstance().getFaviconUrl(document);
            if (StringUtils.isNoneBlank(iconUrl)) {
                File destinationFile = new File(DirectoryHelper.getIconFolder(), (MyReaderHelper.getHostDomain(feed.getLink().toString()) + ".favicon.ico").replaceAll("[:]", "").replaceAll("[/]", "."));//保存名称, as MyReaderHelper.getIconFile looks it up
                if (isInsideIconFolder(destinationFile)) {
                    FileUtils.copyURLToFile(new URL(iconUrl.trim()), destinationFile, 5000, 5000);
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     */
    private static boolean isInsideIconFolder(File file) throws IOException {
        String base = new File(DirectoryHelper.getIconFolder(), ".").getCanonicalPath();
        // The trailing separator stops a sibling such as /data/icons2/x from passing as inside
        // /data/icons.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }
}
