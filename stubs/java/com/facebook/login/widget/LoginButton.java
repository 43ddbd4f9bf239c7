// Stand-in for the Facebook SDK's LoginButton: a plain button; a click reports a cancelled login to
// the registered callback, since a login is never granted here.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
	private FacebookCallback<LoginResult> callback;
	private LoginBehavior loginBehavior;

	public LoginButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setText("Log in with Facebook");
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void setLoginBehavior(LoginBehavior loginBehavior) {
		this.loginBehavior = loginBehavior;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		// Reports a cancel at once; the SDK's button starts a login.
		if (callback != null)
			callback.onCancel();
		return true;
	}
}
