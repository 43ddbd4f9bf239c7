/*
 * Holds a uuid string, a mark limit and a place, all fixed at construction. run asks the app
 * database for the stamps of that uuid and then for the place matching mPlace. setMessenger stores
 * a messenger, and execute only calls start().
 */
package com.alnenor.droid.passport.api;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.rest.RestMethod;

public class GetStamps extends RestMethod implements BarzJob {

	private HandlerMessenger mMessenger;
	
	private String mUUID;
	private int mMarkLimit;
	private Interfaces.BarzPlace mPlace;
	
	
	public GetStamps(String uuid, int markIf, Interfaces.BarzPlace place) {
		mUUID = uuid;
		mMarkLimit = markIf;
		mPlace = place;
	}
	
	
	@Override
	public void run() {
		BarzApp.INSTANCE.getDB().getStamps(mUUID);
		
		BarzApp.INSTANCE.getDB().getPlaceFromPlace(mPlace);
	}

	
	
	
	@Override
	public void setMessenger(HandlerMessenger messenger) {
		mMessenger = messenger;
	}
	

	@Override
	public void execute() {
		start();
	}
}
