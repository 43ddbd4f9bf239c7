/*
 * Downloads bitmaps for URLs on a ten-thread pool and delivers each result through one shared
 * static Handler, which calls the owning downloader and then its listener. A URL's hashCode, as a
 * decimal string, is both the key held in mHashes while a download is pending and the cache key
 * passed to BitmapManager. onDestroy must be the last call, because a shut-down pool rejects new
 * tasks.
 */
package com.alnenor.droid.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoDownloader {
	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * first initializes this class. Every result, from whichever pool thread, is handled there.
	 * msg.obj carries the downloader to notify, so one Handler serves all instances.
	 */
	private static Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.obj != null) {
				HandlerResult res = (HandlerResult)msg.obj;
				
				PhotoDownloader callingObj = (PhotoDownloader)res.caller;
				PhotoDownloadResult result = (PhotoDownloadResult)res.result;
				
				callingObj.onPhotoDownloaded(result);
			}
		}
	};
	private List<String> mHashes;

	private ExecutorService mExecutor;

	private onPhotoDownloaded mNotifier;
	
	public PhotoDownloader(onPhotoDownloaded notifier, String additionalName) {
		
		mNotifier = notifier;
		
		// init
		mHashes = J.newArrayList();
		
		mExecutor = Executors.newFixedThreadPool(10);
		
	}
	
	public PhotoDownloader(onPhotoDownloaded notifier) {
		this(notifier, null);
	}
	
	public void onDestroy() {
		
		// Clear from cache
		BitmapManager.INSTANCE.clearCache();
		
		// Stop pending downloads and forget queued hashes
		mExecutor.shutdownNow();
		mHashes.clear();
	}

	public void downloadImage(String url) {
		L.p("PhotoDownloader::REQEST::" + url);
		if (!DataUtils.isEmpty(url)) {			
			String hash = String.valueOf(url.hashCode());
			
			// Two URLs with equal hashCode share one key, so the second is skipped while the first
			// is pending. The key is removed only when the result arrives.
			if (mHashes.contains(hash)) {
				L.p("Url: " + url + " already in queue.");
				return;
			}
			
			mHashes.add(hash);
			
			DownloadImageTask task = new DownloadImageTask(this, url, hash);
			mExecutor.submit(task);
		}
	}
	

	public void onPhotoDownloaded(PhotoDownloadResult result) {
		
		if (mNotifier != null) {
			// The key is freed only when a notifier exists, so without one a URL stays marked as
			// queued and is never requested again.
			mHashes.remove(result.hash);
			mNotifier.photoDownloaded(result.hash, result.bmp);
		}
		
	}
	
	private static class DownloadImageTask implements Runnable {
		
		private String mUrl;
		private String mHash;
		private Object mCaller;
		
		public DownloadImageTask(Object caller, String url, String hash) {
			mUrl = url;
			mHash = hash;
			mCaller = caller;
		}

		public void run() {

				L.p("Photo Downloader Downloading on Thread #" + Thread.currentThread().getId());

				Bitmap bitmap = BitmapManager.getBitmapFromUrlOrCache(mUrl, mHash);
				if (bitmap != null) {
					// Zero is Bitmap.DENSITY_NONE, so the bitmap is drawn at its pixel size
					// without density scaling.
					bitmap.setDensity(0);
				}
				
				PhotoDownloadResult result = new PhotoDownloadResult();
				result.bmp = bitmap;
				result.hash = mHash;
				
				// Attach our finished result to a helper class so we know
				// which object is finished.
				HandlerResult finalResult = HandlerResult.make(mCaller, result);
				// Posting rather than calling directly moves the callback onto the Handler's
				// thread. A null bitmap is still delivered, so the pending key is released either
				// way.
				Message.obtain(mHandler, 100, finalResult).sendToTarget();
		}

		
	}
	
	private static class PhotoDownloadResult {
		public Bitmap bmp;
		public String hash;
	}
	
	public static interface onPhotoDownloaded {
		public void photoDownloaded(String hash, Bitmap bmp);
	}
}
