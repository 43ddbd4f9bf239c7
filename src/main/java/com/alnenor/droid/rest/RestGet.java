/*
 * Fetches a list of URLs one after another and hands their bodies, together with the URLs used, to
 * a result receiver as one RestResult tagged with the operation id.
 */
package com.alnenor.droid.rest;

import com.alnenor.droid.rest.RestInterfaces.RestMethodProcessorResult;
import com.alnenor.droid.util.J;

import java.util.List;

public class RestGet extends RestMethod{
	
	private List<String> mUrls;
	private long mOperationId;
	private RestMethodProcessorResult mResult;
	private boolean mCanceled;
	
	public RestGet( List<String> urls , RestMethodProcessorResult resultReceiver , long operationId  ){
		super();
		
		mUrls = urls;
		mResult = resultReceiver;
		mOperationId = operationId;
		
	}
	

	@Override
	public void run() {
		
		int errorCode = -1;
		List<String> stringsList = J.newArrayList();
		
		List<String> urlsUsed = J.newArrayList();
		
		// Bodies and URLs are added in the same order, so index i of stringsList belongs to index
		// i of urlsUsed. errorCode keeps only the last URL's code, and an empty URL list leaves it
		// at -1.
		for( String curUrl : this.mUrls ){
			
			urlsUsed.add(curUrl);
			
			RestMethodResult curResult = this.getStringFromUrl(curUrl);
			errorCode = curResult.errorCode;
			String resultStr = curResult.stringResult;
			stringsList.add(resultStr);
		}
		
		
		// A canceled run reports code 101 with no strings and no URLs.
		if( mCanceled ){
			this.mResult.onReceiveResult( 
					RestResult.make( 101 , mOperationId , null , null ) );
		}
		else{
			this.mResult.onReceiveResult( 
					RestResult.make(  errorCode , mOperationId , stringsList , urlsUsed ) );
		}
		
		
	}

}
