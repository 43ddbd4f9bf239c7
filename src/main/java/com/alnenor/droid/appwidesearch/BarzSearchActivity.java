/*
 * Runs a tag-based search over offline places and shows the results both as a list and on a map.
 * onCreate reads the intent extras and starts an offline request for the page's tags. Replies come
 * back through the static handler: the tag string reaches setTags, which builds the autocomplete
 * adapter, and after onSearch runs the search, the node list reaches showResults. The tag picker
 * dialog and the history screen both feed tags back into the autocomplete view, and a pick from
 * history also starts a search at once. Location updates run between onResume and onPause and keep
 * the result adapter's user location current.
 */
package com.alnenor.droid.appwidesearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.MapState;
import com.alnenor.droid.activity.NodesList;
import com.alnenor.droid.activity.ViewMap;
import com.alnenor.droid.adapter.AdapterUtils;
import com.alnenor.droid.adapter.NodesAdapter;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.base.BarzMapListActivity;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.PlaceItemizedOverlay;
import com.alnenor.droid.data.PlaceOverlay;
import com.alnenor.droid.data.Requests;
import com.alnenor.droid.holder.ContestHolder;
import com.alnenor.droid.holder.DataListHolder;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Will show search view where to put tags and preform the search, searching across all downloaded
 * barz
 * 
 */
