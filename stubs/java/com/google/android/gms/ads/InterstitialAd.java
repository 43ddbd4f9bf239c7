// Stand-in for Google Play services' InterstitialAd: no ad network here; loadAd reports onAdLoaded
// through the main looper and show() displays nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdListener listener = adListener;
				if (listener != null)
					listener.onAdLoaded();
			}
		});
	}

	public void show() {
		// Only logs; the SDK shows the ad full screen.
		Log.i("InterstitialAd", "show " + adUnitId + " (placeholder, nothing shown)");
	}
}
