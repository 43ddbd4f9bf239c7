// Stand-in for the Facebook SDK's LoginManager: sign-in is never granted here; a login request only logs.
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import java.util.Collection;

public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		// Only logs; the SDK starts a login screen.
		Log.i("LoginManager", "Facebook login not available; permissions " + permissions + " not granted");
	}

	public void logOut() {
	}
}
