/*
 * Sends a nomination to the server on its own thread. run picks the path: an internal nominee goes
 * straight to postNomination, while any other nominee is first registered for the category with
 * its Google place id and reference token by createNominee, then nominated. Both requests are JSON
 * built with String.format, with titles escaped by jsonText, and are posted with the current
 * session cookie. Only the nomination post decides the result, and the messenger, if set before
 * execute, gets success or failure.
 */
package com.alnenor.droid.rest;

import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.GooglePlacesResult;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.Nomineeable;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class PostNomination extends RestMethod implements BarzJob {
	
	private static final String formatNominee = "{\"type\":\"nominee\",\"title\": \"%s\", \"field_address\":\"%s\", \"field_location\":{ \"und\":[ { \"lat\":\"%f\", \"lon\":\"%f\" } ]}}"; 
	/**
	 * Each target_id is written as "title (nid)", for example a nominee titled Joe's with nid 42
	 * gives "Joe's (42)"; the nid values fill %d, so they must be integral or format throws.
	 */
	private static final String formatNomination = "{\"title\":\"%s\",\"type\":\"nomination\",\"field_nominee\":{\"und\":[{\"target_id\":\"%s (%d)\"}]}, \"field_campaign\":{\"und\":[{\"target_id\":\"%s (%d)\"}]},\"field_campaign_category\":{\"und\":[{\"target_id\":\"%s (%d)\"}]}}";

	private static final String formatInternalNominee = "{\"category_id\": \"%s\", \"nominee_nid\":\"%s\"}";
	private static final String formatGoogleNominee   = "{\"category_id\": \"%s\", \"google_place_id\":\"%s\", \"google_place_ref_token\":\"%s\"}";
	
	private Nomineeable mNomineeable;
	private BarzDrupalNode mCampaign;
	private BarzDrupalNode mCategory;
	private HandlerMessenger mMessenger;

	public PostNomination(Nomineeable nomineeable, BarzDrupalNode campaign, BarzDrupalNode category) {
		mNomineeable = nomineeable;
		mCampaign    = campaign;
		mCategory    = category;
	}
	
	/**
	 * Node used to represent this Nominee is created before execution of this
	 * method. So here, this nominee is JUST added to the Campaign data
	 * 
	 * @return whether the server took the nomination
	 */
	private boolean postNomination() {
		// The nominee title is used twice, once as the nomination's own title and once inside the
		// nominee target_id.
		String postString = String.format(formatNomination, jsonText(mNomineeable.getTitle()), jsonText(mNomineeable.getTitle()),
				mNomineeable.getNid(), jsonText(mCampaign.getTitle()), mCampaign.getNid(),
				jsonText(mCategory.getTitle()), mCategory.getNid());
		
		String userSessionCookie = BestOfLogin.BestOfSession.INSTANCE.getUserSessionCookie();
		String createNodeUrl = BestOfUtils.getCreateNodeUrl();
		
		BestOfNetUtils.MakeNominationServerResult mnsr = BestOfNetUtils.postAndGetHandledResult(false, null, createNodeUrl, postString, userSessionCookie);
		// A null result or any response code other than 200 counts as failure.
		return mnsr != null && mnsr.netResult.responseCode == HttpURLConnection.HTTP_OK;
	}
	
	/**
	 * registers the nominee for the category on the server, either as an
	 * internal node or as a Google Place
	 */
	private void createNominee() {
		String postString;
		String postUrl;
		
		if(mNomineeable.isInternal()) {
			postString = String.format(formatInternalNominee, mCategory.getNid(), mNomineeable.getNid());
			postUrl = BestOfUtils.createInternalNominationUrl();
		} else {
			GooglePlacesResult gpr = GooglePlacesResult.fromNomineeable(mNomineeable);
			postString = String.format(formatGoogleNominee, mCategory.getNid(), jsonText(gpr.getGooglePlaceId()), jsonText(gpr.getRefernece()));
			postUrl = BestOfUtils.createGooglePlacesNominationUrl();
		}
		
		L.p("Creating Nominee:\n" + postString);
		
		String userSessionCookie = BestOfLogin.BestOfSession.INSTANCE.getUserSessionCookie();
		BestOfNetUtils.MakeNominationServerResult mnsr = BestOfNetUtils.postAndGetHandledResult(false, null, postUrl, postString, userSessionCookie);
		
		// The response is only logged in debug builds.
		if(mnsr != null && mnsr.result != null && L.debug) {
			L.p("Make Nomination response code: " + mnsr.netResult.responseCode + ". " + mnsr.netResult.isToString());
		}
	}
	
	/**
	 * escapes a value for use inside a quoted JSON string
	 */
	private static String jsonText(String value) {
		if(value == null)
			return null;
		// quote wraps the value in double quotes and escapes it, so cutting the first and last
		// characters leaves just the escaped text, for example a"b becomes a\"b, ready to sit
		// inside the format's own quotes.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}
	
	@Override public void run() {
		L.p("Type of Nomineeable is : " + mNomineeable.getNomineeableType());
		
		boolean posted;
		if(mNomineeable.isInternal()) {
			posted = postNomination();
		} else {
			createNominee();
			posted = postNomination();
		}
		
		// The messenger hears success only when the server took the nomination.
		if(mMessenger != null)
			mMessenger.sendResult(null, posted ? Messages.MSG_GENERIC_SUCCESS : Messages.MSG_GENERIC_FAILURE);
	}

	/**
	 * Set this before execute, since run reads it once at the end; when it is null no result is
	 * sent.
	 */
	@Override public void setMessenger(HandlerMessenger messenger) {
		mMessenger = messenger;
	}
	
	@Override public void execute() {
		start();
	}
}
