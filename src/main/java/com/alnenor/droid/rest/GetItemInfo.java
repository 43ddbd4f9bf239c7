/*
 * Gathers the details shown for one place. run optionally filters each linked-id list down to ids
 * the database reports as valid, reads the stamps count, optionally records a redemption, reads a
 * coupon's last redemption time, and posts a BarzNodeInfo to the handler as MSG_GOT_RELATIONS with
 * the caller attached. setItemInfo does the counting and redemption part on an existing
 * BarzNodeInfo without touching links.
 */
package com.alnenor.droid.rest;

import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzDataUtils;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.RelatedButton;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;

import java.util.List;

public class GetItemInfo extends RestMethod {

	/**
	 * Result holder passed to the handler; it is created only through fromNode, which copies the
	 * place and its type.
	 */
	public static class BarzNodeInfo {
		public Interfaces.BarzPlace node;
		public RestStatic.BarzDataType type;
		public int stampsCount;
		public long lastRedeemedAt;
		private List<RelatedButton> mRelated = J.newArrayList();

		private BarzNodeInfo() {
		};

		public void addRelated(RelatedButton btn) {
			mRelated.add(btn);
		}

		public List<RelatedButton> getRelated() {
			return mRelated;
		}

		/**
		 * Casts the stored place, so it throws ClassCastException for a place that is not a
		 * BarzDrupalNode.
		 */
		public BarzDrupalNode getNode() {
			return (BarzDrupalNode) node;
		}

		public boolean hasRelated() {
			return mRelated != null && mRelated.size() > 0;
		}

		public static BarzNodeInfo fromNode(Interfaces.BarzPlace node) {
			BarzNodeInfo gbt;
			gbt = new BarzNodeInfo();
			gbt.node = node;
			gbt.type = node.getType();
			return gbt;
		}

	}

	private Interfaces.BarzPlace mPlace;
	private Handler mHandler;
	private Object mCaller;
	private boolean mCheckStampsOnly;
	private boolean mSetRedemption;

	public GetItemInfo(Interfaces.BarzPlace place, Handler handler, Object caller,
			boolean checkStampsOnly, boolean setRedemption) {
		mPlace = place;
		mHandler = handler;
		mCaller = caller;
		mCheckStampsOnly = checkStampsOnly;
		mSetRedemption = setRedemption;
	}

	/**
	 * Strips the square brackets and every ", " sequence from the stored id string, lets the
	 * database keep only valid related ids, and writes the result back onto the place; an empty id
	 * string leaves the place unchanged.
	 */
	private void checkLinked(RestStatic.BarzDataType type) {
		String ids = mPlace.getLinked(type);
		L.p("Getting linked IDS for " + type + ". IDS: " + ids);
		if (DataUtils.notEmpty(ids)) {
			ids = ids.replace("[", "").replace("]", "").replace(", ", "");
			L.p("Initial IDS: " + ids);
			// keep only the IDs of valid related items
			ids = BarzApp.INSTANCE.getDB().getValidRelatedIdsFromIds(ids, type);
			L.p("FIltered IDS: " + ids);
			mPlace.setLinked(type, ids);
		}
	}

	/**
	 * Fills stampsCount and, for coupons, lastRedeemedAt on the given info; with setRedemption a
	 * redemption is inserted before the last-redeemed time is read.
	 */
	public static void setItemInfo(BarzNodeInfo incompleteInfo,
			boolean checkStampsOnly, boolean setRedemption) {
		int stampsCount = (int) BarzApp.INSTANCE.getDB().getStampsCount(
				incompleteInfo.node.getUUID());
		incompleteInfo.stampsCount = stampsCount;
		if (setRedemption)
			BarzApp.INSTANCE.getDB().insertLastRedeemed(incompleteInfo.node.getUUID());
		if (BarzDataUtils.isCoupon(incompleteInfo.node)) {
			incompleteInfo.lastRedeemedAt = BarzApp.INSTANCE.getDB()
					.getLastRedeemedAtForCoupon(incompleteInfo.node.getUUID());
		}

		return;
	}

	@Override
	public void run() {
		L.p("Getting relations for : " + mPlace + ". Only for stamps count? "
				+ mCheckStampsOnly);
		BarzNodeInfo gbt = BarzNodeInfo.fromNode(mPlace);
		if (!mCheckStampsOnly) {
			// Locked on the place because checkLinked rewrites its linked ids, and all five types
			// are filtered under one lock; skipped entirely when only the stamps count is wanted.
			synchronized (mPlace) {
				checkLinked(RestStatic.BarzDataType.LOCATION);
				checkLinked(RestStatic.BarzDataType.EVENT);
				checkLinked(RestStatic.BarzDataType.DEAL);
				checkLinked(RestStatic.BarzDataType.FEATURE);
				checkLinked(RestStatic.BarzDataType.MANIFEST);
			}
		}
		int stampsCount = (int) BarzApp.INSTANCE.getDB().getStampsCount(mPlace.getUUID());
		gbt.stampsCount = stampsCount;
		// The redemption is inserted before the coupon's last-redeemed time is read below.
		if (mSetRedemption)
			BarzApp.INSTANCE.getDB().insertLastRedeemed(mPlace.getUUID());
		if (BarzDataUtils.isCoupon(mPlace)) {
			gbt.lastRedeemedAt = BarzApp.INSTANCE.getDB()
					.getLastRedeemedAtForCoupon(mPlace.getUUID());
		} else {
			L.p("Barz Place: " + mPlace + " is NOT a coupon.");
		}

		// sendToTarget delivers the message on the handler's thread, carrying the caller and the
		// filled info together.
		Message.obtain(mHandler, Messages.MSG_GOT_RELATIONS,
				HandlerResult.make(mCaller, gbt)).sendToTarget();
	}

}
