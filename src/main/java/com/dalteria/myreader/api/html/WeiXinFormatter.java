/*
 * Cleans an article page in place and then, when it can, rebuilds it as a new page from the
 * extracted title, author, publish time and body. format drives every step. It strips scripts and
 * shields each pre block by saving its inner HTML and renaming the tag. It then prunes empty or
 * punctuation-only blocks through trimRedundantElements, drops br elements (and svg if the
 * preference is on), rewrites inline styles, and writes the saved pre content back. The isEmpty
 * and remove helpers delegate to WebViewHelper, and the final page comes from HtmlMaker, with the
 * cleaned input as the fallback.
 */
package com.dalteria.myreader.api.html;

import android.content.Context;

import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * html格式化工具类
 */
public class WeiXinFormatter {


	/**
	 * Mutates doc and returns either a new Document parsed from HtmlMaker.createHtml's output, or
	 * doc itself when that output is blank or creation throws. The title is set first, from
	 * MyReaderHelper.updateMetaInfo, and that title is what createHtml later receives.
	 */
	public static Document format(Context context, Document doc, String uri) {
		doc.title(MyReaderHelper.updateMetaInfo(doc, uri));
		Elements scriptElements = doc.select("script");
		if (null != scriptElements && scriptElements.size() > 0) {
			for (Element script : scriptElements) {
				remove(script);
			}
		}
		
		Elements ads135Elements = doc.select("section[data-tools*=135编辑器]");
		if(!isEmpty(ads135Elements)){
			
		}

		//处理pre标签，对其进行保护
		Map<String, String> preMap = new LinkedHashMap<String, String>();
		Map<String, String> pMap = new LinkedHashMap<String, String>();
		// Each pre is numbered in document order: the first becomes tag pre0 with its inner HTML
		// saved under key pre0, the second pre1, and so on. The saved HTML is written back at the
		// end, which undoes whatever later steps strip inside a pre, such as br elements or empty
		// spans, and LinkedHashMap keeps the restore in that order.
		Elements preElements = doc.select("pre");
		if (!isEmpty(preElements)) {
			for (int i = 0; i < preElements.size(); i++) {
				Element pre = preElements.get(i);
				preMap.put("pre" + i, pre.html());
				pre.tagName("pre" + i);
			}
		}
		Elements pms = doc.select("p:has(strong)");
		if(pms != null){
			for(int i = 0;i<pms.size();i++){
			}
		}
		
	    // The pass over every p runs before the container-specific passes. Each later select is
	    // fresh, so elements removed here are not visited again.
	    trimRedundantElements(doc.select("p"));
	    trimRedundantElements(doc.select("div#paragraph > p"));
	    trimRedundantElements(doc.select("div#paragraph > section"));
	    trimRedundantElements(doc.select("div.post_content > p"));
	    trimRedundantElements(doc.select("div.post_content > section"));
	    trimRedundantElements(doc.select("div#js_article > p"));
	    trimRedundantElements(doc.select("div#js_article > section"));
	    trimRedundantElements(doc.select("div#js_content > p"));
	    trimRedundantElements(doc.select("div#js_content > section"));
	    trimRedundantElements(doc.select("div.rich_media_content > p"));
	    trimRedundantElements(doc.select("div.rich_media_content > section"));
	    trimRedundantElements(doc.select("div#js_article section > p"));
	    trimRedundantElements(doc.select("div#js_article section span"));
	    
	    //处理换行
	    remove(doc.select("br"));
	    
	    // svg removal is opt-in through the remove_svg_tag preference, which defaults to false, so
	    // svg graphics are kept unless it is enabled.
	    if(PreferencesUtils.getBoolean(context, "remove_svg_tag", false)){
	    	remove(doc.select("svg"));
	    }
		
		//将pp与br2标签还原为p与br
		renameElements(doc.select("pp"), "p");
		// This runs after every br has been removed, so elements written as br2 survive that
		// removal and come out as real line breaks.
		renameElements(doc.select("br2"), "br");
		
		Elements rem = doc.select("[style]");
		if(!isEmpty(rem)){
			for(Element e : rem){
				String style = e.attr("style");
				// Whitespace is stripped before the check, so "display: none" and "display:none"
				// both cause the whole element to be removed.
				if(style.replaceAll("\\s", "").contains("display:none")){
					remove(e);
					continue;
				}
				// Declarations are rebuilt one by one, each with a trailing ';'. For example,
				// "font-size:14px;color:red" becomes "color:red;". Prefixes are matched on the
				// trimmed text.
				String[] sts = style.split(";");
				StringBuffer sb = new StringBuffer();
				for(String st : sts){
					st = st.trim();
					// Prefix matching also drops the names trimRedundantElements rewrote, e.g.
					// "font-size1:14px" starts with "font-size" and is removed for every tag.
					if(st.startsWith("font-size") || st.startsWith("font-family") || st.startsWith("letter-spacing") || st.startsWith("white-space")){
						continue;
					}
					//去掉文章p里面的一些样式
					if("p".equals(e.tagName()) || "section".equals(e.tagName()) ){
						// For p and section, box sizing goes too; "width1:300px" written by
						// trimRedundantElements also starts with "width" and is dropped here.
						if(st.startsWith("margin") || st.startsWith("line-height") || st.startsWith("padding") || st.startsWith("width") || st.startsWith("height")){
							continue;
						}
					}
					//去除img的样式
					if("img".equals(e.tagName())){
						if(st.startsWith("margin") || st.startsWith("data-w") || st.startsWith("width") || st.startsWith("height")){
							continue;
						}
					}
					sb.append(st);
					sb.append(";");
				}
				e.attr("style", sb.toString());
			}
		}
		
		//将pre的内容还原
		for(Map.Entry<String, String> entry : preMap.entrySet()){
			// selectFirst finds the renamed element by its numbered tag; if an earlier step
			// removed it, the result is null and that saved content is skipped.
			Element pre = doc.selectFirst(entry.getKey());
			if(pre == null)continue;
			pre.tagName("pre").html(entry.getValue());
		}
		for(Map.Entry<String, String> entry : pMap.entrySet()){
			Element p = doc.selectFirst(entry.getKey());
			if(p == null)continue;
			p.tagName("p").html(entry.getValue());
		}
		
		String title = doc.title();
		// The publish time falls back to the html_publishdate attribute of the Document node
		// itself, and the author falls back from the profile link text to the nickname span when
		// the first is blank.
		String publishTime = doc.select("em#publish_time").text();
		if(StringUtils.isEmpty(publishTime)){
			publishTime = doc.attr("html_publishdate");
		}
		String _a = doc.select("span#profileBt > a").text();
		String author = StringUtils.isBlank(_a)?doc.select("span.rich_media_meta_nickname").text():_a;
		// Body text prefers the inner HTML of div#js_content; the fallback takes the outer HTML of
		// div.rich_media_content, wrapper included.
		String content = doc.select("div#js_content").html();
		if(StringUtils.isBlank(content)){
			content = doc.select("div.rich_media_content").outerHtml();
		}
		String html = null;
		// Any exception from createHtml is printed and swallowed, leaving html null. A null or
		// blank result keeps the cleaned doc as the return value, and otherwise the reparse uses
		// uri as base URI so relative links resolve against the article address.
		try{
			html = HtmlMaker.createHtml(context, uri, title, author, publishTime, content);
		}catch (Exception e) {
			e.printStackTrace();
		}
		if(!StringUtils.isBlank(html)){
			doc = Jsoup.parse(html, uri);
		}
		return doc;
	}
	
	
	/** 
	 * 是否为空
	 */
	public static boolean isEmpty(Elements doms){
		return WebViewHelper.isEmpty(doms);
	}
	
