/*
 * Holds the shared names for the app's local database: file name and version, table names, column
 * names and node type lists. NODE_MAPPINGS ties each node column name to the Java type its value
 * must have. putContentValue looks a key up there and writes the value into ContentValues with the
 * matching typed put, skipping keys the map lacks. nodeHasKey answers the same membership question
 * in advance. The nested Columns class repeats most COLUMN_ names under camel-case aliases.
 */
package com.alnenor.droid.data;

import android.content.ContentValues;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every member is static and each constant is a compile-time String or int, so javac copies the
 * value into every class that reads it.
 */
public class BofDB {

  /********************
   *
   * Database constants.
   *
   ********************/
  public static final int INVALID_NID = -1;
  
  public static final int DATABASE_VERSION = 510;
  public static final String DATABASE = "nodes2.db";

  /**
   * Table names go into SQL as written; changing one points the code at another table name but
   * does not rename a table already in a device's database file.
   */
  public static final String TABLE_NODES = "nodes";
  public static final String TABLE_CAMPAIGNS = "campaigns";
  public static final String TABLE_CONTESTS = "contests";
  public static final String TABLE_LOCAL_STATUS = "localstatus";
  public static final String TABLE_USER_INFO = "userinfo";
  public static final String TABLE_STAMPS = "stamps";
  public static final String TABLE_REDEEMED_CARDS = "redeemedcards";

  public static final String TABLE_VOTING = "voting";

  // Nomination related tables.
  public static final String TABLE_NOMINATIONS = "nominations";
  public static final String TABLE_NOMINEES = "nominees";

  // Tag related tables.
  public static final String TABLE_NODE_TAGS = "node_tags";
  public static final String TABLE_CAMPAIGN_TAGS = "campaign_tags";

  // Voting Tables
  public static final String TABLE_LOCAL_VOTES = "local_votes";

  /**
   * _id is the column name Android's CursorAdapter requires in a cursor; COLUMN_REDEEMED_ID and
   * Columns.RedeemedId use the same string.
   */
  public static final String COLUMN_ANDROID_ID = "_id";
  /**
   * Mapped as Integer, so a nid given to putContentValue must be a boxed Integer; INVALID_NID, an
   * int, boxes to exactly that type.
   */
  public static final String COLUMN_NID = "nid";
  public static final String COLUMN_LATITUDE = "latitude";
  public static final String COLUMN_LONGITUDE = "longitude";
  /**
   * post_date has no NODE_MAPPINGS entry, so putContentValue drops it and nodeHasKey returns false
   * for it.
   */
  public static final String COLUMN_POST_DATE = "post_date";
  public static final String COLUMN_CAMPAIGN = "campaign";
  public static final String COLUMN_CAMPAIGN_CATEGORY = "campaign_category";
  public static final String COLUMN_NODE_UUID = "node_uuid";
  public static final String COLUMN_RESULT = "result";
  /**
   * The nomination, voting and reporting start and end columns are mapped as Long, so
   * putContentValue accepts only a boxed Long for them.
   */
  public static final String COLUMN_VOTING_START = "voting_start";
  public static final String COLUMN_VOTING_END = "voting_end";
  public static final String COLUMN_REPORTING_START = "reporting_start";
  public static final String COLUMN_REPORTING_END = "reporting_end";
  public static final String COLUMN_NOMINATION_START = "nomination_start";
  public static final String COLUMN_NOMINATION_END = "nomination_end";
  public static final String COLUMN_PARENT_CAMPAIGN_CATEGORY = "parent_campaign_category";
  public static final String COLUMN_PHONE = "phone";
  public static final String COLUMN_SECONDARY_IMAGES = "secondary_images";
  public static final String COLUMN_TWITTER_ID = "twitter_id";
  public static final String COLUMN_URL = "url";
  public static final String COLUMN_SHARING_URL = "sharing_url";
  public static final String COLUMN_EXTERNAL_URL = "external_url";
  public static final String COLUMN_AUDIO = "audio";
  public static final String COLUMN_VIDEO = "video";
  public static final String COLUMN_RELATIONSHIPS = "relationships";
  public static final String COLUMN_CLEAN_BODY = "clean_body";
  public static final String COLUMN_FACEBOOK_PAGE = "facebook_page";
  /**
   * facebook_url, unlike facebook_page, is not in NODE_MAPPINGS and is dropped by putContentValue.
   */
  public static final String COLUMN_FACEBOOK_URL = "facebook_url";
  public static final String COLUMN_DAYS_BETWEEN_REUSE = "days_between_reuse";
  public static final String COLUMN_PRICE = "price";
  public static final String COLUMN_TIME = "time";
  public static final String COLUMN_TRIGGER_RADIUS = "trigger_radius";
  public static final String COLUMN_LANGUAGE = "language";
  public static final String COLUMN_NOMINEE= "nominee";
  public static final String COLUMN_PUBLISH_ON= "publish_on";
  public static final String COLUMN_UNPUBLISH_ON= "unpublish_on";
  public static final String COLUMN_PASSPORT_ACCESS_CODE = "passport_access_code";
  /**
   * loyaltycard_nid, location_nid and code_uuid are outside NODE_MAPPINGS; stamped_at, listed
   * between them, is mapped as Long.
   */
  public static final String COLUMN_LOYALTYCARD_NID = "loyaltycard_nid";
  public static final String COLUMN_LOCATION_NID = "location_nid";
  public static final String COLUMN_STAMPED_TIMESTAMP = "stamped_at";
  public static final String COLUMN_CODE_UUID = "code_uuid";
  /**
   * sticky, include_suggested_order and has_opening_hours are mapped as Integer, so a Boolean
   * value makes putContentValue throw ClassCastException.
   */
  public static final String COLUMN_STICKY = "sticky";
  public static final String COLUMN_INCLUDE_SUGGESTED_ORDER = "include_suggested_order";
  public static final String COLUMN_HAS_OPENING_HOURS = "has_opening_hours";
  public static final String COLUMN_MISSING_STAMP_IMAGE = "missing_stamp_image";

