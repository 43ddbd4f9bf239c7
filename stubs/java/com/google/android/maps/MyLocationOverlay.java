// Stand-in for the Google Maps add-on's MyLocationOverlay: no location radio here; it keeps the last
// fix handed to onLocationChanged.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private volatile GeoPoint myLocation;

	/**
	 * Both arguments are ignored here, unlike the add-on's overlay.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
	}
}