	public static boolean remove(Element element){
		return WebViewHelper.remove(element);
	}
	public static boolean remove(Elements elements){
		return WebViewHelper.remove(elements);
	}
	
	private static void inlineElments(Elements eles){
		if(isEmpty(eles))return;
		Element first = eles.first();
		int size = eles.size();
		for(int i=1;i<size;i++){
			Element current = eles.get(i);
			if(isNewLineTag(first, current)){
				first = current;
				continue;
			}
			if(current != null && first != null && first.parent() != null && current.parent() != null){
				if(first.parent().equals(current.parent())){//如果父元素相同，则执行合并
					if(current.tagName().equals("strong") || !isEmpty(current.select("strong"))){
						first.appendElement("strong").text(current.text());
					}else{
						first.appendText(current.text());
					}
					remove(current);
				}else{//如果父元素不同，则将文字合并到父元素
					if(first.parent().hasText() && first.parent().text().startsWith(first.parent().ownText())){
						Element parent = first.parent();
						parent.appendText(first.text());
						first.text("");
					}
					first = current;
				}
			}
		}
	}
	/**
	 * current starts a new line when its own tag is p, section, br, img or div, when it holds a
	 * br, or when first already reads as a full line. That means first is longer than 36
	 * characters or ends in a full-width period or three spaces; for example, a 40-character first
	 * makes any following span a new line.
	 */
	protected static boolean isNewLineTag(Element first, Element current){
		if(current.tagName().matches("^(p|section|br|img|div)$")){//如果元素本身是换行元素
			return true;
		}else if(!isEmpty(current.select("br"))){					//如果子元素包含换行
			return true;
		}else if(first.text().length() > 36){								//如果上一行超过36个字符
			return true;
		}else if(first.text().endsWith("。") || first.text().endsWith("   ")){					//如果上一行以“。”结尾
			return true;
		}
		return false;
	}
	
