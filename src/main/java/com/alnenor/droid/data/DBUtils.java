/*
 * Static helpers that read typed column values from a Cursor, returning fallbacks instead of
 * throwing, copy JSON fields into ContentValues under the same keys, and build raw SQL strings for
 * location ordering and IN filters. The typed getters share one pattern: look up the column,
 * return a default when it is absent or NULL, and swallow read errors. get() picks one of them by
 * object type.
 */
package com.alnenor.droid.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.alnenor.droid.util.L;

import org.json.JSONObject;

public final class DBUtils
{
	public static void closeCursor(Cursor c)
	{
		// Skipping null or already closed cursors lets callers close the same cursor twice, as
		// closeCursors may do for each vararg.
		if (c != null && !c.isClosed())
			c.close();
	}

	public static void closeCursors(Cursor... c)
	{
		for (Cursor ii : c)
			closeCursor(ii);
	}

	public static String getString(Cursor c, String ii)
	{
		String temp = null;

		try
		{
			int idx = c.getColumnIndex(ii);
			// getColumnIndex returns -1 for an unknown column, so an absent column and a NULL
			// value both give null.
			if(idx == -1 || c.isNull(idx)) return null;
			temp = c.getString(idx);
		}

		catch(Exception e){}

		return temp;
	}

	public static long getLong(Cursor c, String ii, long orElse)
	{
		long temp;

		try
		{
			// getColumnIndexOrThrow throws for an unknown column, which lands in the catch, so a
			// missing column returns orElse just as a NULL value does.
			int idx = c.getColumnIndexOrThrow(ii);
			if(idx == -1 || c.isNull(idx)) return orElse;
			temp = getLong(c, ii);
		}

		catch(Exception e)
		{
			temp = orElse;
		}

		return temp;
	}

	public static long getLong(Cursor c, String ii)
	{
		long temp = 0;

		try
		{
			int idx = c.getColumnIndexOrThrow(ii);
			// A missing column throws and is caught, so missing, NULL and a stored 0 all return 0.
			if(idx == -1 || c.isNull(idx)) return 0;
			temp = c.getLong(c.getColumnIndex(ii));
		}

		catch(Exception e){}

		return temp;
	}

	public static int getInt(Cursor c, String ii, int orElse)
	{
		int temp;

		try
		{
			int idx = c.getColumnIndexOrThrow(ii);
			if(idx == -1 || c.isNull(idx)) return orElse;
			// The delegate catches its own errors and returns -1, so orElse covers only missing or
			// NULL columns, not failed reads.
			temp = getInt(c, ii);
		}

		catch(Exception e)
		{
			temp = orElse;
		}

		return temp;
	}

	public static int getInt(Cursor c, String ii)
	{
		int temp;

		try
		{
			int idx = c.getColumnIndexOrThrow(ii);
			// There is no NULL check here, so a NULL value is read through Cursor.getInt; only an
			// exception, such as a missing column, gives -1.
			temp = c.getInt(idx);
		}

		catch(Exception e)
		{
			temp = -1;
		}

		return temp;
	}

	public static float  getFloat(Cursor c, String ii)
	{
		float temp = 0;

		try
		{
			int idx = c.getColumnIndexOrThrow(ii);
			if(idx == -1 || c.isNull(idx)) return 0;
			temp = c.getFloat(c.getColumnIndex(ii));
		}

		catch(Exception e){}

		return temp;
	}

	public static double getDouble(Cursor c, String ii)
	{
		double temp = 0;

		try
		{
			int idx = c.getColumnIndexOrThrow(ii);
			if(idx == -1 || c.isNull(idx)) return 0;
			temp = c.getDouble(c.getColumnIndex(ii));
		}

		catch(Exception e){}

		return temp;
	}

	public static void refreshCursor(final Cursor c)
	{
		// requery runs on a new thread and this method returns at once, so callers get no signal
		// when the refresh finishes.
		new Thread(){public void run(){c.requery();}}.start();
	}

