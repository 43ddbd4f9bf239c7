/*
 * Sets up the app when the process starts, exposes itself through the static INSTANCE, and holds
 * the database and bitmaps that screens pass to one another. onCreate runs setup in a fixed order.
 * It sets grouping rules and collation characters, stamps the rater's first run and the debug
 * flag, opens the database, applies settings defaults, and starts the beacon service only on
 * Bluetooth LE devices. closeApp undoes part of this by freeing bitmaps, restarting Splash with a
 * kill extra and stopping the beacon service. scan hands one file path to the media scanner
 * through a client made for that single call.
 */
package com.alnenor.droid.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.Splash;
import com.alnenor.droid.adapter.Grouper;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.uibuilders.DetailSchema;
import com.alnenor.droid.service.BarzBeaconService;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.Map;

public class BarzApp extends Application {

	/**
	 * setup must be called before connect, since onMediaScannerConnected reads both fields; each
	 * proxy serves exactly one file.
	 */
	private static class SingleFileClientProxy implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mConnection;
		private String mToScan;

		public void setup(MediaScannerConnection connection, String toScan) {
			L.p("Setting up @ " + connection + " for " + toScan);
			this.mConnection = connection;
			this.mToScan = toScan;
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			L.p("Completed scanning " + mToScan);
		}

		@Override
		public void onMediaScannerConnected() {
			L.p("Connected to Media Scanner. Scanning " + mToScan);
			mConnection.scanFile(mToScan, null);
		}
	}

	/**
	 * Assigned at the start of onCreate and null before that.
	 */
	public static BarzApp INSTANCE;

	private Bitmap mSocialBitmap, mThumb, mBitmap;
	private Map<String, Bitmap> mBitmaps = J.newHashMap();
	private BarzDB mDB;

	/**
	 * Only the picture and sharing bitmaps are recycled; the keyed map is cleared without
	 * recycling its entries, and the thumbnail is left as is.
	 */
	public void closeApp(Context context) {
		ServiceHelper.INSTANCE.forceStopTriggering(context);

		if (mBitmap != null) {
			mBitmap.recycle();
		}
		mBitmap = null;

		if (mSocialBitmap != null) {
			mSocialBitmap.recycle();
		}
		mSocialBitmap = null;

		mBitmaps.clear();

		Intent intent = new Intent(context, Splash.class);
		// CLEAR_TOP clears activities above an existing Splash in the task, and the extra tells
		// Splash to close the app.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.alnenor.droid.data.EXTRA_KILL", true);
		context.startActivity(intent);

		// Triggering is stopped with both the caller's context and the application context.
		ServiceHelper.INSTANCE.forceStopTriggering(this);
		L.p("Stopping BarzBeaconService");
		stopService(new Intent(this, BarzBeaconService.class));
	}

	private void setOccurableRules() {
		// Copies resource flags and day counts into Grouper's shared rules at startup.
		Grouper.INSTANCE.RULES.edit() //
				.setHasToday(BarzSettings.INSTANCE.bool(R.bool.occurable_has_today)) //
				.setHasHappeningNow(BarzSettings.INSTANCE.bool(R.bool.occurable_has_now)) //
				.setHasOthers(BarzSettings.INSTANCE.bool(R.bool.occurable_has_other)) //
				.setUpcomingDays(BarzSettings.INSTANCE.integer(R.integer.occurable_upcoming_days)) //
				.setPastDays(BarzSettings.INSTANCE.integer(R.integer.occurable_past_days)) //
				.setUpcomingStartsNow(BarzSettings.INSTANCE.bool(R.bool.date_sort_upcoming_starts_now));

	}

	public BarzDB getDB() {
		return mDB;
	}

	public Bitmap getPoiPictureBitmap() {
		return mBitmap;
	}

	@Override
	public void onCreate() {
		INSTANCE = this;

		setOccurableRules();

		// Set before the database is opened below.
		BarzDB.COLLATION_ACCENTED = getString(R.string.accented_characters);

		// Called on every start, but the first-run stamp is written only once, so the rater's day
		// count starts at first launch.
		AppRater.INSTANCE.setFirstRun(this);
		L.debug = getResources().getBoolean(R.bool.enable_debug_output);
		mDB = new BarzDB(this).open(true);
		// With readAgain false, settings defaults are applied only once rather than on every
		// start.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);

		BestOfUtils.INSTANCE.init();

		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			L.p("Device has BlueTooth LE, starting BarzBeaconService");
			startService(new Intent(this, BarzBeaconService.class));
		} else {
			L.p("Device DOES NOT have BlueTooth LE, cannot start BarzBeaconService");
		}

		// The superclass call comes after all setup.
		super.onCreate();
	}

	public void scan(String toScan) {
		SingleFileClientProxy client = new SingleFileClientProxy();
		MediaScannerConnection connection = new MediaScannerConnection(this, client);
		client.setup(connection, toScan);
		connection.connect();
	}

	public void setPoiPictureBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}

	public void setThumbBitmap(Bitmap bitmap) {
		this.mThumb = bitmap;
	}

	public Bitmap getThumbBitmap() {
		return mThumb;
	}

	public void setSharingBitmap(Bitmap bmp) {
		this.mSocialBitmap = bmp;
	}

	public Bitmap getSocialBitmap() {
		return mSocialBitmap;
	}

	public void setBitmap(String key, Bitmap bmp) {
		mBitmaps.put(key, bmp);
	}

	public void removeBitmap(String key) {
		mBitmaps.remove(key);
	}

	public Bitmap getBitmap(String key) {
		return mBitmaps.get(key);
	}

	public DetailSchema getDetailsViewSchema() {
		// Reads and parses the asset JSON on every call; nothing is cached.
		return DetailSchema.fromJsonStr(A.readAssetText(this, "schemas/DetailViewSchema-Default.json"));
	}

}
