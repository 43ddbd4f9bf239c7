/*
 * Runs one typed data download on its own RestMethod and fires Flurry begin and finish events
 * around it. Only the ASSET type starts a transfer, and a settings flag picks which of two
 * RestDownload entry points handles it. Every other type falls to the default branch, so for those
 * run() only fires the events.
 */
package com.alnenor.droid.rest;

import android.os.Handler;

import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.data.BarzSettings;

public class DownloadData extends RestMethod {

	private String mUrl;
	private Handler mHandler;
	private RestStatic.BarzDataType mType;

	private String mParent;

	DownloadData(RestStatic.BarzDataType type, String url, String parent, Handler receiver) {
		mUrl = url;
		mHandler = receiver;
		mParent = parent;
		mType = type;
	}

	@Override
	public void run() {

		Flurry.INSTANCE.fireEvent(Flurry.FlurryEvent.barz_download_begun);

		// Do downloads

		switch (mType) {
			case ASSET:
				if (BarzSettings.INSTANCE.isBestOf()) {
					RestDownload.startAssetDownload(mRunning, client, mHandler, mUrl);
				} else {
					RestDownload.startAssetDownloadOld(mRunning, client, mHandler, mUrl);
				}
				break;
			default:
				break;
		}

		// The finished event fires only if mRunning still reads true after the download call
		// returns.
		if (mRunning.get()) {
			Flurry.INSTANCE.fireEvent(Flurry.FlurryEvent.barz_download_finished);
		}
	}

}
