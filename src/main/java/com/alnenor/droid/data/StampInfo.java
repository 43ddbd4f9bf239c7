package com.alnenor.droid.data;

/**
 * Result of BarzDB.insertStamp: the new stamp's identifier, and the id of the reward this stamp
 * completed, or -1.
 */
public class StampInfo {
	public String stampUUID;
	/**
	 * -1 when no reward was completed; until set the fields are null and 0.
	 */
	public long rewardId;

	public StampInfo() {
	}
}
