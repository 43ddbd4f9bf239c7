/*
 * Keeps the app's local SQLite store of manifests, locations, events, deals and features, along
 * with their tag and relation rows, bookmarks, search history, saved form data, passport stamps
 * and rewards, and deal redemption times. A caller builds BarzDB, calls open before any other
 * method so that mDb is set, and calls close when done. Each insert method clears the DOWNLOAD
 * table and tag table for its type, then writes every item through insertWithOnConflict and fills
 * the tag and relations tables alongside. Read methods keep only rows whose expiration_date is 0
 * or in the future. They either return a Cursor or pass an OperationBuilder/SqlWorker job chain,
 * usually an item query followed by a tags-table query, to an SQLCursorHandler. Stamping a place
 * adds a stamp to the one reward in progress and moves that reward's status from 0 to 1, and
 * setRedeemed later moves it to 2.
 */
package com.alnenor.droid.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.location.LocationManager;
import android.os.Message;
import android.provider.BaseColumns;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.DB.StateType;
import com.alnenor.droid.data.Interfaces.BarzPlace;
import com.alnenor.droid.data.SqlWorker.OperationBuilder;
import com.alnenor.droid.json.BarzHandler;
import com.alnenor.droid.passport.data.BarzReward;
import com.alnenor.droid.passport.data.BarzStamp;
import com.alnenor.droid.passport.data.PassportRule;
import com.alnenor.droid.rest.RestInterfaces.SQLCursorHandler;
import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

/**
 * Class for database access & actual logic and data manipulation
 */
public class BarzDB {
	
	/**
	 * Value holder for an operation id, the time it was performed and an error code; toString
	 * joins the three with " | " separators for logging.
	 */
	public static class StatusInfo {
		public String operationId;
		public long performedAt;
		public int errorCode;
		
		@Override
		public String toString() {
			return "OperationID: " + operationId + " | Peformed at: " + performedAt + " | Error code: " + errorCode;
		}
	}
	
	/**
	 * Plain mutable holder of download-related values with no behaviour of its own.
	 */
	public static class DownloadInfo {
		public boolean shouldDownload;
		public List<String> pictureDownloads;
		public String movieToDownload;
		public String mediaName;
		public long mediaId;
	}
	
	
	/**
	 * The whole passport data
	 */
	public static class PassportItems {
		/**
		 * Both collections are created empty with the object, so a new PassportItems never has
		 * null fields; the map is keyed by a String and holds a stamp list per key.
		 */
		public List<BarzDrupalNode> places = J.newArrayList();
		public Map<String, List<BarzStamp>> placeToStamps = J.newHashMap();
	}
	
	/**
	 * Each constant carries a menu label resource, a menu icon resource, a sortTypeName and a
	 * linkSortName, plus optional extra aliases; fromString and fromLinkString resolve text to a
	 * constant through these names.
	 */
	public static enum SortType {
		LIST(R.string.sorting_list_label, R.drawable.transparent, "list", "list"),
		/**
		 * AZ is the only constant with an alias: "az" is its sortTypeName, "name" its linkSortName
		 * and "alphabetical" its extra name, so fromString("Alphabetical") also returns AZ.
		 */
		AZ(R.string.sorting_az_label,R.drawable.alphabetical, "az", "name", "alphabetical"),
		NEAREST(R.string.sorting_distance_label,R.drawable.signpost, "geo", "geo"),
		DATE(R.string.sorting_date_label,R.drawable.date, "date", "date"),
		RANDOM(R.string.sorting_random_label, R.drawable.random, "random", "random"),
		WINNER(R.string.sorting_winner_label, R.drawable.bofwinners, "winner", "winner"),
		MAP(R.string.sorting_map_label, R.drawable.globe, "map","map"),
		PASSPORT(R.string.sorting_passport_label,R.drawable.passport_sorter, "passport", "passport"),
		
		GAME(R.string.sorting_game_label, R.drawable.game_sorter, "game", "game"),
		TEAM(R.string.sorting_team_label, R.drawable.team_sorter, "team", "team"),
		
		TYPE(R.string.sorting_type_label, R.drawable.type_sorter, "type","type"),
		SUGGESTED(R.string.sorting_type_suggested, R.drawable.suggested,"suggested", "suggested"),
		LINKS(R.string.sorting_type_links, R.drawable.link_sorter, "links", "links");
		
		private int nameInMenu;
		private int iconInMenu;
		private String sortTypeName;
		private String linkSortName;
		/**
		 * Aliases are stored lowercased with Locale.ENGLISH so fromString can compare them with an
		 * input lowercased the same way, regardless of the device locale.
		 */
		private List<String> otherNames = J.newArrayList();
		
		/**
		 * Without a fallback, an empty or null name yields null while an unmatched name yields AZ;
		 * see the two-argument overload.
		 */
		public static SortType fromString(String name) {
		    return fromString(name, null);
		}
		
		/**
		 * The empty check returns fallbackSort as given, even when it is null, whereas the
		 * no-match path below replaces a null fallback with AZ: fromString("", null) gives null
		 * but fromString("xyz", null) gives AZ.
		 */
		public static SortType fromString(String name, SortType fallbackSort) {
			if (DataUtils.isEmpty(name))
				return fallbackSort;
			
			// Constants are checked in declaration order and the first match wins; sortTypeName
			// and linkSortName compare case-insensitively, aliases through the lowercased input.
			for (SortType s : SortType.values()) {
				if ((s.sortTypeName != null && s.sortTypeName.equalsIgnoreCase(name)) 
						|| (s.linkSortName != null &&s.linkSortName.equalsIgnoreCase(name))
						|| s.otherNames.contains(name.toLowerCase(Locale.ENGLISH)))
					return s;
			}
            return fallbackSort != null ? fallbackSort : SortType.AZ;
		}
		
		/**
		 * Matches only linkSortName and falls back to AZ for anything else, a null name included,
		 * because equalsIgnoreCase(null) is false; e.g. "geo" gives NEAREST, "name" gives AZ, and
		 * "az" also ends at AZ through the fallback.
		 */
		public static SortType fromLinkString(String name) {
			for (SortType s : SortType.values()) {
				if (s.linkSortName != null &&s.linkSortName.equalsIgnoreCase(name))
					return s;
			}
			return AZ;
		}
		
		/**
		 * Delegates with an empty alias array, so otherNames stays empty for every constant built
		 * through this constructor.
		 */
		private SortType(int nameInMenu, int iconInMenu, String sortTypeName, String linkSortName) {
			this(nameInMenu, iconInMenu, sortTypeName, linkSortName, new String[] {});
		}
		
		private SortType(int nameInMenu, int iconInMenu, String sortTypeName, String linkSortName, String... otherNames) {
			this.nameInMenu = nameInMenu;
			this.iconInMenu = iconInMenu;
			this.sortTypeName = sortTypeName;
			this.linkSortName = linkSortName;
			
			// Guards against an explicit null varargs array; each alias is lowercased before it is
			// stored.
			if (otherNames != null)
				for (String s : otherNames)
					this.otherNames.add(s.toLowerCase(Locale.ENGLISH));
		}
		
		
		/**
		 * Resolves the label resource through the given Context, so the title follows that
		 * Context's current locale.
		 */
		public String getTitle(Context ctx) {
			return ctx.getString(nameInMenu);
		}
		
		public int getIconId() {
			return iconInMenu;
		}
	}
	
	
	/**
	 * Positional replacement table for replaceAccented: the character at index i of
	 * COLLATION_ACCENTED becomes the character at index i here; it holds 32 characters.
	 */
	private static final String COLLATION_NORMAL = "AaAaAaCcEeEeEeEeIiIiOoOoUuUuUuYy";
	/**
	 * Public and mutable; replaceAccented reads it on every call, so whatever is assigned here
	 * drives sort_name generation, and it must not be longer than COLLATION_NORMAL or charAt will
	 * throw.
	 */
	public static String COLLATION_ACCENTED = "";
	
	
	// Degrees per radian
	public static final double RADIAN = 57.29577951;

	/**
	 * Created once per BarzDB; it owns the underlying connection, which close releases.
	 */
	private final DatabaseHelper mDBHelper;
	/**
	 * Set only by open; every other method dereferences it, so open must run first.
	 */
	private SQLiteDatabase mDb;

	public BarzDB(Context cont) {
		mDBHelper = new DatabaseHelper(cont);
	}

	/**
	 * Picks the writable or readable connection from the helper and returns this for chaining; a
	 * failure to open propagates as SQLException, and calling it again simply replaces mDb.
	 */
	public BarzDB open(boolean writeable) throws SQLException {
		if (writeable)
			mDb = mDBHelper.getWritableDatabase();
		else
		    mDb = mDBHelper.getReadableDatabase();
		return this;
	}

	/**
	 * Closes through the helper; mDb keeps its reference, so open must be called again before
	 * further use.
	 */
	public void close() {
		mDBHelper.close();
	}

	/**
	 * Writes one (tag, id) row per comma-separated tag, with parameters bound, so "bar, pub" for
	 * id 7 gives rows (bar,7) and (pub,7); "insert or ignore" skips a row that would break a table
	 * constraint instead of aborting the caller's transaction, and null tags write nothing.
	 */
	private void insertTags(String tags, String tagsDataTable, long id) {
		if (tags != null) {
			// Only a comma followed by a single space is collapsed; other spacing stays part of
			// the tag text, and split drops trailing empty pieces.
			tags = tags.replace(", ", ",");
			String[] split = tags.split(",");
			final String idStr = String.valueOf(id);
			for (int k = 0; k < split.length; k++) {
				String q = "insert or ignore into " + tagsDataTable
						+ " (tag, id) values (?, ?);";
				mDb.execSQL(q, new String[]{split[k], idStr});
			}
		}
	}

	/**
	 * Copies the per-type linked id strings and the place UUID into the row, so each stored item
	 * also keeps its links as text beside the relations table.
	 */
	private void addLinkedData(ContentValues values, BarzPlace place) {
		values.put("related_location_ids", place.getLinked(BarzDataType.LOCATION));
		values.put("related_event_ids", place.getLinked(BarzDataType.EVENT));
		values.put("related_deal_ids", place.getLinked(BarzDataType.DEAL));
		values.put("related_feature_ids", place.getLinked(BarzDataType.FEATURE));
		values.put("uuid", place.getUUID());
	}

