/*
 * Looks up the database item, or items, named by a bookmark's type and id and posts the result to
 * a Handler with what 100, wrapped in a HandlerResult together with the caller object.
 */
package com.alnenor.droid.rest;

import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzBookmark;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.Interfaces;

import java.util.List;

public class RestGetBookmarkedItem extends RestMethod{
	
	
	private Handler mHandler;
	private BarzBookmark mBookmark;
	/**
	 * Passed back unchanged inside the HandlerResult, so the receiver can match a reply to the
	 * object that asked for it.
	 */
	private Object mCaller;
	/**
	 * When true, the receiver gets the List returned by getItemsByTypeAndId; when false, it gets a
	 * single place, so the receiver must know which form it asked for.
	 */
	private boolean mGetList;
	
	public RestGetBookmarkedItem( BarzBookmark bookmark , Handler handler , Object caller ){
		this( bookmark , handler , caller , false );
	}
	
	public RestGetBookmarkedItem( BarzBookmark bookmark , Handler handler , Object caller , boolean getList ){
		super();
		mBookmark = bookmark;
		mHandler = handler;
		mCaller = caller;
		mGetList = getList;
	}

	
	@Override
	public void run() {
		
		if( mGetList ){
			
			List<Interfaces.BarzPlace> result = BarzApp.INSTANCE.getDB().getItemsByTypeAndId( mBookmark.type , mBookmark.id );
			Message.obtain( mHandler , 100 , HandlerResult.make( mCaller , result ) ).sendToTarget();
			
		}
		else{
			
			Interfaces.BarzPlace result = BarzApp.INSTANCE.getDB().getItemByTypeAndId( mBookmark.type , mBookmark.id );
			Message.obtain( mHandler , 100 , HandlerResult.make( mCaller , result ) ).sendToTarget();
			
		}
		
	}
	

}
