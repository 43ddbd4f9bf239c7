/*
 * Binds the list screen's toolbar views from an Activity, chooses which sort options fit a given
 * list of places, shows them in an icon dialog and sets up a banner ad. fromActivity assigns each
 * view field and sets camera and compass visibility. setMixedSortingButtons rebuilds the shared
 * mSortingTypes list, which the instance showSortingOptions hands to the dialog; a pick goes to
 * the listener set with setOnSortingSelectedListener. setKeys stores the ad unit ids and then
 * builds and loads the banner into adWrapper, and onDestroy tears it down.
 */
package com.alnenor.droid.holder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.ui.PieProgress;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.List;

public class DataListHolder {
	public EditText search;
	public ImageButton sorter;
	public ImageButton refresh;
	public ViewSwitcher switcher;
	public Button tagSelector;
	public PieProgress downloadButton;
	public TextView textCount;
	public RelativeLayout triggered;
	public ImageView bookmarks;
	public ImageView customIcon;
	public ViewGroup adWrapper;
	public Button postcardCamera;
	public ImageView passport;
	public ImageView appWideSearch;
	public ViewGroup sortingButtons;
	
	public AdView adView;
	private String mBannerKey;
	private String mInterstitialKey;
	
	/**
	 * Order matters: setMixedSortingButtons removes entries by position, so it depends on the
	 * exact order set in initSortingButtons.
	 */
	private List<BarzDB.SortType> mSortingTypes = J.newArrayList();
	
	private ContestHolder.OnSortingSelectedListener listener;
	public void setOnSortingSelectedListener(ContestHolder.OnSortingSelectedListener listener) {
		this.listener = listener;
	}

	public static DataListHolder fromActivity(Activity root) {
		DataListHolder dlh = new DataListHolder(root);
		return dlh;
	}
	
	private DataListHolder(Activity root) {
		// Filled first so the instance showSortingOptions offers all ten types even if
		// setMixedSortingButtons is never called.
		initSortingButtons();
		
		search = (EditText) A.fromId(root, R.id.events_search_terms);
		sorter = (ImageButton) A.fromId(root, R.id.sorter);
		refresh = (ImageButton) A.fromId(root, R.id.refresh);
		switcher = (ViewSwitcher) A.fromId(root, R.id.listmapwrapper);
		tagSelector = (Button) A.fromId(root, R.id.tag_selector);
		
		downloadButton = (PieProgress) A.fromId(root, R.id.download_button);
		
		textCount = (TextView) A.fromId(root, R.id.txtCount);
		triggered = (RelativeLayout) A.fromId(root, R.id.triggered);
		bookmarks = (ImageView) A.fromId(root, R.id.icon_bookmark);
		customIcon = (ImageView) A.fromId(root, R.id.icon_custom);
		sortingButtons = (ViewGroup) A.fromId(root,R.id.sortingButtons);
		passport = (ImageView) A.fromId(root, R.id.passport);
		adWrapper = (ViewGroup) A.fromId(root, R.id.adwhirlwrapper);
		postcardCamera = (Button) A.fromId(root, R.id.postcard);
		
		// The camera button is only kept when a framed photo or postcard exists; INVISIBLE still
		// reserves its space in the layout.
		boolean showPostcardCamera = BarzSettings.INSTANCE.hasFramedPhoto() || BarzSettings.INSTANCE.hasPostcard();
		if(postcardCamera != null && !showPostcardCamera) {
			postcardCamera.setVisibility(View.INVISIBLE);
		}
		appWideSearch = (ImageView) A.fromId(root, R.id.wide_search);
		
		// The compass area is hidden by a resource boolean, so each build can switch it without
		// code changes.
		if(triggered != null && !root.getResources().getBoolean(R.bool.show_compass_icon)) {
			triggered.setVisibility(View.INVISIBLE);
		}

		// The camera is made visible only when settings also ask for it on the list; a framed
		// photo swaps in the photo icon, otherwise the layout's background stays.
		if(BarzSettings.INSTANCE.shouldShowCameraOnList() && showPostcardCamera && postcardCamera != null) {
			postcardCamera.setVisibility(View.VISIBLE);
			if(BarzSettings.INSTANCE.hasFramedPhoto()) {
				postcardCamera.setBackgroundResource(R.drawable.photo_icon);
			}
		}

	}
	/**
	 * Sets the button image from A.loadBitmapWithInvertedColors with the drawable for the sort
	 * type. A null type or button, or a type with no case here, leaves the button unchanged.
	 */
	public static void setIconFromSortType(Context c, ImageButton btn, BarzDB.SortType sortType) {
		if(sortType == null || btn == null) { return; }
		switch(sortType) {
		case AZ:
			btn.setImageBitmap(A.loadBitmapWithInvertedColors(c, R.drawable.alphabetical));
			break;
		case NEAREST:
			btn.setImageBitmap(A.loadBitmapWithInvertedColors(c, R.drawable.signpost));
			break;
		case DATE:
			btn.setImageBitmap(A.loadBitmapWithInvertedColors(c, R.drawable.date));
			break;
		case RANDOM:
			btn.setImageBitmap(A.loadBitmapWithInvertedColors(c, R.drawable.random));
			break;
		case WINNER:
			btn.setImageBitmap(A.loadBitmapWithInvertedColors(c, R.drawable.bofwinners));
			break;
		case MAP:
			btn.setImageBitmap(A.loadBitmapWithInvertedColors(c, R.drawable.globe));
			break;
		case PASSPORT:
			btn.setImageBitmap(A.loadBitmapWithInvertedColors(c, R.drawable.passport_sorter));
			break;
		case GAME:
			btn.setImageBitmap(A.loadBitmapWithInvertedColors(c, R.drawable.game_sorter));
			break;
		case TYPE:
			btn.setImageBitmap(A.loadBitmapWithInvertedColors(c, R.drawable.type_sorter));
			break;
		case SUGGESTED:
			btn.setImageBitmap(A.loadBitmapWithInvertedColors(c, R.drawable.suggested));
			break;
		case LINKS:
			btn.setImageBitmap(A.loadBitmapWithInvertedColors(c, R.drawable.link_sorter));
			break;
		default:
			break;
		}
	}

