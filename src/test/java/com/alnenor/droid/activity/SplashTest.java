/*
 * Covers the launch path through Splash: the selector listing pages, opening the first page,
 * quitting from the selector, and a kill intent that stops Splash at once.
 */
package com.alnenor.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.data.SelectorItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void startReachesTheFirstPageThroughTheSelector() {
		Host host = new Host();
		Pages pages = (Pages) host.launch();
		// Two adapter items, with the page named Home at position 1, which the click below opens.
		assertEquals(2, pages.getListAdapter().getCount());
		assertEquals("Home", ((SelectorItem) pages.getListAdapter().getItem(1)).pageName);

		shadowOf(pages.getListView()).performItemClick(1);
		Page page = (Page) host.follow();
		assertEquals("Home", page.getIntent().getStringExtra("EXTRA_PAGE@com.alnenor.droid.data"));
		assertNotNull(((ImageView) page.findViewById(R.id.display)).getDrawable());
		// The page's left drawer holds three child views.
		assertEquals(3, ((ViewGroup) page.findViewById(R.id.left_drawer_ll)).getChildCount());
	}

	@Test
	public void quitFromTheSelectorEndsTheAppThroughAKillIntent() {
		Host host = new Host();
		Pages pages = (Pages) host.launch();
		// Back on the selector asks the quit question instead of leaving.
		pages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pages.getString(R.string.quit_question), shadowOf(quit).getMessage());

		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.follow();
		// After confirming, only Splash is left on the stack, and it is finishing.
		assertTrue(host.stack.get(0).get().isFinishing());
		assertEquals(1, host.stack.size());
	}

	@Test
	public void killIntentEndsSplashBeforeAnythingStarts() {
		// Built straight from Robolectric with the kill extra, outside Host, so nothing else is
		// started first.
		Intent kill = new Intent(RuntimeEnvironment.getApplication(), Splash.class).putExtra("com.alnenor.droid.data.EXTRA_KILL", true);
		Splash splash = Robolectric.buildActivity(Splash.class, kill).setup().get();
		// Three seconds of idle time let any delayed start run; the check below finds that none
		// happened.
		Host.idle(3000);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
