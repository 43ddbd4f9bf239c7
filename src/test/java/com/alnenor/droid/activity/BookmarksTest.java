package com.alnenor.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	/** Picks the item of the node's share menu, on its details screen, and leaves the screen. */
	static void share(Host host, long nid, String item) {
		ViewNodeDetails details = (ViewNodeDetails) host.open("barz://detail?id=" + nid);
		// Text in the title field is taken as the sign that the node has loaded, so the menu is
		// used only after that.
		assertTrue(Host.until(() -> ((TextView) details.findViewById(R.id.view_place_play)).getText().length() > 0));
		shadowOf(details).clickMenuItem(R.id.menu_item_share);
		Host.choose(item);
		Host.idle(100);
		host.back();
	}

	static Bookmarks openBookmarks(Host host) {
		host.top().findViewById(R.id.icon_bookmark).performClick();
		Bookmarks bookmarks = (Bookmarks) host.follow();
		// loaded, and refreshed from the server: the busy dialog is gone
		assertTrue(Host.until(() -> ((ListView) bookmarks.findViewById(android.R.id.list)).getAdapter() != null
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing())));
		return bookmarks;
	}

	/** The list's rows as they show: bookmark names, and section titles in brackets. */
	static List<String> rows(Activity bookmarks) {
		ListView list = bookmarks.findViewById(android.R.id.list);
		// populateItems builds the row views, so getChildCount and getChildAt in the loop below
		// see them.
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.name);
			// A row with no name view is a section header, read as the TextView itself and wrapped
			// in brackets, e.g. "[Events]".
			rows.add(name != null ? name.getText().toString() : "[" + ((TextView) list.getChildAt(i)).getText() + "]");
		}
		return rows;
	}

	@Test
	public void bookmarkFromTheShareMenuIsListedRenamedFromTheTourGuideServerAndUnbookmarkRemovesIt() throws Exception {
		Host host = new Host();
		ViewNodeDetailsTest.details(host, 300);
		host.back();
		share(host, 300, "Bookmark");
		Bookmarks bookmarks = openBookmarks(host);
		assertEquals(List.of("Joe's Pizza"), rows(bookmarks));
		host.back();

		// the list's refresh asks the tour-guide server for each bookmark by its uuid
		Host.serveChanged(ContentServer.DUMP_FILE, "Joe's Pizza", "Joe's Pizzeria");
		assertEquals(List.of("Joe's Pizzeria"), rows(openBookmarks(host)));
		host.back();

		// The same menu entry, now labelled Remove bookmark, leaves the list empty on the next
		// open.
		share(host, 300, "Remove bookmark");
		assertEquals(List.of(), rows(openBookmarks(host)));
	}

	@Test
	public void bookmarksSortByTypeFilterDeleteAndOpen() {
		Host host = new Host();
		ViewNodeDetailsTest.details(host, 300);
		host.back();
		for (long nid : new long[] {300, 301, 302}) {
			share(host, nid, "Bookmark");
		}
		Bookmarks bookmarks = openBookmarks(host);
		// With no sort chosen, the rows come in order of their names.
		assertEquals(List.of("Island History", "Joe's Pizza", "Pizza Night"), rows(bookmarks));
		bookmarks.findViewById(R.id.list_type).performClick();
		assertEquals(List.of("[Locations]", "Joe's Pizza", "[Events]", "Pizza Night", "[Features]", "Island History"), rows(bookmarks));

		((EditText) bookmarks.findViewById(R.id.search)).setText("pizza");
		bookmarks.findViewById(R.id.list_alpha).performClick();
		// The lower-case filter keeps both names that contain "Pizza", so the match ignores case.
		assertTrue(Host.until(() -> rows(bookmarks).equals(List.of("Joe's Pizza", "Pizza Night"))));

		ListView list = bookmarks.findViewById(android.R.id.list);
		// Position 1 is "Pizza Night"; confirming the dialog's positive button deletes it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.until(() -> rows(bookmarks).equals(List.of("Joe's Pizza"))));

		shadowOf(list).performItemClick(0);
		assertEquals(ViewNodeDetails.class, host.follow().getClass());
	}
}
