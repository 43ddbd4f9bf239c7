package com.alnenor.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.rest.BarzService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NodesListTest {

	/** Starts the app, waits for the best-of data and opens the link. */
	static NodesList open(Host host, String link) {
		host.launchPage(1);
		// Waiting for DONE first means the link is opened on data the service has finished
		// loading.
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		NodesList list = (NodesList) host.open(link);
		// the nodes are read in the background
		assertTrue(Host.until(() -> !Host.titles(list).isEmpty()));
		return list;
	}

	/**
	 * Opens the sorter's dialog and clicks the option whose item equals sort, so the label must
	 * match exactly, case included. The half-second idle lets the list re-sort before the caller
	 * reads its titles. A label the dialog lacks fails the test with an AssertionError instead of
	 * leaving the old order in place.
	 */
	static void sortBy(Activity list, String sort) {
		list.findViewById(R.id.sorter).performClick();
		ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < options.getCount(); i++) {
			if (sort.equals(options.getItemAtPosition(i))) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
				Host.idle(500);
				return;
			}
		}
		throw new AssertionError("no sort " + sort);
	}

	@Test
	public void placesRegionListsTheLocationsAndAnItemOpensItsDetails() {
		Host host = new Host();
		Page page = (Page) host.launchPage(1);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		View image = page.findViewById(R.id.display);
		// The tap lands at a quarter of the width and a tenth of the height, for example (25, 40)
		// on a 100 by 400 image. CampaignsTest taps at three quarters of the width and half the
		// height to reach the campaigns instead.
		Host.tap(image, image.getWidth() / 4f, image.getHeight() / 10f);
		NodesList list = (NodesList) host.follow();
		// The result of until is not asserted; the next line does the check, so a timeout reports
		// the titles that were there.
		Host.until(() -> Host.titles(list).equals(List.of("Joe's Pizza")));
		assertEquals(List.of("Joe's Pizza"), Host.titles(list));

		shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(0);
		Activity details = host.follow();
		assertEquals(ViewNodeDetails.class, details.getClass());
		// The details screen fills its title after it opens, hence the wait.
		assertTrue(Host.until(() -> "Joe's Pizza".contentEquals(((TextView) details.findViewById(R.id.view_place_play)).getText())));
	}

	@Test
	public void filterKeepsTheNodesWhoseTitleHasTheText() {
		Host host = new Host();
		NodesList list = open(host, "barz://games");
		assertEquals(List.of("Away at Home", "Home vs Away"), Host.titles(list));
		((EditText) list.findViewById(R.id.events_search_terms)).setText("VS");
		assertTrue(Host.until(() -> Host.titles(list).equals(List.of("Home vs Away"))));
	}

	@Test
	public void sortsOfACategoryList() throws Exception {
		Host host = new Host();
		// the event starts in 40 days, past the 30 days that count as upcoming
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		// day is a long because 40 * 86400000 = 3,456,000,000 ms, which is past the int range.
		long day = 86400000L, now = System.currentTimeMillis();
		Host.serveChanged("2025-06-01T18:00:00 to 2030-06-01T22:00:00", format.format(new Date(now + 40 * day)) + " to " + format.format(new Date(now + 41 * day)));
		NodesList list = open(host, "barz://contents?id=200");
		// the category's own sort (winner) has no case in NodesList: the database's order
		assertEquals(List.of("Joe's Pizza", "Pizza Night"), Host.titles(list));
		// The sort is chosen before the device has a place; the list re-sorts once Host.locate
		// reports one.
		sortBy(list, "Distance");
		Host.locate(17.7501, -64.7001);
		assertTrue(Host.until(() -> Host.titles(list).equals(List.of("Pizza Night", "Joe's Pizza"))));
		ListView view = list.findViewById(android.R.id.list);
		shadowOf(view).populateItems();
		// The first row after the distance sort is the nearest node, Pizza Night.
		assertEquals("51 ft away", ((TextView) view.getChildAt(0).findViewById(R.id.item_place_distance)).getText().toString());
		// by type, the location comes before the event, wherever the device goes next
		sortBy(list, "Type");
		Host.locate(17.7500, -64.7000);
		Host.idle(500);
		assertEquals(List.of("Joe's Pizza", "Pizza Night"), Host.titles(list));
		// Passport narrows the list to Joe's Pizza instead of only reordering it.
		sortBy(list, "Passport");
		assertEquals(List.of("Joe's Pizza"), Host.titles(list));
		// by date, the event is not upcoming yet
		sortBy(list, "Date");
		assertEquals(List.of("Joe's Pizza"), Host.titles(list));
	}

	@Test
	public void mapHasAMarkerPerLocatedNodeAndAnInfoWindowOpensItsDetails() {
		Host host = new Host();
		NodesList list = open(host, "barz://contents?id=200");
		sortBy(list, "Map");
		GoogleMap map = Host.map(list);
		List<String> markers = new ArrayList<>();
		for (Marker m : map.getMarkers()) {
			markers.add(m.getTitle());
		}
		// The markers come in the list's order, so marker 1 is Pizza Night.
		assertEquals(List.of("Joe's Pizza", "Pizza Night"), markers);
		map.performInfoWindowClick(map.getMarkers().get(1));
		ViewNodeDetails details = (ViewNodeDetails) host.follow();
		assertTrue(Host.until(() -> "Pizza Night".contentEquals(((TextView) details.findViewById(R.id.view_place_play)).getText())));
	}

	@Test
	public void refreshOfAGameListFetchesTheOngoingGamesScores() throws Exception {
		Host host = new Host();
		NodesList list = open(host, "barz://games");
		// The data changes after the list has loaded, so only the refresh can bring the new score.
		Host.serveChanged("\"home score\":\"40\"", "\"home score\":\"42\"");
		list.findViewById(R.id.refresh).performClick();
		// The refresh starts an activity, which follow takes off the stack; the scores are then
		// fetched in the background, hence the wait on row 1's home score.
		host.follow();
		ListView view = list.findViewById(android.R.id.list);
		assertTrue(Host.until(() -> "42".equals(((BarzDrupalNode) view.getItemAtPosition(1)).getHomeScore())));
	}
}
