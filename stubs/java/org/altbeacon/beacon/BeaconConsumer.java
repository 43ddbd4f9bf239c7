// Stand-in for AltBeacon's BeaconConsumer: a component bound to the BeaconManager.
package org.altbeacon.beacon;

public interface BeaconConsumer {
	void onBeaconServiceConnect();
}
