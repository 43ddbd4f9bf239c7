/*
 * Checks that a beacon with the app's UUID and major, whose minor is a node id, leads to that
 * node's details. The best-of data is downloaded first, then the beacon service is started by
 * hand. One beacon with minor 302 is fed in. After a location update an alert offers "Island
 * History", and its positive button opens ViewNodeDetails.
 */
package com.alnenor.droid.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.activity.ViewNodeDetails;
import com.alnenor.droid.rest.BarzService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarzBeaconServiceTest {

	@Test
	public void aBeaconWhoseMinorIsANodesNidLeadsToItsDetails() {
		Host host = new Host();
		host.launchPage(1);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		Context app = RuntimeEnvironment.getApplication();
		// BarzApp starts the service on a device with Bluetooth LE
		host.start(new Intent(app, BarzBeaconService.class));
		String uuid = app.getString(R.string.beacon_uuid);
		// The minor 302 is the nid of Island History in the served data.
		BeaconManager.getInstanceForApplication(app).feedBeacons(List.of(
				new Beacon(Identifier.parse(uuid), Identifier.fromInt(app.getResources().getInteger(R.integer.beacon_major)), Identifier.fromInt(302))));
		// the page's trigger pass after the next location
		Host.locate(17.70, -64.60);
		// A one-element array lets the polling lambda store the dialog it finds.
		AlertDialog[] offer = new AlertDialog[1];
		assertTrue(Host.until(() -> {
			// Searches every shown dialog, not only the latest, and keeps the last AlertDialog
			// with the offer's message.
			for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && "Island History is nearby. Tap to see more.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					offer[0] = (AlertDialog) d;
				}
			}
			return offer[0] != null;
		}));
		offer[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ViewNodeDetails details = (ViewNodeDetails) host.follow();
		assertTrue(Host.until(() -> "Island History".contentEquals(((TextView) details.findViewById(R.id.view_place_play)).getText())));
	}
}
