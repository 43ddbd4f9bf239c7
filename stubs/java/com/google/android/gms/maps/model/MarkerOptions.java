// Stand-in for Google Play services' MarkerOptions: the data of a marker to add to a map.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	String title;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
