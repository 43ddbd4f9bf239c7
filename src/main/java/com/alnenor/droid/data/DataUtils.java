/*
 * Gathers stateless helpers used across the app: emptiness checks, URL and file-name shaping,
 * mapping between data types and folder names or labels, date parsing and formatting, distance
 * math with a zoom-span node filter, and external-storage path building under the app's
 * Android/data folder. The folder helpers build on getStoragePath plus directoryFromDataType.
 * filterForZoomSpan gets its bounding box from minMaxLatLongForDistance, and both distance
 * overloads go through distanceBetween. Shared state is limited to the static SimpleDateFormat
 * objects and the lazily loaded deal format. parseTimedNodeDate resets barzFormat's time zone, and
 * that change carries over to later formatDate calls.
 */
package com.alnenor.droid.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.DB.StateType;
import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;
import com.google.android.maps.GeoPoint;

import java.io.File;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;

public final class DataUtils {
	
	public static final String GMT = "GMT";
    private static final float METERS_IN_FOOT = 0.3048f;
    private static final float FEET_IN_MILE = 5280f;
    private static final String BARZ_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Shared formatters built once at class load with the default locale and zone, so every caller
     * of formatDate and the game formatters uses the same instances.
     */
    private static SimpleDateFormat barzFormat = new SimpleDateFormat("MMM d, yyyy h:mm a");
    private static SimpleDateFormat barzGamesSortingFormat = new SimpleDateFormat("MMMM dd, yyyy");
    private static SimpleDateFormat barzGamesLongFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy 'at' h:mm a");
    // Loaded lazily from resources
    public static String BARZ_DEAL_EVENT_SHORT_FORMAT;
    
    private static final String MESSAGE_UNPARSEABLE = "Unparseable date: ";
    
	// A null value converted to a string appears as 'null'
    private static final String STRING_NULL = "null";

	
	/**
	 * The CharSequence overload lets TextView text and other spans be checked without converting
	 * them to String first.
	 */
	public static final boolean notEmpty(final CharSequence str) {
		return str != null && str.length() > 0;
	}
	
	public static final boolean notEmpty(final String str) {
		return !isEmpty(str);
	}
	
	public static final boolean isEmpty(final String str) {
		return str == null || str.length() == 0;  
	}

	public static final String verifyString(String str) {
		return isEmpty(str) ? "" : str;
	}
	
	public static final Uri uriFromString(final String detailsURL) {
		if (isEmpty(detailsURL))
			return null;
		else {
			Uri uri = Uri.parse(detailsURL);
			final String scheme = uri.getScheme();
			if (scheme == null) {
				uri = Uri.parse("http://" + detailsURL);
			} else if (!scheme.toLowerCase().startsWith("http")) {
				uri = null;
			}
			return uri;
		}
	}

	/**
	 * Path layout is storage root for the state, then the type folder, then the place id, ending
	 * in a slash. For a DOWNLOAD event with id 42 that gives ".../downloads/events/42/". The video
	 * and audio variants build the identical path.
	 */
	public static String getImagesFolder(DB.StateType type, Interfaces.BarzPlace point) {
		return getStoragePath(type) + directoryFromDataType(point.getType()) + "/" + point.getId() + "/";
	}
	
	public static String getVideosFolder(DB.StateType type, Interfaces.BarzPlace point) {
		return getStoragePath(type) + directoryFromDataType(point.getType()) + "/" + point.getId() + "/";
	}
	
	public static String getAudiosFolder(DB.StateType type, Interfaces.BarzPlace point) {
		return getStoragePath(type) + directoryFromDataType(point.getType()) + "/" + point.getId() + "/";
	}

	public static String getFileNameFromUrl(String url){
	    if (!TextUtils.isEmpty(url)){

	        String add="";
	        int dot=url.lastIndexOf('?');
		    if(dot!=-1)
		    {
		       add=url.substring( dot+1, url.length());
		       url=url.substring(0, dot);
		    }


		    int index=url.lastIndexOf('/');
	        if (index!=-1){
	            String firstCut=url.substring(index+1, url.length());
	            dot=firstCut.lastIndexOf('.');
	            if(dot==-1) {
	               url=firstCut+add;
	            }
	            else {
	               url=firstCut.substring(0, dot)+add+firstCut.substring(dot, firstCut.length());
	            }

	        }
	    } 
	    return url;
	}
	
	/**
	 * Same query-into-name rule as getFileNameFromUrl, applied to a bare name with no path
	 * cutting. For "a.b.png?x" only the last dot counts, giving "a.bx.png". A null input returns
	 * "".
	 */
	public static String processFileName(String fileName){
    	if(fileName == null)return "";
        String add="";
        int dot=fileName.lastIndexOf('?');
        if(dot!=-1) {
           add=fileName.substring( dot+1, fileName.length());
           fileName=fileName.substring(0, dot);
        }
        dot=fileName.lastIndexOf('.');
        if (dot==-1)return fileName+add;
        return fileName.substring(0, dot)+add+fileName.substring(dot, fileName.length());
    }
	
