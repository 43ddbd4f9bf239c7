package com.alnenor.droid.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.json.BarzHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class TriggerServiceTest {

	@Test
	public void aDownloadedPlaceInsideItsTriggerRadiusIsCountedAndMapped() throws Exception {
		Host host = new Host();
		// a place of the downloaded tour-guide data: the fort, with a 200 m trigger radius
		String fort = "{\"locations\":[{\"location\":{\"id\":1,\"name\":\"Fort Christiansvaern\",\"latitude\":17.7475,\"longitude\":-64.703,"
				+ "\"trigger_radius\":200,\"uuid\":\"L-1\",\"images\":[],\"videos\":[],\"audios\":[]}}]}";
		BarzApp.INSTANCE.getDB().insertLocations(BarzHandler.getLocations(new ByteArrayInputStream(fort.getBytes("UTF-8"))).locations);
		// the page starts the trigger service
		host.launchPage(1);
		Host.locate(17.7476, -64.7031);
		// (the count also takes the best-of daemon's triggered nominees on a page)
		assertTrue(Host.until(() -> TriggerService.mDisplaying.size() == 1));
		assertEquals("Fort Christiansvaern", TriggerService.mDisplaying.get(0).getName());
		// a kilometre away nothing triggers
		Host.locate(17.7565, -64.703);
		assertTrue(Host.until(() -> TriggerService.mDisplaying.isEmpty()));

		// back at the fort, the map's badge shows the triggered place on a map of its own
		Host.locate(17.7476, -64.7031);
		assertTrue(Host.until(() -> TriggerService.mDisplaying.size() == 1));
		Activity map = host.open("barz://map");
		map.findViewById(R.id.triggered).performClick();
		Activity triggered = host.follow();
		assertTrue(Host.until(() -> Host.map((FragmentActivity) triggered) != null && !Host.map((FragmentActivity) triggered).getMarkers().isEmpty()));
		assertEquals("Fort Christiansvaern", Host.map((FragmentActivity) triggered).getMarkers().get(0).getTitle());
	}
}
