/*
 * Vote job: getJob turns a status into a cast or uncast job, run posts it with the session cookie,
 * and a VoteResult goes back through the messenger given to setMessenger. Only a 200 response
 * updates the local voting status in BestOfDB.
 */
package com.alnenor.droid.rest;

import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;

public class DoVote extends RestMethod implements BarzJob {

	private int mUserId;
	private boolean mCast;

	private int mNomineeId;
	private int mCategoryId;

	private HandlerMessenger mMessenger;

	private int mStatus;
	private long mPreviousTimestamp;


	/**
	 * Any status other than 1, including 0, gives a cast job; the cast argument is not used.
	 */
	public static DoVote getJob(int userId, int nomineeId, int categoryId,
			boolean cast, int status, long timestamp) {
		// status 1 means the vote is already cast, so it gets withdrawn
		if (status == 1) {
			return uncastUserVote(userId, nomineeId, categoryId, status, timestamp);
		} else {
			return castUserVote(userId, nomineeId, categoryId, status, timestamp);
		}
	}
	public static DoVote castUserVote(int userId, int nomineeId, int categoryId, int status, long timestamp) {
		return new DoVote(userId, true, nomineeId, categoryId, status, timestamp);
	}
	public static DoVote uncastUserVote(int userId, int nomineeId, int categoryId, int status, long timestamp) {
		return new DoVote(userId, false, nomineeId, categoryId, status, timestamp);
	}

	private DoVote(int userId, boolean cast, int nomineeId, int categoryId, int status, long timestamp) {
		mUserId = userId;
		mCast = cast;
		mStatus = status;
		mNomineeId = nomineeId;
		mCategoryId = categoryId;
		mPreviousTimestamp = timestamp;
	}
	
	/**
	 * Always returns a VoteResult; with no request made, responseCode stays 0 and msg null. The
	 * body has its [" and "] markers stripped, so a body of ["Saved"] becomes Saved.
	 */
	public static VoteResult vote(boolean cast, long nid, long cid, long uid, int status, long timestamp) {
		final VoteResult res = new VoteResult();
		final String cookie = BestOfLogin.BestOfSession.INSTANCE.getUserSessionCookie();
		final BestOfNetUtils.NetResult result = BestOfNetUtils.postUserVote(cast, nid, cid, uid, cookie);
		if (result != null) {
			res.responseCode = result.responseCode;
		}
		if (result != null && result.is != null) {
			res.msg = result.isToString().replace("[\"", "").replace("\"]", "");
			L.p("Result: " + res.msg);
		}
		
		// Error stream only valid on errors (i.e. responseCode != 200)
		if (result != null && result.errorStream != null) {
			res.errorMsg = result.errorToString().replace("[\"", "").replace("\"]", "");
			L.p("Result: " + res.errorMsg);

		}
		// -1 stands for no response, so the local database changes only after a server 200.
		final int responseCode = result == null ? -1 : result.responseCode;

		if (responseCode == 200) {
			BestOfDB.INSTANCE.updateLocalVotingStatus(nid, cid, cast, status, uid, timestamp);
		}
		
		return res;
	}

	@Override
	public void run() {
		final VoteResult res = vote(mCast, mNomineeId, mCategoryId, mUserId, mStatus, mPreviousTimestamp);
		// Without a messenger the vote still runs and updates the database, but the result is
		// dropped.
		if (mMessenger != null) {
			mMessenger.sendResult(res, Messages.MSG_VOTING_RESULT);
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

	public static class VoteResult {
		public int responseCode;
		public String msg;
		public String errorMsg;
		/**
		 * Prefers the error body and falls back to the normal body when DataUtils.isEmpty accepts
		 * errorMsg.
		 */
		public String getPossibleErrorMessage() {
			return DataUtils.isEmpty(errorMsg) ? msg : errorMsg;
		}
		@Override
		public String toString() {
			return "[Voting Result :: " + responseCode + "] " + msg + ".\nError: " + errorMsg;
		}
	}

}
