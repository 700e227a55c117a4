/*
 * Turns fetched page HTML into a simpler reading view, and expands collapsed content in a live
 * WebView. optimizationRead matches the page URL against site checks and injects JavaScript that
 * fires synthetic click events. Some of these scripts are sent at once and some are posted with
 * delays on the view. simplifyWebView always runs simplifyCommon first to strip scripts and
 * nonce-tagged elements. When DirectoryHelper.isOptimizedRead allows it, the page then goes to one
 * site formatter or to the generic simplify. Formatters pull out title, date, author and body,
 * rebuild a page through HtmlMaker.createHtml and re-parse it with jsoup, and fall back to the
 * document they were given.
 */
package com.dalteria.myreader.api.html;

import android.content.Context;
import android.webkit.WebView;

import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.core.offline.PageSaver;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.StringUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Has no fields, so calls share no state. Methods edit the jsoup Document they receive in place,
 * and a formatter may return a freshly parsed Document instead.
 */
public class WebViewHelper {

    /** 优化阅读体验*/
    public static boolean optimizationRead(WebView webview, String pageUrl){

        if(PatternUtils.isStartWithBaiduNewspage(pageUrl)) {
            // The break inside the loop stops after the first packupArrow element, so only one
            // click is sent here. The isStartWithBaijiahao branch below clicks every match.
            String jsScript = new StringBuffer()
                    .append("var x = document.getElementsByClassName(\"packupArrow\");")
                    .append("for(var i = 0; i < x.length; i++) {")
                    .append("  var evt = document.createEvent('Event');")
                    .append("  evt.initEvent('click',true,true);")
                    .append("  x[i].dispatchEvent(evt);")
                    .append("  break;")
                    .append("};").toString();
            // Runs at once on the calling thread's request, unlike the delayed posts used in the
            // isStartWithZhihu branch.
            webview.loadUrl("javascript:" + jsScript);
            return true;
        }
        else if(PatternUtils.isStartWithBaijiahao(pageUrl)) {
            String jsScript = new StringBuffer()
                    .append("var x = document.getElementsByClassName(\"packupArrow\");")
                    .append("for(var i = 0; i < x.length; i++) {")
                    .append("  var evt = document.createEvent('Event');")
                    .append("  evt.initEvent('click',true,true);")
                    .append("  x[i].dispatchEvent(evt);")
                    .append("};").toString();
            webview.loadUrl("javascript:" + jsScript);
            return true;
        }
        else if(PatternUtils.isStartWithZhihu(pageUrl)) {
            // Three rounds of clicks, 1500 ms apart, the second click of a round 500 ms after the
            // first. They are posted with those delays, so the calling (UI) thread is not held up.
            int nTimes = 3;
            // With nTimes = 3, the posts land at 0 and 500, then 1500 and 2000, then 3000 and 3500
            // ms. The JavaScript loop variable i lives inside the script string and is separate
            // from this Java i.
            for(int i = 0; i < nTimes; i++) {
                String jsScript = new StringBuffer()
                        .append("var x = document.getElementsByClassName(\"Button ContentItem-rightButton Button--plain\");")
                        .append("for(var i = 0; i < x.length; i++) {")
                        .append("  var evt = document.createEvent('Event');")
                        .append("  evt.initEvent('click',true,true);")
                        .append("  x[i].dispatchEvent(evt);")
                        .append("};").toString();
                // loadUrlDelayed only posts the script, so this method returns true before any of
                // the six scripts has run.
                loadUrlDelayed(webview, "javascript:" + jsScript, i * 1500);

                jsScript = new StringBuffer()
                        .append("var x = document.getElementsByClassName(\"Button QuestionMainAction\");")
                        .append("for(var i = 0; i < x.length; i++) {")
                        .append("  var evt = document.createEvent('Event');")
                        .append("  evt.initEvent('click',true,true);")
                        .append("  x[i].dispatchEvent(evt);")
                        .append("};").toString();

                loadUrlDelayed(webview, "javascript:" + jsScript, i * 1500 + 500);
            }
            return true;
        }
        else if(PatternUtils.isStartWithHost("m.hexun.com", pageUrl)){

            // A class string with a space, such as "more hide" below, matches elements that carry
            // both classes, in any order.
            String jsScript = new StringBuffer()
                    .append("var x = document.getElementsByClassName(\"openall\");")
                    .append("for(var i = 0; i < x.length; i++) {")
                    .append("  var evt = document.createEvent('Event');")
                    .append("  evt.initEvent('click',true,true);")
                    .append("  x[i].dispatchEvent(evt);")
                    .append("};").toString();
            // The two scripts are sent back to back with no delay. The second click pass therefore
            // only sees elements that already existed before the first one ran.
            webview.loadUrl("javascript:" + jsScript);

            jsScript = new StringBuffer()
                    .append("var x = document.getElementsByClassName(\"more hide\");")
                    .append("for(var i = 0; i < x.length; i++) {")
                    .append("  var evt = document.createEvent('Event');")
                    .append("  evt.initEvent('click',true,true);")
                    .append("  x[i].dispatchEvent(evt);")
                    .append("};").toString();

            webview.loadUrl("javascript:" + jsScript);

            return true;

        }

        // No site check matched, so the page is left untouched.
        return false;
    }

