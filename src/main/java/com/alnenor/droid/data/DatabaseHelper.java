/*
 * Opens and maintains the SQLite file "newworldappdump.db" at version 951, building each table
 * from DB.TABLES, a map from table name to column-name-to-definition entries. A fresh database
 * runs onCreate. A stored version below 951 runs onUpgrade, which reuses onCreate for new tables,
 * adds missing columns to existing ones, then drops and rebuilds to_download, discarding its rows.
 */
package com.alnenor.droid.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;
import java.util.Map;

public final class DatabaseHelper extends SQLiteOpenHelper
{
	DatabaseHelper(Context context)
	{
		// Raising 951 is what makes existing databases run onUpgrade.
		super(context, "newworldappdump.db", null, 951);
	}
	
	@Override public void onCreate(SQLiteDatabase db)
	{
		StringBuilder query = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		String tablename;
		Map<String, String> tables;
		Iterator<Map.Entry<String, Map<String, String>>> entries = DB.TABLES.entrySet().iterator(); 
		// The try wraps the whole loop, so an SQLiteException skips every table after the failing
		// one.
		try
		{
			while(entries.hasNext())
			{
		        Map.Entry<String, Map<String, String>> pairs = entries.next();
		        tablename = pairs.getKey();
		        tables = pairs.getValue();
		        // The builder is reused, so it is cleared to give each table its own statement.
		        query.setLength(0);
		        query.append("CREATE TABLE IF NOT EXISTS ");
		        query.append(tablename);
		        query.append(" (");
		        Iterator<Map.Entry<String, String>> iterator = tables.entrySet().iterator();
		        while(iterator.hasNext())
		        {
		        	Map.Entry<String, String> data = iterator.next();
		        	query.append(data.getKey());
		        	// Name and definition are joined with nothing between, so each definition must
		        	// begin with a space: "id" plus " INTEGER" gives "id INTEGER".
		        	query.append(data.getValue());
		        	if(iterator.hasNext())query.append(", ");
		        }
		        query.append(");");
				db.execSQL(query.toString());
			}
		}
		
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}		
	}

	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// IF NOT EXISTS means this call only adds tables that are new in DB.TABLES.
		onCreate(db);
		
		//Alter tables from DB.TABLES
		alterTables(db);
		recreateTables(db, "to_download");
	}
	
	private void recreateTables(SQLiteDatabase db, String... tablenames)
	{
		StringBuilder query = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		String tablename;
		Map<String, String> tables;
		for(String table: tablenames)
		{
			try
			{
				// Dropping first deletes all rows. If DB.TABLES has no entry for the name, the
				// lookup below is null, the Throwable is caught and the table stays dropped.
				db.execSQL("DROP TABLE IF EXISTS "+table);
		        tablename = table;
		        tables = DB.TABLES.get(table);
		        query.setLength(0);
		        query.append("CREATE TABLE IF NOT EXISTS ");
		        query.append(tablename);
		        query.append(" (");
		        Iterator<Map.Entry<String, String>> iterator = tables.entrySet().iterator();
		        while(iterator.hasNext())
		        {
		        	Map.Entry<String, String> data = iterator.next();
		        	query.append(data.getKey());
		        	query.append(data.getValue());
		        	if(iterator.hasNext())query.append(", ");
		        }
		        query.append(");");
				db.execSQL(query.toString());
				
			}
			catch(Throwable th)
			{
				th.printStackTrace();
			}
		}
	}
	
	private void addColumn(SQLiteDatabase sqldb, String table, String column, String type)
	{
		sqldb.execSQL("ALTER TABLE "+table+" ADD COLUMN "+column+" "+type);
	}
	
	// Adds every column from DB.TABLES that is missing in the existing table
	private void alterTables(SQLiteDatabase sqldb)
	{
		String tablename;
		Map<String, String> tables;
		Iterator<Map.Entry<String, Map<String, String>>> entries = DB.TABLES.entrySet().iterator();
		Iterator<String> iterator;
		Cursor cursor = null;
		String key;
		while(entries.hasNext())
		{
	        Map.Entry<String, Map<String, String>> pairs = entries.next();
	        tablename = pairs.getKey();
	        tables = pairs.getValue();
			// A LIMIT 1 query exposes the table's column names even when it has no rows.
			cursor = sqldb.rawQuery("SELECT * FROM "+tablename+" LIMIT 1", null);
			iterator = tables.keySet().iterator();
			while(iterator.hasNext())
			{
				key = iterator.next();
				// A UNIQUE entry is a table constraint, not a column, so it is never added.
				if("UNIQUE".equals(key)) continue;
				if(cursor.getColumnIndex(key) != -1) continue;
				addColumn(sqldb, tablename, key, tables.get(key));
			}
			DBUtils.closeCursor(cursor);
		}
		DBUtils.closeCursor(cursor);
	}
}
