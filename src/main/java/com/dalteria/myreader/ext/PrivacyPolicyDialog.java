/*
 * Shows the privacy policy once, until the user accepts it. Unless a stored boolean preference
 * says it was accepted, show copies an HTML asset to a temp file, loads it into a new WebView and
 * puts that view inside an AlertDialog. The accept button, the cancel button and cancelling the
 * dialog all call dismiss. dismiss detaches and destroys the WebView and then closes the dialog.
 * Only accepting stores the flag, so the dialog returns on the next show until the user accepts.
 */
package com.dalteria.myreader.ext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.utils.AssetsUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.PreferencesUtils;

import java.io.File;
import java.io.IOException;

public class PrivacyPolicyDialog {
    /**
     * Preference key for whether the policy was accepted; once it is true, show builds nothing.
     */
    public static final String KEY_PRIVACY_POLICY_CHECKED = "privacy_policy_checked";
    private Context context;
    private AlertDialog alertDialog;
    private WebView webview;

    public PrivacyPolicyDialog(Context context) {
        this.context = context;
    }


    /**
     * Must run after show creates the WebView, because it reads the webview field.
     */
    private void setupWebView() {
        webview.getSettings().setJavaScriptEnabled(true);//支持使用js
        webview.getSettings().setSupportZoom(true); // 支持放大缩小
        webview.getSettings().setDisplayZoomControls(false); // 隐藏缩放按钮
        webview.getSettings().setUseWideViewPort(true); // 将图片调整到合适的大小
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setBuiltInZoomControls(true); // 设置缩放按钮
        webview.getSettings().setAllowFileAccess(true); // 可访问文件
        webview.getSettings().setAllowFileAccessFromFileURLs(true);
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false); // 支持自动播放
        webview.getSettings().setDefaultTextEncodingName("UTF-8");//设置字符编码
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
        webview.setVerticalScrollBarEnabled(true);
    }

    protected void initWebView() {
        final String html = AssetsUtils.loadText(context, "privacy/PrivacyPolicy.html");
        String tempPath = DirectoryHelper.getTempFolder() + "PrivacyPolicy.html";
        try {
            FileUtils.writeStringToFile(new File(tempPath), html, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        webview.loadUrl("file://" + tempPath);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void show() {

        // When the flag is set, neither field is assigned here, so a later dismiss finds both
        // still null and does nothing.
        if (PreferencesUtils.getBoolean(context, KEY_PRIVACY_POLICY_CHECKED, false)) {
            // 已经查看了用户隐私协议
        } else {
            webview = new WebView(context);
            setupWebView();

            initWebView();

            alertDialog = new AlertDialog.Builder(context)
                    .setTitle("用户注册及使用App隐私协议")
                    .setView(webview)
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is stored before dismiss destroys the view, so later calls
                            // to show skip the dialog.
                            PreferencesUtils.putBoolean(context, KEY_PRIVACY_POLICY_CHECKED, true);
                            dismiss();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes the dialog without storing the flag, so the dialog
                            // appears again on the next show.
                            dismiss();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dismiss();
                        }
                    }).create();
            alertDialog.show();
        }
    }

    public void dismiss() {
        // The view is removed from its parent before destroy, so the dialog no longer holds a
        // destroyed view.
        if (webview != null && webview.getParent() != null) {
            ((ViewGroup) webview.getParent()).removeView(webview);
        }
        if (webview != null) {
            webview.setVisibility(View.GONE);
            webview.stopLoading();
            webview.removeAllViews();
            webview.destroy();
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }
}
