/*
 * Shows a list of places as pins on a Google map held in a support map fragment. renderTo adds a
 * SimpleMapFragment into the given container view and registers this object as its callback. When
 * the fragment's activity is created, onMapReady replays updateLocations if an earlier call found
 * no map. updateLocations redraws the overlay and pins, links each pin to its place so a tapped
 * info window opens that node's details, and posts a camera move that fits every pin.
 */
package com.alnenor.droid.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.ViewMap.MapCallback;
import com.alnenor.droid.activity.ViewNodeDetails;
import com.alnenor.droid.data.Interfaces.BarzPlace;
import com.alnenor.droid.data.TileProviderMapsV2;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class BarzMap implements MapCallback {

	/**
	 * The places last drawn. fromNodes fills it, updateLocations replaces it, and onMapReady
	 * replays it.
	 */
	private List<BarzPlace> mNodes = J.newArrayList();
	/**
	 * Held weakly, so this object does not keep the container reachable; once it is collected, the
	 * camera move is skipped.
	 */
	private WeakReference<View> mParent;
	private boolean mReloadWhenReady;
	private SimpleMapFragment mMapFragment;
	
	private BarzMap() {}
	
	/**
	 * Only copies the places; nothing is drawn until renderTo has run and a map exists.
	 */
	public static BarzMap fromNodes(List<? extends BarzPlace> nodes) {
		BarzMap bMap = new BarzMap();
		bMap.mNodes.addAll(nodes);
		return bMap;
	}

	
	/**
	 * The view's id becomes the fragment container id, so the view needs an id inside this
	 * activity's layout.
	 */
	public BarzMap renderTo(View view, FragmentActivity activity) {
		mParent = new WeakReference<View>(view);
		mMapFragment = new SimpleMapFragment();
		mMapFragment.setMapCallback(this);
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.add(view.getId(), mMapFragment).commitAllowingStateLoss();
		return this;
	}
	
	public GoogleMap getGoogleMap() {
		return mMapFragment != null ? mMapFragment.getMap() : null;
	}
	
	
	public void updateLocations(List<? extends BarzPlace> nodes) {
		
		if (mMapFragment == null) return;
		if (nodes == null) return;
		
		final GoogleMap map = mMapFragment.getMap();
		// The list passed here is not stored, so the deferred reload draws whatever mNodes already
		// holds.
		if (map == null) {
			mReloadWhenReady = true;
			return;
		}
		// clear drops earlier pins and overlays, so the tile overlay is added again on every call.
		map.clear();

		TileProviderMapsV2 prov = new TileProviderMapsV2(mMapFragment.getActivity());
		map.addTileOverlay(new TileOverlayOptions().tileProvider(prov));
		
		final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		
		// Local to this call and captured by the click listener; each call installs a new
		// listener, so taps resolve only against pins from the latest call.
		final Map<Marker, BarzPlace> markerMap = J.newHashMap();
		
		mNodes.clear();
		mNodes.addAll(nodes);
		
		{ L.p("Maps v2 nodes: %d. ", mNodes.size()); }
		
		for (BarzPlace node : mNodes) {
			LatLng latlng = new LatLng(node.getLat(), node.getLon());
			MarkerOptions opts = new MarkerOptions()
				.position(latlng)
				.title(node.getName())
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue));
			
			Marker m = map.addMarker(opts);
			markerMap.put(m, node);
			bounds.include(latlng);
		}
		
		map.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				BarzPlace node = markerMap.get(marker);
				L.p("Maps v2 Clicked Node: %s/%d. ", node.getName(), node.getId());
				
				ViewNodeDetails.Launcher.prepare()
					.setNodeId(node.getId())
					.launch(mMapFragment.getActivity());
			}
		});
		
		
		// Posted to the parent view so it runs later on the UI thread. build throws for an empty
		// list because no point was included, and the catch absorbs that; 200 is the edge padding
		// in pixels.
		Runnable animate = new Runnable() {
			@Override
			public void run() {
				try {
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 200));
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		};

		if (mParent != null && mParent.get() != null) {
			mParent.get().post(animate);
		}
		
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// A copy is passed because updateLocations clears mNodes before adding the argument;
		// passing mNodes itself would empty it and draw nothing.
		if (mReloadWhenReady) {
			List<BarzPlace> temp = J.newArrayList();
			temp.addAll(mNodes);
			updateLocations(temp);
		}
	}

	
	/**
	 * The callback must be set before onActivityCreated, as renderTo does before committing;
	 * otherwise no ready call is made.
	 */
	public static class SimpleMapFragment extends SupportMapFragment {

		private MapCallback callback;
		
		public void setMapCallback(MapCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (callback != null) 
				callback.onMapReady(getMap());
		}
	};

	
}
