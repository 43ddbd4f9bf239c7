/*
 * Map-list screens that run BarzJob work and take its results through one static Handler shared by
 * every instance. Each message carries its activity in HandlerResult.caller, and the handler
 * routes it by code to onData or onNearbyNominees. executeJob hands the job a messenger built from
 * this activity and that handler before starting it. Registered adapters are closed in onDestroy.
 */
package com.alnenor.droid.base;

import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.adapter.AdapterUtils;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzData;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.DataType;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.Messages;
import com.alnenor.droid.util.J;

import java.util.List;

public abstract class BaseMapListActivity extends BarzMapListActivity {
	
	public abstract void onData(BarzData result);
	public abstract void onNearbyNominees(List<BarzDrupalNode> noms);
	
	/**
	 * Static, so it holds no activity itself: the target comes from each message, and messages
	 * with no obj are dropped.
	 */
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.obj != null) {
				HandlerResult res = (HandlerResult) msg.obj;
				BaseMapListActivity caller = (BaseMapListActivity) res.caller;
				if(msg.what == Messages.MSG_GENERIC_SUCCESS) {
					caller.onData(BarzData.makeSuccess());
				} else if (!Messages.isSqlMessage(msg.what)) {
					if(msg.what == Messages.MSG_GENERIC_BEST_OF_WORKER_RESULT) {
						caller.onData(BarzData.make(DataType.LIST, res.result));
					} else if (msg.what == Messages.MSG_GPS_DAEMON_RESULT) {
						caller.onNearbyNominees((List<BarzDrupalNode>) res.result);
					}
				} 
			}
		}
	};
	
	private List<AdapterUtils.ClosableAdapter> mAdapters;
	
	public BaseMapListActivity() {
		mAdapters = J.newArrayList();
	}
	
	public void registerAdapter(AdapterUtils.ClosableAdapter adapter) {
		// A repeat registration is ignored, so onDestroy closes each adapter once.
		if(!mAdapters.contains(adapter)) mAdapters.add(adapter);
	}
	
	public Handler getHandler() {
		return mHandler;
	}
    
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
