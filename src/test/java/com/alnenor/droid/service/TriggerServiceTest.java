package com.alnenor.droid.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnenor.droid.Host;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.json.BarzHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class TriggerServiceTest {

	@Test
	public void aDownloadedPlaceInsideItsTriggerRadiusIsCountedAndShown() throws Exception {
		Host host = new Host();
		// a place of the downloaded tour-guide data: the fort, with a 200 m trigger radius
		String fort = "{\"locations\":[{\"location\":{\"id\":1,\"name\":\"Fort Christiansvaern\",\"latitude\":17.7475,\"longitude\":-64.703,"
				+ "\"trigger_radius\":200,\"uuid\":\"L-1\",\"images\":[],\"videos\":[],\"audios\":[]}}]}";
		BarzApp.INSTANCE.getDB().insertLocations(BarzHandler.getLocations(new ByteArrayInputStream(fort.getBytes("UTF-8"))).locations);
		// the page starts the trigger service
		host.launchPage(1);
		Host.locate(17.7476, -64.7031);
		assertTrue(Host.until(() -> TriggerService.triggeredLocations == 1));
		assertEquals("Fort Christiansvaern", TriggerService.mDisplaying.get(0).getName());

		// a kilometre away nothing triggers
		Host.locate(17.7565, -64.703);
		assertTrue(Host.until(() -> TriggerService.triggeredLocations == 0));
	}
}
