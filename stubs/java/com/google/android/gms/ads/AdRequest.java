// Stand-in for Google Play services' AdRequest: holds what the app puts in a request; no ad network here.
package com.google.android.gms.ads;

import android.location.Location;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public final class AdRequest {
	final AdMobExtras extras;
	final Location location;

	private AdRequest(Builder builder) {
		extras = builder.extras;
		location = builder.location;
	}

	public static final class Builder {
		private AdMobExtras extras;
		private Location location;

		public Builder addNetworkExtras(AdMobExtras extras) {
			this.extras = extras;
			return this;
		}

		public Builder setLocation(Location location) {
			this.location = location;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
