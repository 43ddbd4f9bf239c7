/*
 * Shows a Twitter user's profile and lets the user follow that account. The screen name comes from
 * the FOLLOW_USER_NAME extra, and without it the activity closes at once. The profile lookup and
 * the follow request run on background threads and report back through mTwitterHandler. The
 * handler updates the views on the main thread, hides the busy dialog and starts the photo
 * download. A successful follow finishes the activity; a TwitterException re-enables the buttons
 * and shows an error dialog.
 */
package com.alnenor.droid.social;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.api.GetSinglePhoto;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.util.A;

import twitter4j.TwitterException;
import twitter4j.User;

public class FollowUser extends Activity implements OnClickListener {

	public static final String FOLLOW_USER_NAME = "twitter_follow_name";

	private Button mFollowButton;
	private Button mCancelButton;
	private TextView mName;
	private TextView mScreenName;
	private TextView mLocation;
	private ImageView mImagePhoto;

	private String mUserName;

	/**
	 * Message codes for mTwitterHandler: SUCCESS carries a User or null, and FAILURE carries the
	 * TwitterException.
	 */
	private static final int SUCCESS = 808;
	private static final int FAILURE = 909;
	private ProgressBar mProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_follow);
		DialogManager.showSimpleBusyDialog(this, R.string.busy_title, R.string.twitter_get_info);

		mName = (TextView) this.findViewById(R.id.name);
		mScreenName = (TextView) this.findViewById(R.id.screen_name);
		mLocation = (TextView) this.findViewById(R.id.location);
		mImagePhoto = (ImageView) this.findViewById(R.id.twitter_photo);
		mProgress = (ProgressBar) this.findViewById(R.id.twitter_loading);

		mUserName = this.getIntent().getStringExtra(FOLLOW_USER_NAME);
		mFollowButton = (Button) this.findViewById(R.id.follow_button);
		mFollowButton.setOnClickListener(this);
		mCancelButton = (Button) this.findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(this);

		if (mUserName != null) {
			// fetch the user's profile in the background
			new Thread(new Runnable() {
				public void run() {
					User user = Social.INSTANCE.getTwitterUser(mUserName);
					// Sends SUCCESS even when the lookup returns null; the handler then only hides
					// the busy dialog.
					Message.obtain(mTwitterHandler, SUCCESS, user).sendToTarget();
				}
			}).start();
		} else {
			finish();
		}
	}

	/**
	 * It is created during field initialisation on the main thread, so handleMessage runs there
	 * and can touch views.
	 */
	private final Handler mTwitterHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SUCCESS) {
				User twitterUser = (User) msg.obj;
				if (twitterUser != null) {
					A.setTextOrHide(mName, twitterUser.getName());
					// The screen name gets an @ prefix, so example is shown as @example.
					A.setTextOrHide(mScreenName, "@" + twitterUser.getScreenName());
					A.setTextOrHide(mLocation, twitterUser.getLocation());

					// hide progress after loading
					Runnable hideProgress = new Runnable() {
						public void run() {
							mProgress.setVisibility(View.GONE);
						}
					};
					// both imageFetch success and failure should hide the progress bar
					DialogManager.hideDialogs(FollowUser.this);
					// The mini profile image URL is loaded into mImagePhoto. The same runnable is
					// passed as both the success and the failure callback, so the spinner is
					// hidden whichever one runs.
					GetSinglePhoto photoFetch = new GetSinglePhoto(mImagePhoto, twitterUser.getMiniProfileImageURL().toString(),
							hideProgress, hideProgress);
					photoFetch.start();
				} else {
					DialogManager.hideDialogs(FollowUser.this);
				}
			} else if (msg.what == FAILURE) {
				TwitterException te = (TwitterException) msg.obj;
				if (te != null) {
					DialogManager.showSimpleInfoDialog(FollowUser.this, getString(R.string.error), getString(R.string.twitter_follow_error)
							+ te.getMessage());
					mFollowButton.setEnabled(true);
					mCancelButton.setEnabled(true);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.follow_button) {
			// do all the work, then follow
			mFollowButton.setEnabled(false);
			// Both buttons stay disabled while the request runs, so the follow cannot be clicked
			// twice and the screen cannot be closed mid-request.
			mCancelButton.setEnabled(false);
			new Thread(new Runnable() {
				public void run() {
					try {
						Social.INSTANCE.followTwitterName(FollowUser.this, mUserName);
						// Reached only when followTwitterName returns without a TwitterException.
						finish();
					} catch (TwitterException e) {
						// Routed to the handler so that the error dialog and re-enabling happen on
						// the main thread.
						Message.obtain(mTwitterHandler, FAILURE, e).sendToTarget();
					}
				}
			}).start();

		} else if (v.getId() == R.id.cancel_button) {
			finish();
		}
	}
}
