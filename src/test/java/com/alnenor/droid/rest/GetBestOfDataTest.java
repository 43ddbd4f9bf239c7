/*
 * Tests the best-of download into BestOfDB against the content server. Launching page 1 runs the
 * first download, and waiting for BEST_OF_STATUS DONE orders the checks after it. status() gives
 * the text BestOfUtils reports. Later checks run from More's update button or the scheduled alarm,
 * each preceded by GetBestOfData.resetLastCheck(). Node count and titles show whether data was
 * kept, replaced or grown.
 */
package com.alnenor.droid.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.activity.More;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.ContentServer;

/** The best-of data download and refresh against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GetBestOfDataTest {

	private static final String UPDATED = "Successfully updated";

	private static long count(String sql) {
		SQLiteDatabase db = BestOfDB.INSTANCE.getDatabase();
		// longForQuery returns the first column of the first row. That lets it read both COUNT(*)
		// results and a single number_of_votes value.
		return DatabaseUtils.longForQuery(db, sql, null);
	}

	private static String status() {
		return BestOfUtils.INSTANCE.getUptodataStatus();
	}

	private static More openMore(Host host) {
		// Starts More on top of the current activity and returns it as the new top.
		host.start(new android.content.Intent(host.top(), More.class));
		return (More) host.top();
	}

	@Test
	public void firstPageFillsTheDatabaseAndFetchesThumbnails() {
		Host host = new Host();
		host.launchPage(1);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		assertEquals(UPDATED, status());
		// The served data holds 14 nodes. Later tests compare against this count to show data is
		// replaced, not appended.
		assertEquals(14, count("SELECT COUNT(*) FROM nodes"));
		assertEquals("Joe's Pizza", BestOfDB.INSTANCE.getNode(300).getTitle());
		assertEquals(12, count("SELECT number_of_votes FROM voting WHERE nid = 300 AND category_id = 200"));
		assertEquals(1, count("SELECT COUNT(*) FROM node_tags WHERE tag = 'history'"));
		assertEquals(2, count("SELECT COUNT(*) FROM categories_relations WHERE category_node = 200"));
		File thumbs = new File(DataUtils.getStoragePath(DB.StateType.DUMP));
		// Thumbnails are stored in DUMP storage as TYPE-nid-file, for example
		// LOCATION-300-joes.jpg for node 300.
		assertTrue(Host.until(() -> Arrays.asList(thumbs.list()).containsAll(
				Arrays.asList("LOCATION-300-joes.jpg", "CAMPAIGN-100-campaign.jpg", "LOYALTYCARD-700-stamp.png"))));
	}

	@Test
	public void aNodeWithoutAPictureIsStoredWithTheRest() throws Exception {
		Host host = new Host();
		// Drops the empty image field from the node with this body, so one node arrives with no
		// picture key at all.
		Host.serveChanged("\"body\":\"<p>Live music and pizza.</p>\",\"image\":\"\",", "\"body\":\"<p>Live music and pizza.</p>\",");
		host.launchPage(1);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		assertEquals(UPDATED, status());
		assertEquals(14, count("SELECT COUNT(*) FROM nodes"));
	}

	@Test
	public void sameTimestampDownloadsNothingAndANewOneReplacesTheData() throws Exception {
		Host host = new Host();
		host.launchPage(1);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		// More's "update now" with the server's timestamp unchanged
		GetBestOfData.resetLastCheck();
		More more = openMore(host);
		more.findViewById(R.id.uptodata_download).performClick();
		// The served timestamp has not changed, so the check reports "Up to date" and downloads
		// nothing.
		assertTrue(Host.until(() -> "Up to date".equals(status())));

		// The server's data changes; the daily alarm runs the check
		Host.serveChanged("Joe's Pizza", "Joe's Pizzeria");
		GetBestOfData.resetLastCheck();
		AlarmManager alarms = (AlarmManager) more.getSystemService(Context.ALARM_SERVICE);
		// Fires the next scheduled alarm, the daily check. The activity it starts is then
		// followed.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		host.follow();
		// The renamed title arrives while the count stays 14.
		assertTrue(Host.until(() -> "Joe's Pizzeria".equals(BestOfDB.INSTANCE.getNode(300).getTitle())));
		assertTrue(Host.until(() -> UPDATED.equals(status())));
		assertEquals(14, count("SELECT COUNT(*) FROM nodes"));
	}

	@Test
	public void unreachableServerKeepsTheDataAndAMissingFileIsAServerError() throws Exception {
		Host host = new Host();
		host.launchPage(1);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		More more = openMore(host);

		ContentServer.stop();
		GetBestOfData.resetLastCheck();
		TextView shown = more.findViewById(R.id.uptodata_status);
		// Clearing the status view lets the wait below notice any new message.
		shown.setText("");
		more.findViewById(R.id.uptodata_download).performClick();
		assertTrue(Host.until(() -> shown.length() > 0));
		// With no server, the status stays "Successfully updated" and the nodes are kept.
		assertEquals(UPDATED, status());
		assertEquals(14, count("SELECT COUNT(*) FROM nodes"));

		// A server on an empty folder answers but has no file, and the status becomes "Server
		// error".
		ContentServer.start(Files.createTempDirectory("empty").toFile());
		GetBestOfData.resetLastCheck();
		more.findViewById(R.id.uptodata_download).performClick();
		assertTrue(Host.until(() -> "Server error".equals(status())));
		assertEquals(14, count("SELECT COUNT(*) FROM nodes"));
	}
}
