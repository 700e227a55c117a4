/*
 * Fills an HTML page from a template with one entry per web post: a numbered timestamp, the post
 * title and its image loaded from a local file URI. It then points the previous and next links at
 * openImage with the page index and a direction of -1 or 1. The template must contain
 * header>h1.article-title, an li inside header>ul.article-meta, and article.article-content,
 * otherwise first() returns null and a NullPointerException follows.
 */
package com.dalteria.myreader.template;

import android.content.Context;
import android.net.Uri;

import com.dalteria.myreader.db.dao.Mr_WebPost;
import com.dalteria.myreader.utils.AssetsUtils;

import java.io.File;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TumblrMarker {
	
    public static String output(Context context, int intIndex, String html_title, String str_status, List<Mr_WebPost> posts)throws Exception{
    	// Loads the page template from the app's assets, then fills it through the String
    	// overload.
    	String html=AssetsUtils.loadText(context, "tumblr/Template.html");
    	return output(html, intIndex, html_title, str_status, posts);
    }
    
    public static String output(String template, int intIndex, String html_title, String str_status, List<Mr_WebPost> posts)throws Exception{
    	Document doc =  Jsoup.parse(template);

    	doc.select("header>h1.article-title").first().text(html_title);
    	// The meta line always gets the same fixed date string, whatever the posts are.
    	doc.select("header>ul.article-meta").first().select("li").first().text("2016-07-31");
    	if(posts != null){
            for (int i = 0; i < posts.size(); i++) {
                Mr_WebPost post = posts.get(i);
                String time_sstamp= String.format("[%s] %s", i + 1, post.getTimestamp());
                // The stored path is trimmed, since surrounding whitespace would otherwise end up
                // inside the file URI.
                String image_path=Uri.fromFile(new File(post.getFileLocation().trim())).toString();
                createArticleContent(doc,time_sstamp,post.getTitle(), image_path);
            }
        }

    	doc.select("a#href_prevpage").attr("onClick", String.format("openImage('%s,-1');", intIndex));
		doc.select("a#href_nextpage").attr("onClick", String.format("openImage('%s,1');", intIndex));    	
    	
    	return doc.html();
    }

	/**
	 * Appends a post block followed by a separator, so posts show in list order with a rule after
	 * each one, including the last.
	 */
	protected static void createArticleContent(Document doc, String time_stamp, String html_title, String image_path) {
		String onClick="openImage('"+image_path+"')";

        Element article_ele=doc.select("article.article-content").first().appendElement("div").attr("class", "post");
		article_ele.appendElement("div").attr("class", "date").appendElement("strong").text(time_stamp);
		article_ele.appendElement("p").attr("id", "post-title").text(html_title);
		article_ele.appendElement("img").attr("src", image_path).attr("onClick", onClick).attr("alt", html_title);
		
		doc.select("article.article-content").first().appendElement("hr").attr("id","separator");
	}


    public static void main(String[] args) throws Exception{
    }
}
