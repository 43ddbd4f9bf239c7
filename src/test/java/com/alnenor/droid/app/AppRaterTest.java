/*
 * Checks the rating prompt shown when an established user returns to the page. The established
 * helper seeds the preferences with five uses and a first run four days ago before the app starts,
 * and comeBack pauses and resumes the top screen, returning the rating dialog only if it is
 * showing. The tests cover rating, reminding later and declining, and change preference values
 * between calls to simulate time passing.
 */
package com.alnenor.droid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

	/**
	 * One day in milliseconds, 86,400,000, as a long so that products such as 4 * DAY stay long.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A user of four days and five uses comes back to the page; returns the rater if it asks. */
	static AlertDialog comeBack(Host host) {
		// Clearing the recorded dialogs keeps an earlier, already answered dialog from being taken
		// as a new prompt.
		ShadowAlertDialog.reset();
		// Pausing and resuming the top screen is the return to the page that lets the rater decide
		// whether to ask.
		host.stack.get(host.stack.size() - 1).pause().resume();
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// Any other dialog, or a dismissed one, counts as not asking: only a showing dialog with
		// the rate button is returned.
		return latest != null && latest.isShowing() && latest.findViewById(R.id.rate) != null ? latest : null;
	}

	static Host established() {
		// commit writes synchronously, so the values are in place before the Host starts the app
		// and reads them.
		prefs().edit().putInt("uses_count", 5).putLong("first_run", System.currentTimeMillis() - 4 * DAY).commit();
		Host host = new Host();
		host.launchPage(1);
		return host;
	}

	@Test
	public void rateOpensTheStoreAndIsNotAskedAgain() {
		Host host = established();
		comeBack(host).findViewById(R.id.rate).performClick();
		assertEquals("market://details?id=com.fendabex.stcroix", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// After rating, even a later return does not ask again.
		assertEquals(null, comeBack(host));
	}

	@Test
	public void remindLaterWaitsItsDaysAndNoThanksIsFinal() {
		Host host = established();
		comeBack(host).findViewById(R.id.remind).performClick();
		// Straight after "remind later" the prompt stays away.
		assertEquals(null, comeBack(host));
		// A reminder time three days back is past the waiting period, so the next return asks
		// again.
		prefs().edit().putLong("reminder_time", System.currentTimeMillis() - 3 * DAY).commit();
		AlertDialog again = comeBack(host);
		assertTrue(again != null);
		again.findViewById(R.id.nothanks).performClick();
		// Even with the first run moved back as far as it goes, a declined prompt is not shown
		// again.
		prefs().edit().putLong("first_run", 0).commit();
		assertEquals(null, comeBack(host));
		assertFalse(again.isShowing());
	}
}
