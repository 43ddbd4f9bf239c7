/*
 * Helpers for passport stamps. Each stamp image is known by its asset file name and is cached
 * under DataUtils.getStampsCacheDir with the app version code as a prefix. It is loaded from that
 * cache when present and otherwise from the passport_stamps asset folder. The same singleton lists
 * and counts the bundled stamps, builds the stamp-landing animation and composes share text. It
 * also uses PassportRule.stampAgainThreshold, in seconds, to decide whether a place can be stamped
 * again and when. mPassportStamps holds the asset listing after the first read.
 */
package com.alnenor.droid.passport.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.rest.RestHelper;
import com.alnenor.droid.sm.ShareOnFacebook;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public enum PassportUtils {

	INSTANCE;


	/**
	 * The slashed form is joined with file names into asset paths; the bare form goes to
	 * AssetManager.list, which takes a folder name.
	 */
	private static final String PASSPORT_STAMPS_FOLDER = "passport_stamps/";
	private static final String PASSPORT_STAMPS_FOLDER_NAME = "passport_stamps";

	private static SimpleDateFormat barzPassportFormat = new SimpleDateFormat("MMM d, yyyy h:mm:ss a");

	private List<String> mPassportStamps;


	/** Returns the cache path of a stamp, prefixed with the app version code, or "" on failure. */
	public String getPassportFilenameFromStampId(Context context, String assetStampFileName) {
		String stampFileNameToSave = "";

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int versionCode = pInfo.versionCode;

			// Example: versionCode 12 and "a.png" give "12-a.png", so a new app version looks for
			// fresh cache files. The cache folder string is then joined without adding a
			// separator.
			stampFileNameToSave = versionCode + "-" + assetStampFileName;

			String stampsCacheFolder = DataUtils.getStampsCacheDir();
			File pc = new File(stampsCacheFolder);
			// Creates the cache folder up front so a later save into this path has a folder to
			// write into.
			if (!pc.exists()) {
				pc.mkdirs();
			}

			stampFileNameToSave = stampsCacheFolder + stampFileNameToSave;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return stampFileNameToSave;
	}





	public boolean doesCachedStampExist(Context context, String fullAssetFileName) {
		boolean exists = false;


		String passportFileFullName = getPassportFilenameFromStampId(context, fullAssetFileName);
		// An empty name means the version lookup failed, so the stamp counts as not cached.
		if (DataUtils.notEmpty(passportFileFullName)) {
			// check to see if the cached stamp file exists
			File stamp = new File(passportFileFullName);

			exists = stamp.exists();
		}

		return exists;
	}




	/** Loads the cached copy of a stamp, falling back to the bundled asset. */
	public Bitmap loadStampBitmap(Context context, String assetStampFileName) {
		Bitmap stamp;

		// The cache wins over the asset; the cache path is worked out twice, once by the check and
		// once here.
		if (PassportUtils.INSTANCE.doesCachedStampExist(context, assetStampFileName)) {
			String path = PassportUtils.INSTANCE.getPassportFilenameFromStampId(context, assetStampFileName);

			stamp = BitmapFactory.decodeFile(path); 
		} else {
			String fullAssetFileName = PASSPORT_STAMPS_FOLDER + assetStampFileName;

			stamp = A.bitmapFromAsset(context, fullAssetFileName);
		}

		return stamp;
	}



	public void saveAssetStampToFile(Context context, String assetStampFileName) {
		// Reads from the asset folder and writes to the same versioned cache path that
		// loadStampBitmap checks later.
		String fullAssetFileName = PASSPORT_STAMPS_FOLDER + assetStampFileName;
		String stampFileNameToSave = getPassportFilenameFromStampId(context, assetStampFileName);

		RestHelper.INSTANCE.saveStampBitmap(context, fullAssetFileName, stampFileNameToSave);
	}






	public Animation getStampsAnimation(Context context) {

		// Scales from 5x down to 0.9x around the view's centre while alpha rises from 0.3 to 0.8,
		// both over 600 ms. The set shares one bounce interpolator, passed as true, across both
		// animations.
		ScaleAnimation scaleAnimation = new ScaleAnimation(5, (float) .9 , 5, (float) .9, Animation.RELATIVE_TO_SELF , (float) 0.5, Animation.RELATIVE_TO_SELF , (float) 0.5);
		AlphaAnimation fadeIn = new AlphaAnimation((float) 0.3, (float) 0.8);
		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(new BounceInterpolator());

		scaleAnimation.setDuration(600);
		fadeIn.setDuration(600);

		set.addAnimation(scaleAnimation);
		set.addAnimation(fadeIn);

		return set;
	}




	public int getStampsCount(Context context) {
		int stampsCount = 0;

		// getStampsList does not return null: its list is created before the asset read, so a
		// failed read leaves a count of 0.
		List<String> allStamps = getStampsList(context);

		stampsCount = allStamps.size();

		L.p("Parsing stamps count to: " + stampsCount);

		return stampsCount;
	}


	
	public List<String> getStampsList(Context context) {
		// The empty list is stored before the asset read, so an IOException leaves it empty and
		// the read is not tried again on later calls.
		if (mPassportStamps == null) {
			// read from assets once
			try {
				mPassportStamps = J.newArrayList();

				List<String> allStamps = (Arrays.asList(context.getResources().getAssets().list(PASSPORT_STAMPS_FOLDER_NAME)));
				mPassportStamps.addAll(allStamps);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return mPassportStamps;
	}
	
	
	
	
	public String getTwitterPassportShareText(Context context, String name) {
		String text = context.getString(R.string.stamped_my_passport_at_, name);

		return text;
	}



	public void sharePassporItemOnFacebook(final Context context, final Interfaces.BarzPlace parent, final String assetStampFileName) {
		// Adds the Facebook URL on a new line, or else the details URL, or else nothing. For
		// example, a name of "Bar" with only a details URL u becomes "Bar\nu" inside the share
		// text.
		String placeStamp = "";
		if (DataUtils.notEmpty(parent.getFacebookUrl())) {
			placeStamp = "\n" + parent.getFacebookUrl();
		} else if (DataUtils.notEmpty(parent.getDetailsUrl())) {
			placeStamp = "\n" + parent.getDetailsUrl();
		}

		ShareOnFacebook.sharePassportItemOnFacebook(context, getTwitterPassportShareText(context, parent.getName() + placeStamp), assetStampFileName);
	}


	/**
	 * Same text building as the BarzPlace overload, for a BarzDrupalNode parent.
	 */
	public void sharePassporItemOnFacebook(Context context, BarzDrupalNode parent, final String assetStampFileName) {
		String placeStamp = "";
		if (DataUtils.notEmpty(parent.getFacebookUrl())) {
			placeStamp = "\n" + parent.getFacebookUrl();
		} else if (DataUtils.notEmpty(parent.getDetailsUrl())) {
			placeStamp = "\n" + parent.getDetailsUrl();
		}

		ShareOnFacebook.sharePassportItemOnFacebook(context, getTwitterPassportShareText(context, parent.getName() + placeStamp), assetStampFileName);
	}



















	/**
	 * Stamp times are in milliseconds and are turned into whole seconds here. Example: threshold
	 * 3600, last stamped 1800 s ago, so delta 1800 ≤ 3600 and stamping is refused. A timestamp of
	 * 0 or less is treated as never stamped and allowed.
	 */
	public boolean canStamp(Interfaces.BarzPlace place) {
		boolean can = true;

		long lastUsed = place.getLastStampedTimestamp();

		if (lastUsed > 0) {
			L.p("Place fresh stamped time: " + lastUsed);
			long now = System.currentTimeMillis();

			long delta = (now - place.getLastStampedTimestamp());
			delta/= 1000;

			L.p("Checking last stamped time of " + place.getName() + " @ " + place.getLastStampedTimestamp() + ". Delta: " + delta);

			if (delta <= PassportRule.INSTANCE.stampAgainThreshold) {
				can = false;
			}
		}

		return can;
	}

	
	
	public String getFirstPossibleStampDateTime(Interfaces.BarzPlace place) {
		// The 1000L keeps the product in long arithmetic so a large threshold cannot overflow int.
		// Example: a threshold of 3600 adds 3,600,000 ms to the last stamp time.
		long future = place.getLastStampedTimestamp() + PassportRule.INSTANCE.stampAgainThreshold * 1000L;

		String dateFmt = PassportUtils.barzPassportFormat.format(new Date(future));
		
		return dateFmt;
	}
}