	/**
	 * Appends one SELECT row per related id to the INSERT statement built by insertRelations and
	 * reports whether it appended anything; desc marks that no SELECT has been written yet, so the
	 * first row must carry the column aliases.
	 */
	private boolean addToRelatedQuery(boolean desc, long id, int type, int relatedType, String relatedIds, StringBuilder sb) {
		boolean addedSomething = false;
    	if(DataUtils.notEmpty(relatedIds)) {
    		relatedIds = relatedIds.replace(", ", ",");
    		String[] locationSplit = relatedIds.split(",");
    		for (int i = 0; i < locationSplit.length; i++)
    			locationSplit[i] = String.valueOf(Long.parseLong(locationSplit[i].trim()));
    		int locCount =locationSplit.length;
    		addedSomething = (locCount > 0);
    		
    		for (int i = 0; i < locCount; i++) {
    			// Example: id 5, type 1, relatedType 2 and relatedIds "7, 9" with desc true give "
    			// select 5 as id, 1 as barz_type, 7 as barz_related_id, 2 as barz_related_type"
    			// and then "union select 5,1,9,2".
    			if (desc && i == 0) {
					sb.append(" select ");
					sb.append(id);
					sb.append(" as ");
					sb.append("id");
					sb.append(", ");
					sb.append(type);
					sb.append(" as ");
					sb.append("barz_type");
					sb.append(", ");
					sb.append(locationSplit[i]);
					sb.append(" as ");
					sb.append("barz_related_id");
					sb.append(", ");
					sb.append(relatedType);
					sb.append(" as ");
					sb.append("barz_related_type");
					sb.append("\n");
				}
				else {
					// Later rows are joined by UNION, which also drops identical rows, so a
					// related id listed twice produces one relation row.
					sb.append("union select ");
					sb.append(id);            sb.append(','); 
					sb.append(type);          sb.append(','); 
					sb.append(locationSplit[i]); sb.append(','); 
					sb.append(relatedType);   sb.append("\n");
				}
    		}
    		
    	}
    	
    	return addedSomething;
    }
	
    
    /**
     * Inserts relationship/Links row
     */
	private void insertRelations(long id, int type, String locations, String events, String deals, String features, String manifests) {
		// Builds a single "INSERT INTO relations (...) SELECT ... UNION SELECT ..." statement
		// covering the location, event, deal, feature and manifest links of one item, and runs it
		// only when at least one row was appended.
		if (DataUtils.anyIsNotEmpty(locations, events, deals, features, manifests)) {
			StringBuilder sb = new StringBuilder("INSERT INTO ");
			sb.append("relations");
			sb.append(" (");
			sb.append("id");                sb.append(", ");
			sb.append("barz_type");         sb.append(", ");
			sb.append("barz_related_id");   sb.append(", ");
			sb.append("barz_related_type"); sb.append(")\n");
			
			// The call comes before "|| anyAdded" on each following line so every list is always
			// appended; with the operands swapped, short-circuiting would skip all lists after the
			// first non-empty one, and !anyAdded tells the next call whether it must open the
			// SELECT chain.
			boolean anyAdded = addToRelatedQuery(true, id, type, BarzDataType.LOCATION.getOrdinal(), locations, sb);
			anyAdded = addToRelatedQuery(!anyAdded, id, type, BarzDataType.EVENT.getOrdinal(), events, sb) || anyAdded;
			anyAdded = addToRelatedQuery(!anyAdded, id, type, BarzDataType.DEAL.getOrdinal(), deals, sb) || anyAdded;
			anyAdded = addToRelatedQuery(!anyAdded, id, type, BarzDataType.FEATURE.getOrdinal(), features, sb) || anyAdded;
			anyAdded = addToRelatedQuery(!anyAdded, id, type, BarzDataType.MANIFEST.getOrdinal(), manifests, sb) || anyAdded;
			
			String sql = sb.toString();
			// Without this guard a bare "INSERT INTO relations (...)" header with no SELECT would
			// be executed.
			if (anyAdded) 
				mDb.execSQL(sql);
		}
	}
	
	/**
	 * Doubles single quotes so a value can sit inside a quoted SQL literal, e.g. O'Neil becomes
	 * O''Neil; null passes through as null.
	 */
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Replaces characters one at a time using the two collation strings at matching indices; the
	 * result feeds the sort_name column that A-Z ordering uses, and empty or null input is
	 * returned unchanged.
	 */
	private static String replaceAccented(String src) {
		if (!DataUtils.isEmpty(src)) {
			int lengthAcc = COLLATION_ACCENTED.length();
			for (int i = 0; i < lengthAcc; i++) {
				src = src.replace(COLLATION_ACCENTED.charAt(i), COLLATION_NORMAL.charAt(i));
			}
		}
		return src;
	}

	/**
	 * Fills the columns every place row has from the BarzPlace getters; media lists are stored as
	 * JSON text built by BarzHandler, and in this class only insertLocations uses it.
	 */
	private void insertSharedValues(ContentValues values, BarzPlace place) {
		values.put("name", place.getName());
		values.put("sort_name", replaceAccented(place.getName()));
		values.put("description", place.getDescription());
		values.put("latitude", place.getLat());
		values.put("longitude", place.getLon());
		values.put("phone_number", place.getPhoneNumber());
		values.put("trigger_radius", place.getTriggerRadius());
		values.put("email", place.getEmail());
		values.put("facebook_url", place.getFacebookUrl());
		values.put("address", place.getAddress());
		values.put("details_url", place.getDetailsUrl());
		values.put("twitter_name", place.getTwitterName());
		values.put("images", BarzHandler.listToJsonImages(place.getImages()));
		values.put("videos", BarzHandler.listToJsonVideos(place.getVideos()));
		values.put("audios", BarzHandler.listToJsonAudios(place.getAudios()));
		values.put("tags", place.getTags());
		values.put("external_key", place.getExternalKey());
		values.put("subname", place.getSubname());
		// Latitude in degrees divided by RADIAN gives radians, so 60 becomes about 1.0472 and the
		// stored cosine is 0.5; keeping it in the row spares each distance query from computing
		// it.
		values.put("latitude_cosine", Math.cos(place.getLat() / RADIAN));
	}

	/**
	 * Builds and runs an "INSERT OR REPLACE" statement. String values starting
	 * with "coalesce" are written as raw SQL expressions instead of literals.
	 */
	public void insertWithOnConflict(String table, String nullColumnHack,
			ContentValues initialValues) {
		// Builds the statement by hand instead of using SQLiteDatabase's helpers so that
		// "coalesce" values can go in as SQL expressions. OR REPLACE deletes a conflicting row and
		// inserts the new one, so any column not in the values returns to its default; this is why
		// parent and downloads are carried over through coalesce subqueries.
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT");
		sql.append(" OR REPLACE ");
		sql.append(" INTO ");
		sql.append(table);
		sql.append('(');
		// A null or empty ContentValues skips both loops and writes the nullColumnHack column with
		// a NULL value instead.
		int size = (initialValues != null && initialValues.size() > 0) ? initialValues.size() : 0;
		if (size > 0) {
			int i = 0;
			// Both loops walk the same valueSet with no changes in between, so the column list and
			// the value list come out in the same order.
			for (Entry<String, Object> e : initialValues.valueSet()) {
				sql.append((i > 0) ? ',' : "");
				sql.append(e.getKey());
				i++;
			}
			sql.append(')');
			sql.append(" VALUES (");
			i = 0;
			for (Entry<String, Object> e : initialValues.valueSet()) {
				if (i > 0) {
					sql.append(',');
				}
				i++;
				// A value beginning with "coalesce" is written verbatim, so its subquery reads the
				// existing row before OR REPLACE removes it; every other value goes through
				// appendValueToSql, which quotes strings and writes numbers and null as literals.
				if (e.getValue() instanceof String
						&& ((String) e.getValue() != null && ((String) e.getValue())
								.startsWith("coalesce"))) {
					sql.append(e.getValue());
				} else {
					DatabaseUtils.appendValueToSql(sql, e.getValue());
				}
			}
		} else {
			sql.append(nullColumnHack + ") VALUES (NULL");
		}
		sql.append(')');
		mDb.execSQL(sql.toString());
	}

	/**
	 * Wall-clock milliseconds since the epoch, the same unit as the expiration_date comparisons in
	 * the queries.
	 */
	public long getUtcTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Loads manifests for the handler as a two-job chain: the manifest rows first, then the
	 * live_tags row whose name contains the URL built for these tags.
	 */
	public void getMainManifests(SQLCursorHandler handler,	StateType state, String tags, String filter, boolean randomSort) {
    	// Quotes are doubled because the value is spliced into a LIKE pattern of the second job.
    	String dataName = escapeQuotes(BarzUrls.getGenericUrl(BarzDataType.MANIFEST, 0, tags));
        
        if (!DataUtils.isEmpty(tags)) {
            final String tableItems = DB.getGenericTableName(BarzDataType.MANIFEST, state);
            final String tableDataTags = DB.getGenericTagsTableName(BarzDataType.MANIFEST, state);
            
        	StringBuilder que = new StringBuilder();
			String[] tagss = escapeQuotes(tags).replace(", ", ",").split(",");
			
			// Each tag adds "id in (select id from <tags table> where tag LIKE '<tag>')" joined by
			// AND, so a manifest must carry every tag; "bar, food" needs both a bar row and a food
			// row. LIKE without wildcards is a case-insensitive match for ASCII letters.
			for (int j = 0; j < tagss.length; j++) {
				que.append("id");
				que.append(" in (select ");
				que.append("id");
				que.append(" from ");
				que.append(tableDataTags);
				que.append(" where ");
				que.append("tag");
				que.append(" LIKE '");
				que.append(tagss[j]);
				que.append("')");
				if (j != tagss.length - 1)
					que.append(" AND ");
			}
            
            // Random order comes from SQLite's RANDOM(), so each query can return a different
            // order; otherwise sort_name is compared case-insensitively.
            String orderBy = randomSort ? " ORDER BY RANDOM()" : " ORDER BY sort_name COLLATE NOCASE ASC";
            
            // The filter is wrapped in % for a substring match on name, with its quotes doubled
            // first.
            String s = DataUtils.isEmpty(filter) ? "" : (" AND name LIKE '%" + filter.replace("'", "''") + "%'");

    	// The expiry test comes first so every combination of tags, filter and order still
    	// excludes expired manifests.
    	String query = "select * from " + tableItems + " where (expiration_date=0 OR expiration_date > " + System.currentTimeMillis() + ") AND " + que + s + orderBy; 
    			
    	L.p("Querying manifests: \n" + query);
    	new OperationBuilder(mDb)
    	        .setHandler(handler)
    	        .newRawQuery()
    	        .setTable(DB.getManifestsTable(state))
    	        .setSql(query)
    	        .getBuilder()
    	        .newQuery()
    	        .setTable("live_tags")
    	        .setSelection("name LIKE '%" + dataName + "%'")
    	        .getBuilder()
    	        .build()
    	        .start();
        } else {
            // Here the builder takes the ORDER BY clause body, so the keyword is left out, unlike
            // the raw SQL branch above.
            String orderBy = randomSort ? "RANDOM()" : "sort_name COLLATE NOCASE ASC";
            
            String selection = new StringBuilder("(expiration_date=0 OR expiration_date > ").append(System.currentTimeMillis()).append(")").
            		append(DataUtils.isEmpty(filter) ? "" : (" AND name LIKE '%" + filter.replace("'", "''") + "%'")).
                    toString();
            
            new OperationBuilder(mDb)
                    .setHandler(handler)
                    .newQuery()
                    .setTable(DB.getManifestsTable(state))
                    .setSelection(selection)
                    .setOrderBy(orderBy)
                    .getBuilder().newQuery()
            		.setTable("live_tags")
            		.setSelection("name LIKE '%" + dataName + "%'")
            		.getBuilder()
                    .build()
                    .start();
        }
	}

