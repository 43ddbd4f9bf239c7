/*
 * Tests the feed reader and the in-app browser it opens. The items helper waits for the list to
 * fill, lays out its rows and reads their titles in order. The tests reach a reader through an
 * image region of the page, through a link node, and through a feed address that cannot be read.
 * They check the merged order of the items, the browser's back, forward, reload and open-outside
 * buttons, and the message shown when a feed gives no items.
 */
package com.alnenor.droid.feedreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.rest.BarzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedReaderTest {

	/** The titles of the reader's items, in their order, once they have come. */
	static List<String> items(Activity reader) {
		ListView list = reader.findViewById(android.R.id.list);
		// The result of the wait is ignored; with no rows the helper returns an empty list.
		Host.until(() -> list.getCount() > 0);
		// populateItems lays out the rows so that child views exist to read titles from.
		shadowOf(list).populateItems();
		List<String> titles = new ArrayList<>();
		// Only the laid-out children are read, so the helper sees the rows that fit on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	static Activity fromStart(Host host, String link) {
		host.launchPage(0);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		// Opening the link directly skips the page's image once the best-of data is loaded.
		return host.open(link);
	}

	@Test
	public void aFeedNameReadsItsRssAndAtomFeedsEarliestFirstAndAnItemOpensTheBrowser() {
		Host host = new Host();
		Activity page = host.launchPage(0);
		View image = page.findViewById(R.id.display);
		// Explore's News region: barz://rss?feedname=news, the string array of two feeds
		Host.tap(image, image.getWidth() * 3 / 4f, image.getHeight() / 10f);
		Activity reader = host.follow();
		// Items from both feeds are merged into a single list, earliest first.
		assertEquals(List.of("New ferry times", "Carnival parade", "Harbour festival"), items(reader));

		shadowOf((ListView) reader.findViewById(android.R.id.list)).performItemClick(0);
		InappBrowser browser = (InappBrowser) host.follow();
		WebView web = (WebView) ((ViewGroup) browser.findViewById(R.id.webw)).getChildAt(0);
		// The first item's link is the page the browser loads.
		assertEquals("http://localhost:8089/tourism.html", shadowOf(web).getLastLoadedUrl());
		// a link followed in the page
		shadowOf(web).pushEntryToHistory("http://localhost:8089/tourism.html");
		shadowOf(web).pushEntryToHistory("http://localhost:8089/campaign.html");
		// The left button calls back, the right button forward and refresh reloads, each once.
		browser.findViewById(R.id.left).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		browser.findViewById(R.id.right).performClick();
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		browser.findViewById(R.id.refresh).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// The action button hands the page to another app with a VIEW intent.
		browser.findViewById(R.id.action).performClick();
		Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());

		// the Atom item opens its alternate link
		host.back();
		shadowOf((ListView) reader.findViewById(android.R.id.list)).performItemClick(1);
		WebView atom = (WebView) ((ViewGroup) host.follow().findViewById(R.id.webw)).getChildAt(0);
		assertEquals("http://localhost:8089/tourism.html", shadowOf(atom).getLastLoadedUrl());
	}

	@Test
	public void anRssLinkNodeReadsItsMediaFeed() {
		Host host = new Host();
		Activity links = fromStart(host, "barz://links");
		Host.idle(500);
		// The links screen lists the two link nodes; the first is the RSS link.
		assertEquals(List.of("News", "Tourism site"), Host.titles(links));
		shadowOf((ListView) links.findViewById(android.R.id.list)).performItemClick(0);
		// An RSS link node opens a reader over its media feed, which has a single item.
		assertEquals(List.of("Sunset at the fort"), items(host.follow()));
	}

	@Test
	public void anUnreachableFeedEndsInTheReadersMessage() {
		Host host = new Host();
		Activity reader = fromStart(host, "barz://rss?feedname=http://localhost:8089/nofeed.xml");
		TextView empty = reader.findViewById(android.R.id.empty);
		// When the feed cannot be read, the list's empty view becomes visible with the reader's
		// message.
		assertTrue(Host.until(() -> empty.getVisibility() == View.VISIBLE));
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No news items.", empty.getText().toString());
	}
}
