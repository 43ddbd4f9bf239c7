/*
 * Drives the node details screen through its features: the gallery, directions, audio and video,
 * sharing, opening hours and coupon redemption. Every test reaches the screen through the details
 * helper, which starts from the page, waits for the best-of data, opens a detail link by node id
 * and waits for the node to be read. A stub calendar provider records the events the share menu
 * inserts. The coupon test edits the app's SQLite database directly to move a redemption into the
 * past.
 */
package com.alnenor.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TableLayout;
import android.widget.TextView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.rest.BarzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewNodeDetailsTest {

	/** From the start, the details of a node as a link opens them. */
	static ViewNodeDetails details(Host host, long nid) {
		// The best-of data must be loaded before a detail link is opened, hence the wait on
		// BEST_OF_STATUS before host.open.
		host.launchPage(1);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		ViewNodeDetails details = (ViewNodeDetails) host.open("barz://detail?id=" + nid);
		// the node is read in the background
		assertTrue(Host.until(() -> ((TextView) details.findViewById(R.id.view_place_play)).getText().length() > 0));
		// A further pause lets the rest of the screen's background work settle after the name has
		// appeared.
		Host.idle(500);
		return details;
	}

	@Test
	public void galleryOpensTheImagesAndAPictureFullScreen() {
		Host host = new Host();
		ViewNodeDetails details = details(host, 300);
		Gallery gallery = details.findViewById(R.id.view_place_gallery);
		// Node 300 carries two images; item 0 opens the images screen and then the full-screen
		// picture.
		assertEquals(2, gallery.getCount());
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		Activity images = host.follow();
		assertEquals(GalleryActivity.class, images.getClass());
		Gallery strip = images.findViewById(R.id.picture_gallery);
		strip.performItemClick(strip.getChildAt(0), 0, 0);
		assertEquals(ViewPicture.class, host.follow().getClass());
	}

	@Test
	public void directionsShowThePlaceOnTheMapOrRouteFromTheDevicesLocation() {
		Host host = new Host();
		ViewNodeDetails details = details(host, 300);
		// The device's location must be set before the directions button is pressed, because the
		// route starts from it.
		Host.locate(17.75, -64.70);
		details.findViewById(R.id.view_place_button_map_directions).performClick();
		Host.choose(details.getString(R.string.view_place_route));
		Intent route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The route's start is the device's location as doubles: -64.70 prints as -64.7, so saddr
		// reads "17.75,-64.7", and the destination begins with the place's latitude.
		assertTrue(route.getDataString(), route.getDataString().startsWith("http://maps.google.com/maps?saddr=17.75,-64.7&daddr=17.74"));

		details.findViewById(R.id.view_place_button_map_directions).performClick();
		Host.choose(details.getString(R.string.view_place_show));
		ViewMap map = (ViewMap) host.follow();
		Host.idle(500);
		assertEquals("Joe's Pizza", Host.map(map).getMarkers().get(0).getTitle());
		// Showing the place puts a single marker on the map, the node itself.
		assertEquals(1, Host.map(map).getMarkers().size());
	}

	@Test
	public void featurePlaysItsAudioAndItsVideo() {
		Host host = new Host();
		ViewNodeDetails details = details(host, 302);
		TextView remaining = details.findViewById(R.id.remaining);
		details.findViewById(R.id.play).performClick();
		// the sound file is fetched from the server, then its three seconds play
		assertTrue(Host.until(() -> "-0:03".contentEquals(remaining.getText())));
		// Seeing "-0:03" and then "-0:02" shows that the remaining time counts down while playing.
		assertTrue(Host.until(() -> "-0:02".contentEquals(remaining.getText())));

		// The same view that holds the node's name opens the video when clicked.
		details.findViewById(R.id.view_place_play).performClick();
		Activity video = host.follow();
		assertEquals(PlayVideo.class, video.getClass());
	}

	/** The device's calendar: keeps the events inserted. */
	public static class Calendar extends ContentProvider {
		/**
		 * Each inserted ContentValues is kept in insertion order, so events.get(0) is the first
		 * event added.
		 */
		final List<ContentValues> events = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the given uri with the new count appended: the first insert gives ".../1",
			// the second ".../2".
			events.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(events.size()));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Queries, type lookups, deletes and updates are not served: they answer null or 0.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void shareMenuSharesAndAddsAnEventToTheCalendar() {
		Calendar calendar = new Calendar();
		// The stub is registered under the calendar authority before the app starts, so the app's
		// insert reaches it.
		ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, calendar);
		Host host = new Host();
		ViewNodeDetails details = details(host, 301);
		shadowOf(details).clickMenuItem(R.id.menu_item_share);
		Host.choose("Share");
		// The share chooser starts an activity rather than a screen, so the Intent is read from
		// the application's started-activity queue.
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Pizza Night", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.hasExtra(Intent.EXTRA_STREAM));

		shadowOf(details).clickMenuItem(R.id.menu_item_share);
		Host.choose("Add to calendar");
		// The insert happens in the background, so the test waits until exactly one event is
		// recorded.
		assertTrue(Host.until(() -> calendar.events.size() == 1));
		assertEquals("Pizza Night", calendar.events.get(0).getAsString(CalendarContract.Events.TITLE));
	}

	@Test
	public void openingHoursReadOnATwelveHourClock() throws Exception {
		Host host = new Host();
		// on Mondays Joe's Pizza opens at noon and closes at midnight
		Host.serveChanged("\"start_hours_hour\":11,\"start_hours_minute\":0,\"end_hours_hour\":22", "\"start_hours_hour\":12,\"start_hours_minute\":0,\"end_hours_hour\":0");
		ViewNodeDetails details = details(host, 300);
		TableLayout week = details.findViewById(R.id.opening_hours_table);
		// On a twelve-hour clock hour 12 reads "12:00 PM" and hour 0 reads "12:00 AM".
		assertEquals("12:00 PM - 12:00 AM", ((TextView) week.getChildAt(1).findViewById(R.id.openinghour_row_hours)).getText().toString());
	}

	@Test
	public void couponIsRedeemedOnceInItsDaysBetweenReuse() {
		Host host = new Host();
		ViewNodeDetails details = details(host, 400);
		Button redeem = details.findViewById(R.id.redeem_button);
		assertEquals("Redeem now", redeem.getText().toString());
		redeem.performClick();
		// Redeeming asks for confirmation; the positive button confirms it, after which the button
		// stops being clickable.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		assertFalse(redeem.isClickable());

		// A fresh details screen for the same coupon reads the stored redemption and refuses a
		// second one, showing the redemption date.
		ViewNodeDetails again = (ViewNodeDetails) host.open("barz://detail?id=400");
		Host.idle(1000);
		Button refused = again.findViewById(R.id.redeem_button);
		assertFalse(refused.isClickable());
		assertTrue(refused.getText().toString().startsWith("Redeemed on"));

		// two days later the reuse time of one day has passed
		SQLiteDatabase db = SQLiteDatabase.openDatabase(details.getDatabasePath(DB.DATABASE).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// last_redeemed is in milliseconds here: 2 * 86400000 moves every redemption back two
		// days, beyond the coupon's one-day reuse time.
		db.execSQL("UPDATE deal_redemptions SET last_redeemed = last_redeemed - 2 * 86400000");
		db.close();
		ViewNodeDetails later = (ViewNodeDetails) host.open("barz://detail?id=400");
		Host.idle(1000);
		assertEquals("Redeem now", ((Button) later.findViewById(R.id.redeem_button)).getText().toString());
	}
}
