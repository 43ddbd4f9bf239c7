/*
 * Hosts an AdvancedWebView that either renders an HTML string or browses to a URL. showUrl and
 * showHtml pack the URL, HTML, ad keys and flags into intent extras that onCreate reads. HTML
 * takes priority, and only the URL mode sets up ads, the page and progress clients, and the
 * toolbar buttons. Ad unit ids come from the intent or, failing that, from asset files that pair
 * URLs with ids. With the return-on-change flag, any page start whose URL differs from the first
 * opens an OK dialog that finishes the activity.
 */
package com.alnenor.droid.feedreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alnenor.droid.R;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.data.uibuilders.NavigationDrawer;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import im.delight.android.webview.AdvancedWebView;

public class InappBrowser extends Activity implements View.OnClickListener,
		AdvancedWebView.Listener {

	/**
	 * Only this entry point sets the return-on-change flag. When the flag is true, url must be
	 * non-null, since onCreate calls replace on it.
	 */
	public static void showUrl(Context context, String url, PageInfo pageInfo, boolean returnWhenUrlChanges) {

		Intent intent = new Intent(context, InappBrowser.class);

		intent.putExtra("com.alnenor.droid.data.EXTRA_URL", url);
		if (pageInfo != null) {
			intent.putExtra("EXTRA_AD_KEY@com.alnenor.droid.data", pageInfo.getBannerKey());
			intent.putExtra("EXTRA_INTERSTITIAL_KEY@com.alnenor.droid.data",
					pageInfo.getInterstitialKey());
			intent.putExtra("EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data",
					pageInfo.getShowNavigationDrawer());
		}
		
		intent.putExtra("EXTRA_RETURN_WHEN_URL_CHANGES@com.alnenor.droid.data", returnWhenUrlChanges);

		context.startActivity(intent);
	}

	/**
	 * A non-empty html wins over url in onCreate, and url then only serves as the base for
	 * relative links. The return-on-change flag is not set here, so it reads as false.
	 */
	public static void showHtml(final Context context, final String url,
			final String html, final PageInfo pageInfo) {
		Intent intent = new Intent(context, InappBrowser.class);
		intent.putExtra("com.alnenor.droid.data.EXTRA_URL", url);
		intent.putExtra("EXTRA_HTML@com.alnenor.droid.data", html);
		if (pageInfo != null) {
			intent.putExtra("EXTRA_AD_KEY@com.alnenor.droid.data", pageInfo.getBannerKey());
			intent.putExtra("EXTRA_INTERSTITIAL_KEY@com.alnenor.droid.data",
					pageInfo.getInterstitialKey());
			intent.putExtra("EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data",
					pageInfo.getShowNavigationDrawer());
		}
		context.startActivity(intent);
	}

	/**
	 * Created first thing in onCreate; the lifecycle, result and back handlers all assume it
	 * exists.
	 */
	public AdvancedWebView mWebView;

	/**
	 * Start URL in URL mode, compared with the asset file entries and with each started page;
	 * stays null in HTML mode.
	 */
	private String mUrl;

	private FrameLayout mWebViewHolder;

	private String bannerKey;

	private String interstitialKey;

	private boolean showNavigationDrawer;
	
	private boolean returnWhenUrlChanges;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_internal_browser);

		mWebView = new AdvancedWebView(this);
		mWebView.setListener(this, this);

		mWebViewHolder = (FrameLayout) A.fromId(this, R.id.webw);
		mWebViewHolder.addView(mWebView);

		// These settings apply in both modes; URL mode repeats the render priority and no-cache
		// choice later.
		mWebView.setInitialScale(0);
		// Configure the browser settings
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setDefaultFontSize(16);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webSettings.setBuiltInZoomControls(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		webSettings.setUseWideViewPort(false);
		webSettings.setLoadWithOverviewMode(false);

		webSettings.setPluginState(WebSettings.PluginState.ON);

		String url = getIntent().getStringExtra("com.alnenor.droid.data.EXTRA_URL");
		String html = getIntent().getStringExtra("EXTRA_HTML@com.alnenor.droid.data");
		showNavigationDrawer = getIntent().getBooleanExtra(
				"EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data", false);
		bannerKey = getIntent().getStringExtra("EXTRA_AD_KEY@com.alnenor.droid.data");
		interstitialKey = getIntent().getStringExtra(
				"EXTRA_INTERSTITIAL_KEY@com.alnenor.droid.data");
		returnWhenUrlChanges = getIntent().getBooleanExtra(
				"EXTRA_RETURN_WHEN_URL_CHANGES@com.alnenor.droid.data", false);
		
		if (returnWhenUrlChanges) {
			url = url.replace("launchapp=yes", "");
		}

		L.p("InApp Browser URL: " + url);
		L.p("InApp Browser Data: " + html);

		// HTML mode hides the sorting buttons and stretches the web view holder from below
		// linearLayout1 to the bottom of the parent. No ads, clients or button listeners are set
		// up in this mode.
		if (DataUtils.notEmpty(html)) {
			A.fromId(this, R.id.sorting_buttons).setVisibility(View.GONE);
			RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			newLayoutParams.addRule(RelativeLayout.BELOW, R.id.linearLayout1);
			newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			newLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mWebViewHolder.setLayoutParams(newLayoutParams);
			
			if (DataUtils.notEmpty(url)) {
				mWebView.loadDataWithBaseURL(url, html, "text/html", "utf-8",
						null);
			} else {
				mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			}
		} else if (DataUtils.notEmpty(url)) {

			// mUrl must be set before setupAds, which matches it against the asset files.
			this.mUrl = A.httpizeUrl(url);
			
			setupAds();
			
			mWebView.getSettings().setRenderPriority(
					WebSettings.RenderPriority.HIGH);
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
			mWebView.loadUrl(this.mUrl);

			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onReceivedError(final WebView view,
						final int errorCode, final String description,
						final String failingUrl) {
					L.p("ERROR... " + errorCode + ". Desc: " + description
							+ ". Failing url: " + failingUrl);
				}

				// Any started page whose URL differs from mUrl opens a success dialog, and
				// pressing OK finishes the activity. The comparison is an exact string match, so
				// equal URLs, including the first load, do nothing, while even a small textual
				// change counts as a new page.
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					if (returnWhenUrlChanges && !mUrl.equals(url)) {
						Runnable rnbl = new Runnable() {
							@Override
							public void run() {
								InappBrowser.this.finish();
							}
						};
						DialogManager.showSimpleOkDialog(InappBrowser.this, getString(R.string.ok), getString(R.string.webform_submission_succeed), null, rnbl);
					}
				}
			});

			mWebView.setWebChromeClient(new WebChromeClient() {
				// Tracks whether the loading dialog is up, so it is shown and hidden once per
				// load. Progress 10 shows it, 50 changes nothing, 90 hides it, and a later reading
				// below 20 shows it again.
				private boolean isShowingWaitDialog = false;

				@Override
				public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
					L.p("Console: " + consoleMessage.message());
					return super.onConsoleMessage(consoleMessage);
				}

				@Override
				public void onProgressChanged(final WebView view, final int newProgress) {
					L.p("WebView Progress: " + newProgress);
					if (!isShowingWaitDialog && newProgress < 20) {
						isShowingWaitDialog = true;
						DialogManager.showLoadingDialog(InappBrowser.this);
					}
					if (isShowingWaitDialog && newProgress > 80) {
						isShowingWaitDialog = false;
						DialogManager.hideDialogs(InappBrowser.this);
					}

				}

			});

			// Toolbar buttons are wired only in URL mode; onClick tells them apart by view id.
			A.setOnClickListeners(this, A.fromId(this, R.id.left),
					A.fromId(this, R.id.right), A.fromId(this, R.id.action),
					A.fromId(this, R.id.refresh), A.fromId(this, R.id.stop));

		} else {
			finish();
		}

		NavigationDrawer.setup(this, showNavigationDrawer);
	}

    /**
     * An explicit key from the intent wins for each ad type. Otherwise the asset file is read as
     * line pairs, a URL and then an ad id. The first pair whose URL equals mUrl ignoring case and
     * whose id is non-empty is used. A trailing line without a partner is skipped by the i + 1 < e
     * bound. Banner and interstitial are looked up independently, so a page may get one, both or
     * neither.
     */
    private void setupAds() {
        if (!DataUtils.isEmpty(bannerKey)) {
            setBannerAd(bannerKey);
        } else if (A.assetExistsInRoot(this, "web_banner.txt")) {
            String banner = A.readAssetText(this, "web_banner.txt");
            if (DataUtils.notEmpty(banner)) {
                // Splitting on \r?\n accepts both Unix and Windows line endings.
                String[] split = banner.split("\\r?\\n");
                // Lines come in pairs: URL, then ad id
                for (int i = 0, e = split.length; i + 1 < e; i += 2) {
                    if (split[i] != null && split[i].equalsIgnoreCase(mUrl)) {
                        String next = split[i + 1];
                        if (DataUtils.notEmpty(next)) {
                            setBannerAd(next);
                            break;
                        }
                    }
                }
            }
        }

        if (!DataUtils.isEmpty(interstitialKey)) {
            setInterstitialAds(interstitialKey);
        } else if (A.assetExistsInRoot(this, "web_interstitial.txt")) {
            String banner = A.readAssetText(this, "web_interstitial.txt");
            if (DataUtils.notEmpty(banner)) {
                String[] split = banner.split("\\r?\\n");
                for (int i = 0, e = split.length; i + 1 < e; i += 2) {
                    if (split[i] != null && split[i].equalsIgnoreCase(mUrl)) {
                        String next = split[i + 1];
                        if (DataUtils.notEmpty(next)) {
                            setInterstitialAds(next);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs both the general and the banner ad switches. A load failure hides the whole wrapper,
     * so no empty strip is left.
     */
    private void setBannerAd(String adid) {
        L.p("Setting up Banner ad with id: " + adid);
        final ViewGroup adWrapper = (ViewGroup) A.fromId(this, R.id.adwhirlwrapper);
        if (BarzSettings.INSTANCE.shouldShowAds() && BarzSettings.INSTANCE.shouldShowBannerAds()) {
            final AdView ad = new AdView(this);
            ad.setAdUnitId(adid);
            ad.setAdSize(AdSize.BANNER);
            adWrapper.addView(ad);

            ad.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    L.p("Ad failed to show, hiding adWrapper. Error code: " + errorCode);
                    adWrapper.setVisibility(View.GONE);
                }
            });

            AdRequest.Builder adBuilder = new AdRequest.Builder();

            Bundle extrasBundle = new Bundle();

            // The tag is 1 when the resource is "true", 0 when it is "false", and absent
            // otherwise.
            if(getResources().getString(R.string.admob_coppa_compliance).equals("true")) {
                extrasBundle.putInt("tag_for_child_directed_treatment", 1);
            }
            if(getResources().getString(R.string.admob_coppa_compliance).equals("false")) {
                extrasBundle.putInt("tag_for_child_directed_treatment", 0);
            }

            AdMobExtras extras = new AdMobExtras(extrasBundle);
            adBuilder.addNetworkExtras(extras);

            if (BarzSettings.INSTANCE.supportsLocationAwareAds() && TriggerService.getLastKnownLocation() != null) {
                adBuilder.setLocation(TriggerService.getLastKnownLocation());
            }

            ad.loadAd(adBuilder.build());
        }
    }

    /**
     * The interstitial is shown as soon as it loads, from its onAdLoaded callback. It is kept in
     * mAdView so that onPause can detach that listener.
     */
    private void setInterstitialAds(String adid) {
        L.p("Setting up Interstitial ad with id: " + adid);
        if (BarzSettings.INSTANCE.shouldShowAds() && BarzSettings.INSTANCE.shouldShowInterstitialAds()) {
            mAdView = new InterstitialAd(this);
            mAdView.setAdUnitId(adid);
            AdRequest.Builder adBuilder = new AdRequest.Builder();

            if (BarzSettings.INSTANCE.supportsLocationAwareAds() && TriggerService.getLastKnownLocation() != null) {
                adBuilder.setLocation(TriggerService.getLastKnownLocation());
            }

            mAdView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    mAdView.show();
                }
            });

            Bundle extrasBundle = new Bundle();

            if(getResources().getString(R.string.admob_coppa_compliance).equals("true")) {
                extrasBundle.putInt("tag_for_child_directed_treatment", 1);
            }
            if(getResources().getString(R.string.admob_coppa_compliance).equals("false")) {
                extrasBundle.putInt("tag_for_child_directed_treatment", 0);
            }

            AdMobExtras extras = new AdMobExtras(extrasBundle);
            adBuilder.addNetworkExtras(extras);

            mAdView.loadAd(adBuilder.build());
        }
    }

	/**
	 * Nothing happens until mWebView exists. The action button hands mUrl, the start URL rather
	 * than the page now shown, to A.viewURL along with the drawer flag.
	 */
	@Override
	public void onClick(final View v) {
		int id = v.getId();
		if (mWebView == null) {
			return;
		}
		if (id == R.id.left) {
			mWebView.goBack();
		} else if (id == R.id.right) {
			mWebView.goForward();
		} else if (id == R.id.action) {
			A.viewURL(this, mUrl, false, this.showNavigationDrawer);
		} else if (id == R.id.refresh) {
			mWebView.reload();
		} else if (id == R.id.stop) {
			mWebView.stopLoading();
		}
	}

	/**
	 * Dropping the interstitial listener keeps a late load from showing the ad after the activity
	 * is paused.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		if (mAdView != null) {
			mAdView.setAdListener(null);
		}
		mWebView.onPause();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWebView.onDestroy();
	}

	/**
	 * The AdvancedWebView.Listener callbacks are left empty; page events are handled by the
	 * clients set in onCreate.
	 */
	@Override
	public void onDownloadRequested(final String url, final String suggestedFilename,
			final String mimeType, final String contentDisposition, final long contentLength) {
		// Empty method
	}

	@Override
	public void onExternalPageRequest(final String url) {
		// Empty method
	}

	@Override
	public void onPageError(final int errorCode, final String description,
			final String failingUrl) {
		// Empty method
	}

	@Override
	public void onPageFinished(final String url) {
		// Empty method
	}

	@Override
	public void onPageStarted(final String url, final Bitmap favicon) {
		// Empty method
	}

	/**
	 * Pairs with onPause so the web view resumes along with the activity.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	/**
	 * Forwarded so that results of activities started by the web view reach it.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		mWebView.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * super.onBackPressed runs only when mWebView.onBackPressed returns true; otherwise the press
	 * stays with the web view.
	 */
	@Override
	public void onBackPressed() {
		if (mWebView.onBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * Interstitial created by setInterstitialAds; null when none was requested or when ads are
	 * off.
	 */
	public InterstitialAd mAdView;
}
