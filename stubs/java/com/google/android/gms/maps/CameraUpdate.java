// Stand-in for Google Play services' CameraUpdate: a camera move (here: fit a box with padding).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.bounds = bounds;
		this.padding = padding;
	}
}
