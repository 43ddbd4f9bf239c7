/*
 * Plain row model for an earned stamp, filled only through fromCursor. image holds the asset file
 * name that StampsAdapter hands to PassportUtils.loadStampBitmap, and time is the earn moment
 * shown by getEarnedDateAsString.
 */
package com.alnenor.droid.passport.data;

import android.database.Cursor;

import com.alnenor.droid.data.DBUtils;
import com.alnenor.droid.data.DataUtils;

public class BarzStamp {

	public int id;
	public long time;
	public String identifier;
	public String image;
	public String parent;
	public String parentName;
	public int rewardId = -1;



	private BarzStamp() {}



	public static BarzStamp fromCursor(Cursor cursor) {
		BarzStamp stamp = new BarzStamp();
		stamp.id = DBUtils.getInt(cursor, "_id");
		stamp.time = DBUtils.getLong(cursor, "time");
		stamp.identifier = DBUtils.getString(cursor, "identifier");
		stamp.image = DBUtils.getString(cursor, "image");
		stamp.parent = DBUtils.getString(cursor, "parent");
		stamp.parentName = DBUtils.getString(cursor, "parent_name");
		// Overwrites the -1 default with the reward_id column of the row.
		stamp.rewardId = DBUtils.getInt(cursor, "reward_id");

		return stamp;
	}





	public String getEarnedDateAsString() {
		return DataUtils.formatDate(time);
	}
}
