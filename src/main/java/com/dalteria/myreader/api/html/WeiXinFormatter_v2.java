/*
 * Cleans an article page in place and, when it can, rebuilds it as a new page from the extracted
 * title, author, publish time and body. format runs its steps in a fixed order: remove scripts,
 * shield pre blocks, prune empty blocks, turn the remaining br inside p or section into hr, merge
 * short inline fragments into lines, promote leading spans to p, prune again per container, drop
 * all br, then rewrite inline styles and restore the pre content. The isEmpty and remove helpers
 * delegate to WebViewHelper. The final page comes from HtmlMaker, with the cleaned input as the
 * fallback.
 */
package com.dalteria.myreader.api.html;

import android.content.Context;

import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WeiXinFormatter_v2 {


	/**
	 * Mutates doc and returns either a new Document parsed from HtmlMaker.createHtml's output, or
	 * doc itself when that output is blank or creation throws. The title set first, from
	 * MyReaderHelper.updateMetaInfo, is the one later passed to createHtml.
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
		// Each pre is renamed pre0, pre1 and so on in document order, with its inner HTML saved
		// under the same key. Writing that HTML back at the end undoes whatever the br, span,
		// merge and style steps change inside a pre.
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
	    trimRedundantElements(doc.select("p"));
	    // The first trim already dropped attribute-less br inside each p, and the br still left in
	    // p or section become hr so they outlive the removal of every br further down.
	    renameElements(doc.select("p br"), "hr");
	    renameElements(doc.select("section br"), "hr");
	    
	    // Children of sections and spans of paragraphs are merged into lines; inlineElments
	    // decides when a fragment joins the previous one.
	    inlineElments(doc.select("section > *"));
	    inlineElments(doc.select("p > span"));
	    
	    // :lt(2) matches by element sibling index, so only a span that is the first or second
	    // element child of its parent becomes p. In
	    // <section><span>a</span><img><span>b</span></section> the first span is renamed, but the
	    // second, at index 2, is not.
	    renameElements(doc.select("div#js_content > span:lt(2)"), "p");
	    renameElements(doc.select("div#js_article section > span:lt(2)"), "p");
	    renameElements(doc.select("div#js_article > span:lt(2)"), "p");
	    renameElements(doc.select("strong > span:lt(2)"), "p");
	    renameElements(doc.select("div.rich_media_content > span:lt(2)"), "p");
	    renameElements(doc.select("div#paragraph > span:lt(2)"), "p");
	    renameElements(doc.select("div.post_content > span:lt(2)"), "p");
	    renameElements(doc.select("section > span:lt(2)"), "p");
	    
	    // With spans promoted, a second trim works container by container. Each select is fresh,
	    // so elements removed before are not seen again.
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
		
		//将pp与br2标签还原为p与br
		renameElements(doc.select("pp"), "p");
		// Runs after every br was removed, so elements written as br2 survive and come out as real
		// line breaks.
		renameElements(doc.select("br2"), "br");
		
		Elements rem = doc.select("[style]");
		if(!isEmpty(rem)){
			for(Element e : rem){
				String style = e.attr("style");
				// Whitespace is stripped before the check, so "display: none" also removes the
				// element.
				if(style.replaceAll("\\s", "").contains("display:none")){
					remove(e);
					continue;
				}
				// Declarations are split on ';', trimmed and rebuilt each with a trailing ';'. For
				// a p, "margin:0;width:50%;font-size:12px" becomes "width:50%;": margin goes for p
				// and section, font-size for every tag, and width stays because only img loses it.
				String[] sts = style.split(";");
				StringBuffer sb = new StringBuffer();
				for(String st : sts){
					st = st.trim();
					if(st.startsWith("font-size") || st.startsWith("font-family") || st.startsWith("letter-spacing") || st.startsWith("white-space")){
						continue;
					}
					//去掉文章p里面的一些样式
					if("p".equals(e.tagName()) || "section".equals(e.tagName()) ){
						if(st.startsWith("margin") || st.startsWith("line-height") || st.startsWith("padding")){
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
		// The publish time falls back to the html_publishdate attribute of the Document node, and
		// the author falls back from the profile link text to the nickname span when the first is
		// blank.
		String publishTime = doc.select("em#publish_time").text();
		if(StringUtils.isEmpty(publishTime)){
			publishTime = doc.attr("html_publishdate");
		}
		String _a = doc.select("span#profileBt > a").text();
		String author = StringUtils.isBlank(_a)?doc.select("span.rich_media_meta_nickname").text():_a;
		// Body prefers the inner HTML of div#js_content, falling back to the outer HTML of
		// div.rich_media_content, wrapper included.
		String content = doc.select("div#js_content").html();
		if(StringUtils.isBlank(content)){
			content = doc.select("div.rich_media_content").outerHtml();
		}
		String html = null;
		// An exception is printed and swallowed, leaving html null, so the cleaned doc is
		// returned; otherwise uri serves as base URI for relative links in the reparsed page.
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
	
	/**
	 * Walks the elements in selection order, keeping first as the anchor of the current line, and
	 * current becomes the anchor whenever isNewLineTag says it starts a line. Otherwise, under the
	 * same parent, current's text is appended to first, inside a new strong when current is or
	 * contains strong, and current is removed. Only text carries over, so links inside current are
	 * lost; two spans "Hello" and "world" under one p give a first span "Helloworld".
	 */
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
					// First's text moves to the end of its parent and first is emptied only when
					// the parent's full text begins with its own text; either way current becomes
					// the anchor.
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
	 * current starts a new line when its tag is p, section, br, img or div, when it holds a br, or
	 * when first is longer than 36 characters or ends in a full-width period or three spaces; a
	 * 40-character first makes any following span a new line.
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
				imgs.attr("style", imgs.attr("style")+";margin:auto");
				// Every ancestor of the images up to the document root gets these style names
				// suffixed with 1, so the browser no longer applies them; "width:300px" becomes
				// "width1:300px", and "line-height" ends up as "line-height11".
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
			
			//去掉没有属性的br标签
			Elements brs = e.select("br");
			if(!isEmpty(brs)){
				for(Element br:brs){
					// Only a br with at least one attribute is kept here; when it sits in a p or
					// section, format then renames it to hr.
					if(br.attributes() == null || br.attributes().size() <= 0){
						remove(br);
						continue;
					}
				}
			}
			
			//去掉嵌入的iframe
			Elements fs = e.select("iframe");
			if(!isEmpty(fs)){
				remove(fs);
			}
			// Span, br and iframe removal can leave e empty, so it is checked again: first for no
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
