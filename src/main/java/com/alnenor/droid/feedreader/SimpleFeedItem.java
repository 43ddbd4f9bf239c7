/*
 * A common read view of one feed entry, implemented by the Atom and RSS item classes, with setters
 * for a feed URL and a Date that callers attach after parsing.
 */
package com.alnenor.droid.feedreader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface SimpleFeedItem {

	/**
	 * Lowercase MIME types that count as pictures; implementations lowercase an item's type before
	 * checking it here.
	 */
	static final List<String> SupportedFeedImageTypes = new ArrayList<String>() {
		private static final long serialVersionUID = 5180018763171691371L;

		{
			add("image/jpeg");
			add("image/jpg");
			add("image/gif");
			add("image/png");
			add("image/bmp");
			add("image/x-bmp");
			add("image/x-xbitmap");
		}
	};

	String getTitle();

	String getDescription();

	String getLink();

	String getPictureUrl();

	String getEventLink();

	String getAdditional();

	String getPubDate();

	String getFeedUrl();

	void setFeedUrl(String url);

	void setDate(Date date);

	Date getDate();

}
