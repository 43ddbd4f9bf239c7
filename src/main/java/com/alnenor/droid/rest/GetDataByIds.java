/*
 * Reads stored items by an id string for offline use: the static helpers query either BestOfDB or
 * the downloaded rows of the app database, and run sends the places it finds to the messenger
 * given at construction.
 */
package com.alnenor.droid.rest;

import android.database.Cursor;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzFactory;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DBUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;

public class GetDataByIds extends RestMethod {

	private String mIds;
	private HandlerMessenger mMessenger;
	private RestStatic.BarzDataType mType;
	private DB.StateType mState;

	public GetDataByIds(HandlerMessenger messenger, String ids,
			RestStatic.BarzDataType type, DB.StateType state) {
		mIds = ids;
		mMessenger = messenger;
		mType = type;
		mState = state;
	}

	public static List<BarzDrupalNode> getNodesForIds(RestStatic.BarzDataType type, String ids) {
		// get all barz place obj from Database of BestOf
		List<BarzDrupalNode> lb = BestOfDB.INSTANCE.getItemsByIds(type, ids);
		L.p("DB items count: " + lb.size());
		return lb;
	}

	/**
	 * Only rows in the DOWNLOAD state are read; the cursor is closed once BarzFactory has turned
	 * it into places.
	 */
	public static List<Interfaces.BarzPlace> getForIds(RestStatic.BarzDataType type, String ids) {
		// get all barz place obj from Database
		Cursor c = BarzApp.INSTANCE.getDB().getItemsByIds(type, DB.StateType.DOWNLOAD,
				ids);
		// form arraylist of barz place obj
		List<Interfaces.BarzPlace> lb = J.newArrayList();
		List<Interfaces.BarzPlace> linked = BarzFactory.placesFromCursor(c, type);
		// The factory's list may be null; it is copied into lb only when present, and lb's size is
		// what gets logged.
		if (linked != null) {
			lb.addAll(linked);
		}
		DBUtils.closeCursor(c);
		L.p("DB items count: " + lb.size());
		return linked;
	}

	@Override
	public void run() {
		L.p("Getting for OFFLINE @ " + mType + ", ids: " + mIds);
		// The list handed to the messenger is the one getForIds returns, which can be null when
		// the factory gives none.
		List<Interfaces.BarzPlace> items = getForIds(mType, mIds);
		mMessenger.sendResult(items,
				100);
	}

}
