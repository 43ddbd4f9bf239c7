/*
 * For the reward id given at construction, loads from the app database the stamps that
 * getStampsForReward returns and the reward itself. It adds every pass code from BestOfDB and
 * posts the combined RewardView.RewardResult with code 100 to the messenger, if one is set. The id
 * is final for the instance, so each reward needs a new job.
 */
package com.alnenor.droid.passport.api;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.passport.RewardView;
import com.alnenor.droid.passport.data.BarzReward;
import com.alnenor.droid.passport.data.BarzStamp;
import com.alnenor.droid.rest.RestMethod;

import java.util.List;

public class GetStampsForReward extends RestMethod implements BarzJob {

	private HandlerMessenger mMessenger;
	private long mRewardId;

	public GetStampsForReward(long rewardId) {
		mRewardId = rewardId;
	}
	
	
	@Override
	public void run() {
		List<BarzStamp> stamps = BarzApp.INSTANCE.getDB().getStampsForReward(mRewardId);
		BarzReward reward = BarzApp.INSTANCE.getDB().getRewardById(mRewardId);

		RewardView.RewardResult result = new RewardView.RewardResult();
		result.stamps.addAll(stamps);
		// Whatever getRewardById returns for the id is passed on unchanged, so receivers should
		// check it before use.
		result.reward = reward;
		result.codes.putAll(BestOfDB.INSTANCE.getAllPassCodes());
		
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
