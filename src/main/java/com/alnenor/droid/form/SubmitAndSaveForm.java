/*
 * Posts one form's JSON, stores its data chunk in the local database and reports the outcome
 * through the messenger. In non-BestOf mode it posts URL-encoded params (user token, form name,
 * chunk) to the form submit URL. In BestOf mode it posts a JSON array holding the form object to
 * the webform submit or update URL, chosen by whether a sid is stored for the form's nid, and
 * saves any sid the reply returns. Success sends MSG_FORM_SUBMITTED with the file name, failure
 * sends MSG_FORM_FAILURE, and a null messenger drops both.
 */
package com.alnenor.droid.form;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BarzUrls;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.rest.BestOfNetUtils;
import com.alnenor.droid.rest.RestMethod;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitAndSaveForm extends RestMethod {
	private HandlerMessenger mMessenger;

	/**
	 * Modified during a BestOf run: a sid may be added and user_token is moved into the chunk.
	 */
	public JSONObject mJsonData;
	private String mFormFileName;

	public SubmitAndSaveForm (HandlerMessenger msg, JSONObject jsonData, String formFileName) {
		mMessenger = msg;
		mJsonData = jsonData;
		mFormFileName = formFileName;
	}

	@Override
	public void run () {

		/* Find target URL */
		String targetUrl = null;

		// A missing nid throws JSONException, which is only printed. sid then stays null and the
		// submit URL is chosen.
		String sid = null;
		try {
			String nid = mJsonData.getString("nid");
			if (DataUtils.notEmpty(nid)) {
				sid = BarzSettings.INSTANCE.getFormSID(nid);
			}

			if (L.debug) {
				L.p("NID / SID: %s, %s", nid, sid);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Example: for nid "12" with a stored sid the update URL is used, and with no stored sid
		// the submit URL is used.
		if (BarzSettings.INSTANCE.isBestOf()) {
			if (DataUtils.isEmpty(sid)) {
				targetUrl = BarzUrls.getWebformSubmitUrl();
			} else {
				targetUrl = BarzUrls.getWebformUpdateUrl();
			}
		} else {
			targetUrl = BarzUrls.getFormSubmitUrl();
		}

		L.p ("Submitting form to: " + targetUrl);

		boolean isBestOf = BarzSettings.INSTANCE.isBestOf();
		// The key of the data chunk: "data" in BestOf mode, "json_chunk" otherwise.
		String joinChunk;

		try {
			if (isBestOf) {
				joinChunk = "data";
			} else {
				joinChunk = "json_chunk";
			}

			if (mJsonData.has("user_token")) {
				L.p ("Submitting USER token");
			}

			if (mJsonData.has("name")) {
				L.p ("Submitting NAME: " + mJsonData.get("name"));
			}

			// The chunk is saved under mFormFileName before any network call, so it is kept even
			// when the post fails.
			if (mJsonData.has(joinChunk)) {
				L.p ("Submitting JSON CHUNK: " + mJsonData.get(joinChunk));

				L.p ("Saving to DB: " + mFormFileName);
				BarzApp.INSTANCE.getDB()
					.insertFormDataSync(mFormFileName, mJsonData.getString(joinChunk));
			}

			/* Non-BestOf format: form-encoded params */
			if (!BarzSettings.INSTANCE.isBestOf()) {
				/* Obtain params */
				List<NameValuePair> paramList = BarzUrls.getFormParams (
						mJsonData.getString("user_token"), /* UID */
						mJsonData.getString("name"),      /* Form name */
						mJsonData.getString(joinChunk));  /* Json chunk */

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramList, "UTF-8");

				for (NameValuePair p : paramList) {
					L.p ("Param...: " + p.getName());
				}

				RestMethodResult res = postString(targetUrl, entity);

				L.p ("Result: " + res.errorCode);
				L.p ("Result: " + res.stringResult);

				// A failed request or an error status reports the generic error.
				if (res.errorCode == RestStatic.REST_HTTP_ERROR && mMessenger != null) {
					mMessenger.sendResult(null, Messages.MSG_FORM_FAILURE);
				} else if (mMessenger != null) {
					mMessenger.sendResult(mFormFileName, Messages.MSG_FORM_SUBMITTED);
				}
			} else {
				/* Make array */
				JSONArray args = new JSONArray ();

				// The stored sid is added so the update request names the earlier submission.
				if (DataUtils.notEmpty(sid)) {
					mJsonData.put("sid", sid);
				}

				/* Move user_token into the data chunk for webform apis */
				if (mJsonData.has("user_token")) {
					// Moves the token from the top level into the chunk object. If the chunk is
					// absent, the token is dropped. If the chunk is not a JSON object,
					// getJSONObject throws and the catch reports failure.
					String ut = String.valueOf (mJsonData.remove("user_token"));
					if (mJsonData.has(joinChunk)) {
						mJsonData.getJSONObject(joinChunk).put("user_token", ut);
					}
				}

				args.put (mJsonData);

				/* Post JSON */
				String rawRes = BestOfNetUtils.postAndGetIsFromUrl(false, targetUrl, args.toString())
					.isToString();

				if (L.debug) {
					L.p ("Raw response from submitting a form: " + rawRes);
				}

				// The reply must be a JSON array whose first object holds the status. Any parse
				// failure lands in the catch, which reports the generic error.
				JSONArray resArr = new JSONArray (rawRes);
				JSONObject resObj = resArr.getJSONObject(0);

				// Storing the returned sid for this nid makes the next run for the same form
				// choose the update URL.
				if (resObj.has("sid") && mJsonData.has("nid")) {
					BarzSettings.INSTANCE.setSid(mJsonData.getString("nid"),
							resObj.getString("sid"));
				}

				// Any status other than 200 sends the reply's description along with
				// MSG_FORM_FAILURE.
				boolean status = resObj.getInt("status") == 200;

				if (status && mMessenger != null) {
					mMessenger.sendResult(mFormFileName, Messages.MSG_FORM_SUBMITTED);
				} else if (!status && mMessenger != null) {
					String msg = resObj.getString("description");
					mMessenger.sendResult(msg, Messages.MSG_FORM_FAILURE);
				}
			}
		} catch (Exception e) {
			// The failure sent here carries null instead of a description.
			e.printStackTrace();
			if (mMessenger != null) {
				mMessenger.sendResult(null, Messages.MSG_FORM_FAILURE);
			}
		}

	}
}