	/**
	 * Reads the live_tags row named "manifest" followed by the id, e.g. id 12 matches "manifest12"
	 * case-insensitively.
	 */
	public void getManifestTags(SQLCursorHandler handler, long manifestId) {
		new OperationBuilder(mDb)
				.setHandler(handler)
				.newQuery()
	            .setTable("live_tags")
	            .setSelection("name LIKE 'manifest" + manifestId + "'")
	    		.getBuilder()
	            .build()
	            .start();
	}

	/**
	 * ids go straight into IN (...), so the caller must pass a ready comma-separated list of
	 * numbers such as "3,8,12"; expired rows are left out.
	 */
	public Cursor getItemsByIds(BarzDataType type, StateType state, String ids) {
        final String table = DB.getGenericTableName(type, state);
        String where = "(expiration_date=0 OR expiration_date > " + System.currentTimeMillis()+") AND id in ("+ids+")";
        L.p("Where BY IDS: " + where);
        return mDb.query(table, null, where, null, null, null, null);
	}

    /**
     * Returns a Cursor over DOWNLOAD-state items directly rather than through a handler; with tags
     * the parent argument is ignored and each tag must match, without tags a positive parent
     * limits rows to that parent.
     */
    public Cursor getGenericItems(BarzDataType type, long parent, String tags) {
        final String tableItems = DB.getGenericTableName(type, StateType.DOWNLOAD);
        final String tableDataTags = DB.getGenericTagsTableName(type, StateType.DOWNLOAD);
        L.p("Getting items for deletion: " + type + ", Parent:" + parent + ", tags: "+ tags + ", Table:"+ tableItems);
        
        if (!DataUtils.isEmpty(tags)){
        	StringBuilder que = new StringBuilder();
			String[] tagss = escapeQuotes(tags).replace(", ", ",").split(",");
			
			for (int j = 0; j < tagss.length; j++) {
				que.append("id");
				que.append(" in (select ");
				que.append("id");
				que.append(" from ");
				que.append(tableDataTags);
				que.append(" where ");
				que.append("tag");
				que.append(" LIKE '");
				que.append(tagss[j]);
				que.append("')");
				if (j != tagss.length - 1)
					que.append(" AND ");
			}
			
            String query = "select * from " + tableItems + " where (expiration_date=0 OR expiration_date > " + System.currentTimeMillis() + ") AND " + que;
        	L.p("Querying...: \n" + query);
        	return mDb.rawQuery(query, null);
        }
        
        // parent holds ids wrapped in '#', such as "#3##5#", so the pattern '%#5#%' matches parent
        // 5 but not 15 or 51.
        final String selection = new StringBuilder("(expiration_date=0 OR expiration_date > ").append(System.currentTimeMillis()).append(")").
                append((parent > 0) ? (" AND parent LIKE '%#" + parent +  "#%'") : "").toString();
        L.p("Getting locatiosn WHERE: " + selection);
        return mDb.query(tableItems, null, selection, null, null, null, null);
    }

	/**
	 * With tags, returns unexpired DOWNLOAD manifests carrying every tag; with no tags it returns
	 * every row of the table without the expiry test.
	 */
	public Cursor getManifestsByTags(String tags) {
		final String tableItems = DB.getGenericTableName(BarzDataType.MANIFEST, StateType.DOWNLOAD);
		final String tableDataTags = DB.getGenericTagsTableName(BarzDataType.MANIFEST, StateType.DOWNLOAD);
		if (!DataUtils.isEmpty(tags)) {
			StringBuilder que = new StringBuilder();
			String[] tagss = escapeQuotes(tags).replace(", ", ",").split(",");
			
			for (int j = 0; j < tagss.length; j++) {
				que.append("id");
				que.append(" in (select ");
				que.append("id");
				que.append(" from ");
				que.append(tableDataTags);
				que.append(" where ");
				que.append("tag");
				que.append(" LIKE '");
				que.append(tagss[j]);
				que.append("')");
				if (j != tagss.length - 1)
					que.append(" AND ");
			}
			
			String query = "select * from " + tableItems + " where (expiration_date=0 OR expiration_date > " + System.currentTimeMillis() + ") AND " + que;
			L.p("Querying...: \n" + query);
			return mDb.rawQuery(query, null);
		}
		return mDb.query(tableItems, null, null, null, null, null, null);
	}

	/**
	 * Returns the tags column of the first tags-table row whose name contains url, or "" when
	 * there is none.
	 */
	public String getTagsForUrl(String url) {
		String tagsTable = DB.getTagsTable(StateType.DOWNLOAD);
		Cursor c = mDb.query(tagsTable, null, "name LIKE '%" + url + "%'", null, null, null, null);
		String tags = "";
		if (c.moveToFirst()) {
			tags = DBUtils.getString(c, "tags");
			DBUtils.closeCursor(c);
		}
		return tags;
	}

    /**
     * Runs the A-Z worker synchronously with no handler, keeps the first cursor (the item rows)
     * and closes the rest (the tags lookup); execute must yield at least one cursor or get(0)
     * throws.
     */
    public Cursor searchGeneric(BarzDataType type, StateType state, long parent, String tags) {
        final List<Cursor> cursors = getGenericItemsSortByAz(type, state, null, parent, tags, null).execute();
        if (cursors.size() > 1) {
            for (int i = 1; i < cursors.size(); i++) {
                Cursor c = cursors.get(i);
                DBUtils.closeCursor(c);
            }
        }
        return cursors.get(0);
    }

    /**
     * Builds but does not start a two-job worker: items ordered case-insensitively by sort_name,
     * then the tags-table row whose name matches dataName, which here has no added wildcards;
     * callers start it, execute it, or merge it with others.
     */
    public SqlWorker getGenericItemsSortByAz(BarzDataType type, StateType state, SQLCursorHandler handler, long parent, String tags, String filter) {
        final String tableItems = DB.getGenericTableName(type, state);
        final String tableDataTags = DB.getGenericTagsTableName(type, state);
    	final String dataName = escapeQuotes(BarzUrls.getGenericUrl(type, parent, tags));
    	final String tableTags = DB.getTagsTable(state);
        if (!DataUtils.isEmpty(tags)) {
        	StringBuilder que = new StringBuilder();
			String[] tagss = escapeQuotes(tags).replace(", ", ",").split(",");
			
			for (int j = 0; j < tagss.length; j++) {
				// Empty pieces, such as the one between two commas, are skipped so they add no
				// "tag LIKE ''" test.
				if (!DataUtils.isEmpty(tagss[j])) {
					que.append("id");
					que.append(" in (select ");
					que.append("id");
					que.append(" from ");
					que.append(tableDataTags);
					que.append(" where ");
					que.append("tag");
					que.append(" LIKE '");
					que.append(tagss[j]);
					que.append("')");
					if (j != tagss.length - 1)
						que.append(" AND ");
				}
			}
			
            // Manifests are never narrowed by parent, and a parent of 0 or below means no parent
            // limit.
            String parentFilter = (BarzDataType.MANIFEST == type || parent <= 0) ? "" : (" AND parent LIKE '%#" + parent +  "#%'");

            final String query = "select * from " + tableItems + " where (expiration_date=0 OR expiration_date > " + System.currentTimeMillis()+") AND " + que + parentFilter
                    + (DataUtils.isEmpty(filter) ? "" : (" AND name LIKE '%" + filter.replace("'", "''") + "%'"))
                    + " ORDER BY sort_name COLLATE NOCASE ASC";
        	L.p("Querying...: \n" + query);

            return new OperationBuilder(mDb)
                    .setHandler(handler)
                    .newRawQuery()
                    .setSql(query)
                    .getBuilder()
                    .newQuery()
                    .setTable(tableTags)
                    .setSelection("name LIKE '" + dataName + "'")
                    .getBuilder()
                    .build();
        }
        
        String parentFilter = "(expiration_date=0 OR expiration_date > " + System.currentTimeMillis()+")";
    	// Without tags, a positive parent also admits rows whose related_package_ids text contains
    	// the parent digits anywhere, not just rows whose parent has the #id# token.
    	if (type != BarzDataType.MANIFEST && parent > 0)
			parentFilter += " AND (parent LIKE '%#"+parent+"#%'" + " OR related_package_ids LIKE '%"+parent+"%')" ; 
		
        // parentFilter always begins with the expiry test, so a filter is always joined to it with
        // AND.
        String selection = new StringBuilder(parentFilter)
                .append(DataUtils.isEmpty(filter) ? "" : (DataUtils.isEmpty(parentFilter) ? "" : " AND ")+ "name LIKE '%" + filter.replace("'", "''") + "%'").
                toString();

		L.p("Getting items from: " + tableItems + " where: " + selection);
		return new OperationBuilder(mDb)
		        .setHandler(handler)
		        .newQuery()
        		.setTable(tableItems)
        		.setSelection(selection)
        		.setOrderBy("sort_name COLLATE NOCASE ASC")
        		.getBuilder()
        		.newQuery()
        		.setTable(tableTags)
        		.setSelection("name LIKE '" + dataName + "'")
        		.getBuilder()
        		.build();
    	
    }

    /**
     * Starts one merged worker that queries every content type in A-Z order for the same handler;
     * games join only when BarzSettings reports isBestOf, and manifests only at top level (parent
     * 0 or below), otherwise null is passed into the merge in their place.
     */
    public void getAll(StateType state, SQLCursorHandler handler, long parent, String tags, SortType sort, Location location, String filter) {
        SqlWorker locations = getGenericItemsSortByAz(BarzDataType.LOCATION, state, handler, parent, tags, filter);
        SqlWorker events = getGenericItemsSortByAz(BarzDataType.EVENT, state, handler, parent, tags, filter);
        SqlWorker deals = getGenericItemsSortByAz(BarzDataType.DEAL, state, handler, parent, tags, filter);
        SqlWorker features = getGenericItemsSortByAz(BarzDataType.FEATURE, state, handler, parent, tags, filter);
        SqlWorker games = null;
        if (BarzSettings.INSTANCE.isBestOf()) {
        	games = getGenericItemsSortByAz(BarzDataType.GAME, state, handler, parent, tags, filter);
        }
        SqlWorker manifests = (parent <= 0) ?
                getGenericItemsSortByAz(BarzDataType.MANIFEST, state, handler, parent, tags, filter)
                : null;
        SqlWorker all;
        if (BarzSettings.INSTANCE.isBestOf()) {
        	all = SqlWorker.mergeWorkerJobs(locations, events, deals, features, games, manifests);
        }
        else {
        	all = SqlWorker.mergeWorkerJobs(locations, events, deals, features, manifests);
        }
        // mergeWorkerJobs may return null, and then nothing starts and the handler gets no
        // callback.
        if (all != null)
            all.start();
    }

