/*
 * Maintains the categories_relations table, which links content node ids to the category nodes
 * that list them, and reads category titles and member ids back out. ensureLineage rebuilds the
 * table from the category rows of the nodes table. getRelationByNodeId, getNodeIdsByCategory and
 * the older title lookup read what it wrote, so it must run before them. Lineage is stored as a
 * comma-delimited list with a leading and a trailing comma, so that a LIKE pattern matches one
 * whole id. All queries go through the SQLiteDatabase handed out by the injected
 * DataInterfaces.Database.
 */
package com.alnenor.droid.data.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzException;
import com.alnenor.droid.data.DBUtils;
import com.alnenor.droid.data.DataInterfaces;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.A;

public class CategoryRelations {

	public static final String TABLE_NAME = "categories_relations";

	// Fields
	public final static class Columns {
		public static final String ContentNodeId = "content_node";
		public static final String CategoryNodeId = "category_node";
		public static final String Depth = "depth";
		public static final String Lineage = "lineage";
	}

	private DataInterfaces.Database mDatabase;
	public CategoryRelations(DataInterfaces.Database db) {
		mDatabase = db;
	}

	/**
	 * Collects the titles of Category-type rows in nodes whose nid appears in the node's contents,
	 * joined by commas with no trailing comma; for example, titles Bars and Pubs give "Bars,Pubs".
	 * No rows, or no database, gives an empty string.
	 */
	public String getDelimtedCategoriesByNode(BarzDrupalNode node) {
        A.warnIfOnMain("Getting Delimited Category names.");
        SQLiteDatabase db = mDatabase.getDatabase();
        if (db != null) {
            // The id list is rebuilt by toIdList, so only parsed numbers reach the IN clause of
            // the formatted SQL.
            Cursor c = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s in (%s) AND %s = '%s'",
                            "title", "nodes", "nid",
                    toIdList(String.valueOf(node.getContents())), "type",
                            "Category"), null);
            if (c != null) {
                if (c.moveToFirst()) {
                    StringBuilder sb = new StringBuilder();
                    do {
                        sb.append(DBUtils.getString(c, "title")).append(',');
                    } while (c.moveToNext());
                    if (sb.length() > 0) {
                        // trim last comma.
                        sb.setLength(sb.length() - 1);
                        DBUtils.closeCursor(c);
                        return sb.toString();
                    }
                }
            }
            DBUtils.closeCursor(c);
        }
        return "";
    }

    /**
     * Produces the same comma-joined titles, but takes the ids from the lineage column of this
     * node's stored relation row instead of from the node's contents.
     */
    public String getDelimtedCategoriesByNodeOld(long nodeId) {
        A.warnIfOnMain("Getting Delimited Category names.");
        SQLiteDatabase db = mDatabase.getDatabase();
        if (db != null) {
            CategoryRelation relations = getRelationByNodeId(nodeId);
            Cursor c = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s in (%s)",
                    "title", "nodes", "nid", toIdList(relations.lineage)), null);

            if (c != null) {
                if (c.moveToFirst()) {
                    StringBuilder sb = new StringBuilder();
                    do {
                        sb.append(DBUtils.getString(c, "title")).append(',');
                    } while (c.moveToNext());
                    if (sb.length() > 0) {
                        // trim last comma.
                        sb.setLength(sb.length() - 1);
                        return sb.toString();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Splits on commas, trims each part, drops blanks and anything Long.parseLong rejects, and
     * rejoins the rest with single commas. For example, " 3, x,,42" gives "3,42"; null or
     * all-invalid input gives an empty string.
     */
    private static String toIdList(String ids) {
        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            for (String part : ids.split(",")) {
                String trimmed = part.trim();
                if (trimmed.length() == 0) {
                    continue;
                }
                long id;
                try {
                    id = Long.parseLong(trimmed);
                } catch (NumberFormatException e) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(id);
            }
        }
        return sb.toString();
    }


	/**
	 * One row of the relation table, read by column name from a cursor that the caller has already
	 * moved onto a row.
	 */
	public static final class CategoryRelation {
		public int nodeId;
		public int categoryId;
		public int depth;
		public String lineage;

		public static CategoryRelation fromCursor(Cursor positionedCursor) {
			if (positionedCursor == null) {
				// A null cursor is rejected here with a BarzException rather than failing on the
				// first column read.
				throw new BarzException("Cannot make CategoryRelation. NPE.");
			}
			CategoryRelation catRelation = new CategoryRelation();

			catRelation.nodeId = DBUtils.getInt(positionedCursor, Columns.ContentNodeId);
			catRelation.categoryId = DBUtils.getInt(positionedCursor, Columns.CategoryNodeId);
			catRelation.depth = DBUtils.getInt(positionedCursor, Columns.Depth);
			catRelation.lineage = DBUtils.getString(positionedCursor, Columns.Lineage);
			return catRelation;
		}
	}

	public CategoryRelation getRelationByNodeId(long nodeId) {
		Cursor cursor = DBUtils.simpleQuery(mDatabase.getDatabase(), TABLE_NAME, Columns.ContentNodeId, nodeId);
		CategoryRelation result = CategoryRelation.fromCursor(cursor);
		return result;
	}

	/**
	 * Returns the comma-joined content ids related to the category, either directly or through
	 * lineage. For example, lineage ",5,12," matches category 12 through like '%,12,%' but would
	 * not match 120 or 1. No matching rows gives an empty string.
	 */
	public String getNodeIdsByCategory(long categoryNodeId) {
		// Each %% in the format string becomes a literal % wildcard in the LIKE pattern.
		String where = String.format("%s = %d OR %s like '%%,%d,%%'",
				Columns.CategoryNodeId, categoryNodeId,
				Columns.Lineage, categoryNodeId);
		Cursor cursor = DBUtils.simpleQuery(mDatabase.getDatabase(), TABLE_NAME, where);

		StringBuilder result = new StringBuilder();
		if (cursor.moveToFirst()) {
			do {
				int nodeId = DBUtils.getInt(cursor, Columns.ContentNodeId);
				result.append(nodeId).append(',');
			} while (cursor.moveToNext());

			// trim last comma from string if it's non-empty
			if (result.length() > 0) {
				result.setLength(result.length() - 1);
			}
		}
		DBUtils.closeCursor(cursor);
		return result.toString();
	}

    /**
     * Deletes every row, then, for each category node with non-empty contents, inserts one row per
     * content id carrying that category's nid and its parents as lineage. For example, contents
     * "29|30" with parents "5|12" give two rows, each with lineage ",5,12,".
     */
    public void ensureLineage() {
        A.warnIfOnMain("CategoryRelations.ensureLineage");
        SQLiteDatabase db = mDatabase.getDatabase();
        // Clear out the table.
        db.delete(TABLE_NAME, null, null);
        // get nid, contents, and parents for target categories.
        Cursor categoriesCursor = db.query("nodes", new String[] { "nid", "contents", "parents" },
                "type='" + RestStatic.BarzDataType.CATEGORY.getBackendName() + "'", null, null, null, null);
        if (categoriesCursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            do {
                int categoryNid = DBUtils.getInt(categoriesCursor, "nid");
                String contents = DBUtils.getString(categoriesCursor, "contents");
                if (!DataUtils.isEmpty(contents)) {
                    // get\build lineage
                    // contents look like "29|30|240|238|266|308"
                    String parents = DBUtils.getString(categoriesCursor, "parents");
                    int[] contentIds = DataUtils.splitStrInts(contents, "\\|");
                    int len = contentIds.length;
                    if (len != 0) {
                        // One transaction per category batches that category's inserts.
                        db.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            // The ContentValues object is reused, so clearing it for each row
                            // stops a previous category's lineage from carrying over to a category
                            // whose parents are empty.
                            values.clear();
                            values.put(Columns.ContentNodeId, contentIds[i]);
                            values.put(Columns.CategoryNodeId, categoryNid);
                            if (DataUtils.notEmpty(parents)) {
                                values.put(Columns.Lineage, "," + parents.replace("|", ",") + ",");
                            }
                            db.insert(TABLE_NAME, null, values);
                        }
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                }
            } while (categoriesCursor.moveToNext());
        }
        DBUtils.closeCursor(categoriesCursor);
    }

}
