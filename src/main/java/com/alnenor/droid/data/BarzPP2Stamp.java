/*
 * Holds one loyalty stamp row; fromCursor maps cursor columns onto private fields, which are
 * exposed only through read-only getters.
 */
package com.alnenor.droid.data;

import android.database.Cursor;

public class BarzPP2Stamp {
	
	private int id;
	private int location_nid;
	private int loyaltycard_nid;
	private String code_uuid;
	private long stamped_on;
	private int stamp_count;
	
	BarzPP2Stamp() {}
	
	/**
	 * Sets every field except id, which stays 0 until an instance is read from a cursor, so
	 * getStampId returns 0 for stamps built here.
	 */
	public BarzPP2Stamp(int locNid, int loycd_nid, String codeUuid, long stpd_on, int stpCnt) {
		location_nid = locNid;
		loyaltycard_nid = loycd_nid;
		code_uuid = codeUuid;
		stamped_on = stpd_on; 
		stamp_count = stpCnt;
	}
	
	/**
	 * Reads the row the cursor currently points at, taking the primary key from the _id column.
	 */
	public static BarzPP2Stamp fromCursor(Cursor c) {
		BarzPP2Stamp stamp = new BarzPP2Stamp();

		stamp.id				= DBUtils.getInt(c, "_id");
		stamp.location_nid		= DBUtils.getInt(c, "location_nid");
		stamp.loyaltycard_nid	= DBUtils.getInt(c, "loyaltycard_nid");
		stamp.code_uuid			= DBUtils.getString(c, "code_uuid");
		stamp.stamped_on		= DBUtils.getLong(c, "stamped_on");
		stamp.stamp_count		= DBUtils.getInt(c, "stamp_count");
		return stamp;
	}
	
	public int getStampCount() {
		return stamp_count;
	}
	
	public long getStampedOn() {
		return stamped_on;
	}
	
	public String getCodeUuid() {
		return code_uuid;
	}
	
	public int getLoyaltyCardNid() {
		return loyaltycard_nid;
	}
	
	public int getLocationNid() {
		return location_nid;
	}
	
	public int getStampId() {
		return id;
	}

}
