/*
 * Logs out on a background thread while a static main-looper-style handler shows and hides a busy
 * dialog. The constructor posts code 100 to show the dialog, and run posts 200 to hide it once
 * logout, user removal and a trigger restart finish, padding short runs to about two seconds.
 */
package com.alnenor.droid.rest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.R;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.util.L;

public class BestOfLogout extends Thread {
	
	public BestOfLogout(Context context) {
		L.p("Logging out in " + context.getClass().getName());
		
		mContext = context;
		Message.obtain(mHandler, 100, mContext).sendToTarget();
	}
	
	private Context mContext;
	
	/**
	 * The context travels in each message, so one static handler serves every instance.
	 */
	private static Handler mHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			Context context = (Context) msg.obj;
			
			if (msg.what == 100) {
				DialogManager.showSimpleBusyDialog(context, R.string.busy_title, R.string.busy_logging_out);
			} else {
				DialogManager.hideDialogs(context);
			}
		};
	};
	
	public void run() {
		long now = System.currentTimeMillis();
		
		BestOfLogin.logoutUser();
		BestOfUtils.unsetUser();
		
		// Stopping before starting restarts triggering for the now logged-out state.
		ServiceHelper.INSTANCE.stopTriggering(mContext);
		ServiceHelper.INSTANCE.startTriggering(mContext);
		
		long then = System.currentTimeMillis();

		long delta = then - now;
		// If logout took 300 ms, the thread sleeps 1700 ms for about two seconds in total; at 1500
		// ms or more it does not sleep.
		if (delta < 1500) {
			try {
				Thread.sleep(2000 - delta);
			} catch (Throwable e) {
			}
		}
		
		if (mHandler != null) {
			Message.obtain(mHandler, 200, mContext).sendToTarget();
		}
	}
}