    /**
     * Web离线,在线访问通用清理
     */
    private static Document simplifyCommon(Context context, Document doc, PageSaver.SaverOptions options, String pageUrl) {

        //清理无用脚本
        if(PreferencesUtils.getBoolean(context, "offline_clear_scripts", false)) {
            // All scripts are removed only when the offline_clear_scripts preference is on. It is
            // off by default.
            Elements s = doc.select("script");
            if (s != null && s.size() > 0) {
                for (Element e : s) {
                    // remove skips elements that are already detached, so a script nested in an
                    // earlier removed node causes no error.
                    remove(e);
                }
            }
        }

        //清理安全校验
        Elements s = doc.select("script");
        // This pass runs whatever the preference says: every script that carries a nonce attribute
        // is dropped.
        if (s != null && s.size() > 0) {
            for (Element e : s) {
                if (e.hasAttr("nonce")) {
                    remove(e);
                }
            }
        }

        // Matches any element type whose nonce value starts with this prefix, not only scripts.
        Elements elements = doc.getElementsByAttributeValueStarting("nonce", "MOONSAFE");
        if (elements != null && elements.size() > 0) {
            for (Element e : elements) {
                remove(e);
            }
        }

        PatternUtils.isMpWeixin(pageUrl);

        // Returns the same Document instance it was given, now modified.
        return doc;
    }
    /**格式化在线离线Html，更易阅读*/
    public static Document simplifyWebView(Context context, Document doc, PageSaver.SaverOptions options, String pageUrl) {
        // The common cleanup happens before the isOptimizedRead check, so scripts are stripped
        // even when reading simplification is off.
        Document result = simplifyCommon(context, doc, options, pageUrl);

        try {
            //是否简化正文
            if(!DirectoryHelper.isOptimizedRead(pageUrl, 0))
                return result;

            // Only the first matching host gets a formatter. The fallback simplify runs
            // simplifyCommon a second time on the already cleaned document; that pass finds
            // nothing more to remove under the same preference.
            if(PatternUtils.isMpWeixin(pageUrl)) {
                return WeiXinFormatter.format(context, result, pageUrl);
            }
            else if(PatternUtils.isStartWithHost("daily.zhihu.com", pageUrl))
                return formatDailyZhihu(context, result, pageUrl);
            else if(PatternUtils.isStartWithMbdBaidu(pageUrl))
                return formatMbdBaidu(context, result, pageUrl);
            else if(PatternUtils.isStartWithHost("m.mydrivers.com", pageUrl))
                return formatMyDrivers(context, result, pageUrl);
            else
                return simplify(context, result, options, pageUrl);
        }catch (Exception e){
            // Any exception from a formatter is reported through CrashHandler. The caller then
            // still receives the cleaned result from simplifyCommon.
            CrashHandler.getInstance().handleException(e);
        }

        return result;
    }

    /**格式化mydrivers网页*/
    private static Document formatMyDrivers(Context context, Document doc, String pageUrl) {
        // Every script is removed before extraction, so the rebuilt page carries no scripts from
        // the source.
        Elements arr = doc.select("script");
        if (arr != null && arr.size() > 0) {
            for (Element e : arr) {
                remove(e);
            }
        }

        // jsoup's Elements.remove detaches each matched element from its parent.
        Elements ele = doc.select("ins.adsbygoogle");

        if (!isEmpty(ele))
            ele.remove();

        ele = doc.select("div.adsbygoogle");

        if (!isEmpty(ele))
            ele.remove();

        String title = doc.title();

        // Falls back to the html_publishdate attribute on the document node itself. jsoup returns
        // an empty string when that attribute is absent.
        String publishDate = doc.select("div.news_t1").text();
        if(StringUtils.isEmpty(publishDate))
            publishDate = doc.attr("html_publishdate");

        String author = doc.attr("html_author");

        // outerHtml concatenates every match. With no match it is empty, and the document is
        // returned with only scripts and ads removed.
        String content = doc.select("div#content").outerHtml();

        if(StringUtils.isBlank(content))
            return doc;

        // Three comment layouts are tried in order, and the first selector that finds anything
        // wins. If all three find nothing, the loop below adds no text.
        Elements comments = doc.select("div.plunxx");
        if(isEmpty(comments))
            comments = doc.select("div#MyComments > div");

        if(isEmpty(comments))
            comments = doc.select("div.pinlun > div");

        StringBuffer sbComments = new StringBuffer();
        // For each comment, the top and bottom parts are added as plain text (text() strips tags).
        // The centre part keeps its markup and is wrapped in bold.
        for(int i = 0; i < comments.size(); i++){
            Element e = comments.get(i);
            sbComments.append(e.select("div.plunxx_top").text());
            sbComments.append("\r\n");
            sbComments.append("<b>");
            sbComments.append(e.select("div.plunxx_center").outerHtml());
            sbComments.append("\r\n");
            sbComments.append("</b>");
            sbComments.append(e.select("div.plunxx_bottom").text());
            sbComments.append("\r\n\r\n");
            sbComments.append("<p/>");
        }

        // Comments are placed after the article body inside the single content string passed to
        // createHtml.
        content = content + "\n\n" + sbComments.toString();
        String final_html = null;
        try {
            // If createHtml throws, the trace is printed and final_html stays null. The cleaned
            // original document is then returned below.
            final_html = HtmlMaker.createHtml(context, pageUrl, title, author, publishDate, content);
        }catch (Exception e){
            e.printStackTrace();
        }

        // pageUrl becomes the base URI of the parsed page, so relative links and image sources
        // still resolve against the source page.
        if(!StringUtils.isBlank(final_html))
            return Jsoup.parse(final_html, pageUrl);

        return doc;
    }

