/*
 * Shows a list of best-of campaigns, filtered by the ids, tags, category and nominee passed in the
 * launching intent. onCreate copies those filters into a ThisState, starts a BestOfTriggerDaemon,
 * and runs the campaigns job unless a BarzService best-of operation is already running; in that
 * case a loading dialog is shown and onJobDone reruns the job later. onData turns the result into
 * a CommandResult, and the intent's command may open another screen and finish this one instead of
 * filling the list. Static helpers for banner ads, interstitial ads and the nearby-location badge
 * are public, so other activities can call them too. Starter writes the intent extras under the
 * same keys that onCreate reads.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.CampaignsAdapter;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.appwidesearch.BarzSearchActivity;
import com.alnenor.droid.base.BaseBestOfListActivity;
import com.alnenor.droid.data.BarzData;
import com.alnenor.droid.data.BarzDataUtils;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfStatic;
import com.alnenor.droid.data.BestOfWorker;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.uibuilders.NavigationDrawer;
import com.alnenor.droid.rest.BarzService;
import com.alnenor.droid.rest.BestOfTriggerDaemon;
import com.alnenor.droid.service.TriggerService;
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

import java.util.ArrayList;
import java.util.List;

public class Campaigns extends BaseBestOfListActivity implements View.OnClickListener, BarzService.BarzServiceListener {
	
	/**
	 * Replaced on each onData call and closed both there and in onDestroy, so at most one adapter
	 * is open at a time.
	 */
	private CampaignsAdapter mAdapter;
	/**
	 * Holds only the interstitial ad, and only when interstitials are enabled; onPause uses it to
	 * clear the ad listener.
	 */
	private InterstitialAd adView = null;
	private CommandResult mCommandResult;
	private BestOfTriggerDaemon mTriggerDaemon;
	private ThisState mState;
	private boolean showNavigationDrawer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.__act_campaigns);

		// setupAdsA attaches the banner to the layout but returns null in every case, so the
		// second assignment is what the field keeps.
		adView = setupAdsA(this);
		adView = setupAdsInterstitial(this);
		
		if (BarzSettings.INSTANCE.hasBookmarks()) {
			A.fromId(Campaigns.this, R.id.icon_bookmark).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bookmarks.show(Campaigns.this, DB.StateType.DUMP);
				}
			});
		} else {
			A.fromId(Campaigns.this, R.id.icon_bookmark).setVisibility(View.GONE);
		}
		A.fromId(Campaigns.this, R.id.txtCount).setOnClickListener(this);
		A.fromId(Campaigns.this, R.id.triggered).setOnClickListener(this);
	
		
		// The daemon reports back through this messenger, which is built on the activity's
		// handler. The daemon lives until onDestroy, while onResume and onPause only switch its
		// location updates on and off.
		HandlerMessenger msgngr = HandlerMessenger.make(this, this, getHandler());
		
		mTriggerDaemon = new BestOfTriggerDaemon(msgngr, this);
		mTriggerDaemon.start();
		
		mState = new ThisState();
		// An int extra that is missing falls back to -1. Starter writes every extra, so an id that
		// was never set on a Starter arrives as 0 instead.
		mState.campaignId = getIntent().getIntExtra("EXTRA_CAMPAIGN_ID@com.alnenor.droid.data", -1);
		mState.campaignIds = getIntent().getStringExtra("EXTRA_CAMPAIGN_IDS@com.alnenor.droid.data");
		mState.campaignTags= getIntent().getStringExtra("EXTRA_CAMPAIGN_TAGS@com.alnenor.droid.data");
		mState.categoryId = getIntent().getIntExtra("com.alnenor.droid.data.CATEGORY_ID", -1);
		mState.nomineeId = getIntent().getIntExtra("EXTRA_NOMINEE_ID@com.alnenor.droid.data", -1);
		
		L.p("Tag names in activity: " + mState.campaignTags);
		
		BarzService.regListener(this);
		
		// When the best-of operation is running, no job is started here; onJobDone calls doWork
		// once the worker-result message arrives.
		if (BarzService.BEST_OF_STATUS != BarzService.BarzOperationStatus.RUNNING) {
			doWork(mState);
		} else {
			DialogManager.showLoadingDialog(Campaigns.this, R.string.loading____);
		}
		
		showNavigationDrawer = getIntent().getBooleanExtra("EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data", false);
		NavigationDrawer.setup(Campaigns.this, showNavigationDrawer);
	}

	/**
	 * A null state does nothing. Otherwise all five filters go into a single job, which is run by
	 * the inherited executeJob.
	 */
	private void doWork(final ThisState status) {
		if (status != null) {
			final BarzJob job = BestOfWorker.getAllAndReturnCampaignsJob(
					status.campaignIds,
					status.campaignId,
					status.categoryId,
					status.nomineeId,
					status.campaignTags);
			executeJob(job);
		}
	}

	/**
	 * Adds a banner to the adwhirlwrapper frame only when ads and banner ads are both enabled. If
	 * the ad fails to load, the whole wrapper is hidden so it takes no space.
	 */
	public static InterstitialAd setupAdsA(final Activity root) {	
		if (root != null) {
			final FrameLayout adWrapper = (FrameLayout) A.fromId(root, R.id.adwhirlwrapper);
			if (BarzSettings.INSTANCE.shouldShowAds()) {
				if (BarzSettings.INSTANCE.shouldShowBannerAds()) {
					final String adid = root.getString(R.string.adwhirlkey);
					L.p("Setting up banner ad with ID: " + adid + " #ADID#");
					AdView adView = new AdView(root);
					adView.setAdSize(AdSize.BANNER);
					adView.setAdUnitId(adid);
					final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					adView.setLayoutParams(params);
					adWrapper.addView(adView);
					adView.setAdListener(new AdListener() {
						
						@Override
						public void onAdFailedToLoad(int errorCode) {
							L.p("Ads", "Ad failed to show, hiding adWrapper. Error code: " + errorCode);
							adWrapper.setVisibility(View.GONE);
						}
					});
					AdRequest.Builder adBuilder = new AdRequest.Builder();
					
					Bundle extrasBundle = new Bundle();
					// The child-directed tag is 1 when the resource reads "true" and 0 when it
					// reads "false". For any other value the tag is left out of the request.
					if (adView.getResources().getString(R.string.admob_coppa_compliance).equals("true")) {
						extrasBundle.putInt("tag_for_child_directed_treatment", 1); //Yes (for child-directed)
					}			
					if (adView.getResources().getString(R.string.admob_coppa_compliance).equals("false")) {
						extrasBundle.putInt("tag_for_child_directed_treatment", 0); //No (NOT for child-directed)
					}
					
					AdMobExtras extras = new AdMobExtras(extrasBundle);

					adBuilder.addNetworkExtras(extras);
					// Location is attached only if location-aware ads are enabled and the trigger
					// service already has a last known location.
					if (BarzSettings.INSTANCE.supportsLocationAwareAds()) {
						Location lastKnownLocation = TriggerService.getLastKnownLocation();
						if (lastKnownLocation != null) {
							adBuilder.setLocation(lastKnownLocation);
						}
					}
					adView.loadAd(adBuilder.build());	
				}
			}
		}
		return null;
	}
    
    /**
     * Same as setupAdsA, so it also returns null.
     */
    public static InterstitialAd setupAds(final Activity root) {	
    	return setupAdsA(root);
	}
    
    /**
     * Builds an interstitial with the same ad unit id resource as the banner and shows it as soon
     * as it loads. It returns null when root is null or when ads or interstitials are disabled.
     */
    public static InterstitialAd setupAdsInterstitial(final Activity root) {	
    	InterstitialAd adView = null;
		if (root != null) {
			final FrameLayout adWrapper = (FrameLayout) A.fromId(root, R.id.adwhirlwrapper);
			if (BarzSettings.INSTANCE.shouldShowAds()) {
				if (BarzSettings.INSTANCE.shouldShowInterstitialAds()) {
					final String adid = root.getString(R.string.adwhirlkey);
					L.p("Setting up interstitial ad with ID: " + adid + " #ADID#");
					adView = new InterstitialAd(root);
					adView.setAdUnitId(adid);
					AdRequest.Builder adBuilder = new AdRequest.Builder();
					if (BarzSettings.INSTANCE.supportsLocationAwareAds()) {
						Location lastKnownLocation = TriggerService.getLastKnownLocation();
						if (lastKnownLocation != null) {
							adBuilder.setLocation(lastKnownLocation);
						}
					}
					adView.loadAd(adBuilder.build());	
					// An effectively final copy is needed so the anonymous listener can call show
					// on it.
					final InterstitialAd ad = adView;
					// The listener is attached after loadAd starts. onPause sets it back to null,
					// so a load that finishes after the pause does not show the ad.
					adView.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							ad.show();
						}
					});
				}
			}
		}
		return adView;
	}
	
	@Override
	public void onData(BarzData data) {
		// A null result ends the activity right away, without showing a list.
		mCommandResult = BestOfWorker.getCampaignsJobResult(data);
		L.p("Result: " + mCommandResult);
		
		if (mCommandResult == null) {
			finish();
		} else {
			BestOfStatic.BestOfCommand command = (BestOfStatic.BestOfCommand) getIntent().getSerializableExtra("EXTRA_COMMAND@com.alnenor.droid.data");
			
			// A handled command means another screen was opened for it, so this list is not needed
			// and the activity finishes.
			if (handledCommand(command)) {
				L.p("Command: " + command + ". Handled. Finishing...");
				finish();
			} else {
				L.p("Got campaigns: " + mCommandResult.campaigns.size());
				
				// The old adapter is closed before a new one takes its place, because onData can
				// run more than once.
				if (mAdapter != null) {
					mAdapter.close();
					mAdapter = null;
				}
				mAdapter = new CampaignsAdapter(this, mCommandResult.campaigns, DB.StateType.DUMP);
				setListAdapter(mAdapter);			
				
				TextView tv = ((TextView)A.fromId(Campaigns.this, android.R.id.empty));
				// The empty-view text is changed only here, after data has arrived.
				tv.setText(R.string.no_listings);
				
				DialogManager.hideDialogs(this);
			}
		}
	}
	
	/**
	 * Returns true when the command was acted on. A null command, or a null result, returns false,
	 * which keeps the list.
	 */
	private boolean handledCommand(BestOfStatic.BestOfCommand command) {
		boolean ret = false;
		if (command != null && mCommandResult != null) {
			ret = true;
			
			switch (command) {
			// SHOW_CAMPAIGNS is the default command from Starter. When the result holds a single
			// campaign, its contests open directly; without one, ret goes back to false and the
			// list is shown.
			case SHOW_CAMPAIGNS:
				if (mCommandResult.hasCampaign()) {
					DialogManager.hideDialogs(Campaigns.this);
					Contests.show(this, mCommandResult.campaign);
				} else {
					ret = false;
				}
				break;

			case SHOW_CATEGORY:
				if (mCommandResult.hasCampaign() && mCommandResult.hasCategory()) {
					DialogManager.hideDialogs(Campaigns.this);
					// A category that has children opens as a child list under Contests; a
					// category with no children opens ShowContest.
					if (BarzDataUtils.hasCategoryChildren(mCommandResult.category)) {
						Contests.showChildren(this, mCommandResult.category, mCommandResult.campaign);
					} else {
						ShowContest.show(this, mCommandResult.category, mCommandResult.campaign);
					}
				}
				break;
			case SEARCH:
				// Opens the app-wide search with fixed arguments; no value from the result is
				// used.
				BarzSearchActivity.show(this, -1L, DB.StateType.DUMP, null, null, "", null, "barz://page/bestof");
				break;				
			// Any other command falls through to the normal list.
			default:
				ret = false;
				break;
			}
		}
		return ret;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The click position indexes straight into the adapter's campaigns; a click before data
		// has loaded is ignored.
		if (mAdapter != null) {
			BarzDrupalNode campaign = mAdapter.getItem(position);
			Contests.show(this, campaign);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The adapter is detached from the list before it is closed.
		setListAdapter(null);
		if (mAdapter != null) {
			mAdapter.close();
			mAdapter = null;
		}
		if (mTriggerDaemon != null) {
			mTriggerDaemon.destroy();
		}
		if (mCommandResult != null) {
			mCommandResult.destroy();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
        	adView.setAdListener(null);
        }
		if (mTriggerDaemon != null) {
			mTriggerDaemon.stopLocationUpdates();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mTriggerDaemon != null) {
			mTriggerDaemon.startLocationUpdates();
			// Rebuilds the badge from the daemon's static triggered count each time the activity
			// comes back to the foreground.
			setupBadge(this, mTriggerDaemon, BestOfTriggerDaemon.triggeredCount);
		}
	}
	
	/**
	 * Static, so other activities can update the same txtCount badge. Without GPS the badge shows
	 * "X". With GPS, a count of zero or less hides it; otherwise the badge shows the count.
	 */
	public static void setupBadge(final Activity context, final BestOfTriggerDaemon mTriggerDaemon, final int triggered) {
		TextView tv = ((TextView)A.fromId(context, R.id.txtCount));
		if (tv != null) {
			if (mTriggerDaemon.hasGps) {
				if (triggered <= 0) {
					tv.setVisibility(View.GONE);
				} else {
					tv.setText(String.valueOf(triggered));
					tv.setVisibility(View.VISIBLE);
					
					// Only in this mode does the badge update also vibrate the device and show a
					// nearby dialog.
					boolean oldWorldStyleTriggering = context.getResources().getBoolean(R.bool.old_world_style_triggering);
					
					if (oldWorldStyleTriggering) {
						
						ArrayList<BarzDrupalNode> allTriggeredLocations = mTriggerDaemon.getTriggered();
						int maxDistIndex = -1;
						// Despite its name, maxDist holds the smallest distance found so far.
						// Starting it at Float.MAX_VALUE means the first node that qualifies
						// always wins.
						float maxDist = Float.MAX_VALUE;
						
						for (int x = 0; x < allTriggeredLocations.size(); x++) {
							BarzDrupalNode node = allTriggeredLocations.get(x);
							float dist = DataUtils.distance(BestOfTriggerDaemon.mLastLocation, node.getLat(), node.getLon());
							
							// Each node that beats the current minimum is passed to
							// addToTriggeredNotified, not just the final one. For example,
							// untriggered nodes at 300, 120 and 500 select index 0 and then index
							// 1, and both of those are marked.
							if (dist < maxDist && !mTriggerDaemon.hasBeenTriggered(node)) {
								maxDistIndex = x;
								maxDist = dist;
								mTriggerDaemon.addToTriggeredNotified(node);
							}
						}
						
						// An index of -1 means no untriggered node was found, so there is no
						// vibration and no dialog.
						if (maxDistIndex != -1) {
							BarzDrupalNode node = allTriggeredLocations.get(maxDistIndex);
							String locationName = node.getName();
							
							Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
							// Two short 200 ms pulses, played once
							long[] pattern = {0, 200, 0, 200};  

							v.vibrate(pattern, -1);
							
							// The View button runs the same handler as a badge click; Cancel has
							// no action.
							DialogManager.showSimpleOkCancelDialog(
									context, 
									context.getString(R.string.view), 
									context.getString(R.string.is_nearby, locationName), 
									context.getString(R.string.cancel), 
									context.getString(R.string.is_nearby_title), 
									new Runnable() { 
										@Override
										public void run() {
											Page.handleBestofBadgeClick(context, mTriggerDaemon);
										}
									},
									null);
						}
					}
				}
			} else {
				tv.setText("X");
				tv.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onNearbyNominees(List<BarzDrupalNode> nominees) {
		if (mTriggerDaemon != null) {
			if (nominees == null) {
				setupBadge(this, mTriggerDaemon, 0);
			} else {
				setupBadge(this, mTriggerDaemon, nominees.size());
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Both the count badge and the triggered icon open the same triggered-locations handler.
		if (v.getId() == R.id.txtCount || v.getId() == R.id.triggered) {
			if (mTriggerDaemon != null) {
				Page.handleBestofBadgeClick(this, mTriggerDaemon);
			}
		}
	}
	
	/**
	 * Holds one job result: a single campaign and category for direct navigation, plus the full
	 * campaign list for the adapter.
	 */
	public static class CommandResult {
		public BarzDrupalNode campaign;
		public BarzDrupalNode category;
		public List<BarzDrupalNode> campaigns = J.newArrayList();
		public boolean hasCampaign() { return campaign != null; }
		public boolean hasCategory() { return category != null; }
		/**
		 * Clears and drops the list and both nodes. Once the list is null, a second call changes
		 * nothing.
		 */
		public void destroy() {
			if (campaigns != null) {
				campaigns.clear();
				campaigns = null;
				campaign = null;
				category = null;
			}
		}
		@Override
		public String toString() {
			return "BestOf Command Result. Num campaigns: " + campaigns.size() + ", has Campaign: " + hasCampaign() + ", has Category: " + hasCategory();
		}
	}
	
	/**
	 * A fluent builder for launching this activity. The command defaults to SHOW_CAMPAIGNS; every
	 * other field stays at its Java default until a setter is called.
	 */
	public static class Starter {
		private BestOfStatic.BestOfCommand mCommand;
		private String mCampaignIds;
		private String mCampaignTags;
		private int mCampaignId;
		private int mCategoryId;
		private boolean mShowNavigationDrawer = false;
		private int mNomineeId;
		private String mInterstitialKey;
		private Context mContext;
		
		public Starter(final Context context) {
			mCommand = BestOfStatic.BestOfCommand.SHOW_CAMPAIGNS;
			mContext = context;
		}
		
		public static Starter build(final Context context) {
			return new Starter(context);
		}
		
		public Starter setCommand(final BestOfStatic.BestOfCommand c) {
			mCommand = c;
			return this;
		}
		
		public Starter setCampaignIds(final String ids) {
			mCampaignIds = ids;
			return this;
		}
		
		public Starter setCampaignTags(final String tags) {
			mCampaignTags = tags;
			L.p("Set campaign tags to: " + tags);
			return this;
		}
		
		public Starter setCampaignId(final int id) {
			mCampaignId = id;
			return this;
		}
		
		public Starter setCategoryId(final int id) {
			mCategoryId = id;
			return this;
		}
		
		public Starter setShowNavigationDrawer(final boolean sn) {
			mShowNavigationDrawer = sn;
			return this;
		}
		
		public Starter setNomineeId(final int id) {
			mNomineeId = id;
			return this;
		}
		
		public Starter setInterstitialKey(final String id) {
			mInterstitialKey = id;
			return this;
		}
		
		/**
		 * Does nothing when the context is null. Every field is written as an extra, including
		 * ones left at their defaults.
		 */
		public void start() {
			if (mContext != null) {
				final Intent intent = new Intent(mContext, Campaigns.class);
				intent.putExtra("EXTRA_COMMAND@com.alnenor.droid.data", mCommand);
				intent.putExtra("EXTRA_CAMPAIGN_IDS@com.alnenor.droid.data", mCampaignIds);
				intent.putExtra("EXTRA_CAMPAIGN_TAGS@com.alnenor.droid.data", mCampaignTags);
				intent.putExtra("EXTRA_CAMPAIGN_ID@com.alnenor.droid.data", mCampaignId);
				intent.putExtra("com.alnenor.droid.data.CATEGORY_ID", mCategoryId);
				intent.putExtra("EXTRA_NOMINEE_ID@com.alnenor.droid.data", mNomineeId);
				intent.putExtra("EXTRA_INTERSTITIAL_KEY@com.alnenor.droid.data", mInterstitialKey);
				intent.putExtra("EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data", mShowNavigationDrawer);
				mContext.startActivity(intent);
			}
		}
	}
	
	/**
	 * Only the best-of worker result message triggers a rerun, and it reuses the filters saved in
	 * onCreate.
	 */
	@Override
	public void onJobDone(int whatJob, Object result) {
		// 8002: the trigger service has started
		if (whatJob == Messages.MSG_GENERIC_BEST_OF_WORKER_RESULT) {
			doWork(mState);
		}
	}
	
	/**
	 * The intent's filter values, copied once in onCreate so that doWork can be rerun later with
	 * the same filters.
	 */
	private static class ThisState {
		int campaignId;
		String campaignIds;
		String campaignTags;
		int categoryId;
		int nomineeId;
	}
}
