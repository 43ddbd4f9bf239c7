/*
 * Shows a filterable, sortable list of content nodes for one page, with a map view that can be
 * switched to and a badge for nearby triggered locations. onCreate reads a serialized Launcher
 * from the intent, builds the views and map state, and starts a background load that picks nodes
 * by ids, by category, by passport or by type and tags. When a load ends, setupFromPlaces rebuilds
 * the adapter, the map and the sort buttons and hides the busy dialog. Location updates and GPS
 * events feed the shared static last location into the adapter. The trigger daemon feeds the badge
 * through the static handler.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.AdapterUtils;
import com.alnenor.droid.adapter.NodesAdapter;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.AppRater;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.appwidesearch.BarzSearchActivity;
import com.alnenor.droid.base.BarzMapListActivity;
import com.alnenor.droid.data.BarzDB.SortType;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BarzVideo;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DB.StateType;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.GpsEvent;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.LinkNode;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.data.PlaceItemizedOverlay;
import com.alnenor.droid.data.PlaceOverlay;
import com.alnenor.droid.data.Webform;
import com.alnenor.droid.data.uibuilders.NavigationDrawer;
import com.alnenor.droid.holder.ContestHolder;
import com.alnenor.droid.holder.DataListHolder;
import com.alnenor.droid.passport.PassportIntro;
import com.alnenor.droid.passport.PassportList;
import com.alnenor.droid.passport.data.PassportSettings;
import com.alnenor.droid.postcard.MainPostcardScreen;
import com.alnenor.droid.qr.QRActivity;
import com.alnenor.droid.rest.BarzService;
import com.alnenor.droid.rest.BestOfTriggerDaemon;
import com.alnenor.droid.rest.GetDataByIds;
import com.alnenor.droid.rest.RestHelper;
import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.service.GpsEventListener;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import io.lorberix.android.os.AsyncNoArgument;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The activity is also the listener for search edits, clicks, GPS events, map taps, sort choices,
 * location updates, service jobs and trigger queries, so all of these callbacks land on the same
 * instance fields.
 */
public class NodesList extends BarzMapListActivity implements TextWatcher, View.OnClickListener, GpsEventListener, PlaceItemizedOverlay.ItemClicked, ContestHolder.OnSortingSelectedListener, LocationListener, BarzService.BarzServiceListener, BestOfTriggerDaemon.Triggerer {

    /**
     * Set once in getDataFromIntent and read by almost every load and click path, so it must be
     * present before anything past the early return in onCreate runs.
     */
    private Launcher mLauncher;
    /**
     * Replaced with a new instance on every setupFromPlaces call, so a sort order applied to it
     * lasts only until the next load; setAdapterSorting puts it back from mLastSortType.
     */
    private NodesAdapter mAdapter;
    /**
     * Result of the latest load; it stays null until the first load completes, and
     * setDefaultSorting treats null as no single-category sort order.
     */
    private ListInfo mListInfo;

    /**
     * Set when the launcher's category names contain the configured tag; it forces AZ order in
     * setDefaultSorting for the typed lists.
     */
    private boolean mOverrideSortingRule = false;

    private DataListHolder mHolder;
    private BestOfTriggerDaemon mTriggerDaemon;

    /**
     * The sort type re-applied to each new adapter by setAdapterSorting; reload resets it, and
     * onSortingSelected or the nearby-badge click overwrite it.
     */
    private SortType mLastSortType = null;

    private MapState mMapState;

    /**
     * Static, so the last fix outlives this instance and is also read by the static onNodeClick
     * when it opens a webform.
     */
    private static Location mLastLocation;

