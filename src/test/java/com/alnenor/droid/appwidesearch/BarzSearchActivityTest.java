/*
 * Tests the app-wide search screen reached from the page's search icon. The search helper types
 * words, presses Enter and waits until either a new adapter brings results or a "Nothing to
 * search" dialog appears, then returns the listed titles. The tests show that matching covers
 * name, text and category, that each extra word narrows the results, and that tags are offered.
 * They also show that a search from history reruns when going back to the search screen.
 */
package com.alnenor.droid.appwidesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ListView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.activity.ViewNodeDetails;
import com.alnenor.droid.rest.BarzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarzSearchActivityTest {

	/** From the start, the search screen of Page's search icon. */
	static BarzSearchActivity open(Host host) {
		// The search icon is only used once the best-of data is loaded, since the search runs over
		// those nodes.
		host.launchPage(1);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		host.top().findViewById(R.id.wide_search).performClick();
		BarzSearchActivity search = (BarzSearchActivity) host.follow();
		Host.idle(500);
		return search;
	}

	static List<String> search(BarzSearchActivity screen, String text) {
		TagsAutoCompleteView field = screen.findViewById(R.id.tags_auto_complete);
		ListView list = screen.findViewById(android.R.id.list);
		// The current adapter is kept so that the wait can tell when the search has set a new one.
		Object before = list.getAdapter();
		field.setText(text);
		// Enter in the field is what starts the search; setting the text alone does not.
		field.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// the search runs in the background and sets new results, unless there is nothing to search
		Host.until(() -> list.getAdapter() != before && !Host.titles(screen).isEmpty()
				|| ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Nothing to search".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// The result of the wait is not checked, so the titles are read whether or not the search
		// finished.
		return Host.titles(screen);
	}

	@Test
	public void wordsFindNodesByNameTextAndCategoryAndEachMoreNarrows() {
		Host host = new Host();
		BarzSearchActivity screen = open(host);
		// All six nodes mentioning pizza come back in alphabetical order.
		assertEquals(List.of("2-for-1 Pizza", "Best of the Island", "Best Pizza", "Joe's Pizza", "Pizza Night", "Pizza Passport"),
				search(screen, "pizza"));
		// "live" is in the event's text only
		assertEquals(List.of("Pizza Night"), search(screen, "pizza, live"));

		// The first result opens that node's details screen.
		shadowOf((ListView) screen.findViewById(android.R.id.list)).performItemClick(0);
		assertEquals(ViewNodeDetails.class, host.follow().getClass());
	}

	@Test
	public void tagsAreOfferedAnEmptySearchAsksForAWordAndHistoryRepeatsASearch() {
		Host host = new Host();
		BarzSearchActivity screen = open(host);
		screen.findViewById(R.id.edit_tags).performClick();
		// The tag dialog's first choice is the "Best Pizza" category.
		assertEquals("Best Pizza", ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(0).toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// An empty search ends in the "Nothing to search" dialog, not in results.
		search(screen, "");
		assertEquals("Nothing to search", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		assertEquals(List.of("Island History"), search(screen, "history"));
		search(screen, "pizza, live");
		screen.findViewById(R.id.search_history).performClick();
		SearchHistoryActivity history = (SearchHistoryActivity) host.follow();
		Host.idle(500);
		ListView past = history.findViewById(android.R.id.list);
		// Three searches were made but only two are listed, so the empty search is not kept in
		// history.
		assertEquals(2, past.getCount());
		// the earlier search, below the latest
		shadowOf(past).performItemClick(1);
		// Going back to the search screen reruns the chosen search, so its results show that
		// search's single match.
		host.back();
		Host.idle(1000);
		assertEquals(List.of("Island History"), Host.titles(screen));
	}
}
