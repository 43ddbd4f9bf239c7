// Stand-in for Google Play services' TileOverlayOptions: names the provider of a tile overlay.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
	private TileProvider tileProvider;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
		return this;
	}
}
