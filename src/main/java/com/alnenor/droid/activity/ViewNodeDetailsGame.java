/*
 * Shows one game node on a map-capable screen: a score header, plus four tabs for overview,
 * details, location and photos, swapped inside a single container. onCreate takes the node id from
 * a launcher extra or from a link carrying an id query parameter. load() then reads the node, its
 * categories and both team nodes from the local database on a background job, and setupGame()
 * builds every tab from those fields. When BarzDataUtils says the game data should be refreshed,
 * loadFromWeb() refetches the node from the backend, overwrites the same fields and runs
 * setupGame() again; the refresh button starts the same fetch. onClick is the single listener for
 * tab switching, team links, detail rows, social buttons and refresh.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.GalleryAdapter;
import com.alnenor.droid.api.AddToCalendar;
import com.alnenor.droid.api.BarzWorker;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.AppRater;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzDataUtils;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzImage;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BarzVideo;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.data.PlaceItemizedOverlay;
import com.alnenor.droid.data.PlaceOverlay;
import com.alnenor.droid.data.menus.BarzMenuBuilder;
import com.alnenor.droid.data.uibuilders.NavigationDrawer;
import com.alnenor.droid.form.BestOfRegLogin;
import com.alnenor.droid.rest.GetItemInfo;
import com.alnenor.droid.rest.RestHelper;
import com.alnenor.droid.rest.RestInterfaces;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.social.Social;
import com.alnenor.droid.ui.GalleryPager;
import com.alnenor.droid.ui.RemoteImage;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import io.lorberix.android.os.AsyncJob;
import io.lorberix.android.os.AsyncNoArgument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Extends MapActivity because the location tab holds a MapView. The SQLCursorHandler members at
 * the bottom expose the static handler and wrap results with this activity as caller. The activity
 * is also the click listener for every interactive view it builds.
 */
public class ViewNodeDetailsGame extends MapActivity implements RestInterfaces.SQLCursorHandler, View.OnClickListener {
    /**
     * Tab buttons. setGamesTabDrawable expects each one to hold an ImageView as child 0 and a
     * TextView as child 1.
     */
    LinearLayout
            btnOverview,
            btnDetail,
            btnLocation,
            btnPhotos;
    /**
     * Tab contents built by setupGame; onClick places exactly one of them in gamesDetailsWrapper
     * at a time.
     */
    LinearLayout
            llOverview,
            llDetail,
            llLocation,
            llPhotos;
    /**
     * Container holding only the currently selected tab layout.
     */
    LinearLayout gamesDetailsWrapper;
    /**
     * Disabled while a user-started web refresh runs; the null-result path of loadFromWeb enables
     * it again.
     */
    ImageButton refresh;
    /**
     * Written by the background work() of load and loadFromWeb, then read on the UI thread by
     * setupGame and every click handler.
     */
    private BarzDrupalNode mNode;
    /**
     * Comes from the intent extra or is built from a link id in onCreate; load() reads its nodeId.
     */
    private ViewNodeDetails.Launcher mLauncher;
    /**
     * Parent categories of the game, filled together with mNode and listed in the details tab.
     */
    private List<BarzDrupalNode> mCategories;
    private Gallery gallery;
    private GalleryAdapter mGalleryAdapter;
    /**
     * Game images, then home team extras, then visitor extras, as merged by getGallery. It is read
     * again by the gallery click handler and the morris gallery button.
     */
    private List<BarzImage> mImages;
    /**
     * Page name from the intent, passed through to navigation for directions.
     */
    private String mPage;
    /**
     * Last tapped gallery position, restored as the selection in onResume after returning from a
     * photo or video screen.
     */
    private int galleryClickedItem;
    /**
     * Starts false and flips after each bookmark or unbookmark action. The share menu is shown
     * with this flag.
     */
    private boolean mBookmarked;
    /**
     * Team nodes loaded alongside mNode; getGallery reads their images and videos.
     */
    private BarzDrupalNode homeTeamNode;
    private BarzDrupalNode visitingTeamNode;
    /**
     * Read from the visitor_first resource. When true, the visitor occupies slot 1 (left/top) and
     * the home team slot 2, in every view this class fills.
     */
    private boolean visitorOnTopAndLeft = false;
    /**
     * Shared by all instances. It only reacts to HandlerResult messages, casting their caller back
     * to this activity to hide its dialogs.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages carrying anything else are ignored.
            if ((msg.obj instanceof HandlerResult)) {
                HandlerResult res = (HandlerResult) msg.obj;
                ViewNodeDetailsGame caller = (ViewNodeDetailsGame) res.caller;
                DialogManager.hideDialogs(caller);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_node_details_game);
        // Both extras use the same suffixed key style; a missing launcher extra leaves mLauncher
        // null and falls through to the link path below.
        mLauncher = (ViewNodeDetails.Launcher) getIntent().getSerializableExtra("EXTRA_LAUNCHER@com.alnenor.droid.data");
        mPage = getIntent().getStringExtra("EXTRA_PAGE@com.alnenor.droid.data");

        btnOverview = (LinearLayout) A.fromId(this, R.id.tab_btn_overview);
        btnDetail = (LinearLayout) A.fromId(this, R.id.tab_btn_detail);
        btnLocation = (LinearLayout) A.fromId(this, R.id.tab_btn_location);
        btnPhotos = (LinearLayout) A.fromId(this, R.id.tab_btn_photos);
        gamesDetailsWrapper = (LinearLayout) A.fromId(this, R.id.game_details_wrapper);
        refresh = (ImageButton) findViewById(R.id.refresh);
        refresh.setVisibility(View.VISIBLE);
        refresh.setEnabled(true);
        refresh.setOnClickListener(this);
        // Read before any views are filled, because setupGame, getOverview and onClick all depend
        // on the side mapping.
        visitorOnTopAndLeft = getResources().getBoolean(R.bool.visitor_first);
        A.setOnClickListeners(this, btnOverview, btnDetail, btnLocation, btnPhotos);
        // A nodeId of -1 is treated the same as no launcher at all.
        if (mLauncher == null || mLauncher.nodeId == -1) {
            // Check if this is being opened via URL scheme
            Uri uri = getIntent().getData();
            if (uri == null) {
                finish();
                return;
            } else {
                final String nativeScheme = getString(R.string.node_details_scheme);
                L.p("Uri: " + uri + ". " + nativeScheme);

                // The scheme comparison ignores case. For example, a link with the configured
                // scheme and id=42 builds Launcher.fromNid(42) and loads node 42.
                if (!nativeScheme.equalsIgnoreCase(uri.getScheme()) ||
                        uri.getQueryParameter("id") == null) {
                    // Without an id there is nothing to show
                    finish();
                    return;
                } else {
                    // A non-numeric id finishes the activity, as other rejected links do.
                    // Negative ids leave the launcher unset.
                    int nid;
                    try {
                        nid = Integer.parseInt(uri.getQueryParameter("id"));
                    } catch (NumberFormatException e) {
                        finish();
                        return;
                    }
                    // An id of 0 is accepted; only negative values skip building the launcher.
                    if (nid > -1) {
                        mLauncher = ViewNodeDetails.Launcher.fromNid(nid);
                    } 
                    // This path returns before NavigationDrawer.setup, so a screen opened from a
                    // link gets no drawer setup here.
                    load();
                    return;
                }
            }
        } else {
            load();
        }
        
        // Reached only on the launcher path, where the launcher's own flag decides whether the
        // drawer is set up.
        NavigationDrawer.setup(this, mLauncher.showNavigationDrawer);
    }

    /**
     * Fetches the node from the backend and fills the same fields as load(). A null result keeps
     * the node already shown.
     */
    private void loadFromWeb(BarzDrupalNode node) {
        // The job's input and output are both nodes; execute(node) at the end of the method starts
        // it.
        AsyncJob<BarzDrupalNode, BarzDrupalNode> async = new AsyncJob<BarzDrupalNode, BarzDrupalNode>() {
            @Override
            public BarzDrupalNode work() {
                GetItemInfo.BarzNodeInfo barzNodeInfo = BarzWorker.INSTANCE.getSingleNodeFromWeb(data.getNid());
                BarzDrupalNode node = null;
                if (barzNodeInfo == null) {
                    // keep the node already shown
                } else {
                    // The shared fields are replaced on the worker thread, so onResult's setupGame
                    // sees the fetched node, categories and teams together.
                    mNode = (BarzDrupalNode) barzNodeInfo.node;
                    mCategories = BestOfDB.INSTANCE.getCategoriesByIds(mNode.getParents());
                    if (mNode != null) {
                        homeTeamNode = BestOfDB.INSTANCE.getNode(mNode.getHomeTeamId());
                        visitingTeamNode = BestOfDB.INSTANCE.getNode(mNode.getVisitingTeamId());
                    }
                    node = mNode;
                }

                return node;
            }

            @Override
            public void onResult(BarzDrupalNode result) {
                // A failed fetch only hides the spinner and enables refresh again. The tabs built
                // earlier stay on screen.
                if (result == null) {
                    findViewById(R.id.loader).setVisibility(View.INVISIBLE);
                    refresh.setEnabled(true);
                    return;
                }
                L.p("Calling setupGame() from loadFromWeb()");
                // Rebuilds the header and all tabs from the refreshed fields.
                setupGame();
            }
        };

        async.execute(node);
    }

