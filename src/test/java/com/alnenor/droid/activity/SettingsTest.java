/*
 * Tests the content download from the settings screen and from the download-or-stream question at
 * launch. downloadButton opens Settings from the page menu and returns the first list row's titlep
 * button, failing the test when none is found. Both tests wait for the Best Of load to finish and
 * start the download. They check the result by the button's label and by the media files in the
 * dump storage folder.
 */
package com.alnenor.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.rest.BarzService;
import com.alnenor.droid.service.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The content-download preference's button, from the page's menu. */
	public static Button downloadButton(Host host, Activity page) {
		shadowOf(page).clickMenuItem(R.id.menu_item_common_settings);
		Settings settings = (Settings) host.follow();
		ListView list = settings.findViewById(android.R.id.list);
		// Rows must be built before the loop can look inside them for the titlep view.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.titlep) != null) {
				return list.getChildAt(i).findViewById(R.id.titlep);
			}
		}
		throw new AssertionError("no download preference");
	}

	@Test
	public void contentDownloadFetchesTheMediaToTheEndAndDeleteResetsIt() {
		Host host = new Host();
		Activity page = host.launchPage(1);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		Button button = downloadButton(host, page);
		assertEquals("Download all content", button.getText().toString());
		button.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.follow();
		// The wait ends when the button offers deletion, the state after a finished download; the
		// summary is read from the same row.
		assertTrue(Host.until(() -> "Delete downloaded content".contentEquals(button.getText())));
		TextView summary = ((android.view.View) button.getParent()).findViewById(R.id.summaryp);
		assertEquals("All content is downloaded.", summary.getText().toString());
		// the feature's video and sound are among the files fetched from the server
		File cache = new File(DataUtils.getStoragePath(DB.StateType.DUMP));
		assertTrue(new File(cache, "tour.mp4").exists() && new File(cache, "tour.wav").exists());

		button.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming again deletes the content, and the button offers the download once more.
		assertTrue(Host.until(() -> "Download all content".contentEquals(button.getText())));
	}

	@Test
	public void theSelectorsDownloadOrStreamDialogStartsTheDownload() {
		Host host = new Host();
		host.launchPage(1);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		// the fifth launch after the first asks again, now with the data imported
		PreferenceManager.getDefaultSharedPreferences(host.top()).edit().putInt("app_launch_count", 5).commit();
		host.launch();
		AlertDialog ask = null;
		// Every shown dialog is scanned, and the last showing one with that title is kept.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && "Download or stream?".contentEquals(shadowOf((AlertDialog) d).getTitle())) {
				ask = (AlertDialog) d;
			}
		}
		// Here the negative button is the one that starts the download.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.follow();
		File cache = new File(DataUtils.getStoragePath(DB.StateType.DUMP));
		// downloadingID being null is read as no download running; together with tour.mp4 on disk
		// it marks the download as done.
		assertTrue(Host.until(() -> DownloadService.downloadingID == null && new File(cache, "tour.mp4").exists()));
	}
}
