/*
 * Fetches the app dump from the dump URL, retrying until it gets a 200, then hands it to
 * BarzDumpHandler.work() and reports completion or failure through an optional HandlerMessenger.
 * run() does this with the instance's messenger and, in debug, then copies the app database file
 * to external storage. verifyTextDataDownloaded runs the same fetch with no messenger, blocking
 * the calling thread, whenever no last dump time is stored.
 */
package com.alnenor.droid.rest;

import android.os.Environment;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BarzUrls;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.json.BarzDumpHandler;
import com.alnenor.droid.util.L;
import com.alnenor.droid.util.N;
import com.alnenor.droid.data.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class GetAppDump extends RestMethod {

	private HandlerMessenger mHerald;

	public GetAppDump(HandlerMessenger receiver) {
		mHerald = receiver;
	}

	/**
	 * Copies the named database file into the external storage root under the same name. It does
	 * nothing if external storage is not writable or the file is absent, and any exception is
	 * swallowed.
	 */
	private void recorddb() {
		try {
			File sddir = Environment.getExternalStorageDirectory();
			File ddir = Environment.getDataDirectory();

			if (sddir.canWrite()) {
				String currentDBPath = "//data//" + BarzApp.INSTANCE.getPackageName() + "//databases//newworldappdump.db";
				String backupDBPath = "newworldappdump.db";
				File currentDB = new File(ddir, currentDBPath);
				File backupDB = new File(sddir, backupDBPath);

				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		} catch (Exception e) {
		}
	}

	public static void verifyTextDataDownloaded() {
		String last = BarzSettings.INSTANCE.getLastDumpTime(BarzApp.INSTANCE);
		// An empty last dump time means no dump has been recorded yet.
		if (DataUtils.isEmpty(last)) {
			downloadTextData(null);
		}
	}

	private static void downloadTextData(HandlerMessenger herald) {
		String url = BarzUrls.getDumpUrl();
		L.p("Getting...: " + url);
		N.NetworkResult result;
		// The counter starts at 1 and rises after each failed try, and the loop stops once it
		// passes 100. That allows at most 100 tries, each failure followed by a 5 s sleep, so
		// about 500 s in the worst case.
		int counter = 1;
		// Retry until the dump comes back with 200 or the tries run out
		while (true) {
			result = N.isFromUrl(url);
			L.p("Tried to get APP_DUMP. Try #" + counter + ". Response Code is: " + result.responseCode);
			if (result.hasResult() && result.responseCode == 200) {
				break;
			} else {
				// A failed result is terminated and nulled, so if the tries run out, result is
				// null below and the failure message is sent.
				result.terminate();
				result = null;
				++counter;
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (counter > 100)
				break;
		}
		if (result == null) {
			// Every try failed
			if (herald != null)
				herald.sendResult(null, Messages.MSG_APP_DUMP_FAILED);
		} else if (result.hasResult()) {
			// It has to be 200
			long start = System.currentTimeMillis();
			BarzDumpHandler handler = new BarzDumpHandler(result);
			handler.work();
			long end = System.currentTimeMillis();
			// Milliseconds are converted to seconds, so 2500 ms logs as 2.5.
			float deltaInSeconds = (float) (end - start) / (float) 1000;
			L.p("Parsing and inserting APP_DUMP took: " + deltaInSeconds);
			// The result is terminated only after work() returns, since the handler was built on
			// it.
			result.terminate();

			if (herald != null)
				herald.sendResult(null, Messages.MSG_APP_DUMP_COMPLETE);
		}

	}

	@Override
	public void run() {
		downloadTextData(mHerald);

		// The database copy runs only when L.debug is set, after the dump has been handled.
		if (L.debug)
			recorddb();
	}

}
