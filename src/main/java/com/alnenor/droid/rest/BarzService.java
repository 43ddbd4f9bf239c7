/*
 * Runs background jobs chosen by an integer command in each start intent: an app dump, normal and
 * forced best-of fetches, a fresh-node fetch, an image download and a stamp save. Jobs that report
 * back get a HandlerMessenger bound to this service and the static handler, which hands each
 * HandlerResult to handleResult on the handler's thread. handleResult notifies every weakly held
 * listener, then updates the shared BEST_OF_STATUS. The mDumpRunning flag and a RUNNING status
 * stop a second dump or best-of fetch from starting while one is in progress, so listeners should
 * register before sending a command.
 */
package com.alnenor.droid.rest;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.PhotoDownloader;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.BestOfWorker;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.ImageResult;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class BarzService extends Service implements PhotoDownloader.onPhotoDownloaded {

	/**
	 * Static and shared by every service instance; weak references let a registered listener be
	 * garbage collected without calling remListener.
	 */
	private static final List<WeakReference<BarzServiceListener>> LISTENERS = J.newArrayList();

	/**
	 * Created on the first download request with that service instance as its callback, then
	 * reused for all later downloads.
	 */
	private static PhotoDownloader mDownloader;

	public enum BarzOperationStatus {
		RUNNING, DONE, UNDEFINED
	}

	/**
	 * A Handler built with no arguments binds to the Looper of the thread that initializes this
	 * class.
	 */
	private static Handler mServiceHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// Messages without an object are ignored; any other object must be a HandlerResult
			// whose caller is a BarzService, or the casts throw.
			if (msg.obj != null) {
				HandlerResult res = (HandlerResult) msg.obj;
				BarzService caller = (BarzService) res.caller;
				Object result = res.result;
				caller.handleResult(msg.what, result);
			}
		};

	};

	/**
	 * Set to RUNNING in handleCommand and to DONE or UNDEFINED in handleResult; other result codes
	 * leave it unchanged.
	 */
	public static BarzOperationStatus BEST_OF_STATUS = BarzOperationStatus.UNDEFINED;

	private boolean mDumpRunning;

	/**
	 * Matches by identity, so a duplicate registration of the same object is found. Passing null
	 * matches the first cleared reference. Returns null when nothing matches.
	 */
	private static WeakReference<BarzServiceListener> getListenerRef(BarzServiceListener listener) {
		for (WeakReference<BarzServiceListener> lref : LISTENERS) {
			BarzServiceListener lis = lref.get();
			if (lis == listener) {
				return lref;
			}
		}

		return null;
	}

	/**
	 * The check and the add share one lock, so the same listener is never added twice.
	 */
	public static void regListener(BarzServiceListener listener) {
		synchronized (LISTENERS) {
			boolean regNew = getListenerRef(listener) == null;

			if (regNew) {
				LISTENERS.add(new WeakReference<BarzServiceListener>(listener));
			}
		}
	}

	public static void remListener(BarzServiceListener listener) {
		WeakReference<BarzServiceListener> lis = getListenerRef(listener);

		if (lis != null) {
			LISTENERS.remove(lis);
		}
	}

	/**
	 * Listeners are notified before the status changes, so one that reads BEST_OF_STATUS inside
	 * onJobDone still sees the value from before this result.
	 */
	private void handleResult(int what, Object result) {
		mDumpRunning = false;

		for (WeakReference<BarzServiceListener> lisRef : LISTENERS) {
			BarzServiceListener listener = lisRef.get();

			if (listener != null) {
				listener.onJobDone(what, result);
			}
		}

		if (what == Messages.MSG_GENERIC_BEST_OF_WORKER_RESULT) {
			BEST_OF_STATUS = BarzOperationStatus.DONE;
		} else if (what == Messages.MSG_APP_DUMP_FAILED) {
			BEST_OF_STATUS = BarzOperationStatus.UNDEFINED;
			Toast.makeText(this, "Content Update failed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * START_STICKY lets the system restart the service with a null intent, which handleCommand
	 * ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);

		return START_STICKY;
	}

	/**
	 * Finished images come back through photoDownloaded.
	 */
	private void downloadImage(String url) {
		if (mDownloader == null) {
			mDownloader = new PhotoDownloader(this);
		}

		L.p("Downlaoding image in Service: " + url);
		mDownloader.downloadImage(url);
	}

	private void getBestOf(final HandlerMessenger messenger) {
		getBestOf(messenger, false);
	}

	/**
	 * Unlike the best-of fetches this job has no status guard, so repeated requests can overlap.
	 */
	private void getFreshData(final HandlerMessenger messenger, final String pipedIds) {
		BestOfWorker.ResultableRunnable<Object> r = new BestOfWorker.ResultableRunnable<Object>() {
			@Override
			public Object runAndReturn() {
				GetBestOfData.getFreshNodes(pipedIds);
				return null;
			}
		};

		BestOfWorker.BestOfExecutor executor = BestOfWorker.BestOfExecutor.createWithJob(r);
		executor.setMessenger(messenger);
		executor.execute();
	}

	/**
	 * The last-attempt status is recorded before the online check, so it is updated even when
	 * offline. The offline branch sends nothing to the messenger.
	 */
	private void getBestOf(final HandlerMessenger messenger, final boolean force) {
		BestOfUtils.INSTANCE.setLastAttemptUptodataStatus();

		if (A.isOnline(BarzApp.INSTANCE.getApplicationContext())) {
			BestOfWorker.ResultableRunnable<Object> r = new BestOfWorker.ResultableRunnable<Object>() {
				@Override
				public Object runAndReturn() {
					// Lowers the worker thread's priority by one step below its current value.
					Thread.currentThread().setPriority(Thread.currentThread().getPriority() - 1);

					BestOfDB.INSTANCE.init();
					GetBestOfData.getNodesAndReturnCampaigns(force);
					return null;
				}
			};

			BestOfWorker.BestOfExecutor executor = BestOfWorker.BestOfExecutor.createWithJob(r);
			executor.setMessenger(messenger);
			executor.execute();
		} else {
			BestOfUtils.INSTANCE.setUptodataStatus(R.string.status_network_error);

			Toast.makeText(BarzApp.INSTANCE.getApplicationContext(), R.string.no_connectivity, Toast.LENGTH_LONG).show();
		}
	}

	private void handleCommand(Intent intent) {
		if (intent != null) {
			// A missing extra gives -1, which matches no case, so nothing runs.
			int command = intent.getIntExtra("EXTRA_BARZ_SERVICE_COMMAND@com.alnenor.droid.data", -1);

			switch (command) {

			// Starts GetAppDump only when no dump is running; handleResult clears the flag on any
			// result.
			case 110001:
				if (!mDumpRunning) {
					mDumpRunning = true;
					HandlerMessenger herald = HandlerMessenger.make(this, this, mServiceHandler);

					new GetAppDump(herald).start();
				}
				break;

			// The normal and forced fetches (110005) share one guard, so a forced request is
			// dropped while any fetch is running.
			case 110004:
				if (BarzOperationStatus.RUNNING != BEST_OF_STATUS) {
					BEST_OF_STATUS = BarzOperationStatus.RUNNING;
					HandlerMessenger herald = HandlerMessenger.make(this, this, mServiceHandler);
					getBestOf(herald);
				}
				break;

			case 110002:
				downloadImage(intent.getStringExtra("com.alnenor.droid.data.EXTRA_URL"));
				break;

			// Both extras are file paths; saveStamp skips the work when the target already exists.
			case 110003:
				String assetPath = intent.getStringExtra("EXTRA_ASSET@com.alnenor.droid.data");
				String saveTo = intent.getStringExtra("EXTRA_FILE_NAME@com.alnenor.droid.data");
				saveStamp(assetPath, saveTo);
				break;
				
			case 110005:
				if (BarzOperationStatus.RUNNING != BEST_OF_STATUS) {
					BEST_OF_STATUS = BarzOperationStatus.RUNNING;
					HandlerMessenger herald = HandlerMessenger.make(this, this, mServiceHandler);
					getBestOf(herald, true);
				}
				break;
				
			case 110006:
				HandlerMessenger herald = HandlerMessenger.make(this, this, mServiceHandler);
				getFreshData(herald, intent.getStringExtra("EXTRA_NODES_IDS@com.alnenor.droid.data"));
				break;
			}
		}

	}

	/**
	 * Runs on a new thread; an existing target file is never overwritten.
	 */
	private void saveStamp(final String fullAssetFilePath, final String saveTo) {
		final Service service = this;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				File f = new File(saveTo);
				if (!f.exists()) {
					L.p("Saving stamp file: " + fullAssetFilePath + " to " + saveTo);
					Bitmap bmp = A.bitmapFromAsset(service, fullAssetFilePath);
					A.saveBitmap(bmp, saveTo);
				}
			}
		}).start();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void photoDownloaded(String hash, Bitmap bmp) {
		L.p("Barz Service. Photo Downloaded: " + hash + ". Bitmap: " + bmp);
		BitmapManager.INSTANCE.notifyListeners(ImageResult.make(hash, bmp));
	}

	/**
	 * onJobDone receives the message's what code and its result object.
	 */
	public interface BarzServiceListener {
		public void onJobDone(int what, Object result);
	}

}
