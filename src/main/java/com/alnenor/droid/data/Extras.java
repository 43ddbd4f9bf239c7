/*
 * Defines a flat set of public string constants that act as key names; the class has no state or
 * behavior, and its private constructor keeps it from being created. Most values take the form of
 * a key name, an at sign, then this class's package name. Later groups put the package name first,
 * and a few use other separators or suffixes. Code matches on the string value, not the field
 * name, so a field can be renamed freely, but changing a value changes the key itself. No two
 * values shown are equal, and a new constant must keep it that way so that two keys never collide.
 */
package com.alnenor.droid.data;

/**
 * Marked final and given only a private constructor, so it can be neither subclassed nor
 * instantiated; every member is a static constant read directly as Extras.NAME.
 */
public final class Extras {
	private Extras() {
	} // enforces non-instantiability

	/**
	 * Keys in this first block take the form NAME@package; for example, EXTRA_IDS is the field
	 * name followed by an at sign and the package of this class.
	 */
	public static final String EXTRA_IDS = "EXTRA_IDS@com.alnenor.droid.data";
	public static final String EXTRA_FRAMED = "EXTRA_FRAMED@com.alnenor.droid.data";
	public static final String EXTRA_FRAMED_STATE = "EXTRA_FRAMED_STATE@com.alnenor.droid.data";
	/**
	 * The value leaves out the EXTRA_ prefix that the field name carries, so searching the code by
	 * value needs LINK_PAGE, not EXTRA_LINK_PAGE.
	 */
	public static final String EXTRA_LINK_PAGE = "LINK_PAGE@com.alnenor.droid.data";
	public static final String EXTRA_REGISTER = "EXTRA_REGISTER@com.alnenor.droid.data";
	public static final String EXTRA_TAGS = "EXTRA_TAGS@com.alnenor.droid.data";
	public static final String EXTRA_CAMPAIGN_TAGS = "EXTRA_CAMPAIGN_TAGS@com.alnenor.droid.data";
	/**
	 * Unlike its neighbors, both the field name and the value lack the EXTRA_ prefix; the value is
	 * still distinct from those of EXTRA_TAGS and TAGS.
	 */
	public static final String ORIGINAL_TAGS = "ORIGINAL_TAGS@com.alnenor.droid.data";
	/**
	 * Uses a dot instead of an at sign and ends in a different package path plus EXTRA_TAGS, so it
	 * is a separate key from EXTRA_TAGS and EXTRA_ALL_TAGS despite the shared text.
	 */
	public static final String TAGS = "TAGS.com.barz.droid.data.EXTRA_TAGS";
	public static final String EXTRA_CAMPAIGN_IDS = "EXTRA_CAMPAIGN_IDS@com.alnenor.droid.data";
	public static final String EXTRA_CONTEST = "EXTRA_CONTEST@com.alnenor.droid.data";
	public static final String EXTRA_CONTEST_ID = "EXTRA_CONTEST_ID@com.alnenor.droid.data";
	public static final String EXTRA_CAMPAIGN_ID = "EXTRA_CAMPAIGN_ID@com.alnenor.droid.data";
	public static final String EXTRA_CAMPAIGN = "EXTRA_CAMPAIGN@com.alnenor.droid.data";
	public static final String EXTRA_PLACE = "EXTRA_PLACE@com.alnenor.droid.data";
	public static final String EXTRA_PLACES = "EXTRA_PLACES@com.alnenor.droid.data";
	public static final String EXTRA_PACKAGE_ID = "EXTRA_PACKAGE_ID@com.alnenor.droid.data";
	public static final String EXTRA_POSTCARD = "EXTRA_POSTCARD@com.alnenor.droid.data";
	public static final String EXTRA_IS_SUBPAGE = "EXTRA_IS_SUBPAGE@com.alnenor.droid.data";
	public static final String EXTRA_POSTCARD_STATE = "EXTRA_POSTCARD_STATE@com.alnenor.droid.data";
	public static final String EXTRA_LAUNCHER = "EXTRA_LAUNCHER@com.alnenor.droid.data";
	public static final String EXTRA_SHOW_NAVIGATION_DRAWER = "EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data";
	public static final String EXTRA_SORT_TYPE = "EXTRA_SORT_TYPE@com.alnenor.droid.data";
	public static final String EXTRA_PAGE = "EXTRA_PAGE@com.alnenor.droid.data";
	public static final String EXTRA_FILE = "EXTRA_FILE@com.alnenor.droid.data";
	public static final String EXTRA_HTML = "EXTRA_HTML@com.alnenor.droid.data";
	public static final String EXTRA_CITY = "EXTRA_CITY@com.alnenor.droid.data";
	public static final String EXTRA_ZOOM_SPAN = "EXTRA_ZOOM_SPAN@com.alnenor.droid.data";
	public static final String EXTRA_DEAL = "EXTRA_DEAL@com.alnenor.droid.data";
	public static final String EXTRA_BOOKMARK = "EXTRA_BOOKMARK@com.alnenor.droid.data";
	public static final String EXTRA_LOYALTYCARD = "EXTRA_LOYALTYCARD@com.alnenor.droid.data";
	public static final String EXTRA_NOMINEE = "EXTRA_NOMINEE@com.alnenor.droid.data";
	public static final String EXTRA_NOMINEEABLE = "EXTRA_NOMINEEABLE@com.alnenor.droid.data";
	public static final String EXTRA_NOMINEE_ID = "EXTRA_NOMINEE_ID@com.alnenor.droid.data";
	public static final String EXTRA_URI = "EXTRA_URI@com.alnenor.droid.data";
	public static final String EXTRA_COMMAND = "EXTRA_COMMAND@com.alnenor.droid.data";
	public static final String EXTRA_STAMP_COUNT = "EXTRA_STAMP_COUNT@com.alnenor.droid.data";
	public static final String EXTRA_DIALOG = "EXTRA_DIALOG@com.alnenor.droid.data";
	public static final String EXTRA_RES_ID = "EXTRA_RES_ID@com.alnenor.droid.data";
	public static final String EXTRA_PLACE_URL = "EXTRA_PLACE_URL@com.alnenor.droid.data";
	public static final String EXTRA_OBJECT_URL = "EXTRA_OBJECT_URL@com.alnenor.droid.data";
	public static final String EXTRA_RAW_URL = "EXTRA_RAW_URL@com.alnenor.droid.data";
	public static final String EXTRA_TABLE_URL = "EXTRA_TABLE_URL@com.alnenor.droid.data";
	public static final String EXTRA_RETURN_WHEN_URL_CHANGES = "EXTRA_RETURN_WHEN_URL_CHANGES@com.alnenor.droid.data";
	public static final String EXTRA_FEATURE = "EXTRA_FEATURE@com.alnenor.droid.data";
	public static final String EXTRA_SPLASH = "EXTRA_SPLASH@com.alnenor.droid.data";
	/**
	 * The separator before the package name here is an underscore rather than an at sign, so a
	 * lookup written with the usual NAME@package form would not match this key.
	 */
	public static final String EXTRA_LOCATION = "EXTRA_LOCATION_com.alnenor.droid.data";
	public static final String EXTRA_NODES_IDS = "EXTRA_NODES_IDS@com.alnenor.droid.data";
	public static final String EXTRA_BARZ_SERVICE_COMMAND = "EXTRA_BARZ_SERVICE_COMMAND@com.alnenor.droid.data";
	public static final String EXTRA_INTERSTITIAL_KEY = "EXTRA_INTERSTITIAL_KEY@com.alnenor.droid.data";
	public static final String EXTRA_AD_KEY = "EXTRA_AD_KEY@com.alnenor.droid.data";
	public static final String EXTRA_ANIMATE = "EXTRA_ANIMATE@com.alnenor.droid.data";
	public static final String EXTRA_ASSET = "EXTRA_ASSET@com.alnenor.droid.data";
	public static final String EXTRA_STOP = "EXTRA_STOP@com.alnenor.droid.data";
	public static final String EXTRA_TIME = "EXTRA_TIME@com.alnenor.droid.data";
	public static final String EXTRA_CALLER = "EXTRA_CALLER@com.alnenor.droid.data";
	public static final String EXTRA_INDEX = "EXTRA_INDEX@com.alnenor.droid.data";
	public static final String EXTRA_POSITION = "EXTRA_POSITION@com.alnenor.droid.data";

