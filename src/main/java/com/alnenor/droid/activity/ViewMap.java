/*
 * Shows a set of places as markers on a map; the static launchers below pack the map type, places,
 * tags and page into intent extras, and onCreate reads them back. The map type decides where the
 * places come from: the intent's own list, a tag query on the local database that runs in an
 * AsyncJob, or a copy of the trigger service's displayed set. Every path ends in addMapFragment,
 * which sets mMap. While the activity is resumed it listens for GPS events; for a NEARBY map these
 * replace the markers with the places that trigger at the new location. Toolbar icons open the
 * postcard, passport, info, bookmark and triggered screens.
 */
package com.alnenor.droid.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzDataUtils;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BarzVideo;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.GpsEvent;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.Nearby;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.data.PlaceItemizedOverlay;
import com.alnenor.droid.data.PlaceOverlay;
import com.alnenor.droid.data.uibuilders.NavigationDrawer;
import com.alnenor.droid.fragment.BarzMap;
import com.alnenor.droid.passport.PassportList;
import com.alnenor.droid.postcard.MainPostcardScreen;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.service.GpsEventListener;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.google.android.gms.maps.GoogleMap;

import io.lorberix.android.os.AsyncJob;

import java.util.ArrayList;
import java.util.List;

public class ViewMap extends FragmentActivity implements GpsEventListener, View.OnClickListener,
        PlaceItemizedOverlay.ItemClicked {

    public static interface MapCallback {
        void onMapReady(GoogleMap googleMap);
    }

    /**
     * Chooses both the marker source and GPS handling: SINGLE, MULTIPLE and NEARBY take places
     * from the intent, LOCATIONS queries the database by tags, TRIGGERING copies the trigger
     * service's displayed set.
     */
    public enum MapType {
        SINGLE,
        MULTIPLE,
        NEARBY,
        TRIGGERING,
        LOCATIONS
    }

    /**
     * Opens a LOCATIONS map; tags select the database nodes, and zoomSpan must be empty or a
     * number that Float.valueOf can parse, since onCreate parses it without a guard.
     */
    public static void showLocations(Context ctx, DB.StateType state, long manifestId, String tags,
            String zoomSpan, boolean showNavigationDrawer) {
        Intent i = new Intent(ctx, ViewMap.class);
        i.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
        i.putExtra("com.alnenor.droid.data.EXTRA_MAP_TYPE", MapType.LOCATIONS);
        i.putExtra("EXTRA_MANIFEST_ID.com.barz.droid.data", manifestId);
        i.putExtra("EXTRA_TAGS@com.alnenor.droid.data", tags);
        i.putExtra("EXTRA_ZOOM_SPAN@com.alnenor.droid.data", zoomSpan);
        i.putExtra("EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data", showNavigationDrawer);
        ctx.startActivity(i);
    }

    public static void showTriggering(Context ctx, DB.StateType state, String forPage) {
        Intent i = new Intent(ctx, ViewMap.class);
        i.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
        i.putExtra("com.alnenor.droid.data.EXTRA_MAP_TYPE", MapType.TRIGGERING);
        i.putExtra("EXTRA_PAGE@com.alnenor.droid.data", forPage);
        ctx.startActivity(i);
    }

    /**
     * Wraps one place in a one-element list so that both launch paths share the same extras and
     * the same onCreate handling.
     */
    public static void show(Context ctx, DB.StateType state, MapType mapType, Interfaces.BarzPlace place,
            String forPage) {
        ArrayList<Interfaces.BarzPlace> arr = J.newArrayList();
        arr.add(place);
        showMany(ctx, state, mapType, arr, forPage);
    }

    public static void showMany(Context ctx, DB.StateType state, MapType mapType,
            ArrayList<? extends Interfaces.BarzPlace> places, String forPage) {
        Intent i = new Intent(ctx, ViewMap.class);
        i.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
        i.putExtra("com.alnenor.droid.data.EXTRA_MAP_TYPE", mapType);
        i.putParcelableArrayListExtra("EXTRA_PLACES@com.alnenor.droid.data", places);
        i.putExtra("EXTRA_PAGE@com.alnenor.droid.data", forPage);
        ctx.startActivity(i);
    }

    private BarzMap mMap;

    private MapState mMapState;

    /**
     * Holds -1 when no zoom span was given, otherwise the parsed value.
     */
    private float mZoomSpan = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The DOWNLOAD or DUMP state is picked from whether data has been downloaded, not from the
        // state extra the launchers put in.
        mMapState = new MapState(this, this, 0);
        if (BarzSettings.isDownloaded(this)) {
            mMapState.state = DB.StateType.DOWNLOAD;
        } else {
            mMapState.state = DB.StateType.DUMP;
        }

        mMapState.mapType = (MapType) getIntent().getSerializableExtra("com.alnenor.droid.data.EXTRA_MAP_TYPE");

        String zoomSpan = getIntent().getStringExtra("EXTRA_ZOOM_SPAN@com.alnenor.droid.data");
        // For example, a zoomSpan of "2.5" gives 2.5f, while null or empty gives -1; a non-numeric
        // string throws NumberFormatException here.
        mZoomSpan = DataUtils.isEmpty(zoomSpan) ? -1 : Float.valueOf(zoomSpan);

        L.p("#ZS# Zoom Span in map View: " + mZoomSpan);

        setContentView(R.layout.activity_map);

        if (!getResources().getBoolean(R.bool.show_logo_on_map)) {
            A.fromId(this, R.id.logo).setVisibility(View.INVISIBLE);
        }

        // Null when the extra is absent, as in launches from showLocations or showTriggering,
        // which put no places.
        ArrayList<Interfaces.BarzPlace> arr = getIntent()
                .getParcelableArrayListExtra("EXTRA_PLACES@com.alnenor.droid.data");

        // SINGLE, MULTIPLE and NEARBY show the places passed in the intent.
        if (MapType.SINGLE == mMapState.mapType || MapType.MULTIPLE == mMapState.mapType
                || MapType.NEARBY == mMapState.mapType) {
            addMapFragment(arr);
        } else if (MapType.LOCATIONS == mMapState.mapType) {
            getPackageLocations();
        } else if (MapType.TRIGGERING == mMapState.mapType) {
            List<Interfaces.BarzPlace> list = J.newArrayList();
            // The map gets a copy of the displayed items, since the set is cleared below.
            list.addAll(TriggerService.mDisplaying);

            L.p("==== Displaying: " + TriggerService.mDisplaying.size() + ", " + list.size());

            addMapFragment(list);

            // Clearing after the copy means a later TRIGGERING launch only sees items added to the
            // set after this point.
            TriggerService.mDisplaying.clear();
        }

        // Runs for every map type; if the map-type extra is missing, no branch above runs and mMap
        // stays null, which onGpsEvent checks.
        setOnClickListeners();

        boolean showNavigationDrawer = getIntent().getBooleanExtra(
                "EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data", false);
        NavigationDrawer.setup(this, showNavigationDrawer);
    }

    /**
     * The bookmark and custom icons are removed from layout with GONE when their feature is off.
     * The passport icon gets a listener twice, and the toolbar flag below may still hide it.
     */
    private void setOnClickListeners() {
        A.fromId(this, R.id.postcard).setOnClickListener(this);
        A.fromId(this, R.id.passport).setOnClickListener(this);
        A.fromId(this, R.id.info_icon).setOnClickListener(this);
        A.fromId(this, R.id.download_button).setOnClickListener(this);
        A.fromId(this, R.id.triggered).setOnClickListener(this);
        if (BarzSettings.INSTANCE.hasBookmarks()) {
            A.fromId(this, R.id.icon_bookmark).setOnClickListener(this);
        } else {
            A.fromId(this, R.id.icon_bookmark).setVisibility(View.GONE);
        }
        if (BarzSettings.INSTANCE.hasCustomIcon()) {
            A.fromId(this, R.id.icon_custom).setOnClickListener(this);
        } else {
            A.fromId(this, R.id.icon_custom).setVisibility(View.GONE);
        }

        if (getResources().getBoolean(R.bool.has_passport_icons_in_toolbar)) {
            A.fromId(this, R.id.passport).setOnClickListener(this);
        } else {
            A.fromId(this, R.id.passport).setVisibility(View.GONE);
        }
    }

    /**
     * Shows a busy dialog, filters the tagged nodes inside the job, and in onResult builds the map
     * and dismisses the dialog; the tags extra is passed to execute and read as data in work().
     */
    private void getPackageLocations() {
        DialogManager.showSimpleBusyDialog(this, R.string.busy_title, R.string.busy_getting_data);
        new AsyncJob<String, List<BarzDrupalNode>>() {

            @Override
            public List<BarzDrupalNode> work() {
                // ALL asks for nodes of every data type; only the tags narrow the query.
                List<BarzDrupalNode> nodes = BestOfDB.INSTANCE.
                        getNodesByTypeAndTags(RestStatic.BarzDataType.ALL, data);
                List<BarzDrupalNode> result = J.newArrayList();
                for (BarzDrupalNode node : nodes) {
                    if (node.hasLocation()) {
                        // Nodes without a location are dropped. Occurable nodes stay only if
                        // ongoing now or soon, so an event that ended yesterday is filtered out;
                        // other located nodes are always kept.
                        if (node.isOccurable()) {
                            if (BarzDataUtils.isOngoing(node, System.currentTimeMillis())
                                    || node.willBeOngoingSoon()) {
                                result.add(node);
                            }
                        } else {
                            result.add(node);
                        }
                    }
                }
                L.p("Sending msg back to handler: " + result.size()
                        + ". Filtered out from " + nodes.size());

                return result;
            }

            // Copies the nodes into a BarzPlace list because addMapFragment takes that element
            // type.
            @Override
            public void onResult(List<BarzDrupalNode> result) {
                List<Interfaces.BarzPlace> places = J.newArrayList();
                for (BarzDrupalNode node : result) {
                    places.add(node);
                }
                addMapFragment(places);
                DialogManager.hideDialogs(ViewMap.this);
            }

        }.execute(getIntent().getStringExtra("EXTRA_TAGS@com.alnenor.droid.data"));
    }

    /**
     * The same list both builds the fragment and sets its first locations; mMap is only assigned
     * here, so GPS updates stay off until a map exists.
     */
    private void addMapFragment(List<Interfaces.BarzPlace> nodes) {
        mMap = BarzMap.fromNodes(nodes);
        mMap.renderTo(A.fromId(this, R.id.MapLayout), this);
        mMap.updateLocations(nodes);
    }

    /**
     * Triggering and the GPS listener run only while resumed; pause() reverses both.
     */
    @Override
    public void onResume() {
        super.onResume();
        ServiceHelper.INSTANCE.startTriggering(this);
        TriggerService.registerGpsEventListener(this, this);
    }

    @Override
    public void onPause() {
        pause();
        super.onPause();
    }

    /**
     * Unregisters the listener before stopping triggering, so no event arrives for a stopped
     * service.
     */
    private void pause() {
        TriggerService.unregisterGpsEventListener(this);
        ServiceHelper.INSTANCE.stopTriggering(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tab_map, menu);
        return true;
    }

    @Override
    public void onGpsEvent(GpsEvent event) {
        // The badge is refreshed on every event, even for maps that then ignore it.
        NodesList.setupBadge(this, TriggerService.isGpsEnabled(this));

        // SINGLE and TRIGGERING maps keep the markers they opened with, and no map exists yet
        // before addMapFragment has run.
        if (mMap == null || MapType.SINGLE == mMapState.mapType
                || MapType.TRIGGERING == mMapState.mapType) {
            return;
        }

        Nearby nearby = event.nearbyItems;
        if (event.hasNearbyItems()) {
            List<Interfaces.BarzPlace> all = J.newArrayList();
            all.addAll(nearby.locations);
            all.addAll(nearby.events);
            all.addAll(nearby.deals);
            all.addAll(nearby.features);
            // Keeps only places whose trigger area contains the event location, drawn from all
            // four nearby categories.
            List<Interfaces.BarzPlace> allTriggering = J.newArrayList();
            for (Interfaces.BarzPlace p : all) {
                if (p.triggersAt(event.location)) {
                    allTriggering.add(p);
                }
            }
            // Only a NEARBY map gets its markers replaced; MULTIPLE and LOCATIONS maps keep their
            // list.
            if (MapType.NEARBY == mMapState.mapType) {
                mMap.updateLocations(allTriggering);
                return;
            } else if (MapType.TRIGGERING == mMapState.mapType) {
                mMap.updateLocations(allTriggering);
                return;
            }
        } else {
            // With no nearby items, any open dialog is dismissed.
            DialogManager.hideDialogs(this);
        }
    }

    @Override
    public void onMapItemClicked(PlaceOverlay item) {
        if (L.debug) {
            L.p("Clicked PlaceOverlay: " + item + ". Place: "
                + (item == null ? "NULL OVERLAY" : item.place));
        }
        // Clicks on an overlay without a place are ignored; otherwise the place id opens the
        // details screen.
        if (item != null && item.place != null) {
            ViewNodeDetails.Launcher.prepare().setNodeId(item.place.getId()).launch(this);
        }
    }

    @Override
    public void onRequestVideoPlay(Interfaces.BarzPlace item) {
        if (item != null && item.hasVideos()) {
            // Only the first video is played, even when a place has several.
            BarzVideo vid = item.getVideos().get(0);
            PlayVideo.playVideo(this, vid.videoUrl, null, PageInfo.linkFromPlace(item));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Flurry.INSTANCE.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Flurry.INSTANCE.endSession(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.postcard) {
            MainPostcardScreen.show(this, null, BarzSettings.INSTANCE.hasPostcard(),
                    BarzSettings.INSTANCE.hasFramedPhoto());
        } else if (v.getId() == R.id.passport) {
            PassportList.show(this, getIntent());
        } else if (v.getId() == R.id.info_icon) {
            More.start(this, false);
        } else if (v.getId() == R.id.icon_custom) {
            // The custom icon target is a link string from resources, parsed with a PageInfo whose
            // fields are all null.
            String link = getString(R.string.custom_icon_path);
            PageInfo fromNodesList = new PageInfo(null, null, null);
            PageInfo.parseAndStartLink(this, fromNodesList, link);
        } else if (v.getId() == R.id.triggered) {
            NodesList.onBadgeClick(this, null, null);
        } else if (v.getId() == R.id.icon_bookmark) {
            Bookmarks.show(this, null);
        }
    }
}
