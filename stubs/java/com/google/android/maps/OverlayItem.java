// Stand-in for the Google Maps add-on's OverlayItem: one item of an ItemizedOverlay.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	/**
	 * No getSnippet here, unlike the add-on.
	 */
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}
}