    /**new格式化微信网页*/
    private static Document formatWeixinNew(Context context, Document doc, String pageUrl) {
        // The returned string replaces the document title, which is read back further down as the
        // rebuilt page title.
        String title_info = MyReaderHelper.updateMetaInfo(doc, pageUrl);
        doc.title(title_info);

        Elements arr = doc.select("script");
        if (arr != null && arr.size() > 0) {
            for (Element e : arr) {
                remove(e);
            }
        }
        //pre中的节点是换行
        Elements prePs = doc.select("pre > p");
        if(!isEmpty(prePs)) {
            // The p elements under pre are renamed so that the p-specific style stripping below
            // skips them. The rename is undone after the style loop.
            prePs.tagName("dulele_p");
        }
        // Four container layouts are tried in order. The first one that has direct p children
        // supplies the list to trim.
        Elements pps = doc.select("div#js_content > p");
        if(isEmpty(pps))
            pps = doc.select("div.rich_media_content > p");

        if(isEmpty(pps))
            pps = doc.select("div#paragraph > p");

        if(isEmpty(pps))
            pps = doc.select("div.post_content > p");

        //剔除空Elements
        trimRedundantElements(pps);

        Elements sections = doc.select("div#js_content > section");
        if(isEmpty(sections))
            sections = doc.select("div.rich_media_content > section");

        if(isEmpty(sections))
            sections = doc.select("div#paragraph > section");

        if(isEmpty(sections))
            sections = doc.select("div.post_content > section");

        trimRedundantElements(sections);

        // Inside each surviving top-level section, nested sections become p. The outer element
        // keeps its tag.
        if(!isEmpty(sections)){
            for(Element e : sections){
                if(!isEmpty(e.select("section"))){
                    e.select("section").tagName("p");
                }
            }
        }

        // Runs from the deepest selector outwards. Note that trimRedundantElements also deletes
        // every br inside what it keeps, including under pre.
        trimRedundantElements(doc.select("pre > section > span"));
        trimRedundantElements(doc.select("pre > section"));
        trimRedundantElements(doc.select("pre > span"));

        Elements eStyles = doc.select("[style]");
        if(!isEmpty(eStyles)){

            for(Element e : eStyles){
                String style = e.attr("style");
                //某些广告,删除display:none
                if(style.replaceAll("\\s", "").contains("display:none")) {
                    remove(e);
                    continue;
                }

                // Declarations are matched by prefix after trimming.
                String[] styleList = style.split(";");
                // Example on a p with style "font-size:16px; color:red; margin:0". After the split
                // and trim, font-size is skipped, color is kept and margin is skipped for p. The
                // new style is "color:red;".
                StringBuffer sb = new StringBuffer();
                for (String s : styleList) {
                    s = s.trim();
                    if(s.startsWith("font-size"))
                        continue;
                    if(s.startsWith("font-family"))
                        continue;

                    // startsWith also catches the longer names, so margin-top and padding-left are
                    // dropped as well.
                    if(("p".equals(e.tagName()) || "section".equals(e.tagName())) &&
                            (s.startsWith("margin") ||
                                    s.startsWith("line-height")||
                            s.startsWith("padding") ||
                            s.startsWith("letter-spacing") ||
                            s.startsWith("white-space")))
                        continue;

                    // On images, a width prefix does not match max-width, so max-width survives
                    // while width, height and margin are dropped.
                    if("img".equals(e.tagName()) &&
                            (s.startsWith("margin") ||
                                    s.startsWith("data-w")||
                                    s.startsWith("width") ||
                                    s.startsWith("height")))
                        continue;

                    sb.append(s);
                    sb.append(";");
                }

                e.attr("style", sb.toString());
            }

        }

        if(!isEmpty(doc.select("pre > dulele_p"))){
            // prePs still holds the same Element objects that were renamed earlier, so renaming
            // through it restores them to p. Elements removed in the style loop are detached, and
            // renaming them has no effect on the page.
            prePs.tagName("p");
        }

        Elements elements = doc.select("prex");
        if(!isEmpty(elements)){
            elements.tagName("prex");
        }

        String title = doc.title();

        // Date and author each try a page element first, then fall back to attributes on the
        // document node.
        String publishDate = doc.select("em#publish_time").text();
        if(StringUtils.isEmpty(publishDate))
            publishDate = doc.attr("html_publishdate");

        String author_bt = doc.select("span#profileBt > a").text();
        String author = "";
        if(StringUtils.isBlank(author_bt))
            author_bt = doc.select("span.rich_media_meta_nickname").text();

        author = author_bt;

        // html() gives the inner markup, so the js_content wrapper div is left out. The fallback
        // uses outerHtml and keeps its wrapper.
        String content = doc.select("div#js_content").html();
        if(StringUtils.isBlank(content))
            content = doc.select("div.rich_media_content").outerHtml();

        String final_html = null;
        try {
            final_html = HtmlMaker.createHtml(context, pageUrl, title, author, publishDate, content);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(!StringUtils.isBlank(final_html))
            return Jsoup.parse(final_html, pageUrl);

        return doc;
    }

    /**
     * Removes elements of etrim that have no child nodes, or whose html is blank or a single
     * &nbsp;. For the rest it centres images, renames size and font declarations on all image
     * ancestors, drops empty spans, every br and every iframe, and turns sections into p.
     */
    private static void trimRedundantElements(Elements etrim){

        // A null or empty list does nothing.
        if(isEmpty(etrim))
            return;

        // e.remove() detaches the node from the tree but leaves etrim unchanged, so the loop keeps
        // its place. Later list entries that were inside a removed node are still visited while
        // detached.
        for(Element e : etrim)
        {
            // html() writes a no-break space as "&nbsp;", so an element holding only that
            // character compares equal here.
            if(e.childNodeSize() == 0 || "&nbsp;".equals(e.html()) || StringUtils.isEmpty(e.html().trim())){
                e.remove();
            }else{
                Elements imgs = e.select("img");
                if(!isEmpty(imgs)) {
                    // Each image keeps its own style, with ";margin:auto" appended.
                    for (Element img : imgs) {
                        // The old style is kept and ";margin:auto" is appended. For example,
                        // "width:100%" becomes "width:100%;margin:auto", and an empty style
                        // becomes ";margin:auto".
                        img.attr("style", img.attr("style") + ";margin:auto");
                    }

                    //删除parents的
                    if(!isEmpty(imgs.parents())){
                        // parents() holds every ancestor of every image, up to html. Example:
                        // "width:300px;font-size:14px" becomes "width1:300px;font-size1:14px".
                        // Renamed properties are unknown to CSS, so the declarations stop applying
                        // without being deleted.
                        for(Element parent : imgs.parents())
                        {
                            parent.attr("style", parent.attr("style").replace("width", "width1")
                                    .replace("height", "height1")
                                    .replace("font-family", "font-family1")
                                    .replace("font-size", "font-size1")
                                    .replace("line-height", "line-height1"));
                        }
                    }
                }

                Elements spans = e.select("span");
                if(!isEmpty(spans)){
                    for(Element s : spans){
                        // A span that has child elements is kept even if its text is empty. Only a
                        // leaf span whose html is empty or a single &nbsp; is removed.
                        if((s.children() == null || s.children().size() == 0) &&
                                ("&nbsp;".equals(s.html()) || StringUtils.isEmpty(s.html()))){
                            remove(s);
                        }
                        else if(s.childNodeSize() == 0){
                            remove(s);
                        }
                    }
                }

                Elements brs = e.select("br");
                if(!isEmpty(brs))
                    brs.remove();

                Elements iframes = e.select("iframe");
                // remove(Elements) treats null as done; otherwise jsoup detaches each element.
                if(!isEmpty(iframes))
                    remove(iframes);

                // Only sections below e are renamed; e keeps its own tag.
                if(!isEmpty(e.select("section")))
                    e.select("section").tagName("p");
            }
        }
    }
    /**格式化微信网页*/
    private static Document formatWeixin(Context context, Document doc, String pageUrl) {
        String title_info = MyReaderHelper.updateMetaInfo(doc, pageUrl);
        doc.title(title_info);

        Elements arr = doc.select("script");
        if (arr != null && arr.size() > 0) {
            for (Element e : arr) {
                remove(e);
            }
        }

        // Each of the four branches renames to p and sets the same style. The outcome therefore
        // depends only on the pre-parent check: sections directly under pre stay sections, and all
        // others become p.
        Elements sections = doc.select("section");
        if(!isEmpty(sections)){
            for(Element e : sections){
                //pre/section节点保留
                if(e.hasParent() && "pre".equals(e.parent().tagName()))
                    continue;
                //一些微信新闻用section的情况
                if(isEmpty(doc.select("p"))) {
                    e.tagName("p");
                    e.attr("style", "box-sizing: border-box; text-align: justify;");
                }
                else if(!isEmpty(e.select("span"))) {
                    e.tagName("p");
                    e.attr("style", "box-sizing: border-box; text-align: justify;");
                }
                else if(e.childNodeSize() == 0){
                    e.tagName("p");
                    e.attr("style", "box-sizing: border-box; text-align: justify;");
                }
                else{
                    e.tagName("p");
                    e.attr("style", "box-sizing: border-box; text-align: justify;");
                }
            }

            for(int i = 0; i < sections.size(); i++){
                Element e = sections.get(i);

                // jsoup's attr returns an empty string rather than null. After the loop above,
                // only a childless section kept under pre whose style has font-size gets past this
                // check. When one does, the whole list is renamed, not only e.
                if(e.childNodeSize() > 0 || e.attr("style") == null || e.attr("style").contains("font-size") == false)
                    continue;

                sections.tagName("p");
            }

        }

        // Sections left by the loops, meaning those under pre, become div.
        sections = doc.select("section");
        if(!isEmpty(sections))
            sections.tagName("div");

        Elements strongs = doc.select("strong");
        if(!isEmpty(strongs)){
            // The style attribute is set to an empty string rather than removed.
            strongs.attr("style", "");
        }
        //微信特有图片放入div/p中
        Elements imgs = doc.select("p > img");
        if(!isEmpty(imgs)){
            for(Element img : imgs)
            {
                if(StringUtils.isEmpty(img.attr("src")))
                    img.attr("src", img.attr("data-src"));

                img.parent().tagName("dulele_p");
            }
        }

        Elements svgs = doc.select("svg");
        if(!isEmpty(svgs))
            svgs.remove();

        Elements eStyles = doc.select("[style]");
        if(!isEmpty(eStyles)){
            for(Element e : eStyles){
                String style = e.attr("style");
                //某些广告,删除display:none
                if(style.replaceAll("\\s", "").contains("display:none")) {
                    remove(e);
                    continue;
                }

                // Only declarations that start, after trimming, with one of these names survive.
                String[] styleList = style.split(";");
                // Example: "font-size:15px; color:#333; max-width:100%" becomes
                // "color:#333;max-width:100%;". A style with no allowed declaration ends up as an
                // empty string.
                StringBuffer sb = new StringBuffer();
                for (String s : styleList) {
                    s = s.trim();
                    if(s.startsWith("color") ||
                            s.startsWith("max-width") ||
                            s.startsWith("box-sizing") ||
                            s.startsWith("width") ||
                            s.startsWith("text-align") ||
                            false)
                    {
                        sb.append(s);
                        sb.append(";");
                    }
                }

                e.attr("style", sb.toString());
            }

        }
        Elements elements = doc.select("p > br");
        if(!isEmpty(elements))
            elements.remove();

        elements = doc.select("span > br");
        if(!isEmpty(elements))
            elements.remove();

        // matchesOwn runs a regex search over the element's own text, so a single no-break space
        // anywhere in that text selects the p. The p is removed with its children.
        elements = doc.select("p:matchesOwn((?is)\u00a0)");
        if(!isEmpty(elements))
            elements.remove();

        elements = doc.select("span:matchesOwn((?is)\u00a0)");
        if(!isEmpty(elements)) {
            for(Element e : elements)
            {
                // Only the parent p of a span with empty text() is removed; spans outside a p are
                // left.
                if(e.parent() != null && "p".equalsIgnoreCase(e.parent().tagName()))
                    if(e.text() == null || e.text().isEmpty())
                        remove(e.parent());
            }
        }

        elements = doc.select("p > span");
        if(!isEmpty(elements)) {
            for(Element e : elements)
            {
                // Removes spans directly in a p whose html is empty or blank after
                // trimBlankSpaces, and whose text is empty.
                if(e.parent() != null && StringUtils.isEmpty(e.html()) || StringUtils.isEmpty(StringUtils.trimBlankSpaces(e.html())))
                    if(e.parent() != null && "p".equalsIgnoreCase(e.parent().tagName()))
                        if(e.text() == null || e.text().isEmpty())
                            remove(e);
            }
        }

        elements = doc.select("p");
        if(!isEmpty(elements)) {
            for(Element e : elements)
            {
                if(e.parent() == null)
                    continue;

                if(e.text() == null)
                    continue;

                // outerHtml contains "<p><img" only when the p has no attributes and starts with
                // an image, so such paragraphs are always kept.
                if(e.outerHtml().contains("<p><img"))
                    continue;

                // The checks run in order and each removes the whole p. A p without images is
                // removed when its text is blank once no-break spaces, or once ideographic spaces
                // (U+3000), are taken out.
                if(e.childNodeSize() == 0 && StringUtils.isBlank(e.text().trim()))
                    remove(e);
                else if(e.outerHtml().equals("<p><span>&nbsp;</span></p>"))
                    remove(e);
                else if(isEmpty(e.select("img")) && StringUtils.isBlank(e.text().replace("\u00A0", "").trim()))
                    remove(e);
                else if(isEmpty(e.select("img")) && StringUtils.isBlank(e.text().replace("\u3000", "").trim()))
                    remove(e);
            }
        }

        elements = doc.select("dulele_p");
        if(!isEmpty(elements)) {
            for(Element e : elements)
            {
                // tagName on the list renames every holder at once on the first non-blank one, so
                // removed and not yet visited ones are renamed too.
                if(e.childNodeSize() == 0 && StringUtils.isBlank(e.text().trim()))
                    remove(e);
                else
                    elements.tagName("p");
            }
        }

        Elements divs = doc.select("div");
        if(!isEmpty(divs)){
            for(Element d : divs){
                if(d.childNodeSize() > 0)
                    continue;
                //无子文本结点
                if(!d.hasText())
                    continue;

                d.tagName("p");
            }
        }

        String title = doc.title();

        String publishDate = doc.select("em#publish_time").text();
        if(StringUtils.isEmpty(publishDate))
            publishDate = doc.attr("html_publishdate");

        // The author is the text of span#profileBt, or the nickname span when that is blank;
        // either may be empty.
        String author_bt = doc.select("span#profileBt").text();
        String author = "";
        if(StringUtils.isBlank(author_bt))
            author_bt = doc.select("span.rich_media_meta_nickname").text();

        author = author_bt;

        // Unlike formatWeixinNew, this keeps the js_content wrapper by using outerHtml.
        String content = doc.select("div#js_content").outerHtml();
        if(StringUtils.isBlank(content))
            content = doc.select("div.rich_media_content").outerHtml();

        String final_html = null;
        try {
            final_html = HtmlMaker.createHtml(context, pageUrl, title, author, publishDate, content);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(!StringUtils.isBlank(final_html))
            return Jsoup.parse(final_html, pageUrl);

        return doc;
    }

    /*daily zhihu格式化*/
    private static Document formatDailyZhihu(Context context, Document doc, String pageUrl) {
        Elements arr = doc.select("script");
        if (arr != null && arr.size() > 0) {
            for (Element e : arr) {
                remove(e);
            }
        }

        // li must be renamed before ol. Once ol becomes div, the "ol > li" selector would find
        // nothing.
        Elements lis = doc.select("ol > li");
        if(!isEmpty(lis))
            lis.tagName("p");

        Elements ols = doc.select("ol");
        if(!isEmpty(ols))
            ols.tagName("div");

        // Takes the header paragraph text when present, otherwise the document title.
        String title = doc.select("p.DailyHeader-title").text();
        if(StringUtils.isEmpty(title))
            title = doc.title();

        String publishDate = doc.select("em#publish_time").text();
        if(StringUtils.isEmpty(publishDate))
            publishDate = doc.attr("html_publishdate");

        String author_bt = doc.select("span.author").text();
        String author = "";
        if(StringUtils.isBlank(author_bt))
            author_bt = doc.attr("html_author");

        author = author_bt;

        // Without question blocks, the document is returned with only scripts removed and the list
        // tags renamed.
        Elements questions = doc.select("div.question");
        if(isEmpty(questions))
            return doc;

        StringBuffer sb = new StringBuffer();
        // Each block adds "<redtitle>title</redtitle><p>" only when its title is non-blank, then
        // the outer html of all its div.content matches. For two questions with titles A and B,
        // the content reads as A's title and body followed by B's.
        for(int i = 0; i < questions.size(); i++){
            Element e = questions.get(i);
            String question_title = e.select("h2.question-title").text();
            Elements question_content = e.select("div.content");

            if(!StringUtils.isBlank(question_title)) {
                sb.append("<redtitle>");
                sb.append(question_title);
                sb.append("</redtitle>");
                sb.append("<p>");
            }

            sb.append(question_content.outerHtml());
        }

        // A result that is empty or whitespace only falls back to the cleaned document.
        if(StringUtils.isBlank(sb.toString()))
            return doc;

        String content = sb.toString();
        String final_html = null;
        try {
            final_html = HtmlMaker.createHtml(context, pageUrl, title, author, publishDate, content);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(!StringUtils.isBlank(final_html))
            return Jsoup.parse(final_html, pageUrl);

        return doc;
    }

    /*mbd baidu格式化*/
    private static Document formatMbdBaidu(Context context, Document doc, String pageUrl) {
        Elements arr = doc.select("script");
        if (arr != null && arr.size() > 0) {
            for (Element e : arr) {
                remove(e);
            }
        }
        // The parent test always holds for "div > img" matches; each such div loses its whole
        // style attribute.
        Elements images = doc.select("div > img");
        if(!isEmpty(images)) {
            for (Element e : images) {
                if("div".equalsIgnoreCase(e.parent().tagName())) {
                    e.parent().removeAttr("style");
                }
            }
        }
        String title = doc.title();

        String publishDate = doc.select("div.extraInfo").text();
        if(StringUtils.isEmpty(publishDate))
            publishDate = doc.attr("html_publishdate");

        String content = doc.select("div.mainContent").outerHtml();
        if(StringUtils.isBlank(content))
            return doc;

        String final_html = null;
        try {
            // No author is extracted for this layout, so an empty string is passed.
            final_html = HtmlMaker.createHtml(context, pageUrl, title, "", publishDate, content);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(!StringUtils.isBlank(final_html))
            return Jsoup.parse(final_html, pageUrl);

        return doc;
    }

    /**在线访问,美化过网页格式化*/
    public static Document simplify(Context context, Document doc, PageSaver.SaverOptions options, String pageUrl) {
        // When reached from simplifyWebView, the document has already gone through simplifyCommon
        // once, and this second pass has nothing left to strip.
        Document result = simplifyCommon(context, doc, options, pageUrl);

        //是否简化正文
        if(!DirectoryHelper.isOptimizedRead(pageUrl, 0))
            return result;

        // The whole cleaned page is beautified. When the result is non-blank, it is parsed and
        // sent through simplify again with null options. That call repeats until beautifulHtml
        // returns blank or isOptimizedRead is false, and its result is returned here.
        String beautify_html = HtmlMaker.beautifulHtml(context, result.html(), pageUrl);
        if(StringUtils.isNotBlank(beautify_html)){
            Document final_doc = Jsoup.parse(beautify_html, pageUrl);
            // Because options is null in the nested call, the deleteRelates cleanup at the end of
            // this method never runs on this path.
            final_doc = simplify(context, final_doc, null, pageUrl);
            if(final_doc != null)
                return final_doc;
        }

        // Site passes below run only when beautifulHtml gave a blank result. Each one edits result
        // in place, and several hosts can apply to one URL.
        if(PatternUtils.isStartWithBaijiahao(pageUrl)) {
            Elements a = result.select("script");
            if (a != null && a.size() > 0) {
                for (Element e : a) {
                    remove(e);
                }
            }
        }

        //知乎专栏文章
        PatternUtils.isStartWithZhihuZhuanlan(pageUrl);

        if(PatternUtils.isZhangzisi(pageUrl)){
            Elements a = result.select("div.posts-xs");
            if (a != null && a.size() > 0) {
                for(Element e : a){

                    remove(e);
                }
            }

            a = result.select("div.relates");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }
        }

        // getHostDomain is compared by exact string, so only that domain value matches, not any
        // URL that merely contains it.
        if("techug.com".equals(MyReaderHelper.getHostDomain(pageUrl))){
            Elements aside_shares = result.select("aside.shares");
            if (aside_shares != null && aside_shares.size() > 0) {
                for(Element e : aside_shares){
                    remove(e);
                }
            }

            aside_shares = result.select("div.qr_table");
            if (aside_shares != null && aside_shares.size() > 0) {
                for(Element e : aside_shares){
                    remove(e);
                }
            }

            aside_shares = result.select("div.related_cell");
            if (aside_shares != null && aside_shares.size() > 0) {
                for(Element e : aside_shares){
                    remove(e);
                }
            }

            aside_shares = result.select("div.social-actions");
            if (aside_shares != null && aside_shares.size() > 0) {
                for(Element e : aside_shares){
                    remove(e);
                }
            }
        }

        if("jandan.net".equals(MyReaderHelper.getHostDomain(pageUrl))){
            Elements scripts = result.select("script");
            if (scripts != null && scripts.size() > 0) {
                for(Element e : scripts){
                    remove(e);
                }
            }

            Elements comments = result.select("div.commenttext > p");
            if (comments != null && comments.size() > 0) {
                for(Element e : comments){
                    e.removeAttr("style");
                }
            }
        }

        // Lazy placeholder images are dropped. noscript becomes div so its content is laid out
        // like any other block.
        if("fuliba.net".equals(MyReaderHelper.getHostDomain(pageUrl))){
            Elements scripts = result.select("script");
            if (scripts != null && scripts.size() > 0) {
                for(Element e : scripts){
                    remove(e);
                }
            }

            Elements lazy_imgs = result.select("img.ls_lazyimg");
            if (!isEmpty(lazy_imgs)) {
                lazy_imgs.remove();
            }

            Elements noscripts = result.select("noscript");
            if (!isEmpty(noscripts)) {
                noscripts.tagName("div");
            }
        }

        if(PatternUtils.isStartWithHost("cj.sina.cn", pageUrl)){
            Elements a = result.select("section.module-recommend");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }

            a = result.select("section.module-extend");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }

            a = result.select("section.module-topics");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }
        }

        if(PatternUtils.isStartWithHost("m.21jingji.com", pageUrl)){
            Elements a = result.select("div.gust");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }
        }