    /**
     * Static handler that delivers the trigger daemon's results: it reads the target activity from
     * the HandlerResult and passes only MSG_GPS_DAEMON_RESULT messages on to onNearbyNominees. A
     * message with a null obj is ignored.
     */
    private static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                final HandlerResult res = (HandlerResult) msg.obj;
                final NodesList caller = (NodesList) res.caller;
                if (msg.what == Messages.MSG_GPS_DAEMON_RESULT) {
                    caller.onNearbyNominees((List<BarzDrupalNode>) res.result);
                }
            }
        }
    };

    /**
     * Interstitial built in onCreate; onPause clears its listener so an ad that finishes loading
     * after the pause is not shown.
     */
    private InterstitialAd adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the intent check, so a finished activity is still registered until
        // onDestroy removes it; that is why each teardown step in onDestroy checks for null.
        BarzService.regListener(this);

        // With no Launcher extra the activity has already called finish(), so setup stops before
        // any view, map or holder exists.
        if(getDataFromIntent()) return;

        setContentView(BarzSettings.INSTANCE.putBanerOnTop() ? R.layout.act_data_list_banner_top : R.layout.act_deals);

        // The map state has to exist before getData, because setupFromPlaces passes mMapState to
        // setMap.
        initMap();

        if(!BarzSettings.INSTANCE.shouldShowLogoOnList()){
            A.fromId(this, R.id.logo).setVisibility(View.INVISIBLE);
        }

        // The holder has to be bound before setViews and getData; reload reads the search text
        // from it.
        mHolder = DataListHolder.fromActivity(this);

        mHolder.setKeys(this, mLauncher.adKey, mLauncher.interstitialKey);
        // The returned ad shows itself as soon as it loads, through the listener set in
        // setupAdsInterstitial.
        adView = setupAdsInterstitial(this, mLauncher.interstitialKey);

        setViews();
        // Starts the first load behind a busy dialog; the dialog is hidden in setupFromPlaces once
        // the nodes arrive.
        getData();

        final HandlerMessenger msgngr = HandlerMessenger.make(this, this, mHandler);
        // The daemon reports through the messenger built on mHandler, and its results end up in
        // onNearbyNominees on this instance.
        mTriggerDaemon = new BestOfTriggerDaemon(msgngr, this);
        mTriggerDaemon.start();

        // Handles taps on the nearby badge: it copies the daemon's triggered nodes. An empty copy
        // shows an info dialog; otherwise the list is rebuilt from just those nodes, the map is
        // rebuilt by force and shown, and the sorter icon switches to MAP.
        final View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mTriggerDaemon != null){
                    final List<BarzDrupalNode> list = J.newArrayList();
                    list.addAll(mTriggerDaemon.getTriggered());
                    if(list.size() == 0){
                        final Context context = NodesList.this;
                        DialogManager.showSimpleInfoDialog(context, context.getString(R.string.information), context.getString(R.string.no_nearby_locations_have_triggered_));
                    }else{
                        // With this resource flag set, MAP becomes the remembered sort, so
                        // setAdapterSorting keeps the map shown when the list is rebuilt.
                        if(getResources().getBoolean(R.bool.nearby_locations_opens_in_map)){
                            mLastSortType = SortType.MAP;
                        }
                        setupFromPlaces(list);
                        setMap(mMapState, list, true);
                        showMap(mHolder);
                        DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.MAP);
                    }
                }
            }
        };

        if(! BarzSettings.INSTANCE.hasCustomIcon()){
            final View mView = A.fromId(this, R.id.icon_custom);
            if(mView != null){
                mView.setVisibility(View.GONE);
            }
        }

        if(! getResources().getBoolean(R.bool.has_passport_icons_in_toolbar)){
            final View mView = A.fromId(this, R.id.passport);
            if(mView != null){
                mView.setVisibility(View.GONE);
            }
        }

        // A view holds a single click listener, and these calls come after setViews, so they take
        // over both views; that is why their branch in onClick is empty.
        A.fromId(this, R.id.txtCount).setOnClickListener(onclick);
        A.fromId(this, R.id.triggered).setOnClickListener(onclick);

        NavigationDrawer.setup(this, mLauncher.getShowNavigationDrawer());
    }

    /**
     * Updates the badge count from the daemon's nominees; a null list counts as zero, and nothing
     * happens once the daemon is gone.
     */
    protected void onNearbyNominees(List<BarzDrupalNode> nominees) {
        if(mTriggerDaemon == null){
            return ;
        }
        if(nominees == null){
            Campaigns.setupBadge(this, mTriggerDaemon, 0);
        }else{
            Campaigns.setupBadge(this, mTriggerDaemon, nominees.size());
        }
    }

    /**
     * Returns null when there is no activity, when the key is empty, or when ads or interstitials
     * are turned off in settings. Otherwise it starts an ad request, adding the last known
     * location when location-aware ads are on and one exists.
     */
    public static InterstitialAd setupAdsInterstitial(Activity root, String interstitialKey) {
        if(root == null){
            return null;
        }

        InterstitialAd adView = null;

        if (!DataUtils.isEmpty(interstitialKey) && BarzSettings.INSTANCE.shouldShowAds() && BarzSettings.INSTANCE.shouldShowInterstitialAds()) {
            final boolean dfp = BarzSettings.INSTANCE.hasDfpAds();
            L.p("Setting up interstitial ad with ID: " + interstitialKey + " #ADID# DFP? " + dfp);
            AdRequest.Builder adBuilder = new AdRequest.Builder();

            if(BarzSettings.INSTANCE.supportsLocationAwareAds() && TriggerService.getLastKnownLocation() != null){
                adBuilder.setLocation(TriggerService.getLastKnownLocation());
            }

            // The child-directed tag is set to 1 only when the resource reads exactly "true" and
            // to 0 only when it reads exactly "false"; any other value leaves the tag out.
            Bundle extrasBundle = new Bundle();
            if(root.getResources().getString(R.string.admob_coppa_compliance).equals("true")){
                extrasBundle.putInt("tag_for_child_directed_treatment", 1);
            }
            if(root.getResources().getString(R.string.admob_coppa_compliance).equals("false")){
                extrasBundle.putInt("tag_for_child_directed_treatment", 0);
            }

            AdMobExtras extras = new AdMobExtras(extrasBundle);
            adBuilder.addNetworkExtras(extras);

            adView = new InterstitialAd(root);
            adView.setAdUnitId(interstitialKey);
            final InterstitialAd ad = adView;

            // The ad shows itself as soon as it loads, with no separate show call.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    ad.show();
                }
            });
            adView.loadAd(adBuilder.build());
        }

        return adView;
    }

    /**
     * Wires search edits to reload, routes the toolbar buttons to onClick, and opens the sort
     * options from the sorter button.
     */
    private void setViews() {
        mHolder.search.addTextChangedListener(this);
        A.hideKeyboardOnEnter(mHolder.search);
        A.setOnClickListeners(this, mHolder.tagSelector, mHolder.downloadButton, mHolder.textCount, mHolder.triggered, mHolder.postcardCamera, mHolder.appWideSearch, mHolder.refresh, mHolder.customIcon, mHolder.passport);

        // The bookmark icon is either made active or hidden, depending on whether bookmarks are
        // enabled.
        if(BarzSettings.INSTANCE.hasBookmarks()){
            A.fromId(this, R.id.icon_bookmark).setOnClickListener(this);
        }else{
            A.fromId(this, R.id.icon_bookmark).setVisibility(View.GONE);
        }

        mHolder.setOnSortingSelectedListener(this);
        mHolder.sorter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHolder.showSortingOptions(NodesList.this);
            }
        });
    }

    /**
     * Returns true after calling finish() when the intent carries no Launcher, so onCreate can
     * stop at once.
     */
    private boolean getDataFromIntent() {
        if (!getIntent().hasExtra(Launcher.EXTRA)) {
            finish();
            return true;
        }

        mLauncher = (Launcher) getIntent().getSerializableExtra(Launcher.EXTRA);

        final String excludeSortingRuleTag = getString(R.string.default_sorting_if_has_tags);
        // Case-insensitive substring test. For example, tag "Spa" against category names
        // "Hotels,spa" gives "hotels,spa" contains "spa", so the sorting override is switched on.
        // An empty tag or empty names leave it off.
        if(DataUtils.notEmpty(excludeSortingRuleTag) && DataUtils.notEmpty(mLauncher.categoryNames) && mLauncher.categoryNames.toLowerCase(Locale.ENGLISH).contains(excludeSortingRuleTag.toLowerCase(Locale.ENGLISH))){
            mOverrideSortingRule = true;
        }

        return false;
    }

    /**
     * Builds the map only when forced or when the state says it needs setup. Nodes without a
     * location are skipped, and repeats are found with indexOf, which uses node equality. For
     * input [A, B, A2] where A2 equals A, the map gets [A, B], and A is tagged "duplicate" so that
     * onMapNodeClick opens a list for it instead of details.
     */
    public static void setMap(MapState state, List<BarzDrupalNode> nodes, boolean force) {
        if(force || state.needsSetup()){
            final List<BarzDrupalNode> placesForMap = J.newArrayList();
            for (BarzDrupalNode place : nodes) {
                if (place.hasLocation()) {
                    final int index = placesForMap.indexOf(place);
                    if (index == -1) {
                        placesForMap.add(place);
                    } else {
                        final BarzDrupalNode bdn = placesForMap.get(index);
                        bdn.setTag("duplicate", true);
                    }
                }
            }
            state.setupV2(placesForMap);
        }
    }

    /**
     * Rebuilds everything that depends on the node list. It expects mListInfo to be set already
     * for the suggested-sorter check, and each load's onResult assigns it first.
     */
    private void setupFromPlaces(List<BarzDrupalNode> places) {
        setMap(mMapState, places, false);
        mHolder.setMixedSortingButtons(places, mListInfo.shouldShowSuggestedSorter());

        // A fresh adapter is made for every list, so the sort order and the trigger lookup are
        // attached again straight after.
        mAdapter = new NodesAdapter(this, places);
        mAdapter.setTriggerer(this);

        setListAdapter(mAdapter);
        // Re-applies the remembered sort to the new adapter before the user location is set on it.
        setAdapterSorting();
        mAdapter.setUserLocation(mLastLocation);

        DialogManager.hideDialogs(this);

        // The empty view is shown only when the node list is empty and hidden otherwise.
        final View emptyView = findViewById(android.R.id.empty);
        if (places.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the nodes listed in the launcher's ids for its single type, narrows them to the zoom
     * span if one is given, and attaches category info. onResult then stores the result and
     * rebuilds the list.
     */
    private void getForIds() {
        final AsyncNoArgument<ListInfo> async = new AsyncNoArgument<NodesList.ListInfo>() {

            @Override
            public void onResult(ListInfo result) {
                mListInfo = result;
                setupFromPlaces(result.nodes);
            }

            @Override
            public ListInfo work() {
                final ListInfo listInfo = new ListInfo();
                listInfo.nodes.addAll(GetDataByIds.getNodesForIds(mLauncher.singleType, mLauncher.ids));

                if(DataUtils.isNotEmpty(mLauncher.zoomSpan)){
                    listInfo.nodes = DataUtils.filterForZoomSpan(mLauncher.zoomSpan, listInfo.nodes);
                }
                getSingleCategoryInfo(listInfo);
                return listInfo;
            }
        };
        async.execute();
    }

    /**
     * Fills in the category only for single-category launches; a missing category is logged and
     * leaves category null, which turns off single-category sorting and the suggested sorter.
     */
    private void getSingleCategoryInfo(ListInfo listInfo){
        if (mLauncher.singleCategory) {
            listInfo.category = BestOfDB.INSTANCE.getNode(mLauncher.categoryId);
            if(listInfo.category != null){
                L.p("Single Category. Must support List ordering. Sort Order is: %s.", listInfo.category.getSortOrderWithHint());
            }else{
                L.p("Could not get single category.");
            }
        }
    }

    /**
     * Used for the first load; refreshes go through getDataSilently, so no second busy dialog is
     * opened.
     */
    private void getData() {
        DialogManager.showSimpleBusyDialog(this, R.string.busy_title, R.string.busy_getting_data);
        getDataSilently();
    }

    /**
     * Lists launched with ids always load those ids; every other launch rebuilds from the local
     * database through reload.
     */
    private void getDataSilently(){
        if(mLauncher.isForIds()){
            getForIds();
        }else{
            reload();
        }
    }

    /**
     * Works out the default sort before loading. On the first load mListInfo is still null, so any
     * sort order taken from a single category only comes in later, through setAdapterSorting.
     */
    private void reload() {
        mLastSortType = setDefaultSorting();

        // Loyalty card lists open the passport intro first when the user has not registered.
        if (mLauncher.singleType == BarzDataType.LOYALTYCARD && !PassportSettings.INSTANCE.hasRegistered()) {
            PassportIntro.show(this);
        }

        // The filter is read before the load starts. An empty filter keeps every node, because
        // every title contains "". For example, "  Bar " becomes "bar", which keeps the title
        // "Sports Bar".
        final String filter = mHolder.search.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        final AsyncNoArgument<ListInfo> async = new AsyncNoArgument<NodesList.ListInfo>() {

            @Override
            public void onResult(ListInfo result) {
                mListInfo = result;
                setupFromPlaces(result.nodes);
            }

            @Override
            public ListInfo work() {
                final ListInfo info = new ListInfo();
                getSingleCategoryInfo(info);

                // Chooses the node source: the category's children for single-category launches,
                // passport nodes when the included types are "passport" in any case, otherwise
                // nodes by type and category names.
                if (mLauncher.singleCategory) {
                    info.nodes.addAll(BestOfDB.INSTANCE.getNodesByCategoryId(mLauncher.categoryId, mLauncher.typesInc, mLauncher.typesExc, mLauncher.catsInc, mLauncher.catsExc));
                } else if ("passport".equalsIgnoreCase(mLauncher.typesInc)) {
                    info.nodes.addAll(BestOfDB.INSTANCE.getPassportRelatedNodes());
                } else {
                    info.nodes.addAll(BestOfDB.INSTANCE.getNodesByTypeAndTags(mLauncher.singleType, mLauncher.categoryNames, mLauncher.typesInc, mLauncher.typesExc));
                }

                if(DataUtils.isNotEmpty(mLauncher.zoomSpan)){
                    info.nodes = DataUtils.filterForZoomSpan(mLauncher.zoomSpan, info.nodes);
                }

                // Removes nodes the database considers past before the title filter runs, so
                // neither the list nor the map shows them.
                BestOfDB.INSTANCE.removeNodesByOccurablePastDays(info.nodes);
                for (Iterator<BarzDrupalNode> it = info.nodes.iterator(); it.hasNext(); ) {
                    if (!it.next().getTitle().toLowerCase(Locale.ENGLISH).contains(filter)) it.remove();
                }
                return info;
            }
        };

        async.execute();
    }

    /**
     * The map always starts in DUMP state and shows locations, keyed by the launcher's category
     * id.
     */
    private void initMap() {
        mMapState = new MapState(this, this, mLauncher.categoryId);
        mMapState.init();
        mMapState.state = StateType.DUMP;
        mMapState.mapType = ViewMap.MapType.LOCATIONS;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        // Every list shares the common menu; onOptionsItemSelected passes all choices to
        // BarzEngine and always reports them as handled.
        getMenuInflater().inflate(R.menu.common, menu1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BarzEngine.handledCommonMenu(item, this);
        return true;
    }

    /**
     * Each teardown step checks for null because onCreate may have stopped right after the intent
     * check. The listener registered first in onCreate is removed last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mTriggerDaemon != null) {
            mTriggerDaemon.destroy();
        }
        DialogManager.hideDialogs(this);
        AdapterUtils.closeAdapter(mAdapter);

        if (mHolder != null) {
            mHolder.onDestroy();
        }
        if (mAdapter != null) {
            mAdapter.close();
        }
        if (mMapState != null) {
            mMapState.destroy();
        }

        BarzService.remListener(this);
    }

    /**
     * Undoes onResume: it drops this activity's location updates and the daemon's, and detaches
     * the ad listener so a late-loading interstitial does not pop up.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(adView != null){
            adView.setAdListener(null);
        }

        AppRater.INSTANCE.onPause(this);

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(this);

        if(mTriggerDaemon != null){
            mTriggerDaemon.stopLocationUpdates();
        }
    }

    /**
     * Asks each enabled provider for updates every 5000 ms or 10 m, and feeds its last known fix
     * in at once. A null fix leaves the stored location unchanged. The badge is restored from the
     * daemon's static triggered count.
     */
    @Override
    public void onResume() {
        super.onResume();

        AppRater.INSTANCE.onResume(this);

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
            onLocationChanged(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
        if(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
            onLocationChanged(manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }

        if(mTriggerDaemon != null){
            mTriggerDaemon.startLocationUpdates();
            Campaigns.setupBadge(this, mTriggerDaemon, BestOfTriggerDaemon.triggeredCount);
        }

        BestOfUtils.refreshDataFromServer();
    }

    /**
     * Routes a tapped node by its type. A category opens a new single-category asset list for that
     * category, campaigns, links, webforms and games go to their own screens, and every other type
     * logs a transition event and opens node details.
     */
    public static void onNodeClick(Context context, BarzDrupalNode node, String from, String page, SortType sortType) {
        L.p("Node Type is: " + node.getType());
        if (BarzDataType.CATEGORY == node.getType()) {
            // Commas in the title are replaced by "%2C" before it becomes the category name, so
            // "Food, Drink" becomes "Food%2C Drink". The container uses the node's nid and the raw
            // URL uses its id.
            Launcher.prepare()
            .setCategoryNames(node.getTitle().replace(",", "%2C"))
            .setPage(page)
            .setDataType(BarzDataType.ASSET)
            .setSingleCategory()
            .setContainerId(node.getNid())
            .setRawUrl("barz://categories?category_id=" + node.getId())
            .setSortType(sortType)
            .launch(context);
        }else if(BarzDataType.CAMPAIGN == node.getType()) {
            Contests.show(context, node);
        }else if(BarzDataType.LINK == node.getType()){
            LinkNode.show(context, node);
        }else if(BarzDataType.WEBFORM == node.getType()){
            Webform.show(context, node, mLastLocation);
        }else if(BarzDataType.GAME == node.getType()){
            ViewNodeDetails.Launcher.prepare()
            .setNodeId(node.getId())
            .setPage(page)
            .launch(context, ViewNodeDetailsGame.class);
        }else {
            final String to = PageInfo.linkFromPlace(node);
            Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_ui_transition)
            .setParam("path", PageInfo.pathFromData(to, from))
            .setParam("destination", to)
            .fire();

            ViewNodeDetails.Launcher.prepare()
            .setNodeId(node.getId())
            .setPage(page)
            .launch(context);
        }
    }

    /**
     * Ignores positions with no node. With the gallery setting on, the row's bitmap is saved as
     * the thumbnail before the node opens.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long itemId) {
        final BarzDrupalNode node = mAdapter.getItem(position);
        if (node != null) {

            if(BarzSettings.INSTANCE.hasMorrisGallery()){
                final Bitmap bitmap = mAdapter.getBitmapFromView(view);
                BarzApp.INSTANCE.setThumbBitmap(bitmap);
            }

            final String from = PageInfo.linkFromData(node.getType(), mLauncher.categoryNames, mLauncher.categoryId);
            onNodeClick(this, node, from, mLauncher.page, mLauncher.sortType);
        }
    }

    /**
     * Every finished edit of the search box runs a full reload with the new filter.
     */
    public void afterTextChanged(Editable s) {
        reload();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void onClick(View v) {
        if (v.getId() == R.id.txtCount || v.getId() == R.id.triggered) {

        } else if (v.getId() == R.id.postcard) {
            MainPostcardScreen.show(this, mLauncher.page, BarzSettings.INSTANCE.hasPostcard(), BarzSettings.INSTANCE.hasFramedPhoto());

        } else if (v.getId() == R.id.wide_search) {
            BarzSearchActivity.show(this, -1L, StateType.DUMP, null, null, mLauncher.page, null, "barz://page/" + mLauncher.page);

        } else if (v.getId() == R.id.icon_bookmark) {
            Bookmarks.show(this, StateType.DUMP);

        } else if (v.getId() == R.id.refresh) {
            v.setEnabled(false);
            DialogManager.showSimpleBusyDialog(this, R.string.loading____, R.string.refreshing_in_list_view, false);
            final List<BarzDrupalNode> nodes = mAdapter.getItems();
            final StringBuilder sb = new StringBuilder();
            for(BarzDrupalNode node : nodes){
                if(node.isOngoingGame()){
                    sb.append(node.getId());
                    sb.append('|');
                }
            }
            if(sb.length() > 0){
                final String pipedNodeIds = sb.substring(0, sb.length() - 1);
                L.p("Getting fresh data for: " + pipedNodeIds);
                RestHelper.INSTANCE.getNodesByIds(this, pipedNodeIds);
                return;
            }

            // With no ongoing games there is nothing to fetch, so the button and dialog are reset
            // straight away.
            v.setEnabled(true);
            DialogManager.hideDialogs(this);

        } else if (v.getId() == R.id.icon_custom){
            // The custom icon's link comes from a string resource and is resolved against this
            // page and the current map state.
            final PageInfo mPageInfo = new PageInfo(mLauncher.page, this, mMapState.state);
            final String link = getString(R.string.custom_icon_path);
            PageInfo.parseAndStartLink(this, mPageInfo, link);

        } else if(v.getId() == R.id.passport) {
            PassportList.show(this, mLauncher.adKey, mLauncher.interstitialKey, false);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 1234 is treated as a QR scan; its text is read from
        // the "intentqrdata" extra.
        if(requestCode == 1234){
            if(resultCode == Activity.RESULT_OK){
                final String qrCode = data.getStringExtra("intentqrdata");
                L.p("Received QR code: " + qrCode);
                QRActivity.handleInternalQRScan(this, qrCode);
            }
        }
    }

    /**
     * The badge shows "X" when GPS is off. When GPS is on it is hidden for a count of zero or less
     * and otherwise shows the service's triggered count, for example "3".
     */
    public static void setupBadge(Activity context, boolean isGpsEnabled) {
        L.p("setupBadge: for: " + context + ", isGpsEnabled: " + isGpsEnabled);

        final TextView tv = (TextView) A.fromId(context, R.id.txtCount);
        if (isGpsEnabled) {
            if (TriggerService.triggeredLocations <= 0) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setText(String.valueOf(TriggerService.triggeredLocations));
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            tv.setText("X");
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only NearbyItems events can move the stored location. The badge is refreshed for every
     * event, whatever its type.
     */
    @Override
    public void onGpsEvent(GpsEvent event) {
        switch (event.type) {
        case NearbyItems:
            if (event.location != null) {
                final float d = DataUtils.distance(mLastLocation, event.location);
                // A new fix is kept when none was stored yet or when it is more than 5 away by
                // DataUtils.distance, which avoids re-sorting the list on small jitter.
                if (mLastLocation == null || d > 5) {
                    mLastLocation = event.location;
                    if (mAdapter != null && mLastLocation != null) {
                        mAdapter.setUserLocation(event.location);
                    }
                }
            }
            break;
        default:
            break;
        }

        setupBadge(this, event.gpsEnabled);
    }

    /**
     * With GPS off it explains why, with no triggered locations it says so, and otherwise it
     * refreshes the badge and opens the triggering map.
     */
    public static void onBadgeClick(Activity context, StateType state, String page) {
        if (!TriggerService.isGpsEnabled(context)) {
            DialogManager.showSimpleInfoDialog(context, context.getString(R.string.location_services_disabled), context.getString(R.string.location_sevices_disabled_explanation));
        }else if (TriggerService.triggeredLocations <= 0) {
            DialogManager.showSimpleInfoDialog(context, context.getString(R.string.information), context.getString(R.string.no_nearby_locations_have_triggered_));
        }else{
            setupBadge(context, TriggerService.isGpsEnabled(context));
            ViewMap.showTriggering(context, state, page);
        }
    }

    /**
     * Returns the sort to remember, in this order of priority: the launcher's explicit sort, then
     * the single category's order from the last load, then a default for each type. Adapter
     * changes happen only when an adapter already exists. Returns null for single-category
     * launches or launches with no type.
     */
    private SortType setDefaultSorting() {
        L.p("Launcher Sorting Type: " + mLauncher.sortType + " for " + mLauncher.singleType);

        final SortType lastSortType;
        // A launcher sort is returned even when there is no adapter yet; setAdapterSorting applies
        // it once the list is built.
        if(mLauncher.sortType != null) {
            if(mAdapter != null) {
                switch (mLauncher.sortType) {
                case AZ:
                    mAdapter.setAz();
                    DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.AZ);
                    break;
                case NEAREST:
                    mAdapter.setNearest();
                    DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.NEAREST);
                    break;
                case DATE:
                    mAdapter.setDate();
                    DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.DATE);
                    break;
                case RANDOM:
                    mAdapter.setRandom();
                    break;
                case MAP:
                    setSortingOptions(this, SortType.MAP, mHolder, mAdapter, mMapState, null);
                    break;
                case PASSPORT:
                    mAdapter.setPassport();
                    DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.PASSPORT);
                    break;
                default:
                    break;
                }
            }
            lastSortType = mLauncher.sortType;
        }else{
            final SortType singleCategory = mListInfo == null ? null : mListInfo.getSingleCategorySortType();
            if(singleCategory != null){
                lastSortType = singleCategory;
            }else{
                if (mLauncher.singleType != null && ! mLauncher.singleCategory) {
                    switch (mLauncher.singleType) {
                    case FEATURE:
                        // With the override on, AZ is only returned here, and the adapter and icon
                        // get it later in setAdapterSorting. The same holds for the other typed
                        // cases.
                        if(mOverrideSortingRule){
                            lastSortType = SortType.AZ;
                        }else{
                            // Returning RANDOM leaves the icon unchanged here; setAdapterSorting
                            // later reaches RANDOM through its fallback branch.
                            if(getResources().getBoolean(R.bool.random_sort_features)){
                                lastSortType = SortType.RANDOM;
                            }else{
                                if(mAdapter != null){
                                    mAdapter.setAz();
                                }
                                DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.AZ);
                                lastSortType = SortType.AZ;
                            }
                        }
                        break;
                    case DEAL:
                        if(mOverrideSortingRule){
                            lastSortType = SortType.AZ;
                        }else{
                            if(getResources().getBoolean(R.bool.random_sort_deals)){
                                lastSortType = SortType.RANDOM;
                            }else{
                                if(mAdapter != null){
                                    mAdapter.setDate();
                                }
                                DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.DATE);
                                lastSortType = SortType.DATE;
                            }
                        }
                        break;
                    case EVENT:
                        if(mOverrideSortingRule){
                            lastSortType = SortType.AZ;
                        }else{
                            if(getResources().getBoolean(R.bool.random_sort_events)){
                                lastSortType = SortType.RANDOM;
                            }else{
                                if(mAdapter != null){
                                    mAdapter.setDate();
                                }
                                DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.DATE);
                                lastSortType = SortType.DATE;
                            }
                        }
                        break;
                    case LOCATION:
                        if(mOverrideSortingRule){
                            lastSortType = SortType.AZ;
                        }else{
                            if(getResources().getBoolean(R.bool.random_sort_locations)){
                                lastSortType = SortType.RANDOM;
                            }else{
                                if(mAdapter != null){
                                    mAdapter.setNearest();
                                }
                                DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.NEAREST);
                                lastSortType = SortType.NEAREST;
                            }
                        }
                        break;
                    case MANIFEST:
                        if(mOverrideSortingRule){
                            lastSortType = SortType.AZ;
                        }else{
                            if(getResources().getBoolean(R.bool.random_sort_manifests)){
                                lastSortType = SortType.RANDOM;
                            }else{
                                if(mAdapter != null){
                                    mAdapter.setAz();
                                }
                                DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.AZ);
                                lastSortType = SortType.AZ;
                            }
                        }
                        break;
                    case GAME:
                        if(mOverrideSortingRule){
                            lastSortType = SortType.AZ;
                        }else{
                            if(mAdapter != null){
                                mAdapter.setGame();
                            }
                            DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.GAME);
                            lastSortType = SortType.GAME;
                        }
                        break;
                    default:
                        if(mAdapter != null) {
                            mAdapter.setAz();
                        }
                        DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.AZ);
                        lastSortType = SortType.AZ;
                        break;
                    }
                }else{
                    // No type, or a single-category launch, gives no default, so the adapter keeps
                    // its own order.
                    lastSortType = null;
                }
            }
        }
        return lastSortType;
    }

    /**
     * Applies the remembered sort to a newly built adapter. Types without their own branch, such
     * as RANDOM, GAME or null, are worked out again through setDefaultSorting, which now sees the
     * loaded mListInfo. For example, a single category whose sort order is SUGGESTED reaches
     * setSortingOptions with that category.
     */
    private void setAdapterSorting(){
    	L.p("Setting adapter sorting to: %s.", mLastSortType);
    	if(mAdapter != null){
    		if(SortType.AZ == mLastSortType){
    			mAdapter.setAz();
    			DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.AZ);
    		}else if(SortType.DATE == mLastSortType){
    			mAdapter.setDate();
    			DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.DATE);
    		}else if(SortType.NEAREST == mLastSortType){
    			mAdapter.setNearest();
    			DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.NEAREST);
    		}else if(SortType.PASSPORT == mLastSortType){
    			mAdapter.setPassport();
    			DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.PASSPORT);
    		}else if(SortType.LINKS == mLastSortType){
    		    mAdapter.setLinks();
                DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.LINKS);
    		}else if(SortType.MAP == mLastSortType){
    			showMap(mHolder);
    			DataListHolder.setIconFromSortType(NodesList.this, mHolder.sorter, SortType.MAP);
    		}else{
    		    mLastSortType = setDefaultSorting();
    		    if(mLastSortType != null){
    		        setSortingOptions(this, mLastSortType, mHolder, mAdapter, mMapState, mListInfo.category);
    		    }
    		}
    	}
    }

    /**
     * A node tagged "duplicate" by setMap opens a list launched with its nid as ids, so every node
     * sharing that place is listed; any other node opens its details directly.
     */
    public static void onMapNodeClick(Context context, BarzDrupalNode node) {
        if (context != null && node != null) {
            final boolean repeatingHint = node.hasTag("duplicate") ? node.getTag("duplicate", Boolean.class) : false;
            if(repeatingHint){
                Launcher.prepare()
                .setIds(String.valueOf(node.getNid()))
                .setDataType(node.getType())
                .launch(context);
            }else{
                ViewNodeDetails.Launcher.prepare()
                .setNodeId(node.getNid())
                .launch(context);
            }
        }
    }

    @Override
    public void onMapItemClicked(PlaceOverlay item) {
        final BarzDrupalNode node = BarzDrupalNode.fromPlace(item.place);
        onMapNodeClick(this, node);
    }

    /**
     * Plays only the first video of a place, and only when it has videos.
     */
    @Override
    public void onRequestVideoPlay(Interfaces.BarzPlace item) {
        if (item != null && item.hasVideos()) {
            PlayVideo.playVideo(this, ((BarzVideo) item.getVideos().get(0)).videoUrl, mMapState.state, PageInfo.linkFromPlace(item));
        }
    }

    /**
     * The switcher holds the list as child 0 and the map as child 1; each helper moves only when
     * the other child is showing.
     */
    private static void showList(DataListHolder holder) {
        if (holder.switcher.getDisplayedChild() == 1) {
            holder.switcher.showPrevious();
        }
    }

    private static void showMap(DataListHolder holder) {
        L.p("Switching to next: " + holder.switcher.getDisplayedChild());
        if (holder.switcher.getDisplayedChild() == 0) {
            holder.switcher.showNext();
        }
    }

    /**
     * Does nothing when the type or adapter is null. MAP rebuilds the map by force from the
     * adapter's current items. Every other type shows the list and reorders the adapter. The
     * sorter icon is updated for any type, even one without a case.
     */
    public static void setSortingOptions(Context context, SortType type, DataListHolder holder, NodesAdapter adapter, MapState mMapState, BarzDrupalNode category) {
        if (type != null && adapter != null) {
            switch (type) {
            case AZ:
                showList(holder);
                adapter.setAz();
                break;
            case NEAREST:
                showList(holder);
                adapter.setNearest();
                break;
            case DATE:
                showList(holder);
                adapter.setDate();
                break;
            case RANDOM:
                showList(holder);
                adapter.setRandom();
                break;
            case MAP:
                setMap(mMapState, adapter.getItems(), true);
                showMap(holder);
                break;
            case PASSPORT:
                showList(holder);
                adapter.setPassport();
                break;
            case GAME:
                showList(holder);
                adapter.setGame();
                break;
            case TYPE:
                showList(holder);
                adapter.setType();
                break;
            case SUGGESTED:
            	showList(holder);
            	adapter.setCategoryOrder(category);
            	break;
            case LINKS:
                showList(holder);
                adapter.setLinks();
                break;
            }

            DataListHolder.setIconFromSortType(context, holder.sorter, type);
        }
    }

    /**
     * Remembered so that the next rebuild after a search edit or refresh keeps the user's choice.
     */
    public void onSortingSelected(SortType type) {
        mLastSortType = type;
        L.p("Sorting by " + type);
        setSortingOptions(this, type, mHolder, mAdapter, mMapState, mListInfo.category);
    }

    /**
     * The location is stored only once an adapter exists, and a null fix keeps the previous one.
     * The adapter is given the stored value in both cases.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (mAdapter != null) {
            if(location != null){
                mLastLocation = location;
            }
            mAdapter.setUserLocation(mLastLocation);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Reloads without a busy dialog once the service reports a job done, and re-enables the
     * refresh button that onClick disabled.
     */
    @Override
    public void onJobDone(int whatJob, Object result) {
        getDataSilently();
        if(mHolder != null && mHolder.refresh != null){
            mHolder.refresh.setEnabled(true);
        }
    }

    /**
     * With no daemon, no node counts as triggering.
     */
    @Override
    public boolean isTriggering(BarzDrupalNode node) {
        return mTriggerDaemon == null ? false : mTriggerDaemon.isTriggering(node);
    }

    /**
     * The nodes from one load, plus the category node when the launch was single-category; a null
     * category means the list is not a single-category list.
     */
    public static final class ListInfo{
        public List<BarzDrupalNode> nodes = J.newArrayList();
        public BarzDrupalNode category;

        public boolean isShowingSingleCategoryList(){
            return category != null;
        }

        /**
         * True only for a single-category list whose category also allows the suggested option.
         */
        public boolean shouldShowSuggestedSorter(){
        	boolean isSingleCategory = isShowingSingleCategoryList();
        	if(isSingleCategory){
        		final boolean shouldInclude = category.shouldIncludeSuggestedOption();
        		isSingleCategory = isSingleCategory && shouldInclude;
        		L.p("This list will show Suggested: %b. (%b, %b)", isSingleCategory, isShowingSingleCategoryList(), shouldInclude);
        	}
        	return isSingleCategory;
        }

        public SortType getSingleCategorySortType(){
            return isShowingSingleCategoryList() ? category.getSortOrder() : null;
        }
    }

    /**
     * Serializable builder that carries all launch options for a NodesList screen through an
     * intent extra. Fields left unset stay null or false, except showSticky, which defaults to
     * true.
     */
    public static class Launcher implements Serializable {
        private static final String EXTRA = "EXTRA_LAUNCHER@com.alnenor.droid.data";

        public BarzDataType singleType;
        public String page;
        public String categoryNames;
        public long categoryId;
        public String rawUrl;
        public SortType sortType;
        public boolean singleCategory;
        public String splash;
        public String adKey;
        public String interstitialKey;
        public String typesInc;
        public String typesExc;
        public String catsInc;
        public String catsExc;
        public String ids;
        public String zoomSpan;
        public boolean showSticky = true;
        public boolean showNavigationDrawer = false;

        private Launcher() {
        }

        public static Launcher prepare() {
            return new Launcher();
        }

        public Launcher setZoomSpan(String zS){
            zoomSpan = zS;
            return this;
        }

        public Launcher setShowSticky(boolean sticky){
            showSticky = sticky;
            return this;
        }

        public Launcher setShowNavigationDrawer(boolean d){
            showNavigationDrawer = d;
            return this;
        }

        public boolean getShowNavigationDrawer(){
            return showNavigationDrawer;
        }

        public Launcher setSplash(String splash) {
            this.splash = splash;
            return this;
        }

        /**
         * The no-argument form only ever turns single-category mode on; use the boolean form to
         * turn it off.
         */
        public Launcher setSingleCategory() {
            singleCategory = true;
            return this;
        }

        public Launcher setSingleCategory(boolean singleCategory) {
            this.singleCategory = singleCategory;
            return this;
        }

        public Launcher setContainerId(long parentId) {
            categoryId = parentId;
            return this;
        }

        public Launcher setCategoryNames(String categories) {
            categoryNames = categories;
            return this;
        }

        public Launcher setTypesInc(String t){
            typesInc = t;
            return this;
        }

        public Launcher setTypesExc(String t){
            typesExc = t;
            return this;
        }

        public Launcher setCatsInc(String t){
            catsInc = t;
            return this;
        }

        public Launcher setCatsExc(String t){
            catsExc = t;
            return this;
        }

        public Launcher setDataType(BarzDataType type) {
            singleType = type;
            return this;
        }

        public Launcher setPage(String page) {
            this.page = page;
            return this;
        }

        public Launcher setRawUrl(String rawUrl) {
            this.rawUrl = rawUrl;
            return this;
        }

        public Launcher setSortType(SortType sortType) {
            this.sortType = sortType;
            return this;
        }

        public Launcher setIds(String ids) {
            this.ids = ids;
            return this;
        }

        /**
         * Without a splash it starts NodesList directly with itself as the extra; with a splash it
         * hands itself to Intro.show instead.
         */
        public void launch(Context context) {
            if (DataUtils.isEmpty(splash)) {
                final Intent intent = new Intent(context, NodesList.class);
                intent.putExtra(EXTRA, this);
                context.startActivity(intent);
            } else {
                Intro.show(context, this);
            }
        }

        /**
         * A non-empty ids string sends loading down the ids path instead of reload.
         */
        public boolean isForIds() {
            return DataUtils.notEmpty(ids);
        }

        public Launcher setBannerKey(String adKey) {
            this.adKey = adKey;
            return this;
        }

        public Launcher setInterstitialKey(String interstitialKey) {
            this.interstitialKey = interstitialKey;
            return this;
        }

        /**
         * Once the splash is cleared, the next launch call starts NodesList directly.
         */
        public void clearSplash() {
            this.splash = null;
        }
    }
}