	/**
	 * These two keys use a dot separator and a package suffix that differs from the rest of the
	 * class; keep the exact strings, since matching is by value.
	 */
	public static final String EXTRA_MANIFEST = "EXTRA_MANIFEST.com.barz.droid.data";
	public static final String EXTRA_MANIFEST_ID = "EXTRA_MANIFEST_ID.com.barz.droid.data";

	public static final String EXTRA_IS_ABOUT = "EXTRA_IS_ABOUT@com.alnenor.droid.data";
	public static final String EXTRA_IS_REWARD = "EXTRA_IS_REWARD@com.alnenor.droid.data";
	public static final String EXTRA_FILE_NAME = "EXTRA_FILE_NAME@com.alnenor.droid.data";
	public static final String EXTRA_RSS_URL = "EXTRA_RSS_URL@com.alnenor.droid.data";
	public static final String EXTRA_RSS_FEEDCONTENT = "EXTRA_RSS_FEEDCONTENT@com.alnenor.droid.data";
	public static final String EXTRA_REWARD_ID = "EXTRA_REWARD_ID@com.alnenor.droid.data";
	public static final String EXTRA_FACEBOOK_SHARE_TYPE = "EXTRA_FACEBOOK_SHARE_TYPE@com.alnenor.droid.data";
	public static final String EXTRA_TWITTER_TEXT = "EXTRA_TWITTER_TEXT@com.alnenor.droid.data";
	public static final String EXTRA_INITIAL_TWITTER_TEXT = "EXTRA_INITIAL_TWITTER_TEXT@com.alnenor.droid.data";