    /**
     * Reads the node from the local database rather than the network. A missing node sets mNode to
     * null, so setupGame closes the activity.
     */
    private void load() {
        AsyncNoArgument<BarzDrupalNode> async = new AsyncNoArgument<BarzDrupalNode>() {

            @Override
            public BarzDrupalNode work() {
                BarzDrupalNode node = null;
                GetItemInfo.BarzNodeInfo barzNodeInfo = BestOfDB.INSTANCE.getNodeInfoById(mLauncher.nodeId);
                if (barzNodeInfo == null) {
                    mNode = null;
                } else {
                    mNode = (BarzDrupalNode) barzNodeInfo.node;
                    mCategories = BestOfDB.INSTANCE.getCategoriesByIds(mNode.getParents());
                    if (mNode != null) {
                        homeTeamNode = BestOfDB.INSTANCE.getNode(mNode.getHomeTeamId());
                        visitingTeamNode = BestOfDB.INSTANCE.getNode(mNode.getVisitingTeamId());
                    }
                    node = mNode;
                }
                return node;
            }

            @Override
            public void onResult(BarzDrupalNode result) {
                L.p("Calling setupGame() from load()");
                // The cached copy is shown first and the backend fetch runs afterwards. onResult
                // runs whether or not a node was found; setupGame handles the null case.
                setupGame();
                // fetch the game again from the backend when the cached data needs refreshing
                if (BarzDataUtils.shouldRefreshGameData(mNode)) {
                    loadFromWeb(mNode);
                }
            }
        };
        async.execute();
    }

