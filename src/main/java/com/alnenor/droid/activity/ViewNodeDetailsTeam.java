/*
 * Shows one team's details in three tabs: its games, an info panel and a photo gallery. onCreate
 * takes the node id from a serialized launcher extra or from a link URI carrying an id query
 * parameter, then calls load(). load() fetches the node and its categories on a background task.
 * Its result then drives setupTeam(), which fills the header and builds the tab views, and then
 * getGamesForTeam(), which reads related games and fills the list adapter. The fields mNode,
 * mCategories and mListInfo are written by background work and read on the UI thread afterwards,
 * so most methods assume load() has already finished.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.NodesList.ListInfo;
import com.alnenor.droid.activity.ViewNodeDetails.Launcher;
import com.alnenor.droid.adapter.GalleryAdapter;
import com.alnenor.droid.adapter.NodesAdapter;
import com.alnenor.droid.api.AddToCalendar;
import com.alnenor.droid.api.BarzWorker;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.api.Flurry.FlurryEvent;
import com.alnenor.droid.app.AppRater;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.base.BarzMapListActivity;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.BarzDB.SortType;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzImage;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DB.StateType;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.data.menus.BarzMenuBuilder.BarzMenuType;
import com.alnenor.droid.data.uibuilders.NavigationDrawer;
import com.alnenor.droid.form.BestOfRegLogin;
import com.alnenor.droid.holder.ContestHolder.OnSortingSelectedListener;
import com.alnenor.droid.holder.DataListHolder;
import com.alnenor.droid.holder.DetailsHolder;
import com.alnenor.droid.rest.GetItemInfo;
import com.alnenor.droid.rest.RestHelper;
import com.alnenor.droid.rest.RestInterfaces.SQLCursorHandler;
import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.social.Social;
import com.alnenor.droid.social.Social.onSharingOptionSelected;
import com.alnenor.droid.ui.GalleryPager;
import com.alnenor.droid.ui.RemoteImage;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import io.lorberix.android.os.AsyncNoArgument;

import java.util.ArrayList;
import java.util.List;

public class ViewNodeDetailsTeam extends BarzMapListActivity implements
        SQLCursorHandler, OnClickListener, OnSortingSelectedListener {

    /**
     * A single Handler shared by every instance. It reacts only to messages whose obj is a
     * HandlerResult, and it uses the result's caller to choose which activity's dialogs to hide.
     * Any other message is ignored. buildHandlerResult supplies this activity as that caller.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof HandlerResult) {
                HandlerResult res = (HandlerResult) msg.obj;
                ViewNodeDetailsTeam caller = (ViewNodeDetailsTeam) res.caller;
                DialogManager.hideDialogs(caller);
            }
        }
    };

    /**
     * Set in load()'s background work and left null when the fetch returns nothing. setupTeam
     * finishes the activity in that case; nearly every other method dereferences it without a
     * check.
     */
    private BarzDrupalNode mNode;
    /**
     * Holds an empty list when the node has no images, otherwise the node's own image list.
     * Gallery clicks branch on its size, and onDestroy clears it.
     */
    private List<BarzImage> mImages;
    /**
     * Assigned in getGamesForTeam's onResult just before setupFromPlaces runs, so that method and
     * onSortingSelected can read it.
     */
    private ListInfo mListInfo;
    private DetailsHolder mHolder;
    private DataListHolder mHolderDataList;
    /**
     * Comes from the intent extra, or is built from a link's numeric id in onCreate. Its nodeId
     * drives load() and its page is passed on list clicks.
     */
    private Launcher mLauncher;
    private NodesAdapter mAdapter;
    private LinearLayout btnGames;
    private LinearLayout btnInfo;
    private LinearLayout btnGallery;
    private RelativeLayout llGames;
    private LinearLayout llInfo;
    private LinearLayout llGallery;
    private LinearLayout teamsDetailsWrapper;
    private GalleryAdapter mGalleryAdapter;
    /**
     * Starts false and flips each time Bookmark or Unbookmark is chosen in the sharing menu. The
     * value from before the flip goes to the bookmark handler.
     */
    private boolean mBookmarked;
    /**
     * Filled together with mNode from the node's parent ids; getInfo reads its size to decide
     * whether to show the category row.
     */
    private List<BarzDrupalNode> mCategories;

    private ImageButton refresh;

    /**
     * Must run only after load() has set mNode. The related games are read on a background task
     * into a new ListInfo's nodes list. onResult stores that ListInfo first and only then calls
     * setupFromPlaces, which depends on mListInfo being assigned.
     */
    private void getGamesForTeam() {

        AsyncNoArgument<ListInfo> async = new AsyncNoArgument<ListInfo>() {

            @Override
            public void onResult(ListInfo result) {
                mListInfo = result;
                setupFromPlaces(result.nodes);
            }

            @Override
            public ListInfo work() {
                ListInfo listInfo = new ListInfo();
                listInfo.nodes.addAll(BestOfDB.INSTANCE
                        .getRelatedGames(mNode));
                return listInfo;
            }
        };
        async.execute();
    }

    /**
     * Sets up the sorting buttons using the suggested-sorter flag from mListInfo, builds an
     * adapter in game mode and forces the sorter icon to the GAME sort type. Loading dialogs are
     * hidden only after the adapter has been attached to the list.
     */
    private void setupFromPlaces(List<BarzDrupalNode> places) {

        mHolderDataList.setMixedSortingButtons(places,
                mListInfo.shouldShowSuggestedSorter());
        mAdapter = new NodesAdapter(this, places);
        mAdapter.setGame();

        SortType suggested = BarzDB.SortType.GAME;
        DataListHolder.setIconFromSortType(this, mHolderDataList.sorter,
                suggested);

        setListAdapter(mAdapter);

        DialogManager.hideDialogs(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position,
            long id) {
        // getItem may return null, for example for a row without data, so the click is ignored
        // then.
        BarzDrupalNode place = mAdapter.getItem(position);
        if (place != null) {
            NodesList.onNodeClick(this, place, null, mLauncher.page, null);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_node_details_team);

        // The key must match the one the launcher was serialized under, otherwise mLauncher stays
        // null and the URI branch is tried.
        mLauncher = (Launcher) getIntent().getSerializableExtra(
                "EXTRA_LAUNCHER@com.alnenor.droid.data");

        btnGames = (LinearLayout) A.fromId(this, R.id.tab_btn_games);
        btnInfo = (LinearLayout) A.fromId(this, R.id.tab_btn_info);
        btnGallery = (LinearLayout) A.fromId(this, R.id.tab_btn_gallery);
        teamsDetailsWrapper = (LinearLayout) A.fromId(this,
                R.id.team_details_wrapper);

        refresh = (ImageButton) findViewById(R.id.refresh);
        refresh.setVisibility(View.GONE);

        A.setOnClickListeners(this, btnGames, btnInfo, btnGallery);

        mHolderDataList = DataListHolder.fromActivity(this);
        mHolderDataList.setOnSortingSelectedListener(this);
        mHolderDataList.sorter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mHolderDataList.showSortingOptions(ViewNodeDetailsTeam.this);
            }
        });

        // A nodeId of -1 means the launcher carries no node, so the code falls back to the
        // intent's data URI.
        if (mLauncher != null && mLauncher.nodeId != -1) {
            load();
        } else {
            Uri uri = getIntent().getData();
            if (uri != null) {
                String nativeScheme = getString(R.string.node_details_scheme);
                L.p("Uri: " + uri + ". " + nativeScheme);
                // The scheme is compared without regard to case, and the link must carry an id
                // query parameter. For example, a link with the configured scheme and id=42 builds
                // a launcher for node 42 and loads it.
                if (nativeScheme.equalsIgnoreCase(uri.getScheme())
                        && uri.getQueryParameter("id") != null) {
                    // A non-numeric id finishes the activity, as other rejected links do.
                    int nid;
                    try {
                        nid = Integer.parseInt(uri.getQueryParameter("id"));
                    } catch (NumberFormatException e) {
                        finish();
                        return;
                    }
                    // A negative id leaves mLauncher as it was before load() is called.
                    if (nid > -1) {
                        mLauncher = Launcher.fromNid(nid);
                    }
                    load();
                    // The link path returns here, so NavigationDrawer.setup below runs only for
                    // launcher-started screens.
                    return;
                } else {
                    finish();
                }
            }
            // Reached when there is no URI, or after the wrong-scheme branch has already called
            // finish(); finish() does not return early, so the return skips the drawer setup.
            finish();
            return;
        }

        // Only the launcher path reaches here, so mLauncher is set.
        NavigationDrawer.setup(this, mLauncher.showNavigationDrawer);
    }

    /**
     * The background step returns null and sets mNode to null when no node info comes back.
     * Otherwise it stores the node and its categories. onResult ignores its argument and reads
     * those fields instead. It always calls setupTeam and then getGamesForTeam in that order, so
     * the tab views exist before the list is filled.
     */
    private void load() {
        AsyncNoArgument<BarzDrupalNode> async = new AsyncNoArgument<BarzDrupalNode>() {

            @Override
            public void onResult(BarzDrupalNode result) {
                setupTeam();
                getGamesForTeam();
            }

            @Override
            public BarzDrupalNode work() {
                GetItemInfo.BarzNodeInfo barzNodeInfo = BarzWorker.INSTANCE
                        .getSingleNodeFromWeb(mLauncher.nodeId);

                if (barzNodeInfo == null) {
                    mNode = null;
                } else {

                    mNode = (BarzDrupalNode) barzNodeInfo.node;
                    mCategories = BestOfDB.INSTANCE
                            .getCategoriesByIds(mNode.getParents());
                    return mNode;
                }
                return null;
            }
        };
        async.execute();
    }

    /**
     * Shows the loader spinner while the header and tab views are built, and hides it again at the
     * end. If mNode is null the activity finishes instead and the spinner is left visible.
     */
    private void setupTeam() {

        View loadingSpinner = findViewById(R.id.loader);
        loadingSpinner.setVisibility(View.VISIBLE);

        if (mNode == null) {
            L.p("Could not open because node is null");
            finish();
        } else {

            // INVISIBLE rather than GONE keeps the logo's space in the layout when the resource
            // flag turns it off.
            if (!getResources().getBoolean(R.bool.show_logo_on_details))
                A.fromId(this, R.id.logo).setVisibility(View.INVISIBLE);
            TextView teamName = (TextView) A.fromId(this, R.id.team_name);
            teamName.setText(mNode.getTitle());
            TextView teamSubname = (TextView) A.fromId(this,
                    R.id.team_subname);
            teamSubname.setText(mNode.getSubname());

            RemoteImage imgH = (RemoteImage) A.fromId(this, R.id.image_team);
            BitmapManager.INSTANCE.registerImageListener(imgH);

            String teamImage = mNode.getImage();
            // With an image URL, the acronym view is hidden and the RemoteImage is pointed at the
            // URL. The download is then started; the listener registered above lets the view
            // receive the bitmap.
            if (DataUtils.isNotEmpty(teamImage)) {
                A.fromId(this, R.id.acronym_team).setVisibility(View.GONE);
                String url1 = BestOfUtils.getGenericImageUrl(teamImage);
                imgH.setBitmapUrl(StateType.DUMP, url1);
                RestHelper.INSTANCE.downloadImage(this, url1);
            } else {
                imgH.setVisibility(View.GONE);
                TextView teamAcronymTv = (TextView) A.fromId(this,
                        R.id.acronym_team);
                // Without an image, the header shows the node's own acronym. If that is empty it
                // falls back to one computed from the title by DataUtils.getAcronym.
                String teamAcronym = mNode.getAcronym();
                if (DataUtils.isNotEmpty(teamAcronym)) {
                    teamAcronymTv.setText(teamAcronym);
                } else {
                    teamAcronymTv.setText(DataUtils.getAcronym(mNode
                            .getTitle()));
                }
            }

            LayoutInflater inflater = getLayoutInflater();
            // The games view comes from the activity layout, while info and gallery are inflated
            // with no parent. They are attached only when their tab is selected in onClick.
            llGames = (RelativeLayout) findViewById(R.id.team_list);
            llGames.invalidate();
            llInfo = (LinearLayout) inflater.inflate(
                    R.layout.activity_view_node_details_team_info, null);
            getInfo(llInfo);
            llGallery = (LinearLayout) inflater.inflate(
                    R.layout.activity_view_node_details_team_gallery,
                    null);
            getGallery(llGallery);
            // performClick runs onClick right away, so the games tab is highlighted and llGames
            // placed in the wrapper. This must come after all three tab views are assigned, or
            // later tab clicks would add null views.
            btnGames.performClick();
            loadingSpinner.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated sharing menu visible.
        getMenuInflater().inflate(R.menu.sharing, menu);
        return true;
    }

    private void addToCalendar() {
        new AddToCalendar(this, mNode).start();
    }

    /**
     * The sharing bitmap is set before the options are shown. It is the gallery's cached bitmap
     * when a gallery exists and has one, otherwise the launcher icon. The listener then sends each
     * menu choice to the matching Social handler, or to the system share intent or the calendar
     * helper.
     */
    private void showSharingOptions() {

        onSharingOptionSelected listener = new onSharingOptionSelected() {

            @Override
            public void onShareItemSelected(BarzMenuType selected) {

                switch (selected) {
                    case Facebook:
                        Social.INSTANCE.handleFacebookSharing(
                                ViewNodeDetailsTeam.this, mNode,
                                StateType.DUMP);
                        break;

                    case Twitter:
                        Social.INSTANCE.handleTwitterSharing(
                                ViewNodeDetailsTeam.this, mNode,
                                StateType.DUMP);
                        break;

                    case Email:
                        Social.INSTANCE.handleEmailSharing(
                                ViewNodeDetailsTeam.this, mNode,
                                StateType.DUMP);
                        break;
                    // Both choices share one branch. The handler receives the current state, which
                    // is then inverted: starting from false it gets false, and mBookmarked becomes
                    // true.
                    case Bookmark:
                    case Unbookmark:
                        Social.INSTANCE.handleBookmarkSharing(
                                ViewNodeDetailsTeam.this, mNode,
                                StateType.DUMP, mBookmarked);
                        mBookmarked = !mBookmarked;
                        break;
                    case Share:
                        A.startSharingIntent(ViewNodeDetailsTeam.this,
                                mNode.getTitle(), mNode.getShareText(),
                                BarzApp.INSTANCE.getSocialBitmap());
                        break;

                    case AddToCalendar:
                        addToCalendar();
                        break;

                    default:
                        break;
                }
            }
        };

        Bitmap bmp = null;
        if (mGalleryAdapter != null) {
            bmp = mGalleryAdapter.getCachedBitmap();
        }

        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher);
        }

        BarzApp.INSTANCE.setSharingBitmap(bmp);

        Social.INSTANCE.showShareOptions(this, mNode, StateType.DUMP,
                mBookmarked, listener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_share) {
            showSharingOptions();
        } else if (item.getItemId() == R.id.menu_item_common_kill) {
            // The activity is finished before the app-wide close is requested. The method returns
            // true for every item, including ones it does not handle.
            finish();
            BarzApp.INSTANCE.closeApp(this);
        } else if (item.getItemId() == R.id.menu_item_common_settings) {
            startActivity(new Intent(this, Settings.class));
        }
        return true;
    }

    /**
     * Applies the same pattern to each field: an empty value hides its row, otherwise the text is
     * set and its title label uppercased. The phone, email and website rows get this activity as
     * their click listener, and onClick handles them by view id. mCategories must already be
     * loaded, since its size is read without a null check.
     */
    private void getInfo(LinearLayout llInfo) {

        String data = mNode.getTitle();
        if (DataUtils.isEmpty(data)) {
            llInfo.findViewById(R.id.game_title).setVisibility(View.GONE);
        } else {
            ((TextView) llInfo.findViewById(R.id.game_title)).setText(data);
            DataUtils.setUppercase(llInfo.findViewById(R.id.game_title));
        }

        data = mNode.getSubname();
        if (DataUtils.isEmpty(data)) {
            llInfo.findViewById(R.id.team_subtitle_wrapper).setVisibility(
                    View.GONE);
        } else {
            ((TextView) llInfo.findViewById(R.id.team_subtitle)).setText(data);
        }

        data = mNode.getBody();
        if (DataUtils.isEmpty(data)) {
            llInfo.findViewById(R.id.game_body_wrapper).setVisibility(View.GONE);
        } else {
            ((WebView) llInfo.findViewById(R.id.game_body)).loadData(data,
                    "text/html", "UTF-8");
        }

        data = mNode.getCost();
        if (DataUtils.isEmpty(data)) {
            llInfo.findViewById(R.id.team_cost_wrapper).setVisibility(View.GONE);
        } else {
            ((TextView) llInfo.findViewById(R.id.team_cost)).setText(data);
            DataUtils.setUppercase(llInfo.findViewById(R.id.game_cost_title));
        }

        data = mNode.getPhoneNumber();
        if (DataUtils.isEmpty(data)) {
            llInfo.findViewById(R.id.team_phone_wrapper).setVisibility(View.GONE);
        } else {
            TextView tv = (TextView) llInfo.findViewById(R.id.team_phone);
            tv.setText(data);
            llInfo.findViewById(R.id.team_phone_wrapper).setOnClickListener(
                    this);
            DataUtils.setUppercase(llInfo.findViewById(R.id.game_phone_title));
        }

        data = mNode.getEmail();
        if (DataUtils.isEmpty(data)) {
            llInfo.findViewById(R.id.team_email_wrapper).setVisibility(View.GONE);
        } else {
            TextView tv = (TextView) llInfo.findViewById(R.id.team_email);
            tv.setText(data);
            llInfo.findViewById(R.id.team_email_wrapper).setOnClickListener(
                    this);
            DataUtils.setUppercase(llInfo.findViewById(R.id.team_email_title));
        }

        data = mNode.getDetailsUrl();
        if (DataUtils.isEmpty(data)) {
            llInfo.findViewById(R.id.team_website_wrapper).setVisibility(View.GONE);
        } else {
            TextView tv = (TextView) llInfo.findViewById(R.id.team_website);
            tv.setText(data);
            llInfo.findViewById(R.id.team_website_wrapper).setOnClickListener(
                    this);
            DataUtils.setUppercase(llInfo.findViewById(R.id.team_website_title));
        }

        if (mCategories.size() == 0) {
            llInfo.findViewById(R.id.team_category_wrapper).setVisibility(
                    View.GONE);
        } else {
            // getQuantityString picks the plural form from the count and also uses the count as
            // the format argument. For example, 1 gives the singular label and 3 gives the plural
            // label filled with 3.
            int catCout = mCategories.size();
            String catTitle = getResources().getQuantityString(
                    R.plurals.label_category, catCout, catCout);
            ((TextView) llInfo.findViewById(R.id.team_category_title))
                    .setText(catTitle);
            DataUtils.setUppercase(llInfo.findViewById(R.id.team_category_title));

            setCategories(mCategories,
                    (TextView) llInfo.findViewById(R.id.team_category));

        }
    }

    /**
     * Joins the category titles with ", " into one string, then puts a clickable span over each
     * title. Each span opens the node list for that category's nid, with all data types and
     * single-category mode. Spans are placed by walking the same titles in the same order, so the
     * offsets match the joined text.
     */
    private void setCategories(List<BarzDrupalNode> categories,
            TextView catsTv) {

        StringBuilder delimitedCategories = new StringBuilder();
        for (BarzDrupalNode category : categories) {
            delimitedCategories.append(category.getTitle());
            delimitedCategories.append(", ");
        }

        // With at least one category the builder ends in ", ", so its last two characters are
        // removed. An empty list leaves length 0 and nothing is trimmed.
        if (delimitedCategories.length() > 1)
            delimitedCategories.setLength(delimitedCategories.length() - 2);

        SpannableString spannable = new SpannableString(
                delimitedCategories.toString());

        int currentPosition = 0;
        for (final BarzDrupalNode category : categories) {

            ClickableSpan link = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    NodesList.Launcher.prepare()
                            .setContainerId(category.getNid())
                            .setDataType(BarzDataType.ALL)
                            .setSingleCategory().launch(ViewNodeDetailsTeam.this);
                }
            };

            // Worked example: titles Rock and Jazz give the text "Rock, Jazz". The first span
            // covers 0 to 4, currentPosition becomes 6, and the second span covers 6 to 10.
            final int end = currentPosition + category.getTitle().length();
            spannable.setSpan(link, currentPosition, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // skip the ", " delimiter
            currentPosition = end + 2;
        }

        catsTv.setLinksClickable(true);
        // Without LinkMovementMethod the ClickableSpans would not receive taps. The highlight
        // colour has zero alpha, so no tap highlight is drawn.
        catsTv.setMovementMethod(LinkMovementMethod.getInstance());
        catsTv.setHighlightColor(0x00000000);
        catsTv.setText(spannable);
        catsTv.setVisibility(View.VISIBLE);
    }

    /**
     * With no images, mImages becomes an empty list and both the gallery view and its tab button
     * are hidden. Otherwise the adapter gets its own copy of the images, while mImages keeps the
     * node's list for click handling.
     */
    private void getGallery(LinearLayout llGallery) {

        Gallery gallery = (Gallery) llGallery
                .findViewById(R.id.view_place_gallery);
        GalleryPager galleryPager = (GalleryPager) llGallery
                .findViewById(R.id.pager);

        if (mNode.getImages().isEmpty()) {
            mImages = J.newArrayList();
            llGallery.setVisibility(View.GONE);
            btnGallery.setVisibility(View.GONE);
        } else {

            List<BarzImage> list = J.newArrayList();
            mImages = mNode.getImages();
            list.addAll(mImages);

            mGalleryAdapter = new GalleryAdapter(this, list,
                    StateType.DUMP, mNode.getType(), mNode.getId());
            gallery.setSpacing(15);
            gallery.setAdapter(mGalleryAdapter);
            gallery.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                        int position, long id) {

                    // With several images the full gallery screen opens at the tapped position.
                    // With a single image the bitmap from the tapped view is stored app-wide and
                    // shown through viewPhoto.
                    if (mImages.size() > 1) {
                        GalleryActivity.show(ViewNodeDetailsTeam.this,
                                (ArrayList<BarzImage>) mImages, mNode.getName(),
                                mNode.getSplashPhotoUrl(), StateType.DUMP, mNode.getId(),
                                mNode.getType(), position);

                    } else {
                        Bitmap bmp = mGalleryAdapter.getBitmap(v);
                        BarzApp.INSTANCE.setPoiPictureBitmap(bmp);
                        viewPhoto();
                    }
                }
            });

            // The pager is told the gallery holds one page when the setting is on, otherwise one
            // page per image.
            if (BarzSettings.INSTANCE.hasMorrisGallery()) {
                galleryPager.setGallery(gallery, 1);
            } else {
                galleryPager.setGallery(gallery, mNode.getImages().size());
            }
        }
    }

    /**
     * Opens the picture screen only when a bitmap has already been stored app-wide by one of the
     * gallery click paths.
     */
    public void viewPhoto() {
        if (BarzApp.INSTANCE.getPoiPictureBitmap() != null) {
            ViewPicture.show(this, StateType.DUMP, mNode.getType(),
                    mNode.getId());
        }
    }

    /**
     * First resets all three tabs to their inactive icon and dark gray text, then highlights only
     * the tab whose active drawable matches resource. Any other value leaves every tab inactive.
     * Each tab is expected to hold its ImageView at child 0 and its TextView at child 1.
     */
    private void setGamesTabDrawable(int resource) {

        ((ImageView) btnGames.getChildAt(0))
                .setImageResource(R.drawable.games_teams_overview);
        ((TextView) btnGames.getChildAt(1)).setTextColor(Color.DKGRAY);

        ((ImageView) btnInfo.getChildAt(0))
                .setImageResource(R.drawable.games_teams_detail);
        ((TextView) btnInfo.getChildAt(1)).setTextColor(Color.DKGRAY);

        ((ImageView) btnGallery.getChildAt(0))
                .setImageResource(R.drawable.games_teams_photos);
        ((TextView) btnGallery.getChildAt(1)).setTextColor(Color.DKGRAY);

        if (R.drawable.games_teams_overview_active == resource) {
            ((ImageView) btnGames.getChildAt(0))
                    .setImageResource(R.drawable.games_teams_overview_active);
            ((TextView) btnGames.getChildAt(1)).setTextColor(getResources()
                    .getColor(R.color.games_team_tab_highlight));
        } else if (R.drawable.games_teams_detail_active == resource) {
            ((ImageView) btnInfo.getChildAt(0))
                    .setImageResource(R.drawable.games_teams_detail_active);
            ((TextView) btnInfo.getChildAt(1)).setTextColor(getResources()
                    .getColor(R.color.games_team_tab_highlight));
        } else if (R.drawable.games_teams_photos_active == resource) {
            ((ImageView) btnGallery.getChildAt(0))
                    .setImageResource(R.drawable.games_teams_photos_active);
            ((TextView) btnGallery.getChildAt(1)).setTextColor(getResources()
                    .getColor(R.color.games_team_tab_highlight));
        }
    }

    @Override
    public void onClick(View v) {

        int vId = v.getId();
        if (vId == R.id.tab_btn_games) {
            setGamesTabDrawable(R.drawable.games_teams_overview_active);
            // Removing all views first leaves only the chosen tab in the wrapper. It also detaches
            // the previously shown view, since Android refuses to add a view that still has a
            // parent.
            teamsDetailsWrapper.removeAllViews();
            teamsDetailsWrapper.addView(llGames);
            teamsDetailsWrapper.invalidate();
        } else if (vId == R.id.tab_btn_info) {
            setGamesTabDrawable(R.drawable.games_teams_detail_active);
            teamsDetailsWrapper.removeAllViews();
            teamsDetailsWrapper.addView(llInfo);
            teamsDetailsWrapper.invalidate();
        } else if (vId == R.id.tab_btn_gallery) {
            setGamesTabDrawable(R.drawable.games_teams_photos_active);
            teamsDetailsWrapper.removeAllViews();
            teamsDetailsWrapper.addView(llGallery);
            teamsDetailsWrapper.invalidate();

        } else if (vId == R.id.team_email_wrapper) {
            BarzEngine.sendEmail(this, mNode);
        } else if (vId == R.id.team_website_wrapper) {

            // Only with a non-empty details URL does the click log an analytics transition, with a
            // path built from the URL and its source link, and then open the URL.
            if (DataUtils.notEmpty(mNode.getDetailsUrl())) {
                String from = PageInfo.linkFromPlace(mNode);

                Flurry.INSTANCE.newEvent(FlurryEvent.barz_ui_transition)
                        .setParam("path",
                                PageInfo.pathFromData(mNode.getDetailsUrl(), from))
                        .setParam("destination", mNode.getDetailsUrl()).fire();

                BarzEngine.viewURL(this, mNode);
            }
        } else if (vId == R.id.team_phone_wrapper) {
            BarzEngine.callNumber(this, mNode);
        } else if (vId == R.id.morris_gallery_button) {

            // Follows the same rule as a gallery item click, but the gallery screen opens at
            // position 0 and the single-image case uses the adapter's cached bitmap.
            if (mImages.size() > 1) {
                GalleryActivity.show(this, (ArrayList<BarzImage>) mImages,
                        mNode.getName(), mNode.getSplashPhotoUrl(), StateType.DUMP,
                        mNode.getId(), mNode.getType(), 0);

            } else {
                Bitmap bmp = mGalleryAdapter.getCachedBitmap();
                BarzApp.INSTANCE.setPoiPictureBitmap(bmp);
                viewPhoto();
            }
        }
    }

    /**
     * Service handling
     */

    @Override
    public void onResume() {
        super.onResume();
        // Paired with stopTriggering and AppRater.onPause in onPause. The gallery adapter is null
        // until the node has loaded with images, hence the check.
        ServiceHelper.INSTANCE.startTriggering(this);
        AppRater.INSTANCE.onResume(this);

        if (mGalleryAdapter != null) {
            mGalleryAdapter.onResume();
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

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session spans onStart to onStop.
        Flurry.INSTANCE.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Flurry.INSTANCE.endSession(this);
    }

    @Override
    public void onBackPressed() {
        // mHolder is only used behind null checks; any player is stopped before finish replaces
        // the default back behaviour.
        if (mHolder != null && mHolder.player != null) {
            mHolder.player.stop();
        }
        finish();
    }

    @Override
    public void onDestroy() {

        if (mHolder != null) {
            mHolder.destroy();
        }

        if (mGalleryAdapter != null) {
            // The adapter is closed and the field nulled, so the null-guarded lifecycle calls skip
            // it afterwards.
            mGalleryAdapter.close();
            mGalleryAdapter = null;
        }

        if (mImages != null) {
            mImages.clear();
        }
        // Listeners are unregistered after super.onDestroy(), including R.id.image_team
        // registered in setupTeam.
        super.onDestroy();

        RemoteImage imgH = (RemoteImage) A.fromId(this, R.id.image_team);
        BitmapManager.INSTANCE.unregisterImageListener(imgH);

        RemoteImage imgV = (RemoteImage) A.fromId(this, R.id.image_team_2);
        BitmapManager.INSTANCE.unregisterImageListener(imgV);
    }

    public static boolean checkLoginStatus(final Activity context) {
        return checkLoginStatus(context, null);
    }

    /**
     * Returns true when the user is not logged in, meaning a prompt is now showing or another
     * dialog already is, so the caller should stop. Returns false when logged in. OK opens the
     * login form; onCancel may be null, as the one-argument overload passes.
     */
    public static boolean checkLoginStatus(final Activity context,
            Runnable onCancel) {
        boolean isLogged = BestOfUtils.isLoggedIn();
        if (!isLogged) {
            // Make sure no other login dialog is displayed.
            if (DialogManager.isDisplayingDialog(context)) {
                return true;
            }
            Runnable onOk = new Runnable() {
                @Override
                public void run() {
                    BestOfRegLogin.displayForm(context, false, false);
                }
            };

            DialogManager.showSimpleOkCancelDialog(context,
                    context.getString(android.R.string.ok),
                    context.getString(R.string.bestof_vote_login_prompt),
                    context.getString(android.R.string.cancel), null, onOk,
                    onCancel);
            return true;
        }
        return false;
    }

    /**
     * Handler data preparation
     */

    @Override
    public Handler getHandler() {
        // Returns the static handler, so results from any instance reach the same Handler, which
        // finds the activity through the result's caller.
        return mHandler;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public boolean canAcceptHandlerResult() {
        return false;
    }

    @Override
    public HandlerResult buildHandlerResult(Object result) {
        // Wraps the result with this activity as caller, which mHandler casts back to hide this
        // activity's dialogs.
        return HandlerResult.make(this, result);

    }

    /**
     * Sorting functions
     */

    @Override
    public void onSortingSelected(SortType type) {
        L.p("Sorting by " + type);
        // Needs mListInfo and mAdapter from getGamesForTeam, and passes the list's category along
        // with the chosen sort type.
        NodesList.setSortingOptions(getContext(), type, mHolderDataList,
                mAdapter, null, mListInfo.category);
    }

}
