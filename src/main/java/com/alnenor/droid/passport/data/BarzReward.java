/*
 * Plain row model for a reward, built only through fromCursor from named columns of a reward
 * query; the private constructor rules out other creation. The class interprets two columns: the
 * redemption time is shown through DataUtils.formatDate, and a status of exactly 1 means the
 * reward can be redeemed.
 */
package com.alnenor.droid.passport.data;

import android.content.Context;
import android.database.Cursor;

import com.alnenor.droid.R;
import com.alnenor.droid.data.DBUtils;
import com.alnenor.droid.data.DataUtils;

public class BarzReward {

	public long id;
	public long redeptionDate;
	public String identifier;
	public String instructions;
	public String summary;
	public String title;
	public int status;
	/**
	 * fromCursor does not read a reward_id column, so this stays -1 unless other code assigns it.
	 */
	public int rewardId = -1;
	public int stampsRequired;

	private BarzReward() {}



	public static BarzReward fromCursor(Cursor cursor) {
		BarzReward reward = new BarzReward();
		reward.id = DBUtils.getLong(cursor, "_id");
		reward.redeptionDate = DBUtils.getLong(cursor, "redemption_date");
		reward.identifier = DBUtils.getString(cursor, "identifier");
		reward.instructions = DBUtils.getString(cursor, "redemption_instruction");
		reward.summary = DBUtils.getString(cursor, "reward_summary");
		reward.title = DBUtils.getString(cursor, "earned_reward_text");
		reward.status = DBUtils.getInt(cursor, "status");
		reward.stampsRequired = DBUtils.getInt(cursor, "stamps_required");

		return reward;
	}



	public String getRedeptionDateAsString() {
		return DataUtils.formatDate(redeptionDate);
	}

	public boolean canBeRedeemed() {
		return status == 1;
	}


	public String getName(Context context) {
		// Fills the reward_status string with the row id, not the title, so two rewards with the
		// same title still get different names.
		return context.getString(R.string.reward_status, this.id); 
	}



	@Override
	public String toString() {
		return "BarzReward #" + id + ", Status: " + status;
	}
}
