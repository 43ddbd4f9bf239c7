/*
 * Tests the tour-guide data path on page 1: the app dump import, then the content download of its
 * media. An import counts as finished when the stored last-dump time equals the dump's cached-at
 * value, or when a listener sees MSG_APP_DUMP_COMPLETE. names() reads back each downloaded table.
 * Host.serveChanged edits the served dump and returns its folder, so tests can vary what the
 * server answers.
 */
package com.alnenor.droid.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.Button;

import com.alnenor.droid.Host;
import com.alnenor.droid.TourGuideRunner;
import com.alnenor.droid.activity.SettingsTest;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Messages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.ContentServer;

/** The tour-guide data path: the app dump from the tour-guide server and the content download of its media. */
@RunWith(TourGuideRunner.class)
@Config(application = TourGuideRunner.App.class)
public class GetAppDumpTest {

	/**
	 * The cached-at value in the served dump. The last-dump setting takes this value once an
	 * import is stored.
	 */
	private static final String CACHED_AT = "2026-06-01 12:00:00";

	/** The names in the downloaded table of the type. */
	private static List<String> names(RestStatic.BarzDataType type) {
		List<String> names = new ArrayList<>();
		// Rows of the DOWNLOAD state for the type. Their "name" column is collected in cursor
		// order, and the cursor is closed before returning.
		Cursor c = BarzApp.INSTANCE.getDB().getGenericCusor(DB.StateType.DOWNLOAD, type);
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		return names;
	}

	private static String lastDump() {
		return BarzSettings.INSTANCE.getLastDumpTime(BarzApp.INSTANCE);
	}

	@Test
	public void firstPageImportsTheAppDumpAndTheContentDownloadFetchesItsMedia() {
		Host host = new Host();
		// Sets up the download button from the settings test on page 1. Launching the page also
		// starts the dump import awaited next.
		Button button = SettingsTest.downloadButton(host, host.launchPage(1));
		assertTrue(Host.until(() -> CACHED_AT.equals(lastDump())));
		assertEquals(List.of("Joe's Pizza"), names(RestStatic.BarzDataType.LOCATION));
		assertEquals(List.of("Pizza Night"), names(RestStatic.BarzDataType.EVENT));
		assertEquals(List.of("2-for-1 Pizza"), names(RestStatic.BarzDataType.DEAL));
		assertEquals(List.of("Island History"), names(RestStatic.BarzDataType.FEATURE));

		button.performClick();
		// Confirms the download dialog; the screen it opens is followed before waiting on the
		// button label.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.follow();
		// The label switches to "Delete downloaded content" once the media are stored.
		assertTrue(Host.until(() -> "Delete downloaded content".contentEquals(button.getText())));
		File downloads = new File(DataUtils.getStoragePath(DB.StateType.DOWNLOAD));
		// Each medium is stored under its type folder and node id, relative to the DOWNLOAD
		// storage path.
		for (String file : new String[] {"locations/300/joes1.jpg", "deals/400/deal.jpg", "features/302/tour.wav", "features/302/tour.mp4"}) {
			assertTrue(file, new File(downloads, file).exists());
		}
	}

	@Test
	public void aDumpWithoutTagsIsImportedWhole() throws Exception {
		Host host = new Host();
		// Cuts the tags block out of the served dump. The deal still arriving shows that a dump
		// without tags is imported whole.
		Host.serveChanged(ContentServer.DUMP_FILE, ",\n \"tags\":{\"names\":\"pizza,food,history,music\"}", "");
		host.launchPage(1);
		assertTrue(Host.until(() -> CACHED_AT.equals(lastDump())));
		assertEquals(List.of("2-for-1 Pizza"), names(RestStatic.BarzDataType.DEAL));
	}

	@Test
	public void whileTheServerAnswersAnErrorTheDumpIsAskedAgain() throws Exception {
		Host host = new Host();
		// Empty replacement leaves the dump as it is; the returned folder is used to move the file
		// away, so the server has nothing to answer.
		Path dump = Host.serveChanged(ContentServer.DUMP_FILE, "", "").resolve(ContentServer.DUMP_FILE);
		Path away = Files.move(dump, dump.resolveSibling("away.json"));
		host.launchPage(1);
		// After ten seconds nothing is stored and the last-dump time stays null. Once the file is
		// back, a later request succeeds without relaunching the page.
		Host.idle(10000);
		assertNull(lastDump());
		Files.move(away, dump);
		assertTrue(Host.until(() -> CACHED_AT.equals(lastDump())));
		assertEquals(List.of("Joe's Pizza"), names(RestStatic.BarzDataType.LOCATION));
	}

	@Test
	public void anUnchangedCachedAtImportsNothingAndANewOneReplacesTheData() throws Exception {
		Host host = new Host();
		List<Integer> done = new ArrayList<>();
		BarzService.BarzServiceListener listener = (what, result) -> done.add(what);
		BarzService.regListener(listener);
		host.launchPage(1);
		assertTrue(Host.until(() -> done.contains(Messages.MSG_APP_DUMP_COMPLETE)));

		// Renames the place but keeps CACHED_AT. The completed import still shows the old name, so
		// an unchanged cached-at stores nothing.
		Path data = Host.serveChanged(ContentServer.DUMP_FILE, "Joe's Pizza", "Joe's Pizzeria");
		done.clear();
		host.launchPage(1);
		assertTrue(Host.until(() -> done.contains(Messages.MSG_APP_DUMP_COMPLETE)));
		assertEquals(List.of("Joe's Pizza"), names(RestStatic.BarzDataType.LOCATION));

		Path dump = data.resolve(ContentServer.DUMP_FILE);
		// A new cached-at lets the next import replace the data and become the stored last-dump
		// time.
		Files.writeString(dump, Files.readString(dump).replace(CACHED_AT, "2026-07-01 12:00:00"));
		done.clear();
		host.launchPage(1);
		assertTrue(Host.until(() -> done.contains(Messages.MSG_APP_DUMP_COMPLETE)));
		assertEquals(List.of("Joe's Pizzeria"), names(RestStatic.BarzDataType.LOCATION));
		assertEquals("2026-07-01 12:00:00", lastDump());
		// The listener list is reached statically, so this listener is removed at the end of the
		// test.
		BarzService.remListener(listener);
	}
}
