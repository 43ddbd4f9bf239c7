// Stand-in for AltBeacon's Beacon: a beacon seen in range, known by its three identifiers.
package org.altbeacon.beacon;

public class Beacon {
	final Identifier id1;
	final Identifier id2;
	final Identifier id3;

	public Beacon(Identifier id1, Identifier id2, Identifier id3) {
		this.id1 = id1;
		this.id2 = id2;
		this.id3 = id3;
	}

	public Identifier getId3() {
		return id3;
	}

	@Override
	public String toString() {
		return "id1: " + id1 + " id2: " + id2 + " id3: " + id3;
	}
}