public class BarzSearchActivity extends BarzMapListActivity implements View.OnClickListener,
    Interfaces.OnStartSearch, AdapterUtils.ClosableThumb, LocationListener,
    ContestHolder.OnSortingSelectedListener, PlaceItemizedOverlay.ItemClicked {

  private DataListHolder mHolder;
  private long mPackageId;
  private String mFrom;
  /**
   * Starts as AZ, so the fallback to the resource default in showResults runs only after
   * onSortingSelected has stored null here.
   */
  private BarzDB.SortType mLastSortType = BarzDB.SortType.AZ;
  private Location mLastLocation;
  private DB.StateType mState;
  private boolean mShouldPopup;
  /**
   * Set only when the tags dialog is confirmed; onResume reopens the keyboard only when this is
   * non-null and mShouldPopup is still true.
   */
  private EditText mSelected;

  private MapState mMapState;

  /**
   * Static, so every instance shares it. Each message names its activity in result.caller, so a
   * reply goes to the activity that started that request. Code 1000 hides dialogs and shows an
   * empty list, 200 shows the returned node list, and 100 installs the returned tag string. Any
   * other code is ignored.
   */
  private static Handler mHandler = new Handler() {
    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
      HandlerResult result = (HandlerResult) msg.obj;
      BarzSearchActivity act = (BarzSearchActivity) result.caller;
      switch (msg.what) {
      case 1000:
        act.hideDialogs();
        break;

      case 200:
        act.showResults((List<BarzDrupalNode>) result.result);
        break;

      case 100:
        act.setTags((String) result.result);
        break;
      }
    };
  };
  private String mTags;
  private String mAllTags;
  private String mPage;
  private TagsAutoCompleteView mAutoComplete;
  private AutoCompleteAdapter mAutoCompleteAdapter;
  private NodesAdapter mAdapter;
  private String mLastTags;
  private String mLastQuery;

  private void hideDialogs() {
    DialogManager.hideDialogs(this);
    // An empty list makes showResults reveal the empty view and log zero results, so a failed
    // request still leaves the screen in a finished state.
    showResults(new ArrayList<BarzDrupalNode>());
  }

  /**
   * Rebuilds everything from the node list. It logs the analytics event, refreshes the map and
   * sorting buttons, creates a new adapter that gets the last known location and the current sort,
   * then swaps the list adapter.
   */
  private void showResults(List<BarzDrupalNode> nodes) {
    L.p("Places: " + nodes.size());

    Flurry.INSTANCE
        .newEvent(Flurry.FlurryEvent.barz_search_complete)
        .setParam("object", mFrom)
        .setParam("categories", mLastTags)
        .setParam("query", mLastQuery)
        .setParam("numberOfResults", nodes.size())
        .fire();

    NodesList.setMap(mMapState, nodes, true);

    mHolder.setMixedSortingButtons(nodes);

    mAdapter = new NodesAdapter(this, nodes);
    mAdapter.setUserLocation(mLastLocation);
    if (mLastSortType == null) {
      mLastSortType = BarzDB.SortType.fromLinkString(getString(R.string.search_results_default_sort_style));
      onSortingSelected(mLastSortType);
      DataListHolder.setIconFromSortType(this, mHolder.sorter, mLastSortType);
    }
    mAdapter.setSorting(mLastSortType);

    setListAdapter(mAdapter.getAdapter());

    View emptyView = findViewById(android.R.id.empty);
    // The empty view is toggled by hand, so it also hides again when a later search returns
    // results.
    if (nodes.isEmpty()) {
      emptyView.setVisibility(View.VISIBLE);
    } else {
      emptyView.setVisibility(View.GONE);
    }

    DialogManager.hideDialogs(this);
  };

  /**
   * Runs for handler code 100. It stores the fetched tag string, builds the autocomplete adapter
   * from it and closes the busy dialog that getCategories opened.
   */
  private void setTags(String tags) {
    mAllTags = tags;

    setTags();

    DialogManager.hideDialogs(this);
  }

  /* Overrides */

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.act_search);

    mHolder = DataListHolder.fromActivity(this);
    initMap();

    mHolder.setOnSortingSelectedListener(this);
    mHolder.sorter.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mHolder.showSortingOptions(BarzSearchActivity.this);
      }
    });

    // Sent as the "object" parameter with every analytics event on this screen.
    mFrom = this.getIntent().getStringExtra("EXTRA_FROM@com.alnenor.droid.data");
    mAutoComplete = (TagsAutoCompleteView) A.fromId(this, R.id.tags_auto_complete);
    getDataFromIntent();
    getCategories();

    // Stays true until the first onPause, so the keyboard is forced open on resume only during the
    // first visible stretch.
    mShouldPopup = true;

    Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_search_gui_enter).setParam("object", mFrom)
        .fire();
  }

  private void initMap() {
    mMapState = new MapState(this, this, -1);
    mMapState.init();
    mMapState.state = DB.StateType.DUMP;
    mMapState.mapType = ViewMap.MapType.LOCATIONS;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
      // A history pick returns a comma-separated tag string. For example, "beer, wine,pub" becomes
      // "beer,wine,pub" and then the list [beer, wine, pub]. The tags are pushed into the
      // autocomplete view before onSearch reads its text back. A missing extra becomes "", which
      // splits to a single empty tag.
      case 1006:
        String tags = intent.getStringExtra("EXTRA_TAGS@com.alnenor.droid.data");
        intent.getStringExtra("EXTRA_PHRASE@com.alnenor.droid.data");

        tags = tags == null ? "" : tags;

        mAutoComplete.update(Arrays.asList(tags.replace(", ", ",").split(",")));
        onSearch();

        break;
      }
    }
  }

  /* Private */

  private void showSelectTagsDialog() {

    // The adapter exists only after setTags, which is also where the edit_tags listener is
    // attached.
    if (mAutoCompleteAdapter != null) {
      final List<String> all = mAutoCompleteAdapter.getAllTags();
      final List<String> checked = mAutoCompleteAdapter.getAddedTags();

      // Three arrays share one index with the adapter's source list, because getAllTags copies it
      // in order. selected holds the state shown when the dialog opens, and choice collects each
      // toggle so that update(choice) can split the source into added and unpicked tags by index.
      CharSequence[] tags = new CharSequence[all.size()];
      final boolean[] selected = new boolean[all.size()];
      final boolean[] choice = new boolean[all.size()];

      for (int i = 0; i < all.size(); i++) {
        tags[i] = all.get(i);
        selected[i] = checked.contains(tags[i]);
        choice[i] = selected[i];
      }

      new AlertDialog.Builder(this).setTitle(R.string.select_tags)
          .setMultiChoiceItems(tags, selected, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
              choice[whichButton] = isChecked;
            }
          })
          .setPositiveButton(R.string.tags_done_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              // Applies the picks to the adapter first, then copies the adapter's added list into
              // the view, so both hold the same tags.
              mAutoCompleteAdapter.update(choice);
              List<String> added = mAutoCompleteAdapter.getAddedTags();
              mAutoComplete.update(added);

              mSelected = mAutoComplete;
              showKeyboard(mSelected);
            }
          }).create().show();
    }

  }

  private void getDataFromIntent() {
    mPage = this.getIntent().getStringExtra("EXTRA_PAGE@com.alnenor.droid.data");
    mPackageId = this.getIntent().getLongExtra("EXTRA_PACKAGE_ID@com.alnenor.droid.data", 0);
    mAllTags = this.getIntent().getStringExtra("EXTRA_ALL_TAGS@com.alnenor.droid.data.EXTRA_TAGS");
    mTags = this.getIntent().getStringExtra("EXTRA_TAGS@com.alnenor.droid.data");
    L.p("Tags: " + mTags);
    L.p("All Tags: " + mAllTags);

    // Chooses DOWNLOAD when the downloaded data is present and DUMP otherwise.
    if (BarzSettings.isDownloaded(this)) {
      mState = DB.StateType.DOWNLOAD;
    } else {
      mState = DB.StateType.DUMP;
    }

  }

  /**
   * Opens a busy dialog that stays up until the handler delivers code 100 (setTags) or code 1000
   * (hideDialogs).
   */
  private void getCategories() {
    L.p("Got tags: " + mTags + " [ " + getIntent().getStringExtra("EXTRA_TAGS@com.alnenor.droid.data"));
    /* We need to get tags again! */

    DialogManager.showSimpleBusyDialog(this, R.string.busy_title, R.string.busy_getting_data);

    DB.StateType state = mState == DB.StateType.DUMP ? DB.StateType.DOWNLOAD : DB.StateType.DOWNLOAD;
    new AppWideSearch.SearchBuilder(mHandler, this, this)
        .setType(AppWideSearch.SearchType.OFFLINE_PAGE_TAGS)
        .setPage(mPage)
        .setPackageId(mPackageId)
        .execute();
  }

  /**
   * Listeners are attached here and not in onCreate, so edit_tags and history do nothing until the
   * tag list has arrived.
   */
  private void setTags() {
    setClickListeners();

    // Normalise the separators before splitting the tags
    mAllTags = mAllTags == null ? "" : mAllTags;
    mAutoComplete.setOnSearch(this);
    // The separators are normalised in order: ", " first, then "%20,". For example, "pub,
    // bar%20,club" becomes "pub,bar%20,club", then "pub,bar,club", then three tags.
    mAutoCompleteAdapter = new AutoCompleteAdapter(this, Arrays.asList(mAllTags.replace(", ", ",")
        .replace("%20,", ",").split(",")));
    mAutoComplete.setAdapter(mAutoCompleteAdapter);
  }

  private void setClickListeners() {
    A.fromId(this, R.id.edit_tags).setOnClickListener(this);
    A.fromId(this, R.id.search_history).setOnClickListener(this);
  }

  // -- Pause Destroy Resume --//

  @Override
  public void onDestroy() {
    super.onDestroy();
    DialogManager.hideDialogs(this);
    A.hideKeyboard(mAutoComplete);

    Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_search_gui_exit).setParam("object", mFrom)
        .fire();
  }

  @Override
  public void onResume() {
    super.onResume();
    // onResume shows the keyboard on mAutoComplete, not on mSelected itself.
    if (mShouldPopup && mSelected != null) {
      showKeyboard(mAutoComplete);
    }
    // Registers for updates every 5000 ms or 10 m from each enabled provider, then feeds in the
    // last known fix at once. A null fix is ignored by onLocationChanged.
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
      onLocationChanged(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
      onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Later resumes no longer force the keyboard open, and updates are removed to match the
    // registration in onResume.
    mShouldPopup = false;
    ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
  }

  /* Statics */

  public static void show(Context context, long id, DB.StateType state, String tags, String allTags,
      String page, RestStatic.BarzDataType type, String from) {
    // The extra keys must match those read in onCreate and getDataFromIntent.
    Intent intent = new Intent(context, BarzSearchActivity.class);

    intent.putExtra("EXTRA_PACKAGE_ID@com.alnenor.droid.data", id);
    intent.putExtra("EXTRA_TAGS@com.alnenor.droid.data", tags);
    intent.putExtra("EXTRA_ALL_TAGS@com.alnenor.droid.data.EXTRA_TAGS", allTags);
    intent.putExtra("EXTRA_PAGE@com.alnenor.droid.data", page);
    intent.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
    intent.putExtra("EXTRA_TYPE@com.alnenor.droid.data", type);

    intent.putExtra("EXTRA_FROM@com.alnenor.droid.data", from);

    L.p("Starting Search Activity with Tags: " + tags);

    context.startActivity(intent);
  }

  /**
   * Posting to the view queues the request on the UI thread after pending layout, so focus and the
   * soft input are requested once the view can take them.
   */
  public static void showKeyboard(final EditText editText) {
    if (editText != null) {
      final Runnable r = new Runnable() {

        @Override
        public void run() {
          editText.requestFocus();
          final InputMethodManager m = (InputMethodManager) editText.getContext().getSystemService(
              Context.INPUT_METHOD_SERVICE);
          m.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
          m.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
      };
      editText.post(r);
    }
  }

  /* Interfaces */

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // The adapter comes from the latest showResults, so positions index the current result list.
    Interfaces.BarzPlace place = (Interfaces.BarzPlace) mAdapter.getAdapter().getItem(position);
    if (place != null) {
      NodesList.onNodeClick(this, (BarzDrupalNode) place, "barz://search", mPage, null);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.edit_tags:
      showSelectTagsDialog();
      break;
    case R.id.search_history:
      SearchHistoryActivity.show(this, Requests.REQUEST_SHOW_HISTORY);
      break;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Starting a session measuring application insights
    Flurry.INSTANCE.startSession(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Ending a session measuring application insights
    Flurry.INSTANCE.endSession(this);
  }

  /* Inherited */

  @Override
  public void onSearch() {
    // The text of the autocomplete view is the tag query. For "beer, wine" the view is refilled
    // with [beer, wine]. Text such as "beer," that ends in a comma after trimming is left as
    // typed.
    mLastTags = mAutoComplete.getText() == null ? "" : mAutoComplete.getText().toString();
    if (DataUtils.notEmpty(mLastTags) && !mLastTags.trim().endsWith(",")) {
      mAutoComplete.update(Arrays.asList(mLastTags.replace(", ", ",").split(",")));
    }

    // A search needs either tags or a query; with neither, only an info dialog appears.
    if (DataUtils.isEmpty(mLastTags) && DataUtils.isEmpty(mLastQuery)) {
      DialogManager.showSimpleInfoDialog(this, R.string.nothing_to_search_by_title,
          R.string.nothing_to_search_by_msg);
    } else {
      A.hideKeyboard(mAutoComplete);
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      // The keyboard is hidden through both the decor view token and the focused view token.
      // Throwable is caught so that, for example, a null current focus does not stop the search
      // from starting.
      try {
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
      } catch (Throwable t) {
      }
      try {
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
      } catch (Throwable t) {
      }
      DialogManager.showSimpleBusyDialog(this, R.string.busy_title, R.string.busy_getting_data);

      Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_search_perform).setParam("object", mFrom)
          .setParam("tags", mLastTags)
          .setParam("query", mLastQuery)
          .fire();

      // The typed tags travel as tags and the intent's tags as DB tags. The state is DOWNLOAD
      // whatever mState holds, and the reply comes back to the handler as code 200 or 1000.
      new AppWideSearch.SearchBuilder(mHandler, this, this)
          .setType(AppWideSearch.SearchType.OFFLINE_PAGE_SEARCH)
          .setPackageId(mPackageId)
          .setTags(mLastTags)
          .setDBTags(mTags)
          .setQuery(mLastQuery)
          .setState(DB.StateType.DOWNLOAD)
          .setPage(mPage)
          .execute();
    }
  }

  @Override
  public ListAdapter getAdapter() {
    return null;
  }

  @Override
  public void close() {
  }

  @Override
  public Bitmap getBitmapFromView(View view) {
    Bitmap bitmap = null;
    // Returns null unless the view's tag is a NodesAdapter holder whose photo has a drawable. That
    // drawable is cast to BitmapDrawable.
    if (view != null && view.getTag() != null && view.getTag() instanceof NodesAdapter.Holder) {
      NodesAdapter.Holder h = (NodesAdapter.Holder) view.getTag();
      Drawable drawable = h.photo.getDrawable();
      if (drawable != null) {
        bitmap = ((BitmapDrawable) drawable).getBitmap();
      }
    }
    return bitmap;
  }

  @Override
  public void onSortingSelected(BarzDB.SortType sortType) {
    // Stored before the call, so the next showResults builds its new adapter with the same sort.
    mLastSortType = sortType;
    if (L.debug)
      L.p("Sorting by " + sortType);

    NodesList.setSortingOptions(this, sortType, mHolder, mAdapter, mMapState, null);
  }

  @Override
  public void onMapItemClicked(final PlaceOverlay item) {
    // Converts the overlay's place into a node so map taps go through the same handling as list
    // nodes.
    final BarzDrupalNode node = BarzDrupalNode.fromPlace(item.place);
    NodesList.onMapNodeClick(this, node);
  }

  @Override
  public void onRequestVideoPlay(Interfaces.BarzPlace place) {

  }

  @Override
  public void onLocationChanged(Location location) {
    // A null fix keeps the previous one. The adapter only exists after the first results, and
    // showResults hands it the stored location when it is created.
    if (location != null) {
      mLastLocation = location;
    }
    if (mAdapter != null && mLastLocation != null) {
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

}