    /**
     * Rebuilds the whole screen from mNode. The spinner stays visible while the views are built.
     */
    private void setupGame() {
        View loadingSpinner = findViewById(R.id.loader);
        loadingSpinner.setVisibility(View.VISIBLE);
        // A node that could not be found locally closes the activity instead of
        // showing an empty screen.
        if (mNode == null) {
            L.p("Could not open because node is null");
            finish();
        } else {
            // The logo is hidden only when the resource flag turns it off.
            if (!getResources().getBoolean(R.bool.show_logo_on_details))
                A.fromId(this, R.id.logo).setVisibility(View.INVISIBLE);
            // Passing this as the listener routes taps on team names, images and acronyms to
            // onClick.
            setupGameSummaryUI(this, this, findViewById(android.R.id.content), mNode);
            LayoutInflater inflater = getLayoutInflater();

            // The overview, detail and photo layouts are inflated fresh on each call, so a web
            // refresh replaces them instead of adding to old content.
            llOverview = (LinearLayout) inflater.inflate(R.layout.activity_view_node_details_game_overview, null);
            getOverview(llOverview);

            llDetail = (LinearLayout) inflater.inflate(R.layout.activity_view_node_details_game_detail, null);
            getDetails(llDetail);

            // The location layout, with its MapView, is inflated only once and reused across calls
            // to setupGame.
            if (llLocation == null) {
                llLocation = (LinearLayout) inflater.inflate(R.layout.activity_view_node_details_game_location, null);
            }
            getLocation(llLocation);

            llPhotos = (LinearLayout) inflater.inflate(R.layout.activity_view_node_details_game_photos, null);
            getGallery(llPhotos);

            // performClick goes through onClick, which highlights the overview tab and attaches
            // the newly built llOverview to the wrapper.
            btnOverview.performClick();

            loadingSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True only when the node reports an ongoing game, has no winner yet and has no stored home
     * score. For example, an ongoing game with home score "3" returns false.
     */
    public static boolean isOngoingGame(BarzDrupalNode mNode) {
        return mNode.isOngoingGame() && DataUtils.isEmpty(mNode.getWinner()) && DataUtils.isEmpty(mNode.getHomeScore());
    }

    /**
     * Static so that any view containing the summary ids can be filled. With a null listener, no
     * click handlers are attached.
     */
    public static void setupGameSummaryUI(Context mCtx, View.OnClickListener mListener, View mView, final BarzDrupalNode mNode) {
        boolean visitorOnTopAndLeft = mCtx.getResources().getBoolean(R.bool.visitor_first);
        // The start time is written into the item_place_distance view, which serves as the date
        // line here.
        String text = DataUtils.formatDateLongForGame(mNode.getOnetimeStart());
        ((TextView) A.fromId(mView, R.id.item_place_distance)).setText(text);
        boolean isGameOngoing = isOngoingGame(mNode);
        String[] scoresHomeTeam, scoresVisitorTeam;
        // Period scores are a pipe-separated string. Pattern.quote is needed because a bare "|" is
        // regex alternation and would split between every character. For example, "7|3|0" becomes
        // ["7","3","0"]; empty becomes no periods.
        if (DataUtils.isEmpty(mNode.getHomePeriods())) {
            scoresHomeTeam = new String[0];
        } else {
            scoresHomeTeam = mNode.getHomePeriods().split(Pattern.quote("|"));
        }
        if (DataUtils.isEmpty(mNode.getVisitorPeriods())) {
            scoresVisitorTeam = new String[0];
        } else {
            scoresVisitorTeam = mNode.getVisitorPeriods().split(Pattern.quote("|"));
        }
        String visitorImage = mNode.visitorImage;
        String homeImage = mNode.homeImage;

        // For an ongoing game, the label is the ordinal of the longer period list: 3 home entries
        // and 2 visitor entries give ordinal(3). This branch does not change the label's
        // visibility. Past games show the final label, and future games hide it.
        if (isGameOngoing) {
            ((TextView) A.fromId(mView, R.id.game_period)).setText(DataUtils.ordinal(Math.max(scoresHomeTeam.length, scoresVisitorTeam.length)));
        } else if (mNode.isPastGame()) {
            ((TextView) A.fromId(mView, R.id.game_period)).setText(R.string.final_label);
            A.fromId(mView, R.id.game_period).setVisibility(View.VISIBLE);
        } else {
            A.fromId(mView, R.id.game_period).setVisibility(View.GONE);
        }
        // Show the team image if there is one, otherwise the team acronym
        if (visitorOnTopAndLeft) {
            if (DataUtils.isNotEmpty(mNode.visitorImage)) {
                A.fromId(mView, R.id.acronym_team_1).setVisibility(View.GONE);
                A.fromId(mView, R.id.image_team_1).setVisibility(View.VISIBLE);
                RemoteImage imgLeft = (RemoteImage) A.fromId(mView, R.id.image_team_1);
                imgLeft.setVisibility(View.VISIBLE);
                if (null != mListener) imgLeft.setOnClickListener(mListener);
                // The image is registered with BitmapManager before its URL is set and the
                // download starts. onDestroy unregisters both team image views.
                BitmapManager.INSTANCE.registerImageListener(imgLeft);

                String url = BestOfUtils.getGenericImageUrl(visitorImage);
                imgLeft.setBitmapUrl(DB.StateType.DUMP, url);
                RestHelper.INSTANCE.downloadImage(mCtx, url);
            } else {
                A.fromId(mView, R.id.image_team_1).setVisibility(View.GONE);
                A.fromId(mView, R.id.acronym_team_1).setVisibility(View.VISIBLE);
                TextView acronymLeft = (TextView) A.fromId(mView, R.id.acronym_team_1);
                acronymLeft.setVisibility(View.VISIBLE);
                if (null != mListener) acronymLeft.setOnClickListener(mListener);
                // A stored acronym wins; otherwise one is derived from the team title.
                if (DataUtils.isNotEmpty(mNode.visitingAcronym)) {
                    acronymLeft.setText(mNode.visitingAcronym);
                } else {
                    acronymLeft.setText(DataUtils.getAcronym(mNode.visitingTeamTitle));
                }
            }

            if (DataUtils.isNotEmpty(mNode.homeImage)) {
                A.fromId(mView, R.id.acronym_team_2).setVisibility(View.GONE);
                A.fromId(mView, R.id.image_team_2).setVisibility(View.VISIBLE);
                RemoteImage imgRight = (RemoteImage) A.fromId(mView, R.id.image_team_2);
                imgRight.setVisibility(View.VISIBLE);
                if (null != mListener) imgRight.setOnClickListener(mListener);
                BitmapManager.INSTANCE.registerImageListener(imgRight);

                String url = BestOfUtils.getGenericImageUrl(homeImage);
                imgRight.setBitmapUrl(DB.StateType.DUMP, url);
                RestHelper.INSTANCE.downloadImage(mCtx, url);
            } else {
                A.fromId(mView, R.id.image_team_2).setVisibility(View.GONE);
                A.fromId(mView, R.id.acronym_team_2).setVisibility(View.VISIBLE);
                TextView acronymRight = (TextView) A.fromId(mView, R.id.acronym_team_2);
                acronymRight.setVisibility(View.VISIBLE);
                if (null != mListener) acronymRight.setOnClickListener(mListener);
                if (DataUtils.isNotEmpty(mNode.homeAcronym)) {
                    acronymRight.setText(mNode.homeAcronym);
                } else {
                    acronymRight.setText(DataUtils.getAcronym(mNode.homeTeamTitle));
                }
            }
        } else {
            if (DataUtils.isNotEmpty(mNode.homeImage)) {
                A.fromId(mView, R.id.acronym_team_1).setVisibility(View.GONE);
                RemoteImage imgLeft = (RemoteImage) A.fromId(mView, R.id.image_team_1);
                imgLeft.setVisibility(View.VISIBLE);
                if (null != mListener) imgLeft.setOnClickListener(mListener);
                BitmapManager.INSTANCE.registerImageListener(imgLeft);

                String url = BestOfUtils.getGenericImageUrl(homeImage);
                imgLeft.setBitmapUrl(DB.StateType.DUMP, url);
                RestHelper.INSTANCE.downloadImage(mCtx, url);
            } else {
                A.fromId(mView, R.id.image_team_1).setVisibility(View.GONE);
                TextView acronymLeft = (TextView) A.fromId(mView, R.id.acronym_team_1);
                acronymLeft.setVisibility(View.VISIBLE);
                if (null != mListener) acronymLeft.setOnClickListener(mListener);
                if (DataUtils.isNotEmpty(mNode.homeAcronym)) {
                    acronymLeft.setText(mNode.homeAcronym);
                } else {
                    acronymLeft.setText(DataUtils.getAcronym(mNode.homeTeamTitle));
                }
            }

            if (DataUtils.isNotEmpty(mNode.visitorImage)) {
                A.fromId(mView, R.id.acronym_team_2).setVisibility(View.GONE);
                RemoteImage imgRight = (RemoteImage) A.fromId(mView, R.id.image_team_2);
                imgRight.setVisibility(View.VISIBLE);
                if (null != mListener) imgRight.setOnClickListener(mListener);
                BitmapManager.INSTANCE.registerImageListener(imgRight);

                String url = BestOfUtils.getGenericImageUrl(visitorImage);
                imgRight.setBitmapUrl(DB.StateType.DUMP, url);
                RestHelper.INSTANCE.downloadImage(mCtx, url);
            } else {
                A.fromId(mView, R.id.image_team_2).setVisibility(View.GONE);
                TextView acronymRight = (TextView) A.fromId(mView, R.id.acronym_team_2);
                acronymRight.setVisibility(View.VISIBLE);
                if (null != mListener) acronymRight.setOnClickListener(mListener);
                if (DataUtils.isNotEmpty(mNode.visitingAcronym)) {
                    acronymRight.setText(mNode.visitingAcronym);
                } else {
                    acronymRight.setText(DataUtils.getAcronym(mNode.visitingTeamTitle));
                }
            }
        }
        // Running totals of the period scores, shown when no stored score applies.
        int intermediateHomeTeamScore = 0;
        int intermediateVisitorTeamScore = 0;
        int x;
        // Each period string is summed with parseInt. "1|0|2" gives 3. An empty or non-numeric
        // entry is skipped.
        for (x = 0; x < scoresHomeTeam.length; x++) {
            try {
                intermediateHomeTeamScore += Integer.parseInt(scoresHomeTeam[x]);
            } catch (NumberFormatException e) {
                L.p(e.getMessage());
            }
        }
        for (x = 0; x < scoresVisitorTeam.length; x++) {
            try {
                intermediateVisitorTeamScore += Integer.parseInt(scoresVisitorTeam[x]);
            } catch (NumberFormatException e) {
                L.p(e.getMessage());
            }
        }
        // Titles and scores follow the same side mapping as the images above.
        if (visitorOnTopAndLeft) {
            A.Views.Text.fromId(mView, R.id.text_team_1).setText(mNode.visitingTeamTitle);
            A.Views.Text.fromId(mView, R.id.text_team_2).setText(mNode.homeTeamTitle);
            if (null != mListener) {
                A.fromId(mView, R.id.text_team_1).setOnClickListener(mListener);
                A.fromId(mView, R.id.text_team_2).setOnClickListener(mListener);
            }
            // An ongoing game with period entries for both teams shows the summed periods.
            // Otherwise the stored score is shown, falling back to the sum. Example: no stored
            // home score and periods "1|0|2" display "3".
            if (isGameOngoing && scoresHomeTeam.length > 0 && scoresVisitorTeam.length > 0) {
                A.Views.Text.fromId(mView, R.id.text_team_1_score).setText(String.valueOf(intermediateVisitorTeamScore));
                A.Views.Text.fromId(mView, R.id.text_team_2_score).setText(String.valueOf(intermediateHomeTeamScore));
            } else {
                A.Views.Text.fromId(mView, R.id.text_team_1_score).setText(J.firstNonEmpty(mNode.getVisitorScore(), String.valueOf(intermediateVisitorTeamScore)));
                A.Views.Text.fromId(mView, R.id.text_team_2_score).setText(J.firstNonEmpty(mNode.getHomeScore(), String.valueOf(intermediateHomeTeamScore)));
            }
            // The winner is matched without regard to case, and the bold title goes to whichever
            // slot that team occupies.
            if ("Home".equalsIgnoreCase(mNode.getWinner())) {
                A.Views.Text.fromId(mView, R.id.text_team_2).setTypeface(Typeface.DEFAULT_BOLD);
            } else if ("Visitor".equalsIgnoreCase(mNode.getWinner())) {
                A.Views.Text.fromId(mView, R.id.text_team_1).setTypeface(Typeface.DEFAULT_BOLD);
            }
        } else {
            A.Views.Text.fromId(mView, R.id.text_team_1).setText(mNode.homeTeamTitle);
            A.Views.Text.fromId(mView, R.id.text_team_2).setText(mNode.visitingTeamTitle);
            if (null != mListener) {
                A.fromId(mView, R.id.text_team_1).setOnClickListener(mListener);
                A.fromId(mView, R.id.text_team_2).setOnClickListener(mListener);
            }
            if (isGameOngoing && scoresHomeTeam.length > 0 && scoresVisitorTeam.length > 0) {
                A.Views.Text.fromId(mView, R.id.text_team_1_score).setText(String.valueOf(intermediateHomeTeamScore));
                A.Views.Text.fromId(mView, R.id.text_team_2_score).setText(String.valueOf(intermediateVisitorTeamScore));
            } else {
                A.Views.Text.fromId(mView, R.id.text_team_1_score).setText(J.firstNonEmpty(mNode.getHomeScore(), String.valueOf(intermediateHomeTeamScore)));
                A.Views.Text.fromId(mView, R.id.text_team_2_score).setText(J.firstNonEmpty(mNode.getVisitorScore(), String.valueOf(intermediateVisitorTeamScore)));
            }
            if ("Home".equalsIgnoreCase(mNode.getWinner())) {
                A.Views.Text.fromId(mView, R.id.text_team_1).setTypeface(Typeface.DEFAULT_BOLD);
            } else if ("Visitor".equalsIgnoreCase(mNode.getWinner())) {
                A.Views.Text.fromId(mView, R.id.text_team_2).setTypeface(Typeface.DEFAULT_BOLD);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the sharing menu; onOptionsItemSelected handles its items.
        inflater.inflate(R.menu.sharing, menu);
        return true;
    }

    private void addToCalendar() {
        new AddToCalendar(this, mNode).start();
    }

    /**
     * The sharing bitmap is set before the options are shown: the gallery's cached bitmap if there
     * is one, otherwise the launcher icon.
     */
    private void showSharingOptions() {
        Social.onSharingOptionSelected sharingListener = new Social.onSharingOptionSelected() {
            @Override
            public void onShareItemSelected(BarzMenuBuilder.BarzMenuType selected) {
                switch (selected) {
                    case AddToCalendar:
                        addToCalendar();
                        break;
                    case Share:
                        A.startSharingIntent(ViewNodeDetailsGame.this, mNode.getTitle(), mNode.getShareText(),
                                BarzApp.INSTANCE.getSocialBitmap());
                        break;
                    case Facebook:
                        Social.INSTANCE.handleFacebookSharing(ViewNodeDetailsGame.this, mNode, DB.StateType.DUMP);
                        break;
                    case Twitter:
                        Social.INSTANCE.handleTwitterSharing(ViewNodeDetailsGame.this, mNode, DB.StateType.DUMP);
                        break;
                    case Email:
                        Social.INSTANCE.handleEmailSharing(ViewNodeDetailsGame.this, mNode, DB.StateType.DUMP);
                        break;
                    // The handler receives the current flag, and the flag is flipped afterwards,
                    // so the next menu offers the opposite action.
                    case Bookmark:
                    case Unbookmark:
                        Social.INSTANCE.handleBookmarkSharing(ViewNodeDetailsGame.this, mNode, DB.StateType.DUMP,
                                mBookmarked);
                        mBookmarked = !mBookmarked;
                        break;
                    default:
                        break;
                }

            }
        };
        Bitmap bmp = null;
        if (mGalleryAdapter != null)
            bmp = mGalleryAdapter.getCachedBitmap();
        if (bmp == null)
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        BarzApp.INSTANCE.setSharingBitmap(bmp);
        Social.INSTANCE.showShareOptions(this, mNode, DB.StateType.DUMP, mBookmarked, sharingListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The kill item finishes this activity before asking the app to close.
        if (item.getItemId() == R.id.menu_item_share) {
            showSharingOptions();
        } else if (item.getItemId() == R.id.menu_item_common_kill) {
            finish();
            BarzApp.INSTANCE.closeApp(this);
        } else if (item.getItemId() == R.id.menu_item_common_settings) {
            startActivity(new Intent(this, Settings.class));
        }
        return true;
    }

    /**
     * Builds a table with a header row (team label, one numbered column per period, then a total
     * or final column) and one row per team. Home data always goes to trTeam1; the row swap below
     * puts the visitor in the first visible row when the flag is set.
     */
    private void getOverview(LinearLayout llOverview) {
        TableRow
                trInnings = (TableRow) llOverview.findViewById(R.id.game_overview_row_innings);
        TableRow trTeam1;
        TableRow trTeam2;
        if (visitorOnTopAndLeft) {
            trTeam1 = (TableRow) llOverview.findViewById(R.id.game_overview_row_team2);
            trTeam2 = (TableRow) llOverview.findViewById(R.id.game_overview_row_team1);
        } else {
            trTeam1 = (TableRow) llOverview.findViewById(R.id.game_overview_row_team1);
            trTeam2 = (TableRow) llOverview.findViewById(R.id.game_overview_row_team2);
        }
        // Zero width with weight 1 makes every cell take an equal share of the row.
        TableRow.LayoutParams
                scoreItemParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f),
                titleItemParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);

        createOverviewCell(getString(R.string.team), trInnings, titleItemParams, true);

        String acronymTeam1 = mNode.homeAcronym;
        if (DataUtils.isEmpty(acronymTeam1)) {
            acronymTeam1 = DataUtils.getAcronym(mNode.homeTeamTitle);
        }
        // The team's colours style its acronym cell: the primary colour becomes the text colour,
        // and the secondary colour a shadow.
        createOverviewCell(acronymTeam1, trTeam1, titleItemParams, mNode.homePrimaryColor,
                mNode.homeSecondaryColor);

        String acronymTeam2 = mNode.visitingAcronym;
        if (DataUtils.isEmpty(acronymTeam2)) {
            acronymTeam2 = DataUtils.getAcronym(mNode.visitingTeamTitle);
        }
        createOverviewCell(acronymTeam2, trTeam2, titleItemParams, mNode.visitingPrimaryColor,
                mNode.visitingSecondaryColor);
        // minimum number of periods shown for each game type
        HashMap<String, Integer> minPeriodsPerGame = new HashMap<String, Integer>();
        minPeriodsPerGame.put("football", 4);
        minPeriodsPerGame.put("soccer", 2);
        minPeriodsPerGame.put("basketball", 4);
        minPeriodsPerGame.put("baseball", 9);
        minPeriodsPerGame.put("hockey", 3);
        minPeriodsPerGame.put("softball", 7);
        minPeriodsPerGame.put("volleyball", 2);
        minPeriodsPerGame.put("field hockey", 4);
        minPeriodsPerGame.put("lacrosse", 2);
        minPeriodsPerGame.put("cheer", 1);
        minPeriodsPerGame.put("cross country", 1);
        minPeriodsPerGame.put("equestrian", 1);
        minPeriodsPerGame.put("golf", 1);
        minPeriodsPerGame.put("sailing", 1);
        minPeriodsPerGame.put("track & field", 1);
        minPeriodsPerGame.put("water polo", 4);
        minPeriodsPerGame.put("other", 1);
        // An empty or unlisted game type gives a minimum of 0, so only recorded periods get
        // columns.
        int minPeriodsToShow = 0;
        String gameType = "";
        if (DataUtils.isNotEmpty(mNode.getGameType())) {
            // Locale.ENGLISH keeps the lowercasing independent of the device locale, so types
            // match the map keys.
            gameType = mNode.getGameType().toLowerCase(Locale.ENGLISH);
        }
        if (minPeriodsPerGame.containsKey(gameType)) {
            minPeriodsToShow = minPeriodsPerGame.get(gameType);
        }
        int x, periods, intermediateScoreHomeTeam = 0, intermediateScoreVisitingTeam = 0;
        try {
            String[] scoresTeamHome;
            String[] scoresTeamVisiting;
            if (DataUtils.isEmpty(mNode.getHomePeriods())) {
                scoresTeamHome = new String[0];
            } else {
                scoresTeamHome = mNode.getHomePeriods().split(Pattern.quote("|"));
            }
            if (DataUtils.isEmpty(mNode.getVisitorPeriods())) {
                scoresTeamVisiting = new String[0];
            } else {
                scoresTeamVisiting = mNode.getVisitorPeriods().split(Pattern.quote("|"));
            }
            // The column count uses the home list or the sport's minimum, whichever is larger.
            // Example: baseball with "1|0" gives 9 columns, 2 with scores and 7 with "-".
            periods = Math.max(scoresTeamHome.length, minPeriodsToShow);
            for (x = 0; x < periods; x++) {
                createOverviewCell(String.valueOf(x + 1), trInnings, scoreItemParams);
                if (scoresTeamHome.length > x) {
                    intermediateScoreHomeTeam += Integer.valueOf(scoresTeamHome[x]);
                    // Visitor entries are read at the same index as home entries.
                    intermediateScoreVisitingTeam += Integer.valueOf(scoresTeamVisiting[x]);
                    createOverviewCell(scoresTeamHome[x], trTeam1, scoreItemParams);
                    createOverviewCell(scoresTeamVisiting[x], trTeam2, scoreItemParams);
                } else {
                    createOverviewCell("-", trTeam1, scoreItemParams);
                    createOverviewCell("-", trTeam2, scoreItemParams);
                }
            }
        } catch (Exception e) {
            L.p(e.getMessage());
            e.printStackTrace();
        }
        // Both branches show the stored score, or the running sum when it is empty; only the
        // header label differs.
        if (isOngoingGame(mNode)) {
            createOverviewCell(getString(R.string.total_label), trInnings, titleItemParams, true);
            createOverviewCell(DataUtils.isEmpty(mNode.getHomeScore()) ? String.valueOf(intermediateScoreHomeTeam) : mNode.getHomeScore(), trTeam1, titleItemParams);
            createOverviewCell(DataUtils.isEmpty(mNode.getVisitorScore()) ? String.valueOf(intermediateScoreVisitingTeam) : mNode.getVisitorScore(), trTeam2, titleItemParams);
        } else {
            createOverviewCell(getString(R.string.final_label), trInnings, titleItemParams, true);
            createOverviewCell(DataUtils.isEmpty(mNode.getHomeScore()) ? String.valueOf(intermediateScoreHomeTeam) : mNode.getHomeScore(), trTeam1, titleItemParams);
            createOverviewCell(DataUtils.isEmpty(mNode.getVisitorScore()) ? String.valueOf(intermediateScoreVisitingTeam) : mNode.getVisitorScore(), trTeam2, titleItemParams);
        }
        // The social row is added only if at least one link exists. A missing one is made
        // INVISIBLE rather than GONE, so it keeps its space.
        boolean addFacebook = DataUtils.notEmpty(mNode.getFacebookUrl());
        boolean addTwitter = DataUtils.notEmpty(mNode.getTwitterName());
        if (addFacebook || addTwitter) {
            ViewGroup vg = (ViewGroup) View.inflate(this, R.layout.item_social, null);
            // Social info
            if (!addFacebook) {
                vg.findViewById(R.id.like_button).setVisibility(View.INVISIBLE);
            } else {
                vg.findViewById(R.id.like_button).setOnClickListener(this);
            }
            if (!addTwitter) {
                vg.findViewById(R.id.follow_button).setVisibility(View.INVISIBLE);
            } else {
                vg.findViewById(R.id.follow_button).setOnClickListener(this);
            }
            vg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            llOverview.addView(vg);
        }
    }

    /**
     * Plain cell with no team colours: dark gray text.
     */
    private void createOverviewCell(String text, TableRow row, TableRow.LayoutParams params) {
        createOverviewCell(text, row, params, null, null);
    }

    /**
     * Header-cell overload; it delegates with no colours, exactly like the three-argument form.
     */
    private void createOverviewCell(String text, TableRow row, TableRow.LayoutParams params, boolean boldBg) {
        createOverviewCell(text, row, params, null, null);
    }

    /**
     * Colours may be stored without a leading '#', which is added before parsing. For example,
     * "FF0000" becomes "#FF0000". A primary colour also makes the text bold.
     */
    private void createOverviewCell(String text, TableRow row, TableRow.LayoutParams params,
                                    String primaryColor, String secondaryColor) {
        TextView tv = new TextView(this);
        tv.setText(text);
        if (DataUtils.isNotEmpty(primaryColor)) {
            tv.setTextColor(Color.parseColor(!primaryColor.startsWith("#") ? "#" + primaryColor : primaryColor));
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            tv.setTextColor(Color.DKGRAY);
        }
        if (DataUtils.isNotEmpty(secondaryColor)) {
            // Radius 2 with an offset of -2 horizontally and +2 vertically places the
            // secondary-colour shadow below and to the left of the text.
            tv.setShadowLayer(2f, -2f, 2f,
                    Color.parseColor(!secondaryColor.startsWith("#") ? "#" + secondaryColor : secondaryColor));
        }
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(5, 5, 0, 5);
        tv.setLayoutParams(params);
        row.addView(tv);
    }

    /**
     * Each field follows the same rule: an empty value hides its wrapper, otherwise the text is
     * filled, the title is uppercased and this activity listens for taps where the field can be
     * acted on.
     */
    private void getDetails(LinearLayout llDetail) {
        String data = mNode.getTitle();
        if (DataUtils.isEmpty(data)) {
            llDetail.findViewById(R.id.game_title).setVisibility(View.GONE);
        } else {
            ((TextView) llDetail.findViewById(R.id.game_title)).setText(data);
            DataUtils.setUppercase(llDetail.findViewById(R.id.game_title));
        }
        // The play button is shown only when the game has videos. Only then does the
        // title-and-play wrapper get a click listener.
        if (mNode.getVideos().isEmpty()) {
            llDetail.findViewById(R.id.game_play_btn).setVisibility(View.GONE);
        } else {
            llDetail.findViewById(R.id.game_title_and_play_btn).setOnClickListener(this);
        }
        data = mNode.getSubname();
        if (DataUtils.isEmpty(data)) {
            llDetail.findViewById(R.id.game_subtitle_wrapper).setVisibility(View.GONE);
        } else {
            ((TextView) llDetail.findViewById(R.id.game_subtitle)).setText(data);
        }

        // The body is HTML and is rendered in a WebView instead of a TextView.
        data = mNode.getBody();
        if (DataUtils.isEmpty(data)) {
            llDetail.findViewById(R.id.game_body_wrapper).setVisibility(View.GONE);
        } else {
            ((WebView) llDetail.findViewById(R.id.game_body)).loadData(data, "text/html", "UTF-8");
        }

        data = mNode.getCost();
        if (DataUtils.isEmpty(data)) {
            llDetail.findViewById(R.id.game_cost_wrapper).setVisibility(View.GONE);
        } else {
            ((TextView) llDetail.findViewById(R.id.game_cost)).setText(data);
            DataUtils.setUppercase(llDetail.findViewById(R.id.game_cost_title));
        }
        data = mNode.getPhoneNumber();
        if (DataUtils.isEmpty(data)) {
            llDetail.findViewById(R.id.game_phone_wrapper).setVisibility(View.GONE);
        } else {
            TextView tv = (TextView) llDetail.findViewById(R.id.game_phone);
            tv.setText(data);
            llDetail.findViewById(R.id.game_phone_wrapper).setOnClickListener(this);
            DataUtils.setUppercase(llDetail.findViewById(R.id.game_phone_title));
        }
        data = mNode.getEmail();
        if (DataUtils.isEmpty(data)) {
            llDetail.findViewById(R.id.game_email_wrapper).setVisibility(View.GONE);
        } else {
            TextView tv = (TextView) llDetail.findViewById(R.id.game_email);
            tv.setText(data);
            llDetail.findViewById(R.id.game_email_wrapper).setOnClickListener(this);
            DataUtils.setUppercase(llDetail.findViewById(R.id.game_email_title));
        }
        data = mNode.getDetailsUrl();
        if (DataUtils.isEmpty(data)) {
            llDetail.findViewById(R.id.game_website_wrapper).setVisibility(View.GONE);
        } else {
            TextView tv = (TextView) llDetail.findViewById(R.id.game_website);
            tv.setText(data);
            llDetail.findViewById(R.id.game_website_wrapper).setOnClickListener(this);
            DataUtils.setUppercase(llDetail.findViewById(R.id.game_website_title));
        }
        // mCategories is filled in load or loadFromWeb before setupGame runs. The plural label is
        // chosen from the count.
        if (mCategories.size() == 0) {
            llDetail.findViewById(R.id.game_category_wrapper).setVisibility(View.GONE);
        } else {
            int catCout = mCategories.size();
            String catTitle = getResources().getQuantityString(R.plurals.label_category, catCout, catCout);
            ((TextView) llDetail.findViewById(R.id.game_category_title)).setText(catTitle);
            DataUtils.setUppercase(llDetail.findViewById(R.id.game_category_title));
            setCategories(mCategories, (TextView) llDetail.findViewById(R.id.game_category));
        }
    }

    /**
     * Joins the titles with ", " and then makes each title a separate link. A second loop
     * recomputes the offsets from the same list in the same order. Example: titles "A" and "Bc"
     * give "A, Bc", with spans [0,1) and [3,5).
     */
    private void setCategories(List<BarzDrupalNode> categories, TextView catsTv) {
        StringBuilder sb = new StringBuilder();
        for (BarzDrupalNode category : categories) {
            sb.append(category.getTitle());
            sb.append(", ");
        }
        // Removes the trailing ", ". An empty list stays an empty string, so no spans are set.
        if (sb.length() > 1) {
            sb.setLength(sb.length() - 2);
        }
        SpannableString ss = new SpannableString(sb.toString());
        int currentPosition = 0;
        for (final BarzDrupalNode category : categories) {
            ClickableSpan link = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Opens the node list limited to the tapped category.
                    NodesList.Launcher.prepare().setContainerId(category.getNid()).setDataType(RestStatic.BarzDataType.ALL).setSingleCategory().launch(ViewNodeDetailsGame.this);
                }
            };
            int end = currentPosition + category.getTitle().length();
            ss.setSpan(link, currentPosition, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Skips the two-character separator to reach the next title's start.
            currentPosition = end + 2;
        }
        catsTv.setLinksClickable(true);
        // LinkMovementMethod makes the ClickableSpans respond to taps; the transparent highlight
        // hides the tap flash.
        catsTv.setMovementMethod(LinkMovementMethod.getInstance());
        catsTv.setHighlightColor(Color.TRANSPARENT);
        catsTv.setText(ss);
        catsTv.setVisibility(View.VISIBLE);
    }

    /**
     * A latitude or longitude of exactly 0 counts as no location, and both the tab button and its
     * layout are hidden. Otherwise a single place marker is added and the map is centred at zoom
     * 8.
     */
    private void getLocation(LinearLayout llLocation) {
        double lat = mNode.getLat();
        double lon = mNode.getLon();
        if (lat == 0d || lon == 0d) {
            btnLocation.setVisibility(View.GONE);
            llLocation.setVisibility(View.GONE);
        } else {
            MapView mMapView = (MapView) llLocation.findViewById(R.id.map);
            PlaceItemizedOverlay mPlaceItemizedOverlay = new PlaceItemizedOverlay(this, null,
                    false);
            PlaceOverlay mPlaceOverlay = new PlaceOverlay(mNode);
            List<PlaceOverlay> mListPlaceOverlay = new ArrayList<PlaceOverlay>();
            mListPlaceOverlay.add(mPlaceOverlay);
            mPlaceItemizedOverlay.setOverlays(mListPlaceOverlay);
            mMapView.getOverlays().add(mPlaceItemizedOverlay);
            MapController mapController = mMapView.getController();
            // GeoPoint takes microdegrees, so 40.5 becomes 40500000.
            mapController.setCenter(new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6)));
            mapController.setZoom(8);
            mMapView.setBuiltInZoomControls(true);
            // The directions row is shown only when the node has a location and a non-empty
            // address; tapping it starts navigation from onClick.
            if (mNode.hasLocation() && DataUtils.isNotEmpty(mNode.getAddress())) {
                TextView tv = (TextView) llLocation.findViewById(R.id.game_mapdirections);
                tv.setText(mNode.getAddress());
                llLocation.findViewById(R.id.game_direction_wrapper).setOnClickListener(this);
                DataUtils.setUppercase(llLocation.findViewById(R.id.game_mapdirections_title));
            } else {
                llLocation.findViewById(R.id.game_direction_wrapper).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Merges the game's images with each team's images and videos. Both team nodes must be loaded,
     * since they are dereferenced here. If nothing remains, the photos tab and its button are
     * hidden.
     */
    @SuppressWarnings("unchecked")
    private void getGallery(LinearLayout llPhotos) {
        gallery = (Gallery) llPhotos.findViewById(R.id.view_place_gallery);
        GalleryPager galleryPager = (GalleryPager) llPhotos.findViewById(R.id.pager);

        List<BarzImage> vPics = visitingTeamNode.getImages();
        // drop the team's first image
        if (vPics.size() > 0)
            vPics.remove(0);
        // A team's first video is represented by a placeholder image that carries its URL; the
        // click handler plays it instead of opening a picture.
        if (visitingTeamNode.getVideos().size() > 0) {
            vPics.add(new BarzImage(this, R.drawable.gallery_video_placeholder, ((BarzVideo) visitingTeamNode.getVideos().get(0)).videoUrl));
        }

        List<BarzImage> hPics = homeTeamNode.getImages();
        // drop the team's first image
        if (hPics.size() > 0)
            hPics.remove(0);
        if (homeTeamNode.getVideos().size() > 0) {
            hPics.add(new BarzImage(this, R.drawable.gallery_video_placeholder, ((BarzVideo) homeTeamNode.getVideos().get(0)).videoUrl));
        }
        mImages = J.newArrayList();
        // Order matters for positions: game images first, then home extras, then visitor extras.
        mImages.addAll(mNode.getImages());
        mImages.addAll(hPics);
        mImages.addAll(vPics);
        if (mImages.isEmpty()) {
            llPhotos.setVisibility(View.GONE);
            btnPhotos.setVisibility(View.GONE);
        } else {
            galleryPager.setGallery(gallery, mImages.size());
            mGalleryAdapter = new GalleryAdapter(this, mImages, DB.StateType.DUMP, mNode.getType(),
                    mNode.getId());
            gallery.setSpacing(15);
            gallery.setAdapter(mGalleryAdapter);
            // On ACTION_UP the gallery's layout params are reset to full width and wrap height.
            // Returning false lets the Gallery still handle the touch.
            gallery.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        gallery.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                    return false;
                }
            });
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    galleryClickedItem = position;
                    BarzImage clickedImage = mGalleryAdapter.getItem(position);
                    // Placeholder items play their video instead of opening a picture.
                    if (clickedImage.isVideoPlaceholder()) {
                        playVideo(clickedImage.getVideoUrl());

                    } else {
                        // Placeholders are left out of the list sent to the full gallery, and the
                        // position is shifted down by one for each placeholder before it. Example:
                        // [img, img, video, img] with a tap at 3 sends 3 images and position 2.
                        if (mImages.size() > 1) {
                            ArrayList<BarzImage> listWithoutPlaceHolders = new ArrayList<BarzImage>();
                            int shownPosition = position;
                            for (int k = 0; k < mImages.size(); k++) {
                                BarzImage i = mImages.get(k);
                                if (!i.isVideoPlaceholder())
                                    listWithoutPlaceHolders.add(i);
                                else if (k < position)
                                    shownPosition--;
                            }
                            GalleryActivity.show(ViewNodeDetailsGame.this, listWithoutPlaceHolders,
                                    mNode.getName(), mNode.getSplashPhotoUrl(),
                                    DB.StateType.DUMP, mNode.getId(), mNode.getType(), shownPosition);

                        } else {
                            // With a single item, the tapped view's bitmap is stored on the app
                            // object, and viewPhoto opens it.
                            Bitmap bmp = mGalleryAdapter.getBitmap(view);
                            BarzApp.INSTANCE.setPoiPictureBitmap(bmp);
                            viewPhoto();
                        }
                    }
                }
            });
            // Test if the gallery was morrisized
            if (BarzSettings.INSTANCE.hasMorrisGallery()) {
                // The pager's count is set again here: 1 when the morris gallery setting is on,
                // otherwise the number of game images only.
                galleryPager.setGallery(gallery, 1);
            } else {
                galleryPager.setGallery(gallery, mNode.getImages().size());
            }
        }
    }

    /**
     * The video directory is derived from the node type before playback starts.
     */
    private void playVideo(String videoUrl) {
        String dir = DataUtils.directoryFromDataType(mNode.getType());
        PlayVideo.playVideo(this, videoUrl, DB.StateType.DUMP, dir);
    }

    /**
     * Does nothing unless a bitmap has been stored on the app object, so callers must set it
     * first.
     */
    public void viewPhoto() {
        if (BarzApp.INSTANCE.getPoiPictureBitmap() == null)
            return;
        ViewPicture.show(this, DB.StateType.DUMP, mNode.getType(), mNode.getId());
    }

    /**
     * First resets all four tabs to their inactive icon and dark gray text, then highlights only
     * the tab whose active drawable equals the argument. Any other value leaves every tab
     * inactive.
     */
    private void setGamesTabDrawable(int resource) {
        ((ImageView) btnOverview.getChildAt(0)).setImageResource(R.drawable.games_teams_overview);
        ((TextView) btnOverview.getChildAt(1)).setTextColor(Color.DKGRAY);
        ((ImageView) btnDetail.getChildAt(0)).setImageResource(R.drawable.games_teams_detail);
        ((TextView) btnDetail.getChildAt(1)).setTextColor(Color.DKGRAY);
        ((ImageView) btnLocation.getChildAt(0)).setImageResource(R.drawable.games_teams_location);
        ((TextView) btnLocation.getChildAt(1)).setTextColor(Color.DKGRAY);
        ((ImageView) btnPhotos.getChildAt(0)).setImageResource(R.drawable.games_teams_photos);
        ((TextView) btnPhotos.getChildAt(1)).setTextColor(Color.DKGRAY);
        if (R.drawable.games_teams_overview_active == resource) {
            ((ImageView) btnOverview.getChildAt(0)).setImageResource(R.drawable.games_teams_overview_active);
            ((TextView) btnOverview.getChildAt(1)).setTextColor(getResources().getColor(R.color.games_team_tab_highlight));
        } else if (R.drawable.games_teams_detail_active == resource) {
            ((ImageView) btnDetail.getChildAt(0)).setImageResource(R.drawable.games_teams_detail_active);
            ((TextView) btnDetail.getChildAt(1)).setTextColor(getResources().getColor(R.color.games_team_tab_highlight));
        } else if (R.drawable.games_teams_location_active == resource) {
            ((ImageView) btnLocation.getChildAt(0)).setImageResource(R.drawable.games_teams_location_active);
            ((TextView) btnLocation.getChildAt(1)).setTextColor(getResources().getColor(R.color.games_team_tab_highlight));
        } else if (R.drawable.games_teams_photos_active == resource) {
            ((ImageView) btnPhotos.getChildAt(0)).setImageResource(R.drawable.games_teams_photos_active);
            ((TextView) btnPhotos.getChildAt(1)).setTextColor(getResources().getColor(R.color.games_team_tab_highlight));
        }
    }

    /**
     * Tab clicks empty the wrapper before adding the chosen layout, because a view already
     * attached to a parent cannot be added again. The team-slot ids follow the same side mapping
     * as the header to pick which team to open.
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.tab_btn_overview) {
            setGamesTabDrawable(R.drawable.games_teams_overview_active);
            gamesDetailsWrapper.removeAllViews();
            gamesDetailsWrapper.addView(llOverview);
            gamesDetailsWrapper.invalidate();
        } else if (vId == R.id.tab_btn_detail) {
            setGamesTabDrawable(R.drawable.games_teams_detail_active);
            gamesDetailsWrapper.removeAllViews();
            gamesDetailsWrapper.addView(llDetail);
            gamesDetailsWrapper.invalidate();
        } else if (vId == R.id.tab_btn_location) {
            setGamesTabDrawable(R.drawable.games_teams_location_active);
            gamesDetailsWrapper.removeAllViews();
            gamesDetailsWrapper.addView(llLocation);
            gamesDetailsWrapper.invalidate();
        } else if (vId == R.id.tab_btn_photos) {
            setGamesTabDrawable(R.drawable.games_teams_photos_active);
            gamesDetailsWrapper.removeAllViews();
            gamesDetailsWrapper.addView(llPhotos);
            gamesDetailsWrapper.invalidate();
        } else if ((vId == R.id.text_team_1) || (vId == R.id.image_team_1)
                || (vId == R.id.acronym_team_1)) {
            if (visitorOnTopAndLeft) {
                ViewNodeDetails.Launcher.prepare().setNodeId(mNode.getVisitingTeamId())
                        .launch(ViewNodeDetailsGame.this, ViewNodeDetailsTeam.class);
            } else {
                ViewNodeDetails.Launcher.prepare().setNodeId(mNode.getHomeTeamId())
                        .launch(ViewNodeDetailsGame.this, ViewNodeDetailsTeam.class);
            }
        } else if ((vId == R.id.text_team_2) || (vId == R.id.image_team_2)
                || (vId == R.id.acronym_team_2)) {
            if (visitorOnTopAndLeft) {
                ViewNodeDetails.Launcher.prepare().setNodeId(mNode.getHomeTeamId())
                        .launch(ViewNodeDetailsGame.this, ViewNodeDetailsTeam.class);
            } else {
                ViewNodeDetails.Launcher.prepare().setNodeId(mNode.getVisitingTeamId())
                        .launch(ViewNodeDetailsGame.this, ViewNodeDetailsTeam.class);
            }
        } else if (vId == R.id.like_button) {
            Social.INSTANCE.handleFacebookSharing(this, mNode, DB.StateType.DUMP);
        } else if (vId == R.id.follow_button) {
            Social.INSTANCE.handleTwitterSharing(this, mNode, DB.StateType.DUMP);
        } else if (vId == R.id.game_email_wrapper) {
            BarzEngine.sendEmail(this, mNode);
        } else if (vId == R.id.game_website_wrapper) {
            if (DataUtils.notEmpty(mNode.getDetailsUrl())) {
                String from = PageInfo.linkFromPlace(mNode);
                Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_ui_transition)
                        .setParam("path", PageInfo.pathFromData(mNode.getDetailsUrl(), from))
                        .setParam("destination", mNode.getDetailsUrl()).fire();
                BarzEngine.viewURL(this, mNode);
            }
        } else if (vId == R.id.game_phone_wrapper) {
            BarzEngine.callNumber(this, mNode);
        } else if (vId == R.id.game_direction_wrapper) {
            BarzEngine.navigate(this, mNode, DB.StateType.DUMP, mPage);
        } else if (vId == R.id.morris_gallery_button) {
            if (mImages.size() > 1) {
                GalleryActivity.show(ViewNodeDetailsGame.this, (ArrayList<BarzImage>) mImages,
                        mNode.getName(), mNode.getSplashPhotoUrl(), DB.StateType.DUMP, mNode.getId(),
                        mNode.getType(), 0);
            } else {
                Bitmap bmp = mGalleryAdapter.getCachedBitmap();
                BarzApp.INSTANCE.setPoiPictureBitmap(bmp);
                viewPhoto();
            }
        } else if (vId == R.id.refresh) {
            // A tap does nothing when no refresh is due. Otherwise the button is disabled and the
            // spinner shown until loadFromWeb's result arrives.
            if (BarzDataUtils.shouldRefreshGameData(mNode)) {
                v.setEnabled(false);
                A.fromId(this, R.id.loader).setVisibility(View.VISIBLE);
                loadFromWeb(mNode);
            }
        }
    }

    /**
     * Starts the service triggering and app-rater tracking that onPause stops. The last tapped
     * gallery item is selected again so the user returns to where they left.
     */
    @Override
    public void onResume() {
        super.onResume();
        ServiceHelper.INSTANCE.startTriggering(this);
        AppRater.INSTANCE.onResume(this);
        
        if (mGalleryAdapter != null) {
            mGalleryAdapter.onResume();
            gallery.setSelection(galleryClickedItem, false);
        }
        if (gallery != null) {
            gallery.setSelection(galleryClickedItem, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ServiceHelper.INSTANCE.stopTriggering(this);
        AppRater.INSTANCE.onPause(this);
        if (mGalleryAdapter != null) {
            mGalleryAdapter.onPause();
        }
    }

    /**
     * The analytics session spans onStart to onStop.
     */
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

    /**
     * Closes and releases the gallery adapter and the image list. It then unregisters the two team
     * image views registered in setupGameSummaryUI.
     */
    @Override
    public void onDestroy() {
        if (mGalleryAdapter != null) {
            mGalleryAdapter.close();
            mGalleryAdapter = null;
        }
        if (mImages != null) {
            mImages.clear();
        }
        super.onDestroy();
        RemoteImage imgH = (RemoteImage) A.fromId(this, R.id.image_team_1);
        BitmapManager.INSTANCE.unregisterImageListener(imgH);
        RemoteImage imgV = (RemoteImage) A.fromId(this, R.id.image_team_2);
        BitmapManager.INSTANCE.unregisterImageListener(imgV);
    }

    /**
     * Same as the two-argument form with no cancel action.
     */
    public static boolean checkLoginStatus(final Activity context) {
        return checkLoginStatus(context, null);
    }

    /**
     * Returns false only when the user is logged in. It returns true when a dialog is already
     * showing, or after showing a login prompt whose OK opens the login form and whose cancel runs
     * onCancel.
     */
    public static boolean checkLoginStatus(final Activity context, final Runnable onCancel) {
        boolean shown = false;

        if (BestOfUtils.isLoggedIn()) {
            // Logged In
        } else if (DialogManager.isDisplayingDialog(context)) {
            shown = true;
        } else {

            // When the OK button is pressed, launch the login window since there's nothing else to do
            Runnable onOk = new Runnable() {
                @Override
                public void run() {
                    // Launch the login/signup window.
                    BestOfRegLogin.displayForm(context, false, false);
                }
            };

            // Otherwise, if the user cancels, run the runnable instead
            DialogManager.showSimpleOkCancelDialog(context, context.getString(android.R.string.ok),
                    context.getString(R.string.bestof_vote_login_prompt),
                    context.getString(android.R.string.cancel), null, onOk, onCancel);

            shown = true;
        }

        return shown;
    }

    /**
     * Every instance returns the same static handler; HandlerResult.caller tells it which activity
     * to act on.
     */
    public Handler getHandler() {
        return mHandler;
    }

    public Context getContext() {
        return this;
    }

    public boolean canAcceptHandlerResult() {
        return false;
    }

    /**
     * Stores this activity as the caller, which mHandler casts back to hide its dialogs.
     */
    public HandlerResult buildHandlerResult(Object result) {
        return HandlerResult.make(this, result);
    }

    /**
     * MapActivity requires this method; the map here shows one place marker and no route.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
}
