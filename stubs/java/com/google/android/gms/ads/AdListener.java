// Stand-in for Google Play services' AdListener: callbacks of an ad view or interstitial.
package com.google.android.gms.ads;

/**
 * The SDK's listener also has onAdOpened and onAdClosed.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
