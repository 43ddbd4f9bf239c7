/*
 * Base activity that runs jobs and receives their results, both as a generic caller and as a SQL
 * cursor handler. executeJob hands each job a messenger tied to this activity and the static
 * handler. Results are wrapped by buildHandlerResult with this activity, and the handler then
 * finds the calling instance through res.caller. Adapters and image listeners registered while the
 * activity lives are kept in lists and released in onDestroy.
 */
package com.alnenor.droid.base;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.adapter.AdapterUtils;
import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzData;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.DataType;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.Messages;
import com.alnenor.droid.rest.RestInterfaces;
import com.alnenor.droid.util.J;

import java.util.List;

public abstract class BaseDataActivity extends Activity implements RestInterfaces.SQLCursorHandler {	
	public abstract void onData(BarzData result);
	public abstract void onGenericResult(Object result, int resultCode);
	public abstract void onSqlResult(Object result);

	
	/**
	 * Every message must carry a HandlerResult in obj whose caller is a BaseDataActivity, since
	 * both are cast and used without a null check. Codes are tested in order: generic success,
	 * then any SQL code, then the best-of worker list. Everything else goes to onGenericResult
	 * with msg.what passed as the result code.
	 */
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
				HandlerResult res = (HandlerResult) msg.obj;
				BaseDataActivity caller = (BaseDataActivity) res.caller;
				if(msg.what == Messages.MSG_GENERIC_SUCCESS) {
					caller.onData(BarzData.makeSuccess());
				} else if (Messages.isSqlMessage(msg.what)) {
					caller.onSqlResult(res.result);
				} else if(msg.what == Messages.MSG_GENERIC_BEST_OF_WORKER_RESULT) {
					caller.onData(BarzData.make(DataType.LIST, res.result));
				} else {
					caller.onGenericResult(res.result, msg.what);
				} 

		}
	};
	
	private List<AdapterUtils.ClosableAdapter> mAdapters;
	private List<BitmapManager.ImageResultListener> mImageResultListeners;

	public BaseDataActivity() {
		mAdapters = J.newArrayList();
		mImageResultListeners = J.newArrayList();
	}
	
	/**
	 * There is no duplicate check here, so a listener registered twice is stored twice and passed
	 * to the bulk unregister twice.
	 */
	public void registerImage(BitmapManager.ImageResultListener image) {
		BitmapManager.INSTANCE.registerImageListener(image);
		// remembered so onDestroy can unregister it
		mImageResultListeners.add(image);
	}
	
	public void registerAdapter(AdapterUtils.ClosableAdapter adapter) {
		if(!mAdapters.contains(adapter)) mAdapters.add(adapter);
	}
	
	@Override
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
    	// The listener list is copied into an array of exactly its size for the bulk unregister
    	// call, and the list is then emptied.
    	BitmapManager.INSTANCE.unregisterImageListeners(mImageResultListeners.toArray(
    			new BitmapManager.ImageResultListener[mImageResultListeners.size()]));
    	mImageResultListeners.clear();
    }

	@Override
	public boolean canAcceptHandlerResult() {
		return true;
	}

	@Override
	public HandlerResult buildHandlerResult(Object result) {
		return HandlerResult.make(this, result);
	}

	@Override
	public Context getContext() {
		return this;
	}

}
