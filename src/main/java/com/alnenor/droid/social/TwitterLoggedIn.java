/*
 * Completes Twitter OAuth sign-in when the activity is opened with a callback URI. onResume reads
 * the oauth_verifier query parameter, and a background task passes it to Social to fetch and save
 * the access token. Afterwards the activity waits two seconds, finishes, and runs Social's pending
 * mTwitterRunnable if one is set.
 */
package com.alnenor.droid.social;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.alnenor.droid.R;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.L;

import twitter4j.TwitterException;

public class TwitterLoggedIn extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_login);
	}

	@Override
	public void onResume() {
		super.onResume();
		Uri uri = getIntent().getData();
		L.p("Uri: " + (uri != null ? uri.getPath() : null));
		if (uri != null) {
			String oauth_Verifier = uri.getQueryParameter("oauth_verifier");
			if (DataUtils.notEmpty(oauth_Verifier)) {
				// user is now logged in. Execute this on a non-UI thread
				L.p("Got AOUT VERIFIER");
				new TwitterAuthCompletionTask().execute(oauth_Verifier);
			}
		}
	}

	private class TwitterAuthCompletionTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... verifiers) {
			// Errors from the token exchange are only printed, and the activity still finishes and
			// runs the pending runnable.
			if (verifiers != null && verifiers.length >= 1) {
				try {
					String oauth_verifier = verifiers[0];
					L.p("Oauth in AsyncTask");
					Social.INSTANCE.getAndSaveAccessToken(TwitterLoggedIn.this, oauth_verifier);
				} catch (TwitterException e) {
					e.printStackTrace();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// delay for a little bit and then finish this activity
			Handler h = new Handler();
			// onPostExecute runs on the main thread, so this Handler posts back to that thread.
			// The 2000 ms is the delay before closing.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					TwitterLoggedIn.this.finish();
					if (Social.INSTANCE.mTwitterRunnable != null) {
						Social.INSTANCE.mTwitterRunnable.run();
					}
				}
			}, 2000);
		}
	}
}