	/**
	 * Picks the query by type first and sort second: ALL and ASSET go to getAll, MANIFEST to
	 * getMainManifests, and other types to the sort switch below.
	 */
	public void getGenericItems(BarzDataType type, StateType state, SQLCursorHandler handler, long parent, String tags, SortType sort, Location location, String filter) {
		if (state == StateType.DUMP)
			// Dump state is read from the DOWNLOAD tables
			state = StateType.DOWNLOAD;
		
		if (BarzDataType.ALL == type || BarzDataType.ASSET == type) {
			getAll(state, handler, parent, tags, sort, location, filter);
		} else if (BarzDataType.MANIFEST == type) {
			// Manifests are randomised when the resource flag is set, and a RANDOM sort forces it
			// even when the flag is off.
			boolean randomSort = BarzApp.INSTANCE.getResources().getBoolean(R.bool.random_sort_manifests);
			if (SortType.RANDOM == sort)
				randomSort = true;
			getMainManifests(handler, state, tags, filter, randomSort);
		} else {
			final String tableItems = DB.getGenericTableName(type, state);
			final String tableDataTags = DB.getGenericTagsTableName(type, state);
			final String dataName = escapeQuotes(BarzUrls.getGenericUrl(type, parent, tags));
			final String tableTags = DB.getTagsTable(state);

            L.p("Getting items: " + type + ", Parent:" + parent + ", tags: "+ tags + ", sort: "+ sort + ", Location: "+ location + ", filter: "+ filter + ", State: "+ state + ", Table:"+ tableItems);
            
            String query;
            // sort must not be null here or the switch throws NullPointerException; only AZ,
            // NEAREST, DATE and RANDOM start a query, so any other value leaves the handler
            // without a callback.
            switch (sort) {
            case AZ:
                getGenericItemsSortByAz(type, state, handler, parent, tags, filter).start();
                break;
            case NEAREST:
                // A Location made with only a provider starts at latitude 0 and longitude 0, so
                // without a fix the distances are measured from that point.
                if (location == null) {
                    location = new Location(LocationManager.GPS_PROVIDER);
                }

                // With parent 0 or below the pattern is '%%', which matches every non-null parent;
                // rows whose parent is NULL still fail the LIKE test. A parent of 7 gives '%#7#%'.
                if (DataUtils.isEmpty(tags)){
                    // DBUtils receives the table, the two coordinate column names, the full where
                    // clause and the reference location, and returns the raw SQL run below.
                    query = DBUtils.buildOrderByLocationQuery(
                            tableItems,
                            "latitude",
                            "longitude",
                            new StringBuilder("(expiration_date=0 OR expiration_date > ").append(System.currentTimeMillis()).append(") AND ").append("parent")
                                    .append(" LIKE '%").append((parent > 0) ? ("#" + parent +  "#") : "").append("%'")
                                    .append(DataUtils.isEmpty(filter) ? "" : (" AND name LIKE '%" + filter.replace("'", "''") + "%'"))
                                    .toString(),
                             location);

                    new OperationBuilder(mDb)
                            .setHandler(handler)
                            .newRawQuery()
                            .setSql(query)
                            .getBuilder()
                            .newQuery()
                            .setTable(tableTags)
                            .setSelection("name LIKE '" + dataName + "'")
                            .getBuilder()
                            .build()
                            .start();
                }else {
                	StringBuilder que = new StringBuilder();
        			String[] tagss = escapeQuotes(tags).replace(", ", ",").split(",");
        			
        			for (int j = 0; j < tagss.length; j++) {
        				if (!DataUtils.isEmpty(tagss[j])) {
        					que.append("id");
        					que.append(" in (select ");
        					que.append("id");
        					que.append(" from ");
        					que.append(tableDataTags);
        					que.append(" where ");
        					que.append("tag");
        					que.append(" LIKE '");
        					que.append(tagss[j]);
        					que.append("')");
        					if (j != tagss.length - 1)
        						que.append(" AND ");
        				}
        			}
        			
                    query = DBUtils.buildOrderByLocationQuery(
                            tableItems,
                            "latitude",
                            "longitude",
                            new StringBuilder("(expiration_date=0 OR expiration_date > ").append(System.currentTimeMillis()).append(") AND ").append("parent").append(" LIKE ")
                                    .append((parent > 0) ? ("'%#" + parent +  "#%'") : "'%'").append(" AND ").append(que.toString())
                                    .append(DataUtils.isEmpty(filter) ? "" : (" AND name LIKE '%" + filter.replace("'", "''") + "%'")).toString(),
                             location);
                    
                    L.p("Trying custom sql " + query);
                    L.p("Tags from: " + tableTags  + ", nameLike: " + dataName);
                    
                    new OperationBuilder(mDb)
                            .setHandler(handler)
                            .newRawQuery()
                            .setSql(query)
                            .getBuilder()
                            .newQuery()
                            .setTable(tableTags)
                            .setSelection("name LIKE '%" + dataName + "%'")
                            .getBuilder()
                            .build()
                            .start();
                }
                break;
            // DATE orders by start_datetime ascending; in this class that column is written only
            // by insertEvents and insertDeals.
            case DATE:

                if (DataUtils.isEmpty(tags)){
                    new OperationBuilder(mDb)
                            .setHandler(handler)
                            .newQuery()
                            .setTable(tableItems)
                            .setSelection(new StringBuilder("(expiration_date=0 OR expiration_date > ").append(System.currentTimeMillis()).append(") AND ").append("parent")
                                    .append(" LIKE '%").append((parent > 0) ? ("#" + parent +  "#") : "").append("%'")
                                    .append(DataUtils.isEmpty(filter) ? "" : (" AND name LIKE '%" + filter.replace("'", "''") + "%'"))
                                    .toString())
                            .setOrderBy("start_datetime ASC")
                            .getBuilder()
                            .newQuery()
                            .setTable(tableTags)
                            .setSelection("name LIKE '"+dataName+"'")
                            .getBuilder()
                            .build()
                            .start();
                }
                else {

                	StringBuilder que = new StringBuilder();
        			String[] tagss = escapeQuotes(tags).replace(", ", ",").split(",");
        			
        			for (int j = 0; j < tagss.length; j++) {
        				if (!DataUtils.isEmpty(tagss[j])) {
        					que.append("id");
        					que.append(" in (select ");
        					que.append("id");
        					que.append(" from ");
        					que.append(tableDataTags);
        					que.append(" where ");
        					que.append("tag");
        					que.append(" LIKE '");
        					que.append(tagss[j]);
        					que.append("')");
        					if (j != tagss.length - 1)
        						que.append(" AND ");
        				}
        			}
        			
                    // Same tag, parent and filter tests as the NEAREST tag branch, but built as
                    // plain SQL with the ORDER BY appended.
                    query = "select * from " + tableItems + " where (expiration_date=0 OR expiration_date > " + System.currentTimeMillis()+") AND " + que + " AND "
                            + "parent LIKE '%" + ((parent > 0) ? ("#" + parent + "#") : "") + "%'"
                            + (DataUtils.isEmpty(filter) ? "" : (" AND name LIKE '%" + filter.replace("'", "''") + "%'")) +
                            " ORDER BY start_datetime ASC";
                    L.p("Querying...: \n" + query);
                    new OperationBuilder(mDb)
                            .setHandler(handler)
                            .newRawQuery()
                            .setSql(query)
                            .getBuilder()
                            .newQuery()
                            .setTable(tableTags)
                            .setSelection("name LIKE '" + dataName + "'")
                            .getBuilder()
                            .build()
                            .start();

                }
                break;
            // Each run of RANDOM() gives a fresh order, so repeated calls list the same rows
            // differently.
            case RANDOM:
                if (DataUtils.isEmpty(tags)){
                    new OperationBuilder(mDb)
                            .setHandler(handler)
                            .newQuery()
                            .setTable(tableItems)
                            .setSelection(new StringBuilder("(expiration_date=0 OR expiration_date > ").append(System.currentTimeMillis()).append(") AND ").append("parent")
                                    .append(" LIKE '%").append((parent > 0) ? ("#" + parent +  "#") : "").append("%'")
                                    .append(DataUtils.isEmpty(filter) ? "" : (" AND name LIKE '%" + filter.replace("'", "''") + "%'"))
                                    .toString())
                            .setOrderBy("RANDOM()")
                            .getBuilder()
                            .newQuery()
                            .setTable(tableTags)
                            .setSelection("name LIKE '"+dataName+"'")
                            .getBuilder()
                            .build()
                            .start();
                }
                else {

                	StringBuilder que = new StringBuilder();
        			String[] tagss = escapeQuotes(tags).replace(", ", ",").split(",");
        			
        			for (int j = 0; j < tagss.length; j++) {
        				if (!DataUtils.isEmpty(tagss[j])) {
        					que.append("id");
        					que.append(" in (select ");
        					que.append("id");
        					que.append(" from ");
        					que.append(tableDataTags);
        					que.append(" where ");
        					que.append("tag");
        					que.append(" LIKE '");
        					que.append(tagss[j]);
        					que.append("')");
        					if (j != tagss.length - 1)
        						que.append(" AND ");
        				}
        			}
        			
                    query = "select * from " + tableItems + " where (expiration_date=0 OR expiration_date > " + System.currentTimeMillis()+") AND " + que + " AND "
                            + "parent LIKE '%" + ((parent > 0) ? ("#" + parent + "#") : "") + "%'"
                            + (DataUtils.isEmpty(filter) ? "" : (" AND name LIKE '%" + filter.replace("'", "''") + "%'")) +
                            " ORDER BY RANDOM()";
                    L.p("Querying...: " + query);
                    new OperationBuilder(mDb)
                            .setHandler(handler)
                            .newRawQuery()
                            .setSql(query)
                            .getBuilder()
                            .newQuery()
                            .setTable(tableTags)
                            .setSelection("name LIKE '" + dataName + "'")
                            .getBuilder()
                            .build()
                            .start();

                }
                break;
            default:
                break;
            }
		}
	}

	/**
	 * Matches on the uuid column, so ids must already be quoted SQL literals such as "'a','b'";
	 * expired rows are not excluded here.
	 */
	public Cursor getGenericCursorForIds(StateType state, BarzDataType type, String ids) {
		final String genericTable = DB.getGenericTableName(type, state);
		String query = "SELECT * FROM " + genericTable + " WHERE uuid IN (" + ids + ")";
        if (L.debug)
	        L.p("Querying: " + query);
		return mDb.rawQuery(query, null);
	}
	
	/**
	 * Returns only the columns needed to test whether a place should trigger: position,
	 * precomputed latitude cosine and radius, plus start and end times for deals and events, which
	 * are stored per occurrence.
	 */
	public Cursor getGenericCursorForTriggering(StateType state, BarzDataType type) {
		final String genericTable = DB.getGenericTableName(type, state);
		L.p("Getting FROM table: " + genericTable);
		String[] cols;
		if (type == BarzDataType.DEAL || BarzDataType.EVENT == type)
			cols = new String[]{"uuid", "latitude", "longitude", 
								"latitude_cosine", "trigger_radius", 
								"start_datetime", "end_datetime"};
		else
			
			cols = new String[]{"uuid", "latitude", 
			                    "longitude", "latitude_cosine", 
			                    "trigger_radius"};
		return mDb.query(genericTable, cols, "(expiration_date=0 OR expiration_date > " + System.currentTimeMillis() + ")", null, null, null, null);
	}
	

