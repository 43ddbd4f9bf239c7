package com.alnenor.droid.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Sends results to a Handler, tagged with the original caller.
 */
public class HandlerMessenger {
	public Handler handler;
	public Context context;
	public HandlerResult result;

	private HandlerMessenger() {
	}

	public static HandlerMessenger make(Context c, Object caller, Handler h) {
		HandlerMessenger hr = new HandlerMessenger();
		hr.result = HandlerResult.make(caller, null);
		hr.context = c;
		hr.handler = h;
		return hr;
	}

	/**
	 * Sends a new HandlerResult for every send, tagged with the same caller. Nothing is sent
	 * without a handler.
	 */
	public void sendResult(Object r, int num) {
		if (handler != null) {
			Message.obtain(handler, num, HandlerResult.make(result.caller, r)).sendToTarget();
		}
	}

	@Override
	public String toString() {
		return "Handler Messenger for: "
				+ (result == null ? "[no result]" : result.caller);
	}

	/**
	 * Throws if the handler is null. Passing null removes every pending callback and message for
	 * this handler.
	 */
	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}

}
