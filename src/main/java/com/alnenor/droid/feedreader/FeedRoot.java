package com.alnenor.droid.feedreader;

import java.util.List;

/**
 * Top-level element of a parsed feed: its title and its items.
 */
public interface FeedRoot {
	/**
	 * Provides a list of {@link SimpleFeedItem}s
	 */
	public List<SimpleFeedItem> getItems();
	
	/**
	 * The name of this root element.
	 */
	public String getTitle();
}
