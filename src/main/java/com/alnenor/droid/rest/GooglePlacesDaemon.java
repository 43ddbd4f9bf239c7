package com.alnenor.droid.rest;

import android.location.Location;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.GooglePlacesResult;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * runs queries against the Google Places DB.
 */
public class GooglePlacesDaemon extends RestMethod {
	/**
	 * Loop flag. Clearing it only ends the thread once work() returns, and work() ends in a wait,
	 * so the loop exits after the next notify.
	 */
	private AtomicBoolean mRun = new AtomicBoolean(true);
	/**
	 * Guards mLastQuery and mLocation. It is also the monitor that search() notifies and work()
	 * waits on.
	 */
	private Object mLock = new Object(); 

	private Location mLocation;
	private String mLastQuery;
	
	private HandlerMessenger mHerald;
	
	public GooglePlacesDaemon(HandlerMessenger messageReciever) {
		mHerald = messageReciever;
		
		setName("BarZ Google Places Search Daemon");
	}
	
	/**
	 * thread run loop.
	 */
	@Override
	public void run() {
		while(mRun.get())
			work();
	}
	
	/**
	 * ends the thread
	 */
	public void stopSearchDaemon() {
		mRun.set(false);
	}
	
	/**
	 * Posts a new job to the daemon. It just pulls out the MOST recent query
	 * This method can be called as frequently as possible without worrying about
	 * spamming the Places database.
	 * 
	 * @param query
	 * @param location
	 */
	public void search(String query, Location location) {
		// When both best-of coordinates are configured, they replace whatever location the caller
		// passed.
		String bofLat = BarzApp.INSTANCE.getString(R.string.bestof_lat);
		String bofLon = BarzApp.INSTANCE.getString(R.string.bestof_lon);
		
		if(DataUtils.neitherIsEmpty(bofLat,  bofLon)) {
			location = new Location("gps");
			location.setLatitude(Double.parseDouble(bofLat));
			location.setLongitude(Double.parseDouble(bofLon));
		}
		
		// With no override and no location, the query is dropped and the worker is not woken.
		if(location != null) {
			synchronized(mLock) {
				L.p("Searching for " + query);
				mLastQuery = query;
				mLocation = location;
				// Later calls overwrite earlier ones, so only the newest pending query is run.
				// work() holds this lock through the whole request, so this block waits until any
				// request in progress finishes.
				mLock.notify();
			}
		}
	}
	
	/**
	 * constructs query url. Accounts for name special characters.
	 * 
	 * @param query
	 * @param l
	 * @return
	 */
	private String getSearchUrl(String query, Location l) {
		// A null query is sent as an empty name.
		if(query == null)
			query = "";
		
		int radius = BarzApp.INSTANCE.getResources().getInteger(R.integer.bestof_radius); // using this radius for now
		String url = null;
		try {
			// The query is URL-encoded so spaces and symbols in names survive, e.g. "Joe's Bar"
			// becomes "Joe%27s+Bar".
			url = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=" + l.getLatitude() + "," + l.getLongitude() + "&radius=" + radius + "&name=" + URLEncoder.encode(query, "UTF-8") + "&sensor=true&key=YOUR_GOOGLE_PLACES_API_KEY";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			url = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=" + l.getLatitude() + "," + l.getLongitude() + "&radius=500" + radius + "&name=" + query + "&sensor=true&key=YOUR_GOOGLE_PLACES_API_KEY";
		}
		return url;
	}
	
	
	/**
	 * runs a query and sends the results to the handler provided in the code.
	 */
	private void work() {
		// The lock is held across the network request and the parsing, so search() calls queue
		// behind it.
		synchronized(mLock) {
			if(mLastQuery != null) { // a null query means new one has yet to arrive. a query of "" is valid. empty is "reset"
				String searchFor = mLastQuery;
				Location searchWhere = mLocation;
				
				String searchUrl = getSearchUrl(searchFor, searchWhere);
				
				if(L.debug) L.p("Search URL: " + searchUrl);
				RestMethodResult result = getStringFromUrl(searchUrl);
				
				List<GooglePlacesResult> list = J.newArrayList();
				GooglePlacesResults resultToSend = new GooglePlacesResults();
				
				if(DataUtils.notEmpty(result.stringResult)) try {
					JSONObject reponseJson = new JSONObject(result.stringResult);
					JSONArray resultsJson = reponseJson.getJSONArray("results");
					StringBuilder htmlAttributionString = new StringBuilder();
					
					// extract all html attributions and join into one string
					if(reponseJson.has("html_attributions")) {
						JSONArray htmlAttributionsArray = reponseJson.getJSONArray("html_attributions");
						int htmlAttributionsLength = htmlAttributionsArray.length();
						
						for(int i = 0; i < htmlAttributionsLength; i++) {
							String htmlAttribution = htmlAttributionsArray.getString(i);
							htmlAttributionString.append(htmlAttribution);
							
							// Separators go only between entries, so three attributions are joined
							// with two "<br/>".
							if(i < htmlAttributionsLength-1)
								htmlAttributionString.append("<br/>");
						}
					}
					
					// extract all relevant place data.
					int jsonResultsLength = resultsJson.length();
					// The label lets the inner type loop skip the whole current result.
					l1: for(int i = 0; i < jsonResultsLength; i++) {
						
						JSONObject singleResultJson = resultsJson.getJSONObject(i);
						
						// we do not want to add cities or states, but only actual establishments as far as I know, those are fine
						if(singleResultJson.has("types")) {
							JSONArray typesArray = singleResultJson.getJSONArray("types");
							for(int j = 0; j < typesArray.length(); j++) {
								String type = typesArray.getString(j);
								
								if("political".equalsIgnoreCase(type)) // this means the establishment is a city, state, etc.
									continue l1; // this means we don't add our current place to the results. This prevents barz nominating for cities or states.
							}
						}
						
						GooglePlacesResult placesResult = GooglePlacesResult.fromJson(resultsJson.getJSONObject(i));
						list.add(placesResult);
					}
					
					resultToSend.list = list;
					resultToSend.htmlAttributions = htmlAttributionString.toString();
					
					// A result is sent only when the response is non-empty and parses. An empty
					// body or a JSON error sends nothing.
					if(mHerald != null)
						mHerald.sendResult(resultToSend, 100);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			try {
				// wait() releases the lock so search() can post. mLastQuery is never cleared, so
				// every wake-up, spurious or not, runs the latest query again.
				mLock.wait();
			} catch (InterruptedException e) {
				
			}
		}
	}
	
	public static class GooglePlacesResults {
		public List<GooglePlacesResult> list;
		public String htmlAttributions;
	}
}
