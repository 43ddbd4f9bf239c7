/*
 * Pairs a caller with a result object and is built only through make, since the constructor is
 * private.
 */
package com.alnenor.droid.data;

public class HandlerResult {
	public Object caller;
	public Object result;

	private HandlerResult() {
	};

	public static HandlerResult make(Object caller, Object result) {
		HandlerResult hr = new HandlerResult();
		hr.caller = caller;
		hr.result = result;
		return hr;
	}

}
