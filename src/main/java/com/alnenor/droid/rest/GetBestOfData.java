/*
 * Keeps the local Best Of data in step with the server. getNodesAndReturnCampaigns asks
 * checkForUpdate whether the server's dump has a different timestamp from the one last saved; if
 * so it streams and parses the dump, requests stamp and thumbnail images, inserts the nodes into
 * BestOfDB, saves the pending timestamp and then refreshes the rollover time. The static calls
 * share two fields: lastCheck throttles both the update check and the rollover fetch, and
 * pendingGenDate carries the server timestamp from checkForUpdate to the save after insertion.
 * Other static helpers register a user and refresh scores for given node ids.
 */
package com.alnenor.droid.rest;

import android.os.Handler;
import android.os.Looper;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.AdapterUtils;
import com.alnenor.droid.adapter.ImageDownloader;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.BarzNomination;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.BestOfData;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.json.NodeHandler;
import com.alnenor.droid.json.NominationHandler;
import com.alnenor.droid.json.RolloverTimeHandler;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBestOfData extends RestMethod implements BarzJob {
	/**
	 * Five minutes in milliseconds; getRolloverTime skips the network when lastCheck is younger
	 * than this and a rollover time is already stored.
	 */
	private static final long ROLLOVER_CHEC_INTERVAL = 300000;
	/**
	 * One minute in milliseconds; checkForUpdate returns null without contacting the server when
	 * lastCheck is younger than this, unless forced.
	 */
	private static final long CHECK_INTERVAL = 60000;
	/**
	 * Wall-clock ms of the last successful rollover fetch; a value of zero or below disables both
	 * throttles, since each test requires it to be above zero.
	 */
	private static long lastCheck = 0;
	private static long lastRolloverCheck = 0;
	/**
	 * Server data timestamp seen by the last checkForUpdate; it is saved as the last generated
	 * date only after the nodes are inserted, so a download that fails before insertion does not
	 * mark that timestamp as processed.
	 */
	private static String pendingGenDate = null;

	/**
	 * Setting -1 still fails the lastCheck > 0 tests, so the next update check and rollover fetch
	 * both go to the server.
	 */
	public static void resetLastCheck() {
		lastCheck = -1;
	}

	/**
	 * Kinds of Best Of data; hasListData is true for CAMPAIGN, CONTEST, NOMINEE and NOMINATION and
	 * false for NONE and ALL.
	 */
	public enum BestOfDataType {
		NONE(false), ALL(false), CAMPAIGN(true), CONTEST(true), NOMINEE(true), NOMINATION(
				true);

		private boolean mHasListData;

		private BestOfDataType(boolean hasListData) {
			this.mHasListData = hasListData;
		}

		public boolean hasListData() {
			return mHasListData;
		}
	}

	private BestOfDataType mType;
	private HandlerMessenger mMessenger;

	public GetBestOfData(BestOfDataType type) {
		mType = type;
	}

	/**
	 * Unchecked cast of getDataList's result; the caller chooses T, so a wrong choice only shows
	 * up as a ClassCastException when elements are read.
	 */
	@SuppressWarnings({ "unchecked" })
	public static <T extends BestOfData> List<T> getTypedList(BestOfDataType type) {
		return (List<T>) getDataList(type);
	}

	public static void getRolloverTime() {
		// Returns early only when all three hold: a rollover time is stored (not -1), lastCheck is
		// set, and it is under five minutes old; e.g. lastCheck 120000 ms ago returns early,
		// 400000 ms ago fetches again.
		if (BestOfUtils.getRolloverTime() != -1 && lastCheck > 0
				&& System.currentTimeMillis() - lastCheck < ROLLOVER_CHEC_INTERVAL) {
			if (L.debug)
				L.p("No need to refresh rollover. Last Refresh was %.2f mins ago",
						(System.currentTimeMillis() - lastCheck) / 60000.0f);
			// already checked less than 5 minutes ago, and already have a
			// timestamp
			return;
		}
		Map<String, String> params = J.newLinkedHashMap();
		params.put("name", "votingapi_rollover");
		try {
			// RolloverTimeHandler turns the response into an Integer; any failure, including a
			// failed cast, is printed and leaves the stored time and lastCheck unchanged.
			Integer rollover = (Integer) BestOfNetUtils.postAndGetHandledResult(false,
					RolloverTimeHandler.INSTANCE,
					BestOfUtils.INSTANCE.getRolloverTimeUrl(), params);
			if (L.debug)
				L.p("Got rollover time: " + rollover);
			BestOfUtils.setRolloverTime(rollover);
			// lastCheck is also the throttle stamp that checkForUpdate reads, so a rollover fetch
			// restarts the one-minute update interval too.
			lastCheck = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static BestOfNetUtils.NetResult registerUserAndLogin(final String uid,
			final String pwd) {
		BestOfNetUtils.NetResult result = null;
		// JSONObject.quote escapes and double-quotes each value, so quotes or backslashes in the
		// id or password stay inside their strings; the user id is sent as both name and mail.
		String regPost = "{\"account\":" + "{\"name\":" + JSONObject.quote(uid) + ",\"pass\""
				+ ":" + JSONObject.quote(pwd) + ",\"mail\":" + JSONObject.quote(uid) + ", "
				+ "\"from_mobile\":\"1\", \"I_agree\":\"1\"" + "}}";
		try {
			// Returns null when posting throws; the exception is only printed.
			result = BestOfNetUtils.postToUrlWithCookie(true, false,
					BestOfUtils.getRegisterUserUrl(), regPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static String checkForUpdate(boolean forceUpdate) {
		return checkForUpdate(forceUpdate, null);
	}

	/**
	 * Returns the dump URL (filesUrl + dataPath) when a download is needed, or null when
	 * throttled, when the server gives no usable answer, or when the timestamp matches the saved
	 * one and no force was asked for.
	 */
	private static String checkForUpdate(boolean forceUpdate, String recentOfferIDs) {
		if (!forceUpdate && lastCheck > 0) {
			long now = System.currentTimeMillis();
			if (now - lastCheck < CHECK_INTERVAL) {
				return null;
			}
		}
		String retVal = null;
		String postStr = "";
		// With no ids the server is asked about the whole nodes view; with ids, only about those
		// nodes.
		if (DataUtils.isEmpty(recentOfferIDs)) {
			postStr = "{\"view_name\":\"nodes\"}";
		} else {
			postStr = "{\"nids\":\"" + recentOfferIDs + "\"}";
		}

		// Check if update needed on server
		String dumpCheckUrl = BestOfUtils.getLastUpdatedUrl();
		BestOfNetUtils.NetResult checkRes = BestOfNetUtils.postAndGetIsFromUrl(false, dumpCheckUrl,
				postStr);
		String resultStr = checkRes == null ? null : checkRes.isToString();
		if (L.debug)
			L.p("Got raw Drupal Dump Result: " + resultStr);
		BarzCacheResult dumpResult = BarzCacheResult.fromJsonString(resultStr);
		if (dumpResult == null) {
			if (L.debug)
				L.p("Couldn't get Drupal Dump result. Fetching data...");
		} else {
			String newGenDate = dumpResult.dataTimestamp;
			String oldGenDate = BestOfUtils.getLastGeneratedDate();
			// did we already process data updates for this timestamp?
			pendingGenDate = newGenDate;
			if (DataUtils.notEmpty(dumpResult.dataTimestamp)) {
				try {
					// The server timestamp is in seconds; e.g. "1500" becomes 1500000 ms before
					// being formatted into the last-dump setting. A non-numeric value is logged
					// and skipped.
					Long ts = Long.parseLong(dumpResult.dataTimestamp);
					String stamp = DataUtils.formatDate(ts * 1000);
					BarzSettings.setLastDumpTime(BarzApp.INSTANCE, stamp);
				} catch (NumberFormatException e) {
					if (L.debug)
						L.p("Server cache data_timestamp is empty.");
				}
			}
			if (L.debug)
				L.p("Current and Last Recorded: " + newGenDate + ", " + oldGenDate);
			// forceUpdate bypasses the equality test; a changed or forced dump clears the three
			// downloaded flags, which stay false until a non-empty dump is inserted.
			if (!forceUpdate && newGenDate.equals(oldGenDate)) {
				BestOfUtils.INSTANCE.setUptodataStatus(R.string.status_up_to_date);
			} else {
				// fetch dump with url subpath we got
				BestOfUtils.setDownloadedNominations(false);
				BestOfUtils.setDownloadedNominees(false);
				BestOfUtils.setDownloadedContests(false);
				retVal = dumpResult.filesUrl + dumpResult.dataPath;
			}
		}
		return retVal;
	}

	/**
	 * Posts the given ids to the last-updated endpoint, parses fresh node data, writes its scores
	 * into BestOfDB and returns the nodes; if parsing or the score update throws, the list comes
	 * back empty.
	 */
	public static List<BarzDrupalNode> getFreshNodes(String nodeIDs) {
		List<BarzDrupalNode> retVal = J.newArrayList();
		String postStr = "{\"nids\":\"" + nodeIDs + "\"}";
		String dumpCheckUrl = BestOfUtils.getLastUpdatedUrl();
		BestOfNetUtils.NetResult res = BestOfNetUtils.postAndGetIsFromUrl(false, dumpCheckUrl, postStr);
		if (res != null && res.is != null) {
			try {
				List<BarzDrupalNode> nodes = NodeHandler.getFreshNodes(res.is);
				if (L.debug)
					L.p("GOt fresh nodes: " + nodes.size());
				BestOfDB.INSTANCE.updateScoreData(nodes);
				retVal.addAll(nodes);
			} catch (Exception pe) {
				L.p("Error parsing Nodes: " + pe.getMessage() + ". " + pe.getCause());
				pe.printStackTrace();
			}
		}
		// The response stream is closed whether or not parsing succeeded; any error raised here is
		// swallowed.
		try {
			res.is.close();
		} catch (Throwable t) {
		}
		return retVal;
	}

	public static void getNodesAndReturnCampaigns(boolean forceDownload) {
		// check if we really need to download the blob
		String updateUrl = null;
		// A null result means no download is needed or the check got no answer; nothing else is
		// done then.
		updateUrl = checkForUpdate(forceDownload);
		if (updateUrl == null)
			return;

		// download blob of data
		if (DataUtils.notEmpty(updateUrl)) {
			L.p("Getting data from: " + updateUrl);
			{
				// parsing Nodes
				try {
					BestOfUtils.INSTANCE.setUptodataStatus(R.string.status_downloading);
					long start = System.currentTimeMillis();
					InputStream is = isFromUrlWithCaching(updateUrl);
					long end = System.currentTimeMillis();
					L.p("(BOF) Connected to server and got response in: " + (end - start)
							+ " ms.");
					start = System.currentTimeMillis();
					BestOfUtils.INSTANCE
							.setUptodataStatus(R.string.status_processing_data);
					List<BarzDrupalNode> nodes = NodeHandler.fromStream(is);
					end = System.currentTimeMillis();
					L.p("(BOF) Parsed in: " + (end - start) + " ms.");
					L.p("Starting stamp image download...");
					// Stamp images are requested for every node, thumbnails only for the first 50
					// (see backgroundThumbnailDownload).
					backgroundStampDownload(nodes);

					// download thumbnails in background thread
					L.p("Starting background thumbnail download...");
					backgroundThumbnailDownload(nodes);

					// insert into database
					start = System.currentTimeMillis();
					BestOfDB.INSTANCE.insertNodes(nodes);
					// Saving the server timestamp only after insertNodes returns means the next
					// check compares against data that is actually stored.
					BestOfUtils.saveLastGeneratedDate(pendingGenDate);
					end = System.currentTimeMillis();
					L.p("(BOF) Inserted nodes in: " + (end - start) + " ms.");
					// Besides the rollover time, this advances lastCheck and so starts the
					// one-minute update throttle.
					getRolloverTime();
					long serverUnixTime = System.currentTimeMillis();
					
					// An empty dump leaves the downloaded flags false, as checkForUpdate set them,
					// and records no success time.
					if (nodes.size() > 0) {
						BestOfUtils.setDownloadedContests(true);
						BestOfUtils.setDownloadedNominations(true);
						BestOfUtils.setDownloadedNominees(true);
						Calendar cal = Calendar.getInstance();
						Date date = cal.getTime();
				    	String Dtime = DataUtils.formatDate(date.getTime());
				    	
				    	BarzSettings.setLastDumpSuccessTime(BarzApp.INSTANCE, Dtime);
						
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure in download, parsing or insertion shows the server-error status;
					// the pending timestamp is then not saved.
					BestOfUtils.INSTANCE.setUptodataStatus(R.string.status_server_error);
				}
			}
		}
	}

	/**
	 * Streams nominations from the nominations URL, stores them in BestOfDB and marks nominations
	 * downloaded; parse and IO errors propagate to the caller.
	 */
	private static void getNominations() throws JsonParseException, IOException {
		// parsing Nominations
		InputStream is = isFromUrlWithCaching(BestOfUtils.getNominationsUrl());
		List<BarzNomination> nominations = NominationHandler.fromStream(is);
		List<BestOfData> list = J.newArrayList();
		list.addAll(nominations);
		BestOfDB.INSTANCE.insertNominations(nominations);
		BestOfUtils.setDownloadedNominations(true);
	}

	private static List<? extends BestOfData> getDataList(BestOfDataType type) {
		List<BestOfData> list = J.newArrayList();
		InputStream is = null;
		try {
			switch (type) {
			case CONTEST:

				break;
			case NOMINEE:

				break;
			case NOMINATION:

				break;
			case ALL:

				break;
			}
			if (is != null)
				is.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		L.p("Size of " + type + ": " + list.size());
		return list;
	}

	@Override
	public void run() {

	}

	@Override
	public void setMessenger(HandlerMessenger messanger) {
		mMessenger = messanger;
	}

	@Override
	public void execute() {
		start();
	}

	/*
	 * Downloads the stamp and missing-stamp images of every node that has
	 * them.
	 */

	private static void backgroundStampDownload(List<BarzDrupalNode> allNodes) {
		// The downloader gets a Handler on the main looper, and this one downloader serves every
		// request in the pass.
		Handler mHandler = new Handler(Looper.getMainLooper());
		ImageDownloader mDownloader = new ImageDownloader(mHandler,
				"DumpStampImageDownloader");
		// One builder is reused for each URL; replace overwrites its whole content, and empty
		// strings are skipped.
		StringBuilder imgUrl = new StringBuilder("blank");
		for (BarzDrupalNode node : allNodes) {
			if (node.getStampImage() != null) {
				L.p("STAMP found, stampImage is " + node.getStampImage());
				imgUrl.replace(0, imgUrl.length(), node.getStampImage());
				if (imgUrl.length() > 0) {
					AdapterUtils.getBitmap(mDownloader, null,
							BestOfUtils.getThumbnailImgUrl(imgUrl.toString()),
							node.getType(), DB.StateType.DUMP, node.getId(), false, false);
				}
			}
			// Checked independently of the stamp image, so a node with both gets two requests
			// under the same node id.
			if (node.getMissingStampImage() != null) {
				L.p("STAMP found, missingStampImage is "
						+ node.getMissingStampImage());
				imgUrl.replace(0, imgUrl.length(), node.getMissingStampImage());
				if (imgUrl.length() > 0) {

					AdapterUtils.getBitmap(mDownloader, null,
							BestOfUtils.getThumbnailImgUrl(imgUrl.toString()),
							node.getType(), DB.StateType.DUMP, node.getId(), false, false);
				}
			}
		}
	}

	/*
	 * Downloads the thumbnails of the first 50 nodes in the background.
	 */

	private static void backgroundThumbnailDownload(List<BarzDrupalNode> allNodes) {
		Handler mHandler = new Handler(Looper.getMainLooper());
		ImageDownloader mDownloader = new ImageDownloader(mHandler,
				"DumpThumbnailDownloader");
		StringBuilder imgUrl = new StringBuilder("blank");
		int dwnldCnt = 50;
		for (BarzDrupalNode node : allNodes) {
			// The post-decrement counts every node, including ones without an image: the first 50
			// pass, and the 51st sees zero and ends the loop.
			if (dwnldCnt-- == 0)
				break;
			if (node.getImage() == null)
				continue;
			imgUrl.replace(0, imgUrl.length(), node.getImage());
			if (imgUrl.length() > 0) {
				AdapterUtils.getBitmap(mDownloader, null,
						BestOfUtils.getThumbnailImgUrl(imgUrl.toString()),
						node.getType(), DB.StateType.DUMP, node.getId(), false, false);
			}
		}
	}

	/**
	 * Parsed answer of the last-updated endpoint: filesUrl and dataPath join into the dump URL,
	 * and dataTimestamp identifies the dump's version.
	 */
	public static class BarzCacheResult {
		public boolean result;
		public String filesUrl;
		public String dataPath;
		public String dataTimestamp;
		public String message;

		private BarzCacheResult() {
			// Starts as an empty string so the timestamp is not null if parsing stops before
			// reaching it.
			dataTimestamp = "";
		}

		/**
		 * Returns null only for empty input; on a JSON error the partly filled object is still
		 * returned.
		 */
		public static BarzCacheResult fromJsonString(String jsonString) {
			BarzCacheResult retVal = null;
			if (DataUtils.isEmpty(jsonString))
				return retVal;
			retVal = new BarzCacheResult();

			JSONObject json;
			try {
				json = new JSONObject(jsonString);
				// getBoolean and getString throw on a missing key, so reading stops at the first
				// missing key: fields read before it are set and the rest keep their defaults.
				retVal.result = json.getBoolean("result");
				retVal.filesUrl = json.getString("files_url");
				retVal.dataPath = json.getString("data_filepath");
				retVal.dataTimestamp = json.getString("data_timestamp");
				retVal.message = json.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return retVal;
		}
	}

}
