package com.alnenor.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.rest.BarzService;
import com.alnenor.droid.rest.BestOfLogin;
import com.alnenor.droid.rest.BestOfNetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.ContentServer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CampaignsTest {

	/** From the start: Best Of region -> the campaign -> its category, the nominees' screen. */
	public static ShowContest contest(Host host) {
		Page page = (Page) host.launchPage(1);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		View image = page.findViewById(R.id.display);
		Host.tap(image, image.getWidth() * 3 / 4f, image.getHeight() / 2f);
		Campaigns campaigns = (Campaigns) host.follow();
		assertTrue(Host.until(() -> ((ListView) campaigns.findViewById(android.R.id.list)).getCount() > 0));
		shadowOf((ListView) campaigns.findViewById(android.R.id.list)).performItemClick(0);
		Contests contests = (Contests) host.follow();
		assertTrue(Host.until(() -> ((ListView) contests.findViewById(android.R.id.list)).getCount() > 1));
		// row 0 is the campaign's header
		shadowOf((ListView) contests.findViewById(android.R.id.list)).performItemClick(1);
		ShowContest contest = (ShowContest) host.follow();
		assertTrue(Host.until(() -> ((ListView) contest.findViewById(android.R.id.list)).getCount() > 0
				|| "No listings found.".contentEquals(((TextView) contest.findViewById(android.R.id.empty)).getText())));
		return contest;
	}

	/** The nominee's details, opened from the contest, with its vote row. */
	static ViewNodeDetails nominee(Host host, ShowContest contest, int position) {
		shadowOf((ListView) contest.findViewById(android.R.id.list)).performItemClick(position);
		ViewNodeDetails details = (ViewNodeDetails) host.follow();
		assertTrue(Host.until(() -> details.findViewById(R.id.vote) != null));
		return details;
	}

	static void vote(ViewNodeDetails details) {
		CheckBox vote = details.findViewById(R.id.vote);
		Host.tap(vote, 1, 1);
		vote.performClick();
		Host.idle(100);
	}

	/** Waits for the vote row to show the label, and returns its button. */
	static CheckBox voteShows(ViewNodeDetails details, String label) {
		assertTrue(Host.until(() -> label.contentEquals(((CheckBox) details.findViewById(R.id.vote)).getText())));
		return details.findViewById(R.id.vote);
	}

	/** Registers a new account through the login prompt's form and comes back. */
	public static void registerFromThePrompt(Host host, String email) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity form = host.follow();
		Host.submit(form, "New here? Register", "", "");
		Host.submit(form, "Register", email, "pw", "pw");
		ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
		assertTrue(Host.until(form::isFinishing));
		host.back();
		Host.idle(1000);
	}

	@Test
	public void campaignsListCategoriesAndNomineesAndANomineeHasItsVoteRow() {
		Host host = new Host();
		ShowContest contest = contest(host);
		assertEquals(List.of("Joe's Pizza", "Pizza Night"), Host.titles(contest));
		assertEquals(View.GONE, contest.findViewById(android.R.id.empty).getVisibility());
		ViewNodeDetails details = nominee(host, contest, 0);
		assertEquals("Joe's Pizza", ((TextView) details.findViewById(R.id.view_place_play)).getText().toString());
		assertEquals("Best Pizza", ((TextView) details.findViewById(R.id.nominations).findViewById(R.id.title)).getText().toString());
		assertEquals("12 votes", ((TextView) details.findViewById(R.id.percentage)).getText().toString());

		// the campaign's header on the categories' list opens the campaign's own screen
		host.back();
		host.back();
		ListView categories = host.top().findViewById(android.R.id.list);
		categories.getChildAt(0).findViewById(R.id.header).performClick();
		assertEquals(ShowCampaignOrCategory.class, host.follow().getClass());
	}

	@Test
	public void aVoteNeedsALoginIsRecordedWithdrawnAndTheRolloverHoldsTheNext() {
		Host host = new Host();
		ViewNodeDetails details = nominee(host, contest(host), 0);
		vote(details);
		assertEquals("You need to log in to vote. Log in now?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		registerFromThePrompt(host, "voter@example.org");
		assertTrue(BestOfUtils.isLoggedIn());

		vote(details);
		voteShows(details, "Remove vote");
		// the details, reloaded by the vote, still hold one row a day for the opening hours
		assertEquals(7, ((TableLayout) details.findViewById(R.id.opening_hours_table)).getChildCount());
		assertEquals(1, Host.server.votes.size());
		assertEquals("300", Host.server.votes.get(0).get("entity_id"));

		vote(details);
		assertTrue(Host.until(() -> Host.server.votes.isEmpty()));
		CheckBox withdrawn = voteShows(details, "Vote");
		// inside the rollover period the withdrawn vote can't be cast again
		assertFalse(withdrawn.isEnabled());
	}

	@Test
	public void theServersRefusalIsShownWithItsText() {
		Host host = new Host();
		ViewNodeDetails details = nominee(host, contest(host), 0);
		vote(details);
		registerFromThePrompt(host, "twice@example.org");
		// the same account voted from another device a moment ago
		BestOfNetUtils.postUserVote(true, 300, 200, BestOfUtils.getUserId(), BestOfLogin.BestOfSession.INSTANCE.getCachedSessionCookie());
		vote(details);
		assertTrue(Host.until(() -> "You already voted.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
	}

	@Test
	public void onceReportingStartsTheNomineesShowInRankedSections() throws Exception {
		Host host = new Host();
		// and the campaign has a second, sticky category, with a place
		Host.serveChanged(ContentServer.NODE_FILE, "\"reporting period start\":\"2030-01-02T00:00:00\"", "\"reporting period start\":\"2025-01-02T00:00:00\"",
				"\"contents\":\"200\"", "\"contents\":\"200|201\"", "{\"nid\":\"200\"", "{\"nid\":\"201\",\"type\":\"Category\",\"node_title\":\"Best Sunset\",\"latitude\":\"17.70\",\"longitude\":\"-64.80\","
						+ "\"image\":\"\",\"campaign\":\"100\",\"parent campaign category\":\"0\",\"sticky\":\"1\",\"contents\":\"302\",\"node uuid\":\"c-201\",\"days between reuse\":\"\"},\n{\"nid\":\"200\"");
		ShowContest contest = contest(host);
		ListView list = contest.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		assertEquals("Honorable Mentions", ((TextView) list.getChildAt(0)).getText().toString());

		// the categories' sorts: Name puts the sticky one first, Winners ranks them all, Distance
		// lists the sticky one and then all by the device's place, the placeless last
		Contests contests = (Contests) host.back();
		NodesListTest.sortBy(contests, "Name");
		assertEquals(List.of("Best Sunset", "Best Pizza"), Host.titles(contests));
		NodesListTest.sortBy(contests, "Winners");
		assertEquals(List.of("Best Pizza", "Best Sunset"), Host.titles(contests));
		Host.locate(17.7001, -64.8001);
		NodesListTest.sortBy(contests, "Distance");
		assertEquals(List.of("Best Sunset", "Best Sunset", "Best Pizza"), Host.titles(contests));
	}

	@Test
	public void theBadgeCountsTheNomineesNearTheDevice() {
		Host host = new Host();
		ShowContest contest = contest(host);
		Host.locate(17.7466, -64.7032);
		TextView count = contest.findViewById(R.id.txtCount);
		// Joe's Pizza and the deal at the same address
		assertTrue(Host.until(() -> "2".contentEquals(count.getText())));
		count.performClick();
		// both at the same distance, in either order
		assertEquals(Set.of("2-for-1 Pizza", "Joe's Pizza"), new HashSet<>(Host.titles(host.follow())));
		host.back();
		// far from everything, the contest's badge follows
		Host.locate(18.5, -66.0);
		assertTrue(Host.until(() -> count.getVisibility() == View.GONE));
	}

	@Test
	public void aCategoryWithNoNomineesSaysSo() throws Exception {
		Host host = new Host();
		Host.serveChanged("\"contents\":\"300|301\"", "\"contents\":\"\"");
		TextView empty = contest(host).findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
	}
}
