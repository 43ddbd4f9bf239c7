// Stand-in for the Google Maps add-on's ItemizedOverlay: draws one marker per item and turns a tap
// on a marker into onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private volatile List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		int n = size();
		List<Item> list = new ArrayList<Item>(n);
		for (int i = 0; i < n; i++)
			list.add(createItem(i));
		items = list;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected void setLastFocusedIndex(int i) {
		lastFocusedIndex = i;
	}

	protected boolean onTap(int index) {
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		List<Item> list = items;
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point at = new Point();
		Rect hit = new Rect();
		for (int i = list.size() - 1; i >= 0; i--) {
			projection.toPixels(list.get(i).getPoint(), at);
			hit.set(defaultMarker.getBounds());
			hit.offset(at.x, at.y);
			if (hit.contains(tap.x, tap.y)) {
				setLastFocusedIndex(i);
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// No shadow is drawn here, unlike the Maps add-on, whose overlay draws a marker shadow in
		// the shadow pass.
		if (shadow)
			return;
		Projection projection = mapView.getProjection();
		Point at = new Point();
		for (Item item : items) {
			projection.toPixels(item.getPoint(), at);
			canvas.save();
			canvas.translate(at.x, at.y);
			// Every item uses the default marker, where the add-on's overlay would use an item's
			// own marker when it has one.
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	public int getLatSpanE6() {
		List<Item> list = items;
		if (list.isEmpty())
			return 0;
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (Item item : list) {
			min = Math.min(min, item.getPoint().getLatitudeE6());
			max = Math.max(max, item.getPoint().getLatitudeE6());
		}
		return max - min;
	}

	public int getLonSpanE6() {
		List<Item> list = items;
		if (list.isEmpty())
			return 0;
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (Item item : list) {
			min = Math.min(min, item.getPoint().getLongitudeE6());
			max = Math.max(max, item.getPoint().getLongitudeE6());
		}
		return max - min;
	}
}
