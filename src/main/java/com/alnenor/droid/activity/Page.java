/*
 * Shows one content page as a tappable full-screen image, with an optional intro image, banner and
 * interstitial ads, toolbar icons, a download control and a nearby-locations badge. The launcher's
 * intent extras drive everything: onCreate reads them into page name, sub-page flag and PageInfo
 * before building views, so every later step depends on that first read. Nearby tracking runs on
 * one of two paths: a BestOfTriggerDaemon that reports through the static mTriggerHandler, or
 * TriggerService GPS events. onResume starts the chosen path and onPause stops it. Download state
 * lives in mState and mDownloadInProgress and changes only through onDownloadProgress, the
 * mHandler reset and onClick.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.androidquery.service.MarketService;
import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.AppRater;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.appwidesearch.BarzSearchActivity;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.GpsEvent;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.data.uibuilders.NavigationDrawer;
import com.alnenor.droid.form.BestOfRegLogin;
import com.alnenor.droid.passport.PassportList;
import com.alnenor.droid.postcard.MainPostcardScreen;
import com.alnenor.droid.qr.QRActivity;
import com.alnenor.droid.rest.BarzService;
import com.alnenor.droid.rest.BestOfLogout;
import com.alnenor.droid.rest.BestOfTriggerDaemon;
import com.alnenor.droid.rest.RestHelper;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.service.DownloadService;
import com.alnenor.droid.service.GpsEventListener;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.ui.PieProgress;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.List;

public class Page extends Activity 
	implements View.OnTouchListener, GpsEventListener, BarzService.BarzServiceListener, View.OnClickListener, DownloadService.OnDownloadProgress {

    /**
     * Request code used when a QR scan result comes back to onActivityResult.
     */
    public static final int INTENT_QR_RESULT = 1234;
    private String mPage;
    private Bitmap bmp;
    private boolean mIsSubPage;
    /**
     * DOWNLOAD once the page's content is stored locally and DUMP otherwise; picks which
     * download-button action onClick takes.
     */
    private DB.StateType mState;
    private ImageView mImage;
    private PageInfo mPageInfo;
    /**
     * Non-null only in best-of mode; when set it replaces the TriggerService path for the badge in
     * onResume, onPause and the badge click handler.
     */
    private BestOfTriggerDaemon mTriggerDaemon;
    private boolean mHasBestOfLink;
    private String mDownloadUrl;
    /**
     * True from a download's first progress report until 100 percent or a reset through mHandler;
     * lets a second tap on the download button stop the download rather than restart it.
     */
    private boolean mDownloadInProgress;
    private boolean showNavigationDrawer;

    private InterstitialAd adView;
    /**
     * Handed to the download dialog so the version check can run after the dialog, rather than at
     * once in onCreate.
     */
    Runnable doVersionCheck = new Runnable(){
		public void run() {
			doVersionCheck();
		}
	};
    
    /**
     * Guards doVersionCheck so the market check runs at most once per activity instance, even if
     * both the dialog callback and onCreate reach it.
     */
    private boolean mVersionCheckStarted = false;
	public AdView mAdView;
    
    /**
     * Packs the arguments into the extras that initStateFromIntent, setAds and animateInterstitial
     * read back; the key strings must match exactly on both sides.
     */
    public static void start(Context context, String page, String showSplash, boolean isSubpage, String adkey, String ikey, boolean showNavigationDrawer) {
        Intent intent = new Intent(context, Page.class);
        intent.putExtra("EXTRA_PAGE@com.alnenor.droid.data", page);
        intent.putExtra("EXTRA_IS_SUBPAGE@com.alnenor.droid.data", isSubpage);
        intent.putExtra("EXTRA_SPLASH@com.alnenor.droid.data", showSplash);
        intent.putExtra("EXTRA_AD_KEY@com.alnenor.droid.data", adkey);
        intent.putExtra("EXTRA_INTERSTITIAL_KEY@com.alnenor.droid.data", ikey);
        intent.putExtra("EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data", showNavigationDrawer);
        context.startActivity(intent);
    }
    
	/**
	 * Called from mTriggerHandler with the daemon's result; a null list shows a count of zero
	 * instead of failing.
	 */
	public void onNearbyNominees(List<BarzDrupalNode> nominees) {
		if (mTriggerDaemon!=null) {
			if (null==nominees) {
				Campaigns.setupBadge(this, mTriggerDaemon, 0);
			} else {
				Campaigns.setupBadge(this, mTriggerDaemon, nominees.size());
			}
		}
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set to false whenever a dialog is about to show, so the version check waits for that
        // dialog instead of stacking another dialog on top.
        boolean canCheckVersion = true;
        

        // Must come before setContentView and the setup calls below, because setOnClickListeners,
        // loadPageImage and setupDownload all read mPage, mPageInfo or mState.
        initStateFromIntent();
        setContentView(R.layout.activity_custom_page);
        // Runs after setContentView because it looks up the ad wrapper view in the inflated
        // layout.
        setAds();
        
        BarzService.regListener(this);
		
		if (!getResources().getBoolean(R.bool.show_logo_on_page)) {
			A.fromId(this, R.id.logo).setVisibility(View.INVISIBLE);
			A.fromId(this, R.id.logo2).setVisibility(View.INVISIBLE);
		}

        handleSwitcher();
        
        setOnClickListeners();
        
        loadPageImage();
        
        setupDownload();
        
        if (!BarzSettings.shouldShowCompass(this)) {
    		A.fromId(this, R.id.triggered).setVisibility(View.INVISIBLE);
    	}
        A.fromId(this, R.id.download_button).setVisibility(View.GONE);
        
        boolean showingSelector = Splash.hasSelector(this);
        L.p("Is Sub Page? " + mIsSubPage + ", has seletor: " + showingSelector);
        // Only a top-level page with no selector gets the download and form dialogs; the version
        // check then runs through the doVersionCheck runnable.
        if (!mIsSubPage && !showingSelector) {
        	canCheckVersion = false;
        	DialogManager.showDownloadDialog(this, doVersionCheck);
            DialogManager.showFormDialog(this);
        }

        // Dump mode takes priority; best-of data is fetched only when dump mode is off.
        if (BarzSettings.INSTANCE.useDump()) {
        	RestHelper.INSTANCE.getDump(Page.this);
        	if (!showingSelector) {
        		canCheckVersion = false;
        		showWelcomeDialog(Page.this);
        	}
        } else if (BarzSettings.INSTANCE.isBestOf()) {
        	RestHelper.INSTANCE.getBestof(Page.this);
        	if (!showingSelector) {
        		canCheckVersion = false;
        		showWelcomeDialog(Page.this);
        	}
        }
        
        
        if (getResources().getBoolean(R.bool.has_passport_icons_in_toolbar)) {
        	A.fromId(this, R.id.passport).setOnClickListener(this);
        } else {
        	A.fromId(this,R.id.passport).setVisibility(View.GONE);
        }
        if (BarzSettings.INSTANCE.hasCustomIcon()) {
        	A.fromId(this, R.id.icon_custom).setOnClickListener(this);
        } else {
        	A.fromId(this,R.id.icon_custom).setVisibility(View.GONE);
        }
        
        
        // Wires the daemon to mTriggerHandler through a HandlerMessenger, so nearby results come
        // back in onNearbyNominees.
        if (BarzSettings.INSTANCE.isBestOf()) {
        	HandlerMessenger msgngr = HandlerMessenger.make(this, this, mTriggerHandler);
        	mTriggerDaemon = new BestOfTriggerDaemon(msgngr, this);
        	mTriggerDaemon.start();
        }
        
        if (canCheckVersion) {
        	doVersionCheck();
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String pushNotificationText = sp.getString("push_notification_text", null);
        if (DataUtils.isNotEmpty(pushNotificationText)) {
			DialogManager.showSimpleOkDialog(this, getString(R.string.ok), pushNotificationText, getString(R.string.you_got_notification), null);
        	// Stored text is replaced with an empty string so the same notification shows only
        	// once.
        	sp.edit().putString("push_notification_text", "").commit();
        }
        NavigationDrawer.setup(this, mPageInfo);
    }
    
	private void doVersionCheck() {
		if (!mVersionCheckStarted) {
			mVersionCheckStarted = true;
			// Only the "Home" page, compared case-insensitively, checks the market, and only when
			// settings allow it; the check time is recorded so the next check can be held back.
			if ("Home".equalsIgnoreCase(mPage)) {
        		// Checks the market for a newer version of the app.
        		if (BarzSettings.INSTANCE.canDoVersionCheck()) {
        			MarketService ms = new MarketService(this);
            		ms.level(1).checkVersion();
            		BarzSettings.INSTANCE.setLastVersionCheck();
        		}
        	}
		}
	}

	private void setAds() {
		String iKey = getIntent().getStringExtra("EXTRA_INTERSTITIAL_KEY@com.alnenor.droid.data");
        String adKey = getIntent().getStringExtra("EXTRA_AD_KEY@com.alnenor.droid.data");
        L.p("IKEY: " + iKey);
        L.p("AD KEY: " + adKey);
        // The interstitial and the banner are set up independently; an empty key skips that ad.
        if (DataUtils.notEmpty(iKey)) {
        	adView = NodesList.setupAdsInterstitial(this, iKey);
        }
        if (DataUtils.notEmpty(adKey)) {
        	final ViewGroup adWrapper = (ViewGroup)A.fromId(this, R.id.adwhirlwrapper);
        	if (BarzSettings.INSTANCE.shouldShowAds() && BarzSettings.INSTANCE.shouldShowBannerAds()) {
        		mAdView = new AdView(this);
        		mAdView.setAdUnitId(adKey);
        		mAdView.setAdSize(AdSize.BANNER);
        		adWrapper.addView(mAdView);
        		mAdView.setAdListener(new AdListener() {
        		    @Override
        		    public void onAdFailedToLoad(int errorCode) {
        		    	// Hide the ad wrapper if the ad failed to load.
        		        L.p("Ads", "Ad failed to show, hiding adWrapper. Error code: " + errorCode);
        		        // Hides the whole wrapper so a failed banner leaves no blank space.
        		        adWrapper.setVisibility(View.GONE);
        		    }
        		});
        		AdRequest.Builder adBuilder = new AdRequest.Builder();
        		if (BarzSettings.INSTANCE.supportsLocationAwareAds()) {
	        		// Adds the last known location only when location-aware ads are enabled and a
	        		// location exists.
	        		if (TriggerService.getLastKnownLocation()!=null) {
	        			adBuilder.setLocation(TriggerService.getLastKnownLocation());
	        		}
        		}
        		
        		
        		Bundle extrasBundle = new Bundle();
        		// The COPPA resource string "true" sends 1 and "false" sends 0; any other value
        		// adds no child-directed tag.
        		if (mAdView.getResources().getString(R.string.admob_coppa_compliance).equals("true")) {
        			extrasBundle.putInt("tag_for_child_directed_treatment", 1);
        		}
        		if (mAdView.getResources().getString(R.string.admob_coppa_compliance).equals("false")) {
        			extrasBundle.putInt("tag_for_child_directed_treatment", 0);
        		}
        		AdMobExtras extras = new AdMobExtras(extrasBundle);
        		adBuilder.addNetworkExtras(extras);
        		mAdView.loadAd(adBuilder.build());
        	}
        }
	}
	
	/**
	 * Both checks must pass: whether the app uses a welcome dialog at all, and whether it may be
	 * shown now for this context.
	 */
	public static void showWelcomeDialog(Context context) {
		if (BarzSettings.INSTANCE.shouldShowWelcomeDialog()) {
			if (BarzSettings.INSTANCE.canShowWelcomeDialog(context)){
				DialogManager.showSimpleOkDialogWithResource(context, R.layout.welcome,
						BarzSettings.INSTANCE.shouldWelcomeDialogBeDismissable());
			}
		}
	}
	
	@Override
    public void onStart() {
    	super.onStart();
    	// Paired with endSession in onStop, so each visible period of the activity forms one
    	// Flurry session.
    	Flurry.INSTANCE.startSession(this);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	Flurry.INSTANCE.endSession(this);
    }

	private void handleSwitcher() {
        ViewSwitcher switcher = (ViewSwitcher) A.fromId(this, R.id.intro_switcher);
        // The intro plays when a selector is present, or on a sub-page when second-level intros
        // are enabled; otherwise the switcher goes straight to the page view.
        boolean secondLevelIntro = mIsSubPage && getResources().getBoolean(R.bool.display_second_level_intros);
        if (!Splash.hasSelector(this) && !secondLevelIntro) {
        	switcher.showNext();
        } else {
        	animateInterstitial(switcher);
        }
	}
    
    /**
     * Checks run in order: GPS off, then no triggered locations, then the list launch. The launch
     * branch casts context to Activity to read its ad keys, so callers must pass an Activity.
     */
    public static void handleBestofBadgeClick(Context context, BestOfTriggerDaemon daemon) {
    	if (!TriggerService.isGpsEnabled(context)) {
    		DialogManager.showSimpleInfoDialog(context,
    				context.getString(R.string.location_services_disabled),
    				context.getString(R.string.location_sevices_disabled_explanation));
    	} else if (TriggerService.triggeredLocations <= 0){
    		DialogManager.showSimpleInfoDialog(context, context.getString(R.string.information),
    				context.getString(R.string.no_nearby_locations_have_triggered_));
    	} else {
    		if (context!=null && daemon!=null) {
    			// Copies the daemon's triggered nodes into a new list before iterating over them.
    			List<BarzDrupalNode> list = J.newArrayList();
    			list.addAll(daemon.getTriggered());
    			StringBuilder mSb = new StringBuilder("");
    			for (BarzDrupalNode thisNode : list) {
    				// Builds a comma-separated id list; nodes 12 and 34 give "12,34," and the
    				// trailing comma is then removed to leave "12,34".
    				mSb.append(thisNode.getNid()+",");
    			}
    			// Get rid of last comma char.
    			if (mSb.length() > 0) {
    				mSb.deleteCharAt(mSb.length()-1);
    			}
    			String iKey = ((Activity)context).getIntent().getStringExtra("EXTRA_INTERSTITIAL_KEY@com.alnenor.droid.data");
    			String adKey = ((Activity)context).getIntent().getStringExtra("EXTRA_AD_KEY@com.alnenor.droid.data");
    			NodesList.Launcher.prepare()
    				.setIds(mSb.toString())
    				.setDataType(RestStatic.BarzDataType.ALL)
    				.setBannerKey(adKey)
    				.setInterstitialKey(iKey)
    				.setSortType(context.getResources().getBoolean(R.bool.nearby_locations_opens_in_map) ? BarzDB.SortType.MAP : BarzDB.SortType.NEAREST)
    				.launch(context);
    		}
    	}
    	
    }
    
    private void setOnClickListeners() {
    	findViewById(R.id.info_icon).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				More.start(Page.this, false);
			}
		});
        
        // Shared by the count text and the compass icon; uses the best-of daemon when it exists,
        // otherwise the generic NodesList badge handler.
        View.OnClickListener click = new View.OnClickListener(){
			public void onClick(View v) {
				if (mTriggerDaemon!=null) {
					handleBestofBadgeClick(Page.this, mTriggerDaemon);
				} else {
					NodesList.onBadgeClick(Page.this, mState, mPage);
				}
			}
        };
        
        Button postcard = (Button) A.fromId(this, R.id.postcard);
        // The postcard button is hidden when the page has its own camera link or when neither a
        // framed photo nor a postcard is enabled. A framed photo also swaps its icon.
        if (mPageInfo.hasCameraLink()) {
        	postcard.setVisibility(View.GONE);
        }
        if (BarzSettings.INSTANCE.hasFramedPhoto()) {
        	postcard.setBackgroundResource(R.drawable.photo_icon);
        }
        if ((!BarzSettings.INSTANCE.hasFramedPhoto() && !BarzSettings.INSTANCE.hasPostcard())) {
    		postcard.setVisibility(View.GONE);
    	}
    	postcard.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			MainPostcardScreen.show(Page.this, mPage, BarzSettings.INSTANCE.hasPostcard(), BarzSettings.INSTANCE.hasFramedPhoto());
    		}
		});
        
        A.fromId(this, R.id.txtCount).setOnClickListener(click);
        A.fromId(this, R.id.triggered).setOnClickListener(click);
        A.fromId(this, R.id.download_button).setOnClickListener(this);
        A.fromId(this, R.id.wide_search).setOnClickListener(this);
        
        if (BarzSettings.INSTANCE.hasBookmarks()) {
        	A.fromId(this,R.id.icon_bookmark).setOnClickListener(this);
        } else {
        	A.fromId(this,R.id.icon_bookmark).setVisibility(View.GONE);
        }
        
        // Stored so onResume can refresh the login or logout label each time the page returns.
        mHasBestOfLink = mPageInfo.hasBestOfLink();
        if (mHasBestOfLink) {
        	setupViewsForBestOf();
        }
    }

	private void setupViewsForBestOf() {
		A.fromId(this, R.id.login_button).setVisibility(View.VISIBLE);
		A.fromId(this, R.id.login_button).setOnClickListener(this);
	}
    
    private void setupDownload() {
    	// Hides the download icon on pages listed in the resource array; names are compared
    	// ignoring case.
    	String[] hidden = BarzApp.INSTANCE.getResources().getStringArray(R.array.hide_download_icon_on);
    	L.p("Hidden pages: " + hidden.length + ", Page: " + mPage);
    	for (String page : hidden) {
    		if (page.equalsIgnoreCase(mPage)) {
    			A.fromId(this, R.id.download_button).setVisibility(View.INVISIBLE);
    			break;
    		}
    	}
    	// A page that is already downloaded is shown as complete. The call to onDownloadProgress
    	// with 100 sets mState to DOWNLOAD and clears the in-progress flag.
    	if (BarzSettings.isDownloaded(this, mDownloadUrl)) {
    		onDownloadProgress(DownloadService.DownloadType.PAGE, mDownloadUrl, 100);
    	} else if (mState == DB.StateType.DOWNLOAD) {
    		onDownloadProgress(DownloadService.DownloadType.PAGE, mDownloadUrl, 100);
    	}
	}

	private void initStateFromIntent() {
		// mDownloadUrl is the page name itself, so download progress reports match this page when
		// their subPage equals mPage.
		mPage = getIntent().getStringExtra("EXTRA_PAGE@com.alnenor.droid.data");
		mIsSubPage = getIntent().getBooleanExtra("EXTRA_IS_SUBPAGE@com.alnenor.droid.data", false);
		mDownloadUrl = mPage;
		mPageInfo = new PageInfo(mPage, Page.this, mState);
		mPageInfo.readAndParse();
		
		showNavigationDrawer = getIntent().getBooleanExtra("EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data", false);
		mPageInfo.setShowNavigationDrawer(showNavigationDrawer);
		// mState is decided from whether the app's content is downloaded; setupDownload may still
		// raise it to DOWNLOAD for this specific page.
		if (BarzSettings.isDownloaded(Page.this)) {
			mState = DB.StateType.DOWNLOAD;
		} else {
			mState = DB.StateType.DUMP;
		}
	}
	
    private void loadPageImage() {
    	mImage = (ImageView)findViewById(R.id.display);
		// Builds a drawable name from the page name: "Main Street" or "Main%20Street" becomes
		// "drawable/page_main_street".
		String pageProcessed = mPage.replaceAll(" ", "_").replaceAll("%20", "_");
		String finalResName = "drawable/page_" + pageProcessed.toLowerCase();
		L.p("resource name: " + finalResName);
		int imageResource = getResources().getIdentifier(finalResName, null, getPackageName());
		mImage.setImageResource(imageResource);
		
		// The decoded bitmap is kept in bmp so onDestroy can recycle it; it replaces the resource
		// set just above.
		bmp = BitmapFactory.decodeResource(getResources(), imageResource);
		mImage.setImageBitmap(bmp);
		mImage.setClickable(true);
		mImage.setOnTouchListener(this);
	}
    
    private void animateInterstitial(final ViewSwitcher switcher) {
    	
    	// A splash name from the intent overrides the page name when choosing the intro image,
    	// which is looked up as "drawable/intro_" plus the normalized lowercase name.
    	String splashFromIntent = getIntent().getStringExtra("EXTRA_SPLASH@com.alnenor.droid.data");
		String pageProcessed = mPage.replaceAll(" ", "_").replaceAll("%20", "_");
		if (DataUtils.notEmpty(splashFromIntent)) {
			pageProcessed = splashFromIntent.replaceAll(" ", "_").replaceAll("%20", "_");
		}
        String finalResName = "drawable/intro_" + pageProcessed.toLowerCase();
        L.p("resource name: " + finalResName);
        int imageResource = getResources().getIdentifier(finalResName, null, getPackageName());
        // getIdentifier returns 0 when no such drawable exists, so the page is shown at once
        // without an intro.
        if (imageResource==0) {
        	switcher.showNext();
        } else {
            ImageView intro = (ImageView) A.fromId(this, R.id.intro);
            intro.setBackgroundResource(imageResource);

            Animation anim1 = AnimationUtils.loadAnimation(Page.this, R.anim.slide_in_from_right);
            Animation anim2 = AnimationUtils.loadAnimation(Page.this, R.anim.slide_out_to_left);
            anim1.setDuration(600);
            anim2.setDuration(600);
            switcher.setInAnimation(anim1);
            switcher.setOutAnimation(anim2);

            Runnable r = new Runnable() {
                public void run() {
                    switcher.showNext();
                }
            };
            
            // The intro stays on screen for the configured duration, then slides out over 600 ms
            // while the page slides in.
            int introDuration = getResources().getInteger(R.integer.intro_display_duration);
            Handler h = new Handler();
            h.postDelayed(r, introDuration);
        }
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back on a top-level page with no selector asks before quitting and consumes the key;
        // everywhere else it keeps the default behaviour.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (!mIsSubPage) && !Splash.hasSelector(this)) {
        	DialogManager.showQuitDialog(this);
        	result = true;
        } else {
        	result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

	public boolean onTouch(final View v, MotionEvent event) {
		boolean result = false;
		// Only a finger lift on a page with links is handled. The touch point is in view
		// coordinates and goes to PageInfo together with the image view's current size.
		if (mPageInfo.hasLinks() && (event.getAction() == MotionEvent.ACTION_UP)) {
        // get the x,y of the touch
        int x = (int)event.getX();
        int y = (int)event.getY();
        
        // The navigation-drawer flag is cleared before the link is handled.
        mPageInfo.setShowNavigationDrawer(false);
        
        result = mPageInfo.handleClick(x, y, mImage.getWidth(), mImage.getHeight());
    }
		return result;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == INTENT_QR_RESULT) {
			// Only a successful scan with this request code is passed on; the code is read from
			// the "intentqrdata" extra.
			if (resultCode == RESULT_OK) {
				String qrCode = data.getStringExtra("intentqrdata");
				L.p( "Received QR code: " + qrCode);
				QRActivity.handleInternalQRScan(this, qrCode);
			}  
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
		// Returns true for every item, including ones not matched here.
		if (item.getItemId()==R.id.menu_item_common_kill) {
			finish();
			BarzApp.INSTANCE.closeApp(this);
		} else if (item.getItemId()==R.id.menu_item_common_settings) {
			startActivity(new Intent(this, Settings.class));
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Starts exactly one tracking path: daemon location updates, or trigger service plus GPS
		// listener. onPause stops the same path.
		if (mTriggerDaemon!=null) {
			mTriggerDaemon.startLocationUpdates();
			Campaigns.setupBadge(this, mTriggerDaemon, BestOfTriggerDaemon.triggeredCount);
		} else {
			NodesList.setupBadge(this, TriggerService.isGpsEnabled(this));
			ServiceHelper.INSTANCE.startTriggering(this);
			TriggerService.registerGpsEventListener(this, this);
		}
		AppRater.INSTANCE.onResume(this);
		if (mHasBestOfLink) {
			setupBestOfButton();
		}
		// Sub-pages refresh server data each time they return to the foreground.
		if (mIsSubPage) {
			BestOfUtils.refreshDataFromServer();
		}
	}
	private void setupBestOfButton() {
		Button button = (Button) A.fromId(this, R.id.login_button);
		// Label follows the current login state, so it stays correct after a login or logout done
		// in another screen.
		if (BestOfUtils.isLoggedIn()) {
		    button.setText(R.string.logout_label);
        } else {
        	button.setText(R.string.login_label);
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Clears the interstitial listener so no ad callback reaches the paused activity.
		if (adView!=null) {
			adView.setAdListener(null);
		}
		
		if (mTriggerDaemon==null) {
			ServiceHelper.INSTANCE.stopTriggering(this);
			TriggerService.unregisterGpsEventListener(this);
		} else {
			mTriggerDaemon.stopLocationUpdates();
		}
		AppRater.INSTANCE.onPause(this);
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();

        // Frees the page bitmap decoded in loadPageImage.
        if (bmp != null) {
            bmp.recycle();
        }
        if (mTriggerDaemon!=null) {
        	mTriggerDaemon.destroy();
        }
        
        DialogManager.hideDialogs(this);
        BarzService.remListener(this);
        
        mPageInfo.destroy();
    	// Clears the static triggered list, since a later Page instance reads it through the
    	// daemon.
    	BestOfTriggerDaemon.clearTriggered();
    	// Ad wrapper removal is wrapped so an exception there only prints a stack trace and does
    	// not break teardown.
    	try {
	    	ViewGroup mAdWrapper = (ViewGroup)A.fromId(this, R.id.adwhirlwrapper);
	    	if (mAdWrapper!=null) {
	    		mAdWrapper.removeAllViews();
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Passed to stopDownload when a download is stopped; it deletes the page's download and
	 * reports back through mHandler.
	 */
	public Runnable onStop = new Runnable() { public void run() {
				BarzEngine.deleteDownload(RestStatic.BarzDataType.ALL, Page.this,
						mHandler, mDownloadUrl, -1, null, false);
			}
	};

	/**
	 * GPS state changes only refresh the generic badge; this listener is registered only on the
	 * non-daemon path.
	 */
	public void onGpsEvent(GpsEvent event) {
		NodesList.setupBadge(this, TriggerService.isGpsEnabled(this));
		
	}

	public void onClick(View v) {
		if (v.getId()==R.id.passport) {
			PassportList.show(this, getIntent());
		} else if (v.getId()==R.id.download_button) {
			// The download button acts on state: delete when downloaded, stop when in progress,
			// otherwise ask for confirmation before starting.
			if (DB.StateType.DOWNLOAD == mState) {
				BarzEngine.deleteDownload(RestStatic.BarzDataType.ALL, Page.this,
						mHandler, mDownloadUrl, -1, null);
			} else if (mDownloadInProgress){
				BarzEngine.stopDownload(Page.this, onStop);
			} else if (DB.StateType.DUMP == mState &&
					BarzEngine.checkForConnectivity(this, false, mState)) {
			
			} else {
				Runnable startDownload = new Runnable() {
					public void run() {
						L.p("Starting Downloader service for " + Page.this.mPage + ", " + mDownloadUrl);
						
						// Marks the download as running and shows 0% before the service starts, so
						// a second tap stops it instead of starting it again.
						mDownloadInProgress = true;
						onDownloadProgress(DownloadService.DownloadType.PAGE, mDownloadUrl, 0);
						
						DownloadService.startNewDownload(Page.this, Page.this.mPage, -1, RestStatic.BarzDataType.ALL);
					}
        		};
        		DialogManager.showSimpleOkCancelDialog(this, R.string.ok, R.string.download_question, startDownload);
			}
		} else if (v.getId()==R.id.wide_search) {
			BarzSettings.INSTANCE.isBestOf();
			BarzSearchActivity.show(this, -1, mState, null, null, mPage, null, "barz://page/" + mPage);
			
		} else if (v.getId()==R.id.icon_bookmark) {
			Bookmarks.show(this, mState);
			
		} else if (v.getId()==R.id.login_button) {
        	// Logs out only when a user exists and is logged in, and sets the label back at once;
        	// otherwise it opens the registration and login form.
        	if ((BestOfUtils.hasAnyUsers() && BestOfUtils.isLoggedIn())) {
        		new BestOfLogout(this).start();
        		Button button = ((Button) A.fromId(this, R.id.login_button));
        		button.setText(R.string.login_label);
        	} else {
        		BestOfRegLogin.displayForm(this, false, false);
        	}
		} else if (v.getId()==R.id.icon_custom) {
			// The custom icon opens a link from a string resource through the same parser used for
			// page links.
			String link = getString(R.string.custom_icon_path);
			PageInfo.parseAndStartLink(this, mPageInfo, link);
		}
	}

	public void onDownloadProgress(DownloadService.DownloadType type, String subPage, int percentage) {
		// Ignores reports for other pages or other download types. A value of -1 only updates the
		// pie; 0 to 99 marks a download as running; 100 or more marks it complete and moves the
		// state to DOWNLOAD.
		if (mDownloadUrl!=null && mDownloadUrl.equals(subPage) && DownloadService.DownloadType.PAGE == type) {
    		PieProgress progress = (PieProgress) A.fromId(this, R.id.download_button);
    		progress.setPercentage(percentage);
    		if (percentage >=0 ) {
    			mDownloadInProgress = true;
    		} 
    		if (percentage >= 100) {
    			mState = DB.StateType.DOWNLOAD;
    			mPageInfo.setState(DB.StateType.DOWNLOAD);
    			mDownloadInProgress = false;
    		}
		}
	}
	
	/**
	 * Called when a delete finishes; it resets the pie to -1, clears the in-progress flag and
	 * returns the state to DUMP.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			((PieProgress)A.fromId(Page.this, R.id.download_button)).setPercentage( -1 );
			mDownloadInProgress = false;
			mState = DB.StateType.DUMP;
			DialogManager.hideDialogs(Page.this);
		}
	};
	
	/**
	 * Static, so it holds no reference to an activity; the target Page comes from the caller
	 * stored in each HandlerResult. Messages with a null obj or another what code are ignored.
	 */
	private static Handler mTriggerHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
        	if (msg.obj!=null) {
				HandlerResult res = (HandlerResult) msg.obj;
				Page caller = (Page) res.caller;
				if (msg.what == Messages.MSG_GPS_DAEMON_RESULT) {
					caller.onNearbyNominees((List<BarzDrupalNode>) res.result);
				}
        	}
		}
	};
    
	/**
	 * Called when a BarzService job finishes; it hides any open dialogs.
	 */
	public void onJobDone(int what, Object result) {
		L.p("Got BS Result: " + what + " @ " + result);
		DialogManager.hideDialogs(this);
	}
}