	/**
	 * Keeps everything after the last slash, including any query string; the input must be
	 * non-null.
	 */
	public static String getRawFileNameFromUrl(String url){
	    int index=url.lastIndexOf('/');
        if (index!=-1){
            url=url.substring(index+1, url.length());
        }
	    return url;
	}
	
	/**
	 * Returns null for any type not in the five cases, so callers building paths get the text
	 * "null" in them; a null type throws from the enum switch.
	 */
	public static final String directoryFromDataType(final BarzDataType type) {
		String string = null;
		switch (type) {
			case LOCATION:
				string = "locations";
				break;
			case EVENT:
				string = "events";
				break;
			case DEAL:
				string = "deals";
				break;
			case FEATURE:
				string = "features";
				break;
			case MANIFEST:
				string = "manifests";
				break;
		}
		return string;
	}

	/**
	 * Reads localized labels through the application singleton, so BarzApp.INSTANCE must be set;
	 * types outside the five cases give "".
	 */
	public static final String labelFromType(final BarzDataType type) {
		Context c = BarzApp.INSTANCE;
		String string = "";
		switch (type) {
			case LOCATION:
				string = c.getString(R.string.label_locations_);
				break;
			case EVENT:
				string = c.getString(R.string.label_events_);
				break;
			case DEAL:
				string = c.getString(R.string.label_deals_);
				break;
			case FEATURE:
				string = c.getString(R.string.label_features_);
				break;
			case MANIFEST:
				string = c.getString(R.string.label_manifests_);
				break;
		}
		return string;
	}

	/**
	 * Same mapping as directoryFromDataType but falls back to "" instead of null for unhandled
	 * types.
	 */
	public static final String stringPluralFromType(final BarzDataType type) {
		String string = "";
		switch (type) {
			case LOCATION:
				string = "locations";
				break;
			case EVENT:
				string = "events";
				break;
			case DEAL:
				string = "deals";
				break;
			case FEATURE:
				string = "features";
				break;
			case MANIFEST:
				string = "manifests";
				break;
		}
		return string;
	}
	
	/**
	 * Mostly case-insensitive and accepts singular or plural forms; a null input falls through
	 * every check and returns NONE. The "page", "photo" and "postcard" prefix checks are
	 * case-sensitive, so "pages1" maps to PAGE but "Pages1" does not. Both "links" and "link" map
	 * to LINK.
	 */
	public static final BarzDataType typeFromString(final String base) {
		if ("locations".equalsIgnoreCase(base) || "location".equalsIgnoreCase(base)) 
			return BarzDataType.LOCATION;
		else if ("events".equalsIgnoreCase(base) || "event".equalsIgnoreCase(base))
			return BarzDataType.EVENT;
		else if ("deals".equalsIgnoreCase(base) || "deal".equalsIgnoreCase(base))
			return BarzDataType.DEAL;
		else if ("coupon".equalsIgnoreCase(base) || "coupons".equalsIgnoreCase(base))
			return BarzDataType.COUPON;
		else if ("features".equalsIgnoreCase(base) || "feature".equalsIgnoreCase(base))
			return BarzDataType.FEATURE;
		else if ("manifests".equalsIgnoreCase(base) || "packages".equalsIgnoreCase(base) 
				|| "manifest".equalsIgnoreCase(base) || "package".equalsIgnoreCase(base))
			return BarzDataType.MANIFEST;
		else if ("map".equalsIgnoreCase(base))
			return BarzDataType.MAP;
		else if (base != null && base.startsWith("page"))
			return BarzDataType.PAGE;
		else if (base != null && ("photo".equalsIgnoreCase(base) || base.startsWith("photo")))
			return BarzDataType.PHOTO;
		else if ("postcard".equalsIgnoreCase(base) 
				|| (base != null && base.startsWith("postcard")))
			return BarzDataType.POSTCARD;
		else if ("bookmarks".equalsIgnoreCase(base))
			return BarzDataType.BOOKMARK;
		else if ("rss".equalsIgnoreCase(base))
			return BarzDataType.RSS;
		else if ("links".equalsIgnoreCase(base))
			return BarzDataType.LINK;
		else if ("regform".equalsIgnoreCase(base))
			return BarzDataType.FORM;
		else if ("assets".equalsIgnoreCase(base))
			return BarzDataType.ASSET;
		else if ("campaigns".equalsIgnoreCase(base))
			return BarzDataType.CAMPAIGN;
		else if ("passport".equalsIgnoreCase(base))
			return BarzDataType.PASSPORT;
		else if ("loyaltycards".equalsIgnoreCase(base))
			return BarzDataType.LOYALTYCARD;
		else if ("games".equalsIgnoreCase(base))
			return BarzDataType.GAME;
		else if ("teams".equalsIgnoreCase(base) || "team".equalsIgnoreCase(base))
			return BarzDataType.TEAM;
		else if ("link".equalsIgnoreCase(base))
			return BarzDataType.LINK;
		else if ("webform".equalsIgnoreCase(base))
			return BarzDataType.WEBFORM;
		else if ("categories".equalsIgnoreCase(base))
			return BarzDataType.CATEGORY;
		else
			return BarzDataType.NONE;
	}
	
