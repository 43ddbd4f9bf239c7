/*
 * Holds shared REST constants, the BarzDataType catalogue, and a scheme that packs an item's type
 * and id into one long operation id. Each type owns a base offset in steps of ten billion.
 * getOperationId adds the id to the base, getObjectId subtracts it, and getTypeFromOperationId
 * finds the band a value falls in. BASES maps type to offset for the subtraction, and TYPES maps
 * offset back to type for the band search.
 */
package com.alnenor.droid.rest;

import com.alnenor.droid.data.DataUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class RestStatic {

	private RestStatic() {
	}

	public static final int REFRESH_TIME = 0;
	public static final String METHOD_HTTP_GET = "HTTP_GET";
	public static final String METHOD_HTTP_MULTI_GET = "HTTP_MULTI_GET";
	public static final String METHOD_HTTP_PUT = "HTTP_PUT";
	public static final String METHOD_SQL_GET = "SQL_GET";

	public static final String METHOD_URL = "method_url";
	public static final String METHOD_URLS = "method_urls";
	public static final String OPERATION_METHOD = "method";
	public static final String OPERATION_ID = "operation_id";
	public static final String RESULT_RECEIVER = "restful_result_receiver";
	public static final String RESULT_RECEIVER_ERROR = "result_receiver_error";
	public static final String RESULT_RECEIVER_OPERATION_ID = "result_receiver_operation_id";
	public static final String CANCEL_OPERATION = "cancel_operation";
	public static final String DOWNLOAD_APP = "download_app";
	public static final String STOP_SERVICE = "STOP_SERVICE@com.alnenor.droid.rest.RestStatic";

	public static final int REST_CANCELED = 101;
	public static final int ALREADY_RUNNING = -1;
	/**
	 * NO_ERROR and ALREADY_RUNNING share -1, and REST_SQL_SUCCESS and REST_HTTP_ERROR share
	 * 100001, so a code compared by value matches both names.
	 */
	public static final int NO_ERROR = -1;
	public static final int REST_SQL_SUCCESS = 100001;
	public static final int REST_SQL_ERROR = 100002;
	public static final int REST_HTTP_ERROR = 100001;
	public static final int REST_HTTP_ERROR_UNSUPPORTED_ENCODING = 0;

	public static final int REST_SQL_CHECK_REFRESH = 300000;
	public static final int REST_SQL_CHECK_STAY = 300001;

	public static final int REST_STORAGE_ERROR = 300003;
	public static final int REST_SQL_VOID_SUCCESS = 200002;

	public static final long NA = 0l;
	public static final int NAI = 0;

	public static final String SQL_INSERT_TYPE = "sql_insert_type";
	public static final int SQL_INSERT_MEDIA = 0;
	public static final int SQL_INSERT_CATEGORIES = 1;

	private static final long LOCATIONS_OFFSET = 10000000000L;
	private static final long EVENTS_OFFSET = 30000000000L;

	/**
	 * The offsets are declared further down but are compile-time constants, so they already hold
	 * their values when these maps are built.
	 */
	private static final LinkedHashMap<BarzDataType, Long> BASES = new LinkedHashMap<BarzDataType, Long>() {
		{
			put(BarzDataType.FEATURE, FEATURES_OFFSET);
			put(BarzDataType.ALL, ALL_OFFSET);
			put(BarzDataType.MANIFEST, MANIFESTS_OFFSET);
			put(BarzDataType.EVENT, EVENTS_OFFSET);
			put(BarzDataType.DEAL, DEALS_OFFSET);
			put(BarzDataType.LOCATION, LOCATIONS_OFFSET);
		}
	};

	/**
	 * Insertion order runs from the highest offset down, which getTypeFromOperationId depends on:
	 * the first offset not above the id names its band.
	 */
	private static final LinkedHashMap<Long, BarzDataType> TYPES = new LinkedHashMap<Long, BarzDataType>() {
		{
			put(FEATURES_OFFSET, BarzDataType.FEATURE);
			put(ALL_OFFSET, BarzDataType.ALL);
			put(MANIFESTS_OFFSET, BarzDataType.MANIFEST);
			put(EVENTS_OFFSET, BarzDataType.EVENT);
			put(DEALS_OFFSET, BarzDataType.DEAL);
			put(LOCATIONS_OFFSET, BarzDataType.LOCATION);
		}
	};
	private static final long ALL_OFFSET = 50000000000L;
	private static final long DEALS_OFFSET = 20000000000L;
	private static final long MANIFESTS_OFFSET = 40000000000L;
	private static final long FEATURES_OFFSET = 60000000000L;

	/** Gets the id of object by subtracting the offset. */
	public static long getObjectId(long operationId, BarzDataType ofType) {
		// Example: 20000000007 for DEAL gives 7. Only the six types in BASES work; any other makes
		// get return null, which fails on unboxing.
		return operationId - BASES.get(ofType);
	}

	public static BarzDataType getTypeFromOperationId(long operationId) {
		for (Map.Entry<Long, BarzDataType> entry : TYPES.entrySet()) {
			// Example: 30000000042 is below 60, 50 and 40 billion but not below 30 billion, so it
			// yields EVENT; anything under ten billion yields null.
			if (operationId >= entry.getKey()) {
				return entry.getValue();
			}
		}
		return null;
	}

	public static long getOperationId(BarzDataType type, long id) {
		for (Map.Entry<Long, BarzDataType> entry : TYPES.entrySet()) {
			if (type.equals(entry.getValue())) {
				// Example: DEAL with id 7 gives 20000000007. An id of ten billion or more lands in
				// the next band, so LOCATION with id 10000000000 reads back as DEAL.
				return entry.getKey() + id;
			}
		}
		return -1l;
	}

	/**
	 * Each constant carries whether it is downloadable, a link name, a frontend name, a JSON type,
	 * a weight and its own ordinal number.
	 */
	public static enum BarzDataType {
		LOCATION(true, "locations", "locations", "location", 1, 1), 
		EVENT(true, "events", "events", "event", 2, 2), 
		DEAL(true, "deals", "deals", "deal", 3, 3), 
		/**
		 * COUPON repeats DEAL's weight and ordinal but has its own JSON type.
		 */
		COUPON(true, "coupons", "coupons", "coupon", 3, 3), 
		/**
		 * FEATURE is the only type whose frontend name differs from its link name.
		 */
		FEATURE(true, "features", "articles", "feature", 4, 4), 
		MANIFEST(true, "packages", "packages", "package", 5, 5), 
		ALL(false, null), 
		PAGE(false, "page"), 
		MAP(false, "map"), 
		NONE(false, "nil"), 
		PHOTO(false, "photo"), 
		POSTCARD(false, "postcard"), 
		BOOKMARK(false, "bookmarks"), 
		RSS(false, "rss"), 
		FORM(false, "regform"), 
		ASSET(true, "asset"), 
		NOMINEE(false, "nominee"), 
		CAMPAIGN(false, "campaign", "campaign", "campaign", 8, 8),
		CAMPAIGNCATEGORY(false, "campaigncategory"), 
		PASSPORT(false, "passport"), 
		LOYALTYCARD(false, "loyaltycards", "loyaltycards", "loyaltycard", -1, -1),
        DUMP(false, null),
        BESTOF(false, "bestof"),
        GAME(true, "games", "games", "game", 6, 6),
        TEAM(true, "team", "team", "team", -1, -1),
        LINK(true, "link", "link", "link", -1, -1),
        WEBFORM(true, "webform", "webform", "webform", -1, -1),
        CATEGORY(false, "category", "category", "category", 7, 7);

		private String mLinkName;
		private String mFrontendName;
		private boolean mIsDownloadable;
		private int mWeight;
		private int mOrdinal;
		private String mJsonType;

		/**
		 * The short form uses the name for both link and frontend names and leaves the JSON type
		 * null with weight and ordinal -1, so fromString never matches these types.
		 */
		BarzDataType(boolean isDownload, String name) {
			this(isDownload, name, name, null, -1, -1);
		}

		BarzDataType(boolean isDownload, String name, String deliverName, String jsonType, int weight, int ordinal) {
			mIsDownloadable = isDownload;
			mLinkName = name;
			mWeight = weight;
			mFrontendName = deliverName;
			mOrdinal = ordinal;
			mJsonType = jsonType;
		}

		public String getBackendName() {
			return mJsonType;
		}

		/**
		 * Returns the number given to the constructor, not Enum.ordinal(); several types share -1,
		 * and DEAL and COUPON share 3.
		 */
		public int getOrdinal() {
			return mOrdinal;
		}

		public String getLinkName() {
			return mLinkName;
		}

		public String getFrontendName() {
			return mFrontendName;
		}

		public int getWeight() {
			return mWeight;
		}

		public boolean isDownloadable() {
			return mIsDownloadable;
		}
		
		public boolean isCalendarable() {
		    return this == EVENT || this == DEAL || this == GAME;
		}
		
		public boolean hasDate() {
		    return this == EVENT || this == DEAL || this == GAME;
		}

		/**
		 * Matches case-insensitively against the JSON type; input that DataUtils.isEmpty rejects,
		 * or that matches no type, gives NONE.
		 */
		public static BarzDataType fromString(String backendName) {
			if (!DataUtils.isEmpty(backendName)) {
				for (BarzDataType b : values()) {
					if (backendName.equalsIgnoreCase(b.mJsonType)) {
						return b;
					}
				}
			}
			return NONE;
		}
	}
}
