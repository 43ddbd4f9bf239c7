package com.alnenor.droid.service;

import android.content.Context;

import com.alnenor.droid.util.L;

/**
 * Status messages of the push registration; nothing listens for them, so they go to the log.
 */
public final class CommonUtilities {

	public static void displayMessage(Context context, String message) {
		// Only logs the message; nothing is shown to the user.
		L.p(message);
	}
}
