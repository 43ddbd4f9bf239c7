/*
 * Groups the callback interfaces used by REST and SQL operations as nested types of a holder class
 * whose private constructor stops it from being instantiated.
 */
package com.alnenor.droid.rest;

import android.content.Context;
import android.os.Handler;

import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.SqlResult;

public class RestInterfaces {
	public interface RestMediaDownloaded {
		public void onMediaDownloaded(int position, int total, long uid);
	}

	public interface RestTextDataDownloaded {
		public void onTextDataDownloaded(boolean success);
	}

	/**
	 * The RestResult handed to onReceiveResult is the holder built by RestResult.make.
	 */
	public interface RestMethodProcessorResult {
		public void onReceiveResult(RestResult result);
	}

	public interface RestOperationResult {
		public void onOperationComplete(long mOperaitonId, int mErrorCode);
	}

	public interface ServiceHelperResult {
	    public void onServiceOperationComplete(long mOperationId, int mErrorCode);
	}

	public interface RestServiceResult {
		public void onOperationComplete(long mOperaitonId, int mErrorCode);
	}

	public interface RestFullDownloadProgress {
		public void onFullDownloadProgress(int position, int total);
	}
	
	/**
	 * An implementer receives either a SQL result or the outcome of an existence check with its
	 * status info, through separate methods.
	 */
	public interface SQLCursorResultReceiver {
		public void onReceiveSQLResult(SqlResult result);

		public void onReceiveSQLCheckResult(boolean exists, BarzDB.StatusInfo mStatus);
	}

	public interface SQLCursorHandler {
		public Context getContext();

		public Handler getHandler();

		public HandlerResult buildHandlerResult(Object data);

		public boolean canAcceptHandlerResult();

	}

	private RestInterfaces() {
	}
}
