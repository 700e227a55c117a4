package com.dalteria.myreader.api.html;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jfinal.kit.Kv;
import com.jfinal.template.Engine;
import com.jfinal.template.Template;
import com.jfinal.template.source.FileSource;
import com.dalteria.myreader.api.html.entry.FormatterEntry;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.app.LogHandler;
import com.dalteria.myreader.core.DirectoryHelper;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.preference.ComplexPreferences;
import com.dalteria.myreader.preference.PreferenceHost;
import com.dalteria.myreader.utils.DateUtils;
import com.dalteria.myreader.utils.FileUtils;
import com.dalteria.myreader.utils.NetUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 按站点规则提取网页标题、作者、日期、正文和评论，并套用模板重新生成html
 */
public class HtmlMaker {
	public static String FEEDNEWS_URL = "https://repo.example/htmlmarker/HtmlMaker.json";
	private static Map<String, FormatterEntry> formatEntryMap = new LinkedHashMap<>();

	public static String beautifulHtml(Context context, String html, String html_url) {
		try {
			if (PreferencesUtils.getBoolean(context, "offline_beautiful_html", true) == false) {
				return null;
			}
			if (StringUtils.isBlank(html) || html.contains("@读乐乐App")) {
				return null;
			}
			if (DirectoryHelper.isOptimizedRead(html_url, 0) == false) {
				return null;
			}

			String newHtml = formatEntry(context, html, html_url);
			if (StringUtils.isNotBlank(newHtml)) {
				return newHtml;
			}

			String domain = MyReaderHelper.getHostDomain(html_url);
			if ("cnbeta.com".equals(domain)) {
				return format_cnbeta(context, html, html_url);
			}
			if ("ithome.com".equals(domain)) {
				return format_ithome(context, html, html_url);
			}
			if ("jianshu.com".equals(domain)) {
				return format_jianshu(context, html, html_url);
			}
			if ("zhangzs.com".equals(domain)) {
				return format_zhangzs(context, html, html_url);
			}
			if (PatternUtils.isZhangzisi(domain)) {
				return format_zhangzishi(context, html, html_url);
			}
			if ("wallstreetcn.com".equals(domain)) {
				return format_wallstreetcn(context, html, html_url);
			}
			if ("awtmt.com".equals(domain)) {
				return format_awtmt(context, html, html_url);
			}
			if ("bh.sb".equals(domain) || "bohaishibei.com".equals(domain)) {
				return format_bohaishibei(context, html, html_url);
			}
			if ("thepaper.cn".equals(domain)) {
				return format_thepaper(context, html, html_url);
			}
			if ("36kr.com".equals(domain)) {
				return format_36k(context, html, html_url);
			}
			if ("infoq.com".equals(domain)) {
				return format_infoq(context, html, html_url);
			}
			if ("dapenti.com".equals(domain)) {
				return format_dapenti(context, html, html_url);
			}
			if ("jandan.net".equals(domain)) {
				return format_jandan(context, html, html_url);
			}
			if ("fulibus.net".equals(domain)) {
				return format_fulibus(context, html, html_url);
			}
			if ("douban.com".equals(domain)) {
				return format_douban(context, html, html_url);
			}
			if ("coyee.com".equals(domain)) {
				return format_coyee(context, html, html_url);
			}
			if ("qq.com".equals(domain)) {
				return format_qq(context, html, html_url);
			}
			if ("sina.com".equals(domain)) {
				return format_sina(context, html, html_url);
			}
			if ("hexun.com".equals(domain)) {
				return format_hexun(context, html, html_url);
			}
			if ("21jingji.com".equals(domain)) {
				return format_21jingji(context, html, html_url);
			}
			if ("eeo.com".equals(domain)) {
				return format_eeo(context, html, html_url);
			}
			if ("china.com".equalsIgnoreCase(domain)) {
				return format_china(context, html, html_url);
			}
			if ("ynet.cn".equalsIgnoreCase(domain)) {
				return format_ynet(context, html, html_url);
			}
			if ("kankanews.com".equals(domain)) {
				return format_kankanews(context, html, html_url);
			}
			if ("oschina.net".equals(domain)) {
				return format_oschina(context, html, html_url);
			}
			if ("eastday.com".equals(domain)) {
				return format_eastday(context, html, html_url);
			}
			if ("people.com".equals(domain)) {
				return format_people(context, html, html_url);
			}
			if ("xinhuanet.com".equals(domain)) {
				return format_xinhuanet(context, html, html_url);
			}
			if ("cctv.com".equals(domain)) {
				return format_cctv(context, html, html_url);
			}
			if ("cri.cn".equals(domain)) {
				return format_cri(context, html, html_url);
			}
			if ("ce.cn".equals(domain)) {
				return format_ce(context, html, html_url);
			}
			if ("sohu.com".equals(domain)) {
				return format_sohu(context, html, html_url);
			}
			if ("youth.cn".equals(domain)) {
				return format_youth(context, html, html_url);
			}
			if ("jobbole.com".equals(domain)) {
				return format_jobbole(context, html, html_url);
			}
			if ("jiemian.com".equals(domain)) {
				return format_jiemian(context, html, html_url);
			}
			if ("qudong.com".equals(domain)) {
				return format_qudong(context, html, html_url);
			}
			if ("weibo.cn".equals(domain)) {
				return format_weibo(context, html, html_url);
			}
			if ("whb.cn".equals(domain)) {
				return format_whb(context, html, html_url);
			}
			if ("aigupiao.com".equals(domain)) {
				return format_aigupiao(context, html, html_url);
			}
			if (PatternUtils.isStartWithBaiduKnowpage(html_url)) {
				return format_bdKnowpage(context, html, html_url);
			}

			if (PatternUtils.isStartWithBaijiahao(html_url)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}

				String notice_title = document.title();
				String notice_date = document.select("div.article-source").text();
				String notice_author = document.select("p.author-name").text().trim();
				String notice_content = document.select("div.article-content").outerHtml();
				return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
			}
			if ("laruence.com".equals(domain)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}

				String notice_title = document.title();
				String notice_author = "Laruence";
				String notice_date = "";
				String notice_content = document.select("div.type-post").select("p").outerHtml();

				return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
			}

			if (PatternUtils.isStartWithHost("movie.douban.com", html_url)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}

