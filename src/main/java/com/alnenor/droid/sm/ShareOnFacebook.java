/*
 * Activity that posts a place, a postcard or a passport stamp to the user's Facebook timeline
 * through the Graph API. Callers start it through Builder or the static helpers, which put the
 * share type and its data in Intent extras. onCreate reads the type and quits when it is missing,
 * then either waits for the send button or starts at once. Each posting method runs only when the
 * current token holds the publish permission, and every request callback finishes the activity.
 */
package com.alnenor.droid.sm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.passport.data.PassportUtils;
import com.alnenor.droid.sm.SharingInterfaces.SMShareType;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.GraphRequest.Callback;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.io.Serializable;

public class ShareOnFacebook extends Activity implements OnClickListener {
	
	/**
	 * Stays None until onCreate reads the extra; cleanup and startSharing both switch on it.
	 */
	private SMShareType mShareType = SharingInterfaces.SMShareType.None;
	private CallbackManager mCallbackManager;

	private Interfaces.BarzPlace mPlace;

	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		// Window features must be requested before any content view is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(pSavedInstanceState);
		
		mCallbackManager = CallbackManager.Factory.create();

		setShareType();

		if (mShareType.isNone()) {
			L.p("Couldn't determine FB Sharing type. Quitting...");
			// finish() does not return from onCreate; it is the else branch that skips the layout
			// and sharing.
			finish();
		}
		else {
			setContentView(R.layout.share_on_facebook_);
			setupAndStartSharing();
			getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode, Intent pIntent) {
		super.onActivityResult(pRequestCode, pResultCode, pIntent);
		mCallbackManager.onActivityResult(pRequestCode, pResultCode, pIntent);
	}

	private void setupAndStartSharing() {
		L.p("Setting FB Sharing for [" + mShareType + "]");

		findViewById(R.id.button_send).setOnClickListener(this);

		// A place waits for the send button so the user can set the picture checkbox first. A
		// postcard starts at once with the button and checkbox hidden. A passport item also starts
		// at once but keeps the button.
		switch (mShareType) {
			case BasicTourGuideItem:
				A.fromId(this, R.id.pro).setVisibility(View.GONE);
				mPlace = (Interfaces.BarzPlace) getIntent().getParcelableExtra("EXTRA_PLACE@com.alnenor.droid.data");
				// Without a place, prepareFacebookBundle would dereference null, so the activity
				// ends instead.
				if (mPlace == null) {
					finish();
				}
			break;
			case Postcard:
				A.fromId(this, R.id.button_send).setVisibility(View.GONE);
				A.fromId(this, R.id.check_include_picture).setVisibility(View.GONE);
				startSharing();
			break;
			case PassportItem:
				startSharing();
			break;
			default:
				finish();
			break;
		}
	}
	
	/**
	 * Serializable holder that gathers the extras and launches the activity in one chain, e.g. new
	 * Builder(SMShareType.Postcard).setShareText(text).start(context); unset fields go into the
	 * Intent as null.
	 */
	public static class Builder implements Serializable {

		public Interfaces.BarzPlace	place;
		public String				shareText;
		public String				stampId;

		public SMShareType			shareType;

		public Builder(SMShareType pShareType) {
			shareType = pShareType;
		}

		public Builder setShareText(String pShareText) {
			shareText = pShareText;
			return this;
		}

		public Builder setPlace(Interfaces.BarzPlace pPlace) {
			place = pPlace;
			return this;
		}

		public Builder setStampId(String pStampId) {
			stampId = pStampId;
			return this;
		}

		/**
		 * Nothing happens with a null context; every extra is written even when null.
		 */
		public void start(Context pContext) {
			if (pContext != null) {

				Intent intent = new Intent(pContext, ShareOnFacebook.class);
				intent.putExtra("EXTRA_PLACE@com.alnenor.droid.data", place);
				intent.putExtra("EXTRA_SHARE_TEXT@com.alnenor.droid.data", shareText);
				intent.putExtra("EXTRA_RES_ID@com.alnenor.droid.data", stampId);
				intent.putExtra("EXTRA_FACEBOOK_SHARE_TYPE@com.alnenor.droid.data", shareType);
				pContext.startActivity(intent);

			}
		}

	}

	public static void sharePlaceOnFacebook(Context pContext, Interfaces.BarzPlace pPlace) {
		if (pContext != null && pPlace != null) {
			Intent intent = new Intent(pContext, ShareOnFacebook.class);
			intent.putExtra("EXTRA_PLACE@com.alnenor.droid.data", pPlace);
			intent.putExtra("EXTRA_FACEBOOK_SHARE_TYPE@com.alnenor.droid.data", SMShareType.BasicTourGuideItem);
			pContext.startActivity(intent);
		}
	}
	
	/**
	 * The resource id travels as a string and is later resolved by PassportUtils.
	 */
	public static void sharePassportItemOnFacebook(Context pContext, String pShareText, String pResId) {
		if (pContext != null) {
			Intent intent = new Intent(pContext, ShareOnFacebook.class);
			intent.putExtra("EXTRA_SHARE_TEXT@com.alnenor.droid.data", pShareText);
			intent.putExtra("EXTRA_RES_ID@com.alnenor.droid.data", pResId);
			intent.putExtra("EXTRA_FACEBOOK_SHARE_TYPE@com.alnenor.droid.data", SMShareType.PassportItem);
			pContext.startActivity(intent);
		}
	}

