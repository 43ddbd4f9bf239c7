/*
 * Plain holder for one operation's outcome; make assigns all four public fields and keeps
 * references to the given lists rather than copies.
 */
package com.alnenor.droid.rest;

import java.util.List;

public class RestResult {
	public int errorCode;
	public List<String> results;
	public List<String> urls;
	public long operationId;

	public static RestResult make(int code, long opId, List<String> results, List<String> urls) {
		RestResult res = new RestResult();
		res.results = results;
		res.operationId = opId;
		res.errorCode = code;
		res.urls = urls;
		return res;
	}
}
