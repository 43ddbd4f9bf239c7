/*
 * Base list screen that runs jobs and turns every non-SQL result into a call to onData, using one
 * static handler shared by all instances. executeJob gives the job a messenger built from this
 * activity and that handler. The handler finds the target instance through res.caller. Registered
 * adapters are closed once each and dropped in onDestroy.
 */
package com.alnenor.droid.base;

import android.app.ListActivity;
import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.adapter.AdapterUtils;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzData;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.DataType;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.Messages;
import com.alnenor.droid.util.J;

import java.util.List;

public abstract class BaseListActivity extends ListActivity {
	
	
	
	/**
	 * Messages with a null obj, and SQL messages, are ignored. The generic success sends
	 * makeSuccess() without data, but any other code that is neither SQL nor the best-of result
	 * sends SUCCESS-typed BarzData carrying res.result.
	 */
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.obj != null) {
				HandlerResult res = (HandlerResult) msg.obj;
				BaseListActivity caller = (BaseListActivity) res.caller;
				if(msg.what == Messages.MSG_GENERIC_SUCCESS) {
					caller.onData(BarzData.makeSuccess());
				} else if (!Messages.isSqlMessage(msg.what)) {
					if(msg.what == Messages.MSG_GENERIC_BEST_OF_WORKER_RESULT) {
						caller.onData(BarzData.make(DataType.LIST, res.result));
					} else caller.onData(BarzData.make(DataType.SUCCESS, res.result));
				} 
			}
		}
	};
	
	private List<AdapterUtils.ClosableAdapter> mAdapters;
	
	public BaseListActivity() {
		mAdapters = J.newArrayList();
	}
	
	public void registerAdapter(AdapterUtils.ClosableAdapter adapter) {
		if(!mAdapters.contains(adapter)) mAdapters.add(adapter);
	}
	
	public Handler getHandler() {
		return mHandler;
	}
	public abstract void onData(BarzData result);
	
    public void executeJob(BarzJob job) {
    	HandlerMessenger msgngr = HandlerMessenger.make(this, this, mHandler);
    	job.setMessenger(msgngr);
    	job.execute();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	DialogManager.hideDialogs(this);
    	for(AdapterUtils.ClosableAdapter adapter : mAdapters) {
    		adapter.close();
    	}
    	mAdapters.clear();
    }

}
