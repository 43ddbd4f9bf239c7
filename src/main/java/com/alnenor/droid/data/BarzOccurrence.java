/*
 * Pairs one start and end time; make sets both without checking that start comes before end.
 */
package com.alnenor.droid.data;

public class BarzOccurrence {

	public long startDateTime;
	public long endDateTime;
	
	public static BarzOccurrence make(long start, long end) {
		BarzOccurrence b = new BarzOccurrence();
		b.startDateTime = start;
		b.endDateTime = end;
		return b;
	}
}
