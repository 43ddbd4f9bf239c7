/*
 * Runs one background download at a time and reports its progress to static listeners.
 * startNewDownload and stopDownload send intents that handleCommand reads. A start chooses a
 * DownloadFactory call by data type and passes it mHandler, which then receives progress,
 * batch-count and page-finished messages. Progress becomes percentages in the static fields, which
 * are pushed to every registered listener. When the last batch finishes or a table reaches 100
 * percent, settings are marked complete, the static state is cleared and the service stops.
 */
package com.alnenor.droid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.rest.DownloadFactory;
import com.alnenor.droid.rest.RestMethod;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;

public class DownloadService extends Service 
{
	
	/**
	 * Static so that callers outside the service can register; every access locks the list.
	 */
	private static List<OnDownloadProgress> DOWNLOAD_PROGRESS_LISTENERS = J.newArrayList();

	public enum DownloadType 
	{
		TABLE, PAGE
	}

	public interface OnDownloadProgress 
	{
		void onDownloadProgress(DownloadType type, String url, int progress);
	}
	
	
	/**
	 * URL of the running download, or null when idle; handleCommand refuses to start another
	 * download while it is set.
	 */
	public static String downloadingID = null;
	
	/**
	 * lastPercentage is the progress of the current batch; lastPercentage2 is the overall figure
	 * that listeners receive.
	 */
	public static int lastPercentage = 0;
	public static int lastPercentage2 = 0;

	/**
	 * Batch count from message 200; it stays 1 if the download never sends that message.
	 */
	private int batchesToDownload = 1;
	private int mDownloadedSoFar;
	/**
	 * Counts the batches whose progress reached 100, which is used for the overall percentage.
	 */
	private int mPrevious = 0;
	private RestMethod mCurrentDownload;
	private RestStatic.BarzDataType mType;
	private DownloadType mDownloadType;

