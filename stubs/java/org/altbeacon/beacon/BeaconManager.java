// Stand-in for AltBeacon's BeaconManager: no Bluetooth radio here, so it never sees a beacon by
// itself; beacons handed to feedBeacons reach the range notifier for each ranged region they match.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeaconManager {
	private static BeaconManager instance;

	private final Context context;
	private final List<BeaconParser> beaconParsers = new ArrayList<BeaconParser>();
	private final List<BeaconConsumer> consumers = new ArrayList<BeaconConsumer>();
	private final Map<String, Region> rangedRegions = new LinkedHashMap<String, Region>();
	private RangeNotifier rangeNotifier;

	private BeaconManager(Context context) {
		this.context = context;
	}

	public static synchronized BeaconManager getInstanceForApplication(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app)
			instance = new BeaconManager(app);
		return instance;
	}

	public List<BeaconParser> getBeaconParsers() {
		return beaconParsers;
	}

	public void bind(BeaconConsumer consumer) {
		synchronized (this) {
			if (!consumers.contains(consumer))
				consumers.add(consumer);
		}
		// Called at once on the caller's thread, whereas AltBeacon calls it later, once its
		// service has connected.
		consumer.onBeaconServiceConnect();
	}

	public synchronized void unbind(BeaconConsumer consumer) {
		consumers.remove(consumer);
		if (consumers.isEmpty())
			rangedRegions.clear();
	}

	public synchronized void setRangeNotifier(RangeNotifier notifier) {
		rangeNotifier = notifier;
	}

	public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
		if (consumers.isEmpty())
			throw new RemoteException("The BeaconManager is not bound");
		rangedRegions.put(region.uniqueId, region);
	}

	/** Hands beacons "seen" by the caller to the range notifier, once for each ranged region, with the beacons matching it. */
	public void feedBeacons(Collection<Beacon> beacons) {
		RangeNotifier notifier;
		List<Region> regions;
		synchronized (this) {
			notifier = rangeNotifier;
			regions = new ArrayList<Region>(rangedRegions.values());
		}
		if (notifier == null)
			return;
		for (Region region : regions) {
			List<Beacon> inRegion = new ArrayList<Beacon>();
			for (Beacon beacon : beacons) {
				if (region.matches(beacon))
					inRegion.add(beacon);
			}
			notifier.didRangeBeaconsInRegion(inRegion, region);
		}
	}
}
