/*
 * Loop that recomputes which points of interest are triggered whenever a new location arrives.
 * onLocationChanged stores the fix in a static field and notifies mLock. work, holding the same
 * lock, checks the database triggerables against it, appends beacon nodes, stores the list and
 * sends it through the HandlerMessenger, then waits for the next fix. startLocationUpdates must be
 * called for fixes to arrive, and destroy tears everything down.
 */
package com.alnenor.droid.rest;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.service.BarzBeaconService;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BestOfTriggerDaemon extends RestMethod implements LocationListener {

	public interface Triggerer {
		boolean isTriggering(BarzDrupalNode n);
	}

	// Trigger-related
	private HandlerMessenger mHerald;
	/**
	 * Static, so it is shared by every instance; it is replaced on each pass of work.
	 */
	private static List<BarzDrupalNode> mLastTriggered = J.newArrayList();
	/**
	 * Only grows through addToTriggeredNotified; clearTriggered leaves it as it is.
	 */
	private static List<BarzDrupalNode> mLastTriggeredNotified = J.newArrayList();
	public static int triggeredCount = 0;
	private AtomicBoolean mRun = new AtomicBoolean(true);
	public static Location mLastLocation;
	private Object mLock = new Object();

	// Location-related
	private Context mContext;
	private final LocationManager mLocationManager;
	public boolean hasGps;

	/**
	 * context must be an Activity, because work casts it to one to find the content view.
	 */
	public BestOfTriggerDaemon(HandlerMessenger msg, Context context) {
		mHerald = msg;
		int threadID = (int)(Math.random()*1000);
		setName("BarZ BestOf Trigger Daemon " + threadID);
		mContext = context;
		L.p("BestOfTriggerDaemon " + threadID);
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void run() {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		// Each work call blocks in wait until notified or interrupted, so the loop does not spin;
		// stopTriggerDaemon alone takes effect only after the current wait ends.
		while (mRun.get()) {
			work();
		}

	}
	
	public void stopTriggerDaemon() {
		mRun.set(false);
	}
	
	public void startTriggerDaemon() {
		mRun.set(true);
	}

	private void work() {
		// wait releases mLock, so onLocationChanged can only store a fix while work waits or
		// between passes. In the second case the next pass reads it before waiting, so no fix is
		// lost.
		synchronized (mLock) {
			if (mLastLocation != null) {
				final List<BarzDrupalNode> triggerables = BestOfDB.INSTANCE.getTriggerables(mLastLocation);
				final List<BarzDrupalNode> triggered = J.newArrayList();
				
				for (BarzDrupalNode n : triggerables) {
					// A node is added only if it triggers at the current location, and only once
					// even if the database returns it twice.
					if (n.triggersAt(mLastLocation) && ! triggered.contains(n)) {
						triggered.add(n);
						L.p("Triggered BOF " + n);
					}
				}
				
				// Add Beacons to trigger
				final List<BarzDrupalNode> mBeaconNodes = BarzBeaconService.getAllBeaconPois();
				L.p("In BestOfTriggerDaemon, found " + mBeaconNodes.size() + " beacon POIs");
				boolean hasAlreadyDisplayedBeaconNotification = false;
				// A beacon node is added when no geo-triggered node has its nid. At most one
				// notification is shown per pass, and only for a nid not yet in notifiedBeacons.
				for (BarzDrupalNode mBeaconNode : mBeaconNodes) {
					boolean isInTriggered = false;
					for (BarzDrupalNode mGeoNode : triggered) {
						if (mGeoNode.getNid() == mBeaconNode.getNid()) {
							isInTriggered = true;
							break;
						}
					}
					if (! isInTriggered) {
						// add the beacon Node
						triggered.add(mBeaconNode);
						final Integer nid = mBeaconNode.getNid();
						// be sure we (1) haven't been notified about this beacon before, and (2) haven't shown a notification this round
						L.p("In BestOfTriggerDaemon, notifiedBeacons is " + BarzBeaconService.notifiedBeacons);
						final boolean nidWasNotified = BarzBeaconService.notifiedBeacons.containsKey(nid);
						L.p("In BestOfTriggerDaemon, nidWasNotified is " + nidWasNotified + " - beacon");
						if (! nidWasNotified && ! hasAlreadyDisplayedBeaconNotification) {
							L.p("In BestOfTriggerDaemon, beacon hasn't been notified to user! " + nid);
							// set the marker that we've notified the user, so they don't get spammed notifications
							BarzBeaconService.notifiedBeacons.put(nid, true);
							L.p("In BestOfTriggerDaemon, notifiedBeacons is now " + BarzBeaconService.notifiedBeacons);
					        final View v = ((Activity)mContext).findViewById(android.R.id.content);
					        if (v != null) {
					        	if (DialogManager.isDisplayingDialog(mContext)) {
					        		// post delayed it 5 seconds later
									v.postDelayed(BarzBeaconService.getNotificationRunnable(mContext, mBeaconNode), 5000);
					        	} else {
									v.post(BarzBeaconService.getNotificationRunnable(mContext, mBeaconNode));
					        	}
					        }
					        // Set even when the content view is missing, so no other beacon gets a
					        // notification in this pass.
					        hasAlreadyDisplayedBeaconNotification = true;
						} else {
							L.p("In BestOfTriggerDaemon, beacon was already notified to user! " + nid);
						}
					}
				}
				
				// Store triggered objects
				mLastTriggered.clear();
				mLastTriggered.addAll(triggered);
				triggeredCount = mLastTriggered.size();

				L.p("Total nominees: " + triggerables.size() + ", triggered: " + triggered.size());

				TriggerService.triggeredLocations = triggeredCount;

				mHerald.sendResult(triggered, Messages.MSG_GPS_DAEMON_RESULT);
			}

			try {
				mLock.wait();
			} catch (InterruptedException e) {}
		}
	}


	/**
	 * Both providers use 5000 ms and 10 m minimum spacing; hasGps becomes true if either one is
	 * enabled, including network alone.
	 */
	public void startLocationUpdates() {
		if (mLocationManager != null) {
			hasGps = false;
			// We want both location providers if possible
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
				hasGps = true;
			}
			if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
				hasGps = true;
			}

		}
	}

	public void stopLocationUpdates() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		L.p("Got location... on thread ID " + Thread.currentThread().getId() + " name " + Thread.currentThread().getName());
		if (location != null) {
			synchronized (mLock) {
				mLastLocation = location;
				mLock.notify();
			}
		}
	}

	/**
	 * mRun is cleared before interrupt, so the InterruptedException swallowed in work makes run
	 * exit instead of waiting again.
	 */
	public void destroy() {
		stopLocationUpdates();
		mHerald.destroy();
		stopTriggerDaemon();
		interrupt();
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	/**
	 * @param n
	 * @return true if the node was already triggered before
	 */
	public boolean hasBeenTriggered(BarzDrupalNode n) {
		// Matches by getId, whereas isTriggering relies on equals.
		final long nId = n.getId();
		for (BarzDrupalNode node : mLastTriggeredNotified) {
			final long nodeId = node.getId();
			if (nId == nodeId) {
				return true;
			}
		}
		return false;
	}
	
	public void addToTriggeredNotified(BarzDrupalNode vm) {
		mLastTriggeredNotified.add(vm);
	}

	/**
	 * @return MUST be SYNCHRONIZED on lock while it runs, otherwise it can
	 * throw Concurrent Modif Exceptions, b/c it makes a copy
	 */
	public ArrayList<BarzDrupalNode> getTriggered() {
		final ArrayList<BarzDrupalNode> ret = J.newArrayList();
		synchronized (mLock) {
			ret.addAll(mLastTriggered);
		}
		return ret;
	}

	/**
	 * Can return false even if the POI should technically be triggered, because
	 * mLastTriggered is only updated after a location update.
	 * 
	 * @param poi
	 * @return boolean isTriggering
	 */
	public boolean isTriggering(BarzDrupalNode poi) {
		return mLastTriggered != null && mLastTriggered.contains(poi);
	}

	/**
	 * Leaves triggeredCount and the notified list unchanged.
	 */
	public static void clearTriggered() {
		mLastTriggered.clear();
	}

}
