/*
 * Maps an Atom "feed" document with the Simple XML library, skipping unknown elements because
 * strict is false. getItems returns the parsed entries as SimpleFeedItem and first stamps each
 * entry with the feed title, which getAdditional then returns. Each entry keeps all of its link
 * elements as Link objects. getLink picks the one with rel "alternate", and getPictureUrl picks
 * the first "enclosure" link with a supported image type. feedUrl and date are not read from XML;
 * callers set them through the setters.
 */
package com.alnenor.droid.feedreader;

import com.alnenor.droid.util.J;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "feed", strict = false)
public class SimpleAtom implements FeedRoot {

	@Element(name = "title", required = false)
	public String title = "";

	@Element(name = "link", required = false)
	public String link = "";

	@Element(name = "updated", required = false)
	public String pubDate = "";

	@ElementList(inline = true, required = false)
	public List<AtomItem> atomItems = J.newArrayList();

	@Override
	public List<SimpleFeedItem> getItems() {
		List<SimpleFeedItem> items = J.newArrayList();
		// The null check means the result is never null: an empty list comes back when there are
		// no entries.
		if (null != atomItems) {
			for (AtomItem item : atomItems) {
				// A null title becomes "" so intern() cannot throw; interning makes every entry of
				// one feed share a single title String. Each call stamps the entries again.
				if (null == title) {
					title = "";
				}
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
		return title;
	}

	@Root(name = "entry")
	public static class AtomItem implements SimpleFeedItem {

		public String parent = "";
		public String feedUrl = null;
		public Date date = null;

		@Element(name = "title", required = false)
		public String title = "";

		@ElementList(entry = "link", inline = true, required = false)
		public List<Link> links;

		@Element(name = "event_link", required = false)
		public String event_link = "";

		@Element(name = "content", required = false)
		public String description = "";

		@Element(name = "updated", required = false)
		public String pubDate = "";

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
			// Returns null when there are no links or none has rel "alternate"; rel is compared
			// case-insensitively, and a link with no rel never matches. Example: links [rel=self,
			// rel=ALTERNATE href=X] yields X.
			if (links == null) {
				return null;
			}
			for (Link thisLink : links) {
				if ("alternate".equalsIgnoreCase(thisLink.getRel())) {
					return thisLink.href;
				}
			}
			return null;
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
		public String toString() {
			return "Simple Atom [Title: " + getTitle() + ", Link:" + getLink() + "]";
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
			if (links == null) {
				return null;
			}
			for (Link thisLink : links) {
				// The type is lowercased with Locale.ENGLISH, so "Image/PNG" matches "image/png"
				// whatever the device locale is.
				if ("enclosure".equalsIgnoreCase(thisLink.getRel()) && thisLink.contentType != null && SimpleFeedItem.SupportedFeedImageTypes.contains(thisLink.contentType.toLowerCase(Locale.ENGLISH))) {
					return thisLink.href;
				}
			}
			return null;
		}
	}

	public static class Link {

		@Attribute(required = false)
		public String href;

		@Attribute(required = false)
		public String rel;

		@Attribute(name = "type", required = false)
		public String contentType;

		public String getRel() {
			return rel;
		}
	}
}
