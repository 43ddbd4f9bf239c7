/*
 * Shows the contests or categories under one campaign, and an optional parent category, both
 * passed in the starting intent. onCreate reads the extras, wires the header, bookmark, badge,
 * sort and custom-icon views, starts a trigger daemon and runs a contests job whose result arrives
 * in onData. onData rebuilds the adapter, adds the list header once, picks the initial sort and
 * records the comma-joined node ids that the nomination button passes on. Sort choices from the
 * holder come back through onSortingSelected, and the lifecycle methods pause, resume and release
 * the daemon and adapter.
 */
package com.alnenor.droid.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.AdapterUtils;
import com.alnenor.droid.adapter.ContestsAdapter;
import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.base.BaseBestOfListActivity;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.BarzData;
import com.alnenor.droid.data.BarzDataUtils;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfWorker;
import com.alnenor.droid.data.ContestsResult;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.form.MakeNomination;
import com.alnenor.droid.holder.ContestHolder;
import com.alnenor.droid.rest.BestOfTriggerDaemon;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;
import com.google.android.gms.ads.InterstitialAd;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class Contests extends BaseBestOfListActivity 
	implements View.OnClickListener, ContestHolder.OnSortingSelectedListener
{
	private ContestHolder mHolder;
	private BarzDrupalNode mCampaign;
	private BarzDrupalNode mCategory;
	private ContestsAdapter mAdapter;
	

	/**
	 * Set once setHeader adds the list header, so later data loads add no second header and item
	 * clicks shift the position past it.
	 */
	private boolean mHasHeader;
	
	private BestOfTriggerDaemon mTriggerDaemon;
    private long timeWhenInterstitialReceived;
    private InterstitialAd adView;

    /**
     * Comma-separated ids of the last loaded list; stays null until onData has run.
     */
    private String mNids;
    private String mPage;
    private PageInfo mPageInfo;
    
	/**
	 * Does nothing when either argument is null; no category extra is set, so the screen opens at
	 * campaign level.
	 */
	public static void show(final Context c, final BarzDrupalNode campaign) {
		if (c != null && campaign != null) {
			Intent i = new Intent(c, Contests.class);
			i.putExtra("EXTRA_CAMPAIGN@com.alnenor.droid.data", (Serializable) campaign);
			c.startActivity(i);
		}
	}
	
	/**
	 * Opens another instance of this screen with the tapped contest as its category, keeping the
	 * same campaign.
	 */
	public static void showChildren(final Context c, final BarzDrupalNode contest, final BarzDrupalNode campaign) {
		Intent i = new Intent(c, Contests.class);
		i.putExtra("EXTRA_CAMPAIGN@com.alnenor.droid.data", (Serializable) campaign);
		i.putExtra("EXTRA_CONTEST@com.alnenor.droid.data", (Serializable) contest);
		c.startActivity(i);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.__act_campaigns);
		// The loading dialog stays up until onData hides it for a non-null result.
		DialogManager.showLoadingDialog(this);
		
		mCampaign = (BarzDrupalNode)getIntent().getSerializableExtra("EXTRA_CAMPAIGN@com.alnenor.droid.data");
		// Finishing here returns before the daemon and adapter exist, which is why onPause,
		// onResume and onDestroy null-check them.
		if (mCampaign == null) {
			finish();
			return;
		}
		
		L.p("Got contest request for parent: "+mCampaign.getNid());
		
		Campaigns.setupAds(this);
		
		mCategory = (BarzDrupalNode) 
			getIntent().getSerializableExtra("EXTRA_CONTEST@com.alnenor.droid.data");
		
		//Setup the holder with all of its values
		mHolder = ContestHolder.fromActivity(this);
		mHolder.headerTitle.setText(mCampaign.getTitle());
		
		// The nomination button appears only inside a category of a campaign in nomination; a tap
		// before onData has run passes a null id list.
		if (BarzDataUtils.isInNomination(mCampaign) &&
				mCategory != null) {
			mHolder.makeNomination.setVisibility(View.VISIBLE);
			mHolder.makeNomination.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MakeNomination.show(Contests.this, mCampaign, mCategory, mNids);
				}
			});
		}
		
		//Set the Header values
		TextView tv = (TextView) A.fromId(this, R.id.header_title);
		if (mCategory != null) {
			mCategory.getNid();
			tv.setText(mCategory.getTitle());
		} else {
			tv.setText(mCampaign.getTitle());
		}

		// Hidden when bookmarks are off, so its click handler is never set.
		if (BarzSettings.INSTANCE.hasBookmarks()) {
			A.fromId(this, R.id.icon_bookmark).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bookmarks.show(Contests.this, DB.StateType.DUMP);
				}
			});
		} else {
			A.fromId(this, R.id.icon_bookmark).setVisibility(View.GONE);
		}
		
		// Both badge views route to onClick, which hands them to the badge click handling.
		A.fromId(this, R.id.txtCount).setOnClickListener(this);
		A.fromId(this, R.id.triggered).setOnClickListener(this);
		
		// Nearby nominee counts reported to onNearbyNominees feed the badge.
		HandlerMessenger msgngr = HandlerMessenger.make(this, this, getHandler());
		mTriggerDaemon = new BestOfTriggerDaemon(msgngr, this);
		mTriggerDaemon.start();
		
		mHolder.setOnSortingSelectedListener(this);
		
        mHolder.sorter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHolder.showSortingOptions(Contests.this);
			}
		});
		
        if (BarzSettings.INSTANCE.hasCustomIcon()) {
        	A.fromId(this, R.id.icon_custom).setOnClickListener(this);
        } else {
        	A.fromId(this, R.id.icon_custom).setVisibility(View.GONE);
        }
        
		// The job result is delivered to onData.
		BarzJob job = BestOfWorker.getContestsJob(mCampaign, mCategory);
		executeJob(job);
	}
	
	/**
	 * The alreadySet argument is always mHasHeader, so the header is inflated and added once per
	 * activity. A header click opens the campaign or category page, with -1 standing for whichever
	 * node is absent.
	 */
	private void setHeader(final boolean alreadySet, final Bitmap bm) {
		if (alreadySet == false && (mCategory != null || mCampaign != null)) {
			RelativeLayout header;
			
			View v = View.inflate(this, R.layout.___campaigns_contests_list_header, null);
			TextView text = (TextView) A.fromId(v, R.id.text);
			ImageView image = (ImageView) A.fromId(v, R.id.image);
			TextView label = (TextView) A.fromId(v, R.id.list_label);
			header = (RelativeLayout) A.fromId(v, R.id.header);
			
			if (header != null) {
				header.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						L.p("Clicked the header");
						int campaignId = (mCampaign == null) ? -1 : mCampaign.getNid();
						int categoryId = (mCategory == null) ? -1 : mCategory.getNid();
						ShowCampaignOrCategory.showCampaignOrCategory(
								Contests.this, campaignId, categoryId);
					}
				});
			}
			
			// The label and HTML-stripped body come from the category when one is open, otherwise
			// from the campaign.
			if (mCategory != null) {
				label.setText(R.string.contest_categories);
				text.setText(DataUtils.stripHtml(mCategory.getBody()));
			} else if (mCampaign != null) {
				label.setText(R.string.campaign_categories);
				text.setText(DataUtils.stripHtml(mCampaign.getBody()));
			}
			
			image.setImageBitmap(bm);
			// The header is not selectable but still takes list position 0, hence the decrement in
			// onListItemClick.
			getListView().addHeaderView(v, null, false);
			mHasHeader = true;
		}
	}
	
	@Override
	public void onData(final BarzData data) {
		// A null result finishes the activity and leaves the loading dialog untouched.
		ContestsResult result = (ContestsResult)data.data;
		List<BarzDrupalNode> list;
	
		TextView tv = (TextView) A.fromId(this, android.R.id.empty);
		tv.setText(R.string.no_listings);
		
		if (result != null) {
			list = result.contests;
			
			if (mAdapter != null) {
				
			}
			
			// The previous adapter is closed before a new one replaces it, so a reload leaves no
			// old adapter open.
			if (mAdapter != null) {
				mAdapter.close();
				mAdapter = null;
			}
			
			boolean reportingStarted = BarzDataUtils.hasReportingStarded(mCampaign);
			mAdapter = new ContestsAdapter(this, list, DB.StateType.DUMP, reportingStarted);
			// The header image is the cached bitmap of the category if open, else of the campaign.
			BarzDrupalNode shown = mCategory == null ? mCampaign : mCategory;
			setHeader(mHasHeader, BitmapManager.INSTANCE.getFromCache(AdapterUtils.buildFileName(shown.getImage(), shown.getNid(), shown.getType()), DB.StateType.DUMP, true));
			setListAdapter(mAdapter);
			
			L.p("Gotten: " + list.size() + " nominees");
			L.p("camapign's voting over? " + BarzDataUtils.isVotingOver(mCampaign));
			
			mHolder.setSortingButtons(mCampaign, list);
			
			// Once reporting has started only the icon shows WINNER and the adapter order is left
			// as built; while voting is open the node's own sort order is used, falling back to
			// random when it has none; otherwise only the icon is set to A to Z.
			if (reportingStarted) {
				mHolder.setIconFromSortType(this, BarzDB.SortType.WINNER);
			} else if (BarzDataUtils.canVote(mCampaign)) {
				BarzDB.SortType mSortType;
				if (mCategory == null) {
					mSortType = mCampaign.getSortOrder();
				} else {
					mSortType = mCategory.getSortOrder(true);
				}
				if (mSortType == null) {
					mAdapter.setRandom();
					mHolder.setIconFromSortType(this, BarzDB.SortType.RANDOM);
				} else {
					mAdapter.setSorting(mSortType);
					mHolder.setIconFromSortType(this, mSortType);
				}
			} else {
				mHolder.setIconFromSortType(this, BarzDB.SortType.AZ);
			}
			
            // Builds the id list without a trailing comma, e.g. nodes 12, 7 and 30 give "12,7,30";
            // an empty list gives "".
            StringBuilder sb = new StringBuilder();
            Iterator<BarzDrupalNode> i = list.iterator();
            while (i.hasNext()) {
                    BarzDrupalNode c = i.next();
                    sb.append(c.getNid());
                    if (i.hasNext()) {
                            sb.append(',');
                    }
            }
            
            mNids = sb.toString();
            DialogManager.hideDialogs(this);
		} else {
			finish();
		}
	}
	
	/**
	 * With a header, tapping the first contest arrives as position 1 and is decremented to adapter
	 * item 0. Contests that have category children open another level of this screen; the rest
	 * open the contest page.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (mAdapter != null) {
			//Disregard the header, otherwise return normally
			if (mHasHeader) {
				position--;
			}
			BarzDrupalNode contest = mAdapter.getItem(position);
			L.p("Contents: " + contest.getContents());
			if (BarzDataUtils.hasCategoryChildren(contest)) {
				showChildren(this, contest, mCampaign);
			} else {
				ShowContest.show(this, contest, mCampaign);
			}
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

		if (mTriggerDaemon != null) {
			mTriggerDaemon.destroy();
		}
	}

	@Override
    public void onPause() {
    	super.onPause();
    	if (mTriggerDaemon != null) {
    		mTriggerDaemon.stopLocationUpdates();
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	if (mTriggerDaemon != null) {
    		mTriggerDaemon.startLocationUpdates();
    		// The badge is refreshed from the daemon's static triggered count on every resume.
    		Campaigns.setupBadge(this, mTriggerDaemon, BestOfTriggerDaemon.triggeredCount);
    	}
    }

	@Override
	public void onNearbyNominees(final List<BarzDrupalNode> nominees) {
		if (mTriggerDaemon != null) {
			if (nominees == null) {
				Campaigns.setupBadge(this, mTriggerDaemon, 0);
			} else {
				Campaigns.setupBadge(this, mTriggerDaemon, nominees.size());
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if ((v.getId() == R.id.txtCount || v.getId() == R.id.triggered) && mTriggerDaemon != null) {
			Page.handleBestofBadgeClick(this, mTriggerDaemon);
		}
		
		mPage = getIntent().getStringExtra("EXTRA_PAGE@com.alnenor.droid.data");
		mPageInfo = new PageInfo(mPage, this, DB.StateType.DUMP);
		
		final int id = v.getId();
		if (id == R.id.icon_custom) {
			String link = getString(R.string.custom_icon_path);
			PageInfo.parseAndStartLink(this, mPageInfo, link);
		}
	}
	
	@Override
	public void onSortingSelected(BarzDB.SortType type) {
		if (type != null && mAdapter != null) {
			switch(type) {
			case AZ:
				mAdapter.setAz();
				break;
				
			case NEAREST:
				mAdapter.setGeo();
				break;
				
			case RANDOM:
				mAdapter.setRandom();
				break;
				
			case WINNER:
				mAdapter.setWinners();
				break;
			
			case MAP:
				if (mHolder.switcher.getDisplayedChild() == 0) {
					mHolder.hideBanner();
					mHolder.switcher.showNext();
				}
				break;
				
			case TYPE:
				mAdapter.setType();
				break;
				
			default:
				break;
			}
			
			mHolder.setIconFromSortType(this, type);
		}
	}
}
