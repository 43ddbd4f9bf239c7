/*
 * Logs users in and out against the server and keeps the session in a single enum instance.
 * loginUser(email, pass) posts quoted JSON credentials, reads the cookie expiry from the
 * Set-Cookie header and then takes the session id, session name, uid, uuid and demo role from the
 * JSON body. getUserSessionCookie logs the stored current user in again whenever the session is
 * missing or expired. logoutUser captures the cookie, clears the local session and only then posts
 * the logout with that cookie.
 */
package com.alnenor.droid.rest;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.BestOfUser;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.feedreader.FeedFetcher;
import com.alnenor.droid.util.L;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BestOfLogin {

	/**
	 * The fields are public and are written by loginUser and setExpiry.
	 */
	public enum BestOfSession {
		INSTANCE;

		public String userSessionName;
		public String userSessionId;
		/**
		 * Epoch milliseconds; the session counts as valid only while this is later than now.
		 */
		public long userExpiresAt;

		/**
		 * A failed login leaves the fields as they were, so later calls try again.
		 */
		public void ensureUserSession() {
			if (!isUserInSession()) {
				L.p("Not in session. Has SID/SNAME: %s, %s", userSessionId != null, userSessionName);
				loginUser();
			}
		}

		public boolean isUserInSession() {
			return userSessionId != null && userSessionName != null
					&& userExpiresAt > System.currentTimeMillis();
		}

		/**
		 * Builds "name=id", e.g. name SESS and id abc give "SESS=abc"; if login still left them
		 * null, the result is "null=null".
		 */
		public String getUserSessionCookie() {
			ensureUserSession();
			return new StringBuilder(String.valueOf(userSessionName)).append("=").append(userSessionId).toString();
		}
		
		/**
		 * Does not log in, so logout can read the cookie without starting a new session.
		 */
		public String getCachedSessionCookie() {
			return new StringBuilder(String.valueOf(userSessionName)).append("=").append(userSessionId).toString();
		}

		/**
		 * The expiry is pushed 31536000000 ms ahead, but the null id and name still make
		 * isUserInSession false.
		 */
		public void clear() {
			userSessionId = null;
			userSessionName = null;
			userExpiresAt = System.currentTimeMillis() + 31536000000L;
		}
	}

	/**
	 * A uid of -1 marks failure; errorMessage keeps its default unless a failure branch replaces
	 * it.
	 */
	public static class LoginUserResult {
		public int uid;
		public String uuid;
		public String role;
		public String errorMessage = "Network error.";
		
		public boolean success() {
			return uid > -1;
		}
	}

	/**
	 * Only the first header key equal to "set-cookie" (any case) is read. "a=1; expires=Wed, 01
	 * Jan ... GMT; path=/" splits into three tokens, and "expires=..." splits on "=" into the date
	 * text. A date that fails to parse leaves the expiry unchanged; a later expires token
	 * overwrites an earlier one.
	 */
	private static void setExpiry(BestOfNetUtils.NetResult result) {
		L.p("Headers count: " + result.headers.size());
		if (!result.headers.isEmpty()) {
			for (String key : result.headers.keySet()) {
				L.p("Key.... " + key);
				if ("set-cookie".equalsIgnoreCase(key)) {
					String value = result.headers.get(key);
					L.p("Set Cookie received.");

					if (DataUtils.notEmpty(value)) {
						value = value.replace("; ", ";");
						String[] vals = value.split(";");

						for (String val : vals) {
							if (DataUtils.notEmpty(val) && val.toLowerCase().startsWith("expires")) {
								String[] expires = val.split("=");
								if (expires.length > 1) {
									Date date = FeedFetcher.dateFromString(expires[1]);
									L.p("Trying to parse " + expires[1]);
									
									if (date != null) {
										BestOfSession.INSTANCE.userExpiresAt = date.getTime();
										L.p("Got date : " + expires[1] + "( " + date.getTime() + ")");
									}
								}
							}
						}
					}

					break;
				}
			}
		}
	}

	/**
	 * Does nothing when no stored user exists; the login result is ignored and votes are fetched
	 * whether or not it succeeded.
	 */
	public static void loginUser() {
		int userId = BestOfUtils.getCurrentUser();
		BestOfUser user = BestOfDB.INSTANCE.getUser(userId);
		if (user != null) {
			loginUser(user.email, user.pass);
			
			GetUserVotes.fetchUserVotes();
		}
	}
	
	/**
	 * res is returned with uid -1 for empty credentials, a null network result, a non-OK response
	 * or a body that fails to parse.
	 */
	public static LoginUserResult loginUser(String email, String pass) {

		LoginUserResult res = new LoginUserResult();
		res.uid = -1;
		res.uuid = "";
		res.role = "";
		
		if (!DataUtils.anyIsEmpty(email, pass)) {
			// The email is remembered before the request, regardless of whether the login
			// succeeds.
			BestOfUtils.setLastUser(email, pass);

			// credentials are quoted so that special characters cannot break the JSON body
			String post = "{\"content_id\": \"-1\", \"username\":" + JSONObject.quote(email) + ", \"password\":" + JSONObject.quote(pass) + "}";
			BestOfNetUtils.NetResult result = BestOfNetUtils.postAndGetIsFromUrl(false, BestOfUtils.getLoginUrl(), post);
			if (result != null) {
				if (result.is != null && result.responseCode == HttpURLConnection.HTTP_OK) {
					// The expiry is read from the headers before the body, so it is set even if
					// body parsing fails.
					setExpiry(result);

					String msg = BestOfNetUtils.sts(result.is);
					L.p("Got login result.");
					try {
						JSONObject json = new JSONObject(msg);
						BestOfSession.INSTANCE.userSessionId = json.getString("sessid");
						BestOfSession.INSTANCE.userSessionName = json.getString("session_name");

						L.p("Got new USER session: " + BestOfSession.INSTANCE.userSessionName);
						
						// The session fields are already assigned here, so a bad uid can leave a
						// live session while res still reports failure.
						res.uid = Integer.parseInt(json.getJSONObject("user").getString("uid"));
						res.uuid = json.getJSONObject("user").getString("uuid");
						
						// Matches the quoted word demo anywhere in the roles object's JSON text;
						// otherwise role stays empty.
						if (json.getJSONObject("user").getJSONObject("roles").toString().contains("\"demo\"")) {
							res.role = "demo"; 
						}
						
						// The stream is closed only when parsing succeeds.
						result.is.close();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else {
					// A body is turned from HTML into text with square brackets removed; with no
					// body, a localized wrong-credentials message is used.
					if (result != null && result.is != null) {
						res.errorMessage = DataUtils.html2text(result.isToString()).replace("[", "").replace("]", "");
					} else {
						res.errorMessage = BarzApp.INSTANCE.getString(R.string.wrong_credentials_bestof);
					}
				}
			}
		}
		
		return res;
	}

	public static void logoutUser() {
		// Read before clear() because clear nulls the name and id.
		String cookie = BestOfSession.INSTANCE.getCachedSessionCookie();
		BestOfSession.INSTANCE.clear();
		// The server is called only when a current user id is stored.
		if (BestOfUtils.getCurrentUser() > -1) {
			BestOfNetUtils.NetResult result = BestOfNetUtils.postToUrlWithCookie(true, false,
					BestOfUtils.getLogoutUrl(), null, cookie);
			if (result != null && result.is != null) {
				String res = BestOfNetUtils.sts(result.is);
				L.p("Got logout result: " + res);
				try {
					result.is.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