	public static final String directoryFromStateAndPlace(final StateType type, final Interfaces.BarzPlace point) {
		String string = getStoragePath(type) + directoryFromDataType(point.getType()) + "/" + point.getId() + "/";
		return string;
	}
	
	/**
	 * When parseDate is false the input is taken as epoch milliseconds, and a
	 * NumberFormatException there propagates because only ParseException is caught. When true, the
	 * string is read as year-month-day 'T' hour:minute:second in the device's default zone. Null
	 * or the literal "null" gives 0, and an unparseable string is logged and also gives 0.
	 */
	public static long parseDate(String isoDate, boolean parseDate) {
		try {
			if (!parseDate) {
				// Get the date in milliseconds
				return Long.parseLong(isoDate);
			} else {
				if (isoDate == null || STRING_NULL.equals(isoDate)) {
					return 0;
				}

				SimpleDateFormat dateFormat = new SimpleDateFormat(BARZ_DATE_FORMAT);
				return dateFormat.parse(isoDate).getTime();
			}
		} catch (ParseException e) {
			L.p(MESSAGE_UNPARSEABLE + isoDate);
		}
		return 0;
	}
	
	/**
	 * Builds a zone id from "GMT" plus the suffix, so "+02:00" becomes "GMT+02:00" and adds
	 * 7,200,000 ms. Only the raw offset is added, with no daylight adjustment, and an unrecognised
	 * id resolves to GMT itself and adds nothing.
	 */
	public static long addTimeZone(long date, String tzInfo) {
		long returnDate = date;
		String sign = "GMT" + tzInfo;
		sign = sign.intern();
		TimeZone tz = TimeZone.getTimeZone(sign);
		returnDate += tz.getRawOffset();
		return returnDate;
	}
    

    /**
     * Picks one of three phrasings by comparing now with the range: inside [start, end) gives
     * "until end", after end gives the past-tense from/to text, otherwise the future from/to text.
     * The time-zone reset on barzFormat persists for every later formatDate call.
     */
    public static String parseTimedNodeDate(Context context, long startDateTime, long endDateTime) {
    		barzFormat.setTimeZone(TimeZone.getDefault());
			long mTime = System.currentTimeMillis();
			String mData;

			if ((mTime >= startDateTime) && (mTime < endDateTime)) {
				mData = context.getString(R.string.until_) + " " + formatDate(endDateTime);
			} else if (endDateTime < mTime) {
				mData = context.getString(R.string.was_to_format, 
						formatDate(startDateTime), 
						formatDate(endDateTime));
			} else {
				mData = context.getString(R.string.from_to_format, 
						formatDate(startDateTime), 
						formatDate(endDateTime));
			}
    	return mData;
    }
    
