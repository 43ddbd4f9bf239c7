/*
 * Static helpers that each build a DownloadData for one BarzDataType, call start() on it straight
 * away, and return the running RestMethod so the caller keeps a handle to it.
 */
package com.alnenor.droid.rest;

import android.os.Handler;

public class DownloadFactory {

	public static RestMethod startLocationsDownload(String url, String parent, Handler receiver) {
		// The location, event, deal and feature types all reach DownloadData, but its run() acts
		// only on ASSET, so these threads fire just the Flurry events.
		RestMethod thread = new DownloadData(RestStatic.BarzDataType.LOCATION, url, parent, receiver);
		thread.start();
		return thread;
	}

	public static RestMethod startEventsDownload(String url, String parent, Handler receiver) {
		RestMethod thread = new DownloadData(RestStatic.BarzDataType.EVENT, url, parent, receiver);
		thread.start();
		return thread;
	}

	public static RestMethod startDealsDownload(String url, String parent, Handler receiver) {
		RestMethod thread = new DownloadData(RestStatic.BarzDataType.DEAL, url, parent, receiver);
		thread.start();
		return thread;
	}

	public static RestMethod startFeaturesDownload(String url, String parent, Handler receiver) {
		RestMethod thread = new DownloadData(RestStatic.BarzDataType.FEATURE, url, parent, receiver);
		thread.start();
		return thread;
	}

	/**
	 * Manifest and asset downloads take no parent, so null is passed in its place.
	 */
	public static RestMethod startManifestsDownload(String url, Handler receiver) {
		RestMethod thread = new DownloadData(RestStatic.BarzDataType.MANIFEST, url, null, receiver);
		thread.start();
		return thread;
	}

	public static RestMethod startAssetsDownload(String url, Handler receiver) {
		RestMethod thread = new DownloadData(RestStatic.BarzDataType.ASSET, url, null, receiver);
		thread.start();
		return thread;
	}

}
