/*
 * Marks one reward as redeemed in the app database, reads it back, logs it and posts it with code
 * 100 to the messenger, if one is set. The read must follow setRedeemed so that the object sent
 * carries the stored redeemed status rather than the old one.
 */
package com.alnenor.droid.passport.api;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.passport.data.BarzReward;
import com.alnenor.droid.rest.RestMethod;
import com.alnenor.droid.util.L;

public class SetRewardRedeemed extends RestMethod implements BarzJob {

	private HandlerMessenger mMessenger;
	private long mRewardId;

	public SetRewardRedeemed(long rewardId) {
		mRewardId = rewardId;
	}
	
	
	@Override
	public void run() {
		BarzApp.INSTANCE.getDB().setRedeemed(mRewardId);

		BarzReward reward = BarzApp.INSTANCE.getDB().getRewardById(mRewardId);

		L.p("Set reward to REDEEMED. Gotten reward: " + reward + ". Messenger: " + mMessenger);

		if (mMessenger != null) {
			mMessenger.sendResult(reward, 100);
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
