/*
 * Checks that a QR scan started from page 0 reaches the screen its text names. scanFromThePage
 * waits for the best-of status DONE, then taps the display view and expects a QRActivity. That
 * activity must ask for the zxing SCAN action. The helper answers as the scanner would and returns
 * whichever activity starts next. An app link yields ViewNodeDetails, and a web link yields
 * InappBrowser.
 */
package com.alnenor.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.activity.Page;
import com.alnenor.droid.activity.ViewNodeDetails;
import com.alnenor.droid.feedreader.InappBrowser;
import com.alnenor.droid.rest.BarzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QRActivityTest {

	/** From Explore's scan region, the device's scanner reads the text and the page gets it. */
	static Activity scanFromThePage(Host host, String text) {
		Page page = (Page) host.launchPage(0);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		View image = page.findViewById(R.id.display);
		// The tap point is three quarters across and seven tenths down. On a 400x300 view that is
		// (300, 210).
		Host.tap(image, image.getWidth() * 3 / 4f, image.getHeight() * 7 / 10f);
		Activity qr = host.follow();
		assertEquals(QRActivity.class, qr.getClass());
		ShadowActivity.IntentForResult scanner = shadowOf(qr).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
		// Delivers RESULT_OK with the text under SCAN_RESULT, the extra the scanner's result
		// intent carries.
		shadowOf(qr).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		// If going back lands on the page, the next activity is started from the application after
		// a lookup. That is why the wait polls the application's started activities before
		// following.
		if (host.back() == page) {
			// a node link is looked up in the background first
			Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		}
		return host.follow();
	}

	@Test
	public void aScannedAppLinkOpensItsScreen() {
		Host host = new Host();
		ViewNodeDetails details = (ViewNodeDetails) scanFromThePage(host, "barz://detail?id=302");
		// "Island History" is the title of node 302, which the scanned link names.
		assertTrue(Host.until(() -> "Island History".contentEquals(((TextView) details.findViewById(R.id.view_place_play)).getText())));
	}

	@Test
	public void aScannedWebLinkOpensInTheAppsBrowser() {
		Host host = new Host();
		Activity browser = scanFromThePage(host, "http://localhost:8089/tourism.html");
		assertEquals(InappBrowser.class, browser.getClass());
	}
}