    /**
     * Takes the first character of each space-separated word, skipping words that begin with a
     * digit and the empty tokens produced by repeated spaces. "New York 5th Ave" yields "NYA".
     */
    public static String getAcronym(String mString) {
    	if (!isEmpty(mString)) {
    		String[] strings = mString.split(" ");
    		StringBuilder sb = new StringBuilder("");
    		for (String s : strings) {
				if (s.length() > 0 && !s.substring(0, 1).matches("[0-9]")) {
					sb.append(s.charAt(0));
				}
			}
    		return sb.toString();
    	}
    	
    	return "";
    }
    
 
    /**
     * Loads the date pattern from resources on first use and caches it in the public static field.
     * Before the start time it shows a from/to range; from the start onward it shows only the end.
     * Any formatting exception is printed and leaves the result as "".
     */
    public static String parseSpecialDealDate(Context context, long startDateTime, long endDateTime) {
		long mTime = System.currentTimeMillis();	
		String mData = "";
		if (BARZ_DEAL_EVENT_SHORT_FORMAT == null) {
			BARZ_DEAL_EVENT_SHORT_FORMAT = (context.getString(R.string.date_format));
		}
		if (mTime < startDateTime ) {
			try {
				String sdt = new SimpleDateFormat(DataUtils.BARZ_DEAL_EVENT_SHORT_FORMAT)
					.format(new Date(startDateTime));
				String edt = new SimpleDateFormat(DataUtils.BARZ_DEAL_EVENT_SHORT_FORMAT)
					.format(new Date(endDateTime));	
				mData = context.getString(R.string.from_to_format, sdt, edt);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		} else {
			try {
				mData = context.getString(R.string.until_)
						+ new SimpleDateFormat(DataUtils.BARZ_DEAL_EVENT_SHORT_FORMAT)
							.format(new Date(endDateTime));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mData;
    }
    

	/**
	 * Returns true for a whole-string match (case-insensitive) or when needle is the first, last
	 * or a middle element (case-sensitive). For "a|b|c" and "b" the middle check "|b|" succeeds.
	 * Each successful check breaks out of the labeled block to reach the final true.
	 */
	public static boolean isInPipeSeparatedString(String hayStack, String needle) {
		if (hayStack == null || needle == null)
			return false;
		need: 
		if (!needle.equalsIgnoreCase(hayStack)) {
			if (hayStack.startsWith(needle + "|"))
				break need;
			else if (hayStack.endsWith("|" + needle))
				break need;
			else if (hayStack.contains("|" + needle + "|"))
				break need;
			else
				return false;
		}
		return true;
	}

	public static String makeFullUrl(String url) {
		if (!url.startsWith("http")) {
			if (url.startsWith("www")) {
				url = "http://" + url;
			} else {
				url = "http://www." + url;
			}
		}
		return url;
	}
    
    /**
     * The 11–13 cases are tested on i % 100 so that 112 gives "112th" rather than "112nd". Other
     * values take the suffix of the last digit, so 23 gives "23rd". Only non-negative i map into
     * the suffix table.
     */
    public static String ordinal(int i) {
        String[] sufixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + sufixes[i % 10];

        }
    }

    /**
     * Filter out nodes not within zoom span
     * 
     * @param zoom_span  Zoom span parameter
     * @param nodeList   List of nodes to filter
     * @return           Filtered list
     */
    public static List<BarzDrupalNode> filterForZoomSpan(String zoom_span, List<BarzDrupalNode> nodeList) {
    		// An empty zoom_span, or no last known location, leaves the list untouched. Otherwise
    		// the list is edited in place and the same instance is returned. A non-numeric
    		// zoom_span throws from Float.valueOf.
    		if (isNotEmpty(zoom_span)) {
    			L.p("Trying to use zoom_span parameter: " + zoom_span);
    			Location location = TriggerService.getLastKnownLocation();
        		if (location != null) {
            	L.p("Starting zoom_span filter with " + nodeList.size() + " nodes and location=" + location);
            	// take the current location, and use it to determine the n-mile zoom (convert to meters) based
            	//	on the lat/long delta defined by the zoom_span param...
            	
        			// calculate the rough meters per each .01 zoom, reduced to about 70% of the distance
        			//	on a side (assuming the lat/long is dead center) as we're filtering based on a square,
        			//	and not a true circle
            	float zoom_span_in_meters = .7f * (Float.valueOf(zoom_span)/.01f) * 1609.34f;
            	
    				// minLat, maxLat, minLong, maxLong
        			double[] latLongLimits = DataUtils.minMaxLatLongForDistance(zoom_span_in_meters, location);
        			double minimumLat = latLongLimits[0];
        			double maximumLat = latLongLimits[1];
        			double minimumLong = latLongLimits[2];
        			double maximumLong = latLongLimits[3];
            	// now use those to filter like this:
        			// use an iterator to remove from the nodeList
        			for (Iterator<BarzDrupalNode> iterator = nodeList.iterator(); iterator.hasNext(); ) {
    				BarzDrupalNode thisNode = (BarzDrupalNode) iterator.next();
    				if (thisNode.hasLocation()) {
        				double thisLat = thisNode.getLat();
        				double thisLong = thisNode.getLon();
        				// Using min and max makes the test independent of the order of the limits.
        				// The comparisons are strict, so a node lying exactly on an edge is
        				// removed.
        				boolean latGreaterThanMin = thisLat>Math.min(minimumLat, maximumLat);
        				boolean latLessThanMax = thisLat<Math.max(minimumLat, maximumLat);
        				boolean longGreaterThanMin = thisLong>Math.min(minimumLong, maximumLong);
        				boolean longLessThanMax = thisLong<Math.max(minimumLong, maximumLong);
        				// we don't have all 4 criteria necessary, so remove node from nodeList
        				if (!latGreaterThanMin || !latLessThanMax || !longGreaterThanMin || !longLessThanMax) {
        				    iterator.remove();
        				}
        			} else {
        				// just remove nodes without location, as they can't be in zoom_span range.
        				iterator.remove();
        			}
        		    }
        			L.p("Finished zoom_span filter with " + nodeList.size() + " nodes.");
        		} else {
        			L.p("No location available, can't apply zoom_span filter");
        		}
    		}
		return nodeList;	
    }

	/**
	 * Determines minLat, maxLat, minLong, maxLong given a distance in meters
	 * and a current location
	 * 
	 * @return {minLat, maxLat, minLong, maxLong}
	 */
	public static double[] minMaxLatLongForDistance(float meters_diff,
			Location current_location) {
		double current_lat = current_location.getLatitude();
		double current_long = current_location.getLongitude();
		// determine lat, long changes depending on the latitude given (Math.cos expects radians)
		double current_lat_rad = Math.toRadians(current_lat);
		// Metres per degree depend on latitude. At the equator latitude gives 111132.954 − 559.822
		// + 1.175 ≈ 110574 m and longitude gives 111132.954 m. At 60° both cosine terms are −0.5,
		// giving about 111412 m for latitude and 55566 m for longitude.
		double m_per_deg_lat = 111132.954 - 559.822 * Math.cos( 2 * current_lat_rad ) + 1.175 * Math.cos( 4 * current_lat_rad);
		double m_per_deg_lon = 111132.954 * Math.cos( current_lat_rad );
		// now calculate how much to add or subtract to determine the n-mile zoom (convert to meters) for 
		//	the lat/long delta based on the zoom_span param...
		double degrees_lat_per_meter = 1/m_per_deg_lat;
		// As latitude nears ±90° the cosine nears zero, so the longitude span per metre grows very
		// large.
		double degrees_long_per_meter = 1/m_per_deg_lon;
		double magnitude_lat = meters_diff * degrees_lat_per_meter;
		double magnitude_long = meters_diff * degrees_long_per_meter;

		// minLat, maxLat, minLong, maxLong
		double[] latLongLimits = {
			current_lat - magnitude_lat,
			current_lat + magnitude_lat,
			current_long - magnitude_long,
			current_long + magnitude_long
		};
		return latLongLimits;
	}
    
    /**
     * Flat-earth approximation: each degree of latitude counts as 69.1 miles, longitude is scaled
     * by the cosine of lat1 using 57.3 degrees per radian, and the Pythagorean result in miles is
     * converted to metres. One degree of latitude apart gives 69.1 mi ≈ 111.2 km ≈ 111205 m.
     */
    private static float distanceBetween(double lat1, double lon1, double lat2, double lon2) {
    		float lat_diff = (float) (69.1f * (lat2 - lat1));
    		float lon_diff = (float) (69.1f * (lon2 - lon1) * Math.cos((float)(lat1 / 57.3f)));
    		float initial_result = (float) Math.sqrt(
    				(lat_diff * lat_diff) + (lon_diff * lon_diff));
    		float result_km = initial_result * 1.609344f;
    		L.p(false, 
    				"Calculating from: (%f, %f) to (%f, %f) with cos: %f and result %f mi (%f km)",
    				lat1, lon1, lat2, lon2, Math.cos((float) (lat1 / 57.3f)), initial_result, result_km);
        float distance = result_km * 1000;
        return distance;
    }

	/**
	 * A missing location gives 0, which callers cannot tell apart from two identical points.
	 */
	public static float distance(Location location1, Location location2) {
		if (location1 == null || location2 == null) {
			return 0.0f;
		}
        return distanceBetween(location1.getLatitude(), location1.getLongitude(), 
        		location2.getLatitude(), location2.getLongitude());
	}
	
    /**
     * Unlike the two-location overload, a missing location gives −1 so callers can tell it from a
     * real zero distance.
     */
    public static float distance(final Location location, final double latitude, final double longtitude) {
    	if (location == null)
    		return -1;
    	else 
    		return distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longtitude);
    }
    
	/**
	 * The view must be a TextView or subclass, or the casts throw. Locale.ENGLISH keeps
	 * upper-casing the same on devices whose default locale has special case rules.
	 */
	public static void setUppercase(final View edittext) {
	    if (edittext != null) {
	    	((TextView)edittext).setText( String.valueOf( ((TextView)edittext).getText() ).toUpperCase( Locale.ENGLISH ) );
	    }
	}
	
	/**
	 * All parameters are inserted verbatim into the markup and attribute values, so callers must
	 * pass valid colour and align values; a null body becomes an empty div.
	 */
	public static String toHTML(String string, String align, String textColor, String bgColor) {
		if (string == null) string = "";
		boolean seemsToBeHTML = string.matches(".*\\<[^>]+>.*");
		String ret = 
			"<html>" + 
				"<body bgcolor='" + bgColor + "' text='" + textColor + "'>" +
					"<div align='" + align + "'>" + string + "</div>" +
				"</body>" +
			"</html>";  
		return ret;
	}
	
	/**
	 * Handle URL encoding for filenames which may contain spaces or other "unsafe" URL characters.
	 * Plus signs in the file name are treated as spaces, and spaces are encoded as %20.
	 * 
	 * @param urlFileName File name to use in URL
	 * @return A URL-safe version of the file name
	 */
	public static final String urlEncodeFileName(final String urlFileName) {
		
		// For "my file+1.jpg" the plus becomes a space, the single-argument URLEncoder, which uses
		// the platform default charset, gives "my+file+1.jpg", and the final replace yields
		// "my%20file%201.jpg".
		String returnFileName = urlFileName;
		
		if (isEmpty(urlFileName)) {
			returnFileName = "";
		} else {
			// treat plus signs in file names as spaces
			returnFileName = returnFileName.replace("+", " ");
			// URLEncoder to convert the file name
			returnFileName = URLEncoder.encode(returnFileName);
			// URLEncoder uses plus signs for spaces so update the space reference, too
			returnFileName = returnFileName.replace("+", "%20");
			
		}
		
		return returnFileName;
		
	}
	
	/**
	 * Returns the URL unchanged.
	 * 
	 * @param url URL to adjust
	 * @return Adjusted URL
	 */
	public static final String urlEncode(final String url) {
		
		String returnUrl = url;
		
		return returnUrl;
		
	}
	
	/**
	 * Checks whether we're able to read from and write to external storage.
	 * @return True if external storage is both readable and writable
	 */
	public static boolean isStorageGood() {
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    String state = Environment.getExternalStorageState();

	    // Only a fully mounted state counts; a read-only mount sets the readable flag but still
	    // makes the method return false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } 
	    else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
	        // We can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } 
	    else {
	        // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
	    }
	
	    return mExternalStorageAvailable && mExternalStorageWriteable;
	}
	
	/**
	 * Returns the path without creating the folder, unlike the share-cache and storage-path
	 * helpers.
	 */
	public final static String getCachePath() {
		final String root = Environment.getExternalStorageDirectory().getPath(); 
		final String download_path = "/Android/data/" + 
			BarzApp.INSTANCE.getPackageName();
		return root + download_path + "/cache/";
	}
	
	public final static String getShareCachePath() {
		final String root = Environment.getExternalStorageDirectory().getPath(); 
		final String download_path = "/Android/data/" + 
			BarzApp.INSTANCE.getPackageName();
		final String returnResult = root + download_path + "/sharecache/";
		File f = new File(returnResult);
		f.mkdirs();
		return returnResult;
	}
	
	/**
	 * An unhandled state leaves the result as "". DUMP resolves to the same folder getCachePath
	 * returns. Each handled path ends with a slash, which the folder builders above rely on when
	 * they append the type directory.
	 */
	public final static String getStoragePath(final StateType state) {
		final String root = Environment.getExternalStorageDirectory().getPath(); 
		final String download_path = "/Android/data/" + 
			BarzApp.INSTANCE.getPackageName();
		String returnResult = "";
		switch (state) {
			case DUMP:
				returnResult = root + download_path + "/cache/";
				break;
			case DOWNLOAD:
				returnResult = root + download_path + "/downloads/";
				break;
			case TEMP:
				returnResult = root + download_path + "/data/";
				break;
			default:
				break;
		}
		final File f = new File(returnResult);
		if (!f.exists()) f.mkdirs();
		return returnResult;
	}

	public static double getExternalStorageFreeSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are widened to double before multiplying, so cards larger than the int
		// range do not overflow.
		double sdAvailSize = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
		return sdAvailSize;
	}
	