  /**
   * Of this group, user_id, vid, uuid, pass, published and tag have no NODE_MAPPINGS entry; the
   * rest are mapped.
   */
  public static final String COLUMN_USER_ID = "user_id";
  public static final String COLUMN_TYPE = "type";
  public static final String COLUMN_TITLE = "title";
  public static final String COLUMN_SUBTITLE = "subtitle";
  public static final String COLUMN_ADDRESS = "address";
  public static final String COLUMN_IMAGE = "image";
  public static final String COLUMN_IMAGES = "images";
  public static final String COLUMN_EMAIL = "email";
  public static final String COLUMN_BODY = "body";
  public static final String COLUMN_VID = "vid";
  public static final String COLUMN_UUID = "uuid";
  public static final String COLUMN_PASS = "pass";
  public static final String COLUMN_PUBLISHED = "published";
  public static final String COLUMN_TAG = "tag";
  public static final String COLUMN_TAGS = "tags";
  public static final String COLUMN_CONTENTS = "contents";
  public static final String COLUMN_NOMINATIONS = "nominations";
  public static final String COLUMN_FLAT_CATS = "flat_cats";
  public static final String COLUMN_SORT_ORDER = "sort_order";
  public static final String COLUMN_LINK_TYPE = "link_type";
  public static final String COLUMN_INTERNAL_URL = "internal_url";
  /**
   * The protected constants can be reached by these names only from this package and subclasses,
   * but Columns re-exports most of them publicly, e.g. Columns.HomeTeam.
   */
  protected static final String COLUMN_HOME_TEAM= "home_team";
  protected static final String COLUMN_VISITING_TEAM = "visiting_team";
  protected static final String COLUMN_HOME_PERIODS = "home_periods";
  protected static final String COLUMN_VISITOR_PERIODS = "visitor_periods";
  public static final String COLUMN_HOME_OVERTIME = "home_overtime";
  protected static final String COLUMN_VISITOR_OVERTIME = "visitor_overtime";
  protected static final String COLUMN_HOME_SCORE = "home_score";
  protected static final String COLUMN_VISITOR_SCORE = "visitor_score";
  protected static final String COLUMN_WINNER = "winner";

