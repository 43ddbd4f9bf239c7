// Stand-in for Google Play services' GoogleMap: no map renderer here; the map keeps the markers,
// tile overlays, info-window click listener and last camera update it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<TileOverlayOptions> tileOverlays = new ArrayList<TileOverlayOptions>();
	private OnInfoWindowClickListener infoWindowClickListener;
	private CameraUpdate camera;

	GoogleMap() {
	}

	public void clear() {
		markers.clear();
		tileOverlays.clear();
	}

	public void addTileOverlay(TileOverlayOptions options) {
		tileOverlays.add(options);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void animateCamera(CameraUpdate update) {
		// Only kept, nothing moves; the real map animates the camera there.
		camera = update;
	}

	/** Test access: the markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/** Test access: what a tap on the marker's info window does. */
	public void performInfoWindowClick(Marker marker) {
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}
}