	/**
	 * Appends the hash directly to the cache path, with no check that the folder exists.
	 */
	public final static String getSimpleCacheFileName(String hash) {
		final String root = getCachePath();
		return root + hash;
	}
	
	/**
	 * Convert HTML to styled text
	 * @param str    HTML string
	 * @return       Styled text, or "" if the string is empty
	 */
	public final static CharSequence fromHtml(final String str) {
		return isEmpty(str) ? "" : Html.fromHtml(str);
	}

	/**
	 * Format a distance as a short string with the unit set in preferences
	 * @param distance_in_m    Distance in meters
	 * @param prefs            Preferences holding the "units" setting
	 * @return                 Formatted distance
	 */
	public final static String getDistanceString(int distance_in_m, final SharedPreferences prefs) {
		// The "units" preference is stored as a string and parsed, defaulting to "1" (imperial); a
		// non-numeric value throws. Values are truncated: 1500 m gives "1 km" in metric, and in
		// imperial 1500 / 0.3048 ≈ 4921 ft, below 5280, gives "4921 ft".
		float distance_m = distance_in_m;
		int units = Integer.parseInt(prefs.getString("units", "1"));
		String unit_flag = null;
		switch (units) {
			case 0: // metric
				if (distance_m < 1000) {
					unit_flag = " m";
				} else {
					unit_flag = " km";
					distance_m = distance_m / 1000;				
				}
				break;
			case 1:
				distance_m = distance_m / METERS_IN_FOOT;
				if (distance_m < FEET_IN_MILE) {
					unit_flag = " ft";
				} else {
					unit_flag = " mi";
					distance_m = distance_m / FEET_IN_MILE;				
				}
				break;
		}
		return String.format("%1$1d", (int) distance_m) + unit_flag;
	}
	
