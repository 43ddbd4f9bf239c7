// Stand-in for AltBeacon's Region: a named beacon filter; a null identifier matches any value.
package org.altbeacon.beacon;

public class Region {
	final String uniqueId;
	final Identifier id1;
	final Identifier id2;
	final Identifier id3;

	public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
		this.uniqueId = uniqueId;
		this.id1 = id1;
		this.id2 = id2;
		this.id3 = id3;
	}

	boolean matches(Beacon beacon) {
		return (id1 == null || id1.equals(beacon.id1)) && (id2 == null || id2.equals(beacon.id2))
				&& (id3 == null || id3.equals(beacon.id3));
	}
}
