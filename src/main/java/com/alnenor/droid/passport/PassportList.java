/*
 * Opens the passport list as a configured NodesList screen and, when the user has not registered,
 * opens the passport intro right after it. Every overload ends in the four-argument show, with
 * null ad keys and a hidden navigation drawer as defaults.
 */
package com.alnenor.droid.passport;

import android.content.Context;
import android.content.Intent;

import com.alnenor.droid.activity.NodesList;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.passport.data.PassportSettings;
import com.alnenor.droid.rest.RestStatic;

/**
 * Wrapper around NodesList Activity that contains the Passport List
 */
public class PassportList {

	public static void show(Context context, String adKey, String interstitialAdKey, boolean showNavigationDrawer) {
		NodesList.Launcher
			.prepare()
			.setContainerId(0L)
			.setDataType(RestStatic.BarzDataType.ASSET)
			.setSortType(BarzDB.SortType.PASSPORT)
			.setBannerKey(adKey)
			.setInterstitialKey(interstitialAdKey)
			.setTypesInc("passport")
			.setShowNavigationDrawer(showNavigationDrawer)
			.launch(context);
		
		// The intro is started right after the list, only while PassportSettings reports no
		// registration.
		if (!PassportSettings.INSTANCE.hasRegistered()) {
			PassportIntro.show(context);
		}
	}
	
	public static void show(Context context, Intent intent) {
		if (intent == null) {
			// A null intent falls back to no ad keys and no navigation drawer.
			show(context, null, null, false);	
		} else {
			// Absent extras become null keys and a false drawer flag.
			final String interstitialAdKey = intent.getStringExtra("EXTRA_INTERSTITIAL_KEY@com.alnenor.droid.data");
			final String adKey = intent.getStringExtra("EXTRA_AD_KEY@com.alnenor.droid.data");
			
			final boolean showNavigationDrawer = intent.getBooleanExtra("EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data", false);
			
			show(context, adKey, interstitialAdKey, showNavigationDrawer);
		}
	}

	public static void show(Context context) {
		show(context, null, null, false);
	}
	
	public static void show(Context context, boolean showNavigationDrawer) {
		show(context, null, null, showNavigationDrawer);
	}
}