				String notice_title = document.title();
				String notice_date = "";
				String notice_author = document.select("header.main-hd").text();
				String notice_content = document.select("div#link-report").outerHtml();
				if (StringUtils.isBlank(notice_content)) {
					notice_content = document.select("div.main-bd").outerHtml();
				}
				return createHtml(context, html_url, notice_title, notice_date, notice_author, notice_content);
			}
			if ("geekpark.net".equals(domain)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}
				String notice_title = document.title();
				String notice_date = document.select("span.release-date").text();
				String notice_author = document.select("a.author").text();
				String notice_content = document.select("div#article-body").outerHtml();
				if (StringUtils.isBlank(notice_content)) {
					notice_content = document.select("div.article-content").outerHtml();
				}
				return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
			}

			if ("sspai.com".equals(domain)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}

				String notice_title = document.title();
				String notice_author = "";
				String notice_date = "";
				Elements elements = document.select("div.meta");
				if (!isEmpty(elements)) {
					notice_author = elements.select("h4 > a").text();
					notice_date = elements.select("time").text();
					if (!StringUtils.isBlank(notice_date)) {
						notice_date = com.dalteria.myreader.utils.DateUtils.format(notice_date, "yyyyMMddHHmmss",
								"yyyy-MM-dd HH:mm:ss");
					}
				}
				String notice_content = document.select("div#article-content").outerHtml();
				if (StringUtils.isBlank(notice_content)) {
					notice_content = document.select("div.article-content").outerHtml();
				}
				if (StringUtils.isBlank(notice_content)) {
					notice_content = document.select("div.content").outerHtml();
				}
				return createHtml(context, html_url, notice_title, notice_author, notice_date,
						notice_content + "\n\n" + document.select("div.comment-box").outerHtml());
			}

			if ("androidweekly.io".equals(domain)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}

				String notice_title = document.title();
				String notice_author = "androidweekly.io";
				String notice_date = "";
				Elements elements = document.select("div.meta");
				if (!isEmpty(elements)) {
					notice_date = elements.select("span.date").text();
				}
				String notice_content = document.select("div.content").outerHtml();

				if (StringUtils.isBlank(notice_content)) {
					notice_content = document.select("div.post-entry").outerHtml();
				}
				if (StringUtils.isBlank(notice_content)) {
					notice_content = document.select("body").outerHtml();
				}
				return createHtml(context, html_url, notice_title, notice_author, notice_date,
						notice_content + "\n\n" + document.select("div.gitment-container").outerHtml());
			}

			if ("newseed.cn".equals(domain)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}

				String notice_title = document.title();
				String notice_author = "";
				String notice_date = "";
				Elements elements = document.select("div.news-show-title");
				if (!isEmpty(elements)) {
					notice_date = document.select("span.date").text();
					notice_author = document.select("span.author").text();
				}

				String notice_content = document.select("div#news-content").outerHtml();
				if (StringUtils.isBlank(notice_content)) {
					notice_content = document.select("div.news-content").outerHtml();
				}
				return createHtml(context, html_url, notice_title, notice_author, notice_date,
						notice_content + "\n\n" + document.select("div.comment-list").outerHtml());
			}
			if ("netsmell.com".equals(domain)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}
				Elements aspectRatioFigures = document.select("figure.aspectRatioFigure");
				if (aspectRatioFigures != null && aspectRatioFigures.size() > 0) {
					Elements element = aspectRatioFigures.select("div.aspectRatioPlaceholder");
					if (!isEmpty(element)) {
						element.removeAttr("class");
					}
					element = aspectRatioFigures.select("div.aspectRatioPlaceholder-fill");
					if (!isEmpty(element)) {
						element.remove();
					}
					element = aspectRatioFigures.select("div.progressiveMedia");
					if (!isEmpty(element)) {
						element.removeAttr("class");
					}

					element = aspectRatioFigures.select("img.aligncenter");
					if (!isEmpty(element)) {
						element.removeAttr("class");
						imageCenter(element);
					}
				}

				String notice_title = document.title();
				String notice_content = document.select("div#content-wrapper").outerHtml();
				if (StringUtils.isBlank(notice_content)) {
					notice_content = document.select("div.post_padding.content").outerHtml();
				}
				return createHtml(context, html_url, notice_title, "", "", notice_content);

			}

			if ("engadget.com".equals(domain)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}
				String notice_title = document.title();
				String notice_author = "";
				String notice_date = "";

				Elements elements = document.select("div[class=\"t-meta-small@s t-meta@m+\"]");
				if (!isEmpty(elements)) {
					notice_date = elements.select("div.th-meta").text();
					notice_author = elements.select("a.th-meta").text();
				}

				String notice_content = document.select("div.article-text").outerHtml();

				if (StringUtils.isBlank(notice_content)) {
					notice_content = document.select("div#page_body").outerHtml();
				}
				return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
			}
			if ("techweb.com.cn".equals(domain) || "techweb.com".equals(domain)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}
				String notice_title = document.title();
				String notice_author = document.select("span.from").text();
				String notice_date = document.select("span.time").text();
				String notice_content = document.select("div#content").outerHtml();
				return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
			}
			if ("yixieshi.com".equals(domain)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}

				Elements image_packages = document.select("div.image-package");
				if (image_packages != null && image_packages.size() > 0) {
					for (Element element : image_packages) {
						element.removeAttr("class");
						element.removeAttr("style");
						document.select("img[data-lazy-type=\"image\"]").remove();

						if (!isEmpty(image_packages.select("center"))) {
							image_packages.select("center").tagName("div");
						}
						if (!isEmpty(image_packages.select("noscript"))) {
							image_packages.select("noscript").tagName("div");
						}
						if (!isEmpty(image_packages.select("img"))) {
							imageCenter(image_packages.select("img"));
						}
					}
				}
				Elements element = document.select("img.lazy");
				if (!isEmpty(element)) {
					element.remove();
				}

				element = document.select("noscript");
				if (!isEmpty(element)) {
					element.tagName("div");
				}

				String notice_title = document.title();
				String notice_author = "";
				String notice_date = document.select("div.article-meta").text();
				String notice_content = document.select("article.article-content").outerHtml();
				return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
			}
			if ("technode.com".equals(domain)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}

				String notice_title = document.title();
				String notice_author = "";
				String notice_date = "";

				Elements elements = document.select("header");
				if (isEmpty(elements)) {
					elements = document.select("div.meta-info");
				}
				if (elements != null && elements.size() > 0) {
					notice_date = elements.select("time.entry-date.updated").text();
					notice_author = elements.select("li.entry-category").text();
				}
				String notice_content = document.select("article.status-publish").outerHtml();
				if (StringUtils.isBlank(notice_content)) {
					notice_content = document.select("article.type-post").outerHtml();
				}
				if (StringUtils.isBlank(notice_content)) {
					notice_content = document.select("article.post").outerHtml();
				}

				if (StringUtils.isBlank(notice_content)) {
					notice_content = document.select("article.format-standard").outerHtml();
				}
				return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);

			}
			if ("ifanr.com".equals(domain)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}
				String notice_title = document.title();
				String notice_author = "爱范儿";
				String notice_date = "";
				Elements elements = document.select("div.entry-meta");
				if (!isEmpty(elements)) {
					notice_author = elements.select("span.author").text();
					notice_date = elements.select("span.date").text();
				}
				String notice_content = document.select("div.entry-content").outerHtml();
				return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
			}
			if ("techug.com".equals(domain)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}
				Elements element = document.select("div.aspectRatioPlaceholder-fill");
				if (!isEmpty(element)) {
					element.remove();
				}

				String notice_title = document.title();
				String notice_author = "程序师";
				String notice_date = "";
				String notice_content = document.select("div.entry-content").outerHtml();
				return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
			}
			if ("ftchinese.com".equals(domain)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}

				Elements element = document.select("div.aspectRatioPlaceholder-fill");
				if (!isEmpty(element)) {
					element.remove();
				}

				String notice_title = document.title();
				String notice_author = document.select("span.story-author").text();
				String notice_content = document.select("div.story-body").outerHtml();
				if (StringUtils.isBlank(notice_content)) {
					notice_content = document.select("div#story-body-container").outerHtml();
				}
				String notice_date = "";
				notice_content = notice_content + "\n\n" + document.select("div#allcomments").outerHtml();
				return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);

			}

			if (PatternUtils.isStartWithHost("www.zhihu.com/question/", html_url)) {
				return format_zhihu_question(context, html, html_url);
			}
			if (PatternUtils.isStartWithHost("m.sohu.com", html_url)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}
				String notice_title = document.title();
				String notice_author = document.select("header.name").text().trim();
				String notice_date = document.select("footer.time").text().trim();
				String notice_content = document.select("section#articleContent").outerHtml();
				return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
			}

			if (PatternUtils.isStartWithZhihuZhuanlan(html_url)) {
				Document document = Jsoup.parse(html, html_url);
				Elements scripts = document.select("script");
				if (scripts != null && scripts.size() > 0) {
					for (Element script : scripts) {
						script.remove();
					}
				}

				Elements figures = document.select("figure");
				if (figures != null && figures.size() > 0) {
					for (Element figure : figures) {
						figure.select("noscript").remove();
						figure.select("div.VagueImage-mask").remove();
						figure.select("div.VagueImage").tagName("img");
						figure.select("figcaption").tagName("p").attr("align", "center");

						String img_data_src = figure.select("img.VagueImage").attr("data-src");
						figure.select("img.VagueImage").attr("src", img_data_src);
						imageCenter(figure.select("img.VagueImage"));
						figure.select("img.VagueImage").removeAttr("class");
						figure.tagName("div");
					}
				}

				String notice_title = document.title();
				String notice_author = document.select("a.UserLink-link").text().trim();
				String notice_date = "";
				String notice_content = document.select("div.Post-RichText").outerHtml();
				return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
			}

		} catch (Exception e) {
			CrashHandler.getInstance().handleException(e);
		}
		return null;
	}

	private static String formatEntry(Context context, String html, String html_url) throws Exception {
		if (formatEntryMap == null || formatEntryMap.isEmpty()) {
			initFormatEntryMap(context);
		}
		if (formatEntryMap == null || formatEntryMap.isEmpty()) {
			return null;
		}
		FormatterEntry entry = null;
		try {
			URL url = new URL(html_url);
			entry = formatEntryMap.get(url.getHost());
		} catch (Exception e) {
			CrashHandler.getInstance().handleException(e);
		}
		if (entry == null) {
			String domain = MyReaderHelper.getHostDomain(html_url);
			entry = formatEntryMap.get(domain);
		}
		if (entry == null) {
			return null;
		}

		org.jsoup.nodes.Document document = Jsoup.parse(html, html_url);
		if (entry.isScript_remove()) {
			Elements scripts = document.select("script");
			if (scripts != null && scripts.size() > 0) {
				for (Element script : scripts) {
					script.remove();
				}
			}
		}
		if (entry.getRemove_tags() != null && entry.getRemove_tags().length > 0) {
			String[] remove_tags = entry.getRemove_tags();
			for (String remove_tag : remove_tags) {
				Elements element = document.select(remove_tag);
				if (!WebViewHelper.isEmpty(element)) {
					element.remove();
				}
			}
		}

		String notice_title = extractEntry(document, entry.getTitle_select(), false);
		notice_title = StringUtils.isBlank(notice_title) ? document.title() : notice_title;

		String notice_author = extractEntry(document, entry.getAuthor_select(), false);
		notice_author = notice_author == null ? "" : notice_author;

		String notice_date = extractEntry(document, entry.getDate_select(), false);
		if (StringUtils.isNotBlank(notice_date)) {
			notice_date = notice_date.replaceAll("[^0-9]", "");
			Date date = DateUtils.parser(notice_date);
			if (date != null) {
				notice_date = DateUtils.format(date, "yyyy-MM-dd");
			} else {
				notice_date = com.dalteria.myreader.utils.DateUtils.format(notice_date, "yyyyMMddHHmmss",
						"yyyy-MM-dd HH:mm:ss");
			}
		}

		String notice_content = extractEntry(document, entry.getContent_select(), true);
		notice_content = notice_content == null ? "" : notice_content;
		String notice_comments = extractEntry(document, entry.getComments_select(), true);
		notice_comments = notice_comments == null ? "" : notice_comments;

		return createHtml(context, html_url, notice_title, notice_author, notice_date,
				notice_content + "\n" + notice_comments);
	}

	private static String extractEntry(Document document, String[] select, boolean isHtml) {
		try {
			if (select == null || select.length == 0) {
				return null;
			}
			for (String sel : select) {
				String text = isHtml ? document.select(sel).outerHtml() : document.select(sel).text();
				if (StringUtils.isNotBlank(text)) {
					return text;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	private static void initFormatEntryMap(Context context) throws IOException {
		final ComplexPreferences cp = ComplexPreferences.getComplexPreferences(context, "PreferenceHost");
		Map<String, ?> all = cp.getAll();
		Set<String> keys = all.keySet();
		for (String key : keys) {
			PreferenceHost host = cp.getObject(key, PreferenceHost.class);
			if (host == null) {
				continue;
			}
			formatEntryMap.put(key, host.getFormatterEntry());
		}
		if (!formatEntryMap.isEmpty()) {
			return;
		}
		final File file = new File(DirectoryHelper.getCacheFolder(), "HtmlMarker.json");

		boolean onWifi = NetUtils.isWifi(context);
		if (onWifi == false || DateUtils.hourAgo(file.lastModified()) < 72) {
			if (file.exists() && file.length() > 0) {
				String fileContent = FileUtils.readFileToString(file, "utf8");
				formatEntryMap = new Gson().fromJson(fileContent, new TypeToken<Map<String, FormatterEntry>>() {
				}.getType());
			}
			return;
		}
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					boolean network_connected = NetUtils.isConnected(context);
					if (network_connected == false) {
						return "网络未连接";
					}

					LogHandler.debug("开始更新HtmlMarker.json文件。。。");
					String feedNews = MyReaderHelper.getHtml(params[0]);
					if (feedNews.contains("404: Not Found") || StringUtils.isEmpty(feedNews.trim())) {
						return "没有新鲜事";
					}
					formatEntryMap = new Gson().fromJson(feedNews, new TypeToken<Map<String, FormatterEntry>>() {
					}.getType());

					FileUtils.writeStringToFile(file, feedNews, "utf8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
			}
		}.execute(FEEDNEWS_URL);
	}

	private static String format_zhihu_question(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		Elements elements = document.select("div#focusslide");
		if (!isEmpty(elements)) {
			elements.remove();
		}
		elements = document.select("blockquote");
		if (!isEmpty(elements)) {
			elements.remove();
		}

		String title = document.select("h1.QuestionHeader-title").text();

		StringBuffer sb = new StringBuffer();
		Elements notice_ansers = document.select("div.AuthorInfo-content");
		Elements notice_bodies = document.select("div.RichContent");
		for (int i = 0; i < notice_ansers.size(); i++) {
			sb.append(notice_ansers.get(i).text());
			sb.append("\r\n");

			sb.append(i < notice_bodies.size() ? notice_bodies.get(i).text() : "");
			sb.append("\r\n");

			sb.append("<b/>");
			sb.append("<p/>");
		}
		String notice_comments = document.select("div#comments").outerHtml();
		return createHtml(context, html_url, title, "", "", sb + "\n\n" + notice_comments);
	}

	private static String format_fulibus(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		Elements elements = document.select("div#focusslide");
		if (!isEmpty(elements)) {
			elements.remove();
		}
		elements = document.select("blockquote");
		if (!isEmpty(elements)) {
			elements.remove();
		}

		String notice_title = document.title();
		String notice_author = document.select("div.article-meta").text();
		String notice_content = document.select("article.article-content").outerHtml();
		if (StringUtils.isBlank(notice_content)) {
			notice_content = document.select("div.content").outerHtml();
		}

		if (StringUtils.isBlank(notice_content)) {
			notice_content = document.select("div.content-wrap").outerHtml();
		}
		String notice_date = "";
		notice_content = notice_content + "\n\n" + document.select("div#comments").outerHtml();
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);

	}

	private static String format_jiemian(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_author = "";
		String notice_date = "";
		String notice_content = "";
		String notice_comments = "";
		if (PatternUtils.isStartWithHost("m.jiemian.com", html_url)) {
			notice_date = document.select("span.date").text();
			notice_author = document.select("span.user").text();
			notice_content = document.select("div.article-content").outerHtml();
			if (StringUtils.isBlank(notice_content)) {
				notice_content = document.select("div.article-main").outerHtml();
			}
			notice_comments = document.select("div.msg").outerHtml();
		} else {
			notice_date = document.select("div.article-info").text();
			notice_content = document.select("div.article-content").outerHtml();
			if (StringUtils.isBlank(notice_content)) {
				notice_content = document.select("div.article-main").outerHtml();
			}
			if (StringUtils.isBlank(notice_content)) {
				notice_content = document.select("div.article-view").outerHtml();
			}
			notice_comments = document.select("dl.jm-comments").outerHtml();
		}

		return createHtml(context, html_url, notice_title, notice_author, notice_date,
				notice_content + "\n" + notice_comments);
	}

	private static String format_bdKnowpage(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		Elements elements = document.select("div#focusslide");
		if (!isEmpty(elements)) {
			elements.remove();
		}
		elements = document.select("blockquote");
		if (!isEmpty(elements)) {
			elements.remove();
		}

		String notice_title = document.title();
		String notice_author = document.select("div.article-meta").text();

		StringBuffer sb = new StringBuffer();
		sb.append(document.select("div.description").outerHtml());
		sb.append("<br/>");
		sb.append("<p/>");

		Elements notice_ansers = document.select("reply-item");
		for (int i = 0; i < notice_ansers.size(); i++) {
			Element answer = notice_ansers.get(i);

			sb.append(answer.select("div.reply-author").outerHtml());
			sb.append("<br/>");
			sb.append(answer.select("div.desc-word").outerHtml());
			sb.append("<br/>");

			sb.append("<p/>");
			sb.append("<p/>");
		}
		String notice_date = "";
		String notice_comments = document.select("div#comments").outerHtml();
		return createHtml(context, html_url, notice_title, notice_author, notice_date,
				sb.toString() + "\n\n" + notice_comments);
	}

	private static String format_aigupiao(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}

		if (PatternUtils.isStartWithHost("mobile.aigupiao.com", html_url)) {
			Elements newsContentBox = document.select("div.newsContentBox");
			if (!isEmpty(newsContentBox)) {
				document.select("div.newsContentBox").removeAttr("style");
			}
			String notice_title = document.select("h4#_det_title").text();
			String notice_author = document.select("div.news_contentSource").text();
			String notice_date = "";
			String notice_content = document.select("div.newsContentBox").outerHtml();
			notice_content = StringUtils.isBlank(notice_content)
					? document.select("div#story-body-container").outerHtml()
					: notice_content;
			String notice_comments = document.select("div.comments-list").outerHtml();
			notice_content = notice_content + "\n\n" + notice_comments;
			return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
		}
		Elements newsContentBox = document.select("div.newsContentBox");
		if (!isEmpty(newsContentBox)) {
			document.select("div.newsContentBox").removeAttr("style");
		}

		String notice_title = document.title();
		String notice_author = document.select("div.info_detail_name").text();
		String notice_date = "";
		String notice_content = document.select("div.detail_cont_wrap").outerHtml();
		if (StringUtils.isBlank(notice_content)) {
			notice_content = document.select("div.live_share_wrap").outerHtml();
		}
		String notice_comments = document.select("ul.hot_comment_box").outerHtml();
		if (StringUtils.isBlank(notice_comments)) {
			notice_comments = document.select("li.first_level_comment").outerHtml();
		}

		notice_content = notice_content + "\n\n" + notice_comments;
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
	}

	private static String format_weibo(Context context, String html, String html_url) throws Exception {
		if (PatternUtils.isStartWithHost("card.weibo.com", html_url)) {
			Document document = Jsoup.parse(html, html_url);
			String notice_title = document.select("h2.f-art-tit").text().trim();
			String notice_date = document.select("div.time").text();
			String notice_author = document.select("div.name.m-text-cut").text().trim();
			String notice_content = document.select("div.f-art").outerHtml();
			if (StringUtils.isEmpty(notice_content)) {
				notice_content = document.select("div.art-con-new").outerHtml();
			}
			return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
		}
		if (PatternUtils.isStartWithHost("media.weibo.cn", html_url)) {
			Document document = Jsoup.parse(html, html_url);
			Elements scripts = document.select("script");
			if (scripts != null && scripts.size() > 0) {
				for (Element script : scripts) {
					script.remove();
				}
			}

			Elements elemnts = document.select("div.f-art");
			if (!isEmpty(elemnts)) {
				document.select("div.f-art").removeAttr("style");
			}
			elemnts = document.select("p:matchesOwn((?is)\u00A0)");
			if (!isEmpty(elemnts)) {
				elemnts.remove();
			}

			String notice_title = document.select("h2.m-text-cut-2").text().trim();
			String notice_date = document.select("div.time").text();
			String notice_author = document.select("div.name.m-text-cut").text().trim();
			String notice_content = document.select("div.f-art").outerHtml();
			if (StringUtils.isEmpty(notice_content)) {
				notice_content = document.select("div.art-con").outerHtml();
			}
			return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
		}
		if (PatternUtils.isStartWithHost("weibo.com/ttarticle/", html_url)) {
			Document document = Jsoup.parse(html, html_url);
			Elements scripts = document.select("script");
			if (scripts != null && scripts.size() > 0) {
				for (Element script : scripts) {
					script.remove();
				}
			}
			String notice_title = document.select("div.title").text().trim();
			String notice_date = document.select("span.time").text();
			String notice_author = document.select("em.W_autocut").text().trim();
			String notice_content = document.select("div.WB_editor_iframe").outerHtml();
			return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
		}
		if (PatternUtils.isStartWithHost("m.weibo.cn", html_url)) {
			Document document = Jsoup.parse(html, html_url);
			Elements scripts = document.select("script");
			if (scripts != null && scripts.size() > 0) {
				for (Element script : scripts) {
					script.remove();
				}
			}
			String notice_date = document.select("span.time").text();
			String notice_author = document.select("h3.m-text-cut").text().trim();
			String notice_content = document.select("div.weibo-text").outerHtml();
			String notice_text = document.select("div.weibo-text").text().trim();
			String notice_title = notice_text.length() > 10 ? notice_text.substring(0, 10) : "微博正文";
			return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);

		}
		return null;
	}

	private static String format_whb(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_author = "";
		String notice_date = document.select("div.info.link > span").text();
		String notice_content = document.select("article > p").outerHtml();

		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_qudong(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = document.select("span#pubtime").text();

		String notice_author = document.select("a.zhuanlanming").text();
		String notice_content = document.select("div.news_right").outerHtml();

		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_jobbole(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_author = "伯乐在线";
		String notice_date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String notice_content = document.select("div.entry").outerHtml();
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_youth(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = document.select("span#pubtime").text();
		String notice_author = document.select("div#source").text();
		String notice_content = document.select("div#content").outerHtml();
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.ui-article-detail").outerHtml();
		}
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.content1").outerHtml();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_ce(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = document.select("span#articleTime").text();
		if (StringUtils.isEmpty(notice_date)) {
			notice_date = document.select("div.acreatedtime").text();
		}
		String notice_author = document.select("div#asource").text();

		String notice_content = "";
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.text_area").outerHtml();
		}
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.TRS_Editor").outerHtml();
		}
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.content").outerHtml();
		}
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div#articleText").outerHtml();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_sohu(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = document.select("span#news-time").text();
		if (StringUtils.isEmpty(notice_date)) {
			notice_date = document.select("div.acreatedtime").text();
		}
		String notice_author = document.select("div#asource").text();

		String notice_content = document.select("div.display-content").outerHtml();
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("article#articleContent").outerHtml();
		}
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("article.article-content").outerHtml();
		}
		if (StringUtils.isEmpty(notice_content)) {
			document.select("article.article-content").outerHtml();
		}
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.article-main").outerHtml();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_cri(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = document.select("div#acreatedtime").text();
		if (StringUtils.isEmpty(notice_date)) {
			notice_date = document.select("div.acreatedtime").text();
		}
		String notice_author = document.select("div#asource").text();
		String notice_content = "";
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.text_area").outerHtml();
		}
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div#abody").outerHtml();
		}
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.abody").outerHtml();
		}
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div#webBody").outerHtml();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_cctv(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = document.select("p.info").text();
		if (StringUtils.isEmpty(notice_date)) {
			notice_date = document.select("div.h-time").text();
		}
		String notice_author = "";
		String notice_content = document.select("div#text_area").outerHtml();
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.text_area").outerHtml();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_xinhuanet(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = document.select("div.m-info").text();
		if (StringUtils.isEmpty(notice_date)) {
			notice_date = document.select("div.h-time").text();
		}
		String notice_author = "";
		String notice_content = document.select("div.m-detail").outerHtml();
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_people(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = document.select("div.fl").text();
		if (StringUtils.isEmpty(notice_date)) {
			notice_date = document.select("div.box01").text();
		}
		String notice_author = "";
		String notice_content = document.select("div#rwb_zw").outerHtml();
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.box_con").text();
		}
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.text_con_left").text();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_eastday(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = document.select("div.article-src-time").text();
		if (StringUtils.isEmpty(notice_date)) {
			notice_date = document.select("span.src").text();
		}
		String notice_author = "";
		String notice_content = document.select("div#content").outerHtml();
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.article-content").text();
		}
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.J-article-content").text();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_oschina(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = document.select("div.extra").text();
		if (StringUtils.isEmpty(notice_date)) {
			notice_date = document.select("div.meta-wrap").text();
		}
		String notice_author = "";
		String notice_content = document.select("pre").outerHtml();
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div#articleContent").text();
		}
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.content").text();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_kankanews(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = document.select("div.info").text();
		if (StringUtils.isEmpty(notice_date)) {
			notice_date = document.select("div.link").text();
		}
		String notice_author = "看看新闻";
		String notice_content = document.select("article").outerHtml();
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div#container").text();
		}
		if (StringUtils.isEmpty(notice_content)) {
			notice_content = document.select("div.container").text();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_china(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		Elements element = document.select("article > p");
		if (!isEmpty(element)) {
			document.select("article > p").removeAttr("class");
		}
		String notice_title = document.title();
		String notice_date = document.select("div.info.link").text();
		if (StringUtils.isEmpty(notice_date)) {
			notice_date = document.select("div.link").text();
		}
		String notice_author = "手机中国网";
		String notice_content = document.select("article").outerHtml();
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_ynet(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		Elements element = document.select("article > p");
		if (!isEmpty(element)) {
			document.select("article > p").removeAttr("class");
		}
		String notice_title = document.title();
		String notice_date = document.select("div.info.link").text();
		if (StringUtils.isEmpty(notice_date)) {
			notice_date = document.select("div.link").text();
		}
		String notice_author = "北青网";
		String notice_content = document.select("article").outerHtml();
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_21jingji(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		Elements element = document.select("div.txtContent");
		if (!isEmpty(element)) {
			document.select("div.txtContent").removeAttr("style");
		}
		String notice_title = document.title();
		String notice_date = "";
		String notice_author = "";
		String notice_content = "";
		if (PatternUtils.isStartWithHost("m.21jingji.com", html_url)) {
			notice_date = document.select("div.newsDate").text();
			notice_author = document.select("div.newsInfo").text();
			notice_content = document.select("div.txtContent").outerHtml();
			if (StringUtils.isBlank(notice_content)) {
				notice_content = document.select("div.content-center").outerHtml();
			}
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n");
	}

	private static String format_eeo(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}

		String notice_title = document.title();
		String notice_date = "";
		String notice_author = "";
		String notice_content = "";
		String notice_comments = "";
		if (PatternUtils.isStartWithHost("m.eeo.com.cn", html_url)) {
			notice_date = document.select("span#space_zuozhe + span").text();
			notice_author = document.select("span#space_zuozhe").text();
			notice_content = document.select("div.t-neirong").outerHtml();
			if (StringUtils.isBlank(notice_content)) {
				notice_content = document.select("div.content-center").outerHtml();
			}
			notice_comments = document.select("div.comment_item").outerHtml();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date,
				notice_content + "\n" + notice_comments);

	}

	private static String format_hexun(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		Elements element = document.select("a.textbtngotoapp");
		if (!isEmpty(element)) {
			element.remove();
		}
		String notice_title = document.title();
		String notice_date = "";
		String notice_author = "";
		String notice_content = "";
		String notice_comments = "";
		if (PatternUtils.isStartWithHost("m.hexun.com", html_url)) {
			notice_date = document.select("div.dettime").text();
			notice_content = document.select("article.pbox").outerHtml();
			if (StringUtils.isBlank(notice_content)) {
				notice_content = document.select("article").outerHtml();
			}
			notice_comments = document.select("aside.commentbox").outerHtml();
		} else {
			notice_date = document.select("div.tip.fl").text();
			notice_content = document.select("div.art_context").outerHtml();
			if (StringUtils.isBlank(notice_content)) {
				notice_content = document.select("div.art_contextBox").outerHtml();
			}
			notice_comments = document.select("div.comments").outerHtml();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date,
				notice_content + "\n" + notice_comments);
	}

	private static String format_qq(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}

		Elements element = document.select("div.sizer");
		if (!isEmpty(element)) {
			document.select("div.sizer").remove();
		}
		element = document.select("picture");
		if (!isEmpty(element)) {
			document.select("picture").tagName("div");
		}

		element = document.select("img");
		imageCenter(element);

		String notice_title = document.title();
		String notice_date = "";
		String notice_author = "";
		String notice_content = "";
		String notice_comments = "";
		if (PatternUtils.isStartWithHost("xw.qq.com", html_url)) {
			notice_date = document.select("div.subtime").text();
			notice_author = document.select("a.author").text();
			notice_content = document.select("div#article_body").outerHtml();
			notice_comments = document.select("div.comments").outerHtml();
		} else if (PatternUtils.isStartWithHost("news.qq.com", html_url)) {
			notice_date = document.select("span.a_time").text();
			notice_author = document.select("span.a_source").text();
			notice_content = document.select("div#Cnt-Main-Article-QQ").outerHtml();
			notice_comments = document.select("div.comment-short").outerHtml();
		} else if (PatternUtils.isStartWithHost("new.qq.com", html_url)) {
			String yearText = document.select("div.year").text();
			String mdText = document.select("div.md").text();
			notice_date = yearText + mdText + document.select("div.time").text();
			notice_author = document.select("a.author").text();
			notice_content = document.select("div.content-article").outerHtml();
			notice_comments = document.select("div.comments").outerHtml();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date,
				notice_content + "\n" + notice_comments);

	}

	private static String format_sina(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = "";
		String notice_author = "";
		String notice_content = "";
		String notice_comments = "";
		if (PatternUtils.isStartWithHost("health.sina.com.cn", html_url)) {
			notice_date = document.select("span.pub_date").text();
			notice_author = document.select("span#media_name").text();
			notice_content = document.select("div#artibody").outerHtml();
			if (StringUtils.isBlank(notice_content)) {
				notice_content = document.select("div.blkContainer").outerHtml();
			}
			notice_comments = document.select("div.comment_item").outerHtml();
		} else if (PatternUtils.isStartWithHost("blog.sina.com.cn", html_url)) {
			notice_date = document.select("span.time").text();
			notice_author = document.select("span.a_source").text();
			notice_content = document.select("div#sina_keyword_ad_area2").outerHtml();
			if (StringUtils.isBlank(notice_content)) {
				notice_content = document.select("div.articalContent").outerHtml();
			}
		} else if (PatternUtils.isStartWithHost("tech.sina.com.cn", html_url)) {
			notice_date = document.select("div.date").text();
			notice_author = document.select("a.date-source").text();
			notice_content = document.select("div#artibody").outerHtml();
			if (StringUtils.isEmpty(notice_content)) {
				notice_content = document.select("div.article").outerHtml();
			}
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date,
				notice_content + "\n" + notice_comments);

	}

	private static String format_coyee(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = "";
		String notice_author = "";
		String notice_content = "";
		if (PatternUtils.isStartWithHost("i.jandan.net", html_url)) {
			notice_date = document.select("div.postinfo").text();
			notice_content = document.select("div.entry").outerHtml();
		} else {
			notice_date = document.select("div.time_s").text();
			notice_content = document.select("div.post > p").outerHtml();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);

	}

	private static String format_douban(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = "";
		String notice_author = "";
		String notice_content = "";
		if (PatternUtils.isStartWithHost("m.douban.com", html_url)) {
			notice_date = document.select("span.pub-date").text();
			notice_author = document.select("a.note-author").text();
			notice_content = document.select("div.note").outerHtml();
		} else {
			notice_date = document.select("span.timestamp").text();
			notice_author = document.select("span.info").text();
			notice_content = document.select("section.note-content").outerHtml();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);

	}

	private static String format_jandan(Context context, String html, String html_url) throws Exception {
		if (PatternUtils.isStartWithHost("i.jandan.net/pic", html_url)) {
			return null;
		}
		if (PatternUtils.isStartWithHost("i.jandan.net/top", html_url)) {
			return null;
		}
		if (PatternUtils.isStartWithHost("i.jandan.net/ooxx", html_url)) {
			return null;
		}
		if (PatternUtils.isStartWithHost("i.jandan.net/duan", html_url)) {
			return null;
		}

		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}

		String notice_title = document.title();
		String notice_date = "";
		String notice_author = "";
		String notice_content = "";
		String notice_comments = "";
		if (PatternUtils.isStartWithHost("i.jandan.net", html_url)) {
			Elements element = document.select("h1.thetitle");
			if (!isEmpty(element)) {
				document.select("h1.thetitle").remove();
			}
			notice_content = document.select("div.entry").outerHtml();
			notice_comments = document.select("div.comments").outerHtml();
			if (StringUtils.isBlank(notice_comments)) {
				notice_comments = document.select("div#comments").outerHtml();
			}
		} else {
			notice_content = document.select("div.post").outerHtml();
			notice_comments = document.select("ol.commentlist").outerHtml();
		}
		notice_content = StringUtils.isBlank(notice_content) ? document.select("body").select("video").outerHtml()
				: notice_content;
		notice_content = notice_content + "\n\n" + notice_comments;

		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
	}

	private static String format_dapenti(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		scripts = document.select("ins");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}

		Elements element = document.select("p");
		if (!isEmpty(element)) {
			for (Element temp : element) {
				if (!isEmpty(temp.select("img"))) {
					continue;
				}
				if (temp.getAllElements() != null && temp.getAllElements().size() > 1) {
					continue;
				}
				if (StringUtils.isBlank(temp.text()) || StringUtils.isBlank(temp.text().trim())) {
					temp.remove();
				}
			}
		}

		String notice_title = document.title();
		String notice_date = document.select("span.heading_author").text().replaceAll("[^0-9]", "");
		String notice_author = document.select("span.editorlink").text().trim();
		String notice_content = document.select("body > p").outerHtml();

		notice_content = StringUtils.isBlank(notice_content) ? document.select("body").select("video").outerHtml()
				: notice_content;
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
	}

	private static String format_infoq(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = document.select("span.heading_author").text().replaceAll("[^0-9]", "");
		String notice_author = document.select("span.editorlink").text().trim();
		String notice_content = document.select("div.article_content").outerHtml();
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
	}

	private static String format_36k(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}

		Elements elements = document.select("span.load-html-img");
		if (elements != null && elements.size() > 0) {
			for (Element element : elements) {
				element.removeAttr("class");
			}
		}

		elements = document.select("img[data-src]");
		if (elements != null && elements.size() > 0) {
			for (Element element : elements) {
				String data_src = element.attr("data-src");
				element.attr("src", data_src);
				element.removeAttr("onload");
				element.removeAttr("style");
				element.removeAttr("data-img-size-val");
			}
		}

		String notice_title = document.title();
		String notice_author = "";
		String notice_date = "";
		notice_date = document.select("span.author-update-time").text();
		if (StringUtils.isBlank(notice_date)) {
			notice_date = document.select("abbr.time").text();
		}
		if (StringUtils.isBlank(notice_date)) {
			notice_date = document.select("span.time").text();
		}
		notice_author = document.select("span.author-nickname").text();
		if (StringUtils.isBlank(notice_author)) {
			notice_author = document.select("span.author-name").outerHtml();
		}
		String fontStyle = "font-size:16px";
		document.select("div.summary").attr("style", fontStyle);
		String notice_content = document.select("div.content").outerHtml();
		if (StringUtils.isBlank(notice_content)) {
			notice_content = document.select("div#body-content").outerHtml();
		}
		if (StringUtils.isBlank(notice_content)) {
			notice_content = document.select("section.textblock").outerHtml();
		}
		if (StringUtils.isBlank(notice_content)) {
			notice_content = document.select("div.content-font").outerHtml();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);

	}

	private static String format_thepaper(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		Elements elements = document.select("div[style=\"display: block\"]");
		if (!isEmpty(elements)) {
			elements.remove();
		}
		elements = document.select("div[class=\"contheight\"]");
		if (!isEmpty(elements)) {
			elements.tagName("p").attr("style", "font-size:18px;");
		}

		String notice_title = document.title();
		String notice_author = "";

		Elements divnews = document.select("div.news_content");
		if (divnews == null) {
			divnews = document.select("body");
		}
		Elements divabout = divnews.select("p.about_news");

		String notice_date = divabout.text();
		String notice_content = document.select("div.news_part_father").outerHtml();
		notice_content = StringUtils.isBlank(notice_content)
				? document.select("div.news_part.news_part_limit").outerHtml()
				: notice_content;

		Elements hot_talkElement = document.select("div.news_ul.hot_talk");
		String notice_comments = hot_talkElement.outerHtml();

		return createHtml(context, html_url, notice_title, notice_author, notice_date,
				notice_content + "\n\n" + notice_comments);
	}

	private static String format_bohaishibei(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		Elements descriptions = document.select("ul.article-meta > li");
		String notice_date = "";
		if (!isEmpty(descriptions)) {
			notice_date = descriptions.first().text();
		}
		String notice_author = "";
		String notice_content = document.select("article.article-content").outerHtml();
		if (StringUtils.isBlank(notice_content)) {
			notice_content = document.select("div.content").outerHtml();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n\n");
	}

	private static String format_wallstreetcn(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_author = document.select("span.author-name").text();
		if (StringUtils.isBlank(notice_author)) {
			notice_author = document.select("span.line-clamp").text();
		}
		String notice_date = "";
		String notice_content = document.select("div.article_content").outerHtml();
		if (StringUtils.isBlank(notice_content)) {
			notice_content = document.select("div.articleDetail").outerHtml();
		}
		String notice_comments = document.select("div.article_comments").outerHtml();
		notice_comments = StringUtils.isBlank(notice_comments) ? document.select("div.comments-item").outerHtml()
				: notice_comments;
		return createHtml(context, html_url, notice_title, notice_author, notice_date,
				notice_content + "\n\n" + notice_comments);
	}

	private static String format_awtmt(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_date = document.select("span.article-create-time").text();
		String notice_author = document.select("a.article-author-name").text();
		String notice_content = document.select("div.-article-content").outerHtml();
		if (StringUtils.isBlank(notice_content)) {
			notice_content = document.select("div.article-content").outerHtml();
		}

		String notice_comments = document.select("div.comments-content").outerHtml();
		notice_content = notice_content + "\n\n" + notice_comments;
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
	}

	private static String format_zhangzs(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}

		String notice_title = document.title();
		String notice_author = "";
		String notice_date = document.select(".entry-info").text();
		String notice_content = document.select("div.entry-content").outerHtml();
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
	}

	private static String format_zhangzishi(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}

		String notice_title = document.title();
		String notice_author = "小编：丁丁";
		String notice_date = document.select("time.new").text();
		String notice_content = document.select("article.article-content").outerHtml();
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
	}

	private static String format_jianshu(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}

		Elements imageviews = document.select("div.image-view");
		if (!isEmpty(imageviews)) {
			for (Element imageview : imageviews) {
				imageview.removeAttr("class");
				Elements image = imageview.select("img");
				image.attr("src", image.attr("data-original-src"));
				image.removeAttr("class");
			}
		}

		imageviews = document.select("div.image-container-fill");
		if (!isEmpty(imageviews)) {
			imageviews.remove();
		}

		String notice_author = "";
		String notice_date = "";

		String notice_title = document.title();
		Elements metas = document.select("div.article-info");
		if (!isEmpty(metas)) {
			notice_author = metas.select("div.name").text();
			notice_date = metas.select("div.meta").text();
		} else {
			metas = document.select("div.author");
			notice_author = metas.select("span.name").text();
			notice_date = metas.select("span.publish-time").text();
		}

		String notice_content = document.select("div.content").outerHtml();
		if (StringUtils.isBlank(notice_content)) {
			notice_content = document.select("div.show-content").outerHtml();
		}
		if (StringUtils.isBlank(notice_content)) {
			notice_content = document.select("div.show-content-free").outerHtml();
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content + "\n\n");

	}

	/**
	 * IT之家网页分析
	 */
	private static String format_ithome(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}
		String notice_title = document.title();
		String notice_author = "";
		String notice_date = "";
		String notice_comments = "";
		String notice_content = "";

		if (PatternUtils.isStartWithHost("www.ithome.com", html_url)) {
			notice_date = document.select("span.pubtime_baidu").text();
			if (StringUtils.isBlank(notice_date)) {
				notice_date = document.select("span#pubtime_baidu").text();
			}
			notice_author = document.select("span.source_baidu").text();
			if (StringUtils.isBlank(notice_author)) {
				notice_author = document.select("span#source_baidu").text();
			}
			notice_content = document.select("div.post_content").outerHtml();
			if (StringUtils.isBlank(notice_content)) {
				notice_content = document.select("div#paragraph").outerHtml();
			}
			notice_comments = document.select("div#commentlist").outerHtml();
			if (StringUtils.isBlank(notice_comments)) {
				notice_comments = document.select("div.comm_list").outerHtml();
			}
		} else if (PatternUtils.isStartWithHost("m.ithome.com", html_url)) {

			Elements elements = document.select("div.user-hd");
			if (!isEmpty(elements)) {
				elements.remove();
			}

			notice_date = document.select("span.news-time").text();
			notice_author = document.select("span.news-author").text();

			notice_content = document.select("div.news-content").outerHtml();

			Elements mainContent = document.select("div.comment");
			Elements hotCommentElements = mainContent.select("ul.hot-comment > li");
			StringBuffer notice_comment = new StringBuffer();
			if (!isEmpty(hotCommentElements)) {
				elements = hotCommentElements.select("div.user");
				if (!isEmpty(elements)) {
					hotCommentElements.select("div.user").remove();
				}
				for (int i = 0; i < hotCommentElements.size(); i++) {
					Element hotCommentElement = hotCommentElements.get(i);
					notice_comment.append(firstText(hotCommentElement.select("span.user-name")));
					notice_comment.append("\t");
					notice_comment.append(firstText(hotCommentElement.select("span.mobile")));
					notice_comment.append("\t");
					notice_comment.append(firstText(hotCommentElement.select("span.user-floor")));
					notice_comment.append("\r\n");

					notice_comment.append("<b>");
					notice_comment.append(hotCommentElement.select("div.user-review").outerHtml());
					notice_comment.append("</b>");
					notice_comment.append("\r\n");

					notice_comment.append("</b>");
					notice_comment.append(firstText(hotCommentElement.select("div.review-footer")));
					notice_comment.append("\r\n");
					notice_comment.append("<p/>");
				}
			}
			notice_comment.append("<br/>");
			Elements hotCommentElements_all = document.select("ul.all-comment > li");
			if (!isEmpty(hotCommentElements_all)) {
				elements = hotCommentElements_all.select("div.user");
				if (!isEmpty(elements)) {
					hotCommentElements_all.select("div.user").remove();
				}
				for (int i = 0; i < hotCommentElements_all.size(); i++) {
					Element hotCommentElement = hotCommentElements_all.get(i);
					notice_comment.append(firstText(hotCommentElement.select("span.user-name")));
					notice_comment.append("\t");
					notice_comment.append(firstText(hotCommentElement.select("span.mobile")));
					notice_comment.append("\t");
					notice_comment.append(firstText(hotCommentElement.select("span.user-floor")));
					notice_comment.append("\r\n");
					notice_comment.append("<b>");
					notice_comment.append(hotCommentElement.select("div.user-review").outerHtml());
					notice_comment.append("</b>");
					notice_comment.append("\r\n");

					notice_comment.append(firstText(hotCommentElement.select("div.review-footer")));
					notice_comment.append("\r\n");
					notice_comment.append("<p/>");
				}
			}
			notice_comments = notice_comment.toString();
		} else {
			notice_date = document.select("span.pt_info").text();
			notice_content = document.select("div.post_content").outerHtml();
			notice_comments = document.select("div#commentlist").outerHtml();
			if (StringUtils.isBlank(notice_comments)) {
				notice_comments = document.select("div.comm_list").outerHtml();
			}
		}
		return createHtml(context, html_url, notice_title, notice_author, notice_date,
				notice_content + "\n\n" + "<br/>" + notice_comments);

	}

	private static String firstText(Elements elements) {
		if (isEmpty(elements)) {
			return "";
		}
		return elements.first().text();
	}

	/**
	 * cnbeta.com 网页分析
	 */
	private static String format_cnbeta(Context context, String html, String html_url) throws Exception {
		Document document = Jsoup.parse(html, html_url);
		Elements scripts = document.select("script");
		if (scripts != null && scripts.size() > 0) {
			for (Element script : scripts) {
				script.remove();
			}
		}

		String notice_title = document.title();
		String notice_date = "";
		String notice_author = "";
		String notice_content = "";

		Elements metas = document.select("div.meta > span");
		if (metas != null && metas.size() > 0) {
			notice_date = metas.first().text();
		} else {
			notice_date = document.select("span.pt_info").text();
			notice_date = notice_date.replaceAll("[^0-9]", "");
			notice_date = com.dalteria.myreader.utils.DateUtils.format(notice_date, "yyyyMMddHHmmss",
					"yyyy-MM-dd HH:mm:ss");

		}
		notice_author = metas.select("span.source").text();
		notice_content = document.select("div.post_content").outerHtml();
		notice_content = StringUtils.isBlank(notice_content) ? document.select("div.article-content").outerHtml()
				: notice_content;

		return createHtml(context, html_url, notice_title, notice_author, notice_date, notice_content);
	}

	/**
	 * 用assets中的html模板和Kv参数生成html代码，正文为空时返回null
	 */
	public static String createHtml(Context context, String html_url, String notice_title, String notice_author,
			String notice_date, String notice_content) throws Exception {
		if (StringUtils.isBlank(notice_content) || StringUtils.isBlank(notice_content.trim())) {
			return null;
		}
		if (StringUtils.isBlank(notice_content.replace("\n\n", ""))) {
			return null;
		}
		InputStream assetsFile = context.getAssets().open("html/MyHtml.flt");
		Kv kv = Kv.by("HTML_TITLE", notice_title);
		kv.put("TEXT_FONTSIZE", PreferencesUtils.getInt(context, "TEXT_FONTSIZE", 16)); // 正文字号
		kv.put("DIV_FONTSIZE", PreferencesUtils.getInt(context, "TEXT_FONTSIZE", 16) - 2);

		kv.put("HTML_AUTHOR", notice_author);
		kv.put("HTML_UPDATEDATE", notice_date);
		kv.put("HTML_BODY", stripActiveContent(notice_content, html_url));

		File folder = new File(DirectoryHelper.getFilesTmpFolder());
		File tmpFile = new File(folder, "Template_" + System.currentTimeMillis() + "flt");

		String template = FileUtils.readInStream(assetsFile);
		FileUtils.writeStringToFile(tmpFile, template, "UTF-8");

		FileSource fileSource = new FileSource(tmpFile.getParent(), tmpFile.getName());
		Template train_add_template = Engine.use().getTemplate(fileSource);

		String result = train_add_template.renderToString(kv);
		tmpFile.delete();

		return result;
	}

	private static String stripActiveContent(String html, String baseUri) {
		Document fragment = Jsoup.parseBodyFragment(html, baseUri == null ? "" : baseUri);
		fragment.select("script").remove();
		for (Element element : fragment.getAllElements()) {
			List<String> names = new ArrayList<>();
			for (Attribute attribute : element.attributes()) {
				String name = attribute.getKey().toLowerCase(Locale.ROOT);
				String value = attribute.getValue() == null ? ""
						: attribute.getValue().replaceAll("[\\s\\u0000-\\u001F]", "").toLowerCase(Locale.ROOT);
				if (name.startsWith("on") || value.startsWith("javascript:") || value.startsWith("vbscript:")) {
					names.add(attribute.getKey());
				}
			}
			for (String name : names) {
				element.removeAttr(name);
			}
		}
		return fragment.body().html();
	}

	public static void imageCenter(Element element) {
		if (element == null) {
			return;
		}
		element.attr("style", "clear: both;display: block;margin:auto;");
	}

	public static void imageCenter(Elements elements) {
		if (elements == null || elements.size() == 0) {
			return;
		}
		elements.attr("style", "clear: both;display: block;margin:auto;");
	}

	public static boolean isEmpty(Elements elements) {
		return elements == null || elements.size() == 0;
	}
}
