/*
 * Keeps the app's local SQLite copy of downloaded content and answers every read the screens need
 * from it, as one shared enum singleton. All methods share one cached database handle, which getDB
 * opens or reopens on demand. getNodeIdFromUUID and getNodeIdFromName read that field directly, so
 * init or some other query must run before them. insertNodes rebuilds the nodes table, writes
 * per-node vote and tag rows and then refreshes category lineage. The other writers fill or change
 * nominations, votes, stamps, redeemed cards and user rows. Readers build SQL over nodes, filtered
 * by type, ids, tags, categories or a location box, and turn each row into a BarzDrupalNode; for
 * demo users most also add an author filter.
 */
package com.alnenor.droid.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.tables.CategoryRelations;
import com.alnenor.droid.passport.data.BarzStamp;
import com.alnenor.droid.rest.GetItemInfo;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * As an enum with a single constant, the private constructor runs once, on the first use of
 * INSTANCE, and every caller then shares the same helper, handle and category relations.
 */
public enum BestOfDB implements DataInterfaces.Database {

	INSTANCE;

	/**
	 * Built from the application object, so BarzApp.INSTANCE must be set before BestOfDB is first
	 * touched.
	 */
	private final BestOfDbHelper mDbHelper;
	/**
	 * Passed to DataUtils.minMaxLatLongForDistance in getTriggerables to size the latitude and
	 * longitude box around the device's location.
	 */
	private final float maxTriggerableRadius= 2750;

	/**
	 * Null until the first getDB or init call, and null again after close; getDB then opens a
	 * fresh writable handle.
	 */
	private SQLiteDatabase mDb;

    /**
     * Receives this instance so it can query the same database; insertNodes calls its
     * ensureLineage after each full reload.
     */
    private CategoryRelations mCategoryRelations;

	private BestOfDB() {
		mDbHelper = new BestOfDbHelper(BarzApp.INSTANCE);
        mCategoryRelations = new CategoryRelations(this);
	}

    public CategoryRelations getCategoryRelations(){
        return mCategoryRelations;
    }

    /**
     * Asks CategoryRelations for the category's content ids as one string and lets DBUtils turn it
     * into a nid IN query; the method name is passed to A.warnIfOnMain before any query runs.
     */
    public List<BarzDrupalNode> getNodesByCategory(long categoryNodeId) {
        A.warnIfOnMain("BestOfDB.getNodesByCategory");
        String ids = mCategoryRelations.getNodeIdsByCategory(categoryNodeId);
        String sql = DBUtils.buildSimpleWhereInQuery("nodes", "nid", ids);
        Cursor cursor = getDB().rawQuery(sql, null);
        List<BarzDrupalNode> results = J.newArrayList();
        // moveToFirst is false when no rows match, so the result is then an empty list, never
        // null.
        if(cursor.moveToFirst()){
            do{results.add(BarzDrupalNode.fromCursor(cursor));
            }while(cursor.moveToNext());
        }
        return results;
    }

    /**
     * Follows the same open-or-reopen rule as getDB, so calling it early gives the methods that
     * read mDb directly a usable handle.
     */
    public void init(){
        if(null == mDb){
            mDb = mDbHelper.getWritableDatabase();
        }else if(!mDb.isOpen()){
            // A handle that is no longer open is released and replaced, rather than reused.
            mDb.close();
            mDb = mDbHelper.getWritableDatabase();
        }
    }

	/**
	 * Almost every query goes through here, so a database closed by close or by the system is
	 * reopened on the next call.
	 */
	private SQLiteDatabase getDB() {
		if (null == mDb) {
			mDb = mDbHelper.getWritableDatabase();
		} else if (!mDb.isOpen()) {
			mDb.close();
			mDb = mDbHelper.getWritableDatabase();

		}
		return mDb;
	}
    /**
     * Requires an open handle: mDb is dereferenced without a check. Setting it to null makes the
     * next getDB open a new one.
     */
    public void close(){
        mDb.close();
        mDb = null;
    }

    /**
     * The column is qualified with the table name so the clause still works in the queries that
     * join nodes to itself as hometeam and visitingteam.
     */
    private String getDemoUsrWhereClause() {
        return "nodes.author_uuid = '" + BestOfUtils.getUserUuid()+"' ";
    }

