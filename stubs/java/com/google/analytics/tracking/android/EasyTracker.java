// Stand-in for Google Analytics v3's EasyTracker: hits are only logged.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	public void send(Map<String, String> params) {
		// Only logs; the SDK dispatches the hit.
		Log.d("EasyTracker", "send " + params);
	}
}