	protected static Document format135Editor(Context context, Document document, String uri){
		document.select("section:has(p)");
		return document;
	}
	
	private static void renameElements(Elements elements, String tag){
		if(isEmpty(elements))return;
		for(Element ele : elements){
			ele.tagName(tag);
		}
	}
	
	/**
	 * Removes the given elements that carry no visible content and cleans inside the ones kept,
	 * with every removal followed by continue. The first checks remove an element with no child
	 * nodes or empty HTML, and one whose HTML is blank once &nbsp; is dropped and the rest
	 * trimmed.
	 */
	private static void trimRedundantElements(Elements ps){
		if(isEmpty(ps))return;
		
		for(Element e:ps){
			if(e.childNodeSize()== 0 || (StringUtils.isEmpty(e.html()))){
				remove(e);
				continue;
			}
			//删除空格与&nbsp;
			String html = e.html().replaceAll("&nbsp;", "").trim();
			if(StringUtils.isBlank(html)){
				remove(e);
				continue;
			}else if("。".equals(e.html()) || "；".equals(e.html()) || "，".equals(e.html())){
				remove(e);
				continue;
			}
			Elements imgs = e.select("img");
			if(!isEmpty(imgs)){
				// Each image keeps its own style, with ";margin:auto" appended.
				for(Element img : imgs){
					img.attr("style", img.attr("style")+";margin:auto");
				}
				// Every ancestor of the images up to the document root gets the listed style names
				// suffixed with 1, so the browser no longer recognizes them; "width:300px" becomes
				// "width1:300px". Because "height" is also replaced inside "line-height", that
				// name ends up as "line-height11", still unrecognized.
				if(!isEmpty(imgs.parents())){
					for(Element ele : imgs.parents()){
						ele.attr("style", ele.attr("style")
								.replace("width", "width1")
								.replace("height", "height1")
								.replace("font-family", "font-family1")
								.replace("font-size", "font-size1")
								.replace("line-height", "line-height1"));
					}
				}
			}else{
				if(!e.hasText() && isEmpty(e.select("svg"))){//当前标签不含有图片或文字时去掉
					remove(e);
					continue;
				}
			}
			
			//去掉空的span标签
			Elements spans = e.select("span");
			if(!isEmpty(spans)){
				for(Element span : spans){
					if(span.children() != null && span.children().size() != 0){//含有子元素时保留，避免文字丢失
						continue;
					}
					// Spans without child elements are removed when their HTML is empty or exactly
					// &nbsp;, while a span holding real text is kept.
					if("&nbsp;".equals(span.html()) || StringUtils.isEmpty(span.html())){
						remove(span);
						continue;
					}
					if(span.childNodeSize() == 0){
						remove(span);
					}
				}
			}
			
			//去掉嵌入的iframe
			Elements brs = e.select("iframe");
			if(!isEmpty(brs)){
				remove(brs);
			}
			// Span and iframe removal can leave e empty, so it is checked again: first for no
			// child nodes, then for having no text, image or svg.
			if(e.childNodeSize() == 0){
				remove(e);
				continue;
			}
			//去掉没用的标签
			if(!e.hasText() && isEmpty(e.select("img")) && isEmpty(e.select("svg"))){
				remove(e);
				continue;
			}
		}
	}
}
