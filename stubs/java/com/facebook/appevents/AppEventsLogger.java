// Stand-in for the Facebook SDK's AppEventsLogger: app events are only logged.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	private AppEventsLogger() {
	}

	public static void activateApp(Context context) {
		// Only logs; the SDK reports the activation.
		Log.i("AppEventsLogger", "activateApp " + context.getPackageName());
	}

	public static void deactivateApp(Context context) {
		Log.i("AppEventsLogger", "deactivateApp " + context.getPackageName());
	}
}
