/*
 * Extracts feed items from raw XML text with regular expressions instead of an XML parser. parse
 * removes line breaks, then takes each <item> body in turn and pulls out a title, description,
 * link, publication date and thumbnail URL. Each item becomes a SimpleRss.Channel.RssItem and is
 * added to a ManualParsedFeedRoot. That root only carries items, and its getTitle returns null.
 */
package com.alnenor.droid.feedreader;

import com.alnenor.droid.data.DataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManualParser {

	public static ManualParsedFeedRoot parse(String Xml) {
		ManualParsedFeedRoot feedRoot = new ManualParsedFeedRoot();
		// When DataUtils.isEmpty reports the input as empty, the method returns null instead of an
		// empty root, so callers must check for null.
		if (DataUtils.isEmpty(Xml)) {
			feedRoot = null;
		} else {
			// "." in these patterns does not match line terminators by default, so without this
			// step an item whose body spans several lines would not match at all.
			Xml = Xml.replace("\n", "").replace("\r", "");
			// The lazy (.+?) stops at the first closing tag, so each find() yields one item; a
			// body with no characters does not match because + needs at least one.
			Pattern p = Pattern.compile("<item.*?>(.+?)</item>");
			Matcher m = p.matcher(Xml);
			while (m.find()) {
				String item_str = m.group(1);
				SimpleRss.Channel.RssItem rssItem = new SimpleRss.Channel.RssItem();
				Pattern p_title = Pattern.compile("<title.*?>(.+?)</title>");
				Matcher m_title = p_title.matcher(item_str);
				// media:title is tried only when no plain title matches; titles and descriptions
				// go through DataUtils.handleDecodings, while link and pubDate are stored as
				// found.
				if (m_title.find()) {
					rssItem.title = DataUtils.handleDecodings(m_title.group(1));
				} else {
					p_title = Pattern.compile("<media:title.*?>(.+?)</media:title>");
					m_title = p_title.matcher(item_str);
					if (m_title.find()) {
						rssItem.title = DataUtils.handleDecodings(m_title.group(1));
					}
				}
				Pattern p_description = Pattern.compile("<description.*?>(.+?)</description>");
				Matcher m_description = p_description.matcher(item_str);
				if (m_description.find()) {
					rssItem.description = DataUtils.handleDecodings(m_description.group(1));
				} else {
					m_description = Pattern.compile("<media:description.*?>(.+?)</media:description>").matcher(item_str);
					if (m_description.find()) {
						rssItem.description = DataUtils.handleDecodings(m_description.group(1));
					}
				}
				Pattern p_link = Pattern.compile("<link.*?>(.+?)</link>");
				Matcher m_link = p_link.matcher(item_str);
				if (m_link.find()) {
					rssItem.link = m_link.group(1);
				} else {
					// With no <link> element, the link falls back to the url attribute of the
					// first media:content tag.
					m_link = Pattern.compile("<media:content.*?url=\"(.*?)\".*?>").matcher(item_str);
					if (m_link.find()) {
						rssItem.link = m_link.group(1);
					}
				}
				Pattern p_pubdate = Pattern.compile("<pubDate.*?>(.+?)</pubDate>");
				Matcher m_pubdate = p_pubdate.matcher(item_str);
				if (m_pubdate.find()) {
					rssItem.pubDate = m_pubdate.group(1);
				}
				Pattern p_thumbnail = Pattern.compile("<media:thumbnail.*?url=\"(.*?)\".*?>");
				Matcher m_thumbnail = p_thumbnail.matcher(item_str);
				// enclosureUrl starts as "", so the first thumbnail fills it and the loop ends; a
				// thumbnail with url="" leaves it empty and the next one is tried.
				while (m_thumbnail.find() && DataUtils.isEmpty(rssItem.enclosureUrl)) {
					rssItem.enclosureUrl = m_thumbnail.group(1);
					// Index 0 is "image/jpeg", which RssItem.getPictureUrl accepts, so the
					// thumbnail is later returned as the item's picture.
					rssItem.enclosureType = SimpleFeedItem.SupportedFeedImageTypes.get(0);
				}
				feedRoot.addItem(rssItem);
			}

		}
		return feedRoot;
	}

	/**
	 * Holds items in the order parse adds them; the private constructor keeps creation inside the
	 * outer class.
	 */
	static class ManualParsedFeedRoot implements FeedRoot {
		List<SimpleFeedItem> items = new ArrayList<SimpleFeedItem>();

		private ManualParsedFeedRoot() {
		}

		public void addItem(SimpleFeedItem mItem) {
			items.add(mItem);
		}

		@Override
		public List<SimpleFeedItem> getItems() {
			return items;
		}

		@Override
		public String getTitle() {
			// do not call, it'll give null
			return null;
		}
	}

}
