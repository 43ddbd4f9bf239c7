/*
 * Exercises the page screen opened by host.launchPage(1): taps inside and outside the page image's
 * click map, the app-rater prompt and the quit menu entry. Taps are given as fractions of the
 * image's size, so they hit the same region at any laid-out size.
 */
package com.alnenor.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.rest.RestStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

	@Test
	public void tapOnAClickRegionStartsTheLinkedScreen() {
		Host host = new Host();
		Page page = (Page) host.launchPage(1);
		View image = page.findViewById(R.id.display);
		// The left of the second row of the page image is the "Deals" region: barz://deals
		Host.tap(image, image.getWidth() / 4f, image.getHeight() * 3 / 10f);
		NodesList list = (NodesList) host.follow();
		// The started list learns what to show from a serialized NodesList.Launcher extra; this
		// one names the DEAL type only.
		NodesList.Launcher launcher = (NodesList.Launcher) list.getIntent().getSerializableExtra("EXTRA_LAUNCHER@com.alnenor.droid.data");
		assertEquals(RestStatic.BarzDataType.DEAL, launcher.singleType);
	}

	@Test
	public void tapOutsideTheClickMapStartsNothing() {
		Host host = new Host();
		Page page = (Page) host.launchPage(1);
		View image = page.findViewById(R.id.display);
		// Ten pixels below the image's bottom edge; follow() returning the same page shows that no
		// screen was started.
		Host.tap(image, image.getWidth() / 4f, image.getHeight() + 10f);
		assertSame(page, host.follow());
	}

	@Test
	public void appRaterAsksOnlyOnceBothDaysAndUsesAreReached() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("uses_count", 5).commit();
		Host host = new Host();
		host.launchPage(1);
		// With five uses but a fresh first run, the latest dialog has no rate view, so the rater
		// has not asked yet.
		assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rate));

		// The first run moves back four days; the 1000L makes the product a long, 345,600,000 ms.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("first_run", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		// Pausing and resuming the top screen runs the rater check again, now with both limits
		// met.
		host.stack.get(host.stack.size() - 1).pause().resume();
		AlertDialog rater = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(rater.findViewById(R.id.rate));
	}

	@Test
	public void quitFromTheMenuEndsTheAppThroughSplash() {
		Host host = new Host();
		Page page = (Page) host.launchPage(1);
		shadowOf(page).clickMenuItem(R.id.menu_item_common_kill);
		host.follow();
		// the screens above Splash are closed and Splash, told to quit, finishes
		assertSame(Splash.class, host.top().getClass());
		assertTrue(host.top().isFinishing());
		// The page itself is destroyed, not just hidden behind Splash.
		assertTrue(page.isDestroyed());
	}
}
