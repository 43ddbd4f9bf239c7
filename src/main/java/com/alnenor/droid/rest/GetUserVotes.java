/*
 * Fetches the user's votes from the server in two ways. getUserVotes posts with the cached session
 * cookie and fetchUserVotes stores that list in BestOfDB, while run, started through execute,
 * posts the user id and sends the parsed votes to the messenger if one was set.
 */
package com.alnenor.droid.rest;

import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.BarzUserVote;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.json.UserVoteHandler;
import com.alnenor.droid.util.J;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class GetUserVotes extends RestMethod implements BarzJob {

	private String mUserId;
	private HandlerMessenger mMessenger;

	public GetUserVotes(String uid) {
		mUserId = uid;

	}

	public static void fetchUserVotes() {
		List<BarzUserVote> votes = getUserVotes();
		BestOfDB.INSTANCE.insertUserVotes(votes);
	}

	/**
	 * Returns an empty list, never null, when there is no response, the handler returns null, or
	 * parsing fails.
	 */
	public static List<BarzUserVote> getUserVotes() {
		List<BarzUserVote> votes = J.newArrayList();
		BestOfNetUtils.NetResult result = BestOfNetUtils.postToUrlWithCookie(true, false,
				BestOfUtils.getUserVotesUrl(), null,
				BestOfLogin.BestOfSession.INSTANCE.getCachedSessionCookie());
		if (result != null && result.is != null) {
			try {
				List<BarzUserVote> temp = UserVoteHandler.fromStream(result.is);
				if (temp != null) {
					votes.addAll(temp);
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return votes;
	}

	@Override
	public void run() {
		Map<String, String> params = J.newLinkedHashMap();
		params.put("content_id", "-1");
		params.put("uid", mUserId);
		try {
			List<BarzUserVote> votes = J.newArrayList();
			BestOfNetUtils.NetResult result = BestOfNetUtils.postAndGetIsFromUrl(false,
					BestOfUtils.getUserVotesUrl(), params);
			if (result != null && result.is != null) {
				votes = UserVoteHandler.fromStream(result.is);
			}
			// With no response an empty list is still sent; a parse or IO error sends nothing.
			if (mMessenger != null) {
				mMessenger.sendResult(votes,
						100);
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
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