	/**
	 * All columns of every unexpired row in the table for the given type and state.
	 */
	public Cursor getGenericCusor(StateType state, BarzDataType type) {
		final String genericTable = DB.getGenericTableName(type, state);
		L.p("Getting FROM table: " + genericTable);
		return mDb.query(genericTable, null, "(expiration_date=0 OR expiration_date > " + System.currentTimeMillis() + ")", null, null, null, null);
	}
	

	/**
	 * Delete data from auxiliary tables
	 */
	public void clearAllTempTables() {
		// Each delete runs on its own, and the table list covers manifests, locations, events,
		// deals and features.
		mDb.delete(DB.getManifestsTable(StateType.TEMP), null, null);
		mDb.delete(DB.getLocationsTable(StateType.TEMP), null, null);
		mDb.delete(DB.getEventsTable(StateType.TEMP), null, null);
		mDb.delete(DB.getDealsTable(StateType.TEMP), null, null);
		mDb.delete(DB.getFeaturesTable(StateType.TEMP), null, null);
	}
	

	/**
	 * Delete data from auxiliary table by type
	 */
	public void clearTempTable(BarzDataType type) {
		mDb.delete(DB.getGenericTableName(type, StateType.TEMP), null, null);
	}
	
	/**
	 * Update download count
	 * @param packageId - last pacakge ID to cut it off from the parent.
	 */
	public void updateDownloads(BarzDataType type, long id, String parent, long packageId, int downloads) {
		// Sets the downloads count and, for a positive packageId, removes that "#id#" token from
		// the parent string, e.g. parent "#3##5#" with packageId 5 becomes "#3#"; parent must be
		// non-null when packageId is positive.
		final String table = DB.getGenericTableName(type, StateType.DOWNLOAD);
		ContentValues values = new ContentValues();
		values.put("downloads", downloads);
		if (packageId > 0)
			values.put("parent", parent.replace("#"+packageId+"#", ""));
		// The row is found by id plus the old parent string as a substring, e.g. "id=42 AND parent
		// LIKE '%#3##5#%'", so it is matched before its parent is rewritten.
		String par = "";
		if (!DataUtils.isEmpty(parent))
			par = " AND parent LIKE '%"+parent+"%'";
		String where = "id=" + id + par;
		L.p("Updating from "+table+" where: " +where);
		mDb.update(table, values, where, null);
	}
	
	/**
	 * Delete item from downloads
	 */
	public void deleteDownloadItem(BarzDataType type, long id, String parent) {
		// Uses the same id and parent-substring match as updateDownloads, so with an empty parent
		// every row with that id is deleted.
		final String table = DB.getGenericTableName(type, StateType.DOWNLOAD);

		String par = "";
		if (!DataUtils.isEmpty(parent))
			par = " AND parent LIKE '%"+parent+"%'";
		String where = "id=" + id + par;
		L.p("Deleting from "+table+" where: " +where);
		mDb.delete(table, where, null);
	}

	/**
	 * Must be paired with endTransaction on the same thread, because SQLiteDatabase ties a
	 * transaction to the thread that began it.
	 */
	public void startTransaction() {
		mDb.beginTransaction();
	}

	/**
	 * Always marks the transaction successful before ending it, so everything since
	 * startTransaction is committed; this pair offers no rollback.
	 */
	public void endTransaction() {
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}

    /**
     * Trims the tags and drops one trailing comma, so "a,b, " becomes "a,b", then writes the row
     * with replace, which is INSERT OR REPLACE.
     */
    public void insertSearchHistory(String tags, String query) {
    	if (tags != null) {
    		tags = tags.trim();
    		if (tags.endsWith(",")) {
    			tags = tags.substring(0, tags.length() - 1);
    		}
    	}
    	ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("tags", tags);
        values.put("phrase", query);
        mDb.replace("search_history", null,
                values);
    }

    /**
     * Newest first, by the millisecond time stored in insertSearchHistory.
     */
    public void getSearchHistory(SQLCursorHandler handler) {
        new OperationBuilder(mDb)
                .setHandler(handler)
                .newQuery()
                .setTable("search_history")
                .setOrderBy("time DESC")
                .getBuilder()
                .build()
                .start();
    }


	/**
	 * Chains the delete and a fresh history query in one worker, in that order, so the handler
	 * receives the list without the removed item.
	 */
	public void deleteSearchItem(SQLCursorHandler handler, long itemId) {
		new OperationBuilder(mDb)
				.setHandler(handler)
                .newDelete()
				.setTable("search_history")
				.setWhereClause(BaseColumns._ID + "=" + itemId)
				.getBuilder()
				.newQuery()
                .setTable("search_history")
                .setOrderBy("time DESC")
				.getBuilder()
				.build()
				.start();
    }

    /**
     * Toggles SQLiteDatabase's internal locking for this connection.
     */
    public void lock(boolean lock) {
        mDb.setLockingEnabled(lock);
    }

	/**
	 * Writes the bookmark row with replace so an existing entry is overwritten with the current
	 * name, type, UUID and thumbnail; the thumbnail is null when the place has no splash image,
	 * and a null place is ignored.
	 */
	public void updateBookmark(BarzPlace place) {
		if (place != null) {
			ContentValues cv = new ContentValues();
			cv.put("id", place.getId());
			cv.put("name", place.getName());
			cv.put("data_type", place.getType().toString());
			cv.put("uuid", place.getUUID().toString());
			cv.put("thumbnail_url", place.getSplashImage() == null ? null : place.getSplashImage().thumbnailUrl);
			mDb.replace("live_bookmarks", null, cv);
		}
	}
	
	/**
	 * Add bookmark without a callback
	 */
	public void addBookmark(BarzPlace place) {
		// Passing a null handler skips the completion message.
		addBookmark(null, place);
	}
	
	/**
	 * Uses plain insert, so a row that breaks a table constraint is not written
	 * (SQLiteDatabase.insert then returns -1), yet the handler is still notified.
	 */
	public void addBookmark(SQLCursorHandler handler, BarzPlace place) {
		ContentValues cv = new ContentValues();
		cv.put("id", place.getId());
		cv.put("name", place.getName());
		cv.put("data_type", place.getType().toString());
		cv.put("uuid", place.getUUID().toString());
		cv.put("thumbnail_url", place.getSplashImage() == null ? null : place.getSplashImage().thumbnailUrl);
        mDb.insert("live_bookmarks", null, cv);
		// Posts message 100, carrying a HandlerResult with no cursor, to the handler's Handler;
		// this happens only when both the wrapper and its Handler exist.
		if (handler != null && handler.getHandler() != null) {
			if (L.debug)
				L.p("Sending message back to handler: " + handler);
			Message.obtain(handler.getHandler(), 100, HandlerResult.make(handler, null)).sendToTarget();
		}
    }

	/**
	 * A null selection returns all bookmarks; otherwise the name must contain the filter, whose
	 * quotes are doubled first, and results are ordered by name.
	 */
	public void getBookmarks(SQLCursorHandler handler, String filter) {
		String name = DataUtils.notEmpty(filter) ? ("name LIKE '%" + filter.replace("'", "''") + "%'") : null;
		new OperationBuilder(mDb)
				.setHandler(handler)
                .newQuery()
				.setTable("live_bookmarks")
				.setOrderBy("name")
				.setSelection(name)
				.getBuilder()
				.build()
				.start();
	}

	/**
	 * Delete bookmark without a callback
	 */
	public void deleteBookmark(long itemId, BarzDataType type) {
		// Passing a null handler skips the completion message.
		deleteBookmark(null, itemId, type);
	}
	
	public void deleteBookmark(SQLCursorHandler handler, long itemId, BarzDataType type) {
		// data_type is matched with LIKE without wildcards, a case-insensitive equality for ASCII
		// text.
		mDb.delete("live_bookmarks",
				"id=" + itemId + " AND data_type LIKE '"+type.toString()+"'", null);
		if (handler != null && handler.getHandler() != null) {
			if (L.debug)
				L.p("Sending message back to handler: " + handler);
			Message.obtain(handler.getHandler(), 100, HandlerResult.make(handler, null)).sendToTarget();
		}
	}

	public boolean isBookmarked(long id, BarzDataType type) {
		// Unlike deleteBookmark, the type is matched as a substring through the surrounding %
		// signs, and the query only asks whether any row exists.
		final String query = "select 1 from live_bookmarks" +
		" where " +
		"id=" + id + " AND " +
		"data_type LIKE '%"+type.toString()+"%'";
		L.p("Query: " + query);
		Cursor cursor = mDb.rawQuery(query, null);
		boolean exists = cursor.moveToFirst();
		DBUtils.closeCursor(cursor);
        return exists;
	}

    /**
     * @param formFileName - usually file name
     * @param dataJson - there is only json to save...
     */
    public void insertFormDataSync(String formFileName, String dataJson) {
        // Saves the form's JSON under its name with replace, which is INSERT OR REPLACE.
        ContentValues cv = new ContentValues();
        cv.put("form_name", formFileName);
        cv.put("form_data_json", dataJson);
        mDb.replace("saved_reg_data", null, cv);
    }

    /**
     * Get form data of the last submit
     * 
     * @param formName - as name of the form file
     */
    public String getFormData(String formName) {
    	L.p("Getting form data from db: " + formName);
    	// Takes the first saved row whose form_name contains formName and returns its JSON, or
    	// null when none matches.
    	Cursor c = mDb.query("saved_reg_data", null, "form_name LIKE '%" + formName + "%'", null, null, null, null);
    	String formData = null;
    	if (c != null && c.moveToFirst()) {
    		formData = DBUtils.getString(c, "form_data_json");
    		DBUtils.closeCursor(c);
    	}
    	return formData;
    }
    
    /**
     * Get count for specified UUID of the place
     * 
     * @param uuid - of the place
     */
	public long getStampsCount(String uuid) {
		// Counts stamps whose parent equals the UUID, case-insensitively for ASCII, since the
		// pattern has no wildcards.
		String whereClause = "parent LIKE '" + uuid + "'";
		SQLiteStatement stmt = mDb.compileStatement("select count(*) from stamps"
				+ " WHERE "  +whereClause);
		long count = stmt.simpleQueryForLong();
		stmt.close();
		return count;
	}
	
	public List<BarzStamp> getStamps(String mUUID) {
		final List<BarzStamp> stamps = J.newArrayList();
		// Newest first by stamp time; an empty list comes back when the place has no stamps.
		final Cursor c = mDb.query("stamps", null, "parent LIKE '" + mUUID + "'", null, null, null, "time DESC");
		if (c != null && c.moveToFirst()) {
			do {
				stamps.add(BarzStamp.fromCursor(c));
			} while (c.moveToNext());
			DBUtils.closeCursor(c);
		}
		return stamps;
	}

