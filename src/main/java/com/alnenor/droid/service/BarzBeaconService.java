/*
 * Tracks which configured beacons are nearby and maps each one to a content node. A start command
 * binds the service to the AltBeacon BeaconManager and adds three more packet layouts. Once the
 * binding connects, it ranges one region built from the configured UUID and major. Each ranging
 * callback first evicts beacons not heard within the timeout, then finds or creates a BarzBeacon
 * for each sighted minor and stamps its last-seen time. The static seenBeacons list, locked on
 * itself, is shared with getAllBeaconPois, and evictions also clear entries in notifiedBeacons.
 */
package com.alnenor.droid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.ViewNodeDetails;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.beacon.BarzBeacon;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BarzBeaconService extends Service implements BeaconConsumer {

    public static final Object monitor = new Object();
    /**
     * Layout strings given to new BeaconParser instances in onStartCommand, each adding one more
     * packet format the manager can recognise.
     */
    private final String[] BEACON_LAYOUTS = { "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24",
            "m:2-3=0201,i:28-29,p:24-24",
            "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"
    };

    /**
     * Beacons heard recently enough to count as in range, shared across threads; every read and
     * write in this class synchronizes on the list itself.
     */
    private static final List<BarzBeacon> seenBeacons = new ArrayList<BarzBeacon>();

    /**
     * Keyed by node id; removeOldBeacons drops a node's entry when its beacon times out, so the
     * flag does not outlive the beacon.
     */
    public static final Hashtable<Integer, Boolean> notifiedBeacons = new Hashtable<Integer, Boolean>(); // <Nid, BeenNotified>



    /**
     * Becomes true when a start command arrives.
     */
    public static boolean isEnabled = false;

	private BeaconManager beaconManager;
    /**
     * Seconds without a sighting before a beacon is evicted; removeOldBeacons multiplies it by
     * 1000 to get milliseconds.
     */
    private int beaconTimeout;



    public static List<BarzDrupalNode> getAllBeaconPois() {
        L.p("In BarzBeaconService getAllBeaconPois()");
        // Builds a fresh list while holding the lock, so callers can iterate the result while
        // ranging keeps changing seenBeacons.
        List<BarzDrupalNode> allPois = new ArrayList<BarzDrupalNode>();
        synchronized (seenBeacons) {
            L.p("In BarzBeaconService, seenBeacons is of length: " + seenBeacons.size());
            for (BarzBeacon thisBeacon : seenBeacons) {
                allPois.add(thisBeacon.getNode());
            }
        }

        return allPois;
    }






    @Override
    public void onCreate() {
        super.onCreate();
        L.p("In BarzBeaconService onCreate()");

        // Get the amount of time we wait with no radio contact from a beacon before we consider it out of range.
        beaconTimeout = getResources().getInteger(R.integer.beacon_timeout);

        // Only fetched here; binding waits until onStartCommand.
        beaconManager = BeaconManager.getInstanceForApplication(this);
    }







    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        isEnabled = true;

        L.p("In BarzBeaconService onStartCommand()");

        // Binding is asynchronous: ranging is set up later in onBeaconServiceConnect, once the
        // manager reports the connection.
        beaconManager.bind(this);

        List<BeaconParser> bps = beaconManager.getBeaconParsers();
        // Each start command appends these layouts to the manager's parser list again.
        for (int x = 0; x < BEACON_LAYOUTS.length; x++) {
            bps.add(new BeaconParser().setBeaconLayout(BEACON_LAYOUTS[x]));
        }

		// If the process is killed, the system does not recreate this service until something
		// starts it again.
		return START_NOT_STICKY;
	}






	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}





	@Override
	public void onDestroy()
	{
		L.p("In BarzBeaconService onDestroy()");
		// Releases the binding made in onStartCommand.
		beaconManager.unbind(this);
	}





    @Override
    public void onBeaconServiceConnect()
    {
        L.p("In BarzBeaconService onBeaconServiceConnect()");
        // The notifier is registered before ranging starts, so the first ranging result already
        // has a handler.
        beaconManager.setRangeNotifier(new RangeNotifier()
        {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region)
            {

                // Clean old beacons before we do anything else
                removeOldBeacons();


                // Eviction above runs on every callback, even an empty one, so beacons still time
                // out while nothing is in range.
                if (beacons.size() != 0)
                {
                    L.p("In BarzBeaconService didRangeBeaconsInRegion()");
                    L.p("In BarzBeaconService: beacon list is :" + beacons);

                    for (Beacon beacon : beacons)
                    {
                        // The third identifier is the minor; it is parsed as a decimal int and
                        // later used as the node id to look up.
                        int minorValue = Integer.parseInt(beacon.getId3().toString());

                        BarzBeacon foundBarzBeacon = getBarzBeaconFromMinor(minorValue);
                        // The last-seen time is stamped here, including for a beacon that was just
                        // created, which keeps it alive through the next removeOldBeacons.
                        if (foundBarzBeacon != null)
                        {
                            foundBarzBeacon.setLastSeen(System.currentTimeMillis());
                            L.p("In BarzBeaconService: foundBarzBeacon was returned ok");
                        }
                        else
                        {
                            L.p("In BarzBeaconService: foundBarzBeacon == null");
                        }
                    }

                }
            }
        });



        String beaconUuid = getResources().getString(R.string.beacon_uuid);
        int beaconMajor = getResources().getInteger(R.integer.beacon_major);





        // Without a UUID no region can be built, so the service stops itself instead of ranging.
        if (DataUtils.isEmpty(beaconUuid))
        {
            L.p("In BarzBeaconService: Valid UUID not found in the config. Stopping BarzBeaconService.");
            stopSelf();
            return;
        }

        // A null third identifier leaves the minor unconstrained, so every minor under this UUID
        // and major is reported.
        Region region = new Region("barzregion", Identifier.parse(beaconUuid), Identifier.fromInt(beaconMajor), null);
        try
        {
            beaconManager.startRangingBeaconsInRegion(region);
        }
        catch (RemoteException e)
        {
            L.p("In BarzBeaconService: RemoteException! Shutting down service");
            stopSelf();
        }



    }



    /**
     * Returns a BarzBeacon that has the matching minor or null if one doesn't exist.
     *
     * @param minor The identification number for the beacon you want to find.
     * @return BarzBeacon that has the minor, null otherwise.
     */
    private BarzBeacon getBarzBeaconFromMinor(int minor)
    {

        // First check if we've already seen this beacon
        synchronized (seenBeacons)
        {
            for (BarzBeacon beacon : seenBeacons)
            {
                if (minor == beacon.getMinor())
                {
                    return beacon;
                }
            }
        }

        // Not already tracked: the minor is used as a node id for the database lookup, and the
        // lock is not held during the lookup.
        BarzBeacon newBeacon = BarzBeacon.createFromNode(BestOfDB.INSTANCE.getNode(minor));

        // A null from createFromNode means no beacon is built, so nothing is added and the caller
        // only logs it.
        if (newBeacon != null)
        {
            synchronized (seenBeacons)
            {
                seenBeacons.add(newBeacon);
            }
        }
        return newBeacon;
    }



    /**
     * Removes all the old beacons we haven't seen for the specified timeout.
     */
    private void removeOldBeacons()
    {
        long currentTime = System.currentTimeMillis();

        // We'll remove any beacons that haven't been seen since before this time
        long maxAge = currentTime - (beaconTimeout * 1000L);

        // Remove any items from seenBeacons if their lastSeen is before the max age
        synchronized (seenBeacons)
        {
            // Example: with a timeout of 30 and the current time at 100000 ms, maxAge is 70000, so
            // a beacon last seen at 65000 is removed and one seen at 80000 stays. The 1000L keeps
            // the product in long arithmetic.
            Iterator<BarzBeacon> it = seenBeacons.iterator();
            while (it.hasNext())
            {
                BarzBeacon beacon = it.next();
                if (beacon.getLastSeen() < maxAge)
                {
                    L.p("In BarzBeaconService: Removing beacon " + beacon.getTitle() + " because it hasn't been seen.");
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // looping over the list.
                    it.remove();
                    notifiedBeacons.remove(beacon.getNode().getNid());
                }
            }
        }
    }












    // Builds the runnable that shows the beacon notification dialog for the given node
    public static Runnable getNotificationRunnable(final Context ctx, final BarzDrupalNode node)
    {
        // Action for confirming the dialog; it opens the detail screen for this node using the
        // captured context.
        final Runnable clickOk = new Runnable()
        {
            @Override
            public void run()
            {
                L.p("Launching detail view of nid " + node.getNid() + " due to beacon notification");
                // show node details.
                ViewNodeDetails.Launcher.prepare().setNodeId(node.getNid()).launch(ctx);
            }
        };

        // Nothing is shown until the caller runs the returned Runnable. The body is the
        // beacon_body text filled with the node title, clickOk is passed as the action, and null
        // is passed in the last action slot.
        return new Runnable()
        {
            @Override
            public void run()
            {
                DialogManager.showSimpleOkCancelDialog(ctx, ctx.getString(android.R.string.ok),
                        ctx.getString(R.string.beacon_body, node.getTitle()),
                        ctx.getString(android.R.string.cancel),
                        ctx.getString(R.string.app_name),
                        clickOk, null);
            }
        };
    }

}