	public static final String EXTRA_FROM_DATA_TABLE = "EXTRA_FROM_DATA_TABLE@com.alnenor.droid.data";
	/**
	 * The value drops the EXTRA_ prefix and reads FORM_NAME before the at sign.
	 */
	public static final String EXTRA_FORM_NAME = "FORM_NAME@com.alnenor.droid.data";

	/**
	 * This value carries both the at-sign package part and a trailing .EXTRA_TAGS, making it
	 * longer than the usual pattern but still distinct from every other key.
	 */
	public static final String EXTRA_ALL_TAGS = "EXTRA_ALL_TAGS@com.alnenor.droid.data.EXTRA_TAGS";
	public static final String EXTRA_SCREEN_STARTUP = "EXTRA_SCREEN_STARTUP@com.alnenor.droid.data";

	public static final String EXTRA_TYPE = "EXTRA_TYPE@com.alnenor.droid.data";
	public static final String EXTRA_SHARE_TEXT = "EXTRA_SHARE_TEXT@com.alnenor.droid.data";
	public static final String EXTRA_BEHAVIOR_TYPE = "EXTRA_BEHAVIOR_TYPE@com.alnenor.droid.data";
	public static final String EXTRA_PHRASE = "EXTRA_PHRASE@com.alnenor.droid.data";
	public static final String EXTRA_FROM = "EXTRA_FROM@com.alnenor.droid.data";

	/**
	 * From here on the keys reverse the order, with the package name first and the key name after
	 * a dot, as in the package followed by .EXTRA_TOUR_ID.
	 */
	public final static String EXTRA_TOUR_ID = "com.alnenor.droid.data.EXTRA_TOUR_ID";
	public final static String EXTRA_EVENT_TYPE = "com.alnenor.droid.data.EXTRA_EVENT_TYPE";

