package com.alnenor.droid.data;

import android.content.Context;
import android.location.Location;

import com.alnenor.droid.activity.MapState;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The user's location overlay of a MapState: every fix it gets is also passed on to the state.
 */
public class FixedMyLocationOverlay extends MyLocationOverlay {

	private final MapState mState;

	public FixedMyLocationOverlay(Context ctx, MapView mapView, MapState state) {
		super(ctx, mapView);
		mState = state;
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		// super runs first, so the overlay has its own fix before the state is told. A null state
		// throws NullPointerException on the first fix.
		mState.onLocationChanged(location);
	}
}
