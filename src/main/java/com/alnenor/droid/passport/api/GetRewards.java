/*
 * Reads the completed, in-progress and redeemed rewards from the app database in run, copies each
 * list into a new RewardsView.RewardsResult and posts it with code 100 to the messenger, if one is
 * set. When no messenger is set, the lists are read and then dropped. execute only calls start(),
 * so setMessenger must be called before it.
 */
package com.alnenor.droid.passport.api;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.passport.RewardsView;
import com.alnenor.droid.passport.data.BarzReward;
import com.alnenor.droid.rest.RestMethod;

import java.util.List;

public class GetRewards extends RestMethod implements BarzJob {

	private HandlerMessenger mMessenger;
	
	
	@Override
	public void run() {
		List<BarzReward> completed = BarzApp.INSTANCE.getDB().getCompletedRewards();
		List<BarzReward> inProgress = BarzApp.INSTANCE.getDB().getInProgressRewards();
		List<BarzReward> redeemed = BarzApp.INSTANCE.getDB().getRedeemedRewards();

		RewardsView.RewardsResult result = new RewardsView.RewardsResult();
		result.completed.addAll(completed);
		result.inProgress.addAll(inProgress);
		result.redeemed.addAll(redeemed);

		if (mMessenger != null) {
			mMessenger.sendResult(result, 100);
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