  // JSON Specific Fields.
  protected static final String COLUMN_ACRONYM = "acronym";
  /**
   * lon and lat differ from the latitude and longitude names and are not in NODE_MAPPINGS, so
   * putContentValue ignores values under these keys.
   */
  public static final String COLUMN_LNG = "lon";
  public static final String COLUMN_LAT = "lat";
  protected static final String COLUMN_PRIMARY_COLOR = "primary_color";
  protected static final String COLUMN_SECONDARY_COLOR = "secondary_color";
  protected static final String COLUMN_RANK= "rank";

  // Game specific columns
  protected static final String COLUMN_GAME_TYPE = "game_type";
  protected static final String COLUMN_ONE_TIME_START = "one_time_start";
  protected static final String COLUMN_ONE_TIME_END = "one_time_end";

  // Location Specific columns
  public static final String COLUMN_PARENTS = "parents";
  /**
   * children has no NODE_MAPPINGS entry while parents and opening_hours do, so only those two get
   * through putContentValue.
   */
  public static final String COLUMN_CHILDREN = "children";
  public static final String COLUMN_OPENING_HOURS = "opening_hours";

  // Loyalty card columns
  public static final String COLUMN_REDEMPTION_INSTRUCTIONS = "redemption_instructions";
  public static final String COLUMN_FREQUENCY = "frequency";
  public static final String COLUMN_FREQUENCY_PER = "frequency_per";
  public static final String COLUMN_LOCATIONS = "locations";
  public static final String COLUMN_REQUIRED_STAMPS = "required_stamps";
  public static final String COLUMN_REWARD_DESCRIPTION = "reward_description";
  public static final String COLUMN_STAMP_IMAGE = "stamp_image";
  public static final String COLUMN_LOYALTY_CODES = "loyalty_codes";
  public static final String COLUMN_RULES_AND_REGULATIONS = "rules_and_regulations";

  // Redeemed card columns
  public static final String COLUMN_REDEEMED_ID = "_id";
  public static final String COLUMN_EARNED_ON = "earned_on";
  public static final String COLUMN_STAMPED_ON = "stamped_on";
  public static final String COLUMN_REDEEMED_ON = "redeemed_on";
  public static final String COLUMN_STAMP_COUNT = "stamp_count";

  // Author columns
  public static final String COLUMN_AUTHOR_NAME = "author_name";
  public static final String COLUMN_AUTHOR_UUID = "author_uuid";

