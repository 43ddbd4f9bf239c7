/*
 * Defines the local SQLite schema as static constants: table names, column names, SQL type
 * fragments and one column map per table. Most content tables come in three copies, named by
 * joining a state prefix (live_, downloaded_, temp_) to a data-type word. The static getters
 * rebuild those names from a RestStatic.BarzDataType and a StateType by looking up the prefix in
 * stateToPrefix. Each schema map pairs a column name with a type fragment, so that name followed
 * by value reads as one column definition, and ends with a UNIQUE entry that holds the table
 * constraint. TABLES ties every table name to its schema map in a fixed order, and
 * CREATE_TABLE_QUERY, START_TABLE, SEPARATE_COLUMN and END_TABLE are the pieces that wrap those
 * definitions into a statement.
 */
package com.alnenor.droid.data;

import com.alnenor.droid.rest.RestStatic;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DB {

	public static final long OPERATION_GET_ALL = 10001;

	/**
	 * Private, so the class is never instantiated and every member is reached statically.
	 */
	private DB() {
	}

	// ==
	// == table prefixes
	// ==
	public static final String PREFIX_LIVE = "live_";

	public static final String PREFIX_TEMP = "temp_";

	public static final String PREFIX_DOWNLOADED = "downloaded_";

	/**
	 * Maps a StateType to the table-name prefix the getters below prepend. DUMP and DOWNLOAD both
	 * map to PREFIX_DOWNLOADED, so either state resolves to the same downloaded_ tables. TEMP has
	 * no entry here. The map is built with an instance initialiser on an anonymous HashMap
	 * subclass, and it stays mutable after class loading.
	 */
	public static final Map<StateType, String> stateToPrefix = new HashMap<StateType, String>() {
		{
			put(StateType.DUMP, PREFIX_DOWNLOADED);
			put(StateType.DOWNLOAD, PREFIX_DOWNLOADED);
		}
	};

	// ==
	// == table names
	// ==

	public static final String TABLE_STATUS = "status";

	/**
	 * Each name is the state prefix plus a data-type word. For example, PREFIX_LIVE + "tags" gives
	 * "live_tags". These are compile-time constants, so they already hold their values when the
	 * static maps further down use them.
	 */
	public static final String TABLE_LIVE_TAGS = PREFIX_LIVE + "tags";
	public static final String TABLE_DOWNLOADED_TAGS = PREFIX_DOWNLOADED
			+ "tags";
	public static final String TABLE_TEMP_TAGS = PREFIX_TEMP + "tags";

	public static final String TABLE_LIVE_MANIFESTS = PREFIX_LIVE
			+ "manifests";
	public static final String TABLE_DOWNLOADED_MANIFESTS = PREFIX_DOWNLOADED
			+ "manifests";
	public static final String TABLE_TEMP_MANIFESTS = PREFIX_TEMP + "manifests";
	/**
	 * Per-item tag tables append "_tags" to the matching item table. For example, "live_manifests"
	 * + "_tags" gives "live_manifests_tags". TABLES pairs every one of these with
	 * TABLE_TAGS_TAGS_MAP.
	 */
	public static final String TABLE_LIVE_MANIFESTS_TAGS = TABLE_LIVE_MANIFESTS
			+ "_tags";
	public static final String TABLE_DOWNLOADED_MANIFESTS_TAGS = TABLE_DOWNLOADED_MANIFESTS
			+ "_tags";
	public static final String TABLE_TEMP_MANIFESTS_TAGS = TABLE_TEMP_MANIFESTS
			+ "_tags";

	public static final String TABLE_LIVE_LOCATIONS = PREFIX_LIVE
			+ "locations";
	public static final String TABLE_DOWNLOADED_LOCATIONS = PREFIX_DOWNLOADED
			+ "locations";
	public static final String TABLE_TEMP_LOCATIONS = PREFIX_TEMP + "locations";
	public static final String TABLE_LIVE_LOCATIONS_TAGS = TABLE_LIVE_LOCATIONS
			+ "_tags";
	public static final String TABLE_DOWNLOADED_LOCATIONS_TAGS = TABLE_DOWNLOADED_LOCATIONS
			+ "_tags";
	public static final String TABLE_TEMP_LOCATIONS_TAGS = TABLE_TEMP_LOCATIONS
			+ "_tags";

	public static final String TABLE_LIVE_FEATURES = PREFIX_LIVE + "features";
	public static final String TABLE_DOWNLOADED_FEATURES = PREFIX_DOWNLOADED
			+ "features";
	public static final String TABLE_TEMP_FEATURES = PREFIX_TEMP + "features";
	public static final String TABLE_LIVE_FEATURES_TAGS = TABLE_LIVE_FEATURES
			+ "_tags";
	public static final String TABLE_DOWNLOADED_FEATURES_TAGS = TABLE_DOWNLOADED_FEATURES
			+ "_tags";
	public static final String TABLE_TEMP_FEATURES_TAGS = TABLE_TEMP_FEATURES
			+ "_tags";

	public static final String TABLE_LIVE_EVENTS = PREFIX_LIVE + "events";
	public static final String TABLE_DOWNLOADED_EVENTS = PREFIX_DOWNLOADED
			+ "events";
	public static final String TABLE_TEMP_EVENTS = PREFIX_TEMP + "events";
	public static final String TABLE_LIVE_EVENTS_TAGS = TABLE_LIVE_EVENTS
			+ "_tags";
	public static final String TABLE_DOWNLOADED_EVENTS_TAGS = TABLE_DOWNLOADED_EVENTS
			+ "_tags";
	public static final String TABLE_TEMP_EVENTS_TAGS = TABLE_TEMP_EVENTS
			+ "_tags";

	public static final String TABLE_LIVE_DEALS = PREFIX_LIVE + "deals";
	public static final String TABLE_DOWNLOADED_DEALS = PREFIX_DOWNLOADED
			+ "deals";
	public static final String TABLE_TEMP_DEALS = PREFIX_TEMP + "deals";
	public static final String TABLE_LIVE_DEALS_TAGS = TABLE_LIVE_DEALS
			+ "_tags";
	public static final String TABLE_DOWNLOADED_DEALS_TAGS = TABLE_DOWNLOADED_DEALS
			+ "_tags";
	public static final String TABLE_TEMP_DEALS_TAGS = TABLE_TEMP_DEALS
			+ "_tags";

	/**
	 * Bookmarks have only a live_ copy, and TABLES registers no downloaded_ or temp_ variant of
	 * it.
	 */
	public static final String TABLE_LIVE_BOOKMARKS = PREFIX_LIVE + "bookmarks";

	/**
	 * These tables carry no state prefix, so the same name is used whatever the StateType is.
	 */
	public static final String TABLE_TO_DOWNLOAD = "to_download";
	public static final String TABLE_SEARCH_HISTORY = "search_history";
	public static final String TABLE_STAMPS = "stamps";
	public static final String TABLE_RELATIONS = "relations";
	public static final String TABLE_REWARDS = "rewards";
	public static final String TABLE_SAVED_REG_DATA = "saved_reg_data";
	public static final String TABLE_DEAL_REDEMPTIONS = "deal_redemptions";

	// ==
	// == table columns
	// ==

	public static final String DATA_TYPE_LOCATIONS = "locations";
	/**
	 * These words double as the suffixes the getters join to a prefix. For example,
	 * DATA_TYPE_EVENTS is "events", which gives "downloaded_events" for the DOWNLOAD state.
	 */
	public static final String DATA_TYPE_EVENTS = "events";
	public static final String DATA_TYPE_DEALS = "deals";
	public static final String DATA_TYPE_FEATURES = "features";
	public static final String DATA_TYPE_TOURS = "tours";
	public static final String DATA_TYPE_MANIFESTS = "manifests";
	public static final String DATA_TYPE_VIDEOS = "videos";
	public static final String DATA_TYPE_TAGS = "tags";
	public static final String DATA_TYPE_BOOKMARKS = "bookmarks";

	/**
	 * Every schema map below declares this column with TYPE_ID.
	 */
	public static final String COLUMN_ID = "_id"; // generic auto created
													// primary key
	public static final String COLUMN_VERSION = "version";

	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SORT_NAME = "sort_name";
	public static final String COLUMN_DESCRIPTION = "description";
	/**
	 * The column string "id" is the same one COLUMN_CLEAR_ID uses, so both constants address one
	 * column. Most schema maps below build their UNIQUE constraint on it.
	 */
	public static final String COLUMN_BARZ_ID = "id";
	/** barz related item id (linked item) */
	public static final String COLUMN_RELATED_ID = "barz_related_id";
	/** barz related item type (linked item) */
	public static final String COLUMN_BARZ_RELATED_TYPE = "barz_related_type";
	public static final String COLUMN_BARZ_TYPE = "barz_type"; // item's type,
																// for linked
																// item
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_TRIGGER_RADIUS = "trigger_radius";
	public static final String COLUMN_DOWNLOADS = "downloads";
	public static final String COLUMN_COST = "cost";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_PARENT = "parent";
	public static final String COLUMN_PARENT_ID = "parent_id";
	public static final String COLUMN_PARENT_NAME = "parent_name";
	public static final String COLUMN_PARENT_TYPE = "parent_type";
	public static final String COLUMN_IMAGE = "image";
	public static final String COLUMN_IMAGES = "images";
	public static final String COLUMN_TAGS = "tags";
	public static final String COLUMN_MONTHLY_REPEAT = "monthly_repeat";
	public static final String COLUMN_MONTHLY_BY_DATE = "monthly_by_date";
	public static final String COLUMN_WEEKLY_REPEAT = "weekly_repeat";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_TIME_ZONE = "time_zone";
	public static final String COLUMN_TIMEZONE_OFFSET = "timezone_offset";
	public static final String COLUMN_FILE_NAME = "file_name";
	public static final String COLUMN_DOWNLOAD_URL = "download_url";
	public static final String COLUMN_IFRAME_LOGO_URL = "iframe_logo_url";
	public static final String COLUMN_GALLERY_URL = "gallery_url";
	public static final String COLUMN_SPLASH_URL = "splash_url";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_FACEBOOK_URL = "facebook_url";
	public static final String COLUMN_TWITTER_NAME = "twitter_name";
	public static final String COLUMN_LAT_SPN = "latspn";
	public static final String COLUMN_LON_SPN = "lonspn";
	public static final String COLUMN_IFRAME_H_COLOR = "iframe_h_color";
	public static final String COLUMN_IFRAME_H_TEXT_COLOR = "iframe_h_text_color";
	public static final String COLUMN_IFRAME_BARZ_LOGO = "iframe_barz_logo";
	public static final String COLUMN_IFRAME_F_COLOR = "iframe_f_color";
	public static final String COLUMN_IFRAME_F_TEXT_COLOR = "iframe_f_text_color";
	public static final String COLUMN_IFRAME_TH_COLOR = "iframe_th_color";
	public static final String COLUMN_VIDEO_URL = "video_url";
	public static final String COLUMN_AUDIO_URL = "audio_url";
	public static final String COLUMN_EXTERNAL_KEY = "external_key";

	public static final String COLUMN_TAG = "tag";

	public static final String COLUMN_PHOTO_FILE_NAME = "photo_file_name";
	public static final String COLUMN_PHOTO_MEDIUM = "photo_medium";
	public static final String COLUMN_PHOTO_THUMBNAIL = "photo_thumbnail";
	public static final String COLUMN_PHOTO_FILE_SIZE = "photo_file_size";
	public static final String COLUMN_PHOTO_CONTENT_TYPE = "photo_content_type";
	public static final String COLUMN_PHOTO_UPDATED_AT = "photo_updated_at";
	public static final String COLUMN_PHOTO_VERSION = "photo_version";
	public static final String COLUMN_ADDITIONAL_PHOTOS = "additional_photos";

	public static final String COLUMN_VIDEO_FILE_NAME = "video_file_name";
	public static final String COLUMN_VIDEO_FILE_SIZE = "video_file_size";
	public static final String COLUMN_VIDEO_CONTENT_TYPE = "video_content_type";
	public static final String COLUMN_VIDEO_VERSION = "video_version";
	public static final String COLUMN_VIDEO_COUNT = "video_count";

	public static final String COLUMN_CREATED_AT = "created_at";
	public static final String COLUMN_UPDATED_AT = "updated_at";
	public static final String COLUMN_DOWNLOAD_FILENAME = "download_file_name";
	public static final String COLUMN_DOWNLOAD_FILESIZE = "download_file_size";
	public static final String COLUMN_DOWNLOAD_TYPE = "download_type";
	public static final String COLUMN_DOWNLOAD_COMPLETED = "download_completed";
	public static final String COLUMN_DETAILS_HTML = "details_html";
	public static final String COLUMN_DETAILS_URL = "details_url";
	public static final String COLUMN_START_DATETIME = "start_datetime";
	public static final String COLUMN_END_DATETIME = "end_datetime";
	public static final String COLUMN_SUNDAY = "sunday";
	public static final String COLUMN_MONDAY = "monday";
	public static final String COLUMN_TUESDAY = "tuesday";
	public static final String COLUMN_WEDNESDAY = "wednesday";
	public static final String COLUMN_THURSDAY = "thursday";
	public static final String COLUMN_FRIDAY = "friday";
	public static final String COLUMN_SATURDAY = "saturday";
	public static final String COLUMN_TOUR_VERSION = "tour_version";

	public static final String COLUMN_SERIAL_TOUR = "serial_tour";
	public static final String COLUMN_PACKAGE_LEVEL = "package_level";
	public static final String COLUMN_OCCURRENCES = "occurrences";
	public static final String COLUMN_EVENT_ID = "event_id";
	public static final String COLUMN_DOWNLOADED = "downloaded";
	public static final String COLUMN_REPEATS_UNTIL = "repeats_until";
	public static final String COLUMN_AUDIOS = "audios";
	public static final String COLUMN_VIDEOS = "videos";
	public static final String COLUMN_SUBNAME = "subname";
	public static final String COLUMN_PUBLISHED = "published";

	public static final String COLUMN_HAS_PUBLISHED_DEALS = "has_published_deals";
	public static final String COLUMN_PUBLISHED_DEALS = "published_deals";
	public static final String COLUMN_UNPUBLISHED_DEALS = "unpublished_deals";

	public static final String COLUMN_HAS_PUBLISHED_EVENTS = "has_published_events";
	public static final String COLUMN_HAS_PUBLISHED_CATEGORIES = "has_published_categories";

	public static final String COLUMN_VENUE_ID = "venue_id";
	public static final String COLUMN_BARZ_UUID = "uuid";

	// == status table fields
	public static final String COLUMN_OPERATION_ID = "operation_id";
	/**
	 * These columns belong to TABLE_STATUS_MAP together with COLUMN_ID, COLUMN_STATUS and
	 * COLUMN_TIME.
	 */
	public static final String COLUMN_OPERATION_PERFORMED_AT = "performed_at";
	public static final String COLUMN_LIST_INDEX = "list_index";

	public static final String COLUMN_LATITUDE_COSINE = "latitude_cosine";

	public static final String COLUMN_EXPIRATION_DATE = "expiration_date";
	public static final String COLUMN_LINKED_LOCATIONS = "related_location_ids";
	public static final String COLUMN_LINKED_EVENTS = "related_event_ids";
	public static final String COLUMN_LINKED_DEALS = "related_deal_ids";
	public static final String COLUMN_LINKED_FEATURES = "related_feature_ids";
	public static final String COLUMN_LINKED_MANIFESTS = "related_package_ids";

	// == stamps tables
	public static final String COLUMN_LAST_REDEEMED = "last_redeemed";
	public static final String COLUMN_STAMPS_REQUIRED = "stamps_required";
	public static final String COLUMN_REDEMPTION_DATE = "redemption_date";
	/**
	 * This is the same string as COLUMN_BARZ_ID, so in any table that has both it names one
	 * column.
	 */
	public static final String COLUMN_CLEAR_ID = "id";
	public static final String COLUMN_STAMPED_TIMESTAMP = "stamped_at";
	public static final String COLUMN_IDENTIFIER = "identifier";
	public static final String COLUMN_REWARD_ID = "reward_id";

	public static final String COLUMN_PHONE_NUMBER = "phone_number";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_ADDRESS = "address";

	public static final String COLUMN_PASSPORT_ACCESS_CODE = "passport_access_code";

	public static final String COLUMN_LOCATION_NAME = "location_name";
	public static final String COLUMN_LOCATION_ID = "location_id";
	public static final String COLUMN_LOCATION_ORDER = "location_order";
	public static final String COLUMN_PHRASE = "phrase";
	public static final String COLUMN_TEXT_ID = "text_id";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_LOCATION_CATEGORIES_ID_ARRAY = "location_categories_id_array";

	public static final String COLUMN_IDS = "taggedids";
	public static final String COLUMN_NAMES = "names";

	public static final String COLUMN_START_LAT = "start_lat";
	public static final String COLUMN_START_LON = "start_lon";
	public static final String COLUMN_TOUR_ID = "tour_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_DATA_TYPE = "data_type";
	public static final String COLUMN_THUMBNAIL_URL = "thumbnail_url";

	public static final String COLUMN_EARNED_REWARD_TEXT = "earned_reward_text";
	public static final String COLUMN_POSITION = "position";
	public static final String COLUMN_COUPON_REUSE = "coupon_reuse";
	public static final String COLUMN_FORM_FILE_NAME = "form_name";
	public static final String COLUMN_FORM_DATA_JSON = "form_data_json";

	public static final String COLUMN_REWARD_SUMMARY = "reward_summary";
	public static final String COLUMN_REDEMPTION_INSTRUCTION = "redemption_instruction";


	// ==
	// == type defs
	// ==
	public static final String TYPE_TEXT = " TEXT";
	/**
	 * Each type fragment starts with a space so that a column name followed by it forms a
	 * definition. For example, "name" + " TEXT" gives "name TEXT".
	 */
	public static final String TYPE_INTEGER = " INTEGER";
	public static final String TYPE_REAL = " REAL";
	public static final String TYPE_UNIQUE_ID = " INTEGER UNIQUE";
	public static final String TYPE_UNIQUE_TEXT = " TEXT UNIQUE";
	/**
	 * In SQLite, INTEGER PRIMARY KEY makes the column the rowid, and AUTOINCREMENT keeps ids of
	 * deleted rows from being handed out again.
	 */
	public static final String TYPE_ID = " INTEGER PRIMARY KEY AUTOINCREMENT";
	/**
	 * This is used as a map key, not as a column. Its value is a parenthesised column list, so key
	 * followed by value reads, for example, "UNIQUE(name)". Since map keys are distinct, each
	 * schema map can hold only one such entry, and a second put would replace the first.
	 */
	public static final String COLUMN_UNIQUE = "UNIQUE";

	// ==
	// == general queries
	// ==

	public static final int DATABASE_VERSION = 951;

	/**
	 * CREATE TABLE IF NOT EXISTS skips a table that already exists. Editing a schema map therefore
	 * does not change a table already present in the database file through this statement alone.
	 */
	public static final String DATABASE = "newworldappdump.db";
	public static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS ";
	/**
	 * START_TABLE and END_TABLE wrap the comma-separated definitions, giving for example "CREATE
	 * TABLE IF NOT EXISTS status (_id INTEGER PRIMARY KEY AUTOINCREMENT, ...);".
	 */
	public static final String START_TABLE = " (";
	public static final String END_TABLE = ");";
	public static final String SEPARATE_COLUMN = ", ";

	/**
	 * This is the state key for stateToPrefix. Only DOWNLOAD and DUMP have prefixes there.
	 */
	public enum StateType {
		DOWNLOAD, DUMP, TEMP
	}

	/**
	 * Translates a data type into its DATA_TYPE_* word by switching over the five listed
	 * constants. Any other constant goes to the default case and returns the initial value
	 * unchanged. Because this switches on an enum, a null dataType throws NullPointerException.
	 */
	public static String getDataTypeName(RestStatic.BarzDataType dataType) {
		String type = new String("");
		switch (dataType) {
		case LOCATION:
			type = DB.DATA_TYPE_LOCATIONS;
			break;
		case EVENT:
			type = DB.DATA_TYPE_EVENTS;
			break;
		case DEAL:
			type = DB.DATA_TYPE_DEALS;
			break;
		case FEATURE:
			type = DB.DATA_TYPE_FEATURES;
			break;
		case MANIFEST:
			type = DB.DATA_TYPE_MANIFESTS;
			break;
		default:
			break;
		}
		return type;
	}

	/**
	 * Joins the state prefix to getDataTypeName's word. For example, (LOCATION, DOWNLOAD) gives
	 * "downloaded_" + "locations" = "downloaded_locations", which equals
	 * TABLE_DOWNLOADED_LOCATIONS.
	 */
	public static String getGenericTableName(RestStatic.BarzDataType type,
			StateType state) {
		String prefix = DB.stateToPrefix.get(state);
		String postfix = getDataTypeName(type);
		return prefix + postfix;
	}

	/**
	 * Builds the per-item tag table name as prefix + type word + "_tags". It repeats
	 * getDataTypeName's switch instead of calling it.
	 */
	public static String getGenericTagsTableName(RestStatic.BarzDataType type,
			StateType state) {
		String prefix = DB.stateToPrefix.get(state);
		// The starting value decides the result for types the switch does not list. Here those
		// fall back to the locations tag table, whereas getDataTypeName keeps its own initial
		// value for them.
		String tablePostfix = DB.DATA_TYPE_LOCATIONS;
		switch (type) {
		case LOCATION:
			tablePostfix = DB.DATA_TYPE_LOCATIONS;
			break;
		case EVENT:
			tablePostfix = DB.DATA_TYPE_EVENTS;
			break;
		case DEAL:
			tablePostfix = DB.DATA_TYPE_DEALS;
			break;
		case FEATURE:
			tablePostfix = DB.DATA_TYPE_FEATURES;
			break;
		case MANIFEST:
			tablePostfix = DB.DATA_TYPE_MANIFESTS;
			break;
		default:
			break;
		}
		// Worked example: (EVENT, DUMP) gives "downloaded_" + "events" + "_tags" =
		// "downloaded_events_tags", which matches TABLE_DOWNLOADED_EVENTS_TAGS.
		return prefix + tablePostfix + "_tags";
	}

	/**
	 * Builds the same string as getEventsTable below. For example, DOWNLOAD gives
	 * "downloaded_events".
	 */
	public static String getEventTableName(StateType state) {
		String prefix = stateToPrefix.get(state);
		return prefix + DB.DATA_TYPE_EVENTS;
	}

	/**
	 * Prefix plus "deals". For example, DUMP gives "downloaded_deals", which equals
	 * TABLE_DOWNLOADED_DEALS. The four getters that follow use the same pattern for their own
	 * data-type word.
	 */
	public static String getDealsTable(StateType state) {
		String tableName = stateToPrefix.get(state);
		return tableName + DATA_TYPE_DEALS;
	}

	public static String getManifestsTable(StateType state) {
		String tableName = stateToPrefix.get(state);
		return tableName + DATA_TYPE_MANIFESTS;
	}

	public static String getLocationsTable(StateType state) {
		String tableName = stateToPrefix.get(state);
		return tableName + DATA_TYPE_LOCATIONS;
	}

	public static String getEventsTable(StateType state) {
		String tableName = stateToPrefix.get(state);
		return tableName + DATA_TYPE_EVENTS;
	}

	public static String getFeaturesTable(StateType state) {
		String tableName = stateToPrefix.get(state);
		return tableName + DATA_TYPE_FEATURES;
	}

	/**
	 * Prefix plus "tags". For example, DOWNLOAD gives "downloaded_tags", which is the shared
	 * tag-name table TABLE_DOWNLOADED_TAGS, not a per-item _tags table.
	 */
	public static String getTagsTable(StateType state) {
		String tableName = stateToPrefix.get(state);
		return tableName + DATA_TYPE_TAGS;
	}

	// ==
	// == table status
	// ==

	public static final Map<String, String> TABLE_STATUS_MAP = new HashMap<String, String>() {
		{
			// This map is a plain HashMap, unlike the LinkedHashMaps below, so its iteration order
			// is not tied to the order of these put calls. It carries no UNIQUE entry.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_OPERATION_ID, TYPE_TEXT);
			put(COLUMN_OPERATION_PERFORMED_AT, TYPE_INTEGER);
			put(COLUMN_STATUS, TYPE_TEXT);
			put(COLUMN_TIME, TYPE_INTEGER);
		}
	};

	// ==
	// == table tags
	// ==

	public static final Map<String, String> TABLE_TAGS_MAP = new LinkedHashMap<String, String>() {
		{
			// Schema shared by the live_, downloaded_ and temp_ tag tables. LinkedHashMap keeps
			// insertion order, so the UNIQUE entry put last stays after the column definitions,
			// which is where SQLite accepts a table constraint.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_NAME, TYPE_TEXT);
			put(COLUMN_TAGS, TYPE_TEXT);
			// Only one row per tag name is allowed, so two rows sharing the same name value
			// violate the constraint.
			put(COLUMN_UNIQUE, "(" + COLUMN_NAME + ")");
		}
	};

	// ==
	// == table manifests
	// ==

	public static final Map<String, String> TABLE_MANIFESTS_MAP = new LinkedHashMap<String, String>() {
		{
			// Schema for the three manifests tables. Unlike the locations, features, events and
			// deals maps, it has no latitude or longitude columns.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_NAME, TYPE_TEXT);
			put(COLUMN_SORT_NAME, TYPE_TEXT);
			put(COLUMN_DESCRIPTION, TYPE_TEXT);
			put(COLUMN_BARZ_ID, TYPE_INTEGER);
			put(COLUMN_URL, TYPE_TEXT);
			put(COLUMN_PHONE_NUMBER, TYPE_TEXT);
			put(COLUMN_EMAIL, TYPE_TEXT);
			put(COLUMN_FACEBOOK_URL, TYPE_TEXT);
			put(COLUMN_TWITTER_NAME, TYPE_TEXT);
			put(COLUMN_TAGS, TYPE_TEXT);

			put(COLUMN_IMAGES, TYPE_TEXT);
			put(COLUMN_VIDEOS, TYPE_TEXT);
			put(COLUMN_AUDIOS, TYPE_TEXT);

			put(COLUMN_TRIGGER_RADIUS, TYPE_INTEGER);
			put(COLUMN_DOWNLOADS, TYPE_INTEGER);
			put(COLUMN_BARZ_UUID, TYPE_TEXT);
			put(COLUMN_EXTERNAL_KEY, TYPE_TEXT);

			put(COLUMN_SUBNAME, TYPE_TEXT);

			put(COLUMN_LINKED_LOCATIONS, TYPE_TEXT);
			put(COLUMN_LINKED_EVENTS, TYPE_TEXT);
			put(COLUMN_LINKED_DEALS, TYPE_TEXT);
			put(COLUMN_LINKED_FEATURES, TYPE_TEXT);
			put(COLUMN_LINKED_MANIFESTS, TYPE_TEXT);
			put(COLUMN_EXPIRATION_DATE, TYPE_INTEGER);
			put(COLUMN_STAMPED_TIMESTAMP, TYPE_INTEGER);
			// Manifest rows are unique by the "id" column alone.
			put(COLUMN_UNIQUE, "(" + COLUMN_BARZ_ID + ")");
		}
	};

	// ==
	// == table locations
	// ==

	public static final Map<String, String> TABLE_LOCATIONS_MAP = new LinkedHashMap<String, String>() {
		{
			// Schema for the three locations tables. The related_*_ids columns hold the linked
			// item lists as TEXT.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_NAME, TYPE_TEXT);
			put(COLUMN_SORT_NAME, TYPE_TEXT);
			put(COLUMN_DESCRIPTION, TYPE_TEXT);
			put(COLUMN_BARZ_ID, TYPE_INTEGER);
			put(COLUMN_TEXT_ID, TYPE_TEXT);
			put(COLUMN_LATITUDE, TYPE_REAL);
			put(COLUMN_LONGITUDE, TYPE_REAL);
			put(COLUMN_LATITUDE_COSINE, TYPE_REAL);
			put(COLUMN_PHONE_NUMBER, TYPE_TEXT);
			put(COLUMN_TRIGGER_RADIUS, TYPE_INTEGER);
			put(COLUMN_EMAIL, TYPE_TEXT);
			put(COLUMN_FACEBOOK_URL, TYPE_TEXT);
			put(COLUMN_ADDRESS, TYPE_TEXT);
			put(COLUMN_DETAILS_URL, TYPE_TEXT);
			put(COLUMN_TWITTER_NAME, TYPE_TEXT);
			put(COLUMN_TAGS, TYPE_TEXT);
			put(COLUMN_IMAGES, TYPE_TEXT);
			put(COLUMN_VIDEOS, TYPE_TEXT);
			put(COLUMN_AUDIOS, TYPE_TEXT);
			put(COLUMN_PARENT, TYPE_TEXT);
			put(COLUMN_DOWNLOADS, TYPE_INTEGER);
			put(COLUMN_BARZ_UUID, TYPE_TEXT);
			put(COLUMN_EXTERNAL_KEY, TYPE_TEXT);

			put(COLUMN_SUBNAME, TYPE_TEXT);
			put(COLUMN_LINKED_LOCATIONS, TYPE_TEXT);
			put(COLUMN_LINKED_EVENTS, TYPE_TEXT);
			put(COLUMN_LINKED_DEALS, TYPE_TEXT);
			put(COLUMN_LINKED_FEATURES, TYPE_TEXT);
			put(COLUMN_LINKED_MANIFESTS, TYPE_TEXT);
			put(COLUMN_EXPIRATION_DATE, TYPE_INTEGER);
			put(COLUMN_STAMPED_TIMESTAMP, TYPE_INTEGER);
			put(COLUMN_COUPON_REUSE, TYPE_INTEGER);
			// One row per "id" value. The UNIQUE entry must remain the last put so that it
			// iterates after every column.
			put(COLUMN_UNIQUE, "(" + COLUMN_BARZ_ID + ")");
		}
	};

	// ==
	// == table features
	// ==

	public static final Map<String, String> TABLE_FEATURES_MAP = new LinkedHashMap<String, String>() {
		{
			// Schema for the features tables. It mirrors the locations map, except that it has url
			// in place of details_url and no coupon_reuse column.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_NAME, TYPE_TEXT);
			put(COLUMN_SORT_NAME, TYPE_TEXT);
			put(COLUMN_DESCRIPTION, TYPE_TEXT);
			put(COLUMN_BARZ_ID, TYPE_INTEGER);
			put(COLUMN_TEXT_ID, TYPE_TEXT);
			put(COLUMN_LATITUDE, TYPE_REAL);
			put(COLUMN_LONGITUDE, TYPE_REAL);
			put(COLUMN_LATITUDE_COSINE, TYPE_REAL);
			put(COLUMN_PHONE_NUMBER, TYPE_TEXT);
			put(COLUMN_TRIGGER_RADIUS, TYPE_INTEGER);
			put(COLUMN_EMAIL, TYPE_TEXT);
			put(COLUMN_FACEBOOK_URL, TYPE_TEXT);
			put(COLUMN_ADDRESS, TYPE_TEXT);
			put(COLUMN_URL, TYPE_TEXT);
			put(COLUMN_TWITTER_NAME, TYPE_TEXT);
			put(COLUMN_TAGS, TYPE_TEXT);
			put(COLUMN_IMAGES, TYPE_TEXT);
			put(COLUMN_VIDEOS, TYPE_TEXT);
			put(COLUMN_AUDIOS, TYPE_TEXT);
			put(COLUMN_PARENT, TYPE_TEXT);
			put(COLUMN_DOWNLOADS, TYPE_INTEGER);
			put(COLUMN_BARZ_UUID, TYPE_TEXT);
			put(COLUMN_EXTERNAL_KEY, TYPE_TEXT);

			put(COLUMN_SUBNAME, TYPE_TEXT);

			put(COLUMN_LINKED_LOCATIONS, TYPE_TEXT);
			put(COLUMN_LINKED_EVENTS, TYPE_TEXT);
			put(COLUMN_LINKED_DEALS, TYPE_TEXT);
			put(COLUMN_LINKED_FEATURES, TYPE_TEXT);
			put(COLUMN_LINKED_MANIFESTS, TYPE_TEXT);
			put(COLUMN_EXPIRATION_DATE, TYPE_INTEGER);
			put(COLUMN_STAMPED_TIMESTAMP, TYPE_INTEGER);

			put(COLUMN_UNIQUE, "(" + COLUMN_BARZ_ID + ")");
		}
	};

	// ==
	// == table tags tags
	// ==

	public static final Map<String, String> TABLE_TAGS_TAGS_MAP = new LinkedHashMap<String, String>() {
		{
			// Schema of every *_tags table in TABLES. Each row pairs one tag text with one item
			// "id", so an item with three tags occupies three rows.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_TAG, TYPE_TEXT);
			put(COLUMN_BARZ_ID, TYPE_INTEGER);
			// The composite key lets a tag appear for many items and an item carry many tags, but
			// it rejects a repeated (tag, id) pair.
			put(COLUMN_UNIQUE, "(" + COLUMN_TAG + "," + COLUMN_BARZ_ID + ")");
		}
	};

	// ==
	// == table events
	// ==

	public static final Map<String, String> TABLE_EVENTS_MAP = new LinkedHashMap<String, String>() {
		{
			// Schema for the three events tables. Start and end date-times are INTEGER columns.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_BARZ_ID, TYPE_INTEGER);
			put(COLUMN_NAME, TYPE_TEXT);
			put(COLUMN_SORT_NAME, TYPE_TEXT);
			put(COLUMN_DESCRIPTION, TYPE_TEXT);
			put(COLUMN_LATITUDE, TYPE_REAL);
			put(COLUMN_LONGITUDE, TYPE_REAL);
			put(COLUMN_LATITUDE_COSINE, TYPE_REAL);
			put(COLUMN_PHONE_NUMBER, TYPE_TEXT);
			put(COLUMN_URL, TYPE_TEXT);
			put(COLUMN_EMAIL, TYPE_TEXT);
			put(COLUMN_FACEBOOK_URL, TYPE_TEXT);
			put(COLUMN_COST, TYPE_TEXT);
			put(COLUMN_ADDRESS, TYPE_TEXT);
			put(COLUMN_TWITTER_NAME, TYPE_TEXT);
			put(COLUMN_TRIGGER_RADIUS, TYPE_INTEGER);
			put(COLUMN_START_DATETIME, TYPE_INTEGER);
			put(COLUMN_END_DATETIME, TYPE_INTEGER);
			put(COLUMN_TAGS, TYPE_TEXT);
			put(COLUMN_IMAGES, TYPE_TEXT);
			put(COLUMN_VIDEOS, TYPE_TEXT);
			put(COLUMN_AUDIOS, TYPE_TEXT);
			put(COLUMN_PARENT, TYPE_TEXT);
			put(COLUMN_DOWNLOADS, TYPE_INTEGER);
			put(COLUMN_BARZ_UUID, TYPE_TEXT);
			put(COLUMN_EXTERNAL_KEY, TYPE_TEXT);

			put(COLUMN_SUBNAME, TYPE_TEXT);

			put(COLUMN_LINKED_LOCATIONS, TYPE_TEXT);
			put(COLUMN_LINKED_EVENTS, TYPE_TEXT);
			put(COLUMN_LINKED_DEALS, TYPE_TEXT);
			put(COLUMN_LINKED_FEATURES, TYPE_TEXT);
			put(COLUMN_LINKED_MANIFESTS, TYPE_TEXT);
			put(COLUMN_STAMPED_TIMESTAMP, TYPE_INTEGER);
			put(COLUMN_EXPIRATION_DATE, TYPE_INTEGER);

			// Uniqueness spans id plus both date-times, so one event id may be stored several
			// times as long as each row has a different start or end. For example, (5, 100, 200)
			// and (5, 300, 400) can both exist.
			put(COLUMN_UNIQUE, "(" + COLUMN_BARZ_ID + "," + COLUMN_START_DATETIME
					+ "," + COLUMN_END_DATETIME + ")");
		}
	};

	// ==
	// == table deals
	// ==

	public static final Map<String, String> TABLE_DEALS_MAP = new LinkedHashMap<String, String>() {
		{
			// Schema for the three deals tables. Its column set closely follows the events map.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_BARZ_ID, TYPE_INTEGER);
			put(COLUMN_NAME, TYPE_TEXT);
			put(COLUMN_SORT_NAME, TYPE_TEXT);
			put(COLUMN_DESCRIPTION, TYPE_TEXT);
			put(COLUMN_LATITUDE, TYPE_REAL);
			put(COLUMN_LONGITUDE, TYPE_REAL);
			put(COLUMN_LATITUDE_COSINE, TYPE_REAL);
			put(COLUMN_PHONE_NUMBER, TYPE_TEXT);
			put(COLUMN_URL, TYPE_TEXT);
			put(COLUMN_ADDRESS, TYPE_TEXT);
			put(COLUMN_EMAIL, TYPE_TEXT);
			put(COLUMN_FACEBOOK_URL, TYPE_TEXT);
			put(COLUMN_TWITTER_NAME, TYPE_TEXT);
			put(COLUMN_TRIGGER_RADIUS, TYPE_INTEGER);
			put(COLUMN_START_DATETIME, TYPE_INTEGER);
			put(COLUMN_END_DATETIME, TYPE_INTEGER);
			put(COLUMN_TAGS, TYPE_TEXT);

			put(COLUMN_IMAGES, TYPE_TEXT);
			put(COLUMN_VIDEOS, TYPE_TEXT);
			put(COLUMN_AUDIOS, TYPE_TEXT);

			put(COLUMN_PARENT, TYPE_TEXT);
			put(COLUMN_DOWNLOADS, TYPE_INTEGER);
			put(COLUMN_BARZ_UUID, TYPE_TEXT);
			put(COLUMN_EXTERNAL_KEY, TYPE_TEXT);
			put(COLUMN_SUBNAME, TYPE_TEXT);

			put(COLUMN_LINKED_LOCATIONS, TYPE_TEXT);
			put(COLUMN_LINKED_EVENTS, TYPE_TEXT);
			put(COLUMN_LINKED_DEALS, TYPE_TEXT);
			put(COLUMN_LINKED_FEATURES, TYPE_TEXT);
			put(COLUMN_LINKED_MANIFESTS, TYPE_TEXT);
			put(COLUMN_STAMPED_TIMESTAMP, TYPE_INTEGER);
			put(COLUMN_EXPIRATION_DATE, TYPE_INTEGER);

			put(COLUMN_COUPON_REUSE, TYPE_TEXT);
			// Uses the same three-column key as events, so a deal id may repeat with different
			// time windows.
			put(COLUMN_UNIQUE, "(" + COLUMN_BARZ_ID + "," + COLUMN_START_DATETIME
					+ "," + COLUMN_END_DATETIME + ")");
		}
	};

	// ==
	// == table bookmarks
	// ==

	public static final Map<String, String> TABLE_BOOKMARKS_MAP = new LinkedHashMap<String, String>() {
		{
			// Schema for live_bookmarks. data_type separates bookmarks of different kinds.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_BARZ_ID, TYPE_INTEGER);
			put(COLUMN_NAME, TYPE_TEXT);
			put(COLUMN_DATA_TYPE, TYPE_TEXT);
			put(COLUMN_BARZ_UUID, TYPE_TEXT);
			put(COLUMN_THUMBNAIL_URL, TYPE_TEXT);
			// The key is (id, data_type), so the same numeric id may be bookmarked once per data
			// type.
			put(COLUMN_UNIQUE, "(" + COLUMN_BARZ_ID + "," + COLUMN_DATA_TYPE
					+ ")");
		}
	};

	// ==
	// == table saved registration data
	// ==

	public static final Map<String, String> TABLE_SAVED_REG_DATA_MAP = new LinkedHashMap<String, String>() {
		{
			// Schema for saved_reg_data. It holds one JSON text per form name.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_FORM_FILE_NAME, DB.TYPE_TEXT);
			put(COLUMN_FORM_DATA_JSON, DB.TYPE_TEXT);
			// At most one row per form_name.
			put(COLUMN_UNIQUE, "(" + COLUMN_FORM_FILE_NAME + ")");
		}
	};

	// ==
	// == table to_download
	// ==

	public static final Map<String, String> TABLE_TO_DOWNLOAD_MAP = new LinkedHashMap<String, String>() {
		{
			// Schema for to_download, where venue_id and type are INTEGER columns.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_URL, TYPE_TEXT);
			put(COLUMN_FILE_NAME, TYPE_TEXT);
			put(COLUMN_VENUE_ID, TYPE_INTEGER);
			put(COLUMN_PARENT_TYPE, TYPE_TEXT);
			put(COLUMN_TYPE, TYPE_INTEGER);
			// Each URL may be queued only once.
			put(COLUMN_UNIQUE, "(" + COLUMN_URL + ")");
		}
	};

	// ==
	// == table search history
	// ==

	public static final Map<String, String> TABLE_SEARCH_HISTORY_MAP = new LinkedHashMap<String, String>() {
		{
			// Schema for search_history, where time is an INTEGER column.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_TAGS, TYPE_TEXT);
			put(COLUMN_PHRASE, TYPE_TEXT);
			put(COLUMN_TIME, TYPE_INTEGER);
			// A row is identified by its tags text and phrase together, so the same phrase may
			// appear again with different tags.
			put(COLUMN_UNIQUE, "(" + COLUMN_TAGS + "," + COLUMN_PHRASE + ")");
		}
	};

	// ==
	// == tour stamps table
	// ==

	public static final Map<String, String> TABLE_STAMPS_MAP = new LinkedHashMap<String, String>() {
		{
			// The stamps schema has no UNIQUE entry, so the table itself allows rows with the same
			// identifier or time.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_TIME, TYPE_INTEGER);
			put(COLUMN_IDENTIFIER, TYPE_TEXT);
			put(COLUMN_IMAGE, TYPE_TEXT);
			put(COLUMN_PARENT, TYPE_TEXT);
			put(COLUMN_PARENT_NAME, TYPE_TEXT);
			put(COLUMN_REWARD_ID, TYPE_INTEGER);
		}
	};

	public static final Map<String, String> TABLE_REWARDS_MAP = new LinkedHashMap<String, String>() {
		{
			// The rewards schema has no UNIQUE entry either, and its status column is INTEGER
			// here, while the status table stores status as TEXT.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_EARNED_REWARD_TEXT, TYPE_TEXT);
			put(COLUMN_IDENTIFIER, TYPE_TEXT);
			put(COLUMN_REDEMPTION_DATE, TYPE_INTEGER);
			put(COLUMN_REDEMPTION_INSTRUCTION, TYPE_TEXT);
			put(COLUMN_REWARD_SUMMARY, TYPE_TEXT);
			put(COLUMN_STAMPS_REQUIRED, TYPE_INTEGER);
			put(COLUMN_STATUS, TYPE_INTEGER);
		}
	};

	public static final Map<String, String> TABLE_RELATIONS_MAP = new LinkedHashMap<String, String>() {
		{
			// Stores one link per row between an item (id, barz_type) and a related item
			// (barz_related_id, barz_related_type). There is no UNIQUE entry, so the same link can
			// be stored more than once.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_BARZ_ID, TYPE_INTEGER);
			put(COLUMN_BARZ_TYPE, TYPE_INTEGER);
			put(COLUMN_RELATED_ID, TYPE_INTEGER);
			put(COLUMN_BARZ_RELATED_TYPE, TYPE_INTEGER);
		}
	};

	public static final Map<String, String> TABLE_DEAL_REDEMPTIONS_MAP = new LinkedHashMap<String, String>() {
		{
			// Schema for deal_redemptions, keyed by the text uuid rather than the numeric id.
			put(COLUMN_ID, TYPE_ID);
			put(COLUMN_BARZ_UUID, TYPE_TEXT);
			put(COLUMN_LAST_REDEEMED, TYPE_INTEGER);
			// Allows one last_redeemed row per uuid.
			put(COLUMN_UNIQUE, "(" + COLUMN_BARZ_UUID + ")");
		}
	};
	
	/**
	 * Maps every table name to its schema map, with iteration in the order of the put calls below.
	 * Static fields initialise in textual order, so this field must stay below every map it
	 * references. Placed above them, it would store nulls. Many table names share one schema map
	 * instance, so a change to, for example, TABLE_TAGS_TAGS_MAP affects all fifteen *_tags
	 * tables.
	 */
	public final static Map<String, Map<String, String>> TABLES = new LinkedHashMap<String, Map<String, String>>() {
		{
			// The status table is listed first, ahead of the content tables.
			put(TABLE_STATUS, TABLE_STATUS_MAP);

			// Each data type is registered in live_, downloaded_ and temp_ form, and each form
			// reuses the same schema object.
			put(TABLE_LIVE_TAGS, TABLE_TAGS_MAP);
			put(TABLE_DOWNLOADED_TAGS, TABLE_TAGS_MAP);
			put(TABLE_TEMP_TAGS, TABLE_TAGS_MAP);

			put(TABLE_LIVE_MANIFESTS, TABLE_MANIFESTS_MAP);
			put(TABLE_DOWNLOADED_MANIFESTS, TABLE_MANIFESTS_MAP);
			put(TABLE_TEMP_MANIFESTS, TABLE_MANIFESTS_MAP);

			put(TABLE_LIVE_MANIFESTS_TAGS, TABLE_TAGS_TAGS_MAP);
			put(TABLE_DOWNLOADED_MANIFESTS_TAGS, TABLE_TAGS_TAGS_MAP);
			put(TABLE_TEMP_MANIFESTS_TAGS, TABLE_TAGS_TAGS_MAP);

			put(TABLE_LIVE_LOCATIONS, TABLE_LOCATIONS_MAP);
			put(TABLE_DOWNLOADED_LOCATIONS, TABLE_LOCATIONS_MAP);
			put(TABLE_TEMP_LOCATIONS, TABLE_LOCATIONS_MAP);

			put(TABLE_LIVE_LOCATIONS_TAGS, TABLE_TAGS_TAGS_MAP);
			put(TABLE_DOWNLOADED_LOCATIONS_TAGS, TABLE_TAGS_TAGS_MAP);
			put(TABLE_TEMP_LOCATIONS_TAGS, TABLE_TAGS_TAGS_MAP);

			put(TABLE_LIVE_FEATURES, TABLE_FEATURES_MAP);
			put(TABLE_DOWNLOADED_FEATURES, TABLE_FEATURES_MAP);
			put(TABLE_TEMP_FEATURES, TABLE_FEATURES_MAP);

			put(TABLE_LIVE_FEATURES_TAGS, TABLE_TAGS_TAGS_MAP);
			put(TABLE_DOWNLOADED_FEATURES_TAGS, TABLE_TAGS_TAGS_MAP);
			put(TABLE_TEMP_FEATURES_TAGS, TABLE_TAGS_TAGS_MAP);

			put(TABLE_LIVE_EVENTS, TABLE_EVENTS_MAP);
			put(TABLE_DOWNLOADED_EVENTS, TABLE_EVENTS_MAP);
			put(TABLE_TEMP_EVENTS, TABLE_EVENTS_MAP);

			put(TABLE_LIVE_EVENTS_TAGS, TABLE_TAGS_TAGS_MAP);
			put(TABLE_DOWNLOADED_EVENTS_TAGS, TABLE_TAGS_TAGS_MAP);
			put(TABLE_TEMP_EVENTS_TAGS, TABLE_TAGS_TAGS_MAP);

			put(TABLE_LIVE_DEALS, TABLE_DEALS_MAP);
			put(TABLE_DOWNLOADED_DEALS, TABLE_DEALS_MAP);
			put(TABLE_TEMP_DEALS, TABLE_DEALS_MAP);

			put(TABLE_LIVE_DEALS_TAGS, TABLE_TAGS_TAGS_MAP);
			put(TABLE_DOWNLOADED_DEALS_TAGS, TABLE_TAGS_TAGS_MAP);
			put(TABLE_TEMP_DEALS_TAGS, TABLE_TAGS_TAGS_MAP);

			// The unprefixed tables and live_bookmarks have a single copy each.
			put(TABLE_TO_DOWNLOAD, TABLE_TO_DOWNLOAD_MAP);
			put(TABLE_SEARCH_HISTORY, TABLE_SEARCH_HISTORY_MAP);
			put(TABLE_LIVE_BOOKMARKS, TABLE_BOOKMARKS_MAP);
			put(TABLE_SAVED_REG_DATA, TABLE_SAVED_REG_DATA_MAP);
			put(TABLE_STAMPS, TABLE_STAMPS_MAP);
			put(TABLE_REWARDS, TABLE_REWARDS_MAP);
			put(TABLE_RELATIONS, TABLE_RELATIONS_MAP);
			put(TABLE_DEAL_REDEMPTIONS, TABLE_DEAL_REDEMPTIONS_MAP);
		}
	};
}
