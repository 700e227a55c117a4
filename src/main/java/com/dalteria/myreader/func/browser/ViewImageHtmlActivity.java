/*
 * Shows a folder of images as generated HTML pages inside the inherited offline web view, paging
 * by image position. initWebView reads the page size, start position, sort settings and folder
 * from the intent, then loads the first page. openImage intercepts page-link clicks. gotoPage
 * stores the new position in the database row named by the _id extra before rendering that page
 * with ImageHtmlMaker.
 */
package com.dalteria.myreader.func.browser;

import android.os.Bundle;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.db.DataBaseProxy;
import com.dalteria.myreader.db.dao.Mr_ImageFolder;
import com.dalteria.myreader.func.offline.ViewOfflineActivity;
import com.dalteria.myreader.template.ImageHtmlMaker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ViewImageHtmlActivity extends ViewOfflineActivity {

	protected String query ="";

	protected String order;
	protected String orderby;
	protected String folder;
	protected int pageCount;
	protected int imagePos;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected void initWebView() {
		pageCount = getIntent().getIntExtra("PAGECOUNT",0);
		imagePos = getIntent().getIntExtra("image_position", 0);
		order = getIntent().getStringExtra("order_type");
		orderby = getIntent().getStringExtra("orderby_type");
		folder = getIntent().getStringExtra("file_location");
		gotoPage(imagePos);
	}
	

    @Override
    protected void setWebView(final String html){
        // The HTML string is loaded with no base URL and declared as GBK.
        webview.loadDataWithBaseURL(null, html, "text/html", "GBK", null);
    }

    @Override
    public boolean openImage(final String src) {
        // Sources that are neither http nor file links are read as a CSV pair "position,offset";
        // for example "20,10" moves to position 30 and returns false, while any other source
        // returns true.
        boolean flag = true;
        if (!src.startsWith("http") && !src.startsWith("file:")) {
            String[] pos_offset = CsvUtil.csvToStringArray(src);
            if (pos_offset != null && pos_offset.length == 2) {
                int count = Integer.valueOf(pos_offset[1].trim());
                imagePos = Integer.valueOf(pos_offset[0].trim());
                imagePos += count;
                gotoPage(imagePos);
                flag = false;
            }
        }
        return flag;
    }

        @Override
        protected synchronized DataBaseProxy getDatabase() {
            DataBaseProxy db = DataBaseProxy.getInstance(this);
            return db;
        }

        private void gotoPage(final int pos){
        try {
            // Blanks and scrolls the view first, so the old page is not left showing while the
            // next one is built.
            runOnUiThread(new Runnable() {
                public void run() {
                    scrollToTop();
                    setWebView("");
                }
            });

            final Mr_ImageFolder imageFolder = new Mr_ImageFolder();
            imageFolder.setImagePos(pos);
            Map<String, String> imageFolder_where = new HashMap<>();
            imageFolder_where.put("_id", getIntent().getStringExtra("_id"));

            DataBaseProxy proxy = getDatabase();
            proxy.dbUpdate(imageFolder, imageFolder_where);

            // For example, pos 20 with pageCount 10 gives the title 从20到30.
            String title = "从" + pos + "到" + (pos + pageCount);
            File folderFile = new File(folder);

            // The generated page comes back in the result map under the key "html".
            final Map ret = ImageHtmlMaker.output(ViewImageHtmlActivity.this, pos, title, order, orderby, folderFile);

            runOnUiThread(new Runnable() {
                public void run() {
                    setWebView((String) ret.get("html"));
                }
            });
        } catch (Exception e) {
            // Any failure while saving the position or building the page goes to the crash
            // handler, and the view stays blank.
            CrashHandler.getInstance().handleException(e);
            e.printStackTrace();
        }

    }

}
