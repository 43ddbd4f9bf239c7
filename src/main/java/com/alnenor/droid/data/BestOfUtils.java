package com.alnenor.droid.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.rest.GetBestOfData;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

public enum BestOfUtils {
	INSTANCE;

	// Shared prefs keys.
	private static String PREF_USER_ID = "best_of_user_id";
	private static String PREF_USER_UUID = "best_of_user_uuid";
	private static String PREF_USER_ROLE = "best_of_user_role";

	// The server to download data from as well as the domain as defined by
	// drupal.
	public String domain = "test1.server.example";
	public String server = "http://test1.server.example";
	public String s3server = "";

	public static String mCurrentUserRole = "";
	public static String mCurrentUserUuid = "";
	public static int mCurrentUser = Integer.MIN_VALUE;

	public void init() {
		String drupalS3BucketName = BarzApp.INSTANCE
				.getString(R.string.DrupalS3BucketName);

		if (DataUtils.notEmpty(drupalS3BucketName)) {
			s3server = "http://" + drupalS3BucketName + ".s3.amazonaws.com";
		}

		domain = BarzApp.INSTANCE.getString(R.string.bestof_domain);
		server = BarzApp.INSTANCE.getString(R.string.bestof_server);
	}


	/**
	 * Starts a background refresh of the data from the server when online.
	 * 
	 * Throttled to at most one refresh every 10 minutes.
	 */
	public static void refreshDataFromServer() {
		Context ctx = BarzApp.INSTANCE.getApplicationContext();

		if(A.isOnline(ctx)) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

			long lastRefresh = sp.getLong("pref_data_refresh", 0);
			long currentTime = System.currentTimeMillis();
			long timeDiff = currentTime - lastRefresh;

			if (timeDiff < (10 * 60 * 1000)) {
				L.p("refreshDataFromServer: Won't start data refresh from server because only "
						+ (timeDiff / 1000) + " sec have passed since last refresh");
			} else {
				L.p("refreshDataFromServer: Starting data refresh from server.");

				sp.edit().putLong("pref_data_refresh", currentTime).commit();

				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						L.p("refreshDataFromServer: In doInBackground.");
						GetBestOfData.getNodesAndReturnCampaigns(false);
						return null;
					}
				}.execute();
			}
		} else {
			L.p("refreshDataFromServer: Could not start data refresh from server because we're offline.");
		}
	}


	/**
	 * Returns a fully formed URL for a thumbnail using styles.
	 * 
	 * @param fileName
	 *            the image file name.
	 * @return String a fully formed url to the thumbnail of fileName.
	 */
	public static String getThumbnailImgUrl(String fileName) {
		return DataUtils.notEmpty(INSTANCE.s3server) ? INSTANCE.s3server
				+ "/styles/thumbnail" + getThumbnailSuffix() + "/s3/"
				+ DataUtils.urlEncodeFileName(fileName) : INSTANCE.server
				+ "/sites/" + INSTANCE.domain + "/files/styles/thumbnail"
				+ getThumbnailSuffix() + "/public/"
				+ DataUtils.urlEncodeFileName(fileName);
	}

	public static String getNomineeLargeImgUrl(String fileName) {
		return DataUtils.notEmpty(INSTANCE.s3server) ? INSTANCE.s3server
				+ "/styles/large/s3/" + DataUtils.urlEncodeFileName(fileName)
				: INSTANCE.server + "/sites/" + INSTANCE.domain
						+ "/files/styles/large/public/"
						+ DataUtils.urlEncodeFileName(fileName);
	}

	/**
	 * Returns a fully formed URL for a thumbnail using styles.
	 * 
	 * @param fileName
	 *            the image file name.
	 * @return String a fully formed url to the nominee image fileName.
	 */
	public static String getNomineeImageUrl(String fileName) {
		return DataUtils.notEmpty(INSTANCE.s3server) ? INSTANCE.s3server
				+ "/styles/thumbnail" + getThumbnailSuffix() + "/s3/"
				+ DataUtils.urlEncodeFileName(fileName) : INSTANCE.server
				+ "/sites/" + INSTANCE.domain + "/files/styles/thumbnail"
				+ getThumbnailSuffix() + "/public/"
				+ DataUtils.urlEncodeFileName(fileName);
	}

	public static String getGenericImageUrl(String fileName) {
		return DataUtils.notEmpty(INSTANCE.s3server) ? INSTANCE.s3server
				+ "/styles/thumbnail" + getThumbnailSuffix() + "/s3/"
				+ DataUtils.urlEncodeFileName(fileName) : INSTANCE.server
				+ "/sites/" + INSTANCE.domain + "/files/styles/thumbnail"
				+ getThumbnailSuffix() + "/public/"
				+ DataUtils.urlEncodeFileName(fileName);
	}

	public static String getNomineeVideoUrl(String fileName) {
		return DataUtils.notEmpty(INSTANCE.s3server) ? INSTANCE.s3server
				+ "/videos/original/" + DataUtils.urlEncodeFileName(fileName)
				: INSTANCE.server + "/sites/" + INSTANCE.domain
						+ "/files/videos/original/"
						+ DataUtils.urlEncodeFileName(fileName);
	}

	public static String getNomineeAudioUrl(String fileName) {
		return DataUtils.notEmpty(INSTANCE.s3server) ? INSTANCE.s3server + "/"
				+ DataUtils.urlEncodeFileName(fileName) : INSTANCE.server
				+ "/sites/" + INSTANCE.domain + "/files/"
				+ DataUtils.urlEncodeFileName(fileName);
	}

	/**
	 * Returns a fully formed URL for an stamp image using styles.
	 * 
	 * @param fileName
	 *            the image file name.
	 * @return String a fully formed url to the stamp image fileName.
	 */
	public static String getStampImageUrl(String fileName) {
		return DataUtils.notEmpty(INSTANCE.s3server) ? INSTANCE.s3server
				+ "/styles/thumbnail" + getThumbnailSuffix() + "/s3/"
				+ DataUtils.urlEncodeFileName(fileName) : INSTANCE.server
				+ "/sites/" + INSTANCE.domain + "/files/styles/thumbnail"
				+ getThumbnailSuffix() + "/public/"
				+ DataUtils.urlEncodeFileName(fileName);
	}

	/**
	 * Returns a fully formed URL for contest/category image using styles.
	 * 
	 * @param fileName
	 *            the image file name.
	 * @return String a fully formed url to the contest image fileName.
	 */
	public static String getContestImageUrl(String fileName) {
		return DataUtils.notEmpty(INSTANCE.s3server) ? INSTANCE.s3server
				+ "/styles/thumbnail" + getThumbnailSuffix() + "/s3/"
				+ DataUtils.urlEncodeFileName(fileName) : INSTANCE.server
				+ "/sites/" + INSTANCE.domain + "/files/styles/thumbnail"
				+ getThumbnailSuffix() + "/public/"
				+ DataUtils.urlEncodeFileName(fileName);
	}

	/**
	 * Returns a fully formed URL for a campaign thumbnail using styles.
	 * 
	 * @param fileName
	 *            the image file name.
	 * @return String a fully formed url to the thumbnail of fileName.
	 */
	public static String getCampaignImageUrl(String fileName) {
		return DataUtils.notEmpty(INSTANCE.s3server) ? INSTANCE.s3server
				+ "/styles/thumbnail" + getThumbnailSuffix() + "/s3/"
				+ DataUtils.urlEncodeFileName(fileName) : INSTANCE.server
				+ "/sites/" + INSTANCE.domain + "/files/styles/thumbnail"
				+ getThumbnailSuffix() + "/public/"
				+ DataUtils.urlEncodeFileName(fileName);
	}

	/**
	 * Returns a fully formed URL to the campaigns view.
	 * 
	 * @return String a fully formed url to the campaigns view /API. Example:
	 *         http://localhost/api/views/campaigns.json
	 */
	public static String getCampaignsUrl() {
		return INSTANCE.server + "/api/views/campaigns.json";
	}


	/**
	 * Returns a fully formed URL to the contests view.
	 * 
	 * @return String a fully formed url to the contests view /API. Example:
	 *         http://localhost/api/views/campaign_categories.json
	 */
	public static String getContestsUrl() {
		return INSTANCE.server + "/api/views/campaign_categories.json";
	}

	/**
	 * Returns a fully formed URL to the nominations view.
	 * 
	 * @return String a fully formed url to the nominations view /API. Example:
	 *         http://localhost/api/views/nominations.json
	 */
	public static String getNominationsUrl() {
		return INSTANCE.server + "/api/views/nominations.json";
	}

	/**
	 * Returns a fully formed URL to the nominees view.
	 * 
	 * @return String a fully formed url to the nominees view /API. Example:
	 *         http://localhost/api/views/nominees.json
	 */
	public static String getNomineesUrl() {
		return INSTANCE.server + "/api/views/nominees.json";
	}


	/**
	 * Returns a fully formed URL to the user votes service.
	 * 
	 * @return String a fully formed url to the user votes /API. Example:
	 *         http://localhost/api/votingapi/getUserVotes.json
	 */
	public static String getUserVotesUrl() {
		return INSTANCE.server + "/api/votingapi/getUserVotes.json";
	}

	/**
	 * Remembers whether the contests have been downloaded.
	 * 
	 * @param value
	 */
	public static void setDownloadedContests(boolean value) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		sp.edit().putBoolean("contests_downloaded", value).commit();
	}

	/**
	 * Returns whether the contests have been downloaded.
	 */
	public static boolean hasDownloadedContests() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		boolean downloadState = sp.getBoolean("contests_downloaded", false);
		return downloadState;
	}

	public static boolean hasDownloadedNominees() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		boolean downloadState = sp.getBoolean("nominees_downloaded", false);
		return downloadState;
	}

	public static boolean hasDownloadedNominations() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		boolean downloadState = sp.getBoolean("nominations_downloaded", false);
		return downloadState;
	}

	public static void setDownloadedNominations(boolean value) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		sp.edit().putBoolean("nominations_downloaded", value).commit();
	}

	public static void setDownloadedNominees(boolean value) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		sp.edit().putBoolean("nominees_downloaded", value).commit();
	}

	public String getCastVoteUrl() {
		return server + "/api/votingapi/setVote.json";
	}

	public String getUncastVoteUrl() {
		return server + "/api/votingapi/unsetVote.json";
	}

	public String getRolloverTimeUrl() {
		return server + "/api/system/get_variable.json";
	}

	/**
	 * Stores the rollover time in seconds.
	 * 
	 * @param result
	 */
	public static void setRolloverTime(int result) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		sp.edit().putInt("rollover_time_limit_seconds", result).commit();
	}

	/**
	 * Will return -1 if it hasn't been set.
	 * 
	 * @return the rollover time in seconds.
	 */
	public static int getRolloverTime() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		int limit = sp.getInt("rollover_time_limit_seconds", -1);
		return limit;
	}

	public static boolean getBoolean(String str) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		return sp.getBoolean(str, false);
	}


	public static boolean hasAnyUsers() {
		return getBoolean("has_any_users");
	}

	public static boolean isLoggedIn() {
		return getCurrentUser() > -1;
	}

	public static int getCurrentUser() {
		if (Integer.MIN_VALUE == mCurrentUser) {
			mCurrentUser = getUserId();
		}

		return mCurrentUser;
	}

	public static boolean isDemoUser() {
		if (BarzApp.INSTANCE.getResources().getBoolean(R.bool.IsDemoApp)) {
			SharedPreferences sp =
					PreferenceManager.getDefaultSharedPreferences(BarzApp.INSTANCE);
			mCurrentUserRole = sp.getString(PREF_USER_ROLE, "");
			return mCurrentUserRole.equalsIgnoreCase("demo");
		} else {
			return false;
		}
	}

	public static int getUserId() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		int uid = sp.getInt(PREF_USER_ID, -1);
		return uid;
	}

	public static void setUserId(int uid) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		sp.edit().putInt(PREF_USER_ID, uid).commit();
		mCurrentUser = uid;
	}

	public static void setUserUuid(String uuid) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		sp.edit().putString(PREF_USER_UUID, uuid).commit();
		mCurrentUserUuid = uuid;
	}

	public static void setUserRole(String role) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		sp.edit().putString(PREF_USER_ROLE, role).commit();
		mCurrentUserRole = role;
	}

	public static String getUserRole() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		mCurrentUserRole = sp.getString(PREF_USER_ROLE, "");
		return mCurrentUserRole;
	}

	public static String getUserUuid() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		mCurrentUserUuid = sp.getString(PREF_USER_UUID, "");
		return mCurrentUserUuid;
	}

	public static void setUser(int uid, String uuid, String role, String user,
			String password) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		sp.edit().putInt(PREF_USER_ID, uid).commit();
		sp.edit().putString(PREF_USER_UUID, uuid).commit();
		sp.edit().putString(PREF_USER_ROLE, role).commit();
		BestOfDB.INSTANCE.setUserInfo(uid, uuid, role, user, password);
		if (!hasAnyUsers()) {
			sp.edit().putBoolean("has_any_users", true).commit();
		}

		mCurrentUser = uid;
		mCurrentUserUuid = uuid;
		mCurrentUserRole = role;
	}

	public static void unsetUser() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		sp.edit().putInt(PREF_USER_ID, -1).commit();
		sp.edit().putString(PREF_USER_UUID, "").commit();
		sp.edit().putString(PREF_USER_ROLE, "").commit();
		mCurrentUser = -1;
		mCurrentUserUuid = "";
		mCurrentUserRole = "";
	}

	public static String getRegisterUserUrl() {
		return INSTANCE.server + "/api/user/register.json";
	}

	public static String getLoginUrl() {
		return INSTANCE.server + "/api/user/login.json";
	}

	public static String getLogoutUrl() {
		return INSTANCE.server + "/api/user/logout.json";
	}

	public static String getCreateNodeUrl() {
		return INSTANCE.server + "/api/node.json";
	}

	public static String createInternalNominationUrl() {
		return INSTANCE.server
				+ "/api/nomination_service/create_using_nominee_nid.json";
	}

	public static String createGooglePlacesNominationUrl() {
		return INSTANCE.server
				+ "/api/nomination_service/create_using_google_places.json";
	}

	public static String getLastUpdatedUrl() {
		return INSTANCE.server + "/api/uptodata_service/retrieve.json";
	}

	public static String getLastGeneratedDate() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		String last = sp.getString("last_generated_date", "");
		return last;
	}

	public static void saveLastGeneratedDate(String current) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		sp.edit().putString("last_generated_date", current).commit();
	}

	/**
	 * Remembers the last user logged in by the email; the password is not kept in the
	 * preferences, and one kept there before is removed.
	 * 
	 * @param email
	 * @param pass
	 */
	public static void setLastUser(String email, String pass) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		sp.edit().putString("best_of_last_user", email)
				.remove("best_of_last_pass").commit();
	}

	public static String getLastUser() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		String lastUser = sp.getString("best_of_last_user", "");
		return lastUser;
	}

	public static String getLastPass() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		String lastPass = sp.getString("best_of_last_pass", "");
		return lastPass;
	}


	/**
	 * Saves the information to local prefs for Uptodata
	 * 
	 * @param status
	 *            string resource id of the status, ignored when 0.
	 */
	public void setUptodataStatus(int status) {
		if (status != 0) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(BarzApp.INSTANCE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("uptodata_status", BarzApp.INSTANCE.getString(status));
			editor.commit();
		}
	}

	/**
	 * Returns status information for Uptodata
	 * 
	 * @return String
	 */
	public String getUptodataStatus() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		String status = sp.getString("uptodata_status", "N/A");
		return status;
	}


	/**
	 * Saves the current Uptodata status as the last attempt status in local
	 * prefs.
	 */
	public void setLastAttemptUptodataStatus() {

		if(BestOfUtils.INSTANCE.getUptodataStatus() != null) {
			String status = BestOfUtils.INSTANCE.getUptodataStatus();
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(BarzApp.INSTANCE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("last_attempt_uptodata_status", status);
			editor.commit();
		}
	}

	/**
	 * Returns last attempt status information for Uptodata
	 * 
	 * @return String
	 */
	public String getLastAttemptUptodataStatus() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BarzApp.INSTANCE);
		String lastAttemptStatus = sp.getString("last_attempt_uptodata_status", "N/A");
		return lastAttemptStatus;
	}

	/**
	 * Returns a fully formed URL for an Gallery image using styles.
	 * @param fileName the image file name.
	 * @return String the formed gallery image URL
	 */
	public static String getGalleryImageUrl(String fileName) {
		return DataUtils.notEmpty(INSTANCE.s3server) ?
				INSTANCE.s3server+ "/styles/full_standard/s3/" + DataUtils.urlEncodeFileName(fileName) :
				INSTANCE.server+ "/sites/" + INSTANCE.domain + "/files/styles/full_standard/public/" + DataUtils.urlEncodeFileName(fileName);
	}


	/**
	 * Returns a suffix based on screen density for getting the correct images. The 
	 * suffix can be appended on the end of a thumbnail style like so:
	 *
	 * thumbnail-1x
	 * thumbnail-2x
	 * 
	 * @return "-1x" for low and medium density, "-2x" otherwise
	 */
	public static String getThumbnailSuffix() {
		String suffix;

		switch (BarzApp.INSTANCE.getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_MEDIUM:
			suffix = "-1x";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			suffix = "-2x";
			break;
		case DisplayMetrics.DENSITY_LOW:
			suffix = "-1x";
			break;
		default:
			suffix = "-2x";
		}
		return suffix;
	}
}
