/*
 * Lets the user pick a nominee from a locally loaded list and returns the pick to the calling
 * activity, optionally mixing in Google Places results found near the device. onCreate starts a
 * job for every nominee except the filtered ids, and onData builds the adapter and an attribution
 * footer. Each text change filters the adapter at once and schedules a delayed Places search; each
 * location fix schedules one too. The static handler routes Places results and the delayed search
 * back to the activity that posted them. Tapping a row sets RESULT_OK with the chosen item and
 * finishes.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.NomineeablesAdapter;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.base.BaseBestOfListActivity;
import com.alnenor.droid.data.BarzData;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfWorker;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.GooglePlacesResult;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.Nomineeable;
import com.alnenor.droid.rest.GooglePlacesDaemon;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

import java.util.List;

/**
 * Utility activity for searching for a nominee and returning it to the caller.
 */
public class SelectNominee extends BaseBestOfListActivity implements LocationListener {
    /**
     * Created in onData and set back to null in onDestroy; onGooglePlacesData and onListItemClick
     * do nothing while it is null.
     */
    private NomineeablesAdapter mAdapter;
    private EditText mQuery;
    /**
     * Built once in onData as the list footer; it shows the HTML attribution text that comes with
     * Places results.
     */
    private WebView mWebView;

    // Google Places API support
    private static Handler googlePlacesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                // Messages without a HandlerResult are dropped.
                if (msg.obj != null && msg.obj instanceof HandlerResult) {
                    HandlerResult res = (HandlerResult)msg.obj;
                    SelectNominee caller = (SelectNominee)res.caller;

                    if (msg.what == 100) {
                        caller.onGooglePlacesData((GooglePlacesDaemon.GooglePlacesResults)res.result);
                    } else if (msg.what == 200) {
                        caller.performGooglePlacesSearch();
                    } else if (msg.what == 300) {
                        caller.executeSearch();
                    }
                }
            }
        }
    };

    private void performGooglePlacesSearch() {
        // Intentionally empty; searches go through executeSearch().
    }

    /**
     * Reached through handler code 100. Non-empty attribution text is loaded into the footer and
     * shown; otherwise the footer is hidden so no blank space remains. The result list is then
     * handed to the adapter.
     */
    private void onGooglePlacesData(GooglePlacesDaemon.GooglePlacesResults results) {
        if (mAdapter != null) {
            L.p("Got results: " + results.htmlAttributions);
            
            if (DataUtils.notEmpty(results.htmlAttributions)) {
                BarzEngine.loadTextIntoWebView(mWebView, results.htmlAttributions, -1);
                mWebView.setVisibility(View.VISIBLE);
            } else {
                mWebView.setVisibility(View.GONE);
            }

            List<GooglePlacesResult> list = results.list;
            mAdapter.setGoogleData(list);
        }
    }

    /**
     * Shows the nominee selection screen.
     * 
     * @param activity
     *            The activity to return the result to.
     * @param nids
     *            The ids to filter out.
     */
    public static void show(Activity activity, String nids) {
        Intent intent = new Intent(activity, SelectNominee.class);
        intent.putExtra("EXTRA_IDS@com.alnenor.droid.data", nids);
        // Request code 1009 identifies this screen's result in the caller's onActivityResult; the
        // chosen item comes back under the nominee extra set in onListItemClick.
        activity.startActivityForResult(intent, 1009);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.___select_noimnee);
        // Stays up until onData receives a non-null list and hides it.
        DialogManager.showLoadingDialog(this);

        String nids = getIntent().getStringExtra("EXTRA_IDS@com.alnenor.droid.data");
        L.p("Got filter ids: " + nids + ". Has Google Support: " + BarzSettings.INSTANCE.hasGooglePlacesSupport());
        
        // Hit db for nominees
        BarzJob job = BestOfWorker.getAllNomineesJobExcept(nids);
        // The job's result arrives later through onData.
        executeJob(job);

        // Check if API supports location data
        if (BarzSettings.INSTANCE.hasGooglePlacesSupport()) {
            // The daemon exists only when Places support is on; otherwise mSearchDaemon stays
            // null, and executeSearch checks the same setting before using it.
            HandlerMessenger herald = HandlerMessenger.make(this, this, googlePlacesHandler);
            mSearchDaemon = new GooglePlacesDaemon(herald);
            mSearchDaemon.start();
        }
        
        mQuery = (EditText)A.fromId(this, R.id.search_terms);
        A.hideKeyboardOnEnter(mQuery);
        mQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { /* Not used */ }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Not used */ }
            @Override
            public void afterTextChanged(Editable s) {
                // Local filtering is immediate, while the Places search below waits for typing to
                // pause.
                mAdapter.getFilter().filter(s);
                
                // Search google places
                scheDuleSearch();
            }
        });
    }

    private GooglePlacesDaemon mSearchDaemon;
    /**
     * Null until the first fix arrives, in which case the search is passed a null location.
     */
    private Location mLastLocation;
    /**
     * Captured when a search is scheduled and read when it runs 400 ms later.
     */
    private String mLastTextQuery;

    @Override
    public void onData(BarzData data) {
        @SuppressWarnings("unchecked")
        List<BarzDrupalNode> list = (List<BarzDrupalNode>)data.data;
        if (list != null) {
            mAdapter = new NomineeablesAdapter(this, (List<BarzDrupalNode>)list, DB.StateType.DUMP);

            // Attribution footer
            if (mWebView == null) {
                mWebView = new WebView(getApplicationContext());
                // Colour 0 is fully transparent in ARGB.
                mWebView.setBackgroundColor(0); // Transparent
                mWebView.setVisibility(View.GONE);
                
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        mWebView.setVisibility(View.VISIBLE);
                    }
                });
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Empty URLs are left to the WebView; any other link goes to
                        // A.handleHtmlLink, whose result decides whether the WebView loads it.
                        return DataUtils.isEmpty(url) ? false : A.handleHtmlLink(SelectNominee.this, url, false);
                    }
                });
                
                ViewGroup footer = (ViewGroup)View.inflate(this, R.layout.select_nominee_footer, null);
                footer.addView(mWebView);
                // On older Android releases a footer must be added before the adapter is set,
                // which is why this precedes setListAdapter.
                getListView().addFooterView(footer);                
            }
            
            setListAdapter(mAdapter);
            DialogManager.hideDialogs(this);
        }
    }

    @Override
    public void onNearbyNominees(List<BarzDrupalNode> nominees) {
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        if (mAdapter != null) {
            Nomineeable nomineeable = mAdapter.getItem(position);
            Intent intent = new Intent();
            intent.putExtra("EXTRA_NOMINEEABLE@com.alnenor.droid.data", nomineeable);

            // The caller gets the chosen item in the result intent.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter is detached from the list before it is closed.
        setListAdapter(null);
        if (mAdapter != null) {
            mAdapter.close();
            mAdapter = null;
        }
        
        if (mSearchDaemon != null) {
            // Stops the daemon started in onCreate.
            mSearchDaemon.stopSearchDaemon();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Pairs with the registration in onResume, so fixes arrive only while the screen is in the
        // foreground.
        locationManager.removeUpdates(this); // Stop listening.
    }

    @Override
    public void onResume() {
        super.onResume();
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Each provider is registered only if enabled, so either, both or neither may call
            // onLocationChanged; updates are asked for at most every 5000 ms or 10 m of movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this); // 5 seconds or ten
                // meters.
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this); // 5 seconds or ten
                // meters.
        }
    }

    /**
     * Works as a debounce: any pending code-300 message is removed before a new one is posted 400
     * ms ahead. For example, three keystrokes 100 ms apart lead to a single search about 400 ms
     * after the last one.
     */
    private void scheDuleSearch() {
        mLastTextQuery = mQuery.getText().toString();
        googlePlacesHandler.removeMessages(300);
        Message msg = new Message();
        msg.what = 300;
        msg.obj = HandlerResult.make(this, null);
        googlePlacesHandler.sendMessageDelayed(msg, 400);

        L.p("Scheduling a search for: " + mLastTextQuery);
    }

    private void executeSearch() {
        if (BarzSettings.INSTANCE.hasGooglePlacesSupport()) {
            L.p("Executing a search for: " + mLastTextQuery);
            // Uses the latest saved text and location.
            mSearchDaemon.search(mLastTextQuery, mLastLocation);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        L.p("Got geo fix. Starting GP Search...");
        // Each fix replaces the previous one and schedules a new search, so results follow the
        // device as it moves.
        mLastLocation = location;
        scheDuleSearch();
    }

    @Override
    public void onProviderDisabled(String provider) { /* Do nothing. */}

    @Override
    public void onProviderEnabled(String provider) { /* Do nothing. */}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { /* Do nothing. */}
}