	/**
	 * Titles and icon ids are built in the same order as sortTypes, so the dialog's clicked
	 * position indexes straight back into sortTypes. The listener may be null, in which case a
	 * pick does nothing.
	 */
	public static void showSortingOptions(Context c, final List<BarzDB.SortType> sortTypes, final ContestHolder.OnSortingSelectedListener listener) {
		List<String> sortMethods = J.newArrayList();
		List<Integer> iconIds = J.newArrayList();
		for (BarzDB.SortType t : sortTypes) {
			sortMethods.add(t.getTitle(c));
			iconIds.add(t.getIconId());
		}
		
		ListAdapter adapter = new ArrayAdapterWithIcon(c, sortMethods, iconIds);
		new AlertDialog.Builder(c)
			.setTitle(R.string.sort_dialog_title)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					BarzDB.SortType selected = sortTypes.get(item);
					if(listener != null) {
						listener.onSortingSelected(selected);
					}
				}
			})
			.show();
		
	}
	
	public void showSortingOptions(Context c) {
		// Uses the list from the last setMixedSortingButtons call, or the full list from the
		// constructor.
		showSortingOptions(c, mSortingTypes, listener);
	}
	
	/**
	 * Called from setKeys; adWrapper is used in both branches, so the layout must contain it.
	 */
	private void setupAdsB(final Activity root) {
		
		if (BarzSettings.INSTANCE.shouldShowAds() && BarzSettings.INSTANCE.shouldShowBannerAds()) {
			//Use the configured ad unit id if set, otherwise the default resource.
			String bannerKey;
			if(mBannerKey == null) {
				bannerKey = root.getString(R.string.adwhirlkey);
			} else {
				bannerKey = mBannerKey;
			}
			
			L.p("Banner Key is: " + bannerKey);
			adView = new AdView(root);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(bannerKey);
			adWrapper.addView(adView);
			// A failed load hides the whole wrapper so no empty banner space is left.
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					L.p("Ad failed to show, hiding adWrapper. Error code: " + errorCode);
					adWrapper.setVisibility(View.GONE);
				}
			});
			AdRequest.Builder adBuilder = new AdRequest.Builder();
			// Location is attached only when the setting allows it and a last known location
			// exists.
			if(BarzSettings.INSTANCE.supportsLocationAwareAds() && TriggerService.getLastKnownLocation() != null) {
				adBuilder.setLocation(TriggerService.getLastKnownLocation());
			}
			
			Bundle extrasBundle = new Bundle();
			// The string resource "true" tags the request as child directed (1), "false" as not
			// (0); any other value adds no tag, but the bundle is still attached.
			if(adView.getResources().getString(R.string.admob_coppa_compliance).equals("true")) {
				extrasBundle.putInt("tag_for_child_directed_treatment", 1);
			}
			if(adView.getResources().getString(R.string.admob_coppa_compliance).equals("false")) {
				extrasBundle.putInt("tag_for_child_directed_treatment", 0);
			}
			AdMobExtras extras = new AdMobExtras(extrasBundle);
			adBuilder.addNetworkExtras(extras);
					
			adView.loadAd(adBuilder.build());
		} else {
			L.p("Not showing ads.");
			adWrapper.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Exceptions are printed and swallowed so teardown cannot crash the Activity.
	 */
	public void onDestroy() {
		try {
			if(adView != null) {
				adView.destroy();
			}
			if(adWrapper != null) {
				adWrapper.removeAllViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public boolean setMixedSortingButtons(List<? extends Interfaces.BarzPlace> mPlaces) {
		return setMixedSortingButtons(mPlaces, false);
	}

	/**
	 * mPlaces must not be null: the log line handles null but the loop does not. Returns true when
	 * the places hold fewer than two kinds.
	 */
	public boolean setMixedSortingButtons(List<? extends Interfaces.BarzPlace> mPlaces, boolean isSuggested) {
		boolean isLocation = false;
		boolean isEvent = false;
		boolean isDeal = false;
		boolean isFeature = false;
		boolean isManifest = false;
		boolean isNearest = false;
		boolean isGame = false;
		boolean isLoyalty = false;
		boolean isLinks = false;

		L.p("Setting sorting buttons for " + (mPlaces == null ? -1 : mPlaces.size()) + " locations");
		for (Interfaces.BarzPlace l : mPlaces) {
			RestStatic.BarzDataType type = l.getType();
			switch (type) {
			case LOCATION:
				isLocation = true;
				// A location with related loyalty cards also turns on the loyalty flag, which
				// keeps the PASSPORT option.
				if (BestOfDB.INSTANCE.getRelatedLoyaltyCardsById(l.getId()).size() > 0) {
					isLoyalty = true;
				}
				break;
			case EVENT:
				isEvent = true;
				break;
			case DEAL:
				isDeal = true;
				break;
			case FEATURE:
				isFeature = true;
				break;
			case MANIFEST:
				isManifest = true;
				break;
			case LOYALTYCARD:
				isLoyalty = true;
				break;
			case GAME:
				isGame = true;
				break;
			case LINK:
				isLinks = true;
				break;
			default:
				break;
			}
			// Any place with a location turns on both NEAREST and MAP.
			if (l.hasLocation()) {
				isNearest = true;
			}
		}

		boolean isMap = isNearest;
		boolean isDate = isDeal || isEvent || isGame;

		// True when games are present and there are no locations, events, deals, features or
		// manifests; loyalty and link items do not block it. It gates the GAME option.
		boolean isPerspective = isGame && !isLocation && !isEvent && !isDeal && !isFeature && !isManifest;

		// Then, we add our sorting types.
		initSortingButtons();
		
		//Removed by index, highest index first so the lower indices stay valid
		if(!isLinks) {
			// Index 8 is LINKS, 7 PASSPORT, 6 GAME, 5 DATE, 4 MAP, 3 NEAREST. Removing in
			// descending order keeps the lower indices pointing at the same types. AZ and RANDOM
			// are never removed.
			mSortingTypes.remove(8);
		}
		
		if (!isLoyalty) {
			mSortingTypes.remove(7);
		}
		if(!isPerspective) {
			mSortingTypes.remove(6);
		}
		if (!isDate) {
			mSortingTypes.remove(5);
		}
		if (!isMap) {
			mSortingTypes.remove(4);
		}
		if (!isNearest) {
			mSortingTypes.remove(3);
		}
		
		//Disable Type Sorter if mPlaces only contain a specific type
		boolean typeList[] = new boolean[] {
				isGame,
				isLocation,
				isEvent,
				isDeal,
				isFeature,
				isManifest,
				isLoyalty,
				isLinks
		};
		// Counts how many kinds appear. Example: only events with no location gives a count of 1,
		// so TYPE and everything but DATE are removed and the list becomes AZ, DATE, RANDOM.
		int typeCount = 0;
		for(int i = 0; i <  typeList.length; i++) {
			if(typeList[i]) { typeCount++; }
		}
		// An empty list gives a count of 0 and also counts as a single type.
		boolean isSingleType = typeCount < 2;
		
		if(isSingleType) {
			// Index 2 is TYPE, still valid because only higher indices were removed before.
			mSortingTypes.remove(2);
		}

		//Only pass suggested right away.
		if(!isSuggested) {
			// Index 0 is SUGGESTED, removed last.
			mSortingTypes.remove(0);
		}
		
		if(refresh != null) {
			// Refresh is only offered for lists containing games.
			refresh.setVisibility(isGame ? View.VISIBLE : View.GONE);
		}
		if(appWideSearch != null) {
			// The parent must be a RelativeLayout for this cast. When refresh is shown, wide
			// search sits to its left; otherwise it aligns to the parent's right edge.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) appWideSearch.getLayoutParams();
			if(isGame) {
				layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.refresh);
			} else {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		}
		return isSingleType;
	}
	
	/**
	 * A null bannerKey makes setupAdsB fall back to the default string resource.
	 */
	public void setKeys(Activity root, String bannerKey, String interstitialKey) {
		if(L.debug) {
			L.p("Setting ad keys to: " + root + " (BI: " + bannerKey + ", " + interstitialKey);
		}
		mBannerKey = bannerKey;
		mInterstitialKey = interstitialKey;
		setupAdsB(root);
	}

	/**
	 * Sets the fixed order the positional removals in setMixedSortingButtons rely on.
	 */
	private void initSortingButtons() {
		mSortingTypes.clear();
		mSortingTypes.add(BarzDB.SortType.SUGGESTED);
		mSortingTypes.add(BarzDB.SortType.AZ);
		mSortingTypes.add(BarzDB.SortType.TYPE);
		mSortingTypes.add(BarzDB.SortType.NEAREST);
		mSortingTypes.add(BarzDB.SortType.MAP);
		mSortingTypes.add(BarzDB.SortType.DATE);
		mSortingTypes.add(BarzDB.SortType.GAME);
		mSortingTypes.add(BarzDB.SortType.PASSPORT);
		mSortingTypes.add(BarzDB.SortType.LINKS);
		mSortingTypes.add(BarzDB.SortType.RANDOM);	
	}

	/**
	 * Dialog adapter that shows each title with an icon to its left; images must line up by index
	 * with the items.
	 */
	private static class ArrayAdapterWithIcon extends ArrayAdapter<String> {
		private List<Integer> images;

		public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
			super(context, R.layout.item_dialog_list_white, items);
			this.images = images;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			
			// A new drawable is built for every row shown, so rows do not share one drawable
			// instance.
			Drawable copy = new BitmapDrawable(getContext().getResources(), A.loadBitmapWithInvertedColors(getContext(), images.get(position)));
			textView.setCompoundDrawablesWithIntrinsicBounds(copy, null, null, null);
			// 12 dp is converted to pixels for the current screen density before it is used as
			// padding.
			textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext()
					.getResources().getDisplayMetrics()));
			return view;
		}
	}
}
