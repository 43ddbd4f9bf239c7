/*
 * Gathers map items on a background RestMethod and posts them to a Handler as a message whose what
 * is 101. In best-of mode it reads nodes of every type that match the tag string from BestOfDB and
 * keeps those with a location. Among those, nodes with occurrences are kept only if they are
 * ongoing now or starting soon. Otherwise it loads downloaded locations, deals and features from
 * the app database and wraps them, with an events list, in a Nearby. Both branches use 101, so a
 * receiver tells them apart by whether msg.obj is a List or a Nearby.
 */
package com.alnenor.droid.rest;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzDataUtils;
import com.alnenor.droid.data.BarzDeal;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzEvent;
import com.alnenor.droid.data.BarzFactory;
import com.alnenor.droid.data.BarzFeature;
import com.alnenor.droid.data.BarzLocation;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.DB.StateType;
import com.alnenor.droid.data.Interfaces.BarzPlace;
import com.alnenor.droid.data.Nearby;
import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;

public class RestGetPackageLocations extends RestMethod {
	private Handler mHandler;
	private long mPackageId;
	private String mTags;

	public RestGetPackageLocations(final Handler handler, final long packageId, final String tags) {
		super();
		mPackageId = packageId;
		mHandler = handler;
		mTags = tags;
	}

	@Override
	public void run() {
        // The mode is read when the thread runs, not when the object is built.
        if (BarzSettings.INSTANCE.isBestOf()) {
            List<BarzDrupalNode> nodes = BestOfDB.INSTANCE.getNodesByTypeAndTags(BarzDataType.ALL, mTags);
            List<BarzDrupalNode> result = J.newArrayList();
            for (BarzDrupalNode node : nodes) {
                if (node.hasLocation()) {
                    // A node with occurrences passes only if it is ongoing at the current clock
                    // time or about to be; a node without them passes on its location alone.
                    if (node.isOccurable()) {
                        if (BarzDataUtils.isOngoing(node, System.currentTimeMillis()) || node.willBeOngoingSoon()) {
                            result.add(node);
                        }
                    } else {
                        result.add(node);
                    }
                }
            }
            if (L.debug) L.p("Sending msg back to handler: " + result.size() + ". Filtered out from " + nodes.size());
            Message.obtain(mHandler, 101, result).sendToTarget();
        } else {
            List<BarzLocation> locations = J.newArrayList();
            List<BarzEvent> events = J.newArrayList();
            List<BarzDeal> deals = J.newArrayList();
            List<BarzFeature> features = J.newArrayList();

            Cursor c = null;

            int locSize = 0;

            // Each cursor holds rows of one type in DOWNLOAD state, and placesFromCursor is given
            // that same type, which is what the casts below rely on.
            c = BarzApp.INSTANCE.getDB().getGenericCusor(StateType.DOWNLOAD, BarzDataType.LOCATION);
            List<BarzPlace> locs = BarzFactory.placesFromCursor(c, BarzDataType.LOCATION);
            locSize = locs.size();
            for (BarzPlace p : locs) {
                locations.add((BarzLocation) p);
            }
            // No filter runs here, so both logged counts are equal.
            L.p("===> Get Nearby LOCATIONS. Filtered " + locations.size() + " from " + locSize);

            L.p("===> Get Nearby EVENTS. Filtered " + events.size() + " from " + locSize);

            c = BarzApp.INSTANCE.getDB().getGenericCusor(StateType.DOWNLOAD, BarzDataType.DEAL);
            List<BarzPlace> deas = BarzFactory.placesFromCursor(c, BarzDataType.DEAL);
            locSize = deas.size();
            for (BarzPlace p : deas) {
                deals.add((BarzDeal) p);
            }
            L.p("===> Get Nearby DEALS. Filtered " + deals.size() + " from " + locSize);


            c = BarzApp.INSTANCE.getDB().getGenericCusor(StateType.DOWNLOAD, BarzDataType.FEATURE);
            List<BarzPlace> feats = BarzFactory.placesFromCursor(c, BarzDataType.FEATURE);
            locSize = feats.size();
            for (BarzPlace f : feats) {
                features.add((BarzFeature) f);
            }
            L.p("===> Get Nearby FEATURES. Filtered " + features.size() + " from " + locSize);
            final Nearby nearBy = Nearby.make(locations, events, deals, features);
            L.p("Sending msg back to handler: " + nearBy);
            // sendToTarget queues the message on mHandler's thread, so the receiver runs there
            // rather than on this one.
            Message.obtain(mHandler, 101, nearBy).sendToTarget();
        }
	}
}