    /** Splits a comma separated list into trimmed values, empty when null. */
    private static String[] splitTrimmed(String delimited) {
        if (delimited == null) {
            return new String[0];
        }
        // For example " 12, 34 ,56" becomes {"12","34","56"}; an empty string yields one empty
        // element, because split keeps the single empty token.
        String[] parts = delimited.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /** Returns one comma separated placeholder per value. */
    private static String placeholders(String[] values) {
        // One marker per value, for rawQuery to bind in order: three values give "?,?,?" and zero
        // values give an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Returns the game nodes in which the given node is the home or the visiting team.
     */
    public List<BarzDrupalNode> getRelatedGames(BarzDrupalNode node) {
		List<BarzDrupalNode> results=J.newArrayList();
		// Each side is a LEFT JOIN, so a game is still returned when a team row is absent, with
		// that team's aliased columns null.
		String join=" LEFT JOIN nodes hometeam ON hometeam.nid = nodes.home_team"+
			" LEFT JOIN nodes visitingteam ON visitingteam.nid = nodes.visiting_team ";
		// The aliases htitle, himage, hacronym, vtitle, vimage and vacronym are the extra columns
		// BarzDrupalNode.fromCursor can read for team display.
		String query="SELECT nodes.*, hometeam.title as htitle, "+
				"hometeam.image as himage, hometeam.acronym as hacronym, "+
				"visitingteam.title as vtitle, "+
				" visitingteam.image as vimage, visitingteam.acronym as vacronym"+
				" FROM nodes"+join+" WHERE nodes.type IN " +
				"('"+RestStatic.BarzDataType.GAME.getBackendName()+"')" +
				" AND (nodes.home_team = "+node.getNid()+" OR nodes.visiting_team = "+node.getNid()+")";


		L.p("Querying: " + query);
		Cursor c= getDB().rawQuery(query, null);
		if(c!=null && c.moveToFirst()){
			do{
				results.add(BarzDrupalNode.fromCursor(c));
			}while(c.moveToNext());
		}
        DBUtils.closeCursor(c);
		return results;
	}

	/** Inserts or replaces user votes for nids **/
	public void insertUserVotes(List<BarzUserVote> votes){
		// A null list does nothing. An empty list still runs the delete, which clears the user's
		// stored votes.
		if (votes != null) {
			if(L.debug){
				L.p("Updating user votes. Size: "+votes.size());
			}
			// The delete below runs before beginTransaction, so it is committed on its own even if
			// the inserts fail.
			SQLiteDatabase db = getDB();
            int uid = BestOfUtils.getUserId();
            // Delete all existing rows for current user
            db.delete("localstatus", "user_id="+uid, null);
            db.beginTransaction();
            ContentValues values = new ContentValues();
			for (BarzUserVote vote : votes) {
				// Clearing is required because category_id is only put for some votes; without it
				// a value would carry over from the previous vote.
				values.clear();
				values.put("user_id", uid);
				values.put("nid",vote.entityId);
				if(vote.hasCategory()){
					values.put("category_id",vote.getCategoryId());
				}
				// Every server vote is stored with local_voting_status 1, the same value
				// updateLocalVotingStatus writes for a fresh vote.
				values.put("local_voting_status",1);
				// The long literal makes the product a long, so a seconds value such as 3 becomes
				// 3000 milliseconds.
				values.put("local_voting_timestamp",vote.timeStamp*1000L);
				// replace inserts the row, or swaps out any existing row that clashes on a unique
				// constraint.
				db.replace("localstatus",null,values);
			}
            db.setTransactionSuccessful();
            db.endTransaction();
		}
	}

	/**
	 * Updates voting_value on the nominations rows for each vote's nid. A vote with no matching
	 * row changes nothing, and a null or empty list skips the transaction.
	 */
	public void updateResults(List<BarzVote> votes){
		if(votes!=null && !votes.isEmpty()){
			SQLiteDatabase db=getDB();
			ContentValues values=new ContentValues();
			db.beginTransaction();
			for(BarzVote vote:votes){
				values.clear();
				values.put("voting_value",vote.value);
				db.update("nominations",values,"nid="+vote.entityId,null);
			}
            db.setTransactionSuccessful();
            db.endTransaction();
		}
	}

	/**
	 * Wipes every nomination and then inserts the new list; the delete runs before the transaction
	 * starts. campaignCategory is stored as contest_nid, the column the contest queries below
	 * read.
	 */
	public void insertNominations(List<BarzNomination> nominations) {
		SQLiteDatabase db = getDB();
		db.delete("nominations", null, null);
		ContentValues values = new ContentValues();
		db.beginTransaction();

		for (BarzNomination nomination : nominations) {
			values.clear();
			values.put("nid", nomination.nid);
			values.put("campaign_nid", nomination.campaign);
			values.put("contest_nid", nomination.campaignCategory);
			values.put("nominee_nid", nomination.nominee);
			db.insert("nominations", null, values);
		}
        db.setTransactionSuccessful();
        db.endTransaction();
	}

	/** Flattens some occurables (with | delimiters) */
	private  List<BarzDrupalNode> flattenOccurables(List<BarzDrupalNode> srcNodes) {
		List<BarzDrupalNode> nodes = J.newArrayList();
		for (BarzDrupalNode node : srcNodes) {
			String time = node.getRawTime();
			// A time such as "a|b|c" gives three copies of the node, each holding one of the
			// times. A node without a pipe is added as the same object, not copied.
			if (time != null && time.contains("|")) {
				// The pipe is escaped because split takes a regular expression, in which a bare |
				// means alternation.
				String[] times = time.split("\\|");
				for (String occuring : times) {
					BarzDrupalNode shallowish = node.copy();
					shallowish.setTime(occuring);
					nodes.add(shallowish);
				}
			} else {
				nodes.add(node);
			}

		}

		return nodes;
	}

	/**
	 * Returns the first node whose title matches exactly, or null. String.valueOf turns a null
	 * name into the text "null", which is then searched for.
	 */
	public BarzDrupalNode getLinkNode(String nodeName) {
		String query = "SELECT * FROM nodes WHERE title = ?";
		Cursor c=getDB().rawQuery(query, new String[]{String.valueOf(nodeName)});
		if(c!=null && c.moveToFirst()){
            return BarzDrupalNode.fromCursor(c);
		}
		return null;
	}

    /**
     * Writes the current time in seconds to redeemed_on. A non-zero value moves the card from the
     * findEarnedCards result (redeemed_on = 0) to the findRedeemedCards result (redeemed_on > 0).
     */
    public void redeemEarnedCard(int redeemedId) {
        long currentTime = System.currentTimeMillis()/1000;
        ContentValues values = new ContentValues();
        values.put("redeemed_on", currentTime);
        getDB().update("redeemedcards", values, "_id=" + redeemedId, null);
    }

    /** Returns any redeemed cards for the loyalty card.
     *
     */
    public List<BarzPP2RedeemedCard> findRedeemedCards(int loyaltyCardNid) {
        List<BarzPP2RedeemedCard> redeemed = new ArrayList<BarzPP2RedeemedCard>();
        Cursor c=getDB().rawQuery("SELECT * FROM redeemedcards WHERE loyaltycard_nid = " + loyaltyCardNid+" AND redeemed_on > 0", null);
        if(c!=null && c.moveToFirst()){
            do{
                redeemed.add(BarzPP2RedeemedCard.fromCursor(c));
            }while(c.moveToNext());
        }
        c.close();
        return redeemed;
    }

    /**
     * Returns any earned cards (stamps converted to a redeemable card) for the loyalty card.
     */
    public List<BarzPP2RedeemedCard> findEarnedCards(int loyaltyCardNid) {
        List<BarzPP2RedeemedCard> earned = new ArrayList<BarzPP2RedeemedCard>();
        // Newest first: ordered by earned_on descending.
        Cursor c=getDB().rawQuery("SELECT * FROM redeemedcards WHERE loyaltycard_nid = " + loyaltyCardNid+" AND redeemed_on = 0 ORDER BY earned_on DESC", null);
        if(c!=null && c.moveToFirst()){
            do{
                earned.add(BarzPP2RedeemedCard.fromCursor(c));
            }while(c.moveToNext());
        }
        c.close();
        return earned;
    }

    public void removeStamps(int loyaltyCardNid) {
        SQLiteDatabase db = getDB();
        db.delete("stamps", "loyaltycard_nid="+loyaltyCardNid, null);
    }

    /**
     * Inserts one earned card row holding the caller's time and stamp count; redeemEarnedCard
     * later fills in redeemed_on on the row's _id.
     */
    public void createRedeemableCard(int loyaltyCardNid, int stampCount, long currentTime) {
        SQLiteDatabase db = getDB();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.clear();
        values.put("loyaltycard_nid", loyaltyCardNid);
        values.put("stamp_count", stampCount);
        values.put("earned_on", currentTime);
        db.insert("redeemedcards", null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /** Returns whether or not the provided id belongs to a campaign node */
    public boolean isCampaignFromNid(int nodeId) {
        Cursor c=getDB().query("nodes", new String[]{"type"},
            "nid="+nodeId+" AND " +
                "type IN ('" + RestStatic.BarzDataType.CAMPAIGN.getBackendName()+"')",null, null, null,null);
        // True when at least one row matches, meaning the nid exists and its type is the campaign
        // backend name.
        boolean result=(c!=null && c.moveToFirst());
            DBUtils.closeCursor(c);
        return result;

    }

    public int getStampCount(int loyaltyCardNid) {
        // An aggregate with no GROUP BY always returns exactly one row, so moveToFirst succeeds
        // even when the card has no stamps.
        Cursor c=getDB().rawQuery("SELECT SUM (stamp_count) FROM "
            + "stamps WHERE loyaltycard_nid = " + loyaltyCardNid, null);
        int retVal=0;
        if(c!=null && c.moveToFirst()){
            retVal=c.getInt(0);
        }
        c.close();
        return retVal;
    }
    public void saveStamp(int locationNid, String receivedCode, int loyaltyCardNid, long currentTime, int stpCount) {

        // A zero count writes nothing. Any other value, including a negative one, is inserted and
        // counted by getStampCount's SUM.
        if(stpCount==0){
            return;
        }

        SQLiteDatabase db = getDB();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.clear();
        values.put("location_nid", locationNid);
        values.put("code_uuid", receivedCode);
        values.put("loyaltycard_nid", loyaltyCardNid);
        values.put("stamped_on", currentTime);
        values.put("stamp_count", stpCount);
        db.insert("stamps",null,values);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /** Returns the list of stamps for the loyalty card. */
    public List<BarzPP2Stamp> findStamps(int loyaltyCardNid) {
        List<BarzPP2Stamp> list = new ArrayList<BarzPP2Stamp>();
        Cursor c=getDB().rawQuery("SELECT * FROM stamps WHERE loyaltycard_nid = " + loyaltyCardNid, null);
        if(c!=null && c.moveToFirst()){
            do{
                list.add(BarzPP2Stamp.fromCursor(c));
            }while(c.moveToNext());
        }

        c.close();
        return list;
    }

    /**
     * Rebuilds the nodes table from a full download. Multi-time nodes are flattened first, so each
     * occurrence becomes its own row. Only the nodes table is cleared here; voting and tag rows
     * are added with insert or replace.
     */
    public void insertNodes(List<BarzDrupalNode> srcNodes) {
        List<BarzDrupalNode> nodes=J.newArrayList();
        nodes.addAll(flattenOccurables(srcNodes));
		SQLiteDatabase db = getDB();
		long start = System.currentTimeMillis();
		// The delete runs before the transaction begins, so it is committed even if the inserts
		// later fail.
		db.delete("nodes", null, null);
		ContentValues tagsVals=new ContentValues();
		ContentValues values = new ContentValues();
		db.beginTransaction();
		int nid=-1;

		for (BarzDrupalNode node : nodes) {
			// A node with votes only gets voting rows, one per category and count pair. Its tags
			// are only written when its vote map is empty.
			if(!node.votes.isEmpty()){
				nid=node.getNid();
				Set<Map.Entry<Integer, Integer>> votes = node.votes.entrySet();
				for(Map.Entry<Integer, Integer> vote:votes){
					values.clear();
					values.put("nid",nid);
					values.put("category_id", vote.getKey());
					values.put("number_of_votes", vote.getValue());
					db.insert("voting",null,values);
				}

			}else{
				if(DataUtils.notEmpty(node.getTags())){
					String table="node_tags";
					String column="nid";
					// Campaign tags go to a separate table keyed by campaign_nid, which
					// getCampaignsFromDBOnly queries; all other node types go to node_tags, which
					// getNomineesByTags queries.
					if("Campaign".equalsIgnoreCase(node.getNodeType())){
						table="campaign_tags";
						column="campaign_nid";
					}

					String tags=node.getTags();
					// Removing the space after each pipe before splitting turns "Bar| Live Music"
					// into "bar" and "live music" after lowercasing. Only one space after a pipe
					// is removed.
					String[] split=tags.replace("| ", "|").split("\\|");
					for(String tag:split){
						tagsVals.clear();
						// Tags are stored in lowercase with the English locale, so readers must
						// lowercase their input to match.
						tag=tag.toLowerCase(Locale.ENGLISH);
						tagsVals.put("tag", tag);
						tagsVals.put(column,node.getNid());
						db.replace(table, null, tagsVals);
					}
				}
			}
			db.replace("nodes", null,
				node.toContentValues());

		}
        db.setTransactionSuccessful();
        db.endTransaction();

        // Runs after the commit, so CategoryRelations sees the full new node set.
        mCategoryRelations.ensureLineage();

		long end = System.currentTimeMillis();
		L.p("Inserted " + nodes.size() + " in " + (end - start) + " ms.");

	}

	/**
	 * Returns an open cursor over every row and column; the caller must close it.
	 */
	public Cursor getFullTable(String tableName) {
		return getFullTableWithWhere(tableName,null);
	}

	public Cursor getFullTableWithWhere(String tableName,String where) {
		return getDB().query(tableName, null, where, null, null, null, null);
	}

	/**
	 * Picks one filter by priority: explicit ids first, then campaign tags, then every campaign.
	 * The result is never null.
	 */
	public List<BarzDrupalNode> getCampaignsFromDBOnly(String ids, String campaignTags) {
		List<BarzDrupalNode> list=J.newArrayList();
        Cursor c;
        if(DataUtils.notEmpty(ids)){
            String[] idArgs = splitTrimmed(ids);
            // In SQLite, LIKE without wildcards is a case-insensitive match for ASCII, so
            // 'campaign' also matches stored 'Campaign'.
            c= getDB().rawQuery("SELECT * FROM nodes WHERE nid IN ("+placeholders(idArgs)+") AND type LIKE 'campaign';", idArgs);
        }else if(DataUtils.notEmpty(campaignTags)){
            StringBuilder sb = new StringBuilder();
            List<String> tagArgs = new ArrayList<String>();
            for(String tag:campaignTags.split(",")){
                String value = tag;
                // Strips one leading and one trailing single quote, so "'bar','food'" binds bar
                // and food. Each comma-separated tag must be non-empty, because charAt(0) is read.
                if(tag.charAt(0)=='\''){
                    value = value.substring(1);
                }
                if(value.endsWith("'")){
                    value = value.substring(0, value.length()-1);
                }
                // Values are not lowercased here, while insertNodes stores tags in lowercase, so
                // callers must pass lowercase tags to get matches.
                tagArgs.add(value);
                sb.append('?');
                sb.append(',');
            }
            // Removes the trailing comma, leaving "?,?" for two tags.
            sb.deleteCharAt(sb.length()-1);
            String newTags=sb.toString();
            L.p("Got tags: " + campaignTags + ". Filtered to: " + tagArgs);
            String query = "SELECT * FROM nodes WHERE nid IN " +
                "(SELECT campaign_nid FROM campaign_tags " +
                "WHERE tag " +
                "IN ("+newTags+"));";
            L.p("Queryign...: " + query);
            c= getDB().rawQuery(query,tagArgs.toArray(new String[tagArgs.size()]));
        }else{
            c= getDB().rawQuery("SELECT * FROM nodes WHERE type LIKE 'Campaign';", null);
        }
        if(c!=null && c.moveToFirst()){
            do{
                list.add(BarzDrupalNode.fromCursor(c));
            }while(c.moveToNext());
        }
		return list;
	}



	/**
	 * Reads the campaigns table with the current time in milliseconds. Both bounds are strict, so
	 * a campaign is left out at the exact instant its nomination window opens or closes.
	 */
	public List<BarzDrupalNode> getNominationableCampaigns() {
		List<BarzDrupalNode> list=J.newArrayList();
		long now=System.currentTimeMillis();
		Cursor c=getFullTableWithWhere("campaigns","nomination_start<"+now+" " +
			"AND nomination_end>"+now);
		if(c!=null && c.moveToFirst()){
			do{
				list.add(BarzDrupalNode.fromCursor(c));
			}while(c.moveToNext());
		}
        DBUtils.closeCursor(c);
		return list;
	}

    /**
     * Returns only the Category nodes among the given ids. Each one gets a children column
     * counting the Category nodes linked under it through categories_relations. Empty input
     * returns an empty list without a query.
     */
    public List<BarzDrupalNode> getCategoriesFromContents(
        String commaDelimitedContentNids) {


        List<BarzDrupalNode> list = J.newArrayList();
        if(!DataUtils.isEmpty(commaDelimitedContentNids)){
            String[] nidArgs = splitTrimmed(commaDelimitedContentNids);
            String sql="select *, " +
                "(SELECT count( * ) FROM nodes c2 WHERE type LIKE 'Category' AND c2.nid " +
                "in (SELECT content_node "+
                "from categories_relations "+
                "WHERE category_node = c.nid)) AS children " +
                "from nodes c " +
                "WHERE type LIKE 'Category' " +
                "AND nid in ("+placeholders(nidArgs)+")";
            if(L.debug)L.p("Querying: "+sql);
            Cursor c = getDB().rawQuery(sql, nidArgs);
            list = cursorToNodesAndClose(c);
        }
        return list;
	}

	public List<BarzDrupalNode> getCategoriesForCampaign(int campaignId, int contestNid) {
		String sql;
		// A positive contest id selects that contest's direct subcategories. Zero or a negative id
		// selects the campaign's top-level categories, those whose parent is null or 0. In both
		// cases children counts the nodes that name a row as their parent.
		if(contestNid>0){
			sql="select *, " +
				"(SELECT count( * ) FROM nodes c2 WHERE c2.parent_campaign_category = c.nid) AS children " +
				"from nodes c " +
				"WHERE parent_campaign_category = "+contestNid+" AND type LIKE 'Category'";
		}
		else {
            String s = "select *, " +
                    "(SELECT count( * ) FROM nodes c2 WHERE c2.parent_campaign_category = c.nid) AS children " +
                    "from nodes c " +
                    "where campaign = " + campaignId + " " +
                    "AND (parent_campaign_category IS NULL OR parent_campaign_category = 0) " +
                    "AND type LIKE 'Category';";
            sql = s;
        }

		L.p("Select Contests Query: " + sql);

		Cursor c=getDB().rawQuery(sql,null);

        List<BarzDrupalNode> list=J.newArrayList();
		if(c!=null && c.moveToFirst()){
			do{
				list.add(BarzDrupalNode.fromCursor(c));
			}while(c.moveToNext());
		}
        DBUtils.closeCursor(c);
		return list;
	}

	/**
	 * Lists the given content nodes, limited to nominee types plus link, ranked by their vote
	 * count in category cid.
	 */
	public List<BarzDrupalNode> getNomineesForDelimitedContents(int cid, String delimitedContentNids) {

		String[] nidArgs = splitTrimmed(delimitedContentNids);
		// Nodes without a voting row for the category get a NULL voting_value; SQLite sorts NULL
		// lowest, so they come last under DESC.
		String sql=String.format("SELECT *, ( " +
			"SELECT number_of_votes " +
			"FROM voting " +
			"WHERE category_id = %d  AND nid = nodes.nid LIMIT 1)  as voting_value  " +
			"FROM nodes " +
			"WHERE type IN ( 'location', 'event', 'feature', 'deal', 'game', 'link' ) " +
			"AND nid IN ( %s ) ORDER BY voting_value DESC;", cid, placeholders(nidArgs));

		L.p("EXECUTING QUERY: "+sql);

		Cursor c=getDB().rawQuery(sql,nidArgs);
		if(L.debug)L.p("getNomineesForDelimitedContents:Got "+c.getCount());



		return cursorToNodesAndClose(c);
	}

	/** Contents are Nominees */
	public List<BarzDrupalNode> getNomineesForCampaignAndContest(int campaignId, int contestId) {

	String sql=String.format(""+
		"SELECT *, ( " +
			"SELECT voting_value " +
			"FROM nominations " +
			"WHERE contest_nid = %d  AND nominee_nid = nodes.nid LIMIT 1)  as voting_value " +
		"FROM nodes " +
		"WHERE type IN ( 'location', 'event', 'feature', 'deal', 'game' ) " +
		"AND nid IN ( " +
			"SELECT nominee_nid " +
			"FROM nominations " +
			"WHERE contest_nid = %d ) " +
		"ORDER BY voting_value DESC, title ASC;"
		, contestId, contestId);

		L.p("EXECUTING QUERY: "+sql);
		long start=System.currentTimeMillis();

		Cursor c=getDB().rawQuery(sql,null);

		long end=System.currentTimeMillis();
		L.p("JOIN Query executed and converted into Cursor in "+(end-start)+" ms");
		List<BarzDrupalNode> list=J.newArrayList();
		if(c!=null && c.moveToFirst()){
			do{
				list.add(BarzDrupalNode.fromCursor(c));
			}while(c.moveToNext());
		}
        DBUtils.closeCursor(c);
		return list;
	}

	public List<BarzDrupalNode> getContestsForNomineeAndCampaign(long nomineeId, long campaignId) {

		// Returns the categories of the given campaign for which a voting row exists for this
		// nominee. Here type is compared with = 'Category', which is case-sensitive, unlike the
		// LIKE filters elsewhere.
		String sql = String.format("SELECT * FROM nodes  WHERE type = 'Category' " +
			"AND nid IN (SELECT category_id FROM voting WHERE nid = %d) AND campaign = %d;",
			nomineeId,campaignId);

		L.p("Executing: "+sql);
		long start=System.currentTimeMillis();
		Cursor c=getDB().rawQuery(sql,null);
		long end=System.currentTimeMillis();
		L.p("JOIN NomineeData query executed and converted into Cursor in "+(end-start)+" ms");

		List<BarzDrupalNode> list=J.newArrayList();
		if(L.debug)L.p("NOD: "+c.getCount());
		if(c!=null && c.moveToFirst()){
			do{
				if(L.debug)L.p("Building NOminee Data. Has NOmination_NID? " + c.getColumnIndex("nomination_nid"));
				list.add(BarzDrupalNode.fromCursor(c));

			}while(c.moveToNext());
		}
        DBUtils.closeCursor(c);
		return list;
	}

	public void setUserInfo(int userId, String uuid, String role, String email, String pass) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("user_uuid", uuid);
		values.put("role", role);
		values.put("email", email);
		values.put("pass", pass);
		// replace keeps one row per unique key, so calling it again for the same user overwrites
		// the stored values.
		getDB().replace("userinfo", null, values);
	}

	public void updateLocalVotingStatus(
	    long nomineeId, long categoryId, boolean cast, int status, long userId, long previousTimeStamp) {
        SQLiteDatabase db = getDB();
        ContentValues values = new ContentValues();
        values.clear();
		// Only status 1 moves to 2. Status 0, status 2 with or without cast, and any other value
		// all end at 1.
		int newStatus=1;
		if(status==0){
			newStatus=1;
		}else if (status==1){
			newStatus=2;
		}else if (status==2){
			if(cast){
				newStatus=1;
			}
		}

		values.put("local_voting_status",newStatus);
		// A status of 1 is stamped with the current time in milliseconds. Status 2 keeps
		// previousTimeStamp only when it is positive; because replace writes a whole new row, an
		// omitted timestamp does not carry over the old one.
		if(newStatus==1){
			values.put("local_voting_timestamp", System.currentTimeMillis());
		}else{
			if(previousTimeStamp>0){
				values.put("local_voting_timestamp",previousTimeStamp);
			}
		}

		values.put("nid",nomineeId);
		values.put("category_id",categoryId);
        values.put("user_id", userId);
		if(L.debug){
			L.p("Updating nomination status: "+values);
		}
        db.replace("localstatus",null,values);

    }

	public List<BarzDrupalNode> getNomineesExcept(String nids) {

		List<BarzDrupalNode> list;

		// Null or empty input falls back to every nominee. Otherwise each trimmed id is bound as a
		// parameter in the NOT IN list.
		if(DataUtils.isEmpty(nids)){
            list = getNominees();
        }else{
            list=J.newArrayList();
            String[] nidArgs = splitTrimmed(nids);
			String query = "SELECT * FROM nodes WHERE "
				+"nid not in (" +
				""+placeholders(nidArgs)+") AND type in ( 'location', 'event', 'feature', 'deal', 'game' )";
			L.p("Query: "+query);
            Cursor c= getDB().rawQuery(query, nidArgs);
            if(c!=null && c.moveToFirst()){
                do{
                    list.add(BarzDrupalNode.fromCursor(c));
                }while(c.moveToNext());
            }
            DBUtils.closeCursor(c);
        }
		return list;
	}

    /**
     * Same rows as getNominees, but returned as an open cursor that the caller must close.
     */
    public Cursor getNomineesCursorForMediaDownload() {
        Cursor c = getDB().rawQuery("SELECT * FROM nodes WHERE " +
            "type IN ('location', 'event', 'feature', 'deal', 'game')", null);
        return c;
    }
	public List<BarzDrupalNode> getNominees() {
        List<BarzDrupalNode> list = J.newArrayList();
        Cursor c = getDB().rawQuery("SELECT * FROM nodes WHERE " +
            "type IN ('location', 'event', 'feature', 'deal', 'game')", null);
        if (c != null && c.moveToFirst()) {
            do {
                list.add(BarzDrupalNode.fromCursor(c));
            } while (c.moveToNext());
        }
        DBUtils.closeCursor(c);
        return list;
	}

    /**
     * Finds the nodes that can be triggered by location; features are left out, unlike the nominee
     * queries.
     */
    public List<BarzDrupalNode> getTriggerables(Location loc) {
        List<BarzDrupalNode> list=J.newArrayList();
        Cursor c;

        // With no location, every triggerable node that has a latitude is returned, with the demo
        // filter when it applies.
        if(loc==null){
            c=getDB().rawQuery("SELECT * FROM nodes WHERE " +
                    "type IN ('location', 'event', 'deal', 'game')" +
                    (BestOfUtils.isDemoUser() ? " AND " + getDemoUsrWhereClause(): "")+
                    " and latitude IS NOT NULL Group by nid",null);
        }else{
            // Slots 0 and 1 of the array are read as latitude bounds and 2 and 3 as longitude
            // bounds. min and max are taken, so the order within each pair does not matter.
            double[] minMaxLatLong = DataUtils.minMaxLatLongForDistance(maxTriggerableRadius,loc);
            // The filter is a rectangle with strict bounds, so points near its corners can be
            // farther away than the radius.
            c=getDB().rawQuery("SELECT * FROM nodes WHERE " +
                    "type IN ('location', 'event', 'deal', 'game') and (latitude > "+Math.min(minMaxLatLong[0],minMaxLatLong[1])+")" +
                    " and (latitude < "+Math.max(minMaxLatLong[0],minMaxLatLong[1])+") " +
                    " and (longitude > "+Math.min(minMaxLatLong[2],minMaxLatLong[3])+") " +
                    " and (longitude < "+Math.max(minMaxLatLong[2],minMaxLatLong[3])+") " +
                    (BestOfUtils.isDemoUser() ? " AND " + getDemoUsrWhereClause(): "")+
                    " Group by nid",null);
        }


        if(c!=null && c.moveToFirst()){
            do{
                list.add(BarzDrupalNode.fromCursor(c));
            }while(c.moveToNext());
        }
        DBUtils.closeCursor(c);
        return list;
    }

	public List<BarzDrupalNode> getNomineesByTags(String tags) {
		List<BarzDrupalNode> list;
		if(DataUtils.isEmpty(tags)){
			list=getNominees();
		}else{
			list=J.newArrayList();
			// Lowercased to match insertNodes: "Bar, Food" binds "bar" and "food".
			String[] tagArgs = splitTrimmed(tags.toLowerCase(Locale.ENGLISH));
			Cursor c=getDB().rawQuery("SELECT * FROM nodes WHERE "+
				"nid IN (SELECT nid FROM node_tags WHERE tag IN ("+placeholders(tagArgs)+")) AND "+
				"type IN ('location', 'event', 'feature', 'deal', 'game')",tagArgs);
			if(c!=null && c.moveToFirst()){
				do{
					list.add(BarzDrupalNode.fromCursor(c));
				}while(c.moveToNext());
			}
            DBUtils.closeCursor(c);
        }
		return list;
	}

	public Cursor getNomineesTagsCursor() {
		Cursor c=getDB().rawQuery("SELECT tags FROM nodes WHERE "+
			"type IN ('location', 'event', 'feature', 'deal', 'game')",null);
		return c;
	}

	/**
	 * Returns null when the nid is missing or the node is not a nominee type.
	 */
	public BarzDrupalNode getNominee(int nomineeId) {
		Cursor c=getDB().query("nodes",null,
            "nid="+nomineeId+" AND " +
				"type IN ('location', 'event', 'feature', 'deal', 'game')"
            ,null, null, null,null);
		BarzDrupalNode node=null;
		if (c!=null && c.moveToFirst()){
			node = BarzDrupalNode.fromCursor(c);
            DBUtils.closeCursor(c);
		}
		return node;
	}

	public BarzDrupalNode getNode(long l) {
		Cursor c=getDB().query("nodes",null,
			"nid="+l,null, null, null,null);
		BarzDrupalNode node=null;
		if (c!=null && c.moveToFirst()){
			node = BarzDrupalNode.fromCursor(c);
            DBUtils.closeCursor(c);
		}
		return node;
	}


	/**
	 * Looks up the node_uuid column. A null uuid is bound as the text "null".
	 */
	public BarzDrupalNode getNode(String uuid) {
		Cursor c=getDB().query("nodes",null,
			"node_uuid=?",new String[]{String.valueOf(uuid)}, null, null,null);
		BarzDrupalNode node=null;
		if (c!=null && c.moveToFirst()){
			node = BarzDrupalNode.fromCursor(c);
            DBUtils.closeCursor(c);
		}

		return node;
	}

	/** Returns the campaign node with the given id, or null if there is none. */
	public BarzDrupalNode getCampaign(long campaignId) {
		BarzDrupalNode node=null;
        // A negative id skips the query and returns null.
        if(campaignId>=0){
            Cursor c=getDB().query("nodes",null,
                "nid="+campaignId+" " +
                    "AND type LIKE 'Campaign'",null, null, null,null);
            if (c!=null && c.moveToFirst()){
                node = BarzDrupalNode.fromCursor(c);
                DBUtils.closeCursor(c);
            }
        }

		return node;
	}

	public List<BarzDrupalNode> getCampaignsOfNominee(long nomineeId) {

		// Walks three levels: the nomination rows for the nominee give campaign category ids,
		// those Campaign Category nodes give campaign ids, and those campaign nodes are returned.
		String sql = "select * " +
				"from nodes " +
				"where type " +
				"like 'Campaign' " +
				"AND nid " +
				"in (" +
				"SELECT campaign from nodes " +
				"WHERE type = 'Campaign Category' " +
				"and nid " +
				"IN ("+
				"SELECT distinct campaign_category " +
				"from nominations " +
				"where nominee = " +
				nomineeId+")" +
				");";

		Cursor c=getDB().rawQuery(sql,null);
		List<BarzDrupalNode> list;
		if(c!=null && c.moveToFirst()){
			list=J.newArrayList();
			do{
				list.add(BarzDrupalNode.fromCursor(c));
			}while(c.moveToNext());
			DBUtils.closeCursor(c);
		}else{
			list= J.newArrayList();
		}
		return list;
	}

	/** Returns the campaign category with the count of its children, or null if there is none. **/
	public BarzDrupalNode getContestById(int categoryId) {
		BarzDrupalNode contest=null;
		// A negative id returns null without a query. children counts the nodes whose
		// parent_campaign_category is this id.
		if(categoryId>-1){

			String query="select *, (SELECT COUNT(*) from nodes where "+
					"parent_campaign_category = "+categoryId+") as children"+
					" from nodes where nid = "+categoryId+" " +
					"AND type LIKE 'Campaign Category' " +
					"LIMIT 1;";

			L.p("Executing query ==> "+query);

			Cursor c = getDB().rawQuery(query,null);
			if(c!=null && c.moveToFirst()){
				contest=BarzDrupalNode.fromCursor(c);
				DBUtils.closeCursor(c);
			}else{
				DBUtils.closeCursor(c);
			}
		}

		return contest;
	}

	public BestOfUser getUser(int userId) {
		Cursor c = getDB().query("userinfo", null, "user_id=" + userId, null, null, null, null);
		BestOfUser user;
		// Returns null when no userinfo row has this id.
		if(c.moveToFirst()){
			user=BestOfUser.fromCursor(c);
            DBUtils.closeCursor(c);
		}else{
			user=null;
		}

		return user;

	}

	/** Get the nodes of the type filtered by category names as comma separated list. */
	public List<BarzDrupalNode> getNodesByTypeAndTags(RestStatic.BarzDataType singleType, String delimitedCategories) {
		// Passes null type includes and excludes, so the type filter comes from singleType alone.
		return getNodesByTypeAndTags(singleType,delimitedCategories,null,null);
	}

	/**
	 * Returns the loyalty card nodes, each followed by the location nodes it names, with a
	 * location added only once.
	 */
	public List<BarzDrupalNode> getPassportRelatedNodes() {
		List<BarzDrupalNode> list=J.newArrayList();
		String query="SELECT * FROM nodes WHERE type IN ('"+RestStatic.BarzDataType.LOYALTYCARD.getBackendName()+"')";
		L.p("Querying: "+query);
		Cursor c= getDB().rawQuery(query, null);
		if(c!=null && c.moveToFirst()){
			do{
				BarzDrupalNode node = BarzDrupalNode.fromCursor(c);
				list.add(node);
				// getLocations must be a non-null, pipe-separated list of numeric nids, because
				// each trimmed entry goes to Long.parseLong.
				String[] locations = node.getLocations().split("\\|");
				for(String loc:locations){
					BarzDrupalNode locationNode=getNode(Long.parseLong(loc.trim()));
					if(locationNode!=null && !list.contains(locationNode)){
						list.add(locationNode);
					}
				}

			}while(c.moveToNext());
		}
		DBUtils.closeCursor(c);
		return list;
	}

	/**
	 * Builds the type IN list and extra AND conditions step by step, then runs one query joined to
	 * team data.
	 */
	public List<BarzDrupalNode> getNodesByTypeAndTags(
	    RestStatic.BarzDataType singleType, String delimitedCategories, String typesInc, String typesExc) {
		List<BarzDrupalNode> list = J.newArrayList();

		StringBuilder in = new StringBuilder("");
		StringBuilder and = new StringBuilder("");
		List<String> typeArgs = new ArrayList<String>();

		if(BestOfUtils.isDemoUser()){
			and.append(" AND " + getDemoUsrWhereClause());
		}

        if (DataUtils.notEmpty(delimitedCategories)) {
            and.append(" AND " + getNidByCategoriesSqlWhereClause(delimitedCategories));
		}

		// A coupon is stored as a deal that can be reused, so it becomes DEAL with
		// days_between_reuse > 0.
		if (RestStatic.BarzDataType.COUPON == singleType) {
			singleType = RestStatic.BarzDataType.DEAL;
			and.append(" AND nodes.days_between_reuse > 0");
		}

		if (RestStatic.BarzDataType.ALL == singleType || RestStatic.BarzDataType.ASSET == singleType) {
			if (DataUtils.notEmpty(typesInc)) {
				// "container" and "leaf" select the preset type lists. Any other text is a comma
				// list whose entries are bound as parameters: "event,deal" gives "?,?" with args
				// event and deal.
				if ("container".equals(typesInc)) {
					in.append(J.arrayToString(BofDB.CONTAINER_TYPES, ",", "'", false));
				} else if ("leaf".equals(typesInc)) {
					in.append(J.arrayToString(BofDB.LEAF_TYPES, ",", "'", false));
				} else {
					for (String typeInc : typesInc.split(",")) {
						in.append("?,");
						typeArgs.add(typeInc);
					}

					if (in.length() > 1) {
						in.deleteCharAt(in.length() - 1);//take out the last char
					}
				}
			} else if (DataUtils.notEmpty(typesExc)) {
				// Excluding one preset means including the other: "container" gives the leaf list
				// and "leaf" gives the container list.
				if ("container".equals(typesExc)) {
					in.append(J.arrayToString(BofDB.LEAF_TYPES, ",", "'", false));
				} else if ("leaf".equals(typesExc)) {
					in.append(J.arrayToString(BofDB.CONTAINER_TYPES, ",", "'", false));
				} else {
					// Keeps each entry of ALL_TYPES whose lowercase form is not in the exclude
					// list, so exclude entries must be lowercase to match.
					List<String> typesExcList = Arrays.asList(typesExc.split(","));
					for (String thisType : Arrays.asList(BofDB.ALL_TYPES)) {
						if (!typesExcList.contains(thisType.toLowerCase())) {
							in.append("'" + thisType + "',");
						}
					}
					if (in.length() > 1) {
						in.deleteCharAt(in.length() - 1);//take out the last char
					}
				}
			} else {
				in.append(J.arrayToString(BofDB.ALL_TYPES, ",", "'", false));
			}
		} else {
			// A concrete type, including DEAL after the coupon mapping, filters on its backend
			// name alone.
			in.append("'" + singleType.getBackendName() + "'");
		}

        String join = " LEFT JOIN nodes hometeam ON hometeam.nid = nodes.home_team" +
            " LEFT JOIN nodes visitingteam ON visitingteam.nid = nodes.visiting_team ";
        String query; 
        query = "SELECT nodes.*, hometeam.title as htitle, hometeam.image as himage," +
            " hometeam.acronym as hacronym, visitingteam.title as vtitle," +
            " visitingteam.image as vimage, visitingteam.acronym as vacronym" +
            " FROM nodes" + 
            join + " WHERE nodes.type IN (" + in.toString() + ")" + and.toString();

        L.p("Querying: " + query);
        // typeArgs is empty unless a custom include list was given, so the other branches bind no
        // parameters.
        Cursor c = getDB().rawQuery(query, typeArgs.toArray(new String[typeArgs.size()]));
        if (c != null && c.moveToFirst()) {
            do {list.add(BarzDrupalNode.fromCursor(c));
            } while (c.moveToNext());
        }
        DBUtils.closeCursor(c);
        return list;
    }

    /**
     * Removes items from the passed list in place; nothing in the database changes. A setting of
     * -1 turns the filter off, and an end time of 0 always stays.
     */
    public void removeNodesByOccurablePastDays(List<BarzDrupalNode> info) {
        long occurablePastDays = BarzSettings.INSTANCE.getOccurablePastDays();
        // With a setting of 3 days, the cutoff is now minus 259,200,000 ms; a node is dropped when
        // its end time is earlier than that.
        long dateOccurablePastDayToMillis = System.currentTimeMillis()-1000L * 60 * 60 * 24 * occurablePastDays;
        for (Iterator<BarzDrupalNode> iterator = info.iterator(); iterator.hasNext(); ) {
            BarzDrupalNode currentNode = iterator.next();
            if(occurablePastDays != -1){
                long endDate = currentNode.getEndDateTime();
                if (dateOccurablePastDayToMillis > endDate && endDate != 0) {
                    iterator.remove();
                }
            }
        }
    }

	/** Returns the nodes with the given ids and type, with game info added */
	public List<BarzDrupalNode> getItemsByIds(RestStatic.BarzDataType dataType, String ids) {
		List<BarzDrupalNode> list=J.newArrayList();
		String in;
		if(RestStatic.BarzDataType.ALL==dataType || RestStatic.BarzDataType.ASSET==dataType){
			in=J.arrayToString(BofDB.ALL_TYPES,",","'",false);
		}else{
			in="'"+dataType.getBackendName()+"'";
		}
		String[] idArgs = splitTrimmed(ids);
		Cursor c=getDB().rawQuery("SELECT * FROM nodes " +
				"WHERE nid IN ("+placeholders(idArgs)+") AND type IN ("+in+")" +
				(BestOfUtils.isDemoUser() ? " AND " + getDemoUsrWhereClause(): ""),idArgs);
		if(c!=null && c.moveToFirst()){
			do{
				list.add(BarzDrupalNode.fromCursor(c));
			}while(c.moveToNext());
		}
		DBUtils.closeCursor(c);
        // Game rows are then read again with team columns, in the same order.
        return  updateNodesWithGameInfo(list);
	}

    public GetItemInfo.BarzNodeInfo getNodeInfoById(int nodeId) {
        return getNodeInfoById((long)nodeId);
    }

    /** Does *not* getRelated */
	public GetItemInfo.BarzNodeInfo getNodeInfoById(long nodeId) {
        GetItemInfo.BarzNodeInfo info = null;

		String join= " LEFT JOIN nodes hometeam ON hometeam.nid = nodes.home_team"+
            " LEFT JOIN nodes visitingteam ON visitingteam.nid = nodes.visiting_team ";
        String query =
			"SELECT nodes.*, "+
				"hometeam.title as htitle, "+
				"hometeam.image as himage, "+
				"hometeam.acronym as hacronym, "+
				"visitingteam.title as vtitle, "+
				"visitingteam.image as vimage, "+
				"visitingteam.acronym as vacronym, "+
                "hometeam.primary_color as homePrimaryColor, "+
                "visitingteam.primary_color as visitingPrimaryColor, "+
                "hometeam.secondary_color as homeSecondaryColor, "+
                "visitingteam.secondary_color as visitingSecondaryColor "+
				"FROM nodes"+join+" WHERE nodes.nid = "+nodeId
            + (BestOfUtils.isDemoUser() ? " AND " + getDemoUsrWhereClause(): "")
            + " LIMIT 1;";

		L.p("Querying for Node Info: " + query);


		Cursor c= getDB().rawQuery(query, null);
		if(c!=null && c.moveToFirst()){
            BarzDrupalNode node = BarzDrupalNode.fromCursor(c);
            DBUtils.closeCursor(c);
            info = GetItemInfo.BarzNodeInfo.fromNode(node);
		}

		return info;
	}

    /**
     * Writes only the game score and one-time start/end columns for this nid, then returns freshly
     * read info, so the caller sees what was actually stored.
     */
    public GetItemInfo.BarzNodeInfo updateNode(BarzDrupalNode node) {
        ContentValues values=new ContentValues();
        values.put("home_overtime", node.getHomeOvertime());
        values.put("home_periods", node.getHomePeriods());
        values.put("home_score", node.getHomeScore());
        values.put("visitor_overtime", node.getVisitorOvertime());
        values.put("visitor_periods", node.getVisitorPeriods());
        values.put("visitor_score", node.getVisitorScore());
        values.put("one_time_start", node.getOnetimeStart());
        values.put("one_time_end", node.getOnetimeEnd());
        values.put("winner", node.getWinner());
        getDB().update("nodes", values, "nid=" + node.getNid(), null);
        return getNodeInfoById(node.getNid());
    }

    /** Sets related objects to a BarzDrupalNode from a BarzNodeInfo */
    public void setRelated(GetItemInfo.BarzNodeInfo info){
        // Does nothing unless info carries a BarzDrupalNode.
        if(info==null || info.node==null || !(info.node instanceof BarzDrupalNode)){
            return;
        }
        BarzDrupalNode node = (BarzDrupalNode)info.node;
        String ids = node.getRelationShips();
        if(DataUtils.notEmpty(ids)){
            // Relationship ids are pipe-separated; "5|9|12" becomes "5,9,12" for the IN list.
            String comma=ids.replace("|", ",");
            String query = "SELECT contents, title, " +
                      "type, nid, campaign " +
                      "from nodes " +
                      "WHERE nid in ("+comma+") " +
                      "ORDER By title ASC";
            if(L.debug)L.p("Querying for related: " + query);
            Cursor c=getDB().rawQuery(query,null);
            if(c!=null && c.moveToFirst()){
                Map<String,String> related=J.newHashMap();
                Map<Long,String> packageNames=J.newHashMap();
                Map<Long,String> packageContents=J.newHashMap();
                Map<Long,Long> packageCampaigns=J.newHashMap();
                // Collects nids by type: if 5 and 9 are events and 12 a Category, related holds
                // event→"5,9" and Category→"12". Category, Campaign and Campaign Category rows
                // also store their title, contents and campaign.
                do{
                    String type = DBUtils.getString(c,"type");
                    long nid = DBUtils.getLong(c,"nid");
                    String existing=related.get(type);
                    if(DataUtils.notEmpty(existing)){
                        related.put(type,existing+","+nid);
                    }
                    else{
                        related.put(type,String.valueOf(nid));
                    }
                    if("Category".equalsIgnoreCase(type) || "Campaign".equalsIgnoreCase(type)
                        || "Campaign Category".equalsIgnoreCase(type)){
                        packageNames.put(nid, DBUtils.getString(c,"title"));
                        packageContents.put(nid, DBUtils.getString(c,"contents"));
                        // A campaign counts as its own campaign, so its nid is stored; other
                        // package types store their campaign column.
                        packageCampaigns.put(nid,"Campaign".equalsIgnoreCase(type)?nid:DBUtils.getLong(c,"campaign"));
                    }
                }while(c.moveToNext());

                for(Map.Entry<String,String> e:related.entrySet()){
                    RestStatic.BarzDataType dataType = RestStatic.BarzDataType.fromString(e.getKey());
                    // Package types get one button per nid, built from that node's contents and
                    // labelled with its title. The category id is only set when the stored
                    // campaign is positive.
                    if(RestStatic.BarzDataType.CATEGORY==dataType || RestStatic.BarzDataType.CAMPAIGNCATEGORY==dataType
                        || RestStatic.BarzDataType.CAMPAIGN==dataType){
                        String[] mids=e.getValue().split(",");
                        for(String id:mids){
                            long pid=Long.parseLong(id);
                            RelatedButton button=RelatedButton.fromData(dataType, packageContents.get(pid));
                            if(button!=null && packageCampaigns.get(pid)>0){
                                button.setCategoryId(pid);
                            }
                            if(button!=null){
                                button.setText(packageNames.get(pid));
                                info.addRelated(button);
                            }
                        }

                    }else{
                        // All other types get a single button holding every nid of that type as a
                        // comma list.
                        info.addRelated(RelatedButton.fromData(dataType, e.getValue()));
                    }

                }

                node.setRelated(info.getRelated());

            }
        }
    }

	public long getItemsCount() {
		// Counts only the nominee types; simpleQueryForLong reads the single count cell.
		SQLiteStatement statement = getDB().compileStatement(
			"select count(*) from nodes"
				+ " WHERE "
				+"type"
				+ " in "
				+ "(" +
				"'location', "+
				"'event', "+
				"'feature', "+
				"'deal', "+
				"'game'"+
				")");

		long count = statement.simpleQueryForLong();
		statement.close();
		return count;
	}

	/**
	 * Score, winner, overtime, periods and home team passed in
	 */
	public void updateScoreData(List<BarzDrupalNode> nodes) {
		if(nodes!=null && !nodes.isEmpty()){
			SQLiteDatabase db = getDB();
			ContentValues values=new ContentValues();
			db.beginTransaction();
			for(BarzDrupalNode node:nodes){
				values.clear();
				values.put("winner", node.getWinner());
				values.put("home_overtime", node.getHomeOvertime());
				values.put("home_periods", node.getHomePeriods());
				values.put("home_score", node.getHomeScore());
				values.put("home_team", node.getHomeTeamId());

				values.put("visitor_overtime", node.getVisitorOvertime());
				values.put("visitor_periods", node.getVisitorPeriods());
				values.put("visitor_score", node.getVisitorScore());
				db.update("nodes", values, "nid=" + node.getId(), null);
			}
			if(L.debug){
				L.p("Updated %d nodes. ",nodes.size());
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Stores d in stamped_at for the node's id; a null node does nothing.
	 */
	public void setLastStamped(BarzDrupalNode node, long d) {

		if(node!=null){
			SQLiteDatabase db = getDB();
			ContentValues values=new ContentValues();
			db.beginTransaction();
			values.put("stamped_at", d);
			db.update("nodes", values, "nid=" + node.getId(), null);
			if(L.debug){
				L.p("Updated last stamp to %d. ",node.getLastStampedTimestamp());
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}

	}
	/**
	 * Loads the location nodes that have a passport access code, then maps each one's UUID to the
	 * list getStamps returns.
	 */
	public BarzDB.PassportItems getPassportItems() {
		BarzDB.PassportItems items=new BarzDB.PassportItems();
		List<BarzDrupalNode> list=J.newArrayList();
		String in = "'location'";
		String and = " and nodes.passport_access_code is not null";
		String query = "SELECT nodes.* FROM nodes WHERE " +
			"nodes.type IN ("+in+")"
			+ and;
		if(L.debug){
			L.p("Querying: "+query);
		}
		Cursor c= getDB().rawQuery(query, null);
		if(c!=null && c.moveToFirst()){
			do{
				list.add(BarzDrupalNode.fromCursor(c));
			}while(c.moveToNext());
		}
		DBUtils.closeCursor(c);

		// A linked map keeps the places in the order the query returned them.
		Map<String,List<BarzStamp>> map = J.newLinkedHashMap();
		for(BarzDrupalNode place:list){
			List<BarzStamp> stamps = getStamps(place.getUUID());
			map.put(place.getUUID(),stamps);
		}
		items.places=list;
		items.placeToStamps=map;
		return items;
	}

	public List<BarzStamp> getStamps(String mUUID){
		List<BarzStamp> stamps = J.newArrayList();
		return stamps;
	}

	/**
	 * Maps each non-empty access code to the page link PageInfo builds for its location. If two
	 * locations share a code, the later row wins.
	 */
	public Map<String,String> getAllPassCodes() {
		String in = "'location'";
		String and = " and nodes.passport_access_code is not null";
		String query = "SELECT nodes.* FROM nodes WHERE " +
			"nodes.type IN ("+in+")"
			+ and;
		if(L.debug){
			L.p("Querying: "+query);
		}
		Cursor c= getDB().rawQuery(query, null);
		Map<String,String> codes = J.newLinkedHashMap();
		if(c!=null && c.moveToFirst()){
			do{
				String code=DBUtils.getString(c, "passport_access_code");
				BarzLocation node = BarzLocation.fromCursor(c);
				if(DataUtils.notEmpty(code)){
					codes.put(code,PageInfo.linkFromPlace(node));
				}
			}while(c.moveToNext());
		}
		DBUtils.closeCursor(c);
		return codes;
	}

	/**
	 * Gives interface callers the same shared handle, opening it if needed.
	 */
	@Override
	public SQLiteDatabase getDatabase() {
		return getDB();
	}

	/**
	 * Filters on the frontend name of CATEGORY, unlike getCategoryId, which uses the backend name.
	 * Titles are deduplicated in order and joined as "Bars, Food"; no rows give "".
	 */
	public String getCommaSeparatedCategoryNames(){
		String sql=String.format(
			"SELECT %s from %s WHERE %s = '%s' ORDER BY %s ASC",
			"title", "nodes", "type",
			RestStatic.BarzDataType.CATEGORY.getFrontendName(), "title");

		L.p("Query: "+sql);

		Cursor cursor = getDB().rawQuery(sql, null);

		List<String> cats=J.newArrayList();
		if(cursor.moveToFirst()){
			do{
				String title=DBUtils.getString(cursor,"title");
				if(title!=null && !cats.contains(title)){
					cats.add(title);
				}

			}while(cursor.moveToNext());
		}
        DBUtils.closeCursor(cursor);
		StringBuilder sb=new StringBuilder();
		for(String cat:cats){
			sb.append(cat);
			sb.append(", ");
		}
		String flat=sb.toString();
		// The length check avoids cutting into an empty builder; otherwise the last ", " is
		// removed.
		return sb.length()>1?flat.substring(0,flat.length()-2):"";
	}

	public List<BarzDrupalNode> getRelatedLoyaltyCardsById(long nid) {
		List<BarzDrupalNode> result = J.newArrayList();
		if(nid>=0){
			String locationNid = String.valueOf(nid);
			// The four patterns match nid 7 only as a whole entry of the pipe list: "7", "7|12",
			// "3|7|12" and "3|7" match, but "17|3" does not.
			String whereClause = " WHERE (locations = '" + locationNid + "')" +
				" OR (locations like '" + locationNid + "|%')" +
				" OR (locations like '%|" + locationNid + "|%')" +
				" OR (locations like '%|" + locationNid + "')";

			String query = "SELECT nodes.* FROM nodes"+whereClause;

			Cursor cursor = getDB().rawQuery(query, null);
			if(cursor.moveToFirst()){
				do{
					result.add(BarzDrupalNode.fromCursor(cursor));
				}while(cursor.moveToNext());
			}

            DBUtils.closeCursor(cursor);
		}
		return result;
	}

	/**
	 * Returns the nid of the first category with this exact title, or -1.
	 */
	public int getCategoryId(String catName) {
		String sql=String.format(
			"SELECT %s from %s WHERE %s = '%s' AND %s = ? LIMIT 1",
			"nid",
			"nodes",
			"type",
			RestStatic.BarzDataType.CATEGORY.getBackendName(),
			"title");

		Cursor cursor =getDB().rawQuery(sql,new String[]{String.valueOf(catName)});
		int retVal=-1;
		if(cursor.moveToFirst()){
			BarzDrupalNode node = BarzDrupalNode.fromCursor(cursor);
			retVal = node.getNid();
		}
		return retVal;
	}

	/**
	 * Despite the name, there is no type filter; any node with one of the ids is returned, limited
	 * to the demo user's own nodes where that applies.
	 */
	public List<BarzDrupalNode> getCategoriesByIds(String categoryIds){
		String sql;
		String[] idArgs = splitTrimmed(categoryIds);

		if(BestOfUtils.isDemoUser()){
			sql=String.format("SELECT * from %s WHERE "+getDemoUsrWhereClause()+" AND %s in (%s)",
					"nodes",

					"nid",
					placeholders(idArgs));
		}else {
			sql=String.format("SELECT * from %s WHERE %s in (%s)",
					"nodes",

					"nid",
					placeholders(idArgs));
		}
		Cursor cursor = getDB().rawQuery(sql, idArgs);
		List<BarzDrupalNode> result = J.newArrayList();
		if(cursor.moveToFirst()){
			do{
				result.add(BarzDrupalNode.fromCursor(cursor));
			}while(cursor.moveToNext());
		}


		return result;
	}

	/**
	 * A null or empty cursor gives an empty list; the cursor is closed in either case.
	 */
	public List<BarzDrupalNode> cursorToNodesAndClose(Cursor c) {
		List<BarzDrupalNode> result=J.newArrayList();
		if(c!=null && c.moveToFirst()){
			do{
				result.add(BarzDrupalNode.fromCursor(c));
			}while(c.moveToNext());
		}
        DBUtils.closeCursor(c);
		return result;
	}

	/**
	 * Returns a where clause that can be used in a query to find instances of {@link BarzDrupalNode}
	 * in the nodes table that have all of the provided categories (comma
	 * separated).
	 */
    public final String getNidByCategoriesSqlWhereClause(String delimitedCategoryNames) {
        // The match is all-of: "Bars,Live Music" needs two matches, so only content linked to both
        // categories passes the HAVING count. Titles are compared without regard to case.
        int categoriesLength = delimitedCategoryNames.split(",").length;
        String delimitedEscaped = DataUtils.enquoteCommaSeparated(delimitedCategoryNames);
        return String.format(
        "(%s in (" +
            "select %s from %s where %s in (" +
                "select %s from %s where type = 'category' " +
                "and title Collate Nocase in (%s)) " +
            "GROUP BY %s " +
            "Having count(%s) >= %s))"+(BestOfUtils.isDemoUser() ? " AND " + "(" + getDemoUsrWhereClause() + ")": ""),
            "nodes.nid",
            "content_node", "categories_relations", "category_node",
            "nid", "nodes",
            delimitedEscaped, // delimiter Escaped
            "content_node",
            "content_node",

            String.valueOf(categoriesLength));
    }

    /**
     * Empty input returns an empty list without a query.
     */
    public List<BarzDrupalNode> getNodesByCategories(String delimitedCategoryNames) {
        List<BarzDrupalNode> nodes = J.newArrayList();
        if(!DataUtils.isEmpty(delimitedCategoryNames)){

            String query;
            if(BestOfUtils.isDemoUser()){
                query = String.format("select * from %s WHERE " + getDemoUsrWhereClause() + " AND %s",
                        "nodes",
                        getNidByCategoriesSqlWhereClause(delimitedCategoryNames));
            }
            else {
                query = String.format("select * from %s WHERE %s",
                        "nodes",
                        getNidByCategoriesSqlWhereClause(delimitedCategoryNames));
            }
            if(L.debug)L.p("NodesByCategories Query: "+query);
            Cursor c = getDB().rawQuery(query, null);
            nodes = cursorToNodesAndClose(c);
        }
        return nodes;
    }

	public List<BarzDrupalNode> getCategoriesForContestAndCampaign(BarzDrupalNode node, BarzDrupalNode campaign) {

		// The inner formats run first. The outer one then fills in the campaign nid and the demo
		// clause, which is passed as an argument rather than placed in the pattern. getParents
		// must be a comma list of numeric ids.
		String sql=String.format("SELECT *, "+
				String.format("( SELECT number_of_votes FROM voting WHERE category_id = nodes.nid  AND nid = %d LIMIT 1)  as voting_value", node.getNid())+
				" from nodes "+
				String.format("LEFT JOIN (select category_id as nominee_id, local_voting_status, local_voting_timestamp " +
				"from localstatus WHERE user_id =%d and nid=%d) as LVS on LVS.nominee_id=nodes.nid",
				BestOfUtils.getUserId(), node.getNid() )+
				" where nodes.nid in ("+node.getParents()+") AND type = 'category' and campaign = %d %s",
				campaign.getNid(),
				BestOfUtils.isDemoUser() ? " AND " + getDemoUsrWhereClause() : ""
		);

		if(L.debug)
			L.p("Querying for BestOf Categories: "+ sql);
		Cursor c=getDB().rawQuery(sql, null);
		return cursorToNodesAndClose(c);
	}

	public List<BarzDrupalNode> getAllNodes() {
		return BestOfUtils.isDemoUser() ?
				cursorToNodesAndClose(getDB().query("nodes", null, getDemoUsrWhereClause(), null,null,null,null))
				:
				cursorToNodesAndClose(getDB().query("nodes",null,null,null,null,null,null));
	}

	public long getNodeIdFromUUID(String nodeUUID) {
        A.warnIfOnMain("BestOfDB.getNodeIdFromUUID");
		SQLiteStatement statement;

		if(BestOfUtils.isDemoUser()){
			// Uses mDb directly instead of getDB, so the handle must already be open through init
			// or an earlier query.
			statement = mDb.compileStatement(
					String.format("select %s from %s WHERE " + getDemoUsrWhereClause() + " AND uuid = ?",
							"nid",
							"nodes"));
		}
		else {
			statement = mDb.compileStatement(
					String.format("select %s from %s WHERE uuid = ?",
							"nid",
							"nodes"));
		}
		return queryNodeId(statement, nodeUUID);
	}

	/** Returns -1 if not found... **/
	public Long getNodeIdFromName(String name) {
        A.warnIfOnMain("BestOfDB.getNodeIdFromName");

		SQLiteStatement statement;

		if(BestOfUtils.isDemoUser()){
			statement = mDb.compileStatement(
					String.format("select %s from %s WHERE " + getDemoUsrWhereClause() + " AND %s = ? COLLATE NOCASE",
							"nid",
							"nodes",
							"title"));
		}
		else {
			statement = mDb.compileStatement(
					String.format("select %s from %s WHERE %s = ? COLLATE NOCASE",
							"nid",
							"nodes",
							"title"));
		}
		return queryNodeId(statement, name);
	}

	/** Binds the value to the statement's one parameter and returns the nid found, or -1. */
	private static long queryNodeId(SQLiteStatement statement, String value) {
		// String.valueOf binds null as the text "null". When there are several matches, the first
		// row's nid is returned.
		statement.bindString(1, String.valueOf(value));
		try {
			return statement.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			// simpleQueryForLong throws SQLiteDoneException when there is no row, and that case
			// becomes -1.
			return -1;
		}
		finally {
			// The statement is closed on every path, so callers compile a new one for each lookup.
			statement.close();
		}
	}

	/**
	 * Returns the id of the first node linked to all of the named categories, or -1.
	 */
	public Long getNodeByCategoryNames(String categoriesNames) {
        A.warnIfOnMain("BestOfDB.getNodeByCategoryNames");

		String sql;
		if(BestOfUtils.isDemoUser()){
			sql = String.format("SELECT * from %s WHERE " + getDemoUsrWhereClause() + " AND %s LIMIT 1",
					"nodes",
					getNidByCategoriesSqlWhereClause(categoriesNames));
		}
		else {
			sql = String.format("SELECT * from %s WHERE %s LIMIT 1",
					"nodes",
					getNidByCategoriesSqlWhereClause(categoriesNames));
		}

		Cursor cursor = getDB().rawQuery(sql, null);
		long id=-1;
		if(cursor!=null){
			if(cursor.moveToFirst()){
				id = BarzDrupalNode.fromCursor(cursor).getId();
			}
		}
		DBUtils.closeCursor(cursor);
		return id;
	}

	public List<BarzDrupalNode> getNodesByNames(String nodeTitles) {
		List<BarzDrupalNode> list;

        if(DataUtils.isEmpty(nodeTitles)){
            list = J.newArrayList();
        }else{
            // Matches exact titles, with case, among the quoted names.
            String delimitedEscaped = DataUtils.enquoteCommaSeparated(nodeTitles);
            String sql;
			if(BestOfUtils.isDemoUser()){
				sql = String.format("SELECT * from %s WHERE " + getDemoUsrWhereClause() + " AND %s in (%s)",
						"nodes",
						"title",
						delimitedEscaped); // delimiter Escaped
			}
			else {
				sql = String.format("SELECT * from %s WHERE %s in (%s)",
						"nodes",
						"title",
						delimitedEscaped); // delimiter Escaped
			}
            Cursor c = getDB().rawQuery(sql, null);
            list = cursorToNodesAndClose(c);
        }
		return list;
	}

    public List<BarzDrupalNode> getNodesByCategoryId(
        long catId,
        String typesInc,
        String typesExc,
        String catsInc,
        String catsExc) {

        // The default single empty element means no type clause is added when neither list is
        // given.
        String[] parts = {""};

        //Types Exclusion
        if ("container".equals(typesExc)) {
            parts = BofDB.CONTAINER_TYPES;
        } else if ("leaf".equals(typesExc)) {
            parts = BofDB.LEAF_TYPES;
        } else if (DataUtils.notEmpty(typesExc)) {
            parts = typesExc.split(",");
        }

        //Types Inc
        if ("container".equals(typesInc)) {
            parts = BofDB.CONTAINER_TYPES;
        } else if ("leaf".equals(typesInc)) {
            parts = BofDB.LEAF_TYPES;
        } else if (DataUtils.notEmpty(typesInc)) {
            parts = typesInc.split(",");
        }

        StringBuilder incExcSqlString = new StringBuilder("");

//	    Figuring in types
        if (DataUtils.notEmpty(typesInc)) {
            // With typesExc "container" and no include, the result is " AND type NOT in (...)"
            // over the container types.
            incExcSqlString.append(" AND type in (");
        } else if (DataUtils.notEmpty(typesExc)) {
            incExcSqlString.append(" AND type NOT in (");
        }

        if (DataUtils.notEmpty(parts[0])) {
            incExcSqlString.append(J.arrayToString(parts, ",", "'", true) + ")");
        }

        String sql;

        if(BestOfUtils.isDemoUser()){
            sql = String.format("SELECT * from %s WHERE " + getDemoUsrWhereClause() + " AND %s in (SELECT content_node from categories_relations WHERE category_node = %s) %s",
                    "nodes",
                    "nid",
                    String.valueOf(catId),
                    incExcSqlString);

        }else {
            sql = String.format("SELECT * from %s WHERE %s in (SELECT content_node from categories_relations WHERE category_node = %s) %s",
                    "nodes",
                    "nid",
                    String.valueOf(catId),
                    incExcSqlString);
        }

        // Category Inclusion/Exclusion
        if(DataUtils.isNotEmpty(catsInc) || DataUtils.isNotEmpty(catsExc)){

            String catStr;
            // Include wins over exclude. A number such as "42" is used as is; a name is looked up,
            // and an unknown name gives -1, so IN matches nothing and NOT IN removes nothing.
            if(DataUtils.isNotEmpty(catsInc)){
                catStr=catsInc;
            }
            else{
                catStr=catsExc;
            }
            int catInt;
            if(catStr.matches("\\d+")){
                catInt=Integer.parseInt(catStr);
            }
            else {
                catInt=BestOfDB.INSTANCE.getCategoryId(catStr);
            }
            sql=sql+" AND nid"+(DataUtils.isNotEmpty(catsInc)?" IN ":" NOT IN ")+
                " (SELECT content_node FROM categories_relations WHERE category_node = "+catInt+")";
        }

        Cursor c = getDB().rawQuery(sql, null);
        List<BarzDrupalNode> nodes = cursorToNodesAndClose(c);
		// Game rows are reloaded with team data before returning.
		return updateNodesWithGameInfo(nodes);
    }

	/**
	 * Non-game nodes pass through unchanged. Each game is read again with team titles, images,
	 * acronyms and colours. A game whose re-read finds no row is left out, and order is kept.
	 */
	private List<BarzDrupalNode> updateNodesWithGameInfo(List<BarzDrupalNode> nodes) {
		List<BarzDrupalNode> updated = J.newArrayList();
		for (BarzDrupalNode node : nodes) {
			if (RestStatic.BarzDataType.GAME != node.getType()) {
				updated.add(node);
				continue;
			}
			String join = " LEFT JOIN nodes hometeam ON hometeam.nid = nodes.home_team" +
				" LEFT JOIN nodes visitingteam ON visitingteam.nid = nodes.visiting_team ";
			String query = "SELECT nodes.*, hometeam.title as htitle," +
				" hometeam.image as himage," +
				" hometeam.acronym as hacronym," +
				" hometeam.primary_color as homePrimaryColor," +
				" hometeam.secondary_color as homeSecondaryColor," +
				" visitingteam.title as vtitle," +
				" visitingteam.image as vimage," +
				" visitingteam.acronym as vacronym," +
				" visitingteam.primary_color as visitingPrimaryColor," +
				" visitingteam.secondary_color as visitingSecondaryColor" +
				" FROM nodes" +
				join + " WHERE nodes.nid = " + node.getNid();
			L.p("Querying: " + query);
			Cursor c = getDB().rawQuery(query, null);
			if (c != null && c.moveToFirst()) {
				BarzDrupalNode updatedNode = BarzDrupalNode.fromCursor(c);
				updated.add(updatedNode);
			}
			DBUtils.closeCursor(c);
		}
		return updated;
	}

}