	public final static String EXTRA_STATE_TYPE = "com.alnenor.droid.data.EXTRA_STATE_TYPE";
	public final static String EXTRA_PARENT_ID = "com.alnenor.droid.data.EXTRA_PARENT_ID";
	public final static String EXTRA_TITLE = "com.alnenor.droid.data.EXTRA_TITLE";
	public final static String EXTRA_EVENT = "com.alnenor.droid.data.EXTRA_EVENT";
	/**
	 * EXTRA_ID and EXTRA_IDS above are different keys in both text and layout: one puts the
	 * package first, the other puts it last.
	 */
	public final static String EXTRA_ID = "com.alnenor.droid.data.EXTRA_ID";
	public final static String EXTRA_DATA_TABLE = "com.alnenor.droid.data.EXTRA_DATA_TABLE";
	public final static String EXTRA_IS_SEQUENTIAL = "com.alnenor.droid.data.EXTRA_IS_SEQUENTIAL";

	public final static String EXTRA_IS_EVENT = "com.alnenor.droid.data.EXTRA_IS_EVENT";
	public final static String EXTRA_KILL = "com.alnenor.droid.data.EXTRA_KILL";

	public final static String EXTRA_EVENT_ID = "com.alnenor.droid.data.EXTRA_EVENT_ID";
	public final static String EXTRA_CATEGORY_TYPE = "com.alnenor.droid.data.EXTRA_CATEGORY_TYPE";
	/**
	 * The key text after the package drops the EXTRA_ prefix, as does EXTRA_CATEGORY_NAME below.
	 */
	public final static String EXTRA_CATEGORY_ID = "com.alnenor.droid.data.CATEGORY_ID";
	public final static String EXTRA_CATEGORY_NAME = "com.alnenor.droid.data.CATEGORY_NAME";
	public static final String EXTRA_PHOTO_URL = "com.alnenor.droid.data.EXTRA_PHOTO_URL";
	public static final String EXTRA_URL = "com.alnenor.droid.data.EXTRA_URL";
	/**
	 * The field is named for location type, but its value ends in EXTRA_POI_TYPE; code that reads
	 * or writes this key must use the constant, not a string built from the field name.
	 */
	public final static String EXTRA_LOCATION_TYPE = "com.alnenor.droid.data.EXTRA_POI_TYPE";
	public final static String EXTRA_LOCATION_ID = "com.alnenor.droid.data.EXTRA_LOCATION_ID";
	public final static String EXTRA_LOCATION_NAME = "com.alnenor.droid.data.EXTRA_LOCATION_NAME";
	public final static String EXTRA_DEAL_TYPE = "com.alnenor.droid.data.EXTRA_DEAL_TYPE";
	public final static String EXTRA_MAP_TYPE = "com.alnenor.droid.data.EXTRA_MAP_TYPE";
	public final static String EXTRA_START_DATE_TIME = "com.alnenor.droid.data.EXTRA_START_DATE_TIME";
	public final static String EXTRA_END_DATE_TIME = "com.alnenor.droid.data.EXTRA_END_DATE_TIME";
	public final static String EXTRA_VENUE_ID = "com.alnenor.droid.data.EXTRA_VENUE_ID";

	public final static String EXTRA_SINGLE_ITEM_ON_MAP = "com.alnenor.droid.data.EXTRA_SINGLE_ITEM_ON_MAP";

	// Tabs
	public final static String EXTRA_TAB_TAG = "com.alnenor.droid.data.EXTRA_TAB_TAG";
	/**
	 * Together with EXTRA_TAB_TAG above, these keys sit under the Tabs heading and share the
	 * package-first layout.
	 */
	public final static String EXTRA_TAB_CLASS = "com.alnenor.droid.data.EXTRA_TAB_CLASS";
	public final static String EXTRA_GALLERY = "com.alnenor.droid.data.EXTRA_GALLERY";

	/**
	 * The last two keys also follow the package-first layout; a new key may use either layout so
	 * long as its value is unique in this class.
	 */
	public static final String EXTRA_PACKAGE_INFO = "com.alnenor.droid.data.EXTRA_PACKAGE_INFO";
	public static final String EXTRA_UPDATE_TOUR = "com.alnenor.droid.data.EXTRA_UPDATE_TOUR";
}
