// Stand-in for Google Play services' AdView: no ad network here; shows a plain grey placeholder
// with the word "Ad" and reports onAdLoaded through the main looper after loadAd.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private String adUnitId;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(0xFFCCCCCC);
		TextView label = new TextView(context);
		label.setText("Ad");
		label.setTextColor(0xFF555555);
		label.setGravity(Gravity.CENTER);
		addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		setMinimumHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density + 0.5f));
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "loadAd for " + adUnitId + " (placeholder, no ad network)");
		// Always reports loaded; the SDK fetches an ad and may call onAdFailedToLoad.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdListener listener = adListener;
				if (listener != null)
					listener.onAdLoaded();
			}
		});
	}

	public void destroy() {
		adListener = null;
	}
}
