/*
 * Lists the nominees of one contest category inside a campaign, with a switchable map view and a
 * badge counting nearby nominees. It is started through show(), which puts both nodes into the
 * intent; onCreate finishes at once if either is missing, otherwise it wires the header and
 * buttons, starts the nominee job and the trigger daemon, and builds the map state. The job's
 * ContestResult arrives in onData, which replaces the adapter, feeds located nominees to the map,
 * picks a starting sort and records a comma-separated id list. onResume and onPause register and
 * drop location updates, which reach the adapter through onLocationChanged.
 */
package com.alnenor.droid.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.NomineesAdapter;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.base.BaseMapListActivity;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.BarzData;
import com.alnenor.droid.data.BarzDataUtils;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfWorker;
import com.alnenor.droid.data.ContestResult;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.PlaceItemizedOverlay;
import com.alnenor.droid.data.PlaceOverlay;
import com.alnenor.droid.form.MakeNomination;
import com.alnenor.droid.holder.ContestHolder;
import com.alnenor.droid.rest.BestOfTriggerDaemon;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Shows the contest
 */
public class ShowContest extends BaseMapListActivity implements
				PlaceItemizedOverlay.ItemClicked,
				LocationListener,
				ContestHolder.OnSortingSelectedListener
{

	private ContestHolder mHolder;
	/**
	 * Both are read from intent extras in onCreate, which finishes the activity when either is
	 * null.
	 */
	private BarzDrupalNode mContest, mCampaign;
	private BestOfTriggerDaemon mTriggerDaemon;
	private MapState mMapState;
	private NomineesAdapter mAdapter;
	/**
	 * Comma-joined nids of the current nominees, rebuilt on each onData and handed to
	 * MakeNomination; it stays null until the first result arrives.
	 */
	private String mNids;
	/**
	 * Only stored once an adapter exists, then passed to every new adapter in onData so distance
	 * sorting starts with a fix.
	 */
	private Location mLastLocation;
	/**
	 * Seeded from the contest's own flag and forced true in onData when the sort order is
	 * SUGGESTED; it decides whether the sort menu offers that option.
	 */
	private boolean showSuggestedSortingOption = false;

	protected boolean isRouteDisplayed()
	{
		return false;
	}

	/**
	 * Map setup only happens while needsSetup() is true, so later onData calls leave the markers
	 * as first built.
	 */
	private void setupFromPlaces(List<BarzDrupalNode> places)
	{
		if (mMapState.needsSetup())
		{
			// filter so we're not putting invalid items on the map
			List<BarzDrupalNode> placesForMap = J.newArrayList();
			for (BarzDrupalNode place : places)
			{
				if (place.hasLocation())
				{
					placesForMap.add(place);
				}
			}
			// setup the map with the filtered places list
			mMapState.setupV2(placesForMap);
		}
	}

	/**
	 * The state is DOWNLOAD when BarzSettings reports downloaded data and DUMP otherwise;
	 * setupFromPlaces and onMapItemClicked both read mMapState.
	 */
	private void initMap()
	{
		mMapState = new MapState(this, this, 0L);
		mMapState.init();
		if (BarzSettings.isDownloaded(this))
		{
			mMapState.state = DB.StateType.DOWNLOAD;
		}
		else
		{
			mMapState.state = DB.StateType.DUMP;
		}
		mMapState.mapType = ViewMap.MapType.LOCATIONS;
	}

	/**
	 * The extra keys must match those read in onCreate, and both nodes travel as Serializable.
	 */
	public static void show(Context launcher, BarzDrupalNode contest, BarzDrupalNode campaign)
	{
		Intent launch = new Intent(launcher, ShowContest.class);
		launch.putExtra("EXTRA_CONTEST@com.alnenor.droid.data", (Serializable) contest);
		launch.putExtra("EXTRA_CAMPAIGN@com.alnenor.droid.data", (Serializable) campaign);
		launcher.startActivity(launch);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.___show_contests);
		DialogManager.showLoadingDialog(this);
		mCampaign = (BarzDrupalNode) getIntent().getSerializableExtra("EXTRA_CAMPAIGN@com.alnenor.droid.data");
		if (mCampaign == null)
		{
			finish();
			return;
		}
		mContest = (BarzDrupalNode) getIntent().getSerializableExtra("EXTRA_CONTEST@com.alnenor.droid.data");
		if (mContest == null)
		{
			finish();
			return;
		}
		// onData may still switch this on when the sort order is SUGGESTED.
		showSuggestedSortingOption = mContest.shouldIncludeSuggestedOption();

		L.p("Campaign voting period ended? " + BarzDataUtils.isVotingOver(mCampaign));
		mHolder = ContestHolder.fromActivity(this);
		mHolder.headerTitle.setText(mCampaign.getTitle());
		// Outside the nomination period the button is hidden; inside it, clicks pass the latest
		// mNids.
		if (!BarzDataUtils.isInNomination(mCampaign))
		{
			// campaign is no longer in nomination mode so hide button
			mHolder.makeNomination.setVisibility(View.GONE);
		}
		else
		{
			mHolder.makeNomination.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MakeNomination.show(ShowContest.this, mCampaign, mContest, mNids);
				}
			});
		}
		// The bookmark icon appears only when bookmarks exist and opens them in DUMP state.
		if (BarzSettings.INSTANCE.hasBookmarks())
		{
			A.fromId(this, R.id.icon_bookmark).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Bookmarks.show(ShowContest.this, DB.StateType.DUMP);
				}
			});
		}
		else
		{
			A.fromId(this, R.id.icon_bookmark).setVisibility(View.GONE);
		}

		// Shared by the count label and the triggered icon; clicks are ignored until the daemon
		// exists.
		View.OnClickListener onclick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mTriggerDaemon != null)
				{
					Page.handleBestofBadgeClick(ShowContest.this, mTriggerDaemon);
				}
			}
		};
		A.fromId(this, R.id.txtCount).setOnClickListener(onclick);
		A.fromId(this, R.id.triggered).setOnClickListener(onclick);
		BarzJob job = BestOfWorker.getNomineesJob(mCampaign, mContest);
		executeJob(job);

		// setup the daemon
		HandlerMessenger msgngr = HandlerMessenger.make(this, this, getHandler());
		// The daemon reports back through this activity's handler.
		mTriggerDaemon = new BestOfTriggerDaemon(msgngr, this);
		mTriggerDaemon.start();
		initMap();
		mHolder.setOnSortingSelectedListener(this);
		mHolder.sorter.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				mHolder.showSortingOptions(ShowContest.this, showSuggestedSortingOption);
			}
		});
		Campaigns.setupAdsA(this);
	}

	@Override
	public void onData(BarzData data)
	{
		// The result is expected to be a ContestResult.
		ContestResult result = (ContestResult) data.data;
		List<BarzDrupalNode> list = result.nominees;
		// The previous adapter is closed before a replacement is built for the new list.
		if (mAdapter != null)
		{
			mAdapter.close();
			mAdapter = null;
		}
		L.p("Gotten: " + list.size() + " nominees");
		L.p("camapign's voting over? " + BarzDataUtils.isVotingOver(mCampaign));
		setupFromPlaces(list);

		// Reporting wins over voting, and voting over the closed case, which falls back to A to Z.
		boolean reportingStarted = BarzDataUtils.hasReportingStarded(mCampaign);
		mAdapter = new NomineesAdapter(this, list, DB.StateType.DUMP, reportingStarted);
		mHolder.setSortingButtons(mCampaign, list);

		// make sure reporting is guarded. reporting should have primary status
		// against voting.
		if (reportingStarted)
		{
			mHolder.setIconFromSortType(this, BarzDB.SortType.WINNER);
		}
		// let users to vote
		else if (BarzDataUtils.canVote(mCampaign))
		{
			// since people can vote, we can now determine ordering
			BarzDB.SortType mSortType;
			// The contest's sort order is used when present, else the campaign's; a null order
			// means random sorting.
			if (mContest == null)
			{
				mSortType = mCampaign.getSortOrder();
			}
			else
			{
				mSortType = mContest.getSortOrder(true);
			}
			if (mSortType == null)
			{
				mAdapter.setRandom();
				mHolder.setIconFromSortType(this, BarzDB.SortType.RANDOM);
			}
			else
			{
				// SUGGESTED sorts by the contest's category order and also adds that option to the
				// sort menu.
				if (mSortType == BarzDB.SortType.SUGGESTED)
				{
					showSuggestedSortingOption = true;
					mAdapter.setCategoryOrder(mContest);
					mHolder.setIconFromSortType(this, mSortType);
				}
				else
				{
					mAdapter.setSorting(mSortType);
					mHolder.setIconFromSortType(this, mSortType);
				}
			}
		}
		// people cant vote anymore. just list maybe by A to Z or someother.
		else
		{
			mHolder.setIconFromSortType(this, BarzDB.SortType.AZ);
		}

		// Joins the nids in list order, for example nominees 12, 7 and 30 give "12,7,30"; an empty
		// list gives an empty string.
		StringBuilder ids = new StringBuilder();
		for (Iterator<BarzDrupalNode> iter = list.iterator(); iter.hasNext();)
		{
			ids.append(iter.next().getNid());
			if (iter.hasNext())
			{
				ids.append(',');
			}
		}
		mNids = ids.toString();

		if (BarzDataUtils.isVotingOver(mCampaign) && !list.isEmpty())
		{
			getString(R.string.winner_info_label, list.get(0).getTitle());
		}
		// Applies the last known location before the adapter is shown.
		mAdapter.setUserLocation(mLastLocation);
		setListAdapter(mAdapter);
		handleEmptyList();
		DialogManager.hideDialogs(this);
	}

	private void handleEmptyList()
	{
		// The empty-list view may be absent from the layout, hence the null check.
		TextView tv = (TextView) A.fromId(this, android.R.id.empty);
		if (tv != null)
		{
			tv.setText(R.string.no_listings);
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if (mAdapter != null)
		{
			// Opens the details screen; -1 stands in for a missing campaign or contest id.
			BarzDrupalNode nominee = mAdapter.getItem(position);
			ViewNodeDetails.Launcher.prepare().setNodeId(nominee.getId())
							.setCampaignId(mCampaign == null ? -1L : mCampaign.getId())
							.setCategoryId(mContest == null ? -1 : mContest.getNid()).launch(this);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The list adapter is detached before the adapter is closed, then holder, map and daemon
		// are released.
		setListAdapter(null);
		if (mAdapter != null)
		{
			mAdapter.close();
			mAdapter = null;
		}
		if (mHolder != null)
		{
			mHolder.onDestroy();
		}
		if (mMapState != null)
		{
			mMapState.destroy();
		}
		if (mTriggerDaemon != null)
		{
			mTriggerDaemon.destroy();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mHolder != null)
		{
			mHolder.onPause();
		}
		// Both the system location updates and the daemon's own updates stop while paused.
		LocationManager manager = (LocationManager)getSystemService(LOCATION_SERVICE);
		manager.removeUpdates(this);
		if (mTriggerDaemon != null)
		{
			mTriggerDaemon.stopLocationUpdates();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (mHolder != null)
		{
			mHolder.onResume();
		}
		// Register the listener with the Location Manager to receive location
		// updates
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	
		// Each enabled provider, GPS and network, is asked for updates at most every 5000 ms or 10
		// metres of movement.
		if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
		}

		if(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
		}

		// While voting is open, every resume resets the list to random order, replacing any sort
		// the user picked.
		if (mAdapter != null && mCampaign != null && BarzDataUtils.canVote(mCampaign))
		{
			mAdapter.setRandom();
			mHolder.setIconFromSortType(this, BarzDB.SortType.RANDOM);
		}

		if (mTriggerDaemon != null)
		{
			mTriggerDaemon.startLocationUpdates();
			// The badge starts from the daemon's shared triggeredCount until onNearbyNominees
			// reports a fresh count.
			Campaigns.setupBadge(this, mTriggerDaemon, BestOfTriggerDaemon.triggeredCount);
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Fixes that arrive before the first adapter are dropped, not stored.
		if (mAdapter != null)
		{
			mLastLocation = location;
			mAdapter.setUserLocation(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{

	}

	@Override
	public void onProviderEnabled(String provider)
	{

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{

	}

	/**
	 * Child 0 of the switcher is the list and child 1 the map; this returns to the list and shows
	 * the banner again.
	 */
	private void showList()
	{
		if (mHolder.switcher.getDisplayedChild() == 1)
		{
			// since it handles changing the header,
			// we don't need the caller to change that
			mHolder.switcher.showPrevious();
			mHolder.showBanner();
		}
	}

	@Override
	public void onNearbyNominees(List<BarzDrupalNode> nominees)
	{
		if (mTriggerDaemon != null)
		{
			// A null list shows a count of 0 on the badge.
			if (nominees == null)
			{
				Campaigns.setupBadge(this, mTriggerDaemon, 0);
			}
			else
			{
				Campaigns.setupBadge(this, mTriggerDaemon, nominees.size());
			}
		}
	}

	@Override
	public void onMapItemClicked(PlaceOverlay item)
	{
		// Opens the clicked nominee using the map's DOWNLOAD or DUMP state.
		ShowNominee.showNominee(this, mMapState.state, (BarzDrupalNode) item.place, mCampaign);
	}

	@Override
	public void onRequestVideoPlay(Interfaces.BarzPlace item)
	{
		// no video is displayed here so ignore
	}

	@Override
	public void onSortingSelected(BarzDB.SortType type)
	{
		// A null type or a missing adapter ignores the selection entirely.
		if (type != null && mAdapter != null)
		{
			switch (type)
			{
			case RANDOM:
				mAdapter.setRandom();
				showList();
				break;
			case AZ:
				mAdapter.setAz();
				showList();
				break;
			case NEAREST:
				mAdapter.setGeo();
				showList();
				break;
			case WINNER:
				mAdapter.setWinners();
				showList();
				break;
			case MAP:
				// MAP only flips to the map and hides the banner when the list is showing; every
				// other type re-sorts and returns to the list.
				if (mHolder.switcher.getDisplayedChild() == 0)
				{
					mHolder.hideBanner();
					mHolder.switcher.showNext();
				}
				break;
			case TYPE:
				mAdapter.setType();
				showList();
				break;
			case SUGGESTED:
				mAdapter.setCategoryOrder(mContest);
				showList();
				break;
			default:
				break;
			}
			// The sort icon is updated for any handled type, MAP included.
			mHolder.setIconFromSortType(this, type);
		}
	}
}
