// Stand-in for AltBeacon's Identifier: one beacon identifier (a UUID, or a number shown in decimal).
package org.altbeacon.beacon;

public class Identifier {
	private final String value;

	private Identifier(String value) {
		this.value = value;
	}

	public static Identifier parse(String text) {
		String s = text.trim().toLowerCase();
		// AltBeacon reads 0x hex as a number, but here it stays text.
		if (s.matches("[0-9]+"))
			return new Identifier(String.valueOf(Integer.parseInt(s)));
		return new Identifier(s);
	}

	public static Identifier fromInt(int value) {
		return new Identifier(String.valueOf(value));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Identifier && ((Identifier) o).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
