/*
 * Holds a latitude/longitude box as two GeoPoint corners and tests whether a point or Location
 * lies inside it, using GeoPoint's integer millionths of a degree. Both corners must be set, by
 * the two-argument constructor or by setBounds, before isInBounds or isEqual, which read them
 * directly.
 */
package com.alnenor.droid.data;

import android.location.Location;

import com.google.android.maps.GeoPoint;

public class GeoBounds {

	private GeoPoint mNorthWest; // highest latitude, lowest longitude
	private GeoPoint mSouthEast; // lowest latitude, highest longitude

	public GeoBounds() {

	}

	public GeoBounds(GeoPoint northWest, GeoPoint southEast) {
		setBounds(northWest, southEast);
	}

	public void setBounds(GeoPoint northWest, GeoPoint southEast) {
		mNorthWest = northWest;
		mSouthEast = southEast;
	}

	public boolean isInBounds(Location location) {
		// Scales degrees by a million and truncates toward zero, so latitude 37.7749 becomes
		// 37774900; location must not be null.
		GeoPoint pt = new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6));
		return isInBounds(pt);
	}

	public boolean isInBounds(GeoPoint pt) {
		if (pt == null) {
			return false;
		}

		// All four edges are inclusive, and longitude is checked as a plain range, so a box whose
		// northwest longitude is greater than its southeast longitude contains no point.
		if (pt.getLatitudeE6() <= mNorthWest.getLatitudeE6()) {
			if (pt.getLatitudeE6() >= mSouthEast.getLatitudeE6()) {
				if (pt.getLongitudeE6() >= mNorthWest.getLongitudeE6()) {
					if (pt.getLongitudeE6() <= mSouthEast.getLongitudeE6()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public GeoPoint getSouthEast() {
		return this.mSouthEast;
	}

	public GeoPoint getNorthWest() {
		return this.mNorthWest;
	}

	public Boolean isEqual(GeoBounds src) {
		if ((this.mNorthWest.getLatitudeE6() == src.mNorthWest
				.getLatitudeE6())
				&& (this.mNorthWest.getLongitudeE6() == src.mNorthWest
						.getLongitudeE6())
				&& (this.mSouthEast.getLatitudeE6() == src.mSouthEast
						.getLatitudeE6())
				&& (this.mSouthEast.getLongitudeE6() == src.mSouthEast
						.getLongitudeE6())) {
			return Boolean.valueOf(true);
		}
		return Boolean.valueOf(false);
	}
}
