// Stand-in for AltBeacon's BeaconParser: holds a beacon layout string.
package org.altbeacon.beacon;

public class BeaconParser {
	private String layout;

	public BeaconParser setBeaconLayout(String layout) {
		// Kept unparsed here, whereas AltBeacon parses the layout and throws on a bad one.
		this.layout = layout;
		return this;
	}
}
