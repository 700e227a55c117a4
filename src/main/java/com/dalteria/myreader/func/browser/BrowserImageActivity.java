/*
 * Shows a single image, either remote (http) or a local file path, by loading a generated HTML
 * page into the inherited WebView. onCreateContent restores four string fields from the saved
 * state or the intent, cancels when no image URL is present, and sets the subtitle. It then
 * renders the page through loadUrl. A floating button saves the image and closes the screen. The
 * options menu offers delete, refresh, save, open with the system viewer, share, and opening the
 * source page in BrowserActivity. onSaveInstanceState writes back the same keys that
 * onCreateContent reads.
 */
package com.dalteria.myreader.func.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * 浏览器：图片浏览
 */
public class BrowserImageActivity extends BrowserActivity {
    /**
     * Either an http(s) URL or a local file path; the menu file actions only work for the latter.
     */
    protected String mImageUrl;
    protected String mImageType;
    protected String mSrcUrl;
    protected String mTitle;

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        // Fresh launches read the intent extras, and recreated instances read the keys written in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            mImageUrl = getIntent().getStringExtra("imageUrl");
            mImageType = getIntent().getStringExtra("imageType");
            mSrcUrl = getIntent().getStringExtra("srcUrl");
            mTitle = getIntent().getStringExtra("title");
        } else {
            mImageUrl = savedInstanceState.getString("imageUrl");
            mImageType = savedInstanceState.getString("imageType");
            mSrcUrl = savedInstanceState.getString("srcUrl");
            mTitle = savedInstanceState.getString("title");
        }

        // Without an image there is nothing to show, so the activity finishes through cancelFinish
        // and returns before any view setup.
        if (mImageUrl == null) {
            MyReaderHelper.cancelFinish(this, getIntent());
            return;
        }
        if (PatternUtils.isStartWithHttp(mImageUrl)) {
            getSupportActionBar().setSubtitle(mImageUrl);
        } else {
            // For local files the subtitle shows the size and the name, e.g. a file /sdcard/a.png
            // becomes "<size> a.png" with the size text formatted by FileUtils.getFileSize.
            File tmpFile = new File(mImageUrl);
            getSupportActionBar().setSubtitle(FileUtils.getFileSize(tmpFile.length()) + " " + tmpFile.getName());
        }

        FloatingActionButton mFab = (FloatingActionButton) findViewById(R.id.fab);
        if (mFab != null) {
            mFab.setVisibility(View.VISIBLE);
            mFab.setImageResource(R.drawable.ic_save);
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap saves and then closes; a long press below closes without saving.
                    MyReaderHelper.doSaveImage(BrowserImageActivity.this, mImageUrl);
                    MyReaderHelper.okFinish(BrowserImageActivity.this, getIntent(), RESULT_OK);
                }
            });
            mFab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MyReaderHelper.okFinish(BrowserImageActivity.this, getIntent(), RESULT_OK);
                    return true;
                }
            });
        }
        // The subtitle set above doubles as the page title.
        loadUrl(String.valueOf(getSupportActionBar().getSubtitle()), mImageUrl);
    }


    /**
     * A String.format template whose first %s is the title and whose second %s is the img src;
     * "%%" escapes to a literal "100%" width.
     */
    String html_template = "<!DOCTYPE><html xmlns='http://www.w3.org/1999/xhtml'> <head> <meta charset='utf-8' /> <style>" +
            ".img_flexbox img {" +
            "    position:absolute;" +
            "    top:0;" +
            "    bottom:0;" +
            "    left:0;" +
            "    right:0;" +
            "    margin:auto;" +
            "    max-width: 1024px;" +
            "    height:auto;" +
            "    width:100%%;" +
            "    overflow:hidden;" +
            " }" +
            "</style>" +
            "<title>%s</title> </head> <body style='background-color:#101010'>" +
            "\t<div class='img_flexbox'>" +
            "\t\t<img src='%s'/>" +
            "\t</div> \u3000\u3000</div></body> </html> ";

    protected void loadUrl(String title, String url) {
        String html = String.format(html_template, TextUtils.htmlEncode(String.valueOf(title)),
                TextUtils.htmlEncode(PatternUtils.isStartWithHttp(url) ? url : "file://" + url));
        mWebView.loadDataWithBaseURL("file:///", html, "text/html", "UTF-8", null);
    }

    @Override
    protected int getFabGoneDelay() {
        // Returns -1 as this screen's fab delay value, instead of the positive value other screens
        // use.
        return -1;
    }

    @Override
    public WebResourceResponse this_shouldInterceptRequest(WebView view, String url) {
        // Returns null for every request, so this screen intercepts nothing.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_activity_actions, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                new AlertSheetDialog(this).builder()
                        .setTitle("确认文件删除")
                        .setMsg(String.format("是否删除本地图片%s?", new File(mImageUrl).getName()))
                        .setPositiveButton("确认删除", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletes the file at the image path, then closes with RESULT_OK.
                                new File(mImageUrl).delete();
                                MyReaderHelper.okFinish(BrowserImageActivity.this, getIntent(), RESULT_OK);
                            }
                        })
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .show();
                return true;
            case R.id.action_smarller:
                ToastUtils.show(getApplicationContext(), "不支持的操作");
                return true;
            case R.id.action_refresh:
                mWebView.reload();
                return true;
            case R.id.action_saveas:
                MyReaderHelper.doSaveImage(BrowserImageActivity.this, mImageUrl);
                return true;
            case R.id.action_sysopen:
                File file = new File(mImageUrl);
                if (file.exists()) {
                    Intent openIntent = new Intent();
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    openIntent.setAction(Intent.ACTION_VIEW);
                    // The MIME type is chosen only by whether the path contains ".gif"; every
                    // other image is sent as image/png.
                    if (mImageUrl.toLowerCase(Locale.getDefault()).contains(".gif")) {
                        openIntent.setDataAndType(Uri.fromFile(file), "image/gif");
                    } else {
                        openIntent.setDataAndType(Uri.fromFile(file), "image/png");
                    }
                    // Nothing happens when the path is a remote URL, because the file check above
                    // fails.
                    startActivity(openIntent);
                }
                return true;
            case R.id.action_share:
                // The title goes to the clipboard before the image is shared, so the recipient app
                // can paste it.
                if (StringUtils.isNotBlank(mTitle)) {
                    MyReaderHelper.copyToClipboard(this, mTitle);
                }
                File imagefile = new File(mImageUrl);
                if (imagefile.exists()) {
                    FileUtils.sysShareImage(imagefile, this);
                }
                return true;
            case R.id.action_srcurl:
                Context context = getApplicationContext();
                // Opens the page the image came from in a new BrowserActivity.
                Intent intent = new Intent(context, BrowserActivity.class);
                intent.putExtra("url", mSrcUrl);
                intent.putExtra("title", mTitle);
                startActivity(intent);
                return true;
            case android.R.id.home:
                MyReaderHelper.cancelFinish(this, getIntent());
                return true;
        }

        // Items not handled above fall through to BrowserActivity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageUrl", mImageUrl);
        outState.putString("imageType", mImageType);
        outState.putString("srcUrl", mSrcUrl);
        outState.putString("title", mTitle);
    }
}