  // Data type of each node column, used when filling ContentValues.
  public static enum ObjectType { String, Integer, Long, Double, Float };
  /**
   * An anonymous LinkedHashMap subclass whose instance initializer runs the puts, so iteration
   * follows the order below. Each key appears once; putting a key a second time would replace its
   * type but keep its position.
   */
  public static final Map<String,ObjectType> NODE_MAPPINGS = new LinkedHashMap<String,ObjectType>() {{
    put(COLUMN_ANDROID_ID, ObjectType.Integer);
    put(COLUMN_TYPE, ObjectType.String);
    put(COLUMN_TITLE, ObjectType.String);
    put(COLUMN_SUBTITLE, ObjectType.String);
    put(COLUMN_ADDRESS, ObjectType.String);
    put(COLUMN_BODY, ObjectType.String);
    put(COLUMN_CAMPAIGN, ObjectType.Integer);
    put(COLUMN_CAMPAIGN_CATEGORY, ObjectType.Integer);
    put(COLUMN_EMAIL, ObjectType.String);
    put(COLUMN_IMAGE, ObjectType.String);
    put(COLUMN_LANGUAGE, ObjectType.String);
    put(COLUMN_LATITUDE, ObjectType.Double);
    put(COLUMN_LONGITUDE, ObjectType.Double);
    put(COLUMN_NID, ObjectType.Integer);
    put(COLUMN_NOMINATION_START, ObjectType.Long);
    put(COLUMN_NOMINATION_END, ObjectType.Long);
    put(COLUMN_VOTING_START, ObjectType.Long);
    put(COLUMN_VOTING_END, ObjectType.Long);
    put(COLUMN_REPORTING_START, ObjectType.Long);
    put(COLUMN_REPORTING_END, ObjectType.Long);
    put(COLUMN_NOMINATIONS, ObjectType.String);
    put(COLUMN_PARENT_CAMPAIGN_CATEGORY, ObjectType.Integer);
    put(COLUMN_PHONE, ObjectType.String);
    put(COLUMN_SECONDARY_IMAGES, ObjectType.String);
    put(COLUMN_TWITTER_ID, ObjectType.String);
    put(COLUMN_URL, ObjectType.String);
    put(COLUMN_SHARING_URL, ObjectType.String);
    put(COLUMN_AUDIO, ObjectType.String);
    put(COLUMN_VIDEO, ObjectType.String);
    put(COLUMN_NODE_UUID, ObjectType.String);
    put(COLUMN_RESULT, ObjectType.Integer);
    put(COLUMN_CLEAN_BODY, ObjectType.String);
    put(COLUMN_DAYS_BETWEEN_REUSE, ObjectType.Integer);
    put(COLUMN_PRICE, ObjectType.String);
    put(COLUMN_TIME, ObjectType.String);
    put(COLUMN_TRIGGER_RADIUS, ObjectType.Integer);
    put(COLUMN_TAGS, ObjectType.String);
    put(COLUMN_RELATIONSHIPS, ObjectType.String);
    put(COLUMN_FACEBOOK_PAGE, ObjectType.String);
    put(COLUMN_NOMINEE, ObjectType.Integer);
    put(COLUMN_PUBLISH_ON, ObjectType.Long);
    put(COLUMN_UNPUBLISH_ON, ObjectType.Long);
    put(COLUMN_PASSPORT_ACCESS_CODE, ObjectType.String);
    put(COLUMN_STAMPED_TIMESTAMP, ObjectType.Long);
    put(COLUMN_CONTENTS, ObjectType.String);
    put(COLUMN_FLAT_CATS, ObjectType.String);
    put(COLUMN_STICKY, ObjectType.Integer);
    put(COLUMN_INCLUDE_SUGGESTED_ORDER, ObjectType.Integer);
    put(COLUMN_SORT_ORDER, ObjectType.String);
    put(COLUMN_HAS_OPENING_HOURS, ObjectType.Integer);
    put(COLUMN_OPENING_HOURS, ObjectType.String);

    // link_type, external_url, internal_url and the acronym, colour and rank entries after them
    // are all String.
    put(COLUMN_LINK_TYPE, ObjectType.String);
    put(COLUMN_EXTERNAL_URL, ObjectType.String);
    put(COLUMN_INTERNAL_URL, ObjectType.String);
    put(COLUMN_ACRONYM, ObjectType.String);
    put(COLUMN_PRIMARY_COLOR, ObjectType.String);
    put(COLUMN_SECONDARY_COLOR, ObjectType.String);
    put(COLUMN_RANK, ObjectType.String);

    // Game Specific
    put(COLUMN_HOME_OVERTIME, ObjectType.String);
    put(COLUMN_HOME_PERIODS, ObjectType.String);
    put(COLUMN_HOME_SCORE, ObjectType.String);
    put(COLUMN_HOME_TEAM, ObjectType.Integer);
    put(COLUMN_VISITING_TEAM, ObjectType.Integer);
    put(COLUMN_VISITOR_OVERTIME, ObjectType.String);
    put(COLUMN_VISITOR_PERIODS, ObjectType.String);
    put(COLUMN_VISITOR_SCORE, ObjectType.String);
    put(COLUMN_ONE_TIME_START, ObjectType.Long);
    put(COLUMN_ONE_TIME_END, ObjectType.Long);
    put(COLUMN_WINNER, ObjectType.String);
    put(COLUMN_GAME_TYPE, ObjectType.String);

    // Location Specific fields.
    put(COLUMN_PARENTS, ObjectType.String);

    // Loyalty Cards
    put(COLUMN_IMAGES, ObjectType.String);
    put(COLUMN_REDEMPTION_INSTRUCTIONS, ObjectType.String);
    put(COLUMN_FREQUENCY, ObjectType.Integer);
    put(COLUMN_FREQUENCY_PER, ObjectType.String);
    put(COLUMN_LOCATIONS, ObjectType.String);
    put(COLUMN_REQUIRED_STAMPS, ObjectType.Integer);
    put(COLUMN_REWARD_DESCRIPTION, ObjectType.String);
    put(COLUMN_STAMP_IMAGE, ObjectType.String);
    put(COLUMN_MISSING_STAMP_IMAGE, ObjectType.String);
    put(COLUMN_LOYALTY_CODES, ObjectType.String);
    put(COLUMN_RULES_AND_REGULATIONS, ObjectType.String);

    // Author
    put(COLUMN_AUTHOR_NAME, ObjectType.String);
    put(COLUMN_AUTHOR_UUID, ObjectType.String);
  }};
  
