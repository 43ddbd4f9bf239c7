/*
 * Shows an RSS feed as a list. onCreate reads its settings from the intent extras written by start
 * and turns the feed setting into a list of URLs. reload then shows a busy dialog while a
 * FeedFetcher thread fetches those URLs. The fetcher reports through the static mHandler, which
 * casts the result's caller back to this activity and calls handleResult, then hideDialogs. A
 * banner and an interstitial ad are set up when BarzSettings allows ads, and tapping a row opens
 * the item's link or description, chosen by a resource override or by the feed-content mode.
 */
package com.alnenor.droid.feedreader;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.NodesList;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FeedReader extends ListActivity {

	/**
	 * Each ScreenStartup field is stored under the key that onCreate reads back, so the key
	 * strings in both places must stay identical.
	 */
	public static void start(final Context context,
			final PageInfo.ScreenStartup screenStartup) {
		Intent intent = new Intent(context, FeedReader.class);
		intent.putExtra("EXTRA_RSS_URL@com.alnenor.droid.data", screenStartup.rssUrl);
		intent.putExtra("EXTRA_AD_KEY@com.alnenor.droid.data", screenStartup.adKey);
		intent.putExtra("EXTRA_RSS_FEEDCONTENT@com.alnenor.droid.data", screenStartup.feedContent);
		intent.putExtra("EXTRA_INTERSTITIAL_KEY@com.alnenor.droid.data", screenStartup.interstitialKey);
		intent.putExtra("EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data", screenStartup.showNavigationDrawer);
		context.startActivity(intent);
	}

	/**
	 * Interstitial returned by NodesList.setupAdsInterstitial; stays null when ads are off, and
	 * onPause clears its listener.
	 */
	private InterstitialAd adView;

	private String bannerKey;

	private String interstitialKey;

	private AdView bAdView;

	private String mRssUrl;
	private String mFeedContent;
	/**
	 * Feed URLs handed to each FeedFetcher: one entry for a real URL, or every item of a
	 * string-array resource.
	 */
	private List<String> mUrls;

	private PageInfo pageInfo;

	private boolean showNavigationDrawer;

	/**
	 * Null until the first non-empty result arrives; onListItemClick ignores taps while it is
	 * null.
	 */
	private FeedAdapter mAdapter;

	private void hideDialogs() {
		DialogManager.hideDialogs(this);
	}

	/**
	 * Runs on the main thread via mHandler. Items are reversed when rss_sort_earliest_first is
	 * false, so [a, b, c] is shown as [c, b, a]. An empty result keeps any earlier adapter and
	 * reveals the empty view instead. The refresh button is re-enabled in both cases, undoing the
	 * disable done in its click handler.
	 */
	private void handleResult(List<SimpleRss.Channel.RssItem> rssItems) {
		if (!rssItems.isEmpty()) {
			if (!getResources().getBoolean(R.bool.rss_sort_earliest_first)) {
				Collections.reverse(rssItems);
			}
			mAdapter = new FeedAdapter(this, rssItems);
			setListAdapter(mAdapter);
		} else {
			A.fromId(this, android.R.id.empty).setVisibility(View.VISIBLE);
		}
		A.fromId(this, R.id.refresh).setEnabled(true);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout._act_rss_reader);

		L.p("");

		mRssUrl = getIntent().getStringExtra("EXTRA_RSS_URL@com.alnenor.droid.data");
		bannerKey = getIntent().getStringExtra("EXTRA_AD_KEY@com.alnenor.droid.data");
		interstitialKey = getIntent().getStringExtra(
				"EXTRA_INTERSTITIAL_KEY@com.alnenor.droid.data");
		mFeedContent = getIntent().getStringExtra("EXTRA_RSS_FEEDCONTENT@com.alnenor.droid.data");
		showNavigationDrawer = getIntent().getBooleanExtra(
				"EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data", false);

		// PageInfo carries the ad keys on to InappBrowser when an item is opened.
		pageInfo = new PageInfo(null, this, null);
		pageInfo.setBannerKey(bannerKey);
		pageInfo.setInterstitialKey(interstitialKey);

		if (DataUtils.isEmpty(mRssUrl)) {
			finish();
		} else {
			setupAds();
			boolean isLocalRss = false;
			try {
				new URL(mRssUrl);
			} catch (Exception e) {
				isLocalRss = true;
			}
			if (isLocalRss) {
				// The lowered name is looked up as a string-array resource. getIdentifier returns
				// 0 when none exists, and that case finishes the activity.
				int arrayId = getResources().getIdentifier(
						mRssUrl.toLowerCase(), "array", getPackageName());
				L.p("Trying to get resource " + mRssUrl + ", gotten: " + arrayId);
				if (arrayId > 0) {
					mUrls = Arrays.asList(getResources().getStringArray(arrayId));
				} else {
					finish();
				}
			} else {
				mUrls = Arrays.asList(new String[] { mRssUrl });
			}
			reload();
			A.fromId(this, R.id.refresh).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// Disabling the button stops repeated taps from starting overlapping
							// fetches until handleResult re-enables it.
							v.setEnabled(false);
							reload();
						}
					});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) {
			adView.setAdListener(null);
		}
	}

	/**
	 * Without a banner key from the intent, the app's adwhirlkey string is used. The banner
	 * wrapper is hidden when ads are off or when the banner fails to load.
	 */
	private void setupAds() {
		final LinearLayout adWrapper =  (LinearLayout) findViewById(R.id.adWrapper);
		if (BarzSettings.INSTANCE.shouldShowAds()) {
			String string;
			if (DataUtils.isEmpty(bannerKey)) {
				string = getString(R.string.adwhirlkey);
			} else {
				string = bannerKey;
			}

			if (L.debug) {
				L.p("Banner Key is: " + string);
			}

			bAdView = new AdView(this);
			bAdView.setAdSize(AdSize.BANNER);
			bAdView.setAdUnitId(string);
			adWrapper.addView(bAdView);

            bAdView.setAdListener( new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    L.p("Ad failed to show, hiding adWrapper. Error code: " + errorCode);
                    adWrapper.setVisibility(View.GONE);
                }
            });

			AdRequest.Builder adBuilder = new AdRequest.Builder();

			if (BarzSettings.INSTANCE.supportsLocationAwareAds() && TriggerService.getLastKnownLocation() != null) {
				adBuilder.setLocation(TriggerService.getLastKnownLocation());
			}

			Bundle extrasBundle = new Bundle();

			// The child-directed tag is 1 when the resource is "true", 0 when it is "false", and
			// left out for any other value.
			if (bAdView.getResources().getString(R.string.admob_coppa_compliance).equals("true")) {
				extrasBundle.putInt("tag_for_child_directed_treatment", 1);
			}
			if (bAdView.getResources().getString(R.string.admob_coppa_compliance).equals("false")) {
				extrasBundle.putInt("tag_for_child_directed_treatment", 0);
			}
			adBuilder.addNetworkExtras(new AdMobExtras(extrasBundle));
			
			bAdView.loadAd(adBuilder.build());
			adView = NodesList.setupAdsInterstitial(FeedReader.this,
					interstitialKey);
		} else {
			adWrapper.setVisibility(View.GONE);
			L.p("Not showing ads. shouldShowAds == false");
		}
	}

	/**
	 * Each call starts a new FeedFetcher thread. Its result arrives through mHandler, which also
	 * dismisses the busy dialog shown here.
	 */
	private void reload() {
		DialogManager.showSimpleBusyDialog(this, R.string.busy_title,
				R.string.busy_getting_data);
		new FeedFetcher(mUrls, mFeedContent, HandlerMessenger.make(this, this,
				mHandler)).start();
	}

	private String getBaseUrl(String url) {
		if (!DataUtils.isEmpty(url)) {
			try {
				URL uurl = new URL(url);
				url = uurl.getProtocol() + "://" + uurl.getHost();
			} catch (MalformedURLException e) {
			}
		}
		return url;
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, int position,
			long id) {
		if (mAdapter != null) {
			SimpleFeedItem item = mAdapter.getItem(position);
			L.p("Clicked Item: " + item);
			String description = item.getDescription();
			String link = item.getLink();
			String eventLink = item.getEventLink();

			// An item with no link but with an event link is opened through the event link.
			if (DataUtils.isEmpty(link) && DataUtils.isNotEmpty(eventLink)) {
				link = eventLink;
			}

			// A non-empty force_rss_to_show_where overrides the feed-content mode. "external"
			// sends links out through A.viewURL, while any other value opens them in InappBrowser.
			// Items without a link show their description in InappBrowser either way.
			String whereToShowRss = getString(R.string.force_rss_to_show_where);
			if (DataUtils.isNotEmpty(whereToShowRss)) {
				if (whereToShowRss.equalsIgnoreCase("external")) {
					if (DataUtils.isEmpty(link)) {
						InappBrowser.showHtml(this, null, description, pageInfo);
					} else {
						A.viewURL(this, link, showNavigationDrawer);
					}
				} else {
					// Internal
					if (DataUtils.isEmpty(link)) {
						InappBrowser.showHtml(this, null, description, pageInfo);
					} else {
						InappBrowser.showHtml(this, link, null, pageInfo);
					}
				}
			} else {
				// follow defaults
				if ("alwaysdescription".equalsIgnoreCase(mFeedContent)) {
					if (!DataUtils.isEmpty(description)) {
						InappBrowser.showHtml(this, null, description, pageInfo);
					}
				} else if ("alwayslink".equalsIgnoreCase(mFeedContent)) {
					if (!DataUtils.isEmpty(link)) {
						A.viewURL(this, link, showNavigationDrawer);
					}
				} else if ("preferdescription".equalsIgnoreCase(mFeedContent)) {
					if (!DataUtils.isEmpty(description)) {
						InappBrowser.showHtml(this, null, description, pageInfo);
					} else if (!DataUtils.isEmpty(link)) {
						A.viewURL(this, link, showNavigationDrawer);
					}
				} else {
					// preferlink
					if (!DataUtils.isEmpty(link)) {
						A.viewURL(this, link, false);
					} else if (!DataUtils.isEmpty(description)) {
						InappBrowser.showHtml(this, null, description, pageInfo);
					}
				}
			}
		}
	}

	/**
	 * Static handler shared by all instances. The activity comes from result.caller, so whatever
	 * posts here must set it to a FeedReader. Only what == 100 is handled; other messages are
	 * ignored.
	 */
	private static Handler mHandler = new Handler() {
		private static final int GOT_DATA = 100;

		@Override
		@SuppressWarnings({ "unchecked" })
		public void handleMessage(final Message msg) {
			HandlerResult result = (HandlerResult) msg.obj;
			FeedReader act = (FeedReader) result.caller;
			switch (msg.what) {
			case GOT_DATA: {
				List<SimpleRss.Channel.RssItem> response = (List<SimpleRss.Channel.RssItem>) result.result;
				act.handleResult(response);
				act.hideDialogs();
				break;
			}
			}
		}
	};
	private static final String DEFAULT_FEED_CONTENT = "preferlink";
}