    /**
     * Replaces all DOWNLOAD manifests in one transaction: the deletes run inside it, so any
     * Throwable rolls back to the old data. It returns true only when at least one row was written
     * and no error occurred, so an empty list commits the cleared tables and returns false.
     */
    public boolean insertManifests(List<BarzManifest> manifestList) {
		long res = 0L;
		StateType state = StateType.DOWNLOAD;
		final String table = DB.getManifestsTable(state);
		final String tagsDataTable = DB.getGenericTagsTableName(BarzDataType.MANIFEST, state);

		mDb.beginTransaction();
		try {
			mDb.delete(table, null, null);
			mDb.delete(tagsDataTable, null, null);
			// One ContentValues is reused, so it is cleared at the start of each item.
			ContentValues values = new ContentValues();
			int arrayElements = manifestList.size();
			for (int i = 0; i < arrayElements; i++) {
				BarzManifest manifest = manifestList.get(i);
				values.clear();
				values.put("id", manifest.id);
				values.put("name", (manifest.name));
				values.put("sort_name", replaceAccented(manifest.name));
				values.put("description", (manifest.description));
				values.put("url", (manifest.url));
				values.put("phone_number", (manifest.phoneNumber));
				values.put("email", (manifest.email));
				values.put("facebook_url", (manifest.facebookUrl));
				values.put("twitter_name", (manifest.twitterName));
				values.put("images", BarzHandler.listToJsonImages(manifest.getImages()));
				values.put("videos", BarzHandler.listToJsonVideos(manifest.getVideos()));
				values.put("audios", BarzHandler.listToJsonAudios(manifest.getAudios()));
				values.put("tags", (manifest.tags));
				values.put("subname", manifest.getSubname());
				final String manifestTags = manifest.tags;
				addLinkedData(values, manifest);
				// Tag and relation rows are written before the manifest row itself, all inside the
				// same transaction.
				insertTags(manifestTags, tagsDataTable, manifest.id);

				values.put("expiration_date", manifest.expirationDate);
			
				insertRelations(manifest.id, BarzDataType.MANIFEST.getOrdinal(), manifest.linkedLocations,
						manifest.linkedEvents, manifest.linkedDeals, manifest.linkedFeatures, manifest.linkedManifests);
				
				// Manifest rows get no parent column; parent filtering is skipped for manifests
				// throughout this class.
				insertWithOnConflict(table, null, values);
				res++;
			}
			mDb.setTransactionSuccessful();
		} catch (Throwable t) {
			t.printStackTrace();
			res = -1;
		} finally {
			mDb.endTransaction();
		}
		return res > 0;
    	
    }
	
    /**
     * Replaces all DOWNLOAD locations inside one transaction, as insertManifests does, with the
     * shared columns filled by insertSharedValues.
     */
    public boolean insertLocations(List<BarzLocation> locations) {
		long res = 0L;
		StateType state = StateType.DOWNLOAD;
		final String table = DB.getLocationsTable(state);
		final String tagsDataTable = DB.getGenericTagsTableName(BarzDataType.LOCATION, state);
		mDb.beginTransaction();
		try {
			mDb.delete(table, null, null);
			mDb.delete(tagsDataTable, null, null);
			ContentValues values = new ContentValues();
			int arrayElements = locations.size();
			for (int i = 0; i < arrayElements; i++) {
				values.clear();
				BarzLocation location = locations.get(i);
				values.put("id", location.id);
				insertSharedValues(values, location);
				final String locationTags = location.tags;
				insertTags(locationTags, tagsDataTable, location.id);

				insertRelations(location.id, BarzDataType.LOCATION.getOrdinal(), location.linkedLocations,
						location.linkedEvents, location.linkedDeals, location.linkedFeatures, location.linkedManifests);

				addLinkedData(values, location);
				// A location with no linked manifests gets "#0#"; otherwise each id is wrapped in
				// '#', so "3, 5" becomes "#3##5#", which the '%#id#%' patterns in the queries rely
				// on.
				String parents = "#0#";
				if (DataUtils.notEmpty(location.linkedManifests)) {
					String[] split = location.linkedManifests.replace(", ", ",").split(",");
					if (split != null && split.length > 0) {
						parents = "";
						for (String s : split) {
							parents = parents + "#" + s + "#";
						}
					}
				}
				
				values.put("expiration_date", location.expirationDate);
				// The coalesce subquery prefixes any parent already stored for this id. The table
				// was emptied at the start, so it is '' unless the same id came earlier in this
				// batch: two entries for id 7 with manifests 3 and then 5 end as "#3##5#".
				values.put("parent", "coalesce((select parent from " + table + " where id = " + location.id + "),'') || '" + escapeQuotes(parents) + "'");
				// state is fixed to DOWNLOAD above, so each row goes through insertWithOnConflict
				// and res counts rows written.
				if (state == StateType.DUMP)
					res = mDb.insert(table, null, values);
				else {
					res++;
					insertWithOnConflict(table, null, values);
				}
				
			}
			mDb.setTransactionSuccessful();
		} catch (Throwable t) {
			t.printStackTrace();
			res = -1;
		} finally {
			mDb.endTransaction();
		}
		return res > 0;

    }
    
