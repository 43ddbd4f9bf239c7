/*
 * Tests of the MakeNomination form, reached from a contest screen through CampaignsTest.contest
 * and logged in by registering through the prompt the form shows. A test picks a nominee in
 * SelectNominee, submits it and checks Host.server.nominations or, once ContentServer is stopped,
 * the failure toast and the form left open. Other tests send a write-in as an email intent and
 * filter the nominee search with the places search failing.
 */
package com.alnenor.droid.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.activity.CampaignsTest;
import com.alnenor.droid.activity.SelectNominee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.ContentServer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MakeNominationTest {

	/** From the start to the contest's nomination form, logged in through the prompt it shows. */
	static MakeNomination form(Host host) {
		// The form opens with the login prompt, which registerFromThePrompt answers before coming
		// back to it.
		CampaignsTest.contest(host).findViewById(R.id.make_nomination).performClick();
		MakeNomination form = (MakeNomination) host.follow();
		CampaignsTest.registerFromThePrompt(host, "nominator@example.org");
		return form;
	}

	/** The nominee list that the form's choose button opens, once loaded. */
	static SelectNominee choose(Host host, MakeNomination form) {
		form.findViewById(R.id.choose_nominee).performClick();
		SelectNominee select = (SelectNominee) host.follow();
		// More than two titles, since the caller reads the first three.
		assertTrue(Host.until(() -> Host.titles(select).size() > 2));
		return select;
	}

	@Test
	public void aNomineePickedInTheGuideIsPostedToTheServer() {
		Host host = new Host();
		MakeNomination form = form(host);
		SelectNominee select = choose(host, form);
		// the guide's nodes that are not nominated yet
		assertEquals(List.of("Island History", "2-for-1 Pizza", "Home vs Away"), Host.titles(select).subList(0, 3));
		shadowOf((ListView) select.findViewById(android.R.id.list)).performItemClick(1);
		// Going back returns to the form, which now shows the nominee picked at position 1.
		host.back();
		assertEquals("Island History", ((TextView) form.findViewById(R.id.title)).getText().toString());

		form.findViewById(R.id.submit).performClick();
		assertTrue(Host.until(() -> "Your nomination has been submitted.".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, Host.server.nominations.size());
		// The posted nomination names the nominee and the category, each with its id in
		// parentheses.
		assertTrue(String.valueOf(Host.server.nominations.get(0)).contains("Island History (302)"));
		assertTrue(String.valueOf(Host.server.nominations.get(0)).contains("Best Pizza (200)"));
	}

	@Test
	public void aNominationThatDoesNotReachTheServerKeepsTheForm() {
		Host host = new Host();
		MakeNomination form = form(host);
		SelectNominee select = choose(host, form);
		shadowOf((ListView) select.findViewById(android.R.id.list)).performItemClick(1);
		host.back();
		// The server is stopped only after the nominee is picked, so just the submit fails.
		ContentServer.stop();
		form.findViewById(R.id.submit).performClick();
		assertTrue(Host.until(() -> "Your nomination could not be sent. Please try again.".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(form.isFinishing());
	}

	@Test
	public void aWriteInIsAnEmail() {
		Host host = new Host();
		form(host).findViewById(R.id.write_in).performClick();
		// The write-in starts an ACTION_SEND intent, read from the application's started
		// activities.
		Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Nomination for Best of the Island", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void searchingPlacesWithoutTheirServerKeepsTheGuidesMatches() {
		Host host = new Host();
		MakeNomination form = form(host);
		form.findViewById(R.id.choose_nominee).performClick();
		Activity select = host.follow();
		assertTrue(Host.until(() -> Host.titles(select).size() > 2));
		// The place is set before typing, so the places search has a position to run from.
		Host.locate(17.75, -64.70);
		((EditText) select.findViewById(R.id.search_terms)).setText("island");
		// the list is filtered at once; the places search runs later and fails
		Host.idle(3000);
		// The match ignores case: "island" keeps "Island History".
		assertEquals(List.of("Island History"), Host.titles(select));
	}
}