  /**
   * Camel-case aliases for column names; the private constructor stops anyone from creating an
   * instance.
   */
  public static final class Columns {
    private Columns() {}
    
    /**
     * These two are literals equal to COLUMN_AUTHOR_NAME and COLUMN_AUTHOR_UUID, not references,
     * so editing one does not change the other.
     */
    public static final String AuthorName = "author_name";
    public static final String AuthorUuid = "author_uuid";
    public static final String Acronym = COLUMN_ACRONYM;
    public static final String Address = COLUMN_ADDRESS;
    public static final String Audio = COLUMN_AUDIO;
    public static final String Body = COLUMN_BODY;
    public static final String Campaign = COLUMN_CAMPAIGN;
    public static final String CampaignCategory = COLUMN_CAMPAIGN_CATEGORY;
    public static final String CleanBody = COLUMN_CLEAN_BODY;
    public static final String Contents = COLUMN_CONTENTS;
    public static final String DaysBetweenReuse = COLUMN_DAYS_BETWEEN_REUSE;
    public static final String Email = COLUMN_EMAIL;
    public static final String FacebookPage = COLUMN_FACEBOOK_PAGE;
    public static final String FlatCategories = COLUMN_FLAT_CATS;
    public static final String GameType = COLUMN_GAME_TYPE;
    public static final String HomePeriods = COLUMN_HOME_PERIODS;
    public static final String HomeOvertime = COLUMN_HOME_OVERTIME;
    public static final String HomeScore = COLUMN_HOME_SCORE;
    public static final String HomeTeam = COLUMN_HOME_TEAM;
    public static final String Image = COLUMN_IMAGE;
    public static final String Images = COLUMN_IMAGES;
    public static final String ExternalUrl = COLUMN_EXTERNAL_URL;
    public static final String InternalUrl = COLUMN_INTERNAL_URL;
    public static final String LinkType = COLUMN_LINK_TYPE;
    public static final String Latitude = COLUMN_LATITUDE;
    public static final String Locations = COLUMN_LOCATIONS;
    public static final String Longitude = COLUMN_LONGITUDE;
    public static final String NominationEnd = COLUMN_NOMINATION_END;
    public static final String NominationStart = COLUMN_NOMINATION_START;
    public static final String Nominations = COLUMN_NOMINATIONS;
    public static final String Nominee = COLUMN_NOMINEE;
    public static final String NodeId = COLUMN_NID;
    public static final String NodeUUID = COLUMN_NODE_UUID;
    public static final String OnetimeEnd = COLUMN_ONE_TIME_END;
    public static final String OnetimeStart = COLUMN_ONE_TIME_START;
    public static final String OpeningHours = COLUMN_OPENING_HOURS;
    public static final String ParentCampaignCategory = COLUMN_PARENT_CAMPAIGN_CATEGORY;
    public static final String Parents = COLUMN_PARENTS;
    public static final String PassportAccessCode = COLUMN_PASSPORT_ACCESS_CODE;
    public static final String HasOpeningHours = COLUMN_HAS_OPENING_HOURS;
    public static final String Phone = COLUMN_PHONE;
    public static final String PrimaryColor = COLUMN_PRIMARY_COLOR;
    public static final String PublishOn = COLUMN_PUBLISH_ON;
    public static final String IncludeSuggestedOrder = COLUMN_INCLUDE_SUGGESTED_ORDER;
    public static final String Rank = COLUMN_RANK;
    public static final String Price = COLUMN_PRICE;
    public static final String ReportingEnd = COLUMN_REPORTING_END;
    public static final String ReportingStart = COLUMN_REPORTING_START;
    public static final String Result = COLUMN_RESULT;
    public static final String Relationships = COLUMN_RELATIONSHIPS;
    public static final String SecondaryColor = COLUMN_SECONDARY_COLOR;
    public static final String SecondaryImages = COLUMN_SECONDARY_IMAGES;
    public static final String SharingUrl = COLUMN_SHARING_URL;
    public static final String Sticky = COLUMN_STICKY;
    public static final String SortOrder = COLUMN_SORT_ORDER;
    public static final String SubTitle = COLUMN_SUBTITLE;
    public static final String Tags = COLUMN_TAGS;
    public static final String Time = COLUMN_TIME;
    public static final String TriggerRadius = COLUMN_TRIGGER_RADIUS;
    public static final String Title = COLUMN_TITLE;
    public static final String TwitterId = COLUMN_TWITTER_ID;
    public static final String Type = COLUMN_TYPE;
    public static final String Url = COLUMN_URL;
    public static final String UnpublishOn = COLUMN_UNPUBLISH_ON;
    public static final String Video = COLUMN_VIDEO;
    public static final String VisitingTeam = COLUMN_VISITING_TEAM;
    public static final String VisitorOvertime = COLUMN_VISITOR_OVERTIME;
    public static final String VisitorPeriods = COLUMN_VISITOR_PERIODS;
    public static final String VisitorScore = COLUMN_VISITOR_SCORE;
    public static final String VotingEnd = COLUMN_VOTING_END;
    public static final String VotingStart = COLUMN_VOTING_START;
    /**
     * COLUMN_VOTING_VALUE is declared near the end of BofDB; it is a constant, so voting_value is
     * used here. That key is not in NODE_MAPPINGS.
     */
    public static final String VotingValue = COLUMN_VOTING_VALUE;
    public static final String Winner = COLUMN_WINNER;