	private void setShareType() {
		mShareType = (SMShareType) getIntent().getSerializableExtra("EXTRA_FACEBOOK_SHARE_TYPE@com.alnenor.droid.data");
		// A missing extra becomes None, so the isNone check in onCreate ends the activity.
		mShareType = mShareType == null ? SMShareType.None : mShareType;
	}

	private boolean hasPublishPermission() {
		AccessToken mAccessToken = AccessToken.getCurrentAccessToken();
		// True only when a current token exists and its granted permissions include
		// publish_actions.
		return mAccessToken != null && mAccessToken.getPermissions().contains("publish_actions");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		DialogManager.hideDialogs(this);

		cleanup();
	}
	
	private void cleanup() {
		switch (mShareType) {
			case Postcard:
				// Releases the bitmap BarzApp holds under the same key that sharePostcardItem
				// reads.
				BarzApp.INSTANCE.removeBitmap("postcard");
				break;
			default:
			break;
		}
	}

	private void shareBarzPlace() {

		if (hasPublishPermission()) {
			
			L.p("Has Publish Permissions. Posting to Facebook.");

			CheckBox check_pic = (CheckBox) A.fromId(this, R.id.check_include_picture);
			// A missing checkbox counts as unchecked, so the bundle falls back to the placeholder
			// picture.
			boolean includePic = check_pic == null ? false : check_pic.isChecked();
			// Primary FB Bundle
			Bundle params = SMUtils.INSTANCE.prepareFacebookBundle(this, mPlace, includePic);

			L.p("Params: " + params);

			Callback requestCallback = new Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					L.p("Response: " + response);
					L.p("Completed Graph call. Error: " + response.getError());
					L.p("Graph Object: " + response.getRawResponse());
					// Finishes on success and on error alike; the error is only logged.
					finish();
				}
			};
			// Posts the bundle as a feed entry on the user's own timeline.
			GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", params, HttpMethod.POST, requestCallback);
			request.executeAsync();
		}
		else { // Ask for permissions
			requestPublishPermissions();
		}

	}
	
	private void sharePostcardItem() {
		
		if (hasPublishPermission()) {
			
			L.p("Has Publish Permissions. Posting Passport Item to Facebook.");
			
			String shareText = getIntent().getStringExtra("EXTRA_SHARE_TEXT@com.alnenor.droid.data");
			// If nothing is stored under this key, the post carries only the message.
			Bitmap decodedBitmap = BarzApp.INSTANCE.getBitmap("postcard");

			Bundle params = new Bundle(2);
			params.putString("message", shareText);

			if (decodedBitmap != null) {
				// A 1000-pixel-wide postcard is scaled to 800 pixels; the source is passed with
				// the recycle flag set to true.
				Bitmap toShare = SMUtils.resizeOnWhiteBackgroundAndRecycleSource(decodedBitmap);
				params.putParcelable("picture", toShare);
			}
			
			GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/photos", params, HttpMethod.POST, new Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					L.p("Response: " + response);
					L.p("Completed Graph call. Error: " + response.getError());
					L.p("Graph Object: " + response.getRawResponse());
					finish();
				}
			});
			request.executeAsync();
		}
		else { // Ask for permissions
			requestPublishPermissions();
		}

	}

	private void sharePassportItem() {
		
		if (hasPublishPermission()) {
			
			L.p("Has Publish Permissions. Posting Passport Item to Facebook.");

			String passportResId = getIntent().getStringExtra("EXTRA_RES_ID@com.alnenor.droid.data");
			String shareText = getIntent().getStringExtra("EXTRA_SHARE_TEXT@com.alnenor.droid.data");
			Bitmap decodedBitmap = null;

			// An empty or null id skips loading and falls through to the launcher icon.
			if (DataUtils.notEmpty(passportResId)) {
				decodedBitmap = PassportUtils.INSTANCE.loadStampBitmap(this, passportResId);
			}
			
			L.p("Decoded " + passportResId + " to Bitmap: " + decodedBitmap);

			Bitmap toShare = null;

			if (decodedBitmap == null) {
				
				// Fallback image, so the photo post has a picture even when the stamp fails to
				// load.
				toShare = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				
			} else {
				
				toShare = SMUtils.resizeOnWhiteBackgroundAndRecycleSource(decodedBitmap);
				
			}

			Bundle params = new Bundle(2);
			params.putString("message", shareText);
			params.putParcelable("picture", toShare);
			
			GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/photos", params, HttpMethod.POST, new Callback() {
				
				@Override
				public void onCompleted(GraphResponse response) {
					L.p("Response: " + response);
					L.p("Completed Graph call. Error: " + response.getError());
					L.p("Graph Object: " + response.getRawResponse());
					finish();
				}
			});
			request.executeAsync();
		}
		else { // Ask for permissions
			requestPublishPermissions();
		}

	}
	
	private void requestPublishPermissions() {
		L.p("No Publish Permissions. Requesting...");
	}

	private void startSharing() {

		// Types with no posting method, including None, do nothing here.
		switch (mShareType) {
			case BasicTourGuideItem:
				shareBarzPlace();
			break;
			case Postcard:
				sharePostcardItem();
			break;
			case PassportItem:
				sharePassportItem();
			break;
			default:
			break;
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.button_send:
				// Disabling the button first keeps a second tap from sending a second request
				// while the first is in flight.
				v.setEnabled(false);
				startSharing();
			break;
			default:
			break;
		}

	}

}
