/*
 * Builds one HTML page of images taken from a directory and returns it in a map under "html", with
 * "image_position" holding the index where the next page should start. outputNew sorts the
 * directory's files by the requested key and order. It then writes markup for at most PAGE_COUNT
 * files from intIndex on, stopping early once their combined size reaches the limit. createHtml
 * renders that markup into an asset template through the JFinal engine. Finally jsoup rewrites the
 * previous and next links so they carry the page bounds.
 */
package com.dalteria.myreader.template;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.jfinal.kit.Kv;
import com.jfinal.template.Engine;
import com.jfinal.template.Template;
import com.jfinal.template.source.FileSource;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ImageHtmlMaker {
	/**
	 * Largest number of images on one page, and the step the previous link goes back by.
	 */
	public static final int PAGE_COUNT=50;

    /**
     * Delegates unchanged to outputNew, so both return the same map or null.
     */
    public static Map<String,String> output(Context context, int intIndex, String html_title, String str_orderby_pic,
                                            String str_sortby_pic, File picDir) throws Exception{
    	return outputNew(context, intIndex, html_title, str_orderby_pic, str_sortby_pic, picDir);
    }

	public static Map<String,String> outputNew(Context context,
                                                int intIndex, String html_title,
                                                String str_orderby_pic, String str_sortby_pic, File picDir) throws Exception{
    	// The directory's own name is shown as the page's author field, and its modification time
    	// as the update date.
    	String created_date=picDir.getName();
    	String modified_date=DateUtils.formatDateLong(picDir.lastModified());
    	
		StringBuffer sbuf_paragraph=new StringBuffer();		
    	
    	Map<String, String> objmap = new HashMap<String, String>();
    	// i walks the files and j is the exclusive end of this page. For example, intIndex 100
    	// gives j 150, so image_position is "150" unless the size limit cuts the page short.
    	int i=intIndex, j=i+PAGE_COUNT;

    	objmap.put("image_position", String.valueOf(j));
    	long filelength=0;
        if(picDir !=null && picDir.isDirectory() && picDir.exists()){
            File[] files=picDir.listFiles();
            // An empty or unreadable directory yields null rather than a map. A path that is not a
            // directory falls through and still renders an empty page.
            if(files == null || files.length == 0){
                return null;
            }

            try {
                Arrays.sort(files, new Comparator<File>(){
                    @Override
                    public int compare(File object1, File object2) {
                        int result = 0;
                        // "title" and "url" both sort by file name. "date" sorts by modification
                        // time and "size" or "create" by length, all ascending at first. Any other
                        // key leaves result 0, so the order is whatever the listing gives.
                        if("title".equals(str_sortby_pic)){
                            result = object1.getName().compareTo(object2.getName());
                        }else if("url".equals(str_sortby_pic)){
                            result = object1.getName().compareTo(object2.getName());
                        }else if("date".equals(str_sortby_pic)){
                            if(object1.lastModified() != object2.lastModified()){
                                result = object1.lastModified() > object2.lastModified()? 1 : -1;
                            }
                        }else if("size".equals(str_sortby_pic) || "create".equals(str_sortby_pic)){
                            if(object1.length() != object2.length()){
                                result = object1.length() > object2.length() ? 1 : -1;
                            }
                        }

                        // Only "0" keeps the ascending order; any other value, including null,
                        // reverses it.
                        if(!"0".equals(str_orderby_pic)) {
                            result = -result;
                        }
                        return result;
                    }});

            }catch (Exception e){

            }
            // Math.min stops at the last file, so a final short page just ends early while
            // image_position still says j.
            for(i=intIndex;i<Math.min(files.length, j);i++) {
                File file = files[i];
                // Numbers are 1-based, so index 100 with file a.jpg gives the heading
                // "[101].a.jpg".
                String key = String.format("[%s].%s", i+1, file.getName());
                Uri path = Uri.fromFile(file);

                if (Build.VERSION.SDK_INT >= 24) {
                    path = FileProvider.getUriForFile(context, "com.dalteria.myreader.provider", file);
                }

                sbuf_paragraph.append(String.format("<strong>%s</strong>", key));
                sbuf_paragraph.append("\r\n");
                sbuf_paragraph.append("<p/>");
                sbuf_paragraph.append("\n");
                sbuf_paragraph.append("<p class='img_flexbox'>");
                sbuf_paragraph.append(String.format("<img src='%s' onclick=\"openImage('%s')\">", path, path));
                sbuf_paragraph.append("</p>");

                String data = FileUtils.getFileSize(file) + ", " + DateUtils.formatDateLong(file.lastModified());
                sbuf_paragraph.append(String.format("<div class='data' style='text-align:right;'>%s</div>", data));
                sbuf_paragraph.append("\r\n");
                sbuf_paragraph.append("\r\n");
                sbuf_paragraph.append("<br/>");
                sbuf_paragraph.append("\n");
                sbuf_paragraph.append("<hr id='separator'/>");
                sbuf_paragraph.append("<br/>");
                sbuf_paragraph.append("\n");

                // 累计大小达到上限后截断本页
                filelength += file.length();
                // The limit is 250*1024*1024 = 262,144,000 bytes, which still fits in int
                // arithmetic. The image that crosses it is kept: i + 1 becomes image_position and the
                // next page starts after it.
                if(filelength >= 250*1024*1024) {
                    objmap.put("image_position", String.valueOf(i + 1));
                    // When the page is cut short, the caller's title is replaced by a label for
                    // the range intIndex to i.
                    html_title = "从"+intIndex+"到"+i;
                    j = i + 1;
                    break;
                }
            }
        }        
		
		// The title ends with the total size of the images actually included, not of the whole
		// directory.
		html_title=html_title+String.format("[%s]", FileUtils.getFileSize(filelength));
    	String html_data=createHtml(context, html_title, created_date, modified_date, sbuf_paragraph.toString()); 
    	
    	Document html_doc=Jsoup.parse(html_data);
		// The previous link goes back a page from where this page began (not below 0), the next
		// link on to where this page ended.
		html_doc.select("a#href_prevpage").attr("onClick", String.format("openImage('%s,%s');", intIndex, -Math.min(intIndex, PAGE_COUNT)));
		// With intIndex 100 and no cut, next calls openImage('150,0') and previous calls
		// openImage('100,-50'). With intIndex 20, previous becomes '20,-20'.
		html_doc.select("a#href_nextpage").attr("onClick", String.format("openImage('%s,0');", j));
    	
    	objmap.put("html",html_doc.html());    

    	return objmap;
    }

    public static String createHtml(Context context, String html_title, String created_date, String modified_date, String htmlcontent) throws Exception{
    	// Null, empty or whitespace-only content becomes "". Content that is nothing but "\n\n"
    	// pairs is also emptied, so the template gets an empty body.
    	if(StringUtils.isBlank(htmlcontent) || StringUtils.isBlank(htmlcontent.trim())){
    		htmlcontent="";
    	}

    	if(StringUtils.isBlank(htmlcontent.replace("\n\n", ""))){
    		htmlcontent="";
    	}

		InputStream templateFile = context.getAssets().open("htmlmaker/Template.flt");

        Kv cfg=Kv.by("HTML_TITLE", html_title);
        // Font size comes from preferences and defaults to 16.
        cfg.put("TEXT_FONTSIZE", PreferencesUtils.getInt(context, "TEXT_FONTSIZE", 16));
        cfg.put("HTML_AUTHOR", created_date);
        cfg.put("HTML_UPDATEDATE", modified_date);
        cfg.put("HTML_BODY", htmlcontent);

        //创建临时模板
        File fileTmpFolder = new File(DirectoryHelper.getFilesTmpFolder());
        // The asset is copied to a uniquely named file in the temp folder because FileSource loads
        // a template from a directory and a file name. The current time keeps concurrent calls
        // from sharing a file.
        File tmpFile = new File(fileTmpFolder, "Template_"+System.currentTimeMillis()+"flt");
        FileUtils.writeStringToFile(tmpFile, FileUtils.readInStream(templateFile), "UTF-8");

		FileSource source = new FileSource(tmpFile.getParent(), tmpFile.getName());
		Template template = Engine.use().getTemplate(source);
		String ret_html = template.renderToString(cfg);

		// The copy is deleted only after rendering succeeds.
		tmpFile.delete();
        
        return ret_html;
    }
}
