package com.alnenor.droid.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.TourGuideRunner;
import com.alnenor.droid.data.BarzSettings;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(TourGuideRunner.class)
@Config(application = TourGuideRunner.App.class)
public class TriggerServiceTest {

	@Test
	public void aDownloadedPlaceInsideItsTriggerRadiusIsCountedAndMapped() {
		Host host = new Host();
		// the page fetches the tour-guide data and starts the trigger service
		Activity page = host.launchPage(1);
		// Locations are sent only once the download has a recorded time, so the service has places
		// to check them against.
		assertTrue(Host.until(() -> BarzSettings.INSTANCE.getLastDumpTime(page) != null));
		// at Joe's Pizza (150 m radius), where the deal is too; the event and the feature are farther than theirs
		Host.locate(17.7467, -64.7031);
		assertTrue(Host.until(() -> TriggerService.mDisplaying.size() == 2));
		// a kilometre away nothing triggers
		Host.locate(17.7565, -64.703);
		assertTrue(Host.until(() -> TriggerService.mDisplaying.isEmpty()));

		// back there, the page's badge shows the triggered places on a map
		Host.locate(17.7467, -64.7031);
		// Wait for both entries again before the click, or the map page could open with fewer than
		// two markers.
		assertTrue(Host.until(() -> TriggerService.mDisplaying.size() == 2));
		page.findViewById(R.id.triggered).performClick();
		Activity triggered = host.follow();
		// The map can be missing at first and its markers can come later, so wait for both.
		assertTrue(Host.until(() -> Host.map((FragmentActivity) triggered) != null && Host.map((FragmentActivity) triggered).getMarkers().size() == 2));
		List<String> titles = new ArrayList<>();
		for (Marker marker : Host.map((FragmentActivity) triggered).getMarkers()) {
			titles.add(marker.getTitle());
		}
		// The stub map lists markers in the order they were added, so the place comes before its
		// deal.
		assertEquals(List.of("Joe's Pizza", "2-for-1 Pizza"), titles);
	}
}
