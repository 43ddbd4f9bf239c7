/*
 * Checks the state the application sets up at start. The application is the running Robolectric
 * application and BarzApp.INSTANCE, and its database already holds the bookmarks table. Once the
 * best-of database is initialised, it holds its full set of tables. The units preference starts at
 * its default.
 */
package com.alnenor.droid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.alnenor.droid.Host;
import com.alnenor.droid.data.BestOfDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BarzAppTest {

	/**
	 * Lists the names in sqlite_master, which covers indexes, views and triggers as well as
	 * tables.
	 */
	private static Set<String> tables(BarzApp app, String db) {
		Set<String> names = new HashSet<String>();
		// Opening read-only checks the file as the app wrote it, without creating or changing it.
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(app.getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = sql.rawQuery("SELECT name FROM sqlite_master", null);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		sql.close();
		return names;
	}

	@Test
	public void startsWithDatabasesSchemaAndSettingsDefaults() {
		BarzApp app = (BarzApp) RuntimeEnvironment.getApplication();
		assertSame(app, BarzApp.INSTANCE);
		assertTrue(tables(app, "newworldappdump.db").contains("live_bookmarks"));

		new Host();
		// The best-of database is set up only after a Host exists and init is called, so its
		// tables are read after both.
		BestOfDB.INSTANCE.init();
		Set<String> bestOf = tables(app, "nodes2.db");
		for (String t : new String[] {"nodes", "voting", "node_tags", "localstatus", "userinfo", "nominations", "stamps", "redeemedcards"}) {
			assertTrue(t, bestOf.contains(t));
		}
		// The units setting starts at "1" without the user saving anything.
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("units", null));
	}
}
