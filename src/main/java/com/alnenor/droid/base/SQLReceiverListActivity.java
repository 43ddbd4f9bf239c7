/*
 * List-screen counterpart of SQLReceiverActivity: SQL job results arrive on a per-instance handler
 * returned by getHandler and are dispatched to this activity's own result callbacks.
 */
package com.alnenor.droid.base;

import android.app.ListActivity;
import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.SqlResult;
import com.alnenor.droid.rest.RestInterfaces;
import com.alnenor.droid.util.L;

/**
 * Classes that need to run SQL jobs need to extend this
 * class.
 *
 */
public abstract class SQLReceiverListActivity extends ListActivity implements RestInterfaces.SQLCursorHandler,
					RestInterfaces.SQLCursorResultReceiver, RestInterfaces.RestOperationResult {
	
	/**
	 * When L.debug is set, each message code and obj are logged first. Codes 100001 and 200002
	 * both become a SqlResult built from the message. 300000 and 300001 report a check as true or
	 * false with obj cast to BarzDB.StatusInfo. Any other code delivers null to
	 * onReceiveSQLResult.
	 */
	private Handler sqlResultReceiver = new Handler() {
		public void handleMessage(Message msg) {
			if(L.debug) L.p("GOt message: " + msg.what + ". Msmg.obj: " + msg.obj);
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
		return sqlResultReceiver;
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

	/**
	 * Returns false, and buildHandlerResult returns null, as in the non-list base class.
	 */
	@Override
	public boolean canAcceptHandlerResult() {
		return false;
	}

	@Override
	public HandlerResult buildHandlerResult(Object result) {
		return null;
	}
	
}
