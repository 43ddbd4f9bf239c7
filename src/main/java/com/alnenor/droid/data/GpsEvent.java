/*
 * Carries one GPS update. make builds a NearbyItems event with the items, the location and the
 * provider flag, while makeForStatus builds a ProviderStatus event whose nearbyItems and location
 * stay null.
 */
package com.alnenor.droid.data;

import android.location.Location;

public class GpsEvent {

	public static enum GpsEventType {
		ProviderStatus, NearbyItems,
	}

	public Nearby nearbyItems;
	public Location location;
	public GpsEventType type;
	public boolean gpsEnabled;

	private GpsEvent() {
	}

	public static GpsEvent make(Nearby nearbyItems, Location location,
			boolean isGpsEnabled) {
		GpsEvent g = new GpsEvent();
		g.nearbyItems = nearbyItems;
		g.location = location;
		g.type = GpsEventType.NearbyItems;
		g.gpsEnabled = isGpsEnabled;
		return g;
	}

	public static GpsEvent makeForStatus(boolean isGpsEnabled) {
		GpsEvent g = new GpsEvent();
		g.type = GpsEventType.ProviderStatus;
		g.gpsEnabled = isGpsEnabled;
		return g;
	}

	/**
	 * False for status events, since nearbyItems is null there, and also when the Nearby holds no
	 * items.
	 */
	public boolean hasNearbyItems() {
		return this.nearbyItems != null && this.nearbyItems.hasItems();
	}

	@Override
	public String toString() {
		return "[GpsEvent - " + this.type + "] Location: " + this.location;
	}

}
