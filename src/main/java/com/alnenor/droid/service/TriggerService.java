/*
 * Listens to location providers, fetches nearby places over REST as the user moves, works out
 * which places trigger at the current fix, and sends GPS events to registered listeners. Commands
 * arrive as start intents carrying a TriggerType and a send time, and TRIGGER_START registers for
 * location updates. Each fix flows through onLocationChanged into fetchNearby. A request sent by
 * getNewNearby returns on mNearbyHandler, which stores the result in the static mNearbyItems,
 * recomputes the covered radius, runs checkTriggers and notifies listeners. Much of this state is
 * static, so it outlives any one service instance and is read by the static accessors.
 */
package com.alnenor.droid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzDeal;
import com.alnenor.droid.data.BarzEvent;
import com.alnenor.droid.data.BarzFeature;
import com.alnenor.droid.data.BarzLocation;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.GpsEvent;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.Nearby;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.rest.BestOfTriggerDaemon;
import com.alnenor.droid.rest.RestGetNearby;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TriggerService extends Service implements LocationListener {

    public static long mLastNearbyTime = 0l;
    public static Nearby mNearbyItems;
    /**
     * Number of places that triggered on the latest checkTriggers pass; reset to zero at the start
     * of each pass.
     */
    public static int triggeredLocations = 0;

    public static final String PREF_UNITS = "units";

    /**
     * Commands read from the start intent's behavior-type extra; STOP_SERVICE also resets the
     * shared static state before stopping.
     */
    public enum TriggerType {
        TRIGGER_START,
        TRIGGER_STOP,
        STOP_SERVICE
    }

    /**
     * Listeners are held through weak references, so a garbage-collected listener is skipped
     * during notification rather than kept alive; every access is synchronized on this list.
     */
    private static final List<WeakReference<GpsEventListener>> mGpsEventListeners = J.newArrayList();

    /**
     * Set when a nearby request is launched and cleared when its reply reaches mNearbyHandler, so
     * at most one request is outstanding at a time.
     */
    private AtomicBoolean mInProgress = new AtomicBoolean(false);
    /**
     * Whether the GPS provider was enabled when the service was created; commands are refused when
     * it was not.
     */
    private boolean hasGpsSensor;

    public static final List<Interfaces.BarzPlace> mDisplaying = J.newArrayList();
    private LocationManager mLocationManager;
    /**
     * Location the last nearby request was sent from; getLargestDistance and fetchNearby measure
     * distances from here.
     */
    private Location mLastNearbyLocation;

    public static Location mLastKnownLocation = null;
    /**
     * Radius in metres, measured from mLastNearbyLocation, of the farthest item in the last
     * result; -1 until this instance has processed a result.
     */
    private float mLargestDistance = -1;

    /**
     * Created on the thread that builds the service, so replies posted by RestGetNearby are
     * handled there rather than on the request thread.
     */
    private Handler mNearbyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared first so the next fix can start a new request even when this reply is
            // unusable.
            mInProgress.set(false);
            if (mLastKnownLocation == null || msg.obj == null) {
                // Forgetting the request origin makes getNewNearby retry on the next fix, whatever
                // the 5 metre gap.
                mLastGetNearbyLocation = null;
                return;
            }

            mNearbyItems = (Nearby) msg.obj;
            mLargestDistance = getLargestDistance();

            checkTriggers(mLastKnownLocation);

            notifyGpsEventListeners(GpsEvent.make(mNearbyItems, mLastKnownLocation, isGpsEnabled(TriggerService.this)));
        }
    };

    /**
     * Returns the farthest distance from the request origin to any location, event, deal or
     * feature in mNearbyItems, and 0 when all lists are empty. For items at 120 m and 300 m the
     * result is 300, so fetchNearby refetches once the user is more than 300 m from where the
     * request was made.
     */
    private float getLargestDistance() {
        float largestDist = 0;

        for (BarzLocation l : mNearbyItems.locations) {
            float resInMetres = DataUtils.distance(mLastNearbyLocation, l.getLat(), l.getLon());
            largestDist = Math.max(resInMetres, largestDist);
        }

        for (BarzEvent e : mNearbyItems.events) {
            float resInMetres = DataUtils.distance(mLastNearbyLocation, e.getLat(), e.getLon());
            largestDist = Math.max(resInMetres, largestDist);
        }

        for (BarzDeal d : mNearbyItems.deals) {
            float resInMetres = DataUtils.distance(mLastNearbyLocation, d.getLat(), d.getLon());
            largestDist = Math.max(resInMetres, largestDist);
        }

        for (BarzFeature f : mNearbyItems.features) {
            float resInMetres = DataUtils.distance(mLastNearbyLocation, f.getLat(), f.getLon());
            largestDist = Math.max(resInMetres, largestDist);
        }

        return largestDist;
    }

    /**
     * Reports the GPS provider's status. When GPS is off and the settings allow all providers, it
     * reports the network provider's status instead.
     */
    public static boolean isGpsEnabled(Context ctx) {
        boolean enabled = ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!enabled && BarzSettings.INSTANCE.shouldEnableAllGpsProviders(ctx)) {
            enabled = ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        return enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        hasGpsSensor = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        L.p("Starting TRIGGER service ------------ " + hasGpsSensor);

        // Without an enabled GPS provider at creation the service ends itself, and handleCommand
        // also stops on any later command.
        if (!hasGpsSensor) {
            this.stopSelf();
        }
    }

    /**
     * onStartCommand below is overridden without calling super, so the base forwarding to onStart
     * does not happen through it, and each path calls handleCommand once.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        handleCommand(intent);
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed, possibly with a null
     * intent, which handleCommand answers by stopping.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);

        return START_STICKY;
    }

    /**
     * Both the behavior-type and the time extras are required. A null intent, or one missing
     * either extra, stops location updates and the service. The caller extra is only logged.
     */
    private void handleCommand(Intent intent) {
        if (intent == null || !hasGpsSensor) {
            stop();
            return;
        }

        if (!intent.hasExtra("EXTRA_BEHAVIOR_TYPE@com.alnenor.droid.data") || !intent.hasExtra("EXTRA_TIME@com.alnenor.droid.data")) {
            stop();
            return;
        }

        TriggerType eventType = (TriggerType) intent.getSerializableExtra("EXTRA_BEHAVIOR_TYPE@com.alnenor.droid.data");
        long firedAt = intent.getLongExtra("EXTRA_TIME@com.alnenor.droid.data", 0l);
        // Age of the command in milliseconds. A command sent at t and handled at t + 7000 gives
        // 7000, so a TRIGGER_START would be dropped.
        long deltaTime = System.currentTimeMillis() - firedAt;
        Date at = new Date(firedAt);
        L.p("Gps Service: [" + eventType + "] for delta time [" + deltaTime + "] from [" + intent.getStringExtra("EXTRA_CALLER@com.alnenor.droid.data") + "] on [" + at + "]");

        // Ignore start commands fired more than 5s ago.
        if (TriggerType.TRIGGER_START == eventType && deltaTime > 5000l) {
            return;
        }

        switch (eventType) {
            case TRIGGER_START:
                startLocationUpdates();
                break;
            case TRIGGER_STOP:
                stopLocationUpdates();
                break;
            case STOP_SERVICE:
                // Static state would otherwise carry into the next service instance, so listeners,
                // triggered places, cached results and the request origin are reset before
                // stopping.
                mGpsEventListeners.clear();
                mDisplaying.clear();
                mNearbyItems = null;
                mLastGetNearbyLocation = null;

                stop();

                break;
        }
    }

    private void stop() {
        stopLocationUpdates();
        stopSelf();
    }

    /**
     * A place counts only when its own triggersAt accepts the location. Each hit is added to
     * mDisplaying, counted, and reported as an analytics event with a link to the place.
     */
    private void handlePlace(final Interfaces.BarzPlace place, final Location location) {
        boolean trigger = place.triggersAt(location);
        L.p("checking if a deal triggers: " + trigger);
        if (trigger) {
            triggeredLocations++;
            mDisplaying.add(place);

            Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_object_trigger)
                    .setParam("object", PageInfo.linkFromPlace(place))
                    .fire();
        }
    }

    private void checkTriggers(final Location location) {
        // The list and the counter are rebuilt from scratch, so they describe only the location
        // passed in.
        mDisplaying.clear();
        triggeredLocations = 0;

        for (BarzLocation l : mNearbyItems.locations) {
            handlePlace(l, location);
        }
        for (BarzEvent e : mNearbyItems.events) {
            handlePlace(e, location);
        }
        for (BarzDeal d : mNearbyItems.deals) {
            handlePlace(d, location);
        }
        for (BarzFeature f : mNearbyItems.features) {
            handlePlace(f, location);
        }

        L.p("Checked triggers and triggernig: " + triggeredLocations);
    }

    /**
     * Static, so the 5 metre spacing carries across service instances; cleared by STOP_SERVICE and
     * by a reply without data.
     */
    private static Location mLastGetNearbyLocation = null;
    private void getNewNearby(final Location location) {
        // A request is already running, so this fix is dropped rather than queued.
        if (mInProgress.get()) {
            return;
        }

        // A first request, or a fix more than 5 m from the previous origin, starts RestGetNearby.
        // A fix 4 m away sends nothing, and one 6 m away sends a request.
        if (mLastGetNearbyLocation == null || DataUtils.distance(mLastGetNearbyLocation, location) > 5) {
            // get nearby every 5 metres
            mInProgress.set(true);
            new RestGetNearby(location, mNearbyHandler).start();
            mLastNearbyLocation = location;
            mLastGetNearbyLocation = location;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // startLocationUpdates and setOnLocationChanged pass the stored fix, which is null before
        // any fix has arrived.
        if (location == null) return;

        mLastKnownLocation = location;

        // When fetching is off, listeners still receive events built from the cached items and the
        // new fix.
        if (BarzSettings.shouldFetchNearby(this)) {
            fetchNearby(location);
        }

        final boolean isGpsOn = isGpsEnabled(TriggerService.this);
        notifyGpsEventListeners(GpsEvent.make(mNearbyItems, mLastKnownLocation, isGpsOn));
    }

    /**
     * A new request is made when there are no cached items or the user has left the radius covered
     * by the last result. Otherwise the cached items are checked against the new fix directly:
     * with a 300 m radius and the user 250 m from the origin, only checkTriggers runs.
     */
    private void fetchNearby(Location location) {
        // Determines whether what we have nearby is missing anything.
        boolean mustReload = (mNearbyItems == null);

        boolean needNewNearby = (mNearbyItems == null);
        // A -1 largest distance means no fetch result has been processed yet by this instance, so
        // the distance test is skipped and a fetch is requested for the cached items.
        needNewNearby = needNewNearby || mLargestDistance == -1.0f || DataUtils.distance(location, mLastNearbyLocation) > mLargestDistance;

        if (mustReload) {
            // We must have the data reloaded here.
            getNewNearby(location);
        } else if (needNewNearby) {
            getNewNearby(location);
        } else {
            checkTriggers(location);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only GPS provider changes are reported, as status-only events; network and passive
        // changes are ignored.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            notifyGpsEventListeners(GpsEvent.makeForStatus(false));
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            notifyGpsEventListeners(GpsEvent.makeForStatus(true));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Doesn't do anything.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this listener so the location manager keeps no reference to the destroyed
        // service.
        mLocationManager.removeUpdates(this);
    }

    private void startLocationUpdates() {
        // Without this, a repeated start after the all-providers setting was turned off would
        // leave the earlier network and passive registrations active.
        mLocationManager.removeUpdates(this); // ensure we stop all
        if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Updates come at most every 5000 ms and only after 10 m of movement, with the same
            // limits for every provider.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
        }

        L.p("Should enable all gps providers? " + BarzSettings.INSTANCE.shouldEnableAllGpsProviders(this));

        if (BarzSettings.INSTANCE.shouldEnableAllGpsProviders(this)) {
            L.p("Enabling more GPS providers...");
            if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
            }

            if(mLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 5000, 10, this);
            }
        }

        // Replays the stored fix so triggers and listeners update at once instead of waiting for a
        // new fix; a null fix is ignored by onLocationChanged.
        onLocationChanged(mLastKnownLocation);
    }

    public void stopLocationUpdates() {
        mLocationManager.removeUpdates(this);
    }

    /**
     * The new listener receives a snapshot of the cached items, the last fix and the GPS status
     * straight away, so it does not wait for the next fix.
     */
    public static void registerGpsEventListener(final Context context, final GpsEventListener listener) {
        synchronized(mGpsEventListeners) {
            final boolean isGpsOn = isGpsEnabled(context);
            // Adds a weak reference to the list so that we can release the listener without worrying about them still receiving events.
            mGpsEventListeners.add(new WeakReference<GpsEventListener>(listener));
            listener.onGpsEvent(GpsEvent.make(mNearbyItems, mLastKnownLocation, isGpsOn));
        }
    }

    public static void notifyGpsEventListeners(final GpsEvent event) {
        synchronized(mGpsEventListeners) {
            for(WeakReference<GpsEventListener> reference : mGpsEventListeners) {
                GpsEventListener listener = reference.get();
                // Entries whose listener has been collected stay in the list and are skipped here;
                // only STOP_SERVICE removes them.
                if(event == null || listener == null)
                    continue;

                listener.onGpsEvent(event);
            }
        }
    }

    public static void unregisterGpsEventListener(final GpsEventListener listener) {
        synchronized(mGpsEventListeners) {
            for(WeakReference<GpsEventListener> reference : mGpsEventListeners) {
                if(reference == null || reference.get() == null)
                    continue;

                // Matching uses the listener's equals, and only the first match is removed.
                if(reference.get().equals(listener)) {
                    mGpsEventListeners.remove(reference);
                    // Breaking right after remove stops the for-each iterator from advancing over
                    // the modified list, which would throw ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    /**
     * Asks the enabled providers in the order GPS, network, passive and returns the first non-null
     * cached fix. It returns null when none has one or the location service is unavailable.
     */
    private static Location getLastKnownSystemLocation() {
        Location loc = null;

        LocationManager mLS = (LocationManager) BarzApp.INSTANCE.getSystemService(Context.LOCATION_SERVICE);
        if (mLS != null) {
            if(mLS.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location res = mLS.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (res != null) {
                    loc = res;
                    return loc;
                }
            }

            if(mLS.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Location res = mLS.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (res != null) {
                    loc = res;
                    return loc;
                }
            }

            if(mLS.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                Location res = mLS.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (res != null) {
                    loc = res;
                }
            }
        }

        return loc;
    }

    /**
     * Prefers this service's latest fix, then the daemon's last location, then the system's cached
     * fix, and may still return null.
     */
    public static Location getLastKnownLocation() {
        return mLastKnownLocation == null ?
                (BestOfTriggerDaemon.mLastLocation == null ? getLastKnownSystemLocation() : BestOfTriggerDaemon.mLastLocation) :
                mLastKnownLocation;
    }

    /**
     * Re-runs the fetch decision and listener notification with the stored fix; this does nothing
     * before the first fix has arrived.
     */
    public void setOnLocationChanged() {
        onLocationChanged(mLastKnownLocation);
    }
}
