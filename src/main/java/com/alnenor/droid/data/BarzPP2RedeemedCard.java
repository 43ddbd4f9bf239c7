/*
 * Holds one redeemed-card row, filled by fromCursor from its column names; redeem hands the row's
 * _id to BestOfDB.redeemEarnedCard.
 */
package com.alnenor.droid.data;

import android.database.Cursor;

public class BarzPP2RedeemedCard {
	
	private int id;
	private int loyaltycard_nid;
	private int stamp_count;
	private long redeemed_on;
	private long earned_on;
	
	BarzPP2RedeemedCard() {}
	
	/**
	 * Leaves id and earned_on at 0, so calling redeem on an instance made here passes id 0 rather
	 * than a stored row id.
	 */
	public BarzPP2RedeemedCard(int loycd_nid, int stpCnt, long rdmOn) {
		loyaltycard_nid = loycd_nid;
		stamp_count = stpCnt; 
		redeemed_on = rdmOn;
	}
	
	public static BarzPP2RedeemedCard fromCursor(Cursor c) {
		BarzPP2RedeemedCard stamp = new BarzPP2RedeemedCard();

		stamp.id				= DBUtils.getInt(c, "_id");
		stamp.loyaltycard_nid	= DBUtils.getInt(c, "loyaltycard_nid");
		stamp.stamp_count		= DBUtils.getInt(c, "stamp_count");
		stamp.earned_on			= DBUtils.getLong(c, "earned_on");
		stamp.redeemed_on		= DBUtils.getLong(c, "redeemed_on");
		return stamp;
	}
	
	public void redeem() {
		BestOfDB.INSTANCE.redeemEarnedCard(id);
	}
	
	public int getId() {
		return id;
	}
	
	public int getStampCount() {
		return stamp_count;
	}
	
	public long getRedeemedOn() {
		return redeemed_on;
	}

	public long getEarnedOn() {
		return earned_on;
	}
	
	public int getLoyaltyCardNid() {
		return loyaltycard_nid;
	}

	
	/**
	 * Returns the same value as getId.
	 */
	public int getRedeemedCardId() {
		return id;
	}

}
