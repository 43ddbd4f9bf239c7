/*
 * Pairs a BarzDrupalNode with a last-seen time in milliseconds; createFromNode stamps it with the
 * current clock, and getMinor and getTitle read straight through to the node's id and title.
 */
package com.alnenor.droid.beacon;

import com.alnenor.droid.data.BarzDrupalNode;

public class BarzBeacon {
	private BarzDrupalNode node;
	private long lastSeen = 0;
	
	public static BarzBeacon createFromNode(BarzDrupalNode node) {
		BarzBeacon b = null;
		
		// A null node yields null rather than a beacon, so callers must check the result.
		if (node != null) {
			b = new BarzBeacon();
			b.setNode(node);
			b.setLastSeen(System.currentTimeMillis());
		}
		
		return b;
	}
	
	protected void setNode(BarzDrupalNode n) {
		node = n;
	}
	
	public BarzDrupalNode getNode() {
		return node;
	}
	
	public int getMinor() {
		return node.getNid();
	}
	
	public String getTitle() {
		return node.getTitle();
	}
	
	public void setLastSeen(long time) {
		lastSeen = time;
	}
	
	public long getLastSeen() {
		return lastSeen;
	}
}