	/**
	 * Format a distance with the localized unit set in preferences
	 * @param context          Context for string resources
	 * @param distance_m       Distance in meters
	 * @param prefs            Preferences holding the "units" setting
	 * @return                 Formatted distance
	 */
	public final static String getDistanceString(final Context context, float distance_m, final SharedPreferences prefs) {
		// The chosen resource string is itself the format pattern and receives the distance as its
		// single float argument. Metric 2500 m passes 2.5 to the km pattern, and imperial 2000 m ≈
		// 6562 ft becomes about 1.24 for the mile pattern.
		int units = Integer.parseInt(prefs.getString("units", "1"));
		String unit_flag = null;
		switch (units) {
			case 0: // metric
				if (distance_m < 1000) {
					unit_flag = context.getString(R.string._metres_away);
				} else {
					unit_flag = context.getString(R.string._km_away);
					distance_m = distance_m / 1000;				
				}
				break;
			case 1:
				distance_m = distance_m / METERS_IN_FOOT;
				if (distance_m < FEET_IN_MILE) {
					unit_flag = context.getString(R.string._ft_away);
				} else {
					unit_flag = context.getString(R.string._mi_away);
					distance_m = distance_m / FEET_IN_MILE;				
				}
				break;
		}
		return String.format(unit_flag, distance_m);
	}
	