    /**
     * Replaces all DOWNLOAD features, filling the columns one by one instead of through
     * insertSharedValues; the parent encoding and coalesce carry-over match insertLocations.
     */
    public boolean insertFeatures(List<BarzFeature> features) {
		long res = 0L;
		StateType state = StateType.DOWNLOAD;
		final String table = DB.getFeaturesTable(state);
		final String tagsDataTable = DB.getGenericTagsTableName(BarzDataType.FEATURE, state);
		mDb.delete(table, null, null);
		mDb.delete(tagsDataTable, null, null);
		mDb.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			int arrayElements = features.size();
			for (int i = 0; i < arrayElements; i++) {
				values.clear();
				BarzFeature feature = features.get(i);
				// The id is narrowed to int here and used for both the row and its tag rows.
				int id = (int) feature.id;
				values.put("id", id);
				
				values.put("trigger_radius", feature.triggerRadius);
				values.put("name", (feature.name));
				values.put("sort_name", replaceAccented(feature.name));
				values.put("description", (feature.description));
				values.put("latitude", feature.latitude);
				values.put("longitude", feature.longitude);
				values.put("latitude_cosine", Math.cos(feature.latitude / RADIAN));
				values.put("phone_number", (feature.phoneNumber));
				values.put("email", (feature.email));
				values.put("facebook_url", (feature.facebookUrl));
				values.put("address", (feature.address));
				values.put("url", feature.url);
				values.put("twitter_name", feature.twitterName);
				values.put("external_key", feature.getExternalKey());
				values.put("subname", feature.getSubname());
				
				String parents = "#0#";
				if (DataUtils.notEmpty(feature.linkedManifests)) {
					String[] split = feature.linkedManifests.replace(", ", ",").split(",");
					if (split != null && split.length > 0) {
						parents = "";
						for (String s : split) {
							parents = parents + "#" + s + "#";
						}
					}
				}
				
				values.put("parent", "coalesce((select parent from " + table + " where id = " + feature.id + "),'') || '" + escapeQuotes(parents) + "'");

				final String locationTags = feature.tags;
				insertTags(locationTags, tagsDataTable, id);

				insertRelations(feature.id, BarzDataType.FEATURE.getOrdinal(), feature.linkedLocations,
						feature.linkedEvents, feature.linkedDeals, feature.linkedFeatures, feature.linkedManifests);
				
				
				values.put("tags", feature.tags);

				addLinkedData(values, feature);
				
				values.put("images", BarzHandler.listToJsonImages(feature.getImages()));
				values.put("videos", BarzHandler.listToJsonVideos(feature.getVideos()));
				values.put("audios", BarzHandler.listToJsonAudios(feature.getAudios()));
				
				values.put("expiration_date", feature.expirationDate);
				res++;
				insertWithOnConflict(table, null, values);
			}
			mDb.setTransactionSuccessful();
		} catch (Throwable t) {
			t.printStackTrace();
			res = -1;
		} finally {
			mDb.endTransaction();
		}
		return res > 0;
    }
    
    /**
     * Writes one row per occurrence of each event, every row carrying the event's id with its own
     * start, end and expiry times; an event with an empty occurrence list writes no row, tags or
     * relations.
     */
    public boolean insertEvents(List<BarzEvent> events) {
		long res = 0L;
		StateType state = StateType.DOWNLOAD; // Events should be inserted only into DOWNLOAD state
		final String table = DB.getEventTableName(state);
		mDb.delete(table, null, null);
		final String tagsDataTable = DB.getGenericTagsTableName(BarzDataType.EVENT, state);
		mDb.delete(tagsDataTable, null, null);

		mDb.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			int arrayElements = events.size();
			for (int i = 0; i < arrayElements; i++) {
				// values is cleared once per event, not per occurrence, but each occurrence writes
				// the same keys again, so nothing stale carries over.
				values.clear();
				BarzEvent event = events.get(i);
				List<BarzOccurrence> occs = event.occurences;
				for (BarzOccurrence occ : occs) {
					int id = (int) event.id;
					values.put("id", id);
					values.put("name", (event.name));
					values.put("sort_name", replaceAccented(event.name));
					values.put("description", (event.description));
					double lat = event.latitude;
					double lon = event.longitude;
					
					// A zero coordinate is stored as 10000 instead, and the latitude cosine below
					// is computed from the replaced value.
					if (lat == 0)
						lat = 10 * 1000;
					if (lon == 0)
						lon = 10 * 1000;
					
					values.put("latitude", lat);
					values.put("longitude", lon);
					values.put("latitude_cosine", Math.cos(lat / RADIAN));
					values.put("trigger_radius", event.triggerRadius);
					values.put("phone_number", (event.phoneNumber));
					values.put("url", (event.url));
					values.put("email", (event.email));
					values.put("facebook_url", (event.facebookUrl));
					values.put("cost", (event.cost));
					values.put("address", (event.address));
					values.put("twitter_name", (event.twitterName));
					values.put("subname", event.getSubname());
					String parents = "#0#";
					if (DataUtils.notEmpty(event.linkedManifests)) {
						String[] split = event.linkedManifests.replace(", ", ",").split(",");
						if (split != null && split.length > 0) {
							parents = "";
							for (String s : split) {
								parents = parents + "#" + s + "#";
							}
						}
					}
					values.put("parent", "coalesce((select parent from " + table + " where id = " + event.id + "),'') || '" + escapeQuotes(parents) + "'");

					values.put("start_datetime", occ.startDateTime);
					values.put("end_datetime", occ.endDateTime);
					
					// The occurrence expires when it ends
					values.put("expiration_date", occ.endDateTime);

					values.put("images", BarzHandler.listToJsonImages(event.getImages()));
					values.put("videos", BarzHandler.listToJsonVideos(event.getVideos()));
					values.put("audios", BarzHandler.listToJsonAudios(event.getAudios()));
					final String locationTags = event.tags;
					insertTags(locationTags, tagsDataTable, id);

					insertRelations(event.id, BarzDataType.EVENT.getOrdinal(), event.linkedLocations,
							event.linkedEvents, event.linkedDeals, event.linkedFeatures, event.linkedManifests);

					values.put("tags", locationTags);

					addLinkedData(values, event);
					
					// downloads becomes the stored value for this id plus one, or 1 when no row
					// with this id exists yet.
					values.put("downloads", "coalesce((select downloads from " + table + " where id = " + id + "),0)+1");


					res++;
					insertWithOnConflict(table, null, values);
				}
			}
			mDb.setTransactionSuccessful();
		} catch (Throwable t) {
			t.printStackTrace();
			res = -1;
		} finally {
			mDb.endTransaction();
		}
		return res > 0;
    }
    
    /**
     * Same per-occurrence layout as insertEvents, plus the coupon_reuse column.
     */
    public boolean insertDeals(List<BarzDeal> deals) {
		long res = 0L;
		StateType state = StateType.DOWNLOAD; // Deals should be inserted only into DOWNLOAD state
		final String table = DB.getDealsTable(state);
		mDb.delete(table, null, null);
		final String tagsDataTable = DB.getGenericTagsTableName(BarzDataType.DEAL, state);
		mDb.delete(tagsDataTable, null, null);

		mDb.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			int arrayElements = deals.size();
			for (int i = 0; i < arrayElements; i++) {
				values.clear();

				BarzDeal deal = deals.get(i);
				List<BarzOccurrence> occs = deal.occurences;
				for (BarzOccurrence occ : occs) {
					int id = (int) deal.id;
					values.put("id", id);
					values.put("name", (deal.name));
					values.put("sort_name", replaceAccented(deal.name));
					values.put("description", (deal.description));
	
					double lat = deal.latitude;
					double lon = deal.longitude;
					
					// As for events, a zero coordinate is stored as 10000 before the cosine is
					// computed.
					if (lat == 0)
						lat = 10 * 1000;
					if (lon == 0)
						lon = 10 * 1000;

					values.put("latitude", lat);
					values.put("longitude", lon);
					values.put("latitude_cosine", Math.cos(lat / RADIAN));
					values.put("trigger_radius", deal.triggerRadius);
					values.put("phone_number", (deal.phoneNumber));
					values.put("url", (deal.url));
					values.put("email", (deal.email));
					values.put("facebook_url", (deal.facebookUrl));
					values.put("address", (deal.address));
					values.put("twitter_name", (deal.twitterName));
					
					if (L.debug)
						L.p("Inserting Coupon Reuse: " + deal.couponReuse);
					
					values.put("coupon_reuse", deal.couponReuse);

					values.put("subname", deal.getSubname());
					String parents = "#0#";
					if (DataUtils.notEmpty(deal.linkedManifests)) {
						String[] split = deal.linkedManifests.replace(", ", ",").split(",");
						if (split != null && split.length > 0) {
							parents = "";
							for (String s : split) {
								parents = parents + "#" + s + "#";
							}
						}
					}
					
					values.put("parent", "coalesce((select parent from " + table + " where id = " + deal.id + "),'') || '" + escapeQuotes(parents) + "'");

					values.put("start_datetime", occ.startDateTime);
					values.put("end_datetime", occ.endDateTime);

					// The occurrence expires when it ends
					values.put("expiration_date", occ.endDateTime);
	
					values.put("images", BarzHandler.listToJsonImages(deal.getImages()));
					values.put("videos", BarzHandler.listToJsonVideos(deal.getVideos()));
					values.put("audios", BarzHandler.listToJsonAudios(deal.getAudios()));
	
					final String locationTags = deal.tags;

					values.put("tags", locationTags);

					insertTags(locationTags, tagsDataTable, id);
					
					insertRelations(deal.id, BarzDataType.DEAL.getOrdinal(), deal.linkedLocations,
							deal.linkedEvents, deal.linkedDeals, deal.linkedFeatures, deal.linkedManifests);

					addLinkedData(values, deal);
					
					values.put("downloads", "coalesce((select downloads from " + table + " where id = " + id + "),0)+1");

	
					res++;
					insertWithOnConflict(table, null, values);
				}
			}
			mDb.setTransactionSuccessful();
		} catch (Throwable t) {
			t.printStackTrace();
			res = -1;
		} finally {
			mDb.endTransaction();
		}
		return res > 0;
    }

    /**
     * Counts rows with a compiled statement; whereClause is appended as raw SQL, and an empty
     * clause counts the whole table.
     */
    public long getCount(String table, String whereClause) {
        SQLiteStatement statement = mDb.compileStatement("select count(*) from "
                + table + (DataUtils.isEmpty(whereClause) ? "" : (" WHERE " + whereClause)));
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    public BarzReward getRewardInProgressByPlaceOld(String uuid) {
        // The stamp subquery does not refer to the reward row, so once any stamp exists for the
        // place every status-0 reward qualifies and the first one returned is used.
        final String q = "status=0 AND (SELECT count(*) FROM stamps WHERE parent LIKE '" + uuid + "') > 0";
        L.p("Getting reward in progress where: " + q);
        Cursor c = mDb.query("rewards", null, q, null, null, null, null);
        return c == null || !c.moveToFirst() ? null : BarzReward.fromCursor(c);
    }

    public BarzReward getRewardInProgress() {
        // Status 0 marks a reward still collecting stamps; the first such row is returned, or null
        // when there is none.
        final String q = "status=0";
        L.p("Getting reward in progress where: " + q);
        Cursor c = mDb.query("rewards", null, q, null, null, null, null);
        return c == null || !c.moveToFirst() ? null : BarzReward.fromCursor(c);
    }

    /**
     * Records a stamp at a place. It first writes the current time as stamped_at on the place's
     * DUMP row, then uses the reward in progress or creates one from PassportRule, then inserts
     * the stamp under that reward. It returns the new stamp's UUID, plus the reward id when this
     * stamp completes the reward, or -1 when it does not.
     */
    public StampInfo insertStamp(Context ctx, BarzPlace place, final String strId, long stampedAt) {
    	StampInfo ret = new StampInfo();
        ContentValues cv = new ContentValues();
        final long nowTime = System.currentTimeMillis();
        cv.put("stamped_at", nowTime);
        // stamped_at takes the current time, while the stamp row below takes the caller's
        // stampedAt.
        String table = DB.getGenericTableName(place.getType(), StateType.DUMP);
        mDb.update(table, cv, "id=" + place.getId(), null);

        cv.clear();
        long stampsCount = 0;
        BarzReward reward = getRewardInProgress();
        if (reward == null) {
            ContentValues values = new ContentValues();
            values.put("redemption_instruction", PassportRule.INSTANCE.redemptionInstructions);
            values.put("reward_summary", PassportRule.INSTANCE.rewardTitle);
            values.put("earned_reward_text", PassportRule.INSTANCE.rewardDescription);
            values.put("stamps_required", PassportRule.INSTANCE.numberOfStamps);
            values.put("status", 0); // Redemption status - NOT REDEEMED YET!
            // Each new reward gets a random UUID as its identifier, and is then read back by the
            // row id that insert returned.
            values.put("identifier", UUID.randomUUID().toString());
            long rewardId = mDb.insert("rewards", null, values);
            reward = getRewardById(rewardId);

        }
        else {
            // Only an existing reward can already hold stamps, so the count stays 0 for a new one.
            stampsCount = getCount("stamps", "reward_id=" + reward.id);
        }
        
        long rewardId = -1L;
        ContentValues vals = new ContentValues();
        ret.stampUUID = UUID.randomUUID().toString();
        vals.put("time", stampedAt);
        vals.put("identifier", ret.stampUUID);
        vals.put("image", strId);
        vals.put("parent", place.getUUID());
        vals.put("parent_name", place.getName());
        vals.put("reward_id", reward.id);

        mDb.insert("stamps", null, vals);
        // An equality test, so only the exact stamp that reaches the requirement marks the reward:
        // with 5 required and 4 stored, 1+4 equals 5 and status becomes 1.
        if (1 + stampsCount == reward.stampsRequired) {
            ContentValues values = new ContentValues();
            rewardId = reward.id;
            values.put("status", 1);// Redemption status - it is READY TO BE REDEEMED!
            mDb.update("rewards", values, BaseColumns._ID + "=" + reward.id, null);
        }
        
        L.p("So far this Reward has " + (1 + stampsCount) + " items. Requires: " + reward.stampsRequired);
        L.p("Returning resutl: " + rewardId);
        
        ret.rewardId = rewardId;
        return ret;
    }
    
    /**
     * Per-place variant: the reward comes from getRewardInProgressByPlaceOld, the stamp identifier
     * is a fixed text, and the return value is the completed reward's id or -1.
     */
    public long insertStampOld(BarzPlace place, final int strId, long stampedAt) {
        // Here, get current reward in progress or insert a new one...
        BarzReward reward = getRewardInProgressByPlaceOld(place.getUUID());
        long stampsCount = 0;
        if (reward == null) {
            ContentValues values = new ContentValues();
            values.put("redemption_instruction", PassportRule.INSTANCE.redemptionInstructions);
            values.put("reward_summary", PassportRule.INSTANCE.rewardTitle);
            values.put("earned_reward_text", PassportRule.INSTANCE.rewardDescription);
            values.put("stamps_required", PassportRule.INSTANCE.numberOfStamps);
            values.put("status", 0); // Redemption status - NOT REDEEMED YET!
            long rewardId = mDb.insert("rewards", null, values);
            reward = getRewardById(rewardId);
        }
        else {
            stampsCount = getCount("stamps", "reward_id=" + reward.id);
        }
        
        long rewardId = -1L;
        ContentValues vals = new ContentValues();
        vals.put("time", stampedAt);
        vals.put("identifier", "whatever...");
        vals.put("image", String.valueOf(strId));
        vals.put("parent", place.getUUID());
        vals.put("parent_name", place.getName());
        vals.put("reward_id", reward.id);
        mDb.insert("stamps", null, vals);


        if (1 + stampsCount == reward.stampsRequired) {
            ContentValues values = new ContentValues();
            rewardId = reward.id;
            values.put("status", 1);// Redemption status - it is READY TO BE REDEEMED!
            mDb.update("rewards", values, BaseColumns._ID + "=" + reward.id, null);
        }
        L.p("So far this Reward has " + (1 + stampsCount) + " items. Requires: " + reward.stampsRequired);
        L.p("Returning resutl: " + rewardId);
        return rewardId;
    }
    
    /**
     * Stamp places to unique reward
     * 
     * @param parent - place UUID
     * @param currentNumberOfStamps - the count of unassigned stamps needed to create a reward
     * @return new Reward ID
     */
    public long markStamps(String parent, final int currentNumberOfStamps) {
    	// Gathers unassigned stamps (reward_id -1) for a place into a new reward, but only when
    	// their count equals currentNumberOfStamps exactly: with 5 unassigned, an argument of 5
    	// creates the reward while 4 or 6 returns -1.
    	long rewardId  = -1;
    	String whereClause = "reward_id = -1 AND parent LIKE '" + parent + "'";
        SQLiteStatement stmt = mDb.compileStatement("select count(*) from stamps"
                + " WHERE " + whereClause);
        long count = stmt.simpleQueryForLong();
        stmt.close();
    	
    	if (count == currentNumberOfStamps) {
    		ContentValues values = new ContentValues();
    		values.put("redemption_instruction", PassportRule.INSTANCE.redemptionInstructions);
    		values.put("reward_summary", PassportRule.INSTANCE.rewardTitle);
    		values.put("earned_reward_text", PassportRule.INSTANCE.rewardDescription);
    		values.put("stamps_required", PassportRule.INSTANCE.numberOfStamps);
    		// status is not written here, so the new reward takes the column's default.
    		rewardId = mDb.insert("rewards", null, values);
    		
    		// insert returns -1 on failure, so stamps are reassigned only after a real row exists,
    		// using the same where clause that counted them.
    		if (rewardId > -1L) {
    			values.clear();
    			values.put("reward_id", rewardId);
    			mDb.update("stamps", values, whereClause, null);
    		}
    		
    	}
        
    	return rewardId;
	}

	/**
	 * All stamps tied to the reward, in the order the database returns them; an empty list when
	 * there are none.
	 */
	public List<BarzStamp> getStampsForReward(long rewardId) {
        List<BarzStamp> stamps = J.newArrayList();
        Cursor c = mDb.query("stamps", null, "reward_id = " + rewardId, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            do {
                stamps.add(BarzStamp.fromCursor(c));
            } while (c.moveToNext());
        }

        return stamps;
    }

    /**
     * Looks up by the _ID row id that insert returns, and yields null when no row matches.
     */
    public BarzReward getRewardById(long rewardId) {
        Cursor c = mDb.query("rewards", null, BaseColumns._ID + "=" + rewardId, null, null, null, null);
        return c != null && c.moveToFirst() ? BarzReward.fromCursor(c) : null;
    }

    /**
     * Status 2 marks a reward as redeemed and records when; negative ids are ignored.
     */
    public void setRedeemed(long rewardId) {
        if (rewardId >= 0) {
            ContentValues values = new ContentValues();
            values.put("redemption_date", System.currentTimeMillis());
            values.put("status", 2);
            mDb.update("rewards", values, BaseColumns._ID + "=" + rewardId, null);
        }
    }
    
    /**
     * Status 1 is the state insertStamp sets when the last required stamp arrives.
     */
    public List<BarzReward> getCompletedRewards() {
    	List<BarzReward> completed = J.newArrayList();
        Cursor c = mDb.query("rewards", null, "status=1", null, null, null, null);
        if (c != null && c.moveToFirst()) {
        	do {
        		completed.add(BarzReward.fromCursor(c));
        	} while (c.moveToNext());
        }
    	return completed;
    }

    /**
     * Status 0 rewards, which are still collecting stamps.
     */
    public List<BarzReward> getInProgressRewards() {
        List<BarzReward> completed = J.newArrayList();
        Cursor c = mDb.query("rewards", null, "status=0", null, null, null, null);
        if (c != null && c.moveToFirst()) {
            do {
                completed.add(BarzReward.fromCursor(c));
            } while (c.moveToNext());
        }
        return completed;
    }

    /**
     * Status 2 rewards, as set by setRedeemed.
     */
    public List<BarzReward> getRedeemedRewards() {
    	List<BarzReward> redeemed = J.newArrayList();
        Cursor c = mDb.query("rewards", null, "status=2", null, null, null, null);
        if (c != null && c.moveToFirst()) {
        	do {
        		redeemed.add(BarzReward.fromCursor(c));
        	} while (c.moveToNext());
        }
    	return redeemed;
    }

	/**
	 * Reads at most one unexpired DOWNLOAD row with this id and converts it through BarzFactory;
	 * null when nothing matches.
	 */
	public BarzPlace getItemByTypeAndId(BarzDataType type, long id) {
		final String table = DB.getGenericTableName(type, StateType.DOWNLOAD);
		final String query = "select * from " + table
				+ " WHERE (expiration_date=0 OR expiration_date > " + getUtcTimeMillis()+") AND "
				+ "id=" + id + " LIMIT 1;";
		Cursor c = mDb.rawQuery(query, null);
		List<BarzPlace> places = BarzFactory.placesFromCursor(c, type);
    	BarzPlace place = null;
		if (places.size() > 0) {
			DBUtils.closeCursor(c);
			place = places.get(0);
		}
		return place;
	}

	/**
	 * Get places of the same type and id which are in state DOWNLOAD
	 */
	public List<BarzPlace> getItemsByTypeAndId(BarzDataType type, long id) {
		// Returns every unexpired row with this id, so an event or deal yields one place per
		// stored occurrence.
		final String table = DB.getGenericTableName(type, StateType.DOWNLOAD);
		String query = "select * from " + table
				+ " WHERE (expiration_date=0 OR expiration_date > " + getUtcTimeMillis()+") AND "
				+ "id=" + id;
		Cursor c = mDb.rawQuery(query, null);
		List<BarzPlace> places = BarzFactory.placesFromCursor(c, type);
    	return places;
	}

	/**
	 * @return Comma separated list of the given IDs that exist and have not expired
	 */
	public String getValidRelatedIdsFromIds(String ids, BarzDataType type) {
		// Returns the unexpired ids among those given, joined with bare commas in database order:
		// "3, 8, 12" with 8 expired or missing gives "3,12", and "" when none remain.
		final String table = DB.getGenericTableName(type, StateType.DOWNLOAD);
		String query = "select id from " + table
				+ " WHERE (expiration_date=0 OR expiration_date > " + getUtcTimeMillis()+") AND "
				+ "id IN (" + ids + ");";
		Cursor c = mDb.rawQuery(query, null);
		StringBuilder sb = new StringBuilder();
		if (c != null && c.moveToFirst()) {
			// The flag is true only before the first id, so no comma is written ahead of it.
			boolean comma = true;
			do {
				if (comma) 
					comma = false;
				else
					sb.append(',');
				sb.append(DBUtils.getLong(c, "id"));
			} while (c.moveToNext());
		}
		return sb.toString();
	}
	
	public Map<String, String> getAllPassCodes() {
        // Maps each passport pass code (external_key) to a page link, scanning unexpired DUMP
        // locations and then features that have a key, tags containing "passport participant" and
        // non-zero coordinates.
        final String tableLocs = DB.getGenericTableName(BarzDataType.LOCATION, StateType.DUMP);
        String locQuery = "SELECT * FROM " + tableLocs
                + " WHERE (expiration_date=0 OR expiration_date > " + getUtcTimeMillis()+") AND + "
        		+ "external_key IS NOT NULL AND tags IS NOT NULL AND latitude IS NOT NULL AND longitude" +
                " IS NOT NULL AND latitude <> 0 AND longitude <> 0 AND tags LIKE '%passport participant%'";
        
        L.p("Executing locations query: " + locQuery);
        
        // A LinkedHashMap keeps codes in the order found; a feature with the same code as a
        // location replaces its link but keeps the location's position.
        Map<String, String> codes = J.newLinkedHashMap();
        Cursor c = mDb.rawQuery(locQuery, null);
        if (c != null && c.moveToFirst()) {
        	do {
        		final String code = DBUtils.getString(c, "external_key");
        	    BarzLocation location = BarzLocation.fromCursor(c);
        		if (DataUtils.notEmpty(code))
        			codes.put(code, PageInfo.linkFromPlace(location));
        	} while (c.moveToNext());
        }
        DBUtils.closeCursor(c);
        //Now look for features
        final String tableFeatures = DB.getGenericTableName(BarzDataType.FEATURE, StateType.DUMP);
        String featQuery = "SELECT * FROM " + tableFeatures
                + " WHERE (expiration_date=0 OR expiration_date > " + System.currentTimeMillis()+") AND "
        		+ "external_key IS NOT NULL AND tags IS NOT NULL AND latitude IS NOT NULL AND longitude" +
                " IS NOT NULL AND latitude <> 0 AND longitude <> 0 AND tags LIKE '%passport participant%'";
        L.p("Executing features query: " + featQuery);
        c = mDb.rawQuery(featQuery, null);
        L.p("Got " + c.getCount() + " fetaures...");
        if (c != null && c.moveToFirst()) {
        	do {
        		final String code = DBUtils.getString(c, "external_key");
        		BarzFeature feature = BarzFeature.fromCursor(c);
        		if (DataUtils.notEmpty(code)) {
        			codes.put(code, PageInfo.linkFromPlace(feature));
        		}
        	} while (c.moveToNext());
        }
        DBUtils.closeCursor(c);

        return codes;
    }

	/**
	 * Re-reads the place's current row from its DUMP table by id and converts it through
	 * BarzFactory, or returns null when there is no row.
	 */
	public BarzPlace getPlaceFromPlace(BarzPlace place) {
		final String table = DB.getGenericTableName(place.getType(), StateType.DUMP);
		Cursor c = mDb.query(table, null, "id=" + place.getId(), null, null, null, null);
		return c != null && c.moveToFirst() ? BarzFactory.placeFromCursor(c, place.getType()) : null;
	}
	
	public BarzPlace getPlaceByUUIDAndType(String uuid, BarzDataType type) {
		final String table = DB.getGenericTableName(type, StateType.DUMP);
		// The UUID is bound as a parameter and compared with LIKE without wildcards, a
		// case-insensitive equality for ASCII text; the cursor is closed whether or not a row is
		// found.
		Cursor c = mDb.query(table, null, "uuid LIKE ?", new String[] {uuid}, null, null, null);
		BarzPlace place = null;
		if (c != null && c.moveToFirst()) {
			place = BarzFactory.placeFromCursor(c, type);
			DBUtils.closeCursor(c);
		}
		else 
			DBUtils.closeCursor(c);
		return place;
	}
	
	/**
	 * Iterate all types and look for UUID.
	 */
	public BarzPlace getPlaceByUUID(String uuid) {
		// Tries the types in a fixed order (location, event, deal, feature, manifest) and returns
		// the first match, so a UUID found in two tables resolves to the earlier type.
		BarzPlace place = getPlaceByUUIDAndType(uuid, BarzDataType.LOCATION);
		if (place == null) {
			place = getPlaceByUUIDAndType(uuid, BarzDataType.EVENT);
			if (place == null) {
				place = getPlaceByUUIDAndType(uuid, BarzDataType.DEAL);
				if (place == null) {
					place = getPlaceByUUIDAndType(uuid, BarzDataType.FEATURE);
					if (place == null) {
						place = getPlaceByUUIDAndType(uuid, BarzDataType.MANIFEST);
					}
				}
			}
		}
		return place;
	}

	public long getLastRedeemedAtForCoupon(String uuid) {
        // Returns the stored millisecond time of the coupon's last redemption, or -1 when the UUID
        // is empty or has no row.
        long result = -1;
        if (DataUtils.notEmpty(uuid)) {
            Cursor c = mDb.query("deal_redemptions", null, "uuid LIKE '" + uuid + "'", null, null, null, null);
            if (c != null && c.moveToFirst())
                result = DBUtils.getLong(c, "last_redeemed");
            DBUtils.closeCursor(c);
        }
        return result;
    }

    public void insertLastRedeemed(String uuid) {
        // Records the current time for this coupon with replace, which is INSERT OR REPLACE.
        ContentValues cv = new ContentValues();
        cv.put("uuid", uuid);
        cv.put("last_redeemed", System.currentTimeMillis());
        mDb.replace("deal_redemptions", null, cv);
    }
}
