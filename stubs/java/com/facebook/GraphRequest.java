// Stand-in for the Facebook SDK's GraphRequest: no network and no sign-in here; executeAsync reports
// an error response to the callback through the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
	private final String graphPath;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		this.graphPath = graphPath;
		this.callback = callback;
	}

	/**
	 * Never sends anything; the SDK sends the request and reports the server's response.
	 */
	public void executeAsync() {
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(new GraphResponse(new FacebookException("No Facebook connection for " + graphPath)));
			}
		});
	}

	public interface Callback {
		void onCompleted(GraphResponse response);
	}
}
