/*
 * Shows one image inside a WebView by inserting its path into a small HTML page that stretches the
 * image to the view's width, with fit-to-screen, no-cache settings and scrollbars hidden.
 */
package com.dalteria.myreader.image.gif;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class GifWebView extends WebView {

    public GifWebView(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        // 设置加载进来的页面自适应手机屏幕
        WebSettings webSettings = this.getSettings();
        if (webSettings != null) {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            webSettings.setSupportZoom(true); // 设置出现缩放工具
            webSettings.setBuiltInZoomControls(false);

            webSettings.setAllowFileAccess(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        }
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning true consumes every touch, so the page never scrolls or zooms even though zoom
        // support is enabled.
        return true;
    }

    /**
     * Each %% becomes a literal percent under String.format; the single %s receives the image
     * path.
     */
    public final String HTML = "<html><body style=\"margin:0;padding:0;\"><table style=\"width:100%%;height:100%%;\"><tr><td style=\"width:100%%;height:100%%\"><img src=\"%s\" width=\"100%%\"/></td></tr></table></body></html>";

    public void loadGif(String path, int w, int h) {
        String data = String.format(HTML, path);
        this.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

}