	/**
	 * Handed to every DownloadFactory call. Its messages are handled on the looper that was
	 * current when the service was constructed.
	 */
	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// 100: progress, 200: batch count, 300: page finished
			if (msg.what == 100) 
			{
				calcDownloadProgress(msg.arg1, msg.arg2);
			}
			else if (msg.what == 200) 
			{
				batchesToDownload = msg.arg1;
			} 
			else if (msg.what == 300) 
			{
				mDownloadedSoFar++;
				L.p("========= Downloaded So far: " + mDownloadedSoFar + " of " + batchesToDownload);
				// Once every batch has reported finished, listeners get 100 and the download
				// completes.
				if (mDownloadedSoFar == batchesToDownload)
				{
					// Notify listeners
					lastPercentage2 = 100;
					notifyListeners();

					completeDownload();
				}
			}
		}
	};
	
	
	
	public static void registerDownloadListener(OnDownloadProgress listener)
	{
		synchronized (DOWNLOAD_PROGRESS_LISTENERS) 
		{
			DOWNLOAD_PROGRESS_LISTENERS.add(listener);

			// A listener registered during a download is told the current batch percentage at
			// once, reported as TABLE.
			if (downloadingID != null) 
			{
				listener.onDownloadProgress(DownloadType.TABLE, downloadingID, lastPercentage);
			}
		}
	}
	
	
	
	public static void unregisterDownloadListener(OnDownloadProgress listener)
	{
		synchronized (DOWNLOAD_PROGRESS_LISTENERS) 
		{
			DOWNLOAD_PROGRESS_LISTENERS.remove(listener);
		}
	}

	
	
	/**
	 * The intent is delivered to onStartCommand. The type extra is needed because handleCommand
	 * switches on it.
	 */
	public static void startNewDownload(Context context, String url, long parentId, RestStatic.BarzDataType type) 
	{
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("com.alnenor.droid.data.EXTRA_URL", url);
		intent.putExtra("com.alnenor.droid.data.EXTRA_PARENT_ID", parentId);
		intent.putExtra("EXTRA_TYPE@com.alnenor.droid.data", type);

		context.startService(intent);
	}


	
	
	/**
	 * Uses the same start path; canProceed sees the stop flag and cancels instead of downloading.
	 */
	public static void stopDownload(Context context)
	{
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("EXTRA_STOP@com.alnenor.droid.data", true);
		context.startService(intent);
	}
	
	
	
	
	private void calcDownloadProgress(int arg1, int arg2)
	{
		L.p("Downloaded ------------ " + arg1 + " of " + arg2);
		// A zero total would divide by zero, so such a message is ignored.
		if (arg2 == 0)
		{
			return;
		}

		// Example: 30 of 120 gives 0.25 * 100 = 25.
		lastPercentage = (int) (1f * arg1 / arg2 * 100);
		if (mDownloadType == DownloadType.PAGE) 
		{
			lastPercentage2 = (int) (1f * mDownloadedSoFar / batchesToDownload);
		} 
		else 
		{
			lastPercentage2 = lastPercentage;
		}
		if (lastPercentage == 100)
		{
			mPrevious++;
		}
		// With several batches, the overall figure counts finished batches: 4 batches with 1
		// finished gives 100 / 4 * 1 = 25.
		if (batchesToDownload > 1) 
		{
			lastPercentage2 = (int) (100 * 1f / batchesToDownload * mPrevious);
		}

		L.p("Download Progress 1: " + lastPercentage + ", Total: " + lastPercentage2);
		notifyListeners();
		// A table download completes at its own 100 percent; message 300 can also complete a
		// download once the batch count is reached.
		if (mDownloadType == DownloadType.TABLE && lastPercentage == 100)
		{
			completeDownload();
		}
	}

	
	private void notifyListeners() 
	{
		synchronized (DOWNLOAD_PROGRESS_LISTENERS) 
		{
			for (OnDownloadProgress listener : DOWNLOAD_PROGRESS_LISTENERS) 
			{
				listener.onDownloadProgress(mDownloadType, downloadingID, lastPercentage2);
			}
		}
	}

	private void completeDownload()
	{
		BarzSettings.completeDownload(this);
		resetStatics();
	}

	private void resetStatics()
	{
		// Clearing downloadingID is what lets the next startNewDownload go ahead; stopSelf then
		// ends the service.
		downloadingID = null;
		lastPercentage = 0;
		lastPercentage2 = 0;
		mPrevious = 0;
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Sticky restarts arrive with a null intent, which canProceed rejects. This method does
		// not call super, so it handles each command itself.
		handleCommand(intent);
		return START_STICKY;
	}

	private boolean canProceed(Intent intent)
	{
		boolean proceed = false;
		// A stop request cancels any running operation and resets state; only an intent carrying a
		// URL lets a download start.
		if (intent != null) 
		{
			boolean stop = intent.getBooleanExtra("EXTRA_STOP@com.alnenor.droid.data", false);
			if (stop)
			{
				if (mCurrentDownload != null)
				{
					mCurrentDownload.stopOperation();
				}
				Flurry.INSTANCE.fireEvent(Flurry.FlurryEvent.barz_download_cancelled);
				resetStatics();
			} 
			else if (intent.hasExtra("com.alnenor.droid.data.EXTRA_URL"))
			{
				proceed = true;
			}
		}
		return proceed;
	}

	private void handleCommand(Intent intent)
	{
		if (canProceed(intent))
		{
			String downloadUrl = intent.getStringExtra("com.alnenor.droid.data.EXTRA_URL");
			// The parent id defaults to -1; manifest and asset downloads do not use it.
			long parentId = intent.getLongExtra("com.alnenor.droid.data.EXTRA_PARENT_ID", -1);
			mType = (RestStatic.BarzDataType) intent.getSerializableExtra("EXTRA_TYPE@com.alnenor.droid.data");

			if (downloadingID == null)
			{
				downloadingID = downloadUrl;

				switch (mType) 
				{
				case LOCATION:
					{
						// Every handled type sets TABLE, so completion follows the 100 percent
						// rule in calcDownloadProgress.
						mDownloadType = DownloadType.TABLE;
						mCurrentDownload = DownloadFactory.startLocationsDownload(downloadUrl, String.valueOf(parentId), mHandler);	
					}
					break;
				case EVENT:
					{
						mDownloadType = DownloadType.TABLE;
						mCurrentDownload = DownloadFactory.startEventsDownload(downloadUrl, String.valueOf(parentId), mHandler);
					}
					break;
				case DEAL:
					{
						mDownloadType = DownloadType.TABLE;
						mCurrentDownload = DownloadFactory.startDealsDownload(downloadUrl, String.valueOf(parentId), mHandler);
					}
					break;
				case FEATURE:
					{
						mDownloadType = DownloadType.TABLE;
						mCurrentDownload = DownloadFactory.startFeaturesDownload(downloadUrl, String.valueOf(parentId), mHandler);
					}
					break;
				case MANIFEST:
					{
						mDownloadType = DownloadType.TABLE;
						mCurrentDownload = DownloadFactory.startManifestsDownload(downloadUrl, mHandler);
					}
					break;
				case ASSET:
					{
						mDownloadType = DownloadType.TABLE;
						mCurrentDownload = DownloadFactory.startAssetsDownload(downloadUrl, mHandler);
					}
					break;
				default:
					break;
				}
			}
			else
			{
				Toast.makeText(this, R.string.download_already_in_progress, Toast.LENGTH_LONG).show();
			}
		}
	}

}