        if(PatternUtils.isStartWithHost("m.mydrivers.com", pageUrl)){
            Elements a = result.select("div.newslist");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }
            a = result.select("div.cpu-feeds-block");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }
            a = result.select("div.share");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }
            a = result.select("div#weixin");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }
            a = result.select("div.bdsharebuttonbox");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }
        }

        // Scripts go first. Each direct p of mainContent gets a fixed line height that replaces
        // its whole style, and the container loses its own style.
        if(PatternUtils.isStartWithBaiduNewspage(pageUrl)) {
            Elements a = result.select("script");
            if (a != null && a.size() > 0) {
                for (Element e : a) {
                    remove(e);
                }
            }

            a = result.select("div.mainContent > p");
            if (a != null) {
                for(int i = 0; i < a.size(); i++) {
                    Element e = a.get(i);
                    e.attr("style", "line-height:28px");
                }
            }
            a = result.select("div.mainContent");
            if (a != null) {
                for(int i = 0; i < a.size(); i++) {
                    Element e = a.get(i);
                    e.removeAttr("style");
                }
            }
        }

        if("baidu.com".equals(MyReaderHelper.getHostDomain(pageUrl))){
            Elements a = result.select("div.related-news");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                   remove(e);
                }
            }
        }

        if(PatternUtils.isStartWithHost("m.hexun.com", pageUrl)){
            Elements a = result.select("article.pbox");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    e.removeAttr("style");
                }
            }
        }

        if(PatternUtils.isStartWithHost("m.jiemian.com", pageUrl)){
            Elements a = result.select("div.news-list");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }
        }

        if(PatternUtils.isStartWithWeiboArticle(pageUrl)){
            Elements a = result.select("div.f-art");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    e.removeAttr("style");
                }
            }

            a = result.select("div.m-tips");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }

            a = result.select("div.m-pictext-box1");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }
        }

        if("baidu.com".equals(MyReaderHelper.getHostDomain(pageUrl))){
            Elements a = result.select("div.related-news");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }

        }

        if(PatternUtils.isStartWithHost("36kr.com", pageUrl)){
            Elements a = result.select("div.article-feeds");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }
        }

        // Recent posts are removed unless the RECENTPOSTS.VISIBLE preference is on; it is off by
        // default.
        if("chuansong.me".equals(MyReaderHelper.getHostDomain(pageUrl)) && !PreferencesUtils.getBoolean(context, "RECENTPOSTS.VISIBLE", false)){
            Elements a = result.select("div.RecentPosts");
            if (a != null && a.size() > 0) {
                for(Element e : a){
                    remove(e);
                }
            }
        }

        // options is null when the caller passes null and on every nested beautify call, so these
        // removals need a SaverOptions that asks for them.
        if(options != null && options.deleteRelates()){
            Elements e = result.select("div.mobile-ad");
            if (e != null && e.size() > 0) {
                for(Element a : e){
                    remove(a);
                }
            }

            Elements dls = result.select("div.relates");
            if (dls != null && dls.size() > 0) {
                for(Element a : dls){
                    remove(a);
                }
            }
        }

        return result;
    }

    /**
     * Blocks the calling thread for nTime ms. On interrupt the trace is printed, and since
     * Thread.sleep clears the flag when it throws, the interrupt is not kept.
     */
    private static void sleep(int nTime){
        try {
            Thread.sleep(nTime);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * Queues the load on the view's message queue after delayMillis and returns at once. Both
     * arguments are final so the anonymous Runnable can capture them.
     */
    private static void loadUrlDelayed(final WebView webview, final String url, long delayMillis){
        webview.postDelayed(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl(url);
            }
        }, delayMillis);
    }


    /**
     * Treats null and an empty list alike, so callers can skip separate null checks.
     */
    public static boolean isEmpty(Elements doc){
        if(doc == null || doc.size() == 0)
            return true;

        return false;
    }


    /**
     * e must not be null. Returns false, changing nothing, only when e has no parent, as with a
     * document root or a node already removed. Otherwise it detaches e and returns true.
     */
    public static boolean remove(Element e){
        if(e.parent() == null)
            return false;
        if(e.parent().children().contains(e))
            e.remove();

        return true;
    }
    /**
     * Null counts as already done and returns true. Otherwise jsoup detaches every element in the
     * list from its parent.
     */
    public static boolean remove(Elements eles){
        if(eles == null)
            return true;

        eles.remove();

        return true;
    }

    /**
     * Does nothing for a null or empty list; otherwise every element in the list takes the new tag
     * name.
     */
    public static void rename(Elements eles, String name){
        if(!isEmpty(eles))
            eles.tagName(name);
    }


}
