/*
 * Offline browsing mode for BrowserActivity that filters WebView resource requests. While the
 * sandbox preference is on, every non-file URL is answered with an empty response. Requests whose
 * URL contains "dll_" are also blocked when a name derived from the URL exists in the blacklist
 * folder, or when the content's MD5 names a file in the MD5 blacklist folder. getMD5FromUrl opens
 * and hashes the content, and getFileMD5 maps that hash to a candidate file. All other requests
 * return null.
 */
package com.dalteria.myreader.func.browser;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.func.offline.ViewOfflineActivity;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.IOUtils;
import com.dalteria.myreader.utils.MD5Utils;
import com.dalteria.myreader.utils.PreferencesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

/**
 * 浏览器：离线浏览
 */
public class BrowserOfflineActivity extends BrowserActivity {
    @Override
    public void setupWebView() {
        super.setupWebView();
    }

    @Override
    public WebResourceResponse this_shouldInterceptRequest(WebView view,
                                                      String url) {
        // The "offline_sandbox_mode" preference defaults to true, so remote requests are refused
        // unless the user turns it off.
        if (!url.startsWith("file") && preferences.getBoolean("offline_sandbox_mode", true)) {
            Log.w(ViewOfflineActivity.class.getSimpleName(), "请求被拒绝：" + url);
            // A response with null MIME type, encoding and stream stands in for the resource, so
            // nothing loads.
            return new WebResourceResponse(null, null, null);
        }

        if (url.contains("dll_")) {
            try {

                URL url2 = new URL(url);
                // getFile keeps the path plus any query; the text from "dll_" onward is taken and
                // the 4-character prefix dropped, e.g. /x/dll_abc.png gives abc.png, before
                // FileUtils.getFileNameNoFormat processes it.
                String fileurl = url2.getFile();
                // from offline, 文件名需要处理下
                fileurl = fileurl.substring(fileurl.indexOf("dll_"))
                        .substring(4);
                fileurl = FileUtils.getFileNameNoFormat(fileurl);
                File file = new File(DirectoryHelper.getBlacklistFolder(),
                        fileurl);//from offline

                if (file.exists()) {
                    return new WebResourceResponse(null, null, null);
                }

                // check md5
                file = getFileMD5(url, false);
                // The content hash is checked for both the raw URL and its UTF-8 decoded form,
                // because the file may only open under one of the two.
                if (file != null && file.exists()) {
                    return new WebResourceResponse(null, null, null);
                }
                file = getFileMD5(URLDecoder.decode(url, "utf-8"), false);
                if (file != null && file.exists()) {
                    return new WebResourceResponse(null, null, null);
                }
            } catch (Exception e) {
            }
        }

        // Any exception while parsing or hashing also ends here, so the request loads normally.
        return null;
    }

    /**
     * Maps a URL to blacklist-MD5-folder/<hash>.md5; returns null when no hash could be computed
     * or an error occurs.
     */
    private File getFileMD5(String url, boolean ignoreOption) throws FileNotFoundException, IOException {
        File file = null;

        try {
            String filename = getMD5FromUrl(url, ignoreOption);
            if (filename != null) {
                file = new File(DirectoryHelper.getBlacklistMD5Folder(), filename);
            }
        } catch (Exception e) {
            //ignore error
        }
        return file;
    }

    /**
     * Hashes the content behind a URL and returns "<md5>.md5", or null when hashing is disabled or
     * fails.
     */
    private String getMD5FromUrl(String url, boolean forceMd5) {
        String md5name = null;
        InputStream fis = null;
        try {
            // The "enable_black_md5" preference (default true) can turn hashing off unless
            // forceMd5 is set.
            if (!forceMd5 && !PreferencesUtils.getBoolean(this, "enable_black_md5", true)) return null;

            ContentResolver resolver = getContentResolver();

            if (url.startsWith("file:///")) {
                Uri fileuri = Uri.parse(url);
                fis = resolver.openInputStream(fileuri);
            } else if (url.startsWith("dll_")) {
                File file = new File(new File(currentUrl).getParent(), url);
                fis = new java.io.FileInputStream(file);
            }

            md5name = MD5Utils.encryptFile(fis) + ".md5";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in every case, including when hashing throws.
            if (fis != null) {
                IOUtils.closeQuietly(fis);
            }
        }
        return md5name;
    }

}
