/*
 * Maps an RSS document that uses Media RSS fields, with the Simple XML library. It reads item
 * title and description as the text of those child elements through @Path and @Text, and reads the
 * picture from the url attribute of media:thumbnail. getItems stamps each item with the channel
 * title, which getAdditional returns, and gives back the items as SimpleFeedItem. Unlike
 * SimpleRss, getPictureUrl returns the thumbnail URL without checking any MIME type.
 */
package com.alnenor.droid.feedreader;

import com.alnenor.droid.util.J;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "rss", strict = false)
public class SimpleMrss implements FeedRoot {
	
	@Element(name = "channel")
	public Channel channel;
	
	@Override
	public List<SimpleFeedItem> getItems() {
		List<SimpleFeedItem> items = J.newArrayList();
		// If the channel or its item list is missing, an empty list comes back instead of null.
		if (null != channel && null != channel.rssItems) {
			for (Channel.RssItem item: channel.rssItems) {
				String title = channel.title;
				if (null == title) {
					title = "";
				}
				// The title is interned, so all items of one channel share a single String
				// instance; a null title is first replaced with "" so intern() cannot throw.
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
		// Returns "" when there is no channel at all.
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
			
			@Path("title")
			@Text(required = false)
			public String title = "";
			
			@Element(name = "link", required = false)
			public String link = "";
			
			@Element(name = "event_link", required = false)
			public String event_link = "";
			
			@Path("description")
			@Text(required = false)
			public String description = "";
			
			@Element(name = "pubDate", required = false)
			public String pubDate = "";

			/**
			 * Takes the url attribute from the media:thumbnail child; this is the value
			 * getPictureUrl returns.
			 */
			@Attribute(name = "url", required = false)
			@Path("media:thumbnail")
			public String thumbnailUrl = "";
			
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
			public String  getPictureUrl() {
				return thumbnailUrl;
			}
		}
	}
}
