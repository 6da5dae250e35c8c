/*
 * SAX handler that turns a news XML feed into News objects. An items element opens the list and
 * each item opens a new News. characters gathers text into one buffer, and endElement stores the
 * trimmed buffer in the current News for each known field tag and then clears it. Every tag is
 * matched case-insensitively.
 */
package com.welberex.moregames.utils.parsers;

import com.welberex.moregames.entities.News;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * This class implements parsing logic for XML.
 * </p>
 *
 */

public class NewsParser extends DefaultHandler {

	private static final String TAG_NEWS = "items";
	private static final String TAG_ITEM = "item";
	private static final String TAG_TITLE = "title";
	private static final String TAG_DESC = "dsc";
	private static final String TAG_PUB_DATE = "pubDate";
	private static final String TAG_APKID = "apkid";
	private static final String TAG_ICON = "icon";
	private static final String TAG_TYPE = "type";
	private static final String TAG_BANNER = "banner";
	private static final String TAG_SHD = "shdsc";
	private static final String TAG_LINK = "link";
	private static final String TAG_EXP_DATE = "expires";

	/**
	 * Stays null for a feed without an items element, and getNewsContainer then returns null.
	 */
	private List<News> mNewsContainer;
	private News news;
	/**
	 * Only the end of a recognised field clears this buffer. Text from unrecognised elements and
	 * whitespace between tags therefore carry into the next field, and trim removes only the outer
	 * whitespace.
	 */
	private StringBuilder sb = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase(TAG_NEWS))
			mNewsContainer = new ArrayList<News>();
		else if (qName.equalsIgnoreCase(TAG_ITEM))
			news = new News();

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		sb.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// An item is added only when it closes, after its fields are set; the buffer is not
		// cleared here.
		if (qName.equalsIgnoreCase(TAG_ITEM))
			mNewsContainer.add(news);
		else if (qName.equalsIgnoreCase(TAG_TITLE)) {
			news.setTitle(sb.toString().trim());
			sb.setLength(0);
		} else if (qName.equalsIgnoreCase(TAG_APKID)) {
			news.setGameApkId(sb.toString().trim());
			sb.setLength(0);
		} else if (qName.equalsIgnoreCase(TAG_ICON)) {
			// icon text is not stored, only discarded
			sb.setLength(0);
		} else if (qName.equalsIgnoreCase(TAG_DESC)) {
			news.setFullDescription(sb.toString().trim());
			sb.setLength(0);
		} else if (qName.equalsIgnoreCase(TAG_PUB_DATE)) {
			news.setPublishDate(sb.toString().trim());
			sb.setLength(0);
		} else if (qName.equalsIgnoreCase(TAG_TYPE)) {
			// The type text is converted by News.NewsType.fromString, while both dates are kept as
			// raw strings.
			news.setNewsType(News.NewsType.fromString(sb.toString().trim()));
			sb.setLength(0);
		} else if (qName.equalsIgnoreCase(TAG_BANNER)) {
			news.setBannerUrl(sb.toString().trim());
			sb.setLength(0);
		} else if (qName.equalsIgnoreCase(TAG_EXP_DATE)) {
			news.setExpiresDate(sb.toString().trim());
			sb.setLength(0);
		} else if (qName.equalsIgnoreCase(TAG_SHD)) {
			news.setShortDescription(sb.toString().trim());
			sb.setLength(0);
		} else if (qName.equalsIgnoreCase(TAG_LINK)) {
			news.setLink(sb.toString().trim());
			sb.setLength(0);
		}

	}

	public List<News> getNewsContainer() {
		return mNewsContainer;
	}
}
