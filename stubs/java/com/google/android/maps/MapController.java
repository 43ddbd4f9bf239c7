// Stand-in for the Google Maps add-on's MapController: moves the stand-in map's centre and zoom at
// once (nothing is animated).
package com.google.android.maps;

public class MapController {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MIN_ZOOM;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		center = point;
		mapView.postInvalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mapView.postInvalidate();
		return zoom;
	}

	/** Picks the closest zoom at which the span fits the view (a 256 px square before layout). */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mapView.getWidth() > 0 ? mapView.getWidth() : 256;
		int height = mapView.getHeight() > 0 ? mapView.getHeight() : 256;
		int z = MAX_ZOOM;
		while (z > MIN_ZOOM && (Math.abs(latSpanE6) / Projection.microdegreesPerPixel(z) > height
				|| Math.abs(lonSpanE6) / Projection.microdegreesPerPixel(z) > width))
			z--;
		setZoom(z);
	}

	public void stopAnimation(boolean jumpToFinish) {
	}

	public void stopPanning() {
	}
}
