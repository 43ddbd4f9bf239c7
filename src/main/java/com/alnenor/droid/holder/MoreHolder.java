/*
 * Holds the buttons of a "more" screen with social, sharing, help and legal links. The constructor
 * collects them and shows the terms and contest-rules buttons only when the matching HTML file
 * exists as an asset. It then sets the Facebook login button to use web login. The toggle methods
 * switch individual buttons between VISIBLE and GONE, based on flags computed by the caller.
 */
package com.alnenor.droid.holder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;
import com.facebook.CallbackManager;
import com.facebook.login.LoginBehavior;
import com.facebook.login.widget.LoginButton;

public class MoreHolder {
	
	public LinearLayout buttonLayout;
	public Button facebookLike;
	public Button uptodataDownload;
	public Button shareApp = null;
	public LoginButton facebookLogin = null;
	public Button twitterFollow = null;
	public Button twitterLogin;
	public Button youTube = null;
	public Button about = null;
	public Button help = null;
	public Button email = null;
	public Button acknowledgements;
	public Button privacypolicy;
	public Button weibo = null;
	public Button terms = null;
	public Button contestRules = null;
	public CallbackManager mCallbackManager;
	
	public static MoreHolder fromActivity(Activity root, Bundle savedInstanceState){
		return new MoreHolder(root, savedInstanceState);
	}
	
	private MoreHolder(Activity root, Bundle savedInstanceState){
		this.buttonLayout = A.fromId(root, R.id.button_layout);
		this.facebookLike = A.fromId(root,R.id.more_like_us_on_facebook);
		this.uptodataDownload = A.fromId(root,R.id.uptodata_download);
		this.shareApp = A.fromId(root,R.id.share_app);
		this.facebookLogin = A.fromId(root,R.id.more_facebook_login_logout);
		this.twitterFollow = A.fromId(root,R.id.more_follow_us_on_twitter);
		this.twitterLogin = A.fromId(root,R.id.more_twitter_login_logout);
		this.youTube = A.fromId(root,R.id.more_watch_us_on_youtube);
		this.about = A.fromId(root,R.id.more_about);
		this.help = A.fromId(root,R.id.more_help);
		this.email = A.fromId(root,R.id.more_email_feedback);
		this.acknowledgements = A.fromId(root,R.id.more_acknowledgements);
		this.privacypolicy = A.fromId(root,R.id.more_pp);
		this.weibo = A.fromId(root,R.id.more_weibo);
		this.terms = A.fromId(root,R.id.more_terms_and_conditions);
		this.contestRules = A.fromId(root,R.id.more_contest_rules);
		
		// The button is only made visible here. When the asset is absent, it keeps the visibility
		// from the layout.
		if(A.assetExistsInRoot(root, "terms.html")){
			terms.setVisibility(View.VISIBLE);
		}
		
		if(A.assetExistsInRoot(root, "contestrules.html")){
			contestRules.setVisibility(View.VISIBLE);
		}
		
		// SUPPRESS_SSO makes the Facebook SDK log in through its web dialog instead of the native
		// Facebook app. The layout must contain this button, or this call fails.
		facebookLogin.setLoginBehavior(LoginBehavior.SUPPRESS_SSO);
		
	}

	/**
	 * Each toggle uses GONE rather than INVISIBLE, so a hidden button takes no space. Each also
	 * requires its button to exist in the layout.
	 */
	public void toggleShareApp(boolean share) {
		shareApp.setVisibility(share ? View.VISIBLE : View.GONE);
	}

	public void toggleYoutube(boolean hasYoutube) {
		youTube.setVisibility(hasYoutube ? View.VISIBLE : View.GONE);
	}

	public void toggleWeibo(boolean hasWeibo) {
		weibo.setVisibility(hasWeibo ? View.VISIBLE : View.GONE);
	}

	public void toggleTwitter(boolean hasTwitterName) {
		twitterFollow.setVisibility(hasTwitterName ? View.VISIBLE : View.GONE);
	}

	public void toggleFacebook(boolean hasFacebookUrl) {
		facebookLike.setVisibility(hasFacebookUrl ? View.VISIBLE : View.GONE);
	}

}
