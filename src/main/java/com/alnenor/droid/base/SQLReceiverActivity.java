/*
 * Base activity for screens that run SQL jobs and receive results on their own per-instance
 * handler, which getHandler exposes to whoever runs the job. The handler turns message codes into
 * calls to the SQLCursorResultReceiver callbacks on this same activity.
 */
package com.alnenor.droid.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.SqlResult;
import com.alnenor.droid.rest.RestInterfaces;

/**
 * Classes that need to run SQL jobs need to extend this
 * class.
 *
 */
public abstract class SQLReceiverActivity extends Activity implements 
		RestInterfaces.SQLCursorHandler, RestInterfaces.SQLCursorResultReceiver, RestInterfaces.RestOperationResult{
	
	/**
	 * Codes 100001 and 200002 both build a SqlResult from the message. 300000 and 300001 report a
	 * check as true or false, with obj cast to the status. Any other code calls onReceiveSQLResult
	 * with null, which subclasses must handle.
	 */
	private Handler mSqlResultReceiver = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 100001) {
				
				onReceiveSQLResult(SqlResult.fromMessage(msg));
			} else if (msg.what == 200002) {
				onReceiveSQLResult(SqlResult.fromMessage(msg));
			} else if (msg.what == 300000) {
				onReceiveSQLCheckResult(true, (BarzDB.StatusInfo) msg.obj);
			} else if (msg.what == 300001) {
				onReceiveSQLCheckResult(false, (BarzDB.StatusInfo) msg.obj);
			} else {
				onReceiveSQLResult(null);
			}
		}
	};

	@Override
	public Handler getHandler() {
		return mSqlResultReceiver;
	}
	
	@Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	DialogManager.hideDialogs(this);
    }

	@Override
	public boolean canAcceptHandlerResult() {
		return false;
	}

	@Override
	public HandlerResult buildHandlerResult(Object result) {
		return null;
	}
	
}
