/*
 * Shows an info and settings screen with fixed buttons from the layout (about, help, feedback
 * email, social login and follow links, privacy policy, terms, contest rules, sharing, a manual
 * data download) plus one button per entry of two parallel string-array resources. onCreate builds
 * a MoreHolder over the views, stores a Facebook CallbackManager in it, hides buttons whose asset
 * or resource is absent, and routes every click to onClick. onClick dispatches on view id.
 * onResume and the login handlers call setupSocialButtons to refresh the social buttons'
 * visibility and labels. onActivityResult forwards results to the stored CallbackManager.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.data.uibuilders.NavigationDrawer;
import com.alnenor.droid.feedreader.InappBrowser;
import com.alnenor.droid.holder.MoreHolder;
import com.alnenor.droid.rest.GetBestOfData;
import com.alnenor.droid.social.Social;
import com.alnenor.droid.util.A;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class More extends Activity implements View.OnClickListener{
	
	/**
	 * Read once per instance through the application singleton's resources. Entry i is the URL
	 * opened by the button titled infoViewTitles[i], so both arrays must share order, and this one
	 * needs at least as many entries as the titles array.
	 */
	final String[] infoViewUrls = BarzApp.INSTANCE.getResources().getStringArray(R.array.info_view_urls);

	final String[] infoViewTitles = BarzApp.INSTANCE.getResources().getStringArray(R.array.info_view_titles);

	/**
	 * The boolean extra is read back in onCreate under the same key and defaults to false when
	 * absent.
	 */
	public static void start(Context c, boolean showNavigationDrawer) {
		Intent i = new Intent(c, More.class);
		i.putExtra("EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data", showNavigationDrawer);
		c.startActivity(i);
	}
	

	/**
	 * Created in onCreate from the layout and saved state. It owns the view references and the
	 * Facebook CallbackManager used by onActivityResult.
	 */
	private MoreHolder mHolder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_more);
	    mHolder = MoreHolder.fromActivity(this, savedInstanceState);
	    
	    // Kept in the holder so onActivityResult can hand activity results back to the callback
	    // registered below.
	    CallbackManager mCallbackManager = CallbackManager.Factory.create();
	    mHolder.mCallbackManager = mCallbackManager;
	    
	    mHolder.facebookLogin.registerCallback(mCallbackManager, 
	            new FacebookCallback<LoginResult>() {
	        @Override
	        public void onSuccess(LoginResult loginResult) {
	            
	        }

	        @Override
	        public void onCancel() {

	        }

	        @Override
	        public void onError(FacebookException exception) {

	        }
	    });
	    
	    // INVISIBLE rather than GONE, so the logo still takes up its space in the layout.
	    if (!getResources().getBoolean(R.bool.show_logo_on_info)) {
			A.fromId(this, R.id.logo).setVisibility(View.INVISIBLE);
		}
			
		// hide terms/rules if not present
		if (!A.assetExistsInRoot(this, "terms.html")) mHolder.terms.setVisibility(View.GONE);
		if (!A.assetExistsInRoot(this, "contestrules.html")) mHolder.contestRules.setVisibility(View.GONE);
		
		// Each of these views is told apart later in onClick by its layout id.
		A.setOnClickListeners(this, mHolder.shareApp, mHolder.facebookLike, mHolder.uptodataDownload, 
				mHolder.twitterFollow, mHolder.twitterLogin, mHolder.about, mHolder.help, mHolder.email,  
				mHolder.acknowledgements, mHolder.privacypolicy,  mHolder.weibo, mHolder.terms, 
				mHolder.contestRules, mHolder.youTube);
		
		boolean showHelp = getResources().getBoolean(R.bool.show_help_button);
		mHolder.help.setVisibility(showHelp ? View.VISIBLE : View.GONE);
		
		// add views
        for (int i =0; i < infoViewTitles.length; i++) {
        	// One full-width button per title with a 10-pixel bottom margin. The button's id is
        	// the title's hashCode, which onClick compares against each title's hashCode to find
        	// index i and open infoViewUrls[i].
        	Button btn = new Button(this);
        	btn.setText(infoViewTitles[i]);
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	lp.setMargins(0, 0, 0, 10); // left, top, right, bottom
        	btn.setLayoutParams(lp);
        	btn.setId(infoViewTitles[i].hashCode());
        	// Inserted at child index i + 6, so the generated buttons sit consecutively after the
        	// first six children. buttonLayout must already hold at least six children, or addView
        	// rejects the index.
        	mHolder.buttonLayout.addView(btn, i + 6);
        	A.setOnClickListeners(this, btn);
        }
        
		setBuildInfo();
		
		// Feedback email is hidden when no recipient is configured. The null check covers layouts
		// without that view.
		if (mHolder.email != null && DataUtils.isEmpty(getString(R.string.feedback_to))) {
			mHolder.email.setVisibility(View.GONE);
		}
		// Passed to the navigation drawer through a PageInfo that has an empty name.
		boolean showNavigationDrawer = Boolean.valueOf(getIntent().getBooleanExtra("EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data", false));
		PageInfo pageInfo = new PageInfo("", this, null);
		pageInfo.setShowNavigationDrawer(showNavigationDrawer);
		NavigationDrawer.setup(this, pageInfo);
		// Fills both status lines from BestOfUtils as they are now. The download branch of onClick
		// refreshes them again.
		setUptodataStatusTextview();
		setUptodataLastAttemptTextview();
	}
	
	private void setUptodataStatusTextview() {
		TextView uptodataStatus = (TextView) A.fromId(this, R.id.uptodata_status);
		uptodataStatus.setText(String.format(getString(R.string.status) + ": %s", BestOfUtils.INSTANCE.getUptodataStatus()));
	}
	
	private void setUptodataLastAttemptTextview() {
		TextView lastAttemptStatus = (TextView) A.fromId(this, R.id.last_attempt);
		lastAttemptStatus.setText(String.format(getString(R.string.last_attempt) + ": %s", 
				BestOfUtils.INSTANCE.getLastAttemptUptodataStatus()));
	}
	
	/**
	 * Shows "versionName (versionCode)", for example "2.1 (45)". If the package lookup fails, the
	 * text view keeps its layout text.
	 */
	private void setBuildInfo() {
		TextView t;
		try {
			t = (TextView) A.fromId(this, R.id.build_info);
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionNumber = pinfo.versionCode;
			String versionName = pinfo.versionName;
			t.setText(String.format("%s (%d)", versionName, versionNumber));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the user is logged in, sets the button label back to login and logs out at once through
	 * the runnable. Otherwise it starts Twitter auth and refreshes the social buttons.
	 */
	private void handleTwitterLogin() {
		boolean loggedIn = Social.isTwitterLoggedIn(this);
		if(loggedIn) {
			Runnable onOk = new Runnable() {
				@Override
				public void run() {
					setTwitterLoginButton(false);
					Social.INSTANCE.logoutTwitter(More.this);
				}};
			onOk.run();
		} else {
			Social.INSTANCE.doTwitterAuth(this);
			setupSocialButtons();
		}
			
	}
	
	/**
	 * Login and logout both take the same completion runnable. It posts back through the view, so
	 * the button refresh and re-enabling run on the view's thread whatever thread completes the
	 * action.
	 */
	private void handleFacebookLogin(final View v){
		Runnable onComplete = new Runnable(){
			public void run(){
				v.post(new Runnable(){
					public void run(){
						setupSocialButtons();
						v.setEnabled(true);
					}
				});
			}
		};
		if(Social.INSTANCE.isFacebookLoggedIn())
			Social.INSTANCE.logoutFacebook(this, onComplete);
		else 
			Social.INSTANCE.loginFacebook(this, onComplete);
	}
	
	
	/**
	 * Fixed buttons are matched by layout id in the if-chain. The loop afterwards is a separate
	 * check for the generated info buttons, whose ids are title hashCodes.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.more_about) {
			About.start(this, "about.html", true, false);
		} else if(v.getId() == R.id.more_acknowledgements) {
			About.start(this, "acknowledgements-android.html");
		} else if(v.getId() == R.id.more_help) {
			About.start(this, "help.html");
		} else if(v.getId() == R.id.more_email_feedback) {
			A.sendEmail(this, getString(R.string.feedback_to), getString(R.string.feedback_subject), getString(R.string.feedback_body));
		} else if(v.getId() == R.id.more_twitter_login_logout) {
			handleTwitterLogin();
		} else if(v.getId() == R.id.more_follow_us_on_twitter) {
			String followName = getString(R.string.twitter_follow_name);
			Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_twitter_follow)
				.setParam("twitter_name", followName)
				.fire();
			Social.INSTANCE.followTwitterIntent(this, followName);
		} else if(v.getId() == R.id.more_facebook_login_logout) {
			handleFacebookLogin(v);
		} else if(v.getId() == R.id.more_like_us_on_facebook) {
			String url = getString(R.string.facebook_like_url);
			Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_facebook_like)
				.setParam("facebook_url", url)
				.fire();
			Social.INSTANCE.likeOnFacebook(this, url);
		} else if (v.getId() == R.id.more_pp) {
			handlePrivacyPolicy();
		} else if (v.getId() == R.id.more_weibo) {
			A.viewURL(this, getString(R.string.weibo_url), false);
		} else if (v.getId() == R.id.more_terms_and_conditions) {
			About.start(this, "terms.html");
		} else if (v.getId() == R.id.more_contest_rules) {
			About.start(this, "contestrules.html");
        } else if (v.getId() == R.id.uptodata_download) {
        	// Records the attempt before checking connectivity, so the last-attempt line reflects
        	// this try on both the online and offline paths.
        	BestOfUtils.INSTANCE.setLastAttemptUptodataStatus();
        	if (A.isOnline(BarzApp.INSTANCE.getApplicationContext())) {
        		// The fetch runs in doInBackground off the main thread. onPostExecute runs on the
        		// main thread, which is why the text views are refreshed there rather than after
        		// execute().
        		AsyncTask<Void, Void, Void> fetch = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						GetBestOfData.getNodesAndReturnCampaigns(false);
						return null;
					}
					
					@Override
					protected void onPostExecute( final Void result ) {
						super.onPostExecute( result );
						setUptodataStatusTextview();
						setUptodataLastAttemptTextview();
					}
                 };
        		 fetch.execute();
        	} else {
        		// Offline path: stores a network-error status, shows it with the attempt time, and
        		// toasts the user without starting any fetch.
        		BestOfUtils.INSTANCE.setUptodataStatus(R.string.status_network_error);
        		setUptodataStatusTextview();
        		setUptodataLastAttemptTextview();
        		Toast.makeText(BarzApp.INSTANCE.getApplicationContext(), R.string.no_connectivity,
                    Toast.LENGTH_LONG).show();
        	}
        	
        } else if (v.getId() == R.id.more_watch_us_on_youtube) {
			A.viewURL(this, getString(R.string.youtube_url), false);
        } else if (v.getId() == R.id.share_app) {
        	A.startSharingApp(this);
        }
		
		for (int i =0; i < infoViewTitles.length; i++) {
			if (v.getId() == infoViewTitles[i].hashCode()) {
				A.viewURL(this, infoViewUrls[i], false);
			}
		}
	}
	
	/**
	 * Prefers the bundled privacypolicy.html shown in the in-app browser. If the asset text is
	 * empty it opens the configured URL instead.
	 */
	private void handlePrivacyPolicy() {
		String ppData = A.readAssetText(this, "privacypolicy.html");
		boolean hasLocalFile = DataUtils.notEmpty(ppData);
		if (hasLocalFile) {
			InappBrowser.showHtml(this, null, ppData, new PageInfo(null, null, null));
		} else {
			A.viewURL(this, getString(R.string.privacy_policy_url), false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.common, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true whether or not the common handler recognised the item.
		BarzEngine.handledCommonMenu(item, this);
		return true;
	}
	
	/**
	 * Runs on every resume, so login state changed in another activity shows up on return. The
	 * dump line shows the last dump time and last successful dump time as "s" and "c".
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setupSocialButtons();
		TextView dump = (TextView) A.fromId(this, R.id.dump_info);
		String s = BarzSettings.INSTANCE.getLastDumpTime(this);
		String c = BarzSettings.INSTANCE.getLastDumpSuccessTime(this);
		dump.setText(String.format("s: %s\nc: %s", s, c));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the Facebook SDK see the login activity's result so the registered callback is
		// invoked.
		mHolder.mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Each share/follow button is shown or hidden from BarzSettings, and login labels follow the
	 * current login state. Weibo and YouTube are shown only when their URL strings are non-empty.
	 */
	private void setupSocialButtons(){
		boolean hasTwitterName = BarzSettings.INSTANCE.hasTwitter();
		mHolder.toggleTwitter(hasTwitterName);
		
		boolean canShareApp = BarzSettings.INSTANCE.canShareApp();
		mHolder.toggleShareApp(canShareApp);
		
		boolean hasFacebookUrl = BarzSettings.INSTANCE.hasFacebook();
        mHolder.toggleFacebook(hasFacebookUrl);
        
        boolean twitterLogged = Social.isTwitterLoggedIn(this);
        setTwitterLoginButton(twitterLogged);
        
        boolean facebookLogged = Social.INSTANCE.isFacebookLoggedIn();
        setFacebookLoginButton(facebookLogged);
        
        String weiboUrl = getString(R.string.weibo_url);
        mHolder.toggleWeibo(DataUtils.notEmpty(weiboUrl));
        
        String youtubeUrl = getString(R.string.youtube_url);
        mHolder.toggleYoutube(DataUtils.notEmpty(youtubeUrl));
	}
	
	private void setFacebookLoginButton(boolean loggedIn){
		mHolder.facebookLogin.setText(loggedIn ? getString(R.string.facebook_logout) : getString(R.string.facebook_login));
	}
	
    private void setTwitterLoginButton(boolean loggedIn){
        mHolder.twitterLogin.setText(loggedIn ? getString(R.string.twitter_logout) : getString(R.string.twitter_login));    
        
    }

    /**
     * Paired with endSession in onStop, so the analytics session spans the visible period.
     */
    @Override
    public void onStart() {
        super.onStart();
        Flurry.INSTANCE.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Flurry.INSTANCE.endSession(this);
    }
}
