/*
 * Reads the passport items from BestOfDB in run, wraps them in a PassportItemsResult and posts
 * that under MSG_PASSPORT_ITEMS to the messenger, if one is set. execute only calls start(), so
 * setMessenger must come first for the result to be delivered.
 */
package com.alnenor.droid.passport.api;

import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.rest.RestMethod;
import com.alnenor.droid.data.Messages;

public class GetAllWithStamps extends RestMethod implements BarzJob {

	private HandlerMessenger mMessenger;




	public static class PassportItemsResult {
		public BarzDB.PassportItems items;

		/**
		 * False when BestOfDB returned no items, letting receivers tell an empty lookup from a
		 * filled one.
		 */
		public boolean hasResult() {
			return items != null;
		}
	}



	@Override
	public void run() {
		BarzDB.PassportItems items = BestOfDB.INSTANCE.getPassportItems();

		PassportItemsResult result = new PassportItemsResult();
		result.items = items;

		if (mMessenger != null) {
			mMessenger.sendResult(result, Messages.MSG_PASSPORT_ITEMS);
		}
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
