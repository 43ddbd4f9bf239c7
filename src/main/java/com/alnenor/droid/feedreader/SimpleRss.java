/*
 * Maps a plain RSS document with the Simple XML library: an rss root, one required channel and an
 * inline list of item elements. Each item maps its title, link, description, pubDate and the url
 * and type attributes of its enclosure child. getItems stamps every item with the channel title
 * before returning it. getPictureUrl returns the enclosure URL only for supported image types.
 * ManualParser also creates RssItem instances directly and fills their fields from regex matches.
 */
package com.alnenor.droid.feedreader;

import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.J;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "rss", strict = false)
public class SimpleRss implements FeedRoot {

	@Element(name = "channel")
	public Channel channel;

	@Override
	public List<SimpleFeedItem> getItems() {
		List<SimpleFeedItem> items = J.newArrayList();
		// If the channel or its item list is missing, an empty list comes back instead of null.
		if (null != channel && null != channel.rssItems) {
			for (Channel.RssItem item : channel.rssItems) {
				String title = channel.title;
				if (null == title) {
					title = "";
				}
				// A null channel title is replaced with "" and then interned, so every item's
				// getAdditional returns the same shared String.
				item.parent = title.intern();
				items.add(item);
			}
			return items;
		} else {
			return items;
		}
	}

	@Override
	public String getTitle() {
		return null == channel ? "" : channel.title;
	}

	@Root(name = "channel")
	public static class Channel {

		@Element(name = "title", required = false)
		public String title = "";

		@Element(name = "description", required = false)
		@Namespace(prefix = "")
		public String description = "";

		@Element(name = "pubDate", required = false)
		public String pubDate = "";

		@Element(name = "event_link", required = false)
		public String event_link = "";

		@Attribute(name = "href", required = false)
		@ElementList(entry = "link", inline = true, required = false)
		private List<String> links;

		@ElementList(inline = true, required = false)
		public List<RssItem> rssItems = J.newArrayList();

		@Root(name = "item")
		public static class RssItem implements SimpleFeedItem {

			public String parent = "";
			public String feedUrl = null;
			public Date date = null;

			@Element(name = "title", required = false)
			public String title = "";

			@Element(name = "link", required = false)
			public String link = "";

			@Element(name = "event_link", required = false)
			public String event_link = "";

			@Element(name = "description", required = false)
			public String description = "";

			@Element(name = "pubDate", required = false)
			public String pubDate = "";

			/**
			 * Both enclosure fields come from attributes of the same enclosure child;
			 * getPictureUrl needs both.
			 */
			@Attribute(name = "url", required = false)
			@Path("enclosure")
			public String enclosureUrl = "";

			@Attribute(name = "type", required = false)
			@Path("enclosure")
			public String enclosureType = "";

			@Override
			public String getTitle() {
				return title;
			}

			@Override
			public String getDescription() {
				return description;
			}

			@Override
			public String getLink() {
				return link;
			}

			@Override
			public String getEventLink() {
				return event_link;
			}

			@Override
			public String getAdditional() {
				return parent;
			}

			@Override
			public String getPubDate() {
				return pubDate;
			}

			@Override
			public String getFeedUrl() {
				return feedUrl;
			}

			@Override
			public void setFeedUrl(String url) {
				feedUrl = url;
			}

			@Override
			public void setDate(Date date) {
				this.date = date;
			}

			@Override
			public Date getDate() {
				return date;
			}

			@Override
			public String getPictureUrl() {
				// The type is lowercased before the lookup: "IMAGE/PNG" becomes "image/png", is
				// found, and the URL is returned. "audio/mpeg", or an empty type, returns null
				// even when a URL is present.
				return !DataUtils.isEmpty(enclosureType) && SimpleFeedItem.SupportedFeedImageTypes.contains(enclosureType.toLowerCase(Locale.ENGLISH)) ? enclosureUrl : null;
			}
		}
	}
}