	/**
	 * Check whether strings exist (not null, not size 0)
	 * @param str    String(s) to check
	 * @return       True if the array is null or any string is empty
	 */
	public final static boolean anyIsEmpty(final String... str) {
		// A null array counts as empty, but a zero-length array gives false. The loop checks every
		// element without stopping early.
		boolean result = str == null ? true : false;
		if (result) 
			return result;
		for (String s : str) {
			result |= isEmpty(s);
		}
		return result;
	}

	/**
	 * Check whether strings exist (not null, not size 0)
	 * @param str    String(s) to check
	 * @return       True if no string is empty
	 */
	public final static boolean neitherIsEmpty(final String... str) {
		// Because a zero-length array is not "any empty", this returns true when called with no
		// arguments.
		return !anyIsEmpty(str);
	}
	
	/**
	 * Check whether any has no null or size != 0
	 * @param strings    String(s) to check
	 * @return       True if any string is not empty
	 */
	public final static boolean anyIsNotEmpty(final String... strings) {
		// Returns on the first non-empty string; a null or zero-length array gives false.
		if (strings == null) 
			return false;
		boolean result = false;
		for (String s : strings) {
			if (notEmpty(s))
				return true;
		}
		return result;
	}

	/**
	 * Returns String or ""
	 * @param str    String to check
	 */
	public final static String ensureNotNull(final String str) {
		return str == null ? "" : str;
	}
	
	public static final boolean isNotEmpty(final String str) {
		return !isEmpty(str);  
	}
	
	/**
	 * Null and empty entries are skipped; mkdirs results are not checked.
	 */
	public static void makeDirs(String... dirs) {
		if (dirs != null) {
			for (int i = 0; i < dirs.length; i++) {
				if (notEmpty(dirs[i])) {
					File f = new File(dirs[i]);
					f.mkdirs();
				}
			}
		}
	}
    /**
     * Strip Html and replace special unicode characters. 
     * @param html
     * @return
     */
    public static CharSequence stripHtml(final String html) {
        // Jsoup reduces the markup to plain text, and handleDecodings then resolves any entities
        // the text still carries.
        if(DataUtils.isEmpty(html)){
            return "";
        }

        String res = Jsoup.parse(html).text();
        return handleDecodings(res);
    }

    public static String html2text(final String html) {
        if(DataUtils.isEmpty(html)){
            return "";
        }
        return Jsoup.parse(html).text();
    }

