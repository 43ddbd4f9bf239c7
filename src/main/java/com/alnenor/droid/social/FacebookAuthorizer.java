/*
 * Shows a prompt with OK and Cancel buttons: OK hands this activity to Social to start the
 * Facebook login, and Cancel closes the prompt. Activity results are passed on to a Facebook
 * CallbackManager, so the login result reaches the SDK.
 */
package com.alnenor.droid.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;
import com.facebook.CallbackManager;

public class FacebookAuthorizer extends Activity implements OnClickListener {

	CallbackManager mCallbackManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebook_authorizer);

		mCallbackManager = CallbackManager.Factory.create();
		A.fromId(this, R.id.button_ok).setOnClickListener(this);
		A.fromId(this, R.id.button_cancel).setOnClickListener(this);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the Facebook SDK never receives the result of the login screen
		// it launched.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private void authorizeFacebook() {
		Social.INSTANCE.authorizeFacebook(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_ok) {
			authorizeFacebook();
		} else if (v.getId() == R.id.button_cancel) {
			finish();
		}
	}

}
