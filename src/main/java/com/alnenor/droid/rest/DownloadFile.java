/*
 * Downloads one URL to a local path on its own RestMethod. When the transfer call returns, it
 * posts message code 100 to the given Handler, carrying the caller object so the receiver can tell
 * whose download finished.
 */
package com.alnenor.droid.rest;

import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.util.L;

public class DownloadFile extends RestMethod {

	private String mUrl;
	private String mSaveTo;
	private Handler mHandler;
	private Object mCaller;

	/**
	 * download() starts the thread at once, while newDownload() only builds it and leaves start()
	 * to the caller.
	 */
	public static DownloadFile download(String url, String saveto, Handler result, Object caller) {
		DownloadFile download = newDownload(url, saveto, result, caller);
		download.start();
		return download;
	}

	public static DownloadFile newDownload(String url, String saveto, Handler result, Object caller) {
		DownloadFile download = new DownloadFile(url, saveto, result, caller);
		return download;
	}

	private DownloadFile(String url, String saveTo, Handler resultReceiver, Object caller) {
		mSaveTo = saveTo;
		mUrl = url;
		mHandler = resultReceiver;
		mCaller = caller;
	}

	@Override
	public void run() {
		L.p("Started downloading " + mUrl + " to " + mSaveTo);
		RestDownload.downloadAndRecordFile(mRunning, client, mUrl, mSaveTo, true);

		// This is sent however the download ended, because the return of downloadAndRecordFile is
		// not checked, and the result payload is always null.
		Message.obtain(mHandler, 100, HandlerResult.make(mCaller, null)).sendToTarget();
	}

}