    public static String handleDecodings(final String str) {
        if(DataUtils.isEmpty(str)){
            return "";
        }

        // Two passes through Html.fromHtml unwrap doubly escaped text, so "&amp;lt;" first becomes
        // "&lt;" and then "<". The replaceAll chain then converts any of the five listed entities
        // still present after both passes.
        Spanned res = Html.fromHtml(str);
        res = Html.fromHtml(res.toString());
        String str3 = res.toString().replaceAll("&#039;","'").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;",
                "\"").replaceAll("&amp;", "&");
        return str3;
    }
    
    /**
     * Null and "" come back unchanged, so a null input returns null rather than "".
     */
    public static String capitalizeFirst(final String str) {
        if(DataUtils.isEmpty(str)){
            return str;
        }
        else return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
	
	public static String getMediaDirectory(){
		final String root = Environment.getExternalStorageDirectory().getPath(); 
		final String download_path = "/Android/data/" + 
			BarzApp.INSTANCE.getPackageName();
		File dir = new File(root + download_path + "/media/");
		
	    // Every branch returns the same slash-terminated path; mkdirs runs only when the folder is
	    // missing, and its outcome does not change the result.
	    return dir.exists()?dir.toString()+"/":dir.mkdirs()?dir.toString()+"/":dir.toString()+"/";
	}
	
	public static String getPCFPFolder(){
		File dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + 
			    BarzApp.INSTANCE.getString(R.string.app_name)+ " photos");
	    // Same create-if-missing pattern as getMediaDirectory, but the returned path has no
	    // trailing slash.
	    return dir.exists()?dir.toString():dir.mkdirs()?dir.toString():dir.toString();
	}
	
	public static String getWorldReadableTempFolder(){
		// The leading dot makes the folder hidden in Unix-style directory listings; the returned
		// path has no trailing slash.
		File dir = new File(Environment.getExternalStorageDirectory().toString() + "/." + 
				BarzApp.INSTANCE.getString(R.string.app_name)+ " temp files");
	    return dir.exists()?dir.toString():dir.mkdirs()?dir.toString():dir.toString();
	}
	
	public static String getStampsCacheDir(){
		final String root = Environment.getExternalStorageDirectory().getPath(); 
		final String download_path = "/Android/data/" + 
			BarzApp.INSTANCE.getPackageName();
		final String returnResult = root + download_path + "/stamps/";
		// The path is handed to A.makeFolderIfNotExist before being returned.
		A.makeFolderIfNotExist(returnResult);
		return returnResult;
	}
	
	
    public static final int toE6(double doubleVar) {
    	// Converts degrees to integer microdegrees by truncating toward zero, so 12.3456789 gives
    	// 12345678.
    	return (int)(doubleVar * 1E6);
    }
    
    public static final GeoPoint toPoint(Location location) {
    	// GeoPoint takes microdegree integers, so both coordinates pass through toE6; a null
    	// location throws.
    	return new GeoPoint(toE6(location.getLatitude()), toE6(location.getLongitude()));
    }
    
	public static String enquoteCommaSeparated(String commaSeparatedList) {
		if (!isEmpty(commaSeparatedList)) {
			// Only a single space after a comma is removed before splitting. "%2C" is decoded
			// after the split, so an escaped comma stays inside its item: "a, b,c%2Cd" becomes
			// "'a','b','c,d'".
			String[] commaSeparated = commaSeparatedList
					.replace(", ", ",")
					.split(",");
			int len = commaSeparated.length;
			StringBuilder quoted = new StringBuilder();
			for (int i = 0; i < len; i++) {
				quoted.append('\''); quoted.append(commaSeparated[i].replace("%2C", ",")); 
				quoted.append('\'');
				if (i < len - 1) quoted.append(',');
			}
			commaSeparatedList = quoted.toString();
			return commaSeparatedList;
		}
		return "";
	}
	
	public static String formatDate(long date) {
		// Uses whatever zone barzFormat last had set, which parseTimedNodeDate changes.
		return barzFormat.format(new Date(date));
	}
	
	public static String formatDateLongForGame(long date) {
		return barzGamesLongFormat.format(new Date(date));
	}
	
	public static String formatGamesSortingDate(Long dayDate) {
		String result = "";
		try {
			// A null dayDate fails while unboxing inside the try, so it is printed and the method
			// returns "".
			Date currentDay = new Date(dayDate);
			result = BarzApp.INSTANCE.getString(R.string.games_sorting_format, barzGamesSortingFormat.format(currentDay));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static int[] splitStrInts(String strInts, final String delim) {
		if (isEmpty(delim))
			return new int[0];
		// delim is a regular expression for String.split, so characters like "|" or "." must be
		// escaped by the caller. "1,2,3" with "," gives {1, 2, 3}. Trailing empty items are
		// dropped, and any non-numeric item throws NumberFormatException.
		String[] strInts_split = strInts.split(delim);
		int length = strInts_split.length;
		int[] result = new int[length];
		for (int i = 0; i < length; i++) {
			result[i] = Integer.parseInt(strInts_split[i]);
		}
		return result;
	}
}
