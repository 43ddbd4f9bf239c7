/*
 * Holds the state of a MapView for one activity: the places to show, the overlays drawn, the zoom,
 * and a filter based on the user's location. init must run first to find the map view and its
 * controller. Location updates then set a square of mZoomSpan degrees around the user, and refresh
 * filters mPlaces on a background thread. The result comes back to the main thread through the
 * static overlayHandler, which calls finishRefresh to swap in the overlays, zoom when a location
 * change asked for it, and on the initial pass set up the custom or default map. setupV2 instead
 * renders a BarzMap into the layout.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.alnenor.droid.R;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.FixedMyLocationOverlay;
import com.alnenor.droid.data.GeoBounds;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.PlaceItemizedOverlay;
import com.alnenor.droid.data.PlaceOverlay;
import com.alnenor.droid.fragment.BarzMap;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class MapState implements LocationListener {
	/**
	 * Read by the filter thread and cleared by destroy.
	 */
	private List<Interfaces.BarzPlace> mPlaces = J.newArrayList();

	public MapView mapView;
	public MapController mapController;
	public PlaceItemizedOverlay itemizedOverlay;
	public FixedMyLocationOverlay userLocation;
	public List<Overlay> overlays;
	/**
	 * Created on the first location that triggers refiltering; also used as the lock between the
	 * location callback that writes it and the filter thread that reads it.
	 */
	private GeoBounds mGeoBounds;
	private boolean mSetup;
	/**
	 * Half the side of the filter square, in degrees; onLocationChanged ignores updates while it
	 * is zero or below, and -1 turns off the bounds check in isWithinBounds.
	 */
	private float mZoomSpan;
	private Activity mActivity;
	/**
	 * Set by onLocationChanged and consumed once by the next finishRefresh, which clears it before
	 * zooming.
	 */
	private boolean mZoom = false;
	/**
	 * While true, every finishRefresh sets up the map and hides the activity's dialogs.
	 */
	private boolean mInitial = false;
	private PlaceItemizedOverlay.ItemClicked mOnClick;
	private long mPackageId;

	/**
	 * Once true, zoom does nothing; it is public, so callers can reset it to zoom again.
	 */
	public boolean zoomSet;

	public DB.StateType state;
	public ViewMap.MapType mapType;

	/**
	 * Receives a HandlerResult whose caller is a MapState and whose result is the filtered overlay
	 * list; a message with no object is dropped.
	 */
	private static Handler overlayHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if(msg.obj == null) {
				return;
			}

			HandlerResult res = (HandlerResult) msg.obj;
			MapState state = (MapState) res.caller;
			state.finishRefresh((List<PlaceOverlay>) res.result);
		}
	};

	public MapState(Activity context, PlaceItemizedOverlay.ItemClicked onClick, long packageId) {
		mActivity = context;
		mOnClick = onClick;
		mPackageId = packageId;
		L.p("MapView created at: " + mActivity);
	}

	/**
	 * Returns early when the layout has no map view, leaving the controller and overlays null. For
	 * a custom map the view stays invisible here; otherwise the custom zoom controls are hidden
	 * and the built-in ones used.
	 */
	public void init() {
		mapView = (MapView) A.fromId(mActivity, R.id.map);
		if(mapView == null)
			return;

		mapView.setVisibility(View.INVISIBLE);
		
		userLocation = new FixedMyLocationOverlay(mActivity, mapView, this);

		if(!BarzSettings.INSTANCE.usesCustomMap()) {
			((ZoomControls) A.fromId(mActivity, R.id.zoomControls1)).setVisibility(View.GONE);
			mapView.setVisibility(View.VISIBLE);
			mapView.setBuiltInZoomControls(true);
		}

		mapController = mapView.getController();
		overlays = mapView.getOverlays();
		mapView.setStreetView(false);
		mapView.setSatellite(false);
	}

	/**
	 * The user location is added before the places, so the place markers draw above it;
	 * postInvalidate queues a redraw and may be called off the main thread.
	 */
	private void updateOverlays() {
		overlays.clear();
		overlays = mapView.getOverlays();
		overlays.add(userLocation);
		overlays.add(itemizedOverlay);
		L.p("Added overlays. Items: " + itemizedOverlay.getOverlays().size());
		mapView.postInvalidate();
	}

	private void zoom() {
		zoom(false);
	}
	
	/**
	 * Prefers a live fix from the location overlay, then TriggerService's last known location,
	 * then the given overlay's point. Degrees are scaled to microdegrees, so a latitude of 45.5
	 * becomes 45500000.
	 */
	private GeoPoint getCenterGeoPoint(PlaceOverlay p) {
		L.p("Getting center of map...");
		GeoPoint center = null;
		if(userLocation != null && userLocation.getMyLocation() != null) {
			// Geolocation
			L.p("Center of map is My Location...");
			center = userLocation.getMyLocation();
		} else {
			final android.location.Location location = TriggerService.getLastKnownLocation();
			if(location == null) {
				L.p("Center of map is overlay[0]...");
				center = p.getPoint();
			} else {
				L.p("Center of map is LastKnownLocation...");
				center = new GeoPoint((int) (location.getLatitude() * 1e6),
						(int) (location.getLongitude() * 1e6));
			}
		}
		
		return center;
	}
	
	/**
	 * Returns without zooming when there are no locations, or when there are several items and
	 * both spans fall under the threshold. With a positive mZoomSpan it recenters and uses twice
	 * that span, so 0.01 degrees gives 20000 microdegrees each way; otherwise it fits the items'
	 * own span.
	 */
	private void zoomToSpan() {
		int lat = itemizedOverlay.getLatSpanE6();
		int lon = itemizedOverlay.getLonSpanE6();
		L.p("Zooming to span 1: " + lat + ", " + lon + " (Has overlays: " + itemizedOverlay.hasLocations() + ")");
		if((itemizedOverlay.getSize() > 1 && lat < 10e-6 && lon < 10e-6) ||
				!itemizedOverlay.hasLocations()) {
			return;
		} else if(mZoomSpan > 0) {
			PlaceOverlay p = (PlaceOverlay) itemizedOverlay.getItem(0);
			GeoPoint center = getCenterGeoPoint(p);
			mapController.setCenter(center);
			lat = (int) (mZoomSpan * 2 * 1e6);
			lon = (int) (mZoomSpan * 2 * 1e6);
		}
		L.p("Zooming to span 2: " + lat + ", " + lon);
		mapController.zoomToSpan(lat, lon);
	}

	/**
	 * Runs only while zoomSet is false and locations exist. After 300 ms it stops any animation
	 * and panning, then sets initial_zoom for a LOCATIONS map or max_zoom_level otherwise, and a
	 * LOCATIONS map is fitted to its span again.
	 */
	private void zoom(boolean forced) {
		if(!zoomSet && itemizedOverlay.hasLocations()) {
			zoomSet = true;
			zoomToSpan();
			GeoPoint center = itemizedOverlay.getCenter();
			L.p("=== GeoPoint: " + center + " | " + center.getLatitudeE6() + ", " + center.getLongitudeE6() + " $$$ " + itemizedOverlay.getLatSpanE6() + ", " + itemizedOverlay.getLonSpanE6());
			if(center != null) mapController.animateTo(center);

			final Resources res = mActivity.getResources();
			if(BarzSettings.INSTANCE.usesCustomMap() && !itemizedOverlay.hasLocations()) {
				int lat = res.getInteger(R.integer.center_lat);
				int lon = res.getInteger(R.integer.center_lon);
				GeoPoint centerCenter = new GeoPoint(lat, lon);
				mapView.getController().setCenter(centerCenter);
				mapController.animateTo(centerCenter);
			}
			L.p("Zoom level before: " + mapView.getZoomLevel());
			Runnable run = new Runnable() {
				@Override
				public void run() {
					mapView.getController().stopAnimation(true);
					mapView.getController().stopPanning();
					mapView.getController().setZoom(res.getInteger(mapType == ViewMap.MapType.LOCATIONS ? R.integer.initial_zoom : R.integer.max_zoom_level));
					if(mapType == ViewMap.MapType.LOCATIONS) zoomToSpan();
				}
			};
			int delay = 300;
			mapView.postDelayed(run, delay);
		}
	}

	/**
	 * Runs on the main thread; a null list counts as empty, and nothing changes if the overlay or
	 * view is missing.
	 */
	private void finishRefresh(List<PlaceOverlay> overlays) {
		if(overlays == null) overlays = J.newArrayList();
		L.p("#ZS# Total locations: " + mPlaces.size() + ", added on map: " + overlays.size());
		if(itemizedOverlay == null || mapView == null)
			return;
		itemizedOverlay.setOverlays(overlays);
		if(mGeoBounds != null && mapView != null) mapView.invalidate();
		if(mZoom) {
			mZoom = false;
			zoom(true);
		}
		if(mInitial) { // Zoom and show overlays for the very first time
			boolean usesCustomMap = BarzSettings.INSTANCE.usesCustomMap();
			L.p("=== Uses custom Map > " + usesCustomMap);
			if(usesCustomMap) {
				setupCustomMap();
			} else {
				updateOverlays();
				zoom();
			}
			DialogManager.hideDialogs(mActivity);
		}
	}

	/**
	 * Without itemizedOverlay there is nothing to fill, so no thread is started.
	 */
	private void refresh() {
		L.p("Refreshing Overlay locations. Has itemizedOverlay? " + (itemizedOverlay != null) + ", zoomSpan = " + mZoomSpan);
		if(itemizedOverlay == null)
			return;
		new Thread(placesRunnable).start();
	}
	
	/**
	 * Wraps each place in a PlaceOverlay, testing bounds under the mGeoBounds lock so a location
	 * update cannot change them mid-check, then posts message 1001 to overlayHandler with this
	 * MapState as caller.
	 */
	Runnable placesRunnable = new Runnable() {
		@Override
		public void run() {
			long start = System.currentTimeMillis();
			List<PlaceOverlay> overlays = J.newArrayList();
			for(Interfaces.BarzPlace p : mPlaces) {
				if(mGeoBounds != null) {
					synchronized (mGeoBounds) {
						if(isWithinBounds(p))
							overlays.add(new PlaceOverlay(p));
					}
				} else {
					overlays.add(new PlaceOverlay(p));
				}
			}
			long end = System.currentTimeMillis();
			L.p("Filtered to: " + overlays.size() + " in " + (end - start) + " ms");
			Message.obtain(overlayHandler, 1001, HandlerResult.make(MapState.this, overlays)).sendToTarget();
		}
	};

	/**
	 * Every place passes when there are no bounds or mZoomSpan is -1; otherwise its degrees are
	 * scaled to microdegrees and tested.
	 */
	private boolean isWithinBounds(Interfaces.BarzPlace place) {
		boolean res = true;
		if(mGeoBounds != null && mZoomSpan != -1) {
			res = mGeoBounds.isInBounds(new GeoPoint((int)(place.getLat() * 1e6),
					(int) (place.getLon() * 1e6)));
			if(L.debug) L.p("$ZS$ Checking place: " + place.getName() + " at: " + place.getLat() + ", " + place.getLon());
		}

		return res;
	}

	public List<? extends Interfaces.BarzPlace> getPlaces() {
		return mPlaces;
	}

	public BarzMap barzMap;

	/**
	 * The activity must be a FragmentActivity or the cast throws; any views already in the layout
	 * are removed first.
	 */
	public void setupV2(List<BarzDrupalNode> nodes) {
		barzMap = BarzMap.fromNodes(nodes);
		RelativeLayout layout = (RelativeLayout) A.fromId(mActivity, R.id.mapLayout);
		layout.removeAllViews();
		barzMap.renderTo(layout, (FragmentActivity) mActivity);
		barzMap.updateLocations(nodes);
	}

	private void setupCustomMap() {
		L.p("setting up custom map..... ");
		ZoomControls zoomControl = (ZoomControls) A.fromId(mActivity, R.id.zoomControls1);
		final Resources res = mActivity.getResources();
		int lat = res.getInteger(R.integer.center_lat);
		int lon = res.getInteger(R.integer.center_lon);
		GeoPoint center = new GeoPoint(lat, lon);
		mapView.getController().setCenter(center);

		mapView.setBuiltInZoomControls(false);
		mapView.getController().setZoom(res.getInteger(R.integer.initial_zoom));
		updateOverlays();
		zoom();
	}

	public boolean needsSetup() {
		return !mSetup;
	}

	/**
	 * Builds a square of plus and minus mZoomSpan degrees: lat 10, lon 20 and span 0.5 give
	 * corners (10.5, 19.5) and (9.5, 20.5), stored in microdegrees.
	 */
	private void setGeoBounds(GeoBounds bounds, double lat, double lon) {
		GeoPoint topLeft = new GeoPoint((int) ((lat + mZoomSpan) * 1e6),
				(int) ((lon - mZoomSpan) * 1e6));
		GeoPoint bottomLeft = new GeoPoint((int) ((lat - mZoomSpan) * 1e6),
				(int) ((lon + mZoomSpan) * 1e6));

		bounds.setBounds(topLeft, bottomLeft);
	}

	private Location mLastLocation;

	/**
	 * The first non-null location always refilters; after that only a move of at least 5 metres
	 * does, and the stored location is replaced either way.
	 */
	private boolean shouldRefilter(Location loc) {
		if(loc == null) return false;
		boolean refilter = true;
		if(mLastLocation == null) mLastLocation = loc;
		else {
			refilter = mLastLocation.distanceTo(loc) >= 5f;
			mLastLocation = loc;
		}

		return refilter;
	}

	@Override
	public void onLocationChanged(android.location.Location loc) {
		L.p("#ZS# onLocationChanged from " + mZoomSpan);
		// Updates are ignored until a positive span is set.
		if(loc == null || mZoomSpan <= 0)
			return;

		boolean refilter = shouldRefilter(loc);
		L.p("Should filter: " + refilter);
		if(refilter) {
			L.p("#ZS# onLocationChanged from " + loc.getProvider() +
					", Zoom Span: " + mZoomSpan);
			if(mGeoBounds == null) mGeoBounds = new GeoBounds();
			synchronized (mGeoBounds) {
				double lat = loc.getLatitude();
				double lon = loc.getLongitude();
				setGeoBounds(mGeoBounds, lat, lon);
			}
			// Asks the next finishRefresh to zoom to the new area.
			mZoom = true;
			refresh();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Empties the drawn overlays and the place list.
	 */
	public void destroy() {
		if(itemizedOverlay != null)
			itemizedOverlay.setOverlays(null);
		if(mPlaces != null) mPlaces.clear();
	}
}