    // Loyalty Card Specific
    public static final String RedemptionInstructions = COLUMN_REDEMPTION_INSTRUCTIONS;
    public static final String Frequency = COLUMN_FREQUENCY;
    public static final String FrequencyPer = COLUMN_FREQUENCY_PER;
    public static final String RequiredStamps = COLUMN_REQUIRED_STAMPS;
    public static final String RewardDescription = COLUMN_REWARD_DESCRIPTION;
    public static final String StampImage = COLUMN_STAMP_IMAGE;
    public static final String MissingStampImage = COLUMN_MISSING_STAMP_IMAGE;
    public static final String LoyaltyCodes = COLUMN_LOYALTY_CODES;
    public static final String RulesAndRegulations = COLUMN_RULES_AND_REGULATIONS;

    // Redeemed Table
    public static final String RedeemedId = COLUMN_ANDROID_ID;
    public static final String CodeUuid = COLUMN_CODE_UUID;
    public static final String LoyaltyCardNid = COLUMN_LOYALTYCARD_NID;
    public static final String LocationNid = COLUMN_LOCATION_NID;
    /**
     * These four repeat the literals of COLUMN_EARNED_ON, COLUMN_STAMPED_ON, COLUMN_REDEEMED_ON
     * and COLUMN_STAMP_COUNT, so the two sets must be kept equal by hand.
     */
    public static final String EarnedOn = "earned_on";
    public static final String StampedOn = "stamped_on";
    public static final String RedeemedOn = "redeemed_on";
    public static final String StampCount = "stamp_count";
    /**
     * StampedAt is stamped_at, mapped as Long, while StampedOn above is stamped_on, a separate
     * name with no mapping.
     */
    public static final String StampedAt = COLUMN_STAMPED_TIMESTAMP;
  }

