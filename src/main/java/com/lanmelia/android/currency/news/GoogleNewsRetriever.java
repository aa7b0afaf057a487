/*
 * Downloads an RSS feed of news for one currency and turns each item into a News object. The
 * static map picks a URL template by Language, FormatUtils.formatString fills its {0} slot with
 * the currency name, HttpUtils fetches the stream, and a DOM parser reads it. The stream is closed
 * right after parsing, before any item is walked. Item text goes through getNodeText, which joins
 * child text and decodes leftover XML entities. Any exception along the way yields null instead of
 * a list.
 */
package com.lanmelia.android.currency.news;

import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.entity.News;
import com.lanmelia.android.currency.utils.FormatUtils;
import com.lanmelia.android.currency.utils.HttpUtils;
import com.lanmelia.android.currency.utils.Logger;
import com.lanmelia.android.currency.utils.StreamUtils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GoogleNewsRetriever implements NewsRetriever {

	/**
	 * Keyed by Language; each template has one {0} placeholder for the currency name. A language
	 * with no entry gives a null template, which formatString turns into an empty URL string.
	 */
	private static final Map urlTemplates = new HashMap();
	private static final SimpleDateFormat pubDateFormat;

	static {
		urlTemplates.put(Language.ENGLISH,
				"http://www.google.com/finance/company_news?q=CURRENCY:{0}&output=rss&num=20");
		urlTemplates
				.put(Language.SIMPLIFIED_CHINESE,
						"http://www.google.com.hk/finance/company_news?q=CURRENCY:{0}&output=rss&hl=zh-CN&num=20");
		urlTemplates
				.put(Language.TRADITIONAL_CHINESE,
						"http://www.google.com.hk/finance/company_news?q=CURRENCY:{0}&output=rss&num=20");

		// Fixed to English so weekday and month names in pubDate parse the same way whatever the
		// device locale is; one instance is shared by every call.
		pubDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
				Locale.ENGLISH);
	}

	@Override
	public List getNews(Currency currency, Language language) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setExpandEntityReferences(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			String urlTemplate = (String) urlTemplates.get(language);
			String url = FormatUtils.formatString(urlTemplate, currency.name);

			InputStream inputStream = HttpUtils.getInstance()
					.getResponseStream(url);
			Document document;
			// The finally closes the stream whether parsing succeeds or throws. If
			// getResponseStream returned null for a status other than 200, parse throws, and the
			// catch below returns null.
			try {
				document = builder.parse(inputStream);
			} finally {
				StreamUtils.safeCloseStream(inputStream);
			}

			List newsList = new ArrayList();
			NodeList itemNodes = document.getDocumentElement()
					.getElementsByTagName("item");

			for (int i = 0; i < itemNodes.getLength(); i++) {
				Node itemNode = itemNodes.item(i);
				String title = "";
				String description = "";
				String source = "";
				// Defaults used when an item lacks a child: empty strings, and the current time
				// for the publication date.
				Date pubDate = new Date();
				String link = "";
				NodeList nodeList = itemNode.getChildNodes();
				for (int j = 0; j < nodeList.getLength(); j++) {
					Node node = nodeList.item(j);
					String nodeName = node.getNodeName();
					if (nodeName.equalsIgnoreCase("title"))
						title = getNodeText(node);
					else if (nodeName.equalsIgnoreCase("description")) {
						String htmlDescription = getNodeText(node);
						// The description is the content of the second <div>
						int start = htmlDescription.indexOf("<div");
						// Each +1 steps past the match just found so the next indexOf cannot
						// return it again. Trace "<div><div a>Hi</div>": the first "<div" is at 0,
						// the second at 5, its ">" at 11 and "</div>" at 14, so substring(12, 14)
						// gives "Hi". Any -1 on the way leaves description empty.
						if (start >= 0) {
							start += 1;
							start = htmlDescription.indexOf("<div", start);
						}
						if (start >= 0) {
							start += 1;
							start = htmlDescription.indexOf(">", start);
						}

						int end = -1;
						if (start >= 0)
							end = htmlDescription.indexOf("</div>", start);

						// A found start is always at least 1 because every search begins past
						// index 0, so start > 0 only rules out -1.
						if (start > 0 && end > 0 && start < end)
							description = htmlDescription.substring(start + 1,
									end);

						// The source is the content of the <span> after <br>
						start = htmlDescription.indexOf("<br>");
						// The same scan for the source: the first "<span" after "<br>", then its
						// ">", up to "</span>". If any marker is missing, source stays empty.
						if (start >= 0) {
							start += 1;
							start = htmlDescription.indexOf("<span", start);
						}
						if (start >= 0) {
							start += 1;
							start = htmlDescription.indexOf(">", start);
						}

						end = -1;
						if (start >= 0)
							end = htmlDescription.indexOf("</span>", start);

						if (start > 0 && end > 0 && start < end)
							source = htmlDescription.substring(start + 1, end);
					} else if (nodeName.equalsIgnoreCase("pubDate"))
						pubDate = pubDateFormat.parse(getNodeText(node));
					else if (nodeName.equalsIgnoreCase("link"))
						link = getNodeText(node);
				}
				newsList.add(new News(title, description, source, pubDate, link));
			}
			return newsList;
		} catch (Exception ex) {
			// Network, XML and date-parse failures all end here, including a single malformed
			// pubDate, so one bad item discards the whole feed and the method returns null.
			Logger.error(this.getClass(), ex);
		}

		return null;
	}

	/**
	 * A childless node gives an empty string. When the parser delivers the text in several child
	 * nodes, their values are concatenated before decoding.
	 */
	private String getNodeText(Node node) {
		if (!node.hasChildNodes())
			return "";
		NodeList nodeList = node.getChildNodes();
		if (nodeList.getLength() != 1) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < nodeList.getLength(); i++)
				builder.append(nodeList.item(i).getNodeValue());
			return decodeEntities(builder.toString());
		}

		String value = nodeList.item(0).getNodeValue();
		return decodeEntities(value);
	}

	/**
	 * Text that still holds an ampersand after DOM parsing, such as escaped markup in the
	 * description, is unescaped once more; other text is returned as it is.
	 */
	private String decodeEntities(String value) {
		if (value.indexOf('&') >= 0)
			return FormatUtils.unescapeXml(value);
		else
			return value;
	}
}
