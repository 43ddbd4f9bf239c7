// Stand-in for the Google Maps add-on's Projection: a linear mapping around the map centre, with
// 256 * 2^zoom pixels for 360 degrees on both axes.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	static double microdegreesPerPixel(int zoom) {
		return 360e6 / (256.0 * (1L << zoom));
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint center = mapView.getController().center;
		double scale = microdegreesPerPixel(mapView.getZoomLevel());
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) / scale);
		// Latitude maps linearly here, unlike the add-on's Mercator projection, so points far
		// north or south land elsewhere.
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) / scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.getController().center;
		double scale = microdegreesPerPixel(mapView.getZoomLevel());
		int lat = (int) Math.round(center.getLatitudeE6() - (y - mapView.getHeight() / 2.0) * scale);
		int lon = (int) Math.round(center.getLongitudeE6() + (x - mapView.getWidth() / 2.0) * scale);
		return new GeoPoint(lat, lon);
	}
}
