/*
 * Tests the passport: registering through the intro, then stamping and redeeming a loyalty card.
 * Helpers build on one another: openPassport reaches the intro, register fills its last page and
 * returns to the cards' list, card opens a card's details, and scan presses the stamp button and
 * feeds a code to the scanner's result. Dialog reads the latest dialog as "title / message" and
 * dismisses it. Stamps depend on the device's location and on how long ago the last stamp was
 * made, which one test changes by editing the stamps table.
 */
package com.alnenor.droid.passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.activity.DialogActivity;
import com.alnenor.droid.activity.NodesList;
import com.alnenor.droid.activity.ViewNodeDetails;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.passport.data.PassportSettings;
import com.alnenor.droid.rest.BarzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PassportTest {

	/** From the start: Explore's Passport region, the intro on top of the cards' list. */
	static PassportIntro openPassport(Host host) {
		Activity page = host.launchPage(0);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		View image = page.findViewById(R.id.display);
		// This region of the start page's image links to the passport.
		Host.tap(image, image.getWidth() / 4f, image.getHeight() / 10f);
		PassportIntro intro = (PassportIntro) host.follow();
		// The intro's pages arrive after it opens, so the pager's adapter is awaited before any
		// page is used.
		assertTrue(Host.until(() -> ((ViewPager) intro.findViewById(R.id.viewpager)).getAdapter() != null));
		return intro;
	}

	/** Registers through the intro's last page and returns the cards' list below it. */
	static NodesList register(Host host) {
		PassportIntro intro = openPassport(host);
		ViewPager pages = intro.findViewById(R.id.viewpager);
		// The registration form is on the last page; false skips the scrolling animation.
		pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
		Host.idle(300);
		Host.submit(intro, "Register", "Ann", "ann@example.org");
		assertTrue(Host.until(intro::isFinishing));
		// Finishing the intro leaves the cards' list below it on top, which back returns.
		NodesList list = (NodesList) host.back();
		Host.idle(500);
		return list;
	}

	/** Registered, the card's details from the cards' list. */
	static ViewNodeDetails card(Host host) {
		NodesList list = register(host);
		// Item 1 is the loyalty card.
		shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(1);
		ViewNodeDetails card = (ViewNodeDetails) host.follow();
		// The progress text only exists once the card has loaded.
		assertTrue(Host.until(() -> card.findViewById(R.id.earnedontext) != null));
		return card;
	}

	/** The card's stamp button, then the device's scanner reads the code, and back on the card. */
	static void scan(Host host, Activity card, String code) {
		card.findViewById(R.id.loyaltycard_stamp_btn).performClick();
		Activity qr = host.follow();
		// The stamp screen starts the scanner for a result, which is replaced here by a result
		// with the code as SCAN_RESULT.
		ShadowActivity.IntentForResult scanner = shadowOf(qr).getNextStartedActivityForResult();
		shadowOf(qr).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		// Two backs leave the scan screens and return to the card.
		host.back();
		host.back();
		Host.idle(500);
	}

	static String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A missing title makes the text start with " / ", as for the invalid code below.
		String text = shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
		dialog.dismiss();
		return text;
	}

	static String progress(Activity card) {
		return ((TextView) card.findViewById(R.id.earnedontext)).getText().toString();
	}

	@Test
	public void theIntroRegistersThroughItsFormAndTheListShowsTheCards() {
		Host host = new Host();
		PassportIntro intro = openPassport(host);
		ViewPager pages = intro.findViewById(R.id.viewpager);
		// two pages of assets/passportpages, then the form
		assertEquals(3, pages.getAdapter().getCount());
		pages.setCurrentItem(2, false);
		Host.idle(300);
		// An empty email is refused with the required-fields message and leaves the user
		// unregistered.
		Host.submit(intro, "Register", "Ann", "");
		assertEquals("Please fill in all required fields.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(PassportSettings.INSTANCE.hasRegistered());

		Host.submit(intro, "Register", "Ann", "ann@example.org");
		assertTrue(Host.until(intro::isFinishing));
		assertTrue(PassportSettings.INSTANCE.hasRegistered());
		assertTrue(BarzApp.INSTANCE.getDB().getFormData("Passport").contains("ann@example.org"));
		// The regular expression keeps only the name and email pair of the first webform sent to
		// the server.
		assertEquals("{name=Ann, email=ann@example.org}", String.valueOf(Host.server.webforms.values().iterator().next())
				.replaceAll(".*data=\\{(name=Ann, email=ann@example.org).*", "{$1}"));
		Activity list = host.back();
		// After registering, the list shows the passport and the card's location.
		assertTrue(Host.until(() -> Host.titles(list).equals(List.of("Pizza Passport", "Joe's Pizza"))));
	}

	@Test
	public void aCodeStampsTheCardOnceInItsFrequencyAndOtherCodesAreRefused() {
		Host host = new Host();
		ViewNodeDetails card = card(host);
		card.findViewById(R.id.loyaltycard_rulesandregs_wrapper).performClick();
		Activity rules = host.follow();
		assertEquals(DialogActivity.class, rules.getClass());
		// The card's rules come from the card: one stamp per hour.
		assertEquals("One stamp an hour.", rules.getIntent().getStringExtra("message"));
		host.back();

		// at Joe's Pizza, the card's participating location
		Host.locate(17.7466, -64.7032);
		scan(host, card, "barzqr://?c=CODE1&l=300");
		// A valid first stamp opens the earned-stamp screen, and the card then reads 1 of 5.
		assertEquals(PassportEarnedStamp.class, host.top().getClass());
		host.back();
		assertEquals("1 of 5 stamps", progress(card));

		scan(host, card, "barzqr://?c=CODE1&l=300");
		// The same code within the hour is refused with the time it can be used again.
		assertTrue(dialog().startsWith("Cannot stamp yet / Pizza Passport can be stamped again after"));
		scan(host, card, "barzqr://?c=OTHER&l=300");
		assertEquals("Wrong loyalty card / This code is for a different loyalty card.", dialog());
		scan(host, card, "http://example.org");
		assertEquals(" / This QR code is not a valid loyalty card code.", dialog());
		// None of the three refused scans added a stamp.
		assertEquals("1 of 5 stamps", progress(card));
	}

	@Test
	public void theRequiredStampsEarnTheCardWhichIsRedeemedOnce() {
		Host host = new Host();
		ViewNodeDetails card = card(host);
		Host.locate(17.7466, -64.7032);
		for (int i = 0; i < 5; i++) {
			// an hour later each time: the code's frequency has passed
			BestOfDB.INSTANCE.getDatabase().execSQL("UPDATE stamps SET stamped_on = stamped_on - 3600");
			scan(host, card, "barzqr://?c=CODE1&l=300");
			// A stamp that opens another screen is closed so that the next scan starts from the
			// card.
			if (host.top() != card) {
				host.back();
			}
		}
		// The fifth stamp earns the card and says so in a dialog.
		assertEquals("Reward earned! / You have collected all the stamps. Tap the card to redeem your reward.", dialog());
		ViewGroup cards = card.findViewById(R.id.loyaltycard_stamps_here);
		// The earned card is the second child, shown as ready to redeem.
		assertEquals(2, cards.getChildCount());
		assertEquals("Loyalty card - Tap to redeem", ((TextView) cards.getChildAt(1).findViewById(R.id.loyalty_card_title)).getText().toString());

		cards.getChildAt(1).findViewById(R.id.stampLinearLayout).performClick();
		// Tapping the earned card asks for confirmation, and the positive button redeems it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(PassportEarnedStamp.class, host.follow().getClass());
		// redeemed: only the new card in progress is left
		assertEquals(1, cards.getChildCount());
		assertEquals("0 of 5 stamps", progress(card));
	}
}