	/**
	 * Each put helper stores the JSON value under the identical key, so the column name must equal
	 * the JSON field name.
	 */
	public static void putDouble(ContentValues values, JSONObject json, String key) {values.put(key, JsonUtils.getDouble(json, key));}
	public static void putInt(ContentValues values, JSONObject json, String key) {values.put(key, JsonUtils.getInt(json, key));}
	public static void putBoolean(ContentValues values, JSONObject json, String key) {values.put(key, JsonUtils.getBoolean(json, key));}
	public static void putString(ContentValues values, JSONObject json, String key) {values.put(key, JsonUtils.getString(json, key));}
	public static void putDate(ContentValues values, JSONObject json, String key)
	{
		long date = JsonUtils.getDate(json, key, true);
		values.put(key, date);
	}

	public static void putTimeZoneOffset(ContentValues values, JSONObject json, String key)
	{
		long date = JsonUtils.getTimeZoneOffset(json, key);
		values.put(key, date);
	}

	// Orders rows by squared distance, the longitude term scaled by the stored latitude_cosine column
	public static String buildOrderByLocationQuery(String table, String latCol, String lonCol, String where, Location location)
	{
		String w = "";
		if(!DataUtils.isEmpty(where)) w = " WHERE " + where;
		// Coordinates are joined in as decimal text, where is appended verbatim, and the table
		// must have a latitude_cosine column. Example: a row 1 degree north and 2 degrees east of
		// the location with latitude_cosine 0.5 gets distance 1*1 + 2*2*0.5 = 3.
		String ret = "SELECT ((" + latCol + " - " + location.getLatitude() +") * ("+latCol+" - "+location.getLatitude()+") + ("+location.getLongitude()+"-"+lonCol+") * ("+location.getLongitude()+"-"+lonCol+") * latitude_cosine) AS distance, * FROM " + table + w + " ORDER BY distance ASC";

		return ret;
	}
	
	public static Object get(Cursor positioned, String ii, BofDB.ObjectType objectType)
	{
		Object obj = null;
		if(positioned == null || ii == null || objectType == null) return obj;
		switch(objectType)
		{
		case Double:
			obj = DBUtils.getDouble(positioned, ii);
			break;
		case Float: 
			obj = DBUtils.getFloat(positioned, ii);
			break;
		case Integer: 
			// Integer uses the getter without a NULL check, so a failure gives -1, while Double,
			// Float and Long give 0 and String gives null.
			obj = DBUtils.getInt(positioned, ii);
			break;
		case Long: 
			obj = DBUtils.getLong(positioned, ii);
			break;
		case String: 
			obj = DBUtils.getString(positioned, ii);
			break;
		default: 
			break;
		}
		
		return obj;
	}
	
	public static Cursor simpleQuery(SQLiteDatabase db, String table, String column, Object param)
    {
    	if(db == null || table == null || column == null || param == null) 
    		throw new BarzException("Simple Query NPE");
    		    	
    	// column is passed as the selection clause with one bound argument, so it must hold a
    	// single ? placeholder, e.g. "id = ?", filled with String.valueOf(param). The caller must
    	// close the returned cursor.
    	Cursor c = db.query
    			(
    					table, 
    					null, 
    					column, 
    					new String[]{String.valueOf(param)}, 
    					null, 
    					null, 
    					null
    			);
    	
    	return c;
    }
	
	public static Cursor simpleQuery(SQLiteDatabase db, String table, String whereClause)
	{
		if(db == null || table == null || whereClause == null) 
			throw new BarzException("Simple Query NPE");
		if(L.debug) L.p("Performing simple query where: %s.", whereClause);
		// whereClause is used as written, with no bound arguments.
		Cursor c = db.query
						(
							table, 
							null, 
							whereClause, 
							null, 
							null, 
							null, 
							null
						);
		
		return c;
	}
	
	public static String buildSimpleWhereInQuery(String table,  String matchingParam, String inQuery)
	{
		// Example: ("places", "id", "1,2") gives "SELECT * FROM places WHERE id in (1,2);".
		return String.format("SELECT * FROM %s WHERE %s in (%s);",table, matchingParam, inQuery);
	}
}
