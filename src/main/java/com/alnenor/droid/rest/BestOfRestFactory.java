/*
 * Builds BarzJob instances for a vote, for the device's stored votes and for a nomination post;
 * each method only constructs a job and never starts it.
 */
package com.alnenor.droid.rest;

import android.content.Context;

import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DeviceUuidFactory;
import com.alnenor.droid.data.Nomineeable;

/**
 * Static factory. Do not instantiate.
 *
 */
public class BestOfRestFactory {

	private BestOfRestFactory() {}

	/**
	 * The cast argument is not passed on: DoVote.getJob picks cast or uncast from status alone,
	 * and the user id comes from BestOfUtils.getUserId.
	 */
	public static BarzJob getVoteJob(Context context, boolean cast, int status, int nfpId, int categoryId, long timestamp) {
		final int userId = BestOfUtils.getUserId();
		final DoVote task = DoVote.getJob(userId, nfpId, categoryId, cast, status, timestamp);
		return task;
	}

	/**
	 * Votes are fetched per device, keyed by the string form of the device UUID.
	 */
	public static BarzJob getUserVotes(Context context) {
		final DeviceUuidFactory fac = new DeviceUuidFactory(context);
		final GetUserVotes job = new GetUserVotes(fac.getDeviceUuid().toString());
		return job;
	}
	
	public static BarzJob getPostNominationJob(Context context, Nomineeable nomineeable, BarzDrupalNode campaign, BarzDrupalNode contest) {
		final PostNomination task = new PostNomination(nomineeable, campaign, contest);
		return task;
	}
}