  // Node type lists.
  public static final String[] ALL_TYPES = { "category", "campaign", "location", "event", "feature", "deal", "game", "team", "coupon", "loyaltycard", "link", "webform" };
  public static final String[] LEAF_TYPES = { "location", "event", "feature", "deal", "game", "team", "coupon", "loyaltycard", "link", "webform" };
  public static final String[] CONTAINER_TYPES = { "category", "campaign" };

  // Puts the value into vals, typed by the key's node mapping; unknown keys and nulls are ignored.
  public static void putContentValue(ContentValues vals, String key, Object value) {
    // LinkedHashMap.get(null) returns null instead of throwing, so a null key safely reaches the
    // guard with type null.
    ObjectType type = NODE_MAPPINGS.get(key);
    // The quiet return gives the caller no sign that the value was dropped; call nodeHasKey first
    // if that matters.
    if (vals == null || key == null || value == null || type == null) {
      return;
    } else {
      // The switch picks the typed ContentValues.put overload. For example, key latitude with
      // Double 45.5 takes the Double case and stores 45.5 as a Double.
      switch(type) {
        case Double:
          // A non-Double value drops through to the Float case with no break. Float 1.5f for
          // latitude is then stored as a Float.
          if (value instanceof Double) {
            vals.put(key, Double.class.cast(value));
            break;
          }
        case Float:
          // No NODE_MAPPINGS entry is Float, so this case runs only for Double-mapped keys whose
          // value is not a Double. An Integer there makes Float.class.cast throw
          // ClassCastException.
          vals.put(key, Float.class.cast(value));
          break;
        case Integer:
          // Class.cast does no numeric conversion: Long 7L for nid throws ClassCastException
          // instead of narrowing to 7.
          vals.put(key, Integer.class.cast(value));
          break;
        case Long:
          // Likewise Integer 100 for voting_start throws rather than widening to a Long.
          vals.put(key, Long.class.cast(value));
          break;
        case String:
          // A numeric value such as Integer 3 for home_score throws; it must already be a String.
          vals.put(key, String.class.cast(value));
          break;
      }

    }
  }

  // checks the node table mappings to see if one's on it
  public static boolean nodeHasKey(String key) {
    // A null key returns false because no null key is ever put. A true result means
    // putContentValue will store any non-null value of the mapped type for this key.
    return NODE_MAPPINGS.containsKey(key);
  }

  // Nomination related columns
  public static final String COLUMN_NOMINATION_NID = "nomination_nid";
  public static final String COLUMN_NOMINEE_NID= "nominee_nid";

  // voting related
  public static final String COLUMN_LOCAL_VOTING_TIMESTAMP = "local_voting_timestamp";
  public static final String COLUMN_USER_UUID = "user_uuid";
  public static final String COLUMN_VOTE_LIMIT_SECONDS = "vote_limit_seconds";
  public static final String COLUMN_TOTAL_VOTING_SUM = "total_voting_sum";
  /**
   * The dotted names qualify a column with a table or alias prefix, so a query joining tables that
   * share voting_value or nomination_id can pick one side.
   */
  public static final String COLUMN_NOMINATIONS_VOTING_VALUE = "nominations.voting_value";
  public static final String COLUMN_RESULT_NOMINATION_ID = "result.nomination_id";

  public static final String COLUMN_CAMPAIGN_NID = "campaign_nid";
  public static final String COLUMN_CONTEST_NID = "contest_nid";
  public static final String COLUMN_PARENT_CONTEST = "parent_contest";
  public static final String COLUMN_NOMINATION_ID = "nomination_id";
  public static final String COLUMN_MAX_VOTES = "max_votes";
  public static final String COLUMN_VOTING_VALUE = "voting_value";
  public static final String COLUMN_VOTING_RULE = "voting_rule";
  public static final String COLUMN_PLACE_IN_CONTEST = "place_in_contest";

  /**
   * The constant is named USER_ROLE, but its column string is role.
   */
  public static final String COLUMN_USER_ROLE = "role";

  public static final String COLUMN_LOCAL_VOTING_STATUS = "local_voting_status";
}
